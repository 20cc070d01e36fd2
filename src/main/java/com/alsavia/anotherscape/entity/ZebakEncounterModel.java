/*
 * Pure health-threshold and wave-collision rules for Zebak, with no game state. tick uses them to
 * decide when specials start and when the boss is enraged, and tickWave uses them to decide which
 * players the tidal wave hits.
 */
package com.alsavia.anotherscape.entity;

/**
 * Pure special-threshold and tidal-wave collision checks for Zebak.
 */
final class ZebakEncounterModel {
    static final double ENRAGE_HEALTH_FRACTION = .25;
    static final double WAVE_MIN_DEPTH = 6.0;
    static final double WAVE_MAX_DEPTH = 62.0;
    static final double WAVE_FRONT_HALF_WIDTH = 1.4;
    static final double WAVE_GAP_HALF_WIDTH = 4.5;

    private ZebakEncounterModel() {}

    /**
     * Returns how many specials are owed in total at this health, with inclusive bounds. For
     * example, 0.60 yields 2.
     */
    static int availableSpecials(double healthFraction) {
        if (healthFraction <= .40) return 4;
        if (healthFraction <= .55) return 3;
        if (healthFraction <= .70) return 2;
        if (healthFraction <= .85) return 1;
        return 0;
    }

    static boolean enraged(double healthFraction) {
        return healthFraction <= ENRAGE_HEALTH_FRACTION;
    }

    /**
     * A player is hit only inside the 6–62 depth band, within 1.4 blocks of the front laterally,
     * and more than 4.5 blocks from the gap. With the gap at 30, a player at depth 33 is safe.
     */
    static boolean waveHits(double playerLateral, double playerDepth,
                            double waveLateral, double safeGapDepth) {
        return playerDepth >= WAVE_MIN_DEPTH && playerDepth <= WAVE_MAX_DEPTH
                && Math.abs(playerLateral - waveLateral) <= WAVE_FRONT_HALF_WIDTH
                && Math.abs(playerDepth - safeGapDepth) > WAVE_GAP_HALF_WIDTH;
    }
}
