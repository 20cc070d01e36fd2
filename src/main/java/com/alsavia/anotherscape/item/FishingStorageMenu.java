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

/**
 * Twin of PortableStorageMenu for the fish barrel and tackle box. Slot order is the 28 storage
 * slots (4 rows of 7), then 27 main inventory slots, then 9 hotbar slots.
 */
public final class FishingStorageMenu extends AbstractContainerMenu {
    public static final int COLUMNS = 7;
    public static final int ROWS = FishingStorageItem.STORAGE_SLOTS / COLUMNS;
    /** Seven columns are 126 wide, centred in the 176-pixel screen. */
    public static final int STORAGE_SLOT_X = (176 - COLUMNS * 18) / 2;
    public static final int STORAGE_SLOT_Y = 18;
    public static final int PLAYER_INVENTORY_X = 8;
    /** A 15-pixel gap below the four storage rows: 18 + 72 + 15 = 105. */
    public static final int PLAYER_INVENTORY_Y = STORAGE_SLOT_Y + ROWS * 18 + 15;

    private final Container storage;
    private final FishingStorageType storageType;

    /**
     * The client-side factories ignore the buffer and start from a blank container, which server
     * sync then fills.
     */
    public static FishingStorageMenu fishBarrelClient(int windowId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return client(windowId, inventory, FishingStorageType.FISH_BARREL);
    }

    public static FishingStorageMenu tackleBoxClient(int windowId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return client(windowId, inventory, FishingStorageType.TACKLE_BOX);
    }

    private static FishingStorageMenu client(int windowId, Inventory inventory, FishingStorageType type) {
        return new FishingStorageMenu(windowId, inventory, new SimpleContainer(FishingStorageItem.STORAGE_SLOTS), type);
    }

    public FishingStorageMenu(int windowId, Inventory inventory, Container storage, FishingStorageType storageType) {
        super(menuType(storageType), windowId);
        checkContainerSize(storage, FishingStorageItem.STORAGE_SLOTS);
        this.storage = storage;
        this.storageType = storageType;
        storage.startOpen(inventory.player);
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                addSlot(new FilteredSlot(storage, column + row * COLUMNS,
                        STORAGE_SLOT_X + column * 18, STORAGE_SLOT_Y + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9,
                        PLAYER_INVENTORY_X + column * 18, PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, PLAYER_INVENTORY_X + column * 18, PLAYER_INVENTORY_Y + 58));
        }
    }

    public FishingStorageType storageType() {
        return storageType;
    }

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
        int storageSlots = FishingStorageItem.STORAGE_SLOTS;
        if (index < storageSlots) {
            // Storage-to-player moves fill from the end, so the hotbar is tried first.
            if (!moveItemStackTo(stack, storageSlots, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!storageType.accepts(stack) || !moveItemStackTo(stack, 0, storageSlots, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public void removed(Player player) {
        // Forces a final save into the owning stack before the menu closes.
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
        // The open barrel or box saves into its own stack, so no fishing storage item may be moved
        // while the menu is open, by click or by number-key swap.
        if (clickType == ClickType.SWAP && button >= 0 && button < player.getInventory().getContainerSize()
                && player.getInventory().getItem(button).getItem() instanceof FishingStorageItem) {
            return;
        }
        if (slotId >= FishingStorageItem.STORAGE_SLOTS && slotId < slots.size()
                && slots.get(slotId).getItem().getItem() instanceof FishingStorageItem) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    private static MenuType<FishingStorageMenu> menuType(FishingStorageType type) {
        return switch (type) {
            case FISH_BARREL -> ModMenus.FISH_BARREL.get();
            case TACKLE_BOX -> ModMenus.TACKLE_BOX.get();
        };
    }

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
