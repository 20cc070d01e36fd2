/*
 * Draws one upright fire quad for a burning, visible entity, turned toward the camera around the
 * vertical axis only. The quad size comes from the entity box, clamped between fixed limits and
 * multiplied by the caller's visual scale. NPCs that use player-relative size get a further cap
 * from their own box width and relative height. The quad alternates between the two vanilla fire
 * sprites and is written with full colour and a fixed light value.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.entity.NpcModelVisuals;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

final class SmallNpcFireRenderer {
    /**
     * Fractions of the box size, and the clamp limits applied before visualScale.
     */
    private static final float WIDTH_RATIO = 0.6F;
    private static final float HEIGHT_RATIO = 0.66F;
    private static final float MIN_WIDTH = 1.05F;
    private static final float MAX_WIDTH = 1.95F;
    private static final float MIN_HEIGHT = 1.35F;
    private static final float MAX_HEIGHT = 2.85F;

    private SmallNpcFireRenderer() {}

    static void render(Entity entity, PoseStack poseStack, MultiBufferSource buffer, Quaternionf cameraOrientation,
                       float visualScale) {
        if (!entity.isOnFire() || entity.isInvisible()) return;
        var front = ModelBakery.FIRE_0.sprite();
        var back = ModelBakery.FIRE_1.sprite();
        // Ticks 0 and 1 of every four use FIRE_0 and ticks 2 and 3 use FIRE_1.
        TextureAtlasSprite sprite = entity.tickCount % 4 < 2 ? front : back;
        // Only the camera's rotation about Y is kept, so the flame faces the viewer but never
        // tilts.
        Quaternionf horizontalCamera = Mth.rotationAroundAxis(Mth.Y_AXIS, cameraOrientation, new Quaternionf());
        poseStack.pushPose();
        poseStack.mulPose(horizontalCamera);
        VertexConsumer consumer = buffer.getBuffer(Sheets.cutoutBlockSheet());
        PoseStack.Pose pose = poseStack.last();
        // A box 1.0 wide gives 0.6, which is raised to 1.05; a box 4.0 wide gives 2.4, which is
        // cut to 1.95; the result is then multiplied by visualScale.
        float width = Mth.clamp(entity.getBbWidth() * WIDTH_RATIO, MIN_WIDTH, MAX_WIDTH) * visualScale;
        float height = Mth.clamp(entity.getBbHeight() * HEIGHT_RATIO, MIN_HEIGHT, MAX_HEIGHT) * visualScale;
        // These caps apply after visualScale, so for player-relative NPCs they are not scaled
        // again.
        if (entity instanceof OsrsNpcEntity osrsNpc && NpcModelVisuals.usesPlayerRelativeSize(osrsNpc)) {
            width = Math.min(width, Math.max(0.15F, entity.getBbWidth() * 0.9F));
            height = Math.min(height, NpcModelVisuals.playerRelativeHeight(osrsNpc) * 0.9F);
        }
        float halfWidth = width * 0.5F;
        // Corners go bottom-left, bottom-right, top-right, top-left, with V1 at the bottom so the
        // sprite stands upright.
        fireVertex(pose, consumer, -halfWidth, 0.0F, 0.0F, sprite.getU1(), sprite.getV1());
        fireVertex(pose, consumer, halfWidth, 0.0F, 0.0F, sprite.getU0(), sprite.getV1());
        fireVertex(pose, consumer, halfWidth, height, 0.0F, sprite.getU0(), sprite.getV0());
        fireVertex(pose, consumer, -halfWidth, height, 0.0F, sprite.getU1(), sprite.getV0());
        poseStack.popPose();
    }

    private static void fireVertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z,
                                   float u, float v) {
        // Every vertex gets white colour, overlay coordinates (0, 10), light 240 whatever the
        // world light, and an upward normal.
        consumer.addVertex(pose, x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setUv1(0, 10)
                .setLight(240)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
