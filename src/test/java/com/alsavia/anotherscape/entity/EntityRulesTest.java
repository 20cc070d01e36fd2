/*
 * Checks sailing, boat, cannonball and boss rules as plain functions of numbers. SailingCourseRun
 * is the one stateful piece. It is built with a start tick and position, then fed later ticks and
 * positions through advance, which returns one Step per call. After a finish or a jump, the next
 * call also reports INVALID. The other tests call static rule methods with edge inputs, such as
 * negative, zero or out-of-range values, to pin down how each clamps, wraps or falls back.
 */
package com.alsavia.anotherscape.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.entity.SailingCourseRun.Step;
import com.alsavia.anotherscape.entity.ZulrahRotation.Style;
import java.util.List;
import org.junit.jupiter.api.Test;

class EntityRulesTest {
	/**
	 * A three-point course; in the runs below normal movement changes only the first position
	 * number, while the other two stay at 51 and 1.5.
	 */
	private static final SailingCourseCatalog.Course COURSE = new SailingCourseCatalog.Course("test", "Test", 1, 10, 1,
			"none", 60, 30, List.of(new SailingCourseCatalog.Point(3222, 3218), new SailingCourseCatalog.Point(3224, 3218),
			new SailingCourseCatalog.Point(3224, 3216)));

	@Test
	void sailingRunCountsGatesWhileMovingAndEndsOnAnyCheat() {
		SailingCourseRun run = new SailingCourseRun(COURSE, 0, 1.5, 51, 1.5);
		// The first three calls only wait, including a move at tick 0 and a call at tick 1 with
		// the last flag false.
		assertEquals(Step.WAITING, run.advance(0, 2.5, 51, 1.5, true, true));
		assertEquals(Step.WAITING, run.advance(1, 1.5, 51, 1.5, true, false));
		assertEquals(Step.WAITING, run.advance(2, 1.5, 51, 1.5, true, true));
		// Moving to 2.5 and then 3.5 passes a gate each time, and after the second gate the target
		// is the course start again.
		assertEquals(Step.CHECKPOINT, run.advance(3, 2.5, 51, 1.5, true, true));
		assertEquals(Step.CHECKPOINT, run.advance(4, 3.5, 51, 1.5, true, true));
		assertEquals(COURSE.start(), run.target());
		// Coming back to 2.5 finishes the run, and the call after that is INVALID.
		assertEquals(Step.FINISHED, run.advance(5, 2.5, 51, 1.5, true, true));
		assertEquals(Step.INVALID, run.advance(6, 2.0, 51, 1.5, true, true));

		// A run that begins at 11 is INVALID on its first move.
		assertEquals(Step.INVALID, new SailingCourseRun(COURSE, 0, 11.0, 51, 1.5).advance(1, 11.5, 51, 1.5, true, true));
		// A one-tick jump from 1.5 to 10 ends the run, and the next call is INVALID too.
		SailingCourseRun jump = new SailingCourseRun(COURSE, 0, 1.5, 51, 1.5);
		assertEquals(Step.INVALID, jump.advance(1, 10.0, 51, 1.5, true, true));
		assertEquals(Step.INVALID, jump.advance(2, 10.5, 51, 1.5, true, true));
		// A change in the third number, a rise from 51 to 55.5, or a false fifth argument each end
		// a fresh run at once.
		assertEquals(Step.INVALID, new SailingCourseRun(COURSE, 0, 1.5, 51, 1.5).advance(6, 1.5, 51, 2.5, true, true));
		assertEquals(Step.INVALID, new SailingCourseRun(COURSE, 0, 1.5, 51, 1.5).advance(1, 1.5, 55.5, 1.5, true, true));
		assertEquals(Step.INVALID, new SailingCourseRun(COURSE, 0, 1.5, 51, 1.5).advance(1, 2.5, 51, 1.5, false, true));
		SailingCourseRun late = new SailingCourseRun(COURSE, 0, 1.5, 51, 1.5);
		// Every 5 ticks up to tick 1,200 the position swaps between 1.5 and 2.5 with the last flag
		// false; the call at tick 1,205 is INVALID.
		for (long tick = 5; tick <= 1_200; tick += 5) late.advance(tick, 1.5 + (tick / 5 % 2), 51, 1.5, true, false);
		assertEquals(Step.INVALID, late.advance(1_205, 1.5, 51, 1.5, true, false));
	}

