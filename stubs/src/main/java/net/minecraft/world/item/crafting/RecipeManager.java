// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: recipes by id, looked up by type and input (no data pack is loaded).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();
    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }
    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : byName.values()) if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        return out;
    }
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<T> r : getAllRecipesFor(type)) if (r.value().matches(input, level)) out.add(r);
        return out;
    }
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        return getRecipesFor(type, input, level).stream().findFirst();
    }
}
