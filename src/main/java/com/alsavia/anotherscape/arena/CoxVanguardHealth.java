/*
 * Pure math for the Vanguard health gate: it converts health into fractions of maximum and reports
 * when the trio's spread exceeds forty percentage points.
 */
package com.alsavia.anotherscape.arena;

final class CoxVanguardHealth {
    private static final double MAXIMUM_SPREAD = .40D;
    private static final double FLOAT_RATIO_TOLERANCE = .0000001D;

    private CoxVanguardHealth() {
    }

    /**
     * Fractions are clamped to 0..1 first. For example, 0.8, 0.8 and 0.3975 give a 0.4025 spread,
     * which is above 0.4000001, so the method reports a reset.
     */
    static boolean shouldReset(double firstFraction, double secondFraction, double thirdFraction) {
        double first = clampFraction(firstFraction);
        double second = clampFraction(secondFraction);
        double third = clampFraction(thirdFraction);
        double lowest = Math.min(first, Math.min(second, third));
        double highest = Math.max(first, Math.max(second, third));
        // The tolerance keeps float rounding from turning an exact forty-point gap into a reset.
        return highest - lowest > MAXIMUM_SPREAD + FLOAT_RATIO_TOLERANCE;
    }

    static double fractionAfterDamage(float health, float maxHealth, float damage) {
        // This check also catches NaN, and it returns 0.
        if (!(maxHealth > 0f))
            return 0D;
        // Negative damage counts as 0. For example, health 80, max 100 and damage 41 give 39/100 =
        // 0.39.
        double remaining = health - Math.max(0D, damage);
        return clampFraction(remaining / maxHealth);
    }

    private static double clampFraction(double fraction) {
        return Math.max(0D, Math.min(1D, fraction));
    }
}
