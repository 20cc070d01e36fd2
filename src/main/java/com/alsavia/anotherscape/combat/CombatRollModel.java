/*
 * Computes the damage range of a weapon hit and picks a value inside it, in 0.25 steps. bounds
 * scales the final damage by focus multipliers (0.75..1.25 at focus 0, 0.90..1.34 at focus 3); in
 * PvP it raises the minimum to a share of source damage and caps the maximum at a share of the
 * target's maximum health, then snaps both to steps. roll interpolates inside those bounds. Two
 * further helpers turn hitpoints level and total level into health bonuses.
 */
package com.alsavia.anotherscape.combat;

public final class CombatRollModel {
    public static final int MAX_FOCUS_LEVEL = 3;
    public static final float BASE_MINIMUM_MULTIPLIER = 0.75F;
    public static final float BASE_MAXIMUM_MULTIPLIER = 1.25F;
    public static final float MINIMUM_MULTIPLIER_PER_FOCUS_LEVEL = 0.05F;
    public static final float MAXIMUM_MULTIPLIER_PER_FOCUS_LEVEL = 0.03F;
    public static final float PVP_MINIMUM_SOURCE_DAMAGE_FRACTION = 0.18F;
    public static final float PVP_MAXIMUM_HEALTH_FRACTION = 0.30F;
    public static final float DAMAGE_STEP = 0.25F;
    public static final double MAX_HITPOINTS_SKILL_BONUS = 12.0;
    public static final double HOLY_HEARTS_HEALTH_PER_LEVEL = 1.0;
    public static final double MAX_HOLY_HEARTS_HEALTH_BONUS = 6.0;

    private static final float EPSILON = 0.00001F;

    private CombatRollModel() {
    }

    public record Bounds(float minimum, float maximum) {
        /**
         * Rejects non-finite, negative or inverted ranges; bounds always returns minimum ≤
         * maximum.
         */
        public Bounds {
            if (!Float.isFinite(minimum) || !Float.isFinite(maximum)
                    || minimum < 0.0F || maximum < minimum) {
                throw new IllegalArgumentException(
                        "Invalid weapon hit bounds: " + minimum + ".." + maximum
                );
            }
        }
    }

    public static Bounds bounds(
            float finalDamage, float sourceDamage, int focusLevel,
            boolean pvp, float targetMaxHealth
    ) {
        // NaN, infinite or non-positive damage gives 0..0, which roll turns into 0.
        if (!Float.isFinite(finalDamage) || finalDamage <= 0.0F) {
            return new Bounds(0.0F, 0.0F);
        }
        float minimumMultiplier = minimumMultiplier(focusLevel);
        float maximumMultiplier = maximumMultiplier(focusLevel);
        float minimum = finalDamage * minimumMultiplier;
        float maximum = finalDamage * maximumMultiplier;
        float pvpMaximum = Float.POSITIVE_INFINITY;
        // Example: final 8, source 40, focus 0, target max health 20: range 6..10, minimum raised
        // to 7.2, cap 6.
        if (pvp) {
            minimum = Math.max(
                    minimum,
                    Math.max(0.0F, sourceDamage) * PVP_MINIMUM_SOURCE_DAMAGE_FRACTION
            );
            pvpMaximum = Math.max(
                    DAMAGE_STEP,
                    targetMaxHealth * PVP_MAXIMUM_HEALTH_FRACTION
            );
            // Keeps a raised minimum from passing the uncapped maximum before the cap test.
            maximum = Math.max(maximum, minimum);
            // When capped, the minimum is held to the cap times the min/max ratio; in the example
            // the maximum becomes 6 and the minimum 6 × 0.75 / 1.25 = 3.6.
            if (maximum >= pvpMaximum) {
                maximum = pvpMaximum;
                minimum = Math.min(
                        minimum,
                        maximum * minimumMultiplier / maximumMultiplier
                );
            }
        }
        // The maximum rounds down and the minimum rounds up, so the range stays inside the
        // unrounded one; both floor at one step. The example ends as 3.75..6.
        maximum = Math.max(DAMAGE_STEP, roundDownToStep(maximum));
        minimum = Math.max(DAMAGE_STEP, roundUpToStep(minimum));
        // Crossing happens only with a range narrower than a step: 1.1..1.2 rounds to 1.25..1.0.
        // If the minimum fits under the cap (always outside PvP, where the cap is infinite) the
        // maximum is raised to it; otherwise the minimum drops to the capped maximum.
        if (minimum > maximum) {
            if (minimum <= pvpMaximum + EPSILON) {
                maximum = minimum;
            } else {
                minimum = maximum;
            }
        }
        return new Bounds(minimum, maximum);
    }

    /**
     * Clamps the roll to 0..1, interpolates, rounds to the nearest step and clamps back into
     * bounds. Example: 3.75..6 with 0.5 gives 4.875, round(19.5) = 20, so 5.0.
     */
    public static float roll(Bounds bounds, float unitRoll) {
        if (bounds.maximum() <= 0.0F) return 0.0F;
        float roll = clamp(unitRoll, 0.0F, 1.0F);
        float raw = bounds.minimum()
                + (bounds.maximum() - bounds.minimum()) * roll;
        return clamp(
                Math.round(raw / DAMAGE_STEP) * DAMAGE_STEP,
                bounds.minimum(), bounds.maximum()
        );
    }

    public static float minimumMultiplier(int focusLevel) {
        return BASE_MINIMUM_MULTIPLIER
                + clampFocusLevel(focusLevel) * MINIMUM_MULTIPLIER_PER_FOCUS_LEVEL;
    }

    public static float maximumMultiplier(int focusLevel) {
        return BASE_MAXIMUM_MULTIPLIER
                + clampFocusLevel(focusLevel) * MAXIMUM_MULTIPLIER_PER_FOCUS_LEVEL;
    }

    /**
     * Linear from 0 at level 1 to 12 at level 99; level 50 gives 12 × 49 / 98 = 6.
     */
    public static double hitpointsSkillBonus(int level) {
        int clampedLevel = Math.max(1, Math.min(99, level));
        return MAX_HITPOINTS_SKILL_BONUS * (clampedLevel - 1.0) / 98.0;
    }

    public static double holyHeartsHealthBonus(int totalLevel) {
        // One point per level up to 6; negative totals give 0.
        return Math.min(MAX_HOLY_HEARTS_HEALTH_BONUS,
                Math.max(0, totalLevel) * HOLY_HEARTS_HEALTH_PER_LEVEL);
    }

    private static int clampFocusLevel(int level) {
        return Math.max(0, Math.min(MAX_FOCUS_LEVEL, level));
    }

    private static float roundUpToStep(float value) {
        // EPSILON absorbs float error so a value like 1.2500001 rounds up to 1.25, not 1.5.
        return (float) Math.ceil((value - EPSILON) / DAMAGE_STEP) * DAMAGE_STEP;
    }

    private static float roundDownToStep(float value) {
        // EPSILON lets a value like 5.9999995 round down to 6, not 5.75.
        return (float) Math.floor((value + EPSILON) / DAMAGE_STEP) * DAMAGE_STEP;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
