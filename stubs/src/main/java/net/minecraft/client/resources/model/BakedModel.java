// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: a baked item/block model; only its
// overrides are read.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;

public interface BakedModel {
    ItemOverrides getOverrides();
}
