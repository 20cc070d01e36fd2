/*
 * Holds fixed tile coordinates for the outside and exit points on plane 0 and exposes one route
 * each way between them as an immutable list.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/**
 * Two-way links between the Zalcano outside tile and its exit tile.
 */
public final class ZalcanoAccessRoutes {
    public static final int PLATFORM_OBJECT_ID = 36197;
    public static final int OUTSIDE_X = 3281;
    public static final int OUTSIDE_Y = 6059;
    public static final int EXIT_X = 3033;
    public static final int EXIT_Y = 6069;
    public static final int PLANE = 0;
    /**
     * The second route reverses the first, so travel works from either end.
     */
    private static final List<Route> ROUTES = List.of(
            new Route(OUTSIDE_X, OUTSIDE_Y, PLANE, EXIT_X, EXIT_Y, PLANE),
            new Route(EXIT_X, EXIT_Y, PLANE, OUTSIDE_X, OUTSIDE_Y, PLANE));

    private ZalcanoAccessRoutes() {
    }

    public static List<Route> routes() {
        return ROUTES;
    }

    /**
     * Source and destination are map tile x, y and plane.
     */
    public record Route(int sourceX, int sourceY, int sourcePlane,
                        int destinationX, int destinationY, int destinationPlane) {
    }
}
