/*
 * ItemStackHandler.getSlotLimit returns 999000 where it would return 99. Subclasses that override
 * getSlotLimit keep their own value.
 */
package com.alsavia.anotherscape.mixin;

import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Raises the default NeoForge item handler slot limit. */
@Mixin(ItemStackHandler.class)
abstract class RuneStackItemHandlerMixin {
    @ModifyConstant(
            method = "getSlotLimit",
            constant = @Constant(intValue = 99)
    )
    private int anotherscape$runeSlotLimit(int original) {
        return 999000;
    }
}
