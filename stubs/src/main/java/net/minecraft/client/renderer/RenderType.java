// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: only what AnotherScape calls.
package net.minecraft.client.renderer;

public class RenderType {
}
