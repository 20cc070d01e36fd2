/*
 * Maps a seven-by-seven grid of sixteen-tile source rooms onto a fixed square of target world
 * blocks, at three blocks per tile. It answers which room, chunk, doorway or wall any block column
 * belongs to. The room list is built once in row-major order, with the start and boss rooms at
 * fixed cells and the other 47 cycling through twelve ordinary source cells. shellInstances and
 * keepsCacheRoomObject decide which synthetic meshes a chunk gets and which source walls a room
 * keeps. The prepare and materialize methods pass room tiles to OsrsMapTraversal or
 * OsrsMapChunkMaterializer, and the resource-node methods edit mesh instances on the asset block
 * entity found at each chunk's low corner.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * Corrupted Gauntlet layout: a 7x7 grid of 16-by-16 cache rooms, each scaled three times into the
 * target world, with fixed start and boss rooms.
 */
public final class CorruptedGauntletLayout {
    /**
     * Rooms per side; rows step south in Z and columns step east in X from the grid's north-west
     * corner.
     */
    public static final int GRID_SIZE = 7;
    public static final int CLONE_FORMAT = 16;
    public static final int START_ROW = 4;
    public static final int START_COLUMN = 3;
    public static final int BOSS_ROW = 3;
    public static final int BOSS_COLUMN = 3;
    public static final int SOURCE_PLANE = 1;
    public static final int ROOM_SIZE_TILES = 16;
    public static final int TARGET_FLOOR_Y = 20;
    public static final int SAFETY_WALL_HEIGHT = 3;

    public static final int START_SOURCE_MIN_X = 1968;
    public static final int START_SOURCE_MIN_Y = 5664;
    public static final int BOSS_SOURCE_MIN_X = 1968;
    public static final int BOSS_SOURCE_MIN_Y = 5680;
    public static final int BOSS_SOURCE_X = 1976;
    public static final int BOSS_SOURCE_Y = 5688;
    public static final int BOSS_ENTRY_SOURCE_X = 1976;
    public static final int BOSS_ENTRY_SOURCE_Y = 5683;
    public static final int ENTRY_SOURCE_X = 1976;
    public static final int ENTRY_SOURCE_Y = 5669;
    public static final int SINGING_BOWL_OBJECT_ID = 35966;
    public static final int EXIT_PLATFORM_OBJECT_ID = 35965;
    public static final int EXIT_SOURCE_X = 1980;
    public static final int EXIT_SOURCE_Y = 5676;
    public static final int FLOOR_OBJECT_ID = 36046;
    public static final int EDGE_PANEL_OBJECT_ID = 35994;
    /**
     * Fixed vertical origin, in half-block units, for shell floor and edge-panel instances; each
     * instance stores it relative to twice the anchor's Y.
     */
    public static final int SCENE_BASE_Y2 = 43;
    public static final int BARRIER_OBJECT_ID = 37337;
    public static final int ROOM_WALL_OBJECT_ID = 6926;
    public static final int CORRUPT_DEPOSIT_OBJECT_ID = 35967;
    public static final int CORRUPT_PHREN_ROOTS_OBJECT_ID = 35969;
    public static final int CORRUPT_FISHING_SPOT_OBJECT_ID = 35971;
    public static final int CORRUPT_GRYM_ROOT_OBJECT_ID = 35973;
    public static final int CORRUPT_LINUM_TIRINUM_OBJECT_ID = 35975;
    /**
     * Wall scenery that keepsCacheRoomObject removes from every layout room, whatever its
     * position.
     */
    private static final Set<Integer> OBSTRUCTING_WALL_SCENERY_OBJECT_IDS = Set.of(
        35998,
        35999,
        36002,
        36003,
        36004,
        36005,
        36006,
        36007,
        36008
    );

