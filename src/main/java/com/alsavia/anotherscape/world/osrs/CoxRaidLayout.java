/*
 * Places source rooms, each a rectangle of source tiles on one plane, into 96-block cells of a
 * Minecraft grid at three blocks per tile. Each room gets its own quarter-turn rotation and a
 * vertical shift that puts its reference tile's surface at y 20. Static tables hold the staged
 * rooms, the sections that start and end each floor, the per-floor routes and the stair footprints
 * between floors. Their initializers must run in declaration order, because later tables read
 * earlier ones. The Room record does the coordinate math in both directions plus the edge and
 * passage tests; the static methods look up a room by stage, validate source tiles and delegate to
 * it.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Chambers of Xeric room layout.
 *
 * <p>
 * Source rooms use OSRS tile coordinates, while destinations use Minecraft block coordinates with
 * three blocks per tile. Every room has its own rotation applied to both footprint and geometry.
 */
public final class CoxRaidLayout {
    /**
     * Equals the number of entries in ROOMS (stages 0 to 18); room(stage) checks against
     * ROOMS.size(), not this constant.
     */
    public static final int ROOM_COUNT = 19;
    /**
     * The y that Room.yOffset moves a room's reference tile surface to; other tiles keep their
     * height relative to that tile.
     */
    public static final int TARGET_FLOOR_Y = 20;

    /**
     * The Tekton, Ice Demon, Vanguards, Guardians and Thieving entrance tiles also serve as those
     * rooms' reference tiles in ROOMS.
     */
    public static final int TEKTON_ENTRANCE_SOURCE_X = 3312;
    public static final int TEKTON_ENTRANCE_SOURCE_Y = 5285;
    public static final int TEKTON_PASSAGE_SOURCE_X = 3310;
    public static final int TEKTON_PASSAGE_SOURCE_Y = 5306;
    public static final int ICE_DEMON_ENTRANCE_SOURCE_X = 3317;
    public static final int ICE_DEMON_ENTRANCE_SOURCE_Y = 5349;
    public static final int VANGUARDS_ENTRANCE_SOURCE_X = 3314;
    public static final int VANGUARDS_ENTRANCE_SOURCE_Y = 5317;
    public static final int TIGHTROPE_ENTRANCE_SOURCE_X = 3312;
    public static final int TIGHTROPE_ENTRANCE_SOURCE_Y = 5349;
    public static final int GUARDIANS_ENTRANCE_SOURCE_X = 3315;
    public static final int GUARDIANS_ENTRANCE_SOURCE_Y = 5255;
    public static final int THIEVING_ENTRANCE_SOURCE_X = 3311;
    public static final int THIEVING_ENTRANCE_SOURCE_Y = 5383;
    public static final int TEKTON_REFERENCE_X = 12043;
    public static final int TEKTON_REFERENCE_Z = -11793;

    /**
     * Each source tile becomes a SCALE by SCALE block square; SCALE / 2 = 1 is the offset of that
     * square's middle block.
     */
    private static final int SCALE = 3;
    /**
     * cellX gives column corners 11904, 12000, 12096 and 12192. CELL is 32 tiles times 3 blocks,
     * so a 32-tile room fills exactly one cell, and every corner and size is a multiple of 16,
     * which lines cells up with chunks.
     */
    private static final int WEST_X = 11904;
    private static final int CELL = 96;
    /**
     * Each floor has two rows of cells: row 0 starts at the floor's Z and row 1 starts 96 blocks
     * further south.
     */
    private static final int FLOOR_ONE_Z = -11904;
    private static final int FLOOR_TWO_Z = -12288;
    private static final int FLOOR_THREE_Z = -12576;
    /**
     * Corner of the Great Olm cell, which holds a 64-tile room, that is 192 blocks on a side.
     */
    private static final int OLM_FLOOR_X = 12096;
    private static final int OLM_FLOOR_Z = -12864;
    /**
     * Inclusive source tile box of 6 by 6 tiles; room 1 also uses its corner (3341, 5349) as its
     * reference tile.
     */
    private static final int CRAB_SPAWN_MIN_X = 3336;
    private static final int CRAB_SPAWN_MAX_X = 3341;
    private static final int CRAB_SPAWN_MIN_Y = 5349;
    private static final int CRAB_SPAWN_MAX_Y = 5354;

    /**
     * Must be declared before TRANSITIONS and FLOOR_ROUTES, which read it. As a section it has
     * stage -1, and its cell corner is (12096, -11808).
     */
    private static final Room ENTRY_LOBBY = section(
            "Floor 1 Lobby A", 3264, 5184, 32, 32, 0,
            cellX(2), cellZ(FLOOR_ONE_Z, 1), 0, 3275, 5194);

