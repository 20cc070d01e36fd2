/*
 * Plants a guam seed by the host's right-click on a block's top face, grows it by raising the
 * random tick rate while ticking, and harvests it with a left-click. Farming experience is checked
 * after planting and after harvesting. A second case checks that stone refuses the seed and keeps
 * it. Blocks are set at fixed coordinates near x 1600, with a fresh player for each test from a
 * shared counter.
 */
package com.alsavia.anotherscape.herblore;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.skill.SkillProgress;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import org.junit.jupiter.api.Test;

/** Guam seeds planted by a player's right-click, grown by the host's random ticks and harvested by its dig. */
class HerbCropTest {
	/**
	 * Static so player names stay distinct across the per-test instances.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Farmer" + PLAYERS.incrementAndGet());
	private final ServerLevel level = player.getServer().overworld();

	/** A right-click with a guam seed on the top of the block. */
	private InteractionResult plantGuamOn(BlockPos soil) {
		// The player stands two blocks south of the soil's centre, yaw 180 facing north toward it
		// and pitch 30 looking down. The hit result names the top face centre, as a client click
		// would report it.
		player.teleportTo(level, soil.getX() + 0.5, soil.getY() + 1, soil.getZ() + 2.5, 180, 30);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HerbloreContent.GUAM.seed().get()));
		BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(soil).relative(Direction.UP, 0.5), Direction.UP, soil, false);
		return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, top);
	}

	@Test
	void aGuamSeedPlantedOnFarmlandGrowsAndIsHarvestedForAGuamLeafAndFarmingXp() {
		BlockPos soil = new BlockPos(1600, 69, 1600), crop = soil.above();
		// Moisture 7 is farmland's wettest state, so dry soil does not slow or stop growth.
		level.setBlock(soil, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7), 3);
		long farming = SkillProgress.experience(player, "farming");
		plantGuamOn(soil);
		assertTrue(level.getBlockState(crop).is(HerbloreContent.GUAM.crop().get()));
		// Planting alone must give 8 farming experience; harvesting gives 8 more, for 16 in all.
		assertEquals(farming + 8, SkillProgress.experience(player, "farming"));
		// A player would raise randomTickSpeed with /gamerule, which the stand-in server doesn't hold; the rule is set as that command sets it.
		GameRules.IntegerValue speed = level.getGameRules().getRule(GameRules.RULE_RANDOMTICKING);
		// The rule is raised to 1024 so growth happens within a few thousand ticks. The loop stops
		// as soon as the crop is at its maximum age, or after 3000 ticks. The finally block puts
		// the rule back to 3, the game's default, even if ticking throws, so later tests in the
		// same host grow at normal speed.
		speed.set(1024, player.getServer());
		try {
			for (int tick = 0; tick < 3000 && !((CropBlock) level.getBlockState(crop).getBlock()).isMaxAge(level.getBlockState(crop)); tick++) {
				Launcher.tick();
			}
		} finally {
			speed.set(3, player.getServer());
		}
		assertTrue(((CropBlock) level.getBlockState(crop).getBlock()).isMaxAge(level.getBlockState(crop)));
		// The hand is emptied so the left-click is a bare dig. The START action must break the
		// grown crop at once, leaving air and a guam herb drop in that block space.
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		player.connection.handlePlayerAction(LeftClickBlock.Action.START, crop, Direction.SOUTH);
		assertTrue(level.getBlockState(crop).isAir());
		assertFalse(level.getEntitiesOfClass(ItemEntity.class, new AABB(crop), drop -> drop.getItem().is(HerbloreContent.GUAM.herb().get())).isEmpty());
		assertEquals(farming + 16, SkillProgress.experience(player, "farming"));
	}

	@Test
	void aGuamSeedIsNotPlantedOnStone() {
		BlockPos stone = new BlockPos(1610, 69, 1600);
		level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
		// On stone, planting must return FAIL, leave the space above empty and keep the single
		// seed in the hand.
		assertEquals(InteractionResult.FAIL, plantGuamOn(stone));
		assertTrue(level.getBlockState(stone.above()).isAir());
		assertEquals(1, player.getMainHandItem().getCount());
	}
}
