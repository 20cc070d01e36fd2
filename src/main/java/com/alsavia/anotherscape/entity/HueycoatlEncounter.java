/*
 * Runs the Hueycoatl tail-slam cycle on the server. Each boss tick advances a 400-tick counter
 * kept in the boss's persistent data, keeps one tail entity linked to the boss, and at a fixed
 * point launches a ground shockwave that sweeps across the arena from the tail's side. The tail is
 * a separate frozen NPC that stores its owner's UUID and removes itself once that owner is gone.
 * The boss in turn stores the tail's UUID, the current side and the cycle and wave counters. Wave
 * position and hit tests come from HueycoatlWaveRules, arena bounds come from tile coordinates
 * converted by OsrsMapData, and players remember the last wave that hit them so one wave damages
 * them at most once.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.List;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class HueycoatlEncounter {
    static final int WEST = HueycoatlWaveRules.WEST;
    static final int EAST = HueycoatlWaveRules.EAST;
    /**
     * Length of one full tail cycle: the counter runs 0..399, and reaching 400 swaps sides and
     * spawns a fresh tail.
     */
    static final int CYCLE_TICKS = 400;
    /**
     * Cycle tick at which the shockwave starts; with 48 travel ticks it is drawn on cycles 80 to
     * 127 and cleared on cycle 128.
     */
    static final int WAVE_START_TICK = 80;
    static final int WAVE_TRAVEL_TICKS = HueycoatlWaveRules.TRAVEL_TICKS;
    static final double WAVE_HIT_HALF_WIDTH = HueycoatlWaveRules.HIT_HALF_WIDTH;

    /**
     * Persistent-data keys: the first six, through TAIL_UUID_TAG, are stored on the boss,
     * TAIL_OWNER_TAG and TAIL_SIDE_TAG on the tail, and LAST_WAVE_HIT_TAG on each player.
     */
    private static final String INITIALIZED_TAG = "anotherscape.huey_tail_initialized";
    private static final String SIDE_TAG = "anotherscape.huey_tail_side";
    private static final String CYCLE_TAG = "anotherscape.huey_tail_cycle";
    private static final String WAVE_TICK_TAG = "anotherscape.huey_wave_tick";
    private static final String WAVE_SERIAL_TAG = "anotherscape.huey_wave_serial";
    private static final String TAIL_UUID_TAG = "anotherscape.huey_tail_uuid";
    private static final String TAIL_OWNER_TAG = "anotherscape.huey_tail_owner";
    private static final String TAIL_SIDE_TAG = "anotherscape.huey_tail_actor_side";
    private static final String LAST_WAVE_HIT_TAG = "anotherscape.huey_last_wave_hit";

    /**
     * A respawned tail replays the slam only while the cycle is still within these first 211
     * ticks.
     */
    private static final int TAIL_SLAM_ANIMATION_TICKS = 211;
    private static final int TAIL_DISAPPEAR_TICKS = 61;
    /**
     * The disappear animation starts when the cycle moves to 339, so its 61 ticks end exactly at
     * 400, when the tail is discarded and replaced.
     */
    private static final int TAIL_DISAPPEAR_AT = 339;
    private static final float WAVE_DAMAGE = 20.0F;
    private static final double WAVE_KNOCKBACK = 1.1D;

    /**
     * Tile coordinates converted to world positions by OsrsMapTraversal and OsrsMapData: the tail
     * spots anchor a 5x5 object, and the wave values bound the sweep and the particle rows.
     */
    private static final int WEST_TAIL_X = 1498;
    private static final int EAST_TAIL_X = 1523;
    private static final int TAIL_Y = 3280;
    private static final int TAIL_SIZE = 5;
    private static final int WAVE_WEST_X = 1502;
    private static final int WAVE_EAST_X = 1521;
    private static final int WAVE_SOUTH_Y = 3274;
    private static final int WAVE_NORTH_Y = 3287;

    private HueycoatlEncounter() {}

    /**
     * Matches on the registry key rather than the class, since the boss and its tails are both
     * OsrsNpcEntity.
     */
    static boolean isTail(OsrsNpcEntity npc) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && "hueycoatl_tail".equals(key.getPath());
    }

    /**
     * Per-tick tail upkeep. A tail with no owner tag, or whose owner is not a living OsrsNpcEntity
     * in this level (an unloaded owner included), is discarded. Otherwise its frozen,
     * invulnerable, non-colliding state is re-applied each tick so nothing moves it or gives it a
     * target.
     */
    static void tickTail(OsrsNpcEntity tail) {
        if (!(tail.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag state = tail.getPersistentData();
        if (!state.hasUUID(TAIL_OWNER_TAG)) {
            tail.discard();
            return;
        }
        Entity owner = level.getEntity(state.getUUID(TAIL_OWNER_TAG));
        if (!(owner instanceof OsrsNpcEntity boss) || boss.isDeadOrDying() || !boss.isAlive()) {
            tail.discard();
            return;
        }
        tail.setNoAi(true);
        tail.setNoGravity(true);
        tail.setInvulnerable(true);
        tail.noPhysics = true;
        tail.setTarget(null);
        tail.getNavigation().stop();
        tail.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Per-tick boss driver. Nothing starts until the boss first has a living target. After that a
     * missing tail is respawned even out of combat, but the cycle and wave advance only while
     * fighting, so the counter pauses when the target is lost.
     */
    static void tick(OsrsNpcEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag state = boss.getPersistentData();
        LivingEntity target = boss.getTarget();
        boolean fighting = target != null && target.isAlive();
        if (!state.getBoolean(INITIALIZED_TAG)) {
            if (!fighting) {
                return;
            }
            // The first engagement begins on the west side at cycle 0 with a slamming tail.
            state.putBoolean(INITIALIZED_TAG, true);
            state.putInt(SIDE_TAG, WEST);
            state.putInt(CYCLE_TAG, 0);
            spawnTail(level, boss, WEST, true);
        } else if (findTail(level, boss, state) == null) {
            // The stored cycle is clamped to 0..399 so an out-of-range value cannot skip the wrap
            // check; a stored 500 is read as 399. A tail respawned after cycle 211 appears without
            // replaying the slam.
            int cycle = Mth.clamp(state.getInt(CYCLE_TAG), 0, CYCLE_TICKS - 1);
            spawnTail(level, boss, state.getInt(SIDE_TAG), cycle <= TAIL_SLAM_ANIMATION_TICKS);
        }
        if (!fighting) {
            return;
        }

        int cycle = Mth.clamp(state.getInt(CYCLE_TAG), 0, CYCLE_TICKS - 1);
        // beginWave runs before tickWave because it sets the wave tick to 0, so the first front is
        // drawn and tested on this same tick.
        if (cycle == WAVE_START_TICK) {
            beginWave(level, boss, state);
        }
        if (state.contains(WAVE_TICK_TAG)) {
            tickWave(level, boss, state);
        }
        int nextCycle = cycle + 1;
        OsrsNpcEntity tail = findTail(level, boss, state);
        // The test uses the next cycle, so the animation starts on the tick the counter becomes
        // 339.
        if (nextCycle == TAIL_DISAPPEAR_AT && tail != null) {
            tail.triggerBossAnimation("disappear", TAIL_DISAPPEAR_TICKS);
        }
        // At the wrap the old tail is removed and its UUID cleared before spawning, so findTail
        // cannot return the discarded tail. The new tail appears on the opposite side, e.g. WEST
        // becomes EAST.
        if (nextCycle >= CYCLE_TICKS) {
            if (tail != null) {
                tail.discard();
            }
            int nextSide = nextSide(state.getInt(SIDE_TAG));
            state.putInt(SIDE_TAG, nextSide);
            state.putInt(CYCLE_TAG, 0);
            state.remove(TAIL_UUID_TAG);
            spawnTail(level, boss, nextSide, true);
        } else {
            state.putInt(CYCLE_TAG, nextCycle);
        }
    }

    private static void beginWave(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        // A per-boss serial numbers each wave; joined with the boss UUID it forms the signature
        // players keep so one wave cannot hit them twice.
        int serial = state.getInt(WAVE_SERIAL_TAG) + 1;
        state.putInt(WAVE_SERIAL_TAG, serial);
        state.putInt(WAVE_TICK_TAG, 0);
        int side = normalizedSide(state.getInt(SIDE_TAG));
        // The sound plays where the front starts, at the tail's end of the sweep.
        double startX = waveFrontX(side, 0, waveWestX(), waveEastX());
        level.playSound(null, startX, boss.getY(), waveCenterZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.35F, 0.62F);
        for (ServerPlayer player : playersInArena(level, boss)) {
            player.displayClientMessage(Component.literal("Hueycoatl's tail slams down - jump over the shockwave!"), true);
        }
    }

    private static void tickWave(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        // Once 48 ticks (0..47) have run, the wave tick key is removed, and that is what stops
        // tick from calling here.
        int waveTick = state.getInt(WAVE_TICK_TAG);
        if (waveTick >= WAVE_TRAVEL_TICKS) {
            state.remove(WAVE_TICK_TAG);
            return;
        }
        int side = normalizedSide(state.getInt(SIDE_TAG));
        double frontX = waveFrontX(side, waveTick, waveWestX(), waveEastX());
        renderWave(level, boss, frontX);
        String signature = boss.getUUID() + ":" + state.getInt(WAVE_SERIAL_TAG);
        for (ServerPlayer player : playersInArena(level, boss)) {
            if (player.isCreative() || player.isSpectator()) {
                continue;
            }
            // A grounded player within 1.35 blocks of the front on X is hit once per wave. The
            // stored signature blocks repeat hits on later ticks while the front is still near
            // them, and being airborne avoids the hit.
            if (waveHits(player.getX(), frontX, player.onGround())
                    && !signature.equals(player.getPersistentData().getString(LAST_WAVE_HIT_TAG))) {
                player.getPersistentData().putString(LAST_WAVE_HIT_TAG, signature);
                player.hurt(level.damageSources().mobAttack(boss), WAVE_DAMAGE);
                // knockback pushes away from the given vector, so passing -direction sends the
                // player the way the wave travels: east for a west-side wave, west for an
                // east-side one.
                double direction = side == WEST ? 1.0D : -1.0D;
                player.knockback(WAVE_KNOCKBACK, -direction, 0.0D);
            }
        }
        state.putInt(WAVE_TICK_TAG, waveTick + 1);
    }

    private static void renderWave(ServerLevel level, OsrsNpcEntity boss, double frontX) {
        double minZ = waveMinZ();
        double maxZ = waveMaxZ();
        int baselineY = Mth.floor(boss.getY());
        // Particles are laid in rows every 1.8 blocks along Z across the arena, at the front's X.
        for (double z = minZ; z <= maxZ; z += 1.8D) {
            int sampledY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(frontX), Mth.floor(z));
            // The heightmap is used only within 4 blocks of the boss's floor. A sample further
            // off, such as a roof or a drop, falls back to the boss's Y so the wave stays on the
            // arena floor.
            int floorY = Math.abs(sampledY - baselineY) <= 4 ? sampledY : baselineY;
            level.sendParticles(ParticleTypes.DUST_PLUME, frontX, floorY + 0.18D, z, 3, 0.42D, 0.08D, 0.42D, 0.035D);
            level.sendParticles(ParticleTypes.POOF, frontX, floorY + 0.42D, z, 1, 0.28D, 0.18D, 0.28D, 0.025D);
        }
    }

    private static List<ServerPlayer> playersInArena(ServerLevel level, OsrsNpcEntity boss) {
        // The arena box is the wave X and Z bounds padded by 2 blocks, from 5 below to 8 above the
        // boss's Y. Only living players inside it get the message or can be hit.
        AABB arena = new AABB(waveWestX() - 2.0D, boss.getY() - 5.0D, waveMinZ() - 2.0D,
                waveEastX() + 2.0D, boss.getY() + 8.0D, waveMaxZ() + 2.0D);
        return level.getEntitiesOfClass(ServerPlayer.class, arena, player -> player.isAlive());
    }

    /**
     * Creates and registers one tail on the given side, writing the tail UUID on the boss only
     * after addFreshEntity succeeds. On failure it returns null, the next boss tick finds no tail,
     * and the spawn is tried again.
     */
    private static OsrsNpcEntity spawnTail(ServerLevel level, OsrsNpcEntity boss, int requestedSide, boolean slam) {
        int side = normalizedSide(requestedSide);
        Vec3 cacheOrigin = OsrsMapTraversal.prepareObjectOrigin(level, side == WEST ? WEST_TAIL_X : EAST_TAIL_X,
                TAIL_Y, 0, TAIL_SIZE, TAIL_SIZE, side);
        // Yaw -90 faces the west tail toward +X, and 90 faces the east tail toward -X.
        float yaw = side == WEST ? -90.0F : 90.0F;
        OsrsNpcEntity tail = OsrsGeneratedContent.HUEYCOATL_TAIL.get().create(level);
        if (tail == null) {
            return null;
        }
        // Y comes from the boss rather than the origin, so the tail stands on the boss's floor.
        tail.moveTo(cacheOrigin.x, boss.getY(), cacheOrigin.z, yaw, 0.0F);
        tail.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(cacheOrigin.x,
                boss.getY(), cacheOrigin.z)), MobSpawnType.EVENT, null);
        tail.setYRot(yaw);
        tail.setYBodyRot(yaw);
        tail.setYHeadRot(yaw);
        tail.setPersistenceRequired();
        tail.setNoAi(true);
        tail.setNoGravity(true);
        tail.setInvulnerable(true);
        tail.setSilent(true);
        tail.noPhysics = true;
        tail.getPersistentData().putUUID(TAIL_OWNER_TAG, boss.getUUID());
        tail.getPersistentData().putInt(TAIL_SIDE_TAG, side);
        if (!level.addFreshEntity(tail)) {
            return null;
        }
        boss.getPersistentData().putUUID(TAIL_UUID_TAG, tail.getUUID());
        if (slam) {
            tail.triggerBossAnimation("slam", TAIL_SLAM_ANIMATION_TICKS);
            level.playSound(null, tail.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK,
                    SoundSource.HOSTILE, 1.1F, 0.72F);
        }
        return tail;
    }

    /**
     * The fast path resolves the stored UUID. Otherwise it scans 110 blocks around the boss for
     * living tails it owns, relinks to the first one returned and discards the rest, so at most
     * one owned tail remains in that range.
     */
    private static OsrsNpcEntity findTail(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        if (state.hasUUID(TAIL_UUID_TAG)) {
            Entity candidate = level.getEntity(state.getUUID(TAIL_UUID_TAG));
            if (candidate instanceof OsrsNpcEntity npc && npc.isAlive() && isOwnedTail(npc, boss)) {
                return npc;
            }
        }
        List<OsrsNpcEntity> tails = level.getEntitiesOfClass(OsrsNpcEntity.class, boss.getBoundingBox().inflate(110.0D),
                candidate -> candidate.isAlive() && isOwnedTail(candidate, boss));
        OsrsNpcEntity linked = null;
        for (OsrsNpcEntity candidate : tails) {
            if (linked == null) {
                linked = candidate;
                state.putUUID(TAIL_UUID_TAG, candidate.getUUID());
            } else if (candidate != linked) {
                candidate.discard();
            }
        }
        return linked;
    }

    /**
     * Needs both the tail registry key and a matching owner UUID, so tails belonging to another
     * boss are never linked or discarded by findTail.
     */
    private static boolean isOwnedTail(OsrsNpcEntity candidate, OsrsNpcEntity boss) {
        CompoundTag state = candidate.getPersistentData();
        return isTail(candidate) && state.hasUUID(TAIL_OWNER_TAG)
                && boss.getUUID().equals(state.getUUID(TAIL_OWNER_TAG));
    }

    /**
     * Thin wrappers that expose HueycoatlWaveRules through this class.
     */
    static int nextSide(int side) {
        return HueycoatlWaveRules.nextSide(side);
    }

    static double waveFrontX(int side, int waveTick, double westX, double eastX) {
        return HueycoatlWaveRules.frontX(side, waveTick, westX, eastX);
    }

    static boolean waveHits(double playerX, double frontX, boolean grounded) {
        return HueycoatlWaveRules.hits(playerX, frontX, grounded);
    }

    private static int normalizedSide(int side) {
        return HueycoatlWaveRules.normalizedSide(side);
    }

    /**
     * The wave's X bounds are the centres of the converted tiles.
     */
    private static double waveWestX() {
        return OsrsMapData.minecraftCenterX(WAVE_WEST_X);
    }

    private static double waveEastX() {
        return OsrsMapData.minecraftCenterX(WAVE_EAST_X);
    }

    /**
     * Taking the min and max keeps the Z bounds ordered whichever way the tile-to-world conversion
     * maps north.
     */
    private static double waveMinZ() {
        return Math.min(OsrsMapData.minecraftCenterZ(WAVE_SOUTH_Y), OsrsMapData.minecraftCenterZ(WAVE_NORTH_Y));
    }

    private static double waveMaxZ() {
        return Math.max(OsrsMapData.minecraftCenterZ(WAVE_SOUTH_Y), OsrsMapData.minecraftCenterZ(WAVE_NORTH_Y));
    }

    private static double waveCenterZ() {
        return (waveMinZ() + waveMaxZ()) * 0.5D;
    }
}
