/*
 * Runs a skilling boss encounter as a countdown state machine. PREPARING counts ticksRemaining
 * down to ACTIVE. In ACTIVE, damage drains an energy pool sized by player count, and VICTORY
 * follows when the energy is gone or the active countdown ends. VICTORY is final, since the class
 * has no reset.
 */
package com.alsavia.anotherscape.minigame;

/** Shared preparation and victory flow for deterministic skilling bosses. */
public final class SkillingBossModel {
    public enum Phase { PREPARING, ACTIVE, VICTORY }
    public enum TickResult { NONE, STARTED, VICTORY }

    private final int activeDuration;
    private Phase phase = Phase.PREPARING;
    private int ticksRemaining;
    private int energy;
    private int maximumEnergy;

    public SkillingBossModel(int players) {
        this(players, 600, 6_000);
    }

    /**
     * Durations below 1 are raised to 1, so preparation always lasts at least one tick.
     */
    SkillingBossModel(int players, int preparationTicks, int activeDuration) {
        this.ticksRemaining = Math.max(1, preparationTicks);
        this.activeDuration = Math.max(1, activeDuration);
        setPlayerCount(players);
    }

    public TickResult tick() {
        if (phase == Phase.VICTORY) return TickResult.NONE;
        if (phase == Phase.PREPARING) {
            ticksRemaining--;
            if (ticksRemaining <= 0) {
                phase = Phase.ACTIVE;
                ticksRemaining = activeDuration;
                return TickResult.STARTED;
            }
            return TickResult.NONE;
        }
        // Energy is checked before the countdown, so a hit that empties it turns into VICTORY on
        // the following tick.
        if (energy <= 0) {
            phase = Phase.VICTORY;
            return TickResult.VICTORY;
        }
        ticksRemaining--;
        if (ticksRemaining <= 0) {
            phase = Phase.VICTORY;
            return TickResult.VICTORY;
        }
        return TickResult.NONE;
    }

    public int damage(int amount) {
        if (phase != Phase.ACTIVE || amount <= 0) return 0;
        int previous = energy;
        energy = Math.max(0, energy - amount);
        return previous - energy;
    }

    /**
     * Ignored once preparation ends; 4 players give 240 + 4*60 = 480, and the pool refills to
     * full.
     */
    public void setPlayerCount(int players) {
        if (phase != Phase.PREPARING) return;
        maximumEnergy = 240 + Math.max(1, players) * 60;
        energy = maximumEnergy;
    }

    public Phase phase() { return phase; }
    public int energy() { return energy; }
    public int maximumEnergy() { return maximumEnergy; }
    public int ticksRemaining() { return Math.max(0, ticksRemaining); }
    public float progress() {
        return maximumEnergy <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) energy / maximumEnergy));
    }
}