    private static final int SCALE = 3;
    /**
     * Each room becomes 48 blocks, exactly three chunks, because the grid origin is chunk-aligned
     * (12480 and -13824 are multiples of 16).
     */
    private static final int CELL = ROOM_SIZE_TILES * SCALE;
    /**
     * Source walls within this many tiles of a room edge (local 0-1 or 14-15) count as edge walls;
     * walls further in are dropped.
     */
    private static final int ROOM_WALL_EDGE_BAND = 1;
    /**
     * Tiles 7 and 8 of each room edge form the doorway, which is target offsets 21 to 26 within a
     * 48-block cell.
     */
    private static final int CORRIDOR_MIN_OFFSET = 7;
    private static final int CORRIDOR_MAX_OFFSET = 8;
    /**
     * Blocks, two tiles, trimmed from each side of the boss room for containsBossInterior.
     */
    private static final int BOSS_INTERIOR_INSET = 6;
    private static final int TARGET_WEST_X = 12480;
    private static final int TARGET_NORTH_Z = -13824;
    /**
     * 12480 + 7 * 48 = 12816; the south edge likewise ends at -13824 + 336 = -13488, both
     * exclusive.
     */
    private static final int TARGET_EAST_X_EXCLUSIVE = TARGET_WEST_X + GRID_SIZE * CELL;
    private static final int TARGET_SOUTH_Z_EXCLUSIVE = TARGET_NORTH_Z + GRID_SIZE * CELL;
    /**
     * Twelve source rooms reused in order by every room that is neither start nor boss; see
     * buildRooms.
     */
    private static final int[][] ORDINARY_SOURCE_CELLS = {
        {1920, 5632}, {1936, 5632}, {1952, 5632},
        {1920, 5648}, {1936, 5648}, {1952, 5648},
        {1920, 5664}, {1936, 5664}, {1952, 5664},
        {1920, 5680}, {1936, 5680}, {1952, 5680}
    };

    /**
     * Object ids that placeResourceNode adds and clearRoomResourceMeshes strips.
     */
    private static final Set<Integer> RUNTIME_RESOURCE_OBJECT_IDS = Set.of(
        CORRUPT_DEPOSIT_OBJECT_ID,
        CORRUPT_PHREN_ROOTS_OBJECT_ID,
        CORRUPT_FISHING_SPOT_OBJECT_ID,
        CORRUPT_GRYM_ROOT_OBJECT_ID,
        CORRUPT_LINUM_TIRINUM_OBJECT_ID
    );

    /**
     * Declaration order matters: START_ROOM and BOSS_ROOM call room(), which reads ROOMS, so ROOMS
     * must be initialised first or class initialisation would fail on a null list.
     */
    private static final List<CoxRaidLayout.Room> ROOMS = buildRooms();
    private static final CoxRaidLayout.Room START_ROOM = room(START_ROW, START_COLUMN);
    private static final CoxRaidLayout.Room BOSS_ROOM = room(BOSS_ROW, BOSS_COLUMN);
    private static final AABB BOUNDS = new AABB(
        TARGET_WEST_X, -4.0, TARGET_NORTH_Z,
        TARGET_EAST_X_EXCLUSIVE, 84.0, TARGET_SOUTH_Z_EXCLUSIVE);

    private CorruptedGauntletLayout() {}

    public static List<CoxRaidLayout.Room> rooms() {
        return ROOMS;
    }

    /**
     * Rejects out-of-range cells before indexing, so callers get a clear exception rather than a
     * wrong room; e.g. room(3, 3) returns list entry 3 * 7 + 3 = 24, the boss room.
     */
    public static CoxRaidLayout.Room room(int row, int column) {
        if (row < 0 || row >= GRID_SIZE || column < 0 || column >= GRID_SIZE) {
            throw new IllegalArgumentException("Room outside Corrupted Gauntlet 7x7 grid");
        }
        return ROOMS.get(row * GRID_SIZE + column);
    }

