// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class ClickType {
}
