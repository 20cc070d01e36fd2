package com.alsavia.anotherscape.world.osrs;

/**
 * Heights of the first surface block below the waterline and of the bed
 * beneath it, for the surface and for underground areas.
 */
final class OsrsWaterline {

    private OsrsWaterline() {}

    static int surfaceBlockY(boolean underground) {
        // -32 underground, 50 on the surface.
        return underground ? -32 : 50;
    }

    static int bedY(boolean underground) {
        // Always one below the surface block: 49 on the surface and -33 underground.
        return surfaceBlockY(underground) - 1;
    }
}
