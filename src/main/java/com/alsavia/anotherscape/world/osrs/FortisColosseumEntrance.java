/*
 * Describes the colosseum entrance objects and the tile areas around them in OSRS coordinates, and
 * tests Minecraft block positions against those areas by converting through OsrsMapData. Object-id
 * checks pick out the entrance arches, lobby exit stairs and lobby arena entrance.
 * containsMinecraftBlock and intersectsMinecraftArea test the same three footprints.
 * containsTravelTriggerMinecraftBlock replaces the main doorway footprint with a wider exterior
 * tile box. Every footprint goes through one bounds rule that makes each tile three blocks wide in
 * X.
 */
package com.alsavia.anotherscape.world.osrs;

public final class FortisColosseumEntrance {
    public static final int OBJECT_ID = 50749;
    public static final int NORTH_ARCH_OBJECT_ID = 50825;
    public static final int SOUTH_ARCH_OBJECT_ID = 50826;
    public static final int LOBBY_EXIT_STAIRS_OBJECT_ID = 50750;
    public static final int LOBBY_ARENA_ENTRANCE_OBJECT_ID = 50751;
    public static final int EXTERIOR_STAIRS_OBJECT_ID = 52521;

    /**
     * OSRS anchor tile of the main doorway; WIDTH_TILES and DEPTH_TILES below give it a 1 by 2
     * tile footprint. Those two sizes are also the default for the lobby arena entrance footprint.
     */
    public static final int OSRS_X = 1796;
    public static final int OSRS_Y = 3106;
    public static final int PLANE = 0;
    public static final int WIDTH_TILES = 1;
    public static final int DEPTH_TILES = 2;

    public static final int LOBBY_BANK_CHEST_OSRS_X = 1805;
    public static final int LOBBY_BANK_CHEST_OSRS_Y = 9501;
    public static final int LOBBY_ENTRY_OSRS_X = 1804;
    public static final int LOBBY_ENTRY_OSRS_Y = 9501;
    public static final int LOBBY_EXIT_STAIRS_OSRS_X = 1796;
    public static final int LOBBY_EXIT_STAIRS_OSRS_Y = 9506;
    public static final int LOBBY_EXIT_STAIRS_WIDTH_TILES = 3;
    public static final int LOBBY_EXIT_STAIRS_DEPTH_TILES = 2;
    public static final int LOBBY_ARENA_ENTRANCE_OSRS_X = 1810;
    public static final int LOBBY_ARENA_ENTRANCE_OSRS_Y = 9506;
    public static final int EXTERIOR_EXIT_OSRS_X = 1793;
    public static final int EXTERIOR_EXIT_OSRS_Y = 3106;
    public static final int ARENA_ENTRY_OSRS_X = 1799;
    public static final int ARENA_ENTRY_OSRS_Y = 3106;

    /**
     * Inclusive lobby bounds read only by containsLobbyOsrsTile.
     */
    private static final int LOBBY_MINIMUM_OSRS_X = 1794;
    private static final int LOBBY_MAXIMUM_OSRS_X = 1812;
    private static final int LOBBY_MINIMUM_OSRS_Y = 9497;
    private static final int LOBBY_MAXIMUM_OSRS_Y = 9515;
    /**
     * Exterior travel trigger box, tested in OSRS tiles rather than as a block footprint.
     */
    private static final int EXTERIOR_TRIGGER_MINIMUM_OSRS_X = 1794;
    private static final int EXTERIOR_TRIGGER_MAXIMUM_OSRS_X = 1796;
    private static final int EXTERIOR_TRIGGER_MINIMUM_OSRS_Y = 3104;
    private static final int EXTERIOR_TRIGGER_MAXIMUM_OSRS_Y = 3109;
    /**
     * Box in which exterior stairs get a turned orientation in renderOrientation.
     */
    private static final int EXTERIOR_STAIRS_MINIMUM_OSRS_X = 1787;
    private static final int EXTERIOR_STAIRS_MAXIMUM_OSRS_X = 1791;
    private static final int EXTERIOR_STAIRS_MINIMUM_OSRS_Y = 3106;
    private static final int EXTERIOR_STAIRS_MAXIMUM_OSRS_Y = 3107;

    private FortisColosseumEntrance() {
    }

    public static boolean isObject(int objectId) {
        // Three ids count as the entrance: the main object and the north and south arches.
        return objectId == OBJECT_ID
                || objectId == NORTH_ARCH_OBJECT_ID
                || objectId == SOUTH_ARCH_OBJECT_ID;
    }

