/*
 * Holds fixed tile positions and inclusive rectangles for an encounter area and its lobby, and
 * answers whether Minecraft block positions fall inside them. Each Minecraft-facing query first
 * converts block X and Z to tile coordinates through OsrsMapData.osrsX and osrsY, then compares
 * the result against the constants here. The station lookups share one scan, stationIndex, which
 * returns the list position of the first tile within a square radius, so list order decides which
 * index a caller sees. Tiles carry a plane, but none of the queries compare it.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/** Tempoross encounter and lobby layout in OSRS tile coordinates. */
public final class TemporossArena {
    public static final Tile LOBBY_ENTRY = new Tile(3132, 2840, 1);
    public static final Tile ENCOUNTER_ENTRY = new Tile(3035, 2848, 1);
    public static final Tile CENTER = new Tile(3047, 2849, 0);
    public static final Tile REWARD_POOL = new Tile(3150, 2832, 0);

    /**
     * Encounter bounds are inclusive on both ends, so X covers 40 tiles (3026..3065) and Y covers
     * 56 (2822..2877).
     */
    public static final int MIN_OSRS_X = 3026;
    public static final int MAX_OSRS_X = 3065;
    public static final int MIN_OSRS_Y = 2822;
    public static final int MAX_OSRS_Y = 2877;
    /**
     * Lobby bounds are inclusive too: 7 tiles wide and 21 tall, and LOBBY_ENTRY at (3132, 2840)
     * lies inside them.
     */
    public static final int LOBBY_MIN_OSRS_X = 3129;
    public static final int LOBBY_MAX_OSRS_X = 3135;
    public static final int LOBBY_MIN_OSRS_Y = 2828;
    public static final int LOBBY_MAX_OSRS_Y = 2848;

    /**
     * List order is part of the contract, because loadingCrateIndex returns the position in this
     * list; reordering the entries changes the indices callers receive.
     */
    public static final List<Tile> HARPOONFISH_CANNONS = List.of(
            new Tile(3038, 2846, 1), new Tile(3038, 2851, 1),
            new Tile(3054, 2846, 1), new Tile(3054, 2851, 1));

    public static final List<Tile> COOKING_SHRINES = List.of(
            new Tile(3035, 2827, 0), new Tile(3039, 2873, 0));

    public static final List<Tile> TETHERS = List.of(
            new Tile(3036, 2849, 1), new Tile(3058, 2849, 1),
            new Tile(3043, 2833, 0), new Tile(3044, 2867, 0));

    public static final List<Tile> FISHING_SPOTS = List.of(
            new Tile(3036, 2835, 0), new Tile(3037, 2868, 0),
            new Tile(3046, 2826, 0), new Tile(3048, 2829, 0),
            new Tile(3048, 2874, 0), new Tile(3051, 2867, 0));

    private TemporossArena() {}

    public static boolean containsEncounterOsrsTile(int osrsX, int osrsY) {
        return osrsX >= MIN_OSRS_X && osrsX <= MAX_OSRS_X
                && osrsY >= MIN_OSRS_Y && osrsY <= MAX_OSRS_Y;
    }

    public static boolean containsLobbyOsrsTile(int osrsX, int osrsY) {
        return osrsX >= LOBBY_MIN_OSRS_X && osrsX <= LOBBY_MAX_OSRS_X
                && osrsY >= LOBBY_MIN_OSRS_Y && osrsY <= LOBBY_MAX_OSRS_Y;
    }

    /**
     * Only the X/Z footprint is tested, so block height plays no part.
     */
    public static boolean containsMinecraftBlock(int minecraftX, int minecraftZ) {
        return containsEncounterOsrsTile(OsrsMapData.osrsX(minecraftX), OsrsMapData.osrsY(minecraftZ));
    }

    public static boolean containsLobbyMinecraftBlock(int minecraftX, int minecraftZ) {
        return containsLobbyOsrsTile(OsrsMapData.osrsX(minecraftX), OsrsMapData.osrsY(minecraftZ));
    }

