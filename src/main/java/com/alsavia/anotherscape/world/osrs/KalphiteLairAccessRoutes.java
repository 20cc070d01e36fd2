package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/**
 * Fixed links into and out of the Kalphite Lair, between plane 2 and the
 * lair floor on plane 0.
 */
final class KalphiteLairAccessRoutes {
    private KalphiteLairAccessRoutes() {
    }

    /**
     * The entry drops from plane 2 to the lair floor on plane 0, and the exit climbs back to plane
     * 2.
     */
    static List<OsrsMapData.IntermapLink> routes() {
        return List.of(
                new OsrsMapData.IntermapLink(3509, 9497, 2, 3508, 9493, 0),
                new OsrsMapData.IntermapLink(3508, 9494, 0, 3508, 9497, 2)
        );
    }
}
