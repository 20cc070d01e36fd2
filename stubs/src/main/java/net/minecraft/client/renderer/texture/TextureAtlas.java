// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: hands out one sprite per name.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();
    public TextureAtlas(ResourceLocation location) { this.location = location; }
    public ResourceLocation location() { return location; }
    /**
     * Each name gets a whole-atlas sprite, not Minecraft's stitched region or missing sprite.
     */
    public TextureAtlasSprite getSprite(ResourceLocation name) { return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, n, 0F, 1F, 0F, 1F)); }
}
