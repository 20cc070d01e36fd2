/*
 * Geometry for the Crondis water sources and spears, with no world state. A water source is
 * accepted only on steps 0 and 2 and within five tiles on each axis of either source tile. Spear
 * retraction follows a 72-tick cycle that is staggered by row, and spearIntersects uses it to
 * shift a beam box along X. The box is then tested against an entity's bounds with strict overlap.
 */
package com.alsavia.anotherscape.arena;

/** Pure puzzle geometry for the water sources and the spears. */
final class ToaCrondisPuzzle {
    static final int SOUTH_WEST_WATER_X = 3926;
    static final int SOUTH_WEST_WATER_Y = 5250;
    static final int NORTH_EAST_WATER_X = 3940;
    static final int NORTH_EAST_WATER_Y = 5306;
    /**
     * Square radius: both axis distances must be at most 5.
     */
    private static final int INTERACTION_RADIUS_TILES = 5;

    private static final float SPEAR_RETRACTION_BLOCKS = 6.0F;
    private static final float SPEAR_RENDER_OFFSET_Y = -4.75F;
    private static final int SPEAR_CYCLE_TICKS = 72;
    private static final double SPEAR_MIN_X = -3.984375D;
    private static final double SPEAR_MAX_X = 4.5D;
    private static final double SPEAR_HALF_WIDTH = 0.75D;

    private ToaCrondisPuzzle() {
    }

    static boolean isWaterCollectionStep(int step) {
        return step == 0 || step == 2;
    }

    static boolean acceptsWaterSource(int step, int osrsX, int osrsY) {
        return isWaterCollectionStep(step) && (near(osrsX, osrsY, SOUTH_WEST_WATER_X, SOUTH_WEST_WATER_Y)
                || near(osrsX, osrsY, NORTH_EAST_WATER_X, NORTH_EAST_WATER_Y));
    }

    /** Spears start retracted, thrust out, dwell, then return. */
    static float spearRetraction(double gameTime, int tileY) {
        // Rows are staggered by 9 ticks for each of five row groups. For example, gameTime 100 and
        // tileY 3 give 127 % 72 = 55, which is fully retracted at 6.
        double offset = Math.floorMod(tileY, 5) * 9.0;
        double phase = ((gameTime + offset) % SPEAR_CYCLE_TICKS);
        if (phase < 14.0) return SPEAR_RETRACTION_BLOCKS;
        // Linear thrust: at phase 17 the result is 6*3/6 = 3 blocks.
        if (phase < 20.0) return (float) (SPEAR_RETRACTION_BLOCKS * (20.0 - phase) / 6.0);
        if (phase < 44.0) return 0.0F;
        if (phase < 50.0) return (float) (SPEAR_RETRACTION_BLOCKS * (phase - 44.0) / 6.0);
        return SPEAR_RETRACTION_BLOCKS;
    }

    static float spearMaximumRetraction() {
        return SPEAR_RETRACTION_BLOCKS;
    }

    static float spearRenderOffsetY() {
        return SPEAR_RENDER_OFFSET_Y;
    }

    /**
     * Only facing values equal to 2 mod 4 are mirrored. With retraction 0 and centerX 0, the beam
     * spans X from -3.984375 to 4.5. Boxes that only touch the beam's edges do not intersect.
     */
    static boolean spearIntersects(double gameTime, int tileY, int facing,
                                   double centerX, double centerZ,
                                   double minX, double minZ, double maxX, double maxZ) {
        double retraction = spearRetraction(gameTime, tileY);
        double beamMinX;
        double beamMaxX;
        // Facing 2 mirrors the spear along the X axis.
        if ((facing & 3) == 2) {
            beamMinX = centerX - SPEAR_MAX_X - retraction;
            beamMaxX = centerX - SPEAR_MIN_X - retraction;
        } else {
            beamMinX = centerX + SPEAR_MIN_X + retraction;
            beamMaxX = centerX + SPEAR_MAX_X + retraction;
        }
        double beamMinZ = centerZ - SPEAR_HALF_WIDTH;
        double beamMaxZ = centerZ + SPEAR_HALF_WIDTH;
        return maxX > beamMinX && minX < beamMaxX
                && maxZ > beamMinZ && minZ < beamMaxZ;
    }

    private static boolean near(int x, int y, int targetX, int targetY) {
        return Math.abs(x - targetX) <= INTERACTION_RADIUS_TILES
                && Math.abs(y - targetY) <= INTERACTION_RADIUS_TILES;
    }
}
