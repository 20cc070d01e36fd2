/*
 * Runs two cooperative skilling-boss encounters, Tempoross and Wintertodt, plus a quest-gated rift
 * boss, by wiring NeoForge events and chat commands to per-server game state. GAMES holds at most
 * one Game per Kind for each server. Joining creates or reuses that Game, records where the player
 * came from, teleports them into the arena on the OSRS map and hands out marked temporary items.
 * Each server tick reconciles participants, advances the SkillingBossModel, refreshes bars and
 * Wintertodt hazards, and on victory rewards and returns players before the Game is dropped.
 * Right-click handlers turn station clicks into item exchanges, contribution points and boss
 * damage, while block, fluid and explosion handlers keep arena blocks unchanged.
 */
package com.alsavia.anotherscape.minigame;

import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.fishing.FishingBaitEvents;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.item.MinigameRewardContainerItem;
import com.alsavia.anotherscape.leaderboard.LeaderboardService;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;
import com.alsavia.anotherscape.world.osrs.TemporossArena;
import com.alsavia.anotherscape.world.osrs.TemporossEntrance;
import com.alsavia.anotherscape.world.osrs.WintertodtArena;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds only static state and static handlers; the private constructor keeps it from being
 * instantiated, and all round state lives in GAMES keyed by server.
 */
