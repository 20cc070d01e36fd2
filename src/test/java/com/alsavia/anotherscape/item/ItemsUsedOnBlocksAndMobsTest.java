/*
 * Drives items through the server's own right-click handlers (on an entity, on a block face, or in
 * the air) and checks what each one leaves in the world: a caged cow set down elsewhere, furniture
 * placed in a house, a chest that opens, a spawned shopkeeper, a built dungeon, a grown crop and a
 * lit portal. Each test first calls standingWith, which joins a new player on a fresh stone floor
 * with only the item in hand. Most clicks then go through useOnFloor, which aims at the top face
 * of a block. Every test works at its own distant coordinates, and results are read from the world
 * or from the player's latest chat message.
 */
package com.alsavia.anotherscape.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.StartedHost;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.poh.PohFurnitureCatalog;
import com.alsavia.anotherscape.quest.QuestData;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Items whose job is a right-click on a block or a mob, used as the host uses them. */
class ItemsUsedOnBlocksAndMobsTest {
	/**
	 * Shared counter that gives each joined player a distinct name (UsedOn1, UsedOn2 and so on)
	 * across all tests in the class.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();

	/** A player whose only item is the given one, in the main hand, standing in the overworld on a stone floor at (x, 69, z). */
	private static ServerPlayer standingWith(ItemStack stack, int x, int z) {
		ServerPlayer player = StartedHost.join("UsedOn" + PLAYERS.incrementAndGet());
		ServerLevel level = player.getServer().overworld();
		// Flag 3 updates neighbours and also sends the change to clients; the stone at y 69 is
		// what the player stands on after the teleport below.
		level.setBlock(new BlockPos(x, 69, z), Blocks.STONE.defaultBlockState(), 3);
		// Puts the player at the centre of the block above the floor, with yaw and pitch 0.
		player.teleportTo(level, x + 0.5, 70, z + 0.5, 0, 0);
		// Emptying the inventory and selecting slot 0 make the given stack the player's only item,
		// held in the first hotbar slot.
		player.getInventory().clearContent();
		player.getInventory().selected = 0;
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		return player;
	}

	private static ItemStack item(String path) {
		// The started server is fetched before the item registry is read; the returned stack holds
		// the item registered as anotherscape:path.
		StartedHost.server();
		return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", path)));
	}

