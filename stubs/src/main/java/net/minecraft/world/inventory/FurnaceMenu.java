// Stand-in for Minecraft's net.minecraft.world.inventory.FurnaceMenu, of vanilla's furnace menu type.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeType;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(int containerId, Inventory inventory) { super(MenuType.FURNACE, RecipeType.SMELTING, containerId, inventory); }
    public FurnaceMenu(int containerId, Inventory inventory, Container container, ContainerData data) { super(MenuType.FURNACE, RecipeType.SMELTING, containerId, inventory, container, data); }
}
