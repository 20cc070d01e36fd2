// Stand-in for Minecraft's net.minecraft.world.inventory.FurnaceMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(int containerId, Inventory inventory) { super(MenuType.FURNACE, containerId, inventory); }
    public FurnaceMenu(int containerId, Inventory inventory, Container container, ContainerData data) { super(MenuType.FURNACE, containerId, inventory, container, data); }
}
