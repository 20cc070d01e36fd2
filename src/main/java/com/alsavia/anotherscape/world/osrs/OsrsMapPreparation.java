/*
 * Prepares a square of chunks around an entry center before players are let in, one chunk per
 * server tick, and reports progress to waiting players. Each server has at most one Preparation,
 * held in a shared map: start creates it once, onServerTick drains its queue of pending chunks,
 * requestEntry either admits the player or adds them as a waiter, and clear drops it. Chunks
 * already recorded in the saved chunk data count as done when the preparation is created. Waiters
 * get a progress payload every ten ticks and a final inactive one when the queue empties, after
 * which the waiter set is cleared.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.AnotherScape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class OsrsMapPreparation {
    private static final int READY_RADIUS_CHUNKS = 2;
    private static final int CHUNKS_PER_TICK = 1;
    private static final int PROGRESS_INTERVAL_TICKS = 10;
    /**
     * Keyed weakly by server, so an entry does not keep a discarded server object reachable; clear
     * removes it explicitly.
     */
    private static final Map<MinecraftServer, Preparation> PREPARATIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private OsrsMapPreparation() {
    }

    public static void start(ServerLevel level, ChunkPos center) {
        // computeIfAbsent means the first center wins: later calls with a different center reuse
        // the existing preparation, even after it is complete, until clear is called.
        PREPARATIONS.computeIfAbsent(level.getServer(), ignored -> create(level, center));
    }

    /**
     * @return true if the player can be transferred immediately
     */
    public static boolean requestEntry(ServerPlayer player, ServerLevel level, ChunkPos center) {
        // The null checks below cover the map returning nothing; in that case the player is
        // admitted with a finished 1/1 payload.
        start(level, center);
        Preparation preparation = PREPARATIONS.get(level.getServer());
        if (preparation != null && !preparation.complete()) {
            // Waiters are stored by UUID in a set, so repeated requests do not duplicate a player.
            // The immediate payload shows progress without waiting up to ten ticks for the next
            // notification.
            preparation.waiters().add(player.getUUID());
            sendProgress(player, preparation, true);
            return false;
        }
        // The false flag reports loading as not active, with the counts from the finished
        // preparation.
        PacketDistributor.sendToPlayer(player, new OsrsMapLoadingPayload(
                false,
                preparation == null ? 1 : preparation.completed(),
                preparation == null ? 1 : preparation.total()
        ));
        return true;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        Preparation preparation = PREPARATIONS.get(event.getServer());
        if (preparation == null || preparation.complete()) {
            return;
        }

        int processed = 0;
        // At most CHUNKS_PER_TICK chunks are tried per tick. A failed chunk is re-queued at the
        // back and still counts as processed, so a chunk that keeps failing is retried in turn and
        // the preparation stays incomplete.
        while (!preparation.pending().isEmpty() && processed < CHUNKS_PER_TICK) {
            ChunkPos position = preparation.pending().removeFirst();
            try {
                OsrsMapChunkMaterializer.ensureMaterializedChunk(preparation.level(), position);
                preparation.incrementCompleted();
            } catch (RuntimeException exception) {
                AnotherScape.LOGGER.error("Could not prepare OSRS entry chunk {}", position, exception);
                preparation.pending().addLast(position);
            }
            processed++;
        }

        // Once complete is set, the early return at the top skips this preparation on later ticks,
        // so the ready message and the final notification happen only once.
        boolean complete = preparation.pending().isEmpty();
        preparation.setComplete(complete);
        // lastProgressTick starts at 0, so the first processing tick after a long uptime notifies
        // at once. After that, notices come every 10 ticks (e.g. at 510, 520 if the last was 500),
        // plus one on completion.
        if (complete || event.getServer().getTickCount() - preparation.lastProgressTick() >= PROGRESS_INTERVAL_TICKS) {
            preparation.setLastProgressTick(event.getServer().getTickCount());
            notifyWaiters(event.getServer(), preparation, !complete);
        }
        if (complete) {
            AnotherScape.LOGGER.info("OSRS entry travel area ready: center={} radius={} chunks={}",
                    preparation.center(), READY_RADIUS_CHUNKS, preparation.total());
        }
    }

    public static void clear(MinecraftServer server) {
        PREPARATIONS.remove(server);
    }

    private static Preparation create(ServerLevel level, ChunkPos center) {
        List<ChunkPos> ordered = new ArrayList<>();
        // With radius 2 this yields a 5 by 5 square of 25 chunks centered on center.
        for (int dx = -READY_RADIUS_CHUNKS; dx <= READY_RADIUS_CHUNKS; dx++) {
            for (int dz = -READY_RADIUS_CHUNKS; dz <= READY_RADIUS_CHUNKS; dz++) {
                ordered.add(new ChunkPos(center.x + dx, center.z + dz));
            }
        }
        // Chunks are ordered by ring (Chebyshev distance), then by Manhattan distance. The center
        // comes first, then its edge neighbours such as (1,0) at distance 1 before diagonals such
        // as (1,1) at distance 2, then ring 2. List.sort is stable, so remaining ties keep loop
        // order.
        ordered.sort(Comparator.comparingInt((ChunkPos chunk) ->
                        Math.max(Math.abs(chunk.x - center.x), Math.abs(chunk.z - center.z)))
                .thenComparingInt(chunk -> Math.abs(chunk.x - center.x) + Math.abs(chunk.z - center.z)));

        OsrsMapChunkSavedData saved = OsrsMapChunkSavedData.get(level.getServer());
        ArrayDeque<ChunkPos> pending = new ArrayDeque<>();
        int completed = 0;
        // If every chunk is already saved, pending is empty and the preparation starts complete,
        // so requestEntry admits players straight away.
        for (ChunkPos position : ordered) {
            if (saved.contains(position)) {
                completed++;
            } else {
                pending.addLast(position);
            }
        }

        Preparation result = new Preparation(
                level,
                center,
                pending,
                ordered.size(),
                completed,
                pending.isEmpty()
        );
        AnotherScape.LOGGER.info(
                "Preparing OSRS entry travel area: center={} radius={} remaining={}/{}",
                center,
                READY_RADIUS_CHUNKS,
                pending.size(),
                ordered.size()
        );
        return result;
    }

    /**
     * Players no longer on the player list are collected separately and removed after the loop, so
     * the set is not changed while it is iterated.
     */
    private static void notifyWaiters(MinecraftServer server, Preparation preparation, boolean active) {
        Set<UUID> offline = new HashSet<>();
        for (UUID uuid : preparation.waiters()) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                offline.add(uuid);
                continue;
            }
            sendProgress(player, preparation, active);
        }
        preparation.waiters().removeAll(offline);
        // The final notice (active false) is the last one each waiter gets; clearing means later
        // requests add fresh waiters.
        if (!active) {
            preparation.waiters().clear();
        }
    }

    private static void sendProgress(ServerPlayer player, Preparation preparation, boolean active) {
        PacketDistributor.sendToPlayer(player, new OsrsMapLoadingPayload(
                active,
                preparation.completed(),
                preparation.total()
        ));
    }

    /**
     * Mutable state of one preparation: completed counts from the saved chunks upward toward
     * total, and complete mirrors whether pending is empty after the last tick.
     */
    private static final class Preparation {
        private final ServerLevel level;
        private final ChunkPos center;
        private final ArrayDeque<ChunkPos> pending;
        private final int total;
        private final Set<UUID> waiters = new HashSet<>();
        private int completed;
        private int lastProgressTick;
        private boolean complete;

        private Preparation(ServerLevel level, ChunkPos center, ArrayDeque<ChunkPos> pending,
                            int total, int completed, boolean complete) {
            this.level = level;
            this.center = center;
            this.pending = pending;
            this.total = total;
            this.completed = completed;
            this.complete = complete;
        }

        private ServerLevel level() {
            return level;
        }

        private ChunkPos center() {
            return center;
        }

        private ArrayDeque<ChunkPos> pending() {
            return pending;
        }

        private int total() {
            return total;
        }

        private int completed() {
            return completed;
        }

        private void incrementCompleted() {
            completed++;
        }

        private int lastProgressTick() {
            return lastProgressTick;
        }

        private void setLastProgressTick(int tick) {
            lastProgressTick = tick;
        }

        private Set<UUID> waiters() {
            return waiters;
        }

        private boolean complete() {
            return complete;
        }

        private void setComplete(boolean complete) {
            this.complete = complete;
        }
    }
}
