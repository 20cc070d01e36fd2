// Stand-in for Minecraft's net.minecraft.world.item.SwordItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class SwordItem {
}
