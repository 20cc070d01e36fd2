package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapAssetBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {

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
}