    /**
     * Returns the first room whose block range overlaps the chunk, or null outside the grid. Rooms
     * are chunk-aligned and three chunks wide, so each grid chunk overlaps exactly one room; e.g.
     * chunk X 780 (blocks 12480-12495) falls in column 0.
     */
    public static CoxRaidLayout.Room roomForTargetChunk(ChunkPos chunk) {
        int minimumX = chunk.getMinBlockX();
        int maximumX = chunk.getMaxBlockX();
        int minimumZ = chunk.getMinBlockZ();
        int maximumZ = chunk.getMaxBlockZ();
        for (CoxRaidLayout.Room room : ROOMS) {
            if (maximumX >= room.targetMinX() && minimumX < room.targetMaxXExclusive()
                    && maximumZ >= room.targetMinZ() && minimumZ < room.targetMaxZExclusive()) {
                return room;
            }
        }
        return null;
    }

    /**
     * Compares with equals against the 49 built rooms, so a room built by any other layout gives
     * false.
     */
    public static boolean isRoom(CoxRaidLayout.Room candidate) {
        return ROOMS.contains(candidate);
    }

    public static boolean isBossRoom(CoxRaidLayout.Room candidate) {
        return BOSS_ROOM.equals(candidate);
    }

    public static boolean isStartRoom(CoxRaidLayout.Room candidate) {
        return START_ROOM.equals(candidate);
    }

    /**
     * Matches FLOOR_OBJECT_ID or the range 36052-36059; these are dropped from cache rooms, and
     * shellInstances lays its own grid of FLOOR_OBJECT_ID.
     */
    public static boolean isTemplateFloorObject(int objectId) {
        return objectId == FLOOR_OBJECT_ID || (objectId >= 36052 && objectId <= 36059);
    }

    /**
     * Builds the synthetic meshes for the part of one room that lies in the given chunk. These are
     * one floor piece per 3-by-3 tile, plus an edge panel on each room side that lies on the
     * grid's outer boundary. Rooms not in the layout get none, and the result is unmodifiable.
     */
    public static List<OsrsMapAssetBlockEntity.Instance> shellInstances(
            CoxRaidLayout.Room room, ChunkPos chunk, BlockPos anchor) {
        if (!isRoom(room)) {
            return List.of();
        }
        List<OsrsMapAssetBlockEntity.Instance> instances = new ArrayList<>();
        // Positions are in half-block units: a tile starting at block x spans x to x+2, so 2x + 3
        // is its centre; e.g. x 12480 gives 24963, block 12481.5. Of the 256 floor pieces per
        // room, only those centred in this chunk survive addShellInstance.
        for (int x = room.targetMinX(); x < room.targetMaxXExclusive(); x += SCALE) {
            for (int z = room.targetMinZ(); z < room.targetMaxZExclusive(); z += SCALE) {
                addShellInstance(instances, chunk, anchor, FLOOR_OBJECT_ID, 22, 0, x * 2 + SCALE, z * 2 + SCALE);
            }
        }
        // Twice the room's centre, which is already in half-block units; e.g. column 0 gives 12480
        // + 12528 = 25008, block 12504.
        int centerX2 = room.targetMinX() + room.targetMaxXExclusive();
        int centerZ2 = room.targetMinZ() + room.targetMaxZExclusive();
        // Panels sit 4.5 blocks in from the outer edge, with orientation 0, 2, 3 and 1 used for
        // north, south, west and east.
        if (room.targetMinZ() == TARGET_NORTH_Z) {
            addShellInstance(instances, chunk, anchor, EDGE_PANEL_OBJECT_ID, 10, 0, centerX2, room.targetMinZ() * 2
                + 9);
        }
        if (room.targetMaxZExclusive() == TARGET_SOUTH_Z_EXCLUSIVE) {
            addShellInstance(instances, chunk, anchor, EDGE_PANEL_OBJECT_ID, 10, 2, centerX2, room.targetMaxZExclusive()
                * 2 - 9);
        }
        if (room.targetMinX() == TARGET_WEST_X) {
            addShellInstance(instances, chunk, anchor, EDGE_PANEL_OBJECT_ID, 10, 3, room.targetMinX() * 2 + 9,
                centerZ2);
        }
        if (room.targetMaxXExclusive() == TARGET_EAST_X_EXCLUSIVE) {
            addShellInstance(instances, chunk, anchor, EDGE_PANEL_OBJECT_ID, 10, 1, room.targetMaxXExclusive() * 2
                - 9, centerZ2);
        }
        return List.copyOf(instances);
    }

