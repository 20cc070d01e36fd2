/*
 * Runs a wave-survival arena at the most recent "fight_caves" placement, stepping once every other
 * server tick from the level tick event. Each step loads the run state from
 * FightCavesEncounterSavedData, finds the players inside the schematic bounds, and then starts,
 * resets or advances the run: it spawns the NPCs for the current wave and drives their ranged
 * attacks and healing. Every spawned NPC carries persistent-data tags for its run origin and wave,
 * so the tick logic, the death handler and cleanup can find the mobs that belong to a run. The
 * death handler splits Tz-Kek and ends the run when the final-wave Jad dies, which awards the Fire
 * cape. Each change to the run state is followed by data.changed() so the saved data is marked
 * dirty.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.FIRE_CAPE;
import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.KET_ZEK;
import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.TOK_XIL;
import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.TZTOK_JAD;
import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.TZ_KEK;
import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.TZ_KEK_SPLIT;
import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.TZ_KIH;
import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.YT_HURKOT;
import static com.alsavia.anotherscape.generated.OsrsGeneratedContent.YT_MEJKOT;

public final class FightCavesEncounterEvents {
    /**
     * The Jad wave. Waves 1 to 62 are built from tiers by waveGroups, and reaching this wave
     * through a kill can only end with completeFightCaves.
     */
    public static final int FINAL_WAVE = 63;

    /**
     * Persistent-data keys on spawned NPCs. ORIGIN_TAG holds origin.asLong() and WAVE_TAG holds
     * the wave number, which together let taggedFor tell runs and waves apart. JAD_HEALERS_TAG
     * marks a Jad that has already summoned healers.
     */
    private static final String MOB_TAG = "anotherscapeFightCavesMob";
    private static final String ORIGIN_TAG = "anotherscapeFightCavesOrigin";
    private static final String WAVE_TAG = "anotherscapeFightCavesWave";
    private static final String SPLIT_CHILD_TAG = "anotherscapeFightCavesSplitChild";
    private static final String JAD_HEALERS_TAG = "anotherscapeFightCavesJadHealers";

    /**
     * Measured in game ticks. Each handled step consumes 2 because the handler only runs on even
     * game times, so 80 is about four seconds at 20 ticks per second.
     */
    private static final int START_DELAY_TICKS = 80;
    private static final int INTERMISSION_TICKS = 50;
    /**
     * emptyTicks grows by 2 per handled step, so 100 empty steps (200 game ticks) end the run.
     */
    private static final int EMPTY_RESET_TICKS = 200;

    /**
     * Pairs of x and z offsets from the origin. spawnWave uses them round-robin, wrapping with
     * modulo once a wave has more mobs than entries.
     */
    private static final int[][] SPAWN_OFFSETS = {
            {-42, -48}, {-20, -52}, {0, -54}, {20, -52}, {42, -48},
            {-44, -12}, {44, -12}, {-40, 30}, {40, 30},
            {-18, 46}, {0, 49}, {18, 46}
    };

    private FightCavesEncounterEvents() {
    }

    /**
     * Checks only the mob flag, not the origin or wave, and returns false for null.
     */
    public static boolean isWaveNpc(OsrsNpcEntity npc) {
        return npc != null && npc.getPersistentData().getBoolean(MOB_TAG);
    }

    /**
     * The bounds are rebuilt from the origin stored on the NPC, so this test works without looking
     * up any run state. Targets in another level are rejected before the position check.
     */
    public static boolean isTargetInsideRun(OsrsNpcEntity npc, LivingEntity target) {
        if (!isWaveNpc(npc) || target == null || target.level() != npc.level()) {
            return false;
        }
        BlockPos origin = BlockPos.of(npc.getPersistentData().getLong(ORIGIN_TAG));
        return FightCavesSchematicBuilder.bounds(origin).contains(target.position());
    }

    /**
     * The discard box is the bounds grown by 4 blocks, so tagged mobs that were pushed just
     * outside the walls are removed as well.
     */
    public static void resetPlacement(ServerLevel level, BlockPos origin) {
        FightCavesEncounterSavedData.get(level.getServer()).reset(level, origin);
        discardEncounterMobs(level, FightCavesSchematicBuilder.bounds(origin).inflate(4.0));
    }

    /**
     * Resets first, so every earlier mob is gone, then arms the final wave with a 20-tick delay.
     * tickEncounter counts that down by 2 per step and spawns Jad after 10 steps, which is one
     * second.
     */
    public static int skipToJad(ServerPlayer moderator, BlockPos origin) {
        ServerLevel level = moderator.serverLevel();
        resetPlacement(level, origin);
        FightCavesEncounterSavedData data = FightCavesEncounterSavedData.get(moderator.getServer());
        FightCavesEncounterSavedData.RunState state = data.state(level, origin);
        state.active = true;
        state.completionLocked = false;
        state.wave = FINAL_WAVE;
        state.waveSpawned = false;
        state.delayTicks = 20;
        state.emptyTicks = 0;
        data.changed();
        moderator.sendSystemMessage(Component.literal("Moderator skip: Jad begins in one second. Earlier Fight Caves waves were discarded.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Only server levels on even game times are handled, and only for the latest placement and
     * only when it sits in this level. Every countdown in tickEncounter depends on this 2-tick
     * cadence.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 2 != 0) return;
        RaidProtection.latestPlacement(level.getServer(), "fight_caves")
                .filter(placement -> placement.level() == level)
                .ifPresent(placement -> tickEncounter(level, placement.origin()));
    }

    /**
     * The checks run in a fixed order: the completion lock, then starting an idle run, then the
     * empty-arena countdown, then wave handling. Each branch returns early, so a single step does
     * only one of these.
     */
    private static void tickEncounter(ServerLevel level, BlockPos origin) {
        FightCavesEncounterSavedData data = FightCavesEncounterSavedData.get(level.getServer());
        FightCavesEncounterSavedData.RunState state = data.state(level, origin);
        AABB bounds = FightCavesSchematicBuilder.bounds(origin);
        List<ServerPlayer> players = participants(level, bounds);

        // After a win the run stays locked, which stops a restart, until no players remain inside.
        // The reset then lets the next entry begin again at wave 1.
        if (state.completionLocked) {
            if (players.isEmpty()) {
                data.reset(level, origin);
            }
            return;
        }

        if (!state.active) {
            if (players.isEmpty()) return;
            // Leftover tagged mobs from an earlier run are cleared before wave 1 is armed.
            discardEncounterMobs(level, bounds);
            state.active = true;
            state.wave = 1;
            state.waveSpawned = false;
            state.delayTicks = START_DELAY_TICKS;
            state.emptyTicks = 0;
            players.forEach(player -> player.sendSystemMessage(Component.literal(
                    "The Fight Caves begin. Survive all 63 waves and defeat Jad to earn a Fire cape.").withStyle(ChatFormatting.GOLD)));
            data.changed();
            return;
        }

        if (players.isEmpty()) {
            state.emptyTicks += 2;
            // The run is torn down only after the counter reaches 200. Any shorter absence is
            // kept, and the counter is saved.
            if (state.emptyTicks >= EMPTY_RESET_TICKS) {
                discardEncounterMobs(level, bounds);
                data.reset(level, origin);
            } else {
                data.changed();
            }
            return;
        }
        // A returning player clears the absence counter. The data is marked dirty only when the
        // value actually changed.
        if (state.emptyTicks != 0) {
            state.emptyTicks = 0;
            data.changed();
        }

        // Only live mobs tagged with this origin and the current wave are counted. Jad healers and
        // Tz-Kek splits get the current wave tag, so the wave cannot advance while any of them
        // live.
        List<OsrsNpcEntity> living = livingWaveMobs(level, bounds, origin, state.wave);
        living.forEach(npc -> tickWaveNpc(level, origin, state.wave, players, npc));
        if (!state.waveSpawned) {
            // The clamp stops the delay from going below zero, so an odd or zero delay still ends
            // at zero. For example, 50 reaches zero on the 25th step.
            state.delayTicks = Math.max(0, state.delayTicks - 2);
            if (state.delayTicks == 0) {
                spawnWave(level, origin, state.wave, players);
                state.waveSpawned = true;
                data.changed();
            }
            return;
        }
        if (!living.isEmpty()) {
            // Game time is always even here, so the progress bar appears on every tenth step, once
            // a second.
            if (level.getGameTime() % 20 == 0) {
                players.forEach(player -> player.displayClientMessage(Component.literal(
                        "Fight Caves wave " + state.wave + " / " + FINAL_WAVE + "  |  " + living.size() + " remaining")
                        .withStyle(ChatFormatting.RED), true));
            }
            return;
        }

        // On the final wave this branch is skipped, and ending the run is left to onMobDeath.
        if (state.wave < FINAL_WAVE) {
            state.wave++;
            state.waveSpawned = false;
            state.delayTicks = INTERMISSION_TICKS;
            players.forEach(player -> player.sendSystemMessage(Component.literal(
                    "Wave " + (state.wave - 1) + " complete. Wave " + state.wave + " is next.")));
            data.changed();
        }
    }

    /**
     * Mobs spawn one block above the origin level at the next free offset. Each wave ends with a
     * chat line and a sound for every participant, and the Jad wave uses a louder, lower sound.
     */
    private static void spawnWave(ServerLevel level, BlockPos origin, int wave, List<ServerPlayer> players) {
        int spawnIndex = 0;
        for (WaveGroup group : waveGroups(wave)) {
            for (int count = 0; count < group.count(); count++) {
                int[] offset = SPAWN_OFFSETS[spawnIndex++ % SPAWN_OFFSETS.length];
                spawnTagged(level, origin, wave, group.type().get(), offset[0], 1, offset[1], false, 0);
            }
        }
        players.forEach(player -> {
            player.sendSystemMessage(Component.literal("Fight Caves wave " + wave + " / " + FINAL_WAVE)
                    .withStyle(wave == FINAL_WAVE ? ChatFormatting.GOLD : ChatFormatting.RED));
            level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE,
                    wave == FINAL_WAVE ? 0.65F : 0.24F,
                    wave == FINAL_WAVE ? 0.72F : 1.55F);
        });
    }

    /**
     * Returns null without spawning if the entity cannot be created. Otherwise the mob is centred
     * on the block, faces yaw 180 and is kept from despawning. It is tagged before it is added, so
     * the first tick already sees it as part of the run. A positive healthOverride replaces the
     * table value from healthFor.
     */
    private static OsrsNpcEntity spawnTagged(
            ServerLevel level, BlockPos origin, int wave, EntityType<OsrsNpcEntity> type,
            int x, int y, int z, boolean splitChild, double healthOverride
    ) {
        OsrsNpcEntity npc = type.create(level);
        if (npc == null) return null;
        BlockPos position = origin.offset(x, y, z);
        npc.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, 180.0F, 0.0F);
        npc.setYBodyRot(180.0F);
        npc.setYHeadRot(180.0F);
        npc.setPersistenceRequired();
        npc.getPersistentData().putBoolean(MOB_TAG, true);
        npc.getPersistentData().putLong(ORIGIN_TAG, origin.asLong());
        npc.getPersistentData().putInt(WAVE_TAG, wave);
        npc.getPersistentData().putBoolean(SPLIT_CHILD_TAG, splitChild);
        npc.setArenaScale(fightCavesScale(type));
        setEncounterHealth(npc, healthOverride > 0 ? healthOverride : healthFor(type));
        // Healers get no AI, so they stay where they spawn. Their healing comes only from
        // tickWaveNpc.
        if (type == YT_HURKOT.get()) npc.setNoAi(true);
        level.addFreshEntity(npc);
        return npc;
    }

    private static float fightCavesScale(EntityType<OsrsNpcEntity> type) {
        if (type == TZTOK_JAD.get()) return 4.0F;
        if (type == KET_ZEK.get()) return 3.5F;
        if (type == YT_MEJKOT.get()) return 3.0F;
        if (type == TOK_XIL.get()) return 2.5F;
        if (type == TZ_KEK.get() || type == TZ_KEK_SPLIT.get()) return 2.25F;
        return 2.0F;
    }

    /**
     * The maximum is raised before the current health is set. setHealth clamps to the maximum
     * health, so in the other order a mob above its default maximum would not start at full
     * health.
     */
    private static void setEncounterHealth(OsrsNpcEntity npc, double health) {
        AttributeInstance attribute = npc.getAttribute(Attributes.MAX_HEALTH);
        if (attribute != null) attribute.setBaseValue(health);
        npc.setHealth((float) health);
    }

    /**
     * Types not listed, such as Tz-Kih, get 10.
     */
    private static double healthFor(EntityType<OsrsNpcEntity> type) {
        if (type == TZTOK_JAD.get()) return 255.0;
        if (type == KET_ZEK.get()) return 100.0;
        if (type == YT_MEJKOT.get()) return 50.0;
        if (type == TOK_XIL.get()) return 30.0;
        if (type == TZ_KEK.get()) return 20.0;
        if (type == TZ_KEK_SPLIT.get()) return 10.0;
        if (type == YT_HURKOT.get()) return 20.0;
        return 10.0;
    }

    /**
     * Every mob except the healers is retargeted each step to the nearest participant.
     */
    private static void tickWaveNpc(ServerLevel level, BlockPos origin, int wave, List<ServerPlayer> players, OsrsNpcEntity npc) {
        ServerPlayer target = nearestPlayer(players, npc);
        if (target != null && npc.getType() != YT_HURKOT.get()) {
            npc.setTarget(target);
        }

        // & ~1 clears the lowest bit, so an odd tickCount counts as the even number below it. This
        // matters because the handler sees only one tickCount of each pair. For example, tickCount
        // 47 becomes 46, and the Tok-Xil fires.
        if (npc.getType() == TOK_XIL.get() && (npc.tickCount & ~1) % 46 == 0) {
            fireArrow(level, npc, target, 6.0);
        } else if (npc.getType() == KET_ZEK.get() && (npc.tickCount & ~1) % 54 == 0) {
            fireMagic(level, npc, target, 8.0F);
        } else if (npc.getType() == YT_HURKOT.get()) {
            tickJadHealing(level, origin, wave, npc);
        }

        // Below half health, which for Jad's 255 is 127.5, the flag is set before the healers
        // spawn, so this happens only once per Jad.
        if (npc.getType() == TZTOK_JAD.get()
                && npc.getHealth() <= npc.getMaxHealth() * 0.5F
                && !npc.getPersistentData().getBoolean(JAD_HEALERS_TAG)) {
            npc.getPersistentData().putBoolean(JAD_HEALERS_TAG, true);
            spawnJadHealers(level, origin, wave, npc);
        }
    }

    /**
     * Offsets of ±6 blocks around Jad are turned into origin-relative coordinates, because
     * spawnTagged adds the origin back. The y value stays at 1 above the origin, not Jad's height.
     */
    private static void spawnJadHealers(ServerLevel level, BlockPos origin, int wave, OsrsNpcEntity jad) {
        for (int[] offset : new int[][]{{-6, -6}, {6, -6}, {-6, 6}, {6, 6}}) {
            int x = (int) Math.floor(jad.getX()) - origin.getX() + offset[0];
            int z = (int) Math.floor(jad.getZ()) - origin.getZ() + offset[1];
            spawnTagged(level, origin, wave, YT_HURKOT.get(), x, 1, z, false, 20.0);
        }
        level.playSound(null, jad.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0F, 0.8F);
    }

    /**
     * Every 60 ticks each healer heals the nearest living final-run Jad within 30 blocks by 12.
     * With all four healers that is up to 48 health per interval.
     */
    private static void tickJadHealing(ServerLevel level, BlockPos origin, int wave, OsrsNpcEntity healer) {
        if ((healer.tickCount & ~1) % 60 != 0) return;
        level.getEntitiesOfClass(OsrsNpcEntity.class, healer.getBoundingBox().inflate(30.0),
                        npc -> npc.isAlive() && npc.getType() == TZTOK_JAD.get() && taggedFor(npc, origin, wave))
                .stream()
                .min(Comparator.comparingDouble(healer::distanceToSqr))
                .ifPresent(jad -> {
                    jad.heal(12.0F);
                    level.sendParticles(ParticleTypes.HEART, jad.getX(), jad.getY() + jad.getBbHeight(), jad.getZ(),
                            8, 0.4, 0.5, 0.4, 0.04);
                });
    }

    private static void fireArrow(ServerLevel level, OsrsNpcEntity shooter, LivingEntity target, double damage) {
        // Nothing is fired at a missing or dead target, or without line of sight, so the attack
        // turn passes without a shot.
        if (target == null || !target.isAlive() || !shooter.hasLineOfSight(target)) return;
        Arrow arrow = new Arrow(level, shooter, new ItemStack(Items.ARROW), null);
        arrow.setBaseDamage(damage);
        // Disallowing pickup stops players from collecting the boss arrows.
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        Vec3 start = shooter.getEyePosition();
        Vec3 direction = target.getEyePosition().subtract(start).normalize();
        arrow.setPos(start.x, start.y, start.z);
        arrow.shoot(direction.x, direction.y, direction.z, 1.75F, 0.6F);
        level.addFreshEntity(arrow);
        shooter.swing(InteractionHand.MAIN_HAND);
    }

    private static void fireMagic(ServerLevel level, OsrsNpcEntity shooter, LivingEntity target, float damage) {
        if (target == null || !target.isAlive() || !shooter.hasLineOfSight(target)) return;
        Vec3 start = shooter.getEyePosition();
        // The magic shot aims at the centre of the target's bounding box, while arrows aim at the
        // eyes.
        Vec3 direction = target.getBoundingBox().getCenter().subtract(start).normalize();
        MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), shooter, level,
                new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.configureImpact(damage, 0.0F, 0.0F, 0.0, null, 0, 0)
                .configureFlight(52, 0.0)
                .setProjectileTexture("cache_boss_1465")
                .suppressImpactParticles();
        projectile.setPos(start.x, start.y, start.z);
        projectile.shoot(direction.x, direction.y, direction.z, 1.05F, 0.2F);
        level.addFreshEntity(projectile);
        shooter.swing(InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void onMobDeath(LivingDeathEvent event) {
        // Only tagged NPCs that die in a server level are handled. Their origin and wave come from
        // the tags, not from any run state.
        if (!(event.getEntity() instanceof OsrsNpcEntity npc) || !(npc.level() instanceof ServerLevel level)) return;
        if (!npc.getPersistentData().getBoolean(MOB_TAG)) return;
        BlockPos origin = BlockPos.of(npc.getPersistentData().getLong(ORIGIN_TAG));
        int wave = npc.getPersistentData().getInt(WAVE_TAG);

        // A Jad counts only when it carries the final-wave tag.
        if (npc.getType() == TZTOK_JAD.get() && wave == FINAL_WAVE) {
            completeFightCaves(level, origin, event.getSource());
            return;
        }
        // An original Tz-Kek leaves two children 2 blocks to either side of it along x. The
        // children are TZ_KEK_SPLIT and carry the split flag, so they never split again. They
        // inherit the wave tag, so they hold the wave open.
        if (npc.getType() == TZ_KEK.get() && !npc.getPersistentData().getBoolean(SPLIT_CHILD_TAG)) {
            int x = (int) Math.floor(npc.getX()) - origin.getX();
            int z = (int) Math.floor(npc.getZ()) - origin.getZ();
            spawnTagged(level, origin, wave, TZ_KEK_SPLIT.get(), x - 2, 1, z, true, 10.0);
            spawnTagged(level, origin, wave, TZ_KEK_SPLIT.get(), x + 2, 1, z, true, 10.0);
        }
    }

    /**
     * The lock check makes a second call do nothing, so the rewards are handed out once per win.
     * State is saved before any rewards are given.
     */
    private static void completeFightCaves(ServerLevel level, BlockPos origin, DamageSource source) {
        FightCavesEncounterSavedData data = FightCavesEncounterSavedData.get(level.getServer());
        FightCavesEncounterSavedData.RunState state = data.state(level, origin);
        if (state.completionLocked) return;
        state.active = false;
        state.completionLocked = true;
        state.wave = FINAL_WAVE;
        state.waveSpawned = true;
        data.changed();

        List<ServerPlayer> present = participants(level, FightCavesSchematicBuilder.bounds(origin));
        ServerPlayer killer = source.getEntity() instanceof ServerPlayer player ? player : null;
        // If a participant landed the killing blow, only that player is rewarded. Otherwise every
        // participant inside the bounds is, for example when Jad dies to non-player damage.
        List<ServerPlayer> recipients = killer != null && present.contains(killer) ? List.of(killer) : present;
        for (ServerPlayer recipient : recipients) {
            ItemStack cape = new ItemStack(FIRE_CAPE.get());
            // A cape that does not fit in the inventory is dropped at the player.
            if (!recipient.addItem(cape)) {
                recipient.drop(cape, false);
            }
            recipient.getPersistentData().putBoolean("anotherscapeCompletedFightCaves", true);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, recipient.getX(),
                    recipient.getY() + 1.0, recipient.getZ(), 72, 0.8, 1.0, 0.8, 0.18);
            recipient.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0F, 0.9F);
            Component message = Component.literal("[The Fight Caves] ")
                    .withStyle(ChatFormatting.DARK_RED)
                    .append(recipient.getDisplayName().copy().withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" defeated Jad and earned a Fire cape!").withStyle(ChatFormatting.YELLOW));
            level.getServer().getPlayerList().broadcastSystemMessage(message, false);
        }
        // Remaining tagged mobs, such as Jad's healers, are removed after the rewards.
        discardEncounterMobs(level, FightCavesSchematicBuilder.bounds(origin));
    }

    /**
     * Splits the wave number greedily into tiers of 31, 15, 7, 3 and 1. For example, 46 becomes
     * one Ket-Zek (remainder 15) and one Yt-MejKot. Eleven becomes one Tok-Xil, one Tz-Kek and one
     * Tz-Kih. Out-of-range waves give an empty list, so nothing spawns.
     */
    private static List<WaveGroup> waveGroups(int wave) {
        if (wave < 1 || wave > FINAL_WAVE) return List.of();
        if (wave == FINAL_WAVE) return List.of(new WaveGroup(TZTOK_JAD::get, 1));
        int remaining = wave;
        List<WaveGroup> groups = new ArrayList<>();
        remaining = takeTier(groups, remaining, 31, KET_ZEK::get);
        remaining = takeTier(groups, remaining, 15, YT_MEJKOT::get);
        remaining = takeTier(groups, remaining, 7, TOK_XIL::get);
        remaining = takeTier(groups, remaining, 3, TZ_KEK::get);
        takeTier(groups, remaining, 1, TZ_KIH::get);
        return groups;
    }

    /**
     * Adds a group only when at least one mob of the tier fits, and returns the remainder for the
     * next smaller tier.
     */
    private static int takeTier(List<WaveGroup> groups, int remaining, int value, Supplier<EntityType<OsrsNpcEntity>> type) {
        int count = remaining / value;
        if (count > 0) groups.add(new WaveGroup(type, count));
        return remaining % value;
    }

    private static List<OsrsNpcEntity> livingWaveMobs(ServerLevel level, AABB bounds, BlockPos origin, int wave) {
        return level.getEntitiesOfClass(OsrsNpcEntity.class, bounds,
                npc -> npc.isAlive() && taggedFor(npc, origin, wave));
    }

    /**
     * All three tags must match. This keeps mobs from another placement, or leftovers from an
     * earlier wave, out of the wave count and out of Jad healing.
     */
    private static boolean taggedFor(OsrsNpcEntity npc, BlockPos origin, int wave) {
        return npc.getPersistentData().getBoolean(MOB_TAG)
                && npc.getPersistentData().getLong(ORIGIN_TAG) == origin.asLong()
                && npc.getPersistentData().getInt(WAVE_TAG) == wave;
    }

    /**
     * Only living players who are not spectators count as participants.
     */
    private static List<ServerPlayer> participants(ServerLevel level, AABB bounds) {
        return level.getEntitiesOfClass(ServerPlayer.class, bounds,
                player -> player.isAlive() && !player.isSpectator());
    }

    /**
     * Returns null for an empty list. Callers check for this before targeting or firing.
     */
    private static ServerPlayer nearestPlayer(List<ServerPlayer> players, LivingEntity entity) {
        return players.stream().min(Comparator.comparingDouble(entity::distanceToSqr)).orElse(null);
    }

    /**
     * Matches on the mob flag alone, so mobs of every origin and wave inside the box are removed.
     */
    private static void discardEncounterMobs(ServerLevel level, AABB bounds) {
        level.getEntitiesOfClass(OsrsNpcEntity.class, bounds,
                npc -> npc.getPersistentData().getBoolean(MOB_TAG))
                .forEach(Entity::discard);
    }

    /**
     * The supplier resolves the entity type only when the wave is spawned.
     */
    private record WaveGroup(Supplier<EntityType<OsrsNpcEntity>> type, int count) {
    }
}
