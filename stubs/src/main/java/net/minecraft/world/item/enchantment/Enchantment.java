// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: its name, level range, weight, costs, the items it fits and the ones it excludes (no effects are run).
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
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
        public int calculate(int level) { return base + perLevelAboveFirst * (level - 1); }
    }
}
