/*
 * Fixed parkour course of 22 step origins {x, y, z}. Each step is a 2 by 2 top, with the landing
 * surface at y + 1. Checkpoints count from 1. advance moves a checkpoint forward when the player
 * lands on the target step and resets to 0 at the finish or on an invalid value. Gaps are classed
 * per axis as jump, level straight tightrope, or teleport. With this table every gap is jumpable
 * except one tightrope.
 */
package com.alsavia.anotherscape.world;

/** Deterministic model of the generated Spawn parkour's jump envelope. */
public final class SpawnParkourModel {
    /**
     * Compared per axis on step origins, not on edge-to-edge distance.
     */
    private static final int MAX_NORMAL_HORIZONTAL_DELTA = 3;
    private static final int MAX_NORMAL_VERTICAL_DELTA = 1;
    /**
     * Index 11 (47,12,-39) to index 12 (39,12,-39) has dx 8 at the same y and z, so it is the only
     * tightrope gap. The last step (27,4,-52) to the first (30,3,-52) has dx 3 and dy 1, so it
     * wraps as a jump.
     */
    private static final int[][] STEPS = {
            {30,3,-52},{33,4,-53},{36,5,-52},{39,5,-54},{42,6,-53},{45,7,-54},
            {48,7,-52},{51,8,-50},{53,9,-47},{52,10,-44},{50,11,-41},{47,12,-39},
            {39,12,-39},{36,11,-40},{33,10,-38},{30,9,-40},{27,8,-39},{28,7,-42},
            {28,7,-45},{30,6,-48},{28,5,-50},{27,4,-52}
    };

    private SpawnParkourModel() {}

    public static int[][] steps() {
        // Each row is cloned so callers cannot change the shared table.
        int[][] copy = new int[STEPS.length][];
        for (int index = 0; index < STEPS.length; index++) copy[index] = STEPS[index].clone();
        return copy;
    }

    /** Low wall along the lower edge of the first step. */
    public static boolean isStartWallBlock(int x, int y, int z) {
        // With the first step at (30,3,-52), the wall is x = 29, y 1 to 3, z -52 to -51.
        int[] start = STEPS[0];
        return x == start[0] - 1 && y >= 1 && y <= start[1]
                && z >= start[2] && z <= start[2] + 1;
    }

    /** Returns true when the gap to the next step can be neither jumped nor crossed by tightrope. */
    public static boolean requiresTeleportAfter(int stepIndex) {
        // An out-of-range index gives false. Index 21 compares with step 0 through the modulo.
        if (stepIndex < 0 || stepIndex >= STEPS.length) return false;
        return !isNormallyJumpable(STEPS[stepIndex], STEPS[(stepIndex + 1) % STEPS.length])
                && !requiresTightropeAfter(stepIndex);
    }

    /** Returns true for a level, axis-aligned gap too long to jump. */
    public static boolean requiresTightropeAfter(int stepIndex) {
        if (stepIndex < 0 || stepIndex >= STEPS.length) return false;
        int[] previous = STEPS[stepIndex];
        int[] current = STEPS[(stepIndex + 1) % STEPS.length];
        return !isNormallyJumpable(previous, current)
                && previous[1] == current[1]
                && (previous[0] == current[0] || previous[2] == current[2]);
    }

    public static boolean landedOn(int[] step, double x, double y, double z,
                                   boolean horizontallyReconciled) {
        // For step (30,3,-52) this accepts y from 3.85 to 4.15, x from 29.85 to 32.15 and z from
        // -52.15 to -49.85. horizontallyReconciled must be true whatever the position.
        return horizontallyReconciled
                && Math.abs(y - (step[1] + 1.0)) <= 0.15D
                && x >= step[0] - 0.15D && x <= step[0] + 2.15D
                && z >= step[2] - 0.15D && z <= step[2] + 2.15D;
    }

    public static int targetStep(int checkpoint) {
        // A checkpoint equal to the step count targets step 0, closing the loop.
        return checkpoint == STEPS.length ? 0 : checkpoint;
    }

    public static int advance(int checkpoint, double x, double y, double z,
                              boolean horizontallyReconciled) {
        // 0 and out-of-range values stay at or reset to 0, so advance never starts a run from 0.
        if (checkpoint <= 0 || checkpoint > STEPS.length) return 0;
        int target = targetStep(checkpoint);
        boolean landed = landedOn(STEPS[target], x, y, z, horizontallyReconciled);
        // Near the end, the finish surface or the band 2-3 blocks above it also counts.
        if (checkpoint >= STEPS.length - 1) {
            landed |= landedOnFinish(x, y, z, horizontallyReconciled);
        }
        if (!landed) return checkpoint;
        // Checkpoint 21 targets the last step and checkpoint 22 targets step 0. Landing from
        // either finishes the run and returns 0.
        return checkpoint >= STEPS.length - 1 ? 0 : checkpoint + 1;
    }

    private static boolean landedOnFinish(double x, double y, double z,
                                          boolean horizontallyReconciled) {
        // For the last step (27,4,-52) the upper band is y 5.85 to 7.15, with x 26.7 to 28.3 and z
        // -52.3 to -50.7. This is narrower than the landedOn area.
        int[] finish = STEPS[STEPS.length - 1];
        return landedOn(finish, x, y, z, horizontallyReconciled)
                || (horizontallyReconciled
                && y >= finish[1] + 2.0D - 0.15D && y <= finish[1] + 3.0D + 0.15D
                && x >= finish[0] - 0.30D && x <= finish[0] + 1.30D
                && z >= finish[2] - 0.30D && z <= finish[2] + 1.30D);
    }

    static boolean isNormallyJumpable(int[] previous, int[] current) {
        // Example: (51,8,-50) to (53,9,-47) gives dx 2, dy 1, dz 3, which is within every limit.
        int dx = Math.abs(current[0] - previous[0]);
        int dy = Math.abs(current[1] - previous[1]);
        int dz = Math.abs(current[2] - previous[2]);
        // Per-axis limits for a plain jump between step origins.
        return dx <= MAX_NORMAL_HORIZONTAL_DELTA
                && dz <= MAX_NORMAL_HORIZONTAL_DELTA
                && dy <= MAX_NORMAL_VERTICAL_DELTA;
    }
}