	@Test
	void boatBuoyancyAndBossStyleCycles() {
		// The floating height is 0.03 below a surface at 10 for 0.5 and 0.06 below for 3.
		assertEquals(9.97, BoatBuoyancyRules.floatingY(10, 0.5), 1e-9);
		assertEquals(9.94, BoatBuoyancyRules.floatingY(10, 3), 1e-9);
		// A full block below or above that height the speed is ±0.18, and 0.1 below it is 0.035.
		assertEquals(0.18, BoatBuoyancyRules.surfaceVelocity(9.94 - 1, 10, 3), 1e-9);
		assertEquals(0.035, BoatBuoyancyRules.surfaceVelocity(9.94 - 0.1, 10, 3), 1e-9);
		assertEquals(-0.18, BoatBuoyancyRules.surfaceVelocity(12, 10, 3), 1e-9);
		assertTrue(BoatHullRules.isFullyDestroyed(0F));
		assertFalse(BoatHullRules.isFullyDestroyed(0.1F));
		// The indices fit runs of three per style over two styles: counts 1 to 3 give 0, 4 to 6
		// give 1, and 7 comes back to 0.
		assertEquals(List.of(0, 0, 1, 0), List.of(1, 3, 4, 7).stream().map(n -> BossCombatStyleSequence.indexFor(n, 3, 2)).toList());
		// A negative count gives 0, a run length of 0 still cycles (5 over three styles gives 1),
		// and zero styles give -1.
		assertEquals(0, BossCombatStyleSequence.indexFor(-5, 3, 2));
		assertEquals(1, BossCombatStyleSequence.indexFor(5, 0, 3));
		assertEquals(-1, BossCombatStyleSequence.indexFor(5, 3, 0));
		assertEquals(0, SailingKegCatalog.food(0));
		assertEquals(9, SailingKegCatalog.food(12));
		assertEquals(340, SailingKegCatalog.regenerationTicks(7));
		// Dragon incendiary hits for 22 and burns, granite doesn't burn, and an id with no profile
		// returns null.
		CannonballRules.Profile dragon = CannonballRules.profile("dragon_incendiary_cannonball");
		assertEquals(22F, dragon.impactDamage());
		assertTrue(dragon.incendiary());
		assertFalse(CannonballRules.profile("granite_cannonball").incendiary());
		assertNull(CannonballRules.profile("granite_incendiary_cannonball"));
	}

	@Test
	void zulrahRotationsWrapAndJadPhasesAlternate() {
		// Rotation -1 wraps to rotation 3.
		assertEquals(ZulrahRotation.phases(3), ZulrahRotation.phases(-1));
		for (int rotation = 0; rotation < ZulrahRotation.count(); rotation++) {
			// Every rotation opens on the same phase and has exactly one Jad phase.
			assertEquals(ZulrahRotation.phase(0, 0), ZulrahRotation.phase(rotation, 0));
			assertEquals(1, ZulrahRotation.phases(rotation).stream().filter(ZulrahRotation.Phase::jad).count());
		}
		assertEquals(ZulrahRotation.phase(0, 0), ZulrahRotation.phase(4, 10));
		ZulrahRotation.Phase westJad = ZulrahRotation.phase(0, 8);
		assertTrue(westJad.jad());
		// The west Jad phase starts ranged and alternates to magic, and the east one starts magic.
		assertEquals(Style.RANGED, westJad.style(0, false));
		assertEquals(Style.MAGIC, westJad.style(1, false));
		ZulrahRotation.Phase eastJad = ZulrahRotation.phase(2, 9);
		assertEquals(Style.MAGIC, eastJad.style(0, false));
		ZulrahRotation.Phase magma = ZulrahRotation.phase(0, 1);
		// The magma phase turns melee when the flag is true, and its interval for 'A' is 72.
		assertEquals(Style.MELEE, magma.style(0, true));
		assertEquals(72, magma.interval('A'));
		assertEquals(Style.MAGIC, ZulrahRotation.phase(0, 2).style(0, false));
		assertEquals(Style.RANGED, ZulrahRotation.phase(0, 2).style(0, true));
		assertEquals(36, ZulrahRotation.phase(0, 2).interval('A'));
		assertEquals(12, ZulrahRotation.phase(0, 2).interval('S'));
		assertEquals("AAAAAVVVV", ZulrahRotation.phase(0, 0).actions(true));
		// With a zero offset submersion is 0.5 at 9 and at 27 and full at 18; the call at 0 with
		// 0.5 gives 0.
		assertEquals(0.5F, ZulrahRotation.submersion(27, 0F), 1e-6);
		assertEquals(0.5F, ZulrahRotation.submersion(9, 0F), 1e-6);
		assertEquals(1F, ZulrahRotation.submersion(18, 0F), 1e-6);
		assertEquals(0F, ZulrahRotation.submersion(0, 0.5F));
	}