    /**
     * Arguments per entry: stage, name, south-west source tile, size in tiles, source plane,
     * target cell corner, clockwise quarter turns, reference tile. room(stage) returns
     * ROOMS.get(stage), so each entry's stage must equal its list index.
     */
    private static final List<Room> ROOMS = List.of(
            room(0, "Tekton", 3296, 5280, 32, 32, 1,
                    cellX(1), cellZ(FLOOR_ONE_Z, 1), 3, TEKTON_ENTRANCE_SOURCE_X,
                    TEKTON_ENTRANCE_SOURCE_Y),
            room(1, "Jewelled Crabs", 3328, 5344, 32, 32, 2,
                    cellX(0), cellZ(FLOOR_ONE_Z, 1), 3, CRAB_SPAWN_MAX_X, CRAB_SPAWN_MIN_Y),
            room(2, "Floor 1 Scavengers", 3264, 5216, 32, 32, 0,
                    cellX(0), cellZ(FLOOR_ONE_Z, 0), 3, 3275, 5226),
            room(3, "Ice Demon", 3296, 5344, 32, 32, 0,
                    cellX(1), cellZ(FLOOR_ONE_Z, 0), 1, ICE_DEMON_ENTRANCE_SOURCE_X,
                    ICE_DEMON_ENTRANCE_SOURCE_Y),
            room(4, "Lizardman Shamans", 3296, 5248, 32, 32, 0,
                    cellX(2), cellZ(FLOOR_ONE_Z, 0), 1, 3312, 5253),
            room(5, "Floor 1 Farming", 3264, 5440, 32, 32, 0,
                    cellX(3), cellZ(FLOOR_ONE_Z, 0), 0, 3273, 5449),
            room(6, "Vanguards", 3296, 5312, 32, 32, 0,
                    cellX(2), cellZ(FLOOR_TWO_Z, 1), 3, VANGUARDS_ENTRANCE_SOURCE_X,
                    VANGUARDS_ENTRANCE_SOURCE_Y),
            room(7, "Thieving", 3296, 5376, 32, 32, 0,
                    cellX(1), cellZ(FLOOR_TWO_Z, 1), 3, THIEVING_ENTRANCE_SOURCE_X,
                    THIEVING_ENTRANCE_SOURCE_Y),
            room(8, "Floor 2 Scavengers", 3328, 5216, 32, 32, 0,
                    cellX(0), cellZ(FLOOR_TWO_Z, 1), 3, 3339, 5226),
            room(9, "Vespula", 3328, 5280, 32, 32, 2,
                    cellX(0), cellZ(FLOOR_TWO_Z, 0), 0, 3344, 5285),
            room(10, "Floor 2 Farming", 3296, 5440, 32, 32, 1,
                    cellX(1), cellZ(FLOOR_TWO_Z, 0), 1, 3312, 5442),
            room(11, "Tightrope", 3296, 5344, 32, 32, 1,
                    cellX(2), cellZ(FLOOR_TWO_Z, 0), 1, 3312, 5349),
            room(12, "Guardians", 3296, 5248, 32, 32, 2,
                    cellX(2), cellZ(FLOOR_THREE_Z, 0), 3, GUARDIANS_ENTRANCE_SOURCE_X,
                    GUARDIANS_ENTRANCE_SOURCE_Y),
            room(13, "Vasa", 3296, 5280, 32, 32, 0,
                    cellX(1), cellZ(FLOOR_THREE_Z, 0), 3, 3312, 5285),
            room(14, "Floor 3 Scavengers", 3264, 5216, 32, 32, 1,
                    cellX(0), cellZ(FLOOR_THREE_Z, 0), 3, 3282, 5226),
            room(15, "Skeletal Mystics", 3328, 5248, 32, 32, 1,
                    cellX(0), cellZ(FLOOR_THREE_Z, 1), 3, 3344, 5264),
            room(16, "Muttadiles", 3296, 5312, 32, 32, 1,
                    cellX(1), cellZ(FLOOR_THREE_Z, 1), 1, 3312, 5317),
            room(17, "Floor 3 Farming", 3296, 5440, 32, 32, 0,
                    cellX(2), cellZ(FLOOR_THREE_Z, 1), 1, 3308, 5444),
            room(18, "Great Olm", 3200, 5696, 64, 64, 0,
                    OLM_FLOOR_X, OLM_FLOOR_Z, 0, 3232, 5724));

    // The entry lobby, then each floor's end section followed by the next floor's start section.
    private static final List<Room> TRANSITIONS = List.of(
            ENTRY_LOBBY,
            section("Floor 1 End", 3296, 5152, 32, 32, 0,
                    cellX(3), cellZ(FLOOR_ONE_Z, 1), 2, 3307, 5162),
            section("Floor 2 Start", 3264, 5696, 32, 32, 0,
                    cellX(3), cellZ(FLOOR_TWO_Z, 1), 0, 3274, 5706),
            section("Floor 2 End", 3296, 5152, 32, 32, 0,
                    cellX(3), cellZ(FLOOR_TWO_Z, 0), 1, 3307, 5162),
            section("Floor 3 Start", 3264, 5696, 32, 32, 0,
                    cellX(3), cellZ(FLOOR_THREE_Z, 0), 0, 3274, 5706),
            section("Floor 3 End", 3296, 5152, 32, 32, 0,
                    cellX(3), cellZ(FLOOR_THREE_Z, 1), 1, 3310, 5162));