    public static boolean intersectsMinecraftArea(int minimumMinecraftX, int maximumMinecraftX,
            int minimumMinecraftZ, int maximumMinecraftZ) {
        // Min and max are taken after conversion, so the box stays ordered even if the mapping
        // reverses an axis or the caller passes the corners swapped.
        int firstOsrsX = OsrsMapData.osrsX(minimumMinecraftX);
        int secondOsrsX = OsrsMapData.osrsX(maximumMinecraftX);
        int firstOsrsY = OsrsMapData.osrsY(minimumMinecraftZ);
        int secondOsrsY = OsrsMapData.osrsY(maximumMinecraftZ);
        int minimumOsrsX = Math.min(firstOsrsX, secondOsrsX);
        int maximumOsrsX = Math.max(firstOsrsX, secondOsrsX);
        int minimumOsrsY = Math.min(firstOsrsY, secondOsrsY);
        int maximumOsrsY = Math.max(firstOsrsY, secondOsrsY);
        // True when the box overlaps either the encounter rectangle or the lobby rectangle.
        return intersects(minimumOsrsX, minimumOsrsY, maximumOsrsX, maximumOsrsY,
                MIN_OSRS_X, MIN_OSRS_Y, MAX_OSRS_X, MAX_OSRS_Y)
                || intersects(minimumOsrsX, minimumOsrsY, maximumOsrsX, maximumOsrsY,
                        LOBBY_MIN_OSRS_X, LOBBY_MIN_OSRS_Y, LOBBY_MAX_OSRS_X, LOBBY_MAX_OSRS_Y);
    }

    private static boolean intersects(int firstMinimumX, int firstMinimumY, int firstMaximumX, int firstMaximumY,
            int secondMinimumX, int secondMinimumY, int secondMaximumX, int secondMaximumY) {
        // Closed-interval overlap on both axes, so a shared edge counts: X spans 3020..3026 and
        // 3026..3065 both contain 3026 and intersect.
        return firstMaximumX >= secondMinimumX && firstMinimumX <= secondMaximumX
                && firstMaximumY >= secondMinimumY && firstMinimumY <= secondMaximumY;
    }

    /** Returns -1 when the block is not one of the four cannon loading crates. */
    public static int loadingCrateIndex(int minecraftX, int minecraftZ) {
        // Radius 2 gives a 5x5 tile square around each cannon; a block converting to (3040, 2848)
        // is 2 away from the cannon at (3038, 2846) on both axes, so the result is 0.
        return stationIndex(HARPOONFISH_CANNONS, minecraftX, minecraftZ, 2);
    }

    /** Returns -1 when the block is not one of the two cooking shrines. */
    public static int shrineIndex(int minecraftX, int minecraftZ) {
        return stationIndex(COOKING_SHRINES, minecraftX, minecraftZ, 1);
    }

    /** Returns -1 when the block is not one of the four tethers. */
    public static int tetherIndex(int minecraftX, int minecraftZ) {
        return stationIndex(TETHERS, minecraftX, minecraftZ, 1);
    }

    public static boolean nearFishingSpot(int minecraftX, int minecraftZ) {
        // Radius 4 gives a 9x9 square around each spot, and only whether any spot matched is
        // reported.
        return stationIndex(FISHING_SPOTS, minecraftX, minecraftZ, 4) >= 0;
    }

    /**
     * The same square test as stationIndex with radius 1, a 3x3 area around the single pool tile.
     */
    public static boolean isRewardPool(int minecraftX, int minecraftZ) {
        int osrsX = OsrsMapData.osrsX(minecraftX);
        int osrsY = OsrsMapData.osrsY(minecraftZ);
        return Math.abs(REWARD_POOL.osrsX() - osrsX) <= 1
                && Math.abs(REWARD_POOL.osrsY() - osrsY) <= 1;
    }

    public static boolean isStation(int minecraftX, int minecraftZ) {
        // Checks run in crate, shrine, tether order and short-circuit; fishing spots and the
        // reward pool do not count as stations here.
        return loadingCrateIndex(minecraftX, minecraftZ) >= 0
                || shrineIndex(minecraftX, minecraftZ) >= 0
                || tetherIndex(minecraftX, minecraftZ) >= 0;
    }

    private static int stationIndex(List<Tile> stations, int minecraftX, int minecraftZ, int radius) {
        int osrsX = OsrsMapData.osrsX(minecraftX);
        int osrsY = OsrsMapData.osrsY(minecraftZ);
        // Uses the larger of the two axis distances, returns the first match so overlapping
        // squares resolve to the lower index, and gives -1 when nothing matches, including for an
        // empty list.
        for (int index = 0; index < stations.size(); index++) {
            Tile station = stations.get(index);
            if (Math.abs(station.osrsX() - osrsX) <= radius && Math.abs(station.osrsY() - osrsY) <= radius) {
                return index;
            }
        }
        return -1;
    }

    public record Tile(int osrsX, int osrsY, int plane) {}
}