	@Test
	void bossMechanicGeometryAndHealthGates() {
		// Specials unlock as the health fraction falls: none above 0.85, then one more at 0.85,
		// 0.70, 0.55 and 0.40, so 0.56 still gives two.
		assertEquals(List.of(0, 1, 2, 2, 3, 4), List.of(0.86, 0.85, 0.70, 0.56, 0.55, 0.40).stream()
				.map(ZebakEncounterModel::availableSpecials).toList());
		assertTrue(ZebakEncounterModel.enraged(0.25));
		// The first coordinate hits at 1.4 and misses at 1.5; with it at 0, the second misses at
		// 5.9 and 24.5 and hits at 24.6.
		assertTrue(ZebakEncounterModel.waveHits(1.4, 6, 0, 20));
		assertFalse(ZebakEncounterModel.waveHits(1.5, 6, 0, 20));
		assertFalse(ZebakEncounterModel.waveHits(0, 5.9, 0, 20));
		assertFalse(ZebakEncounterModel.waveHits(0, 24.5, 0, 20));
		assertTrue(ZebakEncounterModel.waveHits(0, 24.6, 0, 20));
		// A west front reads 0 at 0 and 47 at 47; side -1 reads 47 at 0, and an east front at 200
		// is held at 0.
		assertEquals(0.0, HueycoatlWaveRules.frontX(HueycoatlWaveRules.WEST, 0, 0, 47), 1e-9);
		assertEquals(47.0, HueycoatlWaveRules.frontX(HueycoatlWaveRules.WEST, 47, 0, 47), 1e-9);
		assertEquals(47.0, HueycoatlWaveRules.frontX(-1, 0, 0, 47), 1e-9);
		assertEquals(0.0, HueycoatlWaveRules.frontX(HueycoatlWaveRules.EAST, 200, 0, 47), 1e-9);
		// After side -1 the next side is west.
		assertEquals(HueycoatlWaveRules.WEST, HueycoatlWaveRules.nextSide(-1));
		assertFalse(HueycoatlWaveRules.hits(10, 10, false));
		assertTrue(HueycoatlWaveRules.hits(11.35, 10, true));
		// Two shield breaks call a soldier and an arcane overlord, and three call none.
		assertArrayEquals(new String[] {"soldier", "arcane"}, KephriEncounterRules.overlordsForShieldBreak(2));
		assertEquals(0, KephriEncounterRules.overlordsForShieldBreak(3).length);
		assertEquals(KephriEncounterRules.DungDirection.EAST, KephriEncounterRules.dungDirection(3, -3));
		assertEquals(KephriEncounterRules.DungDirection.NORTH, KephriEncounterRules.dungDirection(1, -3));
		assertTrue(KephriEncounterRules.isWithinDungArena(3563, 5399));
		assertFalse(KephriEncounterRules.isWithinDungArena(3564, 5399));
		// (0,1) against (0.6,1) counts as facing, (1,0.9) doesn't, and a zero vector never does.
		assertTrue(PvmMechanicRules.facing(0, 1, 0.6, 1));
		assertFalse(PvmMechanicRules.facing(0, 1, 1, 0.9));
		assertFalse(PvmMechanicRules.facing(0, 0, 1, 1));
		// Cover at 5 on the line from 0 to 10 blocks at 0.5 off the line with radius 1, but not at
		// 1.5 off it or when it sits at the far end.
		assertTrue(PvmMechanicRules.behindCover(0, 0, 10, 0, 5, 0.5, 1));
		assertFalse(PvmMechanicRules.behindCover(0, 0, 10, 0, 10, 0, 1));
		assertFalse(PvmMechanicRules.behindCover(0, 0, 10, 0, 5, 1.5, 1));
		// Damage falls off linearly: at 1.5 of a 4.5 radius, 9 × (1 − 1/3) = 6; a negative
		// distance gives the full 9 and the radius itself gives 0.
		assertEquals(6F, PvmMechanicRules.explosionDamage(1.5, 4.5, 9F), 1e-5);
		assertEquals(9F, PvmMechanicRules.explosionDamage(-2, 4.5, 9F), 1e-5);
		assertEquals(0F, PvmMechanicRules.explosionDamage(4.5, 4.5, 9F));
		// The window is half open: from 100 it is open up to 119 and shut at 120.
		assertTrue(PvmMechanicRules.windowOpen(119, 100, 20));
		assertFalse(PvmMechanicRules.windowOpen(120, 100, 20));
		assertEquals(10F, PvmMechanicRules.capNightmareDamage(310, 400, 0, 25));
		assertEquals(0F, PvmMechanicRules.capNightmareDamage(180, 400, 1, 25));
		assertEquals(25F, PvmMechanicRules.capNightmareDamage(10, 400, 3, 25));
		assertEquals(116F, LowernielDrakanMechanicsModel.roundThreeStartingHealth(200));
		assertEquals(90F, LowernielDrakanMechanicsModel.capRoundThreeStartingHealth(90, 200));
		assertEquals(1F, LowernielDrakanMechanicsModel.roundThreeRetreatHealth(2));
		assertEquals(10F, LowernielDrakanMechanicsModel.capIncomingDamageAtRetreat(70, 200, 25));
		assertEquals(0F, LowernielDrakanMechanicsModel.capIncomingDamageAtRetreat(60, 200, 25));
		// Allied damage stops at 60 of 200 but leaves health already at 50 alone, and allied
		// healing stops at the 200 maximum.
		assertEquals(60F, LowernielDrakanMechanicsModel.healthAfterAlliedDamage(61, 200));
		assertEquals(50F, LowernielDrakanMechanicsModel.healthAfterAlliedDamage(50, 200));
		assertEquals(200F, LowernielDrakanMechanicsModel.healthAfterAlliedHealing(190, 200));
		// With both flags true the pick radius becomes 3.75; otherwise a small radius rises to 0.4
		// and a larger one is kept.
		assertEquals(3.75F, NpcInteractionTargeting.resolvePickRadius(0.3F, true, true));
		assertEquals(0.4F, NpcInteractionTargeting.resolvePickRadius(0.3F, false, true));
		assertEquals(0.5F, NpcInteractionTargeting.resolvePickRadius(0.5F, false, true));
		// Named NPCs get fixed heights; unnamed ones are clamped, 5 down to 3.2 and 0 up to 0.2.
		assertEquals(3.6F, NpcSizeProfiles.height("brutal_black_dragon", 1F));
		assertEquals(2.6F, NpcSizeProfiles.height("skeletal_wyvern_2", 1F));
		assertEquals(3.2F, NpcSizeProfiles.height("giant_thing", 5F));
		assertEquals(0.2F, NpcSizeProfiles.height("tiny_thing", 0F));
		// A height of 3.2 gives a span of 7.2, and small heights give at least 1.
		assertEquals(7.2F, NpcSizeProfiles.maxHorizontalSpan(3.2F), 1e-6);
		assertEquals(1F, NpcSizeProfiles.maxHorizontalSpan(0.4F));
	}

