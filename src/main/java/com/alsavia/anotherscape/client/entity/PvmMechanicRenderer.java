/*
 * Draws a boss-mechanic marker as either an animated NPC mesh or, with no mesh, a scaled block
 * state, then overlays a coloured line outline whose colour and shape depend on cueKind. The name
 * tag is drawn as usual, with a second cue line stacked above it when the cue text is not blank.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.entity.PvmMechanicEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class PvmMechanicRenderer extends EntityRenderer<PvmMechanicEntity> {
    private final BlockRenderDispatcher blocks;

    public PvmMechanicRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(PvmMechanicEntity entity, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // An empty mesh asset name selects the block-state fallback.
        boolean hasMesh = !entity.meshAsset().isEmpty();
        if (hasMesh) {
            OsrsNpcRenderer.renderStandaloneMesh(
                    entity.meshAsset(), yaw, entity.tickCount + partialTick, 1.0f, pose, buffers, light);
        } else {
            // Scaling a 0..1 block by 1.4 spans 0..1.4; shifting by -0.7 centres it, giving
            // -0.7..0.7 around the entity.
            pose.translate(-0.7, 0.0, -0.7);
            pose.scale(1.4f, 1.4f, 1.4f);
            this.blocks.renderSingleBlock(entity.visual(), pose, buffers,
                    light, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
        // A fresh pose keeps the mesh or block transforms off the outline.
        pose.pushPose();
        int kind = entity.cueKind();
        // Colours by cueKind: 1 is red (1, 0.30, 0.25), 2 is green (0.25, 1, 0.25), 3 is lilac
        // (0.95, 0.80, 1) and any other value is gold (0.95, 0.80, 0.25).
        float red = kind == 1 ? 1.0f : kind == 2 ? 0.25f : 0.95f;
        float green = kind == 1 ? 0.30f : kind == 2 ? 1.0f : 0.80f;
        float blue = kind == 3 ? 1.0f : 0.25f;
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        // Only kind 0 without a mesh gets a tall 1.5 box turned 45 degrees around the block; every
        // other case gets a flat 0.06 ring on the ground.
        if (kind == 0 && !hasMesh) {
            pose.mulPose(Axis.YP.rotationDegrees(45.0f));
        }
        double height = kind == 0 && !hasMesh ? 1.5 : 0.06;
        LevelRenderer.renderLineBox(pose, lines, new AABB(-0.85, 0.04, -0.85, 0.85, height, 0.85),
                red, green, blue, 1.0f);
        // Kind 1 adds two thin 2-block bars, turned 45 degrees, forming an X on the ground.
        if (kind == 1) {
            pose.mulPose(Axis.YP.rotationDegrees(45.0f));
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(-1.0, 0.05, -0.03, 1.0, 0.07, 0.03), red, green, blue, 1.0f);
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(-0.03, 0.05, -1.0, 0.03, 0.07, 1.0), red, green, blue, 1.0f);
        }
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    protected void renderNameTag(PvmMechanicEntity entity, net.minecraft.network.chat.Component name,
            PoseStack pose, MultiBufferSource buffers, int light, float partialTick) {
        super.renderNameTag(entity, name, pose, buffers, light, partialTick);
        // The cue tag sits 0.30 above the name and is red for kind 1, green for kind 2 and gold
        // otherwise, so kind 3 gets gold text despite its lilac outline.
        if (!entity.cue().isBlank()) {
            pose.pushPose();
            pose.translate(0.0, 0.30, 0.0);
            super.renderNameTag(entity, Component.literal(entity.cue())
                    .withStyle(entity.cueKind() == 1 ? ChatFormatting.RED : entity.cueKind() == 2
                            ? ChatFormatting.GREEN : ChatFormatting.GOLD),
                    pose, buffers, light, partialTick);
            pose.popPose();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(PvmMechanicEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
