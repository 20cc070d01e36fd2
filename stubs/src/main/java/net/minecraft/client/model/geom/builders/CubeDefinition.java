// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDefinition: one box as it was added.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public record CubeDefinition(String comment, float originX, float originY, float originZ, float dimensionX, float dimensionY,
        float dimensionZ, CubeDeformation grow, boolean mirror, float texU, float texV) {
    /**
     * Takes no texture size, unlike Minecraft's bake, which uses it for each face's UVs.
     */
    public ModelPart.Cube bake() {
        return new ModelPart.Cube(originX - grow.growX, originY - grow.growY, originZ - grow.growZ,
                originX + dimensionX + grow.growX, originY + dimensionY + grow.growY, originZ + dimensionZ + grow.growZ,
                (int) texU, (int) texV, mirror);
    }
}
