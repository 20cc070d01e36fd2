/*
 * Keeps per-arena encounter progress in the overworld's saved-data storage, keyed by dimension id
 * plus origin coordinates. get returns the one stored instance, creating it through FACTORY on
 * first use, and load or save rebuild and write the map field by field under the "Runs" list.
 * Callers read or change a RunState's fields directly and then call changed(), since SavedData
 * only writes data that has been marked dirty.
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

final class InfernoEncounterSavedData extends SavedData {
    private static final String DATA_NAME = "anotherscape_inferno_encounters";
    private static final String RUNS_TAG = "Runs";

    private static final Factory<InfernoEncounterSavedData> FACTORY = new Factory<>(
            InfernoEncounterSavedData::new,
            InfernoEncounterSavedData::load);

    /**
     * Insertion order is kept, so save writes runs in the order they were first seen and load
     * re-adds them in that same list order.
     */
    private final Map<String, RunState> runs = new LinkedHashMap<>();

    static InfernoEncounterSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    RunState state(ServerLevel level, BlockPos origin) {
        // Marks dirty only when a new entry is created; looking up an existing run leaves the
        // dirty flag unchanged.
        return runs.computeIfAbsent(key(level, origin), ignored -> {
            setDirty();
            return new RunState();
        });
    }

    /**
     * Replaces any existing progress with a fresh all-false, all-zero RunState, unlike state(),
     * which keeps an existing entry.
     */
    void reset(ServerLevel level, BlockPos origin) {
        runs.put(key(level, origin), new RunState());
        setDirty();
    }

    void changed() {
        setDirty();
    }

    /**
     * Example: origin (10, 64, -5) in the overworld gives "minecraft:overworld|10|64|-5", so the
     * same coordinates in another dimension map to a different run.
     */
    private static String key(ServerLevel level, BlockPos origin) {
        return level.dimension().location() + "|"
                + origin.getX() + "|" + origin.getY() + "|" + origin.getZ();
    }

    private static InfernoEncounterSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        InfernoEncounterSavedData data = new InfernoEncounterSavedData();
        ListTag list = root.getList(RUNS_TAG, Tag.TAG_COMPOUND);

        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.getCompound(index);
            String key = tag.getString("Key");
            // A missing or blank Key reads as an empty string, and such an entry is dropped rather
            // than stored under an unusable key.
            if (key.isBlank()) {
                continue;
            }

            RunState state = new RunState();
            // Absent fields read back as false or 0, the same values a new RunState starts with.
            state.active = tag.getBoolean("Active");
            state.completionLocked = tag.getBoolean("CompletionLocked");
            state.wave = tag.getInt("Wave");
            state.waveSpawned = tag.getBoolean("WaveSpawned");
            state.delayTicks = tag.getInt("DelayTicks");
            state.emptyTicks = tag.getInt("EmptyTicks");
            data.runs.put(key, state);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        runs.forEach((key, state) -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("Key", key);
            tag.putBoolean("Active", state.active);
            tag.putBoolean("CompletionLocked", state.completionLocked);
            tag.putInt("Wave", state.wave);
            tag.putBoolean("WaveSpawned", state.waveSpawned);
            tag.putInt("DelayTicks", state.delayTicks);
            tag.putInt("EmptyTicks", state.emptyTicks);
            list.add(tag);
        });
        root.put(RUNS_TAG, list);
        return root;
    }

    /**
     * Mutable progress record shared by reference with callers; every field defaults to false or
     * 0, which is the state of a run that has not started.
     */
    static final class RunState {
        boolean active;
        boolean completionLocked;
        int wave;
        boolean waveSpawned;
        int delayTicks;
        int emptyTicks;
    }
}
