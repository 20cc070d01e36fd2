/*
 * Runs the second phase of a raid boss fight. When the opening warden dies at the configured raid
 * stage, it spawns a fixed damaged warden, or reuses a living one, on a lower floor and teleports
 * the team there. All fight state (anchor, lane countdown and step, safe lane, enrage flag,
 * collapse countdown and step) lives in the boss's persistent NBT, so every tick reads it back
 * instead of holding fields. tickBoss fixes the order of each tick: pin the boss, push players off
 * its platform, kill fallen players, enrage once at or below 250 health, run the lane attack and,
 * once enraged, collapse floor tiles. finishRaid moves the team to the loot area, and every
 * position is an offset from a raid origin stored in the NBT.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only helper; the private constructor blocks instances, and all per-fight data is passed
 * in through the entity's persistent tag.
 */
public final class ToaDamagedWardenEncounter {
    /**
     * Offsets from the raid origin. The combat floor sits 20 below the origin and spans x -4..4 (9
     * columns) and z -10..14 (25 rows). The warden stands at z -15, in front of the front row.
     */
    public static final int FLOOR_Y = -20;
    public static final int CEILING_Y = -1;
    public static final int FLOOR_MIN_X = -4;
    public static final int FLOOR_MAX_X = 4;
    public static final int FLOOR_FRONT_Z = -10;
    public static final int FLOOR_BACK_Z = 14;
    public static final int WARDEN_Z = -15;
    public static final int WARDEN_ANCHOR_Y_OFFSET = 3;
    public static final int PLAYER_ENTRY_Z = 12;

    private static final String RAID_ID = "tombs_of_amascut";
    /**
     * Raid stage value that the opening warden's tag must carry before the transition is allowed.
     */
    private static final int WARDEN_STAGE = 4;
    private static final double DAMAGED_WARDEN_HEALTH = 700.0;
    /**
     * Compared with getHealth each tick; the ENRAGED flag makes the switch happen only once.
     */
    private static final float ENRAGE_HEALTH = 250.0f;
    /**
     * Lane cycle lengths in ticks. The warning starts when the countdown reaches the warning
     * value, so a normal cycle is 50 quiet ticks plus 40 warned ticks, and an enraged one is 30
     * plus 35.
     */
    private static final int NORMAL_LANE_INTERVAL = 90;
    private static final int ENRAGED_LANE_INTERVAL = 65;
    private static final int NORMAL_WARNING_TICKS = 40;
    private static final int ENRAGED_WARNING_TICKS = 35;
    /**
     * After the first enraged removal, one tile falls every 8 ticks.
     */
    private static final int COLLAPSE_TILE_INTERVAL_TICKS = 8;

    /**
     * Safe-lane indices into LANE_CENTERS; per laneName, 2, 0, 1 read RIGHT, LEFT, MIDDLE,
     * matching the spawn message. Lane centres are x offsets -3, 0 and 3.
     */
    private static final int[] SAFE_LANE_SEQUENCE = {2, 0, 1};
    private static final int[] LANE_CENTERS = {-3, 0, 3};

    private static final String DAMAGED_TAG = "anotherscapeToaDamagedWarden";
    private static final String TRANSITIONED_TAG = "anotherscapeToaWardenTransitioned";
    private static final String ANCHOR_X_TAG = "anotherscapeToaDamagedAnchorX";
    private static final String ANCHOR_Y_TAG = "anotherscapeToaDamagedAnchorY";
    private static final String ANCHOR_Z_TAG = "anotherscapeToaDamagedAnchorZ";
    private static final String LANE_COUNTDOWN_TAG = "anotherscapeToaLaneCountdown";
    private static final String LANE_STEP_TAG = "anotherscapeToaLaneStep";
    private static final String SAFE_LANE_TAG = "anotherscapeToaSafeLane";
    private static final String ENRAGED_TAG = "anotherscapeToaEnraged";
    private static final String COLLAPSE_COUNTDOWN_TAG = "anotherscapeToaCollapseCountdown";
    private static final String COLLAPSE_STEP_TAG = "anotherscapeToaCollapseStep";

    private ToaDamagedWardenEncounter() {
    }

