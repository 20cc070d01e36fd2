package com.alsavia.anotherscape.minigame;

/** Converts crafted runes and used cells into whole reward searches and carry-over progress. */
public final class GuardiansOfTheRiftRewards {
    public static final int RUNES_PER_SEARCH = 20;
    /**
     * One used cell is worth exactly one search.
     */
    public static final int CELL_VALUE = RUNES_PER_SEARCH;

    private GuardiansOfTheRiftRewards() {
    }

    /**
     * Negative inputs count as 0. The sums are long, so large counts cannot wrap. Example: carried
     * 15, 47 runes, 2 cells give 87 earned, 102 total, 5 searches, remainder 2.
     */
    public static Settlement settle(int carriedProgress, int runesCrafted, int cellsUsed) {
        long earned = Math.max(0, runesCrafted) + (long) Math.max(0, cellsUsed) * CELL_VALUE;
        long total = Math.max(0, carriedProgress) + earned;
        return new Settlement(total / RUNES_PER_SEARCH, (int) (total % RUNES_PER_SEARCH), earned);
    }

    /**
     * @param searches whole searches, including carried progress
     * @param remainder points toward the next search
     * @param pointsEarned points earned by this settlement, excluding carried progress
     */
    public record Settlement(long searches, int remainder, long pointsEarned) {
    }
}
