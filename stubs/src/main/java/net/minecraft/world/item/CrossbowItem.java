// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class CrossbowItem {
}
