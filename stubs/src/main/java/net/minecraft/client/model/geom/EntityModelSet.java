// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: the layer definitions by layer id,
// holding the vanilla ones the project bakes plus those registered; bakeLayer builds the part tree.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * Only the layers put here or passed to register can be baked, and any other layer throws, while
 * Minecraft's set holds every vanilla layer.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        LayerDefinition inner = LayerDefinition.create(HumanoidArmorModel.createBodyLayer(new CubeDeformation(0.5F)), 64, 32);
        LayerDefinition outer = LayerDefinition.create(HumanoidArmorModel.createBodyLayer(new CubeDeformation(1.0F)), 64, 32);
        roots.put(ModelLayers.PLAYER_INNER_ARMOR, inner);
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR, outer);
        roots.put(ModelLayers.PLAYER_SLIM_INNER_ARMOR, inner);
        roots.put(ModelLayers.PLAYER_SLIM_OUTER_ARMOR, outer);
        roots.put(ModelLayers.ZOMBIE, LayerDefinition.create(net.minecraft.client.model.HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64));
        roots.put(ModelLayers.ELYTRA, ElytraModel.createLayer());
        // The minecart layer is an empty mesh here, so its baked root has no cubes or children,
        // unlike Minecraft's minecart model.
        roots.put(ModelLayers.MINECART, LayerDefinition.create(new MeshDefinition(), 64, 32));
    }
    public void register(ModelLayerLocation layer, LayerDefinition definition) { roots.put(layer, definition); }
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }
}
