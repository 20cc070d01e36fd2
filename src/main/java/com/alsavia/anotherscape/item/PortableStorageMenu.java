/*
 * A container menu for portable storage. It lays out the storage slots in centred rows of the
 * type's column width, then the 27 main inventory slots and the 9 hotbar slots, so storage indices
 * come first and player indices start at the storage slot count. The server passes the item-backed
 * container. The client factories ignore the buffer and pass a blank SimpleContainer of the same
 * size, whose contents arrive through normal menu synchronisation. Quick-move, the click guards
 * and the close handling all depend on that index split.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PortableStorageMenu extends AbstractContainerMenu {
    public static final int STORAGE_SLOT_X = 26;
    public static final int STORAGE_SLOT_Y = 18;
    public static final int PLAYER_INVENTORY_X = 8;

    private final Container storage;
    private final PortableStorageType storageType;
    /**
     * Menu index of the first player slot. It equals the storage slot count because the storage
     * slots are added first.
     */
    private final int playerSlotStart;
    private final int playerInventoryY;

    public static PortableStorageMenu runePouchClient(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return client(containerId, inventory, PortableStorageType.RUNE_POUCH);
    }

    public static PortableStorageMenu herbSackClient(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return client(containerId, inventory, PortableStorageType.HERB_SACK);
    }

    public static PortableStorageMenu seedBoxClient(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return client(containerId, inventory, PortableStorageType.SEED_BOX);
    }

    public static PortableStorageMenu gemBagClient(int id, Inventory inv, RegistryFriendlyByteBuf buf) { return client(id, inv, PortableStorageType.GEM_BAG); }
    public static PortableStorageMenu logBasketClient(int id, Inventory inv, RegistryFriendlyByteBuf buf) { return client(id, inv, PortableStorageType.LOG_BASKET); }
    public static PortableStorageMenu plankSackClient(int id, Inventory inv, RegistryFriendlyByteBuf buf) { return client(id, inv, PortableStorageType.PLANK_SACK); }

    private static PortableStorageMenu client(int containerId, Inventory inventory, PortableStorageType type) {
        return new PortableStorageMenu(containerId, inventory, new SimpleContainer(type.slots()), type);
    }

    public PortableStorageMenu(int containerId, Inventory inventory, Container storage, PortableStorageType storageType) {
        super(menuType(storageType), containerId);
        checkContainerSize(storage, storageType.slots());
        this.storage = storage;
        this.storageType = storageType;
        this.playerSlotStart = storageType.slots();
        // Example: 28 slots in 7 columns gives 4 rows, so 18 + 72 + 15 = 105. The 4-slot rune
        // pouch has 1 row, giving 51.
        this.playerInventoryY = STORAGE_SLOT_Y + storageType.rows() * 18 + 15;

        storage.startOpen(inventory.player);
        int storageWidth = storageType.columns() * 18;
        // Centres the grid on a 176-pixel-wide panel. For example, 7 columns are 126 wide and
        // start at x 25, while 4 columns are 72 wide and start at x 52.
        int firstStorageX = (176 - storageWidth) / 2;
        for (int row = 0; row < storageType.rows(); row++) {
            for (int column = 0; column < storageType.columns(); column++) {
                int slot = column + row * storageType.columns();
                // Skips grid positions past the slot count when the last row is partial. Every
                // current type fills its rows exactly.
                if (slot >= storageType.slots()) {
                    continue;
                }
                addSlot(new FilteredSlot(
                        storage,
                        slot,
                        firstStorageX + column * 18,
                        STORAGE_SLOT_Y + row * 18));
            }
        }
        addPlayerInventory(inventory);
    }

    public PortableStorageType storageType() {
        return storageType;
    }

    public int playerInventoryY() {
        return playerInventoryY;
    }

    /**
     * Repeats the firstStorageX formula from the constructor, so the two must stay in step.
     */
    public int storageX() {
        return (176 - storageType.columns() * 18) / 2;
    }

    /**
     * Storage slots move into the player slots, filling from the end because reverse is true.
     * Player slots move into storage only when the type accepts the stack. Returns a copy of the
     * original stack when anything moved and EMPTY otherwise, and EMPTY ends the shift-click
     * repeat.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < playerSlotStart) {
            if (!moveItemStackTo(stack, playerSlotStart, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!storageType.accepts(stack) || !moveItemStackTo(stack, 0, playerSlotStart, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared. Otherwise it is marked changed, which for storage
        // slots saves the item's data.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public void removed(Player player) {
        // Forces one last save on close before releasing the container. With the client's blank
        // container this only marks it changed.
        storage.setChanged();
        storage.stopOpen(player);
        super.removed(player);
    }

    @Override
    public boolean stillValid(Player player) {
        return storage.stillValid(player);
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Ignores number-key swaps whose inventory slot, given by button, holds a portable storage
        // item. It also ignores any click on a player slot holding one, so such items can't be
        // moved while this menu is open.
        if (clickType == ClickType.SWAP && button >= 0 && button < player.getInventory().getContainerSize()
                && player.getInventory().getItem(button).getItem() instanceof PortableStorageItem) {
            return;
        }
        if (slotId >= playerSlotStart && slotId < slots.size()
                && slots.get(slotId).getItem().getItem() instanceof PortableStorageItem) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    private void addPlayerInventory(Inventory inventory) {
        // Main inventory indices 9 to 35 in three rows of nine. The hotbar, indices 0 to 8, sits
        // 58 pixels below the top of that grid.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(
                        inventory,
                        column + row * 9 + 9,
                        PLAYER_INVENTORY_X + column * 18,
                        playerInventoryY + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, PLAYER_INVENTORY_X + column * 18, playerInventoryY + 58));
        }
    }

    private static MenuType<PortableStorageMenu> menuType(PortableStorageType type) {
        // The switch covers every enum constant, so adding a type needs a registered menu here.
        return switch (type) {
            case RUNE_POUCH -> ModMenus.RUNE_POUCH.get();
            case HERB_SACK -> ModMenus.HERB_SACK.get();
            case SEED_BOX -> ModMenus.SEED_BOX.get();
            case GEM_BAG -> ModMenus.GEM_BAG.get();
            case LOG_BASKET -> ModMenus.LOG_BASKET.get();
            case PLANK_SACK -> ModMenus.PLANK_SACK.get();
        };
    }

    /**
     * An inner class that reads the enclosing menu's storageType, so items placed by hand obey the
     * same accepts rule as quick-move.
     */
    private final class FilteredSlot extends Slot {
        private FilteredSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return storageType.accepts(stack);
        }
    }
}
