/*
 * Holds the cleave limits, the half-damage rule and the flat x/z test for whether an offset lies
 * in the zone.
 */
package com.alsavia.anotherscape.combat;

/** Pure geometry for Hallowfell's primary-target cleave. */
public final class HallowfellCleaveRules {
    public static final int MAX_SECONDARY_TARGETS = 2;
    public static final double FORWARD_REACH = 3.5D;
    public static final double HALF_WIDTH = 1.75D;
    public static final double REAR_ALLOWANCE = 0.75D;

    private HallowfellCleaveRules() {
    }

    public static float secondaryDamage(float primaryDamage) {
        return Math.max(0.0F, primaryDamage * 0.5F);
    }

    public static boolean isInCleaveArea(double lookX, double lookZ,
            double offsetX, double offsetZ) {
        double lookLength = Math.sqrt(lookX * lookX + lookZ * lookZ);
        // A look pointing nearly straight up or down has no horizontal direction, so nothing
        // counts as in front.
        if (lookLength < 0.000001D) return false;

        double forwardX = lookX / lookLength;
        double forwardZ = lookZ / lookLength;
        double forward = offsetX * forwardX + offsetZ * forwardZ;
        // Facing +z, offset (1, 3) gives forward 3, lateral 1 and squared distance 10 ≤ 12.25, so
        // it is inside; (1.5, 3.3) passes both bands but fails at 13.14.
        double lateral = Math.abs(offsetX * forwardZ - offsetZ * forwardX);
        double distanceSquared = offsetX * offsetX + offsetZ * offsetZ;
        return forward >= -REAR_ALLOWANCE && forward <= FORWARD_REACH
                && lateral <= HALF_WIDTH
                && distanceSquared <= FORWARD_REACH * FORWARD_REACH;
    }
}
