// Stand-in for Minecraft's net.minecraft.world.inventory.BrewingStandMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class BrewingStandMenu {
}
