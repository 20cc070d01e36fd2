package com.alsavia.anotherscape.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.StartedHost;
import com.alsavia.anotherscape.prayer.TogglePrayerPayload;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The mod's blocks whose job is a right-click, clicked as the host clicks them: the player stands on a stone floor two blocks west of the block. */
class BlockJobsTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = StartedHost.join("Blocks" + PLAYERS.incrementAndGet());

	/** Sets the block at (x + 2, 70, z) in the level, stands the player at (x, 70, z) and right-clicks the block's top; returns its position. */
	private BlockPos rightClick(ServerLevel level, int x, int z, BlockState block) {
		BlockPos pos = new BlockPos(x + 2, 70, z);
		level.setBlock(new BlockPos(x, 69, z), Blocks.STONE.defaultBlockState(), 3);
		level.setBlock(pos, block, 3);
		player.teleportTo(level, x + 0.5, 70, z + 0.5, 0, 0);
		player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false));
		return pos;
	}

	private ServerLevel overworld() {
		return player.getServer().overworld();
	}

	@Test
	void thePrayerAltarRestoresPrayerPointsPrayedAway() {
		StartedHost.send(player, new TogglePrayerPayload("thick_skin"));
		// Thick Skin costs its one point at level 1 in 15 seconds.
		for (int tick = 0; tick < 320; tick++) Launcher.tick();
		rightClick(overworld(), 5200, 5200, ModBlocks.PRAYER_ALTAR.get().defaultBlockState());
		assertEquals("Prayer restored to 1", player.getReceivedMessages().getLast().getString());
	}

	@Test
	void theSalvagingBenchSortsCarriedSalvage() {
		player.getInventory().clearContent();
		player.getInventory().setItem(9, new ItemStack(ModItems.SMALL_SALVAGE.get()));
		rightClick(overworld(), 5210, 5200, ModBlocks.SALVAGING_BENCH.get().defaultBlockState());
		for (int tick = 0; tick < 41; tick++) Launcher.tick();
		assertEquals(1, player.getInventory().countItem(Items.IRON_ORE));
	}

	@Test
	void aHeldBlockIsNotPlacedAgainstAHouseObject() {
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
		BlockPos object = rightClick(overworld(), 5220, 5200, ModBlocks.POH_OBJECT.get().defaultBlockState());
		assertTrue(overworld().getBlockState(object.above()).isAir());
	}
}
