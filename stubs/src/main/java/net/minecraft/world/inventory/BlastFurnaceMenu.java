// Stand-in for Minecraft's net.minecraft.world.inventory.BlastFurnaceMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class BlastFurnaceMenu {
}
