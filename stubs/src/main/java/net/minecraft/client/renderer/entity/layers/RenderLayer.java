// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer: only what AnotherScape calls.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<A, B> {
}
