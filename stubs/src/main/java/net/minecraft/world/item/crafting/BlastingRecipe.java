// Stand-in for Minecraft's net.minecraft.world.item.crafting.BlastingRecipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    /**
     * Takes no group or cooking book category, unlike Minecraft's constructor.
     */
    public BlastingRecipe(Ingredient ingredient, ItemStack result, float experience, int cookingTime) { super(RecipeType.BLASTING, ingredient, result, experience, cookingTime); }
}
