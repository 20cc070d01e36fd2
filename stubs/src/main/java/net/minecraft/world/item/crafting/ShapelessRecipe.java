// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: ingredients anywhere in the grid, each filled by one stack, and their result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;
    public ShapelessRecipe(CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.category = category; this.result = result; this.ingredients = ingredients;
    }
    @Override public CraftingBookCategory category() { return category; }
    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }
    @Override public boolean canCraftInDimensions(int width, int height) { return width * height >= ingredients.size(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }
    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : input.items()) if (!stack.isEmpty()) stacks.add(stack);
        return fill(0, stacks, new boolean[stacks.size()]);
    }
    // Whether the ingredients from `next` on can each take a different stack not yet used.
    private boolean fill(int next, List<ItemStack> stacks, boolean[] used) {
        if (next == ingredients.size()) return true;
        for (int i = 0; i < stacks.size(); i++) {
            if (used[i] || !ingredients.get(next).test(stacks.get(i))) continue;
            used[i] = true;
            if (fill(next + 1, stacks, used)) return true;
            used[i] = false;
        }
        return false;
    }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        /**
         * Takes any number of ingredients, none included, whereas Minecraft rejects a shapeless
         * recipe with no ingredients or more than nine.
         */
        private static final MapCodec<ShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter((ShapelessRecipe recipe) -> recipe.category),
                ItemStack.CODEC.fieldOf("result").forGetter((ShapelessRecipe recipe) -> recipe.result),
                Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter((ShapelessRecipe recipe) -> recipe.ingredients))
                .apply(instance, (category, result, ingredients) -> new ShapelessRecipe(category, result, NonNullList.of(Ingredient.EMPTY, ingredients.toArray(Ingredient[]::new)))));
        @Override public MapCodec<ShapelessRecipe> codec() { return CODEC; }
    }
}
