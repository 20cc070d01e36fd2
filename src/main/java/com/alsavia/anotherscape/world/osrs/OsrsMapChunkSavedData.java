/*
 * Keeps a saved record, per chunk, of which one-time world passes have already run, so callers can
 * skip chunks they have already handled. Each pass owns a set of chunk keys made by
 * ChunkPos.toLong. A caller asks a has... method, runs its pass when the answer is false, then
 * calls the matching remember... method, which marks the data dirty only when the key is new. save
 * writes each set as a long array under its own tag and load rebuilds the sets from those arrays,
 * while get chooses which data storage holds the instance. isTraversalReady combines most of the
 * sets into one readiness check for a chunk.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All state lives in HashSets guarded by this object's monitor. Every instance method, save
 * included, is synchronized, so a pass recorded on one thread is seen by a save running on another
 * and a set cannot change while it is being streamed out.
 */
final class OsrsMapChunkSavedData extends SavedData {
    /**
     * Name under which computeIfAbsent finds this data. If this string changes, get finds nothing
     * stored under the new name and starts from an empty instance, so every pass runs again on
     * every chunk.
     */
    private static final String DATA_NAME = "anotherscape_osrs_map_chunks_v73";
    /**
     * The tag strings below are the keys of the long arrays in the saved compound, and load reads
     * with the same strings. Renaming one drops the entries saved under the old key, so that pass
     * counts as not done anywhere while the other sets keep their data.
     */
    private static final String CHUNKS_TAG = "MaterializedChunks";
    private static final String FAIRY_RING_TARGETS_TAG = "FairyRingTargetsV1";
    private static final String INTERMAP_TARGETS_TAG = "IntermapTargetsV16";
    private static final String LINKED_LADDER_TRANSITIONS_TAG = "LinkedLadderTransitionsV18";
    private static final String WALKABLE_STAIRS_TAG = "WalkableStairsV3";
    private static final String TUTORIAL_ISLAND_STAIRCASE_TAG = "TutorialIslandStaircaseV2";
    private static final String TERRAIN_STAIR_OVERLAYS_TAG = "TerrainStairOverlaysV2";
    private static final String PASSABLE_TOA_PASSAGES_TAG = "PassableToaPassagesV2";
    private static final String PASSABLE_TENT_ENTRANCES_TAG = "PassableTentEntrancesV1";
    private static final String PASSABLE_PASSAGES_TAG = "PassablePassagesV2";
    private static final String MARITIME_COLLISION_TAG = "MaritimeCollisionV8";
    private static final String VARROCK_ROOFTOP_PLANKS_TAG = "VarrockRooftopPlanksV1";
    private static final String LUMBER_YARD_FLOORS_TAG = "LumberYardFloorsV1";
    private static final String DUKE_VENT_COLLISION_TAG = "DukeVentCollisionV1";
    private static final String WATERLOGGED_COLLISION_TAG = "WaterloggedCollisionV4";
    private static final String SLAYER_TOWER_APPROACH_TAG = "SlayerTowerApproachV4";
    private static final String TEMPOROSS_WATERLINE_TAG = "TemporossWaterlineV1";
    private static final String NIGHTMARE_INSTANCE_CLEANUP_TAG = "NightmareInstanceCleanupV2";
    private static final String TERRAIN_FOUNDATIONS_TAG = "TerrainFoundationsV4";
    private static final String UTILITY_TARGETS_TAG = "UtilityTargetsV9";
    private static final String HERB_PATCHES_TAG = "HerbPatchesDisabledV2";
    private static final String DOOR_SWINGS_TAG = "DoorSwingsV8";
    private static final String DOOR_THRESHOLDS_TAG = "DoorThresholdsV1";
    private static final String RESOURCE_WALLS_TAG = "ResourceWallsV2";
    private static final String MINIGAME_RESOURCE_TARGETS_TAG = "MinigameResourceTargetsV2";
    private static final String PURO_WHEAT_TAG = "PuroWheatV1";
    private static final String TZHAAR_BOUNDARIES_TAG = "TzHaarBoundariesV2";
    private static final String UNDERWATER_TERRAIN_TAG = "UnderwaterTerrainV2";
    private static final String UNDERGROUND_GEOMETRY_TAG = "UndergroundGeometryV1";
    private static final String HAM_HIDEOUT_PLATFORM_TAG = "HamHideoutPlatformV1";
    private static final String KOUREND_CATACOMBS_FLOOR_TAG = "KourendCatacombsFloorV1";
    private static final String CAVE_ENCLOSURE_TAG = "CaveEnclosureV5";

