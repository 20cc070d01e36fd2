package com.alsavia.anotherscape.client.map;

/** Outset that moves wall decorations (location types 4 to 8) off the face of their wall. */
final class OsrsWallDecorationPlacement {
	/** One sixteenth of a block. */
	private static final double CLEARANCE = 1.0D / 16.0D;

	private OsrsWallDecorationPlacement() { }

	/**
	 * Types 4 to 8 get an outset of 0.0625 blocks. All others get none.
	 */
	static double outset(int locationType) {
		if (locationType >= 4 && locationType <= 8) {
			return CLEARANCE;
		}
		return 0.0D;
	}
}
