// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments: enchantment levels on a stack.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

/**
 * Holds enchantment levels in a map, where an absent enchantment reads as 0. Unlike Minecraft, the
 * stub keeps no show-in-tooltip flag and lists tooltip lines in map order rather than sorting
 * them.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> enchantments;
    ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) { this.enchantments = enchantments; }
    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }
    public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return enchantments.entrySet(); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }
    public void addToTooltip(Item.TooltipContext context, Consumer<Component> tooltip, TooltipFlag flag) {
        enchantments.forEach((e, level) -> tooltip.accept(Enchantment.getFullname(e, level)));
    }
    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments other && enchantments.equals(other.enchantments); }
    @Override public int hashCode() { return enchantments.hashCode(); }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments;
        public Mutable(ItemEnchantments from) { this.enchantments = new LinkedHashMap<>(from.enchantments); }
        public void set(Holder<Enchantment> enchantment, int level) { if (level <= 0) enchantments.remove(enchantment); else enchantments.put(enchantment, level); }
        public void upgrade(Holder<Enchantment> enchantment, int level) { if (level > 0) enchantments.merge(enchantment, level, Math::max); }
        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }
        public ItemEnchantments toImmutable() { return new ItemEnchantments(Map.copyOf(enchantments)); }
    }
}
