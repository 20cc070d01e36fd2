/*
 * Drives armour and the mannequin through the host's own interaction calls. Using a helmet in the
 * air puts it on the head, and using another one swaps the worn helm back into the hand. The
 * mannequin is placed by a click on a stone block's top face, dressed by a right-click holding a
 * helm, and undressed by an empty-hand right-click.
 */
package com.alsavia.anotherscape.item;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.SmithingArmorItems;
import com.alsavia.anotherscape.entity.PlayerMannequinEntity;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Armour put on by a right-click in the air, and a placed mannequin dressed and undressed by right-clicks on it. */
class ArmourAndMannequinTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Armour" + PLAYERS.incrementAndGet());
	private final ServerLevel level = player.getServer().overworld();

	@Test
	void rightClickingAHelmetWearsItAndSwapsWithTheWornOne() {
		ItemStack helm = new ItemStack(SmithingArmorItems.RUNE_FULL_HELM.get());
		// The hand gets a copy so the original stack stays untouched as the reference for
		// ItemStack.matches.
		player.setItemInHand(InteractionHand.MAIN_HAND, helm.copy());
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND));
		assertTrue(ItemStack.matches(helm, player.getItemBySlot(EquipmentSlot.HEAD)));
		assertTrue(player.getMainHandItem().isEmpty());
		// A second, different helm used the same way must take the head slot and put the first
		// helm, still matching the original, back in the hand.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SmithingArmorItems.RUNE_FULL_HELM_G.get()));
		player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
		assertSame(SmithingArmorItems.RUNE_FULL_HELM_G.get(), player.getItemBySlot(EquipmentSlot.HEAD).getItem());
		assertTrue(ItemStack.matches(helm, player.getMainHandItem()));
	}

	@Test
	void aPlacedMannequinIsDressedAndUndressedByRightClicks() {
		// The stone floor is two blocks east of the player, who faces positive x (yaw -90), so the
		// placement click lands on its top face.
		BlockPos floor = new BlockPos(3002, 69, 3000);
		level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		player.teleportTo(level, 3000.5, 70, 3000.5, -90, 0);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PLAYER_MANNEQUIN.get()));
		player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5), Direction.UP, floor, false));
		// Exactly one mannequin must stand in the block space above the floor.
		List<PlayerMannequinEntity> placed = level.getEntitiesOfClass(PlayerMannequinEntity.class, new AABB(floor.above()));
		assertEquals(1, placed.size());
		PlayerMannequinEntity mannequin = placed.getFirst();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SmithingArmorItems.RUNE_FULL_HELM.get()));
		// A right-click holding the helm must be consumed, put the helm on the mannequin's head
		// and empty the hand.
		assertTrue(player.interactOn(mannequin, InteractionHand.MAIN_HAND).consumesAction());
		assertSame(SmithingArmorItems.RUNE_FULL_HELM.get(), mannequin.getItemBySlot(EquipmentSlot.HEAD).getItem());
		assertTrue(player.getMainHandItem().isEmpty());
		// The empty hand takes what the look meets: looking level from a player's eyes, the head.
		assertTrue(player.interactOn(mannequin, InteractionHand.MAIN_HAND).consumesAction());
		assertTrue(mannequin.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
		assertSame(SmithingArmorItems.RUNE_FULL_HELM.get(), player.getMainHandItem().getItem());
	}
}
