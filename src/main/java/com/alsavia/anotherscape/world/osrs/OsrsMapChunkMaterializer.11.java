package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Each repair returns true only when it wrote a block, and every write passes false to
 * setBlockState.
 */
public final class OsrsMapChunkMaterializer {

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

}
