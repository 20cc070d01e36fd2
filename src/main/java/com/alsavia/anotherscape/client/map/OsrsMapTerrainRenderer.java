/*
 * Once per frame, at the after-block-entities stage, this widens the fog in the open-world
 * dimension when the distant view allows it. It then draws cached map content around each loaded
 * anchor that is within range and inside the view frustum, and puts the original fog back
 * afterwards even if drawing throws. The visible anchors are gathered and sorted once per frame,
 * then reused by four stages in a fixed order: terrain planes 0 to 3, decorations, architecture
 * objects and structural walls. The shared buffer is flushed after each stage. Two static flags
 * make each diagnostic log line fire at most once while the class is loaded.
 */
package com.alsavia.anotherscape.client.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.osrs.CorruptedGauntletLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders the OSRS cache terrain planes, decorations, architecture objects and
 * structural walls for the loaded map anchors that are in view.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class OsrsMapTerrainRenderer {
	/**
	 * Set the first time a frame gets past the world check, so the tracked and visible anchor
	 * counts are logged only once.
	 */
	private static final AtomicBoolean FIRST_EVENT_LOGGED = new AtomicBoolean();
	/**
	 * Set only once a frame has actually drawn terrain tiles, so the per-stage totals are logged
	 * only once.
	 */
	private static final AtomicBoolean FIRST_PASS_LOGGED = new AtomicBoolean();

	private OsrsMapTerrainRenderer() {
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Every other stage returns here before the fog is touched.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		OsrsCaveLighting.beginFrame();
		// Saved so the finally block can restore the fog that the rest of the frame expects.
		float originalFogStart = RenderSystem.getShaderFogStart();
		float originalFogEnd = RenderSystem.getShaderFogEnd();
		Vec3 camera = event.getCamera().getPosition();
		var cameraEntity = event.getCamera().getEntity();
		// Blindness or darkness counts as impaired vision and is passed on so the distant view can
		// decline to widen the fog.
		boolean impairedVision = cameraEntity instanceof LivingEntity livingEntity
				&& (livingEntity.hasEffect(MobEffects.BLINDNESS)
				|| livingEntity.hasEffect(MobEffects.DARKNESS));
		// Widening needs a level in the open-world dimension; the other inputs to extendFog are
		// the current fog end, whether the camera is outside fluid, the cave check and impaired
		// vision.
		boolean extendOsrsHorizon = minecraft.level != null
				&& minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
				&& OsrsDistantView.extendFog(minecraft.options.getEffectiveRenderDistance(), originalFogEnd,
				event.getCamera().getFluidInCamera() == FogType.NONE,
				OsrsCaveLighting.isCave(minecraft.level, camera.x, camera.z), impairedVision);
		if (extendOsrsHorizon) {
			int horizonDistance = OsrsDistantView.distance(minecraft.options.getEffectiveRenderDistance());
			// Fog starts at three quarters of the horizon, e.g. a horizon of 512 gives start 384
			// and end 512.
			RenderSystem.setShaderFogStart(horizonDistance * 0.75F);
			RenderSystem.setShaderFogEnd(horizonDistance);
		}
		// The finally block restores the fog even when rendering throws, so later stages never
		// inherit the widened values.
		try {
			renderScene(event, minecraft);
		} finally {
			RenderSystem.setShaderFogStart(originalFogStart);
			RenderSystem.setShaderFogEnd(originalFogEnd);
		}
	}

	private static void renderScene(RenderLevelStageEvent event, Minecraft minecraft) {
		// The distant mesh is drawn before the world check, so it runs in any dimension that
		// reaches this stage.
		OsrsDistantMeshRenderer.render(event);
		if (minecraft.level == null
				|| (!isCacheAssetWorld(minecraft))) {
			return;
		}
		boolean terrainWorld = OsrsMapDimension.isCacheWorld(minecraft.level.dimension());
		// In the open world, planes above 0 are kept at any distance; elsewhere they are culled
		// beyond 48 blocks below.
		boolean openWorldWithDistantExports = minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL);
		Vec3 camera = event.getCamera().getPosition();
		// Reach is the render distance in blocks plus 32, capped at 96: 2 chunks gives 64, and 4
		// or more chunks give 96.
		int chunkDistance = minecraft.options.getEffectiveRenderDistance() * 16 + 32;
		chunkDistance = Math.min(chunkDistance, 96);
		double maxDistanceSquared = (double) chunkDistance * chunkDistance;
		int minY = minecraft.level.getMinBuildHeight();
		int maxY = minecraft.level.getMaxBuildHeight();
		List<BlockPos> anchors = OsrsMapClientChunkEvents.loadedAnchorPositions();
		List<VisibleAnchor> visibleAnchors = new ArrayList<>();
		for (BlockPos anchor : anchors) {
			// Distance is measured only on X and Z, from the point 8 blocks in from the anchor
			// corner, so height is ignored.
			double dx = anchor.getX() + 8.0D - camera.x;
			double dz = anchor.getZ() + 8.0D - camera.z;
			double distanceSquared = dx * dx + dz * dz;
			if (distanceSquared > maxDistanceSquared) {
				continue;
			}
			// The frustum box reaches 16 blocks past the anchor on the low side and 32 on the high
			// side, over the full build height, so geometry that overhangs the cell still counts
			// as visible.
			AABB terrainBounds = new AABB(anchor.getX() - 16, minY, anchor.getZ() - 16,
					anchor.getX() + 32, maxY, anchor.getZ() + 32);
			if (!event.getFrustum().isVisible(terrainBounds)) {
				continue;
			}
			// The block entity is looked up once here; anchors without an asset block entity keep
			// null and only get default terrain.
			visibleAnchors.add(new VisibleAnchor(anchor,
					minecraft.level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets ? assets : null,
					distanceSquared));
		}
		// Sorting by region, then X, then Z keeps the draw order the same from frame to frame,
		// whatever order the anchor list is in.
		visibleAnchors.sort(Comparator
				.comparingInt(OsrsMapTerrainRenderer::regionX)
				.thenComparingInt(OsrsMapTerrainRenderer::regionY)
				.thenComparingInt(anchor -> anchor.position().getX())
				.thenComparingInt(anchor -> anchor.position().getZ()));
		if (FIRST_EVENT_LOGGED.compareAndSet(false, true)) {
			AnotherScape.LOGGER.info("OSRS exact terrain world event active: trackedAnchors={} visibleAnchors={}",
					anchors.size(), visibleAnchors.size());
		}
		if (visibleAnchors.isEmpty()) {
			return;
		}

		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		int renderedChunks = 0;
		int renderedTiles = 0;
		if (terrainWorld) {
			// Planes are the outer loop, so every anchor's lower plane is submitted before any
			// anchor's upper plane.
			for (int plane = 0; plane < 4; plane++) {
				for (VisibleAnchor visibleAnchor : visibleAnchors) {
					// Outside the open world, planes above 0 are skipped once the squared distance
					// exceeds 2304 (48 blocks).
					if (!openWorldWithDistantExports && plane > 0 && visibleAnchor.distanceSquared() > 48 * 48) {
						continue;
					}
					BlockPos anchor = visibleAnchor.position();
					OsrsMapAssetBlockEntity assets = visibleAnchor.assets();
					// Terrain clones of format 16 or later that lie inside the gauntlet layout are
					// skipped on every plane.
					if (assets != null
							&& assets.isTerrainClone()
							&& assets.terrainCloneFormat() >= 16
							&& CorruptedGauntletLayout.contains(anchor)) {
						continue;
					}
					// A clone draws only its source plane, copied from its source coordinates with
					// its own Y offset and rotation; other anchors draw each plane at their own
					// position.
					if (assets != null && assets.isTerrainClone() && assets.terrainSourcePlane() != plane) {
						continue;
					}
					poseStack.pushPose();
					// The pose is made camera-relative for each anchor, and the push/pop pair
					// keeps one anchor's translation from leaking into the next.
					poseStack.translate(anchor.getX() - camera.x, anchor.getY() - camera.y, anchor.getZ() - camera.z);
					int renderedAtAnchor = assets != null && assets.isTerrainClone()
							? OsrsMapAssetRenderer.renderTerrainPlane(anchor,
							assets.terrainSourceX(),
							assets.terrainSourceZ(),
							plane,
							assets.terrainYOffset(),
							assets.terrainRotation(),
							poseStack.last(),
							buffers)
							: OsrsMapAssetRenderer.renderTerrainPlane(anchor, plane, poseStack.last(), buffers);
					poseStack.popPose();
					renderedTiles += renderedAtAnchor;
					// Each chunk is counted once: on plane 0 for normal anchors, or on the one
					// source plane of a clone.
					if (renderedAtAnchor > 0 && (plane == 0 || (assets != null && assets.isTerrainClone()))) {
						renderedChunks += 1;
					}
				}
			}
		}
		// Terrain is flushed before decorations are queued into the same buffer.
		buffers.endBatch();
		float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		int renderedDecorationAnchors = 0;
		// Each stage makes two passes over all anchors and hands the pass number to the asset
		// renderer; counts are only taken on pass 1, so each anchor is counted once.
		for (int pass = 1; pass <= 2; pass++) {
			for (VisibleAnchor visibleAnchor : visibleAnchors) {
				OsrsMapAssetBlockEntity assets = visibleAnchor.assets();
				if (assets == null) {
					continue;
				}
				OsrsMapAssetRenderer.renderDecorations(assets, partialTicks, poseStack, buffers,
						camera, event.getFrustum(), pass);
				if (pass == 1) {
					renderedDecorationAnchors += 1;
				}
			}
		}
		buffers.endBatch();
		int renderedArchitectureAnchors = 0;
		for (int pass = 1; pass <= 2; pass++) {
			for (VisibleAnchor visibleAnchor : visibleAnchors) {
				OsrsMapAssetBlockEntity assets = visibleAnchor.assets();
				if (assets == null) {
					continue;
				}
				OsrsMapAssetRenderer.renderArchitectureObjects(assets, partialTicks, poseStack,
						buffers, camera, event.getFrustum(), pass);
				if (pass == 1) {
					renderedArchitectureAnchors += 1;
				}
			}
		}
		buffers.endBatch();
		int renderedWallAnchors = 0;
		for (int pass = 1; pass <= 2; pass++) {
			for (VisibleAnchor visibleAnchor : visibleAnchors) {
				OsrsMapAssetBlockEntity assets = visibleAnchor.assets();
				if (assets == null) {
					continue;
				}
				OsrsMapAssetRenderer.renderStructuralWalls(assets, partialTicks, poseStack, buffers,
						camera, event.getFrustum(), pass);
				if (pass == 1) {
					renderedWallAnchors += 1;
				}
			}
		}
		buffers.endBatch();
		// Logged only after a frame has drawn tiles, so the totals show a working pass.
		if (renderedTiles > 0 && FIRST_PASS_LOGGED.compareAndSet(false, true)) {
			AnotherScape.LOGGER.info(
					"OSRS exact terrain world pass active: visibleAnchors={} renderedChunks={} "
							+ "renderedTiles={} wallAnchors={} architectureAnchors={} decorationAnchors={}",
					visibleAnchors.size(), renderedChunks, renderedTiles, renderedWallAnchors,
					renderedArchitectureAnchors, renderedDecorationAnchors);
		}
	}

	/**
	 * The region index is the map coordinate floor-divided by 64, so negative values round down,
	 * e.g. -1 gives -1 and 130 gives 2.
	 */
	private static int regionX(VisibleAnchor anchor) {
		return Math.floorDiv(OsrsMapData.osrsX(anchor.position().getX()), 64);
	}

	private static int regionY(VisibleAnchor anchor) {
		return Math.floorDiv(OsrsMapData.osrsY(anchor.position().getZ()), 64);
	}

	private static boolean isCacheAssetWorld(Minecraft minecraft) {
		return OsrsMapDimension.isCacheWorld(minecraft.level.dimension())
				|| minecraft.level.dimension().equals(PlayerOwnedHouseSystem.HOUSE_LEVEL)
				|| minecraft.level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL);
	}

	/**
	 * Per-frame snapshot of an anchor, with its asset block entity (or null) and its squared
	 * horizontal distance, used for the plane culling.
	 */
	private record VisibleAnchor(BlockPos position, OsrsMapAssetBlockEntity assets, double distanceSquared) {
	}
}
