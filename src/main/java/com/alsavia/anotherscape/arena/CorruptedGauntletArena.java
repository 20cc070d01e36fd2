/*
 * Fixed coordinates in OSRS tile space for the Corrupted Gauntlet boss room and its entry point,
 * plus a test of whether a Minecraft block position lies inside that room after conversion through
 * OsrsMapData.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import net.minecraft.core.BlockPos;

final class CorruptedGauntletArena {
    static final int REGION_ID = 7768;
    static final int PLANE = 1;
    static final int ROOM_MIN_X = 1968;
    static final int ROOM_MAX_X = 1983;
    static final int ROOM_MIN_Y = 5680;
    static final int ROOM_MAX_Y = 5695;
    static final int BOSS_X = 1976;
    static final int BOSS_Y = 5688;
    static final int ENTRY_X = 1976;
    static final int ENTRY_Y = 5683;
    static final int RADIUS_TILES = 16;
    static final float BOSS_YAW = 0.0F;
    static final float ENTRY_YAW = 180.0F;
    static final int BARRIER_OBJECT_ID = 37337;

    /**
     * The bounds are half-open, so the +1 on the maximum tile reaches the edge of the last room
     * tile. On Z, ROOM_MAX_Y gives the lower end and ROOM_MIN_Y gives the upper end, and three
     * extra blocks are added to the upper end.
     */
    static boolean containsMinecraft(BlockPos position) {
        int minimumX = OsrsMapData.minecraftX(ROOM_MIN_X);
        int maximumX = OsrsMapData.minecraftX(ROOM_MAX_X + 1);
        int minimumZ = OsrsMapData.minecraftZ(ROOM_MAX_Y + 1);
        int maximumZ = OsrsMapData.minecraftZ(ROOM_MIN_Y) + 3;
        return position.getX() >= minimumX && position.getX() < maximumX
                && position.getZ() >= minimumZ && position.getZ() < maximumZ;
    }

    private CorruptedGauntletArena() { }
}
