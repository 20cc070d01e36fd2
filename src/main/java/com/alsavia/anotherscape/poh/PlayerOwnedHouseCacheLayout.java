/*
 * Describes one fixed house estate as data: thirteen rooms on a grid of 24 units, five along z =
 * -48 and two columns of four running south from its end rooms, plus an unmodifiable list of
 * object placements. Placement positions are stored doubled so half-unit offsets stay whole
 * numbers. Class initialisation builds the rooms first, then derives each room's wall pieces from
 * which sides face a neighbour or the courtyard, merges walls that two rooms share, and appends
 * hand-placed furniture and garden objects. Callers read the results through rooms(),
 * placements(), objectIds() and hasDoor().
 */
package com.alsavia.anotherscape.poh;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlayerOwnedHouseCacheLayout {
	static final int ROOM_SPAN = 24;
	static final int ROOM_HALF = ROOM_SPAN / 2;
	static final int ESTATE_RADIUS = 64;

	static final int WALL_HEIGHT = 5;
	static final int ROOF_BASE_Y = 6;
	static final int ROOF_LAYERS = 4;

	static final int MARBLE_WALL = 5907;
	static final int STAINED_GLASS_WINDOW = 13255;
	static final int PORTAL_NEXUS = 33408;
	static final int SPIRIT_TREE = 29227;
	static final int FAIRY_RING = 29228;
	static final int ORNATE_POOL = 29241;
	static final int GILDED_ALTAR = 13197;
	static final int NATURE_PET_HOUSE = 26832;

	/**
	 * Positions of the eight wall pieces along one room side, in doubled units, six apart and
	 * symmetric about the side's middle; indices 3 and 4 (values -3 and 3) are the middle pair,
	 * which becomes the doorway gap or, on a closed side, stained-glass windows.
	 */
	private static final int[] WALL_ORIGINS_X2 = {
		-21, -15, -9, -3, 3, 9, 15, 21
	};

	enum RoomKind {
		WORKSHOP,
		OCCULT,
		PORTAL,
		ACHIEVEMENT,
		CHAPEL,
		TROPHY,
		QUEST,
		MENAGERIE,
		COMBAT,
		COSTUME,
		KITCHEN,
		BEDROOM,
		DINING
	}

	enum Side {
		NORTH(0, -1),
		EAST(1, 0),
		SOUTH(0, 1),
		WEST(-1, 0);

		final int stepX;
		final int stepZ;

		Side(int stepX, int stepZ) {
			this.stepX = stepX;
			this.stepZ = stepZ;
		}
	}

	record Room(int centerX, int centerZ, RoomKind kind) {
	}

	/**
	 * x2, y2 and z2 are doubled coordinates; the seven-argument constructor sets animationId to
	 * -1, the value every non-animated piece gets.
	 */
	record CachePlacement(int objectId, int type, int orientation, int x2, int y2, int z2, boolean wall,
			int animationId) {
		CachePlacement(int objectId, int type, int orientation, int x2, int y2, int z2, boolean wall) {
			this(objectId, type, orientation, x2, y2, z2, wall, -1);
		}

		/**
		 * Returns the x of the plane a wall piece marks: wallPlacement stores side walls 21
		 * doubled units from the room centre, and the ±3 here brings west and east pieces out to
		 * ±24, the room edge. Only the low two bits of orientation count, so 4 behaves like 0.
		 */
		int wallPlaneX2() {
			return x2 + switch (orientation & 3) {
				case 0 -> -3; // Barrier is on the west boundary.
				case 2 -> 3; // Barrier is on the east boundary.
				default -> 0;
			};
		}

		/**
		 * The same correction on z for north and south pieces: WORKSHOP's south wall is stored at
		 * z2 -75 and TROPHY's north wall at -69, and both report plane -72, which is how
		 * addRoomShells sees them as one wall.
		 */
		int wallPlaneZ2() {
			return z2 + switch (orientation & 3) {
				case 1 -> -3; // Barrier is on the north boundary.
				case 3 -> 3; // Barrier is on the south boundary.
				default -> 0;
			};
		}
	}

	/**
	 * ROOMS must stay above PLACEMENTS: static fields initialise in declaration order, and
	 * createPlacements reaches addRoomShells, which iterates ROOMS, so swapping them would make
	 * that loop read null.
	 */
	private static final List<Room> ROOMS = createRooms();
	private static final List<CachePlacement> PLACEMENTS = createPlacements();

	private PlayerOwnedHouseCacheLayout() {
	}

	static List<Room> rooms() {
		return ROOMS;
	}

	static List<CachePlacement> placements() {
		return PLACEMENTS;
	}

	/**
	 * Collects the distinct ids across all placements; Set.copyOf returns an unmodifiable set with
	 * unspecified iteration order, so the first-seen order of the LinkedHashSet is not kept.
	 */
	static Set<Integer> objectIds() {
		Set<Integer> ids = new LinkedHashSet<>();
		for (CachePlacement placement : PLACEMENTS) {
			ids.add(placement.objectId());
		}
		return Set.copyOf(ids);
	}

	private static List<Room> createRooms() {
		List<Room> rooms = new ArrayList<>(13);
		rooms.add(new Room(-48, -48, RoomKind.WORKSHOP));
		rooms.add(new Room(-24, -48, RoomKind.OCCULT));
		rooms.add(new Room(0, -48, RoomKind.PORTAL));
		rooms.add(new Room(24, -48, RoomKind.ACHIEVEMENT));
		rooms.add(new Room(48, -48, RoomKind.CHAPEL));
		rooms.add(new Room(-48, -24, RoomKind.TROPHY));
		rooms.add(new Room(-48, 0, RoomKind.QUEST));
		rooms.add(new Room(-48, 24, RoomKind.MENAGERIE));
		rooms.add(new Room(-48, 48, RoomKind.COMBAT));
		rooms.add(new Room(48, -24, RoomKind.COSTUME));
		rooms.add(new Room(48, 0, RoomKind.KITCHEN));
		rooms.add(new Room(48, 24, RoomKind.BEDROOM));
		rooms.add(new Room(48, 48, RoomKind.DINING));
		return List.copyOf(rooms);
	}

	private static List<CachePlacement> createPlacements() {
		List<CachePlacement> placements = new ArrayList<>();
		addRoomShells(placements);

		// Workshop, occult, portal and achievement rooms.
		add(placements, 6795, 10, 0, -48, -52);
		add(placements, 6799, 10, 0, -54, -43);
		add(placements, 6802, 10, 2, -42, -43);
		add(placements, 29147, 10, 0, -30, -51);
		addAnimated(placements, 29148, 10, 0, -24, -43, 7302);
		add(placements, 29149, 10, 0, -18, -51);
		add(placements, 13659, 10, 0, -24, -55);
		addAnimated(placements, PORTAL_NEXUS, 10, 0, 0, -48, 367);
		add(placements, 29153, 10, 0, 20, -50);
		add(placements, 29170, 10, 2, 28, -55);
		add(placements, 50712, 10, 0, 28, -42);

		// Chapel.
		add(placements, GILDED_ALTAR, 10, 0, 48, -52);
		addAnimated(placements, 13213, 10, 0, 43, -52, 3573);
		addAnimated(placements, 13213, 10, 0, 53, -52, 3573);
		add(placements, 13216, 10, 2, 48, -40);

		// Trophy, quest, menagerie and combat rooms.
		add(placements, 29422, 10, 0, -48, -24);
		add(placements, 29226, 10, 1, -56, 0);
		add(placements, 29178, 10, 3, -40, 0);
		add(placements, NATURE_PET_HOUSE, 10, 0, -54, 20);
		add(placements, 29232, 10, 0, -42, 28);
		add(placements, 29337, 10, 0, -48, 48);
		addRug(placements, -48, 48);

		// Costume room.
		add(placements, 18769, 10, 3, 56, -30);
		add(placements, 18797, 10, 1, 55, -24);
		add(placements, 18809, 10, 3, 56, -17);
		add(placements, 13544, 10, 3, 56, -4);
		addAnimated(placements, 13564, 10, 3, 56, 3, 3720);
		add(placements, 13567, 10, 1, 42, 0);

		// Bedroom and dining room.
		add(placements, 13154, 10, 0, 48, 20);
		add(placements, 13161, 10, 1, 56, 29);
		add(placements, 13299, 10, 0, 48, 48);
		for (int x : new int[] { 39, 45, 51, 57 }) {
			add(placements, 13306, 10, 0, x, 42);
			add(placements, 13306, 10, 2, x, 54);
		}

		// Ornamental outdoor gardens.
		add(placements, SPIRIT_TREE, 10, 0, -24, -24);
		addAnimated(placements, FAIRY_RING, 10, 0, 24, -24, 9845);
		addAnimated(placements, ORNATE_POOL, 10, 0, 0, -24, 7304);
		add(placements, 29233, 10, 0, -24, 0);
		add(placements, 29234, 10, 0, 24, 0);
		add(placements, 29235, 10, 0, -24, 24);
		add(placements, 29236, 10, 0, 24, 24);
		add(placements, 29274, 10, 1, -10, 0);
		add(placements, 29275, 10, 3, 10, 0);
		addZenGarden(placements);
		return List.copyOf(placements);
	}

	/**
	 * Emits eight pieces per room side, minus the middle pair on doorway sides, while closed sides
	 * get windows in that pair. Pieces are keyed by boundary plane and axis, so a wall shared by
	 * two rooms is emitted once, from whichever room comes first in ROOMS; since each of those
	 * rooms counts the other as a neighbour, both would produce the same gap.
	 */
	private static void addRoomShells(List<CachePlacement> placements) {
		Set<RoomCoordinate> centers = new LinkedHashSet<>();
		for (Room room : ROOMS) {
			centers.add(new RoomCoordinate(room.centerX(), room.centerZ()));
		}

		Map<WallKey, CachePlacement> walls = new LinkedHashMap<>();
		for (Room room : ROOMS) {
			for (Side side : Side.values()) {
				boolean doorway = hasDoor(room, side, centers);
				for (int index = 0; index < WALL_ORIGINS_X2.length; index++) {
					if (doorway && (index == 3 || index == 4)) {
						continue;
					}
					int objectId = (!doorway && (index == 3 || index == 4)) ? STAINED_GLASS_WINDOW : MARBLE_WALL;
					CachePlacement placement = wallPlacement(room, side, WALL_ORIGINS_X2[index], objectId);
					// Adjacent rooms share a boundary; keep only the first piece for each wall position.
					WallKey key = new WallKey(placement.wallPlaneX2(), placement.wallPlaneZ2(), placement.orientation() & 1);
					walls.putIfAbsent(key, placement);
				}
			}
		}
		placements.addAll(walls.values());
	}

	static boolean hasDoor(Room room, Side side) {
		Set<RoomCoordinate> centers = new LinkedHashSet<>();
		for (Room candidate : ROOMS) {
			centers.add(new RoomCoordinate(candidate.centerX(), candidate.centerZ()));
		}

		return hasDoor(room, side, centers);
	}

	/**
	 * A side has a door when a room sits one span away on it or the courtyard rule opens it:
	 * WORKSHOP (-48, -48) gets doors east to OCCULT and south to TROPHY, and none north or west.
	 */
	private static boolean hasDoor(Room room, Side side, Set<RoomCoordinate> centers) {
		return hasNeighbour(room, side, centers) || opensIntoCourtyard(room, side);
	}

	private static boolean hasNeighbour(Room room, Side side, Set<RoomCoordinate> centers) {
		return centers.contains(new RoomCoordinate(room.centerX() + side.stepX * ROOM_SPAN,
			room.centerZ() + side.stepZ * ROOM_SPAN));
	}

	/**
	 * The three middle rooms of the top row open south, and column rooms from z = -24 down open
	 * inward. The corner rooms (-48, -48) and (48, -48) fail every test, since |x| < 48 excludes
	 * them from the first and z >= -24 from the others.
	 */
	private static boolean opensIntoCourtyard(Room room, Side side) {
		if (room.centerZ() == -48 && Math.abs(room.centerX()) < 48) {
			return side == Side.SOUTH; // Front doors.
		}
		if (room.centerX() == -48 && room.centerZ() >= -24) {
			return side == Side.EAST; // Left wing opens onto the courtyard.
		}
		if (room.centerX() == 48 && room.centerZ() >= -24) {
			return side == Side.WEST; // Right wing opens onto the courtyard.
		}
		return false;
	}

	/**
	 * Builds one wall piece: it sits ROOM_SPAN - 3 = 21 doubled units from the centre along the
	 * side's step and alongX2 along the wall, at type 0, with the orientation that wallPlaneX2 and
	 * wallPlaneZ2 map back to this side's edge.
	 */
	private static CachePlacement wallPlacement(Room room, Side side, int alongX2, int objectId) {
		int centerX2 = room.centerX() * 2;
		int centerZ2 = room.centerZ() * 2;
		int insetBoundaryX2 = side.stepX * (ROOM_SPAN - 3); // Inset the wall slightly inside the room boundary.
		int insetBoundaryZ2 = side.stepZ * (ROOM_SPAN - 3);

		int orientation = switch (side) {
			case NORTH -> 1;
			case EAST -> 2;
			case SOUTH -> 3;
			case WEST -> 0;
		};
		return side == Side.NORTH || side == Side.SOUTH
			? new CachePlacement(objectId, 0, orientation, centerX2 + alongX2, 2, centerZ2 + insetBoundaryZ2, true)
			: new CachePlacement(objectId, 0, orientation, centerX2 + insetBoundaryX2, 2, centerZ2 + alongX2, true);
	}

	private static void addRug(List<CachePlacement> placements, int centerX, int centerZ) {
		add(placements, 41126, 22, 0, centerX - 3, centerZ);
		add(placements, 41128, 22, 0, centerX, centerZ);
		add(placements, 41130, 22, 0, centerX + 3, centerZ);
	}

	/**
	 * Twelve type-22 tiles on a 3-by-4 grid cycle through the five ids. Arguments evaluate left to
	 * right, so the id uses index before the increment and the orientation uses it after: the
	 * first tile takes ids[0] with orientation 1, the fourth ids[3] with orientation 0, the sixth
	 * ids[0] again with orientation 2.
	 */
	private static void addZenGarden(List<CachePlacement> placements) {
		int[] ids = { 29242, 29243, 29244, 29245, 29246 };
		int index = 0;
		for (int z : new int[] { 12, 24, 36, 48 }) {
			for (int x : new int[] { -12, 0, 12 }) {
				add(placements, ids[index++ % ids.length], 22, index & 3, x, z);
			}
		}
	}

	private static void add(List<CachePlacement> placements, int objectId, int type, int orientation, int x, int z) {
		placements.add(new CachePlacement(objectId, type, orientation, x * 2, 2, z * 2, false));
	}

	private static void addAnimated(List<CachePlacement> placements, int objectId, int type, int orientation,
			int x, int z, int animationId) {
		placements.add(new CachePlacement(objectId, type, orientation, x * 2, 2, z * 2, false, animationId));
	}

	private record RoomCoordinate(int x, int z) {
	}

	private record WallKey(int x2, int z2, int axis) {
	}
}