    private static void addShellInstance(
            List<OsrsMapAssetBlockEntity.Instance> instances,
            ChunkPos chunk, BlockPos anchor, int objectId, int type, int orientation, int x2, int z2) {
        // Clips by the instance's block position, and floorDiv rounds negative half-coordinates
        // down (e.g. -27647 gives -13824). The position is then stored relative to the anchor, so
        // each mesh is added only for the chunk it lies in.
        int x = Math.floorDiv(x2, 2);
        int z = Math.floorDiv(z2, 2);
        if (x < chunk.getMinBlockX() || x > chunk.getMaxBlockX() || z < chunk.getMinBlockZ()
                || z > chunk.getMaxBlockZ()) {
            return;
        }
        instances.add(new OsrsMapAssetBlockEntity.Instance(
            objectId, type, orientation, x2 - anchor.getX() * 2, SCENE_BASE_Y2 - anchor.getY() * 2,
            z2 - anchor.getZ() * 2, false, 0, 0, 0, true, -1, 0, 0));
    }

    /** Only the doorway lanes between neighbouring rooms are accessible; the rest of each edge is a wall. */
    public static boolean isConnectionColumn(int x, int z) {
        // Columns outside the grid are never doorways.
        if (!contains(x, z)) {
            return false;
        }
        // Offsets within the containing 48-block cell, 0-47.
        int localX = Math.floorMod(x - TARGET_WEST_X, CELL);
        int localZ = Math.floorMod(z - TARGET_NORTH_Z, CELL);
        boolean middleX = localX >= CORRIDOR_MIN_OFFSET * SCALE && localX < (CORRIDOR_MAX_OFFSET + 1) * SCALE;
        boolean middleZ = localZ >= CORRIDOR_MIN_OFFSET * SCALE && localZ < (CORRIDOR_MAX_OFFSET + 1) * SCALE;
        // Doorway lanes reach 6 blocks, two tiles, into each room from a shared edge.
        int band = (CORRIDOR_MAX_OFFSET - CORRIDOR_MIN_OFFSET + 1) * SCALE;
        // x - localX is the cell's west edge, and a lane counts only where a neighbour exists on
        // that side, so the outer ring stays closed. E.g. x 12530, z -13802 (local 2, 22) is a
        // doorway into column 1. x 12482 at the same z is not, because its cell starts at the
        // grid's west edge.
        return middleZ && (localX < band && x - localX > TARGET_WEST_X
            || localX >= CELL - band && x - localX + CELL < TARGET_EAST_X_EXCLUSIVE)
            || middleX && (localZ < band && z - localZ > TARGET_NORTH_Z
            || localZ >= CELL - band && z - localZ + CELL < TARGET_SOUTH_Z_EXCLUSIVE);
    }

