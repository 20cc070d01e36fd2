package com.alsavia.anotherscape.loot;

/**
 * Normalizes configured NPC drop counts to at least one, and clamps runes and drops that don't
 * allow oversized counts to a single 64-item stack.
 */
final class NpcDropCountPolicy {
    static final int ORDINARY_NPC_STACK_LIMIT = 64;

    private NpcDropCountPolicy() {}

    record CountRange(int minimum, int maximum) {}

    static CountRange apply(int configuredMinimum, int configuredMaximum, boolean allowsOversizedDrops) {
        // This overload treats the drop as not a rune.
        return apply(configuredMinimum, configuredMaximum, allowsOversizedDrops, false);
    }

    static CountRange apply(int configuredMinimum, int configuredMaximum,
            boolean allowsOversizedDrops, boolean rune) {
        // The minimum is at least 1 and the maximum never falls below it: (0, -5) becomes (1, 1).
        // Runes are capped even when oversized drops are allowed: (10, 200) becomes (10, 64).
        int minimum = Math.max(1, configuredMinimum);
        int maximum = Math.max(minimum, configuredMaximum);
        if (rune || !allowsOversizedDrops) {
            minimum = Math.min(minimum, ORDINARY_NPC_STACK_LIMIT);
            maximum = Math.min(maximum, ORDINARY_NPC_STACK_LIMIT);
        }
        return new CountRange(minimum, maximum);
    }
}
