/*
 * Runs Kephri's boss fight on the server: a three-shield health gate, timed shield transitions,
 * the Dung Strike knockback, and the adds that spawn around her. Callers set up an entity with
 * configure, drive it with tick every server tick, and query capPhaseDamage and
 * blocksStandardAttacks from combat code. All fight state lives in each entity's persistent NBT,
 * so phase, timers, marked targets and placed mud blocks carry over between ticks and reloads.
 * Adds are linked to their Kephri by an owner UUID and discarded when she is gone. cleanup and
 * cleanupLevel revert the placed mud and remove the adds.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Owns Kephri's shields, final phase, Dung Strike, and scarab overlords. */
public final class KephriEncounter {
    /**
     * Marks an entity as a Kephri boss run by this class; manages and tick branch on it, and
     * configure sets it on every call.
     */
    private static final String MANAGED_TAG = "anotherscapeToaKephri";
    /**
     * The keys below are persistent-data entries. Timer keys hold tick counts that this class
     * decrements once per call to tick.
     */
    private static final String INITIALIZED_TAG = "anotherscape.kephri.initialized";
    private static final String PHASE_TAG = "anotherscape.kephri.phase";
    private static final String TRANSITION_TICKS_TAG = "anotherscape.kephri.transition_ticks";
    private static final String SWARMS_SPAWNED_TAG = "anotherscape.kephri.swarms_spawned";
    private static final String DUNG_COOLDOWN_TAG = "anotherscape.kephri.dung_cooldown";
    private static final String DUNG_WINDUP_TAG = "anotherscape.kephri.dung_windup";
    private static final String DUNG_TARGET_TAG = "anotherscape.kephri.dung_target";
    private static final String DUNG_TARGET_POS_TAG = "anotherscape.kephri.dung_target_pos";
    private static final String DUNG_DIRECTION_TAG = "anotherscape.kephri.dung_direction";
    private static final String DUNG_BLOCKS_TAG = "anotherscape.kephri.dung_blocks";
    private static final String FINAL_DUNG_TAG = "anotherscape.kephri.final_dung";
    private static final String AUXILIARY_TAG = "anotherscapeToaKephriAuxiliary";
    private static final String OWNER_TAG = "anotherscape.kephri.owner";
    private static final String ROLE_TAG = "anotherscape.kephri.role";
    private static final String SOLDIER_SWARM_COOLDOWN_TAG =
            "anotherscape.kephri.soldier_swarm_cooldown";
    private static final String ARCANE_CHARGE_TAG = "anotherscape.kephri.arcane_charge";
    private static final String ARCANE_POSITION_TAG = "anotherscape.kephri.arcane_position";

    /**
     * Role strings stored on each add under ROLE_TAG; tickAuxiliary dispatches on them and
     * discards any add whose role matches none.
     */
    private static final String ROLE_SOLDIER = "soldier";
    private static final String ROLE_SPITTING = "spitting";
    private static final String ROLE_ARCANE = "arcane";
    private static final String ROLE_AGILE = "agile";
    private static final String ROLE_SWARM = "swarm";

    /**
     * Phases 0 to 2 are shielded, and phase 3 is the unshielded final phase, so the fight goes
     * through three shield breaks.
     */
    static final int SHIELD_COUNT = 3;
    /**
     * Length of each shield transition in ticks, counted down from this value to 1.
     */
    static final int TRANSITION_DURATION = 120;
    /**
     * Ticks between marking a Dung Strike target and resolving the push.
     */
    static final int DUNG_WINDUP_DURATION = 40;
    private static final int SWARMS_PER_TRANSITION = 6;
    /**
     * Horizontal reach around Kephri's bounding box used by raidPlayers; the vertical reach is
     * fixed at 24.
     */
    private static final double ROOM_RADIUS = 58.0;

    // Kephri's encounter room in OSRS coordinates.
    private static final int MIN_ROOM_X = 3535;
    private static final int MAX_ROOM_X = 3563;
    private static final int MIN_ROOM_Y = 5399;
    private static final int MAX_ROOM_Y = 5416;
    /**
     * Offsets from Kephri's position, in blocks on X and Z, where the transition swarms appear,
     * taken in order by swarm index.
     */
    private static final int[][] SWARM_EDGE_OFFSETS = {
            {-30, 24}, {-30, -9}, {0, -12}, {30, -9}, {30, 24}, {0, 30}
    };

    private KephriEncounter() {
    }

    /**
     * Idempotent. The first call seeds phase 0, an initial Dung Strike cooldown of 100 ticks and
     * an empty mud list. Later calls only refresh the name, so calling it again after a reload
     * keeps the current phase.
     */
    public static void configure(OsrsNpcEntity kephri) {
        CompoundTag data = kephri.getPersistentData();
        data.putBoolean(MANAGED_TAG, true);
        if (data.getBoolean(INITIALIZED_TAG)) {
            updateName(kephri, data.getInt(PHASE_TAG));
            return;
        }
        data.putBoolean(INITIALIZED_TAG, true);
        data.putInt(PHASE_TAG, 0);
        data.putInt(DUNG_COOLDOWN_TAG, 100);
        data.putLongArray(DUNG_BLOCKS_TAG, new long[0]);
        updateName(kephri, 0);
    }

