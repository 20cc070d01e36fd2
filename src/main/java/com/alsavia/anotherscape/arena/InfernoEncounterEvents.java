/*
 * Runs a wave-based arena encounter on the server. A level tick handler, called every second game
 * tick, finds the latest "inferno" placement in that level and moves its run state (held in
 * InfernoEncounterSavedData) through start, per-wave spawn delay, live-wave updates and wave
 * advance up to wave 69. Spawned mobs carry persistent-data tags for run origin and wave, and
 * every lookup, healer, revive and death path filters on those tags. Death events queue slain mobs
 * as corpses in an in-memory map keyed by dimension and origin, which a mage type drains to revive
 * them. A damage event enforces the final boss's ranged/magic-only rule and healer phase, the
 * boss's death awards the cape and locks the run until the arena empties, and moderator commands
 * reset or skip waves by writing the same run state.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class InfernoEncounterEvents {
    /**
     * The boss wave. Spawning, skipping and completion all compare against it, while waves 67 and
     * 68 are singled out by literal numbers in waveGroups and spawnWave.
     */
    public static final int FINAL_WAVE = 69;
    /**
     * Together with the origin and wave tags below, this key is what taggedFor checks, so mobs
     * from another placement or an earlier wave are not counted as part of the current wave.
     */
    public static final String INFERNO_MOB_TAG = "anotherscapeInfernoMob";
    public static final String INFERNO_ORIGIN_TAG = "anotherscapeInfernoOrigin";
    public static final String INFERNO_WAVE_TAG = "anotherscapeInfernoWave";
    /**
     * Regular spawns start at 0, healers at 1 and revived corpses at their old count plus 1; the
     * death handler only queues mobs whose count is 0, so each mob can come back at most once.
     */
    private static final String REVIVE_COUNT_TAG = "anotherscapeInfernoRevives";
    /**
     * Set on a Jad the first time its healers spawn, so the 50% health trigger fires once per Jad.
     */
    private static final String JAD_HEALERS_TAG = "anotherscapeInfernoJadHealers";
    /**
     * Zuk's spawn position, stored at spawn so anchorZuk can pull him back on every handled tick.
     */
    private static final String ZUK_ANCHOR_X_TAG = "anotherscapeInfernoZukAnchorX";
    private static final String ZUK_ANCHOR_Y_TAG = "anotherscapeInfernoZukAnchorY";
    private static final String ZUK_ANCHOR_Z_TAG = "anotherscapeInfernoZukAnchorZ";
    /**
     * Set by whichever path first sees Zuk at or below the threshold, the tick check or the damage
     * handler, so the healer wave spawns only once.
     */
    private static final String ZUK_HEALERS_SPAWNED_TAG = "anotherscapeInfernoZukHealersSpawned";
    /**
     * Marks healers spawned for Zuk, so tickWaveNpc routes them to Zuk healing instead of Jad
     * healing and hasLivingZukHealers can find them.
     */
    private static final String ZUK_HEALER_TAG = "anotherscapeInfernoZukHealer";
    /**
     * Shield state lives on Zuk's own persistent data: a placed flag, the current centre as an
     * origin-relative x, and a direction of +1 or -1.
     */
    private static final String ZUK_SHIELD_PLACED_TAG = "anotherscapeInfernoZukShieldPlaced";
    private static final String ZUK_SHIELD_CENTER_TAG = "anotherscapeInfernoZukShieldCenter";
    private static final String ZUK_SHIELD_DIRECTION_TAG = "anotherscapeInfernoZukShieldDirection";

    private static final float ZUK_HEALER_TRIGGER_HEALTH = 240F;
    /**
     * The wall sits at relative z -57 and is 19 columns wide (9 either side of its centre). The
     * centre sweeps between -44 and 44, so columns from -53 to 53 can hold glass, and the wall
     * moves one column per 8 handled ticks.
     */
    private static final int ZUK_SHIELD_Z = -57;
    private static final int ZUK_SHIELD_HALF_WIDTH = 9;
    private static final int ZUK_SHIELD_MAX_CENTER_X = 44;
    private static final int ZUK_SHIELD_TOP_Y = 58;
    private static final int ZUK_SHIELD_STEP_TICKS = 8;
    private static final Block ZUK_SHIELD_BLOCK = Blocks.WHITE_STAINED_GLASS;
    /**
     * Durations in game ticks. The handler runs every second tick and subtracts 2 each time, so 80
     * ticks is 40 handled calls, about 4 seconds at 20 ticks per second.
     */
    private static final int START_DELAY_TICKS = 80;
    private static final int INTERMISSION_TICKS = 60;
    private static final int EMPTY_RESET_TICKS = 200;
    /**
     * In memory only, not in saved data. Queues are removed whenever a wave advances, the run
     * starts, resets or completes, or a moderator skips, so revives only bring back mobs that died
     * in the current wave.
     */
    private static final Map<String, ArrayDeque<DeadWaveMob>> CORPSES = new HashMap<>();
    /**
     * Per-player game time before which the next Zuk warning is suppressed.
     */
    private static final Map<UUID, Long> IMMUNITY_MESSAGES = new HashMap<>();
    /**
     * Origin-relative (x, z) spawn points used round-robin; a wave with more than 13 mobs wraps
     * back to the first point.
     */
    private static final int[][] SPAWN_OFFSETS = {
            {-58, -58}, {-36, -62}, {-12, -66}, {12, -66}, {36, -62}, {58, -58},
            {-58, -26}, {58, -26}, {-58, 34}, {58, 34}, {-32, 60}, {0, 64}, {32, 60}
    };

    private InfernoEncounterEvents() {
    }

    public static boolean isWaveNpc(OsrsNpcEntity npc) {
        return npc != null && npc.getPersistentData().getBoolean(INFERNO_MOB_TAG);
    }

    /**
     * Requires the same level and a position inside the arena bounds rebuilt from the origin
     * stored on the mob itself.
     */
    public static boolean isTargetInsideRun(OsrsNpcEntity npc, LivingEntity target) {
        if (!isWaveNpc(npc) || target == null || target.level() != npc.level()) {
            return false;
        }
        BlockPos origin = BlockPos.of(npc.getPersistentData().getLong(INFERNO_ORIGIN_TAG));
        return InfernoSchematicBuilder.bounds(origin).contains(target.position());
    }

    /**
     * Bounds are inflated by 4 blocks to catch tagged mobs standing just outside the arena, and
     * any tagged mob in that box is discarded whatever its origin. Discarding removes entities
     * without a death, so no corpse is queued and no completion fires.
     */
    public static void resetPlacement(ServerLevel level, BlockPos origin) {
        InfernoEncounterSavedData.get(level.getServer()).reset(level, origin);
        CORPSES.remove(encounterKey(level, origin));
        clearZukShield(level, origin);
        AABB bounds = InfernoSchematicBuilder.bounds(origin).inflate(4D);
        level.getEntitiesOfClass(OsrsNpcEntity.class, bounds, npc -> npc.getPersistentData().getBoolean(INFERNO_MOB_TAG))
                .forEach(Entity::discard);
    }

    /**
     * Order matters: the reset wipes the state first, then entry is granted so the tick handler
     * does not reject the moderator as unpaid. Marking the run active skips the start branch, and
     * a 20-tick delay spawns Zuk after ten handled ticks. Returns 1 as a command success count.
     */
    public static int skipToZuk(ServerPlayer moderator, BlockPos origin) {
        ServerLevel level = moderator.serverLevel();
        resetPlacement(level, origin);
        InfernoAdmission.grantModeratorEntry(moderator);
        InfernoEncounterSavedData data = InfernoEncounterSavedData.get(moderator.getServer());
        InfernoEncounterSavedData.RunState state = data.state(level, origin);
        state.active = true;
        state.completionLocked = false;
        state.wave = FINAL_WAVE;
        state.waveSpawned = false;
        state.delayTicks = 20;
        state.emptyTicks = 0;
        data.changed();
        moderator.sendSystemMessage(Component.literal(
                "Moderator skip: TzKal-Zuk begins in one second. Earlier Inferno waves were discarded.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static int skipWaves(ServerPlayer moderator, int count) {
        ServerLevel level = moderator.serverLevel();
        // Only the most recent inferno placement is considered, and only if the moderator stands
        // inside its bounds in this same level.
        RaidProtection.RaidPlacement placement = RaidProtection.latestPlacement(moderator.getServer(), "inferno")
                .filter(candidate -> candidate.level() == level
                        && InfernoSchematicBuilder.bounds(candidate.origin()).contains(moderator.position()))
                .orElse(null);
        if (placement == null) {
            moderator.sendSystemMessage(Component.literal("Stand inside an active Inferno run to skip waves."));
            return 0;
        }
        BlockPos origin = placement.origin();
        clearZukShield(level, origin);
        InfernoEncounterSavedData data = InfernoEncounterSavedData.get(moderator.getServer());
        InfernoEncounterSavedData.RunState state = data.state(level, origin);
        // Rejects a run that has not started, has no wave yet, or has already finished.
        if (!state.active || state.wave <= 0 || state.completionLocked) {
            moderator.sendSystemMessage(Component.literal("The Inferno must be active before its waves can be skipped."));
            return 0;
        }
        // Removes the old wave's mobs from the arena; they would no longer be counted anyway once
        // the wave number changes, because taggedFor compares the wave tag.
        discardEncounterMobs(level, InfernoSchematicBuilder.bounds(origin));
        CORPSES.remove(encounterKey(level, origin));
        // Skipping the final wave ends the run in the locked state without the cape; the tick
        // handler resets it once the arena empties.
        if (state.wave >= FINAL_WAVE) {
            state.active = false;
            state.completionLocked = true;
            state.waveSpawned = false;
            moderator.sendSystemMessage(Component.literal(
                    "The final Inferno wave was moderator-skipped. No Infernal cape was awarded."));
        } else {
            int oldWave = state.wave;
            // A count below 1 is treated as 1 and the result is capped at the final wave: wave 10
            // with count 5 gives 15, and wave 66 with count 10 gives 69.
            state.wave = Math.min(FINAL_WAVE, state.wave + Math.max(1, count));
            state.waveSpawned = false;
            state.delayTicks = 20;
            state.emptyTicks = 0;
            for (ServerPlayer participant : participants(level, InfernoSchematicBuilder.bounds(origin))) {
                participant.sendSystemMessage(Component.literal(moderator.getGameProfile().getName()
                        + " skipped Inferno wave " + oldWave + "; wave " + state.wave + " begins next."));
            }
        }
        data.changed();
        return 1;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only even game ticks are handled, which is why every countdown in this class moves by 2
        // per call.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 2L != 0L) {
            return;
        }
        // Only the newest inferno placement in this level is driven; older placements get no
        // ticks.
        RaidProtection.latestPlacement(level.getServer(), "inferno")
                .filter(placement -> placement.level() == level)
                .ifPresent(placement -> {
                    // While RaidProtection reports the schematic as not saved, the roof is rebuilt
                    // on every handled tick.
                    if (!RaidProtection.isSchematicSaved(level, "inferno", placement.origin())) {
                        InfernoSchematicBuilder.refreshRoof(level, placement.origin());
                    }
                    tickEncounter(level, placement.origin());
                });
    }

    private static void tickEncounter(ServerLevel level, BlockPos origin) {
        InfernoEncounterSavedData data = InfernoEncounterSavedData.get(level.getServer());
        InfernoEncounterSavedData.RunState state = data.state(level, origin);
        AABB bounds = InfernoSchematicBuilder.bounds(origin);
        List<ServerPlayer> players = participants(level, bounds);

        // After completion, players still inside have their admission cleared every tick. The
        // saved state resets only once nobody is left, so a new run cannot start while the
        // finishers remain.
        if (state.completionLocked) {
            players.forEach(InfernoAdmission::clear);
            if (players.isEmpty()) {
                data.reset(level, origin);
                CORPSES.remove(encounterKey(level, origin));
            }
            return;
        }

        // Players whose entry cannot be paid are rejected and removed from the list, so they
        // neither start the run nor count as present or as targets.
        List<ServerPlayer> unpaid = players.stream()
                .filter(player -> !InfernoAdmission.ensurePaid(player))
                .toList();
        unpaid.forEach(InfernoAdmission::reject);
        if (!unpaid.isEmpty()) {
            players.removeAll(unpaid);
        }

        // The first paying player to enter starts the run: leftover shield glass and tagged mobs
        // are cleared, and wave 1 spawns after the 80-tick start delay.
        if (!state.active) {
            if (players.isEmpty()) {
                return;
            }
            clearZukShield(level, origin);
            discardEncounterMobs(level, bounds);
            state.active = true;
            state.wave = 1;
            state.waveSpawned = false;
            state.delayTicks = START_DELAY_TICKS;
            state.emptyTicks = 0;
            CORPSES.remove(encounterKey(level, origin));
            players.forEach(player -> player.sendSystemMessage(Component.literal(
                    "The Inferno begins. Survive all 69 waves to earn the Infernal cape.")
                    .withStyle(ChatFormatting.GOLD)));
            data.changed();
            return;
        }

        // emptyTicks grows by 2 per handled tick with nobody inside. After 200 game ticks (100
        // calls) everything is reset, and a player coming back earlier sets the counter to 0
        // again.
        if (players.isEmpty()) {
            state.emptyTicks += 2;
            if (state.emptyTicks >= EMPTY_RESET_TICKS) {
                clearZukShield(level, origin);
                discardEncounterMobs(level, bounds);
                data.reset(level, origin);
                CORPSES.remove(encounterKey(level, origin));
            } else {
                data.changed();
            }
            return;
        }
        if (state.emptyTicks != 0) {
            state.emptyTicks = 0;
            data.changed();
        }

        // Only mobs tagged for this origin and the current wave. Revived corpses and healers carry
        // the same wave tag, so they also hold the wave open until killed.
        List<OsrsNpcEntity> living = livingWaveMobs(level, bounds, origin, state.wave);
        living.forEach(npc -> tickWaveNpc(level, origin, state.wave, players, npc));

        // Spawn countdown. Saved data is marked changed at zero and on multiples of 20, to limit
        // writes. For example, from 60 it saves at 40, 20 and then spawns at 0.
        if (!state.waveSpawned) {
            state.delayTicks = Math.max(0, state.delayTicks - 2);
            if (state.delayTicks == 0) {
                spawnWave(level, origin, state.wave, players);
                state.waveSpawned = true;
                data.changed();
            } else if (state.delayTicks % 20 == 0) {
                data.changed();
            }
            return;
        }

        // The action-bar count is refreshed once a second while any mob of the wave lives.
        if (!living.isEmpty()) {
            if (level.getGameTime() % 20L == 0L) {
                players.forEach(player -> player.displayClientMessage(Component.literal(
                        "Inferno wave " + state.wave + " / " + FINAL_WAVE + "  |  " + living.size() + " remaining")
                        .withStyle(ChatFormatting.RED), true));
            }
            return;
        }

        // At the final wave nothing advances here; the run only finishes through Zuk's death
        // event.
        if (state.wave < FINAL_WAVE) {
            CORPSES.remove(encounterKey(level, origin));
            state.wave++;
            state.waveSpawned = false;
            state.delayTicks = INTERMISSION_TICKS;
            players.forEach(player -> player.sendSystemMessage(Component.literal(
                    "Wave " + (state.wave - 1) + " complete. Wave " + state.wave + " is next.")
                    .withStyle(ChatFormatting.DARK_RED)));
            data.changed();
        }
    }

    private static void spawnWave(ServerLevel level, BlockPos origin, int wave, List<ServerPlayer> players) {
        // Any old wall is removed before Zuk spawns; Zuk's first tick then builds a fresh one.
        if (wave == FINAL_WAVE) {
            clearZukShield(level, origin);
        }
        List<WaveGroup> groups = waveGroups(wave);
        int spawnIndex = 0;
        for (WaveGroup group : groups) {
            for (int count = 0; count < group.count(); count++) {
                // spawnIndex is shared across groups, so each group continues around the ring
                // where the previous one stopped.
                int[] offset = SPAWN_OFFSETS[spawnIndex++ % SPAWN_OFFSETS.length];
                int y = 1;
                int x = offset[0];
                int z = offset[1];
                // Zuk gets one fixed position. Jad waves place their group in a row at relative z
                // -53, 34 blocks apart and centred on x 0: three Jads give x = -34, 0, 34 and one
                // Jad gives x = 0.
                if (wave == FINAL_WAVE) {
                    x = 0;
                    y = 5;
                    z = -79;
                } else if (wave >= 67) {
                    x = (int) Math.round((count - (group.count() - 1) * 0.5D) * 34D);
                    z = -53;
                }
                OsrsNpcEntity npc = spawnTagged(level, origin, wave, group.type().get(), x, y, z, 0);
                if (npc != null && !players.isEmpty()) {
                    npc.setTarget(nearestPlayer(players, npc));
                }
            }
        }
        // Jad and Zuk waves get a gold message and a louder, lower spawn sound.
        players.forEach(player -> {
            player.sendSystemMessage(Component.literal("Inferno wave " + wave + " / " + FINAL_WAVE)
                    .withStyle(wave >= 67 ? ChatFormatting.GOLD : ChatFormatting.RED));
            level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE,
                    wave >= 67 ? 0.65F : 0.28F, wave >= 67 ? 0.72F : 1.5F);
        });
    }

    /**
     * Returns null if the entity type cannot create an instance. Otherwise the mob is placed at
     * the block centre facing yaw 180, kept from despawning, and given the tags that all later
     * lookups match on.
     */
    private static OsrsNpcEntity spawnTagged(ServerLevel level, BlockPos origin, int wave,
            EntityType<OsrsNpcEntity> type, int offsetX, int offsetY, int offsetZ, int reviveCount) {
        OsrsNpcEntity npc = type.create(level);
        if (npc == null) {
            return null;
        }
        BlockPos position = origin.offset(offsetX, offsetY, offsetZ);
        npc.moveTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D, 180F, 0F);
        npc.setYBodyRot(180F);
        npc.setYHeadRot(180F);
        npc.setPersistenceRequired();
        npc.getPersistentData().putBoolean(INFERNO_MOB_TAG, true);
        npc.getPersistentData().putLong(INFERNO_ORIGIN_TAG, origin.asLong());
        npc.getPersistentData().putInt(INFERNO_WAVE_TAG, wave);
        npc.getPersistentData().putInt(REVIVE_COUNT_TAG, reviveCount);
        // Zuk and the YT_HURKOT healers have their AI switched off; Zuk is held in place by
        // anchorZuk and rotated by faceZukTowardPlayer, and this class drives the healers'
        // healing.
        npc.setArenaScale(type == OsrsGeneratedContent.TZKAL_ZUK.get() ? 3.5F : 3.0F);
        if (type == OsrsGeneratedContent.TZKAL_ZUK.get()) {
            npc.setNoAi(true);
            npc.getPersistentData().putDouble(ZUK_ANCHOR_X_TAG, npc.getX());
            npc.getPersistentData().putDouble(ZUK_ANCHOR_Y_TAG, npc.getY());
            npc.getPersistentData().putDouble(ZUK_ANCHOR_Z_TAG, npc.getZ());
        }
        if (type == OsrsGeneratedContent.YT_HURKOT.get()) {
            npc.setNoAi(true);
        }
        level.addFreshEntity(npc);
        return npc;
    }

    private static void tickWaveNpc(ServerLevel level, BlockPos origin, int wave,
            List<ServerPlayer> players, OsrsNpcEntity npc) {
        // Every handled tick retargets the mob to the nearest participant, so targets follow
        // players as they move; a null target leaves the old one.
        ServerPlayer target = nearestPlayer(players, npc);
        if (target != null) {
            npc.setTarget(target);
        }

        if (npc.getType() == OsrsGeneratedContent.TZKAL_ZUK.get()) {
            anchorZuk(npc);
            faceZukTowardPlayer(npc, target);
            tickZukShield(level, origin, npc);
            // The same check also runs in the damage handler. The flag stops a second spawn
            // whichever path fires first.
            if (npc.getHealth() <= ZUK_HEALER_TRIGGER_HEALTH
                    && !npc.getPersistentData().getBoolean(ZUK_HEALERS_SPAWNED_TAG)) {
                npc.getPersistentData().putBoolean(ZUK_HEALERS_SPAWNED_TAG, true);
                spawnZukHealers(level, origin, wave, npc);
            }
        }

        if (npc.getType() == OsrsGeneratedContent.JAL_ZEK.get()) {
            tickMageSupport(level, origin, wave, npc);
            // Attack timers use handledTick modulo a period: JAL_ZEK every 52 ticks, JAL_XIL 42,
            // JAL_MEJRAH 68. JAL_AK fires every 64 ticks, and then only when a coin flip succeeds.
            if (handledTick(npc) % 52 == 0) {
                fireMagic(level, npc, target, 12F, "cache_boss_2007");
            }
        } else if (npc.getType() == OsrsGeneratedContent.JAL_XIL.get()) {
            if (handledTick(npc) % 42 == 0) {
                fireArrow(level, npc, target, 9D);
            }
        } else if (npc.getType() == OsrsGeneratedContent.JAL_AK.get()) {
            if (handledTick(npc) % 64 == 0 && npc.getRandom().nextBoolean()) {
                fireArrow(level, npc, target, 7D);
            }
        } else if (npc.getType() == OsrsGeneratedContent.JAL_MEJRAH.get()) {
            if (handledTick(npc) % 68 == 0) {
                fireMagic(level, npc, target, 6F, "magic_projectile_red");
            }
        } else if (npc.getType() == OsrsGeneratedContent.YT_HURKOT.get()) {
            if (npc.getPersistentData().getBoolean(ZUK_HEALER_TAG)) {
                tickZukHealing(level, origin, wave, npc);
            } else {
                tickJadHealing(level, origin, wave, npc);
            }
        }

        // The flag is per Jad, so on the three-Jad wave each Jad summons its own four healers when
        // it drops to half health.
        if (npc.getType() == OsrsGeneratedContent.TZTOK_JAD.get()
                && npc.getHealth() <= npc.getMaxHealth() * 0.5F
                && !npc.getPersistentData().getBoolean(JAD_HEALERS_TAG)) {
            npc.getPersistentData().putBoolean(JAD_HEALERS_TAG, true);
            spawnJadHealers(level, origin, wave, npc);
        }
    }

    /**
     * The entity's tickCount rounded down to even, so timers still match when the mob was loaded
     * on an odd game tick.
     */
    private static int handledTick(Entity entity) {
        return entity.tickCount & ~1;
    }

    /**
     * Velocity is zeroed every call, but Zuk is only teleported back once he has drifted more than
     * 0.2 blocks (0.04 squared) from the anchor.
     */
    private static void anchorZuk(OsrsNpcEntity zuk) {
        CompoundTag tag = zuk.getPersistentData();
        double x = tag.getDouble(ZUK_ANCHOR_X_TAG);
        double y = tag.getDouble(ZUK_ANCHOR_Y_TAG);
        double z = tag.getDouble(ZUK_ANCHOR_Z_TAG);
        zuk.setDeltaMovement(Vec3.ZERO);
        if (zuk.distanceToSqr(x, y, z) > 0.04D) {
            zuk.moveTo(x, y, z, zuk.getYRot(), 0F);
        }
    }

    /**
     * atan2(dz, dx) gives the angle from the +x axis; subtracting 90 converts it to Minecraft yaw,
     * where 0 faces +z. A target straight along +z gives atan2(1, 0) = 90, then 90 - 90 = 0.
     */
    private static void faceZukTowardPlayer(OsrsNpcEntity zuk, ServerPlayer target) {
        if (target == null) {
            return;
        }
        double dx = target.getX() - zuk.getX();
        double dz = target.getZ() - zuk.getZ();
        float yaw = (float) (Math.atan2(dz, dx) * 180D / Math.PI) - 90F;
        zuk.setYRot(yaw);
        zuk.setYBodyRot(yaw);
        zuk.setYHeadRot(yaw);
    }

    private static void tickZukShield(ServerLevel level, BlockPos origin, OsrsNpcEntity zuk) {
        CompoundTag state = zuk.getPersistentData();
        // On the first call for this Zuk, any stale glass in the sweep range is removed and
        // columns -9..9 are filled, then the centre is set to 0 moving toward +x.
        if (!state.getBoolean(ZUK_SHIELD_PLACED_TAG)) {
            clearZukShield(level, origin);
            for (int x = -ZUK_SHIELD_HALF_WIDTH; x <= ZUK_SHIELD_HALF_WIDTH; x++) {
                setShieldColumn(level, origin, x, ZUK_SHIELD_BLOCK.defaultBlockState());
            }
            state.putBoolean(ZUK_SHIELD_PLACED_TAG, true);
            state.putInt(ZUK_SHIELD_CENTER_TAG, 0);
            state.putInt(ZUK_SHIELD_DIRECTION_TAG, 1);
            level.playSound(null, origin.offset(0, 4, ZUK_SHIELD_Z), SoundEvents.GLASS_PLACE,
                    SoundSource.BLOCKS, 1F, 0.75F);
        }

        // All calls except every 8th handled tick return here, so the wall advances one column per
        // 8 ticks.
        if (handledTick(zuk) % ZUK_SHIELD_STEP_TICKS != 0) {
            return;
        }

        int center = state.getInt(ZUK_SHIELD_CENTER_TAG);
        int direction = state.getInt(ZUK_SHIELD_DIRECTION_TAG) < 0 ? -1 : 1;
        int nextCenter = center + direction;
        // Bounce at the edge: at centre 44 moving +1, the next centre 45 is past the limit, so the
        // direction flips to -1 and the next centre becomes 43.
        if (Math.abs(nextCenter) > ZUK_SHIELD_MAX_CENTER_X) {
            direction = -direction;
            nextCenter = center + direction;
            state.putInt(ZUK_SHIELD_DIRECTION_TAG, direction);
        }

        // Only two columns change per step. Moving from centre 44 (columns 35..53) to 43, column
        // 53 is cleared and column 34 is filled.
        int trailingX = direction > 0 ? center - ZUK_SHIELD_HALF_WIDTH : center + ZUK_SHIELD_HALF_WIDTH;
        int leadingX = direction > 0 ? nextCenter + ZUK_SHIELD_HALF_WIDTH : nextCenter - ZUK_SHIELD_HALF_WIDTH;
        setShieldColumn(level, origin, trailingX, Blocks.AIR.defaultBlockState());
        setShieldColumn(level, origin, leadingX, ZUK_SHIELD_BLOCK.defaultBlockState());
        state.putInt(ZUK_SHIELD_CENTER_TAG, nextCenter);
        // This is only reached on multiples of 8, so particles actually appear on multiples of 40
        // ticks, the common multiple of 8 and 20.
        if (handledTick(zuk) % 20 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, origin.getX() + nextCenter + 0.5D,
                    origin.getY() + 29D, origin.getZ() + ZUK_SHIELD_Z + 0.5D,
                    8, ZUK_SHIELD_HALF_WIDTH * 0.7D, 18D, 0.10D, 0.01D);
        }
    }

    /**
     * Fills relative y 1 to 58 at one x in the wall plane. Placing overwrites every block;
     * clearing only replaces shield glass, so other arena blocks in the column survive. Flag 3
     * notifies neighbours and sends the change to clients.
     */
    private static void setShieldColumn(ServerLevel level, BlockPos origin, int relativeX, BlockState state) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = 1; y <= ZUK_SHIELD_TOP_Y; y++) {
            cursor.set(origin.getX() + relativeX, origin.getY() + y, origin.getZ() + ZUK_SHIELD_Z);
            if (state.isAir()) {
                if (isZukShieldBlock(level.getBlockState(cursor))) {
                    level.setBlock(cursor, state, 3);
                }
            } else {
                level.setBlock(cursor, state, 3);
            }
        }
    }

    /**
     * Sweeps every column the wall can reach, x from -53 to 53, removing only shield glass.
     */
    private static void clearZukShield(ServerLevel level, BlockPos origin) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxRelativeX = ZUK_SHIELD_MAX_CENTER_X + ZUK_SHIELD_HALF_WIDTH;
        for (int x = -maxRelativeX; x <= maxRelativeX; x++) {
            for (int y = 1; y <= ZUK_SHIELD_TOP_Y; y++) {
                cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + ZUK_SHIELD_Z);
                if (isZukShieldBlock(level.getBlockState(cursor))) {
                    level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }

    /**
     * White or light blue stained glass counts as wall; anything else in the wall plane is never
     * removed.
     */
    private static boolean isZukShieldBlock(BlockState state) {
        return state.is(ZUK_SHIELD_BLOCK) || state.is(Blocks.LIGHT_BLUE_STAINED_GLASS);
    }

    /**
     * Runs once per 100 handled ticks for each mage. Every other damaged mob of the wave heals by
     * the larger of 3 and 8% of max health: 100 max health gives 8, and 20 gives 3.
     */
    private static void tickMageSupport(ServerLevel level, BlockPos origin, int wave, OsrsNpcEntity mage) {
        if (handledTick(mage) % 100 != 0) {
            return;
        }
        AABB bounds = InfernoSchematicBuilder.bounds(origin);
        List<OsrsNpcEntity> allies = livingWaveMobs(level, bounds, origin, wave);
        for (OsrsNpcEntity ally : allies) {
            if (ally != mage && ally.getHealth() < ally.getMaxHealth()) {
                ally.heal(Math.max(3F, ally.getMaxHealth() * 0.08F));
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, ally.getX(), ally.getY() + ally.getBbHeight(),
                        ally.getZ(), 8, 0.35D, 0.45D, 0.35D, 0.04D);
            }
        }

        // Corpses come back in death order (oldest first), one per mage per cycle, so two mages
        // can revive two corpses on the same tick.
        ArrayDeque<DeadWaveMob> corpses = CORPSES.get(encounterKey(level, origin));
        if (corpses == null || corpses.isEmpty()) {
            return;
        }
        DeadWaveMob corpse = corpses.removeFirst();
        EntityType<?> rawType = BuiltInRegistries.ENTITY_TYPE.getOptional(corpse.type()).orElse(null);
        // The corpse has already left the queue, so a type that is not registered or does not
        // create an OsrsNpcEntity is dropped for good.
        if (!((rawType == null ? null : rawType.create(level)) instanceof OsrsNpcEntity revived)) {
            return;
        }
        revived.moveTo(corpse.x(), corpse.y(), corpse.z(), corpse.yaw(), 0F);
        revived.setPersistenceRequired();
        revived.getPersistentData().putBoolean(INFERNO_MOB_TAG, true);
        revived.getPersistentData().putLong(INFERNO_ORIGIN_TAG, origin.asLong());
        revived.getPersistentData().putInt(INFERNO_WAVE_TAG, wave);
        // The raised revive count keeps this mob out of the corpse queue when it dies again.
        revived.getPersistentData().putInt(REVIVE_COUNT_TAG, corpse.reviveCount() + 1);
        // Comes back at 55% of max health, never below 1.
        revived.setHealth(Math.max(1F, revived.getMaxHealth() * 0.55F));
        level.addFreshEntity(revived);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, revived.getX(), revived.getY() + 0.8D,
                revived.getZ(), 32, 0.65D, 0.8D, 0.65D, 0.06D);
        level.playSound(null, revived.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.HOSTILE, 0.9F, 0.65F);
    }

    /**
     * Four healers spawn 5 blocks diagonally around the Jad's block, at relative y 1. Jad's
     * absolute floor coordinates are converted back to origin-relative offsets because spawnTagged
     * adds the origin again.
     */
    private static void spawnJadHealers(ServerLevel level, BlockPos origin, int wave, OsrsNpcEntity jad) {
        int[][] offsets = {{-5, -5}, {5, -5}, {-5, 5}, {5, 5}};
        for (int[] offset : offsets) {
            BlockPos relative = new BlockPos(
                    (int) Math.floor(jad.getX()) - origin.getX() + offset[0],
                    1,
                    (int) Math.floor(jad.getZ()) - origin.getZ() + offset[1]);
            spawnTagged(level, origin, wave, OsrsGeneratedContent.YT_HURKOT.get(),
                    relative.getX(), relative.getY(), relative.getZ(), 1);
        }
        level.playSound(null, jad.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 1F, 0.8F);
    }

    /**
     * Zuk healers use four fixed positions and are tagged as Zuk healers, which routes their ticks
     * to tickZukHealing and makes Zuk immune while any live.
     */
    private static void spawnZukHealers(ServerLevel level, BlockPos origin, int wave, OsrsNpcEntity zuk) {
        int[][] offsets = {{-38, -66}, {-28, -63}, {28, -63}, {38, -66}};
        for (int[] offset : offsets) {
            OsrsNpcEntity healer = spawnTagged(level, origin, wave, OsrsGeneratedContent.YT_HURKOT.get(),
                    offset[0], 1, offset[1], 1);
            if (healer != null) {
                healer.getPersistentData().putBoolean(ZUK_HEALER_TAG, true);
            }
        }
        for (ServerPlayer player : participants(level, InfernoSchematicBuilder.bounds(origin))) {
            player.sendSystemMessage(Component.literal(
                    "TzKal-Zuk reaches 240 HP and summons healers. Kill this healer wave once!")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        level.playSound(null, zuk.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 1.4F, 0.55F);
    }

    /**
     * Each healer restores 12 health to the first living Zuk of this run and wave every 40 handled
     * ticks, so four healers can give up to 48 per cycle.
     */
    private static void tickZukHealing(ServerLevel level, BlockPos origin, int wave, OsrsNpcEntity healer) {
        if (handledTick(healer) % 40 != 0) {
            return;
        }
        livingWaveMobs(level, InfernoSchematicBuilder.bounds(origin), origin, wave).stream()
                .filter(npc -> npc.getType() == OsrsGeneratedContent.TZKAL_ZUK.get())
                .findFirst()
                .ifPresent(zuk -> {
                    zuk.heal(12F);
                    level.sendParticles(ParticleTypes.HEART, zuk.getX(), zuk.getY() + zuk.getBbHeight() * 0.7D,
                            zuk.getZ(), 10, 1.5D, 2.0D, 1.5D, 0.04D);
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, healer.getX(), healer.getY() + healer.getBbHeight(),
                            healer.getZ(), 8, 0.35D, 0.45D, 0.35D, 0.04D);
                });
    }

    /**
     * Every 60 handled ticks, heals the nearest living Jad of this run and wave within 28 blocks
     * of the healer's box by the larger of 4 and 5% of max health; 250 max health gives 12.5.
     */
    private static void tickJadHealing(ServerLevel level, BlockPos origin, int wave, OsrsNpcEntity healer) {
        if (handledTick(healer) % 60 != 0) {
            return;
        }
        AABB search = healer.getBoundingBox().inflate(28.0D);
        level.getEntitiesOfClass(OsrsNpcEntity.class, search,
                        npc -> npc.isAlive()
                                && npc.getType() == OsrsGeneratedContent.TZTOK_JAD.get()
                                && taggedFor(npc, origin, wave))
                .stream()
                .min(Comparator.comparingDouble(healer::distanceToSqr))
                .ifPresent(jad -> {
                    jad.heal(Math.max(4F, jad.getMaxHealth() * 0.05F));
                    level.sendParticles(ParticleTypes.HEART, jad.getX(), jad.getY() + jad.getBbHeight(),
                            jad.getZ(), 8, 0.4D, 0.5D, 0.4D, 0.04D);
                });
    }

    private static void fireArrow(ServerLevel level, OsrsNpcEntity shooter, LivingEntity target, double damage) {
        // No shot without a living target in line of sight.
        if (target == null || !target.isAlive() || !shooter.hasLineOfSight(target)) {
            return;
        }
        // The arrow flies from the shooter's eyes toward the target's eyes at speed 1.85 with 0.5
        // spread, and cannot be picked up.
        Arrow arrow = new Arrow(level, shooter, new ItemStack(Items.ARROW), null);
        arrow.setBaseDamage(damage);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        Vec3 origin = shooter.getEyePosition();
        Vec3 direction = target.getEyePosition().subtract(origin).normalize();
        arrow.setPos(origin.x, origin.y, origin.z);
        arrow.shoot(direction.x, direction.y, direction.z, 1.85F, 0.5F);
        level.addFreshEntity(arrow);
        shooter.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Same gating as fireArrow, but aims at the centre of the target's bounding box; the damage
     * value is the first argument to configureImpact.
     */
    private static void fireMagic(ServerLevel level, OsrsNpcEntity shooter, LivingEntity target,
            float damage, String texture) {
        if (target == null || !target.isAlive() || !shooter.hasLineOfSight(target)) {
            return;
        }
        Vec3 origin = shooter.getEyePosition();
        Vec3 direction = target.getBoundingBox().getCenter().subtract(origin).normalize();
        MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), shooter, level,
                new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_RED.get()));
        projectile.configureImpact(damage, 0F, 0F, 0D, null, 0, 0)
                .configureFlight(52, 0D)
                .setProjectileTexture(texture)
                .suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(direction.x, direction.y, direction.z, 1.1F, 0.2F);
        level.addFreshEntity(projectile);
        shooter.swing(InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity zuk)
                || zuk.getType() != OsrsGeneratedContent.TZKAL_ZUK.get()
                || !zuk.getPersistentData().getBoolean(INFERNO_MOB_TAG)) {
            return;
        }

        // When the source carries no weapon, an arrow's own weapon item is used so the combat
        // style can still be classified.
        DamageSource source = event.getSource();
        ItemStack weapon = source.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) {
            if (source.getDirectEntity() instanceof AbstractArrow arrow) {
                weapon = arrow.getWeaponItem();
            }
        }
        RunicEnchantingLogic.CombatStyle style = RunicEnchantingLogic.combatStyle(
                source, weapon == null ? ItemStack.EMPTY : weapon);
        // Any style other than ranged or magic is cancelled, with a warning only when a player
        // caused the hit.
        if (style != RunicEnchantingLogic.CombatStyle.RANGED && style != RunicEnchantingLogic.CombatStyle.MAGIC) {
            event.setCanceled(true);
            if (source.getEntity() instanceof ServerPlayer player) {
                showZukWarning(player, "TzKal-Zuk is immune to melee. Use ranged or magic.");
            }
            return;
        }

        if (!(zuk.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag state = zuk.getPersistentData();
        BlockPos origin = BlockPos.of(state.getLong(INFERNO_ORIGIN_TAG));
        int wave = state.getInt(INFERNO_WAVE_TAG);
        // A hit that would take Zuk to 240 or below, while no healers exist yet, spawns them and
        // is clamped so health lands exactly at 240. With 260 health and a 50 hit the damage
        // becomes 20; with 235 health it becomes 0.
        if (!state.getBoolean(ZUK_HEALERS_SPAWNED_TAG)
                && zuk.getHealth() - event.getAmount() <= ZUK_HEALER_TRIGGER_HEALTH) {
            state.putBoolean(ZUK_HEALERS_SPAWNED_TAG, true);
            spawnZukHealers(level, origin, wave, zuk);
            event.setAmount(Math.max(0F, zuk.getHealth() - ZUK_HEALER_TRIGGER_HEALTH));
            return;
        }
        // While any Zuk healer of this run and wave lives, all ranged and magic damage is
        // cancelled.
        if (hasLivingZukHealers(level, origin, wave)) {
            event.setCanceled(true);
            if (source.getEntity() instanceof ServerPlayer player) {
                showZukWarning(player, "Kill TzKal-Zuk's healers before attacking him again.");
            }
        }
    }

    private static boolean hasLivingZukHealers(ServerLevel level, BlockPos origin, int wave) {
        return !level.getEntitiesOfClass(OsrsNpcEntity.class, InfernoSchematicBuilder.bounds(origin),
                npc -> npc.isAlive()
                        && taggedFor(npc, origin, wave)
                        && npc.getPersistentData().getBoolean(ZUK_HEALER_TAG))
                .isEmpty();
    }

    /**
     * Shared by both warnings: at most one message per player per 30 game ticks. The first one
     * always shows because the default is Long.MIN_VALUE.
     */
    private static void showZukWarning(ServerPlayer player, String text) {
        long now = player.level().getGameTime();
        if (now < IMMUNITY_MESSAGES.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
            return;
        }
        IMMUNITY_MESSAGES.put(player.getUUID(), now + 30L);
        player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onInfernoMobDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)
                || !(npc.level() instanceof ServerLevel level)
                || !npc.getPersistentData().getBoolean(INFERNO_MOB_TAG)) {
            return;
        }
        BlockPos origin = BlockPos.of(npc.getPersistentData().getLong(INFERNO_ORIGIN_TAG));
        int wave = npc.getPersistentData().getInt(INFERNO_WAVE_TAG);
        // Zuk's death on the final wave ends the run instead of being queued.
        if (npc.getType() == OsrsGeneratedContent.TZKAL_ZUK.get() && wave == FINAL_WAVE) {
            completeInferno(level, origin, event.getSource());
            return;
        }
        // Mages, healers and any mob with a revive count of 1 or more are never queued, so only
        // first-life regular mobs can be revived.
        if (npc.getType() == OsrsGeneratedContent.JAL_ZEK.get()
                || npc.getType() == OsrsGeneratedContent.YT_HURKOT.get()
                || npc.getPersistentData().getInt(REVIVE_COUNT_TAG) >= 1) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        if (type == null) {
            return;
        }
        // Creates the queue for this encounter on first use and appends to its end, so revivals go
        // oldest first.
        CORPSES.computeIfAbsent(encounterKey(level, origin), ignored -> new ArrayDeque<>())
                .addLast(new DeadWaveMob(type, npc.getX(), npc.getY(), npc.getZ(),
                        npc.getYRot(), npc.getPersistentData().getInt(REVIVE_COUNT_TAG)));
    }

    private static void completeInferno(ServerLevel level, BlockPos origin, DamageSource source) {
        InfernoEncounterSavedData data = InfernoEncounterSavedData.get(level.getServer());
        InfernoEncounterSavedData.RunState state = data.state(level, origin);
        // Only the first Zuk death awards capes; later calls see the lock and return.
        if (state.completionLocked) {
            return;
        }
        state.active = false;
        state.completionLocked = true;
        state.wave = FINAL_WAVE;
        state.waveSpawned = true;
        data.changed();
        CORPSES.remove(encounterKey(level, origin));

        List<ServerPlayer> present = participants(level, InfernoSchematicBuilder.bounds(origin));
        ServerPlayer killer = source.getEntity() instanceof ServerPlayer player ? player : null;
        // If the killing player is inside the arena only they are rewarded. Otherwise, for example
        // a kill with no player source, every participant present gets a cape.
        List<ServerPlayer> recipients = killer != null && present.contains(killer) ? List.of(killer) : present;
        for (ServerPlayer recipient : recipients) {
            ItemStack cape = new ItemStack(OsrsGeneratedContent.INFERNAL_CAPE.get());
            // When the inventory cannot take the cape, it is dropped at the player instead.
            if (!recipient.addItem(cape)) {
                recipient.drop(cape, false);
            }
            recipient.getPersistentData().putBoolean("anotherscapeCompletedInferno", true);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, recipient.getX(),
                    recipient.getY() + 1D, recipient.getZ(), 72, 0.8D, 1.0D, 0.8D, 0.18D);
            recipient.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    SoundSource.PLAYERS, 1F, 0.85F);
            Component message = Component.literal("[Inferno] ").withStyle(ChatFormatting.DARK_RED)
                    .append(recipient.getDisplayName().copy().withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" defeated TzKal-Zuk, completed all 69 waves, and earned the Infernal cape!")
                            .withStyle(ChatFormatting.YELLOW));
            // One server-wide message is sent per recipient.
            level.getServer().getPlayerList().broadcastSystemMessage(message, false);
        }
        // Admission is cleared, the wall removed and the remaining tagged mobs (such as healers)
        // discarded. The locked state is reset later by tickEncounter once the arena empties.
        present.forEach(InfernoAdmission::clear);
        clearZukShield(level, origin);
        discardEncounterMobs(level, InfernoSchematicBuilder.bounds(origin));
    }

    private static List<WaveGroup> waveGroups(int wave) {
        // Waves outside 1..69 return an empty list, so spawnWave creates nothing.
        if (wave < 1 || wave > FINAL_WAVE) {
            return List.of();
        }
        if (wave == 67) {
            return List.of(new WaveGroup(OsrsGeneratedContent.TZTOK_JAD::get, 1));
        }
        if (wave == 68) {
            return List.of(new WaveGroup(OsrsGeneratedContent.TZTOK_JAD::get, 3));
        }
        if (wave == FINAL_WAVE) {
            return List.of(new WaveGroup(OsrsGeneratedContent.TZKAL_ZUK::get, 1));
        }
        // Regular waves split the wave number into tiers, largest tier value first.
        int remaining = wave;
        List<WaveGroup> groups = new ArrayList<>();
        // Each tier takes as many of its value as fit. Wave 13 = 8 + 4 + 1 gives one JAL_IMKOT,
        // one JAL_AK and one JAL_NIB; wave 66 = 2×32 + 2 gives two JAL_ZEK and one JAL_MEJRAH.
        remaining = takeTier(groups, remaining, 32, OsrsGeneratedContent.JAL_ZEK::get);
        remaining = takeTier(groups, remaining, 16, OsrsGeneratedContent.JAL_XIL::get);
        remaining = takeTier(groups, remaining, 8, OsrsGeneratedContent.JAL_IMKOT::get);
        remaining = takeTier(groups, remaining, 4, OsrsGeneratedContent.JAL_AK::get);
        remaining = takeTier(groups, remaining, 2, OsrsGeneratedContent.JAL_MEJRAH::get);
        takeTier(groups, remaining, 1, OsrsGeneratedContent.JAL_NIB::get);
        return groups;
    }

    /**
     * Adds a group only when at least one fits and returns the remainder: remaining 13 with value
     * 8 adds one group and returns 5.
     */
    private static int takeTier(List<WaveGroup> groups, int remaining, int value,
            Supplier<EntityType<OsrsNpcEntity>> type) {
        int count = remaining / value;
        if (count > 0) {
            groups.add(new WaveGroup(type, count));
        }
        return remaining % value;
    }

    /**
     * Living NPCs in the box whose three tags match this origin and wave.
     */
    private static List<OsrsNpcEntity> livingWaveMobs(ServerLevel level, AABB bounds, BlockPos origin, int wave) {
        return level.getEntitiesOfClass(OsrsNpcEntity.class, bounds,
                npc -> npc.isAlive() && taggedFor(npc, origin, wave));
    }

    private static boolean taggedFor(OsrsNpcEntity npc, BlockPos origin, int wave) {
        return npc.getPersistentData().getBoolean(INFERNO_MOB_TAG)
                && npc.getPersistentData().getLong(INFERNO_ORIGIN_TAG) == origin.asLong()
                && npc.getPersistentData().getInt(INFERNO_WAVE_TAG) == wave;
    }

    /**
     * Alive, non-spectator players inside the bounds. tickEncounter removes unpaid players from
     * the returned list.
     */
    private static List<ServerPlayer> participants(ServerLevel level, AABB bounds) {
        return level.getEntitiesOfClass(ServerPlayer.class, bounds,
                player -> player.isAlive() && !player.isSpectator());
    }

    /**
     * Nearest by squared distance; null when the list is empty.
     */
    private static ServerPlayer nearestPlayer(List<ServerPlayer> players, LivingEntity entity) {
        return players.stream()
                .min(Comparator.comparingDouble(entity::distanceToSqr))
                .orElse(null);
    }

    /**
     * Removes every tagged NPC in the box, whatever its origin or wave.
     */
    private static void discardEncounterMobs(ServerLevel level, AABB bounds) {
        level.getEntitiesOfClass(OsrsNpcEntity.class, bounds,
                        npc -> npc.getPersistentData().getBoolean(INFERNO_MOB_TAG))
                .forEach(Entity::discard);
    }

    /**
     * Dimension id plus packed origin, so the same origin in two dimensions keeps separate corpse
     * queues.
     */
    private static String encounterKey(ServerLevel level, BlockPos origin) {
        return level.dimension().location() + "|" + origin.asLong();
    }

    /**
     * One spawn group: a lazily resolved entity type and how many of it to spawn.
     */
    private record WaveGroup(Supplier<EntityType<OsrsNpcEntity>> type, int count) {
    }

    /**
     * What a revive needs: registry id, death position, facing and the revive count at death.
     */
    private record DeadWaveMob(ResourceLocation type, double x, double y, double z,
            float yaw, int reviveCount) {
    }
}
