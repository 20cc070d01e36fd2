// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    /**
     * Takes no group or cooking book category, unlike Minecraft's constructor.
     */
    public SmeltingRecipe(Ingredient ingredient, ItemStack result, float experience, int cookingTime) { super(RecipeType.SMELTING, ingredient, result, experience, cookingTime); }
}
