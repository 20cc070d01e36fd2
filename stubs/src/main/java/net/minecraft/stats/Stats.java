// Stand-in for Minecraft's net.minecraft.stats.Stats: the statistic types and custom statistic ids the mod names.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Stats {
    private Stats() {}
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("custom");
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
    /**
     * Unlike Minecraft, CUSTOM holds no stat for these until CUSTOM.get(id) is called.
     */
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final ResourceLocation FISH_CAUGHT = ResourceLocation.withDefaultNamespace("fish_caught");
    public static final ResourceLocation ENCHANT_ITEM = ResourceLocation.withDefaultNamespace("enchant_item");
    public static final ResourceLocation INTERACT_WITH_FURNACE = ResourceLocation.withDefaultNamespace("interact_with_furnace");
}
