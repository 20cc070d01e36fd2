// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: a named region of an atlas
// given by its u/v bounds (the whole atlas unless set).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation, name;
    private final float u0, u1, v0, v1;
    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation; this.name = name; this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
    }
    public ResourceLocation atlasLocation() { return atlasLocation; }
    public ResourceLocation getName() { return name; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public float getU(float progress) { return u0 + (u1 - u0) * progress; }
    public float getV(float progress) { return v0 + (v1 - v0) * progress; }
}
