// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class BlockItem {
}
