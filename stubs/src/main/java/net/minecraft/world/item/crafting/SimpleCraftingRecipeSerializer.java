// Stand-in for Minecraft's net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer: builds a code recipe from its category, the one field its file has.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;
    private final MapCodec<T> codec;
    public SimpleCraftingRecipeSerializer(Factory<T> constructor) {
        this.constructor = constructor;
        this.codec = CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).xmap(constructor::create, CraftingRecipe::category);
    }
    @Override public MapCodec<T> codec() { return codec; }
    public T create(CraftingBookCategory category) { return constructor.create(category); }
    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> { T create(CraftingBookCategory category); }
}
