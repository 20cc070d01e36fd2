package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {
    // Access-ordered cache of smoothed surface mesh heights, evicting the eldest entries past its limit.
    private static final Map<Long, Double> TERRAIN_RENDER_HEIGHTS = Collections.synchronizedMap(
        new LinkedHashMap<Long, Double>(4096, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Double> eldest) {
                // Once 262144 entries are exceeded the least recently read key is dropped, because
                // access order is on.
                return size() > 262144;
            }
        });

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

}
