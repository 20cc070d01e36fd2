// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class SpawnEggItem {
}
