/*
 * Changes Container's default getMaxStackSize by replacing its literal 99 with 999000. Container
 * implementations that override the method keep their own limit.
 */
package com.alsavia.anotherscape.mixin;

import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Raises the default container stack limit. */
@Mixin(Container.class)
public interface RuneStackContainerMixin {
    @ModifyConstant(
            method = "getMaxStackSize()I",
            constant = @Constant(intValue = 99)
    )
    private int anotherscape$runeContainerLimit(int original) {
        return 999000;
    }
}