    public static boolean isLobbyArenaEntranceObject(int objectId) {
        return objectId == LOBBY_ARENA_ENTRANCE_OBJECT_ID;
    }

    public static boolean isLobbyExitStairsObject(int objectId) {
        return objectId == LOBBY_EXIT_STAIRS_OBJECT_ID;
    }

    /**
     * Only exterior stairs (id 52521) inside tiles X 1787..1791, Y 3106..3107 are shifted by two
     * of the four orientation steps, e.g. 3 becomes (3 + 2) & 3 = 1. Every other object or
     * position keeps its value, and & 3 folds any input into 0..3.
     */
    public static int renderOrientation(int objectId, int osrsX, int osrsY, int cacheOrientation) {
        boolean exteriorStairs = objectId == EXTERIOR_STAIRS_OBJECT_ID
                && osrsX >= EXTERIOR_STAIRS_MINIMUM_OSRS_X
                && osrsX <= EXTERIOR_STAIRS_MAXIMUM_OSRS_X
                && osrsY >= EXTERIOR_STAIRS_MINIMUM_OSRS_Y
                && osrsY <= EXTERIOR_STAIRS_MAXIMUM_OSRS_Y;
        return exteriorStairs
                ? (cacheOrientation + 2) & 3
                : cacheOrientation & 3;
    }

    /**
     * Covers the main doorway, lobby exit stairs and lobby arena entrance footprints; the exterior
     * trigger box is not part of this test.
     */
    public static boolean containsMinecraftBlock(int minecraftX, int minecraftZ) {
        return containsDoorwayMinecraftBlock(OSRS_X, OSRS_Y, minecraftX, minecraftZ)
                || containsLobbyExitStairsMinecraftBlock(minecraftX, minecraftZ)
                || containsLobbyArenaEntranceMinecraftBlock(minecraftX, minecraftZ);
    }

    /**
     * Same as containsMinecraftBlock, except that the main doorway footprint is replaced by the 3
     * by 6 tile box X 1794..1796, Y 3104..3109. That box is tested after converting the block back
     * to OSRS tiles.
     */
    public static boolean containsTravelTriggerMinecraftBlock(int minecraftX, int minecraftZ) {
        int osrsX = OsrsMapData.osrsX(minecraftX);
        int osrsY = OsrsMapData.osrsY(minecraftZ);
        boolean exterior = osrsX >= EXTERIOR_TRIGGER_MINIMUM_OSRS_X
                && osrsX <= EXTERIOR_TRIGGER_MAXIMUM_OSRS_X
                && osrsY >= EXTERIOR_TRIGGER_MINIMUM_OSRS_Y
                && osrsY <= EXTERIOR_TRIGGER_MAXIMUM_OSRS_Y;
        return exterior
                || containsLobbyExitStairsMinecraftBlock(minecraftX, minecraftZ)
                || containsLobbyArenaEntranceMinecraftBlock(minecraftX, minecraftZ);
    }

    /**
     * A footprint 3 tiles wide and 2 deep from tile (1796, 9506), so 9 blocks in X.
     */
    public static boolean containsLobbyExitStairsMinecraftBlock(int minecraftX, int minecraftZ) {
        return containsFootprintMinecraftBlock(
                LOBBY_EXIT_STAIRS_OSRS_X,
                LOBBY_EXIT_STAIRS_OSRS_Y,
                LOBBY_EXIT_STAIRS_WIDTH_TILES,
                LOBBY_EXIT_STAIRS_DEPTH_TILES,
                minecraftX,
                minecraftZ);
    }

    public static boolean containsLobbyArenaEntranceMinecraftBlock(int minecraftX, int minecraftZ) {
        return containsDoorwayMinecraftBlock(
                LOBBY_ARENA_ENTRANCE_OSRS_X,
                LOBBY_ARENA_ENTRANCE_OSRS_Y,
                minecraftX,
                minecraftZ);
    }

    /**
     * Inclusive bounds give a 19 by 19 tile lobby (X 1794..1812, Y 9497..9515), and edge tiles
     * count as inside.
     */
    public static boolean containsLobbyOsrsTile(int osrsX, int osrsY) {
        return osrsX >= LOBBY_MINIMUM_OSRS_X
                && osrsX <= LOBBY_MAXIMUM_OSRS_X
                && osrsY >= LOBBY_MINIMUM_OSRS_Y
                && osrsY <= LOBBY_MAXIMUM_OSRS_Y;
    }

    public static boolean containsLobbyMinecraftBlock(int minecraftX, int minecraftZ) {
        return containsLobbyOsrsTile(
                OsrsMapData.osrsX(minecraftX),
                OsrsMapData.osrsY(minecraftZ));
    }

