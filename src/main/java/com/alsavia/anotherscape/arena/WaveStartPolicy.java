/*
 * Chooses the first wave of a run: the last wave in creative mode, otherwise wave 1; non-positive
 * totals are rejected.
 */
package com.alsavia.anotherscape.arena;

final class WaveStartPolicy {
    private WaveStartPolicy() {
    }

    static int startingWave(int totalWaves, boolean creativeMode) {
        if (totalWaves < 1) {
            throw new IllegalArgumentException("totalWaves must be positive");
        }

        return creativeMode ? totalWaves : 1;
    }
}
