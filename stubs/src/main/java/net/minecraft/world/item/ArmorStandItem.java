// Stand-in for Minecraft's net.minecraft.world.item.ArmorStandItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class ArmorStandItem {
}
