/*
 * Runs the Fight Caves and Inferno wave challenges: it spawns each wave's roster, drives the
 * bosses and their helpers every tick, and moves to the next wave when the last living wave mob
 * dies. Run progress lives in each player's persistent data: the active raid id, the wave number,
 * a Fight Caves restart tick and Inferno pillar health. Per-mob state lives in each NPC's
 * persistent data: raid id, stage, support role, linked boss UUID and action cooldowns. prepareRun
 * arms a run at wave 0, tick starts it once the player enters the arena and then controls it once
 * per game tick, and onNpcDeath splits, revives, advances or finishes the challenge. The damage
 * and drop hooks adjust support targeting and loot for wave mobs.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Static-only holder; the private constructor keeps it from being instantiated, and all encounter
 * state is kept in NBT or in the shared control-tick map.
 */
public final class TzHaarWaveFlow {
    /**
     * Key names shared between player data and NPC data; several other keys in this class are
     * written as inline string literals instead of constants.
     */
    private static final String ACTIVE_TAG = "anotherscapeTzHaarWavesActive";
    private static final String WAVE_TAG = "anotherscapeTzHaarWave";
    private static final String JAD_RESPAWN_TICK_TAG = "anotherscapeJadRespawnTick";
    private static final String WAVE_MOB_TAG = "anotherscapeTzHaarWaveMob";
    private static final String LAST_CONTROL_TICK_TAG = "anotherscapeTzHaarLastControlTick";
    private static final String SUPPORT_ROLE_TAG = "anotherscapeTzHaarSupportRole";
    private static final String LINKED_BOSS_TAG = "anotherscapeTzHaarLinkedBoss";
    private static final String SUPPORT_TAGGED_TAG = "anotherscapeTzHaarSupportTagged";
    private static final String NEXT_ACTION_TICK_TAG = "anotherscapeTzHaarNextActionTick";
    private static final String HEALERS_SUMMONED_TAG = "anotherscapeTzHaarHealersSummoned";
    private static final String HEALED_TO_FULL_TAG = "anotherscapeTzHaarHealedToFull";
    private static final String REVIVED_TAG = "anotherscapeTzHaarRevived";
    private static final String PILLAR_TARGET_TAG = "anotherscapeInfernoPillarTarget";
    private static final String PILLAR_HEALTH_PREFIX = "anotherscapeInfernoPillarHealth";
    private static final String ZUK_PREVIOUS_HEALTH_TAG = "anotherscapeZukPreviousHealth";
    private static final String ZUK_SET_COUNTDOWN_TAG = "anotherscapeZukSetCountdown";
    private static final String ZUK_SET_PAUSED_TAG = "anotherscapeZukSetPaused";
    private static final String ZUK_SET_PAUSE_TRIGGERED_TAG = "anotherscapeZukSetPauseTriggered";
    private static final String ZUK_JAD_SPAWNED_TAG = "anotherscapeZukJadSpawned";
    private static final String ZUK_HEALERS_SPAWNED_TAG = "anotherscapeZukHealersSpawned";
    private static final String ZUK_SHIELD_HEALTH_TAG = "anotherscapeZukShieldHealth";
    private static final String ROLE_JAD_HEALER = "jad_healer";
    private static final String ROLE_ZUK_HEALER = "zuk_healer";
    private static final String ROLE_ZUK_SET = "zuk_set";
    private static final String ROLE_BLOB_OFFSPRING = "blob_offspring";
    private static final String ROLE_REVIVED = "revived";
    /**
     * Keyed by "dimension id|raid id" and holding the last game tick in which that run's encounter
     * was controlled, so co-op players in one run do not multiply the per-tick work.
     */
    private static final Map<String, Long> LAST_CONTROL_TICKS = new HashMap<>();
    /**
     * Relative map offsets for helper spawns, chosen by index modulo five, so index 5 reuses the
     * first entry.
     */
    private static final int[][] SUPPORT_OFFSETS = {{-5, -2}, {-2, -5}, {2, -5}, {5, -2}, {0, -7}};
    /**
     * One entry per Inferno pillar; the array length is the pillar count used by the health keys,
     * nibbler targeting and collapse loops.
     */
    private static final int[][] PILLAR_OFFSETS = {{-7, -3}, {7, -3}, {0, 6}};
    /**
     * Twelve ring positions for ordinary roster members, picked by roster index modulo twelve.
     */
    private static final int[][] SPAWN_OFFSETS = {
            {-7, -7}, {0, -9}, {7, -7}, {-9, 0}, {9, 0}, {-7, 7}, {0, 9}, {7, 7},
            {-3, -4}, {3, -4}, {-3, 4}, {3, 4}
    };

    private TzHaarWaveFlow() {
    }

    /**
     * Only these two destinations have a wave plan; challenge throws for any other, so callers
     * check this first.
     */
    static boolean supports(RaidDestination destination) {
        return destination == RaidDestination.THE_FIGHT_CAVES || destination == RaidDestination.THE_INFERNO;
    }

    /**
     * Arms a run without spawning anything. tick ignores the player until ACTIVE_TAG holds this
     * raid id, so this must run first. It discards every NPC carrying the raid id inside the arena
     * bounds, not only wave mobs, so leftovers from an earlier run cannot block wave advancement.
     */
    static void prepareRun(ServerPlayer player, ServerLevel level, RaidDestination destination) {
        if (!supports(destination)) {
            return;
        }
        resetPlayer(player);
        encounterNpcs(level, destination).forEach(Entity::discard);
        if (destination == RaidDestination.THE_INFERNO) {
            ZukShieldEncounter.clear(level);
        }
        CompoundTag data = player.getPersistentData();
        data.putString(ACTIVE_TAG, destination.raidId());
        // Wave 0 marks an armed run that has not started; begin replaces it with a real wave
        // number, so the entry branch in tick fires only once.
        data.putInt(WAVE_TAG, 0);
    }

    /**
     * The order matters. Wave 0 waits for the player to enter the arena, then the Fight Caves
     * respawn delay, which is each player's own, then the per-tick guard runs, and only then
     * normal wave control.
     */
    static void tick(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        RaidDestination destination = RaidDimension.assignedDestination(player)
                .filter(TzHaarWaveFlow::supports)
                .orElse(null);
        // A player assigned elsewhere, or one whose armed raid id differs from the assigned
        // destination, is skipped entirely.
        if (destination == null || !destination.raidId().equals(data.getString(ACTIVE_TAG))) {
            return;
        }
        int wave = data.getInt(WAVE_TAG);
        if (wave == 0) {
            // begin sets a nonzero wave through spawnWave, so the next tick falls through to
            // normal control.
            if (destination.hasEnteredArena(player.blockPosition())) {
                begin(player, destination);
            }
            return;
        }

        long now = player.serverLevel().getGameTime();
        // While the restart tick is set, wave control is skipped for this player. spawnWave
        // removes the tag, so the wait ends once wave 1 is spawned. Example: a Jad kill at game
        // time 5000 stores 5600, and wave 1 spawns on the first tick at or after 5600.
        if (destination == RaidDestination.THE_FIGHT_CAVES && data.contains(JAD_RESPAWN_TICK_TAG)) {
            if (now >= data.getLong(JAD_RESPAWN_TICK_TAG)) {
                spawnWave(player, destination, 1);
            }
            return;
        }
        // Several players may share a run; only control the encounter once per game tick.
        Long lastControl = LAST_CONTROL_TICKS.put(
                player.serverLevel().dimension().location() + "|" + destination.raidId(), now);
        // put returns the tick stored before. Example: two players tick during game tick 1000; the
        // first gets 999 (or null) back and runs tickWave, while the second gets 1000 and returns.
        if (lastControl != null && lastControl == now) {
            return;
        }

        tickWave(player, destination, now);
    }

