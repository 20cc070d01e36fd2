/*
 * Places a precomputed schematic plan into a server level over many server ticks instead of in one
 * go. A public queue method plans the schematic at once and stores it as a Task in a per-server
 * map. onServerTick then advances that Task each tick: first block batches, then finalizer post
 * actions, then a completion step, callback and cleanup. The map allows only one Task per server.
 * The entry is removed on success, on failure or when the server stops.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Applies large OSRS schematics incrementally. Planning is synchronous, but
 * world edits are spread across server ticks, {@code BLOCKS_PER_TICK} at a time.
 * Only one schematic may be queued per server.
 */
public final class SchematicPlacementQueue {
    /**
     * Upper bound on plan entries consumed per tick. For example, a 10,000-block plan takes three
     * ticks (4,096, 4,096 and 1,808) before any post action runs.
     */
    public static final int BLOCKS_PER_TICK = 4_096;

    /**
     * Post actions start on the tick after the last block batch. For example, 600 actions take
     * three ticks (256, 256 and 88), and completion happens on the third.
     */
    private static final int POST_ACTIONS_PER_TICK = 256;
    /**
     * Keyed by server instance identity rather than equals, holding at most one Task per server.
     * Both public queue paths check this map before planning.
     */
    private static final Map<MinecraftServer, Task> ACTIVE = new IdentityHashMap<>();

    private SchematicPlacementQueue() {
    }

    /**
     * When a player's schematic is rejected because another is in progress, the player gets a busy
     * message. The system path below returns false silently instead.
     */
    public static boolean queue(
            ServerLevel level,
            BlockPos origin,
            OsrsArenaSchematic schematic,
            ServerPlayer player
    ) {
        MinecraftServer server = level.getServer();
        if (ACTIVE.containsKey(server)) {
            player.sendSystemMessage(Component.translatable(
                    "message.anotherscape.arena_schematic_busy"));
            return false;
        }
        return queue(level, origin, schematic, player.getUUID(), () -> { });
    }

    /**
     * Queues a schematic without a specific command source; the callback runs
     * once placement has completed.
     */
    public static boolean queueSystem(
            ServerLevel level,
            BlockPos origin,
            OsrsArenaSchematic schematic,
            Runnable onComplete
    ) {
        if (ACTIVE.containsKey(level.getServer())) {
            return false;
        }
        return queue(level, origin, schematic, null, onComplete);
    }

    /**
     * Lets other code in the package test whether a placement is pending or running before
     * starting its own.
     */
    static boolean isBusy(MinecraftServer server) {
        return ACTIVE.containsKey(server);
    }

    /**
     * Shared by both entry points. The private queue does not check ACTIVE itself, so a caller
     * must test busyness first or an in-flight Task would be replaced by put.
     */
    private static boolean queue(
            ServerLevel level,
            BlockPos origin,
            OsrsArenaSchematic schematic,
            UUID playerId,
            Runnable onComplete
    ) {
        // Refuses to edit the OSRS map dimension at all, logging the rejection and returning
        // false.
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            AnotherScape.LOGGER.warn(
                    "Rejected queued schematic '{}' in the authoritative OSRS dimension at {}",
                    schematic.id(),
                    origin
            );
            return false;
        }

