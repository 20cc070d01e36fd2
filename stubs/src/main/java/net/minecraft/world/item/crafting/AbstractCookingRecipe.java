// Stand-in for Minecraft's net.minecraft.world.item.crafting.AbstractCookingRecipe: one ingredient cooked into a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    protected final RecipeType<?> type;
    protected final Ingredient ingredient;
    protected final ItemStack result;
    protected final float experience;
    protected final int cookingTime;
    public AbstractCookingRecipe(RecipeType<?> type, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.type = type; this.ingredient = ingredient; this.result = result; this.experience = experience; this.cookingTime = cookingTime;
    }
    @Override public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }
    @Override public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean canCraftInDimensions(int width, int height) { return true; }
    @Override public NonNullList<Ingredient> getIngredients() { NonNullList<Ingredient> l = NonNullList.create(); l.add(ingredient); return l; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return type; }
    /**
     * Null for every cooking recipe here, whereas Minecraft's smelting, blasting, smoking and
     * campfire recipes each return their registered serializer.
     */
    @Override public RecipeSerializer<?> getSerializer() { return null; }
    public float getExperience() { return experience; }
    public int getCookingTime() { return cookingTime; }
    @FunctionalInterface
    public interface Factory<T extends AbstractCookingRecipe> { T create(Ingredient ingredient, ItemStack result, float experience, int cookingTime); }
}
