/*
 * Unit checks of pure combat rules, with no running game: hit bounds and rolls, health bonuses,
 * and hitsplat damage, labels, textures and queueing. The same holds for the cleave area, combat
 * task counters and the choice of weapon sound. Each test calls the static rules directly with
 * literal inputs, so the expected values record how the rules round, clamp and fall back.
 */
package com.alsavia.anotherscape.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.combat.WeaponSoundProfile.Kind;
import org.junit.jupiter.api.Test;

class CombatRulesTest {
	/**
	 * Compares both ends of a bounds record within 1e-6, which is tight enough to tell apart
	 * floats on quarter steps.
	 */
	private static void assertBounds(float min, float max, CombatRollModel.Bounds bounds) {
		assertEquals(min, bounds.minimum(), 1e-6);
		assertEquals(max, bounds.maximum(), 1e-6);
	}

	@Test
	void hitBoundsKeepTheirShapeUnderThePvpCapAndSnapToQuarterSteps() {
		// With the PvP flag set, the bounds come out as 3.75 to 6.0, both multiples of 0.25. A
		// roll fraction of 0.5 gives 5.0. Fractions outside 0 to 1 clamp to the ends, so 7 gives
		// the maximum and -1 the minimum.
		CombatRollModel.Bounds capped = CombatRollModel.bounds(10F, 20F, 0, true, 20F);
		assertBounds(3.75F, 6.0F, capped);
		assertEquals(5.0F, CombatRollModel.roll(capped, 0.5F), 1e-6);
		assertEquals(6.0F, CombatRollModel.roll(capped, 7F), 1e-6);
		assertEquals(3.75F, CombatRollModel.roll(capped, -1F), 1e-6);
		// Focus is clamped to 3: multipliers 0.90 and 1.34, the maximum 13.4 floors to 13.25.
		assertBounds(9.0F, 13.25F, CombatRollModel.bounds(10F, 0F, 9, false, 0F));
		// A range narrower than a step: outside PvP the maximum rises, under a PvP cap the minimum falls.
		assertBounds(0.5F, 0.5F, CombatRollModel.bounds(0.35F, 0F, 0, false, 0F));
		assertBounds(0.25F, 0.25F, CombatRollModel.bounds(0.35F, 0F, 0, true, 1.5F));
		// A NaN input gives empty bounds of 0 to 0, and rolling them gives 0 whatever the
		// fraction. A negative first argument gives the same empty bounds.
		CombatRollModel.Bounds none = CombatRollModel.bounds(Float.NaN, 5F, 0, false, 20F);
		assertBounds(0F, 0F, none);
		assertEquals(0F, CombatRollModel.roll(none, 1F));
		assertBounds(0F, 0F, CombatRollModel.bounds(-2F, 5F, 0, false, 20F));
	}

	@Test
	void healthBonusesClampTheirLevels() {
		// The level is clamped before the bonus is worked out: -5 gives nothing, 50 gives 6 and
		// 150 gives 12.
		assertEquals(6.0, CombatRollModel.hitpointsSkillBonus(50), 1e-9);
		assertEquals(0.0, CombatRollModel.hitpointsSkillBonus(-5), 1e-9);
		assertEquals(12.0, CombatRollModel.hitpointsSkillBonus(150), 1e-9);
		// The holy hearts bonus tops out at 6: a count of 4 gives 4, 10 gives 6, and negative
		// counts give 0.
		assertEquals(4.0, CombatRollModel.holyHeartsHealthBonus(4), 1e-9);
		assertEquals(6.0, CombatRollModel.holyHeartsHealthBonus(10), 1e-9);
		assertEquals(0.0, CombatRollModel.holyHeartsHealthBonus(-3), 1e-9);
	}

