/*
 * Fixed arena constants: a region id, boss and entry tiles on one plane, a bone divider Y value, a
 * min-max range of bone object ids, a quick-exit object id and a boss yaw. The class cannot be
 * instantiated.
 */
package com.alsavia.anotherscape.arena;

final class MaggotKingArena {
    static final int REGION_ID = 11645;
    static final int BOSS_X = 2911;
    static final int BOSS_Y = 8042;
    static final int ENTRY_X = 2911;
    static final int ENTRY_Y = 8034;
    static final int PLANE = 0;
    static final int BONE_DIVIDER_Y = 8037;
    static final int BONE_OBJECT_MIN = 61051;
    static final int BONE_OBJECT_MAX = 61055;
    static final int QUICK_EXIT_OBJECT_ID = 61049;
    static final float BOSS_YAW = 0.0F;

    private MaggotKingArena() {
    }
}
