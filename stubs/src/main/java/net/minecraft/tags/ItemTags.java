// Stand-in for Minecraft's net.minecraft.tags.ItemTags: the Item tags the mod names.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class ItemTags {
    private ItemTags() {}
    public static final TagKey<Item> FISHES = create("fishes");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> WOLF_FOOD = create("wolf_food");
    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
}
