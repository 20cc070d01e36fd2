// Stand-in for Minecraft's net.minecraft.client.renderer.BiomeColors: only what AnotherScape calls.
package net.minecraft.client.renderer;

public class BiomeColors {
}
