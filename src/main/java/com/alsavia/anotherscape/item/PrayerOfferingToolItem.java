/*
 * Tooltip-only item: its two lines describe automatic handling of dropped ashes or bones, chosen
 * by the flag given at construction; no other behaviour is defined here.
 */
package com.alsavia.anotherscape.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class PrayerOfferingToolItem extends Item {
    /**
     * Set once per instance; true selects the ashes wording, false the bones wording.
     */
    private final boolean ashes;

    public PrayerOfferingToolItem(boolean ashes, Properties properties) {
        super(properties);
        this.ashes = ashes;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.literal("Automatically " + (ashes ? "sanctifies dropped ashes" : "crushes dropped bones") + " for 50% Prayer XP.").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal("Keep it in your inventory while fighting.").withStyle(ChatFormatting.DARK_GRAY));
    }
}
