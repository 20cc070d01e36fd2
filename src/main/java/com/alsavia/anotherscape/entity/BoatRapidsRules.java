/*
 * Rules for how rapids speed up a boat. Only tiers from steel upward may use them, and an object
 * name selects a strength. boostedSpeed then applies that strength's multiplier, addition and
 * speed cap.
 */
package com.alsavia.anotherscape.entity;

import java.util.Locale;

public final class BoatRapidsRules {
    public enum Strength {
        NONE(1.0D, 0.0D, 0.0D),
        GENTLE(1.025D, 0.003D, 0.65D),
        STRONG(1.045D, 0.005D, 0.85D),
        POWERFUL(1.065D, 0.007D, 1.05D);

        private final double multiplier;
        private final double addition;
        private final double maximumSpeed;

        Strength(double multiplier, double addition, double maximumSpeed) {
            this.multiplier = multiplier;
            this.addition = addition;
            this.maximumSpeed = maximumSpeed;
        }
    }

    private BoatRapidsRules() {}

    public static boolean canUse(MetalBoatTier tier) {
        return tier.ordinal() >= MetalBoatTier.STEEL.ordinal();
    }

    public static Strength fromObjectName(String objectName) {
        // A null name is treated as empty and so yields NONE.
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        if (name.startsWith("powerful rapids")) return Strength.POWERFUL;
        if (name.startsWith("strong rapids")) return Strength.STRONG;
        if (name.startsWith("gentle rapids") || name.equals("rapids?")) return Strength.GENTLE;
        return Strength.NONE;
    }

    /** Boats moving slower than a small threshold get no boost. */
    public static double boostedSpeed(double currentSpeed, Strength strength) {
        if (strength == Strength.NONE || currentSpeed < 0.004D) return currentSpeed;
        // GENTLE at 0.5 gives 0.5 × 1.025 + 0.003 = 0.5155. At 0.7 the result is capped to 0.65,
        // but max keeps 0.7, so a boost never slows a boat.
        return Math.max(currentSpeed, Math.min(strength.maximumSpeed,
                currentSpeed * strength.multiplier + strength.addition));
    }
}
