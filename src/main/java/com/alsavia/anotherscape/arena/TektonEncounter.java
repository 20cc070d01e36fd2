/*
 * Runs a scripted repair sequence for the raid's Tekton boss, driven from the entity's tick and
 * damage hooks. capIncomingDamage clamps hits so health lands on the next repair threshold, and
 * the next tick sees health at that threshold and takes over from the normal AI. The sequence then
 * walks Tekton to an anvil stand, heals him there while he cannot be hurt, and walks him back to a
 * combat stand while dropping pointed dripstone on players in the room. Phase, timing, heal start,
 * repair count and pending dripstone cleanup all live in the entity's persistent NBT, so each tick
 * reads and writes that shared state rather than fields.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.NpcCombatTargeting;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TektonEncounter {
    private static final String RAID_ID = "chambers_of_xeric_cm";
    /**
     * Holds the current phase. A missing tag reads as 0, which equals TEKTON_STAGE, so normal
     * combat needs no stored value and removing the tag ends the sequence.
     */
    private static final String PHASE_TAG = "anotherscapeTektonRepairPhase";
    private static final String PHASE_START_TAG = "anotherscapeTektonRepairPhaseStart";
    private static final String COMPLETED_REPAIRS_TAG = "anotherscapeTektonCompletedRepairs";
    private static final String HEAL_START_TAG = "anotherscapeTektonHealStart";
    private static final String DRIPSTONE_BLOCKS_TAG = "anotherscapeTektonDripstoneBlocks";
    private static final String DRIPSTONE_CLEAR_AT_TAG = "anotherscapeTektonDripstoneClearAt";
    private static final String DRIPSTONE_ENTITY_TAG_PREFIX = "anotherscapeTektonDripstone:";
    /**
     * Used both as the raid stage index for room and tile lookups and as the phase value meaning
     * normal combat.
     */
    private static final int TEKTON_STAGE = 0;
    private static final int RETURNING_PHASE = 1;
    private static final int HEALING_PHASE = 2;
    private static final int RETURNING_TO_COMBAT_PHASE = 3;
    /**
     * Source-map tile coordinates, converted to world positions through
     * CoxRaidLayout.targetTileCenter with ANVIL_SOURCE_PLANE.
     */
    private static final int ANVIL_SOURCE_X = 3303;
    private static final int ANVIL_SOURCE_Y = 5293;
    private static final int ANVIL_STAND_SOURCE_X = 3308;
    private static final int ANVIL_STAND_SOURCE_Y = 5296;
    private static final int COMBAT_STAND_SOURCE_X = 3312;
    private static final int COMBAT_STAND_SOURCE_Y = 5296;
    private static final int ANVIL_SOURCE_PLANE = 1;
    /**
     * At RETURN_SPEED this allows 160 * 0.22 = 35.2 blocks of walking before Tekton is snapped to
     * his destination.
     */
    private static final int RETURN_TIMEOUT_TICKS = 160;
    private static final int HEAL_TICKS = 100;
    private static final int DRIPSTONE_DROP_HEIGHT = 10;
    private static final int DRIPSTONE_LIFETIME_TICKS = 160;
    private static final double RETURN_SPEED = 0.22D;
    private static final double ANVIL_ARRIVAL_DISTANCE = 0.8D;
    private static final float HEAL_FRACTION = 0.15F;
    /**
     * Fractions of max health that each start one repair. With a single entry, only one repair
     * happens, at 33% health.
     */
    private static final float[] REPAIR_THRESHOLDS = {0.33F};

    private TektonEncounter() {
    }

    // Blocks damage while at the anvil and clamps hits so health stops at the next repair threshold.
    public static float capIncomingDamage(OsrsNpcEntity tekton, float amount) {
        // Non-raid Tektons and heals or zero damage pass through unchanged.
        if (!isRaidTekton(tekton)) {
            return amount;
        }
        if (amount <= 0.0F) {
            return amount;
        }
        CompoundTag data = tekton.getPersistentData();
        if (isAnvilInvulnerablePhase(data.getInt(PHASE_TAG))) {
            return 0.0F;
        }
        int completed = data.getInt(COMPLETED_REPAIRS_TAG);
        // Once every threshold has been repaired, damage is no longer clamped.
        if (completed >= REPAIR_THRESHOLDS.length) {
            return amount;
        }
        float threshold = tekton.getMaxHealth() * REPAIR_THRESHOLDS[completed];
        float predictedHealth = tekton.getHealth() - amount;
        if (predictedHealth > threshold) {
            return amount;
        }
        // Example with max health 300 and health 120: the threshold is 99, so a 30 hit would leave
        // 90 and is cut to 21. If health is already at or below the threshold, this returns 0
        // until tick starts the repair.
        return Math.max(0.0F, tekton.getHealth() - threshold);
    }

    // Returns true while the repair sequence is driving Tekton instead of its normal AI.
    public static boolean tick(OsrsNpcEntity tekton) {
        if (!isRaidTekton(tekton)) {
            return false;
        }
        if (!(tekton.level() instanceof ServerLevel level)) {
            return false;
        }
        // Runs before the death check, so an expired volley is still cleared on the tick Tekton
        // dies.
        tickTemporaryDripstone(level, tekton);
        if (tekton.isDeadOrDying()) {
            clearTemporaryDripstone(level, tekton);
            return false;
        }
        CompoundTag data = tekton.getPersistentData();
        int completed = data.getInt(COMPLETED_REPAIRS_TAG);
        int phase = data.getInt(PHASE_TAG);
        // The 0.01 tolerance lets float rounding from the clamped hit still count as reaching the
        // threshold.
        if (phase == TEKTON_STAGE
            && completed < REPAIR_THRESHOLDS.length
            && tekton.getHealth() <= tekton.getMaxHealth() * REPAIR_THRESHOLDS[completed] + 0.01F) {
            beginReturn(level, tekton, data);
        }
        // Re-read because beginReturn may just have changed the phase.
        phase = data.getInt(PHASE_TAG);
        if (phase == TEKTON_STAGE) {
            return false;
        }

        // Invulnerability is re-derived from the stored phase every tick. The walk back to combat
        // is hittable, but the AI stays off throughout.
        tekton.setInvulnerable(isAnvilInvulnerablePhase(phase));
        tekton.setNoAi(true);
        tekton.setTarget(null);
        tekton.getNavigation().stop();

        if (phase == RETURNING_PHASE) {
            tickReturn(level, tekton, data);
        } else if (phase == HEALING_PHASE) {
            tickHealing(level, tekton, data);
        } else if (phase == RETURNING_TO_COMBAT_PHASE) {
            tickCombatReturn(level, tekton, data);
        } else {
            finishRepair(level, tekton, data);
        }
        return true;
    }

    /**
     * Stamps the phase start so tickReturn can apply its timeout from this tick.
     */
    private static void beginReturn(ServerLevel level, OsrsNpcEntity tekton, CompoundTag data) {
        data.putInt(PHASE_TAG, RETURNING_PHASE);
        data.putLong(PHASE_START_TAG, level.getGameTime());
        tekton.setInvulnerable(true);
        tekton.setNoAi(true);
        tekton.setTarget(null);
        tekton.getNavigation().stop();
        announce(playersInRoom(level), "Tekton retreats to his anvil and becomes invulnerable!", ChatFormatting.GOLD);
        level.playSound(null, tekton.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    private static void tickReturn(ServerLevel level, OsrsNpcEntity tekton, CompoundTag data) {
        BlockPos target = anvilStand(level);
        double targetX = target.getX() + 0.5D;
        double targetZ = target.getZ() + 0.5D;
        double dx = targetX - tekton.getX();
        double dz = targetZ - tekton.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        long elapsed = level.getGameTime() - data.getLong(PHASE_START_TAG);
        // Arrival within 0.8 blocks, or the 160-tick timeout if the path is blocked, snaps Tekton
        // onto the stand and starts healing.
        if (distance <= ANVIL_ARRIVAL_DISTANCE || elapsed >= RETURN_TIMEOUT_TICKS) {
            tekton.setPos(targetX, target.getY(), targetZ);
            beginHealing(level, tekton, data, target);
            return;
        }
        // atan2 gives the angle from the +X axis, and subtracting 90 converts it to Minecraft yaw.
        // For example, a target due south (dx 0, dz 1) gives 90 - 90 = 0, which faces +Z.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        tekton.setYRot(yaw);
        tekton.setYBodyRot(yaw);
        tekton.setYHeadRot(yaw);
        // A horizontal unit vector scaled by the smaller of 0.22 and the remaining distance, so a
        // step never overshoots the target. Y stays 0, and vertical placement happens only in the
        // final snap.
        Vec3 step = new Vec3(dx / distance * Math.min(RETURN_SPEED, distance), 0.0D, dz / distance * Math.min(RETURN_SPEED, distance));
        tekton.move(MoverType.SELF, step);
        // Clears leftover velocity, because with the AI off nothing else would damp it.
        tekton.setDeltaMovement(Vec3.ZERO);
    }

    private static void beginHealing(ServerLevel level, OsrsNpcEntity tekton, CompoundTag data, BlockPos target) {
        data.putInt(PHASE_TAG, HEALING_PHASE);
        data.putLong(PHASE_START_TAG, level.getGameTime());
        // Heal progress is interpolated from the health Tekton had on arrival, not from his
        // current health.
        data.putFloat(HEAL_START_TAG, tekton.getHealth());
        faceAnvil(level, tekton);
        tekton.triggerBossAnimation("stab", 20);
        level.playSound(null, target, SoundEvents.ANVIL_USE, SoundSource.HOSTILE, 1.1F, 0.65F);
        announce(playersInRoom(level), "Tekton repairs himself at the Giant Anvil.", ChatFormatting.RED);
    }

    private static void tickHealing(ServerLevel level, OsrsNpcEntity tekton, CompoundTag data) {
        BlockPos target = anvilStand(level);
        // Pinned to the stand every tick, so knockback cannot move him during the heal.
        tekton.setPos(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D);
        tekton.setDeltaMovement(Vec3.ZERO);
        faceAnvil(level, tekton);
        long elapsed = Math.max(0L, level.getGameTime() - data.getLong(PHASE_START_TAG));
        float progress = Mth.clamp(elapsed / (float) HEAL_TICKS, 0.0F, 1.0F);
        // Example with max health 300 and a start of 99: the full heal adds 300 * 0.15 = 45, so at
        // elapsed 50 health is 99 + 22.5 = 121.5.
        float healedHealth = data.getFloat(HEAL_START_TAG) + tekton.getMaxHealth() * HEAL_FRACTION * progress;
        // Never lowers health and never exceeds max health.
        tekton.setHealth(Math.min(tekton.getMaxHealth(), Math.max(tekton.getHealth(), healedHealth)));
        // Fires at elapsed 20, 40, 60, 80 and 100. The anvil sound's pitch rises from 0.72 toward
        // 0.9 as progress reaches 1.
        if (elapsed > 0L && elapsed % 20L == 0L) {
            tekton.triggerBossAnimation("stab", 20);
            level.playSound(null, target, SoundEvents.ANVIL_USE, SoundSource.HOSTILE, 1.0F, 0.72F + progress * 0.18F);
            level.sendParticles(ParticleTypes.LAVA, tekton.getX(), tekton.getY() + 1.2D, tekton.getZ(), 8, 1.0D, 0.35D, 1.0D, 0.03D);
        }
        if (elapsed >= HEAL_TICKS) {
            beginCombatReturn(level, tekton, data);
        }
    }

    private static void beginCombatReturn(ServerLevel level, OsrsNpcEntity tekton, CompoundTag data) {
        data.putInt(PHASE_TAG, RETURNING_TO_COMBAT_PHASE);
        data.putLong(PHASE_START_TAG, level.getGameTime());
        // Tekton can be hurt again from here on, while he walks back to the combat stand.
        tekton.setInvulnerable(false);
        List<ServerPlayer> players = playersInRoom(level);
        launchDripstoneVolley(level, tekton, players);
        announce(players, "Tekton finishes repairing and returns to battle. Dripstone is falling from above!", ChatFormatting.RED);
    }

    /**
     * Same walk as tickReturn, but toward the combat stand, and it ends the sequence instead of
     * starting the heal.
     */
    private static void tickCombatReturn(ServerLevel level, OsrsNpcEntity tekton, CompoundTag data) {
        BlockPos target = combatStand(level);
        double targetX = target.getX() + 0.5D;
        double targetZ = target.getZ() + 0.5D;
        double dx = targetX - tekton.getX();
        double dz = targetZ - tekton.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        long elapsed = level.getGameTime() - data.getLong(PHASE_START_TAG);
        if (distance <= ANVIL_ARRIVAL_DISTANCE || elapsed >= RETURN_TIMEOUT_TICKS) {
            tekton.setPos(targetX, target.getY(), targetZ);
            finishRepair(level, tekton, data);
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        tekton.setYRot(yaw);
        tekton.setYBodyRot(yaw);
        tekton.setYHeadRot(yaw);
        Vec3 step = new Vec3(dx / distance * Math.min(RETURN_SPEED, distance), 0.0D, dz / distance * Math.min(RETURN_SPEED, distance));
        tekton.move(MoverType.SELF, step);
        tekton.setDeltaMovement(Vec3.ZERO);
    }

    private static void finishRepair(ServerLevel level, OsrsNpcEntity tekton, CompoundTag data) {
        // Clamped so the count never passes the number of thresholds, which keeps it a valid index
        // check in capIncomingDamage and tick.
        data.putInt(COMPLETED_REPAIRS_TAG, Math.min(REPAIR_THRESHOLDS.length, data.getInt(COMPLETED_REPAIRS_TAG) + 1));
        data.remove(PHASE_TAG);
        data.remove(PHASE_START_TAG);
        data.remove(HEAL_START_TAG);
        tekton.setInvulnerable(false);
        tekton.setNoAi(false);
        List<ServerPlayer> players = playersInRoom(level);
        if (!players.isEmpty()) {
            // Picks a random eligible player. With none in the room, the target stays null from
            // the earlier reset.
            tekton.setTarget(players.get(level.random.nextInt(players.size())));
        }
    }

    private static void launchDripstoneVolley(ServerLevel level, OsrsNpcEntity tekton, List<ServerPlayer> targets) {
        // A new volley first removes any dripstone left from the previous one, so only one set of
        // positions is ever tracked.
        clearTemporaryDripstone(level, tekton);
        List<Long> landingBlocks = new ArrayList<>();
        // The tag includes Tekton's UUID, so cleanup can find only this Tekton's falling blocks.
        String entityTag = dripstoneEntityTag(tekton);
        for (ServerPlayer target : targets) {
            // Players whose column is blocked, or who have no sturdy floor, are skipped silently.
            BlockPos feet = supportedFeet(level, target.blockPosition());
            BlockPos spawn = feet.above(DRIPSTONE_DROP_HEIGHT);
            if (!canDropDripstone(level, feet, spawn)) {
                continue;
            }
            // The raw Property cast lets setValue accept the tip-direction property with a
            // Direction value.
            BlockState dripstone = (BlockState) Blocks.POINTED_DRIPSTONE.defaultBlockState().setValue((Property) PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN);
            FallingBlockEntity falling = FallingBlockEntity.fall(level, spawn, dripstone);
            // The block damages entities it lands on, scaled by fall distance with a cap of 24,
            // and disableDrop stops it leaving an item if it breaks.
            falling.setHurtsEntities(2.5F, 24);
            falling.disableDrop();
            falling.addTag(entityTag);
            falling.setDeltaMovement(0.0D, -0.12D, 0.0D);
            // Records the player's feet position as the expected landing block, for later removal.
            landingBlocks.add(feet.asLong());
            level.sendParticles(ParticleTypes.DUST_PLUME, feet.getX() + 0.5D, feet.getY() + 0.15D, feet.getZ() + 0.5D, 28, 0.7D, 0.08D, 0.7D, 0.02D);
            target.displayClientMessage(Component.literal("Dripstone above you - move!"), true);
            level.playSound(null, target.blockPosition(), SoundEvents.POINTED_DRIPSTONE_FALL, SoundSource.HOSTILE, 1.0F, 0.7F);
        }
        // When no player got a drop, no cleanup deadline is stored, and tickTemporaryDripstone
        // stays idle.
        if (!landingBlocks.isEmpty()) {
            // putLongArray needs a primitive long[], so the boxed list is copied.
            long[] positions = new long[landingBlocks.size()];
            for (int index = 0; index < landingBlocks.size(); index++) {
                positions[index] = landingBlocks.get(index);
            }
            CompoundTag data = tekton.getPersistentData();
            data.putLongArray(DRIPSTONE_BLOCKS_TAG, positions);
            data.putLong(DRIPSTONE_CLEAR_AT_TAG, level.getGameTime() + DRIPSTONE_LIFETIME_TICKS);
        }
    }

    private static void tickTemporaryDripstone(ServerLevel level, OsrsNpcEntity tekton) {
        CompoundTag data = tekton.getPersistentData();
        // A missing deadline reads as 0, meaning nothing is pending.
        long clearAt = data.getLong(DRIPSTONE_CLEAR_AT_TAG);
        if (clearAt > 0L && level.getGameTime() >= clearAt) {
            clearTemporaryDripstone(level, tekton);
        }
    }

    // Removes landed dripstone blocks and any still-falling dripstone entities from this Tekton's volley.
    private static void clearTemporaryDripstone(ServerLevel level, OsrsNpcEntity tekton) {
        CompoundTag data = tekton.getPersistentData();
        for (long packedPosition : data.getLongArray(DRIPSTONE_BLOCKS_TAG)) {
            BlockPos position = BlockPos.of(packedPosition);
            // Only blocks that are still pointed dripstone are removed, so a position changed
            // since the drop is left alone.
            if (level.getBlockState(position).is(Blocks.POINTED_DRIPSTONE)) {
                // Flag 11 combines neighbour updates, client sync and forced re-render.
                level.setBlock(position, Blocks.AIR.defaultBlockState(), 11);
            }
        }
        String entityTag = dripstoneEntityTag(tekton);
        CoxRaidLayout.Room room = CoxRaidLayout.room(TEKTON_STAGE);
        // The box spans the full default world height, from -64 to 320, so falling blocks anywhere
        // above the room are found.
        AABB roomBounds = new AABB(room.targetMinX(), -64.0D, room.targetMinZ(), room.targetMaxXExclusive(), 320.0D, room.targetMaxZExclusive());
        List<FallingBlockEntity> entities = level.getEntitiesOfClass(FallingBlockEntity.class, roomBounds, falling -> falling.getTags().contains(entityTag));
        entities.forEach(Entity::discard);
        data.remove(DRIPSTONE_BLOCKS_TAG);
        data.remove(DRIPSTONE_CLEAR_AT_TAG);
    }

    /**
     * Requires the spawn block and all ten blocks from the feet upward to be empty, an unbroken
     * fall path, plus a floor with a sturdy top face.
     */
    private static boolean canDropDripstone(ServerLevel level, BlockPos feet, BlockPos spawn) {
        if (!level.isEmptyBlock(spawn)) {
            return false;
        }
        for (int y = 0; y < DRIPSTONE_DROP_HEIGHT; y++) {
            if (!level.isEmptyBlock(feet.above(y))) {
                return false;
            }
        }
        BlockPos floor = feet.below();
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    /**
     * Tries up to four blocks below the player, for example when jumping or falling, to find a
     * sturdy floor. If none is found it returns the start, which canDropDripstone then rejects for
     * lacking a floor.
     */
    private static BlockPos supportedFeet(ServerLevel level, BlockPos startingFeet) {
        for (int offset = 0; offset <= 4; offset++) {
            BlockPos feet = startingFeet.below(offset);
            BlockPos floor = feet.below();
            if (level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                return feet;
            }
        }
        return startingFeet;
    }

    private static BlockPos anvilStand(ServerLevel level) {
        // Uses the block one above the mapped tile position as the place Tekton's feet are set.
        return CoxRaidLayout.targetTileCenter(TEKTON_STAGE, ANVIL_STAND_SOURCE_X, ANVIL_STAND_SOURCE_Y, ANVIL_SOURCE_PLANE, OsrsMapData.forServer(level.getServer())).above();
    }

    private static BlockPos combatStand(ServerLevel level) {
        return CoxRaidLayout.targetTileCenter(TEKTON_STAGE, COMBAT_STAND_SOURCE_X, COMBAT_STAND_SOURCE_Y, ANVIL_SOURCE_PLANE, OsrsMapData.forServer(level.getServer())).above();
    }

    private static boolean isAnvilInvulnerablePhase(int phase) {
        return phase == RETURNING_PHASE || phase == HEALING_PHASE;
    }

    private static void faceAnvil(ServerLevel level, OsrsNpcEntity tekton) {
        // Only the X and Z of the anvil tile are used, so no above() is needed here.
        BlockPos anvil = CoxRaidLayout.targetTileCenter(TEKTON_STAGE, ANVIL_SOURCE_X, ANVIL_SOURCE_Y, ANVIL_SOURCE_PLANE, OsrsMapData.forServer(level.getServer()));
        double dx = anvil.getX() + 0.5D - tekton.getX();
        double dz = anvil.getZ() + 0.5D - tekton.getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        tekton.setYRot(yaw);
        tekton.setYBodyRot(yaw);
        tekton.setYHeadRot(yaw);
        tekton.setXRot(0.0F);
    }

    private static boolean isRaidTekton(OsrsNpcEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // getString returns an empty string for a missing tag, so entities without the raid tags
        // never match.
        return entity.getType() == OsrsGeneratedContent.TEKTON.get()
            && RAID_ID.equals(data.getString("anotherscapeRaidId"))
            && data.getInt("anotherscapeRaidStage") == TEKTON_STAGE;
    }

    /**
     * Shared by announcements, dripstone targeting and retargeting. It keeps only attackable
     * players who are assigned to the Chambers of Xeric raid and stand inside the Tekton room.
     */
    private static List<ServerPlayer> playersInRoom(ServerLevel level) {
        CoxRaidLayout.Room room = CoxRaidLayout.room(TEKTON_STAGE);
        return level.players().stream()
            .filter(NpcCombatTargeting::canAttack)
            .filter(player -> RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC))
            .filter(player -> room.containsTarget(player.blockPosition()))
            .toList();
    }

    private static void announce(List<ServerPlayer> players, String text, ChatFormatting colour) {
        // Builds one styled message and sends that same component to every listed player.
        Component message = Component.literal(text).withStyle(colour, ChatFormatting.BOLD);
        players.forEach(player -> player.sendSystemMessage(message));
    }

    private static String dripstoneEntityTag(OsrsNpcEntity tekton) {
        return DRIPSTONE_ENTITY_TAG_PREFIX + tekton.getStringUUID();
    }
}
