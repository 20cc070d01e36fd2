/*
 * Integer-coordinate geometry of a half ellipsoid centred on the local origin, 81 blocks in
 * horizontal radius and 70 high. contains tests the ellipsoid inequality, isShell keeps contained
 * blocks with an outside side or upper neighbour, and ceilingY solves the same inequality for the
 * top y of a column.
 */
package com.alsavia.anotherscape.world;

/**
 * Pure half-ellipsoid dome geometry in an origin-local coordinate space.
 */
public final class SpawnDomeModel {
    public static final int RADIUS = 81;
    public static final int HEIGHT = 70;

    private SpawnDomeModel() {}

    public static boolean contains(int x, int y, int z) {
        if (y < 0 || y > HEIGHT) {
            return false;
        }
        // Casting to double before squaring avoids int overflow for large coordinates.
        double horizontal = ((double) x * x + (double) z * z) / (RADIUS * (double) RADIUS);
        double vertical = ((double) y * y) / ((double) HEIGHT * HEIGHT);
        return horizontal + vertical <= 1.0;
    }

    public static boolean isShell(int x, int y, int z) {
        if (!contains(x, y, z)) {
            return false;
        }
        // The block below is not checked, so the floor layer at y 0 is not a shell unless an edge
        // or the top is exposed.
        return !contains(x - 1, y, z)
                || !contains(x + 1, y, z)
                || !contains(x, y, z - 1)
                || !contains(x, y, z + 1)
                || !contains(x, y + 1, z);
    }

    /** Highest interior y at this horizontal coordinate, or -1 when it is outside the dome. */
    public static int ceilingY(int x, int z) {
        double horizontal = ((double) x * x + (double) z * z) / (RADIUS * (double) RADIUS);
        if (horizontal > 1.0) {
            return -1;
        }
        // Example: column (0,0) gives 70; column (81,0) gives horizontal 1.0 and ceiling 0.
        return (int) Math.floor(HEIGHT * Math.sqrt(Math.max(0.0, 1.0 - horizontal)));
    }
}
