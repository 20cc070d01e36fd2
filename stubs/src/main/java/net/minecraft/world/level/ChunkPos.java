// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only what AnotherScape calls.
package net.minecraft.world.level;

public class ChunkPos {
}
