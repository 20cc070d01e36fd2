/*
 * Runs the Great Olm boss fight on the server side for a head entity and two hand entities, with
 * all fight state kept in the persistent NBT data of those entities and of the players. Each
 * part's tick goes through tickPart: hands only check whether a disabled period has ended, while
 * the head turns toward a side, counts down a side check, and after a confirmed check picks one of
 * four random attacks. Damage hooks stop the head from being hurt while a hand lives, force both
 * hands to be disabled at the same time, and turn the head toward whichever side was hit. Fire
 * traps are rings of fire-wall blocks around a player, whose packed positions are stored on that
 * player. They are removed when the player escapes or puts them out, or when the last part of the
 * encounter dies.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.arena.CoxRaidFlow;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.enchanting.RunicEnchantmentType;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GreatOlmEncounter {
    static final float HEAD_HITBOX_WIDTH = 13F;

    /**
     * Set on every part of the encounter, either by markPart or later by tickPart once a
     * raid-tagged part is seen without it.
     */
    public static final String PART_TAG = "anotherscapeOlmPart";
    /**
     * Only the head carries this key; rewardKey swaps in the Great Olm reward id when it is
     * present and parses.
     */
    public static final String REWARD_ALIAS_TAG = "anotherscapeBossRewardAlias";
    /**
     * Set on both hands by markPart and read back through suppressesDrops.
     */
    public static final String SUPPRESS_DROPS_TAG = "anotherscapeSuppressDrops";
    /**
     * Stored on the trapped player, not on the boss, as a long array of BlockPos.asLong values.
     */
    public static final String FIRE_TRAP_BLOCKS_TAG = "anotherscapeOlmFireTrapBlocks";

    /**
     * Holds -1, 0 or 1; -1 means the negative-Z half relative to encounterCenterZ, 1 the positive
     * half and 0 the centre, and readers clamp it into that range.
     */
    private static final String HEAD_TURN_SIDE_TAG = "anotherscapeOlmHeadTurnSide";
    /**
     * Absolute game time until which a disabled hand ignores damage.
     */
    private static final String HAND_DOWN_UNTIL = "anotherscapeOlmHandDownUntil";
    /**
     * Once set, capCoordinatedHandDamage and tickRecoveringHand leave the hand alone, so it can be
     * killed normally.
     */
    private static final String HANDS_RELEASED = "anotherscapeOlmHandsReleased";
    private static final String HEAD_TURN_TICKS_TAG = "anotherscapeOlmHeadTurnTicks";
    private static final String ATTACK_COOLDOWN_TAG = "anotherscapeOlmFireAttackCooldown";
    private static final String LAST_ATTACKER_TAG = "anotherscapeOlmLastAttacker";
    /**
     * A pending side check stores its target, side and remaining ticks under these three keys;
     * resolveSideCheck removes all three.
     */
    private static final String PENDING_ATTACK_PLAYER_TAG = "anotherscapeOlmPendingAttackPlayer";
    private static final String PENDING_ATTACK_SIDE_TAG = "anotherscapeOlmPendingAttackSide";
    private static final String PENDING_ATTACK_TICKS_TAG = "anotherscapeOlmPendingAttackTicks";
    private static final String DRIPSTONE_BLOCKS_TAG = "anotherscapeOlmDripstoneBlocks";
    private static final String DRIPSTONE_TICKS_TAG = "anotherscapeOlmDripstoneTicks";
    private static final String HAND_SHIELD_NOTICE_TICK_TAG = "anotherscapeOlmHandShieldNoticeTick";
    private static final String COX_RAID_ID = "chambers_of_xeric_cm";
    private static final String GREAT_OLM_REWARD_ID = "great_olm";
    private static final String NORMAL_PROJECTILE_TEXTURE = "cache_boss_1665";
    private static final String FIRE_PROJECTILE_TEXTURE = "cache_boss_1667";
    /**
     * Compared with the anotherscapeRaidStage tag to decide whether an entity belongs to the Olm
     * stage of the raid.
     */
    private static final int OLM_STAGE = 18;
    /**
     * Zero, so a freshly marked head may start a side check on its first eligible tick.
     */
    private static final int INITIAL_ATTACK_DELAY = 0;
    /**
     * Delay between the smoke warning in beginSideCheck and the moment the target's side is
     * checked.
     */
    private static final int SIDE_CHECK_TICKS = 10;
    private static final int ATTACK_COOLDOWN_TICKS = 35;
    private static final int FAILED_SIDE_RETRY_TICKS = 20;
    private static final int HEAD_TURN_HOLD_TICKS = 50;
    /**
     * The head swings 35 degrees either side of east at 1 degree per tick, so crossing from one
     * side to the other takes 70 ticks.
     */
    private static final float HEAD_TURN_DEGREES = 35F;
    private static final float HEAD_TURN_SPEED = 1F;
    /**
     * The falling dripstone appears 10 blocks above the target and its landed block is removed
     * after 160 ticks.
     */
    private static final int DRIPSTONE_DROP_HEIGHT = 10;
    private static final int DRIPSTONE_LIFETIME_TICKS = 160;
    /**
     * Radius 2 gives a 5 by 5 ring of 16 cells per layer, and height 2 doubles that to 32 blocks,
     * the capacity used in fireWallPositions.
     */
    private static final int FIRE_WALL_RADIUS = 2;
    private static final int FIRE_WALL_HEIGHT = 2;
    /**
     * Trap centres tried in order: the target's own column first, then the four neighbouring
     * columns.
     */
    private static final int[][] TRAP_CENTER_OFFSETS = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private GreatOlmEncounter() {
    }

    /**
     * A head gets the reward alias and, only if it has none yet, a starting attack cooldown, so
     * re-marking never resets a running cooldown. A hand loses any alias and has its drops
     * suppressed. Both are made persistent so the world does not despawn them mid-fight.
     */
    public static void markPart(OsrsNpcEntity entity, boolean rewardHead) {
        CompoundTag data = entity.getPersistentData();
        data.putBoolean(PART_TAG, true);
        if (rewardHead) {
            data.putString(REWARD_ALIAS_TAG, ResourceLocation.fromNamespaceAndPath("anotherscape",
                    GREAT_OLM_REWARD_ID).toString());
            data.remove(SUPPRESS_DROPS_TAG);
            if (!data.contains(ATTACK_COOLDOWN_TAG)) {
                data.putInt(ATTACK_COOLDOWN_TAG, INITIAL_ATTACK_DELAY);
            }
        } else {
            data.remove(REWARD_ALIAS_TAG);
            data.putBoolean(SUPPRESS_DROPS_TAG, true);
        }
        entity.setPersistenceRequired();
    }

    /**
     * Per-tick driver for every part, server side only. Order matters: the head's dripstone and
     * turn timers run before the active-encounter check, so temporary blocks still expire and the
     * head swings back to centre after the raid stops. Then the tick either advances a pending
     * side check, or counts down the cooldown, or starts a new side check.
     */
    static void tickPart(OsrsNpcEntity part) {
        if (part.level().isClientSide()) {
            return;
        }
        // Parts spawned with raid tags but never marked are picked up here lazily.
        if (!part.getPersistentData().getBoolean(PART_TAG) && isTaggedCoxFinalStage(part)) {
            markPart(part, isHead(part));
        }
        if (!isHead(part)) {
            tickRecoveringHand(part);
            return;
        }
        tickTemporaryDripstone(part);
        tickHeadTurn(part);
        // Outside an active encounter, or while dying, the head drops its target and starts no
        // attacks.
        if (!isActiveRaidPart(part) || part.isDeadOrDying()) {
            part.setTarget(null);
            return;
        }
        CompoundTag data = part.getPersistentData();

        int pendingTicks = data.getInt(PENDING_ATTACK_TICKS_TAG);
        // During a pending check the head keeps aiming at the stored player, which may be null if
        // that player became invalid, instead of switching to whoever is nearest.
        ServerPlayer target = pendingTicks > 0 ? pendingPlayer(part) : findNearestTarget(part);
        part.setTarget(target);
        if (pendingTicks > 0) {
            data.putInt(PENDING_ATTACK_TICKS_TAG, pendingTicks - 1);
            // The stored count is read before it is decremented. A check started at 10 therefore
            // resolves on the tick that reads 1, which is the tenth tick after it began.
            if (pendingTicks == 1) {
                resolveSideCheck(part);
            }
            return;
        }

        int cooldown = data.getInt(ATTACK_COOLDOWN_TAG);
        if (cooldown > 0) {
            data.putInt(ATTACK_COOLDOWN_TAG, cooldown - 1);
            return;
        }

        // The last attacker is preferred when they stand on the side the head already faces;
        // findTargetOnSide returns null for side 0, so a centred head always falls through to the
        // nearest player.
        int side = Mth.clamp(data.getInt(HEAD_TURN_SIDE_TAG), -1, 1);
        ServerPlayer sideTarget = findTargetOnSide(part, side, lastAttackerId(data));

        if (sideTarget == null) {
            sideTarget = findNearestTarget(part);
            if (sideTarget != null) {
                // The side comes from the fallback target's position, so beginSideCheck below
                // never receives side 0 for a non-null target.
                side = sideForTarget(part, sideTarget);
            }
        }

        if (sideTarget == null) {
            return;
        }
        beginSideCheck(part, side, sideTarget, false);
    }

    /**
     * Hits on the head only turn it once no hand is alive, and they only retarget a check that is
     * already pending. Hits on a hand turn the linked head to that hand's side and can start a new
     * check.
     */
    static void onSuccessfulDamage(OsrsNpcEntity part, DamageSource source) {
        if (part.level().isClientSide()) {
            return;
        }

        if (isHead(part)) {
            if (hasLivingHands(part)) {
                return;
            }
            ServerPlayer attacker = source.getEntity() instanceof ServerPlayer player ? player : null;
            if (attacker == null || attacker.level() != part.level()) {
                return;
            }
            CompoundTag head = part.getPersistentData();
            int side = sideForTarget(part, attacker);
            head.putInt(HEAD_TURN_SIDE_TAG, side);
            // Max keeps a longer hold that is already running instead of shortening it to 50
            // ticks.
            head.putInt(HEAD_TURN_TICKS_TAG, Math.max(head.getInt(HEAD_TURN_TICKS_TAG), HEAD_TURN_HOLD_TICKS));
            head.putUUID(LAST_ATTACKER_TAG, attacker.getUUID());
            if (head.getInt(PENDING_ATTACK_TICKS_TAG) > 0) {
                beginSideCheck(part, side, attacker, false);
            }
            return;
        }

        if (!isHand(part)) {
            return;
        }
        findLinkedHead(part).ifPresent(head -> {
            CompoundTag data = head.getPersistentData();
            // Left hand maps to -1 and right hand to 1, regardless of where the attacker stands.
            int side = isLeftHand(part) ? -1 : 1;
            data.putInt(HEAD_TURN_SIDE_TAG, side);
            data.putInt(HEAD_TURN_TICKS_TAG, Math.max(data.getInt(HEAD_TURN_TICKS_TAG), HEAD_TURN_HOLD_TICKS));
            ServerPlayer attacker = source.getEntity() instanceof ServerPlayer player ? player : null;
            // For a non-player source, or a player in another dimension, the nearest valid player
            // on the hand's side is used and no last attacker is recorded.
            if (attacker == null || attacker.level() != head.level()) {
                attacker = findTargetOnSide(head, side, null);
            } else {
                data.putUUID(LAST_ATTACKER_TAG, attacker.getUUID());
            }

            if (attacker == null) {
                return;
            }
            // A pending check is only retargeted, keeping its timer. With no check pending and the
            // cooldown spent, a fresh ten-tick check starts. While the cooldown is still running
            // the hit only turns the head.
            if (data.getInt(PENDING_ATTACK_TICKS_TAG) > 0) {
                beginSideCheck(head, side, attacker, false);
            } else if (data.getInt(ATTACK_COOLDOWN_TAG) <= 0) {
                beginSideCheck(head, side, attacker, true);
            }
        });
    }

    /**
     * Records who and which side the next resolution will test. When a countdown is already
     * running and resetTimer is false, only the side and player are replaced, so a later hit
     * changes the target without delaying the attack. The smoke telegraph is shown only when a new
     * countdown starts.
     */
    private static void beginSideCheck(OsrsNpcEntity head, int side, ServerPlayer target, boolean resetTimer) {
        if (side == 0 || target == null) {
            return;
        }

        CompoundTag data = head.getPersistentData();
        boolean newCountdown = data.getInt(PENDING_ATTACK_TICKS_TAG) <= 0 || resetTimer;
        data.putInt(PENDING_ATTACK_SIDE_TAG, side);
        data.putUUID(PENDING_ATTACK_PLAYER_TAG, target.getUUID());
        data.putUUID(LAST_ATTACKER_TAG, target.getUUID());
        data.putInt(HEAD_TURN_SIDE_TAG, side);
        // Extend the current hold for a later hit, but do not reset an in-progress turn.
        data.putInt(HEAD_TURN_TICKS_TAG, Math.max(data.getInt(HEAD_TURN_TICKS_TAG), FAILED_SIDE_RETRY_TICKS));
        if (newCountdown) {
            data.putInt(PENDING_ATTACK_TICKS_TAG, SIDE_CHECK_TICKS);
            ServerLevel level = (ServerLevel) head.level();
            level.sendParticles(ParticleTypes.SMOKE, head.getX(), head.getEyeY(), head.getZ(),
                    10, 0.7D, 0.45D, 0.7D, 0.015D);
        }
    }

    /**
     * The pending keys are removed before the outcome is known, so a failed check never lingers. A
     * target that has left, become invalid or crossed to the other side costs the head a 20-tick
     * retry cooldown; a hit sets the full 35-tick cooldown.
     */
    private static void resolveSideCheck(OsrsNpcEntity head) {
        CompoundTag data = head.getPersistentData();
        int side = Mth.clamp(data.getInt(PENDING_ATTACK_SIDE_TAG), -1, 1);
        ServerPlayer target = pendingPlayer(head);
        data.remove(PENDING_ATTACK_TICKS_TAG);
        data.remove(PENDING_ATTACK_SIDE_TAG);
        data.remove(PENDING_ATTACK_PLAYER_TAG);

        if (target == null || !isOnSide(head, target, side)) {
            data.putInt(ATTACK_COOLDOWN_TAG, FAILED_SIDE_RETRY_TICKS);
            return;
        }

        performRandomAttack(head, target);
        data.putInt(ATTACK_COOLDOWN_TAG, ATTACK_COOLDOWN_TICKS);
        data.putInt(HEAD_TURN_TICKS_TAG, Math.max(data.getInt(HEAD_TURN_TICKS_TAG), FAILED_SIDE_RETRY_TICKS));
    }

    /**
     * Looks the stored UUID up among online players and applies the same validity rules as any
     * other target, returning null if the player logged out, left the bounds or is trapped.
     */
    private static ServerPlayer pendingPlayer(OsrsNpcEntity head) {
        CompoundTag data = head.getPersistentData();
        if (!data.hasUUID(PENDING_ATTACK_PLAYER_TAG)) {
            return null;
        }
        ServerPlayer player = ((ServerLevel) head.level()).getServer().getPlayerList()
                .getPlayer(data.getUUID(PENDING_ATTACK_PLAYER_TAG));
        return isValidTarget(head, player) ? player : null;
    }

    private static UUID lastAttackerId(CompoundTag data) {
        return data.hasUUID(LAST_ATTACKER_TAG) ? data.getUUID(LAST_ATTACKER_TAG) : null;
    }

    /**
     * Closest valid player inside the encounter box by squared distance, or null when there is
     * none.
     */
    private static ServerPlayer findNearestTarget(OsrsNpcEntity head) {
        ServerLevel level = (ServerLevel) head.level();
        return level.getEntitiesOfClass(ServerPlayer.class, encounterBounds(head),
                        player -> isValidTarget(head, player)).stream()
                .min(Comparator.comparingDouble(head::distanceToSqr))
                .orElse(null);
    }

    /**
     * A valid preferred player standing on the side wins even if another player is closer;
     * otherwise the closest valid player on that side is returned.
     */
    private static ServerPlayer findTargetOnSide(OsrsNpcEntity head, int side, UUID preferredId) {
        if (side == 0) {
            return null;
        }
        ServerLevel level = (ServerLevel) head.level();
        if (preferredId != null) {
            ServerPlayer preferred = level.getServer().getPlayerList().getPlayer(preferredId);
            if (isValidTarget(head, preferred) && isOnSide(head, preferred, side)) {
                return preferred;
            }
        }

        return level.getEntitiesOfClass(ServerPlayer.class, encounterBounds(head),
                        player -> isValidTarget(head, player) && isOnSide(head, player, side)).stream()
                .min(Comparator.comparingDouble(head::distanceToSqr))
                .orElse(null);
    }

    /**
     * Trapped players are excluded, so the head never picks someone already inside a fire wall.
     * Only players that CoxRaidFlow counts as Olm combatants and that stand inside the encounter
     * box qualify.
     */
    private static boolean isValidTarget(OsrsNpcEntity head, ServerPlayer player) {
        return player != null
                && player.level() == head.level()
                && NpcCombatTargeting.canAttack(player)
                && !isTrapped(player)
                && CoxRaidFlow.isOlmCombatant(player)
                && encounterBounds(head).contains(player.getX(), player.getY(), player.getZ());
    }

    /**
     * Players within half a block of the centre line count as being on both sides. Example: with
     * origin Z 100 the centre is 100.5, so Z 100.8 passes for either side, while Z 99.9 is 0.6
     * away and passes only for side -1.
     */
    private static boolean isOnSide(OsrsNpcEntity head, ServerPlayer player, int side) {
        double centerZ = encounterCenterZ(head);
        if (Math.abs(player.getZ() - centerZ) <= 0.5D) {
            return true;
        }
        return side < 0 ? player.getZ() < centerZ - 0.5D : player.getZ() > centerZ + 0.5D;
    }

    /**
     * A player exactly on the centre line maps to side 1.
     */
    private static int sideForTarget(OsrsNpcEntity head, ServerPlayer player) {
        return player.getZ() < encounterCenterZ(head) ? -1 : 1;
    }

    private static double encounterCenterZ(OsrsNpcEntity head) {
        CompoundTag data = head.getPersistentData();
        // The raid origin is a block coordinate, so 0.5 is added to reach its centre; an untagged
        // head uses its own Z.
        return data.contains("anotherscapeRaidOriginZ")
                ? data.getInt("anotherscapeRaidOriginZ") + 0.5D
                : head.getZ();
    }

    /**
     * nextInt(6) gives the fire wall, lightning and dripstone one chance in six each, while values
     * 3 to 5 all fire the plain projectile, so that attack is used half the time.
     */
    private static void performRandomAttack(OsrsNpcEntity head, ServerPlayer target) {
        int attack = head.getRandom().nextInt(6);
        if (attack == 0) {
            launchStationaryFireWall(head, target);
        } else if (attack == 1) {
            launchLightningField(head, target);
        } else if (attack == 2) {
            launchGroundDripstone(head, target);
        } else {
            launchPureDamageProjectile(head, target);
        }
        head.triggerBossAttackAnimation();
    }

    public static boolean createFireTrap(ServerPlayer player) {
        return createFireTrap(player, player.blockPosition());
    }

    /**
     * Returns false without changes for a dead player, one outside a server level, or one already
     * trapped. The centre is first lowered onto a sturdy floor, then the first of the five centre
     * offsets whose 32 ring cells are all air or replaceable is used; if none fits, no trap is
     * made.
     */
    public static boolean createFireTrap(ServerPlayer player, BlockPos targetPosition) {
        if (!(player.level() instanceof ServerLevel level) || !player.isAlive() || isTrapped(player)) {
            return false;
        }
        BlockPos feet = supportedFeet(level, targetPosition);
        List<BlockPos> wall = null;
        for (int[] offset : TRAP_CENTER_OFFSETS) {
            List<BlockPos> candidate = fireWallPositions(feet.offset(offset[0], 0, offset[1]));
            if (canPlaceFireWall(level, candidate)) {
                wall = candidate;
                break;
            }
        }
        if (wall == null) {
            return false;
        }
        // The packed positions are kept in the same order as the blocks placed, so the stored list
        // matches the ring exactly.
        long[] positions = new long[wall.size()];
        for (int index = 0; index < wall.size(); index++) {
            BlockPos position = wall.get(index);
            positions[index] = position.asLong();
            level.setBlock(position, ModBlocks.OLM_FIRE_WALL.get().defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        }
        // Only the first ring block's position is passed to scheduleExpiry.
        ModBlocks.OLM_FIRE_WALL.get().scheduleExpiry(level, wall.get(0));
        player.getPersistentData().putLongArray(FIRE_TRAP_BLOCKS_TAG, positions);
        player.displayClientMessage(
                Component.literal("Olm's fire wall surrounds you! Use the flames three times to escape; water or Ice Barrage clears them immediately."),
                true);
        level.playSound(null, feet, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1F, 0.75F);
        level.sendParticles(ParticleTypes.FLAME, feet.getX() + 0.5D, feet.getY() + 1D, feet.getZ() + 0.5D,
                36, 2.2D, 1D, 2.2D, 0.025D);
        return true;
    }

    /**
     * Only the owner of the clicked fire-wall block can clear it. Ice Barrage on the held stack or
     * a water bucket (held, or anywhere in the inventory when the stack has no Ice Barrage) clears
     * the trap at once; otherwise three throttled clicks are needed.
     */
    public static boolean tryExtinguish(ServerPlayer player, BlockPos clickedPos, ItemStack stack) {
        if (!ownsFireBlock(player, clickedPos)) {
            player.displayClientMessage(Component.literal("Those flames are trapping another player."), true);
            return false;
        }
        boolean iceBarrage = RunicEnchantingLogic.level(stack, RunicEnchantmentType.ICE_BARRAGE) > 0;
        boolean waterBucket = stack.is(Items.WATER_BUCKET)
                || !iceBarrage && hasWaterBucket(player);
        if (!waterBucket && !iceBarrage) {
            CompoundTag data = player.getPersistentData();
            long now = player.level().getGameTime();
            // Clicks before the stored next-allowed tick are ignored and return false.
            if (now < data.getLong("anotherscapeOlmEscapeNext")) {
                return false;
            }
            // The count restarts at 1 when more than 100 ticks have passed since the next-allowed
            // tick. Example: a click at tick 5000 with no stored data counts 1 and allows the next
            // click at 5012; clicks at 5015 and 5030 count 2 and 3, and the third falls through to
            // clear the trap.
            int attempts = now - data.getLong("anotherscapeOlmEscapeNext") > 100L
                    ? 1 : data.getInt("anotherscapeOlmEscapeAttempts") + 1;
            data.putLong("anotherscapeOlmEscapeNext",
                    now + 12L);
            data.putInt("anotherscapeOlmEscapeAttempts", attempts);
            if (attempts < 3) {
                player.displayClientMessage(Component.literal(
                        "Break through the flames: " + attempts + "/3"), true);
                // Counted attempts that do not yet free the player still return true.
                return true;
            }
            data.remove("anotherscapeOlmEscapeAttempts");
        }
        ServerLevel level = (ServerLevel) player.level();
        // clearTrap also removes the escape counters, so the next trap starts counting from zero.
        clearTrap(player);
        if (iceBarrage) {
            OsrsCombatSounds.playIceBarrage(level, clickedPos.getX() + 0.5D,
                    clickedPos.getY() + 0.5D, clickedPos.getZ() + 0.5D, SoundSource.PLAYERS);
            level.sendParticles(ParticleTypes.SNOWFLAKE, clickedPos.getX() + 0.5D,
                    clickedPos.getY() + 0.5D, clickedPos.getZ() + 0.5D,
                    28, 1.5D, 1D, 1.5D, 0.04D);
        } else {
            level.playSound(null, clickedPos, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1F, 1F);
            level.sendParticles(ParticleTypes.CLOUD, clickedPos.getX() + 0.5D,
                    clickedPos.getY() + 0.5D, clickedPos.getZ() + 0.5D,
                    22, 1.5D, 0.8D, 1.5D, 0.03D);
        }
        return true;
    }

    /**
     * Scans every slot of the player's inventory container, not only the hotbar.
     */
    private static boolean hasWaterBucket(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(Items.WATER_BUCKET)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The block must still be a fire wall and its packed position must appear in this player's
     * stored list, so another player's ring never matches.
     */
    public static boolean ownsFireBlock(ServerPlayer player, BlockPos position) {
        if (!player.level().getBlockState(position).is(ModBlocks.OLM_FIRE_WALL.get())) {
            return false;
        }
        long target = position.asLong();
        for (long stored : player.getPersistentData().getLongArray(FIRE_TRAP_BLOCKS_TAG)) {
            if (stored == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stays true while any stored position still holds a fire wall. When none do, the stale list
     * is deleted as a side effect, so later calls return early on the empty array.
     */
    public static boolean isTrapped(ServerPlayer player) {
        long[] positions = player.getPersistentData().getLongArray(FIRE_TRAP_BLOCKS_TAG);
        if (positions.length == 0) {
            return false;
        }
        for (long stored : positions) {
            if (player.level().getBlockState(BlockPos.of(stored)).is(ModBlocks.OLM_FIRE_WALL.get())) {
                return true;
            }
        }
        player.getPersistentData().remove(FIRE_TRAP_BLOCKS_TAG);
        return false;
    }

    /**
     * Only positions that still hold a fire wall are set to air, so blocks that have since been
     * replaced are left untouched; the list and escape counters are removed in every case.
     */
    public static void clearTrap(ServerPlayer player) {
        player.getPersistentData().remove("anotherscapeOlmEscapeNext");
        player.getPersistentData().remove("anotherscapeOlmEscapeAttempts");
        long[] positions = player.getPersistentData().getLongArray(FIRE_TRAP_BLOCKS_TAG);
        for (long stored : positions) {
            BlockPos position = BlockPos.of(stored);
            if (player.level().getBlockState(position).is(ModBlocks.OLM_FIRE_WALL.get())) {
                player.level().setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
            }
        }
        player.getPersistentData().remove(FIRE_TRAP_BLOCKS_TAG);
    }

    public static boolean isMarkedPart(OsrsNpcEntity entity) {
        return entity.getPersistentData().getBoolean(PART_TAG);
    }

    /**
     * Unmarked entities and client-side calls are never blocked. Marked parts take no damage
     * outside an active Olm encounter or from players who are not combatants. Non-player sources
     * pass that check, and the head stays immune while any hand is alive.
     */
    public static boolean canReceiveDamage(OsrsNpcEntity part, DamageSource source) {
        if (!isMarkedPart(part) || !(part.level() instanceof ServerLevel level)) {
            return true;
        }
        if (!isActiveRaidPart(part)) {
            return false;
        }
        if (source.getEntity() instanceof ServerPlayer player && !CoxRaidFlow.isOlmCombatant(player)) {
            return false;
        }
        if (!isHead(part) || !hasLivingHands(part)) {
            return true;
        }
        showProtectionNotice(level, part, source, "Defeat both of Great Olm's hands first!");
        return false;
    }

    /**
     * The notice and particles appear at most once every 20 game ticks per part, and only when the
     * source is a player; the throttle time is only updated when the notice is actually shown.
     */
    private static void showProtectionNotice(ServerLevel level, OsrsNpcEntity part, DamageSource source,
                                             String message) {
        long gameTime = level.getGameTime();
        CompoundTag data = part.getPersistentData();
        long lastNotice = data.getLong(HAND_SHIELD_NOTICE_TICK_TAG);
        if (source.getEntity() instanceof ServerPlayer player && gameTime - lastNotice >= 20L) {
            data.putLong(HAND_SHIELD_NOTICE_TICK_TAG, gameTime);
            player.displayClientMessage(Component.literal(message), true);
            level.sendParticles(ParticleTypes.ENCHANT, part.getX(), part.getEyeY(), part.getZ(),
                    22, 1.8D, 2.4D, 1.8D, 0.08D);
        }
    }

    /**
     * Looks for any other live, marked hand of the same encounter inside the encounter box; a
     * client-side level reports no hands.
     */
    private static boolean hasLivingHands(OsrsNpcEntity part) {
        if (!(part.level() instanceof ServerLevel level)) {
            return false;
        }
        return level.getEntitiesOfClass(OsrsNpcEntity.class, encounterBounds(part), candidate ->
                candidate != part && candidate.isAlive() && !candidate.isDeadOrDying()
                        && isHand(candidate) && isMarkedPart(candidate) && sameEncounter(part, candidate)
        ).stream().findAny().isPresent();
    }

    /**
     * While two hands live and are not yet released, a blow that would take a hand to within 1
     * health is capped so the hand keeps exactly 1 health and is disabled. Example: at health 50,
     * damage 49 or more is cut to 49. The disable lasts 600 ticks with one participant and 400
     * with more, and a disabled hand takes no damage. When every hand is disabled at once, all are
     * released and later hits pass through uncapped.
     */
    public static float capCoordinatedHandDamage(OsrsNpcEntity hand, float damage) {
        if (!isMarkedPart(hand) || !isHand(hand) || damage <= 0.0F
                || hand.getPersistentData().getBoolean(HANDS_RELEASED)) {
            return damage;
        }

        // The list includes this hand itself, so a count below 2 means the other hand is dead or
        // missing and no coordination applies.
        List<OsrsNpcEntity> hands = hand.level()
                .getEntitiesOfClass(OsrsNpcEntity.class, encounterBounds(hand), other ->
                        other.isAlive() && isHand(other) && isMarkedPart(other) && sameEncounter(hand, other));
        if (hands.size() < 2) {
            return damage;
        }

        CompoundTag data = hand.getPersistentData();
        long now = hand.level().getGameTime();

        // A disabled hand is immune until it regenerates.
        if (now < data.getLong(HAND_DOWN_UNTIL)) {
            return 0.0F;
        }

        if (damage < hand.getHealth() - 1.0F) {
            return damage;
        }

        long participants = PvmEncounterMechanics.players(hand).size();
        long downFor = participants <= 1 ? 600 : 400;
        data.putLong(HAND_DOWN_UNTIL, now + downFor);

        // This hand's own disable time was just written above, so it always passes; the result
        // depends only on whether the other hand is still disabled.
        if (hands.stream().allMatch(other -> now < other.getPersistentData().getLong(HAND_DOWN_UNTIL))) {
            hands.forEach(other -> other.getPersistentData().putBoolean(HANDS_RELEASED, true));
            PvmEncounterMechanics.tell(hand, "Both hands disabled - finish them to expose Olm's head!");
        } else {
            PvmEncounterMechanics.tell(hand,
                    "One hand disabled! Bring down the other before this one recovers.");
        }
        return Math.max(0.0F, hand.getHealth() - 1.0F);
    }

    /**
     * Called each tick for hands. When a disable period ends before both hands were down together,
     * the hand is healed to at least 35 percent of its maximum, for example from 1 to 70 on a
     * 200-health hand, and can be disabled again.
     */
    private static void tickRecoveringHand(OsrsNpcEntity hand) {
        CompoundTag data = hand.getPersistentData();
        if (!isHand(hand) || !data.contains(HAND_DOWN_UNTIL) || data.getBoolean(HANDS_RELEASED)) {
            return;
        }
        if (hand.level().getGameTime() >= data.getLong(HAND_DOWN_UNTIL)) {
            data.remove(HAND_DOWN_UNTIL);
            hand.setHealth(Math.max(hand.getHealth(), hand.getMaxHealth() * 0.35F));
            PvmEncounterMechanics.tell(hand,
                    "Olm's disabled hand regenerates. Weaken both hands before finishing them.");
        }
    }

    public static boolean suppressesDrops(OsrsNpcEntity entity) {
        return entity.getPersistentData().getBoolean(SUPPRESS_DROPS_TAG);
    }

    /**
     * A blank alias or one that does not parse as a ResourceLocation falls back to the key passed
     * in.
     */
    public static ResourceLocation rewardKey(OsrsNpcEntity entity, ResourceLocation actualKey) {
        String alias = entity.getPersistentData().getString(REWARD_ALIAS_TAG);
        ResourceLocation parsed = alias.isBlank() ? null : ResourceLocation.tryParse(alias);
        return parsed == null ? actualKey : parsed;
    }

    /**
     * The dying part's own dripstone is always removed. Only when no other live marked part of the
     * same encounter remains are the encounter's fire walls and the matching trap lists cleared.
     */
    public static void onPartDeath(OsrsNpcEntity defeated) {
        if (!(defeated.level() instanceof ServerLevel level) || !isMarkedPart(defeated)) {
            return;
        }
        clearTemporaryDripstone(level, defeated);
        AABB encounter = encounterBounds(defeated);
        boolean otherPartAlive = level.getEntitiesOfClass(OsrsNpcEntity.class, encounter, other ->
                other != defeated && other.isAlive() && !other.isDeadOrDying() && isMarkedPart(other)
                        && sameEncounter(defeated, other)).stream().findAny().isPresent();
        if (otherPartAlive) {
            return;
        }
        clearEncounterFire(level, defeated);
    }

    /**
     * While hold ticks remain the head aims 35 degrees toward the stored side; once they run out
     * the side is reset to 0 and the head returns to facing east. wrapDegrees takes the shorter
     * way round and the clamp limits each tick to 1 degree, so a 35-degree turn takes 35 ticks.
     * Body, head and pitch are all set so the model does not drift.
     */
    private static void tickHeadTurn(OsrsNpcEntity head) {
        CompoundTag data = head.getPersistentData();
        int remaining = data.getInt(HEAD_TURN_TICKS_TAG);
        int side = remaining > 0 ? Mth.clamp(data.getInt(HEAD_TURN_SIDE_TAG), -1, 1) : 0;
        if (remaining > 0) {
            data.putInt(HEAD_TURN_TICKS_TAG, remaining - 1);
        } else {
            data.putInt(HEAD_TURN_SIDE_TAG, 0);
        }

        float targetYaw = Direction.EAST.toYRot() + side * HEAD_TURN_DEGREES;
        float difference = Mth.wrapDegrees(targetYaw - head.getYRot());
        float nextYaw = head.getYRot() + Mth.clamp(difference, -HEAD_TURN_SPEED, HEAD_TURN_SPEED);
        head.setYRot(nextYaw);
        head.setYBodyRot(nextYaw);
        head.setYHeadRot(nextYaw);
        head.setXRot(0F);
    }

    private static void launchPureDamageProjectile(OsrsNpcEntity head, ServerPlayer target) {
        ServerLevel level = (ServerLevel) head.level();
        // Shots start 1.25 blocks above the head's eye position; a target less than 0.1 blocks
        // from that point gets no projectile, since the direction would be almost zero.
        Vec3 origin = head.getEyePosition().add(0, 1.25D, 0);
        Vec3 direction = target.getBoundingBox().getCenter().subtract(origin);
        if (direction.lengthSqr() < 0.01D) {
            return;
        }
        MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), head, level,
                new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.configureImpact(10F, 0F, 0F, 0D, null, 0, 0).configureFlight(64, 0D)
                .setProjectileTexture(NORMAL_PROJECTILE_TEXTURE)
                .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC)
                .suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(direction.x, direction.y, direction.z, 1F, 0F);
        level.addFreshEntity(projectile);
        OsrsCombatSounds.playBossProjectileAttack(head, null, 0F);
        level.sendParticles(ParticleTypes.CRIT, origin.x, origin.y, origin.z,
                12, 0.45D, 0.3D, 0.45D, 0.025D);
    }

    /**
     * Aims at the centre of the block the target stood in when the attack began, half a block up,
     * and not at the moving player, so stepping away can dodge it. It flies at 0.82 speed against
     * 1 for the plain projectile and carries the target through configureOlmFireTrap.
     */
    private static void launchStationaryFireWall(OsrsNpcEntity head, ServerPlayer target) {
        ServerLevel level = (ServerLevel) head.level();
        BlockPos snapshot = target.blockPosition().immutable();
        Vec3 origin = head.getEyePosition().add(0D, 1.25D, 0D);
        Vec3 destination = Vec3.atCenterOf(snapshot).add(0D, 0.5D, 0D);
        Vec3 direction = destination.subtract(origin);
        if (direction.lengthSqr() < 0.01D) {
            return;
        }

        MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), head,
                level, new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.configureImpact(6F, 0F, 0F, 0D, null, 0, 0).configureFlight(64, 0D)
                .configureOlmFireTrap(target).setProjectileTexture(FIRE_PROJECTILE_TEXTURE)
                .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC).suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(direction.x, direction.y, direction.z, 0.82F, 0F);
        level.addFreshEntity(projectile);
        OsrsCombatSounds.playBossProjectileAttack(head, null, 0F);
        level.sendParticles(ParticleTypes.FLAME, origin.x, origin.y, origin.z,
                16, 0.5D, 0.35D, 0.5D, 0.025D);
    }

    /**
     * Up to six visual-only bolts fall, the first on the target's floor position and the rest on
     * random floor spots; any strike outside the encounter box is skipped. Damage is dealt here,
     * 12 per player within 1.5 blocks across and 2 blocks up or down of a strike. The UUID set
     * limits each player to one hit per cast even if several areas overlap. Only creative and
     * spectator players are excluded, so non-combatants and trapped players nearby are hit too.
     */
    private static void launchLightningField(OsrsNpcEntity head, ServerPlayer target) {
        ServerLevel level = (ServerLevel) head.level();
        BlockPos snapshot = supportedFeet(level, target.blockPosition());
        AABB encounter = encounterBounds(head);
        Set<UUID> damaged = new HashSet<>();

        for (int index = 0; index < 6; index++) {
            BlockPos strike = index == 0 ? snapshot : randomEncounterFeet(level, encounter);
            if (!encounter.contains(strike.getX() + 0.5D, strike.getY() + 0.5D, strike.getZ() + 0.5D)) {
                continue;
            }

            LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
            if (lightning != null) {
                lightning.setVisualOnly(true);
                lightning.moveTo(strike.getX() + 0.5D, strike.getY(), strike.getZ() + 0.5D);
                level.addFreshEntity(lightning);
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    strike.getX() + 0.5D, strike.getY() + 0.3D, strike.getZ() + 0.5D,
                    24, 0.8D, 0.6D, 0.8D, 0.08D);

            AABB damageArea = new AABB(strike).inflate(1.5D, 2D, 1.5D);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, damageArea,
                    candidate -> candidate.isAlive() && !candidate.isCreative()
                            && !candidate.isSpectator())) {
                if (damaged.add(player.getUUID())) {
                    player.hurt(level.damageSources().lightningBolt(), 12F);
                }
            }
        }
        OsrsCombatSounds.playBossProjectileAttack(head, null, 0F);
    }

    /**
     * Any earlier dripstone from this head is removed first, so the head tracks one block at a
     * time. The attack is skipped unless the target's floor cell is inside the box, is empty, and
     * sits on a sturdy floor, and unless the spawn cell 10 blocks above the target's own block is
     * empty. The landing cell is recorded for removal 160 ticks later.
     */
    private static void launchGroundDripstone(OsrsNpcEntity head, ServerPlayer target) {
        ServerLevel level = (ServerLevel) head.level();
        clearTemporaryDripstone(level, head);
        BlockPos targetSnapshot = target.blockPosition();
        BlockPos feet = supportedFeet(level, targetSnapshot);
        AABB encounter = encounterBounds(head);
        BlockPos spawn = targetSnapshot.above(DRIPSTONE_DROP_HEIGHT);
        if (!encounter.contains(feet.getX() + 0.5D, feet.getY() + 1D, feet.getZ() + 0.5D)
                || !canPlaceDripstone(level, feet, 1) || !level.isEmptyBlock(spawn)) {
            return;
        }

        BlockState fallingDripstone = Blocks.POINTED_DRIPSTONE.defaultBlockState()
                .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN);
        FallingBlockEntity falling = FallingBlockEntity.fall(level, spawn, fallingDripstone);
        // Damage grows 2.5 per block fallen and is capped at 24.
        falling.setHurtsEntities(2.5F, 24);
        falling.disableDrop();
        falling.setDeltaMovement(0D, -0.12D, 0D);

        CompoundTag data = head.getPersistentData();
        data.putLongArray(DRIPSTONE_BLOCKS_TAG, new long[]{feet.asLong()});
        data.putInt(DRIPSTONE_TICKS_TAG, DRIPSTONE_LIFETIME_TICKS);
        level.sendParticles(ParticleTypes.DUST_PLUME, feet.getX() + 0.5D, feet.getY() + 0.15D,
                feet.getZ() + 0.5D, 28, 0.65D, 0.08D, 0.65D, 0.02D);
        target.displayClientMessage(Component.literal("Dripstone above you - move!"), true);
        level.playSound(null, targetSnapshot, SoundEvents.POINTED_DRIPSTONE_FALL,
                SoundSource.HOSTILE, 1F, 0.75F);
    }

    /**
     * Picks X and Z at least 2 blocks in from the box edges and starts 5 blocks above the box
     * floor, then lowers the position onto a sturdy floor if one lies within four blocks. Math.max
     * keeps the random bound positive when the box is very narrow.
     */
    private static BlockPos randomEncounterFeet(ServerLevel level, AABB encounter) {
        int minX = Mth.floor(encounter.minX) + 2;
        int maxX = Mth.floor(encounter.maxX) - 2;
        int minZ = Mth.floor(encounter.minZ) + 2;
        int maxZ = Mth.floor(encounter.maxZ) - 2;
        int x = minX + level.getRandom().nextInt(Math.max(1, maxX - minX + 1));
        int z = minZ + level.getRandom().nextInt(Math.max(1, maxZ - minZ + 1));
        return supportedFeet(level, new BlockPos(x, Mth.floor(encounter.minY) + 5, z));
    }

    /**
     * The nearest live marked head with matching encounter tags within 80 blocks of the hand's
     * bounding box, or empty if none exists.
     */
    private static Optional<OsrsNpcEntity> findLinkedHead(OsrsNpcEntity hand) {
        return hand.level().getEntitiesOfClass(OsrsNpcEntity.class, hand.getBoundingBox().inflate(80D),
                candidate -> candidate.isAlive() && isHead(candidate) && isMarkedPart(candidate)
                        && sameEncounter(hand, candidate)).stream()
                .min(Comparator.comparingDouble(hand::distanceToSqr));
    }

    /**
     * Parts belong together only when raid id, stage and all three origin coordinates match.
     * Missing keys read as default values on both sides, so two entities lacking the tags compare
     * equal.
     */
    private static boolean sameEncounter(OsrsNpcEntity first, OsrsNpcEntity second) {
        CompoundTag firstState = first.getPersistentData();
        CompoundTag secondState = second.getPersistentData();
        return firstState.getString("anotherscapeRaidId")
                .equals(secondState.getString("anotherscapeRaidId"))
                && firstState.getInt("anotherscapeRaidStage")
                == secondState.getInt("anotherscapeRaidStage")
                && firstState.getInt("anotherscapeRaidOriginX")
                == secondState.getInt("anotherscapeRaidOriginX")
                && firstState.getInt("anotherscapeRaidOriginY")
                == secondState.getInt("anotherscapeRaidOriginY")
                && firstState.getInt("anotherscapeRaidOriginZ")
                == secondState.getInt("anotherscapeRaidOriginZ");
    }

    /**
     * A part is active only when it is marked, tagged for the Olm stage, on a server level, and
     * CoxRaidFlow reports an active Olm encounter there.
     */
    private static boolean isActiveRaidPart(OsrsNpcEntity entity) {
        return isMarkedPart(entity) && isTaggedCoxFinalStage(entity)
                && entity.level() instanceof ServerLevel level
                && CoxRaidFlow.hasActiveOlmEncounter(level);
    }

    private static boolean isTaggedCoxFinalStage(OsrsNpcEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return COX_RAID_ID.equals(data.getString("anotherscapeRaidId"))
                && data.getInt("anotherscapeRaidStage") == OLM_STAGE;
    }

    /**
     * With a full raid origin the box spans blocks origin-72 to origin+72 on X, origin-96 to
     * origin+96 on Z and 16 below to 32 above on Y; the +73 and +97 upper bounds include the last
     * block. Without an origin it is the part's own box grown by 64 sideways and 16 vertically.
     */
    private static AABB encounterBounds(OsrsNpcEntity part) {
        CompoundTag data = part.getPersistentData();
        if (!data.contains("anotherscapeRaidOriginX")
                || !data.contains("anotherscapeRaidOriginY")
                || !data.contains("anotherscapeRaidOriginZ")) {
            return part.getBoundingBox().inflate(64D, 16D, 64D);
        }
        int originX = data.getInt("anotherscapeRaidOriginX");
        int originY = data.getInt("anotherscapeRaidOriginY");
        int originZ = data.getInt("anotherscapeRaidOriginZ");
        return new AABB(originX - 72D, originY - 16D, originZ - 96D,
                originX + 73D, originY + 32D, originZ + 97D);
    }

    private static boolean isHead(OsrsNpcEntity entity) {
        return entity.getType() == OsrsGeneratedContent.GREAT_OLM_HEAD.get();
    }

    private static boolean isHand(OsrsNpcEntity entity) {
        return isLeftHand(entity) || entity.getType() == OsrsGeneratedContent.GREAT_OLM_RIGHT_HAND.get();
    }

    private static boolean isLeftHand(OsrsNpcEntity entity) {
        return entity.getType() == OsrsGeneratedContent.GREAT_OLM_LEFT_HAND.get();
    }

    /**
     * Steps down from the start cell up to four blocks looking for a cell whose block below has a
     * sturdy top face. Example: floor at Y 64 and start at Y 67 gives 65. If nothing sturdy is
     * found, the start cell is returned unchanged.
     */
    private static BlockPos supportedFeet(ServerLevel level, BlockPos startingFeet) {
        for (int offset = 0; offset <= 4; offset++) {
            BlockPos feet = startingFeet.below(offset);
            BlockPos below = feet.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return feet;
            }
        }
        return startingFeet;
    }

    /**
     * Every cell from feet up to height-1 must be empty and the block below feet must be sturdy on
     * top; callers here pass height 1.
     */
    private static boolean canPlaceDripstone(ServerLevel level, BlockPos feet, int height) {
        for (int y = 0; y < height; y++) {
            if (!level.isEmptyBlock(feet.above(y))) {
                return false;
            }
        }
        BlockPos floor = feet.below();
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    /**
     * At 1 the block is cleared instead of counting down to 0; clearTemporaryDripstone removes the
     * tick key as well, so an idle head returns at once on 0.
     */
    private static void tickTemporaryDripstone(OsrsNpcEntity head) {
        CompoundTag data = head.getPersistentData();
        int remaining = data.getInt(DRIPSTONE_TICKS_TAG);
        if (remaining <= 0) {
            return;
        }
        if (remaining == 1) {
            clearTemporaryDripstone((ServerLevel) head.level(), head);
        } else {
            data.putInt(DRIPSTONE_TICKS_TAG, remaining - 1);
        }
    }

    /**
     * Only cells still holding pointed dripstone become air, so a block that was replaced or mined
     * is left alone; both tracking keys are removed either way.
     */
    private static void clearTemporaryDripstone(ServerLevel level, OsrsNpcEntity head) {
        CompoundTag data = head.getPersistentData();
        long[] positions = data.getLongArray(DRIPSTONE_BLOCKS_TAG);
        for (int index = positions.length - 1; index >= 0; index--) {
            BlockPos position = BlockPos.of(positions[index]);
            if (level.getBlockState(position).is(Blocks.POINTED_DRIPSTONE)) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
            }
        }
        data.remove(DRIPSTONE_BLOCKS_TAG);
        data.remove(DRIPSTONE_TICKS_TAG);
    }

    /**
     * Adds only cells on the outer edge of a 5 by 5 square at the centre's level and one above, 16
     * per layer and 32 in total, leaving the 3 by 3 interior open for the player.
     */
    private static List<BlockPos> fireWallPositions(BlockPos center) {
        List<BlockPos> positions = new ArrayList<>(32);
        for (int y = 0; y < FIRE_WALL_HEIGHT; y++) {
            for (int x = -FIRE_WALL_RADIUS; x <= FIRE_WALL_RADIUS; x++) {
                for (int z = -FIRE_WALL_RADIUS; z <= FIRE_WALL_RADIUS; z++) {
                    if (Math.abs(x) == FIRE_WALL_RADIUS || Math.abs(z) == FIRE_WALL_RADIUS) {
                        positions.add(center.offset(x, y, z));
                    }
                }
            }
        }
        return positions;
    }

    /**
     * A single solid, non-replaceable cell rejects the whole ring, so createFireTrap tries the
     * next centre offset.
     */
    private static boolean canPlaceFireWall(ServerLevel level, List<BlockPos> positions) {
        for (BlockPos position : positions) {
            BlockState state = level.getBlockState(position);
            if (!state.isAir() && !state.canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans every block in the encounter box, about 145 by 49 by 193 positions, and turns fire
     * walls to air. It then deletes the trap list of any player with at least one stored position
     * inside the box, including players trapped by the same block layout elsewhere in range.
     */
    private static void clearEncounterFire(ServerLevel level, OsrsNpcEntity part) {
        AABB bounds = encounterBounds(part);
        int minX = Mth.floor(bounds.minX);
        int maxX = Mth.floor(bounds.maxX - 1D);
        int minY = Mth.floor(bounds.minY);
        int maxY = Mth.floor(bounds.maxY);
        int minZ = Mth.floor(bounds.minZ);
        int maxZ = Mth.floor(bounds.maxZ - 1D);
        // X and Z stop one block short of the upper bound to match the box's exclusive edge, while
        // Y includes floor(maxY).
        for (BlockPos position : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (level.getBlockState(position).is(ModBlocks.OLM_FIRE_WALL.get())) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
            }
        }
        for (ServerPlayer player : level.players()) {
            boolean belongsToEncounter = false;
            for (long stored : player.getPersistentData().getLongArray(FIRE_TRAP_BLOCKS_TAG)) {
                BlockPos position = BlockPos.of(stored);
                if (bounds.contains(position.getX() + 0.5D, position.getY() + 0.5D,
                        position.getZ() + 0.5D)) {
                    belongsToEncounter = true;
                    break;
                }
            }
            if (belongsToEncounter) {
                player.getPersistentData().remove(FIRE_TRAP_BLOCKS_TAG);
            }
        }
    }
}
