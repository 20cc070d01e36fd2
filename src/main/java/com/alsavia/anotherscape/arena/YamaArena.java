/*
 * Holds fixed constants for the Yama arena: its region and plane, the boss and entry tiles with
 * the boss yaw, the throne object's id, position and 9-by-5 size, and the glyph object id.
 */
package com.alsavia.anotherscape.arena;

final class YamaArena {
    static final int REGION_ID = 6045;
    static final int PLANE = 0;

    static final int BOSS_X = 1502;
    static final int BOSS_Y = 10079;
    static final int ENTRY_X = 1502;
    static final int ENTRY_Y = 10068;
    static final float BOSS_YAW = 0.0F;

    static final int THRONE_OBJECT_ID = 56265;
    static final int THRONE_X = 1499;
    static final int THRONE_Y = 10090;
    static final int THRONE_WIDTH = 9;
    static final int THRONE_DEPTH = 5;

    static final int GLYPH_OBJECT_ID = 56337;

    private YamaArena() {
    }
}
