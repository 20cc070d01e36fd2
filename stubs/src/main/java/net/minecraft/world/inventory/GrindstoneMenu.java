// Stand-in for Minecraft's net.minecraft.world.inventory.GrindstoneMenu: two inputs and a result; no disenchanting is done.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GrindstoneMenu extends AbstractContainerMenu {
    private final SimpleContainer repairSlots = new SimpleContainer(2);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final ContainerLevelAccess access;
    public GrindstoneMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }
    public GrindstoneMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        // A null type here, unlike vanilla's grindstone menu type.
        super(null, containerId);
        this.access = access;
        addSlot(new Slot(repairSlots, 0, 49, 19));
        addSlot(new Slot(repairSlots, 1, 49, 40));
        addSlot(new Slot(resultSlots, 0, 129, 34) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
        addPlayerSlots(inventory, 8, 84);
    }
    /**
     * Always true here, whereas vanilla checks for a grindstone at the menu's position within
     * reach.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(player, index, 3); }
    @Override public void removed(Player player) { super.removed(player); access.execute((level, pos) -> clearContainer(player, repairSlots)); }
}
