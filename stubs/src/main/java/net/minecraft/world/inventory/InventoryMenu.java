// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
