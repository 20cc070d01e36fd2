package com.alsavia.anotherscape.expansion;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/** A reward kept for show, such as a trophy or a miniature castle. It has no use. */
public final class DisplayRewardItem extends Item {
    DisplayRewardItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }
    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("A display reward for your house.").withStyle(ChatFormatting.GRAY));
    }
}
