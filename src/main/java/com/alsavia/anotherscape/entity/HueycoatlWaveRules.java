/*
 * Pure arithmetic for the shockwave: which side comes next, where the front is on a given tick,
 * and whether a player is hit. It keeps no game state, so the caller supplies the side, the tick
 * and the X bounds.
 */
package com.alsavia.anotherscape.entity;

final class HueycoatlWaveRules {
    static final int WEST = 0;
    static final int EAST = 1;
    static final int TRAVEL_TICKS = 48;
    static final double HIT_HALF_WIDTH = 1.35D;

    private HueycoatlWaveRules() {
    }

    static int nextSide(int side) {
        return normalizedSide(side) == WEST ? EAST : WEST;
    }

    /**
     * progress = waveTick / 47, clamped to 0..1: tick 0 sits at the start edge, tick 47 at the far
     * edge, and tick 23 about 49% of the way across.
     */
    static double frontX(int side, int waveTick, double westX, double eastX) {
        double progress = clamp((double)waveTick / Math.max(1, TRAVEL_TICKS - 1), 0.0D, 1.0D);
        return normalizedSide(side) == WEST
                ? lerp(progress, westX, eastX)
                : lerp(progress, eastX, westX);
    }

    static boolean hits(double playerX, double frontX, boolean grounded) {
        return grounded && Math.abs(playerX - frontX) <= HIT_HALF_WIDTH;
    }

    /**
     * floorMod maps any int into 0..1, so -1 becomes EAST and 2 becomes WEST.
     */
    static int normalizedSide(int side) {
        return Math.floorMod(side, 2);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double lerp(double progress, double start, double end) {
        return start + progress * (end - start);
    }
}
