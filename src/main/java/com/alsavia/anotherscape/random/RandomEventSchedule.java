/*
 * Keeps a per-player countdown in a persistent tag that decides when a random event is due. The
 * caller runs tick once per player tick. tick adopts the stored value or converts an older one,
 * counts it down, and reports true when it reaches zero. After a successful spawn the caller calls
 * scheduleNext, after a failed one it calls retry, and copy carries the countdown over to a cloned
 * player.
 */
package com.alsavia.anotherscape.random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;

final class RandomEventSchedule {
    static final String REMAINING_TICKS = "AnotherscapeRandomEventRemainingTicks";
    static final String LEGACY_NEXT_TICK = "AnotherscapeRandomEventNextTick";
    static final int MIN_TICKS = 48_000;
    static final int MAX_TICKS = 144_000;
    static final int RETRY_TICKS = 600;

    private RandomEventSchedule() {
    }

    static boolean tick(CompoundTag data, long gameTime, RandomSource random) {
        if (!data.contains(REMAINING_TICKS, Tag.TAG_INT)) {
            if (!data.contains(LEGACY_NEXT_TICK, Tag.TAG_LONG)) {
                scheduleNext(data, random);
                return false;
            }

            long next = data.getLong(LEGACY_NEXT_TICK);
            // The older form stores an absolute target tick, which becomes ticks left from now; a
            // target already passed gives 0, so the event fires on this call.
            long remaining = next <= gameTime ? 0 : next - gameTime;
            if (remaining < 0 || remaining > MAX_TICKS) {
                scheduleNext(data, random);
                return false;
            }
            data.putInt(REMAINING_TICKS, (int) remaining);
        }

        data.remove(LEGACY_NEXT_TICK);
        int remaining = data.getInt(REMAINING_TICKS);
        if (remaining < 0 || remaining > MAX_TICKS) {
            scheduleNext(data, random);
            return false;
        }

        // Zero is never decremented, so tick keeps returning true on each call until scheduleNext
        // or retry stores a new count. Example: a stored 1 becomes 0 and this call returns true.
        if (remaining > 0) {
            remaining--;
            data.putInt(REMAINING_TICKS, remaining);
        }
        return remaining == 0;
    }

    static void scheduleNext(CompoundTag data, RandomSource random) {
        // The bound passed to nextInt is 96001, giving 0 to 96000, so the delay is 48000 to 144000
        // ticks, both ends included.
        data.putInt(REMAINING_TICKS, MIN_TICKS + random.nextInt(MAX_TICKS - MIN_TICKS + 1));
        data.remove(LEGACY_NEXT_TICK);
    }

    static void retry(CompoundTag data) {
        data.putInt(REMAINING_TICKS, RETRY_TICKS);
    }

    /**
     * Only one key is copied, and the int countdown wins over the older long form when both exist.
     */
    static void copy(CompoundTag original, CompoundTag target) {
        if (original.contains(REMAINING_TICKS, Tag.TAG_INT)) {
            target.putInt(REMAINING_TICKS, original.getInt(REMAINING_TICKS));
        } else if (original.contains(LEGACY_NEXT_TICK, Tag.TAG_LONG)) {
            target.putLong(LEGACY_NEXT_TICK, original.getLong(LEGACY_NEXT_TICK));
        }
    }
}