public final class SkillingBossEvents {
    /**
     * Dimension used for the rift boss. Every position in it is treated as protected arena,
     * explosions there destroy no blocks, and returnPlayer never sends a player back into it.
     */
    public static final ResourceKey<Level> MINIGAME_LEVEL = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("anotherscape", "skilling_bosses"));
    /**
     * Name of the compound in a player's persistent data that holds the return dimension, position
     * and rotation. rememberReturn writes it at most once, and returnPlayer reads and deletes it;
     * its presence (checked as tag type 10, a compound) marks an outstanding return.
     */
    private static final String RETURN_ROOT = "AnotherscapeSkillingBossReturn";
    private static final String RETURN_DIMENSION = "Dimension";
    private static final String RETURN_X = "X";
    private static final String RETURN_Y = "Y";
    private static final String RETURN_Z = "Z";
    private static final String RETURN_YAW = "Yaw";
    private static final String RETURN_PITCH = "Pitch";
    /**
     * Game time of the player's last throttled action. The harpoonfish shoal (35 ticks) and bruma
     * herbs (20 ticks) share this one timestamp, so an action at one resets the wait for the
     * other.
     */
    private static final String ACTION_TICK = "AnotherscapeSkillingBossAction";

    private static final String TEMPOROSS_BOSS_MARKER = "AnotherscapeTemporossBoss";
    /**
     * Stores an absolute game-time expiry rather than a countdown, so it keeps working across
     * logouts without being ticked; the 20-tick length below is added to the current game time.
     */
    private static final String TEMPOROSS_TRAVEL_COOLDOWN = "AnotherscapeTemporossTravelCooldown";
    private static final long TEMPOROSS_TRAVEL_COOLDOWN_TICKS = 20L;
    /**
     * Passed to setArenaScale whenever the Tempoross NPC is spawned or found again, so a boss left
     * over from an earlier round is also rescaled.
     */
    private static final float TEMPOROSS_ENCOUNTER_SCALE = 0.75F;
    /**
     * Set while a deferred rescue from lethal Wintertodt damage is queued and cleared when that
     * task runs; while it is set, further damage is left unchanged and no second rescue is queued.
     */
    private static final String SAFE_EXIT_PENDING = "AnotherscapeSkillingBossSafeExit";
    /**
     * Key inside an item's CUSTOM_DATA. Its string value is one of the marker constants below; any
     * stack carrying a value here counts as a temporary encounter item and is stripped on leave,
     * on finish and by the arena clean-ups.
     */
    private static final String ENCOUNTER_ITEM = "AnotherscapeSkillingBossItem";
    /**
     * Marker values: stations test the marker rather than the item type, so a plain spruce log,
     * glass bottle or potion without the marker is never accepted as a bruma root, vial or
     * rejuvenation potion.
     */
    private static final String RAW_HARPOONFISH = "tempoross_raw";
    private static final String COOKED_HARPOONFISH = "tempoross_cooked";
    private static final String BRUMA_ROOT = "wintertodt_root";
    private static final String BRUMA_HERB = "wintertodt_herb";
    private static final String EMPTY_REJUVENATION_VIAL = "wintertodt_empty_vial";
    private static final String REJUVENATION_POTION = "wintertodt_rejuvenation_potion";
    private static final String TEMPOROSS_SUPPLY = "tempoross_supply";
    private static final String WINTERTODT_SUPPLY = "wintertodt_supply";
    /**
     * Integer tag on a pyromancer NPC giving its slot in WintertodtArena.PYROMANCERS. The same
     * number is used as the brazier index, so pyromancer n tends brazier n, and the tag's presence
     * as an int (type 3) is part of recognising a pyromancer.
     */
    private static final String PYROMANCER_INDEX = "AnotherscapeWintertodtPyromancerIndex";
    /**
     * UUID tag linking each rift boss mob to the player who summoned it; deaths and alive counts
     * are matched against this owner.
     */
    private static final String RIFT_OWNER = "AnotherscapeRiftBossOwner";
    /**
     * Warmth runs from 0 to this maximum. Each cold pulse (every 100 active ticks) away from a
     * brazier removes 12, a brazier pulse adds 8 and a potion adds 40: a player starting at 100
     * reaches 4 after eight pulses and 0 after the ninth, after which each pulse also deals freeze
     * damage.
     */
    private static final int MAXIMUM_WARMTH = 100;
    private static final int COLD_WARMTH_LOSS = 12;
    private static final int BRAZIER_WARMTH_GAIN = 8;
    private static final int POTION_WARMTH_GAIN = 40;
    /**
     * Starter grant and per-restock amount of empty vials; filled potions and empty vials are
     * counted together against it.
     */
    private static final int STARTER_REJUVENATION_VIALS = 4;
    /**
     * Applied to each rejuvenation potion stack through the MAX_STACK_SIZE component, letting
     * these potions stack up to 16.
     */
    private static final int REJUVENATION_POTION_STACK_SIZE = 16;

    /**
     * Centre of the rift arena in the minigame dimension; the arena is built around it, the beacon
     * directly below it marks the arena as built, and alive checks search 32 blocks around it.
     */
    private static final BlockPos RIFT_CENTER = new BlockPos(1024, 64, 0);
    /**
     * Weak keys let a discarded server be collected, and onServerStopped also removes its entry.
     * The synchronized wrapper covers only this outer map; the inner EnumMap and each Game have no
     * locking of their own and are touched here only from event and command handlers.
     */
    private static final Map<MinecraftServer, EnumMap<Kind, Game>> GAMES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SkillingBossEvents() {}

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // Registers /tempoross and /wintertodt with the same shape through registerBossCommand,
        // and a separate /riftboss; every root requires a player source, so getPlayerOrException
        // does not fail for these commands.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        registerBossCommand(dispatcher, Kind.TEMPOROSS);
        registerBossCommand(dispatcher, Kind.WINTERTODT);
        dispatcher.register(Commands.literal("riftboss")
                .requires(CommandSourceStack::isPlayer)
                .executes(context -> enterRiftBoss(context.getSource().getPlayerOrException())));
    }

    /**
     * The bare command behaves like "join". "leave" is not tied to the kind it is typed under: it
     * leaves every encounter. The int each branch returns becomes the command result, 1 on success
     * and 0 on refusal.
     */
    private static void registerBossCommand(CommandDispatcher<CommandSourceStack> dispatcher, Kind kind) {
        dispatcher.register(Commands.literal(kind.command())
                .requires(CommandSourceStack::isPlayer)
                .executes(context -> join(context.getSource().getPlayerOrException(), kind))
                .then(Commands.literal("join").executes(context -> join(
                        context.getSource().getPlayerOrException(), kind)))
                .then(Commands.literal("leave").executes(context -> leave(
                        context.getSource().getPlayerOrException())))
                .then(Commands.literal("status").executes(context -> status(
                        context.getSource().getPlayerOrException(), kind))));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Per server tick, each running game is reconciled, ticked, shown and finished in that
        // order. A missing or empty map means no encounter has started on this server, so nothing
        // is done.
        EnumMap<Kind, Game> games = GAMES.get(event.getServer());
        if (games == null || games.isEmpty()) {
            return;
        }

        // Kinds to drop are collected and removed after the loop, since removing from the EnumMap
        // while iterating its entry set would break the iteration.
        List<Kind> finished = new ArrayList<>();
        for (Map.Entry<Kind, Game> entry : games.entrySet()) {
            Kind kind = entry.getKey();
            Game game = entry.getValue();
            reconcilePlayers(event.getServer(), game);
            // A round whose last participant has gone is dropped without rewards; the next join
            // builds a fresh Game and so a fresh model and timer.
            if (game.players.isEmpty()) {
                finished.add(kind);
                continue;
            }

            // The bar is refreshed after the model tick, so it shows the phase and energy that
            // this tick produced.
            SkillingBossModel.TickResult result = game.model.tick();
            updateBossBar(kind, game);

            // On the tick the model leaves PREPARING, Tempoross players are moved from the lobby
            // into the encounter before the announcement; Wintertodt players are already standing
            // in the arena.
            if (result == SkillingBossModel.TickResult.STARTED) {
                if (kind == Kind.TEMPOROSS) {
                    beginTemporossRound(event.getServer(), game);
                }
                announce(event.getServer(), game, Component.literal(kind.displayName()
                        + " has awakened! Work together before time expires.")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            }

            // Hazards run only while ACTIVE, which makes Game.activeTicks a count of active ticks
            // rather than of all ticks.
            if (game.model.phase() == SkillingBossModel.Phase.ACTIVE && kind == Kind.WINTERTODT) {
                tickWintertodtHazards(event.getServer(), game);
            }
            // Refresh brazier visuals and particles every ten ticks.
            if (kind == Kind.WINTERTODT && event.getServer().getTickCount() % 10 == 0) {
                // This runs in every phase, PREPARING included, because it keys off the server
                // tick count rather than activeTicks; without the OSRS level it is skipped.
                ServerLevel level = encounterLevel(event.getServer(), kind);
                if (level != null) {
                    showLitWintertodtBraziers(level, game);
                }
            }

            // finish rewards and returns every online participant, after which the Game is dropped
            // from the map so the next join starts a new round.
            if (result == SkillingBossModel.TickResult.VICTORY) {
                finish(event.getServer(), kind, game);
                finished.add(kind);
            }
        }
        finished.forEach(games::remove);
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Off-hand use is ignored so one click is not handled twice; only Wintertodt items are
        // handled here, and only for a participant standing in the OSRS level.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Game wintertodt = gameFor(player, Kind.WINTERTODT);
        if (wintertodt != null && isEncounterLevel(player, Kind.WINTERTODT)
                && handleWintertodtItem(player, wintertodt)) {
            // Cancelling with SUCCESS stops the vanilla use of the held glass bottle or potion, so
            // the click only performs the encounter action.
            consume(event);
        }
    }

    /**
     * Handles harpoon use on a Tempoross shoal; each catch yields one or two harpoonfish,
     * doubled when spirit flakes are consumed. Returns whether the interaction was handled.
     */
    public static boolean catchTemporossHarpoonfish(ServerPlayer player, OsrsNpcEntity spot) {
        // Returns false only when the player is not a Tempoross participant in the OSRS level or
        // the NPC is not at a shoal, letting the caller fall back to its normal handling; every
        // other outcome, refusals included, returns true.
        Game game = gameFor(player, Kind.TEMPOROSS);
        if (game == null || !isEncounterLevel(player, Kind.TEMPOROSS)
                || !TemporossArena.nearFishingSpot(spot.getBlockX(), spot.getBlockZ())) {
            return false;
        }
        if (game.model.phase() != SkillingBossModel.Phase.ACTIVE) {
            stationMessage(player, "Wait for Tempoross to awaken.");
            return true;
        }
        ItemStack held = player.getMainHandItem();
        if (!held.is(OsrsGeneratedContent.HARPOON.get())) {
            stationMessage(player, "Hold a harpoon and use it on this harpoonfish shoal.");
            return true;
        }
        // The 35-tick wait shares ACTION_TICK with bruma herb picking, and a refused attempt does
        // not reset the timer.
        if (!actionReady(player, 35)) {
            player.displayClientMessage(Component.literal("The shoal has not regrouped yet.")
                    .withStyle(ChatFormatting.GRAY), true);
            return true;
        }

        // nextInt(2) yields 0 or 1, so a catch is 1 or 2 fish, or 2 to 4 when a spirit flake is
        // used. A doubled catch of 4 gives 4 contribution points and 24 × 4 = 96 fishing
        // experience.
        int caught = 1 + player.getRandom().nextInt(2);
        boolean doubled = FishingBaitEvents.consumeSpiritFlake(player);
        if (doubled) {
            caught *= 2;
        }
        // Fish are handed out as marked encounter items, so only these stacks are accepted at the
        // shrines and they are taken back when the player leaves.
        giveOrDrop(player, encounterItem(OsrsGeneratedContent.RAW_HARPOONFISH.get(),
                caught, RAW_HARPOONFISH, "Raw harpoonfish"));
        addContribution(player, game, caught);
        SkillProgress.addExperience(player, "fishing", 24L * caught);
        player.level().playSound(null, spot.blockPosition(), SoundEvents.FISHING_BOBBER_SPLASH,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.2F);
        player.displayClientMessage(Component.literal("Caught " + caught + " harpoonfish"
                + (doubled ? " with Spirit flakes" : "") + ". Cook it at a shrine, then load it into a crate beside a cannon.")
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        // Only NPCs carrying a pyromancer index tag are handled; any other entity click is left
        // untouched. The event is cancelled only for a Wintertodt participant in the OSRS level.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getTarget() instanceof OsrsNpcEntity pyromancer)
                || !isWintertodtPyromancer(pyromancer)) {
            return;
        }
        Game game = gameFor(player, Kind.WINTERTODT);
        if (game != null && isEncounterLevel(player, Kind.WINTERTODT)) {
            if (game.model.phase() != SkillingBossModel.Phase.ACTIVE) {
                stationMessage(player, "Wait for Wintertodt to awaken.");
                consume(event);
                return;
            }
            // healPyromancer reports its own refusals, so the event is consumed whether or not a
            // potion was actually used.
            healPyromancer(player, pyromancer, game);
            consume(event);
        }
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Checks run in a fixed order: the reward pool (no game needed), then Tempoross ladder,
        // active stations and waiting stations, then Wintertodt supply crates, active stations and
        // waiting stations. The first match consumes the click; anything unmatched falls through
        // to normal block interaction.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Any player in the OSRS level can claim from the reward pool, whether or not they belong
        // to a game.
        if (player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && TemporossArena.isRewardPool(event.getPos().getX(), event.getPos().getZ())) {
            MinigameRewardContainerItem.claimTemporossRewardPool(player);
            consume(event);
            return;
        }
        Game tempoross = gameFor(player, Kind.TEMPOROSS);
        if (tempoross != null && isEncounterLevel(player, Kind.TEMPOROSS)) {
            // Leaving by ladder requires the round to be waiting, the player to stand in the lobby
            // and the clicked block to lie in the entrance area.
            if (tempoross.model.phase() == SkillingBossModel.Phase.PREPARING
                    && TemporossArena.containsLobbyMinecraftBlock(player.getBlockX(), player.getBlockZ())
                    && TemporossEntrance.containsMinecraftBlock(event.getPos().getX(), event.getPos().getZ())) {
                useTemporossLadder(player);
                consume(event);
                return;
            }
            if (tempoross.model.phase() == SkillingBossModel.Phase.ACTIVE
                    && handleTemporossBlock(player, event.getPos(), tempoross)) {
                consume(event);
                return;
            }
            if (tempoross.model.phase() == SkillingBossModel.Phase.PREPARING
                    && isTemporossStation(event.getPos())) {
                stationMessage(player, "Wait for Tempoross to awaken.");
                consume(event);
                return;
            }
        }

        Game wintertodt = gameFor(player, Kind.WINTERTODT);
        if (wintertodt != null && isEncounterLevel(player, Kind.WINTERTODT)) {
            // Supply crates work in any phase, so players can restock while waiting for Wintertodt
            // to awaken.
            if (WintertodtArena.supplyCrateIndex(event.getPos().getX(), event.getPos().getZ()) >= 0) {
                restockWintertodtSupplies(player);
                consume(event);
                return;
            }
            if (wintertodt.model.phase() == SkillingBossModel.Phase.ACTIVE
                    && handleWintertodtBlock(player, event.getPos(), wintertodt)) {
                consume(event);
                return;
            }
            if (wintertodt.model.phase() == SkillingBossModel.Phase.PREPARING
                    && isWintertodtStation(event.getPos())) {
                stationMessage(player, "Wait for Wintertodt to awaken.");
                consume(event);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The game is looked up before removeFromEncounters clears membership. A player still in
        // the OSRS level is returned now; for anyone elsewhere the return record stays in
        // persistent data for onLogin.
        Game active = gameFor(player);
        removeFromEncounters(player);
        if (active != null && isEncounterLevel(player, active.kind)) {
            returnPlayer(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Runs at highest priority on login for a player who still has a return record and stands
        // in a recovery position, covering sessions that ended without a normal leave.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().contains(RETURN_ROOT, 10)
                || !isEncounterRecoveryPosition(player)) {
            return;
        }

        // Items are stripped at once, but the teleport runs as a later server task and re-checks
        // the position, so it is skipped if the player has already moved out of a recovery
        // position.
        removeEncounterItems(player);
        player.server.execute(() -> {
            if (isEncounterRecoveryPosition(player)) {
                returnPlayer(player);
                player.sendSystemMessage(Component.literal(
                                "You were returned from an interrupted skilling-boss encounter.")
                        .withStyle(ChatFormatting.YELLOW));
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Copies the player's pending Tempoross reward pulls onto the new player entity, so they
        // are kept when the entity is replaced.
        MinigameRewardContainerItem.copyTemporossRewardPulls(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Applies to any living entity carrying RIFT_OWNER, not only the two spawned halves.
        LivingEntity dead = event.getEntity();
        CompoundTag tag = dead.getPersistentData();
        if (tag.hasUUID(RIFT_OWNER)) {
            UUID ownerId = tag.getUUID(RIFT_OWNER);
            ServerPlayer owner = dead.getServer() == null ? null
                    : dead.getServer().getPlayerList().getPlayer(ownerId);
            // A dying entity no longer counts as alive, so the reward fires when the last half
            // falls: with the core dead first the echo keeps the count at 1, and the echo's death
            // brings it to 0. The count runs in the owner's current level, and an owner who is
            // offline receives nothing.
            if (owner != null && riftBossesAlive(owner.serverLevel(), ownerId) == 0) {
                QuestData.record(owner, "defeat_riftbound_colossus", 1);
                SkillProgress.addExperience(owner, "slayer", 10_000L);
                SkillProgress.addExperience(owner, "magic", 5_000L);
                CoinPouchData.addCarried(owner, 75_000L);
                owner.sendSystemMessage(Component.literal(
                                "The Riftbound Colossus collapses. +75,000 GP and combat experience.")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                returnPlayer(owner);
            }
        }
        // A participant who dies is dropped from every game and loses their encounter items, and
        // is not teleported here.
        if (dead instanceof ServerPlayer player && gameFor(player) != null) {
            removeFromEncounters(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageBefore(LivingDamageEvent.Pre event) {
        // Pyromancers take no damage; only the cold hazard changes their health.
        if (event.getEntity() instanceof OsrsNpcEntity pyromancer && isWintertodtPyromancer(pyromancer)) {
            event.setNewDamage(0.0F);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Game game = gameFor(player);
        if (game == null || !isEncounterLevel(player, game.kind)) {
            return;
        }
        // Tempoross participants in the OSRS level take no damage from any source.
        if (game.kind == Kind.TEMPOROSS) {
            event.setNewDamage(0.0F);
            return;
        }
        // Lethal damage during Wintertodt is cancelled and the player is taken out of the encounter instead.
        if (event.getNewDamage() < player.getHealth() + player.getAbsorptionAmount()
                || player.getPersistentData().getBoolean(SAFE_EXIT_PENDING)) {
            return;
        }
        // The hit is cancelled and health is raised to at least 1 so the player survives the tick
        // before the rescue task runs.
        event.setNewDamage(0.0F);
        player.setHealth(Math.max(1.0F, player.getHealth()));
        player.getPersistentData().putBoolean(SAFE_EXIT_PENDING, true);
        // Leaving is deferred to a server task rather than teleporting inside the damage event;
        // the task clears the pending flag first and re-checks membership and dimension, doing
        // nothing if the player has already left.
        player.server.execute(() -> {
            player.getPersistentData().remove(SAFE_EXIT_PENDING);
            Game active = gameFor(player);
            if (active == null || !isEncounterLevel(player, active.kind)) {
                return;
            }
            leaveEncounter(player);
            player.sendSystemMessage(Component.literal(
                            "The encounter is a safe activity. You were rescued before being defeated.")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Runs at highest priority so later handlers see the break already cancelled.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Every player break of a bruma-root resource block in the OSRS level is cancelled, which
        // keeps roots from depleting; inside the Wintertodt arena the same break attempt is what
        // produces roots.
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && event.getPlayer() instanceof ServerPlayer player
                && event.getState().is(ModBlocks.OSRS_RESOURCE.get())
                && event.getState().getValue(OsrsResourceBlock.KIND) == OsrsResourceKind.BRUMA_ROOT) {
            event.setCanceled(true);
            // Outside the arena the break stays cancelled but gives no message and no roots.
            if (!WintertodtArena.containsMinecraftBlock(event.getPos().getX(), event.getPos().getZ())) {
                return;
            }
            Game game = gameFor(player, Kind.WINTERTODT);
            if (game == null || !isEncounterLevel(player, Kind.WINTERTODT)) {
                stationMessage(player, "Use /wintertodt join before cutting bruma roots.");
            } else if (game.model.phase() != SkillingBossModel.Phase.ACTIVE) {
                stationMessage(player, "Wait for Wintertodt to awaken.");
            } else {
                // Roots are granted on each break attempt, which is how "hold attack to cut" works
                // without a cooldown of its own.
                cutBrumaRoots(player, game);
            }
            return;
        }

        // Other protected arena blocks may only be broken in creative mode; every other player
        // gets the cancellation and a hint.
        if (!isProtectedArena(level, event.getPos()) || event.getPlayer().isCreative()) {
            return;
        }
        event.setCanceled(true);
        event.getPlayer().displayClientMessage(Component.literal(
                        "Arena scenery is protected; right-click minigame stations instead.")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Non-player entities that place blocks are blocked too; only a creative-mode player may
        // place in a protected arena.
        if (event.getLevel() instanceof ServerLevel level
                && isProtectedArena(level, event.getPos())
                && !(event.getEntity() instanceof Player player && player.isCreative())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        // Fluid spread into a protected position is blocked regardless of who caused it, since no
        // player is involved.
        if (event.getLevel() instanceof ServerLevel level
                && isProtectedArena(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Lowest priority lets this run after other listeners have edited the affected list. In
        // the minigame dimension no block is destroyed at all; entity damage is left to the
        // explosion because only the block list is changed.
        if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(MINIGAME_LEVEL)) {
            event.getAffectedBlocks().clear();
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }
        // In the OSRS map only positions inside the arenas, the lobby and the reward pool are
        // removed from the list, so explosions elsewhere still break blocks.
        event.getAffectedBlocks().removeIf(position ->
                WintertodtArena.containsMinecraftBlock(position.getX(), position.getZ())
                        || TemporossArena.containsMinecraftBlock(position.getX(), position.getZ())
                        || TemporossArena.containsLobbyMinecraftBlock(position.getX(), position.getZ())
                        || TemporossArena.isRewardPool(position.getX(), position.getZ()));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every game for the stopped server; boss bars and round state go with it, and
        // nothing is rewarded.
        GAMES.remove(event.getServer());
    }

    public static boolean enterWintertodt(ServerPlayer player) {
        // join returns 1 on success and 0 on refusal, so true means the player entered or was
        // already inside.
        return join(player, Kind.WINTERTODT) != 0;
    }

    public static boolean enterTempoross(ServerPlayer player) {
        return join(player, Kind.TEMPOROSS) != 0;
    }

    /**
     * From the waiting lobby before departure, climbs down to the dock; otherwise boards Tempoross.
     */
    public static boolean useTemporossLadder(ServerPlayer player) {
        // The lobby exit applies only while the round is waiting, the player is in the OSRS level
        // and stands in the lobby; in every other case the ladder means boarding, which goes
        // through join.
        Game game = gameFor(player, Kind.TEMPOROSS);
        if (game != null && game.model.phase() == SkillingBossModel.Phase.PREPARING
                && isEncounterLevel(player, Kind.TEMPOROSS)
                && TemporossArena.containsLobbyMinecraftBlock(player.getBlockX(), player.getBlockZ())) {
            // The travel cooldown also guards leaving, so clicking the ladder repeatedly cannot
            // bounce a player between ship and dock within 20 ticks.
            if (!beginTemporossTravel(player)) {
                return false;
            }
            removeFromEncounters(player);
            moveToTemporossDock(player);
            // The player ends at the dock rather than at the remembered position, so the record is
            // discarded and a later login does not pull them back.
            player.getPersistentData().remove(RETURN_ROOT);
            player.sendSystemMessage(Component.literal("You climb down the rope ladder before the ship departs.")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
            return true;
        }
        return enterTempoross(player);
    }

    private static int join(ServerPlayer player, Kind kind) {
        // Without the OSRS level nothing can be joined; the result 0 is returned to the command.
        ServerLevel level = encounterLevel(player.server, kind);
        if (level == null) {
            player.sendSystemMessage(Component.literal(kind == Kind.WINTERTODT
                    ? "The OSRS map dimension is unavailable."
                    : "The OSRS map dimension is unavailable.").withStyle(ChatFormatting.RED));
            return 0;
        }

        // The game map and the Game are created on demand, with the model seeded for one player;
        // the real count is set once the player is added below.
        EnumMap<Kind, Game> games = GAMES.computeIfAbsent(player.server, ignored -> new EnumMap<>(Kind.class));
        Game game = games.computeIfAbsent(kind, ignored -> new Game(kind, 1));
        // A round that finished but is still stored is replaced with a fresh Game rather than
        // rejoined.
        if (game.model.phase() == SkillingBossModel.Phase.VICTORY) {
            game = new Game(kind, 1);
            games.put(kind, game);
        }
        if (kind == Kind.TEMPOROSS) {
            // A Tempoross participant already inside the current area gets 1 with no teleport and
            // no cooldown. Anyone else must pass the travel cooldown, and a refused cooldown
            // returns 0 with no message.
            if (game.players.contains(player.getUUID()) && isEncounterLevel(player, kind)
                    && insideArena(player.blockPosition(), game)) {
                return 1;
            }
            if (!beginTemporossTravel(player)) {
                return 0;
            }
        }
        // Outsiders cannot join a round already in progress, but an existing participant may run
        // join again and is sent back to the entry.
        if (game.model.phase() == SkillingBossModel.Phase.ACTIVE
                && !game.players.contains(player.getUUID())) {
            player.sendSystemMessage(Component.literal(kind == Kind.WINTERTODT
                    ? "Wintertodt is already active. Wait for the next round before entering the arena."
                    : "The Tempoross ship has already departed. Wait for Tempoross to be subdued before boarding the next trip.")
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        BlockPos entry;
        // Station reset happens whenever a join lands in PREPARING, so every player who joins
        // while waiting relights braziers, clears dropped items and resets pyromancers again.
        // Tempoross players go to the lobby while waiting and straight to the encounter entry
        // otherwise.
        if (kind == Kind.WINTERTODT) {
            entry = prepareWintertodtArena(level, game,
                    game.model.phase() == SkillingBossModel.Phase.PREPARING);
        } else {
            prepareTemporossArena(level, game, game.model.phase() == SkillingBossModel.Phase.PREPARING);
            TemporossArena.Tile target = game.model.phase() == SkillingBossModel.Phase.PREPARING
                    ? TemporossArena.LOBBY_ENTRY
                    : TemporossArena.ENCOUNTER_ENTRY;
            entry = OsrsMapTraversal.prepareCoordinate(
                    level, target.osrsX(), target.osrsY(), target.plane());
        }

        // Recorded before any teleport. rememberReturn keeps an existing record, so the first
        // origin survives re-joins and moves between encounters.
        rememberReturn(player);
        // A player belongs to at most one game, so membership and bars in the other kind are
        // dropped; removePlayer does not take that game's encounter items.
        for (Game other : games.values()) {
            if (other != game) {
                removePlayer(player, other);
            }
        }
        // add returns false for a returning participant, so the warmth bar and starter supplies
        // are given only once per round, and putIfAbsent keeps points already earned.
        boolean newParticipant = game.players.add(player.getUUID());
        game.model.setPlayerCount(game.players.size());
        game.contribution.putIfAbsent(player.getUUID(), 0);
        game.bossBar.addPlayer(player);
        if (kind == Kind.WINTERTODT && newParticipant) {
            game.addWarmthBar(player);
        }
        if (kind == Kind.TEMPOROSS) {
            player.closeContainer();
        }
        player.stopRiding();
        // The player is placed at the middle of the entry block facing yaw 180; velocity and fall
        // distance are cleared so the jump does not carry momentum or cause fall damage.
        player.teleportTo(level, entry.getX() + 0.5D, entry.getY(), entry.getZ() + 0.5D, 180F, 0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0F;
        if (newParticipant) {
            grantStarterSupplies(player, kind);
        }
        if (kind == Kind.TEMPOROSS && game.model.phase() == SkillingBossModel.Phase.PREPARING) {
            player.sendSystemMessage(Component.literal("You board the Tempoross ship. Departure is in "
                            + seconds(game.model.ticksRemaining()) + " seconds. Right-click the rope ladder to leave.")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        } else {
            player.sendSystemMessage(Component.literal(kind.instructions())
                    .withStyle(ChatFormatting.AQUA));
        }
        return 1;
    }

    private static int leave(ServerPlayer player) {
        // Without a game and without a return record there is nowhere to send the player back to:
        // stray marked items are still taken, and the command reports 0.
        if (gameFor(player) == null && !player.getPersistentData().contains(RETURN_ROOT, 10)) {
            // Stray encounter items are still taken; a player in no encounter is not moved.
            removeEncounterItems(player);
            player.sendSystemMessage(Component.literal("You are not in a skilling-boss encounter.")
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        leaveEncounter(player);
        return 1;
    }

    private static void leaveEncounter(ServerPlayer player) {
        // Membership and items are cleared before the teleport, so the reconcile pass on the next
        // tick does not also act on this player.
        removeFromEncounters(player);
        returnPlayer(player);
    }

    private static void removeFromEncounters(ServerPlayer player) {
        // Clears the player from every Game on this server, then strips all encounter items; the
        // return record is left for returnPlayer.
        EnumMap<Kind, Game> games = GAMES.get(player.server);
        if (games != null) {
            games.values().forEach(game -> removePlayer(player, game));
        }
        removeEncounterItems(player);
    }

    private static boolean beginTemporossTravel(ServerPlayer player) {
        // An absent tag reads as 0, so the first trip is always allowed. With game time 5000 the
        // expiry becomes 5020: a second attempt at 5010 is refused and one at 5020 succeeds.
        long now = player.serverLevel().getGameTime();
        CompoundTag persistent = player.getPersistentData();
        if (persistent.getLong(TEMPOROSS_TRAVEL_COOLDOWN) > now) {
            return false;
        }
        persistent.putLong(TEMPOROSS_TRAVEL_COOLDOWN, now + TEMPOROSS_TRAVEL_COOLDOWN_TICKS);
        return true;
    }

    private static int status(ServerPlayer player, Kind kind) {
        // Works for any player, participant or not: missing warmth and contribution fall back to
        // 100 and 0. Seconds are rounded up through seconds().
        EnumMap<Kind, Game> games = GAMES.get(player.server);
        Game game = games == null ? null : games.get(kind);
        if (game == null) {
            player.sendSystemMessage(Component.literal(
                    kind.displayName() + " has no active encounter. Use /" + kind.command() + " to begin."));
            return 1;
        }
        String warmth = kind == Kind.WINTERTODT
                ? " · warmth " + game.warmth(player.getUUID()) + "/100" : "";
        player.sendSystemMessage(Component.literal(kind.displayName()
                        + ": " + game.model.phase()
                        + " · energy " + game.model.energy() + "/" + game.model.maximumEnergy()
                        + " · " + seconds(game.model.ticksRemaining()) + "s"
                        + " · contribution " + game.contribution.getOrDefault(player.getUUID(), 0)
                        + warmth)
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static boolean handleTemporossBlock(ServerPlayer player, BlockPos pos, Game game) {
        ItemStack held = player.getMainHandItem();
        // Returns true for any click on a shrine or loading crate, even when the held item is
        // wrong, so those blocks never get normal interaction during the round; other blocks
        // return false.
        if (TemporossArena.shrineIndex(pos.getX(), pos.getZ()) >= 0) {
            if (!isEncounterItem(held, RAW_HARPOONFISH)) {
                stationMessage(player, "Hold raw harpoonfish to cook them at this shrine.");
                return true;
            }
            // One raw fish from the held stack becomes one cooked fish, worth 1 contribution point
            // and 30 cooking experience.
            consumeOne(player, held);
            giveOrDrop(player, encounterItem(OsrsGeneratedContent.HARPOONFISH.get(),
                    1, COOKED_HARPOONFISH, "Harpoonfish"));
            addContribution(player, game, 1);
            SkillProgress.addExperience(player, "cooking", 30L);
            player.level().playSound(null, pos, SoundEvents.FIRE_AMBIENT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.2F);
            return true;
        }

        int loadingCrateIndex = TemporossArena.loadingCrateIndex(pos.getX(), pos.getZ());
        if (loadingCrateIndex >= 0) {
            if (!isEncounterItem(held, COOKED_HARPOONFISH)) {
                stationMessage(player, "Hold cooked harpoonfish to load this cannon's crate.");
                return true;
            }
            consumeOne(player, held);
            // The number shown is whatever model.damage(6) reports as dealt. Each loaded fish also
            // gives 4 points and 45 fishing experience.
            int damage = game.model.damage(6);
            addContribution(player, game, 4);
            SkillProgress.addExperience(player, "fishing", 45L);
            // Splash particles go three blocks above the boss tile at the arena centre, not at the
            // crate.
            BlockPos center = temporossTilePosition(player.serverLevel(), TemporossArena.CENTER);
            player.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
                    center.getX() + 0.5D, center.getY() + 3.0D, center.getZ() + 0.5D,
                    32, 4.0D, 3.0D, 4.0D, 0.1D);
            player.displayClientMessage(Component.literal("Crate loaded: -" + damage + " Tempoross energy.")
                    .withStyle(ChatFormatting.GREEN), true);
            return true;
        }
        // Other blocks are left to normal interaction handling.
        return false;
    }

    private static boolean handleWintertodtItem(ServerPlayer player, Game game) {
        // Returns false for any item that is not a marked potion, herb or vial, so vanilla use
        // continues for those; marked items are claimed even when refused.
        ItemStack held = player.getMainHandItem();
        boolean isPotion = isEncounterItem(held, REJUVENATION_POTION);
        boolean isIngredient = isEncounterItem(held, BRUMA_HERB) || isEncounterItem(held, EMPTY_REJUVENATION_VIAL);
        if (!isPotion && !isIngredient) {
            return false;
        }
        if (game.model.phase() != SkillingBossModel.Phase.ACTIVE) {
            stationMessage(player, "Wait for Wintertodt to awaken.");
            return true;
        }

        if (isPotion) {
            // A potion is refused at full warmth so it is not wasted. Drinking returns an empty
            // vial, which can be filled again with another herb.
            if (game.warmth(player.getUUID()) >= MAXIMUM_WARMTH) {
                stationMessage(player, "Your warmth is already full.");
                return true;
            }
            consumeOne(player, held);
            giveOrDrop(player, emptyRejuvenationVial());
            // Warmth is clamped to the maximum: at 70 a potion brings it to 100, not 110.
            int warmth = game.changeWarmth(player.getUUID(), POTION_WARMTH_GAIN);
            SkillProgress.addExperience(player, "herblore", 30L);
            player.level().playSound(null, player.blockPosition(), SoundEvents.HONEY_DRINK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.1F);
            player.displayClientMessage(Component.literal("The rejuvenation potion warms you to "
                            + warmth + "/100.").withStyle(ChatFormatting.GOLD), true);
            return true;
        }

        // Mixing looks across the whole inventory rather than only the held item, and takes the
        // first matching herb and vial by slot order. In creative mode consumeEncounterItem takes
        // nothing, so the potion is free.
        if (inventoryContains(player, stack -> isEncounterItem(stack, BRUMA_HERB))
                && inventoryContains(player, stack -> isEncounterItem(stack, EMPTY_REJUVENATION_VIAL))) {
            consumeEncounterItem(player, BRUMA_HERB);
            consumeEncounterItem(player, EMPTY_REJUVENATION_VIAL);
            mixRejuvenationPotion(player, 20L);
            return true;
        }
        stationMessage(player, "Combine a bruma herb with your empty vial.");
        return true;
    }

    private static boolean handleWintertodtBlock(ServerPlayer player, BlockPos pos, Game game) {
        ItemStack held = player.getMainHandItem();
        // A click counts as a root click when the position is a listed root tile or the block is a
        // bruma-root resource. Right-click only gives a hint; roots are cut through the block
        // break handler.
        int rootIndex = WintertodtArena.brumaRootIndex(pos.getX(), pos.getZ());
        BlockState state = player.level().getBlockState(pos);
        boolean rootTarget = state.is(ModBlocks.OSRS_RESOURCE.get())
                && state.getValue(OsrsResourceBlock.KIND) == OsrsResourceKind.BRUMA_ROOT;
        if (rootIndex >= 0 || rootTarget) {
            if (!(held.getItem() instanceof AxeItem)) {
                stationMessage(player, "Hold an axe and mine these bruma roots.");
            } else {
                stationMessage(player, "Hold attack to cut these bruma roots; they never deplete.");
            }
            return true;
        }

        int herbIndex = WintertodtArena.brumaHerbIndex(pos.getX(), pos.getZ());
        if (herbIndex >= 0) {
            // Herb picking shares the 20-tick ACTION_TICK wait; an early click is swallowed
            // silently so rapid clicks produce nothing.
            if (!actionReady(player, 20)) {
                return true;
            }
            giveOrDrop(player, encounterItem(HerbloreContent.GUAM.herb().get(),
                    1, BRUMA_HERB, "Bruma herb"));
            addContribution(player, game, 1);
            SkillProgress.addExperience(player, "herblore", 10L);
            player.level().playSound(null, pos, SoundEvents.GRASS_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.2F);
            player.displayClientMessage(Component.literal("Picked a bruma herb. Right-click it or your vial to mix a potion.")
                    .withStyle(ChatFormatting.AQUA), true);
            return true;
        }

        int brazierIndex = WintertodtArena.brazierIndex(pos.getX(), pos.getZ());
        if (brazierIndex >= 0) {
            // A broken brazier must be repaired before anything else. Repair does not relight it
            // (setBrazierBroken(false) leaves it unlit), so a tinderbox is still needed; repair
            // gives 4 points and 75 construction experience.
            if (game.isBrazierBroken(brazierIndex)) {
                if (!held.is(OsrsGeneratedContent.HAMMER.get())) {
                    stationMessage(player, "This brazier is broken. Hold a hammer to repair it.");
                    return true;
                }
                game.setBrazierBroken(brazierIndex, false);
                syncBrazierVisual(player.serverLevel(), game, brazierIndex);
                addContribution(player, game, 4);
                SkillProgress.addExperience(player, "construction", 75L);
                BlockPos brazier = wintertodtTilePosition(player.serverLevel(), WintertodtArena.BRAZIERS.get(brazierIndex));
                player.level().playSound(null, brazier, SoundEvents.ANVIL_USE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.9F, 1.15F);
                player.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                        brazier.getX() + 0.5D, brazier.getY() + 0.7D, brazier.getZ() + 0.5D,
                        12, 0.35D, 0.35D, 0.35D, 0.03D);
                player.sendSystemMessage(Component.literal(
                                "You repair the sacred brazier. Relight it with your tinderbox.")
                        .withStyle(ChatFormatting.GREEN));
                return true;
            }
            // Lighting and feeding need the pyromancer at the same index standing, but the check
            // comes after repair, so a hammer still works while the pyromancer is down.
            if (!hasStandingPyromancer(player.serverLevel(), brazierIndex)) {
                stationMessage(player, "The pyromancer is incapacitated. Heal them with a rejuvenation potion.");
                return true;
            }
            boolean lit = game.isBrazierLit(brazierIndex);
            // Either firemaking tool relights; only flint and steel loses durability. Relighting
            // gives 3 points and no experience.
            if (!lit && isFiremakingTool(held)) {
                game.setBrazierLit(brazierIndex, true);
                syncBrazierVisual(player.serverLevel(), game, brazierIndex);
                if (held.is(net.minecraft.world.item.Items.FLINT_AND_STEEL)) {
                    held.hurtAndBreak(1, player, LivingEntity.getSlotForHand(InteractionHand.MAIN_HAND));
                }
                addContribution(player, game, 3);
                BlockPos brazier = wintertodtTilePosition(player.serverLevel(),
                        WintertodtArena.BRAZIERS.get(brazierIndex));
                showLitBrazier(player.serverLevel(), brazier, true);
                player.level().playSound(null, brazier, SoundEvents.FIRECHARGE_USE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.9F, 1.0F);
                player.sendSystemMessage(Component.literal("You relight the sacred brazier.")
                        .withStyle(ChatFormatting.GREEN));
                return true;
            }
            // Each marked root fed to a lit brazier deals the damage model.damage(5) reports, and
            // gives 4 points, 60 firemaking experience and one quest progress step.
            if (lit && isEncounterItem(held, BRUMA_ROOT)) {
                consumeOne(player, held);
                int damage = game.model.damage(5);
                addContribution(player, game, 4);
                SkillProgress.addExperience(player, "firemaking", 60L);
                QuestData.record(player, "burn_bruma_roots", 1);
                BlockPos brazier = wintertodtTilePosition(player.serverLevel(),
                        WintertodtArena.BRAZIERS.get(brazierIndex));
                player.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        brazier.getX() + 0.5D, brazier.getY() + 0.8D, brazier.getZ() + 0.5D,
                        18, 0.5D, 0.7D, 0.5D, 0.04D);
                player.displayClientMessage(Component.literal("Brazier fed: -" + damage + " Wintertodt energy.")
                        .withStyle(ChatFormatting.GREEN), true);
                return true;
            }
            stationMessage(player, lit
                    ? "Hold bruma roots to feed this sacred brazier."
                    : "Hold a tinderbox or flint and steel to relight this sacred brazier.");
            return true;
        }
        return false;
    }

    private static void cutBrumaRoots(ServerPlayer player, Game game) {
        // Any axe works. nextInt(2) gives 1 or 2 marked spruce logs as roots, with 1 point and 24
        // woodcutting experience each: a 2-root cut gives 2 points and 48 experience.
        if (!(player.getMainHandItem().getItem() instanceof AxeItem)) {
            stationMessage(player, "You need an axe to cut bruma roots.");
            return;
        }
        int roots = 1 + player.getRandom().nextInt(2);
        giveOrDrop(player, encounterItem(net.minecraft.world.item.Items.SPRUCE_LOG,
                roots, BRUMA_ROOT, "Bruma root"));
        addContribution(player, game, roots);
        SkillProgress.addExperience(player, "woodcutting", 24L * roots);
        player.level().playSound(null, player.blockPosition(), SoundEvents.WOOD_BREAK,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.0F);
        player.displayClientMessage(Component.literal("Cut " + roots + " bruma root"
                        + (roots == 1 ? "" : "s") + ".")
                .withStyle(ChatFormatting.AQUA), true);
    }

    private static void mixRejuvenationPotion(ServerPlayer player, long experience) {
        // The experience amount comes from the caller; mixing from herb and vial passes 20.
        giveOrDrop(player, rejuvenationPotion());
        SkillProgress.addExperience(player, "herblore", experience);
        player.level().playSound(null, player.blockPosition(), SoundEvents.BREWING_STAND_BREW,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.15F);
        player.displayClientMessage(Component.literal("You mix a warming rejuvenation potion.")
                .withStyle(ChatFormatting.GREEN), true);
    }

    private static void healPyromancer(ServerPlayer player, OsrsNpcEntity pyromancer, Game game) {
        // An incapacitated pyromancer always accepts a potion, while a standing one at full health
        // refuses it. The empty vial is returned just as when drinking.
        ItemStack held = player.getMainHandItem();
        if (!isEncounterItem(held, REJUVENATION_POTION)) {
            stationMessage(player, "Hold a rejuvenation potion to heal this pyromancer.");
            return;
        }
        boolean incapacitated = pyromancer.getType() == OsrsGeneratedContent.INCAPACITATED_PYROMANCER.get();
        if (!incapacitated && pyromancer.getHealth() >= pyromancer.getMaxHealth()) {
            stationMessage(player, "This pyromancer is already healthy.");
            return;
        }
        // The index is read before the entity may be replaced, so the new pyromancer takes the
        // same slot. If spawning fails the old entity is healed in place and keeps its
        // incapacitated type.
        int index = pyromancer.getPersistentData().getInt(PYROMANCER_INDEX);
        consumeOne(player, held);
        giveOrDrop(player, emptyRejuvenationVial());
        OsrsNpcEntity healed = pyromancer;
        if (incapacitated) {
            healed = replacePyromancer(player.serverLevel(), pyromancer,
                    OsrsGeneratedContent.PYROMANCER.get(), index);
        }
        healed.setHealth(healed.getMaxHealth());
        // Healing gives 5 points and 50 herblore experience, and particles are placed at 70% of
        // the healed entity's height.
        addContribution(player, game, 5);
        SkillProgress.addExperience(player, "herblore", 50L);
        player.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                healed.getX(), healed.getY() + healed.getBbHeight() * 0.7D, healed.getZ(),
                10, 0.35D, 0.45D, 0.35D, 0.02D);
        player.level().playSound(null, healed.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.35F);
        player.sendSystemMessage(Component.literal(
                        "The pyromancer is restored and can tend the brazier again.")
                .withStyle(ChatFormatting.GREEN));
    }

    private static void tickWintertodtHazards(MinecraftServer server, Game game) {
        // The counter advances even when the level is missing, so hazard timing stays tied to
        // active ticks. At activeTicks 1200 all three checks fire, in the order cold, pyromancer,
        // brazier.
        game.activeTicks++;
        ServerLevel level = encounterLevel(server, Kind.WINTERTODT);
        if (level == null) {
            return;
        }

        if (game.activeTicks % 100 == 0) {
            wintertodtCold(server, level, game);
        }
        if (game.activeTicks % 300 == 0) {
            damagePyromancer(level, game);
        }
        if (game.activeTicks % 400 == 0) {
            disruptBrazier(level, game);
        }
    }

    private static void wintertodtCold(MinecraftServer server, ServerLevel level, Game game) {
        // The set is copied so a player removed by the damage that freezing triggers cannot
        // disturb the loop. Offline players keep their warmth.
        for (UUID id : List.copyOf(game.players)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            // Near a usable brazier warmth rises by 8 instead of falling, and the message appears
            // only when it actually rose, so a player already at 100 sees nothing.
            if (nearLitBrazier(level, player.blockPosition(), game)) {
                int before = game.warmth(id);
                int warmth = game.changeWarmth(id, BRAZIER_WARMTH_GAIN);
                if (warmth > before) {
                    player.displayClientMessage(Component.literal(
                                    "The brazier restores your warmth to " + warmth + "/100.")
                            .withStyle(ChatFormatting.GOLD), true);
                }
                continue;
            }

            // From 10, the 12-point loss is clamped to 0 and freeze damage follows. At 0 every
            // later pulse deals another 2 freeze damage, which onDamageBefore turns into a rescue
            // once it would be lethal.
            int warmth = game.changeWarmth(id, -COLD_WARMTH_LOSS);
            if (warmth <= 0) {
                // At zero warmth the cold deals freeze damage.
                player.hurt(player.damageSources().freeze(), 2.0F);
            }
            player.displayClientMessage(Component.literal("The Wintertodt drains your warmth to "
                            + warmth + "/100 - reach a brazier or drink a potion!")
                    .withStyle(warmth <= 25 ? ChatFormatting.RED : ChatFormatting.AQUA), true);
        }

        // Snowfall over the arena centre.
        int centerX = OsrsMapData.minecraftCenterX(WintertodtArena.CENTER.osrsX());
        int centerZ = OsrsMapData.minecraftCenterZ(WintertodtArena.CENTER.osrsY());
        // The height of the snow cloud comes from the first brazier's floor, while its horizontal
        // centre is the arena centre tile.
        int arenaY = wintertodtTilePosition(level, WintertodtArena.BRAZIERS.get(0)).getY();
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                centerX + 0.5D, arenaY + 3.0D, centerZ + 0.5D,
                180, 55.0D, 7.0D, 75.0D, 0.04D);
    }

    private static void damagePyromancer(ServerLevel level, Game game) {
        // Only standing pyromancers can be hit; if none stands, the pulse does nothing.
        // pyromancerAt also discards duplicate pyromancers as it scans.
        List<Integer> standing = new ArrayList<>();
        for (int index = 0; index < WintertodtArena.PYROMANCERS.size(); index++) {
            if (hasStandingPyromancer(level, index)) {
                standing.add(index);
            }
        }
        if (standing.isEmpty()) {
            return;
        }
        int index = standing.get(level.random.nextInt(standing.size()));
        OsrsNpcEntity pyromancer = pyromancerAt(level, index);
        if (pyromancer == null) {
            return;
        }
        // Damage is 5 plus nextInt(4), so 5 to 8, applied by setHealth. At 10 health a 7 leaves 3
        // and the pyromancer stays up; a later 5 leaves -2, which is not above 1, so it becomes
        // incapacitated.
        float health = pyromancer.getHealth() - (5F + level.random.nextInt(4));
        BlockPos position = pyromancer.blockPosition();
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                pyromancer.getX(), pyromancer.getY() + pyromancer.getBbHeight() * 0.65D, pyromancer.getZ(),
                18, 0.35D, 0.6D, 0.35D, 0.03D);
        if (health > 1.0F) {
            pyromancer.setHealth(health);
            announce(level.getServer(), game, Component.literal(
                            "A pyromancer is wounded - prepare a rejuvenation potion!")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        replacePyromancer(level, pyromancer,
                OsrsGeneratedContent.INCAPACITATED_PYROMANCER.get(), index);
        // Pyromancer and brazier share the index, so losing a pyromancer puts out its own brazier.
        game.setBrazierLit(index, false);
        syncBrazierVisual(level, game, index);
        level.playSound(null, position, SoundEvents.PLAYER_HURT_FREEZE,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.9F, 0.85F);
        announce(level.getServer(), game, Component.literal(
                        "A pyromancer is incapacitated! Heal them before using that brazier.")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    }

    private static void disruptBrazier(ServerLevel level, Game game) {
        // Only lit, unbroken braziers can be disrupted; when none qualify the pulse is skipped.
        List<Integer> lit = new ArrayList<>();
        for (int index = 0; index < WintertodtArena.BRAZIERS.size(); index++) {
            if (game.isBrazierLit(index) && !game.isBrazierBroken(index)) {
                lit.add(index);
            }
        }
        if (lit.isEmpty()) {
            return;
        }
        int index = lit.get(level.random.nextInt(lit.size()));
        game.setBrazierLit(index, false);
        BlockPos brazier = wintertodtTilePosition(level, WintertodtArena.BRAZIERS.get(index));
        // Half the time the brazier also breaks, which setBrazierBroken marks as unlit too;
        // otherwise it is only put out and can be relit at once.
        if (level.random.nextBoolean()) {
            game.setBrazierBroken(index, true);
            syncBrazierVisual(level, game, index);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                    brazier.getX() + 0.5D, brazier.getY() + 0.7D, brazier.getZ() + 0.5D,
                    24, 0.45D, 0.45D, 0.45D, 0.08D);
            level.playSound(null, brazier, SoundEvents.ANVIL_LAND,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.7F);
            announce(level.getServer(), game, Component.literal(
                            "The Wintertodt breaks a sacred brazier - repair it with a hammer!")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        } else {
            syncBrazierVisual(level, game, index);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    brazier.getX() + 0.5D, brazier.getY() + 0.7D, brazier.getZ() + 0.5D,
                    24, 0.45D, 0.7D, 0.45D, 0.02D);
            level.playSound(null, brazier, SoundEvents.FIRE_EXTINGUISH,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.9F);
            announce(level.getServer(), game, Component.literal(
                            "The Wintertodt extinguishes a sacred brazier!")
                    .withStyle(ChatFormatting.RED));
        }
    }

    private static boolean nearLitBrazier(ServerLevel level, BlockPos player, Game game) {
        // A brazier warms only when lit, unbroken and tended by a standing pyromancer, and only
        // within 12 blocks horizontally, since height is ignored: dx 9 and dz 8 give 81 + 64 =
        // 145, which is beyond 144.
        for (int index = 0; index < WintertodtArena.BRAZIERS.size(); index++) {
            if (game.isBrazierLit(index) && !game.isBrazierBroken(index)
                    && hasStandingPyromancer(level, index)) {
                BlockPos pos = wintertodtTilePosition(level, WintertodtArena.BRAZIERS.get(index));
                double dx = player.getX() - pos.getX();
                double dz = player.getZ() - pos.getZ();
                if (dx * dx + dz * dz <= 144D) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Syncs every brazier model, emitting flame and occasional smoke above lit braziers and ash
     * above broken ones.
     */
    private static void showLitWintertodtBraziers(ServerLevel level, Game game) {
        // Broken is checked before lit; setBrazierBroken clears lit, so a brazier never shows both
        // effects.
        for (int index = 0; index < WintertodtArena.BRAZIERS.size(); index++) {
            syncBrazierVisual(level, game, index);
            if (game.isBrazierBroken(index)) {
                BlockPos brazier = wintertodtTilePosition(level, WintertodtArena.BRAZIERS.get(index));
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ASH,
                        brazier.getX() + 0.5D, brazier.getY() + 0.55D, brazier.getZ() + 0.5D,
                        2, 0.3D, 0.15D, 0.3D, 0.005D);
            } else if (game.isBrazierLit(index)) {
                showLitBrazier(level, wintertodtTilePosition(level, WintertodtArena.BRAZIERS.get(index)), false);
            }
        }
    }

    private static boolean isFiremakingTool(ItemStack stack) {
        // Vanilla flint and steel and the mod's tinderbox are both accepted for relighting and
        // both count as the firemaking tool when granting supplies.
        return stack.is(net.minecraft.world.item.Items.FLINT_AND_STEEL)
                || stack.is(OsrsGeneratedContent.TINDERBOX.get());
    }

    private static void syncBrazierVisual(ServerLevel level, Game game, int index) {
        // Out-of-range indices are ignored so callers may pass any pyromancer index.
        if (index < 0 || index >= WintertodtArena.BRAZIERS.size()) {
            return;
        }
        WintertodtArena.Tile tile = WintertodtArena.BRAZIERS.get(index);
        int centerX = OsrsMapData.minecraftCenterX(tile.osrsX());
        int centerZ = OsrsMapData.minecraftCenterZ(tile.osrsY());
        // Map assets for a chunk live in a block entity at the chunk's origin column, one block
        // above the minimum build height. floorDiv keeps negative coordinates in the right chunk:
        // x = -37 gives floorDiv(-37, 16) = -3 and -3 << 4 = -48, where plain division would give
        // 0.
        BlockPos anchor = new BlockPos(
                Math.floorDiv(centerX, 16) << 4,
                level.getMinBuildHeight() + 1,
                Math.floorDiv(centerZ, 16) << 4);
        // When that block entity is missing the visual is not updated; the model state still holds
        // and the ten-tick refresh tries again.
        if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) {
            return;
        }
        int targetObjectId = WintertodtArena.brazierObjectId(
                game.isBrazierLit(index), game.isBrazierBroken(index));
        // Only the first brazier object found on this tile is changed, and it is rewritten only
        // when its object id differs from the target, so repeated syncs are cheap.
        for (OsrsMapAssetBlockEntity.Instance instance : assets.instances()) {
            if (!WintertodtArena.isBrazierObject(instance.objectId())
                    || !isBrazierInstanceAt(anchor, instance, tile)) {
                continue;
            }
            if (instance.objectId() != targetObjectId) {
                assets.replaceInstance(instance, withObjectId(instance, targetObjectId));
            }
            return;
        }
    }

    private static boolean isBrazierInstanceAt(
            BlockPos anchor,
            OsrsMapAssetBlockEntity.Instance instance,
            WintertodtArena.Tile tile
    ) {
        // Instance offsets are stored in half-block units relative to the anchor: anchor x -48
        // with x2 = 5 gives floorDiv(-96 + 5, 2) = -46. The block is then converted to map
        // coordinates and compared with the tile.
        int originX = Math.floorDiv(
                anchor.getX() * 2 + instance.x2(), 2);
        int originZ = Math.floorDiv(
                anchor.getZ() * 2 + instance.z2(), 2);
        return OsrsMapData.osrsX(originX) == tile.osrsX()
                && OsrsMapData.osrsY(originZ) == tile.osrsY();
    }

    private static OsrsMapAssetBlockEntity.Instance withObjectId(
            OsrsMapAssetBlockEntity.Instance instance,
            int objectId
    ) {
        // Builds a new Instance with every field copied except the object id, which
        // replaceInstance then swaps in for the old one.
        return new OsrsMapAssetBlockEntity.Instance(
                objectId, instance.type(), instance.orientation(),
                instance.x2(), instance.y2(), instance.z2(),
                instance.door(), instance.controlX(), instance.controlY(),
                instance.controlZ(), instance.doubleSided(),
                instance.animationId(), instance.animationMode(),
                instance.animationCycleTicks());
    }

    private static void showLitBrazier(ServerLevel level, BlockPos brazier, boolean burst) {
        // A burst (on relight) sends 18 flames and 8 smoke; the periodic refresh sends 3 flames,
        // with a single smoke puff on about one call in three.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                brazier.getX() + 0.5D, brazier.getY() + 0.8D, brazier.getZ() + 0.5D,
                burst ? 18 : 3, 0.25D, 0.35D, 0.25D, 0.015D);
        if (burst || level.random.nextInt(3) == 0) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    brazier.getX() + 0.5D, brazier.getY() + 1.0D, brazier.getZ() + 0.5D,
                    burst ? 8 : 1, 0.2D, 0.3D, 0.2D, 0.01D);
        }
    }

    private static void finish(MinecraftServer server, Kind kind, Game game) {
        // A timed victory is a timer at zero with energy left; otherwise energy reached zero and
        // the boss is reported as subdued.
        boolean timedVictory = game.model.ticksRemaining() == 0 && game.model.energy() > 0;
        String outcome = timedVictory
                ? (kind == Kind.TEMPOROSS ? "Time is up! The fishing expedition is complete."
                        : "Time is up! The Wintertodt has been held at bay.")
                : (kind.displayName() + " has been subdued!");
        announce(server, game, Component.literal(outcome)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));

        // Only online participants are handled; an offline participant gets no reward and their
        // points are lost with the Game. Items are stripped before reward so the Wintertodt crate
        // handed out is not taken as well.
        for (UUID id : List.copyOf(game.players)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            int contribution = game.contribution.getOrDefault(id, 0);
            removeEncounterItems(player);
            // Zero contribution earns no reward, though the player is still removed and returned.
            if (contribution > 0) {
                reward(player, kind, contribution);
            } else {
                player.sendSystemMessage(Component.literal(
                                "Make at least one contribution to earn rewards; you earned "
                                        + contribution + " points.")
                        .withStyle(ChatFormatting.RED));
            }
            removePlayer(player, game);
            returnPlayer(player);
        }
        game.bossBar.removeAllPlayers();
        // Only the Tempoross NPC is cleared here; Wintertodt pyromancers remain until the next
        // waiting round resets them.
        if (kind == Kind.TEMPOROSS) {
            ServerLevel level = encounterLevel(server, kind);
            if (level != null) {
                removeTemporossBoss(level);
            }
        }
    }

    private static void reward(ServerPlayer player, Kind kind, int contribution) {
        // Roll count comes from the contribution with 20 passed as the second argument. Tempoross
        // rolls go into the player's reward pool, and the call reports how many pulls are waiting
        // in total; Wintertodt rolls are packed into a supply crate item.
        int rolls = SkillingBossRewards.rewardRolls(contribution, 20);
        int waitingTemporossPulls = 0;
        MinigameRewardContainerItem container = null;
        if (kind == Kind.TEMPOROSS) {
            // Tempoross rolls are added to the player's reward pool.
            waitingTemporossPulls = MinigameRewardContainerItem.addTemporossRewardPulls(player, rolls);
        } else {
            // Wintertodt rolls are stored in a supply crate opened later.
            container = (MinigameRewardContainerItem) ModItems.WINTERTODT_SUPPLY_CRATE.get();
            giveOrDrop(player, container.withRolls(rolls));
        }

        String skill = kind == Kind.TEMPOROSS ? "fishing" : "firemaking";
        // The secondary skill gets a third of the completion experience with integer division:
        // 1000 gives 333.
        long xp = SkillingBossRewards.completionExperience(contribution);
        SkillProgress.addExperience(player, skill, xp);
        SkillProgress.addExperience(player, kind == Kind.TEMPOROSS ? "sailing" : "woodcutting", xp / 3L);
        String completionTag = kind == Kind.TEMPOROSS
                ? "AnotherscapeTemporossCompletions" : "AnotherscapeWintertodtCompletions";
        // The completion counter saturates instead of wrapping: 5 becomes 6, a stored
        // Integer.MAX_VALUE stays there, and a negative stored value is treated as 0. The
        // leaderboard sync follows so it reads the new count.
        player.getPersistentData().putInt(completionTag, (int) Math.min(
                Integer.MAX_VALUE,
                Math.max(0L, player.getPersistentData().getInt(completionTag)) + 1L));
        LeaderboardService.syncPlayer(player);
        QuestData.record(player, kind == Kind.TEMPOROSS ? "tempoross_complete" : "wintertodt_complete", 1);

        if (kind == Kind.TEMPOROSS) {
            player.sendSystemMessage(Component.literal(kind.displayName()
                            + " complete: " + contribution + " contribution points earned. "
                            + rolls + " reward pull" + (rolls == 1 ? " was" : "s were")
                            + " added to the Reward pool; " + waitingTemporossPulls
                            + " total waiting. Claim them at the pool. +" + xp + " " + skill + " XP.")
                    .withStyle(ChatFormatting.GREEN));
        } else {
            player.sendSystemMessage(Component.literal(kind.displayName()
                            + " complete: " + contribution + " contribution points earned. The "
                            + container.getDescription().getString() + " holds " + rolls + " roll"
                            + (rolls == 1 ? "" : "s") + ". Right-click it later to open. +" + xp
                            + " " + skill + " XP.")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    private static void updateBossBar(Kind kind, Game game) {
        // Progress comes straight from the model; the name shows seconds left while waiting,
        // energy and seconds while active, and how the round ended at victory.
        game.bossBar.setProgress(game.model.progress());
        String phase = switch (game.model.phase()) {
            case PREPARING -> "begins in " + seconds(game.model.ticksRemaining()) + "s";
            case ACTIVE -> game.model.energy() + "/" + game.model.maximumEnergy()
                    + " energy · " + seconds(game.model.ticksRemaining()) + "s";
            case VICTORY -> game.model.energy() <= 0 ? "subdued" : "time complete";
        };
        game.bossBar.setName(Component.literal(kind.displayName() + " · " + phase));
    }

    private static void beginTemporossRound(MinecraftServer server, Game game) {
        // Runs on the tick the round starts: the boss is spawned or rescaled, then each
        // participant still in the OSRS level is moved from the lobby to the encounter entry.
        // Without this move the next reconcile, which judges ACTIVE Tempoross players by the
        // encounter area, would treat lobby players as having left.
        ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            return;
        }
        BlockPos entry = OsrsMapTraversal.prepareCoordinate(
                level, TemporossArena.ENCOUNTER_ENTRY.osrsX(),
                TemporossArena.ENCOUNTER_ENTRY.osrsY(), TemporossArena.ENCOUNTER_ENTRY.plane());
        ensureTemporossBoss(level);
        for (UUID id : game.players) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null || !isEncounterLevel(player, Kind.TEMPOROSS)) {
                continue;
            }
            player.closeContainer();
            player.stopRiding();
            player.teleportTo(level, entry.getX() + 0.5D, entry.getY(), entry.getZ() + 0.5D, 180F, 0F);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0F;
            player.sendSystemMessage(Component.literal(Kind.TEMPOROSS.instructions())
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    private static void reconcilePlayers(MinecraftServer server, Game game) {
        // Iterates over a copy since entries are removed. An offline player is simply dropped with
        // their points, and their return record is kept for onLogin. A player who changed
        // dimension loses items and the return record without being moved. One still in the
        // dimension but outside the current area is stripped and sent back.
        for (UUID id : List.copyOf(game.players)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                game.players.remove(id);
                game.contribution.remove(id);
            } else if (!isEncounterLevel(player, game.kind)) {
                removePlayer(player, game);
                removeEncounterItems(player);
                player.getPersistentData().remove(RETURN_ROOT);
            } else if (!insideArena(player.blockPosition(), game)) {
                removePlayer(player, game);
                removeEncounterItems(player);
                returnPlayer(player);
                player.sendSystemMessage(Component.literal("You left the arena and were returned safely.")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
    }

    private static void announce(MinecraftServer server, Game game, Component message) {
        // Only online participants receive the message.
        for (UUID id : game.players) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                player.sendSystemMessage(message);
            }
        }
    }

    private static void addContribution(ServerPlayer player, Game game, int amount) {
        // Negative amounts count as 0, and the sum saturates instead of overflowing:
        // Integer.MAX_VALUE - 5 plus 10 stays at Integer.MAX_VALUE.
        game.contribution.merge(player.getUUID(), Math.max(0, amount),
                (left, right) -> Integer.MAX_VALUE - left < right ? Integer.MAX_VALUE : left + right);
    }

    private static Game gameFor(ServerPlayer player, Kind kind) {
        // Returns the game of that kind only if the player is a member, so handlers can use a null
        // result to mean not taking part.
        EnumMap<Kind, Game> games = GAMES.get(player.server);
        Game game = games == null ? null : games.get(kind);
        return game != null && game.players.contains(player.getUUID()) ? game : null;
    }

    private static Game gameFor(ServerPlayer player) {
        // Returns the first game containing the player in Kind order; join keeps a player in at
        // most one game, so there is at most one match.
        EnumMap<Kind, Game> games = GAMES.get(player.server);
        if (games == null) {
            return null;
        }
        for (Game game : games.values()) {
            if (game.players.contains(player.getUUID())) {
                return game;
            }
        }
        return null;
    }

    public static boolean hasBossAssignment(ServerPlayer player) {
        // True for an encounter participant, or for a player in the minigame dimension who still
        // has a return record, as after /riftboss; && binds before ||.
        return player != null && (gameFor(player) != null
                || player.level().dimension().equals(MINIGAME_LEVEL)
                && player.getPersistentData().contains(RETURN_ROOT, 10));
    }

    private static void removePlayer(ServerPlayer player, Game game) {
        // Membership, the model's player count, the boss bar and the warmth bar are dropped, but
        // the contribution entry, items and position are left as they are.
        game.players.remove(player.getUUID());
        game.model.setPlayerCount(game.players.size());
        game.bossBar.removePlayer(player);
        game.removeWarmthBar(player);
    }

    private static boolean actionReady(ServerPlayer player, int cooldown) {
        // With no stored timestamp the previous time reads as 0, so the first action passes.
        // Previous 1000, now 1030 and cooldown 35 give 30 < 35, so it is refused; the timestamp
        // moves only on success.
        long now = player.level().getGameTime();
        long previous = player.getPersistentData().getLong(ACTION_TICK);
        if (now - previous < cooldown) {
            return false;
        }
        player.getPersistentData().putLong(ACTION_TICK, now);
        return true;
    }

    private static ServerLevel encounterLevel(MinecraftServer server, Kind kind) {
        // Both kinds play in the OSRS map dimension, so this returns that level for either kind,
        // or null when it is not loaded.
        return server.getLevel(OsrsMapDimension.OSRS_LEVEL);
    }

    private static boolean isEncounterLevel(ServerPlayer player, Kind kind) {
        // Only the dimension is checked; whether the player is actually inside an arena is decided
        // by insideArena.
        return player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL);
    }

    /**
     * Whether the position lies in the minigame dimension or in one of the Wintertodt or Tempoross
     * arena areas of the OSRS map.
     */
    public static boolean isProtectedArena(ServerLevel level, BlockPos pos) {
        // A null level counts as unprotected.
        return level != null && isProtectedArena(level.dimension(), pos);
    }

    public static boolean isProtectedArena(net.minecraft.resources.ResourceKey<Level> dimension, BlockPos pos) {
        // The whole minigame dimension is protected; in the OSRS map only the Wintertodt arena,
        // the Tempoross arena, its lobby and the reward pool are, and && binds before || in this
        // expression.
        return dimension != null && pos != null && (dimension.equals(MINIGAME_LEVEL)
                || dimension.equals(OsrsMapDimension.OSRS_LEVEL)
                && (WintertodtArena.containsMinecraftBlock(pos.getX(), pos.getZ())
                || TemporossArena.containsMinecraftBlock(pos.getX(), pos.getZ())
                || TemporossArena.containsLobbyMinecraftBlock(pos.getX(), pos.getZ())
                || TemporossArena.isRewardPool(pos.getX(), pos.getZ())));
    }

    /**
     * Unlike isProtectedArena, the reward pool does not count, so a player who logs out while
     * claiming rewards is not moved on login.
     */
    private static boolean isEncounterRecoveryPosition(ServerPlayer player) {
        // Only the minigame dimension and the arena coordinates of the OSRS map count as
        // interrupted encounters.
        return player.level().dimension().equals(MINIGAME_LEVEL)
                || player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && (WintertodtArena.containsMinecraftBlock(player.getBlockX(), player.getBlockZ())
                || TemporossArena.containsMinecraftBlock(player.getBlockX(), player.getBlockZ())
                || TemporossArena.containsLobbyMinecraftBlock(player.getBlockX(), player.getBlockZ()));
    }

    private static BlockPos prepareWintertodtArena(ServerLevel level, Game game, boolean resetStations) {
        // The entry and every station tile are prepared on plane 1 before use, and the prepared
        // entry position is returned as the teleport target.
        BlockPos entry = OsrsMapTraversal.prepareCoordinate(
                level, WintertodtArena.ENTRY.osrsX(), WintertodtArena.ENTRY.osrsY(), 1);
        for (WintertodtArena.Tile root : WintertodtArena.BRUMA_ROOTS) {
            OsrsMapTraversal.prepareCoordinate(level, root.osrsX(), root.osrsY(), 1);
        }
        for (WintertodtArena.Tile herb : WintertodtArena.BRUMA_HERBS) {
            OsrsMapTraversal.prepareCoordinate(level, herb.osrsX(), herb.osrsY(), 1);
        }
        for (WintertodtArena.Tile crate : WintertodtArena.SUPPLY_CRATES) {
            OsrsMapTraversal.prepareCoordinate(level, crate.osrsX(), crate.osrsY(), 1);
        }
        for (WintertodtArena.Tile brazier : WintertodtArena.BRAZIERS) {
            OsrsMapTraversal.prepareCoordinate(level, brazier.osrsX(), brazier.osrsY(), 1);
        }
        for (WintertodtArena.Tile pyromancer : WintertodtArena.PYROMANCERS) {
            OsrsMapTraversal.prepareCoordinate(level, pyromancer.osrsX(), pyromancer.osrsY(), 1);
        }
        // While waiting, every brazier is set lit and unbroken, visuals follow that state,
        // leftover marked drops are removed and each pyromancer slot is reset.
        if (resetStations) {
            game.lightAllBraziers();
            for (int index = 0; index < WintertodtArena.BRAZIERS.size(); index++) {
                syncBrazierVisual(level, game, index);
            }
            clearDroppedWintertodtItems(level);
            resetWintertodtPyromancers(level);
        }
        return entry;
    }

    private static void resetWintertodtPyromancers(ServerLevel level) {
        // A missing or incapacitated pyromancer is replaced by a fresh standing one; a standing
        // one is moved back to its station, reconfigured and healed to full.
        for (int index = 0; index < WintertodtArena.PYROMANCERS.size(); index++) {
            OsrsNpcEntity existing = pyromancerAt(level, index);
            if (existing == null || existing.getType() != OsrsGeneratedContent.PYROMANCER.get()) {
                if (existing != null) {
                    existing.discard();
                }
                spawnPyromancer(level, OsrsGeneratedContent.PYROMANCER.get(), index);
                continue;
            }
            configurePyromancer(level, existing, index);
            existing.setHealth(existing.getMaxHealth());
        }
    }

    private static OsrsNpcEntity pyromancerAt(ServerLevel level, int index) {
        // Searches 4 blocks around the station for a pyromancer tagged with this index. Extra
        // matches beyond the first are discarded, so every lookup also removes duplicates.
        if (index < 0 || index >= WintertodtArena.PYROMANCERS.size()) {
            return null;
        }
        BlockPos station = wintertodtTilePosition(level, WintertodtArena.PYROMANCERS.get(index));
        List<OsrsNpcEntity> matches = level.getEntitiesOfClass(OsrsNpcEntity.class,
                new net.minecraft.world.phys.AABB(station).inflate(4.0D),
                entity -> isWintertodtPyromancer(entity)
                        && entity.getPersistentData().getInt(PYROMANCER_INDEX) == index);
        if (matches.isEmpty()) {
            return null;
        }
        OsrsNpcEntity selected = matches.get(0);
        for (int duplicate = 1; duplicate < matches.size(); duplicate++) {
            matches.get(duplicate).discard();
        }
        return selected;
    }

    private static boolean hasStandingPyromancer(ServerLevel level, int index) {
        // A station counts as tended only by the standing pyromancer type, not by an incapacitated
        // one.
        OsrsNpcEntity pyromancer = pyromancerAt(level, index);
        return pyromancer != null && pyromancer.getType() == OsrsGeneratedContent.PYROMANCER.get();
    }

    private static boolean isWintertodtPyromancer(OsrsNpcEntity entity) {
        // Both the standing and the incapacitated type qualify, but only with the int index tag,
        // so ordinary NPCs of the same types are left alone.
        return entity.getPersistentData().contains(PYROMANCER_INDEX, 3)
                && (entity.getType() == OsrsGeneratedContent.PYROMANCER.get()
                || entity.getType() == OsrsGeneratedContent.INCAPACITATED_PYROMANCER.get());
    }

    private static OsrsNpcEntity replacePyromancer(
            ServerLevel level,
            OsrsNpcEntity existing,
            net.minecraft.world.entity.EntityType<OsrsNpcEntity> type,
            int index
    ) {
        // The replacement is spawned first and the old entity is discarded only if that worked, so
        // the station is never left empty; the entity that now stands there is returned.
        OsrsNpcEntity replacement = spawnPyromancer(level, type, index);
        if (replacement != null) {
            existing.discard();
            return replacement;
        }
        return existing;
    }

    private static OsrsNpcEntity spawnPyromancer(
            ServerLevel level,
            net.minecraft.world.entity.EntityType<OsrsNpcEntity> type,
            int index
    ) {
        // create can return null, in which case nothing is spawned and callers keep or skip the
        // old entity.
        OsrsNpcEntity pyromancer = type.create(level);
        if (pyromancer == null) {
            return null;
        }
        configurePyromancer(level, pyromancer, index);
        level.addFreshEntity(pyromancer);
        return pyromancer;
    }

    private static void configurePyromancer(ServerLevel level, OsrsNpcEntity pyromancer, int index) {
        BlockPos position = wintertodtTilePosition(level, WintertodtArena.PYROMANCERS.get(index));
        // Indices 0 and 1 face yaw 270 and every other index faces 90. The name depends on the
        // entity type, and disabled AI, invulnerability and required persistence keep the NPC
        // fixed at its station.
        float yaw = index < 2 ? 270F : 90F;
        pyromancer.moveTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D, yaw, 0F);
        pyromancer.getPersistentData().putInt(PYROMANCER_INDEX, index);
        pyromancer.setCustomName(Component.literal(pyromancer.getType()
                == OsrsGeneratedContent.INCAPACITATED_PYROMANCER.get()
                ? "Incapacitated Pyromancer" : "Pyromancer"));
        pyromancer.setCustomNameVisible(true);
        pyromancer.setNoAi(true);
        pyromancer.setInvulnerable(true);
        pyromancer.setPersistenceRequired();
    }

    /**
     * Removes dropped encounter items within the fixed Wintertodt arena bounds.
     */
    private static void clearDroppedWintertodtItems(ServerLevel level) {
        // The bounds are fixed map coordinates converted to blocks, with the upper edges extended
        // by 3 and the full build height covered. Min and max order the Z ends, so the box is
        // valid whichever way the map Y axis runs.
        int minimumX = OsrsMapData.minecraftX(1609);
        int maximumX = OsrsMapData.minecraftX(1651) + 3;
        int firstZ = OsrsMapData.minecraftZ(3967);
        int secondZ = OsrsMapData.minecraftZ(4026);
        net.minecraft.world.phys.AABB arena = new net.minecraft.world.phys.AABB(
                minimumX, level.getMinBuildHeight(), Math.min(firstZ, secondZ),
                maximumX, level.getMaxBuildHeight(), Math.max(firstZ, secondZ) + 3);
        level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, arena,
                        entity -> isEncounterItem(entity.getItem()))
                .forEach(net.minecraft.world.entity.Entity::discard);
    }

    private static BlockPos wintertodtTilePosition(ServerLevel level, WintertodtArena.Tile tile) {
        // Uses the tile's centre column and the reconstructed surface on plane 1; the
        // Integer.MIN_VALUE result means no reconstructed surface, and then the map data surface
        // is used. The returned position is one block above the floor.
        int x = OsrsMapData.minecraftCenterX(tile.osrsX());
        int z = OsrsMapData.minecraftCenterZ(tile.osrsY());
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(data, 1, x, z);
        if (floorY == Integer.MIN_VALUE) {
            floorY = data.surfaceY(1, tile.osrsX(), tile.osrsY());
        }
        return new BlockPos(x, floorY + 1, z);
    }

    private static void prepareTemporossArena(ServerLevel level, Game game, boolean resetStations) {
        // Every Tempoross tile is prepared on its own plane; while waiting, marked drops in the
        // arena are cleared and any leftover boss is removed, since the boss only appears when the
        // round starts.
        prepareTemporossTile(level, TemporossArena.LOBBY_ENTRY);
        prepareTemporossTile(level, TemporossArena.ENCOUNTER_ENTRY);
        prepareTemporossTile(level, TemporossArena.CENTER);
        for (TemporossArena.Tile cannon : TemporossArena.HARPOONFISH_CANNONS) {
            prepareTemporossTile(level, cannon);
        }
        for (TemporossArena.Tile shrine : TemporossArena.COOKING_SHRINES) {
            prepareTemporossTile(level, shrine);
        }
        for (TemporossArena.Tile tether : TemporossArena.TETHERS) {
            prepareTemporossTile(level, tether);
        }
        for (TemporossArena.Tile spot : TemporossArena.FISHING_SPOTS) {
            prepareTemporossTile(level, spot);
        }
        if (resetStations) {
            clearDroppedTemporossItems(level);
            removeTemporossBoss(level);
        }
    }

    private static void prepareTemporossTile(ServerLevel level, TemporossArena.Tile tile) {
        OsrsMapTraversal.prepareCoordinate(
                level, tile.osrsX(), tile.osrsY(), tile.plane());
    }

    private static void clearDroppedTemporossItems(ServerLevel level) {
        // Only encounter items within the fixed Tempoross arena bounds are removed.
        int minimumX = OsrsMapData.minecraftX(3026);
        // As with Wintertodt, the upper edges are extended by 3 and the Z ends are ordered with
        // min and max before building the box.
        int maximumX = OsrsMapData.minecraftX(3065) + 3;
        int firstZ = OsrsMapData.minecraftZ(2822);
        int secondZ = OsrsMapData.minecraftZ(2877);
        AABB arena = new AABB(
                minimumX,
                level.getMinBuildHeight(),
                Math.min(firstZ, secondZ),
                maximumX,
                level.getMaxBuildHeight(),
                Math.max(firstZ, secondZ) + 3);
        level.getEntitiesOfClass(
                        net.minecraft.world.entity.item.ItemEntity.class,
                        arena,
                        entity -> isEncounterItem(entity.getItem()))
                .forEach(net.minecraft.world.entity.Entity::discard);
    }

    private static BlockPos temporossTilePosition(ServerLevel level, TemporossArena.Tile tile) {
        // Same lookup as wintertodtTilePosition, but the tile's own plane is used instead of plane
        // 1.
        int x = OsrsMapData.minecraftCenterX(tile.osrsX());
        int z = OsrsMapData.minecraftCenterZ(tile.osrsY());
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                data, tile.plane(), x, z);
        if (floorY == Integer.MIN_VALUE) {
            floorY = data.surfaceY(tile.plane(), tile.osrsX(), tile.osrsY());
        }
        return new BlockPos(x, floorY + 1, z);
    }

    /**
     * Spawns the single Tempoross NPC at the arena centre without AI, scaled by
     * {@link #TEMPOROSS_ENCOUNTER_SCALE}; an existing boss is only rescaled.
     */
    private static void ensureTemporossBoss(ServerLevel level) {
        // temporossBoss also discards duplicates, so at most one marked boss is left to rescale.
        OsrsNpcEntity existing = temporossBoss(level);
        if (existing != null) {
            existing.setArenaScale(TEMPOROSS_ENCOUNTER_SCALE);
            return;
        }
        OsrsNpcEntity boss = OsrsGeneratedContent.TEMPOROSS.get().create(level);
        if (boss == null) {
            return;
        }
        BlockPos position = temporossTilePosition(level, TemporossArena.CENTER);
        boss.moveTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D, 180F, 0F);
        boss.setArenaScale(TEMPOROSS_ENCOUNTER_SCALE);
        // The marker lets temporossBoss and removeTemporossBoss tell this encounter boss apart
        // from other NPCs of the same type.
        boss.getPersistentData().putBoolean(TEMPOROSS_BOSS_MARKER, true);
        boss.setCustomName(Component.literal("Tempoross"));
        boss.setCustomNameVisible(false);
        boss.setNoAi(true);
        boss.setNoGravity(true);
        boss.setInvulnerable(true);
        boss.setPersistenceRequired();
        level.addFreshEntity(boss);
    }

    private static OsrsNpcEntity temporossBoss(ServerLevel level) {
        // Searches 100 blocks around the centre tile for the marked boss type; every match after
        // the first is discarded.
        BlockPos center = temporossTilePosition(level, TemporossArena.CENTER);
        List<OsrsNpcEntity> matches = level.getEntitiesOfClass(OsrsNpcEntity.class,
                new net.minecraft.world.phys.AABB(center).inflate(100.0D),
                entity -> entity.getType() == OsrsGeneratedContent.TEMPOROSS.get()
                        && entity.getPersistentData().getBoolean(TEMPOROSS_BOSS_MARKER));
        if (matches.isEmpty()) {
            return null;
        }
        OsrsNpcEntity selected = matches.get(0);
        for (int index = 1; index < matches.size(); index++) {
            matches.get(index).discard();
        }
        return selected;
    }

    private static void removeTemporossBoss(ServerLevel level) {
        // Matches on the marker alone, so any marked NPC in range is removed whatever its type.
        BlockPos center = temporossTilePosition(level, TemporossArena.CENTER);
        level.getEntitiesOfClass(OsrsNpcEntity.class,
                        new net.minecraft.world.phys.AABB(center).inflate(100.0D),
                        entity -> entity.getPersistentData().getBoolean(TEMPOROSS_BOSS_MARKER))
                .forEach(net.minecraft.world.entity.Entity::discard);
    }

    private static int enterRiftBoss(ServerPlayer player) {
        // Only available while The Convergence is the active quest and its current objective is
        // the Colossus fight; a missing minigame level returns 0 with no message.
        if (QuestData.activeQuest(player) != QuestType.THE_CONVERGENCE
                || !"defeat_riftbound_colossus".equals(QuestData.currentObjectiveId(player))) {
            player.sendSystemMessage(Component.literal("The Riftbound Colossus is unlocked during The Convergence.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        ServerLevel level = player.server.getLevel(MINIGAME_LEVEL);
        if (level == null) {
            return 0;
        }
        // The return is recorded before the teleport. The player lands 20 blocks along +Z from the
        // centre and one block up, and new halves spawn only if none of theirs are alive, so
        // re-entering does not duplicate them.
        rememberReturn(player);
        ensureRiftArena(level);
        player.teleportTo(level, RIFT_CENTER.getX() + 0.5D, RIFT_CENTER.getY() + 1.0D,
                RIFT_CENTER.getZ() + 20.5D, 180F, 0F);
        if (riftBossesAlive(level, player.getUUID()) == 0) {
            spawnRiftBosses(level, player);
        }
        player.sendSystemMessage(Component.literal(
                        "The Colossus has two linked halves: a Minecraft Core and a Gielinor Echo. Defeat both.")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        return 1;
    }

    private static void ensureRiftArena(ServerLevel level) {
        // The beacon under the centre marks a finished arena. Otherwise an obsidian base 53 × 53
        // sits two blocks down, a 51 × 51 brick floor above it, and a ring at ±25 alternates
        // emerald on even offsets and purpur on odd ones: offset 0 is emerald and the corners at
        // ±25 are purpur.
        if (level.getBlockState(RIFT_CENTER.below()).is(net.minecraft.world.level.block.Blocks.BEACON)) {
            return;
        }
        fill(level, RIFT_CENTER.offset(-26, -2, -26), RIFT_CENTER.offset(26, -2, 26),
                net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState());
        fill(level, RIFT_CENTER.offset(-25, -1, -25), RIFT_CENTER.offset(25, -1, 25),
                net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        level.setBlock(RIFT_CENTER.below(),
                net.minecraft.world.level.block.Blocks.BEACON.defaultBlockState(), 3);
        for (int offset = -25; offset <= 25; offset++) {
            BlockState edge = (offset & 1) == 0
                    ? net.minecraft.world.level.block.Blocks.EMERALD_BLOCK.defaultBlockState()
                    : net.minecraft.world.level.block.Blocks.PURPUR_BLOCK.defaultBlockState();
            level.setBlock(RIFT_CENTER.offset(offset, 0, -25), edge, 3);
            level.setBlock(RIFT_CENTER.offset(offset, 0, 25), edge, 3);
            level.setBlock(RIFT_CENTER.offset(-25, 0, offset), edge, 3);
            level.setBlock(RIFT_CENTER.offset(25, 0, offset), edge, 3);
        }
    }

    public static boolean isRiftBossCore(Mob mob) {
        // True only for a Warden carrying a rift owner tag, which picks out the Minecraft Core
        // half from ordinary Wardens.
        return mob.getType() == EntityType.WARDEN
                && mob.getPersistentData().hasUUID(RIFT_OWNER);
    }

    private static void spawnRiftBosses(ServerLevel level, ServerPlayer owner) {
        // The core spawns 7 blocks toward -X and the echo 7 blocks toward +X, each one block up;
        // both are configured and finalised, then aimed at the owner before being added to the
        // level.
        Warden core = EntityType.WARDEN.create(level);
        if (core != null) {
            configureRiftPart(core, owner, RIFT_CENTER.offset(-7, 1, 0),
                    "Riftbound Colossus · Minecraft Core");
            core.finalizeSpawn(level, level.getCurrentDifficultyAt(core.blockPosition()),
                    MobSpawnType.EVENT, null);
            core.setTarget(owner);
            level.addFreshEntity(core);
        }

        Entity echo = OsrsGeneratedContent.WHISPERER.get().create(level);
        // The echo is set up only if the created entity is a Mob, since targeting and spawn
        // finalising need one.
        if (echo instanceof Mob mob) {
            configureRiftPart(mob, owner, RIFT_CENTER.offset(7, 1, 0),
                    "Riftbound Colossus · Gielinor Echo");
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                    MobSpawnType.EVENT, null);
            mob.setTarget(owner);
            level.addFreshEntity(mob);
        }
    }

    private static void configureRiftPart(Mob mob, ServerPlayer owner, BlockPos pos, String name) {
        // Position, owner tag, purple name and required persistence are set before the mob is
        // added, so the owner link survives chunk unloads.
        mob.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0F, 0F);
        mob.getPersistentData().putUUID(RIFT_OWNER, owner.getUUID());
        mob.setCustomName(Component.literal(name).withStyle(ChatFormatting.LIGHT_PURPLE));
        mob.setCustomNameVisible(true);
        mob.setPersistenceRequired();
    }

    private static int riftBossesAlive(ServerLevel level, UUID owner) {
        // Counts living entities of any type within 32 blocks of the rift centre in the given
        // level whose owner tag matches.
        return level.getEntities((Entity) null, new AABB(RIFT_CENTER).inflate(32.0D),
                entity -> entity.isAlive()
                        && entity.getPersistentData().hasUUID(RIFT_OWNER)
                        && owner.equals(entity.getPersistentData().getUUID(RIFT_OWNER))).size();
    }

    private static void rememberReturn(ServerPlayer player) {
        // An existing record is never overwritten, and nothing is recorded from inside the
        // minigame dimension, so a return always leads back to where the player first came from.
        if (player.getPersistentData().contains(RETURN_ROOT, 10)
                || player.level().dimension().equals(MINIGAME_LEVEL)) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.putString(RETURN_DIMENSION, player.level().dimension().location().toString());
        root.putDouble(RETURN_X, player.getX());
        root.putDouble(RETURN_Y, player.getY());
        root.putDouble(RETURN_Z, player.getZ());
        root.putFloat(RETURN_YAW, player.getYRot());
        root.putFloat(RETURN_PITCH, player.getXRot());
        player.getPersistentData().put(RETURN_ROOT, root);
    }

    private static void returnPlayer(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // Without a record the dimension falls back to the overworld and each missing coordinate
        // (tag type 6, a double) to the shared spawn, with rotation read as 0. A destination that
        // is unloaded or is the minigame dimension is replaced by the overworld.
        CompoundTag root = persistent.contains(RETURN_ROOT, 10)
                ? persistent.getCompound(RETURN_ROOT) : new CompoundTag();
        ResourceLocation id = ResourceLocation.tryParse(root.getString(RETURN_DIMENSION));
        ResourceKey<Level> key = id == null ? Level.OVERWORLD
                : ResourceKey.create(Registries.DIMENSION, id);
        ServerLevel level = player.server.getLevel(key);
        if (level == null || level.dimension().equals(MINIGAME_LEVEL)) {
            level = player.server.overworld();
        }
        BlockPos spawn = level.getSharedSpawnPos();
        double x = root.contains(RETURN_X, 6) ? root.getDouble(RETURN_X) : spawn.getX() + 0.5D;
        double y = root.contains(RETURN_Y, 6) ? root.getDouble(RETURN_Y) : spawn.getY();
        double z = root.contains(RETURN_Z, 6) ? root.getDouble(RETURN_Z) : spawn.getZ() + 0.5D;
        player.teleportTo(level, x, y, z, root.getFloat(RETURN_YAW), root.getFloat(RETURN_PITCH));
        player.setDeltaMovement(Vec3.ZERO);
        // The record is removed after every return, so a later leave or login finds nothing to act
        // on.
        persistent.remove(RETURN_ROOT);
    }

    /**
     * Moves a player leaving the waiting lobby to the Tempoross dock.
     */
    private static void moveToTemporossDock(ServerPlayer player) {
        ServerLevel level = player.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            return;
        }
        // The dock is a fixed map coordinate on plane 0; the player is placed at the block's
        // centre facing yaw 90 with movement and fall distance cleared.
        BlockPos dock = OsrsMapTraversal.prepareCoordinate(
                level, 3137, 2840, 0);
        player.closeContainer();
        player.stopRiding();
        player.teleportTo(level, dock.getX() + 0.5D, dock.getY(), dock.getZ() + 0.5D, 90F, 0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0F;
    }

    private static boolean insideArena(BlockPos player, Game game) {
        // Wintertodt players are judged by the arena bounds in every phase. Tempoross players are
        // judged by the lobby only while waiting and by the encounter area once active.
        if (game.kind == Kind.WINTERTODT) {
            return WintertodtArena.containsMinecraftBlock(player.getX(), player.getZ());
        }
        boolean waiting = game.model.phase() == SkillingBossModel.Phase.PREPARING;
        // Before departure players wait in the lobby rather than the encounter area.
        return waiting
                ? TemporossArena.containsLobbyMinecraftBlock(player.getX(), player.getZ())
                : TemporossArena.containsMinecraftBlock(player.getX(), player.getZ());
    }

    private static void grantStarterSupplies(ServerPlayer player, Kind kind) {
        // Called only for new participants. Tempoross grants a harpoon only when the player has no
        // harpoon at all, marked or not.
        boolean granted = false;
        if (kind == Kind.TEMPOROSS) {
            if (!inventoryContains(player, stack -> stack.is(OsrsGeneratedContent.HARPOON.get()))) {
                giveOrDrop(player, encounterItem(OsrsGeneratedContent.HARPOON.get(),
                        1, TEMPOROSS_SUPPLY, "Tempoross harpoon"));
                granted = true;
            }
        } else {
            // Vials top up the potion containers to 4, counting empty vials and filled potions
            // together: one potion and one vial already held means two vials are given.
            granted = grantMissingWintertodtTools(player);
            // Only top up potion containers to the starter amount.
            int potionContainers = countEncounterItems(player, EMPTY_REJUVENATION_VIAL)
                    + countEncounterItems(player, REJUVENATION_POTION);
            if (potionContainers < STARTER_REJUVENATION_VIALS) {
                giveOrDrop(player, emptyRejuvenationVial(STARTER_REJUVENATION_VIALS - potionContainers));
                granted = true;
            }
        }
        if (granted) {
            player.sendSystemMessage(Component.literal(
                            "Temporary starter supplies were added to your inventory; they are removed when you leave.")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    private static void restockWintertodtSupplies(ServerPlayer player) {
        // Missing tools come first, then up to 4 vials, capped so the player holds no more than 16
        // containers: with 14 held, min(4, 2) = 2, and at 16 or more none are given. The crate
        // sound plays even when nothing is handed out.
        boolean granted = grantMissingWintertodtTools(player);
        int potionContainers = countEncounterItems(player, EMPTY_REJUVENATION_VIAL)
                + countEncounterItems(player, REJUVENATION_POTION);
        int vials = Math.min(STARTER_REJUVENATION_VIALS, 16 - potionContainers);
        if (vials > 0) {
            giveOrDrop(player, emptyRejuvenationVial(vials));
            granted = true;
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.CHEST_OPEN,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.1F);
        if (granted) {
            player.sendSystemMessage(Component.literal(
                            "You search the crate and replenish your Wintertodt supplies.")
                    .withStyle(ChatFormatting.YELLOW));
        } else {
            stationMessage(player, "You already have a full set of tools and potion containers.");
        }
    }

    private static boolean grantMissingWintertodtTools(ServerPlayer player) {
        // Any axe, either firemaking tool, or any hammer already carried counts, so the player's
        // own tools are used and kept. Only granted tools carry the marker and are taken back on
        // leave.
        boolean granted = false;
        if (!inventoryContains(player, stack -> stack.getItem() instanceof AxeItem)) {
            giveOrDrop(player, encounterItem(net.minecraft.world.item.Items.STONE_AXE,
                    1, WINTERTODT_SUPPLY, "Bruma axe"));
            granted = true;
        }
        if (!inventoryContains(player, SkillingBossEvents::isFiremakingTool)) {
            giveOrDrop(player, encounterItem(OsrsGeneratedContent.TINDERBOX.get(),
                    1, WINTERTODT_SUPPLY, "Brazier tinderbox"));
            granted = true;
        }
        if (!inventoryContains(player, stack -> stack.is(OsrsGeneratedContent.HAMMER.get()))) {
            giveOrDrop(player, encounterItem(OsrsGeneratedContent.HAMMER.get(),
                    1, WINTERTODT_SUPPLY, "Brazier repair hammer"));
            granted = true;
        }
        return granted;
    }

    private static boolean inventoryContains(ServerPlayer player,
            java.util.function.Predicate<ItemStack> predicate) {
        // Checks every slot the inventory container exposes, which includes armour and off-hand
        // slots.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (predicate.test(player.getInventory().getItem(slot))) {
                return true;
            }
        }
        return false;
    }

    private static int countEncounterItems(ServerPlayer player, String marker) {
        // Adds up stack counts, not stacks, so two stacks of 3 vials count as 6.
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isEncounterItem(stack, marker)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static ItemStack encounterItem(
            net.minecraft.world.item.Item item, int count, String marker, String name) {
        // The marker is the only entry in the stack's custom data, and the visible name is set in
        // aqua so marked items stand out from the player's own.
        ItemStack stack = new ItemStack(item, count);
        CompoundTag custom = new CompoundTag();
        custom.putString(ENCOUNTER_ITEM, marker);
        stack.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(custom));
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).withStyle(ChatFormatting.AQUA));
        return stack;
    }

    private static ItemStack emptyRejuvenationVial() {
        return emptyRejuvenationVial(1);
    }

    private static ItemStack emptyRejuvenationVial(int count) {
        return encounterItem(net.minecraft.world.item.Items.GLASS_BOTTLE,
                count, EMPTY_REJUVENATION_VIAL, "Empty rejuvenation vial");
    }

    private static ItemStack rejuvenationPotion() {
        ItemStack potion = encounterItem(net.minecraft.world.item.Items.POTION,
                1, REJUVENATION_POTION, "Warming rejuvenation potion");
        // Vanilla potions stack to 1, so MAX_STACK_SIZE is raised to 16; the contents are plain
        // water, with no effect of their own when drunk.
        potion.set(DataComponents.MAX_STACK_SIZE, REJUVENATION_POTION_STACK_SIZE);
        potion.set(DataComponents.POTION_CONTENTS,
                PotionContents.EMPTY.withPotion(net.minecraft.world.item.alchemy.Potions.WATER));
        return potion;
    }

    private static boolean isEncounterItem(ItemStack stack, String marker) {
        // Stacks without custom data read the default component, whose missing key never equals a
        // non-empty marker, so unmarked stacks never match.
        return marker.equals(stack.getOrDefault(DataComponents.CUSTOM_DATA,
                        net.minecraft.world.item.component.CustomData.EMPTY)
                .copyTag().getString(ENCOUNTER_ITEM));
    }

    private static boolean isEncounterItem(ItemStack stack) {
        // Any non-empty marker counts, so this catches every kind of encounter item at once.
        return !stack.getOrDefault(DataComponents.CUSTOM_DATA,
                        net.minecraft.world.item.component.CustomData.EMPTY)
                .copyTag().getString(ENCOUNTER_ITEM).isEmpty();
    }

    private static void removeEncounterItems(ServerPlayer player) {
        // Clears every marked slot, then pushes the change to the open menu so the client sees the
        // items vanish.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isEncounterItem(player.getInventory().getItem(slot))) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        player.containerMenu.broadcastChanges();
    }

    private static void consumeEncounterItem(ServerPlayer player, String marker) {
        // Takes one item from the first matching slot in slot order; creative players lose
        // nothing.
        if (player.isCreative()) {
            return;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isEncounterItem(stack, marker)) {
                stack.shrink(1);
                player.containerMenu.broadcastChanges();
                return;
            }
        }
    }

    private static void stationMessage(ServerPlayer player, String message) {
        // Sent to the action bar in gray, so station hints do not fill the chat.
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), true);
    }

    private static boolean isTemporossStation(BlockPos pos) {
        return TemporossArena.isStation(pos.getX(), pos.getZ());
    }

    private static boolean isWintertodtStation(BlockPos pos) {
        return WintertodtArena.isStation(pos.getX(), pos.getZ());
    }

    private static void consumeOne(ServerPlayer player, ItemStack stack) {
        // Shrinks the stack passed in, usually the held one; creative players keep it, but the
        // menu is synced either way.
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        player.containerMenu.broadcastChanges();
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Works on a copy, so callers can reuse a template stack; when the inventory reports that
        // the copy could not be added, the remaining copy is dropped near the player.
        ItemStack copy = stack.copy();
        if (!player.getInventory().add(copy) && !copy.isEmpty()) {
            player.drop(copy, false);
        }
        player.containerMenu.broadcastChanges();
    }

    private static int seconds(int ticks) {
        // Rounds up to whole seconds: 21 ticks give 40 / 20 = 2, 20 ticks give 1, and a negative
        // count ends at 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    private static void consume(PlayerInteractEvent.RightClickItem event) {
        // Cancelling stops the vanilla handling of the click, and SUCCESS is the result the
        // cancelled interaction reports.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void consume(PlayerInteractEvent.RightClickBlock event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void consume(PlayerInteractEvent.EntityInteract event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void fill(ServerLevel level, BlockPos first, BlockPos second, BlockState state) {
        // Fills the inclusive box between two corners given in any order; flag 2 sends the changes
        // to clients without neighbour updates.
        for (int x = Math.min(first.getX(), second.getX()); x <= Math.max(first.getX(), second.getX()); x++) {
            for (int y = Math.min(first.getY(), second.getY()); y <= Math.max(first.getY(), second.getY()); y++) {
                for (int z = Math.min(first.getZ(), second.getZ()); z <= Math.max(first.getZ(), second.getZ()); z++) {
                    level.setBlock(new BlockPos(x, y, z), state, 2);
                }
            }
        }
    }

    /**
     * Each kind carries its command literal, the name used in messages and bars, and the
     * instructions sent on entry.
     */
    private enum Kind {
        TEMPOROSS("tempoross", "Tempoross", "Catch harpoonfish at the shoals, cook them at the shrines, "
                + "and load them into the crates beside the harpoonfish cannons before the timer ends. "
                + "Tempoross cannot hurt you, and there are no destructive waves."),
        WINTERTODT("wintertodt", "Wintertodt", "Search the supply crates for tools and vials, cut bruma roots "
                + "and feed them into lit braziers, pick bruma herbs and combine them with the vials, "
                + "tend the pyromancers, and repair or relight the sacred braziers.");

        private final String command;
        private final String displayName;
        private final String instructions;

        Kind(String command, String displayName, String instructions) {
            this.command = command;
            this.displayName = displayName;
            this.instructions = instructions;
        }

        String command() {
            return command;
        }

        String displayName() {
            return displayName;
        }

        String instructions() {
            return instructions;
        }
    }

    /**
     * State for one round of one kind. Contribution entries outlive membership until the Game is
     * dropped, warmth and warmth bars exist only for Wintertodt players, and the brazier arrays
     * are sized to the arena's brazier list.
     */
    private static final class Game {
        private final Kind kind;
        private final SkillingBossModel model;
        private final Set<UUID> players = new LinkedHashSet<>();
        private final Map<UUID, Integer> contribution = new LinkedHashMap<>();
        private final Map<UUID, Integer> warmth = new LinkedHashMap<>();
        private final Map<UUID, ServerBossEvent> warmthBars = new LinkedHashMap<>();
        private final ServerBossEvent bossBar;
        private final boolean[] wintertodtBraziers = new boolean[WintertodtArena.BRAZIERS.size()];
        private final boolean[] wintertodtBrokenBraziers = new boolean[WintertodtArena.BRAZIERS.size()];
        private int activeTicks;

        /**
         * The players argument only seeds the model; join sets the real count afterwards. Every
         * round starts with all braziers lit and none broken.
         */
        private Game(Kind kind, int players) {
            this.kind = kind;
            model = new SkillingBossModel(players);
            bossBar = new ServerBossEvent(Component.literal(kind.displayName()),
                    kind == Kind.TEMPOROSS ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.WHITE,
                    BossEvent.BossBarOverlay.PROGRESS);
            // Only the Wintertodt boss bar darkens the screen.
            bossBar.setDarkenScreen(kind == Kind.WINTERTODT);
            lightAllBraziers();
        }

        private boolean isBrazierLit(int index) {
            // Out-of-range indices read as unlit, and the other accessors ignore them, so callers
            // may pass pyromancer indices unchecked.
            return index >= 0 && index < wintertodtBraziers.length && wintertodtBraziers[index];
        }

        private void setBrazierLit(int index, boolean lit) {
            if (index >= 0 && index < wintertodtBraziers.length) {
                wintertodtBraziers[index] = lit;
            }
        }

        private boolean isBrazierBroken(int index) {
            return index >= 0 && index < wintertodtBrokenBraziers.length
                    && wintertodtBrokenBraziers[index];
        }

        /**
         * Breaking also puts the brazier out; repairing does not relight it.
         */
        private void setBrazierBroken(int index, boolean broken) {
            if (index >= 0 && index < wintertodtBrokenBraziers.length) {
                wintertodtBrokenBraziers[index] = broken;
                if (broken) {
                    wintertodtBraziers[index] = false;
                }
            }
        }

        private void lightAllBraziers() {
            Arrays.fill(wintertodtBraziers, true);
            Arrays.fill(wintertodtBrokenBraziers, false);
        }

        private void addWarmthBar(ServerPlayer player) {
            // Warmth restarts at the maximum, and any older bar for the same player is emptied
            // before a new one replaces it, so a player never sees two warmth bars.
            UUID id = player.getUUID();
            warmth.put(id, MAXIMUM_WARMTH);
            ServerBossEvent old = warmthBars.remove(id);
            if (old != null) {
                old.removeAllPlayers();
            }
            ServerBossEvent bar = new ServerBossEvent(
                    Component.literal("Warmth - 100/100"), BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.NOTCHED_10);
            bar.addPlayer(player);
            warmthBars.put(id, bar);
        }

        private void removeWarmthBar(ServerPlayer player) {
            // Warmth and the bar are dropped together, so a returning player starts again at full
            // warmth.
            UUID id = player.getUUID();
            warmth.remove(id);
            ServerBossEvent bar = warmthBars.remove(id);
            if (bar != null) {
                bar.removeAllPlayers();
            }
        }

        private int warmth(UUID player) {
            // An unknown player reads as full warmth.
            return warmth.getOrDefault(player, MAXIMUM_WARMTH);
        }

        private int changeWarmth(UUID player, int amount) {
            // Clamps to 0..100 and updates the bar: progress, text and colour, with red at 25 or
            // less, pink at 50 or less and yellow above. At 30, a 12-point loss gives 18 and turns
            // the bar red.
            int updated = Math.max(0, Math.min(MAXIMUM_WARMTH, warmth(player) + amount));
            warmth.put(player, updated);
            ServerBossEvent bar = warmthBars.get(player);
            if (bar != null) {
                bar.setProgress(updated / (float) MAXIMUM_WARMTH);
                bar.setName(Component.literal("Warmth - " + updated + "/100"));
                bar.setColor(updated <= 25 ? BossEvent.BossBarColor.RED
                        : updated <= 50 ? BossEvent.BossBarColor.PINK : BossEvent.BossBarColor.YELLOW);
            }
            return updated;
        }
    }
}
