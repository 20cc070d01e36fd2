/*
 * Decides which staff role, if any, belongs at a counter object and how staff are placed behind
 * it. Names match case-insensitively after trimming, and every orientation is reduced to a quarter
 * turn with its low two bits. The delta and yaw helpers each take a quarter-turn value such as
 * staffOrientation returns.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;

final class OsrsCounterStaffing {
    /**
     * Map-tile offsets indexed by quarter turn: 0 gives (-1, 0), 1 gives (0, 1), 2 gives (1, 0), 3
     * gives (0, -1).
     */
    private static final int[] STAFF_DELTA_X = {-1, 0, 1, 0};
    private static final int[] STAFF_DELTA_Y = {0, 1, 0, -1};

    private OsrsCounterStaffing() {
    }

    enum StaffRole {
        BANKER("banker"),
        EXCHANGE_CLERK("exchange_clerk");

        private final String entityId;

        StaffRole(String entityId) {
            this.entityId = entityId;
        }

        String entityId() {
            return entityId;
        }
    }

    /**
     * Returns null for a null name or for any name that is not a bank or exchange counter.
     */
    static StaffRole roleFor(String objectName, int osrsX, int osrsY) {
        if (objectName == null) {
            return null;
        }
        String name = objectName.toLowerCase(Locale.ROOT).trim();
        if (name.equals("grand exchange booth")) {
            // Addition binds before &, so booths alternate by tile parity: 3164 + 3487 is odd and
            // gives an exchange clerk.
            return (osrsX + osrsY & 1) == 0 ? StaffRole.BANKER : StaffRole.EXCHANGE_CLERK;
        }
        if (name.equals("bank booth") || name.equals("bank counter") || name.equals("bank table")) {
            return StaffRole.BANKER;
        }
        return null;
    }

    /**
     * Grand Exchange booths keep the object's orientation; other counters are turned one quarter
     * step further.
     */
    static int staffOrientation(String objectName, int orientation) {
        int normalized = orientation & 3;
        if (objectName == null) {
            return normalized;
        }
        String name = objectName.toLowerCase(Locale.ROOT).trim();
        // A bank booth with orientation 3 turns to (3 + 1) & 3 = 0.
        return name.equals("grand exchange booth") ? normalized : ((normalized + 1) & 3);
    }

    static int behindDeltaX(int orientation) {
        return STAFF_DELTA_X[orientation & 3];
    }

    static int behindDeltaY(int orientation) {
        return STAFF_DELTA_Y[orientation & 3];
    }

    static float customerFacingYaw(int orientation) {
        // Yaw is the quarter turn times 90 plus 270, modulo 360: 0 gives 270, 1 gives 0, 2 gives
        // 90, 3 gives 180.
        return Math.floorMod((orientation & 3) * 90 + 270, 360);
    }
}
