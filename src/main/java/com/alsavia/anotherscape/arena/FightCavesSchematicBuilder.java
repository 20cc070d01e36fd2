/*
 * Builds the fight caves arena through ArenaPlacer, using coordinates relative to the origin.
 * build clears the box, then lays the floor, moat, low walls, paving grid, rock pillars, entry
 * tunnel and wall lights, and finishes with the high vaulted roof. buildHighRoof places a marker
 * block below the floor as its last step. refreshRoof checks that marker, so an existing arena
 * gets the roof added only once. bounds returns the world-space box the arena footprint covers.
 */
package com.alsavia.anotherscape.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FightCavesSchematicBuilder {
	public static final String RAID_ID = "fight_caves";
	/**
	 * Half-extents: the footprint runs from -58 to 58 on x (117 blocks) and -70 to 70 on z (141
	 * blocks).
	 */
	public static final int RADIUS_X = 58;
	public static final int RADIUS_Z = 70;
	public static final int HEIGHT = 58;
	public static final BlockPos ENTRY_OFFSET = new BlockPos(0, 1, 61);
	private static final int ROOF_WALL_Y = 38;
	private static final int ROOF_RISE = 18;
	/**
	 * The roof marker sits one block under the floor near a corner, inside the footprint.
	 */
	private static final BlockPos ROOF_VERSION_MARKER = new BlockPos(-54, -1, -66);

	private FightCavesSchematicBuilder() {
	}

	public static void build(ArenaPlacer placer) {
		BlockState air = Blocks.AIR.defaultBlockState();
		BlockState basalt = Blocks.BLACKSTONE.defaultBlockState();
		BlockState paving = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
		BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
		BlockState magma = Blocks.MAGMA_BLOCK.defaultBlockState();

		FightCavesEncounterEvents.resetPlacement(placer.level(), placer.pos(0, 0, 0));
		placer.clearBox(RADIUS_X, HEIGHT, RADIUS_Z);

		// Order matters: the basalt fill overwrites all but a 5-block obsidian rim, then the lava
		// strips overwrite the inner 4 of those. For example, along x that leaves -58 obsidian,
		// -57..-54 lava, and basalt from -53.
		placer.fill(-RADIUS_X, 0, -RADIUS_Z, RADIUS_X, 0, RADIUS_Z, obsidian);
		placer.fill(-RADIUS_X + 5, 0, -RADIUS_Z + 5, RADIUS_X - 5, 0, RADIUS_Z - 5, basalt);
		placer.fill(-RADIUS_X + 1, 0, -RADIUS_Z + 1, RADIUS_X - 1, 0, -RADIUS_Z + 4, Blocks.LAVA.defaultBlockState());
		placer.fill(-RADIUS_X + 1, 0, RADIUS_Z - 4, RADIUS_X - 1, 0, RADIUS_Z - 1, Blocks.LAVA.defaultBlockState());
		placer.fill(-RADIUS_X + 1, 0, -RADIUS_Z + 5, -RADIUS_X + 4, 0, RADIUS_Z - 5, Blocks.LAVA.defaultBlockState());
		placer.fill(RADIUS_X - 4, 0, -RADIUS_Z + 5, RADIUS_X - 1, 0, RADIUS_Z - 5, Blocks.LAVA.defaultBlockState());

		placer.fill(-RADIUS_X, 1, -RADIUS_Z, -RADIUS_X + 2, 20, RADIUS_Z, obsidian);
		placer.fill(RADIUS_X - 2, 1, -RADIUS_Z, RADIUS_X, 20, RADIUS_Z, obsidian);
		placer.fill(-RADIUS_X, 1, -RADIUS_Z, RADIUS_X, 20, -RADIUS_Z + 2, obsidian);
		placer.fill(-RADIUS_X, 1, RADIUS_Z - 2, RADIUS_X, 20, RADIUS_Z, obsidian);

		// Paving lines every 12 blocks: 9 lines along z (x = -48..48) and 10 along x (z =
		// -54..54).
		for (int x = -48; x <= 48; x += 12) {
			placer.fill(x, 0, -58, x, 0, 58, paving);
		}
		for (int z = -54; z <= 54; z += 12) {
			placer.fill(-48, 0, z, 48, 0, z, paving);
		}
		// Every second grid intersection, 24 apart, gets magma, which makes 25 blocks.
		for (int x : new int[] { -48, -24, 0, 24, 48 }) {
			for (int z : new int[] { -54, -30, -6, 18, 42 }) {
				placer.set(x, 0, z, magma);
			}
		}

		buildRock(placer, -30, -26, 6, 11);
		buildRock(placer, 29, -20, 7, 13);
		buildRock(placer, -24, 27, 8, 12);
		buildRock(placer, 25, 29, 6, 10);
		buildRock(placer, 0, 4, 5, 8);

		// The paved strip bridges the lava moat at z 66..69. The air cut opens a 13-wide, 7-tall
		// gap through the 3-thick south wall, and the obsidian pieces then frame its sides and
		// top.
		placer.fill(-8, 0, 55, 8, 0, 69, paving);
		placer.fill(-6, 1, 62, 6, 7, 70, air);
		placer.fill(-9, 1, 63, -7, 10, 68, obsidian);
		placer.fill(7, 1, 63, 9, 10, 68, obsidian);
		placer.fill(-9, 9, 63, 9, 11, 68, obsidian);

		for (int z = -54; z <= 54; z += 18) {
			placer.set(-55, 13, z, Blocks.SHROOMLIGHT.defaultBlockState());
			placer.set(55, 13, z, Blocks.SHROOMLIGHT.defaultBlockState());
		}

		buildHighRoof(placer);
	}

	public static void refreshRoof(ServerLevel level, BlockPos origin) {
		BlockPos marker = origin.offset(ROOF_VERSION_MARKER);
		// Skipping when the marker is present keeps repeated refreshes from rebuilding the roof.
		if (level.getBlockState(marker).is(Blocks.CHISELED_NETHER_BRICKS)) {
			return;
		}
		buildHighRoof(new ArenaPlacer(level, origin, true));
	}

	private static void buildHighRoof(ArenaPlacer placer) {
		BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
		// These rings stack from y 21 to 38 on top of build's walls, which end at y 20.
		placer.fill(-RADIUS_X, ROOF_WALL_Y - 17, -RADIUS_Z, -RADIUS_X + 2, ROOF_WALL_Y, RADIUS_Z, obsidian);
		placer.fill(RADIUS_X - 2, ROOF_WALL_Y - 17, -RADIUS_Z, RADIUS_X, ROOF_WALL_Y, RADIUS_Z, obsidian);
		placer.fill(-RADIUS_X, ROOF_WALL_Y - 17, -RADIUS_Z, RADIUS_X, ROOF_WALL_Y, -RADIUS_Z + 2, obsidian);
		placer.fill(-RADIUS_X, ROOF_WALL_Y - 17, RADIUS_Z - 2, RADIUS_X, ROOF_WALL_Y, RADIUS_Z, obsidian);

		placer.barrelVaultRoof(
				RADIUS_X,
				RADIUS_Z,
				ROOF_WALL_Y,
				ROOF_RISE,
				12,
				Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
				Blocks.GILDED_BLACKSTONE.defaultBlockState());

		// Fills the gable ends between the wall top and the vault curve, 3 blocks thick, at both z
		// ends; columns where the curve does not rise above the wall get nothing.
		for (int x = -RADIUS_X; x <= RADIUS_X; x++) {
			int roofY = ArenaPlacer.barrelVaultY(x, RADIUS_X, ROOF_WALL_Y, ROOF_RISE);
			if (roofY > ROOF_WALL_Y) {
				placer.fill(x, ROOF_WALL_Y + 1, -RADIUS_Z, x, roofY, -RADIUS_Z + 2, obsidian);
				placer.fill(x, ROOF_WALL_Y + 1, RADIUS_Z - 2, x, roofY, RADIUS_Z, obsidian);
			}
		}

		// Nine hanging lights: each chain spans roofY-5..roofY-2 with a shroomlight at roofY-6, so
		// they follow the local vault height.
		for (int x : new int[] { -36, 0, 36 }) {
			int roofY = ArenaPlacer.barrelVaultY(x, RADIUS_X, ROOF_WALL_Y, ROOF_RISE);
			for (int z : new int[] { -45, 0, 45 }) {
				placer.fill(x, roofY - 5, z, x, roofY - 2, z, Blocks.CHAIN.defaultBlockState());
				placer.set(x, roofY - 6, z, Blocks.SHROOMLIGHT.defaultBlockState());
			}
		}

		// Placed last, after the rest of the roof in this same call.
		placer.set(ROOF_VERSION_MARKER.getX(), ROOF_VERSION_MARKER.getY(), ROOF_VERSION_MARKER.getZ(),
				Blocks.CHISELED_NETHER_BRICKS.defaultBlockState());
	}

	private static void buildRock(ArenaPlacer placer, int centerX, int centerZ, int radius, int height) {
		BlockState rock = Blocks.BASALT.defaultBlockState();
		BlockState core = Blocks.POLISHED_BASALT.defaultBlockState();

		for (int y = 1; y <= height; y++) {
			// Shrinks by one every third layer, never below 2. For radius 6 and height 11: y1-2
			// give 6, y3-5 give 5, y6-8 give 4, y9-11 give 3.
			int layerRadius = Math.max(2, radius - y / 3);
			placer.fill(centerX - layerRadius, y, centerZ - layerRadius, centerX + layerRadius, y,
					centerZ + layerRadius, rock);
		}

		// A 3x3 core runs two blocks above the top layer, and the shroomlight sits on it at
		// height+3.
		placer.fill(centerX - 1, 1, centerZ - 1, centerX + 1, height + 2, centerZ + 1, core);
		placer.set(centerX, height + 3, centerZ, Blocks.SHROOMLIGHT.defaultBlockState());
	}

	/**
	 * The max corners add 1 so the box covers whole blocks: x from origin-58 through origin+58
	 * inclusive, and y up to origin+HEIGHT.
	 */
	public static AABB bounds(BlockPos origin) {
		return new AABB(
				origin.getX() - RADIUS_X,
				origin.getY(),
				origin.getZ() - RADIUS_Z,
				origin.getX() + RADIUS_X + 1.0D,
				origin.getY() + HEIGHT + 1.0D,
				origin.getZ() + RADIUS_Z + 1.0D);
	}
}
