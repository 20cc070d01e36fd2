/*
 * Places and protects a fixed catalog of permanent green sharestones in the OSRS dimension, plus
 * one overworld stone beside the vanilla world gateway. Hub chunks reach a per-server queue in two
 * ways: chunk-load events, and a rescan of loaded chunks every 100 ticks. Each server tick drains
 * that queue under strict limits, and a separate bootstrap queue prepares hub chunks whose stones
 * are not yet registered. maintainChunk reuses, renames, relocates or places each hub's stone and
 * records its lower-half position in ACTIVE_POSITIONS. The break and explosion handlers read those
 * positions to keep the stones intact. Per-server state lives in weak maps keyed by the server,
 * and these are cleared when the server stops.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.world.VanillaWorldGateway;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.blay09.mods.waystones.api.MutableWaystone;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystoneTypes;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.blay09.mods.waystones.block.ModBlocks;
import net.blay09.mods.waystones.block.WaystoneBlockBase;
import net.blay09.mods.waystones.core.WaystoneManagerImpl;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Places and protects the permanent travel sharestones for the Gielinor hubs
 * and the Minecraft World stone beside the overworld gateway.
 */
public final class OsrsSharestoneNetwork {
    /**
     * Every stone uses this colour, so its sharestone block and waystone type are what identify
     * network members everywhere below.
     */
    private static final DyeColor NETWORK_COLOR = DyeColor.GREEN;
    /**
     * Chebyshev radius in blocks around a hub centre, used both when looking for an existing stone
     * and when choosing a new spot.
     */
    private static final int PLACEMENT_SEARCH_RADIUS = 12;
    /**
     * Number of block offsets tried from the reconstructed floor, alternating above and below it.
     */
    private static final int PLACEMENT_VERTICAL_TOLERANCE = 8;
    /**
     * Ring radius for the arrival spot beside a stone; it also decides which neighbouring chunks
     * are materialized first.
     */
    private static final int ORB_ARRIVAL_RADIUS = 3;
    /**
     * Caps maintainChunk calls from the pending queue at one per tick.
     */
    private static final int MAX_PLACEMENTS_PER_TICK = 1;
    /**
     * Caps how many queue entries are examined per tick, counting entries that are skipped and
     * left queued.
     */
    private static final int MAX_PENDING_CHECKS_PER_TICK = 16;
    /**
     * Every 100 ticks, loaded hub chunks are re-queued and the overworld stone is re-checked.
     */
    private static final int MAINTENANCE_INTERVAL_TICKS = 100;
    /**
     * Every 20 ticks, one chunk from the bootstrap queue is prepared.
     */
    private static final int BOOTSTRAP_INTERVAL_TICKS = 20;
    /**
     * Minimum game-time gap between two protection notices for the same player.
     */
    private static final long MESSAGE_COOLDOWN_TICKS = 40L;
    private static final String VANILLA_WORLD_STONE_NAME = "Minecraft World";
    /**
     * Portal-relative offsets: 2 blocks along OVERWORLD_FACING, then 4 blocks to that facing's
     * clockwise side.
     */
    private static final int VANILLA_WORLD_STONE_FORWARD_OFFSET = 2;
    private static final int VANILLA_WORLD_STONE_RIGHT_OFFSET = 4;
    private static final Component PROTECTED_MESSAGE = Component.literal(
            "Travel sharestones are permanent."
    ).withStyle(ChatFormatting.GREEN);
    /**
     * All hubs are on plane 0. Order matters: findOrbArrival takes the first coordinate match, and
     * indexHubs keeps this order within each chunk. Dock hubs use deck-based placement and a
     * safety check.
     */
    private static final List<Hub> HUBS = List.of(
            hub("Lumbridge", 3222, 3218),
            hub("Varrock", 3210, 3424),
            hub("Grand Exchange", 3164, 3487),
            hub("Falador", 2965, 3380),
            hub("Edgeville", 3087, 3496),
            hub("Draynor Village", 3093, 3244),
            hub("Al Kharid", 3293, 3183),
            dockHub("Port Sarim", 3028, 3218),
            hub("Musa Point", 2918, 3175),
            hub("Camelot", 2757, 3479),
            hub("Catherby", 2806, 3434),
            hub("Ardougne", 2662, 3305),
            hub("Yanille", 2606, 3093),
            hub("Tree Gnome Stronghold", 2461, 3444),
            hub("Fishing Guild", 2612, 3391),
            hub("Castle Wars", 2440, 3090),
            hub("Rellekka", 2668, 3631),
            hub("Neitiznot", 2337, 3803),
            hub("Miscellania", 2530, 3868),
            hub("Lunar Isle", 2110, 3915),
            hub("Canifis", 3495, 3489),
            hub("Barrows", 3565, 3315),
            hub("Darkmeyer", 3605, 3364),
            dockHub("Port Phasmatys", 3687, 3502),
            hub("Nardah", 3421, 2916),
            hub("Shilo Village", 2852, 2954),
            hub("Brimhaven", 2775, 3178),
            hub("Brimhaven House Portal", 2756, 3175),
            hub("Ape Atoll", 2760, 2780),
            hub("Ferox Enclave", 3150, 3635),
            hub("Trollheim", 2890, 3675),
            hub("God Wars Dungeon", 2916, 3746),
            hub("Kourend Castle", 1643, 3673),
            hub("Hosidius", 1744, 3596),
            hub("Arceuus", 1680, 3745),
            hub("Piscarilius", 1803, 3790),
            hub("Lovakengj", 1517, 3810),
            hub("Shayzien", 1531, 3631),
            hub("Wintertodt Camp", 1630, 3945),
            hub("Civitas illa Fortis", 1680, 3100),
            hub("Fossil Island", 3724, 3808),
            hub("Prifddinas", 3263, 6062)
    );
    /**
     * Keyed by ChunkPos.toLong of the chunk holding each hub's Minecraft centre column; hubs
     * sharing a chunk share one list. This must stay below HUBS, because static initializers run
     * in order and indexHubs reads HUBS.
     */
    private static final Map<Long, List<Hub>> HUBS_BY_CHUNK = indexHubs();
    /**
     * Insertion-ordered, so chunks are tried first-in first-out. Each value is the level to
     * maintain the chunk in.
     */
    private static final Map<MinecraftServer, LinkedHashMap<Long, ServerLevel>> PENDING_CHUNKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Packed lower-half positions of the OSRS stones kept or placed by maintainChunk;
     * isPermanentStoneBlock checks these first.
     */
    private static final Map<MinecraftServer, Set<Long>> ACTIVE_POSITIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Built lazily on the first bootstrap call for a server and then consumed one entry at a time.
     */
    private static final Map<MinecraftServer, ArrayDeque<Long>> BOOTSTRAP_CHUNKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Packed lower-half position of the overworld stone, stored only after a complete stone is
     * confirmed or placed there.
     */
    private static final Map<MinecraftServer, Long> VANILLA_WORLD_STONE_POSITIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by player UUID across all servers and not synchronized; it is cleared wholesale on
     * server stop.
     */
    private static final Map<UUID, Long> LAST_NOTICE_TICK = new HashMap<>();

