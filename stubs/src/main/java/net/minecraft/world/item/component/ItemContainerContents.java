// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: the stacks stored inside an item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;
    private ItemContainerContents(List<ItemStack> items) { this.items = items; }
    public static ItemContainerContents fromItems(List<ItemStack> stacks) { List<ItemStack> l = new ArrayList<>(); for (ItemStack s : stacks) l.add(s.copy()); return new ItemContainerContents(List.copyOf(l)); }
    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }
}
