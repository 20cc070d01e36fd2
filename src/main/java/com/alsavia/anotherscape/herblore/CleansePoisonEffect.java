/*
 * Defines a beneficial instant mob effect that removes poison from its target. Both the
 * instant-application path and the per-tick path do the same single removal, so the poison is
 * cleared whichever route the game uses.
 */
package com.alsavia.anotherscape.herblore;

import javax.annotation.Nullable;

import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class CleansePoisonEffect extends InstantenousMobEffect {
    CleansePoisonEffect() {
        // The second argument is the effect's display colour.
        super(MobEffectCategory.BENEFICIAL, 0x47A447);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        livingEntity.removeEffect(MobEffects.POISON);
        // Returning true does not ask for this effect to be removed.
        return true;
    }

    @Override
    public void applyInstantenousEffect(@Nullable Entity source,
                                        @Nullable Entity indirectSource,
                                        LivingEntity livingEntity,
                                        int amplifier,
                                        double proximity) {
        // Source, indirect source, amplifier and proximity are ignored, so strength and distance
        // never change the outcome.
        livingEntity.removeEffect(MobEffects.POISON);
    }
}
