package com.alsavia.anotherscape.world.osrs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {
    private static final int[][] CARDINAL_STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * This pairs a boundary location with its map coordinates and object profile.
     */
    private record StructuralAnchor(
            int osrsX,
            int osrsY,
            OsrsMapData.MapLocation location,
            OsrsMapData.ObjectProfile profile
    ) {
    }

    /**
     * This holds an enclosed area's interior cells and the boundary cells that wall it.
     */
    private record StructurePlan(Set<Long> interior, Set<Long> perimeter) {
    }

    private static boolean repairBrimhavenFloor(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        int minX = OsrsMapData.osrsX(chunkPos.getMinBlockX());
        int maxX = OsrsMapData.osrsX(chunkPos.getMaxBlockX());
        // Map Y runs opposite to block Z, so the chunk's max block Z gives the min map Y.
        int minY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ());
        int maxY = OsrsMapData.osrsY(chunkPos.getMinBlockZ());
        // The bounds are region (41, 148) times 64, so 2624..2687 by 9472..9535; a chunk that
        // misses that square is skipped before the region is loaded.
        if (maxX < 2624 || minX >= 2688 || maxY < 9472 || minY >= 9536) return false;

        OsrsMapData.RegionData region = data.region(41, 148).orElse(null);
        if (region == null) return false;

        boolean changed = false;
        var cursor = new BlockPos.MutableBlockPos();

        for (OsrsMapData.MapLocation location : region.locations()) {
            if (!BrimhavenDungeonFloor.isFloor(location)) continue;
            int osrsX = region.regionX() * 64 + location.localX();
            int osrsY = region.regionY() * 64 + location.localY();
            if (osrsX < minX || osrsX > maxX || osrsY < minY || osrsY > maxY) continue;

            double top = BrimhavenDungeonFloor.modelTop(data, osrsX, osrsY);
            // Each floor location writes a 3×3 block footprint from its converted corner, and only
            // the columns inside this chunk are written.
            for (int dx = 0; dx < 3; dx++) {
                for (int dz = 0; dz < 3; dz++) {
                    int x = OsrsMapData.minecraftX(osrsX) + dx;
                    int z = OsrsMapData.minecraftZ(osrsY) + dz;
                    if (inside(chunkPos, x, z)) {
                        // Using |= keeps the result true once any column has changed.
                        changed |= placeTerrainCollisionTop(chunk, cursor, x, z, top, (int) Math.floor(top) - 1);
                    }
                }
            }
        }
        return changed;
    }

    public static int reconstructedSurfaceYAtBlock(OsrsMapData data, int plane, int minecraftX, int minecraftZ) {
        double top = reconstructedCollisionTopAtBlock(data, plane, minecraftX, minecraftZ);
        // The epsilon stops float noise just above a whole number from rounding up: a top of
        // 64.0000001 gives 63, and 64.3 gives 64. A non-finite top returns Integer.MIN_VALUE.
        return Double.isFinite(top) ? (int) Math.ceil(top - 1.0e-6D) - 1 : Integer.MIN_VALUE;
    }

    private static int terrainInterpolationSample(OsrsMapData data, int plane, int osrsX, int osrsY, int fallback) {
        OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
        if (tile == null || !data.hasGround(tile) || data.isContinuousWater(plane, osrsX, osrsY)) return fallback;
        int sampled = terrainSurfaceY(data, plane, osrsX, osrsY, tile);
        // A neighbour more than 3 blocks from the fallback is ignored, so a cliff or a pit does
        // not drag the interpolated height.
        return Math.abs(sampled - fallback) <= 3 ? sampled : fallback;
    }

    static int waterSurfaceY(OsrsMapData data, int plane, int osrsX, int osrsY) {
        return fluidSurfaceY(data, plane, osrsX, osrsY, false);
    }

    private static int fluidSurfaceY(OsrsMapData data, int plane, int osrsX, int osrsY, boolean lava) {
        final int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        List<Long> queue = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        List<Integer> levels = new ArrayList<>();
        int read = 0;
        queue.add(cellKey(osrsX, osrsY));

        // A breadth-first search is limited to a 9×9 square around the start. Cells can be queued
        // more than once, but the visited check lets each one count only once.
        while (read < queue.size()) {
            long packed = queue.get(read++);
            int x = cellX(packed);
            int y = cellY(packed);
            // Out-of-range cells are rejected before they are marked, so they never enter the
            // visited set.
            if (Math.abs(x - osrsX) > 4 || Math.abs(y - osrsY) > 4 || !visited.add(packed)) continue;

            OsrsMapData.Tile tile = data.tileAt(plane, x, y).orElse(null);
            if (tile == null || (lava ? !data.isLava(tile) : !data.isWaterAt(plane, x, y, tile))) {
                // Only the start tile may be non-fluid and still spread, so a shore tile can take
                // its level from adjacent fluid. Other dry cells stop the search.
                if (x != osrsX || y != osrsY) continue;
                for (int[] direction : directions) queue.add(cellKey(x + direction[0], y + direction[1]));
                continue;
            }
            int minimum = OsrsWaterline.surfaceBlockY(data.isUndergroundMapCoordinate(x, y));
            // Each sample is raised to at least the waterline for its area.
            levels.add(Math.max(minimum, data.surfaceY(plane, x, y, tile)));
            for (int[] direction : directions) queue.add(cellKey(x + direction[0], y + direction[1]));
        }

        // With no fluid in range the level falls back to the waterline at the start coordinate.
        if (levels.isEmpty()) {
            return OsrsWaterline.surfaceBlockY(data.isUndergroundMapCoordinate(osrsX, osrsY));
        }
        levels.sort(Integer::compareTo);
        // This is the upper median, so one odd tile cannot shift the level: [60, 62, 63, 70] gives
        // index 2, which is 63.
        return levels.get(levels.size() / 2);
    }

    private static boolean hasRaisedFloor(OsrsMapData data, int osrsX, int osrsY) {
        for (int plane = 1; plane < 4; plane++) {
            OsrsMapData.Tile upper = data.tileAt(plane, osrsX, osrsY).orElse(null);
            // Returns true when any plane from 1 to 3 has materialized ground at this tile.
            if (upper != null && data.hasGround(upper) && data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) return true;
        }
        return false;
    }

    private static void decorateSurface(ChunkAccess chunk, BlockPos.MutableBlockPos cursor, int minecraftX, int minecraftZ, int surfaceY, BlockState top) {
        BlockState decoration = null;
        if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.MOSS_BLOCK) || top.is(Blocks.PODZOL)) {
            // At most one point per 5×5 cell is decorated. The choice splits 6/2/1/1 out of 10
            // between grass, fern, dandelion and poppy.
            if (isDistributedPoint(minecraftX, minecraftZ, 5, 1234)) {
                int choice = Math.floorMod(mix(minecraftX, minecraftZ, 1818), 10);
                decoration = choice < 6 ? Blocks.SHORT_GRASS.defaultBlockState() : choice < 8 ? Blocks.FERN.defaultBlockState() : choice == 8 ? Blocks.DANDELION.defaultBlockState() : Blocks.POPPY.defaultBlockState();
            }
        } else if (top.is(Blocks.SAND) && isDistributedPoint(minecraftX, minecraftZ, 11, 1765)) {
            decoration = Blocks.DEAD_BUSH.defaultBlockState();
        }
        if (decoration != null) set(chunk, cursor, minecraftX, surfaceY + 1, minecraftZ, decoration);
    }

    private static boolean isDistributedPoint(int x, int y, int spacing, int salt) {
        int cellX = Math.floorDiv(x, spacing);
        int cellY = Math.floorDiv(y, spacing);
        int hash = mix(cellX, cellY, salt);
        int selectedX = Math.floorMod(hash, spacing);
        // Taking bits shifted by 8 gives the Y offset different bits from the X offset, although
        // both come from one hash.
        int selectedY = Math.floorMod(hash >>> 8, spacing);
        return Math.floorMod(x, spacing) == selectedX && Math.floorMod(y, spacing) == selectedY;
    }

    private static int lowerSurfaceY(OsrsMapData data, int plane, int osrsX, int osrsY) {
        // This is the fallback when no lower plane qualifies. Plane 0 always counts, while higher
        // planes count only where they are materialized.
        int lowerSurface = data.isUndergroundMapCoordinate(osrsX, osrsY) ? -33 : 49;
        for (int lowerPlane = 0; lowerPlane < plane; lowerPlane++) {
            OsrsMapData.Tile lower = data.tileAt(lowerPlane, osrsX, osrsY).orElse(null);
            if (lower != null && data.hasGround(lower) && (lowerPlane == 0 || data.shouldMaterializeUpperPlane(lowerPlane, osrsX, osrsY))) {
                lowerSurface = Math.max(lowerSurface, terrainSurfaceY(data, lowerPlane, osrsX, osrsY, lower));
            }
        }
        return lowerSurface;
    }

    private static boolean isUpperPlaneBoundary(OsrsMapData data, int plane, int osrsX, int osrsY) {
        for (int[] step : CARDINAL_STEPS) {
            OsrsMapData.Tile neighbor = data.tileAt(plane, osrsX + step[0], osrsY + step[1]).orElse(null);
            // A single missing, groundless or unmaterialized neighbour is enough to make this tile
            // a boundary.
            if (neighbor == null || !data.hasGround(neighbor) || !data.shouldMaterializeUpperPlane(plane, osrsX + step[0], osrsY + step[1])) return true;
        }
        return false;
    }

    private static BlockState upperSupportState(BlockState top) {
        if (isSandFamily(top) || top.is(Blocks.WATER)) return Blocks.SANDSTONE.defaultBlockState();
        if (top.is(Blocks.STONE) || top.is(Blocks.ANDESITE) || top.is(Blocks.DEEPSLATE) || top.is(Blocks.CALCITE) || top.is(Blocks.COBBLESTONE) || top.is(Blocks.TUFF)) {
            return Blocks.STONE_BRICKS.defaultBlockState();
        }
        return Blocks.SPRUCE_PLANKS.defaultBlockState();
    }

    private static BlockState supportState(BlockState top, int depth) {
        if (isSandFamily(top) || top.is(Blocks.WATER)) return Blocks.SANDSTONE.defaultBlockState();
        if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.MOSS_BLOCK) || top.is(Blocks.DIRT) || top.is(Blocks.COARSE_DIRT) || top.is(Blocks.PODZOL) || top.is(Blocks.ROOTED_DIRT)) {
            // Only the first block below a soil top is dirt, and deeper support is stone.
            return depth == 1 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        if (top.is(Blocks.DEEPSLATE)) return Blocks.DEEPSLATE.defaultBlockState();
        return top.is(Blocks.STONE) || top.is(Blocks.ANDESITE) || top.is(Blocks.CALCITE) || top.is(Blocks.COBBLESTONE) || top.is(Blocks.TUFF)
                ? top
                : Blocks.STONE.defaultBlockState();
    }

    private static boolean isSandFamily(BlockState state) {
        return state.is(Blocks.SAND) || state.is(Blocks.SANDSTONE) || state.is(Blocks.CUT_SANDSTONE) || state.is(Blocks.SMOOTH_SANDSTONE);
    }

    private static void buildObjects(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // The scan is widened by 16 tiles, so locations anchored just outside the chunk still
        // reach placeObject.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int minRegionX = Math.floorDiv(minOsrsX, 64);
        int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64);
        int maxRegionY = Math.floorDiv(maxOsrsY, 64);

        // Every non-roof location in every region is placed before any roof, so roofs go down over
        // finished walls.
        for (boolean roofPass : new boolean[] {false, true}) {
            for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
                for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                    OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                    if (region == null) continue;

                    for (OsrsMapData.MapLocation location : region.locations()) {
                        if (OsrsMapData.isRoofLocationType(location.type()) != roofPass) continue;
                        placeObject(chunk, chunkPos, data, region, location);
                    }
                }
            }
        }
    }

    private static void completeEnclosedStructures(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // A 32-tile margin lets an enclosure that straddles the chunk be seen whole.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 32;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 32;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 32;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 32;
        Map<Integer, Map<Long, StructuralAnchor>> boundariesByPlane = new HashMap<>();

        for (int regionX = Math.floorDiv(minOsrsX, 64); regionX <= Math.floorDiv(maxOsrsX, 64); regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64); regionY <= Math.floorDiv(maxOsrsY, 64); regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int osrsX = region.regionX() * 64 + location.localX();
                    int osrsY = region.regionY() * 64 + location.localY();
                    if (osrsX < minOsrsX || osrsX > maxOsrsX || osrsY < minOsrsY || osrsY > maxOsrsY || location.plane() < 0 || location.plane() > 3) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!isBuildingBoundary(location, profile)) continue;
                    // Anchors are keyed by cell, so a later boundary location in the same cell
                    // replaces the earlier one.
                    boundariesByPlane.computeIfAbsent(location.plane(), ignored -> new HashMap<>())
                            .put(cellKey(osrsX, osrsY), new StructuralAnchor(osrsX, osrsY, location, profile));
                }
            }
        }

        for (var planeEntry : boundariesByPlane.entrySet()) {
            closeEnclosures(chunk, chunkPos, data, planeEntry.getKey(), planeEntry.getValue(), minOsrsX, maxOsrsX, minOsrsY, maxOsrsY);
        }
    }

    /**
     * The method flood-fills non-boundary cells inside the scan window. Areas that reach the
     * window edge, exceed 4096 cells or have fewer than 4 cells are not treated as enclosures.
     */
    private static void closeEnclosures(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, int plane, Map<Long, StructuralAnchor> boundaries, int minX, int maxX, int minY, int maxY) {
        Set<Long> visited = new HashSet<>();
        List<StructurePlan> roofablePlans = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                long start = cellKey(x, y);
                if (boundaries.containsKey(start) || !visited.add(start)) continue;
                ArrayDeque<Long> pending = new ArrayDeque<>();
                List<Long> interior = new ArrayList<>();
                pending.add(start);
                boolean touchesScanEdge = false;
                boolean tooLarge = false;
                while (!pending.isEmpty()) {
                    long cell = pending.removeFirst();
                    int cellX = cellX(cell);
                    int cellY = cellY(cell);
                    if (cellX == minX || cellX == maxX || cellY == minY || cellY == maxY) touchesScanEdge = true;
                    if (!tooLarge) {
                        interior.add(cell);
                        if (interior.size() > 4_096) {
                            tooLarge = true;
                            // The list is cleared to cap its memory, but the fill keeps running,
                            // so the oversized area stays marked visited and is not restarted from
                            // another cell.
                            interior.clear();
                        }
                    }
                    for (int[] step : CARDINAL_STEPS) {
                        int nextX = cellX + step[0];
                        int nextY = cellY + step[1];
                        if (nextX < minX || nextX > maxX || nextY < minY || nextY > maxY) continue;
                        long next = cellKey(nextX, nextY);
                        if (!boundaries.containsKey(next) && visited.add(next)) pending.addLast(next);
                    }
                }
                if (touchesScanEdge || tooLarge || interior.size() < 4) continue;
                StructurePlan plan = structurePlan(interior, boundaries);
                if (isRoofableStructure(data, plane, plan)) roofablePlans.add(plan);
            }
        }
        completeRoofGroups(chunk, chunkPos, data, plane, boundaries, roofablePlans);
    }

    /**
     * The perimeter holds only the boundary cells that are orthogonally adjacent to an interior
     * cell.
     */
    private static StructurePlan structurePlan(List<Long> interior, Map<Long, StructuralAnchor> boundaries) {
        Set<Long> perimeter = new HashSet<>();
        for (long cell : interior) {
            int osrsX = cellX(cell);
            int osrsY = cellY(cell);
            for (int[] step : CARDINAL_STEPS) {
                long neighbor = cellKey(osrsX + step[0], osrsY + step[1]);
                if (boundaries.containsKey(neighbor)) perimeter.add(neighbor);
            }
        }
        return new StructurePlan(Set.copyOf(interior), Set.copyOf(perimeter));
    }

    private static boolean isRoofableStructure(OsrsMapData data, int plane, StructurePlan plan) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int underRoofTiles = 0;

        for (long cell : plan.interior()) {
            int x = cellX(cell);
            int y = cellY(cell);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);

            OsrsMapData.Tile tile = data.tileAt(plane, x, y).orElse(null);
            // Tiles with settings bit 4 set are counted.
            if (tile != null && (tile.settings() & 4) != 0) underRoofTiles++;
        }

        long boundsArea = (long) (maxX - minX + 1) * (maxY - minY + 1);
        // The interior must fill at least 70% of its bounding box. For example, 60 cells in a
        // 10×10 box gives 6000 < 7000, so the plan is rejected.
        if (plan.interior().size() * 100L < boundsArea * 70L) return false;
        // At least 60% of interior tiles must have the counted bit.
        if (underRoofTiles * 100L < plan.interior().size() * 60L) return false;
        return !containsFarmlandCrop(data, plane, minX, maxX, minY, maxY);
    }

    /**
     * Plans that share any perimeter cell are merged transitively into one group, and each group
     * is completed once.
     */
    private static void completeRoofGroups(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data, int plane, Map<Long, StructuralAnchor> boundaries, List<StructurePlan> plans) {
        Set<Integer> completed = new HashSet<>();
        for (int start = 0; start < plans.size(); start++) {
            if (!completed.add(start)) continue;
            ArrayDeque<Integer> pending = new ArrayDeque<>();
            Set<Long> combinedInterior = new HashSet<>();
            pending.add(start);
            while (!pending.isEmpty()) {
                int current = pending.removeFirst();
                StructurePlan plan = plans.get(current);
                combinedInterior.addAll(plan.interior());
                for (int candidate = 0; candidate < plans.size(); candidate++) {
                    if (completed.contains(candidate) || !setsIntersect(plan.perimeter(), plans.get(candidate).perimeter())) continue;
                    completed.add(candidate);
                    pending.addLast(candidate);
                }
            }
            // Sorting makes the completion order independent of HashSet iteration.
            List<Long> orderedInterior = combinedInterior.stream().sorted().toList();
            completeStructure(chunk, chunkPos, data, plane, orderedInterior, boundaries);
        }
    }

    private static boolean setsIntersect(Set<Long> first, Set<Long> second) {
        // The loop walks the smaller set and probes the larger one.
        Set<Long> smaller = first.size() <= second.size() ? first : second;
        Set<Long> larger = first.size() <= second.size() ? second : first;
        for (long value : smaller) {
            if (larger.contains(value)) return true;
        }
        return false;
    }

}
