// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the player's own menu (result 0, grid 1-4, armour 5-8, inventory 9-35, hotbar 36-44, offhand 45).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    private static final EquipmentSlot[] SLOT_IDS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private final Player owner;
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(null, CONTAINER_ID);
        this.owner = owner;
        SimpleContainer craftSlots = new SimpleContainer(4);
        craftSlots.addListener(grid -> CraftingMenu.slotChangedCraftingGrid(owner.level(), grid, resultSlots));
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        // An armour slot takes one piece of what can be worn in it.
        for (int i = 0; i < 4; i++) {
            EquipmentSlot equipmentSlot = SLOT_IDS[i];
            // Pickup is never restricted here, while vanilla keeps a piece with the curse of
            // binding in place outside creative.
            addSlot(new Slot(playerInventory, 39 - i, 8, 8 + i * 18) {
                @Override public int getMaxStackSize() { return 1; }
                @Override public boolean mayPlace(ItemStack stack) { return owner.getEquipmentSlotForItem(stack) == equipmentSlot; }
            });
        }
        addPlayerSlots(playerInventory, 8, 84);
        addSlot(new Slot(playerInventory, 40, 77, 62));
    }
    @Override public boolean stillValid(Player player) { return true; }
    // A double-click gathers nothing from the crafting result.
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return slot.container != resultSlots && super.canTakeItemForPickAll(stack, slot); }
    /**
     * Only inventory-hotbar moves exist here; vanilla also sends armour and shields to their
     * equipment slots.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index >= 9 && index < 36) return moveOne(player, index, 36, 45);
        if (index >= 36 && index < 45) return moveOne(player, index, 9, 36);
        return moveOne(player, index, 9, 45);
    }
    private ItemStack moveOne(Player player, int index, int start, int end) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (!moveItemStackTo(stack, start, end, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, original.copyWithCount(original.getCount() - stack.getCount()));
        return original;
    }
}
