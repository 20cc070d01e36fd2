/*
 * Game tests for the house exit marker and for leaving a house. One test checks that marker
 * placement avoids occupied spots and is not repeated. Another drives the right-click handler for
 * an owner and a guest and checks that each lands at their own saved location with motion and
 * visitor state cleared. A third checks that bad return data falls back to the Overworld spawn and
 * that leaving from outside a house does nothing. A FakePlayer subclass records teleport arguments
 * instead of moving, so results can be asserted directly.
 */
package com.alsavia.anotherscape.poh;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class PlayerOwnedHouseExitGameTests {
	private static final String ROOT = "AnotherscapePlayerOwnedHouse";

	/**
	 * The chest fills the first candidate spot (3, 1, 16), so ensure must use the second, (-3, 1,
	 * 16). After the chest is removed the first spot becomes valid again, and the second ensure
	 * must find the existing marker rather than build one there.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void houseExitPreservesBuildings(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos origin = helper.absolutePos(new BlockPos(9, 2, 1));
		BlockPos blocked = origin.offset(3, 1, 16);
		BlockPos available = origin.offset(-3, 1, 16);
		level.setBlock(blocked.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
		level.setBlock(blocked, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
		level.setBlock(available.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
		level.setBlock(available, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		level.setBlock(available.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

		PlayerOwnedHouseExit.ensure(level, origin);
		helper.assertTrue(level.getBlockState(blocked).is(Blocks.CHEST), "Existing chest is preserved");
		helper.assertTrue(PlayerOwnedHouseExit.isExit(level, available), "Pedestal is an exit");
		helper.assertTrue(PlayerOwnedHouseExit.isExit(level, available.above()), "Sign is an exit");
		SignBlockEntity sign = (SignBlockEntity) level.getBlockEntity(available.above());
		helper.assertTrue(sign.isWaxed(), "Exit label cannot be edited");
		helper.assertTrue(sign.getText(false).hasGlowingText(), "Exit is readable from both sides");
		level.setBlock(blocked, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		PlayerOwnedHouseExit.ensure(level, origin);
		helper.assertTrue(level.isEmptyBlock(blocked), "Re-entry reuses the existing exit without duplicates");
		helper.succeed();
	}

	/**
	 * Both players carry the owner's UUID as ActiveEstateOwner, but the owner returns to the
	 * Overworld and the guest to the Nether, so a shared or swapped destination fails the
	 * dimension check.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void houseExitWorksForOwnersAndGuests(GameTestHelper helper) {
		ServerLevel house = helper.getLevel().getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
		helper.assertTrue(house != null, "House dimension loaded");
		TestPlayer owner = new TestPlayer(house);
		BlockPos origin = PlayerOwnedHouseSystem.plotOrigin(owner);
		BlockPos exit = origin.offset(3, 1, 16);
		// Stone under the first candidate gives ensure solid ground there, which the clicks below
		// rely on when that spot and the block above it are empty.
		house.setBlock(exit.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
		PlayerOwnedHouseExit.ensure(house, origin);

		// The owner clicks the pedestal and a guest clicks the sign; each returns to their own saved location.
		TestPlayer guest = new TestPlayer(house);
		TestPlayer[] players = { owner, guest };
		for (int index = 0; index < players.length; index++) {
			TestPlayer player = players[index];
			ServerLevel destination = house.getServer().getLevel(index == 0 ? Level.OVERWORLD : Level.NETHER);
			CompoundTag data = returnData(destination.dimension().location().toString());
			data.putString("ActiveEstateOwner", owner.getUUID().toString());
			player.getPersistentData().put(ROOT, data);
			// Nonzero motion and fall distance are set beforehand so the later assertion shows
			// that leaving resets them.
			player.setDeltaMovement(1.0, -5.0, 1.0);
			player.fallDistance = 20.0F;
			BlockPos clicked = index == 0 ? exit : exit.above();
			// The event is built by hand and passed straight to onRightClick; the owner clicks the
			// lodestone and the guest the sign above it, covering both forms isExit accepts.
			PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player,
				InteractionHand.MAIN_HAND, clicked, new BlockHitResult(Vec3.atCenterOf(clicked), Direction.SOUTH, clicked, false));
			PlayerOwnedHouseSystem.onRightClick(event);
			helper.assertTrue(event.isCanceled() && event.getCancellationResult() == InteractionResult.SUCCESS,
				"Exit click is consumed before guest restrictions");
			helper.assertTrue(player.destination == destination, "Each visitor returns to their own dimension");
			helper.assertTrue(player.arrival.equals(new Vec3(12.5, 75.0, -30.5)), "Saved entry coordinates restored");
			helper.assertTrue(player.yaw == 42.0F && player.pitch == -10.0F, "Saved facing restored");
			helper.assertTrue(player.getDeltaMovement().equals(Vec3.ZERO) && player.fallDistance == 0.0F,
				"Exit clears motion and fall damage");
			helper.assertFalse(player.getPersistentData().getCompound(ROOT).contains("ActiveEstateOwner"),
				"Visitor state cleared");
		}

		helper.succeed();
	}
	/**
	 * Each of the three return dimensions, including an empty string, must still make leave return
	 * 1 and put the player at the bottom centre of the Overworld shared spawn, ignoring the saved
	 * coordinates; a player already in the Overworld gets 0 and teleportTo is never called, so
	 * destination stays null.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void houseExitFallsBackToSpawn(GameTestHelper helper) {
		ServerLevel house = helper.getLevel().getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
		ServerLevel overworld = helper.getLevel().getServer().overworld();
		for (String dimension : new String[] { "missing:world", "anotherscape:player_houses", "" }) {
			TestPlayer player = new TestPlayer(house);
			player.getPersistentData().put(ROOT, returnData(dimension));
			helper.assertValueEqual(PlayerOwnedHouseSystem.leave(player), 1, "Fallback exits successfully");
			helper.assertTrue(player.destination == overworld, "Invalid returns use Overworld");
			helper.assertTrue(player.arrival.equals(Vec3.atBottomCenterOf(overworld.getSharedSpawnPos())),
				"Coordinates from an unavailable dimension are discarded");
		}

		// Leaving while outside a house does nothing.
		TestPlayer outside = new TestPlayer(overworld);
		helper.assertValueEqual(PlayerOwnedHouseSystem.leave(outside), 0, "Leave outside a house is harmless");
		helper.assertTrue(outside.destination == null, "Outside players are not teleported");
		helper.succeed();
	}

	/**
	 * Builds the saved return record; these values are the ones the second test expects the player
	 * to arrive with.
	 */
	private static CompoundTag returnData(String dimension) {
		CompoundTag data = new CompoundTag();
		data.putString("ReturnDimension", dimension);
		data.putDouble("ReturnX", 12.5);
		data.putDouble("ReturnY", 75.0);
		data.putDouble("ReturnZ", -30.5);
		data.putFloat("ReturnYaw", 42.0F);
		data.putFloat("ReturnPitch", -10.0F);
		return data;
	}

	/**
	 * Each instance gets a random UUID, so owner and guest are distinct players; teleportTo only
	 * records its arguments for the assertions.
	 */
	private static final class TestPlayer extends FakePlayer {
		ServerLevel destination;
		Vec3 arrival;
		float yaw;
		float pitch;

		TestPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "HouseExitTest"));
		}

		@Override
		public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
			destination = level;
			arrival = new Vec3(x, y, z);
			this.yaw = yaw;
			this.pitch = pitch;
		}
	}
}