	/** The host's right-click with the main hand on the top of a stone block laid at floor. */
	private static void useOnFloor(ServerPlayer player, BlockPos floor) {
		// The stone is laid again even where one already stands, so the click always meets a solid
		// block.
		player.serverLevel().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		// The hit point is the block centre raised half a block, which lies on the top face named
		// by Direction.UP.
		player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5), Direction.UP, floor, false));
	}

	private static String told(ServerPlayer player) {
		// Returns the text of the most recent message; getLast throws for a player who has
		// received none.
		return player.getReceivedMessages().getLast().getString();
	}

	@Test
	void theAnimalCageTakesACowAndReleasesItOnAnotherFloor() {
		ServerPlayer player = standingWith(item("animal_cage"), 5100, 5100);
		Cow cow = EntityType.COW.create(player.serverLevel());
		// The cow stands two blocks east of the player.
		cow.moveTo(5102.5, 70, 5100.5);
		player.serverLevel().addFreshEntity(cow);
		player.interactOn(cow, InteractionHand.MAIN_HAND);
		// The release floor lies three blocks south of the player, away from where the cow was
		// caught, so a cow found above it was carried there by the cage.
		BlockPos floor = new BlockPos(5100, 69, 5103);
		useOnFloor(player, floor);
		// The box is the one-block cube just above the floor.
		assertEquals(1, player.serverLevel().getEntitiesOfClass(Cow.class, new AABB(floor.above())).size());
	}

	@Test
	void aFurnishingIsPlacedOnTheFloorOfThePlayersHouse() {
		ServerPlayer player = standingWith(item("house_deed"), 5110, 5100);
		// The deed is used from the hand before the furniture is placed, and this use moves the
		// player, so the floor below is read only afterwards.
		player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
		// The hand now holds a single furniture item built from a catalog entry.
		player.setItemInHand(InteractionHand.MAIN_HAND, PohFurnitureItem.create(PohFurnitureCatalog.forObject(41126), 1));
		BlockPos floor = player.blockPosition().below();
		player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5), Direction.UP, floor, false));
		// Success is judged from the message the placement sends, not from the world.
		assertEquals("Opulent rug (left) placed.", told(player));
	}

	@Test
	void aChestOnABlankPlotWhereTheOldKitchenRangeStoodOpensAsAChest() {
		ServerPlayer player = standingWith(item("house_deed"), 5115, 5100);
		player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
		// The house puts its owner 18 blocks south of the plot's origin, one above it; the old range stood at (56, 1, -4).
		BlockPos chest = player.blockPosition().offset(56, 0, -22);
		player.serverLevel().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
		// Stands the player two blocks south of the chest, at its height, facing the south face
		// that the click below hits.
		player.teleportTo(player.serverLevel(), chest.getX() + 0.5, chest.getY(), chest.getZ() + 2.5, 0, 0);
		// With an empty hand the click is a plain block use, so the chest's own behaviour decides
		// which menu opens.
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		player.gameMode.useItemOn(player, player.serverLevel(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(chest), Direction.SOUTH, chest, false));
		// On failure the message shows whichever menu opened instead.
		assertTrue(player.containerMenu instanceof ChestMenu, String.valueOf(player.containerMenu));
	}

	@Test
	void theTeleportShopkeeperEggPlacesItsShopkeeperOnTheClickedFloor() {
		ServerPlayer player = standingWith(new ItemStack(ModItems.TELEPORT_SHOPKEEPER_SPAWN_EGG.get()), 5120, 5100);
		BlockPos floor = new BlockPos(5120, 69, 5102);
		useOnFloor(player, floor);
		// Only mobs carrying the egg's entity tag are counted, so any other mob standing above the
		// floor is ignored.
		assertEquals(1, player.serverLevel().getEntitiesOfClass(Mob.class, new AABB(floor.above()),
				mob -> mob.getTags().contains(TeleportShopkeeperSpawnEggItem.ENTITY_TAG)).size());
	}

	@Test
	void theRunecraftingDungeonSchematicIsBuiltWhereItIsSneakUsed() {
		ServerPlayer player = standingWith(item("runecrafting_dungeon_schematic"), 5500, 5500);
		// Sneaking is set before the click, so only the sneaking use is covered here.
		player.setShiftKeyDown(true);
		useOnFloor(player, new BlockPos(5500, 69, 5503));
		// The build completes after the click, so the server is stepped up to 200 ticks, stopping
		// as soon as the placed message is the latest one; the assert after the loop reports a
		// build that never finished.
		for (int tick = 0; tick < 200 && !told(player).equals("Runecrafting Dungeon placed."); tick++) Launcher.tick();
		assertEquals("Runecrafting Dungeon placed.", told(player));
	}

	@Test
	void theBottomlessCompostBucketGrowsAGuamCropAndIsKept() {
		ServerPlayer player = standingWith(new ItemStack(ModItems.BOTTOMLESS_COMPOST_BUCKET.get()), 5600, 5200);
		// The crop sits one block east of the player, at foot height.
		BlockPos crop = new BlockPos(5601, 70, 5200);
		// Farmland is laid under the crop spot before the crop is placed on it.
		player.serverLevel().setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState(), 3);
		player.serverLevel().setBlock(crop, HerbloreContent.GUAM.crop().get().defaultBlockState(), 3);
		player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(crop), Direction.UP, crop, false));
		// The crop must have advanced by at least two ages, and the bucket must still be the held
		// item afterwards.
		assertTrue(player.serverLevel().getBlockState(crop).getValue(CropBlock.AGE) >= 2);
		assertTrue(player.getMainHandItem().is(ModItems.BOTTOMLESS_COMPOST_BUCKET.get()));
	}

	@Test
	void flintAndSteelLightsARedDiamondFrameWithoutItsCornerBlocks() {
		ServerPlayer player = standingWith(new ItemStack(Items.FLINT_AND_STEEL), 5140, 5100);
		// Marks the player as having left the tutorial island before the frame is lit.
		QuestData.markTutorialIslandDeparted(player);
		// A 2 by 3 opening at (5140..5141, 71..73, 5104), ringed by frame blocks with all four corners left out.
		BlockPos lowerLeft = new BlockPos(5140, 71, 5104);
		// across runs from -1 to 2 and up from -1 to 3; side is true in the outer columns (-1, 2)
		// and edge in the outer rows (-1, 3). A block goes only where exactly one of them holds:
		// (-1, 0) gets frame, (-1, -1) is a skipped corner, and (0, 0) stays open. That gives six
		// side blocks plus four top and bottom blocks, ten in all.
		for (int across = -1; across <= 2; across++) {
			for (int up = -1; up <= 3; up++) {
				boolean side = across < 0 || across > 1, edge = up < 0 || up > 2;
				if (side != edge) {
					player.serverLevel().setBlock(lowerLeft.east(across).above(up), OsrsGeneratedContent.RED_DIAMOND_BLOCK.get().defaultBlockState(), 3);
				}
			}
		}
		// The clicked block is the bottom frame block under the opening's lower-left cell, and its
		// top face borders the opening.
		BlockPos clicked = lowerLeft.below();
		player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(clicked).relative(Direction.UP, 0.5), Direction.UP, clicked, false));
		// The checked cell is the opening's top-right one (across 1, up 2), the farthest from the
		// clicked face, so the portal must have filled beyond where the click landed.
		assertTrue(player.serverLevel().getBlockState(lowerLeft.east().above(2)).is(ModBlocks.RED_DIAMOND_PORTAL.get()));
	}
}
