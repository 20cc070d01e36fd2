// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: only what AnotherScape calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
