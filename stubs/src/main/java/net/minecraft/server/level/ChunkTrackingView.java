// Stand-in for Minecraft's net.minecraft.server.level.ChunkTrackingView: only what AnotherScape calls.
package net.minecraft.server.level;

public class ChunkTrackingView {
}
