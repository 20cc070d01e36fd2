/*
 * Stops an automated crafter from firing when ProductionSkills.mayProduce refuses the crafted
 * result, with the crafter block entity as the producer. The recipe comes from
 * CrafterBlock.getPotentialResults, the same lookup that RunecraftingCrafterMixin filters, so a
 * rune recipe removed there is absent here too.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.skill.ProductionSkills;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CrafterBlock.class)
abstract class ProductionCrafterMixin {
    @Inject(method = "dispenseFrom", at = @At("HEAD"), cancellable = true)
    private void anotherscape$checkAutomatedCraft(BlockState state, ServerLevel level, BlockPos pos, CallbackInfo callback) {
        // A missing or different block entity leaves vanilla behaviour unchanged.
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)) return;
        CraftingInput input = crafter.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = CrafterBlock.getPotentialResults(level, input);
        if (recipe.isPresent() && !ProductionSkills.mayProduce(crafter, recipe.get().value().assemble(input, level.registryAccess()))) {
            // Cancelling at HEAD skips the whole dispense for this activation, so nothing is
            // crafted and no ingredients are consumed.
            callback.cancel();
        }
    }
}
