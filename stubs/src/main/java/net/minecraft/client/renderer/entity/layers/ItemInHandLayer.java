// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.ItemInHandLayer: only what AnotherScape calls.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
