/*
 * Reads a bundled JSON table of high-alchemy values once, during class initialisation, into three
 * immutable maps, then answers lookups for item stacks or names against them. The loader takes a
 * required "values" object keyed by item name and an optional "itemPaths" object keyed by registry
 * path. The stack lookup tries the path map first, then name lookups through valueForName. That
 * method tries an exact lower-case match before a punctuation-insensitive normalized match. If
 * loading fails, all three maps are empty and every lookup returns zero.
 */
package com.alsavia.anotherscape.magic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.item.PortTaskItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Looks up item high-alchemy values from the bundled OSRS Wiki value table.
 */
public final class HighAlchemyValues {
    private static final String RESOURCE = "/data/anotherscape/high_alchemy_values.json";
    /**
     * The loader catches IO and runtime failures itself, so a missing or malformed resource gives
     * an empty catalog instead of failing class initialisation.
     */
    private static final Catalog CATALOG = load();

    private HighAlchemyValues() {}

    /**
     * Tries four lookups in order, and the first positive value wins: the itemPaths table, then
     * the registry path read as a name, then the item's description, then the item's own name for
     * the stack, which ignores a rename. Zero means no value, and port-task items always get zero.
     */
    public static long value(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.getItem() instanceof PortTaskItem) {
            return 0L;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id != null) {
            long value = CATALOG.itemPaths().getOrDefault(id.getPath(), 0L);
            if (value > 0L) {
                return value;
            }
            // The registry path is read as a name, so "rune_platebody" is looked up as "rune
            // platebody".
            value = valueForName(id.getPath().replace('_', ' '));
            if (value > 0L) {
                return value;
            }
        }
        long value = valueForName(stack.getItem().getDescription().getString());
        if (value > 0L) {
            return value;
        }
        // The item's own name for this stack ignores any rename, and is only the final fallback.
        return valueForName(stack.getItem().getName(stack).getString());
    }

    /**
     * A null or blank name gives zero. Otherwise, "  Rune Platebody " is stripped and lower-cased
     * to "rune platebody" for the exact map, and the normalized form is tried only when that gives
     * nothing.
     */
    static long valueForName(String name) {
        if (name == null || name.isBlank()) {
            return 0L;
        }
        String exact = name.strip().toLowerCase(Locale.ROOT);
        long value = CATALOG.values().getOrDefault(exact, 0L);
        if (value > 0L) {
            return value;
        }
        return CATALOG.normalizedValues().getOrDefault(normalize(name), 0L);
    }

    /**
     * Counts distinct exact keys with a positive value, so names that differ only in case or outer
     * spaces count once.
     */
    public static int entryCount() {
        return CATALOG.values().size();
    }

    private static Catalog load() {
        try (InputStream stream = HighAlchemyValues.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                AnotherScape.LOGGER.error("Missing bundled OSRS Wiki high-alchemy values: {}", RESOURCE);
                return Catalog.EMPTY;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject values = root.getAsJsonObject("values");
            if (values == null) {
                throw new IOException("missing values object");
            }
            Map<String, Long> loaded = new HashMap<>();
            Map<String, Long> normalized = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                // A non-numeric value throws here and is caught below, which discards the whole
                // catalog rather than just this entry.
                long value = entry.getValue().getAsLong();
                if (value > 0L) {
                    // When two names collide after lower-casing, the later one overwrites the
                    // exact map, while putIfAbsent keeps the first one in the normalized map.
                    loaded.put(entry.getKey().strip().toLowerCase(Locale.ROOT), value);
                    normalized.putIfAbsent(normalize(entry.getKey()), value);
                }
            }
            Map<String, Long> itemPaths = new HashMap<>();
            JsonObject paths = root.getAsJsonObject("itemPaths");
            if (paths != null) {
                for (Map.Entry<String, JsonElement> entry : paths.entrySet()) {
                    long value = entry.getValue().getAsLong();
                    if (value > 0L) {
                        // Path keys are stored exactly as written, without stripping or
                        // lower-casing, because they are matched directly against the item's
                        // registry path.
                        itemPaths.put(entry.getKey(), value);
                    }
                }
            }
            return new Catalog(Map.copyOf(loaded), Map.copyOf(normalized), Map.copyOf(itemPaths));
        } catch (IOException | RuntimeException exception) {
            AnotherScape.LOGGER.error("Failed to load bundled OSRS Wiki high-alchemy values", exception);
            return Catalog.EMPTY;
        }
    }

    /**
     * Turns each run of non-alphanumeric characters into one space. For example,
     * "Dragon-dagger(p)" becomes "dragon dagger p ", which is then stripped to "dragon dagger p".
     */
    private static String normalize(String name) {
        return name.strip()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .strip()
                .replaceAll("\\s+", " ");
    }

    /**
     * The values map is keyed by stripped lower-case name, normalizedValues by normalize output,
     * and itemPaths by raw registry path, and every stored value is positive.
     */
    private record Catalog(
            Map<String, Long> values,
            Map<String, Long> normalizedValues,
            Map<String, Long> itemPaths) {
        private static final Catalog EMPTY = new Catalog(Map.of(), Map.of(), Map.of());
    }
}
