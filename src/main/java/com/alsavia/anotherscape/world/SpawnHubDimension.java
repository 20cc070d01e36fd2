/*
 * Keeps the spawn hub dimension limited to allowed mobs, sends players there and keeps its arrival
 * area usable. Mob control has three layers: every spawn placement check fails, joining mobs are
 * cancelled unless allowed or tagged as creative spawn-egg mobs, and a sweep every 20 ticks
 * discards any stray that is not allowed. Respawns without a valid personal spawn, the /spawn
 * command and logins outside the dome all land at WorldSpawnHub.safeSpawn(HUB_ORIGIN). Each of
 * these paths calls ensureArrivalPlatform first, so the floor and headroom exist before the player
 * arrives.
 */
package com.alsavia.anotherscape.world;

import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.escape.EscapeCrystalEvents;
import com.alsavia.anotherscape.random.RandomEventSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dedicated spawn hub dimension: keeps stray mobs out, provides the /spawn
 * command and sends players without a personal spawn to the hub.
 */
public final class SpawnHubDimension {

    public static final ResourceKey<Level> SPAWN_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "spawn_hub"));
    public static final BlockPos HUB_ORIGIN = new BlockPos(0, 64, 0);
    /**
     * Mobs carrying this tag are exempt from both the join check and the sweep.
     */
    static final String AUTHORED_RESIDENT_TAG = "anotherscape.spawn_hub_population";
    private static final String CREATIVE_SPAWN_EGG_TAG = "anotherscape.spawn_hub_creative_spawn_egg";
    /**
     * Radius in blocks within which a creative player must stand for a spawn-egg mob to be kept.
     */
    private static final double CREATIVE_SPAWN_EGG_REACH = 8.0D;
    /**
     * At 20 ticks per second the stray sweep runs about once per second.
     */
    private static final int MOB_SWEEP_INTERVAL_TICKS = 20;

    private SpawnHubDimension() {}

    @SubscribeEvent
    public static void onMobSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        // Every placement check in the hub fails, so no mob that goes through this check spawns
        // here.
        if (event.getLevel().getLevel().dimension().equals(SPAWN_LEVEL)) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    /**
     * Highest priority lets this handler decide before lower-priority listeners see the mob.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(SPAWN_LEVEL)
                || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Allowed NPCs and mobs that already carry a tag pass untouched.
        if (isAllowedHubMob(mob)) return;
        if (allowsCreativeSpawnEgg(
                mob.getSpawnType(), isAnotherScapeMob(mob), hasNearbyCreativePlayer(level, mob))) {
            // The tag keeps the mob allowed in later checks, including the tick sweep.
            mob.addTag(CREATIVE_SPAWN_EGG_TAG);
        } else {
            // Deny the mob before it joins; the tick sweep removes any that get past this event.
            event.setCanceled(true);
        }
    }

    /**
     * Allows pets and random-event NPCs of the mod's NPC type, plus any mob tagged as a resident
     * or a creative egg spawn.
     */
    private static boolean isAllowedHubMob(Mob mob) {
        return mob instanceof OsrsNpcEntity npc && (npc.isPlayerPet()
                || RandomEventSystem.isRandomEvent(npc))
                || mob.getTags().contains(AUTHORED_RESIDENT_TAG)
                || mob.getTags().contains(CREATIVE_SPAWN_EGG_TAG);
    }

    private static boolean isAnotherScapeMob(Mob mob) {
        // Reads the entity type's registry id: a mod mob has namespace anotherscape, a vanilla one
        // has minecraft.
        var typeId = mob.getType().builtInRegistryHolder().key().location();
        return "anotherscape".equals(typeId.getNamespace());
    }

    private static boolean hasNearbyCreativePlayer(ServerLevel level, Mob mob) {
        // The predicate matches only creative server players, so survival players within reach do
        // not count.
        return level.getNearestPlayer(mob.getX(), mob.getY(), mob.getZ(),
                CREATIVE_SPAWN_EGG_REACH,
                candidate -> candidate instanceof ServerPlayer player && player.isCreative()) != null;
    }

    /**
     * All three conditions must hold. A vanilla cow hatched from an egg next to a creative player
     * is still rejected, because its namespace is not anotherscape.
     */
    static boolean allowsCreativeSpawnEgg(MobSpawnType spawnType,
                                          boolean anotherScapeMob,
                                          boolean creativePlayerNearby) {
        return spawnType == MobSpawnType.SPAWN_EGG && anotherScapeMob && creativePlayerNearby;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // At tick count 40 the sweep runs; at 41 through 59 it does nothing.
        if (event.getServer().getTickCount() % MOB_SWEEP_INTERVAL_TICKS != 0) return;
        ServerLevel level = event.getServer().getLevel(SPAWN_LEVEL);
        if (level == null) return;
        // Strays are gathered first and discarded after the loop, so the entity collection is not
        // changed while it is being iterated.
        List<Mob> strays = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && !isAllowedHubMob(mob)) strays.add(mob);
        }
        strays.forEach(Entity::discard);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel level = event.getServer().getLevel(SPAWN_LEVEL);
        if (level == null) {
            AnotherScape.LOGGER.error("Spawn hub dimension is missing: {}", SPAWN_LEVEL.location());
            return;
        }
        // The platform is built and the default spawn set, facing yaw 180, at startup, so the hub
        // is ready before anyone arrives.
        ensureArrivalPlatform(level);
        level.setDefaultSpawnPos(WorldSpawnHub.safeSpawn(HUB_ORIGIN), 180.0F);
        AnotherScape.LOGGER.info("Dedicated spawn hub dimension ready at {}", HUB_ORIGIN);
    }

    @SubscribeEvent
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The return from The End and valid personal spawns are left to vanilla.
        boolean validPersonalSpawn = player.getRespawnPosition() != null
                && !event.getOriginalDimensionTransition().missingRespawnBlock();
        if (event.isFromEndFight() || validPersonalSpawn) return;

        // Players with no personal spawn, or whose spawn block is gone, are sent to the hub.
        ServerLevel level = player.getServer().getLevel(SPAWN_LEVEL);
        if (level == null) return;
        ensureArrivalPlatform(level);
        BlockPos spawn = WorldSpawnHub.safeSpawn(HUB_ORIGIN);
        // atBottomCenterOf places the player on the block centre at floor height, with no
        // velocity, facing yaw 180 and with no action after arrival.
        event.setDimensionTransition(new DimensionTransition(
                level,
                Vec3.atBottomCenterOf(spawn),
                Vec3.ZERO,
                180.0F,
                0.0F,
                DimensionTransition.DO_NOTHING));
        event.setCopyOriginalSpawnPosition(false);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.serverLevel().dimension().equals(SPAWN_LEVEL)) return;
        // Coordinates are made relative to HUB_ORIGIN before they go to SpawnDomeModel; a player
        // at (0, 70, 0) checks (0, 6, 0).
        int relativeX = player.blockPosition().getX() - HUB_ORIGIN.getX();
        int relativeY = player.blockPosition().getY() - HUB_ORIGIN.getY();
        int relativeZ = player.blockPosition().getZ() - HUB_ORIGIN.getZ();
        // Players below the origin stay where they are; above it, anyone outside the dome or
        // standing in its shell is moved inside.
        if (relativeY >= 0 && (!SpawnDomeModel.contains(relativeX, relativeY, relativeZ)
                || SpawnDomeModel.isShell(relativeX, relativeY, relativeZ))) {
            teleportInside(player);
        }
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // requires limits the command to player sources, so getPlayerOrException finds a player
        // whenever the command runs.
        dispatcher.register(Commands.literal("spawn")
                .requires(source -> source.isPlayer())
                .executes(context -> teleportToSpawn(context.getSource().getPlayerOrException())));
    }

    /**
     * Returns 1 when the player is moved and 0 when refused, which becomes the command's result.
     */
    public static int teleportToSpawn(ServerPlayer player) {
        int combatSeconds = EscapeCrystalEvents.combatSecondsRemaining(player);
        // An active duel takes precedence in the message; otherwise the remaining combat seconds
        // are quoted, so 5 gives "You cannot use /spawn for 5 seconds after combat."
        if (combatSeconds > 0 || WorldSpawnPvpProtection.isDueling(player)) {
            String reason = WorldSpawnPvpProtection.isDueling(player)
                    ? "You cannot use /spawn during an active duel."
                    : "You cannot use /spawn for " + combatSeconds + " seconds after combat.";
            player.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.RED));
            return 0;
        }
        ServerLevel level = player.getServer().getLevel(SPAWN_LEVEL);
        if (level == null) {
            player.sendSystemMessage(Component.literal("The Spawn Hub world is not available.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        ensureArrivalPlatform(level);
        BlockPos spawn = WorldSpawnHub.safeSpawn(HUB_ORIGIN);
        teleportInside(player, level, spawn);
        return 1;
    }

    /**
     * Uses the player's current level, so it aims at the hub only when the caller has checked that
     * the player is already there, as onPlayerLogin does.
     */
    private static void teleportInside(ServerPlayer player) {
        teleportInside(player, player.serverLevel(), WorldSpawnHub.safeSpawn(HUB_ORIGIN));
    }

    private static void teleportInside(ServerPlayer player, ServerLevel level, BlockPos spawn) {
        ensureArrivalPlatform(level);
        // Dismounts first so the player is moved alone, then centres on the block with +0.5 and
        // clears velocity so no momentum carries over.
        player.stopRiding();
        player.teleportTo(level, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 180.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /** Falls back to the overworld if the spawn hub dimension is unavailable. */
    public static ServerLevel levelOrOverworld(MinecraftServer server) {
        ServerLevel level = server.getLevel(SPAWN_LEVEL);
        return level == null ? server.overworld() : level;
    }

    /**
     * Inside the hub the computed safe spawn is returned; on the overworld fallback, that level's
     * shared spawn.
     */
    public static BlockPos spawnPosition(MinecraftServer server) {
        ServerLevel level = levelOrOverworld(server);
        return level.dimension().equals(SPAWN_LEVEL)
                ? WorldSpawnHub.safeSpawn(HUB_ORIGIN)
                : level.getSharedSpawnPos();
    }

    /**
     * Rewrites a 7 by 7 floor under the safe spawn and clears five blocks of headroom above each
     * floor block. It runs on every arrival, so changes to this area are undone on the next
     * teleport.
     */
    public static void ensureArrivalPlatform(ServerLevel level) {
        BlockPos spawn = WorldSpawnHub.safeSpawn(HUB_ORIGIN);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                BlockPos floor = spawn.offset(x, -1, z);
                // The road pattern is sampled at x -3..3 and z 30..36, centred on z 33; offset
                // (-3, -3) takes roadState(-3, 30).
                level.setBlock(floor, WorldSpawnHubSchematic.roadState(x, 33 + z), 2);
                for (int y = 1; y <= 5; y++) {
                    BlockPos clearance = floor.above(y);
                    // Only non-air blocks are replaced, so space that is already empty gets no
                    // block updates.
                    if (!level.getBlockState(clearance).isAir()) {
                        level.setBlock(clearance, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }
}
