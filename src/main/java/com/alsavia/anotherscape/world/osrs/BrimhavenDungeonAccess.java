/*
 * Rewrites the arrival tile of four fixed plane-0 links between the surface and the dungeon. Each
 * matched link keeps its source and gets a destination a few tiles away, such as 2714,9564
 * becoming 2712,9564. Every other link is returned unchanged.
 */
package com.alsavia.anotherscape.world.osrs;

final class BrimhavenDungeonAccess {
    private BrimhavenDungeonAccess() {
    }

    static OsrsMapData.IntermapLink withSafeArrival(OsrsMapData.IntermapLink link) {
        // Links touching any plane other than 0 at either end are never rewritten.
        if (link.sourcePlane() != 0 || link.destinationPlane() != 0) return link;
        // Shift the arrival tile of the known Brimhaven dungeon entrances.
        if (link.sourceX() == 2744 && link.sourceY() == 3154
                && link.destinationX() == 2714 && link.destinationY() == 9564) {
            return new OsrsMapData.IntermapLink(
                    link.sourceX(), link.sourceY(), link.sourcePlane(),
                    2712, 9564, 0);
        }
        if (link.sourceX() == 2714 && link.sourceY() == 9564
                && link.destinationX() == 2744 && link.destinationY() == 3154) {
            return new OsrsMapData.IntermapLink(
                    link.sourceX(), link.sourceY(), link.sourcePlane(),
                    2744, 3151, 0);
        }
        if (link.sourceX() == 2760 && link.sourceY() == 3062
                && link.destinationX() == 2734 && link.destinationY() == 9477) {
            return new OsrsMapData.IntermapLink(
                    link.sourceX(), link.sourceY(), link.sourcePlane(),
                    2735, 9480, 0);
        }
        if (link.sourceX() == 2734 && link.sourceY() == 9477
                && link.destinationX() == 2760 && link.destinationY() == 3062) {
            return new OsrsMapData.IntermapLink(
                    link.sourceX(), link.sourceY(), link.sourcePlane(),
                    2762, 3062, 0);
        }
        return link;
    }
}
