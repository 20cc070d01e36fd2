package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/**
 * Fixed surface and lair links for Karuulm.
 */
final class KaruulmAccessRoutes {
    private KaruulmAccessRoutes() {
    }

    static List<OsrsMapData.IntermapLink> routes() {
        return List.of(
                // Two neighbouring surface entrances share one arrival tile below.
                new OsrsMapData.IntermapLink(1311, 3807, 0, 1312, 10192, 0),
                new OsrsMapData.IntermapLink(1310, 3807, 0, 1312, 10192, 0),
                new OsrsMapData.IntermapLink(1330, 10205, 0, 1335, 10205, 1),
                new OsrsMapData.IntermapLink(1330, 10205, 1, 1329, 10205, 0),
                new OsrsMapData.IntermapLink(1314, 10188, 1, 1313, 10192, 2),
                new OsrsMapData.IntermapLink(1314, 10188, 2, 1313, 10188, 1)
        );
    }

    /**
     * Replaces the arrival point of two known plane-0 links with a fixed
     * tile; every other link is returned unchanged.
     */
    static OsrsMapData.IntermapLink withSafeArrival(OsrsMapData.IntermapLink link) {
        // Only links that start and end on plane 0 can be replaced.
        if (link.sourcePlane() != 0 || link.destinationPlane() != 0) {
            return link;
        }
        // The link from (1309, 3807) is sent to (1312, 10192) instead of (1312, 10214). That is
        // the same tile the two surface entrances in routes() use.
        if (link.sourceX() == 1309 && link.sourceY() == 3807 && link.destinationX() == 1312 && link.destinationY() == 10214) {
            return new OsrsMapData.IntermapLink(1309, 3807, 0, 1312, 10192, 0);
        }
        // The return from (1312, 10188) lands on (1311, 3812) instead of the entrance tile (1309,
        // 3807).
        if (link.sourceX() == 1312 && link.sourceY() == 10188 && link.destinationX() == 1309 && link.destinationY() == 3807) {
            return new OsrsMapData.IntermapLink(1312, 10188, 0, 1311, 3812, 0);
        }
        return link;
    }
}
