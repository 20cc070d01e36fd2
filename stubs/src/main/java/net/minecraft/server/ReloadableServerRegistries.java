// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: loot tables by key (none are loaded: every lookup is empty).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
        public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.getOrDefault(key, LootTable.EMPTY); }
        public void register(ResourceKey<LootTable> key, LootTable table) { lootTables.put(key, table); }
    }
}
