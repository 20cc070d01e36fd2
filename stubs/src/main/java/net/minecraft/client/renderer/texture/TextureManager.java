// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: keeps which textures are loaded.
package net.minecraft.client.renderer.texture;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Set<ResourceLocation> loaded = new HashSet<>();
    /**
     * Records only the name; Minecraft's register also takes the texture itself.
     */
    public void register(ResourceLocation location) { loaded.add(location); }
    public boolean isLoaded(ResourceLocation location) { return loaded.contains(location); }
    public void release(ResourceLocation location) { loaded.remove(location); }
}
