package com.alsavia.anotherscape.loot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.StartedHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A chest filled from a loot table, as a player opens it with a right-click and takes its loot. */
class LootChestTest {
	@Test
	void aLootChestThatWasOpenedAndEmptiedLosesItsBeam() {
		ServerPlayer player = StartedHost.join("Looter");
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 700.5, 70, 700.5, 0, 0);
		BlockPos pos = new BlockPos(702, 70, 700);
		level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
		((RandomizableContainer) level.getBlockEntity(pos)).setLootTable(
				ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_common")), 7L);
		for (int tick = 0; tick < 12; tick++) Launcher.tick();
		player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.WEST, pos, false));
		ChestMenu chest = assertInstanceOf(ChestMenu.class, player.containerMenu);
		assertFalse(chest.getContainer().isEmpty());
		for (int slot = 0; slot < 27; slot++) player.connection.handleContainerClick(chest.containerId, slot, 0, ClickType.QUICK_MOVE);
		StartedHost.sent(player).clear();
		for (int tick = 0; tick < 12; tick++) Launcher.tick();
		assertTrue(StartedHost.sent(player).stream().anyMatch(sent -> sent instanceof ChestLootBeamPayload beams
				&& beams.beams().stream().noneMatch(beam -> beam.pos().equals(pos))));
	}
}
