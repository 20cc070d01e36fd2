/*
 * Fixed intermap links for the Giant Mole lair: six plane-0 surface entrances all lead to 1752,
 * 5229, and one plane-1 link at 1752, 5237 leads back to 2986, 3389. withSafeArrival rewrites any
 * link that lands on 1752, 5238 on plane 0 so it arrives at 1752, 5229 instead.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

public final class GiantMoleAccessRoutes {
    private static final List<OsrsMapData.IntermapLink> ROUTES = List.of(
            entrance(2984, 3387), entrance(2987, 3387), entrance(2989, 3378),
            entrance(2996, 3377), entrance(2999, 3375), entrance(3005, 3376),
            new OsrsMapData.IntermapLink(1752, 5237, 1, 2986, 3389, 0));

    private GiantMoleAccessRoutes() {
    }

    private static OsrsMapData.IntermapLink entrance(int x, int y) {
        return new OsrsMapData.IntermapLink(x, y, 0, 1752, 5229, 0);
    }

    public static List<OsrsMapData.IntermapLink> routes() {
        return ROUTES;
    }

    /**
     * Only the destination changes; a link that lands anywhere else is returned as the same
     * instance.
     */
    static OsrsMapData.IntermapLink withSafeArrival(OsrsMapData.IntermapLink link) {
        if (link.destinationX() == 1752 && link.destinationY() == 5238
                && link.destinationPlane() == 0) {
            return new OsrsMapData.IntermapLink(link.sourceX(), link.sourceY(),
                    link.sourcePlane(), 1752, 5229, 0);
        }
        return link;
    }
}
