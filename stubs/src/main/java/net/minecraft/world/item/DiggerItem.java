// Stand-in for Minecraft's net.minecraft.world.item.DiggerItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class DiggerItem {
}
