package com.alsavia.anotherscape.arena;

/** Region 5269 arena bounds with the entry and boss tiles. */
final class DoomOfMokhaiotlArena {
    /**
     * 5269 = (20 << 8) | 149, the region x and y used below.
     */
    static final int REGION_ID = 5269;

    // Coordinates are offsets from the region's south-west corner (20, 149).
    static final int PLANE = 0;
    /**
     * 20 << 6 = 1280, so this is 1296; each region spans 64 tiles.
     */
    static final int ARENA_MIN_X = (20 << 6) + 16;
    static final int ARENA_MAX_X = (20 << 6) + 46;
    static final int ARENA_MIN_Y = (149 << 6) + 24;
    static final int ARENA_MAX_Y = (149 << 6) + 51;
    static final int BOSS_X = (20 << 6) + 31;
    static final int BOSS_Y = (149 << 6) + 37;
    static final int ENTRY_X = (20 << 6) + 31;
    static final int ENTRY_Y = (149 << 6) + 17;
    static final int CONNECTOR_Y = (149 << 6) + 23;
    static final float BOSS_YAW = 0.0F;

    private DoomOfMokhaiotlArena() {}
}
