/*
 * Persists, in overworld saved data, every block origin at which each raid id has been placed,
 * keyed by dimension, plus which of those placements have a saved schematic. get returns the
 * shared instance; remember and saveSchematic add entries and mark the data dirty; resolve and
 * resolveAll turn stored entries into RaidProtection placements for dimensions that are currently
 * loaded. save writes one compound per placement with an optional schematic flag, and load reads
 * them back, dropping entries with blank raid ids, unparsable dimensions or duplicate locations.
 */
package com.alsavia.anotherscape.arena;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the known placements of each raid structure and which of them have a saved schematic.
 */
final class RaidPlacementSavedData extends SavedData {
    /**
     * Name of the saved-data file in the overworld's data storage.
     */
    private static final String DATA_NAME = "anotherscape_raid_placements";
    private static final String PLACEMENTS_TAG = "Placements";
    private static final String RAID_ID_TAG = "RaidId";
    private static final String DIMENSION_TAG = "Dimension";
    private static final String X_TAG = "X";
    private static final String Y_TAG = "Y";
    private static final String Z_TAG = "Z";
    private static final String SAVED_SCHEMATIC_TAG = "SavedSchematic";
    /**
     * An empty instance is built when nothing is stored yet; otherwise load rebuilds it from the
     * tag.
     */
    private static final SavedData.Factory<RaidPlacementSavedData> FACTORY = new SavedData.Factory<>(
            RaidPlacementSavedData::new,
            RaidPlacementSavedData::load);

    /**
     * Per raid id in insertion order, never holding two entries with the same dimension and
     * origin; the newest placement is last, which resolve relies on.
     */
    private final Map<String, List<StoredPlacement>> placements = new LinkedHashMap<>();
    /**
     * Matched by record equality on raid id, dimension and origin together.
     */
    private final Set<SavedSchematic> savedSchematics = new LinkedHashSet<>();

    /**
     * Always stored on the overworld, so one instance covers placements in every dimension.
     */
    static RaidPlacementSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static RaidPlacementSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        RaidPlacementSavedData data = new RaidPlacementSavedData();
        ListTag list = tag.getList(PLACEMENTS_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag placementTag = list.getCompound(index);
            String raidId = placementTag.getString(RAID_ID_TAG);
            ResourceLocation dimension = ResourceLocation.tryParse(placementTag.getString(DIMENSION_TAG));
            // Entries lacking a raid id or a parsable dimension are dropped and will not be
            // written again on the next save.
            if (raidId.isBlank() || dimension == null) {
                continue;
            }
            BlockPos origin = new BlockPos(
                    placementTag.getInt(X_TAG),
                    placementTag.getInt(Y_TAG),
                    placementTag.getInt(Z_TAG));
            StoredPlacement placement = new StoredPlacement(dimension, origin);
            // A location repeated in the tag is kept once, matching what remember allows.
            data.placements.computeIfAbsent(raidId, ignored -> new ArrayList<>());
            if (data.placements.get(raidId).stream().noneMatch(existing -> existing.sameLocation(placement))) {
                data.placements.get(raidId).add(placement);
            }
            // Absent flags read as false, so only placements saved with the flag regain it.
            if (placementTag.getBoolean(SAVED_SCHEMATIC_TAG)) {
                data.savedSchematics.add(new SavedSchematic(raidId, dimension, origin));
            }
        }
        return data;
    }

    /**
     * Stores an immutable copy of the origin; a repeated location returns early without marking
     * the data dirty.
     */
    void remember(ServerLevel level, String raidId, BlockPos origin) {
        StoredPlacement placement = new StoredPlacement(level.dimension().location(), origin.immutable());
        List<StoredPlacement> stored = placements.computeIfAbsent(raidId, ignored -> new ArrayList<>());
        for (int index = 0; index < stored.size(); index++) {
            if (stored.get(index).sameLocation(placement)) {
                return;
            }
        }
        stored.add(placement);
        setDirty();
    }

    /** Remembers the placement and marks it as having a saved schematic. */
    void saveSchematic(ServerLevel level, String raidId, BlockPos origin) {
        // Remembered first because save writes schematic flags only for stored placements; a
        // schematic key without a placement would be lost on the next save.
        remember(level, raidId, origin);
        SavedSchematic schematic = new SavedSchematic(raidId, level.dimension().location(), origin.immutable());
        if (savedSchematics.add(schematic)) {
            setDirty();
        }
    }

    /**
     * Exact match on raid id, dimension and origin; a nearby origin does not count.
     */
    boolean isSchematicSaved(ServerLevel level, String raidId, BlockPos origin) {
        return savedSchematics.contains(new SavedSchematic(raidId, level.dimension().location(), origin.immutable()));
    }

    /** Returns the most recently stored placement whose dimension is loaded. */
    Optional<RaidProtection.RaidPlacement> resolve(MinecraftServer server, String raidId) {
        List<StoredPlacement> storedPlacements = placements.get(raidId);
        if (storedPlacements == null) {
            return Optional.empty();
        }
        // Walks from newest to oldest and skips placements whose dimension is not loaded.
        for (int index = storedPlacements.size() - 1; index >= 0; index--) {
            RaidProtection.RaidPlacement resolved = resolve(server, raidId, storedPlacements.get(index));
            if (resolved != null) {
                return Optional.of(resolved);
            }
        }
        return Optional.empty();
    }

    /** Returns every stored placement whose dimension is loaded. */
    List<RaidProtection.RaidPlacement> resolveAll(MinecraftServer server, String raidId) {
        List<RaidProtection.RaidPlacement> resolved = new ArrayList<>();
        for (StoredPlacement stored : placements.getOrDefault(raidId, List.of())) {
            RaidProtection.RaidPlacement placement = resolve(server, raidId, stored);
            if (placement != null) {
                resolved.add(placement);
            }
        }
        return resolved;
    }

    /**
     * Returns null when the stored dimension is not loaded on this server.
     */
    private static RaidProtection.RaidPlacement resolve(
            MinecraftServer server, String raidId, StoredPlacement stored) {
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, stored.dimension());
        ServerLevel level = server.getLevel(dimension);
        return level == null
                ? null
                : new RaidProtection.RaidPlacement(level, raidId, stored.origin());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        placements.forEach((raidId, storedPlacements) -> storedPlacements.forEach(placement -> {
            CompoundTag placementTag = new CompoundTag();
            placementTag.putString(RAID_ID_TAG, raidId);
            placementTag.putString(DIMENSION_TAG, placement.dimension().toString());
            placementTag.putInt(X_TAG, placement.origin().getX());
            placementTag.putInt(Y_TAG, placement.origin().getY());
            placementTag.putInt(Z_TAG, placement.origin().getZ());
            // The flag is written only when true; load treats a missing flag as false.
            if (savedSchematics.contains(new SavedSchematic(raidId, placement.dimension(), placement.origin()))) {
                placementTag.putBoolean(SAVED_SCHEMATIC_TAG, true);
            }
            list.add(placementTag);
        }));
        tag.put(PLACEMENTS_TAG, list);
        return tag;
    }

    private record StoredPlacement(ResourceLocation dimension, BlockPos origin) {
        private boolean sameLocation(StoredPlacement other) {
            return dimension.equals(other.dimension) && origin.equals(other.origin);
        }
    }

    private record SavedSchematic(String raidId, ResourceLocation dimension, BlockPos origin) {
    }
}
