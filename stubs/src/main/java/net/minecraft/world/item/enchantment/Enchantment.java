// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: its name, level range, weight, costs, the items it fits and the ones it excludes (no effects are run), and its data pack form.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final Component description;
    private final int maxLevel, weight;
    private final Cost minCost, maxCost;
    private final Predicate<ItemStack> supportedItems, primaryItems;
    // Enchantments that share an exclusive group (the protections, the damage kinds, silk touch and fortune) do not go together.
    private final String exclusiveGroup;
    public Enchantment(Component description, int maxLevel, int weight, Cost minCost, Cost maxCost, Predicate<ItemStack> supportedItems,
            Predicate<ItemStack> primaryItems, String exclusiveGroup) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.weight = weight;
        this.minCost = minCost;
        this.maxCost = maxCost;
        this.supportedItems = supportedItems;
        this.primaryItems = primaryItems;
        this.exclusiveGroup = exclusiveGroup;
    }
    // A data pack's data/<namespace>/enchantment/<path>.json, read for the fields this stand-in keeps: a plain-text description, the items it
    // fits (and is primary for), its weight, top level and costs. The items it fits are not written back.
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.<Component>xmap(Component::literal, Component::getString).fieldOf("description").forGetter(Enchantment::description),
            Codec.STRING.<Predicate<ItemStack>>flatXmap(items -> DataResult.success(fits(items)), items -> DataResult.error(() -> "Items not written back"))
                    .fieldOf("supported_items").forGetter(e -> e.supportedItems),
            Codec.INT.fieldOf("weight").forGetter(e -> e.weight),
            Codec.INT.fieldOf("max_level").forGetter(Enchantment::getMaxLevel),
            Cost.CODEC.fieldOf("min_cost").forGetter(e -> e.minCost),
            Cost.CODEC.fieldOf("max_cost").forGetter(e -> e.maxCost)
    ).apply(i, (description, items, weight, maxLevel, minCost, maxCost) -> new Enchantment(description, maxLevel, weight, minCost, maxCost, items, items, null)));
    // An item tag (#namespace:path) or one item's id.
    private static Predicate<ItemStack> fits(String items) {
        if (!items.startsWith("#")) return stack -> stack.is(BuiltInRegistries.ITEM.get(ResourceLocation.parse(items)));
        TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(items.substring(1)));
        return stack -> stack.is(tag);
    }
    public Component description() { return description; }
    public int getMaxLevel() { return maxLevel; }
    public int getMinLevel() { return 1; }
    public int getMinCost(int level) { return minCost.calculate(level); }
    public int getMaxCost(int level) { return maxCost.calculate(level); }
    public boolean isPrimaryItem(ItemStack stack) { return primaryItems.test(stack); }
    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        String group = first.value().exclusiveGroup;
        return !first.equals(second) && (group == null || !group.equals(second.value().exclusiveGroup));
    }
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Component name = enchantment.value().description();
        return level == 1 && enchantment.value().getMaxLevel() == 1 ? name : Component.literal(name.getString() + " " + level);
    }
    public record Cost(int base, int perLevelAboveFirst) {
        public static final Codec<Cost> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.INT.fieldOf("base").forGetter(Cost::base),
                Codec.INT.fieldOf("per_level_above_first").forGetter(Cost::perLevelAboveFirst)).apply(i, Cost::new));
        public int calculate(int level) { return base + perLevelAboveFirst * (level - 1); }
    }
}
