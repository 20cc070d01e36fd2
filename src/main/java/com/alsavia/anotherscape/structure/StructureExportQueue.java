/*
 * Runs at most one structure export per server, moving each export through three stages across
 * server ticks. First a connected-block scan spreads out from the clicked position. Next a fluid
 * sweep covers the scan's bounding box. Last, a background thread encodes the collected snapshot
 * and the bytes are streamed to the client in parts. Failures and cancellations reach the client
 * as an empty part carrying a short code. The ACTIVE map is the shared state: request adds to it,
 * and tick, cancel and server stop remove from it, each closing the job first so its chunk ticket
 * and pending encoding are released.
 */
package com.alsavia.anotherscape.structure;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.item.StructureSaverItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "anotherscape")
public final class StructureExportQueue {
    /**
     * Holds one job per server. A second request made while a job exists is answered with "busy"
     * rather than queued.
     */
    private static final Map<MinecraftServer, Job> ACTIVE = new HashMap<>();
    /**
     * Tickets are keyed by the job token with a lifespan of 200 ticks. releaseChunk must pass the
     * same ticket type, chunk, level and token to remove one.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("anotherscape_structure_scan", UUID::compareTo, 200);
    /**
     * Runs encoding on one daemon thread, so the server thread never blocks on it and the thread
     * does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AnotherScape schematic encoder");
        thread.setDaemon(true);
        return thread;
    });

    private StructureExportQueue() {
    }

    /**
     * A cancel only takes effect when both the player and the token match the running job, and is
     * otherwise ignored without reply. A new request must pass these checks in order: the item is
     * in the named hand, the player is creative or has permission level 2 and is not a spectator,
     * no job is running, the target is in range and loaded, and the clicked block is solid
     * structure.
     */
    public static void request(ServerPlayer player, StructureExportPayloads.Request request) {
        Job currentJob = ACTIVE.get(player.server);
        if (request.cancel()) {
            if (currentJob != null && currentJob.playerId.equals(player.getUUID())
                    && currentJob.token.equals(request.token())) {
                currentJob.close();
                ACTIVE.remove(player.server);
                error(player, request.token(), "cancelled");
            }
            return;
        }

        InteractionHand hand = request.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (!(player.getItemInHand(hand).getItem() instanceof StructureSaverItem)
                || !(player.isCreative() || player.hasPermissions(2)) || player.isSpectator()) {
            error(player, request.token(), "permission");
        } else if (currentJob != null) {
            error(player, request.token(), "busy");
        } else if (player.serverLevel().isOutsideBuildHeight(request.position())
                || !player.serverLevel().getWorldBorder().isWithinBounds(request.position())
                || player.getEyePosition().distanceToSqr(request.position().getCenter()) > 100.0D) {
            error(player, request.token(), "reach");
        } else if (!player.serverLevel().hasChunkAt(request.position())) {
            error(player, request.token(), "reach");
        } else {
            // The job is built before the ground test because isGround needs the superflat layers
            // the constructor reads. It only enters ACTIVE if that test passes.
            Job job = new Job(player, request);
            BlockState state = player.serverLevel().getBlockState(request.position());
            if (state.isAir() || StructureFluidScan.isFluid(state) || job.isGround(request.position(), state)) {
                error(player, request.token(), "ground");
                return;
            }
            ACTIVE.put(player.server, job);
            player.sendSystemMessage(Component.translatable(
                    "message.anotherscape.structure_saver.started",
                    job.flat ? "superflat terrain excluded" : "floor Y=" + request.position().getY()
            ));
        }
    }

    /**
     * A part with offset 0, length 0, no bytes and a non-empty code signals failure. Data parts
     * always carry an empty code.
     */
    private static void error(ServerPlayer player, UUID token, String code) {
        PacketDistributor.sendToPlayer(player, new StructureExportPayloads.Part(token, 0, 0, new byte[0], code));
    }
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Job job = ACTIVE.get(server);
        if (job == null) {
            return;
        }

