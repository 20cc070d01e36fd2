// Stand-in for Minecraft's net.minecraft.world.item.ElytraItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class ElytraItem {
}
