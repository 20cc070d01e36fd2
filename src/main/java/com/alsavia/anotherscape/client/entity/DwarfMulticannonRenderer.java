/*
 * Renders a dwarf multicannon in one of two forms, a mounted sailing part or a standalone map
 * object, both turning their top toward the interpolated yaw. The name tag is replaced with the
 * remaining ammo count, coloured red when empty and shown only within 32 blocks.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.client.map.OsrsMapAssetRenderer;
import com.alsavia.anotherscape.entity.DwarfMulticannonEntity;
import com.alsavia.anotherscape.entity.SailingBoatKind;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class DwarfMulticannonRenderer extends EntityRenderer<DwarfMulticannonEntity> {
    private static final float MODEL_SCALE = 0.27f;
    private static final float ROTATING_TOP_MINIMUM_HEIGHT = 3.2f;

    public DwarfMulticannonRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.8f;
    }

    @Override
    public void render(DwarfMulticannonEntity cannon, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // rotLerp takes the shortest way round, so going from 350 to 10 degrees passes through 0
        // instead of sweeping back across 180.
        float topYaw = Mth.rotLerp(partialTick, cannon.yRotO, cannon.getYRot());
        // The sailing form is stretched 1.25 on X and Z only, and its model is the sailing part's
        // object for the skiff boat kind.
        if (cannon.isSailingCannon()) {
            pose.pushPose();
            pose.scale(1.25f, 1.0f, 1.25f);
            int model = cannon.sailingPart().object(SailingBoatKind.SKIFF);
            OsrsMapAssetRenderer.renderSailingMounted(model, -1.0f, topYaw, null, pose, buffers, light);
            pose.popPose();
        } else {
            // The ground form passes topYaw as the rotating-top angle and
            // ROTATING_TOP_MINIMUM_HEIGHT on to the asset renderer, with the tick clock driving
            // animation.
            OsrsMapAssetRenderer.renderStandaloneObjectWithRotatingTop(
                    6,
                    10,
                    cannon.tickCount + partialTick,
                    topYaw,
                    MODEL_SCALE,
                    false,
                    ROTATING_TOP_MINIMUM_HEIGHT,
                    pose,
                    buffers,
                    light);
        }
        super.render(cannon, yaw, partialTick, pose, buffers, light);
    }

    @Override
    protected boolean shouldShowName(DwarfMulticannonEntity cannon) {
        // Compares squared distance with 32² = 1024 so no square root is needed; hidden cannons
        // and the hide-names setting suppress the tag.
        return Minecraft.renderNames()
                && !cannon.isInvisible()
                && this.entityRenderDispatcher.distanceToSqr(cannon) <= 32.0 * 32.0;
    }

    @Override
    protected void renderNameTag(DwarfMulticannonEntity cannon, net.minecraft.network.chat.Component displayName,
            PoseStack pose, MultiBufferSource buffers, int light, float partialTick) {
        // The entity's display name is discarded; the tag shows only the ammo number, red at 0 and
        // white otherwise.
        int ammo = cannon.remainingAmmo();
        super.renderNameTag(cannon, Component.literal(Integer.toString(ammo))
                .withStyle(ammo == 0 ? ChatFormatting.RED : ChatFormatting.WHITE),
                pose, buffers, light, partialTick);
    }

    @Override
    public ResourceLocation getTextureLocation(DwarfMulticannonEntity cannon) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
