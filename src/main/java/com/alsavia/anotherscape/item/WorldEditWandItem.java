package com.alsavia.anotherscape.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * WorldEdit's selection wand. WorldEditWandConfigurationMixin names this item as WorldEdit's wand,
 * so WorldEdit handles its clicks; without WorldEdit it does nothing.
 */
public final class WorldEditWandItem extends Item {
    public WorldEditWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Left-click: first position. Right-click: second position.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Requires WorldEdit").withStyle(ChatFormatting.DARK_GRAY));
    }
}
