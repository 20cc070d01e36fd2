/*
 * Marks a temporary boost for one skill id with the curve that computes it. effectiveLevel scans a
 * player's active effects and returns the highest boosted level among those whose skillId matches,
 * or the clamped base level when none match.
 */
package com.alsavia.anotherscape.herblore;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Temporary skill boost with OSRS integer math.
 */
public final class SkillBoostEffect extends MobEffect {
    private final String skillId;
    private final PotionStatBoostModel.Formula formula;

    SkillBoostEffect(String skillId, PotionStatBoostModel.Formula formula, int color) {
        super(MobEffectCategory.BENEFICIAL, color);
        this.skillId = skillId;
        this.formula = formula;
    }

    private int apply(int baseLevel, int amplifier) {
        return PotionStatBoostModel.boostedLevel(baseLevel, formula, amplifier);
    }

    public static int effectiveLevel(Player player, String skillId, int baseLevel) {
        // The base is clamped to at least 1; a null player or skill id returns just that clamped
        // value.
        int boosted = Math.max(1, baseLevel);
        if (player == null || skillId == null) {
            return boosted;
        }

        // The strongest active boost for this skill wins.
        for (MobEffectInstance effect : player.getActiveEffects()) {
            if (effect.getEffect().value() instanceof SkillBoostEffect boost && boost.skillId.equals(skillId)) {
                // Matching boosts do not stack. At Attack 70, a tier 0 effect giving 80 and a tier
                // 1 effect giving 85 result in 85, not their sum.
                boosted = Math.max(boosted, boost.apply(baseLevel, effect.getAmplifier()));
            }
        }
        return boosted;
    }

}
