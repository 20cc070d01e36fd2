/*
 * Keeps a per-world record of one raid run: a random run id stamped onto entities, plus per-stage
 * bitmasks of which roster slots have spawned and which have been defeated. get loads or creates
 * the single instance from the level's data storage under one name. load and save round-trip it
 * through NBT, with one integer per stage number. invalidate issues a fresh run id, so owns
 * rejects entities tagged during an earlier run, and it also clears all slot progress.
 */
package com.alsavia.anotherscape.arena;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class CoxRaidRunSavedData extends SavedData {
	private static final String DATA_NAME = "anotherscape_cox_run";
	private static final String RUN_TAG = "Run";
	private static final String SPAWNED_SLOTS_TAG = "SpawnedSlots";
	private static final String DEFEATED_SLOTS_TAG = "DefeatedSlots";
	private static final String LEGACY_ROSTER_TAG = "LegacyRoster";
	static final String ENTITY_RUN_TAG = "anotherscapeCoxRun";
	private static final SavedData.Factory<CoxRaidRunSavedData> FACTORY =
			new SavedData.Factory<>(CoxRaidRunSavedData::new, CoxRaidRunSavedData::load);
	// Per-stage bitmasks, one bit per roster slot.
	private final Map<Integer, Integer> spawnedSlots = new HashMap<>();
	private final Map<Integer, Integer> defeatedSlots = new HashMap<>();
	private UUID run = UUID.randomUUID();
	private boolean legacyRoster;

	/**
	 * Marks dirty at construction, so a newly created record is written even before any slot
	 * changes; load also goes through this constructor and so starts dirty too.
	 */
	CoxRaidRunSavedData() {
		this.setDirty();
	}

	static CoxRaidRunSavedData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
	}

	static CoxRaidRunSavedData load(CompoundTag root, HolderLookup.Provider registries) {
		CoxRaidRunSavedData data = new CoxRaidRunSavedData();
		if (root.hasUUID(RUN_TAG)) {
			data.run = root.getUUID(RUN_TAG);
		}
		// Saves without spawn tracking treat every slot as already spawned.
		data.legacyRoster = !root.contains(SPAWNED_SLOTS_TAG) || root.getBoolean(LEGACY_ROSTER_TAG);
		CompoundTag slots = root.getCompound(SPAWNED_SLOTS_TAG);
		CompoundTag defeated = root.getCompound(DEFEATED_SLOTS_TAG);
		// Only stages 0 to 17 are read back, and a zero mask is left out of the map because
		// getOrDefault already yields 0 for an absent stage.
		for (int stage = 0; stage < CoxRaidProgression.OLM_STAGE; stage++) {
			int mask = slots.getInt(Integer.toString(stage));
			if (mask != 0) {
				data.spawnedSlots.put(stage, mask);
			}
			int deadMask = defeated.getInt(Integer.toString(stage));
			if (deadMask != 0) {
				data.defeatedSlots.put(stage, deadMask);
			}
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
		root.putUUID(RUN_TAG, this.run);
		CompoundTag slots = new CompoundTag();
		this.spawnedSlots.forEach((stage, mask) -> slots.putInt(Integer.toString(stage), mask));
		root.put(SPAWNED_SLOTS_TAG, slots);
		CompoundTag defeated = new CompoundTag();
		this.defeatedSlots.forEach((stage, mask) -> defeated.putInt(Integer.toString(stage), mask));
		root.put(DEFEATED_SLOTS_TAG, defeated);
		root.putBoolean(LEGACY_ROSTER_TAG, this.legacyRoster);
		return root;
	}

	void tag(CompoundTag entityData) {
		entityData.putUUID(ENTITY_RUN_TAG, this.run);
	}

	boolean owns(CompoundTag entityData) {
		return entityData.hasUUID(ENTITY_RUN_TAG) && this.run.equals(entityData.getUUID(ENTITY_RUN_TAG));
	}

	void rememberSpawn(int stage, int slot) {
		int previous = this.spawnedSlots.getOrDefault(stage, 0);
		// Java masks int shift counts to 0..31, so slots must stay below 32 or they alias lower
		// bits.
		int next = previous | (1 << slot);
		int defeated = this.defeatedSlots.getOrDefault(stage, 0);
		// Spawning a slot that was defeated clears its defeated bit, so a slot counts as defeated
		// only for its latest spawn; the record is marked dirty only when some bit actually
		// changes.
		if (next != previous || (defeated & (1 << slot)) != 0) {
			this.spawnedSlots.put(stage, next);
			this.defeatedSlots.put(stage, defeated & ~(1 << slot));
			this.setDirty();
		}
	}

	boolean hasSpawned(int stage, int slot) {
		return this.legacyRoster || (this.spawnedSlots.getOrDefault(stage, 0) & (1 << slot)) != 0;
	}

	void rememberDefeat(int stage, int slot) {
		int previous = this.defeatedSlots.getOrDefault(stage, 0);
		int next = previous | (1 << slot);
		if (next != previous) {
			this.defeatedSlots.put(stage, next);
			this.setDirty();
		}
	}

	boolean hasDefeated(int stage, int slot) {
		return (this.defeatedSlots.getOrDefault(stage, 0) & (1 << slot)) != 0;
	}

	boolean allDefeated(int stage, int requiredSlots) {
		// Example: requiredSlots 3 gives mask 0b111, which is true only when slots 0, 1 and 2 are
		// each both spawned and defeated; requiredSlots 0 gives mask 0, which is always true.
		int mask = (1 << requiredSlots) - 1;
		return (this.spawnedSlots.getOrDefault(stage, 0) & mask) == mask
				&& (this.defeatedSlots.getOrDefault(stage, 0) & mask) == mask;
	}

	boolean usesLegacyRoster() {
		return this.legacyRoster;
	}

	/**
	 * Legacy mode is dropped here because spawn masks are tracked from empty from this point on.
	 */
	void invalidate() {
		this.run = UUID.randomUUID();
		this.spawnedSlots.clear();
		this.defeatedSlots.clear();
		this.legacyRoster = false;
		this.setDirty();
	}
}
