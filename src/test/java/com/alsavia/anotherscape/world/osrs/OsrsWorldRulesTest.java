/*
 * Tests map rules as plain calls with fixed inputs, plus one round trip of saved map data through
 * a server. Resource classification by object id and name comes first, then fortune drop counts,
 * agility crossings and jumps, the enclosed upper floor mask, door swing geometry, counter
 * staffing and access policies. Then come whole-word matching of travel and passage names, voxel
 * bounds against chunks, tutorial routes, TzHaar geometry and the rewriting of links to safe
 * arrivals.
 */
package com.alsavia.anotherscape.world.osrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.SavedDataFiles;
import com.alsavia.anotherscape.world.osrs.AgilityTraversalRules.Crossing;
import com.alsavia.anotherscape.world.osrs.DramenTreeSpiritAccessPolicy.HarvestAction;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OsrsWorldRulesTest {
	@Test
	void resourcesNeedAnIdWhoseNameAgreesOrSaysNothing() {
		// Id 10080 maps to TIN only when the name agrees or names nothing specific: " Rocks ",
		// "cache object 10080" and null pass, while "Copper rocks" and "cache object 10079" are
		// refused.
		assertEquals(Optional.of("TIN"), OsrsResourceClassifier.fromObject(10080, "Tin rocks"));
		assertEquals(Optional.empty(), OsrsResourceClassifier.fromObject(10080, "Copper rocks"));
		assertEquals(Optional.of("TIN"), OsrsResourceClassifier.fromObject(10080, " Rocks "));
		assertEquals(Optional.of("TIN"), OsrsResourceClassifier.fromObject(10080, "cache object 10080"));
		assertEquals(Optional.empty(), OsrsResourceClassifier.fromObject(10080, "cache object 10079"));
		assertEquals(Optional.of("TIN"), OsrsResourceClassifier.fromObject(10080, null));
		assertEquals(Optional.of("TREE"), OsrsResourceClassifier.fromObject(1276, "Dead tree"));
		// For id 35967 any name is accepted; an unknown id such as 1 gives nothing, even with a
		// matching name.
		assertEquals(Optional.of("CORRUPT_DEPOSIT"), OsrsResourceClassifier.fromObject(35967, "Anything"));
		assertEquals(Optional.empty(), OsrsResourceClassifier.fromObject(1, "Tin rocks"));
		// Without an id, the name alone decides: "Ore vein" is pay-dirt, "gold ore vein" is gold,
		// and null gives nothing.
		assertEquals(Optional.of("PAY_DIRT"), OsrsResourceClassifier.fromObjectName("Ore vein"));
		assertEquals(Optional.of("GOLD"), OsrsResourceClassifier.fromObjectName("gold ore vein"));
		assertEquals(Optional.empty(), OsrsResourceClassifier.fromObjectName(null));
		// The roll that always answers bound - 1 turns one coal into 4 with a third argument of 3.
		// A roll of 1 keeps one coal at 1, and clay or a third argument of 0 leaves the count as
		// given.
		assertEquals(4, OsrsFortuneDrops.adjustedCount("coal", 1, 3, bound -> bound - 1));
		assertEquals(1, OsrsFortuneDrops.adjustedCount("coal", 1, 3, bound -> 1));
		assertEquals(2, OsrsFortuneDrops.adjustedCount("clay", 2, 3, bound -> bound - 1));
		assertEquals(2, OsrsFortuneDrops.adjustedCount("coal", 2, 0, bound -> bound - 1));
	}

	@Test
	void agilityCrossingsPreferRopesThenJumpsAndOtherwiseTeleport() {
		// With the flag true, 12 takes a rope, while 11, 65 and 3 teleport.
		assertEquals(Crossing.ROPE, AgilityTraversalRules.crossing(12, 3, 0, true));
		assertEquals(Crossing.TELEPORT, AgilityTraversalRules.crossing(11, 3, 0, true));
		assertEquals(Crossing.TELEPORT, AgilityTraversalRules.crossing(65, 0, 0, true));
		assertEquals(Crossing.TELEPORT, AgilityTraversalRules.crossing(3, 1, 0, true));
		// With the flag false, a gap of 3 with a rise of 1 is jumped, but a rise of 3 or a gap of
		// 40 teleports.
		assertEquals(Crossing.JUMP, AgilityTraversalRules.crossing(3, 1, 0, false));
		assertEquals(Crossing.TELEPORT, AgilityTraversalRules.crossing(3, 3, 0, false));
		assertEquals(Crossing.TELEPORT, AgilityTraversalRules.crossing(40, 0, 0, false));
		// A level jump over 3 uses the base velocity; a rise of 2 needs more, and the resulting
		// height lies between 2.35 and the limit of 5.
		assertEquals(AgilityTraversalRules.BASE_JUMP_VELOCITY, AgilityTraversalRules.jumpVelocity(3, 0, 0, 5), 1e-12);
		double up = AgilityTraversalRules.jumpVelocity(2, 2, 0, 5);
		assertTrue(up > AgilityTraversalRules.BASE_JUMP_VELOCITY);
		assertTrue(AgilityTraversalRules.jumpHeight(up) >= 2.35 && AgilityTraversalRules.jumpHeight(up) <= 5);
		// 0.0 means no jump: the limit 2.9 is too low, the rises -4 and 5 are out of range, or the
		// gap is 0.
		assertEquals(0.0, AgilityTraversalRules.jumpVelocity(3, 0, 0, 2.9));
		assertEquals(0.0, AgilityTraversalRules.jumpVelocity(3, -4, 0, 5));
		assertEquals(0.0, AgilityTraversalRules.jumpVelocity(3, 5, 0, 5));
		assertEquals(0.0, AgilityTraversalRules.jumpVelocity(0, 0, 0, 5));
		// ropeHeight of 10 and 14 with arguments 1 and 4 gives 11.
		assertEquals(11, AgilityTraversalRules.ropeHeight(10, 14, 1, 4));
		assertTrue(AgilityTraversalRules.isStair("Stone Steps"));
		assertFalse(AgilityTraversalRules.isStair(null));
	}

	@Test
	void upperFloorMaskKeepsEnclosedGroundAndItsWalls() {
		// A wall ring from 10 to 20 with its corner at (10, 10) missing; ground everywhere but (15, 15).
		byte[] mask = OsrsUpperFloorMask.enclosedFloorMask(0, 0, 1, new OsrsUpperFloorMask.CellSource() {
			@Override
			public boolean hasGround(int plane, int x, int y) {
				return plane == 1 && !(x == 15 && y == 15);
			}

			@Override
			public boolean hasArchitecture(int plane, int x, int y) {
				boolean ring = (x == 10 || x == 20) && y >= 10 && y <= 20 || (y == 10 || y == 20) && x >= 10 && x <= 20;
				return ring && !(x == 10 && y == 10);
			}
		});
		// The interior at (11, 11) stays enclosed even though the corner is missing, so the
		// diagonal gap does not open the ring; wall cells such as (15, 20) are kept as well.
		assertEquals(1, mask[11 * 64 + 11]);
		assertEquals(1, mask[20 * 64 + 15]);
		// The missing corner, the cell without ground and the outside point at (5, 5) are all left
		// out.
		assertEquals(0, mask[10 * 64 + 10]);
		assertEquals(0, mask[15 * 64 + 15]);
		assertEquals(0, mask[5 * 64 + 5]);
	}

	@Test
	void doorsCountersAndAccessPolicies() {
		// A threshold of 4 maps to block 1 and 5 to block 2, while -1 stays -1 for blocks but
		// gives 2 quarters.
		assertEquals(1, OsrsDoorSwing.thresholdBlockY(4));
		assertEquals(2, OsrsDoorSwing.thresholdBlockY(5));
		assertEquals(-1, OsrsDoorSwing.thresholdBlockY(-1));
		assertEquals(4, OsrsDoorSwing.thresholdQuarters(4));
		assertEquals(2, OsrsDoorSwing.thresholdQuarters(-1));
		// Quarters of floor collision above the floor: 64.5 over 64 gives 2, a hair above 64.25
		// still gives 1, and one full block gives 4. The count is 0 at the floor itself, 4 for
		// anything higher than a block above it, and 0 for NaN.
		assertEquals(2, OsrsDoorSwing.floorCollisionQuarters(64.5, 64));
		assertEquals(1, OsrsDoorSwing.floorCollisionQuarters(64.2500001, 64));
		assertEquals(4, OsrsDoorSwing.floorCollisionQuarters(65.0, 64));
		assertEquals(0, OsrsDoorSwing.floorCollisionQuarters(65.0, 65));
		assertEquals(4, OsrsDoorSwing.floorCollisionQuarters(64.5, 60));
		assertEquals(0, OsrsDoorSwing.floorCollisionQuarters(Double.NaN, 60));
		// A quarter turn of (1, 0) about the origin goes to (0, -1) one way and to (0, 1) the
		// other way.
		assertEquals(new OsrsDoorSwing.Point(0, -1), OsrsDoorSwing.rotate(1, 0, new OsrsDoorSwing.Hinge(0, 0), true));
		assertEquals(new OsrsDoorSwing.Point(0, 1), OsrsDoorSwing.rotate(1, 0, new OsrsDoorSwing.Hinge(0, 0), false));
		assertEquals(new OsrsDoorSwing.Hinge(2, 0), OsrsDoorSwing.localHinge(0, 2, 0, 2, true));
		assertEquals(new OsrsDoorSwing.Hinge(0.5, 0), OsrsDoorSwing.worldHinge(0, 1, 0, 3, false));
		assertEquals(new OsrsDoorSwing.Hinge(0, 0.5), OsrsDoorSwing.pairedWorldHinge(0, 1, 0, 1, 1, 2, 0, 1));
		// Booth names match without regard to case, and the two coordinate arguments decide
		// between clerk and banker; a stall has no staff.
		assertEquals(OsrsCounterStaffing.StaffRole.EXCHANGE_CLERK, OsrsCounterStaffing.roleFor("Grand Exchange booth", 3200, 3201));
		assertEquals(OsrsCounterStaffing.StaffRole.BANKER, OsrsCounterStaffing.roleFor("grand exchange booth", 3200, 3200));
		assertNull(OsrsCounterStaffing.roleFor("Stall", 0, 0));
		// An orientation of -1 falls back to 3 for exchange booths and to 0 for bank booths.
		assertEquals(3, OsrsCounterStaffing.staffOrientation("Grand Exchange booth", -1));
		assertEquals(0, OsrsCounterStaffing.staffOrientation("Bank booth", -1));
		assertEquals(270F, OsrsCounterStaffing.customerFacingYaw(0));
		assertEquals(1, OsrsCounterStaffing.behindDeltaY(1));
		// Without the first flag, harvesting is locked until the tutorial; with it but without the
		// second, a guardian is required.
		assertEquals(HarvestAction.LOCKED_UNTIL_TUTORIAL, DramenTreeSpiritAccessPolicy.harvestAction(false, true));
		assertEquals(HarvestAction.GUARDIAN_REQUIRED, DramenTreeSpiritAccessPolicy.harvestAction(true, false));
		// Two nulls are not an owner match; two equal UUIDs are.
		assertFalse(DramenTreeSpiritAccessPolicy.isOwner(null, null));
		assertTrue(DramenTreeSpiritAccessPolicy.isOwner(new UUID(1, 2), new UUID(1, 2)));
		// Combat levels outside the range land in the lowest or highest band: -5 gives (24, 3) and
		// 91 gives (72, 7).
		assertEquals(new DramenTreeSpiritAccessPolicy.CombatBand(24, 3), DramenTreeSpiritAccessPolicy.combatBand(-5));
		assertEquals(new DramenTreeSpiritAccessPolicy.CombatBand(36, 4), DramenTreeSpiritAccessPolicy.combatBand(45));
		assertEquals(new DramenTreeSpiritAccessPolicy.CombatBand(72, 7), DramenTreeSpiritAccessPolicy.combatBand(91));
		assertTrue(TutorialIslandAccessPolicy.departureLocked(false, true, true));
		assertFalse(TutorialIslandAccessPolicy.departureLocked(true, false, true));
		assertTrue(TutorialIslandAccessPolicy.departureLocked(true, false, false));
		assertFalse(TutorialIslandAccessPolicy.portalArrivesInLumbridge(true, false, false, false));
		assertTrue(TutorialIslandAccessPolicy.portalArrivesInLumbridge(false, true, true, false));
		assertTrue(TutorialIslandAccessPolicy.contains(3090, 9500));
		assertFalse(TutorialIslandAccessPolicy.contains(3130, 9500));
		// Only the fourth argument changes these two cases: 0 suppresses the grass object and 1
		// does not.
		assertTrue(HesporiPatch.suppressesGrassObject(7_517, 1_248, 10_088, 0));
		assertFalse(HesporiPatch.suppressesGrassObject(7_517, 1_248, 10_088, 1));
		// The vent grid starts at 3036 on the third argument; 3035 misses it.
		assertTrue(DukeVentCollision.intersectsVentGrid(3000, 6400, 3036, 6442));
		assertFalse(DukeVentCollision.intersectsVentGrid(3000, 6400, 3035, 6442));
	}

	@Test
	void travelAndPassageNamesMatchWholeWordsAndVoxelFootprintsRotate() {
		// Names match as whole words: "Boathouse boat" counts through "boat", but "Boathouse"
		// alone does not, and null never matches.
		assertTrue(OsrsQuickTravelCatalog.isQuickTravelObjectName("Gangplank of the Ship"));
		assertTrue(OsrsQuickTravelCatalog.isQuickTravelObjectName("Hot-air balloon"));
		assertTrue(OsrsQuickTravelCatalog.isQuickTravelObjectName("Rowboat"));
		assertTrue(OsrsQuickTravelCatalog.isQuickTravelObjectName("Boathouse boat"));
		assertFalse(OsrsQuickTravelCatalog.isQuickTravelObjectName("Boathouse"));
		assertFalse(OsrsQuickTravelCatalog.isQuickTravelObjectName(null));
		OsrsQuickTravelCatalog.Route home = new OsrsQuickTravelCatalog.Route(0, 0, 0, 1923, 5709, 0, "House", "Portal travel",
				"home portal (x)", 1_500);
		assertTrue(home.entersPlayerOwnedHouse());
		assertFalse(home.isMaritime());
		// The fare is printed with a thousands separator and "GP".
		assertEquals("1,500 GP", home.fareLabel());
		assertTrue(OsrsPassageClassifier.isWalkThrough("Cave exit"));
		// "arch" is matched as a word, so "Archer arch" is an archway, while plural forms such as
		// "Stone arches" and "Barriers" do not match.
		assertTrue(OsrsPassageClassifier.isArchway("Archer arch"));
		assertFalse(OsrsPassageClassifier.isWalkThrough("Stone arches"));
		assertFalse(OsrsPassageClassifier.isBarrier("Barriers"));
		assertFalse(OsrsPassageClassifier.isWalkThrough(null));
		// A single packed voxel gives the bounds shown, and an array with no voxels intersects no
		// chunk.
		assertEquals(new OsrsObjectVoxelBounds(-1.5, -1.5, -1.5, -1.5),
				OsrsObjectVoxelBounds.from(new long[] {2048L | 2048L << 12}, 4));
		assertFalse(OsrsObjectVoxelBounds.from(new long[0], 1).intersectsChunk(0, 0, 0, 0, 0, 100));
		OsrsObjectVoxelBounds bounds = new OsrsObjectVoxelBounds(0, 3, 0, 1);
		// The same bounds are tested against chunk arguments that lie either side of their edges.
		assertTrue(bounds.intersectsChunk(1, 0, 14, 0, 0, 0));
		assertFalse(bounds.intersectsChunk(1, 0, 14, 0, 2, 0));
		assertTrue(bounds.intersectsChunk(1, 0, 14, 0, 2, 2));
		assertFalse(bounds.intersectsChunk(0, -1, 14, 0, 1, 0));
		assertTrue(bounds.intersectsChunk(0, -1, 14, 0, 3, 0));
		List<TutorialIslandTransitions.Route> routes = TutorialIslandTransitions.routes();
		// Routes come in pairs: each odd entry is the reverse of the even entry before it, and
		// both ends lie on the island.
		for (int i = 0; i < routes.size(); i += 2) {
			TutorialIslandTransitions.Route there = routes.get(i);
			TutorialIslandTransitions.Route back = routes.get(i + 1);
			assertEquals(new TutorialIslandTransitions.Route(there.destinationX(), there.destinationY(), there.destinationPlane(),
					there.sourceX(), there.sourceY(), there.sourcePlane()), back);
			assertTrue(TutorialIslandAccessPolicy.contains(there.sourceX(), there.sourceY()));
			assertTrue(TutorialIslandAccessPolicy.contains(there.destinationX(), there.destinationY()));
		}
		// The Fight Caves outside boundary holds at 5166 but not at 5165.
		assertTrue(TzHaarMapGeometry.isBoundary(TzHaarMapGeometry.FIGHT_CAVES_OUTSIDE, 10, 0, 2437, 5166));
		assertFalse(TzHaarMapGeometry.isBoundary(TzHaarMapGeometry.FIGHT_CAVES_OUTSIDE, 10, 0, 2437, 5165));
		assertTrue(TzHaarMapGeometry.isLavaCrackColor(11830, 0xFFFA5349));
		assertFalse(TzHaarMapGeometry.isRockWall(11830));
		// Ground detail on region 11847 is flattened to 0.0625 for argument 22 and kept at 1 for
		// argument 10.
		assertEquals(0.0625F, TzHaarMapGeometry.groundDetailScaleY(11847, 22));
		assertEquals(1F, TzHaarMapGeometry.groundDetailScaleY(11847, 10));
		// At x 1275 the crab site's y moves to 3174, and at 1273 it stays 3160.
		assertEquals(3174, GemstoneCrabSites.y("gemstone_crab", 1275, 3160));
		assertEquals(3160, GemstoneCrabSites.y("gemstone_crab", 1273, 3160));
	}

	@Test
	void safeArrivalsMoveOnlyTheirOwnPlaneZeroLinksAndThePitIsASquare() {
		OsrsMapData.IntermapLink brimhaven = new OsrsMapData.IntermapLink(2744, 3154, 0, 2714, 9564, 0);
		// Only the destination x of a plane-0 link changes, from 2714 to 2712; a link from plane 1
		// comes back unchanged, for both Brimhaven and Karuulm.
		assertEquals(new OsrsMapData.IntermapLink(2744, 3154, 0, 2712, 9564, 0), BrimhavenDungeonAccess.withSafeArrival(brimhaven));
		OsrsMapData.IntermapLink upstairs = new OsrsMapData.IntermapLink(2744, 3154, 1, 2714, 9564, 0);
		assertEquals(upstairs, BrimhavenDungeonAccess.withSafeArrival(upstairs));
		assertEquals(upstairs, KaruulmAccessRoutes.withSafeArrival(upstairs));
		// Redirected links land where the fixed entrances of the same place land.
		OsrsMapData.IntermapLink mole = GiantMoleAccessRoutes.withSafeArrival(new OsrsMapData.IntermapLink(1, 2, 1, 1752, 5238, 0));
		OsrsMapData.IntermapLink moleEntrance = GiantMoleAccessRoutes.routes().get(0);
		assertEquals(List.of(1, 2, 1, moleEntrance.destinationX(), moleEntrance.destinationY(), moleEntrance.destinationPlane()),
				List.of(mole.sourceX(), mole.sourceY(), mole.sourcePlane(), mole.destinationX(), mole.destinationY(), mole.destinationPlane()));
		OsrsMapData.IntermapLink karuulm = KaruulmAccessRoutes.withSafeArrival(new OsrsMapData.IntermapLink(1309, 3807, 0, 1312, 10214, 0));
		assertEquals(List.of(KaruulmAccessRoutes.routes().get(0).destinationX(), KaruulmAccessRoutes.routes().get(0).destinationY()),
				List.of(karuulm.destinationX(), karuulm.destinationY()));
		// Adding 0.5 aims at the middle of the arena's centre block.
		double centreX = OsrsMapData.minecraftCenterX(LeviathanAccessRoutes.ARENA_X) + 0.5;
		double centreZ = OsrsMapData.minecraftCenterZ(LeviathanAccessRoutes.ARENA_Y) + 0.5;
		// The pit is a square reaching 10 blocks each way: a corner 10 out on both axes is inside,
		// and 10.01 out on either axis is outside.
		assertTrue(LeviathanAccessRoutes.isInsidePit(centreX + 10, centreZ - 10));
		assertFalse(LeviathanAccessRoutes.isInsidePit(centreX - 10.01, centreZ));
		assertFalse(LeviathanAccessRoutes.isInsidePit(centreX, centreZ + 10.01));
	}

	@Test
	void storedMapProgressSurvivesLoadAndSave(@TempDir Path root) throws Exception {
		Map<String, String> stored = Map.of(
				"anotherscape_osrs_underwater_structures_v1", "{FinishedSites:[L;7L]}",
				"anotherscape_osrs_map_chunks_v73", "{MaterializedChunks:[L;11L,12L],HerbPatchesDisabledV2:[L;4L]}",
				"anotherscape_osrs_resource_respawns_v1", "{Respawns:[{ResourcePos:5L,Kind:\"TREE\",AssetAnchor:6L,ReadyAt:100L}],"
						+ "TreeHarvests:[{ResourcePos:8L,Kind:\"OAK\",Harvested:2}]}",
				"anotherscape_guild_redwoods_v1", "{Bark:[{Node:3L,Harvested:1,ReadyAt:50L}]}");
		// Builds a server from the stored texts and hands assertSavedBack the four loaded data
		// objects, two read from the overworld and two from the server.
		MinecraftServer server = SavedDataFiles.world(root, stored);
		SavedDataFiles.assertSavedBack(server, stored, OsrsUnderwaterStructures.Progress.get(server.overworld()), OsrsMapChunkSavedData.get(server),
				OsrsResourceRespawnSavedData.get(server), RedwoodGatheringData.get(server.overworld()));
	}
}
