// Stand-in for Minecraft's net.minecraft.world.inventory.SmokerMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeType;

public class SmokerMenu extends AbstractFurnaceMenu {
    public SmokerMenu(int containerId, Inventory inventory) { super(MenuType.SMOKER, RecipeType.SMOKING, containerId, inventory); }
    public SmokerMenu(int containerId, Inventory inventory, Container container, ContainerData data) { super(MenuType.SMOKER, RecipeType.SMOKING, containerId, inventory, container, data); }
}
