// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, carried stack, data slots and plain click handling; nothing is sent to a client.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }
    public MenuType<?> getType() { if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type"); return menuType; }
    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
    }
    protected static void checkContainerDataCount(ContainerData data, int minSize) {
        if (data.getCount() < minSize) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minSize);
    }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public void addSlotListener(ContainerListener listener) { if (!containerListeners.contains(listener)) containerListeners.add(listener); }
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }
    /**
     * Empty, like the two below: listeners are never told of changes and nothing reaches a client,
     * whereas Minecraft compares each slot and data slot with its last sent value and sends what
     * changed.
     */
    public void broadcastChanges() {}
    public void broadcastFullState() {}
    public void sendAllDataToRemote() {}
    public boolean clickMenuButton(Player player, int id) { return false; }
    public Slot getSlot(int index) { return slots.get(index); }
    public boolean isValidSlotIndex(int index) { return index == -1 || index == SLOT_CLICKED_OUTSIDE || index < slots.size(); }
    // What a client menu does with a slot update from the server.
    public void setItem(int slotId, int stateId, ItemStack stack) { getSlot(slotId).set(stack); }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    // Valid while the block at the menu's position is still the given block and the player is within 8 blocks of it.
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D, true);
    }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { this.carried = stack; }
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }
    public boolean canDragTo(Slot slot) { return true; }
    protected void resetQuickCraft() {}
    public void slotsChanged(Container container) { broadcastChanges(); }

    /**
     * Acts for any player; Minecraft does this only for a server player, and drops the carried
     * stack instead when that player is dead or has disconnected.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            ItemStack stack = carried;
            setCarried(ItemStack.EMPTY);
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }
    /**
     * Minecraft drops every stack when the player is dead or has disconnected; here each stack
     * goes to the inventory first in every case.
     */
    protected void clearContainer(Player player, Container container) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !inventory.add(stack)) player.drop(stack, false);
        }
    }

    /**
     * An exception from a click propagates as it is; Minecraft wraps it in a crash report.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) { doClick(slotId, button, clickType, player); }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> {
                if (button != 0 && button != 1) return;
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
                    if (button == 0) setCarried(ItemStack.EMPTY);
                    return;
                }
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                ItemStack inSlot = slot.getItem();
                if (tryItemClickBehaviourOverride(player, button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY, slot, inSlot)) {
                    slot.setChanged();
                    return;
                }
                if (inSlot.isEmpty()) {
                    if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (slot.mayPickup(player)) {
                    if (carried.isEmpty()) {
                        int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                        slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> { setCarried(taken); slot.onTake(player, taken); });
                    } else if (slot.mayPlace(carried)) {
                        if (ItemStack.isSameItemSameComponents(inSlot, carried)) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                        else if (carried.getCount() <= slot.getMaxStackSize(carried)) { ItemStack old = inSlot; slot.setByPlayer(carried); setCarried(old); }
                    } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                        ItemStack taken = slot.safeTake(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
                slot.setChanged();
            }
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> {
                if (slotId < 0 || slotId >= slots.size() || (button < 0 || button >= 9) && button != 40) return;
                Inventory inventory = player.getInventory();
                Slot slot = slots.get(slotId);
                ItemStack held = inventory.getItem(button);
                ItemStack inSlot = slot.getItem();
                if (held.isEmpty() && inSlot.isEmpty()) return;
                if (held.isEmpty()) {
                    if (slot.mayPickup(player)) { inventory.setItem(button, inSlot); slot.setByPlayer(ItemStack.EMPTY); slot.onTake(player, inSlot); }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(held)) {
                        int max = slot.getMaxStackSize(held);
                        if (held.getCount() > max) slot.setByPlayer(held.split(max));
                        else { inventory.setItem(button, ItemStack.EMPTY); slot.setByPlayer(held); }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(held)) {
                    int max = slot.getMaxStackSize(held);
                    if (held.getCount() > max) {
                        slot.setByPlayer(held.split(max)); slot.onTake(player, inSlot);
                        if (!inventory.add(inSlot)) player.drop(inSlot, true);
                    } else { inventory.setItem(button, inSlot); slot.setByPlayer(held); slot.onTake(player, inSlot); }
                }
            }
            case THROW -> {
                if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (!slot.hasItem()) return;
                ItemStack taken = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                if (!taken.isEmpty()) player.drop(taken, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || slotId >= slots.size() || carried.isEmpty()) return;
                Slot clickedSlot = slots.get(slotId);
                if (clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = button == 0 ? 0 : slots.size() - 1; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += button == 0 ? 1 : -1) {
                        Slot slot = slots.get(i);
                        ItemStack stack = slot.getItem();
                        if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, carried) && slot.mayPickup(player) && canTakeItemForPickAll(carried, slot)
                                && (pass != 0 || stack.getCount() != stack.getMaxStackSize())) {
                            ItemStack taken = slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                            carried.grow(taken.getCount());
                        }
                    }
                }
            }
            // QUICK_CRAFT and CLONE clicks do nothing here; in Minecraft the first spreads a
            // dragged stack over several slots and the second lets a creative player copy a slot's
            // stack.
            default -> {}
        }
    }

    // The items may take the click themselves, first the carried one stacked on the slot's, then the slot's with the carried one on it.
    private boolean tryItemClickBehaviourOverride(Player player, ClickAction action, Slot slot, ItemStack inSlot) {
        return !carried.isEmpty() && carried.getItem().overrideStackedOnOther(carried, slot, action, player)
                || !inSlot.isEmpty() && inSlot.getItem().overrideOtherStackedOnMe(inSlot, carried, slot, action, player, new SlotAccess() {
                    @Override public ItemStack get() { return getCarried(); }
                    @Override public boolean set(ItemStack stack) { setCarried(stack); return true; }
                });
    }

    // Adds the player's 27 inventory slots and 9 hotbar slots, as the vanilla menus lay them out.
    void addPlayerSlots(Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, x + col * 18, y + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, x + col * 18, y + 58));
    }
    // Shift-click between the menu's own slots [0, ownSlots) and the player slots after them; the slot's onTake gets what was moved.
    ItemStack quickMoveBetween(Player player, int index, int ownSlots) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < ownSlots ? !moveItemStackTo(stack, ownSlots, slots.size(), true) : !moveItemStackTo(stack, 0, ownSlots, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, original.copyWithCount(original.getCount() - stack.getCount()));
        return original;
    }

    // Moves the stack into slots [start, end): first onto matching stacks, then into empty slots.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int room = max - target.getCount();
                    if (room > 0) {
                        int n = Math.min(room, stack.getCount());
                        stack.shrink(n); target.grow(n); slot.setChanged(); moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.setByPlayer(stack.split(n));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
