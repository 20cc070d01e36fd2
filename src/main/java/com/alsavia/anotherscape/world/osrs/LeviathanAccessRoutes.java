/*
 * Fixed OSRS tile positions for the Leviathan boats, arena and exit, a two-way boat route list
 * between the approach and island landings, and a square test for whether a Minecraft position is
 * inside the pit around the arena centre.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/** Boat routes and pit bounds around the Leviathan encounter. */
public final class LeviathanAccessRoutes {
    public static final int APPROACH_BOAT_X = 2065;
    public static final int APPROACH_BOAT_Y = 6435;
    public static final int ISLAND_BOAT_X = 2065;
    public static final int ISLAND_BOAT_Y = 6371;
    public static final int ARENA_X = 2081;
    public static final int ARENA_Y = 6372;
    public static final int OUTSIDE_X = 2081;
    public static final int OUTSIDE_Y = 6367;
    public static final int PLANE = 0;

    /** Half-width, in blocks, of the square pit around the arena centre. */
    static final int PIT_RADIUS_BLOCKS = 10;
    public static final double PATHFINDER_ORBIT_RADIUS_BLOCKS = 20.0;

    /**
     * Two mirrored routes, so a player can travel between the approach and island landings in
     * either direction; both endpoints are on plane 0.
     */
    private static final List<Route> ROUTES = List.of(
            new Route(APPROACH_BOAT_X, APPROACH_BOAT_Y, 0, ISLAND_BOAT_X, ISLAND_BOAT_Y, 0),
            new Route(ISLAND_BOAT_X, ISLAND_BOAT_Y, 0, APPROACH_BOAT_X, APPROACH_BOAT_Y, 0));

    private LeviathanAccessRoutes() {
    }

    public static List<Route> routes() {
        return ROUTES;
    }

    /**
     * The centre tile is converted to its Minecraft block and then to that block's centre (+0.5);
     * a point counts as inside when it is within 10 blocks on both axes, boundary included.
     */
    public static boolean isInsidePit(double minecraftX, double minecraftZ) {
        int centerX = OsrsMapData.minecraftCenterX(ARENA_X);
        int centerZ = OsrsMapData.minecraftCenterZ(ARENA_Y);
        return Math.abs(minecraftX - (centerX + 0.5)) <= PIT_RADIUS_BLOCKS
                && Math.abs(minecraftZ - (centerZ + 0.5)) <= PIT_RADIUS_BLOCKS;
    }

    public record Route(int sourceX, int sourceY, int sourcePlane, int destinationX, int destinationY,
            int destinationPlane) {
    }
}