    /**
     * Drops obstructing scenery, template floors and interior room walls; edge walls stay except at
     * the corridor openings toward neighbouring rooms.
     */
    public static boolean keepsCacheRoomObject(CoxRaidLayout.Room candidate, int objectId, int sourceX, int sourceY) {
        // Rooms not in the layout keep every object unchanged.
        if (!isRoom(candidate)) {
            return true;
        }
        if (isObstructingWallSceneryObject(objectId) || isTemplateFloorObject(objectId)) {
            return false;
        }
        // Only ROOM_WALL_OBJECT_ID walls get the positional edge and doorway tests below.
        if (objectId != ROOM_WALL_OBJECT_ID) {
            return true;
        }
        // Local source tiles, 0-15 within the room.
        int localX = sourceX - candidate.sourceMinX();
        int localY = sourceY - candidate.sourceMinY();
        int oppositeEdge = ROOM_SIZE_TILES - ROOM_WALL_EDGE_BAND - 1;
        boolean onWestOrEastEdge = localX <= ROOM_WALL_EDGE_BAND || localX >= oppositeEdge;
        boolean onSouthOrNorthEdge = localY <= ROOM_WALL_EDGE_BAND || localY >= oppositeEdge;
        if (!onWestOrEastEdge && !onSouthOrNorthEdge) {
            return false;
        }
        // Neighbours are judged from the target grid, so rooms on the outer ring keep their
        // outward-facing wall band whole.
        boolean hasWestNeighbour = candidate.targetMinX() > TARGET_WEST_X;
        boolean hasEastNeighbour = candidate.targetMaxXExclusive() < TARGET_EAST_X_EXCLUSIVE;
        boolean hasNorthNeighbour = candidate.targetMinZ() > TARGET_NORTH_Z;
        boolean hasSouthNeighbour = candidate.targetMaxZExclusive() < TARGET_SOUTH_Z_EXCLUSIVE;
        // Opens west/east walls at local Y 7-8 and, below, south/north walls at local X 7-8, the
        // source-tile form of isConnectionColumn's lanes. E.g. a wall at local (0, 7) in a
        // column-2 room is dropped, while one at local (0, 6) is kept.
        boolean inVerticalCorridor = ((localX <= ROOM_WALL_EDGE_BAND && hasWestNeighbour)
            || (localX >= oppositeEdge && hasEastNeighbour))
            && localY >= CORRIDOR_MIN_OFFSET && localY <= CORRIDOR_MAX_OFFSET;
        // The low source-Y edge pairs with the southern target neighbour and the high edge with
        // the northern one.
        boolean inHorizontalCorridor = ((localY <= ROOM_WALL_EDGE_BAND && hasSouthNeighbour)
            || (localY >= oppositeEdge && hasNorthNeighbour))
            && localX >= CORRIDOR_MIN_OFFSET && localX <= CORRIDOR_MAX_OFFSET;
        return !inVerticalCorridor && !inHorizontalCorridor;
    }

    public static boolean requiresSolidWallCollision(CoxRaidLayout.Room candidate, int objectId) {
        return isRoom(candidate) && objectId == ROOM_WALL_OBJECT_ID;
    }

    /** Every column inside the layout gets a safety floor. */
    public static boolean isSafetyFloorColumn(int x, int z) {
        return contains(x, z);
    }

    /** The outermost ring of columns around the whole grid. */
    public static boolean isExteriorWallColumn(int x, int z) {
        // A one-block-wide ring: the first and last column in X and in Z of the 336-block square.
        return contains(x, z) && (x == TARGET_WEST_X || x == TARGET_EAST_X_EXCLUSIVE - 1
            || z == TARGET_NORTH_Z || z == TARGET_SOUTH_Z_EXCLUSIVE - 1);
    }

    public static boolean isObstructingWallSceneryObject(int objectId) {
        return OBSTRUCTING_WALL_SCENERY_OBJECT_IDS.contains(objectId);
    }

    public static boolean contains(BlockPos position) {
        return contains(position.getX(), position.getZ());
    }

    public static boolean contains(int x, int z) {
        return x >= TARGET_WEST_X && x < TARGET_EAST_X_EXCLUSIVE
            && z >= TARGET_NORTH_Z && z < TARGET_SOUTH_Z_EXCLUSIVE;
    }

    /** Boss-room cells inset from the room's edges. */
    public static boolean containsBossInterior(BlockPos position) {
        return containsBossInterior(position.getX(), position.getZ());
    }

    public static boolean containsBossInterior(int x, int z) {
        // The boss room spans X 12624-12671 and Z -13680 to -13633, so the interior is X
        // 12630-12665 and Z -13674 to -13639.
        return x >= BOSS_ROOM.targetMinX() + BOSS_INTERIOR_INSET && x < BOSS_ROOM.targetMaxXExclusive()
            - BOSS_INTERIOR_INSET && z >= BOSS_ROOM.targetMinZ() + BOSS_INTERIOR_INSET
            && z < BOSS_ROOM.targetMaxZExclusive() - BOSS_INTERIOR_INSET;
    }

