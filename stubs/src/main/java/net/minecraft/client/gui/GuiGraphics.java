// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only what AnotherScape calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
