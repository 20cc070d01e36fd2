/*
 * Holds fixed tile positions and pure arithmetic rules for three special Chambers rooms: the ice
 * demon thaw, Vespula with its grubs and portal, and the muttadile pair with the meat tree.
 * Callers keep all state (fuel, thaw progress, brazier bitmask, health and alive flags) and pass
 * it in. Each method returns the next value or a yes/no decision without side effects. Bit i of
 * the brazier mask stands for the i-th tile of iceBraziers, so the mask width follows that list's
 * size.
 */
package com.alsavia.anotherscape.arena;

import java.util.List;

public final class CoxSpecialRoomPlan {
    public static final int ICE_DEMON_STAGE = 3;
    public static final int VESPULA_STAGE = 9;
    public static final int MUTTADILES_STAGE = 16;
    /**
     * With all four braziers lit, progress grows by 4 per call, so thawing from zero takes 100
     * calls.
     */
    public static final int ICE_THAW_REQUIRED = 400;
    public static final int ICE_SAPLING_OBJECT_ID = 29763;
    public static final int ICE_FUEL_PER_ITEM = 100;
    /**
     * Six items take fuel from empty to the cap.
     */
    public static final int ICE_MAX_FUEL = 600;
    public static final int GRUB_HEAL_AMOUNT = 30;
    public static final double VESPULA_GROUND_FRACTION = 0.20D;
    public static final double MUTTADILE_TREE_FRACTION = 0.50D;
    public static final double MUTTADILE_HEAL_FRACTION = 0.40D;

    private static final List<Tile> ICE_BRAZIERS = List.of(
            new Tile(3307, 5368, 0),
            new Tile(3309, 5365, 0),
            new Tile(3312, 5365, 0),
            new Tile(3314, 5368, 0));
    private static final List<Tile> ICE_SAPLINGS = List.of(
            new Tile(3310, 5355, 0),
            new Tile(3311, 5345, 0),
            new Tile(3313, 5347, 0),
            new Tile(3313, 5353, 0),
            new Tile(3315, 5346, 0),
            new Tile(3315, 5349, 0),
            new Tile(3316, 5347, 0),
            new Tile(3317, 5353, 0),
            new Tile(3318, 5348, 0),
            new Tile(3318, 5351, 0),
            new Tile(3318, 5352, 0),
            new Tile(3319, 5349, 0),
            new Tile(3319, 5350, 0));
    private static final List<Tile> VESPULA_GRUBS = List.of(
            new Tile(3339, 5293, 2),
            new Tile(3349, 5293, 2),
            new Tile(3339, 5301, 2),
            new Tile(3349, 5301, 2));
    private static final Tile VESPULA = new Tile(3344, 5296, 2);
    /**
     * Shares its tile with the third grub.
     */
    private static final Tile ABYSSAL_PORTAL = new Tile(3339, 5301, 2);

    private static final Tile SMALL_MUTTADILE = new Tile(3308, 5328, 1);
    private static final Tile LARGE_MUTTADILE = new Tile(3316, 5328, 1);
    private static final Tile MEAT_TREE = new Tile(3301, 5320, 1);

    private CoxSpecialRoomPlan() {
    }

    public static List<Tile> iceBraziers() { return ICE_BRAZIERS; }
    public static List<Tile> iceSaplings() { return ICE_SAPLINGS; }

    /**
     * Negative fuel counts as 0 before one item is added, and the result is capped. For example,
     * 550 becomes 600 and -20 becomes 100.
     */
    public static int addIceFuel(int currentFuel) {
        return Math.min(ICE_MAX_FUEL, Math.max(0, currentFuel) + ICE_FUEL_PER_ITEM);
    }

    public static List<Tile> vespulaGrubs() { return VESPULA_GRUBS; }
    public static Tile vespula() { return VESPULA; }
    public static Tile abyssalPortal() { return ABYSSAL_PORTAL; }
    public static Tile smallMuttadile() { return SMALL_MUTTADILE; }
    public static Tile largeMuttadile() { return LARGE_MUTTADILE; }
    public static Tile meatTree() { return MEAT_TREE; }

    /**
     * Four braziers give (1<<4)-1 = 15, binary 1111.
     */
    public static int fullBrazierMask() { return (1 << ICE_BRAZIERS.size()) - 1; }

    /**
     * Bits beyond the brazier count are ignored. For example, mask 10101 is reduced to 0101, which
     * gains 2.
     */
    public static int thawGain(int litBrazierMask) {
        return Integer.bitCount(litBrazierMask & fullBrazierMask());
    }

    /**
     * Negative progress is clamped to 0 and the result is capped at the requirement. For example,
     * 398 with all braziers lit gives 400.
     */
    public static int advanceThaw(int currentProgress, int litBrazierMask) {
        return Math.min(
                ICE_THAW_REQUIRED,
                Math.max(0, currentProgress) + thawGain(litBrazierMask));
    }

    public static boolean iceDemonAwake(int progress) {
        return progress >= ICE_THAW_REQUIRED;
    }

    /**
     * A zero or negative max never grounds Vespula. The threshold is inclusive: with a 500 max,
     * health 100 grounds her.
     */
    public static boolean shouldGroundVespula(float health, float maxHealth) {
        return maxHealth > 0.0F && health <= maxHealth * VESPULA_GROUND_FRACTION;
    }

    public static boolean vespulaRoomComplete(boolean portalAlive) {
        return !portalAlive;
    }

    /**
     * Adds a flat 30, capped at max. A low or negative current value is not clamped upward.
     */
    public static float healGrub(float currentHealth, float maxHealth) {
        return Math.min(maxHealth, currentHealth + GRUB_HEAL_AMOUNT);
    }

    /**
     * Requires strictly below half health, a living tree and no earlier heal, so the tree is used
     * at most once per heal flag.
     */
    public static boolean shouldMuttadileSeekTree(
            float health, float maxHealth, boolean healed, boolean treeAlive) {
        return !healed && treeAlive && maxHealth > 0.0F
                && health < maxHealth * MUTTADILE_TREE_FRACTION;
    }

    /**
     * Adds 40% of max, capped at max. For example, max 200 and health 90 give 170.
     */
    public static float muttadileHealthAfterTree(float currentHealth, float maxHealth) {
        return Math.min(maxHealth, currentHealth + (float) (maxHealth * MUTTADILE_HEAL_FRACTION));
    }

    /**
     * The large muttadile must have spawned, so killing the small one alone never completes the
     * room.
     */
    public static boolean muttadileRoomComplete(
            boolean smallAlive, boolean largeSpawned, boolean largeAlive) {
        return !smallAlive && largeSpawned && !largeAlive;
    }

    public record Tile(int x, int y, int plane) {
    }
}
