/*
 * Holds four fixed integer coordinate constants; the private constructor stops the class from
 * being instantiated.
 */
package com.alsavia.anotherscape.player;

public final class GroupIronmanNodePlacement {
    public static final int ARRIVAL_X = 3090;
    public static final int ARRIVAL_Y = 3049;
    public static final int GUIDE_X = 3108;
    public static final int GUIDE_Y = 3029;

    private GroupIronmanNodePlacement() {
    }
}
