/*
 * Fixed arena constants: a region id, boss and entry tiles with their facing yaws, a plane and a
 * radius in tiles. The class cannot be instantiated.
 */
package com.alsavia.anotherscape.arena;

final class LowernielDrakanArena {
    static final int REGION_ID = 12666;
    static final int BOSS_X = 3168;
    static final int BOSS_Y = 7851;
    static final int ENTRY_X = 3168;
    static final int ENTRY_Y = 7857;
    static final int PLANE = 1;
    static final int RADIUS_TILES = 10;
    static final float BOSS_YAW = 180.0F;
    static final float ENTRY_YAW = 0.0F;

    private LowernielDrakanArena() {
    }
}
