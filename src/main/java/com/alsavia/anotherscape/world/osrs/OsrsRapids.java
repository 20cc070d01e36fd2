/*
 * Returns NONE outside the OSRS dimension. Otherwise it converts the Minecraft X/Z to map tile
 * coordinates, scans the regions that could hold an object anchored near that tile, and checks
 * each rapids object's footprint against the tile.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.entity.BoatRapidsRules;

import net.minecraft.server.level.ServerLevel;

/** Looks up the strongest rapids object covering a tile of the OSRS terrain. */
public final class OsrsRapids {
    /**
     * Limits how far back an anchor is looked for. Because an anchor sits at or before every tile
     * it covers, regions are scanned from the tile minus 4 up to the tile itself.
     */
    private static final int MAXIMUM_FOOTPRINT_TILES = 5;

    private OsrsRapids() {
    }

    public static BoatRapidsRules.Strength strengthAt(
            ServerLevel level,
            double minecraftX,
            double minecraftZ) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return BoatRapidsRules.Strength.NONE;
        }
        // Floors before the int cast so that negative coordinates round down; e.g. -0.5 becomes -1
        // rather than 0.
        int protocolX = OsrsMapData.osrsX((int) Math.floor(minecraftX));
        int protocolY = OsrsMapData.osrsY((int) Math.floor(minecraftZ));
        OsrsMapData mapData = OsrsMapData.forServer(level.getServer());
        BoatRapidsRules.Strength strongest = BoatRapidsRules.Strength.NONE;
        // For protocolX 130 the scan covers regions floorDiv(126, 64) = 1 to floorDiv(130, 64) =
        // 2. For protocolX 100 it covers only region 1.
        int minimumRegionX = Math.floorDiv(protocolX - MAXIMUM_FOOTPRINT_TILES + 1, 64);
        int maximumRegionX = Math.floorDiv(protocolX, 64);
        int minimumRegionY = Math.floorDiv(protocolY - MAXIMUM_FOOTPRINT_TILES + 1, 64);
        int maximumRegionY = Math.floorDiv(protocolY, 64);
        for (int regionX = minimumRegionX; regionX <= maximumRegionX; regionX++) {
            for (int regionY = minimumRegionY; regionY <= maximumRegionY; regionY++) {
                OsrsMapData.RegionData region = mapData.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    OsrsMapData.ObjectProfile object = mapData.object(location.objectId());
                    BoatRapidsRules.Strength candidate =
                            BoatRapidsRules.fromObjectName(object.name());
                    // Objects whose names map to no rapids strength are skipped before any
                    // footprint math.
                    if (candidate == BoatRapidsRules.Strength.NONE) {
                        continue;
                    }
                    // An odd orientation swaps width and depth, and a zero size still covers one
                    // tile.
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? object.sizeX() : object.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? object.sizeY() : object.sizeX());
                    int anchorX = region.regionX() * 64 + location.localX();
                    int anchorY = region.regionY() * 64 + location.localY();
                    if (protocolX >= anchorX && protocolX < anchorX + width
                            && protocolY >= anchorY && protocolY < anchorY + depth
                            && candidate.ordinal() > strongest.ordinal()) {
                        strongest = candidate;
                    }
                }
            }
        }
        return strongest;
    }
}
