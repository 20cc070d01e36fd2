package com.alsavia.anotherscape.herblore;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * A harsher poison. It hurts once a second, each amplifier level adding one point, and unlike
 * poison it can kill. The serpentine helm blocks and cleanses it.
 */
final class VenomEffect extends MobEffect {
    VenomEffect() {
        super(MobEffectCategory.HARMFUL, 0x2E4F2A);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        livingEntity.hurt(livingEntity.damageSources().magic(), 1.0F + amplifier);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Every 20 ticks, whatever the amplifier.
        return duration % 20 == 0;
    }
}
