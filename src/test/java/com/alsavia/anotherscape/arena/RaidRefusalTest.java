package com.alsavia.anotherscape.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsavia.anotherscape.StartedHost;
import org.junit.jupiter.api.Test;

class RaidRefusalTest {
	@Test
	void aRaidWithoutItsDimensionIsRefusedInEnglish() {
		// The OSRS world is not declared on this server, so the Fight Caves entrance refuses with its
		// translated message from the mod's language file.
		assertEquals("The OSRS raid dimension is missing.", StartedHost.run(StartedHost.join("Refused"), "/fightcaves"));
	}
}
