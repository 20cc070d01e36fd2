/*
 * Decides which tiles of a fixed two-by-two block of 64-tile regions on plane 0 are hidden
 * catacomb floor, and computes the walkable top height there. isFloorTile builds a per-region
 * boolean mask on first use and caches it per map data object, so later lookups are plain array
 * reads. topAtBlock only answers for masked tiles, and returns NaN otherwise. It samples the four
 * corner heights of the tile, lifts the ground contour by the model height plus a saddle
 * allowance, and rounds up to a quarter block.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.ChunkPos;

/** Binds the catacombs' hidden traversable-floor tiles to their reconstructed top height. */
final class KourendCatacombsFloor {
    static final int PLANE = 0;
    static final int BRIDGE_PLANE = 1;
    static final int MIN_X = 25 * 64;
    static final int MAX_X = 27 * 64 - 1;
    static final int MIN_Y = 156 * 64;
    static final int MAX_Y = 158 * 64 - 1;
    static final double MODEL_TOP = 7.5;
    static final double CONTOUR_SADDLE_FACTOR = 0.036;

    private static final Map<OsrsMapData, Map<Integer, boolean[]>> FLOOR_TILES = new WeakHashMap<>();

    private KourendCatacombsFloor() {
    }

    /**
     * Minecraft Z runs opposite to OSRS y, so the chunk's max Z gives the smallest y; the result
     * is a rectangle-overlap test against the catacomb bounds.
     */
    static boolean contains(ChunkPos chunk) {
        int minX = OsrsMapData.osrsX(chunk.getMinBlockX());
        int maxX = OsrsMapData.osrsX(chunk.getMaxBlockX());
        int minY = OsrsMapData.osrsY(chunk.getMaxBlockZ());
        int maxY = OsrsMapData.osrsY(chunk.getMinBlockZ());
        return minX <= MAX_X && maxX >= MIN_X && minY <= MAX_Y && maxY >= MIN_Y;
    }

    static boolean isFloor(OsrsMapData.MapLocation location) {
        return location.plane() == PLANE
                && location.type() == 10
                && location.objectId() >= 28_877
                && location.objectId() <= 28_885;
    }

    /**
     * Positions outside plane 0 or the region bounds are rejected before the cache is touched, so
     * masks are only built for the catacomb regions.
     */
    static boolean isFloorTile(OsrsMapData data, int plane, int x, int y) {
        if (plane != PLANE || x < MIN_X || x > MAX_X || y < MIN_Y || y > MAX_Y) {
            return false;
        }
        int chunkX = Math.floorDiv(x, 64);
        int chunkY = Math.floorDiv(y, 64);
        // Packs the region coordinates into one map key; the factor 256 keeps keys distinct while
        // chunkY stays below 256.
        int key = chunkX * 256 + chunkY;
        boolean[] mask;
        // The lock covers both levels of the cache, so concurrent callers build each mask at most
        // once per data object.
        synchronized (FLOOR_TILES) {
            mask = FLOOR_TILES
                    .computeIfAbsent(data, ignored -> new HashMap<>())
                    .computeIfAbsent(key, ignored -> floorMask(data, chunkX, chunkY));
        }
        // Masks are indexed as localX * 64 + localY, the same layout floorMask writes.
        return mask[Math.floorMod(x, 64) * 64 + Math.floorMod(y, 64)];
    }

    /**
     * A missing region yields an all-false mask, and that mask is cached like any other, so the
     * region is not looked up again.
     */
    private static boolean[] floorMask(OsrsMapData data, int chunkX, int chunkY) {
        boolean[] mask = new boolean[64 * 64];
        OsrsMapData.RegionData region = data.region(chunkX, chunkY).orElse(null);
        if (region == null) {
            return mask;
        }
        for (OsrsMapData.MapLocation location : region.locations()) {
            if (isFloor(location)) {
                OsrsMapData.Tile tile = region.tile(BRIDGE_PLANE, location.localX(), location.localY());
                // Only floor objects under a bridged tile on the plane above count.
                if ((tile.settings() & 2) != 0) {
                    mask[location.localX() * 64 + location.localY()] = true;
                }
            }
        }
        return mask;
    }

    /**
     * Takes an OSRS tile, converts it to its Minecraft centre block, and delegates.
     */
    static double topAt(OsrsMapData data, int plane, int x, int y) {
        return topAtBlock(
                data,
                plane,
                OsrsMapData.minecraftCenterX(x),
                OsrsMapData.minecraftCenterZ(y));
    }

    static double topAtBlock(OsrsMapData data, int plane, int minecraftX, int minecraftZ) {
        int x = OsrsMapData.osrsX(minecraftX);
        int y = OsrsMapData.osrsY(minecraftZ);
        if (!isFloorTile(data, plane, x, y)) {
            return Double.NaN;
        }
        // Maps raw tile height to blocks, clamped to [-32, 36] and then raised by one; for
        // example, a height of -1024 gives -32 + 32 = 0, which becomes 1.0.
        OsrsGroundContour.HeightSampler heights = (samplePlane, sx, sy) -> {
            OsrsMapData.Tile tile = data.tileAt(samplePlane, sx, sy).orElse(null);
            if (tile == null) {
                return Double.NaN;
            }
            return Math.max(-32.0, Math.min(36.0, -32.0 - tile.height() / 32.0)) + 1.0;
        };
        double northWest = heights.height(PLANE, x, y + 1);
        double northEast = heights.height(PLANE, x + 1, y + 1);
        double southEast = heights.height(PLANE, x + 1, y);
        double southWest = heights.height(PLANE, x, y);
        double fallback = OsrsMapChunkMaterializer.reconstructedObjectBaseY(
                data, PLANE, x, y, 1, 1);
        // If any corner tile is missing, the contour cannot be interpolated, so the object base
        // height plus the model top is used instead.
        if (!Double.isFinite(northWest)
                || !Double.isFinite(northEast)
                || !Double.isFinite(southEast)
                || !Double.isFinite(southWest)) {
            return fallback + MODEL_TOP;
        }

        // Grows with how far the tile's diagonals disagree; for example, NW=1, NE=0, SE=1, SW=0
        // gives |2| * 0.036 = 0.072 extra height.
        double saddleAllowance = Math.abs(northWest - northEast + southEast - southWest)
                * CONTOUR_SADDLE_FACTOR;
        double top = Double.NEGATIVE_INFINITY;
        // Takes the highest contour sample over the block's four corners, so the top never cuts
        // under any corner of the block.
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                double sampled = OsrsGroundContour.heightAt(
                        heights, PLANE, minecraftX + dx, minecraftZ + dz);
                top = Math.max(top, MODEL_TOP + (Double.isFinite(sampled) ? sampled : fallback));
            }
        }
        // Rounds up to the next quarter block; the tiny epsilon keeps exact quarters in place, so
        // 8.5 stays 8.5 while 8.51 becomes 8.75.
        return Math.ceil((top + saddleAllowance) * 4.0 - 1.0e-6) / 4.0;
    }
}
