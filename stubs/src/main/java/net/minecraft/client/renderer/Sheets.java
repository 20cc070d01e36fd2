// Stand-in for Minecraft's net.minecraft.client.renderer.Sheets: only what AnotherScape calls.
package net.minecraft.client.renderer;

public class Sheets {
}
