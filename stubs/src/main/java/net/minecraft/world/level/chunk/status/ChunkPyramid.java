// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkPyramid: only what AnotherScape calls.
package net.minecraft.world.level.chunk.status;

public class ChunkPyramid {
}
