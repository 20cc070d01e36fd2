// Stand-in for Minecraft's net.minecraft.client.renderer.entity.MinecartRenderer: the minecart renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class MinecartRenderer<T extends Entity> extends EntityRenderer<T> {
    private static final ResourceLocation MINECART_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/minecart.png");
    protected final ModelPart model;
    public MinecartRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context);
        this.shadowRadius = 0.7F;
        this.model = context.bakeLayer(layer);
    }
    @Override public ResourceLocation getTextureLocation(T entity) { return MINECART_LOCATION; }
}
