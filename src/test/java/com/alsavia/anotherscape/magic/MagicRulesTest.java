/*
 * Checks magic rules as plain calls: RuneCostModel dropping runes that infinite sources supply,
 * SpellElement lookup by name, and CombatSpell cost text, triggering runes and lookups by id and
 * by spellbook.
 */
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
		// A LinkedHashMap keeps insertion order, so the order of the result's keys can be
		// compared.
		Map<String, Integer> costs = new LinkedHashMap<>();
		costs.put("water", 2);
		costs.put("air", 1);
		costs.put("mind", 1);
		Map<String, Integer> remaining = RuneCostModel.withoutInfiniteSources(costs, Set.of("air"));
		assertEquals(List.of("water", "mind"), List.copyOf(remaining.keySet()));
		// The input map still holds all three costs after the call.
		assertEquals(3, costs.size());
	}

	@Test
	void projectileElementsComeBackByNameAndUnknownNamesReadAsNone() {
		// Every combat spell's element comes back from its own name.
		for (CombatSpell spell : CombatSpell.values()) assertEquals(spell.element(), SpellElement.byName(spell.element().name()));
		// Surrounding spaces and lower case still find the element.
		assertEquals(SpellElement.ICE, SpellElement.byName(" ice "));
		assertEquals(SpellElement.NONE, SpellElement.byName("lava"));
		// Blank, unknown and null names all read as NONE.
		assertEquals(SpellElement.NONE, SpellElement.byName(" "));
		assertEquals(SpellElement.NONE, SpellElement.byName(null));
	}

	@Test
	void combatSpellCostsTriggersAndLookups() {
		// Costs read in rune declaration order, not in the order they were written.
		assertEquals("6WAT 4DEA 2BLO", CombatSpell.ICE_BARRAGE.compactCost());
		// A spell with no rune cost shows a text label instead of a cost.
		assertEquals("Teleport focus", CombatSpell.BOAT_CALL.compactCost());
		assertTrue(CombatSpell.BOAT_CALL.canBeTriggeredBy(RuneType.MIST));
		assertFalse(CombatSpell.BOAT_CALL.canBeTriggeredBy(RuneType.FIRE));
		assertTrue(CombatSpell.FIRE_STRIKE.canBeTriggeredBy(RuneType.LAVA));
		assertFalse(CombatSpell.WIND_STRIKE.canBeTriggeredBy(RuneType.LAVA));
		assertFalse(CombatSpell.WIND_STRIKE.canBeTriggeredBy(null));
		// Id lookup ignores case, and a null id gives an empty Optional.
		assertEquals(Optional.of(CombatSpell.FIRE_BOLT), CombatSpell.byId("FIRE_bolt"));
		assertEquals(Optional.empty(), CombatSpell.byId(null));
		assertEquals(CombatSpell.SMOKE_RUSH, CombatSpell.forBook(SpellBookType.ANCIENT).get(0));
	}
}
