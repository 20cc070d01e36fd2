/*
 * Holds fixed map coordinates for the three group raids: where each entrance object stands, where
 * a leaving player is placed outside and with which yaw, and which in-raid tiles count as exits.
 * The predicates take osrsX and osrsY tile coordinates and test small rectangles, and exteriorFor
 * picks the outside return point by destination.
 */
package com.alsavia.anotherscape.arena;

/** Group raid entrances, their exterior return points and the in-raid exit areas. */
final class RaidExitRoutes {
	static final int COX_ENTRANCE_OBJECT_ID = 29777;
	static final int COX_ENTRANCE_X = 1232;
	static final int COX_ENTRANCE_Y = 3573;
	static final int COX_ENTRANCE_PLANE = 0;
	static final Exterior COX_EXTERIOR = new Exterior(1233, 3572, 0, 180.0F);

	static final int TOA_ENTRANCE_OBJECT_ID = 44596;
	static final int TOA_ENTRANCE_X = 3357;
	static final int TOA_ENTRANCE_Y = 2711;
	static final int TOA_ENTRANCE_PLANE = 1;
	static final Exterior TOA_EXTERIOR = new Exterior(3355, 2714, 1, -45.0F);

	static final int TOB_ENTRANCE_OBJECT_ID = 32653;
	static final int TOB_ENTRANCE_X = 3678;
	static final int TOB_ENTRANCE_Y = 3216;
	static final int TOB_ENTRANCE_PLANE = 0;
	static final Exterior TOB_EXTERIOR = new Exterior(3677, 3219, 0, -90.0F);

	/** The CoX exit staircase in OSRS coordinates. */
	static final int COX_STAIRS_X = 3278;
	static final int COX_STAIRS_Y = 5184;
	private static final int COX_STAIRS_WIDTH = 2;
	private static final int COX_STAIRS_DEPTH = 4;
	/** CoX staircase used after the reward chest. */
	static final int COX_REWARD_STAIRS_X = 3231;
	static final int COX_REWARD_STAIRS_Y = 5755;
	private static final int COX_REWARD_STAIRS_WIDTH = 2;
	private static final int COX_REWARD_STAIRS_MIN_Y = 5754;
	private static final int COX_REWARD_STAIRS_MAX_Y = 5757;
	static final int TOB_REWARD_PORTAL_OBJECT_ID = 32996;
	static final int TOB_REWARD_PORTAL_X = 3246;
	static final int TOB_REWARD_PORTAL_Y = 4315;
	static final int TOB_REWARD_PORTAL_PLANE = 0;
	private static final int TOB_REWARD_PORTAL_RADIUS = 1;

	private RaidExitRoutes() {
	}

	static boolean isCoxExitStairs(int osrsX, int osrsY) {
		// The ranges are half-open, so x 3278 to 3279 and y 5184 to 5187 match, eight tiles.
		return osrsX >= COX_STAIRS_X && osrsX < COX_STAIRS_X + COX_STAIRS_WIDTH
				&& osrsY >= COX_STAIRS_Y && osrsY < COX_STAIRS_Y + COX_STAIRS_DEPTH;
	}

	static boolean isCoxRewardExitStairs(int osrsX, int osrsY) {
		// Maximum y is inclusive here, so x 3231 to 3232 and y 5754 to 5757 match.
		return osrsX >= COX_REWARD_STAIRS_X && osrsX < COX_REWARD_STAIRS_X + COX_REWARD_STAIRS_WIDTH
				&& osrsY >= COX_REWARD_STAIRS_MIN_Y && osrsY <= COX_REWARD_STAIRS_MAX_Y;
	}

	static boolean isTobRewardPortal(int osrsX, int osrsY) {
		// A 3 by 3 square around the portal: x 3245 to 3247, y 4314 to 4316.
		return Math.abs(osrsX - TOB_REWARD_PORTAL_X) <= TOB_REWARD_PORTAL_RADIUS
				&& Math.abs(osrsY - TOB_REWARD_PORTAL_Y) <= TOB_REWARD_PORTAL_RADIUS;
	}

	static Exterior exteriorFor(RaidDestination destination) {
		// Any destination other than the three group raids throws.
		return switch (destination) {
			case CHAMBERS_OF_XERIC -> COX_EXTERIOR;
			case TOMBS_OF_AMASCUT -> TOA_EXTERIOR;
			case THEATRE_OF_BLOOD -> TOB_EXTERIOR;
			default -> throw new IllegalArgumentException(destination + " is not a group raid");
		};
	}

	/**
	 * Outside return point in the same tile coordinates as the entrances, plus a yaw in degrees.
	 */
	record Exterior(int osrsX, int osrsY, int plane, float yaw) {
	}
}
