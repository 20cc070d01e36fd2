/*
 * Runs the Pestilent Bloat fight for the stage-one Theatre of Blood players and is called with the
 * level once per game tick. Each call finds the boss and keeps all timing and position state in
 * the boss's persistent data. It works out the phase from the ticks elapsed since the first call.
 * While walking, the boss patrols the corners and deals trample, line-of-sight and carrion hits;
 * while lying, it stays still. crossedCycleTick fires one-off events, such as the stomp and the
 * wake warning, when a call steps past a given cycle tick, even if some calls were skipped.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.NpcCombatTargeting;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Pestilent Bloat controller. The boss alternates between a patrol/stomp
 * phase and a lying damage-window phase on a 784-tick cycle.
 */
final class TobBloatEncounter {
    /**
     * Keys into the boss's persistent data. All encounter state lives there, so the class holds no
     * mutable fields and the state goes with the boss entity.
     */
    private static final String CYCLE_START_TAG = "anotherscapeTobBloatCycleStart";
    private static final String DOWN_TAG = "anotherscapeTobBloatDown";
    private static final String CARRION_IMPACT_TAG = "anotherscapeTobBloatCarrionImpact";
    private static final String CARRION_X_TAG = "anotherscapeTobBloatCarrionX";
    private static final String CARRION_Y_TAG = "anotherscapeTobBloatCarrionY";
    private static final String CARRION_Z_TAG = "anotherscapeTobBloatCarrionZ";
    private static final String LAST_TICK_TAG = "anotherscapeTobBloatLastTick";
    private static final String PATROL_INDEX_TAG = "anotherscapeTobBloatPatrolIndex";
    private static final String PATH_REFRESH_TAG = "anotherscapeTobBloatPathRefresh";

    /**
     * A cycle is 400 walking ticks followed by 384 lying ticks, 784 in all. Cycle tick 0 is the
     * moment the boss is on its feet.
     */
    private static final int WALK_TICKS = 400;
    private static final int DOWN_TICKS = 384;
    private static final int CYCLE_TICKS = WALK_TICKS + DOWN_TICKS;

    /**
     * A carrion strike is aimed on the first two ticks of each 34-tick slot of the cycle and lands
     * 20 ticks later.
     */
    private static final int CARRION_WARNING_TICKS = 20;
    private static final int CARRION_INTERVAL_TICKS = 34;
    private static final int PATH_REFRESH_TICKS = 12;
    private static final double PATROL_SPEED = 1.1;
    /**
     * Compared squared (6.25) against the horizontal distance to the waypoint centre.
     */
    private static final double WAYPOINT_REACHED_DISTANCE = 2.5;
    private static final int TRAMPLE_INTERVAL_TICKS = 14;
    private static final double TRAMPLE_RANGE = 4.75;
    private static final float TRAMPLE_DAMAGE = 14.0F;
    private static final float CARRION_DAMAGE = 16.0F;
    private static final double CARRION_IMPACT_DIAMETER = 5.5;
    /**
     * Dark red dust at scale 1.25 that marks where a pending carrion strike will land.
     */
    private static final DustParticleOptions CARRION_MARKER =
            new DustParticleOptions(new Vector3f(0.55F, 0.02F, 0.02F), 1.25F);

    /**
     * Corners of the patrol square in OSRS tile coordinates, visited in list order and wrapping
     * back to the first.
     */
    private static final List<Tile> PATROL = List.of(
            new Tile(3290, 4442),
            new Tile(3301, 4442),
            new Tile(3301, 4453),
            new Tile(3290, 4453));

    private TobBloatEncounter() {
    }

    static void tick(ServerLevel level) {
        List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 1);
        if (players.isEmpty()) {
            return;
        }
        List<ServerPlayer> combatPlayers = players.stream()
                .filter(NpcCombatTargeting::canAttack)
                .toList();
        // Only the first live Bloat inside the encounter bounds that is tagged with this raid's id
        // is driven. If there is none, nothing happens this tick.
        OsrsNpcEntity boss = level.getEntitiesOfClass(OsrsNpcEntity.class,
                        RaidDimension.osrsBoundsForEncounter(3288, 4434, 3307, 4454),
                        npc -> npc.isAlive()
                                && npc.getType() == OsrsGeneratedContent.PESTILENT_BLOAT.get()
                                && RaidDestination.THEATRE_OF_BLOOD.raidId().equals(
                                        npc.getPersistentData().getString("anotherscapeRaidId")))
                .stream().findFirst().orElse(null);
        if (boss == null) {
            return;
        }

