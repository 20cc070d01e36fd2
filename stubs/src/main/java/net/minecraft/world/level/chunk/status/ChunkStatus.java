// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: only what AnotherScape calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