	@Test
	void hitsplatDamageMaximumAndLabels() {
		// actualDamage returns 0 when the second value is at least the first, and returns the
		// first unchanged when the second is negative. An infinite first value also yields 0.
		assertEquals(5F, HitsplatPresentation.actualDamage(5F, -2F));
		assertEquals(0F, HitsplatPresentation.actualDamage(3F, 5F));
		assertEquals(0F, HitsplatPresentation.actualDamage(Float.POSITIVE_INFINITY, 1F));
		// Equal amounts alone do not make a maximum: 2 of 2 is one, but 1.5 of 1.5 is not, and
		// neither is 1.9 of 2.
		assertTrue(HitsplatPresentation.isMaximum(2F, 2F));
		assertFalse(HitsplatPresentation.isMaximum(1.5F, 1.5F));
		assertFalse(HitsplatPresentation.isMaximum(1.9F, 2F));
		// Negative amounts print as 0, amounts under 0.01 print as <.01, 1.005 prints as 1.01, and
		// whole numbers print with no decimals.
		assertEquals("0", HitsplatPresentation.label(-1F));
		assertEquals("<.01", HitsplatPresentation.label(0.005F));
		assertEquals("1.01", HitsplatPresentation.label(1.005F));
		assertEquals("3", HitsplatPresentation.label(3F));
		// With the second flag set, DAMAGE picks maximum when the first flag is false and
		// damage_other when it is true. BLOCK keeps block for the same flags.
		assertEquals("maximum", HitsplatType.DAMAGE.texture(false, true));
		assertEquals("damage_other", HitsplatType.DAMAGE.texture(true, true));
		assertEquals("block", HitsplatType.BLOCK.texture(false, true));
	}

	@Test
	void hitsplatQueueFillsFourSlotsKeepsSixteenWaitingAndExpires() {
		// 21 hits all start at time 0. Hits 0 to 3 take the four slots and 4 to 20 try to wait,
		// which is one more than the sixteen that may wait.
		HitsplatPresentation.Queue queue = new HitsplatPresentation.Queue();
		for (int i = 0; i < 21; i++) {
			queue.add(new HitsplatPresentation.Hit(i, HitsplatType.DAMAGE, false, false), 0L);
		}
		// Tick 23 is the last tick on which the four starting hits, 0 to 3, are shown.
		assertEquals(4, queue.visible(23L).size());
		// At tick 24 the first four expire; hit 4 was dropped when the seventeenth hit waited.
		var refilled = queue.visible(24L);
		// The slots refill in order from the oldest surviving waiting hits, 5 to 8, each
		// restarting its timer at 24.
		assertEquals(4, refilled.size());
		for (int slot = 0; slot < 4; slot++) {
			assertEquals(slot, refilled.get(slot).slot());
			assertEquals(5F + slot, refilled.get(slot).hit().amount());
			assertEquals(24L, refilled.get(slot).startedAt());
		}
		// A rewound clock expires the slots and refills them from the queue.
		assertEquals(9F, queue.visible(10L).get(0).hit().amount());
	}

	@Test
	void hallowfellCleaveIsAClippedStripAndHalvesDamage() {
		// The boundary pairs pin where the strip is clipped: with the other arguments equal, -0.75
		// lies inside and -0.8 outside, and 3 lies inside while 3.1 does not.
		assertFalse(HallowfellCleaveRules.isInCleaveArea(0, 0, 1, 2));
		assertTrue(HallowfellCleaveRules.isInCleaveArea(0, 1, 0, -0.75));
		assertFalse(HallowfellCleaveRules.isInCleaveArea(0, 1, 0, -0.8));
		assertFalse(HallowfellCleaveRules.isInCleaveArea(0, 1, 1.8, 1));
		assertTrue(HallowfellCleaveRules.isInCleaveArea(0, 2, 1.75, 3));
		assertFalse(HallowfellCleaveRules.isInCleaveArea(0, 2, 1.75, 3.1));
		// Secondary damage is half the input: 10 gives 5, and negative damage gives 0 rather than
		// a negative half.
		assertEquals(5F, HallowfellCleaveRules.secondaryDamage(10F));
		assertEquals(0F, HallowfellCleaveRules.secondaryDamage(-4F));
	}