	@Test
	void boatKindsFacilityMasksAndShoalRoutes() {
		// A null id and the unknown network id 3 both fall back to a raft.
		assertEquals(SailingBoatKind.RAFT, SailingBoatKind.byId(null));
		assertEquals(SailingBoatKind.SLOOP, SailingBoatKind.byNetworkId(2));
		assertEquals(SailingBoatKind.RAFT, SailingBoatKind.byNetworkId(3));
		// 23 is binary 10111; the persisted mask 7 keeps 4, 2 and 1 and drops 16, the bit the
		// cannon facility reads.
		assertEquals(7, SailingFacility.persistedMask(23));
		assertTrue(SailingFacility.CANNON.installed(16));
		assertFalse(SailingFacility.HELM.installed(16));
		SailingActivityCatalog.Shoal shoal = new SailingActivityCatalog.Shoal("s", "Shoal", "fish", 1, 1, 1, 1, 1, 100,
				List.of(new SailingActivityCatalog.Node(0, 0, 10), new SailingActivityCatalog.Node(3, 4, 10)));
		// Length 10 is twice the 3-4-5 distance between the two nodes, out and back.
		assertEquals(10.0, shoal.length(), 1e-9);
		// At 180 the shoal is an eighth of the way to (3,4); at 660 it is on that node, at 1,260
		// back at (0,0), and at -240 on the midpoint.
		assertEquals(new SailingActivityCatalog.Point(0.375, 0.5), shoal.position(180));
		assertEquals(new SailingActivityCatalog.Point(0, 0), shoal.position(1_200 + 60));
		assertEquals(new SailingActivityCatalog.Point(3, 4), shoal.position(12 * 55));
		assertEquals(new SailingActivityCatalog.Point(1.5, 2), shoal.position(-12 * 20));
	}
}
