/*
 * Any other entity or tile passes through both methods unchanged.
 */
package com.alsavia.anotherscape.world.osrs;

final class GemstoneCrabSites {
    private GemstoneCrabSites() {
    }

    // Known gemstone crab spawn tiles are moved to fixed replacement tiles.
    static int x(String entity, int x, int y) {
        if (!"gemstone_crab".equals(entity)) {
            return x;
        }
        if (x == 1237 && y == 3042) {
            return 1239;
        }
        if (x == 1275 && y == 3160) {
            return 1273;
        }
        if (x == 1351 && y == 3110) {
            return 1353;
        }
        return x;
    }

    /**
     * Matches on the original x as well, so callers must pass the unmoved pair to both methods,
     * e.g. (1275, 3160) becomes (1273, 3174).
     */
    static int y(String entity, int x, int y) {
        if (!"gemstone_crab".equals(entity)) {
            return y;
        }
        if (x == 1237 && y == 3042) {
            return 3043;
        }
        if (x == 1275 && y == 3160) {
            return 3174;
        }
        if (x == 1351 && y == 3110) {
            return 3115;
        }
        return y;
    }
}