        MinecraftServer server = level.getServer();
        try {
            // Planning runs synchronously on the caller's tick. If it throws, nothing is
            // registered and the catch reports failure.
            ArenaPlacer.PlacementPlan plan = schematic.createPlacementPlan(level, origin);
            Task task = new Task(level, origin, schematic, playerId, plan, onComplete);
            ACTIVE.put(server, task);
            AnotherScape.LOGGER.info(
                    "Queued {} at {} in {} ({} block updates, {} finalizers, {} blocks per tick)",
                    schematic.id(),
                    origin,
                    level.dimension().location(),
                    plan.blockCount(),
                    plan.postActionCount(),
                    BLOCKS_PER_TICK
            );
            // playerId is null for system placements, so feedback is only sent when the requesting
            // player is still online.
            if (playerId != null) {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    player.sendSystemMessage(Component.translatable(
                            "message.anotherscape.arena_schematic_queued",
                            schematic.displayName(),
                            plan.blockCount(),
                            BLOCKS_PER_TICK));
                }
            }
            return true;
        } catch (RuntimeException exception) {
            AnotherScape.LOGGER.error(
                    "Could not plan schematic {} at {}",
                    schematic.id(),
                    origin,
                    exception
            );
            if (playerId != null) {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    player.sendSystemMessage(Component.translatable(
                            "message.anotherscape.arena_schematic_failed",
                            schematic.displayName()));
                }
            }
            return false;
        }
    }

    // ServerTickEvent.Post fires at the end of the tick. Blocks are placed
    // first, then post actions, then the completion step runs.
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Task task = ACTIVE.get(server);
        if (task == null) {
            return;
        }

        try {
            // A tick either applies one block batch or works on post actions, never both. The
            // return keeps finalizers waiting until the iterator is exhausted.
            if (task.blocks.hasNext()) {
                RaidEvents.runSchematicPlacement(() -> applyBlockBatch(task));
                return;
            }
            for (int finalized = 0; task.nextPostAction < task.plan.postActionCount()
                    && finalized < POST_ACTIONS_PER_TICK; finalized++) {
                task.plan.postAction(task.nextPostAction++).run();
            }
            // Leaves the Task in place while finalizers remain, so the next tick resumes at
            // nextPostAction.
            if (task.nextPostAction < task.plan.postActionCount()) {
                return;
            }

            // Reached only once every block entry and post action has run.
            task.schematic.completeQueuedPlacement(task.level, task.origin);
            task.level.playSound(
                    null,
                    task.origin,
                    SoundEvents.BEACON_ACTIVATE,
                    SoundSource.BLOCKS,
                    0.9f,
                    0.85f
            );
            ServerPlayer player = task.playerId == null
                    ? null
                    : server.getPlayerList().getPlayer(task.playerId);
            if (player != null) {
                player.sendSystemMessage(Component.translatable(
                        "message.anotherscape.arena_schematic_placed",
                        task.schematic.displayName()));
            }
            AnotherScape.LOGGER.info(
                    "Completed queued {} at {} after {} block updates",
                    task.schematic.id(),
                    task.origin,
                    task.plan.blockCount()
            );
            // The entry is removed before the callback runs, so the callback can queue another
            // schematic on this server. A failing callback is only logged and does not count as a
            // failed placement.
            ACTIVE.remove(server);
            try {
                task.onComplete.run();
            } catch (RuntimeException completionFailure) {
                AnotherScape.LOGGER.error(
                        "Queued schematic completion callback failed for {} at {}",
                        task.schematic.id(),
                        task.origin,
                        completionFailure
                );
            }
        } catch (RuntimeException exception) {
            // Any exception from a batch, a post action or the completion step drops the Task.
            // Blocks already set stay in the world, and onComplete is not run.
            AnotherScape.LOGGER.error(
                    "Queued schematic {} failed at {}",
                    task.schematic.id(),
                    task.origin,
                    exception
            );
            ServerPlayer player = task.playerId == null
                    ? null
                    : server.getPlayerList().getPlayer(task.playerId);
            if (player != null) {
                player.sendSystemMessage(Component.translatable(
                        "message.anotherscape.arena_schematic_failed",
                        task.schematic.displayName()));
            }
            ACTIVE.remove(server);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // A server that stops with a Task pending loses it without the callback running, and its
        // map entry is released.
        ACTIVE.remove(event.getServer());
    }

    /**
     * Plan keys are packed positions decoded by BlockPos.of. Positions that already hold the
     * target state are skipped but still count toward the per-tick limit, so a mostly unchanged
     * area still advances 4,096 entries per tick. Raid schematics use UPDATE_CLIENTS only, while
     * others use UPDATE_ALL.
     */
    private static void applyBlockBatch(Task task) {
        for (int applied = 0; task.blocks.hasNext() && applied < BLOCKS_PER_TICK; applied++) {
            Map.Entry<Long, BlockState> placement = task.blocks.next();
            BlockPos position = BlockPos.of(placement.getKey());
            BlockState state = placement.getValue();
            if (!task.level.getBlockState(position).equals(state)) {
                int flags = task.schematic.isRaid()
                        ? Block.UPDATE_CLIENTS
                        : Block.UPDATE_ALL;
                task.level.setBlock(position, state, flags);
            }
        }
    }

    /**
     * Holds a placement's inputs plus its progress cursor: the blocks iterator and nextPostAction.
     * Only onServerTick advances the cursor.
     */
    private static final class Task {
        private final ServerLevel level;
        private final BlockPos origin;
        private final OsrsArenaSchematic schematic;
        private final UUID playerId;
        private final ArenaPlacer.PlacementPlan plan;
        private final Runnable onComplete;
        private final Iterator<Map.Entry<Long, BlockState>> blocks;
        private int nextPostAction;

        private Task(
                ServerLevel level,
                BlockPos origin,
                OsrsArenaSchematic schematic,
                UUID playerId,
                ArenaPlacer.PlacementPlan plan,
                Runnable onComplete
        ) {
            this.level = level;
            // Stores an immutable copy so a mutable position passed by the caller cannot move the
            // origin later used for completion and sound.
            this.origin = origin.immutable();
            this.schematic = schematic;
            this.playerId = playerId;
            this.plan = plan;
            this.onComplete = onComplete;
            this.blocks = plan.blockIterator();
        }
    }
}
