/*
 * Loads a JSON catalogue of NPC spawn placements once per server, indexes it by the Minecraft
 * chunk holding each spawn, and keeps the live NPC entities of a chunk in line with it. populate
 * first discards NPCs bound to retired slots. It then finds or creates one OsrsNpcEntity per
 * placement, bound to that placement's key at the height from spawnTop, and ends with counter
 * staff and the Grace keeper. Instances are cached per server behind the synchronized forServer
 * and clear, and only the aquatic spawn list is filled lazily. hasLivingDuplicate uses the same
 * slot keys and retired set to turn away NPCs that would double or revive a slot.
 */
package com.alsavia.anotherscape.world.osrs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.arena.GwdDungeonSystem;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.SailingPortTaskCatalog;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Exact OSRS NPC spawn data loaded from the npcs.json resource catalogue, indexed by chunk. */
final class OsrsMapNpcPlacements {
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_map/npcs.json");
    private static final Gson GSON = new Gson();
    /**
     * Weak keys let a server's catalogue be dropped once the server object is unreachable; all
     * access goes through the synchronized forServer and clear.
     */
    private static final Map<MinecraftServer, OsrsMapNpcPlacements> INSTANCES = new WeakHashMap<>();
    static final int GRACE_X = 3050, GRACE_Y = 4961, GRACE_PLANE = 1;
    /**
     * Follows the name:x:y:plane shape of Placement.key(), so the same slot lookup and
     * reconciliation apply to the Grace keeper.
     */
    private static final String GRACE_SLOT = "graceful_shop:" + GRACE_X + ":" + GRACE_Y + ":" + GRACE_PLANE;

    /**
     * Keyed by ChunkPos.toLong() of the chunk holding each spawn column; the map and its lists are
     * immutable after load.
     */
    private final Map<Long, List<Placement>> byChunk;
    /**
     * Keys whose NPCs populate discards and hasLivingDuplicate refuses; load rejects any key that
     * is both active and retired.
     */
    private final Set<String> retiredSlots;
    /**
     * Null until the first aquaticSurfaceSpawns call; after that the cached list is returned
     * whatever map data is passed.
     */
    private List<SailingPortTaskCatalog.Spawn> aquaticSurfaceSpawns;

    private OsrsMapNpcPlacements(Map<Long, List<Placement>> byChunk, Set<String> retiredSlots) { this.byChunk = byChunk; this.retiredSlots = retiredSlots; }

    /**
     * computeIfAbsent parses the catalogue only on the first call per server, and later calls
     * share that instance, including an empty one from a failed load.
     */
    static synchronized OsrsMapNpcPlacements forServer(MinecraftServer server) { return INSTANCES.computeIfAbsent(server, ignored -> load(server)); }

    /**
     * Dropping the entry makes the next forServer call parse the resource again.
     */
    static synchronized void clear(MinecraftServer server) { INSTANCES.remove(server); }

    /**
     * Chunks without placements get an empty list, so callers never check for null.
     */
    List<Placement> inChunk(ChunkPos chunkPos) { return byChunk.getOrDefault(chunkPos.toLong(), List.of()); }

    /**
     * Uses the same three tests that populate uses to skip a placement, so this list holds exactly
     * the aquatic surface spawns that populate leaves out.
     */
    List<SailingPortTaskCatalog.Spawn> aquaticSurfaceSpawns(OsrsMapData mapData) {
        if (aquaticSurfaceSpawns == null) {
            // Placement entity ids are registry paths in the mod namespace, so the aquatic types
            // are compared by key path only.
            Set<String> aquaticIds = OsrsGeneratedContent.naturalAquaticSpawnTypes().stream()
                .map(type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath()).collect(Collectors.toSet());
            aquaticSurfaceSpawns = byChunk.values().stream().flatMap(Collection::stream)
                .filter(p -> p.plane() == 0 && mapData.isSurfaceMapCoordinate(p.spawnX(), p.spawnY())
                    && aquaticIds.contains(p.entityId()))
                .map(p -> new SailingPortTaskCatalog.Spawn(
                    p.entityId(), p.spawnX(), p.spawnY())).toList();
        }
        return aquaticSurfaceSpawns;
    }