    private OsrsSharestoneNetwork() {
    }

    /**
     * Returns a standing spot beside the stone of the hub whose OSRS coordinates and plane match
     * exactly. It returns empty when the level is not the OSRS dimension, when no hub matches,
     * when no stone is found, or when no free spot exists. It first scans the hub chunk's block
     * entities for a complete stone registered under the hub's name in that chunk. Only if none is
     * found does it fall back to the geometric search, which does not check the name.
     */
    public static Optional<BlockPos> findOrbArrival(ServerLevel level, int osrsX, int osrsY, int plane) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return Optional.empty();
        }
        Hub hub = HUBS.stream()
                .filter(candidate -> candidate.osrsX() == osrsX
                        && candidate.osrsY() == osrsY
                        && candidate.plane() == plane)
                .findFirst()
                .orElse(null);
        if (hub == null) {
            return Optional.empty();
        }
        // The Y of 0 is irrelevant here; only the column decides the chunk.
        ChunkPos chunk = new ChunkPos(new BlockPos(
                OsrsMapData.minecraftCenterX(osrsX),
                0,
                OsrsMapData.minecraftCenterZ(osrsY)));
        // The chunk is materialized before its block entities are read, so a stone placed earlier
        // is actually present.
        OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk);
        Block networkBlock = ModBlocks.getSharestone(NETWORK_COLOR);
        // Block-entity keys may sit on either half, so each key is normalized to the lower half
        // before physicalStoneAt checks both halves.
        Waystone stone = level.getChunk(chunk.x, chunk.z).getBlockEntities().keySet().stream()
                .map(position -> physicalStoneAt(
                        level,
                        lowerHalfPosition(level, position, networkBlock),
                        networkBlock))
                .filter(candidate -> candidate != null && isRegisteredHub(candidate, chunk, hub))
                .findFirst()
                .orElseGet(() -> findPhysicalStone(
                        level,
                        chunk,
                        OsrsMapData.forServer(level.getServer()),
                        hub,
                        networkBlock));
        if (stone == null) {
            return Optional.empty();
        }

        // Materializes every chunk the arrival ring can touch. For a lower-half x of 100,
        // floorDiv(97,16) and floorDiv(103,16) are both 6, so one column is covered; for x of 14,
        // the range runs from chunk 0 to chunk 1.
        BlockPos lower = lowerHalfPosition(level, stone.getPos(), networkBlock);
        for (int x = Math.floorDiv(lower.getX() - ORB_ARRIVAL_RADIUS, 16);
                x <= Math.floorDiv(lower.getX() + ORB_ARRIVAL_RADIUS, 16);
                x++) {
            for (int z = Math.floorDiv(lower.getZ() - ORB_ARRIVAL_RADIUS, 16);
                    z <= Math.floorDiv(lower.getZ() + ORB_ARRIVAL_RADIUS, 16);
                    z++) {
                OsrsMapChunkMaterializer.ensureMaterializedChunk(level, new ChunkPos(x, z));
            }
        }
        return findArrivalBesideStone(level, lower);
    }

    /**
     * Scans square rings at distances 1 to 3 around the stone, at the stone's lower-half Y. Ring 1
     * has 8 cells, ring 2 has 16 and ring 3 has 24, visited with dx ascending and then dz
     * ascending. Distance 0 is never tried, so the stone's own column is never returned. The first
     * cell with headroom, no fluid underfoot and no intermap trigger wins.
     */
    static Optional<BlockPos> findArrivalBesideStone(BlockGetter level, BlockPos lower) {
        for (int distance = 1; distance <= ORB_ARRIVAL_RADIUS; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    // Keeps only cells on the ring's perimeter, so inner cells are not revisited.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != distance) {
                        continue;
                    }
                    BlockPos feet = lower.offset(dx, 0, dz);
                    if (OsrsMapTraversal.hasRoom(level, feet)
                            && level.getFluidState(feet.below()).isEmpty()
                            && !OsrsMapTraversal.isIntermapTrigger(level, feet)) {
                        return Optional.of(feet);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The overworld stone is set up as soon as the server starts, instead of waiting for the first
     * 100-tick maintenance pass.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        maintainVanillaWorldStone(event.getServer().overworld());
    }

    /**
     * Only OSRS-dimension chunks that contain a hub are queued. Re-queuing a key already present
     * replaces its level but keeps its original queue position, as LinkedHashMap does for
     * insertion order.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }

        long chunkKey = event.getChunk().getPos().toLong();
        if (!HUBS_BY_CHUNK.containsKey(chunkKey)) {
            return;
        }
        PENDING_CHUNKS.computeIfAbsent(level.getServer(), ignored -> new LinkedHashMap<>())
                .put(chunkKey, level);
    }

    /**
     * Each tick runs three steps in order: the periodic rescan, the queue drain, and the bootstrap
     * step. On ticks divisible by 100, all three run, because 100 is also a multiple of 20.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % MAINTENANCE_INTERVAL_TICKS == 0) {
            queueLoadedHubChunks(server);
            maintainVanillaWorldStone(server.overworld());
        }

        LinkedHashMap<Long, ServerLevel> pending = PENDING_CHUNKS.get(server);
        // The drain stops after 16 entries or one maintained chunk, whichever comes first. If the
        // first 16 entries are all still waiting, later entries are not reached this tick.
        if (pending != null && !pending.isEmpty()) {
            OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(server);
            int checked = 0;
            int maintained = 0;
            Iterator<Map.Entry<Long, ServerLevel>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()
                    && checked < MAX_PENDING_CHECKS_PER_TICK
                    && maintained < MAX_PLACEMENTS_PER_TICK) {
                Map.Entry<Long, ServerLevel> queued = iterator.next();
                checked++;
                ChunkPos chunkPos = new ChunkPos(queued.getKey());
                ServerLevel level = queued.getValue();
                // getChunkNow returns null instead of loading, so unloaded chunks are dropped from
                // the queue here; a later load or rescan re-adds them.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
                if (chunk == null) {
                    iterator.remove();
                    continue;
                }
                // Chunks whose materialization progress is unrecorded, or that lack maritime
                // collision, stay queued and are retried on a later tick.
                if (!progress.contains(chunkPos) || !progress.hasMaritimeCollision(chunkPos)) {
                    continue;
                }

                // The entry is removed first, so this chunk is not maintained again until a load
                // event or the rescan queues it anew.
                iterator.remove();
                maintainChunk(level, chunkPos);
                maintained++;
            }
        }

        if (server.getTickCount() % BOOTSTRAP_INTERVAL_TICKS == 0) {
            bootstrapNextMissingChunk(server);
        }
    }

    /**
     * Runs at highest priority, so the cancel happens before lower-priority handlers see the
     * break. Only breaks by a server player are blocked, and either half of a protected stone
     * counts.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !isPermanentStoneBlock(level, event.getPos())) {
            return;
        }

        event.setCanceled(true);
        showProtectedNotice(player);
    }

    /**
     * Runs at lowest priority, after other handlers have edited the list. Positions filtered out
     * of the affected list are left standing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        event.getAffectedBlocks().removeIf(position -> isPermanentStoneBlock(level, position));
    }

    /**
     * Server-keyed state is dropped for this server only. The notice map is not keyed by server,
     * so it is cleared entirely.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_CHUNKS.remove(event.getServer());
        ACTIVE_POSITIONS.remove(event.getServer());
        BOOTSTRAP_CHUNKS.remove(event.getServer());
        VANILLA_WORLD_STONE_POSITIONS.remove(event.getServer());
        LAST_NOTICE_TICK.clear();
    }

    /**
     * The position is derived from the gateway once, through ensureOverworldEndpoint, and reused
     * after that. A complete stone already there is only renamed. Otherwise, the stale database
     * entries at either half are removed, a stone-brick floor is laid, the two cells are cleared,
     * and a new sharestone is placed. If placement fails, nothing is remembered, so the next call
     * derives the position from the gateway again.
     */
    private static void maintainVanillaWorldStone(ServerLevel level) {
        Long rememberedPosition = VANILLA_WORLD_STONE_POSITIONS.get(level.getServer());
        BlockPos placement = rememberedPosition == null
                ? vanillaWorldStonePosition(findOrCreateVanillaWorldGateway(level))
                : BlockPos.of(rememberedPosition);
        Block networkBlock = ModBlocks.getSharestone(NETWORK_COLOR);
        Waystone physical = physicalStoneAt(level, placement, networkBlock);
        if (physical != null) {
            nameWaystone(level, physical, VANILLA_WORLD_STONE_NAME);
            VANILLA_WORLD_STONE_POSITIONS.put(level.getServer(), placement.asLong());
            return;
        }

        // The matches are collected into a list before any removal, so the database is filtered in
        // full before entries are deleted.
        WaystonesAPI
                .getWaystonesByType(
                        level.getServer(), WaystoneTypes.getSharestone(NETWORK_COLOR).orElseThrow())
                .filter(waystone -> waystone.getDimension().equals(Level.OVERWORLD))
                .filter(waystone -> waystone.getPos().equals(placement)
                        || waystone.getPos().equals(placement.above()))
                .toList()
                .forEach(waystone -> WaystonesAPI.removeWaystoneFromDatabase(
                        level.getServer(), waystone));
        // Flag 3 triggers block updates and syncs the change to clients. The brick floor gives the
        // stone a solid base even if the ground was missing.
        level.setBlock(placement.below(), Blocks.STONE_BRICKS.defaultBlockState(), 3);
        level.setBlock(placement, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(placement.above(), Blocks.AIR.defaultBlockState(), 3);
        WaystonesAPI.placeSharestone(level, placement, NETWORK_COLOR).ifPresentOrElse(
                waystone -> {
                    nameWaystone(level, waystone, VANILLA_WORLD_STONE_NAME);
                    VANILLA_WORLD_STONE_POSITIONS.put(level.getServer(), placement.asLong());
                    AnotherScape.LOGGER.info(
                            "Placed permanent Minecraft World sharestone at {}", placement);
                },
                () -> AnotherScape.LOGGER.warn(
                        "Could not place the Minecraft World sharestone at {}", placement));
    }

    /**
     * Delegates to the gateway class, which returns the portal's bottom position.
     */
    private static BlockPos findOrCreateVanillaWorldGateway(ServerLevel level) {
        return VanillaWorldGateway.ensureOverworldEndpoint(level);
    }

    /**
     * For OVERWORLD_FACING of north and a portal bottom of (0,64,0), the stone goes 2 north and
     * then 4 east, giving (4,64,-2).
     */
    private static BlockPos vanillaWorldStonePosition(BlockPos portalBottom) {
        return portalBottom
                .relative(VanillaWorldGateway.OVERWORLD_FACING,
                        VANILLA_WORLD_STONE_FORWARD_OFFSET)
                .relative(VanillaWorldGateway.OVERWORLD_FACING.getClockWise(),
                        VANILLA_WORLD_STONE_RIGHT_OFFSET);
    }

    /**
     * Clears this chunk's active positions first, so only stones confirmed in this pass stay
     * protected. For each hub, it prefers a physical stone near the centre, then a complete
     * database entry in the chunk. Either is kept and renamed unless it is a dock stone at an
     * unsafe spot. Otherwise, a new position is searched for, the old stone is removed, and a new
     * sharestone is placed and named.
     */
    private static void maintainChunk(ServerLevel level, ChunkPos chunkPos) {
        List<Hub> hubs = HUBS_BY_CHUNK.getOrDefault(chunkPos.toLong(), List.of());
        if (hubs.isEmpty()) {
            return;
        }

        Set<Long> active = ACTIVE_POSITIONS.computeIfAbsent(level.getServer(), ignored -> new HashSet<>());
        active.removeIf(packed -> new ChunkPos(BlockPos.of(packed)).equals(chunkPos));
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        ResourceLocation networkType = WaystoneTypes.getSharestone(NETWORK_COLOR).orElseThrow();
        Block networkBlock = ModBlocks.getSharestone(NETWORK_COLOR);
        // The network list is read once, before the loop over hubs.
        List<Waystone> network = WaystonesAPI.getWaystonesByType(level.getServer(), networkType).toList();
        for (Hub hub : hubs) {
            Waystone physical = findPhysicalStone(level, chunkPos, data, hub, networkBlock);
            Waystone existing = physical != null
                    ? physical
                    : findExisting(level, chunkPos, network, networkBlock);
            BlockPos existingLower = existing == null
                    ? null
                    : lowerHalfPosition(level, existing.getPos(), networkBlock);
            BlockPos center = new BlockPos(
                    OsrsMapData.minecraftCenterX(hub.osrsX()),
                    0,
                    OsrsMapData.minecraftCenterZ(hub.osrsY()));
            // Deck floors are computed only for dock hubs; other hubs pass an empty set.
            Set<BlockPos> deck = hub.dock()
                    ? OsrsDockLanding.deckFloors(data, center, PLACEMENT_SEARCH_RADIUS)
                    : Set.of();
            // Keep an existing stone unless it is a dock stone at an unsafe spot.
            if (existing != null
                    && (!hub.dock()
                            || OsrsDockSharestonePlacement.isSafe(
                                    level, existingLower, deck, existingLower))) {
                nameWaystone(level, existing, hub);
                active.add(existingLower.asLong());
                continue;
            }

            // existingLower is non-null here only when an existing dock stone was judged unsafe.
            BlockPos placement = hub.dock()
                    ? OsrsDockSharestonePlacement.find(level, chunkPos, center, deck, existingLower)
                    : findPlacement(level, chunkPos, data, hub);
            if (placement == null) {
                AnotherScape.LOGGER.warn(
                        "No collision-safe sharestone position near {} ({}, {})",
                        hub.name(),
                        hub.osrsX(),
                        hub.osrsY());
                continue;
            }
            // The old stone is removed only after a replacement spot is found, so an unsafe dock
            // stone stays put when no alternative exists.
            if (existing != null) {
                WaystonesAPI.removeWaystoneFromDatabase(level.getServer(), existing);
                removeBrokenStone(level, existingLower, networkBlock);
            }

            // If placement fails, nothing is logged, the position is not marked active, and this
            // method does not re-queue the chunk.
            WaystonesAPI.placeSharestone(level, placement, NETWORK_COLOR).ifPresent(waystone -> {
                if (waystone instanceof MutableWaystone mutable) {
                    mutable.setName(Component.literal(hub.name()));
                }
                WaystoneManagerImpl.get(level.getServer()).updateWaystone(waystone);
                active.add(placement.asLong());
                AnotherScape.LOGGER.info(
                        "Placed permanent Gielinor sharestone '{}' at {}", hub.name(), placement);
            });
        }
    }

    /**
     * Collects unowned OSRS-dimension waystones positioned in the chunk. The first complete one is
     * kept, and every other match is removed from the database with its blocks cleared. For
     * example, with matches A (incomplete), B (complete) and C (complete), A and C are removed and
     * B is returned. It returns null when nothing matches or none is complete.
     */
    private static Waystone findExisting(
            ServerLevel level, ChunkPos chunkPos, List<Waystone> network, Block networkBlock
    ) {
        List<Waystone> matches = new ArrayList<>();
        for (Waystone waystone : network) {
            if (waystone.getDimension().equals(OsrsMapDimension.OSRS_LEVEL)
                    && waystone.getOwnerUid() == null
                    && new ChunkPos(waystone.getPos()).equals(chunkPos)) {
                matches.add(waystone);
            }
        }
        Waystone valid = null;
        for (Waystone waystone : matches) {
            if (valid == null && isCompleteStone(level, waystone, networkBlock)) {
                valid = waystone;
                continue;
            }
            WaystonesAPI.removeWaystoneFromDatabase(level.getServer(), waystone);
            removeBrokenStone(level, waystone.getPos(), networkBlock);
        }
        return valid;
    }

    private static void nameWaystone(ServerLevel level, Waystone waystone, Hub hub) {
        nameWaystone(level, waystone, hub.name());
    }

    /**
     * An update is skipped when the name already matches. A waystone that is not mutable is left
     * unchanged without any warning.
     */
    private static void nameWaystone(ServerLevel level, Waystone waystone, String name) {
        if (waystone.getName().getString().equals(name)
                || !(waystone instanceof MutableWaystone mutable)) {
            return;
        }
        mutable.setName(Component.literal(name));
        WaystoneManagerImpl.get(level.getServer()).updateWaystone(waystone);
    }

    /**
     * For dock hubs, stones standing on deck floors inside this chunk are checked first. It then
     * walks square rings out to 12 blocks, testing Y values from the reconstructed floor: with a
     * floorY of 64, the order is 65, 66, 64, 67, 63 and so on, ending at 73 and 57. Owned stones
     * are ignored, and the first unowned complete stone is returned.
     */
    private static Waystone findPhysicalStone(
            ServerLevel level, ChunkPos chunkPos, OsrsMapData data, Hub hub, Block networkBlock
    ) {
        int centerX = OsrsMapData.minecraftCenterX(hub.osrsX());
        int centerZ = OsrsMapData.minecraftCenterZ(hub.osrsY());
        if (hub.dock()) {
            for (BlockPos floor : OsrsDockLanding.deckFloors(data, new BlockPos(centerX, 0, centerZ),
                    PLACEMENT_SEARCH_RADIUS)) {
                if (!new ChunkPos(floor).equals(chunkPos)) {
                    continue;
                }
                Waystone stone = physicalStoneAt(level, floor.above(), networkBlock);
                if (stone != null && stone.getOwnerUid() == null) {
                    return stone;
                }
            }
        }
        for (int distance = 0; distance <= PLACEMENT_SEARCH_RADIUS; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != distance) {
                        continue;
                    }
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    // Ring cells outside this chunk are skipped, so a hub near a chunk edge is
                    // searched only within its own chunk.
                    if (Math.floorDiv(x, 16) != chunkPos.x || Math.floorDiv(z, 16) != chunkPos.z) {
                        continue;
                    }
                    int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                            data, hub.plane(), x, z);
                    // Integer.MIN_VALUE means the column has no reconstructed surface, so the
                    // column is skipped.
                    if (floorY == Integer.MIN_VALUE) {
                        continue;
                    }
                    for (int vertical = 0; vertical <= PLACEMENT_VERTICAL_TOLERANCE; vertical++) {
                        Waystone above = physicalStoneAt(
                                level, new BlockPos(x, floorY + 1 + vertical, z), networkBlock);
                        if (above != null && above.getOwnerUid() == null) {
                            return above;
                        }
                        if (vertical > 0) {
                            Waystone below = physicalStoneAt(
                                    level, new BlockPos(x, floorY + 1 - vertical, z), networkBlock);
                            if (below != null && below.getOwnerUid() == null) {
                                return below;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both halves of the network block must be present in the right order before any lookup. The
     * registered waystone is then looked up at the lower half, falling back to the upper half.
     */
    private static Waystone physicalStoneAt(ServerLevel level, BlockPos lower, Block networkBlock) {
        BlockPos upper = lower.above();
        if (!isStoneHalf(level, lower, networkBlock, DoubleBlockHalf.LOWER)
                || !isStoneHalf(level, upper, networkBlock, DoubleBlockHalf.UPPER)) {
            return null;
        }
        return WaystonesAPI.getWaystoneAt(level, lower)
                .or(() -> WaystonesAPI.getWaystoneAt(level, upper))
                .orElse(null);
    }

    /**
     * Like physicalStoneAt, but the loaded waystone must also have the same UID. An entry whose
     * blocks now belong to a different registration therefore counts as incomplete.
     */
    private static boolean isCompleteStone(
            ServerLevel level, Waystone waystone, Block networkBlock
    ) {
        BlockPos lower = lowerHalfPosition(level, waystone.getPos(), networkBlock);
        BlockPos upper = lower.above();
        return isStoneHalf(level, lower, networkBlock, DoubleBlockHalf.LOWER)
                && isStoneHalf(level, upper, networkBlock, DoubleBlockHalf.UPPER)
                && WaystonesAPI.getWaystoneAt(level, lower)
                        .or(() -> WaystonesAPI.getWaystoneAt(level, upper))
                        .filter(loaded -> loaded.getWaystoneUid().equals(waystone.getWaystoneUid()))
                        .isPresent();
    }

    /**
     * Clears only cells that hold the network block, upper half first, so unrelated blocks at the
     * recorded position are never removed.
     */
    private static void removeBrokenStone(ServerLevel level, BlockPos position, Block networkBlock) {
        BlockPos lower = lowerHalfPosition(level, position, networkBlock);
        if (level.getBlockState(lower.above()).is(networkBlock)) {
            level.setBlock(lower.above(), Blocks.AIR.defaultBlockState(), 3);
        }
        if (level.getBlockState(lower).is(networkBlock)) {
            level.setBlock(lower, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /**
     * Uses the same ring and alternating-height order as findPhysicalStone and returns the first
     * position canPlaceAt accepts, or null if there is none within the radius.
     */
    private static BlockPos findPlacement(ServerLevel level, ChunkPos chunkPos, OsrsMapData data, Hub hub) {
        int centerX = OsrsMapData.minecraftCenterX(hub.osrsX());
        int centerZ = OsrsMapData.minecraftCenterZ(hub.osrsY());
        for (int distance = 0; distance <= PLACEMENT_SEARCH_RADIUS; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != distance) {
                        continue;
                    }
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    if (Math.floorDiv(x, 16) != chunkPos.x || Math.floorDiv(z, 16) != chunkPos.z) {
                        continue;
                    }
                    int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                            data, hub.plane(), x, z);
                    if (floorY == Integer.MIN_VALUE) {
                        continue;
                    }
                    for (int vertical = 0; vertical <= PLACEMENT_VERTICAL_TOLERANCE; vertical++) {
                        BlockPos aboveEstimate = new BlockPos(x, floorY + 1 + vertical, z);
                        if (canPlaceAt(level, aboveEstimate)) {
                            return aboveEstimate;
                        }
                        if (vertical > 0) {
                            BlockPos belowEstimate = new BlockPos(x, floorY + 1 - vertical, z);
                            if (canPlaceAt(level, belowEstimate)) {
                                return belowEstimate;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The block below must have collision and no fluid. Both stone cells must have empty collision
     * shapes and no fluid, so blocks without collision, like air, count as free.
     */
    private static boolean canPlaceAt(ServerLevel level, BlockPos lower) {
        BlockPos floorPos = lower.below();
        BlockState floor = level.getBlockState(floorPos);
        if (floor.getCollisionShape(level, floorPos).isEmpty() || !level.getFluidState(floorPos).isEmpty()) {
            return false;
        }
        BlockPos upper = lower.above();
        return level.getBlockState(lower).getCollisionShape(level, lower).isEmpty()
                && level.getBlockState(upper).getCollisionShape(level, upper).isEmpty()
                && level.getFluidState(lower).isEmpty()
                && level.getFluidState(upper).isEmpty();
    }

    /**
     * In the overworld, only the remembered position is protected. In the OSRS dimension, active
     * positions are checked first. Failing that, any unowned green sharestone in a hub chunk is
     * protected, which covers stones not yet maintained since startup, because ACTIVE_POSITIONS
     * starts empty.
     */
    private static boolean isPermanentStoneBlock(ServerLevel level, BlockPos position) {
        if (!level.dimension().equals(Level.OVERWORLD)
                && !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        Block networkBlock = ModBlocks.getSharestone(NETWORK_COLOR);
        if (!level.getBlockState(position).is(networkBlock)) {
            return false;
        }
        BlockPos lower = lowerHalfPosition(level, position, networkBlock);
        if (level.dimension().equals(Level.OVERWORLD)) {
            Long active = VANILLA_WORLD_STONE_POSITIONS.get(level.getServer());
            return active != null && active == lower.asLong();
        }
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }

        Set<Long> active = ACTIVE_POSITIONS.get(level.getServer());
        if (active != null && active.contains(lower.asLong())) {
            return true;
        }
        return WaystonesAPI.getWaystoneAt(level, lower)
                .or(() -> WaystonesAPI.getWaystoneAt(level, lower.above()))
                .filter(OsrsSharestoneNetwork::isCatalogWaystone)
                .isPresent();
    }

    /**
     * Returns the position below for an upper half and the position itself for a lower half. If
     * the position holds neither half but the block below is a lower half, it returns the position
     * below: for example, air at y 65 above a lower half at 64 gives 64. Any other input is
     * returned unchanged, so callers must still verify the halves.
     */
    private static BlockPos lowerHalfPosition(
            ServerLevel level, BlockPos position, Block networkBlock
    ) {
        BlockState state = level.getBlockState(position);
        if (isStoneHalf(state, networkBlock, DoubleBlockHalf.UPPER)) {
            return position.below();
        }
        if (isStoneHalf(state, networkBlock, DoubleBlockHalf.LOWER)) {
            return position;
        }
        if (isStoneHalf(level.getBlockState(position.below()), networkBlock, DoubleBlockHalf.LOWER)) {
            return position.below();
        }
        return position;
    }

    private static boolean isStoneHalf(
            ServerLevel level, BlockPos position, Block networkBlock, DoubleBlockHalf half
    ) {
        return isStoneHalf(level.getBlockState(position), networkBlock, half);
    }

    /**
     * States without the HALF property never match, even if the block is right.
     */
    private static boolean isStoneHalf(
            BlockState state, Block networkBlock, DoubleBlockHalf half
    ) {
        return state.is(networkBlock)
                && state.hasProperty(WaystoneBlockBase.HALF)
                && state.getValue(WaystoneBlockBase.HALF) == half;
    }

    /**
     * Checks only the dimension, ownership, type and whether the chunk is a hub chunk, not the
     * name, so a renamed unowned stone in a hub chunk still counts.
     */
    private static boolean isCatalogWaystone(Waystone waystone) {
        if (!waystone.getDimension().equals(OsrsMapDimension.OSRS_LEVEL)
                || waystone.getOwnerUid() != null
                || !WaystoneTypes.getSharestone(NETWORK_COLOR)
                        .filter(waystone.getWaystoneType()::equals)
                        .isPresent()) {
            return false;
        }
        List<Hub> hubs = HUBS_BY_CHUNK.get(new ChunkPos(waystone.getPos()).toLong());
        return hubs != null;
    }

    /**
     * Re-adds every currently loaded hub chunk, including ones already maintained or dropped
     * earlier, so loaded hubs are rechecked roughly every 100 ticks. putIfAbsent keeps existing
     * entries in their current queue position.
     */
    private static void queueLoadedHubChunks(MinecraftServer server) {
        ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            return;
        }
        LinkedHashMap<Long, ServerLevel> pending =
                PENDING_CHUNKS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        for (long chunkKey : HUBS_BY_CHUNK.keySet()) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) != null) {
                pending.putIfAbsent(chunkKey, level);
            }
        }
    }

    /**
     * The missing-chunk list is computed once per server and never rebuilt while the server runs.
     * Each call prepares one chunk through the materializer and maintains it directly, skipping
     * the progress check that the tick queue applies.
     */
    private static void bootstrapNextMissingChunk(MinecraftServer server) {
        ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            return;
        }
        ArrayDeque<Long> pending = BOOTSTRAP_CHUNKS.computeIfAbsent(
                server, OsrsSharestoneNetwork::findMissingHubChunks);
        Long chunkKey = pending.pollFirst();
        if (chunkKey == null) {
            return;
        }

        ChunkPos chunkPos = new ChunkPos(chunkKey);
        try {
            OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunkPos);
            maintainChunk(level, chunkPos);
        } catch (RuntimeException exception) {
            // Requeue the failed chunk at the back so the others are still processed.
            pending.addLast(chunkKey);
            AnotherScape.LOGGER.error(
                    "Could not prepare Gielinor sharestone chunk {}", chunkPos, exception);
        }
    }

    /**
     * A hub chunk is complete when every hub in it has a registered unowned waystone in that chunk
     * carrying the hub's exact name. This is a snapshot taken when the bootstrap queue is first
     * built.
     */
    private static ArrayDeque<Long> findMissingHubChunks(MinecraftServer server) {
        ResourceLocation networkType =
                WaystoneTypes.getSharestone(NETWORK_COLOR).orElseThrow();
        List<Waystone> registered = WaystonesAPI.getWaystonesByType(server, networkType).toList();
        ArrayDeque<Long> missing = new ArrayDeque<>();
        for (Map.Entry<Long, List<Hub>> entry : HUBS_BY_CHUNK.entrySet()) {
            ChunkPos expectedChunk = new ChunkPos(entry.getKey());
            boolean complete = entry.getValue().stream().allMatch(hub -> registered.stream()
                    .anyMatch(waystone -> isRegisteredHub(waystone, expectedChunk, hub)));
            if (!complete) {
                missing.addLast(entry.getKey());
            }
        }
        return missing;
    }

    /**
     * The name is the only link to a specific hub, so a renamed stone makes its chunk count as
     * missing.
     */
    private static boolean isRegisteredHub(Waystone waystone, ChunkPos expectedChunk, Hub hub) {
        return waystone.getDimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && waystone.getOwnerUid() == null
                && new ChunkPos(waystone.getPos()).equals(expectedChunk)
                && waystone.getName().getString().equals(hub.name());
    }

    /**
     * The notice appears on the action bar. With the last notice at game time 1000, a break at
     * 1030 shows nothing, while one at 1040 shows it again. A game time below the stored value
     * also shows it.
     */
    private static void showProtectedNotice(ServerPlayer player) {
        long gameTime = player.serverLevel().getGameTime();
        long previous = LAST_NOTICE_TICK.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        if (previous != Long.MIN_VALUE && gameTime >= previous
                && gameTime - previous < MESSAGE_COOLDOWN_TICKS) {
            return;
        }
        LAST_NOTICE_TICK.put(player.getUUID(), gameTime);
        player.displayClientMessage(PROTECTED_MESSAGE, true);
    }

    private static Hub hub(String name, int osrsX, int osrsY) {
        return new Hub(name, osrsX, osrsY, 0, false);
    }

    private static Hub dockHub(String name, int osrsX, int osrsY) {
        return new Hub(name, osrsX, osrsY, 0, true);
    }

    private static Map<Long, List<Hub>> indexHubs() {
        Map<Long, List<Hub>> mutable = new LinkedHashMap<>();
        for (Hub hub : HUBS) {
            int blockX = OsrsMapData.minecraftCenterX(hub.osrsX());
            int blockZ = OsrsMapData.minecraftCenterZ(hub.osrsY());
            ChunkPos chunk = new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
            mutable.computeIfAbsent(chunk.toLong(), ignored -> new ArrayList<>()).add(hub);
        }

        Map<Long, List<Hub>> result = new LinkedHashMap<>();
        mutable.forEach((key, value) -> result.put(key, List.copyOf(value)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * plane is used when reconstructing the surface and when matching arrivals; dock selects
     * deck-based placement and the safety check.
     */
    private record Hub(String name, int osrsX, int osrsY, int plane, boolean dock) {
    }
}
