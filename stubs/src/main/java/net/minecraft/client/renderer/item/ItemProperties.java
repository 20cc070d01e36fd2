// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemProperties: only what AnotherScape calls.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
