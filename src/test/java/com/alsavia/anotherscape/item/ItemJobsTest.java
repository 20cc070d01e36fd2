/*
 * Exercises items whose job is a right-click, through the host's useItem and useItemOn calls or
 * container clicks. Each test joins a fresh player through holding, which clears the inventory,
 * puts the player at a fixed overworld spot and places the item in hotbar slot 0. The results are
 * then read from chat messages, inventory, position, dimension, stored skill data or payloads sent
 * to the client. The told helper reads the last message the player received.
 */
package com.alsavia.anotherscape.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.StartedHost;
import com.alsavia.anotherscape.combat.RangedAndMagicWeaponsTest;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.entity.PlayerMannequinEntity;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.skill.SkillsStatePayload;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Items whose job is a right-click, used as the host uses them. */
class ItemJobsTest {
	/**
	 * Static so the players joined by separate test instances get distinct names.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();

	/** A player in the overworld whose only item is the given one, held in the first hotbar slot. */
	private static ServerPlayer holding(ItemStack stack) {
		// Clearing the inventory and selecting slot 0 means the main hand is that slot, and
		// nothing carried from an earlier state counts. The fixed position is also where the house
		// deed must bring the player back to.
		ServerPlayer player = StartedHost.join("Items" + PLAYERS.incrementAndGet());
		player.teleportTo(player.getServer().overworld(), 500.5, 90, 500.5, 0, 0);
		player.getInventory().clearContent();
		player.getInventory().selected = 0;
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		return player;
	}

	private static ItemStack item(String path, int count) {
		// Called before the registry read. In holding(item(...)) the item is built before that
		// test's player has joined.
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
		// After adding 250 and depositing 100, the pouch must report 150 carried and 100 banked,
		// so the deposit moves coins out of the carried amount.
		CoinPouchData.addCarried(player, 250);
		CoinPouchData.deposit(player, 100);
		use(player);
		assertEquals("Coin pouch: 150 carried, 100 banked.", told(player));
	}

	@Test
	void aGreaterBottleAddsFourLevelsKeepsTheBarAndIsRefusedNearTheLimit() {
		ServerPlayer player = holding(item("greater_experience_bottle", 2));
		// Level 5 with a half-full bar becomes level 9 with the bar still at half, and one of the
		// two bottles is used.
		player.setExperienceLevels(5);
		player.experienceProgress = 0.5F;
		use(player);
		assertEquals(9, player.experienceLevel);
		assertEquals(0.5F, player.experienceProgress);
		assertEquals(1, player.getMainHandItem().getCount());
		// At Integer.MAX_VALUE - 3, four more levels would pass the int limit, so the use must
		// fail, leave the level unchanged and keep the bottle.
		player.setExperienceLevels(Integer.MAX_VALUE - 3);
		assertEquals(InteractionResult.FAIL, use(player));
		assertEquals(Integer.MAX_VALUE - 3, player.experienceLevel);
		assertEquals(1, player.getMainHandItem().getCount());
	}

	@Test
	void theHouseDeedEntersTheHouseAndLeadsBackOut() {
		ServerPlayer player = holding(item("house_deed", 1));
		// The first use must enter the house dimension with a welcome message. The second must
		// return the player to the overworld at exactly the position holding set, with the deed
		// still in hand.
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
		// The hit is on the floor's up face. The first use must place one mannequin above the
		// floor and use one of the two items. A second use on the same face must fail, because the
		// mannequin now stands there, and the count stays at 1.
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
		// The first scroll unlocks its prayer and is used up. A second scroll must fail with the
		// already-unlocked message and stay in the hand.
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
		// Mining experience is added first and its total read. The sent list is cleared so the
		// payload found afterwards was sent by this use. The book must store that exact total and
		// the payload must carry the same value.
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
		// The Varrock tablet must fail here and stay in the hand.
		assertEquals(InteractionResult.FAIL, use(player));
		assertEquals(1, player.getMainHandItem().getCount());
		// The respawn point is set to block 520, 70, 520. The house tablet must land the player at
		// that block's centre, 520.5, 70, 520.5, and be used up.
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
		// The ring starts at damage 25 in inventory slot 9, which is also menu slot 9 in the
		// player's inventory menu. A right-click (button 1) with two tablets carried must lower
		// the damage to 15, so one tablet takes off 10, and only that one tablet is used.
		ring.setDamageValue(25);
		player.getInventory().setItem(9, ring);
		player.containerMenu.setCarried(item("scarred_tablet", 2));
		player.connection.handleContainerClick(player.containerMenu.containerId, 9, 1, ClickType.PICKUP);
		assertEquals(15, player.getInventory().getItem(9).getDamageValue());
		assertEquals(1, player.containerMenu.getCarried().getCount());
	}

