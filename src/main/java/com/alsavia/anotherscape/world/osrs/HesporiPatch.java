/*
 * Marks a 3x3 tile area on plane 0 (X 1246–1248, Y 10086–10088); only object 7517 inside that area
 * is suppressed, and any other object or position is kept.
 */
package com.alsavia.anotherscape.world.osrs;

public final class HesporiPatch {
    public static final int PLANE = 0;
    public static final int MIN_X = 1_246;
    public static final int MAX_X = 1_248;
    public static final int MIN_Y = 10_086;
    public static final int MAX_Y = 10_088;
    public static final int GRASS_OBJECT_ID = 7_517;

    private HesporiPatch() {
    }

    public static boolean contains(int x, int y, int plane) {
        return plane == PLANE && x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y;
    }

    public static boolean suppressesGrassObject(int objectId, int x, int y, int plane) {
        return objectId == GRASS_OBJECT_ID && contains(x, y, plane);
    }
}
