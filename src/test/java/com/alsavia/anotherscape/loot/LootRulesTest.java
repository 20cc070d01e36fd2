/*
 * Checks two loot rules as plain calls: how NpcDropCountPolicy bounds a drop count range, and how
 * RaidRewardSelection tops up a rolled reward list from candidate factories, skipping unusable and
 * duplicate rewards.
 */
package com.alsavia.anotherscape.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

class LootRulesTest {
	@Test
	void dropCountsAreAtLeastOneAndCappedToAStack() {
		// Counts of 0 and -5 both come back as 1.
		assertEquals(new NpcDropCountPolicy.CountRange(1, 1), NpcDropCountPolicy.apply(0, -5, false));
		// With the extra true argument, a maximum of 200 is cut to a stack of 64; without it, on
		// the next line, 200 is kept.
		assertEquals(new NpcDropCountPolicy.CountRange(10, 64), NpcDropCountPolicy.apply(10, 200, true, true));
		assertEquals(new NpcDropCountPolicy.CountRange(10, 200), NpcDropCountPolicy.apply(10, 200, true));
		// A minimum of 100 over a maximum of 50 comes back as 64 to 64.
		assertEquals(new NpcDropCountPolicy.CountRange(64, 64), NpcDropCountPolicy.apply(100, 50, false));
	}

	@Test
	void raidRewardsTopUpWithDistinctUsableCandidatesOrFail() {
		List<Supplier<String>> factories = List.of(() -> "coal", () -> "", () -> "rune", () -> "gold");
		List<String> rolled = new ArrayList<>(List.of("rune"));
		// Always drawing index 0 tries coal, the unusable blank, the duplicate rune, then gold.
		List<String> filled = RaidRewardSelection.fillToMinimum(rolled, factories, 3, bound -> 0,
				reward -> !reward.isEmpty(), String::equals);
		// The list passed in is filled in place and returned.
		assertSame(rolled, filled);
		assertEquals(List.of("rune", "coal", "gold"), filled);
		List<String> full = new ArrayList<>(List.of("a", "b", "c"));
		// A list that already meets the minimum comes back unchanged.
		assertEquals(List.of("a", "b", "c"), RaidRewardSelection.fillToMinimum(full, factories, 2, bound -> 0,
				reward -> true, String::equals));
		// Only three distinct usable rewards exist (rune, coal and gold), so a minimum of four
		// can't be met and the call throws.
		assertThrows(IllegalStateException.class, () -> RaidRewardSelection.fillToMinimum(new ArrayList<>(List.of("rune")),
				factories, 4, bound -> 0, reward -> !reward.isEmpty(), String::equals));
		assertThrows(IllegalArgumentException.class, () -> RaidRewardSelection.fillToMinimum(new ArrayList<String>(),
				factories, 1, bound -> bound, reward -> true, String::equals));
	}
}
