/*
 * Identifies the rope ladder entrance by object ids and a fixed ladder tile, and answers which
 * objects and Minecraft blocks belong to it. The interaction area is a rectangle in blocks, offset
 * from the ladder tile's converted position. Automatic boarding is stricter: a block must convert
 * back to exactly the ladder tile. The rectangle checks call OsrsMapData on each call and keep no
 * state.
 */
package com.alsavia.anotherscape.world.osrs;

/** OSRS-authored entry coordinates and their object classification. */
public final class TemporossEntrance {
    /** OSRS ferry object id. */
    public static final int FERRY_OBJECT_ID = 41311;
    /** OSRS Tempoross lobby rope ladder. */
    public static final int ROPE_LADDER_OBJECT_ID = 41305;
    /** Ship deck edge object id. */
    public static final int DECK_EDGE_OBJECT_ID = 41320;
    /** Ship deck floor object id. */
    public static final int DECK_FLOOR_OBJECT_ID = 41321;
    /** Rope ladder location. */
    public static final int LADDER_OSRS_X = 3135;
    public static final int LADDER_OSRS_Y = 2840;
    public static final int LADDER_PLANE = 0;
    public static final int LADDER_LOCATION_TYPE = 10;
    public static final int LADDER_ORIENTATION = 3;
    /** Dock tile beside the rope ladder. */
    public static final int DOCK_EXIT_OSRS_X = 3137;
    /**
     * Shares the ladder's Y, so the dock tile sits two tiles further along X on the same row.
     */
    public static final int DOCK_EXIT_OSRS_Y = LADDER_OSRS_Y;
    public static final int DOCK_EXIT_PLANE = 0;
    /** The ferry's far terminal. */
    public static final int AL_KHARID_FERRY_OSRS_X = 3145;
    public static final int AL_KHARID_FERRY_OSRS_Y = 2842;

    /* Inclusive interaction limits around the ladder, in blocks. */
    private static final int INTERACTION_MIN_X_OFFSET = -2;
    /**
     * The X range is asymmetric, from 2 blocks below the ladder's X to 5 above, for 8 blocks in
     * all; Z covers 9 blocks centred on the ladder.
     */
    private static final int INTERACTION_MAX_X_OFFSET = 5;
    private static final int INTERACTION_MIN_Z_OFFSET = -4;
    private static final int INTERACTION_MAX_Z_OFFSET = 4;

    private TemporossEntrance() {}

    /**
     * Matches only the rope ladder id, as isBoardingObject does; the ferry and deck ids are
     * handled by isSolidDockObject.
     */
    public static boolean isObject(int objectId) {
        return objectId == ROPE_LADDER_OBJECT_ID;
    }

    public static boolean isBoardingObject(int objectId) {
        return objectId == ROPE_LADDER_OBJECT_ID;
    }

    /**
     * Groups the ferry, deck edge and deck floor ids; the ladder itself is not in this set.
     */
    public static boolean isSolidDockObject(int objectId) {
        return objectId == FERRY_OBJECT_ID
                || objectId == DECK_EDGE_OBJECT_ID
                || objectId == DECK_FLOOR_OBJECT_ID;
    }

    public static boolean containsMinecraftBlock(int minecraftX, int minecraftZ) {
        // The origin is the ladder tile converted to Minecraft coordinates, recomputed on every
        // call.
        int originX = OsrsMapData.minecraftX(LADDER_OSRS_X);
        int originZ = OsrsMapData.minecraftZ(LADDER_OSRS_Y);
        return minecraftX >= originX + INTERACTION_MIN_X_OFFSET
                && minecraftX <= originX + INTERACTION_MAX_X_OFFSET
                && minecraftZ >= originZ + INTERACTION_MIN_Z_OFFSET
                && minecraftZ <= originZ + INTERACTION_MAX_Z_OFFSET;
    }

    public static boolean intersectsMinecraftArea(int minimumX, int maximumX, int minimumZ, int maximumZ) {
        int originX = OsrsMapData.minecraftX(LADDER_OSRS_X);
        int originZ = OsrsMapData.minecraftZ(LADDER_OSRS_Y);
        // Closed-interval overlap of the caller's box with the interaction rectangle. The corners
        // are not reordered, so callers must pass each minimum no greater than its maximum or an
        // overlapping box can test false.
        return maximumX >= originX + INTERACTION_MIN_X_OFFSET
                && minimumX <= originX + INTERACTION_MAX_X_OFFSET
                && maximumZ >= originZ + INTERACTION_MIN_Z_OFFSET
                && minimumZ <= originZ + INTERACTION_MAX_Z_OFFSET;
    }

    public static boolean containsAutomaticBoardingBlock(int minecraftX, int minecraftZ) {
        int osrsX = OsrsMapData.osrsX(minecraftX);
        int osrsY = OsrsMapData.osrsY(minecraftZ);
        // Unlike containsMinecraftBlock, this converts the block to a tile and needs an exact
        // match, so only blocks that map to the single ladder tile qualify.
        return osrsX == LADDER_OSRS_X && osrsY == LADDER_OSRS_Y;
    }
}
