package com.alsavia.anotherscape.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;

class MagicRulesTest {
	@Test
	void infiniteSourcesLeaveTheRestInOrderAndTheInputUntouched() {
		Map<String, Integer> costs = new LinkedHashMap<>();
		costs.put("water", 2);
		costs.put("air", 1);
		costs.put("mind", 1);
		Map<String, Integer> remaining = RuneCostModel.withoutInfiniteSources(costs, Set.of("air"));
		assertEquals(List.of("water", "mind"), List.copyOf(remaining.keySet()));
		assertEquals(3, costs.size());
	}

	@Test
	void spellbookLookup() {
		assertEquals(Optional.of(SpellBookType.ARCEUUS), SpellBookType.byId("ARCEUUS"));
		assertEquals(Optional.of(SpellBookType.NORMAL), SpellBookType.byId("normal"));
		assertEquals(Optional.empty(), SpellBookType.byId("necromancy"));
		assertEquals(Optional.empty(), SpellBookType.byId(null));
	}

	@Test
	void projectileElementsComeBackByNameAndUnknownNamesReadAsNone() {
		for (CombatSpell spell : CombatSpell.values()) assertEquals(spell.element(), SpellElement.byName(spell.element().name()));
		assertEquals(SpellElement.ICE, SpellElement.byName(" ice "));
		assertEquals(SpellElement.NONE, SpellElement.byName("lava"));
		assertEquals(SpellElement.NONE, SpellElement.byName(" "));
		assertEquals(SpellElement.NONE, SpellElement.byName(null));
	}

	@Test
	void combatSpellIconsCostsTriggersCooldownsAndSummaries() {
		// Specials pick the icon before the element; combined elements share a base rune.
		assertEquals(RuneType.NATURE, CombatSpell.HIGH_ALCHEMY.iconRune());
		assertEquals(RuneType.LAW, CombatSpell.ENDER_PEARL.iconRune());
		assertEquals(RuneType.WATER, CombatSpell.ICE_BARRAGE.iconRune());
		assertEquals(RuneType.FIRE, CombatSpell.DARK_DEMONBANE.iconRune());
		assertEquals(RuneType.SOUL, CombatSpell.SHADOW_RUSH.iconRune());
		// Costs read in rune declaration order, not in the order they were written.
		assertEquals("6WAT 4DEA 2BLO", CombatSpell.ICE_BARRAGE.compactCost());
		assertEquals("Teleport focus", CombatSpell.BOAT_CALL.compactCost());
		assertTrue(CombatSpell.BOAT_CALL.canBeTriggeredBy(RuneType.MIST));
		assertFalse(CombatSpell.BOAT_CALL.canBeTriggeredBy(RuneType.FIRE));
		assertTrue(CombatSpell.FIRE_STRIKE.canBeTriggeredBy(RuneType.LAVA));
		assertFalse(CombatSpell.WIND_STRIKE.canBeTriggeredBy(RuneType.LAVA));
		assertFalse(CombatSpell.WIND_STRIKE.canBeTriggeredBy(null));
		assertEquals(40, CombatSpell.ELYTRA_BOOST.cooldownTicks());
		assertEquals(60, CombatSpell.HIGH_ALCHEMY.cooldownTicks());
		assertEquals(18, CombatSpell.VENGEANCE.cooldownTicks());
		assertEquals(12, CombatSpell.WIND_STRIKE.cooldownTicks());
		assertEquals("11.0 dmg + 25% bind", CombatSpell.SKELETAL_GRASP.summary());
		assertEquals("Summon Melee thrall (max 3)", CombatSpell.RESURRECT_GREATER_ZOMBIE.summary());
		assertEquals("Blocks player teleports for 5 minutes", CombatSpell.TELE_BLOCK.summary());
		assertEquals("Firework-style flight boost", CombatSpell.ELYTRA_BOOST.summary());
		assertEquals("fire_bolt_projectile", CombatSpell.FIRE_BOLT.projectileTexture());
		assertEquals("standard_magic_projectile", CombatSpell.VENGEANCE.projectileTexture());
		assertEquals(Optional.of(CombatSpell.FIRE_BOLT), CombatSpell.byId("FIRE_bolt"));
		assertEquals(Optional.empty(), CombatSpell.byId(null));
		assertEquals(CombatSpell.SMOKE_RUSH, CombatSpell.forBook(SpellBookType.ANCIENT).get(0));
	}
}
