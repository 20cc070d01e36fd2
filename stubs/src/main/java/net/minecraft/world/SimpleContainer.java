// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: a fixed list of item stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;
    public SimpleContainer(int size) { this.size = size; this.items = NonNullList.withSize(size, ItemStack.EMPTY); }
    public SimpleContainer(ItemStack... stacks) { this.size = stacks.length; this.items = NonNullList.of(ItemStack.EMPTY, stacks); }
    public void addListener(ContainerListener listener) { if (listeners == null) listeners = new ArrayList<>(); listeners.add(listener); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack split = items.get(slot).split(amount);
        if (!split.isEmpty()) setChanged();
        return split;
    }
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack remaining = stack.copy();
        for (int i = 0; i < size && !remaining.isEmpty(); i++) {
            ItemStack s = getItem(i);
            if (ItemStack.isSameItemSameComponents(s, remaining)) {
                int move = Math.min(getMaxStackSize(s) - s.getCount(), remaining.getCount());
                if (move > 0) { s.grow(move); remaining.shrink(move); setChanged(); }
            }
        }
        for (int i = 0; i < size && !remaining.isEmpty(); i++) {
            if (getItem(i).isEmpty()) { setItem(i, remaining.copyAndClear()); }
        }
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items.get(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }
    @Override public int getContainerSize() { return size; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public void setChanged() { if (listeners != null) for (ContainerListener l : listeners) l.containerChanged(this); }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); setChanged(); }
    public NonNullList<ItemStack> getItems() { return items; }
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack s : items) if (!s.isEmpty()) list.add(s.save(registries));
        return list;
    }
    @Override public String toString() { return items.stream().filter(s -> !s.isEmpty()).toList().toString(); }
}
