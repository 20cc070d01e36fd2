// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: only what AnotherScape calls.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
