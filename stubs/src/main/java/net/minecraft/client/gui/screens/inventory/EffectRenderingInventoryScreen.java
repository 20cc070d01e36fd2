// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen: only what AnotherScape calls.
package net.minecraft.client.gui.screens.inventory;

public class EffectRenderingInventoryScreen<A> {
}
