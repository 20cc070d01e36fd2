/*
 * Marks objects 60119 and 60120 as ledges and supplies two plane-0 to plane-1 links, each shifting
 * Y by two tiles.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

final class GrimstoneAccessRoutes {
    private GrimstoneAccessRoutes() {
    }

    static boolean isLedgeObject(int objectId) {
        return objectId == 60_119 || objectId == 60_120;
    }

    static List<OsrsMapData.IntermapLink> routes() {
        return List.of(
                new OsrsMapData.IntermapLink(2896, 10479, 0, 2896, 10477, 1),
                new OsrsMapData.IntermapLink(2902, 10455, 0, 2902, 10457, 1));
    }
}
