/*
 * Runs one Guardians of the Rift round per server inside a fixed rectangle of the OSRS map
 * dimension, turning block clicks, remains mining, Great Guardian clicks, /gotr commands and
 * server ticks into changes on a shared RuntimeGame. Each RuntimeGame pairs a
 * GuardiansOfTheRiftModel, which owns phase, charge, barriers and timers, with a per-player
 * Participant that counts fragments, essence, cells, energy and contribution. Players join, mine
 * remains into fragments, chisel them into essence, craft at the two rotating active portals to
 * gain runes, energy and charged cells, then feed energy to the Great Guardian or spend cells on
 * barriers and rift guardians. The tick handler advances the model, reacts to the flags in its
 * TickResult, settles rewards once per completed round into player persistent data, and refreshes
 * names, beams and action-bar text. Reward counters in persistent data are copied across player
 * clones so they outlast the entity.
 */
package com.alsavia.anotherscape.minigame;

import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.GotrTargetBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.skill.RunecraftingProgression;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillingOutfitBonuses;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

public final class GuardiansOfTheRiftEvents {
    /**
     * One RuntimeGame per running server, created lazily by game() and dropped in onServerStopped;
     * the weak keys also let an entry go once its server is no longer referenced.
     */
    private static final Map<MinecraftServer, RuntimeGame> GAMES = new WeakHashMap<>();
    /**
     * Persistent-data key written on spawned NPCs; gotrEntities finds the Great Guardian and
     * abyssal mobs by this tag rather than by entity type.
     */
    private static final String GOTR_ROLE = "anotherscapeGotrRole";
    private static final String GREAT_GUARDIAN_ROLE = "great_guardian";
    private static final String ABYSSAL_ROLE = "abyssal_wave";
    /**
     * Player persistent-data keys: banked reward searches (a long), progress toward the next
     * search (shown out of 20), pearls and victory count. All four are carried over in
     * onPlayerClone.
     */
    private static final String REWARD_SEARCHES = "AnotherscapeGotrSearches";
    private static final String REWARD_PROGRESS = "AnotherscapeGotrRewardProgress";
    private static final String ABYSSAL_PEARLS = "AnotherscapeGotrPearls";
    private static final String COMPLETIONS = "AnotherscapeGotrCompletions";

    /**
     * Temple bounds in OSRS tile coordinates, inclusive on both ends; the y values are compared
     * against OsrsMapData.osrsY of a block's Z, not its height.
     */
    private static final int MIN_X = 3586;
    private static final int MAX_X = 3644;
    private static final int MIN_Y = 9477;
    private static final int MAX_Y = 9521;
    private static final int GREAT_GUARDIAN_X = 3615;
    private static final int GREAT_GUARDIAN_Y = 9503;

    /**
     * Active portals change every 900 ticks of the active phase, which is 45 seconds at the
     * standard 20 ticks per second.
     */
    private static final int PORTAL_ROTATION_TICKS = 900;
    /**
     * Cyan dust for the elemental beam and violet for the catalytic one, both at particle scale
     * 1.45; drawn by displayPortalBeam.
     */
    private static final DustParticleOptions ELEMENTAL_BEAM = new DustParticleOptions(new Vector3f(0.08F, 0.78F, 1.0F), 1.45F);
    private static final DustParticleOptions CATALYTIC_BEAM = new DustParticleOptions(new Vector3f(0.82F, 0.15F, 1.0F), 1.45F);

    /**
     * Order matters: activePortal picks entries by rotation modulo length, so the elemental
     * guardians cycle AIR, WATER, EARTH, FIRE. The cell tier is what an uncharged cell becomes
     * when charged at that portal.
     */
    private static final Portal[] ELEMENTAL_PORTALS = {
            new Portal(3617, 9494, RuneType.AIR, true, GuardiansOfTheRiftModel.CellTier.WEAK),
            new Portal(3623, 9500, RuneType.WATER, true, GuardiansOfTheRiftModel.CellTier.MEDIUM),
            new Portal(3623, 9505, RuneType.EARTH, true, GuardiansOfTheRiftModel.CellTier.MEDIUM),
            new Portal(3617, 9511, RuneType.FIRE, true, GuardiansOfTheRiftModel.CellTier.STRONG)
    };
    /**
     * Catalytic rotation is offset by one, so rotation 0 selects BODY (index 1) rather than MIND;
     * eight entries mean the pair of active portals repeats only after eight rotations.
     */
    private static final Portal[] CATALYTIC_PORTALS = {
            new Portal(3612, 9494, RuneType.MIND, false, GuardiansOfTheRiftModel.CellTier.WEAK),
            new Portal(3608, 9496, RuneType.BODY, false, GuardiansOfTheRiftModel.CellTier.MEDIUM),
            new Portal(3621, 9496, RuneType.COSMIC, false, GuardiansOfTheRiftModel.CellTier.MEDIUM),
            new Portal(3606, 9500, RuneType.CHAOS, false, GuardiansOfTheRiftModel.CellTier.STRONG),
            new Portal(3621, 9509, RuneType.NATURE, false, GuardiansOfTheRiftModel.CellTier.STRONG),
            new Portal(3608, 9509, RuneType.LAW, false, GuardiansOfTheRiftModel.CellTier.STRONG),
            new Portal(3606, 9505, RuneType.DEATH, false, GuardiansOfTheRiftModel.CellTier.OVERCHARGED),
            new Portal(3612, 9511, RuneType.BLOOD, false, GuardiansOfTheRiftModel.CellTier.OVERCHARGED)
    };

    /**
     * Seven barrier tiles; the array index is the barrier number passed to model.useCell and shown
     * to players as index + 1.
     */
    private static final int[][] CELL_TILES = {
            {3608, 9503}, {3609, 9507}, {3611, 9509}, {3615, 9510},
            {3619, 9509}, {3621, 9507}, {3622, 9503}
    };

    private GuardiansOfTheRiftEvents() {
    }

