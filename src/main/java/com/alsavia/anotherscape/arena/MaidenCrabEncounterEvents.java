/*
 * Tracks living Maiden bosses that are in stage 0 of the theatre_of_blood raid, one UUID set per
 * server level, and runs her crab waves on every fifth game tick. onEntityJoin records Maidens as
 * they appear, and onLevelTick resolves each recorded UUID, dropping the ones that no longer
 * qualify. For each Maiden still recorded it calls tickMaiden to spawn a wave when her health
 * falls past the next threshold, then calls tickCrab for every tagged crab within 96 blocks. A
 * crab that reaches the square around the Maiden heals her by twice its remaining health, raises
 * her attack damage by 5% and is discarded. Wave progress and heal counts live in the Maiden's
 * persistent data.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Server-side crab waves and healing disruption for the Theatre of Blood Maiden stage. */
public final class MaidenCrabEncounterEvents {
    private static final String RAID_ID = "theatre_of_blood";
    private static final String CRAB_TAG = "anotherscapeMaidenMatomenos";
    private static final String WAVE_TAG = "anotherscapeMaidenCrabWave";
    private static final String HEALS_RECEIVED_TAG = "anotherscapeMaidenCrabHeals";
    /**
     * These are indexed by the Maiden's WAVE_TAG value: wave n spawns once her health is at or
     * below maximum times HEALTH_THRESHOLDS[n].
     */
    private static final double[] HEALTH_THRESHOLDS = {0.70D, 0.50D, 0.30D};
    private static final int CRABS_PER_PLAYER = 2;
    private static final float SMALL_PARTY_CRAB_HEALTH = 150.0F;
    private static final float FOUR_PLAYER_CRAB_HEALTH = 175.0F;
    private static final float LARGE_PARTY_CRAB_HEALTH = 200.0F;
    private static final float CRAB_ARENA_SCALE = 1.6F;
    /**
     * Each player's pair of crabs shares one lane, picked by crabSpawnX.
     */
    private static final int[] CRAB_LANE_X = {3169, 3172, 3175, 3178, 3181};
    private static final int CRAB_NORTH_Y = 4455;
    private static final int CRAB_SOUTH_Y = 4438;
    private static final double PLATFORM_HALF_EXTENT = 7.5D;
    private static final double PLATFORM_PATH_INSET = 0.75D;
    /**
     * The level is held weakly, so an entry does not keep an unloaded level reachable; stale UUIDs
     * are removed lazily in onLevelTick rather than on death.
     */
    private static final Map<ServerLevel, Set<UUID>> ACTIVE_MAIDENS = new WeakHashMap<>();

