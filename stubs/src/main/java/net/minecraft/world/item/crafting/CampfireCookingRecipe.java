// Stand-in for Minecraft's net.minecraft.world.item.crafting.CampfireCookingRecipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class CampfireCookingRecipe extends AbstractCookingRecipe {
    /**
     * Takes no group or cooking book category, unlike Minecraft's constructor.
     */
    public CampfireCookingRecipe(Ingredient ingredient, ItemStack result, float experience, int cookingTime) { super(RecipeType.CAMPFIRE_COOKING, ingredient, result, experience, cookingTime); }
}
