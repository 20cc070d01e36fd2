// Stand-in for Minecraft's net.minecraft.world.item.BowItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class BowItem {
}
