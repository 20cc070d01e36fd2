package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Writes map collision, traversal and light blocks straight into chunks and removes object
 * collision from a running level. Chunk writes pass false as the last argument and trigger no
 * block updates.
 */
public final class OsrsMapChunkMaterializer {
    // Interval ends, in quarter blocks, for each digit of a collision bounds value.
    private static final int[] COLLISION_INTERVAL_MIN = {0, 0, 0, 0, 1, 1, 1, 2, 2, 3};
    /**
     * The ten digits cover every interval whose ends are distinct values from 0 to 4. Digit 3 is
     * the full cell, 0 to 4 quarters, so 333 is a solid block.
     */
    private static final int[] COLLISION_INTERVAL_MAX = {1, 2, 3, 4, 2, 3, 4, 3, 4, 4};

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

}
