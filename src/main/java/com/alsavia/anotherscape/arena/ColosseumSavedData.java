/*
 * Stores one RunState per colosseum arena, keyed by dimension and origin, in the overworld's data
 * storage, so every dimension shares one record. Callers get the instance with get, fetch or
 * create a run with getOrCreate, change its fields directly and then call changed so the data is
 * written on the next save. Save writes each run as a compound in a "Runs" list. Load skips
 * entries whose dimension does not parse or whose origin is missing, and it falls back to defaults
 * for a bad phase or owner.
 */
package com.alsavia.anotherscape.arena;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class ColosseumSavedData extends SavedData {
    private static final String DATA_NAME = "anotherscape_fortis_colosseum";
    private static final Factory<ColosseumSavedData> FACTORY =
            new Factory<>(ColosseumSavedData::new, ColosseumSavedData::load);

    /**
     * Insertion order is kept, so save and runsFor list runs in the order they were created or
     * loaded.
     */
    private final Map<String, RunState> runs = new LinkedHashMap<>();

    static ColosseumSavedData get(MinecraftServer server) {
        // The overworld's storage is used whatever level the caller is working in.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    RunState getOrCreate(ServerLevel level, BlockPos origin) {
        String dimension = level.dimension().location().toString();
        // The stored origin is an immutable copy, so a mutable position passed in cannot later
        // drift away from its key.
        return runs.computeIfAbsent(key(dimension, origin), ignored -> new RunState(dimension, origin.immutable()));
    }

    /**
     * Scans every run and compares dimension strings; the returned list is new on each call.
     */
    List<RunState> runsFor(ServerLevel level) {
        String dimension = level.dimension().location().toString();
        List<RunState> result = new ArrayList<>();
        for (RunState state : runs.values()) {
            if (state.dimension.equals(dimension)) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * Changes to RunState fields are not tracked on their own, so they may not be saved unless
     * this is called after them.
     */
    void changed() {
        setDirty();
    }

    private static ColosseumSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        ColosseumSavedData data = new ColosseumSavedData();
        ListTag list = root.getList("Runs", Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.getCompound(index);
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
            // A malformed dimension string (tryParse gives null) or a missing origin drops the
            // entry entirely.
            if (dimension == null || !tag.contains("Origin", Tag.TAG_LONG)) {
                continue;
            }
            RunState state = new RunState(dimension.toString(), BlockPos.of(tag.getLong("Origin")));
            state.wave = tag.getInt("Wave");
            state.phase = Phase.byName(tag.getString("Phase"));
            state.nextActionTick = tag.getLong("NextActionTick");
            state.emptyTicks = tag.getInt("EmptyTicks");
            state.waveSpawned = tag.getBoolean("WaveSpawned");
            String owner = tag.getString("Owner");
            // Save writes an absent owner as a blank string; a non-blank but malformed UUID also
            // leaves owner null.
            if (!owner.isBlank()) {
                try {
                    state.owner = UUID.fromString(owner);
                } catch (IllegalArgumentException ignored) {
                    state.owner = null;
                }
            }
            int[] mutations = tag.getIntArray("Mutations");
            // Copies only as many tiers as both arrays hold. If 5 values were saved and there are
            // now 7 mutations, the last 2 stay at 0; extra saved values are dropped.
            System.arraycopy(
                    mutations,
                    0,
                    state.mutations,
                    0,
                    Math.min(mutations.length, state.mutations.length));
            int[] choices = tag.getIntArray("Choices");
            // Slots missing from the saved array stay -1; a saved array of length 2 leaves the
            // third choice at -1.
            Arrays.fill(state.choices, -1);
            System.arraycopy(choices, 0, state.choices, 0, Math.min(choices.length, state.choices.length));
            // Molten block positions are packed longs; the set drops any duplicates.
            for (long encoded : tag.getLongArray("Molten")) {
                state.moltenBlocks.add(encoded);
            }
            data.runs.put(key(state.dimension, state.origin), state);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (RunState state : runs.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", state.dimension);
            tag.putLong("Origin", state.origin.asLong());
            tag.putInt("Wave", state.wave);
            tag.putString("Phase", state.phase.name());
            tag.putLong("NextActionTick", state.nextActionTick);
            tag.putInt("EmptyTicks", state.emptyTicks);
            tag.putBoolean("WaveSpawned", state.waveSpawned);
            tag.putString("Owner", state.owner == null ? "" : state.owner.toString());
            tag.putIntArray("Mutations", state.mutations);
            tag.putIntArray("Choices", state.choices);
            tag.putLongArray("Molten", state.moltenBlocks.stream().mapToLong(Long::longValue).toArray());
            list.add(tag);
        }
        root.put("Runs", list);
        return root;
    }

    private static String key(String dimension, BlockPos origin) {
        // Joins the dimension id and the packed origin with "|", so one origin in two dimensions
        // gives two separate runs.
        return dimension + "|" + origin.asLong();
    }

    enum Phase {
        WAITING,
        COUNTDOWN,
        WAVE_ACTIVE,
        CHOOSING,
        COMPLETE;

        /**
         * Any string that is not an exact constant name, including an absent tag, falls back to
         * WAITING instead of throwing.
         */
        static Phase byName(String value) {
            try {
                return valueOf(value);
            } catch (IllegalArgumentException ignored) {
                return WAITING;
            }
        }
    }

    static final class RunState {
        final String dimension;
        final BlockPos origin;
        /**
         * One tier per mutation, indexed by mutation id, so tier needs every id to lie between 0
         * and the number of mutations minus 1.
         */
        final int[] mutations = new int[ColosseumMutation.values().length];
        /**
         * Holds the three offered mutation ids, with -1 meaning no choice in that slot.
         */
        final int[] choices = new int[]{-1, -1, -1};
        final Set<Long> moltenBlocks = new LinkedHashSet<>();
        int wave;
        Phase phase = Phase.WAITING;
        /**
         * Compared against game ticks by the encounter logic; it is saved so a countdown survives
         * a reload.
         */
        long nextActionTick;
        int emptyTicks;
        boolean waveSpawned;
        UUID owner;

        RunState(String dimension, BlockPos origin) {
            this.dimension = dimension;
            this.origin = origin;
        }

        int tier(ColosseumMutation mutation) {
            return mutations[mutation.id()];
        }

        String runKey() {
            return key(dimension, origin);
        }
    }
}
