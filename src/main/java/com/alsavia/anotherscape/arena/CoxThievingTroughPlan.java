package com.alsavia.anotherscape.arena;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The grub trough of the thieving room: the two source tiles in front of the scavenger beast
 * (3318, 5396) that blocks the onward passage at (3318, 5400).
 */
final class CoxThievingTroughPlan {
    private static final List<CoxThievingChestPlan.Tile> TROUGH = List.of(
            new CoxThievingChestPlan.Tile(3318, 5395),
            new CoxThievingChestPlan.Tile(3319, 5395));

    private CoxThievingTroughPlan() {
    }

    /** Any block of a trough tile counts, at any height; blocks outside room 7 never do. */
    static boolean contains(BlockPos position) {
        CoxThievingChestPlan.Tile tile = CoxThievingChestPlan.tileAt(position);
        return tile != null && TROUGH.contains(tile);
    }
}
