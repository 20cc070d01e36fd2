/*
 * Replaces the one literal 99 in ItemStack's methods with 999000. The require and allow settings
 * make loading fail unless exactly one match is found, which guards against silently patching
 * several places.
 */
package com.alsavia.anotherscape.mixin;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Raises the item-stack count limit to match the higher stack sizes. */
@Mixin(ItemStack.class)
abstract class RuneStackCountCodecMixin {
    @ModifyConstant(
            method = "*",
            constant = @Constant(intValue = 99),
            require = 1,
            allow = 1
    )
    private static int anotherscape$runeCountLimit(int original) {
        return 999000;
    }
}
