package com.alsavia.anotherscape.skill;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import org.junit.jupiter.api.Test;

/** A pickaxe's dig as the Mining level speeds it, through the host's dig. */
class MiningSpeedTest {
	private final ServerPlayer player = join("Miner");
	private final ServerLevel level = player.getServer().overworld();

	/** The ticks a dig of new stone takes with a wooden pickaxe, the dig's START counted as the first. */
	private int ticksToDig(BlockPos stone) {
		level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_PICKAXE));
		// The player's tick gives the held pickaxe its Mining bonus.
		Launcher.tick();
		player.connection.handlePlayerAction(LeftClickBlock.Action.START, stone, Direction.SOUTH);
		int ticks = 1;
		for (; ticks < 200 && !level.getBlockState(stone).isAir(); ticks++) Launcher.tick();
		return ticks;
	}

	@Test
	void miningThirtyDigsStoneFasterThanMiningOne() {
		player.teleportTo(level, 1700.5, 70, 1702.5, 180, 20);
		int atMiningOne = ticksToDig(new BlockPos(1700, 70, 1700));
		SkillProgress.addExperience(player, "mining", 13_363);
		int atMiningThirty = ticksToDig(new BlockPos(1701, 70, 1700));
		assertTrue(atMiningThirty < atMiningOne, atMiningThirty + " ticks at Mining 30, " + atMiningOne + " at Mining 1");
	}
}
