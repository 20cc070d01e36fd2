// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: a fixed list of item stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;
    public SimpleContainer(int size) { this.size = size; this.items = NonNullList.withSize(size, ItemStack.EMPTY); }
    public SimpleContainer(ItemStack... stacks) { this.size = stacks.length; this.items = NonNullList.of(ItemStack.EMPTY, stacks); }
    public void addListener(ContainerListener listener) { if (listeners == null) listeners = new ArrayList<>(); listeners.add(listener); }
    public void removeListener(ContainerListener listener) { if (listeners != null) listeners.remove(listener); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    public List<ItemStack> removeAllItems() {
        List<ItemStack> removed = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) { removed.add(items.get(i)); items.set(i, ItemStack.EMPTY); }
        setChanged();
        return removed;
    }
    @Override public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack split = items.get(slot).split(amount);
        if (!split.isEmpty()) setChanged();
        return split;
    }
    public ItemStack removeItemType(Item item, int amount) {
        ItemStack result = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0; i--) {
            ItemStack s = getItem(i);
            if (s.getItem() == item) {
                int take = Math.min(amount - result.getCount(), s.getCount());
                s.shrink(take); result.grow(take);
                if (result.getCount() == amount) break;
            }
        }
        if (!result.isEmpty()) setChanged();
        return result;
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
    public boolean canAddItem(ItemStack stack) {
        for (ItemStack s : items) if (s.isEmpty() || ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < getMaxStackSize(s)) return true;
        return false;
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
    public void fromItemList(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) ItemStack.parse(registries, list.getCompound(i)).ifPresent(this::addItem);
    }
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack s : items) if (!s.isEmpty()) list.add(s.save(registries));
        return list;
    }
    @Override public String toString() { return items.stream().filter(s -> !s.isEmpty()).toList().toString(); }
}
