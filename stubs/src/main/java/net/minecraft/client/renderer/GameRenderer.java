// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
