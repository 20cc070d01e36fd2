// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
