/*
 * A magic weapon whose charged release fires one special cast, gated by raid state. On release,
 * each check must pass in order: server-side player, enough charge, not yet used this phase, raid
 * allowing it, and special energy consumed. It then casts with rolled damage and records the use.
 * The modify hooks return their inputs unchanged and add no projectile charge, so the special
 * keeps the damage, speed and scale it is given.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.arena.TobRaidFlow;
import com.alsavia.anotherscape.combat.SpecialAttackData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;

public final class DawnbringerItem extends MagicWeaponItem {
    public DawnbringerItem(Tier tier, int damageBonus, float attackSpeed, Item.Properties properties) {
        super(MagicSpell.DAWNBRINGER, tier, damageBonus, attackSpeed, properties);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Client calls and non-player users stop here, so checks and casting run only on the
        // server.
        if (!(entity instanceof ServerPlayer player) || level.isClientSide()) return;
        // Elapsed charge is the full use duration minus the ticks left; for example, a duration of
        // 100 with 80 left means 20 ticks charged.
        int usedTicks = getUseDuration(stack, entity) - timeLeft;
        // A short release returns silently, with no message and no energy spent.
        if (usedTicks < minChargeTicks()) return;
        // Both refusal checks run before energy is consumed, so a refused release costs no special
        // energy.
        if (TobRaidFlow.hasUsedDawnbringerSpecial(player)) {
            player.displayClientMessage(Component.literal("You have already contributed your Pulsate special this phase.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!TobRaidFlow.canUseDawnbringer(player)) {
            player.displayClientMessage(Component.literal("The Dawnbringer only responds during Verzik's shield phase.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // A failed energy check returns with no message from this method.
        if (!SpecialAttackData.tryConsumeMagicSpecial(player, stack)) return;

        MagicSpell spell = spell();
        // nextInt(76) yields 0..75, which specialDamageForRoll maps to 75..150.
        float damage = DawnbringerRules.specialDamageForRoll(level.random.nextInt(76));
        cast(level, player, player.getUsedItemHand(), 1.0F, damage, spell.speed());
        // The use is recorded only after a cast, so failed checks leave the player free to try
        // again in the same phase.
        TobRaidFlow.recordDawnbringerSpecial(player);
    }

    @Override protected float modifyCastDamage(ItemStack stack, float damage) { return damage; }
    @Override protected float modifyCastSpeed(ItemStack stack, float speed) { return speed; }
    @Override protected float modifyCastScale(ItemStack stack, float scale) { return scale; }
    @Override protected int extraProjectileCharge(ItemStack stack) { return 0; }
}
