/*
 * Models PvP areas in OSRS tile coordinates. The wilderness is a rectangle minus a polygonal
 * enclave, its level grows with Y, combat brackets are clamped to levels 3 to 126, and a radius
 * test compares squared distances.
 */
package com.alsavia.anotherscape.world;

public final class PvpRegionModel {
	public static final int VANILLA_COMBAT_LEVEL_RANGE = 15;
	/** Regular Wilderness boundaries in OSRS tile coordinates. */
	public static final int WILDERNESS_MIN_X = 2944;
	public static final int WILDERNESS_MAX_X = 3391;
	public static final int WILDERNESS_MIN_Y = 3520;
	public static final int WILDERNESS_MAX_Y = 3967;
	/**
	 * Polygon vertices in boundary order, with the edge from the last vertex back to the first
	 * closing the shape.
	 */
	private static final int[][] FEROX_ENCLAVE_BOUNDARY = {
		{3126, 3618}, {3130, 3618}, {3131, 3617}, {3139, 3617}, {3140, 3618},
		{3144, 3618}, {3144, 3620}, {3150, 3626}, {3153, 3626}, {3154, 3627},
		{3156, 3627}, {3156, 3634}, {3155, 3634}, {3155, 3636}, {3156, 3636},
		{3156, 3647}, {3148, 3647}, {3147, 3646}, {3139, 3646}, {3138, 3645},
		{3138, 3640}, {3125, 3640}, {3125, 3633}, {3123, 3631}, {3123, 3623},
		{3124, 3622}, {3126, 3622}
	};

	private PvpRegionModel() {
	}

	public static boolean isWilderness(int osrsX, int osrsY) {
		return osrsX >= WILDERNESS_MIN_X && osrsX <= WILDERNESS_MAX_X
			&& osrsY >= WILDERNESS_MIN_Y && osrsY <= WILDERNESS_MAX_Y
			&& !isInsideFeroxEnclave(osrsX, osrsY);
	}

	private static boolean isInsideFeroxEnclave(int osrsX, int osrsY) {
		// A quick bounding-box rejection before running the polygon test.
		if (osrsX < 3123 || osrsX >= 3156 || osrsY < 3617 || osrsY >= 3647) {
			return false;
		}
		// The centre of the tile is tested. A point lying exactly on an edge counts as inside, and
		// otherwise each edge crossed by a ray toward +x toggles the result.
		double x = osrsX + 0.5D;
		double y = osrsY + 0.5D;
		boolean inside = false;
		for (int i = 0, j = FEROX_ENCLAVE_BOUNDARY.length - 1; i < FEROX_ENCLAVE_BOUNDARY.length; j = i++) {
			int[] left = FEROX_ENCLAVE_BOUNDARY[j];
			int[] right = FEROX_ENCLAVE_BOUNDARY[i];
			if ((x - left[0]) * (right[1] - left[1]) == (y - left[1]) * (right[0] - left[0])
				&& x >= Math.min(left[0], right[0]) && x <= Math.max(left[0], right[0])
				&& y >= Math.min(left[1], right[1]) && y <= Math.max(left[1], right[1])) {
				return true;
			}
			if ((left[1] > y) != (right[1] > y)
				&& x < left[0] + (y - left[1]) * (right[0] - left[0]) / (right[1] - left[1])) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static int wildernessLevel(int osrsY) {
		if (osrsY < WILDERNESS_MIN_Y) {
			return 0;
		}
		// Each 8 rows add one level: y 3520 gives 1, y 3528 gives 2, and the result stops growing
		// at 56.
		return Math.min(56, 1 + Math.floorDiv(osrsY - WILDERNESS_MIN_Y, 8));
	}

	public static CombatRange combatRange(int playerCombatLevel, int levelAllowance) {
		// Example: level 120 with allowance 15 gives a range of 105 to 126. A negative allowance
		// counts as 0.
		int clampedPlayerLevel = Math.max(3, Math.min(126, playerCombatLevel));
		int safeAllowance = Math.max(0, levelAllowance);
		return new CombatRange(Math.max(3, clampedPlayerLevel - safeAllowance), Math.min(126, clampedPlayerLevel + safeAllowance));
	}

	public static boolean isInCombatRange(int playerCombatLevel, int otherCombatLevel, int levelAllowance) {
		CombatRange range = combatRange(playerCombatLevel, levelAllowance);
		return otherCombatLevel >= range.minimum() && otherCombatLevel <= range.maximum();
	}

	public static boolean isInVanillaCombatRange(int playerCombatLevel, int otherCombatLevel) {
		return isInCombatRange(playerCombatLevel, otherCombatLevel, VANILLA_COMBAT_LEVEL_RANGE);
	}

	public static boolean insideRadius(int x, int z, int centerX, int centerZ, int radius) {
		// Widening to long keeps the squares from overflowing on far-apart coordinates.
		long dx = (long) x - centerX;
		long dz = (long) z - centerZ;
		long safeRadius = Math.max(0, radius);
		return dx * dx + dz * dz <= safeRadius * safeRadius;
	}

	public record CombatRange(int minimum, int maximum) {
	}
}
