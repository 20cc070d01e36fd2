/*
 * Identifies the vent object by its id and tests whether a rectangle in OSRS coordinates overlaps
 * the fixed vent grid.
 */
package com.alsavia.anotherscape.world.osrs;

final class DukeVentCollision {
    static final int OBJECT_ID = 47_555;

    private static final int MIN_OSRS_X = 3036;
    private static final int MAX_OSRS_X = 3042;
    private static final int MIN_OSRS_Y = 6442;
    private static final int MAX_OSRS_Y = 6450;

    private DukeVentCollision() {
    }

    static boolean isVentObject(int objectId) {
        return objectId == OBJECT_ID;
    }

    static boolean requiresFullBlockCollision(int objectId) {
        return isVentObject(objectId);
    }

    static boolean intersectsVentGrid(int minOsrsX, int minOsrsY, int maxOsrsX, int maxOsrsY) {
        // Both edges are inclusive: a rectangle spanning x 3042 to 3050 still touches the grid at
        // x 3042.
        return maxOsrsX >= MIN_OSRS_X
                && minOsrsX <= MAX_OSRS_X
                && maxOsrsY >= MIN_OSRS_Y
                && minOsrsY <= MAX_OSRS_Y;
    }
}
