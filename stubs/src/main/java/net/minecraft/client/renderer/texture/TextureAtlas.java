// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: only what AnotherScape calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