    /**
     * Used by computeIfAbsent: the no-arg constructor supplies an empty instance when nothing is
     * stored yet, and load rebuilds one from a stored compound.
     */
    private static final SavedData.Factory<OsrsMapChunkSavedData> FACTORY = new SavedData.Factory<>(
            OsrsMapChunkSavedData::new,
            OsrsMapChunkSavedData::load);

    /**
     * Each set holds chunk keys from ChunkPos.toLong, which packs x into the low 32 bits and z
     * into the high 32 bits. Chunk (3, 5) becomes 5 × 2^32 + 3 = 21474836483, and chunk (-1, 0)
     * becomes 4294967295. A key's presence means that set's pass has finished for that chunk. The
     * sets are private and this class only adds keys, never removes them. This first set marks the
     * base materialization pass.
     */
    private final Set<Long> materializedChunks = new HashSet<>();
    private final Set<Long> fairyRingTargetChunks = new HashSet<>();
    private final Set<Long> intermapTargetChunks = new HashSet<>();
    private final Set<Long> linkedLadderTransitionChunks = new HashSet<>();
    private final Set<Long> walkableStairChunks = new HashSet<>();
    private final Set<Long> tutorialIslandStaircaseChunks = new HashSet<>();
    private final Set<Long> terrainStairOverlayChunks = new HashSet<>();
    private final Set<Long> passableToaPassageChunks = new HashSet<>();
    private final Set<Long> passableTentEntranceChunks = new HashSet<>();
    private final Set<Long> passablePassageChunks = new HashSet<>();
    private final Set<Long> maritimeCollisionChunks = new HashSet<>();
    private final Set<Long> varrockRooftopPlankChunks = new HashSet<>();
    private final Set<Long> lumberYardFloorChunks = new HashSet<>();
    private final Set<Long> dukeVentCollisionChunks = new HashSet<>();
    private final Set<Long> waterloggedCollisionChunks = new HashSet<>();
    private final Set<Long> slayerTowerApproachChunks = new HashSet<>();
    private final Set<Long> temporossWaterlineChunks = new HashSet<>();
    private final Set<Long> nightmareInstanceCleanupChunks = new HashSet<>();
    private final Set<Long> terrainFoundationChunks = new HashSet<>();
    private final Set<Long> utilityTargetChunks = new HashSet<>();
    private final Set<Long> herbPatchChunks = new HashSet<>();
    private final Set<Long> doorSwingChunks = new HashSet<>();
    private final Set<Long> doorThresholdChunks = new HashSet<>();
    private final Set<Long> resourceWallChunks = new HashSet<>();
    private final Set<Long> minigameResourceTargetChunks = new HashSet<>();
    private final Set<Long> puroWheatChunks = new HashSet<>();
    private final Set<Long> tzHaarBoundaryChunks = new HashSet<>();
    private final Set<Long> underwaterTerrainChunks = new HashSet<>();
    private final Set<Long> undergroundGeometryChunks = new HashSet<>();
    private final Set<Long> hamHideoutPlatformChunks = new HashSet<>();
    private final Set<Long> kourendCatacombsFloorChunks = new HashSet<>();
    private final Set<Long> caveEnclosureChunks = new HashSet<>();
    /**
     * Unlike the other sets, this one is read and written through the literal "RedwoodAccessV1"
     * rather than a constant. The literal in load and the one in save must stay identical, or the
     * entries saved for this set are not found on reload.
     */
    private final Set<Long> redwoodAccessChunks = new HashSet<>();

