// Stand-in for Minecraft's net.minecraft.client.renderer.entity.RenderLayerParent: only what AnotherScape calls.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<A, B> {
}
