/*
 * Holds a fixed list of one-way tile-to-tile routes on plane 0, made of two pairs in which each
 * pair links the same two tiles in both directions.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

public final class TutorialIslandTransitions {
    /**
     * List.of makes this unmodifiable, so routes() can hand out the shared instance directly
     * without callers changing it.
     */
    private static final List<Route> ROUTES = List.of(
            new Route(3088, 3119, 0, 3088, 9519, 0),
            new Route(3088, 9519, 0, 3088, 3119, 0),
            new Route(3111, 9526, 0, 3111, 3126, 0),
            new Route(3111, 3126, 0, 3111, 9526, 0)
    );

    private TutorialIslandTransitions() {
    }

    public static List<Route> routes() {
        return ROUTES;
    }

    public record Route(
            int sourceX,
            int sourceY,
            int sourcePlane,
            int destinationX,
            int destinationY,
            int destinationPlane
    ) {
    }
}
