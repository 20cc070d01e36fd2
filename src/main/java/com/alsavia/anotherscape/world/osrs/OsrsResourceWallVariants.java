/*
 * Translates mineable wall object ids between their active and depleted forms; isMineableWall
 * accepts an id in either form.
 */
package com.alsavia.anotherscape.world.osrs;

final class OsrsResourceWallVariants {
    private static final int AMETHYST_WALL = 11393;

    private OsrsResourceWallVariants() {
    }

    static int activeObjectId(int mapObjectId) {
        return switch (mapObjectId) {
            // Depleted wall objects map back to their active variant.
            case 26665 -> 26661;
            case 26666 -> 26662;
            case 26667 -> 26663;
            case 26668 -> 26664;
            default -> mapObjectId;
        };
    }

    /**
     * Returns -1 for ids that are not mineable walls; 11388 and 11389 both deplete to
     * AMETHYST_WALL, which activeObjectId leaves unchanged.
     */
    static int depletedObjectId(int activeObjectId) {
        return switch (activeObjectId) {
            case 11388, 11389 -> AMETHYST_WALL;
            case 26661 -> 26665;
            case 26662 -> 26666;
            case 26663 -> 26667;
            case 26664 -> 26668;
            case 58919 -> 58920;
            default -> -1;
        };
    }

    static boolean isMineableWall(int objectId) {
        // Example: 26665 maps to 26661, which depletes to 26665, so it is true; an unknown id
        // gives -1 and is false.
        return depletedObjectId(activeObjectId(objectId)) >= 0;
    }
}