    public static boolean manages(OsrsNpcEntity actor) {
        return actor.getPersistentData().getBoolean(MANAGED_TAG);
    }

    public static boolean isAuxiliaryActor(OsrsNpcEntity actor) {
        return actor.getPersistentData().getBoolean(AUXILIARY_TAG);
    }

    /**
     * Keeps the boss alive while a shield is up so the phase change happens in tickKephri instead
     * of a death. For example, at 5 health a 10-damage hit is cut to 4, leaving exactly 1. At 1
     * health or less the hit becomes 0.
     */
    public static float capPhaseDamage(OsrsNpcEntity actor, float amount) {
        if (amount <= 0.0F || !manages(actor)) {
            return amount;
        }
        CompoundTag data = actor.getPersistentData();
        int phase = data.getInt(PHASE_TAG);
        // Damage is uncapped only once the final phase is reached and its transition has finished;
        // during the final transition the cap still applies.
        if (phase >= SHIELD_COUNT && data.getInt(TRANSITION_TICKS_TAG) <= 0) {
            return amount;
        }
        return Math.min(amount, Math.max(0.0F, actor.getHealth() - 1.0F));
    }

    /**
     * Reports true only while a shield transition is counting down.
     */
    public static boolean blocksStandardAttacks(OsrsNpcEntity actor) {
        return manages(actor) && actor.getPersistentData().getInt(TRANSITION_TICKS_TAG) > 0;
    }

    /**
     * Only runs on the server side, and never for dead Kephris or ones flagged as player pets.
     */
    public static void tick(OsrsNpcEntity actor) {
        if (!(actor.level() instanceof ServerLevel level)
                || actor.isDeadOrDying() || actor.isPlayerPet()) {
            return;
        }
        // The add check comes first, so an entity carrying both flags is treated as an add.
        if (isAuxiliaryActor(actor)) {
            tickAuxiliary(level, actor);
        } else if (manages(actor)) {
            tickKephri(level, actor);
        }
    }

    /**
     * A running transition takes the whole tick. Otherwise a shield that is down to 1 health
     * starts the next transition, and only then does the Dung Strike timer advance.
     */
    private static void tickKephri(ServerLevel level, OsrsNpcEntity kephri) {
        CompoundTag data = kephri.getPersistentData();
        // Covers entities that carry the managed flag without having been seeded yet.
        if (!data.getBoolean(INITIALIZED_TAG)) {
            configure(kephri);
        }
        int transitionTicks = data.getInt(TRANSITION_TICKS_TAG);
        if (transitionTicks > 0) {
            tickShieldTransition(level, kephri, data, transitionTicks);
            return;
        }

        int phase = data.getInt(PHASE_TAG);
        // Health reaches 1 only through the cap in capPhaseDamage. Reaching it in phase 2 moves to
        // phase 3, the final phase.
        if (phase < SHIELD_COUNT && kephri.getHealth() <= 1.0F) {
            beginShieldTransition(level, kephri, data, phase + 1);
            return;
        }
        tickDungStrike(level, kephri, data);
    }

    /**
     * Freezes Kephri, making her invulnerable, stopping her AI and clearing her target, for the
     * transition. It cancels any pending Dung Strike windup, spawns the overlords for this break
     * aimed at the nearest raid player (possibly null), and announces the break.
     */
    private static void beginShieldTransition(
            ServerLevel level, OsrsNpcEntity kephri, CompoundTag data, int nextPhase) {
        data.putInt(PHASE_TAG, nextPhase);
        data.putInt(TRANSITION_TICKS_TAG, TRANSITION_DURATION);
        data.putInt(SWARMS_SPAWNED_TAG, 0);
        data.remove(DUNG_WINDUP_TAG);
        data.remove(DUNG_TARGET_TAG);
        // Entering phase 3 arms the party-wide Dung Strike that tickShieldTransition fires during
        // this transition.
        data.putBoolean(FINAL_DUNG_TAG, nextPhase == SHIELD_COUNT);
        kephri.setInvulnerable(true);
        kephri.setNoAi(true);
        kephri.setTarget(null);
        kephri.getNavigation().stop();
        updateName(kephri, nextPhase);

        LivingEntity target = nearestRaidPlayer(level, kephri);
        // The role list comes from KephriEncounterRules, and spawnOverlord ignores any role it has
        // no case for.
        for (String role : overlordsForShieldBreak(nextPhase)) {
            spawnOverlord(level, kephri, role, target);
        }
        announce(level, kephri, nextPhase == SHIELD_COUNT
                ? "Kephri's final shield shatters. Dung Strike targets the whole party!"
                : "Kephri's shield shatters; scarab overlords enter the room.",
                ChatFormatting.GOLD);
        level.playSound(null, kephri.blockPosition(), SoundEvents.TURTLE_EGG_BREAK,
                SoundSource.HOSTILE, 1.4F, 0.55F);
        level.sendParticles(ParticleTypes.POOF, kephri.getX(), kephri.getEyeY(),
                kephri.getZ(), 50, 2.4, 1.6, 2.4, 0.08);
    }

