// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: only what AnotherScape calls.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
