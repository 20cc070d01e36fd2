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

/**
 * Queues chunks in the cache-world dimension when they load and drops them on unload. Queues are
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
     * Weak keys let a stopped server be collected along with its queue. The synchronized wrapper
     * makes computeIfAbsent atomic, so concurrent loads on one server share a single queue.
     */
    private static final Map<MinecraftServer, BoundedWorkQueue<String, PendingChunk>> PENDING_CHUNKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final int MAX_CACHED_TERRAIN_RENDER_HEIGHTS = 262_144;
    private static final double MAX_DIRECT_TERRAIN_CORNER_RISE = 3.0D;
    private static final int STEEP_TERRAIN_SMOOTHING_RADIUS = 3;
    // Access-ordered cache that drops the least recently used heights once full
    private static final Map<Long, Double> TERRAIN_RENDER_HEIGHTS = Collections.synchronizedMap(new LinkedHashMap<Long, Double>(
            4096, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Double> eldest) {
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
    /**
     * Read together with COLLISION_INTERVAL_MAX, the ten pairs list every span from min to max
     * with 0 ≤ min < max ≤ 4, giving 4 + 3 + 2 + 1 = 10 spans.
     */
    private static final int[] COLLISION_INTERVAL_MIN = {
            0, 0, 0, 0,
            1, 1, 1,
            2, 2,
            3};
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

}