    /**
     * Called once per tick with the remaining count, from 120 down to 1. Swarms spawn on multiples
     * of 16, capped at six: at 112, 96, 80, 64, 48 and 32, with 16 skipped because the cap is
     * reached.
     */
    private static void tickShieldTransition(
            ServerLevel level, OsrsNpcEntity kephri, CompoundTag data, int remaining) {
        kephri.getNavigation().stop();
        kephri.setDeltaMovement(Vec3.ZERO);
        // The spawned count is stored in NBT, so the cap of six holds even across a reload
        // mid-transition.
        if (remaining % 16 == 0 && data.getInt(SWARMS_SPAWNED_TAG) < SWARMS_PER_TRANSITION) {
            int index = data.getInt(SWARMS_SPAWNED_TAG);
            spawnTransitionSwarm(level, kephri, index);
            data.putInt(SWARMS_SPAWNED_TAG, index + 1);
        }
        if (data.getBoolean(FINAL_DUNG_TAG)) {
            // In the final transition every raid player gets a warning on ticks 120, 116, down to
            // 84, which is ten pulses. The strike then hits all of them at 80.
            if (remaining > 80 && remaining % 4 == 0) {
                for (ServerPlayer player : raidPlayers(level, kephri)) {
                    emitDungWarning(level, player);
                }
            } else if (remaining == 80) {
                // Each player is pushed away from Kephri along the cardinal axis of their own
                // offset, starting from where they stand at that moment.
                for (ServerPlayer player : List.copyOf(raidPlayers(level, kephri))) {
                    resolveDungStrike(level, kephri, player, player.blockPosition(),
                            cardinalDirection(player.getX() - kephri.getX(),
                                    player.getZ() - kephri.getZ()));
                }
                // Cleared so the strike fires only once per final transition.
                data.putBoolean(FINAL_DUNG_TAG, false);
            }
        }

        // The last tick ends the transition instead of storing 0, so the final countdown value is
        // never written.
        if (remaining == 1) {
            finishShieldTransition(level, kephri, data);
        } else {
            data.putInt(TRANSITION_TICKS_TAG, remaining - 1);
        }
    }

    /**
     * Lifts invulnerability and no-AI, refills health to the maximum as the new shield (or the
     * true health in phase 3), and retargets the nearest raid player. The first Dung Strike comes
     * 80 ticks later in the final phase and 120 ticks later otherwise.
     */
    private static void finishShieldTransition(
            ServerLevel level, OsrsNpcEntity kephri, CompoundTag data) {
        int phase = data.getInt(PHASE_TAG);
        data.remove(TRANSITION_TICKS_TAG);
        data.remove(SWARMS_SPAWNED_TAG);
        data.remove(FINAL_DUNG_TAG);
        data.putInt(DUNG_COOLDOWN_TAG, phase == SHIELD_COUNT ? 80 : 120);
        kephri.setInvulnerable(false);
        kephri.setNoAi(false);
        kephri.setHealth(kephri.getMaxHealth());
        updateName(kephri, phase);
        LivingEntity target = nearestRaidPlayer(level, kephri);
        if (target != null) {
            kephri.setTarget(target);
        }
        announce(level, kephri, phase == SHIELD_COUNT
                ? "Kephri's true health is exposed. Finish the fight!"
                : "Kephri raises a fresh shield.",
                phase == SHIELD_COUNT ? ChatFormatting.RED : ChatFormatting.YELLOW);
        level.playSound(null, kephri.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE, 1.0F, phase == SHIELD_COUNT ? 0.72F : 1.05F);
    }

