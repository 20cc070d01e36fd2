/*
 * Defines the two fixed teleports between a forest entrance and the arena as an immutable list of
 * Route records, each pairing a source tile with a destination tile on plane 0.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/** Routes into and out of the Maggot King arena. */
public final class MaggotKingAccessRoutes {
    public static final int FOREST_ENTRANCE_OBJECT_ID = 62_406;
    public static final int FOREST_ENTRANCE_X = 2_743;
    public static final int FOREST_ENTRANCE_Y = 7_851;
    public static final int FOREST_RETURN_X = 2_741;
    public static final int FOREST_RETURN_Y = 7_852;

    public static final int ARENA_EXIT_OBJECT_ID = 61_049;
    public static final int ARENA_EXIT_X = 2_910;
    public static final int ARENA_EXIT_Y = 8_028;
    public static final int ARENA_ENTRY_X = 2_911;
    public static final int ARENA_ENTRY_Y = 8_034;
    public static final int PLANE = 0;

    /**
     * The first route leads from the forest entrance tile to the arena entry tile; the second
     * leads from the arena exit tile back to the forest return tile, two tiles west and one north
     * of the entrance.
     */
    private static final List<Route> ROUTES = List.of(
            new Route(FOREST_ENTRANCE_X, FOREST_ENTRANCE_Y, PLANE, ARENA_ENTRY_X, ARENA_ENTRY_Y, PLANE),
            new Route(ARENA_EXIT_X, ARENA_EXIT_Y, PLANE, FOREST_RETURN_X, FOREST_RETURN_Y, PLANE));

    private MaggotKingAccessRoutes() {}

    public static List<Route> routes() {
        return ROUTES;
    }

    public record Route(int sourceX, int sourceY, int sourcePlane,
                        int destinationX, int destinationY, int destinationPlane) {
    }
}
