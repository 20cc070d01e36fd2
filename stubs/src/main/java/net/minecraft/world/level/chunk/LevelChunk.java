// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what AnotherScape calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
