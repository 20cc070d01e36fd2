/*
 * Draws a protection-prayer icon as a camera-facing, full-bright quad above players after they
 * render, and offers the same drawing path for mobs at a chosen height and scale. The player path
 * looks up the prayer and a correctness flag by UUID through PrayerClient. When the flag is set,
 * it rings the icon with eight green copies drawn before the white one.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class ProtectionPrayerOverheadRenderer {
    private ProtectionPrayerOverheadRenderer() {
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        ProtectionPrayerIcons.Icon icon =
                ProtectionPrayerIcons.icon(PrayerClient.protectionPrayer(player.getUUID()));
        // Checked after the icon lookup, so an invisible player with an active prayer shows no
        // icon either.
        if (icon == null || player.isInvisible()) {
            return;
        }
        // The icon sits 0.65 blocks above the top of the player's hitbox; a player 1.8 tall gets
        // it at 2.45.
        render(icon, PrayerClient.protectionPrayerCorrect(player.getUUID()),
                player.getBbHeight() + 0.65D, 1.0F,
                event.getPoseStack(), event.getMultiBufferSource());
    }

    /** Renders a protection prayer icon for a mob at a caller-chosen
     * scale and height offset. Shares {@link #render} with the player path. */
    public static void renderMobPrayer(String prayerId, double height, float scale,
                                       PoseStack poseStack, MultiBufferSource bufferSource) {
        ProtectionPrayerIcons.Icon icon = ProtectionPrayerIcons.icon(prayerId);
        if (icon == null) {
            return;
        }
        // Mobs never get the green outline, whatever their prayer.
        render(icon, false, height, scale, poseStack, bufferSource);
    }

    private static void render(ProtectionPrayerIcons.Icon icon, boolean correct, double height, float scale,
                               PoseStack poseStack, MultiBufferSource bufferSource) {
        // Push and pop keep the billboard transforms out of the caller's pose stack.
        poseStack.pushPose();
        poseStack.translate(0.0D, height, 0.0D);
        // Rotating by the camera orientation turns the quad toward the viewer; the extra 180
        // degree yaw flips it so its front, not its back, faces the camera.
        poseStack.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        // Scales below 0.25 are raised to it, so a caller passing 0.1 still gets an icon a quarter
        // of full size.
        float safeScale = Math.max(0.25F, scale);
        poseStack.scale(safeScale, safeScale, safeScale);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(icon.texture()));
        PoseStack.Pose pose = poseStack.last();
        // The outline quads go into the buffer before the main quad, each shifted one
        // OUTLINE_OFFSET step, so the white icon covers their middles and only a green fringe
        // shows.
        if (correct) {
            for (int[] direction : OUTLINE_DIRECTIONS) {
                quad(consumer, pose, direction[0] * OUTLINE_OFFSET, direction[1] * OUTLINE_OFFSET,
                        53, 227, 90);
            }
        }
        quad(consumer, pose, 0.0F, 0.0F, 255, 255, 255);
        poseStack.popPose();
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, float offsetX, float offsetY,
                             int red, int green, int blue) {
        // Lower corners take v = 1 and upper corners v = 0, so the texture's top row lands at the
        // top of the quad.
        vertex(consumer, pose, -HALF_SIZE + offsetX, -HALF_SIZE + offsetY, 0.0F, 0.0F, 1.0F, red, green, blue);
        vertex(consumer, pose, HALF_SIZE + offsetX, -HALF_SIZE + offsetY, 0.0F, 1.0F, 1.0F, red, green, blue);
        vertex(consumer, pose, HALF_SIZE + offsetX, HALF_SIZE + offsetY, 0.0F, 1.0F, 0.0F, red, green, blue);
        vertex(consumer, pose, -HALF_SIZE + offsetX, HALF_SIZE + offsetY, 0.0F, 0.0F, 0.0F, red, green, blue);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int red, int green, int blue) {
        // Light 15_728_880 is the packed full-bright value, so the icon looks the same in dark and
        // lit places.
        consumer.addVertex(pose, x, y, z)
                .setColor(red, green, blue, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15_728_880)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Gives a 0.64 by 0.64 quad before scaling.
     */
    private static final float HALF_SIZE = 0.32F;
    private static final float OUTLINE_OFFSET = 0.045F;
    /**
     * All eight neighbours of the centre cell, so the outline covers sides and corners.
     */
    private static final int[][] OUTLINE_DIRECTIONS = {
            {-1, -1}, {0, -1}, {1, -1},
            {-1, 0}, {1, 0},
            {-1, 1}, {0, 1}, {1, 1}
    };
}
