// Stand-in for Minecraft's net.minecraft.world.item.AxeItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class AxeItem {
}