    public static int bossCenterX() {
        // Midpoint of the 48-block room: (12624 + 12672) / 2 = 12648; the Z centre is likewise
        // -13656.
        return (BOSS_ROOM.targetMinX() + BOSS_ROOM.targetMaxXExclusive()) / 2;
    }

    public static int bossCenterZ() {
        return (BOSS_ROOM.targetMinZ() + BOSS_ROOM.targetMaxZExclusive()) / 2;
    }

    public static int bossEntryX() {
        return BOSS_ROOM.targetTileX(BOSS_ENTRY_SOURCE_X, BOSS_ENTRY_SOURCE_Y) + 1;
    }

    public static int bossEntryZ() {
        return BOSS_ROOM.targetTileZ(BOSS_ENTRY_SOURCE_X, BOSS_ENTRY_SOURCE_Y) + 1;
    }

    public static AABB bounds() {
        return BOUNDS;
    }

    /**
     * Uses the room's reference tile, eight tiles in from its source corner, and the room's name
     * as the label passed to OsrsMapTraversal.
     */
    public static BlockPos prepareRoomCenter(ServerLevel level, int row, int column) {
        CoxRaidLayout.Room room = room(row, column);
        return OsrsMapTraversal.prepareInstancedCoordinate(
            level,
            room,
            room.referenceX(),
            room.referenceY(),
            room.sourcePlane(),
            room.name());
    }

