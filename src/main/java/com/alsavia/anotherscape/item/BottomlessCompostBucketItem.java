/*
 * Bone meal item whose stack count is put back after a successful server-side application, so the
 * stack never shrinks. Its tooltip is one gray translated line.
 */
package com.alsavia.anotherscape.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** A bone-meal item that is not used up when it is applied. */
public final class BottomlessCompostBucketItem extends BoneMealItem {
    public BottomlessCompostBucketItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        // The count is recorded before the vanilla call so that any shrink it causes can be
        // detected and undone afterwards.
        int previousCount = stack.getCount();
        InteractionResult result = super.useOn(context);
        // Vanilla bone meal consumes itself. Only an actual world interaction restores the bucket.
        if (!context.getLevel().isClientSide() && result.consumesAction() && stack.getCount() < previousCount) {
            // Example: a one-item stack falls to 0 after fertilizing a crop and is set back to 1.
            stack.setCount(previousCount);
        }
        return result;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.anotherscape.bottomless_compost_bucket.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