    /**
     * Area test for the same three footprints as containsMinecraftBlock; the caller's range is
     * inclusive at both ends.
     */
    public static boolean intersectsMinecraftArea(int minimumX, int maximumX, int minimumZ, int maximumZ) {
        return intersectsDoorwayMinecraftArea(OSRS_X, OSRS_Y, minimumX, maximumX, minimumZ, maximumZ)
                || intersectsDoorwayMinecraftArea(
                        LOBBY_EXIT_STAIRS_OSRS_X,
                        LOBBY_EXIT_STAIRS_OSRS_Y,
                        LOBBY_EXIT_STAIRS_WIDTH_TILES,
                        LOBBY_EXIT_STAIRS_DEPTH_TILES,
                        minimumX,
                        maximumX,
                        minimumZ,
                        maximumZ)
                || intersectsDoorwayMinecraftArea(
                        LOBBY_ARENA_ENTRANCE_OSRS_X,
                        LOBBY_ARENA_ENTRANCE_OSRS_Y,
                        minimumX,
                        maximumX,
                        minimumZ,
                        maximumZ);
    }

    private static boolean containsDoorwayMinecraftBlock(
            int doorwayOsrsX,
            int doorwayOsrsY,
            int minecraftX,
            int minecraftZ) {
        return containsFootprintMinecraftBlock(
                doorwayOsrsX,
                doorwayOsrsY,
                WIDTH_TILES,
                DEPTH_TILES,
                minecraftX,
                minecraftZ);
    }

    /**
     * The tile (doorwayOsrsX, doorwayOsrsY) anchors the footprint. X runs widthTiles * 3 blocks
     * from minecraftX of that tile, e.g. width 3 gives minimumX to minimumX + 8. Z takes its low
     * bound from the last tile row, doorwayOsrsY + depthTiles - 1, and its high bound from the
     * anchor row plus two blocks. So the box spans every row only when minecraftZ falls as OSRS Y
     * rises. All bounds are inclusive.
     */
    private static boolean containsFootprintMinecraftBlock(
            int doorwayOsrsX,
            int doorwayOsrsY,
            int widthTiles,
            int depthTiles,
            int minecraftX,
            int minecraftZ) {
        int minimumX = OsrsMapData.minecraftX(doorwayOsrsX);
        int maximumX = minimumX + (widthTiles * 3) - 1;
        int minimumZ = OsrsMapData.minecraftZ(doorwayOsrsY + depthTiles - 1);
        int maximumZ = OsrsMapData.minecraftZ(doorwayOsrsY) + 3 - 1;
        return minecraftX >= minimumX
                && minecraftX <= maximumX
                && minecraftZ >= minimumZ
                && minecraftZ <= maximumZ;
    }

    private static boolean intersectsDoorwayMinecraftArea(
            int doorwayOsrsX,
            int doorwayOsrsY,
            int minimumX,
            int maximumX,
            int minimumZ,
            int maximumZ) {
        // Supplies the default doorway size of WIDTH_TILES by DEPTH_TILES.
        return intersectsDoorwayMinecraftArea(
                doorwayOsrsX,
                doorwayOsrsY,
                WIDTH_TILES,
                DEPTH_TILES,
                minimumX,
                maximumX,
                minimumZ,
                maximumZ);
    }

    private static boolean intersectsDoorwayMinecraftArea(
            int doorwayOsrsX,
            int doorwayOsrsY,
            int widthTiles,
            int depthTiles,
            int minimumX,
            int maximumX,
            int minimumZ,
            int maximumZ) {
        // Bounds are built with the same formulas as containsFootprintMinecraftBlock, so the
        // contains and intersects tests agree only while both stay identical.
        int doorwayMinimumX = OsrsMapData.minecraftX(doorwayOsrsX);
        int doorwayMaximumX = doorwayMinimumX + (widthTiles * 3) - 1;
        int doorwayMinimumZ = OsrsMapData.minecraftZ(doorwayOsrsY + depthTiles - 1);
        int doorwayMaximumZ = OsrsMapData.minecraftZ(doorwayOsrsY) + 3 - 1;
        // Interval overlap on both axes: each range must start no later than the other ends. A
        // range that only reaches the footprint's edge block, e.g. maximumX equal to
        // doorwayMinimumX, counts as overlapping.
        return maximumX >= doorwayMinimumX
                && minimumX <= doorwayMaximumX
                && maximumZ >= doorwayMinimumZ
                && minimumZ <= doorwayMaximumZ;
    }
}
