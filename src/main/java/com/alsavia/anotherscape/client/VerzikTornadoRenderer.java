/*
 * Renders a tornado entity as a standalone mesh whose name comes from the entity, at scale 1.15
 * with no shadow. The mesh spins steadily on top of the entity's own yaw. The fixed texture
 * location is only what getTextureLocation reports; the mesh call does not receive it.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.client.entity.OsrsNpcRenderer;
import com.alsavia.anotherscape.entity.VerzikTornadoEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class VerzikTornadoRenderer extends EntityRenderer<VerzikTornadoEntity> {

	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("anotherscape",
			"meshsets/gold_tornado_light_purple/texture.png");

	public VerzikTornadoRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.0F;
	}

	@Override
	public void render(VerzikTornadoEntity tornado, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		// Adds 8° of yaw per tick, so the mesh turns once every 45 ticks. The same tick time is
		// passed in as the animation time.
		OsrsNpcRenderer.renderStandaloneMesh(tornado.getMeshName(), tornado.getYRot() + (tornado.tickCount + partialTick) * 8.0F,
				tornado.tickCount + partialTick, 1.15F, poseStack, buffer, packedLight);
		// Lets the base renderer add its own parts, such as the name tag.
		super.render(tornado, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(VerzikTornadoEntity entity) {
		return TEXTURE;
	}
}