	@Test
	void aGemBagKeepsAGemShiftClickedIntoIt() {
		ServerPlayer player = holding(item("gem_bag", 1));
		player.getInventory().setItem(9, new ItemStack(Items.DIAMOND));
		use(player);
		// The bag's 28 slots come first, then the main inventory from its slot 9.
		player.connection.handleContainerClick(player.containerMenu.containerId, 28, 0, ClickType.QUICK_MOVE);
		assertEquals(1, PortableStorageItem.storedCount(player, PortableStorageType.GEM_BAG, stack -> stack.is(Items.DIAMOND)));
	}

	@Test
	void aFishBarrelStillHoldsAFishWhenOpenedAgain() {
		ServerPlayer player = holding(item("fish_barrel", 1));
		player.getInventory().setItem(9, new ItemStack(Items.COD));
		use(player);
		// The cod is shift-clicked in and the menu closed. When the barrel is opened again, its
		// first slot must still hold the cod, so the contents outlast the open menu.
		player.connection.handleContainerClick(player.containerMenu.containerId, 28, 0, ClickType.QUICK_MOVE);
		player.closeContainer();
		use(player);
		assertTrue(player.containerMenu.getSlot(0).getItem().is(Items.COD));
	}

	@Test
	void aGemPackGivesAtLeastThreeGems() {
		ServerPlayer player = holding(item("gem_pack", 1));
		player.setGameMode(GameType.CREATIVE);
		use(player);
		// Diamonds and emeralds are counted together, since the pack's mix may vary; their sum
		// must be at least 3.
		assertTrue(player.getInventory().countItem(Items.DIAMOND) + player.getInventory().countItem(Items.EMERALD) >= 3);
	}

