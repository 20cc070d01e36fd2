// Stand-in for Minecraft's net.minecraft.world.inventory.BlastFurnaceMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class BlastFurnaceMenu extends AbstractFurnaceMenu {
    public BlastFurnaceMenu(int containerId, Inventory inventory) { super(null, containerId, inventory); }
    public BlastFurnaceMenu(int containerId, Inventory inventory, Container container, ContainerData data) { super(null, containerId, inventory, container, data); }
}
