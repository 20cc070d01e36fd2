// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: only what AnotherScape calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