    /**
     * Resolves against the overworld's data storage whatever level the caller works in, so every
     * caller of this overload shares one instance.
     */
    static OsrsMapChunkSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Levels in the OSRS dimension are sent to get(server), so their markers land in the
     * overworld's storage. Any other level gets its own instance from its own storage under the
     * same name.
     */
    static OsrsMapChunkSavedData get(ServerLevel level) {
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return get(level.getServer());
        }
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Builds a new instance and fills each set from the long array under its tag.
     * CompoundTag.getLongArray gives an empty array when a tag is absent, so a save written before
     * a tag existed loads with that set empty and that pass reruns. Duplicate values in an array
     * collapse into one set entry.
     */
    private static OsrsMapChunkSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        OsrsMapChunkSavedData data = new OsrsMapChunkSavedData();
        for (long position : root.getLongArray(KOUREND_CATACOMBS_FLOOR_TAG)) {
            data.kourendCatacombsFloorChunks.add(position);
        }
        for (long position : root.getLongArray(HAM_HIDEOUT_PLATFORM_TAG)) {
            data.hamHideoutPlatformChunks.add(position);
        }
        for (long position : root.getLongArray("RedwoodAccessV1")) {
            data.redwoodAccessChunks.add(position);
        }
        for (long position : root.getLongArray(CAVE_ENCLOSURE_TAG)) {
            data.caveEnclosureChunks.add(position);
        }
        // The base materialization set is read like the others; the order of these loops does not
        // matter because each reads its own tag into its own set.
        for (long position : root.getLongArray(CHUNKS_TAG)) {
            data.materializedChunks.add(position);
        }
        for (long position : root.getLongArray(FAIRY_RING_TARGETS_TAG)) {
            data.fairyRingTargetChunks.add(position);
        }
        for (long position : root.getLongArray(INTERMAP_TARGETS_TAG)) {
            data.intermapTargetChunks.add(position);
        }
        for (long position : root.getLongArray(LINKED_LADDER_TRANSITIONS_TAG)) {
            data.linkedLadderTransitionChunks.add(position);
        }
        for (long position : root.getLongArray(WALKABLE_STAIRS_TAG)) {
            data.walkableStairChunks.add(position);
        }
        for (long position : root.getLongArray(TUTORIAL_ISLAND_STAIRCASE_TAG)) {
            data.tutorialIslandStaircaseChunks.add(position);
        }
        for (long position : root.getLongArray(TERRAIN_STAIR_OVERLAYS_TAG)) {
            data.terrainStairOverlayChunks.add(position);
        }
        for (long position : root.getLongArray(PASSABLE_TOA_PASSAGES_TAG)) {
            data.passableToaPassageChunks.add(position);
        }
        for (long position : root.getLongArray(PASSABLE_TENT_ENTRANCES_TAG)) {
            data.passableTentEntranceChunks.add(position);
        }
        for (long position : root.getLongArray(PASSABLE_PASSAGES_TAG)) {
            data.passablePassageChunks.add(position);
        }
        for (long position : root.getLongArray(MARITIME_COLLISION_TAG)) {
            data.maritimeCollisionChunks.add(position);
        }
        for (long position : root.getLongArray(VARROCK_ROOFTOP_PLANKS_TAG)) {
            data.varrockRooftopPlankChunks.add(position);
        }
        for (long position : root.getLongArray(LUMBER_YARD_FLOORS_TAG)) {
            data.lumberYardFloorChunks.add(position);
        }
        for (long position : root.getLongArray(DUKE_VENT_COLLISION_TAG)) {
            data.dukeVentCollisionChunks.add(position);
        }
        for (long position : root.getLongArray(WATERLOGGED_COLLISION_TAG)) {
            data.waterloggedCollisionChunks.add(position);
        }
        for (long position : root.getLongArray(SLAYER_TOWER_APPROACH_TAG)) {
            data.slayerTowerApproachChunks.add(position);
        }
        for (long position : root.getLongArray(TEMPOROSS_WATERLINE_TAG)) {
            data.temporossWaterlineChunks.add(position);
        }
        for (long position : root.getLongArray(NIGHTMARE_INSTANCE_CLEANUP_TAG)) {
            data.nightmareInstanceCleanupChunks.add(position);
        }
        for (long position : root.getLongArray(TERRAIN_FOUNDATIONS_TAG)) {
            data.terrainFoundationChunks.add(position);
        }
        for (long position : root.getLongArray(UTILITY_TARGETS_TAG)) {
            data.utilityTargetChunks.add(position);
        }
        for (long position : root.getLongArray(HERB_PATCHES_TAG)) {
            data.herbPatchChunks.add(position);
        }
        for (long position : root.getLongArray(DOOR_SWINGS_TAG)) {
            data.doorSwingChunks.add(position);
        }
        for (long position : root.getLongArray(DOOR_THRESHOLDS_TAG)) {
            data.doorThresholdChunks.add(position);
        }
        for (long position : root.getLongArray(RESOURCE_WALLS_TAG)) {
            data.resourceWallChunks.add(position);
        }
        for (long position : root.getLongArray(MINIGAME_RESOURCE_TARGETS_TAG)) {
            data.minigameResourceTargetChunks.add(position);
        }
        for (long position : root.getLongArray(PURO_WHEAT_TAG)) {
            data.puroWheatChunks.add(position);
        }
        // This literal equals the value of TZHAAR_BOUNDARIES_TAG, which save writes with; if one
        // of them changes, the other must change with it or the TzHaar entries are not found on
        // reload.
        for (long position : root.getLongArray("TzHaarBoundariesV2")) {
            data.tzHaarBoundaryChunks.add(position);
        }
        for (long position : root.getLongArray(UNDERGROUND_GEOMETRY_TAG)) {
            data.undergroundGeometryChunks.add(position);
        }
        for (long position : root.getLongArray(UNDERWATER_TERRAIN_TAG)) {
            data.underwaterTerrainChunks.add(position);
        }
        // No setDirty here. The loaded state matches what is stored, so nothing needs writing
        // until a remember call adds a new key.
        return data;
    }

    /**
     * Writes all 33 sets into the given root, each as a long array under its own tag, and returns
     * that root. The order of the puts does not matter because each array has its own key. HashSet
     * iteration order is unspecified, so the arrays can come out in any order, and load accepts
     * that because it only adds values to sets.
     */
    @Override
    public synchronized CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        root.putLongArray(KOUREND_CATACOMBS_FLOOR_TAG, kourendCatacombsFloorChunks.stream().mapToLong(Long::longValue).toArray());
        root.putLongArray(HAM_HIDEOUT_PLATFORM_TAG, hamHideoutPlatformChunks.stream().mapToLong(Long::longValue).toArray());
        root.putLongArray("RedwoodAccessV1", redwoodAccessChunks.stream().mapToLong(Long::longValue).toArray());
        root.putLongArray(CAVE_ENCLOSURE_TAG, caveEnclosureChunks.stream().mapToLong(Long::longValue).toArray());
        root.putLongArray(UNDERWATER_TERRAIN_TAG, underwaterTerrainChunks.stream().mapToLong(Long::longValue).toArray());
        root.putLongArray(UNDERGROUND_GEOMETRY_TAG, undergroundGeometryChunks.stream().mapToLong(Long::longValue).toArray());
        root.putLongArray(TZHAAR_BOUNDARIES_TAG, tzHaarBoundaryChunks.stream().mapToLong(Long::longValue).toArray());
        // Each stream unboxes the Long keys into a primitive array because putLongArray takes a
        // long[].
        long[] chunks = materializedChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(CHUNKS_TAG, chunks);
        long[] fairyRingTargets = fairyRingTargetChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(FAIRY_RING_TARGETS_TAG, fairyRingTargets);
        long[] intermapTargets = intermapTargetChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(INTERMAP_TARGETS_TAG, intermapTargets);
        long[] linkedLadderTransitions = linkedLadderTransitionChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(LINKED_LADDER_TRANSITIONS_TAG, linkedLadderTransitions);
        long[] walkableStairs = walkableStairChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(WALKABLE_STAIRS_TAG, walkableStairs);
        long[] tutorialIslandStaircases = tutorialIslandStaircaseChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(TUTORIAL_ISLAND_STAIRCASE_TAG, tutorialIslandStaircases);
        long[] terrainStairOverlays = terrainStairOverlayChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(TERRAIN_STAIR_OVERLAYS_TAG, terrainStairOverlays);
        long[] passableToaPassages = passableToaPassageChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(PASSABLE_TOA_PASSAGES_TAG, passableToaPassages);
        long[] passableTentEntrances = passableTentEntranceChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(PASSABLE_TENT_ENTRANCES_TAG, passableTentEntrances);
        long[] passablePassages = passablePassageChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(PASSABLE_PASSAGES_TAG, passablePassages);
        long[] maritimeCollision = maritimeCollisionChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(MARITIME_COLLISION_TAG, maritimeCollision);
        // Some sets are written inline and others through a local array; both forms store the same
        // data under the given tag.
        root.putLongArray(VARROCK_ROOFTOP_PLANKS_TAG, varrockRooftopPlankChunks.stream().mapToLong(Long::longValue).toArray());
        root.putLongArray(LUMBER_YARD_FLOORS_TAG, lumberYardFloorChunks.stream().mapToLong(Long::longValue).toArray());
        long[] dukeVentCollision = dukeVentCollisionChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(DUKE_VENT_COLLISION_TAG, dukeVentCollision);
        long[] waterloggedCollision = waterloggedCollisionChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(WATERLOGGED_COLLISION_TAG, waterloggedCollision);
        root.putLongArray(SLAYER_TOWER_APPROACH_TAG, slayerTowerApproachChunks.stream().mapToLong(Long::longValue).toArray());
        long[] temporossWaterline = temporossWaterlineChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(TEMPOROSS_WATERLINE_TAG, temporossWaterline);
        long[] nightmareInstanceCleanup = nightmareInstanceCleanupChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(NIGHTMARE_INSTANCE_CLEANUP_TAG, nightmareInstanceCleanup);
        long[] terrainFoundations = terrainFoundationChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(TERRAIN_FOUNDATIONS_TAG, terrainFoundations);
        long[] utilityTargets = utilityTargetChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(UTILITY_TARGETS_TAG, utilityTargets);
        long[] herbPatches = herbPatchChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(HERB_PATCHES_TAG, herbPatches);
        long[] doorSwings = doorSwingChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(DOOR_SWINGS_TAG, doorSwings);
        long[] doorThresholds = doorThresholdChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(DOOR_THRESHOLDS_TAG, doorThresholds);
        long[] resourceWalls = resourceWallChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(RESOURCE_WALLS_TAG, resourceWalls);
        long[] minigameResourceTargets = minigameResourceTargetChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(MINIGAME_RESOURCE_TARGETS_TAG, minigameResourceTargets);
        long[] puroWheat = puroWheatChunks.stream().mapToLong(Long::longValue).toArray();
        root.putLongArray(PURO_WHEAT_TAG, puroWheat);
        return root;
    }

    /**
     * Reports only whether the base materialization pass has been recorded for the chunk; no other
     * set is consulted.
     */
    synchronized boolean contains(ChunkPos position) {
        return materializedChunks.contains(position.toLong());
    }

    /**
     * A chunk is ready only when its key is in the materialized set and in each per-pass set
     * listed below. The chain short-circuits, so the first set missing the key ends the check with
     * false. For example, a chunk whose key is in every set except doorThresholdChunks returns
     * false. The Tempoross waterline, Nightmare instance cleanup and redwood access sets are not
     * consulted, so those passes do not affect readiness.
     */
    synchronized boolean isTraversalReady(ChunkPos position) {
        long key = position.toLong();
        // The lumber-yard term uses the same rule as hasLumberYardFloors: a chunk for which
        // LumberYardFloors.contains is false passes that term without a key.
        return materializedChunks.contains(key)
                && fairyRingTargetChunks.contains(key)
                && intermapTargetChunks.contains(key)
                && linkedLadderTransitionChunks.contains(key)
                && walkableStairChunks.contains(key)
                && tutorialIslandStaircaseChunks.contains(key)
                && terrainStairOverlayChunks.contains(key)
                && passableToaPassageChunks.contains(key)
                && passableTentEntranceChunks.contains(key)
                && passablePassageChunks.contains(key)
                && maritimeCollisionChunks.contains(key)
                && varrockRooftopPlankChunks.contains(key)
                && (!LumberYardFloors.contains(position) || lumberYardFloorChunks.contains(key))
                && dukeVentCollisionChunks.contains(key)
                && waterloggedCollisionChunks.contains(key)
                && slayerTowerApproachChunks.contains(key)
                && terrainFoundationChunks.contains(key)
                && utilityTargetChunks.contains(key)
                && herbPatchChunks.contains(key)
                && doorSwingChunks.contains(key)
                && doorThresholdChunks.contains(key)
                && resourceWallChunks.contains(key)
                && minigameResourceTargetChunks.contains(key)
                && puroWheatChunks.contains(key)
                && tzHaarBoundaryChunks.contains(key)
                && underwaterTerrainChunks.contains(key)
                && undergroundGeometryChunks.contains(key)
                && hamHideoutPlatformChunks.contains(key)
                && kourendCatacombsFloorChunks.contains(key)
                && caveEnclosureChunks.contains(key);
    }

    /**
     * Records that the chunk has been materialized. HashSet.add returns false for a key already
     * present, so setDirty runs only on the first call for a chunk, and repeated calls do not
     * cause another write.
     */
    synchronized void remember(ChunkPos position) {
        if (materializedChunks.add(position.toLong())) {
            setDirty();
        }
    }

    /**
     * True once rememberFairyRingTargets has been called for this chunk, including in an earlier
     * session, because load restores the set.
     */
    synchronized boolean hasFairyRingTargets(ChunkPos position) {
        return fairyRingTargetChunks.contains(position.toLong());
    }

    /**
     * Same rule as remember: only a new key marks the data dirty.
     */
    synchronized void rememberFairyRingTargets(ChunkPos position) {
        if (fairyRingTargetChunks.add(position.toLong())) {
            setDirty();
        }
    }

    /**
     * Reads the intermap set, which isTraversalReady also requires.
     */
    synchronized boolean hasIntermapTargets(ChunkPos position) {
        return intermapTargetChunks.contains(position.toLong());
    }

    synchronized void rememberIntermapTargets(ChunkPos position) {
        if (intermapTargetChunks.add(position.toLong())) {
            setDirty();
        }
    }

    /**
     * Reads the linked-ladder set; the chunk key is computed again on each call rather than
     * cached.
     */
    synchronized boolean hasLinkedLadderTransitions(ChunkPos position) {
        return linkedLadderTransitionChunks.contains(position.toLong());
    }

    synchronized void rememberLinkedLadderTransitions(ChunkPos position) {
        if (linkedLadderTransitionChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasWalkableStairs(ChunkPos position) {
        return walkableStairChunks.contains(position.toLong());
    }

    /**
     * Each remember method below adds to its own set only, so recording one pass never marks
     * another as done.
     */
    synchronized void rememberWalkableStairs(ChunkPos position) {
        if (walkableStairChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasTutorialIslandStaircase(ChunkPos position) {
        return tutorialIslandStaircaseChunks.contains(position.toLong());
    }

    synchronized void rememberTutorialIslandStaircase(ChunkPos position) {
        if (tutorialIslandStaircaseChunks.add(position.toLong())) {
            setDirty();
        }
    }

    /**
     * This pair reads and writes terrainStairOverlayChunks, which save stores under
     * TERRAIN_STAIR_OVERLAYS_TAG.
     */
    synchronized boolean hasTerrainStairOverlaysRemoved(ChunkPos position) {
        return terrainStairOverlayChunks.contains(position.toLong());
    }

    /**
     * A repeat call for the same chunk finds the key present and leaves the data clean.
     */
    synchronized void rememberTerrainStairOverlaysRemoved(ChunkPos position) {
        if (terrainStairOverlayChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasPassableToaPassages(ChunkPos position) {
        return passableToaPassageChunks.contains(position.toLong());
    }

    synchronized void rememberPassableToaPassages(ChunkPos position) {
        if (passableToaPassageChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasPassableTentEntrances(ChunkPos position) {
        return passableTentEntranceChunks.contains(position.toLong());
    }

    synchronized void rememberPassableTentEntrances(ChunkPos position) {
        if (passableTentEntranceChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasPassablePassages(ChunkPos position) {
        return passablePassageChunks.contains(position.toLong());
    }

    synchronized void rememberPassablePassages(ChunkPos position) {
        if (passablePassageChunks.add(position.toLong())) {
            setDirty();
        }
    }

    /**
     * Reads the maritime collision set; a chunk restored by load answers true without the pass
     * running again.
     */
    synchronized boolean hasMaritimeCollision(ChunkPos position) {
        return maritimeCollisionChunks.contains(position.toLong());
    }

    synchronized void rememberMaritimeCollision(ChunkPos position) {
        if (maritimeCollisionChunks.add(position.toLong())) {
            setDirty();
        }
    }

    /**
     * Reads the Duke vent set; its remember method is placed further down, after the lumber-yard
     * pair.
     */
    synchronized boolean hasDukeVentCollision(ChunkPos position) {
        return dukeVentCollisionChunks.contains(position.toLong());
    }

    /**
     * Reads the rooftop plank set, which isTraversalReady requires for every chunk, whatever
     * LumberYardFloors.contains returns.
     */
    synchronized boolean hasVarrockRooftopPlanks(ChunkPos position) {
        return varrockRooftopPlankChunks.contains(position.toLong());
    }

    /** Chunks outside the lumber yard always count as done. */
    synchronized boolean hasLumberYardFloors(ChunkPos position) {
        // For chunks that LumberYardFloors.contains accepts, the answer comes from the set.
        // Because of the first term, a caller that checks this before running the pass skips
        // chunks that have nothing to record.
        return !LumberYardFloors.contains(position) || lumberYardFloorChunks.contains(position.toLong());
    }

    synchronized void rememberLumberYardFloors(ChunkPos position) {
        // The && short-circuits, so a chunk that LumberYardFloors.contains rejects is never added
        // and the data stays clean. This keeps the set limited to the chunks hasLumberYardFloors
        // actually looks up.
        if (LumberYardFloors.contains(position) && lumberYardFloorChunks.add(position.toLong())) {
            setDirty();
        }
    }

    /**
     * Adds to the rooftop plank set and marks the data dirty only when the key is new.
     */
    synchronized void rememberVarrockRooftopPlanks(ChunkPos position) {
        if (varrockRooftopPlankChunks.add(position.toLong())) {
            setDirty();
        }
    }

    /**
     * Same add-then-setDirty rule, for the Duke vent set read by hasDukeVentCollision.
     */
    synchronized void rememberDukeVentCollision(ChunkPos position) {
        if (dukeVentCollisionChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasWaterloggedCollision(ChunkPos position) {
        return waterloggedCollisionChunks.contains(position.toLong());
    }

    /**
     * Same rule for the waterlogged collision set, which isTraversalReady requires.
     */
    synchronized void rememberWaterloggedCollision(ChunkPos position) {
        if (waterloggedCollisionChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasSlayerTowerApproach(ChunkPos position) {
        return slayerTowerApproachChunks.contains(position.toLong());
    }

    /**
     * Same rule for the Slayer Tower approach set.
     */
    synchronized void rememberSlayerTowerApproach(ChunkPos position) {
        if (slayerTowerApproachChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasTemporossWaterline(ChunkPos position) {
        return temporossWaterlineChunks.contains(position.toLong());
    }

    synchronized void rememberTemporossWaterline(ChunkPos position) {
        // Written on one line but following the same rule. This set is saved and loaded with the
        // rest, yet isTraversalReady does not check it, so hasTemporossWaterline is the way to
        // learn its state.
        if (temporossWaterlineChunks.add(position.toLong())) setDirty();
    }

    synchronized boolean hasNightmareInstanceCleanup(ChunkPos position) {
        return nightmareInstanceCleanupChunks.contains(position.toLong());
    }

    /**
     * Like the waterline set, this one is persisted but left out of isTraversalReady.
     */
    synchronized void rememberNightmareInstanceCleanup(ChunkPos position) {
        if (nightmareInstanceCleanupChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasTerrainFoundations(ChunkPos position) {
        return terrainFoundationChunks.contains(position.toLong());
    }

    /**
     * Same rule for the terrain foundations set.
     */
    synchronized void rememberTerrainFoundations(ChunkPos position) {
        if (terrainFoundationChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasUtilityTargets(ChunkPos position) {
        return utilityTargetChunks.contains(position.toLong());
    }

    /**
     * Same rule for the utility targets set.
     */
    synchronized void rememberUtilityTargets(ChunkPos position) {
        if (utilityTargetChunks.add(position.toLong())) {
            setDirty();
        }
    }

    synchronized boolean hasHerbPatches(ChunkPos position) {
        return herbPatchChunks.contains(position.toLong());
    }

    /**
     * Stored under HERB_PATCHES_TAG, whose string differs from the field name; load and save both
     * use the constant, so they agree.
     */
    synchronized void rememberHerbPatches(ChunkPos position) {
        if (herbPatchChunks.add(position.toLong())) setDirty();
    }

    synchronized boolean hasDoorSwings(ChunkPos position) {
        return doorSwingChunks.contains(position.toLong());
    }

    /**
     * Same rule for the door swing set.
     */
    synchronized void rememberDoorSwings(ChunkPos position) {
        if (doorSwingChunks.add(position.toLong())) setDirty();
    }

    synchronized boolean hasDoorThresholds(ChunkPos position) {
        return doorThresholdChunks.contains(position.toLong());
    }

    /**
     * Same rule for the door threshold set, whose missing key alone is enough to make
     * isTraversalReady return false.
     */
    synchronized void rememberDoorThresholds(ChunkPos position) {
        if (doorThresholdChunks.add(position.toLong())) setDirty();
    }

    /**
     * The one-line pairs keep the same contract as the longer forms above: has reads only its own
     * set, and remember adds the key and marks the data dirty only when it is new.
     */
    synchronized boolean hasResourceWalls(ChunkPos position) { return resourceWallChunks.contains(position.toLong()); }
    synchronized void rememberResourceWalls(ChunkPos position) { if (resourceWallChunks.add(position.toLong())) setDirty(); }

    synchronized boolean hasMinigameResourceTargets(ChunkPos position) { return minigameResourceTargetChunks.contains(position.toLong()); }
    synchronized void rememberMinigameResourceTargets(ChunkPos position) { if (minigameResourceTargetChunks.add(position.toLong())) setDirty(); }

    /**
     * These has methods belong to sets whose remember methods appear further down; each reads only
     * its own set.
     */
    synchronized boolean hasPuroWheat(ChunkPos position) { return puroWheatChunks.contains(position.toLong()); }
    synchronized boolean hasTzHaarBoundaries(ChunkPos position) { return tzHaarBoundaryChunks.contains(position.toLong()); }
    synchronized boolean hasUndergroundGeometry(ChunkPos position) { return undergroundGeometryChunks.contains(position.toLong()); }
    synchronized boolean hasHamHideoutPlatform(ChunkPos position) { return hamHideoutPlatformChunks.contains(position.toLong()); }
    synchronized boolean hasKourendCatacombsFloor(ChunkPos position) { return kourendCatacombsFloorChunks.contains(position.toLong()); }

    /**
     * Same rule for the Kourend catacombs floor set, which is one of the sets isTraversalReady
     * requires.
     */
    synchronized void rememberKourendCatacombsFloor(ChunkPos position) {
        if (kourendCatacombsFloorChunks.add(position.toLong())) setDirty();
    }

    synchronized void rememberHamHideoutPlatform(ChunkPos position) {
        if (hamHideoutPlatformChunks.add(position.toLong())) setDirty();
    }
    /**
     * Reads the cave enclosure set, the last term of isTraversalReady.
     */
    synchronized boolean hasCaveEnclosure(ChunkPos position) { return caveEnclosureChunks.contains(position.toLong()); }
    /**
     * The redwood set is left out of isTraversalReady, so this method is the only reader of it
     * here.
     */
    synchronized boolean hasRedwoodAccess(ChunkPos position) { return redwoodAccessChunks.contains(position.toLong()); }

    /**
     * Same add-then-setDirty rule; save writes the key under the literal string load reads.
     */
    synchronized void rememberRedwoodAccess(ChunkPos position) {
        if (redwoodAccessChunks.add(position.toLong())) setDirty();
    }

    /**
     * Same rule for the cave enclosure set.
     */
    synchronized void rememberCaveEnclosure(ChunkPos position) {
        if (caveEnclosureChunks.add(position.toLong())) setDirty();
    }

    synchronized boolean hasUnderwaterTerrain(ChunkPos position) { return underwaterTerrainChunks.contains(position.toLong()); }

    /**
     * Same rule for the underwater terrain set.
     */
    synchronized void rememberUnderwaterTerrain(ChunkPos position) {
        if (underwaterTerrainChunks.add(position.toLong())) setDirty();
    }

    /**
     * Same rule for the underground geometry set.
     */
    synchronized void rememberUndergroundGeometry(ChunkPos position) {
        if (undergroundGeometryChunks.add(position.toLong())) setDirty();
    }

    /**
     * Same rule for the TzHaar set; save writes it under TZHAAR_BOUNDARIES_TAG and load reads the
     * equal literal.
     */
    synchronized void rememberTzHaarBoundaries(ChunkPos position) {
        if (tzHaarBoundaryChunks.add(position.toLong())) setDirty();
    }

    /**
     * Same rule for the Puro wheat set; a new key marks the data dirty, so the next save of the
     * storage writes it.
     */
    synchronized void rememberPuroWheat(ChunkPos position) {
        if (puroWheatChunks.add(position.toLong())) setDirty();
    }
}