	@Test
	void aMagnetTenChargesShortOfItsCapTakesOneRedstoneDust() {
		ItemStack magnet = item("salvage_magnet", 1);
		CompoundTag charges = new CompoundTag();
		// The magnet starts at 1990 charges with ten redstone in the off hand while sneaking. The
		// use must take one dust and end at 2000 charges, so one dust fills the ten missing
		// charges and no more dust is taken.
		charges.putInt("MagnetCharges", 1990);
		magnet.set(DataComponents.CUSTOM_DATA, CustomData.of(charges));
		ServerPlayer player = holding(magnet);
		player.setGameMode(GameType.CREATIVE);
		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.REDSTONE, 10));
		player.setShiftKeyDown(true);
		use(player);
		assertEquals(9, player.getOffhandItem().getCount());
		assertEquals(2000, player.getMainHandItem().get(DataComponents.CUSTOM_DATA).copyTag().getInt("MagnetCharges"));
	}

	@Test
	void aSmithingTomeGivesLevelOneItsThreeHundredExperience() {
		ServerPlayer player = holding(item("smithing_tome", 1));
		// A fresh player has no smithing experience, so the total after one use must be exactly
		// 300.
		use(player);
		assertEquals(300, SkillProgress.experience(player, "smithing"));
	}

	@Test
	void aNewClueScrollRevealsItsFirstStep() {
		ServerPlayer player = holding(item("clue_scroll_easy", 1));
		// By day no free step (such as reading it by moonlight) is solved on reading.
		player.serverLevel().setDayTime(1000);
		use(player);
		// Only the start of the message is checked, since the step count after the slash is not
		// fixed here.
		assertTrue(player.getReceivedMessages().stream().anyMatch(message -> message.getString().startsWith("Easy clue 1/")));
	}

	@Test
	void theTemporossCasketClaimsItsRewardPull() {
		ServerPlayer player = holding(item("tempoross_reward_casket", 1));
		use(player);
		assertTrue(told(player).startsWith("Claimed Tempoross Reward pool: 1 reward pull"), () -> told(player));
		// Every pull gives an item, which lands in the slot the casket emptied.
		assertFalse(player.getInventory().isEmpty());
	}

	@Test
	void theImbuedHeartRaisesAWindStrikeOnARatByATenth() {
		ServerPlayer player = holding(item("imbued_heart", 1));
		// The heart sits in slot 0 and the staff in slot 1, with two mind runes in slot 9, one for
		// each cast. The player faces south (yaw 0), looking slightly down (pitch 20) at the rat
		// three blocks away.
		player.getInventory().setItem(1, item("staff_of_air", 1));
		player.getInventory().setItem(9, new ItemStack(RuneType.MIND.item(), 2));
		player.teleportTo(player.serverLevel(), 500.5, 70, 500.5, 0, 20);
		LivingEntity rat = RangedAndMagicWeaponsTest.rat(player.serverLevel(), 500.5, 503.5);
		// The rat's health is raised to its slayer band on its first tick.
		Launcher.tick();
		player.getInventory().selected = 1;
		// The first cast is measured with the staff selected. Slot 0 is then selected to use the
		// heart, and slot 1 again for a second cast, which must do 1.1 times the first cast's
		// damage to within 0.001.
		float before = strike(player, rat);
		player.getInventory().selected = 0;
		use(player);
		player.getInventory().selected = 1;
		assertEquals(before * 1.1F, strike(player, rat), 0.001F);
	}

	/** The staff's right-click, then the ticks its Wind Strike takes to fly into the target; gives the health the target lost. */
	private static float strike(ServerPlayer player, LivingEntity target) {
		// The health before the cast minus the health after 20 ticks gives the damage. Twenty
		// ticks are allowed for the Wind Strike to fly into the target.
		float health = target.getHealth();
		use(player);
		for (int tick = 0; tick < 20; tick++) Launcher.tick();
		return health - target.getHealth();
	}

	@Test
	void aStaffOfAirCastsWindStrikeWithAMindRuneAlone() {
		ServerPlayer player = holding(item("staff_of_air", 1));
		player.getInventory().setItem(9, new ItemStack(RuneType.MIND.item()));
		// With one mind rune and the staff, the cast must use that rune and nothing else is
		// needed.
		use(player);
		assertEquals(0, player.getInventory().countItem(RuneType.MIND.item()));
	}

	@Test
	void theDawnbringerAnswersOnlyInVerziksShieldPhase() {
		ServerPlayer player = holding(item("dawnbringer", 1));
		// The item is used, held for 10 ticks and released. Outside the phase, the release must
		// send only the refusal message.
		use(player);
		for (int tick = 0; tick < 10; tick++) Launcher.tick();
		player.releaseUsingItem();
		assertEquals("The Dawnbringer only responds during Verzik's shield phase.", told(player));
	}

	@Test
	void anUnboundEscapeCrystalCarriesThePlayerToTheSpawnHub() {
		ServerPlayer player = holding(item("escape_crystal", 1));
		// With no binding on the crystal, the use must move the player to the spawn hub dimension.
		use(player);
		assertEquals(SpawnHubDimension.SPAWN_LEVEL, player.level().dimension());
	}

	@Test
	void aCandleIsLitWithATinderboxCarried() {
		ServerPlayer player = holding(item("candle", 1));
		// With a tinderbox carried in slot 9, using the candle must turn the held candle into a
		// lit candle.
		player.getInventory().setItem(9, item("tinderbox", 1));
		use(player);
		assertTrue(player.getMainHandItem().is(ModItems.LIT_CANDLE.get()));
	}
}
