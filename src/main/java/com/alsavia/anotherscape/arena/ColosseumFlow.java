/*
 * Runs a twelve-wave arena encounter for a player assigned to the Fortis Colosseum raid, keeping
 * all run state in that player's persistent NBT: current wave, waiting flag, mutation tiers,
 * pending offers, molten spots, wave start tick and reinforcement flag. tick drives the run: at
 * wave 0 it starts once the player enters the arena, and during a live wave it spawns
 * reinforcements and applies each mutation's hazard. onNpcDeath spots the end of a wave, banks a
 * rolled reward through RaidRewards, and either finishes the raid after Sol Heredit or stores up
 * to three mutation offers and sets the waiting flag. chooseMutation or continueRun then raises
 * one tier and spawns the next wave, while claimAndLeave pays out the pot and exits. Wave NPCs are
 * recognised by the tags tagWaveMob writes and are found by a box scan around the prepared origin.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.FortisColosseumHall;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Static-only holder; the private constructor below prevents instances.
 */
public final class ColosseumFlow {
    /**
     * Marks NPCs spawned as wave members; isWaveMob also requires the raid id tag to match this
     * destination before treating an NPC as one.
     */
    public static final String WAVE_MOB_TAG = "anotherscapeColosseumWaveMob";

    /**
     * The player-data keys from here through REINFORCEMENTS_SPAWNED_TAG hold the run state, and
     * resetPlayer removes all seven of them.
     */
    private static final String WAVE_TAG = "anotherscapeColosseumWave";
    private static final String WAITING_TAG = "anotherscapeColosseumWaiting";
    private static final String MUTATIONS_TAG = "anotherscapeColosseumMutations";
    /**
     * Ids of the mutations currently offered; an empty or missing array means no choice is
     * pending.
     */
    private static final String MUTATION_CHOICES_TAG = "anotherscapeColosseumMutationChoices";
    /**
     * Molten floor positions stored as packed BlockPos longs.
     */
    private static final String MOLTEN_SPOTS_TAG = "anotherscapeColosseumMoltenSpots";
    private static final String WAVE_START_TICK_TAG = "anotherscapeColosseumWaveStartTick";
    private static final String REINFORCEMENTS_SPAWNED_TAG = "anotherscapeColosseumReinforcementsSpawned";
    /**
     * Set on a block entity's persistent data rather than on the player, so resetWorld and
     * isFinalRewardChest can recognise the grand-reward chest.
     */
    private static final String REWARD_CHEST_TAG = "anotherscapeColosseumRewardChest";
    /**
     * Fixed modifier id, so re-applying the frailty cap updates one modifier instead of stacking
     * more, and removal targets exactly that one.
     */
    private static final ResourceLocation FRAILTY_HEALTH_ID =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "colosseum_frailty_health_cap");
    /**
     * Wave 12 is the final wave; spawnPosition, isFinalBoss and the reward roll all treat it
     * specially.
     */
    private static final int TOTAL_WAVES = 12;
    /**
     * X/z block offsets from the prepared origin. Crumbling cover uses the first 2 × tier entries,
     * and punishing lights use them cyclically as orbit centres.
     */
    private static final int[][] COVER_POINTS = {
            {-18, -14}, {18, -14}, {-18, 14}, {18, 14}, {0, -20}, {0, 20}
    };
    /**
     * X/y offsets in the destination's map coordinates, added to osrsX/osrsY. The index wraps
     * modulo 8, so a ninth monster reuses the first offset.
     */
    private static final int[][] SPAWN_OFFSETS = {
            {-6, -5}, {6, -5}, {-6, 5}, {6, 5}, {0, -7}, {0, 7}, {-8, 0}, {8, 0}
    };
    /**
     * Rune items for waves 4 and later, each roll drawn uniformly and with replacement, so
     * duplicates are possible.
     */
    private static final List<String> RUNE_ALCHS = List.of(
            "rune_platebody",
            "rune_platelegs",
            "rune_2h_sword",
            "rune_kiteshield",
            "rune_full_helm"
    );

    private ColosseumFlow() {
    }

    static void prepare(ServerLevel level) {
        resetWorld(level);
    }

    /**
     * Clears leftover run state and stored rewards before the first spawn, so tiers and loot from
     * an earlier run never carry over.
     */
    static void begin(ServerPlayer player) {
        resetPlayer(player);
        RaidRewards.clearStoredRewards(player, RaidDestination.FORTIS_COLOSSEUM);
        player.sendSystemMessage(Component.literal(player.isCreative()
                        ? "Fortis Colosseum: creative mode starts at the final wave."
                        : "Fortis Colosseum: clear all 12 waves. After each wave, bank your loot and leave or risk it for a richer offer.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        spawnWave(player, startingWave(player.isCreative()));
    }

    static int startingWave(boolean creativeMode) {
        return WaveStartPolicy.startingWave(TOTAL_WAVES, creativeMode);
    }

    /**
     * Returns false only when the NPC is not a Colosseum wave mob or not in a server level; true
     * means the death was handled, even when nothing further happened. The dying NPC can still
     * appear in activeWaveMobs, which is why each check excludes it.
     */
    static boolean onNpcDeath(OsrsNpcEntity npc) {
        if (!isWaveMob(npc) || !(npc.level() instanceof ServerLevel level)) {
            return false;
        }
        boolean solDefeated = isFinalBoss(npc);
        // A normal wave ends only when no other living wave mob remains; the final boss's death
        // ends the fight regardless of what else is still alive.
        if (!solDefeated && activeWaveMobs(level).stream().anyMatch(other -> other != npc && !other.isDeadOrDying())) {
            return true;
        }
        // Takes the first living player assigned to the Colosseum; if none is found, the wave ends
        // without any reward or offers.
        ServerPlayer player = level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(candidate -> RaidDimension.isAssignedTo(candidate, RaidDestination.FORTIS_COLOSSEUM))
                .findFirst()
                .orElse(null);
        if (player == null) {
            return true;
        }
        // Clamps the NPC's stage tag into 1..12. A missing tag reads as 0 and becomes 1.
        int wave = Math.max(1, Math.min(TOTAL_WAVES, npc.getPersistentData().getInt("anotherscapeRaidStage")));
        // While reinforcements are still pending, clearing the initial roster does not end the
        // wave; tickReinforcements spawns them later, and their deaths finish it.
        if (!solDefeated && !player.getPersistentData().getBoolean(REINFORCEMENTS_SPAWNED_TAG)) {
            return true;
        }
        List<ItemStack> offered = rollWaveReward(level.getRandom(), wave);
        RaidRewards.storeRewards(player, RaidDestination.FORTIS_COLOSSEUM, offered);
        player.getPersistentData().putInt(WAVE_TAG, wave);
        // Only the wave-12 boss completes the raid. Leftover wave mobs are discarded and the chest
        // is placed at the boss's block position before the raid is marked complete.
        if (wave == TOTAL_WAVES && solDefeated) {
            activeWaveMobs(level).stream().filter(other -> other != npc).forEach(Entity::discard);
            spawnFinalRewardChest(level, npc.blockPosition());
            RaidRewards.completeRaid(level, RaidDestination.FORTIS_COLOSSEUM);
            sendFinalOptions(player, offered);
            return true;
        }
        // Molten spots are wiped between waves unless the permanent molten mutation is owned, in
        // which case they persist into the next wave.
        if (tier(player, ColosseumMutation.PERMANENT_MOLTEN) == 0) {
            clearMoltenSpots(player);
        }
        // Offers are stored before WAITING is set, so chooseMutation and continueRun see both
        // together.
        chooseMutationOffers(player, wave);
        player.getPersistentData().putBoolean(WAITING_TAG, true);
        sendWaveOptions(player, wave, offered);
        return true;
    }

    /**
     * Every wave mob except the final boss drops nothing, which keeps the pot as the only loot
     * source until Sol falls.
     */
    public static boolean suppressesDrops(OsrsNpcEntity npc) {
        return isWaveMob(npc) && !isFinalBoss(npc);
    }

    static boolean suppressDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof OsrsNpcEntity npc && suppressesDrops(npc)) {
            event.getDrops().clear();
            return true;
        }
        return false;
    }

    public static boolean isFinalBoss(OsrsNpcEntity npc) {
        return isWaveMob(npc)
                && npc.getType() == OsrsGeneratedContent.SOL_HEREDIT.get()
                && npc.getPersistentData().getInt("anotherscapeRaidStage") == TOTAL_WAVES;
    }

    /**
     * Continues the run by taking the first stored offer through chooseMutation, with the same
     * validation.
     */
    static boolean continueRun(ServerPlayer player) {
        if (!isParticipant(player)) {
            player.sendSystemMessage(Component.literal("You are not in an active Fortis Colosseum run.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        CompoundTag data = player.getPersistentData();
        int clearedWave = data.getInt(WAVE_TAG);
        // A cleared wave of 12 or more is rejected here because there is no wave after it.
        if (!data.getBoolean(WAITING_TAG) || clearedWave <= 0 || clearedWave >= TOTAL_WAVES) {
            player.sendSystemMessage(Component.literal("Finish the current wave before continuing.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // An empty array covers both "no offers yet" and "no eligible mutations were left to
        // offer".
        int[] choices = data.getIntArray(MUTATION_CHOICES_TAG);
        if (choices.length == 0) {
            player.sendSystemMessage(Component.literal("Choose a Colosseum modifier before continuing.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        return chooseMutation(player, choices[0]);
    }

    static boolean chooseMutation(ServerPlayer player, int mutationId) {
        if (!isParticipant(player)) {
            player.sendSystemMessage(Component.literal("You are not in an active Fortis Colosseum run.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        CompoundTag data = player.getPersistentData();
        int clearedWave = data.getInt(WAVE_TAG);
        if (!data.getBoolean(WAITING_TAG) || clearedWave <= 0 || clearedWave >= TOTAL_WAVES) {
            player.sendSystemMessage(Component.literal("Finish the current wave before choosing a modifier.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ColosseumMutation mutation = ColosseumMutation.byId(mutationId).orElse(null);
        boolean offered = Arrays.stream(data.getIntArray(MUTATION_CHOICES_TAG))
                .anyMatch(choice -> choice == mutationId);
        // Rejects unknown ids, ids outside the current offers and mutations already at max tier.
        if (mutation == null || !offered || tier(player, mutation) >= mutation.maxTier()) {
            player.sendSystemMessage(Component.literal("That modifier is not one of the current offers.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        int[] tiers = mutationTiers(player);
        // Relies on mutation.id() being a valid index into the array, which mutationTiers sizes to
        // the enum count.
        tiers[mutation.id()]++;
        saveMutationTiers(player, tiers);
        // Dropping the offers means a repeated click on the same chat button fails the offered
        // check instead of granting a second tier.
        data.remove(MUTATION_CHOICES_TAG);
        data.putBoolean(WAITING_TAG, false);
        int selectedTier = tiers[mutation.id()];
        player.sendSystemMessage(Component.literal("Selected ")
                .append(mutation.trackerLine(selectedTier))
                .append(Component.literal(": " + mutation.description())));
        spawnWave(player, clearedWave + 1);
        return true;
    }

    /**
     * Claiming is allowed once the raid is complete or while waiting between waves. When the
     * inventory fills partway, the player stays and can claim again.
     */
    static boolean claimAndLeave(ServerPlayer player) {
        if (!isParticipant(player)) {
            player.sendSystemMessage(Component.literal("You are not in an active Fortis Colosseum run.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        CompoundTag data = player.getPersistentData();
        boolean complete = RaidRewards.isComplete(player, RaidDestination.FORTIS_COLOSSEUM);
        if (!complete && !data.getBoolean(WAITING_TAG)) {
            player.sendSystemMessage(Component.literal("You can claim only after clearing a wave.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        RaidRewards.ClaimResult claim = RaidRewards.claimAllToInventory(player, RaidDestination.FORTIS_COLOSSEUM);
        // Reached only when nothing was claimed and nothing remains in the pot.
        if (claim.claimedStacks() <= 0 && !claim.remainingRewards()) {
            player.sendSystemMessage(Component.literal("There is no Colosseum loot to claim.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // Returns true without leaving, so the remaining stacks stay banked until the player makes
        // room.
        if (claim.remainingRewards()) {
            player.sendSystemMessage(Component.literal("Your inventory is full. Claimed "
                            + claim.claimedStacks() + " stack" + (claim.claimedStacks() == 1 ? "" : "s")
                            + "; the rest remains safe in the Colosseum pot. Make room and claim again to leave.")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            return true;
        }
        int cleared = data.getInt(WAVE_TAG);
        player.sendSystemMessage(Component.literal("Claimed " + claim.claimedStacks() + " reward stack"
                        + (claim.claimedStacks() == 1 ? "" : "s") + " after wave " + cleared + ".")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        return RaidDimension.leaveRaidAndReturn(player);
    }

    /**
     * Jumps ahead from the current wave (at least 1) by at least one wave, capped at 12. For
     * example, wave 3 with count 5 goes to 8, and count 0 still advances to 4. No rewards or
     * offers are rolled for the skipped waves.
     */
    static boolean skipWaves(ServerPlayer player, int count) {
        if (!isParticipant(player)) {
            player.sendSystemMessage(Component.literal("Enter Fortis Colosseum before skipping waves.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        int current = Math.max(1, player.getPersistentData().getInt(WAVE_TAG));
        int target = Math.min(TOTAL_WAVES, current + Math.max(1, count));
        activeWaveMobs(player.serverLevel()).forEach(Entity::discard);
        player.getPersistentData().putBoolean(WAITING_TAG, false);
        spawnWave(player, target);
        return true;
    }

    /**
     * Also drops the frailty modifier so the player's max health returns to normal before or after
     * a run.
     */
    static void resetPlayer(ServerPlayer player) {
        removeFrailtyCap(player);
        CompoundTag data = player.getPersistentData();
        data.remove(WAVE_TAG);
        data.remove(WAITING_TAG);
        data.remove(MUTATIONS_TAG);
        data.remove(MUTATION_CHOICES_TAG);
        data.remove(MOLTEN_SPOTS_TAG);
        data.remove(WAVE_START_TICK_TAG);
        data.remove(REINFORCEMENTS_SPAWNED_TAG);
    }

    /**
     * Discards every NPC carrying this raid id inside the arena box, not only wave mobs, then
     * clears reward chests and rebuilds the hall.
     */
    static void resetWorld(ServerLevel level) {
        encounterNpcs(level).forEach(Entity::discard);
        RaidDestination destination = RaidDestination.FORTIS_COLOSSEUM;
        BlockPos origin = destination.preparedOrigin(level);
        // Scans the same area as encounterNpcs and removes only chests carrying the reward tag.
        for (BlockPos cursor : BlockPos.betweenClosed(
                origin.offset(-destination.radiusX(), -64, -destination.radiusZ()),
                origin.offset(destination.radiusX(), destination.height() + 64, destination.radiusZ()))) {
            BlockEntity blockEntity = level.getBlockEntity(cursor);
            if (blockEntity != null && blockEntity.getPersistentData().getBoolean(REWARD_CHEST_TAG)) {
                level.removeBlock(cursor, false);
            }
        }
        FortisColosseumHall.prepare(level);
    }

    /**
     * Returns true whenever a participant clicks the grate gate block, even when openGate reports
     * false and no message is sent, so the caller treats the click as handled.
     */
    static boolean interactEntranceGate(ServerPlayer player, BlockPos position) {
        if (!isParticipant(player)
                || !FortisColosseumHall.containsGateBlock(position)
                || !player.serverLevel().getBlockState(position).is(Blocks.WAXED_COPPER_GRATE)) {
            return false;
        }
        if (FortisColosseumHall.openGate(player.serverLevel())) {
            player.sendSystemMessage(Component.literal("The Colosseum portcullis rises. Enter when ready.")
                    .withStyle(ChatFormatting.GOLD));
        }
        return true;
    }

    static boolean isFinalRewardChest(ServerLevel level, BlockPos position) {
        BlockEntity blockEntity = level.getBlockEntity(position);
        return blockEntity != null && blockEntity.getPersistentData().getBoolean(REWARD_CHEST_TAG);
    }

    /**
     * Clamps the requested wave to 1..12 and removes any surviving wave mobs before spawning. It
     * also records the start tick that gates reinforcements.
     */
    private static void spawnWave(ServerPlayer player, int requestedWave) {
        int wave = Math.max(1, Math.min(TOTAL_WAVES, requestedWave));
        ServerLevel level = player.serverLevel();
        activeWaveMobs(level).forEach(Entity::discard);
        CompoundTag data = player.getPersistentData();
        data.putInt(WAVE_TAG, wave);
        data.putBoolean(WAITING_TAG, false);
        data.putLong(WAVE_START_TICK_TAG, level.getGameTime());
        ColosseumWavePlan.Wave plan = ColosseumWavePlan.wave(wave);
        // When the plan has no reinforcements and the mutation is not owned, the flag is preset to
        // true so onNpcDeath can end the wave on the last initial kill.
        boolean hasReinforcements = !plan.reinforcements().isEmpty()
                || tier(player, ColosseumMutation.REINFORCEMENTS) > 0;
        data.putBoolean(REINFORCEMENTS_SPAWNED_TAG, !hasReinforcements);
        // Initial monsters use spawn indices from 0; reinforcements continue from the initial
        // roster's size so they take different offsets.
        spawnRoster(player, wave, plan.initial(), 0);
        level.playSound(null, player.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE,
                0.8F, wave == TOTAL_WAVES ? 0.65F : 1.0F);
        player.sendSystemMessage(Component.literal(wave == TOTAL_WAVES
                        ? "Final wave: Sol Heredit enters the arena!"
                        : "Fortis Colosseum wave " + wave + "/" + TOTAL_WAVES)
                .withStyle(wave == TOTAL_WAVES ? ChatFormatting.RED : ChatFormatting.GOLD,
                        ChatFormatting.BOLD));
        sendActiveMutations(player, wave);
    }

    /**
     * Reads the tier snapshot once and stamps it on every NPC in the roster, so later mutation
     * picks do not change NPCs already alive. A type that fails to create is skipped.
     */
    private static void spawnRoster(ServerPlayer player, int wave, List<ColosseumWavePlan.Monster> roster, int spawnIndexOffset) {
        ServerLevel level = player.serverLevel();
        int[] tiers = mutationTiers(player);
        for (int index = 0; index < roster.size(); index++) {
            BlockPos spawn = spawnPosition(level, wave, spawnIndexOffset + index);
            OsrsNpcEntity npc = entityType(roster.get(index)).create(level);
            if (npc == null) {
                continue;
            }
            float yaw = (float) (level.getRandom().nextDouble() * 360.0D);
            npc.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, yaw, 0.0F);
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
            // Keeps wave NPCs from despawning naturally, since the wave can end only through their
            // deaths or explicit discards.
            npc.setPersistenceRequired();
            tagWaveMob(npc, wave, tiers);
            // Target is set before the entity joins the level, so each NPC starts aimed at the
            // runner.
            npc.setTarget(player);
            level.addFreshEntity(npc);
        }
    }

    /**
     * On wave 12 the first roster entry, the boss in the initial roster, goes to the prepared boss
     * position. Others use the wrapped offset and fall back to the prepared origin when no spawn
     * spot can be prepared.
     */
    private static BlockPos spawnPosition(ServerLevel level, int wave, int index) {
        RaidDestination destination = RaidDestination.FORTIS_COLOSSEUM;
        if (wave == TOTAL_WAVES && index == 0) {
            return BlockPos.containing(destination.preparedBossPosition(level));
        }
        int[] offset = SPAWN_OFFSETS[index % SPAWN_OFFSETS.length];
        return OsrsMapTraversal.tryPrepareNpcSpawn(
                        level, destination.osrsX() + offset[0], destination.osrsY() + offset[1], destination.plane())
                .orElseGet(() -> destination.preparedOrigin(level));
    }

    /**
     * Cycles through four types by (wave + index) mod 4. For example, wave 5 gives index 0 → 1 →
     * Serpent Shaman, and index 1 → 2 → Javelin Colossus.
     */
    private static ColosseumWavePlan.Monster reinforcementType(int wave, int index) {
        return switch (Math.floorMod(wave + index, 4)) {
            case 0 -> ColosseumWavePlan.Monster.JAGUAR_WARRIOR;
            case 1 -> ColosseumWavePlan.Monster.SERPENT_SHAMAN;
            case 2 -> ColosseumWavePlan.Monster.JAVELIN_COLOSSUS;
            default -> ColosseumWavePlan.Monster.MANTICORE;
        };
    }

    /**
     * The registered types are cast through a wildcard so the switch can return them all as
     * EntityType<OsrsNpcEntity>; the switch lists every Monster constant.
     */
    @SuppressWarnings("unchecked")
    private static EntityType<OsrsNpcEntity> entityType(ColosseumWavePlan.Monster monster) {
        return switch (monster) {
            case FREMENNIK_ARCHER -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.FREMENNIK_WARBAND_ARCHER.get();
            case FREMENNIK_SEER -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.FREMENNIK_WARBAND_SEER.get();
            case FREMENNIK_BERSERKER -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.FREMENNIK_WARBAND_BERSERKER.get();
            case JAGUAR_WARRIOR -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR.get();
            case SERPENT_SHAMAN -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.COLOSSEUM_SERPENT_SHAMAN.get();
            case MINOTAUR -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.COLOSSEUM_MINOTAUR.get();
            case JAVELIN_COLOSSUS -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.JAVELIN_COLOSSUS.get();
            case MANTICORE -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.COLOSSEUM_MANTICORE.get();
            case SHOCKWAVE_COLOSSUS -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.SHOCKWAVE_COLOSSUS.get();
            case SOL_HEREDIT -> (EntityType<OsrsNpcEntity>) (EntityType<?>) OsrsGeneratedContent.SOL_HEREDIT.get();
        };
    }

    /**
     * Writes the tags the rest of the flow depends on. The raid id and WAVE_MOB_TAG identify wave
     * mobs, and the stage is what onNpcDeath and isFinalBoss read as the wave. The origin here
     * comes from dimensionOrigin, not preparedOrigin.
     */
    private static void tagWaveMob(OsrsNpcEntity npc, int wave, int[] mutationTiers) {
        RaidDestination destination = RaidDestination.FORTIS_COLOSSEUM;
        BlockPos origin = destination.dimensionOrigin();
        CompoundTag tag = npc.getPersistentData();
        tag.putBoolean("anotherscapeCacheNativeEncounter", true);
        tag.putBoolean(WAVE_MOB_TAG, true);
        // Flags only Sol Heredit as the primary boss, whatever wave it spawns in.
        tag.putBoolean("anotherscapeArenaPrimaryBoss", npc.getType() == OsrsGeneratedContent.SOL_HEREDIT.get());
        tag.putString("anotherscapeRaidId", destination.raidId());
        tag.putInt("anotherscapeRaidStage", wave);
        tag.putInt("anotherscapeRaidOriginX", origin.getX());
        tag.putInt("anotherscapeRaidOriginY", origin.getY());
        tag.putInt("anotherscapeRaidOriginZ", origin.getZ());
        tag.putInt("anotherscapeRaidRadiusX", destination.radiusX());
        tag.putInt("anotherscapeRaidRadiusZ", destination.radiusZ());
        tag.putInt("anotherscapeRaidHeight", destination.height());
        tag.putBoolean("anotherscapeSlayerRespawn", false);
        tag.putIntArray(MUTATIONS_TAG, mutationTiers);
    }

    private static boolean isWaveMob(OsrsNpcEntity npc) {
        CompoundTag tag = npc.getPersistentData();
        return tag.getBoolean(WAVE_MOB_TAG)
                && RaidDestination.FORTIS_COLOSSEUM.raidId().equals(tag.getString("anotherscapeRaidId"));
    }

    /**
     * Wave mobs are the subset of encounterNpcs that also carry WAVE_MOB_TAG with a matching raid
     * id.
     */
    private static List<OsrsNpcEntity> activeWaveMobs(ServerLevel level) {
        return encounterNpcs(level).stream()
                .filter(ColosseumFlow::isWaveMob)
                .toList();
    }

    /**
     * The box covers origin ± radius on x and z, with +1 on the max side so the edge block columns
     * are included. Vertically it spans from 64 below the origin to 65 above the arena height,
     * matching the block scan in resetWorld.
     */
    private static List<OsrsNpcEntity> encounterNpcs(ServerLevel level) {
        RaidDestination destination = RaidDestination.FORTIS_COLOSSEUM;
        BlockPos origin = destination.preparedOrigin(level);
        AABB bounds = new AABB(
                origin.getX() - destination.radiusX(), origin.getY() - 64.0D, origin.getZ() - destination.radiusZ(),
                origin.getX() + destination.radiusX() + 1.0D,
                origin.getY() + destination.height() + 65.0D,
                origin.getZ() + destination.radiusZ() + 1.0D);
        return level.getEntitiesOfClass(OsrsNpcEntity.class, bounds,
                npc -> destination.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId")));
    }

    /**
     * Outside the raid dimension, or when not assigned, the frailty cap is stripped every tick so
     * it cannot follow the player home.
     */
    static void tick(ServerPlayer player) {
        if (!isParticipant(player)) {
            removeFrailtyCap(player);
            return;
        }
        CompoundTag data = player.getPersistentData();
        int wave = data.getInt(WAVE_TAG);
        // Wave 0 means the run has not started; walking into the arena triggers begin, which
        // spawns the first (or, in creative mode, the final) wave.
        if (wave == 0) {
            if (RaidDestination.FORTIS_COLOSSEUM.hasEnteredArena(player.blockPosition())) {
                begin(player);
            } else {
                removeFrailtyCap(player);
                // Shows the gate hint on the action bar about once per second, every 20 ticks.
                if (player.tickCount % 20 == 0 && FortisColosseumHall.isNearGate(player.blockPosition())) {
                    player.displayClientMessage(Component.literal("Right-click the portcullis to enter the Colosseum")
                            .withStyle(ChatFormatting.GOLD), true);
                }
            }
            return;
        }
        // Hazards run only during a live wave. While waiting between waves or after completion,
        // the frailty cap is removed.
        boolean active = wave >= 1
                && wave <= TOTAL_WAVES
                && !data.getBoolean(WAITING_TAG)
                && !RaidRewards.isComplete(player, RaidDestination.FORTIS_COLOSSEUM);
        if (!active) {
            removeFrailtyCap(player);
            return;
        }
        tickReinforcements(player, wave);
        applyFrailtyCap(player);
        applyExhaustion(player);
        tickCrumblingCover(player);
        tickPunishingLights(player);
        tickMoltenJavelins(player, wave);
        tickMoltenSpots(player);
    }

    /**
     * Spawns reinforcements once, 800 game ticks (40 seconds at 20 ticks per second) after the
     * wave started. Each REINFORCEMENTS tier adds two extra monsters from reinforcementType.
     */
    private static void tickReinforcements(ServerPlayer player, int wave) {
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(REINFORCEMENTS_SPAWNED_TAG)
                || player.serverLevel().getGameTime() - data.getLong(WAVE_START_TICK_TAG) < 800L) {
            return;
        }
        // The flag is set before the empty check, so a wave with nothing to add does not re-enter
        // this path every tick.
        data.putBoolean(REINFORCEMENTS_SPAWNED_TAG, true);
        ColosseumWavePlan.Wave plan = ColosseumWavePlan.wave(wave);
        List<ColosseumWavePlan.Monster> roster = new ArrayList<>(plan.reinforcements());
        int extraCount = tier(player, ColosseumMutation.REINFORCEMENTS) * 2;
        for (int index = 0; index < extraCount; index++) {
            roster.add(reinforcementType(wave, index));
        }
        if (roster.isEmpty()) {
            return;
        }
        spawnRoster(player, wave, roster, plan.initial().size());
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE, 0.65F, 1.15F);
        player.sendSystemMessage(Component.literal("Colosseum reinforcements enter the arena!")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    }

    /**
     * Lowers max health by 15% per tier with a 40% floor on what remains. Tier 1 gives a 0.15
     * reduction (×0.85), tier 4 gives 1 − 0.40 = 0.60, and tier 5 would give 0.25, which is
     * clamped to 0.40, so also 0.60. Current health is then trimmed to the new maximum.
     */
    private static void applyFrailtyCap(ServerPlayer player) {
        int tier = tier(player, ColosseumMutation.FRAILTY);
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        if (tier <= 0) {
            maxHealth.removeModifier(FRAILTY_HEALTH_ID);
        } else {
            double reduction = 1.0D - Mth.clamp(1.0D - tier * 0.15D, 0.40D, 1.0D);
            maxHealth.addOrUpdateTransientModifier(new AttributeModifier(
                    FRAILTY_HEALTH_ID, -reduction, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static void removeFrailtyCap(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.removeModifier(FRAILTY_HEALTH_ID);
        }
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Adds 0.018 × tier food exhaustion every tick and refreshes a 25-tick slowness whose
     * amplifier is tier − 1, so the effect never lapses during a live wave.
     */
    private static void applyExhaustion(ServerPlayer player) {
        int tier = tier(player, ColosseumMutation.EXHAUSTION);
        if (tier <= 0) {
            return;
        }
        player.causeFoodExhaustion(0.018F * tier);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, Math.max(0, tier - 1),
                false, false, true));
    }

    /**
     * Marks 2 × tier cover points as unsafe, capped at all six, so tier 3 already covers every
     * point. Ash shows every 5 ticks, and every 20 ticks a player within 3.5 blocks (12.25
     * squared) of a point takes 1 + tier generic damage.
     */
    private static void tickCrumblingCover(ServerPlayer player) {
        int tier = tier(player, ColosseumMutation.CRUMBLING_COVER);
        if (tier <= 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos origin = RaidDestination.FORTIS_COLOSSEUM.preparedOrigin(level);
        int unsafePoints = Math.min(COVER_POINTS.length, tier * 2);
        for (int index = 0; index < unsafePoints; index++) {
            int[] point = COVER_POINTS[index];
            double x = origin.getX() + point[0] + 0.5D;
            double y = origin.getY() + 1.0D;
            double z = origin.getZ() + point[1] + 0.5D;
            if (level.getGameTime() % 5L == 0L) {
                level.sendParticles(ParticleTypes.ASH, x, y + 1.0D, z, 4, 1.3D, 1.4D, 1.3D, 0.01D);
            }
            if (level.getGameTime() % 20L == 0L && player.distanceToSqr(x, y, z) <= 12.25D) {
                player.hurt(level.damageSources().generic(), 1.0F + tier);
            }
        }
    }

    /**
     * Spawns 2 × tier orbs evenly spaced in angle, which advances 0.018 radians per tick around
     * their anchors. Orbs past the sixth reuse an anchor at radius 4.2 + 1.4 = 5.6 through integer
     * division. Every 10 ticks a player within √3.4 ≈ 1.84 blocks of an orb takes 2 + tier magic
     * damage.
     */
    private static void tickPunishingLights(ServerPlayer player) {
        int tier = tier(player, ColosseumMutation.PUNISHING_LIGHT);
        if (tier <= 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos origin = RaidDestination.FORTIS_COLOSSEUM.preparedOrigin(level);
        int orbCount = tier * 2;
        for (int orb = 0; orb < orbCount; orb++) {
            int[] anchor = COVER_POINTS[orb % COVER_POINTS.length];
            double angle = level.getGameTime() * 0.018D + orb * (Math.PI * 2.0D / orbCount);
            double radius = 4.2D + (orb / COVER_POINTS.length) * 1.4D;
            double x = origin.getX() + anchor[0] + 0.5D + Math.cos(angle) * radius;
            double y = origin.getY() + 1.4D + Math.sin(angle * 0.5D) * 0.35D;
            double z = origin.getZ() + anchor[1] + 0.5D + Math.sin(angle) * radius;
            if (level.getGameTime() % 2L == 0L) {
                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 3, 0.14D, 0.14D, 0.14D, 0.01D);
                level.sendParticles(ParticleTypes.WAX_ON, x, y, z, 2, 0.08D, 0.08D, 0.08D, 0.00D);
            }
            if (level.getGameTime() % 10L == 0L && player.distanceToSqr(x, y, z) <= 3.4D) {
                player.hurt(level.damageSources().magic(), 2.0F + tier);
            }
        }
    }

    /**
     * Every 120 ticks, while a Javelin Colossus or the wave-12 boss is alive, tries tier new
     * molten spots in an 11×11 square around the player. The count is capped at 30 stored spots,
     * or 72 with permanent molten.
     */
    private static void tickMoltenJavelins(ServerPlayer player, int wave) {
        int tier = tier(player, ColosseumMutation.MOLTEN_JAVELINS);
        ServerLevel level = player.serverLevel();
        if (tier <= 0 || level.getGameTime() % 120L != 0L) {
            return;
        }
        boolean javelinAlive = activeWaveMobs(level).stream()
                .anyMatch(npc -> npc.getType() == OsrsGeneratedContent.JAVELIN_COLOSSUS.get()
                        && !npc.isDeadOrDying());
        boolean solAlive = wave == TOTAL_WAVES
                && activeWaveMobs(level).stream().anyMatch(ColosseumFlow::isFinalBoss);
        if (!javelinAlive && !solAlive) {
            return;
        }
        long[] existing = player.getPersistentData().getLongArray(MOLTEN_SPOTS_TAG);
        int cap = tier(player, ColosseumMutation.PERMANENT_MOLTEN) > 0 ? 72 : 30;
        List<Long> spots = new ArrayList<>();
        for (long position : existing) {
            spots.add(position);
        }
        BlockPos origin = RaidDestination.FORTIS_COLOSSEUM.preparedOrigin(level);
        for (int count = 0; count < tier && spots.size() < cap; count++) {
            int x = player.blockPosition().getX() + level.getRandom().nextInt(11) - 5;
            int z = player.blockPosition().getZ() + level.getRandom().nextInt(11) - 5;
            int dx = x - origin.getX();
            int dz = z - origin.getZ();
            // Rejects points outside a circle of radiusX around the origin; radiusX is used for
            // both axes.
            if (dx * dx + dz * dz > RaidDestination.FORTIS_COLOSSEUM.radiusX()
                    * RaidDestination.FORTIS_COLOSSEUM.radiusX()) {
                continue;
            }
            // Each spot is the block beneath the player's feet height at that x/z.
            BlockPos floor = new BlockPos(x, player.blockPosition().getY() - 1, z);
            long packed = floor.asLong();
            // A duplicate position still consumes one of the tier attempts, so fewer than tier
            // spots may be added.
            if (!spots.contains(packed)) {
                spots.add(packed);
                level.sendParticles(ParticleTypes.LAVA, x + 0.5D, floor.getY() + 1.0D, z + 0.5D,
                        10, 0.35D, 0.15D, 0.35D, 0.02D);
            }
        }
        long[] saved = new long[spots.size()];
        for (int index = 0; index < spots.size(); index++) {
            saved[index] = spots.get(index);
        }
        player.getPersistentData().putLongArray(MOLTEN_SPOTS_TAG, saved);
    }

    /**
     * Runs whenever spots are stored, even without the javelin mutation. Lava particles show every
     * 5 ticks, and every 10 ticks a player within 2 blocks vertically of the spot's top and within
     * √1.6 ≈ 1.26 blocks horizontally takes 4 magic damage per spot.
     */
    private static void tickMoltenSpots(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long[] spots = player.getPersistentData().getLongArray(MOLTEN_SPOTS_TAG);
        for (long stored : spots) {
            BlockPos floor = BlockPos.of(stored);
            if (level.getGameTime() % 5L == 0L) {
                level.sendParticles(ParticleTypes.LAVA, floor.getX() + 0.5D, floor.getY() + 1.02D,
                        floor.getZ() + 0.5D, 2, 0.30D, 0.04D, 0.30D, 0.00D);
            }
            if (level.getGameTime() % 10L == 0L
                    && Math.abs(player.getY() - (floor.getY() + 1.0D)) <= 2.0D
                    && player.distanceToSqr(floor.getX() + 0.5D, player.getY(), floor.getZ() + 0.5D) <= 1.6D) {
                player.hurt(level.damageSources().magic(), 4.0F);
            }
        }
    }

    /**
     * Rewards grow with the wave. Wave 5 gives 2 + 25/2 = 14 runite bars and 1 + 2/2 = 2 rune
     * items. Wave 12 gives 74 bars, 1 + 9/2 = 5 rune items, 1 + 6/2 = 4 zenyte and a fixed 6 uncut
     * onyx, while wave 11 gives 4 onyx.
     */
    private static List<ItemStack> rollWaveReward(RandomSource random, int wave) {
        List<ItemStack> reward = new ArrayList<>();
        add(reward, "runite_bar", 2 + (wave * wave / 2));
        if (wave <= 3) {
            add(reward, random.nextBoolean() ? "adamant_platebody" : "adamant_platelegs", 1);
        } else {
            int alchCount = 1 + ((wave - 3) / 2);
            for (int roll = 0; roll < alchCount; roll++) {
                add(reward, RUNE_ALCHS.get(random.nextInt(RUNE_ALCHS.size())), 1);
            }
        }
        if (wave >= 6) {
            add(reward, "zenyte", 1 + ((wave - 6) / 2));
        }
        if (wave >= 8) {
            int onyxCount = wave == TOTAL_WAVES ? 6 : wave - 7;
            add(reward, "uncut_onyx", onyxCount);
        }
        return reward;
    }

    /**
     * Looks items up in the anotherscape namespace. An unregistered path or a non-positive count
     * is silently skipped, which can leave the reward list empty.
     */
    private static void add(List<ItemStack> reward, String itemPath, int count) {
        Item item = BuiltInRegistries.ITEM
                .getOptional(ResourceLocation.fromNamespaceAndPath("anotherscape", itemPath))
                .orElse(Items.AIR);
        if (item != Items.AIR && count > 0) {
            reward.add(new ItemStack(item, count));
        }
    }

    /**
     * A mutation is eligible below its max tier; permanent molten also needs at least one tier of
     * molten javelins. A Fisher–Yates shuffle picks up to three, and none are stored when nothing
     * is eligible.
     */
    private static void chooseMutationOffers(ServerPlayer player, int clearedWave) {
        List<ColosseumMutation> eligible = new ArrayList<>();
        for (ColosseumMutation mutation : ColosseumMutation.values()) {
            if (tier(player, mutation) < mutation.maxTier()
                    && (mutation != ColosseumMutation.PERMANENT_MOLTEN
                    || tier(player, ColosseumMutation.MOLTEN_JAVELINS) > 0)) {
                eligible.add(mutation);
            }
        }
        // Shuffle seeded by player and wave, so the offers for a given wave are stable.
        RandomSource random = RandomSource.create(player.getUUID().getMostSignificantBits()
                ^ player.getUUID().getLeastSignificantBits() ^ ((long) clearedWave << 32));
        for (int index = eligible.size() - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            ColosseumMutation mutation = eligible.get(index);
            eligible.set(index, eligible.get(swap));
            eligible.set(swap, mutation);
        }
        int offerCount = Math.min(3, eligible.size());
        int[] choices = new int[offerCount];
        for (int index = 0; index < offerCount; index++) {
            choices[index] = eligible.get(index).id();
        }
        player.getPersistentData().putIntArray(MUTATION_CHOICES_TAG, choices);
    }

    /**
     * Always returns an array sized to the enum count, zero-padding a shorter or missing stored
     * array and truncating a longer one.
     */
    private static int[] mutationTiers(ServerPlayer player) {
        int count = ColosseumMutation.values().length;
        int[] stored = player.getPersistentData().getIntArray(MUTATIONS_TAG);
        return stored.length == count ? stored : Arrays.copyOf(stored, count);
    }

    /**
     * Saves with the same enum-count length that mutationTiers expects.
     */
    private static void saveMutationTiers(ServerPlayer player, int[] tiers) {
        player.getPersistentData().putIntArray(MUTATIONS_TAG,
                Arrays.copyOf(tiers, ColosseumMutation.values().length));
    }

    /**
     * Clamps the stored value into 0..maxTier, so a corrupted or oversized entry cannot push an
     * effect past its top tier.
     */
    private static int tier(ServerPlayer player, ColosseumMutation mutation) {
        int[] tiers = mutationTiers(player);
        return Mth.clamp(tiers[mutation.id()], 0, mutation.maxTier());
    }

    /**
     * Counts mutations at their max tier; within this class it is not called.
     */
    static int maximumTierMutations(ServerPlayer player) {
        int maximum = 0;
        for (ColosseumMutation mutation : ColosseumMutation.values()) {
            if (tier(player, mutation) >= mutation.maxTier()) {
                maximum++;
            }
        }
        return maximum;
    }

    private static void clearMoltenSpots(ServerPlayer player) {
        player.getPersistentData().remove(MOLTEN_SPOTS_TAG);
    }

    /**
     * Lists only mutations with a tier above 0 that apply to this wave. Nothing is sent when none
     * qualify.
     */
    private static void sendActiveMutations(ServerPlayer player, int wave) {
        MutableComponent active = Component.literal(wave == TOTAL_WAVES
                        ? "Sol inherits every active modifier: "
                        : "Active modifiers: ")
                .withStyle(wave == TOTAL_WAVES ? ChatFormatting.RED : ChatFormatting.GRAY);
        boolean any = false;
        for (ColosseumMutation mutation : ColosseumMutation.values()) {
            int tier = tier(player, mutation);
            if (tier <= 0 || !mutation.appliesToWave(wave)) {
                continue;
            }
            if (any) {
                active.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            }
            active.append(mutation.trackerLine(tier));
            any = true;
        }
        if (any) {
            player.sendSystemMessage(active);
        }
    }

    /**
     * The pot value is read after this wave's reward has been stored, so it already includes it.
     * Each button runs the choose command with the mutation id and labels the tier the player
     * would reach.
     */
    private static void sendWaveOptions(ServerPlayer player, int wave, List<ItemStack> offered) {
        long potValue = RaidRewards.storedAlchemyValue(player, RaidDestination.FORTIS_COLOSSEUM);
        player.sendSystemMessage(Component.literal("Wave " + wave + " cleared. Added " + describe(offered)
                        + ". Risked pot high-alch value: " + formatCoins(potValue) + ".")
                .withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(Component.literal("Choose one modifier to continue to wave "
                        + (wave + 1) + ", or claim the pot and leave:")
                .withStyle(ChatFormatting.GRAY));
        int[] choices = player.getPersistentData().getIntArray(MUTATION_CHOICES_TAG);
        MutableComponent options = Component.empty();
        for (int index = 0; index < choices.length; index++) {
            ColosseumMutation mutation = ColosseumMutation.byId(choices[index]).orElse(null);
            if (mutation == null) {
                continue;
            }
            if (index > 0) {
                options.append(Component.literal("   "));
            }
            int nextTier = tier(player, mutation) + 1;
            options.append(option("[" + mutation.buttonLabel(nextTier).getString() + "]", mutation.color(),
                    "/anotherscape colosseum choose " + mutation.id(), mutation.description()));
        }
        player.sendSystemMessage(options);
        player.sendSystemMessage(option("[CLAIM & LEAVE]", ChatFormatting.GOLD,
                "/anotherscape colosseum claim", "Bank every offered reward and leave safely"));
    }

    /**
     * Sent only after the final boss; offers a single claim button, since there are no more
     * mutations to choose.
     */
    private static void sendFinalOptions(ServerPlayer player, List<ItemStack> offered) {
        long potValue = RaidRewards.storedAlchemyValue(player, RaidDestination.FORTIS_COLOSSEUM);
        player.sendSystemMessage(Component.literal("Sol Heredit falls! Added " + describe(offered)
                        + ". Dizana's quiver was placed in your inventory, and a Lootr grand-reward chest has appeared with the entire pot. Current high-alch value: "
                        + formatCoins(potValue) + " before Sol's other drops.")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        player.sendSystemMessage(option("[CLAIM ALL & LEAVE]", ChatFormatting.GOLD,
                "/anotherscape colosseum claim", "Take every banked reward and return"));
    }

    /**
     * Builds a bold, underlined chat button that runs the command when clicked and shows the hover
     * text.
     */
    private static MutableComponent option(String label, ChatFormatting color, String command, String hover) {
        return Component.literal(label).withStyle(style -> style
                .withColor(color)
                .withBold(true)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /**
     * Uses the lootr chest when that block is registered and a vanilla chest otherwise, facing
     * south when the block has that property. The reward tag goes on its block entity for
     * resetWorld and isFinalRewardChest.
     */
    private static void spawnFinalRewardChest(ServerLevel level, BlockPos position) {
        Block chest = BuiltInRegistries.BLOCK
                .getOptional(ResourceLocation.fromNamespaceAndPath("lootr", "lootr_chest"))
                .orElse(Blocks.CHEST);
        BlockState state = chest.defaultBlockState();
        if (state.hasProperty(ChestBlock.FACING)) {
            state = state.setValue(ChestBlock.FACING, Direction.SOUTH);
        }
        level.setBlock(position, state, Block.UPDATE_ALL);
        BlockEntity blockEntity = level.getBlockEntity(position);
        if (blockEntity != null) {
            blockEntity.getPersistentData().putBoolean(REWARD_CHEST_TAG, true);
            blockEntity.setChanged();
        }
        level.playSound(null, position, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /**
     * Joins names with counts, for example "Runite bar x14, Zenyte". An empty list yields the
     * fallback text.
     */
    private static String describe(List<ItemStack> rewards) {
        if (rewards.isEmpty()) {
            return "no reward (missing item registrations)";
        }
        List<String> names = new ArrayList<>();
        for (ItemStack stack : rewards) {
            String name = stack.getHoverName().getString();
            names.add(name + (stack.getCount() > 1 ? " x" + stack.getCount() : ""));
        }
        return String.join(", ", names);
    }

    /**
     * Negative amounts show as 0, and grouping uses commas, so 1234567 prints as "1,234,567
     * coins".
     */
    private static String formatCoins(long amount) {
        return String.format(Locale.ROOT, "%,d coins", Math.max(0L, amount));
    }

    /**
     * Requires both the raid assignment and presence in the raid level; assignment alone is not
     * enough.
     */
    private static boolean isParticipant(ServerPlayer player) {
        return RaidDimension.isAssignedTo(player, RaidDestination.FORTIS_COLOSSEUM)
                && player.level().dimension().equals(RaidDimension.RAID_LEVEL);
    }
}
