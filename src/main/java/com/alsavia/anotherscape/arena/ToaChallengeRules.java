/*
 * Works out Scabaras and Apmeken progress from plain integers. Completed trials are bit flags in
 * one int: memory or number opens the first stage, obelisk or lights must follow its own first
 * trial, and matching completes the challenge.
 */
package com.alsavia.anotherscape.arena;

/** Pure completion rules for mechanics that are otherwise interactive world state. */
final class ToaChallengeRules {
    static final int MEMORY_TRIAL = 1 << 0;
    static final int OBELISK_TRIAL = 1 << 1;
    static final int LIGHTS_TRIAL = 1 << 2;
    static final int MATCHING_TRIAL = 1 << 3;
    static final int NUMBER_TRIAL = 1 << 4;
    static final int SCABARAS_STAGES = 3;

    static final int APMEKEN_TOTAL_MONKEYS = 20;
    static final int MATCHING_BOARD_X = 3569;
    static final int MATCHING_NORTH_Y = 5286;
    static final int MATCHING_SOUTH_Y = 5274;
    static final int MATCHING_PASSAGE_X = 3566;
    static final int KEPHRI_BRANCH_DOOR_X = 3573;

    private ToaChallengeRules() {
    }

    /**
     * Returns 0 to 3. For example, memory|obelisk (3) gives 2, but memory|lights (5) gives 1,
     * because lights only counts after number.
     */
    static int scabarasStage(int completedTrials) {
        boolean memory = (completedTrials & MEMORY_TRIAL) != 0;
        boolean number = (completedTrials & NUMBER_TRIAL) != 0;
        if (!memory && !number) {
            return 0;
        }
        boolean secondTrial = (memory && (completedTrials & OBELISK_TRIAL) != 0)
                || (number && (completedTrials & LIGHTS_TRIAL) != 0);
        if (!secondTrial) {
            return 1;
        }
        return (completedTrials & MATCHING_TRIAL) == 0 ? 2 : SCABARAS_STAGES;
    }

    static boolean scabarasComplete(int completedTrials) {
        return scabarasStage(completedTrials) == SCABARAS_STAGES;
    }

    /** Branch door zero is memory; branch door one is number. */
    static boolean scabarasPassageOpen(int completedTrials, int piece) {
        return (piece == 0 && (completedTrials & MEMORY_TRIAL) != 0)
                || (piece == 1 && (completedTrials & NUMBER_TRIAL) != 0);
    }

    /**
     * Requires both the spawned and defeated counts to reach 20, so defeats without all spawns do
     * not finish.
     */
    static boolean apmekenComplete(int spawned, int defeated) {
        return spawned >= APMEKEN_TOTAL_MONKEYS && defeated >= APMEKEN_TOTAL_MONKEYS;
    }
}
