/*
 * Tests world rules and layout models mostly as plain functions of numbers, with one round trip of
 * saved hub data through a server. Random choices are injected: rolls builds a roller that answers
 * calls from a queue of alternating bound and value pairs and fails if a rule asks for a different
 * bound. The cases cover Motherlode rewards and timings, wilderness and combat ranges, spawn dome
 * and parkour geometry, the roller coaster, gallery and orb layouts, the teleport book, and
 * persisted spawn hub progress.
 */
package com.alsavia.anotherscape.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.SavedDataFiles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldRulesTest {
	/** Answers the given rolls in order, checking each bound the rule asks for. */
	private static java.util.function.IntUnaryOperator rolls(int... boundAndValue) {
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int value : boundAndValue) queue.add(value);
		return bound -> {
			assertEquals(queue.removeFirst(), bound);
			return queue.removeFirst();
		};
	}

	@Test
	void motherlodeRollsTryTiersFromTheTopWithFreshRolls() {
		// A roll of 0 out of 32 gives -1 with no further rolls.
		assertEquals(-1, MotherlodeMiningRules.reward(99, rolls(32, 0)));
		// Level 99: runite under 6, adamantite under 10 + 29 * 41 / 29 = 51.
		assertEquals(4, MotherlodeMiningRules.reward(99, rolls(32, 1, 256, 5)));
		// A roll of 1 out of 32 passes the first check, then 6 out of 256 misses runite's under-6,
		// and a fresh 50 out of 256 falls under adamantite's 51, giving 3.
		assertEquals(3, MotherlodeMiningRules.reward(99, rolls(32, 1, 256, 6, 256, 50)));
		// Level 10 is clamped to 30, which only rolls the empty vein before coal.
		assertEquals(0, MotherlodeMiningRules.reward(10, rolls(32, 31)));
		// Level 55 is the first to try mithril, under 42.
		assertEquals(2, MotherlodeMiningRules.reward(55, rolls(32, 1, 256, 41)));
		// Level 40: gold under 27.
		assertEquals(1, MotherlodeMiningRules.reward(40, rolls(32, 5, 256, 26)));
		// 27 is not under gold's 27, so the reward falls through to 0.
		assertEquals(0, MotherlodeMiningRules.reward(40, rolls(32, 5, 256, 27)));
		// veinTicks accepts (true, 2) and rejects (false, 5) with an exception.
		assertEquals(760, MotherlodeMiningRules.veinTicks(true, 2));
		assertThrows(IllegalArgumentException.class, () -> MotherlodeMiningRules.veinTicks(false, 5));
		// 1,800 ticks by default, but 1,200 when the flag is true or when the first coordinate is
		// 3764 rather than 3735.
		assertEquals(1_800, MotherlodeMiningRules.respawnTicks(false, 3735, 5683));
		assertEquals(1_200, MotherlodeMiningRules.respawnTicks(true, 3735, 5683));
		assertEquals(1_200, MotherlodeMiningRules.respawnTicks(false, 3764, 5683));
		// Known items have prices and an unknown name answers -1.
		assertEquals(50, MotherlodeMiningRules.price("upper"));
		assertEquals(200, MotherlodeMiningRules.price("sack"));
		assertEquals(-1, MotherlodeMiningRules.price("hat"));
		assertEquals(2, MotherlodeRewards.ore(60, 10));
		assertEquals(4, MotherlodeRewards.ore(85, 4));
		assertEquals(0, MotherlodeRewards.ore(39, 0));
		// ore rejects a first argument of 29 and a second argument of 100.
		assertThrows(IllegalArgumentException.class, () -> MotherlodeRewards.ore(29, 0));
		assertThrows(IllegalArgumentException.class, () -> MotherlodeRewards.ore(50, 100));
	}

	@Test
	void wildernessExcludesFeroxAndLevelsEveryEightRows() {
		// At row 3520 the wilderness begins at x 2944. The cases around x 3126 to 3140 and rows
		// 3618 to 3630 cut out an area that is not wilderness, while (3123, 3618) and (3145, 3619)
		// lie outside that cut-out.
		assertTrue(PvpRegionModel.isWilderness(2944, 3520));
		assertFalse(PvpRegionModel.isWilderness(2943, 3520));
		assertFalse(PvpRegionModel.isWilderness(3140, 3630));
		assertFalse(PvpRegionModel.isWilderness(3126, 3618));
		assertTrue(PvpRegionModel.isWilderness(3123, 3618));
		assertTrue(PvpRegionModel.isWilderness(3145, 3619));
		assertEquals(0, PvpRegionModel.wildernessLevel(3519));
		// Level 1 runs through row 3527 and level 2 starts at 3528, eight rows after 3520. At that
		// pace row 4500 would be far past 56, so the level stops at 56.
		assertEquals(1, PvpRegionModel.wildernessLevel(3527));
		assertEquals(2, PvpRegionModel.wildernessLevel(3528));
		assertEquals(56, PvpRegionModel.wildernessLevel(4500));
		// The range runs from 10 - 15 to 10 + 15, with its low end raised to 3; at level 200 both
		// ends are held at 126.
		assertEquals(new PvpRegionModel.CombatRange(3, 25), PvpRegionModel.combatRange(10, 15));
		assertEquals(new PvpRegionModel.CombatRange(126, 126), PvpRegionModel.combatRange(200, -4));
		// A difference of 15 levels is allowed and 16 is not.
		assertTrue(PvpRegionModel.isInVanillaCombatRange(100, 115));
		assertFalse(PvpRegionModel.isInVanillaCombatRange(100, 116));
		// The radius check includes its edge: (3, 4) lies exactly 5 from the origin and counts,
		// and (3, 5) does not. A point on the centre counts even with a negative radius.
		assertTrue(PvpRegionModel.insideRadius(3, 4, 0, 0, 5));
		assertFalse(PvpRegionModel.insideRadius(3, 5, 0, 0, 5));
		assertTrue(PvpRegionModel.insideRadius(7, 7, 7, 7, -3));
		// 60,000,000 squared needs long arithmetic.
		assertFalse(PvpRegionModel.insideRadius(30_000_000, 0, -30_000_000, 0, 59_999_999));
		assertTrue(PvpRegionModel.insideRadius(30_000_000, 0, -30_000_000, 0, 60_000_000));
		// Every y from 1 to 5 inclusive is tested, and only those the predicate accepts are
		// returned, in order.
		assertEquals(List.of(2, 4), VanillaWorldGatewayPlacementModel.completeEndpointYs(1, 5, y -> y % 2 == 0));
	}

	@Test
	void spawnDomeParkourAndCoasterGeometry() {
		assertEquals(70, SpawnDomeModel.ceilingY(0, 0));
		// x 82 is outside the dome, which is shown by -1.
		assertEquals(-1, SpawnDomeModel.ceilingY(82, 0));
		// Over a grid of columns, the ceiling is the highest contained block and lies on the
		// shell; columns outside the dome are skipped.
		for (int x = -81; x <= 81; x += 7) {
			for (int z = -81; z <= 81; z += 5) {
				int ceiling = SpawnDomeModel.ceilingY(x, z);
				if (ceiling < 0) continue;
				assertTrue(SpawnDomeModel.contains(x, ceiling, z));
				assertFalse(SpawnDomeModel.contains(x, ceiling + 1, z));
				assertTrue(SpawnDomeModel.isShell(x, ceiling, z));
			}
		}
		assertFalse(SpawnDomeModel.contains(0, -1, 0));
		assertFalse(SpawnDomeModel.isShell(0, 0, 0));
		assertTrue(SpawnDomeModel.isShell(81, 0, 0));
		assertTrue(SpawnParkourModel.requiresTightropeAfter(11));
		assertFalse(SpawnParkourModel.requiresTightropeAfter(21));
		// No step asks for a teleport, including the out-of-range indexes -1 and 22.
		for (int step = -1; step <= 22; step++) assertFalse(SpawnParkourModel.requiresTeleportAfter(step));
		int[][] steps = SpawnParkourModel.steps();
		// Positions are offsets from the blocks in steps(). The cases show an index moving ahead,
		// staying when the last argument is false, and going back to 0 from 21 or 22, while index
		// 20 at 21's finish point stays 20.
		assertEquals(0, SpawnParkourModel.advance(0, steps[0][0] + 1, steps[0][1] + 1, steps[0][2] + 1, true));
		assertEquals(2, SpawnParkourModel.advance(1, steps[1][0] + 2.15, steps[1][1] + 1.1, steps[1][2] - 0.15, true));
		assertEquals(1, SpawnParkourModel.advance(1, steps[1][0] + 2.2, steps[1][1] + 1, steps[1][2], true));
		assertEquals(1, SpawnParkourModel.advance(1, steps[1][0], steps[1][1] + 1, steps[1][2], false));
		assertEquals(0, SpawnParkourModel.advance(21, steps[21][0] + 1.3, steps[21][1] + 3.1, steps[21][2] - 0.3, true));
		assertEquals(20, SpawnParkourModel.advance(20, steps[21][0] + 1.3, steps[21][1] + 3.1, steps[21][2] - 0.3, true));
		assertEquals(0, SpawnParkourModel.advance(22, steps[0][0], steps[0][1] + 1, steps[0][2], true));
		assertTrue(SpawnParkourModel.isStartWallBlock(29, 3, -51));
		assertFalse(SpawnParkourModel.isStartWallBlock(29, 4, -51));
		// The coaster track is one closed loop of unit moves through the station.
		List<SpawnRollerCoasterModel.TrackPoint> track = SpawnRollerCoasterModel.track();
		// Each point and the next, with the last wrapping to the first, differ by at most one on
		// every axis and are never equal.
		for (int i = 0; i < track.size(); i++) {
			SpawnRollerCoasterModel.TrackPoint a = track.get(i);
			SpawnRollerCoasterModel.TrackPoint b = track.get((i + 1) % track.size());
			assertTrue(Math.abs(a.x() - b.x()) <= 1 && Math.abs(a.y() - b.y()) <= 1 && Math.abs(a.z() - b.z()) <= 1);
			assertFalse(a.equals(b));
		}
		assertTrue(track.contains(SpawnRollerCoasterModel.station()));
		assertFalse(SpawnRollerCoasterModel.isArmorGalleryViewingRail(new SpawnRollerCoasterModel.TrackPoint(44, 45, 0)));
		assertTrue(SpawnRollerCoasterModel.isArmorGalleryViewingRail(new SpawnRollerCoasterModel.TrackPoint(-43, 45, 0)));
		double[] heights = {0, 1, 0};
		// The neighbours of the peak become 0.82 while the peak keeps 1, and the input array is
		// left unchanged.
		assertArrayEquals(new double[] {0.82, 1, 0.82}, SpawnRollerCoasterModel.smoothHeights(heights), 1e-9);
		assertArrayEquals(new double[] {0, 1, 0}, heights);
		List<SpawnRollerCoasterModel.RidePoint> gallery = SpawnRollerCoasterModel.galleryRide();
		// 630 ride points, ending at x -43.5.
		assertEquals(630, gallery.size());
		assertEquals(-43.5, gallery.get(629).x(), 1e-9);
		// The first tour stop's street path starts, passes through index 48 and ends at the fixed
		// points shown, all at y 0.
		SpawnRollerCoasterModel.TourStop lumbridge = SpawnRollerCoasterModel.TOUR.get(0);
		List<SpawnRollerCoasterModel.RidePoint> street = SpawnRollerCoasterModel.streetPath(lumbridge);
		assertEquals(new SpawnRollerCoasterModel.RidePoint(3237, 0, 3225), street.get(0));
		assertEquals(new SpawnRollerCoasterModel.RidePoint(3233, 0, 3221), street.get(48));
		assertEquals(new SpawnRollerCoasterModel.RidePoint(3217, 0, 3219), street.get(street.size() - 1));
	}

	@Test
	void galleriesAndOrbsStayInsideTheHub() {
		java.util.Set<String> used = new java.util.HashSet<>();
		// Each of the 64 stands takes its own x and z, faces yaw 0 when z is negative and 180
		// otherwise, and stands one block above its platform.
		for (int i = 0; i < 64; i++) {
			SpawnArmorGalleryLayout.Offset stand = SpawnArmorGalleryLayout.standOffset(i);
			assertTrue(used.add(stand.x() + "," + stand.z()));
			assertEquals(stand.z() < 0 ? 0F : 180F, stand.yaw());
			assertEquals(new SpawnArmorGalleryLayout.Offset(stand.x(), stand.y() - 1, stand.z(), stand.yaw()), SpawnArmorGalleryLayout.platformOffset(i));
		}
		assertEquals(new SpawnArmorGalleryLayout.Offset(27, 45, 2, 180F), SpawnArmorGalleryLayout.standOffset(5));
		assertEquals(-31, SpawnArmorGalleryLayout.standOffset(63).x());
		// Index 64 is past the last stand.
		assertThrows(IndexOutOfBoundsException.class, () -> SpawnArmorGalleryLayout.standOffset(64));
		for (int i = 0; i < SpawnCombatGearGalleryLayout.loadouts().size(); i++) {
			SpawnCombatGearGalleryLayout.Offset mannequin = SpawnCombatGearGalleryLayout.mannequinOffset(i);
			// The shared set also rejects a mannequin on any stand's spot, and each mannequin is
			// at or east of the armor gallery's minimum x.
			assertTrue(used.add(mannequin.x() + "," + mannequin.z()));
			assertTrue(mannequin.x() >= SpawnRollerCoasterModel.ARMOR_GALLERY_MIN_X);
		}
		assertEquals(new SpawnCombatGearGalleryLayout.Offset(-41, 45, -2, 0F), SpawnCombatGearGalleryLayout.mannequinOffset(8));
		// The loadouts have nine distinct keys.
		assertEquals(9, java.util.Set.copyOf(SpawnCombatGearGalleryLayout.loadouts().stream()
				.map(SpawnCombatGearGalleryLayout.Loadout::key).toList()).size());
		List<SpawnCosmicOrbLayout.Orb> orbs = SpawnCosmicOrbLayout.create();
		// create returns the same list on every call, and all its orbs are distinct.
		assertEquals(orbs, SpawnCosmicOrbLayout.create());
		assertEquals(SpawnCosmicOrbLayout.ORB_COUNT, java.util.Set.copyOf(orbs).size());
		for (SpawnCosmicOrbLayout.Orb orb : orbs) {
			// Each orb is at least at y 7 and at least five blocks below the dome ceiling above
			// it, and its variant is what variantAt gives for its own position.
			assertTrue(orb.y() >= 7 && orb.y() <= SpawnDomeModel.ceilingY(orb.x(), orb.z()) - 5);
			assertEquals(SpawnCosmicOrbLayout.variantAt(orb.x(), orb.y(), orb.z()), orb.variant());
			assertTrue(orb.variant() >= 0 && orb.variant() < SpawnCosmicOrbLayout.VARIANT_COUNT);
		}
		assertThrows(IllegalArgumentException.class, () -> SpawnCosmicOrbLayout.createCandidates(-1));
		assertEquals(SpawnSurfacePaletteModel.WALKWAY_MOSSY_STONE_BRICKS, SpawnSurfacePaletteModel.walkwayVariant(0, 0));
		assertEquals(SpawnSurfacePaletteModel.WALKWAY_STONE_BRICKS, SpawnSurfacePaletteModel.walkwayVariant(1, 1));
		List<SpawnHouseStairModel.Offset> stairs = SpawnHouseStairModel.steps(0, 0);
		// The sixth step from the origin is at (-3, 6, -2), and every step at height 6 lies inside
		// the upper floor opening.
		assertEquals(new SpawnHouseStairModel.Offset(-3, 6, -2), stairs.get(5));
		assertTrue(SpawnHouseStairModel.upperFloorOpening(0, 0).containsAll(stairs.stream()
				.filter(step -> step.y() == 6).toList()));
	}

	@Test
	void teleportBookCostsWrapAtNineteenCharactersAndLevelsSortStably() {
		// The cost is split into two lines after "4 Water + 5 Fire".
		assertEquals("4 Water + 5 Fire\n2 Law + 2 Soul", TeleportBookDestination.KOUREND.bookCost());
		List<TeleportBookDestination> byLevel = TeleportBookDestination.BY_LEVEL;
		// The list starts with SPAWN, MINECRAFT and RUNE_ESSENCE_MINE, and SALVE follows right
		// after MOTHERLODE.
		assertEquals(List.of(TeleportBookDestination.SPAWN, TeleportBookDestination.MINECRAFT, TeleportBookDestination.RUNE_ESSENCE_MINE),
				byLevel.subList(0, 3));
		assertEquals(byLevel.indexOf(TeleportBookDestination.MOTHERLODE) + 1, byLevel.indexOf(TeleportBookDestination.SALVE));
	}

	@Test
	void storedSpawnHubProgressSurvivesLoadAndSave(@TempDir Path root) throws Exception {
		// The garden and the plaza are kept in the spawn hub level's own data folder, beside the overworld's.
		String hub = "../dimensions/anotherscape/spawn_hub/data/";
		// Creates world/data and, through the "..", the hub level's data folder beside it.
		Files.createDirectories(root.resolve("world/data").resolve(hub));
		Map<String, String> stored = Map.of(
				hub + "anotherscape_spawn_garden", "{Version:1,Group:0,Column:3,Skipped:4}",
				hub + "anotherscape_daily_board_plaza", "{Installed:1b}",
				"anotherscape_world_spawn_hub", "{Origin:64L,DedicatedSpawnWorld:1b,NextPlacement:3,Complete:1b,BuildVersion:6,"
						+ "EnhancementVersion:2,NextEnhancement:1,EnhancementComplete:1b,RunecraftingDungeonVersion:1,RunecraftingDungeonComplete:1b,"
						+ "ArmorGallerySignature:\"sig\"}");
		// Builds a server from the stored texts, then passes the three loaded progress objects to
		// assertSavedBack together with those texts. The garden and plaza come from the hub
		// level's data storage, and the world spawn hub data comes from the server.
		MinecraftServer server = SavedDataFiles.world(root, stored);
		ServerLevel level = server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
		SavedDataFiles.assertSavedBack(server, stored,
				level.getDataStorage().computeIfAbsent(SpawnHubGarden.Progress.FACTORY, "anotherscape_spawn_garden"),
				level.getDataStorage().computeIfAbsent(SpawnHubDailyBoardPlaza.Progress.FACTORY, "anotherscape_daily_board_plaza"),
				WorldSpawnHubSavedData.get(server));
	}
}
