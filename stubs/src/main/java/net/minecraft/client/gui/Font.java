// Stand-in for Minecraft's net.minecraft.client.gui.Font: only what AnotherScape calls.
package net.minecraft.client.gui;

public class Font {
}
