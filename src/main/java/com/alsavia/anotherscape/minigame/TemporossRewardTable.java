/*
 * Maps integer rolls to Tempoross reward drops across four tables, each with its own exclusive
 * roll bound. The primary table can answer with a FISH_TABLE or SUPPLY_TABLE marker at quantity
 * zero, after which a caller rolls fishReward or supplyReward for the actual item. The rare table
 * stands apart from that chain. Every public roll method validates its roll first, then walks
 * ascending thresholds, so the first threshold the roll falls under wins.
 */
package com.alsavia.anotherscape.minigame;

public final class TemporossRewardTable {
    /**
     * Only rolls 0 to 200 reach an explicit branch, and 189 to 193 among them still give NONE, so
     * 196 of the 8000 rolls produce an item.
     */
    public static final int RARE_ROLL_BOUND = 8000;
    public static final int PRIMARY_ROLL_BOUND = 160;
    public static final int FISH_ROLL_BOUND = 3600;
    public static final int SUPPLY_ROLL_BOUND = 880;

    private TemporossRewardTable() {
    }

    /**
     * Rolls above 200 leave this category empty.
     */
    public static Drop rareReward(int roll) {
        requireRoll(roll, RARE_ROLL_BOUND);
        // Branch widths: soaked page 149 rolls (0–148), fish barrel and tackle box 20 each, tome
        // 5, and tiny tempor and dragon harpoon one roll each.
        if (roll < 149) return drop(Reward.SOAKED_PAGE, 5, 9);
        if (roll < 169) return drop(Reward.FISH_BARREL);
        if (roll < 189) return drop(Reward.TACKLE_BOX);
        // Rolls 189 to 193 sit between the tackle box and the tome and yield NONE with zero
        // quantity.
        if (roll < 194) return drop(Reward.NONE, 0, 0);
        if (roll < 199) return drop(Reward.TOME_OF_WATER);
        if (roll == 199) return drop(Reward.TINY_TEMPOR);
        if (roll == 200) return drop(Reward.DRAGON_HARPOON);
        return drop(Reward.NONE, 0, 0);
    }

    /**
     * The fish and supply results point to the secondary tables.
     */
    public static Drop primaryReward(int roll) {
        requireRoll(roll, PRIMARY_ROLL_BOUND);
        // Out of 160: spirit flakes 40 (0–39), casket 8 (40–47), fish table 90 (48–137), supply
        // table 22 (138–159). The two markers carry quantity zero because the secondary roll
        // decides the item and amount.
        if (roll < 40) return drop(Reward.SPIRIT_FLAKES, 30, 30);
        if (roll < 48) return drop(Reward.REWARD_CASKET);
        if (roll < 138) return drop(Reward.FISH_TABLE, 0, 0);
        return drop(Reward.SUPPLY_TABLE, 0, 0);
    }

    /**
     * Picks one of the five fish available for the given Fishing level.
     */
    public static Drop fishReward(int fishingLevel, int roll) {
        requireRoll(roll, FISH_ROLL_BOUND);
        Reward[] counters = fishForLevel(fishingLevel);
        // Out of 3600 the five slots get 900, 810, 720, 630 and 540 rolls, so the first fish of
        // the level's window is the most likely; for example roll 1710 passes the first two
        // branches and gives counters[2] at 10 to 20.
        if (roll < 900) return drop(counters[0], 30, 30);
        if (roll < 1_710) return drop(counters[1], 20, 30);
        if (roll < 2_430) return drop(counters[2], 10, 20);
        if (roll < 3_060) return drop(counters[3], 7, 12);
        return drop(counters[4], 5, 10);
    }

    public static Drop supplyReward(int roll) {
        requireRoll(roll, SUPPLY_ROLL_BOUND);
        // Out of 880: planks 280, oak planks 200, seaweed 160, then nails, feathers and bait 80
        // each, with bait covering 800–879.
        if (roll < 280) return drop(Reward.PLANK, 20, 30);
        if (roll < 480) return drop(Reward.OAK_PLANK, 15, 25);
        if (roll < 640) return drop(Reward.SEAWEED, 20, 30);
        if (roll < 720) return drop(Reward.STEEL_NAILS, 30, 30);
        if (roll < 800) return drop(Reward.FEATHER, 30, 30);
        return drop(Reward.FISHING_BAIT, 30, 30);
    }

