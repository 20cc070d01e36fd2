/*
 * Keeps two fixed tables of three-number cherry tree site rows and hands out fresh copies, so
 * callers can edit the arrays they receive without changing the tables.
 */
package com.alsavia.anotherscape.world;

final class SpawnCherryTreeLayout {
    private static final int[][] SITES = {
            {-55, -8, 7},
            {-55, 8, 8},
            {0, -53, 8},
            {-52, 46, 7},
            {52, 46, 8},
            {40, 34, 7}
    };
    private static final int[][] LEGACY_GUILD_SITES = {
            {-14, 54, 7},
            {20, 52, 8}
    };

    private SpawnCherryTreeLayout() {
    }

    static int[][] sites() {
        return copyOf(SITES);
    }

    static int[][] legacyGuildSites() {
        return copyOf(LEGACY_GUILD_SITES);
    }

    /**
     * Clones each row as well; cloning only the outer array would leave the rows shared.
     */
    private static int[][] copyOf(int[][] sites) {
        int[][] copy = new int[sites.length][];
        for (int index = 0; index < sites.length; index++) {
            copy[index] = sites[index].clone();
        }
        return copy;
    }
}
