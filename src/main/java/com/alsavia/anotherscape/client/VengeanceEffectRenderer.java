/*
 * Draws a skull mesh above an entity for 60 ticks after start() is called with that entity's id.
 * The effect pops in, bobs while it faces the camera, and fades out. Effects live in a map keyed
 * by entity id, so starting again for the same entity restarts its effect. Each AFTER_PARTICLES
 * render pass draws every effect still running. A pass drops an effect once it expires, once the
 * level changes, or once its entity can no longer be found.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.client.entity.OsrsNpcRenderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class VengeanceEffectRenderer {

	private static final String MESH_ASSET = "vengeance_skull";
	private static final float DURATION_TICKS = 60.0F;
	private static final float FADE_IN_TICKS = 6.0F;
	private static final float FADE_OUT_TICKS = 12.0F;

	private static final Map<Integer, Effect> EFFECTS = new HashMap<>();

	private VengeanceEffectRenderer() {}

	public static void start(int entityId) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level != null) {
			// The start time is recorded in game ticks; if no level is loaded the call does
			// nothing.
			EFFECTS.put(entityId, new Effect(minecraft.level, minecraft.level.getGameTime()));
		}
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null || EFFECTS.isEmpty()) return;

		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		long gameTime = level.getGameTime();
		Vec3 cameraPosition = event.getCamera().getPosition();
		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

		Iterator<Map.Entry<Integer, Effect>> iterator = EFFECTS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Effect> entry = iterator.next();
			Effect effect = entry.getValue();
			// Age in ticks including the partial tick, so the animation moves smoothly between
			// ticks.
			float age = gameTime - effect.startedAtTick() + partialTick;
			// An effect started in an earlier level instance is dropped, not drawn.
			if (effect.level() != level || age >= DURATION_TICKS) {
				iterator.remove();
				continue;
			}

			Entity caster = level.getEntity(entry.getKey());
			if (caster == null) {
				iterator.remove();
				continue;
			}

			// fadeIn reaches 1 after 6 ticks. fadeOut stays at 1 until age 48 and then falls to 0
			// at age 60.
			float fadeIn = Mth.clamp(age / FADE_IN_TICKS, 0.0F, 1.0F);
			float fadeOut = Mth.clamp((DURATION_TICKS - age) / FADE_OUT_TICKS, 0.0F, 1.0F);
			// Cubic ease-out for the pop. At age 3, fadeIn is 0.5 and easedPop is 0.875, so the
			// base scale is 0.58 + 0.3675 = 0.9475.
			float easedPop = 1.0F - (float) Math.pow(1.0F - fadeIn, 3.0);
			float scale = (0.58F + easedPop * 0.42F)
					* (1.0F + Mth.sin(age * 0.22F) * 0.025F)
					* Mth.sqrt(fadeOut);

			Vec3 position = effectPosition(minecraft, event, caster, partialTick, age);
			Vec3 towardCamera = cameraPosition.subtract(position);
			// Yaw that faces the camera, with a ±18° sway added. Pitch swings between -10° and 0°,
			// and roll between -3° and 3°.
			float facingYaw = (float) Math.toDegrees(Math.atan2(towardCamera.x, towardCamera.z));
			float yaw = facingYaw + Mth.sin(age * 0.14F) * 18.0F;
			float pitch = -5.0F + Mth.sin(age * 0.10F) * 5.0F;
			float roll = Mth.sin(age * 0.17F) * 3.0F;

			poseStack.pushPose();
			// The world position is made relative to the camera before the mesh is drawn.
			poseStack.translate(
					position.x - cameraPosition.x,
					position.y - cameraPosition.y,
					position.z - cameraPosition.z);
			OsrsNpcRenderer.renderCenteredStandaloneMesh(
					MESH_ASSET,
					yaw,
					pitch,
					roll,
					0.55F * scale,
					poseStack,
					buffers,
					LightTexture.FULL_BRIGHT);
			poseStack.popPose();
		}

		// Flushes all queued skull geometry once, after the loop.
		buffers.endBatch();
	}

	private static Vec3 effectPosition(Minecraft minecraft, RenderLevelStageEvent event, Entity caster,
			float partialTick, float age) {
		// The skull rises 0.12 blocks over the full duration.
		float rise = Mth.clamp(age / DURATION_TICKS, 0.0F, 1.0F) * 0.12F;
		// For the local player in first person, the skull is placed 2.15 blocks ahead along the
		// view direction and lifted along the up vector so it stays in sight. Everyone else gets
		// it 0.70 blocks above the top of their bounding box.
		if (caster == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) {
			return event.getCamera().getPosition()
					.add(caster.getViewVector(partialTick).scale(2.15))
					.add(caster.getUpVector(partialTick).scale(0.58 + rise));
		}
		return caster.getPosition(partialTick).add(0.0, caster.getBbHeight() + 0.70 + rise, 0.0);
	}

	private record Effect(ClientLevel level, long startedAtTick) {}
}
