// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation: a model id and layer name.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    public ResourceLocation getModel() { return model; }
    @Override public String toString() { return model + "#" + layer; }
}
