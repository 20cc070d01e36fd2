// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: a pattern of ingredients and its result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    public ShapedRecipe(CraftingBookCategory category, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.category = category; this.width = width; this.height = height; this.ingredients = ingredients; this.result = result;
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override public CraftingBookCategory category() { return category; }
    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }
    @Override public boolean canCraftInDimensions(int w, int h) { return w >= width && h >= height; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public RecipeSerializer<?> getSerializer() { return null; }
    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            if (!ingredients.get(x + y * width).test(input.getItem(x, y))) return false;
        }
        return true;
    }
}
