/*
 * Game tests that fire magic projectiles along +x through a single cell and count the hits on a
 * target mob and players. Each scenario builds a Fixture: a player caster, a cell two blocks ahead
 * and an optional mob further on. It then ticks the spell by hand until the spell is removed or 35
 * ticks pass. Fixture.close clears the cell and discards the entities, so several scenarios can
 * run in turn inside one test. TestMob and TestPlayer count hurt calls instead of taking damage,
 * and the assertions read those counts.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.block.OsrsMapAssetBlock;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsSpellBarriers;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for spell passage through scenery barriers.
 */
@GameTestHolder("anotherscape_spell_barriers")
@PrefixGameTestTemplate(false)
public final class PvmSpellCollisionGameTests {

	@GameTest(template = "pvm_empty")
	public static void fencesGatesAndBarsPassSpellsAtNormalAndHighSpeed(GameTestHelper helper) {
		for (BlockState barrier : List.of(Blocks.OAK_FENCE.defaultBlockState(),
				Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(FenceGateBlock.FACING, Direction.EAST),
				Blocks.IRON_BARS.defaultBlockState())) {
			// 1.4 needs several ticks to reach the mob five blocks out; 8.0 covers the
			// spell-to-mob distance in one step, testing the per-tick re-clip.
			for (double speed : new double[] {1.4, 8.0}) {
				try (Fixture fixture = new Fixture(helper)) {
					fixture.barrier(barrier);
					fixture.target(5.0);
					MagicProjectile spell = fixture.spell(speed);
					fixture.fly(spell);
					// Exactly one hit shows the mob was struck once, not once per pass of the
					// recomputed hit.
					helper.assertTrue(fixture.mob.hits == 1, "Spell hits once through " + barrier + " at speed " + speed);
					helper.assertTrue(spell.isRemoved(), "Spell ends on the mob");
					// The spell must pass the cell without changing or breaking the block.
					helper.assertTrue(fixture.level.getBlockState(fixture.barrierPos).equals(barrier),
							"Barrier remains intact");
				}
			}
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void wallsAndClosedDoorsStillBlockSpells(GameTestHelper helper) {
		// Each of these states must stop the spell: stone, a closed east-facing door, a glass
		// pane, and a collision block with default bounds.
		for (BlockState barrier : List.of(Blocks.STONE.defaultBlockState(),
				Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST),
				Blocks.GLASS_PANE.defaultBlockState(),
				ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState())) {
			try (Fixture fixture = new Fixture(helper)) {
				fixture.barrier(barrier);
				fixture.target(5.0);
				fixture.fly(fixture.spell(8.0));
				helper.assertTrue(fixture.mob.hits == 0, "Solid scenery blocks spell: " + barrier);
			}
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void aMobMustBeCloseAndInTheShotPath(GameTestHelper helper) {
		// No mob, a distant mob, an off-axis mob, and a dead mob.
		for (int scenario = 0; scenario < 4; scenario++) {
			try (Fixture fixture = new Fixture(helper)) {
				fixture.barrier(Blocks.IRON_BARS.defaultBlockState());
				if (scenario != 0) {
					// The mob at 12 lies beyond the search, which ends about six blocks past the
					// barrier hit near x=2, at roughly 8. Scenario 2 shifts the mob two blocks in
					// z, well outside its 0.3 margin around the ray.
					fixture.target(scenario == 1 ? 12.0 : 5.0);
					if (scenario == 2) {
						fixture.mob.setPos(fixture.mob.position().add(0.0, 0.0, 2.0));
					} else if (scenario == 3) {
						fixture.mob.setHealth(0.0F);
					}
				}
				MagicProjectile spell = fixture.spell(4.0);
				fixture.fly(spell);
				helper.assertTrue(spell.isRemoved(), "Unqualified shot stops on the barrier");
				// Stopping before base+5, where a qualifying mob would stand, shows the spell
				// never went past the cell.
				helper.assertTrue(spell.getX() < fixture.base.x + 5.0, "No phasing without a nearby living mob in the ray");
				helper.assertTrue(fixture.mob == null || fixture.mob.hits == 0, "No hit on missing, distant, off-axis, or dead mob");
			}
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void wallsBehindFencesAndMobOwnedShotsRemainBlocked(GameTestHelper helper) {
		try (Fixture fixture = new Fixture(helper)) {
			fixture.barrier(Blocks.IRON_BARS.defaultBlockState());
			fixture.target(5.0);
			// The stone sits directly behind the bars, so the check from start to target meets a
			// solid block even though the bars are emptied.
			BlockPos wall = fixture.barrierPos.east();
			fixture.level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
			fixture.fly(fixture.spell(8.0));
			helper.assertTrue(fixture.mob.hits == 0, "A fence cannot hide a solid wall from a fast spell");

			fixture.level.setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
			// The same lane with the wall removed, but using the ranged style, must still be
			// blocked.
			MagicProjectile ranged = fixture.spell(8.0).configureCombatStyle(RunicEnchantingLogic.CombatStyle.RANGED);
			fixture.fly(ranged);
			helper.assertTrue(fixture.mob.hits == 0, "Ranged attacks do not gain magic's exception");

			MagicProjectile npcShot = fixture.spell(8.0);
			// A zombie caster placed where the player stands shows that the owner, not the
			// position, decides whether passage is granted.
			Zombie caster = new Zombie(EntityType.ZOMBIE, fixture.level);
			caster.setPos(fixture.player.position());
			npcShot.setOwner(caster);
			fixture.fly(npcShot);
			helper.assertTrue(fixture.mob.hits == 0, "NPC spells retain normal block collision");
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void passingSpellsCannotDamagePlayersDirectlyOrWithSplash(GameTestHelper helper) {
		try (Fixture fixture = new Fixture(helper)) {
			fixture.barrier(Blocks.IRON_BARS.defaultBlockState());
			fixture.target(5.0);
			// Directly in the firing lane. Its proximity must not turn a normally blocked ray toward the mob.
			TestPlayer bystander = new TestPlayer(fixture.level);
			// At 3.5 the bystander is between the barrier and the mob, so it is the nearest entity
			// and no passage may open.
			bystander.setPos(fixture.base.add(3.5, 0.0, 0.0));
			fixture.level.addFreshEntity(bystander);
			try {
				MagicProjectile blocked = fixture.spell(8.0);
				fixture.fly(blocked);
				helper.assertTrue(bystander.hits == 0 && fixture.mob.hits == 0,
						"A player in the firing line cannot authorize passage toward a mob");

				bystander.setPos(fixture.base.add(5.0, 0.0, 1.5));
				// Lane is cleared for two ticks at speed 1.4 so the spell can get through the
				// bars; the bystander then returns to the lane for the rest of the flight. The
				// different impact arguments are what exercise the area and explosion effects.
				MagicProjectile spell = fixture.spell(1.4).configureImpact(5.0F, 1.0F, 0.0F, 3.0, null, 0, 0);
				fixture.tick(spell);
				fixture.tick(spell);
				bystander.setPos(fixture.base.add(3.5, 0.0, 0.0));
				fixture.fly(spell);
				helper.assertTrue(fixture.mob.hits > 0, "Passing spell still reaches its mob");
				helper.assertTrue(bystander.hits == 0, "No direct, area, or explosion damage to players");
				// Zero velocity means no knockback reached the bystander, even though its hurt
				// override ignores damage.
				helper.assertTrue(bystander.getDeltaMovement().lengthSqr() == 0.0, "No explosion knockback to players");
			} finally {
				bystander.discard();
			}
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void wizardTowerRailingUsesRealCacheGeometryAndStillBlocksWalking(GameTestHelper helper) {
		try (Fixture fixture = new Fixture(helper)) {
			OsrsMapData data = OsrsMapData.forServer(fixture.level.getServer());
			// The map data must hold exactly five placements of object 24097 at these coordinates
			// in region (48, 49).
			helper.assertTrue(data.region(48, 49).orElseThrow().locations().stream()
					.filter(location -> location.objectId() == 24097 && location.plane() == 2 && location.localY() == 23)
					.count() == 5L,
					"The supported object is the five authored demon cage panels");
			OsrsMapData.ObjectProfile railing = data.object(24097);
			OsrsMapData.ObjectGeometry geometry = railing.geometryFor(0);
			helper.assertTrue(geometry != null && geometry.voxels().length > 0, "Tower railing geometry exists");

			int index = -1;
			for (int i = 0; i < geometry.voxels().length; i++) {
				// Voxels are packed longs; y is the 10-bit field at bit 24 minus 512, and the
				// first voxel with y == 1 is chosen.
				int y = (int) (geometry.voxels()[i] >>> 24 & 0x3FFL) - 512;
				if (y == 1) {
					index = i;
					break;
				}
			}
			helper.assertTrue(index >= 0, "Railing has an eye-level collision cell");
			long voxel = geometry.voxels()[index];
			// localX and localZ are the 12-bit fields at bits 0 and 12, each minus 2048.
			int localX = (int) (voxel & 0xFFFL) - 2048;
			int localZ = (int) (voxel >>> 12 & 0xFFFL) - 2048;

			// Anchor the railing asset in the neighbouring chunk, positioned so it covers the barrier cell.
			BlockPos anchor = new BlockPos((fixture.barrierPos.getX() >> 4 << 4) - 16,
					fixture.level.getMinBuildHeight() + 1, fixture.barrierPos.getZ() >> 4 << 4);
			// Saved so the finally block can restore the anchor cell whatever the assertions do.
			BlockState previous = fixture.level.getBlockState(anchor);
			fixture.level.setBlock(anchor, ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState(), 3);
			try {
				OsrsMapAssetBlockEntity assets = (OsrsMapAssetBlockEntity) fixture.level.getBlockEntity(anchor);
				// The offsets are worked out in whole blocks and doubled before they go into the
				// instance.
				int x2 = 2 * (fixture.barrierPos.getX() - localX + 1 - anchor.getX());
				int z2 = 2 * (fixture.barrierPos.getZ() - localZ + 1 - anchor.getZ());
				int y2 = 2 * (fixture.barrierPos.getY() - 1 - anchor.getY());
				assets.setInstances(List.of(new OsrsMapAssetBlockEntity.Instance(24097, 0, 0, x2, y2, z2,
						false, 0, 0, 0, false, -1, 0, 0)));
				// The collision block takes the bounds of the chosen voxel, so the cell holds the
				// railing's real shape, not a full cube.
				fixture.barrier(ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
						.setValue(OsrsMapCollisionBlock.BOUNDS, geometry.collisionBounds()[index]));
				helper.assertTrue(OsrsSpellBarriers.isBarrier(fixture.level, fixture.barrierPos),
						"Unnamed tower railing is recognized");

				AABB bounds = fixture.level.getBlockState(fixture.barrierPos)
						.getCollisionShape(fixture.level, fixture.barrierPos).bounds();
				// The lane is moved to the centre of the collision shape in y and z; 0.6 is
				// subtracted because spell() spawns the projectile 0.6 above base.
				fixture.base = new Vec3(fixture.base.x,
						fixture.barrierPos.getY() + (bounds.minY + bounds.maxY) / 2.0 - 0.6,
						fixture.barrierPos.getZ() + (bounds.minZ + bounds.maxZ) / 2.0);
				fixture.target(5.0);
				MagicProjectile spell = fixture.spell(8.0);
				// A plain collider clip, with no barrier exception, must stop on barrierPos;
				// otherwise the later hit would not prove that the spell passed.
				BlockHitResult normalHit = fixture.level.clip(new ClipContext(spell.position(),
						spell.position().add(8.0, 0.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, spell));
				helper.assertTrue(normalHit.getType() == HitResult.Type.BLOCK
						&& normalHit.getBlockPos().equals(fixture.barrierPos),
						"The test shot really intersects the imported railing");
				fixture.fly(spell);
				helper.assertTrue(fixture.mob.hits == 1, "Spell reaches a mob through actual tower railing geometry");

				fixture.player.setPos(fixture.base.add(0.0, 0.0, 0.0));
				// Moving five blocks east must stop before the far edge of barrierPos, so the
				// railing still blocks walking.
				fixture.player.move(MoverType.SELF, new Vec3(5.0, 0.0, 0.0));
				helper.assertTrue(fixture.player.getX() < fixture.barrierPos.getX() + 1, "Railing still blocks player movement");
				helper.assertFalse(OsrsSpellBarriers.isBarrier(fixture.level, fixture.barrierPos.east()),
						"Neighboring cells are not mistaken for railing");
			} finally {
				fixture.level.setBlock(anchor, previous, 3);
			}
		}
		helper.succeed();
	}

	private static final class Fixture implements AutoCloseable {
		final ServerLevel level;
		final TestPlayer player;
		/**
		 * Always two blocks east of base on the same floor cell; tests that re-centre base keep
		 * this cell.
		 */
		final BlockPos barrierPos;
		/**
		 * Not final, because the railing test re-centres the lane after measuring the collision
		 * shape.
		 */
		Vec3 base;
		/**
		 * Stays null unless target() is called; close() and the assertions check for null.
		 */
		TestMob mob;

		Fixture(GameTestHelper helper) {
			level = helper.getLevel();
			base = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 3, 4)));
			barrierPos = BlockPos.containing(base.add(2.0, 0.0, 0.0));
			player = new TestPlayer(level);
			player.setPos(base.add(-2.0, 0.0, 0.0));
		}

		void barrier(BlockState state) {
			level.setBlock(barrierPos, state, 3);
		}

		void target(double distance) {
			mob = new TestMob(level);
			mob.setPos(base.add(distance, 0.0, 0.0));
			level.addFreshEntity(mob);
		}

		MagicProjectile spell(double speed) {
			MagicProjectile spell = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), level);
			spell.setOwner(player);
			spell.configureImpact(5.0F, 0.0F, 0.0F, 0.0, null, 0, 0).configureFlight(32, 0.0);
			spell.setPos(base.add(0.0, 0.6, 0.0));
			spell.setDeltaMovement(speed, 0.0, 0.0);
			return spell;
		}

		void fly(MagicProjectile spell) {
			// 35 ticks bound the flight; at 1.4 blocks per tick that is enough to cross the
			// five-block lane.
			for (int tick = 0; tick < 35 && !spell.isRemoved(); tick++) tick(spell);
		}

		void tick(MagicProjectile spell) {
			// The spell is ticked directly rather than by the level, so tickCount is advanced here
			// before each tick().
			spell.tickCount++;
			spell.tick();
		}

		@Override
		public void close() {
			// Clearing the cell and discarding the entities lets the next scenario in the same
			// test start clean.
			level.setBlock(barrierPos, Blocks.AIR.defaultBlockState(), 3);
			if (mob != null) mob.discard();
			player.discard();
		}
	}

	private static final class TestMob extends Zombie {
		int hits;

		TestMob(ServerLevel level) {
			super(EntityType.ZOMBIE, level);
			// No AI and no gravity keep the target fixed where target() placed it.
			setNoAi(true);
			setNoGravity(true);
		}

		@Override
		public boolean hurt(DamageSource source, float amount) {
			hits++;
			return true;
		}
	}

	private static final class TestPlayer extends FakePlayer {
		int hits;

		TestPlayer(ServerLevel level) {
			// A fresh random UUID keeps each bystander and caster profile distinct.
			super(level, new GameProfile(UUID.randomUUID(), "SpellBarrier"));
		}

		@Override
		public boolean hurt(DamageSource source, float amount) {
			hits++;
			return true;
		}
	}
}
