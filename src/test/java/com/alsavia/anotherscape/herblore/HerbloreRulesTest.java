/*
 * Checks the herblore rules as plain static calls with no host: potion boost levels, prayer
 * restore amounts, the effect text shown for potions, and brewing level and experience rules. The
 * literal levels given to the calls act as worked examples of each rule.
 */
package com.alsavia.anotherscape.herblore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.herblore.PotionStatBoostModel.Formula;
import java.util.List;
import org.junit.jupiter.api.Test;

class HerbloreRulesTest {
	@Test
	void boostsKeepIntegerPercentagesAndClamp() {
		// With modifier 0, level 99 becomes 111 under the standard combat formula and 112 under
		// ranged. Modifier 1 gives 118, and -3 gives the same 111 as 0. An agility level of 85
		// becomes 88.
		assertEquals(111, PotionStatBoostModel.boostedLevel(99, Formula.STANDARD_COMBAT, 0));
		assertEquals(112, PotionStatBoostModel.boostedLevel(99, Formula.RANGED, 0));
		assertEquals(118, PotionStatBoostModel.boostedLevel(99, Formula.STANDARD_COMBAT, 1));
		assertEquals(111, PotionStatBoostModel.boostedLevel(99, Formula.STANDARD_COMBAT, -3));
		assertEquals(88, PotionStatBoostModel.boostedLevel(85, Formula.AGILITY, 0));
		// A negative base level of -7 still yields 4. When the base and the modifier are both
		// Integer.MAX_VALUE, the result stays at MAX_VALUE instead of wrapping to a negative
		// number.
		assertEquals(4, PotionStatBoostModel.boostedLevel(-7, Formula.STANDARD_COMBAT, 0));
		assertEquals(Integer.MAX_VALUE, PotionStatBoostModel.boostedLevel(Integer.MAX_VALUE, Formula.RANGED, Integer.MAX_VALUE));
		// At level 99 a full dose restores 31 points and a half dose 16. A negative fraction still
		// restores 1.
		assertEquals(31, PotionStatBoostModel.prayerRestoreAmount(99, 0, 1.0));
		assertEquals(16, PotionStatBoostModel.prayerRestoreAmount(99, 0, 0.5));
		assertEquals(1, PotionStatBoostModel.prayerRestoreAmount(99, 0, -1.0));
	}

	@Test
	void potionDescriptionsFollowTheBoostAndJumpThresholds() {
		// Agility at level 85 gets the extra jump line but at 90 it does not, so the jump
		// threshold lies between them. Both show +3, matching 85 to 88 above.
		assertEquals(List.of("+3 Agility", "+3.06% base move speed", "+1 block jump height"),
				PotionEffectDescription.describe("anotherscape:agility_power", 0, 85));
		assertEquals(List.of("+3 Agility", "+3.06% base move speed"),
				PotionEffectDescription.describe("anotherscape:agility_power", 0, 90));
		// Attack with amplifier -1 at level 99 shows +12, the same as 99 to 111 above, plus its
		// melee damage line.
		assertEquals(List.of("+12 Attack", "+1.22% melee damage (PvP +0.73%)"),
				PotionEffectDescription.describe("anotherscape:attack_power", -1, 99));
		// Defence at level 0 gets the general wording instead of numbers.
		assertEquals(List.of("Raises Defence", "Reduces incoming damage (less in PvP)"),
				PotionEffectDescription.describe("anotherscape:defence_power", 0, 0));
		// The prayer line shows 31 at level 99, matching prayerRestoreAmount(99, 0, 1.0). At level
		// 0 it falls back to the general wording.
		assertEquals(List.of("Restores up to 31 Prayer points instantly"),
				PotionEffectDescription.describe("anotherscape:prayer_restore", 0, 99));
		assertEquals(List.of("Instantly restores Prayer points"),
				PotionEffectDescription.describe("anotherscape:prayer_restore", 0, 0));
		// Vanilla effects are described from their amplifier. Speed at amplifier 1 shows +40%.
		// Regeneration heals once every 2.5s at amplifier 0 and every 0.05s at amplifier 6.
		assertEquals(List.of("+40% move speed"), PotionEffectDescription.describe("minecraft:speed", 1, 50));
		assertEquals(List.of("Heals 1 health every 2.5s"), PotionEffectDescription.describe("minecraft:regeneration", 0, 50));
		assertEquals(List.of("Heals 1 health every 0.05s"), PotionEffectDescription.describe("minecraft:regeneration", 6, 50));
		// A null id and an effect with no description both give an empty list.
		assertEquals(List.of(), PotionEffectDescription.describe(null, 0, 50));
		assertEquals(List.of(), PotionEffectDescription.describe("minecraft:luck", 0, 50));
		assertEquals("", PotionEffectDescription.skillId(null));
		assertEquals("prayer", PotionEffectDescription.skillId("anotherscape:prayer_restore"));
	}

	@Test
	void brewingRulesFallBackToTheDefault() {
		// Ranarr has its own rule of level 38 and 14 experience, and infested has level 1 and 23.
		// An unknown id gets the default of level 1 and 12. hasExplicitRule tells a listed id
		// apart from one that only gets the default.
		assertEquals(new HerblorePotionProgression.BrewRule(38, 14), HerblorePotionProgression.rule("anotherscape:ranarr_unfinished"));
		assertEquals(new HerblorePotionProgression.BrewRule(1, 23), HerblorePotionProgression.rule("minecraft:infested"));
		assertEquals(new HerblorePotionProgression.BrewRule(1, 12), HerblorePotionProgression.rule("anotherscape:unknown"));
		assertTrue(HerblorePotionProgression.hasExplicitRule("anotherscape:guam_unfinished"));
		assertFalse(HerblorePotionProgression.hasExplicitRule("anotherscape:unknown"));
	}
}
