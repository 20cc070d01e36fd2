package com.alsavia.anotherscape.prayer;

/** Damage math for protection prayers in PvM and PvP. */
public final class ProtectionPrayerModel {
    public static final float PVP_MAXIMUM_REDUCTION = 0.40f;
    public static final float GENERAL_MAXIMUM_REDUCTION = 0.55f;

    private ProtectionPrayerModel() {}

    /** Applies a matching protection in PvM, a capped stack in PvP, or the capped general reduction otherwise. */
    public static float apply(
            float damage,
            float generalReduction,
            float matchingProtectionReduction,
            boolean pvp,
            float protectedDamageFraction
    ) {
        // Zero or negative damage returns 0 before any reduction is read.
        if (damage <= 0.0f) {
            return 0.0f;
        }
        float general = clampFraction(generalReduction);
        float protection = clampFraction(matchingProtectionReduction);
        if (protection > 0.0f) {
            // In PvM the general reduction is ignored. Example: 20 damage with a protected
            // fraction of 0.25 leaves 5.
            if (!pvp) {
                // Only the protected fraction of the damage gets through.
                return damage * clampFraction(protectedDamageFraction);
            }
            // Reductions stack multiplicatively, then cap. Example: general 0.10 and protection
            // 0.40 give 1 - 0.9 × 0.6 = 0.46, capped to 0.40, so 20 damage becomes 12.
            float combined = 1.0f - (1.0f - general) * (1.0f - protection);
            return damage * (1.0f - Math.min(PVP_MAXIMUM_REDUCTION, combined));
        }
        // Without a matching protection, the general reduction caps at 0.55. Example: general 0.70
        // on 20 damage leaves 9.
        return damage * (1.0f - Math.min(GENERAL_MAXIMUM_REDUCTION, general));
    }

    /**
     * A matching protection prayer blocks attack effects only outside PvP.
     */
    public static boolean blocksAttackEffect(float matchingProtectionReduction, boolean pvp) {
        return !pvp && clampFraction(matchingProtectionReduction) > 0.0f;
    }

    /**
     * Keeps every fraction in 0..1, so a negative reduction never increases damage.
     */
    private static float clampFraction(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }
}
