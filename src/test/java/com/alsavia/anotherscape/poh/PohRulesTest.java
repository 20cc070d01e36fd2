/*
 * Checks the player-owned house rules. They cover mapping a position to a plot origin key, whether
 * a plot starts blank, and who may pick up inside a house. They also cover which room sides of the
 * cached house shell have doors, how shell wall pieces fall onto shared planes, and how the
 * furniture catalogue indexes entries by object id. The last test checks that stored house
 * assignments and pet houses survive a load and save. The private walls helper filters the full
 * placement list down to one wall section so its pieces can be counted.
 */
package com.alsavia.anotherscape.poh;

import static com.alsavia.anotherscape.SavedDataFiles.A;
import static com.alsavia.anotherscape.SavedDataFiles.STACK;
import static com.alsavia.anotherscape.SavedDataFiles.UUID_A;
import static com.alsavia.anotherscape.SavedDataFiles.UUID_B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.SavedDataFiles;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseCacheLayout.CachePlacement;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseCacheLayout.Room;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseCacheLayout.Side;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PohRulesTest {
	@Test
	void plotsRoundToTheNearestOriginAndLeaveGaps() {
		// Plot origins sit 192 apart: (70, -72) rounds to (0, 0), while x of 100 or -96 lies in
		// the gap between plots and gives null.
		assertEquals(PlayerOwnedHousePlotModel.originKey(0, 0), PlayerOwnedHousePlotModel.containingOriginKey(70, -72));
		assertNull(PlayerOwnedHousePlotModel.containingOriginKey(100, 0));
		assertNull(PlayerOwnedHousePlotModel.containingOriginKey(-96, 0));
		// (150, -250) rounds to the nearest origin on each axis, 192 and -192.
		assertEquals(PlayerOwnedHousePlotModel.originKey(192, -192), PlayerOwnedHousePlotModel.containingOriginKey(150, -250));
		// The key holds x in the high 32 bits and z in the low 32 as raw int bits: z of -1 fills
		// the low half with ones, and (-192, 192) gives FFFFFF40 above 000000C0.
		assertEquals(0x0000_0000_FFFF_FFFFL, PlayerOwnedHousePlotModel.originKey(0, -1));
		assertEquals(0xFFFF_FF40_0000_00C0L, PlayerOwnedHousePlotModel.originKey(-192, 192));
		// In the cases shown, a true first argument starts blank even with a nonzero second
		// argument; with false, only a zero second argument does.
		assertTrue(PlayerOwnedHousePlotModel.startsBlank(false, 0, true));
		assertFalse(PlayerOwnedHousePlotModel.startsBlank(false, 1, true));
		assertTrue(PlayerOwnedHousePlotModel.startsBlank(true, 3, false));
		UUID owner = new UUID(0, 1);
		UUID guest = new UUID(0, 2);
		// With a null third argument only the owner may pick up. Once a third id is given, only
		// that id may, not even the owner. All nulls refuse.
		assertTrue(PlayerOwnedHousePlotModel.canPickup(owner, owner, null));
		assertFalse(PlayerOwnedHousePlotModel.canPickup(owner, owner, guest));
		assertTrue(PlayerOwnedHousePlotModel.canPickup(guest, owner, guest));
		assertFalse(PlayerOwnedHousePlotModel.canPickup(guest, owner, null));
		assertFalse(PlayerOwnedHousePlotModel.canPickup(null, null, null));
	}

	@Test
	void houseShellDoorsWindowsAndSharedWalls() {
		List<Room> rooms = PlayerOwnedHouseCacheLayout.rooms();
		Room workshop = rooms.get(0);
		assertFalse(PlayerOwnedHouseCacheLayout.hasDoor(workshop, Side.NORTH));
		assertTrue(PlayerOwnedHouseCacheLayout.hasDoor(workshop, Side.EAST));
		assertTrue(PlayerOwnedHouseCacheLayout.hasDoor(workshop, Side.SOUTH));
		assertTrue(PlayerOwnedHouseCacheLayout.hasDoor(rooms.get(2), Side.SOUTH));
		assertTrue(PlayerOwnedHouseCacheLayout.hasDoor(rooms.get(8), Side.EAST));
		assertFalse(PlayerOwnedHouseCacheLayout.hasDoor(rooms.get(8), Side.SOUTH));
		// Fourth arguments of 21 and 27, three either side of 24, resolve to the same plane when
		// the third argument is 2 and 0 respectively. The z case moves -75 by three to -72.
		assertEquals(24, new CachePlacement(5907, 0, 2, 21, 2, -96, true).wallPlaneX2());
		assertEquals(24, new CachePlacement(5907, 0, 0, 27, 2, -96, true).wallPlaneX2());
		assertEquals(-72, new CachePlacement(5907, 0, 3, -21, 2, -75, true).wallPlaneZ2());
		// The wall shared by the portal room and the achievement room is one doorway of six pieces.
		List<CachePlacement> shared = walls(24, -96);
		assertEquals(6, shared.size());
		// The workshop's outer west wall has eight pieces, the middle two of them windows.
		List<CachePlacement> outer = walls(-120, -96);
		assertEquals(8, outer.size());
		assertEquals(2, outer.stream().filter(p -> p.objectId() == PlayerOwnedHouseCacheLayout.STAINED_GLASS_WINDOW).count());
	}

	private static List<CachePlacement> walls(int planeX2, int centerZ2) {
		// Keeps wall pieces with an even orientation whose wallPlaneX2 is the given plane, and
		// whose z2 lies within 21 of the given centre.
		return PlayerOwnedHouseCacheLayout.placements().stream()
				.filter(p -> p.wall() && (p.orientation() & 1) == 0 && p.wallPlaneX2() == planeX2)
				.filter(p -> Math.abs(p.z2() - centerZ2) <= 21).toList();
	}

	@Test
	void furnitureCategoryAndMounting() {
		assertNull(PohFurnitureCatalog.forObject(-1));
		for (PohFurnitureCatalog.Category category : PohFurnitureCatalog.Category.values()) {
			for (PohFurnitureCatalog.Entry entry : PohFurnitureCatalog.entries(category)) {
				// Each entry must come back from its own object id, so no two entries in any
				// categories can share an id.
				assertEquals(entry, PohFurnitureCatalog.forObject(entry.objectId()));
			}
		}
		PohFurnitureCatalog.Entry petHouse = PohFurnitureCatalog.forObject(PlayerOwnedHouseCacheLayout.NATURE_PET_HOUSE);
		assertTrue(petHouse.petCapacity() > 0);
		assertTrue(PohFurnitureCatalog.entries().stream().anyMatch(e -> e.type() == 4 && e.wallMounted()));
		assertTrue(PohFurnitureCatalog.entries().stream().filter(e -> e.type() == 22).noneMatch(PohFurnitureCatalog.Entry::wallMounted));
	}

	@Test
	void storedHousesAndPetsSurviveLoadAndSave(@TempDir Path root) throws Exception {
		// The assignment's X and Z are both multiples of 192, matching the plot origins above; the
		// pet house stores each pet's id, stack and position.
		Map<String, String> stored = Map.of("anotherscape_player_houses", "{Assignments:[{Owner:" + A + ",X:192,Z:-384}],"
				+ "PetHouses:[{Owner:" + UUID_A + ",Pets:[{Id:" + UUID_B + ",Stack:" + STACK + ",X:1,Y:2,Z:3}]}]}");
		MinecraftServer server = SavedDataFiles.world(root, stored);
		SavedDataFiles.assertSavedBack(server, stored, PlayerOwnedHouseSavedData.get(server));
	}
}
