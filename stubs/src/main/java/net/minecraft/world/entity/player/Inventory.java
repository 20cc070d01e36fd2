// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's 36 main slots, 4 armour slots, offhand and selected hotbar slot; its stacks tick each tick.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;
    public Inventory(Player player) { this.player = player; }
    public static int getSelectionSize() { return 9; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }
    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.isStackable() && existing.getCount() < getMaxStackSize(existing);
    }
    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }
    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            int move = Math.min(count, getMaxStackSize(stack));
            setItem(slot, stack.copyWithCount(move));
            return count - move;
        }
        int move = Math.min(count, getMaxStackSize(existing) - existing.getCount());
        if (move <= 0) return count;
        existing.grow(move);
        return count - move;
    }
    public boolean add(ItemStack stack) { return add(-1, stack); }
    /**
     * Unlike Minecraft, a stack that finds no room is not used up for a player with infinite
     * materials, and a damaged stack gets no pickup pop animation.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged() || !stack.isStackable()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot < 0) return false;
            items.set(slot, stack.copyAndClear());
            setChanged();
            return true;
        }
        while (!stack.isEmpty()) {
            int count = stack.getCount();
            stack.setCount(slot == -1 ? addResource(stack) : addResource(slot, stack));
            if (stack.getCount() == count) break;
        }
        setChanged();
        // As the host's: true only when the whole stack went in; a part that stays is the caller's.
        return stack.isEmpty();
    }
    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }
    /**
     * sendPacket is ignored here; Minecraft's version then sends a server player a slot update
     * packet for each slot filled.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) { player.drop(stack, false); break; }
            int count = stack.getCount();
            stack.setCount(addResource(slot, stack));
            setChanged();
            if (stack.getCount() == count) { player.drop(stack, false); break; }
        }
    }
    private NonNullList<ItemStack> compartmentFor(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }
    @Override public ItemStack removeItem(int index, int amount) {
        int[] slot = {index};
        NonNullList<ItemStack> list = compartmentFor(slot);
        if (list == null || list.get(slot[0]).isEmpty()) return ItemStack.EMPTY;
        ItemStack removed = list.get(slot[0]).split(amount);
        setChanged();
        return removed;
    }
    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) if (list.get(i) == stack) { list.set(i, ItemStack.EMPTY); setChanged(); return; }
    }
    @Override public ItemStack removeItemNoUpdate(int index) {
        int[] slot = {index};
        NonNullList<ItemStack> list = compartmentFor(slot);
        if (list == null) return ItemStack.EMPTY;
        ItemStack stack = list.get(slot[0]);
        list.set(slot[0], ItemStack.EMPTY);
        return stack;
    }
    @Override public void setItem(int index, ItemStack stack) {
        int[] slot = {index};
        NonNullList<ItemStack> list = compartmentFor(slot);
        if (list != null) list.set(slot[0], stack);
        setChanged();
    }
    @Override public ItemStack getItem(int index) {
        int[] slot = {index};
        NonNullList<ItemStack> list = compartmentFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(slot[0]);
    }
    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }
    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
    public boolean contains(TagKey<Item> tag) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && s.is(tag)) return true;
        return false;
    }
    public boolean contains(Predicate<ItemStack> predicate) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (predicate.test(s)) return true;
        return false;
    }
    @Override public int countItem(Item item) {
        int count = 0;
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (s.getItem() == item) count += s.getCount();
        return count;
    }
    // Each tick every stack gets its inventoryTick, with its slot in its part (main, armour or offhand) and whether it is the selected one.
    public void tick() {
        for (NonNullList<ItemStack> part : compartments) {
            for (int i = 0; i < part.size(); i++) if (!part.get(i).isEmpty()) part.get(i).inventoryTick(player.level(), player, i, selected == i);
        }
    }
    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) if (!list.get(i).isEmpty()) { player.drop(list.get(i), true, false); list.set(i, ItemStack.EMPTY); }
    }
    @Override public void setChanged() { timesChanged++; }
    /**
     * Only whether the given player is alive here, unlike Minecraft, which asks whether that
     * player is within reach of this inventory's owner.
     */
    @Override public boolean stillValid(Player player) { return player.isAlive(); }
    @Override public void clearContent() { for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.EMPTY); setChanged(); }
    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            int slot = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            CompoundTag tag = new CompoundTag();
            tag.putByte("Slot", (byte) slot);
            list.add(stack.save(player.registryAccess(), tag));
        }
        return list;
    }
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            if (slot < 36) items.set(slot, stack);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, stack);
            else if (slot == 150) offhand.set(0, stack);
        }
    }
    @Override public Component getName() { return Component.translatable("container.inventory"); }
}
