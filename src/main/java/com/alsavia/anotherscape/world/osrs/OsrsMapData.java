/*
 * Loads the mod's prebuilt map resources (object catalog, material catalog, travel links and
 * per-region tile files) and answers terrain, water, floor and travel questions in map tile
 * coordinates. It also offers static conversions to and from Minecraft block coordinates. The
 * constructor reads the catalogs once per instance, while regions and upper-floor masks are
 * decoded only on first request and kept in two size-capped access-order caches, each guarded by
 * its own lock. Most per-tile queries go through tileAt or region, which split a coordinate into a
 * 64 by 64 region and a local offset and then read the flat arrays held by RegionData. Travel
 * links from the link file are merged with hand-written route tables at construction and indexed
 * by source tile.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.AnotherScape;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class OsrsMapData {
    /**
     * The map tile at OSRS_ORIGIN_X/OSRS_ORIGIN_Y lands on Minecraft X=0, Z=0, and each map tile
     * spans HORIZONTAL_SCALE blocks on both horizontal axes.
     */
    public static final int OSRS_ORIGIN_X = 3222;
    public static final int OSRS_ORIGIN_Y = 3218;
    public static final int HORIZONTAL_SCALE = 3;
    /**
     * Floor Y for surface coordinates whose height gives no rise; surfaceY never returns a surface
     * floor below it.
     */
    public static final int BASE_Y = 50;

    // Underground map coordinates are placed in a band below the surface, starting at Y=-32.
    public static final int UNDERGROUND_BASE_Y = -32;
    /**
     * surfaceY clamps underground floors to at most this Y.
     */
    public static final int UNDERGROUND_MAX_FLOOR_Y = 36;
    public static final int UNDERGROUND_CEILING_Y = 49;
    /**
     * Tile heights are negated and then divided by this, so a height of -96 raises the floor by 3
     * blocks.
     */
    public static final int HEIGHT_UNITS_PER_BLOCK = 32;
    /**
     * Bits of Tile.settings. On a plane-1 tile the bridge bit makes travelPlane and
     * shouldMaterializeUpperPlane treat that tile as the walking floor. The under-roof bit lets an
     * upper-plane tile materialize without consulting the enclosed-floor mask.
     */
    public static final int TILE_FLAG_BRIDGE = 0x02;
    public static final int TILE_FLAG_UNDER_ROOF = 0x04;
    /**
     * Leading int of each resource file; readHeaderVersion rejects a file whose first int differs.
     */
    private static final int REGION_MAGIC = 0x4153524D;
    private static final int OBJECT_MAGIC = 0x41534F42;
    private static final int MATERIAL_MAGIC = 0x41534D54;
    private static final int LINK_MAGIC = 0x41534C4B;
    /**
     * Header version for the region, material and link files. The object catalog accepts any
     * version from this up to OBJECT_FORMAT_VERSION and reads extra fields as the version grows.
     */
    private static final int FORMAT_VERSION = 2;
    private static final int OBJECT_FORMAT_VERSION = 6;
    /**
     * Collision-bounds values given to geometry read from object catalogs older than version 3;
     * legacyCollisionBounds picks one of them from three bits of each voxel.
     */
    private static final int FULL_COLLISION_BOUNDS = 333;
    private static final int BOTTOM_HALF_COLLISION_BOUNDS = 313;
    private static final int TOP_HALF_COLLISION_BOUNDS = 383;
    /**
     * Caps for the two LRU caches below; past the cap, the least recently used entry is dropped.
     */
    private static final int MAX_CACHED_REGIONS = 96;
    private static final int MAX_CACHED_UPPER_FLOOR_MASKS = 288;
    // objectId, osrsX, osrsY, plane, type, orientation
    private static final int[][] SUPPLEMENTAL_MAP_LOCATIONS = {
        {16671, 3092, 3104, 0, 10, 3},
    };
    // objectId, osrsX, osrsY, plane, type, orientation
    private static final int[][] CAVE_WALL_OBJ_REPLACEMENTS = {
        {5919, 3161, 9547, 0, 10, 3},
        {5919, 3162, 9574, 0, 10, 0},
        {5919, 3164, 9556, 0, 10, 0},
        {5919, 3198, 9554, 0, 10, 3},
        {5919, 3198, 9572, 0, 10, 0},
        {5919, 3215, 9560, 0, 10, 3},
        {5919, 3216, 9588, 0, 10, 0},
    };
    /**
     * Object id given to the wall panels that addCaveBoundaryObjPanels generates. It also falls
     * inside isCompleteCaveWallPanel's range, so replacement entries that use it stop generation
     * on their own edges.
     */
    private static final int CAVE_WALL_BACKDROP_OBJECT_ID = 5919;
    /**
     * One catalog per server. Weak keys let the instance be collected once nothing else holds the
     * server. The synchronized wrapper runs forServer's computeIfAbsent under the map lock, so
     * concurrent callers build at most one instance per server.
     */
    private static final Map<MinecraftServer, OsrsMapData> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Kept so that region files can be read from the same resource set after construction.
     */
    private final ResourceManager resources;
    /**
     * Object profiles by id. The map is empty if the catalog is absent or fails to parse, in which
     * case object() returns placeholder profiles.
     */
    private final Map<Integer, ObjectProfile> objects;
    private final Set<Integer> restoredWallObjects;
    private final Map<Integer, OsrsGroundContour.Footprint> groundContours;
    /**
     * Keyed by zero-based material id. Tile underlay and overlay ids are one-based, so lookups
     * subtract 1.
     */
    private final Map<Integer, Integer> underlayColors;
    private final Map<Integer, OverlayProfile> overlays;
    /**
     * All links after withFixedTransitions, in merge order; intermapLinksBySource holds the same
     * links grouped by the linkKey of their source tile.
     */
    private final List<IntermapLink> intermapLinks;
    private final Map<Long, List<IntermapLink>> intermapLinksBySource;
    /**
     * Access-ordered LinkedHashMap (third constructor argument true): get moves an entry to the
     * end, and removeEldestEntry evicts the least recently used region once more than
     * MAX_CACHED_REGIONS are held. Because get reorders the map, every access, reads included,
     * must hold the regions lock.
     */
    private final Map<Integer, RegionData> regions = new LinkedHashMap<>(128, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, RegionData> eldest) {
            return size() > MAX_CACHED_REGIONS;
        }
    };
    /**
     * Same LRU scheme for enclosed-floor masks, keyed by plane and region and guarded by its own
     * lock rather than the regions lock.
     */
    private final Map<Long, byte[]> upperFloorMasks = new LinkedHashMap<>(384, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > MAX_CACHED_UPPER_FLOOR_MASKS;
        }
    };

    /**
     * A missing or unreadable catalog file leaves its map empty rather than failing construction;
     * regions are not touched here.
     */
    private OsrsMapData(ResourceManager resources) {
        this.resources = resources;
        this.objects = loadObjects(resources);
        this.restoredWallObjects = UndergroundMapGeometry.loadRestoredWalls(resources);
        this.groundContours = OsrsGroundContour.load(resources);
        Materials materials = loadMaterials(resources);
        this.underlayColors = materials.underlays();
        this.overlays = materials.overlays();
        this.intermapLinks = withFixedTransitions(loadIntermapLinks(resources));
        // Several links may share one source tile; each keeps its merge order within its group.
        Map<Long, List<IntermapLink>> bySource = new HashMap<>();
        for (IntermapLink link : this.intermapLinks) {
            bySource.computeIfAbsent(
                linkKey(link.sourcePlane(), link.sourceX(), link.sourceY()),
                ignored -> new ArrayList<>()
            ).add(link);
        }
        // Map.copyOf freezes the outer map once grouping is done.
        this.intermapLinksBySource = Map.copyOf(bySource);
    }

    /**
     * Appends each hand-written table's routes only where their source is not already taken, and
     * consults the tables in a fixed order, so earlier ones win. The set checked differs by table.
     * Smoke dungeon routes, and the tables from ChasmOfFireAccessRoutes onward, test only the
     * cache links. The seven tables in the middle test the growing result. OsrsLocalTravelCatalog
     * tests everything before it within a 3-tile radius.
     */
    private static List<IntermapLink> withFixedTransitions(List<IntermapLink> cacheLinks) {
        List<IntermapLink> result = new ArrayList<>(cacheLinks);
        // Same exact-source test as ownsSource, against the cache links only.
        for (IntermapLink route : SmokeDungeonAccessRoutes.routes()) {
            boolean ownsExactSource = cacheLinks.stream().anyMatch(link ->
                link.sourceX() == route.sourceX()
                    && link.sourceY() == route.sourceY()
                    && link.sourcePlane() == route.sourcePlane());
            if (!ownsExactSource) {
                result.add(route);
            }
        }
        // Checked against result, so a route here is also skipped when an earlier table or an
        // earlier route in this group already claimed its exact source tile.
        for (List<IntermapLink> routes : List.of(
            KeldagrimAccessRoutes.routes(),
            GiantMoleAccessRoutes.routes(),
            KaruulmAccessRoutes.routes(),
            GrimstoneAccessRoutes.routes(),
            KalphiteLairAccessRoutes.routes(),
            RoguesDenAccessRoutes.routes(),
            WaterbirthAccessRoutes.routes()
        )) {
            for (IntermapLink route : routes) {
                if (!ownsSource(result, route.sourceX(), route.sourceY(), route.sourcePlane())) {
                    result.add(route);
                }
            }
        }
        // From here on only the cache links are checked, so these tables can add a second link at
        // a source already claimed by a hand-written route above.
        for (IntermapLink route : ChasmOfFireAccessRoutes.routes()) {
            if (!ownsSource(cacheLinks, route.sourceX(), route.sourceY(), route.sourcePlane())) {
                result.add(route);
            }
        }
        for (TutorialIslandTransitions.Route route : TutorialIslandTransitions.routes()) {
            if (!ownsSource(cacheLinks, route.sourceX(), route.sourceY(), route.sourcePlane())) {
                result.add(new IntermapLink(
                    route.sourceX(), route.sourceY(), route.sourcePlane(),
                    route.destinationX(), route.destinationY(), route.destinationPlane()));
            }
        }
        for (LeviathanAccessRoutes.Route route : LeviathanAccessRoutes.routes()) {
            if (!ownsSource(cacheLinks, route.sourceX(), route.sourceY(), route.sourcePlane())) {
                result.add(new IntermapLink(
                    route.sourceX(), route.sourceY(), route.sourcePlane(),
                    route.destinationX(), route.destinationY(), route.destinationPlane()));
            }
        }
        for (MaggotKingAccessRoutes.Route route : MaggotKingAccessRoutes.routes()) {
            if (!ownsSource(cacheLinks, route.sourceX(), route.sourceY(), route.sourcePlane())) {
                result.add(new IntermapLink(
                    route.sourceX(), route.sourceY(), route.sourcePlane(),
                    route.destinationX(), route.destinationY(), route.destinationPlane()));
            }
        }
        for (ZalcanoAccessRoutes.Route route : ZalcanoAccessRoutes.routes()) {
            if (!ownsSource(cacheLinks, route.sourceX(), route.sourceY(), route.sourcePlane())) {
                result.add(new IntermapLink(
                    route.sourceX(), route.sourceY(), route.sourcePlane(),
                    route.destinationX(), route.destinationY(), route.destinationPlane()));
            }
        }
        for (PuroPuro.Route route : PuroPuro.routes()) {
            if (!ownsSource(cacheLinks, route.sourceX(), route.sourceY(), route.sourcePlane())) {
                result.add(new IntermapLink(
                    route.sourceX(), route.sourceY(), route.sourcePlane(),
                    route.destinationX(), route.destinationY(), route.destinationPlane()));
            }
        }
        for (OsrsQuickTravelCatalog.Route route : OsrsQuickTravelCatalog.triggerRoutes()) {
            if (!ownsSource(cacheLinks, route.sourceX(), route.sourceY(), route.sourcePlane())) {
                result.add(new IntermapLink(
                    route.sourceX(), route.sourceY(), route.sourcePlane(),
                    route.destinationX(), route.destinationY(), route.destinationPlane()));
            }
        }
        // Snapshot of everything merged so far. Local routes are compared against it, not against
        // each other, so two local routes close together are both added.
        List<IntermapLink> ownedLinks = List.copyOf(result);
        for (OsrsLocalTravelCatalog.Route route : OsrsLocalTravelCatalog.routes()) {
            // Owned when any earlier link on the same plane starts within Chebyshev distance 3.
            // For example, a link at (3200, 3200) blocks a local route from (3203, 3198) but not
            // one from (3204, 3200).
            boolean owned = ownedLinks.stream().anyMatch(link ->
                link.sourcePlane() == route.sourcePlane()
                    && Math.max(Math.abs(link.sourceX() - route.sourceX()),
                    Math.abs(link.sourceY() - route.sourceY())) <= 3);
            if (!owned) {
                result.add(new IntermapLink(
                    route.sourceX(), route.sourceY(), route.sourcePlane(),
                    route.destinationX(), route.destinationY(), route.destinationPlane()));
            }
        }
        // Every merged link, cache ones included, passes through these rewrites in order. Each
        // returns the link unchanged unless it matches its own case, and toList gives an
        // unmodifiable list.
        return result.stream()
            .map(BrimhavenDungeonAccess::withSafeArrival)
            .map(GiantMoleAccessRoutes::withSafeArrival)
            .map(KaruulmAccessRoutes::withSafeArrival)
            .map(OsrsMapData::withSilkChasmFloor)
            .toList();
    }

    /**
     * Rewrites only the link from (3321, 3795, plane 0) to (3423, 10204, plane 2) so that it
     * arrives on plane 0; every other link passes through unchanged.
     */
    private static IntermapLink withSilkChasmFloor(IntermapLink link) {
        if (link.sourceX() == 3321 && link.sourceY() == 3795 && link.sourcePlane() == 0
            && link.destinationX() == 3423 && link.destinationY() == 10204 && link.destinationPlane() == 2) {
            return new IntermapLink(3321, 3795, 0, 3423, 10204, 0);
        }
        return link;
    }

    /**
     * Exact match on source X, Y and plane; the destination is ignored.
     */
    private static boolean ownsSource(List<IntermapLink> links, int sourceX, int sourceY, int sourcePlane) {
        return links.stream().anyMatch(link ->
            link.sourceX() == sourceX
                && link.sourceY() == sourceY
                && link.sourcePlane() == sourcePlane);
    }

    public static OsrsMapData forServer(MinecraftServer server) {
        // Builds the catalog on the first request for a server and returns the same instance
        // afterwards, until clear removes it.
        return INSTANCES.computeIfAbsent(server, ignored -> new OsrsMapData(server.getResourceManager()));
    }

    /** A catalog already built for a running server, or null; for callers that hold no server. */
    static OsrsMapData anyLoaded() {
        // Iterating a view of a synchronized map requires the caller to hold the map's own lock.
        synchronized (INSTANCES) {
            // With several servers loaded, which one is picked depends on WeakHashMap iteration
            // order.
            return INSTANCES.values().stream().findFirst().orElse(null);
        }
    }

    public static OsrsMapData forResources(ResourceManager resources) {
        // Uncached: each call reads every catalog again and returns an instance not shared with
        // forServer.
        return new OsrsMapData(resources);
    }

    public boolean isGroundContouredDecoration(int objectId, int locationType) {
        // True only for location type 22 objects that have a footprint in the ground-contour
        // catalog.
        return locationType == 22 && this.groundContours.containsKey(objectId);
    }

    public static void clear(MinecraftServer server) {
        // Drops the cached catalog; a later forServer call for the same server builds a fresh one.
        INSTANCES.remove(server);
    }

    public Optional<RegionData> region(int regionX, int regionY) {
        // Region X shifted 8 bits over the low 8 bits of region Y, so region (50, 50) gives 12850.
        // Keys stay distinct only while regionY is in 0..255.
        int key = (regionX << 8) | (regionY & 0xFF);
        synchronized (regions) {
            RegionData cached = regions.get(key);
            // Absent files and load failures are not cached, so every later call for such a region
            // asks the resource manager again.
            if (cached != null) return Optional.of(cached);
            // Loading runs under the lock, so concurrent requests for any region wait while one
            // file is decoded.
            Optional<RegionData> loaded = loadRegion(regionX, regionY);
            loaded.ifPresent(region -> regions.put(key, region));
            return loaded;
        }
    }

    public Optional<Tile> tileAt(int plane, int osrsX, int osrsY) {
        // floorDiv and floorMod keep negative coordinates in the right region. For example, (3225,
        // 3218) is region (50, 50) at local (25, 18). The result is empty when the region file is
        // absent or unreadable.
        int regionX = Math.floorDiv(osrsX, 64);
        int regionY = Math.floorDiv(osrsY, 64);
        return region(regionX, regionY).map(region ->
            region.tile(plane, Math.floorMod(osrsX, 64), Math.floorMod(osrsY, 64)));
    }

    public int surfaceY(int plane, int osrsX, int osrsY) {
        // Falls back to BASE_Y when the tile's region has no data.
        return tileAt(plane, osrsX, osrsY)
            .map(tile -> surfaceY(plane, osrsX, osrsY, tile))
            .orElse(BASE_Y);
    }

    /**
     * Converts one decoded OSRS tile into its playable Minecraft floor Y.
     *
     * <p>Surface map coordinates sit at or above Y=50, while other coordinates are translated into
     * the underground band beneath it.</p>
     */
    public int surfaceY(int plane, int osrsX, int osrsY, Tile tile) {
        // Heights grow downward, hence the negation, and floorDiv rounds toward the lower floor.
        // For example, height -96 gives 3 and height 40 gives floorDiv(-40, 32) = -2.
        int elevation = Math.floorDiv(-tile.height(), HEIGHT_UNITS_PER_BLOCK);
        if (isSurfaceMapCoordinate(osrsX, osrsY)) {
            // The surface never drops below the reference elevation.
            return Math.max(BASE_Y, BASE_Y + elevation);
        }
        // Underground floors stay between UNDERGROUND_BASE_Y and UNDERGROUND_MAX_FLOOR_Y. Height
        // -2000 gives -32 + 62 = 30, while height -3000 gives 61 and is clamped to 36.
        final int elevationBase = UNDERGROUND_BASE_Y;
        return Math.max(elevationBase, Math.min(UNDERGROUND_MAX_FLOOR_Y, elevationBase + elevation));
    }

    /** Single-tile convenience for surfaces without connected underground transforms. */
    public int surfaceY(Tile tile) {
        // Same formula as the surface branch of the four-argument surfaceY, with no underground
        // clamp. Height -64 gives 52; height 64 gives 50.
        return Math.max(BASE_Y, BASE_Y + Math.floorDiv(-tile.height(), HEIGHT_UNITS_PER_BLOCK));
    }

    /** Keep this in sync with {@link #surfaceY(int, int, int, Tile)}. */
    public boolean isSurfaceMapCoordinate(int osrsX, int osrsY) {
        // Delegates to the static test, so callers without an instance get the same answer.
        return isSurfaceWorldCoordinate(osrsX, osrsY);
    }

    /** Returns true for map regions whose decoded terrain occupies the local Y=50 surface. */
    public static boolean isSurfaceWorldCoordinate(int osrsX, int osrsY) {
        int regionX = Math.floorDiv(osrsX, 64);
        int regionY = Math.floorDiv(osrsY, 64);
        // Mainland regions 15..62 by 32..65 cover X 960..4031 and Y 2048..4223. For example,
        // (3222, 3218) is region (50, 50) and counts as surface, while (3222, 9618) in region (50,
        // 150) does not.
        boolean mainland = regionX >= 15
            && regionX <= 62
            && regionY >= 32
            && regionY <= 65;
        // Regions 50..51 by 94..95, that is X 3200..3327 and Y 6016..6143.
        boolean prifddinas = regionX >= 50 && regionX <= 51 && regionY >= 94 && regionY <= 95;
        return mainland || prifddinas;
    }

    public boolean isUndergroundMapCoordinate(int osrsX, int osrsY) {
        // Underground means not surface and backed by a region file, so coordinates with no region
        // file count as neither. This may load the region.
        return !isSurfaceMapCoordinate(osrsX, osrsY)
            && region(Math.floorDiv(osrsX, 64), Math.floorDiv(osrsY, 64)).isPresent();
    }

    /** Resolves underground plane 0 to plane 1 where the plane-1 tile carries the bridge flag. */
    int travelPlane(int plane, int osrsX, int osrsY) {
        // Only plane 0 underground can be lifted; surface plane 0 and every other plane are
        // returned unchanged.
        if (plane == 0 && isUndergroundMapCoordinate(osrsX, osrsY)) {
            Tile bridge = tileAt(1, osrsX, osrsY).orElse(null);
            // A missing plane-1 tile keeps the given plane.
            return bridge != null && (bridge.settings() & TILE_FLAG_BRIDGE) != 0 ? 1 : plane;
        }
        return plane;
    }

    /**
     * Arrival plane for an intermap link. Kourend Catacombs floor tiles keep the given plane;
     * everything else resolves through {@link #travelPlane(int, int, int)}.
     */
    int arrivalPlane(int plane, int osrsX, int osrsY) {
        // Tiles that KourendCatacombsFloor.isFloorTile accepts skip the bridge lift, even when the
        // plane-1 tile carries the bridge flag.
        return KourendCatacombsFloor.isFloorTile(this, plane, osrsX, osrsY)
            ? plane
            : travelPlane(plane, osrsX, osrsY);
    }

    boolean hasRestoredWall(int objectId) {
        // Membership in the id set loaded by UndergroundMapGeometry.loadRestoredWalls.
        return this.restoredWallObjects.contains(objectId);
    }

    /**
     * Finds decoded surface or bridge topology. Object-only regions must not become playable water/floor.
     */
    public boolean hasPlayableMapTile(int osrsX, int osrsY) {
        RegionData region = region(Math.floorDiv(osrsX, 64), Math.floorDiv(osrsY, 64)).orElse(null);
        // No region file means no playable tile here.
        if (region == null) return false;
        int localX = Math.floorMod(osrsX, 64);
        int localY = Math.floorMod(osrsY, 64);
        // Any of the four planes counts; the tile is unplayable only when no plane has ground or
        // water.
        for (int plane = 0; plane < 4; plane++) {
            Tile tile = region.tile(plane, localX, localY);
            if (hasGround(tile) || isWater(tile)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPlayableMapTileNear(int osrsX, int osrsY, int radius) {
        // Scans the (2r+1) by (2r+1) square and returns on the first hit. Radius 1 tests 9 tiles,
        // and a negative radius tests none and returns false.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if (hasPlayableMapTile(osrsX + dx, osrsY + dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int groundRgb(Tile tile) {
        if (tile.overlayId() > 0) {
            OverlayProfile overlay = overlays.get(tile.overlayId() - 1);
            if (overlay != null) {
                // Uses the overlay's secondary colour when it is set (non-negative), otherwise its
                // primary colour.
                int candidate = overlay.secondaryRgb() >= 0 ? overlay.secondaryRgb() : overlay.rgb();
                int rgb = candidate & 0xFFFFFF;
                // 0xFF00FF is the transparent overlay sentinel; fall back to the underlay colour instead.
                if (rgb != 0xFF00FF && candidate != 0) return rgb;
            }
        }
        // Uses 0x6B7D3A when the material catalog has no entry for the zero-based underlay id.
        return underlayColors.getOrDefault(tile.underlayId() - 1, 0x6B7D3A) & 0xFFFFFF;
    }

    public boolean hasGround(Tile tile) {
        // Any underlay makes ground. Otherwise the overlay decides: with no profile it counts as
        // ground, and with a profile it needs a texture or a colour other than black and 0xFF00FF.
        if (tile.underlayId() > 0) return true;
        if (tile.overlayId() <= 0) return false;
        OverlayProfile overlay = overlays.get(tile.overlayId() - 1);
        if (overlay == null) return true;

        int rgb = overlay.secondaryRgb() >= 0
            ? overlay.secondaryRgb() & 0xFFFFFF
            : overlay.rgb() & 0xFFFFFF;
        // A transparent sentinel colour with no texture is not ground.
        return overlay.texture() >= 0 || (rgb != 0x000000 && rgb != 0xFF00FF);
    }

    /** Regions 49/149, 50/149 and 50/150 of the Lumbridge underground. */
    public static boolean isLumbridgeUndergroundCoordinate(int osrsX, int osrsY) {
        int regionX = Math.floorDiv(osrsX, 64);
        int regionY = Math.floorDiv(osrsY, 64);
        // Region (49, 149) covers X 3136..3199 and Y 9536..9599; the region-50 cases cover X
        // 3200..3263 and Y 9536..9663.
        return (regionX == 49 && regionY == 149) || (regionX == 50 && (regionY == 149 || regionY == 150));
    }

    public boolean isWater(Tile tile) {
        // Water needs an overlay with a known profile. OsrsFluidMaterials decides from the
        // zero-based overlay index and the overlay's texture.
        if (tile.overlayId() <= 0) return false;
        int overlayIndex = tile.overlayId() - 1;
        OverlayProfile overlay = overlays.get(overlayIndex);
        return overlay != null && OsrsFluidMaterials.isWater(overlayIndex, overlay.texture());
    }

    public static boolean isSlayerTowerApproach(int plane, int osrsX, int osrsY) {
        // A per-row exception list on plane 0. Y 3517 covers X 3432..3434, Y 3518..3519 cover X
        // 3431..3434, Y 3520 covers X 3430..3432, and Y 3527..3541 cover X 3428..3429.
        if (plane != 0) return false;
        // Ground-plane tiles along the Slayer Tower approach that are never treated as water.
        if (osrsY >= 3517 && osrsY <= 3519) {
            int minimumX = osrsY == 3517 ? 3432 : 3431;
            return osrsX >= minimumX && osrsX <= 3434;
        }
        if (osrsY >= 3520 && osrsY <= 3526) {
            // Rows 3525 and 3526 take the default branches: X 3428..3429.
            int minimumX = switch (osrsY) {
                case 3520, 3521 -> 3430;
                case 3522 -> 3429;
                case 3523, 3524 -> 3428;
                default -> 3428;
            };
            int maximumX = switch (osrsY) {
                case 3520 -> 3432;
                case 3521 -> 3431;
                case 3522 -> 3430;
                case 3523, 3524 -> 3430;
                default -> 3429;
            };
            return osrsX >= minimumX && osrsX <= maximumX;
        }
        return osrsX >= 3428 && osrsX <= 3429 && osrsY >= 3527 && osrsY <= 3541;
    }

    public boolean isWaterAt(int plane, int osrsX, int osrsY, Tile tile) {
        // The approach exception wins over the overlay; every other tile is decided by isWater.
        return !isSlayerTowerApproach(plane, osrsX, osrsY) && isWater(tile);
    }

    public boolean isSwampWater(Tile tile) {
        OverlayProfile overlay = overlays.get(tile.overlayId() - 1);
        // Looks up the overlay at overlayId - 1; with no profile the tile is not swamp water.
        return overlay != null && OsrsFluidMaterials.isSwampWater(tile.overlayId() - 1, overlay.texture());
    }

    public boolean isSwampWaterAt(int plane, int osrsX, int osrsY, Tile tile) {
        // A null tile returns false before any lookup.
        return tile != null && !isSlayerTowerApproach(plane, osrsX, osrsY) && isSwampWater(tile);
    }

    public boolean isArcticWater(Tile tile) {
        OverlayProfile overlay = overlays.get(tile.overlayId() - 1);
        // Recognised only by overlay texture 160..164 inclusive.
        return overlay != null && overlay.texture() >= 160 && overlay.texture() <= 164;
    }

    public boolean isLava(Tile tile) {
        OverlayProfile overlay = overlays.get(tile.overlayId() - 1);
        // Delegated to OsrsFluidMaterials with the same zero-based index and texture as isWater.
        return overlay != null && OsrsFluidMaterials.isLava(
            tile.overlayId() - 1,
            overlay.texture()
        );
    }

    /**
     * A tile counts as water when it is water itself, or when it is a plane-0 ground tile that is
     * not lava and has neither the bridge nor the under-roof bit (mask TILE_FLAG_BRIDGE | 4) and
     * has water on at least 3 of its 4 sides. A one-tile spit with water north, east and south
     * reads as water; a tile with water on only two sides does not.
     */
    public boolean isContinuousWater(int plane, int osrsX, int osrsY) {
        if (isSlayerTowerApproach(plane, osrsX, osrsY)) return false;
        Tile tile = tileAt(plane, osrsX, osrsY).orElse(null);
        if (tile == null) return false;
        if (isWaterAt(plane, osrsX, osrsY, tile)) return true;
        if (plane != 0 || !hasGround(tile) || isLava(tile)
            || (tile.settings() & (TILE_FLAG_BRIDGE | 4)) != 0) {
            return false;
        }
        int cardinalWater = 0;
        // Only direct neighbours are checked, each with the approach exception applied; diagonals
        // never count.
        for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Tile neighbor = tileAt(plane, osrsX + step[0], osrsY + step[1]).orElse(null);
            if (neighbor != null && isWaterAt(plane, osrsX + step[0], osrsY + step[1], neighbor)) {
                cardinalWater++;
            }
        }
        return cardinalWater >= 3;
    }

    public boolean isWaterBank(int plane, int osrsX, int osrsY) {
        // A bank is a continuous-water tile with at least one cardinal neighbour that has ground
        // and is not itself continuous water. Each neighbour re-runs isContinuousWater, which also
        // reads that neighbour's own neighbours.
        if (!isContinuousWater(plane, osrsX, osrsY)) return false;
        for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Tile neighbor = tileAt(plane, osrsX + step[0], osrsY + step[1]).orElse(null);
            if (neighbor != null
                && hasGround(neighbor)
                && !isContinuousWater(plane, osrsX + step[0], osrsY + step[1])) {
                return true;
            }
        }
        return false;
    }

    public boolean shouldMaterializeUpperPlane(int plane, int osrsX, int osrsY) {
        // Checks run in order and the first decisive one wins. Plane 0 or below: yes. Foreign
        // Nightmare planes: no. No ground, apart from two fixed floor sets: no. Opening above a
        // climbable object: no. Underground: yes. Under-roof: yes. Plane-1 bridge: yes. Everything
        // else is decided by the region's enclosed-floor mask.
        if (plane <= 0) return true;
        // Foreign planes of the Nightmare instance region never materialize.
        if (isNightmareInstanceForeignPlane(plane, osrsX, osrsY)) return false;
        Tile tile = tileAt(plane, osrsX, osrsY).orElse(null);
        if (tile == null
            || !(hasGround(tile)
                || KeldagrimBlastFurnace.isRampTile(plane, osrsX, osrsY)
                || HamHideoutPlatform.isFloorTile(plane, osrsX, osrsY))) {
            return false;
        }
        // verticalOpeningTiles marks the plane above each stair or ladder, so the floor stays open
        // over it.
        if (hasVerticalOpening(plane, osrsX, osrsY)) return false;
        // Underground upper planes materialize wherever they have ground.
        if (isUndergroundMapCoordinate(osrsX, osrsY))
            return true;
        // Under-roof tiles and plane-1 bridges always materialize; other tiles need the enclosed floor mask.
        if ((tile.settings() & TILE_FLAG_UNDER_ROOF) != 0) {
            return true;
        }
        if (plane == 1 && (tile.settings() & TILE_FLAG_BRIDGE) != 0) {
            return true;
        }
        int regionX = Math.floorDiv(osrsX, 64);
        int regionY = Math.floorDiv(osrsY, 64);
        // Built once per plane and region and then cached. It is indexed by localX * 64 + localY,
        // so local (25, 18) reads index 1618.
        byte[] mask = upperFloorMask(regionX, regionY, plane);
        return mask[Math.floorMod(osrsX, 64) * 64 + Math.floorMod(osrsY, 64)] != 0;
    }

    public boolean hasArchitectureNear(int plane, int osrsX, int osrsY, int radius) {
        // A negative radius is treated as 0, so the centre tile is always checked. The region is
        // looked up per tile, so the square may span several regions.
        for (int dx = -Math.max(0, radius); dx <= Math.max(0, radius); dx++) {
            for (int dy = -Math.max(0, radius); dy <= Math.max(0, radius); dy++) {
                int x = osrsX + dx;
                int y = osrsY + dy;
                RegionData checked = region(Math.floorDiv(x, 64), Math.floorDiv(y, 64)).orElse(null);
                if (checked != null && checked.hasArchitecture(plane, Math.floorMod(x, 64), Math.floorMod(y, 64))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSceneObjectNear(int plane, int osrsX, int osrsY, int radius) {
        // Same square scan as hasArchitectureNear, but against the scene-object mask, which covers
        // every location's footprint rather than only walls.
        for (int dx = -Math.max(0, radius); dx <= Math.max(0, radius); dx++) {
            for (int dy = -Math.max(0, radius); dy <= Math.max(0, radius); dy++) {
                int x = osrsX + dx;
                int y = osrsY + dy;
                RegionData checked = region(Math.floorDiv(x, 64), Math.floorDiv(y, 64)).orElse(null);
                if (checked != null && checked.hasSceneObject(plane, Math.floorMod(x, 64), Math.floorMod(y, 64))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasVerticalOpening(int plane, int osrsX, int osrsY) {
        // A missing region has no openings.
        RegionData region = region(Math.floorDiv(osrsX, 64), Math.floorDiv(osrsY, 64)).orElse(null);
        return region != null && region.hasVerticalOpening(plane, Math.floorMod(osrsX, 64), Math.floorMod(osrsY, 64));
    }

    private byte[] upperFloorMask(int regionX, int regionY, int plane) {
        // Plane goes into bits 56 and up, region X into bits 28..55 and region Y into the low 28
        // bits, joined with XOR; with these masks the fields do not overlap.
        long key = ((long) (plane & 3) << 56)
            ^ ((long) (regionX & 0x0FFFFFFF) << 28)
            ^ (regionY & 0x0FFFFFFFL);
        synchronized (upperFloorMasks) {
            // The mask builder reads ground and walls through the callbacks below. These go back
            // through tileAt and region and may load neighbouring regions while this lock is held;
            // they take the regions lock, which is separate from this one.
            return upperFloorMasks.computeIfAbsent(key, ignored -> OsrsUpperFloorMask.enclosedFloorMask(
                regionX, regionY, plane,
                new OsrsUpperFloorMask.CellSource() {
                    @Override
                    public boolean hasGround(int checkedPlane, int x, int y) {
                        Tile checked = OsrsMapData.this.tileAt(checkedPlane, x, y).orElse(null);
                        return checked != null && OsrsMapData.this.hasGround(checked);
                    }

                    @Override
                    public boolean hasArchitecture(int checkedPlane, int x, int y) {
                        RegionData checked = OsrsMapData.this.region(Math.floorDiv(x, 64), Math.floorDiv(y, 64)).orElse(null);
                        return checked != null && checked.hasArchitecture(
                            checkedPlane, Math.floorMod(x, 64), Math.floorMod(y, 64));
                    }
                }
            ));
        }
    }

    public ObjectProfile object(int id) {
        // Unknown ids get a new placeholder from ObjectProfile.missing rather than null.
        return objects.getOrDefault(id, ObjectProfile.missing(id));
    }

    public boolean hasWorldData() {
        // True only when both the object catalog and the underlay colours loaded with entries.
        return !objects.isEmpty() && !underlayColors.isEmpty();
    }

    public List<IntermapLink> intermapLinks() {
        return intermapLinks;
    }

    public List<IntermapLink> intermapLinksAt(int plane, int osrsX, int osrsY) {
        // Exact-tile lookup first.
        List<IntermapLink> links = intermapLinksBySource.getOrDefault(
            linkKey(plane, osrsX, osrsY), List.of());
        // On plane 1 with no links of its own, the plane-0 links at the same spot are returned
        // when travelPlane lifts that plane-0 tile to plane 1. This lets links on an underground
        // bridge be found from either plane.
        if (links.isEmpty() && plane == 1) {
            List<IntermapLink> groundLinks = intermapLinksBySource.getOrDefault(
                linkKey(0, osrsX, osrsY), List.of());
            if (!groundLinks.isEmpty() && travelPlane(0, osrsX, osrsY) == plane) {
                return groundLinks;
            }
        }
        return links;
    }

    public List<IntermapLink> intermapLinksNear(int plane, int osrsX, int osrsY, int radius) {
        // Searches outward ring by ring, ring d being the tiles at Chebyshev distance d, and
        // returns every link in the nearest non-empty ring. Radius 2 checks the centre, then its 8
        // neighbours, then the 16 tiles around those. The result is empty when no ring within the
        // radius has links.
        List<IntermapLink> result = new ArrayList<>();
        for (int distance = 0; distance <= Math.max(0, radius); distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dy = -distance; dy <= distance; dy++) {
                    // Skips the tiles of inner rings, which were already checked.
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != distance) continue;
                    result.addAll(intermapLinksAt(plane, osrsX + dx, osrsY + dy));
                }
            }
            if (!result.isEmpty()) return List.copyOf(result);
        }
        return List.of();
    }

    public static int minecraftX(int osrsX) {
        // Map X 3225 gives (3225 - 3222) * 3 = 9, and that tile covers blocks 9..11.
        return (osrsX - OSRS_ORIGIN_X) * HORIZONTAL_SCALE;
    }

    public static int minecraftZ(int osrsY) {
        // Z runs opposite to map Y, hence the reversed subtraction. Map Y 3220 gives -6.
        return (OSRS_ORIGIN_Y - osrsY) * HORIZONTAL_SCALE;
    }

    public static int osrsX(int minecraftX) {
        // Inverse of minecraftX. floorDiv keeps all three blocks of a tile together: blocks 9, 10
        // and 11 all give 3225, and block -1 gives 3221.
        return Math.floorDiv(minecraftX, HORIZONTAL_SCALE) + OSRS_ORIGIN_X;
    }

    public static int osrsY(int minecraftZ) {
        // Inverse of minecraftZ: Z values -6, -5 and -4 all give 3220.
        return OSRS_ORIGIN_Y - Math.floorDiv(minecraftZ, HORIZONTAL_SCALE);
    }

    public static int minecraftCenterX(int osrsX) {
        // Adds floorDiv(3, 2) = 1, the middle block of the three, so map X 3225 gives 10.
        return minecraftX(osrsX) + Math.floorDiv(HORIZONTAL_SCALE, 2);
    }

    public static int minecraftCenterZ(int osrsY) {
        return minecraftZ(osrsY) + Math.floorDiv(HORIZONTAL_SCALE, 2);
    }

    public static boolean isSuppressedStaticObject(int objectId) {
        // These objects are left out of the static scene.
        return objectId == 55206 || objectId == 30338 || objectId == 32955;
    }

    private Optional<RegionData> loadRegion(int regionX, int regionY) {
        // Reads r<regionX>_<regionY>.bin.gz: a header, the region id and its stored coordinates,
        // then 4 planes of 64 by 64 tiles, then the location list. The stored coordinates must
        // match the requested ones, or the load fails.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("anotherscape",
            "osrs_map/regions/r" + regionX + "_" + regionY + ".bin.gz");
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) return Optional.empty();

        try (DataInputStream in = compressed(resource.get().open())) {
            verifyHeader(in, REGION_MAGIC, location);
            int regionId = in.readInt();
            int storedX = in.readInt();
            int storedY = in.readInt();
            if (storedX != regionX || storedY != regionY) {
                throw new IOException("Region coordinate mismatch in " + location);
            }

            // Tiles are read in plane, X, Y order, 9 bytes each, matching RegionData.tile's index
            // (plane * 64 + localX) * 64 + localY.
            int tiles = 4 * 64 * 64;
            short[] heights = new short[tiles];
            byte[] settings = new byte[tiles];
            short[] underlays = new short[tiles];
            short[] overlays = new short[tiles];
            byte[] overlayPaths = new byte[tiles];
            byte[] overlayRotations = new byte[tiles];
            for (int i = 0; i < tiles; i++) {
                heights[i] = in.readShort();
                settings[i] = in.readByte();
                underlays[i] = in.readShort();
                overlays[i] = in.readShort();
                overlayPaths[i] = in.readByte();
                overlayRotations[i] = in.readByte();
            }

            // Each location is an int object id followed by unsigned bytes for local X, local Y,
            // plane, type and orientation, matching MapLocation's component order.
            int count = checkedCount(in.readInt(), 1_000_000, "location", location);
            List<MapLocation> locations = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                locations.add(new MapLocation(
                    in.readInt(), in.readUnsignedByte(), in.readUnsignedByte(),
                    in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte()));
            }
            // Order matters: replacement panels must be in the list before
            // addCaveBoundaryObjPanels collects existing panel edges, or generated panels could
            // land on the same edges.
            addSupplementalMapLocations(regionX, regionY, locations);
            addCaveWallObjReplacements(regionX, regionY, locations);
            addCaveBoundaryObjPanels(regionX, regionY, heights, settings, underlays, overlays,
                overlayPaths, overlayRotations, locations);
            // Built from the final list, so the masks include supplemental, replacement and
            // generated locations.
            byte[] architecture = architecturalTiles(locations);
            byte[] sceneObjects = sceneObjectTiles(locations);
            byte[] verticalOpenings = verticalOpeningTiles(locations);
            return Optional.of(new RegionData(
                regionId,
                regionX,
                regionY,
                heights,
                settings,
                underlays,
                overlays,
                overlayPaths,
                overlayRotations,
                List.copyOf(locations),
                architecture,
                sceneObjects,
                verticalOpenings
            ));
        } catch (IOException ex) {
            // Any read or header failure, including a truncated stream, leaves the region absent.
            // Because failures are not cached, the file is read and the error logged again on each
            // request.
            AnotherScape.LOGGER.error("Could not load OSRS map region {}_{}", regionX, regionY, ex);
            return Optional.empty();
        }
    }

    /** Hand-placed locations that fall inside the given region, in region-local coordinates. */
    public static List<MapLocation> supplementalMapLocations(int regionX, int regionY) {
        // Converts each hand-placed entry to region-local form; (3092, 3104) falls in region (48,
        // 48) at local (20, 32).
        List<MapLocation> result = new ArrayList<>();
        for (int[] location : SUPPLEMENTAL_MAP_LOCATIONS) {
            int osrsX = location[1];
            int osrsY = location[2];
            if (Math.floorDiv(osrsX, 64) == regionX && Math.floorDiv(osrsY, 64) == regionY) {
                result.add(new MapLocation(
                    location[0], Math.floorMod(osrsX, 64), Math.floorMod(osrsY, 64),
                    location[3], location[4], location[5]));
            }
        }
        return List.copyOf(result);
    }

    private static void addSupplementalMapLocations(
        int regionX,
        int regionY,
        List<MapLocation> locations
    ) {
        for (MapLocation location : supplementalMapLocations(regionX, regionY)) {
            // Record equality over all six fields, so an entry already in the file is not added
            // twice; a different type or orientation counts as new.
            if (!locations.contains(location)) {
                locations.add(location);
            }
        }
    }

    private static void addCaveWallObjReplacements(
        int regionX,
        int regionY,
        List<MapLocation> locations
    ) {
        // Added without a duplicate check; (3161, 9547) lands in region (49, 149) at local (25,
        // 11).
        for (int[] replacement : CAVE_WALL_OBJ_REPLACEMENTS) {
            int osrsX = replacement[1];
            int osrsY = replacement[2];
            if (Math.floorDiv(osrsX, 64) == regionX && Math.floorDiv(osrsY, 64) == regionY) {
                locations.add(new MapLocation(
                    replacement[0], Math.floorMod(osrsX, 64), Math.floorMod(osrsY, 64),
                    replacement[3], replacement[4], replacement[5]));
            }
        }
    }

    private void addCaveBoundaryObjPanels(
        int regionX,
        int regionY,
        short[] heights,
        byte[] settings,
        short[] underlays,
        short[] overlays,
        byte[] overlayPaths,
        byte[] overlayRotations,
        List<MapLocation> locations
    ) {
        // Runs only for regions that isLumbridgeUndergroundCoordinate accepts at their centre
        // tile. Every ground tile in the inner 62 by 62 block gets a backdrop panel on each side
        // that faces a non-ground tile, unless a complete panel already occupies that edge.
        if (!isLumbridgeUndergroundCoordinate(regionX * 64 + 32, regionY * 64 + 32)) return;
        // Plane-0 ground flags built from the raw arrays with the same unsigned conversions as
        // RegionData.tile, since the region record does not exist yet.
        boolean[] ground = new boolean[64 * 64];
        for (int localX = 0; localX < 64; localX++) {
            for (int localY = 0; localY < 64; localY++) {
                int tile = localX * 64 + localY;
                ground[tile] = hasGround(new Tile(
                    heights[tile], Byte.toUnsignedInt(settings[tile]),
                    Short.toUnsignedInt(underlays[tile]), Short.toUnsignedInt(overlays[tile]),
                    Byte.toUnsignedInt(overlayPaths[tile]), Byte.toUnsignedInt(overlayRotations[tile])
                ));
            }
        }
        // Edges already closed by an existing plane-0, type-10 complete panel, keyed by tile and
        // orientation.
        Set<Integer> completeEdges = new HashSet<>();
        for (MapLocation location : locations) {
            if (location.plane() == 0
                && location.type() == 10
                && isCompleteCaveWallPanel(location.objectId())) {
                completeEdges.add(caveEdgeKey(
                    location.localX(), location.localY(), location.orientation()));
            }
        }
        // Orientation 0 faces +X, 1 faces -Y, 2 faces -X and 3 faces +Y.
        int[] deltaX = {1, 0, -1, 0};
        int[] deltaY = {0, -1, 0, 1};
        // The outer ring of local tiles is skipped so every neighbour index stays within 0..63.
        for (int localX = 1; localX < 63; localX++) {
            for (int localY = 1; localY < 63; localY++) {
                if (!ground[localX * 64 + localY]) continue;
                for (int orientation = 0; orientation < 4; orientation++) {
                    int neighborX = localX + deltaX[orientation];
                    int neighborY = localY + deltaY[orientation];
                    if (ground[neighborX * 64 + neighborY]) continue;
                    int edge = caveEdgeKey(localX, localY, orientation);
                    // Set.add returns false for an edge already present, so each edge gets at most
                    // one panel.
                    if (completeEdges.add(edge)) {
                        locations.add(new MapLocation(
                            CAVE_WALL_BACKDROP_OBJECT_ID, localX, localY, 0, 10, orientation));
                    }
                }
            }
        }
    }

    private static boolean isCompleteCaveWallPanel(int objectId) {
        return objectId == 5913
            || objectId == 5916
            || objectId >= 5919 && objectId <= 5945;
    }

    private static int caveEdgeKey(int localX, int localY, int orientation) {
        // Packs tile and orientation into one int; local (10, 20) facing 3 gives (660 << 2) | 3 =
        // 2643.
        return ((localX * 64 + localY) << 2) | (orientation & 3);
    }

    private static Map<Integer, ObjectProfile> loadObjects(ResourceManager resources) {
        // Reads objects.bin.gz: a header with a version from 2 to 6, a count, then one record per
        // object whose later fields depend on the version. The read order must match the file byte
        // for byte; older files take defaults for fields they lack.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("anotherscape",
            "osrs_map/objects.bin.gz");
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) {
            AnotherScape.LOGGER.warn("OSRS map object catalog is absent: {}", location);
            return Map.of();
        }

        try (DataInputStream in = compressed(resource.get().open())) {
            int objectFormatVersion = readHeaderVersion(
                in, OBJECT_MAGIC, FORMAT_VERSION, OBJECT_FORMAT_VERSION, location);
            int count = checkedCount(in.readInt(), 100_000, "object", location);
            Map<Integer, ObjectProfile> result = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                String name = in.readUTF();
                int sizeX = in.readUnsignedShort();
                int sizeY = in.readUnsignedShort();
                int category = in.readShort();
                int wallOrDoor = in.readShort();
                int interactType = in.readShort();
                boolean hollow = in.readBoolean();
                boolean obstructsGround = in.readBoolean();
                boolean rotated = in.readBoolean();
                int mapSceneId = in.readInt();
                int animationId = in.readInt();
                // Files before version 5 carry no animation cycle; it defaults to 0.
                int animationCycleTicks =
                    objectFormatVersion >= 5 ? in.readInt() : 0;
                // The && short-circuits, so the boolean is consumed from the stream only for
                // version 6 and later.
                boolean prayerAltar =
                    objectFormatVersion >= 6 && in.readBoolean();
                int heightBlocks = in.readUnsignedShort();
                // Only the low 24 RGB bits are kept.
                int dominantRgb = in.readInt() & 0xFFFFFF;

                int[] modelIds = readIntArray(in, 2048, "model", location);
                int[] objectTypes = readIntArray(in, 2048, "object type", location);

                // Each geometry is a type byte and its voxels. Each voxel is a long, followed from
                // version 3 onward by an unsigned short of collision bounds.
                int geometryCount = checkedCount(
                    in.readUnsignedShort(), 256, "object geometry", location);
                ObjectGeometry[] geometries = new ObjectGeometry[geometryCount];
                for (int geometryIndex = 0; geometryIndex < geometryCount; geometryIndex++) {
                    int type = in.readUnsignedByte();
                    int voxelCount = checkedCount(
                        in.readInt(), 262_144, "model voxel", location);
                    long[] voxels = new long[voxelCount];
                    int[] collisionBounds = new int[voxelCount];
                    for (int voxelIndex = 0; voxelIndex < voxelCount; voxelIndex++) {
                        voxels[voxelIndex] = in.readLong();
                        // Before version 3 no bounds are stored, so they are derived from bits of
                        // the voxel itself.
                        collisionBounds[voxelIndex] = objectFormatVersion >= 3
                            ? checkedCollisionBounds(in.readUnsignedShort(), location)
                            : legacyCollisionBounds(voxels[voxelIndex]);
                    }
                    geometries[geometryIndex] = new ObjectGeometry(type, voxels, collisionBounds);
                }
                int[] renderTypes;
                // From version 4 render types are stored separately; earlier files reuse each
                // geometry's type.
                if (objectFormatVersion >= 4) {
                    int renderTypeCount = checkedCount(
                        in.readUnsignedShort(), 256, "object render type", location);
                    renderTypes = new int[renderTypeCount];
                    for (int renderTypeIndex = 0;
                        renderTypeIndex < renderTypeCount;
                        renderTypeIndex++) {
                        renderTypes[renderTypeIndex] = in.readUnsignedByte();
                    }
                } else {
                    renderTypes = new int[geometryCount];
                    for (int geometryIndex = 0; geometryIndex < geometryCount; geometryIndex++) {
                            renderTypes[geometryIndex] = geometries[geometryIndex].type();
                    }
                }
                result.put(id, new ObjectProfile(
                    id,
                    name,
                    sizeX,
                    sizeY,
                    category,
                    wallOrDoor,
                    interactType,
                    hollow,
                    obstructsGround,
                    rotated,
                    mapSceneId,
                    animationId,
                    animationCycleTicks,
                    heightBlocks,
                    dominantRgb,
                    modelIds,
                    objectTypes,
                    renderTypes,
                    geometries,
                    prayerAltar
                ));
            }
            // If the file repeats an id, put keeps the last record before the immutable copy is
            // made.
            return Map.copyOf(result);
        } catch (IOException ex) {
            AnotherScape.LOGGER.error("Could not load OSRS map object catalog", ex);
            return Map.of();
        }
    }

    private static Materials loadMaterials(ResourceManager resources) {
        // Reads underlays as (id, rgb) pairs and overlays as (id, rgb, secondary rgb, texture,
        // hide-underlay) records, each section capped at 65 536 entries.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("anotherscape",
            "osrs_map/materials.bin.gz");
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) {
            AnotherScape.LOGGER.warn("OSRS map material catalog is absent: {}", location);
            return new Materials(Map.of(), Map.of());
        }

        try (DataInputStream in = compressed(resource.get().open())) {
            verifyHeader(in, MATERIAL_MAGIC, location);
            int underlayCount = checkedCount(in.readInt(), 65_536, "underlay", location);
            Map<Integer, Integer> underlays = new HashMap<>(underlayCount);
            for (int i = 0; i < underlayCount; i++) {
                // Java evaluates arguments left to right, so the id is read before its colour.
                underlays.put(in.readInt(), in.readInt() & 0xFFFFFF);
            }

            int overlayCount = checkedCount(in.readInt(), 65_536, "overlay", location);
            Map<Integer, OverlayProfile> overlays = new HashMap<>(overlayCount);
            for (int i = 0; i < overlayCount; i++) {
                int id = in.readInt();
                // The secondary colour and texture keep their sign; groundRgb and hasGround test
                // them for >= 0.
                overlays.put(id, new OverlayProfile(
                    id,
                    in.readInt() & 0xFFFFFF,
                    in.readInt(),
                    in.readInt(),
                    in.readBoolean()
                ));
            }
            return new Materials(Map.copyOf(underlays), Map.copyOf(overlays));
        } catch (IOException ex) {
            AnotherScape.LOGGER.error("Could not load OSRS map material catalog", ex);
            return new Materials(Map.of(), Map.of());
        }
    }

    private static List<IntermapLink> loadIntermapLinks(ResourceManager resources) {
        // Each link is an int source X, an int source Y and an unsigned-byte source plane, then
        // the same three fields for the destination, up to 10 000 links.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("anotherscape",
            "osrs_map/links.bin.gz");
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) {
            AnotherScape.LOGGER.warn("OSRS intermap traversal catalog is absent: {}", location);
            return List.of();
        }
        try (DataInputStream in = compressed(resource.get().open())) {
            verifyHeader(in, LINK_MAGIC, location);
            int count = checkedCount(in.readInt(), 10_000, "intermap link", location);
            List<IntermapLink> result = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                result.add(new IntermapLink(
                    in.readInt(), in.readInt(), in.readUnsignedByte(),
                    in.readInt(), in.readInt(), in.readUnsignedByte()));
            }
            return List.copyOf(result);
        } catch (IOException exception) {
            AnotherScape.LOGGER.error("Could not load OSRS intermap traversal catalog", exception);
            return List.of();
        }
    }

    private static long linkKey(int plane, int osrsX, int osrsY) {
        // Plane goes into bits 62..63, X into bits 31..61 and Y into bits 0..30, joined with OR. A
        // negative coordinate is first masked to its low 31 bits.
        return ((long) (plane & 3) << 62)
            | ((long) (osrsX & 0x7FFFFFFF) << 31)
            | (osrsY & 0x7FFFFFFFL);
    }

    private static int[] readIntArray(
        DataInputStream in,
        int maximum,
        String kind,
        ResourceLocation location
    ) throws IOException {
        // The count is an unsigned short, so it is at most 65 535 even before the maximum check.
        int count = checkedCount(in.readUnsignedShort(), maximum, kind, location);
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = in.readInt();
        return result;
    }

    private byte[] architecturalTiles(List<MapLocation> locations) {
        // Marks the footprints of wall-type locations. For odd orientations the footprint swaps
        // size X and Y, so a 2 by 1 object at orientation 1 covers 1 tile in X and 2 in Y. Tiles
        // past the region edge are dropped, not carried into the neighbouring region.
        byte[] result = new byte[4 * 64 * 64];
        for (MapLocation location : locations) {
            if (!isStructuralWallType(location.type())) continue;
            ObjectProfile profile = object(location.objectId());
            // Sizes below 1 are treated as 1.
            int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
            int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
            for (int dx = 0; dx < width; dx++) {
                for (int dy = 0; dy < depth; dy++) {
                    int localX = location.localX() + dx;
                    int localY = location.localY() + dy;
                    if (localX < 0 || localX >= 64 || localY < 0 || localY >= 64) continue;
                    result[(location.plane() * 64 + localX) * 64 + localY] = 1;
                }
            }
        }
        return result;
    }

    private byte[] sceneObjectTiles(List<MapLocation> locations) {
        // Like architecturalTiles but for locations of every type, with an extra plane range
        // check.
        byte[] result = new byte[4 * 64 * 64];
        for (MapLocation location : locations) {
            ObjectProfile profile = object(location.objectId());
            int width = Math.max(1, (location.orientation() & 1) == 0
                ? profile.sizeX()
                : profile.sizeY());
            int depth = Math.max(1, (location.orientation() & 1) == 0
                ? profile.sizeY()
                : profile.sizeX());
            for (int dx = 0; dx < width; dx++) {
                for (int dy = 0; dy < depth; dy++) {
                    int localX = location.localX() + dx;
                    int localY = location.localY() + dy;
                    if (location.plane() < 0 || location.plane() >= 4
                        || localX < 0 || localX >= 64
                        || localY < 0 || localY >= 64) {
                        continue;
                    }
                    result[(location.plane() * 64 + localX) * 64 + localY] = 1;
                }
            }
        }
        return result;
    }

    private byte[] verticalOpeningTiles(List<MapLocation> locations) {
        // Marks the plane above each climbable object, across its rotated footprint, so
        // shouldMaterializeUpperPlane leaves that floor open. Objects on plane 3 or higher are
        // skipped, since no plane lies above.
        byte[] result = new byte[4 * 64 * 64];
        for (MapLocation location : locations) {
            int targetPlane = location.plane() + 1;
            ObjectProfile profile = object(location.objectId());
            if (targetPlane > 3
                || (!isVerticalTraversalObjectName(profile.name())
                    && !isCoxRopeObject(location.objectId())
                    && !isTemporossPierStairObject(location.objectId()))) {
                continue;
            }
            int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
            int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
            for (int dx = 0; dx < width; dx++) {
                for (int dy = 0; dy < depth; dy++) {
                    int localX = location.localX() + dx;
                    int localY = location.localY() + dy;
                    if (localX < 0 || localX >= 64 || localY < 0 || localY >= 64) continue;
                    result[(targetPlane * 64 + localX) * 64 + localY] = 1;
                }
            }
        }
        return result;
    }

    /** Names that provide physical access between world layers. */
    public static boolean isVerticalTraversalObjectName(String objectName) {
        // Null names are treated as empty. Matching is by lower-case substring, except "rope",
        // which must be the whole name.
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        return name.contains("stair")
            || name.contains("steps")
            || name.contains("ladder")
            || name.equals("rope")
            || name.contains("rope ladder")
            || name.contains("climbing rope")
            || name.contains("climbing vine")
            || name.contains("vine rope")
            || name.contains("rope climb");
    }

    /** Object names that may lead to another map area, plus quick-travel object names. */
    public static boolean isIntermapGatewayObjectName(String objectName) {
        // The name is lower-cased once, and the lowered name is passed to the quick-travel check.
        // Most terms match anywhere in the name, but "chasm", "hole", "mole hill", "steps",
        // "rope", "boat" and "well" must be the whole name; "well" also matches as a trailing "
        // well".
        String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
        return name.contains("cave")
            || "chasm".equals(name)
            || name.contains("cavern")
            || name.contains("entrance")
            || name.contains("exit")
            || name.contains("trapdoor")
            || name.contains("manhole")
            || name.contains("hatch")
            || name.contains("portal")
            || name.contains("teleport platform")
            || name.contains("tunnel")
            || name.contains("crevice")
            || name.contains("passage")
            || name.contains("opening")
            || "hole".equals(name)
            || "mole hill".equals(name)
            || name.contains("ladder")
            || name.contains("stair")
            || "steps".equals(name)
            || name.contains("elevator")
            || "rope".equals(name)
            || name.contains("climbing rope")
            || name.contains("mine cart")
            || name.contains("minecart")
            || name.contains("boat station")
            || name.contains("rowboat")
            || name.contains("row boat")
            || "boat".equals(name)
            || name.contains("lever")
            || name.contains("obelisk")
            || name.contains("glider")
            || name.contains("magic carpet")
            || name.contains("canoe")
            || name.contains("spirit tree")
            || "well".equals(name)
            || name.endsWith(" well")
            || name.contains("rockslide")
            || name.contains("rock pile")
            || OsrsQuickTravelCatalog.isQuickTravelObjectName(name);
    }

    public static boolean isCoxRopeObject(int objectId) {
        // Rope objects that act as level transitions even though their names are not matched above.
        return objectId == 29995 || objectId == 29996 || objectId == 32543;
    }

    /** Stair objects at the ToA Nexus. */
    public static boolean isToaNexusStairObject(int objectId) {
        return objectId == 45152
            || objectId == 45153
            || objectId == 45156
            || objectId == 45157
            || objectId == 45158;
    }

    public static boolean isTemporossPierStairObject(int objectId) {
        // Delegates to MaritimeStructureClassifier.
        return MaritimeStructureClassifier.isTemporossPierStair(objectId);
    }

    /** Floor footprint of the open ToA Warden arena. */
    public static boolean isToaWardenOpeningFloorCoordinate(int osrsX, int osrsY) {
        // Inclusive rectangle on any plane.
        return osrsX >= 3797 && osrsX <= 3819 && osrsY >= 5141 && osrsY <= 5166;
    }

    /** Grand Exchange floors on planes 1 and 3 that cover the atrium. */
    public static boolean isGrandExchangeOccludingFloorCoordinate(
        int plane,
        int osrsX,
        int osrsY
    ) {
        // && binds tighter than ||, so each plane pairs with its own rectangle.
        return plane == 1
                && osrsX >= 3148 && osrsX <= 3181
                && osrsY >= 3473 && osrsY <= 3506
            || plane == 3
                && osrsX >= 3154 && osrsX <= 3175
                && osrsY >= 3479 && osrsY <= 3500;
    }

    /**
     * Upper planes of the Nightmare instance region that do not belong to the world: every plane
     * above 1, and plane 1 outside the arena companion area.
     */
    public static boolean isNightmareInstanceForeignPlane(int plane, int osrsX, int osrsY) {
        // Region (59, 152) spans X 3776..3839 and Y 9728..9791. Plane 0 and anything outside that
        // region are never foreign.
        if (plane <= 0 || !isNightmareInstanceMapCoordinate(osrsX, osrsY)) {
            return false;
        }
        // Planes 2 and 3 are always foreign here; plane 1 is kept only inside the companion
        // square.
        return plane > 1 || !isNightmareArenaCompanionCoordinate(osrsX, osrsY);
    }

    /** Arena coordinates whose plane-1 tiles are kept in the Nightmare instance region. */
    public static boolean isNightmareArenaCompanionCoordinate(int osrsX, int osrsY) {
        return osrsX >= 3795 && osrsX <= 3821
            && osrsY >= 9746 && osrsY <= 9772;
    }

    public static boolean isNightmareInstanceMapCoordinate(int osrsX, int osrsY) {
        return Math.floorDiv(osrsX, 64) == 59 && Math.floorDiv(osrsY, 64) == 152;
    }

    /** Floor overlay objects in the ToA Warden arena. */
    public static boolean isToaWardenFloorOverlayObject(int objectId) {
        return objectId >= 45643 && objectId <= 45645;
    }

    /** Lumbridge's front entrance stair. */
    public static boolean isLumbridgeFrontStairObject(int objectId) {
        return objectId == 3684;
    }

    /** Tutorial Island spiral stair objects. */
    public static boolean isTutorialIslandSpiralStairObject(int objectId) {
        return objectId >= 16671 && objectId <= 16673;
    }

    /** Stair models at fixed ground-plane spots that are merged into the walkable terrain. */
    public static boolean isTerrainIntegratedStairObject(int objectId, int osrsX, int osrsY, int plane) {
        // Any plane other than 0 returns false before the id is checked.
        if (plane != 0) return false;
        boolean lumbridgeFront = isLumbridgeFrontStairObject(objectId)
            && osrsX >= 3218 && osrsX <= 3220
            && osrsY >= 3218 && osrsY <= 3219;
        boolean toaNexus = isToaNexusStairObject(objectId)
            && osrsX >= 3545 && osrsX <= 3557
            && osrsY >= 5141 && osrsY <= 5143;
        return lumbridgeFront || toaNexus;
    }

    /** Identify the exact fixture instance by its Minecraft mesh origin, not by its public model id. */
    public static boolean isTerrainIntegratedStairInstance(
        int objectId,
        double minecraftOriginX,
        double minecraftOriginZ
    ) {
        // Flooring before the int cast keeps negative origins on the right tile; origin X -0.5
        // becomes -1 and maps to 3221.
        int osrsX = osrsX((int) Math.floor(minecraftOriginX));
        int osrsY = osrsY((int) Math.floor(minecraftOriginZ));
        return isTerrainIntegratedStairObject(objectId, osrsX, osrsY, 0);
    }

    /** OSRS location types 12 to 21 are roof slots, not ordinary terrain. */
    public static boolean isRoofLocationType(int type) {
        return type >= 12 && type <= 21;
    }

    /** OSRS wall location types 0-3 and 9. */
    public static boolean isStructuralWallType(int type) {
        return type >= 0 && type <= 3 || type == 9;
    }

    private static DataInputStream compressed(InputStream input) throws IOException {
        // GZIPInputStream reads through a 64 KiB input buffer, and BufferedInputStream batches the
        // many small reads DataInputStream makes.
        return new DataInputStream(new BufferedInputStream(new GZIPInputStream(input, 65_536)));
    }

    private static void verifyHeader(DataInputStream in, int expectedMagic, ResourceLocation location)
        throws IOException {
        // FORMAT_VERSION is passed as both bounds, so only that exact version is accepted.
        int version = readHeaderVersion(
            in, expectedMagic, FORMAT_VERSION, FORMAT_VERSION, location);
        if (version != FORMAT_VERSION) {
            throw new IOException("Unsupported OSRS map resource header in " + location
                + " (version=" + version + ")");
        }
    }

    private static int readHeaderVersion(
        DataInputStream in,
        int expectedMagic,
        int minimumVersion,
        int maximumVersion,
        ResourceLocation location
    ) throws IOException {
        // Magic, then version, in that order; both are checked before any further read.
        int magic = in.readInt();
        int version = in.readInt();
        if (magic != expectedMagic
            || version < minimumVersion
            || version > maximumVersion) {
            throw new IOException("Unsupported OSRS map resource header in " + location
                + " (magic=" + Integer.toHexString(magic) + ", version=" + version + ")");
        }
        return version;
    }

    private static int checkedCollisionBounds(int bounds, ResourceLocation location)
        throws IOException {
        // Bounds above 0x3E7 throw, and the IOException aborts the whole object catalog load.
        if (bounds < 0 || bounds > 0x3E7) {
            throw new IOException("Invalid collision bounds " + bounds + " in " + location);
        }
        return bounds;
    }

    private static int legacyCollisionBounds(long voxel) {
        // Bits 34..36 of the voxel select the bounds: 1 gives the bottom-half value, 2 the
        // top-half value, and anything else the full value.
        int bounds = switch ((int) ((voxel >>> 34) & 7L)) {
            case 1 -> BOTTOM_HALF_COLLISION_BOUNDS;
            case 2 -> TOP_HALF_COLLISION_BOUNDS;
            default -> FULL_COLLISION_BOUNDS;
        };
        return bounds;
    }

    private static int checkedCount(int count, int maximum, String kind, ResourceLocation location)
        throws IOException {
        // Rejects negative and oversized counts before any array is sized from them, so a corrupt
        // file ends in an IOException and an empty result.
        if (count < 0 || count > maximum) {
            throw new IOException("Invalid " + kind + " count " + count + " in " + location);
        }
        return count;
    }

    /**
     * One decoded tile. hasGround and isWater treat an underlay or overlay id of 0 as no material,
     * and settings holds flag bits such as TILE_FLAG_BRIDGE.
     */
    public record Tile(
        int height,
        int settings,
        int underlayId,
        int overlayId,
        int overlayPath,
        int overlayRotation
    ) {}

    /**
     * Location in region-local coordinates; plane, type and orientation come from unsigned bytes.
     */
    public record MapLocation(
        int objectId,
        int localX,
        int localY,
        int plane,
        int type,
        int orientation
    ) {}

    /** One intermap teleport link from a source tile to a destination tile. */
    public record IntermapLink(
        int sourceX,
        int sourceY,
        int sourcePlane,
        int destinationX,
        int destinationY,
        int destinationPlane
    ) {}

    /**
     * Catalog entry for one object id. As with any record, the array components are returned as
     * stored and equals compares them by reference.
     */
    public record ObjectProfile(
        int id,
        String name,
        int sizeX,
        int sizeY,
        int category,
        int wallOrDoor,
        int interactType,
        boolean hollow,
        boolean obstructsGround,
        boolean rotated,
        int mapSceneId,
        int animationId,
        int animationCycleTicks,
        int heightBlocks,
        int dominantRgb,
        int[] modelIds,
        int[] objectTypes,
        int[] renderTypes,
        ObjectGeometry[] geometries,
        boolean prayerAltar
    ) {
        /**
         * Exact type first. Failing that, types 5..8 fall back to a type-4 geometry and type 11 to
         * type 10; otherwise the result is null. For example, type 7 with only a type-4 geometry
         * returns that geometry.
         */
        public ObjectGeometry geometryFor(int locationType) {
            for (ObjectGeometry geometry : geometries) {
                if (geometry.type() == locationType) return geometry;
            }
            int compatibleType = locationType >= 5 && locationType <= 8
                ? 4
                : locationType == 11 ? 10 : -1;
            if (compatibleType >= 0) {
                for (ObjectGeometry geometry : geometries) {
                    if (geometry.type() == compatibleType) return geometry;
                }
            }
            return null;
        }

        /**
         * Same type mapping, with unmapped types compared as they are. With models but no type
         * list, only type 10 or 11 counts, and only indices present in both arrays are compared.
         */
        public boolean hasModelFor(int locationType) {
            if (modelIds.length == 0) return false;
            int compatibleType = locationType >= 5 && locationType <= 8
                ? 4
                : locationType == 11 ? 10 : locationType;
            if (objectTypes.length == 0) return compatibleType == 10;
            int count = Math.min(modelIds.length, objectTypes.length);
            for (int index = 0; index < count; index++) {
                if (objectTypes[index] == compatibleType) return true;
            }
            return false;
        }

        public boolean hasRenderableAssetFor(int locationType) {
            // Same mapping, checked against renderTypes; an empty array means no type is
            // renderable.
            int compatibleType = locationType >= 5 && locationType <= 8
                ? 4
                : locationType == 11 ? 10 : locationType;
            for (int renderType : renderTypes) {
                if (renderType == compatibleType) return true;
            }
            return false;
        }

        static ObjectProfile missing(int id) {
            // Placeholder for ids absent from the catalog: 1 by 1, grey 0x777777, and no models,
            // geometry or render types. hasModelFor and hasRenderableAssetFor therefore return
            // false, and geometryFor returns null.
            return new ObjectProfile(id, "cache object " + id, 1, 1, 0, -1, 0, false,
                false, false, -1, -1, 0, 1, 0x777777,
                new int[0], new int[0], new int[0],
                new ObjectGeometry[0], false);
        }
    }

    public record ObjectGeometry(
        int type,
        long[] voxels,
        int[] collisionBounds,
        OsrsObjectVoxelBounds voxelBounds
    ) {
        public ObjectGeometry(int type, long[] voxels, int[] collisionBounds) {
            // Derives voxelBounds from the voxels when only the raw arrays are known, as in
            // loadObjects.
            this(type, voxels, collisionBounds, OsrsObjectVoxelBounds.from(voxels, 3));
        }
    }

    public record RegionData(
        int id,
        int regionX,
        int regionY,
        short[] heights,
        byte[] settings,
        short[] underlays,
        short[] overlays,
        byte[] overlayPaths,
        byte[] overlayRotations,
        List<MapLocation> locations,
        byte[] architecturalTiles,
        byte[] sceneObjectTiles,
        byte[] verticalOpeningTiles
    ) {
        public Tile tile(int plane, int localX, int localY) {
            // Plane is clamped to 0..3 but local X and Y are not checked; callers pass floorMod
            // values in 0..63. Plane 1 at local (25, 18) reads index (64 + 25) * 64 + 18 = 5714.
            int safePlane = Math.max(0, Math.min(3, plane));
            int index = (safePlane * 64 + localX) * 64 + localY;
            // Bytes and shorts are widened as unsigned, so ids above 32767 and settings with the
            // high bit set stay positive; height keeps its sign.
            return new Tile(
                heights[index],
                Byte.toUnsignedInt(settings[index]),
                Short.toUnsignedInt(underlays[index]),
                Short.toUnsignedInt(overlays[index]),
                Byte.toUnsignedInt(overlayPaths[index]),
                Byte.toUnsignedInt(overlayRotations[index])
            );
        }

        public boolean hasArchitecture(int plane, int localX, int localY) {
            // Out-of-range arguments return false rather than throwing.
            return plane >= 0 && plane <= 3
                && localX >= 0 && localX < 64
                && localY >= 0 && localY < 64
                && architecturalTiles[(plane * 64 + localX) * 64 + localY] != 0;
        }

        public boolean hasSceneObject(int plane, int localX, int localY) {
            return plane >= 0 && plane <= 3
                && localX >= 0 && localX < 64
                && localY >= 0 && localY < 64
                && sceneObjectTiles[(plane * 64 + localX) * 64 + localY] != 0;
        }

        public boolean hasVerticalOpening(int plane, int localX, int localY) {
            return plane >= 0 && plane <= 3 && localX >= 0 && localX < 64 && localY >= 0 && localY < 64
                && verticalOpeningTiles[(plane * 64 + localX) * 64 + localY] != 0;
        }
    }

    /**
     * rgb is masked to 24 bits at load, while secondaryRgb and texture keep their sign.
     */
    private record OverlayProfile(
        int id,
        int rgb,
        int secondaryRgb,
        int texture,
        boolean hideUnderlay
    ) {}

    /**
     * Lets loadMaterials return both maps from a single file read.
     */
    private record Materials(
        Map<Integer, Integer> underlays,
        Map<Integer, OverlayProfile> overlays
    ) {}
}
