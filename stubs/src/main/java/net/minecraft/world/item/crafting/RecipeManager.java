// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the recipes of the data packs on the class path (data/<namespace>/recipe/*.json, read through their type's serializer when first asked for), looked up by id, type and input.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(RecipeManager.class);
    private Map<ResourceLocation, RecipeHolder<?>> byName;
    private synchronized Map<ResourceLocation, RecipeHolder<?>> recipes() {
        if (byName == null) byName = load();
        return byName;
    }
    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(recipes().get(id)); }
    public Collection<RecipeHolder<?>> getRecipes() { return recipes().values(); }
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : recipes().values()) if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        return out;
    }
    /**
     * Keeps the order the files were loaded in, whereas Minecraft sorts the matches by their
     * result item's description id.
     */
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<T> r : getAllRecipesFor(type)) if (r.value().matches(input, level)) out.add(r);
        return out;
    }
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        return getRecipesFor(type, input, level).stream().findFirst();
    }

    // Every class path root's data/<namespace>/recipe/, a file a recipe named by its path; a file that doesn't read is logged and left out.
    private static Map<ResourceLocation, RecipeHolder<?>> load() {
        Map<ResourceLocation, RecipeHolder<?>> recipes = new LinkedHashMap<>();
        net.minecraft.server.WorldLoader.files("recipe", (id, file) -> read(id, file, recipes));
        return recipes;
    }
    private static void read(ResourceLocation id, Path file, Map<ResourceLocation, RecipeHolder<?>> recipes) {
        try (Reader in = Files.newBufferedReader(file)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            ResourceLocation type = json.has("type") ? ResourceLocation.tryParse(json.get("type").getAsString()) : null;
            RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(type);
            if (serializer == null) { LOGGER.error("Parsing error loading recipe {}: unknown type {}", id, type); return; }
            serializer.codec().codec().parse(JsonOps.INSTANCE, json).resultOrPartial(error -> LOGGER.error("Parsing error loading recipe {}: {}", id, error))
                    .ifPresent(recipe -> recipes.put(id, new RecipeHolder<>(id, recipe)));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Parsing error loading recipe {}", id, e);
        }
    }
}
