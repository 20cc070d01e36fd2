/*
 * Draws a short floating effect above entities on the client. start records an entity id with the
 * current level and game tick. Each level render at the after-particles stage walks the recorded
 * effects and drops any that have expired, belong to another level, or whose entity can no longer
 * be found. It draws the rest above the entity's head, trying the standalone mesh first and
 * falling back to a camera-facing textured quad when that call returns false. All state lives in
 * one static map keyed by entity id.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.client.entity.OsrsNpcRenderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class HighAlchemyEffectRenderer {
    private static final String MESH_ASSET = "leagues_high_alchemy";
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "anotherscape", "textures/effect/leagues_high_alchemy.png");
    /**
     * Lifetime in ticks: the pop-in takes the first 4 ticks and the fade-out the last 5 (see the
     * scale maths in onRenderLevel).
     */
    private static final float DURATION_TICKS = 20.0F;
    /**
     * Active effects by entity id; a second start for the same id replaces the first and restarts
     * its clock.
     */
    private static final Map<Integer, Effect> EFFECTS = new HashMap<>();

    private HighAlchemyEffectRenderer() {}

    /**
     * Does nothing without a loaded level; the level is stored so an effect begun in one level is
     * dropped instead of drawn in the next.
     */
    public static void start(int entityId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            EFFECTS.put(entityId, new Effect(minecraft.level, minecraft.level.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || EFFECTS.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long gameTime = level.getGameTime();
        Vec3 cameraPosition = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        Iterator<Map.Entry<Integer, Effect>> iterator = EFFECTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Effect> entry = iterator.next();
            Effect effect = entry.getValue();
            // Whole ticks since the start plus the partial tick give a smooth age, e.g. started at
            // tick 100, now tick 103 with partial 0.5 gives 3.5.
            float age = (gameTime - effect.startedAtTick()) + partialTick;

            // The level is compared by reference, so a level change discards old effects; removing
            // through the iterator lets entries go while the map is being walked.
            if (effect.level() != level || age >= DURATION_TICKS) {
                iterator.remove();
                continue;
            }

            Entity caster = level.getEntity(entry.getKey());
            if (caster == null) {
                iterator.remove();
                continue;
            }

            // pop rises from 0 to 1 over the first 4 ticks and fade falls from 1 to 0 over the
            // last 5; at age 2 meshScale is about 0.55 × 0.5 × 1 × 1.024 ≈ 0.28, and at age 17.5
            // the factor sqrt(0.5) ≈ 0.71 shrinks it, more slowly than fade alone would.
            float pop = Mth.clamp(age / 4.0F, 0.0F, 1.0F);
            float fade = Mth.clamp((DURATION_TICKS - age) / 5.0F, 0.0F, 1.0F);
            float pulse = 1.0F + 0.04F * Mth.sin(age * 0.32F);
            float meshScale = 0.55F * pop * Mth.sqrt(fade) * pulse;
            Vec3 position = effectPosition(caster, partialTick, age);

            // Each effect gets its own pushed pose so its translation and the fallback's rotations
            // do not carry into the next; the world position is made camera-relative by
            // subtracting the camera position.
            poseStack.pushPose();
            poseStack.translate(
                    position.x - cameraPosition.x,
                    position.y - cameraPosition.y,
                    position.z - cameraPosition.z);

            // The first angle starts opposite the caster's yaw and turns 4 degrees per tick, the
            // third sways by up to 3 degrees; a false return means no mesh was drawn.
            boolean renderedMesh = OsrsNpcRenderer.renderCenteredStandaloneMesh(
                    MESH_ASSET,
                    -caster.getYRot() + age * 4.0F,
                    0.0F,
                    Mth.sin(age * 0.22F) * 3.0F,
                    meshScale,
                    poseStack,
                    buffers,
                    LightTexture.FULL_BRIGHT);
            if (!renderedMesh) {
                renderFallbackBillboard(minecraft, poseStack, buffers, age, pop, fade);
            }
            poseStack.popPose();
        }
        // Flushes everything queued into the buffer source during this pass so it is drawn at this
        // stage.
        buffers.endBatch();
    }

    /**
     * Places the effect 0.75 blocks above the top of the entity's bounding box, interpolated by
     * partial tick and bobbing up and down by up to 0.06.
     */
    private static Vec3 effectPosition(Entity caster, float partialTick, float age) {
        float bob = Mth.sin(age * 0.25F) * 0.06F;
        return caster.getPosition(partialTick)
                .add(0.0, caster.getBbHeight() + 0.75 + bob, 0.0);
    }

    /**
     * Turns the quad toward the camera, flips it about Y, tilts it by up to 4 degrees and scales
     * it between 0.54 and 0.90 times pop and sqrt(fade), then emits a unit square centred on the
     * origin.
     */
    private static void renderFallbackBillboard(
            Minecraft minecraft,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            float age,
            float pop,
            float fade) {
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.sin(age * 0.22F) * 4.0F));
        float scale = (0.72F + 0.18F * Mth.sin(age * 0.32F)) * pop * Mth.sqrt(fade);
        poseStack.scale(scale, scale, scale);

        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        // v runs from 1 on the bottom edge to 0 on the top so the texture appears upright; every
        // corner's alpha follows fade.
        vertex(consumer, pose, -0.5F, -0.5F, 0.0F, 0.0F, 1.0F, fade);
        vertex(consumer, pose, 0.5F, -0.5F, 0.0F, 1.0F, 1.0F, fade);
        vertex(consumer, pose, 0.5F, 0.5F, 0.0F, 1.0F, 0.0F, fade);
        vertex(consumer, pose, -0.5F, 0.5F, 0.0F, 0.0F, 0.0F, fade);
    }

    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            float alpha) {
        // White colour leaves the texture's own colours unchanged, and full brightness ignores
        // world lighting.
        consumer.addVertex(pose, x, y, z)
                .setColor(1.0F, 1.0F, 1.0F, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    private record Effect(ClientLevel level, long startedAtTick) {}
}
