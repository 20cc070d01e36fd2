/*
 * Holds the dimension keys for the OSRS world, the echo boss rooms and five group-raid instances,
 * and handles NeoForge events that apply rules inside the OSRS world. Duplicate NPCs are dropped
 * as they join, fall events are cancelled and weak jumps are raised. Every tenth tick each
 * eligible player is checked against map coverage and a height band, and is sent back to the
 * arrival point when outside it. ensureEndpoint builds that arrival point: a floor pad and portal
 * frame at the tutorial start tile. It runs at server start, which then begins map preparation,
 * and on each boundary return. Server stop clears per-server map state.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.quest.QuestData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class OsrsMapDimension {
    public static final ResourceKey<Level> OSRS_LEVEL = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_world")
    );
    public static final ResourceKey<Level> ECHO_BOSS_LEVEL = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("anotherscape", "echo_boss_rooms")
    );
    public static final List<ResourceKey<Level>> GROUP_RAID_LEVELS = List.of(
        dimensionKey("raid_instance_1"),
        dimensionKey("raid_instance_2"),
        dimensionKey("raid_instance_3"),
        dimensionKey("raid_instance_4"),
        dimensionKey("raid_instance_5")
    );
    public static final Direction PORTAL_FACING = Direction.NORTH;
    public static final int TUTORIAL_START_OSRS_X = 3094;
    public static final int TUTORIAL_START_OSRS_Y = 3107;
    /**
     * The portal centre is the tutorial start tile converted to block coordinates by OsrsMapData,
     * so the endpoint always sits on that tile.
     */
    private static final int PORTAL_X = OsrsMapData.minecraftCenterX(TUTORIAL_START_OSRS_X);
    private static final int PORTAL_Z = OsrsMapData.minecraftCenterZ(TUTORIAL_START_OSRS_Y);
    private static final int ENDPOINT_CLEAR_RADIUS = 2;
    private static final int LEGACY_DOME_RADIUS = 10;
    private static final int LEGACY_DOME_WALL_HEIGHT = 5;
    private static final int LEGACY_DOME_ROOF_OFFSET = LEGACY_DOME_WALL_HEIGHT + 1;
    /**
     * The boundary check runs only on ticks where tickCount is a multiple of this value.
     */
    private static final int BOUNDARY_CHECK_INTERVAL_TICKS = 10;
    private static final int CAVE_EDGE_TOLERANCE_TILES = 1;
    /**
     * Surface players below this Y are outside the allowed band unless isWithinSurfaceHeight
     * allows them as underwater. Cave players must stay within CAVE_MINIMUM_Y..CAVE_MAXIMUM_Y
     * inclusive.
     */
    private static final int SURFACE_MINIMUM_Y = 34;
    private static final int CAVE_MINIMUM_Y = -48;
    private static final int CAVE_MAXIMUM_Y = 51;
    // Minimum upward velocity applied to jumps in the OSRS world.
    private static final double OSRS_JUMP_VELOCITY = 0.55D;
    private OsrsMapDimension() {
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("anotherscape", path));
    }

    public static boolean isGroupRaidWorld(ResourceKey<Level> dimension) {
        return GROUP_RAID_LEVELS.contains(dimension);
    }

    public static boolean isCacheWorld(ResourceKey<Level> dimension) {
        return OSRS_LEVEL.equals(dimension)
            || ECHO_BOSS_LEVEL.equals(dimension)
            || isGroupRaidWorld(dimension);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Acts only server-side in the OSRS level for OsrsNpcEntity instances that
        // OsrsMapNpcPlacements reports as already having a living duplicate. It cancels the join
        // and discards the new entity, so the existing one stays.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !level.dimension().equals(OSRS_LEVEL)
            || !(event.getEntity() instanceof OsrsNpcEntity npc)
            || !OsrsMapNpcPlacements.hasLivingDuplicate(level, npc)) {
            return;
        }

        event.setCanceled(true);
        npc.discard();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player && player.level().dimension().equals(OSRS_LEVEL)) {
            event.setCanceled(true);
        }
    }

    /** Raises jumps in the OSRS world to at least the OSRS jump velocity. */
    @SubscribeEvent
    public static void onPlayerJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof Player player)
            || !player.level().dimension().equals(OSRS_LEVEL)) {
            return;
        }

        Vec3 velocity = player.getDeltaMovement();
        // Math.max leaves any stronger jump unchanged, such as one with a jump boost, and only
        // lifts weaker ones up to 0.55.
        player.setDeltaMovement(velocity.x, Math.max(velocity.y, OSRS_JUMP_VELOCITY), velocity.z);
    }

    /**
     * Ground Y is the plane-0 surface height of the portal tile plus one, so bottom is the first
     * block above the floor. If the floor below is still air, the chunk is materialized first. The
     * legacy dome check always runs, but the pad is rebuilt only when the gateway frame is
     * incomplete.
     */
    public static BlockPos ensureEndpoint(ServerLevel level) {
        OsrsMapData mapData = OsrsMapData.forServer(level.getServer());
        int groundY = mapData.surfaceY(0, OsrsMapData.osrsX(PORTAL_X), OsrsMapData.osrsY(PORTAL_Z)) + 1;
        BlockPos bottom = new BlockPos(PORTAL_X, groundY, PORTAL_Z);
        // Loads the chunk before any block state is read or written.
        level.getChunkAt(bottom);
        if (level.getBlockState(bottom.below()).isAir()) {
            OsrsMapChunkMaterializer.materializeChunk(level, level.getChunkAt(bottom).getPos());
        }

        Direction axis = PORTAL_FACING.getClockWise();
        removeLegacyEndpointDome(level, bottom, axis);
        if (OsrsPortalGateway.isComplete(level, bottom, axis.getAxis())) {
            return bottom;
        }

        // A radius of 2 gives offsets -2..2, a 5x5 pad. The 16 edge cells, where either offset is
        // ±2, become emerald blocks, and the 9 inner cells become stone bricks.
        for (int forward = -ENDPOINT_CLEAR_RADIUS; forward <= ENDPOINT_CLEAR_RADIUS; forward++) {
            for (int side = -ENDPOINT_CLEAR_RADIUS; side <= ENDPOINT_CLEAR_RADIUS; side++) {
                BlockPos floor = bottom.below().relative(PORTAL_FACING, forward).relative(axis, side);
                boolean margin = Math.abs(side) == ENDPOINT_CLEAR_RADIUS || Math.abs(forward) == ENDPOINT_CLEAR_RADIUS;
                level.setBlock(floor, margin ? Blocks.EMERALD_BLOCK.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState(), 3);
                // Heights 0..5 clear floor.above(1) through floor.above(6), six air blocks over
                // each pad cell, so the frame and standing space are unobstructed.
                for (int height = 0; height <= 5; height++) {
                    level.setBlock(floor.above(height + 1), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // The frame is placed with UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE, which leaves out
        // neighbour notifications, unlike the flag 3 used for the pad.
        OsrsPortalGateway.buildFrame(
            (position, state) -> level.setBlock(position, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE),
            bottom,
            PORTAL_FACING
        );
        return bottom;
    }

    /** Removes a leftover glass dome around the endpoint when enough of its roof and walls are still present. */
    private static void removeLegacyEndpointDome(ServerLevel level, BlockPos bottom, Direction axis) {
        int diameter = LEGACY_DOME_RADIUS * 2 + 1;
        int roofExpected = diameter * diameter;
        int wallExpected = (diameter * 4 - 4) * LEGACY_DOME_WALL_HEIGHT;
        int roofActual = 0;
        int wallActual = 0;
        for (int forward = -LEGACY_DOME_RADIUS; forward <= LEGACY_DOME_RADIUS; forward++) {
            for (int side = -LEGACY_DOME_RADIUS; side <= LEGACY_DOME_RADIUS; side++) {
                BlockPos floor = bottom.below().relative(PORTAL_FACING, forward).relative(axis, side);
                if (level.getBlockState(floor.above(LEGACY_DOME_ROOF_OFFSET)).is(Blocks.GLASS)) {
                    roofActual++;
                }
                if (Math.abs(side) == LEGACY_DOME_RADIUS || Math.abs(forward) == LEGACY_DOME_RADIUS) {
                    for (int height = 1; height <= LEGACY_DOME_WALL_HEIGHT; height++) {
                        if (level.getBlockState(floor.above(height)).is(Blocks.GLASS)) {
                            wallActual++;
                        }
                    }
                }
            }
        }
        // Both thresholds use integer multiplication: 110 roof blocks gives 440 < 441 and skips
        // removal, while 111 gives 444 and passes.
        if (roofActual * 4 < roofExpected || wallActual * 10 < wallExpected) {
            return;
        }

        int removed = 0;
        for (int forward = -LEGACY_DOME_RADIUS; forward <= LEGACY_DOME_RADIUS; forward++) {
            for (int side = -LEGACY_DOME_RADIUS; side <= LEGACY_DOME_RADIUS; side++) {
                BlockPos floor = bottom.below().relative(PORTAL_FACING, forward).relative(axis, side);
                boolean wall = Math.abs(side) == LEGACY_DOME_RADIUS || Math.abs(forward) == LEGACY_DOME_RADIUS;
                if (wall) {
                    for (int height = 1; height <= LEGACY_DOME_WALL_HEIGHT; height++) {
                        BlockPos position = floor.above(height);
                        if (level.getBlockState(position).is(Blocks.GLASS)) {
                            level.setBlock(position, Blocks.AIR.defaultBlockState(), 3);
                            removed++;
                        }
                    }
                }
                BlockPos roof = floor.above(LEGACY_DOME_ROOF_OFFSET);
                if (level.getBlockState(roof).is(Blocks.GLASS)) {
                    level.setBlock(roof, Blocks.AIR.defaultBlockState(), 3);
                    removed++;
                }
            }
        }
        // The doorway is the wall cell 10 blocks north of bottom, at bottom's height and one
        // above, which covers both halves of a door.
        BlockPos doorway = bottom.relative(PORTAL_FACING, LEGACY_DOME_RADIUS);
        for (int height = 0; height <= 1; height++) {
            BlockPos position = doorway.above(height);
            if (level.getBlockState(position).is(Blocks.OAK_DOOR)) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), 3);
                removed++;
            }
        }
        AnotherScape.LOGGER.info("Removed legacy OSRS emerald-portal dome at {} ({} blocks)", bottom, removed);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Skips client players, players in other dimensions, players with a raid assignment and
        // active boss participants, so their own areas are never subject to this boundary.
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !player.serverLevel().dimension().equals(OSRS_LEVEL)
            || RaidDimension.hasRaidAssignment(player)
            || EmeraldBossDistrict.isActiveBossParticipant(player)) {
            return;
        }

        if (player.tickCount % BOUNDARY_CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        // Quest and diary progress for entering the OSRS world is recorded on every check that
        // gets past the filters, not just once.
        QuestData.record(player, "enter_osrs_world", 1);
        DiaryData.record(player, "enter_osrs_world", 1L);
        ServerLevel level = player.serverLevel();
        OsrsMapData mapData = OsrsMapData.forServer(level.getServer());
        int osrsX = OsrsMapData.osrsX(player.getBlockX());
        int osrsY = OsrsMapData.osrsY(player.getBlockZ());
        boolean surfaceCoordinate = mapData.isSurfaceMapCoordinate(osrsX, osrsY);
        boolean inside;
        boolean withinHeight;
        if (surfaceCoordinate) {
            // Regions are 64-tile squares; for example osrsX 3222 and osrsY 3218 give region (50,
            // 50). floorDiv keeps negative coordinates in the lower region, so -1 maps to -1.
            inside = mapData.region(Math.floorDiv(osrsX, 64), Math.floorDiv(osrsY, 64)).isPresent();
            // Underwater terrain readiness is checked only when the player is below the surface
            // minimum, because isWithinSurfaceHeight needs it only then.
            boolean underwaterTerrainReady = player.getY() < SURFACE_MINIMUM_Y
                && OsrsMapChunkMaterializer.isUnderwaterTerrainReady(level, new ChunkPos(player.blockPosition()));
            withinHeight = isWithinSurfaceHeight(mapData, osrsX, osrsY, player.getY(), underwaterTerrainReady);
        } else {
            // Cave coordinates count as inside when they are underground coordinates with a
            // playable tile within one tile, which tolerates standing just past a cave edge.
            inside = mapData.isUndergroundMapCoordinate(osrsX, osrsY)
                && mapData.hasPlayableMapTileNear(osrsX, osrsY, CAVE_EDGE_TOLERANCE_TILES);
            withinHeight = player.getY() >= CAVE_MINIMUM_Y && player.getY() <= CAVE_MAXIMUM_Y;
        }
        if (inside && withinHeight) {
            return;
        }

        // The return spot is two blocks north of the portal bottom, over the pad's emerald edge
        // row. The player is centred on the block, faces north with zero pitch and has all
        // velocity cleared.
        BlockPos spawn = ensureEndpoint(level).relative(PORTAL_FACING, ENDPOINT_CLEAR_RADIUS);
        player.teleportTo(level, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, PORTAL_FACING.toYRot(), 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.displayClientMessage(Component.literal("You left the OSRS map boundary and were returned to spawn.").withStyle(ChatFormatting.YELLOW), true);
    }

    /** Surface players must stay at or above the surface minimum, unless over surface water with ready underwater terrain. */
    static boolean isWithinSurfaceHeight(OsrsMapData mapData, int osrsX, int osrsY, double y, boolean underwaterTerrainReady) {
        if (y >= SURFACE_MINIMUM_Y) {
            return true;
        }
        if (!underwaterTerrainReady || y < 13.0D || y >= SURFACE_MINIMUM_Y) {
            return false;
        }

        return OsrsUnderwaterTerrain.isSurfaceWater(mapData, 0, osrsX, osrsY);
    }

    @SubscribeEvent public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel level = event.getServer().getLevel(OSRS_LEVEL);
        if (level == null) {
            AnotherScape.LOGGER.error("OSRS world dimension is missing: {}", OSRS_LEVEL.location());
            return;
        }

        // The endpoint is built and map preparation started only when map data reports loaded
        // world data; otherwise anchor stays null and is logged as such.
        boolean mapLoaded = OsrsMapData.forServer(event.getServer()).hasWorldData();
        BlockPos anchor = mapLoaded ? ensureEndpoint(level) : null;
        if (anchor != null) {
            OsrsMapPreparation.start(level, level.getChunkAt(anchor).getPos());
        }
        OsrsMapData mapData = OsrsMapData.forServer(event.getServer());
        // Tile 3222, 3218 on plane 0 is looked up only for the startup log and is logged as null
        // when absent.
        OsrsMapData.Tile sharedWorkerTile = mapData.tileAt(0, 3222, 3218).orElse(null);
        AnotherScape.LOGGER.info("OSRS world dimension ready={} key={} horizontalScale={} endpoint={} originTile={} originSurfaceY={}",
            mapLoaded, OSRS_LEVEL.location(), 3, anchor,
            sharedWorkerTile, sharedWorkerTile == null ? null : mapData.surfaceY(sharedWorkerTile));

        // Missing echo boss and raid dimensions are only logged as errors; startup continues.
        if (event.getServer().getLevel(ECHO_BOSS_LEVEL) == null) {
            AnotherScape.LOGGER.error("Dedicated Echo boss dimension is missing: {}", ECHO_BOSS_LEVEL.location());
        }
        for (ResourceKey<Level> raidLevel : GROUP_RAID_LEVELS) {
            if (event.getServer().getLevel(raidLevel) == null) {
                AnotherScape.LOGGER.error("Dedicated group-raid instance dimension is missing: {}", raidLevel.location());
            }
        }
    }

    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) {
        // Clears per-server caches from the materializer, preparation, NPC placements, fishing
        // spots and map data when the server stops.
        OsrsMapChunkMaterializer.clear(event.getServer());
        OsrsMapPreparation.clear(event.getServer());
        OsrsMapNpcPlacements.clear(event.getServer());
        OsrsMapFishingSpots.clear(event.getServer());
        OsrsMapData.clear(event.getServer());
    }
}
