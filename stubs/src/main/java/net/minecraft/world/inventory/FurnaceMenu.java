// Stand-in for Minecraft's net.minecraft.world.inventory.FurnaceMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class FurnaceMenu {
}