        CompoundTag state = boss.getPersistentData();
        long now = level.getGameTime();
        // Stops a second run within the same game tick, which would otherwise repeat the damage
        // and carrion steps.
        if (state.getLong(LAST_TICK_TAG) == now) {
            return;
        }
        // On the first call previousTick is taken as now - 1, so elapsed is one ahead of
        // previousElapsed and the crossing checks work from the start.
        long previousTick = state.contains(LAST_TICK_TAG) ? state.getLong(LAST_TICK_TAG) : now - 1L;
        state.putLong(LAST_TICK_TAG, now);
        // The cycle is anchored to the first tick the boss is driven and is never reset here.
        if (!state.contains(CYCLE_START_TAG)) {
            state.putLong(CYCLE_START_TAG, now);
        }

        long elapsed = now - state.getLong(CYCLE_START_TAG);
        long previousElapsed = previousTick - state.getLong(CYCLE_START_TAG);
        // Example: 1000 ticks after the start, cycleTick is 1000 - 784 = 216, so the boss is
        // walking; at 1200 it is 416, so the boss is lying.
        int cycleTick = Math.floorMod(elapsed, CYCLE_TICKS);
        boolean down = cycleTick >= WALK_TICKS;
        // DOWN_TAG starts absent and reads as false, and cycle tick 0 is a walking tick, so no
        // announcement fires on the first call.
        boolean wasDown = state.getBoolean(DOWN_TAG);
        state.putBoolean(DOWN_TAG, down);
        if (down != wasDown) {
            announce(players, down
                            ? "Bloat collapses—this is the damage window!"
                            : "Bloat lurches back to its feet. Keep behind it!",
                    down ? ChatFormatting.GREEN : ChatFormatting.RED);
            level.playSound(null, boss.blockPosition(), down
                            ? SoundEvents.IRON_GOLEM_DAMAGE
                            : SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 0.9F, down ? 0.55F : 0.8F);
        }

        // Vanilla targeting is cleared every tick, so all of the boss's attacks come from this
        // controller.
        boss.setTarget(null);
        // Stomps on each return to cycle tick 0 (elapsed 784, 1568, ...), dealing 18 damage to
        // combat players within 10 blocks.
        if (crossedCycleTick(previousElapsed, elapsed, CYCLE_TICKS)) {
            for (ServerPlayer player : combatPlayers) {
                if (player.distanceToSqr(boss) < 100.0) {
                    player.hurt(level.damageSources().mobAttack(boss), 18.0F);
                }
            }
        }

        if (down) {
            // Warns 36 ticks before the boss stands, at cycle tick 748.
            if (crossedCycleTick(previousElapsed, elapsed, CYCLE_TICKS - 36)) {
                announce(players, "Bloat is waking - retreat before the stomp!", ChatFormatting.RED);
            }
            // While down, the boss is frozen with its AI off. The path refresh time is dropped so
            // the walk phase repaths at once, and any pending carrion strike is cancelled so it
            // cannot land after the boss wakes.
            boss.getNavigation().stop();
            boss.setDeltaMovement(0.0, boss.getDeltaMovement().y, 0.0);
            boss.setNoAi(true);
            state.remove(PATH_REFRESH_TAG);
            clearCarrion(state);
            return;
        }

