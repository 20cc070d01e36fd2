/*
 * Scales solo health by party size, clamped to 1 through 10.
 */
package com.alsavia.anotherscape.arena;

final class RaidHealthScaling {
	static final int MAX_PARTY_SIZE = 10;

	private RaidHealthScaling() {
	}

	static float multiplier(int partySize) {
		int players = clampPartySize(partySize);
		int firstAdditions = Math.min(2, players - 1);
		int laterAdditions = Math.max(0, players - 3);
		// The second and third players add 0.9 each and later ones add 0.6, so four players give 1
		// + 1.8 + 0.6 = 3.4 and ten give 7.0.
		return 1.0F + firstAdditions * 0.9F + laterAdditions * 0.6F;
	}

	static float scaledHealth(float soloHealth, int partySize) {
		return Math.max(1.0F, soloHealth * multiplier(partySize));
	}

	static int clampPartySize(int partySize) {
		return Math.max(1, Math.min(MAX_PARTY_SIZE, partySize));
	}
}
