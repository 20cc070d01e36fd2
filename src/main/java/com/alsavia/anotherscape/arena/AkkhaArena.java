/*
 * Keeps players and the Akkha boss on a fixed platform with inset corners in the OSRS map
 * dimension. The platform shape is held as per-row x ranges in OSRS tile coordinates and is tested
 * through the map's Minecraft coordinate conversion. prepare uses that test to ring the platform
 * with two-high collision blocks, and ensurePrepared runs it once per boss by setting a flag in
 * the boss's persistent data. Both rescue methods share requiresRescue, which flags anything off
 * the shape or sunk below the reconstructed floor, and move it back to a prepared arena tile.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Builds an invisible collision wall around the Akkha arena platform and
 * moves players and the boss back onto it when they leave it.
 */
public final class AkkhaArena {
	static final int CENTER_OSRS_X = 3680;
	static final int CENTER_OSRS_Y = 5408;
	static final int PLANE = 1;

	private static final int MIN_OSRS_X = 3671;
	private static final int MAX_OSRS_X = 3690;
	private static final int MIN_OSRS_Y = 5398;
	private static final int MAX_OSRS_Y = 5417;
	/**
	 * Six tiles past the centre in y gives 5414, which is row 16 of the platform; its x range
	 * there is 3673..3688, so CENTER_OSRS_X lies inside it.
	 */
	private static final int BOSS_RECOVERY_OSRS_Y = CENTER_OSRS_Y + 6;
	private static final int BARRIER_HEIGHT = 2;
	/**
	 * Persistent-data key on the boss entity; once it is true, ensurePrepared skips the barrier
	 * scan for that boss.
	 */
	private static final String BARRIER_READY_TAG =
			"anotherscape.akkha_arena_barrier_ready";

	// Inclusive OSRS x range of walkable platform tiles for each row,
	// starting at MIN_OSRS_Y. Rows are inset around the four corners.
	private static final int[] ROW_MIN_X = {
			3677, 3675, 3674, 3673, 3672, 3672, 3671, 3671, 3671, 3671,
			3671, 3671, 3671, 3671, 3672, 3672, 3673, 3674, 3675, 3677
	};
	/**
	 * Paired with ROW_MIN_X by index. Both arrays need one entry for each y from MIN_OSRS_Y to
	 * MAX_OSRS_Y, which is 20 rows.
	 */
	private static final int[] ROW_MAX_X = {
			3684, 3686, 3687, 3688, 3689, 3689, 3690, 3690, 3690, 3690,
			3690, 3690, 3690, 3690, 3689, 3689, 3688, 3687, 3686, 3684
	};

	private AkkhaArena() {
	}

	static void prepare(ServerLevel level) {
		// Prepares the arena's centre coordinate before any of the floor or block lookups below.
		OsrsMapTraversal.prepareCoordinate(level, CENTER_OSRS_X, CENTER_OSRS_Y, PLANE);
		OsrsMapData data = OsrsMapData.forServer(level.getServer());

		// Expand around the platform so the columns bordering its edge are
		// covered by the scan.
		int minimumX = OsrsMapData.minecraftX(MIN_OSRS_X) - 1;
		int maximumX = OsrsMapData.minecraftX(MAX_OSRS_X + 1);
		// OSRS y runs opposite to Minecraft z here, so the smaller z bound comes from MAX_OSRS_Y
		// and the larger from MIN_OSRS_Y. The -1 and +3 then widen the scan beyond the converted
		// edges.
		int minimumZ = OsrsMapData.minecraftZ(MAX_OSRS_Y) - 1;
		int maximumZ = OsrsMapData.minecraftZ(MIN_OSRS_Y) + 3;
		for (int x = minimumX; x <= maximumX; x++) {
			for (int z = minimumZ; z <= maximumZ; z++) {
				if (!isBarrierColumn(x, z)) {
					continue;
				}
				// The barrier starts above the highest floor among the neighbouring platform
				// columns, so it stays clear of the tallest adjacent tile.
				int floorY = adjacentPlatformFloor(data, x, z);
				if (floorY == Integer.MIN_VALUE) {
					continue;
				}
				for (int height = 1; height <= BARRIER_HEIGHT; height++) {
					BlockPos position = new BlockPos(x, floorY + height, z);
					// Only air is replaced, so existing map blocks are kept and a rerun adds
					// nothing where the barrier already stands.
					if (level.getBlockState(position).isAir()) {
						level.setBlock(
								position,
								ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState(),
								Block.UPDATE_CLIENTS
						);
					}
				}
			}
		}
	}

