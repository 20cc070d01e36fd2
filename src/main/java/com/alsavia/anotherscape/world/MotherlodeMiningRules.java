/*
 * Pure formulas for Motherlode sack capacity, vein depletion and respawn timers, ore rolls and
 * reward prices, with the ore list and base prices taken from MotherlodeRewards.
 */
package com.alsavia.anotherscape.world;

/** Dependency-free Motherlode vein, reward and washing rules. */
public final class MotherlodeMiningRules {
    public static final int WASH_TICKS = 160;
    public static final int[] WASH_XP = {6, 15, 30, 45, 75};
    public static final String[] ORES = MotherlodeRewards.ORES;

    private MotherlodeMiningRules() {}

    public static int capacity(boolean upgraded) { return upgraded ? 189 : 108; }

    public static int veinTicks(boolean upper, int roll) {
        if (roll < 0 || roll > 4) throw new IllegalArgumentException();
        // A roll of 0..4 adds seconds to a base of 36 for upper or 23 for lower, and the sum
        // converts to ticks: upper with roll 2 gives (36+2)*20 = 760.
        return ((upper ? 36 : 23) + roll) * 20;
    }

    public static int respawnTicks(boolean upper, int x, int y) {
        return !upper && x >= 3735 && x <= 3763 && y >= 5650 && y <= 5683 ? 1800 : 1200;
    }

    /** Returns ore tier 0..4, or -1 as the independent empty-vein roll. */
    public static int reward(int level, java.util.function.IntUnaryOperator roll) {
        // Level is clamped to 30..99, and tiers are tried from highest down, each taking a fresh
        // roll only if reached; at level 85 tier 4 needs a roll below 2 of 256, at 99 below 6.
        level = Math.max(30, Math.min(99, level));
        if (roll.applyAsInt(32) == 0) return -1;
        if (level >= 85 && roll.applyAsInt(256) < 2 + ((level - 82) / 4)) return 4;
        if (level >= 70 && roll.applyAsInt(256) < 10 + ((level - 70) * 41 / 29)) return 3;
        if (level >= 55 && roll.applyAsInt(256) < 42 + ((level - 55) * 54 / 44)) return 2;
        if (level >= 40 && roll.applyAsInt(256) < 27 + ((level - 40) * 95 / 59)) return 1;
        return 0;
    }

    public static int price(String reward) {
        return switch (reward) {
            case "hopper" -> 50;
            case "upper" -> 50;
            default -> MotherlodeRewards.price(reward);
        };
    }
}