    /**
     * Two stages. While a windup is stored, the marked player is shown a warning each tick, and
     * the push resolves when the counter reaches 1. Otherwise the cooldown counts down, and at 0
     * the nearest raid player is marked.
     */
    private static void tickDungStrike(
            ServerLevel level, OsrsNpcEntity kephri, CompoundTag data) {
        int windup = data.getInt(DUNG_WINDUP_TAG);
        // The cooldown does not count down during a windup. After a strike, the full 170 to 230
        // ticks set at marking time still have to pass.
        if (windup > 0) {
            ServerPlayer target = storedTarget(level, data);
            // If the marked player left or died, the strike is dropped and another is tried after
            // 40 ticks.
            if (target == null || !target.isAlive()) {
                clearDungWindup(data);
                data.putInt(DUNG_COOLDOWN_TAG, 40);
                return;
            }
            emitDungWarning(level, target);
            if (windup == 1) {
                // The push starts from the block and direction recorded at marking time, not from
                // where the player stands now.
                BlockPos origin = BlockPos.of(data.getLong(DUNG_TARGET_POS_TAG));
                Direction direction = Direction.from2DDataValue(data.getInt(DUNG_DIRECTION_TAG));
                resolveDungStrike(level, kephri, target, origin, direction);
                clearDungWindup(data);
            } else {
                data.putInt(DUNG_WINDUP_TAG, windup - 1);
            }
            return;
        }

        int cooldown = data.getInt(DUNG_COOLDOWN_TAG);
        if (cooldown > 0) {
            data.putInt(DUNG_COOLDOWN_TAG, cooldown - 1);
            return;
        }
        ServerPlayer target = nearestRaidPlayer(level, kephri);
        // With no eligible player nearby, retries every 20 ticks.
        if (target == null) {
            data.putInt(DUNG_COOLDOWN_TAG, 20);
            return;
        }
        Direction direction = cardinalDirection(target.getX() - kephri.getX(),
                target.getZ() - kephri.getZ());
        data.putString(DUNG_TARGET_TAG, target.getUUID().toString());
        data.putLong(DUNG_TARGET_POS_TAG, target.blockPosition().asLong());
        data.putInt(DUNG_DIRECTION_TAG, direction.get2DDataValue());
        data.putInt(DUNG_WINDUP_TAG, DUNG_WINDUP_DURATION);
        // nextInt(61) yields 0 to 60, so the next strike cooldown is 170 to 230 ticks.
        data.putInt(DUNG_COOLDOWN_TAG, 170 + level.random.nextInt(61));
        target.sendSystemMessage(Component.literal(
                "Kephri marks you for Dung Strike — move away from your team!")
                .withStyle(ChatFormatting.GOLD), true);
        level.playSound(null, target.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK,
                SoundSource.HOSTILE, 0.65F, 1.35F);
    }

