/*
 * Item side of the player-owned house. Each server-side use hands the player to
 * PlayerOwnedHouseSystem.useDeed, and all entering or leaving logic lives there, while the item
 * keeps no state of its own.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Enters the owner's house, or leaves it when used inside. The deed is never consumed. */
public final class HouseDeedItem extends Item {
    public HouseDeedItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only a ServerPlayer is passed on, so on the client this test fails and nothing happens
        // beyond the result below.
        if (player instanceof ServerPlayer serverPlayer) {
            PlayerOwnedHouseSystem.useDeed(serverPlayer);
        }
        // The result does not depend on what useDeed did, and the stack is returned untouched.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Right-click to enter or leave your house").withStyle(ChatFormatting.GOLD));
    }
}