    /**
     * Each level band shifts the five-fish window up by one species.
     */
    private static Reward[] fishForLevel(int fishingLevel) {
        // Bands are below 40, 40–45, 46–49, 50–75, 76–78, 79–80, and 81 or more; a zero or
        // negative level lands in the first band. Each call builds a fresh five-element array, so
        // fishReward can index 0 to 4 without a length check.
        if (fishingLevel < 40) {
            return new Reward[] { Reward.RAW_HERRING, Reward.RAW_MACKEREL, Reward.RAW_PIKE, Reward.RAW_SALMON,
                    Reward.RAW_TUNA };
        }
        if (fishingLevel < 46) {
            return new Reward[] { Reward.RAW_MACKEREL, Reward.RAW_PIKE, Reward.RAW_SALMON, Reward.RAW_TUNA,
                    Reward.RAW_LOBSTER };
        }
        if (fishingLevel < 50) {
            return new Reward[] { Reward.RAW_PIKE, Reward.RAW_SALMON, Reward.RAW_TUNA, Reward.RAW_LOBSTER,
                    Reward.RAW_BASS };
        }
        if (fishingLevel < 76) {
            return new Reward[] { Reward.RAW_SALMON, Reward.RAW_TUNA, Reward.RAW_LOBSTER, Reward.RAW_BASS,
                    Reward.RAW_SWORDFISH };
        }
        if (fishingLevel < 79) {
            return new Reward[] { Reward.RAW_TUNA, Reward.RAW_LOBSTER, Reward.RAW_BASS, Reward.RAW_SWORDFISH,
                    Reward.RAW_SHARK };
        }
        if (fishingLevel < 81) {
            return new Reward[] { Reward.RAW_LOBSTER, Reward.RAW_BASS, Reward.RAW_SWORDFISH, Reward.RAW_SHARK,
                    Reward.RAW_SEA_TURTLE };
        }
        return new Reward[] { Reward.RAW_BASS, Reward.RAW_SWORDFISH, Reward.RAW_SHARK, Reward.RAW_SEA_TURTLE,
                Reward.RAW_MANTA_RAY };
    }

    /**
     * Single items default to a fixed quantity of exactly one.
     */
    private static Drop drop(Reward reward) {
        return drop(reward, 1, 1);
    }

    private static Drop drop(Reward reward, int minimum, int maximum) {
        return new Drop(reward, minimum, maximum);
    }

    /**
     * Accepts 0 to bound − 1; for the primary table a roll of 160 throws with a message naming
     * 159.
     */
    private static void requireRoll(int roll, int bound) {
        if (roll < 0 || roll >= bound) {
            throw new IllegalArgumentException("roll must be between 0 and " + (bound - 1));
        }
    }

    public enum Reward {
        NONE,
        FISH_TABLE,
        SUPPLY_TABLE,
        SPIRIT_FLAKES,
        REWARD_CASKET,
        SOAKED_PAGE,
        FISH_BARREL,
        TACKLE_BOX,
        TOME_OF_WATER,
        TINY_TEMPOR,
        DRAGON_HARPOON,
        RAW_HERRING,
        RAW_MACKEREL,
        RAW_PIKE,
        RAW_SALMON,
        RAW_TUNA,
        RAW_LOBSTER,
        RAW_BASS,
        RAW_SWORDFISH,
        RAW_SHARK,
        RAW_SEA_TURTLE,
        RAW_MANTA_RAY,
        PLANK,
        OAK_PLANK,
        SEAWEED,
        STEEL_NAILS,
        FEATHER,
        FISHING_BAIT
    }

    /**
     * Zero quantities are allowed, which NONE and the two table markers rely on. A null reward, a
     * negative minimum or a maximum below the minimum throws on construction.
     */
    public record Drop(Reward reward, int minimumQuantity, int maximumQuantity) {
        public Drop {
            if (reward == null || minimumQuantity < 0 || maximumQuantity < minimumQuantity) {
                throw new IllegalArgumentException("Invalid Tempoross reward");
            }
        }
    }
}
