/*
 * Drops stacks of the coins_1000 item on stone floors and ticks the started host to check two
 * things: that a player's touch adds their value to the coin pouch read by CoinPouchData.carried,
 * and that it removes the ground entity. One test spawns the entity directly with the default
 * pickup delay and only then moves the player onto it. The other has the player drop the stack and
 * waits out that drop's delay while the player stands still.
 */
package com.alsavia.anotherscape.economy;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Coins on the ground, picked up as the host's player touches them. */
class CoinPickupTest {
	@Test
	void walkingOntoCoinsPutsThemInThePouch() {
		ServerPlayer player = join("Picker");
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 1400.5, 70, 1400.5, 0, 0);
		level.setBlockAndUpdate(new BlockPos(1404, 69, 1400), Blocks.STONE.defaultBlockState());
		ItemStack coins = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "coins_1000")), 2);
		ItemEntity dropped = new ItemEntity(level, 1404.5, 70, 1400.5, coins);
		// Vanilla's default pickup delay of 10 ticks runs out inside the 15 ticks below, so once
		// the player arrives a single tick is enough to collect.
		dropped.setDefaultPickUpDelay();
		level.addFreshEntity(dropped);
		long before = CoinPouchData.carried(player);
		// Four blocks away the player touches nothing, so the pouch must read what it did before.
		for (int i = 0; i < 15; i++) Launcher.tick();
		assertEquals(before, CoinPouchData.carried(player));
		player.teleportTo(level, 1404.5, 70, 1400.5, 0, 0);
		Launcher.tick();
		// Two coins of the 1000 item add 2 × 1000 = 2000 to the pouch.
		assertEquals(before + 2000, CoinPouchData.carried(player));
		assertFalse(dropped.isAlive());
	}

	@Test
	void coinsAPlayerDropsWaitOutTheirPickupDelay() {
		ServerPlayer player = join("Dropper");
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 1420.5, 70, 1400.5, 0, 0);
		level.setBlockAndUpdate(new BlockPos(1420, 69, 1400), Blocks.STONE.defaultBlockState());
		ItemStack coins = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "coins_1000")), 2);
		long before = CoinPouchData.carried(player);
		ItemEntity dropped = player.drop(coins, true);
		// The first 20 ticks fall inside the pickup delay a player's own drop gets, so the stack
		// is still on the ground beside the player.
		for (int i = 0; i < 20; i++) Launcher.tick();
		assertEquals(before, CoinPouchData.carried(player));
		assertTrue(dropped.isAlive());
		// By 45 ticks in all the delay is over, and the player, who never moved, has collected the
		// stack.
		for (int i = 0; i < 25; i++) Launcher.tick();
		assertEquals(before + 2000, CoinPouchData.carried(player));
	}
}
