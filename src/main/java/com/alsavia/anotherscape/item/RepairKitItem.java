/*
 * Item that carries a RepairKitTier and exposes that tier's repair amount, showing it in a grey
 * tooltip line followed by a usage hint, both drawn from translation keys.
 */
package com.alsavia.anotherscape.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class RepairKitItem extends Item {
    private final RepairKitTier tier;

    public RepairKitItem(RepairKitTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public RepairKitTier tier() {
        return tier;
    }

    /**
     * Delegates to the tier, so the number shown in the tooltip and any caller reading it always
     * agree.
     */
    public int repairAmount() {
        return tier.repairAmount();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.anotherscape.repair_kit.tooltip", repairAmount())
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.anotherscape.repair_kit.use")
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
