// Stand-in for Minecraft's net.minecraft.world.inventory.BlastFurnaceMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeType;

public class BlastFurnaceMenu extends AbstractFurnaceMenu {
    public BlastFurnaceMenu(int containerId, Inventory inventory) { super(MenuType.BLAST_FURNACE, RecipeType.BLASTING, containerId, inventory); }
    public BlastFurnaceMenu(int containerId, Inventory inventory, Container container, ContainerData data) { super(MenuType.BLAST_FURNACE, RecipeType.BLASTING, containerId, inventory, container, data); }
}
