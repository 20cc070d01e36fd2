// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmokingRecipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmokingRecipe extends AbstractCookingRecipe {
    /**
     * Takes no group or cooking book category, unlike Minecraft's constructor.
     */
    public SmokingRecipe(Ingredient ingredient, ItemStack result, float experience, int cookingTime) { super(RecipeType.SMOKING, ingredient, result, experience, cookingTime); }
}