        ServerPlayer player = server.getPlayerList().getPlayer(job.playerId);
        try {
            if (player == null || player.hasDisconnected() || player.serverLevel() != job.level
                    || !(player.isCreative() || player.hasPermissions(2))) {
                if (player != null) error(player, job.token, "cancelled");
                finish(server, job);
                return;
            }

            // 20 * 180 * 5 = 18,000 ticks, about 15 minutes at the normal 20 ticks per second.
            if (++job.age > 20 * 180 * 5) {
                throw new IllegalStateException("timeout");
            }

            if (job.encoding == null) {
                // Each tick gets at most 4 ms (4,000,000 ns) and at most 8,192 positions of
                // scanning.
                long deadline = System.nanoTime() + 4_000_000L;
                if (job.fluids == null) {
                    job.scan.advance(position -> job.visit(position, false), 8_192, deadline);
                    if (job.scan.complete()) {
                        // A finished scan with no captured blocks is reported to the client as
                        // "ground".
                        if (job.scan.blockCount() == 0) {
                            throw new IllegalStateException("ground");
                        }
                        // The fluid sweep covers the connected scan's bounding box and starts
                        // counting from its block total. Its constructor may throw "too_large".
                        job.fluids = new StructureFluidScan(
                                job.scan.minimum(), job.scan.maximum(), job.scan.blockCount()
                        );
                    }
                } else {
                    job.fluids.advance(position -> job.visit(position, true), 8_192, deadline);
                }

                // The fields are copied into locals because the lambda runs on the writer thread.
                // The fields are then cleared so later ticks take the streaming branch and the
                // scan data can be freed.
                if (job.fluids != null && job.fluids.complete()) {
                    job.releaseChunk();
                    SpongeSchematic snapshot = job.snapshot;
                    BlockPos min = job.scan.minimum(), max = job.scan.maximum(), origin = job.anchor;
                    String author = player.getGameProfile().getName();
                    player.sendSystemMessage(Component.translatable(
                            "message.anotherscape.structure_saver.encoding",
                            job.fluids.blockCount(), max.getX() - min.getX() + 1,
                            max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1
                    ));
                    job.encoding = WRITER.submit(() -> snapshot.encode(min, max, origin, author));
                    job.snapshot = null;
                    job.scan = null;
                    job.fluids = null;
                } else if (job.age % 100 == 0) {
                    player.displayClientMessage(Component.translatable(
                            "message.anotherscape.structure_saver.progress",
                            job.fluids == null ? job.scan.blockCount() : job.fluids.blockCount()
                    ), true);
                }
                return;
            }

            if (!job.encoding.isDone()) {
                return;
            }
            if (job.file == null) {
                // get() wraps any encoder exception in ExecutionException. That is not an
                // IllegalStateException, so it is reported as "failed".
                job.file = job.encoding.get();
            }
            // At most 32,768 bytes are sent per tick. For example, a 70,000-byte file goes out
            // over three ticks at offsets 0, 32768 and 65536, the last part holding 4,464 bytes.
            int end = Math.min(job.offset + 32768, job.file.length);
            PacketDistributor.sendToPlayer(player, new StructureExportPayloads.Part(
                    job.token, job.offset, job.file.length, Arrays.copyOfRange(job.file, job.offset, end), ""
            ));
            job.offset = end;
            if (end == job.file.length) finish(server, job);
        } catch (Exception exception) {
            // Only an IllegalStateException whose message is one of the listed codes passes
            // through unchanged. Any other exception becomes "failed".
            String code = exception instanceof IllegalStateException
                    && List.of("too_large", "timeout", "data_limit", "border", "ground")
                    .contains(exception.getMessage()) ? exception.getMessage() : "failed";
            AnotherScape.LOGGER.warn("Structure export stopped: {}", code, exception);
            if (player != null) error(player, job.token, code);
            finish(server, job);
        }
    }

    private static void finish(MinecraftServer server, Job job) {
        job.close();
        ACTIVE.remove(server);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Job job = ACTIVE.remove(event.getServer());
        if (job != null) job.close();
    }

    /**
     * Holds the per-export state, used in stages: scan, then fluids, then encoding, then file with
     * offset. age counts ticks since the job started.
     */
    private static final class Job {
        final UUID playerId;
        final UUID token;
        final ServerLevel level;
        final BlockPos anchor;
        final boolean flat;
        final List<BlockState> groundLayers;
        final FlatBuildGround edits;
        /**
         * Caches serialized state strings, so each distinct BlockState is serialized once per
         * export.
         */
        final Map<BlockState, String> stateNames = new HashMap<>();
        ConnectedStructureScan scan;
        StructureFluidScan fluids;
        SpongeSchematic snapshot = new SpongeSchematic();
        Future<byte[]> encoding;
        byte[] file;
        int offset, age;
        /**
         * Tracks the one chunk ticket this job may hold, the tick it was taken, and whether that
         * chunk has since been seen loaded.
         */
        ChunkPos loading;
        int loadStarted;
        boolean loaded;

        Job(ServerPlayer player, StructureExportPayloads.Request request) {
            playerId = player.getUUID();
            token = request.token();
            level = player.serverLevel();
            anchor = request.position();
            // On superflat worlds the scan reaches down to the minimum build height and ground is
            // filtered by FlatBuildGround. Otherwise the anchor's Y is passed instead, matching
            // the "floor Y=" start message.
            flat = level.getChunkSource().getGenerator() instanceof FlatLevelSource;
            groundLayers = flat
                    ? ((FlatLevelSource) level.getChunkSource().getGenerator()).settings().getLayers()
                    : List.of();
            edits = flat ? FlatBuildGround.get(level) : null;
            scan = new ConnectedStructureScan(anchor,
                    flat ? level.getMinBuildHeight() : anchor.getY(), level.getMaxBuildHeight());
        }

        boolean isGround(BlockPos position, BlockState state) {
            // edits is non-null only on flat worlds, and the && short-circuits, so this is always
            // false elsewhere.
            return flat && edits.excludes(groundLayers, level.getMinBuildHeight(), position, state);
        }

        /**
         * Returns WAIT while the chunk is unloaded, so the caller retries the same position later.
         * It returns EMPTY for skipped positions and BLOCK once the block is added to the
         * snapshot. The first pass skips air, fluid and ground, and the fluid pass keeps only
         * fluids.
         */
        ConnectedStructureScan.Visit visit(BlockPos position, boolean fluidsOnly) {
            if (!level.getWorldBorder().isWithinBounds(position)) {
                throw new IllegalStateException("border");
            }
            // getChunkNow does not load chunks. Shifting right by 4 floors to chunk coordinates,
            // for example x = -1 gives chunk -1 and x = 31 gives chunk 1.
            LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
            if (chunk == null) {
                ChunkPos required = new ChunkPos(position);
                // At most one chunk ticket is held. Waiting on a new chunk, or again on one that
                // loaded since (its ticket may have expired), takes a fresh ticket, and waiting on
                // the same chunk for over 600 ticks times out.
                if (!required.equals(loading) || loaded) {
                    releaseChunk();
                    loading = required;
                    loadStarted = age;
                    loaded = false;
                    level.getChunkSource().addRegionTicket(TICKET, loading, 0, token);
                } else if (age - loadStarted > 600) {
                    throw new IllegalStateException("timeout");
                }
                return ConnectedStructureScan.Visit.WAIT;
            }
            // Marking the chunk seen means a later wait on this same chunk takes a fresh ticket
            // instead of timing out.
            if (!loaded && loading != null && loading.equals(new ChunkPos(position))) loaded = true;

            BlockState state = chunk.getBlockState(position);
            if (fluidsOnly ? !StructureFluidScan.isFluid(state)
                    : state.isAir() || StructureFluidScan.isFluid(state) || isGround(position, state)) {
                return ConnectedStructureScan.Visit.EMPTY;
            }

            CompoundTag blockData = null;
            if (state.hasBlockEntity()) {
                BlockEntity entity = chunk.getBlockEntity(position);
                if (entity != null) blockData = entity.saveWithFullMetadata(level.registryAccess());
            }
            // Adds the block with its full block-entity data where one exists, or null where it
            // does not.
            snapshot.add(position, stateNames.computeIfAbsent(state, BlockStateParser::serialize), blockData);
            return ConnectedStructureScan.Visit.BLOCK;
        }

        void releaseChunk() {
            if (loading != null) {
                level.getChunkSource().removeRegionTicket(TICKET, loading, 0, token);
                loading = null;
            }
        }

        void close() {
            releaseChunk();
            // cancel(true) may interrupt the writer thread if encoding is already running.
            if (encoding != null) encoding.cancel(true);
        }
    }
}
