/*
 * Finds and collects a ground item for the Telekinetic Grab spell on the server. findTarget casts
 * the player's look ray up to RANGE blocks and picks the drop whose enlarged box the ray meets
 * closest to the eye, but only if a block ray from the eye to the drop's center is clear once
 * spell barriers such as bars and fences are ignored. collect runs findTarget, refuses drops with
 * a pickup delay or another player's ownership, and lets the entity's own playerTouch move the
 * items. It then measures how many items moved and draws a particle trail. On each failure after
 * the alive check, collect shows a red action-bar message and returns false.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.world.osrs.OsrsSpellBarriers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Server-side Telekinetic Grab target validation and collection. */
public final class TelekineticGrabCasting {
    /**
     * Used both as the length of the look ray and as the cap on straight-line distance from the
     * eye to a drop's center; the failure text in collect repeats 16 as literal text.
     */
    public static final double RANGE = 16.0;
    public static final int MAGIC_EXPERIENCE = 45;

    /**
     * Added on every side of an item's box before aiming, so the ray need not hit the small item
     * hitbox exactly; a 0.25-wide box becomes 1.25 wide.
     */
    private static final double AIM_MARGIN = 0.5;

    private TelekineticGrabCasting() {}

    static boolean collect(ServerPlayer player) {
        // Dead or spectating players fail silently, with no message.
        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }

        ItemEntity target = findTarget(player);
        if (target == null) {
            fail(player, "Aim at a ground drop within 16 blocks. Telegrab works through bars and fences.");
            return false;
        }
        // Since && binds tighter than ||, this fails when there is any pickup delay, or when the
        // drop has an owner UUID that is not this player's; a null owner lets anyone collect.
        if (target.hasPickUpDelay()
                || target.getTarget() != null && !target.getTarget().equals(player.getUUID())) {
            fail(player, "That drop is not available for you to collect yet.");
            return false;
        }

        // Origin and count are read before playerTouch, because that call may shrink the stack or
        // remove the entity.
        Vec3 origin = target.getBoundingBox().getCenter();
        int countBefore = target.getItem().getCount();
        target.playerTouch(player);
        // A removed entity means the whole stack was taken; otherwise the shrinkage counts. For
        // example, 5 diamonds with room for one leave a stack of 4, so collected is 1.
        int collected = target.isRemoved() ? countBefore : countBefore - target.getItem().getCount();
        if (collected <= 0) {
            fail(player, "You cannot collect that drop. Check inventory space and loot ownership.");
            return false;
        }

        // Sends the changed inventory to the client at once rather than waiting for the next tick.
        player.containerMenu.broadcastChanges();
        ServerLevel level = player.serverLevel();
        Vec3 target_point = player.getEyePosition().add(0.0, -0.4, 0.0);
        // Steps 0 to 12 give 13 particles at fractions 0, 1/12, and so on up to 1, from the drop's
        // center to a point 0.4 below the eyes.
        for (int step = 0; step <= 12; step++) {
            Vec3 point = origin.lerp(target_point, step / 12.0);
            level.sendParticles(ParticleTypes.PORTAL, point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0.01);
        }
        return true;
    }

    /**
     * Returns the drop whose aim point is nearest the eye among those in range with a clear line,
     * or null if none qualifies.
     */
    static ItemEntity findTarget(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getViewVector(1.0F).normalize().scale(RANGE));
        ItemEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // Caches barrier lookups by position for this call only, so the clip rays for different
        // candidates reuse results.
        Map<BlockPos, Boolean> barriers = new HashMap<>();

        // A coarse search box spanning the whole ray, grown by 0.75; the exact checks below reject
        // most of what it returns.
        List<ItemEntity> candidates = level.getEntitiesOfClass(
                ItemEntity.class,
                new AABB(start, end).inflate(0.75),
                item -> item.isAlive() && !item.getItem().isEmpty());
        for (ItemEntity item : candidates) {
            Vec3 center = item.getBoundingBox().getCenter();
            // The box around a diagonal ray reaches corners farther than RANGE, so the center
            // distance is checked again.
            if (start.distanceToSqr(center) > RANGE * RANGE) {
                continue;
            }

            AABB aimBox = item.getBoundingBox().inflate(AIM_MARGIN);
            // With the eye already inside the aim box the aim point is the eye (distance 0);
            // otherwise it is where the segment first enters the box, and null means the ray
            // misses.
            Vec3 aimPoint = aimBox.contains(start) ? start : aimBox.clip(start, end).orElse(null);
            // Skips candidates not strictly nearer than the current best before running the more
            // costly block clip; on a tie, the first candidate found is kept.
            if (aimPoint == null || start.distanceToSqr(aimPoint) >= bestDistance) {
                continue;
            }

            // Spell barriers such as bars and fences are treated as empty so the ray passes through them.
            BlockHitResult result = level.clip(new ClipContext(
                    start,
                    center,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player) {
                        @Override
                        public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos position) {
                            VoxelShape shape = super.getBlockShape(state, level, position);
                            // Block traversal may pass a mutable position, so the key is copied
                            // with immutable() before it is stored; empty shapes skip the lookup.
                            return !shape.isEmpty() && barriers.computeIfAbsent(
                                    position.immutable(),
                                    key -> OsrsSpellBarriers.isBarrier(player.serverLevel(), key))
                                            ? Shapes.empty()
                                            : shape;
                        }
            });
            // MISS means no non-barrier collider lies between the eye and the drop's center.
            if (result.getType() == HitResult.Type.MISS) {
                best = item;
                bestDistance = start.distanceToSqr(aimPoint);
            }
        }
        return best;
    }

    /**
     * Passing true shows the message on the action bar rather than in chat.
     */
    private static void fail(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }
}
