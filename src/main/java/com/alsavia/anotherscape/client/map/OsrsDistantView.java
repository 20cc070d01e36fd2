package com.alsavia.anotherscape.client.map;

/** Client-side far-view policy. */
public final class OsrsDistantView {
	private OsrsDistantView() {
	}

	/** Vanilla render distance in blocks, clamped to 256..384. */
	public static int distance(int vanillaChunks) {
		// Example: 8 chunks gives 128 blocks, raised to 256; 32 chunks gives 512 blocks, capped at
		// 384.
		return Math.max(256, Math.min(384, vanillaChunks * 16));
	}

	/** In the OSRS world, pushes the far plane at least 64 blocks past the distant range. */
	public static float farPlane(boolean osrsWorld, int vanillaChunks, float vanillaFar) {
		// Example: 32 chunks puts the far plane at no less than 448.
		return osrsWorld ? Math.max(vanillaFar, distance(vanillaChunks) + 64.0F) : vanillaFar;
	}

	/**
	 * Fog is extended only in clear air outside caves, without impaired vision,
	 * and when the fog end reaches at least 12 blocks per render-distance chunk.
	 */
	static boolean extendFog(int vanillaChunks, float fogEnd, boolean clearAir,
			boolean cave, boolean impairedVision) {
		// Example: with 12 render-distance chunks, fog is extended only when fogEnd is at least
		// 144.
		return clearAir && !cave && !impairedVision && fogEnd >= vanillaChunks * 12.0F;
	}
}
