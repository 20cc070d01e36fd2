/*
 * Classifies TzHaar map objects and tiles using fixed id ranges and one inclusive tile rectangle.
 * The colour and scale helpers decide how specific object models are drawn. The boundary check
 * combines plane, placement type, the rectangle and a few ids to decide which placements count as
 * boundaries, allowing the two cave-mouth ids only at one fixed tile each. Every method is a
 * static pure check with no shared state.
 */
package com.alsavia.anotherscape.world.osrs;

public final class TzHaarMapGeometry {
    public static final int INVISIBLE_BOUNDARY = 11971;
    public static final int FIGHT_CAVES_OUTSIDE = 11833;
    public static final int FIGHT_CAVES_INSIDE = 11834;
    static final int BOUNDARY_HEIGHT = 4;

    // Bounds of the TzHaar area in OSRS tile coordinates.
    private static final int MIN_X = 2368;
    private static final int MAX_X = 2559;
    private static final int MIN_Y = 5056;
    private static final int MAX_Y = 5183;

    private TzHaarMapGeometry() {
    }

    // TzHaar ground and wall objects whose models carry lava crack colours.
    public static boolean hasLavaCracks(int objectId) {
        return objectId >= 11818 && objectId <= 11830
                || objectId >= 11833 && objectId <= 11836
                || objectId >= 11845 && objectId <= 11850
                || objectId == 11972;
    }

    public static boolean isLavaCrackColor(int objectId, int rgb) {
        // Only the low 24 bits are compared, so anything stored in the top byte of rgb does not
        // prevent a match; the object must also fall in a lava-crack range.
        return hasLavaCracks(objectId) && (rgb & 0xFFFFFF) == 0xFA5349;
    }

    // Cave entrance ground details are flattened to a sixteenth of their height.
    public static float groundDetailScaleY(int objectId, int locationType) {
        return locationType == 22 && objectId >= 11847 && objectId <= 11850 ? 0.0625f : 1f;
    }

    public static boolean isFightCavesMouth(int objectId) {
        return objectId == FIGHT_CAVES_OUTSIDE || objectId == FIGHT_CAVES_INSIDE;
    }

    static boolean isRockWall(int objectId) {
        return objectId >= 11818 && objectId <= 11829 || objectId == 11972;
    }

    static boolean contains(int osrsX, int osrsY) {
        return osrsX >= MIN_X && osrsX <= MAX_X && osrsY >= MIN_Y && osrsY <= MAX_Y;
    }

    static boolean intersects(int minX, int maxX, int minY, int maxY) {
        // Inclusive rectangle overlap: a box with minX 2300 and maxX 2368 touches MIN_X and counts
        // as intersecting, while maxX 2367 does not.
        return maxX >= MIN_X && minX <= MAX_X && maxY >= MIN_Y && minY <= MAX_Y;
    }

    static boolean isBoundary(int objectId, int type, int plane, int x, int y) {
        // Only type-10 placements on plane 0 inside the rectangle qualify at all.
        if (plane != 0 || type != 10 || !contains(x, y)) {
            return false;
        }
        // The invisible boundary id counts anywhere in the area, but each cave-mouth id counts
        // only at its single listed tile, so the same id elsewhere is not a boundary.
        return objectId == INVISIBLE_BOUNDARY
                || objectId == FIGHT_CAVES_OUTSIDE && x == 2437 && y == 5166
                || objectId == FIGHT_CAVES_INSIDE && x == 2412 && y == 5118;
    }
}
