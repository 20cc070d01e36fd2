/*
 * Runs one Guardians of the Rift round as a tick-driven state machine. start moves it from WAITING
 * to PREPARING, and tick turns 900 preparation ticks into ACTIVE. ACTIVE ends in COMPLETE once
 * charge reaches the target, through player stones in addCharge, per-second assisted charge, or
 * the forced fill after 4800 active ticks. Each active second also sends pressure at the seven
 * barriers in turn, and an emergency ward steps in when stability or every barrier hits zero.
 * Cells repair barriers or add rift guardians whose average strength softens that pressure.
 * COMPLETE lasts 300 ticks, then reset returns the model to WAITING.
 */
package com.alsavia.anotherscape.minigame;

import java.util.Arrays;

/** Game rules for Guardians of the Rift. */
public final class GuardiansOfTheRiftModel {

    /**
     * Every tick duration here assumes tick() runs 20 times per second, so PREPARATION_TICKS is
     * 900, GUARANTEED_ACTIVE_TICKS 4800 and CELEBRATION_TICKS 300.
     */
    public static final int TICKS_PER_SECOND = 20;
    public static final int PREPARATION_TICKS = 45 * TICKS_PER_SECOND;
    public static final int GUARANTEED_ACTIVE_TICKS = 4 * 60 * TICKS_PER_SECOND;
    public static final int CELEBRATION_TICKS = 15 * TICKS_PER_SECOND;
    public static final int BARRIER_COUNT = 7;
    public static final int MAX_RIFT_GUARDIANS = 10;
    /** Raw stability; stabilityPercent scales it to 0-100. */
    public static final int MAX_STABILITY = 1000;
    public static final int BASE_BARRIER_HEALTH = 200;

    /**
     * Health and tier per barrier, indexed 0 to 6; a barrier counts as intact while its health is
     * above zero, and its cap is 200 plus 50 per tier.
     */
    private final int[] barrierHealth = new int[BARRIER_COUNT];
    private final int[] barrierTier = new int[BARRIER_COUNT];
    private Phase phase = Phase.WAITING;
    private int phaseTicks;
    private int activeTicks;
    private int participantCount;
    private int targetCharge = 250;
    private int charge;
    private int playerCharge;
    private int stability = MAX_STABILITY;
    private int riftGuardians;
    private int guardianStrength;
    /**
     * Barrier the next pressure hit lands on; it advances by one each active second and wraps from
     * 6 back to 0.
     */
    private int nextBarrier;
    private int waveNumber;
    private boolean surgeTriggered;
    private int emergencyWards;

    public GuardiansOfTheRiftModel() {
        resetBarriers();
    }

    /**
     * Returns false and changes nothing unless the model is WAITING; a participant count of zero
     * or less is treated as one, giving the minimum target of 250.
     */
    public boolean start(int participants) {
        if (phase != Phase.WAITING) {
            return false;
        }
        participantCount = Math.max(1, participants);
        targetCharge = chargeTarget(participantCount);
        charge = 0;
        playerCharge = 0;
        stability = MAX_STABILITY;
        riftGuardians = 0;
        guardianStrength = 0;
        nextBarrier = 0;
        waveNumber = 0;
        surgeTriggered = false;
        emergencyWards = 0;
        activeTicks = 0;
        phaseTicks = 0;
        resetBarriers();
        phase = Phase.PREPARING;
        return true;
    }

