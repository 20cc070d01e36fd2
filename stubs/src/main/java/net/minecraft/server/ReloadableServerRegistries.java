// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: loot tables by key, read from data/<namespace>/loot_table/<path>.json on the classpath when first asked for.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
        public synchronized LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.computeIfAbsent(key, Holder::load); }
        /**
         * Minecraft's Holder has no register method; here a table put by hand replaces any cached
         * one and wins over the classpath file.
         */
        public void register(ResourceKey<LootTable> key, LootTable table) { lootTables.put(key, table); }
        private static LootTable load(ResourceKey<LootTable> key) {
            String file = "/data/" + key.location().getNamespace() + "/loot_table/" + key.location().getPath() + ".json";
            try (InputStream in = ReloadableServerRegistries.class.getResourceAsStream(file)) {
                if (in == null) return LootTable.EMPTY;
                return LootTable.fromJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
