/*
 * Renders a sailing boat by drawing its hull and each installed facility model through
 * OsrsMapAssetRenderer, all inside one pose that is turned by the entity yaw, stretched
 * horizontally and tilted while the boat is hurt. Hull, keel and trim go through draw, which hands
 * the part renderer an anchor object and a ground-anchor flag. Helm, mast, sail, flag, cargo,
 * brazier and utility slots go through mounted, which moves to a SailingBoatLayout position and
 * passes a pivot, yaw and animation value. The water mask is drawn last, and the pose is popped
 * before super.render, so the base renderer sees the unrotated pose.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.client.map.OsrsMapAssetRenderer;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.SailingBoatKind;
import com.alsavia.anotherscape.entity.SailingBoatLayout;
import com.alsavia.anotherscape.entity.SailingFacility;
import com.alsavia.anotherscape.entity.SailingPart;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SailingBoatRenderer<T extends SailingBoatEntity> extends EntityRenderer<T> {
    public SailingBoatRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Base shadow size, set once for every boat kind.
        shadowRadius = 1.2F;
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
        // The box is grown by 2 blocks sideways and 11 upward, so tall masts and sails that reach
        // past the entity box still render while the box itself is off screen.
        return entity.shouldRender(x, y, z) && frustum.isVisible(entity.getBoundingBox().inflate(2.0D, 11.0D, 2.0D));
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight) {
        SailingBoatKind kind = entity.kind();
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        // Only x and z are scaled by 1.25, and every part drawn below, including the water mask,
        // inherits this scale.
        pose.scale(1.25F, 1.0F, 1.25F);
        // Hurt shake: the tilt is sin(t)*t*damage/10*hurtDir degrees; with hurtTime 10,
        // partialTick 0 and damage 5 that is sin(10)*5, about -2.7 degrees times the hurt
        // direction, and no tilt is applied once t reaches 0.
        float shakeTicks = (float) entity.getHurtTime() - partialTick;
        if (shakeTicks > 0.0F) {
            float shakeAmount = Math.max(0.0F, entity.getDamage() - partialTick);
            pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(shakeTicks) * shakeTicks * shakeAmount / 10.0F * entity.getHurtDir()));
        }
        // Uses the installed hull part if there is one, otherwise the kind's default hull; this id
        // is also the anchor for trim and the water mask.
        int hull = entity.has(SailingFacility.HULL) ? entity.part(SailingFacility.HULL).object(kind) : kind.hullObject;
        draw(hull, hull, 0.0D, 0.0D, 0.0D, 0.0F, true, -1.0F, pose, buffer, packedLight);
        // A keel that is integrated into the hull model is not drawn separately; a loose keel sits
        // 0.1875 below the hull and is not ground-anchored.
        if (entity.has(SailingFacility.KEEL) && !entity.part(SailingFacility.KEEL).integrated()) {
            int keelObject = entity.part(SailingFacility.KEEL).object(kind);
            draw(keelObject, keelObject, 0.0D, -0.1875D, 0.0D, 0.0F, false, -1.0F, pose, buffer, packedLight);
        }
        if (entity.has(SailingFacility.TRIM)) {
            draw(entity.part(SailingFacility.TRIM).object(kind), hull, 0.0D, 0.0D, 0.0D, 0.0F, true, -1.0F,
                    pose, buffer, packedLight);
        }
        if (entity.has(SailingFacility.HELM)) {
            int object = entity.part(SailingFacility.HELM).object(kind);
            mounted(object, entity, SailingFacility.HELM, -1.0F, pose, buffer, packedLight);
        }
        // A mast is drawn whenever a sail is installed, even with no mast part, falling back to
        // the kind's default mast object.
        if (entity.hasInstalledSail() || entity.has(SailingFacility.MAST)) {
            int mast = entity.has(SailingFacility.MAST)
                    ? entity.part(SailingFacility.MAST).object(kind)
                    : kind.mastObject;
            mounted(mast, entity, SailingFacility.MAST, -1.0F, pose, buffer, packedLight);
            // The sail is drawn only while raised, and it gets animation value 0 where the static
            // parts above pass -1.
            if (entity.isSailRaised()) {
                int sail = entity.part(SailingFacility.SAIL).object(kind);
                mounted(sail, entity, SailingFacility.SAIL, 0.0F, pose, buffer, packedLight);
            }
        }
        if (entity.has(SailingFacility.FLAG)) {
            int flag = entity.part(SailingFacility.FLAG).object(kind);
            mounted(flag, entity, SailingFacility.FLAG, -1.0F, pose, buffer, packedLight);
        }
        if (entity.hasInstalledChest()) {
            int cargo = entity.part(SailingFacility.CARGO).object(kind);
            mounted(cargo, entity, SailingFacility.CARGO, -1.0F, pose, buffer, packedLight);
        }
        if (entity.has(SailingFacility.BRAZIER)) {
            int brazier = entity.part(SailingFacility.BRAZIER).object(kind);
            mounted(brazier, entity, SailingFacility.BRAZIER, 0.0F, pose, buffer, packedLight);
        }
        // Utility fittings are the installed-part keys that start with "utility_"; every other key
        // is handled by the fixed facilities above.
        for (Map.Entry<String, SailingPart> installed : entity.installedParts().entrySet()) {
            if (!installed.getKey().startsWith("utility_")) continue;
            // substring(8) drops the "utility_" prefix, so "utility_3" gives slot 3; a non-numeric
            // suffix throws NumberFormatException here.
            int slot = Integer.parseInt(installed.getKey().substring(8));
            SailingPart part = installed.getValue();
            Vec3 point = SailingBoatLayout.modelPosition(SailingBoatLayout.fitting(kind, slot, entity.deckY(), part.facility()));
            int utilityObject = part.object(kind);
            boolean outboard = SailingBoatLayout.outboard(part.facility());
            if (part.facility() == SailingFacility.TRAWLING && kind == SailingBoatKind.SLOOP && slot % 2 == 0) {
                // Even-slot trawling nets on a sloop use a dedicated model variant per tier.
                utilityObject = 59763 + part.tier();
            }
            // Outboard fittings turn -90 degrees in even slots and 90 in odd slots, so the two
            // parities face opposite ways; inboard fittings keep yaw 0.
            float utilityYaw = outboard ? (slot % 2 == 0 ? -90 : 90) : 0.0F;
            // Trawling nets get animation value 20 when deployed and 0 when stowed; every other
            // utility passes -1.
            mounted(utilityObject, point, utilityYaw,
                    SailingBoatLayout.nativePivot(kind, part.facility()),
                    part.facility() == SailingFacility.TRAWLING ? (entity.netsDeployed() ? 20.0F : 0.0F) : -1.0F,
                    pose, buffer, packedLight);
        }
        // The water mask is skipped while the boat is under water; it is placed from the hull id
        // and the deck height.
        if (!entity.isUnderWater()) {
            OsrsMapAssetRenderer.renderSailingWaterMask(hull, entity.deckY(), pose, buffer);
        }
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffer, packedLight);
    }

    /**
     * Places a fixed facility at its core layout position for the boat's kind and deck height,
     * with yaw 0 and the facility's own pivot.
     */
    private static void mounted(int object, SailingBoatEntity entity, SailingFacility facility, float animationTicks,
                                PoseStack pose, MultiBufferSource buffer, int light) {
        mounted(object, SailingBoatLayout.modelPosition(SailingBoatLayout.core(entity.kind(), facility, entity.deckY())),
                0.0F, SailingBoatLayout.nativePivot(entity.kind(), facility), animationTicks, pose, buffer, light);
    }
    /**
     * Each model gets its own push and pop, so one part's translation never carries into the next.
     */
    private static void mounted(int object, Vec3 offset, float yaw, Vec3 pivot, float animationTicks, PoseStack pose, MultiBufferSource buffer, int light) {
        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        OsrsMapAssetRenderer.renderSailingMounted(object, animationTicks, yaw, pivot, pose, buffer, light);
        pose.popPose();
    }

    /**
     * Like mounted, but it calls the part renderer with an anchor object and a ground-anchor flag
     * instead of a pivot.
     */
    private static void draw(int object, int anchor, double x, double y, double z, float yaw, boolean groundAnchor,
                             float animationTicks, PoseStack pose, MultiBufferSource buffer, int light) {
        pose.pushPose();
        pose.translate(x, y, z);
        OsrsMapAssetRenderer.renderSailingPart(object, anchor, animationTicks, yaw, groundAnchor, pose, buffer, light);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // Boat models are drawn through the block texture atlas.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