    private static void begin(ServerPlayer player, RaidDestination destination) {
        // Creative players may start at a later wave, as the plan decides; the message names the
        // final wave only when the challenge has more than one wave.
        int startingWave = startingWave(destination, player.isCreative());
        player.sendSystemMessage(Component.literal(player.isCreative() && totalWaves(destination) > 1
                        ? destination.displayName().getString() + ": creative mode starts at the final wave."
                        : destination.displayName().getString() + ": the challenge begins at wave 1.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        spawnWave(player, destination, startingWave);
    }

    /**
     * Returns false for NPCs that are not wave mobs of a supported destination, so the caller can
     * apply its normal death handling; every wave mob returns true. Splits and revives are spawned
     * before the remaining-mob check, so a dying split parent or a revived mob keeps the wave
     * open.
     */
    static boolean onNpcDeath(OsrsNpcEntity npc) {
        RaidDestination destination = waveDestination(npc);
        if (destination == null) {
            return false;
        }
        ServerLevel level = (ServerLevel) npc.level();
        // A Tz-Kek splits into two smaller blobs. A Jal-Ak splits into three, but only when it is
        // not itself a revived copy.
        if (npc.getType() == OsrsGeneratedContent.TZ_KEK.get()) {
            spawnTzKekChildren(level, npc, destination);
        } else if (npc.getType() == OsrsGeneratedContent.JAL_AK.get()
                && !npc.getPersistentData().getBoolean(REVIVED_TAG)) {
            spawnJalAkChildren(level, npc, destination);
        }
        // The revive flag stops a revived mob from being revived again, and isReviveCandidate
        // limits revives to unroled roster members of the eligible types.
        if (!npc.getPersistentData().getBoolean(REVIVED_TAG)
                && destination == RaidDestination.THE_INFERNO
                && isReviveCandidate(npc)) {
            reviveForLivingJalZek(level, npc, destination);
        }
        // Helpers linked to this NPC are discarded before the remaining-mob check, so a dead Jad's
        // healers cannot hold the wave open.
        discardLinkedSupports(level, npc);
        // On the final boss, every other encounter NPC is cleared and each living assigned player
        // is finished. The Fight Caves schedule a restart; the Inferno clears the run state, so
        // tick ignores those players afterwards.
        if (isFinalWaveBoss(npc)) {
            encounterNpcs(level, destination).stream()
                    .filter(other -> other != npc)
                    .forEach(Entity::discard);
            ZukShieldEncounter.clear(level);
            for (ServerPlayer finisher : level.players().stream()
                    .filter(LivingEntity::isAlive)
                    .filter(candidate -> RaidDimension.isAssignedTo(candidate, destination))
                    .toList()) {
                // 600 game ticks, which is thirty seconds at the standard twenty ticks per second.
                if (destination == RaidDestination.THE_FIGHT_CAVES) {
                    // The Fight Caves restart from wave 1 after a delay.
                    finisher.getPersistentData().putLong(
                            JAD_RESPAWN_TICK_TAG, level.getGameTime() + 600L);
                } else {
                    resetPlayer(finisher);
                }
            }
            RaidRewards.completeStandaloneChallenge(level, destination);
            return true;
        }
        // Any other living wave mob, including splits or healers, means the wave is not over yet.
        if (activeWaveMobs(level, destination).stream()
                .anyMatch(other -> other != npc && !other.isDeadOrDying())) {
            return true;
        }
        // The first living assigned player becomes the target and data holder for the next wave;
        // with no living player, the wave does not advance.
        ServerPlayer player = level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(candidate -> RaidDimension.isAssignedTo(candidate, destination))
                .findFirst()
                .orElse(null);
        if (player == null) {
            return true;
        }
        // The stage stored on the dying mob picks the next wave. Example: a stage 4 mob spawns
        // wave 5 unless 4 is already the total.
        int wave = npc.getPersistentData().getInt("anotherscapeRaidStage");
        if (wave < totalWaves(destination)) {
            spawnWave(player, destination, wave + 1);
        }
        return true;
    }

    /**
     * Only the healer and shield-attacker roles react to being hit, and only when the damage
     * source's entity is living. Other wave mobs keep their own targeting.
     */
    static void recordDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)
                || waveDestination(npc) == null
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        String role = npc.getPersistentData().getString(SUPPORT_ROLE_TAG);
        if (!ROLE_JAD_HEALER.equals(role)
                && !ROLE_ZUK_HEALER.equals(role)
                && !ROLE_ZUK_SET.equals(role)) {
            return;
        }
        // The tagged flag switches the per-tick handlers from boss-support behaviour to fighting
        // the attacker; stopping navigation drops any walk toward the boss or shield.
        npc.getPersistentData().putBoolean(SUPPORT_TAGGED_TAG, true);
        npc.setTarget(attacker);
        npc.getNavigation().stop();
    }

