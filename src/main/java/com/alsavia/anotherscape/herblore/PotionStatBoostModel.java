package com.alsavia.anotherscape.herblore;

/**
 * OSRS-style boosted-stat curves used by potion preview text and runtime effects.
 * The percentage terms preserve integer rounding instead of collapsing to a
 * decimal multiplier.
 */
public final class PotionStatBoostModel {

    private PotionStatBoostModel() {
    }

    /**
     * Each boost is flat + base * percentage / 100, and every amplifier step adds the per-tier
     * amounts to both terms.
     */
    public enum Formula {
        /** Attack, Strength, and Defence. */
        STANDARD_COMBAT(3, 10, 2, 5),
        /** Ranged's stronger flat boost. */
        RANGED(4, 10, 2, 5),
        /** Agility's flat-only boost; the first tier adds three levels. */
        AGILITY(3, 0, 3, 0);

        private final int flat;
        private final int percentage;
        private final int flatPerTier;
        private final int percentagePerTier;

        Formula(int flat, int percentage, int flatPerTier, int percentagePerTier) {
            this.flat = flat;
            this.percentage = percentage;
            this.flatPerTier = flatPerTier;
            this.percentagePerTier = percentagePerTier;
        }
    }

    public static int boostedLevel(int baseLevel, Formula formula, int amplifier) {
        // Levels below 1 are treated as 1, and negative amplifiers as tier I.
        int safeBase = Math.max(1, baseLevel);
        int safeAmplifier = Math.max(0, amplifier);
        // The sums are widened to long so large amplifiers cannot overflow before the result is
        // capped at Integer.MAX_VALUE.
        long flat = formula.flat + (long) formula.flatPerTier * safeAmplifier;
        long percentage = formula.percentage + (long) formula.percentagePerTier * safeAmplifier;
        long boost = flat + (safeBase * percentage / 100L);
        return (int) Math.min(Integer.MAX_VALUE, safeBase + boost);
    }

    /**
     * Full dose is 7 plus the tier plus a quarter of the base Prayer level,
     * scaled by the vanilla effect proximity.
     */
    public static int prayerRestoreAmount(int basePrayerLevel, int amplifier, double proximity) {
        int safeBase = Math.max(1, basePrayerLevel);
        int fullDose = 7 + Math.max(0, amplifier) + (safeBase / 4);
        // Proximity below zero counts as zero, and the result is never less than 1 point.
        return Math.max(1, (int) Math.round(fullDose * Math.max(0.0, proximity)));
    }
}
