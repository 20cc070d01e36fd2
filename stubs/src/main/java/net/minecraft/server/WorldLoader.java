// Stand-in for Minecraft's net.minecraft.server.WorldLoader: loads the data packs a server starts with from the class path's data/ folders and jars (the files of a data folder, which the recipe manager reads too): data/<namespace>/enchantment/<path>.json into the enchantment registry, then data/<namespace>/tags/item/<path>.json and tags/block/<path>.json into item and block tags.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;

public final class WorldLoader {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(WorldLoader.class);
    private WorldLoader() {}

    public static void load() {
        Registry<Enchantment> enchantments = BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT);
        files("enchantment", (id, file) -> Registry.register(enchantments, id,
                Enchantment.DIRECT_CODEC.parse(JsonOps.INSTANCE, json(file)).getOrThrow(error -> new IllegalStateException("Enchantment " + id + ": " + error))));
        tags(BuiltInRegistries.ITEM, "tags/item");
        tags(BuiltInRegistries.BLOCK, "tags/block");
    }

    // A tag's files in every data pack (data/<namespace>/<directory>/<path>.json) add to its values in the registry.
    private static <T> void tags(Registry<T> registry, String directory) {
        Map<ResourceLocation, List<String>> tags = new LinkedHashMap<>();
        // Each entry must be a string and "replace" is ignored; Minecraft's tag loader also takes
        // {"id", "required"} objects and lets "replace": true drop earlier packs' values.
        files(directory, (id, file) -> json(file).getAsJsonObject().getAsJsonArray("values")
                .forEach(value -> tags.computeIfAbsent(id, key -> new ArrayList<>()).add(value.getAsString())));
        for (ResourceLocation tag : tags.keySet()) {
            List<T> values = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            collect(registry, tags, tag, values, missing);
            if (missing.isEmpty()) registry.bindTag(TagKey.create(registry.key(), tag), values);
            else LOGGER.error("Couldn't load tag {} as it is missing following references: {}", tag, missing);
        }
    }

    // A tag's values: its ids, and the values of the tags it names with #, from these files or bound already.
    private static <T> void collect(Registry<T> registry, Map<ResourceLocation, List<String>> tags, ResourceLocation tag, List<T> values, List<String> missing) {
        // A tag that names itself, directly or through others, recurses without end here;
        // Minecraft's loader reports such cycles.
        for (String value : tags.get(tag)) {
            ResourceLocation id = ResourceLocation.parse(value.startsWith("#") ? value.substring(1) : value);
            if (!value.startsWith("#")) {
                if (registry.containsKey(id)) values.add(registry.get(id));
                else missing.add(value);
            } else if (tags.containsKey(id)) {
                collect(registry, tags, id, values, missing);
            } else {
                registry.getTag(TagKey.create(registry.key(), id))
                        .ifPresentOrElse(named -> named.forEach(holder -> values.add(holder.value())), () -> missing.add(value));
            }
        }
    }

    /** Each data/<namespace>/<directory>/<path>.json on the class path (folders and jars), by <namespace>:<path>, in order. */
    public static void files(String directory, BiConsumer<ResourceLocation, Path> each) {
        try {
            for (URL root : Collections.list(WorldLoader.class.getClassLoader().getResources("data"))) {
                URI uri = root.toURI();
                if (uri.getScheme().equals("jar")) {
                    try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException alreadyOpen) { }
                }
                try (Stream<Path> namespaces = Files.list(Path.of(uri))) {
                    for (Path namespace : namespaces.toList()) {
                        Path folder = namespace.resolve(directory);
                        if (!Files.isDirectory(folder)) continue;
                        try (Stream<Path> walk = Files.walk(folder)) {
                            for (Path file : walk.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                                String path = folder.relativize(file).toString().replace(folder.getFileSystem().getSeparator(), "/");
                                each.accept(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                        path.substring(0, path.length() - 5)), file);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new UncheckedIOException(new IOException("Could not read the data packs", e));
        }
    }

    private static JsonElement json(Path file) {
        try (Reader in = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