    /**
     * The slot search covers the whole level, so copies that have wandered into other chunks are
     * discarded too, and populate then creates fresh NPCs for every placement.
     */
    void rebuild(ServerLevel level, ChunkPos chunkPos, OsrsMapData mapData) {
        for (Placement placement : inChunk(chunkPos)) for (OsrsNpcEntity npc : loadedForSlot(level, placement.key())) npc.discard();
        populate(level, chunkPos, mapData);
    }

    /**
     * Runs retired-slot cleanup, exact placements, counter staff and Grace in that order on every
     * call, and can be called again for the same chunk.
     */
    void populate(ServerLevel level, ChunkPos chunkPos, OsrsMapData mapData) {
        List<Entity> retired = new ArrayList<>();
        // Scans every loaded entity in the level, not only this chunk, so a retired NPC anywhere
        // is removed whenever any chunk is populated.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc && retiredSlots.contains(npc.osrsMapPlacementKey())) retired.add(npc);
        }
        retired.forEach(Entity::discard);
        for (Placement placement : inChunk(chunkPos)) {
            // Spawn positions use the remapped spawnX and spawnY, not the raw catalogue x and y
            // that form the slot key.
            int minecraftX = OsrsMapData.minecraftCenterX(placement.spawnX()), minecraftZ = OsrsMapData.minecraftCenterZ(placement.spawnY());
            double minecraftY = spawnTop(mapData, placement.plane(), placement.spawnX(), placement.spawnY());
            // spawnTop gives NaN when the column has no usable floor, and the placement is then
            // skipped.
            if (!Double.isFinite(minecraftY)) continue;
            ResourceLocation entityId = ResourceLocation.fromNamespaceAndPath("anotherscape", placement.entityId());
            Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId);
            // Unknown types and natural aquatic NPCs on the surface map are not placed here.
            if (type.isEmpty() || placement.plane() == 0 && mapData.isSurfaceMapCoordinate(placement.spawnX(), placement.spawnY())
                    && OsrsGeneratedContent.naturalAquaticSpawnTypes().contains(type.get())) continue;
            String placementKey = placement.key();
            // floorMod keeps the yaw in 0 to 359 even for a negative hash; a hash of -1 gives 359.
            // The same key gives the same facing on every run.
            float yaw = Math.floorMod(placementKey.hashCode(), 360);
            BlockPos spawn = BlockPos.containing(minecraftX + 0.5D, minecraftY, minecraftZ + 0.5D);
            double spawnX = minecraftX + 0.5D, spawnZ = minecraftZ + 0.5D;
            // Collapses any loaded copies of the slot to one keeper. A null result means nothing
            // is loaded yet and a new NPC must be created.
            OsrsNpcEntity npc = reconcileLoadedSlot(level, placementKey, spawnX, minecraftY, spawnZ);
            boolean createdNow = npc == null;
            if (npc == null) {
                Entity created = type.get().create(level);
                // A registered type that does not create an OsrsNpcEntity cannot be bound to a
                // slot and is skipped.
                if (!(created instanceof OsrsNpcEntity createdNpc)) continue;
                npc = createdNpc;
                npc.moveTo(spawnX, minecraftY, spawnZ, yaw, 0.0F);
                npc.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
            } else {
                // roamRadius is scaled by three here. A radius of 2 allows 6, which
                // returnToSlotIfOutsideRoamingArea squares to 36. The below-floor checks send the
                // NPC home even inside that range.
                returnToSlotIfOutsideRoamingArea(npc, spawnX, minecraftY, spawnZ, yaw, placement.roamRadius() * 3,
                        belowHamPlatform(mapData, placement, npc.getX(), npc.getY(), npc.getZ())
                                || belowCatacombsFloor(mapData, placement, npc.getX(), npc.getY(), npc.getZ()));
            }
            // A zero roamRadius is bound with radius 1, but such NPCs are frozen just below.
            npc.bindToOsrsMapPlacement(placementKey, spawnX, minecraftY, spawnZ, yaw, Math.max(1, placement.roamRadius() * 3), entityId);
            GwdDungeonSystem.tagMapFollower(npc, placement.entityId(), placement.spawnX(), placement.spawnY());
            // A zero radius marks a stationary NPC, so its AI, target, path and motion are all
            // cleared.
            if (placement.roamRadius() == 0) { npc.setNoAi(true); npc.setTarget(null); npc.getNavigation().stop(); npc.setDeltaMovement(Vec3.ZERO); }
            if (placement.nonAttackable()) npc.setInvulnerable(true);
            // Only new entities are added; a reconciled keeper is already in the level, and adding
            // it again would double it.
            if (createdNow) level.addFreshEntity(npc);
        }
        // The counter staff and Grace passes decide on their own whether their NPCs fall in this
        // chunk.
        populateCounterStaff(level, chunkPos, mapData);
        populateGrace(level, chunkPos, mapData);
    }

    /** Places the Grace shop keeper, a fixed invulnerable Woman NPC, at its OSRS
     *  coordinate and plane, using the same reconcile + bind pattern as the
     *  counter staff. */
    private static void populateGrace(ServerLevel level, ChunkPos chunkPos, OsrsMapData mapData) {
        int minecraftX = OsrsMapData.minecraftCenterX(GRACE_X);
        int minecraftZ = OsrsMapData.minecraftCenterZ(GRACE_Y);
        // Only the chunk containing Grace's column continues; every other populate call returns
        // here.
        if (!new ChunkPos(new BlockPos(minecraftX, 0, minecraftZ)).equals(chunkPos)) return;
        double minecraftY = spawnTop(mapData, GRACE_PLANE, GRACE_X, GRACE_Y);
        if (!Double.isFinite(minecraftY)) return;
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(
                OsrsGeneratedContent.WOMAN.get());
        // Reuses a loaded Grace, discarding extra copies, before a new one is created.
        OsrsNpcEntity npc = reconcileLoadedSlot(level, GRACE_SLOT, minecraftX + 0.5D, minecraftY, minecraftZ + 0.5D);
        boolean createdNow = npc == null;
        if (createdNow) {
            npc = OsrsGeneratedContent.WOMAN.get().create(level);
            if (npc == null) return;
        }
        float yaw = 180.0F;
        // Unlike exact placements, an existing Grace is also moved, so she is put back on her spot
        // on every populate of this chunk.
        npc.moveTo(minecraftX + 0.5D, minecraftY, minecraftZ + 0.5D, yaw, 0.0F);
        if (createdNow) npc.finalizeSpawn(level, level.getCurrentDifficultyAt(npc.blockPosition()), MobSpawnType.STRUCTURE, null);
        // Bound with radius 1, though the AI is turned off below, so she does not roam.
        npc.bindToOsrsMapPlacement(GRACE_SLOT, minecraftX + 0.5D, minecraftY, minecraftZ + 0.5D, yaw, 1, entityId);
        npc.getPersistentData().putString("anotherscapeSpawnHubRole", "Grace");
        npc.setCustomName(Component.literal("Grace"));
        npc.setCustomNameVisible(true);
        npc.setPersistenceRequired();
        npc.setCanPickUpLoot(false);
        npc.setInvulnerable(true);
        npc.setNoAi(true);
        npc.setTarget(null);
        npc.getNavigation().stop();
        npc.setYBodyRot(yaw);
        npc.setYHeadRot(yaw);
        npc.setDeltaMovement(Vec3.ZERO);
        if (createdNow) level.addFreshEntity(npc);
    }

    /** True when the joining NPC's slot is retired, or when another living,
     *  non-removed copy already occupies the same fixed OSRS map placement. */
    static boolean hasLivingDuplicate(ServerLevel level, OsrsNpcEntity joining) {
        String placementKey = joining.osrsMapPlacementKey();
        // A blank key marks an NPC not bound to any slot, which can never duplicate one.
        if (placementKey.isBlank()) return false;
        // A retired slot never accepts a joining NPC.
        if (forServer(level.getServer()).retiredSlots.contains(placementKey)) return true;
        for (Entity entity : level.getAllEntities()) {
            // The joining entity is skipped by identity, so it never counts as its own duplicate.
            if (entity == joining || !(entity instanceof OsrsNpcEntity existing)) continue;
            // Dead or already removed copies do not block a join, so a slot can refill after its
            // NPC dies.
            if (!existing.isRemoved() && existing.isAlive() && placementKey.equals(existing.osrsMapPlacementKey())) return true;
        }
        return false;
    }

    /** Keeps one loaded copy of the slot, preferring a living one nearest the
     *  spawn, and discards every other copy. */
    private static OsrsNpcEntity reconcileLoadedSlot(ServerLevel level, String placementKey,
                                                     double spawnX, double spawnY, double spawnZ) {
        // Matches include dead but not removed entities, so a dead copy can be kept when no living
        // one exists.
        List<OsrsNpcEntity> matches = loadedForSlot(level, placementKey);
        OsrsNpcEntity keeper = null;
        double keeperDistance = Double.POSITIVE_INFINITY;
        for (OsrsNpcEntity candidate : matches) {
            double candidateDistance = candidate.distanceToSqr(spawnX, spawnY, spawnZ);
            // A living candidate always beats a dead keeper, and a nearer one wins only when both
            // share the same liveness. With a dead copy 1 block away and a living one 10 away, the
            // living one is kept. Exact ties keep the earlier copy.
            if (keeper == null || candidate.isAlive() && !keeper.isAlive()
                    || candidate.isAlive() == keeper.isAlive() && candidateDistance < keeperDistance) {
                keeper = candidate;
                keeperDistance = candidateDistance;
            }
        }
        // Every match except the keeper is discarded, so at most one copy of the slot is left
        // loaded.
        for (OsrsNpcEntity duplicate : matches) if (duplicate != keeper) duplicate.discard();
        return keeper;
    }

    /**
     * A level-wide linear scan that is repeated for every slot processed.
     */
    private static List<OsrsNpcEntity> loadedForSlot(ServerLevel level, String placementKey) {
        List<OsrsNpcEntity> matches = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc && !npc.isRemoved() && placementKey.equals(npc.osrsMapPlacementKey())) matches.add(npc);
        }
        return matches;
    }

    /** Returns a living slot-bound NPC to its spawn when it has left its
     *  roaming radius or dropped below its platform floor. */
    private static void returnToSlotIfOutsideRoamingArea(OsrsNpcEntity npc,
                                                         double spawnX, double spawnY, double spawnZ, float yaw, int radius, boolean belowPlatform) {
        // Gemstone crabs are held to their exact site.
        double radiusSq = npc.osrsMapPlacementKey().startsWith("gemstone_crab:") ? 0.25D : radius;
        radiusSq *= radiusSq;
        // Dead NPCs are left alone. Being below the platform forces the return even inside the
        // radius.
        if (!npc.isAlive() || !belowPlatform && npc.distanceToSqr(spawnX, spawnY, spawnZ) <= radiusSq) return;
        // Target, path and motion are cleared first so the teleport is not undone by the next
        // movement tick.
        npc.setTarget(null); npc.getNavigation().stop(); npc.setDeltaMovement(Vec3.ZERO);
        npc.moveTo(spawnX, spawnY, spawnZ, yaw, 0.0F);
        npc.setYBodyRot(yaw); npc.setYHeadRot(yaw);
    }

    /**
     * Returns NaN when no floor exists, which every caller treats as a cue to skip the spawn.
     */
    static double spawnTop(OsrsMapData data, int plane, int x, int y) {
        // Special floors take precedence over the map's ground tiles.
        double platform = HamHideoutPlatform.topAt(data, plane, x, y);
        if (Double.isFinite(platform)) return platform;
        double catacombsFloor = KourendCatacombsFloor.topAt(data, plane, x, y);
        if (Double.isFinite(catacombsFloor)) return catacombsFloor;
        // A finite Brimhaven floor only bypasses the tile checks below; the height returned still
        // comes from the reconstructed collision top.
        double modelFloor = BrimhavenDungeonFloor.topAt(data, plane, x, y);
        OsrsMapData.Tile tile = data.tileAt(plane, x, y).orElse(null);
        // Without a model floor, the tile needs ground and, above plane 0, a materialized upper plane.
        if (!Double.isFinite(modelFloor) && (tile == null || !data.hasGround(tile)
                || plane > 0 && !data.shouldMaterializeUpperPlane(plane, x, y))) return Double.NaN;
        // Height is sampled at the Minecraft block centring the OSRS tile.
        return OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(data, plane,
                OsrsMapData.minecraftCenterX(x), OsrsMapData.minecraftCenterZ(y));
    }

    static boolean belowHamPlatform(OsrsMapData data, Placement placement, double minecraftX, double minecraftY, double minecraftZ) {
        // Only ham_member placements on plane 0 are checked; any other placement is never
        // considered below the platform.
        if (!"ham_member".equals(placement.entityId()) || placement.plane() != 0) return false;
        BlockPos position = BlockPos.containing(minecraftX, minecraftY, minecraftZ);
        // The platform is sampled under the NPC's current block, not its spawn.
        double platformTop = HamHideoutPlatform.topAtBlock(data, position.getX(), position.getZ());
        // Half a block of tolerance: with a platform top of 70, y 69.4 is below it (69.4 < 69.5)
        // and y 69.6 is not.
        return Double.isFinite(platformTop) && minecraftY < platformTop - 0.5D;
    }

    /** True when an NPC placed on the catacombs floor has dropped more than half
     *  a block below the floor at its current position. */
    static boolean belowCatacombsFloor(OsrsMapData data, Placement placement, double minecraftX, double minecraftY, double minecraftZ) {
        // Applies only when the placement's own spawn tile has a catacombs floor.
        if (!Double.isFinite(KourendCatacombsFloor.topAt(data, placement.plane(), placement.spawnX(), placement.spawnY()))) return false;
        BlockPos position = BlockPos.containing(minecraftX, minecraftY, minecraftZ);
        // The floor is then sampled under the NPC's current block, with the same half-block
        // tolerance as the Ham check.
        double floor = KourendCatacombsFloor.topAtBlock(data, placement.plane(), position.getX(), position.getZ());
        return Double.isFinite(floor) && minecraftY < floor - 0.5D;
    }

    /** Spawns staff behind map counters whose object has a staffing role; the
     *  deterministic key and reconciliation keep one NPC per counter. */
    private static void populateCounterStaff(ServerLevel level, ChunkPos chunkPos, OsrsMapData mapData) {
        // Converts the chunk's block range to OSRS tiles and widens it by two tiles, so counters
        // anchored just outside the chunk can still put staff inside it.
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 2, maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 2;
        // Minecraft Z runs opposite to OSRS Y, so the chunk's maximum Z gives the minimum OSRS Y.
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 2, maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 2;
        // Regions are 64 tiles wide, and floorDiv rounds down. Tiles 3198 to 3207 span regions 49
        // and 50.
        int minRegionX = Math.floorDiv(minOsrsX, 64), maxRegionX = Math.floorDiv(maxOsrsX, 64);
        int minRegionY = Math.floorDiv(minOsrsY, 64), maxRegionY = Math.floorDiv(maxOsrsY, 64);
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
            OsrsMapData.RegionData region = mapData.region(regionX, regionY).orElse(null);
            if (region == null) continue;
            for (OsrsMapData.MapLocation location : region.locations()) {
                // Anchors are rebuilt as absolute OSRS coordinates from the region origin plus the
                // location's local offset.
                int anchorOsrsX = region.regionX() * 64 + location.localX(), anchorOsrsY = region.regionY() * 64 + location.localY();
                OsrsMapData.ObjectProfile profile = mapData.object(location.objectId());
                OsrsCounterStaffing.StaffRole role = OsrsCounterStaffing.roleFor(profile.name(), anchorOsrsX, anchorOsrsY);
                // A null role means the object is not a staffed counter. Planes outside 0 to 3 are
                // ignored.
                if (role == null || location.plane() < 0 || location.plane() > 3) continue;
                if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) continue;
                // Upper-plane counters are staffed only where that plane is materialized, matching
                // spawnTop's rule for exact placements.
                if (location.plane() > 0
                        && !mapData.shouldMaterializeUpperPlane(location.plane(), anchorOsrsX, anchorOsrsY)) continue;
                spawnCounterStaff(level, chunkPos, mapData, location, profile, role, anchorOsrsX, anchorOsrsY);
            }
        }
    }

    private static void spawnCounterStaff(ServerLevel level, ChunkPos chunkPos, OsrsMapData mapData, OsrsMapData.MapLocation location,
                                          OsrsMapData.ObjectProfile profile, OsrsCounterStaffing.StaffRole role, int anchorOsrsX, int anchorOsrsY) {
        // Orientation is masked to 0 to 3. Odd orientations swap the object's X and Y sizes below.
        int orientation = location.orientation() & 3, staffOrientation = OsrsCounterStaffing.staffOrientation(profile.name(), orientation);
        int width = Math.max(1, (orientation & 1) == 0 ? profile.sizeX() : profile.sizeY());
        int depth = Math.max(1, (orientation & 1) == 0 ? profile.sizeY() : profile.sizeX());
        // Counter sizes are in tiles, scaled by three and halved to reach the centre. A width of 2
        // puts the centre 3.0 past the anchor's X.
        double counterCenterX = OsrsMapData.minecraftX(anchorOsrsX) + width * 3 / 2.0D;
        // The footprint grows toward lower Z as depth rises. A depth of 1 gives an offset of +1.5,
        // and a depth of 3 gives 1.5 - 3.0 = -1.5.
        double counterCenterZ = OsrsMapData.minecraftZ(anchorOsrsY) + 1.5D - (depth - 1) * 3 / 2.0D;
        // Steps one scaled tile behind the counter. The Y delta is subtracted because OSRS Y runs
        // opposite to Minecraft Z.
        double spawnX = counterCenterX + OsrsCounterStaffing.behindDeltaX(staffOrientation) * 3;
        double spawnZ = counterCenterZ - OsrsCounterStaffing.behindDeltaY(staffOrientation) * 3;
        BlockPos horizontalSpawn = BlockPos.containing(spawnX, 0.0D, spawnZ);
        // Only the chunk holding the staff spot spawns the NPC, so neighbouring chunks that scan
        // the same counter through the margin do not both spawn it.
        if (!new ChunkPos(horizontalSpawn).equals(chunkPos)) return;
        // Height comes from the collision top at the staff block, not at the counter's anchor.
        double spawnY = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(mapData, location.plane(),
                horizontalSpawn.getX(), horizontalSpawn.getZ());
        if (!Double.isFinite(spawnY)) return;

        // The key combines role, object id, anchor and plane, so each counter has its own slot and
        // reconciliation keeps one NPC per counter.
        String placementKey = "counter:" + role.entityId() + ":" + location.objectId() + ":"
                + anchorOsrsX + ":" + anchorOsrsY + ":" + location.plane();
        ResourceLocation entityId = ResourceLocation.fromNamespaceAndPath("anotherscape", role.entityId());
        OsrsNpcEntity npc = reconcileLoadedSlot(level, placementKey, spawnX, spawnY, spawnZ);
        boolean createdNow = npc == null;
        if (npc == null) {
            // Role ids missing from the registry, or types that are not OsrsNpcEntity, leave the
            // counter unstaffed.
            Entity created = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(entityId).map(type -> type.create(level)).orElse(null);
            if (!(created instanceof OsrsNpcEntity createdNpc)) return;
            npc = createdNpc;
        }
        float yaw = OsrsCounterStaffing.customerFacingYaw(staffOrientation);
        BlockPos spawn = BlockPos.containing(spawnX, spawnY, spawnZ);
        // Existing staff are moved back as well, so they return behind the counter on every
        // populate.
        npc.moveTo(spawnX, spawnY, spawnZ, yaw, 0.0F);
        if (createdNow) npc.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
        npc.bindToOsrsMapPlacement(placementKey, spawnX, spawnY, spawnZ, yaw, 1, entityId);
        // Staff are frozen facing the customer side, with AI, path, rotation and motion all fixed.
        npc.setNoAi(true); npc.setTarget(null); npc.getNavigation().stop();
        npc.setYRot(yaw); npc.setYBodyRot(yaw); npc.setYHeadRot(yaw); npc.setDeltaMovement(Vec3.ZERO);
        if (createdNow) level.addFreshEntity(npc);
    }

    /**
     * Every failure path returns an empty catalogue, which forServer still caches until clear is
     * called.
     */
    private static OsrsMapNpcPlacements load(MinecraftServer server) {
        Optional<Resource> resource = server.getResourceManager().getResource(RESOURCE);
        if (resource.isEmpty()) {
            AnotherScape.LOGGER.warn("OSRS NPC placement catalog is absent: {}", RESOURCE);
            return new OsrsMapNpcPlacements(Map.of(), Set.of());
        }
        Map<Long, List<Placement>> mutable = new HashMap<>();
        Set<String> retired = new HashSet<>();
        int accepted = 0;
        // Malformed rows are skipped; a format error loads an empty catalogue instead.
        try (InputStreamReader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // Only formatVersion 1 is accepted; anything else aborts the whole load.
            if (root == null || root.get("formatVersion") == null || root.get("formatVersion").getAsInt() != 1)
                throw new IOException("Unsupported OSRS NPC placement format");
            JsonArray placements = root.getAsJsonArray("placements");
            if (placements == null) throw new IOException("OSRS NPC placement list is absent");
            // Retired keys are read before placements so the active-and-retired conflict check
            // below can see them. A single malformed key aborts the load.
            if (root.has("retiredSlots")) for (JsonElement slot : root.getAsJsonArray("retiredSlots")) {
                String key = slot.getAsString();
                if (!key.matches("[a-z0-9_]+:[0-9]+:[0-9]+:[0-3]")) throw new IOException("Invalid retired NPC slot: " + key);
                retired.add(key);
            }
            // Row problems differ: bad identity or position fields skip only that row, while an
            // invalid radius or a retired conflict aborts the whole catalogue.
            for (JsonElement element : placements) {
                if (!element.isJsonObject()) continue;
                JsonObject value = element.getAsJsonObject();
                String entityId = string(value, "entityId"), page = string(value, "page");
                if (entityId == null || page == null || !entityId.matches("[a-z0-9_]+")) continue;
                // Integer.MIN_VALUE marks a missing or non-numeric x or y, and -1 does the same
                // for plane and cacheNpcId.
                int x = integer(value, "x", Integer.MIN_VALUE), y = integer(value, "y", Integer.MIN_VALUE);
                int plane = integer(value, "plane", -1), cacheNpcId = integer(value, "cacheNpcId", -1);
                if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE || plane < 0 || plane > 3 || cacheNpcId < 0) continue;
                // roamRadius defaults to 2 when absent and must lie in 0 to 32.
                int roamRadius = integer(value, "roamRadius", 2);
                if (roamRadius < 0 || roamRadius > 32) throw new IOException("Invalid NPC roaming radius for " + entityId);
                boolean nonAttackable = value.has("nonAttackable") && value.get("nonAttackable").getAsBoolean();
                Placement placement = new Placement(entityId, cacheNpcId, x, y, plane, page, roamRadius, nonAttackable);
                if (retired.contains(placement.key()))
                    throw new IOException("Active NPC slot is also retired: " + placement.key());
                // The chunk index uses the remapped spawn coordinates, so a remapped crab is
                // listed under the chunk where it actually spawns.
                ChunkPos chunk = new ChunkPos(new BlockPos(OsrsMapData.minecraftCenterX(placement.spawnX()),
                        0, OsrsMapData.minecraftCenterZ(placement.spawnY())));
                mutable.computeIfAbsent(chunk.toLong(), ignored -> new ArrayList<>()).add(placement);
                accepted++;
            }
        } catch (IOException | RuntimeException exception) {
            AnotherScape.LOGGER.error("Could not load OSRS NPC placement catalog", exception);
            return new OsrsMapNpcPlacements(Map.of(), Set.of());
        }
        Map<Long, List<Placement>> immutable = new HashMap<>();
        // Lists and outer map are copied into immutable collections before sharing.
        mutable.forEach((chunk, entries) -> immutable.put(chunk, List.copyOf(entries)));
        AnotherScape.LOGGER.info("Loaded {} exact OSRS NPC placements across {} Minecraft chunks", accepted, immutable.size());
        return new OsrsMapNpcPlacements(Map.copyOf(immutable), Set.copyOf(retired));
    }

    private static String string(JsonObject object, String key) {
        // Non-primitive values yield null; numbers and booleans come back in string form.
        JsonElement value = object.get(key); return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        // A missing or non-primitive value, or one that fails integer parsing, gives the fallback.
        JsonElement value = object.get(key); try { return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback; }
        catch (NumberFormatException exception) { return fallback; }
    }

    record Placement(String entityId, int cacheNpcId, int x, int y, int plane, String page, int roamRadius, boolean nonAttackable) {
        /** Spawn coordinates, remapped for gemstone crab sites. */
        int spawnX() { return GemstoneCrabSites.x(entityId, x, y); }
        int spawnY() { return GemstoneCrabSites.y(entityId, x, y); }

        /**
         * Uses the raw catalogue coordinates, so a key stays stable even when GemstoneCrabSites
         * remaps the spawn, e.g. name:3200:3201:0.
         */
        String key() { return entityId + ":" + x + ":" + y + ":" + plane; }
    }
}
