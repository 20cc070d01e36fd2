/*
 * Fixed layout of the Theatre reward room in OSRS tiles: an entry tile, a five-chest table with
 * one chest per player slot, and lookups that map a tile or an object placement to one of those
 * chests.
 */
package com.alsavia.anotherscape.arena;

import java.util.List;

public final class TobRewardRoom {
    public static final int PLANE = 0;
    public static final int ENTRY_X = 3234;
    public static final int ENTRY_Y = 4325;
    public static final int MAX_PLAYERS = 5;
    public static final int INTERACTION_RADIUS = 2;
    public static final int CHEST_X = 3234;
    public static final int CHEST_Y = 4332;
    /**
     * Slot 0 is the centre chest. Slots 1–2 sit at x 3226 with orientation 3, and slots 3–4 at x
     * 3242 with orientation 1. The five entries match MAX_PLAYERS.
     */
    private static final List<ChestPosition> CHESTS = List.of(
            new ChestPosition(CHEST_X, CHEST_Y, 0),
            new ChestPosition(3226, 4330, 3),
            new ChestPosition(3226, 4322, 3),
            new ChestPosition(3242, 4330, 1),
            new ChestPosition(3242, 4322, 1));

    public static final int SMALL_CHEST_OBJECT_ID = 33016;
    public static final int MONUMENTAL_CHEST_OBJECT_ID = 32990;
    public static final int LEGACY_SOURCE_X = 3239;
    public static final int LEGACY_SOURCE_Y = 4319;

    private TobRewardRoom() {}

    public static List<ChestPosition> chests() {
        return CHESTS;
    }

    /**
     * Valid slots are 0 to 4; any other value throws.
     */
    public static ChestPosition playerChest(int slot) {
        if (slot < 0 || slot >= CHESTS.size()) {
            throw new IllegalArgumentException("Invalid ToB reward chest slot " + slot);
        }
        return CHESTS.get(slot);
    }

    public static boolean isLegacySource(int objectId, int osrsX, int osrsY) {
        return objectId == SMALL_CHEST_OBJECT_ID
                && osrsX == LEGACY_SOURCE_X
                && osrsY == LEGACY_SOURCE_Y;
    }

    /**
     * True only for the small chest object id placed exactly on one of the five chest tiles.
     */
    public static boolean isMonumentalChestSource(int objectId, int osrsX, int osrsY) {
        return objectId == SMALL_CHEST_OBJECT_ID && CHESTS.stream().anyMatch(
                chest -> chest.osrsX() == osrsX && chest.osrsY() == osrsY);
    }

    public static boolean isNearChest(int osrsX, int osrsY) {
        return chestAt(osrsX, osrsY) != null;
    }

    /**
     * A chest is a candidate when the tile is within 2 on each axis, and the nearest candidate by
     * squared distance wins. Every pair of chests is at least 8 tiles apart on some axis, so at
     * most one matches. For example, (3227, 4329) returns the slot 1 chest, and (3228, 4326)
     * returns null.
     */
    public static ChestPosition chestAt(int osrsX, int osrsY) {
        ChestPosition nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (ChestPosition chest : CHESTS) {
            int deltaX = Math.abs(osrsX - chest.osrsX());
            int deltaY = Math.abs(osrsY - chest.osrsY());
            if (deltaX <= INTERACTION_RADIUS && deltaY <= INTERACTION_RADIUS) {
                int distance = deltaX * deltaX + deltaY * deltaY;
                if (distance < nearestDistance) {
                    nearest = chest;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }

    public record ChestPosition(int osrsX, int osrsY, int orientation) {}
}
