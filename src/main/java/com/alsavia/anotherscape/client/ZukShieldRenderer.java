/*
 * Renders the shield entity as the "ancestral_glyph" mesh at scale 1 with no shadow. The mesh
 * faces the entity's yaw and is animated by tick time plus partial tick. Unlike the tornado
 * renderer, it adds no spin. The texture location reported points at the same meshset's texture.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.client.entity.OsrsNpcRenderer;
import com.alsavia.anotherscape.entity.ZukShieldEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ZukShieldRenderer extends EntityRenderer<ZukShieldEntity> {

	private static final String MESH_ASSET = "ancestral_glyph";
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("anotherscape",
			"meshsets/ancestral_glyph/texture.png");

	public ZukShieldRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.0F;
	}

	@Override
	public void render(ZukShieldEntity shield, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		// Yaw is taken straight from the entity, so the glyph only turns when the entity does.
		OsrsNpcRenderer.renderStandaloneMesh(MESH_ASSET, shield.getYRot(), shield.tickCount + partialTick, 1.0F,
				poseStack, buffer, packedLight);
		super.render(shield, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(ZukShieldEntity shield) {
		return TEXTURE;
	}
}
