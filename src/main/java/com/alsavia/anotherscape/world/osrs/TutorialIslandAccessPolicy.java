package com.alsavia.anotherscape.world.osrs;

/** Pure access rules for the materialized island and its portal representation. */
final class TutorialIslandAccessPolicy {
    private TutorialIslandAccessPolicy() {}

    static boolean contains(int osrsX, int osrsY) {
        // Two inclusive rectangles: the surface area and a separate cave area at high Y.
        boolean surface = osrsX >= 3050 && osrsX <= 3155 && osrsY >= 3060 && osrsY <= 3145;
        boolean caves = osrsX >= 3060 && osrsX <= 3120 && osrsY >= 9480 && osrsY <= 9540;
        return surface || caves;
    }

    /** Locked when a lock is saved, or when a completed character is off the island. */
    static boolean departureLocked(boolean tutorialComplete, boolean savedLock, boolean currentlyOnIsland) {
        // A saved lock always locks. Completion alone locks only off the island, so a completed
        // character still on the island can leave.
        return savedLock || (tutorialComplete && !currentlyOnIsland);
    }

    /**
     * The portal leads to Lumbridge for completed or locked characters that are entering OSRS or are
     * currently on the island.
     */
    static boolean portalArrivesInLumbridge(boolean tutorialComplete, boolean savedLock,
            boolean enteringOsrs, boolean currentlyOnIsland) {
        // Example: a completed character that is not entering OSRS and is off the island does not
        // arrive in Lumbridge.
        return (tutorialComplete || savedLock) && (enteringOsrs || currentlyOnIsland);
    }
}