    /** The target chunks covering one room, X-major. */
    public static List<ChunkPos> chunksForRoom(int row, int column) {
        // floorDiv of maxExclusive - 1 gives the last chunk touched; e.g. room (0,0) spans chunk X
        // 780-782 and Z -864 to -862, nine chunks, matching the list's initial capacity.
        CoxRaidLayout.Room room = room(row, column);
        int minimumChunkX = Math.floorDiv(room.targetMinX(), ((16)));
        int maximumChunkX = Math.floorDiv(room.targetMaxXExclusive() - 1, ((16)));
        int minimumChunkZ = Math.floorDiv(room.targetMinZ(), ((16)));
        int maximumChunkZ = Math.floorDiv(room.targetMaxZExclusive() - 1, ((16)));
        List<ChunkPos> chunks = new ArrayList<>(9);
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                chunks.add(new ChunkPos(chunkX, chunkZ));
            }
        }
        return List.copyOf(chunks);
    }

    /** Materialise every chunk under one room and return the block above its reference tile centre. */
    public static BlockPos materializeRoomCenter(ServerLevel level, int row, int column) {
        CoxRaidLayout.Room room = room(row, column);
        // The target tile is resolved from map data before any chunk is materialised.
        BlockPos target = CoxRaidLayout.targetTileCenter(
            room,
            room.referenceX(),
            room.referenceY(),
            room.sourcePlane(),
            OsrsMapData.forServer(level.getServer())).above();
        for (ChunkPos chunk : chunksForRoom(row, column)) {
            OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk);
        }
        return target;
    }

    /** Add one resource node mesh and its block on top of the given floor position. */
    public static BlockPos placeResourceNode(ServerLevel level, BlockPos floorPosition, OsrsResourceKind kind) {
        // Resolving the object id first means a kind outside this layout throws before any chunk
        // is materialised or block changed.
        int objectId = resourceObjectId(kind);
        BlockPos target = floorPosition.above();
        ChunkPos chunkPosition = new ChunkPos(target);
        // Materialises the chunk before looking up its asset anchor; if there is still none, the
        // method throws without placing anything.
        OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunkPosition);
        LevelChunk chunk = level.getChunk(chunkPosition.x, chunkPosition.z);
        OsrsMapAssetBlockEntity assets = assetBlockEntity(chunk);
        if (assets == null) {
            throw new IllegalStateException("Corrupted Gauntlet room has no cache-object asset anchor");
        }
        OsrsMapData.ObjectProfile profile = OsrsMapData.forServer(level.getServer()).object(objectId);
        BlockPos anchor = assets.getBlockPos();
        // Half-block centre of the target block, made relative to the anchor below; the Y offset
        // uses the floor position, not the target block.
        int originX2 = target.getX() * 2 + 1;
        int originZ2 = target.getZ() * 2 + 1;
        // Animation id and cycle come from the object's map profile, and a negative animation id
        // sets the argument between them to 0 instead of 1.
        OsrsMapAssetBlockEntity.Instance instance = new OsrsMapAssetBlockEntity.Instance(
            objectId,
            10,
            0,
            originX2 - anchor.getX() * 2,
            floorPosition.getY() * 2 - anchor.getY() * 2,
            originZ2 - anchor.getZ() * 2,
            false,
            0,
            0,
            0,
            true,
            profile.animationId(),
            profile.animationId() < 0 ? 0 : 1,
            profile.animationCycleTicks());
        assets.addInstance(instance);
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(target, ModBlocks.OSRS_RESOURCE.get().defaultBlockState().setValue(
            OsrsResourceBlock.KIND, kind), 3);
        return target;
    }

    /** Remove the matching resource mesh instance at the target block. */
    public static void removeResourceNode(ServerLevel level, BlockPos target, OsrsResourceKind kind) {
        // Unlike placeResourceNode, this materialises no chunk and does nothing without an asset
        // anchor. It removes only the first instance whose id and X/Z half-coordinates match; Y is
        // not compared, and the block at target is left as is.
        LevelChunk chunk = level.getChunkAt(target);
        OsrsMapAssetBlockEntity assets = assetBlockEntity(chunk);
        if (assets == null) {
            return;
        }
        int objectId = resourceObjectId(kind);
        int worldX2 = target.getX() * 2 + 1;
        int worldZ2 = target.getZ() * 2 + 1;
        BlockPos anchor = assets.getBlockPos();
        assets.instances().stream()
            .filter(instance -> instance.objectId() == objectId)
            .filter(instance -> anchor.getX() * 2 + instance.x2() == worldX2)
            .filter(instance -> anchor.getZ() * 2 + instance.z2() == worldZ2)
            .findFirst()
            .ifPresent(assets::removeInstance);
    }

    /** Drop every runtime resource mesh instance from the room centre's chunk. */
    public static void clearRoomResourceMeshes(ServerLevel level, BlockPos roomCenter) {
        // Filters only the chunk containing roomCenter, so runtime resource meshes in the room's
        // other chunks remain. The list is replaced in one call with every non-resource instance.
        LevelChunk chunk = level.getChunkAt(roomCenter);
        OsrsMapAssetBlockEntity assets = assetBlockEntity(chunk);
        if (assets == null) {
            return;
        }
        assets.setInstances(assets.instances().stream()
            .filter(instance -> !RUNTIME_RESOURCE_OBJECT_IDS.contains(instance.objectId()))
            .toList());
    }

    /**
     * Arrivals use the start room's fixed entry tile, not its reference tile.
     */
    public static BlockPos prepareEntry(ServerLevel level) {
        return OsrsMapTraversal.prepareInstancedCoordinate(
            level, START_ROOM, ENTRY_SOURCE_X, ENTRY_SOURCE_Y, SOURCE_PLANE, "Corrupted Gauntlet start-room entry");
    }

    public static BlockPos prepareBossCenter(ServerLevel level) {
        // Keeps the Y that traversal prepares for the boss source tile but replaces X and Z with
        // the room's geometric centre.
        BlockPos prepared = OsrsMapTraversal.prepareInstancedCoordinate(level, BOSS_ROOM, BOSS_SOURCE_X, BOSS_SOURCE_Y, SOURCE_PLANE, "Corrupted Gauntlet boss-room centre");
        return new BlockPos(bossCenterX(), prepared.getY(), bossCenterZ());
    }

    public static BlockPos prepareBossEntry(ServerLevel level) {
        return OsrsMapTraversal.prepareInstancedCoordinate(
            level, BOSS_ROOM, BOSS_ENTRY_SOURCE_X, BOSS_ENTRY_SOURCE_Y, SOURCE_PLANE,
            "Corrupted Gauntlet boss-room entry");
    }

    public static boolean isRuntimeResourceObject(int objectId) {
        return RUNTIME_RESOURCE_OBJECT_IDS.contains(objectId);
    }

    /**
     * Only the five corrupt kinds map to ids; any other kind throws IllegalArgumentException.
     */
    private static int resourceObjectId(OsrsResourceKind kind) {
        return switch (kind) {
            case CORRUPT_DEPOSIT -> CORRUPT_DEPOSIT_OBJECT_ID;
            case CORRUPT_PHREN_ROOTS -> CORRUPT_PHREN_ROOTS_OBJECT_ID;
            case CORRUPT_FISHING_SPOT -> CORRUPT_FISHING_SPOT_OBJECT_ID;
            case CORRUPT_GRYM_ROOT -> CORRUPT_GRYM_ROOT_OBJECT_ID;
            case CORRUPT_LINUM_TIRINUM -> CORRUPT_LINUM_TIRINUM_OBJECT_ID;
            default -> throw new IllegalArgumentException("Not a Corrupted Gauntlet resource: " + kind);
        };
    }

    /**
     * Looks for the chunk's asset entity at its minimum X/Z corner, one block above the minimum
     * build height; null when nothing is there or the entity has another type.
     */
    private static OsrsMapAssetBlockEntity assetBlockEntity(LevelChunk chunk) {
        BlockPos anchor = new BlockPos(
            chunk.getPos().getMinBlockX(),
            chunk.getMinBuildHeight() + 1,
            chunk.getPos().getMinBlockZ());
        BlockEntity blockEntity = chunk.getBlockEntity(anchor);
        return blockEntity instanceof OsrsMapAssetBlockEntity assets ? assets : null;
    }

    /**
     * Row-major, so list index = row * 7 + column. Start and boss cells take fixed sources and do
     * not advance ordinaryIndex, while the other 47 cycle through twelve cells. E.g. room (0,0)
     * gets 1920,5632, and room (1,5), the thirteenth ordinary room, wraps back to it.
     */
    private static List<CoxRaidLayout.Room> buildRooms() {
        List<CoxRaidLayout.Room> result = new ArrayList<>(GRID_SIZE * GRID_SIZE);
        int ordinaryIndex = 0;
        for (int row = 0; row < GRID_SIZE; row++) {
            for (int column = 0; column < GRID_SIZE; column++) {
                final int sourceMinX;
                final int sourceMinY;
                if (row == START_ROW && column == START_COLUMN) {
                    sourceMinX = START_SOURCE_MIN_X;
                    sourceMinY = START_SOURCE_MIN_Y;
                } else if (row == BOSS_ROW && column == BOSS_COLUMN) {
                    sourceMinX = BOSS_SOURCE_MIN_X;
                    sourceMinY = BOSS_SOURCE_MIN_Y;
                } else {
                    int[] source = ORDINARY_SOURCE_CELLS[ordinaryIndex++ % ORDINARY_SOURCE_CELLS.length];
                    sourceMinX = source[0];
                    sourceMinY = source[1];
                }
                // The reference tile is the source room's centre tile, e.g. 1928,5640 for the
                // first ordinary cell.
                int referenceX = sourceMinX + ROOM_SIZE_TILES / 2;
                int referenceY = sourceMinY + ROOM_SIZE_TILES / 2;
                // The target corner steps 48 blocks east per column and 48 blocks south per row
                // from the grid's north-west corner.
                result.add(new CoxRaidLayout.Room(
                    -1, "Corrupted Gauntlet room " + row + "," + column, sourceMinX, sourceMinY,
                    ROOM_SIZE_TILES, ROOM_SIZE_TILES,
                    SOURCE_PLANE,
                    TARGET_WEST_X + column * CELL,
                    TARGET_NORTH_Z + row * CELL,
                    0,
                    referenceX,
                    referenceY));
            }
        }
        return List.copyOf(result);
    }
}