    public TickResult tick() {
        if (phase == Phase.WAITING) {
            return TickResult.NONE;
        }
        // phaseTicks grows before the phase checks, so the 900th tick in PREPARING is the one that
        // switches to ACTIVE and reports battleStarted.
        phaseTicks++;
        if (phase == Phase.PREPARING) {
            if (phaseTicks >= PREPARATION_TICKS) {
                phase = Phase.ACTIVE;
                phaseTicks = 0;
                return new TickResult(true, false, false, false, false, 0, 0);
            }
            return TickResult.NONE;
        }
        if (phase == Phase.COMPLETE) {
            if (phaseTicks >= CELEBRATION_TICKS) {
                // reset puts the phase back to WAITING, so the reset flag is reported on exactly
                // one tick.
                reset();
                return new TickResult(false, false, false, false, true, 0, 0);
            }
            return TickResult.NONE;
        }

        // Only ACTIVE reaches this point; activeTicks keeps counting across the round and is
        // cleared only by start and reset.
        activeTicks++;
        boolean wave = false;
        boolean surge = false;
        boolean ward = false;
        int assisted = 0;
        // Once every 20 active ticks: assisted charge, one pressure hit and the ward check. The
        // assisted amount is target/240 rounded up, e.g. (750+239)/240 = 4, and never more than
        // remainingCharge, so it cannot push charge past the target.
        if (activeTicks % TICKS_PER_SECOND == 0) {
            // Assisted charge alone fills the target in about 240 seconds.
            assisted = Math.min(remainingCharge(), Math.max(1, (targetCharge + 239) / 240));
            charge += assisted;
            applyAbyssalPressure();
            // The ward check follows the pressure hit, so a hit that empties stability or the last
            // barrier is answered in the same second.
            if (stability <= 0 || intactBarrierCount() == 0) {
                invokeEmergencyWard();
                ward = true;
            }
        }

        // Waves start at active tick 200, ten seconds in, then at every multiple of 600, every 30
        // seconds; 200 is not a multiple of 600, so no tick counts twice.
        if (activeTicks == 200 || activeTicks % 600 == 0) {
            waveNumber++;
            wave = true;
        }

        // Fires once per round when charge reaches 60 percent of the target, e.g. 150 of 250;
        // multiplying both sides avoids rounding from integer division.
        if (!surgeTriggered && charge * 100 >= targetCharge * 60) {
            surgeTriggered = true;
            surge = true;
            // The surge takes 50 health from every barrier, floored at zero, which can leave none
            // intact and so call a ward.
            for (int i = 0; i < barrierHealth.length; i++) {
                barrierHealth[i] = Math.max(0, barrierHealth[i] - 50);
            }
            if (intactBarrierCount() == 0) {
                invokeEmergencyWard();
                ward = true;
            }
        }

        // After 4800 active ticks charge is forced to the target, so the round completes by then
        // at the latest.
        if (activeTicks >= GUARANTEED_ACTIVE_TICKS) {
            charge = targetCharge;
        }
        // On reaching the target, charge is clamped, COMPLETE begins and phaseTicks restarts for
        // the 300-tick celebration; this tick's wave, surge and ward flags are still reported.
        if (charge >= targetCharge) {
            charge = targetCharge;
            phase = Phase.COMPLETE;
            phaseTicks = 0;
            return new TickResult(false, wave, surge, ward, false, waveNumber, assisted);
        }
        return new TickResult(false, wave, surge, ward, false, waveNumber, assisted);
    }

    /** Adds charge during the active phase. The caller owns consuming stones and crafting runes. */
    public int addCharge(int stones) {
        // Stones count only while ACTIVE, capped at the remaining charge: with 30 remaining and 50
        // offered, 30 are accepted and the caller keeps 20. Reaching the target here completes at
        // once, without waiting for a tick. playerCharge counts only this path, not assisted
        // charge.
        if (phase != Phase.ACTIVE || stones <= 0) {
            return 0;
        }
        int accepted = Math.min(stones, remainingCharge());
        charge += accepted;
        playerCharge += accepted;
        if (charge >= targetCharge) {
            phase = Phase.COMPLETE;
            phaseTicks = 0;
        }
        return accepted;
    }

