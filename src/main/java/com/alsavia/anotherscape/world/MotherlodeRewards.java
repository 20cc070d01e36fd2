/*
 * Maps a Mining level and a 0..99 bucket to an ore tier that indexes ORES, and gives sack capacity
 * and fixed reward prices, returning -1 for an unknown reward.
 */
package com.alsavia.anotherscape.world;

/** Dependency-free Motherlode ore roll, sack capacity and reward prices. */
public final class MotherlodeRewards {
    public static final String[] ORES = {"coal", "gold_ore", "mithril_ore", "adamantite_ore", "runite_ore"};
    public static final int[] BONUS_XP = {0, 15, 30, 45, 75};
    private MotherlodeRewards() {}
    public static int ore(int level, int bucketZeroToNinetyNine) {
        // Tiers use cumulative bucket cutoffs of 5, 20, 45 and 75, each gated by level: level 60
        // with bucket 10 skips tiers 4 and 3 and returns 2 (mithril_ore).
        if (level < 30 || bucketZeroToNinetyNine < 0 || bucketZeroToNinetyNine >= 100) throw new IllegalArgumentException();
        if (level >= 85 && bucketZeroToNinetyNine < 5) return 4;
        if (level >= 70 && bucketZeroToNinetyNine < 20) return 3;
        if (level >= 55 && bucketZeroToNinetyNine < 45) return 2;
        if (level >= 40 && bucketZeroToNinetyNine < 75) return 1;
        return 0;
    }
    public static int capacity(boolean upgraded) { return upgraded ? 162 : 81; }
    public static int price(String reward) {
        return switch (reward) { case "jacket" -> 60; case "legs" -> 50; case "helmet" -> 40; case "boots" -> 30; case "sack" -> 200; default -> -1; };
    }
}
