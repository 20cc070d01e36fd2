/*
 * Checks two placing items through the server's use handlers on a started host. A sloop launched
 * while looking straight down must rest on the floor below it. A player mannequin must be refused
 * while the space above the clicked floor is filled, and accepted once that space is cleared. Each
 * test gets its own player and the overworld from the instance fields.
 */
package com.alsavia.anotherscape.item;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.PlayerMannequinEntity;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.skill.SkillProgress;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Items that put something into the world where the player points, as the host finds the spot and the room there. */
class PlacingTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	/**
	 * JUnit builds a new instance for each test, so each test joins a new player named Placer1,
	 * Placer2 and so on.
	 */
	private final ServerPlayer player = join("Placer" + PLAYERS.incrementAndGet());
	private final ServerLevel level = player.getServer().overworld();

	@Test
	void aSloopLaunchedLookingDownLandsOnTheFloor() {
		SkillProgress.addExperience(player, "sailing", 1_000_000);
		SkillProgress.addExperience(player, "construction", 1_000_000);
		level.setBlock(new BlockPos(1300, 99, 1300), Blocks.STONE.defaultBlockState(), 3);
		// Pitch 90 looks straight down onto the stone laid at y 99.
		player.teleportTo(level, 1300.5, 100, 1300.5, 0, 90);
		ItemStack sloop = new ItemStack(ModItems.SLOOP.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, sloop);
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, level, sloop, InteractionHand.MAIN_HAND));
		// The box spans y 95 to 105 around the launch spot; getFirst throws if no boat is found
		// there.
		SailingBoatEntity boat = level.getEntitiesOfClass(SailingBoatEntity.class, new AABB(1300, 95, 1300, 1301, 105, 1301)).getFirst();
		// A boat at y 100 rests on the top face of the stone at y 99.
		assertEquals(100.0, boat.getY(), 1.0E-6);
	}

	@Test
	void aMannequinIsRefusedInsideABlock() {
		BlockPos floor = new BlockPos(1320, 69, 1320);
		level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		// Fills the block above the floor, so the mannequin has no room to stand.
		level.setBlock(floor.above(), Blocks.STONE.defaultBlockState(), 3);
		// The player stands two blocks east at yaw 90, facing west toward the floor.
		player.teleportTo(level, 1322.5, 70, 1320.5, 90, 0);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PLAYER_MANNEQUIN.get()));
		BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5), Direction.UP, floor, false);
		assertEquals(InteractionResult.FAIL, player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, top));
		assertTrue(level.getEntitiesOfClass(PlayerMannequinEntity.class, new AABB(floor).inflate(2)).isEmpty());
		level.removeBlock(floor.above(), false);
		// The same click succeeds once the block is cleared, which shows the refusal came from the
		// filled space.
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, top));
	}
}
