/*
 * Decides whether a magic projectile's block hit may be replaced by a hit on a mob beyond a
 * barrier cell. continuePastBarrier first checks that the hit block is a barrier. It then looks
 * for a living mob a short way past the hit and makes sure nothing else solid lies between. If all
 * holds, it recomputes this tick's hit with barrier cells treated as empty, using nearestEntity
 * and clip. Barrier lookups are cached for the call in a map that the predicate and clip share.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.world.osrs.OsrsSpellBarriers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class PvmSpellCollision {
	/**
	 * How far past the block hit the mob search reaches, in blocks along the motion; a hit at x=2
	 * moving +x searches up to x=8.
	 */
	private static final double TARGET_DISTANCE = 6.0;

	private PvmSpellCollision() {
	}

	static HitResult continuePastBarrier(MagicProjectile projectile, BlockHitResult original,
			Predicate<Entity> canHit) {
		// Near-zero motion has no usable direction to normalize, so the original hit stands.
		if (!(projectile.level() instanceof ServerLevel level) || projectile.getDeltaMovement().lengthSqr() < 1.0e-8) return original;

		Map<BlockPos, Boolean> barriers = new HashMap<>();
		// Keys are made immutable since a traversal may reuse one mutable position; each cell asks
		// OsrsSpellBarriers at most once per call.
		Predicate<BlockPos> barrier = pos -> barriers.computeIfAbsent(pos.immutable(),
				key -> OsrsSpellBarriers.isBarrier(level, key));
		if (!barrier.test(original.getBlockPos())) return original;

		Vec3 start = projectile.position();
		Vec3 appearancePoint = original.getLocation().add(projectile.getDeltaMovement().normalize().scale(TARGET_DISTANCE));
		EntityHitResult target = nearestEntity(projectile, start, appearancePoint, canHit);
		// The nearest entity must be a living Mob no closer than the block hit; a player or other
		// entity in front of it keeps the original hit.
		if (target == null || !(target.getEntity() instanceof Mob mob) || !mob.isAlive()
				|| start.distanceToSqr(target.getLocation()) < start.distanceToSqr(original.getLocation())) {
			return original;
		}

		// Barriers are passable only in their own cell; any other solid along the ray still blocks.
		if (clip(projectile, start, target.getLocation(), barrier).getType() != HitResult.Type.MISS) return original;
		// The tick's step is re-clipped with barriers removed, and only mobs are accepted, up to
		// the first other block or the step's end; a MISS result lets the projectile fly on.
		Vec3 end = start.add(projectile.getDeltaMovement());
		BlockHitResult block = clip(projectile, start, end, barrier);
		EntityHitResult entity = nearestEntity(projectile, start,
				block.getType() == HitResult.Type.MISS ? end : block.getLocation(),
				candidate -> candidate instanceof Mob && canHit.test(candidate));
		return entity != null ? entity : block;
	}

	private static EntityHitResult nearestEntity(MagicProjectile projectile, Vec3 start, Vec3 end,
			Predicate<Entity> canHit) {
		EntityHitResult closest = null;
		double distance = Double.MAX_VALUE;
		AABB search = new AABB(start, end).inflate(4.75);
		for (Entity candidate : projectile.level().getEntities(projectile, search, canHit)) {
			// NPCs using the expanded combat target are hit within their pick radius; every other
			// entity gets a 0.3 margin around its box.
			double margin = candidate instanceof OsrsNpcEntity npc && npc.usesExpandedCombatTarget()
					? candidate.getPickRadius()
					: 0.3;
			AABB bounds = candidate.getBoundingBox().inflate(margin);
			// A start already inside the box is a hit at distance zero; otherwise the hit is where
			// the segment first enters the box.
			Vec3 hit = bounds.contains(start) ? start : bounds.clip(start, end).orElse(null);
			if (hit != null && start.distanceToSqr(hit) < distance) {
				distance = start.distanceToSqr(hit);
				closest = new EntityHitResult(candidate, hit);
			}
		}
		return closest;
	}

	private static BlockHitResult clip(MagicProjectile projectile, Vec3 start, Vec3 end, Predicate<BlockPos> barrier) {
		return projectile.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, projectile) {
			@Override public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
				VoxelShape shape = super.getBlockShape(state, level, pos);
				// Only non-empty shapes in barrier cells are emptied, so every other block keeps
				// its collision.
				return shape.isEmpty() || !barrier.test(pos) ? shape : Shapes.empty();
			}
		});
	}
}
