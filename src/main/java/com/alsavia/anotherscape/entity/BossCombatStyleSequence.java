package com.alsavia.anotherscape.entity;

public final class BossCombatStyleSequence {
    private BossCombatStyleSequence() {
    }

    /**
     * Returns the repeating style index for a one-based boss attack.
     *
     * @param attackNumber one-based attack count
     * @param attacksPerStyle attacks before advancing to the next style
     * @param styleCount number of available styles
     * @return zero-based style index, or -1 when there are no styles
     */
    public static int indexFor(int attackNumber, int attacksPerStyle, int styleCount) {
        if (styleCount <= 0) return -1;
        // Example with 3 attacks per style and 2 styles: attacks 1-3 give 0, 4-6 give 1, 7 gives
        // 0. Values below 1 count as 1.
        return Math.floorMod((Math.max(1, attackNumber) - 1) / Math.max(1, attacksPerStyle), styleCount);
    }
}