    /**
     * Static fields initialize top to bottom, so this and FLOOR_ROUTES must stay below ROOMS and
     * TRANSITIONS, or they would read null lists.
     */
    private static final List<Room> ALL_SECTIONS = allSections();
    /**
     * Floors 1 to 3 use stages 0-5, 6-11 and 12-17; stage 18 (Great Olm) is reached only through
     * the last floor transition.
     */
    private static final List<List<Room>> FLOOR_ROUTES = List.of(
            floorRoute(ENTRY_LOBBY, 0, TRANSITIONS.get(1)),
            floorRoute(TRANSITIONS.get(2), 6, TRANSITIONS.get(3)),
            floorRoute(TRANSITIONS.get(4), 12, TRANSITIONS.get(5)));

    /**
     * Each end section's 3 by 3 tile footprint leads to the next floor's start section. Each start
     * section's 1 by 3 footprint leads back to the previous floor's end, and the floor 3 end leads
     * into the Great Olm room at its reference tile.
     */
    private static final List<FloorTransition> FLOOR_TRANSITIONS = List.of(
            new FloorTransition(TRANSITIONS.get(1), 3307, 5174, 0, 3, 3,
                    TRANSITIONS.get(2), 3274, 5706, 0, "Floor 2"),
            new FloorTransition(TRANSITIONS.get(2), 3280, 5711, 0, 1, 3,
                    TRANSITIONS.get(1), 3307, 5162, 0, "Floor 1"),
            new FloorTransition(TRANSITIONS.get(3), 3307, 5174, 0, 3, 3,
                    TRANSITIONS.get(4), 3274, 5706, 0, "Floor 3"),
            new FloorTransition(TRANSITIONS.get(4), 3280, 5711, 0, 1, 3,
                    TRANSITIONS.get(3), 3307, 5162, 0, "Floor 2"),
            new FloorTransition(TRANSITIONS.get(5), 3307, 5174, 0, 3, 3,
                    ROOMS.get(18), 3232, 5724, 0, "Great Olm"));

    /**
     * Spans every cell with 64 blocks to spare on each side: X from 11904 - 64 to 12288 + 64, and
     * Z from the Olm cell's -12864 - 64 to floor 1 row 1's far edge at -11712 + 64.
     */
    private static final AABB BOUNDS = new AABB(
            11840.0, -64.0, -12928.0,
            12352.0, 160.0, -11648.0);

    private CoxRaidLayout() {
    }

    /**
     * Indexed by stage, so rooms().get(n) is the same room that room(n) returns.
     */
    public static List<Room> rooms() {
        return ROOMS;
    }

    /** Section where floor 1 starts. */
    public static Room entryLobby() {
        return ENTRY_LOBBY;
    }

    /** Every room followed by every transition section, including the entry lobby. */
    public static List<Room> sections() {
        return ALL_SECTIONS;
    }

    /** One route per floor: its start section, its six rooms, then its end section. */
    public static List<List<Room>> floorRoutes() {
        return FLOOR_ROUTES;
    }

    /** Stairs between floors and into the Great Olm section. */
    public static List<FloorTransition> floorTransitions() {
        return FLOOR_TRANSITIONS;
    }

    /** The last section of floor 3. */
    public static Room floorThreeEnd() {
        return TRANSITIONS.get(5);
    }

    /**
     * Returns the first transition in FLOOR_TRANSITIONS order whose plane matches and whose stair
     * footprint covers the block's X and Z; the block's Y is ignored, and the result is null when
     * none match.
     */
    public static FloorTransition floorTransitionAt(BlockPos position, int sourcePlane) {
        for (FloorTransition transition : FLOOR_TRANSITIONS) {
            if (transition.sourcePlane() == sourcePlane && transition.containsTarget(position)) {
                return transition;
            }
        }
        return null;
    }

    /**
     * Only staged rooms can be looked up here; transition sections have stage -1 and are reached
     * through sections() or floorRoutes().
     */
    public static Room room(int stage) {
        if (stage < 0 || stage >= ROOMS.size()) {
            throw new IllegalArgumentException("Invalid CoX stage " + stage);
        }
        return ROOMS.get(stage);
    }

