package com.alsavia.anotherscape.arena;

/**
 * Warden mechanics stay paused until the start hit has landed.
 */
final class ToaWardenStartGate {
    /**
     * 300 ticks is 15 seconds at the standard 20 ticks per second.
     */
    static final int FULL_COUNTDOWN_TICKS = 300;

    private ToaWardenStartGate() {}

    static boolean mechanicsCanRun(boolean awaitingStartHit) {
        return !awaitingStartHit;
    }
}
