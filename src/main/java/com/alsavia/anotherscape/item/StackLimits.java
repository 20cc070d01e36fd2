/*
 * One 999,000 cap, shared by the feather, essence and bank stack sizes.
 */
package com.alsavia.anotherscape.item;

/** OSRS-style large stacking capacities. */
public final class StackLimits {
    public static final int FEATHER_STACK_SIZE = 999_000;
    public static final int ESSENCE_STACK_SIZE = FEATHER_STACK_SIZE;
    public static final int BANK_STACK_SIZE = FEATHER_STACK_SIZE;

    private StackLimits() {}
}
