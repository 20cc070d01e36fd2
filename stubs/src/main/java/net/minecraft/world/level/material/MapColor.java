// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: only what AnotherScape calls.
package net.minecraft.world.level.material;

public class MapColor {
}
