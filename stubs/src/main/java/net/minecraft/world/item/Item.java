// Stand-in for Minecraft's net.minecraft.world.item.Item: only what AnotherScape calls.
package net.minecraft.world.item;

public class Item {
}
