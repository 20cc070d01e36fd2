/*
 * Computes the resting height of a boat hull in water and a vertical speed that eases the hull
 * toward it. floatingY sinks the hull by 6% of its height, capped at 0.06 blocks. surfaceVelocity
 * closes 35% of the remaining gap per call, limited to ±0.18.
 */
package com.alsavia.anotherscape.entity;

/** Pure helpers for calm, bounded vertical buoyancy. */
public final class BoatBuoyancyRules {
    private static final double DRAFT_RATIO = 0.06D;
    private static final double MAXIMUM_DRAFT = 0.06D;
    private static final double RESPONSE = 0.35D;
    private static final double MAXIMUM_RISE_SPEED = 0.18D;

    private BoatBuoyancyRules() {}

    /**
     * The draft ratio and the cap are equal, so the cap only applies to hulls taller than one
     * block. A hull 0.5 tall sits 0.03 below the surface.
     */
    public static double floatingY(double surface, double hullHeight) {
        return surface - Math.min(MAXIMUM_DRAFT, hullHeight * DRAFT_RATIO);
    }

    /**
     * Being 0.5 below the target gives a speed of +0.175. Being 1.0 below gives 0.35, which is
     * clamped to +0.18.
     */
    public static double surfaceVelocity(
            double hullY, double surface, double hullHeight) {
        double error = floatingY(surface, hullHeight) - hullY;
        return Math.max(
                -MAXIMUM_RISE_SPEED,
                Math.min(MAXIMUM_RISE_SPEED, error * RESPONSE));
    }
}
