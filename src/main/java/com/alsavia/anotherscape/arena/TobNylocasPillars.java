/*
 * Keeps the health of four pillars in a private array, starting full or rebuilt from saved values.
 * Callers damage pillars, count the ones still standing and pick the next standing one in
 * rotation. snapshot hands out a copy for saving, and restore clamps that copy back into the
 * 0..200 range.
 */
package com.alsavia.anotherscape.arena;

import java.util.Arrays;

final class TobNylocasPillars {
    static final int PILLAR_COUNT = 4;
    static final int MAX_HEALTH = 200;
    static final int SMALL_ATTACK_DAMAGE = 2;
    static final int LARGE_ATTACK_DAMAGE = 4;
    static final int ATTACK_INTERVAL_TICKS = 20;

    private final int[] health;

    private TobNylocasPillars(int[] health) {
        this.health = health;
    }

    static TobNylocasPillars fullHealth() {
        int[] health = new int[PILLAR_COUNT];
        Arrays.fill(health, MAX_HEALTH);
        return new TobNylocasPillars(health);
    }

    /**
     * A null or short array leaves the missing pillars at 200 and extra entries are ignored; for
     * example {-3, 250} becomes {0, 200, 200, 200}.
     */
    static TobNylocasPillars restore(int[] savedHealth) {
        TobNylocasPillars pillars = fullHealth();
        if (savedHealth != null) {
            for (int index = 0; index < Math.min(PILLAR_COUNT, savedHealth.length); index++) {
                pillars.health[index] = Math.max(0, Math.min(MAX_HEALTH, savedHealth[index]));
            }
        }
        return pillars;
    }

    /**
     * No bounds check is made here, unlike isStanding.
     */
    int health(int pillar) { return health[pillar]; }
    boolean isStanding(int pillar) { return pillar >= 0 && pillar < PILLAR_COUNT && health[pillar] > 0; }
    int standingCount() {
        int standing = 0;
        for (int remaining : health) {
            if (remaining > 0) {
                standing++;
            }
        }
        return standing;
    }
    boolean allDestroyed() { return standingCount() == 0; }

    /**
     * floorMod wraps negative input, so preferred -1 starts at pillar 3 and checks 3, 0, 1, 2. The
     * result is -1 when all are destroyed.
     */
    int nextStanding(int preferred) {
        int start = Math.floorMod(preferred, PILLAR_COUNT);
        for (int offset = 0; offset < PILLAR_COUNT; offset++) {
            int pillar = (start + offset) % PILLAR_COUNT;
            if (isStanding(pillar)) {
                return pillar;
            }
        }
        return -1;
    }

    /**
     * Returns true only on the hit that brings health to zero; for example health 3 with amount 4
     * becomes 0 and returns true, and later hits return false.
     */
    boolean damage(int pillar, int amount) {
        if (!isStanding(pillar) || amount <= 0) {
            return false;
        }
        health[pillar] = Math.max(0, health[pillar] - amount);
        return health[pillar] == 0;
    }

    int[] snapshot() { return health.clone(); }
}