    /**
     * Teleports the player to the furthest valid block along the push direction, zeroes their
     * motion, applies Slowness VI for 28 ticks and Weakness for 45, and deals 6 magic damage. The
     * mud trail is laid only if the player actually moved off the origin.
     */
    private static void resolveDungStrike(ServerLevel level, OsrsNpcEntity kephri,
            ServerPlayer target, BlockPos origin, Direction direction) {
        // The result may be the origin itself, in which case the player is put back on the origin
        // block's centre.
        BlockPos safe = findKnockbackDestination(level, target, origin, direction);
        target.teleportTo(level, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5,
                target.getYRot(), target.getXRot());
        target.setDeltaMovement(Vec3.ZERO);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 28, 5, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 45, 0, false, true));
        target.hurt(level.damageSources().magic(), 6.0F);
        if (!safe.equals(origin)) {
            placeDungTrail(level, kephri, origin, direction);
        }
        level.sendParticles(ParticleTypes.POOF, origin.getX() + 0.5, origin.getY() + 1.0,
                origin.getZ() + 0.5, 34, 1.3, 1.0, 1.3, 0.07);
        level.playSound(null, origin, SoundEvents.SLIME_BLOCK_FALL, SoundSource.BLOCKS,
                1.2F, 0.55F);
    }

    /**
     * Walks up to six blocks from the origin and keeps the last good step. For example, if the
     * second block is outside the arena, the result is one block out. If the first step fails, the
     * origin is returned.
     */
    private static BlockPos findKnockbackDestination(
            ServerLevel level, ServerPlayer target, BlockPos origin, Direction direction) {
        BlockPos best = origin;
        for (int distance = 1; distance <= 6; distance++) {
            BlockPos candidate = origin.relative(direction, distance);
            // The walk stops at the first failure, so the player is never moved past a wall, a gap
            // or the arena edge.
            if (!isWithinDungArena(candidate)) {
                break;
            }
            // Shifts the player's box so its horizontal centre sits on the candidate block's
            // centre and its feet sit at the block's base.
            AABB movedBox = target.getBoundingBox().move(
                    candidate.getX() + 0.5 - target.getX(),
                    candidate.getY() - target.getY(),
                    candidate.getZ() + 0.5 - target.getZ());
            // A step is valid only if the moved box is free of collisions and the block below
            // offers a sturdy top face to stand on.
            if (!level.noCollision(target, movedBox)
                    || !level.getBlockState(candidate.below())
                    .isFaceSturdy(level, candidate.below(), Direction.UP)) {
                break;
            }
            best = candidate;
        }
        return best;
    }

    /**
     * Extends the mud list stored on Kephri instead of replacing it, so restoreDung can later
     * revert every strike's mud.
     */
    private static void placeDungTrail(
            ServerLevel level, OsrsNpcEntity kephri, BlockPos origin, Direction direction) {
        List<Long> stored = new ArrayList<>();
        for (long packed : kephri.getPersistentData().getLongArray(DUNG_BLOCKS_TAG)) {
            stored.add(packed);
        }
        // Lateral offsets run along the clockwise side, so the trail is three blocks wide, centred
        // on the push line.
        Direction side = direction.getClockWise();
        // The 3x3 trail covers the origin and the two rows behind it, opposite the push direction.
        // It is two blocks high. Only air becomes mud, so no existing block is ever
        // overwritten.
        for (int forward = -2; forward <= 0; forward++) {
            for (int lateral = -1; lateral <= 1; lateral++) {
                BlockPos foot = origin.relative(direction, forward).relative(side, lateral);
                for (int height = 0; height < 2; height++) {
                    BlockPos position = foot.above(height);
                    if (!isWithinDungArena(position)) {
                        continue;
                    }
                    BlockState existing = level.getBlockState(position);
                    if (!existing.isAir()) {
                        continue;
                    }
                    // Flag 3 notifies neighbours and sends the change to clients. A position is
                    // recorded only if the set succeeded and is not already listed.
                    if (level.setBlock(
                            position, Blocks.PACKED_MUD.defaultBlockState(), 3)
                            && !stored.contains(position.asLong())) {
                        stored.add(position.asLong());
                    }
                }
            }
        }
        long[] blocks = new long[stored.size()];
        for (int index = 0; index < stored.size(); index++) {
            blocks[index] = stored.get(index);
        }
        kephri.getPersistentData().putLongArray(DUNG_BLOCKS_TAG, blocks);
    }

    private static void emitDungWarning(ServerLevel level, ServerPlayer target) {
        level.sendParticles(ParticleTypes.SCULK_SOUL, target.getX(), target.getY() + 2.3,
                target.getZ(), 3, 0.45, 0.25, 0.45, 0.015);
        level.sendParticles(ParticleTypes.COMPOSTER, target.getX(), target.getY() + 0.15,
                target.getZ(), 2, 0.7, 0.05, 0.7, 0.0);
    }

    /**
     * Clears every windup key so the next tick goes back to cooldown handling.
     */
    private static void clearDungWindup(CompoundTag data) {
        data.remove(DUNG_WINDUP_TAG);
        data.remove(DUNG_TARGET_TAG);
        data.remove(DUNG_TARGET_POS_TAG);
        data.remove(DUNG_DIRECTION_TAG);
    }

    /**
     * The index wraps over the offset table, and each swarm is sent walking toward Kephri
     * immediately.
     */
    private static void spawnTransitionSwarm(
            ServerLevel level, OsrsNpcEntity kephri, int index) {
        int[] offset = SWARM_EDGE_OFFSETS[Math.floorMod(
                index, SWARM_EDGE_OFFSETS.length)];
        OsrsNpcEntity swarm = spawnAuxiliary(level, kephri,
                OsrsGeneratedContent.TOA_SCARAB_SWARM.get(), offset[0], offset[1],
                "Scarab Swarm", 8.0F, ROLE_SWARM, null, false);
        if (swarm != null) {
            swarm.getNavigation().moveTo(kephri, 0.48);
        }
    }

    /**
     * Overlords spawn at fixed offsets around Kephri, and only the arcane scarab spawns with its
     * AI disabled.
     */
    private static void spawnOverlord(
            ServerLevel level, OsrsNpcEntity kephri, String role, LivingEntity target) {
        switch (role) {
            case ROLE_SOLDIER -> spawnAuxiliary(level, kephri,
                    OsrsGeneratedContent.SOLDIER_SCARAB.get(), -30.0, 12.0,
                    "Soldier Scarab", 90.0F, role, target, false);
            case ROLE_SPITTING -> spawnAuxiliary(level, kephri,
                    OsrsGeneratedContent.SPITTING_SCARAB.get(), 24.0, 18.0,
                    "Spitting Scarab", 80.0F, role, target, false);
            case ROLE_ARCANE -> spawnAuxiliary(level, kephri,
                    OsrsGeneratedContent.ARCANE_SCARAB.get(), 30.0, 12.0,
                    "Arcane Scarab", 90.0F, role, target, true);
            // Any other role name spawns nothing here.
            default -> {
            }
        }
    }

    /**
     * Creates an add at Kephri's height, offset from her position, facing opposite her yaw. Its
     * health is scaled by party size, and it is tagged with its owner, its role and the raid tags
     * copied from Kephri. Returns null if the entity type could not be created.
     */
    private static OsrsNpcEntity spawnAuxiliary(
            ServerLevel level, OsrsNpcEntity owner, EntityType<OsrsNpcEntity> type,
            double offsetX, double offsetZ, String name, float soloHealth,
            String role, LivingEntity target, boolean noAi) {
        OsrsNpcEntity actor = type.create(level);
        if (actor == null) {
            return null;
        }
        double x = owner.getX() + offsetX;
        double z = owner.getZ() + offsetZ;
        actor.moveTo(x, owner.getY(), z, owner.getYRot() + 180.0F, 0.0F);
        actor.finalizeSpawn(level, level.getCurrentDifficultyAt(
                BlockPos.containing(x, owner.getY(), z)), MobSpawnType.EVENT, null);
        // Party size is counted when the add spawns, with at least 1.
        float health = scaledHealth(soloHealth, Math.max(1, raidPlayers(level, owner).size()));
        // The max-health base is raised before setHealth, because LivingEntity.setHealth clamps to
        // the current maximum.
        AttributeInstance maximum = actor.getAttribute(Attributes.MAX_HEALTH);
        if (maximum != null) {
            maximum.setBaseValue(health);
        }
        actor.setHealth(health);
        actor.setCustomName(Component.literal(name));
        actor.setCustomNameVisible(true);
        actor.setPersistenceRequired();
        actor.setNoAi(noAi);
        actor.setTarget(target);

        // The owner UUID links this add to tickAuxiliary's lookup and to cleanup's ownership
        // check.
        CompoundTag data = actor.getPersistentData();
        data.putBoolean(AUXILIARY_TAG, true);
        data.putBoolean("anotherscapeCacheNativeEncounter", true);
        data.putString(OWNER_TAG, owner.getUUID().toString());
        data.putString(ROLE_TAG, role);
        data.putString("anotherscapeRaidId",
                owner.getPersistentData().getString("anotherscapeRaidId"));
        data.putInt("anotherscapeRaidOriginX",
                owner.getPersistentData().getInt("anotherscapeRaidOriginX"));
        data.putInt("anotherscapeRaidOriginY",
                owner.getPersistentData().getInt("anotherscapeRaidOriginY"));
        data.putInt("anotherscapeRaidOriginZ",
                owner.getPersistentData().getInt("anotherscapeRaidOriginZ"));
        // The raid bounds on adds are fixed sizes rather than copied from Kephri.
        data.putInt("anotherscapeRaidRadiusX", 96);
        data.putInt("anotherscapeRaidRadiusZ", 96);
        data.putInt("anotherscapeRaidHeight", 64);
        if (ROLE_SOLDIER.equals(role)) {
            data.putInt(SOLDIER_SWARM_COOLDOWN_TAG, 80);
        } else if (ROLE_ARCANE.equals(role)) {
            data.putInt(ARCANE_CHARGE_TAG, 120);
        }
        // Added to the world last, so its first tick already sees every tag.
        level.addFreshEntity(actor);
        return actor;
    }

    /**
     * Discards the add if its owner cannot be found in this level, is dead, or is no longer a
     * managed Kephri. Adds therefore never outlive their boss.
     */
    private static void tickAuxiliary(ServerLevel level, OsrsNpcEntity actor) {
        OsrsNpcEntity owner = owner(level, actor);
        if (owner == null || !owner.isAlive() || !manages(owner)) {
            actor.discard();
            return;
        }
        String role = actor.getPersistentData().getString(ROLE_TAG);
        switch (role) {
            case ROLE_SWARM -> tickSwarm(level, actor, owner);
            case ROLE_SOLDIER -> tickSoldier(level, actor, owner);
            case ROLE_ARCANE -> tickArcane(level, actor, owner);
            case ROLE_SPITTING, ROLE_AGILE -> ensureTarget(level, actor, owner);
            default -> actor.discard();
        }
    }

    /**
     * Swarms ignore players and keep walking to Kephri. Within a squared distance of 8, about 2.8
     * blocks, one swarm heals her once and is removed.
     */
    private static void tickSwarm(
            ServerLevel level, OsrsNpcEntity swarm, OsrsNpcEntity kephri) {
        swarm.setTarget(null);
        swarm.getNavigation().moveTo(kephri, 0.48);
        if (swarm.distanceToSqr(kephri) > 8.0) {
            return;
        }
        // Heals 4% of max health, with a minimum of 1. For example, at 200 max health it heals 8.
        float heal = Math.max(1.0F, kephri.getMaxHealth() * 0.04F);
        kephri.heal(heal);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, kephri.getX(), kephri.getEyeY(),
                kephri.getZ(), 12, 1.1, 0.8, 1.1, 0.05);
        level.playSound(null, kephri.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.HOSTILE, 0.65F, 0.7F);
        swarm.discard();
    }

    /**
     * Soldiers keep a player target and, after an initial 80 ticks and then every 100 ticks, spawn
     * a swarm that walks to Kephri to heal her.
     */
    private static void tickSoldier(
            ServerLevel level, OsrsNpcEntity soldier, OsrsNpcEntity kephri) {
        ensureTarget(level, soldier, kephri);
        CompoundTag data = soldier.getPersistentData();
        int cooldown = data.getInt(SOLDIER_SWARM_COOLDOWN_TAG);
        if (cooldown > 0) {
            data.putInt(SOLDIER_SWARM_COOLDOWN_TAG, cooldown - 1);
            return;
        }
        // The offset is taken relative to Kephri because spawnAuxiliary adds her position back,
        // which places the swarm 2 blocks from the soldier at a random angle.
        double angle = level.random.nextDouble() * Math.PI * 2.0;
        OsrsNpcEntity swarm = spawnAuxiliary(level, kephri,
                OsrsGeneratedContent.TOA_SCARAB_SWARM.get(),
                soldier.getX() - kephri.getX() + Math.cos(angle) * 2.0,
                soldier.getZ() - kephri.getZ() + Math.sin(angle) * 2.0,
                "Scarab Swarm", 8.0F, ROLE_SWARM, null, false);
        if (swarm != null) {
            swarm.getNavigation().moveTo(kephri, 0.48);
        }
        data.putInt(SOLDIER_SWARM_COOLDOWN_TAG, 100);
        level.playSound(null, soldier.blockPosition(), SoundEvents.SILVERFISH_AMBIENT,
                SoundSource.HOSTILE, 0.85F, 0.65F);
    }

    /**
     * Charge starts at 120 and falls by one per tick. At 0 the scarab damages raid players within
     * 14 blocks, jumps to its next post and recharges to 120.
     */
    private static void tickArcane(
            ServerLevel level, OsrsNpcEntity arcane, OsrsNpcEntity kephri) {
        CompoundTag data = arcane.getPersistentData();
        int charge = data.getInt(ARCANE_CHARGE_TAG);
        if (charge <= 0) {
            for (ServerPlayer player : raidPlayers(level, kephri)) {
                if (player.distanceToSqr(arcane) <= 14.0 * 14.0) {
                    // Each player in range takes 18 magic damage and gets 80 ticks of Weakness.
                    player.hurt(level.damageSources().magic(), 18.0F);
                    player.addEffect(new MobEffectInstance(
                            MobEffects.WEAKNESS, 80, 0));
                }
            }
            level.sendParticles(ParticleTypes.EXPLOSION, arcane.getX(), arcane.getEyeY(),
                    arcane.getZ(), 10, 2.2, 1.0, 2.2, 0.05);
            level.playSound(null, arcane.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.1F, 1.35F);
            moveArcaneToNextPosition(arcane, kephri);
            data.putInt(ARCANE_CHARGE_TAG, 120);
            return;
        }
        if (charge % 5 == 0) {
            // The particle spread shrinks as the charge runs down. At charge 110 the spread is
            // 2.0; from 8 downward it stays at the 0.15 floor.
            double spread = Math.max(0.15, charge / 55.0);
            level.sendParticles(ParticleTypes.ENCHANT, arcane.getX(), arcane.getEyeY(),
                    arcane.getZ(), 5, spread, 0.7, spread, 0.02);
        }
        // The warning goes out 40 ticks before the discharge.
        if (charge == 40) {
            announce(level, kephri, "The Arcane Scarab is about to discharge — get away!",
                    ChatFormatting.LIGHT_PURPLE);
        }
        data.putInt(ARCANE_CHARGE_TAG, charge - 1);
    }

    /**
     * Cycles through four posts around Kephri. A missing position tag reads as 0, which matches
     * the spawn offset, so the first discharge moves the scarab to index 1.
     */
    private static void moveArcaneToNextPosition(
            OsrsNpcEntity arcane, OsrsNpcEntity kephri) {
        int next = Math.floorMod(arcane.getPersistentData().getInt(ARCANE_POSITION_TAG) + 1, 4);
        int[][] offsets = {{30, 12}, {24, -9}, {-24, -9}, {-30, 12}};
        arcane.getPersistentData().putInt(ARCANE_POSITION_TAG, next);
        arcane.moveTo(kephri.getX() + offsets[next][0], kephri.getY(),
                kephri.getZ() + offsets[next][1], kephri.getYRot() + 180.0F, 0.0F);
    }

    /**
     * Replaces the target only when it is missing or dead, so a living target is kept even if
     * another player is closer.
     */
    private static void ensureTarget(
            ServerLevel level, OsrsNpcEntity actor, OsrsNpcEntity owner) {
        if (actor.getTarget() == null || !actor.getTarget().isAlive()) {
            LivingEntity target = nearestRaidPlayer(level, owner);
            if (target != null) {
                actor.setTarget(target);
            }
        }
    }

    /**
     * Looks the owner up by UUID in this level only. An empty or malformed UUID string throws
     * IllegalArgumentException, which is caught and gives null.
     */
    private static OsrsNpcEntity owner(ServerLevel level, OsrsNpcEntity actor) {
        try {
            Entity entity = level.getEntity(UUID.fromString(
                    actor.getPersistentData().getString(OWNER_TAG)));
            return entity instanceof OsrsNpcEntity npc ? npc : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Resolves the marked Dung Strike player the same way, returning null if the stored UUID is
     * absent or malformed.
     */
    private static ServerPlayer storedTarget(ServerLevel level, CompoundTag data) {
        try {
            Player player = level.getPlayerByUUID(UUID.fromString(data.getString(DUNG_TARGET_TAG)));
            return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ServerPlayer nearestRaidPlayer(
            ServerLevel level, OsrsNpcEntity kephri) {
        return raidPlayers(level, kephri).stream()
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(kephri)))
                .orElse(null);
    }

    /**
     * Eligible players are those inside the room-sized box around Kephri who pass
     * NpcCombatTargeting.canAttack and are assigned to the Tombs of Amascut raid. This set drives
     * targeting, strikes, announcements and add health scaling.
     */
    private static List<ServerPlayer> raidPlayers(
            ServerLevel level, OsrsNpcEntity kephri) {
        return level.getEntitiesOfClass(ServerPlayer.class,
                kephri.getBoundingBox().inflate(ROOM_RADIUS, 24.0, ROOM_RADIUS),
                player -> NpcCombatTargeting.canAttack(player)
                        && RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT));
    }

    private static void announce(ServerLevel level, OsrsNpcEntity kephri,
            String message, ChatFormatting color) {
        for (ServerPlayer player : raidPlayers(level, kephri)) {
            player.sendSystemMessage(Component.literal(message)
                    .withStyle(color, ChatFormatting.BOLD));
        }
    }

    /**
     * Phases 0 to 2 show the shield number, so phase 1 reads "Shield 2/3", and phase 3 shows True
     * Health.
     */
    private static void updateName(OsrsNpcEntity kephri, int phase) {
        String suffix = phase < SHIELD_COUNT
                ? " — Shield " + (phase + 1) + "/" + SHIELD_COUNT
                : " — True Health";
        kephri.setCustomName(Component.literal("Kephri" + suffix));
        kephri.setCustomNameVisible(true);
    }

    /**
     * Maps the direction chosen by KephriEncounterRules onto Minecraft's Direction.
     */
    static Direction cardinalDirection(double deltaX, double deltaZ) {
        return switch (KephriEncounterRules.dungDirection(deltaX, deltaZ)) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
        };
    }

    /**
     * Block Z is converted to the OSRS Y axis before the arena check.
     */
    static boolean isWithinDungArena(BlockPos position) {
        int osrsX = OsrsMapData.osrsX(position.getX());
        int osrsY = OsrsMapData.osrsY(position.getZ());
        return KephriEncounterRules.isWithinDungArena(osrsX, osrsY);
    }

    static String[] overlordsForShieldBreak(int completedShields) {
        return KephriEncounterRules.overlordsForShieldBreak(completedShields);
    }

    /**
     * The 2nd and 3rd players each add 0.9 times solo health, later players add 0.6 each, and the
     * party is capped at 8. For example, 5 players give 1 + 1.8 + 1.2 = 4.0, so a 90-health solo
     * value becomes 360.
     */
    private static float scaledHealth(float soloHealth, int partySize) {
        int players = Math.max(1, Math.min(8, partySize));
        int firstAdditions = Math.min(2, players - 1);
        int laterAdditions = Math.max(0, players - 3);
        return soloHealth * (1.0F + firstAdditions * 0.9F + laterAdditions * 0.6F);
    }

    /**
     * Reverts this Kephri's mud and discards every add that names her as owner within 70 blocks
     * horizontally and 32 vertically.
     */
    public static void cleanup(OsrsNpcEntity kephri) {
        if (!(kephri.level() instanceof ServerLevel level) || !manages(kephri)) {
            return;
        }
        restoreDung(level, kephri.getPersistentData());
        level.getEntitiesOfClass(OsrsNpcEntity.class,
                kephri.getBoundingBox().inflate(70.0, 32.0, 70.0),
                actor -> isOwnedBy(actor, kephri)).forEach(Entity::discard);
    }

    /**
     * Covers the fixed Kephri room, padded by 24 blocks, regardless of which bosses are loaded. It
     * reverts mud for every managed Kephri found and then discards all adds, but leaves the bosses
     * themselves in place.
     */
    public static void cleanupLevel(ServerLevel level) {
        // The AABB constructor orders each pair of corners itself. The +1 on each maximum reaches
        // one tile past it, so the far edge tiles fall inside the box.
        AABB room = new AABB(OsrsMapData.minecraftX(MIN_ROOM_X), -128.0,
                OsrsMapData.minecraftZ(MAX_ROOM_Y + 1),
                OsrsMapData.minecraftX(MAX_ROOM_X + 1), 256.0,
                OsrsMapData.minecraftZ(MIN_ROOM_Y));
        List<OsrsNpcEntity> actors = level.getEntitiesOfClass(OsrsNpcEntity.class,
                room.inflate(24.0), candidate -> manages(candidate)
                        || isAuxiliaryActor(candidate));
        for (OsrsNpcEntity actor : actors) {
            if (manages(actor)) {
                restoreDung(level, actor.getPersistentData());
            }
        }
        for (OsrsNpcEntity actor : actors) {
            if (isAuxiliaryActor(actor)) {
                actor.discard();
            }
        }
    }

    /**
     * Only positions that are still packed mud are turned back to air, so blocks changed since
     * then are left alone. The list is emptied afterwards, so a second call does nothing.
     */
    private static void restoreDung(ServerLevel level, CompoundTag data) {
        for (long packed : data.getLongArray(DUNG_BLOCKS_TAG)) {
            BlockPos position = BlockPos.of(packed);
            if (level.getBlockState(position).is(Blocks.PACKED_MUD)) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        data.putLongArray(DUNG_BLOCKS_TAG, new long[0]);
    }

    /**
     * True only for adds whose stored owner UUID string equals this Kephri's UUID.
     */
    private static boolean isOwnedBy(OsrsNpcEntity actor, OsrsNpcEntity owner) {
        return isAuxiliaryActor(actor)
                && owner.getUUID().toString().equals(
                        actor.getPersistentData().getString(OWNER_TAG));
    }
}
