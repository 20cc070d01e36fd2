/*
 * After particles are drawn, scans the entities being rendered for block displays whose custom
 * name decodes into a shooting-star presentation, and draws an object model at each one. Arriving
 * stars use object 41019, with animation time and position offset taken from ShootingStarModels.
 * Landed stars use a per-layer object, timed from a start tick kept per display in ANIMATIONS. All
 * models go into the shared buffer source, which is flushed once if any were drawn.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.client.map.OsrsMapAssetRenderer;
import com.alsavia.anotherscape.client.map.OsrsObjectAsset;
import com.alsavia.anotherscape.client.map.OsrsObjectAssetLoader;
import com.alsavia.anotherscape.expansion.ShootingStarModels;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class ShootingStarRenderer {
	/**
	 * Weak keys let an entry go once its display entity is no longer referenced; each entry holds
	 * the layer it was started for and its start tick.
	 */
	private static final Map<Display.BlockDisplay, LayerAnimation> ANIMATIONS = new WeakHashMap<>();

	private ShootingStarRenderer() {
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) {
			return;
		}

		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getCamera().getPosition();
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		boolean rendered = false;
		for (Entity entity : level.entitiesForRendering()) {
			// The marker is read from the custom name, so unnamed displays cannot be stars.
			if (!(entity instanceof Display.BlockDisplay display) || display.getCustomName() == null) {
				continue;
			}
			ShootingStarModels.Presentation presentation = ShootingStarModels.presentationFromMarker(
					display.getCustomName().getString());
			if (presentation == null) {
				continue;
			}
			int layer = presentation.layer();
			boolean arriving = presentation.arriving();
			// Ticks since the arrival began, plus the partial tick for smooth motion.
			double elapsed = (double) (level.getGameTime() - presentation.arrivalStartedAt()) + partialTick;
			int objectId = arriving ? 41019 : ShootingStarModels.objectId(layer);
			OsrsObjectAsset asset = OsrsObjectAssetLoader.load(minecraft.getResourceManager(), objectId);
			// Shape type 10 is requested; a star with no loadable asset or geometry is skipped.
			OsrsObjectAsset.Geometry geometry = asset == null ? null : asset.geometryFor(10);
			if (geometry == null) {
				continue;
			}

			float animationTime;
			if (arriving) {
				animationTime = ShootingStarModels.arrivalAnimationTime(elapsed);
				// Dropping the stored entry makes the landed animation start again once arrival
				// ends.
				ANIMATIONS.remove(display);
			} else {
				// Each frame counts at least one tick; frames of 0, 3 and 5 ticks give a duration
				// of 9.
				int duration = 0;
				for (OsrsObjectAsset.AnimationFrame frame : geometry.animationFrames()) {
					duration += Math.max(1, frame.durationTicks());
				}
				LayerAnimation animation = ANIMATIONS.get(display);
				// With no entry, the start is put one duration in the past, so a star first seen
				// already landed rests on its last frame: duration 9 and tickCount 100 give a
				// start of 91, and time 9 clamps to 8. A layer change instead starts at the
				// current tick and plays from frame time 0.
				if (animation == null || animation.layer() != layer) {
					animation = new LayerAnimation(layer, display.tickCount - (animation == null ? duration : 0));
					ANIMATIONS.put(display, animation);
				}
				// Clamped to 0 through duration − 1, so the animation holds its final frame; with
				// no frames it stays at 0.
				animationTime = Math.clamp(display.tickCount - animation.startTick() + partialTick, 0.0F,
						Math.max(0, duration - 1));
			}

			Vec3 position = display.getPosition(partialTick);
			if (arriving) {
				position = position.add(ShootingStarModels.arrivalOffset(elapsed));
			}
			OsrsObjectAsset.Bounds bounds = geometry.bounds();
			float scale = 0.5F;
			pose.pushPose();
			// The pose stack is camera-relative, so the world position is taken relative to the
			// camera.
			pose.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
			// Shifts by the half-scaled bounds: their X/Z centre and their lowest Y.
			pose.translate(
					(bounds.minX() + bounds.maxX()) * 0.5D * scale,
					bounds.minY() * scale,
					(bounds.minZ() + bounds.maxZ()) * 0.5D * scale);
			// A star stays full-bright for the first 248 ticks of its arrival and then takes the
			// world light at its block.
			rendered |= OsrsMapAssetRenderer.renderStandaloneObject(objectId, 10,
					animationTime, 0.0F, scale, false, pose, buffers,
					arriving && elapsed < 248.0D
							? LightTexture.FULL_BRIGHT
							: LevelRenderer.getLightColor(level, display.blockPosition()));
			pose.popPose();
		}

		// The batch is flushed only when at least one star was drawn.
		if (rendered) {
			buffers.endBatch();
		}
	}

	private record LayerAnimation(int layer, int startTick) {
	}
}
