// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: only what AnotherScape calls.
package net.minecraft.client.renderer;

public class LightTexture {
}
