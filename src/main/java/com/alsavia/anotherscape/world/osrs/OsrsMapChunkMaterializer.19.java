package com.alsavia.anotherscape.world.osrs;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Each OSRS tile becomes a 3x3 block cell; helpers here work in cell coordinates and write only
 * the blocks that fall inside the chunk being generated.
 */
public final class OsrsMapChunkMaterializer {
    /**
     * Indexed by the map orientation masked to 0..3: 0 gives WEST, 1 NORTH, 2 EAST, 3 SOUTH.
     */
    private static final Direction[] CACHE_ORIENTATION = {
            Direction.WEST, Direction.NORTH, Direction.EAST, Direction.SOUTH
    };

    private record BuildingPalette(BlockState floor, BlockState floorAccent, BlockState roofStairs,
                                   BlockState roofSlab, BlockState wallAccent) {}

    private record RoofPlacement(int y, BlockState state) {}

    private static void placeFramedWindow(ChunkAccess chunk, net.minecraft.core.BlockPos.MutableBlockPos cursor,
                                          int cellMinX, int cellMinZ, int floorY, Direction facing,
                                          BlockState trim) {
        // The window runs three blocks deep along the facing axis. Across it, glass fills offsets
        // 0 and 1 from the cell's minimum, and trim posts sit at -1 and 2. With cellMinX 0 that is
        // glass at 0 and 1 and posts at -1 and 2.
        int centerX = cellMinX + 1;
        int centerZ = cellMinZ + 1;
        int firstCross = (facing.getAxis() == Direction.Axis.X ? centerZ : centerX) - 1;
        int secondCross = firstCross + 1;
        for (int depth = 0; depth < 3; depth++) {
            int depthX = facing.getAxis() == Direction.Axis.X ? cellMinX + depth : centerX;
            int depthZ = facing.getAxis() == Direction.Axis.Z ? cellMinZ + depth : centerZ;
            for (int cross = firstCross; cross <= secondCross; cross++) {
                int x = facing.getAxis() == Direction.Axis.X ? depthX : cross;
                int z = facing.getAxis() == Direction.Axis.X ? cross : depthZ;
                // A cell can straddle a chunk edge, so each column is checked before writing.
                if (inside(chunk.getPos(), x, z)) {
                    set(chunk, cursor, x, floorY + 1, z, trim);
                    set(chunk, cursor, x, floorY + 2, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                    set(chunk, cursor, x, floorY + 3, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                    set(chunk, cursor, x, floorY + 4, z, trim);
                }
            }
            // Side posts are solid trim from floorY + 1 to floorY + 4, closing the sides of the
            // glass.
            for (int cross : new int[] {firstCross - 1, secondCross + 1}) {
                int x = facing.getAxis() == Direction.Axis.X ? depthX : cross;
                int z = facing.getAxis() == Direction.Axis.X ? cross : depthZ;
                if (inside(chunk.getPos(), x, z)) {
                    for (int y = floorY + 1; y <= floorY + 4; y++) {
                        set(chunk, cursor, x, y, z, trim);
                    }
                }
            }
        }
    }

    private static void placeDoorArch(ChunkAccess chunk, net.minecraft.core.BlockPos.MutableBlockPos cursor,
                                      int cellMinX, int cellMinZ, int floorY, Direction facing,
                                      BlockState stairs, BlockState slab, BlockState trim) {
        int centerX = cellMinX + 1;
        int centerZ = cellMinZ + 1;
        // Upside-down stairs on both sides of the opening face inward to round off the arch.
        Direction negativeInward = facing.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        Direction positiveInward = negativeInward.getOpposite();
        for (int depth = 0; depth < 3; depth++) {
            int depthX = facing.getAxis() == Direction.Axis.X ? cellMinX + depth : centerX;
            int depthZ = facing.getAxis() == Direction.Axis.Z ? cellMinZ + depth : centerZ;
            for (int side : new int[] {-1, 1}) {
                int x = facing.getAxis() == Direction.Axis.X ? depthX : centerX + side;
                int z = facing.getAxis() == Direction.Axis.X ? centerZ + side : depthZ;
                if (inside(chunk.getPos(), x, z)) {
                    set(chunk, cursor, x, floorY + 1, z, trim);
                    set(chunk, cursor, x, floorY + 2, z, trim);
                    set(chunk, cursor, x, floorY + 3, z, stairs
                            .setValue(StairBlock.HALF, Half.TOP)
                            .setValue(StairBlock.FACING, side < 0 ? negativeInward : positiveInward));
                    set(chunk, cursor, x, floorY + 4, z, trim);
                }
            }
            // The centre column only gets a top slab and a lintel, which leaves floorY + 1 and
            // floorY + 2 open to walk through.
            if (inside(chunk.getPos(), depthX, depthZ)) {
                set(chunk, cursor, depthX, floorY + 3, depthZ,
                        slab.setValue(SlabBlock.TYPE, SlabType.TOP));
                set(chunk, cursor, depthX, floorY + 4, depthZ, trim);
            }
        }
    }

    private static void fillScaledPassage(ChunkAccess chunk, net.minecraft.core.BlockPos.MutableBlockPos cursor,
                                          int cellMinX, int cellMinZ, int y, Direction facing,
                                          BlockState state) {
        int centerX = cellMinX + 1;
        int centerZ = cellMinZ + 1;
        // Fills one block-wide line through the cell centre, three blocks long along the facing
        // axis.
        if (facing.getAxis() == Direction.Axis.X) {
            for (int x = cellMinX; x < cellMinX + 3; x++) {
                if (inside(chunk.getPos(), x, centerZ)) {
                    set(chunk, cursor, x, y, centerZ, state);
                }
            }
        } else {
            for (int z = cellMinZ; z < cellMinZ + 3; z++) {
                if (inside(chunk.getPos(), centerX, z)) {
                    set(chunk, cursor, centerX, y, z, state);
                }
            }
        }
    }

    private static BuildingPalette buildingPalette(int x, int y, boolean sandyFloor) {
        if (sandyFloor) {
            return new BuildingPalette(
                    Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.RED_SANDSTONE_STAIRS.defaultBlockState(),
                    Blocks.RED_SANDSTONE_SLAB.defaultBlockState(),
                    Blocks.CHISELED_SANDSTONE.defaultBlockState());
        }

        // Every 64x64 tile area hashes to one palette, so buildings within an area match. floorMod
        // keeps the index in 0..2 even when the mixed value is negative.
        return switch (Math.floorMod(mix(Math.floorDiv(x, 64), Math.floorDiv(y, 64), 1581), 3)) {
            case 0 -> new BuildingPalette(
                    Blocks.SPRUCE_PLANKS.defaultBlockState(),
                    Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.DARK_OAK_STAIRS.defaultBlockState(),
                    Blocks.DARK_OAK_SLAB.defaultBlockState(),
                    Blocks.STRIPPED_OAK_LOG.defaultBlockState());
            case 1 -> new BuildingPalette(
                    Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.SPRUCE_PLANKS.defaultBlockState(),
                    Blocks.BRICK_STAIRS.defaultBlockState(),
                    Blocks.BRICK_SLAB.defaultBlockState(),
                    Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            default -> new BuildingPalette(
                    Blocks.SPRUCE_PLANKS.defaultBlockState(),
                    Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.STONE_BRICK_STAIRS.defaultBlockState(),
                    Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                    Blocks.POLISHED_ANDESITE.defaultBlockState());
        };
    }

    private static RoofPlacement roofPlacement(BlockState stairs, BlockState slab,
                                               int x, int z,
                                               int minX, int maxX, int minZ, int maxZ,
                                               boolean ridgeRunsEastWest, int baseY) {
        int crossAxis = ridgeRunsEastWest ? z : x;
        int minimum = ridgeRunsEastWest ? minZ : minX;
        int maximum = ridgeRunsEastWest ? maxZ : maxX;

        // The roof rises one block for every two blocks inward from the eave, capped at 12 tiers.
        int distanceFromEave = Math.max(0, Math.min(crossAxis - minimum, maximum - crossAxis));
        int maximumDistance = Math.max(0, (maximum - minimum) / 2);
        int rawTier = Math.floorDiv(distanceFromEave, 2);
        int tier = Math.min(12, rawTier);
        boolean ridge = distanceFromEave >= maximumDistance;
        // Beyond the cap the roof stays level.
        boolean levelCrown = rawTier >= 12;
        // Odd distances take a top slab at the same tier, which fills the half step between stair
        // rows.
        if (ridge || levelCrown || Math.floorMod(distanceFromEave, 2) == 1) {
            return new RoofPlacement(baseY + tier, slab.setValue(SlabBlock.TYPE, SlabType.TOP));
        }
        // A long product avoids int overflow when comparing against the midpoint. Cells below the
        // midpoint face their stairs toward the higher side.
        boolean minimumSide = crossAxis * 2L < (long) minimum + maximum;
        Direction uphill = ridgeRunsEastWest
                ? (minimumSide ? Direction.SOUTH : Direction.NORTH)
                : (minimumSide ? Direction.EAST : Direction.WEST);
        return new RoofPlacement(baseY + tier, stairs.setValue(StairBlock.FACING, uphill)
                .setValue(StairBlock.HALF, Half.BOTTOM));
    }

    private static BlockState distributedBuildingState(BlockState primary, BlockState accent,
                                                       int x, int y, int salt, int accentSlots) {
        // An accentSlots of 0 or less always gives the primary state.
        return distributionSlot(x, y, salt) < accentSlots ? accent : primary;
    }

    private static boolean isBuildingBoundary(OsrsMapData.MapLocation location,
                                              OsrsMapData.ObjectProfile profile) {
        if (!OsrsMapData.isStructuralWallType(location.type())) {
            return false;
        }
        // Matching is by substring, so any name containing one of these words counts as a
        // fence-like divider rather than a building wall.
        String name = profile.name().toLowerCase(Locale.ROOT);
        return !(name.contains("fence")
                || name.contains("railing")
                || name.contains("hedge")
                || name.contains("ditch")
                || name.contains("cliff")
                || name.contains("cave")
                || name.contains("rock")
                || name.contains("invisible")
                || name.contains("boundary"));
    }

    private static boolean requiresStructuralFoundation(OsrsMapData.MapLocation location,
                                                        OsrsMapData.ObjectProfile profile) {
        // The order matters: walk-through objects and the fixed id range are excluded before any
        // wall or name test can require a foundation.
        if (isWalkThroughObject(location.objectId(), profile)) {
            return false;
        }
        if (profile.id() >= 23748 && profile.id() <= 23753) {
            return false;
        }
        if (isBuildingBoundary(location, profile)) {
            return true;
        }
        if (OsrsMapData.isRoofLocationType(location.type())
                || isClimbableObject(location.objectId(), profile.name())) {
            return false;
        }
        String name = profile.name().toLowerCase(Locale.ROOT);
        if (name.contains("house")
                || name.contains("building")
                || name.contains("tower")
                || name.contains("mill")
                || name.contains("castle")
                || name.contains("church")
                || name.contains("chapel")
                || name.contains("hall")
                || name.contains("fort")
                || name.contains("bridge")
                || name.contains("pier")) {
            return true;
        }

        // Fallback for location types 9 to 11: the object must block the ground and be larger than
        // one tile or at least five blocks tall.
        return (location.type() == 9 || location.type() == 10 || location.type() == 11)
                && profile.obstructsGround()
                && (profile.sizeX() > 1 || profile.sizeY() > 1 || profile.heightBlocks() >= 5);
    }

    private static boolean isDoorway(String name) {
        // "trapdoor" contains "door", so it is excluded explicitly.
        return (name.contains("door") || name.contains("gate")) && !name.contains("trapdoor");
    }

    private static boolean isArchway(String name) {
        return OsrsPassageClassifier.isArchway(name);
    }

    private static boolean containsFarmlandCrop(OsrsMapData data, int plane,
                                                int minX, int maxX, int minY, int maxY) {
        // floorDiv rounds negative coordinates down, so the region range covers every 64-tile
        // region the bounds touch.
        int firstRegionX = Math.floorDiv(minX, 64);
        int lastRegionX = Math.floorDiv(maxX, 64);
        int firstRegionY = Math.floorDiv(minY, 64);
        int lastRegionY = Math.floorDiv(maxY, 64);
        for (int regionX = firstRegionX; regionX <= lastRegionX; regionX++) {
            for (int regionY = firstRegionY; regionY <= lastRegionY; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation candidate : region.locations()) {
                    if (candidate.plane() != plane) {
                        continue;
                    }
                    int x = region.regionX() * 64 + candidate.localX();
                    int y = region.regionY() * 64 + candidate.localY();
                    if (x >= minX && x <= maxX && y >= minY && y <= maxY
                            && isFarmlandCrop(data.object(candidate.objectId()).name().toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static long cellKey(int x, int y) {
        // x goes in the high 32 bits. y is masked so a negative y does not sign-extend over x. For
        // x = -1 and y = -2 the key is 0xFFFFFFFFFFFFFFFE.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    private static int cellX(long key) {
        // The arithmetic shift restores x's sign.
        return (int) (key >> 32);
    }

    private static int cellY(long key) {
        // Truncating to int restores y, including negative values.
        return (int) key;
    }

    private static void placeObject(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data,
                                    OsrsMapData.RegionData region, OsrsMapData.MapLocation location) {
        if (location.plane() < 0 || location.plane() > 3) {
            return;
        }
        OsrsMapData.ObjectProfile profile = data.object(location.objectId());
        String name = profile.name().toLowerCase(Locale.ROOT);
        int anchorOsrsX = region.regionX() * 64 + location.localX();
        int anchorOsrsY = region.regionY() * 64 + location.localY();
        OsrsMapData.Tile anchorTile = data.tileAt(location.plane(), anchorOsrsX, anchorOsrsY).orElse(null);
        if (anchorTile == null) {
            return;
        }

        // Upper-plane objects are skipped unless they are roofs or the data asks for that plane at
        // this tile.
        if (location.plane() > 0
                && !OsrsMapData.isRoofLocationType(location.type())
                && !data.shouldMaterializeUpperPlane(location.plane(), anchorOsrsX, anchorOsrsY)) {
            return;
        }

        // Odd orientations are quarter turns, so the profile's X and Y sizes swap. Zero sizes are
        // raised to 1.
        int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
        int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
        int anchorSurfaceY = terrainSurfaceY(data, location.plane(), anchorOsrsX, anchorOsrsY, anchorTile);
        int baseY = anchorSurfaceY + 1;
        // The base sits one block above the highest ground tile in the footprint, so the object is
        // never buried on a slope. Tiles without ground do not count.
        for (int dx = 0; dx < width; dx++) {
            for (int dy = 0; dy < depth; dy++) {
                OsrsMapData.Tile footprintTile = data.tileAt(location.plane(), anchorOsrsX + dx, anchorOsrsY + dy).orElse(null);
                if (footprintTile == null || !data.hasGround(footprintTile)) {
                    continue;
                }
                baseY = Math.max(baseY, terrainSurfaceY(data, location.plane(), anchorOsrsX + dx,
                        anchorOsrsY + dy, footprintTile) + 1);
            }
        }
        int height = objectHeight(profile, location.type(), name);
        Direction facing = CACHE_ORIENTATION[location.orientation() & 3];
        int anchorSupportY = objectSupportStartY(data, location.plane(), anchorOsrsX, anchorOsrsY,
                anchorTile, anchorSurfaceY);

        // The checks run from most to least specific. Crops and model geometry win before any
        // name-based guess.
        if (isFarmlandCrop(name)) {
            placeFarmlandPlot(chunk, chunkPos, data, location.plane(), anchorOsrsX, anchorOsrsY, name);
            return;
        }

        OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
        if (geometry != null && geometry.voxels().length > 0) {
            placeModelGeometry(chunk, chunkPos, data, location.plane(), anchorOsrsX, anchorOsrsY,
                    width, depth, baseY, location.type(), location.orientation(), name, geometry);
            return;
        }

        if (isArchitecturalPillar(name)) {
            placeArchitecturalPillar(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY, anchorSupportY,
                    height, profile);
            return;
        }
        if (isArchway(name)) {
            placeStandaloneArch(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY,
                    anchorSupportY, height, facing);
            return;
        }
        if (name.contains("tree") && !name.contains("stump")) {
            placeTree(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY, anchorSupportY, height);
            return;
        }
        if (isDoorway(name)) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // The door's column is filled with planks from the support start up to the base, so it
            // does not float.
            fillVerticalSupport(chunk, cursor, OsrsMapData.minecraftCenterX(anchorOsrsX),
                    OsrsMapData.minecraftCenterZ(anchorOsrsY), anchorSupportY, baseY,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            placeDoor(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY, facing);
            return;
        }

        BlockState state = objectState(profile, location.type(), name, facing);
        boolean roof = name.contains("roof") || name.contains("canopy");
        boolean perimeter = width > 1 || depth > 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Single-tile objects that are not walls or roofs become one column at the tile centre.
        // Everything else fills all three blocks of each cell.
        boolean expandedFootprint = roof || perimeter || (location.type() >= 0 && location.type() <= 3)
                || name.contains("wall") || name.contains("fence") || name.contains("railing");
        if (!expandedFootprint) {
            int minecraftX = OsrsMapData.minecraftCenterX(anchorOsrsX);
            int minecraftZ = OsrsMapData.minecraftCenterZ(anchorOsrsY);
            if (inside(chunkPos, minecraftX, minecraftZ)) {
                fillVerticalSupport(chunk, cursor, minecraftX, minecraftZ, anchorSupportY, baseY,
                        upperSupportState(state));
                for (int y = 0; y < height; y++) {
                    set(chunk, cursor, minecraftX, baseY + y, minecraftZ, state);
                }
            }
            return;
        }

        int footprintMinX = OsrsMapData.minecraftX(anchorOsrsX);
        // Each tile spans three blocks, hence + 3 - 1. The minimum Z comes from the highest OSRS Y
        // row and the maximum Z from the anchor row.
        int footprintMaxX = OsrsMapData.minecraftX(anchorOsrsX + width - 1) + 3 - 1;
        int footprintMinZ = OsrsMapData.minecraftZ(anchorOsrsY + depth - 1);
        int footprintMaxZ = OsrsMapData.minecraftZ(anchorOsrsY) + 3 - 1;
        // The footprint is clipped to this chunk, and neighbouring chunks write the rest.
        int clippedMinX = Math.max(chunkPos.getMinBlockX(), footprintMinX);
        int clippedMaxX = Math.min(chunkPos.getMaxBlockX(), footprintMaxX);
        int clippedMinZ = Math.max(chunkPos.getMinBlockZ(), footprintMinZ);
        int clippedMaxZ = Math.min(chunkPos.getMaxBlockZ(), footprintMaxZ);
        for (int minecraftX = clippedMinX; minecraftX <= clippedMaxX; minecraftX++) {
            for (int minecraftZ = clippedMinZ; minecraftZ <= clippedMaxZ; minecraftZ++) {
                int localOsrsX = OsrsMapData.osrsX(minecraftX);
                int localOsrsY = OsrsMapData.osrsY(minecraftZ);
                OsrsMapData.Tile localTile = data.tileAt(location.plane(), localOsrsX, localOsrsY).orElse(null);
                // Cells without ground fall back to a fixed surface height.
                int localSurfaceY = localTile != null && data.hasGround(localTile)
                        ? terrainSurfaceY(data, location.plane(), localOsrsX, localOsrsY, localTile) : 50;
                // Cells without ground start their support at 49, one block below the fallback
                // surface of 50.
                int localSupportY = localTile != null && data.hasGround(localTile)
                        ? objectSupportStartY(data, location.plane(), localOsrsX, localOsrsY,
                        localTile, localSurfaceY) : 49;
                if (roof) {
                    int roofY = baseY + height - 1;
                    // The ridge runs along the longer side of the footprint.
                    boolean ridgeRunsEastWest = (footprintMaxX - footprintMinX)
                            >= (footprintMaxZ - footprintMinZ);
                    boolean corner = (minecraftX == footprintMinX || minecraftX == footprintMaxX)
                            && (minecraftZ == footprintMinZ || minecraftZ == footprintMaxZ);
                    // Posts go at the corners and every six blocks, that is every two tiles, along
                    // each edge.
                    boolean edgePost = ((minecraftX == footprintMinX || minecraftX == footprintMaxX)
                            && Math.floorMod(minecraftZ - footprintMinZ, 6) == 0)
                            || ((minecraftZ == footprintMinZ || minecraftZ == footprintMaxZ)
                            && Math.floorMod(minecraftX - footprintMinX, 6) == 0);
                    if (corner || edgePost) {
                        fillVerticalSupport(chunk, cursor, minecraftX, minecraftZ,
                                localSupportY, roofY,
                                Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
                    }
                    RoofPlacement roofPlacement = roofPlacement(Blocks.BRICK_STAIRS.defaultBlockState(),
                            Blocks.BRICK_SLAB.defaultBlockState(),
                            minecraftX, minecraftZ, footprintMinX, footprintMaxX, footprintMinZ, footprintMaxZ,
                            ridgeRunsEastWest, roofY);
                    set(chunk, cursor, minecraftX, roofPlacement.y(), minecraftZ, roofPlacement.state());
                } else {
                    boolean edge = minecraftX == footprintMinX || minecraftX == footprintMaxX
                            || minecraftZ == footprintMinZ || minecraftZ == footprintMaxZ;
                    // For multi-tile objects only the outer ring reaches full height. Interior
                    // cells get a single layer.
                    int columnHeight = perimeter && !edge ? 1 : height;
                    fillVerticalSupport(chunk, cursor, minecraftX, minecraftZ, localSupportY, baseY,
                            upperSupportState(state));
                    for (int y = 0; y < columnHeight; y++) {
                        set(chunk, cursor, minecraftX, baseY + y, minecraftZ, state);
                    }
                }
            }
        }
    }
}
