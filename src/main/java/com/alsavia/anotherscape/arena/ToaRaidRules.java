/*
 * Pure static helpers that clamp raid level to 0–600 and turn it into stat, damage and path
 * multipliers, keep room and total points inside their caps, apply the death penalty, and drive
 * unique loot: uniqueChance turns loot points and a compressed raid level into a probability,
 * while selectUnique draws from level-adjusted weights indexed by ToaUnique ordinal.
 */
package com.alsavia.anotherscape.arena;

import java.util.Arrays;

/**
 * ToA scaling and reward math.
 */
final class ToaRaidRules {
    static final int STARTING_POINTS = 5_000;
    static final int ROOM_POINT_CAP = 20_000;
    static final int TOTAL_POINT_CAP = 64_000;
    static final int DEATH_MINIMUM_LOSS = 1_000;
    static final int MVP_POINTS_PER_PLAYER = 300;
    static final double MAX_UNIQUE_CHANCE = 0.55;

    private static final int[] BASE_UNIQUE_WEIGHTS =
            {10, 20, 20, 20, 30, 70, 70};

    private ToaRaidRules() {}

    static int clampRaidLevel(int raidLevel) {
        return Math.max(0, Math.min(600, raidLevel));
    }

    /**
     * Level 300 gives 2.2 and the 600 cap gives 3.4.
     */
    static double statMultiplier(int raidLevel) {
        return 1.0D + clampRaidLevel(raidLevel) / 250.0D;
    }

    /**
     * Same curve as statMultiplier but flat at 2.5 from level 375 up.
     */
    static double damageMultiplier(int raidLevel) {
        return Math.min(2.5D, statMultiplier(raidLevel));
    }

    /**
     * Path level is clamped to 0–6; 0 gives 1.0, 1 gives 1.08 and each further level adds 0.05, so
     * 6 gives 1.33.
     */
    static double pathMultiplier(int pathLevel) {
        int level = Math.max(0, Math.min(6, pathLevel));
        return level == 0 ? 1.0D : 1.08D + (level - 1) * 0.05D;
    }

    /**
     * Negative inputs count as zero, and the sum is taken in long so large values stop at the cap
     * instead of wrapping.
     */
    static int addRoomPoints(int current, int earned) {
        long result = (long) Math.max(0, current) + Math.max(0, earned);
        return (int) Math.min(ROOM_POINT_CAP, result);
    }

    /**
     * Same as addRoomPoints but with the higher total cap.
     */
    static int addTotalPoints(int current, int earned) {
        long result = (long) Math.max(0, current) + Math.max(0, earned);
        return (int) Math.min(TOTAL_POINT_CAP, result);
    }

    static int mvpBonus(int partySize) {
        return MVP_POINTS_PER_PLAYER * Math.max(1, Math.min(8, partySize));
    }

    /**
     * Loss is 20 percent floored but never below 1000: 10000 drops to 8000, 3000 to 2000 and 500
     * to 0.
     */
    static int afterDeath(int totalPoints) {
        int safe = Math.max(0, totalPoints);
        int loss = Math.max(DEATH_MINIMUM_LOSS,
                (int) Math.floor(safe * 0.20D));
        return Math.max(0, safe - loss);
    }

    /**
     * Only points above the starting 5000 count, so 12000 yields 7000.
     */
    static int lootPoints(int totalPoints) {
        return Math.max(0, totalPoints - STARTING_POINTS);
    }

    /**
     * Full weight up to 310, then a third per level up to 430 (reaching 350), then a sixth, so the
     * 600 cap scales to about 378.3.
     */
    static double scaledRewardRaidLevel(int raidLevel) {
        int level = clampRaidLevel(raidLevel);
        if (level <= 310) return level;
        if (level <= 430) return 310.0D + (level - 310) / 3.0D;
        return 350.0D + (level - 430) / 6.0D;
    }

    /**
     * At level 300 the denominator is 4500, so 20000 loot points give 20000 / 4500 / 100, about
     * 0.044, with 0.55 as the ceiling.
     */
    static double uniqueChance(int totalLootPoints, int raidLevel) {
        double denominator = 10_500.0D -
                20.0D * scaledRewardRaidLevel(raidLevel);
        if (denominator <= 0.0D) return MAX_UNIQUE_CHANCE;
        double chance = Math.max(0, totalLootPoints) / denominator / 100.0D;
        return Math.min(MAX_UNIQUE_CHANCE, chance);
    }

