// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class CraftingMenu {
}
