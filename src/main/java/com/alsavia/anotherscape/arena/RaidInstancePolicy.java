/*
 * Caps each group raid at five numbered instances, 0 to 4, which makes fifteen across the three
 * raids. It picks the lowest instance the caller's predicate reports as free.
 */
package com.alsavia.anotherscape.arena;

import java.util.OptionalInt;
import java.util.function.IntPredicate;

public final class RaidInstancePolicy {
	public static final int GROUP_RAID_DESTINATIONS = 3;
	public static final int INSTANCES_PER_GROUP_RAID = 5;
	public static final int TOTAL_CONCURRENT_GROUP_RAIDS =
			GROUP_RAID_DESTINATIONS * INSTANCES_PER_GROUP_RAID;

	private RaidInstancePolicy() {
	}

	public static boolean isValid(int instance) {
		return instance >= 0 && instance < INSTANCES_PER_GROUP_RAID;
	}

	/**
	 * Empty when all five are occupied.
	 */
	public static OptionalInt firstAvailable(IntPredicate occupied) {
		for (int instance = 0; instance < INSTANCES_PER_GROUP_RAID; instance++) {
			if (!occupied.test(instance)) {
				return OptionalInt.of(instance);
			}
		}
		return OptionalInt.empty();
	}
}
