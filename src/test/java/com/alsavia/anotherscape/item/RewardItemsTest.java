package com.alsavia.anotherscape.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.StartedHost;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Single-use reward items, used from the hand as the host uses them, and a pet reward that stays with its owner. */
class RewardItemsTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();

	/** A player whose only item is the given one, held in the first hotbar slot. */
	private static ServerPlayer holding(ItemStack stack) {
		ServerPlayer player = StartedHost.join("Reward" + PLAYERS.incrementAndGet());
		player.getInventory().clearContent();
		player.getInventory().selected = 0;
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		return player;
	}

	/** The host's right-click with the item in the main hand. */
	private static void use(ServerPlayer player) {
		player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
	}

	@Test
	void theLastCasketLeavesItsRewardInTheEmptiedHand() {
		ServerPlayer player = holding(new ItemStack(ModItems.REWARD_CASKET_EASY.get()));
		use(player);
		assertFalse(player.getMainHandItem().isEmpty());
		assertFalse(player.getMainHandItem().is(ModItems.REWARD_CASKET_EASY.get()));
	}

	@Test
	void aPetFromTheLastJarIsKept() {
		StartedHost.server();
		ItemStack jar = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "jar_of_decay")));
		ServerPlayer player = holding(jar.copy());
		// One use in 40 gives the pet; each try uses a single jar.
		for (int tries = 0; tries < 1_000 && player.getReceivedMessages().stream().noneMatch(m -> m.getString().startsWith("[Pet]")); tries++) {
			player.setItemInHand(InteractionHand.MAIN_HAND, jar.copy());
			use(player);
		}
		assertTrue(player.getReceivedMessages().stream().anyMatch(m -> m.getString().startsWith("[Pet]")));
		assertEquals(1, player.getMainHandItem().getCount());
		assertTrue(player.getMainHandItem().getItem() instanceof BossPetItem, player.getMainHandItem()::toString);
	}

	@Test
	void aBossPetInTheInventoryIsSoulBoundByATickAndKeptThroughDeathAndTheRespawn() {
		StartedHost.server();
		ItemStack pet = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "babi")));
		ServerPlayer player = holding(pet);
		Launcher.tick();
		assertTrue(AccessoryEffects.hasSoulBound(pet, player.registryAccess()));

		player.kill();
		StartedHost.run(player, "respawn");
		assertEquals(1, player.connection.player.getInventory().countItem(pet.getItem()));
	}
}