	/**
	 * Does nothing off the server. The flag lives on the boss entity, so a new boss entity runs
	 * the scan again even when the blocks are already in place.
	 */
	public static void ensurePrepared(OsrsNpcEntity boss) {
		if (!(boss.level() instanceof ServerLevel level)
				|| boss.getPersistentData().getBoolean(BARRIER_READY_TAG)) {
			return;
		}
		prepare(level);
		boss.getPersistentData().putBoolean(BARRIER_READY_TAG, true);
	}

	/**
	 * Returns a player which is off the platform or below its floor to the
	 * arena's central tile.
	 */
	static boolean rescue(ServerPlayer player) {
		if (!requiresRescue(player.serverLevel(), player.getX(), player.getY(),
				player.getZ())) {
			return false;
		}
		BlockPos safe = OsrsMapTraversal.prepareCoordinate(
				player.serverLevel(), CENTER_OSRS_X, CENTER_OSRS_Y, PLANE
		);
		// Dismounts before teleporting, then clears motion and fall distance so the player arrives
		// on the centre tile at rest.
		player.stopRiding();
		player.teleportTo(player.serverLevel(), safe.getX() + 0.5, safe.getY(),
				safe.getZ() + 0.5, player.getYRot(), player.getXRot());
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0;
		return true;
	}

	/**
	 * Moves an NPC which is not standing on an Akkha platform tile to a fixed
	 * arena tile, falling back to the arena centre.
	 */
	public static boolean rescue(OsrsNpcEntity boss) {
		if (!(boss.level() instanceof ServerLevel level)
				|| !requiresRescue(level, boss.getX(), boss.getY(), boss.getZ())) {
			return false;
		}
		// Tries the NPC spawn check at BOSS_RECOVERY_OSRS_Y first and falls back to the arena
		// centre when that returns empty.
		BlockPos safe = OsrsMapTraversal.tryPrepareNpcSpawn(
				level, CENTER_OSRS_X, BOSS_RECOVERY_OSRS_Y, PLANE
		).orElseGet(() -> OsrsMapTraversal.prepareCoordinate(
				level, CENTER_OSRS_X, CENTER_OSRS_Y, PLANE
		));
		// Stops any current path so navigation does not carry on from the old position.
		boss.getNavigation().stop();
		boss.moveTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5,
				boss.getYRot(), boss.getXRot());
		boss.setDeltaMovement(Vec3.ZERO);
		boss.fallDistance = 0;
		return true;
	}

	static boolean containsOsrsTile(int osrsX, int osrsY) {
		// The row index is the y offset from MIN_OSRS_Y. For example, y 5398 is row 0 and allows x
		// 3677..3684, so the corner tile 3671 is outside. The bounds check also rejects any y
		// outside 5398..5417 before indexing.
		int row = osrsY - MIN_OSRS_Y;
		return row >= 0 && row < ROW_MIN_X.length
				&& osrsX >= ROW_MIN_X[row] && osrsX <= ROW_MAX_X[row];
	}

	static boolean containsPlatformBlock(int minecraftX, int minecraftZ) {
		return containsOsrsTile(
				OsrsMapData.osrsX(minecraftX),
				OsrsMapData.osrsY(minecraftZ)
		);
	}

	static boolean isBarrierColumn(int minecraftX, int minecraftZ) {
		if (containsPlatformBlock(minecraftX, minecraftZ)) {
			return false;
		}
		// Checks all eight neighbours, diagonals included, so the stepped corners of the inset
		// outline also get a wall.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if ((dx != 0 || dz != 0)
						&& containsPlatformBlock(minecraftX + dx, minecraftZ + dz)) {
					return true;
				}
			}
		}
		return false;
	}

	private static int adjacentPlatformFloor(
			OsrsMapData data, int minecraftX, int minecraftZ
	) {
		// Integer.MIN_VALUE means no neighbouring platform floor was found, and prepare then skips
		// the column.
		int result = Integer.MIN_VALUE;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				int x = minecraftX + dx;
				int z = minecraftZ + dz;
				if (containsPlatformBlock(x, z)) {
					result = Math.max(result, OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
							data, PLANE, x, z
					));
				}
			}
		}
		return result;
	}

	private static boolean requiresRescue(
			ServerLevel level, double x, double y, double z
	) {
		// Math.floor rounds negative coordinates down, whereas a plain cast would round them
		// toward zero.
		int blockX = (int) Math.floor(x);
		int blockZ = (int) Math.floor(z);
		if (!containsPlatformBlock(blockX, blockZ)) {
			return true;
		}
		int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
				OsrsMapData.forServer(level.getServer()), PLANE, blockX, blockZ
		);
		// Barriers start at floorY + 1, so a y below floorY + 0.05 counts as inside or under the
		// floor layer. A missing floor also forces a rescue.
		return floorY == Integer.MIN_VALUE || y < floorY + 0.05;
	}
}
