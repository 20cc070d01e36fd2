/*
 * Draws a textured sky over the vanilla sky on the client, in the overworld and in the dimensions
 * matched by isOsrsArea. onRenderLevel drops frames for caves, fluid views, blindness and
 * darkness, then derives rain fade, night, brightness and pulse factors from weather and game
 * time. It passes them to one of two render paths. Both paths turn off depth writes and culling
 * and draw a slowly rotating textured sphere through renderSkyDome with additive blending, then
 * reset the GL state they changed. The overworld path also draws a glow quad and a planet quad,
 * placed by skyPlane, with normal alpha blending; every draw builds its own buffer and flushes it
 * at once.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.alsavia.anotherscape.client.map.OsrsCaveLighting;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class RingedWorldSkyRenderer {

	private static final ResourceLocation OVERWORLD_PANORAMA = ResourceLocation.fromNamespaceAndPath(
			"anotherscape",
			"textures/environment/celestial_panorama.png");
	private static final ResourceLocation OSRS_PANORAMA = ResourceLocation.fromNamespaceAndPath(
			"anotherscape",
			"textures/environment/osrs_gielinor_panorama.png");
	private static final ResourceLocation PLANET_TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"anotherscape",
			"textures/environment/ringed_ocean_world.png");
	private static final ResourceLocation ATMOSPHERE_GLOW = ResourceLocation.fromNamespaceAndPath(
			"anotherscape",
			"textures/environment/ringed_ocean_world_glow.png");
	/**
	 * Game ticks per full turn of the overworld panorama: rotation = ticks * 2π / 28,800, so after
	 * 7,200 ticks the dome has turned a quarter.
	 */
	private static final double PANORAMA_SPIN_TICKS = 28_800.0D;
	private static final double OSRS_PANORAMA_SPIN_TICKS = 43_200.0D;
	/**
	 * The dome is tessellated into 64 segments by 32 rings, which is 2,048 quads in a single draw
	 * call.
	 */
	private static final double SKY_DOME_RADIUS = 96.0D;
	private static final int SKY_DOME_SEGMENTS = 64;
	private static final int SKY_DOME_RINGS = 32;
	/**
	 * The planet centre lies 100 units out along the direction set by the base azimuth and
	 * elevation; HALF_SIZE makes the planet quad 84 units across.
	 */
	private static final double CELESTIAL_RADIUS = 100.0D;
	private static final double HALF_SIZE = 42.0D;
	private static final double BASE_AZIMUTH_RADIANS = Math.toRadians(135.0D);
	private static final double BASE_ELEVATION_RADIANS = Math.toRadians(32.0D);

	private RingedWorldSkyRenderer() {
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// The event fires once per render stage, so everything is drawn once, right after the
		// vanilla sky.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		Camera camera = event.getCamera();
		boolean overworld = level != null && level.dimension().equals(Level.OVERWORLD);
		boolean osrsArea = level != null && isOsrsArea(level);
		// Skips the frame where the sky would be hidden or wrong: no world or player, another
		// dimension, camera over a cave column, camera in fluid, or blinded or darkened player.
		if (level == null || minecraft.player == null || (!overworld && !osrsArea)
				|| OsrsCaveLighting.isCave(level, camera.getPosition().x, camera.getPosition().z)
				|| camera.getFluidInCamera() != FogType.NONE
				|| minecraft.player.hasEffect(MobEffects.BLINDNESS)
				|| minecraft.player.hasEffect(MobEffects.DARKNESS)) {
			return;
		}

		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Rain level runs from 0 to 1, so the fade goes from 1 in clear weather down to 0.22 in
		// full rain.
		float rainFade = 1.0F - (0.78F * level.getRainLevel(partialTick));
		// Star brightness is doubled and clamped, so night reaches 1 once stars are half bright;
		// the planet then dims from 1 to 0.66.
		float night = Mth.clamp(level.getStarBrightness(partialTick) * 2.0F, 0.0F, 1.0F);
		float brightness = Mth.lerp(night, 1.0F, 0.66F);
		double animationTicks = level.getGameTime() + partialTick;
		// At 0.004 per tick the glow pulse, 0.105 to 0.175, repeats about every 654 ticks, and the
		// panorama pulse, 0.88 to 1.0, about every 2,856 ticks.
		float ambiencePhase = (float) (animationTicks * 0.004D);
		float glowPulse = 0.14F + (0.035F * Mth.sin(ambiencePhase * 2.4F));
		float panoramaPulse = 0.94F + (0.06F * Mth.sin(ambiencePhase * 0.55F));
		// In clear daylight the panorama shows at about 0.24 alpha and at night at about 0.72,
		// both scaled by rain fade and pulse.
		float panoramaAlpha = rainFade * Mth.lerp(night, 0.24F, 0.72F) * panoramaPulse;
		float panoramaBrightness = Mth.lerp(night, 0.72F, 1.0F);
		// These dimensions get only the dome with their own texture and a slower spin (43,200
		// ticks per turn), then return without drawing the planet.
		if (osrsArea) {
			double osrsPanoramaRotation = animationTicks * Math.PI * 2.0D / OSRS_PANORAMA_SPIN_TICKS;
			float osrsBrightness = rainFade * Mth.lerp(night, 0.86F, 1.0F);
			float osrsAlpha = rainFade * Mth.lerp(night, 0.30F, 0.76F);
			renderOsrsSky(event.getModelViewMatrix(), osrsPanoramaRotation, osrsBrightness, osrsAlpha);
			return;
		}
		double panoramaRotation = animationTicks * Math.PI * 2.0D / PANORAMA_SPIN_TICKS;
		// Roll 0 keeps the planet's right axis horizontal.
		SkyPlane planetPlane = skyPlane(BASE_AZIMUTH_RADIANS, BASE_ELEVATION_RADIANS, 0.0D);
		renderOverworldSky(event.getModelViewMatrix(), planetPlane, panoramaRotation, brightness, rainFade, glowPulse,
				panoramaBrightness, panoramaAlpha);
	}

	/**
	 * True for a cache-backed map dimension, the minigame level or the player house level.
	 */
	private static boolean isOsrsArea(ClientLevel level) {
		return OsrsMapDimension.isCacheWorld(level.dimension())
				|| level.dimension().equals(SkillingBossEvents.MINIGAME_LEVEL)
				|| level.dimension().equals(PlayerOwnedHouseSystem.HOUSE_LEVEL);
	}

	/**
	 * Here alpha is the rain fade; it scales the planet directly and the glow through glowAlpha.
	 */
	private static void renderOverworldSky(Matrix4f modelViewMatrix, SkyPlane planetPlane, double panoramaRotation,
			float brightness, float alpha, float glowAlpha, float panoramaBrightness, float panoramaAlpha) {
		// The event's model-view matrix goes into a fresh PoseStack so every vertex is transformed
		// by the same pose matrix.
		PoseStack poseStack = new PoseStack();
		poseStack.mulPose(modelViewMatrix);
		Matrix4f pose = poseStack.last().pose();

		// Depth writes are off so these sky layers leave the depth buffer as it was.
		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		RenderSystem.blendFuncSeparate(
				GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
				GlStateManager.SourceFactor.ONE,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		// Culling is off because the dome is seen from inside and the quads must show whatever
		// their winding.
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		// Additive blending: the panorama is scaled by its alpha and added to the sky behind, so
		// it can only brighten it.
		RenderSystem.blendFuncSeparate(
				GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE,
				GlStateManager.SourceFactor.ONE,
				GlStateManager.DestFactor.ONE);
		renderSkyDome(pose, OVERWORLD_PANORAMA, panoramaRotation, panoramaBrightness, panoramaAlpha);
		// Standard alpha blending for the glow and the planet, so the planet covers the panorama
		// instead of adding to it.
		RenderSystem.blendFuncSeparate(
				GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
				GlStateManager.SourceFactor.ONE,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		// The glow quad is slightly larger (46.5 against 42) and drawn first, so a pulsing rim
		// shows around the planet drawn over it.
		renderQuad(pose, planetPlane, 46.5D, ATMOSPHERE_GLOW, 0.0F, 0.0F, 1.0F, 1.0F, brightness,
				alpha * glowAlpha);
		renderQuad(pose, planetPlane, HALF_SIZE, PLANET_TEXTURE, 0.0F, 0.0F, 1.0F, 1.0F, brightness, alpha);

		// Resets culling, blending, depth writes and shader colour so later stages start from
		// default state.
		RenderSystem.enableCull();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		RenderSystem.depthMask(true);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Same state set-up and reset as the overworld path, but only the dome is drawn.
	 */
	private static void renderOsrsSky(Matrix4f modelViewMatrix, double panoramaRotation, float panoramaBrightness,
			float panoramaAlpha) {
		PoseStack poseStack = new PoseStack();
		poseStack.mulPose(modelViewMatrix);
		Matrix4f pose = poseStack.last().pose();

		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		RenderSystem.blendFuncSeparate(
				GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
				GlStateManager.SourceFactor.ONE,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.blendFuncSeparate(
				GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE,
				GlStateManager.SourceFactor.ONE,
				GlStateManager.DestFactor.ONE);
		renderSkyDome(pose, OSRS_PANORAMA, panoramaRotation, panoramaBrightness, panoramaAlpha);

		RenderSystem.enableCull();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		RenderSystem.depthMask(true);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Builds a full sphere from the top pole (latitude π/2) down to the bottom (−π/2). u follows
	 * the segment and v the ring, so the texture wraps once as an equirectangular map. Rotation
	 * shifts only the longitude, not u, so the texture turns with the dome.
	 */
	private static void renderSkyDome(Matrix4f pose, ResourceLocation texture, double rotation, float brightness,
			float alpha) {
		RenderSystem.setShaderTexture(0, texture);
		BufferBuilder builder = Tesselator.getInstance().begin(
				VertexFormat.Mode.QUADS,
				DefaultVertexFormat.POSITION_TEX_COLOR);
		for (int ring = 0; ring < SKY_DOME_RINGS; ring++) {
			// For example, ring 0 spans latitude π/2 down to π/2 − π/32, with v from 0 to 1/32.
			double latitudeTop = (Math.PI / 2.0D) - ((Math.PI * ring) / SKY_DOME_RINGS);
			double latitudeBottom = (Math.PI / 2.0D) - ((Math.PI * (ring + 1)) / SKY_DOME_RINGS);
			float vTop = ring / (float) SKY_DOME_RINGS;
			float vBottom = (ring + 1) / (float) SKY_DOME_RINGS;
			for (int segment = 0; segment < SKY_DOME_SEGMENTS; segment++) {
				double longitudeLeft = rotation + ((Math.PI * 2.0D * segment) / SKY_DOME_SEGMENTS);
				double longitudeRight = rotation + ((Math.PI * 2.0D * (segment + 1)) / SKY_DOME_SEGMENTS);
				float uLeft = segment / (float) SKY_DOME_SEGMENTS;
				float uRight = (segment + 1) / (float) SKY_DOME_SEGMENTS;
				Vec3 topLeft = skyDomePoint(latitudeTop, longitudeLeft);
				Vec3 bottomLeft = skyDomePoint(latitudeBottom, longitudeLeft);
				Vec3 bottomRight = skyDomePoint(latitudeBottom, longitudeRight);
				Vec3 topRight = skyDomePoint(latitudeTop, longitudeRight);
				// Vertices go top-left, bottom-left, bottom-right, top-right, giving one quad per
				// cell.
				vertex(builder, pose, topLeft, uLeft, vTop, brightness, alpha);
				vertex(builder, pose, bottomLeft, uLeft, vBottom, brightness, alpha);
				vertex(builder, pose, bottomRight, uRight, vBottom, brightness, alpha);
				vertex(builder, pose, topRight, uRight, vTop, brightness, alpha);
			}
		}
		BufferUploader.drawWithShader(builder.buildOrThrow());
	}

	/**
	 * Longitude 0 points along +Z and π/2 along +X; latitude π/2 gives (0, 96, 0) straight
	 * overhead.
	 */
	private static Vec3 skyDomePoint(double latitude, double longitude) {
		double horizontalRadius = Math.cos(latitude) * SKY_DOME_RADIUS;
		return new Vec3(
				Math.sin(longitude) * horizontalRadius,
				Math.sin(latitude) * SKY_DOME_RADIUS,
				Math.cos(longitude) * horizontalRadius);
	}

	/**
	 * The quad is centred on the plane centre and spans ±halfSize along right and up. (u0, v0)
	 * maps to the top-left corner and (u1, v1) to the bottom-right.
	 */
	private static void renderQuad(Matrix4f pose, SkyPlane plane, double halfSize, ResourceLocation texture, float u0,
			float v0, float u1, float v1, float brightness, float alpha) {
		Vec3 horizontal = plane.right().scale(halfSize);
		Vec3 vertical = plane.up().scale(halfSize);
		Vec3 bottomLeft = plane.center().subtract(horizontal).subtract(vertical);
		Vec3 bottomRight = plane.center().add(horizontal).subtract(vertical);
		Vec3 topRight = plane.center().add(horizontal).add(vertical);
		Vec3 topLeft = plane.center().subtract(horizontal).add(vertical);

		RenderSystem.setShaderTexture(0, texture);
		BufferBuilder builder = Tesselator.getInstance().begin(
				VertexFormat.Mode.QUADS,
				DefaultVertexFormat.POSITION_TEX_COLOR);
		vertex(builder, pose, bottomLeft, u0, v1, brightness, alpha);
		vertex(builder, pose, bottomRight, u1, v1, brightness, alpha);
		vertex(builder, pose, topRight, u1, v0, brightness, alpha);
		vertex(builder, pose, topLeft, u0, v0, brightness, alpha);
		BufferUploader.drawWithShader(builder.buildOrThrow());
	}

	/**
	 * Brightness is written equally to red, green and blue, so it only greys the texture down;
	 * alpha carries the fade.
	 */
	private static void vertex(BufferBuilder builder, Matrix4f pose, Vec3 point, float u, float v, float brightness,
			float alpha) {
		builder.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
				.setUv(u, v)
				.setColor(brightness, brightness, brightness, alpha);
	}

	/**
	 * Direction is a unit vector with azimuth measured from +Z toward +X. For azimuth 135° and
	 * elevation 32° it is about (0.600, 0.530, −0.600), so the centre sits near (60, 53, −60).
	 * Right (−0.707, 0, −0.707) is horizontal and perpendicular to it, and up is direction ×
	 * right.
	 */
	private static SkyPlane skyPlane(double azimuth, double elevation, double roll) {
		Vec3 direction = new Vec3(Math.cos(elevation) * Math.sin(azimuth), Math.sin(elevation),
				Math.cos(elevation) * Math.cos(azimuth));
		Vec3 right = new Vec3(Math.cos(azimuth), 0.0D, -Math.sin(azimuth));
		Vec3 up = direction.cross(right).normalize();
		double cosine = Math.cos(roll);
		double sine = Math.sin(roll);
		// Roll turns both axes within the plane; with roll 0 the cosine is 1 and the sine 0, so
		// they stay unchanged.
		Vec3 rolledRight = right.scale(cosine).add(up.scale(sine));
		Vec3 rolledUp = up.scale(cosine).subtract(right.scale(sine));
		return new SkyPlane(direction.scale(CELESTIAL_RADIUS), rolledRight, rolledUp);
	}

	/**
	 * Centre is the quad's position in camera-relative sky space; right and up are the axes that
	 * halfSize scales.
	 */
	private record SkyPlane(Vec3 center, Vec3 right, Vec3 up) {
	}
}
