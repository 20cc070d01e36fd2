/*
 * Builds a hub structure in the spawn-hub dimension a slice at a time from server ticks, then
 * keeps it maintained. Each tick, onServerTick migrates and version-checks the saved data. Before
 * completion it places up to BLOCKS_PER_TICK entries of PLAN and saves the next index, so a
 * restart resumes where it stopped. After completion it applies the decoration overlay, runs the
 * hub's tick features, queues the Runecrafting dungeon and re-asserts the spawn point, signs and
 * gateways. WorldSpawnHubSavedData holds all shared progress (origin, indices, flags, versions),
 * and startAt must record an origin before any block is placed.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.arena.OsrsArenaSchematic;
import com.alsavia.anotherscape.arena.SchematicPlacementQueue;
import com.alsavia.anotherscape.block.OsrsPortalBlock;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsPortalGateway;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class WorldSpawnHub {
    /**
     * Passed to the saved data's upgrade call every tick; when that call reports an upgrade, the
     * change is logged with the stored version read just before it.
     */
    static final int CURRENT_BUILD_VERSION = 6;
    /**
     * Version handed to upgradeEnhancementsTo each tick once the main build is complete.
     */
    static final int CURRENT_ENHANCEMENT_VERSION = 31;
    /**
     * Version handed to upgradeRunecraftingDungeonTo each tick on the completed-hub path.
     */
    static final int CURRENT_RUNECRAFTING_DUNGEON_VERSION = 8;
    /**
     * Caps how many PLAN entries one tick examines. For example, 10,000 placements would finish
     * over three ticks: 4,096, 4,096, then 1,808.
     */
    public static final int BLOCKS_PER_TICK = 4_096;
    /**
     * Per-tick cap for ENHANCEMENT_PLAN entries, a quarter of the main build's rate.
     */
    private static final int ENHANCEMENTS_PER_TICK = 1_024;
    /**
     * Used twice. The first build waits until the server tick count reaches this value, and the
     * gateway checks run only on ticks that are multiples of it (100, 200, …).
     */
    private static final int SERVER_WARMUP_TICKS = 100;
    /**
     * The gateway and sign offsets are relative to the hub origin. The two gateway bottoms sit 11
     * blocks apart along z (-5 and 6), and their signs sit at x 45, z -10 and z 10.
     */
    private static final BlockPos EMERALD_GATEWAY_BOTTOM_OFFSET = new BlockPos(48, 1, -5);
    private static final Direction EMERALD_GATEWAY_FACING = Direction.WEST;
    private static final BlockPos VANILLA_GATEWAY_BOTTOM_OFFSET = new BlockPos(48, 1, 6);
    private static final Direction VANILLA_GATEWAY_FACING = Direction.WEST;
    private static final BlockPos EMERALD_GATEWAY_SIGN_OFFSET = new BlockPos(45, 1, -10);
    private static final BlockPos VANILLA_GATEWAY_SIGN_OFFSET = new BlockPos(45, 1, 10);
    private static final BlockPos COASTER_SIGN_OFFSET = new BlockPos(0, 6, -27);
    /**
     * Built once at class load. The saved indices point into these lists, so their order must stay
     * the same across restarts for resumed builds to line up.
     */
    private static final List<WorldSpawnHubSchematic.Placement> PLAN = WorldSpawnHubSchematic.buildPlan();
    private static final List<WorldSpawnHubSchematic.Placement> ENHANCEMENT_PLAN = WorldSpawnHubSchematic.buildEnhancementPlan();

    private WorldSpawnHub() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs after every server tick. The level and saved data are looked up fresh each time,
        // and nothing is cached here.
        MinecraftServer server = event.getServer();
        ServerLevel level = server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
        // If the spawn-hub dimension is not loaded, nothing is built or maintained this tick.
        if (level == null) {
            return;
        }
        WorldSpawnHubSavedData data = WorldSpawnHubSavedData.get(server);
        if (data.migrateToDedicatedWorld(SpawnHubDimension.HUB_ORIGIN)) {
            AnotherScape.LOGGER.info("Relocated World Spawn into dedicated dimension {} at {}",
                    SpawnHubDimension.SPAWN_LEVEL.location(), SpawnHubDimension.HUB_ORIGIN);
        }

        // Read before upgradeTo, because that call may change the stored version the log line
        // reports.
        int previousVersion = data.buildVersion();
        if (data.upgradeTo(CURRENT_BUILD_VERSION)) {
            AnotherScape.LOGGER.info(
                    "Upgrading medieval world spawn hub at {} from build v{} to v{} with restart-safe replay",
                    data.origin(),
                    previousVersion,
                    CURRENT_BUILD_VERSION
            );
        }

        // Completed-hub path. The maintenance steps below run on every such tick, but
        // block-writing batches are still gated on event.hasTime().
        if (data.complete()) {
            applyEnhancementOverlay(level, data, event.hasTime());
            // Garden, leaves, travel and board ticks start only after the overlay has finished, so
            // they never run over half-placed decorations.
            if (data.enhancementComplete() && event.hasTime()) {
                SpawnHubGarden.tick(level, data.origin());
                SpawnHubInteriorLeaves.tick(level, data.origin());
                SpawnHubTravel.tick(level, data.origin());
                SpawnHubDailyBoard.tick(level, data.origin());
            }
            applyRunecraftingDungeon(level, data, event.hasTime());
            keepSpawnAtSafeEntrance(level, data.origin());
            ensureSaloonSign(level, data.origin());
            ensureGatewaySigns(level, data.origin());
            ensureCoasterSign(level, data.origin());
            ensureFightPitsSign(level, data.origin());
            // Gateway checks run only every SERVER_WARMUP_TICKS ticks. Each method returns early
            // when its gateway is already complete.
            if (data.origin() != null && server.getTickCount() % SERVER_WARMUP_TICKS == 0) {
                ensureEmeraldGateway(level, data.origin().offset(EMERALD_GATEWAY_BOTTOM_OFFSET), EMERALD_GATEWAY_FACING);
                ensureVanillaGateway(level, data.origin().offset(VANILLA_GATEWAY_BOTTOM_OFFSET), VANILLA_GATEWAY_FACING);
            }
            // Returning here keeps the build loop below from running once the hub is complete.
            return;
        }

        // The first build waits for the warmup period, at least one player in the hub level, and a
        // tick that has time left.
        if (server.getTickCount() < SERVER_WARMUP_TICKS || level.players().isEmpty() || !event.hasTime()) {
            return;
        }

        // If startAt refuses (wrong dimension or height), nothing is saved and the start is
        // retried on the next qualifying tick.
        if (!data.hasStarted()) {
            BlockPos origin = SpawnHubDimension.HUB_ORIGIN;
            StartResult result = startAt(level, origin);
            if (result != StartResult.STARTED) {
                return;
            }
        }

        BlockPos origin = data.origin();
        // Clamped so that a stored index larger than PLAN skips the loop and goes straight to
        // marking completion.
        int index = Math.min(data.nextPlacement(), PLAN.size());
        // Whenever progress is at zero, including right after startAt has already done so, the
        // staging floor is rewritten and nearby players are moved onto it.
        if (index == 0) {
            prepareSafeStaging(level, origin);
            movePlayersToSafeStaging(level, origin);
        }
        int handled = 0;
        while (index < PLAN.size() && handled < BLOCKS_PER_TICK) {
            WorldSpawnHubSchematic.Placement placement = PLAN.get(index);
            BlockPos target = origin.offset(placement.x(), placement.y(), placement.z());
            // Loads the chunk synchronously before the block read and write. floorDiv maps
            // negative coordinates correctly, for example x -1 to chunk -1, where integer division
            // would give 0.
            if (!level.hasChunk(Math.floorDiv(target.getX(), 16), Math.floorDiv(target.getZ(), 16))) {
                level.getChunk(Math.floorDiv(target.getX(), 16), Math.floorDiv(target.getZ(), 16));
            }
            // Skipping equal states means a resumed or replayed batch rewrites only blocks that
            // actually differ.
            if (!level.getBlockState(target).equals(placement.state())) {
                // UPDATE_CLIENTS sends the change to clients without neighbour block updates.
                level.setBlock(target, placement.state(), Block.UPDATE_CLIENTS);
            }
            index++;
            handled++;
        }

        // Progress is saved every tick, so a restart loses at most the current tick's batch and
        // repeats it.
        data.advanceTo(index);
        if (index >= PLAN.size()) {
            data.markComplete(PLAN.size());
            // A fresh build also marks the overlay complete at its current size, so the overlay
            // loop does not start afterwards unless upgradeEnhancementsTo clears that flag.
            data.markEnhancementComplete(ENHANCEMENT_PLAN.size());
            keepSpawnAtSafeEntrance(level, origin);
            ensureSaloonSign(level, origin);
            ensureGatewaySigns(level, origin);
            ensureCoasterSign(level, origin);
            ensureFightPitsSign(level, origin);
            AnotherScape.LOGGER.info(
                    "Completed medieval world spawn hub build v{} at {} after {} restart-safe placements",
                    CURRENT_BUILD_VERSION,
                    origin,
                    PLAN.size()
            );
        }
    }

    public static int placementCount() {
        return PLAN.size();
    }

    public static int enhancementPlacementCount() {
        return ENHANCEMENT_PLAN.size();
    }

    /**
     * Null until a hub origin has been recorded.
     */
    public static BlockPos spawnPortalBottom(MinecraftServer server) {
        BlockPos origin = WorldSpawnHubSavedData.get(server).origin();
        return origin == null ? null : origin.offset(EMERALD_GATEWAY_BOTTOM_OFFSET);
    }

    /**
     * Returns an immutable copy of the saved origin, or null before the build starts.
     */
    public static BlockPos origin(MinecraftServer server) {
        BlockPos origin = WorldSpawnHubSavedData.get(server).origin();
        return origin == null ? null : origin.immutable();
    }

    public static Direction spawnPortalFacing() {
        return EMERALD_GATEWAY_FACING;
    }

    /**
     * Before the hub starts, this falls back to the arrival spot above HUB_ORIGIN. Otherwise it is
     * two blocks west of the vanilla gateway bottom. For origin (0,64,0): bottom (48,65,6),
     * arrival (46,65,6).
     */
    public static BlockPos vanillaPortalArrival(MinecraftServer server) {
        BlockPos origin = WorldSpawnHubSavedData.get(server).origin();
        if (origin == null) {
            return safeSpawn(SpawnHubDimension.HUB_ORIGIN);
        }
        return origin.offset(VANILLA_GATEWAY_BOTTOM_OFFSET).relative(VANILLA_GATEWAY_FACING, 2);
    }

    public static Direction vanillaPortalFacing() {
        return VANILLA_GATEWAY_FACING;
    }

    /**
     * Facing WEST gives a clockwise direction of NORTH, so the portal axis is Z. If a portal block
     * with that axis is at the bottom and OsrsPortalGateway reports the gateway complete, nothing
     * is touched. Otherwise the method scans a box 9 deep (-2..6 along facing), 23 wide (-11..11)
     * and 18 high (-1..16), 3,726 positions. It clears only the listed red-diamond and blackstone
     * blocks, then builds the frame.
     */
    private static void ensureEmeraldGateway(ServerLevel level, BlockPos portalBottom, Direction facing) {
        Direction right = facing.getClockWise();
        if (level.getBlockState(portalBottom).is(ModBlocks.OSRS_PORTAL.get())
                && level.getBlockState(portalBottom).getValue(OsrsPortalBlock.AXIS) == right.getAxis()
                && OsrsPortalGateway.isComplete(level, portalBottom, right.getAxis())) {
            return;
        }
        for (int depth = -2; depth <= 6; depth++) {
            BlockPos depthBase = portalBottom.relative(facing, depth);
            for (int horizontal = -11; horizontal <= 11; horizontal++) {
                for (int vertical = -1; vertical <= 16; vertical++) {
                    BlockPos position = depthBase.relative(right, horizontal).above(vertical);
                    BlockState current = level.getBlockState(position);
                    if (current.is(OsrsGeneratedContent.RED_DIAMOND_BLOCK.get())
                            || current.is(ModBlocks.RED_DIAMOND_PORTAL.get())
                            || current.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                            || current.is(Blocks.CHISELED_POLISHED_BLACKSTONE)
                            || current.is(Blocks.SOUL_LANTERN)) {
                        level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // UPDATE_KNOWN_SHAPE skips neighbour shape updates, so portal blocks set before the rest
        // of the frame are not reshaped during the build.
        OsrsPortalGateway.buildFrame((position, state) ->
                level.setBlock(position, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE), portalBottom, facing);
        AnotherScape.LOGGER.info("Replaced the spawn Red Diamond gateway with the Emerald OSRS portal at {}", portalBottom);
    }

    private static void ensureVanillaGateway(ServerLevel level, BlockPos portalBottom, Direction facing) {
        // Rebuilds only when VanillaWorldGateway reports the frame incomplete at this bottom and
        // facing.
        if (VanillaWorldGateway.isComplete(level, portalBottom, facing)) {
            return;
        }
        VanillaWorldGateway.buildFrame((position, state) ->
                level.setBlock(position, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE), portalBottom, facing);
        AnotherScape.LOGGER.info("Built the Spawn Hub vanilla-world portal at {}", portalBottom);
    }

    /**
     * Uses HUB_ORIGIN when the hub has not started, so new players still get a spawn position. The
     * player is dismounted, the arrival platform is ensured before the teleport, and the player
     * faces yaw 180 (north). Zeroing velocity stops leftover momentum from carrying the player off
     * the landing spot.
     */
    public static void placeFreshPlayerAtEntrance(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        BlockPos origin = WorldSpawnHubSavedData.get(server).origin();
        origin = origin == null ? SpawnHubDimension.HUB_ORIGIN : origin;
        ServerLevel spawnLevel = server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
        if (spawnLevel == null) {
            return;
        }

        BlockPos safe = safeSpawn(origin);
        player.stopRiding();
        SpawnHubDimension.ensureArrivalPlatform(spawnLevel);
        player.teleportTo(spawnLevel, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, 180.0F, 0.0F);
        player.setDeltaMovement(0.0, 0.0, 0.0);
    }

    private static void applyEnhancementOverlay(
            ServerLevel level,
            WorldSpawnHubSavedData data,
            boolean hasTime
    ) {
        // Read before the upgrade call so the log shows the version being replaced.
        int previousVersion = data.enhancementVersion();
        if (data.upgradeEnhancementsTo(CURRENT_ENHANCEMENT_VERSION)) {
            AnotherScape.LOGGER.info(
                    "Starting world-spawn decoration overlay v{} at {} (previous v{}, {} placements)",
                    CURRENT_ENHANCEMENT_VERSION,
                    data.origin(),
                    previousVersion,
                    ENHANCEMENT_PLAN.size()
            );
        }
        // Nothing is written after the overlay is complete, on ticks without time left, or before
        // an origin exists.
        if (data.enhancementComplete() || !hasTime || data.origin() == null) {
            return;
        }

        BlockPos origin = data.origin();
        // Same resumable batching as the main build, but capped at ENHANCEMENTS_PER_TICK and saved
        // through the enhancement index.
        int index = Math.min(data.nextEnhancement(), ENHANCEMENT_PLAN.size());
        int handled = 0;
        while (index < ENHANCEMENT_PLAN.size() && handled < ENHANCEMENTS_PER_TICK) {
            WorldSpawnHubSchematic.Placement placement = ENHANCEMENT_PLAN.get(index);
            BlockPos target = origin.offset(placement.x(), placement.y(), placement.z());
            if (!level.hasChunk(Math.floorDiv(target.getX(), 16), Math.floorDiv(target.getZ(), 16))) {
                level.getChunk(Math.floorDiv(target.getX(), 16), Math.floorDiv(target.getZ(), 16));
            }
            BlockState current = level.getBlockState(target);
            // A differing block is overwritten only when mayApplyEnhancement allows it, so
            // decorations never replace whatever a player has placed in a protected spot.
            if (!current.equals(placement.state()) && mayApplyEnhancement(current, placement.state())) {
                level.setBlock(target, placement.state(), Block.UPDATE_CLIENTS);
            }
            index++;
            handled++;
        }

        data.advanceEnhancementTo(index);
        if (index >= ENHANCEMENT_PLAN.size()) {
            data.markEnhancementComplete(ENHANCEMENT_PLAN.size());
            AnotherScape.LOGGER.info(
                    "Completed world-spawn decoration overlay v{} at {} after {} placements",
                    CURRENT_ENHANCEMENT_VERSION,
                    origin,
                    ENHANCEMENT_PLAN.size()
            );
        }
    }

    /**
     * Runs only after the overlay is complete.
     */
    private static void applyRunecraftingDungeon(
            ServerLevel level,
            WorldSpawnHubSavedData data,
            boolean hasTime
    ) {
        int previousVersion = data.runecraftingDungeonVersion();
        if (data.upgradeRunecraftingDungeonTo(CURRENT_RUNECRAFTING_DUNGEON_VERSION)) {
            AnotherScape.LOGGER.info(
                    "Scheduling world-spawn Runecrafting Dungeon v{} at {} (previous v{})",
                    CURRENT_RUNECRAFTING_DUNGEON_VERSION,
                    data.origin(),
                    previousVersion
            );
        }
        // Until the queue's callback marks completion, this reaches queueSystem on every
        // qualifying tick. Its return value is used only for the start log.
        if (data.runecraftingDungeonComplete() || !data.enhancementComplete() || !hasTime || data.origin() == null) {
            return;
        }

        OsrsArenaSchematic schematic = OsrsArenaSchematic.RUNECRAFTING_DUNGEON;
        // Centred one block below the spawn position, that is origin offset (0,0,34).
        BlockPos dungeonOrigin = runecraftingDungeonOrigin(data.origin());
        // If the schematic does not fit, nothing is queued and the check repeats on later ticks.
        if (!schematic.fits(level, dungeonOrigin) || !loadSchematicFootprint(level, dungeonOrigin, schematic)) {
            return;
        }
        // The callback records completion and re-asserts the spawn point, since the dungeon is
        // built beneath it.
        boolean queued = SchematicPlacementQueue.queueSystem(level, dungeonOrigin, schematic, () -> {
            data.markRunecraftingDungeonComplete();
            keepSpawnAtSafeEntrance(level, data.origin());
            AnotherScape.LOGGER.info(
                    "Completed world-spawn Runecrafting Dungeon v{} beneath spawn at {}",
                    CURRENT_RUNECRAFTING_DUNGEON_VERSION,
                    dungeonOrigin
            );
        });
        if (queued) {
            AnotherScape.LOGGER.info("Started restart-safe world-spawn Runecrafting Dungeon at {}", dungeonOrigin);
        }
    }

    /**
     * Leaves and shroomlight may replace only air, leaves or shroomlight. The listed gentle
     * decorations may replace only air. Any other planned block always overwrites. For example, a
     * planned lantern over stone is refused, while planned stone over a lantern is allowed.
     */
    private static boolean mayApplyEnhancement(BlockState current, BlockState planned) {
        if (planned.is(BlockTags.LEAVES) || planned.is(Blocks.SHROOMLIGHT)) {
            return current.isAir() || current.is(BlockTags.LEAVES) || current.is(Blocks.SHROOMLIGHT);
        }
        boolean gentleDecoration = planned.is(Blocks.LANTERN)
                || planned.is(ModBlocks.COSMIC_ORB.get())
                || planned.is(Blocks.SOUL_LANTERN)
                || planned.is(Blocks.DARK_OAK_FENCE)
                || planned.is(Blocks.OAK_FENCE)
                || planned.is(Blocks.LILY_PAD)
                || planned.is(Blocks.SUGAR_CANE)
                || planned.is(Blocks.POTTED_FERN)
                || planned.is(Blocks.POTTED_DANDELION)
                || planned.is(Blocks.POTTED_POPPY)
                || planned.is(Blocks.CHERRY_LOG)
                || planned.is(Blocks.CHERRY_WOOD)
                || planned.is(Blocks.BARREL)
                || planned.is(Blocks.CRAFTING_TABLE)
                || planned.is(Blocks.BOOKSHELF)
                || planned.is(Blocks.RED_CARPET)
                || planned.is(Blocks.BLUE_CARPET)
                || planned.is(Blocks.GREEN_CARPET)
                || planned.is(Blocks.YELLOW_CARPET)
                || planned.is(Blocks.CYAN_CARPET);
        return !gentleDecoration || current.isAir();
    }

    /**
     * Checks run in this order: dimension, then whether the hub has already started, then the
     * height window. With build limits -64 and 320, the accepted origin y is -60 to 247. The
     * origin is saved before staging, so a later tick resumes from index zero.
     */
    public static StartResult startAt(ServerLevel level, BlockPos origin) {
        if (!level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            return StartResult.WRONG_DIMENSION;
        }
        WorldSpawnHubSavedData data = WorldSpawnHubSavedData.get(level.getServer());
        if (data.hasStarted()) {
            return StartResult.ALREADY_STARTED;
        }
        if (origin.getY() - 4 < level.getMinBuildHeight()
                || origin.getY() + 72 >= level.getMaxBuildHeight()) {
            return StartResult.HEIGHT_BLOCKED;
        }

        data.start(origin);
        prepareSafeStaging(level, origin);
        movePlayersToSafeStaging(level, origin);
        AnotherScape.LOGGER.info(
                "Started restart-safe world spawn hub build v{} at {} ({} placements, {} per tick)",
                CURRENT_BUILD_VERSION,
                origin,
                PLAN.size(),
                BLOCKS_PER_TICK
        );
        return StartResult.STARTED;
    }

    public enum StartResult {
        STARTED,
        ALREADY_STARTED,
        WRONG_DIMENSION,
        HEIGHT_BLOCKED,
        /**
         * CHUNKS_NOT_READY is declared but never returned by startAt.
         */
        CHUNKS_NOT_READY
    }

    /**
     * Loads every chunk covering the schematic's width and length centred on the origin. For width
     * 31 the radius is 15, so origin x 0 spans chunks floorDiv(-15,16) = -1 through 0.
     */
    private static boolean loadSchematicFootprint(
            ServerLevel level,
            BlockPos origin,
            OsrsArenaSchematic schematic
    ) {
        int radiusX = (schematic.width() - 1) / 2;
        int radiusZ = (schematic.length() - 1) / 2;
        int minChunkX = Math.floorDiv(origin.getX() - radiusX, 16);
        int maxChunkX = Math.floorDiv(origin.getX() + radiusX, 16);
        int minChunkZ = Math.floorDiv(origin.getZ() - radiusZ, 16);
        int maxChunkZ = Math.floorDiv(origin.getZ() + radiusZ, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    level.getChunk(chunkX, chunkZ);
                }
            }
        }
        return true;
    }

    /**
     * Lays a 7×7 floor at origin offset z 30..36, using roadState with the plan's own coordinates
     * (x, 33+z) so it matches the road the build will place. Six blocks of air are cleared above
     * each floor tile.
     */
    private static void prepareSafeStaging(ServerLevel level, BlockPos origin) {
        BlockPos safeFloor = origin.offset(0, 0, 33);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                BlockPos floor = safeFloor.offset(x, 0, z);
                level.setBlock(
                        floor,
                        WorldSpawnHubSchematic.roadState(x, 33 + z),
                        Block.UPDATE_CLIENTS
                );
                for (int y = 1; y <= 6; y++) {
                    BlockPos air = floor.above(y);
                    if (!level.getBlockState(air).isAir()) {
                        level.setBlock(air, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /**
     * Only horizontal distance from the origin's block centre counts, so a player 85 blocks away
     * at any height is moved. The teleport stays in the same level.
     */
    private static void movePlayersToSafeStaging(ServerLevel level, BlockPos origin) {
        BlockPos safe = safeSpawn(origin);
        double constructionRadius = 85.0D;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - (origin.getX() + 0.5D);
            double dz = player.getZ() - (origin.getZ() + 0.5D);
            if ((dx * dx + dz * dz) <= constructionRadius * constructionRadius) {
                player.teleportTo(safe.getX() + 0.5D, safe.getY(), safe.getZ() + 0.5D);
            }
        }
    }

    /**
     * The spawn is rewritten only when it differs, with angle 180, and only in the hub dimension.
     */
    private static void keepSpawnAtSafeEntrance(ServerLevel level, BlockPos origin) {
        if (origin == null || !level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            return;
        }
        BlockPos safe = safeSpawn(origin);
        if (!level.getSharedSpawnPos().equals(safe)) {
            level.setDefaultSpawnPos(safe, 180.0F);
        }
    }

    private static void ensureSaloonSign(ServerLevel level, BlockPos origin) {
        if (origin == null) {
            return;
        }
        BlockPos signPos = origin.offset(24, 9, 13);
        if (!level.hasChunk(Math.floorDiv(signPos.getX(), 16), Math.floorDiv(signPos.getZ(), 16))) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(signPos);
        if (!(blockEntity instanceof SignBlockEntity sign)) {
            return;
        }

        Component label = Component.literal("SALOON");
        boolean changed = false;
        for (boolean front : new boolean[] {true, false}) {
            SignText current = sign.getText(front);
            if (!"SALOON".equals(current.getMessage(1, false).getString())
                    || current.getColor() != DyeColor.YELLOW
                    || !current.hasGlowingText()) {
                sign.setText(current.setMessage(1, label).setColor(DyeColor.YELLOW).setHasGlowingText(true), front);
                changed = true;
            }
        }
        // setChanged marks the sign for saving, and sendBlockUpdated pushes the new text to
        // clients.
        if (changed) {
            sign.setChanged();
            BlockState state = level.getBlockState(signPos);
            level.sendBlockUpdated(signPos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    private static void ensureGatewaySigns(ServerLevel level, BlockPos origin) {
        if (origin == null) {
            return;
        }
        // The lime sign stands beside the emerald gateway and the yellow one beside the vanilla
        // gateway.
        ensureGatewaySign(level, origin.offset(EMERALD_GATEWAY_SIGN_OFFSET), "TRAVEL TO", "OSRS WORLD", DyeColor.LIME);
        ensureGatewaySign(level, origin.offset(VANILLA_GATEWAY_SIGN_OFFSET), "TRAVEL TO", "VANILLA WORLD", DyeColor.YELLOW);
    }

    /**
     * Like the saloon sign, but all four lines on both sides are forced, in glowing lime.
     */
    private static void ensureCoasterSign(ServerLevel level, BlockPos origin) {
        if (origin == null) {
            return;
        }
        BlockPos signPos = origin.offset(COASTER_SIGN_OFFSET);
        if (!level.hasChunk(Math.floorDiv(signPos.getX(), 16), Math.floorDiv(signPos.getZ(), 16))) {
            return;
        }
        if (!(level.getBlockEntity(signPos) instanceof SignBlockEntity sign)) {
            return;
        }
        boolean changed = false;
        for (boolean front : new boolean[] {true, false}) {
            SignText current = sign.getText(front);
            if (!"GIELINOR".equals(current.getMessage(0, false).getString())
                    || !"EXPRESS".equals(current.getMessage(1, false).getString())
                    || !"Board cart".equals(current.getMessage(2, false).getString())
                    || !"Press button".equals(current.getMessage(3, false).getString())
                    || current.getColor() != DyeColor.LIME
                    || !current.hasGlowingText()) {
                sign.setText(current
                        .setMessage(0, Component.literal("GIELINOR"))
                        .setMessage(1, Component.literal("EXPRESS"))
                        .setMessage(2, Component.literal("Board cart"))
                        .setMessage(3, Component.literal("Press button"))
                        .setColor(DyeColor.LIME)
                        .setHasGlowingText(true), front);
                changed = true;
            }
        }
        if (changed) {
            sign.setChanged();
            BlockState state = level.getBlockState(signPos);
            level.sendBlockUpdated(signPos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    private static void ensureFightPitsSign(ServerLevel level, BlockPos origin) {
        if (origin == null) {
            return;
        }
        BlockPos signPos = origin.offset(61, 2, -4);
        if (!level.hasChunk(Math.floorDiv(signPos.getX(), 16), Math.floorDiv(signPos.getZ(), 16))) {
            return;
        }
        if (!(level.getBlockEntity(signPos) instanceof SignBlockEntity sign)) {
            return;
        }
        SignText current = sign.getText(true);
        if ("Fight Pits".equals(current.getMessage(0, false).getString())
                && "/duel".equals(current.getMessage(1, false).getString())
                && "for 1v1s".equals(current.getMessage(2, false).getString())
                && current.getColor() == DyeColor.BLACK
                && current.hasGlowingText()) {
            return;
        }
        sign.setText(current
                .setMessage(0, Component.literal("Fight Pits"))
                .setMessage(1, Component.literal("/duel"))
                .setMessage(2, Component.literal("for 1v1s"))
                .setMessage(3, Component.empty())
                .setColor(DyeColor.BLACK)
                .setHasGlowingText(true), true);
        sign.setChanged();
        BlockState state = level.getBlockState(signPos);
        level.sendBlockUpdated(signPos, state, state, Block.UPDATE_CLIENTS);
    }

    private static void ensureGatewaySign(
            ServerLevel level,
            BlockPos signPos,
            String heading,
            String destination,
            DyeColor color
    ) {
        if (!level.hasChunk(Math.floorDiv(signPos.getX(), 16), Math.floorDiv(signPos.getZ(), 16))) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(signPos);
        if (!(blockEntity instanceof SignBlockEntity sign)) {
            return;
        }
        boolean changed = false;
        for (boolean front : new boolean[] {true, false}) {
            SignText current = sign.getText(front);
            if (!heading.equals(current.getMessage(0, false).getString())
                    || !destination.equals(current.getMessage(1, false).getString())
                    || current.getColor() != color
                    || !current.hasGlowingText()) {
                sign.setText(current
                        .setMessage(0, Component.literal(heading))
                        .setMessage(1, Component.literal(destination))
                        .setColor(color)
                        .setHasGlowingText(true), front);
                changed = true;
            }
        }
        if (changed) {
            sign.setChanged();
            BlockState state = level.getBlockState(signPos);
            level.sendBlockUpdated(signPos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * For origin (0,64,0) this gives (0,65,34), one block above the middle row of the staging
     * floor.
     */
    public static BlockPos safeSpawn(BlockPos origin) {
        return origin.offset(0, 1, 34);
    }

    /**
     * One block below the spawn position, at the staging floor's level, for example (0,64,34).
     */
    static BlockPos runecraftingDungeonOrigin(BlockPos origin) {
        return safeSpawn(origin).below();
    }
}
