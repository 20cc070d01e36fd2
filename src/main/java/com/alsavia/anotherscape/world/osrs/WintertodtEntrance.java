/*
 * Recognises the Wintertodt entrance object by id and tests whether a Minecraft block, converted
 * to an OSRS tile, lies in the inclusive box x 1627 to 1633, y 3964 to 3967.
 */
package com.alsavia.anotherscape.world.osrs;

public final class WintertodtEntrance {
    public static final int OBJECT_ID = 29322;

    private static final int MIN_OSRS_X = 1627;
    private static final int MAX_OSRS_X = 1633;
    private static final int MIN_OSRS_Y = 3964;
    private static final int MAX_OSRS_Y = 3967;

    private WintertodtEntrance() {
    }

    public static boolean isObject(int objectId) {
        return objectId == OBJECT_ID;
    }

    public static boolean containsMinecraftBlock(int minecraftX, int minecraftZ) {
        int osrsX = OsrsMapData.osrsX(minecraftX);
        int osrsY = OsrsMapData.osrsY(minecraftZ);
        return osrsX >= MIN_OSRS_X && osrsX <= MAX_OSRS_X
                && osrsY >= MIN_OSRS_Y && osrsY <= MAX_OSRS_Y;
    }
}
