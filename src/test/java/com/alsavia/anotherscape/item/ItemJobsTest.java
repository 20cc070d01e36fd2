package com.alsavia.anotherscape.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.StartedHost;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.PlayerMannequinEntity;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.skill.SkillsStatePayload;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Items whose job is a right-click, used as the host uses them. */
class ItemJobsTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();

	/** A player in the overworld whose only item is the given one, held in the first hotbar slot. */
	private static ServerPlayer holding(ItemStack stack) {
		ServerPlayer player = StartedHost.join("Items" + PLAYERS.incrementAndGet());
		player.teleportTo(player.getServer().overworld(), 500.5, 90, 500.5, 0, 0);
		player.getInventory().clearContent();
		player.getInventory().selected = 0;
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		return player;
	}

	private static ItemStack item(String path, int count) {
		StartedHost.server();
		return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", path)), count);
	}

	/** The host's right-click with the item in the main hand. */
	private static InteractionResult use(ServerPlayer player) {
		return player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
	}

	private static String told(ServerPlayer player) {
		return player.getReceivedMessages().getLast().getString();
	}

	@Test
	void theCoinPouchReportsCarriedAndBankedCoins() {
		ServerPlayer player = holding(item("coin_pouch", 1));
		CoinPouchData.addCarried(player, 250);
		CoinPouchData.deposit(player, 100);
		use(player);
		assertEquals("Coin pouch: 150 carried, 100 banked.", told(player));
	}

	@Test
	void aGreaterBottleAddsFourLevelsKeepsTheBarAndIsRefusedNearTheLimit() {
		ServerPlayer player = holding(item("greater_experience_bottle", 2));
		player.setExperienceLevels(5);
		player.experienceProgress = 0.5F;
		use(player);
		assertEquals(9, player.experienceLevel);
		assertEquals(0.5F, player.experienceProgress);
		assertEquals(1, player.getMainHandItem().getCount());
		player.setExperienceLevels(Integer.MAX_VALUE - 3);
		assertEquals(InteractionResult.FAIL, use(player));
		assertEquals(Integer.MAX_VALUE - 3, player.experienceLevel);
		assertEquals(1, player.getMainHandItem().getCount());
	}

	@Test
	void theHouseDeedEntersTheHouseAndLeadsBackOut() {
		ServerPlayer player = holding(item("house_deed", 1));
		use(player);
		assertEquals(PlayerOwnedHouseSystem.HOUSE_LEVEL, player.level().dimension());
		assertTrue(player.getReceivedMessages().stream().anyMatch(message -> message.getString().startsWith("Welcome home.")));
		use(player);
		assertEquals(Level.OVERWORLD, player.level().dimension());
		assertEquals(new Vec3(500.5, 90, 500.5), player.position());
		assertTrue(player.getMainHandItem().is(ModItems.HOUSE_DEED.get()));
	}

	@Test
	void aMannequinStandsOnTheClickedFaceOnlyWhereNothingElseStands() {
		ServerPlayer player = holding(item("player_mannequin", 2));
		ServerLevel level = player.serverLevel();
		BlockPos floor = new BlockPos(503, 89, 500);
		level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, top));
		assertEquals(1, level.getEntitiesOfClass(PlayerMannequinEntity.class, new AABB(floor.above())).size());
		assertEquals(1, player.getMainHandItem().getCount());
		assertEquals(InteractionResult.FAIL, player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, top));
		assertEquals(1, player.getMainHandItem().getCount());
	}

	@Test
	void aPrayerScrollUnlocksItsPrayerOnceAndIsKeptWhenItWasAlreadyKnown() {
		ServerPlayer player = holding(item("arcane_prayer_scroll", 1));
		use(player);
		assertEquals("Permanently unlocked Augury.", told(player));
		assertTrue(player.getMainHandItem().isEmpty());
		player.setItemInHand(InteractionHand.MAIN_HAND, item("arcane_prayer_scroll", 1));
		assertEquals(InteractionResult.FAIL, use(player));
		assertEquals("Augury is already permanently unlocked.", told(player));
		assertEquals(1, player.getMainHandItem().getCount());
	}

	@Test
	void theSkillsBookTakesTheStoredExperienceAndSendsItToTheClient() {
		ServerPlayer player = holding(item("skills_book", 1));
		SkillProgress.addExperience(player, "mining", 500);
		long mining = SkillProgress.experience(player, "mining");
		StartedHost.sent(player).clear();
		use(player);
		assertEquals(mining, SkillsBookData.experiences(player.getMainHandItem()).get("mining"));
		assertTrue(StartedHost.sent(player).stream().anyMatch(payload -> payload instanceof SkillsStatePayload state
				&& state.experience().get("mining") == mining), () -> StartedHost.sent(player).toString());
	}

	@Test
	void theHouseTabletCarriesThePlayerHomeAndATabletIntoTheOsrsWorldIsKept() {
		ServerPlayer player = holding(item("varrock_teleport_tablet", 1));
		assertEquals(InteractionResult.FAIL, use(player));
		assertEquals(1, player.getMainHandItem().getCount());
		player.setRespawnPosition(Level.OVERWORLD, new BlockPos(520, 70, 520), 0, true, false);
		player.setItemInHand(InteractionHand.MAIN_HAND, item("teleport_to_house_tablet", 1));
		use(player);
		assertEquals(new Vec3(520.5, 70, 520.5), player.position());
		assertEquals("The tablet carries you home.", told(player));
		assertTrue(player.getMainHandItem().isEmpty());
	}

	@Test
	void aTabletRightClickedOntoARingOfShadowsInTheInventoryRechargesIt() {
		ServerPlayer player = holding(ItemStack.EMPTY);
		ItemStack ring = item("ring_of_shadows", 1);
		ring.setDamageValue(25);
		player.getInventory().setItem(9, ring);
		player.containerMenu.setCarried(item("scarred_tablet", 2));
		player.connection.handleContainerClick(player.containerMenu.containerId, 9, 1, ClickType.PICKUP);
		assertEquals(15, player.getInventory().getItem(9).getDamageValue());
		assertEquals(1, player.containerMenu.getCarried().getCount());
	}
}
