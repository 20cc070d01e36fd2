/*
 * Multiplies drop counts by a random Fortune bonus, for the listed resource names only.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Set;
import java.util.function.IntUnaryOperator;

/**
 * Applies Fortune to a fixed set of OSRS resources by multiplying their drop
 * count.
 */
final class OsrsFortuneDrops {
    private static final Set<String> AFFECTED_RESOURCES = Set.of(
            "copper", "tin", "blurite", "iron", "silver", "lead", "coal",
            "gold", "gem_rock", "rubium", "mithril", "lovakite", "adamantite",
            "nickel", "runite", "amethyst");

    private OsrsFortuneDrops() {
    }

    static boolean affects(String resourceName) {
        return AFFECTED_RESOURCES.contains(resourceName);
    }

    static int adjustedCount(
            String resourceName,
            int baseCount,
            int fortuneLevel,
            IntUnaryOperator nextInt) {
        // Zero or negative counts, no Fortune and unlisted names pass through unchanged.
        if (baseCount <= 0 || fortuneLevel <= 0 || !affects(resourceName)) {
            return baseCount;
        }
        // Fortune 1 passes bound 3: a roll of 2 doubles the count, while 0 or 1 keeps it.
        int bonus = Math.max(0, nextInt.applyAsInt(fortuneLevel + 2) - 1);
        return baseCount * (bonus + 1);
    }
}
