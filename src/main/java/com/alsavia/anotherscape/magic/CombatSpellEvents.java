/*
 * Reflects part of incoming damage back at the attacker when a player has Vengeance armed, and
 * disarms it after one reflection. It is a NeoForge event subscriber reading the expiry tick that
 * CombatSpellEffects writes. The defender's own damage is left unchanged.
 */
package com.alsavia.anotherscape.magic;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Server side event hooks for combat spell effects. */
public final class CombatSpellEvents {
    private CombatSpellEvents() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Leaves unless the target is a server player with an unexpired Vengeance tick, the source
        // is another living entity and the damage is positive.
        if (!(event.getEntity() instanceof ServerPlayer defender)
            || defender.getPersistentData().getLong(CombatSpellEffects.VENGEANCE_UNTIL_TAG)
                <= defender.level().getGameTime()
            || !(event.getSource().getEntity() instanceof LivingEntity attacker)
            || attacker == defender
            || event.getAmount() <= 0.0F) {
            return;
        }

        // Removed before the attacker is hurt, so the reflection cannot fire twice; if the
        // attacker also has Vengeance, its reflection back finds this tag already gone.
        defender.getPersistentData().remove(CombatSpellEffects.VENGEANCE_UNTIL_TAG);
        // Three quarters of the damage, clamped to 1–12. Examples: 4 reflects 3, 1 is raised from
        // 0.75 to 1, and 20 is capped from 15 to 12.
        float reflected = Math.min(12.0F, Math.max(1.0F, event.getAmount() * 0.75F));
        attacker.hurt(defender.damageSources().thorns(defender), reflected);
        defender.displayClientMessage(Component.literal(
            "Vengeance reflects " + (Math.round(reflected * 10.0F) / 10.0F) + " damage!"
        ).withStyle(ChatFormatting.RED), true);
        if (defender.level() instanceof ServerLevel level) {
            // Particles spread around the attacker's mid-height, scaled to its bounding box.
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, attacker.getX(),
                attacker.getY() + attacker.getBbHeight() * 0.5D, attacker.getZ(),
                10, attacker.getBbWidth() * 0.2D, attacker.getBbHeight() * 0.125D,
                attacker.getBbWidth() * 0.2D, 0.1D);
        }
    }
}
