package com.alsavia.anotherscape.arena;

final class HesporiArena {
    static final int REGION_ID = 5021;
    static final int PLANE = 0;
    static final int BOSS_X = 1247;
    static final int BOSS_Y = 10087;
    static final int ENTRY_X = 1243;
    static final int ENTRY_Y = 10082;
    static final float BOSS_YAW = 0.0F;

    // Floor overlay covering the 3x3 patch centred on the boss tile.
    static final int PATCH_OVERLAY_ID = 89;
    /**
     * Inclusive bounds, BOSS_X ± 1 and BOSS_Y ± 1: 1246–1248 by 10086–10088, nine tiles.
     */
    static final int PATCH_MIN_X = 1246;
    static final int PATCH_MAX_X = 1248;
    static final int PATCH_MIN_Y = 10086;
    static final int PATCH_MAX_Y = 10088;

    // Cave exit object and its tile.
    static final int CAVE_EXIT_OBJECT_ID = 34435;
    /**
     * One tile west and south of the entry tile (1243, 10082).
     */
    static final int CAVE_EXIT_X = 1242;
    static final int CAVE_EXIT_Y = 10081;

    private HesporiArena() {
    }
}
