// Stand-in for Minecraft's net.minecraft.world.inventory.BrewingStandMenu: three bottles, ingredient and fuel; no brewing is done.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class BrewingStandMenu extends AbstractContainerMenu {
    private final Container brewingStand;
    public BrewingStandMenu(int containerId, Inventory inventory) { this(containerId, inventory, new SimpleContainer(5), new SimpleContainerData(2)); }
    public BrewingStandMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        super(null, containerId);
        checkContainerSize(container, 5);
        checkContainerDataCount(data, 2);
        this.brewingStand = container;
        addSlot(new Slot(container, 0, 56, 51));
        addSlot(new Slot(container, 1, 79, 58));
        addSlot(new Slot(container, 2, 102, 51));
        addSlot(new Slot(container, 3, 79, 17));
        addSlot(new Slot(container, 4, 17, 17));
        addDataSlots(data);
        addPlayerSlots(inventory, 8, 84);
    }
    @Override public boolean stillValid(Player player) { return brewingStand.stillValid(player); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(player, index, 5); }
}