        // AI is switched back on each walking tick because the down branch turns it off.
        boss.setNoAi(false);
        int waypointIndex = currentWaypointIndex(boss, state);
        Tile waypoint = PATROL.get(waypointIndex);
        double targetX = OsrsMapData.minecraftCenterX(waypoint.osrsX()) + 0.5;
        double targetZ = OsrsMapData.minecraftCenterZ(waypoint.osrsY()) + 0.5;
        // Uses the boss's own Y, so only the horizontal offset counts.
        double distanceSqr = boss.distanceToSqr(targetX, boss.getY(), targetZ);
        // Within 2.5 blocks, the next corner becomes the goal, wrapping from index 3 to 0. The
        // refresh deadline is also removed; since an absent key reads as 0, the pathing below runs
        // on this same tick.
        if (distanceSqr <= WAYPOINT_REACHED_DISTANCE * WAYPOINT_REACHED_DISTANCE) {
            waypointIndex = (waypointIndex + 1) % PATROL.size();
            state.putInt(PATROL_INDEX_TAG, waypointIndex);
            waypoint = PATROL.get(waypointIndex);
            targetX = OsrsMapData.minecraftCenterX(waypoint.osrsX()) + 0.5;
            targetZ = OsrsMapData.minecraftCenterZ(waypoint.osrsY()) + 0.5;
            state.remove(PATH_REFRESH_TAG);
        }
        // Path requests are re-issued every 12 ticks rather than on every tick.
        if (now >= state.getLong(PATH_REFRESH_TAG)) {
            boss.getNavigation().moveTo(targetX, boss.getY(), targetZ, PATROL_SPEED);
            state.putLong(PATH_REFRESH_TAG, now + PATH_REFRESH_TICKS);
        }

        tickTrample(level, boss, combatPlayers, cycleTick);

