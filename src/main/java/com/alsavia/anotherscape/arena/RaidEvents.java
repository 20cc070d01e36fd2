/*
 * Routes NeoForge server events into the raid and arena logic: it guards protected arena blocks
 * against breaking, placing, fluids and explosions, passes block and entity interactions to the
 * per-raid flow classes, ticks every flow for each player, and dispatches NPC death, damage and
 * drop events. Shared static state ties the handlers together. A thread-local depth counter lets
 * schematic placement bypass the placement guards. Short-lived permits, keyed by player UUID or by
 * level, allow placement that would otherwise be blocked. A per-player map remembers the reset
 * plate a player stood on, so that a plate fires only once per step. The public tag names are keys
 * in NPC persistent data, read here and by the flow classes.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RaidEvents {
    /**
     * Persistent-data keys for raid NPCs; RAID_ID_TAG marks an NPC as belonging to a raid, and its
     * value is compared with raid ids in onEntityJoinLevel and completeRaidEncounter.
     */
    public static final String RAID_ID_TAG = "anotherscapeRaidId";
    public static final String RAID_STAGE_TAG = "anotherscapeRaidStage";
    public static final String RAID_ORIGIN_X_TAG = "anotherscapeRaidOriginX";
    public static final String RAID_ORIGIN_Y_TAG = "anotherscapeRaidOriginY";
    public static final String RAID_ORIGIN_Z_TAG = "anotherscapeRaidOriginZ";
    public static final String RAID_RADIUS_X_TAG = "anotherscapeRaidRadiusX";
    public static final String RAID_RADIUS_Z_TAG = "anotherscapeRaidRadiusZ";
    public static final String RAID_HEIGHT_TAG = "anotherscapeRaidHeight";
    public static final String UNLOCK_MIN_X_TAG = "anotherscapeRaidUnlockMinX";
    public static final String UNLOCK_MIN_Y_TAG = "anotherscapeRaidUnlockMinY";
    public static final String UNLOCK_MIN_Z_TAG = "anotherscapeRaidUnlockMinZ";
    public static final String UNLOCK_MAX_X_TAG = "anotherscapeRaidUnlockMaxX";
    public static final String UNLOCK_MAX_Y_TAG = "anotherscapeRaidUnlockMaxY";
    public static final String UNLOCK_MAX_Z_TAG = "anotherscapeRaidUnlockMaxZ";
    public static final String SECONDARY_UNLOCK_MIN_X_TAG = "anotherscapeRaidSecondaryUnlockMinX";
    public static final String SECONDARY_UNLOCK_MIN_Y_TAG = "anotherscapeRaidSecondaryUnlockMinY";
    public static final String SECONDARY_UNLOCK_MIN_Z_TAG = "anotherscapeRaidSecondaryUnlockMinZ";
    public static final String SECONDARY_UNLOCK_MAX_X_TAG = "anotherscapeRaidSecondaryUnlockMaxX";
    public static final String SECONDARY_UNLOCK_MAX_Y_TAG = "anotherscapeRaidSecondaryUnlockMaxY";
    public static final String SECONDARY_UNLOCK_MAX_Z_TAG = "anotherscapeRaidSecondaryUnlockMaxZ";

    /**
     * Slayer respawn keys; of these, onSlayerMonsterDeath reads SLAYER_RESPAWN_TAG to decide
     * whether a death may roll for a superior.
     */
    public static final String SLAYER_RESPAWN_TAG = "anotherscapeSlayerRespawn";
    public static final String SLAYER_RESPAWN_TYPE_TAG = "anotherscapeSlayerRespawnType";
    public static final String SLAYER_RESPAWN_X_TAG = "anotherscapeSlayerRespawnX";
    public static final String SLAYER_RESPAWN_Y_TAG = "anotherscapeSlayerRespawnY";
    public static final String SLAYER_RESPAWN_Z_TAG = "anotherscapeSlayerRespawnZ";
    public static final String SLAYER_RESPAWN_YAW_TAG = "anotherscapeSlayerRespawnYaw";
    public static final String RESPAWN_DELAY_TICKS_TAG = "anotherscapeRespawnDelayTicks";
    public static final String RESPAWN_GROUP_TAG = "anotherscapeRespawnGroup";
    public static final String RESPAWN_GROUP_SIZE_TAG = "anotherscapeRespawnGroupSize";
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    public static final int BOSS_RESPAWN_DELAY_TICKS = 600;
    public static final String ARENA_PRIMARY_BOSS_TAG = "anotherscapeArenaPrimaryBoss";
    public static final String CACHE_NATIVE_ENCOUNTER_TAG = "anotherscapeCacheNativeEncounter";
    public static final String TOB_SLAYER_CURRENT_TAG = "anotherscapeTobSlayerCurrent";
    public static final String SUPERIOR_SPAWN_TAG = "anotherscapeSuperiorSpawn";
    /**
     * Used as nextInt(60) == 0, which hits for exactly one of the 60 possible values, a 1-in-60
     * chance.
     */
    private static final int SUPERIOR_SPAWN_CHANCE = 60;
    /**
     * Nesting depth of runSchematicPlacement on the current thread; while it is above zero,
     * onBlockPlace and onFluidPlace skip every check.
     */
    private static final ThreadLocal<Integer> SCHEMATIC_PLACEMENT_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Maps a player UUID to the last game time, inclusive, through which that player may place
     * blocks in protected areas; expired entries are removed lazily when they are looked up.
     */
    private static final Map<UUID, Long> SCHEMATIC_INTERACTION_PERMITS = new HashMap<>();
    /**
     * Maps a player UUID to the plate that player stood on during the previous tick, so a plate
     * acts only on the first tick of stepping onto it.
     */
    private static final Map<UUID, ResetPlate> ACTIVE_RESET_PLATES = new HashMap<>();
    /**
     * Maps a level to the last game time through which fluid may be placed in its protected areas;
     * being weak-keyed, it does not keep an unloaded level reachable.
     */
    private static final Map<ServerLevel, Long> CREATIVE_FLUID_PERMITS = new WeakHashMap<>();

    private RaidEvents() {
    }

    /**
     * Runs at HIGHEST priority so that stale raid NPCs are cancelled and discarded before other
     * listeners see them join a raid level; NPCs without a raid id are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !RaidDimension.isRaidLevel(level.dimension())
                || !(event.getEntity() instanceof OsrsNpcEntity npc)) {
            return;
        }
        CompoundTag tag = npc.getPersistentData();
        if (!tag.contains(RAID_ID_TAG)) {
            return;
        }
        // Because && binds tighter than ||, this reads as "not cache-native, or (CoX and not the
        // current CoX run)"; for example, a cache-native CoX NPC from an earlier run is discarded,
        // while a cache-native NPC of another raid is kept.
        if (!tag.getBoolean(CACHE_NATIVE_ENCOUNTER_TAG)
                || RaidDestination.CHAMBERS_OF_XERIC.raidId().equals(tag.getString(RAID_ID_TAG))
                && !RaidDimension.isCurrentCoxRun(npc)) {
            event.setCanceled(true);
            npc.discard();
        }
    }

    /**
     * Wraps placement so that the block and fluid events it fires bypass protection; it nests
     * safely, because an inner call raises the depth to 2 and only the outermost finally clears
     * the thread-local, even if placement throws.
     */
    public static void runSchematicPlacement(Runnable placement) {
        SCHEMATIC_PLACEMENT_DEPTH.set(SCHEMATIC_PLACEMENT_DEPTH.get() + 1);
        try {
            placement.run();
        } finally {
            int remainingDepth = SCHEMATIC_PLACEMENT_DEPTH.get() - 1;
            if (remainingDepth <= 0) {
                SCHEMATIC_PLACEMENT_DEPTH.remove();
            } else {
                SCHEMATIC_PLACEMENT_DEPTH.set(remainingDepth);
            }
        }
    }

    /**
     * The permit covers the current tick and the next one: given at game time 1000, it is stored
     * as 1001, so placement is allowed at 1000 and 1001 and refused at 1002. Non-server levels get
     * no permit.
     */
    public static void permitSchematicInteraction(Player player) {
        if (player.level() instanceof ServerLevel level) {
            SCHEMATIC_INTERACTION_PERMITS.put(player.getUUID(), level.getGameTime() + 1L);
        }
    }

    private static boolean isSchematicPlacementRunning() {
        return SCHEMATIC_PLACEMENT_DEPTH.get() > 0;
    }

    /**
     * Only players can hold a permit; a lookup after expiry deletes the entry and returns false.
     */
    private static boolean hasSchematicInteractionPermit(Entity entity, ServerLevel level) {
        if (!(entity instanceof Player player)) return false;
        Long permittedThrough = SCHEMATIC_INTERACTION_PERMITS.get(player.getUUID());
        if (permittedThrough == null) return false;
        if (level.getGameTime() <= permittedThrough) return true;
        SCHEMATIC_INTERACTION_PERMITS.remove(player.getUUID());
        return false;
    }

    /**
     * The order of checks matters. Gauntlet resource nodes and ToA puzzle scenery are handed to
     * their flows first. Next, non-creative players are kept out of Gauntlet preparation areas and
     * active puzzles. Inside protected areas, waystones are blocked for everyone and locked gates
     * for non-creative players. After that, creative players are let through, and survival players
     * may break only the listed ores where loot mining is permitted.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // When the flow reports it handled the break, the vanilla break is cancelled and nothing
        // below runs, even for creative players.
        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player
                && CorruptedGauntletFlow.breakResource(player, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player
                && !player.isCreative() && CorruptedGauntletFlow.protectsPreparation(player, event.getPos())) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal(
                    "Only marked Corrupted Gauntlet resource nodes can be gathered."), true);
            return;
        }
        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player
                && ToaRaidFlow.minePuzzleScenery(player, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player
                && !player.isCreative() && ToaRaidFlow.protectsPuzzleScenery(player, event.getPos())) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal("That scenery is part of the active ToA puzzle."), true);
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level) || !RaidProtection.isProtected(level, event.getPos())) {
            return;
        }
        // Checked before the creative bypass, so creative players cannot break waystones either.
        if (isWaystoneBlock(level.getBlockState(event.getPos()))) {
            event.setCanceled(true);
            if (event.getPlayer() != null) {
                event.getPlayer().sendSystemMessage(Component.literal(
                        "Boss-arena waystones cannot be broken."));
            }
            return;
        }
        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player
                && !player.isCreative() && RaidDimension.isLockedProgressionGate(player, event.getPos())) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal(
                    "That raid opening stays sealed until the current room is complete."));
            return;
        }
        if (event.getPlayer() != null && event.getPlayer().isCreative()) {
            return;
        }
        // Both conditions must hold: the position must allow loot mining and the block must be one
        // of the ore blocks; anything else falls through to cancellation.
        if (RaidProtection.permitsMineableLoot(level, event.getPos())
                && isArenaMineableLoot(level.getBlockState(event.getPos()))) {
            return;
        }
        event.setCanceled(true);
        if (event.getPlayer() != null) {
            event.getPlayer().sendSystemMessage(Component.literal(
                    "OSRS arena structures cannot be broken."));
        }
    }

    /**
     * Matches ten generated ore blocks, by exact block.
     */
    private static boolean isArenaMineableLoot(BlockState state) {
        return state.is(OsrsGeneratedContent.DIAMOND_ORE.get())
                || state.is(OsrsGeneratedContent.DEEPSLATE_DIAMOND_ORE.get())
                || state.is(OsrsGeneratedContent.EMERALD_ORE.get())
                || state.is(OsrsGeneratedContent.DEEPSLATE_EMERALD_ORE.get())
                || state.is(OsrsGeneratedContent.RUBY_ORE.get())
                || state.is(OsrsGeneratedContent.DEEPSLATE_RUBY_ORE.get())
                || state.is(OsrsGeneratedContent.SAPPHIRE_ORE.get())
                || state.is(OsrsGeneratedContent.DEEPSLATE_SAPPHIRE_ORE.get())
                || state.is(OsrsGeneratedContent.DEEPSLATE_ONYX_ORE.get())
                || state.is(OsrsGeneratedContent.DEEPSLATE_ZENYTE_ORE.get());
    }

    /**
     * Matches any block registered under the "waystones" namespace, so no class from that mod is
     * referenced.
     */
    private static boolean isWaystoneBlock(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()
                .equals("waystones");
    }

    /**
     * Placement is allowed during schematic placement, or for a player holding a live interaction
     * permit, or outside protected areas, or for creative players. Gauntlet preparation is checked
     * before the permit, so a permit does not override it. A non-player entity placing inside a
     * protected area is cancelled without any message.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (isSchematicPlacementRunning() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player
                && !player.isCreative() && CorruptedGauntletFlow.protectsPreparation(player, event.getPos())) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal(
                    "Blocks cannot be placed during Corrupted Gauntlet preparation."));
            return;
        }
        if (hasSchematicInteractionPermit(event.getEntity(), level)
                || !RaidProtection.isProtected(level, event.getPos())) {
            return;
        }
        if (event.getEntity() instanceof Player player && player.isCreative()) {
            return;
        }
        event.setCanceled(true);
        if (event.getEntity() instanceof Player player) {
            player.sendSystemMessage(Component.literal(
                    "Blocks cannot be placed inside an OSRS arena."));
        }
    }

    /**
     * Fluid flow or placement into a protected area is cancelled unless a creative bucket permit
     * for this level is still live.
     */
    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (isSchematicPlacementRunning()
                || !(event.getLevel() instanceof ServerLevel level)
                || !RaidProtection.isProtected(level, event.getPos())) {
            return;
        }

        // Long.MIN_VALUE stands for "no permit", since every game time is greater than it. For
        // example, a bucket used at time 500 stores 508, so fluid events through time 508 pass.
        long permittedThrough = CREATIVE_FLUID_PERMITS.getOrDefault(level, Long.MIN_VALUE);
        if (level.getGameTime() <= permittedThrough) {
            return;
        }
        CREATIVE_FLUID_PERMITS.remove(level);
        event.setCanceled(true);
    }

    /**
     * Records a level-wide fluid permit when a creative player right-clicks with any bucket on a
     * protected block, or beside one. The face-adjacent position is where the fluid would land.
     * The event itself is not cancelled, and during those 8 ticks every fluid placement in that
     * level's protected areas is allowed.
     */
    @SubscribeEvent
    public static void onCreativeFluidUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !event.getEntity().isCreative()
                || !(event.getEntity().getItemInHand(event.getHand()).getItem() instanceof BucketItem)) {
            return;
        }

        BlockPos clicked = event.getPos();
        BlockPos placed = clicked.relative(event.getFace());
        if (RaidProtection.isProtected(level, clicked)
                || RaidProtection.isProtected(level, placed)) {
            CREATIVE_FLUID_PERMITS.put(level, level.getGameTime() + 8L);
        }
    }

    /**
     * The || chain short-circuits, so the first flow that claims the click wins and the later ones
     * are not asked. Cancelling with SUCCESS stops the vanilla block use.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRaidCacheUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (ColosseumFlow.interactEntranceGate(player, event.getPos())
                || CorruptedGauntletFlow.interact(player, event.getPos())
                || CoxRaidFlow.interactExit(player, event.getPos())
                || TobRaidFlow.interactExitPortal(player, event.getPos())
                || RaidRewards.interactChest(player, event.getPos())
                || CoxRaidFlow.interactPuzzle(player, event.getPos(), event.getHand())
                || TobRaidFlow.interactSupplyChest(player, event.getPos())
                || ToaRaidFlow.interactPuzzle(player, event.getPos()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Interaction events fire once per hand, so the off-hand pass is skipped and
     * BossRoomExit.interact runs once per click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBossExitUse(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && BossRoomExit.interact(player, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Handles the position-specific interaction event in the same way, so the exit reacts to
     * either interaction event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBossExitUseSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && BossRoomExit.interact(player, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * CoX NPC interaction is tried first; the ToA exit ghost is asked only if CoX declines.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRaidNpcUse(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof OsrsNpcEntity npc)) {
            return;
        }
        if (CoxRaidFlow.interactNpc(player, npc) || ToaRaidFlow.interactExitGhost(player, npc)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Runs at LOWEST priority, after other listeners have settled the block list; only protected
     * block positions are removed, and affected entities are left untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        event.getAffectedBlocks().removeIf(pos -> RaidProtection.isProtected(level, pos));
    }

    /**
     * Each tick first ends a raid whose assignment no longer matches, then applies the position
     * and progression constraints and boss reconciliation, then runs each flow and the reset-plate
     * check; the respawn timer updates every 20 ticks, once a second.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // A raid is left only when a destination is assigned but isAssignedTo rejects it; with
            // no assignment, nothing happens.
            RaidDimension.assignedDestination(player)
                    .filter(destination -> !RaidDimension.isAssignedTo(player, destination))
                    .ifPresent(ignored -> RaidDimension.leaveRaid(player));
            RaidDimension.constrain(player);
            RaidDimension.constrainProgression(player);
            RaidDimension.tickBossReconciliation(player);
            CoxRaidFlow.tick(player);
            ToaRaidFlow.tick(player);
            TobRaidFlow.tick(player);
            ColosseumFlow.tick(player);
            TzHaarWaveFlow.tick(player);
            CorruptedGauntletFlow.tick(player);
            tickRaidResetPlate(player);
            if (player.tickCount % 20 == 0) {
                displayBossRespawnTimer(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            RaidDimension.leaveRaidForLogout(player);
        }
    }

    /**
     * Runs at HIGHEST priority, so a player who logged out inside a raid is returned before
     * normal-priority login listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            RaidDimension.returnAfterRaidLogout(player);
            EmeraldBossDistrict.restoreExit(player);
        }
    }

    /**
     * Leaves the raid when the player moves out of a raid level while still assigned, to a
     * dimension other than the assigned level; if no assigned level is found, orElse(true) treats
     * any move as leaving.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player
                && RaidDimension.isRaidLevel(event.getFrom())
                && RaidDimension.assignedDestination(player).isPresent()
                && RaidDimension.assignedLevel(player)
                .map(level -> !event.getTo().equals(level.dimension()))
                .orElse(true)) {
            RaidDimension.leaveRaid(player);
        }
    }

    /**
     * Clone fires when a new player object replaces the old one, for example on respawn; raid
     * rewards are copied across so they are not lost.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer clone) {
            RaidRewards.copyRewards(original, clone);
        }
    }

    /**
     * Picks the nearest primary arena boss that is waiting to respawn, within the player box grown
     * by 96 blocks horizontally and 48 vertically, and shows its countdown on the action bar.
     */
    private static void displayBossRespawnTimer(net.minecraft.server.level.ServerPlayer player) {
        OsrsNpcEntity waitingBoss = player.serverLevel().getEntitiesOfClass(
                        OsrsNpcEntity.class,
                        player.getBoundingBox().inflate(96.0, 48.0, 96.0),
                        npc -> npc.getPersistentData().getBoolean(ARENA_PRIMARY_BOSS_TAG)
                                && npc.respawnRemainingTicks() > 0L)
                .stream()
                .min(java.util.Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (waitingBoss == null) {
            return;
        }

        // Rounds up to whole seconds: 1 tick gives (1+19)/20 = 1, 21 ticks give 2, and 1250 ticks
        // give 63 seconds, shown as "1:03".
        long totalSeconds = (waitingBoss.respawnRemainingTicks() + 19L) / 20L;
        player.displayClientMessage(Component.literal(
                String.format("Boss respawns in %d:%02d", totalSeconds / 60L, totalSeconds % 60L))
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Acts once per step onto a reset plate. If a destination is selected, that encounter is reset
     * and success is assumed. Otherwise the command block under the plate is reset, and that may
     * fail. On success the player is returned and told where they landed.
     */
    private static void tickRaidResetPlate(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ResetPlate current = findRaidResetPlate(level, player);
        if (current == null) {
            ACTIVE_RESET_PLATES.remove(player.getUUID());
            return;
        }
        // put stores the current plate and returns the previous one, so standing still on the same
        // plate does nothing; stepping off clears the entry, and the next step fires again.
        if (current.equals(ACTIVE_RESET_PLATES.put(player.getUUID(), current))) {
            return;
        }
        Optional<RaidDestination> completedDestination = RaidDimension.selectedDestination(player);
        boolean reset;
        if (completedDestination.isPresent()) {
            RaidDimension.resetEncounter(level, completedDestination.get());
            reset = true;
        } else {
            reset = RaidProtection.resetAt(level, current.commandPosition());
        }
        // A failed reset is accepted if the same command block was reset recently. Otherwise the
        // plate stays recorded, so nothing retries until the player steps off, as the message
        // says.
        if (!reset && !RaidProtection.wasRecentlyResetAt(level, current.commandPosition())) {
            player.sendSystemMessage(Component.literal(
                    "Raid exit could not resolve this raid. Step off the plate and try again."));
            AnotherScape.LOGGER.warn(
                    "Raid completion exit at {} could not resolve its command block at {} in {}",
                    current.platePosition(), current.commandPosition(),
                    level.dimension().location());
            return;
        }
        completedDestination.ifPresent(destination ->
                AnotherScapeAdvancements.recordRaidCompletion(player, destination));
        boolean restoredPreferredPoint = RaidDimension.returnFromCompletedRaid(player);
        // "Outside the entrance" needs both a raid destination and a restored point; a restored
        // point alone gives the orb message, and no point gives the world-spawn message.
        boolean returnedOutsideEntrance = completedDestination.filter(RaidDestination::isRaid)
                .isPresent() && restoredPreferredPoint;
        player.sendSystemMessage(Component.literal(returnedOutsideEntrance
                        ? "Raid complete. You returned outside its OSRS entrance."
                        : restoredPreferredPoint
                        ? "Encounter complete. You returned to the place where you used the Worldweaver's Orb."
                        : "Encounter complete. No return location was found, so you returned to world spawn.")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
    }

    /**
     * Scans the blocks under and around the player's feet: the box is widened by 0.05 sideways and
     * spans from 0.35 below the feet to 0.15 above them. For feet at y = 64.0, that gives
     * floor(63.65) = 63 to floor(64.15) = 64. The first stone or blackstone pressure plate with a
     * command block directly below it, inside a protected area, is returned; otherwise null.
     */
    private static ResetPlate findRaidResetPlate(ServerLevel level, ServerPlayer player) {
        AABB feet = player.getBoundingBox();
        int minX = Mth.floor(feet.minX - 0.05);
        int maxX = Mth.floor(feet.maxX + 0.05);
        int minY = Mth.floor(feet.minY - 0.35);
        int maxY = Mth.floor(feet.minY + 0.15);
        int minZ = Mth.floor(feet.minZ - 0.05);
        int maxZ = Mth.floor(feet.maxZ + 0.05);
        for (BlockPos candidate : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState plate = level.getBlockState(candidate);
            if (!plate.is(Blocks.STONE_PRESSURE_PLATE)
                    && !plate.is(Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE)) {
                continue;
            }
            BlockPos commandPos = candidate.below();
            if (level.getBlockEntity(commandPos) instanceof CommandBlockEntity
                    && RaidProtection.isProtected(level, commandPos)) {
                // Immutable copies are stored because betweenClosed reuses one mutable position
                // across its iterations.
                return new ResetPlate(level, candidate.immutable(), commandPos.immutable());
            }
        }
        return null;
    }

    /**
     * Record equality compares the level and both positions, which is what tickRaidResetPlate
     * relies on to spot the same plate.
     */
    private record ResetPlate(ServerLevel level, BlockPos platePosition, BlockPos commandPosition) {
    }

    /**
     * Every NPC death first gets the completion-reward grant. Then each flow is asked in turn, and
     * the first to claim the death ends the chain. If none claims it, the generic completion runs.
     */
    @SubscribeEvent
    public static void onRaidBossDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof OsrsNpcEntity npc
                && npc.level() instanceof ServerLevel level) {
            RaidRewards.grantGuaranteedCompletionReward(npc, event.getSource().getEntity());
            if (CoxRaidFlow.onNpcDeath(npc)) return;
            if (ToaRaidFlow.onBossDeath(npc)) return;
            if (TobRaidFlow.onBossDeath(npc)) return;
            if (ColosseumFlow.onNpcDeath(npc)) return;
            if (TzHaarWaveFlow.onNpcDeath(npc)) return;
            if (CorruptedGauntletFlow.onNpcDeath(npc)) return;
            completeRaidEncounter(npc);
        }
    }

    /**
     * All of these post-damage hooks run on every damage event, in this order.
     */
    @SubscribeEvent
    public static void onRaidBossDamage(LivingDamageEvent.Post event) {
        TobFinalBossEncounters.afterDamage(event);
        ToaRaidFlow.drainInvocationPrayer(event);
        TobRaidFlow.recordDamage(event);
        ToaRaidFlow.recordDamage(event);
        TzHaarWaveFlow.recordDamage(event);
    }

    /**
     * Runs at LOWEST priority, after other listeners have adjusted the damage; the hooks share one
     * event, so each one sees the changes made by those before it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRaidBossDamageBefore(LivingDamageEvent.Pre event) {
        TobFinalBossEncounters.preventDamage(event);
        TobRaidFlow.preventDamageBeforeRoomStart(event);
        SotetsegMazeEncounter.limitDamage(event);
        ToaRaidFlow.scaleOutgoingDamage(event);
        CorruptedGauntletFlow.scaleHunllefDamage(event);
    }

    /**
     * If any flow suppresses the drops, final-boss drops are not captured.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRaidBossDrops(LivingDropsEvent event) {
        if (CorruptedGauntletFlow.suppressDrops(event)
                || ColosseumFlow.suppressDrops(event)
                || TzHaarWaveFlow.suppressDrops(event)) return;
        RaidRewards.captureFinalBossDrops(event);
    }

    /**
     * Completes only Chambers of Xeric, and only for a final boss; a final boss from any other
     * raid leaves here without effect.
     */
    public static void completeRaidEncounter(OsrsNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level) || !RaidRewards.isFinalBoss(npc)) {
            return;
        }
        if (RaidDestination.CHAMBERS_OF_XERIC.raidId().equals(
                npc.getPersistentData().getString(RAID_ID_TAG))) {
            RaidRewards.completeRaid(level, RaidDestination.CHAMBERS_OF_XERIC);
        }
    }

    /**
     * A slayer-tagged NPC with a superior mapping rolls 1 in 60 on death. On success, a superior
     * spawns at the same position and facing, marked persistent and tagged SUPERIOR_SPAWN_TAG.
     * This listener is separate from onRaidBossDeath, so both see the same death.
     */
    @SubscribeEvent
    public static void onSlayerMonsterDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof OsrsNpcEntity npc
                && npc.level() instanceof ServerLevel level
                && npc.getPersistentData().getBoolean(SLAYER_RESPAWN_TAG)) {
            EntityType<? extends OsrsNpcEntity> superiorType = superiorTypeFor(npc);
            if (superiorType != null && level.getRandom().nextInt(SUPERIOR_SPAWN_CHANCE) == 0) {
                OsrsNpcEntity superior = superiorType.create(level);
                // create can return null, in which case nothing is spawned.
                if (superior == null) {
                    return;
                }
                superior.moveTo(npc.getX(), npc.getY(), npc.getZ(), npc.getYRot(), npc.getXRot());
                superior.setYBodyRot(npc.getYRot());
                superior.setYHeadRot(npc.getYHeadRot());
                superior.setPersistenceRequired();
                superior.getPersistentData().putBoolean(SUPERIOR_SPAWN_TAG, true);
                level.addFreshEntity(superior);
            }
        }
    }

    /**
     * Maps 27 base NPC types to their superior variants by exact type; null means there is no
     * superior, so onSlayerMonsterDeath skips the roll.
     */
    private static EntityType<? extends OsrsNpcEntity> superiorTypeFor(OsrsNpcEntity npc) {
        EntityType<?> type = npc.getType();
        if (type == OsrsGeneratedContent.CRAWLING_HAND.get()) return OsrsGeneratedContent.CRUSHING_HAND.get();
        if (type == OsrsGeneratedContent.CAVE_CRAWLER.get()) return OsrsGeneratedContent.CHASM_CRAWLER.get();
        if (type == OsrsGeneratedContent.BANSHEE.get()) return OsrsGeneratedContent.SCREAMING_BANSHEE.get();
        if (type == OsrsGeneratedContent.TWISTED_BANSHEE.get()) return OsrsGeneratedContent.SCREAMING_TWISTED_BANSHEE.get();
        if (type == OsrsGeneratedContent.ROCKSLUG.get()) return OsrsGeneratedContent.GIANT_ROCKSLUG.get();
        if (type == OsrsGeneratedContent.COCKATRICE.get()) return OsrsGeneratedContent.COCKATHRICE.get();
        if (type == OsrsGeneratedContent.PYREFIEND.get()) return OsrsGeneratedContent.FLAMING_PYRELORD.get();
        if (type == OsrsGeneratedContent.INFERNAL_MAGE.get()) return OsrsGeneratedContent.MALEVOLENT_MAGE.get();
        if (type == OsrsGeneratedContent.JELLY.get()) return OsrsGeneratedContent.VITREOUS_JELLY.get();
        if (type == OsrsGeneratedContent.TERRORBIRD.get()) return OsrsGeneratedContent.MUTATED_TERRORBIRD.get();
        if (type == OsrsGeneratedContent.TORTOISE.get()) return OsrsGeneratedContent.MUTATED_TORTOISE.get();
        if (type == OsrsGeneratedContent.CAVE_HORROR.get()) return OsrsGeneratedContent.CAVE_ABOMINATION.get();
        if (type == OsrsGeneratedContent.ABERRANT_SPECTRE.get()) return OsrsGeneratedContent.ABHORRENT_SPECTRE.get();
        if (type == OsrsGeneratedContent.BLOODVELD.get()) return OsrsGeneratedContent.INSATIABLE_BLOODVELD.get();
        if (type == OsrsGeneratedContent.TUROTH.get()) return OsrsGeneratedContent.SPIKED_TUROTH.get();
        if (type == OsrsGeneratedContent.KURASK.get()) return OsrsGeneratedContent.KING_KURASK.get();
        if (type == OsrsGeneratedContent.BASILISK.get()) return OsrsGeneratedContent.MONSTROUS_BASILISK.get();
        if (type == OsrsGeneratedContent.BASILISK_KNIGHT.get()) return OsrsGeneratedContent.BASILISK_SENTINEL.get();
        if (type == OsrsGeneratedContent.AQUANITE.get()) return OsrsGeneratedContent.ELDER_AQUANITE.get();
        if (type == OsrsGeneratedContent.ARAXYTE.get()) return OsrsGeneratedContent.DREADBORN_ARAXYTE.get();
        if (type == OsrsGeneratedContent.DARK_BEAST.get()) return OsrsGeneratedContent.NIGHT_BEAST.get();
        if (type == OsrsGeneratedContent.ABYSSAL_DEMON.get()) return OsrsGeneratedContent.GREATER_ABYSSAL_DEMON.get();
        if (type == OsrsGeneratedContent.DRAKE.get()) return OsrsGeneratedContent.GUARDIAN_DRAKE.get();
        if (type == OsrsGeneratedContent.SMOKE_DEVIL.get()) return OsrsGeneratedContent.NUCLEAR_SMOKE_DEVIL.get();
        if (type == OsrsGeneratedContent.DUST_DEVIL.get()) return OsrsGeneratedContent.CHOKE_DEVIL.get();
        if (type == OsrsGeneratedContent.GARGOYLE.get()) return OsrsGeneratedContent.MARBLE_GARGOYLE.get();
        if (type == OsrsGeneratedContent.NECHRYAEL.get()) return OsrsGeneratedContent.NECHRYARCH.get();
        return null;
    }
}
