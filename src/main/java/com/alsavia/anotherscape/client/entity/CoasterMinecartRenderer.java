/*
 * Renders the coaster cart with the vanilla minecart model, but skips everything, including the
 * base name tag, while the cart is invisible.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.entity.CoasterMinecartEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MinecartRenderer;

public final class CoasterMinecartRenderer extends MinecartRenderer<CoasterMinecartEntity> {
    public CoasterMinecartRenderer(EntityRendererProvider.Context context) {
        super(context, ModelLayers.MINECART);
    }

    @Override
    public void render(CoasterMinecartEntity cart, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Invisible carts draw nothing at all, so no shadow or name tag from the parent render
        // either.
        if (!cart.isInvisible()) {
            super.render(cart, yaw, partialTick, pose, buffers, light);
        }
    }
}
