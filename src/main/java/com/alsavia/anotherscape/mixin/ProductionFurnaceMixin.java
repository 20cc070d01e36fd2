/*
 * Applies production-skill rules to every furnace type. A cooking result the furnace may not
 * produce makes canBurn false, and fuel it may not burn gets a burn duration of zero. Each fuel
 * item consumed in serverTick is reported to ProductionSkills before the stack shrinks. The
 * furnace's litDuration is also saved to the block entity's NBT under its own key and restored on
 * load.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.skill.ProductionSkills;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gates furnace products and fuel by production skill and persists the lit duration across saves.
 */
@Mixin(AbstractFurnaceBlockEntity.class)
abstract class ProductionFurnaceMixin {
    /**
     * This is vanilla's total burn time for the current fuel item. It is shadowed so the save and
     * load hooks can read and write it.
     */
    @Shadow int litDuration;

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void anotherscape$saveFuelDuration(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Written at TAIL so the value is stored in the same tag as vanilla's own fields.
        tag.putInt("AnotherScapeFuelDuration", litDuration);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void anotherscape$restoreFuelDuration(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Tags without the key keep whatever vanilla loaded, and negative stored values are
        // clamped to 0.
        if (tag.contains("AnotherScapeFuelDuration")) litDuration = Math.max(0, tag.getInt("AnotherScapeFuelDuration"));
    }

    /**
     * Stops the furnace from burning when its cooking result may not be produced by this furnace.
     */
    @Inject(method = "canBurn", at = @At("HEAD"), cancellable = true)
    private static void anotherscape$checkProduct(
            RegistryAccess registries,
            RecipeHolder<?> recipe,
            NonNullList<ItemStack> items,
            int maxStack,
            AbstractFurnaceBlockEntity furnace,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // With no recipe, or a recipe that is not a cooking recipe, vanilla's own checks decide.
        if (recipe == null || !(recipe.value() instanceof AbstractCookingRecipe cooking)) return;
        // Slot 0 is the furnace input, and its stack is the recipe input used to assemble the
        // result.
        ItemStack input = items.getFirst();
        // A false result at HEAD keeps the furnace from lighting new fuel or advancing cooking for
        // this recipe.
        if (!ProductionSkills.mayProduce(furnace, cooking.assemble(new SingleRecipeInput(input), registries))) callback.setReturnValue(false);
    }

    @Inject(method = "getBurnDuration", at = @At("HEAD"), cancellable = true)
    private void anotherscape$checkFuel(ItemStack fuel, CallbackInfoReturnable<Integer> callback) {
        // A burn duration of zero makes this furnace treat the item as non-fuel, even if vanilla
        // would burn it.
        if (!ProductionSkills.mayBurn((AbstractFurnaceBlockEntity) (Object) this, fuel)) callback.setReturnValue(0);
    }

    /**
     * Reports the consumed fuel before vanilla shrinks the stack.
     */
    @Redirect(
            method = "serverTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V")
    )
    private static void anotherscape$burnLog(
            ItemStack stack,
            int count,
            Level level,
            BlockPos pos,
            BlockState state,
            AbstractFurnaceBlockEntity furnace
    ) {
        // This redirect has no ordinal, so it applies to each shrink call in serverTick. The
        // shrink by the original count still follows, so vanilla's stack accounting is unchanged.
        ProductionSkills.fuelConsumed(furnace, stack);
        stack.shrink(count);
    }
}
