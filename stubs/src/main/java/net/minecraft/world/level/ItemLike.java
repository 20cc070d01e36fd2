// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: only what AnotherScape calls.
package net.minecraft.world.level;

public class ItemLike {
}
