package com.alsavia.anotherscape.entity;

/**
 * Pure rules separated from Minecraft entity APIs.
 */
final class KephriEncounterRules {
    static final int SHIELD_COUNT = 3;

    // OSRS tile bounds of the fight room.
    static final int MIN_ROOM_X = 3535;
    static final int MAX_ROOM_X = 3563;
    static final int MIN_ROOM_Y = 5399;
    static final int MAX_ROOM_Y = 5416;

    private KephriEncounterRules() { }

    /**
     * Shield break 1 spawns one overlord and break 2 spawns two; any other count, including 0 or
     * more than SHIELD_COUNT, gives an empty array.
     */
    static String[] overlordsForShieldBreak(int shieldBreaksCompleted) {
        return switch (shieldBreaksCompleted) {
            case 1 -> new String[] { "spitting" };
            case 2 -> new String[] { "soldier", "arcane" };
            default -> new String[0];
        };
    }

    /** Returns the direction of the larger axis rather than panning continuously. */
    static DungDirection dungDirection(double dx, double dz) {
        // Ties go to the x axis, so dx 3, dz -3 returns EAST.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0.0 ? DungDirection.EAST : DungDirection.WEST;
        }
        return dz >= 0.0 ? DungDirection.SOUTH : DungDirection.NORTH;
    }

    /**
     * All four edges are inclusive.
     */
    static boolean isWithinDungArena(int osrsX, int osrsY) {
        return osrsX >= MIN_ROOM_X && osrsX <= MAX_ROOM_X
                && osrsY >= MIN_ROOM_Y && osrsY <= MAX_ROOM_Y;
    }

    enum DungDirection {
        NORTH,
        EAST,
        SOUTH,
        WEST
    }
}
