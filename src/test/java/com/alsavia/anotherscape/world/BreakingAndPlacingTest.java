/*
 * Runs digging, breaking and placing through the server's packet handler and game mode on a
 * started host. Each test instance joins its own player, named with a number from a shared
 * counter. dig equips a tool, sends only a start-digging action against the north face and then
 * ticks the host, so any later break is left to the host's ticking. The tests check skill
 * experience and drops, protection in the spawn hub, and the portal gun's left click.
 */
package com.alsavia.anotherscape.world;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.entity.PortalEntity;
import com.alsavia.anotherscape.skill.SkillProgress;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import org.junit.jupiter.api.Test;

/** Blocks hit, dug, broken and placed by a player, as the host's dig and block placement run them. */
class BreakingAndPlacingTest {
	/**
	 * Static so the count carries across instances; JUnit makes a new instance for each test
	 * method, so each test joins a differently named player.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Digger" + PLAYERS.incrementAndGet());
	private final ServerLevel level = player.getServer().overworld();

	/** Starts digging the block's north face with the item in hand and keeps digging for the ticks. */
	private void dig(BlockPos pos, ItemStack tool, int ticks) {
		player.setItemInHand(InteractionHand.MAIN_HAND, tool);
		// Only START is sent; no abort or stop follows, so whatever happens to the block comes
		// from the ticks below.
		player.connection.handlePlayerAction(LeftClickBlock.Action.START, pos, Direction.NORTH);
		for (int tick = 0; tick < ticks; tick++) Launcher.tick();
	}

	@Test
	void stoneDugWithAPickaxeTrainsMiningAndALogChoppedWithAnAxeTrainsWoodcuttingAndDropsItself() {
		BlockPos stone = new BlockPos(1500, 70, 1502), log = stone.west(2);
		level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
		level.setBlock(log, Blocks.OAK_LOG.defaultBlockState(), 3);
		// Puts the player a short distance from both blocks, looking slightly down.
		player.teleportTo(level, 1499.5, 70, 1499.5, 0, 20);
		long mining = SkillProgress.experience(player, "mining");
		// Three ticks are not enough to break the stone, as the next assertion shows.
		dig(stone, new ItemStack(Items.DIAMOND_PICKAXE), 3);
		assertEquals(Blocks.STONE, level.getBlockState(stone).getBlock());
		// A second start with six more ticks removes it, and the one block of stone is worth 4
		// mining experience.
		dig(stone, new ItemStack(Items.DIAMOND_PICKAXE), 6);
		assertTrue(level.getBlockState(stone).isAir());
		assertEquals(mining + 4, SkillProgress.experience(player, "mining"));
		long woodcutting = SkillProgress.experience(player, "woodcutting");
		dig(log, new ItemStack(Items.DIAMOND_AXE), 6);
		assertTrue(level.getBlockState(log).isAir());
		// One oak log chopped with an axe is worth 8 woodcutting experience.
		assertEquals(woodcutting + 8, SkillProgress.experience(player, "woodcutting"));
		// Exactly one oak log item lies in the log's former block box, so the log dropped itself
		// once.
		assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(log), drop -> drop.getItem().is(Items.OAK_LOG)).size());
	}

	@Test
	void aSurvivalPlayerCanNeitherBreakNorPlaceInTheSpawnHub() {
		ServerLevel hub = player.getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
		BlockPos pos = new BlockPos(0, 200, 3);
		hub.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
		player.teleportTo(hub, 0.5, 201, 0.5, 0, 30);
		// destroyBlock reports false, and the block is still stone afterwards.
		assertFalse(player.gameMode.destroyBlock(pos));
		assertEquals(Blocks.STONE, hub.getBlockState(pos).getBlock());
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
		// atCenterOf gives the block's centre, and moving 0.5 up lands on the middle of its top
		// face, as a click on that face would.
		BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
		// Placing onto the top face fails, nothing appears above, and the stack in hand keeps its
		// single item.
		assertEquals(InteractionResult.FAIL, player.gameMode.useItemOn(player, hub, player.getMainHandItem(), InteractionHand.MAIN_HAND, top));
		assertTrue(hub.getBlockState(pos.above()).isAir());
		assertEquals(1, player.getMainHandItem().getCount());
	}

	@Test
	void aLeftClickOnAWallWithThePortalGunPlacesItsOrangePortal() {
		BlockPos wall = new BlockPos(1520, 70, 1503);
		level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
		level.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3);
		player.teleportTo(level, 1520.5, 70, 1500.5, 0, 0);
		// Zero ticks: only the left-click START reaches the server, with the gun looked up in the
		// item registry by its id.
		dig(wall, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "portalgun_pbody_b"))), 0);
		// One non-blue portal appears within two blocks of the wall, and the wall itself stays
		// stone.
		assertEquals(1, level.getEntitiesOfClass(PortalEntity.class, new AABB(wall).inflate(2), portal -> !portal.isBluePortal()).size());
		assertEquals(Blocks.STONE, level.getBlockState(wall).getBlock());
	}
}