    /** Repairs a barrier and raises its tier; returns the health gained. */
    public int useCell(int barrier, CellTier cell) {
        // Works in PREPARING and ACTIVE; a bad index or null cell returns 0. Tier only rises, so a
        // weaker cell still heals up to the higher cap. Example: a tier-0 barrier at 200 takes a
        // MEDIUM cell, becomes tier 2 with cap 300, and health becomes min(300, 310) = 300,
        // returning 100.
        if ((phase != Phase.PREPARING && phase != Phase.ACTIVE)
                || barrier < 0 || barrier >= BARRIER_COUNT || cell == null) {
            return 0;
        }
        int previous = barrierHealth[barrier];
        barrierTier[barrier] = Math.max(barrierTier[barrier], cell.rank());
        int maximum = BASE_BARRIER_HEALTH + barrierTier[barrier] * 50;
        barrierHealth[barrier] = Math.min(maximum, barrierHealth[barrier] + cell.barrierPower());
        return barrierHealth[barrier] - previous;
    }

    /**
     * At most 10 guardians; each adds its cell's guardian power to a total that the pressure
     * mitigation divides by the guardian count.
     */
    public boolean createGuardian(CellTier cell) {
        if ((phase != Phase.PREPARING && phase != Phase.ACTIVE)
                || cell == null || riftGuardians >= MAX_RIFT_GUARDIANS) {
            return false;
        }
        riftGuardians++;
        guardianStrength += cell.guardianPower();
        return true;
    }

    /**
     * No phase check. Damage beyond the barrier's health costs 2 stability per point: a barrier at
     * 10 taking 21 drops to 0 and stability loses 22.
     */
    public void damageBarrier(int barrier, int amount) {
        if (barrier < 0 || barrier >= BARRIER_COUNT || amount <= 0) {
            return;
        }
        int overflow = Math.max(0, amount - barrierHealth[barrier]);
        barrierHealth[barrier] = Math.max(0, barrierHealth[barrier] - amount);
        if (overflow > 0) {
            stability = Math.max(0, stability - overflow * 2);
        }
    }

    /**
     * The target never drops below the charge already collected, so remainingCharge stays
     * non-negative; going from 2 participants to 1 with charge 400 keeps the target at 400, and
     * the next active tick then completes the round.
     */
    public void setParticipantCount(int participants) {
        participantCount = Math.max(1, participants);
        targetCharge = Math.max(charge, chargeTarget(participantCount));
    }

    /**
     * Unlike start, this leaves participantCount at 0.
     */
    public void reset() {
        phase = Phase.WAITING;
        phaseTicks = 0;
        activeTicks = 0;
        participantCount = 0;
        targetCharge = 250;
        charge = 0;
        playerCharge = 0;
        stability = MAX_STABILITY;
        riftGuardians = 0;
        guardianStrength = 0;
        nextBarrier = 0;
        waveNumber = 0;
        surgeTriggered = false;
        emergencyWards = 0;
        resetBarriers();
    }

    /**
     * Pressure grows with participants and whole active minutes. Mitigation is the average
     * guardian strength, capped at pressure minus 1, so every hit deals at least 1. Example: 3
     * participants in minute 0 give 26; guardians from a WEAK and a MEDIUM cell (4+7 = 11)
     * mitigate 11/2 = 5, so the barrier takes 21. With two or fewer barriers intact, stability
     * also loses 8.
     */
    private void applyAbyssalPressure() {
        int elapsedMinutes = activeTicks / (TICKS_PER_SECOND * 60);
        int pressure = 20 + participantCount * 2 + elapsedMinutes * 4;
        int mitigation = Math.min(pressure - 1, guardianStrength / Math.max(1, riftGuardians));
        damageBarrier(nextBarrier, Math.max(1, pressure - mitigation));
        nextBarrier = (nextBarrier + 1) % BARRIER_COUNT;
        if (intactBarrierCount() <= 2) {
            stability = Math.max(0, stability - 8);
        }
    }

