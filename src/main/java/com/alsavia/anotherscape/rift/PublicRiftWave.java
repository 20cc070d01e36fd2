/*
 * Hands out a fixed roster of spawns one at a time on a per-second clock, with a result handshake
 * between attempts. A caller asks next for the due spawn, then must report spawned or blocked
 * before next yields anything again. Spawned advances to the following roster entry, while blocked
 * retries the same entry one second later. Fifteen consecutive blocks mark the wave stalled, and
 * cleared reports when every entry was emitted and nothing is left alive.
 */
package com.alsavia.anotherscape.rift;

import java.util.List;

/**
 * One countdown rift wave. A spawn attempt may be blocked by world/player state,
 * so the planned second is not claimed until the NPC is actually instantiated.
 */
public final class PublicRiftWave {
    private static final int MAX_BLOCKED_ATTEMPTS = 15;

    private final List<PublicRiftEncounter.Spawn> roster;
    private int emitted;
    private long nextSecond;
    private int blockedAttempts;
    private boolean awaitingResult;

    public PublicRiftWave(List<PublicRiftEncounter.Spawn> roster, int second) {
        this.roster = List.copyOf(roster);
        if (this.roster.isEmpty()) {
            throw new IllegalArgumentException("A rift wave needs at least one NPC");
        }
        this.nextSecond = second;
    }

    /**
     * Returns null when everything was emitted, a result is still owed, the wave is stalled, or
     * second is earlier than the planned one; otherwise it keeps returning the same entry until
     * spawned is reported.
     */
    public PublicRiftEncounter.Spawn next(int second) {
        if (pending() == 0 || awaitingResult || stalled() || second < nextSecond) {
            return null;
        }
        awaitingResult = true;
        return roster.get(emitted);
    }

    public void spawned(int second) {
        finishAttempt(second);
        emitted++;
        blockedAttempts = 0;
    }

    public void blocked(int second) {
        finishAttempt(second);
        blockedAttempts++;
    }

    /**
     * Each report schedules the next attempt for the following second: a block at second 10 makes
     * next return null until second 11.
     */
    private void finishAttempt(int second) {
        if (!awaitingResult) {
            throw new IllegalStateException("No rift spawn attempt is awaiting a result");
        }
        awaitingResult = false;
        nextSecond = second + 1L;
    }

    public boolean stalled() {
        return blockedAttempts >= MAX_BLOCKED_ATTEMPTS;
    }

    public int pending() {
        return roster.size() - emitted;
    }

    public int total() {
        return roster.size();
    }

    public boolean cleared(int alive) {
        return pending() == 0 && alive == 0;
    }
}
