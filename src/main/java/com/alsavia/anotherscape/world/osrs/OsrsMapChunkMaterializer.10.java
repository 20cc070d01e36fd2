package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {

    private static boolean repairTemporossStairOverlays(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (!isTemporossArenaChunk(chunkPos)) return false;
        // A region spans 64 tiles on each axis.
        int minRegionX = Math.floorDiv(OsrsMapData.osrsX(chunkPos.getMinBlockX()), 64);
        int maxRegionX = Math.floorDiv(OsrsMapData.osrsX(chunkPos.getMaxBlockX()), 64);
        // Z runs against OSRS Y, so the chunk's largest Z gives the smallest region Y, and the
        // smallest Z gives the largest.
        int minRegionY = Math.floorDiv(OsrsMapData.osrsY(chunkPos.getMaxBlockZ()), 64);
        int maxRegionY = Math.floorDiv(OsrsMapData.osrsY(chunkPos.getMinBlockZ()), 64);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int rx = minRegionX; rx <= maxRegionX; rx++) for (int ry = minRegionY; ry <= maxRegionY; ry++) {
            OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
            if (region == null) continue;
            for (OsrsMapData.MapLocation location : region.locations()) {
                if (!OsrsMapData.isTemporossPierStairObject(location.objectId()) || location.plane() != 0) continue;
                int tileX = rx * 64 + location.localX(), tileY = ry * 64 + location.localY();
                OsrsMapData.Tile upper = data.tileAt(1, tileX, tileY).orElse(null);
                // Stairs are cleared only where plane 1 above the stair tile has ground.
                if (upper == null || !data.hasGround(upper)) continue;
                int originX = OsrsMapData.minecraftX(tileX), originZ = OsrsMapData.minecraftZ(tileY);
                // Each OSRS tile covers 3x3 blocks, and only the blocks that fall inside this
                // chunk are touched.
                for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++) {
                    int x = originX + dx, z = originZ + dz;
                    if (!inside(chunkPos, x, z)) continue;
                    int topY = (int) Math.ceil(terrainMeshTopAtBlock(
                        data, 1, x, z, tileX, tileY, upper)) - 1;
                    int bottomY = terrainSupportStartY(data, 1, tileX, tileY);
                    // The column is clamped to the chunk's build height.
                    for (int y = Math.max(chunk.getMinBuildHeight(), bottomY);
                        y <= topY && y < chunk.getMaxBuildHeight(); y++) {
                        cursor.set(x, y, z);
                        BlockState current = chunk.getBlockState(cursor);
                        // Door and moved collision blocks are kept, even inside the stair column.
                        if (!current.is(ModBlocks.OSRS_MAP_COLLISION.get()) ||
                            current.getValue(OsrsMapCollisionBlock.DOOR) ||
                            current.getValue(OsrsMapCollisionBlock.MOVED)) continue;
                        int bounds = current.getValue(OsrsMapCollisionBlock.BOUNDS);
                        // Only generated terrain collision with these four bounds values is
                        // removed. This is the same set that repairMissingFluids treats as
                        // terrain.
                        if (bounds != 303 && bounds != 313 && bounds != 323 && bounds != 333) continue;
                        // A waterlogged block turns back into water rather than air, so the fluid
                        // stays where it was.
                        chunk.setBlockState(cursor, current.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                            ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean repairModelCollision(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, Set<BlockPos> repairedCells
    ) {
        // With no repaired cells, only maritime collision objects are rebuilt. With a set of
        // cells, every object is eligible, but doors and suppressed objects are skipped further
        // down.
        return repairModelCollision(
            chunk, chunkPos, data, repairedCells,
            repairedCells == null ? profile -> isMaritimeCollisionObject(profile.id(), profile) : null
        );
    }

    private static boolean repairVarrockRooftopPlanks(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        // Only objects with profile id 57691 are rebuilt.
        return repairModelCollision(chunk, chunkPos, data, null, profile -> profile.id() == 57691);
    }

    static boolean repairLumberYardFloors(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (!LumberYardFloors.contains(chunkPos)) return false;
        // The lumber yard floors are read from region 51,54 only, and each one is placed with a
        // 1x1 footprint whatever the profile size.
        OsrsMapData.RegionData region = data.region(51, 54).orElse(null);
        if (region == null) return false;
        boolean found = false;
        for (OsrsMapData.MapLocation location : region.locations()) {
            if (!LumberYardFloors.isFloor(location)) continue;
            OsrsMapData.ObjectProfile profile = data.object(location.objectId());
            OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
            if (geometry == null || geometry.voxels().length == 0) continue;
            int x = region.regionX() * 64 + location.localX();
            int y = region.regionY() * 64 + location.localY();
            placeModelCollision(
                chunk, chunkPos, x, y, 1, 1, objectBaseY(data, location.plane(), x, y, 1, 1),
                location.orientation(), geometry, false, profile.id(), false, false
            );
            found = true;
        }
        return found;
    }

    private static boolean repairModelCollision(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, Set<BlockPos> repairedCells,
        Predicate<OsrsMapData.ObjectProfile> objectFilter
    ) {
        // Clone room targets and legacy raid target chunks are never given model collision here.
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) return false;
        // The window is widened by 16 tiles on each side. This lets objects anchored outside this
        // chunk, whose models reach into it, still place their overlapping collision.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int minRegionX = Math.floorDiv(minOsrsX, 64), maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64), maxRegionY = Math.floorDiv(maxOsrsY, 64);
        boolean found = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    // Suppressed objects and planes outside 0..3 are skipped.
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())
                        || location.plane() < 0 || location.plane() > 3) continue;
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (isTerrainSupportedRampDecoration(location, anchorOsrsX, anchorOsrsY)
                        || (objectFilter != null && !objectFilter.test(profile))) continue;
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0
                        || !hasCacheCollision(location.objectId(), profile, location.type(), geometry))
                        continue;
                    // An odd orientation swaps the footprint axes, so a 2x3 object at orientation
                    // 1 covers 3 tiles by 2. The footprint is never allowed to drop below 1.
                    int width = Math.max(1,
                        (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1,
                        (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    // This is halved with floorDiv rather than / so that odd negative values round
                    // down. For example, -5 gives -3, where / would give -2.
                    int baseY = Math.floorDiv(objectBaseY2(
                        data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth
                    ), 2);
                    boolean door = isInteractiveDoor(profile)
                        || isRaidProgressionObject(location.objectId());
                    // A rebuild around fluid-repaired cells leaves doors and suppressed objects
                    // untouched.
                    if (repairedCells != null
                        && (door || OsrsMapData.isSuppressedStaticObject(profile.id()))) continue;
                    placeModelCollision(
                        chunk, chunkPos, anchorOsrsX, anchorOsrsY, width, depth,
                        baseY, location.orientation(), geometry, door, profile.id(),
                        OsrsDoorSwing.opensPositive(profile.rotated()),
                        requiresFullBlockModelCollision(location.objectId(), profile),
                        OsrsMapData.minecraftX(anchorOsrsX) + width * 3 / 2.0,
                        OsrsMapData.minecraftZ(anchorOsrsY) + 3 - depth * 3 / 2.0,
                        repairedCells
                    );
                    found = true;
                }
            }
        }
        return found;
    }

    private static boolean repairDukeVentCollision(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) return false;
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // Chunks whose widened window misses the vent grid return before any region is scanned.
        if (!DukeVentCollision.intersectsVentGrid(minOsrsX, minOsrsY, maxOsrsX, maxOsrsY)) return false;
        int minRegionX = Math.floorDiv(minOsrsX, 64), maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64), maxRegionY = Math.floorDiv(maxOsrsY, 64);
        boolean found = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++)
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (!DukeVentCollision.isVentObject(location.objectId())) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0) continue;
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    // The rotation is masked to 0..3 for the footprint, while placeModelCollision
                    // still receives the raw orientation.
                    int rotation = location.orientation() & 3;
                    int width = Math.max(1, (rotation & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (rotation & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    int baseY = objectBaseY(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
                    placeModelCollision(
                        chunk, chunkPos, anchorOsrsX, anchorOsrsY, width, depth, baseY,
                        location.orientation(), geometry, false, profile.id(), false, true
                    );
                    found = true;
                }
            }
        return found;
    }

    private static boolean repairUnderwaterTerrain(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        boolean changed = OsrsUnderwaterTerrain.build(chunk, data, true);
        if (changed) {
            // Rebuild maritime model collision after the underwater terrain changed.
            repairMaritimeCollision(chunk, chunkPos, data);
        }
        return changed;
    }

    private static boolean repairWaterloggedCollision(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Swamp and lava tiles are filled and their collision rebuilt first, so the waterlogging
        // below sees the final blocks.
        boolean changed = repairMissingFluids(chunk, chunkPos, data);
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            int osrsX = OsrsMapData.osrsX(x);
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                int osrsY = OsrsMapData.osrsY(z);
                for (int plane = 0; plane < 4; plane++) {
                    OsrsMapData.Tile source = data.tileAt(plane, osrsX, osrsY).orElse(null);
                    if (source == null || !data.isContinuousWater(plane, osrsX, osrsY)) continue;
                    if (plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) continue;
                    // Surface water tiles are left out of this pass.
                    if (OsrsUnderwaterTerrain.isSurfaceWater(data, plane, osrsX, osrsY)) continue;
                    int surfaceY = terrainSurfaceYAtBlock(data, plane, x, z, source);
                    int bedY = waterBedY(
                        data, plane, osrsX, osrsY, surfaceY, waterBedMinimumY(data, plane, osrsX, osrsY)
                    );
                    changed |= placeWaterBed(
                        chunk,
                        cursor,
                        data,
                        plane,
                        x,
                        bedY,
                        z,
                        data.isSwampWater(source)
                            ? Blocks.MUD.defaultBlockState()
                            : waterBedState(data, plane, osrsX, osrsY, x, z, source)
                    );
                    for (int y = bedY + 1; y <= surfaceY; y++) {
                        cursor.set(x, y, z);
                        BlockState state = chunk.getBlockState(cursor);
                        // Only collision blocks that are not yet waterlogged are changed, so
                        // changed reports real writes only.
                        if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get()) ||
                            state.getValue(OsrsMapCollisionBlock.WATERLOGGED)) continue;
                        chunk.setBlockState(cursor, state.setValue(OsrsMapCollisionBlock.WATERLOGGED, true), false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /*
     * Fills swamp water and lava tiles in this chunk, replacing generated terrain
     * collision in the fluid column, places the bed below, and then rebuilds the
     * model collision around the cells that were changed.
     */
    private static boolean repairMissingFluids(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        if (cloneRoomForTargetChunk(chunkPos) != null
            || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        // Holds every cell this pass rewrote. The cells are stored as immutable copies because
        // cursor is one mutable position that keeps moving.
        Set<BlockPos> repairedCells = new HashSet<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++)
        for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
            int tx = OsrsMapData.osrsX(x), ty = OsrsMapData.osrsY(z);
            for (int plane = 0; plane < 4; plane++) {
                OsrsMapData.Tile tile = data.tileAt(plane, tx, ty).orElse(null);
                if (tile == null
                    || (!data.isSwampWaterAt(plane, tx, ty, tile) && !data.isLava(tile))
                    || (plane > 0
                        && !data.shouldMaterializeUpperPlane(plane, tx, ty))) {
                    continue;
                }
                boolean lava = data.isLava(tile);
                int surface = fluidSurfaceY(data, plane, tx, ty, lava);
                int bed = lava ? lavaBedY(data, plane, tx, ty, surface)
                    : waterBedY(
                        data, plane, tx, ty, surface,
                        waterBedMinimumY(data, plane, tx, ty));
                // oldTop is the top of the terrain mesh before the fluid was added. The loop runs
                // to the higher of it and the surface, so terrain poking above the fluid is
                // cleared. For example, with surface 10 and oldTop 12, terrain at y 11 and 12
                // becomes air.
                int oldTop = (int) Math.ceil(terrainMeshTopAtBlock(
                    data, plane, x, z, tx, ty, tile)) - 1;
                for (int y = bed + 1; y <= Math.max(surface, oldTop); y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    boolean terrain = current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                        && !current.getValue(OsrsMapCollisionBlock.DOOR)
                        && !current.getValue(OsrsMapCollisionBlock.MOVED)
                        && switch ((int) current.getValue(OsrsMapCollisionBlock.BOUNDS)) {
                            case 303, 313, 323, 333 -> true;
                            default -> false;
                        };
                    // Only generated terrain collision is overwritten, plus air at or below the
                    // surface. Doors, moved blocks and anything else in the column stay as they
                    // are.
                    if (terrain || (current.isAir() && y <= surface)) {
                        chunk.setBlockState(cursor, y <= surface
                            ? (lava ? Blocks.LAVA : Blocks.WATER).defaultBlockState()
                            : Blocks.AIR.defaultBlockState(), false);
                        repairedCells.add(cursor.immutable());
                    }
                }
                if (lava) {
                    // Lava gets its own column. Water gets a mud bed unless it is surface water.
                    placeLavaColumn(
                        chunk, cursor, data, plane, tx, ty, x, z, 0);
                } else if (!OsrsUnderwaterTerrain.isSurfaceWater(
                    data, plane, tx, ty)) {
                    placeWaterBed(
                        chunk, cursor, data, plane, x, bed, z,
                        Blocks.MUD.defaultBlockState());
                }
            }
        }
        // If no cell was rewritten, there is no model collision rebuild and the result is false.
        if (repairedCells.isEmpty()) return false;
        repairModelCollision(chunk, chunkPos, data, repairedCells);
        return true;
    }

    /*
     * Removes water from the Slayer Tower approach tiles, un-waterlogs their
     * collision blocks, and places terrain collision on top.
     */
    private static boolean repairSlayerTowerApproach(
        ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data
    ) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            int osrsX = OsrsMapData.osrsX(x);
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                int osrsY = OsrsMapData.osrsY(z);
                // Only ground-plane approach tiles are handled.
                if (!OsrsMapData.isSlayerTowerApproach(0, osrsX, osrsY)) continue;
                OsrsMapData.Tile tile = data.tileAt(0, osrsX, osrsY).orElse(null);
                if (tile == null) continue;
                double terrainTop = terrainMeshTopAtBlock(
                    data, 0, x, z, osrsX, osrsY, tile);
                int supportStartY = terrainSupportStartY(data, 0, osrsX, osrsY);
                // The column is cleared up to the floor of the mesh top, and collision is placed
                // on top afterwards.
                int topBlockY = (int) Math.floor(terrainTop);
                for (int y = supportStartY; y <= topBlockY; y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    if (current.is(Blocks.WATER)) {
                        chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                        changed = true;
                    } else if (current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                        && current.getValue(OsrsMapCollisionBlock.WATERLOGGED)) {
                        chunk.setBlockState(cursor, current.setValue(OsrsMapCollisionBlock.WATERLOGGED, false), false);
                        changed = true;
                    }
                }
                changed |= placeTerrainCollisionTop(chunk, cursor, x, z, terrainTop, supportStartY);
            }
        }
        return changed;
    }

    // Lava beds sit two blocks below the surface; on upper planes the terrain
    // support start may raise the bed to at most one block below the surface.
    private static int lavaBedY(OsrsMapData data, int plane, int x, int y, int surface) {
        // For example, on an upper plane with surface 20, support start 19 gives a bed at 19 and
        // support start 12 gives 18.
        return plane > 0
            ? Math.min(surface - 1, Math.max(surface - 2,
                terrainSupportStartY(data, plane, x, y)))
            : surface - 2;
    }

    /*
     * On underground ground-plane tiles, also fills the block under the bed with
     * terrain support and replaces cave backing at y = -33; then places the bed.
     */
    private static boolean placeWaterBed(
        ChunkAccess chunk, BlockPos.MutableBlockPos cursor, OsrsMapData data,
        int plane, int x, int y, int z, BlockState bed
    ) {
        boolean changed = false;
        if (plane == 0 && data.isUndergroundMapCoordinate(OsrsMapData.osrsX(x), OsrsMapData.osrsY(z))) {
            // The block under the bed is only touched when it lies above the minimum build height.
            if (y > chunk.getMinBuildHeight()) {
                cursor.set(x, y - 1, z);
                BlockState support = chunk.getBlockState(cursor);
                // Only air or water under the bed is replaced with terrain support.
                if (support.isAir() || support.is(Blocks.WATER)) {
                    chunk.setBlockState(cursor, terrainSupportState(bed), false);
                    changed = true;
                }
            }
            cursor.set(x, y, z);
            BlockState current = chunk.getBlockState(cursor);
            // isBound is checked before get(), so an unregistered backing block is simply skipped.
            if (y == -33 && ModBlocks.OSRS_CAVE_BACKING.isBound()
                && current.is(ModBlocks.OSRS_CAVE_BACKING.get())) {
                chunk.setBlockState(cursor, bed, false);
                changed = true;
            }
        }
        // placeFluidBed is called first so it always runs; with changed on the left of ||, a true
        // value from the support or backing step would skip placing the bed.
        return placeFluidBed(chunk, cursor, x, y, z, bed) || changed;
    }

    private static boolean placeFluidBed(
        ChunkAccess chunk, BlockPos.MutableBlockPos cursor, int x, int y, int z,
        BlockState bed
    ) {
        cursor.set(x, y, z);
        BlockState current = chunk.getBlockState(cursor);
        // Generated terrain here means full-bounds collision that is neither a door nor moved.
        boolean generated = current.is(ModBlocks.OSRS_MAP_COLLISION.get())
            && ((int) current.getValue(OsrsMapCollisionBlock.BOUNDS)) == 333
            && !current.getValue(OsrsMapCollisionBlock.DOOR)
            && !current.getValue(OsrsMapCollisionBlock.MOVED);
        // The bed replaces only air, fluid or generated terrain. Anything else is kept and the
        // result is false.
        if (!current.isAir() && !current.is(Blocks.WATER) && !current.is(Blocks.LAVA) && !generated) {
            return false;
        }
        chunk.setBlockState(cursor, bed, false);
        return true;
    }
}
