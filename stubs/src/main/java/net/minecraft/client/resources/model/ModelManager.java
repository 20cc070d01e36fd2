// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: the atlases and baked models by id.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    public TextureAtlas getAtlas(ResourceLocation location) { return atlases.computeIfAbsent(location, TextureAtlas::new); }
    /**
     * Unknown ids give null here; Minecraft returns its missing model instead.
     */
    public BakedModel getModel(ModelResourceLocation id) { return models.get(id); }
    public Map<ModelResourceLocation, BakedModel> getModels() { return models; }
}
