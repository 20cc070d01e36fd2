// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: a pattern of ingredients (or its mirror image) and its result, read from a recipe file's pattern and key.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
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
    /**
     * Null here, whereas Minecraft's shaped recipe returns its registered shaped serializer.
     */
    @Override public RecipeSerializer<?> getSerializer() { return null; }
    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }
    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            if (!ingredients.get((mirrored ? width - 1 - x : x) + y * width).test(input.getItem(x, y))) return false;
        }
        return true;
    }

    // A recipe file's rows of key symbols (a space is an empty place) and the ingredient of each symbol; recipes are read, not written.
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        private record Data(CraftingBookCategory category, Map<String, Ingredient> key, List<String> pattern, ItemStack result) {
            /**
             * Checks only equal row widths and defined symbols, whereas Minecraft also rejects an
             * empty pattern, more than three rows or columns, and key symbols that are unused, a
             * space or not one character.
             */
            DataResult<ShapedRecipe> recipe() {
                int width = pattern.isEmpty() ? 0 : pattern.getFirst().length();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * pattern.size(), Ingredient.EMPTY);
                for (int y = 0; y < pattern.size(); y++) {
                    if (pattern.get(y).length() != width) return DataResult.error(() -> "Pattern rows must be the same width");
                    for (int x = 0; x < width; x++) {
                        String symbol = pattern.get(y).substring(x, x + 1);
                        if (symbol.equals(" ")) continue;
                        if (!key.containsKey(symbol)) return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it's not defined in the key");
                        ingredients.set(x + y * width, key.get(symbol));
                    }
                }
                return DataResult.success(new ShapedRecipe(category, width, pattern.size(), ingredients, result));
            }
        }
        private static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.<Data>mapCodec(instance -> instance.group(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(Data::category),
                Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(Data::key),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(Data::pattern),
                ItemStack.CODEC.fieldOf("result").forGetter(Data::result)).apply(instance, Data::new))
                .flatXmap(Data::recipe, recipe -> DataResult.error(() -> "Shaped recipes are not written"));
        @Override public MapCodec<ShapedRecipe> codec() { return CODEC; }
    }
}
