package com.alsavia.anotherscape.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.player.IronmanBadgePolicy.Badge;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class PlayerRulesTest {
	private static final UUID GROUP = new UUID(9, 9);
	private static final UUID MEMBER = new UUID(0, 1);
	private static final UUID STRANGER = new UUID(0, 2);

	@Test
	void groupDropsStayInTheGroupUnlessTheyAreParty() {
		assertTrue(GroupIronmanPickupPolicy.canPickup(GROUP, Set.of(MEMBER), GROUP, STRANGER));
		assertFalse(GroupIronmanPickupPolicy.canPickup(new UUID(8, 8), Set.of(), GROUP, null));
		assertFalse(GroupIronmanPickupPolicy.canPickup(null, Set.of(), GROUP, null));
		assertTrue(GroupIronmanPickupPolicy.canPickup(null, Set.of(), GROUP, null, true));
		assertTrue(GroupIronmanPickupPolicy.canPickup(null, Set.of(), null, STRANGER));
		assertTrue(GroupIronmanPickupPolicy.canPickup(null, Set.of(), null, null));
		assertTrue(GroupIronmanPickupPolicy.canPickup(GROUP, Set.of(MEMBER), null, MEMBER));
		assertFalse(GroupIronmanPickupPolicy.canPickup(GROUP, Set.of(MEMBER), null, STRANGER));
		assertFalse(GroupIronmanPickupPolicy.canPickup(GROUP, Set.of(MEMBER), null, null));
	}

	@Test
	void badgesPreferGroupThenMainThenSolo() {
		assertEquals(Badge.HARDCORE_GROUP_IRONMAN, IronmanBadgePolicy.resolve(true, true, false, true, true));
		assertEquals(Badge.GROUP_IRONMAN, IronmanBadgePolicy.resolve(true, false, true, false, false));
		assertEquals(Badge.MAIN_RED_HEART, IronmanBadgePolicy.resolve(false, true, true, true, true));
		assertEquals(Badge.NONE, IronmanBadgePolicy.resolve(false, false, true, true, false));
		assertEquals(Badge.HARDCORE_IRONMAN, IronmanBadgePolicy.resolve(false, false, true, false, true));
		assertEquals(Badge.IRONMAN, IronmanBadgePolicy.resolve(false, false, false, false, false));
		assertEquals(List.of(true, false, false), List.of(
				IronmanBadgePolicy.shouldRecordSoloDeath(true, false),
				IronmanBadgePolicy.shouldRecordSoloDeath(true, true),
				IronmanBadgePolicy.shouldRecordSoloDeath(false, false)));
	}
}
