// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers: the vanilla layer ids the project names.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only these nine layer ids exist here, far fewer than Minecraft's class defines.
 */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = create("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = create("player_slim", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = create("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = create("player", "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM_INNER_ARMOR = create("player_slim", "inner_armor");
    public static final ModelLayerLocation PLAYER_SLIM_OUTER_ARMOR = create("player_slim", "outer_armor");
    public static final ModelLayerLocation ELYTRA = create("elytra", "main");
    public static final ModelLayerLocation ZOMBIE = create("zombie", "main");
    public static final ModelLayerLocation MINECART = create("minecart", "main");
    private static ModelLayerLocation create(String model, String layer) { return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer); }
}
