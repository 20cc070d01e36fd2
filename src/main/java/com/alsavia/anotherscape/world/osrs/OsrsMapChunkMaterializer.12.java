package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.arena.ToaRewardRoom;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Collision repair passes that rewrite OSRS_MAP_COLLISION cells of one chunk from OsrsMapData.
 * Each returns whether it changed the chunk.
 */
public final class OsrsMapChunkMaterializer {
    private static final int TUTORIAL_ISLAND_STAIR_MIN_X = OsrsMapData.minecraftX(3092);
    private static final int TUTORIAL_ISLAND_STAIR_MAX_X = OsrsMapData.minecraftX(3094);
    private static final int TUTORIAL_ISLAND_STAIR_MIN_Z = OsrsMapData.minecraftZ(3105);
    /**
     * Tile Y runs opposite to block Z, so tile 3105 sets the minimum Z. The maximum is the last of
     * tile 3104's three blocks.
     */
    private static final int TUTORIAL_ISLAND_STAIR_MAX_Z = OsrsMapData.minecraftZ(3104)
        + 3 - 1;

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
}
