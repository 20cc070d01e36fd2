/*
 * Reads gzip-compressed binary region, material and object-catalog resources and answers per-tile
 * terrain questions for client rendering: tile lookup, water and lava tests, ground colours, which
 * upper planes to draw, and smoothed floor heights. Region, colour, texture and height lookups go
 * through resetFor. resetFor compares the ResourceManager by identity. When it changes, resetFor
 * clears every cache and reloads materials and object shapes, so region footprints are marked with
 * current shapes. Regions are decoded once per key into flat per-plane arrays and kept in a
 * bounded access-order cache, and failed loads are cached as empty. Derived results (render
 * heights, enclosed upper-floor masks, texture locations) sit in their own caches, all dropped
 * together on a resource change.
 */
package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsFluidMaterials;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsUpperFloorMask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Lazily decodes and caches generated OSRS terrain regions, materials and object footprints on the
 * client. Ground data is exposed as lightweight records.
 */
final class OsrsTerrainRegionLoader {
    private static final int REGION_MAGIC = 0x4153524d; // ASRM
    private static final int MATERIAL_MAGIC = 0x41534d54; // ASMT
    private static final int OBJECT_MAGIC = 0x41534f42; // ASOB
    /**
     * The region and material headers must both carry this version; the object catalog instead
     * accepts versions 2 through MAX_OBJECT_FORMAT_VERSION.
     */
    private static final int FORMAT_VERSION = 2;
    private static final int MAX_OBJECT_FORMAT_VERSION = 6;
    /**
     * Regions are 64 by 64 tiles on each of the PLANES planes, so every flat array holds 4 * 64 *
     * 64 = 16,384 entries.
     */
    private static final int REGION_SIZE = 64;
    private static final int PLANES = 4;
    private static final int MAX_CACHED_REGIONS = 48;
    private static final int MAX_CACHED_RENDER_HEIGHTS = 1 << 18;
    /**
     * Largest spread between the highest and lowest floorY in the smoothing window that still
     * leaves a tile's own height untouched.
     */
    private static final float MAX_DIRECT_CORNER_RISE = 3.0F;
    /**
     * Half-width of the square smoothing window; radius 3 covers 7 by 7 = 49 tiles.
     */
    private static final int STEEP_HEIGHT_SMOOTHING_RADIUS = 3;
    private static final ResourceLocation FALLBACK_TERRAIN_TEXTURE =
        ResourceLocation.withDefaultNamespace("textures/block/stone.png");
    /**
     * The map is access-ordered, so removeEldestEntry drops the least recently used region once
     * more than 48 are held. An empty Optional records a region that is absent or failed to
     * decode, so it is not read again.
     */
    private static final Map<Long, Optional<Region>> CACHE =
        Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Optional<Region>> eldest) {
                boolean remove = size() > MAX_CACHED_REGIONS;
                if (remove) {
                    // Eviction also releases that region's terrain textures for all four planes,
                    // while the synchronized map's lock is held.
                    releaseTerrainTextures(eldest.getKey());
                }
                return remove;
            }
        });
    /**
     * Per-tile smoothed heights from renderFloorY; at most 262,144 are kept, and the least
     * recently used entry goes first.
     */
    private static final Map<Long, Float> RENDER_HEIGHT_CACHE =
        Collections.synchronizedMap(new LinkedHashMap<>(4096, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Float> eldest) {
                return size() > MAX_CACHED_RENDER_HEIGHTS;
            }
        });
    /**
     * Enclosed-floor masks per plane and region, one byte per local tile, capped at 288 masks with
     * least-recently-used eviction.
     */
    private static final Map<Long, byte[]> UPPER_FLOOR_MASK_CACHE =
        Collections.synchronizedMap(new LinkedHashMap<>(384, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
                return size() > 288;
            }
        });
    /**
     * Plain HashMap from requested to resolved texture location; it is only touched inside methods
     * synchronized on the class.
     */
    private static final Map<ResourceLocation, ResourceLocation> TERRAIN_TEXTURE_CACHE =
        new HashMap<>();
    /**
     * ResourceManager the caches and tables were built from; resetFor compares against it with ==.
     */
    private static ResourceManager cachedResources;
    /**
     * resetFor replaces these tables as whole collections; before its first call they are empty,
     * so water, lava and colour lookups give their defaults.
     */
    private static Set<Integer> waterOverlayIds = Set.of();
    private static Set<Integer> lavaOverlayIds = Set.of();
    private static Map<Integer, Integer> underlayColors = Map.of();
    private static Map<Integer, Integer> overlayColors = Map.of();
    private static Map<Integer, ObjectShape> objectShapes = Map.of();

    private OsrsTerrainRegionLoader() {
    }

    /**
     * resetFor runs before the cache lookup so that a new ResourceManager flushes stale regions
     * and loadRegion marks footprints with current object shapes.
     */
    static Region region(ResourceManager resources, int regionX, int regionY) {
        resetFor(resources);
        // Packs regionX into the high 32 bits and regionY into the low 32; for example (50, -1)
        // becomes 0x00000032_ffffffff, which releaseTerrainTextures splits back apart.
        long key = ((long) regionX << 32) ^ (regionY & 0xffff_ffffL);
        // computeIfAbsent on the synchronized map holds its lock while loadRegion runs, so each
        // key is decoded once per cache lifetime; a null result is stored as an empty Optional.
        return CACHE.computeIfAbsent(key, ignored -> Optional.ofNullable(loadRegion(resources, regionX, regionY)))
            .orElse(null);
    }

    /**
     * Returns null for planes outside 0..3 or when the containing region is missing.
     */
    static Tile tile(ResourceManager resources, int plane, int osrsX, int osrsY) {
        if (plane < 0 || plane >= PLANES) {
            return null;
        }
        // floorDiv and floorMod keep negative coordinates in the right region: osrsX = -1 maps to
        // region -1, local x 63.
        Region region = region(resources, Math.floorDiv(osrsX, REGION_SIZE), Math.floorDiv(osrsY, REGION_SIZE));
        return region == null
            ? null
            : region.tile(plane, Math.floorMod(osrsX, REGION_SIZE), Math.floorMod(osrsY, REGION_SIZE));
    }

    static boolean isWater(Tile tile) {
        // Tile ids are one higher than material ids, with zero meaning none, hence the > 0 guard
        // and the - 1 before the set lookup.
        return tile != null && tile.overlayId() > 0 && waterOverlayIds.contains(tile.overlayId() - 1);
    }

    static boolean isLava(Tile tile) {
        return tile != null && lavaOverlayIds.contains(tile.overlayId() - 1);
    }

    static int groundRgb(ResourceManager resources, Tile tile) {
        resetFor(resources);
        if (tile == null) {
            return 0x6b7d3a;
        }
        if (tile.overlayId() > 0) {
            int candidate = overlayColors.getOrDefault(tile.overlayId() - 1, 0);
            // Overlay colours of zero or 0xff00ff are passed over, and the tile shows its underlay
            // colour or the default instead.
            if (candidate != 0 && candidate != 0xff00ff) {
                return candidate;
            }
        }
        return underlayColors.getOrDefault(tile.underlayId() - 1, 0x6b7d3a);
    }

    static OsrsWindowAppearance.Style windowStyle(ResourceManager resources, int objectId) {
        // This unsynchronized identity check skips the class lock when resources are unchanged;
        // resetFor repeats the check under the lock.
        if (cachedResources != resources) {
            resetFor(resources);
        }
        return objectShapes.getOrDefault(objectId, ObjectShape.MISSING).windowStyle();
    }

    /** Also treats a plain plane-0 ground tile with at least three watery cardinal neighbours as water. */
    static boolean isContinuousWater(ResourceManager resources, int plane, int osrsX, int osrsY, Tile tile) {
        // Slayer Tower approach tiles never count as water, neither for the tile itself nor as a
        // neighbour through isWaterAt.
        if (tile == null || OsrsMapData.isSlayerTowerApproach(plane, osrsX, osrsY)) {
            return false;
        }
        if (isWaterAt(plane, osrsX, osrsY, tile)) {
            return true;
        }
        // Only plane-0 ground tiles that are not lava and have neither settings bit 2 nor bit 4
        // (mask 6) can be promoted by their neighbours.
        if (plane != 0 || !tile.hasGround() || isLava(tile) || (tile.settings() & 6) != 0) {
            return false;
        }
        // Example: a tile with water to the east, west and north but land to the south counts 3
        // and becomes water; two watery neighbours are not enough.
        int cardinalWater = 0;
        for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int neighborX = osrsX + step[0], neighborY = osrsY + step[1];
            if (isWaterAt(plane, neighborX, neighborY, tile(resources, plane, neighborX, neighborY))) {
                cardinalWater++;
            }
        }
        return cardinalWater >= 3;
    }

    private static boolean isWaterAt(int plane, int osrsX, int osrsY, Tile tile) {
        return !OsrsMapData.isSlayerTowerApproach(plane, osrsX, osrsY) && isWater(tile);
    }

    /**
     * A bank is continuous water with at least one cardinal neighbour that has ground but is not
     * continuous water; each neighbour is judged by the same three-of-four rule.
     */
    static boolean isWaterBank(ResourceManager resources, int plane, int osrsX, int osrsY, Tile tile) {
        if (!isContinuousWater(resources, plane, osrsX, osrsY, tile)) {
            return false;
        }
        for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Tile neighbor = tile(resources, plane, osrsX + step[0], osrsY + step[1]);
            if (neighbor != null
                && neighbor.hasGround()
                && !isContinuousWater(resources, plane, osrsX + step[0], osrsY + step[1], neighbor)) {
                return true;
            }
        }
        return false;
    }

    static boolean shouldRenderPlane(ResourceManager resources, int plane, int osrsX, int osrsY, Tile tile) {
        return shouldRenderPlane(resources, plane, osrsX, osrsY, tile, false);
    }

    static boolean shouldRenderPlane(
        ResourceManager resources,
        int plane,
        int osrsX,
        int osrsY,
        Tile tile,
        boolean assembledCoxClone
    ) {
        // Unless the caller is drawing an assembled raid clone, source-template coordinates,
        // occluding Grand Exchange floors and foreign Nightmare-instance planes are hidden.
        if (!assembledCoxClone && CoxRaidLayout.isSourceTemplateCoordinate(osrsX, osrsY)) {
            return false;
        }
        if (!assembledCoxClone && OsrsMapData.isGrandExchangeOccludingFloorCoordinate(plane, osrsX, osrsY)) {
            return false;
        }
        if (!assembledCoxClone && OsrsMapData.isNightmareInstanceForeignPlane(plane, osrsX, osrsY)) {
            return false;
        }
        // Upper planes over the Lumbridge underground area are hidden even for clones.
        if (plane > 0 && OsrsMapData.isLumbridgeUndergroundCoordinate(osrsX, osrsY)) {
            return false;
        }
        // Plane 0 and below are drawn once the exclusions above pass.
        if (plane <= 0) {
            return true;
        }
        // A plane above a stair or ladder footprint is hidden; markLocationFootprints records
        // these openings one plane above the object.
        Region region = region(resources, Math.floorDiv(osrsX, REGION_SIZE), Math.floorDiv(osrsY, REGION_SIZE));
        if (region != null && region.hasVerticalOpening(
            plane,
            Math.floorMod(osrsX, REGION_SIZE),
            Math.floorMod(osrsY, REGION_SIZE)
        )) {
            return false;
        }
        // Upper planes off the surface map are drawn as stored; the remaining tests apply only to
        // surface coordinates.
        if (!isSurfaceCoordinate(osrsX, osrsY)) {
            return true;
        }
        // On surface upper planes, settings bit 4 on any plane or bit 2 on plane 1 keeps the tile;
        // otherwise the enclosed-floor mask decides, and it is built only when both flags fail.
        return (tile.settings() & 4) != 0
            || plane == 1 && (tile.settings() & 2) != 0
            || enclosedUpperFloor(resources, plane, osrsX, osrsY);
    }

    private static synchronized boolean enclosedUpperFloor(
        ResourceManager resources,
        int plane,
        int osrsX,
        int osrsY
    ) {
        int regionX = Math.floorDiv(osrsX, REGION_SIZE);
        int regionY = Math.floorDiv(osrsY, REGION_SIZE);
        // Packs the plane's two bits at bit 56 and 28 bits each of regionX and regionY; plane 1 in
        // region (50, 52) gives 1 << 56 ^ 50 << 28 ^ 52.
        long key = ((long) (plane & 3) << 56)
            ^ ((long) (regionX & 0x0fff_ffff) << 28)
            ^ (regionY & 0x0fff_ffffL);
        // The mask is built while the class lock and then the mask cache are held, the same order
        // resetFor takes them. The CellSource goes through region() and CACHE, so it must never
        // call enclosedUpperFloor.
        byte[] mask = UPPER_FLOOR_MASK_CACHE.computeIfAbsent(key, ignored ->
            OsrsUpperFloorMask.enclosedFloorMask(
                regionX,
                regionY,
                plane,
                new OsrsUpperFloorMask.CellSource() {
                    @Override
                    public boolean hasGround(int checkedPlane, int x, int y) {
                        // Ground queries cross region boundaries through tile(), which loads
                        // neighbouring regions on demand.
                        Tile checked = OsrsTerrainRegionLoader.tile(resources, checkedPlane, x, y);
                        return checked != null && checked.hasGround();
                    }

                    @Override
                    public boolean hasArchitecture(int checkedPlane, int x, int y) {
                        Region checked = OsrsTerrainRegionLoader.region(
                            resources,
                            Math.floorDiv(x, REGION_SIZE),
                            Math.floorDiv(y, REGION_SIZE)
                        );
                        return checked != null
                            && checked.hasArchitecture(
                                checkedPlane,
                                Math.floorMod(x, REGION_SIZE),
                                Math.floorMod(y, REGION_SIZE)
                            );
                    }
                }
            )
        );
        // The mask is x-major: local (2, 5) is byte 2 * 64 + 5 = 133.
        return mask[Math.floorMod(osrsX, REGION_SIZE) * REGION_SIZE
            + Math.floorMod(osrsY, REGION_SIZE)] != 0;
    }

    /**
     * Elevation is -rawHeight / 32. Surface heights start from 50 and never drop below it;
     * underground heights start from -32 and are clamped to [-32, 36]; one is then added. Example:
     * rawHeight -640 gives elevation 20 and surface Y 71, while rawHeight 320 gives -10, clamped
     * to 51.
     */
    static float floorY(int osrsX, int osrsY, short rawHeight) {
        float elevation = -rawHeight / 32.0F;
        if (isSurfaceCoordinate(osrsX, osrsY)) {
            return Math.max(50.0F, 50.0F + elevation) + 1.0F;
        }
        // Underground example: rawHeight -2400 gives elevation 75, -32 + 75 = 43, clamped to 36,
        // then 37.
        return Math.max(-32.0F, Math.min(36.0F, -32.0F + elevation)) + 1.0F;
    }

    static float renderFloorY(ResourceManager resources, int plane, int osrsX, int osrsY, Tile tile) {
        float raw = floorY(osrsX, osrsY, tile.height());
        // Only plane-0 surface tiles with ground are smoothed; all others return floorY directly
        // and never touch the cache.
        if (plane != 0 || !isSurfaceCoordinate(osrsX, osrsY) || !tile.hasGround()) {
            return raw;
        }
        // Steep surface ground away from scene objects is averaged over its neighbourhood; the
        // result is cached per tile.
        resetFor(resources);
        // Places the plane at bit 62, osrsX from bit 31, and the low 31 bits of osrsY below it.
        long key = ((long) (plane & 3) << 62) ^ ((long) osrsX << 31) ^ (osrsY & 0x7fff_ffffL);
        // get and put are separate steps, so two threads can compute and store the same tile.
        Float cached = RENDER_HEIGHT_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        float corrected = smoothedSurfaceFloorY(resources, plane, osrsX, osrsY, raw);
        RENDER_HEIGHT_CACHE.put(key, corrected);
        return corrected;
    }

    private static float smoothedSurfaceFloorY(
        ResourceManager resources,
        int plane,
        int osrsX,
        int osrsY,
        float raw
    ) {
        // Any scene object within three tiles keeps the unsmoothed height.
        if (hasSceneObjectNear(resources, plane, osrsX, osrsY, STEEP_HEIGHT_SMOOTHING_RADIUS)) {
            return raw;
        }
        // First pass finds the height range over the 7 by 7 window, counting only tiles with
        // ground.
        float localMinimum = raw;
        float localMaximum = raw;
        for (int dx = -STEEP_HEIGHT_SMOOTHING_RADIUS;
            dx <= STEEP_HEIGHT_SMOOTHING_RADIUS; dx++) {
            for (int dy = -STEEP_HEIGHT_SMOOTHING_RADIUS;
                dy <= STEEP_HEIGHT_SMOOTHING_RADIUS; dy++) {
                Tile nearby = tile(resources, plane, osrsX + dx, osrsY + dy);
                if (nearby != null && nearby.hasGround()) {
                    float nearbyY = floorY(osrsX + dx, osrsY + dy, nearby.height());
                    localMinimum = Math.min(localMinimum, nearbyY);
                    localMaximum = Math.max(localMaximum, nearbyY);
                }
            }
        }
        // Example: floors spanning 51 to 53.5 give a range of 2.5, within 3, so raw is kept;
        // floors from 51 to 56 span 5, so the tile takes the window average.
        if (localMaximum - localMinimum <= MAX_DIRECT_CORNER_RISE) {
            return raw;
        }

        // Second pass averages floorY over the same ground tiles; with no samples the raw height
        // is returned.
        double total = 0.0D;
        int samples = 0;
        for (int dx = -STEEP_HEIGHT_SMOOTHING_RADIUS;
            dx <= STEEP_HEIGHT_SMOOTHING_RADIUS; dx++) {
            for (int dy = -STEEP_HEIGHT_SMOOTHING_RADIUS;
                dy <= STEEP_HEIGHT_SMOOTHING_RADIUS; dy++) {
                Tile nearby = tile(resources, plane, osrsX + dx, osrsY + dy);
                if (nearby != null && nearby.hasGround()) {
                    total += floorY(osrsX + dx, osrsY + dy, nearby.height());
                    samples++;
                }
            }
        }
        return samples == 0 ? raw : (float) (total / samples);
    }

    static float renderCornerY(
        ResourceManager resources,
        int plane,
        int osrsX,
        int osrsY,
        Tile candidate,
        Tile fallback
    ) {
        // A corner without ground uses the fallback tile's stored height at the corner's own
        // coordinates, so it matches the tile being drawn.
        Tile effective = candidate != null && candidate.hasGround() ? candidate : fallback;
        return renderFloorY(resources, plane, osrsX, osrsY, effective);
    }

    /** Interpolates the rendered ground height at a world position, or NaN without ground. */
    static double renderSurfaceY(ResourceManager resources, int plane, double worldX, double worldZ) {
        // Each tile spans three blocks, so fx and fz below are the 0..1 offsets within the tile.
        int x = OsrsMapData.osrsX((int) Math.floor(worldX));
        int y = OsrsMapData.osrsY((int) Math.floor(worldZ));
        Tile tile = tile(resources, plane, x, y);
        if (tile == null || !tile.hasGround()) {
            return Double.NaN;
        }
        double fx = (worldX - OsrsMapData.minecraftX(x)) / 3.0D;
        double fz = (worldZ - OsrsMapData.minecraftZ(y)) / 3.0D;
        float nw = renderCornerY(resources, plane, x, y + 1, tile(resources, plane, x, y + 1), tile);
        float ne = renderCornerY(resources, plane, x + 1, y + 1, tile(resources, plane, x + 1, y + 1), tile);
        float se = renderCornerY(resources, plane, x + 1, y, tile(resources, plane, x + 1, y), tile);
        float sw = renderCornerY(resources, plane, x, y, tile, tile);
        // The tile is split into two triangles along the fx = fz diagonal and blended
        // barycentrically. fx = fz = 0 gives nw, (1, 0) gives ne, (1, 1) gives se, and (0, 1)
        // gives sw. At fx 0.5, fz 0.25 the first branch yields 0.5 nw + 0.25 ne + 0.25 se.
        return fx >= fz
            ? nw * (1.0D - fx) + ne * (fx - fz) + se * fz
            : nw * (1.0D - fz) + se * fx + sw * (fz - fx);
    }

    private static boolean hasSceneObjectNear(
        ResourceManager resources,
        int plane,
        int osrsX,
        int osrsY,
        int radius
    ) {
        // Scans a (2r+1)-square window and returns on the first marked tile; a negative radius
        // behaves like zero and checks only the centre.
        for (int dx = -Math.max(0, radius); dx <= Math.max(0, radius); dx++) {
            for (int dy = -Math.max(0, radius); dy <= Math.max(0, radius); dy++) {
                int x = osrsX + dx;
                int y = osrsY + dy;
                Region checked =
                    region(resources, Math.floorDiv(x, REGION_SIZE), Math.floorDiv(y, REGION_SIZE));
                if (checked != null && checked.hasSceneObject(
                    plane,
                    Math.floorMod(x, REGION_SIZE),
                    Math.floorMod(y, REGION_SIZE)
                )) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the region's terrain texture when present, falling back to vanilla stone when the
     * resource is missing.
     */
    static synchronized ResourceLocation texture(
        ResourceManager resources,
        int regionX,
        int regionY,
        int plane
    ) {
        resetFor(resources);
        ResourceLocation requested = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "textures/osrs_map/terrain/r" + regionX + "_" + regionY + "_p" + plane + ".png"
        );
        // A missing texture is cached as the stone fallback too, so the warning is logged once per
        // location until resetFor or clearTextureCache empties the map.
        return TERRAIN_TEXTURE_CACHE.computeIfAbsent(requested, location -> {
            if (resources.getResource(location).isPresent()) {
                return location;
            }
            AnotherScape.LOGGER.warn(
                "Missing OSRS terrain texture {}; using vanilla stone until resources reload",
                location
            );
            return FALLBACK_TERRAIN_TEXTURE;
        });
    }

    static synchronized void clearTextureCache() {
        TERRAIN_TEXTURE_CACHE.clear();
    }

    /**
     * Runs under the class lock; the same ResourceManager instance returns at once, so the reload
     * happens once per resource change.
     */
    private static synchronized void resetFor(ResourceManager resources) {
        if (cachedResources == resources) {
            return;
        }
        cachedResources = resources;
        // Iterating a synchronized map's key set needs its lock, taken here after the class lock;
        // each cached region's textures are released before clearing.
        synchronized (CACHE) {
            for (long key : CACHE.keySet()) {
                releaseTerrainTextures(key);
            }
            CACHE.clear();
        }
        RENDER_HEIGHT_CACHE.clear();
        UPPER_FLOOR_MASK_CACHE.clear();
        TERRAIN_TEXTURE_CACHE.clear();
        // Object shapes are reloaded here so that regions decoded after a resource change are
        // marked with the new footprints.
        Materials materials = loadMaterials(resources);
        waterOverlayIds = materials.waterOverlayIds();
        lavaOverlayIds = materials.lavaOverlayIds();
        underlayColors = materials.underlayColors();
        overlayColors = materials.overlayColors();
        objectShapes = loadObjectShapes(resources);
    }

    private static void releaseTerrainTextures(long key) {
        // Reverses the CACHE key: the arithmetic shift recovers regionX, and the int cast keeps
        // regionY's low 32 bits, sign included.
        int regionX = (int) (key >> 32);
        int regionY = (int) key;
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        for (int plane = 0; plane < PLANES; plane++) {
            textureManager.release(ResourceLocation.fromNamespaceAndPath(
                "anotherscape",
                "textures/osrs_map/terrain/r" + regionX + "_" + regionY + "_p" + plane + ".png"
            ));
        }
    }

    private static Region loadRegion(ResourceManager resources, int regionX, int regionY) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "osrs_map/regions/r" + regionX + "_" + regionY + ".bin.gz"
        );
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) {
            return null;
        }
        // Layout: magic, version, one ignored int, region x and y, 16,384 nine-byte tile records,
        // then a location count and nine-byte location records.
        try (InputStream raw = resource.get().open(); DataInputStream in = compressed(raw)) {
            if (in.readInt() != REGION_MAGIC || in.readInt() != FORMAT_VERSION) {
                throw new IllegalStateException("Invalid OSRS terrain-region header");
            }
            in.readInt();
            int storedX = in.readInt();
            int storedY = in.readInt();
            // A file whose stored coordinates disagree with the requested region is rejected
            // through the catch below.
            if (storedX != regionX || storedY != regionY) {
                throw new IllegalStateException("OSRS terrain-region coordinate mismatch");
            }
            int tileCount = PLANES * REGION_SIZE * REGION_SIZE;
            short[] heights = new short[tileCount];
            byte[] settings = new byte[tileCount];
            short[] underlays = new short[tileCount];
            short[] overlays = new short[tileCount];
            // Tiles are read straight into array order, which matches Region's (plane * 64 + x) *
            // 64 + y layout; the two trailing bytes of each record are discarded.
            for (int index = 0; index < tileCount; index++) {
                heights[index] = in.readShort();
                settings[index] = in.readByte();
                underlays[index] = in.readShort();
                overlays[index] = in.readShort();
                in.readByte();
                in.readByte();
            }
            byte[] architecture = new byte[tileCount];
            byte[] sceneObjects = new byte[tileCount];
            byte[] verticalOpenings = new byte[tileCount];
            byte[] terrainCovers = new byte[tileCount];
            // Negative counts or counts over one million fail before any location is read.
            int locationCount = checkedCount(in.readInt(), 1_000_000, "location");
            for (int index = 0; index < locationCount; index++) {
                int objectId = in.readInt();
                int localX = in.readUnsignedByte();
                int localY = in.readUnsignedByte();
                int plane = in.readUnsignedByte();
                int type = in.readUnsignedByte();
                int orientation = in.readUnsignedByte();
                markLocationFootprints(
                    architecture,
                    sceneObjects,
                    verticalOpenings,
                    terrainCovers,
                    objectId,
                    localX,
                    localY,
                    plane,
                    type,
                    orientation
                );
            }
            // Locations supplied by OsrsMapData for this region are marked the same way as those
            // from the file.
            for (OsrsMapData.MapLocation supplemental :
                OsrsMapData.supplementalMapLocations(regionX, regionY)) {
                markLocationFootprints(
                    architecture,
                    sceneObjects,
                    verticalOpenings,
                    terrainCovers,
                    supplemental.objectId(),
                    supplemental.localX(),
                    supplemental.localY(),
                    supplemental.plane(),
                    supplemental.type(),
                    supplemental.orientation()
                );
            }
            return new Region(
                regionX,
                regionY,
                heights,
                settings,
                underlays,
                overlays,
                architecture,
                sceneObjects,
                verticalOpenings,
                terrainCovers
            );
        } catch (Exception exception) {
            AnotherScape.LOGGER.error(
                "Could not load client OSRS terrain region {}_{}",
                regionX,
                regionY,
                exception
            );
            // Any read or format error is logged, and the region stays cached as absent until the
            // resources change.
            return null;
        }
    }

    private static void markLocationFootprints(
        byte[] architecture,
        byte[] sceneObjects,
        byte[] verticalOpenings,
        byte[] terrainCovers,
        int objectId,
        int localX,
        int localY,
        int plane,
        int type,
        int orientation
    ) {
        // Unknown objects use the 1 by 1 MISSING shape; sizes below one are raised to one.
        ObjectShape shape = objectShapes.getOrDefault(objectId, ObjectShape.MISSING);
        // Odd orientations swap the axes: a 2 by 3 object at orientation 1 covers 3 tiles in x and
        // 2 in y.
        int width = Math.max(1, (orientation & 1) == 0 ? shape.sizeX() : shape.sizeY());
        int depth = Math.max(1, (orientation & 1) == 0 ? shape.sizeY() : shape.sizeX());
        // Every location marks sceneObjects, which stops height smoothing nearby; terrain covers
        // and architecture depend on the object id and type.
        markFootprint(sceneObjects, plane, localX, localY, width, depth);
        if (OsrsMapData.isToaWardenFloorOverlayObject(objectId)) {
            markFootprint(terrainCovers, plane, localX, localY, width, depth);
        }
        if (OsrsMapData.isStructuralWallType(type)) {
            markFootprint(architecture, plane, localX, localY, width, depth);
        }
        // Stairs and ladders open the floor of the plane above their footprint.
        if (plane < PLANES - 1 && shape.verticalTraversal()) {
            // Objects on plane 3 mark no opening because no plane lies above.
            markFootprint(verticalOpenings, plane + 1, localX, localY, width, depth);
        }
    }

    private static void markFootprint(
        byte[] target,
        int plane,
        int localX,
        int localY,
        int width,
        int depth
    ) {
        for (int dx = 0; dx < width; dx++) {
            for (int dy = 0; dy < depth; dy++) {
                int x = localX + dx, y = localY + dy;
                // Cells outside this region or the plane range are dropped, so an object near an
                // edge marks nothing in the neighbouring region.
                if (plane < 0 || plane >= PLANES || x < 0 || x >= REGION_SIZE || y < 0 || y >= REGION_SIZE) {
                    continue;
                }
                // Same x-major index as Region: plane 1, x 2, y 5 is (64 + 2) * 64 + 5 = 4229.
                target[(plane * REGION_SIZE + x) * REGION_SIZE + y] = 1;
            }
        }
    }

    private static Map<Integer, ObjectShape> loadObjectShapes(ResourceManager resources) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "osrs_map/objects.bin.gz"
        );
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) {
            return Map.of();
        }
        // Only id, name and sizes are kept and the rest is read and discarded. Version 3 adds a
        // short per voxel, version 4 a render-type list, version 5 an extra int and version 6 an
        // extra boolean.
        try (InputStream raw = resource.get().open(); DataInputStream in = compressed(raw)) {
            int magic = in.readInt();
            int version = in.readInt();
            if (magic != OBJECT_MAGIC || version < 2 || version > MAX_OBJECT_FORMAT_VERSION) {
                throw new IllegalStateException("Invalid OSRS object-catalog header");
            }
            // Up to 100,000 objects; the map is pre-sized to the declared count.
            int count = checkedCount(in.readInt(), 100_000, "object");
            Map<Integer, ObjectShape> result = new HashMap<>(count);
            for (int index = 0; index < count; index++) {
                int id = in.readInt();
                String name = in.readUTF();
                int sizeX = in.readUnsignedShort();
                int sizeY = in.readUnsignedShort();
                in.readShort();
                in.readShort();
                in.readShort();
                in.readBoolean();
                in.readBoolean();
                in.readBoolean();
                in.readInt();
                in.readInt();
                if (version >= 5) {
                    in.readInt();
                }
                if (version >= 6) {
                    in.readBoolean();
                }
                in.readUnsignedShort();
                in.readInt();
                skipIntArray(in, "model");
                skipIntArray(in, "object type");
                int geometryCount = checkedCount(in.readUnsignedShort(), 256, "geometry");
                for (int geometry = 0; geometry < geometryCount; geometry++) {
                    in.readUnsignedByte();
                    int voxelCount = checkedCount(in.readInt(), 262_144, "voxel");
                    for (int voxel = 0; voxel < voxelCount; voxel++) {
                        in.readLong();
                        if (version >= 3) {
                            in.readUnsignedShort();
                        }
                    }
                }
                if (version >= 4) {
                    int renderTypeCount = checkedCount(in.readUnsignedShort(), 256, "render type");
                    in.skipNBytes(renderTypeCount);
                }
                // Vertical traversal comes from the object name or the Tempoross pier stair id;
                // window style also comes from the name.
                result.put(id, new ObjectShape(
                    sizeX,
                    sizeY,
                    OsrsMapData.isVerticalTraversalObjectName(name)
                        || OsrsMapData.isTemporossPierStairObject(id),
                    OsrsWindowAppearance.styleForName(name)
                ));
            }
            // The result is an immutable copy; on failure the empty map leaves every object with
            // the MISSING shape.
            return Map.copyOf(result);
        } catch (Exception exception) {
            AnotherScape.LOGGER.error("Could not load client OSRS object footprints", exception);
            return Map.of();
        }
    }

    /**
     * Skips a length-prefixed array of four-byte ints, rejecting lengths over 2048.
     */
    private static void skipIntArray(DataInputStream in, String kind) throws Exception {
        int count = checkedCount(in.readUnsignedShort(), 2048, kind);
        in.skipNBytes(count * 4L);
    }

    /**
     * Also rejects negative values, which readInt returns for high-bit-set input.
     */
    private static int checkedCount(int count, int maximum, String kind) {
        if (count < 0 || count > maximum) {
            throw new IllegalStateException("Invalid OSRS " + kind + " count: " + count);
        }
        return count;
    }

    private static Materials loadMaterials(ResourceManager resources) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "osrs_map/materials.bin.gz"
        );
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) {
            return Materials.EMPTY;
        }
        // Layout: magic, version, an underlay count with (id, rgb) pairs, then an overlay count
        // with (id, rgb, secondary rgb, texture, ignored boolean) records; each count is capped at
        // 65,536.
        try (InputStream raw = resource.get().open(); DataInputStream in = compressed(raw)) {
            if (in.readInt() != MATERIAL_MAGIC || in.readInt() != FORMAT_VERSION) {
                throw new IllegalStateException("Invalid OSRS material header");
            }
            int underlayCount = in.readInt();
            if (underlayCount < 0 || underlayCount > 65_536) {
                throw new IllegalStateException("Invalid OSRS underlay count");
            }
            Map<Integer, Integer> loadedUnderlays = new HashMap<>(underlayCount);
            for (int index = 0; index < underlayCount; index++) {
                // Only the low 24 colour bits are kept.
                loadedUnderlays.put(in.readInt(), in.readInt() & 0xffffff);
            }
            int overlayCount = in.readInt();
            if (overlayCount < 0 || overlayCount > 65_536) {
                throw new IllegalStateException("Invalid OSRS overlay count");
            }
            Map<Integer, Integer> loadedOverlays = new HashMap<>(overlayCount);
            Set<Integer> loadedWaterOverlays = new HashSet<>();
            Set<Integer> loadedLavaOverlays = new HashSet<>();
            for (int index = 0; index < overlayCount; index++) {
                int id = in.readInt();
                int rgb = in.readInt() & 0xffffff;
                int secondaryRgb = in.readInt();
                int texture = in.readInt();
                in.readBoolean();
                // A non-negative secondary colour replaces the primary: secondary 0x123456 is
                // stored as is, while secondary -1 keeps the primary rgb.
                loadedOverlays.put(id, secondaryRgb >= 0 ? secondaryRgb & 0xffffff : rgb);
                // OsrsFluidMaterials judges water and lava from the id and texture; this code lets
                // one overlay land in both sets.
                if (OsrsFluidMaterials.isWater(id, texture)) {
                    loadedWaterOverlays.add(id);
                }
                if (OsrsFluidMaterials.isLava(id, texture)) {
                    loadedLavaOverlays.add(id);
                }
            }
            return new Materials(
                Map.copyOf(loadedUnderlays),
                Map.copyOf(loadedOverlays),
                Set.copyOf(loadedWaterOverlays),
                Set.copyOf(loadedLavaOverlays)
            );
        } catch (Exception exception) {
            AnotherScape.LOGGER.error("Could not load client OSRS materials", exception);
            return Materials.EMPTY;
        }
    }

    /**
     * floorY, renderFloorY and shouldRenderPlane all branch on this test.
     */
    static boolean isSurfaceCoordinate(int osrsX, int osrsY) {
        return OsrsMapData.isSurfaceWorldCoordinate(osrsX, osrsY);
    }

    static boolean terrainCoveredByObject(ResourceManager resources, int plane, int osrsX, int osrsY) {
        Region region = region(resources, Math.floorDiv(osrsX, REGION_SIZE), Math.floorDiv(osrsY, REGION_SIZE));
        return region != null && region.hasTerrainCover(
            plane,
            Math.floorMod(osrsX, REGION_SIZE),
            Math.floorMod(osrsY, REGION_SIZE)
        );
    }

    private static DataInputStream compressed(InputStream raw) throws Exception {
        // Uses a 64 KiB gzip input buffer; DataInputStream reads big-endian values.
        return new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw, 64 * 1024)));
    }

    /**
     * Raw tile values, with ids widened from unsigned storage; zero ids mean no underlay or
     * overlay.
     */
    record Tile(short height, int settings, int underlayId, int overlayId) {
        boolean hasGround() {
            return underlayId > 0 || overlayId > 0;
        }
    }

    /**
     * All arrays share the index (plane * 64 + localX) * 64 + localY; flag bytes are nonzero where
     * marked.
     */
    record Region(
        int regionX,
        int regionY,
        short[] heights,
        byte[] settings,
        short[] underlays,
        short[] overlays,
        byte[] architecture,
        byte[] sceneObjects,
        byte[] verticalOpenings,
        byte[] terrainCovers
    ) {
        /**
         * Builds a new Tile per call, reading settings and ids as unsigned, so a stored short of
         * 0xffff becomes 65535.
         */
        Tile tile(int plane, int localX, int localY) {
            int index = (plane * REGION_SIZE + localX) * REGION_SIZE + localY;
            return new Tile(
                heights[index],
                Byte.toUnsignedInt(settings[index]),
                Short.toUnsignedInt(underlays[index]),
                Short.toUnsignedInt(overlays[index])
            );
        }

        boolean hasArchitecture(int plane, int localX, int localY) {
            return architecture[(plane * REGION_SIZE + localX) * REGION_SIZE + localY] != 0;
        }

        boolean hasSceneObject(int plane, int localX, int localY) {
            return sceneObjects[(plane * REGION_SIZE + localX) * REGION_SIZE + localY] != 0;
        }

        boolean hasVerticalOpening(int plane, int localX, int localY) {
            return verticalOpenings[(plane * REGION_SIZE + localX) * REGION_SIZE + localY] != 0;
        }

        /**
         * Unlike the other flag lookups, this one returns false for planes outside 0..3 instead of
         * indexing.
         */
        boolean hasTerrainCover(int plane, int localX, int localY) {
            return plane >= 0
                && plane < PLANES
                && terrainCovers[(plane * REGION_SIZE + localX) * REGION_SIZE + localY] != 0;
        }
    }

    private record Materials(
        Map<Integer, Integer> underlayColors,
        Map<Integer, Integer> overlayColors,
        Set<Integer> waterOverlayIds,
        Set<Integer> lavaOverlayIds
    ) {
        /**
         * Used when the material file is absent or fails to load, which leaves no water, lava or
         * colours.
         */
        private static final Materials EMPTY = new Materials(Map.of(), Map.of(), Set.of(), Set.of());
    }

    private record ObjectShape(
        int sizeX,
        int sizeY,
        boolean verticalTraversal,
        OsrsWindowAppearance.Style windowStyle
    ) {
        /**
         * Default 1 by 1 shape with no vertical traversal and window style NONE.
         */
        private static final ObjectShape MISSING =
            new ObjectShape(1, 1, false, OsrsWindowAppearance.Style.NONE);
    }
}
