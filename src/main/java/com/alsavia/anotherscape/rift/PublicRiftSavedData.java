/*
 * Keeps per-player mark and coin balances, pending loot counts, the theme rotation and the cycle
 * cooldown in overworld saved data across restarts. award adds rewards with saturating arithmetic,
 * and the claim and spend methods take from them. Every change calls setDirty so the game writes
 * the data again. Each player's loot is written inside that player's balance entry and read back
 * only from there.
 */
package com.alsavia.anotherscape.rift;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable server-wide state for public rift rewards and the one-hour cycle timer. */
public final class PublicRiftSavedData extends SavedData {
	public static final int COOLDOWN_SECONDS = 3600;
	private static final SavedData.Factory<PublicRiftSavedData> FACTORY = new SavedData.Factory<>(
		PublicRiftSavedData::new, PublicRiftSavedData::load);
	private final Map<UUID, Balance> balances = new HashMap<>();
		/**
		 * Pending loot per player, keyed by item id string with a total count.
		 */
		private final Map<UUID, Map<String, Long>> loot = new HashMap<>();
	private int rotation;
	/**
	 * Seconds until the next cycle, starting at a full hour.
	 */
	private int cooldown = COOLDOWN_SECONDS;

	public record Balance(int marks, long coins) {}

	public static PublicRiftSavedData get(MinecraftServer server) {
		// Loaded or created on first use under a fixed key in the overworld's data storage, so
		// every caller shares one instance per server.
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "anotherscape_public_rifts");
	}

	static PublicRiftSavedData load(CompoundTag root, HolderLookup.Provider registries) {
		PublicRiftSavedData data = new PublicRiftSavedData();
		data.rotation = Math.max(0, root.getInt("Rotation"));
		// Tag type 3 is an int. A missing cooldown restarts the full hour, and a stored one is
		// clamped to 0..3600.
		data.cooldown = root.contains("Cooldown", 3)
			? Math.max(0, Math.min(COOLDOWN_SECONDS, root.getInt("Cooldown"))) : COOLDOWN_SECONDS;
		// Type 10 selects compound entries. Entries without a Player UUID are skipped, and
		// negative marks or coins are read as zero.
		ListTag list = root.getList("Balances", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag entry = list.getCompound(i);
			if (!entry.hasUUID("Player")) continue;
			UUID player = entry.getUUID("Player");
			data.balances.put(player, new Balance(Math.max(0, entry.getInt("Marks")), Math.max(0L, entry.getLong("Coins"))));
					ListTag items = entry.getList("Loot", 10);
					for (int j = 0; j < items.size(); j++) {
						CompoundTag item = items.getCompound(j);
						// Blank item ids and non-positive counts are dropped, and duplicate ids
						// for one player are summed with addCapped.
						if (!item.getString("Item").isBlank() && item.getLong("Count") > 0) {
							data.loot.computeIfAbsent(player, ignored -> new HashMap<>())
							.merge(item.getString("Item"), item.getLong("Count"), PublicRiftSavedData::addCapped);
					}
				}
			}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
		root.putInt("Rotation", rotation);
		root.putInt("Cooldown", cooldown);
		ListTag list = new ListTag();
		balances.forEach((id, balance) -> {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("Player", id);
			entry.putInt("Marks", balance.marks());
			entry.putLong("Coins", balance.coins());
					ListTag items = new ListTag();
					pendingLoot(id).forEach((itemId, count) -> {
						CompoundTag item = new CompoundTag();
						item.putString("Item", itemId);
						item.putLong("Count", count);
						items.add(item);
					});
					entry.put("Loot", items);
			list.add(entry);
		});
		root.put("Balances", list);
		return root;
	}

	public void award(UUID id, PublicRiftModel.Reward reward) {
		Balance old = balance(id);
		// Marks saturate at Integer.MAX_VALUE and coins at Long.MAX_VALUE instead of wrapping.
		balances.put(id, new Balance((int)Math.min(Integer.MAX_VALUE, (long)old.marks() + reward.marks()),
			old.coins() + Math.min(Long.MAX_VALUE - old.coins(), reward.coins())));
				if (reward.loot() != null && reward.loot().count() > 0) {
					loot.computeIfAbsent(id, ignored -> new HashMap<>()).merge(reward.loot().itemId(),
						(long)reward.loot().count(), PublicRiftSavedData::addCapped);
			}
		setDirty();
	}


	// Adds without overflowing past Long.MAX_VALUE.
	private static long addCapped(long current, long addition) {
		// Example: Long.MAX_VALUE - 2 plus 5 gives Long.MAX_VALUE.
		return current + Math.min(Long.MAX_VALUE - current, addition);
	}

	public Map<String, Long> pendingLoot(UUID id) {
		// Returns an immutable copy, so callers cannot change stored counts through it.
		return Map.copyOf(loot.getOrDefault(id, Map.of()));
	}

	public void claimLoot(UUID id, String itemId, int delivered) {
		Map<String, Long> items = loot.get(id);
		if (items == null || delivered <= 0) return;
		// Delivering as many as are pending, or more, removes the item, and the player's map is
		// dropped once it is empty.
		long remaining = items.getOrDefault(itemId, 0L) - delivered;
		if (remaining > 0) items.put(itemId, remaining); else items.remove(itemId);
		if (items.isEmpty()) loot.remove(id);
		setDirty();
	}

	/**
	 * Unknown players read as a zero balance without being stored.
	 */
	public Balance balance(UUID id) { return balances.getOrDefault(id, new Balance(0, 0)); }

	public long claimCoins(UUID id) {
		Balance old = balance(id);
		if (old.coins() > 0) {
			// All coins are paid out at once and reset to zero, while marks are kept.
			balances.put(id, new Balance(old.marks(), 0));
			setDirty();
		}
		return old.coins();
	}

	public boolean spendMarks(UUID id, int cost) {
		Balance old = balance(id);
		// Refuses a zero or negative cost, and any cost above the balance.
		if (cost <= 0 || old.marks() < cost) return false;
		balances.put(id, new Balance(old.marks() - cost, old.coins()));
		setDirty();
		return true;
	}

	public int rotation() { return rotation; }
	/**
	 * Rotation advances modulo 12, so it wraps back to 0 after 11.
	 */
	public void advanceRotation() { rotation = (rotation + 1) % 12; setDirty(); }
	public int cooldown() { return cooldown; }
	/**
	 * Negative values are stored as zero, and unlike load, there is no upper clamp here.
	 */
	public void setCooldown(int seconds) { cooldown = Math.max(0, seconds); setDirty(); }
}
