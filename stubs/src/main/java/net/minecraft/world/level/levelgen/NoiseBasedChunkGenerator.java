// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: only what AnotherScape calls.
package net.minecraft.world.level.levelgen;

public class NoiseBasedChunkGenerator {
}
