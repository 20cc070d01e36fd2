/*
 * Checks the arena's rule classes by feeding fixed inputs, mostly at or just past a boundary, and
 * comparing them with expected results: raid instances, waves, Toa invocations, scaling, points
 * and uniques, a seeded gauntlet layout, pillars, reward rooms, finale thresholds, thieving tiles,
 * exits and echo bosses. Most asserts call static methods and share no state. The pillars test
 * works one restored instance through steps whose order matters. The last test builds a server
 * world through SavedDataFiles and checks that two raid data files keep their fields across a load
 * and a save.
 */
package com.alsavia.anotherscape.arena;

import static com.alsavia.anotherscape.SavedDataFiles.UUID_A;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.SavedDataFiles;
import com.alsavia.anotherscape.arena.CorruptedGauntletPlan.RoomType;
import com.alsavia.anotherscape.arena.ToaInvocations.Option;
import com.alsavia.anotherscape.arena.ToaRaidRules.ToaUnique;
import com.alsavia.anotherscape.arena.TzHaarWavePlan.Challenge;
import com.alsavia.anotherscape.arena.TzHaarWavePlan.WaveMonster;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArenaRulesTest {
	@Test
	void raidEntryProgressAndInstanceRules() {
		// The predicate marks taken instances: with 0 and 1 taken the first free one is 2, and
		// when every index is taken the result is empty rather than an index.
		assertEquals(OptionalInt.of(2), RaidInstancePolicy.firstAvailable(i -> i < 2));
		assertEquals(OptionalInt.empty(), RaidInstancePolicy.firstAvailable(i -> true));
		// Instance 5 lies outside the valid range while 0 is inside it.
		assertFalse(RaidInstancePolicy.isValid(5));
		assertTrue(RaidInstancePolicy.isValid(0));
		// Continuing keeps the given wave, 12, and not continuing starts at 1; a wave of 0 throws
		// even when not continuing.
		assertEquals(12, WaveStartPolicy.startingWave(12, true));
		assertEquals(1, WaveStartPolicy.startingWave(12, false));
		assertThrows(IllegalArgumentException.class, () -> WaveStartPolicy.startingWave(0, false));
		// Toa's scaling at 12 must equal the shared raid scaling at 8, and a negative base health
		// still gives at least 1.
		assertEquals(RaidHealthScaling.multiplier(8), ToaHealthScaling.multiplier(12));
		assertEquals(1F, ToaHealthScaling.scaledHealth(-5F, 1));
		// With the first flag false, entry turns on the last argument: 17 passes and 16 fails with
		// 17 and 18 unchanged; with it true, all zeros pass.
		assertTrue(CoxRaidProgression.canEnterOlm(false, 17, 18, 17));
		assertFalse(CoxRaidProgression.canEnterOlm(false, 17, 18, 16));
		assertTrue(CoxRaidProgression.canEnterOlm(true, 0, 0, 0));
		// The results fit rounding down to a multiple of 6 and clamping to 0..18: -4 gives 0, 5
		// gives 0, 6 gives 6, 13 gives 12, 18 gives 18 and 25 gives 18.
		assertEquals(List.of(0, 0, 6, 12, 18, 18), List.of(-4, 5, 6, 13, 18, 25).stream()
				.map(CoxRaidProgression::unlockedFloorStart).toList());
		// The briefings stand in stage order, Olm's last.
		assertTrue(CoxRoomGuidance.forStage(CoxRaidProgression.OLM_STAGE).objective().contains("Olm's head"));
		// The same two numbers pair for RED but not for GREEN, so the colour takes part in the
		// match.
		assertTrue(CoxJewelledCrabPlan.isPairing(CoxJewelledCrabPlan.Color.RED, 3340, 5367));
		assertFalse(CoxJewelledCrabPlan.isPairing(CoxJewelledCrabPlan.Color.GREEN, 3340, 5367));
		// With 1.0 and 0.8 around it, the middle value resets at 0.59 but not at 0.6; with 1.5 and
		// 0.6, a middle 0.6 does not reset.
		assertFalse(CoxVanguardHealth.shouldReset(1.0, 0.6, 0.8));
		assertTrue(CoxVanguardHealth.shouldReset(1.0, 0.59, 0.8));
		assertFalse(CoxVanguardHealth.shouldReset(1.5, 0.6, 0.6));
		// 80 health taking 41 against a 100 maximum leaves (80 - 41) / 100 = 0.39; negative damage
		// counts as none and leaves 0.8; a NaN maximum gives 0 rather than NaN.
		assertEquals(0.39, CoxVanguardHealth.fractionAfterDamage(80F, 100F, 41F), 1e-9);
		assertEquals(0.8, CoxVanguardHealth.fractionAfterDamage(80F, 100F, -5F), 1e-9);
		assertEquals(0.0, CoxVanguardHealth.fractionAfterDamage(80F, Float.NaN, 1F));
		// The second argument at 63 or 64 alone gives no rescue, but 62.9 does, and so does the
		// fourth at 10.5 or the eleventh false.
		assertTrue(TobNylocasRoomWatchdog.needsRescue(1, 62.9, 1, 2, 2, 0, 0, 10, 10, 64, true, false));
		assertFalse(TobNylocasRoomWatchdog.needsRescue(1, 63, 1, 2, 2, 0, 0, 10, 10, 64, true, false));
		assertTrue(TobNylocasRoomWatchdog.needsRescue(1, 64, 1, 10.5, 2, 0, 0, 10, 10, 64, true, false));
		assertTrue(TobNylocasRoomWatchdog.needsRescue(1, 64, 1, 2, 2, 0, 0, 10, 10, 64, false, false));
	}

	@Test
	void toaInvocationGroupsAreExclusiveAndSumToTheRaidLevel() {
		// Toggling works on a bit mask: SOFTCORE and HARDCORE sit in one exclusive group, so
		// turning HARDCORE on replaces SOFTCORE, and toggling an enabled option clears it back to
		// 0.
		int softcore = ToaInvocations.toggle(0, Option.SOFTCORE);
		assertEquals(Option.HARDCORE.bit(), ToaInvocations.toggle(softcore, Option.HARDCORE));
		assertEquals(0, ToaInvocations.toggle(softcore, Option.SOFTCORE));
		// SOFTCORE, PATHFINDER and DEADLY_PRAYERS together sum to raid level 75, give path level 2
		// and allow 3 attempts.
		int mask = ToaInvocations.toggle(ToaInvocations.toggle(softcore, Option.PATHFINDER), Option.DEADLY_PRAYERS);
		assertEquals(75, ToaInvocations.raidLevel(mask));
		assertEquals(2, ToaInvocations.pathLevel(mask));
		assertEquals(3, ToaInvocations.attempts(mask));
		// A mask with no options leaves attempts unlimited, given as Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, ToaInvocations.attempts(0));
		// -1 sets every bit, yet TRY_AGAIN must still read as not enabled.
		assertFalse(ToaInvocations.enabled(-1, Option.TRY_AGAIN));
		// Scabaras progress depends on which trials are set: MEMORY with LIGHTS is stage 1, MEMORY
		// with OBELISK stage 2, MATCHING with OBELISK stage 0, and NUMBER, LIGHTS and MATCHING
		// together complete it.
		assertEquals(1, ToaChallengeRules.scabarasStage(ToaChallengeRules.MEMORY_TRIAL | ToaChallengeRules.LIGHTS_TRIAL));
		assertEquals(2, ToaChallengeRules.scabarasStage(ToaChallengeRules.MEMORY_TRIAL | ToaChallengeRules.OBELISK_TRIAL));
		assertTrue(ToaChallengeRules.scabarasComplete(ToaChallengeRules.NUMBER_TRIAL | ToaChallengeRules.LIGHTS_TRIAL
				| ToaChallengeRules.MATCHING_TRIAL));
		assertEquals(0, ToaChallengeRules.scabarasStage(ToaChallengeRules.MATCHING_TRIAL | ToaChallengeRules.OBELISK_TRIAL));
		// The same NUMBER trial opens the passage with 1 as the second argument but not with 0.
		assertTrue(ToaChallengeRules.scabarasPassageOpen(ToaChallengeRules.NUMBER_TRIAL, 1));
		assertFalse(ToaChallengeRules.scabarasPassageOpen(ToaChallengeRules.NUMBER_TRIAL, 0));
		// Apmeken completes only once the second count reaches the first: 19 of 20 fails and 20 of
		// 20 passes.
		assertFalse(ToaChallengeRules.apmekenComplete(20, 19));
		assertTrue(ToaChallengeRules.apmekenComplete(20, 20));
		// Weights 10, 20 and 30 give running totals 10, 30 and 60: a roll of 25 falls in the
		// second band, a roll past 60 lands on the last index, a negative roll on the first, and
		// no weights give -1.
		assertEquals(1, ToaRaceRewards.weightedIndex(new int[] {10, 20, 30}, 25));
		assertEquals(2, ToaRaceRewards.weightedIndex(new int[] {10, 20, 30}, 99));
		assertEquals(0, ToaRaceRewards.weightedIndex(new int[] {10, 20, 30}, -7));
		assertEquals(-1, ToaRaceRewards.weightedIndex(new int[0], 1));
	}

	@Test
	void toaScalingPointsAndUniques() {
		// Stat scaling goes from 2.2 at level 300 to 3.4 at 900, damage scaling is 2.5 at 600, and
		// path scaling runs from 1.0 at 0 to 1.33 at 9.
		assertEquals(2.2, ToaRaidRules.statMultiplier(300), 1e-9);
		assertEquals(3.4, ToaRaidRules.statMultiplier(900), 1e-9);
		assertEquals(2.5, ToaRaidRules.damageMultiplier(600), 1e-9);
		assertEquals(1.0, ToaRaidRules.pathMultiplier(0), 1e-9);
		assertEquals(1.33, ToaRaidRules.pathMultiplier(9), 1e-9);
		// Room points stop at 20,000, so 19,000 plus 5,000 gives 20,000 and not 24,000; totals
		// stop at 64,000 even where two Integer.MAX_VALUE values would overflow; a negative start
		// counts as 0.
		assertEquals(20_000, ToaRaidRules.addRoomPoints(19_000, 5_000));
		assertEquals(64_000, ToaRaidRules.addTotalPoints(Integer.MAX_VALUE, Integer.MAX_VALUE));
		assertEquals(10, ToaRaidRules.addRoomPoints(-5, 10));
		assertEquals(2_400, ToaRaidRules.mvpBonus(12));
		// The cases fit losing 20% but at least 1,000, never below 0: 8,000 gives 6,400, 3,000
		// gives 2,000 and 500 gives 0.
		assertEquals(6_400, ToaRaidRules.afterDeath(8_000));
		assertEquals(2_000, ToaRaidRules.afterDeath(3_000));
		assertEquals(0, ToaRaidRules.afterDeath(500));
		assertEquals(0, ToaRaidRules.lootPoints(4_000));
		// Reward raid level 400 scales to 340, and 600 scales to 350 + 170 / 6, about 378.3.
		assertEquals(340.0, ToaRaidRules.scaledRewardRaidLevel(400), 1e-9);
		assertEquals(350.0 + 170.0 / 6.0, ToaRaidRules.scaledRewardRaidLevel(600), 1e-9);
		// 30,000 points at level 300 give 30,000 / 4,500 / 100, about 0.0667, while a very large
		// total is capped at 0.55.
		assertEquals(30_000 / 4_500.0 / 100.0, ToaRaidRules.uniqueChance(30_000, 300), 1e-9);
		assertEquals(0.55, ToaRaidRules.uniqueChance(10_000_000, 300), 1e-9);
		// Only the last two weights move with raid level: 70 and 70 at 300, 60 and 60 at 350, 40
		// and 45 at 425, 30 and 35 at 550; the first five stay 10, 20, 20, 20, 30.
		assertArrayEquals(new int[] {10, 20, 20, 20, 30, 40, 45}, ToaRaidRules.uniqueWeights(425));
		assertArrayEquals(new int[] {10, 20, 20, 20, 30, 30, 35}, ToaRaidRules.uniqueWeights(550));
		assertArrayEquals(new int[] {10, 20, 20, 20, 30, 60, 60}, ToaRaidRules.uniqueWeights(350));
		assertArrayEquals(new int[] {10, 20, 20, 20, 30, 70, 70}, ToaRaidRules.uniqueWeights(300));
		// With the first argument 0, rolls 9 and 10 fall on either side of the first band's edge,
		// 169 reaches OSMUMTENS_FANG and a negative roll gives LIGHTBEARER.
		assertEquals(ToaUnique.TUMEKENS_SHADOW, ToaRaidRules.selectUnique(0, 9));
		assertEquals(ToaUnique.MASORI_MASK, ToaRaidRules.selectUnique(0, 10));
		assertEquals(ToaUnique.OSMUMTENS_FANG, ToaRaidRules.selectUnique(0, 169));
		assertEquals(ToaUnique.LIGHTBEARER, ToaRaidRules.selectUnique(0, -1));
		// Presets cycle, so the one after EXPERT wraps to ENTRY.
		assertEquals(ToaRaidRules.Preset.ENTRY, ToaRaidRules.Preset.EXPERT.next());
	}

	@Test
	void waveRostersAndTheirBounds() {
		// Inferno wave 1 is three JAL_NIB and a JAL_MEJRAH; wave 6 adds a second JAL_MEJRAH and a
		// JAL_AK; wave 8 also has six; wave 66 is three JAL_NIB with two JAL_ZEK; wave 69 is
		// TZKAL_ZUK alone.
		assertEquals(List.of(WaveMonster.JAL_NIB, WaveMonster.JAL_NIB, WaveMonster.JAL_NIB, WaveMonster.JAL_MEJRAH),
				TzHaarWavePlan.wave(Challenge.INFERNO, 1));
		assertEquals(List.of(WaveMonster.JAL_NIB, WaveMonster.JAL_NIB, WaveMonster.JAL_NIB, WaveMonster.JAL_MEJRAH,
				WaveMonster.JAL_MEJRAH, WaveMonster.JAL_AK), TzHaarWavePlan.wave(Challenge.INFERNO, 6));
		assertEquals(6, TzHaarWavePlan.wave(Challenge.INFERNO, 8).size());
		assertEquals(List.of(WaveMonster.JAL_NIB, WaveMonster.JAL_NIB, WaveMonster.JAL_NIB, WaveMonster.JAL_ZEK,
				WaveMonster.JAL_ZEK), TzHaarWavePlan.wave(Challenge.INFERNO, 66));
		assertEquals(List.of(WaveMonster.TZKAL_ZUK), TzHaarWavePlan.wave(Challenge.INFERNO, 69));
		// With the flag true, Inferno starts at 69, the wave holding TZKAL_ZUK.
		assertEquals(69, TzHaarWavePlan.startingWave(Challenge.INFERNO, true));
		assertThrows(IllegalArgumentException.class, () -> TzHaarWavePlan.wave(Challenge.FIGHT_CAVES, 2));
		// Jad healer counts are 4 in Fight Caves wave 1, 5 at Inferno 67, 3 at 69 and none at 66.
		assertEquals(4, TzHaarSupportPlan.jadHealerCount(Challenge.FIGHT_CAVES, 1));
		assertEquals(5, TzHaarSupportPlan.jadHealerCount(Challenge.INFERNO, 67));
		assertEquals(3, TzHaarSupportPlan.jadHealerCount(Challenge.INFERNO, 69));
		assertEquals(0, TzHaarSupportPlan.jadHealerCount(Challenge.INFERNO, 66));
		// 50 of 100 health calls for healers, while a 0 maximum never does.
		assertTrue(TzHaarSupportPlan.shouldSpawnJadHealers(50F, 100F, false));
		assertFalse(TzHaarSupportPlan.shouldSpawnJadHealers(0F, 0F, false));
		// Going from 605 to 598 pauses the sets, but from 598 to 590 does not.
		assertTrue(TzHaarSupportPlan.shouldPauseZukSets(605F, 598F));
		assertFalse(TzHaarSupportPlan.shouldPauseZukSets(598F, 590F));
		assertFalse(TzHaarSupportPlan.shouldSpawnZukJad(500F, 470F, true));
		// 10 pillar health taking 15 floors at 0, and negative damage leaves the 10 unchanged.
		assertEquals(0, TzHaarSupportPlan.damagePillar(10, 15));
		assertEquals(10, TzHaarSupportPlan.damagePillar(10, -15));
		// Colosseum wave 1 opens with four monsters, wave 12 is SOL_HEREDIT alone with an empty
		// second list, and waves 0 and 13 throw.
		ColosseumWavePlan.Wave first = ColosseumWavePlan.wave(1);
		assertEquals(List.of(ColosseumWavePlan.Monster.FREMENNIK_ARCHER, ColosseumWavePlan.Monster.FREMENNIK_SEER,
				ColosseumWavePlan.Monster.FREMENNIK_BERSERKER, ColosseumWavePlan.Monster.SERPENT_SHAMAN), first.initial());
		assertEquals(new ColosseumWavePlan.Wave(List.of(ColosseumWavePlan.Monster.SOL_HEREDIT), List.of()),
				ColosseumWavePlan.wave(12));
		assertThrows(IllegalArgumentException.class, () -> ColosseumWavePlan.wave(13));
		assertThrows(IllegalArgumentException.class, () -> ColosseumWavePlan.wave(0));
	}

	@Test
	void gauntletLayoutIsSeededAndPlacesItsFixedRooms() {
		CorruptedGauntletPlan.Layout layout = CorruptedGauntletPlan.generate(42L);
		assertEquals(layout, CorruptedGauntletPlan.generate(42L));
		// With seed 42, the START room sits at (4, 3) beside BOSS at (3, 3).
		assertEquals(RoomType.START, layout.room(4, 3).type());
		assertEquals(RoomType.BOSS, layout.room(3, 3).type());
		// Each demi boss room appears once, on the outer ring: row or column 0 or 6.
		for (RoomType demi : List.of(RoomType.DEMI_BEAR, RoomType.DEMI_DRAGON, RoomType.DEMI_DARK_BEAST)) {
			assertEquals(1, layout.count(demi));
			CorruptedGauntletPlan.Room room = layout.rooms().stream().filter(r -> r.type() == demi).findFirst().orElseThrow();
			assertTrue(room.row() == 0 || room.row() == 6 || room.column() == 0 || room.column() == 6);
		}
		// Other room kinds are checked only against minimum counts.
		assertTrue(layout.count(RoomType.ORE) >= 3 && layout.count(RoomType.GRYM) >= 2
				&& layout.count(RoomType.MIXED_RESOURCES) >= 4 && layout.count(RoomType.STRONG_MONSTER) >= 3);
		// Row 7 is outside the grid and throws.
		assertThrows(IllegalArgumentException.class, () -> layout.room(7, 0));
		// The results fit 10,000 minus the first argument, floored at 0: 4,000 gives 6,000, 1,000
		// gives 9,000 and 100,000 gives 0.
		assertEquals(6_000, CorruptedGauntletPlan.remainingTicks(4_000, 1_000));
		assertEquals(9_000, CorruptedGauntletPlan.remainingTicks(1_000, 4_000));
		assertEquals(0, CorruptedGauntletPlan.remainingTicks(100_000, 0));
		// The multiplier falls as the argument grows: 1.0 at 2, 0.8125 at 3, 0.625 at 6 and 0.5 at
		// 12.
		assertEquals(List.of(1.0F, 0.8125F, 0.625F, 0.5F), List.of(2, 3, 6, 12).stream()
				.map(CorruptedGauntletPlan::hunllefDamageMultiplier).toList());
	}

	@Test
	void nylocasPillarsRewardChestsAndLids() {
		// Restoring clamps each stored value to 0..200 and fills missing pillars with 200, so {-5,
		// 300} gives {0, 200, 200, 200}.
		TobNylocasPillars pillars = TobNylocasPillars.restore(new int[] {-5, 300});
		assertArrayEquals(new int[] {0, 200, 200, 200}, pillars.snapshot());
		assertEquals(3, pillars.nextStanding(-1));
		// Damage answers true only when it brings a standing pillar down: pillar 0 is already at
		// 0, zero damage does nothing, 201 topples pillar 1, and a later hit on that fallen pillar
		// gives false.
		assertFalse(pillars.damage(0, 10));
		assertFalse(pillars.damage(1, 0));
		assertTrue(pillars.damage(1, 201));
		assertFalse(pillars.damage(1, 5));
		pillars.snapshot()[2] = 0;
		assertEquals(2, pillars.nextStanding(1));
		// A null save restores four full pillars.
		assertArrayEquals(new int[] {200, 200, 200, 200}, TobNylocasPillars.restore(null).snapshot());
		// 3228, 4328 maps to the chest at 3226, 4330 in slot 3, while 3229, 4328 maps to none.
		assertEquals(new TobRewardRoom.ChestPosition(3226, 4330, 3), TobRewardRoom.chestAt(3228, 4328));
		assertEquals(null, TobRewardRoom.chestAt(3229, 4328));
		// Chest slot 5 is out of range and throws.
		assertThrows(IllegalArgumentException.class, () -> TobRewardRoom.playerChest(5));
		// At 3242, 4322 only SMALL_CHEST_OBJECT_ID counts as a monumental chest source, not
		// MONUMENTAL_CHEST_OBJECT_ID.
		assertTrue(TobRewardRoom.isMonumentalChestSource(TobRewardRoom.SMALL_CHEST_OBJECT_ID, 3242, 4322));
		assertFalse(TobRewardRoom.isMonumentalChestSource(TobRewardRoom.MONUMENTAL_CHEST_OBJECT_ID, 3242, 4322));
		// Neighbouring positions give slots 0 and 1, 3680, 5141 is the sarcophagus, and 3676, 5140
		// gives null.
		assertEquals(0, ToaRewardRoom.targetAt(3673, 5140).slot());
		assertEquals(1, ToaRewardRoom.targetAt(3673, 5141).slot());
		assertTrue(ToaRewardRoom.targetAt(3680, 5141).sarcophagus());
		assertEquals(null, ToaRewardRoom.targetAt(3676, 5140));
		assertEquals(ToaRewardRoom.removedSarcophagusChest(), ToaRewardRoom.rewardMarkerAnchor(ToaRewardRoom.sarcophagus()));
		// The lid opens over ticks 0..8, stays open to 38 and is shut by 48; 0.15625 at tick 2
		// fits the curve 3t² - 2t³ at t = 2 / 8 rather than a straight line.
		assertEquals(List.of(0F, 0.15625F, 0.5F, 1F, 1F, 0.5F, 0F), List.of(-1F, 2F, 4F, 8F, 38F, 43F, 48F).stream()
				.map(ToaRewardRoom::lidOpenness).toList());
		// Crondis spears: rows stagger by (y mod 5) * 9 ticks over a 72-tick thrust cycle.
		assertEquals(List.of(6F, 3F, 0F, 3F, 6F), List.of(0.0, 17.0, 30.0, 47.0, 60.0).stream()
				.map(time -> ToaCrondisPuzzle.spearRetraction(time, 5)).toList());
		// Row 1, staggered by 1 × 9 ticks, reaches 0 at time 21, nine ticks before row 5 does at
		// 30.
		assertEquals(0F, ToaCrondisPuzzle.spearRetraction(21.0, 1));
		// At time 30 a box from -1 to 1 is struck but one from 4.5 to 5 is not; with the third
		// argument 2 a box at -4.4 is struck; at time 0 nothing is.
		assertTrue(ToaCrondisPuzzle.spearIntersects(30, 0, 0, 0, 0, -1, -0.5, 1, 0.5));
		assertFalse(ToaCrondisPuzzle.spearIntersects(30, 0, 0, 0, 0, 4.5, -0.5, 5, 0.5));
		assertTrue(ToaCrondisPuzzle.spearIntersects(30, 0, 2, 0, 0, -4.4, -0.5, -4, 0.5));
		assertFalse(ToaCrondisPuzzle.spearIntersects(0, 0, 0, 0, 0, -1, -0.5, 1, 0.5));
		// Acceptance depends on the first argument and the position together: 2 at 3931, 5255 is
		// accepted, 1 at 3926, 5250 and 0 at 3932, 5250 are not.
		assertTrue(ToaCrondisPuzzle.acceptsWaterSource(2, 3931, 5255));
		assertFalse(ToaCrondisPuzzle.acceptsWaterSource(1, 3926, 5250));
		assertFalse(ToaCrondisPuzzle.acceptsWaterSource(0, 3932, 5250));
	}

	@Test
	void finaleAndSpecialRoomThresholds() {
		// Counts -2 and 1 both give 7, 3 gives 12, and 5 and 9 both give 18.
		assertEquals(List.of(7, 7, 12, 18, 18), List.of(-2, 1, 3, 5, 9).stream().map(TobFinalEncounterPlan::xarpusExhumedCount).toList());
		// The interval shortens from 76 ticks at 1 to 27 at 5.
		assertEquals(76, TobFinalEncounterPlan.xarpusExhumedIntervalTicks(1));
		assertEquals(27, TobFinalEncounterPlan.xarpusExhumedIntervalTicks(5));
		// 1,000 over 4 is 250, and one return heals 250 / 15, about 16.67.
		assertEquals(250F / 15F, TobFinalEncounterPlan.xarpusHealPerReturn(1_000F, 4), 1e-4);
		assertEquals(0.45F, TobFinalEncounterPlan.xarpusFeedingFlightSpeed(3));
		assertEquals(2F, TobFinalEncounterPlan.xarpusFeedingFlightSpeed(24));
		// The check accepts -1.5, 0.75, 1.49 but rejects 1.5 in the first place or -0.3 in the
		// second with the rest at 0.
		assertTrue(TobFinalEncounterPlan.xarpusBlocksExhumed(-1.5, 0.75, 1.49));
		assertFalse(TobFinalEncounterPlan.xarpusBlocksExhumed(1.5, 0, 0));
		assertFalse(TobFinalEncounterPlan.xarpusBlocksExhumed(0, -0.3, 0));
		// From quadrant 0, rotations 0, 1 and 2 give 1, 2 and 3, and -1 also gives 3.
		assertEquals(List.of(1, 2, 3, 3), List.of(0L, 1L, 2L, -1L).stream()
				.map(rotation -> TobFinalEncounterPlan.nextStareQuadrant(0, rotation)).toList());
		assertEquals(90F, TobFinalEncounterPlan.xarpusStareYaw(-1));
		assertTrue(TobFinalEncounterPlan.xarpusInStareSector(0, 1, -1));
		assertTrue(TobFinalEncounterPlan.xarpusInStareSector(1, 1, -1));
		assertFalse(TobFinalEncounterPlan.xarpusInStareSector(2, 1, -1));
		assertFalse(TobFinalEncounterPlan.xarpusInStareSector(3, 0, 0));
		// 20 of 100 health starts the stare, while a 0 maximum never does.
		assertTrue(TobFinalEncounterPlan.xarpusShouldStare(20F, 100F));
		assertFalse(TobFinalEncounterPlan.xarpusShouldStare(0F, 0F));
		// With no style the cap is unlimited when the flag is set and 0 otherwise; melee caps at
		// 10.
		assertEquals(Float.MAX_VALUE, TobFinalEncounterPlan.verzikPhaseOneDamageCap(null, true));
		assertEquals(0F, TobFinalEncounterPlan.verzikPhaseOneDamageCap(null, false));
		assertEquals(10F, TobFinalEncounterPlan.verzikPhaseOneDamageCap("melee", false));
		assertFalse(TobFinalEncounterPlan.verzikDawnbringerRequirementMet(0, 5));
		// Without the flag, 5 damage becomes 4 and 0.5 becomes 0; with it, the full 20 goes
		// through.
		assertEquals(4F, TobFinalEncounterPlan.verzikPhaseOneDamageAfterSpecialGate(5F, 20F, false));
		assertEquals(0F, TobFinalEncounterPlan.verzikPhaseOneDamageAfterSpecialGate(0.5F, 20F, false));
		assertEquals(20F, TobFinalEncounterPlan.verzikPhaseOneDamageAfterSpecialGate(5F, 20F, true));
		assertThrows(IllegalArgumentException.class, () -> TobFinalEncounterPlan.verzikSpawnX(4));
		// Progress fits (130 - 100) / 60 = 0.5 and stays 0 before 100.
		assertEquals(0.5, TobFinalEncounterPlan.verzikDescentProgress(130, 100), 1e-9);
		assertEquals(0.0, TobFinalEncounterPlan.verzikDescentProgress(90, 100), 1e-9);
		// Fuel fits adding 100 to a floor of 0 and capping at 600: 550 gives 600 and -40 gives
		// 100.
		assertEquals(600, CoxSpecialRoomPlan.addIceFuel(550));
		assertEquals(100, CoxSpecialRoomPlan.addIceFuel(-40));
		assertEquals(2, CoxSpecialRoomPlan.thawGain(0b10110));
		// Thaw stops at 400 even with every brazier lit, so 398 reaches 400.
		assertEquals(400, CoxSpecialRoomPlan.advanceThaw(398, CoxSpecialRoomPlan.fullBrazierMask()));
		assertTrue(CoxSpecialRoomPlan.shouldGroundVespula(40F, 200F));
		// The tree is sought below half health, at 49 of 100 but not 50, and not when the third
		// argument is true.
		assertFalse(CoxSpecialRoomPlan.shouldMuttadileSeekTree(50F, 100F, false, true));
		assertTrue(CoxSpecialRoomPlan.shouldMuttadileSeekTree(49F, 100F, false, true));
		assertFalse(CoxSpecialRoomPlan.shouldMuttadileSeekTree(10F, 100F, true, true));
		// The tree heals 40 of the 100 maximum, so 30 becomes 70 and 90 caps at 100.
		assertEquals(70F, CoxSpecialRoomPlan.muttadileHealthAfterTree(30F, 100F), 1e-5);
		assertEquals(100F, CoxSpecialRoomPlan.muttadileHealthAfterTree(90F, 100F), 1e-5);
		assertFalse(CoxSpecialRoomPlan.muttadileRoomComplete(false, false, false));
		// Paired arenas share one exit; echo_cerberus has no outside exit of its own, yet forBoss
		// gives it cerberus_lair's placement.
		assertEquals(BossRoomExitPlacement.outside("dagannoth_prime_arena"), BossRoomExitPlacement.outside("dagannoth_supreme_arena"));
		assertEquals(BossRoomExitPlacement.outside("callisto_arena"), BossRoomExitPlacement.outside("vetion_arena"));
		assertEquals(null, BossRoomExitPlacement.outside("echo_cerberus"));
		assertEquals(BossRoomExitPlacement.forBoss("cerberus_lair"), BossRoomExitPlacement.forBoss("echo_cerberus"));
	}

	@Test
	void thievingChestsAndTroughAnswerOnEveryBlockOfTheirTileAndNowhereElse() {
		// Room 7's target tiles turn each chest's source tile into world x and z.
		com.alsavia.anotherscape.world.osrs.CoxRaidLayout.Room room = com.alsavia.anotherscape.world.osrs.CoxRaidLayout.room(7);
		List<CoxThievingChestPlan.Tile> chests = CoxThievingChestPlan.chests();
		for (int index = 0; index < chests.size(); index++) {
			int x = room.targetTileX(chests.get(index).x(), chests.get(index).y());
			int z = room.targetTileZ(chests.get(index).x(), chests.get(index).y());
			// A chest answers on its base block at y 21 and at x + 2, y 26, z + 2, but not at x -
			// 1, and no chest tile is also a trough.
			assertEquals(index, CoxThievingChestPlan.indexAt(new net.minecraft.core.BlockPos(x, 21, z)));
			assertEquals(index, CoxThievingChestPlan.indexAt(new net.minecraft.core.BlockPos(x + 2, 26, z + 2)));
			assertEquals(-1, CoxThievingChestPlan.indexAt(new net.minecraft.core.BlockPos(x - 1, 21, z)));
			assertFalse(CoxThievingTroughPlan.contains(new net.minecraft.core.BlockPos(x, 21, z)));
		}
		// The trough tile 3319, 5395 answers at x + 1, y 22, z + 2 and belongs to no chest.
		int troughX = room.targetTileX(3319, 5395);
		int troughZ = room.targetTileZ(3319, 5395);
		assertTrue(CoxThievingTroughPlan.contains(new net.minecraft.core.BlockPos(troughX + 1, 22, troughZ + 2)));
		assertEquals(-1, CoxThievingChestPlan.indexAt(new net.minecraft.core.BlockPos(troughX, 21, troughZ)));
		// One block past the room's minimum x is outside it, so it gives no chest tile and no
		// trough.
		net.minecraft.core.BlockPos outside = new net.minecraft.core.BlockPos(room.targetMinX() - 1, 21, room.targetMinZ());
		assertEquals(null, CoxThievingChestPlan.tileAt(outside));
		assertFalse(CoxThievingTroughPlan.contains(outside));
	}

	@Test
	void raidExitsAndEchoBossesFindTheirRaids() {
		// Each exit answers on exact tiles only: a step off in x, y or both fails.
		assertTrue(RaidExitRoutes.isCoxExitStairs(3279, 5187));
		assertFalse(RaidExitRoutes.isCoxExitStairs(3280, 5184));
		assertFalse(RaidExitRoutes.isCoxExitStairs(3278, 5188));
		assertTrue(RaidExitRoutes.isCoxRewardExitStairs(3232, 5757));
		assertFalse(RaidExitRoutes.isCoxRewardExitStairs(3231, 5758));
		assertFalse(RaidExitRoutes.isCoxRewardExitStairs(3233, 5754));
		assertTrue(RaidExitRoutes.isTobRewardPortal(3245, 4316));
		assertFalse(RaidExitRoutes.isTobRewardPortal(3244, 4315));
		// NEX has no exterior route and throws.
		assertThrows(IllegalArgumentException.class, () -> RaidExitRoutes.exteriorFor(RaidDestination.NEX));
		// Raid-only echoes are found through the destination's raid id and lead back to it.
		assertEquals("echo_corrupted_hunllef", LeagueEchoBossCatalog.forNormalRaid(RaidDestination.CORRUPTED_GAUNTLET).orElseThrow().id());
		// CHAMBERS_OF_XERIC has no raid-only echo, and a null raid gives empty.
		assertTrue(LeagueEchoBossCatalog.forNormalRaid(RaidDestination.CHAMBERS_OF_XERIC).isEmpty());
		assertTrue(LeagueEchoBossCatalog.forNormalRaid(null).isEmpty());
		// Every entry must lead back: one with no raid id needs a boss location, and one with a
		// raid id must resolve to a destination.
		for (LeagueEchoBossCatalog.Entry entry : LeagueEchoBossCatalog.ENTRIES) {
			assertTrue(entry.normalRaidId() == null ? entry.normalBossLocationId() != null : entry.normalRaid() != null, entry.id());
		}
		assertEquals(RaidDestination.FORTIS_COLOSSEUM, LeagueEchoBossCatalog.byId("echo_sol_heredit").orElseThrow().normalRaid());
		assertTrue(LeagueEchoBossCatalog.forNormalBossLocation(null).isEmpty());
		// Echoes are also found by boss location and by NPC id, so dagannoth_rex leads to
		// echo_dagannoth_kings.
		assertEquals("echo_cerberus", LeagueEchoBossCatalog.forNormalBossLocation("cerberus_lair").orElseThrow().id());
		assertEquals("echo_dagannoth_kings", LeagueEchoBossCatalog.forNormalNpc("dagannoth_rex").orElseThrow().id());
	}

	/**
	 * Raid placements and a Cox run go through the same delete, mark dirty, save and compare cycle
	 * as the other saved data; the run's slot maps use string keys.
	 */
	@Test
	void storedRunsAndPlacementsSurviveLoadAndSave(@TempDir Path root) throws Exception {
		Map<String, String> stored = Map.of(
				"anotherscape_raid_placements", "{Placements:[{RaidId:\"cox\",Dimension:\"minecraft:overworld\",X:1,Y:2,Z:3,SavedSchematic:1b}]}",
				"anotherscape_cox_run", "{Run:" + UUID_A + ",SpawnedSlots:{\"1\":3},DefeatedSlots:{\"2\":1},LegacyRoster:1b}");
		MinecraftServer server = SavedDataFiles.world(root, stored);
		// RaidPlacementSavedData takes the server while CoxRaidRunSavedData takes the overworld,
		// and both load before assertSavedBack deletes their files.
		SavedDataFiles.assertSavedBack(server, stored, RaidPlacementSavedData.get(server), CoxRaidRunSavedData.get(server.overworld()));
	}
}