    /** Inclusive source tile area where the jewelled crabs spawn. */
    public static boolean isJewelledCrabsSpawnArea(int sourceX, int sourceY, int sourcePlane) {
        // The plane must match the crab room's own plane (2), and the tile bounds are inclusive on
        // all four sides.
        Room crabs = room(1);
        return sourcePlane == crabs.sourcePlane()
                && sourceX >= CRAB_SPAWN_MIN_X
                && sourceX <= CRAB_SPAWN_MAX_X
                && sourceY >= CRAB_SPAWN_MIN_Y
                && sourceY <= CRAB_SPAWN_MAX_Y;
    }

    /**
     * Chunk max block coordinates are inclusive while room maxima are exclusive, so a chunk ending
     * exactly at a room's west edge does not match. Rooms are tested before transition sections,
     * and the first overlap wins.
     */
    public static Room roomForTargetChunk(ChunkPos chunk) {
        int minX = chunk.getMinBlockX();
        int maxX = chunk.getMaxBlockX();
        int minZ = chunk.getMinBlockZ();
        int maxZ = chunk.getMaxBlockZ();
        for (Room room : ALL_SECTIONS) {
            if (maxX >= room.targetMinX() && minX < room.targetMaxXExclusive()
                    && maxZ >= room.targetMinZ() && minZ < room.targetMaxZExclusive()) {
                return room;
            }
        }
        return null;
    }

    /** Whether the chunk touches one of the target areas of the older layout. */
    public static boolean isLegacyTargetChunk(ChunkPos chunk) {
        // Six fixed block rectangles, each given as min X, min Z, exclusive max X, exclusive max Z
        // and tested with intersects.
        return intersects(chunk, 12000, -12000, 12816, -11856)
                || intersects(chunk, 12000, -12000, 12384, -11808)
                || intersects(chunk, 12000, -11904, 12192, -11520)
                || intersects(chunk, 12000, -12288, 12816, -12096)
                || intersects(chunk, 12000, -12576, 12816, -12384)
                || intersects(chunk, 12432, -12864, 12624, -12672);
    }

    /**
     * Tests the block's center point, so a block counts as inside only when its center lies within
     * BOUNDS.
     */
    public static boolean contains(BlockPos position) {
        return BOUNDS.contains(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5);
    }

    /**
     * Checks every room and transition footprint with no margin, and ignores the plane: a tile on
     * any plane counts if its X and Y fall in some section.
     */
    public static boolean isSourceTemplateCoordinate(int osrsX, int osrsY) {
        for (Room room : ALL_SECTIONS) {
            if (room.containsSource(osrsX, osrsY, 0)) {
                return true;
            }
        }
        return false;
    }

    public static AABB bounds() {
        return BOUNDS;
    }

    /**
     * Returns the north-west corner block of the tile's 3 by 3 target square. Y is the tile's own
     * surface plus the room's yOffset, so only the reference tile lands exactly at TARGET_FLOOR_Y.
     * Throws for a tile or plane outside the room.
     */
    public static BlockPos targetTileOrigin(int stage, int sourceX, int sourceY, int sourcePlane,
            OsrsMapData data) {
        Room room = room(stage);
        requireSource(room, sourceX, sourceY, sourcePlane);
        return new BlockPos(
                room.targetTileX(sourceX, sourceY),
                data.surfaceY(sourcePlane, sourceX, sourceY) + room.yOffset(data),
                room.targetTileZ(sourceX, sourceY));
    }

    /**
     * Offsetting the corner by (1, 0, 1) gives the middle block of the 3 by 3 square.
     */
    public static BlockPos targetTileCenter(int stage, int sourceX, int sourceY, int sourcePlane,
            OsrsMapData data) {
        return targetTileOrigin(stage, sourceX, sourceY, sourcePlane, data).offset(1, 0, 1);
    }

    /**
     * Takes a Room directly so that transition sections, whose stage of -1 room(stage) would
     * reject, can be used too; otherwise it matches the stage overload.
     */
    public static BlockPos targetTileCenter(Room room, int sourceX, int sourceY, int sourcePlane,
            OsrsMapData data) {
        requireSource(room, sourceX, sourceY, sourcePlane);
        return new BlockPos(
                room.targetTileX(sourceX, sourceY),
                data.surfaceY(sourcePlane, sourceX, sourceY) + room.yOffset(data),
                room.targetTileZ(sourceX, sourceY)).offset(1, 0, 1);
    }

    /**
     * Maps the block's center, not its corner, and floors the result, so flipped axes still land
     * on one block. With rotation 2 and width 32, local x 0 becomes 95.5, which floors to block
     * 95; mapping the corner would give 96, which is outside the room. The source is not checked
     * against the room.
     */
    public static BlockPos translate(int stage, BlockPos source, OsrsMapData data) {
        Room room = room(stage);
        return new BlockPos(
                (int) Math.floor(room.targetPointX(source.getX() + 0.5, source.getZ() + 0.5)),
                source.getY() + room.yOffset(data),
                (int) Math.floor(room.targetPointZ(source.getX() + 0.5, source.getZ() + 0.5)));
    }

