// Stand-in for Minecraft's net.minecraft.world.item.DoubleHighBlockItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class DoubleHighBlockItem {
}