    /**
     * Returns true once the transition is in place, including on repeat calls for the same corpse.
     * Returns false for any other NPC, or when no damaged warden could be found or spawned.
     */
    public static boolean beginAfterWardenDeath(OsrsNpcEntity defeated) {
        if (!isOpeningWarden(defeated)) {
            return false;
        }

        CompoundTag sourceTag = defeated.getPersistentData();
        if (sourceTag.getBoolean(TRANSITIONED_TAG)) {
            return true;
        }
        // The flag is set before spawning so a second call cannot spawn twice; it is cleared again
        // on failure so a later call can retry.
        sourceTag.putBoolean(TRANSITIONED_TAG, true);

        ServerLevel level = (ServerLevel) defeated.level();
        BlockPos origin = raidOrigin(sourceTag);
        // Reuses a living damaged warden near the origin so repeated deaths never stack bosses.
        OsrsNpcEntity damaged = findDamagedWarden(level, origin);
        if (damaged == null) {
            damaged = spawnDamagedWarden(level, defeated, origin);
        }
        if (damaged == null) {
            sourceTag.remove(TRANSITIONED_TAG);
            return false;
        }
        // false selects the combat-floor entry rows rather than the loot room.
        teleportRaidTeam(level, origin, false);
        level.playSound(null, damaged.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.0f, 0.72f);
        return true;
    }

    public static boolean isDamagedWarden(OsrsNpcEntity npc) {
        return npc.getPersistentData().getBoolean(DAMAGED_TAG);
    }

    /**
     * True only for the opening warden after its transition, so its normal drops are withheld. The
     * damaged warden's tag has the transition flag removed and carries DAMAGED, so it never
     * matches.
     */
    public static boolean suppressesDrops(OsrsNpcEntity npc) {
        return npc.getPersistentData().getBoolean(TRANSITIONED_TAG)
                && !npc.getPersistentData().getBoolean(DAMAGED_TAG);
    }

    public static void finishRaid(OsrsNpcEntity defeated) {
        if (!(defeated.level() instanceof ServerLevel level) || !isDamagedWarden(defeated)) {
            return;
        }
        BlockPos origin = raidOrigin(defeated.getPersistentData());
        teleportRaidTeam(level, origin, true);
        // Sound plays near the loot-room arrival rows, which start at z -74.5.
        level.playSound(null, origin.offset(0, 1, -76), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9f, 0.9f);
    }

    /**
     * Returns false for anything but a damaged warden on the server, so the caller can fall back
     * to normal behaviour. Enrage is checked before the lane attack so the shortened countdown
     * applies in the same tick.
     */
    public static boolean tickBoss(OsrsNpcEntity boss) {
        if (!isDamagedWarden(boss) || !(boss.level() instanceof ServerLevel level)) {
            return false;
        }

        CompoundTag state = boss.getPersistentData();
        keepStationary(boss, state);
        BlockPos origin = raidOrigin(state);
        keepPlayersOffWardenPlatform(level, origin);
        killPlayersBelowCollapsingFloor(level, boss, origin);

        if (boss.getHealth() <= ENRAGE_HEALTH && !state.getBoolean(ENRAGED_TAG)) {
            beginEnrage(level, boss, state, origin);
        }
        tickLaneAttack(level, boss, state, origin);
        if (state.getBoolean(ENRAGED_TAG)) {
            tickFloorCollapse(level, boss, state, origin);
        }
        return true;
    }

