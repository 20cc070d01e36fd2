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
	void castTargetsAndSpellbookLookup() {
		assertTrue(SpellSpecial.VENGEANCE.isSelfCast());
		assertFalse(SpellSpecial.NONE.isSelfCast());
		assertFalse(SpellSpecial.HIGH_ALCHEMY.isSelfCast());
		assertTrue(SpellSpecial.HIGH_ALCHEMY.isInventoryCast());
		assertFalse(SpellSpecial.TELEKINETIC_GRAB.isInventoryCast());
		assertEquals(Optional.of(SpellBookType.ARCEUUS), SpellBookType.byId("ARCEUUS"));
		assertEquals(Optional.of(SpellBookType.NORMAL), SpellBookType.byId("normal"));
		assertEquals(Optional.empty(), SpellBookType.byId("necromancy"));
		assertEquals(Optional.empty(), SpellBookType.byId(null));
	}
}
