package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {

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

}
