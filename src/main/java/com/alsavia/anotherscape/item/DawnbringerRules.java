/*
 * Holds the special's energy cost and damage bounds, and maps a random roll to special damage.
 */
package com.alsavia.anotherscape.item;

public final class DawnbringerRules {
    public static final int SPECIAL_ENERGY_COST = 35;
    public static final int MIN_SPECIAL_DAMAGE = 75;
    public static final int MAX_SPECIAL_DAMAGE = 150;

    private DawnbringerRules() { }

    /** Maps a roll to a uniform 75..150 damage result. */
    public static float specialDamageForRoll(int roll) {
        int outcomes = MAX_SPECIAL_DAMAGE - MIN_SPECIAL_DAMAGE + 1;
        // There are 150-75+1 = 76 outcomes. floorMod keeps any roll in range: 0 gives 75, 75 gives
        // 150, 76 wraps to 75, and -1 gives 150.
        return MIN_SPECIAL_DAMAGE + Math.floorMod(roll, outcomes);
    }
}
