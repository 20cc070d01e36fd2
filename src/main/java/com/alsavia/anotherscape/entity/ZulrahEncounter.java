/*
 * Runs the Zulrah boss fight as a per-tick state machine whose whole state lives in one NBT
 * compound in the boss's persistent data, so it survives chunk reloads. The boss calls tick each
 * tick. The first tick picks a home and water anchor and a random rotation. Later ticks pin the
 * boss to its anchor, pick a target, and step through the current phase's action string. When a
 * phase's actions run out, a 36-tick dive starts. Halfway through the dive, advance moves the boss
 * to the next phase's fixed tile and form, and after the last phase it loops into a fresh random
 * rotation marked as a repeat.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Green/red/blue Zulrah encounter: phase rotations, dives and attacks. */
public final class ZulrahEncounter {
    /**
     * Equals exactly 1.5, so the float inequality in tick only rewrites the arena scale when
     * something else changed it.
     */
    private static final float ENCOUNTER_SCALE = 4.5F / 3.0F;
    private static final String ROOT = "anotherscape.zulrah.";
    /**
     * One compound holds every encounter key below, so removing it resets the whole fight at once.
     */
    private static final String STATE = ROOT + "state";
    private static final String ANCHOR = "anchor";
    private static final String ROTATION = "rotation";
    private static final String PHASE = "phase";
    private static final String DIVE = "dive";

    private ZulrahEncounter() {
    }

    /** A respawned instance may inherit other data, never encounter state. */
    static void resetInheritedState(OsrsNpcEntity boss) {
        // With the compound gone, the next tick finds no anchor and runs initialize again.
        boss.getPersistentData().remove(STATE);
    }

