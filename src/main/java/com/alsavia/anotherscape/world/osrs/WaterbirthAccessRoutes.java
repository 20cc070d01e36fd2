/*
 * Defines two one-way ladder links on plane 0 as intermap links. Each ladder tile sends the player
 * to the tile two steps east of the other ladder, for example 1911,4367 to 2901,4449, so arrival
 * never lands on a ladder tile and cannot retrigger it.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

public final class WaterbirthAccessRoutes {
    public static final int PLANE = 0;

    // Each ladder leads to the arrival tile beside the other ladder.
    public static final int UPPER_LADDER_X = 1911;
    public static final int UPPER_LADDER_Y = 4367;
    public static final int UPPER_ARRIVAL_X = 1913;
    public static final int UPPER_ARRIVAL_Y = 4367;
    public static final int KINGS_LADDER_X = 2899;
    public static final int KINGS_LADDER_Y = 4449;
    public static final int KINGS_ARRIVAL_X = 2901;
    public static final int KINGS_ARRIVAL_Y = 4449;

    /**
     * This is immutable, so routes() returns the shared list as is.
     */
    private static final List<OsrsMapData.IntermapLink> ROUTES = List.of(
            new OsrsMapData.IntermapLink(
                    UPPER_LADDER_X, UPPER_LADDER_Y, PLANE,
                    KINGS_ARRIVAL_X, KINGS_ARRIVAL_Y, PLANE
            ),
            new OsrsMapData.IntermapLink(
                    KINGS_LADDER_X, KINGS_LADDER_Y, PLANE,
                    UPPER_ARRIVAL_X, UPPER_ARRIVAL_Y, PLANE
            )
    );

    private WaterbirthAccessRoutes() {
    }

    public static List<OsrsMapData.IntermapLink> routes() {
        return ROUTES;
    }
}
