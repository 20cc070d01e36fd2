/*
 * Reports whether a bounding box needs rescuing: it lacks clearance, overlaps a pillar, crosses a
 * room edge on x or z, or sits too low.
 */
package com.alsavia.anotherscape.arena;

final class TobNylocasRoomWatchdog {
    private static final double MAX_SAFE_DROP_BELOW_ENTRY = 1.0;

    private TobNylocasRoomWatchdog() {
    }

    static boolean needsRescue(double minX, double minY, double minZ,
                               double maxX, double maxZ, double roomMinX,
                               double roomMinZ, double roomMaxX,
                               double roomMaxZ, int entryY,
                               boolean hasClearance, boolean overlapsPillar) {
        // With entryY 64, a minY of 62.9 needs rescue while 63.0 does not.
        return !hasClearance || overlapsPillar
                || minX < roomMinX || maxX > roomMaxX
                || minZ < roomMinZ || maxZ > roomMaxZ
                || minY < entryY - MAX_SAFE_DROP_BELOW_ENTRY;
    }
}
