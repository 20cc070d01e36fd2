// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: only what AnotherScape calls.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
