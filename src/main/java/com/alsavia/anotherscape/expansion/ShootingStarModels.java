/*
 * Holds the presentation data for shooting-star rock layers: object ids and heights per layer,
 * plus a string marker that names a layer and, for a falling layer, the tick its arrival began.
 * presentationFromMarker parses a marker back into a Presentation. arrivalOffset and
 * arrivalAnimationTime turn the ticks elapsed since that start into a displacement and an
 * animation frame.
 */
package com.alsavia.anotherscape.expansion;

import net.minecraft.world.phys.Vec3;

/** Pure presentation data for authored shooting-star rock models. */
public final class ShootingStarModels {
	public static final int LOCATION_TYPE = 10;
	/** Scale applied to the layer heights. */
	public static final float SCALE = 0.5F;
	public static final float WIDTH = 3.0F;
	public static final int ARRIVAL_OBJECT_ID = 41019;
	/** Elapsed time after which the falling offset reaches zero. */
	public static final int FALL_TICKS = 240;
	public static final int IMPACT_TICKS = 248;
	public static final int ARRIVAL_TICKS = 294;
	private static final int[] OBJECT_IDS = {41229, 41228, 41227, 41226, 41225, 41224, 41223, 41021, 41020};
	private static final float[] HEIGHTS = {2.96875F, 3.5F, 4.28125F, 4.5625F, 5.21875F, 5.78125F, 6.59375F, 6.875F, 7.46875F};
	private static final String MARKER = "anotherscape.shooting_star.layer_";

	private ShootingStarModels() {
	}

	/**
	 * Layers are 1-based, from 1 to 9; a layer of 0 or above 9 throws.
	 */
	public static int objectId(int layer) {
		return OBJECT_IDS[layer - 1];
	}

	public static float height(int layer) {
		// Layer 1 gives 2.96875 × 0.5 = 1.484375.
		return HEIGHTS[layer - 1] * SCALE;
	}

	public static String marker(int layer) {
		return MARKER + layer;
	}

	/** Marks a layer that should fall from the authored offset to its block center. */
	public static String fallingMarker(int layer, long startedAt) {
		return marker(layer) + "@" + startedAt;
	}

	public static int layerFromMarker(String marker) {
		Presentation presentation = presentationFromMarker(marker);
		// Returns 0 for any marker that does not parse.
		return presentation == null ? 0 : presentation.layer();
	}

	public static Presentation presentationFromMarker(String marker) {
		if (marker == null || !marker.startsWith(MARKER)) return null;
		try {
			int separator = marker.indexOf('@', MARKER.length());
			// Without '@' the start becomes -1, meaning not arriving; with '@' it must be 0 or
			// more. A layer outside 1 to 9, or bad digits, yields null.
			int layer = Integer.parseInt(marker.substring(MARKER.length(), separator < 0 ? marker.length() : separator));
			long startedAt = separator < 0 ? -1 : Long.parseLong(marker.substring(separator + 1));
			return layer >= 1 && layer <= OBJECT_IDS.length && (separator < 0 || startedAt >= 0) ? new Presentation(layer, startedAt) : null;
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/** Horizontal and upward source displacement, easing it to zero with downward acceleration. */
	public static Vec3 arrivalOffset(double elapsedTicks) {
		double progress = Math.clamp(elapsedTicks / FALL_TICKS, 0, 1);
		// Because the remaining share is 1 - p², half-way through the fall leaves 0.75, an offset
		// of (9, 45, -6), and the offset closes faster near the end.
		double remaining = 1 - progress * progress;
		return new Vec3(12 * remaining, 60 * remaining, -8 * remaining);
	}

	public static float arrivalAnimationTime(double elapsedTicks) {
		// Holds at 1 during the fall, then rises one per tick to 54: 260 elapsed ticks gives 21.
		// ARRIVAL_TICKS, 294, equals FALL_TICKS plus 54.
		return (float) Math.clamp(1 + elapsedTicks - FALL_TICKS, 1, 54);
	}

	public record Presentation(int layer, long arrivalStartedAt) {
		public boolean arriving() {
			return arrivalStartedAt >= 0;
		}
	}
}
