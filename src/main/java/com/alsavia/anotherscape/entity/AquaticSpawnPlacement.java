/*
 * Chooses underwater spawn positions for NPCs in the overworld and the OSRS map dimension. The
 * public find rejects unsupported dimensions and, in the OSRS dimension, tiles the map data does
 * not mark as continuous surface water. It also checks that the entity's footprint lies inside the
 * world border and over chunks that are already loaded. It then passes a WaterVolume view of the
 * level to the package-level find, which scans the column from the top down. fitsAt applies the
 * same checks and the same per-position test to one given position. The column scan and fits only
 * see the level through WaterVolume.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class AquaticSpawnPlacement {
    private AquaticSpawnPlacement() {}

    /**
     * Every entry point returns null or false at once for any dimension other than these two.
     */
    public static boolean supportsDimension(ResourceKey<Level> dimension) {
        return dimension.equals(Level.OVERWORLD) || dimension.equals(OsrsMapDimension.OSRS_LEVEL);
    }

    /**
     * Only anotherscape:giant_clam needs a sturdy block under it. A type with no registry key
     * counts as not a seabed dweller.
     */
    static boolean seabedDweller(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id != null && id.getNamespace().equals("anotherscape")
                && id.getPath().equals("giant_clam");
    }

    /** Picks a random water spot in the column that fits the NPC, or null when none is available. */
    public static BlockPos find(
            ServerLevel level,
            OsrsNpcEntity npc,
            int x,
            int z,
            RandomSource random) {
        if (!supportsDimension(level.dimension())) return null;
        boolean osrs = level.dimension().equals(OsrsMapDimension.OSRS_LEVEL);
        // The map data check runs before any chunk or block is read, so non-water OSRS tiles never
        // touch the level.
        if (osrs && !surfaceWater(level, x, z)) return null;

        Bounds bounds = bounds(x, z, npc.getBbWidth());
        if (!ready(level, bounds, osrs)) {
            return null;
        }

        // WORLD_SURFACE gives the y just above the highest non-air block, so top is that block,
        // the water surface in an open column. bottom starts one above the minimum build height so
        // the seabed check at y - 1 stays inside the world.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int bottom = level.getMinBuildHeight() + 1;
        return find(
                volume(level),
                bounds,
                x,
                z,
                bottom,
                Math.min(top, level.getMaxBuildHeight() - 1),
                npc.getBbHeight(),
                seabedDweller(npc.getType()),
                random);
    }

    /**
     * Uses the type's default dimensions instead of a live entity's bounding box. A position fits
     * only if it is at least one above the minimum build height, its full water depth stays below
     * the maximum build height, the whole footprint is water for that depth, and seabed dwellers
     * stand on a sturdy block.
     */
    static boolean fitsAt(
            ServerLevel level,
            EntityType<?> type,
            BlockPos pos) {
        if (!supportsDimension(level.dimension())) return false;
        boolean osrs = level.dimension().equals(OsrsMapDimension.OSRS_LEVEL);
        if (osrs && !surfaceWater(level, pos.getX(), pos.getZ())) return false;

        Bounds bounds = bounds(pos.getX(), pos.getZ(), type.getDimensions().width());
        if (!ready(level, bounds, osrs)) {
            return false;
        }
        WaterVolume volume = volume(level);
        int depth = requiredDepth(type.getDimensions().height());
        // pos.getY() + depth <= max build height keeps the highest checked block, y + depth - 1,
        // inside the world.
        return pos.getY() >= level.getMinBuildHeight() + 1
                && pos.getY() + depth <= level.getMaxBuildHeight()
                && fits(volume, bounds, pos.getY(), depth)
                && (!seabedDweller(type)
                        || volume.supported(pos.getX(), pos.getY() - 1, pos.getZ()));
    }

    /**
     * Converts block x/z to map tile coordinates and checks plane 0 of the map data.
     */
    private static boolean surfaceWater(ServerLevel level, int x, int z) {
        OsrsMapData map = OsrsMapData.forServer(level.getServer());
        int tileX = OsrsMapData.osrsX(x);
        int tileY = OsrsMapData.osrsY(z);
        return map.isSurfaceMapCoordinate(tileX, tileY)
                && map.isContinuousWater(0, tileX, tileY);
    }

    /**
     * Both methods overwrite the one shared cursor before reading, so no call depends on an
     * earlier position. water rejects blocks that hold water but still have a collision shape, so
     * a waterlogged solid block is not open water.
     */
    private static WaterVolume volume(ServerLevel level) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        return new WaterVolume() {
            @Override
            public boolean water(int bx, int by, int bz) {
                cursor.set(bx, by, bz);
                return level.getFluidState(cursor).is(FluidTags.WATER)
                        && level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty();
            }

            @Override
            public boolean supported(int bx, int by, int bz) {
                cursor.set(bx, by, bz);
                return level.getBlockState(cursor).isFaceSturdy(
                        level, cursor, Direction.UP);
            }
        };
    }

    /**
     * The world border is only checked at the two footprint corners at y 0, because the border
     * does not depend on height. getChunkNow returns only chunks that are already loaded, so a
     * footprint over unloaded chunks fails instead of forcing a load.
     */
    private static boolean ready(ServerLevel level, Bounds bounds, boolean osrs) {
        if (!level.getWorldBorder().isWithinBounds(new BlockPos(bounds.minX(), 0, bounds.minZ()))
                || !level.getWorldBorder().isWithinBounds(
                        new BlockPos(bounds.maxX(), 0, bounds.maxZ()))) {
            return false;
        }

        // floorDiv maps negative block coordinates to the right chunk: block -1 is in chunk -1,
        // not chunk 0.
        for (int chunkX = Math.floorDiv(bounds.minX(), 16);
                chunkX <= Math.floorDiv(bounds.maxX(), 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(bounds.minZ(), 16);
                    chunkZ <= Math.floorDiv(bounds.maxZ(), 16); chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null
                        || (osrs && !OsrsMapChunkMaterializer.isUnderwaterTerrainReady(
                                level, new ChunkPos(chunkX, chunkZ)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * find and fits only see the level through this interface: water means open water at a block,
     * and supported means that block's top face is sturdy.
     */
    interface WaterVolume {
        boolean water(int x, int y, int z);
        boolean supported(int x, int y, int z);
    }

    /**
     * All four bounds are inclusive block coordinates.
     */
    record Bounds(int minX, int maxX, int minZ, int maxZ) {
    }

    /**
     * The footprint is centred on the middle of block x/z. For width 0.6 the half-width is 0.3,
     * giving min floor(x+0.2)=x and max ceil(x+0.8)-1=x, so one column. For width 2.0, min
     * floor(x-0.5)=x-1 and max ceil(x+1.5)-1=x+1, so three columns.
     */
    static Bounds bounds(int x, int z, float width) {
        double half = width / 2.0D;
        return new Bounds(
                (int) Math.floor(x + 0.5D - half),
                (int) Math.ceil(x + 0.5D + half) - 1,
                (int) Math.floor(z + 0.5D - half),
                (int) Math.ceil(z + 0.5D + half) - 1);
    }

    /**
     * wetRun counts consecutive water blocks from y upward, so wetRun >= requiredDepth means the
     * column above y can hold the body. Candidates are picked by reservoir sampling: the k-th
     * qualifying y replaces the choice with probability 1/k. With three candidates, each ends up
     * chosen with probability 1/3. The result is null when no y qualifies or bottom > top.
     */
    static BlockPos find(
            WaterVolume water,
            Bounds bounds,
            int x,
            int z,
            int bottom,
            int top,
            float height,
            boolean seabed,
            RandomSource random) {
        int requiredDepth = requiredDepth(height);
        int wetRun = 0;
        int candidates = 0;
        BlockPos chosen = null;

        for (int y = top; y >= bottom; y--) {
            // Any non-water block resets the run, so a candidate can never span an air pocket or a
            // solid block.
            wetRun = water.water(x, y, z) ? wetRun + 1 : 0;
            if (wetRun < requiredDepth
                    || (seabed && !water.supported(x, y - 1, z))
                    || !fits(water, bounds, y, requiredDepth)) continue;
            candidates++;
            if (random.nextInt(candidates) == 0) {
                chosen = new BlockPos(x, y, z);
            }
        }
        return chosen;
    }

    /**
     * Adds a quarter block of headroom and rounds up, with at least 1. Height 0.9 gives
     * ceil(1.15)=2, and height 0.5 gives ceil(0.75)=1.
     */
    private static int requiredDepth(float height) {
        return Math.max(1, (int) Math.ceil(height + 0.25D));
    }

    /**
     * Returns false at the first block in any footprint column, from y up to y + depth - 1, that
     * is not open water.
     */
    private static boolean fits(
            WaterVolume water, Bounds bounds, int y, int depth) {
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                for (int dy = 0; dy < depth; dy++) {
                    if (!water.water(x, y + dy, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
