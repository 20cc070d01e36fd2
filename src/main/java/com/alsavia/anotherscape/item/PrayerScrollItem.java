/*
 * Teaches the prayer held by this scroll. On the server, use passes the PrayerType to
 * PrayerData.unlockScroll and spends one scroll only when that call returns true. A false result,
 * or a player that is not a ServerPlayer, fails with the stack left as it is. The client side
 * reports success without any checks.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.prayer.PrayerType;
import com.alsavia.anotherscape.prayer.PrayerData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Reading the scroll permanently unlocks its prayer. It is used up only when the unlock is new.
 */
public final class PrayerScrollItem extends Item {
    /**
     * The prayer this scroll unlocks, fixed per item and also named in the tooltip.
     */
    private final PrayerType prayer;

    public PrayerScrollItem(PrayerType prayer, Properties properties) {
        super(properties);
        this.prayer = prayer;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        // unlockScroll sends the message for both outcomes.
        if (player instanceof ServerPlayer serverPlayer && PrayerData.unlockScroll(serverPlayer, prayer)) {
            // The stat is counted only for a new unlock, so reading a scroll whose prayer is
            // already known leaves it unchanged.
            serverPlayer.awardStat(Stats.ITEM_USED.get(this));
            // Creative players keep the scroll even when the unlock succeeds.
            if (!serverPlayer.getAbilities().instabuild) {
                stack.shrink(1);
            }
            return InteractionResultHolder.consume(stack);
        }
        // Reached when unlockScroll returns false or the player is not a ServerPlayer; the scroll
        // stays in hand.
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Read to permanently unlock " + prayer.displayName()).withStyle(ChatFormatting.GOLD));
    }
}
