/*
 * Drives the public rift model through whole runs: a gathering rift from lobby to victory, and
 * defense and invasion rifts that cancel, fail or win. It also covers the spawn pacing of one wave
 * and the static wave rosters, theme rotation and loot table. Each model run ticks to leave the
 * lobby, then feeds joins, harvests, deposits, damage or wave ends. Rewards are read through
 * takeRewards, whose argument maps a bound to a fixed roll so the loot is fixed too.
 */
package com.alsavia.anotherscape.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.rift.PublicRiftEncounter.Spawn;
import com.alsavia.anotherscape.rift.PublicRiftEncounter.Theme;
import com.alsavia.anotherscape.rift.PublicRiftModel.Kind;
import com.alsavia.anotherscape.rift.PublicRiftModel.Phase;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class PublicRiftTest {
	private static final UUID A = new UUID(0, 1);
	private static final UUID B = new UUID(0, 2);

	@Test
	void gatheringRiftHonoursCooldownsCarryLimitAndPaysOnce() {
		PublicRiftModel rift = new PublicRiftModel(Kind.GATHERING, Theme.DEMONS, 1, 100);
		assertTrue(rift.join(A));
		assertTrue(rift.join(B));
		// Removing before the first tick drops B, so the tick starts the rift with A alone; B may
		// still join once it is active.
		rift.removeBeforeStart(B);
		rift.tick();
		assertEquals(Phase.ACTIVE, rift.phase());
		assertTrue(rift.join(B));
		assertEquals(36, rift.gatheringTarget());
		// After the start this removal no longer takes effect: B stays joined.
		rift.removeBeforeStart(B);
		assertTrue(rift.joined(B));
		// The first harvest at second 0 succeeds. Node 1 at second 2 is too soon. Node 0 at second
		// 3 is refused though node 1 at second 3 succeeds below. Node 4 lies outside the nodes 0
		// to 3 the loop cycles through.
		assertTrue(rift.harvest(A, 0, 0));
		assertFalse(rift.harvest(A, 1, 2));
		assertFalse(rift.harvest(A, 0, 3));
		assertFalse(rift.harvest(A, 4, 3));
		long second = 3;
		int node = 1;
		// Harvests rotate nodes every three seconds until the carry limit, check that a further
		// harvest is refused while full, then deposit; the loop ends once deposits reach the
		// target.
		while (rift.phase() == Phase.ACTIVE) {
			while (rift.carried(A) < PublicRiftModel.CARRY_LIMIT) {
				assertTrue(rift.harvest(A, node, second));
				node = (node + 1) % 4;
				second += 3;
			}
			assertFalse(rift.harvest(A, node, second + 100));
			// Target 36: seven loads of five reach 35, then only 1 of the next 5 is accepted.
			assertEquals(rift.energy() == 35 ? 1 : 5, rift.deposit(A));
		}
		assertEquals(Phase.VICTORY, rift.phase());
		// 4 of the last load of 5 stay carried because the final deposit took only 1.
		assertEquals(4, rift.carried(A));
		assertFalse(rift.join(UUID.randomUUID()));
		Map<UUID, PublicRiftModel.Reward> rewards = rift.takeRewards(bound -> 999);
		// Score 360 gives 2 + 6 = 8 marks; roll 999 is rare at tier 8: 1 + 8 / 4 = 3 rubies.
		assertEquals(Map.of(A, new PublicRiftModel.Reward(8, 1_200L, new PublicRiftLoot.Loot("anotherscape:uncut_ruby", 3))),
				rewards);
		// Rewards are handed out once; a second call returns nothing.
		assertEquals(Map.of(), rift.takeRewards(bound -> 0));
	}

	@Test
	void defenseRiftCancelsEmptyFailsOnBreachAndWinsOnTheThirdWave() {
		// With no one joined, the first tick cancels the rift, and joins are refused afterwards.
		PublicRiftModel empty = new PublicRiftModel(Kind.DEFENSE, 1, 5);
		empty.tick();
		assertEquals(Phase.CANCELED, empty.phase());
		assertFalse(empty.join(A));

		PublicRiftModel breached = new PublicRiftModel(Kind.DEFENSE, 1, 5);
		breached.join(A);
		breached.tick();
		breached.recordDamage(A, 50);
		// A negative breach leaves integrity at 100. A breach of 100 fails the rift, and a failed
		// rift pays nothing despite the recorded damage.
		breached.breach(-20);
		assertEquals(100, breached.integrity());
		breached.breach(100);
		assertEquals(Phase.FAILED, breached.phase());
		assertEquals(Map.of(), breached.takeRewards(bound -> 999));

		// With 2 as the last argument, the first tick starts the rift, the second leaves it active
		// and the third fails it.
		PublicRiftModel timedOut = new PublicRiftModel(Kind.INVASION, 1, 2);
		timedOut.join(A);
		timedOut.tick();
		timedOut.tick();
		assertEquals(Phase.ACTIVE, timedOut.phase());
		timedOut.tick();
		assertEquals(Phase.FAILED, timedOut.phase());

		PublicRiftModel defended = new PublicRiftModel(Kind.DEFENSE, 1, 50);
		defended.join(A);
		defended.join(B);
		defended.tick();
		// NaN damage is ignored, and a single 2,000,000 hit counts as 1,000,000.
		defended.recordDamage(A, Double.NaN);
		defended.recordDamage(A, 2_000_000);
		defended.recordDamage(B, 9.5);
		assertEquals(1_000_000.0, defended.score(A));
		defended.finishWave();
		defended.finishWave();
		assertEquals(Phase.ACTIVE, defended.phase());
		defended.finishWave();
		assertEquals(Phase.VICTORY, defended.phase());
		// Only A is rewarded, B's 9.5 damage earning nothing, and roll 0 gives 28 chaos runes.
		Map<UUID, PublicRiftModel.Reward> rewards = defended.takeRewards(bound -> 0);
		assertEquals(Map.of(A, new PublicRiftModel.Reward(8, 1_200L, new PublicRiftLoot.Loot("anotherscape:chaos_rune", 28))),
				rewards);
	}

	@Test
	void waveSpawnsWaitForTheirResultAndStallAfterFifteenBlocks() {
		List<Spawn> roster = PublicRiftEncounter.wave(Theme.CAVES, 1, 1);
		PublicRiftWave wave = new PublicRiftWave(roster, 10);
		// Nothing spawns before tick 10. At 10 the first roster entry is handed out, and no second
		// one follows before its result is reported, nor again within that tick.
		assertNull(wave.next(9));
		assertEquals(roster.get(0), wave.next(10));
		assertNull(wave.next(10));
		wave.spawned(10);
		assertNull(wave.next(10));
		// One of the four roster entries has spawned, leaving 3.
		assertEquals(3, wave.pending());
		// Fifteen spawns reported blocked in a row mark the wave stalled, after which next yields
		// nothing and the wave does not count as cleared.
		for (int i = 0; i < 15; i++) {
			wave.next(11 + i);
			wave.blocked(11 + i);
		}
		assertTrue(wave.stalled());
		assertNull(wave.next(100));
		assertFalse(wave.cleared(0));
		// Reporting a spawn when none is outstanding throws.
		assertThrows(IllegalStateException.class, () -> wave.spawned(101));
	}

	@Test
	void waveSizesBossAndLootTiers() {
		List<Spawn> second = PublicRiftEncounter.wave(Theme.DEMONS, 2, 3);
		assertEquals(10, second.size());
		assertEquals("Rift Imp", second.get(0).name());
		assertEquals("Rift Lesser Demon", second.get(1).name());
		List<Spawn> last = PublicRiftEncounter.wave(Theme.GOBLINS, 3, 40);
		// The last wave ends with its boss, the one entry whose final field is true.
		assertEquals(4 + 22 + 4, last.size());
		assertEquals(new Spawn("hobgoblin_gwd", "Hobgoblin Warlord", 160 + 75 * 11, 5, true), last.get(last.size() - 1));
		// A third argument of 0 still gives a four-spawn first wave, the same size as the caves
		// roster above.
		assertEquals(4, PublicRiftEncounter.wave(Theme.DEMONS, 1, 0).size());
		assertEquals("Rift Cave Crawler", PublicRiftEncounter.wave(Theme.CAVES, 1, 1).get(3).name());
		// Only waves 1 to 3 exist; wave 4 throws.
		assertThrows(IllegalArgumentException.class, () -> PublicRiftEncounter.wave(Theme.DEMONS, 4, 1));
		// Rotation wraps both ways: -1 lands on goblins and 4 on caves.
		assertEquals(Theme.GOBLINS, Theme.forRotation(-1));
		assertEquals(Theme.CAVES, Theme.forRotation(4));
		// At tier 8 the caves table switches from coal to emerald between rolls 889 and 890; the 3
		// emeralds match the 1 + 8 / 4 count used for rubies.
		assertEquals(new PublicRiftLoot.Loot("anotherscape:uncut_emerald", 3), PublicRiftLoot.roll(Theme.CAVES, 8, 890));
		assertEquals(new PublicRiftLoot.Loot("anotherscape:coal", 19), PublicRiftLoot.roll(Theme.CAVES, 8, 889));
		assertEquals(new PublicRiftLoot.Loot("anotherscape:iron_ore", 28), PublicRiftLoot.roll(Theme.CAVES, 8, 579));
		assertEquals(new PublicRiftLoot.Loot("anotherscape:nature_rune", 7), PublicRiftLoot.roll(Theme.GOBLINS, 0, 700));
		assertEquals(new PublicRiftLoot.Loot("anotherscape:lobster", 10), PublicRiftLoot.roll(Theme.GOBLINS, 2, 699));
		// Rolls run up to 999; 1,000 throws.
		assertThrows(IllegalArgumentException.class, () -> PublicRiftLoot.roll(Theme.GOBLINS, 2, 1_000));
	}
}