        // Every 20 cycle ticks, each combat player within 28 blocks (784 is 28 squared) whom the
        // boss can see takes 4 damage with a puff of smoke.
        if (cycleTick % 20 == 0) {
            for (ServerPlayer player : combatPlayers) {
                if (player.distanceToSqr(boss) < 784.0 && boss.hasLineOfSight(player)) {
                    level.sendParticles(ParticleTypes.SMOKE, player.getX(), player.getEyeY(),
                            player.getZ(), 12, 0.5, 0.6, 0.5, 0.02);
                    player.hurt(level.damageSources().mobAttack(boss), 4.0F);
                }
            }
        }
        tickCarrion(level, boss, combatPlayers, state, now, cycleTick);
    }

    /**
     * True when the step from previousElapsed to elapsed passes actionTick or any repeat of it a
     * whole number of cycles later. With actionTick 784, a step from 783 to 784 compares floorDiv
     * 0 with -1 and returns true, while 784 to 785 compares 0 with 0 and returns false. Skipped
     * ticks still fire once. It never fires while elapsed is below actionTick, or when the step
     * does not move forward.
     */
    static boolean crossedCycleTick(long previousElapsed, long elapsed, int actionTick) {
        return elapsed >= actionTick
                && elapsed > previousElapsed
                && Math.floorDiv(elapsed - actionTick, CYCLE_TICKS)
                        > Math.floorDiv(previousElapsed - actionTick, CYCLE_TICKS);
    }

    /**
     * Returns the stored index, forced into 0..3 by floorMod. Without one, it picks the corner
     * horizontally nearest the boss and stores it, so later calls walk on in list order from
     * there.
     */
    private static int currentWaypointIndex(OsrsNpcEntity boss, CompoundTag state) {
        if (state.contains(PATROL_INDEX_TAG)) {
            return Math.floorMod(state.getInt(PATROL_INDEX_TAG), PATROL.size());
        }
        int closest = 0;
        double closestDistanceSqr = Double.MAX_VALUE;
        for (int index = 0; index < PATROL.size(); index++) {
            Tile candidate = PATROL.get(index);
            double x = OsrsMapData.minecraftCenterX(candidate.osrsX()) + 0.5;
            double z = OsrsMapData.minecraftCenterZ(candidate.osrsY()) + 0.5;
            double distanceSqr = boss.distanceToSqr(x, boss.getY(), z);
            if (distanceSqr < closestDistanceSqr) {
                closest = index;
                closestDistanceSqr = distanceSqr;
            }
        }
        state.putInt(PATROL_INDEX_TAG, closest);
        return closest;
    }

    /**
     * Runs only on walking cycle ticks that are multiples of 14. Each combat player within 4.75
     * blocks takes 14 damage and is pushed away from the boss.
     */
    private static void tickTrample(
            ServerLevel level, OsrsNpcEntity boss, List<ServerPlayer> players, int cycleTick) {
        if (cycleTick % TRAMPLE_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : players) {
            if (player.distanceToSqr(boss) <= TRAMPLE_RANGE * TRAMPLE_RANGE) {
                player.hurt(level.damageSources().mobAttack(boss), TRAMPLE_DAMAGE);
                player.knockback(1.35, boss.getX() - player.getX(), boss.getZ() - player.getZ());
            }
        }
    }

    /**
     * Handles one carrion strike at a time. The aim is stored as a fixed spot and warning
     * particles show there until the impact tick. Then the strike lands and the state is cleared
     * so the next slot can aim again.
     */
    private static void tickCarrion(
            ServerLevel level, OsrsNpcEntity boss, List<ServerPlayer> players,
            CompoundTag state, long now, int cycleTick) {
        if (players.isEmpty()) {
            clearCarrion(state);
            return;
        }

        long impactTick = state.getLong(CARRION_IMPACT_TAG);
        // A new strike is aimed only when none is pending (the absent key reads 0) and the cycle
        // tick is one of the first two of a 34-tick slot, such as 34 or 35. The target is a random
        // combat player, and the strike lands where that player stands now, even if they move
        // afterwards.
        if (impactTick <= 0L && cycleTick % CARRION_INTERVAL_TICKS < 2) {
            ServerPlayer target = players.get(level.random.nextInt(players.size()));
            state.putDouble(CARRION_X_TAG, target.getX());
            state.putDouble(CARRION_Y_TAG, target.getY());
            state.putDouble(CARRION_Z_TAG, target.getZ());
            state.putLong(CARRION_IMPACT_TAG, now + CARRION_WARNING_TICKS);
            impactTick = now + CARRION_WARNING_TICKS;
        }
        if (impactTick <= 0L) {
            return;
        }

        double x = state.getDouble(CARRION_X_TAG);
        double y = state.getDouble(CARRION_Y_TAG);
        double z = state.getDouble(CARRION_Z_TAG);
        // Before impact, dust spreads over the target area and lava drips from 8 blocks above it.
        if (now < impactTick) {
            level.sendParticles(CARRION_MARKER, x, y + 0.12, z, 8,
                    CARRION_IMPACT_DIAMETER / 5.0, 0.02, CARRION_IMPACT_DIAMETER / 5.0, 0.0);
            level.sendParticles(ParticleTypes.FALLING_LAVA, x, y + 8.0, z, 3,
                    0.65, 0.2, 0.65, 0.02);
            return;
        }

        // The hit box is 5.5 by 5.5 blocks across and 4 tall, centred on the aimed spot, so it
        // reaches 2 blocks above and below it.
        AABB impact = AABB.ofSize(new Vec3(x, y, z), CARRION_IMPACT_DIAMETER, 4.0,
                CARRION_IMPACT_DIAMETER);
        for (ServerPlayer player : players) {
            if (impact.contains(player.position())) {
                player.hurt(level.damageSources().mobProjectile(boss, boss), CARRION_DAMAGE);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, x, y + 0.4, z, 6,
                1.2, 0.35, 1.2, 0.02);
        level.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 0.75F, 0.65F);
        clearCarrion(state);
    }

    /**
     * With the impact key gone, tickCarrion treats no strike as pending.
     */
    private static void clearCarrion(CompoundTag state) {
        state.remove(CARRION_IMPACT_TAG);
        state.remove(CARRION_X_TAG);
        state.remove(CARRION_Y_TAG);
        state.remove(CARRION_Z_TAG);
    }

    /**
     * Sends the same bold, coloured chat line to every stage player, including those left out of
     * the combat list.
     */
    private static void announce(List<ServerPlayer> players, String text, ChatFormatting colour) {
        Component message = Component.literal(text)
                .withStyle(colour, ChatFormatting.BOLD);
        players.forEach(player -> player.sendSystemMessage(message));
    }

    /**
     * An OSRS tile; osrsY becomes the Minecraft Z coordinate through OsrsMapData.
     */
    private record Tile(int osrsX, int osrsY) {
    }
}
