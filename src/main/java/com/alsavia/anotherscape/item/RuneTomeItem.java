/*
 * Offhand shield item bound to one RuneType, which callers can read from the item itself or,
 * through the static helper, from any stack.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.magic.RuneType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Offhand tome that supplies unlimited runes of one type for spells. */
public final class RuneTomeItem extends OffhandShieldItem {
    private final RuneType suppliedRune;

    public RuneTomeItem(RuneType suppliedRune, Properties properties) {
        super(properties);
        this.suppliedRune = suppliedRune;
    }

    public RuneType suppliedRune() {
        return suppliedRune;
    }

    /**
     * Returns null for a null stack or any item that is not a tome, so callers can pass arbitrary
     * stacks and test for null.
     */
    public static RuneType suppliedRune(ItemStack stack) {
        return stack != null && stack.getItem() instanceof RuneTomeItem tome ? tome.suppliedRune() : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Upper-cases only the first character of the id, so an id of fire would read Fire.
        String name = suppliedRune.id().substring(0, 1).toUpperCase() + suppliedRune.id().substring(1);
        tooltip.add(Component.literal("Offhand: unlimited " + name + " runes for spells").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal("Hold use to block attacks").withStyle(ChatFormatting.GRAY));
    }
}