    private MaidenCrabEncounterEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof OsrsNpcEntity npc)
                || !isRaidMaiden(npc)) {
            return;
        }
        // Nothing is removed here; an entry leaves the set only when onLevelTick finds it no
        // longer resolves to a qualifying Maiden.
        ACTIVE_MAIDENS.computeIfAbsent(level, ignored -> new HashSet<>()).add(npc.getUUID());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.getGameTime() % 5L != 0L) {
            return;
        }
        Set<UUID> active = ACTIVE_MAIDENS.get(level);
        if (active == null || active.isEmpty()) {
            return;
        }
        for (Iterator<UUID> iterator = active.iterator(); iterator.hasNext(); ) {
            // A UUID that resolves to nothing or to another entity type becomes null, which
            // isRaidMaiden rejects, so the entry is dropped.
            OsrsNpcEntity maiden = level.getEntity(iterator.next()) instanceof OsrsNpcEntity npc ? npc : null;
            if (!isRaidMaiden(maiden)) {
                iterator.remove();
                continue;
            }
            tickMaiden(level, maiden);
            level.getEntitiesOfClass(OsrsNpcEntity.class, maiden.getBoundingBox().inflate(96.0D),
                    MaidenCrabEncounterEvents::isMatomenos)
                    .forEach(crab -> tickCrab(level, crab));
        }
    }

    private static boolean isRaidMaiden(OsrsNpcEntity npc) {
        return npc != null && npc.isAlive()
                && npc.getType() == OsrsGeneratedContent.THE_MAIDEN_OF_SUGADINTI.get()
                && RAID_ID.equals(npc.getPersistentData().getString("anotherscapeRaidId"))
                && npc.getPersistentData().getInt("anotherscapeRaidStage") == 0;
    }

    private static boolean isMatomenos(OsrsNpcEntity npc) {
        return npc.isAlive() && npc.getPersistentData().getBoolean(CRAB_TAG);
    }

    static void cleanup(ServerLevel level) {
        level.getEntitiesOfClass(OsrsNpcEntity.class,
                        RaidDimension.osrsBoundsForEncounter(3149, 4424, 3196, 4469),
                        npc -> npc.getPersistentData().getBoolean(CRAB_TAG))
                .forEach(Entity::discard);
    }

    static int crabSpawnX(int index) {
        // Index 0 and 1 map to lane 3169, index 2 and 3 to lane 3172, and index 10 would wrap back
        // to lane 3169.
        return CRAB_LANE_X[Math.floorMod(index / CRABS_PER_PLAYER, CRAB_LANE_X.length)];
    }

    static int crabSpawnY(int index) {
        // Even indices go north and odd indices go south, so each pair splits across both ends of
        // its lane.
        return index % CRABS_PER_PLAYER == 0 ? CRAB_NORTH_Y : CRAB_SOUTH_Y;
    }

    private static void tickMaiden(ServerLevel level, OsrsNpcEntity maiden) {
        if (!hasParticipant(level, maiden)) return;
        // A Maiden without the tag reads 0, so her first wave is wave 0.
        int nextWave = maiden.getPersistentData().getInt(WAVE_TAG);
        // Only one wave spawns per check; if a big hit skips two thresholds, the second wave
        // spawns on the next check five ticks later.
        if (nextWave >= HEALTH_THRESHOLDS.length
                || maiden.getHealth() > maiden.getMaxHealth() * HEALTH_THRESHOLDS[nextWave]) {
            return;
        }
        spawnWave(level, maiden, nextWave);
        // The counter advances even when some crabs failed to spawn, so a wave is never retried.
        maiden.getPersistentData().putInt(WAVE_TAG, nextWave + 1);
    }

    private static boolean hasParticipant(ServerLevel level, OsrsNpcEntity maiden) {
        return participantCount(level, maiden) > 0;
    }

    private static int participantCount(ServerLevel level, OsrsNpcEntity maiden) {
        return level.getEntitiesOfClass(ServerPlayer.class, maiden.getBoundingBox().inflate(64.0D),
                player -> player.isAlive() && !player.isSpectator()
                        && TobRaidFlow.isStageActive(player, 0)).size();
    }

    private static void spawnWave(ServerLevel level, OsrsNpcEntity maiden, int wave) {
        // With six nearby players the party clamps to 5, giving 10 crabs at 200 health; four
        // players give 8 crabs at 175 health.
        int partySize = Math.max(1, Math.min(5, participantCount(level, maiden)));
        int crabCount = partySize * CRABS_PER_PLAYER;
        float crabHealth = partySize <= 3 ? SMALL_PARTY_CRAB_HEALTH
                : partySize == 4 ? FOUR_PLAYER_CRAB_HEALTH : LARGE_PARTY_CRAB_HEALTH;
        for (int index = 0; index < crabCount; index++) {
            BlockPos spawn = OsrsMapTraversal.tryPrepareCoordinate(
                    level, crabSpawnX(index), crabSpawnY(index), 0).orElse(null);
            // A lane coordinate that cannot be prepared loses its crab for this wave.
            if (spawn == null) continue;
            OsrsNpcEntity crab = OsrsGeneratedContent.NYLOCAS_MATOMENOS.get().create(level);
            if (crab == null) continue;
            double x = spawn.getX() + 0.5D;
            double z = spawn.getZ() + 0.5D;
            // atan2 gives a maths angle and subtracting 90 turns it into a yaw facing the Maiden;
            // a Maiden due east gives 0 - 90 = -90, the yaw that faces +X.
            float yaw = (float) Math.toDegrees(Math.atan2(maiden.getZ() - z, maiden.getX() - x)) - 90.0F;
            crab.moveTo(x, spawn.getY(), z, yaw, 0.0F);
            crab.setYBodyRot(crab.getYRot());
            crab.setYHeadRot(crab.getYRot());
            // This keeps crabs from despawning while they walk to the Maiden.
            crab.setPersistenceRequired();
            crab.getPersistentData().putBoolean(CRAB_TAG, true);
            // Crabs carry the one-based wave number, so wave 0 crabs store 1.
            crab.getPersistentData().putInt(WAVE_TAG, wave + 1);
            crab.setArenaScale(CRAB_ARENA_SCALE);
            setHealth(crab, crabHealth);
            level.addFreshEntity(crab);
        }
        level.playSound(null, maiden.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 0.7F, 0.82F + wave * 0.08F);
    }

    private static void setHealth(OsrsNpcEntity crab, float health) {
        AttributeInstance maximum = crab.getAttribute(Attributes.MAX_HEALTH);
        // The maximum is raised first because setHealth clamps to the current maximum health.
        if (maximum != null) maximum.setBaseValue(health);
        crab.setHealth(health);
    }

    private static void tickCrab(ServerLevel level, OsrsNpcEntity crab) {
        // The nearest qualifying Maiden is used; if none is within 96 blocks, for example because
        // she died or left stage 0, the crab is removed.
        OsrsNpcEntity maiden = level.getEntitiesOfClass(OsrsNpcEntity.class,
                        crab.getBoundingBox().inflate(96.0D), MaidenCrabEncounterEvents::isRaidMaiden)
                .stream().min(Comparator.comparingDouble(crab::distanceToSqr)).orElse(null);
        if (maiden == null) {
            crab.discard();
            return;
        }
        // Clearing the target keeps the crab walking to the platform instead of chasing players.
        crab.setTarget(null);
        double minimumX = maiden.getX() - PLATFORM_HALF_EXTENT;
        double maximumX = maiden.getX() + PLATFORM_HALF_EXTENT;
        double minimumZ = maiden.getZ() - PLATFORM_HALF_EXTENT;
        double maximumZ = maiden.getZ() + PLATFORM_HALF_EXTENT;
        // The destination is the crab's own position pulled into the square, inset by 0.75; with
        // the Maiden at x=100 and the crab at x=80, it walks to x=93.25, the nearest edge point.
        double destinationX = clamp(crab.getX(), minimumX + PLATFORM_PATH_INSET, maximumX - PLATFORM_PATH_INSET);
        double destinationZ = clamp(crab.getZ(), minimumZ + PLATFORM_PATH_INSET, maximumZ - PLATFORM_PATH_INSET);
        crab.getLookControl().setLookAt(destinationX, maiden.getEyeY(), destinationZ, 30.0F, crab.getMaxHeadXRot());
        crab.getNavigation().moveTo(destinationX, maiden.getY(), destinationZ, 0.34D);
        // The reach test uses the full square without the inset, so arriving at the inset
        // destination always counts.
        if (!hasReachedPlatform(crab, minimumX, maximumX, minimumZ, maximumZ)) {
            return;
        }
        // A crab with 40 health left heals 80, and one with 0.3 health left still heals 1.
        float heal = Math.max(1.0F, crab.getHealth() * 2.0F);
        maiden.heal(heal);
        strengthenMaiden(maiden);
        level.sendParticles(ParticleTypes.HEART, maiden.getX(), maiden.getY() + maiden.getBbHeight() * 0.65D,
                maiden.getZ(), 10, 0.55D, 0.45D, 0.55D, 0.04D);
        level.playSound(null, maiden.blockPosition(), SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.HOSTILE, 0.8F, 0.72F);
        crab.discard();
    }

    private static boolean hasReachedPlatform(OsrsNpcEntity crab, double minimumX, double maximumX,
                                              double minimumZ, double maximumZ) {
        return crab.getX() >= minimumX && crab.getX() <= maximumX
                && crab.getZ() >= minimumZ && crab.getZ() <= maximumZ;
    }

    private static void strengthenMaiden(OsrsNpcEntity maiden) {
        // The heal count is written here but not read anywhere in this class.
        int heals = maiden.getPersistentData().getInt(HEALS_RECEIVED_TAG) + 1;
        maiden.getPersistentData().putInt(HEALS_RECEIVED_TAG, heals);
        AttributeInstance damage = maiden.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            // The bonus compounds, so three heals multiply base damage by about 1.158.
            damage.setBaseValue(damage.getBaseValue() * 1.05D);
        }
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
