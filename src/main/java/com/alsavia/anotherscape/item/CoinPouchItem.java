/*
 * Shows the player's coin balances when used. The item holds no coins itself: each server-side use
 * reads the carried and banked totals from CoinPouchData at that moment and sends them as one
 * message, and the tooltip is a fixed line.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.economy.CoinPouchData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The permanent pouch. Coins live in CoinPouchData on the player, not on the stack, so using it
 * only reports the carried and banked balances.
 */
public final class CoinPouchItem extends Item {
    public CoinPouchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server builds the message, where CoinPouchData is read; passing true shows it
        // on the action bar instead of in chat.
        if (!level.isClientSide()) {
            player.displayClientMessage(Component.literal("Coin pouch: " + CoinPouchData.carried(player)
                    + " carried, " + CoinPouchData.banked(player) + " banked.").withStyle(ChatFormatting.GOLD), true);
        }
        // The stack comes back unchanged, so the pouch is never used up; sidedSuccess swings the
        // arm on the client and returns CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Picked-up coins go straight into this pouch.").withStyle(ChatFormatting.GRAY));
    }
}
