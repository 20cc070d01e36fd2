// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: only what AnotherScape calls.
package net.minecraft.world.item;

public class DyeColor {
}
