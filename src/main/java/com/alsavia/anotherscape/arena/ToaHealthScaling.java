package com.alsavia.anotherscape.arena;

/** Clamps the party size to eight before applying the shared raid scaling curve. */
final class ToaHealthScaling {
    static final int MAX_PARTY_SIZE = 8;

    private ToaHealthScaling() {
    }

    static float multiplier(int partySize) {
        return RaidHealthScaling.multiplier(clampPartySize(partySize));
    }

    /**
     * Never below 1, even for zero or negative solo health.
     */
    static float scaledHealth(float soloMaxHealth, int partySize) {
        return Math.max(1.0F, soloMaxHealth * multiplier(partySize));
    }

    /**
     * Party sizes below 1 become 1 and sizes above 8 become 8, so 12 scales as 8.
     */
    static int clampPartySize(int partySize) {
        return Math.max(1, Math.min(MAX_PARTY_SIZE, partySize));
    }
}
