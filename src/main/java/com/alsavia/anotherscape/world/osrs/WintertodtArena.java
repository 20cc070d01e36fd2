/*
 * Maps Minecraft block positions onto fixed Wintertodt locations, converting through OsrsMapData.
 * The area test combines an entrance box around ENTRY with the main chamber. Each station lookup
 * scans a fixed tile list and returns the index of the first station whose centre block lies
 * within that kind's square radius, or -1 if none does. The brazier helpers translate between lit
 * and broken states and object ids.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/**
 * Wintertodt arena geometry in OSRS tile coordinates.
 */
public final class WintertodtArena {
    /**
     * Radii are measured in Minecraft blocks on each axis separately, so a radius is a square
     * around a station's centre block; radius 1 covers a 3x3 area.
     */
    private static final int TILE_INTERACTION_RADIUS = 1;
    private static final int HERB_INTERACTION_RADIUS = 2;
    private static final int BRAZIER_INTERACTION_RADIUS = 4;
    private static final int CRATE_INTERACTION_RADIUS = TILE_INTERACTION_RADIUS;

    public static final int PLANE = 1;
    public static final int UNLIT_BRAZIER_OBJECT_ID = 29312;
    public static final int BROKEN_BRAZIER_OBJECT_ID = 29313;
    public static final int BURNING_BRAZIER_OBJECT_ID = 29314;
    public static final Tile ENTRY = new Tile(1630, 3971);
    public static final Tile CENTER = new Tile(1630, 4007);
    public static final int MIN_OSRS_X = 1609;
    public static final int MAX_OSRS_X = 1651;
    public static final int MIN_OSRS_Y = 3967;
    public static final int MAX_OSRS_Y = 4026;

    public static final List<Tile> BRUMA_ROOTS = List.of(
            new Tile(1620, 3988), new Tile(1639, 3988),
            new Tile(1621, 4025), new Tile(1638, 4025)
    );
    public static final List<Tile> BRUMA_HERBS = List.of(
            new Tile(1611, 4007), new Tile(1625, 3978),
            new Tile(1635, 3978), new Tile(1649, 4007)
    );
    public static final List<Tile> SUPPLY_CRATES = List.of(
            new Tile(1626, 3980), new Tile(1634, 3980),
            new Tile(1626, 3982), new Tile(1634, 3982),
            new Tile(1626, 3984), new Tile(1634, 3984)
    );
    public static final List<Tile> BRAZIERS = List.of(
            new Tile(1620, 3997), new Tile(1620, 4015),
            new Tile(1638, 3997), new Tile(1638, 4015)
    );
    public static final List<Tile> PYROMANCERS = List.of(
            new Tile(1619, 3997), new Tile(1619, 4015),
            new Tile(1639, 3997), new Tile(1639, 4015)
    );

    private WintertodtArena() {
    }

    public static boolean containsOsrsTile(int osrsX, int osrsY) {
        // The entrance box spans x 1623 to 1637 and y 3967 to 3989, that is ENTRY x±7 and y from 4
        // below to 18 above.
        boolean entrance = osrsX >= ENTRY.osrsX() - 7 && osrsX <= ENTRY.osrsX() + 7
                && osrsY >= ENTRY.osrsY() - 4 && osrsY <= ENTRY.osrsY() + 18;
        // The chamber starts 20 tiles below CENTER, at y 3987, so y values under that are inside
        // only within the entrance box's x range.
        boolean chamber = osrsX >= MIN_OSRS_X && osrsX <= MAX_OSRS_X
                && osrsY >= CENTER.osrsY() - 20 && osrsY <= MAX_OSRS_Y;
        return entrance || chamber;
    }

    public static boolean containsMinecraftBlock(int minecraftX, int minecraftZ) {
        return containsOsrsTile(OsrsMapData.osrsX(minecraftX), OsrsMapData.osrsY(minecraftZ));
    }

    public static int brumaRootIndex(int minecraftX, int minecraftZ) {
        return stationIndex(BRUMA_ROOTS, minecraftX, minecraftZ);
    }

    public static int brumaHerbIndex(int minecraftX, int minecraftZ) {
        return stationIndex(BRUMA_HERBS, minecraftX, minecraftZ, HERB_INTERACTION_RADIUS);
    }

    public static int brazierIndex(int minecraftX, int minecraftZ) {
        return stationIndex(BRAZIERS, minecraftX, minecraftZ, BRAZIER_INTERACTION_RADIUS);
    }

    public static int supplyCrateIndex(int minecraftX, int minecraftZ) {
        return stationIndex(SUPPLY_CRATES, minecraftX, minecraftZ, CRATE_INTERACTION_RADIUS);
    }

    public static boolean isStation(int minecraftX, int minecraftZ) {
        // The lookups short-circuit in this order, and a hit from any kind of station counts.
        return brumaRootIndex(minecraftX, minecraftZ) >= 0
                || brumaHerbIndex(minecraftX, minecraftZ) >= 0
                || brazierIndex(minecraftX, minecraftZ) >= 0
                || supplyCrateIndex(minecraftX, minecraftZ) >= 0;
    }

    public static boolean isBrazierObject(int objectId) {
        return objectId == UNLIT_BRAZIER_OBJECT_ID
                || objectId == BROKEN_BRAZIER_OBJECT_ID
                || objectId == BURNING_BRAZIER_OBJECT_ID;
    }

    public static int brazierObjectId(boolean lit, boolean broken) {
        // Broken takes priority over lit, so brazierObjectId(true, true) returns the broken id.
        return broken ? BROKEN_BRAZIER_OBJECT_ID : lit ? BURNING_BRAZIER_OBJECT_ID
                : UNLIT_BRAZIER_OBJECT_ID;
    }

    private static int stationIndex(List<Tile> stations, int minecraftX, int minecraftZ) {
        return stationIndex(stations, minecraftX, minecraftZ, TILE_INTERACTION_RADIUS);
    }

    private static int stationIndex(
            List<Tile> stations,
            int minecraftX,
            int minecraftZ,
            int radius
    ) {
        // The first match wins, so where two stations' squares overlap the lower index is
        // returned.
        for (int index = 0; index < stations.size(); index++) {
            Tile station = stations.get(index);
            int centerX = OsrsMapData.minecraftCenterX(station.osrsX());
            int centerZ = OsrsMapData.minecraftCenterZ(station.osrsY());
            if (Math.abs(centerX - minecraftX) <= radius
                    && Math.abs(centerZ - minecraftZ) <= radius) {
                return index;
            }
        }
        return -1;
    }

    public record Tile(int osrsX, int osrsY) {
    }
}
