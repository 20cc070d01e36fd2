/*
 * Tracks a player's progress around a looped agility course in an NBT tag that the caller keeps
 * and passes back on every call. Passing checkpoint 0 starts a run, each later checkpoint counts
 * only when it is the expected next one, and returning to checkpoint 0 counts a lap.
 * Result.experience() turns each outcome into an experience amount.
 */
package com.alsavia.anotherscape.world.osrs;

import net.minecraft.nbt.CompoundTag;

final class AgilityCheckpointProgress {
    enum Result {
        NONE,
        STARTED,
        CHECKPOINT,
        LAP;

        long experience() {
            return this == CHECKPOINT ? 25L : this == LAP ? 325L : 0L;
        }
    }

    private AgilityCheckpointProgress() {
    }

    static Result pass(CompoundTag progress, int size, int checkpoint) {
        // Courses with fewer than two checkpoints and out-of-range indexes never change the tag.
        if (size < 2 || checkpoint < 0 || checkpoint >= size) return Result.NONE;
        if (!progress.getBoolean("Started")) {
            if (checkpoint != 0) return Result.NONE;

            progress.putBoolean("Started", true);
            progress.putInt("Next", 1);
            return Result.STARTED;
        }

        int next = progress.getInt("Next");
        if (checkpoint != next) return Result.NONE;

        // The modulo wraps the expected checkpoint, so with size 4 passing checkpoint 3 sets Next
        // to 0 and the next pass of 0 is a lap.
        progress.putInt("Next", (checkpoint + 1) % size);
        if (checkpoint == 0) {
            progress.putInt("Laps", progress.getInt("Laps") + 1);
            return Result.LAP;
        }
        return Result.CHECKPOINT;
    }
}
