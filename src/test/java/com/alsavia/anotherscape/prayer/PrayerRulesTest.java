/*
 * Checks the damage arithmetic of protection prayers, the purchase gate and damage bonus of
 * Guthix's balance, and lookup of prayer types by id, each through static model calls with literal
 * numbers.
 */
package com.alsavia.anotherscape.prayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.prayer.GuthixBalanceModel.PurchaseRequirement;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class PrayerRulesTest {
	@Test
	void protectionLetsTheProtectedFractionThroughInPvmAndCapsStacksInPvp() {
		// With full protection outside PvP, the result is 20 × 0.25 = 5.
		assertEquals(5F, ProtectionPrayerModel.apply(20F, 0.5F, 1F, false, 0.25F), 1e-5);
		// 1 - 0.9 * 0.6 = 0.46 exceeds the 0.40 PvP cap, so the cut is 0.40 and 20 × 0.6 = 12
		// remains.
		assertEquals(12F, ProtectionPrayerModel.apply(20F, 0.10F, 0.40F, true, 0.25F), 1e-5);
		// 1 - 0.9 * 0.8 = 0.28 stays under the 0.40 PvP cap.
		assertEquals(14.4F, ProtectionPrayerModel.apply(20F, 0.10F, 0.20F, true, 0F), 1e-5);
		assertEquals(9F, ProtectionPrayerModel.apply(20F, 0.70F, 0F, true, 0F), 1e-5);
		// A negative reduction is clamped to 0 and never raises damage; a negative protection counts as none.
		assertEquals(20F, ProtectionPrayerModel.apply(20F, -0.5F, -1F, false, 0.25F), 1e-5);
		// A fifth argument of 3 still yields the whole 20, so the hit is never raised above its
		// input.
		assertEquals(20F, ProtectionPrayerModel.apply(20F, 0F, 1F, false, 3F), 1e-5);
		// Negative damage comes back as 0.
		assertEquals(0F, ProtectionPrayerModel.apply(-4F, 0.1F, 0F, false, 0F));
		// The effect is blocked only for a positive first argument with false; true or a negative
		// value lets it through.
		assertTrue(ProtectionPrayerModel.blocksAttackEffect(0.5F, false));
		assertFalse(ProtectionPrayerModel.blocksAttackEffect(0.5F, true));
		assertFalse(ProtectionPrayerModel.blocksAttackEffect(-0.5F, false));
	}

	@Test
	void guthixsBalanceReportsTheFirstUnmetRequirement() {
		// Checks run in order: already purchased wins even at level 1, then level 99, then all
		// quests, then 6,000,000 coins, where one coin short still fails.
		assertEquals(PurchaseRequirement.ALREADY_PURCHASED, GuthixBalanceModel.purchaseRequirement(1, false, 0, true));
		assertEquals(PurchaseRequirement.PRAYER_LEVEL, GuthixBalanceModel.purchaseRequirement(98, false, 0, false));
		assertEquals(PurchaseRequirement.ALL_QUESTS, GuthixBalanceModel.purchaseRequirement(99, false, 0, false));
		assertEquals(PurchaseRequirement.COINS, GuthixBalanceModel.purchaseRequirement(99, true, 5_999_999L, false));
		assertEquals(PurchaseRequirement.AVAILABLE, GuthixBalanceModel.purchaseRequirement(99, true, 6_000_000L, false));
		// The 0.35 bonus needs the first flag set and the second clear.
		assertEquals(0.35F, GuthixBalanceModel.damageBonus(true, false));
		assertEquals(0F, GuthixBalanceModel.damageBonus(true, true));
		assertEquals(0F, GuthixBalanceModel.damageBonus(false, false));
		assertEquals(Optional.of(PrayerType.PIETY), PrayerType.byId("PIETY"));
		assertEquals(Optional.empty(), PrayerType.byId("  "));
	}
}
