// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemOverrides: only what AnotherScape calls.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
}