    /**
     * Continuous form of the mapping with no flooring, so points inside a block keep their
     * fractional offsets after rotation.
     */
    public static Vec3 translate(int stage, Vec3 source, OsrsMapData data) {
        Room room = room(stage);
        return new Vec3(
                room.targetPointX(source.x, source.z),
                source.y + room.yOffset(data),
                room.targetPointZ(source.x, source.z));
    }

    /**
     * Returns whether the target block lies inside the square around the source tile's center whose
     * half-width is the radius in source tiles plus one more tile.
     */
    public static boolean nearSourceTarget(BlockPos targetPosition, int stage, int sourceX,
            int sourceY, int radiusTiles) {
        Room room = room(stage);
        int targetCenterX = room.targetTileX(sourceX, sourceY) + SCALE / 2;
        int targetCenterZ = room.targetTileZ(sourceX, sourceY) + SCALE / 2;
        // A negative radius counts as 0. Radius 2 gives 2 * 3 + 3 = 9 blocks on each side of the
        // center block, tested as a square, not a circle.
        int radiusBlocks = Math.max(0, radiusTiles) * SCALE + SCALE;
        return Math.abs(targetPosition.getX() - targetCenterX) <= radiusBlocks
                && Math.abs(targetPosition.getZ() - targetCenterZ) <= radiusBlocks;
    }

    /**
     * floorDiv keeps positions west or north of the room on negative tile indexes instead of
     * rounding them toward zero. The target tile is mapped back to a source tile, and the
     * Manhattan distance to the given tile is returned. Positions outside the room are not
     * rejected.
     */
    public static int targetDistanceTiles(BlockPos targetPosition, int stage, int sourceX, int sourceY) {
        Room room = room(stage);
        int targetTileX = Math.floorDiv(targetPosition.getX() - room.targetMinX(), SCALE);
        int targetTileZ = Math.floorDiv(targetPosition.getZ() - room.targetMinZ(), SCALE);
        int targetSourceX = room.sourceTileX(targetTileX, targetTileZ);
        int targetSourceY = room.sourceTileY(targetTileX, targetTileZ);
        return Math.abs(targetSourceX - sourceX) + Math.abs(targetSourceY - sourceY);
    }

    /**
     * Requires the room's exact plane and a tile inside its footprint with zero margin; anything
     * else throws IllegalArgumentException.
     */
    private static void requireSource(Room room, int sourceX, int sourceY, int sourcePlane) {
        if (sourcePlane != room.sourcePlane() || !room.containsSource(sourceX, sourceY, 0)) {
            throw new IllegalArgumentException(
                    room.name() + " does not contain source " + sourceX + "," + sourceY + "," + sourcePlane);
        }
    }

    /**
     * The chunk edges are inclusive block coordinates, and the rectangle is half-open on its max
     * sides.
     */
    private static boolean intersects(ChunkPos chunk, int minX, int minZ, int maxXExclusive,
            int maxZExclusive) {
        return chunk.getMaxBlockX() >= minX
                && chunk.getMinBlockX() < maxXExclusive
                && chunk.getMaxBlockZ() >= minZ
                && chunk.getMinBlockZ() < maxZExclusive;
    }

    private static Room room(int stage, String name, int sourceX, int sourceY, int widthTiles,
            int heightTiles, int sourcePlane, int targetX, int targetZ, int rotation,
            int referenceX, int referenceY) {
        return new Room(stage, name, sourceX, sourceY, widthTiles, heightTiles, sourcePlane,
                targetX, targetZ, rotation, referenceX, referenceY);
    }

    /**
     * Stage -1 marks a fixed transition section that is not reachable through room(stage).
     */
    private static Room section(String name, int sourceX, int sourceY, int widthTiles,
            int heightTiles, int sourcePlane, int targetX, int targetZ, int rotation,
            int referenceX, int referenceY) {
        return room(-1, name, sourceX, sourceY, widthTiles, heightTiles, sourcePlane,
                targetX, targetZ, rotation, referenceX, referenceY);
    }

    /**
     * Example: cellX(2) = 11904 + 2 * 96 = 12096, and cellZ(FLOOR_TWO_Z, 1) = -12288 + 96 =
     * -12192.
     */
    private static int cellX(int column) {
        return WEST_X + column * CELL;
    }

    private static int cellZ(int floorZ, int row) {
        return floorZ + row * CELL;
    }

    /**
     * Rooms come first, then transitions, so lookups that return the first match prefer staged
     * rooms. The result is immutable.
     */
    private static List<Room> allSections() {
        ArrayList<Room> sections = new ArrayList<>(ROOMS.size() + TRANSITIONS.size());
        sections.addAll(ROOMS);
        sections.addAll(TRANSITIONS);
        return List.copyOf(sections);
    }

