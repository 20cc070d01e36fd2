package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {
    private static final int[][] NEIGHBOR_STEPS = { { -1, -1 }, { -1, 0 }, { -1, 1 }, { 0, -1 }, { 0, 1 }, { 1, -1 }, { 1, 0 }, { 1, 1 } };
    /**
     * Each index is an interval code, one of the ten pairs min < max over edges 0..4, so code 3 is
     * the full 0..4 span. Collision bounds pack one code per axis as decimal digits: X in units, Y
     * in tens, Z in hundreds.
     */
    private static final int[] COLLISION_INTERVAL_MIN = { 0, 0, 0, 0, 1, 1, 1, 2, 2, 3 };
    private static final int[] COLLISION_INTERVAL_MAX = { 1, 2, 3, 4, 2, 3, 4, 3, 4, 4 };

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

}
