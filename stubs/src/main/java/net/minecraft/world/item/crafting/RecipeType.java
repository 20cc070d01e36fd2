// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: a named kind of recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * These are not put in a registry here, whereas Minecraft registers its vanilla recipe types.
     */
    RecipeType<CraftingRecipe> CRAFTING = simple(ResourceLocation.withDefaultNamespace("crafting"));
    RecipeType<SmeltingRecipe> SMELTING = simple(ResourceLocation.withDefaultNamespace("smelting"));
    RecipeType<BlastingRecipe> BLASTING = simple(ResourceLocation.withDefaultNamespace("blasting"));
    RecipeType<SmokingRecipe> SMOKING = simple(ResourceLocation.withDefaultNamespace("smoking"));
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = simple(ResourceLocation.withDefaultNamespace("campfire_cooking"));
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() { @Override public String toString() { return id.toString(); } };
    }
}
