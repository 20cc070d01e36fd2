package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.arena.ToaRewardRoom;

/** Geometry and lighting decisions for animated raid reward chests. */
final class RaidChestAnimationGeometry {
	private static final int SIDE_CHEST_INDICATOR_RGB = 0x000001;
	private static final int SARCOPHAGUS_FLAME_RGB = 0xECA626;

	/** Whether a non-opaque face is the ownership-light marker of a raid chest. */
	static boolean usesOwnershipLight(int objectId, boolean opaque, int faceRgb) {
		// Opaque faces never carry the marker.
		if (opaque) return false;
		if (ToaRewardRoom.isSarcophagusObject(objectId)) {
			// Sarcophagi mark with the flame colour, player chests with 0x000001, and any other
			// object never matches.
			return faceRgb == SARCOPHAGUS_FLAME_RGB;
		}
		return ToaRewardRoom.isPlayerChestObject(objectId) && faceRgb == SIDE_CHEST_INDICATOR_RGB;
	}

	static float[] positionsForPass(
			OsrsObjectAsset.Geometry geometry,
			float[] animatedPositions,
			int objectId,
			boolean translucent
	) {
		// The translucent pass of a sarcophagus draws the rest pose, not the animated positions.
		return translucent && ToaRewardRoom.isSarcophagusObject(objectId)
				? sarcophagusRestPositions(geometry)
				: animatedPositions;
	}

	/** The first animation frame, or the static positions when the geometry has no frames. */
	static float[] sarcophagusRestPositions(OsrsObjectAsset.Geometry geometry) {
		return geometry.animationFrames().length == 0
				? geometry.positions()
				: geometry.animationFrames()[0].positions();
	}

	/**
	 * Together with the Z offset, a sarcophagus is shifted 3 blocks in X and -1.5 in Z. Other
	 * objects are not shifted.
	 */
	static double sarcophagusRenderOffsetX(int objectId) {
		return ToaRewardRoom.isSarcophagusObject(objectId) ? 3.0D : 0.0D;
	}

	static double sarcophagusRenderOffsetZ(int objectId) {
		return ToaRewardRoom.isSarcophagusObject(objectId) ? -1.5D : 0.0D;
	}

	private RaidChestAnimationGeometry() {
	}
}
