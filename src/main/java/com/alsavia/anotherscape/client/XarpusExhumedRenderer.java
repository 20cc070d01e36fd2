/*
 * Renders the entity as a standalone map object through OsrsMapAssetRenderer, with no shadow. It
 * passes the fixed object arguments 32743 and 22, the tick time plus partial tick as animation
 * time, and the entity's yaw. The texture location reported is the block atlas.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.client.map.OsrsMapAssetRenderer;
import com.alsavia.anotherscape.entity.XarpusExhumedEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class XarpusExhumedRenderer extends EntityRenderer<XarpusExhumedEntity> {

	public XarpusExhumedRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.0F;
	}

	@Override
	public void render(XarpusExhumedEntity exhumed, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource buffers, int packedLight) {
		OsrsMapAssetRenderer.renderStandaloneObject(32743, 22, exhumed.tickCount + partialTick, exhumed.getYRot(),
				poseStack, buffers, packedLight);
		// Lets the base renderer add its own parts, such as the name tag.
		super.render(exhumed, entityYaw, partialTick, poseStack, buffers, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(XarpusExhumedEntity exhumed) {
		return TextureAtlas.LOCATION_BLOCKS;
	}
}
