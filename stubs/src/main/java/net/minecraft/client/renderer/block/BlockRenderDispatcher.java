// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: only what AnotherScape calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
