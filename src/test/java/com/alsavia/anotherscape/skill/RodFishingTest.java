package com.alsavia.anotherscape.skill;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Fishing with a rod as a player does it: cast into a pond, wait until a fish pulls the hook down, reel in the catch. */
class RodFishingTest {
	private static Item item(String id) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id));
	}

	private static void use(ServerPlayer player) {
		player.gameMode.useItem(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
	}

	@Test
	void aRodCatchWithBaitInTheHotbarGivesFishingXpAndTheBaitsFish() {
		ServerPlayer player = join("RodFisher");
		ServerLevel level = player.getServer().overworld();
		for (int z = 501; z <= 504; z++) level.setBlockAndUpdate(new BlockPos(600, 69, z), Blocks.WATER.defaultBlockState());
		// At the pond's edge, facing south and looking down into it.
		player.teleportTo(level, 600.5, 70, 500.5, 0, 45);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FISHING_ROD));
		player.getInventory().setItem(1, new ItemStack(item("shark_lure"), 2));
		long experience = SkillProgress.experience(player, "fishing");
		use(player);
		FishingHook hook = player.fishing;
		for (int tick = 0; tick < 20; tick++) Launcher.tick();
		for (int tick = 0; tick < 700 && hook.getDeltaMovement().y >= 0; tick++) Launcher.tick();
		use(player);
		assertTrue(SkillProgress.experience(player, "fishing") > experience);
		assertEquals(1, player.getInventory().getItem(1).getCount());
		assertEquals(1, player.getMainHandItem().getDamageValue());
		// The catch flies from the hook to the player, who picks it up.
		for (int tick = 0; tick < 40; tick++) Launcher.tick();
		assertTrue(player.getInventory().countItem(item("raw_shark")) > 0);
	}
}