    /**
     * Every wave mob except the final boss loses its drops; the return value tells the caller
     * whether this class handled the event.
     */
    static boolean suppressDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof OsrsNpcEntity npc
                && waveDestination(npc) != null
                && !isFinalWaveBoss(npc)) {
            event.getDrops().clear();
            return true;
        }
        return false;
    }

    /**
     * Same rule as drop suppression: only the final boss may count toward completion rewards.
     */
    static boolean suppressesCompletionReward(OsrsNpcEntity npc) {
        return waveDestination(npc) != null && !isFinalWaveBoss(npc);
    }

    /**
     * After this, tick returns early because ACTIVE_TAG is gone, and getInt on the removed wave
     * key reads 0.
     */
    static void resetPlayer(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(ACTIVE_TAG);
        data.remove(WAVE_TAG);
        data.remove(JAD_RESPAWN_TICK_TAG);
        data.remove(LAST_CONTROL_TICK_TAG);
        // Pillar keys are the prefix plus an index from 0 to PILLAR_OFFSETS.length - 1.
        for (int pillar = 0; pillar < PILLAR_OFFSETS.length; pillar++) {
            data.remove(PILLAR_HEALTH_PREFIX + pillar);
        }
    }

    static int startingWave(RaidDestination destination, boolean creativeMode) {
        return TzHaarWavePlan.startingWave(challenge(destination), creativeMode);
    }

    static int totalWaves(RaidDestination destination) {
        return TzHaarWavePlan.totalWaves(challenge(destination));
    }

    static List<TzHaarWavePlan.WaveMonster> wave(RaidDestination destination, int wave) {
        return TzHaarWavePlan.wave(challenge(destination), wave);
    }

    /**
     * Calling this again replaces the roster instead of adding to it, because every living wave
     * mob of the run is discarded first. The restart tag is cleared here, which ends the Fight
     * Caves delay loop in tick.
     */
    private static void spawnWave(ServerPlayer player, RaidDestination destination, int requestedWave) {
        // Clamps the request into 1..total. Example: a request of 0 becomes 1, and a request past
        // the total becomes the final wave.
        int wave = Math.max(1, Math.min(totalWaves(destination), requestedWave));
        ServerLevel level = player.serverLevel();
        activeWaveMobs(level, destination).forEach(Entity::discard);
        player.getPersistentData().remove(JAD_RESPAWN_TICK_TAG);
        player.getPersistentData().putInt(WAVE_TAG, wave);
        // Pillars are reset to full at Inferno wave 1, and any still standing are collapsed at
        // wave 67.
        if (destination == RaidDestination.THE_INFERNO && wave == 1) {
            initializePillars(player);
        } else if (destination == RaidDestination.THE_INFERNO && wave == 67) {
            collapseRemainingPillars(player);
        }

        List<TzHaarWavePlan.WaveMonster> roster = wave(destination, wave);
        for (int index = 0; index < roster.size(); index++) {
            TzHaarWavePlan.WaveMonster monster = roster.get(index);
            // On the final wave every roster member uses the destination's exact boss position and
            // facing; otherwise this stays null and ring positions with a random yaw apply.
            Vec3 exactBossPosition = isFinalWave(destination, wave) ? destination.preparedBossPosition(level) : null;
            // Jal-Nibs always start at the arena origin, even on the final wave, because that
            // check comes before the boss position.
            BlockPos spawn = monster == TzHaarWavePlan.WaveMonster.JAL_NIB
                    ? destination.preparedOrigin(level)
                    : exactBossPosition == null ? spawnPosition(level, destination, index)
                    : BlockPos.containing(exactBossPosition);
            OsrsNpcEntity npc = type(monster).create(level);
            // An entity type that fails to create is skipped; the index still advances, so later
            // mobs keep their ring slots.
            if (npc == null) {
                continue;
            }
            float yaw = exactBossPosition == null
                    ? (float) (level.getRandom().nextDouble() * 360.0)
                    : destination.yaw();
            // Block positions are centred with +0.5 on X and Z; exact boss coordinates are used
            // unchanged.
            double x = exactBossPosition == null ? spawn.getX() + 0.5 : exactBossPosition.x;
            double y = exactBossPosition == null ? spawn.getY() : exactBossPosition.y;
            double z = exactBossPosition == null ? spawn.getZ() + 0.5 : exactBossPosition.z;
            npc.moveTo(x, y, z, yaw, 0.0F);
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
            npc.setPersistenceRequired();
            tagWaveMob(npc, destination, wave, isFinalWave(destination, wave));
            // Only Jad and Zuk get fixed health here; other monsters keep what finalizeSpawn gave
            // them.
            configureCanonicalHealth(npc, destination);
            if (monster == TzHaarWavePlan.WaveMonster.JAL_NIB) {
                // Nibblers share out the pillars by roster index. Example: index 4 targets pillar
                // 1, since 4 % 3 = 1. The target is cleared so tickNibbler's pillar logic governs
                // them.
                npc.getPersistentData().putInt(PILLAR_TARGET_TAG, index % PILLAR_OFFSETS.length);
                npc.setTarget(null);
            }
            // Zuk's timers and shield health are stored before the entity is added, so the first
            // tickZuk sees them; the shield is set up only after addFreshEntity.
            if (destination == RaidDestination.THE_INFERNO && isFinalWave(destination, wave)) {
                RaidDimension.anchorCacheBossFacing(npc, x, y, z, yaw);
                initializeZuk(npc);
            }
            if (monster != TzHaarWavePlan.WaveMonster.JAL_NIB) {
                npc.setTarget(player);
            }
            level.addFreshEntity(npc);
            if (destination == RaidDestination.THE_INFERNO && isFinalWave(destination, wave)) {
                ZukShieldEncounter.ensure(npc);
            }
        }

        // The horn pitch drops to 0.65 on the final wave.
        level.playSound(null, player.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE,
                0.8F, isFinalWave(destination, wave) ? 0.65F : 1.0F);
        // On the final wave the message names the roster's first entry, so that roster must not be
        // empty.
        player.sendSystemMessage(Component.literal(isFinalWave(destination, wave)
                        ? "Final wave " + wave + "/" + totalWaves(destination) + ": "
                        + roster.getFirst().displayName() + " enters the arena!"
                        : destination.displayName().getString() + " wave " + wave + "/" + totalWaves(destination))
                .withStyle(isFinalWave(destination, wave) ? ChatFormatting.RED : ChatFormatting.GOLD,
                        ChatFormatting.BOLD));
    }

    /**
     * Type checks run before role checks, so a Jad spawned as Zuk's helper (role "zuk_jad") is
     * driven by tickJad. Wave mobs with no matching type or role get no control here and act on
     * their own AI.
     */
    private static void tickWave(ServerPlayer player, RaidDestination destination, long now) {
        ServerLevel level = player.serverLevel();
        for (OsrsNpcEntity npc : activeWaveMobs(level, destination)) {
            String role = npc.getPersistentData().getString(SUPPORT_ROLE_TAG);
            if (npc.getType() == OsrsGeneratedContent.TZTOK_JAD.get()) {
                tickJad(level, npc, destination, now);
            } else if (npc.getType() == OsrsGeneratedContent.TZKAL_ZUK.get()) {
                tickZuk(level, npc, player, now);
            } else if (npc.getType() == OsrsGeneratedContent.JAL_NIB.get()) {
                tickNibbler(player, npc, now);
            } else if (ROLE_JAD_HEALER.equals(role)) {
                tickJadHealer(level, npc, destination, now);
            } else if (ROLE_ZUK_HEALER.equals(role)) {
                tickZukHealer(level, npc, now);
            } else if (ROLE_ZUK_SET.equals(role)) {
                tickZukSet(level, npc, now);
            }
        }
    }

    private static void tickJad(ServerLevel level, OsrsNpcEntity jad,
                                RaidDestination destination, long now) {
        // The stage tag doubles as the healer-count key; Zuk's Jad carries stage 69 from
        // spawnSupport.
        int wave = jad.getPersistentData().getInt("anotherscapeRaidStage");
        List<OsrsNpcEntity> healers = linkedSupports(
                level, destination, jad.getUUID(), ROLE_JAD_HEALER);
        CompoundTag state = jad.getPersistentData();
        // In the Fight Caves, healers may be summoned again once they have healed Jad fully and been cleared.
        if (destination == RaidDestination.THE_FIGHT_CAVES
                && jad.getHealth() >= jad.getMaxHealth() && !healers.isEmpty()) {
            state.putBoolean(HEALED_TO_FULL_TAG, true);
        }
        if (destination == RaidDestination.THE_FIGHT_CAVES
                && state.getBoolean(HEALED_TO_FULL_TAG) && healers.isEmpty()) {
            state.putBoolean(HEALERS_SUMMONED_TAG, false);
            state.putBoolean(HEALED_TO_FULL_TAG, false);
        }
        // Living healers or a recorded summon both count as already summoned when the plan decides
        // whether to spawn more.
        boolean activeOrPreviouslySummoned = !healers.isEmpty()
                || state.getBoolean(HEALERS_SUMMONED_TAG);
        if (!TzHaarSupportPlan.shouldSpawnJadHealers(
                jad.getHealth(), jad.getMaxHealth(), activeOrPreviouslySummoned)) {
            return;
        }
        int count = TzHaarSupportPlan.jadHealerCount(challenge(destination), wave);
        // A zero count from the plan suppresses both the summon flag and the announcement.
        if (count <= 0) {
            return;
        }
        state.putBoolean(HEALERS_SUMMONED_TAG, true);
        for (int index = 0; index < count; index++) {
            OsrsNpcEntity healer = spawnSupport(
                    level, OsrsGeneratedContent.YT_HURKOT.get(), jad, destination,
                    wave, ROLE_JAD_HEALER, index);
            if (healer != null) {
                // Healers start at 60 health in the Fight Caves and 90 in the Inferno, and first
                // act 48 ticks after spawning.
                setMaximumHealth(healer, destination == RaidDestination.THE_FIGHT_CAVES
                        ? 60.0F : 90.0F);
                healer.getPersistentData().putLong(NEXT_ACTION_TICK_TAG, now + 48L);
            }
        }
        announce(level, destination, count + " Yt-HurKot answer Jad's call!", ChatFormatting.RED);
    }

    /**
     * A healer lives only as long as its linked Jad; a missing or dead Jad discards it at once.
     */
    private static void tickJadHealer(ServerLevel level, OsrsNpcEntity healer,
                                      RaidDestination destination, long now) {
        OsrsNpcEntity jad = linkedBoss(level, healer);
        if (jad == null || !jad.isAlive()) {
            healer.discard();
            return;
        }
        CompoundTag state = healer.getPersistentData();
        if (state.getBoolean(SUPPORT_TAGGED_TAG)) {
            LivingEntity target = healer.getTarget();
            // A tagged healer keeps fighting while its target lives within 54 blocks, compared
            // squared as 2916. Otherwise the tag is dropped and it goes back to healing.
            if (target != null && target.isAlive() && healer.distanceToSqr(target) <= 54.0 * 54.0) {
                return;
            }
            state.putBoolean(SUPPORT_TAGGED_TAG, false);
            healer.setTarget(null);
        }

        healer.setTarget(null);
        // Healers only need to be within 15 blocks of Jad in the Fight Caves, but within 3.5
        // blocks in the Inferno; outside that range they walk toward Jad and do nothing else.
        double healingRange = destination == RaidDestination.THE_FIGHT_CAVES ? 15.0 : 3.5;
        if (healer.distanceToSqr(jad) > healingRange * healingRange) {
            healer.getNavigation().moveTo(jad, 1.15);
            return;
        }
        healer.getNavigation().stop();
        if (state.getLong(NEXT_ACTION_TICK_TAG) > now) {
            return;
        }

        // Fight Caves healers restore 5 health per action and Inferno healers 15 to 24, since
        // nextInt(10) yields 0 to 9; each action is followed by a 48-tick wait.
        int amount = destination == RaidDestination.THE_FIGHT_CAVES
                ? 5
                : 15 + level.random.nextInt(10);
        jad.heal(amount);
        state.putLong(NEXT_ACTION_TICK_TAG, now + 48L);
        level.sendParticles(ParticleTypes.HEART, jad.getX(), jad.getY() + jad.getBbHeight() * 0.75,
                jad.getZ(), 5, 0.7, 0.5, 0.7, 0.02);
    }

    /**
     * The set timer starts at 312 ticks and the shield at 600 health; the three threshold flags
     * all start false, so each threshold can fire once.
     */
    private static void initializeZuk(OsrsNpcEntity zuk) {
        CompoundTag state = zuk.getPersistentData();
        state.putFloat(ZUK_PREVIOUS_HEALTH_TAG, zuk.getHealth());
        state.putInt(ZUK_SET_COUNTDOWN_TAG, 312);
        state.putInt(ZUK_SHIELD_HEALTH_TAG, 600);
        state.putBoolean(ZUK_SET_PAUSED_TAG, false);
        state.putBoolean(ZUK_SET_PAUSE_TRIGGERED_TAG, false);
        state.putBoolean(ZUK_JAD_SPAWNED_TAG, false);
        state.putBoolean(ZUK_HEALERS_SPAWNED_TAG, false);
    }

    /**
     * The health thresholds are checked in order against independent flags, so one large hit can
     * trigger several in a single call. Example: Zuk dropping from 700 to 200 pauses the set
     * timer, adds 2100, then unpauses it for Jad's arrival and also spawns the four healers.
     */
    private static void tickZuk(ServerLevel level, OsrsNpcEntity zuk, ServerPlayer player, long now) {
        CompoundTag state = zuk.getPersistentData();
        float previous = state.contains(ZUK_PREVIOUS_HEALTH_TAG)
                ? state.getFloat(ZUK_PREVIOUS_HEALTH_TAG) : zuk.getMaxHealth();
        float health = zuk.getHealth();
        if (!state.getBoolean(ZUK_SET_PAUSE_TRIGGERED_TAG)
                && health <= 600.0F) {
            state.putBoolean(ZUK_SET_PAUSE_TRIGGERED_TAG, true);
            state.putBoolean(ZUK_SET_PAUSED_TAG, true);
            // 2100 ticks is 105 seconds at twenty ticks per second, matching the 1:45 in the
            // message.
            state.putInt(ZUK_SET_COUNTDOWN_TAG, state.getInt(ZUK_SET_COUNTDOWN_TAG)
                    + 2100);
            player.sendSystemMessage(Component.literal(
                            "Zuk's ranger-mager timer pauses until Jad enters at 480 health; 1:45 was added to the next set.")
                    .withStyle(ChatFormatting.GOLD));
        }
        if (!state.getBoolean(ZUK_JAD_SPAWNED_TAG)
                && health <= 480.0F) {
            state.putBoolean(ZUK_JAD_SPAWNED_TAG, true);
            state.putBoolean(ZUK_SET_PAUSED_TAG, false);
            // Zuk's Jad uses support offset 0 and stage 69 and is set to 350 health. Its role
            // matches no handler, so tickWave drives it by type through tickJad.
            OsrsNpcEntity jad = spawnSupport(level, OsrsGeneratedContent.TZTOK_JAD.get(),
                    zuk, RaidDestination.THE_INFERNO, 69, "zuk_jad", 0);
            if (jad != null) {
                setMaximumHealth(jad, 350.0F);
                jad.setTarget(player);
            }
            announce(level, RaidDestination.THE_INFERNO,
                    "At 480 health, JalTok-Jad enters and attacks the shield!", ChatFormatting.RED);
        }
        if (!state.getBoolean(ZUK_HEALERS_SPAWNED_TAG)
                && health <= 240.0F) {
            state.putBoolean(ZUK_HEALERS_SPAWNED_TAG, true);
            // Four healers take support offsets 0 to 3, start at 75 health and first act 36 ticks
            // later.
            for (int index = 0; index < 4; index++) {
                OsrsNpcEntity healer = spawnSupport(
                        level, OsrsGeneratedContent.JAL_MEJJAK.get(), zuk,
                        RaidDestination.THE_INFERNO, 69, ROLE_ZUK_HEALER, index);
                if (healer != null) {
                    setMaximumHealth(healer, 75.0F);
                    healer.getPersistentData().putLong(NEXT_ACTION_TICK_TAG, now + 36L);
                    healer.setTarget(null);
                }
            }
            announce(level, RaidDestination.THE_INFERNO,
                    "At 240 health, four Jal-MejJak begin healing Zuk!", ChatFormatting.DARK_RED);
        }

        // The countdown runs once per controlled game tick while unpaused. Example: from 312, the
        // first set spawns on the 312th tick, and the timer then restarts at 4200.
        if (!state.getBoolean(ZUK_SET_PAUSED_TAG)) {
            int remaining = state.getInt(ZUK_SET_COUNTDOWN_TAG) - 1;
            if (remaining <= 0) {
                spawnZukSet(level, zuk, player, now);
                remaining = 4200;
            }
            state.putInt(ZUK_SET_COUNTDOWN_TAG, remaining);
        }
        state.putFloat(ZUK_PREVIOUS_HEALTH_TAG, health);
    }

    /**
     * Each set is a Jal-Xil and a Jal-Zek at support offsets 3 and 4, linked to Zuk, with no
     * target and a 48-tick wait before their first shield hit.
     */
    private static void spawnZukSet(ServerLevel level, OsrsNpcEntity zuk,
                                    ServerPlayer player, long now) {
        List<EntityType<OsrsNpcEntity>> types = List.of(
                OsrsGeneratedContent.JAL_XIL.get(), OsrsGeneratedContent.JAL_ZEK.get());
        for (int index = 0; index < types.size(); index++) {
            OsrsNpcEntity minion = spawnSupport(level, types.get(index), zuk,
                    RaidDestination.THE_INFERNO, 69, ROLE_ZUK_SET, index + 3);
            if (minion != null) {
                minion.setTarget(null);
                minion.getPersistentData().putLong(
                        NEXT_ACTION_TICK_TAG, now + 48L);
            }
        }
        player.sendSystemMessage(Component.literal(
                        "A Jal-Xil and Jal-Zek spawn behind the shield. Tag them before they destroy it.")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    }

    /**
     * Untagged set members ignore players and walk to the shield; once tagged by damage they are
     * left to their AI with the target from recordDamage.
     */
    private static void tickZukSet(ServerLevel level, OsrsNpcEntity minion, long now) {
        OsrsNpcEntity zuk = linkedBoss(level, minion);
        if (zuk == null || !zuk.isAlive()) {
            minion.discard();
            return;
        }
        CompoundTag state = minion.getPersistentData();
        if (state.getBoolean(SUPPORT_TAGGED_TAG)) {
            return;
        }
        minion.setTarget(null);
        Vec3 shield = ZukShieldEncounter.currentPosition(level);
        if (shield == null) {
            return;
        }
        // Within 4 blocks of the shield they attack it. Jal-Zek deals 15 and Jal-Xil 10, every 48
        // ticks. Example: with both attacking, 25 per round empties a 600-point shield in 24
        // rounds, about 1152 ticks.
        if (minion.position().distanceToSqr(shield) > 4.0 * 4.0) {
            minion.getNavigation().moveTo(shield.x, shield.y, shield.z, 1.05);
            return;
        }
        minion.getNavigation().stop();
        if (state.getLong(NEXT_ACTION_TICK_TAG) > now) {
            return;
        }
        int damage = minion.getType() == OsrsGeneratedContent.JAL_ZEK.get()
                ? 15
                : 10;
        damageZukShield(level, zuk, damage);
        state.putLong(NEXT_ACTION_TICK_TAG, now + 48L);
    }

    /**
     * Shield health lives on Zuk's own data and is clamped at 0; the destroy call and announcement
     * run when a hit leaves it at 0.
     */
    private static void damageZukShield(ServerLevel level, OsrsNpcEntity zuk, int damage) {
        CompoundTag state = zuk.getPersistentData();
        int health = Math.max(0, state.getInt(ZUK_SHIELD_HEALTH_TAG) - damage);
        state.putInt(ZUK_SHIELD_HEALTH_TAG, health);
        Vec3 shield = ZukShieldEncounter.currentPosition(level);
        if (shield != null) {
            level.sendParticles(ParticleTypes.FLAME, shield.x, shield.y + 4.0, shield.z,
                    12, 1.5, 3.0, 0.4, 0.03);
        }
        if (health > 0) {
            return;
        }
        ZukShieldEncounter.destroy(zuk);
        announce(level, RaidDestination.THE_INFERNO,
                "The Ancestral Glyph has been destroyed. Zuk's attacks are no longer blocked!",
                ChatFormatting.DARK_RED);
    }

    /**
     * An untagged healer walks to within 3.5 blocks of Zuk and heals 15 to 25, since nextInt(11)
     * yields 0 to 10, every 36 ticks. A tagged one instead attacks around the player who hit it,
     * every 60 ticks.
     */
    private static void tickZukHealer(ServerLevel level, OsrsNpcEntity healer, long now) {
        OsrsNpcEntity zuk = linkedBoss(level, healer);
        if (zuk == null || !zuk.isAlive()) {
            healer.discard();
            return;
        }
        CompoundTag state = healer.getPersistentData();
        if (!state.getBoolean(SUPPORT_TAGGED_TAG)) {
            healer.setTarget(null);
            if (healer.distanceToSqr(zuk) > 3.5 * 3.5) {
                healer.getNavigation().moveTo(zuk, 1.1);
                return;
            }
            healer.getNavigation().stop();
            if (state.getLong(NEXT_ACTION_TICK_TAG) <= now) {
                int amount = 15 + level.random.nextInt(11);
                zuk.heal(amount);
                state.putLong(NEXT_ACTION_TICK_TAG,
                        now + 36L);
                level.sendParticles(ParticleTypes.HEART, zuk.getX(),
                        zuk.getY() + zuk.getBbHeight() * 0.7, zuk.getZ(), 5, 0.8, 0.6, 0.8, 0.02);
            }
            return;
        }
        // A tagged healer blasts the area around its target instead of healing.
        LivingEntity target = healer.getTarget();
        // The cooldown is shared between healing and blasting, so a healer tagged right after
        // healing still waits out the 36-tick healing delay.
        if (target == null || !target.isAlive() || state.getLong(NEXT_ACTION_TICK_TAG) > now) {
            return;
        }
        // Every Inferno-assigned player within 3 blocks of the target takes 10 damage, not only
        // the target.
        for (ServerPlayer victim : level.players()) {
            if (RaidDimension.isAssignedTo(victim, RaidDestination.THE_INFERNO)
                    && victim.distanceToSqr(target) <= 3.0 * 3.0) {
                victim.hurt(level.damageSources().mobAttack(healer),
                        10.0F);
            }
        }
        level.sendParticles(ParticleTypes.LAVA, target.getX(), target.getY(), target.getZ(),
                18, 1.2, 0.2, 1.2, 0.03);
        state.putLong(NEXT_ACTION_TICK_TAG, now + 60L);
    }

    /**
     * Pillar health is stored on the player passed in; three keys at 255 each.
     */
    private static void initializePillars(ServerPlayer player) {
        for (int pillar = 0; pillar < PILLAR_OFFSETS.length; pillar++) {
            player.getPersistentData().putInt(PILLAR_HEALTH_PREFIX + pillar,
                    255);
        }
        player.sendSystemMessage(Component.literal(
                        "Three Inferno pillars stand at 255 health. Jal-Nibs will attack one at random each wave.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Pillar health is read from and written to the player passed here, the one whose tick won the
     * control guard for this game tick.
     */
    private static void tickNibbler(ServerPlayer player, OsrsNpcEntity nibbler, long now) {
        CompoundTag state = nibbler.getPersistentData();
        // floorMod keeps a stored index inside 0..2 even if it was negative or too large.
        int target = Math.floorMod(state.getInt(PILLAR_TARGET_TAG), PILLAR_OFFSETS.length);
        if (pillarHealth(player, target) <= 0) {
            // A destroyed target moves the nibbler to the next intact pillar in cyclic order. With
            // no pillar left, the nibbler attacks the player and keeps no pillar target.
            target = firstIntactPillar(player, target + 1);
            if (target < 0) {
                nibbler.setTarget(player);
                return;
            }
            state.putInt(PILLAR_TARGET_TAG, target);
        }
        nibbler.setTarget(null);
        BlockPos pillar = pillarPosition(player.serverLevel(), target);
        if (nibbler.distanceToSqr(Vec3.atCenterOf(pillar)) > 3.5 * 3.5) {
            nibbler.getNavigation().moveTo(pillar.getX() + 0.5, pillar.getY(),
                    pillar.getZ() + 0.5, 1.15);
            return;
        }
        nibbler.getNavigation().stop();
        if (state.getLong(NEXT_ACTION_TICK_TAG) > now) {
            return;
        }
        // Each bite deals 2 to 4 damage, every 48 ticks, once within 3.5 blocks of the pillar.
        int damage = 2 + player.serverLevel().random.nextInt(3);
        int health = TzHaarSupportPlan.damagePillar(pillarHealth(player, target), damage);
        player.getPersistentData().putInt(PILLAR_HEALTH_PREFIX + target, health);
        state.putLong(NEXT_ACTION_TICK_TAG, now + 48L);
        player.serverLevel().sendParticles(ParticleTypes.SMOKE, pillar.getX() + 0.5,
                pillar.getY() + 2.0, pillar.getZ() + 0.5, 8, 0.6, 0.8, 0.6, 0.02);
        // The collapse runs only on the bite that brings health to exactly 0.
        if (health == 0) {
            collapsePillar(player, target, false);
        }
    }

    /**
     * Used at Inferno wave 67: each pillar still above 0 is set to 0 and collapsed, so already
     * fallen pillars do not explode twice.
     */
    private static void collapseRemainingPillars(ServerPlayer player) {
        for (int pillar = 0; pillar < PILLAR_OFFSETS.length; pillar++) {
            if (pillarHealth(player, pillar) > 0) {
                player.getPersistentData().putInt(PILLAR_HEALTH_PREFIX + pillar, 0);
                collapsePillar(player, pillar, true);
            }
        }
    }

    private static void collapsePillar(ServerPlayer player, int pillar, boolean waveSixtySeven) {
        ServerLevel level = player.serverLevel();
        BlockPos position = pillarPosition(level, pillar);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, position.getX() + 0.5, position.getY() + 3.0,
                position.getZ() + 0.5, 28, 1.2, 2.0, 1.2, 0.04);
        level.playSound(null, position, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.0F, 0.72F);
        for (ServerPlayer raider : level.players()) {
            // 81 is 9 squared, so Inferno players within 9 blocks of the pillar centre take 8
            // magic damage.
            if (RaidDimension.isAssignedTo(raider, RaidDestination.THE_INFERNO)
                    && raider.distanceToSqr(Vec3.atCenterOf(position)) <= 81.0) {
                raider.hurt(level.damageSources().magic(),
                        8.0F);
            }
        }
        // Pillars are numbered from 1 in chat, while their indices start at 0.
        announce(level, RaidDestination.THE_INFERNO, (waveSixtySeven
                        ? "Wave 67 destroys remaining pillar " : "Jal-Nibs destroyed pillar ")
                + (pillar + 1) + "!", ChatFormatting.RED);
    }

    private static int pillarHealth(ServerPlayer player, int pillar) {
        return player.getPersistentData().getInt(PILLAR_HEALTH_PREFIX + pillar);
    }

    /**
     * Scans every pillar once, starting at start modulo the count. Example: start 3 checks 0, 1,
     * 2, and returns -1 when all are at 0.
     */
    private static int firstIntactPillar(ServerPlayer player, int start) {
        for (int offset = 0; offset < PILLAR_OFFSETS.length; offset++) {
            int pillar = Math.floorMod(start + offset, PILLAR_OFFSETS.length);
            if (pillarHealth(player, pillar) > 0) {
                return pillar;
            }
        }
        return -1;
    }

    /**
     * Pillars sit at fixed offsets from the Inferno's map anchor; if no spawn spot can be prepared
     * there, the arena origin is used.
     */
    private static BlockPos pillarPosition(ServerLevel level, int pillar) {
        int[] offset = PILLAR_OFFSETS[Math.floorMod(pillar, PILLAR_OFFSETS.length)];
        return OsrsMapTraversal.tryPrepareNpcSpawn(level,
                        RaidDestination.THE_INFERNO.osrsX() + offset[0],
                        RaidDestination.THE_INFERNO.osrsY() + offset[1],
                        RaidDestination.THE_INFERNO.plane())
                .orElseGet(() -> RaidDestination.THE_INFERNO.preparedOrigin(level));
    }

    private static void spawnTzKekChildren(ServerLevel level, OsrsNpcEntity parent,
                                           RaidDestination destination) {
        for (int index = 0; index < 2; index++) {
            spawnChild(level, OsrsGeneratedContent.TZ_KEK_SPLIT.get(), parent, destination,
                    ROLE_BLOB_OFFSPRING, index);
        }
    }

    private static void spawnJalAkChildren(ServerLevel level, OsrsNpcEntity parent,
                                           RaidDestination destination) {
        List<EntityType<OsrsNpcEntity>> types = List.of(
                OsrsGeneratedContent.JAL_AKREK_MEJ.get(),
                OsrsGeneratedContent.JAL_AKREK_XIL.get(),
                OsrsGeneratedContent.JAL_AKREK_KET.get());
        for (int index = 0; index < types.size(); index++) {
            spawnChild(level, types.get(index), parent, destination, ROLE_BLOB_OFFSPRING, index);
        }
    }

    /**
     * Children take the parent's stage, so their own death advances the same wave, and a non-empty
     * role, so they are never revive candidates.
     */
    private static OsrsNpcEntity spawnChild(ServerLevel level, EntityType<OsrsNpcEntity> type,
                                            OsrsNpcEntity parent, RaidDestination destination,
                                            String role, int index) {
        OsrsNpcEntity child = type.create(level);
        if (child == null) {
            return null;
        }
        // Children sit on a 1.5-block circle at thirds of a turn. Example: index 0 goes to +1.5 on
        // X, and index 1 sits 120 degrees around.
        double angle = Math.PI * 2.0 * index / 3.0;
        child.moveTo(parent.getX() + Math.cos(angle) * 1.5, parent.getY(),
                parent.getZ() + Math.sin(angle) * 1.5, parent.getYRot(), 0.0F);
        child.finalizeSpawn(level, level.getCurrentDifficultyAt(child.blockPosition()),
                MobSpawnType.STRUCTURE, null);
        child.setPersistenceRequired();
        tagWaveMob(child, destination, parent.getPersistentData().getInt("anotherscapeRaidStage"), false);
        child.getPersistentData().putString(SUPPORT_ROLE_TAG, role);
        // Children copy the parent's current target instead of searching for a new one.
        child.setTarget(parent.getTarget());
        level.addFreshEntity(child);
        return child;
    }

    /**
     * Only unroled roster members can be revived, and Jal-Zek, Jal-Nib, Jad and Zuk never are.
     */
    private static boolean isReviveCandidate(OsrsNpcEntity npc) {
        String role = npc.getPersistentData().getString(SUPPORT_ROLE_TAG);
        return role.isEmpty()
                && npc.getType() != OsrsGeneratedContent.JAL_ZEK.get()
                && npc.getType() != OsrsGeneratedContent.JAL_NIB.get()
                && npc.getType() != OsrsGeneratedContent.TZTOK_JAD.get()
                && npc.getType() != OsrsGeneratedContent.TZKAL_ZUK.get();
    }

    private static void reviveForLivingJalZek(ServerLevel level, OsrsNpcEntity fallen,
                                              RaidDestination destination) {
        // A revive needs some other living Jal-Zek in the run; without one the death is final.
        OsrsNpcEntity mage = activeWaveMobs(level, destination).stream()
                .filter(other -> other != fallen && !other.isDeadOrDying())
                .filter(other -> other.getType() == OsrsGeneratedContent.JAL_ZEK.get())
                .findFirst().orElse(null);
        if (mage == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        EntityType<OsrsNpcEntity> type = (EntityType<OsrsNpcEntity>) fallen.getType();
        OsrsNpcEntity revived = spawnChild(level, type, fallen, destination, ROLE_REVIVED, 0);
        if (revived == null) {
            return;
        }
        // The revived flag, set after spawnChild, blocks a second revive and a Jal-Ak split on its
        // next death.
        revived.getPersistentData().putBoolean(REVIVED_TAG, true);
        // A revived mob returns at half its maximum health, and never below 1.
        revived.setHealth(Math.max(1.0F, revived.getMaxHealth() * 0.5F));
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, fallen.getX(), fallen.getY() + 1.0,
                fallen.getZ(), 22, 0.8, 0.8, 0.8, 0.03);
    }

    /**
     * Helpers spawn at a fixed offset from the destination's map anchor rather than next to the
     * boss. The boss's block position is used only if that spot cannot be prepared. They carry the
     * boss's UUID and stage and are never tagged as the final boss.
     */
    private static OsrsNpcEntity spawnSupport(ServerLevel level, EntityType<OsrsNpcEntity> type,
                                              OsrsNpcEntity boss, RaidDestination destination,
                                              int wave, String role, int index) {
        OsrsNpcEntity support = type.create(level);
        if (support == null) {
            return null;
        }
        int[] offset = SUPPORT_OFFSETS[Math.floorMod(index, SUPPORT_OFFSETS.length)];
        BlockPos spawn = OsrsMapTraversal.tryPrepareNpcSpawn(level,
                        destination.osrsX() + offset[0], destination.osrsY() + offset[1],
                        destination.plane())
                .orElse(boss.blockPosition());
        support.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                level.random.nextFloat() * 360.0F, 0.0F);
        support.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn),
                MobSpawnType.STRUCTURE, null);
        support.setPersistenceRequired();
        tagWaveMob(support, destination, wave, false);
        CompoundTag state = support.getPersistentData();
        state.putString(SUPPORT_ROLE_TAG, role);
        state.putUUID(LINKED_BOSS_TAG, boss.getUUID());
        support.setTarget(boss.getTarget());
        level.addFreshEntity(support);
        return support;
    }

    /**
     * Returns null when the support has no link or the linked entity is not found in this level as
     * an OsrsNpcEntity; callers then discard the support.
     */
    private static OsrsNpcEntity linkedBoss(ServerLevel level, OsrsNpcEntity support) {
        CompoundTag state = support.getPersistentData();
        if (!state.hasUUID(LINKED_BOSS_TAG)) {
            return null;
        }
        UUID uuid = state.getUUID(LINKED_BOSS_TAG);
        Entity entity = level.getEntity(uuid);
        return entity instanceof OsrsNpcEntity npc ? npc : null;
    }

    /**
     * Filters by both role and linked UUID, so Fight Caves Jad healers and those of Zuk's Jad are
     * counted separately.
     */
    private static List<OsrsNpcEntity> linkedSupports(ServerLevel level, RaidDestination destination,
                                                      UUID boss, String role) {
        return activeWaveMobs(level, destination).stream()
                .filter(npc -> role.equals(npc.getPersistentData().getString(SUPPORT_ROLE_TAG)))
                .filter(npc -> npc.getPersistentData().hasUUID(LINKED_BOSS_TAG)
                        && boss.equals(npc.getPersistentData().getUUID(LINKED_BOSS_TAG)))
                .toList();
    }

    /**
     * Discards living wave mobs linked to this boss, whatever their role; NPCs that are not wave
     * mobs of a supported destination are ignored.
     */
    private static void discardLinkedSupports(ServerLevel level, OsrsNpcEntity boss) {
        RaidDestination destination = waveDestination(boss);
        if (destination == null) {
            return;
        }
        activeWaveMobs(level, destination).stream()
                .filter(npc -> npc != boss)
                .filter(npc -> npc.getPersistentData().hasUUID(LINKED_BOSS_TAG)
                        && boss.getUUID().equals(npc.getPersistentData().getUUID(LINKED_BOSS_TAG)))
                .forEach(Entity::discard);
    }

    /**
     * Jad gets 250 health in the Fight Caves and 350 in the Inferno; Zuk gets 1200.
     */
    private static void configureCanonicalHealth(OsrsNpcEntity npc, RaidDestination destination) {
        if (npc.getType() == OsrsGeneratedContent.TZTOK_JAD.get()) {
            setMaximumHealth(npc, destination == RaidDestination.THE_FIGHT_CAVES ? 250.0F : 350.0F);
        } else if (npc.getType() == OsrsGeneratedContent.TZKAL_ZUK.get()) {
            setMaximumHealth(npc, 1200.0F);
        }
    }

    /**
     * Sets both the base maximum and current health, so the NPC starts full; with no max-health
     * attribute nothing changes.
     */
    private static void setMaximumHealth(OsrsNpcEntity npc, float health) {
        AttributeInstance maximum = npc.getAttribute(Attributes.MAX_HEALTH);
        if (maximum != null) {
            maximum.setBaseValue(health);
            npc.setHealth(health);
        }
    }

    private static void announce(ServerLevel level, RaidDestination destination,
                                 String message, ChatFormatting color) {
        for (ServerPlayer player : level.players()) {
            if (RaidDimension.isAssignedTo(player, destination)) {
                player.sendSystemMessage(Component.literal(message)
                        .withStyle(color, ChatFormatting.BOLD));
            }
        }
    }

    /**
     * Roster indices past eleven wrap around, so index 12 reuses the first ring slot; an
     * unpreparable spot falls back to the arena origin.
     */
    private static BlockPos spawnPosition(ServerLevel level, RaidDestination destination, int index) {
        int[] offset = SPAWN_OFFSETS[index % SPAWN_OFFSETS.length];
        return OsrsMapTraversal.tryPrepareNpcSpawn(level,
                        destination.osrsX() + offset[0], destination.osrsY() + offset[1], destination.plane())
                .orElseGet(() -> destination.preparedOrigin(level));
    }

    /**
     * Wave membership, raid id, stage and the final-boss flag written here are what
     * waveDestination, isFinalWaveBoss, activeWaveMobs and onNpcDeath read back.
     */
    private static void tagWaveMob(OsrsNpcEntity npc, RaidDestination destination, int wave, boolean finalBoss) {
        BlockPos origin = destination.dimensionOrigin();
        CompoundTag tag = npc.getPersistentData();
        tag.putBoolean("anotherscapeCacheNativeEncounter", true);
        tag.putBoolean(WAVE_MOB_TAG, true);
        tag.putBoolean("anotherscapeArenaPrimaryBoss", finalBoss);
        tag.putString("anotherscapeRaidId", destination.raidId());
        tag.putInt("anotherscapeRaidStage", wave);
        tag.putInt("anotherscapeRaidOriginX", origin.getX());
        tag.putInt("anotherscapeRaidOriginY", origin.getY());
        tag.putInt("anotherscapeRaidOriginZ", origin.getZ());
        tag.putInt("anotherscapeRaidRadiusX", destination.radiusX());
        tag.putInt("anotherscapeRaidRadiusZ", destination.radiusZ());
        tag.putInt("anotherscapeRaidHeight", destination.height());
        tag.putBoolean("anotherscapeSlayerRespawn", false);
    }

    /**
     * Yields a destination only on the server side, for flagged wave mobs whose raid id names one
     * of the two supported challenges.
     */
    private static RaidDestination waveDestination(OsrsNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel)
                || !npc.getPersistentData().getBoolean(WAVE_MOB_TAG)) {
            return null;
        }
        RaidDestination destination = RaidDestination.byRaidId(
                        npc.getPersistentData().getString("anotherscapeRaidId"))
                .orElse(null);
        return destination != null && supports(destination) ? destination : null;
    }

    /**
     * All three must hold; helpers tagged with the final stage still fail because their final-boss
     * flag is false.
     */
    private static boolean isFinalWaveBoss(OsrsNpcEntity npc) {
        RaidDestination destination = waveDestination(npc);
        return destination != null
                && npc.getPersistentData().getBoolean("anotherscapeArenaPrimaryBoss")
                && npc.getPersistentData().getInt("anotherscapeRaidStage") == totalWaves(destination);
    }

    private static boolean isFinalWave(RaidDestination destination, int wave) {
        return wave == totalWaves(destination);
    }

    /**
     * Throws for any destination that has no wave sequence, which supports guards against at the
     * entry points.
     */
    private static TzHaarWavePlan.Challenge challenge(RaidDestination destination) {
        return switch (destination) {
            case THE_FIGHT_CAVES -> TzHaarWavePlan.Challenge.FIGHT_CAVES;
            case THE_INFERNO -> TzHaarWavePlan.Challenge.INFERNO;
            default -> throw new IllegalArgumentException(destination + " has no TzHaar wave sequence");
        };
    }

    /**
     * The switch has no default, so it must name every constant of the enum to compile.
     */
    private static EntityType<OsrsNpcEntity> type(TzHaarWavePlan.WaveMonster monster) {
        return switch (monster) {
            case TZ_KIH -> OsrsGeneratedContent.TZ_KIH.get();
            case TZ_KEK -> OsrsGeneratedContent.TZ_KEK.get();
            case TOK_XIL -> OsrsGeneratedContent.TOK_XIL.get();
            case YT_MEJKOT -> OsrsGeneratedContent.YT_MEJKOT.get();
            case KET_ZEK -> OsrsGeneratedContent.KET_ZEK.get();
            case TZTOK_JAD -> OsrsGeneratedContent.TZTOK_JAD.get();
            case JAL_NIB -> OsrsGeneratedContent.JAL_NIB.get();
            case JAL_MEJRAH -> OsrsGeneratedContent.JAL_MEJRAH.get();
            case JAL_AK -> OsrsGeneratedContent.JAL_AK.get();
            case JAL_IMKOT -> OsrsGeneratedContent.JAL_IMKOT.get();
            case JAL_XIL -> OsrsGeneratedContent.JAL_XIL.get();
            case JAL_ZEK -> OsrsGeneratedContent.JAL_ZEK.get();
            case TZKAL_ZUK -> OsrsGeneratedContent.TZKAL_ZUK.get();
        };
    }

    /**
     * Narrows encounter NPCs to living ones flagged as wave mobs; most wave logic counts and
     * discards only these.
     */
    private static List<OsrsNpcEntity> activeWaveMobs(ServerLevel level, RaidDestination destination) {
        return encounterNpcs(level, destination).stream()
                .filter(LivingEntity::isAlive)
                .filter(npc -> npc.getPersistentData().getBoolean(WAVE_MOB_TAG))
                .toList();
    }

    /**
     * Matches on raid id alone, so it also returns NPCs with that id that are not wave mobs.
     */
    private static List<OsrsNpcEntity> encounterNpcs(ServerLevel level, RaidDestination destination) {
        BlockPos origin = destination.preparedOrigin(level);
        // The box spans the radii on X and Z, adding 1 so the far edge block is included, and
        // extends 64 blocks below the origin and 65 above the destination height.
        AABB bounds = new AABB(origin.getX() - destination.radiusX(),
                origin.getY() - 64.0,
                origin.getZ() - destination.radiusZ(),
                origin.getX() + destination.radiusX() + 1.0,
                origin.getY() + destination.height() + 65.0,
                origin.getZ() + destination.radiusZ() + 1.0);
        return level.getEntitiesOfClass(OsrsNpcEntity.class, bounds,
                npc -> destination.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId")));
    }
}
