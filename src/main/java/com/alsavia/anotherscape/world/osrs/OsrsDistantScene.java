/*
 * Turns the OSRS map catalog into per-chunk lists of renderable object instances and keeps up to
 * 2048 of them in an access-ordered cache. A caller asks for a chunk by its coordinates. On a
 * miss, build scans each region that could hold objects centred in that chunk. It keeps only the
 * locations whose centre falls inside the chunk and that pass the suppression filters, and
 * converts each into a half-block instance placed relative to the chunk corner and ANCHOR_Y. The
 * cached lists are unmodifiable copies, so repeated callers share one list per chunk.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds and caches the immutable per-chunk list of map object instances for distant rendering. */
public final class OsrsDistantScene {
    /**
     * Vertical reference for instance offsets: the Y offset is stored relative to ANCHOR_Y
     * doubled, so a base height of -63 gives offset 0.
     */
    public static final int ANCHOR_Y = -63;

    private final OsrsMapData data;
    /**
     * The third constructor argument true makes the map access-ordered, so removeEldestEntry drops
     * the least recently requested chunk once more than 2048 are held.
     */
    private final Map<Long, List<OsrsMapAssetBlockEntity.Instance>> chunks = new LinkedHashMap<>(512, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, List<OsrsMapAssetBlockEntity.Instance>> eldest) {
            return size() > 2048;
        }
    };

    public OsrsDistantScene(OsrsMapData data) {
        if (!data.hasWorldData()) throw new IllegalArgumentException("OSRS map catalog is missing");
        this.data = data;
    }

    public List<OsrsMapAssetBlockEntity.Instance> chunk(int chunkX, int chunkZ) {
        // Packs chunkX into the high 32 bits and chunkZ, masked to unsigned, into the low 32 bits.
        // The mask stops a negative chunkZ from sign-extending over chunkX; for example, (1, -1)
        // gives 0x1FFFFFFFF.
        long key = ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
        // The list is built once per key, and later calls return the cached list and refresh its
        // recency.
        return chunks.computeIfAbsent(key, ignored -> build(chunkX, chunkZ));
    }

    private List<OsrsMapAssetBlockEntity.Instance> build(int chunkX, int chunkZ) {
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        // The scan window runs from 3 blocks before to 18 blocks after the 16-block chunk. The Z
        // edges are fed in reverse order, with baseZ + 18 giving the minimum region.
        int minRegionX = Math.floorDiv(OsrsMapData.osrsX(baseX - 3), 64);
        int maxRegionX = Math.floorDiv(OsrsMapData.osrsX(baseX + 18), 64);
        int minRegionY = Math.floorDiv(OsrsMapData.osrsY(baseZ + 18), 64);
        int maxRegionY = Math.floorDiv(OsrsMapData.osrsY(baseZ - 3), 64);
        List<OsrsMapAssetBlockEntity.Instance> result = new ArrayList<>();

        for (int rx = minRegionX; rx <= maxRegionX; rx++)
            for (int ry = minRegionY; ry <= maxRegionY; ry++) {
                OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int absoluteX = rx * 64 + location.localX();
                    int absoluteY = ry * 64 + location.localY();
                    int hostChunkX = Math.floorDiv(OsrsMapData.minecraftCenterX(absoluteX), 16);
                    int hostChunkZ = Math.floorDiv(OsrsMapData.minecraftCenterZ(absoluteY), 16);
                    // Each object is kept only by the chunk containing its Minecraft centre, so
                    // the overlapping scan windows of neighbouring chunks do not duplicate it.
                    if (hostChunkX != chunkX || hostChunkZ != chunkZ) continue;
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())) continue;
                    if (OsrsMapData.isNightmareInstanceForeignPlane(location.plane(), absoluteX, absoluteY)) continue;
                    if (CoxRaidLayout.isSourceTemplateCoordinate(absoluteX, absoluteY)) continue;
                    if (HesporiPatch.suppressesGrassObject(location.objectId(), absoluteX, absoluteY, location.plane())) continue;
                    // The variant substitution happens after the suppression checks, which use the
                    // raw id. The profile, asset, footprint and animation therefore come from the
                    // active id.
                    int objectId = OsrsResourceWallVariants.activeObjectId(location.objectId());
                    OsrsMapData.ObjectProfile object = data.object(objectId);
                    if (!object.hasRenderableAssetFor(location.type())) continue;

                    // Odd orientations are quarter turns, so the object's X and Y sizes trade
                    // places. Each size is clamped to at least 1 tile.
                    boolean swapExtents = (location.orientation() & 1) != 0;
                    int footprintX = Math.max(1, swapExtents ? object.sizeY() : object.sizeX());
                    int footprintZ = Math.max(1, swapExtents ? object.sizeX() : object.sizeY());
                    // Positions are in half-block units. For a footprint 2 tiles wide at
                    // minecraftX 100, this gives 200 + 6 = 206.
                    int blockX = (OsrsMapData.minecraftX(absoluteX) * 2) + footprintX * 3;
                    // Z moves the other way as the footprint grows: footprintZ 1 gives +3, and
                    // footprintZ 2 gives 3 - 3 = 0.
                    int blockZ = (OsrsMapData.minecraftZ(absoluteY) * 2) + 3 - (footprintZ - 1) * 3;
                    double originalBaseY = OsrsMapChunkMaterializer.reconstructedObjectBaseY(
                            data, location.plane(), absoluteX, absoluteY, footprintX, footprintZ);
                    // The base height is rounded to the nearest half block.
                    int blockY = (int) Math.round(originalBaseY * 2.0D);
                    // Offsets are taken from the chunk corner and ANCHOR_Y, both doubled to match
                    // the half-block units.
                    result.add(new OsrsMapAssetBlockEntity.Instance(
                            objectId, location.type(), location.orientation(),
                            blockX - (baseX << 1), blockY - (ANCHOR_Y << 1), blockZ - (baseZ << 1),
                            false, 0, 0, 0, true, object.animationId(), 0, object.animationCycleTicks()));
                }
            }
        return List.copyOf(result);
    }
}
