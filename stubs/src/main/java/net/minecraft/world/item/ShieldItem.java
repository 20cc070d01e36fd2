// Stand-in for Minecraft's net.minecraft.world.item.ShieldItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class ShieldItem {
}
