// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: only what AnotherScape calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<A> {
}
