// Stand-in for Minecraft's net.minecraft.world.inventory.GrindstoneMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class GrindstoneMenu {
}