    /**
     * Works on a copy so the base table stays intact; only the fang and Lightbearer entries
     * change, e.g. level 320 gives 66 for each and level 400 gives 40 and 50.
     */
    static int[] uniqueWeights(int raidLevel) {
        int level = clampRaidLevel(raidLevel);
        int[] weights = BASE_UNIQUE_WEIGHTS.clone();
        if (level >= 500) {
            weights[ToaUnique.OSMUMTENS_FANG.ordinal()] = 30;
            weights[ToaUnique.LIGHTBEARER.ordinal()] = 35;
        } else if (level >= 450) {
            weights[ToaUnique.OSMUMTENS_FANG.ordinal()] =
                    40 - (int) Math.floor((level - 450) * 0.20D);
            weights[ToaUnique.LIGHTBEARER.ordinal()] =
                    40 - (int) Math.floor((level - 450) * 0.10D);
        } else if (level >= 400) {
            weights[ToaUnique.OSMUMTENS_FANG.ordinal()] = 40;
            weights[ToaUnique.LIGHTBEARER.ordinal()] =
                    50 - (int) Math.floor((level - 400) * 0.20D);
        } else if (level >= 350) {
            weights[ToaUnique.OSMUMTENS_FANG.ordinal()] =
                    60 - (int) Math.floor((level - 350) * 0.40D);
            weights[ToaUnique.LIGHTBEARER.ordinal()] =
                    60 - (int) Math.floor((level - 350) * 0.20D);
        } else if (level > 300) {
            weights[ToaUnique.OSMUMTENS_FANG.ordinal()] =
                    70 - (int) Math.floor((level - 300) * 0.20D);
            weights[ToaUnique.LIGHTBEARER.ordinal()] =
                    70 - (int) Math.floor((level - 300) * 0.20D);
        }
        return weights;
    }

    /**
     * floorMod keeps negative tickets in range; with the base weights totalling 240, ticket 35
     * skips the first two weights (10 and 20) and lands on MASORI_BODY.
     */
    static ToaUnique selectUnique(int raidLevel, long ticket) {
        int[] weights = uniqueWeights(raidLevel);
        int total = Arrays.stream(weights).sum();
        int selected = Math.floorMod(ticket, total);
        for (int index = 0; index < weights.length; index++) {
            if (selected < weights[index]) {
                return ToaUnique.values()[index];
            }
            selected -= weights[index];
        }
        return ToaUnique.LIGHTBEARER;
    }

    /**
     * Constant order must match BASE_UNIQUE_WEIGHTS, since weights are looked up by ordinal.
     */
    enum ToaUnique {
        TUMEKENS_SHADOW("shadow"), MASORI_MASK("masori_mask"),
        MASORI_BODY("masori_body"), MASORI_CHAPS("masori_chaps"),
        ELIDINIS_WARD("elidinis_ward"),
        OSMUMTENS_FANG("osmumten_fang"),
        LIGHTBEARER("lightbearer");

        private final String itemId;
        ToaUnique(String itemId) { this.itemId = itemId; }
        String itemId() { return itemId; }
    }

    /**
     * ENTRY's attempts of Integer.MAX_VALUE is the same value ToaInvocations.attempts returns when
     * no attempt option is on.
     */
    enum Preset {
        ENTRY(0, 0, Integer.MAX_VALUE,
                "Entry (0): no invocations"),
        NORMAL(150, 1, 3,
                "Normal (150): Softcore, Pathseeker, prayer and boss modifiers"),
        EXPERT(300, 2, 3,
                "Expert (300): Pathfinder, Insanity, Deadly Prayers "
                        + "and enhanced boss modifiers");
        private final int raidLevel;
        private final int startingPathLevel;
        private final int attempts;
        private final String description;
        Preset(int raidLevel, int startingPathLevel, int attempts,
               String description) {
            this.raidLevel = raidLevel;
            this.startingPathLevel = startingPathLevel;
            this.attempts = attempts;
            this.description = description;
        }
        int raidLevel() { return raidLevel; }
        int startingPathLevel() { return startingPathLevel; }
        int attempts() { return attempts; }
        String description() { return description; }
        /**
         * Cycles ENTRY, NORMAL, EXPERT and back to ENTRY.
         */
        Preset next() {
            Preset[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
        /**
         * Any out-of-range ordinal falls back to ENTRY instead of throwing.
         */
        static Preset byOrdinal(int ordinal) {
            Preset[] values = values();
            return ordinal >= 0 && ordinal < values.length
                    ? values[ordinal] : ENTRY;
        }
    }
}
