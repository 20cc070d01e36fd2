/*
 * Reusable heart item that, when used on the server, writes a timed magic-damage multiplier into
 * the player's persistent data, plus a static query that damage code can call to apply it. use
 * stores an absolute expiry game time and a strength under one compound key and starts an item
 * cooldown. modifyMagicDamage later reads the same keys and scales damage only while that expiry
 * is still ahead of the current game time. The two methods share nothing but that tag, so the key
 * names must stay in step.
 */
package com.alsavia.anotherscape.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Reusable item that boosts magic damage for a while (stored in per-player data).
 */
public final class MagicHeartItem extends Item {

    /**
     * Each variant fixes the fractional bonus stored as Strength: IMBUED writes 0.10 (shown as
     * 10%) and SATURATED writes 0.15 (shown as 15%).
     */
    public enum Variant {
        IMBUED("Imbued heart", 0.10f),
        SATURATED("Saturated heart", 0.15f);

        private final String displayName;
        private final float damageBonus;

        Variant(String displayName, float damageBonus) {
            this.displayName = displayName;
            this.damageBonus = damageBonus;
        }

        public String displayName() {
            return displayName;
        }

        public float damageBonus() {
            return damageBonus;
        }
    }

    /**
     * Name of the compound in the player's persistent data; use writes and modifyMagicDamage reads
     * it together with the two keys below.
     */
    private static final String ROOT = "AnotherscapeMagicHeart";
    private static final String EXPIRES_AT = "ExpiresAt";
    private static final String STRENGTH = "Strength";

    /**
     * At 20 ticks per second this is 6000 ticks, the 5 minutes quoted in the chat message and
     * tooltip; those texts are literal and do not follow this constant.
     */
    private static final int BOOST_TICKS = 20 * 60 * 5;
    /**
     * 8400 ticks, the 7 minutes named in the tooltip line.
     */
    private static final int COOLDOWN_TICKS = 7 * 60 * 20;

    private final Variant variant;

    public MagicHeartItem(Variant variant, Properties properties) {
        super(properties);
        this.variant = variant;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server writes the tag, and put replaces the whole compound, so a second use
        // resets the expiry and strength rather than stacking them.
        if (player instanceof ServerPlayer serverPlayer) {
            CompoundTag data = new CompoundTag();
            data.putLong(EXPIRES_AT, level.getGameTime() + BOOST_TICKS);
            data.putFloat(STRENGTH, variant.damageBonus());
            player.getPersistentData().put(ROOT, data);

            player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
            serverPlayer.sendSystemMessage(Component.literal(
                    variant.displayName() + " empowers magic damage by "
                            + Math.round(variant.damageBonus() * 100f) + "% for 5 minutes.")
                    .withStyle(variant == Variant.SATURATED ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA));
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                    0.8f, variant == Variant.SATURATED ? 1.4f : 1.2f);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Reusable: +" + Math.round(variant.damageBonus() * 100f) + "% magic damage for 5 minutes.")
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal("7 minute cooldown.").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Applies an active Magic Heart boost to outgoing magic damage.
     */
    public static float modifyMagicDamage(Player player, float base) {
        // A null player or zero or negative damage passes through unchanged.
        if (player == null || base <= 0) {
            return base;
        }
        CompoundTag data = player.getPersistentData().getCompound(ROOT);
        long expires = data.getLong(EXPIRES_AT);
        // A player who never used a heart has no compound; getCompound then yields an empty tag
        // whose getLong gives 0, so the base is returned.
        if (expires <= player.level().getGameTime()) {
            return base;
        }
        // Negative strength is clamped to 0 so a boost never lowers damage; for example base 10
        // with SATURATED's 0.15 gives 10 × 1.15 = 11.5.
        float strength = Math.max(0f, data.getFloat(STRENGTH));
        return base * (1.0f + strength);
    }
}
