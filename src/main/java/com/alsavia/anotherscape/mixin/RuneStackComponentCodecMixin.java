/*
 * Swaps the single literal 99 found in any DataComponents method for 999000. The require and allow
 * settings make the mixin fail at load unless exactly one occurrence matches.
 */
package com.alsavia.anotherscape.mixin;

import net.minecraft.core.component.DataComponents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Raises the maximum stack size accepted by the data component limit. */
@Mixin(DataComponents.class)
abstract class RuneStackComponentCodecMixin {
    @ModifyConstant(
            method = "*",
            constant = @Constant(intValue = 99),
            require = 1,
            allow = 1
    )
    private static int anotherscape$runeComponentLimit(int original) {
        return 999000;
    }
}
