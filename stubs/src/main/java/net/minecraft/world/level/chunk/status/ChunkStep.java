// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStep: one generation step toward a status.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus) {}
