// Stand-in for Minecraft's net.minecraft.world.item.Items: only what AnotherScape calls.
package net.minecraft.world.item;

public class Items {
}
