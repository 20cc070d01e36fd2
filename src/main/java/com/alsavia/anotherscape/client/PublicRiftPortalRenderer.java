/*
 * Renders a rift portal entity as an upright ellipse: a swirling textured vortex on both faces,
 * layered rings, a band of rotating sigils and, while pulsing, an extra white ring. Every element
 * is built from quads on the XY plane in the entity's rotated pose. Each is coloured by the portal
 * theme and dimmed when the portal isn't active. Time comes from tickCount plus the partial tick,
 * so rotations and swirls animate smoothly between ticks. All vertices are full-bright, so the
 * portal ignores the packed light passed in.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.rift.PublicRiftPortalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PublicRiftPortalRenderer extends EntityRenderer<PublicRiftPortalEntity> {
    private static final ResourceLocation VORTEX =
            ResourceLocation.withDefaultNamespace("textures/environment/end_sky.png");

    public PublicRiftPortalRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow is drawn under the portal.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(PublicRiftPortalEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Ticks plus the fraction into the next tick; this is the clock for every animated angle.
        float time = entity.tickCount + partialTick;
        float pulse = entity.getPulse(partialTick);
        // Inactive portals are drawn at 55% brightness or alpha rather than hidden.
        float active = entity.isActive() ? 1.0F : 0.55F;
        // One colour per theme; the switch has no default, so a theme without a case here stops
        // this from compiling.
        int color = switch (entity.getTheme()) {
            case DEMONS -> 0xFF6238;
            case CAVES -> 0xA578FF;
            case GOBLINS -> 0x79F797;
        };

        poseStack.pushPose();
        // The frame is authored on an XY plane; rotate it to the portal's yaw while keeping
        // authored "up" vertical.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        // Lifts the ellipse so its centre is 3.5 blocks up; with RADIUS_Y 3.06 its lower edge sits
        // 0.44 above the entity origin.
        poseStack.translate(0.0D, 3.5D, 0.0D);
        VertexConsumer translucent = buffer.getBuffer(RenderType.entityTranslucent(VORTEX));
        // Drawn once per face, side -1 and 1, so the vortex shows from both sides of the portal.
        for (int side : new int[]{-1, 1}) {
            renderVortex(translucent, poseStack.last(), time, active, pulse, color, side);
        }
        VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucent(BEAM));
        // Each ring set is stacked at growing offsets out from its face (0.065, then 0.012 to
        // 0.045 more), so later layers sit in front of earlier ones from either viewpoint.
        for (int side : new int[]{-1, 1}) {
            float depth = side * 0.065F;
            // A dark rim wider than the vortex, then a thin band in theme colour at the vortex
            // edge.
            renderRing(glow, poseStack.last(), 1.015F, 1.120F, depth, 0.0F, 0x22202D, 1.0F, false);
            renderRing(glow, poseStack.last(), 0.985F, 1.025F, depth + side * 0.012F, 0.0F, color, active, false);
            // The gapped outer ring turns one way at 0.008 radians per tick; the inner cream ring
            // turns the other way twice as fast and its alpha rises from 0.55 to 0.85 with the
            // pulse.
            renderRing(glow, poseStack.last(), 1.100F, 1.120F, depth + side * 0.014F, -time * 0.008F,
                    color, 0.7F * active, true);
            renderRing(glow, poseStack.last(), 0.920F, 0.937F, depth + side * 0.018F, time * 0.016F,
                    0xFFF2D7, (0.55F + 0.30F * pulse) * active, true);
            renderSigils(glow, poseStack, time, color, active, depth + side * 0.030F);
            if (pulse > 0.0F) {
                // The activation ring grows as pulse falls: pulse 1 gives radius 0.25 and pulse
                // 0.5 gives 0.61. Its alpha also falls with pulse, so it fades out before reaching
                // 0.97.
                float activation = 0.25F + (1.0F - pulse) * 0.72F;
                renderRing(glow, poseStack.last(), activation, activation + 0.040F,
                        depth + side * 0.045F, 0.0F, 0xFFFFFF, pulse * 0.80F, false);
            }
        }
        poseStack.popPose();
        // Called after popPose so the base renderer gets the pose stack back unchanged.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(PublicRiftPortalEntity entity) {
        return VORTEX;
    }

    /**
     * Splits the filled ellipse into 8 concentric bands of 64 segments, one quad per cell, with
     * radius as a 0-to-1 fraction of RADIUS_X and RADIUS_Y.
     */
    private static void renderVortex(VertexConsumer consumer, PoseStack.Pose pose, float time,
                                     float active, float pulse, int color, int side) {
        int rings = 8;
        int segments = 64;
        for (int ring = 0; ring < rings; ring++) {
            float r0 = ring / (float) rings;
            float r1 = (ring + 1) / (float) rings;
            for (int segment = 0; segment < segments; segment++) {
                float a0 = TAU * segment / segments;
                float a1 = TAU * (segment + 1) / segments;
                vortexVertex(consumer, pose, r0, a0, time, active, pulse, color, side);
                vortexVertex(consumer, pose, r1, a0, time, active, pulse, color, side);
                vortexVertex(consumer, pose, r1, a1, time, active, pulse, color, side);
                vortexVertex(consumer, pose, r0, a1, time, active, pulse, color, side);
            }
        }
    }

    private static void vortexVertex(VertexConsumer consumer, PoseStack.Pose pose, float radius, float angle,
                                     float time, float active, float pulse, int color, int side) {
        // A sine wave running along angle and radius and drifting with time, giving streaks that
        // spiral outward.
        float filaments = Mth.sin(angle * 3.0F - radius * 12.0F + time * 0.065F);
        // Here depth is a brightness factor, not a z offset: radius 0 gives 0.14 plus a quarter of
        // the pulse, and radius 1 with a zero filament gives 0.69.
        float depth = 0.14F + radius * 0.55F + filaments * radius * 0.18F + pulse * 0.25F;
        float brightness = depth * active;
        // Texture coordinates turn with time and twist further with radius while the geometry
        // stays still, so the end-sky texture appears to swirl; the 0.49 keeps them inside a
        // circle of the texture.
        float swirl = angle + time * 0.008F + radius * 1.5F;
        float x = Mth.cos(angle) * RADIUS_X * radius;
        float y = Mth.sin(angle) * RADIUS_Y * radius;
        float u = 0.5F + Mth.cos(swirl) * radius * 0.49F;
        float v = 0.5F + Mth.sin(swirl) * radius * 0.49F;
        // Theme channels are multiplied by brightness, so the vortex fades by darkening while
        // alpha stays fully opaque.
        vertex(consumer, pose, x, y, side * 0.025F, u, v,
                ((color >> 16) & 255) / 255.0F * brightness,
                ((color >> 8) & 255) / 255.0F * brightness,
                (color & 255) / 255.0F * brightness,
                1.0F);
    }

    private static void renderRing(VertexConsumer consumer, PoseStack.Pose pose, float inner, float outer,
                                   float depth, float phase, int color, float alpha, boolean broken) {
        int segments = 64;
        for (int segment = 0; segment < segments; segment++) {
            // For broken rings, segments 0 and 1 of each group of 8 are skipped, leaving 48 of 64
            // drawn with eight gaps.
            if (broken && segment % 8 < 2) {
                continue;
            }
            // Phase rotates the whole ring; inner and outer scale the same ellipse, so band width
            // grows with each axis.
            float a0 = TAU * segment / segments + phase;
            float a1 = TAU * (segment + 1) / segments + phase;
            coloredVertex(consumer, pose, Mth.cos(a0) * RADIUS_X * inner, Mth.sin(a0) * RADIUS_Y * inner,
                    depth, color, alpha);
            coloredVertex(consumer, pose, Mth.cos(a0) * RADIUS_X * outer, Mth.sin(a0) * RADIUS_Y * outer,
                    depth, color, alpha);
            coloredVertex(consumer, pose, Mth.cos(a1) * RADIUS_X * outer, Mth.sin(a1) * RADIUS_Y * outer,
                    depth, color, alpha);
            coloredVertex(consumer, pose, Mth.cos(a1) * RADIUS_X * inner, Mth.sin(a1) * RADIUS_Y * inner,
                    depth, color, alpha);
        }
    }

    /**
     * Takes the full PoseStack rather than a pose because each of the 12 marks pushes its own
     * translation and rotation.
     */
    private static void renderSigils(VertexConsumer consumer, PoseStack poseStack, float time,
                                     int color, float active, float depth) {
        int marks = 12;
        for (int mark = 0; mark < marks; mark++) {
            // Marks are 30 degrees apart, and the whole band drifts at 0.004 radians per tick.
            float angle = mark * TAU / marks + time * 0.004F;
            float radius = 1.055F;
            poseStack.pushPose();
            poseStack.translate(Mth.cos(angle) * RADIUS_X * radius, Mth.sin(angle) * RADIUS_Y * radius, depth);
            // Rotating by the mark's angle turns each diamond radially; the push and pop around it
            // stop rotations adding up across marks.
            poseStack.mulPose(Axis.ZP.rotation(angle));
            // Four strokes trace a diamond 0.16 wide and 0.26 tall; even-numbered marks add a
            // white bar across it.
            stroke(consumer, poseStack.last(), -0.080F, 0.0F, 0.0F, 0.130F, color, active);
            stroke(consumer, poseStack.last(), 0.0F, 0.130F, 0.080F, 0.0F, color, active);
            stroke(consumer, poseStack.last(), 0.080F, 0.0F, 0.0F, -0.130F, color, active);
            stroke(consumer, poseStack.last(), 0.0F, -0.130F, -0.080F, 0.0F, color, active);
            if (mark % 2 == 0) {
                stroke(consumer, poseStack.last(), -0.120F, 0.0F, 0.120F, 0.0F, 0xFFFFFF, active);
            }
            poseStack.popPose();
        }
    }

    private static void stroke(VertexConsumer consumer, PoseStack.Pose pose, float x0, float y0,
                               float x1, float y1, int color, float alpha) {
        // The unit perpendicular scaled to 0.014 on each side makes every stroke a 0.028-wide quad
        // between its endpoints.
        float length = Mth.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
        float px = -(y1 - y0) / length * 0.014F;
        float py = (x1 - x0) / length * 0.014F;
        coloredVertex(consumer, pose, x0 + px, y0 + py, 0.0F, color, alpha);
        coloredVertex(consumer, pose, x1 + px, y1 + py, 0.0F, color, alpha);
        coloredVertex(consumer, pose, x1 - px, y1 - py, 0.0F, color, alpha);
        coloredVertex(consumer, pose, x0 - px, y0 - py, 0.0F, color, alpha);
    }

    private static void coloredVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y,
                                      float z, int color, float alpha) {
        // UV is pinned to the texture centre for all four corners, so every corner samples the
        // same texel of the bound texture, which tints the flat vertex colour.
        vertex(consumer, pose, x, y, z, 0.5F, 0.5F,
                ((color >> 16) & 255) / 255.0F,
                ((color >> 8) & 255) / 255.0F,
                (color & 255) / 255.0F,
                alpha);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y,
                               float z, float u, float v, float red, float green, float blue, float alpha) {
        // Uses the same full-bright packed light as the vortex vertices, and the normal faces +z
        // of the current pose.
        consumer.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15_728_880)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    private static final ResourceLocation BEAM =
            ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");
    private static final int SEGMENTS = 64;
    private static final float TAU = (float) (Math.PI * 2.0D);
    private static final float RADIUS_X = 2.64F;
    private static final float RADIUS_Y = 3.06F;
}
