// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what AnotherScape calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
