// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class ArmorItem {
}
