// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only what AnotherScape calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
