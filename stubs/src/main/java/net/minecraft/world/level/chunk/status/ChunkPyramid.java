// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkPyramid: the steps that reach each chunk status.
package net.minecraft.world.level.chunk.status;

public class ChunkPyramid {
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid(), LOADING_PYRAMID = new ChunkPyramid();
    public ChunkStep getStepTo(ChunkStatus status) { return new ChunkStep(status); }
}
