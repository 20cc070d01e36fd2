/*
 * Checks the economy rules as plain functions with fixed inputs: coin rewards that double and
 * clamp, group ironman bank page counts and prices, and the prize wheels. For a wheel,
 * indexForRoll maps a roll from 0 to 9,999 onto cumulative prize weights, and landingRotation
 * turns a prize index into a spin angle. prizes(day) gives that day's list, whose weights must
 * stay fixed while gear and potion slots rotate.
 */
package com.alsavia.anotherscape.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.economy.PrizeWheelRewards.Enchantment;
import com.alsavia.anotherscape.economy.PrizeWheelRewards.Prize;
import com.alsavia.anotherscape.economy.PrizeWheelRewards.RewardKind;
import com.alsavia.anotherscape.economy.PrizeWheelRewards.Wheel;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class EconomyRulesTest {
	@Test
	void coinRewardsAndBankPagesClampInsteadOfWrapping() {
		// Doubling 1.5 billion overflows an int, so the result must clamp at Integer.MAX_VALUE,
		// and a negative input clamps to 0.
		assertEquals(Integer.MAX_VALUE, ActivityCoinRewards.increased(1_500_000_000));
		assertEquals(10, ActivityCoinRewards.increased(5));
		assertEquals(0, ActivityCoinRewards.increased(-5));
		assertEquals(Long.MAX_VALUE, ActivityCoinRewards.increased(Long.MAX_VALUE / 2 + 1));
		// Long.MAX_VALUE is odd, so halving it rounds down, and doubling the half gives back one
		// less than the maximum.
		assertEquals(Long.MAX_VALUE - 1, ActivityCoinRewards.increased(Long.MAX_VALUE / 2));
		assertEquals(0L, ActivityCoinRewards.increased(0L));
		assertEquals(0, GroupIronmanBankRules.sharedMemberPages(-3));
		assertEquals(4, GroupIronmanBankRules.sharedMemberPages(5));
		assertEquals(10, GroupIronmanBankRules.sharedMemberPages(20));
		// Private pages 1 and 4 cost the same 100,000, page 14 costs 250 million, and page 15 and
		// shared page 99 both price at 0.
		assertEquals(100_000L, GroupIronmanBankRules.privatePagePrice(4));
		assertEquals(100_000L, GroupIronmanBankRules.privatePagePrice(1));
		assertEquals(250_000_000L, GroupIronmanBankRules.privatePagePrice(14));
		assertEquals(0L, GroupIronmanBankRules.privatePagePrice(15));
		assertEquals(200_000L, GroupIronmanBankRules.sharedPagePrice(4));
		assertEquals(0L, GroupIronmanBankRules.sharedPagePrice(99));
	}

	@Test
	void wheelTicketsWalkCumulativeWeightsAndLandOnTheirPrize() {
		assertEquals(0, PrizeWheelRewards.indexForRoll(Wheel.FREE, 3L, 1_499));
		// Roll 1,499 lands on prize 0 and 1,500 on prize 1, so the first prize weighs 1,500 of
		// 10,000, the 15% its odds string shows below.
		assertEquals(1, PrizeWheelRewards.indexForRoll(Wheel.FREE, 3L, 1_500));
		assertEquals(2, PrizeWheelRewards.indexForRoll(Wheel.FREE, 3L, 3_300));
		// 9,999 is the highest valid roll and lands on index 13, the last of the free wheel's 14
		// prizes; rolls outside 0 to 9,999 throw.
		assertEquals(13, PrizeWheelRewards.indexForRoll(Wheel.FREE, 3L, 9_999));
		assertThrows(IllegalArgumentException.class, () -> PrizeWheelRewards.indexForRoll(Wheel.FREE, 3L, 10_000));
		assertThrows(IllegalArgumentException.class, () -> PrizeWheelRewards.indexForRoll(Wheel.FREE, 3L, -1));
		// 13π/7 is a whole number of fourteenths of a turn (2π/14 = π/7), and an index of 14 is
		// past the wheel and throws.
		assertEquals(10 * Math.PI + 13 * Math.PI / 7, PrizeWheelRewards.landingRotation(Wheel.FREE, 1, 0), 1e-9);
		// A starting rotation of 1 + 4π still yields a whole number of turns, 16π, for prize 0.
		assertEquals(16 * Math.PI, PrizeWheelRewards.landingRotation(Wheel.FREE, 0, 1 + 4 * Math.PI), 1e-9);
		assertThrows(IllegalArgumentException.class, () -> PrizeWheelRewards.landingRotation(Wheel.FREE, 14, 0));
		// The odds strings drop trailing zeros: two places for a small share, none for 15%, one
		// for 2.5%.
		assertEquals("0.19%", Wheel.FREE.prizes(0L).get(11).odds());
		assertEquals("15%", Wheel.FREE.prizes(0L).get(0).odds());
		assertEquals("2.5%", Wheel.FREE.prizes(0L).get(8).odds());
		// A null wheel id falls back to the free wheel.
		assertEquals(Wheel.FREE, Wheel.byId(null));
	}

	@Test
	void dailyRotationKeepsWeightsVisitsEveryOptionPerCycleAndNeverRepeatsAcrossCycles() {
		// Weights must be the same on every day from 0 to 29, so a rotation changes only which
		// item sits in a slot, never its chance.
		for (Wheel wheel : Wheel.values()) {
			for (long day = 0; day < 30; day++) {
				List<Prize> daily = wheel.prizes(day);
				assertEquals(wheel.prizes(0L).stream().map(Prize::weight).toList(), daily.stream().map(Prize::weight).toList());
			}
		}
		for (Wheel wheel : Wheel.values()) {
			// Gear slots differ by wheel: 6, 7, 9 and 11 on the free wheel, 4, 7 and 10 on the
			// others.
			for (int slot : wheel.isFree() ? new int[] {6, 7, 9, 11} : new int[] {4, 7, 10}) {
				for (long cycle = 1; cycle < 30; cycle++) {
					Set<String> gear = new HashSet<>();
					// Each cycle is the four days from 4 × cycle; all four must show different
					// items, and the first must differ from the last day of the cycle before.
					for (long day = 4 * cycle; day < 4 * cycle + 4; day++) {
						Prize prize = wheel.prizes(day).get(slot);
						assertEquals(RewardKind.ENCHANTED_ITEM, prize.kind());
						gear.add(prize.itemPath());
					}
					assertEquals(4, gear.size());
					assertNotEquals(wheel.prizes(4 * cycle - 1).get(slot).itemPath(), wheel.prizes(4 * cycle).get(slot).itemPath());
				}
			}
		}
		Set<String> potions = new HashSet<>();
		// Over days 12 to 17 bronze slot 14 must show six different potions, four of each, and
		// never the same item as slot 15.
		for (long day = 12; day < 18; day++) {
			List<Prize> bronze = Wheel.BRONZE.prizes(day);
			assertNotEquals(bronze.get(14).itemPath(), bronze.get(15).itemPath());
			potions.add(bronze.get(14).itemPath());
			assertEquals(4, bronze.get(14).count());
		}
		assertEquals(6, potions.size());
		for (long day = 0; day < 12; day++) {
			for (Prize prize : Wheel.GOLD.prizes(day)) {
				if (prize.isPotion()) {
					// On the gold wheel these two potions come 64 to a prize and any other potion
					// 8.
					boolean stack = prize.itemPath().equals("super_restore") || prize.itemPath().equals("super_combat_potion");
					assertEquals(stack ? 64 : 8, prize.count());
				}
			}
			// Platinum's third gear slot is all melee at tier 4: power 5, utility 3, fire aspect capped at 2.
			List<Enchantment> melee = Wheel.PLATINUM.prizes(day).get(10).enchantments();
			assertTrue(Set.of(
					List.of(new Enchantment("minecraft:sharpness", 5), new Enchantment("minecraft:unbreaking", 3)),
					List.of(new Enchantment("minecraft:smite", 5), new Enchantment("minecraft:looting", 3)),
					List.of(new Enchantment("minecraft:sharpness", 5), new Enchantment("minecraft:fire_aspect", 2))).contains(melee));
		}
	}
}
