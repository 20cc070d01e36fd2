/*
 * Places non-raid arena schematics in the overworld in two ways. Natural placement runs when a
 * newly generated chunk loads near a seeded candidate chunk on an 8x8-chunk region grid. Locate
 * placement probes up to eight compass points 32 chunks from a search origin. Both paths share one
 * static counter that blocks nested generation, because placing a schematic can load chunks and
 * fire further load events. Candidates are filtered by distance from spawn, the world border, flat
 * solid terrain and spacing from recorded placements. A stone-brick foundation is then laid under
 * the schematic before it is placed.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class NaturalArenaSpawns {
    /**
     * Each region of 8x8 chunks yields exactly one candidate chunk, chosen from the region's seed.
     */
    private static final int REGION_CHUNKS = 8;
    /**
     * Minimum horizontal distance in blocks from the shared spawn; it is compared squared.
     */
    private static final int MIN_SPAWN_DISTANCE = 512;
    /**
     * Largest allowed difference between the highest and lowest of the nine sampled surface
     * heights.
     */
    private static final int MAX_TERRAIN_VARIANCE = 6;
    /**
     * Natural generation is skipped until the server has run this many ticks, which is 30 seconds
     * at the standard 20 ticks per second.
     */
    private static final int NATURAL_GENERATION_WARMUP_TICKS = 600;
    /**
     * Each locate probe lies this many chunks from the origin's chunk along each nonzero axis, so
     * diagonal probes sit about 45 chunks away.
     */
    private static final int LOCATE_RADIUS_CHUNKS = 32;
    /**
     * Eight unit offsets going once around the compass, so every direction is tried once per
     * locate.
     */
    private static final int[][] LOCATE_DIRECTIONS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    /**
     * Stays above zero while a generation is running; callers increment it first and undo the
     * increment if it was already positive.
     */
    private static final AtomicInteger GENERATION_DEPTH = new AtomicInteger();
    /**
     * The natural pool holds every non-raid schematic, slayer towers included.
     */
    private static final OsrsArenaSchematic[] OVERWORLD_SCHEMATICS = Arrays.stream(OsrsArenaSchematic.values())
        .filter(schematic -> !schematic.isRaid()).toArray(OsrsArenaSchematic[]::new);
    private static final OsrsArenaSchematic[] SLAYER_TOWER_SCHEMATICS = Arrays.stream(OsrsArenaSchematic.values())
        .filter(schematic -> !schematic.isRaid())
        .filter(OsrsArenaSchematic::isSlayerTower)
        .toArray(OsrsArenaSchematic[]::new);

    private NaturalArenaSpawns() {
    }

    /**
     * Same as the full overload, with nothing excluded and salt 0.
     */
    static Optional<LocatedStructure> generateForLocate(
        ServerLevel level,
        BlockPos searchOrigin,
        boolean includeBossArenas,
        boolean includeSlayerTowers
    ) {
        return generateForLocate(level, searchOrigin, includeBossArenas, includeSlayerTowers, Set.of(), 0);
    }

    /**
     * Returns the first placement made among the eight probes. Only the first probe that passes
     * the spawn, border and overlap checks is attempted, and the method returns either its
     * terrain-checked result or the fallback's result. Callers can retry with excluded ids or a
     * different salt to get other picks.
     */
    static Optional<LocatedStructure> generateForLocate(
        ServerLevel level,
        BlockPos searchOrigin,
        boolean includeBossArenas,
        boolean includeSlayerTowers,
        Set<String> excludedSchematicIds,
        int generationSalt
    ) {
        if (level.dimension() != Level.OVERWORLD) {
            return Optional.empty();
        }
        List<OsrsArenaSchematic> matching = new ArrayList<>();
        for (OsrsArenaSchematic schematic : OsrsArenaSchematic.values()) {
            // Raids are never matched, slayer towers only when includeSlayerTowers is set, and all
            // other schematics only when includeBossArenas is set; if both flags are false the
            // list is empty.
            if (!schematic.isRaid()
                && (!schematic.isSlayerTower() || includeSlayerTowers)
                && (schematic.isSlayerTower() || includeBossArenas)
                && !excludedSchematicIds.contains(schematic.id())) {
                matching.add(schematic);
            }
        }
        if (matching.isEmpty()) {
            return Optional.empty();
        }
        // A positive prior value means a generation is already under way, possibly on this same
        // call stack through a chunk load, so the increment is undone and nothing is placed.
        if (GENERATION_DEPTH.getAndIncrement() > 0) {
            GENERATION_DEPTH.decrementAndGet();
            return Optional.empty();
        }
        try {
            // floorDiv maps negative blocks correctly; for example, x = -1 lands in chunk -1, not
            // chunk 0.
            int baseChunkX = Math.floorDiv(searchOrigin.getX(), 16);
            int baseChunkZ = Math.floorDiv(searchOrigin.getZ(), 16);
            // Each input changes the seed: the flags sit on separate bits and the salt is scaled
            // by an odd constant, so the same origin with a new salt starts at a different
            // direction and schematic.
            long locateSeed = mix64(level.getSeed()
                ^ searchOrigin.asLong()
                ^ ((long) (includeBossArenas ? 1 : 0) << 37)
                ^ ((long) (includeSlayerTowers ? 1 : 0) << 43)
                ^ ((long) generationSalt * 0x9e3779b97f4a7c15L));
            // The low 32 bits choose the starting direction and the high 32 bits the starting
            // schematic; floorMod keeps negative ints in range.
            int directionOffset = Math.floorMod((int) locateSeed, LOCATE_DIRECTIONS.length);
            int schematicOffset = Math.floorMod((int) (locateSeed >>> 32), matching.size());
            for (int directionIndex = 0; directionIndex < LOCATE_DIRECTIONS.length; directionIndex++) {
                // Rotates the direction list; with offset 6 the third step uses (3 + 6) % 8 = 1,
                // which is {1, 1}.
                int[] direction = LOCATE_DIRECTIONS[(directionIndex + directionOffset) % LOCATE_DIRECTIONS.length];
                ChunkPos chunk = new ChunkPos(
                    baseChunkX + direction[0] * LOCATE_RADIUS_CHUNKS,
                    baseChunkZ + direction[1] * LOCATE_RADIUS_CHUNKS
                );
                // Schematics rotate together with directions; with 3 matches and offset 2, the
                // first steps use indexes 2, 0, 1.
                OsrsArenaSchematic schematic = matching.get((schematicOffset + directionIndex) % matching.size());
                // Block 8 of the chunk is used as the schematic's horizontal center.
                int centerX = chunk.getMinBlockX() + 8;
                int centerZ = chunk.getMinBlockZ() + 8;
                // Y is irrelevant to the overlap check, which compares only X and Z.
                BlockPos horizontalOrigin = new BlockPos(centerX, level.getMinBuildHeight(), centerZ);
                if (!candidateHorizontalBoundsAreValid(level, schematic, centerX, centerZ)) {
                    continue;
                }
                if (overlapsKnownStructure(level, schematic, horizontalOrigin)) {
                    continue;
                }

                // The locate path may force chunk loading while it samples terrain.
                Optional<LocatedStructure> generated = tryGenerateAtChunk(
                    level,
                    chunk,
                    schematic,
                    MAX_TERRAIN_VARIANCE,
                    true,
                    "Generated for locate"
                );
                if (generated.isPresent()) {
                    return generated;
                }
                // When the flat-terrain attempt fails, the fallback places the schematic at a
                // clamped surface height without a flatness test.
                return generateSupportedFallback(level, chunk, schematic);
            }
            return Optional.empty();
        } finally {
            GENERATION_DEPTH.decrementAndGet();
        }
    }

    /**
     * Handles only chunks that were newly generated, on a server level, after the warmup, with
     * players online and a nonempty pool, and never while a generation is already running.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!event.isNewChunk()
            || GENERATION_DEPTH.get() > 0
            || !(event.getLevel() instanceof ServerLevel level)
            || level.getServer().getTickCount() < NATURAL_GENERATION_WARMUP_TICKS
            || level.players().isEmpty()
            || naturalSchematics(level).length == 0) {
            return;
        }

        ChunkPos chunk = event.getChunk().getPos();
        int loadedRegionX = Math.floorDiv(chunk.x, REGION_CHUNKS);
        int loadedRegionZ = Math.floorDiv(chunk.z, REGION_CHUNKS);
        // A candidate is considered only when the loaded chunk is within 4 chunks of it on both
        // axes, which is why the 3x3 block of neighbouring regions is checked.
        int maximumFootprintChunks = 4;
        for (int regionX = loadedRegionX - 1; regionX <= loadedRegionX + 1; regionX++) {
            for (int regionZ = loadedRegionZ - 1; regionZ <= loadedRegionZ + 1; regionZ++) {
                long mixed = regionSeed(level.getSeed(), regionX, regionZ);
                // Candidate chunk index is regionX * 8 plus 0 to 7; for example, region 1 with
                // offset 7 gives chunk 15, which is within 4 of a loaded chunk 17 in region 2.
                int candidateX = regionX * REGION_CHUNKS + Math.floorMod((int) mixed, REGION_CHUNKS);
                int candidateZ = regionZ * REGION_CHUNKS + Math.floorMod((int) (mixed >>> 32), REGION_CHUNKS);
                if (Math.abs(chunk.x - candidateX) > maximumFootprintChunks
                    || Math.abs(chunk.z - candidateZ) > maximumFootprintChunks) {
                    continue;
                }
                // Generation is deferred to the server task queue rather than run inside the load
                // event. Every new chunk near a candidate schedules its own attempt, so one
                // candidate can be tried several times.
                level.getServer().execute(() -> generateAtCandidate(
                    level,
                    new ChunkPos(candidateX, candidateZ),
                    mixed
                ));
            }
        }
    }

    /**
     * The schematic comes from a remix of the region seed, so a given region always picks the same
     * schematic. No chunks are loaded for it: the footprint must already be present.
     */
    private static void generateAtCandidate(ServerLevel level, ChunkPos chunk, long mixed) {
        if (GENERATION_DEPTH.getAndIncrement() > 0) {
            GENERATION_DEPTH.decrementAndGet();
            return;
        }
        try {
            OsrsArenaSchematic[] schematics = naturalSchematics(level);
            if (schematics.length == 0) {
                return;
            }
            // The extra constant keeps this pick independent of the bits that chose the candidate
            // chunk.
            OsrsArenaSchematic schematic = schematics[Math.floorMod(
                (int) mix64(mixed ^ 0xd1b54a32d192ed03L),
                schematics.length
            )];
            if (!footprintIsLoaded(level, chunk, schematic)) {
                return;
            }
            tryGenerateAtChunk(level, chunk, schematic, MAX_TERRAIN_VARIANCE, false, "Naturally generated");
        } finally {
            GENERATION_DEPTH.decrementAndGet();
        }
    }

    /**
     * Returns true only if every chunk touched by the footprint is already in memory; getChunkNow
     * returns null rather than loading. For example, width 31 gives radius 15, and center x 8
     * spans blocks -7 to 23, which is chunks -1 to 1.
     */
    private static boolean footprintIsLoaded(ServerLevel level, ChunkPos centerChunk, OsrsArenaSchematic schematic) {
        int centerX = centerChunk.getMinBlockX() + 8;
        int centerZ = centerChunk.getMinBlockZ() + 8;
        int radiusX = (schematic.width() - 1) / 2;
        int radiusZ = (schematic.length() - 1) / 2;
        int minChunkX = Math.floorDiv(centerX - radiusX, 16);
        int maxChunkX = Math.floorDiv(centerX + radiusX, 16);
        int minChunkZ = Math.floorDiv(centerZ - radiusZ, 16);
        int maxChunkZ = Math.floorDiv(centerZ + radiusZ, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Places the schematic with its origin at the highest sampled surface and fills the foundation
     * down to the lowest. Returns empty if the bounds, terrain, fit or spacing checks fail.
     */
    private static Optional<LocatedStructure> tryGenerateAtChunk(
        ServerLevel level,
        ChunkPos chunk,
        OsrsArenaSchematic schematic,
        int maximumTerrainVariance,
        boolean allowChunkLoad,
        String logPrefix
    ) {
        int centerX = chunk.getMinBlockX() + 8;
        int centerZ = chunk.getMinBlockZ() + 8;

        if (!candidateHorizontalBoundsAreValid(level, schematic, centerX, centerZ)) {
            return Optional.empty();
        }

        int[] heights = sampleTerrain(level, centerX, centerZ, schematic, allowChunkLoad);
        if (heights == null) {
            return Optional.empty();
        }
        // heights always holds nine entries here, so the sea-level default is never reached.
        int minY = Arrays.stream(heights).min().orElse(level.getSeaLevel());
        int maxY = Arrays.stream(heights).max().orElse(level.getSeaLevel());
        // Heights from 64 to 71 differ by 7 and are rejected; 64 to 70 pass.
        if (maxY - minY > maximumTerrainVariance) {
            return Optional.empty();
        }

        BlockPos origin = new BlockPos(centerX, maxY, centerZ);
        if (!schematic.fits(level, origin) || overlapsKnownStructure(level, schematic, origin)) {
            return Optional.empty();
        }
        return Optional.of(placeSchematic(level, schematic, origin, minY, logPrefix));
    }

    /**
     * Places the schematic even on uneven or missing terrain, at a height clamped into the build
     * range, with a 12-block foundation under it.
     */
    private static Optional<LocatedStructure> generateSupportedFallback(
        ServerLevel level,
        ChunkPos chunk,
        OsrsArenaSchematic schematic
    ) {
        int centerX = chunk.getMinBlockX() + 8;
        int centerZ = chunk.getMinBlockZ() + 8;
        if (!candidateHorizontalBoundsAreValid(level, schematic, centerX, centerZ)) {
            return Optional.empty();
        }

        // If no loaded chunk gives a surface, sea level is used instead.
        int surface = surfaceY(level, centerX, centerZ, true);
        if (surface == Integer.MIN_VALUE) {
            surface = level.getSeaLevel();
        }
        int maximumOriginY = level.getMaxBuildHeight() - schematic.height() - 1;
        // Keeps the origin at least 12 above the build floor and low enough for the schematic's
        // height. With a floor of -64, a ceiling of 320, a height of 40 and a surface of 300, the
        // origin becomes 279.
        int originY = Math.max(level.getMinBuildHeight() + 12, Math.min(surface, maximumOriginY));
        BlockPos origin = new BlockPos(centerX, originY, centerZ);
        if (!schematic.fits(level, origin) || overlapsKnownStructure(level, schematic, origin)) {
            return Optional.empty();
        }

        // The foundation reaches 12 blocks below the origin but stops one block above the build
        // floor.
        int foundationSurface = Math.max(level.getMinBuildHeight() + 1, originY - 12);
        return Optional.of(placeSchematic(level, schematic, origin, foundationSurface, "Generated locate fallback"));
    }

    /**
     * Rejects centers too near spawn in the overworld, or footprints whose two opposite corners
     * fall outside the world border. Long math keeps the squared distance from overflowing.
     */
    private static boolean candidateHorizontalBoundsAreValid(
        ServerLevel level,
        OsrsArenaSchematic schematic,
        int centerX,
        int centerZ
    ) {
        BlockPos spawn = level.getSharedSpawnPos();
        long dx = (long) centerX - spawn.getX();
        long dz = (long) centerZ - spawn.getZ();
        if (level.dimension() == Level.OVERWORLD
            && dx * dx + dz * dz < (long) MIN_SPAWN_DISTANCE * MIN_SPAWN_DISTANCE) {
            return false;
        }

        int radiusX = (schematic.width() - 1) / 2;
        int radiusZ = (schematic.length() - 1) / 2;
        return level.getWorldBorder().isWithinBounds(new BlockPos(centerX - radiusX, level.getMinBuildHeight(), centerZ - radiusZ))
            && level.getWorldBorder().isWithinBounds(new BlockPos(centerX + radiusX, level.getMinBuildHeight(), centerZ + radiusZ));
    }

    /**
     * Loads the footprint chunks, fills stone bricks from foundationSurfaceY up to one block below
     * the origin, places the schematic and returns its placement. With origin y 70 and surface 65,
     * the relative bottom is -6, so y 64 to 69 are filled.
     */
    private static LocatedStructure placeSchematic(
        ServerLevel level,
        OsrsArenaSchematic schematic,
        BlockPos origin,
        int foundationSurfaceY,
        String logPrefix
    ) {
        loadFootprint(level, origin, schematic);
        ArenaPlacer foundation = new ArenaPlacer(level, origin, true);
        int radiusX = (schematic.width() - 1) / 2;
        int radiusZ = (schematic.length() - 1) / 2;
        int foundationBottom = foundationSurfaceY - origin.getY() - 1;
        if (schematic.isSlayerTower()) {
            // Slayer towers get a full rectangular base; other schematics get an elliptical base
            // one block narrower on each axis.
            foundation.fill(-radiusX, foundationBottom, -radiusZ, radiusX, -1, radiusZ, Blocks.STONE_BRICKS.defaultBlockState());
        } else {
            foundation.ellipseVolume(radiusX - 1, radiusZ - 1, foundationBottom, -1, Blocks.STONE_BRICKS.defaultBlockState());
        }
        schematic.place(level, origin);
        AnotherScape.LOGGER.info("{} {} at {}", logPrefix, schematic.displayName(), origin);
        return new LocatedStructure(schematic, new RaidProtection.RaidPlacement(level, schematic.id(), origin));
    }

    /**
     * Only the overworld has a natural pool; other dimensions get an empty array, which stops
     * generation.
     */
    private static OsrsArenaSchematic[] naturalSchematics(ServerLevel level) {
        if (level.dimension() == Level.OVERWORLD) {
            return OVERWORLD_SCHEMATICS;
        }
        return new OsrsArenaSchematic[0];
    }

    /**
     * Samples nine points: the center, the four corners and the four edge midpoints. Returns null
     * if any chunk is missing or any surface block is fluid, has no collision or lacks a sturdy
     * top face.
     */
    private static int[] sampleTerrain(ServerLevel level, int centerX, int centerZ, OsrsArenaSchematic schematic, boolean allowChunkLoad) {
        int radiusX = (schematic.width() - 1) / 2;
        int radiusZ = (schematic.length() - 1) / 2;
        int[][] offsets = {
            {0, 0},
            {-radiusX, -radiusZ}, {radiusX, -radiusZ}, {-radiusX, radiusZ}, {radiusX, radiusZ},
            {-radiusX, 0}, {radiusX, 0}, {0, -radiusZ}, {0, radiusZ}
        };
        int[] heights = new int[offsets.length];
        for (int index = 0; index < offsets.length; index++) {
            int x = centerX + offsets[index][0];
            int z = centerZ + offsets[index][1];
            int y = surfaceY(level, x, z, allowChunkLoad);
            if (y == Integer.MIN_VALUE) {
                return null;
            }
            BlockPos surface = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(surface);
            if (!state.getFluidState().isEmpty()
                || state.getCollisionShape(level, surface).isEmpty()
                || !state.isFaceSturdy(level, surface, Direction.UP)) {
                return null;
            }
            heights[index] = y;
        }
        return heights;
    }

    /**
     * Returns Integer.MIN_VALUE as a sentinel when the chunk is unavailable or no floor is found.
     * Outside the Nether, the heightmap gives the Y above the top solid non-leaf block, so
     * subtracting 1 yields that block.
     */
    private static int surfaceY(ServerLevel level, int x, int z, boolean allowChunkLoad) {
        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        LevelChunk chunk = allowChunkLoad ? level.getChunk(chunkX, chunkZ) : level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) {
            return Integer.MIN_VALUE;
        }
        if (level.dimension() != Level.NETHER) {
            return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Math.floorMod(x, 16), Math.floorMod(z, 16)) - 1;
        }
        // In the Nether, scan downwards for a sturdy, dry floor block with two free blocks above it.
        int minY = level.getMinBuildHeight() + 1;
        int maxY = Math.min(level.getMaxBuildHeight() - 4, 118);
        for (int y = maxY; y >= minY; y--) {
            BlockPos surface = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(surface);
            if (!state.is(Blocks.BEDROCK)
                && state.getFluidState().isEmpty()
                && !state.getCollisionShape(level, surface).isEmpty()
                && state.isFaceSturdy(level, surface, Direction.UP)
                && level.isEmptyBlock(surface.above())
                && level.isEmptyBlock(surface.above(2))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Counts as overlap any placement of any schematic in the same level whose center lies within
     * the two radii plus 16 blocks on both X and Z; radii 15 and 20 block centers within 51
     * blocks.
     */
    private static boolean overlapsKnownStructure(ServerLevel level, OsrsArenaSchematic schematic, BlockPos origin) {
        RaidPlacementSavedData data = RaidPlacementSavedData.get(level.getServer());
        int radiusX = (schematic.width() - 1) / 2;
        int radiusZ = (schematic.length() - 1) / 2;
        for (OsrsArenaSchematic existingSchematic : OsrsArenaSchematic.values()) {
            for (RaidProtection.RaidPlacement placement : data.resolveAll(level.getServer(), existingSchematic.id())) {
                int existingRadiusX = (existingSchematic.width() - 1) / 2;
                int existingRadiusZ = (existingSchematic.length() - 1) / 2;
                if (placement.level() == level
                    && Math.abs(placement.origin().getX() - origin.getX()) <= radiusX + existingRadiusX + 16
                    && Math.abs(placement.origin().getZ() - origin.getZ()) <= radiusZ + existingRadiusZ + 16) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * getChunk loads or generates each chunk under the footprint so that the foundation and
     * schematic writes land in present chunks; this can fire chunk load events, which the depth
     * counter ignores.
     */
    private static void loadFootprint(ServerLevel level, BlockPos origin, OsrsArenaSchematic schematic) {
        int radiusX = (schematic.width() - 1) / 2;
        int radiusZ = (schematic.length() - 1) / 2;
        int minChunkX = Math.floorDiv(origin.getX() - radiusX, 16);
        int maxChunkX = Math.floorDiv(origin.getX() + radiusX, 16);
        int minChunkZ = Math.floorDiv(origin.getZ() - radiusZ, 16);
        int maxChunkZ = Math.floorDiv(origin.getZ() + radiusZ, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                level.getChunk(chunkX, chunkZ);
            }
        }
    }

    /**
     * Separate odd multipliers for X and Z keep mirrored regions such as (1, 2) and (2, 1) on
     * different seeds.
     */
    private static long regionSeed(long worldSeed, int regionX, int regionZ) {
        return mix64(worldSeed
            ^ ((long) regionX * 0x9e3779b97f4a7c15L)
            ^ ((long) regionZ * 0xc2b2ae3d27d4eb4fL));
    }

    /**
     * The SplitMix64 finalizer, which spreads every input bit across the whole output so that
     * nearby inputs give unrelated results.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Pairs the placed schematic with its placement, which records the level, schematic id and
     * origin.
     */
    record LocatedStructure(OsrsArenaSchematic schematic, RaidProtection.RaidPlacement placement) {
    }
}
