/*
 * Loads a JSON catalog of fishing-spot placements once per server, groups them by Minecraft chunk,
 * and spawns or refreshes fishing spot entities as each chunk is populated. forServer caches one
 * instance per server, built by load, which reads spot types through readTypes, then placements,
 * and drops malformed entries. Any read or parse failure falls back to an empty catalog. populate
 * takes the chunk's bucket, converts each tile to a block column and a surface height through
 * OsrsMapData, then either reconfigures matching spots already nearby or creates a new persistent
 * entity. The bucket map is frozen after loading, so populate only reads it.
 */
package com.alsavia.anotherscape.world.osrs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.fishing.FishingSpotInteraction;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/** Materializes catalogued OSRS fishing spots as fishing spot entities, chunk by chunk. */
final class OsrsMapFishingSpots {
    /**
     * Persistent-data key under which each spawned spot records its placement key.
     */
    private static final String MAP_PLACEMENT_TAG = "AnotherScapeOsrsMapPlacement";
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath(
        "anotherscape",
        "osrs_map/fishing_spots.json"
    );
    private static final ResourceLocation ENTITY = ResourceLocation.fromNamespaceAndPath("anotherscape", "fishing_spot");
    private static final Gson GSON = new Gson();
    /**
     * Weak keys let a cached catalog go once its server object is unreachable; access goes through
     * the synchronized forServer and clear.
     */
    private static final Map<MinecraftServer, OsrsMapFishingSpots> INSTANCES = new WeakHashMap<>();

    /**
     * Keyed by ChunkPos.toLong() of the block column each placement maps to; both the map and
     * every list are immutable copies.
     */
    private final Map<Long, List<Placement>> byChunk;

    private OsrsMapFishingSpots(final Map<Long, List<Placement>> byChunk) {
        this.byChunk = byChunk;
    }

