// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class ChestMenu {
}