    /**
     * Takes six consecutive stages starting at firstStage; subList throws if fewer than six follow
     * it.
     */
    private static List<Room> floorRoute(Room start, int firstStage, Room end) {
        ArrayList<Room> route = new ArrayList<>(8);
        route.add(start);
        route.addAll(ROOMS.subList(firstStage, firstStage + 6));
        route.add(end);
        return List.copyOf(route);
    }

    /**
     * @param stage scheduler index, or {@code -1} for a fixed transition section
     * @param name human-readable room name
     * @param sourceMinX west-most source X tile
     * @param sourceMinY south-most source Y tile
     * @param widthTiles source X extent
     * @param heightTiles source Y extent
     * @param sourcePlane source floor
     * @param targetMinX west block edge of its build slot
     * @param targetMinZ north block edge of its build slot
     * @param rotation clockwise build steps used by both footprint and geometry
     * @param referenceX source X tile sampled for the vertical source-floor alignment
     * @param referenceY source Y tile sampled for the vertical source-floor alignment
     */
    public record Room(
            int stage,
            String name,
            int sourceMinX,
            int sourceMinY,
            int widthTiles,
            int heightTiles,
            int sourcePlane,
            int targetMinX,
            int targetMinZ,
            int rotation,
            int referenceX,
            int referenceY) {
        /** Normalizes the rotation to 0..3. */
        public Room {
            // floorMod maps -1 to 3 and 5 to 1. Every switch below has explicit cases 1 to 3 and
            // treats 0 as the default case.
            rotation = Math.floorMod(rotation, 4);
        }

        /**
         * Inclusive last source tile; the target maxima below are exclusive block edges instead.
         */
        public int sourceMaxX() {
            return sourceMinX + widthTiles - 1;
        }

        public int sourceMaxY() {
            return sourceMinY + heightTiles - 1;
        }

        /**
         * Exclusive edge in blocks: the rotated width in tiles times SCALE.
         */
        public int targetMaxXExclusive() {
            return targetMinX + targetWidthTiles() * SCALE;
        }

        public int targetMaxZExclusive() {
            return targetMinZ + targetHeightTiles() * SCALE;
        }

        /**
         * Odd rotations swap the axes, so a 64 by 32 tile room would span 32 tiles in target X.
         */
        public int targetWidthTiles() {
            return (rotation & 1) == 0 ? widthTiles : heightTiles;
        }

        public int targetHeightTiles() {
            return (rotation & 1) == 0 ? heightTiles : widthTiles;
        }

        public int sourceMinBlockX() {
            return OsrsMapData.minecraftX(sourceMinX);
        }

        /**
         * Uses sourceMaxY because the tile mapping measures target Z from the highest source Y (z
         * = sourceMaxY - sourceY), so that row sits at the room's targetMinZ side.
         */
        public int sourceMinBlockZ() {
            return OsrsMapData.minecraftZ(sourceMaxY());
        }

        /**
         * This is the shift targetPointX applies when rotation is 0; for other rotations the
         * mapping is not a plain shift.
         */
        public int deltaX() {
            return targetMinX - sourceMinBlockX();
        }

        public int deltaZ() {
            return targetMinZ - sourceMinBlockZ();
        }

        /**
         * Example: a reference surface at y 35 gives an offset of 20 - 35 = -15, applied to every
         * block of the room.
         */
        public int yOffset(OsrsMapData data) {
            return TARGET_FLOOR_Y - data.surfaceY(sourcePlane, referenceX, referenceY);
        }

        /**
         * Block-level inverse of targetPointX: it takes a target block and returns the source
         * block whose center maps into it. The "- 1" terms undo the flip for a whole block, not
         * for a point.
         */
        public int sourceWorldX(int targetWorldX, int targetWorldZ) {
            int x = targetWorldX - targetMinX;
            int z = targetWorldZ - targetMinZ;
            return switch (rotation) {
                case 1 -> sourceMinBlockX() + z;
                case 2 -> sourceMinBlockX() + widthTiles * SCALE - 1 - x;
                case 3 -> sourceMinBlockX() + widthTiles * SCALE - 1 - z;
                default -> sourceMinBlockX() + x;
            };
        }

        public int sourceWorldZ(int targetWorldX, int targetWorldZ) {
            int x = targetWorldX - targetMinX;
            int z = targetWorldZ - targetMinZ;
            return switch (rotation) {
                case 1 -> sourceMinBlockZ() + heightTiles * SCALE - 1 - x;
                case 2 -> sourceMinBlockZ() + heightTiles * SCALE - 1 - z;
                case 3 -> sourceMinBlockZ() + x;
                default -> sourceMinBlockZ() + z;
            };
        }

        /**
         * Rotates a point about the room's source corner. Flipped axes subtract from the full
         * extent (tiles * 3) with no "- 1", because this maps points, not block indexes.
         */
        public double targetPointX(double sourceWorldX, double sourceWorldZ) {
            double x = sourceWorldX - sourceMinBlockX();
            double z = sourceWorldZ - sourceMinBlockZ();
            return switch (rotation) {
                case 1 -> targetMinX + heightTiles * SCALE - z;
                case 2 -> targetMinX + widthTiles * SCALE - x;
                case 3 -> targetMinX + z;
                default -> targetMinX + x;
            };
        }

        public double targetPointZ(double sourceWorldX, double sourceWorldZ) {
            double x = sourceWorldX - sourceMinBlockX();
            double z = sourceWorldZ - sourceMinBlockZ();
            return switch (rotation) {
                case 1 -> targetMinZ + x;
                case 2 -> targetMinZ + heightTiles * SCALE - z;
                case 3 -> targetMinZ + widthTiles * SCALE - x;
                default -> targetMinZ + z;
            };
        }

        /**
         * Works in half-block units: the inputs are halved, mapped, doubled and rounded, so a
         * value of 1 stands for 0.5 blocks and stays exact after rotation.
         */
        public int targetPointX2(int sourceWorldX2, int sourceWorldZ2) {
            return (int) Math.round(targetPointX(sourceWorldX2 / 2.0, sourceWorldZ2 / 2.0) * 2.0);
        }

        public int targetPointZ2(int sourceWorldX2, int sourceWorldZ2) {
            return (int) Math.round(targetPointZ(sourceWorldX2 / 2.0, sourceWorldZ2 / 2.0) * 2.0);
        }

        /**
         * Tekton example (rotation 3, corner 12000, -11808): source (3312, 5285) gives x 16 and z
         * 5311 - 5285 = 26, so targetTileX = 12000 + 3 * 26 = 12078 and targetTileZ = -11808 + 3 *
         * (31 - 16) = -11763.
         */
        public int targetTileX(int sourceX, int sourceY) {
            int x = sourceX - sourceMinX;
            int z = sourceMaxY() - sourceY;
            return targetMinX + SCALE * switch (rotation) {
                case 1 -> heightTiles - 1 - z;
                case 2 -> widthTiles - 1 - x;
                case 3 -> z;
                default -> x;
            };
        }

        public int targetTileZ(int sourceX, int sourceY) {
            int x = sourceX - sourceMinX;
            int z = sourceMaxY() - sourceY;
            return targetMinZ + SCALE * switch (rotation) {
                case 1 -> x;
                case 2 -> heightTiles - 1 - z;
                case 3 -> widthTiles - 1 - x;
                default -> z;
            };
        }

        /**
         * Inverse of targetTileX and targetTileZ, working on tile indexes relative to the target
         * corner rather than on block coordinates; it does no bounds check.
         */
        public int sourceTileX(int targetTileX, int targetTileZ) {
            int offsetX = switch (rotation) {
                case 1 -> targetTileZ;
                case 2 -> widthTiles - 1 - targetTileX;
                case 3 -> widthTiles - 1 - targetTileZ;
                default -> targetTileX;
            };
            return sourceMinX + offsetX;
        }

        public int sourceTileY(int targetTileX, int targetTileZ) {
            int offsetY = switch (rotation) {
                case 1 -> heightTiles - 1 - targetTileX;
                case 2 -> heightTiles - 1 - targetTileZ;
                case 3 -> targetTileX;
                default -> targetTileZ;
            };
            return sourceMaxY() - offsetY;
        }

        /**
         * The margin widens the footprint by that many tiles on every side; every caller in this
         * class passes 0.
         */
        public boolean containsSource(int sourceX, int sourceY, int marginTiles) {
            return sourceX >= sourceMinX - marginTiles
                    && sourceX <= sourceMaxX() + marginTiles
                    && sourceY >= sourceMinY - marginTiles
                    && sourceY <= sourceMaxY() + marginTiles;
        }

        public boolean containsTarget(BlockPos position) {
            return containsTarget(position.getX(), position.getZ());
        }

        /**
         * Half-open in both axes, so the block at targetMaxXExclusive already belongs to the next
         * cell.
         */
        public boolean containsTarget(int x, int z) {
            return x >= targetMinX && x < targetMaxXExclusive()
                    && z >= targetMinZ && z < targetMaxZExclusive();
        }

        /**
         * Uses strict comparisons on half-open areas, so rooms that only touch along an edge do
         * not overlap.
         */
        public boolean overlaps(Room other) {
            return targetMinX < other.targetMaxXExclusive()
                    && targetMaxXExclusive() > other.targetMinX
                    && targetMinZ < other.targetMaxZExclusive()
                    && targetMaxZExclusive() > other.targetMinZ;
        }

        /** Whether the two target areas share part of an edge. */
        public boolean isEdgeAdjacent(Room other) {
            // Touching only at a corner gives false, because the shared edge must have a positive
            // length.
            boolean sharesEastWest = (targetMaxXExclusive() == other.targetMinX
                    || other.targetMaxXExclusive() == targetMinX)
                    && targetMinZ < other.targetMaxZExclusive()
                    && targetMaxZExclusive() > other.targetMinZ;
            boolean sharesNorthSouth = (targetMaxZExclusive() == other.targetMinZ
                    || other.targetMaxZExclusive() == targetMinZ)
                    && targetMinX < other.targetMaxXExclusive()
                    && targetMaxXExclusive() > other.targetMinX;
            return sharesEastWest || sharesNorthSouth;
        }

        /**
         * True when the passage tile's middle block is at least as close to the edge shared with
         * other as to any other edge of this room. Tekton's entrance center (12079, -11762) is 17
         * blocks from the east edge and farther from the others, so it faces the lobby cell to its
         * east.
         */
        public boolean passageFaces(Room other, int sourceX, int sourceY) {
            if (!containsSource(sourceX, sourceY, 0) || !isEdgeAdjacent(other)) {
                return false;
            }
            int passageX = targetTileX(sourceX, sourceY) + SCALE / 2;
            int passageZ = targetTileZ(sourceX, sourceY) + SCALE / 2;
            // Picks the shared edge in the order east, west, south, north; the last branch assumes
            // north, which isEdgeAdjacent guarantees.
            int seamDistance = targetMaxXExclusive() == other.targetMinX
                    ? targetMaxXExclusive() - passageX
                    : other.targetMaxXExclusive() == targetMinX
                            ? passageX - targetMinX
                            : targetMaxZExclusive() == other.targetMinZ
                                    ? targetMaxZExclusive() - passageZ
                                    : passageZ - targetMinZ;
            int nearestEdge = Math.min(Math.min(passageX - targetMinX, targetMaxXExclusive() - passageX),
                    Math.min(passageZ - targetMinZ, targetMaxZExclusive() - passageZ));
            // In a tie, such as a passage near a corner, several edges count as faced.
            return seamDistance == nearestEdge;
        }

        /**
         * Both passages must face each other; then they must line up along the seam: equal Z for
         * an east-west seam, equal X for a north-south one.
         */
        public boolean passageAligns(Room other, int sourceX, int sourceY, int otherX, int otherY) {
            if (!passageFaces(other, sourceX, sourceY)
                    || !other.passageFaces(this, otherX, otherY)) {
                return false;
            }
            int passageX = targetTileX(sourceX, sourceY) + SCALE / 2;
            int passageZ = targetTileZ(sourceX, sourceY) + SCALE / 2;
            int otherPassageX = other.targetTileX(otherX, otherY) + SCALE / 2;
            int otherPassageZ = other.targetTileZ(otherX, otherY) + SCALE / 2;
            boolean eastWest = targetMaxXExclusive() == other.targetMinX
                    || other.targetMaxXExclusive() == targetMinX;
            return eastWest ? passageZ == otherPassageZ : passageX == otherPassageX;
        }
    }

