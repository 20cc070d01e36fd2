package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.arena.ToaRewardRoom;
import com.alsavia.anotherscape.arena.TobRaidFlow;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Chunk repair passes over collision and traversal blocks. Each returns whether it wrote to the
 * chunk; the model-collision and clone-room paths report true whenever they run, even if nothing
 * ended up different.
 */
public final class OsrsMapChunkMaterializer {

    /**
     * Scans every cell of the chunk over its full build height, so the cost is 16 * 16 * height
     * reads. Cells flagged MOVED keep their door state; only unmoved door cells are reset.
     */
    private static boolean clearClosedDoorFlags(ChunkAccess chunk, ChunkPos chunkPos) {
        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++) {
                    cursor.set(x, y, z);
                    BlockState state = chunk.getBlockState(cursor);
                    if (state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            && state.getValue(OsrsMapCollisionBlock.DOOR)
                            && !state.getValue(OsrsMapCollisionBlock.MOVED)) {
                        // Unmoved door cells lose their door flags and open state.
                        chunk.setBlockState(cursor, state
                                .setValue(OsrsMapCollisionBlock.DOOR, false)
                                .setValue(OsrsMapCollisionBlock.OPEN, false)
                                .setValue(OsrsMapCollisionBlock.OPEN_POSITIVE, false), false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Marks the collision cells under a door model's voxels as closed doors, or restores floor
     * collision where a voxel lies within the terrain surface.
     */
    private static boolean repairModelDoorSwing(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, int plane, int doubledBaseY,
            int rotation, OsrsMapData.ObjectGeometry geometry, int objectId,
            boolean defaultPositive, double originX, double originZ) {
        boolean changed = false;
        // floorDiv rounds toward negative infinity, so a doubled base of -3 gives -2 rather than
        // -1.
        int baseY = Math.floorDiv(doubledBaseY, 2);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (long packed : geometry.voxels()) {
            // Voxel packing: bits 0-11 hold X biased by 2048, bits 12-23 hold Z biased by 2048,
            // and bits 24-33 hold Y biased by 512. For example, an X field of 2050 gives localX 2.
            int localX = (int) (packed & 0xFFFL) - 2048;
            int localZ = (int) (packed >>> 12 & 0xFFFL) - 2048;
            int localY = (int) (packed >>> 24 & 0x3FFL) - 512;
            // This gives the voxel centre relative to the rotation pivot. With localX 2, centerX =
            // 2 + 0.5 - 1.5 = 1.0.
            double centerX = localX + 0.5D - 1.5D;
            double centerZ = localZ + 0.5D - 1.5D;
            // For Tempoross cabin doors, only voxels with a non-zero leaf count as door, and the
            // leaf's sign picks the swing side. Every voxel of any other object is a door voxel,
            // using defaultPositive.
            int cabinLeaf = OsrsDoorSwing.temporossCabinLeaf(objectId, centerX, localY + 0.5D);
            boolean voxelDoor = !OsrsDoorSwing.isTemporossCabinDoor(objectId) || cabinLeaf != 0;
            if (!voxelDoor) {
                continue;
            }
            boolean positive = OsrsDoorSwing.isTemporossCabinDoor(objectId)
                    ? cabinLeaf > 0
                    : defaultPositive;
            double rotatedX;
            double rotatedZ;
            // Quarter turns about the pivot. Rotation 1 maps (1.0, 0.0) to (0.0, 1.0). Values
            // outside 1-3 leave the offset unrotated.
            switch (rotation) {
                case 1 -> {
                    rotatedX = -centerZ;
                    rotatedZ = centerX;
                }
                case 2 -> {
                    rotatedX = -centerX;
                    rotatedZ = -centerZ;
                }
                case 3 -> {
                    rotatedX = centerZ;
                    rotatedZ = -centerX;
                }
                default -> {
                    rotatedX = centerX;
                    rotatedZ = centerZ;
                }
            }
            int x = (int) Math.floor(originX + rotatedX);
            int y = baseY + localY;
            int z = (int) Math.floor(originZ + rotatedZ);
            // Voxels that land in a neighbouring chunk are skipped; this pass writes only to the
            // chunk it was given.
            if (!inside(chunkPos, x, z)) {
                continue;
            }
            cursor.set(x, y, z);
            BlockState state = chunk.getBlockState(cursor);
            if (state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    && !state.getValue(OsrsMapCollisionBlock.MOVED)) {
                int floorBounds = terrainCollisionBoundsAt(
                        reconstructedCollisionTopAtBlock(data, plane, x, z), y);
                // A voxel inside the terrain surface becomes plain floor collision. The floor
                // state starts from the default, so any door flags are dropped and only
                // WATERLOGGED is carried over.
                if (floorBounds >= 0) {
                    BlockState restoredFloor = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                            .setValue(OsrsMapCollisionBlock.BOUNDS, floorBounds)
                            .setValue(OsrsMapCollisionBlock.WATERLOGGED, state.getValue(OsrsMapCollisionBlock.WATERLOGGED));
                    // Block states are canonical instances, so an identity comparison is enough to
                    // detect a real change.
                    if (restoredFloor != state) {
                        chunk.setBlockState(cursor, restoredFloor, false);
                        changed = true;
                    }
                    continue;
                }
                // Every other voxel is forced to a closed, unmoved door that keeps the computed
                // swing side.
                BlockState corrected = state.setValue(OsrsMapCollisionBlock.DOOR, true)
                        .setValue(OsrsMapCollisionBlock.OPEN, false)
                        .setValue(OsrsMapCollisionBlock.MOVED, false)
                        .setValue(OsrsMapCollisionBlock.OPEN_POSITIVE, positive);
                if (corrected != state) {
                    chunk.setBlockState(cursor, corrected, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Returns -1 when no quarters are covered. Otherwise each quarter adds 10 to a base of 303, so
     * 1 quarter gives 303 and 2 quarters give 313.
     */
    private static int terrainCollisionBoundsAt(double top, int blockY) {
        int quarters = OsrsDoorSwing.floorCollisionQuarters(top, blockY);
        return quarters == 0 ? -1 : 303 + (quarters - 1) * 10;
    }

    private static boolean isInteractiveDoor(OsrsMapData.ObjectProfile profile) {
        // A null name counts as empty. Lower-casing with the ROOT locale keeps the "door" and
        // "gate" matches independent of the system locale.
        String name = profile.name() == null ? "" : profile.name().toLowerCase(Locale.ROOT);
        return profile.interactType() != 0
                && !isWalkThroughObject(profile.id(), profile)
                && (profile.id() == 3464 || name.contains("door") || name.contains("gate"));
    }

    private static boolean isRaidProgressionObject(int objectId) {
        return objectId == 32755
                || objectId == 30018
                || objectId == 30027;
    }

    private static boolean isWalkThroughObject(int objectId, OsrsMapData.ObjectProfile profile) {
        // This is checked first so the Fight Caves mouth stays blocking even if its name or id
        // would match a walk-through rule.
        if (TzHaarMapGeometry.isFightCavesMouth(objectId)) {
            return false;
        }
        return OsrsPassageClassifier.isWalkThrough(profile.name())
                || isWalkThroughRaidObject(objectId);
    }

    private static boolean repairUndergroundGeometry(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // A clone-room target chunk gets its assets built and reports a change without running the
        // boundary repair. Legacy target chunks are left untouched and report no change.
        CoxRaidLayout.Room room = cloneRoomForTargetChunk(chunkPos);
        if (room != null) {
            buildCoxCloneObjectAssets(chunk, chunkPos, data, room, true);
            return true;
        }
        if (CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }

        // The area is padded by 16 tiles on each side so that objects anchored outside the chunk
        // whose footprint reaches into it are still visited. The Y bounds come from opposite Z
        // edges, matching the footprint below, where the highest tile row y + depth - 1 maps to
        // the first block Z.
        int minX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState boundary = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState();

        // Regions are 64 tiles square. floorDiv keeps negative coordinates in the correct region.
        for (int rx = Math.floorDiv(minX, 64); rx <= Math.floorDiv(maxX, 64); rx++) {
            for (int ry = Math.floorDiv(minY, 64); ry <= Math.floorDiv(maxY, 64); ry++) {
                OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int x = rx * 64 + location.localX();
                    int y = ry * 64 + location.localY();
                    if (x < minX || x > maxX || y < minY || y > maxY
                            || location.plane() < 0 || location.plane() > 3
                            || OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || OsrsMapData.isNightmareInstanceForeignPlane(location.plane(), x, y)
                            || CoxRaidLayout.isSourceTemplateCoordinate(x, y)) {
                        continue;
                    }

                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Odd orientations swap the object's X and Y sizes.
                    int width = (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY();
                    int depth = (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX();
                    // Model collision is placed before the boundary check below. A restored wall
                    // therefore gets collision even when it is not an underground boundary.
                    if (data.hasRestoredWall(profile.id())
                            && !isInteractiveDoor(profile)
                            && OsrsResourceKind.fromObject(profile.id(), profile.name()).isEmpty()) {
                        OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                        if (geometry != null
                                && geometry.voxels().length > 0
                                && hasCacheCollision(profile.id(), profile, location.type(), geometry)) {
                            placeModelCollision(
                                    chunk,
                                    chunkPos,
                                    x,
                                    y,
                                    width,
                                    depth,
                                    objectBaseY(data, location.plane(), x, y, width, depth),
                                    location.orientation(),
                                    geometry,
                                    false,
                                    profile.id(),
                                    false,
                                    false);
                            changed = true;
                        }
                    }
                    if (!UndergroundMapGeometry.isBoundary(profile, location.type(), location.plane())
                            || !data.isUndergroundMapCoordinate(x, y)
                            || TzHaarMapGeometry.contains(x, y)) {
                        continue;
                    }

                    int firstX = Math.max(chunkPos.getMinBlockX(), OsrsMapData.minecraftX(x));
                    // The footprint is clamped to this chunk's columns. lastZ reaches two blocks
                    // past minecraftZ(y), the same extent placeContouredStairClimb uses.
                    int lastX = Math.min(chunkPos.getMaxBlockX(), OsrsMapData.minecraftX(x + width) - 1);
                    int firstZ = Math.max(chunkPos.getMinBlockZ(), OsrsMapData.minecraftZ(y + depth - 1));
                    int lastZ = Math.min(chunkPos.getMaxBlockZ(), OsrsMapData.minecraftZ(y) + 3 - 1);
                    for (int bx = firstX; bx <= lastX; bx++) {
                        for (int bz = firstZ; bz <= lastZ; bz++) {
                            // Tiles and the surface height are always read from plane 0, whatever
                            // the object's plane is.
                            OsrsMapData.Tile tile = data.tileAt(0, OsrsMapData.osrsX(bx), OsrsMapData.osrsY(bz)).orElse(null);
                            if (tile == null) {
                                continue;
                            }
                            int floor = terrainSurfaceYAtBlock(data, 0, bx, bz, tile);
                            // The boundary column is clamped to the chunk's build height.
                            for (int by = Math.max(floor, chunk.getMinBuildHeight());
                                    by <= Math.min(floor + 4, chunk.getMaxBuildHeight() - 1);
                                    by++) {
                                cursor.set(bx, by, bz);
                                BlockState current = chunk.getBlockState(cursor);
                                // && binds tighter than ||, so the DOOR test applies only to
                                // existing collision blocks. Air, light and water are always
                                // replaced, while door cells and every other block are kept.
                                if (current.isAir()
                                        || current.is(Blocks.LIGHT)
                                        || current.is(Blocks.WATER)
                                        || current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                                                && !current.getValue(OsrsMapCollisionBlock.DOOR)) {
                                    // Water and already-waterlogged collision produce a
                                    // waterlogged boundary, so the fluid is not lost.
                                    BlockState restored = boundary.setValue(
                                            OsrsMapCollisionBlock.WATERLOGGED,
                                            current.is(Blocks.WATER)
                                                    || current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                                                            && current.getValue(OsrsMapCollisionBlock.WATERLOGGED));
                                    if (!current.equals(restored)) {
                                        chunk.setBlockState(cursor, restored, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Places model collision for TzHaar rock walls and fills solid boundary columns above the
     * terrain surface of TzHaar boundary objects in this chunk.
     */
    private static boolean repairTzHaarBoundaries(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        int minX = OsrsMapData.osrsX(chunkPos.getMinBlockX());
        int maxX = OsrsMapData.osrsX(chunkPos.getMaxBlockX());
        int minY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ());
        int maxY = OsrsMapData.osrsY(chunkPos.getMinBlockZ());
        // Chunks outside the TzHaar area are rejected before any region is loaded.
        if (!TzHaarMapGeometry.intersects(minX, maxX, minY, maxY)) {
            return false;
        }

        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState boundary = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState();
        // The region range is padded by 3 tiles. Rock walls are only taken within 1 tile of the
        // chunk, and boundary objects are limited by the footprint clamp.
        for (int regionX = Math.floorDiv(minX - 3, 64);
                regionX <= Math.floorDiv(maxX + 3, 64);
                regionX++) {
            for (int regionY = Math.floorDiv(minY - 3, 64);
                    regionY <= Math.floorDiv(maxY + 3, 64);
                    regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int x = regionX * 64 + location.localX();
                    int y = regionY * 64 + location.localY();
                    if (TzHaarMapGeometry.isRockWall(location.objectId())
                            && TzHaarMapGeometry.contains(x, y)
                            && location.plane() >= 0 && location.plane() < 4
                            && x >= minX - 1 && x <= maxX + 1 && y >= minY - 1 && y <= maxY + 1) {
                        OsrsMapData.ObjectProfile wall = data.object(location.objectId());
                        OsrsMapData.ObjectGeometry geometry = wall.geometryFor(location.type());
                        if (geometry != null
                                && geometry.voxels().length > 0
                                && hasCacheCollision(location.objectId(), wall, location.type(), geometry)) {
                            int width = (location.orientation() & 1) == 0 ? wall.sizeX() : wall.sizeY();
                            int depth = (location.orientation() & 1) == 0 ? wall.sizeY() : wall.sizeX();
                            placeModelCollision(
                                    chunk,
                                    chunkPos,
                                    x,
                                    y,
                                    width,
                                    depth,
                                    objectBaseY(data, location.plane(), x, y, width, depth),
                                    location.orientation(),
                                    geometry,
                                    false,
                                    wall.id(),
                                    false,
                                    false);
                            changed = true;
                        }
                    }
                    if (!TzHaarMapGeometry.isBoundary(location.objectId(), location.type(), location.plane(), x, y)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Boundary objects that are non-interactive (interactType 0) or hollow leave
                    // no column.
                    if (profile.interactType() == 0 || profile.hollow()) {
                        continue;
                    }
                    int width = (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY();
                    int depth = (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX();
                    int firstX = Math.max(chunkPos.getMinBlockX(), OsrsMapData.minecraftX(x));
                    int lastX = Math.min(chunkPos.getMaxBlockX(), OsrsMapData.minecraftX(x + width) - 1);
                    int firstZ = Math.max(chunkPos.getMinBlockZ(), OsrsMapData.minecraftZ(y + depth - 1));
                    int lastZ = Math.min(chunkPos.getMaxBlockZ(), OsrsMapData.minecraftZ(y) + 3 - 1);
                    for (int blockX = firstX; blockX <= lastX; blockX++) {
                        for (int blockZ = firstZ; blockZ <= lastZ; blockZ++) {
                            OsrsMapData.Tile tile = data.tileAt(0, OsrsMapData.osrsX(blockX),
                                    OsrsMapData.osrsY(blockZ)).orElse(null);
                            if (tile == null) {
                                continue;
                            }
                            int floor = terrainSurfaceYAtBlock(data, 0, blockX, blockZ, tile);
                            // This fills five cells, from floor to floor + 4. Cells outside the
                            // build height are skipped one by one instead of clamping the range.
                            for (int blockY = floor; blockY <= floor + 4; blockY++) {
                                if (blockY < chunk.getMinBuildHeight() || blockY >= chunk.getMaxBuildHeight()) {
                                    continue;
                                }
                                cursor.set(blockX, blockY, blockZ);
                                BlockState current = chunk.getBlockState(cursor);
                                // Unlike the underground pass, any collision block is overwritten
                                // here, including door cells, and water is never replaced.
                                if ((current.isAir() || current.is(Blocks.LIGHT)
                                        || current.is(ModBlocks.OSRS_MAP_COLLISION.get()))
                                        && !current.equals(boundary)) {
                                    chunk.setBlockState(cursor, boundary, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    private static boolean isWalkThroughRaidObject(int objectId) {
        return TobRaidFlow.isPassableBarrierObject(objectId)
                || objectId == 45135
                || ToaRewardRoom.isPassableSarcophagusSceneryObject(objectId)
                || isToaEntryObject(objectId);
    }

    private static boolean isToaEntryObject(int objectId) {
        return objectId == 15483
                || objectId == 45131
                || objectId == 45337
                || objectId == 45397
                || objectId == 45500
                || objectId == 46167;
    }

    private static boolean isDoubleSidedObject(
            OsrsMapData.ObjectProfile profile, int locationType, boolean underground) {
        return true;
    }

    private static boolean containsTranslucentVoxel(OsrsMapData.ObjectGeometry geometry) {
        for (long voxel : geometry.voxels()) {
            // Reads the three-bit field at bits 34-36. An empty voxel array gives false.
            if ((int) (voxel >>> 34 & 0b111L) == 4) return true;
        }
        return false;
    }

    private static boolean isNonBlockingVegetation(String objectName) {
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        // These are substring matches, so any name containing one of these words qualifies.
        return name.contains("bush")
                || name.contains("shrub")
                || name.contains("plant")
                || name.contains("flower")
                || name.contains("fern")
                || name.contains("grass")
                || name.contains("weed")
                || name.contains("mushroom")
                || name.contains("crop")
                || name.contains("stalk")
                || name.contains("thistle")
                || name.contains("reed")
                || name.contains("cattail")
                || name.contains("bramble")
                || name.contains("sapling")
                || name.contains("herb")
                || name.contains("nettle")
                || name.contains("heather");
    }

    private static boolean isClimbableObject(int objectId, String objectName) {
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        // Rope objects and ledge objects qualify by id. Every other object qualifies only by a
        // case-insensitive substring of its name.
        return OsrsMapData.isCoxRopeObject(objectId)
                || GrimstoneAccessRoutes.isLedgeObject(objectId)
                || name.contains("ladder")
                || name.contains("climbing rope")
                || name.contains("climbing vine")
                || name.contains("vine rope")
                || name.contains("rope climb");
    }

    private static boolean isStaircaseObject(int objectId, String objectName) {
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        return OsrsMapData.isToaNexusStairObject(objectId)
                || OsrsMapData.isTemporossPierStairObject(objectId)
                || name.contains("stair")
                || name.contains("steps");
    }

    private static boolean hasWalkableStairCollision(int objectId, String objectName) {
        return objectId == 31681 || OsrsMapData.isLumbridgeFrontStairObject(objectId)
                || isStaircaseObject(objectId, objectName);
    }

    private static boolean isContouredStair(
            OsrsMapData data, OsrsMapData.MapLocation location, OsrsMapData.ObjectProfile profile) {
        // Only ground-contoured decorations qualify. A stair id or name, or the listed model id,
        // then confirms it.
        if (!data.isGroundContouredDecoration(location.objectId(), location.type())) return false;
        if (hasWalkableStairCollision(location.objectId(), profile.name())) return true;
        for (int model : profile.modelIds()) {
            if (model == 36525) return true;
        }
        return false;
    }

    /**
     * Fills the two air cells above the reconstructed surface of each column in the footprint
     * with traversal blocks of the given plane.
     */
    private static boolean placeContouredStairClimb(
            ChunkAccess chunk, ChunkPos owner, OsrsMapData data, int plane,
            int anchorX, int anchorY, int width, int depth) {
        boolean changed = false;
        BlockState climb = ModBlocks.OSRS_MAP_TRAVERSAL.get().defaultBlockState()
                .setValue(OsrsMapTraversalBlock.PLANE, plane);
        // Columns outside the owning chunk are skipped, so a footprint that spans chunks is filled
        // piecewise by each chunk.
        for (int x = OsrsMapData.minecraftX(anchorX); x < OsrsMapData.minecraftX(anchorX + width); x++) {
            for (int z = OsrsMapData.minecraftZ(anchorY + depth - 1); z < OsrsMapData.minecraftZ(anchorY) + 3; z++) {
                if (!inside(owner, x, z)) continue;
                int floor = reconstructedSurfaceYAtBlock(data, plane, x, z);
                // Integer.MIN_VALUE marks a column with no reconstructed surface.
                if (floor == Integer.MIN_VALUE) continue;
                for (int y = floor + 1; y <= floor + 2; y++) {
                    if (y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) continue;
                    BlockPos pos = new BlockPos(x, y, z);
                    // Only air is replaced, so the two climb cells never overwrite collision or
                    // terrain.
                    if (chunk.getBlockState(pos).isAir()) {
                        chunk.setBlockState(pos, climb, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean repairMaritimeCollision(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // |= always evaluates the right side, so every pass runs even after an earlier one reports
        // a change.
        boolean changed = repairTemporossStairOverlays(chunk, chunkPos, data);
        changed |= repairModelCollision(chunk, chunkPos, data, null);
        if (!isTemporossArenaChunk(chunkPos)) {
            return changed;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                // Only columns inside the arena or its lobby get their terrain collision restored.
                if (!TemporossArena.containsMinecraftBlock(x, z)
                        && !TemporossArena.containsLobbyMinecraftBlock(x, z)) {
                    continue;
                }
                changed |= restoreTerrainCollisionColumn(chunk, data, cursor, x, z);
            }
        }
        return changed;
    }

}
