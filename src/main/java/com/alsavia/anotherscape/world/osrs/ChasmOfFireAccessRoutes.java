package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/** Entrance and exit links for the Chasm of Fire. */
final class ChasmOfFireAccessRoutes {
    private ChasmOfFireAccessRoutes() {
    }

    static List<OsrsMapData.IntermapLink> routes() {
        // Two opposite links between plane 0 and plane 2, one each way.
        return List.of(new OsrsMapData.IntermapLink(1436, 3671, 0, 1435, 10078, 2),
                new OsrsMapData.IntermapLink(1435, 10078, 2, 1436, 3671, 0));
    }
}