    /**
     * The first call per server runs load inside the lock. load returns an empty catalog instead
     * of throwing, so a failed load stays cached until clear is called.
     */
    static synchronized OsrsMapFishingSpots forServer(final MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, ignored -> load(server));
    }

    /**
     * Dropping the entry makes the next forServer call read the catalog again.
     */
    static synchronized void clear(final MinecraftServer server) {
        INSTANCES.remove(server);
    }

    /**
     * Spawns or refreshes the spots catalogued for one chunk. It does nothing if the fishing_spot
     * entity type is not registered, and nothing for chunks with no bucket.
     */
    void populate(final ServerLevel level, final ChunkPos chunkPos, final OsrsMapData mapData) {
        final Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ENTITY);
        if (type.isEmpty()) {
            return;
        }

        for (final Placement placement : this.byChunk.getOrDefault(chunkPos.toLong(), List.of())) {
            final int minecraftX = OsrsMapData.minecraftCenterX(placement.x());
            final int minecraftZ = OsrsMapData.minecraftCenterZ(placement.y());
            // Skips the placement when the tile lookup is empty or hasGround rejects it. Planes
            // above 0 must also pass shouldMaterializeUpperPlane, so plane 0 spots skip that
            // check.
            final OsrsMapData.Tile tile = mapData.tileAt(placement.plane(), placement.x(), placement.y()).orElse(null);
            if (tile == null || !mapData.hasGround(tile)
                || (placement.plane() > 0 && !mapData.shouldMaterializeUpperPlane(placement.plane(), placement.x(), placement.y()))) {
                continue;
            }

            // Height comes from the reconstructed collision top at this column, so the spot stands
            // at the same Y the terrain builder produced. NaN or infinite results skip the
            // placement.
            final double minecraftY = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
                mapData,
                placement.plane(),
                minecraftX,
                minecraftZ
            );
            if (!Double.isFinite(minecraftY)) {
                continue;
            }

            // Reconfigure spots already spawned nearby instead of spawning a duplicate.
            final double duplicateRadius = 2.25;
            // The box spans 4.5 blocks on each horizontal axis and 4 vertically around the spawn
            // point. For a column at x=100, it covers 97.75 to 102.25.
            final AABB duplicateArea = new AABB(
                minecraftX - duplicateRadius,
                minecraftY - 2.0,
                minecraftZ - duplicateRadius,
                minecraftX + duplicateRadius,
                minecraftY + 2.0,
                minecraftZ + duplicateRadius
            );
            // Only entities whose persistent "AnotherScapeFishingSpotType" string equals this
            // placement's key count as matches. Other NPCs in the box do not block a spawn.
            final List<OsrsNpcEntity> existing = level.getEntitiesOfClass(
                OsrsNpcEntity.class,
                duplicateArea,
                npc -> placement.key().equals(npc.getPersistentData().getString("AnotherScapeFishingSpotType"))
            );
            // Every match is reconfigured with the current catalog data, and no new entity is
            // created. Repopulating a chunk therefore updates spots instead of stacking copies.
            if (!existing.isEmpty()) {
                existing.forEach(existingSpot -> FishingSpotInteraction.configure(
                    existingSpot,
                    placement.key(),
                    placement.type().method(),
                    placement.type().fish(),
                    placement.type().note()
                ));
                continue;
            }

            // create can return null or an unexpected class; the pattern check skips both cases.
            final Entity created = type.get().create(level);
            if (!(created instanceof OsrsNpcEntity spot)) {
                continue;
            }
            // Uses the same block-centred point as moveTo and serves only the local difficulty
            // lookup.
            final BlockPos spawn = BlockPos.containing(minecraftX + 0.5, minecraftY, minecraftZ + 0.5);
            spot.moveTo(minecraftX + 0.5, minecraftY, minecraftZ + 0.5, 0.0F, 0.0F);
            // STRUCTURE spawn type with no group data. configure runs afterwards, so its settings
            // are applied on top of whatever finalizeSpawn set.
            spot.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
            FishingSpotInteraction.configure(
                spot,
                placement.key(),
                placement.type().method(),
                placement.type().fish(),
                placement.type().note()
            );
            // Marks the entity with its placement key and as a map placement.
            // setPersistenceRequired stops it from despawning like an ordinary mob. The entity
            // joins the level only after all of this is set.
            spot.getPersistentData().putString(MAP_PLACEMENT_TAG, placement.key());
            spot.setOsrsMapPlacement(true);
            spot.setPersistenceRequired();
            level.addFreshEntity(spot);
        }
    }

    /**
     * Builds a catalog from the fishing_spots.json resource. A missing resource, a bad format
     * version, a missing list or a duplicate type id all yield an empty catalog with a logged
     * message, never an exception.
     */
    private static OsrsMapFishingSpots load(final MinecraftServer server) {
        final Optional<Resource> resource = server.getResourceManager().getResource(RESOURCE);
        if (resource.isEmpty()) {
            AnotherScape.LOGGER.warn("OSRS fishing spot catalog is absent: {}", RESOURCE);
            return new OsrsMapFishingSpots(Map.of());
        }

        final Map<Long, List<Placement>> mutable = new HashMap<>();
        int accepted = 0;
        try (InputStreamReader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
            final JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // getAsInt on a non-numeric version throws a RuntimeException, which the catch below
            // also turns into an empty catalog.
            if (root == null || root.get("formatVersion") == null || root.get("formatVersion").getAsInt() != 1) {
                throw new IOException("Unsupported OSRS fishing spot format");
            }

            // Types are read first so that each placement can resolve its spotType id; placements
            // naming an unknown or rejected type are dropped.
            final Map<String, SpotType> types = readTypes(root);
            final JsonArray placements = root.getAsJsonArray("placements");
            if (placements == null) {
                throw new IOException("OSRS fishing spot placement list is absent");
            }

            for (final JsonElement element : placements) {
                if (!element.isJsonObject()) {
                    continue;
                }
                final JsonObject value = element.getAsJsonObject();
                final String typeId = string(value, "spotType");
                final String page = string(value, "page");
                final SpotType type = types.get(typeId);
                // Integer.MIN_VALUE and -1 are sentinels for a missing or unparseable field, which
                // the validity check below rejects.
                final int x = integer(value, "x", Integer.MIN_VALUE);
                final int y = integer(value, "y", Integer.MIN_VALUE);
                final int plane = integer(value, "plane", -1);
                // A placement needs a known type, a page string, both coordinates, and a plane
                // from 0 to 3. Failing entries are skipped silently and not counted.
                if (type == null
                    || page == null
                    || x == Integer.MIN_VALUE
                    || y == Integer.MIN_VALUE
                    || plane < 0
                    || plane > 3) {
                    continue;
                }

                final Placement placement = new Placement(type, x, y, plane, page);
                // The chunk is derived with the same minecraftCenterX/Z conversion that populate
                // uses, so populate's chunkPos lookup finds the placement. The tile y axis maps to
                // Minecraft Z.
                final ChunkPos chunk = new ChunkPos(new BlockPos(
                    OsrsMapData.minecraftCenterX(x),
                    0,
                    OsrsMapData.minecraftCenterZ(y)
                ));
                mutable.computeIfAbsent(chunk.toLong(), ignored -> new ArrayList<>()).add(placement);
                accepted++;
            }
        } catch (final IOException | RuntimeException exception) {
            // Catching RuntimeException as well covers Gson syntax errors and wrong-typed fields,
            // so a corrupt catalog never escapes to the caller.
            AnotherScape.LOGGER.error("Could not load OSRS fishing spot catalog", exception);
            return new OsrsMapFishingSpots(Map.of());
        }

        // Each chunk list is copied to an immutable list before the outer map is frozen, so the
        // instance can be shared across calls without locking.
        final Map<Long, List<Placement>> immutable = new HashMap<>();
        mutable.forEach((chunkKey, chunkPlacements) -> immutable.put(chunkKey, List.copyOf(chunkPlacements)));
        AnotherScape.LOGGER.info(
            "Loaded {} OSRS fishing spots across {} Minecraft chunks",
            accepted,
            immutable.size()
        );
        return new OsrsMapFishingSpots(Map.copyOf(immutable));
    }

    /**
     * Reads the spotTypes array into a map by id. Entries whose id is not lowercase letters,
     * digits and underscores, or that lack method or fish, are skipped. A repeated id aborts the
     * whole catalog.
     */
    private static Map<String, SpotType> readTypes(final JsonObject root) throws IOException {
        final JsonArray values = root.getAsJsonArray("spotTypes");
        if (values == null) {
            throw new IOException("OSRS fishing spot type list is absent");
        }

        final Map<String, SpotType> types = new LinkedHashMap<>();
        for (final JsonElement element : values) {
            if (!element.isJsonObject()) {
                continue;
            }
            final JsonObject value = element.getAsJsonObject();
            final String id = string(value, "id");
            final String method = string(value, "method");
            final String note = string(value, "note");
            final JsonArray fishValues = value.getAsJsonArray("fish");
            // The fish array may be empty after filtering; only a missing array rejects the type.
            if (id == null || !id.matches("[a-z0-9_]+") || method == null || fishValues == null) {
                continue;
            }
            final List<String> fish = new ArrayList<>();
            for (final JsonElement fishValue : fishValues) {
                // Non-primitive and blank fish entries are dropped. A missing note becomes an
                // empty string.
                if (fishValue.isJsonPrimitive() && !fishValue.getAsString().isBlank()) {
                    fish.add(fishValue.getAsString());
                }
            }
            final SpotType duplicate = types.put(
                id,
                new SpotType(id, method, List.copyOf(fish), note == null ? "" : note)
            );
            if (duplicate != null) {
                throw new IOException("Duplicate OSRS fishing spot type: " + id);
            }
        }
        return Map.copyOf(types);
    }

    /**
     * Returns null for an absent or non-primitive member; numbers and booleans come back as their
     * text.
     */
    private static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * Returns fallback for an absent or non-primitive member, and for text that fails to parse as
     * an int.
     */
    private static int integer(final JsonObject object, final String key, final int fallback) {
        final JsonElement value = object.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        } catch (final NumberFormatException exception) {
            return fallback;
        }
    }

    private record SpotType(String id, String method, List<String> fish, String note) {
    }

    private record Placement(SpotType type, int x, int y, int plane, String page) {
        /**
         * Identity of a placement, used to find existing spots and stored on new ones. Type "net"
         * at x=3200, y=3400, plane 0 gives "net:3200:3400:0".
         */
        String key() {
            return this.type.id() + ":" + this.x + ":" + this.y + ":" + this.plane;
        }
    }
}
