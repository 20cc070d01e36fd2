package com.alsavia.anotherscape.minigame;

/** Reward rolls, stored reward pulls and completion experience for skilling bosses. */
public final class SkillingBossRewards {
    /** One extra reward roll for every this many contribution points. */
    private static final int POINTS_PER_EXTRA_ROLL = 30;
    /** Experience awarded for any completion. */
    private static final long BASE_COMPLETION_EXPERIENCE = 2_500L;
    /** Experience added per contribution point. */
    private static final long EXPERIENCE_PER_POINT = 50L;

    private SkillingBossRewards() {
    }

    /**
     * Returns the number of reward pulls for a completed encounter.
     *
     * @param contribution service-damage points earned from the completed encounter
     * @param maximumRolls the configured reward table maximum
     */
    static int rewardRolls(int contribution, int maximumRolls) {
        if (contribution <= 0 || maximumRolls <= 0) {
            return 0;
        }
        return Math.min(maximumRolls, 1 + contribution / POINTS_PER_EXTRA_ROLL);
    }

    /**
     * Adds newly earned reward pulls to the stored balance, clamping instead of wrapping.
     */
    public static int stackRewardPulls(int currentPulls, int earnedPulls) {
        long total = Math.max(0L, currentPulls) + Math.max(0L, earnedPulls);
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Converts an encounter's service-damage contribution into completion experience.
     */
    static long completionExperience(int contribution) {
        return BASE_COMPLETION_EXPERIENCE + Math.max(0, contribution) * EXPERIENCE_PER_POINT;
    }
}