    /**
     * Only entity types registered under the anotherscape namespace whose path ZulrahRotation
     * recognises are driven by this encounter.
     */
    public static boolean manages(OsrsNpcEntity boss) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        return id != null && id.getNamespace().equals("anotherscape")
                && ZulrahRotation.isZulrah(id.getPath());
    }

    /**
     * Yields the block just above the reconstructed water at the middle tile, loading that map
     * chunk first if needed.
     */
    public static BlockPos prepareSpawn(ServerLevel level) {
        return waterPosition(level, ZulrahRotation.Position.MIDDLE);
    }

    /** Zulrah always remains centered in the reconstructed water pocket at the requested map tile. */
    private static BlockPos waterPosition(ServerLevel level, ZulrahRotation.Position position) {
        int x = OsrsMapData.minecraftCenterX(position.osrsX());
        int z = OsrsMapData.minecraftCenterZ(position.osrsY());
        // The chunk is materialised before the surface lookup, because the surface query reads
        // that reconstructed terrain. For example, block x 100 lies in chunk 6 (100 >> 4).
        OsrsMapChunkMaterializer.materializeChunk(level, new ChunkPos(x >> 4, z >> 4));
        int surface = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                OsrsMapData.forServer(level.getServer()), 0, x, z);
        // Integer.MIN_VALUE means no reconstructed surface exists at this block, so the fixed tile
        // cannot hold Zulrah.
        if (surface == Integer.MIN_VALUE) throw new IllegalStateException("Missing Zulrah water tile " + position);
        return new BlockPos(x, surface + 1, z);
    }

    /**
     * Called every tick, so knockback, pushes and gravity applied between ticks are cancelled
     * before they can move the boss.
     */
    static void freeze(OsrsNpcEntity boss) {
        boss.getNavigation().stop();
        boss.setNoGravity(true);
        boss.setSpeed(0.0F);
        boss.setXxa(0.0F);
        boss.setYya(0.0F);
        boss.setZza(0.0F);
        boss.setDeltaMovement(Vec3.ZERO);
    }

    static void tick(OsrsNpcEntity boss) {
        // Dead, dying or pet copies are skipped, and client-side entities never run encounter
        // logic.
        if (!(boss.level() instanceof ServerLevel level) || boss.isDeadOrDying() || boss.isPlayerPet()) return;
        if (boss.getArenaScale() != ENCOUNTER_SCALE) boss.setArenaScale(ENCOUNTER_SCALE);
        // If the key is missing, getCompound returns a detached empty tag, so it must be put back
        // after initialize. Once stored, later edits to this reference change the saved data in
        // place.
        CompoundTag state = boss.getPersistentData().getCompound(STATE);
        if (!state.contains(ANCHOR)) {
            initialize(level, boss, state);
            boss.getPersistentData().put(STATE, state);
        }
        freeze(boss);
        Vec3 anchor = readPosition(state, ANCHOR);
        // Loaded shrine Zulrah is migrated to the reconstructed water top rather than hovering in air.
        if (boss.position().distanceToSqr(anchor) > 1.0E-4D) boss.teleportTo(anchor.x, anchor.y, anchor.z);
        boss.setZulrahForm(state.getInt("form"));
        int dive = state.getInt("dive");
        if (dive > 0) {
            // A dive set to 36 counts down while the boss is untargetable. On the decrement that
            // reaches 18, advance relocates it, and the count then runs down to 0 before any
            // attack.
            if (--dive == 18) advance(level, boss, state);
            state.putInt("dive", dive);
            boss.setZulrahDiveTicks(dive);
            return;
        }
        boss.setZulrahDiveTicks(0);
        LivingEntity target = acquireTarget(level, boss, state);
        if (target == null) {
            int idle = state.getInt("idle") + 1;
            state.putInt("idle", idle);
            // The check uses == rather than >=, so a reset happens once after 200 idle ticks, and
            // only if a target was ever engaged. The counter keeps rising afterwards without
            // resetting again.
            if (idle == 200 && state.getBoolean("started")) reset(level, boss, state);
            return;
        }
        state.putInt("idle", 0);
        state.putBoolean("started", true);
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);
        // atan2 gives the angle from +x toward +z, and subtracting 90 converts it to Minecraft
        // yaw. A target due +z gives atan2 = 90°, so yaw is 0.
        float facing = (float)Math.toDegrees(Math.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX())) - 90.0F;
        boss.setYRot(facing);
        boss.yBodyRot = facing;
        boss.yHeadRot = facing;
        // A pending tail slam only counts down while a target exists, because the no-target branch
        // has already returned.
        tickTail(level, boss, state);
        int cooldown = state.getInt("cooldown");
        if (cooldown > 0) {
            state.putInt("cooldown", cooldown - 1);
            return;
        }
        ZulrahRotation.Phase phase = ZulrahRotation.phase(state.getInt(ROTATION), state.getInt(PHASE));
        // Only the first phase after a rotation loop asks for its repeat variant of the action
        // string.
        String actions = phase.actions(state.getBoolean("repeat") && state.getInt(PHASE) == 0);
        int index = state.getInt("action");
        // Running past the last action ends the phase. The following ticks take the dive branch
        // until the dive reaches 0.
        if (index >= actions.length()) {
            // Dive for 36 ticks; the phase advances halfway through.
            state.putInt(DIVE, 36);
            boss.setZulrahDiveTicks(36);
            splash(level, boss);
            return;
        }
        char action = actions.charAt(index);
        // Action letters: 'A' picks an attack style, 'V' drops a venom pool, and any other
        // character spawns a snakeling.
        if (action == 'A') attack(level, boss, target, state, phase);
        else if (action == 'V') venom(level, boss, target, index);
        else snakeling(level, boss, target, index);
        boss.triggerBossAttackAnimation();
        state.putInt("action", index + 1);
        // One is subtracted because this tick already counts as part of the wait. An interval of 4
        // gives cooldown 3, so the next action fires 4 ticks later.
        state.putInt("cooldown", phase.interval(action) - 1);
    }

    private static void initialize(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int osrsX = OsrsMapData.osrsX(boss.blockPosition().getX());
        int osrsY = OsrsMapData.osrsY(boss.blockPosition().getZ());
        // The shrine is any OSRS-dimension tile with x from 2248 to 2288 and y from 3055 to 3090.
        // Elsewhere the spawn position itself becomes home.
        boolean shrine = level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && osrsX >= 2248 && osrsX <= 2288 && osrsY >= 3055 && osrsY <= 3090;
        state.putBoolean("shrine", shrine);
        Vec3 home = shrine ? Vec3.atBottomCenterOf(prepareSpawn(level)) : boss.position();
        writePosition(state, "home", home);
        writePosition(state, ANCHOR, home);
        // The slayer respawn coordinates are overwritten so that a respawned task boss reappears
        // on the water block rather than its old spot.
        if (shrine && boss.getPersistentData().getBoolean("anotherscapeSlayerRespawn")) {
            // Task Zulrah must return to actual water, while other bosses keep their ordinary home.
            BlockPos pos = BlockPos.containing(home);
            boss.getPersistentData().putInt("anotherscapeSlayerRespawnX", pos.getX());
            boss.getPersistentData().putInt("anotherscapeSlayerRespawnY", pos.getY());
            boss.getPersistentData().putInt("anotherscapeSlayerRespawnZ", pos.getZ());
        }
        reset(level, boss, state);
    }

    private static void reset(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        // A rotation is drawn uniformly from every rotation ZulrahRotation defines. The 24-tick
        // cooldown below delays the first action after a reset.
        state.putInt(ROTATION, level.random.nextInt(ZulrahRotation.count()));
        state.putInt(PHASE, 0);
        state.putInt("form", 0);
        state.putInt("action", 0);
        state.putInt("attacks", 0);
        state.putInt("cooldown", 24);
        state.putInt(DIVE, 0);
        state.putInt("tail", 0);
        state.putBoolean("repeat", false);
        state.putBoolean("started", false);
        move(level, boss, state, ZulrahRotation.Position.MIDDLE);
        boss.setZulrahForm(0);
        boss.setZulrahDiveTicks(0);
    }

    private static void advance(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int rotation = state.getInt(ROTATION);
        int next = state.getInt(PHASE) + 1;
        // Finishing the final phase draws a new random rotation, possibly the same one, and sets
        // repeat so that its opening uses the repeat actions.
        if (next >= ZulrahRotation.phases(rotation).size()) {
            rotation = level.random.nextInt(ZulrahRotation.count());
            next = 0;
            state.putBoolean("repeat", true);
        }
        state.putInt(ROTATION, rotation);
        state.putInt(PHASE, next);
        ZulrahRotation.Phase phase = ZulrahRotation.phase(rotation, next);
        state.putInt("form", phase.form().ordinal());
        state.putInt("action", 0);
        state.putInt("attacks", 0);
        // The tail is cleared so that a slam marked in the old phase never lands after the boss
        // has moved.
        state.putInt("cooldown", 12);
        state.putInt("tail", 0);
        boss.setZulrahForm(phase.form().ordinal());
        move(level, boss, state, phase.position());
        splash(level, boss);
    }

    /** Move only between fixed tiles, relative to home outside the shrine. */
    private static void move(ServerLevel level, OsrsNpcEntity boss, CompoundTag state, ZulrahRotation.Position position) {
        // Inside the shrine the anchor comes from real water tiles. Elsewhere each OSRS tile
        // offset becomes 3 blocks from home, with z mirrored, so a position 2 tiles east of middle
        // lands 6 blocks along +x.
        Vec3 anchor = state.getBoolean("shrine")
                ? Vec3.atBottomCenterOf(waterPosition(level, position))
                : readPosition(state, "home").add((position.osrsX() - ZulrahRotation.Position.MIDDLE.osrsX()) * 3.0D,
                        0.0D, (ZulrahRotation.Position.MIDDLE.osrsY() - position.osrsY()) * 3.0D);
        writePosition(state, ANCHOR, anchor);
        boss.teleportTo(anchor.x, anchor.y, anchor.z);
    }

    private static LivingEntity acquireTarget(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        Vec3 home = readPosition(state, "home");
        LivingEntity target = boss.getTarget();
        // The current target is kept only if it is alive, in this level and within 64 blocks of
        // home (4096 = 64²), and, when it is a player, still attackable.
        if (target != null && target.isAlive() && target.level() == level
                && target.distanceToSqr(home) < 4096.0D
                && (!(target instanceof ServerPlayer player) || NpcCombatTargeting.canAttack(player))) {
            return target;
        }
        // Otherwise the nearest attackable player within 64 blocks of home is chosen. The result,
        // which may be null, is stored as the boss's target.
        target = level.players().stream()
                .filter(NpcCombatTargeting::canAttack)
                .filter(player -> player.distanceToSqr(home) < 4096.0D)
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(home)))
                .orElse(null);
        boss.setTarget(target);
        return target;
    }

    private static void attack(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, CompoundTag state,
                               ZulrahRotation.Phase phase) {
        int attacks = state.getInt("attacks");
        // The per-phase attack counter and a one-in-three random flag both feed the style choice.
        ZulrahRotation.Style style = phase.style(attacks, level.random.nextInt(3) == 0);
        state.putInt("attacks", attacks + 1);
        if (style == ZulrahRotation.Style.MELEE) {
            // A melee attack marks the target's current position rather than following the target.
            // The slam lands there 30 ticks later, so moving away avoids it.
            writePosition(state, "tail_at", target.position());
            state.putInt("tail", 30);
            if (target instanceof ServerPlayer player) player.displayClientMessage(Component.literal(
                    "Zulrah fixes its gaze on your position. Move!"), true);
            return;
        }
        WikiBossMechanics.launch(level, boss, target.getBoundingBox().getCenter(),
                style == ZulrahRotation.Style.RANGED ? "cache_boss_1040" : "cache_boss_3379",
                8.0F, 0.0D, HerbloreContent.VENOM, 120, 0, 0.0D,
                style == ZulrahRotation.Style.RANGED ? RunicEnchantingLogic.CombatStyle.RANGED
                        : RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false).configureFlight(100, 0.0D);
    }

    private static void tickTail(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int remaining = state.getInt("tail");
        // A counter of zero or below means no slam is pending, and tail_at is only read while one
        // is.
        if (remaining <= 0) return;
        Vec3 anchor = readPosition(state, "tail_at");
        remaining--;
        state.putInt("tail", remaining);
        level.sendParticles(ParticleTypes.CRIT, anchor.x, anchor.y + 0.15D, anchor.z,
                5, 1.6D, 0.05D, 1.6D, 0.0D);
        // Damage is applied only on the tick the countdown reaches zero. Until then, only warning
        // particles are shown.
        if (remaining != 0) return;
        for (ServerPlayer player : level.players()) {
            // A player is hit if within 3 blocks horizontally (9 = 3²) and within 4 blocks
            // vertically of the mark, regardless of who the current target is.
            if (NpcCombatTargeting.canAttack(player) && Math.abs(player.getY() - anchor.y) < 4.0D
                    && player.position().subtract(anchor).horizontalDistanceSqr() <= 9.0D) {
                player.hurt(level.damageSources().mobAttack(boss), 15.0F);
                // Slowness amplifier 3 is effect level IV, lasting 40 ticks.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
            }
        }
        boss.triggerBossAttackAnimation();
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, anchor.x, anchor.y + 1.0D, anchor.z,
                6, 1.5D, 0.1D, 1.5D, 0.0D);
    }

    private static void venom(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int index) {
        // Each action index turns the offset by 90°: index 0 is +x, 1 is +z, 2 is −x and 3 is −z,
        // each 3 blocks from the target. Index 4 repeats index 0.
        double angle = index * Math.PI / 2.0D;
        WikiBossMechanics.venomPool(level, boss, target.position().add(Math.cos(angle) * 3.0D, 0.0D,
                Math.sin(angle) * 3.0D), 2.5F, 220);
    }

    private static void snakeling(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int index) {
        double angle = index * Math.PI / 2.0D;
        OsrsNpcEntity snake = WikiBossMechanics.spawn(level, boss, "giant_spider", target, "Snakeling", 12.0F,
                target.getX() + Math.cos(angle) * 3.0D, target.getZ() + Math.sin(angle) * 3.0D,
                "zulrah_snakeling");
        // The snakeling is lifted or lowered to the target's height, keeping the spawn's
        // horizontal position.
        if (snake != null) snake.teleportTo(snake.getX(), target.getY(), snake.getZ());
    }

    private static void splash(ServerLevel level, OsrsNpcEntity boss) {
        level.sendParticles(ParticleTypes.SPLASH, boss.getX(), boss.getY(), boss.getZ(), 32, 2.5D, 0.3D, 2.5D, 0.1D);
    }

    private static Vec3 readPosition(CompoundTag data, String key) {
        // Missing keys read as an empty compound, so an unset position comes back as (0, 0, 0).
        CompoundTag value = data.getCompound(key);
        return new Vec3(value.getDouble("x"), value.getDouble("y"), value.getDouble("z"));
    }

    private static void writePosition(CompoundTag data, String key, Vec3 position) {
        CompoundTag value = new CompoundTag();
        value.putDouble("x", position.x);
        value.putDouble("y", position.y);
        value.putDouble("z", position.z);
        data.put(key, value);
    }
}