    /**
     * Registers /gotr for players only: the bare command and "howto" both print the guide, and
     * "reset" additionally needs permission level 2. Each branch resolves the calling player and
     * may throw if the source has none.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("gotr")
                .requires(source -> source.isPlayer())
                .executes(context -> showHowTo(context.getSource().getPlayerOrException()))
                .then(Commands.literal("join").executes(context -> joinFromCommand(context.getSource().getPlayerOrException())))
                .then(Commands.literal("howto").executes(context -> showHowTo(context.getSource().getPlayerOrException())))
                .then(Commands.literal("status").executes(context -> showStatus(context.getSource().getPlayerOrException())))
                .then(Commands.literal("rewards").executes(context -> showRewards(context.getSource().getPlayerOrException())))
                .then(Commands.literal("reset").requires(source -> source.hasPermission(2))
                        .executes(context -> resetGame(context.getSource().getPlayerOrException()))));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTempleUse(PlayerInteractEvent.RightClickBlock event) {
        // RightClickBlock fires once per hand, so ignoring the off hand keeps a single click from
        // acting twice; handling is limited to server players in the OSRS dimension.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }

        // Converts the clicked block's Minecraft X and Z into OSRS tile coordinates before any
        // station or zone lookups.
        int x = OsrsMapData.osrsX(event.getPos().getX());
        int y = OsrsMapData.osrsY(event.getPos().getZ());
        if (!insideTemple(x, y)) {
            return;
        }

        RuntimeGame game = game(player.server);
        boolean handled;
        BlockState state = level.getBlockState(event.getPos());
        // Dedicated target blocks carry their station in a block-state property. CELL_TILE uses
        // the clicked tile's own coordinates because seven barriers share that target, while other
        // targets use their fixed station coordinates so the block's exact placement does not
        // matter.
        if (state.is(ModBlocks.GOTR_TARGET.get())) {
            GuardiansOfTheRiftTarget target = state.getValue(GotrTargetBlock.TARGET);
            if (target == GuardiansOfTheRiftTarget.GREAT_GUARDIAN) {
                feedGuardian(player, game, event.getPos());
            } else {
                // interactAt only returns false here for a non-participant at a station that needs
                // a joined player, hence the join prompt.
                if (!interactAt(player, game, target == GuardiansOfTheRiftTarget.CELL_TILE ? x : target.x(), target == GuardiansOfTheRiftTarget.CELL_TILE ? y : target.y(), event.getPos())) {
                    say(player, "Use /gotr join before using this station.", ChatFormatting.YELLOW);
                }
            }
            // Target blocks are always consumed, even when nothing happened, so the vanilla
            // interaction never runs on them.
            handled = true;
        } else {
            // Ordinary blocks in the temple are only consumed when interactAt matched a station,
            // portal, barrier or zone.
            handled = interactAt(player, game, x, y, event.getPos());
        }

        // Cancelling with SUCCESS reports the click as handled and stops further processing of the
        // event.
        if (handled) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /**
     * Handles breaking guardian remains in the OSRS dimension at highest priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTempleMine(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                || !event.getState().is(ModBlocks.OSRS_RESOURCE.get())
                || event.getState().getValue(OsrsResourceBlock.KIND) != OsrsResourceKind.GUARDIAN_REMAINS) {
            return;
        }
        // Cancelled before the temple check, so any guardian-remains block in this dimension is
        // never actually broken; inside the temple the break attempt becomes a mining action
        // instead.
        event.setCanceled(true);
        int x = OsrsMapData.osrsX(event.getPos().getX());
        int y = OsrsMapData.osrsY(event.getPos().getZ());
        if (!insideTemple(x, y)) {
            return;
        }
        RuntimeGame game = game(player.server);
        Participant participant = participant(player, game);
        if (participant == null) {
            say(player, "Use /gotr join before mining guardian remains.", ChatFormatting.YELLOW);
            return;
        }
        mineRemains(player, game, participant, x, y, event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGuardianUse(PlayerInteractEvent.EntityInteract event) {
        // The Great Guardian is recognised by its role tag, so any OsrsNpcEntity carrying that tag
        // accepts energy.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !GREAT_GUARDIAN_ROLE.equals(event.getTarget().getPersistentData().getString(GOTR_ROLE))) {
            return;
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        RuntimeGame game = game(player.server);
        feedGuardian(player, game, event.getTarget().blockPosition());
    }

    /**
     * Feeds all the player's stored energy that the model will take. Requires a participant and
     * the ACTIVE phase; energy.feed reports how much was accepted, which counts toward delivered
     * and at two contribution points each, so feeding 28 energy adds 56 contribution.
     */
    private static void feedGuardian(ServerPlayer player, RuntimeGame game, BlockPos clicked) {
        Participant participant = participant(player, game);
        if (participant == null || game.model.phase() != GuardiansOfTheRiftModel.Phase.ACTIVE) {
            player.sendSystemMessage(Component.literal("The Great Guardian accepts energy during an active round. Use /gotr join.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (participant.energy.total() <= 0) {
            player.displayClientMessage(Component.literal("Craft essence at a glowing elemental or catalytic guardian first.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        int accepted = participant.energy.feed(game.model);
        participant.delivered += accepted;
        participant.contribution += accepted * 2;
        celebrate(player.serverLevel(), clicked, ParticleTypes.ENCHANT, SoundEvents.BEACON_POWER_SELECT, 28);
        player.sendSystemMessage(Component.literal("The Great Guardian absorbs " + accepted + " guardian energy. Charge: "
                + game.model.chargePercent() + "%.").withStyle(ChatFormatting.AQUA));
    }

    /**
     * Advances the game once per server tick. Servers without a game, or with no OSRS level
     * loaded, are skipped entirely, so the model does not advance until someone has used the
     * minigame.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        RuntimeGame game = GAMES.get(event.getServer());
        if (game == null) {
            return;
        }
        ServerLevel level = event.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            return;
        }

        // The model's tick moves timers and phase forward and reports, through TickResult flags,
        // which one-off events happened this tick; each flag below turns into messages, sounds or
        // spawns.
        GuardiansOfTheRiftModel.TickResult result = game.model.tick();
        if (result.battleStarted()) {
            broadcast(game, event.getServer(), "The rift tears open! Craft runes, bring energy to the Great Guardian, and reinforce the barriers.", ChatFormatting.LIGHT_PURPLE);
            level.playSound(null, guardianPosition(level), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 1.2F, 0.85F);
        }
        if (result.waveStarted()) {
            spawnWave(level, game, result.waveNumber());
        }
        if (result.surgeStarted()) {
            broadcast(game, event.getServer(), "Rift surge at 60%! The barriers take damage, but the emergency ward is standing by.", ChatFormatting.RED);
        }
        if (result.emergencyWard()) {
            broadcast(game, event.getServer(), "The Great Guardian invokes its emergency ward—defences restored. Victory remains assured.", ChatFormatting.GOLD);
            celebrate(level, guardianPosition(level), ParticleTypes.TOTEM_OF_UNDYING, SoundEvents.TOTEM_USE, 80);
        }
        // rewardsGranted makes settlement happen only once per completed round, even though the
        // phase stays COMPLETE for many ticks; it is cleared again when the model signals a reset.
        if (!game.rewardsGranted && game.model.phase() == GuardiansOfTheRiftModel.Phase.COMPLETE) {
            finishRound(level, game, event.getServer());
        }
        // A model reset ends the round for everyone: participants, the rewards flag, cached portal
        // positions and any remaining abyssal mobs are all cleared.
        if (result.reset()) {
            game.participants.clear();
            game.rewardsGranted = false;
            game.clearPortalDisplay();
            removeAbyssals(level);
        }
        // While ACTIVE the portal display is checked every tick but only changes on a new
        // rotation, and beams are redrawn every fifth tick; outside ACTIVE the display is cleared
        // once, since lastPortalRotation of -1 marks it as already cleared.
        if (game.model.phase() == GuardiansOfTheRiftModel.Phase.ACTIVE) {
            updateActivePortalDisplay(level, game, event.getServer());
            if (event.getServer().getTickCount() % 5 == 0) {
                displayActivePortalBeams(level, game);
            }
        } else if (game.lastPortalRotation >= 0) {
            game.clearPortalDisplay();
        }
        // Once per second at 20 ticks per second: steer abyssals, refresh the Great Guardian and
        // push the action-bar HUD.
        if (event.getServer().getTickCount() % 20 == 0) {
            moveAbyssals(level);
            updateGuardian(level, game);
            updateHud(event.getServer(), game);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        event.getEntity().getPersistentData().putLong(REWARD_SEARCHES,
                event.getOriginal().getPersistentData().getLong(REWARD_SEARCHES));
        event.getEntity().getPersistentData().putInt(REWARD_PROGRESS,
                event.getOriginal().getPersistentData().getInt(REWARD_PROGRESS));
        event.getEntity().getPersistentData().putInt(ABYSSAL_PEARLS,
                event.getOriginal().getPersistentData().getInt(ABYSSAL_PEARLS));
        event.getEntity().getPersistentData().putInt(COMPLETIONS,
                event.getOriginal().getPersistentData().getInt(COMPLETIONS));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GAMES.remove(event.getServer());
    }

    /**
     * Resolves a click at tile (x, y) into one action and returns whether anything matched. near
     * uses a 3x3 square around each station. Joining and reward claiming work for anyone, the
     * reward board is the only other station open to non-participants, and the remaining checks
     * run in a fixed order: workbench, cell table, weak-cell stock, portals, barriers,
     * rift-guardian spots, mining zones, reward board.
     */
    private static boolean interactAt(ServerPlayer player, RuntimeGame game, int x, int y, BlockPos clicked) {
        if (near(x, y, 3613, 9483, 1)) {
            joinGame(player, game, true);
            return true;
        }
        if (near(x, y, 3610, 9479, 1)) {
            claimReward(player);
            return true;
        }

        Participant participant = participant(player, game);
        if (participant == null) {
            if (near(x, y, 3609, 9487, 1)) {
                showRewards(player);
                return true;
            }
            return false;
        }

        if (near(x, y, 3611, 9486, 1)) {
            craftEssence(player, participant, clicked);
            return true;
        }
        if (near(x, y, 3618, 9488, 1)) {
            // Tops the player up to 10 uncharged cells: holding 3 gives 7. Math.max keeps the
            // stored count from dropping if it ever exceeds 10.
            int taken = Math.min(10 - participant.unchargedCells, 10);
            participant.unchargedCells += Math.max(0, taken);
            say(player, taken > 0 ? "You take " + taken + " uncharged cells." : "You already have the maximum of 10 uncharged cells.",
                    taken > 0 ? ChatFormatting.AQUA : ChatFormatting.YELLOW);
            return true;
        }
        // Only one charged cell can be held at a time; this station hands out a free weak one
        // worth 5 contribution.
        if (near(x, y, 3618, 9486, 1)) {
            if (participant.chargedCell == null) {
                participant.chargedCell = GuardiansOfTheRiftModel.CellTier.WEAK;
                participant.contribution += 5;
                say(player, "You take a weak charged cell for the defences.", ChatFormatting.GREEN);
            } else {
                say(player, "Use your charged cell on a barrier tile or essence pile first.", ChatFormatting.YELLOW);
            }
            return true;
        }

        // Portals are checked before barriers, so a tile within reach of both counts as a portal
        // click.
        Portal portal = nearestPortal(x, y);
        if (portal != null) {
            craftRunes(player, game, participant, portal, clicked);
            return true;
        }
        int barrier = nearestCellTile(x, y);
        if (barrier >= 0) {
            reinforceBarrier(player, game, participant, barrier, clicked);
            return true;
        }
        // The two tiles where charged cells become rift guardians.
        if (near(x, y, 3618, 9490, 1) || near(x, y, 3611, 9490, 1)) {
            createRiftGuardian(player, game, participant, clicked);
            return true;
        }
        if (isMiningZone(x, y)) {
            say(player, "Hold attack with a pickaxe to mine these guardian remains; they never deplete.", ChatFormatting.GRAY);
            return true;
        }
        if (near(x, y, 3609, 9487, 1)) {
            showRewards(player);
            return true;
        }
        return false;
    }

    /**
     * Adds the player to the current round. A finished round refuses new joins until the model
     * resets; a waiting round is wiped of leftover participants and display state before
     * model.start(1) opens a new one.
     */
    private static void joinGame(ServerPlayer player, RuntimeGame game, boolean moveInside) {
        if (game.model.phase() == GuardiansOfTheRiftModel.Phase.COMPLETE) {
            say(player, "The Guardian is celebrating. The next round opens in a few seconds.", ChatFormatting.GOLD);
            return;
        }
        if (game.model.phase() == GuardiansOfTheRiftModel.Phase.WAITING) {
            game.participants.clear();
            game.rewardsGranted = false;
            game.clearPortalDisplay();
            game.model.start(1);
        }

        // Taken before computeIfAbsent, since afterwards the player is always present; it decides
        // between the welcome text and a status report.
        boolean newParticipant = !game.participants.containsKey(player.getUUID());
        game.participants.computeIfAbsent(player.getUUID(), ignored -> new Participant());
        // The participant count is only passed to the model while preparing, so joins during an
        // active round do not change it; spawnWave reads it later.
        if (game.model.phase() == GuardiansOfTheRiftModel.Phase.PREPARING) {
            game.model.setParticipantCount(game.participants.size());
        }

        // The Great Guardian is spawned or renamed on every join, and with moveInside the player
        // is teleported to the centre of tile 3615, 9487 on plane 0.
        ServerLevel level = player.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level != null) {
            ensureGreatGuardian(level, game);
            if (moveInside) {
                BlockPos arrival = OsrsMapTraversal.prepareCoordinate(level, 3615, 9487, 0);
                player.teleportTo(level, arrival.getX() + 0.5D, arrival.getY(), arrival.getZ() + 0.5D, 0.0F, 0.0F);
            }
        }

        if (newParticipant) {
            player.sendSystemMessage(Component.literal("Guardians of the Rift joined. This round cannot be lost; your work makes victory faster and improves rewards.")
                    .withStyle(ChatFormatting.GREEN));
            player.sendSystemMessage(Component.literal("Mine remains → craft essence at the workbench → use either glowing portal → feed energy to the Great Guardian.")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            showStatus(player);
        }
    }

    /**
     * Turns one break attempt on guardian remains into fragments, or into essence directly from
     * huge remains while their portal is open. Needs the PREPARING or ACTIVE phase and a pickaxe
     * in the main hand.
     */
    private static void mineRemains(ServerPlayer player, RuntimeGame game, Participant participant, int x, int y, BlockPos clicked) {
        if (game.model.phase() != GuardiansOfTheRiftModel.Phase.PREPARING
                && game.model.phase() != GuardiansOfTheRiftModel.Phase.ACTIVE) {
            say(player, "Join the next round before mining guardian remains.", ChatFormatting.YELLOW);
            return;
        }
        if (!player.getMainHandItem().is(ItemTags.PICKAXES)) {
            say(player, "You need a pickaxe to mine guardian remains.", ChatFormatting.RED);
            return;
        }
        // nextMineTick is set one tick ahead, so at most one yield is granted per game tick
        // however often break events arrive.
        long now = player.level().getGameTime();
        if (now < participant.nextMineTick) {
            return;
        }
        participant.nextMineTick = now + 1;

        // Huge remains sit in the outermost columns (x at most 3593 or at least 3637). nextInt(9)
        // gives 0 to 8, so huge remains yield 12 to 20 and normal ones 3 to 8 (nextInt(6) gives 0
        // to 5).
        boolean huge = x <= 3593 || x >= 3637;
        int amount = huge ? 12 + player.getRandom().nextInt(9) : 3 + player.getRandom().nextInt(6);
        boolean directEssence = huge && hugePortalOpen(game);
        // Caps the yield so essence never passes 60 and fragments never pass 120: with 115
        // fragments a roll of 7 gives 5. A result of 0 or less means the player is full.
        amount = Math.min(amount, directEssence ? 60 - participant.essence : 120 - participant.fragments);
        if (amount <= 0) {
            say(player, directEssence ? "Use your guardian essence at an active altar first." : "Chisel your fragments at the workbench first.",
                    ChatFormatting.YELLOW);
            return;
        }
        if (directEssence) {
            participant.essence += amount;
            say(player, "+" + amount + " guardian essence from the huge remains.", ChatFormatting.LIGHT_PURPLE);
        } else {
            participant.fragments += amount;
            say(player, "+" + amount + " guardian fragments.", ChatFormatting.GRAY);
        }
        participant.contribution += amount;
        // Mining experience is at least 4 per yield, so small yields still give a fixed minimum.
        SkillProgress.addExperience(player, "mining", Math.max(4, amount));
        player.serverLevel().sendParticles(ParticleTypes.CRIT, clicked.getX() + 0.5D, clicked.getY() + 1.0D,
                clicked.getZ() + 0.5D, 8, 0.5D, 0.4D, 0.5D, 0.03D);
        player.serverLevel().playSound(null, clicked, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.6F, 1.1F);
    }

    /**
     * Chisels fragments into essence one to one, limited by the 60-essence cap: 50 fragments with
     * 20 essence held moves 40, leaving 10 fragments. Each essence adds one contribution and two
     * crafting experience.
     */
    private static void craftEssence(ServerPlayer player, Participant participant, BlockPos clicked) {
        int amount = Math.min(participant.fragments, 60 - participant.essence);
        if (amount <= 0) {
            say(player, participant.fragments <= 0 ? "Mine guardian remains before using the workbench." : "You are carrying the maximum of 60 guardian essence.",
                    ChatFormatting.YELLOW);
            return;
        }
        participant.fragments -= amount;
        participant.essence += amount;
        participant.contribution += amount;
        SkillProgress.addExperience(player, "crafting", amount * 2L);
        celebrate(player.serverLevel(), clicked, ParticleTypes.WAX_ON, SoundEvents.UI_STONECUTTER_TAKE_RESULT, 16);
        say(player, "You chisel " + amount + " fragments into guardian essence.", ChatFormatting.GREEN);
    }

    /**
     * Crafts at a portal guardian during the ACTIVE phase only, and only at one of the two portals
     * currently selected by activePortal.
     */
    private static void craftRunes(ServerPlayer player, RuntimeGame game, Participant participant, Portal portal, BlockPos clicked) {
        if (game.model.phase() != GuardiansOfTheRiftModel.Phase.ACTIVE) {
            say(player, "The portal guardians awaken when preparation ends.", ChatFormatting.YELLOW);
            return;
        }
        Portal active = activePortal(game, portal.elemental);
        // Identity comparison works because nearestPortal and activePortal both return instances
        // from the same static arrays.
        if (portal != active) {
            say(player, "That guardian is dormant. Active portals: " + activePortal(game, true).rune.id()
                    + " and " + activePortal(game, false).rune.id() + ".", ChatFormatting.YELLOW);
            return;
        }
        // A player with cells but no essence can still use the portal just to charge a cell;
        // crafted is then 0 and no runes are given.
        if (participant.essence <= 0 && participant.unchargedCells <= 0) {
            say(player, "Bring guardian essence or an uncharged cell to this portal.", ChatFormatting.YELLOW);
            return;
        }

        // Uses up to 28 essence per click. Energy goes into the elemental or catalytic pool by
        // portal type, runes are scaled through the outfit bonus, and experience per essence is
        // the rune's unlock level divided by 5 (integer division), with a minimum of 2: a level-35
        // rune gives 7 per essence, so 28 essence gives 196.
        int crafted = Math.min(28, participant.essence);
        int runeOutput = 0;
        if (crafted > 0) {
            participant.essence -= crafted;
            participant.energy.add(portal.elemental, crafted);
            participant.contribution += crafted * 2;
            runeOutput = SkillingOutfitBonuses.applyRunecraftingRuneYield(player, crafted);
            participant.runesCrafted += runeOutput;
            give(player, new ItemStack(portal.rune.item(), runeOutput));
            SkillProgress.addExperience(player, "runecrafting", crafted * Math.max(2L, portal.unlock().level() / 5L));
        }
        // A cell is charged only if an uncharged one is held and no charged cell is already
        // carried; it takes the portal's tier and adds five contribution per tier rank.
        boolean charged = participant.unchargedCells > 0 && participant.chargedCell == null;
        if (charged) {
            participant.unchargedCells--;
            participant.chargedCell = portal.cellTier;
            participant.contribution += portal.cellTier.rank() * 5;
        }
        celebrate(player.serverLevel(), clicked, ParticleTypes.PORTAL, SoundEvents.AMETHYST_BLOCK_CHIME, 32);
        say(player, "Crafted " + runeOutput + " " + portal.rune.id() + " runes and " + crafted + " guardian energy"
                + (runeOutput > crafted ? " (" + (runeOutput - crafted) + " outfit bonus)" : "")
                + (charged ? "; cell charged " + portal.cellTier.name().toLowerCase() : "")
                + ".", ChatFormatting.AQUA);
    }

    /**
     * Spends the held charged cell on barrier index barrier. model.useCell returns the ward power
     * restored, which is only reported; the cell is consumed and the contribution of 20 plus 10
     * per tier rank is given whatever the repair amount.
     */
    private static void reinforceBarrier(ServerPlayer player, RuntimeGame game, Participant participant, int barrier, BlockPos clicked) {
        if (participant.chargedCell == null) {
            say(player, "Charge a cell at an active portal first.", ChatFormatting.YELLOW);
            return;
        }
        GuardiansOfTheRiftModel.CellTier used = participant.chargedCell;
        int repaired = game.model.useCell(barrier, used);
        participant.chargedCell = null;
        participant.cellsUsed++;
        participant.contribution += 20 + used.rank() * 10;
        celebrate(player.serverLevel(), clicked, ParticleTypes.END_ROD, SoundEvents.BEACON_ACTIVATE, 24);
        say(player, "Barrier " + (barrier + 1) + " reinforced with a " + used.name().toLowerCase() + " cell (" + repaired + " ward power).",
                ChatFormatting.GREEN);
    }

    /**
     * Turns the held charged cell into a rift guardian. If model.createGuardian refuses, the cell
     * is kept and nothing else changes.
     */
    private static void createRiftGuardian(ServerPlayer player, RuntimeGame game, Participant participant, BlockPos clicked) {
        if (participant.chargedCell == null) {
            say(player, "Charge a cell at an active portal first.", ChatFormatting.YELLOW);
            return;
        }
        GuardiansOfTheRiftModel.CellTier used = participant.chargedCell;
        if (!game.model.createGuardian(used)) {
            say(player, "All ten rift-guardian positions are occupied.", ChatFormatting.YELLOW);
            return;
        }
        participant.chargedCell = null;
        participant.cellsUsed++;
        participant.contribution += 25 + used.rank() * 10;
        celebrate(player.serverLevel(), clicked, ParticleTypes.SOUL_FIRE_FLAME, SoundEvents.IRON_GOLEM_REPAIR, 26);
        say(player, "A " + used.name().toLowerCase() + " rift guardian joins the defence ("
                + game.model.riftGuardians() + "/10).", ChatFormatting.GREEN);
    }

    /**
     * Settles rewards for every participant still online, with the rewardsGranted check repeated
     * here; offline participants are skipped and receive nothing for the round.
     */
    private static void finishRound(ServerLevel level, RuntimeGame game, MinecraftServer server) {
        if (game.rewardsGranted) {
            return;
        }
        game.rewardsGranted = true;
        BlockPos guardian = guardianPosition(level);
        celebrate(level, guardian, ParticleTypes.FIREWORK, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 160);
        for (Map.Entry<UUID, Participant> entry : game.participants.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            Participant participant = entry.getValue();
            // settle combines the player's stored progress with this round's runes and spent cells
            // and returns whole searches plus the leftover progress, which replaces the stored
            // value.
            GuardiansOfTheRiftRewards.Settlement settlement = GuardiansOfTheRiftRewards.settle(
                    player.getPersistentData().getInt(REWARD_PROGRESS),
                    participant.runesCrafted,
                    participant.cellsUsed);
            long searches = settlement.searches();
            // Searches are added with saturatedAdd so the banked long never wraps around.
            player.getPersistentData().putLong(REWARD_SEARCHES,
                    saturatedAdd(player.getPersistentData().getLong(REWARD_SEARCHES), searches));
            player.getPersistentData().putInt(REWARD_PROGRESS, settlement.remainder());
            player.getPersistentData().putInt(COMPLETIONS, player.getPersistentData().getInt(COMPLETIONS) + 1);
            // End-of-round runecrafting experience is 100 plus twice the contribution: 300
            // contribution gives 700.
            SkillProgress.addExperience(player, "runecrafting", 100L + participant.contribution * 2L);
            player.sendSystemMessage(Component.literal("Victory! The Great Guardian is fully charged. You earned "
                    + searches + " reward search" + (searches == 1L ? "" : "es")
                    + " from " + participant.runesCrafted + " crafted runes and "
                    + participant.cellsUsed + " spent cell" + (participant.cellsUsed == 1 ? "" : "s")
                    + ". " + settlement.remainder() + "/20 progress carries into your next victory.")
                    .withStyle(ChatFormatting.GOLD));
        }
        removeAbyssals(level);
    }

    /**
     * Packages banked searches into one reward cache item, at most 20 per claim: with 45 banked
     * the cache holds 20 rolls and 25 remain. With none banked it only shows the reward summary.
     */
    private static void claimReward(ServerPlayer player) {
        long searches = player.getPersistentData().getLong(REWARD_SEARCHES);
        if (searches <= 0L) {
            showRewards(player);
            return;
        }
        int packaged = (int) Math.min(searches, 20L);
        player.getPersistentData().putLong(REWARD_SEARCHES, searches - packaged);
        give(player, ModItems.GUARDIAN_REWARD_CACHE.get().withRolls(packaged));
        celebrate(player.serverLevel(), player.blockPosition(), ParticleTypes.HAPPY_VILLAGER, SoundEvents.PLAYER_LEVELUP, 30);
        player.sendSystemMessage(Component.literal("The Rewards Guardian packages " + packaged + " search"
                + (packaged == 1 ? "" : "es")
                + " into a portable cache. Right-click it whenever you want to open the rewards. Searches left: "
                + (searches - packaged))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Spawns one abyssal wave at the north edge of the temple. count = min(5, 1 + participants / 3
     * + wave / 3) with integer division: 4 participants on wave 3 gives 1 + 1 + 1 = 3 mobs.
     */
    private static void spawnWave(ServerLevel level, RuntimeGame game, int wave) {
        int count = Math.min(5, 1 + game.model.participantCount() / 3 + wave / 3);
        for (int index = 0; index < count; index++) {
            // (wave + index) % 3 rotates through guardian, walker and leech, so each wave starts
            // the cycle one step further along.
            EntityType<OsrsNpcEntity> type = switch ((wave + index) % 3) {
                case 0 -> OsrsGeneratedContent.GOTR_ABYSSAL_GUARDIAN.get();
                case 1 -> OsrsGeneratedContent.GOTR_ABYSSAL_WALKER.get();
                default -> OsrsGeneratedContent.GOTR_ABYSSAL_LEECH.get();
            };
            // Mobs line up two tiles apart starting at x 3611 on row 9517; five mobs reach x 3619.
            int x = 3611 + index * 2;
            BlockPos spawn = OsrsMapTraversal.prepareNpcSpawn(level, x, 9517, 0);
            OsrsNpcEntity npc = type.create(level);
            if (npc != null) {
                npc.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 180.0F, 0.0F);
                npc.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
                // The role tag lets moveAbyssals and removeAbyssals find these mobs, and
                // persistence keeps them from despawning before then.
                npc.getPersistentData().putString(GOTR_ROLE, ABYSSAL_ROLE);
                npc.setPersistenceRequired();
                level.addFreshEntity(npc);
            }
        }
        broadcast(game, level.getServer(), "Abyssal wave " + wave + " is pressing the barriers!",
                ChatFormatting.RED);
    }

    /**
     * Sends every tagged abyssal toward the Great Guardian at speed 0.72. Mobs older than 500
     * ticks are discarded; since this runs every 20 ticks, the actual lifetime can run up to one
     * interval past that.
     */
    private static void moveAbyssals(ServerLevel level) {
        BlockPos target = guardianPosition(level);
        for (OsrsNpcEntity npc : gotrEntities(level, ABYSSAL_ROLE)) {
            if (npc.tickCount > 500) {
                npc.discard();
                continue;
            }
            npc.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 0.72D);
        }
    }

    /**
     * Reuses the first tagged Great Guardian found in the temple or creates one at its tile
     * without AI, invulnerable and persistent, then sets its name from the current phase. If the
     * entity type cannot create an instance, nothing is spawned.
     */
    private static void ensureGreatGuardian(ServerLevel level, RuntimeGame game) {
        List<OsrsNpcEntity> guardians = gotrEntities(level, GREAT_GUARDIAN_ROLE);
        OsrsNpcEntity guardian = guardians.stream().findFirst().orElse(null);
        if (guardian == null) {
            BlockPos spawn = guardianPosition(level);
            guardian = OsrsGeneratedContent.GOTR_GREAT_GUARDIAN.get().create(level);
            if (guardian == null) {
                return;
            }
            guardian.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 180.0F, 0.0F);
            guardian.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
            guardian.getPersistentData().putString(GOTR_ROLE, GREAT_GUARDIAN_ROLE);
            guardian.setNoAi(true);
            guardian.setInvulnerable(true);
            guardian.setPersistenceRequired();
            level.addFreshEntity(guardian);
        }
        guardian.setCustomNameVisible(true);
        guardian.setCustomName(guardianName(game));
    }

    /**
     * In WAITING the guardian is only refreshed when one already exists, so none is spawned until
     * a player joins; every tagged guardian's name is then rewritten from the phase.
     */
    private static void updateGuardian(ServerLevel level, RuntimeGame game) {
        if (game.model.phase() != GuardiansOfTheRiftModel.Phase.WAITING
                || !gotrEntities(level, GREAT_GUARDIAN_ROLE).isEmpty()) {
            ensureGreatGuardian(level, game);
        }
        for (OsrsNpcEntity guardian : gotrEntities(level, GREAT_GUARDIAN_ROLE)) {
            guardian.setCustomName(guardianName(game));
        }
        if (game.model.phase() == GuardiansOfTheRiftModel.Phase.ACTIVE) {
            BlockPos position = guardianPosition(level);
            level.sendParticles(ParticleTypes.ENCHANT, position.getX() + 0.5D, position.getY() + 3.5D,
                    position.getZ() + 0.5D, 8, 1.5D, 1.8D, 1.5D, 0.02D);
        }
    }

    /**
     * The name shows the next step for each phase: the join command, preparation seconds left,
     * charge percent, or victory.
     */
    private static Component guardianName(RuntimeGame game) {
        return switch (game.model.phase()) {
            case WAITING -> Component.literal("The Great Guardian • /gotr join").withStyle(ChatFormatting.AQUA);
            case PREPARING -> Component.literal("The Great Guardian • preparation " + game.model.preparationSecondsRemaining() + "s").withStyle(ChatFormatting.GREEN);
            case ACTIVE -> Component.literal("The Great Guardian • " + game.model.chargePercent() + "% • Feed energy").withStyle(ChatFormatting.LIGHT_PURPLE);
            case COMPLETE -> Component.literal("The Great Guardian • VICTORY!").withStyle(ChatFormatting.GOLD);
        };
    }

    /**
     * Acts only when the rotation index changes: stores the new portal base positions for the
     * beams, announces both active runes to participants and plays a chime at each portal.
     */
    private static void updateActivePortalDisplay(ServerLevel level, RuntimeGame game, MinecraftServer server) {
        int rotation = game.model.activeTicks() / PORTAL_ROTATION_TICKS;
        if (rotation == game.lastPortalRotation) {
            return;
        }
        game.lastPortalRotation = rotation;
        Portal elemental = activePortal(game, true);
        Portal catalytic = activePortal(game, false);
        game.elementalPortalPosition = OsrsMapTraversal.prepareNpcSpawn(level, elemental.x, elemental.y, 0);
        game.catalyticPortalPosition = OsrsMapTraversal.prepareNpcSpawn(level, catalytic.x, catalytic.y, 0);
        broadcast(game, server, elemental.rune.id() + " is the active elemental guardian (cyan beam); "
                + catalytic.rune.id() + " is the active catalytic guardian (violet beam).", ChatFormatting.AQUA);
        level.playSound(null, game.elementalPortalPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8F, 1.25F);
        level.playSound(null, game.catalyticPortalPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8F, 0.9F);
    }

    private static void displayActivePortalBeams(ServerLevel level, RuntimeGame game) {
        displayPortalBeam(level, game.elementalPortalPosition, ELEMENTAL_BEAM);
        displayPortalBeam(level, game.catalyticPortalPosition, CATALYTIC_BEAM);
    }

    /**
     * Draws 15 particles straight up from one to fifteen blocks above the base, plus a ring of 12
     * particles at radius 1.25 spaced 30 degrees apart. A null base, meaning no rotation has been
     * shown yet, draws nothing.
     */
    private static void displayPortalBeam(ServerLevel level, BlockPos base, DustParticleOptions particle) {
        if (base == null) {
            return;
        }
        double x = base.getX() + 0.5D;
        double z = base.getZ() + 0.5D;
        for (int height = 1; height <= 15; height++) {
            level.sendParticles(particle, x, base.getY() + height, z, 1, 0.07D, 0.12D, 0.07D, 0.0D);
        }
        for (int index = 0; index < 12; index++) {
            double angle = index * Math.PI / 6.0D;
            level.sendParticles(particle, x + Math.cos(angle) * 1.25D, base.getY() + 0.35D,
                    z + Math.sin(angle) * 1.25D, 1, 0.03D, 0.04D, 0.03D, 0.0D);
        }
    }

    /**
     * Pushes a one-line action-bar summary to participants who are online and in the OSRS
     * dimension. The active portals are looked up even outside ACTIVE, but only the ACTIVE text
     * uses them.
     */
    private static void updateHud(MinecraftServer server, RuntimeGame game) {
        Portal elemental = activePortal(game, true);
        Portal catalytic = activePortal(game, false);
        for (Map.Entry<UUID, Participant> entry : game.participants.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                continue;
            }
            Participant state = entry.getValue();
            String text = switch (game.model.phase()) {
                case WAITING -> "GOTR • use /gotr join to start";
                case PREPARING -> "GOTR • PREP " + game.model.preparationSecondsRemaining() + "s • fragments "
                        + state.fragments + " • essence " + state.essence;
                case ACTIVE -> "GOTR • " + game.model.chargePercent() + "% charge • ward "
                        + game.model.stabilityPercent() + "% • " + elemental.rune.abbreviation()
                        + "+" + catalytic.rune.abbreviation() + " • energy E:" + state.energy.elemental()
                        + " C:" + state.energy.catalytic() + " • GUARANTEED WIN";
                case COMPLETE -> "GOTR • VICTORY • rewards at the southern guardian";
            };
            player.displayClientMessage(Component.literal(text).withStyle(game.model.phase() == GuardiansOfTheRiftModel.Phase.COMPLETE
                    ? ChatFormatting.GOLD : ChatFormatting.AQUA), true);
        }
    }

    /**
     * Each command method returns 1, the success count Brigadier reports to the sender.
     */
    private static int showHowTo(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Guardians of the Rift").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("1. /gotr join. During prep, mine remains and chisel fragments at the workbench."));
        player.sendSystemMessage(Component.literal("2. Take cells. During battle, use the two glowing portal guardians to craft runes, guardian energy, and charged cells at any Runecrafting level."));
        player.sendSystemMessage(Component.literal("3. Click the Great Guardian to feed energy. Use charged cells on the seven barriers or essence piles for extra defence."));
        player.sendSystemMessage(Component.literal("4. Every round wins. Each 20 crafted runes earns one search, and each charged cell spent earns one more. There is no per-game cap; partial progress carries over."));
        player.sendSystemMessage(Component.literal("5. Reward searches can contain Raiments pieces and red, green, or blue abyssal dyes. Hold a dye in your main hand and one piece in your off hand, then right-click."));
        return 1;
    }

    private static int joinFromCommand(ServerPlayer player) {
        RuntimeGame game = game(player.server);
        joinGame(player, game, true);
        return 1;
    }

    /**
     * Prints the round summary followed by the caller's own counters, or "not joined" when the
     * caller has no Participant.
     */
    private static int showStatus(ServerPlayer player) {
        RuntimeGame game = game(player.server);
        Participant state = game.participants.get(player.getUUID());
        String personal = state == null ? "not joined" : "fragments " + state.fragments + ", essence " + state.essence
                + ", elemental energy " + state.energy.elemental() + ", catalytic energy " + state.energy.catalytic()
                + ", energy delivered " + state.delivered
                + ", crafted runes " + state.runesCrafted
                + ", cells spent " + state.cellsUsed
                + ", contribution " + state.contribution;
        player.sendSystemMessage(Component.literal("GOTR " + game.model.phase()
                + " • charge " + game.model.charge() + "/" + game.model.targetCharge()
                + " • stability " + game.model.stabilityPercent() + "%"
                + " • barriers " + game.model.intactBarrierCount() + "/7"
                + " • " + personal).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static int showRewards(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("GOTR rewards: "
                + player.getPersistentData().getLong(REWARD_SEARCHES) + " searches • "
                + player.getPersistentData().getInt(ABYSSAL_PEARLS) + " abyssal pearls • "
                + player.getPersistentData().getInt(COMPLETIONS) + " victories. Next-search progress: "
                + player.getPersistentData().getInt(REWARD_PROGRESS) + "/20. Click the Rewards Guardian south of the entry pool to package up to 20 searches into an open-later cache.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Admin reset: resets the model, drops participants and portal display state, removes abyssals
     * and refreshes the guardian name. Banked searches in player persistent data are not touched.
     */
    private static int resetGame(ServerPlayer player) {
        RuntimeGame game = game(player.server);
        game.model.reset();
        game.participants.clear();
        game.rewardsGranted = false;
        game.clearPortalDisplay();
        ServerLevel level = player.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level != null) {
            removeAbyssals(level);
            updateGuardian(level, game);
        }
        player.sendSystemMessage(Component.literal("GOTR round reset.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Creates the server's game on first use; every handler except the tick and stop handlers goes
     * through this.
     */
    private static RuntimeGame game(MinecraftServer server) {
        return GAMES.computeIfAbsent(server, ignored -> new RuntimeGame());
    }

    private static Participant participant(ServerPlayer player, RuntimeGame game) {
        return game.participants.get(player.getUUID());
    }

    /**
     * rotation = activeTicks / 900. The elemental pick is rotation mod 4 and the catalytic one
     * (rotation + 1) mod 8: at 2000 active ticks rotation is 2, giving EARTH and CHAOS. floorMod
     * keeps the index non-negative.
     */
    private static Portal activePortal(RuntimeGame game, boolean elemental) {
        Portal[] options = elemental ? ELEMENTAL_PORTALS : CATALYTIC_PORTALS;
        int rotation = game.model.activeTicks() / PORTAL_ROTATION_TICKS;
        return options[Math.floorMod(rotation + (elemental ? 0 : 1), options.length)];
    }

    /**
     * Returns the first portal within one tile of (x, y), checking elemental guardians before
     * catalytic ones, or null.
     */
    private static Portal nearestPortal(int x, int y) {
        for (Portal portal : ELEMENTAL_PORTALS) {
            if (near(x, y, portal.x, portal.y, 1)) {
                return portal;
            }
        }
        for (Portal portal : CATALYTIC_PORTALS) {
            if (near(x, y, portal.x, portal.y, 1)) {
                return portal;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first barrier within one tile of (x, y), or -1 when none is in
     * reach.
     */
    private static int nearestCellTile(int x, int y) {
        for (int index = 0; index < CELL_TILES.length; index++) {
            if (near(x, y, CELL_TILES[index][0], CELL_TILES[index][1], 1)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Splits active time into 500-tick windows and opens huge-remains essence during the second of
     * every three: ticks 500 to 999, 2000 to 2499, and so on.
     */
    private static boolean hugePortalOpen(RuntimeGame game) {
        return game.model.phase() == GuardiansOfTheRiftModel.Phase.ACTIVE
                && (game.model.activeTicks() / 500) % 3 == 1;
    }

    /**
     * Two mining strips on the west and east sides, spanning the same y range 9491 to 9515.
     */
    private static boolean isMiningZone(int x, int y) {
        boolean west = x >= 3587 && x <= 3603;
        boolean east = x >= 3627 && x <= 3643;
        return (west || east) && y >= 9491 && y <= 9515;
    }

    private static boolean insideTemple(int x, int y) {
        return x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y;
    }

    /**
     * Public check other code can use to treat the temple rectangle in the OSRS dimension as
     * protected; a null level, dimension or position gives false.
     */
    public static boolean isProtectedArea(ServerLevel level, BlockPos position) {
        return level != null && isProtectedArea(level.dimension(), position);
    }

    public static boolean isProtectedArea(ResourceKey<Level> dimension, BlockPos position) {
        return dimension != null && position != null && dimension.equals(OsrsMapDimension.OSRS_LEVEL)
                && insideTemple(OsrsMapData.osrsX(position.getX()), OsrsMapData.osrsY(position.getZ()));
    }

    /**
     * Chebyshev distance test: radius 1 covers the 3x3 square of tiles around the target.
     */
    private static boolean near(int x, int y, int targetX, int targetY, int radius) {
        return Math.abs(x - targetX) <= radius && Math.abs(y - targetY) <= radius;
    }

    private static BlockPos guardianPosition(ServerLevel level) {
        return OsrsMapTraversal.prepareNpcSpawn(level, GREAT_GUARDIAN_X, GREAT_GUARDIAN_Y, 0);
    }

    /**
     * Collects tagged NPCs in a box over the whole temple footprint and the full build height.
     * AABB sorts each pair of corners, so the swapped Y-to-Z order does not flip the box.
     */
    private static List<OsrsNpcEntity> gotrEntities(ServerLevel level, String role) {
        int minBlockX = OsrsMapData.minecraftCenterX(MIN_X);
        int maxBlockX = OsrsMapData.minecraftCenterX(MAX_X);
        int minBlockZ = OsrsMapData.minecraftCenterZ(MAX_Y);
        int maxBlockZ = OsrsMapData.minecraftCenterZ(MIN_Y);
        AABB area = new AABB(minBlockX, level.getMinBuildHeight(), minBlockZ,
                maxBlockX, level.getMaxBuildHeight(), maxBlockZ);
        return level.getEntitiesOfClass(OsrsNpcEntity.class, area,
                npc -> role.equals(npc.getPersistentData().getString(GOTR_ROLE)));
    }

    private static void removeAbyssals(ServerLevel level) {
        // The result is copied before discarding so that removal does not touch the list being
        // iterated.
        new ArrayList<>(gotrEntities(level, ABYSSAL_ROLE)).forEach(Entity::discard);
    }

    /**
     * Chat messages go only to participants who are currently online.
     */
    private static void broadcast(RuntimeGame game, MinecraftServer server, String message, ChatFormatting colour) {
        for (UUID id : game.participants.keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                player.sendSystemMessage(Component.literal(message).withStyle(colour));
            }
        }
    }

    /**
     * Short feedback goes to the action bar rather than chat.
     */
    private static void say(ServerPlayer player, String message, ChatFormatting colour) {
        player.displayClientMessage(Component.literal(message).withStyle(colour), true);
    }

    /**
     * Shared effect for station actions: particles spread 1.2 blocks around a point 1.2 above the
     * block centre, plus one sound.
     */
    private static void celebrate(ServerLevel level, BlockPos position, ParticleOptions particle, SoundEvent sound, int count) {
        level.sendParticles(particle, position.getX() + 0.5D, position.getY() + 1.2D,
                position.getZ() + 0.5D, count, 1.2D, 1.2D, 1.2D, 0.08D);
        level.playSound(null, position, sound, SoundSource.BLOCKS, 0.9F, 1.05F);
    }

    /**
     * Items that do not fit in the inventory are dropped at the player instead of being lost.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Treats negative inputs as 0 and caps the sum at Long.MAX_VALUE: adding 10 to Long.MAX_VALUE
     * - 5 returns Long.MAX_VALUE.
     */
    private static long saturatedAdd(long current, long added) {
        long safeCurrent = Math.max(0L, current);
        long safeAdded = Math.max(0L, added);
        return safeAdded > Long.MAX_VALUE - safeCurrent ? Long.MAX_VALUE : safeCurrent + safeAdded;
    }

    /**
     * One portal guardian: its tile, rune, elemental or catalytic group, and the cell tier it
     * charges. unlock() looks up the rune's progression entry by item id to derive crafting
     * experience.
     */
    private record Portal(int x, int y, RuneType rune, boolean elemental,
                          GuardiansOfTheRiftModel.CellTier cellTier) {
        RunecraftingProgression.Rune unlock() {
            return RunecraftingProgression.forItem("anotherscape:" + rune.id() + "_rune").orElseThrow();
        }
    }

    /**
     * Per-player round state, kept only in memory and discarded on reset. Caps used elsewhere: 120
     * fragments, 60 essence, 10 uncharged cells; chargedCell is null when no charged cell is held.
     * Contribution feeds the end-of-round experience, and nextMineTick is in level game time.
     */
    private static final class Participant {
        private int fragments;
        private int essence;
        private int unchargedCells;
        private GuardiansOfTheRiftModel.CellTier chargedCell;
        private final GuardiansOfTheRiftEnergy energy = new GuardiansOfTheRiftEnergy();
        private int delivered;
        private int contribution;
        private int runesCrafted;
        private int cellsUsed;
        private long nextMineTick;
    }

    /**
     * Live state for one server's round. lastPortalRotation of -1 means no portal rotation is
     * shown yet; the two positions are the cached beam bases for the current rotation.
     */
    private static final class RuntimeGame {
        private final GuardiansOfTheRiftModel model = new GuardiansOfTheRiftModel();
        private final Map<UUID, Participant> participants = new LinkedHashMap<>();
        private boolean rewardsGranted;
        private int lastPortalRotation = -1;
        private BlockPos elementalPortalPosition;
        private BlockPos catalyticPortalPosition;

        /**
         * Called whenever a round starts, ends or is reset, so the next active tick treats
         * rotation 0 as new and announces it.
         */
        private void clearPortalDisplay() {
            lastPortalRotation = -1;
            elementalPortalPosition = null;
            catalyticPortalPosition = null;
        }
    }
}
