/*
 * Checks the raid health multiplier by party size: zero gives 1.0, twenty-five gives 7.0, and
 * going from three to five players adds only 1.2.
 */
package com.alsavia.anotherscape.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RaidHealthScalingTest {
	@Test
	void partySizeIsClampedAndLaterPlayersAddLess() {
		assertEquals(1.0F, RaidHealthScaling.multiplier(0), 1e-6);
		assertEquals(2.8F, RaidHealthScaling.multiplier(3), 1e-6);
		assertEquals(4.0F, RaidHealthScaling.multiplier(5), 1e-6);
		assertEquals(7.0F, RaidHealthScaling.multiplier(25), 1e-6);
		assertEquals(1.0F, RaidHealthScaling.scaledHealth(0.1F, 1), 1e-6);
	}
}
