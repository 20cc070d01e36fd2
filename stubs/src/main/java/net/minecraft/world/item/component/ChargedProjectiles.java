// Stand-in for Minecraft's net.minecraft.world.item.component.ChargedProjectiles: the ammunition loaded in a crossbow.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    private final List<ItemStack> items;
    private ChargedProjectiles(List<ItemStack> items) { this.items = items; }
    public static ChargedProjectiles of(ItemStack stack) { return new ChargedProjectiles(List.of(stack.copy())); }
    public static ChargedProjectiles of(List<ItemStack> stacks) { List<ItemStack> l = new ArrayList<>(); for (ItemStack s : stacks) l.add(s.copy()); return new ChargedProjectiles(List.copyOf(l)); }
    public boolean contains(net.minecraft.world.item.Item item) { for (ItemStack s : items) if (s.is(item)) return true; return false; }
    public List<ItemStack> getItems() { List<ItemStack> l = new ArrayList<>(); for (ItemStack s : items) l.add(s.copy()); return l; }
    public boolean isEmpty() { return items.isEmpty(); }
}