    /**
     * All conditions must hold: server level, the opening warden type, this raid's id, stage 4, an
     * unlock key present, and not already the damaged form.
     */
    private static boolean isOpeningWarden(OsrsNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel)
                || npc.getType() != OsrsGeneratedContent.TUMEKENS_WARDEN.get()) {
            return false;
        }
        CompoundTag tag = npc.getPersistentData();
        return RAID_ID.equals(tag.getString("anotherscapeRaidId"))
                && tag.getInt("anotherscapeRaidStage") == WARDEN_STAGE
                && tag.contains("anotherscapeRaidUnlockMinX")
                && !tag.getBoolean(DAMAGED_TAG);
    }

    private static OsrsNpcEntity findDamagedWarden(ServerLevel level, BlockPos origin) {
        // AABB(origin) is a single block grown by 24/32/28, enough to reach the anchor at z -15, y
        // -17.
        var wardens = level.getEntitiesOfClass(OsrsNpcEntity.class, new AABB(origin).inflate(24.0, 32.0, 28.0),
                ToaDamagedWardenEncounter::isDamagedWarden);
        return wardens.stream().filter(LivingEntity::isAlive).findFirst().orElse(null);
    }

    /**
     * Returns null if the entity cannot be created or the level rejects it; the caller then undoes
     * the transition flag.
     */
    private static OsrsNpcEntity spawnDamagedWarden(ServerLevel level, OsrsNpcEntity source, BlockPos origin) {
        OsrsNpcEntity damaged = OsrsGeneratedContent.DAMAGED_TUMEKENS_WARDEN.get().create(level);
        if (damaged == null) {
            return null;
        }

        int anchorX = origin.getX();
        // Example: origin y 64 gives anchor y 64 - 20 + 3 = 47, three blocks above the floor.
        int anchorY = origin.getY() + FLOOR_Y + WARDEN_ANCHOR_Y_OFFSET;
        int anchorZ = origin.getZ() + WARDEN_Z;
        damaged.moveTo(anchorX + 0.5, anchorY, anchorZ + 0.5, 0.0f, 0.0f);
        damaged.setYBodyRot(0.0f);
        damaged.setYHeadRot(0.0f);
        // keepStationary reapplies these every tick, so the spawn-time values only cover the first
        // tick.
        damaged.setNoAi(true);
        damaged.setNoGravity(true);
        damaged.setPersistenceRequired();
        damaged.setCustomName(Component.literal("Damaged Tumeken's Warden")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        damaged.setCustomNameVisible(true);
        // Max health is raised first so setHealth(700) is not clamped to a lower default maximum.
        AttributeInstance maximumHealth = damaged.getAttribute(Attributes.MAX_HEALTH);
        if (maximumHealth != null) {
            maximumHealth.setBaseValue(DAMAGED_WARDEN_HEALTH);
        }
        damaged.setHealth((float) DAMAGED_WARDEN_HEALTH);

        CompoundTag tag = damaged.getPersistentData();
        // The copied tag carries the raid id, stage and origin keys that raidOrigin and
        // raidPlayers rely on. The transition flag is removed so suppressesDrops stays false for
        // this boss.
        tag.merge(source.getPersistentData().copy());
        tag.remove(TRANSITIONED_TAG);
        tag.putBoolean(DAMAGED_TAG, true);
        tag.putInt(ANCHOR_X_TAG, anchorX);
        tag.putInt(ANCHOR_Y_TAG, anchorY);
        tag.putInt(ANCHOR_Z_TAG, anchorZ);
        // First countdown of 60 means the first safe-lane warning comes after 20 ticks rather than
        // a full interval.
        tag.putInt(LANE_COUNTDOWN_TAG, 60);
        tag.putInt(LANE_STEP_TAG, 0);
        tag.putInt(SAFE_LANE_TAG, SAFE_LANE_SEQUENCE[0]);
        tag.putInt(COLLAPSE_COUNTDOWN_TAG, COLLAPSE_TILE_INTERVAL_TICKS);
        tag.putInt(COLLAPSE_STEP_TAG, 0);

        // Players are only messaged after the entity is actually added.
        if (!level.addFreshEntity(damaged)) {
            return null;
        }
        for (ServerPlayer player : raidPlayers(level, origin)) {
            player.sendSystemMessage(Component.literal(
                            "The floor gives way. Finish the Damaged Tumeken's Warden: 700 HP. Move RIGHT, LEFT, then MIDDLE.")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        return damaged;
    }

    /**
     * Snaps the boss back to its anchor if it has drifted more than 0.01 blocks (1e-4 squared),
     * then clears navigation, motion, rotation and fall distance so nothing moves it.
     */
    private static void keepStationary(OsrsNpcEntity boss, CompoundTag state) {
        double x = state.getInt(ANCHOR_X_TAG) + 0.5;
        double y = state.getInt(ANCHOR_Y_TAG);
        double z = state.getInt(ANCHOR_Z_TAG) + 0.5;
        if (boss.distanceToSqr(x, y, z) > 1.0e-4) {
            boss.setPos(x, y, z);
        }
        boss.getNavigation().stop();
        boss.setNoAi(true);
        boss.setNoGravity(true);
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setYRot(0.0f);
        boss.setYBodyRot(0.0f);
        boss.setYHeadRot(0.0f);
        boss.fallDistance = 0.0f;
    }

    /**
     * The countdown is frozen while nobody stands on the combat floor. A missing countdown key
     * falls back to a full interval.
     */
    private static void tickLaneAttack(ServerLevel level, OsrsNpcEntity boss, CompoundTag state, BlockPos origin) {
        if (damagedRoomPlayers(level, origin).isEmpty()) {
            return;
        }

        boolean enraged = state.getBoolean(ENRAGED_TAG);
        int warningTicks = enraged ? ENRAGED_WARNING_TICKS : NORMAL_WARNING_TICKS;
        int remaining = state.contains(LANE_COUNTDOWN_TAG)
                ? state.getInt(LANE_COUNTDOWN_TAG)
                : (enraged ? ENRAGED_LANE_INTERVAL : NORMAL_LANE_INTERVAL);
        // Trace (normal): stored 41 becomes 40, which equals the warning value, so the lane is
        // announced. Sparks follow at 40, 35 … 5, and at 0 the strike lands and the countdown
        // resets to 90.
        remaining--;

        if (remaining == warningTicks) {
            // floorMod keeps the index in 0..2 even if the stored step is negative or too large.
            int step = Math.floorMod(state.getInt(LANE_STEP_TAG), SAFE_LANE_SEQUENCE.length);
            int safeLane = SAFE_LANE_SEQUENCE[step];
            state.putInt(SAFE_LANE_TAG, safeLane);
            announceSafeLane(level, boss, origin, safeLane);
        }

        if (remaining <= warningTicks && remaining > 0 && remaining % 5 == 0) {
            // Reads the stored safe lane, which is only replaced on the announcement tick.
            telegraphDangerousLanes(level, origin, state.getInt(SAFE_LANE_TAG));
        }

        if (remaining <= 0) {
            strikeDangerousLanes(level, boss, origin, state.getInt(SAFE_LANE_TAG), enraged);
            state.putInt(LANE_STEP_TAG, Math.floorMod(state.getInt(LANE_STEP_TAG) + 1, SAFE_LANE_SEQUENCE.length));
            // The next interval follows the enrage state at strike time.
            remaining = enraged ? ENRAGED_LANE_INTERVAL : NORMAL_LANE_INTERVAL;
        }
        state.putInt(LANE_COUNTDOWN_TAG, remaining);
    }

    private static void announceSafeLane(ServerLevel level, OsrsNpcEntity boss, BlockPos origin, int safeLane) {
        String name = laneName(safeLane);
        for (ServerPlayer player : damagedRoomPlayers(level, origin)) {
            player.displayClientMessage(Component.literal("SAFE LANE: " + name)
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), true);
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 0.8f, 1.35f);
        boss.triggerBossAttackAnimation();
    }

    /**
     * Marks every third row (z -10, -7 … 14, nine rows) along each non-safe lane centre, skipping
     * tiles that have already collapsed to air.
     */
    private static void telegraphDangerousLanes(ServerLevel level, BlockPos origin, int safeLane) {
        int floorY = origin.getY() + FLOOR_Y;
        for (int lane = 0; lane < LANE_CENTERS.length; lane++) {
            if (lane == safeLane) {
                continue;
            }
            int x = origin.getX() + LANE_CENTERS[lane];
            for (int z = FLOOR_FRONT_Z; z <= FLOOR_BACK_Z; z += 3) {
                BlockPos floor = new BlockPos(x, floorY, origin.getZ() + z);
                if (!level.getBlockState(floor).isAir()) {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            x + 0.5, floorY + 1.15, origin.getZ() + z + 0.5,
                            2, 0.55, 0.08, 0.55, 0.015);
                }
            }
        }
    }

    /**
     * Only living, non-creative, non-spectator players over the combat floor are checked. Anyone
     * outside the safe lane takes 12 damage, or 16 when enraged.
     */
    private static void strikeDangerousLanes(ServerLevel level, OsrsNpcEntity boss, BlockPos origin,
                                             int safeLane, boolean enraged) {
        telegraphDangerousLanes(level, origin, safeLane);
        for (ServerPlayer player : raidPlayers(level, origin)) {
            if (!player.isAlive() || player.isCreative() || player.isSpectator()
                    || !isOverCombatFloor(player, origin)) {
                continue;
            }
            // The lane is measured from the floor centre (origin x + 0.5); e.g. a player at origin
            // x + 3.2 gives 2.7, which is over 1.5, so lane 2 (RIGHT).
            int playerLane = laneFor(player.getX() - (origin.getX() + 0.5));
            if (playerLane != safeLane) {
                player.hurt(boss.damageSources().mobAttack(boss), enraged ? 16.0f : 12.0f);
            }
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.HOSTILE, 0.9f, enraged ? 0.75f : 1.0f);
        boss.triggerBossAttackAnimation();
    }

    /**
     * The collapse countdown of 1 makes tickFloorCollapse, which runs later in this same tick,
     * drop the first tile immediately.
     */
    private static void beginEnrage(ServerLevel level, OsrsNpcEntity boss, CompoundTag state, BlockPos origin) {
        state.putBoolean(ENRAGED_TAG, true);
        state.putInt(COLLAPSE_COUNTDOWN_TAG, 1);
        state.putInt(COLLAPSE_STEP_TAG, 0);
        // Only shortens the running cycle: 80 ticks left becomes 65, while 30 stays 30.
        if (state.getInt(LANE_COUNTDOWN_TAG) > ENRAGED_LANE_INTERVAL) {
            state.putInt(LANE_COUNTDOWN_TAG, ENRAGED_LANE_INTERVAL);
        }
        boss.setCustomName(Component.literal("Damaged Tumeken's Warden - ENRAGED")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        // Enrage lightning strikes the centre of the back row.
        spawnVisualLightning(level, origin.getX(), origin.getY() + FLOOR_Y + 1, origin.getZ() + FLOOR_BACK_Z);
        level.playSound(null, boss.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.HOSTILE, 1.2f, 0.65f);
        for (ServerPlayer player : raidPlayers(level, origin)) {
            player.sendSystemMessage(Component.literal("ENRAGED AT 250 HP! Random floor tiles now fall away slowly; "
                            + "the final front row never collapses.")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
        boss.triggerBossAttackAnimation();
    }

    /**
     * Counts down between removals. When due, it picks a random non-air tile from every row except
     * the front one and removes it.
     */
    private static void tickFloorCollapse(ServerLevel level, OsrsNpcEntity boss, CompoundTag state, BlockPos origin) {
        int remaining = state.getInt(COLLAPSE_COUNTDOWN_TAG) - 1;
        if (remaining > 0) {
            state.putInt(COLLAPSE_COUNTDOWN_TAG, remaining);
            return;
        }

        // The front row at FLOOR_FRONT_Z is never a candidate, so it always remains.
        List<BlockPos> candidates = new ArrayList<>();
        for (int z = FLOOR_FRONT_Z + 1; z <= FLOOR_BACK_Z; z++) {
            for (int x = FLOOR_MIN_X; x <= FLOOR_MAX_X; x++) {
                BlockPos tile = origin.offset(x, FLOOR_Y, z);
                if (!level.getBlockState(tile).isAir()) {
                    candidates.add(tile);
                }
            }
        }
        // 24 removable rows × 9 columns = 216. The step written below is 216 − candidates + 1, so
        // the first removal on a full floor records 1.
        int totalTiles = (FLOOR_BACK_Z - FLOOR_FRONT_Z) * (FLOOR_MAX_X - FLOOR_MIN_X + 1);
        if (candidates.isEmpty()) {
            // The countdown is not reset here, so once the floor is gone the scan repeats every
            // tick.
            state.putInt(COLLAPSE_STEP_TAG, totalTiles);
            return;
        }

        int floorY = origin.getY() + FLOOR_Y;
        BlockPos tile = candidates.get(level.getRandom().nextInt(candidates.size()));
        int relativeZ = tile.getZ() - origin.getZ();
        removeFloorTile(level, tile);
        // The ceiling light for a row goes out only when all nine of its tiles are air.
        if (isCollapsedRow(level, origin, relativeZ)) {
            extinguishCeilingLight(level, origin, relativeZ);
        }
        spawnVisualLightning(level, tile.getX(), floorY + 1, tile.getZ());

        int removedTiles = totalTiles - candidates.size() + 1;
        state.putInt(COLLAPSE_STEP_TAG, removedTiles);
        state.putInt(COLLAPSE_COUNTDOWN_TAG, COLLAPSE_TILE_INTERVAL_TICKS);
        level.playSound(null, boss.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.HOSTILE, 0.55f, 0.78f);
        // One candidate before this removal means the last removable tile just fell.
        if (candidates.size() == 1) {
            for (ServerPlayer player : raidPlayers(level, origin)) {
                player.displayClientMessage(Component.literal("THE FINAL FRONT ROW REMAINS!")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
            }
        }
    }

    /**
     * True only when every column from -4 to 4 in the row is air.
     */
    private static boolean isCollapsedRow(ServerLevel level, BlockPos origin, int relativeZ) {
        for (int x = FLOOR_MIN_X; x <= FLOOR_MAX_X; x++) {
            if (!level.getBlockState(origin.offset(x, FLOOR_Y, relativeZ)).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing on air, so double removals add no particles.
     */
    private static void removeFloorTile(ServerLevel level, BlockPos tile) {
        if (level.getBlockState(tile).isAir()) {
            return;
        }
        level.setBlock(tile, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                tile.getX() + 0.5, tile.getY() + 0.8, tile.getZ() + 0.5,
                6, 0.35, 0.20, 0.35, 0.025);
    }

    /**
     * Only the centre-column ceiling block is changed, and only if it is a sea lantern.
     */
    private static void extinguishCeilingLight(ServerLevel level, BlockPos origin, int z) {
        BlockPos light = origin.offset(0, CEILING_Y, z);
        if (level.getBlockState(light).is(Blocks.SEA_LANTERN)) {
            level.setBlock(light, Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        }
    }

    /**
     * The bolt is visual only, so it gives the effect without a real strike. Particles are still
     * sent if the bolt could not be created.
     */
    private static void spawnVisualLightning(ServerLevel level, int x, int y, int z) {
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
        if (lightning != null) {
            lightning.setVisualOnly(true);
            lightning.moveTo(x + 0.5, y, z + 0.5);
            level.addFreshEntity(lightning);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x + 0.5, y + 0.2, z + 0.5,
                18, 0.70, 0.80, 0.70, 0.06);
    }

    private static void killPlayersBelowCollapsingFloor(ServerLevel level, OsrsNpcEntity boss, BlockPos origin) {
        // Example: floor at y 44 kills any survival player below y 42.5, i.e. one who fell through
        // a collapsed tile.
        double deathY = origin.getY() + FLOOR_Y - 1.5;
        for (ServerPlayer player : raidPlayers(level, origin)) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator() && player.getY() < deathY) {
                player.hurt(boss.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
            }
        }
    }

    /**
     * The platform zone covers x -5..6, z from -18 up to just before the front row, and floor −0.5
     * to floor +6. Creative players are not exempt, only spectators and the dead.
     */
    private static void keepPlayersOffWardenPlatform(ServerLevel level, BlockPos origin) {
        double floorY = origin.getY() + FLOOR_Y;
        for (ServerPlayer player : raidPlayers(level, origin)) {
            double relativeX = player.getX() - origin.getX();
            double relativeZ = player.getZ() - origin.getZ();
            boolean overPlatform = relativeX >= FLOOR_MIN_X - 1.0
                    && relativeX <= FLOOR_MAX_X + 2.0
                    && relativeZ >= WARDEN_Z - 3.0
                    && relativeZ < FLOOR_FRONT_Z
                    && player.getY() >= floorY - 0.5
                    && player.getY() <= floorY + 6.0;
            if (!player.isAlive() || player.isSpectator() || !overPlatform) {
                continue;
            }
            // Clamps x to the floor columns; e.g. a player at origin x + 6 is placed at origin x +
            // 4.5 on the front row, facing yaw 180.
            double safeX = Math.max(origin.getX() + FLOOR_MIN_X + 0.5,
                    Math.min(origin.getX() + FLOOR_MAX_X + 0.5, player.getX()));
            player.stopRiding();
            player.teleportTo(level, safeX, floorY + 1.0, origin.getZ() + FLOOR_FRONT_Z + 0.5, 180.0f, 0.0f);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0f;
            player.displayClientMessage(Component.literal("The Warden's platform cannot be entered.")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Block bounds are inclusive at the low edge and exclusive at the high edge: x [-4, 5), z
     * [-10, 15), height from floor −0.5 to floor +4.
     */
    private static boolean isOverCombatFloor(ServerPlayer player, BlockPos origin) {
        double relativeX = player.getX() - origin.getX();
        double relativeZ = player.getZ() - origin.getZ();
        return relativeX >= FLOOR_MIN_X && relativeX < FLOOR_MAX_X + 1.0
                && relativeZ >= FLOOR_FRONT_Z && relativeZ < FLOOR_BACK_Z + 1.0
                && player.getY() >= origin.getY() + FLOOR_Y - 0.5
                && player.getY() <= origin.getY() + FLOOR_Y + 4.0;
    }

    /**
     * Thresholds of ±1.5 split the 9-wide floor around centre offsets -3, 0 and 3.
     */
    private static int laneFor(double relativeXFromCenter) {
        if (relativeXFromCenter < -1.5) {
            return 0;
        }
        if (relativeXFromCenter > 1.5) {
            return 2;
        }
        return 1;
    }

    /**
     * Any value other than 0 or 2 reads as MIDDLE.
     */
    private static String laneName(int lane) {
        return switch (lane) {
            case 0 -> "LEFT";
            case 2 -> "RIGHT";
            default -> "MIDDLE";
        };
    }

    /**
     * Places players three to a row across the lanes: index 0 left, 1 middle, 2 right, 3 left one
     * row further. On the floor, rows step from z 12.5 by -3, capped at row 6 (z -5.5). In the
     * loot room, rows step from z -74.5 by +2, capped at row 4.
     */
    private static void teleportRaidTeam(ServerLevel level, BlockPos origin, boolean lootRoom) {
        List<ServerPlayer> players = raidPlayers(level, origin);
        for (int index = 0; index < players.size(); index++) {
            ServerPlayer player = players.get(index);
            int laneOffset = LANE_CENTERS[index % LANE_CENTERS.length];
            int rowOffset = index / LANE_CENTERS.length;
            double x = origin.getX() + laneOffset + 0.5;
            double y = origin.getY() + (lootRoom ? 1.0 : FLOOR_Y + 1.0);
            double z = origin.getZ() + (lootRoom
                    ? -74.5 + Math.min(rowOffset, 4) * 2.0
                    : PLAYER_ENTRY_Z + 0.5 - Math.min(rowOffset, 6) * 3.0);
            player.stopRiding();
            player.teleportTo(level, x, y, z, 180.0f, 0.0f);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0f;
            if (lootRoom) {
                player.sendSystemMessage(Component.literal("Damaged Tumeken's Warden defeated. The ToA loot room is open.")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            }
        }
    }

    /**
     * Players assigned to this raid within ±152 x and ±172 z of the origin, and from 48 below to
     * 141 above it.
     */
    private static List<ServerPlayer> raidPlayers(ServerLevel level, BlockPos origin) {
        return level.players().stream()
                .filter(player -> RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT))
                .filter(player -> Math.abs(player.getX() - origin.getX()) <= 152.0)
                .filter(player -> Math.abs(player.getZ() - origin.getZ()) <= 172.0)
                .filter(player -> player.getY() >= origin.getY() - 48.0
                        && player.getY() <= origin.getY() + 141.0)
                .toList();
    }

    private static List<ServerPlayer> damagedRoomPlayers(ServerLevel level, BlockPos origin) {
        return raidPlayers(level, origin).stream()
                .filter(player -> isOverCombatFloor(player, origin))
                .toList();
    }

    /**
     * Missing keys read as 0 through CompoundTag.getInt.
     */
    private static BlockPos raidOrigin(CompoundTag tag) {
        return new BlockPos(
                tag.getInt("anotherscapeRaidOriginX"),
                tag.getInt("anotherscapeRaidOriginY"),
                tag.getInt("anotherscapeRaidOriginZ"));
    }
}
