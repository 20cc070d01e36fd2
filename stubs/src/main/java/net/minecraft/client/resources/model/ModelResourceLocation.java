// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation: a model id and its variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps the variant as given; Minecraft lower-cases it on construction.
 */
public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static final String INVENTORY_VARIANT = "inventory", STANDALONE_VARIANT = "standalone";
    public static ModelResourceLocation inventory(ResourceLocation id) { return new ModelResourceLocation(id, INVENTORY_VARIANT); }
    public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, STANDALONE_VARIANT); }
    @Override public String toString() { return id + "#" + variant; }
}
