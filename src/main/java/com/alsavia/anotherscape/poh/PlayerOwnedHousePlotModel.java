package com.alsavia.anotherscape.poh;

import java.util.UUID;

/** Pure plot arithmetic for house estates. */
final class PlayerOwnedHousePlotModel {
	/** Distance between neighbouring plot centres. */
	static final int SPACING = 192;
	/** Inclusive distance from a plot centre that still belongs to that plot. */
	static final int RADIUS = 72;

	private PlayerOwnedHousePlotModel() {
	}

	/** Returns the origin whose estate contains the coordinate, or null for a gap between plots. */
	static Long containingOriginKey(int x, int z) {
		// Rounds to the nearest multiple of SPACING. For example, x 70 gives origin 0, and x 100
		// gives origin 192.
		int originX = Math.floorDiv(x + SPACING / 2, SPACING) * SPACING;
		int originZ = Math.floorDiv(z + SPACING / 2, SPACING) * SPACING;
		// The difference is taken in long so it cannot wrap. Points more than 72 from the nearest
		// origin fall in a gap: x 100 is 92 from 192, and x -96 is 96 from 0.
		if (Math.abs((long) x - originX) > RADIUS || Math.abs((long) z - originZ) > RADIUS) {
			return null;
		}
		return originKey(originX, originZ);
	}

	static long originKey(int originX, int originZ) {
		// X fills the high 32 bits. Z is masked to its low 32 bits so a negative Z does not
		// sign-extend over X; (0, -1) gives 0x00000000FFFFFFFF.
		return ((long) originX << 32) ^ (originZ & 0xFFFF_FFFFL);
	}

	/** An explicitly marked estate starts blank; a version-0 estate starts blank only when its build substrate is missing. */
	static boolean startsBlank(boolean blankStart, int previousBuildVersion, boolean missingSubstrate) {
		return blankStart || (previousBuildVersion == 0 && missingSubstrate);
	}

	/** A drop's owner may collect it; the plot owner may also collect drops that have no owner. */
	static boolean canPickup(UUID collector, UUID plotOwner, UUID dropOwner) {
		// A null collector never picks up. An owned drop goes only to its owner, even when the
		// plot owner is someone else.
		return collector != null && (collector.equals(dropOwner)
			|| (collector.equals(plotOwner) && dropOwner == null));
	}
}
