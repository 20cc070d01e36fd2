// Stand-in for Minecraft's net.minecraft.world.item.ArrowItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class ArrowItem {
}
