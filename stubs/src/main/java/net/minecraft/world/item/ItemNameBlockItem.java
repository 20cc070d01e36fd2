// Stand-in for Minecraft's net.minecraft.world.item.ItemNameBlockItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class ItemNameBlockItem {
}