    /**
     * Lifts stability to at least 300 and the weakest barrier to at least 100. The weakest is then
     * found again and lifted to at least 75. Ties go to the lowest index.
     */
    private void invokeEmergencyWard() {
        emergencyWards++;
        stability = Math.max(MAX_STABILITY * 3 / 10, stability);
        int first = weakestBarrier();
        barrierHealth[first] = Math.max(BASE_BARRIER_HEALTH / 2, barrierHealth[first]);
        int second = weakestBarrier();
        barrierHealth[second] = Math.max(BASE_BARRIER_HEALTH * 3 / 8, barrierHealth[second]);
    }

    private int weakestBarrier() {
        int weakest = 0;
        for (int i = 1; i < barrierHealth.length; i++) {
            if (barrierHealth[i] < barrierHealth[weakest]) {
                weakest = i;
            }
        }
        return weakest;
    }

    private void resetBarriers() {
        Arrays.fill(barrierHealth, BASE_BARRIER_HEALTH);
        Arrays.fill(barrierTier, 0);
    }

    /**
     * 250 charge per participant, never below 250.
     */
    private static int chargeTarget(int participants) {
        return Math.max(250, participants * 250);
    }

    public Phase phase() { return phase; }
    public int phaseTicks() { return phaseTicks; }
    public int activeTicks() { return activeTicks; }
    public int participantCount() { return participantCount; }
    public int charge() { return charge; }
    public int playerCharge() { return playerCharge; }
    public int targetCharge() { return targetCharge; }
    public int remainingCharge() { return Math.max(0, targetCharge - charge); }
    /**
     * Capped at 100, and the divisor is floored at 1 so a zero target cannot divide by zero.
     */
    public int chargePercent() { return Math.min(100, charge * 100 / Math.max(1, targetCharge)); }
    public int stability() { return stability; }
    /**
     * Integer percent of the 1000 scale, rounding down: 555 gives 55.
     */
    public int stabilityPercent() { return stability * 100 / MAX_STABILITY; }
    public int barrierHealth(int barrier) {
        return barrier >= 0 && barrier < BARRIER_COUNT ? barrierHealth[barrier] : 0;
    }
    public int intactBarrierCount() {
        int intact = 0;
        for (int health : barrierHealth) {
            if (health > 0) {
                intact++;
            }
        }
        return intact;
    }
    public int riftGuardians() { return riftGuardians; }
    public int waveNumber() { return waveNumber; }
    public int emergencyWards() { return emergencyWards; }
    public int preparationSecondsRemaining() {
        if (phase != Phase.PREPARING) {
            return 0;
        }
        // Rounds up to whole seconds: with phaseTicks 1, 899 ticks remain and (899+19)/20 = 45.
        return Math.max(0, (PREPARATION_TICKS - phaseTicks + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND);
    }

    public enum Phase { WAITING, PREPARING, ACTIVE, COMPLETE }

    public enum CellTier {
        WEAK(1, 75, 4),
        MEDIUM(2, 110, 7),
        STRONG(3, 155, 11),
        OVERCHARGED(4, 220, 16);

        private final int rank;
        private final int barrierPower;
        private final int guardianPower;

        CellTier(int rank, int barrierPower, int guardianPower) {
            this.rank = rank;
            this.barrierPower = barrierPower;
            this.guardianPower = guardianPower;
        }

        public int rank() { return rank; }
        public int barrierPower() { return barrierPower; }
        public int guardianPower() { return guardianPower; }
    }

    /**
     * Events of one tick; waveNumber is the running wave count and assistedCharge is the charge
     * added this tick, 0 on ticks between second boundaries.
     */
    public record TickResult(boolean battleStarted, boolean waveStarted, boolean surgeStarted,
                             boolean emergencyWard, boolean reset, int waveNumber, int assistedCharge) {
        /**
         * Shared result for ticks with nothing to report; being private, only the model hands it
         * out.
         */
        private static final TickResult NONE = new TickResult(false, false, false, false, false, 0, 0);
    }
}
