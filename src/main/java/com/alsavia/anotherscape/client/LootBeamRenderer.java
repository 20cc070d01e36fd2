/*
 * Keeps the most recent beam payload in static fields and, once per frame at the after-particles
 * stage, draws a beam above each listed chest while the client is in the payload's dimension. Each
 * beam stops at the first block with collision above its chest, is skipped when not in view, and
 * is coloured by its kind.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.loot.ChestLootBeamPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the vanilla beacon beam over the chests listed in the latest loot beam payload.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class LootBeamRenderer {
	private static final int BEAM_HEIGHT = 24;
	private static final int WHITE = -1;
	private static final int PURPLE = -5161729;
	private static final int RED = -57312;
	private static final int BLUE = -14124801;

	/**
	 * Replaced wholesale by accept; an empty list or a null dimension draws nothing.
	 */
	private static ResourceLocation dimension;
	private static List<ChestLootBeamPayload.Beam> beams = List.of();

	private LootBeamRenderer() {
	}

	public static void accept(final ChestLootBeamPayload payload) {
		dimension = payload.dimension();
		beams = payload.beams();
	}

	@SubscribeEvent
	public static void onRenderLevel(final RenderLevelStageEvent event) {
		// The event fires for several stages, and drawing at just one avoids repeated beams.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}

		final Minecraft minecraft = Minecraft.getInstance();

		if (minecraft.level == null || minecraft.player == null || dimension == null
			|| !minecraft.level.dimension().location().equals(dimension) || beams.isEmpty()) {
			return;
		}

		final Vec3 camera = event.getCamera().getPosition();
		final PoseStack poseStack = event.getPoseStack();
		final MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		final long gameTime = minecraft.level.getGameTime();

		for (final ChestLootBeamPayload.Beam beam : beams) {
			final int height = beamHeight(minecraft.level, beam.pos());

			// A solid block directly on top of the chest gives height 0, so no beam is drawn.
			if (height == 0) {
				continue;
			}

			final Vec3 position = Vec3.atBottomCenterOf(beam.pos()).add(0.0, 1.0, 0.0);
			final AABB beamBounds = new AABB(position.x - 0.2, position.y, position.z - 0.2,
				position.x + 0.2, position.y + height, position.z + 0.2);

			if (!event.getFrustum().isVisible(beamBounds)) {
				continue;
			}

			poseStack.pushPose();
			// position is the block centre one above the chest. Subtracting 0.5 gives the block
			// corner, since renderBeaconBeam centres the beam within the block itself.
			poseStack.translate(
				position.x - camera.x - 0.5,
				position.y - camera.y,
				position.z - camera.z - 0.5);
			BeaconRenderer.renderBeaconBeam(poseStack, buffers,
				BeaconRenderer.BEAM_LOCATION,
				partialTick, 1.0F, gameTime, 0, height,
				colorFor(beam.kind()), 0.075F, 0.12F);
			poseStack.popPose();
		}

		// Flushes the buffered beam geometry after all beams are queued.
		buffers.endBatch();
	}

	// Beam length up to the first solid block above the chest
	private static int beamHeight(final BlockGetter level, final BlockPos chestPos) {
		final BlockPos.MutableBlockPos pos = chestPos.mutable();

		// Scans up to BEAM_HEIGHT blocks. A solid block three above the chest returns 2, and a
		// clear column returns 24.
		for (int height = 0; height < BEAM_HEIGHT; height++) {
			pos.setY(chestPos.getY() + 1 + height);

			if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
				return height;
			}
		}

		return BEAM_HEIGHT;
	}

	/**
	 * Kinds 1 to 3 map to purple, red and blue; any other value gives white.
	 */
	private static int colorFor(final int kind) {
		return switch (kind) {
			case 1 -> PURPLE;
			case 2 -> RED;
			case 3 -> BLUE;
			default -> WHITE;
		};
	}
}
