// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.BuiltInLootTables: keys of vanilla loot tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only eight of Minecraft's keys, with no set of all of them.
 */
public class BuiltInLootTables {
    public static final ResourceKey<LootTable> UNDERWATER_RUIN_SMALL = key("chests/underwater_ruin_small"), UNDERWATER_RUIN_BIG = key("chests/underwater_ruin_big"),
            SHIPWRECK_MAP = key("chests/shipwreck_map"), SHIPWRECK_SUPPLY = key("chests/shipwreck_supply"), SHIPWRECK_TREASURE = key("chests/shipwreck_treasure"),
            SIMPLE_DUNGEON = key("chests/simple_dungeon"), BURIED_TREASURE = key("chests/buried_treasure"), FISHING = key("gameplay/fishing");
    private static ResourceKey<LootTable> key(String path) { return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace(path)); }
}
