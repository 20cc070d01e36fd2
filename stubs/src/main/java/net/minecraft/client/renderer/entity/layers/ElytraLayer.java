// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.ElytraLayer: only what AnotherScape calls.
package net.minecraft.client.renderer.entity.layers;

public class ElytraLayer {
}
