package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.server.BoundedWorkQueue;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.ChunkEvent;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import com.alsavia.anotherscape.block.GotrTargetBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftTarget;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.block.Block;
import com.alsavia.anotherscape.block.OsrsMapAssetBlock;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.herblore.HerbCropBlock;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import java.util.Locale;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import com.alsavia.anotherscape.arena.ToaRewardRoom;
import com.alsavia.anotherscape.arena.TobRaidFlow;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.properties.Property;
import java.util.Optional;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import net.minecraft.world.level.block.LightBlock;
import java.util.ArrayDeque;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;

/**
 * Rewrites already-generated chunks so resource blocks, their collision and minigame targets match
 * the current object classification. Each map tile spans three blocks per axis, and OSRS Y grows
 * toward lower Minecraft Z.
 *
 * <p>Chunk repair passes over collision and traversal blocks. Each returns whether it wrote to the
 * chunk; the model-collision and clone-room paths report true whenever they run, even if nothing
 * ended up different.
 *
 * <p>Each repair returns true only when it wrote a block, and every write passes false to
 * setBlockState.
 *
 * <p>Collision repair passes that rewrite OSRS_MAP_COLLISION cells of one chunk from OsrsMapData.
 * Each returns whether it changed the chunk.
 *
 * <p>Chunk-level builders for the OSRS map. Each boolean method reports whether it wrote any block
 * into the chunk. The methods convert between OSRS tile coordinates and block coordinates, with
 * one tile covering 3x3 blocks and larger block Z giving smaller OSRS Y.
 *
 * <p>Writes map collision, traversal and light blocks straight into chunks and removes object
 * collision from a running level. Chunk writes pass false as the last argument and trigger no
 * block updates.
 *
 * <p>Each OSRS tile becomes a 3x3 block cell; helpers here work in cell coordinates and write only
 * the blocks that fall inside the chunk being generated.
 *
 * <p>Queues chunks in the cache-world dimension when they load and drops them on unload. Queues are
 * kept per server, and within a queue each chunk has one key built from its level and position.
 */
public final class OsrsMapChunkMaterializer {
    private static final int COX_CLONE_FORMAT = 14;
    private static final int CORRUPTED_GAUNTLET_CLONE_FORMAT = 16;

    private static final int CHUNKS_PER_TICK = 1;
    private static final int FULL_CHUNK_DELAY_TICKS = 2;
    private static final int NPC_RECONCILIATION_DELAY_TICKS = 20;
    private static final int QUEUE_SCAN_LIMIT = 64;
    /**
     * Keyed weakly by server, so a stopped server's queue can be dropped. The synchronized wrapper
     * guards map operations only, not the queues inside.
     */
    /**
     * Weak keys let a stopped server be collected along with its queue. The synchronized wrapper
     * makes computeIfAbsent atomic, so concurrent loads on one server share a single queue.
     */
    private static final Map<MinecraftServer, BoundedWorkQueue<String, PendingChunk>> PENDING_CHUNKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final int MAX_CACHED_TERRAIN_RENDER_HEIGHTS = 262_144;
    private static final double MAX_DIRECT_TERRAIN_CORNER_RISE = 3.0D;
    private static final int STEEP_TERRAIN_SMOOTHING_RADIUS = 3;
    // Access-ordered cache of smoothed surface mesh heights, evicting the eldest entries past its limit.
    // Access-ordered cache that drops the least recently used heights once full
    private static final Map<Long, Double> TERRAIN_RENDER_HEIGHTS = Collections.synchronizedMap(new LinkedHashMap<Long, Double>(
            4096, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Double> eldest) {
            // Once 262144 entries are exceeded the least recently read key is dropped, because
            // access order is on.
            // Eviction runs only after a put pushes the size past the cap, so the cache holds at
            // most 262,144 heights, which is 512 × 512.
            return size() > MAX_CACHED_TERRAIN_RENDER_HEIGHTS;
        }
    });
    private static final int OBJECT_SCAN_MARGIN = 16;
    private static final int TUTORIAL_ISLAND_STAIR_MIN_X = OsrsMapData.minecraftX(3092);
    private static final int TUTORIAL_ISLAND_STAIR_MAX_X = OsrsMapData.minecraftX(3094);
    private static final int TUTORIAL_ISLAND_STAIR_MIN_Z = OsrsMapData.minecraftZ(3105);
    /**
     * Tile Y runs opposite to block Z, so tile 3105 sets the minimum Z. The maximum is the last of
     * tile 3104's three blocks.
     */
    /**
     * Max Z is minecraftZ(3104) + 2, three blocks counted from that row, while min Z comes from
     * row 3105.
     */
    private static final int TUTORIAL_ISLAND_STAIR_MAX_Z = OsrsMapData.minecraftZ(3104) + 3 - 1;
    private static final int STRUCTURE_SCAN_MARGIN = 32;
    private static final int MAX_ENCLOSED_STRUCTURE_AREA = 4096;
    private static final int MIN_ROOFABLE_FILL_PERCENT = 70;
    private static final int MIN_UNDER_ROOF_COVERAGE_PERCENT = 60;
    private static final int BUILDING_WALL_HEIGHT = 5;
    private static final int WATER_DEPTH = 3;
    private static final int AMBIENT_LIGHT_SPACING = 4;
    private static final int INTERIOR_LIGHT_LEVEL = 15;
    private static final int UNDERGROUND_LIGHT_LEVEL = 15;
    private static final int BOSS_ROOM_LIGHT_LEVEL = 10;
    private static final int RAID_ROOM_LIGHT_LEVEL = 14;

    private static final int HAM_LINK_X = 3165;
    private static final int HAM_LINK_Y = 3252;
    private static final int HAM_VISIBLE_TRAPDOOR_X = 3166;

    private static final int ENTERABLE_TENT_OBJECT_ID = 29307;

    private static final int WATER_LEVEL_RADIUS = 4;
    private static final int UNGAEL_LANDING_MIN_OSRS_X = 2276;
    private static final int UNGAEL_LANDING_MAX_OSRS_X = 2278;
    private static final int UNGAEL_LANDING_MIN_OSRS_Y = 4034;
    private static final int UNGAEL_LANDING_MAX_OSRS_Y = 4036;
    private static final int FAIRY_RING_TARGET_RADIUS = 2;
    private static final int FAIRY_RING_TARGET_HEIGHT = 3;
    private static final int UTILITY_TARGET_RADIUS = 1;
    private static final int UTILITY_TARGET_HEIGHT = 3;
    private static final int PURO_WHEAT_SLOWDOWN_HEIGHT = 3;
    private static final int ROOF_STAIR_RUN = 2;
    private static final int MAX_ROOF_RISE = 12;
    private static final int ROOF_OVERHANG = 1;

    /**
     * The four axis-aligned unit steps, without diagonals.
     */
    private static final int[][] CARDINAL_STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * All eight surrounding offsets. The centre (0, 0) is left out.
     */
    private static final int[][] NEIGHBOR_STEPS = {
            {-1, -1}, {-1, 0}, {-1, 1},
            {0, -1}, {0, 1},
            {1, -1}, {1, 0}, {1, 1}
    };
    /**
     * A standard 4×4 ordered-dither matrix in which every value from 0 to 15 appears exactly once.
     */
    private static final int[][] BAYER_4 = {
            {0, 8, 2, 10},
            {12, 4, 14, 6},
            {3, 11, 1, 9},
            {15, 7, 13, 5}
    };
    // Indexed by the cache orientation (0..3) of a map location.
    /**
     * Indexed by the map orientation masked to 0..3: 0 gives WEST, 1 NORTH, 2 EAST, 3 SOUTH.
     */
    /**
     * Same clockwise order as VOXEL_DIRECTIONS but starting one place later, so entry i equals
     * VOXEL_DIRECTIONS[(i + 3) % 4]. For example, entry 0 is WEST, which is VOXEL_DIRECTIONS[3].
     */
    private static final Direction[] CACHE_ORIENTATION = {
            Direction.WEST,
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH
    };
    /**
     * Order matters: a voxel's direction index, after adding the orientation step mod 4, picks
     * from this array, so each step moves one entry along NORTH, EAST, SOUTH, WEST.
     */
    private static final Direction[] VOXEL_DIRECTIONS = {
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH,
            Direction.WEST
    };

    private static final int VOXEL_XZ_BIAS = 2048;
    private static final int VOXEL_Y_BIAS = 512;
    private static final int VOXEL_SHAPE_FULL = 0;
    private static final int VOXEL_SHAPE_SLAB_BOTTOM = 1;
    private static final int VOXEL_SHAPE_SLAB_TOP = 2;
    private static final int VOXEL_SHAPE_STAIRS = 3;
    private static final int VOXEL_SHAPE_TRANSLUCENT = 4;
    // Interval ends, in quarter blocks, for each digit of a collision bounds value.
    /**
     * Each index is an interval code, one of the ten pairs min < max over edges 0..4, so code 3 is
     * the full 0..4 span. Collision bounds pack one code per axis as decimal digits: X in units, Y
     * in tens, Z in hundreds.
     */
    /**
     * Read together with COLLISION_INTERVAL_MAX, the ten pairs list every span from min to max
     * with 0 ≤ min < max ≤ 4, giving 4 + 3 + 2 + 1 = 10 spans.
     */
    private static final int[] COLLISION_INTERVAL_MIN = {
            0, 0, 0, 0,
            1, 1, 1,
            2, 2,
            3};
    /**
     * The ten digits cover every interval whose ends are distinct values from 0 to 4. Digit 3 is
     * the full cell, 0 to 4 quarters, so 333 is a solid block.
     */
    private static final int[] COLLISION_INTERVAL_MAX = {
            1, 2, 3, 4,
            2, 3, 4,
            3, 4,
            4};
    private static final ColorBlock[] BLOCK_PALETTE = {
            new ColorBlock(0x557A35, Blocks.GRASS_BLOCK.defaultBlockState()),
            new ColorBlock(0x76934A, Blocks.MOSS_BLOCK.defaultBlockState()),
            new ColorBlock(0x8A6844, Blocks.COARSE_DIRT.defaultBlockState()),
            new ColorBlock(0x6B5138, Blocks.DIRT.defaultBlockState()),
            new ColorBlock(0xD9C27A, Blocks.SAND.defaultBlockState()),
            new ColorBlock(0xB99A62, Blocks.SANDSTONE.defaultBlockState()),
            new ColorBlock(0x777777, Blocks.STONE.defaultBlockState()),
            new ColorBlock(0x999999, Blocks.ANDESITE.defaultBlockState()),
            new ColorBlock(0x4E4E55, Blocks.DEEPSLATE.defaultBlockState()),
            new ColorBlock(0x79543A, Blocks.SPRUCE_PLANKS.defaultBlockState()),
            new ColorBlock(0xA06A42, Blocks.TERRACOTTA.defaultBlockState()),
            new ColorBlock(0xA43C2E, Blocks.RED_TERRACOTTA.defaultBlockState()),
            new ColorBlock(0xD6D2C4, Blocks.CALCITE.defaultBlockState()),
            new ColorBlock(0xE8E4D8, Blocks.SMOOTH_QUARTZ.defaultBlockState()),
            new ColorBlock(0x3C6388, Blocks.WATER.defaultBlockState())
    };
    private static final ModelBlockFamily[] MODEL_PALETTE = {
            new ModelBlockFamily(0x4D6B35, Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                    Blocks.MOSSY_COBBLESTONE_STAIRS.defaultBlockState(), Blocks.MOSSY_COBBLESTONE_SLAB.defaultBlockState()),
            new ModelBlockFamily(0x6B5138, Blocks.SPRUCE_PLANKS.defaultBlockState(),
                    Blocks.SPRUCE_STAIRS.defaultBlockState(), Blocks.SPRUCE_SLAB.defaultBlockState()),
            new ModelBlockFamily(0x8A6844, Blocks.MUD_BRICKS.defaultBlockState(),
                    Blocks.MUD_BRICK_STAIRS.defaultBlockState(), Blocks.MUD_BRICK_SLAB.defaultBlockState()),
            new ModelBlockFamily(0xC09A63, Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.OAK_STAIRS.defaultBlockState(), Blocks.OAK_SLAB.defaultBlockState()),
            new ModelBlockFamily(0xD9C27A, Blocks.SANDSTONE.defaultBlockState(),
                    Blocks.SANDSTONE_STAIRS.defaultBlockState(), Blocks.SANDSTONE_SLAB.defaultBlockState()),
            new ModelBlockFamily(0x777777, Blocks.STONE_BRICKS.defaultBlockState(),
                    Blocks.STONE_BRICK_STAIRS.defaultBlockState(), Blocks.STONE_BRICK_SLAB.defaultBlockState()),
            new ModelBlockFamily(0x414148, Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                    Blocks.DEEPSLATE_BRICK_STAIRS.defaultBlockState(), Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState()),
            new ModelBlockFamily(0xA06A42, Blocks.BRICKS.defaultBlockState(),
                    Blocks.BRICK_STAIRS.defaultBlockState(), Blocks.BRICK_SLAB.defaultBlockState()),
            new ModelBlockFamily(0xA43C2E, Blocks.RED_SANDSTONE.defaultBlockState(),
                    Blocks.RED_SANDSTONE_STAIRS.defaultBlockState(), Blocks.RED_SANDSTONE_SLAB.defaultBlockState()),
            new ModelBlockFamily(0xD6D2C4, Blocks.QUARTZ_BLOCK.defaultBlockState(),
                    Blocks.QUARTZ_STAIRS.defaultBlockState(), Blocks.QUARTZ_SLAB.defaultBlockState()),
            new ModelBlockFamily(0x3C6388, Blocks.PRISMARINE_BRICKS.defaultBlockState(),
                    Blocks.PRISMARINE_BRICK_STAIRS.defaultBlockState(), Blocks.PRISMARINE_BRICK_SLAB.defaultBlockState())
    };

    private record ColorBlock(int rgb, BlockState state) {
    }

    private record ModelBlockFamily(int rgb, BlockState full, BlockState stairs, BlockState slab) {
    }

    /**
     * When npcOnly is true, every repair and climate step is skipped and only world content is
     * populated. readyTick is the server tick at which the entry may be taken.
     */
    /**
     * readyTick is an absolute server tick count, not a delay. npcOnly is false for entries queued
     * on chunk load.
     */
    private record PendingChunk(ServerLevel level, ChunkPos position, int readyTick, boolean npcOnly) {
    }

    /**
     * Static members only; this class is never instantiated.
     */
    private OsrsMapChunkMaterializer() {
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client-side levels and every dimension other than the cache world are ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || !OsrsMapDimension.isCacheWorld(level.dimension())) {
            return;
        }
        ChunkPos position = event.getChunk().getPos();
        MinecraftServer server = level.getServer();
        // The ready tick is the current tick plus FULL_CHUNK_DELAY_TICKS, so with a delay of 2, a
        // load at tick 100 is ready at tick 102. It is passed both inside the record and to the
        // queue itself.
        PENDING_CHUNKS.computeIfAbsent(server, ignored -> new BoundedWorkQueue<>())
                .put(pendingKey(level, position), new PendingChunk(level, position,
                        server.getTickCount() + FULL_CHUNK_DELAY_TICKS, false), server.getTickCount() + FULL_CHUNK_DELAY_TICKS);
    }

    public static void onChunkUnload(ChunkEvent.Unload event) {
        // No dimension check is made here. Removal goes by key, so a chunk that was never queued
        // leaves the queue unchanged.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BoundedWorkQueue<String, PendingChunk> pending = PENDING_CHUNKS.get(level.getServer());
        // A null queue means nothing has been queued yet for this server.
        if (pending != null) {
            pending.remove(pendingKey(level, event.getChunk().getPos()));
        }
    }

    /**
     * Discards the server's whole queue, including chunks that were queued but not yet handled.
     */
    public static void clear(MinecraftServer server) {
        PENDING_CHUNKS.remove(server);
    }

    /**
     * Each tick takes a batch of ready entries. Every entry either fully rematerializes, applies
     * the repair passes whose flags are still unset, or, when NPC-only, just repopulates content.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        BoundedWorkQueue<String, PendingChunk> pending = PENDING_CHUNKS.get(server);
        if (pending == null) {
            return;
        }
        List<PendingChunk> npcReconciliations = new ArrayList<>();
        for (PendingChunk queued : pending.takeReady(server.getTickCount(), 1, 64)) {
            LevelChunk loaded = queued.level().getChunkSource().getChunkNow(
                    queued.position().x,
                    queued.position().z
            );
            // A chunk that is no longer loaded is skipped without loading it. Nothing in this
            // method queues it again.
            if (loaded == null) {
                continue;
            }
            OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(queued.level());
            OsrsMapData data = OsrsMapData.forServer(server);
            // A full rebuild is needed when the chunk was never recorded, or when the Cox,
            // Tempoross waterline or Nightmare instance checks ask for a refresh. Any one of them
            // sends the chunk back through materialize instead of the incremental repairs.
            // NPC-only entries never rebuild.
            if (!queued.npcOnly()
                    && (!progress.contains(queued.position())
                    || needsCoxRefresh(loaded, data)
                    || needsTemporossWaterlineRefresh(progress, queued.position())
                    || needsNightmareInstanceCleanup(progress, queued.position()))) {
                // If materialize returns false, no progress is recorded and no reconciliation is
                // queued. The chunk still counts as unrecorded, so a later queue entry tries it
                // again.
                if (materialize(queued.level(), loaded)) {
                    if (WoodcuttingGuildRedwoods.contains(queued.position())) {
                        progress.rememberRedwoodAccess(queued.position());
                    }
                    // These marks keep the incremental repair passes below from running again over
                    // blocks that materialize just placed. Redwood access is recorded only inside
                    // the guild area, matching the check in the repair path.
                    progress.remember(queued.position());
                    progress.rememberFairyRingTargets(queued.position());
                    progress.rememberIntermapTargets(queued.position());
                    progress.rememberLinkedLadderTransitions(queued.position());
                    progress.rememberWalkableStairs(queued.position());
                    progress.rememberTutorialIslandStaircase(queued.position());
                    progress.rememberTerrainStairOverlaysRemoved(queued.position());
                    progress.rememberPassableToaPassages(queued.position());
                    progress.rememberPassableTentEntrances(queued.position());
                    progress.rememberPassablePassages(queued.position());
                    progress.rememberMaritimeCollision(queued.position());
                    progress.rememberLumberYardFloors(queued.position());
                    progress.rememberDukeVentCollision(queued.position());
                    progress.rememberWaterloggedCollision(queued.position());
                    progress.rememberSlayerTowerApproach(queued.position());
                    rememberTemporossWaterline(progress, queued.position());
                    rememberNightmareInstanceCleanup(progress, queued.position());
                    progress.rememberTerrainFoundations(queued.position());
                    progress.rememberUtilityTargets(queued.position());
                    progress.rememberHerbPatches(queued.position());
                    progress.rememberDoorSwings(queued.position());
                    progress.rememberDoorThresholds(queued.position());
                    progress.rememberResourceWalls(queued.position());
                    progress.rememberMinigameResourceTargets(queued.position());
                    progress.rememberPuroWheat(queued.position());
                    progress.rememberTzHaarBoundaries(queued.position());
                    progress.rememberUndergroundGeometry(queued.position());
                    progress.rememberHamHideoutPlatform(queued.position());
                    progress.rememberKourendCatacombsFloor(queued.position());
                    progress.rememberUnderwaterTerrain(queued.position());
                    progress.rememberCaveEnclosure(queued.position());
                    synchronizeMaterializedChunk(queued.level(), loaded);
                    // A freshly materialized chunk gets a second, NPC-only pass 20 ticks later.
                    // That pass skips every repair and only repopulates public world content.
                    npcReconciliations.add(new PendingChunk(
                            queued.level(),
                            queued.position(),
                            server.getTickCount() + 20,
                            true
                    ));
                }
                continue;
            }
            // Passes that only fold into changed do not mark the chunk unsaved themselves. The
            // changed block below calls setUnsaved for them.
            boolean changed = false;
            if (!queued.npcOnly() && repairMissingMapAssetAnchor(loaded, queued.position(), data)) {
                changed = true;
            }
            if (!queued.npcOnly() && repairHesporiPatchGrass(loaded, queued.position(), data)) {
                changed = true;
            }
            // Each repair flag below is recorded even when its pass changed nothing. A pass
            // therefore runs at most once per chunk, and a pass added later runs once on chunks
            // that were materialized earlier.
            if (!queued.npcOnly() && !progress.hasResourceWalls(queued.position())) {
                if (repairResourceWallInteractions(loaded, queued.position(), data)) {
                    changed = true;
                }
                progress.rememberResourceWalls(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasMinigameResourceTargets(queued.position())) {
                if (repairPersistentMinigameResourceInteractions(loaded, queued.position(), data)) {
                    changed = true;
                }
                progress.rememberMinigameResourceTargets(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasDoorSwings(queued.position())) {
                if (repairDoorSwings(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberDoorSwings(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasDoorThresholds(queued.position())) {
                if (repairDoorThresholds(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberDoorThresholds(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasFairyRingTargets(queued.position())) {
                if (repairFairyRingInteractions(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberFairyRingTargets(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasIntermapTargets(queued.position())) {
                if (repairIntermapInteractions(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberIntermapTargets(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasLinkedLadderTransitions(queued.position())) {
                if (repairLinkedLadderTransitions(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberLinkedLadderTransitions(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasWalkableStairs(queued.position())) {
                if (repairWalkableStairCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberWalkableStairs(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasTutorialIslandStaircase(queued.position())) {
                if (repairTutorialIslandStaircase(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberTutorialIslandStaircase(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasTerrainStairOverlaysRemoved(queued.position())) {
                if (repairTerrainIntegratedStairOverlays(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberTerrainStairOverlaysRemoved(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasPassableToaPassages(queued.position())) {
                if (repairToaPassageCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberPassableToaPassages(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasPassableTentEntrances(queued.position())) {
                if (repairTentEntranceCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberPassableTentEntrances(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasPassablePassages(queued.position())) {
                if (repairPassageCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberPassablePassages(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasMaritimeCollision(queued.position())) {
                if (repairMaritimeCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberMaritimeCollision(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasVarrockRooftopPlanks(queued.position())) {
                if (repairVarrockRooftopPlanks(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberVarrockRooftopPlanks(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasLumberYardFloors(queued.position())) {
                if (repairLumberYardFloors(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberLumberYardFloors(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasDukeVentCollision(queued.position())) {
                if (repairDukeVentCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberDukeVentCollision(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasWaterloggedCollision(queued.position())) {
                if (repairWaterloggedCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberWaterloggedCollision(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasSlayerTowerApproach(queued.position())) {
                if (repairSlayerTowerApproach(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberSlayerTowerApproach(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasTerrainFoundations(queued.position())) {
                if (repairTerrainFoundations(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberTerrainFoundations(queued.position());
            }
            // This pass has no progress flag, so it runs on every non-NPC visit. It must stay
            // idempotent.
            if (!queued.npcOnly()) {
                changed |= repairUngaelLandingFloor(loaded, queued.position(), data);
            }
            if (!queued.npcOnly() && !progress.hasUtilityTargets(queued.position())) {
                if (repairUtilityInteractions(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberUtilityTargets(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasHerbPatches(queued.position())) {
                if (disableHerbPatches(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberHerbPatches(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasPuroWheat(queued.position())) {
                if (repairPuroWheat(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberPuroWheat(queued.position());
            }
            if (!queued.npcOnly()) {
                if (!progress.hasKourendCatacombsFloor(queued.position())) {
                    changed |= repairKourendCatacombsFloor(loaded, queued.position(), data);
                    progress.rememberKourendCatacombsFloor(queued.position());
                }
                if (!progress.hasHamHideoutPlatform(queued.position())) {
                    changed |= repairHamHideoutPlatform(loaded, queued.position(), data);
                    progress.rememberHamHideoutPlatform(queued.position());
                }
                if (!progress.hasUndergroundGeometry(queued.position())) {
                    changed |= repairUndergroundGeometry(loaded, queued.position(), data);
                    progress.rememberUndergroundGeometry(queued.position());
                }
                if (!progress.hasTzHaarBoundaries(queued.position())) {
                    changed |= repairTzHaarBoundaries(loaded, queued.position(), data);
                    progress.rememberTzHaarBoundaries(queued.position());
                }
                // Underwater terrain and the cave enclosure are recorded only once world data is
                // present. Without it the flag stays unset, and the pass is tried again the next
                // time the chunk is queued.
                if (!progress.hasUnderwaterTerrain(queued.position()) && data.hasWorldData()) {
                    changed |= repairUnderwaterTerrain(loaded, queued.position(), data);
                    progress.rememberUnderwaterTerrain(queued.position());
                }
                if (!progress.hasCaveEnclosure(queued.position()) && data.hasWorldData()) {
                    changed |= buildCaveEnclosure(queued.level(), loaded, data);
                    progress.rememberCaveEnclosure(queued.position());
                }
                // Tree trunk repair is likewise unflagged and runs on every non-NPC visit.
                changed |= OsrsTreeTrunks.repair(loaded);
                if (WoodcuttingGuildRedwoods.contains(queued.position())
                        && !progress.hasRedwoodAccess(queued.position())) {
                    changed |= WoodcuttingGuildRedwoods.build(loaded, data);
                    progress.rememberRedwoodAccess(queued.position());
                }
                // Rune essence travel and essence deposits are built only in the OSRS dimension.
                // They run on every visit and are not recorded.
                if (queued.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                    changed |= RuneEssenceMineTravel.build(loaded, data);
                    changed |= OsrsEssenceDeposits.build(loaded, data);
                }
            }
            if (changed) {
                // Rebuild agility courses only after every correcting pass.
                OsrsAgilityCourses.build(loaded, queued.position(), data);
                loaded.setUnsaved(true);
                synchronizeMaterializedChunk(queued.level(), loaded);
            }
            // Climate preparation runs only when no repair changed the chunk on this visit. A
            // changed chunk is synchronized above, and its climate waits for a later unchanged
            // visit.
            if (!changed
                    && !queued.npcOnly()
                    && OsrsRegionalClimate.prepareChunk(queued.level(), loaded, data)) {
                synchronizeMaterializedChunk(queued.level(), loaded);
            }
            // This runs for every loaded entry, including NPC-only ones and chunks with no
            // changes.
            populatePublicWorldContent(queued.level(), queued.position(), data);
        }
        // Reconciliations are queued only after the batch loop has finished. putIfAbsent leaves an
        // existing entry for the same level and position in place, so a chunk already waiting is
        // not scheduled twice.
        for (PendingChunk reconciliation : npcReconciliations) {
            pending.putIfAbsent(
                    pendingKey(reconciliation.level(), reconciliation.position()),
                    reconciliation,
                    reconciliation.readyTick()
            );
        }
    }

    /**
     * Unlike the tick path, this uses getChunk, which may load the chunk synchronously. It records
     * the base mark plus the per-pass marks listed here and populates content at once. It records
     * no redwood access and schedules no NPC-only follow-up.
     */
    public static void materializeChunk(ServerLevel level, ChunkPos position) {
        LevelChunk chunk = level.getChunk(position.x, position.z);
        if (materialize(level, chunk)) {
            OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
            progress.remember(position);
            progress.rememberFairyRingTargets(position);
            progress.rememberIntermapTargets(position);
            progress.rememberLinkedLadderTransitions(position);
            progress.rememberWalkableStairs(position);
            progress.rememberTutorialIslandStaircase(position);
            progress.rememberTerrainStairOverlaysRemoved(position);
            progress.rememberPassableToaPassages(position);
            progress.rememberPassableTentEntrances(position);
            progress.rememberPassablePassages(position);
            progress.rememberMaritimeCollision(position);
            progress.rememberLumberYardFloors(position);
            progress.rememberDukeVentCollision(position);
            progress.rememberWaterloggedCollision(position);
            progress.rememberSlayerTowerApproach(position);
            rememberTemporossWaterline(progress, position);
            rememberNightmareInstanceCleanup(progress, position);
            progress.rememberTerrainFoundations(position);
            progress.rememberUtilityTargets(position);
            progress.rememberHerbPatches(position);
            progress.rememberDoorSwings(position);
            progress.rememberDoorThresholds(position);
            progress.rememberResourceWalls(position);
            progress.rememberMinigameResourceTargets(position);
            progress.rememberPuroWheat(position);
            progress.rememberTzHaarBoundaries(position);
            progress.rememberUndergroundGeometry(position);
            progress.rememberHamHideoutPlatform(position);
            progress.rememberKourendCatacombsFloor(position);
            progress.rememberUnderwaterTerrain(position);
            progress.rememberCaveEnclosure(position);
            synchronizeMaterializedChunk(level, chunk);
            populatePublicWorldContent(level, position, OsrsMapData.forServer(level.getServer()));
        }
    }

    /**
     * This returns false outside the OSRS dimension and for unloaded chunks. It returns true only
     * when both the base materialization and the underwater terrain pass are recorded.
     */
    public static boolean isUnderwaterTerrainReady(ServerLevel level, ChunkPos position) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                || level.getChunkSource().getChunkNow(position.x, position.z) == null) {
            return false;
        }
        OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
        return progress.contains(position) && progress.hasUnderwaterTerrain(position);
    }

    /**
     * The Ungael boat landing repair runs before the skip check. It therefore applies even to
     * chunks that are otherwise treated as ready.
     */
    static void ensureTraversalChunk(ServerLevel level, ChunkPos position) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.x, position.z);
        OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
        // Repair the boat landing's model collision right away when its chunk is loaded.
        if (chunk != null
                && isUngaelBoatLandingChunk(position)
                && repairModelCollision(chunk, position, OsrsMapData.forServer(level.getServer()), null,
                profile -> profile.id() == 31989)) {
            chunk.setUnsaved(true);
            synchronizeMaterializedChunk(level, chunk);
        }
        // A chunk that is traversal-ready, needs no refresh and still has its anchor is left alone.
        if (chunk != null
                && progress.isTraversalReady(position)
                && cloneRoomForTargetChunk(position) == null
                && !CoxRaidLayout.isLegacyTargetChunk(position)
                && !touchesUngaelLanding(position)
                && !needsTemporossWaterlineRefresh(progress, position)
                && !needsNightmareInstanceCleanup(progress, position)
                && (!WoodcuttingGuildRedwoods.contains(position)
                || progress.hasRedwoodAccess(position))) {
            // The anchor is the chunk's minimum x/z corner, one block above the minimum build
            // height.
            BlockPos anchor = new BlockPos(
                    position.getMinBlockX(),
                    chunk.getMinBuildHeight() + 1,
                    position.getMinBlockZ()
            );
            // Both the block and its block entity must be present. A lone block without the entity
            // still triggers rematerialization.
            if (chunk.getBlockState(anchor).is(ModBlocks.OSRS_MAP_ASSET.get())
                    && chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity) {
                return;
            }
        }
        // This is reached whenever the chunk is unloaded, not yet traversal-ready, due for a
        // refresh, or missing its anchor.
        ensureMaterializedChunk(level, position);
    }

    /**
     * The fixed point is converted to block coordinates and mapped to its chunk.
     */
    private static boolean isUngaelBoatLandingChunk(ChunkPos position) {
        int x = OsrsMapData.minecraftCenterX(2277);
        int z = OsrsMapData.minecraftCenterZ(4034);
        // floorDiv keeps negative coordinates in the right chunk. Block -1 gives chunk -1, where
        // plain division would give 0.
        return Math.floorDiv(x, 16) == position.x
                && Math.floorDiv(z, 16) == position.z;
    }

    public static void ensureMaterializedChunk(ServerLevel level, ChunkPos position) {
        OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
        LevelChunk chunk = level.getChunk(position.x, position.z);
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // A chunk is rebuilt from scratch if it was never recorded, if its raid clone no longer
        // matches the current layout, or if it is a Tempoross or Nightmare chunk whose one-time
        // step is not yet recorded. The early return skips every incremental repair below, so a
        // rebuild must produce the full result on its own.
        if (!progress.contains(position)
                || needsCoxRefresh(chunk, data)
                || needsTemporossWaterlineRefresh(progress, position)
                || needsNightmareInstanceCleanup(progress, position)) {
            materializeChunk(level, position);
            return;
        }

        // This check runs on every load, not once. A chunk whose asset anchor went missing gets
        // its object assets rebuilt.
        boolean changed = repairMissingMapAssetAnchor(chunk, position, data);
        // Each gated repair runs once per chunk. The step is recorded even when the repair reports
        // no change, so it is not retried on later loads.
        if (!progress.hasSlayerTowerApproach(position)) {
            changed |= repairSlayerTowerApproach(chunk, position, data);
            progress.rememberSlayerTowerApproach(position);
        }
        // Not gated by progress. It does work only while the chunk still holds object 7517, so it
        // becomes a no-op once that is gone.
        if (repairHesporiPatchGrass(chunk, position, data)) {
            changed = true;
        }
        if (!progress.hasResourceWalls(position)) {
            if (repairResourceWallInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberResourceWalls(position);
        }
        if (!progress.hasMinigameResourceTargets(position)) {
            if (repairPersistentMinigameResourceInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberMinigameResourceTargets(position);
        }
        if (!progress.hasDoorSwings(position)) {
            if (repairDoorSwings(chunk, position, data)) {
                changed = true;
            }
            progress.rememberDoorSwings(position);
        }
        if (!progress.hasDoorThresholds(position)) {
            if (repairDoorThresholds(chunk, position, data)) {
                changed = true;
            }
            progress.rememberDoorThresholds(position);
        }
        if (!progress.hasFairyRingTargets(position)) {
            if (repairFairyRingInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberFairyRingTargets(position);
        }
        if (!progress.hasIntermapTargets(position)) {
            if (repairIntermapInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberIntermapTargets(position);
        }
        if (!progress.hasLinkedLadderTransitions(position)) {
            if (repairLinkedLadderTransitions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberLinkedLadderTransitions(position);
        }
        if (!progress.hasWalkableStairs(position)) {
            if (repairWalkableStairCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberWalkableStairs(position);
        }
        if (!progress.hasTutorialIslandStaircase(position)) {
            if (repairTutorialIslandStaircase(chunk, position, data)) {
                changed = true;
            }
            progress.rememberTutorialIslandStaircase(position);
        }
        if (!progress.hasTerrainStairOverlaysRemoved(position)) {
            if (repairTerrainIntegratedStairOverlays(chunk, position, data)) {
                changed = true;
            }
            progress.rememberTerrainStairOverlaysRemoved(position);
        }
        if (!progress.hasPassableToaPassages(position)) {
            if (repairToaPassageCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberPassableToaPassages(position);
        }
        if (!progress.hasPassableTentEntrances(position)) {
            if (repairTentEntranceCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberPassableTentEntrances(position);
        }
        if (!progress.hasPassablePassages(position)) {
            if (repairPassageCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberPassablePassages(position);
        }
        if (!progress.hasMaritimeCollision(position)) {
            if (repairMaritimeCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberMaritimeCollision(position);
        }
        if (!progress.hasVarrockRooftopPlanks(position)) {
            changed |= repairVarrockRooftopPlanks(chunk, position, data);
            progress.rememberVarrockRooftopPlanks(position);
        }
        if (!progress.hasLumberYardFloors(position)) {
            changed |= repairLumberYardFloors(chunk, position, data);
            progress.rememberLumberYardFloors(position);
        }
        if (!progress.hasDukeVentCollision(position)) {
            if (repairDukeVentCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberDukeVentCollision(position);
        }
        if (!progress.hasWaterloggedCollision(position)) {
            if (repairWaterloggedCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberWaterloggedCollision(position);
        }
        if (!progress.hasTerrainFoundations(position)) {
            if (repairTerrainFoundations(chunk, position, data)) {
                changed = true;
            }
            progress.rememberTerrainFoundations(position);
        }
        // Runs on every load, with no progress flag.
        changed |= repairUngaelLandingFloor(chunk, position, data);
        if (!progress.hasUtilityTargets(position)) {
            if (repairUtilityInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberUtilityTargets(position);
        }
        if (!progress.hasHerbPatches(position)) {
            if (disableHerbPatches(chunk, position, data)) {
                changed = true;
            }
            progress.rememberHerbPatches(position);
        }
        if (!progress.hasPuroWheat(position)) {
            if (repairPuroWheat(chunk, position, data)) {
                changed = true;
            }
            progress.rememberPuroWheat(position);
        }
        changed |= OsrsTreeTrunks.repair(chunk);
        // Only chunks listed by WoodcuttingGuildRedwoods get the redwood step recorded. Other
        // chunks never touch that flag.
        if (WoodcuttingGuildRedwoods.contains(position) && !progress.hasRedwoodAccess(position)) {
            changed |= WoodcuttingGuildRedwoods.build(chunk, data);
            progress.rememberRedwoodAccess(position);
        }
        if (!progress.hasUndergroundGeometry(position)) {
            changed |= repairUndergroundGeometry(chunk, position, data);
            progress.rememberUndergroundGeometry(position);
        }
        if (!progress.hasHamHideoutPlatform(position)) {
            changed |= repairHamHideoutPlatform(chunk, position, data);
            progress.rememberHamHideoutPlatform(position);
        }
        if (!progress.hasKourendCatacombsFloor(position)) {
            changed |= repairKourendCatacombsFloor(chunk, position, data);
            progress.rememberKourendCatacombsFloor(position);
        }
        if (!progress.hasTzHaarBoundaries(position)) {
            changed |= repairTzHaarBoundaries(chunk, position, data);
            progress.rememberTzHaarBoundaries(position);
        }
        // Without world data, this step is neither run nor recorded, so it is retried once world
        // data is present. The same applies to the cave enclosure below.
        if (!progress.hasUnderwaterTerrain(position) && data.hasWorldData()) {
            changed |= repairUnderwaterTerrain(chunk, position, data);
            progress.rememberUnderwaterTerrain(position);
        }
        if (!progress.hasCaveEnclosure(position) && data.hasWorldData()) {
            changed |= buildCaveEnclosure(level, chunk, data);
            progress.rememberCaveEnclosure(position);
        }
        // These builders run on every load in the OSRS dimension, not once per chunk.
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            changed |= RuneEssenceMineTravel.build(chunk, data);
            changed |= OsrsEssenceDeposits.build(chunk, data);
        }
        // Agility courses are rebuilt only when some repair changed the chunk. The chunk is then
        // saved and resent to the players already viewing it.
        if (changed) {
            OsrsAgilityCourses.build(chunk, position, data);
            chunk.setUnsaved(true);
            synchronizeMaterializedChunk(level, chunk);
        }
        // Runs on every call, whether or not anything changed.
        populatePublicWorldContent(level, position, data);
    }

    /**
     * Climate is prepared even when no player tracks the chunk. The packet is built only when
     * someone is watching, and one packet is shared by every tracking player.
     */
    static void synchronizeMaterializedChunk(ServerLevel level, LevelChunk chunk) {
        OsrsRegionalClimate.prepareChunk(level, chunk, OsrsMapData.forServer(level.getServer()));
        List<ServerPlayer> trackingPlayers = level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false);
        if (trackingPlayers.isEmpty()) {
            return;
        }

        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                chunk, level.getLightEngine(), null, null);
        for (ServerPlayer player : trackingPlayers) {
            player.connection.send(chunk.getAuxLightManager(chunk.getPos()).sendLightDataTo(packet));
        }
    }

    /**
     * Returns false and leaves the chunk untouched when no world data is loaded. The ordinary path
     * builds terrain and object assets first, then applies the same repairs that
     * ensureMaterializedChunk applies to chunks that were already built.
     */
    private static boolean materialize(ServerLevel level, ChunkAccess chunk) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        if (!data.hasWorldData()) {
            return false;
        }

        ChunkPos chunkPos = chunk.getPos();
        CoxRaidLayout.Room cloneRoom = cloneRoomForTargetChunk(chunkPos);
        if (cloneRoom != null) {
            // Clone-room chunks are wiped and rebuilt from the source room. Corrupted Gauntlet
            // rooms get a safety shell instead of traversal.
            clearCoxClone(chunk, chunkPos);
            buildCoxCloneTerrain(chunk, chunkPos, data, cloneRoom);
            buildCoxCloneObjectAssets(chunk, chunkPos, data, cloneRoom);
            if (CorruptedGauntletLayout.isRoom(cloneRoom)) {
                buildCorruptedGauntletSafetyShell(chunk, chunkPos);
            } else {
                buildCoxCloneTraversal(chunk, chunkPos, data, cloneRoom);
            }
            buildCoxCloneLighting(level, chunk, chunkPos, data, cloneRoom);
            chunk.setUnsaved(true);
            return true;
        }

        // Legacy target chunks are only cleared, with nothing rebuilt in them.
        if (CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            clearCoxClone(chunk, chunkPos);
            chunk.setUnsaved(true);
            return true;
        }

        clearOldSurface(chunk, chunkPos, data);
        buildTerrain(chunk, chunkPos, data);
        repairSlayerTowerApproach(chunk, chunkPos, data);
        OsrsUnderwaterTerrain.build(chunk, data, false);
        buildObjectAssets(chunk, chunkPos, data);
        repairUngaelLandingFloor(chunk, chunkPos, data);
        repairLumberYardFloors(chunk, chunkPos, data);
        repairBrimhavenFloor(chunk, chunkPos, data);
        repairHamHideoutPlatform(chunk, chunkPos, data);
        repairKourendCatacombsFloor(chunk, chunkPos, data);
        buildTraversal(chunk, chunkPos, data);
        repairUndergroundGeometry(chunk, chunkPos, data);
        repairTzHaarBoundaries(chunk, chunkPos, data);
        buildAmbientLighting(level, chunk, chunkPos, data);
        buildCaveEnclosure(level, chunk, data);
        WoodcuttingGuildRedwoods.build(chunk, data);
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            RuneEssenceMineTravel.build(chunk, data);
            OsrsEssenceDeposits.build(chunk, data);
            // NPC placements and fishing spots are set up only on a full rebuild, never by the
            // incremental repairs.
            OsrsMapNpcPlacements.forServer(level.getServer()).rebuild(level, chunkPos, data);
            OsrsMapFishingSpots.forServer(level.getServer()).populate(level, chunkPos, data);
        }
        chunk.setUnsaved(true);
        return true;
    }

    /**
     * The anchor is the asset block entity at the chunk's minimum corner, one block above the
     * build floor. A clone chunk needs a refresh if that entity is missing, is not a terrain
     * clone, or records any source value that differs from the current room layout.
     */
    private static boolean needsCoxRefresh(LevelChunk chunk, OsrsMapData data) {
        ChunkPos chunkPos = chunk.getPos();
        CoxRaidLayout.Room room = cloneRoomForTargetChunk(chunkPos);
        BlockPos anchor = new BlockPos(chunkPos.getMinBlockX(), chunk.getMinBuildHeight() + 1, chunkPos.getMinBlockZ());
        BlockEntity blockEntity = chunk.getBlockEntity(anchor);
        if (room != null) {
            if (!(blockEntity instanceof OsrsMapAssetBlockEntity assets) || !assets.isTerrainClone()) {
                return true;
            }
            return assets.terrainSourcePlane() != room.sourcePlane()
                    || assets.terrainSourceX() != room.sourceWorldX(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ())
                    || assets.terrainSourceZ() != room.sourceWorldZ(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ())
                    || assets.terrainYOffset() != room.yOffset(data)
                    || assets.terrainRotation() != room.rotation()
                    || assets.terrainCloneFormat() != cloneFormat(room);
        }
        // A legacy chunk needs a refresh only while its clone anchor survives. After clearing, the
        // anchor is gone, so the refresh is not repeated.
        return CoxRaidLayout.isLegacyTargetChunk(chunkPos)
                && blockEntity instanceof OsrsMapAssetBlockEntity assets
                && assets.isTerrainClone();
    }

    private static CoxRaidLayout.Room cloneRoomForTargetChunk(ChunkPos chunkPos) {
        CoxRaidLayout.Room coxRoom = CoxRaidLayout.roomForTargetChunk(chunkPos);
        // A CoX room takes precedence when both layouts claim the same chunk.
        return coxRoom != null ? coxRoom : CorruptedGauntletLayout.roomForTargetChunk(chunkPos);
    }

    private static int cloneFormat(CoxRaidLayout.Room room) {
        // This value is compared against the format stored in each clone anchor. Changing either
        // number forces every clone chunk of that kind to be rebuilt.
        return CorruptedGauntletLayout.isRoom(room) ? 16 : 14;
    }

    private static boolean needsTemporossWaterlineRefresh(OsrsMapChunkSavedData progress, ChunkPos position) {
        return isTemporossArenaChunk(position) && !progress.hasTemporossWaterline(position);
    }

    private static void rememberTemporossWaterline(OsrsMapChunkSavedData progress, ChunkPos position) {
        if (isTemporossArenaChunk(position)) {
            progress.rememberTemporossWaterline(position);
        }
    }

    private static boolean isTemporossArenaChunk(ChunkPos position) {
        return TemporossArena.intersectsMinecraftArea(
                position.getMinBlockX(), position.getMaxBlockX(),
                position.getMinBlockZ(), position.getMaxBlockZ());
    }

    private static boolean needsNightmareInstanceCleanup(OsrsMapChunkSavedData progress, ChunkPos position) {
        return isNightmareInstanceChunk(position) && !progress.hasNightmareInstanceCleanup(position);
    }

    private static void rememberNightmareInstanceCleanup(OsrsMapChunkSavedData progress, ChunkPos position) {
        if (isNightmareInstanceChunk(position)) {
            progress.rememberNightmareInstanceCleanup(position);
        }
    }

    /**
     * Only the four chunk corners are tested. The minimum OSRS Y comes from the maximum block Z
     * because the Z axis maps to OSRS Y in reverse.
     */
    private static boolean isNightmareInstanceChunk(ChunkPos position) {
        int minOsrsX = OsrsMapData.osrsX(position.getMinBlockX());
        int maxOsrsX = OsrsMapData.osrsX(position.getMaxBlockX());
        int minOsrsY = OsrsMapData.osrsY(position.getMaxBlockZ());
        int maxOsrsY = OsrsMapData.osrsY(position.getMinBlockZ());
        return OsrsMapData.isNightmareInstanceMapCoordinate(minOsrsX, minOsrsY)
                || OsrsMapData.isNightmareInstanceMapCoordinate(minOsrsX, maxOsrsY)
                || OsrsMapData.isNightmareInstanceMapCoordinate(maxOsrsX, minOsrsY)
                || OsrsMapData.isNightmareInstanceMapCoordinate(maxOsrsX, maxOsrsY);
    }

    private static boolean repairMissingMapAssetAnchor(LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data) {
        // Clone and legacy chunks are left to the clone refresh path, so their anchor is never
        // replaced with ordinary object assets here.
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        BlockPos anchor = new BlockPos(
                chunkPos.getMinBlockX(),
                chunk.getMinBuildHeight() + 1,
                chunkPos.getMinBlockZ());
        if (chunk.getBlockState(anchor).is(ModBlocks.OSRS_MAP_ASSET.get())
                && chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity) {
            return false;
        }

        buildObjectAssets(chunk, chunkPos, data);
        chunk.setUnsaved(true);
        return true;
    }

    private static boolean repairHesporiPatchGrass(LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data) {
        int minX = OsrsMapData.minecraftCenterX(1246);
        int maxX = OsrsMapData.minecraftCenterX(1248);
        int firstZ = OsrsMapData.minecraftCenterZ(10086);
        int lastZ = OsrsMapData.minecraftCenterZ(10088);
        // The Z conversion may reverse order, so min and max are taken explicitly.
        int minZ = Math.min(firstZ, lastZ);
        int maxZ = Math.max(firstZ, lastZ);
        if (chunkPos.getMaxBlockX() < minX || chunkPos.getMinBlockX() > maxX
                || chunkPos.getMaxBlockZ() < minZ || chunkPos.getMinBlockZ() > maxZ) {
            return false;
        }

        BlockPos anchor = new BlockPos(
                chunkPos.getMinBlockX(),
                chunk.getMinBuildHeight() + 1,
                chunkPos.getMinBlockZ());
        // This does not mark the chunk unsaved itself. The caller does that through its changed
        // flag.
        if (!(chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)
                || assets.instances().stream().noneMatch(instance -> instance.objectId() == 7_517)) {
            return false;
        }

        // The chunk still holds object 7517, so rebuild its object assets.
        buildObjectAssets(chunk, chunkPos, data);
        return true;
    }

    private static boolean repairResourceWallInteractions(LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data) {
        boolean changed = repairResourceClassification(chunk, chunkPos, data);
        BlockPos anchor = new BlockPos(
                chunkPos.getMinBlockX(), chunk.getMinBuildHeight() + 1, chunkPos.getMinBlockZ());
        if (!(chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) {
            return changed;
        }
        // The list is edited as a copy and written back only if it differs. This avoids touching
        // the block entity when nothing was swapped.
        List<OsrsMapAssetBlockEntity.Instance> instances = new ArrayList<>(assets.instances());
        for (int index = 0; index < instances.size(); index++) {
            OsrsMapAssetBlockEntity.Instance instance = instances.get(index);
            if (!OsrsResourceWallVariants.isMineableWall(instance.objectId())) continue;
            int activeObjectId = OsrsResourceWallVariants.activeObjectId(instance.objectId());
            // Any wall id that has an active variant is swapped to that variant. The swap is kept
            // even when no resource kind is found for it.
            if (activeObjectId != instance.objectId()) {
                instance = withObjectId(instance, activeObjectId);
                instances.set(index, instance);
                changed = true;
            }
            OsrsMapData.ObjectProfile profile = data.object(activeObjectId);
            OsrsResourceKind kind = OsrsResourceKind.fromObject(activeObjectId, profile.name()).orElse(null);
            if (kind == null) continue;
            // Instance offsets are in half-blocks relative to the anchor. For example, with anchor
            // X 160 and x2 of 3, originX2 is 323, which is block 161.5.
            int originX2 = anchor.getX() * 2 + instance.x2();
            int originY2 = anchor.getY() * 2 + instance.y2();
            int originZ2 = anchor.getZ() * 2 + instance.z2();
            if (placeResourceInteraction(
                    chunk, chunkPos, originX2, originZ2, Math.floorDiv(originY2, 2), kind)) {
                changed = true;
            }
        }
        if (!instances.equals(assets.instances())) assets.setInstances(instances);
        if (changed) chunk.setUnsaved(true);
        return changed;
    }

    /**
     * Returns true only when the chunk was modified, and then also marks it unsaved. Clone-room
     * target chunks are rebuilt from their source room; legacy target chunks are left untouched.
     */
    static boolean repairResourceClassification(LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data) {
        CoxRaidLayout.Room cloneRoom = cloneRoomForTargetChunk(chunkPos);
        if (cloneRoom != null) {
            return repairClonedResourceClassification(chunk, chunkPos, data, cloneRoom);
        }
        if (CoxRaidLayout.isLegacyTargetChunk(chunkPos)) return false;
        // The window is padded by 16 tiles so that multi-tile objects anchored outside the chunk,
        // whose footprint reaches into it, are still found. The Y bounds come from the Z bounds
        // swapped because the axes run opposite ways.
        int minX=OsrsMapData.osrsX(chunkPos.getMinBlockX())-16, maxX=OsrsMapData.osrsX(chunkPos.getMaxBlockX())+16;
        int minY=OsrsMapData.osrsY(chunkPos.getMaxBlockZ())-16, maxY=OsrsMapData.osrsY(chunkPos.getMinBlockZ())+16;
        Map<BlockPos, OsrsResourceKind> supported = new HashMap<>();
        Set<BlockPos> obsolete = new HashSet<>();
        Set<Integer> retiredObjects = new HashSet<>();
        // Regions are 64 tiles square; floorDiv keeps negative coordinates in the correct region.
        for (int rx=Math.floorDiv(minX,64); rx<=Math.floorDiv(maxX,64); rx++) for (int ry=Math.floorDiv(minY,64); ry<=Math.floorDiv(maxY,64); ry++) {
            OsrsMapData.RegionData region=data.region(rx,ry).orElse(null); if(region==null) continue;
            for (OsrsMapData.MapLocation location:region.locations()) {
                if((location.plane()<0||location.plane()>3)||OsrsMapData.isSuppressedStaticObject(location.objectId())) continue;
                int ax=region.regionX()*64+location.localX(), ay=region.regionY()*64+location.localY();
                if(ax<minX||ax>maxX||ay<minY||ay>maxY
                        || CoxRaidLayout.isSourceTemplateCoordinate(ax, ay)
                        || OsrsMapData.isNightmareInstanceForeignPlane(location.plane(), ax, ay)) continue;
                // The active wall variant's id drives both classification and the footprint size.
                int id=OsrsResourceWallVariants.activeObjectId(location.objectId()); OsrsMapData.ObjectProfile profile=data.object(id);
                OsrsResourceKind kind = OsrsResourceKind.fromObject(id, profile.name()).orElse(null);
                // A retired object is one that no longer maps to a kind but matches a legacy
                // resource name. Its old blocks must be removed rather than reclassified.
                boolean retired = kind == null && OsrsLegacyResourceNames.matched(id, profile.name());
                if(kind==null && !retired) continue;
                if (retired) retiredObjects.add(profile.id());
                // Odd orientations are quarter turns, so the footprint's width and depth swap. A
                // size of 0 is treated as 1.
                int width=Math.max(1,(location.orientation()&1)==0?profile.sizeX():profile.sizeY()); int depth=Math.max(1,(location.orientation()&1)==0?profile.sizeY():profile.sizeX());
                // The block is placed at the footprint centre, computed in half-blocks. For
                // example, width 1 at minecraftX 100 gives floorDiv(200 + 3, 2) = 101. Depth 2 at
                // minecraftZ 50 gives floorDiv(100 + 3 - 3, 2) = 50.
                int x=Math.floorDiv(OsrsMapData.minecraftX(ax)*2+width*3,2), z=Math.floorDiv(OsrsMapData.minecraftZ(ay)*2+3-(depth-1)*3,2);
                if(!inside(chunkPos,x,z)) continue; int baseY=Math.floorDiv(objectBaseY2(data,location.plane(),ax,ay,width,depth),2);
                // Four blocks from the base upward, kept one block inside both build limits.
                for(int y=Math.max(chunk.getMinBuildHeight()+1,baseY),m=Math.min(chunk.getMaxBuildHeight()-1,baseY+3); y<=m; y++) {
                    // When objects overlap, the first supported kind seen keeps the position.
                    BlockPos pos=new BlockPos(x,y,z); if (retired) obsolete.add(pos); else supported.putIfAbsent(pos,kind);
                }
            }
        }
        // Retired columns are keyed at y = 0 so that each x/z column has its terrain restored only
        // once.
        boolean changed=false; Set<BlockPos> retiredColumns=new HashSet<>();
        for(BlockPos p:obsolete) {
            // A live resource at the same spot wins over a retired one, so nothing is cleared
            // there.
            if(supported.containsKey(p)) continue;
            retiredColumns.add(new BlockPos(p.getX(), 0, p.getZ()));
            // Pending respawns are cancelled even when the block is no longer a resource block.
            // Otherwise a queued respawn could put the retired block back.
            if (chunk.getLevel() instanceof ServerLevel serverLevel
                    && serverLevel.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                OsrsResourceRespawnSavedData.get(serverLevel.getServer()).cancelUnidentifiedAt(p);
            }
            BlockState s=chunk.getBlockState(p);
            if(!s.is(ModBlocks.OSRS_RESOURCE.get())&&!s.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get())) continue;
            chunk.setBlockState(p,Blocks.AIR.defaultBlockState(),false); changed=true;
        }
        for (BlockPos column : retiredColumns) {
            changed |= restoreTerrainCollisionColumn(chunk, data, new BlockPos.MutableBlockPos(), column.getX(), column.getZ());
        }
        // Only existing resource blocks (live or depleted) get their KIND changed. Other blocks at
        // supported positions are left alone.
        for(Map.Entry<BlockPos,OsrsResourceKind> e:supported.entrySet()) {
            BlockState s=chunk.getBlockState(e.getKey());
            if((s.is(ModBlocks.OSRS_RESOURCE.get())||s.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()))&&s.getValue(OsrsResourceBlock.KIND)!=e.getValue()) {
                chunk.setBlockState(e.getKey(),s.setValue(OsrsResourceBlock.KIND,e.getValue()),false); changed=true;
            }
        }
        if (!retiredObjects.isEmpty()) {
            // Model collision is redrawn for the retired object ids, because clearing their blocks
            // and restoring terrain can leave the model's footprint without collision.
            changed |= repairModelCollision(chunk, chunkPos, data, null,
                    profile -> retiredObjects.contains(profile.id()));
        }
        if(changed) chunk.setUnsaved(true); return changed;
    }

    private static boolean repairClonedResourceClassification(
            LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data, CoxRaidLayout.Room room) {
        Map<BlockPos, OsrsResourceKind> supported = new HashMap<>();
        Set<BlockPos> obsolete = new HashSet<>();
        // Coordinates suffixed with 2 are in half-block units.
        record RetiredObject(OsrsMapData.ObjectProfile profile,
                             OsrsMapData.MapLocation location,
                             int sourceX,
                             int sourceY,
                             int width,
                             int depth,
                             int baseY,
                             int originX2,
                             int originZ2) {}
        List<RetiredObject> retired = new ArrayList<>();
        // Gauntlet rooms use no source margin and a fixed floor height instead of the
        // terrain-derived base.
        boolean gauntlet = CorruptedGauntletLayout.isRoom(room);
        int margin = gauntlet ? 0 : 3;

        int yOffset = room.yOffset(data);
        for (int rx = Math.floorDiv(room.sourceMinX() - 16, 64);
             rx <= Math.floorDiv(room.sourceMaxX() + 16, 64); rx++) {
            for (int ry = Math.floorDiv(room.sourceMinY() - 16, 64);
                 ry <= Math.floorDiv(room.sourceMaxY() + 16, 64); ry++) {
                OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int sourceX = rx * 64 + location.localX();
                    int sourceY = ry * 64 + location.localY();
                    // Only objects on the room's own source plane, inside the room plus margin,
                    // and kept by the cache-room filter are mapped.
                    if (location.plane() != room.sourcePlane()
                            || OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || !room.containsSource(sourceX, sourceY, margin)
                            || !CorruptedGauntletLayout.keepsCacheRoomObject(
                            room, location.objectId(), sourceX, sourceY)) {
                        continue;
                    }

                    int id = OsrsResourceWallVariants.activeObjectId(location.objectId());
                    OsrsMapData.ObjectProfile profile = data.object(id);
                    if (!profile.hasRenderableAssetFor(location.type())) continue;
                    OsrsResourceKind kind = OsrsResourceKind.fromObject(id, profile.name()).orElse(null);
                    boolean wasResource = kind == null
                            && OsrsLegacyResourceNames.matched(id, profile.name());
                    if (kind == null && !wasResource) continue;

                    int width = Math.max(1,
                            (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1,
                            (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    // Same half-block centre as the unrotated path, but computed in source space
                    // and then carried through the room's rotation and translation.
                    int sourceX2 = OsrsMapData.minecraftX(sourceX) * 2 + width * 3;
                    int sourceZ2 = OsrsMapData.minecraftZ(sourceY) * 2 + 3 - (depth - 1) * 3;
                    int originX2 = room.targetPointX2(sourceX2, sourceZ2);
                    int originZ2 = room.targetPointZ2(sourceX2, sourceZ2);
                    int baseY = gauntlet
                            ? Math.floorDiv(43, 2)
                            : objectBaseY(data, location.plane(), sourceX, sourceY, width, depth) + yOffset;
                    // Retired objects are recorded before the chunk test, so collision is rebuilt
                    // even for objects whose centre falls in a neighbouring chunk.
                    if (wasResource) {
                        retired.add(new RetiredObject(profile, location, sourceX, sourceY,
                                width, depth, baseY, originX2, originZ2));
                    }
                    int x = Math.floorDiv(originX2, 2);
                    int z = Math.floorDiv(originZ2, 2);
                    if (!inside(chunkPos, x, z)) continue;
                    for (int y = Math.max(chunk.getMinBuildHeight() + 1, baseY),
                         max = Math.min(chunk.getMaxBuildHeight() - 1, baseY + 3); y <= max; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (wasResource) {
                            obsolete.add(pos);
                        } else {
                            supported.putIfAbsent(pos, kind);
                        }
                    }
                }
            }
        }

        boolean changed = false;
        Set<BlockPos> columns = new HashSet<>();
        for (BlockPos pos : obsolete) {
            if (supported.containsKey(pos)) continue;
            columns.add(new BlockPos(pos.getX(), 0, pos.getZ()));
            if (chunk.getLevel() instanceof ServerLevel serverLevel
                    && serverLevel.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                OsrsResourceRespawnSavedData.get(serverLevel.getServer()).cancelUnidentifiedAt(pos);
            }
            BlockState state = chunk.getBlockState(pos);
            if (!state.is(ModBlocks.OSRS_RESOURCE.get())
                    && !state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get())) continue;
            chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
            changed = true;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (BlockPos column : columns) {
            int x = column.getX();
            int z = column.getZ();
            // Gauntlet columns get a flat collision top instead of the source terrain.
            if (gauntlet) {
                changed |= placeTerrainCollisionTop(
                        chunk, cursor, x, z, 21.6875D, 20);
                continue;
            }

            // Each target column is mapped back to its source tile to choose lava, water bed or
            // mesh collision. yOffset lifts all of these to the clone's height.
            int sourceWorldX = room.sourceWorldX(x, z);
            int sourceWorldZ = room.sourceWorldZ(x, z);
            int sourceX = OsrsMapData.osrsX(sourceWorldX);
            int sourceY = OsrsMapData.osrsY(sourceWorldZ);
            OsrsMapData.Tile tile = data.tileAt(
                    room.sourcePlane(), sourceX, sourceY).orElse(null);
            // Columns with no source tile or no ground are left cleared.
            if (tile == null || !data.hasGround(tile)) continue;

            if (data.isLava(tile)) {
                changed |= placeLavaColumn(chunk, cursor, data, room.sourcePlane(),
                        sourceX, sourceY, x, z, yOffset);
            } else if (data.isContinuousWater(room.sourcePlane(), sourceX, sourceY)) {
                int surfaceY = terrainSurfaceYAtBlock(
                        data, room.sourcePlane(), sourceWorldX, sourceWorldZ, tile) + yOffset;
                int minimumY = waterBedMinimumY(
                        data, room.sourcePlane(), sourceX, sourceY) + yOffset;
                int bedY = waterBedY(data, room.sourcePlane(), sourceX, sourceY, surfaceY, minimumY);
                changed |= placeTerrainCollision(chunk, cursor, x, bedY, z, 4);
            } else {
                changed |= placeCoxCloneTerrainMeshCollision(
                        chunk, cursor, data, room, x, z, sourceWorldX, sourceWorldZ,
                        sourceX, sourceY, tile, yOffset);
            }
        }
        for (Map.Entry<BlockPos, OsrsResourceKind> entry : supported.entrySet()) {
            BlockState state = chunk.getBlockState(entry.getKey());
            if ((state.is(ModBlocks.OSRS_RESOURCE.get())
                    || state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()))
                    && state.getValue(OsrsResourceBlock.KIND) != entry.getValue()) {
                chunk.setBlockState(entry.getKey(),
                        state.setValue(OsrsResourceBlock.KIND, entry.getValue()), false);
                changed = true;
            }
        }

        for (RetiredObject object : retired) {
            OsrsMapData.ObjectProfile profile = object.profile();
            OsrsMapData.MapLocation location = object.location();
            OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
            // A door is anything that blocks movement and is either interactive or a raid
            // progression object. Doors get collision even without cache collision.
            boolean door = !isWalkThroughObject(location.objectId(), profile)
                    && (isInteractiveDoor(profile)
                    || isRaidProgressionObject(location.objectId()));
            if (geometry == null || geometry.voxels().length == 0
                    || !(door || hasCacheCollision(
                    location.objectId(), profile, location.type(), geometry))) continue;
            placeModelCollision(chunk, chunkPos, object.sourceX(), object.sourceY(),
                    object.width(), object.depth(), object.baseY(),
                    Math.floorMod(location.orientation() + room.rotation(), 4),
                    geometry, door, profile.id(),
                    OsrsDoorSwing.opensPositive(profile.rotated()),
                    requiresFullBlockModelCollision(location.objectId(), profile)
                            || CorruptedGauntletLayout.requiresSolidWallCollision(
                            room, location.objectId()),
                    object.originX2() / 2.0D, object.originZ2() / 2.0D);
            changed = true;
        }
        if (changed) chunk.setUnsaved(true);
        return changed;
    }

    /**
     * Places interaction blocks for persistent minigame resources and Guardians of the Rift
     * targets. The raw object id is used here, not the active wall variant.
     */
    private static boolean repairPersistentMinigameResourceInteractions(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        boolean changed = false;
        for (int regionX = Math.floorDiv(minOsrsX, 64);
             regionX <= Math.floorDiv(maxOsrsX, 64); regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64);
                 regionY <= Math.floorDiv(maxOsrsY, 64); regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (location.plane() < 0 || location.plane() > 3
                            || OsrsMapData.isSuppressedStaticObject(location.objectId())) continue;
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    OsrsResourceKind kind = OsrsResourceKind.fromObject(location.objectId(), profile.name())
                            .filter(OsrsResourceKind::isPersistentMinigameResource)
                            .orElse(null);
                    GuardiansOfTheRiftTarget gotr = GuardiansOfTheRiftTarget.fromObject(location.objectId());
                    if (kind == null && gotr == null) continue;
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    int baseY2 = objectBaseY2(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
                    int originX2 = OsrsMapData.minecraftX(anchorOsrsX) * 2 + width * 3;
                    int originZ2 = OsrsMapData.minecraftZ(anchorOsrsY) * 2 + 3 - (depth - 1) * 3;
                    // Guardian remains fill the whole footprint, like GOTR targets, rather than a
                    // single centre column.
                    if (kind == OsrsResourceKind.GUARDIAN_REMAINS || gotr != null) {
                        changed |= placeGotrObjectTarget(chunk, chunkPos, anchorOsrsX, anchorOsrsY, width,
                                depth, Math.floorDiv(baseY2, 2), profile.heightBlocks(), gotr);
                    } else if (placeResourceInteraction(chunk, chunkPos, originX2, originZ2, Math.floorDiv(baseY2, 2), kind)) {
                        changed = true;
                    }
                }
            }
        }
        // Checked on every call. It returns early unless the chunk overlaps the fixed great
        // guardian area.
        changed |= placeGreatGuardianTarget(chunk, chunkPos, data);
        if (changed) chunk.setUnsaved(true);
        return changed;
    }

    /**
     * Fills the object's whole footprint, three blocks per tile, at least one block tall. A null
     * target places a guardian remains resource block instead.
     */
    static boolean placeGotrObjectTarget(
            ChunkAccess chunk,
            ChunkPos chunkPos,
            int anchorX,
            int anchorY,
            int width,
            int depth,
            int baseY,
            int height,
            GuardiansOfTheRiftTarget target) {
        int minX = OsrsMapData.minecraftX(anchorX);
        // The lowest Z corresponds to the highest OSRS Y tile of the footprint.
        int minZ = OsrsMapData.minecraftZ(anchorY + depth - 1);
        BlockState state = target == null
                ? ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                        .setValue(OsrsResourceBlock.KIND, OsrsResourceKind.GUARDIAN_REMAINS)
                : ModBlocks.GOTR_TARGET.get().defaultBlockState().setValue(GotrTargetBlock.TARGET, target);
        return fillGotrTarget(chunk, chunkPos, minX, minX + width * 3 - 1,
                minZ, minZ + depth * 3 - 1, baseY, Math.max(1, height), state);
    }

    private static boolean placeGreatGuardianTarget(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        int x = OsrsMapData.minecraftCenterX(GuardiansOfTheRiftTarget.GREAT_GUARDIAN.x());
        int z = OsrsMapData.minecraftCenterZ(GuardiansOfTheRiftTarget.GREAT_GUARDIAN.y());
        // The target is 5x5 blocks around the centre. Chunks that do not overlap it are skipped.
        if (chunkPos.getMaxBlockX() < x - 2 || chunkPos.getMinBlockX() > x + 2
                || chunkPos.getMaxBlockZ() < z - 2 || chunkPos.getMinBlockZ() > z + 2) return false;
        int baseY = objectBaseY(data, 0, GuardiansOfTheRiftTarget.GREAT_GUARDIAN.x(),
                GuardiansOfTheRiftTarget.GREAT_GUARDIAN.y(), 1, 1);
        // Six blocks tall, based on plane 0 terrain at the guardian tile.
        return fillGotrTarget(chunk, chunkPos, x - 2, x + 2, z - 2, z + 2, baseY, 6,
                ModBlocks.GOTR_TARGET.get().defaultBlockState()
                        .setValue(GotrTargetBlock.TARGET, GuardiansOfTheRiftTarget.GREAT_GUARDIAN));
    }

    /**
     * Writes only the part of the box inside this chunk. The y range is exclusive of baseY +
     * height and stays above the minimum build height.
     */
    private static boolean fillGotrTarget(
            ChunkAccess chunk, ChunkPos chunkPos, int minX, int maxX, int minZ, int maxZ,
            int baseY, int height, BlockState target) {
        boolean changed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Math.max(minX, chunkPos.getMinBlockX()); x <= Math.min(maxX, chunkPos.getMaxBlockX()); x++) {
            for (int z = Math.max(minZ, chunkPos.getMinBlockZ()); z <= Math.min(maxZ, chunkPos.getMaxBlockZ()); z++) {
                for (int y = Math.max(baseY, chunk.getMinBuildHeight() + 1);
                     y < Math.min(baseY + height, chunk.getMaxBuildHeight()); y++) {
                    pos.set(x, y, z);
                    BlockState old = chunk.getBlockState(pos);
                    // Block states are shared instances, so != skips cells already holding the
                    // target and keeps repeated runs from reporting changes. The guardian remains
                    // check applies only to resource blocks, because && binds tighter than ||. Any
                    // other solid block is never overwritten.
                    if (old != target && (old.isAir() || old.canBeReplaced()
                            || old.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            || old.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                            || old.is(ModBlocks.OSRS_RESOURCE.get()) && old.getValue(
                            OsrsResourceBlock.KIND) == OsrsResourceKind.GUARDIAN_REMAINS)) {
                        chunk.setBlockState(pos, target, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private static OsrsMapAssetBlockEntity.Instance withObjectId(OsrsMapAssetBlockEntity.Instance instance,
                                                                  int objectId) {
        return new OsrsMapAssetBlockEntity.Instance(objectId, instance.type(), instance.orientation(),
                instance.x2(), instance.y2(), instance.z2(), instance.door(), instance.controlX(),
                instance.controlY(), instance.controlZ(), instance.doubleSided(), instance.animationId(),
                instance.animationMode(), instance.animationCycleTicks());
    }

    /**
     * Removes every non-air block from one above the bottom build layer to the top of the chunk,
     * so the bottom layer always survives. Blocks that are already air are skipped, which avoids
     * needless writes.
     */
    private static void clearCoxClone(ChunkAccess chunk, ChunkPos chunkPos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                for (int y = chunk.getMinBuildHeight() + 1; y < chunk.getMaxBuildHeight(); y++) {
                    cursor.set(x, y, z);
                    if (!chunk.getBlockState(cursor).isAir()) {
                        chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                    }
                }
            }
        }
    }

    private static void buildCoxCloneTerrain(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data,
                                             CoxRaidLayout.Room room) {
        // Corrupted Gauntlet rooms take no cache terrain here. Their floor and walls come from
        // buildCorruptedGauntletSafetyShell.
        if (CorruptedGauntletLayout.isRoom(room)) return;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int yOffset = room.yOffset(data);
        for (int targetX = chunkPos.getMinBlockX(); targetX <= chunkPos.getMaxBlockX(); targetX++) {
            for (int targetZ = chunkPos.getMinBlockZ(); targetZ <= chunkPos.getMaxBlockZ(); targetZ++) {
                // Each target block is mapped back through the room's rotation to a source world
                // position. That position is then converted to tile coordinates, and source world
                // Z becomes the OSRS Y axis.
                int sourceWorldX = room.sourceWorldX(targetX, targetZ);
                int sourceWorldZ = room.sourceWorldZ(targetX, targetZ);
                int sourceX = OsrsMapData.osrsX(sourceWorldX);
                int sourceY = OsrsMapData.osrsY(sourceWorldZ);
                OsrsMapData.Tile tile = data.tileAt(room.sourcePlane(), sourceX, sourceY).orElse(null);
                // A tile missing from the data leaves the whole column empty.
                if (tile == null) continue;
                boolean water = data.isContinuousWater(room.sourcePlane(), sourceX, sourceY);
                if (!data.hasGround(tile) && !water) continue;
                // Lava is tested before water, so a lava tile that also counts as continuous water
                // gets a lava column.
                if (data.isLava(tile)) {
                    placeLavaColumn(chunk, cursor, data, room.sourcePlane(), sourceX, sourceY,
                            targetX, targetZ, yOffset);
                } else if (water) {
                    int surfaceY = terrainSurfaceYAtBlock(data, room.sourcePlane(), sourceWorldX,
                            sourceWorldZ, tile) + yOffset;
                    // Water fills from bedY + 1 up to surfaceY inclusive. If the bed is at or
                    // above the surface, only the bed collision is placed.
                    int bedY = waterBedY(data, room.sourcePlane(), sourceX, sourceY, surfaceY,
                            waterBedMinimumY(data, room.sourcePlane(), sourceX, sourceY) + yOffset);
                    placeTerrainCollision(chunk, cursor, targetX, bedY, targetZ, 4);
                    for (int y = bedY + 1; y <= surfaceY; y++) {
                        set(chunk, cursor, targetX, y, targetZ, Blocks.WATER.defaultBlockState());
                    }
                } else {
                    placeCoxCloneTerrainMeshCollision(chunk, cursor, data, room, targetX, targetZ,
                            sourceWorldX, sourceWorldZ, sourceX, sourceY, tile, yOffset);
                }
            }
        }
    }

    private static boolean placeCoxCloneTerrainMeshCollision(ChunkAccess chunk,
                                                             BlockPos.MutableBlockPos cursor,
                                                             OsrsMapData data,
                                                             CoxRaidLayout.Room room,
                                                             int targetX, int targetZ,
                                                             int sourceWorldX, int sourceWorldZ,
                                                             int sourceX, int sourceY,
                                                             OsrsMapData.Tile centerTile,
                                                             int yOffset) {
        int plane = room.sourcePlane();
        // The centre tile is the south-west corner of the cell. Neighbours missing from the data
        // fall back to it, which flattens the mesh at the data edge.
        OsrsMapData.Tile northWest = data.tileAt(plane, sourceX, sourceY + 1).orElse(centerTile);
        OsrsMapData.Tile northEast = data.tileAt(plane, sourceX + 1, sourceY + 1).orElse(centerTile);
        OsrsMapData.Tile southEast = data.tileAt(plane, sourceX + 1, sourceY).orElse(centerTile);
        double northWestY = terrainMeshY(data, plane, sourceX, sourceY + 1, northWest) + yOffset;
        double northEastY = terrainMeshY(data, plane, sourceX + 1, sourceY + 1, northEast) + yOffset;
        double southEastY = terrainMeshY(data, plane, sourceX + 1, sourceY, southEast) + yOffset;
        double southWestY = terrainMeshY(data, plane, sourceX, sourceY, centerTile) + yOffset;
        double[] sourceCorners = {northWestY, northEastY, southEastY, southWestY};
        // The returned indices point into sourceCorners in the order north-west, north-east,
        // south-east, south-west.
        int[] targetCorners = rotatedTerrainCorners(room.rotation());
        // Reorder the corner heights to follow the room's rotation.
        northWestY = sourceCorners[targetCorners[0]];
        northEastY = sourceCorners[targetCorners[1]];
        southEastY = sourceCorners[targetCorners[2]];
        southWestY = sourceCorners[targetCorners[3]];

        // This gives the block's position inside its three-block tile, from 0 to 2. floorMod keeps
        // it non-negative left of targetMinX: an offset of -1 gives 2.
        int localX = Math.floorMod(targetX - room.targetMinX(), 3);
        int localZ = Math.floorMod(targetZ - room.targetMinZ(), 3);
        double top = Double.NEGATIVE_INFINITY;
        // Samples the block's four corners on the tile's 0..1 surface and keeps the highest, so
        // the collision top never sits below the mesh. For example, localX 2 samples unitX 2/3 and
        // 1.0.
        for (int x = localX; x <= localX + 1; x++) {
            for (int z = localZ; z <= localZ + 1; z++) {
                double unitX = x / 3.0;
                double unitZ = z / 3.0;
                // Odd rotations are quarter turns, and they sample with the reverse diagonal
                // triangle split.
                top = Math.max(top, (room.rotation() & 1) == 0
                        ? terrainTriangleY(unitX, unitZ, northWestY, northEastY, southEastY, southWestY)
                        : terrainTriangleYReverseDiagonal(unitX, unitZ, northWestY, northEastY,
                        southEastY, southWestY));
            }
        }
        int supportStartY = terrainSupportStartY(data, plane, sourceX, sourceY) + yOffset;
        return placeTerrainCollisionTop(chunk, cursor, targetX, targetZ, top, supportStartY);
    }

    /**
     * The shell uses fixed heights. There is a floor collision at y 20 with its top at 21.6875.
     * Exterior walls rise through y 21 to 23. Connection columns lose only map-collision blocks at
     * y 22 to 24.
     */
    private static void buildCorruptedGauntletSafetyShell(ChunkAccess chunk, ChunkPos chunkPos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                if (!CorruptedGauntletLayout.isSafetyFloorColumn(x, z)) continue;
                placeTerrainCollision(chunk, cursor, x, 20, z, 4);
                placeTerrainCollisionTop(chunk, cursor, x, z, 21.6875, 20);
                if (CorruptedGauntletLayout.isConnectionColumn(x, z)) {
                    for (int y = 22; y <= 24; y++) {
                        cursor.set(x, y, z);
                        if (chunk.getBlockState(cursor).is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                            chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                        }
                    }
                }
                // Walls are placed after the connection clearing. A column that is both keeps wall
                // collision at y 22 and 23, while y 24 stays clear.
                if (CorruptedGauntletLayout.isExteriorWallColumn(x, z)) {
                    for (int height = 1; height <= 3; height++) {
                        placeTerrainCollision(chunk, cursor, x, 20 + height, z, 4);
                    }
                }
            }
        }
    }

    private static void buildCoxCloneObjectAssets(ChunkAccess chunk, ChunkPos chunkPos,
                                                  OsrsMapData data, CoxRaidLayout.Room room) {
        buildCoxCloneObjectAssets(chunk, chunkPos, data, room, false);
    }

    /**
     * With restoredWallsOnly set, this pass only adds collision for restored walls that are not
     * interactive doors. It records no instances and leaves the anchor block untouched.
     */
    private static void buildCoxCloneObjectAssets(ChunkAccess chunk, ChunkPos chunkPos,
                                                  OsrsMapData data, CoxRaidLayout.Room room,
                                                  boolean restoredWallsOnly) {
        // This is the source position of the chunk's minimum corner. It is stored with the terrain
        // clone so the renderer can resample terrain.
        int sourceAnchorX = room.sourceWorldX(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ());
        int sourceAnchorZ = room.sourceWorldZ(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ());
        // Region lookup is widened by 16 tiles around the room. That covers every anchor the
        // containsSource margin of 3 can accept. floorDiv keeps region indices correct for
        // negative coordinates.
        int minOsrsX = room.sourceMinX() - 16;
        int maxOsrsX = room.sourceMaxX() + 16;
        int minOsrsY = room.sourceMinY() - 16;
        int maxOsrsY = room.sourceMaxY() + 16;
        int minRegionX = Math.floorDiv(minOsrsX, 64);
        int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64);
        int maxRegionY = Math.floorDiv(maxOsrsY, 64);
        int yOffset = room.yOffset(data);
        // Gauntlet rooms keep only objects anchored inside the room. Other rooms also take objects
        // anchored up to 3 tiles outside, so edge objects still appear.
        int sourceMargin = CorruptedGauntletLayout.isRoom(room) ? 0 : 3;
        // One asset block per chunk sits at the minimum corner, one above the bottom layer.
        // Instance positions are stored relative to it.
        BlockPos assetAnchor = new BlockPos(chunkPos.getMinBlockX(), chunk.getMinBuildHeight() + 1,
                chunkPos.getMinBlockZ());
        List<OsrsMapAssetBlockEntity.Instance> instances = new ArrayList<>();

        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || location.plane() != room.sourcePlane()) continue;
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (!room.containsSource(anchorOsrsX, anchorOsrsY, sourceMargin)) continue;
                    if (!CorruptedGauntletLayout.keepsCacheRoomObject(room, location.objectId(),
                            anchorOsrsX, anchorOsrsY)) continue;

                    // Rendering, geometry and resource detection use the active variant id. The
                    // special cases below test the cache id, location.objectId().
                    int renderedObjectId = OsrsResourceWallVariants.activeObjectId(location.objectId());
                    OsrsMapData.ObjectProfile profile = data.object(renderedObjectId);
                    if (!profile.hasRenderableAssetFor(location.type())) continue;
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (restoredWallsOnly && (!data.hasRestoredWall(profile.id()) || isInteractiveDoor(profile))) {
                        continue;
                    }
                    OsrsResourceKind resource = OsrsResourceKind.fromObject(renderedObjectId, profile.name())
                            .orElse(null);
                    OsrsUtilityKind utility = utilityKind(location.objectId(), profile);
                    if (CorruptedGauntletLayout.isBossRoom(room)
                            && location.objectId() == 37337) {
                        utility = OsrsUtilityKind.GAUNTLET_BARRIER;
                    }
                    if (CorruptedGauntletLayout.isStartRoom(room)
                            && location.objectId() == 35965) {
                        utility = OsrsUtilityKind.GAUNTLET_EXIT;
                    }
                    boolean furnace = OsrsUtilityKind.isFurnace(renderedObjectId, profile.name());
                    // Odd orientations swap the footprint's X and Z sizes, and each size is at
                    // least 1.
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    boolean interactiveDoor = isInteractiveDoor(profile);
                    boolean door = !isWalkThroughObject(location.objectId(), profile)
                            && (interactiveDoor || isRaidProgressionObject(location.objectId()));
                    // baseY2 is in half-blocks, so the block yOffset is doubled. Gauntlet rooms
                    // use a fixed 43, which is block 21 after floorDiv.
                    int baseY2 = CorruptedGauntletLayout.isRoom(room) ? 43
                            : objectBaseY2(data, location.plane(),
                            anchorOsrsX, anchorOsrsY, width, depth) + yOffset * 2;
                    int baseY = Math.floorDiv(baseY2, 2);

                    // Compute the object's origin in half-block units, then map it into the clone
                    // using the room's rotation.
                    int sourceOriginX2 = OsrsMapData.minecraftX(anchorOsrsX) * 2 + width * 3;
                    int sourceOriginZ2 = OsrsMapData.minecraftZ(anchorOsrsY) * 2 + 3 - (depth - 1) * 3;
                    int originX2 = room.targetPointX2(sourceOriginX2, sourceOriginZ2);
                    int originZ2 = room.targetPointZ2(sourceOriginX2, sourceOriginZ2);
                    // The object's orientation turns with the room, wrapping within 0 to 3.
                    int targetOrientation = Math.floorMod(location.orientation() + room.rotation(), 4);

                    if (restoredWallsOnly) {
                        if (resource == null && geometry != null && geometry.voxels().length > 0
                                && hasCacheCollision(profile.id(), profile, location.type(), geometry)) {
                            placeModelCollision(chunk, chunkPos, anchorOsrsX, anchorOsrsY,
                                    width, depth, baseY, targetOrientation, geometry, false,
                                    profile.id(), false, CorruptedGauntletLayout
                                            .requiresSolidWallCollision(room, location.objectId()),
                                    originX2 / 2.0, originZ2 / 2.0);
                        }
                        continue;
                    }

                    if (resource != null) {
                        placeResourceInteraction(chunk, chunkPos, originX2, originZ2, baseY, resource);
                    }

                    if (geometry != null && geometry.voxels().length > 0
                            && requiresStructuralFoundation(location, profile)) {
                        placeStructuralFoundation(chunk, chunkPos, data, location.plane(),
                                anchorOsrsX, anchorOsrsY, width, depth, baseY2, targetOrientation,
                                geometry, originX2 / 2.0, originZ2 / 2.0, room, yOffset);
                    }

                    BlockPos doorController = null;
                    // Resources that are not persistent minigame resources get only their
                    // interaction, with no model collision.
                    boolean distributePersistentMapResource = resource == null
                            || resource.isPersistentMinigameResource();
                    // Collision is placed for doors, for object 29763 in room 3, and for anything
                    // with cache collision.
                    if (distributePersistentMapResource && geometry != null && geometry.voxels().length > 0
                            && (door
                            || (room.equals(CoxRaidLayout.room(3))
                            && location.objectId() == 29763)
                            || hasCacheCollision(location.objectId(), profile, location.type(), geometry))) {
                        boolean fullBlockCollision = requiresFullBlockModelCollision(location.objectId(), profile)
                                || CorruptedGauntletLayout.requiresSolidWallCollision(
                                        room, location.objectId());
                        doorController = placeModelCollision(chunk, chunkPos,
                                anchorOsrsX, anchorOsrsY, width, depth,
                                baseY, targetOrientation, geometry,
                                door, profile.id(), OsrsDoorSwing.opensPositive(profile.rotated()), fullBlockCollision,
                                originX2 / 2.0, originZ2 / 2.0);
                    }
                    if (interactiveDoor && geometry != null && geometry.voxels().length > 0) {
                        placeDoorThreshold(chunk, chunkPos, baseY2, targetOrientation,
                                geometry, originX2 / 2.0, originZ2 / 2.0);
                    }
                    // In gauntlet rooms, utility interactions sit one block above the object base.
                    placeUtilityInteraction(chunk, chunkPos, originX2, originZ2,
                            baseY + (CorruptedGauntletLayout.isRoom(room) ? 1 : 0), utility, furnace);

                    int targetOriginX = Math.floorDiv(originX2, 2);
                    int targetOriginZ = Math.floorDiv(originZ2, 2);
                    // Collision and interactions above are placed from every chunk this pass runs
                    // for. The render instance is added only by the chunk that holds the origin
                    // block, so it is recorded once.
                    if (!inside(chunkPos, targetOriginX, targetOriginZ)) continue;
                    // Controller offsets are relative to the asset anchor, and they are zero when
                    // the object has no controller.
                    int controlX = doorController == null ? 0 : doorController.getX() - assetAnchor.getX();
                    int controlY = doorController == null ? 0 : doorController.getY() - assetAnchor.getY();
                    int controlZ = doorController == null ? 0 : doorController.getZ() - assetAnchor.getZ();
                    instances.add(new OsrsMapAssetBlockEntity.Instance(
                            renderedObjectId,
                            location.type(),
                            targetOrientation,
                            originX2 - assetAnchor.getX() * 2,
                            baseY2 - assetAnchor.getY() * 2,
                            originZ2 - assetAnchor.getZ() * 2,
                            door,
                            controlX,
                            controlY,
                            controlZ,
                            isDoubleSidedObject(profile, location.type(), true),
                            profile.animationId(),
                            objectAnimationMode(profile),
                            profile.animationCycleTicks()));
                }
            }
        }
        // The restored-walls pass ends here, before shell instances and before the anchor block is
        // written.
        if (restoredWallsOnly) return;
        for (OsrsMapAssetBlockEntity.Instance instance : CorruptedGauntletLayout.shellInstances(
                room, chunkPos, assetAnchor)) {
            instances.add(instance);
            // Shell object 35994 also gets solid collision. Its footprint is 4 by 1 at the room
            // reference, on base block floorDiv(43, 2) = 21, the same base as gauntlet cache
            // objects.
            if (instance.objectId() == 35994) {
                OsrsMapData.ObjectGeometry geometry = data.object(instance.objectId())
                        .geometryFor(instance.type());
                if (geometry != null) {
                    placeModelCollision(chunk, chunkPos, room.referenceX(), room.referenceY(), 4, 1,
                            Math.floorDiv(43, 2),
                            instance.orientation(), geometry, false, instance.objectId(),
                            false, true, assetAnchor.getX() + instance.x2() / 2.0,
                            assetAnchor.getZ() + instance.z2() / 2.0);
                }
            }
        }

        BlockState anchorState = ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState();
        chunk.setBlockState(assetAnchor, anchorState, false);
        // A block entity may already exist at the anchor. It is reused if so, and setInstances
        // then replaces its whole list for this chunk.
        BlockEntity blockEntity = chunk.getBlockEntity(assetAnchor);
        OsrsMapAssetBlockEntity assets;
        if (blockEntity instanceof OsrsMapAssetBlockEntity existing) {
            assets = existing;
        } else {
            assets = new OsrsMapAssetBlockEntity(assetAnchor, anchorState);
            chunk.setBlockEntity(assets);
        }
        assets.setTerrainClone(sourceAnchorX, sourceAnchorZ, room.sourcePlane(),
                yOffset, room.rotation(), cloneFormat(room));
        assets.setInstances(instances);
    }

    private static void buildCoxCloneTraversal(ChunkAccess chunk, ChunkPos chunkPos,
                                               OsrsMapData data, CoxRaidLayout.Room room) {
        // Fixed links are indexed by room stage. Stages outside the list get no fixed link, but
        // floor transitions still apply.
        if (room.stage() >= 0 && room.stage() < OsrsMapTraversal.fixedCoxLinks().size()) {
            OsrsMapTraversal.FixedCoxLink link = OsrsMapTraversal.fixedCoxLinks().get(room.stage());
            int minimumX = room.targetTileX(link.sourceX(), link.sourceY());
            int minimumZ = room.targetTileZ(link.sourceX(), link.sourceY());
            // The traversal sits one block above the source tile's surface and covers the tile's 3
            // by 3 block footprint.
            int y = data.surfaceY(link.sourcePlane(), link.sourceX(), link.sourceY())
                    + room.yOffset(data)
                    + 1;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int offsetX = 0; offsetX < 3; offsetX++) {
                for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                    placeTraversalCell(chunk, chunkPos, cursor,
                            minimumX + offsetX, y, minimumZ + offsetZ,
                            link.sourcePlane(), true);
                }
            }
        }
        for (CoxRaidLayout.FloorTransition transition : CoxRaidLayout.floorTransitions()) {
            if (!transition.appliesTo(room)) continue;
            placeCoxFloorTransition(chunk, chunkPos, data, transition);
        }
    }

    /**
     * Positions are mapped through the transition's own source room, not through the room being
     * built. Each tile of the transition footprint becomes a 3 by 3 block area.
     */
    private static void placeCoxFloorTransition(ChunkAccess chunk, ChunkPos chunkPos,
                                                 OsrsMapData data,
                                                 CoxRaidLayout.FloorTransition transition) {
        CoxRaidLayout.Room room = transition.sourceRoom();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int tileOffsetX = 0; tileOffsetX < transition.sourceWidthTiles(); tileOffsetX++) {
            for (int tileOffsetY = 0; tileOffsetY < transition.sourceDepthTiles(); tileOffsetY++) {
                int sourceX = transition.sourceX() + tileOffsetX;
                int sourceY = transition.sourceY() + tileOffsetY;
                int minimumX = room.targetTileX(sourceX, sourceY);
                int minimumZ = room.targetTileZ(sourceX, sourceY);
                int y = data.surfaceY(transition.sourcePlane(), sourceX, sourceY)
                        + room.yOffset(data)
                        + 1;
                for (int offsetX = 0; offsetX < 3; offsetX++) {
                    for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                        placeTraversalCell(chunk, chunkPos, cursor,
                                minimumX + offsetX, y, minimumZ + offsetZ,
                                transition.sourcePlane(), true);
                    }
                }
            }
        }
    }

    /**
     * Places a level 15 light on each sampled column whose source tile has ground and is not
     * continuous water.
     */
    private static void buildCoxCloneLighting(ServerLevel level, ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data,
        CoxRaidLayout.Room room) {
        var cursor = new BlockPos.MutableBlockPos();
        for (int worldX = chunkPos.getMinBlockX(); worldX <= chunkPos.getMaxBlockX(); worldX++) {
            // floorMod picks one column in every four along each axis, and the pattern stays the
            // same across negative coordinates: -3 maps to 1, where -3 % 4 would be -3.
            if (Math.floorMod(worldX, 4) != 1) continue;
            for (int worldZ = chunkPos.getMinBlockZ(); worldZ <= chunkPos.getMaxBlockZ(); worldZ++) {
                if (Math.floorMod(worldZ, 4) != 1) continue;
                int sourceWorldX = room.sourceWorldX(worldX, worldZ);
                int sourceWorldZ = room.sourceWorldZ(worldX, worldZ);
                int sourceX = OsrsMapData.osrsX(sourceWorldX);
                int sourceY = OsrsMapData.osrsY(sourceWorldZ);
                OsrsMapData.Tile tile = data.tileAt(room.sourcePlane(), sourceX, sourceY).orElse(null);
                if (tile == null || !data.hasGround(tile)
                    || data.isContinuousWater(room.sourcePlane(), sourceX, sourceY)) {
                    continue;
                }
                // The floor is read from the source room's terrain and then shifted by the room's
                // vertical offset.
                int floorY = terrainSurfaceYAtBlock(data, room.sourcePlane(), sourceWorldX, sourceWorldZ, tile)
                    + room.yOffset(data);
                placeAmbientLight(level, chunk, cursor, worldX, worldZ, floorY, 15);
            }
        }
    }

    private static void clearOldSurface(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        var cursor = new BlockPos.MutableBlockPos();
        // Detection runs once per chunk, before anything is cleared, since clearing would erase
        // the sampled blocks.
        boolean legacyFlatFill = hasLegacyFlatFill(chunk, chunkPos, cursor);
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            int osrsX = OsrsMapData.osrsX(x);
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                int osrsY = OsrsMapData.osrsY(z);
                if (legacyFlatFill) {
                    // Only stone, dirt and grass blocks are removed, and the lowest build layer is
                    // never touched.
                    for (int y = chunk.getMinBuildHeight() + 1; y <= 50; y++) {
                        cursor.set(x, y, z);
                        if (isLegacyFlatBlock(chunk.getBlockState(cursor))) {
                            set(chunk, cursor, x, y, z, Blocks.AIR.defaultBlockState());
                        }
                    }
                }
                // Underground map coordinates are cleared all the way down from the bottom of the world.
                if (data.isUndergroundMapCoordinate(osrsX, osrsY)) {
                    for (int y = chunk.getMinBuildHeight() + 1; y <= 49; y++) {
                        set(chunk, cursor, x, y, z, Blocks.AIR.defaultBlockState());
                    }
                }
                // Underground columns were already cleared up to 49, so the surface pass starts at
                // 50. Other columns keep everything below 48.
                int surfaceClearStart = data.isUndergroundMapCoordinate(osrsX, osrsY)
                    ? 50
                    : 48;
                for (int y = surfaceClearStart; y < chunk.getMaxBuildHeight(); y++) {
                    set(chunk, cursor, x, y, z, Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    private static boolean hasLegacyFlatFill(ChunkAccess chunk, ChunkPos chunkPos, BlockPos.MutableBlockPos cursor) {
        int[] sampleY = { chunk.getMinBuildHeight() + 1, 47, 48, 49, 50 };
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                for (int y : sampleY) {
                    cursor.set(x, y, z);
                    if (isLegacyFlatBlock(chunk.getBlockState(cursor))) return true;
                }
            }
        }
        return false;
    }

    private static boolean isLegacyFlatBlock(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK);
    }

    private static void buildTerrain(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        var cursor = new BlockPos.MutableBlockPos();
        for (int minecraftX = chunkPos.getMinBlockX(); minecraftX <= chunkPos.getMaxBlockX(); minecraftX++) {
            int osrsX = OsrsMapData.osrsX(minecraftX);
            for (int minecraftZ = chunkPos.getMinBlockZ(); minecraftZ <= chunkPos.getMaxBlockZ(); minecraftZ++) {
                int osrsY = OsrsMapData.osrsY(minecraftZ);
                if (CoxRaidLayout.isSourceTemplateCoordinate(osrsX, osrsY)) continue;
                for (int plane = 0; plane < 4; plane++) {
                    OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
                    if (tile == null || (plane > 0 && OsrsMapData.isLumbridgeUndergroundCoordinate(osrsX, osrsY)))
                        continue;
                    boolean water = data.isContinuousWater(plane, osrsX, osrsY);
                    // Tiles are skipped when they have no ground and are not water, a ramp or a
                    // platform floor, or when an upper plane is not marked to be built.
                    if ((!data.hasGround(tile) && !water
                        && !KeldagrimBlastFurnace.isRampTile(plane, osrsX, osrsY)
                        && !HamHideoutPlatform.isFloorTile(plane, osrsX, osrsY))
                        || (plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY))) continue;
                    // Lava is handled before the water checks, so a lava tile never gets a water
                    // bed.
                    if (data.isLava(tile)) {
                        placeLavaColumn(chunk, cursor, data, plane, osrsX, osrsY, minecraftX, minecraftZ, 0);
                        continue;
                    }
                    // Surface water gets no bed or collision here.
                    if (water && OsrsUnderwaterTerrain.isSurfaceWater(data, plane, osrsX, osrsY)) {
                        continue;
                    }
                    if (water) {
                        int surfaceY = terrainSurfaceYAtBlock(data, plane, minecraftX, minecraftZ, tile);
                        int bedY = waterBedY(data, plane, osrsX, osrsY, surfaceY,
                            waterBedMinimumY(data, plane, osrsX, osrsY));
                        placeWaterBed(chunk, cursor, data, plane, minecraftX, bedY, minecraftZ,
                            data.isSwampWater(tile)
                                ? Blocks.MUD.defaultBlockState()
                                : waterBedState(data, plane, osrsX, osrsY, minecraftX, minecraftZ, tile));
                        // No water is placed when the bed is at or above the surface.
                        for (int y = bedY + 1; y <= surfaceY; y++)
                            set(chunk, cursor, minecraftX, y, minecraftZ, Blocks.WATER.defaultBlockState());
                        continue;
                    }
                    placeTerrainMeshCollision(chunk, cursor, data, plane, minecraftX, minecraftZ, osrsX, osrsY, tile);
                }
            }
        }
    }

    // Fills collision blocks from the support start up to the terrain mesh top over this block.
    private static boolean placeTerrainMeshCollision(ChunkAccess chunk, BlockPos.MutableBlockPos cursor,
        OsrsMapData data, int plane, int minecraftX, int minecraftZ, int osrsX, int osrsY,
        OsrsMapData.Tile centerTile) {
        double top = terrainMeshTopAtBlock(data, plane, minecraftX, minecraftZ, osrsX, osrsY, centerTile);
        return placeTerrainCollisionTop(chunk, cursor, minecraftX, minecraftZ, top,
            terrainSupportStartY(data, plane, osrsX, osrsY));
    }

    private static double terrainMeshTopAtBlock(OsrsMapData data, int plane, int minecraftX, int minecraftZ,
        int osrsX, int osrsY, OsrsMapData.Tile centerTile) {
        boolean ramp = KeldagrimBlastFurnace.isRampTile(plane, osrsX, osrsY)
            || HamHideoutPlatform.isFloorTile(plane, osrsX, osrsY);
        // Corners with no tile, or with no ground off a ramp, reuse the center tile's height so
        // edge blocks don't drop to a missing neighbour.
        OsrsMapData.Tile northWest = terrainCornerTile(data, data.tileAt(plane, osrsX, osrsY + 1).orElse(null),
            centerTile, ramp);
        OsrsMapData.Tile northEast = terrainCornerTile(data, data.tileAt(plane, osrsX + 1, osrsY + 1).orElse(null),
            centerTile, ramp);
        OsrsMapData.Tile southEast = terrainCornerTile(data, data.tileAt(plane, osrsX + 1, osrsY).orElse(null),
            centerTile, ramp);
        double northWestY = terrainMeshY(data, plane, osrsX, osrsY + 1, northWest);
        double northEastY = terrainMeshY(data, plane, osrsX + 1, osrsY + 1, northEast);
        double southEastY = terrainMeshY(data, plane, osrsX + 1, osrsY, southEast);
        double southWestY = terrainMeshY(data, plane, osrsX, osrsY, centerTile);
        // Each tile spans three blocks; take the highest mesh point over this block's four corners.
        int localX = Math.floorMod(minecraftX, 3);
        int localZ = Math.floorMod(minecraftZ, 3);
        double top = Double.NEGATIVE_INFINITY;
        // Taking the maximum keeps the collision from dipping below any part of the mesh over the
        // block.
        for (int x = localX; x <= localX + 1; x++) for (int z = localZ; z <= localZ + 1; z++) {
            top = Math.max(top, terrainTriangleY(x / 3.0, z / 3.0, northWestY, northEastY, southEastY,
                southWestY));
        }
        return top;
    }

    private static OsrsMapData.Tile terrainCornerTile(OsrsMapData data, OsrsMapData.Tile candidate,
        OsrsMapData.Tile fallback, boolean ramp) {
        return candidate == null || (!ramp && !data.hasGround(candidate)) ? fallback : candidate;
    }

    private static boolean placeTerrainCollisionTop(ChunkAccess chunk, BlockPos.MutableBlockPos cursor,
        int minecraftX, int minecraftZ, double top, int supportStartY) {
        // Splits the mesh top into a block row and quarter heights. For top = 52.3, blockY is 52
        // and quarters is ceil(1.2 - 0.000001) = 2. The tiny subtraction keeps an exact quarter
        // such as 52.25 at 1 instead of rounding up to 2.
        int blockY = (int) Math.floor(top);
        int quarters = (int) Math.ceil((top - blockY) * 4.0 - 0.000001);
        // A whole-number top such as 52.0 gives 0 quarters, so the full block goes at 51 rather
        // than an empty block at 52.
        if (quarters <= 0) { blockY--; quarters = 4; }
        boolean changed = false;
        // Full blocks fill from the support start up to just below blockY. When the support start
        // is at or above blockY, only the top block is placed.
        for (int y = supportStartY; y < blockY; y++) {
            changed |= placeTerrainCollision(chunk, cursor, minecraftX, y, minecraftZ, 4);
        }
        changed |= placeTerrainCollision(chunk, cursor, minecraftX, blockY, minecraftZ, Math.min(4, quarters));
        return changed;
    }

    /**
     * The tile splits along the x == z diagonal. (0,0) gives northWest, (1,0) northEast, (1,1)
     * southEast and (0,1) southWest. Both halves agree on the diagonal, so the surface has no
     * seam.
     */
    private static double terrainTriangleY(double x, double z, double northWest, double northEast,
        double southEast, double southWest) {
        if (x >= z) return northWest + x * (northEast - northWest) + z * (southEast - northEast);
        return northWest + x * (southEast - southWest) + z * (southWest - northWest);
    }

    private static double terrainTriangleYReverseDiagonal(double x, double z, double northWest,
        double northEast, double southEast, double southWest) {
        // Splits the tile along the north-east to south-west diagonal.
        if (x + z <= 1.0) return northWest + x * (northEast - northWest) + z * (southWest - northWest);
        return southEast + (1.0 - z) * (northEast - southEast) + (1.0 - x) * (southWest - southEast);
    }

    private static int[] rotatedTerrainCorners(int rotation) {
        // The mask maps any rotation, including -1, into 0..3. Each step rotates the corner order
        // by one place.
        return switch (rotation & 3) {
            case 1 -> new int[] { 3, 0, 1, 2 };
            case 2 -> new int[] { 2, 3, 0, 1 };
            case 3 -> new int[] { 1, 2, 3, 0 };
            default -> new int[] { 0, 1, 2, 3 };
        };
    }

    private static double terrainMeshY(OsrsMapData data, int plane, int osrsX, int osrsY,
        OsrsMapData.Tile tile) {
        double raw = rawTerrainMeshY(data, osrsX, osrsY, tile);
        // Only ground tiles on the surface plane of the surface map are smoothed, and the result is cached.
        if (plane != 0 || !data.isSurfaceMapCoordinate(osrsX, osrsY) || !data.hasGround(tile)) return raw;
        // The low 31 bits hold osrsY and osrsX is shifted to bit 31 and up. The plane bits are
        // always zero here because only plane 0 reaches this line. For example, (3200, 3200) gives
        // 3200 << 31 ^ 3200.
        long key = (long) (plane & 3) << 62 ^ (long) osrsX << 31 ^ (osrsY & 0x7fffffffL);
        Double cached = TERRAIN_RENDER_HEIGHTS.get(key);
        if (cached != null) return cached;
        double corrected = smoothedSurfaceTerrainMeshY(data, plane, osrsX, osrsY, raw);
        TERRAIN_RENDER_HEIGHTS.put(key, corrected);
        return corrected;
    }

    // Averages the ground heights within three tiles when their range exceeds three blocks, unless a scene
    // object is nearby.
    private static double smoothedSurfaceTerrainMeshY(OsrsMapData data, int plane, int osrsX, int osrsY,
        double raw) {
        if (data.hasSceneObjectNear(plane, osrsX, osrsY, 3)) return raw;
        double localMinimum = raw;
        double localMaximum = raw;
        // The 7 by 7 window includes the center tile itself when it has ground.
        for (int dx = -3; dx <= 3; dx++) for (int dy = -3; dy <= 3; dy++) {
            OsrsMapData.Tile nearby = data.tileAt(plane, osrsX + dx, osrsY + dy).orElse(null);
            if (nearby == null || !data.hasGround(nearby)) continue;
            double nearbyY = rawTerrainMeshY(data, osrsX + dx, osrsY + dy, nearby);
            localMinimum = Math.min(localMinimum, nearbyY);
            localMaximum = Math.max(localMaximum, nearbyY);
        }
        // Here the spread is three blocks or less, so the raw height is used. Heights of 51 and 55
        // would be averaged instead.
        if (localMaximum - localMinimum <= 3.0) return raw;

        double total = 0.0;
        int samples = 0;
        for (int dx = -3; dx <= 3; dx++) for (int dy = -3; dy <= 3; dy++) {
            OsrsMapData.Tile nearby = data.tileAt(plane, osrsX + dx, osrsY + dy).orElse(null);
            if (nearby == null || !data.hasGround(nearby)) continue;
            total += rawTerrainMeshY(data, osrsX + dx, osrsY + dy, nearby);
            ++samples;
        }
        // The sample count guards the division when no nearby tile has ground.
        return samples == 0 ? raw : total / samples;
    }

    private static double rawTerrainMeshY(OsrsMapData data, int osrsX, int osrsY, OsrsMapData.Tile tile) {
        // Heights are negated and divided by 32, so -640 raises the ground 20 blocks. Surface
        // tiles never sit below 51, and other tiles stay between -31 and 37.
        double elevation = -tile.height() / 32.0;
        if (data.isSurfaceMapCoordinate(osrsX, osrsY)) return Math.max(50.0, 50.0 + elevation) + 1.0;
        return Math.max(-32.0, Math.min(36.0, -32.0 + elevation)) + 1.0;
    }

    private static boolean placeTerrainCollision(ChunkAccess chunk, BlockPos.MutableBlockPos cursor,
        int x, int y, int z, int quarters) {
        if (y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) return false;
        cursor.set(x, y, z);
        BlockState current = chunk.getBlockState(cursor);
        // Quarters are clamped to 1..4, giving bounds 303, 313, 323 and 333.
        BlockState terrain = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
            .setValue(OsrsMapCollisionBlock.BOUNDS, 303 + (Math.max(1, Math.min(4, quarters)) - 1) * 10)
            .setValue(OsrsMapCollisionBlock.WATERLOGGED, current.is(Blocks.WATER));
        if (current.isAir() || current.is(Blocks.WATER)) {
            chunk.setBlockState(cursor, terrain, false);
            return true;
        }
        // An existing collision block keeps its state with the bounds merged in.
        if (current.is(ModBlocks.OSRS_MAP_COLLISION.get())) {
            int merged = mergeCollisionBounds(current.getValue(OsrsMapCollisionBlock.BOUNDS),
                terrain.getValue(OsrsMapCollisionBlock.BOUNDS));
            // Returns false when the merge changes nothing, so callers report only real writes.
            if (merged == current.getValue(OsrsMapCollisionBlock.BOUNDS)) return false;
            chunk.setBlockState(cursor, current.setValue(OsrsMapCollisionBlock.BOUNDS, merged), false);
            return true;
        }
        // Any other block is left in place and not overwritten.
        return false;
    }

    private static int terrainSupportStartY(OsrsMapData data, int plane, int osrsX, int osrsY) {
        if (KeldagrimBlastFurnace.isRampTile(plane, osrsX, osrsY)
            || HamHideoutPlatform.isFloorTile(plane, osrsX, osrsY)) {
            // Ramps and platform floors are supported from just above the lower surface.
            return lowerSurfaceY(data, plane, osrsX, osrsY) + 1;
        }
        // Upper planes start at least one block above the plane below.
        if (plane > 0) return Math.max(lowerSurfaceY(data, plane, osrsX, osrsY) + 1,
            data.surfaceY(plane, osrsX, osrsY));
        // Surface ground starts at 49, below the lowest raw surface mesh height of 51.
        return data.isUndergroundMapCoordinate(osrsX, osrsY) ? -33 : 49;
    }

    private static int waterBedMinimumY(OsrsMapData data, int plane, int osrsX, int osrsY) {
        if (plane > 0) return terrainSupportStartY(data, plane, osrsX, osrsY);
        return OsrsWaterline.bedY(data.isUndergroundMapCoordinate(osrsX, osrsY));
    }

    private static BlockState terrainSupportState(BlockState top) {
        if (top.is(Blocks.SAND) || top.is(Blocks.CUT_SANDSTONE) || top.is(Blocks.SANDSTONE))
            return Blocks.SANDSTONE.defaultBlockState();
        if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.MOSS_BLOCK) || top.is(Blocks.PODZOL)
            || top.is(Blocks.ROOTED_DIRT) || top.is(Blocks.COARSE_DIRT) || top.is(Blocks.DIRT)) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (top.is(Blocks.DEEPSLATE)) return Blocks.DEEPSLATE.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    private static BlockState waterBedState(OsrsMapData data, int plane, int osrsX, int osrsY,
        int minecraftX, int minecraftZ, OsrsMapData.Tile tile) {
        int slot = distributionSlot(minecraftX, minecraftZ, plane);
        BlockState cacheColor = groundState(data.groundRgb(tile), minecraftX, minecraftZ, plane);
        if (cacheColor.is(Blocks.SAND) || cacheColor.is(Blocks.SANDSTONE)
            || cacheColor.is(Blocks.CUT_SANDSTONE))
            return slot <= 2 ? Blocks.SAND.defaultBlockState() : Blocks.SANDSTONE.defaultBlockState();
        // Low slots give clay, middle slots give gravel and the rest give stone.
        return slot <= 3 ? Blocks.CLAY.defaultBlockState()
            : slot <= 7 ? Blocks.GRAVEL.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /**
     * Uses the same slot split as the non-sand branch of waterBedState.
     */
    private static BlockState defaultWaterBedState(int minecraftX, int minecraftZ, int plane) {
        int slot = distributionSlot(minecraftX, minecraftZ, plane);
        return slot <= 3 ? Blocks.CLAY.defaultBlockState()
            : slot <= 7 ? Blocks.GRAVEL.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /**
     * Places object models, their collision and their interactions in one pass, and records the
     * rendered objects on the chunk's asset block entity.
     */
    private static void buildObjectAssets(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // The scan window reaches 16 OSRS tiles past each chunk edge, so objects anchored outside
        // the chunk whose footprint or interactions reach into it are still visited. The minimum
        // OSRS Y comes from the chunk's maximum Z, because OSRS Y runs opposite to Minecraft Z.
        int osrsXMin = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int osrsXMax = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int osrsYMin = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int osrsYMax = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // Regions are 64 tiles square. floorDiv rounds negative coordinates down, so -5 falls in
        // region -1, where plain division would give region 0.
        int regionXMin = Math.floorDiv(osrsXMin, 64);
        int regionXMax = Math.floorDiv(osrsXMax, 64);
        int regionYMin = Math.floorDiv(osrsYMin, 64);
        int regionYMax = Math.floorDiv(osrsYMax, 64);

        // Every recorded instance offset is measured from this block, one above the bottom of the
        // build height at the chunk's minimum X/Z corner.
        BlockPos assetAnchor = new BlockPos(
                chunkPos.getMinBlockX(),
                chunk.getMinBuildHeight() + 1,
                chunkPos.getMinBlockZ());
        List<OsrsMapAssetBlockEntity.Instance> instances = new ArrayList<>();
        for (int regionX = regionXMin; regionX <= regionXMax; regionX++) {
            for (int regionY = regionYMin; regionY <= regionYMax; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    // Only planes 0 to 3 are built; locations on any other plane are ignored.
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || location.plane() < 0
                            || location.plane() > 3) {
                        continue;
                    }
                    // Absolute OSRS tile is region * 64 + local tile, e.g. region 50, local 7
                    // gives 3207.
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (OsrsMapData.isNightmareInstanceForeignPlane(location.plane(), anchorOsrsX, anchorOsrsY)
                            || HesporiPatch.suppressesGrassObject(location.objectId(), anchorOsrsX, anchorOsrsY, location.plane())
                            || CoxRaidLayout.isSourceTemplateCoordinate(
                                    anchorOsrsX,
                                    anchorOsrsY)) {
                        continue;
                    }
                    // Resource walls are built from their currently active variant.
                    int renderedObjectId = OsrsResourceWallVariants.activeObjectId(location.objectId());
                    OsrsMapData.ObjectProfile profile = data.object(renderedObjectId);
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                        boolean fairyRing = FairyRingNetwork.isFairyRingName(profile.name());
                        OsrsResourceKind resource = OsrsResourceKind.fromObject(renderedObjectId, profile.name())
                                .orElse(null);
                        OsrsUtilityKind utility = utilityKind(location.objectId(), profile);
                        boolean furnace = OsrsUtilityKind.isFurnace(renderedObjectId, profile.name());
                        // Objects with no renderable model are kept only when they carry a fairy
                        // ring, utility or furnace interaction. They return at the next no-model
                        // check without collision or an asset instance.
                        if (!profile.hasRenderableAssetFor(location.type())
                                        && !fairyRing
                                        && utility == null
                                        && !furnace) {
                            continue;
                        }

                        // Odd orientations (1 and 3) swap the footprint's X and Y sizes. A profile
                        // size of 0 still occupies one tile.
                        int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                        int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                        boolean interactiveDoor = isInteractiveDoor(profile);
                        boolean door = !isWalkThroughObject(location.objectId(), profile)
                                && (interactiveDoor || isRaidProgressionObject(location.objectId()));
                        // baseY2 is in half-block units. floorDiv rounds down, so 129 gives 64 and
                        // -3 gives -2.
                        int baseY2 = objectBaseY2(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
                        int baseY = Math.floorDiv(baseY2, 2);
                        if (isContouredStair(data, location, profile)) {
                            placeContouredStairClimb(
                                    chunk, chunkPos, data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
                        }
                        if (PuroPuro.isMagicalWheat(location.objectId(), anchorOsrsX, anchorOsrsY)) {
                            placePuroWheatSlowdown(
                                    chunk, chunkPos, anchorOsrsX, anchorOsrsY, width, depth, baseY);
                        }
                        // Origins are in half blocks, and each OSRS tile spans three blocks (six
                        // half blocks), so width * 3 puts the origin at the footprint's X centre.
                        // For example, anchor block X 30 with width 2 gives 60 + 6 = 66, which is
                        // block 33, the middle of blocks 30 to 36.
                        int originX2 = OsrsMapData.minecraftX(anchorOsrsX) * 2 + width * 3;
                        // Depth grows toward lower Z because OSRS Y is inverted. Depth 1 gives +3,
                        // the tile's centre. Depth 2 gives +0, which is the anchor tile's minimum
                        // Z edge and the centre of the two-tile span.
                        int originZ2 = OsrsMapData.minecraftZ(anchorOsrsY) * 2 + 3 - (depth - 1) * 3;
                        // This stays null unless model collision is placed for a door, and the
                        // instance then stores a zero controller offset.
                        BlockPos doorController = null;
                        if (fairyRing) {
                            placeFairyRingInteraction(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY);
                        }

                        // Guardian remains become a GOTR target further down, so they get no
                        // resource interaction here. Essence objects and redwood bark are also
                        // skipped.
                        if (resource != null
                                && resource != OsrsResourceKind.GUARDIAN_REMAINS
                                && !OsrsEssenceDeposits.isEssenceObject(renderedObjectId)
                                && !WoodcuttingGuildRedwoods.isBark(location.objectId())) {
                            placeResourceInteraction(
                                    chunk, chunkPos, originX2, originZ2, baseY, resource);
                        }
                        // Objects with no model for this location type end here, with only their
                        // utility interaction.
                        if (!profile.hasRenderableAssetFor(location.type())) {
                            placeUtilityInteraction(
                                    chunk, chunkPos, originX2, originZ2, baseY, utility, furnace);
                            continue;
                        }

                        // Objects that need it get a supporting foundation below the model.
                        if (geometry != null
                                && geometry.voxels().length > 0
                                && requiresStructuralFoundation(location, profile)) {
                            placeStructuralFoundation(
                                    chunk, chunkPos, data, location.plane(), anchorOsrsX, anchorOsrsY,
                                    width, depth, baseY2, location.orientation(), geometry);
                        }

                        // Harvestable resources get no model collision. The exceptions are essence
                        // objects and persistent minigame resources. Doors always get collision
                        // when they have voxels, and other objects only when they have cache
                        // collision.
                        if ((resource == null
                                        || OsrsEssenceDeposits.isEssenceObject(renderedObjectId)
                                        || resource.isPersistentMinigameResource())
                                && !isTerrainSupportedRampDecoration(location, anchorOsrsX, anchorOsrsY)
                                && (!data.isGroundContouredDecoration(
                                                location.objectId(), location.type())
                                        || OsrsAgilityTeleports.supportsCacheSurface(location.objectId())
                                        || isMaritimeCollisionObject(location.objectId(), profile))
                                && geometry != null
                                && geometry.voxels().length > 0
                                && (door || hasCacheCollision(
                                        location.objectId(),
                                        profile,
                                        location.type(),
                                        geometry))) {
                            // Collision from the object model; for doors this also yields the controller position.
                            doorController = placeModelCollision(
                                    chunk, chunkPos,
                                    anchorOsrsX, anchorOsrsY, width, depth,
                                    baseY, location.orientation(), geometry, door, profile.id(),
                                    OsrsDoorSwing.opensPositive(profile.rotated()),
                                    requiresFullBlockModelCollision(location.objectId(), profile));
                        }
                        // The threshold depends only on the door being interactive. It is placed
                        // even when the door is walk-through and got no collision above.
                        if (interactiveDoor) {
                            if (geometry != null && geometry.voxels().length > 0) {
                                placeDoorThreshold(
                                        chunk, chunkPos, baseY2,
                                        location.orientation(), geometry,
                                        originX2 / 2.0,
                                        originZ2 / 2.0);
                            }
                        }
                        placeUtilityInteraction(
                                chunk, chunkPos, originX2, originZ2, baseY, utility, furnace);
                        GuardiansOfTheRiftTarget gotr =
                                GuardiansOfTheRiftTarget.fromObject(location.objectId());
                        if (resource == OsrsResourceKind.GUARDIAN_REMAINS || gotr != null) {
                            placeGotrObjectTarget(
                                    chunk,
                                    chunkPos,
                                    anchorOsrsX,
                                    anchorOsrsY,
                                    width,
                                    depth,
                                    baseY,
                                    profile.heightBlocks(),
                                    gotr);
                        }
                        // Neighbouring chunks also visit this object through the widened scan
                        // window. Only the chunk containing the anchor tile's centre records the
                        // render instance, so each model is drawn once.
                        if (inside(chunkPos, OsrsMapData.minecraftCenterX(anchorOsrsX), OsrsMapData.minecraftCenterZ(anchorOsrsY))) {
                            int controlLocalX = doorController == null ? 0 : doorController.getX() - assetAnchor.getX();
                            int controlLocalY = doorController == null ? 0 : doorController.getY() - assetAnchor.getY();
                            int controlLocalZ = doorController == null ? 0 : doorController.getZ() - assetAnchor.getZ();
                            // Offsets are in half blocks relative to the anchor, hence the anchor
                            // coordinates doubled.
                            instances.add(new OsrsMapAssetBlockEntity.Instance(
                                    renderedObjectId,
                                    location.type(),
                                    location.orientation(),
                                    originX2 - assetAnchor.getX() * 2,
                                    baseY2 - assetAnchor.getY() * 2,
                                    originZ2 - assetAnchor.getZ() * 2,
                                    door,
                                    controlLocalX,
                                    controlLocalY,
                                    controlLocalZ,
                                    isDoubleSidedObject(
                                            profile,
                                            location.type(),
                                            data.isUndergroundMapCoordinate(anchorOsrsX, anchorOsrsY)),
                                    profile.animationId(),
                                    objectAnimationMode(profile),
                                    profile.animationCycleTicks()));
                        }
                }
            }
        }

        // The anchor block is set after the loop so the full instance list is attached in one
        // step.
        BlockState anchorState = ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState();
        chunk.setBlockState(assetAnchor, anchorState, false);
        OsrsMapAssetBlockEntity assetBlockEntity;
        // An existing asset block entity at the anchor is reused, so a rebuild does not add a
        // second one.
        BlockEntity blockEntity = chunk.getBlockEntity(assetAnchor);
        if (blockEntity instanceof OsrsMapAssetBlockEntity existing) {
            assetBlockEntity = existing;
        } else {
            assetBlockEntity = new OsrsMapAssetBlockEntity(assetAnchor, anchorState);
            chunk.setBlockEntity(assetBlockEntity);
        }
        assetBlockEntity.setInstances(instances);
        repairTentEntranceCollision(chunk, chunkPos, data);
        placeGreatGuardianTarget(chunk, chunkPos, data);
        // Marks the chunk so these direct block and block-entity writes are saved.
        chunk.setUnsaved(true);
    }

    /**
     * Fills a 5 × 5 block square around the ring's centre tile, three blocks tall from baseY. It
     * is clipped to this chunk and to the build height, with the bottom build layer never used.
     * Returns whether any block was written.
     */
    private static boolean placeFairyRingInteraction(
            ChunkAccess chunk,
            ChunkPos chunkPos,
            int anchorOsrsX,
            int anchorOsrsY,
            int baseY) {
        int centerX = OsrsMapData.minecraftCenterX(anchorOsrsX);
        int centerZ = OsrsMapData.minecraftCenterZ(anchorOsrsY);
        int minimumY = Math.max(chunk.getMinBuildHeight() + 1, baseY);
        int maximumY = Math.min(chunk.getMaxBuildHeight() - 1, baseY + 3 - 1);
        BlockState interaction = ModBlocks.OSRS_FAIRY_RING.get().defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                if (!inside(chunkPos, x, z)) {
                    continue;
                }
                for (int y = minimumY; y <= maximumY; y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    // Existing ring blocks are left alone, so repeated repairs report no change.
                    // Solid, non-replaceable blocks other than traversal blocks are also kept.
                    if (current.is(ModBlocks.OSRS_FAIRY_RING.get())
                            || (!current.isAir()
                                    && !current.canBeReplaced()
                                    && !current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get()))) {
                        continue;
                    }
                    chunk.setBlockState(cursor, interaction, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Adds fairy ring interactions to an already built chunk without rebuilding the whole chunk.
     * Only air, replaceable and traversal blocks are replaced.
     */
    private static boolean repairFairyRingInteractions(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // Clone-room target chunks and legacy CoX target chunks are never repaired and always
        // report no change.
        if (cloneRoomForTargetChunk(chunkPos) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        // Same scan window and region range as the full build, so repairs see the same
        // neighbouring objects.
        int osrsXMin = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int osrsXMax = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int osrsYMin = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int osrsYMax = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int regionXMin = Math.floorDiv(osrsXMin, 64);
        int regionXMax = Math.floorDiv(osrsXMax, 64);
        int regionYMin = Math.floorDiv(osrsYMin, 64);
        int regionYMax = Math.floorDiv(osrsYMax, 64);
        boolean changed = false;
        for (int regionX = regionXMin; regionX <= regionXMax; regionX++) {
            for (int regionY = regionYMin; regionY <= regionYMax; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    // Unlike the full build, this repair applies no suppressed-object filter and
                    // looks the profile up by the cache id rather than the active resource-wall
                    // variant.
                    if (location.plane() < 0 || location.plane() > 3) {
                        continue;
                    }
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!FairyRingNetwork.isFairyRingName(profile.name())) {
                        continue;
                    }
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    int baseY = Math.floorDiv(
                            objectBaseY2(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth), 2);
                    // Accumulates so the method reports true if any ring in the window changed a
                    // block.
                    changed |= placeFairyRingInteraction(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY);
                }
            }
        }
        return changed;
    }

    /** Adds utility interactions without rebuilding the whole chunk. */
    private static boolean repairUtilityInteractions(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // Same exclusions as the fairy ring repair; these chunks report no change.
        if (cloneRoomForTargetChunk(chunkPos) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        int osrsXMin = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int osrsXMax = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int osrsYMin = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int osrsYMax = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int regionXMin = Math.floorDiv(osrsXMin, 64);
        int regionXMax = Math.floorDiv(osrsXMax, 64);
        int regionYMin = Math.floorDiv(osrsYMin, 64);
        int regionYMax = Math.floorDiv(osrsYMax, 64);
        boolean changed = false;
        for (int regionX = regionXMin; regionX <= regionXMax; regionX++) {
            for (int regionY = regionYMin; regionY <= regionYMax; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (location.plane() < 0 || location.plane() > 3) {
                        continue;
                    }
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    OsrsUtilityKind utility = utilityKind(location.objectId(), profile);
                    // The furnace check uses the cache id here, whereas the full build uses the
                    // rendered id.
                    boolean furnace = OsrsUtilityKind.isFurnace(location.objectId(), profile.name());
                    if (utility == null && !furnace) {
                        continue;
                    }
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    int baseY = Math.floorDiv(
                            objectBaseY2(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth), 2);
                    // Same half-block origin formula as the full build, so repaired interactions
                    // land where a fresh build would put them.
                    int originX2 = OsrsMapData.minecraftX(anchorOsrsX) * 2 + width * 3;
                    int originZ2 = OsrsMapData.minecraftZ(anchorOsrsY) * 2 + 3 - (depth - 1) * 3;
                    changed |= placeUtilityInteraction(
                            chunk, chunkPos, originX2, originZ2, baseY, utility, furnace);
                }
            }
        }
        return changed;
    }

    /** Removes herb patch soil and crops from an already built chunk. */
    private static boolean disableHerbPatches(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // Same exclusions as the other repairs; these chunks report no change.
        if (cloneRoomForTargetChunk(chunkPos) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        int osrsXMin = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int osrsXMax = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int osrsYMin = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int osrsYMax = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int regionXMin = Math.floorDiv(osrsXMin, 64);
        int regionXMax = Math.floorDiv(osrsXMax, 64);
        int regionYMin = Math.floorDiv(osrsYMin, 64);
        int regionYMax = Math.floorDiv(osrsYMax, 64);
        boolean changed = false;
        for (int regionX = regionXMin; regionX <= regionXMax; regionX++) {
            for (int regionY = regionYMin; regionY <= regionYMax; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (location.plane() < 0 || location.plane() > 3) {
                        continue;
                    }
                    int anchorOsrsX = region.regionX() * 64
                            + location.localX();
                    int anchorOsrsY = region.regionY() * 64
                            + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(
                            anchorOsrsX, anchorOsrsY)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Only objects whose profile name marks them as herb patches are touched.
                    if (!isHerbPatch(profile.name())) {
                        continue;
                    }
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    // Accumulates so any removed soil or crop anywhere in the window reports a
                    // change.
                    changed |= disableHerbPatch(
                            chunk, chunkPos, data, location.plane(),
                            anchorOsrsX, anchorOsrsY, width, depth);
                }
            }
        }
        return changed;
    }

    /**
     * Clears herb patch soil on the patch's dry ground tiles, restoring the terrain collision
     * there, and removes any herb crop above it.
     */
    private static boolean disableHerbPatch(
            ChunkAccess chunk,
            ChunkPos chunkPos,
            OsrsMapData data,
            int plane,
            int anchorOsrsX,
            int anchorOsrsY,
            int width,
            int depth) {
        boolean changed = false;
        // Walks every tile of the rotated footprint, anchored at the south-west tile and growing
        // toward higher OSRS X and Y.
        for (int tileX = 0; tileX < width; tileX++) {
            for (int tileY = 0; tileY < depth; tileY++) {
                int osrsX = anchorOsrsX + tileX;
                int osrsY = anchorOsrsY + tileY;
                OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
                // Tiles with no loaded data, no ground, or continuous water never had patch soil
                // placed, so they are skipped.
                if (tile == null
                        || !data.hasGround(tile)
                        || data.isContinuousWater(plane, osrsX, osrsY)) {
                    continue;
                }
                int minX = OsrsMapData.minecraftX(osrsX);
                int minZ = OsrsMapData.minecraftZ(osrsY);
                // Each OSRS tile covers a 3 × 3 block area starting at its minimum Minecraft X and
                // Z.
                for (int offsetX = 0; offsetX < 3; offsetX++) {
                    for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                        int x = minX + offsetX;
                        int z = minZ + offsetZ;
                        if (!inside(chunkPos, x, z)) {
                            continue;
                        }
                        // Soil sits at the terrain surface height for this block column, and any
                        // crop sits directly above it.
                        int surfaceY = terrainSurfaceYAtBlock(data, plane, x, z, tile);
                        BlockPos soilPos = new BlockPos(x, surfaceY, z);
                        BlockPos cropPos = soilPos.above();
                        if (chunk.getBlockState(soilPos).is(HerbloreContent.HERB_PATCH_SOIL.get())) {
                            chunk.setBlockState(soilPos, Blocks.AIR.defaultBlockState(), false);
                            // Removing the soil leaves a gap in the ground, so the terrain
                            // collision for this block column is rebuilt.
                            placeTerrainMeshCollision(
                                    chunk, new BlockPos.MutableBlockPos(), data,
                                    plane, x, z, osrsX, osrsY, tile);
                            changed = true;
                        }
                        // Crops are removed even when no soil was found below them.
                        if (chunk.getBlockState(cropPos).getBlock()
                                instanceof HerbCropBlock) {
                            chunk.setBlockState(cropPos, Blocks.AIR.defaultBlockState(), false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Places the utility (or furnace) controller at the object's centre and
     * fills the surrounding footprint with the matching utility block.
     */
    static boolean placeUtilityInteraction(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final int doubledX,
            final int doubledZ, final int baseY, final OsrsUtilityKind utility,
            final boolean furnace) {
        // A furnace needs no utility kind, but a non-furnace with a null kind has nothing to
        // place; setValue would not accept a null kind.
        if (utility == null && !furnace) {
            return false;
        }
        int actualBaseY = baseY;
        if (utility == OsrsUtilityKind.DOCK_BUOY) {
            // Dock buoys sit one block higher.
            actualBaseY++;
        }
        // Doubled coordinates are halved with floorDiv so negative values round down: -3 gives -2,
        // where -3 / 2 would give -1.
        final int minecraftX = Math.floorDiv(doubledX, 2);
        final int minecraftZ = Math.floorDiv(doubledZ, 2);
        final BlockState desired = furnace
                ? ModBlocks.OSRS_FURNACE.get().defaultBlockState()
                : ModBlocks.OSRS_UTILITY.get().defaultBlockState()
                .setValue(OsrsUtilityBlock.KIND, utility);
        // The single controller is placed only for non-buoys whose centre column lies in this
        // chunk. Dock buoys get only the footprint fill below.
        boolean changed =
                utility != OsrsUtilityKind.DOCK_BUOY
                && inside(chunkPosition, minecraftX, minecraftZ)
                && placeInteractionAtOrAbove(
                        chunk, minecraftX, actualBaseY, minecraftZ, desired);
        // For a furnace the controller is the furnace block, but the footprint is filled with
        // utility blocks of kind FURNACE. clearTarget is therefore always a utility state, which
        // lets the KIND lookup below succeed.
        final BlockState clearTarget = furnace
                ? ModBlocks.OSRS_UTILITY.get().defaultBlockState()
                .setValue(OsrsUtilityBlock.KIND, OsrsUtilityKind.FURNACE)
                : desired;
        // Three layers starting at the base, clamped inside the build height and never the bottom
        // layer. Example: base 64 fills 64 to 66.
        final int minY = Math.max(
                chunk.getMinBuildHeight() + 1, actualBaseY);
        final int maxY = Math.min(
                chunk.getMaxBuildHeight() - 1,
                actualBaseY + 3 - 1);
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // The footprint is 3x3 around the centre, or 5x5 for the gauntlet exit.
        final int halfWidth = utility == OsrsUtilityKind.GAUNTLET_EXIT ? 2 : 1;
        for (int x = minecraftX - halfWidth; x <= minecraftX + halfWidth; x++) {
            for (int z = minecraftZ - halfWidth; z <= minecraftZ + halfWidth; z++) {
                if (!inside(chunkPosition, x, z)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    mutable.set(x, y, z);
                    final BlockState current = chunk.getBlockState(mutable);
                    if (utility == OsrsUtilityKind.DOCK_BUOY && !current.getFluidState().isEmpty()) {
                        // Dock buoys leave fluid cells untouched.
                        continue;
                    }
                    // Skipping furnace blocks keeps the fill from overwriting the controller
                    // placed above, so the controller must be placed before this loop runs.
                    if (current == clearTarget
                            || (furnace && current.is(ModBlocks.OSRS_FURNACE.get()))) {
                        continue;
                    }
                    final boolean sameUtilityTarget = current
                            .is(ModBlocks.OSRS_UTILITY.get())
                            && current.getValue(OsrsUtilityBlock.KIND)
                            == clearTarget.getValue(OsrsUtilityBlock.KIND);
                    // Only air, replaceable blocks, map traversal and collision markers, or
                    // utility blocks of the same kind are overwritten. Any other solid block is
                    // kept.
                    if (!current.isAir() && !current.canBeReplaced()
                            && !current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                            && !current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            && !sameUtilityTarget) {
                        continue;
                    }
                    chunk.setBlockState(mutable, clearTarget, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Prayer altars are recognized from the object profile; every other
     * utility is looked up by object id and name.
     */
    private static OsrsUtilityKind utilityKind(
            final int objectId, final OsrsMapData.ObjectProfile profile) {
        // The altar flag is checked before the id and name lookup, so it takes precedence.
        if (profile.prayerAltar()) {
            return OsrsUtilityKind.PRAYER_ALTAR;
        }
        // Null when no utility kind matches.
        return OsrsUtilityKind.fromObject(objectId, profile.name()).orElse(null);
    }

    private static boolean placeResourceInteraction(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final int doubledX,
            final int doubledZ, final int baseY, final OsrsResourceKind resource) {
        final int minecraftX = Math.floorDiv(doubledX, 2);
        final int minecraftZ = Math.floorDiv(doubledZ, 2);
        // Placed only when the centre column lies in this chunk.
        if (!inside(chunkPosition, minecraftX, minecraftZ)) {
            return false;
        }
        boolean changed = placeInteractionAtOrAbove(
                chunk, minecraftX, baseY, minecraftZ,
                ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                .setValue(OsrsResourceBlock.KIND, resource));
        // Non-tree resources and persistent minigame resources need no upper trunk half.
        if (!resource.isTree() || resource.isPersistentMinigameResource()) {
            return changed;
        }
        // Restore the upper half above the first matching lower trunk.
        for (int y = Math.max(
                chunk.getMinBuildHeight() + 1, baseY);
                y <= Math.min(
                        chunk.getMaxBuildHeight() - 1,
                        baseY + 2);
                y++) {
            final BlockPos possibleLower = new BlockPos(minecraftX, y, minecraftZ);
            final BlockState possibleState = chunk.getBlockState(possibleLower);
            if (OsrsResourceBlock.isTrunk(possibleState)
                    && possibleState.getValue(OsrsResourceBlock.KIND) == resource
                    && possibleState.getValue(OsrsResourceBlock.HALF)
                    == DoubleBlockHalf.LOWER) {
                // Only the first matching lower trunk within the same three layers gets its upper
                // half restored.
                changed |= OsrsTreeTrunks.restoreUpper(chunk, possibleLower);
                break;
            }
        }
        return changed;
    }

    /**
     * Tries the base and the two layers above it, bottom up, and places the state in the first
     * usable cell. Returns false when all three cells are occupied.
     */
    private static boolean placeInteractionAtOrAbove(
            final ChunkAccess chunk, final int minecraftX, final int baseY,
            final int minecraftZ, final BlockState desired) {
        final int minY = Math.max(
                chunk.getMinBuildHeight() + 1, baseY);
        final int maxY = Math.min(
                chunk.getMaxBuildHeight() - 1,
                baseY + 2);
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            mutable.set(minecraftX, y, minecraftZ);
            final BlockState current = chunk.getBlockState(mutable);
            // A block of the same family in another state may be overwritten. Every desired state
            // that is not a resource, fairy ring or furnace is compared against the utility block.
            final boolean sameTarget = desired.is(ModBlocks.OSRS_RESOURCE.get())
                    ? current.is(ModBlocks.OSRS_RESOURCE.get())
                    : desired.is(ModBlocks.OSRS_FAIRY_RING.get())
                    ? current.is(ModBlocks.OSRS_FAIRY_RING.get())
                    : desired.is(ModBlocks.OSRS_FURNACE.get())
                    ? current.is(ModBlocks.OSRS_FURNACE.get())
                    : current.is(ModBlocks.OSRS_UTILITY.get());
            // This check comes before the occupancy check, so an exact copy found on the way stops
            // the search with no change. Running the same chunk again therefore adds nothing.
            if (current == desired) {
                return false;
            }
            if (!current.isAir() && !current.canBeReplaced()
                    && !current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                    && !current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    && !sameTarget) {
                // Occupied by something else; try the next height.
                continue;
            }
            chunk.setBlockState(mutable, desired, false);
            return true;
        }
        return false;
    }

    /**
     * Minecraft base Y of an object, derived from the heights of the tiles
     * around the centre of its footprint.
     */
    static int objectBaseY(
            final OsrsMapData data, final int plane, final int centerX,
            final int centerY, final int sizeX, final int sizeY) {
        // floorDiv rounds half blocks toward negative infinity: 205 gives 102 and -63 gives -32,
        // where plain division would give -31.
        return Math.floorDiv(objectBaseY2(data, plane, centerX, centerY, sizeX, sizeY), 2);
    }

    /**
     * Same base as {@link #objectBaseY}, kept at half-block precision.
     */
    public static double reconstructedObjectBaseY(
            final OsrsMapData data, final int plane, final int centerX,
            final int centerY, final int sizeX, final int sizeY) {
        // Keeps the odd half block: 205 gives 102.5.
        return objectBaseY2(data, plane, centerX, centerY, sizeX, sizeY) / 2.0;
    }

    /**
     * Object base in half blocks: the average height of the (up to four) tiles
     * at the footprint centre, or the terrain surface when none are loaded.
     */
    private static int objectBaseY2(
            final OsrsMapData data, final int plane, final int centerX,
            final int centerY, final int sizeX, final int sizeY) {
        // For even sizes both offsets are equal, so one tile is sampled twice; for odd sizes two
        // neighbouring tiles are. Offsets: size 1 gives 0 and 1, size 2 gives 1 and 1, size 3
        // gives 1 and 2.
        final int leftX = centerX + (sizeX >> 1);
        final int rightX = centerX + ((sizeX + 1) >> 1);
        final int southY = centerY + (sizeY >> 1);
        final int northY = centerY + ((sizeY + 1) >> 1);
        long sample = 0;
        int count = 0;
        for (final int x : new int[]{leftX, rightX}) {
            for (final int y : new int[]{southY, northY}) {
                final OsrsMapData.Tile tile = data.tileAt(plane, x, y).orElse(null);
                if (tile != null) {
                    sample += tile.height();
                    count++;
                }
            }
        }
        if (count > 0) {
            final double average = (double) sample / count;
            // Tile heights count upward as negative values, so the sign is flipped; 16 height
            // units make one half block. Example: average -480 gives a lift of 30 half blocks.
            final int compressedLift = (int) Math.round(-average / 16.0);
            // Underground areas use a lower ground level than the surface.
            final boolean cave = data.isUndergroundMapCoordinate(centerX, centerY);
            // Ground levels in half blocks: 100 (block 50) on the surface, -64 (block -32)
            // underground.
            final int groundY = cave ? -32 * 2 : 50 * 2;
            final int target = groundY + compressedLift;
            // Underground surfaces are capped at 72 half blocks.
            final int aligned = cave ? Math.min(72, target) : target;
            // Never below ground level: heights above zero would give a negative lift, which is
            // clamped to groundY.
            final int safeSurface = Math.max(groundY, aligned);
            // Adds one block (two half blocks) above the clamped surface. Example on the surface:
            // average -480 gives target 130, so this returns 132 and objectBaseY gives 66.
            return safeSurface + 2;
        }
        // Reached only when none of the sampled tiles is loaded. Uses the centre tile's terrain
        // surface, or block 50 when that is missing too, then converts to half blocks one block
        // higher: (50 + 1) * 2 = 102.
        final OsrsMapData.Tile center = data.tileAt(plane, centerX, centerY).orElse(null);
        final int fallbackSurface = center == null
                ? 50
                : terrainSurfaceY(data, plane, centerX, centerY, center);
        return (fallbackSurface + 1) * 2;
    }

    /**
     * Fills the free cells of a magical wheat footprint with slowdown wheat.
     */
    private static boolean placePuroWheatSlowdown(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final int anchorX,
            final int anchorY, final int sizeX, final int sizeY, final int baseY) {
        final int minX = OsrsMapData.minecraftX(anchorX);
        final int maxX = OsrsMapData.minecraftX(anchorX + sizeX) - 1;
        // Z runs opposite to OSRS y: the farthest row (anchorY + sizeY - 1) gives minZ, and the
        // anchor row's start plus 2 gives maxZ, a three-block row.
        final int minZ = OsrsMapData.minecraftZ(anchorY + sizeY - 1);
        final int maxZ = OsrsMapData.minecraftZ(anchorY)
                + 3 - 1;
        final int minY = Math.max(chunk.getMinBuildHeight() + 1, baseY);
        final int maxY = Math.min(chunk.getMaxBuildHeight() - 1,
                baseY + 3 - 1);
        final BlockState crop = ModBlocks.PURO_PURO_WHEAT.get().defaultBlockState();
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!inside(chunkPosition, x, z)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    mutable.set(x, y, z);
                    final BlockState current = chunk.getBlockState(mutable);
                    // Existing wheat is left in place, so a repeated run reports no change.
                    if (current.is(ModBlocks.PURO_PURO_WHEAT.get())) {
                        continue;
                    }
                    // Light blocks and collision markers are replaced as well as air and
                    // replaceable blocks.
                    if (!current.isAir() && !current.canBeReplaced()
                            && !current.is(Blocks.LIGHT)
                            && !current.is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                        continue;
                    }
                    chunk.setBlockState(mutable, crop, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Re-places wheat slowdown blocks for magical wheat locations near the
     * given chunk.
     */
    private static boolean repairPuroWheat(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final OsrsMapData data) {
        // The window extends 16 tiles past the chunk, so objects anchored outside it whose
        // footprint reaches in are still found. Z runs opposite to OSRS y, so the largest Z gives
        // the smallest y.
        final int minOsrsX = OsrsMapData.osrsX(chunkPosition.getMinBlockX())
                - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPosition.getMaxBlockX())
                + 16;
        final int minOsrsY = OsrsMapData.osrsY(chunkPosition.getMaxBlockZ())
                - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPosition.getMinBlockZ())
                + 16;
        boolean changed = false;
        for (int regionX = Math.floorDiv(minOsrsX, 64);
                regionX <= Math.floorDiv(maxOsrsX, 64);
                regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64);
                    regionY <= Math.floorDiv(maxOsrsY, 64);
                    regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    // Absolute tile = region index * 64 + local offset; regions span 64 tiles,
                    // which is why the loop bounds use floorDiv.
                    final int anchorX = region.regionX() * 64
                            + location.localX();
                    final int anchorY = region.regionY() * 64
                            + location.localY();
                    if (!PuroPuro.isMagicalWheat(
                            location.objectId(), anchorX, anchorY)) {
                        continue;
                    }
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Odd rotations swap the footprint axes, and each side is at least 1. Example:
                    // a 2x1 profile at rotation 1 becomes width 1, depth 2.
                    final int rotation = location.orientation();
                    final int width = Math.max(
                            1, (rotation & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int depth = Math.max(
                            1, (rotation & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    final int baseY = objectBaseY(data, location.plane(), anchorX, anchorY,
                            width, depth);
                    if (placePuroWheatSlowdown(chunk, chunkPosition, anchorX, anchorY,
                            width, depth, baseY)) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Decides from the cache object data whether an object blocks movement.
     */
    private static boolean hasCacheCollision(
            final int objectId, final OsrsMapData.ObjectProfile profile,
            final int type, final OsrsMapData.ObjectGeometry geometry) {
        // Checks run in order and the first match wins. For example, agility surfaces collide even
        // when a later rule would have said walk-through.
        if (OsrsAgilityTeleports.supportsCacheSurface(objectId)) {
            return true;
        }
        if (PuroPuro.isMagicalWheatObject(objectId)) {
            // Magical wheat gets its own slowdown blocks instead.
            return false;
        }
        if (isWalkThroughObject(objectId, profile)) {
            return false;
        }
        if (isNonBlockingVegetation(profile.name())) {
            return false;
        }
        if (isClimbableObject(objectId, profile.name())) {
            return false;
        }
        if (isMaritimeCollisionObject(objectId, profile)) {
            return true;
        }
        if (DukeVentCollision.isVentObject(objectId)) {
            return true;
        }
        if (hasWalkableStairCollision(objectId, profile.name())) {
            return true;
        }
        // Hollow objects lose collision only after the maritime, vent and stair rules above have
        // had their say.
        if (profile.hollow()) {
            return false;
        }
        if (type >= 4 && type <= 8) {
            return containsTranslucentVoxel(geometry);
        }
        if (type == 22) {
            return false;
        }
        return profile.interactType() != 0
                || profile.obstructsGround()
                || OsrsMapData.isStructuralWallType(type)
                || OsrsMapData.isRoofLocationType(type);
    }

    /**
     * Type-22 ground decorations that are ramps or decks resting on terrain:
     * the Keldagrim ramp tiles and the Ham Hideout platform.
     */
    private static boolean isTerrainSupportedRampDecoration(
            final OsrsMapData.MapLocation location, final int x, final int y) {
        // && binds tighter than ||, so this reads (799 and type 22 and a ramp tile) or a Ham
        // platform deck.
        return location.objectId() == 799
                && location.type() == 22
                && KeldagrimBlastFurnace.isRampTile(location.plane(), x, y)
                || isHamPlatformDeck(location, x, y);
    }

    /**
     * Object 4255 as a type-22 decoration on plane 1 over a Ham Hideout
     * platform tile.
     */
    private static boolean isHamPlatformDeck(
            final OsrsMapData.MapLocation location, final int x, final int y) {
        return location.objectId() == 4255
                && location.type() == 22
                && location.plane() == 1
                && HamHideoutPlatform.isPlatformTile(x, y);
    }

    private static boolean isMaritimeCollisionObject(
            final int objectId, final OsrsMapData.ObjectProfile profile) {
        return MaritimeStructureClassifier.isMaritimeStructure(
                objectId, profile.name(), profile.modelIds());
    }

    private static boolean requiresFullBlockModelCollision(
            final int objectId, final OsrsMapData.ObjectProfile profile) {
        return OsrsMapData.isTutorialIslandSpiralStairObject(objectId)
                || DukeVentCollision.requiresFullBlockCollision(objectId)
                || MaritimeStructureClassifier.requiresSolidDeckCollision(
                objectId, profile.name(), profile.modelIds());
    }

    /**
     * Clears moved door collision and closed door flags, repairs the swing of
     * every interactive door near the chunk and rebuilds the object assets
     * when any door was found.
     */
    private static boolean repairDoorSwings(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final OsrsMapData data) {
        // Moved door collision and closed door flags are cleared across the whole chunk before
        // swings are re-applied below.
        boolean changed = clearMovedDoorCollision(chunk, chunkPosition);
        changed |= clearClosedDoorFlags(chunk, chunkPosition);
        boolean foundDoor = false;
        final int minOsrsX = OsrsMapData.osrsX(chunkPosition.getMinBlockX())
                - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPosition.getMaxBlockX())
                + 16;
        final int minOsrsY = OsrsMapData.osrsY(chunkPosition.getMaxBlockZ())
                - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPosition.getMinBlockZ())
                + 16;
        for (int regionX = Math.floorDiv(minOsrsX, 64);
                regionX <= Math.floorDiv(maxOsrsX, 64);
                regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64);
                    regionY <= Math.floorDiv(maxOsrsY, 64);
                    regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    final int anchorX = region.regionX() * 64
                            + location.localX();
                    final int anchorY = region.regionY() * 64
                            + location.localY();
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Walk-through doorways get no swing, but they still count toward the asset
                    // rebuild.
                    if (!isInteractiveDoor(profile)) {
                        // Walk-through doorways also trigger an asset rebuild.
                        foundDoor |= isWalkThroughObject(
                                location.objectId(), profile)
                                && isDoorway(profile.name().toLowerCase(Locale.ROOT));
                        continue;
                    }
                    final OsrsMapData.ObjectGeometry geometry =
                            profile.geometryFor(location.type());
                    // Doors with no voxels for this placement type are skipped and do not count as
                    // found.
                    if (geometry == null || geometry.voxels().length == 0) {
                        continue;
                    }
                    foundDoor = true;
                    // The rotation is masked to 0..3 before it is passed on.
                    final int rotation = location.orientation() & 3;
                    final int sizeX = Math.max(1, (rotation & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    final int sizeY = Math.max(1, (rotation & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    final int actualBaseY2 = objectBaseY2(data, location.plane(), anchorX, anchorY,
                            sizeX, sizeY);
                    // Footprint centre: X adds 1.5 blocks per tile (size 2 gives +3.0). Z starts
                    // 1.5 in and moves back 1.5 per extra tile (size 3 gives -1.5).
                    final double originX = OsrsMapData.minecraftX(anchorX)
                            + sizeX * 3 / 2.0;
                    final double originZ = OsrsMapData.minecraftZ(anchorY)
                            + 1.5
                            - (sizeY - 1) * 3 / 2.0;
                    if (repairModelDoorSwing(chunk, chunkPosition, data, location.plane(),
                            actualBaseY2, rotation, geometry, profile.id(),
                            OsrsDoorSwing.opensPositive(profile.rotated()), originX, originZ)) {
                        changed = true;
                    }
                }
            }
        }
        // The asset rebuild runs at most once per call, after every door is handled, and always
        // reports a change.
        if (foundDoor) {
            buildObjectAssets(chunk, chunkPosition, data);
            changed = true;
        }
        return changed;
    }

    /**
     * Places the threshold blocks of every interactive door near the chunk.
     */
    private static boolean repairDoorThresholds(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final OsrsMapData data) {
        boolean changed = false;
        final int minOsrsX = OsrsMapData.osrsX(chunkPosition.getMinBlockX())
                - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPosition.getMaxBlockX())
                + 16;
        final int minOsrsY = OsrsMapData.osrsY(chunkPosition.getMaxBlockZ())
                - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPosition.getMinBlockZ())
                + 16;
        for (int regionX = Math.floorDiv(minOsrsX, 64);
                regionX <= Math.floorDiv(maxOsrsX, 64);
                regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64);
                    regionY <= Math.floorDiv(maxOsrsY, 64);
                    regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    // Suppressed objects and planes outside 0..3 are ignored.
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || location.plane() < 0
                            || location.plane() > 3) {
                        continue;
                    }
                    final int anchorX = region.regionX() * 64
                            + location.localX();
                    final int anchorY = region.regionY() * 64
                            + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorX, anchorY)) {
                        continue;
                    }
                    // Door status is judged on the active variant's profile, not the raw object
                    // id.
                    final int loadedObjectId =
                            OsrsResourceWallVariants.activeObjectId(location.objectId());
                    final OsrsMapData.ObjectProfile profile = data.object(loadedObjectId);
                    if (!isInteractiveDoor(profile)) {
                        continue;
                    }
                    final OsrsMapData.ObjectGeometry geometry =
                            profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0) {
                        continue;
                    }
                    final int rotation = location.orientation();
                    final int sizeX = Math.max(1, (rotation & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    final int sizeY = Math.max(1, (rotation & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    final int actualBaseY2 = objectBaseY2(data, location.plane(),
                            anchorX, anchorY, sizeX, sizeY);
                    final double originX = OsrsMapData.minecraftX(anchorX)
                            + sizeX * 3 / 2.0;
                    final double originZ = OsrsMapData.minecraftZ(anchorY)
                            + 1.5
                            - (sizeY - 1) * 3 / 2.0;
                    // |= keeps placing the remaining thresholds after one has changed the chunk.
                    changed |= placeDoorThreshold(chunk, chunkPosition, actualBaseY2,
                            rotation, geometry, originX, originZ);
                }
            }
        }
        return changed;
    }

    /**
     * Removes every map collision block in the chunk that belongs to a door
     * and is flagged as moved.
     */
    private static boolean clearMovedDoorCollision(
            final ChunkAccess chunk, final ChunkPos chunkPosition) {
        boolean changed = false;
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Scans every column over the full build height. Only door collision blocks flagged as
        // moved are removed.
        for (int x = chunkPosition.getMinBlockX(); x <= chunkPosition.getMaxBlockX(); x++) {
            for (int z = chunkPosition.getMinBlockZ(); z <= chunkPosition.getMaxBlockZ(); z++) {
                for (int y = chunk.getMinBuildHeight();
                        y < chunk.getMaxBuildHeight();
                        y++) {
                    mutable.set(x, y, z);
                    final BlockState state = chunk.getBlockState(mutable);
                    if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            || !state.getValue(OsrsMapCollisionBlock.DOOR)
                            || !state.getValue(OsrsMapCollisionBlock.MOVED)) {
                        continue;
                    }
                    chunk.setBlockState(mutable, Blocks.AIR.defaultBlockState(), false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Scans every cell of the chunk over its full build height, so the cost is 16 * 16 * height
     * reads. Cells flagged MOVED keep their door state; only unmoved door cells are reset.
     */
    private static boolean clearClosedDoorFlags(ChunkAccess chunk, ChunkPos chunkPos) {
        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++) {
                    cursor.set(x, y, z);
                    BlockState state = chunk.getBlockState(cursor);
                    if (state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            && state.getValue(OsrsMapCollisionBlock.DOOR)
                            && !state.getValue(OsrsMapCollisionBlock.MOVED)) {
                        // Unmoved door cells lose their door flags and open state.
                        chunk.setBlockState(cursor, state
                                .setValue(OsrsMapCollisionBlock.DOOR, false)
                                .setValue(OsrsMapCollisionBlock.OPEN, false)
                                .setValue(OsrsMapCollisionBlock.OPEN_POSITIVE, false), false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Marks the collision cells under a door model's voxels as closed doors, or restores floor
     * collision where a voxel lies within the terrain surface.
     */
    private static boolean repairModelDoorSwing(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, int plane, int doubledBaseY,
            int rotation, OsrsMapData.ObjectGeometry geometry, int objectId,
            boolean defaultPositive, double originX, double originZ) {
        boolean changed = false;
        // floorDiv rounds toward negative infinity, so a doubled base of -3 gives -2 rather than
        // -1.
        int baseY = Math.floorDiv(doubledBaseY, 2);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (long packed : geometry.voxels()) {
            // Voxel packing: bits 0-11 hold X biased by 2048, bits 12-23 hold Z biased by 2048,
            // and bits 24-33 hold Y biased by 512. For example, an X field of 2050 gives localX 2.
            int localX = (int) (packed & 0xFFFL) - 2048;
            int localZ = (int) (packed >>> 12 & 0xFFFL) - 2048;
            int localY = (int) (packed >>> 24 & 0x3FFL) - 512;
            // This gives the voxel centre relative to the rotation pivot. With localX 2, centerX =
            // 2 + 0.5 - 1.5 = 1.0.
            double centerX = localX + 0.5D - 1.5D;
            double centerZ = localZ + 0.5D - 1.5D;
            // For Tempoross cabin doors, only voxels with a non-zero leaf count as door, and the
            // leaf's sign picks the swing side. Every voxel of any other object is a door voxel,
            // using defaultPositive.
            int cabinLeaf = OsrsDoorSwing.temporossCabinLeaf(objectId, centerX, localY + 0.5D);
            boolean voxelDoor = !OsrsDoorSwing.isTemporossCabinDoor(objectId) || cabinLeaf != 0;
            if (!voxelDoor) {
                continue;
            }
            boolean positive = OsrsDoorSwing.isTemporossCabinDoor(objectId)
                    ? cabinLeaf > 0
                    : defaultPositive;
            double rotatedX;
            double rotatedZ;
            // Quarter turns about the pivot. Rotation 1 maps (1.0, 0.0) to (0.0, 1.0). Values
            // outside 1-3 leave the offset unrotated.
            switch (rotation) {
                case 1 -> {
                    rotatedX = -centerZ;
                    rotatedZ = centerX;
                }
                case 2 -> {
                    rotatedX = -centerX;
                    rotatedZ = -centerZ;
                }
                case 3 -> {
                    rotatedX = centerZ;
                    rotatedZ = -centerX;
                }
                default -> {
                    rotatedX = centerX;
                    rotatedZ = centerZ;
                }
            }
            int x = (int) Math.floor(originX + rotatedX);
            int y = baseY + localY;
            int z = (int) Math.floor(originZ + rotatedZ);
            // Voxels that land in a neighbouring chunk are skipped; this pass writes only to the
            // chunk it was given.
            if (!inside(chunkPos, x, z)) {
                continue;
            }
            cursor.set(x, y, z);
            BlockState state = chunk.getBlockState(cursor);
            if (state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    && !state.getValue(OsrsMapCollisionBlock.MOVED)) {
                int floorBounds = terrainCollisionBoundsAt(
                        reconstructedCollisionTopAtBlock(data, plane, x, z), y);
                // A voxel inside the terrain surface becomes plain floor collision. The floor
                // state starts from the default, so any door flags are dropped and only
                // WATERLOGGED is carried over.
                if (floorBounds >= 0) {
                    BlockState restoredFloor = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                            .setValue(OsrsMapCollisionBlock.BOUNDS, floorBounds)
                            .setValue(OsrsMapCollisionBlock.WATERLOGGED, state.getValue(OsrsMapCollisionBlock.WATERLOGGED));
                    // Block states are canonical instances, so an identity comparison is enough to
                    // detect a real change.
                    if (restoredFloor != state) {
                        chunk.setBlockState(cursor, restoredFloor, false);
                        changed = true;
                    }
                    continue;
                }
                // Every other voxel is forced to a closed, unmoved door that keeps the computed
                // swing side.
                BlockState corrected = state.setValue(OsrsMapCollisionBlock.DOOR, true)
                        .setValue(OsrsMapCollisionBlock.OPEN, false)
                        .setValue(OsrsMapCollisionBlock.MOVED, false)
                        .setValue(OsrsMapCollisionBlock.OPEN_POSITIVE, positive);
                if (corrected != state) {
                    chunk.setBlockState(cursor, corrected, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Returns -1 when no quarters are covered. Otherwise each quarter adds 10 to a base of 303, so
     * 1 quarter gives 303 and 2 quarters give 313.
     */
    private static int terrainCollisionBoundsAt(double top, int blockY) {
        int quarters = OsrsDoorSwing.floorCollisionQuarters(top, blockY);
        return quarters == 0 ? -1 : 303 + (quarters - 1) * 10;
    }

    private static boolean isInteractiveDoor(OsrsMapData.ObjectProfile profile) {
        // A null name counts as empty. Lower-casing with the ROOT locale keeps the "door" and
        // "gate" matches independent of the system locale.
        String name = profile.name() == null ? "" : profile.name().toLowerCase(Locale.ROOT);
        return profile.interactType() != 0
                && !isWalkThroughObject(profile.id(), profile)
                && (profile.id() == 3464 || name.contains("door") || name.contains("gate"));
    }

    private static boolean isRaidProgressionObject(int objectId) {
        return objectId == 32755
                || objectId == 30018
                || objectId == 30027;
    }

    private static boolean isWalkThroughObject(int objectId, OsrsMapData.ObjectProfile profile) {
        // This is checked first so the Fight Caves mouth stays blocking even if its name or id
        // would match a walk-through rule.
        if (TzHaarMapGeometry.isFightCavesMouth(objectId)) {
            return false;
        }
        return OsrsPassageClassifier.isWalkThrough(profile.name())
                || isWalkThroughRaidObject(objectId);
    }

    private static boolean repairUndergroundGeometry(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // A clone-room target chunk gets its assets built and reports a change without running the
        // boundary repair. Legacy target chunks are left untouched and report no change.
        CoxRaidLayout.Room room = cloneRoomForTargetChunk(chunkPos);
        if (room != null) {
            buildCoxCloneObjectAssets(chunk, chunkPos, data, room, true);
            return true;
        }
        if (CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }

        // The area is padded by 16 tiles on each side so that objects anchored outside the chunk
        // whose footprint reaches into it are still visited. The Y bounds come from opposite Z
        // edges, matching the footprint below, where the highest tile row y + depth - 1 maps to
        // the first block Z.
        int minX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState boundary = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState();

        // Regions are 64 tiles square. floorDiv keeps negative coordinates in the correct region.
        for (int rx = Math.floorDiv(minX, 64); rx <= Math.floorDiv(maxX, 64); rx++) {
            for (int ry = Math.floorDiv(minY, 64); ry <= Math.floorDiv(maxY, 64); ry++) {
                OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int x = rx * 64 + location.localX();
                    int y = ry * 64 + location.localY();
                    if (x < minX || x > maxX || y < minY || y > maxY
                            || location.plane() < 0 || location.plane() > 3
                            || OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || OsrsMapData.isNightmareInstanceForeignPlane(location.plane(), x, y)
                            || CoxRaidLayout.isSourceTemplateCoordinate(x, y)) {
                        continue;
                    }

                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Odd orientations swap the object's X and Y sizes.
                    int width = (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY();
                    int depth = (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX();
                    // Model collision is placed before the boundary check below. A restored wall
                    // therefore gets collision even when it is not an underground boundary.
                    if (data.hasRestoredWall(profile.id())
                            && !isInteractiveDoor(profile)
                            && OsrsResourceKind.fromObject(profile.id(), profile.name()).isEmpty()) {
                        OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                        if (geometry != null
                                && geometry.voxels().length > 0
                                && hasCacheCollision(profile.id(), profile, location.type(), geometry)) {
                            placeModelCollision(
                                    chunk,
                                    chunkPos,
                                    x,
                                    y,
                                    width,
                                    depth,
                                    objectBaseY(data, location.plane(), x, y, width, depth),
                                    location.orientation(),
                                    geometry,
                                    false,
                                    profile.id(),
                                    false,
                                    false);
                            changed = true;
                        }
                    }
                    if (!UndergroundMapGeometry.isBoundary(profile, location.type(), location.plane())
                            || !data.isUndergroundMapCoordinate(x, y)
                            || TzHaarMapGeometry.contains(x, y)) {
                        continue;
                    }

                    int firstX = Math.max(chunkPos.getMinBlockX(), OsrsMapData.minecraftX(x));
                    // The footprint is clamped to this chunk's columns. lastZ reaches two blocks
                    // past minecraftZ(y), the same extent placeContouredStairClimb uses.
                    int lastX = Math.min(chunkPos.getMaxBlockX(), OsrsMapData.minecraftX(x + width) - 1);
                    int firstZ = Math.max(chunkPos.getMinBlockZ(), OsrsMapData.minecraftZ(y + depth - 1));
                    int lastZ = Math.min(chunkPos.getMaxBlockZ(), OsrsMapData.minecraftZ(y) + 3 - 1);
                    for (int bx = firstX; bx <= lastX; bx++) {
                        for (int bz = firstZ; bz <= lastZ; bz++) {
                            // Tiles and the surface height are always read from plane 0, whatever
                            // the object's plane is.
                            OsrsMapData.Tile tile = data.tileAt(0, OsrsMapData.osrsX(bx), OsrsMapData.osrsY(bz)).orElse(null);
                            if (tile == null) {
                                continue;
                            }
                            int floor = terrainSurfaceYAtBlock(data, 0, bx, bz, tile);
                            // The boundary column is clamped to the chunk's build height.
                            for (int by = Math.max(floor, chunk.getMinBuildHeight());
                                    by <= Math.min(floor + 4, chunk.getMaxBuildHeight() - 1);
                                    by++) {
                                cursor.set(bx, by, bz);
                                BlockState current = chunk.getBlockState(cursor);
                                // && binds tighter than ||, so the DOOR test applies only to
                                // existing collision blocks. Air, light and water are always
                                // replaced, while door cells and every other block are kept.
                                if (current.isAir()
                                        || current.is(Blocks.LIGHT)
                                        || current.is(Blocks.WATER)
                                        || current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                                                && !current.getValue(OsrsMapCollisionBlock.DOOR)) {
                                    // Water and already-waterlogged collision produce a
                                    // waterlogged boundary, so the fluid is not lost.
                                    BlockState restored = boundary.setValue(
                                            OsrsMapCollisionBlock.WATERLOGGED,
                                            current.is(Blocks.WATER)
                                                    || current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                                                            && current.getValue(OsrsMapCollisionBlock.WATERLOGGED));
                                    if (!current.equals(restored)) {
                                        chunk.setBlockState(cursor, restored, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Places model collision for TzHaar rock walls and fills solid boundary columns above the
     * terrain surface of TzHaar boundary objects in this chunk.
     */
    private static boolean repairTzHaarBoundaries(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        int minX = OsrsMapData.osrsX(chunkPos.getMinBlockX());
        int maxX = OsrsMapData.osrsX(chunkPos.getMaxBlockX());
        int minY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ());
        int maxY = OsrsMapData.osrsY(chunkPos.getMinBlockZ());
        // Chunks outside the TzHaar area are rejected before any region is loaded.
        if (!TzHaarMapGeometry.intersects(minX, maxX, minY, maxY)) {
            return false;
        }

        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState boundary = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState();
        // The region range is padded by 3 tiles. Rock walls are only taken within 1 tile of the
        // chunk, and boundary objects are limited by the footprint clamp.
        for (int regionX = Math.floorDiv(minX - 3, 64);
                regionX <= Math.floorDiv(maxX + 3, 64);
                regionX++) {
            for (int regionY = Math.floorDiv(minY - 3, 64);
                    regionY <= Math.floorDiv(maxY + 3, 64);
                    regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int x = regionX * 64 + location.localX();
                    int y = regionY * 64 + location.localY();
                    if (TzHaarMapGeometry.isRockWall(location.objectId())
                            && TzHaarMapGeometry.contains(x, y)
                            && location.plane() >= 0 && location.plane() < 4
                            && x >= minX - 1 && x <= maxX + 1 && y >= minY - 1 && y <= maxY + 1) {
                        OsrsMapData.ObjectProfile wall = data.object(location.objectId());
                        OsrsMapData.ObjectGeometry geometry = wall.geometryFor(location.type());
                        if (geometry != null
                                && geometry.voxels().length > 0
                                && hasCacheCollision(location.objectId(), wall, location.type(), geometry)) {
                            int width = (location.orientation() & 1) == 0 ? wall.sizeX() : wall.sizeY();
                            int depth = (location.orientation() & 1) == 0 ? wall.sizeY() : wall.sizeX();
                            placeModelCollision(
                                    chunk,
                                    chunkPos,
                                    x,
                                    y,
                                    width,
                                    depth,
                                    objectBaseY(data, location.plane(), x, y, width, depth),
                                    location.orientation(),
                                    geometry,
                                    false,
                                    wall.id(),
                                    false,
                                    false);
                            changed = true;
                        }
                    }
                    if (!TzHaarMapGeometry.isBoundary(location.objectId(), location.type(), location.plane(), x, y)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Boundary objects that are non-interactive (interactType 0) or hollow leave
                    // no column.
                    if (profile.interactType() == 0 || profile.hollow()) {
                        continue;
                    }
                    int width = (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY();
                    int depth = (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX();
                    int firstX = Math.max(chunkPos.getMinBlockX(), OsrsMapData.minecraftX(x));
                    int lastX = Math.min(chunkPos.getMaxBlockX(), OsrsMapData.minecraftX(x + width) - 1);
                    int firstZ = Math.max(chunkPos.getMinBlockZ(), OsrsMapData.minecraftZ(y + depth - 1));
                    int lastZ = Math.min(chunkPos.getMaxBlockZ(), OsrsMapData.minecraftZ(y) + 3 - 1);
                    for (int blockX = firstX; blockX <= lastX; blockX++) {
                        for (int blockZ = firstZ; blockZ <= lastZ; blockZ++) {
                            OsrsMapData.Tile tile = data.tileAt(0, OsrsMapData.osrsX(blockX),
                                    OsrsMapData.osrsY(blockZ)).orElse(null);
                            if (tile == null) {
                                continue;
                            }
                            int floor = terrainSurfaceYAtBlock(data, 0, blockX, blockZ, tile);
                            // This fills five cells, from floor to floor + 4. Cells outside the
                            // build height are skipped one by one instead of clamping the range.
                            for (int blockY = floor; blockY <= floor + 4; blockY++) {
                                if (blockY < chunk.getMinBuildHeight() || blockY >= chunk.getMaxBuildHeight()) {
                                    continue;
                                }
                                cursor.set(blockX, blockY, blockZ);
                                BlockState current = chunk.getBlockState(cursor);
                                // Unlike the underground pass, any collision block is overwritten
                                // here, including door cells, and water is never replaced.
                                if ((current.isAir() || current.is(Blocks.LIGHT)
                                        || current.is(ModBlocks.OSRS_MAP_COLLISION.get()))
                                        && !current.equals(boundary)) {
                                    chunk.setBlockState(cursor, boundary, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    private static boolean isWalkThroughRaidObject(int objectId) {
        return TobRaidFlow.isPassableBarrierObject(objectId)
                || objectId == 45135
                || ToaRewardRoom.isPassableSarcophagusSceneryObject(objectId)
                || isToaEntryObject(objectId);
    }

    private static boolean isToaEntryObject(int objectId) {
        return objectId == 15483
                || objectId == 45131
                || objectId == 45337
                || objectId == 45397
                || objectId == 45500
                || objectId == 46167;
    }

    private static boolean isDoubleSidedObject(
            OsrsMapData.ObjectProfile profile, int locationType, boolean underground) {
        return true;
    }

    private static boolean containsTranslucentVoxel(OsrsMapData.ObjectGeometry geometry) {
        for (long voxel : geometry.voxels()) {
            // Reads the three-bit field at bits 34-36. An empty voxel array gives false.
            if ((int) (voxel >>> 34 & 0b111L) == 4) return true;
        }
        return false;
    }

    private static boolean isNonBlockingVegetation(String objectName) {
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        // These are substring matches, so any name containing one of these words qualifies.
        return name.contains("bush")
                || name.contains("shrub")
                || name.contains("plant")
                || name.contains("flower")
                || name.contains("fern")
                || name.contains("grass")
                || name.contains("weed")
                || name.contains("mushroom")
                || name.contains("crop")
                || name.contains("stalk")
                || name.contains("thistle")
                || name.contains("reed")
                || name.contains("cattail")
                || name.contains("bramble")
                || name.contains("sapling")
                || name.contains("herb")
                || name.contains("nettle")
                || name.contains("heather");
    }

    private static boolean isClimbableObject(int objectId, String objectName) {
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        // Rope objects and ledge objects qualify by id. Every other object qualifies only by a
        // case-insensitive substring of its name.
        return OsrsMapData.isCoxRopeObject(objectId)
                || GrimstoneAccessRoutes.isLedgeObject(objectId)
                || name.contains("ladder")
                || name.contains("climbing rope")
                || name.contains("climbing vine")
                || name.contains("vine rope")
                || name.contains("rope climb");
    }

    private static boolean isStaircaseObject(int objectId, String objectName) {
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        return OsrsMapData.isToaNexusStairObject(objectId)
                || OsrsMapData.isTemporossPierStairObject(objectId)
                || name.contains("stair")
                || name.contains("steps");
    }

    private static boolean hasWalkableStairCollision(int objectId, String objectName) {
        return objectId == 31681 || OsrsMapData.isLumbridgeFrontStairObject(objectId)
                || isStaircaseObject(objectId, objectName);
    }

    private static boolean isContouredStair(
            OsrsMapData data, OsrsMapData.MapLocation location, OsrsMapData.ObjectProfile profile) {
        // Only ground-contoured decorations qualify. A stair id or name, or the listed model id,
        // then confirms it.
        if (!data.isGroundContouredDecoration(location.objectId(), location.type())) return false;
        if (hasWalkableStairCollision(location.objectId(), profile.name())) return true;
        for (int model : profile.modelIds()) {
            if (model == 36525) return true;
        }
        return false;
    }

    /**
     * Fills the two air cells above the reconstructed surface of each column in the footprint
     * with traversal blocks of the given plane.
     */
    private static boolean placeContouredStairClimb(
            ChunkAccess chunk, ChunkPos owner, OsrsMapData data, int plane,
            int anchorX, int anchorY, int width, int depth) {
        boolean changed = false;
        BlockState climb = ModBlocks.OSRS_MAP_TRAVERSAL.get().defaultBlockState()
                .setValue(OsrsMapTraversalBlock.PLANE, plane);
        // Columns outside the owning chunk are skipped, so a footprint that spans chunks is filled
        // piecewise by each chunk.
        for (int x = OsrsMapData.minecraftX(anchorX); x < OsrsMapData.minecraftX(anchorX + width); x++) {
            for (int z = OsrsMapData.minecraftZ(anchorY + depth - 1); z < OsrsMapData.minecraftZ(anchorY) + 3; z++) {
                if (!inside(owner, x, z)) continue;
                int floor = reconstructedSurfaceYAtBlock(data, plane, x, z);
                // Integer.MIN_VALUE marks a column with no reconstructed surface.
                if (floor == Integer.MIN_VALUE) continue;
                for (int y = floor + 1; y <= floor + 2; y++) {
                    if (y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) continue;
                    BlockPos pos = new BlockPos(x, y, z);
                    // Only air is replaced, so the two climb cells never overwrite collision or
                    // terrain.
                    if (chunk.getBlockState(pos).isAir()) {
                        chunk.setBlockState(pos, climb, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean repairMaritimeCollision(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // |= always evaluates the right side, so every pass runs even after an earlier one reports
        // a change.
        boolean changed = repairTemporossStairOverlays(chunk, chunkPos, data);
        changed |= repairModelCollision(chunk, chunkPos, data, null);
        if (!isTemporossArenaChunk(chunkPos)) {
            return changed;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                // Only columns inside the arena or its lobby get their terrain collision restored.
                if (!TemporossArena.containsMinecraftBlock(x, z)
                        && !TemporossArena.containsLobbyMinecraftBlock(x, z)) {
                    continue;
                }
                changed |= restoreTerrainCollisionColumn(chunk, data, cursor, x, z);
            }
        }
        return changed;
    }

    private static boolean repairTemporossStairOverlays(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (!isTemporossArenaChunk(chunkPos)) return false;
        // A region spans 64 tiles on each axis.
        int minRegionX = Math.floorDiv(OsrsMapData.osrsX(chunkPos.getMinBlockX()), 64);
        int maxRegionX = Math.floorDiv(OsrsMapData.osrsX(chunkPos.getMaxBlockX()), 64);
        // Z runs against OSRS Y, so the chunk's largest Z gives the smallest region Y, and the
        // smallest Z gives the largest.
        int minRegionY = Math.floorDiv(OsrsMapData.osrsY(chunkPos.getMaxBlockZ()), 64);
        int maxRegionY = Math.floorDiv(OsrsMapData.osrsY(chunkPos.getMinBlockZ()), 64);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int rx = minRegionX; rx <= maxRegionX; rx++) for (int ry = minRegionY; ry <= maxRegionY; ry++) {
            OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
            if (region == null) continue;
            for (OsrsMapData.MapLocation location : region.locations()) {
                if (!OsrsMapData.isTemporossPierStairObject(location.objectId()) || location.plane() != 0) continue;
                int tileX = rx * 64 + location.localX(), tileY = ry * 64 + location.localY();
                OsrsMapData.Tile upper = data.tileAt(1, tileX, tileY).orElse(null);
                // Stairs are cleared only where plane 1 above the stair tile has ground.
                if (upper == null || !data.hasGround(upper)) continue;
                int originX = OsrsMapData.minecraftX(tileX), originZ = OsrsMapData.minecraftZ(tileY);
                // Each OSRS tile covers 3x3 blocks, and only the blocks that fall inside this
                // chunk are touched.
                for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++) {
                    int x = originX + dx, z = originZ + dz;
                    if (!inside(chunkPos, x, z)) continue;
                    int topY = (int) Math.ceil(terrainMeshTopAtBlock(
                        data, 1, x, z, tileX, tileY, upper)) - 1;
                    int bottomY = terrainSupportStartY(data, 1, tileX, tileY);
                    // The column is clamped to the chunk's build height.
                    for (int y = Math.max(chunk.getMinBuildHeight(), bottomY);
                        y <= topY && y < chunk.getMaxBuildHeight(); y++) {
                        cursor.set(x, y, z);
                        BlockState current = chunk.getBlockState(cursor);
                        // Door and moved collision blocks are kept, even inside the stair column.
                        if (!current.is(ModBlocks.OSRS_MAP_COLLISION.get()) ||
                            current.getValue(OsrsMapCollisionBlock.DOOR) ||
                            current.getValue(OsrsMapCollisionBlock.MOVED)) continue;
                        int bounds = current.getValue(OsrsMapCollisionBlock.BOUNDS);
                        // Only generated terrain collision with these four bounds values is
                        // removed. This is the same set that repairMissingFluids treats as
                        // terrain.
                        if (bounds != 303 && bounds != 313 && bounds != 323 && bounds != 333) continue;
                        // A waterlogged block turns back into water rather than air, so the fluid
                        // stays where it was.
                        chunk.setBlockState(cursor, current.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                            ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean repairModelCollision(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, Set<BlockPos> repairedCells
    ) {
        // With no repaired cells, only maritime collision objects are rebuilt. With a set of
        // cells, every object is eligible, but doors and suppressed objects are skipped further
        // down.
        return repairModelCollision(
            chunk, chunkPos, data, repairedCells,
            repairedCells == null ? profile -> isMaritimeCollisionObject(profile.id(), profile) : null
        );
    }

    private static boolean repairVarrockRooftopPlanks(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        // Only objects with profile id 57691 are rebuilt.
        return repairModelCollision(chunk, chunkPos, data, null, profile -> profile.id() == 57691);
    }

    static boolean repairLumberYardFloors(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (!LumberYardFloors.contains(chunkPos)) return false;
        // The lumber yard floors are read from region 51,54 only, and each one is placed with a
        // 1x1 footprint whatever the profile size.
        OsrsMapData.RegionData region = data.region(51, 54).orElse(null);
        if (region == null) return false;
        boolean found = false;
        for (OsrsMapData.MapLocation location : region.locations()) {
            if (!LumberYardFloors.isFloor(location)) continue;
            OsrsMapData.ObjectProfile profile = data.object(location.objectId());
            OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
            if (geometry == null || geometry.voxels().length == 0) continue;
            int x = region.regionX() * 64 + location.localX();
            int y = region.regionY() * 64 + location.localY();
            placeModelCollision(
                chunk, chunkPos, x, y, 1, 1, objectBaseY(data, location.plane(), x, y, 1, 1),
                location.orientation(), geometry, false, profile.id(), false, false
            );
            found = true;
        }
        return found;
    }

    private static boolean repairModelCollision(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, Set<BlockPos> repairedCells,
        Predicate<OsrsMapData.ObjectProfile> objectFilter
    ) {
        // Clone room targets and legacy raid target chunks are never given model collision here.
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) return false;
        // The window is widened by 16 tiles on each side. This lets objects anchored outside this
        // chunk, whose models reach into it, still place their overlapping collision.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int minRegionX = Math.floorDiv(minOsrsX, 64), maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64), maxRegionY = Math.floorDiv(maxOsrsY, 64);
        boolean found = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    // Suppressed objects and planes outside 0..3 are skipped.
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())
                        || location.plane() < 0 || location.plane() > 3) continue;
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (isTerrainSupportedRampDecoration(location, anchorOsrsX, anchorOsrsY)
                        || (objectFilter != null && !objectFilter.test(profile))) continue;
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0
                        || !hasCacheCollision(location.objectId(), profile, location.type(), geometry))
                        continue;
                    // An odd orientation swaps the footprint axes, so a 2x3 object at orientation
                    // 1 covers 3 tiles by 2. The footprint is never allowed to drop below 1.
                    int width = Math.max(1,
                        (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1,
                        (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    // This is halved with floorDiv rather than / so that odd negative values round
                    // down. For example, -5 gives -3, where / would give -2.
                    int baseY = Math.floorDiv(objectBaseY2(
                        data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth
                    ), 2);
                    boolean door = isInteractiveDoor(profile)
                        || isRaidProgressionObject(location.objectId());
                    // A rebuild around fluid-repaired cells leaves doors and suppressed objects
                    // untouched.
                    if (repairedCells != null
                        && (door || OsrsMapData.isSuppressedStaticObject(profile.id()))) continue;
                    placeModelCollision(
                        chunk, chunkPos, anchorOsrsX, anchorOsrsY, width, depth,
                        baseY, location.orientation(), geometry, door, profile.id(),
                        OsrsDoorSwing.opensPositive(profile.rotated()),
                        requiresFullBlockModelCollision(location.objectId(), profile),
                        OsrsMapData.minecraftX(anchorOsrsX) + width * 3 / 2.0,
                        OsrsMapData.minecraftZ(anchorOsrsY) + 3 - depth * 3 / 2.0,
                        repairedCells
                    );
                    found = true;
                }
            }
        }
        return found;
    }

    private static boolean repairDukeVentCollision(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) return false;
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // Chunks whose widened window misses the vent grid return before any region is scanned.
        if (!DukeVentCollision.intersectsVentGrid(minOsrsX, minOsrsY, maxOsrsX, maxOsrsY)) return false;
        int minRegionX = Math.floorDiv(minOsrsX, 64), maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64), maxRegionY = Math.floorDiv(maxOsrsY, 64);
        boolean found = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++)
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (!DukeVentCollision.isVentObject(location.objectId())) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0) continue;
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    // The rotation is masked to 0..3 for the footprint, while placeModelCollision
                    // still receives the raw orientation.
                    int rotation = location.orientation() & 3;
                    int width = Math.max(1, (rotation & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (rotation & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    int baseY = objectBaseY(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
                    placeModelCollision(
                        chunk, chunkPos, anchorOsrsX, anchorOsrsY, width, depth, baseY,
                        location.orientation(), geometry, false, profile.id(), false, true
                    );
                    found = true;
                }
            }
        return found;
    }

    private static boolean repairUnderwaterTerrain(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        boolean changed = OsrsUnderwaterTerrain.build(chunk, data, true);
        if (changed) {
            // Rebuild maritime model collision after the underwater terrain changed.
            repairMaritimeCollision(chunk, chunkPos, data);
        }
        return changed;
    }

    private static boolean repairWaterloggedCollision(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Swamp and lava tiles are filled and their collision rebuilt first, so the waterlogging
        // below sees the final blocks.
        boolean changed = repairMissingFluids(chunk, chunkPos, data);
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            int osrsX = OsrsMapData.osrsX(x);
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                int osrsY = OsrsMapData.osrsY(z);
                for (int plane = 0; plane < 4; plane++) {
                    OsrsMapData.Tile source = data.tileAt(plane, osrsX, osrsY).orElse(null);
                    if (source == null || !data.isContinuousWater(plane, osrsX, osrsY)) continue;
                    if (plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) continue;
                    // Surface water tiles are left out of this pass.
                    if (OsrsUnderwaterTerrain.isSurfaceWater(data, plane, osrsX, osrsY)) continue;
                    int surfaceY = terrainSurfaceYAtBlock(data, plane, x, z, source);
                    int bedY = waterBedY(
                        data, plane, osrsX, osrsY, surfaceY, waterBedMinimumY(data, plane, osrsX, osrsY)
                    );
                    changed |= placeWaterBed(
                        chunk,
                        cursor,
                        data,
                        plane,
                        x,
                        bedY,
                        z,
                        data.isSwampWater(source)
                            ? Blocks.MUD.defaultBlockState()
                            : waterBedState(data, plane, osrsX, osrsY, x, z, source)
                    );
                    for (int y = bedY + 1; y <= surfaceY; y++) {
                        cursor.set(x, y, z);
                        BlockState state = chunk.getBlockState(cursor);
                        // Only collision blocks that are not yet waterlogged are changed, so
                        // changed reports real writes only.
                        if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get()) ||
                            state.getValue(OsrsMapCollisionBlock.WATERLOGGED)) continue;
                        chunk.setBlockState(cursor, state.setValue(OsrsMapCollisionBlock.WATERLOGGED, true), false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /*
     * Fills swamp water and lava tiles in this chunk, replacing generated terrain
     * collision in the fluid column, places the bed below, and then rebuilds the
     * model collision around the cells that were changed.
     */
    private static boolean repairMissingFluids(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        if (cloneRoomForTargetChunk(chunkPos) != null
            || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        // Holds every cell this pass rewrote. The cells are stored as immutable copies because
        // cursor is one mutable position that keeps moving.
        Set<BlockPos> repairedCells = new HashSet<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++)
        for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
            int tx = OsrsMapData.osrsX(x), ty = OsrsMapData.osrsY(z);
            for (int plane = 0; plane < 4; plane++) {
                OsrsMapData.Tile tile = data.tileAt(plane, tx, ty).orElse(null);
                if (tile == null
                    || (!data.isSwampWaterAt(plane, tx, ty, tile) && !data.isLava(tile))
                    || (plane > 0
                        && !data.shouldMaterializeUpperPlane(plane, tx, ty))) {
                    continue;
                }
                boolean lava = data.isLava(tile);
                int surface = fluidSurfaceY(data, plane, tx, ty, lava);
                int bed = lava ? lavaBedY(data, plane, tx, ty, surface)
                    : waterBedY(
                        data, plane, tx, ty, surface,
                        waterBedMinimumY(data, plane, tx, ty));
                // oldTop is the top of the terrain mesh before the fluid was added. The loop runs
                // to the higher of it and the surface, so terrain poking above the fluid is
                // cleared. For example, with surface 10 and oldTop 12, terrain at y 11 and 12
                // becomes air.
                int oldTop = (int) Math.ceil(terrainMeshTopAtBlock(
                    data, plane, x, z, tx, ty, tile)) - 1;
                for (int y = bed + 1; y <= Math.max(surface, oldTop); y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    boolean terrain = current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                        && !current.getValue(OsrsMapCollisionBlock.DOOR)
                        && !current.getValue(OsrsMapCollisionBlock.MOVED)
                        && switch ((int) current.getValue(OsrsMapCollisionBlock.BOUNDS)) {
                            case 303, 313, 323, 333 -> true;
                            default -> false;
                        };
                    // Only generated terrain collision is overwritten, plus air at or below the
                    // surface. Doors, moved blocks and anything else in the column stay as they
                    // are.
                    if (terrain || (current.isAir() && y <= surface)) {
                        chunk.setBlockState(cursor, y <= surface
                            ? (lava ? Blocks.LAVA : Blocks.WATER).defaultBlockState()
                            : Blocks.AIR.defaultBlockState(), false);
                        repairedCells.add(cursor.immutable());
                    }
                }
                if (lava) {
                    // Lava gets its own column. Water gets a mud bed unless it is surface water.
                    placeLavaColumn(
                        chunk, cursor, data, plane, tx, ty, x, z, 0);
                } else if (!OsrsUnderwaterTerrain.isSurfaceWater(
                    data, plane, tx, ty)) {
                    placeWaterBed(
                        chunk, cursor, data, plane, x, bed, z,
                        Blocks.MUD.defaultBlockState());
                }
            }
        }
        // If no cell was rewritten, there is no model collision rebuild and the result is false.
        if (repairedCells.isEmpty()) return false;
        repairModelCollision(chunk, chunkPos, data, repairedCells);
        return true;
    }

    /*
     * Removes water from the Slayer Tower approach tiles, un-waterlogs their
     * collision blocks, and places terrain collision on top.
     */
    private static boolean repairSlayerTowerApproach(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            int osrsX = OsrsMapData.osrsX(x);
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                int osrsY = OsrsMapData.osrsY(z);
                // Only ground-plane approach tiles are handled.
                if (!OsrsMapData.isSlayerTowerApproach(0, osrsX, osrsY)) continue;
                OsrsMapData.Tile tile = data.tileAt(0, osrsX, osrsY).orElse(null);
                if (tile == null) continue;
                double terrainTop = terrainMeshTopAtBlock(
                    data, 0, x, z, osrsX, osrsY, tile);
                int supportStartY = terrainSupportStartY(data, 0, osrsX, osrsY);
                // The column is cleared up to the floor of the mesh top, and collision is placed
                // on top afterwards.
                int topBlockY = (int) Math.floor(terrainTop);
                for (int y = supportStartY; y <= topBlockY; y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    if (current.is(Blocks.WATER)) {
                        chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                        changed = true;
                    } else if (current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                        && current.getValue(OsrsMapCollisionBlock.WATERLOGGED)) {
                        chunk.setBlockState(cursor, current.setValue(OsrsMapCollisionBlock.WATERLOGGED, false), false);
                        changed = true;
                    }
                }
                changed |= placeTerrainCollisionTop(chunk, cursor, x, z, terrainTop, supportStartY);
            }
        }
        return changed;
    }

    // Lava beds sit two blocks below the surface; on upper planes the terrain
    // support start may raise the bed to at most one block below the surface.
    private static int lavaBedY(OsrsMapData data, int plane, int x, int y, int surface) {
        // For example, on an upper plane with surface 20, support start 19 gives a bed at 19 and
        // support start 12 gives 18.
        return plane > 0
            ? Math.min(surface - 1, Math.max(surface - 2,
                terrainSupportStartY(data, plane, x, y)))
            : surface - 2;
    }

    /*
     * On underground ground-plane tiles, also fills the block under the bed with
     * terrain support and replaces cave backing at y = -33; then places the bed.
     */
    private static boolean placeWaterBed(
        ChunkAccess chunk, BlockPos.MutableBlockPos cursor, OsrsMapData data,
        int plane, int x, int y, int z, BlockState bed
    ) {
        boolean changed = false;
        if (plane == 0 && data.isUndergroundMapCoordinate(OsrsMapData.osrsX(x), OsrsMapData.osrsY(z))) {
            // The block under the bed is only touched when it lies above the minimum build height.
            if (y > chunk.getMinBuildHeight()) {
                cursor.set(x, y - 1, z);
                BlockState support = chunk.getBlockState(cursor);
                // Only air or water under the bed is replaced with terrain support.
                if (support.isAir() || support.is(Blocks.WATER)) {
                    chunk.setBlockState(cursor, terrainSupportState(bed), false);
                    changed = true;
                }
            }
            cursor.set(x, y, z);
            BlockState current = chunk.getBlockState(cursor);
            // isBound is checked before get(), so an unregistered backing block is simply skipped.
            if (y == -33 && ModBlocks.OSRS_CAVE_BACKING.isBound()
                && current.is(ModBlocks.OSRS_CAVE_BACKING.get())) {
                chunk.setBlockState(cursor, bed, false);
                changed = true;
            }
        }
        // placeFluidBed is called first so it always runs; with changed on the left of ||, a true
        // value from the support or backing step would skip placing the bed.
        return placeFluidBed(chunk, cursor, x, y, z, bed) || changed;
    }

    private static boolean placeFluidBed(
        ChunkAccess chunk, BlockPos.MutableBlockPos cursor, int x, int y, int z,
        BlockState bed
    ) {
        cursor.set(x, y, z);
        BlockState current = chunk.getBlockState(cursor);
        // Generated terrain here means full-bounds collision that is neither a door nor moved.
        boolean generated = current.is(ModBlocks.OSRS_MAP_COLLISION.get())
            && ((int) current.getValue(OsrsMapCollisionBlock.BOUNDS)) == 333
            && !current.getValue(OsrsMapCollisionBlock.DOOR)
            && !current.getValue(OsrsMapCollisionBlock.MOVED);
        // The bed replaces only air, fluid or generated terrain. Anything else is kept and the
        // result is false.
        if (!current.isAir() && !current.is(Blocks.WATER) && !current.is(Blocks.LAVA) && !generated) {
            return false;
        }
        chunk.setBlockState(cursor, bed, false);
        return true;
    }

    private static boolean placeLavaColumn(ChunkAccess chunk, BlockPos.MutableBlockPos cursor,
                                           OsrsMapData data, int plane, int tileX, int tileY,
                                           int x, int z, int yOffset) {
        int surface = fluidSurfaceY(data, plane, tileX, tileY, true);
        // lavaBedY takes the unshifted surface, so the offset is added to the surface only on the
        // next line. The bed is clamped to the build floor.
        int bed = Math.max(chunk.getMinBuildHeight(), lavaBedY(data, plane, tileX, tileY, surface) + yOffset);
        surface += yOffset;
        boolean changed = placeFluidBed(chunk, cursor, x, bed, z, Blocks.BASALT.defaultBlockState());
        for (int y = bed; y <= surface && y < chunk.getMaxBuildHeight(); y++) {
            cursor.set(x, y, z);
            BlockState current = chunk.getBlockState(cursor);
            // Only air or lava is replaced, so any other block inside the column stays.
            if (current.isAir() || current.is(Blocks.LAVA)) {
                // The bed block is basalt and the rest is lava. Example: bed 60 and surface 63
                // give basalt at 60 and lava at 61–63.
                BlockState target = (y == bed ? Blocks.BASALT : Blocks.LAVA).defaultBlockState();
                // No write happens when the block already matches, so the result reports only real
                // edits.
                if (!current.equals(target)) {
                    chunk.setBlockState(cursor, target, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Repairs terrain, water bed and lava collision for every tile of the chunk,
     * or for the Chambers clone room mapped onto it, and rebuilds traversal when
     * anything changed.
     */
    private static boolean repairTerrainFoundations(ChunkAccess chunk, ChunkPos chunkPos,
                                                    OsrsMapData data) {
        // A clone room takes precedence over normal tiles, and legacy target chunks are left
        // untouched.
        CoxRaidLayout.Room cloneRoom = cloneRoomForTargetChunk(chunkPos);
        if (cloneRoom != null) {
            boolean changed = repairCoxTerrainFoundations(chunk, chunkPos, data, cloneRoom);
            if (changed) {
                buildCoxCloneTraversal(chunk, chunkPos, data, cloneRoom);
            }
            return changed;
        }
        if (CoxRaidLayout.isLegacyTargetChunk(chunkPos)) return false;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = repairBrimhavenFloor(chunk, chunkPos, data);

        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            int osrsX = OsrsMapData.osrsX(x);
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                int osrsY = OsrsMapData.osrsY(z);
                // Source template coordinates are skipped here. Their terrain is placed through
                // the clone rooms mapped from them.
                if (CoxRaidLayout.isSourceTemplateCoordinate(osrsX, osrsY)) continue;
                for (int plane = 0; plane < 4; plane++) {
                    OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
                    // && binds tighter than ||, so this skips missing tiles on every plane but
                    // Lumbridge underground coordinates only above plane 0.
                    if (tile == null || plane > 0
                            && OsrsMapData.isLumbridgeUndergroundCoordinate(osrsX, osrsY)) {
                        continue;
                    }
                    boolean water = data.isContinuousWater(plane, osrsX, osrsY);
                    // The shouldMaterializeUpperPlane test sits outside the negated group: a
                    // column needs ground, water, a ramp or a floor tile, and on planes above 0 it
                    // must also pass that test.
                    if (!(data.hasGround(tile) || water
                            || KeldagrimBlastFurnace.isRampTile(plane, osrsX, osrsY)
                            || HamHideoutPlatform.isFloorTile(plane, osrsX, osrsY))
                            || plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) {
                        continue;
                    }
                    // Lava is checked before water, so a lava tile gets a lava column even where
                    // the water is continuous.
                    if (data.isLava(tile)) {
                        changed |= placeLavaColumn(chunk, cursor, data, plane, osrsX, osrsY, x, z, 0);
                    } else if (water && OsrsUnderwaterTerrain.isSurfaceWater(data, plane, osrsX, osrsY)) {
                        // Surface water gets no bed collision here.
                    } else if (water) {
                        int surfaceY = terrainSurfaceYAtBlock(data, plane, x, z, tile);
                        int bedY = waterBedY(data, plane, osrsX, osrsY, surfaceY,
                                waterBedMinimumY(data, plane, osrsX, osrsY));
                        changed |= placeTerrainCollision(chunk, cursor, x, bedY, z, 4);
                    } else {
                        // Leftover fill is cleared before this column's mesh collision is placed.
                        if (plane == 0 && data.isSurfaceMapCoordinate(osrsX, osrsY)) {
                            changed |= clearLegacySurfaceFillColumn(
                                    chunk, cursor, x, z,
                                    terrainMeshTopAtBlock(
                                            data, plane, x, z, osrsX, osrsY, tile));
                        }
                        changed |= placeTerrainMeshCollision(
                                chunk, cursor, data, plane, x, z, osrsX, osrsY, tile);
                    }
                }
            }
        }
        // Traversal is rebuilt only when a block changed.
        if (changed) {
            buildTraversal(chunk, chunkPos, data);
        }
        return changed;
    }

    /**
     * Restores terrain collision across the Ungael landing area on plane 0.
     */
    private static boolean repairUngaelLandingFloor(ChunkAccess chunk, ChunkPos chunkPos,
                                                    OsrsMapData data) {
        if (!touchesUngaelLanding(chunkPos)) return false;
        // These bounds repeat those in touchesUngaelLanding and must match them. The -1 and +2
        // make the ranges inclusive.
        int minimumX = OsrsMapData.minecraftX(2276);
        int maximumX = OsrsMapData.minecraftX(2279) - 1;
        int minimumZ = OsrsMapData.minecraftZ(4036);
        int maximumZ = OsrsMapData.minecraftZ(4034) + 2;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        // The loops cover only where the landing overlaps this chunk.
        for (int x = Math.max(minimumX, chunkPos.getMinBlockX());
             x <= Math.min(maximumX, chunkPos.getMaxBlockX()); x++) {
            for (int z = Math.max(minimumZ, chunkPos.getMinBlockZ());
                 z <= Math.min(maximumZ, chunkPos.getMaxBlockZ()); z++) {
                int osrsX = OsrsMapData.osrsX(x);
                int osrsY = OsrsMapData.osrsY(z);
                OsrsMapData.Tile tile = data.tileAt(0, osrsX, osrsY).orElse(null);
                // Missing, groundless and continuously watered tiles get no collision.
                if (tile == null || !data.hasGround(tile)
                        || data.isContinuousWater(0, osrsX, osrsY)) continue;
                double top = terrainMeshTopAtBlock(data, 0, x, z, osrsX, osrsY, tile);
                changed |= placeTerrainCollisionTop(
                        chunk, cursor, x, z, top,
                        terrainSupportStartY(data, 0, osrsX, osrsY));
            }
        }
        return changed;
    }

    private static boolean touchesUngaelLanding(ChunkPos chunkPos) {
        int minimumX = OsrsMapData.minecraftX(2276);
        int maximumX = OsrsMapData.minecraftX(2279) - 1;
        int minimumZ = OsrsMapData.minecraftZ(4036);
        int maximumZ = OsrsMapData.minecraftZ(4034) + 2;
        return chunkPos.getMaxBlockX() >= minimumX && chunkPos.getMinBlockX() <= maximumX
                && chunkPos.getMaxBlockZ() >= minimumZ && chunkPos.getMinBlockZ() <= maximumZ;
    }

    /**
     * Clears leftover surface fill between y 48 and the terrain top, but only
     * when the column shows base bedrock or at least four fill blocks.
     */
    private static boolean clearLegacySurfaceFillColumn(
            ChunkAccess chunk, BlockPos.MutableBlockPos cursor, int x, int z, double terrainTop) {
        int firstY = Math.max(chunk.getMinBuildHeight(), 48);
        // Example: a terrain top of 63.2 gives lastY 64, so y 48 through 64 is scanned.
        int lastY = Math.min(chunk.getMaxBuildHeight() - 1, (int) Math.ceil(terrainTop));
        // A terrain top below y 48 leaves an empty range.
        if (lastY < firstY) return false;
        int legacyBlocks = 0;
        boolean hasBaseBedrock = false;
        for (int y = firstY; y <= lastY; y++) {
            cursor.set(x, y, z);
            BlockState state = chunk.getBlockState(cursor);
            if (isLegacySurfaceFillBlock(state)) {
                legacyBlocks++;
                hasBaseBedrock |= state.is(Blocks.BEDROCK) && y <= 50;
            }
        }
        // Nothing is cleared unless the column has bedrock at y 50 or below or at least four fill
        // blocks. Example: three stone blocks and no bedrock leave the column as it is.
        if (!hasBaseBedrock && legacyBlocks < 4) return false;
        boolean changed = false;
        for (int y = firstY; y <= lastY; y++) {
            cursor.set(x, y, z);
            if (isLegacySurfaceFillBlock(chunk.getBlockState(cursor))) {
                chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Water counts as fill, so flooded leftovers are cleared too.
     */
    private static boolean isLegacySurfaceFillBlock(BlockState state) {
        return state.is(Blocks.BEDROCK) || state.is(Blocks.STONE) || state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.SAND)
                || state.is(Blocks.SANDSTONE) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.WATER);
    }

    /**
     * This mirrors the main loop but reads tiles from the room's source plane and coordinates and
     * lifts every height by the room's offset.
     */
    private static boolean repairCoxTerrainFoundations(ChunkAccess chunk, ChunkPos chunkPos,
                                                       OsrsMapData data, CoxRaidLayout.Room room) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int yOffset = room.yOffset(data);
        boolean changed = false;
        for (int targetX = chunkPos.getMinBlockX(); targetX <= chunkPos.getMaxBlockX(); targetX++) {
            for (int targetZ = chunkPos.getMinBlockZ(); targetZ <= chunkPos.getMaxBlockZ(); targetZ++) {
                int sourceWorldX = room.sourceWorldX(targetX, targetZ);
                int sourceWorldZ = room.sourceWorldZ(targetX, targetZ);
                int sourceX = OsrsMapData.osrsX(sourceWorldX);
                int sourceY = OsrsMapData.osrsY(sourceWorldZ);
                OsrsMapData.Tile tile = data.tileAt(room.sourcePlane(), sourceX, sourceY).orElse(null);
                if (tile == null) {
                    continue;
                }
                boolean water = data.isContinuousWater(room.sourcePlane(), sourceX, sourceY);
                if (!(data.hasGround(tile) || water)) {
                    continue;
                }
                if (data.isLava(tile)) {
                    changed |= placeLavaColumn(chunk, cursor, data, room.sourcePlane(), sourceX,
                            sourceY, targetX, targetZ, yOffset);
                } else if (water) {
                    // The surface and the minimum bed both take the offset, so the bed is found in
                    // target heights.
                    int surfaceY = terrainSurfaceYAtBlock(data, room.sourcePlane(), sourceWorldX,
                            sourceWorldZ, tile) + yOffset;
                    int bedY = waterBedY(data, room.sourcePlane(), sourceX, sourceY, surfaceY,
                            waterBedMinimumY(data, room.sourcePlane(), sourceX, sourceY) + yOffset);
                    changed |= placeTerrainCollision(chunk, cursor, targetX, bedY, targetZ, 4);
                } else {
                    changed |= placeCoxCloneTerrainMeshCollision(chunk, cursor, data, room, targetX, targetZ,
                            sourceWorldX, sourceWorldZ, sourceX, sourceY, tile, yOffset);
                }
            }
        }
        return changed;
    }

    /**
     * Rebuilds model collision for walkable stair objects near the chunk,
     * clearing stairwell covers and stale treads around them first.
     */
    private static boolean repairWalkableStairCollision(ChunkAccess chunk, ChunkPos chunkPos,
                                                        OsrsMapData data) {
        // A 16-tile margin brings in objects anchored outside the chunk whose shape may reach into
        // it.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        // OSRS y runs opposite to block z, so the chunk's highest z gives the lowest OSRS y.
        // Ungael's bounds follow the same rule.
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // floorDiv keeps negative coordinates in the right 64-tile region.
        int minRegionX = Math.floorDiv(minOsrsX, 64);
        int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64);
        int maxRegionY = Math.floorDiv(maxOsrsY, 64);
        boolean found = false;
        // Cleared positions are gathered across every stair, so each column's terrain is restored
        // once after all stairs are handled.
        Set<BlockPos> clearedCovers = new HashSet<>();
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (OsrsMapData.isTerrainIntegratedStairObject(
                            location.objectId(), anchorOsrsX, anchorOsrsY,
                            location.plane())) continue;
                    if (data.isGroundContouredDecoration(location.objectId(), location.type())) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!hasWalkableStairCollision(location.objectId(), profile.name())) continue;
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0
                            || !hasCacheCollision(location.objectId(), profile, location.type(), geometry)) {
                        continue;
                    }
                    // Odd orientations swap sizeX and sizeY, and each side is at least 1. Example:
                    // a 2×3 profile at orientation 1 gives width 3 and depth 2.
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    int baseY = objectBaseY(data, location.plane(), anchorOsrsX, anchorOsrsY,
                            width, depth);
                    // Order matters. Covers are cleared and stale treads removed before model
                    // collision is placed, so the fresh collision is not erased by that clearing.
                    clearStairwellCoverCollision(chunk, chunkPos, location.objectId(), anchorOsrsX,
                            anchorOsrsY, width, depth, baseY, location.orientation(), clearedCovers);
                    restoreStairTreads(chunk, chunkPos, anchorOsrsX, anchorOsrsY, width, depth,
                            baseY, location.orientation(), geometry);
                    placeModelCollision(chunk, chunkPos, anchorOsrsX, anchorOsrsY, width, depth,
                            baseY, location.orientation(), geometry, false, profile.id(),
                            false, false);
                    found = true;
                }
            }
        }
        // Terrain restore and the object asset rebuild run only when a cover was actually cleared.
        if (!clearedCovers.isEmpty()) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (BlockPos pos : clearedCovers) {
                restoreTerrainCollisionColumn(chunk, data, cursor, pos.getX(), pos.getZ());
            }
            buildObjectAssets(chunk, chunkPos, data);
        }
        // The result reports whether any qualifying stair was found, not whether a block changed.
        return found;
    }

    private static void clearStairwellCoverCollision(ChunkAccess chunk, ChunkPos owner, int objectId,
                                                     int anchorX, int anchorY, int width, int depth,
                                                     int baseY, int rotation,
                                                     Set<BlockPos> cleared) {
        // Only these three object ids have covers cleared.
        if (objectId != 11799 && objectId != 32646 && objectId != 26017) {
            return;
        }
        // A base outside the build height clears nothing.
        if (baseY < chunk.getMinBuildHeight() || baseY >= chunk.getMaxBuildHeight()) {
            return;
        }
        // This origin matches restoreStairTreads and must change with it. Example: width 2 puts
        // the x origin 3.0 past the anchor block.
        double ox = OsrsMapData.minecraftX(anchorX) + width * 1.5D;
        double oz = OsrsMapData.minecraftZ(anchorY) + 1.5D - (depth - 1) * 1.5D;
        // Object 26017 scans z from -3 to 6, and the other two scan -2 to 4. x always spans -2 to
        // 4.
        int minZ = objectId == 26017 ? -3 : -2;
        int maxZ = objectId == 26017 ? 6 : 4;
        for (int localX = -2; localX <= 4; localX++) {
            for (int localZ = minZ; localZ <= maxZ; localZ++) {
                // Shifting by 1 before rotating makes the quarter turns pivot about local (1, 1).
                double vx = localX - 1D;
                double vz = localZ - 1D;
                // rotation & 3 wraps any value to a quarter turn. Example: turn 1 maps (vx, vz) =
                // (2, 0) to (0, 2).
                double tx = switch (rotation & 3) {
                    case 1 -> -vz;
                    case 2 -> -vx;
                    case 3 -> vz;
                    default -> vx;
                };
                double tz = switch (rotation & 3) {
                    case 1 -> vx;
                    case 2 -> -vz;
                    case 3 -> -vx;
                    default -> vz;
                };
                BlockPos pos = BlockPos.containing(ox + tx, baseY, oz + tz);
                if (!inside(owner, pos.getX(), pos.getZ())) continue;
                BlockState state = chunk.getBlockState(pos);
                // Only non-door collision blocks are removed. A waterlogged one becomes water, not
                // air.
                if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                        || state.getValue(OsrsMapCollisionBlock.DOOR)) {
                    continue;
                }
                chunk.setBlockState(pos, state.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                        ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), false);
                cleared.add(pos);
            }
        }
    }

    private static void restoreStairTreads(ChunkAccess chunk, ChunkPos owner, int anchorX,
                                           int anchorY, int width, int depth, int baseY,
                                           int rotation, OsrsMapData.ObjectGeometry geometry) {
        double ox = OsrsMapData.minecraftX(anchorX) + width * 1.5D;
        double oz = OsrsMapData.minecraftZ(anchorY) + 1.5D - (depth - 1) * 1.5D;
        for (long voxel : geometry.voxels()) {
            // Voxels pack x in bits 0–11 and z in bits 12–23, each biased by 2048, and y in bits
            // 24–33 biased by 512. Example: an x field of 2050 gives 2 - 2048 + 2048... that is,
            // 2, then minus 1 gives vx = 1, the same shift the cover scan uses.
            double vx = (int) (voxel & 0xFFFL) - 2048 - 1D;
            double vz = (int) ((voxel >>> 12) & 0xFFFL) - 2048 - 1D;
            int vy = (int) ((voxel >>> 24) & 0x3FFL) - 512;
            double tx = switch (rotation & 3) {
                case 1 -> -vz;
                case 2 -> -vx;
                case 3 -> vz;
                default -> vx;
            };
            double tz = switch (rotation & 3) {
                case 1 -> vx;
                case 2 -> -vz;
                case 3 -> -vx;
                default -> vz;
            };
            BlockPos pos = BlockPos.containing(ox + tx, baseY + vy, oz + tz);
            if (!inside(owner, pos.getX(), pos.getZ())
                    || pos.getY() < chunk.getMinBuildHeight()
                    || pos.getY() >= chunk.getMaxBuildHeight()) {
                continue;
            }
            BlockState current = chunk.getBlockState(pos);
            // Only traversal blocks without LINK are removed. Linked ones stay.
            if (current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                    && !current.getValue(OsrsMapTraversalBlock.LINK)) {
                chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
            }
        }
    }

    /**
     * Clears collision inside object 45135, objects accepted by isToaEntryObject, and passable
     * reward displays around this chunk. Returns true if any block in the chunk changed.
     */
    private static boolean repairToaPassageCollision(
        final ChunkAccess chunk,
        final ChunkPos chunkPos,
        final OsrsMapData data
    ) {
        // The window is padded by 16 tiles each way, so multi-tile objects anchored in
        // neighbouring tiles whose voxels reach into this chunk are still visited. Tile Y runs
        // opposite to block Z, so the largest Z gives the smallest Y.
        final int minLocalX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        final int maxLocalX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        final int minLocalY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        final int maxLocalY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // Regions are 64 tiles square. floorDiv keeps negative tile coordinates in the region
        // below instead of rounding toward zero.
        final int minRegionX = Math.floorDiv(minLocalX, 64);
        final int maxRegionX = Math.floorDiv(maxLocalX, 64);
        final int minRegionY = Math.floorDiv(minLocalY, 64);
        final int maxRegionY = Math.floorDiv(maxLocalY, 64);
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;

        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    final boolean passableRewardDisplay =
                        ToaRewardRoom.isPassableSarcophagusSceneryObject(location.objectId());
                    if (location.objectId() != 45135
                        && !isToaEntryObject(location.objectId())
                        && !passableRewardDisplay) {
                        continue;
                    }
                    // Absolute tile coordinates: region 48 with local X 10 gives tile 3082.
                    final int localX = region.regionX() * 64 + location.localX();
                    final int localY = region.regionY() * 64 + location.localY();
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    final OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0) {
                        continue;
                    }
                    // Only the low two bits count, giving orientations 0 to 3.
                    final int orientation = location.orientation() & 3;
                    // Odd orientations swap the footprint's X and Y sizes. Math.max keeps a
                    // profile size of zero from collapsing the footprint.
                    final int rotatedSizeX = Math.max(1, (orientation & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int rotatedSizeY = Math.max(1, (orientation & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    final int baseHeight = objectBaseY(
                        data,
                        location.plane(),
                        localX,
                        localY,
                        rotatedSizeX,
                        rotatedSizeY
                    );
                    // This is the footprint centre. Each tile spans three blocks, so X moves by
                    // 1.5 per tile of width. Z starts at the middle of the anchor tile and moves
                    // toward negative Z as the footprint grows, so rotatedSizeY = 3 gives
                    // minecraftZ(localY) - 1.5.
                    final double cornerX = OsrsMapData.minecraftX(localX) + rotatedSizeX * 3 / 2.0;
                    final double cornerZ = OsrsMapData.minecraftZ(localY) + 1.5
                        - (rotatedSizeY - 1) * 3 / 2.0;

                    for (int voxelIndex = 0; voxelIndex < geometry.voxels().length; voxelIndex++) {
                        final long voxel = geometry.voxels()[voxelIndex];
                        // Voxels are packed into a long. Bits 0-11 hold X and bits 12-23 hold Z,
                        // each biased by 2048, and bits 24-33 hold height biased by 512. A raw X
                        // field of 2050 gives offset 2, and the ranges are -2048..2047 and
                        // -512..511.
                        final int voxelX = (int) (voxel & 0xFFFL) - 2048;
                        final int voxelZ = (int) ((voxel >>> 12) & 0xFFFL) - 2048;
                        final int voxelHeight = (int) ((voxel >>> 24) & 0x3FFL) - 512;
                        // Shifts voxel indices so that voxel 1 sits on the tile's centre line,
                        // which is the point rotated about below.
                        double localVoxelX = voxelX + 0.5 - 1.5;
                        double localVoxelZ = voxelZ + 0.5 - 1.5;
                        double rotatedVoxelX;
                        double rotatedVoxelZ;
                        // Each orientation step is a quarter turn about the footprint centre.
                        // Orientation 1 maps (x, z) to (-z, x), and orientation 2 negates both.
                        switch (orientation) {
                            case 1 -> {
                                rotatedVoxelX = -localVoxelZ;
                                rotatedVoxelZ = localVoxelX;
                            }
                            case 2 -> {
                                rotatedVoxelX = -localVoxelX;
                                rotatedVoxelZ = -localVoxelZ;
                            }
                            case 3 -> {
                                rotatedVoxelX = localVoxelZ;
                                rotatedVoxelZ = -localVoxelX;
                            }
                            default -> {
                                rotatedVoxelX = localVoxelX;
                                rotatedVoxelZ = localVoxelZ;
                            }
                        }
                        final int blockX = (int) Math.floor(cornerX + rotatedVoxelX);
                        final int blockY = baseHeight + voxelHeight;
                        final int blockZ = (int) Math.floor(cornerZ + rotatedVoxelZ);
                        // Only cells inside this chunk are written.
                        if (!inside(chunkPos, blockX, blockZ)) {
                            continue;
                        }

                        // Voxels past the end of collisionBounds fall back to 333. The value is
                        // then rotated with the object, like its voxel.
                        final int packedBounds = voxelIndex < geometry.collisionBounds().length
                            ? geometry.collisionBounds()[voxelIndex]
                            : 333;
                        final int bounds = rotateCollisionBounds(packedBounds, orientation);
                        cursor.set(blockX, blockY, blockZ);
                        final BlockState current = chunk.getBlockState(cursor);
                        // Only plain collision cells are rewritten; door and moved cells keep
                        // their state.
                        if (!current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            || current.getValue(OsrsMapCollisionBlock.DOOR)
                            || current.getValue(OsrsMapCollisionBlock.MOVED)) {
                            continue;
                        }
                        // Reward displays keep only the terrain collision beneath them;
                        // other passages drop cells whose bounds match the object's voxel.
                        final BlockState replacement;
                        if (passableRewardDisplay) {
                            final int terrainBounds = terrainCollisionBoundsAt(
                                reconstructedCollisionTopAtBlock(
                                    data,
                                    location.plane(),
                                    blockX,
                                    blockZ
                                ),
                                blockY
                            );
                            // A negative terrainBounds means the terrain has no collision at this
                            // height. The cell then becomes water if it was waterlogged, and air
                            // otherwise.
                            replacement = terrainBounds >= 0
                                ? ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                                .setValue(OsrsMapCollisionBlock.BOUNDS, terrainBounds)
                                .setValue(
                                    OsrsMapCollisionBlock.WATERLOGGED,
                                    current.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                                )
                                : current.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                                ? Blocks.WATER.defaultBlockState()
                                : Blocks.AIR.defaultBlockState();
                        } else if (current.getValue(OsrsMapCollisionBlock.BOUNDS).intValue() == bounds) {
                            replacement = Blocks.AIR.defaultBlockState();
                        } else {
                            continue;
                        }
                        // BlockState instances are shared per property combination, so an identity
                        // check detects a no-op write and leaves changed false for it.
                        if (replacement == current) {
                            continue;
                        }
                        chunk.setBlockState(cursor, replacement, false);
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Clears collision inside walk-through objects and under the raised bottom voxels of objects
     * that need a structural foundation, then restores terrain in the touched columns. Returns
     * true if any cell was cleared.
     */
    private static boolean repairPassageCollision(
        final ChunkAccess chunk,
        final ChunkPos chunkPos,
        final OsrsMapData data
    ) {
        // Chunks that are clone-room targets or legacy CoxRaidLayout targets are left unchanged.
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        final int minLocalX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        final int maxLocalX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        final int minLocalY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        final int maxLocalY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        final int minRegionX = Math.floorDiv(minLocalX, 64);
        final int maxRegionX = Math.floorDiv(maxLocalX, 64);
        final int minRegionY = Math.floorDiv(minLocalY, 64);
        final int maxRegionY = Math.floorDiv(maxLocalY, 64);
        final Set<Long> affectedColumns = new HashSet<>();
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;

        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    final boolean knownPassage = isWalkThroughObject(location.objectId(), profile);
                    if (!knownPassage && !requiresStructuralFoundation(location, profile)) {
                        continue;
                    }
                    final OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0) {
                        continue;
                    }
                    final int localX = region.regionX() * 64 + location.localX();
                    final int localY = region.regionY() * 64 + location.localY();
                    final int orientation = location.orientation() & 3;
                    final int rotatedSizeX = Math.max(1, (orientation & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int rotatedSizeY = Math.max(1, (orientation & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    final int baseHeight2 = objectBaseY2(
                        data,
                        location.plane(),
                        localX,
                        localY,
                        rotatedSizeX,
                        rotatedSizeY
                    );
                    // baseHeight2 is in half blocks. floorDiv rounds down for negatives too, so 7
                    // gives 3 and -3 gives -2. Its parity is kept for clearMaxY below.
                    final int baseHeight = Math.floorDiv(baseHeight2, 2);
                    final double cornerX = OsrsMapData.minecraftX(localX) + rotatedSizeX * 3 / 2.0;
                    final double cornerZ = OsrsMapData.minecraftZ(localY) + 1.5
                        - (rotatedSizeY - 1) * 3 / 2.0;
                    for (int voxelIndex = 0; voxelIndex < geometry.voxels().length; voxelIndex++) {
                        final long voxel = geometry.voxels()[voxelIndex];
                        final int voxelX = (int) (voxel & 0xFFFL) - 2048;
                        final int voxelZ = (int) ((voxel >>> 12) & 0xFFFL) - 2048;
                        final int voxelHeight = (int) ((voxel >>> 24) & 0x3FFL) - 512;
                        // Bit 39 marks a bottom-half voxel. Only these may extend their clearing
                        // down to the terrain, and only these are cleared for structural objects.
                        final boolean bottomHalf = (voxel & (1L << 39)) != 0L;
                        if (!knownPassage) {
                            // Structural objects only clear their raised bottom voxels.
                            if (!bottomHalf || voxelHeight <= 0) {
                                continue;
                            }
                        }
                        final double localVoxelX = voxelX + 0.5 - 1.5;
                        final double localVoxelZ = voxelZ + 0.5 - 1.5;
                        final double rotatedVoxelX;
                        final double rotatedVoxelZ;
                        switch (orientation) {
                            case 1 -> {
                                rotatedVoxelX = -localVoxelZ;
                                rotatedVoxelZ = localVoxelX;
                            }
                            case 2 -> {
                                rotatedVoxelX = -localVoxelX;
                                rotatedVoxelZ = -localVoxelZ;
                            }
                            case 3 -> {
                                rotatedVoxelX = localVoxelZ;
                                rotatedVoxelZ = -localVoxelX;
                            }
                            default -> {
                                rotatedVoxelX = localVoxelX;
                                rotatedVoxelZ = localVoxelZ;
                            }
                        }
                        final int blockX = (int) Math.floor(cornerX + rotatedVoxelX);
                        final int blockY = baseHeight + voxelHeight;
                        final int blockZ = (int) Math.floor(cornerZ + rotatedVoxelZ);
                        if (!inside(chunkPos, blockX, blockZ)) {
                            continue;
                        }
                        int clearMinY = blockY;
                        if (bottomHalf) {
                            final int tileX = OsrsMapData.osrsX(blockX);
                            final int tileY = OsrsMapData.osrsY(blockZ);
                            final OsrsMapData.Tile sampledTile = data.tileAt(
                                location.plane(),
                                tileX,
                                tileY
                            ).orElse(null);
                            // Tiles with neither ground nor continuous water keep the clearing at
                            // the voxel's own height.
                            if (sampledTile != null
                                && (data.hasGround(sampledTile)
                                || data.isContinuousWater(location.plane(), tileX, tileY))) {
                                // Extend the clearing down to the terrain surface of ground or water tiles.
                                clearMinY = Math.min(
                                    blockY,
                                    terrainSurfaceYAtBlock(
                                        data,
                                        location.plane(),
                                        blockX,
                                        blockZ,
                                        sampledTile
                                    )
                                );
                            }
                        }
                        // Structural objects on an even half-height base stop one block lower.
                        int clearMaxY = knownPassage || (baseHeight2 & 1) != 0
                            ? blockY
                            : blockY - 1;
                        boolean clearedCell = false;
                        // With baseHeight2 = 6, a structural voxel at blockY 5 clears only up to
                        // 4, while a passage clears up to 5. The loop is clamped to the chunk's
                        // build height, so out-of-range voxels carve nothing.
                        for (int carveY = Math.max(clearMinY, chunk.getMinBuildHeight());
                             carveY <= Math.min(clearMaxY, chunk.getMaxBuildHeight() - 1);
                             carveY++) {
                            cursor.set(blockX, carveY, blockZ);
                            clearedCell |= clearPassageCollisionCell(chunk, cursor);
                        }
                        if (clearedCell) {
                            // Y is zeroed so the set holds one entry per column, however many
                            // cells were cleared in it.
                            affectedColumns.add(net.minecraft.core.BlockPos.asLong(blockX, 0, blockZ));
                            changed = true;
                        }
                    }
                }
            }
        }

        // Restore terrain collision in every column that had cells cleared.
        for (final long packedColumn : affectedColumns) {
            // This runs only after every object has been carved, so no clearing later in this call
            // can undo a restored column.
            final BlockPos column = BlockPos.of(packedColumn);
            restoreTerrainCollisionColumn(chunk, data, cursor, column.getX(), column.getZ());
        }
        if (changed) {
            // Rebuild this chunk's object assets after collision was removed.
            buildObjectAssets(chunk, chunkPos, data);
        }
        return changed;
    }

    /**
     * Replaces an unmoved collision cell with water or air, matching its WATERLOGGED value, and
     * reports whether it did. Door cells are cleared here as well.
     */
    private static boolean clearPassageCollisionCell(final ChunkAccess chunk, final BlockPos pos) {
        final BlockState current = chunk.getBlockState(pos);
        if (!current.is(ModBlocks.OSRS_MAP_COLLISION.get())
            || current.getValue(OsrsMapCollisionBlock.MOVED)) {
            return false;
        }
        chunk.setBlockState(
            pos,
            current.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                ? Blocks.WATER.defaultBlockState()
                : Blocks.AIR.defaultBlockState(),
            false
        );
        return true;
    }

    /**
     * Carves an entrance through each object 29307 on planes 0 to 3 around this chunk. Returns
     * true if any block became air.
     */
    private static boolean repairTentEntranceCollision(
        final ChunkAccess chunk,
        final ChunkPos chunkPos,
        final OsrsMapData data
    ) {
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        final int minLocalX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        final int maxLocalX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        final int minLocalY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        final int maxLocalY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        final int minRegionX = Math.floorDiv(minLocalX, 64);
        final int maxRegionX = Math.floorDiv(maxLocalX, 64);
        final int minRegionY = Math.floorDiv(minLocalY, 64);
        final int maxRegionY = Math.floorDiv(maxLocalY, 64);
        boolean changed = false;

        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    if (location.objectId() != 29307
                        || location.plane() < 0
                        || location.plane() > 3) {
                        continue;
                    }
                    final int localX = region.regionX() * 64 + location.localX();
                    final int localY = region.regionY() * 64 + location.localY();
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    final int orientation = location.orientation() & 3;
                    final int rotatedSizeX = Math.max(1, (orientation & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int rotatedSizeY = Math.max(1, (orientation & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    final int baseHeight = objectBaseY(
                        data,
                        location.plane(),
                        localX,
                        localY,
                        rotatedSizeX,
                        rotatedSizeY
                    );
                    changed |= carveTentEntrance(
                        chunk,
                        chunkPos,
                        localX,
                        localY,
                        rotatedSizeX,
                        rotatedSizeY,
                        baseHeight,
                        orientation
                    );
                }
            }
        }
        return changed;
    }

    /**
     * Clears a line of seven cells, two blocks high, through the object's centre along its depth
     * axis. Non-collision blocks, door cells and moved cells stay as they are.
     */
    private static boolean carveTentEntrance(
        final ChunkAccess chunk,
        final ChunkPos chunkPos,
        final int localX,
        final int localY,
        final int rotatedSizeX,
        final int rotatedSizeY,
        final int baseHeight,
        final int orientation
    ) {
        final double cornerX = OsrsMapData.minecraftX(localX) + rotatedSizeX * 3 / 2.0;
        final double cornerZ = OsrsMapData.minecraftZ(localY) + 1.5
            - (rotatedSizeY - 1) * 3 / 2.0;
        // The entrance is carved along a single line through the object's center.
        final double localLateral = 0.0;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;

        // Depth -3..3 gives localDepth -4.0 to 2.0. With orientation 0, X stays at floor(cornerX)
        // and Z runs from floor(cornerZ - 4) to floor(cornerZ + 2).
        for (int depth = -3; depth <= 3; depth++) {
            final double localDepth = depth + 0.5 - 1.5;
            final double rotatedX;
            final double rotatedZ;
            switch (orientation) {
                case 1 -> {
                    rotatedX = -localDepth;
                    rotatedZ = localLateral;
                }
                case 2 -> {
                    rotatedX = -localLateral;
                    rotatedZ = -localDepth;
                }
                case 3 -> {
                    rotatedX = localDepth;
                    rotatedZ = -localLateral;
                }
                default -> {
                    rotatedX = localLateral;
                    rotatedZ = localDepth;
                }
            }
            final int blockX = (int) Math.floor(cornerX + rotatedX);
            // The entrance covers base + 1 and base + 2.
            final int entranceBaseY = baseHeight + 1;
            final int blockZ = (int) Math.floor(cornerZ + rotatedZ);
            if (!inside(chunkPos, blockX, blockZ)) {
                continue;
            }
            for (int blockY = entranceBaseY; blockY <= entranceBaseY + 1; blockY++) {
                cursor.set(blockX, blockY, blockZ);
                final BlockState current = chunk.getBlockState(cursor);
                if (!current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    || current.getValue(OsrsMapCollisionBlock.DOOR)
                    || current.getValue(OsrsMapCollisionBlock.MOVED)) {
                    continue;
                }
                chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Rebuilds object assets and traversal for chunks overlapping the Tutorial Island staircase.
     */
    private static boolean repairTutorialIslandStaircase(
        final ChunkAccess chunk,
        final ChunkPos chunkPos,
        final OsrsMapData data
    ) {
        // This is an inclusive overlap test between the chunk and the staircase box; chunks
        // outside it are untouched.
        if (chunkPos.getMaxBlockX() < TUTORIAL_ISLAND_STAIR_MIN_X
            || chunkPos.getMinBlockX() > TUTORIAL_ISLAND_STAIR_MAX_X
            || chunkPos.getMaxBlockZ() < TUTORIAL_ISLAND_STAIR_MIN_Z
            || chunkPos.getMinBlockZ() > TUTORIAL_ISLAND_STAIR_MAX_Z) {
            return false;
        }

        // Every overlapping chunk is rebuilt and reported as changed, even if nothing differed.
        buildObjectAssets(chunk, chunkPos, data);
        buildTraversal(chunk, chunkPos, data);
        return true;
    }

    private static boolean repairTerrainIntegratedStairOverlays(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // The window is padded by 16 tiles each way so objects anchored outside this chunk whose
        // voxels reach into it are still found. Block Z rises as OSRS Y falls, so the max Z bounds
        // the min Y.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // Regions are 64 tiles square. floorDiv keeps negative tiles in the region below, so -1
        // maps to region -1, not 0.
        int minRegionX = Math.floorDiv(minOsrsX, 64);
        int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64);
        int maxRegionY = Math.floorDiv(maxOsrsY, 64);
        Set<Long> affectedColumns = new HashSet<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        boolean needsObjectAssetRefresh = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int x = region.regionX() * 64 + location.localX();
                    int y = region.regionY() * 64 + location.localY();
                    boolean integrated = OsrsMapData.isTerrainIntegratedStairObject(location.objectId(), x, y, location.plane());
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (isContouredStair(data, location, profile)) {
                        // Contoured stairs get their object assets rebuilt with the terrain repair.
                        needsObjectAssetRefresh = true;
                    }
                    // Only type 22 locations are repaired. They must be terrain-integrated stairs,
                    // or ground-contoured ones whose collision counts as a walkable stair.
                    if (location.type() != 22
                            || (!integrated && !(data.isGroundContouredDecoration(location.objectId(), location.type())
                            && hasWalkableStairCollision(location.objectId(), profile.name())))) {
                        continue;
                    }
                    if (integrated) {
                        needsObjectAssetRefresh = true;
                    }
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0) {
                        continue;
                    }
                    // Odd orientations swap the footprint axes. Math.max keeps a zero-sized
                    // profile at one tile so the centre and base height stay defined.
                    int orientation = location.orientation() & 3;
                    int width = Math.max(1, (orientation & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (orientation & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    int baseY = objectBaseY(data, location.plane(), x, y, width, depth);
                    // A tile spans 3 blocks. Width 2 puts the centre 3.0 blocks east of
                    // minecraftX(x). Z subtracts the extra depth because OSRS Y runs against block
                    // Z: depth 1 gives +1.5, and depth 2 gives 0.0.
                    double centerX = OsrsMapData.minecraftX(x) + width * 3 / 2.0;
                    double centerZ = OsrsMapData.minecraftZ(y) + 1.5 - (depth - 1) * 3 / 2.0;
                    for (long voxel : geometry.voxels()) {
                        // Each voxel packs X in bits 0-11 and Z in bits 12-23, both offset by
                        // 2048, and Y in bits 24-33 offset by 512. For example, X field 0x801
                        // gives sourceX 1, and Y field 0x1FF gives localY -1.
                        int sourceX = (int) (voxel & 0xFFF) - 2048;
                        int sourceZ = (int) ((voxel >>> 12) & 0xFFF) - 2048;
                        int localY = (int) ((voxel >>> 24) & 0x3FF) - 512;
                        // Adding 0.5 moves to the voxel centre, and subtracting 1.5 makes the
                        // offset relative to the middle of a 3-block tile, so rotation turns about
                        // that middle.
                        double localX = sourceX + 0.5 - 1.5;
                        double localZ = sourceZ + 0.5 - 1.5;
                        double rotatedX;
                        double rotatedZ;
                        // Orientation turns the offset in quarter turns. Orientation 1 maps (x, z)
                        // to (-z, x), and 2 negates both.
                        switch (orientation) {
                            case 1 -> {
                                rotatedX = -localZ;
                                rotatedZ = localX;
                            }
                            case 2 -> {
                                rotatedX = -localX;
                                rotatedZ = -localZ;
                            }
                            case 3 -> {
                                rotatedX = localZ;
                                rotatedZ = -localX;
                            }
                            default -> {
                                rotatedX = localX;
                                rotatedZ = localZ;
                            }
                        }
                        // floor rather than a cast, so -0.5 lands in cell -1 instead of 0.
                        int cellX = (int) Math.floor(centerX + rotatedX);
                        int cellY = baseY + localY;
                        int cellZ = (int) Math.floor(centerZ + rotatedZ);
                        // Only cells in this chunk are edited. Neighbouring chunks clear their own
                        // share when they run this repair.
                        if (!inside(chunkPos, cellX, cellZ)) {
                            continue;
                        }
                        // Columns are packed with Y 0 so that every voxel in the same column is
                        // restored only once.
                        affectedColumns.add(BlockPos.asLong(cellX, 0, cellZ));
                        cursor.set(cellX, cellY, cellZ);
                        BlockState state = chunk.getBlockState(cursor);
                        // Door collision and moved collision are kept. Only plain collision is
                        // cleared.
                        if (state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                                && !state.getValue(OsrsMapCollisionBlock.DOOR)
                                && !state.getValue(OsrsMapCollisionBlock.MOVED)) {
                            chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                            changed = true;
                        }
                    }
                }
            }
        }
        // Assets are rebuilt before columns are restored, and the rebuild alone counts as a change
        // even if no block was cleared.
        if (needsObjectAssetRefresh) {
            buildObjectAssets(chunk, chunkPos, data);
            changed = true;
        }
        // With nothing cleared or rebuilt, the terrain restore is skipped.
        if (!changed) {
            return false;
        }
        // Clearing can remove terrain collision in the same cells, so each touched column gets its
        // terrain collision put back.
        for (long packedColumn : affectedColumns) {
            BlockPos pos = BlockPos.of(packedColumn);
            restoreTerrainCollisionColumn(chunk, data, cursor, pos.getX(), pos.getZ());
        }
        return true;
    }

    static void clearWebCollision(ServerLevel level, OsrsMapData data, Set<BlockPos> webs) {
        // Insertion order is kept so updates are sent in clearing order. The stored state is the
        // old state passed to sendBlockUpdated.
        Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        Set<OsrsMapAssetBlockEntity> nearbyAssets = new HashSet<>();
        Set<ChunkPos> chunks = new HashSet<>();
        Set<BlockPos> affectedColumns = new HashSet<>();
        for (BlockPos pos : webs) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    || state.getValue(OsrsMapCollisionBlock.DOOR)
                    || state.getValue(OsrsMapCollisionBlock.MOVED)) {
                continue;
            }
            previous.put(pos, state);
            chunks.add(new ChunkPos(pos));
            affectedColumns.add(new BlockPos(pos.getX(), 0, pos.getZ()));
            nearbyAssets.addAll(OsrsWebs.nearbyAssets(level, pos, 3));
            // Waterlogged collision leaves water behind, and other collision leaves air.
            level.getChunkAt(pos).setBlockState(pos, state.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                    ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), false);
        }
        // Terrain collision is rebuilt only inside the OSRS dimension.
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            for (BlockPos column : affectedColumns) {
                restoreTerrainCollisionColumn(level.getChunkAt(column), data, new BlockPos.MutableBlockPos(), column.getX(), column.getZ());
            }
        }
        // Objects within 3 of a cleared web get their model collision placed again in the touched
        // chunks, so clearing a web does not open a hole in a nearby object.
        for (OsrsMapAssetBlockEntity asset : nearbyAssets) {
            BlockPos assetPos = asset.getBlockPos();
            for (OsrsMapAssetBlockEntity.Instance instance : asset.instances()) {
                OsrsMapData.ObjectProfile profile = data.object(instance.objectId());
                OsrsMapData.ObjectGeometry geometry = profile.geometryFor(instance.type());
                Optional<OsrsResourceKind> resourceKind = OsrsResourceKind.fromObject(
                        profile.id(), profile.name());
                // Doors, non-persistent resources and objects without cache collision place no
                // collision here.
                if (geometry == null
                        || instance.door()
                        || (resourceKind.isPresent() && !resourceKind.get().isPersistentMinigameResource())
                        || !hasCacheCollision(profile.id(), profile, instance.type(), geometry)) {
                    continue;
                }
                // Instance offsets are in half blocks: x2 of 3 puts the centre 1.5 blocks from the
                // asset. floorDiv makes y2 of -1 give -1, not 0.
                double centerX = assetPos.getX() + instance.x2() / 2.0;
                double centerZ = assetPos.getZ() + instance.z2() / 2.0;
                int baseY = assetPos.getY() + Math.floorDiv(instance.y2(), 2);
                for (ChunkPos pos : chunks) {
                    placeModelCollision(level.getChunk(pos.x, pos.z), pos,
                            0, 0, profile.sizeX(), profile.sizeY(), baseY,
                            instance.orientation(), geometry, false, profile.id(), false,
                            requiresFullBlockModelCollision(profile.id(), profile),
                            centerX, centerZ, previous.keySet());
                }
            }
        }
        // Updates go out last, so clients receive the final state after collision is placed again.
        previous.forEach((pos, state) -> {
            level.getChunkAt(pos).setUnsaved(true);
            level.sendBlockUpdated(pos, state, level.getBlockState(pos), Block.UPDATE_ALL);
        });
    }

    private static boolean restoreTerrainCollisionColumn(
            ChunkAccess chunk, OsrsMapData data, BlockPos.MutableBlockPos cursor, int x, int z) {
        int osrsX = OsrsMapData.osrsX(x);
        int osrsY = OsrsMapData.osrsY(z);
        if (CoxRaidLayout.isSourceTemplateCoordinate(osrsX, osrsY)) {
            // The Chambers source template gets no terrain collision repair.
            return false;
        }
        boolean changed = false;
        // Planes run 0 to 3. A plane is skipped with no tile, with no ground (unless it is water
        // or a hideout floor), or when an upper plane is not materialized.
        for (int plane = 0; plane < 4; plane++) {
            OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
            if (tile == null
                    || (plane > 0 && OsrsMapData.isLumbridgeUndergroundCoordinate(osrsX, osrsY))
                    || (!data.hasGround(tile)
                    && !data.isContinuousWater(plane, osrsX, osrsY)
                    && !HamHideoutPlatform.isFloorTile(plane, osrsX, osrsY))
                    || (plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY))) {
                continue;
            }
            // Lava is checked before water so a lava tile never gets a water bed.
            if (data.isLava(tile)) {
                changed |= placeLavaColumn(chunk, cursor, data, plane, osrsX, osrsY, x, z, 0);
                continue;
            }
            boolean water = data.isContinuousWater(plane, osrsX, osrsY);
            // Surface water gets no collision. Other continuous water gets collision at its bed.
            if (water && OsrsUnderwaterTerrain.isSurfaceWater(data, plane, osrsX, osrsY)) {
                continue;
            }
            if (water) {
                int surfaceY = terrainSurfaceYAtBlock(data, plane, x, z, tile);
                int bedY = waterBedY(data, plane, osrsX, osrsY, surfaceY,
                        waterBedMinimumY(data, plane, osrsX, osrsY));
                changed |= placeTerrainCollision(chunk, cursor, x, bedY, z, 4);
                continue;
            }
            changed |= placeTerrainMeshCollision(chunk, cursor, data, plane, x, z, osrsX, osrsY, tile);
        }
        return changed;
    }

    private static void buildTraversal(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        buildClimbableTraversal(chunk, chunkPos, data, false);
        OsrsAgilityCourses.build(chunk, chunkPos, data);
        buildIntermapTraversal(chunk, chunkPos, data);
        placeLinkedLadderLandings(chunk, chunkPos, data);
        buildTemporossBoardingInteractionLayer(chunk, chunkPos, data);
        buildFortisColosseumEntranceInteractionLayer(chunk, chunkPos, data);
    }

    private static boolean buildClimbableTraversal(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, boolean linkedWorksOnly) {
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int minRegionX = Math.floorDiv(minOsrsX, 64);
        int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64);
        int maxRegionY = Math.floorDiv(maxOsrsY, 64);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int x = region.regionX() * 64 + location.localX();
                    int y = region.regionY() * 64 + location.localY();
                    // Locations on a foreign Nightmare instance plane are ignored.
                    if (OsrsMapData.isNightmareInstanceForeignPlane(location.plane(), x, y)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    boolean stair = isStaircaseObject(location.objectId(), profile.name());
                    if (!stair && !isClimbableObject(location.objectId(), profile.name())) {
                        continue;
                    }
                    int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    if (stair) {
                        // Staircases get no traversal cells here.
                        continue;
                    }
                    // A climbable counts as linked when an intermap link lies within 3 tiles.
                    // Linked-only passes skip the rest.
                    boolean linked = !data.intermapLinksNear(location.plane(), x, y, 3).isEmpty();
                    if (linkedWorksOnly && !linked) {
                        continue;
                    }
                    int baseY = objectBaseY(data, location.plane(), x, y, width, depth);
                    int cellX = OsrsMapData.minecraftCenterX(x);
                    int cellZ = OsrsMapData.minecraftCenterZ(y);
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    int minimumLocalY = 0;
                    // With no voxels, the height comes from heightBlocks clamped to 1..16, giving
                    // local Y 0..15.
                    int maximumLocalY = Math.max(1, Math.min(16, profile.heightBlocks())) - 1;
                    if (geometry != null && geometry.voxels().length > 0) {
                        minimumLocalY = Integer.MAX_VALUE;
                        maximumLocalY = Integer.MIN_VALUE;
                        for (long voxel : geometry.voxels()) {
                            int modelY = (int) ((voxel >>> 24) & 0x3FF) - 512;
                            minimumLocalY = Math.min(minimumLocalY, modelY);
                            maximumLocalY = Math.max(maximumLocalY, modelY);
                        }
                        if (minimumLocalY == Integer.MAX_VALUE) {
                            minimumLocalY = 0;
                            maximumLocalY = 1;
                        }
                    }
                    // The bottom is clamped to -8..8, and the top to between 1 and 48 above it.
                    // Voxels spanning -12..60 give -8..40.
                    minimumLocalY = Math.max(-8, Math.min(8, minimumLocalY));
                    maximumLocalY = Math.max(minimumLocalY + 1,
                            Math.min(minimumLocalY + 48, maximumLocalY));
                    // The walkable span never starts above the base and always reaches at least
                    // one block over it.
                    int walkableBaseY = baseY + Math.min(0, minimumLocalY);
                    int walkableTopY = baseY + Math.max(1, maximumLocalY);
                    // Unlinked climbables below plane 3 stretch to one above the next plane's
                    // ground when that ground lies up to 48 blocks higher.
                    if (!linked && location.plane() < 3) {
                        OsrsMapData.Tile upper = data.tileAt(location.plane() + 1, x, y).orElse(null);
                        if (upper != null && data.hasGround(upper)) {
                            int upperY = data.surfaceY(location.plane() + 1, x, y, upper);
                            if (upperY > baseY && upperY <= baseY + 48) {
                                walkableTopY = Math.max(walkableTopY, upperY + 1);
                            }
                        }
                    }
                    // Traversal cells continue two blocks past the top so the climb can finish on
                    // the landing.
                    for (int cellY = walkableBaseY; cellY <= walkableTopY + 2; cellY++) {
                        changed |= placeTraversalCell(chunk, chunkPos, cursor,
                                cellX, cellY, cellZ, location.plane(), linked);
                    }
                    // Opening cells just above the top of the climbable.
                    for (int cellY = walkableTopY + 1; cellY <= walkableTopY + 2; cellY++) {
                        placeTraversalOpeningCell(
                                chunk, chunkPos, cursor, cellX, cellY, cellZ, location.plane());
                    }
                }
            }
        }
        return changed;
    }

    private static boolean buildTemporossBoardingInteractionLayer(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (!TemporossEntrance.intersectsMinecraftArea(
                chunkPos.getMinBlockX(), chunkPos.getMaxBlockX(),
                chunkPos.getMinBlockZ(), chunkPos.getMaxBlockZ())) {
            return false;
        }

        OsrsMapData.ObjectProfile profile = data.object(41305);
        OsrsMapData.ObjectGeometry geometry = profile.geometryFor(10);
        if (geometry == null || geometry.voxels().length == 0) {
            return false;
        }
        // The boarding object is laid out with fixed rotation 3, so X takes objectZ and Z takes
        // -localX.
        int rotation = 3;
        int width = Math.max(1, (rotation & 1) == 0 ? profile.sizeX() : profile.sizeY());
        int depth = Math.max(1, (rotation & 1) == 0 ? profile.sizeY() : profile.sizeX());
        int baseY = objectBaseY(data, 0, 3135, 2840, width, depth);
        double centerX = OsrsMapData.minecraftX(3135) + width * 3 / 2.0;
        double centerZ = OsrsMapData.minecraftZ(2840) + 1.5 - (depth - 1) * 3 / 2.0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (long voxel : geometry.voxels()) {
            int sourceX = (int) (voxel & 0xFFF) - 2048;
            int sourceZ = (int) ((voxel >>> 12) & 0xFFF) - 2048;
            int localY = (int) ((voxel >>> 24) & 0x3FF) - 512;
            double localX = sourceX + 0.5 - 1.5;
            double objectZ = sourceZ + 0.5 - 1.5;
            double rotatedX = switch (rotation) {
                case 1 -> -objectZ;
                case 2 -> -localX;
                case 3 -> objectZ;
                default -> localX;
            };
            double rotatedZ = switch (rotation) {
                case 1 -> localX;
                case 2 -> -objectZ;
                case 3 -> -localX;
                default -> objectZ;
            };
            int footprintX = (int) Math.floor(centerX + rotatedX);
            int footprintZ = (int) Math.floor(centerZ + rotatedZ);
            int cellY = baseY + localY;
            // Each voxel is widened to a 4-by-3 block patch, kept inside the entrance area and
            // this chunk.
            for (int offsetX = -1; offsetX <= 2; offsetX++) {
                for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                    int cellX = footprintX + offsetX;
                    int cellZ = footprintZ + offsetZ;
                    if (!TemporossEntrance.containsMinecraftBlock(cellX, cellZ)
                            || !inside(chunkPos, cellX, cellZ)) {
                        continue;
                    }
                    cursor.set(cellX, cellY, cellZ);
                    BlockState existing = chunk.getBlockState(cursor);
                    // Only air or existing traversal is replaced, so other blocks in the patch
                    // stay.
                    if (existing.isAir() || existing.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())) {
                        changed |= placeTraversalCell(chunk, chunkPos, cursor, cellX, cellY, cellZ, 0, false);
                    }
                }
            }
        }
        return changed;
    }

    private static boolean buildFortisColosseumEntranceInteractionLayer(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (!FortisColosseumEntrance.intersectsMinecraftArea(
                chunkPos.getMinBlockX(), chunkPos.getMaxBlockX(),
                chunkPos.getMinBlockZ(), chunkPos.getMaxBlockZ())) {
            return false;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                if (!FortisColosseumEntrance.containsMinecraftBlock(x, z)) {
                    continue;
                }
                // Each entrance block gets linked traversal in the two blocks above the
                // reconstructed plane-0 floor.
                int floorY = reconstructedSurfaceYAtBlock(data, 0, x, z);
                for (int y = floorY + 1; y <= floorY + 2; y++) {
                    changed |= placeTraversalCell(chunk, chunkPos, cursor, x, y, z, 0, true);
                }
            }
        }
        return changed;
    }

    /**
     * Turns the block just under each climbable object that has an intermap link within 3 tiles
     * into a landing. A linked, non-course traversal cell on the object's plane becomes a
     * collision block, and any other block gets terrain collision. Only blocks inside this chunk
     * are written.
     */
    private static boolean placeLinkedLadderLandings(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        // Scan every region within 16 tiles of the chunk.
        final int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        // The Y range comes from the opposite Z edges because block Z grows as OSRS Y shrinks, so
        // the larger Z gives the smaller tile Y.
        final int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // floorDiv rounds negative tiles down into the right 64-tile region: floorDiv(-1, 64) is
        // -1, while -1 / 64 would be 0.
        final int minRegionX = Math.floorDiv(minOsrsX, 64);
        final int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        final int minRegionY = Math.floorDiv(minOsrsY, 64);
        final int maxRegionY = Math.floorDiv(maxOsrsY, 64);
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!OsrsMapChunkMaterializer.isClimbableObject(location.objectId(), profile.name())) {
                        continue;
                    }
                    final int anchorOsrsX = region.regionX() * 64 + location.localX();
                    final int anchorOsrsY = region.regionY() * 64 + location.localY();
                    // Climbable objects with no intermap link within 3 tiles of their anchor get
                    // no landing.
                    if (data.intermapLinksNear(location.plane(), anchorOsrsX, anchorOsrsY, 3).isEmpty()) {
                        continue;
                    }

                    // An odd orientation is a quarter turn, so the size axes swap: a 2x1 object at
                    // orientation 1 covers width 1, depth 2. The max keeps a zero-sized profile at
                    // one tile.
                    final int width = Math.max(
                            1,
                            (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int depth = Math.max(
                            1,
                            (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    // The landing sits one block below the object's base, the block the climber
                    // stands on.
                    final int landingY = objectBaseY(
                            data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth) - 1;
                    for (int tileX = anchorOsrsX; tileX < anchorOsrsX + width; tileX++) {
                        for (int tileY = anchorOsrsY; tileY < anchorOsrsY + depth; tileY++) {
                            final int minimumX = OsrsMapData.minecraftX(tileX);
                            final int minimumZ = OsrsMapData.minecraftZ(tileY);
                            // Each OSRS tile spans 3x3 blocks.
                            for (int offsetX = 0; offsetX < 3; offsetX++) {
                                for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                                    final int x = minimumX + offsetX;
                                    final int z = minimumZ + offsetZ;
                                    // Blocks outside this chunk or outside the build height are
                                    // skipped, so writes never leave the chunk.
                                    if (!OsrsMapChunkMaterializer.inside(chunkPos, x, z)
                                            || landingY < chunk.getMinBuildHeight()
                                            || landingY >= chunk.getMaxBuildHeight()) {
                                        continue;
                                    }
                                    cursor.set(x, landingY, z);
                                    final BlockState floor = chunk.getBlockState(cursor);
                                    // Only a linked, non-course traversal cell on the same plane
                                    // is swapped. The collision block copies its waterlogged
                                    // state, so a landing in water stays waterlogged.
                                    if (floor.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                                            && floor.getValue(OsrsMapTraversalBlock.LINK)
                                            && !floor.getValue(OsrsMapTraversalBlock.COURSE)
                                            && floor.getValue(OsrsMapTraversalBlock.PLANE) == location.plane()) {
                                        chunk.setBlockState(
                                                cursor,
                                                ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                                                        .setValue(
                                                                OsrsMapCollisionBlock.BOUNDS,
                                                                333)
                                                        .setValue(
                                                                OsrsMapCollisionBlock.WATERLOGGED,
                                                                floor.getValue(OsrsMapTraversalBlock.WATERLOGGED)),
                                                false);
                                        changed = true;
                                    } else {
                                        changed |= OsrsMapChunkMaterializer.placeTerrainCollision(
                                                chunk, cursor, x, landingY, z, 4);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Places a trigger at the source tile of every intermap link that reaches this chunk, then
     * adds triggers on visible gateway objects.
     */
    private static boolean buildIntermapTraversal(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (final OsrsMapData.IntermapLink link : data.intermapLinks()) {
            changed |= placeIntermapTrigger(
                    chunk, chunkPos, data, cursor, link, link.sourceX(), link.sourceY());
            // Only the plane-0 link whose source is 3165,3252 also gets a second trigger one tile
            // east, at 3166,3252.
            if (link.sourcePlane() == 0 && link.sourceX() == 3165 && link.sourceY() == 3252) {
                changed |= placeIntermapTrigger(chunk, chunkPos, data, cursor, link, 3166, 3252);
            }
        }
        changed |= placeVisibleIntermapTriggers(chunk, chunkPos, data, cursor);
        return changed;
    }

    /**
     * For gateway objects on planes 0 to 3 that have an intermap link within 3 tiles, places a
     * trigger on each footprint tile that has its own link within 3 tiles. Object 43841 gets a
     * trigger three blocks tall and every other object gets one block.
     */
    private static boolean placeVisibleIntermapTriggers(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data,
            final BlockPos.MutableBlockPos cursor) {
        final int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        final int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        final int minRegionX = Math.floorDiv(minOsrsX, 64);
        final int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        final int minRegionY = Math.floorDiv(minOsrsY, 64);
        final int maxRegionY = Math.floorDiv(maxOsrsY, 64);
        boolean changed = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    if (location.plane() < 0 || location.plane() > 3) {
                        continue;
                    }
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!OsrsMapData.isIntermapGatewayObjectName(profile.name())) {
                        continue;
                    }
                    final int anchorOsrsX = region.regionX() * 64 + location.localX();
                    final int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (data.intermapLinksNear(location.plane(), anchorOsrsX, anchorOsrsY, 3).isEmpty()) {
                        continue;
                    }
                    final int width = Math.max(
                            1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int depth = Math.max(
                            1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    for (int offsetX = 0; offsetX < width; offsetX++) {
                        for (int offsetY = 0; offsetY < depth; offsetY++) {
                            final int triggerX = anchorOsrsX + offsetX;
                            final int triggerY = anchorOsrsY + offsetY;
                            // Checked per tile, so a wide gateway only triggers on the tiles that
                            // are near a link, not across its whole footprint.
                            if (data.intermapLinksNear(location.plane(), triggerX, triggerY, 3).isEmpty()) {
                                continue;
                            }
                            changed |= placeLinkTrigger(
                                    chunk,
                                    chunkPos,
                                    data,
                                    cursor,
                                    location.plane(),
                                    triggerX,
                                    triggerY,
                                    location.objectId() == 43841 ? 3 : 1);
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Clone-room and legacy raid chunks are left untouched and return false. A chunk overlapping
     * tiles 3101..3107 by 9571..9577 gets a special repair and always returns true. Every other
     * chunk just rebuilds its intermap triggers.
     */
    private static boolean repairIntermapInteractions(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        if (OsrsMapChunkMaterializer.cloneRoomForTargetChunk(chunkPos) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        // The +2 extends each bound to the last block of its 3-block tile. Because Z runs opposite
        // to Y, 9577 gives the low Z edge and 9571 the high one.
        if (chunkPos.getMaxBlockX() >= OsrsMapData.minecraftX(3101)
                && chunkPos.getMinBlockX() <= OsrsMapData.minecraftX(3107) + 2
                && chunkPos.getMaxBlockZ() >= OsrsMapData.minecraftZ(9577)
                && chunkPos.getMinBlockZ() <= OsrsMapData.minecraftZ(9571) + 2) {
            final int baseY = data.surfaceY(0, 3104, 9574) + 1;
            final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int x = OsrsMapData.minecraftX(3104); x < OsrsMapData.minecraftX(3104) + 3; x++) {
                for (int z = OsrsMapData.minecraftZ(9574); z < OsrsMapData.minecraftZ(9574) + 3; z++) {
                    if (!OsrsMapChunkMaterializer.inside(chunkPos, x, z)) {
                        continue;
                    }
                    // Clears only collision blocks in the two blocks above the surface of tile
                    // 3104,9574. Any other block there is kept.
                    for (int y = baseY; y <= baseY + 1; y++) {
                        cursor.set(x, y, z);
                        if (chunk.getBlockState(cursor).is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                            chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                        }
                    }
                }
            }
            // Assets and traversal are rebuilt after the clearing, so they are laid into the
            // emptied space rather than being cleared by it.
            OsrsMapChunkMaterializer.buildObjectAssets(chunk, chunkPos, data);
            OsrsMapChunkMaterializer.buildTraversal(chunk, chunkPos, data);
            return true;
        }
        return OsrsMapChunkMaterializer.buildIntermapTraversal(chunk, chunkPos, data);
    }

    /**
     * Removes the generated courses and rebuilds every layer touched by linked ladders, in a fixed
     * order. Terrain collision is restored first, then the builders run. Ladder landings run after
     * the intermap builders because they read the traversal cells already in the chunk.
     */
    private static boolean repairLinkedLadderTransitions(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        boolean changed = OsrsAgilityCourses.removeGeneratedCourses(chunk, chunkPos, data);
        // Only chunks touched by a route from either course set get their terrain collision
        // restored for the full 16x16 area and their object assets rebuilt.
        if (OsrsAgilityCourses.routes(data).stream().anyMatch(route -> route.touches(chunkPos))
                || OsrsAgilityCourses.v12Routes(data).stream().anyMatch(route -> route.touches(chunkPos))) {
            final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
                for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                    OsrsMapChunkMaterializer.restoreTerrainCollisionColumn(chunk, data, cursor, x, z);
                }
            }
            OsrsMapChunkMaterializer.buildObjectAssets(chunk, chunkPos, data);
            changed = true;
        }
        changed |= OsrsMapChunkMaterializer.buildClimbableTraversal(chunk, chunkPos, data, false);
        changed |= OsrsAgilityCourses.build(chunk, chunkPos, data);
        changed |= OsrsMapChunkMaterializer.buildIntermapTraversal(chunk, chunkPos, data);
        changed |= OsrsMapChunkMaterializer.placeLinkedLadderLandings(chunk, chunkPos, data);
        changed |= OsrsMapChunkMaterializer.buildTemporossBoardingInteractionLayer(chunk, chunkPos, data);
        changed |= OsrsMapChunkMaterializer.buildFortisColosseumEntranceInteractionLayer(chunk, chunkPos, data);
        return changed;
    }

    /**
     * Takes the tile separately from the link, so a link can place a trigger on a tile other than
     * its own source.
     */
    private static boolean placeIntermapTrigger(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data,
            final BlockPos.MutableBlockPos cursor,
            final OsrsMapData.IntermapLink link,
            final int sourceX,
            final int sourceY) {
        return placeLinkTrigger(chunk, chunkPos, data, cursor, link.sourcePlane(), sourceX, sourceY);
    }

    private static boolean placeLinkTrigger(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data,
            final BlockPos.MutableBlockPos cursor,
            final int sourcePlane,
            final int sourceX,
            final int sourceY) {
        return placeLinkTrigger(chunk, chunkPos, data, cursor, sourcePlane, sourceX, sourceY, 1);
    }

    /**
     * Fills the tile's 3x3 block area, height blocks tall, starting one block above the surface.
     * Returns false without reading the data when the 3x3 area misses the chunk. For example, a
     * tile starting at block X 30 covers 30..32. The plane is first remapped through travelPlane,
     * and the remapped plane is used for both the surface lookup and the cells.
     */
    private static boolean placeLinkTrigger(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data,
            final BlockPos.MutableBlockPos cursor,
            int sourcePlane,
            final int sourceX,
            final int sourceY,
            final int height) {
        final int minimumX = OsrsMapData.minecraftX(sourceX);
        final int minimumZ = OsrsMapData.minecraftZ(sourceY);
        final int maximumX = minimumX + 3 - 1;
        final int maximumZ = minimumZ + 3 - 1;
        if (maximumX < chunkPos.getMinBlockX()
                || minimumX > chunkPos.getMaxBlockX()
                || maximumZ < chunkPos.getMinBlockZ()
                || minimumZ > chunkPos.getMaxBlockZ()) {
            return false;
        }

        sourcePlane = data.travelPlane(sourcePlane, sourceX, sourceY);
        final int y = data.surfaceY(sourcePlane, sourceX, sourceY) + 1;
        boolean changed = false;
        for (int offsetX = 0; offsetX < 3; offsetX++) {
            for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                for (int offsetY = 0; offsetY < height; offsetY++) {
                    changed |= OsrsMapChunkMaterializer.placeTraversalCell(
                            chunk,
                            chunkPos,
                            cursor,
                            minimumX + offsetX,
                            y + offsetY,
                            minimumZ + offsetZ,
                            sourcePlane,
                            true);
                }
            }
        }
        return changed;
    }

    /**
     * Clone-room and legacy raid chunks get nothing. Other chunks get the cave enclosure and
     * boss-room lighting, then lights around light-emitting underground objects within 16 tiles,
     * excluding source-template coordinates.
     */
    private static boolean buildCaveEnclosure(
            final ServerLevel level,
            final ChunkAccess chunk,
            final OsrsMapData data) {
        if (OsrsMapChunkMaterializer.cloneRoomForTargetChunk(chunk.getPos()) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunk.getPos())) {
            return false;
        }
        boolean changed = OsrsCaveEnclosure.build(chunk, data);
        changed |= OsrsMapChunkMaterializer.buildBossRoomLighting(level, chunk, data);
        final ChunkPos cp = chunk.getPos();
        final int minX = OsrsMapData.osrsX(cp.getMinBlockX()) - 16;
        final int maxX = OsrsMapData.osrsX(cp.getMaxBlockX()) + 16;
        final int minY = OsrsMapData.osrsY(cp.getMaxBlockZ()) - 16;
        final int maxY = OsrsMapData.osrsY(cp.getMinBlockZ()) + 16;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int rx = Math.floorDiv(minX, 64); rx <= Math.floorDiv(maxX, 64); rx++) {
            for (int ry = Math.floorDiv(minY, 64); ry <= Math.floorDiv(maxY, 64); ry++) {
                final OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    final int x = rx * 64 + location.localX();
                    final int y = ry * 64 + location.localY();
                    // Whole regions are scanned, so this narrows the objects to the 16-tile margin
                    // around the chunk.
                    if (x < minX || x > maxX || y < minY || y > maxY
                            || !data.isUndergroundMapCoordinate(x, y)
                            || CoxRaidLayout.isSourceTemplateCoordinate(x, y)) {
                        continue;
                    }
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    final int emission = OsrsSceneLights.emission(
                            location.objectId(), profile.name(), profile.animationId());
                    if (emission == 0) {
                        continue;
                    }
                    final int width = (location.orientation() & 1) == 0
                            ? profile.sizeX()
                            : profile.sizeY();
                    final int depth = (location.orientation() & 1) == 0
                            ? profile.sizeY()
                            : profile.sizeX();
                    // Light source sits at the object's centre in block space.
                    int bx = OsrsMapData.minecraftX(x) + width * 3 / 2;
                    // The Z shift is subtracted because Z runs opposite to Y. A 2x2 object lands
                    // at X+3 and Z+1-1, the middle of its 6-block span.
                    int bz = OsrsMapData.minecraftZ(y) + 1
                            - (depth - 1) * 3 / 2;
                    int floor = objectBaseY(data, location.plane(), x, y, width, depth);
                    final BlockPos sourceOffset = OsrsSceneLights.sourceOffset(
                            location.objectId(), location.orientation());
                    bx += sourceOffset.getX();
                    bz += sourceOffset.getZ();
                    floor += sourceOffset.getY();
                    // Lights a plus shape of five columns around the source. Only the columns
                    // inside this chunk are placed.
                    for (final int[] offset : new int[][] {
                            {0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}
                    }) {
                        final int lx = bx + offset[0];
                        final int lz = bz + offset[1];
                        if (lx < cp.getMinBlockX() || lx > cp.getMaxBlockX()
                                || lz < cp.getMinBlockZ() || lz > cp.getMaxBlockZ()) {
                            continue;
                        }
                        changed |= OsrsMapChunkMaterializer.placeAmbientLight(
                                level, chunk, cursor, lx, lz, floor, emission);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * On a grid of every fourth block in X and Z, lights each materialized floor of underground
     * tiles that lie in a boss or raid district. The light level is 14 in the listed raid regions
     * of a raid level and 10 elsewhere.
     */
    private static boolean buildBossRoomLighting(
            final ServerLevel level,
            final ChunkAccess chunk,
            final OsrsMapData data) {
        final ChunkPos cp = chunk.getPos();
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++) {
            // floorMod keeps the grid consistent across negative coordinates: x = -3 gives 1, just
            // like x = 1.
            if (Math.floorMod(x, 4) != 1) {
                continue;
            }
            for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++) {
                if (Math.floorMod(z, 4) != 1) {
                    continue;
                }
                final int osrsX = OsrsMapData.osrsX(x);
                final int osrsY = OsrsMapData.osrsY(z);
                if (!data.isUndergroundMapCoordinate(osrsX, osrsY)) {
                    continue;
                }
                cursor.set(x, 0, z);
                final boolean brightRaidRoom = RaidDimension.isRaidLevel(level.dimension())
                        && isToaOrTobLightingRegion(osrsX, osrsY);
                boolean bossRoom = brightRaidRoom || EmeraldBossDistrict.isInsideBossDistrict(
                        level.dimension(), cursor);
                // On a raid level, a column outside the bright regions still counts when it lies
                // in any raid destination's district.
                if (!bossRoom && RaidDimension.isRaidLevel(level.dimension())) {
                    for (final RaidDestination destination : RaidDestination.values()) {
                        if (RaidDimension.isInsideRaidDistrict(cursor, destination)) {
                            bossRoom = true;
                            break;
                        }
                    }
                }
                if (!bossRoom) {
                    continue;
                }
                for (int plane = 0; plane < 4; plane++) {
                    final OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
                    // Skips missing tiles, tiles with no ground and continuous water. It also
                    // skips upper planes that are not materialized, so no light floats over an
                    // unbuilt floor.
                    if (tile == null || !data.hasGround(tile)
                            || data.isContinuousWater(plane, osrsX, osrsY)
                            || plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) {
                        continue;
                    }
                    final int floorY = terrainSurfaceYAtBlock(data, plane, x, z, tile);
                    changed |= placeAmbientLight(
                            level, chunk, cursor, x, z, floorY, brightRaidRoom ? 14 : 10);
                }
            }
        }
        return changed;
    }

    /**
     * Matches only the listed pairs of 64-tile region coordinates.
     */
    private static boolean isToaOrTobLightingRegion(final int osrsX, final int osrsY) {
        final int regionX = Math.floorDiv(osrsX, 64);
        final int regionY = Math.floorDiv(osrsY, 64);
        return switch (regionX) {
            case 49 -> regionY == 67 || regionY == 68 || regionY == 69;
            case 50 -> regionY == 67 || regionY == 69;
            case 51 -> regionY == 66 || regionY == 67 || regionY == 69;
            case 52 -> regionY == 67;
            case 55, 57, 59, 61 -> regionY == 80 || regionY == 82 || regionY == 84;
            default -> false;
        };
    }

    /**
     * Lights surface tiles only, on the same every-fourth-block grid. On plane 0 a tile is lit
     * only when its settings mark it as interior or a solid ceiling covers it. Materialized upper
     * planes are always lit, except over Lumbridge underground coordinates.
     */
    private static void buildAmbientLighting(
            final ServerLevel level,
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int minecraftX = chunkPos.getMinBlockX(); minecraftX <= chunkPos.getMaxBlockX(); minecraftX++) {
            if (Math.floorMod(minecraftX, 4) != 1) {
                continue;
            }
            final int osrsX = OsrsMapData.osrsX(minecraftX);
            for (int minecraftZ = chunkPos.getMinBlockZ(); minecraftZ <= chunkPos.getMaxBlockZ(); minecraftZ++) {
                if (Math.floorMod(minecraftZ, 4) != 1) {
                    continue;
                }
                final int osrsY = OsrsMapData.osrsY(minecraftZ);
                final boolean underground = data.isUndergroundMapCoordinate(osrsX, osrsY);
                if (underground) {
                    continue;
                }
                for (int plane = 0; plane < 4; plane++) {
                    if (!underground && plane > 0 && OsrsMapData.isLumbridgeUndergroundCoordinate(osrsX, osrsY)) {
                        continue;
                    }
                    final OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
                    if (tile == null || !data.hasGround(tile)
                            || data.isContinuousWater(plane, osrsX, osrsY)
                            || plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) {
                        continue;
                    }
                    final int floorY = terrainSurfaceYAtBlock(data, plane, minecraftX, minecraftZ, tile);
                    // Bit value 4 of the tile settings marks the tile as interior.
                    final boolean markedInterior = (tile.settings() & 4) != 0;
                    final boolean enclosed = hasSolidCeiling(chunk, cursor, minecraftX, minecraftZ, floorY);
                    if (!underground && plane == 0 && !markedInterior && !enclosed) {
                        continue;
                    }
                    final int levelValue = underground
                            ? 15
                            : 15;
                    placeAmbientLight(level, chunk, cursor, minecraftX, minecraftZ, floorY, levelValue);
                }
            }
        }
    }

    // Scans up to 16 blocks above the floor; the first block that is not air, light or a map marker
    // decides the result, and water never counts as a ceiling.
    private static boolean hasSolidCeiling(
            final ChunkAccess chunk, final BlockPos.MutableBlockPos cursor, final int x, final int z, final int floorY) {
        // If floorY + 3 is above this cap, no cell is checked and the result is false.
        final int top = Math.min(chunk.getMaxBuildHeight() - 1, floorY + 16);
        for (int y = floorY + 3; y <= top; y++) {
            cursor.set(x, y, z);
            final BlockState state = chunk.getBlockState(cursor);
            if (!state.isAir()
                    && !state.is(Blocks.LIGHT)
                    && !state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    && !state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                    && !state.is(ModBlocks.OSRS_MAP_ASSET.get())) {
                // Water ends the scan as open sky, even when a solid block lies higher up.
                return !state.is(Blocks.WATER);
            }
        }
        return false;
    }

    // Tries the cells 2, 1 and 3 above the floor: raises an existing weaker light or fills the first
    // air cell with a light block.
    private static boolean placeAmbientLight(
            final ServerLevel level, final ChunkAccess chunk, final BlockPos.MutableBlockPos cursor,
            final int x, final int z, final int floorY, final int lightLevel) {
        for (final int lightY : new int[] {2, 1, 3}) {
            final int y = floorY + lightY;
            // The lowest build layer is never used. Heights outside the world are skipped and the
            // next one is tried.
            if (y <= chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) {
                continue;
            }
            cursor.set(x, y, z);
            final BlockState current = chunk.getBlockState(cursor);
            if (current.is(Blocks.LIGHT)) {
                final int existing = current.getValue(LightBlock.LEVEL);
                if (existing < lightLevel) {
                    chunk.setBlockState(cursor, current.setValue(LightBlock.LEVEL, lightLevel), false);
                    // Chunk writes leave lighting alone, so the light engine is told about the
                    // cell directly.
                    level.getLightEngine().checkBlock(cursor);
                    return true;
                }
                // An equal or brighter light ends the search without trying the remaining heights.
                return false;
            }
            if (current.isAir()) {
                chunk.setBlockState(
                        cursor,
                        Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, lightLevel),
                        false);
                level.getLightEngine().checkBlock(cursor);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one traversal marker and returns true only when the cell changed. Cells outside this
     * chunk or the build height are skipped.
     */
    private static boolean placeTraversalCell(
            final ChunkAccess chunk, final ChunkPos pos, final BlockPos.MutableBlockPos cursor,
            final int x, final int y, final int z, final int plane, final boolean link) {
        if (!inside(pos, x, z) || y <= chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) {
            return false;
        }
        cursor.set(x, y, z);
        final BlockState current = chunk.getBlockState(cursor);
        // Linked cells may replace terrain but never bedrock or map assets; unlinked cells only
        // fill empty or marker cells.
        if (link && (current.is(Blocks.BEDROCK) || current.is(ModBlocks.OSRS_MAP_ASSET.get()))) {
            return false;
        }
        if (!link && !current.isAir()
                && !current.is(Blocks.LIGHT)
                && !current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                && !current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())) {
            return false;
        }
        // A link already on a traversal cell survives an unlinked write over it.
        final boolean mergedLink = link
                || current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                        && current.getValue(OsrsMapTraversalBlock.LINK);
        final BlockState traversal = ModBlocks.OSRS_MAP_TRAVERSAL.get()
                .defaultBlockState()
                .setValue(OsrsMapTraversalBlock.PLANE, Math.max(0, Math.min(3, plane)))
                .setValue(OsrsMapTraversalBlock.LINK, mergedLink);
        if (current == traversal) {
            return false;
        }
        chunk.setBlockState(cursor, traversal, false);
        return true;
    }

    /**
     * Unlike placeTraversalCell, this writes even when the state is unchanged and replaces any
     * non-protected block.
     */
    private static void placeTraversalOpeningCell(
            final ChunkAccess chunk, final ChunkPos pos, final BlockPos.MutableBlockPos cursor,
            final int x, final int y, final int z, final int plane) {
        if (!inside(pos, x, z)
                || y <= chunk.getMinBuildHeight()
                || y >= chunk.getMaxBuildHeight()) {
            return;
        }
        cursor.set(x, y, z);
        final BlockState current = chunk.getBlockState(cursor);
        // Openings overwrite any terrain except bedrock and map assets, keeping an existing link.
        if (current.is(Blocks.BEDROCK) || current.is(ModBlocks.OSRS_MAP_ASSET.get())) {
            return;
        }
        final boolean link = current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                && current.getValue(OsrsMapTraversalBlock.LINK);
        chunk.setBlockState(
                cursor,
                ModBlocks.OSRS_MAP_TRAVERSAL.get()
                        .defaultBlockState()
                        .setValue(OsrsMapTraversalBlock.PLANE, Math.max(0, Math.min(3, plane)))
                        .setValue(OsrsMapTraversalBlock.LINK, link),
                false);
    }

    /**
     * Derives the object centre from the anchor and source footprint. Example: sizeX 2 adds 3.0 to
     * X; sizeY 3 gives Z + 1.5 - 3.0.
     */
    private static BlockPos placeModelCollision(
            final ChunkAccess chunk, final ChunkPos pos, final int anchorX, final int anchorY,
            final int source_sizeX, final int source_sizeY, final int bottomY, final int rotatedOrientation,
            final OsrsMapData.ObjectGeometry geometry, final boolean door, final int sourceId,
            final boolean openPositive, final boolean temporossDock) {
        final double centerX = OsrsMapData.minecraftX(anchorX) + source_sizeX * 3 / 2.0;
        final double centerZ = OsrsMapData.minecraftZ(anchorY) + 1.5 - (source_sizeY - 1) * 3 / 2.0;
        return placeModelCollision(
                chunk, pos, anchorX, anchorY, source_sizeX, source_sizeY, bottomY, rotatedOrientation,
                geometry, door, sourceId, openPositive, temporossDock, centerX, centerZ);
    }

    private static BlockPos placeModelCollision(
            final ChunkAccess chunk, final ChunkPos pos, final int anchorX, final int anchorY,
            final int source_sizeX, final int source_sizeY, final int bottomY, final int rotatedOrientation,
            final OsrsMapData.ObjectGeometry geometry, final boolean door, final int sourceId,
            final boolean openPositive, final boolean temporossDock,
            final double centerX, final double centerZ) {
        return placeModelCollision(
                chunk, pos, anchorX, anchorY, source_sizeX, source_sizeY, bottomY, rotatedOrientation,
                geometry, door, sourceId, openPositive, temporossDock, centerX, centerZ, null);
    }

    // Places one rotated object collision footprint, merging into existing collision cells, and
    // returns the door controller cell (preferring cells placed in this chunk), or null.
    private static BlockPos placeModelCollision(
            final ChunkAccess chunk, final ChunkPos pos, final int anchorX, final int anchorY,
            final int source_sizeX, final int source_sizeY, final int bottomY, final int rotatedOrientation,
            final OsrsMapData.ObjectGeometry geometry, final boolean door, final int sourceId,
            final boolean openPositive, final boolean temporossDock,
            final double centerX, final double centerZ, final Set<BlockPos> sourceOwnedCells) {
        // Doors skip the intersection check, so their controller is worked out in every chunk,
        // even chunks that get none of the door's voxels.
        if (!door && !geometry.voxelBounds().intersectsChunk(
                pos.x, pos.z, centerX, centerZ, rotatedOrientation, 0)) {
            return null;
        }
        // Only the low two bits select the quarter turn.
        final int rotation = rotatedOrientation & 3;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos holeController = null;
        double holeControllerDistance = Double.MAX_VALUE;
        BlockPos doorFallback = null;
        double doorFallbackDistance = Double.MAX_VALUE;
        BlockPos placedHoleController = null;
        double placedHoleControllerDistance = Double.MAX_VALUE;
        BlockPos placedDoorFallback = null;
        double placedDoorFallbackDistance = Double.MAX_VALUE;
        boolean independentEndpoint = false;
        // If any door voxel can hold a controller, the door is an independent endpoint, and its
        // cells then leave existing non-door collision alone.
        if (door) {
            for (final long voxel : geometry.voxels()) {
                final int localY = (int) ((voxel >>> 24) & 0x3ffL) - 512;
                if (OsrsDoorSwing.canHoldController(localY)) {
                    independentEndpoint = true;
                    break;
                }
            }
        }
        final boolean preserveDockDeck = temporossDock
                && MaritimeStructureClassifier.preservesDeckCollisionHeight(sourceId);
        for (int i = 0; i < geometry.voxels().length; i++) {
            final long voxel = geometry.voxels()[i];
            // Packed voxel layout: bits 0-11 hold X biased by 2048, bits 12-23 hold Z biased by
            // 2048, bits 24-33 hold Y biased by 512.
            final int localX = (int) (voxel & 0xfffL) - 2048;
            final int localZ = (int) ((voxel >>> 12) & 0xfffL) - 2048;
            final int localY = (int) ((voxel >>> 24) & 0x3ffL) - 512;
            // Voxels past the end of collisionBounds default to 333, a full cell.
            int bounds = i < geometry.collisionBounds().length
                    ? geometry.collisionBounds()[i]
                    : 333;
            // Solid docks are full cells, or keep only the middle bounds digit when the deck height is preserved.
            if (temporossDock) {
                // Example: bounds 125 with the deck preserved becomes 303 + 2 * 10 = 323, full in
                // X and Z with the middle digit kept.
                bounds = preserveDockDeck
                        ? 303 + (bounds / 10 % 10) * 10
                        : 333;
            }
            bounds = rotateCollisionBounds(bounds, rotation);
            // Voxel centre relative to the object centre: localX 1 sits at 0.0, localX 0 at -1.0.
            final double localCenterX = localX + 0.5 - 1.5;
            final double localCenterZ = localZ + 0.5 - 1.5;
            final int cabinLeaf = OsrsDoorSwing.temporossCabinLeaf(sourceId, localCenterX, localY + 0.5);
            final boolean controlledDoor = door
                    && (!OsrsDoorSwing.isTemporossCabinDoor(sourceId) || cabinLeaf != 0);
            final boolean cellOpenPositive = OsrsDoorSwing.isTemporossCabinDoor(sourceId)
                    ? cabinLeaf > 0
                    : openPositive;
            // Quarter turns: rotation 1 maps (x, z) to (-z, x), 2 maps it to (-x, -z), 3 maps it
            // to (z, -x).
            final double rotatedCenterX = switch (rotation) {
                case 1 -> -localCenterZ;
                case 2 -> -localCenterX;
                case 3 -> localCenterZ;
                default -> localCenterX;
            };
            final double rotatedCenterZ = switch (rotation) {
                case 1 -> localCenterX;
                case 2 -> -localCenterZ;
                case 3 -> -localCenterX;
                default -> localCenterZ;
            };
            final int x = (int) Math.floor(centerX + rotatedCenterX);
            final int y = bottomY + localY;
            final int z = (int) Math.floor(centerZ + rotatedCenterZ);
            // Voxels outside the build height never become controller candidates.
            if (y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) {
                continue;
            }
            double cellDistance = Double.MAX_VALUE;
            if (controlledDoor) {
                // Squared distance from the object centre, with vertical offset at half weight.
                // Example: rotated (1.0, 0.0) and localY 2 give 1 + 1 = 2.
                cellDistance = rotatedCenterX * rotatedCenterX
                        + localY * localY * 0.25
                        + rotatedCenterZ * rotatedCenterZ;
                if (cellDistance < doorFallbackDistance) {
                    doorFallbackDistance = cellDistance;
                    doorFallback = new BlockPos(x, y, z);
                }
                if (OsrsDoorSwing.canHoldController(localY) && cellDistance < holeControllerDistance) {
                    holeControllerDistance = cellDistance;
                    holeController = new BlockPos(x, y, z);
                }
            }
            // Candidates are tracked before this check, so the unplaced fallbacks may name a cell
            // in a neighbouring chunk.
            if (!inside(pos, x, z)) {
                continue;
            }
            cursor.set(x, y, z);
            // With a set of owned cells, only those cells are written; null allows every cell in
            // the chunk.
            if (sourceOwnedCells != null && !sourceOwnedCells.contains(cursor)) {
                continue;
            }
            final BlockState existing = chunk.getBlockState(cursor);
            if (existing.is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                // Door cells that can stand apart from the floor do not take over non-door collision.
                if (controlledDoor
                        && independentEndpoint
                        && !existing.getValue(OsrsMapCollisionBlock.DOOR)) {
                    continue;
                }
                final int mergedBounds = mergeCollisionBounds(
                        existing.getValue(OsrsMapCollisionBlock.BOUNDS), bounds);
                BlockState placed = existing.setValue(OsrsMapCollisionBlock.BOUNDS, mergedBounds);
                if (controlledDoor) {
                    placed = placed
                            .setValue(OsrsMapCollisionBlock.DOOR, true)
                            .setValue(OsrsMapCollisionBlock.OPEN, false)
                            .setValue(OsrsMapCollisionBlock.MOVED, false)
                            .setValue(OsrsMapCollisionBlock.OPEN_POSITIVE, cellOpenPositive);
                }
                // Block states are shared instances, so identity comparison skips writes that
                // change nothing.
                if (placed != existing) {
                    chunk.setBlockState(cursor, placed, false);
                }
            } else if (existing.isAir() || existing.is(Blocks.WATER) || existing.is(Blocks.LIGHT)) {
                chunk.setBlockState(
                        cursor,
                        ModBlocks.OSRS_MAP_COLLISION.get()
                                .defaultBlockState()
                                .setValue(OsrsMapCollisionBlock.BOUNDS, bounds)
                                .setValue(OsrsMapCollisionBlock.DOOR, controlledDoor)
                                .setValue(OsrsMapCollisionBlock.OPEN, false)
                                .setValue(OsrsMapCollisionBlock.MOVED, false)
                                .setValue(OsrsMapCollisionBlock.OPEN_POSITIVE, controlledDoor && cellOpenPositive)
                                .setValue(OsrsMapCollisionBlock.WATERLOGGED, existing.is(Blocks.WATER)),
                        false);
            }
            // Track the nearest door cell that actually ended up as an unmoved door block.
            BlockState merged = chunk.getBlockState(cursor);
            // The cell is read back because terrain or a skipped non-door cell receives no door.
            // Only real, unmoved door cells count here.
            if (controlledDoor
                    && merged.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    && merged.getValue(OsrsMapCollisionBlock.DOOR)
                    && !merged.getValue(OsrsMapCollisionBlock.MOVED)) {
                final BlockPos mergedCell = new BlockPos(x, y, z);
                if (cellDistance < placedDoorFallbackDistance) {
                    placedDoorFallbackDistance = cellDistance;
                    placedDoorFallback = mergedCell;
                }
                if (OsrsDoorSwing.canHoldController(localY) && cellDistance < placedHoleControllerDistance) {
                    placedHoleControllerDistance = cellDistance;
                    placedHoleController = mergedCell;
                }
            }
        }
        // Preference order: placed hole controller, placed fallback, then the nearest candidates
        // anywhere, which may be unwritten or lie outside this chunk.
        if (placedHoleController != null) {
            return placedHoleController;
        }
        if (placedDoorFallback != null) {
            return placedDoorFallback;
        }
        return holeController != null ? holeController : doorFallback;
    }

    /**
     * Places terrain collision on both sides of a door across its narrower rendered axis, at the
     * height derived from cellClearance. Returns true if any placement reported success.
     */
    private static boolean placeDoorThreshold(
            final ChunkAccess chunk, final ChunkPos pos, final int cellClearance,
            final int rotatedOrientation, final OsrsMapData.ObjectGeometry geometry,
            final double centerX, final double centerZ) {
        if (!geometry.voxelBounds().intersectsChunk(
                pos.x, pos.z, centerX, centerZ, rotatedOrientation, 1)) {
            return false;
        }
        final int rotation = rotatedOrientation & 3;
        int minimumCellX = Integer.MAX_VALUE;
        int maximumCellX = Integer.MIN_VALUE;
        int minimumCellZ = Integer.MAX_VALUE;
        int maximumCellZ = Integer.MIN_VALUE;
        double minimumRenderedX = Double.MAX_VALUE;
        double maximumRenderedX = -Double.MAX_VALUE;
        double minimumRenderedZ = Double.MAX_VALUE;
        double maximumRenderedZ = -Double.MAX_VALUE;
        for (int voxelIndex = 0; voxelIndex < geometry.voxels().length; voxelIndex++) {
            final long packed = geometry.voxels()[voxelIndex];
            final int localX = (int) (packed & 0xfffL) - 2048;
            final int localZ = (int) ((packed >>> 12) & 0xfffL) - 2048;
            int bounds = voxelIndex < geometry.collisionBounds().length
                    ? geometry.collisionBounds()[voxelIndex]
                    : 333;
            bounds = rotateCollisionBounds(bounds, rotation);
            final double localCenterX = localX + 0.5 - 1.5;
            final double localCenterZ = localZ + 0.5 - 1.5;
            final double rotatedCenterX = switch (rotation) {
                case 1 -> -localCenterZ;
                case 2 -> -localCenterX;
                case 3 -> localCenterZ;
                default -> localCenterX;
            };
            final double rotatedCenterZ = switch (rotation) {
                case 1 -> localCenterX;
                case 2 -> -localCenterZ;
                case 3 -> -localCenterX;
                default -> localCenterZ;
            };
            final int cellX = (int) Math.floor(centerX + rotatedCenterX);
            final int cellZ = (int) Math.floor(centerZ + rotatedCenterZ);
            minimumCellX = Math.min(minimumCellX, cellX);
            maximumCellX = Math.max(maximumCellX, cellX);
            minimumCellZ = Math.min(minimumCellZ, cellZ);
            maximumCellZ = Math.max(maximumCellZ, cellZ);

            // The ones digit bounds X and the hundreds digit bounds Z. Example: digit 5 spans
            // quarters 1 to 3, so cellX + 0.25 to cellX + 0.75.
            final int xIndex = Math.floorMod(bounds, 10);
            final int zIndex = Math.floorMod(bounds / 100, 10);
            minimumRenderedX = Math.min(minimumRenderedX,
                    cellX + COLLISION_INTERVAL_MIN[xIndex] / 4.0);
            maximumRenderedX = Math.max(maximumRenderedX,
                    cellX + COLLISION_INTERVAL_MAX[xIndex] / 4.0);
            minimumRenderedZ = Math.min(minimumRenderedZ,
                    cellZ + COLLISION_INTERVAL_MIN[zIndex] / 4.0);
            maximumRenderedZ = Math.max(maximumRenderedZ,
                    cellZ + COLLISION_INTERVAL_MAX[zIndex] / 4.0);
        }
        // Only reached with no voxels at all.
        if (minimumCellX == Integer.MAX_VALUE) {
            return false;
        }

        final int thresholdY = OsrsDoorSwing.thresholdBlockY(cellClearance);
        final int thresholdQuarter = OsrsDoorSwing.thresholdQuarters(cellClearance);
        // The narrower horizontal extent of the door's collision is the axis the threshold lies across.
        final boolean spansWestEast = maximumRenderedX - minimumRenderedX
                <= maximumRenderedZ - minimumRenderedZ;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean placedAny = false;
        if (spansWestEast) {
            for (int cellZ = minimumCellZ; cellZ <= maximumCellZ; cellZ++) {
                if (inside(pos, minimumCellX - 1, cellZ)) {
                    placedAny |= placeTerrainCollision(chunk, cursor, minimumCellX - 1,
                            thresholdY, cellZ, thresholdQuarter);
                }
                if (inside(pos, maximumCellX + 1, cellZ)) {
                    placedAny |= placeTerrainCollision(chunk, cursor, maximumCellX + 1,
                            thresholdY, cellZ, thresholdQuarter);
                }
            }
        } else {
            for (int cellX = minimumCellX; cellX <= maximumCellX; cellX++) {
                if (inside(pos, cellX, minimumCellZ - 1)) {
                    placedAny |= placeTerrainCollision(chunk, cursor, cellX, thresholdY,
                            minimumCellZ - 1, thresholdQuarter);
                }
                if (inside(pos, cellX, maximumCellZ + 1)) {
                    placedAny |= placeTerrainCollision(chunk, cursor, cellX, thresholdY,
                            maximumCellZ + 1, thresholdQuarter);
                }
            }
        }
        return placedAny;
    }

    // Removes the collision voxels of a suppressed static object.
    public static void removeSuppressedObjectCollision(
            final ServerLevel level, final int sourceId,
            final int anchorX, final int anchorY, final int plane,
            final int type, final int orientation) {
        // Does nothing unless the object is a suppressed static object.
        if (!OsrsMapData.isSuppressedStaticObject(sourceId)) return;
        removeExactObjectCollision(level, sourceId, anchorX, anchorY,
                plane, type, orientation);
    }

    // Removes the collision voxels of a raid object that players may walk through.
    public static void removePassableObjectCollision(
            final ServerLevel level, final int sourceId, final int anchorX, final int anchorY,
            final int plane, final int type, final int orientation) {
        // Does nothing unless the object is a walk-through raid object.
        if (!isWalkThroughRaidObject(sourceId)) {
            return;
        }
        removeExactObjectCollision(level, sourceId, anchorX, anchorY, plane, type, orientation);
    }

    /**
     * Rotation, centre and bounds must match placeModelCollision exactly, or the placed cells are
     * not found.
     */
    private static void removeExactObjectCollision(
            final ServerLevel level, final int sourceId,
            final int anchorX, final int anchorY, final int plane,
            final int type, final int orientation) {
        final OsrsMapData data = OsrsMapData.forServer(level.getServer());
        final var profile = data.object(sourceId);
        final var geometry = profile.geometryFor(type);
        if (geometry == null || geometry.voxels().length == 0) return;
        final int rotation = orientation & 3;
        // Odd rotations swap the footprint axes, and sizes below 1 count as 1.
        final int footprintX = Math.max(1, (rotation & 1) == 0 ? profile.sizeX() : profile.sizeY());
        final int footprintZ = Math.max(1, (rotation & 1) == 0 ? profile.sizeY() : profile.sizeX());
        // floorDiv rounds down for negative values: -3 becomes -2.
        final int bottomY = Math.floorDiv(
                objectBaseY2(data, plane, anchorX, anchorY, footprintX, footprintZ), 2);
        final double centerX = OsrsMapData.minecraftX(anchorX) + footprintX * 3 / 2.0;
        final double centerZ = OsrsMapData.minecraftZ(anchorY)
                + 1.5 - (footprintZ - 1) * 3 / 2.0;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < geometry.voxels().length; i++) {
            final long voxel = geometry.voxels()[i];
            final int localX = (int) (voxel & 0xfffL) - 2048;
            final int localZ = (int) ((voxel >>> 12) & 0xfffL) - 2048;
            final int localY = (int) ((voxel >>> 24) & 0x3ffL) - 512;
            final int bounds = rotateCollisionBounds(
                    i < geometry.collisionBounds().length
                        ? geometry.collisionBounds()[i] : 333,
                    rotation);
            final double localCenterX = localX + 0.5 - 1.5;
            final double localCenterZ = localZ + 0.5 - 1.5;
            final double rotatedCenterX = switch (rotation) {
                case 1 -> -localCenterZ;
                case 2 -> -localCenterX;
                case 3 -> localCenterZ;
                default -> localCenterX;
            };
            final double rotatedCenterZ = switch (rotation) {
                case 1 -> localCenterX;
                case 2 -> -localCenterZ;
                case 3 -> -localCenterX;
                default -> localCenterZ;
            };
            cursor.set(
                    (int) Math.floor(centerX + rotatedCenterX),
                    bottomY + localY,
                    (int) Math.floor(centerZ + rotatedCenterZ));
            // A cell whose bounds were merged with another object no longer matches and is kept.
            final BlockState current = level.getBlockState(cursor);
            // Only non-door collision cells holding exactly this voxel's bounds are removed.
            if (!current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    || current.getValue(OsrsMapCollisionBlock.DOOR)
                    || current.getValue(OsrsMapCollisionBlock.BOUNDS) != bounds) {
                continue;
            }
            // This runs on the live level with full updates, unlike placement, and puts back water
            // where the cell was waterlogged.
            level.setBlock(cursor,
                    current.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                            ? Blocks.WATER.defaultBlockState()
                            : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static void placeStructuralFoundation(
            ChunkAccess chunk,
            ChunkPos chunkPos,
            OsrsMapData data,
            int plane,
            int anchorOsrsX,
            int anchorOsrsY,
            int width,
            int depth,
            int baseY2,
            int orientation,
            OsrsMapData.ObjectGeometry geometry) {
        // Each tile spans three blocks, so X is centred on the footprint, while Z extends from the
        // anchor tile toward lower Z. Example: width 2 adds 3.0, and depth 3 adds 1.5 - 3.0 =
        // -1.5.
        double originX = OsrsMapData.minecraftX(anchorOsrsX) + width * 3 / 2.0;
        double originZ = OsrsMapData.minecraftZ(anchorOsrsY) + 1.5 - (depth - 1) * 3 / 2.0;
        placeStructuralFoundation(chunk, chunkPos, data, plane, anchorOsrsX, anchorOsrsY, width, depth, baseY2,
                orientation, geometry, originX, originZ, null, 0);
    }

    private static void placeStructuralFoundation(
            ChunkAccess chunk,
            ChunkPos chunkPos,
            OsrsMapData data,
            int plane,
            int anchorOsrsX,
            int anchorOsrsY,
            int width,
            int depth,
            int baseY2,
            int orientation,
            OsrsMapData.ObjectGeometry geometry,
            double originX,
            double originZ,
            CoxRaidLayout.Room cloneRoom,
            int yOffset) {
        // The voxel loop is skipped entirely when the rotated bounds cannot reach this chunk.
        if (!geometry.voxelBounds().intersectsChunk(chunkPos.x, chunkPos.z, originX, originZ, orientation, 0)) {
            return;
        }
        int rotation = orientation & 0x3;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (long encoded : geometry.voxels()) {
            // Only voxels carrying the foundation flag bit extend down to the terrain.
            if ((encoded & 0x8000000000L) == 0L) {
                continue;
            }
            // X and Z sit in bits 0-11 and 12-23 with a bias of 2048, and Y sits in bits 24-33
            // with a bias of 512, so decoded offsets run -2048..2047 and -512..511.
            int localX = (int) (encoded & 0xFFFL) - 2048;
            int localZ = (int) ((encoded >>> 12) & 0xFFFL) - 2048;
            int localY = (int) ((encoded >>> 24) & 0x3FFL) - 512;
            // Only voxels at or below the object's base layer get a foundation.
            if (localY > 0) {
                continue;
            }
            // Voxel centres are measured from 1.5, the middle of a three-block tile, so the
            // quarter turns below pivot on that point.
            double centerX = localX + 0.5 - 1.5;
            double centerZ = localZ + 0.5 - 1.5;
            double rotatedX = switch (rotation) {
                case 1 -> -centerZ;
                case 2 -> -centerX;
                case 3 -> centerZ;
                default -> centerX;
            };
            double rotatedZ = switch (rotation) {
                case 1 -> centerX;
                case 2 -> -centerZ;
                case 3 -> -centerX;
                default -> centerZ;
            };
            int x = (int) Math.floor(originX + rotatedX);
            int z = (int) Math.floor(originZ + rotatedZ);
            if (!inside(chunkPos, x, z)) {
                continue;
            }
            // For a cloned room the block is placed at x, z, but terrain is read at the matching
            // position in the source room.
            int sourceWorldX = cloneRoom == null ? x : cloneRoom.sourceWorldX(x, z);
            int sourceWorldZ = cloneRoom == null ? z : cloneRoom.sourceWorldZ(x, z);
            int osrsX = OsrsMapData.osrsX(sourceWorldX);
            int osrsY = OsrsMapData.osrsY(sourceWorldZ);
            OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
            // Tiles without ground are skipped unless they are continuous water.
            if (tile == null || !(data.hasGround(tile) || data.isContinuousWater(plane, osrsX, osrsY))) {
                continue;
            }
            int terrainY = terrainSurfaceYAtBlock(data, plane, sourceWorldX, sourceWorldZ, tile) + yOffset;
            // Heights are in half blocks; an odd target ends in a half-height collision block.
            int targetTopY2 = baseY2 + localY * 2;
            // floorDiv and the & 1 test stay correct for negative heights, where plain division
            // would not: -3 half blocks gives block -2 plus a half block, and plain division would
            // give -1. Example: a target of 17 fills full blocks from terrainY up through 7, then
            // a half block at 8. If terrainY is already at or above the target block, only the
            // half block, if any, is placed.
            int targetBlockY = Math.floorDiv(targetTopY2, 2);
            for (int y = terrainY; y < targetBlockY; y++) {
                placeTerrainCollision(chunk, cursor, x, y, z, 4);
            }
            if ((targetTopY2 & 1) != 0) {
                placeTerrainCollision(chunk, cursor, x, targetBlockY, z, 2);
            }
        }
    }

    /**
     * A quarter turn mirrors an interval within 0..4 as 4 - max .. 4 - min and swaps the X and Z
     * digits, while the Y digit is kept. Example: rotation 1 on X code 0 (0..1) and Z code 0
     * (0..1) gives X code 9 (3..4) and Z code 0, so the result is 9 + y * 10.
     */
    static int rotateCollisionBounds(int bounds, int rotation) {
        int x = Math.floorMod(bounds, 10);
        int y = Math.floorMod(bounds / 10, 10);
        int z = Math.floorMod(bounds / 100, 10);
        int minX = COLLISION_INTERVAL_MIN[x];
        int maxX = COLLISION_INTERVAL_MAX[x];
        int minZ = COLLISION_INTERVAL_MIN[z];
        int maxZ = COLLISION_INTERVAL_MAX[z];
        int rotatedX;
        int rotatedZ;
        switch (rotation & 0x3) {
            case 1 -> {
                rotatedX = collisionInterval(4 - maxZ, 4 - minZ);
                rotatedZ = collisionInterval(minX, maxX);
            }
            case 2 -> {
                rotatedX = collisionInterval(4 - maxX, 4 - minX);
                rotatedZ = collisionInterval(4 - maxZ, 4 - minZ);
            }
            case 3 -> {
                rotatedX = collisionInterval(minZ, maxZ);
                rotatedZ = collisionInterval(4 - maxX, 4 - minX);
            }
            default -> {
                rotatedX = x;
                rotatedZ = z;
            }
        }
        return rotatedX + y * 10 + rotatedZ * 100;
    }

    /**
     * On each axis the result is the smallest interval covering both inputs. Example: X codes 0
     * (0..1) and 8 (2..4) merge to code 3 (0..4).
     */
    static int mergeCollisionBounds(int first, int second) {
        int firstX = Math.floorMod(first, 10);
        int firstY = Math.floorMod(first / 10, 10);
        int firstZ = Math.floorMod(first / 100, 10);
        int secondX = Math.floorMod(second, 10);
        int secondY = Math.floorMod(second / 10, 10);
        int secondZ = Math.floorMod(second / 100, 10);
        int x = collisionInterval(
                Math.min(COLLISION_INTERVAL_MIN[firstX], COLLISION_INTERVAL_MIN[secondX]),
                Math.max(COLLISION_INTERVAL_MAX[firstX], COLLISION_INTERVAL_MAX[secondX]));
        int y = collisionInterval(
                Math.min(COLLISION_INTERVAL_MIN[firstY], COLLISION_INTERVAL_MIN[secondY]),
                Math.max(COLLISION_INTERVAL_MAX[firstY], COLLISION_INTERVAL_MAX[secondY]));
        int z = collisionInterval(
                Math.min(COLLISION_INTERVAL_MIN[firstZ], COLLISION_INTERVAL_MIN[secondZ]),
                Math.max(COLLISION_INTERVAL_MAX[firstZ], COLLISION_INTERVAL_MAX[secondZ]));
        return x + y * 10 + z * 100;
    }

    /**
     * Any pair not in the table, such as equal, reversed or out-of-range edges, falls back to code
     * 3, the full span.
     */
    private static int collisionInterval(int minimum, int maximum) {
        for (int interval = 0; interval < COLLISION_INTERVAL_MIN.length; interval++) {
            if (COLLISION_INTERVAL_MIN[interval] == minimum && COLLISION_INTERVAL_MAX[interval] == maximum) {
                return interval;
            }
        }
        return 3;
    }

    private static int terrainSurfaceY(OsrsMapData data, int plane, int osrsX, int osrsY, OsrsMapData.Tile centerTile) {
        int center = data.surfaceY(plane, osrsX, osrsY, centerTile);
        // Upper planes and continuous water return the unsmoothed height.
        if (plane != 0) {
            if (data.isContinuousWater(plane, osrsX, osrsY)) {
                return waterSurfaceY(data, plane, osrsX, osrsY);
            }
            return center;
        }
        if (data.isContinuousWater(plane, osrsX, osrsY)) {
            return waterSurfaceY(data, plane, osrsX, osrsY);
        }
        // Smooth against nearby ground tiles, weighting orthogonal neighbours over diagonal ones.
        int weightedTotal = center * 4;
        int totalWeight = 4;
        for (int[] step : NEIGHBOR_STEPS) {
            int neighborX = osrsX + step[0];
            int neighborY = osrsY + step[1];
            OsrsMapData.Tile neighbor = data.tileAt(plane, neighborX, neighborY).orElse(null);
            if (neighbor == null || !data.hasGround(neighbor)) {
                continue;
            }
            int neighborSurface = data.surfaceY(plane, neighborX, neighborY, neighbor);
            if (data.isContinuousWater(plane, neighborX, neighborY)) {
                neighborSurface = waterSurfaceY(data, plane, neighborX, neighborY);
            }
            // Neighbours more than 3 away from the centre are left out, so a cliff edge is not
            // pulled toward its lower side.
            if (Math.abs(neighborSurface - center) <= 3) {
                int weight = step[0] != 0 && step[1] != 0 ? 1 : 2;
                weightedTotal += neighborSurface * weight;
                totalWeight += weight;
            }
        }
        // The weights total at most 16: centre 4, four orthogonal neighbours at 2, four diagonal
        // at 1. The result moves at most one unit from the centre and never drops below 50, or -32
        // underground. Example: a centre of 60 with orthogonals at 63 and diagonals at 60 gives
        // 984 / 16 = 61.5, which rounds to 62 and is clamped to 61.
        int smoothed = Math.round((float) weightedTotal / totalWeight);
        int minimum = data.isUndergroundMapCoordinate(osrsX, osrsY) ? -32 : 50;
        return Math.max(minimum, Math.max(center - 1, Math.min(center + 1, smoothed)));
    }

    private static int waterBedY(OsrsMapData data, int plane, int osrsX, int osrsY, int surfaceY, int minimumY) {
        int depth = data.isWaterBank(plane, osrsX, osrsY) ? 1 : 3;
        return Math.max(minimumY, surfaceY - depth);
    }

    static int terrainSurfaceYAtBlock(
            OsrsMapData data,
            int plane,
            int minecraftX,
            int minecraftZ,
            OsrsMapData.Tile centerTile) {
        int osrsX = OsrsMapData.osrsX(minecraftX);
        int osrsY = OsrsMapData.osrsY(minecraftZ);
        int center = terrainSurfaceY(data, plane, osrsX, osrsY, centerTile);
        if (plane != 0 || data.isContinuousWater(plane, osrsX, osrsY)) {
            return center;
        }
        // Bilinear blend between the four tiles nearest to this block within its 3x3 tile.
        float localX = (Math.floorMod(minecraftX, 3) + 0.5F) / 3.0F - 0.5F;
        float localZ = (Math.floorMod(minecraftZ, 3) + 0.5F) / 3.0F - 0.5F;
        int firstX;
        int secondX;
        float xBlend;
        if (localX < 0.0F) {
            firstX = osrsX - 1;
            secondX = osrsX;
            xBlend = localX + 1.0F;
        } else {
            firstX = osrsX;
            secondX = osrsX + 1;
            xBlend = localX;
        }
        int firstY;
        int secondY;
        float zBlend;
        if (localZ < 0.0F) {
            firstY = osrsY + 1;
            secondY = osrsY;
            zBlend = localZ + 1.0F;
        } else {
            firstY = osrsY;
            secondY = osrsY - 1;
            zBlend = localZ;
        }
        int firstFirst = terrainInterpolationSample(data, plane, firstX, firstY, center);
        int secondFirst = terrainInterpolationSample(data, plane, secondX, firstY, center);
        int firstSecond = terrainInterpolationSample(data, plane, firstX, secondY, center);
        int secondSecond = terrainInterpolationSample(data, plane, secondX, secondY, center);
        double firstRow = firstFirst + (secondFirst - firstFirst) * xBlend;
        double secondRow = firstSecond + (secondSecond - firstSecond) * xBlend;
        int interpolated = (int) Math.round(firstRow + (secondRow - firstRow) * zBlend);
        int minimum = data.isUndergroundMapCoordinate(osrsX, osrsY) ? -32 : 50;
        return Math.max(minimum, interpolated);
    }

    /**
     * Sources are tried in a fixed order and the first finite top wins. NaN means there is no
     * floor at this block.
     */
    public static double reconstructedCollisionTopAtBlock(OsrsMapData data, int plane, int minecraftX, int minecraftZ) {
        double authoredFloor = LumberYardFloors.topAtBlock(data, plane, minecraftX, minecraftZ);
        if (Double.isFinite(authoredFloor)) {
            return authoredFloor;
        }
        double catacombsFloor = KourendCatacombsFloor.topAtBlock(data, plane, minecraftX, minecraftZ);
        if (Double.isFinite(catacombsFloor)) {
            return catacombsFloor;
        }
        int osrsX = OsrsMapData.osrsX(minecraftX);
        int osrsY = OsrsMapData.osrsY(minecraftZ);
        double deckTop = BrimhavenDungeonFloor.topAt(data, plane, osrsX, osrsY);
        if (Double.isFinite(deckTop)) {
            // On a Brimhaven deck, the higher of the deck and the plane above wins when that plane
            // is materialized.
            if (data.shouldMaterializeUpperPlane(plane + 1, osrsX, osrsY)) {
                double upperTop = reconstructedCollisionTopAtBlock(data, plane + 1, minecraftX, minecraftZ);
                if (Double.isFinite(upperTop)) {
                    return Math.max(deckTop, upperTop);
                }
            }
            return deckTop;
        }
        OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
        // Ramp and platform floor tiles count even without ground.
        if (tile != null && (data.hasGround(tile) || KeldagrimBlastFurnace.isRampTile(plane, osrsX, osrsY)
                || HamHideoutPlatform.isFloorTile(plane, osrsX, osrsY))) {
            if (data.isContinuousWater(plane, osrsX, osrsY)) {
                int waterSurface = terrainSurfaceYAtBlock(data, plane, minecraftX, minecraftZ, tile) + 1;
                return waterSurface;
            }
            double terrainTop = terrainMeshTopAtBlock(data, plane, minecraftX, minecraftZ, osrsX, osrsY, tile);
            // The top is rounded up to the next quarter block, and the 1e-6 keeps values already
            // on a quarter from being bumped. Example: 60.25 stays 60.25, while 60.26 becomes
            // 60.5.
            return Math.ceil(terrainTop * 4.0 - 0.000001) / 4.0;
        }
        return Double.NaN;
    }

    /**
     * Returns true only when some snapshotted position ends in a state different from its first
     * snapshot. putIfAbsent keeps that first state, so a block cleared and rebuilt to the same
     * state counts as unchanged.
     */
    private static boolean repairHamHideoutPlatform(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (!HamHideoutPlatform.contains(chunkPos)) {
            return false;
        }
        Map<BlockPos, BlockState> before = new HashMap<>();
        clearHamPlatformDeckCollision(chunk, chunkPos, data, before);
        if (!before.isEmpty()) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // Columns are keyed with y 0, so each x, z is restored once no matter how many deck
            // blocks it held.
            Set<Long> columns = new HashSet<>();
            for (BlockPos position : before.keySet()) {
                if (!columns.add(BlockPos.asLong(position.getX(), 0, position.getZ()))) {
                    continue;
                }
                restoreTerrainCollisionColumn(chunk, data, cursor, position.getX(), position.getZ());
            }
            // Object assets are rebuilt only when deck collision was cleared, and only after the
            // columns are restored.
            buildObjectAssets(chunk, chunkPos, data);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int minecraftX = chunkPos.getMinBlockX(); minecraftX <= chunkPos.getMaxBlockX(); minecraftX++) {
            for (int minecraftZ = chunkPos.getMinBlockZ(); minecraftZ <= chunkPos.getMaxBlockZ(); minecraftZ++) {
                double deckTop = HamHideoutPlatform.topAtBlock(data, minecraftX, minecraftZ);
                if (!Double.isFinite(deckTop)) {
                    continue;
                }
                double baseTop = reconstructedCollisionTopAtBlock(data, 0, minecraftX, minecraftZ);
                if (!Double.isFinite(baseTop)) {
                    continue;
                }

                // Support starts at the block holding the base surface top. Example: both 60.25
                // and 61.0 start at 60.
                int supportStartY = (int) Math.ceil(baseTop - 0.000001) - 1;
                // The snapshot reaches one block higher than the light clearing, up to
                // ceil(deckTop), so the stair block set below is part of the change check.
                for (int y = Math.max(supportStartY, chunk.getMinBuildHeight());
                        y <= Math.min(Math.ceil(deckTop), chunk.getMaxBuildHeight() - 1); y++) {
                    cursor.set(minecraftX, y, minecraftZ);
                    before.putIfAbsent(cursor.immutable(), chunk.getBlockState(cursor));
                }
                for (int y = Math.max(supportStartY, chunk.getMinBuildHeight());
                        y < Math.min(Math.ceil(deckTop), chunk.getMaxBuildHeight()); y++) {
                    cursor.set(minecraftX, y, minecraftZ);
                    if (chunk.getBlockState(cursor).is(Blocks.LIGHT)) {
                        chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                    }
                }
                placeTerrainCollisionTop(chunk, cursor, minecraftX, minecraftZ, deckTop, supportStartY);
                if (HamHideoutPlatform.isStairTile(OsrsMapData.osrsX(minecraftX), OsrsMapData.osrsY(minecraftZ))) {
                    cursor.set(minecraftX, (int) Math.ceil(deckTop), minecraftZ);
                    BlockState explicitStair = chunk.getBlockState(cursor);
                    // Only air or light is replaced, so any other block at the stair position is
                    // kept.
                    if (explicitStair.isAir() || explicitStair.is(Blocks.LIGHT)) {
                        chunk.setBlockState(cursor, ModBlocks.OSRS_MAP_TRAVERSAL.get()
                                .defaultBlockState()
                                .setValue(OsrsMapTraversalBlock.PLANE, 1), false);
                    }
                }
            }
        }
        return before.entrySet().stream().anyMatch(entry -> !entry.getValue().equals(chunk.getBlockState(entry.getKey())));
    }

    private static void clearHamPlatformDeckCollision(
            ChunkAccess chunk,
            ChunkPos owner,
            OsrsMapData data,
            Map<BlockPos, BlockState> before) {
        OsrsMapData.RegionData region = data.region(49, 150).orElse(null);
        if (region == null) {
            return;
        }
        for (OsrsMapData.MapLocation location : region.locations()) {
            int anchorOsrsX = region.regionX() * 64 + location.localX();
            int anchorOsrsY = region.regionY() * 64 + location.localY();
            if (!isHamPlatformDeck(location, anchorOsrsX, anchorOsrsY)) {
                continue;
            }
            OsrsMapData.ObjectProfile profile = data.object(location.objectId());
            OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
            if (geometry == null) {
                continue;
            }
            int orientation = location.orientation() & 0x3;
            // Odd orientations swap the footprint's width and depth.
            int width = (orientation & 1) == 0 ? profile.sizeX() : profile.sizeY();
            int depth = (orientation & 1) == 0 ? profile.sizeY() : profile.sizeX();
            int baseY = objectBaseY(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
            double originX = OsrsMapData.minecraftX(anchorOsrsX) + width * 1.5;
            double originZ = OsrsMapData.minecraftZ(anchorOsrsY) + 1.5 - (depth - 1) * 1.5;
            for (long encoded : geometry.voxels()) {
                // Subtracting 1.0 matches the +0.5 - 1.5 centring used for foundations.
                double rawX = (int) (encoded & 0xFFFL) - 2048 - 1.0;
                double rawZ = (int) ((encoded >>> 12) & 0xFFFL) - 2048 - 1.0;
                int sourceY = (int) ((encoded >>> 24) & 0x3FFL) - 512;
                double rotatedX = switch (orientation) {
                    case 1 -> -rawZ;
                    case 2 -> -rawX;
                    case 3 -> rawZ;
                    default -> rawX;
                };
                double rotatedZ = switch (orientation) {
                    case 1 -> rawX;
                    case 2 -> -rawZ;
                    case 3 -> -rawX;
                    default -> rawZ;
                };
                BlockPos position = BlockPos.containing(
                        originX + rotatedX,
                        baseY + sourceY,
                        originZ + rotatedZ);
                // There is no bounds prefilter here, so each voxel is checked against the owning
                // chunk and the build height.
                if (!inside(owner, position.getX(), position.getZ())
                        || position.getY() < chunk.getMinBuildHeight()
                        || position.getY() >= chunk.getMaxBuildHeight()) {
                    continue;
                }
                BlockState state = chunk.getBlockState(position);
                // Door and moved collision blocks are left in place. Waterlogged ones turn back
                // into water rather than air.
                if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                        || state.getValue(OsrsMapCollisionBlock.DOOR)
                        || state.getValue(OsrsMapCollisionBlock.MOVED)) {
                    continue;
                }
                before.putIfAbsent(position, state);
                chunk.setBlockState(position, state.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                        ? Blocks.WATER.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), false);
            }
        }
    }

    private static boolean repairKourendCatacombsFloor(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (!KourendCatacombsFloor.contains(chunkPos)) {
            return false;
        }
        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int minecraftX = chunkPos.getMinBlockX(); minecraftX <= chunkPos.getMaxBlockX(); minecraftX++) {
            for (int minecraftZ = chunkPos.getMinBlockZ(); minecraftZ <= chunkPos.getMaxBlockZ(); minecraftZ++) {
                double top = KourendCatacombsFloor.topAtBlock(data, 0, minecraftX, minecraftZ);
                if (!Double.isFinite(top)) {
                    continue;
                }
                int osrsX = OsrsMapData.osrsX(minecraftX);
                int osrsY = OsrsMapData.osrsY(minecraftZ);
                // Support starts one block above the plane 1 lower surface. Light blocks from
                // there up to just below the rounded-up floor top are cleared before the top is
                // placed.
                int supportStartY = lowerSurfaceY(data, 1, osrsX, osrsY) + 1;
                for (int y = Math.max(supportStartY, chunk.getMinBuildHeight()); y < Math.min(Math.ceil(top), chunk.getMaxBuildHeight()); y++) {
                    cursor.set(minecraftX, y, minecraftZ);
                    if (chunk.getBlockState(cursor).is(Blocks.LIGHT)) {
                        chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                        changed = true;
                    }
                }
                changed |= placeTerrainCollisionTop(chunk, cursor, minecraftX, minecraftZ, top, supportStartY);
            }
        }
        return changed;
    }

    /**
     * This pairs a boundary location with its map coordinates and object profile.
     */
    private record StructuralAnchor(
            int osrsX,
            int osrsY,
            OsrsMapData.MapLocation location,
            OsrsMapData.ObjectProfile profile
    ) {
    }

    /**
     * This holds an enclosed area's interior cells and the boundary cells that wall it.
     */
    private record StructurePlan(Set<Long> interior, Set<Long> perimeter) {
    }

    private static boolean repairBrimhavenFloor(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        int minX = OsrsMapData.osrsX(chunkPos.getMinBlockX());
        int maxX = OsrsMapData.osrsX(chunkPos.getMaxBlockX());
        // Map Y runs opposite to block Z, so the chunk's max block Z gives the min map Y.
        int minY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ());
        int maxY = OsrsMapData.osrsY(chunkPos.getMinBlockZ());
        // The bounds are region (41, 148) times 64, so 2624..2687 by 9472..9535; a chunk that
        // misses that square is skipped before the region is loaded.
        if (maxX < 2624 || minX >= 2688 || maxY < 9472 || minY >= 9536) return false;

        OsrsMapData.RegionData region = data.region(41, 148).orElse(null);
        if (region == null) return false;

        boolean changed = false;
        var cursor = new BlockPos.MutableBlockPos();

        for (OsrsMapData.MapLocation location : region.locations()) {
            if (!BrimhavenDungeonFloor.isFloor(location)) continue;
            int osrsX = region.regionX() * 64 + location.localX();
            int osrsY = region.regionY() * 64 + location.localY();
            if (osrsX < minX || osrsX > maxX || osrsY < minY || osrsY > maxY) continue;

            double top = BrimhavenDungeonFloor.modelTop(data, osrsX, osrsY);
            // Each floor location writes a 3×3 block footprint from its converted corner, and only
            // the columns inside this chunk are written.
            for (int dx = 0; dx < 3; dx++) {
                for (int dz = 0; dz < 3; dz++) {
                    int x = OsrsMapData.minecraftX(osrsX) + dx;
                    int z = OsrsMapData.minecraftZ(osrsY) + dz;
                    if (inside(chunkPos, x, z)) {
                        // Using |= keeps the result true once any column has changed.
                        changed |= placeTerrainCollisionTop(chunk, cursor, x, z, top, (int) Math.floor(top) - 1);
                    }
                }
            }
        }
        return changed;
    }

    public static int reconstructedSurfaceYAtBlock(OsrsMapData data, int plane, int minecraftX, int minecraftZ) {
        double top = reconstructedCollisionTopAtBlock(data, plane, minecraftX, minecraftZ);
        // The epsilon stops float noise just above a whole number from rounding up: a top of
        // 64.0000001 gives 63, and 64.3 gives 64. A non-finite top returns Integer.MIN_VALUE.
        return Double.isFinite(top) ? (int) Math.ceil(top - 1.0e-6D) - 1 : Integer.MIN_VALUE;
    }

    private static int terrainInterpolationSample(OsrsMapData data, int plane, int osrsX, int osrsY, int fallback) {
        OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
        if (tile == null || !data.hasGround(tile) || data.isContinuousWater(plane, osrsX, osrsY)) return fallback;
        int sampled = terrainSurfaceY(data, plane, osrsX, osrsY, tile);
        // A neighbour more than 3 blocks from the fallback is ignored, so a cliff or a pit does
        // not drag the interpolated height.
        return Math.abs(sampled - fallback) <= 3 ? sampled : fallback;
    }

    static int waterSurfaceY(OsrsMapData data, int plane, int osrsX, int osrsY) {
        return fluidSurfaceY(data, plane, osrsX, osrsY, false);
    }

    private static int fluidSurfaceY(OsrsMapData data, int plane, int osrsX, int osrsY, boolean lava) {
        final int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        List<Long> queue = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        List<Integer> levels = new ArrayList<>();
        int read = 0;
        queue.add(cellKey(osrsX, osrsY));

        // A breadth-first search is limited to a 9×9 square around the start. Cells can be queued
        // more than once, but the visited check lets each one count only once.
        while (read < queue.size()) {
            long packed = queue.get(read++);
            int x = cellX(packed);
            int y = cellY(packed);
            // Out-of-range cells are rejected before they are marked, so they never enter the
            // visited set.
            if (Math.abs(x - osrsX) > 4 || Math.abs(y - osrsY) > 4 || !visited.add(packed)) continue;

            OsrsMapData.Tile tile = data.tileAt(plane, x, y).orElse(null);
            if (tile == null || (lava ? !data.isLava(tile) : !data.isWaterAt(plane, x, y, tile))) {
                // Only the start tile may be non-fluid and still spread, so a shore tile can take
                // its level from adjacent fluid. Other dry cells stop the search.
                if (x != osrsX || y != osrsY) continue;
                for (int[] direction : directions) queue.add(cellKey(x + direction[0], y + direction[1]));
                continue;
            }
            int minimum = OsrsWaterline.surfaceBlockY(data.isUndergroundMapCoordinate(x, y));
            // Each sample is raised to at least the waterline for its area.
            levels.add(Math.max(minimum, data.surfaceY(plane, x, y, tile)));
            for (int[] direction : directions) queue.add(cellKey(x + direction[0], y + direction[1]));
        }

        // With no fluid in range the level falls back to the waterline at the start coordinate.
        if (levels.isEmpty()) {
            return OsrsWaterline.surfaceBlockY(data.isUndergroundMapCoordinate(osrsX, osrsY));
        }
        levels.sort(Integer::compareTo);
        // This is the upper median, so one odd tile cannot shift the level: [60, 62, 63, 70] gives
        // index 2, which is 63.
        return levels.get(levels.size() / 2);
    }

    private static boolean hasRaisedFloor(OsrsMapData data, int osrsX, int osrsY) {
        for (int plane = 1; plane < 4; plane++) {
            OsrsMapData.Tile upper = data.tileAt(plane, osrsX, osrsY).orElse(null);
            // Returns true when any plane from 1 to 3 has materialized ground at this tile.
            if (upper != null && data.hasGround(upper) && data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) return true;
        }
        return false;
    }

    private static void decorateSurface(ChunkAccess chunk, BlockPos.MutableBlockPos cursor, int minecraftX, int minecraftZ, int surfaceY, BlockState top) {
        BlockState decoration = null;
        if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.MOSS_BLOCK) || top.is(Blocks.PODZOL)) {
            // At most one point per 5×5 cell is decorated. The choice splits 6/2/1/1 out of 10
            // between grass, fern, dandelion and poppy.
            if (isDistributedPoint(minecraftX, minecraftZ, 5, 1234)) {
                int choice = Math.floorMod(mix(minecraftX, minecraftZ, 1818), 10);
                decoration = choice < 6 ? Blocks.SHORT_GRASS.defaultBlockState() : choice < 8 ? Blocks.FERN.defaultBlockState() : choice == 8 ? Blocks.DANDELION.defaultBlockState() : Blocks.POPPY.defaultBlockState();
            }
        } else if (top.is(Blocks.SAND) && isDistributedPoint(minecraftX, minecraftZ, 11, 1765)) {
            decoration = Blocks.DEAD_BUSH.defaultBlockState();
        }
        if (decoration != null) set(chunk, cursor, minecraftX, surfaceY + 1, minecraftZ, decoration);
    }

    private static boolean isDistributedPoint(int x, int y, int spacing, int salt) {
        int cellX = Math.floorDiv(x, spacing);
        int cellY = Math.floorDiv(y, spacing);
        int hash = mix(cellX, cellY, salt);
        int selectedX = Math.floorMod(hash, spacing);
        // Taking bits shifted by 8 gives the Y offset different bits from the X offset, although
        // both come from one hash.
        int selectedY = Math.floorMod(hash >>> 8, spacing);
        return Math.floorMod(x, spacing) == selectedX && Math.floorMod(y, spacing) == selectedY;
    }

    private static int lowerSurfaceY(OsrsMapData data, int plane, int osrsX, int osrsY) {
        // This is the fallback when no lower plane qualifies. Plane 0 always counts, while higher
        // planes count only where they are materialized.
        int lowerSurface = data.isUndergroundMapCoordinate(osrsX, osrsY) ? -33 : 49;
        for (int lowerPlane = 0; lowerPlane < plane; lowerPlane++) {
            OsrsMapData.Tile lower = data.tileAt(lowerPlane, osrsX, osrsY).orElse(null);
            if (lower != null && data.hasGround(lower) && (lowerPlane == 0 || data.shouldMaterializeUpperPlane(lowerPlane, osrsX, osrsY))) {
                lowerSurface = Math.max(lowerSurface, terrainSurfaceY(data, lowerPlane, osrsX, osrsY, lower));
            }
        }
        return lowerSurface;
    }

    private static boolean isUpperPlaneBoundary(OsrsMapData data, int plane, int osrsX, int osrsY) {
        for (int[] step : CARDINAL_STEPS) {
            OsrsMapData.Tile neighbor = data.tileAt(plane, osrsX + step[0], osrsY + step[1]).orElse(null);
            // A single missing, groundless or unmaterialized neighbour is enough to make this tile
            // a boundary.
            if (neighbor == null || !data.hasGround(neighbor) || !data.shouldMaterializeUpperPlane(plane, osrsX + step[0], osrsY + step[1])) return true;
        }
        return false;
    }

    private static BlockState upperSupportState(BlockState top) {
        if (isSandFamily(top) || top.is(Blocks.WATER)) return Blocks.SANDSTONE.defaultBlockState();
        if (top.is(Blocks.STONE) || top.is(Blocks.ANDESITE) || top.is(Blocks.DEEPSLATE) || top.is(Blocks.CALCITE) || top.is(Blocks.COBBLESTONE) || top.is(Blocks.TUFF)) {
            return Blocks.STONE_BRICKS.defaultBlockState();
        }
        return Blocks.SPRUCE_PLANKS.defaultBlockState();
    }

    private static BlockState supportState(BlockState top, int depth) {
        if (isSandFamily(top) || top.is(Blocks.WATER)) return Blocks.SANDSTONE.defaultBlockState();
        if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.MOSS_BLOCK) || top.is(Blocks.DIRT) || top.is(Blocks.COARSE_DIRT) || top.is(Blocks.PODZOL) || top.is(Blocks.ROOTED_DIRT)) {
            // Only the first block below a soil top is dirt, and deeper support is stone.
            return depth == 1 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        if (top.is(Blocks.DEEPSLATE)) return Blocks.DEEPSLATE.defaultBlockState();
        return top.is(Blocks.STONE) || top.is(Blocks.ANDESITE) || top.is(Blocks.CALCITE) || top.is(Blocks.COBBLESTONE) || top.is(Blocks.TUFF)
                ? top
                : Blocks.STONE.defaultBlockState();
    }

    private static boolean isSandFamily(BlockState state) {
        return state.is(Blocks.SAND) || state.is(Blocks.SANDSTONE) || state.is(Blocks.CUT_SANDSTONE) || state.is(Blocks.SMOOTH_SANDSTONE);
    }

    private static void buildObjects(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // The scan is widened by 16 tiles, so locations anchored just outside the chunk still
        // reach placeObject.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int minRegionX = Math.floorDiv(minOsrsX, 64);
        int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64);
        int maxRegionY = Math.floorDiv(maxOsrsY, 64);

        // Every non-roof location in every region is placed before any roof, so roofs go down over
        // finished walls.
        for (boolean roofPass : new boolean[] {false, true}) {
            for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
                for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                    OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                    if (region == null) continue;

                    for (OsrsMapData.MapLocation location : region.locations()) {
                        if (OsrsMapData.isRoofLocationType(location.type()) != roofPass) continue;
                        placeObject(chunk, chunkPos, data, region, location);
                    }
                }
            }
        }
    }

    private static void completeEnclosedStructures(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // A 32-tile margin lets an enclosure that straddles the chunk be seen whole.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 32;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 32;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 32;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 32;
        Map<Integer, Map<Long, StructuralAnchor>> boundariesByPlane = new HashMap<>();

        for (int regionX = Math.floorDiv(minOsrsX, 64); regionX <= Math.floorDiv(maxOsrsX, 64); regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64); regionY <= Math.floorDiv(maxOsrsY, 64); regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int osrsX = region.regionX() * 64 + location.localX();
                    int osrsY = region.regionY() * 64 + location.localY();
                    if (osrsX < minOsrsX || osrsX > maxOsrsX || osrsY < minOsrsY || osrsY > maxOsrsY || location.plane() < 0 || location.plane() > 3) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!isBuildingBoundary(location, profile)) continue;
                    // Anchors are keyed by cell, so a later boundary location in the same cell
                    // replaces the earlier one.
                    boundariesByPlane.computeIfAbsent(location.plane(), ignored -> new HashMap<>())
                            .put(cellKey(osrsX, osrsY), new StructuralAnchor(osrsX, osrsY, location, profile));
                }
            }
        }

        for (var planeEntry : boundariesByPlane.entrySet()) {
            closeEnclosures(chunk, chunkPos, data, planeEntry.getKey(), planeEntry.getValue(), minOsrsX, maxOsrsX, minOsrsY, maxOsrsY);
        }
    }

    /**
     * The method flood-fills non-boundary cells inside the scan window. Areas that reach the
     * window edge, exceed 4096 cells or have fewer than 4 cells are not treated as enclosures.
     */
    private static void closeEnclosures(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, int plane, Map<Long, StructuralAnchor> boundaries, int minX, int maxX, int minY, int maxY) {
        Set<Long> visited = new HashSet<>();
        List<StructurePlan> roofablePlans = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                long start = cellKey(x, y);
                if (boundaries.containsKey(start) || !visited.add(start)) continue;
                ArrayDeque<Long> pending = new ArrayDeque<>();
                List<Long> interior = new ArrayList<>();
                pending.add(start);
                boolean touchesScanEdge = false;
                boolean tooLarge = false;
                while (!pending.isEmpty()) {
                    long cell = pending.removeFirst();
                    int cellX = cellX(cell);
                    int cellY = cellY(cell);
                    if (cellX == minX || cellX == maxX || cellY == minY || cellY == maxY) touchesScanEdge = true;
                    if (!tooLarge) {
                        interior.add(cell);
                        if (interior.size() > 4_096) {
                            tooLarge = true;
                            // The list is cleared to cap its memory, but the fill keeps running,
                            // so the oversized area stays marked visited and is not restarted from
                            // another cell.
                            interior.clear();
                        }
                    }
                    for (int[] step : CARDINAL_STEPS) {
                        int nextX = cellX + step[0];
                        int nextY = cellY + step[1];
                        if (nextX < minX || nextX > maxX || nextY < minY || nextY > maxY) continue;
                        long next = cellKey(nextX, nextY);
                        if (!boundaries.containsKey(next) && visited.add(next)) pending.addLast(next);
                    }
                }
                if (touchesScanEdge || tooLarge || interior.size() < 4) continue;
                StructurePlan plan = structurePlan(interior, boundaries);
                if (isRoofableStructure(data, plane, plan)) roofablePlans.add(plan);
            }
        }
        completeRoofGroups(chunk, chunkPos, data, plane, boundaries, roofablePlans);
    }

    /**
     * The perimeter holds only the boundary cells that are orthogonally adjacent to an interior
     * cell.
     */
    private static StructurePlan structurePlan(List<Long> interior, Map<Long, StructuralAnchor> boundaries) {
        Set<Long> perimeter = new HashSet<>();
        for (long cell : interior) {
            int osrsX = cellX(cell);
            int osrsY = cellY(cell);
            for (int[] step : CARDINAL_STEPS) {
                long neighbor = cellKey(osrsX + step[0], osrsY + step[1]);
                if (boundaries.containsKey(neighbor)) perimeter.add(neighbor);
            }
        }
        return new StructurePlan(Set.copyOf(interior), Set.copyOf(perimeter));
    }

    private static boolean isRoofableStructure(OsrsMapData data, int plane, StructurePlan plan) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int underRoofTiles = 0;

        for (long cell : plan.interior()) {
            int x = cellX(cell);
            int y = cellY(cell);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);

            OsrsMapData.Tile tile = data.tileAt(plane, x, y).orElse(null);
            // Tiles with settings bit 4 set are counted.
            if (tile != null && (tile.settings() & 4) != 0) underRoofTiles++;
        }

        long boundsArea = (long) (maxX - minX + 1) * (maxY - minY + 1);
        // The interior must fill at least 70% of its bounding box. For example, 60 cells in a
        // 10×10 box gives 6000 < 7000, so the plan is rejected.
        if (plan.interior().size() * 100L < boundsArea * 70L) return false;
        // At least 60% of interior tiles must have the counted bit.
        if (underRoofTiles * 100L < plan.interior().size() * 60L) return false;
        return !containsFarmlandCrop(data, plane, minX, maxX, minY, maxY);
    }

    /**
     * Plans that share any perimeter cell are merged transitively into one group, and each group
     * is completed once.
     */
    private static void completeRoofGroups(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, int plane, Map<Long, StructuralAnchor> boundaries, List<StructurePlan> plans) {
        Set<Integer> completed = new HashSet<>();
        for (int start = 0; start < plans.size(); start++) {
            if (!completed.add(start)) continue;
            ArrayDeque<Integer> pending = new ArrayDeque<>();
            Set<Long> combinedInterior = new HashSet<>();
            pending.add(start);
            while (!pending.isEmpty()) {
                int current = pending.removeFirst();
                StructurePlan plan = plans.get(current);
                combinedInterior.addAll(plan.interior());
                for (int candidate = 0; candidate < plans.size(); candidate++) {
                    if (completed.contains(candidate) || !setsIntersect(plan.perimeter(), plans.get(candidate).perimeter())) continue;
                    completed.add(candidate);
                    pending.addLast(candidate);
                }
            }
            // Sorting makes the completion order independent of HashSet iteration.
            List<Long> orderedInterior = combinedInterior.stream().sorted().toList();
            completeStructure(chunk, chunkPos, data, plane, orderedInterior, boundaries);
        }
    }

    private static boolean setsIntersect(Set<Long> first, Set<Long> second) {
        // The loop walks the smaller set and probes the larger one.
        Set<Long> smaller = first.size() <= second.size() ? first : second;
        Set<Long> larger = first.size() <= second.size() ? second : first;
        for (long value : smaller) {
            if (larger.contains(value)) return true;
        }
        return false;
    }

    private record BuildingPalette(
            BlockState floor,
            BlockState floorAccent,
            BlockState roofStairs,
            BlockState roofSlab,
            BlockState wallAccent
    ) {}

    private record RoofPlacement(int y, BlockState state) {}

    private static void completeStructure(ChunkAccess chunk, ChunkPos chunkPosition, OsrsMapData data, int plane, List<Long> region, Map<Long, StructuralAnchor> perimeterStructures) {
        // The roof is looked up on plane + 1, so only planes 0 to 2 can be completed; an empty
        // region has nothing to bound.
        if (region.isEmpty() || plane < 0 || plane >= 3) return;
        Set<Long> shell = new HashSet<>();
        int floorY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (long cell : region) {
            int osrsX = cellX(cell), osrsY = cellY(cell);
            minX = Math.min(minX, osrsX); maxX = Math.max(maxX, osrsX); minY = Math.min(minY, osrsY); maxY = Math.max(maxY, osrsY);
            OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
            if (tile != null) floorY = Math.max(floorY, data.surfaceY(plane, osrsX, osrsY, tile));
            for (int[] step : CARDINAL_STEPS) {
                long neighbour = cellKey(osrsX + step[0], osrsY + step[1]);
                if (perimeterStructures.containsKey(neighbour)) shell.add(neighbour);
            }
        }
        // With no ground tile there is no floor height, and fewer than four bordering perimeter
        // structures cannot enclose the region.
        if (floorY == Integer.MIN_VALUE || shell.size() < 4) return;
        // The roof search box is widened to the shell anchors, because the walls sit outside the
        // interior cells.
        int adjustedMinX = minX, adjustedMaxX = maxX, adjustedMinY = minY, adjustedMaxY = maxY;
        for (long cell : shell) {
            StructuralAnchor s = perimeterStructures.get(cell);
            adjustedMinX = Math.min(adjustedMinX, s.osrsX()); adjustedMaxX = Math.max(adjustedMaxX, s.osrsX());
            adjustedMinY = Math.min(adjustedMinY, s.osrsY()); adjustedMaxY = Math.max(adjustedMaxY, s.osrsY());
        }
        int roofBaseY = cacheRoofBaseY(data, plane + 1, adjustedMinX, adjustedMaxX, adjustedMinY, adjustedMaxY);
        // The sentinel is checked before subtracting so Integer.MIN_VALUE never wraps around; with
        // no roof, the next check returns.
        int ceilingY = roofBaseY == Integer.MIN_VALUE ? Integer.MIN_VALUE : roofBaseY - 1;
        // The ceiling must leave at least one free block above the floor.
        if (ceilingY <= floorY + 1) return;

        BuildingPalette palette = buildingPalette(minX, minY, false);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Set<Long> interior = new HashSet<>(region);
        Set<Long> footprint = new HashSet<>(interior);
        footprint.addAll(shell);
        for (long cell : footprint) {
            int osrsX = cellX(cell), osrsY = cellY(cell);
            // Each tile covers 3x3 blocks, clamped to this chunk, so a tile that straddles a chunk
            // edge is written only partly here.
            int x0 = Math.max(chunkPosition.getMinBlockX(), OsrsMapData.minecraftX(osrsX));
            int x1 = Math.min(chunkPosition.getMaxBlockX(), OsrsMapData.minecraftX(osrsX) + 3 - 1);
            int z0 = Math.max(chunkPosition.getMinBlockZ(), OsrsMapData.minecraftZ(osrsY));
            int z1 = Math.min(chunkPosition.getMaxBlockZ(), OsrsMapData.minecraftZ(osrsY) + 3 - 1);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                StructuralAnchor boundary = perimeterStructures.get(cell);
                // Shell cells get floor only on the part that faces the interior, so the floor
                // does not spill past the wall line.
                if (!interior.contains(cell) && (boundary == null || !insideCompletedFloorBoundary(interior, boundary, x, z))) continue;
                BlockState floor = distributedBuildingState(palette.floor(), palette.floorAccent(), x, z, plane, 3);
                if (plane == 0) {
                    int sourceOsrsX = OsrsMapData.osrsX(x);
                    int sourceOsrsY = OsrsMapData.osrsY(z);
                    OsrsMapData.Tile sourceTile = data.tileAt(plane, sourceOsrsX, sourceOsrsY).orElse(null);
                    if (sourceTile != null && (data.hasGround(sourceTile) || data.isContinuousWater(plane, sourceOsrsX, sourceOsrsY))) {
                        int terrainY = terrainSurfaceYAtBlock(data, plane, x, z, sourceTile);
                        // The support column takes the wall accent's map colour at this spot and
                        // fills from the terrain up to just below the floor.
                        BlockState support = modelFamily(palette.wallAccent().getMapColor(chunk, pos.set(x, floorY, z)).col).full();
                        for (int y = terrainY; y < floorY; y++) {
                            set(chunk, pos, x, y, z, support);
                        }
                    }
                }
                set(chunk, pos, x, floorY, z, floor);
                set(chunk, pos, x, ceilingY, z, floor);
            }
        }
    }

    // Decides which part of a boundary cell's 3x3 block area belongs to the floor, based on the sides that face the interior.
    private static boolean insideCompletedFloorBoundary(Set<Long> interior, StructuralAnchor boundary, int x, int z) {
        int osrsX = boundary.osrsX(), osrsY = boundary.osrsY();
        boolean west = interior.contains(cellKey(osrsX - 1, osrsY));
        boolean east = interior.contains(cellKey(osrsX + 1, osrsY));
        boolean north = interior.contains(cellKey(osrsX, osrsY + 1));
        boolean south = interior.contains(cellKey(osrsX, osrsY - 1));
        int type = boundary.location().type();
        int face = boundary.location().orientation() & 3;
        if (type == 0) {
            west &= face == 2;
            east &= face == 0;
            north &= face == 3;
            south &= face == 1;
        } else if (type == 2 || type == 3) {
            west &= face == 1 || face == 2;
            east &= face == 0 || face == 3;
            north &= face == 2 || face == 3;
            south &= face == 0 || face == 1;
        }
        int openSides = (west ? 1 : 0) + (east ? 1 : 0) + (north ? 1 : 0) + (south ? 1 : 0);
        if (openSides == 0) return false;
        // Three open sides, or two opposite ones, fill the whole 3x3 cell.
        if (openSides >= 3 || (west && east) || (north && south)) return true;
        int scale = 3;
        // floorMod by 3 gives the offset inside the cell only when cell origins sit on multiples
        // of 3.
        int localX = Math.floorMod(x, scale);
        int localZ = Math.floorMod(z, scale);
        // With scale 3, half is 1, so one open side floors a single block-wide strip on that side,
        // and two adjacent sides floor the single corner block.
        if (openSides == 1) {
            int half = scale / 2;
            return west ? localX < half : east ? localX >= scale - half : north ? localZ < half : localZ >= scale - half;
        }
        int half = scale / 2;
        if (west && north) return localX < half && localZ < half;
        if (west && south) return localX < half && localZ >= scale - half;
        if (east && north) return localX >= scale - half && localZ < half;
        return localX >= scale - half && localZ >= scale - half;
    }

    private static int objectAnimationMode(OsrsMapData.ObjectProfile profile) {
        // A negative animation id means mode 0, any other id means mode 1.
        return profile.animationId() < 0 ? 0 : 1;
    }

    private static int cacheRoofBaseY(OsrsMapData data, int roofPlane, int minShellX, int maxShellX, int minShellY, int maxShellY) {
        int base = Integer.MAX_VALUE;
        // Regions are 64 tiles square; floorDiv keeps negative tiles in the right region, and the
        // one-tile margin catches roofs that overhang the shell.
        int minRegionX = Math.floorDiv(minShellX - 1, 64);
        int maxRegionX = Math.floorDiv(maxShellX + 1, 64);
        int minRegionY = Math.floorDiv(minShellY - 1, 64);
        int maxRegionY = Math.floorDiv(maxShellY + 1, 64);
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData neighbour = data.region(regionX, regionY).orElse(null);
                if (neighbour == null) continue;
                for (OsrsMapData.MapLocation location : neighbour.locations()) {
                    if (location.plane() != roofPlane || !OsrsMapData.isRoofLocationType(location.type())) continue;
                    int osrsX = neighbour.regionX() * 64 + location.localX();
                    int osrsY = neighbour.regionY() * 64 + location.localY();
                    if (osrsX < minShellX - 1 || osrsX > maxShellX + 1 || osrsY < minShellY - 1 || osrsY > maxShellY + 1) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Odd orientations are rotated a quarter turn, so width and depth swap; a size
                    // of zero still counts as one tile.
                    int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    base = Math.min(base, objectBaseY(data, roofPlane, osrsX, osrsY, width, depth));
                }
            }
        }
        // The lowest roof base wins; Integer.MIN_VALUE means no roof was found.
        return base == Integer.MAX_VALUE ? Integer.MIN_VALUE : base;
    }

    private static void completeLegacyStructure(ChunkAccess chunk, ChunkPos chunkPosition, OsrsMapData data, int plane, List<Long> region, Map<Long, StructuralAnchor> perimeterStructures) {
        Set<Long> shell = new HashSet<>();
        // The floor never goes below 50; plane 0 fills stone bricks from 49 up to it.
        int floorY = 50;
        boolean foundGround = false;
        boolean sandy = false;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (long cell : region) {
            int osrsX = cellX(cell), osrsY = cellY(cell);
            minX = Math.min(minX, osrsX); maxX = Math.max(maxX, osrsX); minY = Math.min(minY, osrsY); maxY = Math.max(maxY, osrsY);
            OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
            if (tile != null && data.hasGround(tile)) {
                floorY = Math.max(floorY, terrainSurfaceY(data, plane, osrsX, osrsY, tile));
                sandy |= isSandFamily(groundState(data.groundRgb(tile), OsrsMapData.minecraftCenterX(osrsX), OsrsMapData.minecraftCenterZ(osrsY), plane));
                foundGround = true;
            }
            for (int[] step : CARDINAL_STEPS) {
                long neighbour = cellKey(osrsX + step[0], osrsY + step[1]);
                if (perimeterStructures.containsKey(neighbour)) shell.add(neighbour);
            }
        }
        if (!foundGround || shell.size() < 4) return;

        int buildingMinX = minX, buildingMaxX = maxX, buildingMinY = minY, buildingMaxY = maxY;
        for (long cell : shell) {
            StructuralAnchor structure = perimeterStructures.get(cell);
            buildingMinX = Math.min(buildingMinX, structure.osrsX());
            buildingMaxX = Math.max(buildingMaxX, structure.osrsX());
            buildingMinY = Math.min(buildingMinY, structure.osrsY());
            buildingMaxY = Math.max(buildingMaxY, structure.osrsY());
            OsrsMapData.Tile tile = data.tileAt(plane, structure.osrsX(), structure.osrsY()).orElse(null);
            // Shell tiles can raise the floor too, so the walls never start below their own
            // ground.
            if (tile != null && data.hasGround(tile)) floorY = Math.max(floorY, terrainSurfaceY(data, plane, structure.osrsX(), structure.osrsY(), tile));
        }
        // The walls fill floorY + 1 to floorY + 4, which gives them a height of four blocks.
        int roofY = floorY + 5;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BuildingPalette palette = buildingPalette(minX, minY, sandy);
        int roofMinX = OsrsMapData.minecraftX(buildingMinX);
        // Higher OSRS Y maps to smaller Z here, so the maximum Y gives the minimum Z.
        int roofMinZ = OsrsMapData.minecraftZ(buildingMaxY);
        int roofMaxX = OsrsMapData.minecraftX(buildingMaxX) + 3 - 1;
        int roofMaxZ = OsrsMapData.minecraftZ(buildingMinY) + 3 - 1;
        // The ridge runs along the longer side, and a tie goes to X.
        boolean ridgeX = roofMaxX - roofMinX >= roofMaxZ - roofMinZ;
        for (long cell : region) {
            int osrsX = cellX(cell), osrsY = cellY(cell);
            int x0 = Math.max(chunkPosition.getMinBlockX(), OsrsMapData.minecraftX(osrsX));
            int x1 = Math.min(chunkPosition.getMaxBlockX(), OsrsMapData.minecraftX(osrsX) + 3 - 1);
            int z0 = Math.max(chunkPosition.getMinBlockZ(), OsrsMapData.minecraftZ(osrsY));
            int z1 = Math.min(chunkPosition.getMaxBlockZ(), OsrsMapData.minecraftZ(osrsY) + 3 - 1);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                if (plane == 0) for (int y = 49; y < floorY; y++) set(chunk, pos, x, y, z, Blocks.STONE_BRICKS.defaultBlockState());
                BlockState floor = distributedBuildingState(palette.floor(), palette.floorAccent(), x, z, plane, 3);
                set(chunk, pos, x, floorY, z, floor);
            }
        }
        for (long cell : shell) {
            StructuralAnchor structure = perimeterStructures.get(cell);
            String name = structure.profile().name().toLowerCase(Locale.ROOT);
            Direction facing = CACHE_ORIENTATION[structure.location().orientation() & 3]; BlockState wallState = objectState(structure.profile(), structure.location().type(), name, facing);
            boolean doorway = isDoorway(name);
            boolean archway = isArchway(name);
            boolean opening = doorway || archway;
            // floorMod by 9 then % 3 == 1 picks the hash values 1, 4 and 7, so about a third of
            // plain walls get a window.
            boolean windowed = !opening && ((name.contains("window") || Math.floorMod(mix(structure.osrsX(), structure.osrsY(), plane + 953), 9) % 3 == 1));
            int cellX0 = OsrsMapData.minecraftX(structure.osrsX());
            int cellZ0 = OsrsMapData.minecraftZ(structure.osrsY());
            int x0 = Math.max(chunkPosition.getMinBlockX(), cellX0);
            int x1 = Math.min(chunkPosition.getMaxBlockX(), cellX0 + 3 - 1);
            int z0 = Math.max(chunkPosition.getMinBlockZ(), cellZ0);
            int z1 = Math.min(chunkPosition.getMaxBlockZ(), cellZ0 + 3 - 1);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                if (plane == 0) for (int y = 49; y < floorY; y++) set(chunk, pos, x, y, z, Blocks.STONE_BRICKS.defaultBlockState());
                set(chunk, pos, x, floorY, z, Blocks.STONE_BRICKS.defaultBlockState());
                boolean panel = !opening && isWallPanelPillar(x, z, cellX0, cellZ0, facing);
                for (int y = floorY + 1; y < roofY; y++) set(chunk, pos, x, y, z, panel ? palette.wallAccent() : wallState);
            }
            if (windowed) placeFramedWindow(chunk, pos, cellX0, cellZ0, floorY, facing, palette.wallAccent());
            if (opening) {
                // Openings are carved after the wall fill, or the fill would close them again; the
                // clearance is two blocks high.
                fillScaledPassage(chunk, pos, cellX0, cellZ0, floorY + 1, facing, Blocks.AIR.defaultBlockState());
                fillScaledPassage(chunk, pos, cellX0, cellZ0, floorY + 2, facing, Blocks.AIR.defaultBlockState());
                placeDoorArch(chunk, pos, cellX0, cellZ0, floorY, facing, palette.roofStairs(), palette.roofSlab(), palette.wallAccent());
                // The door goes in the centre block of the 3x3 cell.
                if (doorway) placeDoorAtMinecraft(chunk, chunkPosition, cellX0 + 1, cellZ0 + 1, floorY + 1, facing);
            }
        }
        buildCompleteRoof(chunk, chunkPosition, pos, palette, plane, roofMinX, roofMaxX, roofMinZ, roofMaxZ, ridgeX, roofY);
    }

    private static void buildCompleteRoof(ChunkAccess chunk, ChunkPos chunkPosition, BlockPos.MutableBlockPos pos,
                                          BuildingPalette palette, int plane,
                                          int shellMinX, int shellMaxX, int shellMinZ, int shellMaxZ,
                                          boolean ridgeRunsX, int baseY) {
        // The roof overhangs the shell by one block on every side.
        int roofMinX = shellMinX - 1, roofMaxX = shellMaxX + 1;
        int roofMinZ = shellMinZ - 1, roofMaxZ = shellMaxZ + 1;
        int x0 = Math.max(chunkPosition.getMinBlockX(), roofMinX), x1 = Math.min(chunkPosition.getMaxBlockX(), roofMaxX);
        int z0 = Math.max(chunkPosition.getMinBlockZ(), roofMinZ), z1 = Math.min(chunkPosition.getMaxBlockZ(), roofMaxZ);
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            RoofPlacement roof = roofPlacement(palette.roofStairs(), palette.roofSlab(), x, z, roofMinX, roofMaxX, roofMinZ, roofMaxZ, ridgeRunsX, baseY);
            // Gables stand on the two shell edges that cross the ridge and span only the shell's
            // width.
            boolean gableX = ridgeRunsX ? x == shellMinX || x == shellMaxX : z == shellMinZ || z == shellMaxZ;
            boolean gableSpan = ridgeRunsX ? z >= shellMinZ && z <= shellMaxZ : x >= shellMinX && x <= shellMaxX;
            if (gableX && gableSpan) {
                int gablePosition = ridgeRunsX ? z : x;
                int gableStart = ridgeRunsX ? shellMinZ : shellMinX;
                int gableEnd = ridgeRunsX ? shellMaxZ : shellMaxX;
                // Doubling avoids a half-block midpoint, and the long math cannot overflow. For
                // example, with a span of 10 to 18, only 14 is the beam; with 10 to 19, both 14
                // and 15 are.
                boolean gableBeam = Math.abs(gablePosition * 2L - ((long) gableStart + gableEnd)) <= 1L;
                for (int y = baseY; y < roof.y(); y++) {
                    // The bottom row and the centre beam use the wall accent; the rest mixes the
                    // floor blocks with a different seed.
                    BlockState gableState = y == baseY || gableBeam ? palette.wallAccent() : distributedBuildingState(palette.floor(), palette.floorAccent(), x, z, plane + 1821, 2);
                    set(chunk, pos, x, y, z, gableState);
                }
            }
            set(chunk, pos, x, roof.y(), z, roof.state());
        }
    }

    /**
     * The two end blocks of a cell along the wall's run become pillars: for a wall facing along X,
     * these are the minimum and maximum Z.
     */
    private static boolean isWallPanelPillar(int x, int z, int baseX, int baseZ, Direction facing) {
        int maxX = baseX + 3 - 1;
        int maxZ = baseZ + 3 - 1;
        return facing.getAxis() == Direction.Axis.X ? z == baseZ || z == maxZ : x == baseX || x == maxX;
    }

    private static void placeFramedWindow(ChunkAccess chunk, net.minecraft.core.BlockPos.MutableBlockPos cursor,
                                          int cellMinX, int cellMinZ, int floorY, Direction facing,
                                          BlockState trim) {
        // The window runs three blocks deep along the facing axis. Across it, glass fills offsets
        // 0 and 1 from the cell's minimum, and trim posts sit at -1 and 2. With cellMinX 0 that is
        // glass at 0 and 1 and posts at -1 and 2.
        int centerX = cellMinX + 1;
        int centerZ = cellMinZ + 1;
        int firstCross = (facing.getAxis() == Direction.Axis.X ? centerZ : centerX) - 1;
        int secondCross = firstCross + 1;
        for (int depth = 0; depth < 3; depth++) {
            int depthX = facing.getAxis() == Direction.Axis.X ? cellMinX + depth : centerX;
            int depthZ = facing.getAxis() == Direction.Axis.Z ? cellMinZ + depth : centerZ;
            for (int cross = firstCross; cross <= secondCross; cross++) {
                int x = facing.getAxis() == Direction.Axis.X ? depthX : cross;
                int z = facing.getAxis() == Direction.Axis.X ? cross : depthZ;
                // A cell can straddle a chunk edge, so each column is checked before writing.
                if (inside(chunk.getPos(), x, z)) {
                    set(chunk, cursor, x, floorY + 1, z, trim);
                    set(chunk, cursor, x, floorY + 2, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                    set(chunk, cursor, x, floorY + 3, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                    set(chunk, cursor, x, floorY + 4, z, trim);
                }
            }
            // Side posts are solid trim from floorY + 1 to floorY + 4, closing the sides of the
            // glass.
            for (int cross : new int[] {firstCross - 1, secondCross + 1}) {
                int x = facing.getAxis() == Direction.Axis.X ? depthX : cross;
                int z = facing.getAxis() == Direction.Axis.X ? cross : depthZ;
                if (inside(chunk.getPos(), x, z)) {
                    for (int y = floorY + 1; y <= floorY + 4; y++) {
                        set(chunk, cursor, x, y, z, trim);
                    }
                }
            }
        }
    }

    private static void placeDoorArch(ChunkAccess chunk, net.minecraft.core.BlockPos.MutableBlockPos cursor,
                                      int cellMinX, int cellMinZ, int floorY, Direction facing,
                                      BlockState stairs, BlockState slab, BlockState trim) {
        int centerX = cellMinX + 1;
        int centerZ = cellMinZ + 1;
        // Upside-down stairs on both sides of the opening face inward to round off the arch.
        Direction negativeInward = facing.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        Direction positiveInward = negativeInward.getOpposite();
        for (int depth = 0; depth < 3; depth++) {
            int depthX = facing.getAxis() == Direction.Axis.X ? cellMinX + depth : centerX;
            int depthZ = facing.getAxis() == Direction.Axis.Z ? cellMinZ + depth : centerZ;
            for (int side : new int[] {-1, 1}) {
                int x = facing.getAxis() == Direction.Axis.X ? depthX : centerX + side;
                int z = facing.getAxis() == Direction.Axis.X ? centerZ + side : depthZ;
                if (inside(chunk.getPos(), x, z)) {
                    set(chunk, cursor, x, floorY + 1, z, trim);
                    set(chunk, cursor, x, floorY + 2, z, trim);
                    set(chunk, cursor, x, floorY + 3, z, stairs
                            .setValue(StairBlock.HALF, Half.TOP)
                            .setValue(StairBlock.FACING, side < 0 ? negativeInward : positiveInward));
                    set(chunk, cursor, x, floorY + 4, z, trim);
                }
            }
            // The centre column only gets a top slab and a lintel, which leaves floorY + 1 and
            // floorY + 2 open to walk through.
            if (inside(chunk.getPos(), depthX, depthZ)) {
                set(chunk, cursor, depthX, floorY + 3, depthZ,
                        slab.setValue(SlabBlock.TYPE, SlabType.TOP));
                set(chunk, cursor, depthX, floorY + 4, depthZ, trim);
            }
        }
    }

    private static void fillScaledPassage(ChunkAccess chunk, net.minecraft.core.BlockPos.MutableBlockPos cursor,
                                          int cellMinX, int cellMinZ, int y, Direction facing,
                                          BlockState state) {
        int centerX = cellMinX + 1;
        int centerZ = cellMinZ + 1;
        // Fills one block-wide line through the cell centre, three blocks long along the facing
        // axis.
        if (facing.getAxis() == Direction.Axis.X) {
            for (int x = cellMinX; x < cellMinX + 3; x++) {
                if (inside(chunk.getPos(), x, centerZ)) {
                    set(chunk, cursor, x, y, centerZ, state);
                }
            }
        } else {
            for (int z = cellMinZ; z < cellMinZ + 3; z++) {
                if (inside(chunk.getPos(), centerX, z)) {
                    set(chunk, cursor, centerX, y, z, state);
                }
            }
        }
    }

    private static BuildingPalette buildingPalette(int x, int y, boolean sandyFloor) {
        if (sandyFloor) {
            return new BuildingPalette(
                    Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.RED_SANDSTONE_STAIRS.defaultBlockState(),
                    Blocks.RED_SANDSTONE_SLAB.defaultBlockState(),
                    Blocks.CHISELED_SANDSTONE.defaultBlockState());
        }

        // Every 64x64 tile area hashes to one palette, so buildings within an area match. floorMod
        // keeps the index in 0..2 even when the mixed value is negative.
        return switch (Math.floorMod(mix(Math.floorDiv(x, 64), Math.floorDiv(y, 64), 1581), 3)) {
            case 0 -> new BuildingPalette(
                    Blocks.SPRUCE_PLANKS.defaultBlockState(),
                    Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.DARK_OAK_STAIRS.defaultBlockState(),
                    Blocks.DARK_OAK_SLAB.defaultBlockState(),
                    Blocks.STRIPPED_OAK_LOG.defaultBlockState());
            case 1 -> new BuildingPalette(
                    Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.SPRUCE_PLANKS.defaultBlockState(),
                    Blocks.BRICK_STAIRS.defaultBlockState(),
                    Blocks.BRICK_SLAB.defaultBlockState(),
                    Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            default -> new BuildingPalette(
                    Blocks.SPRUCE_PLANKS.defaultBlockState(),
                    Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.STONE_BRICK_STAIRS.defaultBlockState(),
                    Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                    Blocks.POLISHED_ANDESITE.defaultBlockState());
        };
    }

    private static RoofPlacement roofPlacement(BlockState stairs, BlockState slab,
                                               int x, int z,
                                               int minX, int maxX, int minZ, int maxZ,
                                               boolean ridgeRunsEastWest, int baseY) {
        int crossAxis = ridgeRunsEastWest ? z : x;
        int minimum = ridgeRunsEastWest ? minZ : minX;
        int maximum = ridgeRunsEastWest ? maxZ : maxX;

        // The roof rises one block for every two blocks inward from the eave, capped at 12 tiers.
        int distanceFromEave = Math.max(0, Math.min(crossAxis - minimum, maximum - crossAxis));
        int maximumDistance = Math.max(0, (maximum - minimum) / 2);
        int rawTier = Math.floorDiv(distanceFromEave, 2);
        int tier = Math.min(12, rawTier);
        boolean ridge = distanceFromEave >= maximumDistance;
        // Beyond the cap the roof stays level.
        boolean levelCrown = rawTier >= 12;
        // Odd distances take a top slab at the same tier, which fills the half step between stair
        // rows.
        if (ridge || levelCrown || Math.floorMod(distanceFromEave, 2) == 1) {
            return new RoofPlacement(baseY + tier, slab.setValue(SlabBlock.TYPE, SlabType.TOP));
        }
        // A long product avoids int overflow when comparing against the midpoint. Cells below the
        // midpoint face their stairs toward the higher side.
        boolean minimumSide = crossAxis * 2L < (long) minimum + maximum;
        Direction uphill = ridgeRunsEastWest
                ? (minimumSide ? Direction.SOUTH : Direction.NORTH)
                : (minimumSide ? Direction.EAST : Direction.WEST);
        return new RoofPlacement(baseY + tier, stairs.setValue(StairBlock.FACING, uphill)
                .setValue(StairBlock.HALF, Half.BOTTOM));
    }

    private static BlockState distributedBuildingState(BlockState primary, BlockState accent,
                                                       int x, int y, int salt, int accentSlots) {
        // An accentSlots of 0 or less always gives the primary state.
        return distributionSlot(x, y, salt) < accentSlots ? accent : primary;
    }

    private static boolean isBuildingBoundary(OsrsMapData.MapLocation location,
                                              OsrsMapData.ObjectProfile profile) {
        if (!OsrsMapData.isStructuralWallType(location.type())) {
            return false;
        }
        // Matching is by substring, so any name containing one of these words counts as a
        // fence-like divider rather than a building wall.
        String name = profile.name().toLowerCase(Locale.ROOT);
        return !(name.contains("fence")
                || name.contains("railing")
                || name.contains("hedge")
                || name.contains("ditch")
                || name.contains("cliff")
                || name.contains("cave")
                || name.contains("rock")
                || name.contains("invisible")
                || name.contains("boundary"));
    }

    private static boolean requiresStructuralFoundation(OsrsMapData.MapLocation location,
                                                        OsrsMapData.ObjectProfile profile) {
        // The order matters: walk-through objects and the fixed id range are excluded before any
        // wall or name test can require a foundation.
        if (isWalkThroughObject(location.objectId(), profile)) {
            return false;
        }
        if (profile.id() >= 23748 && profile.id() <= 23753) {
            return false;
        }
        if (isBuildingBoundary(location, profile)) {
            return true;
        }
        if (OsrsMapData.isRoofLocationType(location.type())
                || isClimbableObject(location.objectId(), profile.name())) {
            return false;
        }
        String name = profile.name().toLowerCase(Locale.ROOT);
        if (name.contains("house")
                || name.contains("building")
                || name.contains("tower")
                || name.contains("mill")
                || name.contains("castle")
                || name.contains("church")
                || name.contains("chapel")
                || name.contains("hall")
                || name.contains("fort")
                || name.contains("bridge")
                || name.contains("pier")) {
            return true;
        }

        // Fallback for location types 9 to 11: the object must block the ground and be larger than
        // one tile or at least five blocks tall.
        return (location.type() == 9 || location.type() == 10 || location.type() == 11)
                && profile.obstructsGround()
                && (profile.sizeX() > 1 || profile.sizeY() > 1 || profile.heightBlocks() >= 5);
    }

    private static boolean isDoorway(String name) {
        // "trapdoor" contains "door", so it is excluded explicitly.
        return (name.contains("door") || name.contains("gate")) && !name.contains("trapdoor");
    }

    private static boolean isArchway(String name) {
        return OsrsPassageClassifier.isArchway(name);
    }

    private static boolean containsFarmlandCrop(OsrsMapData data, int plane,
                                                int minX, int maxX, int minY, int maxY) {
        // floorDiv rounds negative coordinates down, so the region range covers every 64-tile
        // region the bounds touch.
        int firstRegionX = Math.floorDiv(minX, 64);
        int lastRegionX = Math.floorDiv(maxX, 64);
        int firstRegionY = Math.floorDiv(minY, 64);
        int lastRegionY = Math.floorDiv(maxY, 64);
        for (int regionX = firstRegionX; regionX <= lastRegionX; regionX++) {
            for (int regionY = firstRegionY; regionY <= lastRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation candidate : region.locations()) {
                    if (candidate.plane() != plane) {
                        continue;
                    }
                    int x = region.regionX() * 64 + candidate.localX();
                    int y = region.regionY() * 64 + candidate.localY();
                    if (x >= minX && x <= maxX && y >= minY && y <= maxY
                            && isFarmlandCrop(data.object(candidate.objectId()).name().toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static long cellKey(int x, int y) {
        // x goes in the high 32 bits. y is masked so a negative y does not sign-extend over x. For
        // x = -1 and y = -2 the key is 0xFFFFFFFFFFFFFFFE.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    private static int cellX(long key) {
        // The arithmetic shift restores x's sign.
        return (int) (key >> 32);
    }

    private static int cellY(long key) {
        // Truncating to int restores y, including negative values.
        return (int) key;
    }

    private static void placeObject(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data,
                                    OsrsMapData.RegionData region, OsrsMapData.MapLocation location) {
        if (location.plane() < 0 || location.plane() > 3) {
            return;
        }
        OsrsMapData.ObjectProfile profile = data.object(location.objectId());
        String name = profile.name().toLowerCase(Locale.ROOT);
        int anchorOsrsX = region.regionX() * 64 + location.localX();
        int anchorOsrsY = region.regionY() * 64 + location.localY();
        OsrsMapData.Tile anchorTile = data.tileAt(location.plane(), anchorOsrsX, anchorOsrsY).orElse(null);
        if (anchorTile == null) {
            return;
        }

        // Upper-plane objects are skipped unless they are roofs or the data asks for that plane at
        // this tile.
        if (location.plane() > 0
                && !OsrsMapData.isRoofLocationType(location.type())
                && !data.shouldMaterializeUpperPlane(location.plane(), anchorOsrsX, anchorOsrsY)) {
            return;
        }

        // Odd orientations are quarter turns, so the profile's X and Y sizes swap. Zero sizes are
        // raised to 1.
        int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
        int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
        int anchorSurfaceY = terrainSurfaceY(data, location.plane(), anchorOsrsX, anchorOsrsY, anchorTile);
        int baseY = anchorSurfaceY + 1;
        // The base sits one block above the highest ground tile in the footprint, so the object is
        // never buried on a slope. Tiles without ground do not count.
        for (int dx = 0; dx < width; dx++) {
            for (int dy = 0; dy < depth; dy++) {
                OsrsMapData.Tile footprintTile = data.tileAt(location.plane(), anchorOsrsX + dx, anchorOsrsY + dy).orElse(null);
                if (footprintTile == null || !data.hasGround(footprintTile)) {
                    continue;
                }
                baseY = Math.max(baseY, terrainSurfaceY(data, location.plane(), anchorOsrsX + dx,
                        anchorOsrsY + dy, footprintTile) + 1);
            }
        }
        int height = objectHeight(profile, location.type(), name);
        Direction facing = CACHE_ORIENTATION[location.orientation() & 3];
        int anchorSupportY = objectSupportStartY(data, location.plane(), anchorOsrsX, anchorOsrsY,
                anchorTile, anchorSurfaceY);

        // The checks run from most to least specific. Crops and model geometry win before any
        // name-based guess.
        if (isFarmlandCrop(name)) {
            placeFarmlandPlot(chunk, chunkPos, data, location.plane(), anchorOsrsX, anchorOsrsY, name);
            return;
        }

        OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
        if (geometry != null && geometry.voxels().length > 0) {
            placeModelGeometry(chunk, chunkPos, data, location.plane(), anchorOsrsX, anchorOsrsY,
                    width, depth, baseY, location.type(), location.orientation(), name, geometry);
            return;
        }

        if (isArchitecturalPillar(name)) {
            placeArchitecturalPillar(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY, anchorSupportY,
                    height, profile);
            return;
        }
        if (isArchway(name)) {
            placeStandaloneArch(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY,
                    anchorSupportY, height, facing);
            return;
        }
        if (name.contains("tree") && !name.contains("stump")) {
            placeTree(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY, anchorSupportY, height);
            return;
        }
        if (isDoorway(name)) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // The door's column is filled with planks from the support start up to the base, so it
            // does not float.
            fillVerticalSupport(chunk, cursor, OsrsMapData.minecraftCenterX(anchorOsrsX),
                    OsrsMapData.minecraftCenterZ(anchorOsrsY), anchorSupportY, baseY,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            placeDoor(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY, facing);
            return;
        }

        BlockState state = objectState(profile, location.type(), name, facing);
        boolean roof = name.contains("roof") || name.contains("canopy");
        boolean perimeter = width > 1 || depth > 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Single-tile objects that are not walls or roofs become one column at the tile centre.
        // Everything else fills all three blocks of each cell.
        boolean expandedFootprint = roof || perimeter || (location.type() >= 0 && location.type() <= 3)
                || name.contains("wall") || name.contains("fence") || name.contains("railing");
        if (!expandedFootprint) {
            int minecraftX = OsrsMapData.minecraftCenterX(anchorOsrsX);
            int minecraftZ = OsrsMapData.minecraftCenterZ(anchorOsrsY);
            if (inside(chunkPos, minecraftX, minecraftZ)) {
                fillVerticalSupport(chunk, cursor, minecraftX, minecraftZ, anchorSupportY, baseY,
                        upperSupportState(state));
                for (int y = 0; y < height; y++) {
                    set(chunk, cursor, minecraftX, baseY + y, minecraftZ, state);
                }
            }
            return;
        }

        int footprintMinX = OsrsMapData.minecraftX(anchorOsrsX);
        // Each tile spans three blocks, hence + 3 - 1. The minimum Z comes from the highest OSRS Y
        // row and the maximum Z from the anchor row.
        int footprintMaxX = OsrsMapData.minecraftX(anchorOsrsX + width - 1) + 3 - 1;
        int footprintMinZ = OsrsMapData.minecraftZ(anchorOsrsY + depth - 1);
        int footprintMaxZ = OsrsMapData.minecraftZ(anchorOsrsY) + 3 - 1;
        // The footprint is clipped to this chunk, and neighbouring chunks write the rest.
        int clippedMinX = Math.max(chunkPos.getMinBlockX(), footprintMinX);
        int clippedMaxX = Math.min(chunkPos.getMaxBlockX(), footprintMaxX);
        int clippedMinZ = Math.max(chunkPos.getMinBlockZ(), footprintMinZ);
        int clippedMaxZ = Math.min(chunkPos.getMaxBlockZ(), footprintMaxZ);
        for (int minecraftX = clippedMinX; minecraftX <= clippedMaxX; minecraftX++) {
            for (int minecraftZ = clippedMinZ; minecraftZ <= clippedMaxZ; minecraftZ++) {
                int localOsrsX = OsrsMapData.osrsX(minecraftX);
                int localOsrsY = OsrsMapData.osrsY(minecraftZ);
                OsrsMapData.Tile localTile = data.tileAt(location.plane(), localOsrsX, localOsrsY).orElse(null);
                // Cells without ground fall back to a fixed surface height.
                int localSurfaceY = localTile != null && data.hasGround(localTile)
                        ? terrainSurfaceY(data, location.plane(), localOsrsX, localOsrsY, localTile) : 50;
                // Cells without ground start their support at 49, one block below the fallback
                // surface of 50.
                int localSupportY = localTile != null && data.hasGround(localTile)
                        ? objectSupportStartY(data, location.plane(), localOsrsX, localOsrsY,
                        localTile, localSurfaceY) : 49;
                if (roof) {
                    int roofY = baseY + height - 1;
                    // The ridge runs along the longer side of the footprint.
                    boolean ridgeRunsEastWest = (footprintMaxX - footprintMinX)
                            >= (footprintMaxZ - footprintMinZ);
                    boolean corner = (minecraftX == footprintMinX || minecraftX == footprintMaxX)
                            && (minecraftZ == footprintMinZ || minecraftZ == footprintMaxZ);
                    // Posts go at the corners and every six blocks, that is every two tiles, along
                    // each edge.
                    boolean edgePost = ((minecraftX == footprintMinX || minecraftX == footprintMaxX)
                            && Math.floorMod(minecraftZ - footprintMinZ, 6) == 0)
                            || ((minecraftZ == footprintMinZ || minecraftZ == footprintMaxZ)
                            && Math.floorMod(minecraftX - footprintMinX, 6) == 0);
                    if (corner || edgePost) {
                        fillVerticalSupport(chunk, cursor, minecraftX, minecraftZ,
                                localSupportY, roofY,
                                Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
                    }
                    RoofPlacement roofPlacement = roofPlacement(Blocks.BRICK_STAIRS.defaultBlockState(),
                            Blocks.BRICK_SLAB.defaultBlockState(),
                            minecraftX, minecraftZ, footprintMinX, footprintMaxX, footprintMinZ, footprintMaxZ,
                            ridgeRunsEastWest, roofY);
                    set(chunk, cursor, minecraftX, roofPlacement.y(), minecraftZ, roofPlacement.state());
                } else {
                    boolean edge = minecraftX == footprintMinX || minecraftX == footprintMaxX
                            || minecraftZ == footprintMinZ || minecraftZ == footprintMaxZ;
                    // For multi-tile objects only the outer ring reaches full height. Interior
                    // cells get a single layer.
                    int columnHeight = perimeter && !edge ? 1 : height;
                    fillVerticalSupport(chunk, cursor, minecraftX, minecraftZ, localSupportY, baseY,
                            upperSupportState(state));
                    for (int y = 0; y < columnHeight; y++) {
                        set(chunk, cursor, minecraftX, baseY + y, minecraftZ, state);
                    }
                }
            }
        }
    }

    /**
     * x, y, z are world block coordinates and localY is the model-relative height. direction
     * indexes VOXEL_DIRECTIONS (0-3). Voxels added by the gap-closing passes always carry
     * lowestInColumn false, so they never start a support column.
     */
    private record PlacedModelVoxel(int x,
                                    int y,
                                    int z,
                                    int localY,
                                    int shape,
                                    int direction,
                                    boolean lowestInColumn,
                                    int rgb) {}

    private static void placeModelGeometry(ChunkAccess chunk,
                                           ChunkPos chunkPos,
                                           OsrsMapData data,
                                           int plane,
                                           int anchorOsrsX,
                                           int anchorOsrsY,
                                           int sizeX,
                                           int sizeY,
                                           int baseY,
                                           int locationType,
                                           int orientation,
                                           String objectName,
                                           OsrsMapData.ObjectGeometry geometry) {
        // Each source tile spans three blocks. With sizeX 1 the origin is minecraftX + 1.5, and
        // with sizeX 2 it is + 3.0. On Z the origin moves toward smaller Z as sizeY grows: sizeY 1
        // gives + 1.5 and sizeY 2 gives + 0.
        double originX = OsrsMapData.minecraftX(anchorOsrsX) + sizeX * 3 / 2.0D;
        double originZ = OsrsMapData.minecraftZ(anchorOsrsY) + 1.5D - (sizeY - 1) * 3 / 2.0D;
        // Only the low two bits are used, as quarter turns 0-3.
        int orientationStep = orientation & 3;
        java.util.List<PlacedModelVoxel> placed = new java.util.ArrayList<>(geometry.voxels().length);
        for (long packed : geometry.voxels()) {
            // The packed layout is: bits 0-11 X and 12-23 Z (both biased by 2048), 24-33 Y (biased
            // by 512), 34-36 shape, 37-38 direction, 39 the bottom flag, and 40-63 RGB.
            int localX = (int) (packed & 0xFFFL) - 2048;
            int localZ = (int) ((packed >>> 12) & 0xFFFL) - 2048;
            int localY = (int) ((packed >>> 24) & 0x3FFL) - 512;
            int shape = (int) ((packed >>> 34) & 7L);
            int localDirection = (int) ((packed >>> 37) & 3L);
            boolean bottomVoxel = (packed & (1L << 39)) != 0L;
            int voxelRgb = (int) (packed >>> 40) & 0xFFFFFF;

            // Center each voxel on the 3x3 source footprint and rotate it by the object's orientation.
            double offsetX = localX + 0.5D - 1.5D;
            // For local coordinates 0, 1 and 2 the offsets are -1, 0 and +1. With a 1.5 origin,
            // the sums 0.5, 1.5 and 2.5 floor cleanly to blocks 0, 1 and 2 in every rotation.
            double offsetZ = localZ + 0.5D - 1.5D;
            double rotatedX;
            double rotatedZ;
            switch (orientationStep) {
                case 1 -> {
                    rotatedX = -offsetZ;
                    rotatedZ = offsetX;
                }
                case 2 -> {
                    rotatedX = -offsetX;
                    rotatedZ = -offsetZ;
                }
                case 3 -> {
                    rotatedX = offsetZ;
                    rotatedZ = -offsetX;
                }
                default -> {
                    rotatedX = offsetX;
                    rotatedZ = offsetZ;
                }
            }

            int mapX = (int) Math.floor(originX + rotatedX);
            int mapZ = (int) Math.floor(originZ + rotatedZ);
            int mapY = baseY + localY;
            // The facing turns by the same quarter turns as the position, so stairs stay aligned
            // with the rotated geometry.
            int rotatedFacing = (localDirection + orientationStep) & 3;
            placed.add(new PlacedModelVoxel(
                    mapX,
                    mapY,
                    mapZ,
                    localY,
                    shape,
                    rotatedFacing,
                    bottomVoxel,
                    voxelRgb
            ));
        }

        // At most one gap-closing pass runs, chosen by location type. Name checks use
        // case-sensitive String.contains.
        if (OsrsMapData.isRoofLocationType(locationType)) {
            closeRoofSurface(placed);
        } else if (OsrsMapData.isStructuralWallType(locationType)) {
            closeWallSamplingGaps(placed);
        } else if ((locationType == 9 || locationType == 10 || locationType == 11)
                && sizeX * sizeY <= 4
                && !objectName.contains("tree")
                && !objectName.contains("door")
                && !objectName.contains("window")
                && !objectName.contains("arch")) {
            solidifySmallModel(placed);
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (PlacedModelVoxel voxel : placed) {
            // Only columns inside this chunk are written; the rest of the model is ignored here.
            if (!inside(chunkPos, voxel.x(), voxel.z())) continue;
            int cacheX = OsrsMapData.osrsX(voxel.x());
            int cacheY = OsrsMapData.osrsY(voxel.z());
            OsrsMapData.Tile owner = data.tileAt(plane, cacheX, cacheY).orElse(null);
            boolean water = owner != null && data.isContinuousWater(plane, cacheX, cacheY);
            boolean structuralSupport = requiresRiverbedSupport(locationType, objectName);
            int terrainY = owner != null && data.hasGround(owner)
                    ? terrainSurfaceYAtBlock(data, plane, voxel.x(), voxel.z(), owner)
                    : 50;
            // Over water, only load-bearing geometry keeps voxels at or below the terrain surface.
            if (water && !structuralSupport && voxel.y() <= terrainY) continue;
            BlockState state = modelVoxelState(
                    voxel.rgb(),
                    voxel.shape(),
                    VOXEL_DIRECTIONS[voxel.direction()],
                    objectName,
                    voxel.localY(),
                    locationType
            );
            // Only a voxel flagged as the bottom of its column grows a support pillar. The pillar
            // ends just below the voxel and is never placed over water unless the object is
            // load-bearing.
            if (voxel.lowestInColumn() && supportsModelColumn(locationType)) {
                int supportStart = owner != null && data.hasGround(owner)
                        ? objectSupportStartY(data, plane, cacheX, cacheY, owner, terrainY)
                        : 49;
                if (!water || structuralSupport) {
                    fillVerticalSupport(
                            chunk,
                            cursor,
                            voxel.x(),
                            voxel.z(),
                            supportStart,
                            voxel.y(),
                            modelFamily(voxel.rgb()).full()
                    );
                }
            }
            set(chunk, cursor, voxel.x(), voxel.y(), voxel.z(), state);
        }
        // This runs after every voxel is set, because it only fills blocks that are still air.
        if (OsrsMapData.isRoofLocationType(locationType)) {
            addRoofUnderside(chunk, chunkPos, cursor, placed);
        }
    }

    /**
     * Fills holes in the roof's top surface. A cell is filled only when both opposite neighbours
     * (west/east first, else north/south) exist and differ by at most 2 in height.
     */
    private static void closeRoofSurface(java.util.List<PlacedModelVoxel> voxels) {
        java.util.Map<Long, PlacedModelVoxel> topByColumn = new java.util.HashMap<>();
        for (PlacedModelVoxel voxel : voxels) {
            topByColumn.merge(cellKey(voxel.x(), voxel.z()), voxel,
                    (left, right) -> left.y() >= right.y() ? left : right);
        }
        if (topByColumn.isEmpty()) return;
        int minX = topByColumn.values().stream().mapToInt(PlacedModelVoxel::x).min().orElse(0);
        int maxX = topByColumn.values().stream().mapToInt(PlacedModelVoxel::x).max().orElse(0);
        int minZ = topByColumn.values().stream().mapToInt(PlacedModelVoxel::z).min().orElse(0);
        int maxZ = topByColumn.values().stream().mapToInt(PlacedModelVoxel::z).max().orElse(0);
        // Spans above 64x64 columns are left alone. The long cast keeps the area product from
        // overflowing.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 64L * 64L) return;

        // Closures go into topByColumn at once, so later cells in the same pass, and the second
        // pass, can bridge from them. The loop stops early when a pass adds nothing.
        for (int pass = 0; pass < 2; pass++) {
            java.util.List<PlacedModelVoxel> additions = new java.util.ArrayList<>();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (topByColumn.containsKey(cellKey(x, z))) continue;
                    PlacedModelVoxel west = topByColumn.get(cellKey(x - 1, z));
                    PlacedModelVoxel east = topByColumn.get(cellKey(x + 1, z));
                    PlacedModelVoxel north = topByColumn.get(cellKey(x, z - 1));
                    PlacedModelVoxel south = topByColumn.get(cellKey(x, z + 1));
                    PlacedModelVoxel first = west != null && east != null ? west : north != null && south != null ? north : null;
                    PlacedModelVoxel second = west != null && east != null ? east : north != null && south != null ? south : null;
                    if (first == null || second == null || Math.abs(first.y() - second.y()) > 2) continue;

                    // Math.round rounds halves up: neighbours at 10 and 11 give 11.
                    int y = Math.round((first.y() + second.y()) / 2.0F);
                    // If either neighbour is a stair the closure is a stair; otherwise it is a
                    // bottom slab (shape 1).
                    int shape = first.shape() == 3 || second.shape() == 3 ? 3 : 1;
                    PlacedModelVoxel closure = new PlacedModelVoxel(
                            x,
                            y,
                            z,
                            Math.round((first.localY() + second.localY()) / 2.0F),
                            shape,
                            first.direction(),
                            false,
                            first.rgb()
                    );
                    additions.add(closure);
                    topByColumn.put(cellKey(x, z), closure);
                }
            }
            voxels.addAll(additions);
            if (additions.isEmpty()) break;
        }
    }

    /**
     * Fills single-block vertical gaps in wall columns, unless either neighbouring voxel is glass (shape 4).
     */
    private static void closeWallSamplingGaps(java.util.List<PlacedModelVoxel> voxels) {
        java.util.Map<Long, java.util.Map<Integer, PlacedModelVoxel>> columns = new java.util.HashMap<>();
        for (PlacedModelVoxel voxel : voxels) {
            columns.computeIfAbsent(cellKey(voxel.x(), voxel.z()), ignored -> new java.util.HashMap<>())
                    .put(voxel.y(), voxel);
        }
        java.util.List<PlacedModelVoxel> additions = new java.util.ArrayList<>();
        for (java.util.Map<Integer, PlacedModelVoxel> column : columns.values()) {
            java.util.List<Integer> heights = column.keySet().stream().sorted().toList();
            for (int index = 1; index < heights.size(); index++) {
                int lower = heights.get(index - 1);
                int upper = heights.get(index);
                // Only a single missing block is filled; gaps of two or more stay open.
                if (upper - lower != 2) continue;
                PlacedModelVoxel lowerVoxel = column.get(lower);
                PlacedModelVoxel upperVoxel = column.get(upper);
                if (lowerVoxel.shape() == 4 || upperVoxel.shape() == 4) continue;
                additions.add(new PlacedModelVoxel(
                        lowerVoxel.x(),
                        lower + 1,
                        lowerVoxel.z(),
                        lowerVoxel.localY() + 1,
                        0,
                        lowerVoxel.direction(),
                        false,
                        lowerVoxel.rgb()
                ));
            }
        }
        voxels.addAll(additions);
    }

    /** Closes sparse vertical stacks in the columns of small models. */
    private static void solidifySmallModel(java.util.List<PlacedModelVoxel> voxels) {
        if (voxels.isEmpty()) return;
        int minX = voxels.stream().mapToInt(PlacedModelVoxel::x).min().orElse(0);
        int maxX = voxels.stream().mapToInt(PlacedModelVoxel::x).max().orElse(0);
        int minY = voxels.stream().mapToInt(PlacedModelVoxel::y).min().orElse(0);
        int maxY = voxels.stream().mapToInt(PlacedModelVoxel::y).max().orElse(0);
        int minZ = voxels.stream().mapToInt(PlacedModelVoxel::z).min().orElse(0);
        int maxZ = voxels.stream().mapToInt(PlacedModelVoxel::z).max().orElse(0);
        // A span above 8 on any axis, meaning more than nine blocks, skips the whole model.
        if (maxX - minX > 8 || maxZ - minZ > 8 || maxY - minY > 8) return;

        java.util.Map<Long, java.util.Map<Integer, PlacedModelVoxel>> columns = new java.util.HashMap<>();
        for (PlacedModelVoxel voxel : voxels) {
            columns.computeIfAbsent(cellKey(voxel.x(), voxel.z()), ignored -> new java.util.HashMap<>())
                    .put(voxel.y(), voxel);
        }
        java.util.List<PlacedModelVoxel> additions = new java.util.ArrayList<>();
        for (java.util.Map<Integer, PlacedModelVoxel> column : columns.values()) {
            int bottom = column.keySet().stream().mapToInt(Integer::intValue).min().orElse(0);
            int top = column.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
            PlacedModelVoxel sample = column.get(bottom);
            // Every missing height strictly between a column's lowest and highest voxel becomes a
            // full block. It copies the lowest voxel's colour and direction, and its localY shifts
            // by the same amount as y.
            for (int y = bottom + 1; y < top; y++) {
                if (!column.containsKey(y)) {
                    additions.add(new PlacedModelVoxel(
                            sample.x(),
                            y,
                            sample.z(),
                            sample.localY() + y - bottom,
                            0,
                            sample.direction(),
                            false,
                            sample.rgb()
                    ));
                }
            }
        }
        voxels.addAll(additions);
    }

    private static void addRoofUnderside(ChunkAccess chunk,
                                         ChunkPos chunkPos,
                                         BlockPos.MutableBlockPos cursor,
                                         java.util.List<PlacedModelVoxel> voxels) {
        // The voxel list already includes any closures added by closeRoofSurface.
        java.util.Map<Long, PlacedModelVoxel> topByColumn = new java.util.HashMap<>();
        java.util.Set<Long> occupied = new java.util.HashSet<>();
        for (PlacedModelVoxel voxel : voxels) {
            occupied.add(BlockPos.asLong(voxel.x(), voxel.y(), voxel.z()));
            topByColumn.merge(cellKey(voxel.x(), voxel.z()), voxel,
                    (left, right) -> left.y() >= right.y() ? left : right);
        }
        // Adds one full block directly under each column's top voxel, unless a model voxel or a
        // non-air block is already there.
        for (PlacedModelVoxel top : topByColumn.values()) {
            int undersideY = top.y() - 1;
            if (!inside(chunkPos, top.x(), top.z())
                    || occupied.contains(BlockPos.asLong(top.x(), undersideY, top.z()))) continue;
            cursor.set(top.x(), undersideY, top.z());
            if (!chunk.getBlockState(cursor).isAir()) continue;
            set(chunk, cursor, top.x(), undersideY, top.z(), modelFamily(top.rgb()).full());
        }
    }

    private static boolean supportsModelColumn(int locationType) {
        // True for types 0-3 (and any negative type) and 9-11.
        return locationType < 4 || locationType == 9 || locationType == 10 || locationType == 11;
    }

    /**
     * Only geometry named or classified as load-bearing is allowed to occupy/fill submerged columns.
     */
    private static boolean requiresRiverbedSupport(int locationType, String objectName) {
        return OsrsMapData.isStructuralWallType(locationType)
                || objectName.contains("bridge")
                || objectName.contains("pier")
                || objectName.contains("pillar")
                || objectName.contains("column")
                || objectName.contains("post")
                || objectName.contains("support")
                || MaritimeStructureClassifier.isLoadBearingDock(objectName);
    }

    /**
     * Name rules are checked before shape: trees, then bushes, plants and flowers, ignore colour
     * and shape. Shape 4 is glass. Shapes 5-7 fall through to the full block.
     */
    private static BlockState modelVoxelState(int rgb,
                                              int shape,
                                              Direction direction,
                                              String objectName,
                                              int localY,
                                              int locationType) {
        if (objectName.contains("tree") && !objectName.contains("stump")) {
            // The bottom three model layers (localY up to 2) are logs and everything above is
            // leaves. Stump names skip this rule.
            return localY <= 2 ? Blocks.OAK_LOG.defaultBlockState() : Blocks.OAK_LEAVES.defaultBlockState();
        }
        if (objectName.contains("bush") || objectName.contains("plant") || objectName.contains("flower")) {
            return Blocks.OAK_LEAVES.defaultBlockState();
        }
        if (shape == 4) {
            int red = rgb >> 16 & 0xFF;
            int green = rgb >> 8 & 0xFF;
            int blue = rgb & 0xFF;
            // Integer maths: for 0x6080C0, red 96 gives a threshold of 120, and blue 192 beats
            // both that and green 128, so the glass is light blue.
            if (blue > red * 5 / 4 && blue > green) {
                return Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            }
            if (green > red * 5 / 4 && green > blue) {
                return Blocks.GREEN_STAINED_GLASS.defaultBlockState();
            }
            return Blocks.GLASS.defaultBlockState();
        }

        ModelBlockFamily family = modelFamily(rgb);
        boolean architecturalMass = OsrsMapData.isRoofLocationType(locationType)
                || objectName.contains("stair")
                || objectName.contains("step")
                || objectName.contains("ramp");
        // Outside roofs, stairs, steps and ramps, slab and stair shapes are rendered as full blocks.
        if (!architecturalMass && (shape == 3 || shape == 1 || shape == 2)) {
            shape = 0;
        }
        return switch (shape) {
            case 1 -> family.slab().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
            case 2 -> family.slab().setValue(SlabBlock.TYPE, SlabType.TOP);
            case 3 -> family.stairs()
                    .setValue(StairBlock.FACING, isNavigableSlope(objectName) ? direction.getOpposite() : direction)
                    .setValue(StairBlock.HALF, Half.BOTTOM);
            default -> family.full();
        };
    }

    /**
     * Nearest palette entry by squared RGB distance. On a tie the earlier entry wins.
     * MODEL_PALETTE must not be empty.
     */
    private static ModelBlockFamily modelFamily(int rgb) {
        ModelBlockFamily best = MODEL_PALETTE[0];
        long bestDistance = Long.MAX_VALUE;
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        for (ModelBlockFamily family : MODEL_PALETTE) {
            int fr = family.rgb() >> 16 & 0xFF;
            int fg = family.rgb() >> 8 & 0xFF;
            int fb = family.rgb() & 0xFF;
            long distance = (long) (r - fr) * (r - fr) + (long) (g - fg) * (g - fg) + (long) (b - fb) * (b - fb);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = family;
            }
        }
        return best;
    }

    /**
     * Builds two pillar rows at depths -1 and 0 along the facing axis, two blocks either side of
     * the centre.
     */
    private static void placeStandaloneArch(ChunkAccess chunk,
                                            ChunkPos chunkPos,
                                            int anchorOsrsX,
                                            int anchorOsrsY,
                                            int baseY,
                                            int supportedBaseY,
                                            int archHeight,
                                            Direction facing) {
        int centerX = OsrsMapData.minecraftCenterX(anchorOsrsX);
        int centerZ = OsrsMapData.minecraftCenterZ(anchorOsrsY);
        // Clamped to 4-8. An archHeight of 12 gives 8: pillar blocks from baseY to baseY + 6, with
        // stairs and lintel at baseY + 7.
        int height = Math.max(4, Math.min(8, archHeight));

        // inwardLow points toward the positive end of the axis the pillars spread along, so each
        // upside-down stair faces the opening.
        Direction inwardLow = facing.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        Direction inwardHigh = inwardLow.getOpposite();
        BlockState archStairs = Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.HALF, Half.TOP);
        BlockState keystone = Blocks.STONE_BRICK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Two pillars at each depth, capped with inward-facing stairs, plus a slab lintel
        // across the top leave a passable opening.
        for (int depth : new int[]{-1, 0}) {
            int x = facing.getAxis() == Direction.Axis.X ? centerX + depth : centerX;
            int z = facing.getAxis() == Direction.Axis.Z ? centerZ + depth : centerZ;
            for (int side : new int[]{-2, 2}) {
                int px = facing.getAxis() == Direction.Axis.X ? x : centerX + side;
                int pz = facing.getAxis() == Direction.Axis.X ? centerZ + side : z;
                if (!inside(chunkPos, px, pz)) continue;
                // Stone bricks fill from supportedBaseY up to, but not including, baseY.
                fillVerticalSupport(
                        chunk,
                        cursor,
                        px,
                        pz,
                        supportedBaseY,
                        baseY,
                        Blocks.STONE_BRICKS.defaultBlockState()
                );
                for (int y = baseY; y < baseY + height - 1; y++) {
                    set(chunk, cursor, px, y, pz, y == baseY
                            ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                            : Blocks.POLISHED_ANDESITE.defaultBlockState());
                }
                set(chunk, cursor, px, baseY + height - 1, pz, archStairs.setValue(StairBlock.FACING, side < 0 ? inwardLow : inwardHigh));
            }

            // Top slabs over sides -1 to 1 span the three-block gap between the pillars.
            for (int side = -1; side <= 1; side++) {
                int tx = facing.getAxis() == Direction.Axis.X ? x : centerX + side;
                int tz = facing.getAxis() == Direction.Axis.X ? centerZ + side : z;
                if (inside(chunkPos, tx, tz)) {
                    set(chunk, cursor, tx, baseY + height - 1, tz, keystone);
                }
            }
        }
    }

    /**
     * Returns the first Y of a support column. In water it starts two blocks below the surface
     * (terrainY 62 gives 60), on upper planes one above the plane below, and otherwise one above
     * the terrain.
     */
    private static int objectSupportStartY(OsrsMapData data,
                                           int plane,
                                           int osrsX,
                                           int osrsY,
                                           OsrsMapData.Tile owner,
                                           int terrainY) {
        if (data.isContinuousWater(plane, osrsX, osrsY)) return terrainY - 3 + 1;
        if (plane > 0) return lowerSurfaceY(data, plane, osrsX, osrsY) + 1;
        return terrainY + 1;
    }

    /**
     * endYExclusive is not written. A start at or above the end writes nothing. Columns outside
     * this chunk are skipped.
     */
    private static void fillVerticalSupport(ChunkAccess chunk,
                                            BlockPos.MutableBlockPos cursor,
                                            int x,
                                            int z,
                                            int startY,
                                            int endYExclusive,
                                            BlockState state) {
        if (!inside(chunk.getPos(), x, z)) return;
        for (int y = startY; y < endYExclusive; y++) {
            set(chunk, cursor, x, y, z, state);
        }
    }

    private static boolean isFarmlandCrop(String objectName) {
        // Names must match exactly, case included. A null name throws NullPointerException in a
        // String switch.
        return switch (objectName) {
            case "wheat", "magic wheat", "magical wheat",
                    "potato", "onion", "cabbage", "cabbages", "dead cabbages" -> true;
            default -> false;
        };
    }

    private static boolean isHerbPatch(String objectName) {
        // Unlike isFarmlandCrop, this accepts null and ignores case.
        String normalized = objectName == null ? "" : objectName.toLowerCase(java.util.Locale.ROOT);
        return normalized.equals("herb patch") || normalized.equals("weeds");
    }

    private static void placeFarmlandPlot(
        ChunkAccess chunk,
        ChunkPos position,
        OsrsMapData data,
        int plane,
        int anchorOsrsX,
        int anchorOsrsY,
        String objectName
    ) {
        int minX = OsrsMapData.minecraftX(anchorOsrsX);
        int minZ = OsrsMapData.minecraftZ(anchorOsrsY);
        int maxX = minX + 3 - 1;
        int maxZ = minZ + 3 - 1;
        // Orientation is picked per 8x8 OSRS region from the hash's low bit, so all plots in one
        // region share row direction.
        boolean horizontalRows = (mix(Math.floorDiv(anchorOsrsX, 8), Math.floorDiv(anchorOsrsY, 8), 0x4A71) & 1) == 0;

        BlockState farmland = Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7);
        BlockState crop = cropState(objectName);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The plot is 3x3 blocks from its anchor. The loops are clamped to this chunk, so a plot
        // crossing a chunk edge is written partly by each chunk.
        for (int x = Math.max(position.getMinBlockX(), minX); x <= Math.min(position.getMaxBlockX(), maxX); x++) {
            for (int z = Math.max(position.getMinBlockZ(), minZ); z <= Math.min(position.getMaxBlockZ(), maxZ); z++) {
                int cellOsrsX = OsrsMapData.osrsX(x);
                int cellOsrsY = OsrsMapData.osrsY(z);
                OsrsMapData.Tile tile = data.tileAt(plane, cellOsrsX, cellOsrsY).orElse(null);
                // Cells with no tile, no ground or continuous water are left untouched.
                if (tile == null || !data.hasGround(tile) || data.isContinuousWater(plane, cellOsrsX, cellOsrsY)) {
                    continue;
                }
                int surfaceY = terrainSurfaceYAtBlock(data, plane, x, z, tile);
                int supportStartY = objectSupportStartY(data, plane, cellOsrsX, cellOsrsY, tile, surfaceY);
                BlockState support = Blocks.DIRT.defaultBlockState();
                fillVerticalSupport(chunk, cursor, x, z, supportStartY, surfaceY, support);
                set(chunk, cursor, x, surfaceY - 1, z, Blocks.DIRT.defaultBlockState());
                // row and across are world coordinates, not plot-relative ones. This keeps water
                // rows, paths and crop spacing aligned across neighbouring plots.
                int row = horizontalRows ? z : x;
                int across = horizontalRows ? x : z;
                if (Math.floorMod(row, 8) == 0) {
                    // Every eighth row is a water channel.
                    set(chunk, cursor, x, surfaceY, z, Blocks.WATER.defaultBlockState());
                    set(chunk, cursor, x, surfaceY + 1, z, Blocks.AIR.defaultBlockState());
                } else if (Math.floorMod(across, 12) == 0) {
                    set(chunk, cursor, x, surfaceY, z, Blocks.DIRT_PATH.defaultBlockState());
                    set(chunk, cursor, x, surfaceY + 1, z, Blocks.AIR.defaultBlockState());
                } else {
                    set(chunk, cursor, x, surfaceY, z, farmland);
                    set(chunk, cursor, x, surfaceY + 1, z, Math.floorMod(across, 2) == 0 ? crop : Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Checks run in order, and the first match wins. AGE 7 places the crop fully grown. Unmatched
     * names fall back to wheat.
     */
    private static BlockState cropState(String objectName) {
        if (objectName.contains("potato") || objectName.contains("cabbage")) {
            return Blocks.POTATOES.defaultBlockState().setValue(CropBlock.AGE, 7);
        }
        if (objectName.contains("onion")) {
            return Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, 7);
        }
        return Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7);
    }

    private static boolean isArchitecturalPillar(String objectName) {
        return (objectName.contains("pillar") || objectName.contains("column"))
            && !objectName.contains("light")
            && !objectName.contains("ice")
            && !objectName.contains("slimy");
    }

    private static void placeArchitecturalPillar(
        ChunkAccess chunk,
        ChunkPos position,
        int anchorOsrsX,
        int anchorOsrsY,
        int surfaceY,
        int supportStartY,
        int modelHeight,
        OsrsMapData.ObjectProfile profile
    ) {
        // A single shaft at the tile centre, with a cross-shaped base and capital around it.
        int x = OsrsMapData.minecraftCenterX(anchorOsrsX);
        int z = OsrsMapData.minecraftCenterZ(anchorOsrsY);
        // Height is clamped to 4..12. With height 4, the base sits at surfaceY, the shaft at +1
        // and +2, and the capital at +3.
        int height = Math.max(4, Math.min(12, modelHeight));
        boolean wooden = nearest(profile.dominantRgb()).is(Blocks.SPRUCE_PLANKS);
        BlockState shaft = wooden
            ? Blocks.STRIPPED_OAK_LOG.defaultBlockState()
            : Blocks.POLISHED_ANDESITE.defaultBlockState();
        BlockState base = wooden
            ? Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
            : Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
        BlockState capital = wooden
            ? Blocks.SPRUCE_SLAB.defaultBlockState()
            : Blocks.STONE_BRICK_SLAB.defaultBlockState();

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Each cross cell is checked on its own, so a pillar on a chunk edge gets its base and
        // capital in both chunks.
        for (int[] offset : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int column = x + offset[0];
            int registerZ = z + offset[1];
            if (!inside(position, column, registerZ)) {
                continue;
            }
            fillVerticalSupport(chunk, cursor, column, registerZ, supportStartY, surfaceY, base);
            set(chunk, cursor, column, surfaceY, registerZ, base);
            set(chunk, cursor, column, surfaceY + height - 1, registerZ, capital);
        }
        if (inside(position, x, z)) {
            for (int y = surfaceY + 1; y < surfaceY + height - 1; y++) {
                set(chunk, cursor, x, y, z, shaft);
            }
        }
    }

    private static void placeDoor(ChunkAccess chunk, ChunkPos position, int osrsX, int osrsY, int y, Direction facing) {
        placeDoorAtMinecraft(
            chunk,
            position,
            OsrsMapData.minecraftCenterX(osrsX),
            OsrsMapData.minecraftCenterZ(osrsY),
            y,
            facing
        );
    }

    private static void placeDoorAtMinecraft(
        ChunkAccess chunk,
        ChunkPos position,
        int x,
        int z,
        int y,
        Direction facing
    ) {
        // Only the column inside this chunk is written. If y + 1 is above the build range, only
        // the lower half lands.
        if (!inside(position, x, z)) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState lower = Blocks.OAK_DOOR.defaultBlockState()
            .setValue(DoorBlock.FACING, facing)
            .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
            .setValue(DoorBlock.OPEN, false)
            .setValue(DoorBlock.POWERED, false);
        // A door is a two-block object; both halves are placed together.
        set(chunk, cursor, x, y, z, lower);
        set(chunk, cursor, x, y + 1, z, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    private static void placeTree(ChunkAccess chunk, ChunkPos position, int osrsX, int osrsY, int baseY, int supportStartY, int modelHeight) {
        // Trunk height is clamped to 3..10 blocks.
        int trunkHeight = Math.max(3, Math.min(10, modelHeight));
        int centreX = OsrsMapData.minecraftCenterX(osrsX);
        int centreZ = OsrsMapData.minecraftCenterZ(osrsY);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        if (inside(position, centreX, centreZ)) {
            fillVerticalSupport(chunk, cursor, centreX, centreZ, supportStartY, baseY, Blocks.OAK_LOG.defaultBlockState());
            for (int y = 0; y < trunkHeight; y++) {
                set(chunk, cursor, centreX, baseY + y, centreZ, Blocks.OAK_LOG.defaultBlockState());
            }
        }
        // The canopy starts at the top log. The centre leaf replaces that log when the trunk is in
        // this chunk.
        int canopyY = baseY + trunkHeight - 1;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Within the 5x5 square, only the four corners have |x|+|z| = 4, so each layer has
                // 21 leaves. Leaves are placed even when the trunk column lies in another chunk.
                if (Math.abs(x) + Math.abs(z) > 3 || !inside(position, centreX + x, centreZ + z)) {
                    continue;
                }
                set(chunk, cursor, centreX + x, canopyY, centreZ + z, Blocks.OAK_LEAVES.defaultBlockState());
                if (Math.abs(x) <= 1 && Math.abs(z) <= 1) {
                    set(chunk, cursor, centreX + x, canopyY + 1, centreZ + z, Blocks.OAK_LEAVES.defaultBlockState());
                }
            }
        }
    }

    /**
     * The type checks come before the name checks, so a type 22 or 4..8 object stays 1 block high
     * whatever its name. Walls and doors are 5 to 6 blocks; everything else is 1 to 12.
     */
    private static int objectHeight(OsrsMapData.ObjectProfile profile, int objectType, String objectName) {
        if (objectType == 22 || objectType >= 4 && objectType <= 8) {
            return 1;
        }
        if (objectName.contains("wall") || objectName.contains("door") || objectName.contains("gate") || objectType >= 0 && objectType <= 3) {
            return Math.max(5, Math.min(6, profile.heightBlocks()));
        }
        return Math.max(1, Math.min(12, profile.heightBlocks()));
    }

    /**
     * The first match wins, so the order matters. A name containing both "fence" and "gate"
     * becomes a fence, and a "door" becomes planks before the wall check is reached.
     */
    private static BlockState objectState(OsrsMapData.ObjectProfile profile, int objectType, String objectName, Direction facing) {
        if (objectName.contains("fence") || objectName.contains("railing")) {
            return Blocks.OAK_FENCE.defaultBlockState();
        }
        if (objectName.contains("door")
            || objectName.contains("gate")
            || objectName.contains("counter")
            || objectName.contains("booth")
            || objectName.contains("crate")) {
            return Blocks.SPRUCE_PLANKS.defaultBlockState();
        }
        if (objectName.contains("wall") || objectType >= 0 && objectType <= 3) {
            return nearest(profile.dominantRgb()).is(Blocks.SPRUCE_PLANKS)
                ? Blocks.OAK_PLANKS.defaultBlockState()
                : Blocks.STONE_BRICKS.defaultBlockState();
        }
        if (objectName.contains("ladder") || isNavigableSlope(objectName)) {
            // Stairs face away from the given facing.
            return Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, facing.getOpposite());
        }
        if (objectName.contains("rock") || objectName.contains("boulder") || objectName.contains("ore")) {
            return Blocks.COBBLESTONE.defaultBlockState();
        }
        if (objectName.contains("altar")) {
            return Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
        }
        if (objectName.contains("furnace") || objectName.contains("range") || objectName.contains("kiln")) {
            return Blocks.BRICKS.defaultBlockState();
        }
        if (objectName.contains("lava") || objectName.contains("fire")) {
            return Blocks.MAGMA_BLOCK.defaultBlockState();
        }
        if (objectName.contains("plant") || objectName.contains("bush") || objectName.contains("flower") || objectType == 22) {
            return Blocks.OAK_LEAVES.defaultBlockState();
        }
        if (objectName.contains("roof")) {
            return Blocks.BRICKS.defaultBlockState();
        }
        return nearest(profile.dominantRgb());
    }

    private static boolean isNavigableSlope(String objectName) {
        return objectName.contains("stair")
            || objectName.contains("step")
            || objectName.contains("ramp");
    }

    /**
     * Replaced building materials become coarse dirt before variation is applied, so they then
     * follow the dirt branch below.
     */
    private static BlockState groundState(int rgb, int minecraftX, int minecraftZ, int plane) {
        BlockState state = nearest(rgb);
        if (state.is(Blocks.SPRUCE_PLANKS)
            || state.is(Blocks.TERRACOTTA)
            || state.is(Blocks.RED_TERRACOTTA)
            || state.is(Blocks.SMOOTH_QUARTZ)) {
            // Building materials are not used as ground.
            state = Blocks.COARSE_DIRT.defaultBlockState();
        }
        // Water is kept as is, without any variation.
        if (state.is(Blocks.WATER)) {
            return state;
        }
        // Shares on a 0..15 slot: grass gives 1/16 coarse dirt, 3/16 moss and the rest grass. Dirt
        // gives 1/16 grass and 2/16 podzol.
        int patch = distributionSlot(minecraftX, minecraftZ, plane);
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MOSS_BLOCK)) {
            return patch == 0 ? Blocks.COARSE_DIRT.defaultBlockState()
                : patch <= 3 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)) {
            return patch == 0 ? Blocks.GRASS_BLOCK.defaultBlockState()
                : patch <= 2 ? Blocks.PODZOL.defaultBlockState() : state;
        }
        if (state.is(Blocks.SAND)) {
            return patch == 0 ? Blocks.CUT_SANDSTONE.defaultBlockState()
                : patch == 1 ? Blocks.SANDSTONE.defaultBlockState() : state;
        }
        if (state.is(Blocks.SANDSTONE)) {
            return patch <= 2 ? Blocks.CUT_SANDSTONE.defaultBlockState() : state;
        }
        if (state.is(Blocks.STONE) || state.is(Blocks.ANDESITE) || state.is(Blocks.DEEPSLATE)) {
            return patch == 0 ? Blocks.COBBLESTONE.defaultBlockState()
                : patch <= 2 ? Blocks.TUFF.defaultBlockState() : state;
        }
        if (state.is(Blocks.CALCITE)) {
            return patch <= 2 ? Blocks.DIORITE.defaultBlockState() : state;
        }
        return state;
    }

    /**
     * Returns a value from 0 to 15. Every 4x4 window of the matrix holds each value once, so a
     * threshold such as patch <= 2 hits exactly 3 of every 16 blocks.
     */
    private static int distributionSlot(int x, int y, int plane) {
        // Each 16-block region picks its own offset into the Bayer matrix, so the
        // pattern is balanced but does not line up across regions.
        int cell = mix(Math.floorDiv(x, 16), Math.floorDiv(y, 16), plane * 0x45D9F3B);
        // floorMod keeps negative coordinates in 0..3. For example, x = -1 with offset 2 gives
        // localX = 1.
        int localX = Math.floorMod(x + (cell & 3), 4);
        int localY = Math.floorMod(y + ((cell >>> 2) & 3), 4);
        return BAYER_4[localY][localX];
    }

    /**
     * Deterministic integer hash: the same inputs always give the same result, so regenerating a
     * chunk reproduces the same layout. The multiplications wrap on overflow, and the xor-shift
     * steps spread high bits into the low bits that callers mask with & 1 or & 3.
     */
    private static int mix(int x, int y, int salt) {
        int result = x * 0x1F1F1F1F ^ y * 0x5F356495 ^ salt;
        result ^= result >>> 16;
        result *= 0x7FEB352D;
        result ^= result >>> 15;
        result *= 0x846CA68B;
        return result ^ result >>> 16;
    }

    /**
     * Squared RGB distance to each palette entry; bits above 24 are masked off. Ties keep the
     * earlier entry because the comparison is strict. BLOCK_PALETTE[0] is read directly, so the
     * palette must not be empty.
     */
    private static BlockState nearest(int rgb) {
        ColorBlock nearest = BLOCK_PALETTE[0];
        long nearestDistance = Long.MAX_VALUE;
        int red = rgb >> 16 & 255;
        int green = rgb >> 8 & 255;
        int blue = rgb & 255;
        for (ColorBlock candidate : BLOCK_PALETTE) {
            int candidateRed = candidate.rgb() >> 16 & 255;
            int candidateGreen = candidate.rgb() >> 8 & 255;
            int candidateBlue = candidate.rgb() & 255;
            long distance = (long) (red - candidateRed) * (red - candidateRed)
                + (long) (green - candidateGreen) * (green - candidateGreen)
                + (long) (blue - candidateBlue) * (blue - candidateBlue);
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest.state();
    }

    /**
     * Both bounds are inclusive block coordinates of the chunk.
     */
    private static boolean inside(ChunkPos position, int x, int z) {
        return x >= position.getMinBlockX() && x <= position.getMaxBlockX() && z >= position.getMinBlockZ() && z <= position.getMaxBlockZ();
    }

    /**
     * Heights outside the chunk's build range are dropped, so callers may pass any y. The cursor
     * is reused for every write.
     */
    private static void set(ChunkAccess chunk, BlockPos.MutableBlockPos cursor, int x, int y, int z, BlockState state) {
        if (y >= chunk.getMinBuildHeight() && y < chunk.getMaxBuildHeight()) {
            chunk.setBlockState(cursor.set(x, y, z), state, false);
        }
    }

    private static void populatePublicWorldContent(ServerLevel level, ChunkPos position, OsrsMapData data) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }
        // Only the OSRS dimension gets NPCs, fishing spots and underwater structures.
        OsrsMapNpcPlacements.forServer(level.getServer()).populate(level, position, data);
        OsrsMapFishingSpots.forServer(level.getServer()).populate(level, position, data);
        OsrsUnderwaterStructures.populate(level, position, data);
    }

    /**
     * Dimension id plus the packed chunk position, so the same chunk in two dimensions gets
     * distinct keys.
     */
    private static String pendingKey(ServerLevel level, ChunkPos position) {
        return level.dimension().location() + ":" + position.toLong();
    }

}
