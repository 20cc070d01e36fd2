/*
 * Doubles positive coin rewards by MULTIPLIER, returning zero for zero or negative input and
 * capping at the int or long maximum instead of overflowing.
 */
package com.alsavia.anotherscape.economy;

public final class ActivityCoinRewards {
    public static final int MULTIPLIER = 2;

    private ActivityCoinRewards() {
    }

    public static int increased(final int baseAmount) {
        if (baseAmount <= 0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, baseAmount * (long) MULTIPLIER);
    }

    public static long increased(final long baseAmount) {
        if (baseAmount <= 0) {
            return 0L;
        }
        return baseAmount > Long.MAX_VALUE / MULTIPLIER ? Long.MAX_VALUE : baseAmount * MULTIPLIER;
    }
}
