package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.combat.NpcHitsplatEvents;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The health hook: hitsplats show the health a hit really took and the health a heal really
 * restored, read around the setHealth call itself, so an entity's own clamps are followed.
 */
@Mixin(LivingEntity.class)
abstract class NpcHitsplatHealthMixin {
    @Redirect(
            method = "actuallyHurt",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"))
    private void anotherscape$reportHealthLoss(LivingEntity entity, float health) {
        float before = entity.getHealth();
        entity.setHealth(health);
        NpcHitsplatEvents.recordHealthChange(entity, before, entity.getHealth());
    }

    @Redirect(
            method = "heal",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"))
    private void anotherscape$reportHealing(LivingEntity entity, float health) {
        float before = entity.getHealth();
        entity.setHealth(health);
        NpcHitsplatEvents.healed(entity, entity.getHealth() - before);
    }
}
