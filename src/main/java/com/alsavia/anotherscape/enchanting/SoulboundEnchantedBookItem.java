/*
 * An item whose stacks always render with the enchantment glint and whose tooltip shows three
 * translated lines styled gray, dark purple and dark gray.
 */
package com.alsavia.anotherscape.enchanting;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class SoulboundEnchantedBookItem extends Item {
    public SoulboundEnchantedBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.anotherscape.soulbound_enchanted_book.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.anotherscape.soulbound_enchanted_book.targets").withStyle(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.translatable("item.anotherscape.soulbound_enchanted_book.use").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Returns true whatever the stack holds, so the glint shows even without enchantments.
        return true;
    }
}
