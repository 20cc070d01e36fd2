/*
 * Filters the crafter's recipe lookup after vanilla has computed it. A recipe whose assembled
 * result RunecraftingRules.canAutomate rejects becomes an empty Optional, so every caller of
 * getPotentialResults, including ProductionCrafterMixin, sees no recipe.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.skill.RunecraftingRules;

import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrafterBlock.class)
abstract class RunecraftingCrafterMixin {
    @Inject(method = "getPotentialResults", at = @At("RETURN"), cancellable = true)
    private static void anotherscape$checkRuneUnlock(
            Level level,
            CraftingInput input,
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> callback
    ) {
        // An empty Optional passes through unchanged. The result is assembled from the same input
        // only for the check, and is then discarded.
        callback.setReturnValue(callback.getReturnValue().filter(recipe -> RunecraftingRules.canAutomate(recipe.value().assemble(input, level.registryAccess()))));
    }
}
