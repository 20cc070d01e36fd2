/*
 * Keeps one encounter run state per arena in saved data that lives in the overworld's storage,
 * keyed by dimension id plus packed origin position. get returns the shared instance, state
 * creates a run lazily, and reset swaps in a fresh one. Callers edit RunState fields directly and
 * must then call changed, because field writes alone never mark the data dirty. save and load
 * round-trip every run as one compound in a "Runs" list.
 */
package com.alsavia.anotherscape.arena;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class FightCavesEncounterSavedData extends SavedData {
	private static final String DATA_NAME = "anotherscape_fight_caves_encounters";
	private static final Factory<FightCavesEncounterSavedData> FACTORY = new Factory<>(
			FightCavesEncounterSavedData::new,
			FightCavesEncounterSavedData::load);

	/**
	 * Insertion order is kept, so save writes runs in creation or load order; reset on an existing
	 * key keeps its original position.
	 */
	private final Map<String, RunState> runs = new LinkedHashMap<>();

	static FightCavesEncounterSavedData get(MinecraftServer server) {
		// Always stored on the overworld, whatever level the arena is in; the dimension is carried
		// inside each key instead.
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
	}

	RunState state(ServerLevel level, BlockPos origin) {
		// setDirty runs only when a new entry is created; returning an existing run does not mark
		// anything.
		return this.runs.computeIfAbsent(key(level, origin), ignored -> {
			this.setDirty();
			return new RunState();
		});
	}

	void reset(ServerLevel level, BlockPos origin) {
		this.runs.put(key(level, origin), new RunState());
		this.setDirty();
	}

	void changed() {
		this.setDirty();
	}

	private static String key(ServerLevel level, BlockPos origin) {
		// For example, the origin (0,0,0) packs to 0, so an arena there in the nether gets the key
		// "minecraft:the_nether|0".
		return level.dimension().location() + "|" + origin.asLong();
	}

	private static FightCavesEncounterSavedData load(CompoundTag root, HolderLookup.Provider registries) {
		FightCavesEncounterSavedData data = new FightCavesEncounterSavedData();
		ListTag list = root.getList("Runs", Tag.TAG_COMPOUND);
		for (int index = 0; index < list.size(); index++) {
			CompoundTag entry = list.getCompound(index);
			String key = entry.getString("Key");
			// getString returns an empty string when "Key" is missing, so such entries are dropped
			// rather than stored under "".
			if (key.isBlank()) {
				continue;
			}

			RunState run = new RunState();
			// Missing fields read back as false or 0, the same values a new RunState starts with.
			run.active = entry.getBoolean("Active");
			run.completionLocked = entry.getBoolean("CompletionLocked");
			run.wave = entry.getInt("Wave");
			run.waveSpawned = entry.getBoolean("WaveSpawned");
			run.delayTicks = entry.getInt("DelayTicks");
			run.emptyTicks = entry.getInt("EmptyTicks");
			data.runs.put(key, run);
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		this.runs.forEach((key, run) -> {
			CompoundTag entry = new CompoundTag();
			entry.putString("Key", key);
			entry.putBoolean("Active", run.active);
			entry.putBoolean("CompletionLocked", run.completionLocked);
			entry.putInt("Wave", run.wave);
			entry.putBoolean("WaveSpawned", run.waveSpawned);
			entry.putInt("DelayTicks", run.delayTicks);
			entry.putInt("EmptyTicks", run.emptyTicks);
			list.add(entry);
		});
		root.put("Runs", list);
		return root;
	}

	static final class RunState {
		boolean active;
		boolean completionLocked;
		int wave;
		boolean waveSpawned;
		int delayTicks;
		int emptyTicks;
	}
}
