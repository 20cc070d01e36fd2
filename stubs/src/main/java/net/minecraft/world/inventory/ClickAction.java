// Stand-in for Minecraft's net.minecraft.world.inventory.ClickAction: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class ClickAction {
}
