/*
 * Restores Prayer points instantly on server players. Both the tick path and the splash path go
 * through restore. The tick path uses full proximity, and the splash path passes on the vanilla
 * proximity. restore reads the player's earned Prayer level, runs it through
 * PotionStatBoostModel.prayerRestoreAmount and hands the amount to PrayerData.restorePoints.
 */
package com.alsavia.anotherscape.herblore;

import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.skill.SkillProgress;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Instantly restores OSRS Prayer points. The base Prayer level determines the
 * full dose, which is scaled by the vanilla effect proximity.
 */
final class PrayerRestoreEffect extends InstantenousMobEffect {
    PrayerRestoreEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4C7BD9);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        restore(entity, amplifier, 1.0);
        // Returning true keeps vanilla from removing the effect early.
        return true;
    }

    @Override
    public void applyInstantenousEffect(@Nullable Entity source, @Nullable Entity indirectSource,
            LivingEntity entity, int amplifier, double proximity) {
        restore(entity, amplifier, proximity);
    }

    private static void restore(LivingEntity entity, int amplifier, double proximity) {
        // Any entity that is not a ServerPlayer is ignored, including players on the client side.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        int basePrayer = SkillProgress.earnedLevel(player, "prayer");
        // Example: earned Prayer 52, tier 0, proximity 0.5 gives a full dose of 7 + 13 = 20,
        // rounded to 10 points.
        int amount = PotionStatBoostModel.prayerRestoreAmount(basePrayer, amplifier, proximity);
        PrayerData.restorePoints(player, amount);
    }
}
