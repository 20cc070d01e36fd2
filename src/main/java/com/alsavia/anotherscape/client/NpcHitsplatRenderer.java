/*
 * Keeps recent damage hitsplats for each entity on the client and draws them as camera-facing
 * textured badges with a number label above the entity. Network payloads come in through accept,
 * which filters them against the settings and appends a hit to a Target keyed by entity UUID. Each
 * client tick advances a shared clock and drops targets with nothing left to show. At the
 * AFTER_LEVEL stage, render positions each remaining target, skips it if it is far away or hidden
 * behind blocks, and draws its visible slots. The clock and target map are shared by all three
 * methods and are wiped whenever the client level changes.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.combat.HitsplatPresentation;
import com.alsavia.anotherscape.combat.NpcHitsplatPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class NpcHitsplatRenderer {
    /**
     * Once this many entities have hitsplats, the earliest inserted target is evicted to make room
     * for a new one.
     */
    private static final int MAX_TARGETS = 128;
    private static final float BASE_SCALE = 0.027F;
    /**
     * Measured in scaled label units, so the real lift is this times the current scale: 20 × 0.027
     * = 0.54 blocks at close range.
     */
    private static final float ABOVE_MODEL_OFFSET = 20F;
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("anotherscape", "hitsplats");
    /**
     * These arrays are indexed by slot.slot(), so slot indices must stay in 0..3. Slot 0 is at the
     * centre and slot 1 is 38 units up, because negative y points up after the flipped scale.
     * Slots 2 and 3 sit 36 units to either side at half that height.
     */
    private static final float[] OFFSET_X = {0F, 0F, -36F, 36F};
    private static final float[] OFFSET_Y = {0F, -38F, -19F, -19F};
    /**
     * Insertion order is what lets the eviction in accept remove the oldest target first.
     */
    private static final Map<UUID, Target> TARGETS = new LinkedHashMap<>();
    /**
     * Caches one ResourceLocation per texture name, so a location is not rebuilt every frame.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    private static ClientLevel sourceLevel;
    /**
     * Counts client ticks for the current level only. Hit start times and ages are measured
     * against it.
     */
    private static long clock;

    private NpcHitsplatRenderer() {
    }

    /**
     * Payloads are dropped if the amount is NaN, infinite or negative, or if the entity is
     * missing. The tint flag can only be set on other players' hits. The maximum flag can only be
     * set on the local player's hits or unowned ones.
     */
    public static void accept(NpcHitsplatPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // The level is reset before anything else, so a hit arriving just after a world change is
        // stamped with the new clock rather than the old one.
        resetLevel(minecraft.level);
        if (minecraft.level == null || minecraft.player == null || !NpcHitsplatSettings.enabled()
                || !Float.isFinite(payload.amount()) || payload.amount() < 0F) {
            return;
        }
        Entity entity = minecraft.level.getEntity(payload.entityId());
        // Entity ids can be reused, so the UUID must also match before the hit is accepted.
        if (entity == null || !entity.getUUID().equals(payload.entityUuid())) {
            return;
        }
        // A hit counts as another player's only when it has a real owner that is not the local
        // player.
        boolean other = !payload.owner().equals(NpcHitsplatPayload.NO_OWNER)
                && !payload.owner().equals(minecraft.player.getUUID());
        if (other && !NpcHitsplatSettings.showOthers()) {
            return;
        }

        Target target = TARGETS.get(payload.entityUuid());
        if (target == null) {
            if (TARGETS.size() >= MAX_TARGETS) {
                TARGETS.remove(TARGETS.keySet().iterator().next());
            }
            // A partial tick of 1 places the initial anchor at the entity's current tick position.
            target = new Target(payload.entityId(), payload.entityUuid(), anchor(entity, 1F));
            TARGETS.put(payload.entityUuid(), target);
        }
        target.queue.add(
                new HitsplatPresentation.Hit(payload.amount(), payload.kind(), other
                        && NpcHitsplatSettings.tintOthers(), !other && payload.maximum()
                        && NpcHitsplatSettings.maxHits()),
                clock);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        resetLevel(minecraft.level);
        if (minecraft.level == null || minecraft.isPaused()) {
            return;
        }
        // The clock does not advance while the game is paused, so hits stop ageing and fading.
        clock++;
        TARGETS.values().removeIf(target -> target.queue.visible(clock).isEmpty());
    }

    static void clear() {
        TARGETS.clear();
    }

    /**
     * The level is compared by identity. Leaving a world, where the level is null, also clears all
     * targets and restarts the clock.
     */
    private static void resetLevel(ClientLevel level) {
        if (sourceLevel != level) {
            clear();
            sourceLevel = level;
            clock = 0;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.options.hideGui
                || !NpcHitsplatSettings.enabled() || TARGETS.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        // A fresh stack is seeded with the model-view matrix, so the camera-relative translations
        // below land in view space.
        PoseStack poses = new PoseStack();
        poses.mulPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        Iterator<Target> iterator = TARGETS.values().iterator();
        while (iterator.hasNext()) {
            Target target = iterator.next();
            List<HitsplatPresentation.Visible> visible = target.queue.visible(clock);
            if (visible.isEmpty()) {
                iterator.remove();
                continue;
            }
            // When the entity is gone or its id now belongs to someone else, lastPosition is kept,
            // so the hitsplats finish where it was last seen.
            Entity entity = minecraft.level.getEntity(target.id);
            if (entity != null && !entity.getUUID().equals(target.uuid)) {
                entity = null;
            }
            if (entity != null) {
                // An invisible entity only skips drawing; its target stays and keeps ageing.
                if (entity.isInvisible()) {
                    continue;
                }
                target.lastPosition = anchor(entity, partial);
            }
            double distance = camera.distanceTo(target.lastPosition);
            // The hitsplat is hidden beyond 64 blocks, or when a block collision shape lies on the
            // ray from the camera to the anchor.
            if (distance > 64D || minecraft.level.clip(new ClipContext(camera, target.lastPosition,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player))
                    .getType() != HitResult.Type.MISS) {
                continue;
            }

            poses.pushPose();
            poses.translate(target.lastPosition.x - camera.x, target.lastPosition.y - camera.y,
                    target.lastPosition.z - camera.z);
            // Rotating by the camera orientation makes the badge always face the viewer.
            poses.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
            // The distance factor is clamped to 1..2.8, so the badge grows with distance to keep a
            // readable size. At 2 blocks the scale is 0.027, at 10 it is 0.054, and past 14 it is
            // 0.0756. The result is then multiplied by the user scale of 0.5 to 2.
            float scale = (float) (BASE_SCALE * Mth.clamp(distance / 5D, 1D, 2.8D))
                    * NpcHitsplatSettings.scale();
            // Flipping y makes positive y point down, as in GUI coordinates, which is how the font
            // and the quad expect it.
            poses.scale(scale, -scale, scale);
            poses.translate(0F, -ABOVE_MODEL_OFFSET, 0F);
            for (HitsplatPresentation.Visible slot : visible) {
                draw(minecraft, poses, buffers, slot, partial);
            }
            poses.popPose();
        }
        // Flushes every badge and label queued in the shared buffer source for this frame.
        buffers.endBatch();
    }

    /**
     * Returns the top centre of the bounding box plus 0.35 blocks. The box is at the current tick
     * position, so adding the difference between the interpolated and current positions moves it
     * smoothly between ticks.
     */
    private static Vec3 anchor(Entity entity, float partial) {
        AABB bounds = entity.getBoundingBox();
        return new Vec3((bounds.minX + bounds.maxX) * 0.5D, bounds.maxY + 0.35D,
                (bounds.minZ + bounds.maxZ) * 0.5D)
                .add(entity.getPosition(partial).subtract(entity.position()));
    }

    private static void draw(Minecraft minecraft, PoseStack poses, MultiBufferSource buffers,
            HitsplatPresentation.Visible slot, float partial) {
        // Age is counted in ticks and includes the partial tick, so the fade and rise stay smooth
        // between ticks.
        float age = clock - slot.startedAt() + partial;
        // The badge stays fully opaque until age 19, then fades linearly to zero at 24. For
        // example, at age 21.5 it is (24 − 21.5) / 5 = 0.5.
        float fade = Mth.clamp((24F - age) / 5F, 0F, 1F);
        if (fade <= 0.02F) {
            return;
        }
        HitsplatPresentation.Hit hit = slot.hit();
        FormattedCharSequence label = Component.literal(HitsplatPresentation.label(hit.amount()))
                .withStyle(style -> style.withFont(FONT)).getVisualOrderText();
        int textWidth = minecraft.font.width(label);
        // The badge is at least 32 wide, or the text width plus 16 of padding. A 40-pixel label
        // gives 56.
        float width = Math.max(32F, textWidth + 16F);

        poses.pushPose();
        // Each slot drifts up 0.2 units per tick from its base offset.
        poses.translate(OFFSET_X[slot.slot()], OFFSET_Y[slot.slot()] - age * 0.2F, 0F);
        ResourceLocation texture = TEXTURES.computeIfAbsent(hit.type().texture(hit.other(), hit.maximum()),
                name -> ResourceLocation.fromNamespaceAndPath("anotherscape",
                        "textures/gui/hitsplats/" + name + ".png"));
        VertexConsumer consumer = buffers.getBuffer(RenderType.textSeeThrough(texture));
        PoseStack.Pose pose = poses.last();
        // The quad is 32 units tall and centred on the slot, with UVs spanning the whole texture.
        vertex(consumer, pose, -width * 0.5F, 16F, 0F, 1F, fade);
        vertex(consumer, pose, width * 0.5F, 16F, 1F, 1F, fade);
        vertex(consumer, pose, width * 0.5F, -16F, 1F, 0F, fade);
        vertex(consumer, pose, -width * 0.5F, -16F, 0F, 0F, fade);
        // Moving the label slightly along z keeps it from sharing a depth with the badge quad.
        poses.translate(0F, 0F, 0.06F);
        // Alpha is kept at 4 or more, because Font treats a colour whose top six bits are zero as
        // fully opaque, which would make a nearly faded label flash solid.
        int color = Math.max(4, (int) (fade * 255F)) << 24 | 0xFFFFFF;
        minecraft.font.drawInBatch(label, -textWidth * 0.5F, -5F, color, true, poses.last().pose(),
                buffers, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
        poses.popPose();
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y,
            float u, float v, float alpha) {
        // 0xF000F0 is full block and sky light, so the badge is not darkened by the surroundings.
        consumer.addVertex(pose, x, y, 0F).setColor(1F, 1F, 1F, alpha).setUv(u, v).setLight(0xF000F0);
    }

    /**
     * Holds the numeric id for fast lookup, the UUID to confirm that id still refers to the same
     * entity, and the last known anchor for drawing after the entity is gone.
     */
    private static final class Target {
        private final int id;
        private final UUID uuid;
        private final HitsplatPresentation.Queue queue = new HitsplatPresentation.Queue();
        private Vec3 lastPosition;

        private Target(int id, UUID uuid, Vec3 lastPosition) {
            this.id = id;
            this.uuid = uuid;
            this.lastPosition = lastPosition;
        }
    }
}
