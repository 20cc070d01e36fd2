/*
 * Client-only renderer that draws a portal entity as flat, tinted, textured quads in the plane the
 * portal faces, with no shadow. A normal portal is a one-block-wide stack of a bottom and a top
 * quad; a sword portal is five quads of the same two textures forming a larger shape. The texture
 * follows the portal's variant while active and a shared inactive texture otherwise, and the tint
 * follows the portal kind and active state.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.entity.PortalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PortalRenderer extends EntityRenderer<PortalEntity> {
    public PortalRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.0F;
    }

    @Override
    public void render(PortalEntity portal, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        Direction facing = portal.getFacingDirection();
        // The negative yaw turns the local XY plane to face the portal's direction; the -0.5 X
        // shift centres a quad spanning x 0..1 on the entity position.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(-0.5D, 0.0D, -0.015D);

        // Sword portals are always red, active portals blue or orange by isBluePortal, and
        // inactive ones white, which leaves the texture untinted.
        int color = portal.isSwordPortal() ? 0xFFFF2020
                : portal.isActive() ? (portal.isBluePortal() ? 0xFF0088FF : 0xFFFF8800)
                : 0xFFFFFFFF;
        // A packed light of 0 is replaced by 0xF000F0, full block and sky light, so the portal is
        // never drawn black.
        int light = packedLight == 0 ? 0xF000F0 : packedLight;
        // Units are blocks before the -0.5 shift: the crossbar quad from x -5 to 6 becomes
        // -5.5..5.5 and the blade from -1 to 2 becomes -1.5..1.5, both centred; the shape reaches
        // 14.25 blocks high.
        if (portal.isSwordPortal()) {
            renderQuad(buffer.getBuffer(RenderType.entityTranslucent(textureFor("bottom", portal))),
                    poseStack.last(), light, color, -1, 0, 2, 3.5F);
            renderQuad(buffer.getBuffer(RenderType.entityTranslucent(textureFor("top", portal))),
                    poseStack.last(), light, color, -1, 3.5F, 2, 7);
            renderQuad(buffer.getBuffer(RenderType.entityTranslucent(textureFor("top", portal))),
                    poseStack.last(), light, color, -5, 7, 6, 8);
            renderQuad(buffer.getBuffer(RenderType.entityTranslucent(textureFor("bottom", portal))),
                    poseStack.last(), light, color, -0.5F, 8, 1.5F, 13);
            renderQuad(buffer.getBuffer(RenderType.entityTranslucent(textureFor("top", portal))),
                    poseStack.last(), light, color, -1.5F, 13, 2.5F, 14.25F);
        } else {
            renderQuad(buffer.getBuffer(RenderType.entityTranslucent(textureFor("bottom", portal))),
                    poseStack.last(), light, color, 0, 0, 1, 1);
            renderQuad(buffer.getBuffer(RenderType.entityTranslucent(textureFor("top", portal))),
                    poseStack.last(), light, color, 0, 1, 1, 2);
        }

        poseStack.popPose();
        // The parent render runs after popPose, so its extras such as a name tag use the
        // untransformed pose.
        super.render(portal, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(PortalEntity portal) {
        // Generic callers get the bottom-half texture for the current state.
        return textureFor("bottom", portal);
    }

    /**
     * An inactive top half gives textures/entity/portals/portal_top_inactive.png in the
     * anotherscape namespace.
     */
    private static ResourceLocation textureFor(String half, PortalEntity portal) {
        String variant = portal.isActive() ? portal.getPortalVariant() : "inactive";
        return ResourceLocation.fromNamespaceAndPath("anotherscape",
                "textures/entity/portals/portal_" + half + "_" + variant + ".png");
    }

    private static void renderQuad(VertexConsumer consumer, PoseStack.Pose pose, int light, int argb,
                                   float x0, float y0, float x1, float y1) {
        // The alpha byte is ignored and every vertex gets alpha 1, so translucency comes only from
        // the texture.
        float red = ((argb >> 16) & 0xFF) / 255.0F;
        float green = ((argb >> 8) & 0xFF) / 255.0F;
        float blue = (argb & 0xFF) / 255.0F;
        // Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1) with v flipped, so the texture's top lands
        // at y1; each quad stretches the whole texture over its size, with a +Z local normal.
        consumer.addVertex(pose, x0, y0, 0).setColor(red, green, blue, 1)
                .setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, 0, 0, 1);
        consumer.addVertex(pose, x1, y0, 0).setColor(red, green, blue, 1)
                .setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, 0, 0, 1);
        consumer.addVertex(pose, x1, y1, 0).setColor(red, green, blue, 1)
                .setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, 0, 0, 1);
        consumer.addVertex(pose, x0, y1, 0).setColor(red, green, blue, 1)
                .setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, 0, 0, 1);
    }
}
