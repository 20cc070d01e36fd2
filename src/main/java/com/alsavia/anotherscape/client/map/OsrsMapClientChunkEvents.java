/*
 * Preloads cached map object models on the client while the player is in a map, house or spawn hub
 * dimension. Each chunk load records the chunk's asset block entities and discovers the object
 * ids, plus any reward-swap replacement ids, of those within 112 blocks. Each id is queued into a
 * walls, architecture or decorations queue. Every client tick follows level and resource-manager
 * changes, rescans tracked chunks and re-sorts the queues every 20 ticks, loads up to two models
 * within a 1.5 ms budget, and updates progress messages. All state is static and is reset
 * together.
 */
package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class OsrsMapClientChunkEvents
{
    /**
     * Anchor block entities per tracked chunk, keyed by ChunkPos.toLong; a chunk without anchors
     * still has an empty list.
     */
    private static final Map<Long, List<BlockEntity>> TRACKED_BY_CHUNK = new HashMap<>();
    private static final ArrayDeque<Integer> PENDING_WALLS = new ArrayDeque<>();
    private static final ArrayDeque<Integer> PENDING_ARCHITECTURE = new ArrayDeque<>();
    private static final ArrayDeque<Integer> PENDING_DECORATIONS = new ArrayDeque<>();
    /**
     * Ids waiting in any of the three queues; an id not in this set is never in a queue.
     */
    private static final Set<Integer> PENDING_ASSET_IDS = new HashSet<>();
    /**
     * Every id discovered since the last reset, prepared or not; its size is the progress total.
     */
    private static final Set<Integer> KNOWN_ASSET_IDS = new HashSet<>();
    private static final int MAX_ASSETS_PER_TICK = 2;
    /**
     * 1.5 ms per tick, checked only before a load starts, so one slow load can run past it.
     */
    private static final long ASSET_PREPARE_BUDGET_NANOS = 1_500_000L;
    // Horizontal radius, in blocks, around the player within which assets are prepared.
    private static final int ASSET_PREPARE_DISTANCE = 112;
    /**
     * Consecutive ticks with nothing pending, discovered or loaded that must pass before the ready
     * message; at 20 ticks per second this is three seconds.
     */
    private static final int READY_QUIET_TICKS = 60;

    private static ClientLevel trackedLevel;
    private static ResourceManager trackedResources;
    private static int refreshTicks;
    private static int statusTicks;
    private static int quietTicks;
    /**
     * Loads performed since the last reset, capped at the known count.
     */
    private static int preparedAssets;
    private static boolean readyAnnounced;

    private OsrsMapClientChunkEvents()
    {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event)
    {
        if (event.getLevel() instanceof ClientLevel level
                && event.getChunk() instanceof LevelChunk chunk
                && isCacheAssetWorld(level))
        {
            // A chunk load from a different level resets all tracking before this chunk is
            // recorded.
            switchLevel(level);
            List<BlockEntity> anchors = chunk.getBlockEntities().values().stream()
                    .filter(OsrsMapAssetBlockEntity.class::isInstance)
                    .map(BlockEntity.class::cast)
                    .toList();
            TRACKED_BY_CHUNK.put(chunk.getPos().toLong(), anchors);
            discoverAssets(anchors);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event)
    {
        if (event.getLevel() instanceof ClientLevel level
                && event.getChunk() instanceof LevelChunk chunk
                && level == trackedLevel)
        {
            // Ids queued from this chunk stay queued until the next re-sort drops those no longer
            // near any tracked anchor.
            TRACKED_BY_CHUNK.remove(chunk.getPos().toLong());
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event)
    {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel currentLevel = minecraft.level;
        // Leaving the world makes minecraft.level null, which clears tracking through switchLevel.
        if (currentLevel != trackedLevel)
        {
            switchLevel(currentLevel);
        }

        if (trackedLevel == null || !isCacheAssetWorld(trackedLevel))
        {
            return;
        }

        // Identity check. A new resource manager discards all progress, then rediscovers from the
        // chunks still tracked.
        if (trackedResources != minecraft.getResourceManager())
        {
            resetAssetPreparation(minecraft.getResourceManager());
            TRACKED_BY_CHUNK.values().forEach(OsrsMapClientChunkEvents::discoverAssets);
        }

        if (++refreshTicks >= 20)
        {
            refreshTicks = 0;
            refreshTrackedChunks();
            prioritizePendingAssets(minecraft);
        }

        prepareAssets(minecraft);
        updateLoadingStatus(minecraft);
    }

    /**
     * Gives one position per tracked chunk, whether or not it holds anchors: its minimum X and Z
     * corner, one block above the build floor. For example, chunk (2, -1) gives (32, minY + 1,
     * -16).
     */
    static List<BlockPos> loadedAnchorPositions()
    {
        if (trackedLevel == null)
        {
            return List.of();
        }
        int anchorY = trackedLevel.getMinBuildHeight() + 1;
        return TRACKED_BY_CHUNK.keySet().stream()
                .map(ChunkPos::new)
                .map(chunk -> new BlockPos(chunk.getMinBlockX(), anchorY, chunk.getMinBlockZ()))
                .toList();
    }

    /**
     * Re-reads block entities from loaded chunks so new anchors get discovered; a chunk not
     * currently available keeps its previous list. setValue is not a structural change, so it is
     * allowed during iteration.
     */
    private static void refreshTrackedChunks()
    {
        for (Map.Entry<Long, List<BlockEntity>> entry : TRACKED_BY_CHUNK.entrySet())
        {
            ChunkPos chunkPos = new ChunkPos(entry.getKey());
            LevelChunk chunk = trackedLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            if (chunk == null)
            {
                continue;
            }
            List<BlockEntity> current = chunk.getBlockEntities().values().stream()
                    .filter(OsrsMapAssetBlockEntity.class::isInstance)
                    .map(BlockEntity.class::cast)
                    .toList();
            entry.setValue(current);
            discoverAssets(current);
        }
    }

    /**
     * Only anchors within ASSET_PREPARE_DISTANCE count. Replacement ids from the reward swaps,
     * where negative means none, are queued under the original instance's type.
     */
    private static void discoverAssets(List<BlockEntity> anchors)
    {
        for (BlockEntity blockEntity : anchors)
        {
            if (blockEntity instanceof OsrsMapAssetBlockEntity asset
                    && isNearPlayer(asset.getBlockPos()))
            {
                for (OsrsMapAssetBlockEntity.Instance instance : asset.instances())
                {
                    discoverAsset(instance.objectId(), instance.type());
                    int replacement = CoxRewardObjectSwap.replacementAssetId(instance.objectId());
                    if (replacement >= 0)
                    {
                        discoverAsset(replacement, instance.type());
                    }
                    replacement = TobRewardObjectSwap.replacementAssetId(instance.objectId());
                    if (replacement >= 0)
                    {
                        discoverAsset(replacement, instance.type());
                    }
                }
            }
        }
    }

    /**
     * Each id sits in at most one queue: the highest-priority one that any of its instance types
     * has asked for. An id seen first as a wall and later as a decoration stays with the walls.
     */
    private static void discoverAsset(int objectId, int instanceType)
    {
        boolean newlyKnown = KNOWN_ASSET_IDS.add(objectId);
        boolean prepared = trackedResources != null
                && OsrsObjectAssetLoader.isPrepared(trackedResources, objectId);
        boolean structuralWall = OsrsMapAssetRenderer.isStructuralWallType(instanceType);
        boolean architecture = OsrsMapAssetRenderer.isArchitectureType(instanceType);
        if (!newlyKnown)
        {
            if (prepared)
            {
                return;
            }
            // Already waiting, so the id is only promoted, never demoted or duplicated.
            if (!PENDING_ASSET_IDS.add(objectId))
            {
                if (structuralWall)
                {
                    PENDING_ARCHITECTURE.remove(objectId);
                    PENDING_DECORATIONS.remove(objectId);
                    if (!PENDING_WALLS.contains(objectId))
                    {
                        PENDING_WALLS.addFirst(objectId);
                    }
                }
                else if (architecture && PENDING_DECORATIONS.remove(objectId))
                {
                    PENDING_ARCHITECTURE.addFirst(objectId);
                }

                return;
            }
            // Known but not pending means an earlier re-sort dropped the id. It re-enters at the
            // front of its queue rather than the back.
            if (structuralWall)
            {
                PENDING_ARCHITECTURE.remove(objectId);
                PENDING_DECORATIONS.remove(objectId);
                PENDING_WALLS.addFirst(objectId);
            }
            else if (architecture)
            {
                PENDING_ARCHITECTURE.addFirst(objectId);
            }
            else
            {
                PENDING_DECORATIONS.addFirst(objectId);
            }
            // Any discovery restarts the quiet countdown for the ready message.
            quietTicks = 0;
            return;
        }
        // Newly seen ids are queued without checking isPrepared.
        PENDING_ASSET_IDS.add(objectId);
        if (structuralWall)
        {
            PENDING_WALLS.addLast(objectId);
        }
        else if (architecture)
        {
            PENDING_ARCHITECTURE.addLast(objectId);
        }
        else
        {
            PENDING_DECORATIONS.addLast(objectId);
        }
        quietTicks = 0;
    }

    /**
     * Rebuilds the three queues from pending ids that a near anchor still references, ordered by
     * pass and then distance.
     */
    private static void prioritizePendingAssets(Minecraft minecraft)
    {
        if (minecraft.player == null || PENDING_ASSET_IDS.isEmpty())
        {
            return;
        }

        Map<Integer, PendingPriority> priorities = new HashMap<>();
        for (List<BlockEntity> anchors : TRACKED_BY_CHUNK.values())
        {
            for (BlockEntity blockEntity : anchors)
            {
                if (blockEntity instanceof OsrsMapAssetBlockEntity asset
                        && isNearPlayer(asset.getBlockPos()))
                {
                    // Squared horizontal distance from a point 8 blocks in on X and Z from the
                    // anchor; passing the player's own Y cancels the vertical term.
                    double distance = minecraft.player.distanceToSqr(
                            asset.getBlockPos().getX() + 8.0, minecraft.player.getY(),
                            asset.getBlockPos().getZ() + 8.0);
                    for (OsrsMapAssetBlockEntity.Instance instance : asset.instances())
                    {
                        recordPendingPriority(priorities, instance.objectId(),
                                instance.type(), distance);
                        int replacement = CoxRewardObjectSwap.replacementAssetId(
                                instance.objectId());
                        if (replacement >= 0)
                        {
                            recordPendingPriority(priorities, replacement,
                                    instance.type(), distance);
                        }
                        replacement = TobRewardObjectSwap.replacementAssetId(
                                instance.objectId());
                        if (replacement >= 0)
                        {
                            recordPendingPriority(priorities, replacement,
                                    instance.type(), distance);
                        }
                    }
                }
            }
        }

        // For example, a wall at squared distance 1600 comes before a decoration at 25, because
        // pass is compared first.
        List<PendingPriority> ordered = priorities.values().stream()
                .sorted()
                .toList();
        // Pending ids with no near anchor leave the pending set but stay in KNOWN_ASSET_IDS, so
        // the shown total still counts them. If seen again, they come back through the
        // known-but-not-pending path.
        PENDING_ASSET_IDS.retainAll(priorities.keySet());
        PENDING_WALLS.clear();
        PENDING_ARCHITECTURE.clear();
        PENDING_DECORATIONS.clear();
        for (PendingPriority priority : ordered)
        {
            if (priority.pass() == 0)
            {
                PENDING_WALLS.addLast(priority.objectId());
            }
            else if (priority.pass() == 1)
            {
                PENDING_ARCHITECTURE.addLast(priority.objectId());
            }
            else
            {
                PENDING_DECORATIONS.addLast(priority.objectId());
            }
        }
    }

    private static void recordPendingPriority(
            Map<Integer, PendingPriority> priorities,
            int objectId,
            int instanceType,
            double distance)
    {
        if (!PENDING_ASSET_IDS.contains(objectId))
        {
            return;
        }
        // Pass 0 is walls, 1 is architecture and 2 is decorations, matching the three queues.
        int pass = OsrsMapAssetRenderer.isStructuralWallType(instanceType) ? 0
                : OsrsMapAssetRenderer.isArchitectureType(instanceType) ? 1 : 2;
        PendingPriority candidate = new PendingPriority(objectId, pass, distance);
        // When an id occurs several times, the entry that sorts first wins: the lowest pass, then
        // the nearest distance.
        priorities.merge(objectId, candidate, (first, second) ->
                first.compareTo(second) <= 0 ? first : second);
    }

    /**
     * Returns false while there is no player, so nothing is discovered before one exists. The
     * limit compares squares: 112 squared is 12544.
     */
    private static boolean isNearPlayer(BlockPos anchor)
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null)
        {
            return false;
        }
        double deltaX = anchor.getX() + 8.0 - minecraft.player.getX();
        double deltaZ = anchor.getZ() + 8.0 - minecraft.player.getZ();
        return deltaX * deltaX + deltaZ * deltaZ
                <= ASSET_PREPARE_DISTANCE * ASSET_PREPARE_DISTANCE;
    }

    private record PendingPriority(int objectId, int pass, double distance)
            implements Comparable<PendingPriority>
    {
        @Override
        public int compareTo(PendingPriority other)
        {
            int passOrder = Integer.compare(pass, other.pass);
            if (passOrder != 0)
            {
                return passOrder;
            }
            // The objectId tie-break makes the order total, so equal pass and distance still sort
            // deterministically.
            int distanceOrder = Double.compare(distance, other.distance);
            return distanceOrder != 0
                    ? distanceOrder
                    : Integer.compare(objectId, other.objectId);
        }
    }

    private static void prepareAssets(Minecraft minecraft)
    {
        // The loop stops at two loads, at the deadline, or when all three queues are empty,
        // whichever comes first.
        long deadline = System.nanoTime() + ASSET_PREPARE_BUDGET_NANOS;
        for (int processed = 0;
                processed < MAX_ASSETS_PER_TICK && System.nanoTime() < deadline; processed++)
        {
            // Walls first, then architecture, then decorations.
            Integer objectId = PENDING_WALLS.pollFirst();
            if (objectId == null)
            {
                objectId = PENDING_ARCHITECTURE.pollFirst();
            }
            if (objectId == null)
            {
                objectId = PENDING_DECORATIONS.pollFirst();
            }
            if (objectId == null)
            {
                break;
            }

            OsrsObjectAssetLoader.load(minecraft.getResourceManager(), objectId);
            PENDING_ASSET_IDS.remove(objectId);
            // The cap keeps the progress line from showing more prepared than known.
            preparedAssets = Math.min(KNOWN_ASSET_IDS.size(), preparedAssets + 1);
            quietTicks = 0;
        }
    }

    private static void updateLoadingStatus(Minecraft minecraft)
    {
        // The spawn hub still prepares assets but shows no status.
        if (minecraft.player == null || KNOWN_ASSET_IDS.isEmpty()
                || minecraft.level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL))
        {
            return;
        }

        int total = KNOWN_ASSET_IDS.size();
        int pending = PENDING_ASSET_IDS.size();
        // For example, 40 known and 30 loaded shows "30 / 40".
        if (pending > 0)
        {
            quietTicks = 0;
            // Refresh the progress message once every 20 ticks.
            if (++statusTicks >= 20)
            {
                statusTicks = 0;
                // The true flag shows this on the action bar; the ready message passes false and
                // goes to chat.
                minecraft.player.displayClientMessage(Component.literal(
                                "OSRS cache assets: " + preparedAssets + " / " + total
                                        + " prepared (walls first)")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }

        statusTicks = 0;
        // Every tick with pending ids zeroes quietTicks, so the message needs READY_QUIET_TICKS
        // ticks in a row with an empty pending set and no loads or discoveries.
        if (!readyAnnounced && ++quietTicks >= READY_QUIET_TICKS)
        {
            readyAnnounced = true;
            minecraft.player.displayClientMessage(Component.literal(
                            "Nearby OSRS cache assets are fully loaded: " + preparedAssets
                                    + " cache models ready. Frame rate should now stabilize.")
                    .withStyle(ChatFormatting.GREEN), false);
        }
    }

    /**
     * Leaves TRACKED_BY_CHUNK and refreshTicks untouched, so the tick handler can rediscover from
     * the tracked chunks.
     */
    private static void resetAssetPreparation(ResourceManager resources)
    {
        PENDING_WALLS.clear();
        PENDING_ARCHITECTURE.clear();
        PENDING_DECORATIONS.clear();
        PENDING_ASSET_IDS.clear();
        KNOWN_ASSET_IDS.clear();
        trackedResources = resources;
        statusTicks = 0;
        quietTicks = 0;
        preparedAssets = 0;
        readyAnnounced = false;
    }

    private static void switchLevel(ClientLevel level)
    {
        if (trackedLevel == level)
        {
            return;
        }
        // Chunk lists from the old level are dropped; the new level's chunks are added by later
        // load events.
        TRACKED_BY_CHUNK.clear();
        trackedLevel = level;
        refreshTicks = 0;
        resetAssetPreparation(Minecraft.getInstance().getResourceManager());
    }

    /**
     * Map cache dimensions, the player-owned house and the spawn hub.
     */
    private static boolean isCacheAssetWorld(ClientLevel level)
    {
        return level != null
                && (OsrsMapDimension.isCacheWorld(level.dimension())
                || level.dimension().equals(PlayerOwnedHouseSystem.HOUSE_LEVEL)
                || level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL));
    }
}
