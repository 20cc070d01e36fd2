// Stand-in for NeoForge's net.neoforged.neoforge.client.model.BakedModelWrapper: a model that forwards to another.
package net.neoforged.neoforge.client.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;

/**
 * Forwards only getOverrides, unlike NeoForge's wrapper, which forwards every model method.
 */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;
    public BakedModelWrapper(T originalModel) { this.originalModel = originalModel; }
    @Override public ItemOverrides getOverrides() { return originalModel.getOverrides(); }
}
