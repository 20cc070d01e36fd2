package com.alsavia.anotherscape.arena;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.BankerEntity;
import com.alsavia.anotherscape.entity.ExchangeClerkEntity;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class OsrsRaidSchematicBuilder {
	private static final ResourceKey<LootTable> RAW_FISH_RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
			ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_rare"));
	private static final ResourceKey<LootTable> COOKED_FISH_RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
			ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_rare"));

	private record TobRoom(TobRoomType type, int x, int floorY, int z, int halfX, int halfZ) {
	}

	private enum TobRoomType {
		MAIDEN,
		BLOAT,
		SUPPLY,
		NYLOCAS,
		SOTETSEG,
		XARPUS,
		VERZIK
	}

	/**
	 * Floors are 20 blocks apart and shrink going up. Their floorY values match the baseY values
	 * of the exterior gallery tiers.
	 */
	private enum ToaFloor {
		WARDENS(0, 72, 58),
		ZEBAK(20, 56, 38),
		KEPHRI(40, 48, 34),
		AKKHA(60, 40, 30),
		BABA(80, 32, 26);

		private final int floorY;
		private final int halfX;
		private final int halfZ;

		ToaFloor(int floorY, int halfX, int halfZ) {
			this.floorY = floorY;
			this.halfX = halfX;
			this.halfZ = halfZ;
		}
	}

	private static void buildTobWayfindingPlazas(ArenaPlacer p) {
		BlockState floor = state(Blocks.POLISHED_BLACKSTONE);
		BlockState edge = state(Blocks.GILDED_BLACKSTONE);
		for (int[] point : new int[][]{
				{-66, -65}, {66, -65}, {-66, 65}, {66, 65}
		}) {
			int x = point[0];
			int z = point[1];
			// Plaza centres lie on the x ±66 lane lines and the z ±65 cross rows of the route
			// grid.
			borderedFloor(p, x, 0, z, 5, 5, floor, edge);
			p.set(x, 0, z, state(Blocks.LODESTONE));
			p.fill(x - 4, 1, z - 5, x - 1, 1, z - 5, state(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB));
			p.fill(x + 1, 1, z + 5, x + 4, 1, z + 5, state(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB));
			lanternPost(p, x - 5, 1, z + 5, state(Blocks.RED_NETHER_BRICKS), true);
			lanternPost(p, x + 5, 1, z - 5, state(Blocks.RED_NETHER_BRICKS), true);
		}
	}

	private static void lightTobRouteGrid(ArenaPlacer p) {
		for (int x : new int[]{-145, -118, -66, 66, 118, 145}) {
			// Floor glowstone every 24 blocks along each lane, 21 points per line.
			for (int z = -240; z <= 240; z += 24) {
				p.set(x, 0, z, state(Blocks.GLOWSTONE));
			}
		}
		for (int z : new int[]{-262, -128, 128, 262}) {
			for (int x = -132; x <= 132; x += 24) {
				p.set(x, 0, z, state(Blocks.GLOWSTONE));
			}
		}
		for (int z : new int[]{-245, -190, -65, 65, 190, 245}) {
			// Mirrored rows at x = ±60, ±78, ±96, ±114, ±132.
			for (int x = 60; x <= 132; x += 18) {
				p.set(-x, 0, z, state(Blocks.GLOWSTONE));
				p.set(x, 0, z, state(Blocks.GLOWSTONE));
			}
		}
	}

	private static void buildTobTreasureVault(ArenaPlacer p) {
		flatRoom(p, 0, 52, -281, 16, 12, 11,
				state(Blocks.POLISHED_BLACKSTONE), state(Blocks.GOLD_BLOCK),
				state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
		corridorZ(p, 0, -268, -294, 52, 5, 9,
				state(Blocks.POLISHED_BLACKSTONE), state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
		// Barrels at x ±12 sit just outside the gold span, which ends at ±11.
		p.fill(-11, 53, -286, 11, 53, -276, state(Blocks.GOLD_BLOCK));
		placeRaidBarrel(p, -12, 53, -276, Direction.NORTH, RAW_FISH_RARE_LOOT);
		placeRaidBarrel(p, 12, 53, -276, Direction.NORTH, COOKED_FISH_RARE_LOOT);
	}

	private static void spawnTobBoss(ArenaPlacer p, TobRoomType type, Supplier<EntityType<OsrsNpcEntity>> boss,
									 int stage, ArenaPlacer.RaidGate unlockGate) {
		for (TobRoom room : TOB_ROOMS) {
			if (room.type() == type) {
				// Bloat is the only boss spawned off room centre, 18 blocks toward +z. If no room
				// in TOB_ROOMS has this type, nothing spawns.
				int spawnZ = type == TobRoomType.BLOAT ? room.z() + 18 : room.z();
				p.spawnRaidBossAt(boss, room.x(), room.floorY() + 1, spawnZ, 3, stage, unlockGate);
				return;
			}
		}
	}

	private static TobRoom roomFor(TobRoomType type) {
		for (TobRoom room : TOB_ROOMS) {
			if (room.type() == type) {
				return room;
			}
		}
		// Returns null when no room has this type, so callers must check.
		return null;
	}

	private static void buildPyramidTier(ArenaPlacer p, int radius, int baseY, int tierHeight) {
		BlockState floor = state(Blocks.SMOOTH_SANDSTONE);
		BlockState wall = state(Blocks.CUT_SANDSTONE);
		BlockState trim = state(Blocks.GOLD_BLOCK);
		borderedFloor(p, 0, baseY, 0, radius, radius, floor, state(Blocks.CHISELED_SANDSTONE));
		p.fill(-radius, baseY + 1, -radius, -radius, baseY + tierHeight, radius, wall);
		p.fill(radius, baseY + 1, -radius, radius, baseY + tierHeight, radius, wall);
		p.fill(-radius, baseY + 1, -radius, radius, baseY + tierHeight, -radius, wall);
		p.fill(-radius, baseY + 1, radius, radius, baseY + tierHeight, radius, wall);
		// The gold band is two blocks high and starts 4 below the tier top. With tierHeight 20 it
		// fills baseY + 16 and baseY + 17.
		int stripeY = baseY + tierHeight - 4;
		p.fill(-radius, stripeY, -radius, -radius, stripeY + 1, radius, trim);
		p.fill(radius, stripeY, -radius, radius, stripeY + 1, radius, trim);
		p.fill(-radius, stripeY, -radius, radius, stripeY + 1, -radius, trim);
		p.fill(-radius, stripeY, radius, radius, stripeY + 1, radius, trim);
		borderedFloor(p, 0, baseY + tierHeight, 0, radius, radius, floor, state(Blocks.CHISELED_SANDSTONE));
		int inset = 12;
		for (int x : new int[]{-radius + inset, radius - inset}) {
			for (int z : new int[]{-radius + inset, radius - inset}) {
				// Obelisks stand 12 in from each corner. Their height is capped at 15 and kept 2
				// below the tier ceiling.
				obelisk(p, x, baseY + 1, z, Math.min(15, tierHeight - 2),
						state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
			}
		}
	}

	private static void buildPyramidCrown(ArenaPlacer p) {
		p.fill(-30, 101, -30, 30, 113, 30, state(Blocks.AIR));
		ellipseFloorAt(p, 0, 100, 0, 33, 33, state(Blocks.DARK_PRISMARINE), state(Blocks.GOLD_BLOCK));
	}

	private static void buildToaExteriorWallGalleries(ArenaPlacer p) {
		int[][] tiers = {{140, 0}, {127, 20}, {105, 40}, {83, 60}, {60, 80}};
		for (int[] tier : tiers) {
			int radius = tier[0];
			int baseY = tier[1];
			// Openings sit at half the radius, but never closer than 24 to wall centre. Radius 140
			// gives ±70; radius 60 gives ±30.
			int openingOffset = Math.max(24, radius / 2);
			for (int offset : new int[]{-openingOffset, openingOffset}) {
				carveToaExteriorOpeningZ(p, offset, baseY, -radius, -1);
				carveToaExteriorOpeningZ(p, offset, baseY, radius, 1);
				carveToaExteriorOpeningX(p, baseY, -radius, offset, -1);
				carveToaExteriorOpeningX(p, baseY, radius, offset, 1);
			}
			int ornamentIndex = 0;
			// Ornaments start 14 in from each corner and repeat every 16 blocks, skipping any spot
			// too close to a wall opening. For radius 60 with openings at ±30, the positions are
			// -46, -30, -14, 2, 18, 34; only -46, -14 and 18 are kept.
			for (int position = -radius + 14; position <= radius - 14; position += 16) {
				if (isNearToaWallOpening(position, openingOffset)) {
					continue;
				}
				// The colour alternates only over kept positions, so skipped spots don't break the
				// orange/blue pattern, and all four walls get the same colour at the same
				// position.
				BlockState panel = ornamentIndex++ % 2 == 0
						? state(Blocks.ORANGE_GLAZED_TERRACOTTA)
						: state(Blocks.BLUE_GLAZED_TERRACOTTA);
				decorateToaWallZ(p, position, baseY, -radius, -1, panel);
				decorateToaWallZ(p, position, baseY, radius, 1, panel);
				decorateToaWallX(p, baseY, -radius, position, -1, panel);
				decorateToaWallX(p, baseY, radius, position, 1, panel);
			}
		}
	}

	private static boolean isNearToaWallOpening(int position, int openingOffset) {
		// A distance of 9 or more keeps a ±3 panel from touching a ±4 opening frame. Wall centre
		// is kept clear as well as both openings.
		return Math.abs(position) < 9
				|| Math.abs(position - openingOffset) < 9
				|| Math.abs(position + openingOffset) < 9;
	}

	private static void carveToaExteriorOpeningZ(ArenaPlacer p, int x, int baseY, int z, int outsideDirection) {
		BlockState frame = state(Blocks.CHISELED_SANDSTONE);
		BlockState gold = state(Blocks.GOLD_BLOCK);
		p.fill(x - 3, baseY + 1, z, x + 3, baseY + 6, z, state(Blocks.AIR));
		p.fill(x - 4, baseY + 1, z, x - 4, baseY + 7, z, frame);
		p.fill(x + 4, baseY + 1, z, x + 4, baseY + 7, z, frame);
		p.fill(x - 3, baseY + 7, z, x + 3, baseY + 7, z, gold);
		// The threshold floor reaches 4 blocks inward and 2 blocks outward. outsideDirection is -1
		// on the low-coordinate wall and +1 on the high one.
		p.fill(x - 3, baseY, z - outsideDirection * 4, x + 3, baseY, z + outsideDirection * 2,
				state(Blocks.SMOOTH_SANDSTONE));
		// The lantern sits one block outside the wall, just above the gold lintel at baseY + 7.
		p.set(x, baseY + 8, z + outsideDirection, state(Blocks.SEA_LANTERN));
	}

	private static void carveToaExteriorOpeningX(ArenaPlacer p, int baseY, int x, int z, int outsideDirection) {
		BlockState frame = state(Blocks.CHISELED_SANDSTONE);
		BlockState gold = state(Blocks.GOLD_BLOCK);
		p.fill(x, baseY + 1, z - 3, x, baseY + 6, z + 3, state(Blocks.AIR));
		p.fill(x, baseY + 1, z - 4, x, baseY + 7, z - 4, frame);
		p.fill(x, baseY + 1, z + 4, x, baseY + 7, z + 4, frame);
		p.fill(x, baseY + 7, z - 3, x, baseY + 7, z + 3, gold);
		p.fill(x - outsideDirection * 4, baseY, z - 3, x + outsideDirection * 2, baseY, z + 3,
				state(Blocks.SMOOTH_SANDSTONE));
		p.set(x + outsideDirection, baseY + 8, z, state(Blocks.SEA_LANTERN));
	}

	private static void decorateToaWallZ(ArenaPlacer p, int x, int baseY, int z, int outsideDirection,
										 BlockState panel) {
		int outerZ = z + outsideDirection;
		// The pilaster is placed one block outside the wall face, and the cut-sandstone rib two
		// blocks out.
		p.fill(x - 1, baseY + 1, outerZ, x + 1, baseY + 12, outerZ, state(Blocks.CHISELED_SANDSTONE));
		p.fill(x - 3, baseY + 8, outerZ, x + 3, baseY + 10, outerZ, panel);
		p.fill(x, baseY + 2, z + outsideDirection * 2, x, baseY + 10, z + outsideDirection * 2,
				state(Blocks.CUT_SANDSTONE));
		p.set(x, baseY + 13, outerZ, state(Blocks.GOLD_BLOCK));
	}

	private static void decorateToaWallX(ArenaPlacer p, int baseY, int x, int z, int outsideDirection,
										 BlockState panel) {
		int outerX = x + outsideDirection;
		p.fill(outerX, baseY + 1, z - 1, outerX, baseY + 12, z + 1, state(Blocks.CHISELED_SANDSTONE));
		p.fill(outerX, baseY + 8, z - 3, outerX, baseY + 10, z + 3, panel);
		p.fill(x + outsideDirection * 2, baseY + 2, z, x + outsideDirection * 2, baseY + 10, z,
				state(Blocks.CUT_SANDSTONE));
		p.set(outerX, baseY + 13, z, state(Blocks.GOLD_BLOCK));
	}

	private static void spawnRaidServices(ArenaPlacer p, int x, int y, int z, Direction facing) {
		// Default layout puts the clerk 3 blocks toward +x from the banker.
		spawnRaidServices(p, x, x + 3, y, z, facing);
	}

	private static void spawnRaidServices(ArenaPlacer p, int bankerX, int clerkX, int y, int z,
										  Direction facing) {
		prepareRaidServicePads(p, bankerX, clerkX, y, z);
		Mob banker = p.spawnEntityAt(ModEntities.BANKER::get, bankerX, y, z, 1, facing);
		Mob clerk = p.spawnEntityAt(ModEntities.EXCHANGE_CLERK::get, clerkX, y, z, 1, facing);
		anchorRaidService(p, banker, bankerX, y, z, facing);
		anchorRaidService(p, clerk, clerkX, y, z, facing);
	}

	private static void refreshRaidServices(ArenaPlacer p, int x, int y, int z, Direction facing,
											AABB raidBounds) {
		refreshRaidServices(p, x, x + 3, y, z, facing, raidBounds);
	}

	private static void refreshRaidServices(ArenaPlacer p, int bankerX, int clerkX, int y, int z,
											Direction facing, AABB raidBounds) {
		prepareRaidServicePads(p, bankerX, clerkX, y, z);

		// Matches every live banker anywhere in the raid bounds, not only at the pad, so rerunning
		// never adds a second banker. The first one is moved back to the pad. Extras are frozen in
		// place but not removed.
		List<BankerEntity> bankers = p.level().getEntities(ModEntities.BANKER.get(),
				raidBounds, Entity::isAlive);
		if (bankers.isEmpty()) {
			Mob banker = p.spawnEntityAt(ModEntities.BANKER::get, bankerX, y, z, 1, facing);
			anchorRaidService(p, banker, bankerX, y, z, facing);
		} else {
			anchorRaidService(p, bankers.get(0), bankerX, y, z, facing);
			for (int index = 1; index < bankers.size(); index++) {
				bankers.get(index).setNoAi(true);
				bankers.get(index).setDeltaMovement(Vec3.ZERO);
			}
		}

		List<ExchangeClerkEntity> clerks = p.level().getEntities(ModEntities.EXCHANGE_CLERK.get(),
				raidBounds, Entity::isAlive);
		// A clerk is spawned only when none is alive inside the bounds.
		if (clerks.isEmpty()) {
			Mob clerk = p.spawnEntityAt(ModEntities.EXCHANGE_CLERK::get, clerkX, y, z, 1, facing);
			anchorRaidService(p, clerk, clerkX, y, z, facing);
		} else {
			anchorRaidService(p, clerks.get(0), clerkX, y, z, facing);
			for (int index = 1; index < clerks.size(); index++) {
				clerks.get(index).setNoAi(true);
				clerks.get(index).setDeltaMovement(Vec3.ZERO);
			}
		}
	}

	private static void prepareRaidServicePads(ArenaPlacer p, int x, int y, int z) {
		prepareRaidServicePads(p, x, x + 3, y, z);
	}

	private static void prepareRaidServicePads(ArenaPlacer p, int bankerX, int clerkX, int y, int z) {
		// Gold pads go one block under each service's feet.
		p.set(bankerX, y - 1, z, state(Blocks.GOLD_BLOCK));
		p.set(clerkX, y - 1, z, state(Blocks.GOLD_BLOCK));
	}

	private static void anchorRaidService(ArenaPlacer p, Mob service, int x, int y, int z,
										  Direction facing) {
		// A null mob is skipped, which lets spawn results go straight in without a check.
		if (service == null) {
			return;
		}
		BlockPos position = p.pos(x, y, z);
		float yaw = facing.toYRot();
		// The mob is centred on the block, and body and head get the same yaw so the model faces
		// one way. With AI off and persistence required it stays on its pad and does not despawn.
		service.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, yaw, 0.0F);
		service.setYRot(yaw);
		service.setYBodyRot(yaw);
		service.setYHeadRot(yaw);
		service.setDeltaMovement(Vec3.ZERO);
		service.setNoAi(true);
		service.setPersistenceRequired();
	}

	private static void spawnHighLevelHunterPack(ArenaPlacer p, int x, int y, int z) {
		p.spawnNpcAt(OsrsGeneratedContent.HERBIBOAR::get, x - 4, y, z - 4, 1);
		p.spawnNpcAt(OsrsGeneratedContent.BLACK_CHINCHOMPA::get, x + 4, y, z - 4, 1);
		p.spawnNpcAt(OsrsGeneratedContent.SUNLIGHT_ANTELOPE::get, x, y, z + 5, 1);
	}

	private static void buildToaRoom(ArenaPlacer p, ToaFloor floor) {
		BlockState roomFloor = state(Blocks.SMOOTH_SANDSTONE);
		BlockState border = state(Blocks.GOLD_BLOCK);
		BlockState wall = state(Blocks.CHISELED_SANDSTONE);
		BlockState roof = state(Blocks.CUT_SANDSTONE);
		if (floor == ToaFloor.WARDENS) {
			roomFloor = state(Blocks.POLISHED_DEEPSLATE);
			border = state(Blocks.LAPIS_BLOCK);
			wall = state(Blocks.DEEPSLATE_BRICKS);
			roof = state(Blocks.GOLD_BLOCK);
		}
		// Akkha's room is lower, at 11 instead of 16. Both heights fit under the next floor 20
		// blocks up.
		int roomHeight = floor == ToaFloor.AKKHA ? 11 : 16;
		flatRoom(p, 0, floor.floorY, 0, floor.halfX, floor.halfZ, roomHeight, roomFloor, border, wall, roof);
		decorateToaRoom(p, floor);
		// Baba's floor gets no standard lighting or lanterns.
		if (floor != ToaFloor.BABA) {
			addRaidRoomLighting(p, 0, floor.floorY, 0, floor.halfX, floor.halfZ);
			addRoomLanterns(p, 0, floor.floorY, 0, floor.halfX, floor.halfZ, roomHeight, false);
		}
	}

	private static void buildToaDamagedWardenArena(ArenaPlacer p) {
		int floorY = -20;
		int ceilingY = -1;
		BlockState wall = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
		BlockState trim = state(Blocks.CHISELED_POLISHED_BLACKSTONE);
		BlockState roof = state(Blocks.POLISHED_BLACKSTONE);
		// The arena lies below ground, from y -20 to -1. The interior is cleared before walls go
		// in at x ±6, z -18 and z 16.
		p.clearVolume(-5, floorY + 1, -17, 5, ceilingY - 1, 15);
		p.fill(-6, floorY + 1, -18, -6, ceilingY - 1, 16, wall);
		p.fill(6, floorY + 1, -18, 6, ceilingY - 1, 16, wall);
		p.fill(-6, floorY + 1, -18, 6, ceilingY - 1, -18, wall);
		p.fill(-6, floorY + 1, 16, 6, ceilingY - 1, 16, wall);
		p.fill(-6, ceilingY, -18, 6, ceilingY, 16, roof);
		p.fill(-4, floorY, -17, 4, floorY, -12, state(Blocks.REINFORCED_DEEPSLATE));
		p.fill(-5, floorY, -18, 5, floorY, -18, trim);
		for (int x : new int[]{-5, 5}) {
			for (int z : new int[]{-16, -13, -10, -4, 2, 8, 14}) {
				p.fill(x, floorY + 1, z, x, floorY + 3, z, trim);
			}
		}
		for (int x = -4; x <= 4; x++) {
			// Lanes run z -10 to 14: cyan for x ≤ -2, orange for x ≥ 2, and gold for the middle
			// three columns.
			BlockState lane = x <= -2
					? state(Blocks.CYAN_GLAZED_TERRACOTTA)
					: x >= 2 ? state(Blocks.ORANGE_GLAZED_TERRACOTTA) : state(Blocks.GOLD_BLOCK);
			for (int z = -10; z <= 14; z++) {
				p.set(x, floorY, z, lane);
			}
		}
		p.set(0, floorY, -10, state(Blocks.GOLD_BLOCK));
		for (int z = -10; z <= 14; z++) {
			p.set(0, ceilingY, z, state(Blocks.SEA_LANTERN));
		}
		p.set(0, ceilingY, -15, state(Blocks.CRYING_OBSIDIAN));
	}

	private static void clearToaDamagedWardenAttackLine(ArenaPlacer p) {
		// Clears the z = -11 slice four blocks high, between the reinforced deepslate strip ending
		// at z -12 and the lanes starting at z -10.
		p.fill(-5, -19, -11, 5, -16, -11, state(Blocks.AIR));
	}

	private static void addOpenToaArenaLighting(ArenaPlacer p, int floorY, int halfX, int halfZ) {
		// Lights sit 7 in from each edge but at least 5 from centre. halfX 40 gives ±33, and halfX
		// 10 clamps to ±5.
		int insetX = Math.max(5, halfX - 7);
		int insetZ = Math.max(5, halfZ - 7);
		for (int dx : new int[]{-insetX, insetX}) {
			for (int dz : new int[]{-insetZ, insetZ}) {
				p.set(dx, floorY, dz, state(Blocks.GLOWSTONE));
				lanternPost(p, dx, floorY + 1, dz, state(Blocks.CHISELED_SANDSTONE), false);
			}
		}
	}
}
