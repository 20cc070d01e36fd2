// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class AnvilMenu {
}
