// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: only what AnotherScape calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