	@Test
	void combatTaskProgressReadsItsOwnCounter() {
		// For UNDER_A_MINUTE, a second argument of 1199 counts 1, while 1200 and 0 count nothing.
		// SPEED_DEMON does the same with 599 and 600.
		assertEquals(1L, CombatTask.UNDER_A_MINUTE.progress(0, 1199, 0, 0));
		assertEquals(0L, CombatTask.UNDER_A_MINUTE.progress(0, 1200, 0, 0));
		assertEquals(0L, CombatTask.UNDER_A_MINUTE.progress(0, 0, 0, 0));
		assertEquals(1L, CombatTask.SPEED_DEMON.progress(0, 599, 0, 0));
		assertEquals(0L, CombatTask.SPEED_DEMON.progress(0, 600, 0, 0));
		// CENTURION returns its first argument unchanged, while MOB_SLAYER gives 0 even with all
		// four arguments at 5.
		assertEquals(150L, CombatTask.CENTURION.progress(150, 0, 0, 0));
		assertEquals(0L, CombatTask.MOB_SLAYER.progress(5, 5, 5, 5));
		// With nine arguments, the weapon tasks read later positions: WHIP_EXPERT returns 7, the
		// ninth, and SCIMITAR_EXPERT returns 3, the seventh.
		assertEquals(7L, CombatTask.WHIP_EXPERT.progress(0, 0, 0, 0, 1, 2, 3, 4, 7));
		assertEquals(3L, CombatTask.SCIMITAR_EXPERT.progress(0, 0, 0, 0, 1, 2, 3, 4, 7));
	}

	@Test
	void weaponSoundsFollowTheirPriorityOrder() {
		// Kind.CROSSBOW outranks the name, so a scimitar name with it still gets the crossbow
		// sound. Among bows, the named bows venator and bowfa resolve before the general shortbow
		// and longbow.
		assertEquals("crossbow_attack", WeaponSoundProfile.attack("dragon_scimitar", Kind.CROSSBOW));
		assertEquals("venator_bow_attack", WeaponSoundProfile.attack("crystal_venator_bow", Kind.BOW));
		assertEquals("crystal_bow_attack", WeaponSoundProfile.attack("bowfa", Kind.BOW));
		assertEquals("shortbow_attack", WeaponSoundProfile.attack("magic_shortbow", Kind.BOW));
		assertEquals("longbow_attack", WeaponSoundProfile.attack("yew_longbow", Kind.BOW));
		// A name holding both staff and whip gets the staff sound. granite_maul gets its own
		// sound, while other mauls share maul_attack.
		assertEquals("staff_attack", WeaponSoundProfile.attack("staff_of_the_dead_whip", Kind.MELEE));
		assertEquals("granite_maul_attack", WeaponSoundProfile.attack("granite_maul", Kind.MELEE));
		assertEquals("maul_attack", WeaponSoundProfile.attack("elder_maul", Kind.MELEE));
		assertEquals("warhammer_attack", WeaponSoundProfile.attack("dragon_warhammer", Kind.OTHER));
		assertEquals("staff_attack", WeaponSoundProfile.attack("stale_baguette", Kind.OTHER));
		assertEquals("flail_attack", WeaponSoundProfile.attack("verac_flail", Kind.OTHER));
		assertEquals("pickaxe_attack", WeaponSoundProfile.attack("dragon_pickaxe", Kind.AXE));
		assertEquals("two_handed_sword_attack", WeaponSoundProfile.attack("bronze_2h_sword", Kind.OTHER));
		// arclight gets the sword sound even as Kind.AXE. An unknown name falls back to the sword
		// sound only for MELEE and gives null for OTHER.
		assertEquals("sword_attack", WeaponSoundProfile.attack("arclight", Kind.AXE));
		assertEquals("battleaxe_attack", WeaponSoundProfile.attack("iron_axe", Kind.OTHER));
		assertEquals("sword_attack", WeaponSoundProfile.attack("odd_thing", Kind.MELEE));
		assertNull(WeaponSoundProfile.attack("odd_thing", Kind.OTHER));
	}
}