    /** A stair footprint in one section that leads to a destination section. */
    public record FloorTransition(
            Room sourceRoom,
            int sourceX,
            int sourceY,
            int sourcePlane,
            int sourceWidthTiles,
            int sourceDepthTiles,
            Room destinationRoom,
            int destinationX,
            int destinationY,
            int destinationPlane,
            String destinationLabel) {
        /**
         * The stair footprint covers tiles from (sourceX, sourceY) toward higher X and Y; it must
         * be at least one tile in each direction.
         */
        public FloorTransition {
            if (sourceWidthTiles < 1 || sourceDepthTiles < 1) {
                throw new IllegalArgumentException("CoX floor-transition footprint must be positive");
            }
        }

        /**
         * Records compare all their components, so the floor 1 and floor 2 end sections, which
         * share source tiles but differ in target corner and name, are not equal.
         */
        public boolean appliesTo(Room room) {
            return sourceRoom.equals(room);
        }

        public boolean containsTarget(BlockPos position) {
            // Cheap rejection before the per-tile loop; this method does not check the plane.
            if (!sourceRoom.containsTarget(position)) {
                return false;
            }
            // Each footprint tile is mapped to its 3 by 3 target square with the room's rotation,
            // so rotated stairs are matched correctly.
            for (int x = 0; x < sourceWidthTiles; x++) {
                for (int y = 0; y < sourceDepthTiles; y++) {
                    int minX = sourceRoom.targetTileX(sourceX + x, sourceY + y);
                    int minZ = sourceRoom.targetTileZ(sourceX + x, sourceY + y);
                    if (position.getX() >= minX && position.getX() < minX + SCALE
                            && position.getZ() >= minZ && position.getZ() < minZ + SCALE) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
