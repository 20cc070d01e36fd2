/*
 * Maps a pointer offset from the wheel centre to a segment index. Segment 0 is centred straight up
 * (negative Y), and indices grow toward positive X.
 */
package com.alsavia.anotherscape.emote;

public final class EmoteWheelLayout {
	private static final double FULL_CIRCLE = Math.PI * 2.0D;

	private EmoteWheelLayout() {
	}

	public static int selectedIndex(double offsetX, double offsetY, double deadZone, double ringOuterRadius, int entryCount) {
		// Returns -1 when there are no entries, when the dead zone is negative, or when the ring
		// is not wider than the dead zone.
		if (entryCount <= 0 || deadZone < 0.0D || ringOuterRadius <= deadZone) {
			return -1;
		}
		double distanceSquared = offsetX * offsetX + offsetY * offsetY;
		if (distanceSquared < deadZone * deadZone || distanceSquared > ringOuterRadius * ringOuterRadius) {
			return -1;
		}
		double segment = FULL_CIRCLE / entryCount;
		double angleFromTop = Math.atan2(offsetX, -offsetY);
		if (angleFromTop < 0.0D) {
			angleFromTop += FULL_CIRCLE;
		}
		// The half-segment shift centres each segment on its angle. With 8 entries a segment is
		// 45°, so 350° becomes (350 + 22.5) % 360 = 12.5, which is index 0.
		return (int) Math.floor(((angleFromTop + segment / 2.0D) % FULL_CIRCLE) / segment);
	}
}
