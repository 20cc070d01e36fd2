/*
 * Gives the walkable top height of a single floor object type on one plane of one map region, or
 * NaN where that object is absent.
 */
package com.alsavia.anotherscape.world.osrs;

/** Floor height of Brimhaven dungeon object 1434 on plane 1. */
final class BrimhavenDungeonFloor {
    static final int REGION_X = 41;
    static final int REGION_Y = 148;
    static final int PLANE = 1;
    static final int OBJECT_ID = 1434;
    private static final double MODEL_TOP = 7.5D;

    private BrimhavenDungeonFloor() {
    }

    /**
     * Only placements of type 10 count; other placement types of the same object are ignored.
     */
    static boolean isFloor(OsrsMapData.MapLocation location) {
        return location.objectId() == OBJECT_ID && location.plane() == PLANE
                && location.type() == 10;
    }

    static double topAt(OsrsMapData data, int plane, int osrsX, int osrsY) {
        // Region 41,148 covers OSRS x 2624 to 2687 and y 9472 to 9535, since each region spans 64
        // tiles.
        if (plane != PLANE || Math.floorDiv(osrsX, 64) != REGION_X
                || Math.floorDiv(osrsY, 64) != REGION_Y) {
            return Double.NaN;
        }
        OsrsMapData.RegionData region = data.region(REGION_X, REGION_Y).orElse(null);
        if (region == null) return Double.NaN;
        // The region's locations are scanned linearly for a floor object at the exact local tile.
        for (OsrsMapData.MapLocation location : region.locations()) {
            if (isFloor(location)
                    && location.localX() == Math.floorMod(osrsX, 64)
                    && location.localY() == Math.floorMod(osrsY, 64)) {
                return modelTop(data, osrsX, osrsY);
            }
        }
        return Double.NaN;
    }

    static double modelTop(OsrsMapData data, int osrsX, int osrsY) {
        // The top is 7.5 blocks above the reconstructed base of a 1x1 object at the tile on plane
        // 1.
        return OsrsMapChunkMaterializer
                .reconstructedObjectBaseY(data, PLANE, osrsX, osrsY, 1, 1) + MODEL_TOP;
    }
}
