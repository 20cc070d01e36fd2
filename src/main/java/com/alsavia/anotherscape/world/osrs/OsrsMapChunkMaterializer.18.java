package com.alsavia.anotherscape.world.osrs;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {

    private static final int[][] CARDINAL_STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    // Indexed by the cache orientation (0..3) of a map location.
    private static final Direction[] CACHE_ORIENTATION = {Direction.WEST, Direction.NORTH, Direction.EAST,
            Direction.SOUTH};

    private record StructuralAnchor(
            int osrsX,
            int osrsY,
            OsrsMapData.MapLocation location,
            OsrsMapData.ObjectProfile profile
    ) {}

    private record BuildingPalette(
            BlockState floor,
            BlockState floorAccent,
            BlockState roofStairs,
            BlockState roofSlab,
            BlockState wallAccent
    ) {}

    private record RoofPlacement(int y, BlockState state) {}

    private static void completeStructure(ChunkAccess chunk, ChunkPos chunkPosition, OsrsMapData data, int plane, List<Long> region, Map<Long, StructuralAnchor> perimeterStructures) {
        // The roof is looked up on plane + 1, so only planes 0 to 2 can be completed; an empty
        // region has nothing to bound.
        if (region.isEmpty() || plane < 0 || plane >= 3) return;
        Set<Long> shell = new HashSet<>();
        int floorY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (long cell : region) {
            int osrsX = cellX(cell), osrsY = cellY(cell);
            minX = Math.min(minX, osrsX); maxX = Math.max(maxX, osrsX); minY = Math.min(minY, osrsY); maxY = Math.max(maxY, osrsY);
            OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
            if (tile != null) floorY = Math.max(floorY, data.surfaceY(plane, osrsX, osrsY, tile));
            for (int[] step : CARDINAL_STEPS) {
                long neighbour = cellKey(osrsX + step[0], osrsY + step[1]);
                if (perimeterStructures.containsKey(neighbour)) shell.add(neighbour);
            }
        }
        // With no ground tile there is no floor height, and fewer than four bordering perimeter
        // structures cannot enclose the region.
        if (floorY == Integer.MIN_VALUE || shell.size() < 4) return;
        // The roof search box is widened to the shell anchors, because the walls sit outside the
        // interior cells.
        int adjustedMinX = minX, adjustedMaxX = maxX, adjustedMinY = minY, adjustedMaxY = maxY;
        for (long cell : shell) {
            StructuralAnchor s = perimeterStructures.get(cell);
            adjustedMinX = Math.min(adjustedMinX, s.osrsX()); adjustedMaxX = Math.max(adjustedMaxX, s.osrsX());
            adjustedMinY = Math.min(adjustedMinY, s.osrsY()); adjustedMaxY = Math.max(adjustedMaxY, s.osrsY());
        }
        int roofBaseY = cacheRoofBaseY(data, plane + 1, adjustedMinX, adjustedMaxX, adjustedMinY, adjustedMaxY);
        // The sentinel is checked before subtracting so Integer.MIN_VALUE never wraps around; with
        // no roof, the next check returns.
        int ceilingY = roofBaseY == Integer.MIN_VALUE ? Integer.MIN_VALUE : roofBaseY - 1;
        // The ceiling must leave at least one free block above the floor.
        if (ceilingY <= floorY + 1) return;

        BuildingPalette palette = buildingPalette(minX, minY, false);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Set<Long> interior = new HashSet<>(region);
        Set<Long> footprint = new HashSet<>(interior);
        footprint.addAll(shell);
        for (long cell : footprint) {
            int osrsX = cellX(cell), osrsY = cellY(cell);
            // Each tile covers 3x3 blocks, clamped to this chunk, so a tile that straddles a chunk
            // edge is written only partly here.
            int x0 = Math.max(chunkPosition.getMinBlockX(), OsrsMapData.minecraftX(osrsX));
            int x1 = Math.min(chunkPosition.getMaxBlockX(), OsrsMapData.minecraftX(osrsX) + 3 - 1);
            int z0 = Math.max(chunkPosition.getMinBlockZ(), OsrsMapData.minecraftZ(osrsY));
            int z1 = Math.min(chunkPosition.getMaxBlockZ(), OsrsMapData.minecraftZ(osrsY) + 3 - 1);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                StructuralAnchor boundary = perimeterStructures.get(cell);
                // Shell cells get floor only on the part that faces the interior, so the floor
                // does not spill past the wall line.
                if (!interior.contains(cell) && (boundary == null || !insideCompletedFloorBoundary(interior, boundary, x, z))) continue;
                BlockState floor = distributedBuildingState(palette.floor(), palette.floorAccent(), x, z, plane, 3);
                if (plane == 0) {
                    int sourceOsrsX = OsrsMapData.osrsX(x);
                    int sourceOsrsY = OsrsMapData.osrsY(z);
                    OsrsMapData.Tile sourceTile = data.tileAt(plane, sourceOsrsX, sourceOsrsY).orElse(null);
                    if (sourceTile != null && (data.hasGround(sourceTile) || data.isContinuousWater(plane, sourceOsrsX, sourceOsrsY))) {
                        int terrainY = terrainSurfaceYAtBlock(data, plane, x, z, sourceTile);
                        // The support column takes the wall accent's map colour at this spot and
                        // fills from the terrain up to just below the floor.
                        BlockState support = modelFamily(palette.wallAccent().getMapColor(chunk, pos.set(x, floorY, z)).col).full();
                        for (int y = terrainY; y < floorY; y++) {
                            set(chunk, pos, x, y, z, support);
                        }
                    }
                }
                set(chunk, pos, x, floorY, z, floor);
                set(chunk, pos, x, ceilingY, z, floor);
            }
        }
    }

    // Decides which part of a boundary cell's 3x3 block area belongs to the floor, based on the sides that face the interior.
    private static boolean insideCompletedFloorBoundary(Set<Long> interior, StructuralAnchor boundary, int x, int z) {
        int osrsX = boundary.osrsX(), osrsY = boundary.osrsY();
        boolean west = interior.contains(cellKey(osrsX - 1, osrsY));
        boolean east = interior.contains(cellKey(osrsX + 1, osrsY));
        boolean north = interior.contains(cellKey(osrsX, osrsY + 1));
        boolean south = interior.contains(cellKey(osrsX, osrsY - 1));
        int type = boundary.location().type();
        int face = boundary.location().orientation() & 3;
        if (type == 0) {
            west &= face == 2;
            east &= face == 0;
            north &= face == 3;
            south &= face == 1;
        } else if (type == 2 || type == 3) {
            west &= face == 1 || face == 2;
            east &= face == 0 || face == 3;
            north &= face == 2 || face == 3;
            south &= face == 0 || face == 1;
        }
        int openSides = (west ? 1 : 0) + (east ? 1 : 0) + (north ? 1 : 0) + (south ? 1 : 0);
        if (openSides == 0) return false;
        // Three open sides, or two opposite ones, fill the whole 3x3 cell.
        if (openSides >= 3 || (west && east) || (north && south)) return true;
        int scale = 3;
        // floorMod by 3 gives the offset inside the cell only when cell origins sit on multiples
        // of 3.
        int localX = Math.floorMod(x, scale);
        int localZ = Math.floorMod(z, scale);
        // With scale 3, half is 1, so one open side floors a single block-wide strip on that side,
        // and two adjacent sides floor the single corner block.
        if (openSides == 1) {
            int half = scale / 2;
            return west ? localX < half : east ? localX >= scale - half : north ? localZ < half : localZ >= scale - half;
        }
        int half = scale / 2;
        if (west && north) return localX < half && localZ < half;
        if (west && south) return localX < half && localZ >= scale - half;
        if (east && north) return localX >= scale - half && localZ < half;
        return localX >= scale - half && localZ >= scale - half;
    }

    private static int objectAnimationMode(OsrsMapData.ObjectProfile profile) {
        // A negative animation id means mode 0, any other id means mode 1.
        return profile.animationId() < 0 ? 0 : 1;
    }

    private static int cacheRoofBaseY(OsrsMapData data, int roofPlane, int minShellX, int maxShellX, int minShellY, int maxShellY) {
        int base = Integer.MAX_VALUE;
        // Regions are 64 tiles square; floorDiv keeps negative tiles in the right region, and the
        // one-tile margin catches roofs that overhang the shell.
        int minRegionX = Math.floorDiv(minShellX - 1, 64);
        int maxRegionX = Math.floorDiv(maxShellX + 1, 64);
        int minRegionY = Math.floorDiv(minShellY - 1, 64);
        int maxRegionY = Math.floorDiv(maxShellY + 1, 64);
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                OsrsMapData.RegionData neighbour = data.region(regionX, regionY).orElse(null);
                if (neighbour == null) continue;
                for (OsrsMapData.MapLocation location : neighbour.locations()) {
                    if (location.plane() != roofPlane || !OsrsMapData.isRoofLocationType(location.type())) continue;
                    int osrsX = neighbour.regionX() * 64 + location.localX();
                    int osrsY = neighbour.regionY() * 64 + location.localY();
                    if (osrsX < minShellX - 1 || osrsX > maxShellX + 1 || osrsY < minShellY - 1 || osrsY > maxShellY + 1) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Odd orientations are rotated a quarter turn, so width and depth swap; a size
                    // of zero still counts as one tile.
                    int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    base = Math.min(base, objectBaseY(data, roofPlane, osrsX, osrsY, width, depth));
                }
            }
        }
        // The lowest roof base wins; Integer.MIN_VALUE means no roof was found.
        return base == Integer.MAX_VALUE ? Integer.MIN_VALUE : base;
    }

    private static void completeLegacyStructure(ChunkAccess chunk, ChunkPos chunkPosition, OsrsMapData data, int plane, List<Long> region, Map<Long, StructuralAnchor> perimeterStructures) {
        Set<Long> shell = new HashSet<>();
        // The floor never goes below 50; plane 0 fills stone bricks from 49 up to it.
        int floorY = 50;
        boolean foundGround = false;
        boolean sandy = false;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (long cell : region) {
            int osrsX = cellX(cell), osrsY = cellY(cell);
            minX = Math.min(minX, osrsX); maxX = Math.max(maxX, osrsX); minY = Math.min(minY, osrsY); maxY = Math.max(maxY, osrsY);
            OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
            if (tile != null && data.hasGround(tile)) {
                floorY = Math.max(floorY, terrainSurfaceY(data, plane, osrsX, osrsY, tile));
                sandy |= isSandFamily(groundState(data.groundRgb(tile), OsrsMapData.minecraftCenterX(osrsX), OsrsMapData.minecraftCenterZ(osrsY), plane));
                foundGround = true;
            }
            for (int[] step : CARDINAL_STEPS) {
                long neighbour = cellKey(osrsX + step[0], osrsY + step[1]);
                if (perimeterStructures.containsKey(neighbour)) shell.add(neighbour);
            }
        }
        if (!foundGround || shell.size() < 4) return;

        int buildingMinX = minX, buildingMaxX = maxX, buildingMinY = minY, buildingMaxY = maxY;
        for (long cell : shell) {
            StructuralAnchor structure = perimeterStructures.get(cell);
            buildingMinX = Math.min(buildingMinX, structure.osrsX());
            buildingMaxX = Math.max(buildingMaxX, structure.osrsX());
            buildingMinY = Math.min(buildingMinY, structure.osrsY());
            buildingMaxY = Math.max(buildingMaxY, structure.osrsY());
            OsrsMapData.Tile tile = data.tileAt(plane, structure.osrsX(), structure.osrsY()).orElse(null);
            // Shell tiles can raise the floor too, so the walls never start below their own
            // ground.
            if (tile != null && data.hasGround(tile)) floorY = Math.max(floorY, terrainSurfaceY(data, plane, structure.osrsX(), structure.osrsY(), tile));
        }
        // The walls fill floorY + 1 to floorY + 4, which gives them a height of four blocks.
        int roofY = floorY + 5;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BuildingPalette palette = buildingPalette(minX, minY, sandy);
        int roofMinX = OsrsMapData.minecraftX(buildingMinX);
        // Higher OSRS Y maps to smaller Z here, so the maximum Y gives the minimum Z.
        int roofMinZ = OsrsMapData.minecraftZ(buildingMaxY);
        int roofMaxX = OsrsMapData.minecraftX(buildingMaxX) + 3 - 1;
        int roofMaxZ = OsrsMapData.minecraftZ(buildingMinY) + 3 - 1;
        // The ridge runs along the longer side, and a tie goes to X.
        boolean ridgeX = roofMaxX - roofMinX >= roofMaxZ - roofMinZ;
        for (long cell : region) {
            int osrsX = cellX(cell), osrsY = cellY(cell);
            int x0 = Math.max(chunkPosition.getMinBlockX(), OsrsMapData.minecraftX(osrsX));
            int x1 = Math.min(chunkPosition.getMaxBlockX(), OsrsMapData.minecraftX(osrsX) + 3 - 1);
            int z0 = Math.max(chunkPosition.getMinBlockZ(), OsrsMapData.minecraftZ(osrsY));
            int z1 = Math.min(chunkPosition.getMaxBlockZ(), OsrsMapData.minecraftZ(osrsY) + 3 - 1);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                if (plane == 0) for (int y = 49; y < floorY; y++) set(chunk, pos, x, y, z, Blocks.STONE_BRICKS.defaultBlockState());
                BlockState floor = distributedBuildingState(palette.floor(), palette.floorAccent(), x, z, plane, 3);
                set(chunk, pos, x, floorY, z, floor);
            }
        }
        for (long cell : shell) {
            StructuralAnchor structure = perimeterStructures.get(cell);
            String name = structure.profile().name().toLowerCase(Locale.ROOT);
            Direction facing = CACHE_ORIENTATION[structure.location().orientation() & 3]; BlockState wallState = objectState(structure.profile(), structure.location().type(), name, facing);
            boolean doorway = isDoorway(name);
            boolean archway = isArchway(name);
            boolean opening = doorway || archway;
            // floorMod by 9 then % 3 == 1 picks the hash values 1, 4 and 7, so about a third of
            // plain walls get a window.
            boolean windowed = !opening && ((name.contains("window") || Math.floorMod(mix(structure.osrsX(), structure.osrsY(), plane + 953), 9) % 3 == 1));
            int cellX0 = OsrsMapData.minecraftX(structure.osrsX());
            int cellZ0 = OsrsMapData.minecraftZ(structure.osrsY());
            int x0 = Math.max(chunkPosition.getMinBlockX(), cellX0);
            int x1 = Math.min(chunkPosition.getMaxBlockX(), cellX0 + 3 - 1);
            int z0 = Math.max(chunkPosition.getMinBlockZ(), cellZ0);
            int z1 = Math.min(chunkPosition.getMaxBlockZ(), cellZ0 + 3 - 1);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                if (plane == 0) for (int y = 49; y < floorY; y++) set(chunk, pos, x, y, z, Blocks.STONE_BRICKS.defaultBlockState());
                set(chunk, pos, x, floorY, z, Blocks.STONE_BRICKS.defaultBlockState());
                boolean panel = !opening && isWallPanelPillar(x, z, cellX0, cellZ0, facing);
                for (int y = floorY + 1; y < roofY; y++) set(chunk, pos, x, y, z, panel ? palette.wallAccent() : wallState);
            }
            if (windowed) placeFramedWindow(chunk, pos, cellX0, cellZ0, floorY, facing, palette.wallAccent());
            if (opening) {
                // Openings are carved after the wall fill, or the fill would close them again; the
                // clearance is two blocks high.
                fillScaledPassage(chunk, pos, cellX0, cellZ0, floorY + 1, facing, Blocks.AIR.defaultBlockState());
                fillScaledPassage(chunk, pos, cellX0, cellZ0, floorY + 2, facing, Blocks.AIR.defaultBlockState());
                placeDoorArch(chunk, pos, cellX0, cellZ0, floorY, facing, palette.roofStairs(), palette.roofSlab(), palette.wallAccent());
                // The door goes in the centre block of the 3x3 cell.
                if (doorway) placeDoorAtMinecraft(chunk, chunkPosition, cellX0 + 1, cellZ0 + 1, floorY + 1, facing);
            }
        }
        buildCompleteRoof(chunk, chunkPosition, pos, palette, plane, roofMinX, roofMaxX, roofMinZ, roofMaxZ, ridgeX, roofY);
    }

    private static void buildCompleteRoof(ChunkAccess chunk, ChunkPos chunkPosition, BlockPos.MutableBlockPos pos,
                                          BuildingPalette palette, int plane,
                                          int shellMinX, int shellMaxX, int shellMinZ, int shellMaxZ,
                                          boolean ridgeRunsX, int baseY) {
        // The roof overhangs the shell by one block on every side.
        int roofMinX = shellMinX - 1, roofMaxX = shellMaxX + 1;
        int roofMinZ = shellMinZ - 1, roofMaxZ = shellMaxZ + 1;
        int x0 = Math.max(chunkPosition.getMinBlockX(), roofMinX), x1 = Math.min(chunkPosition.getMaxBlockX(), roofMaxX);
        int z0 = Math.max(chunkPosition.getMinBlockZ(), roofMinZ), z1 = Math.min(chunkPosition.getMaxBlockZ(), roofMaxZ);
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            RoofPlacement roof = roofPlacement(palette.roofStairs(), palette.roofSlab(), x, z, roofMinX, roofMaxX, roofMinZ, roofMaxZ, ridgeRunsX, baseY);
            // Gables stand on the two shell edges that cross the ridge and span only the shell's
            // width.
            boolean gableX = ridgeRunsX ? x == shellMinX || x == shellMaxX : z == shellMinZ || z == shellMaxZ;
            boolean gableSpan = ridgeRunsX ? z >= shellMinZ && z <= shellMaxZ : x >= shellMinX && x <= shellMaxX;
            if (gableX && gableSpan) {
                int gablePosition = ridgeRunsX ? z : x;
                int gableStart = ridgeRunsX ? shellMinZ : shellMinX;
                int gableEnd = ridgeRunsX ? shellMaxZ : shellMaxX;
                // Doubling avoids a half-block midpoint, and the long math cannot overflow. For
                // example, with a span of 10 to 18, only 14 is the beam; with 10 to 19, both 14
                // and 15 are.
                boolean gableBeam = Math.abs(gablePosition * 2L - ((long) gableStart + gableEnd)) <= 1L;
                for (int y = baseY; y < roof.y(); y++) {
                    // The bottom row and the centre beam use the wall accent; the rest mixes the
                    // floor blocks with a different seed.
                    BlockState gableState = y == baseY || gableBeam ? palette.wallAccent() : distributedBuildingState(palette.floor(), palette.floorAccent(), x, z, plane + 1821, 2);
                    set(chunk, pos, x, y, z, gableState);
                }
            }
            set(chunk, pos, x, roof.y(), z, roof.state());
        }
    }

    /**
     * The two end blocks of a cell along the wall's run become pillars: for a wall facing along X,
     * these are the minimum and maximum Z.
     */
    private static boolean isWallPanelPillar(int x, int z, int baseX, int baseZ, Direction facing) {
        int maxX = baseX + 3 - 1;
        int maxZ = baseZ + 3 - 1;
        return facing.getAxis() == Direction.Axis.X ? z == baseZ || z == maxZ : x == baseX || x == maxX;
    }

}
