/*
 * Shortens counts of a thousand or more to k or m, with one truncated decimal only below ten.
 */
package com.alsavia.anotherscape.item;

/** Compact large quantities, e.g. 1.5k, 999k or 12m. */
public final class StackCountFormat {
    private StackCountFormat() {}

    public static String compact(int count) {
        if (count < 1_000) return Integer.toString(count);
        int unit = count >= 1_000_000 ? 1_000_000 : 1_000;
        int whole = count / unit;
        // Truncates rather than rounds: 1,999 gives 1.9k, and 12,500,000 drops the decimal to give
        // 12m.
        int tenth = (count % unit) / (unit / 10);
        String amount = whole + (whole < 10 && tenth > 0 ? "." + tenth : "");
        return amount + (unit == 1_000 ? "k" : "m");
    }
}
