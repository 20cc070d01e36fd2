// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshDefinition: a model's root part definition.
package net.minecraft.client.model.geom.builders;

import java.util.List;
import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(List.of(), PartPose.ZERO);
    public PartDefinition getRoot() { return root; }
}
