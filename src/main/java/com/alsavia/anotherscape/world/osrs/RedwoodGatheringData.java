/*
 * Keeps, per server level, how many harvests each redwood node has taken and when a depleted node
 * regrows, keyed by the node's packed block position and saved as the "Bark" list. Callers use
 * depleted and remaining to check a node and harvested to report a cut. Each of these reads
 * through current, which removes finished regrowth and turns Expires-only entries into a regrowth
 * window, marking the data dirty so the change is saved.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-level depletion timers for reusable Redwood Trees. */
final class RedwoodGatheringData extends SavedData {
	/**
	 * 400 ticks, which is 20 seconds at 20 ticks per second; a node that depletes at tick 1000
	 * regrows at tick 1400.
	 */
	static final long RESPAWN_TICKS = 20L * 20L;
	private static final SavedData.Factory<RedwoodGatheringData> FACTORY = new SavedData.Factory<>(
		RedwoodGatheringData::new, RedwoodGatheringData::load);

	/**
	 * An entry with readyAt 0 holds only a partial harvest count; a positive readyAt marks the
	 * node depleted until that tick.
	 */
	private final Map<Long, BarkProgress> progress = new HashMap<>();

	static RedwoodGatheringData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(FACTORY, "anotherscape_guild_redwoods_v1");
	}

	boolean depleted(BlockPos node, long now) {
		BarkProgress current = current(node, now);
		return current != null && current.readyAt() > now;
	}

	/**
	 * Calls on a depleted node are ignored. Otherwise the count rises by one, and on reaching the
	 * redwood's harvestsBeforeDepletion it resets to 0 with readyAt set to now + RESPAWN_TICKS;
	 * with a limit of 3, a third call at tick 500 stores (0, 900, 0).
	 */
	void harvested(BlockPos node, long now) {
		BarkProgress current = current(node, now);
		if (current != null && current.readyAt() > now) {
			return;
		}
		int harvested = (current == null ? 0 : current.harvested()) + 1;
		boolean depleted = harvested >= OsrsResourceKind.REDWOOD.harvestsBeforeDepletion();
		progress.put(node.asLong(), new BarkProgress(depleted ? 0 : harvested, depleted ? now + RESPAWN_TICKS : 0L, 0L));
		setDirty();
	}

	long remaining(BlockPos node, long now) {
		BarkProgress current = current(node, now);
		return current == null ? 0L : Math.max(0L, current.readyAt() - now);
	}

	private BarkProgress current(BlockPos node, long now) {
		BarkProgress current = progress.get(node.asLong());
		if (current == null) {
			return null;
		}
		// Entries with only an expiry time are converted into a regrowth window once read.
		if (current.legacyExpires() != 0L) {
			long end = current.legacyExpires();
			// With Expires 1000, the entry is dropped before tick 1000 and from tick 1400 on; in
			// between it becomes a depletion ending at tick 1400.
			current = now < end || now >= end + RESPAWN_TICKS
				? null
				: new BarkProgress(0, end + RESPAWN_TICKS, 0L);
			if (current == null) {
				progress.remove(node.asLong());
			} else {
				progress.put(node.asLong(), current);
			}
			setDirty();
		}
		// Once regrowth has finished the entry is removed, so the node starts again from zero
		// harvests.
		if (current != null && current.readyAt() > 0L && now >= current.readyAt()) {
			progress.remove(node.asLong());
			setDirty();
			return null;
		}
		return current;
	}

	static RedwoodGatheringData load(CompoundTag root, HolderLookup.Provider registries) {
		RedwoodGatheringData data = new RedwoodGatheringData();
		ListTag entries = root.getList("Bark", Tag.TAG_COMPOUND);
		for (int i = 0; i < entries.size(); i++) {
			CompoundTag entry = entries.getCompound(i);
			// Entries without an int Harvested tag carry only Expires and are kept in that form
			// until current converts them.
			if (!entry.contains("Harvested", Tag.TAG_INT)) {
				data.progress.put(entry.getLong("Node"), new BarkProgress(0, 0L, entry.getLong("Expires")));
			} else {
				// Clamped below the depletion limit, so a loaded count alone never marks a node
				// depleted; only ReadyAt does.
				int harvested = Math.max(0, Math.min(entry.getInt("Harvested"),
					OsrsResourceKind.REDWOOD.harvestsBeforeDepletion() - 1));
				data.progress.put(entry.getLong("Node"), new BarkProgress(harvested, entry.getLong("ReadyAt"), 0L));
			}
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
		ListTag entries = new ListTag();
		progress.forEach((node, current) -> {
			CompoundTag entry = new CompoundTag();
			entry.putLong("Node", node);
			// Unconverted entries are written back in their Expires-only form, so load recognises
			// them again.
			if (current.legacyExpires() != 0L) {
				entry.putLong("Expires", current.legacyExpires());
			} else {
				entry.putInt("Harvested", current.harvested());
				entry.putLong("ReadyAt", current.readyAt());
			}
			entries.add(entry);
		});
		root.put("Bark", entries);
		return root;
	}

	private record BarkProgress(int harvested, long readyAt, long legacyExpires) {
	}
}
