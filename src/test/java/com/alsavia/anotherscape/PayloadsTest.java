/*
 * Sends each kind of client payload for a joined player, as the network would deliver it, and
 * checks the effect on that player. Two helpers read the results: told collects the chat messages
 * a payload caused, and last finds the newest payload of a type sent back. Most tests pair a valid
 * request with an invalid one, such as a wrong container id, an unknown name or a missing tool,
 * and assert that the invalid one changes nothing or produces a specific message. The exchange
 * tests use list and rowShowing to set up offers from other players and find them on a page.
 */
package com.alsavia.anotherscape;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.run;
import static com.alsavia.anotherscape.StartedHost.send;
import static com.alsavia.anotherscape.StartedHost.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.arena.RaidPartyBoardJoinPayload;
import com.alsavia.anotherscape.arena.RaidPartyBoardListingsPayload;
import com.alsavia.anotherscape.arena.RaidPartyBoardMenu;
import com.alsavia.anotherscape.arena.RaidPartyBoardRefreshPayload;
import com.alsavia.anotherscape.arena.ToaInvocationRequest;
import com.alsavia.anotherscape.combat.ToggleSpecialAttackPayload;
import com.alsavia.anotherscape.economy.BankActionPayload;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.economy.GrandExchangeMenu;
import com.alsavia.anotherscape.economy.SetGrandExchangeSellCoinsPayload;
import com.alsavia.anotherscape.economy.SetGrandExchangeWantPayload;
import com.alsavia.anotherscape.economy.TransferBankCoinsPayload;
import com.alsavia.anotherscape.leaderboard.LeaderboardPayload;
import com.alsavia.anotherscape.leaderboard.LeaderboardRequestPayload;
import com.alsavia.anotherscape.loot.NpcLootPinsPayload;
import com.alsavia.anotherscape.loot.ToggleNpcLootPinPayload;
import com.alsavia.anotherscape.magic.CombatSpell;
import com.alsavia.anotherscape.magic.HighAlchemyCancelPayload;
import com.alsavia.anotherscape.magic.HighAlchemyRequestPayload;
import com.alsavia.anotherscape.magic.SpellBookType;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestHelperPreferencePayload;
import com.alsavia.anotherscape.quest.QuestOfferResponsePayload;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.BuyMaxCapePayload;
import com.alsavia.anotherscape.skill.BuySkillCapePayload;
import com.alsavia.anotherscape.skill.MeleeTrainingSkill;
import com.alsavia.anotherscape.skill.RequestSkillsStatePayload;
import com.alsavia.anotherscape.skill.SelectCombatSpellPayload;
import com.alsavia.anotherscape.skill.SelectMeleeTrainingPayload;
import com.alsavia.anotherscape.skill.SelectSpellBookPayload;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsStatePayload;
import com.alsavia.anotherscape.skill.ProspectorHelmetLamp;
import com.alsavia.anotherscape.skill.ToggleProspectorHelmetLampPayload;
import com.alsavia.anotherscape.economy.PlayerTradeMenu;
import com.alsavia.anotherscape.economy.SetPlayerTradeCoinsPayload;
import com.alsavia.anotherscape.entity.BoatFacilityActionPayload;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.ToggleLargeBoatSailPayload;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.PortalGunEndpointData;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Each payload that players send, through its registered codec and handler, with the effect on the sender. */
class PayloadsTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	/**
	 * A new player for each test, named from the static counter so names never repeat within the
	 * class.
	 */
	private final ServerPlayer player = join("Pay" + PLAYERS.incrementAndGet());

	/**
	 * Notes how many messages the player had, sends the payload, and joins only the new ones with
	 * newlines; it returns an empty string if the payload caused none.
	 */
	private String told(CustomPacketPayload payload) {
		int before = player.getReceivedMessages().size();
		send(player, payload);
		List<Component> told = player.getReceivedMessages();
		return String.join("\n", told.subList(before, told.size()).stream().map(Component::getString).toList());
	}

	/**
	 * Scans the recorded payloads from newest to oldest, so the reply to the latest request wins
	 * over earlier ones of the same type.
	 */
	private <T> T last(Class<T> type) {
		List<CustomPacketPayload> replies = sent(player);
		for (int i = replies.size() - 1; i >= 0; i--) if (type.isInstance(replies.get(i))) return type.cast(replies.get(i));
		// Lists every recorded payload in the failure message, to show what was sent instead.
		throw new AssertionError("no " + type.getSimpleName() + " among " + replies);
	}

	@Test
	void bankActionsRenameTheOpenTabAndMoveCoins() {
		run(player, "bank");
		// The tab name ends in the section sign used for formatting codes; the stored name for tab
		// 0 must be "Ores" without it.
		send(player, new BankActionPayload(player.containerMenu.containerId, "rename", "Ores\u00a7", 0));
		assertEquals("Ores", player.getPersistentData().getCompound("AnotherscapeBankTabs").getString("private_0"));
		CoinPouchData.addCarried(player, 100);
		// Moves 30 coins into the bank: 100 carried becomes 70 carried and 30 banked.
		send(player, new TransferBankCoinsPayload(30, true));
		assertEquals(70, CoinPouchData.carried(player));
		assertEquals(30, CoinPouchData.banked(player));
		// A container id one above the open menu's is ignored, so the tab keeps its name.
		send(player, new BankActionPayload(player.containerMenu.containerId + 1, "rename", "Other", 0));
		assertEquals("Ores", player.getPersistentData().getCompound("AnotherscapeBankTabs").getString("private_0"));
	}

	@Test
	void grandExchangeOffersComeFromTheOpenMenu() {
		// Each exchange test runs "deiron confirm" before opening the exchange with "ge".
		run(player, "deiron confirm");
		run(player, "ge");
		GrandExchangeMenu menu = assertInstanceOf(GrandExchangeMenu.class, player.containerMenu);
		// With an empty pouch, offering 5 coins fails with a message naming that amount.
		assertEquals("Your pouch does not contain 5 coins.", told(new SetGrandExchangeSellCoinsPayload(5)));
		CoinPouchData.addCarried(player, 100);
		send(player, new SetGrandExchangeSellCoinsPayload(50));
		// After 100 coins are carried, offering 50 puts a stack in slot 0.
		assertFalse(menu.getSlot(0).getItem().isEmpty());
		send(player, new SetGrandExchangeWantPayload(ResourceLocation.withDefaultNamespace("diamond"), 100));
		// Asking for 100 diamonds shows a stack of 64, the most one slot can hold.
		assertEquals(64, menu.getSlot(1).getItem().getCount());
		// Air is refused as a wanted item.
		assertEquals("That item is not available for Grand Exchange requests.",
				told(new SetGrandExchangeWantPayload(ResourceLocation.withDefaultNamespace("air"), 3)));
	}

	/** Lists the stack for coins through the seller's own Grand Exchange menu, which stays open. */
	private static GrandExchangeMenu list(ServerPlayer seller, ItemStack offered, long coins) {
		run(seller, "deiron confirm");
		run(seller, "ge");
		GrandExchangeMenu menu = assertInstanceOf(GrandExchangeMenu.class, seller.containerMenu);
		// A copy goes in, so the caller's stack stays unchanged and can still be matched against
		// rows later.
		menu.getSlot(0).set(offered.copy());
		send(seller, new SetGrandExchangeWantPayload(ResourceLocation.fromNamespaceAndPath("anotherscape", "coins"), coins));
		// The create button turns the slot item and wanted coins into a listed offer.
		menu.clickMenuButton(seller, GrandExchangeMenu.CREATE_BUTTON);
		return menu;
	}

	/** The row that shows the offered stack, paging forward from the menu's page until one does. */
	private static int rowShowing(ServerPlayer viewer, GrandExchangeMenu menu, ItemStack offered) {
		while (true) {
			// Compares each visible row's offered stack with ItemStack.matches, which checks item,
			// count and components.
			for (int row = 0; row < GrandExchangeMenu.VISIBLE_ROWS; row++) {
				if (ItemStack.matches(menu.getOfferedDisplayStack(row), offered)) return row;
			}
			// Fails rather than looping forever when the offer is on no page.
			assertTrue(menu.canPageForward());
			menu.clickMenuButton(viewer, GrandExchangeMenu.NEXT_PAGE_BUTTON);
		}
	}

	@Test
	void aGrandExchangeRowClickedAfterItsOfferLeftBuysNotTheOfferThatMovedUp() {
		ItemStack saplings = new ItemStack(Items.OAK_SAPLING, 7);
		ServerPlayer first = join("Pay" + PLAYERS.incrementAndGet()), second = join("Pay" + PLAYERS.incrementAndGet());
		// The first seller lists 7 saplings for 10 coins, and the second lists a diamond for 1000.
		GrandExchangeMenu firstMenu = list(first, saplings, 10);
		list(second, new ItemStack(Items.DIAMOND), 1000);
		run(player, "deiron confirm");
		run(player, "ge");
		GrandExchangeMenu menu = assertInstanceOf(GrandExchangeMenu.class, player.containerMenu);
		CoinPouchData.addCarried(player, 1000);
		// The buyer finds the saplings' row before the seller withdraws them.
		int row = rowShowing(player, menu, saplings);
		// In the same tick the seller takes the saplings back, and the diamond's offer moves up into their row.
		firstMenu.clickMenuButton(first, GrandExchangeMenu.ROW_BUTTON_START + rowShowing(first, firstMenu, saplings));
		// The buyer clicks the row number found earlier, which now shows the diamond; it must not
		// buy it, so the 1000 coins stay and no diamond arrives.
		menu.clickMenuButton(player, GrandExchangeMenu.ROW_BUTTON_START + row);
		assertEquals(1000, CoinPouchData.carried(player));
		assertEquals(0, player.getInventory().countItem(Items.DIAMOND));
	}

	@Test
	void skillChoicesAndStateRequests() {
		send(player, new SelectMeleeTrainingPayload("defence"));
		assertEquals(MeleeTrainingSkill.DEFENCE, SkillProgress.meleeTrainingSkill(player));
		// "cooking" is no melee training skill, so the choice stays at defence.
		send(player, new SelectMeleeTrainingPayload("cooking"));
		assertEquals(MeleeTrainingSkill.DEFENCE, SkillProgress.meleeTrainingSkill(player));
		send(player, new RequestSkillsStatePayload());
		// The state reply must report the chosen training skill.
		assertEquals(MeleeTrainingSkill.DEFENCE, last(SkillsStatePayload.class).meleeTrainingSkill());
		assertTrue(told(new BuySkillCapePayload("nothing")).contains("That skill cape does not exist."));
		assertTrue(told(new BuyMaxCapePayload(true)).contains("Every skill must be level 99 before you can buy a Max cape."));
	}

	@Test
	void spellbookAndCombatSpellSelection() {
		// Water strike needs Magic 5, so a new player's choice is refused and stays at wind
		// strike.
		assertTrue(told(new SelectCombatSpellPayload("water_strike")).contains("requires Magic level 5"));
		assertEquals(CombatSpell.WIND_STRIKE, SkillProgress.selectedCombatSpell(player));
		send(player, new SelectSpellBookPayload("lunar"));
		assertEquals(SpellBookType.LUNAR, SkillProgress.activeSpellBook(player));
		// On the lunar book, choosing wind strike is refused with a message pointing back to the
		// standard book.
		assertTrue(told(new SelectCombatSpellPayload("wind_strike")).contains("spellbook from the Combat Spellbook first"));
	}

	@Test
	void questHelperAndOffers() {
		send(player, new QuestHelperPreferencePayload(false));
		assertFalse(QuestData.isHelperEnabled(player));
		send(player, new QuestHelperPreferencePayload(true));
		assertTrue(QuestData.isHelperEnabled(player));
		CompoundTag quests = new CompoundTag();
		// Marks tutorial_island as the completed quest, under the same tag name the quest data
		// reads.
		quests.putString("Completed", "tutorial_island");
		// Every offered quest needs Tutorial Island done, which runs in the OSRS world the project does not hold.
		player.getPersistentData().put("AnotherscapeQuests", quests);
		// The cook is spawned one block east of the player and named "Cook", and interacting with
		// it offers its quest.
		Mob cook = OsrsGeneratedContent.COOK_LUMBRIDGE.get().create(player.serverLevel());
		cook.setCustomName(Component.literal("Cook"));
		cook.moveTo(player.getX() + 1, player.getY(), player.getZ());
		player.serverLevel().addFreshEntity(cook);
		player.interactOn(cook, InteractionHand.MAIN_HAND);
		// An unknown quest id gets no message at all.
		assertEquals("", told(new QuestOfferResponsePayload("no_such_quest", true)));
		assertTrue(told(new QuestOfferResponsePayload("cooks_assistant", true)).contains("Quest started: Cook's Assistant"));
		// Accepting Cook's Assistant makes it the active quest.
		assertEquals(QuestType.COOKS_ASSISTANT, QuestData.activeQuest(player));
	}

	@Test
	void lootPinsToggleKnownItemsOnly() {
		send(player, new ToggleNpcLootPinPayload(ResourceLocation.withDefaultNamespace("diamond")));
		// The first toggle pins diamond, and the reply lists it alone.
		assertEquals(List.of(ResourceLocation.withDefaultNamespace("diamond")), last(NpcLootPinsPayload.class).itemIds());
		send(player, new ToggleNpcLootPinPayload(ResourceLocation.withDefaultNamespace("no_such_item")));
		// An id with no registered item leaves the pin list as it was.
		assertEquals(List.of(ResourceLocation.withDefaultNamespace("diamond")), last(NpcLootPinsPayload.class).itemIds());
		send(player, new ToggleNpcLootPinPayload(ResourceLocation.withDefaultNamespace("diamond")));
		// Toggling diamond again unpins it, leaving an empty list.
		assertEquals(List.of(), last(NpcLootPinsPayload.class).itemIds());
	}

	@Test
	void combatAndMagicRequestsWithoutTheirTools() {
		// Each request is made without what it needs: no weapon, no auto-alch running, no spell
		// chosen.
		assertTrue(told(new ToggleSpecialAttackPayload()).contains("Hold a weapon with a special attack."));
		assertTrue(told(new HighAlchemyCancelPayload()).contains("No auto-alch is running."));
		player.getInventory().setItem(0, new ItemStack(Items.DIRT));
		assertTrue(told(new HighAlchemyRequestPayload(0)).contains("Select High Alchemy from the Standard spellbook first."));
		ItemStack helmet = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "prospector_helmet")));
		player.setItemSlot(EquipmentSlot.HEAD, helmet);
		send(player, new ToggleProspectorHelmetLampPayload(true));
		// Trying to turn the helmet lamp on leaves the worn helmet's lamp off.
		assertFalse(ProspectorHelmetLamp.isEnabled(player.getItemBySlot(EquipmentSlot.HEAD)));
	}

	@Test
	void highAlchemyValuesTheItemAndNotTheNameAPlayerGaveIt() {
		// 20 million Magic experience lets high alchemy be selected.
		SkillProgress.addExperience(player, "magic", 20_000_000);
		send(player, new SelectCombatSpellPayload("high_alchemy"));
		ItemStack dirt = new ItemStack(Items.DIRT);
		dirt.set(DataComponents.CUSTOM_NAME, Component.literal("Crystal weapon seed"));
		player.getInventory().setItem(0, dirt);
		// The dirt carries a custom name, but the value comes from the item itself, and dirt has
		// none.
		assertEquals("That item has no OSRS Wiki high-alchemy value.", told(new HighAlchemyRequestPayload(0)));
	}

	@Test
	void leaderboardRequestIsAnswered() {
		send(player, new LeaderboardRequestPayload(7, "overall"));
		// The reply echoes the request id 7, so the client can match answers to requests.
		assertEquals(7, last(LeaderboardPayload.class).requestId());
	}

	@Test
	void raidRequestsNeedTheirRaidOrBoard() {
		// Without being inside the raid, an invocation request is refused.
		assertTrue(told(new ToaInvocationRequest(1)).contains("Invocations are chosen inside the Tombs of Amascut."));
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 760.5, 70, 760.5, 0, 0);
		BlockPos board = new BlockPos(761, 70, 760);
		// The board is placed one block east of the player and clicked on its west face, which
		// faces the player.
		level.setBlock(board, ModBlocks.RAID_PARTY_BOARD.get().defaultBlockState(), 3);
		player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(board), Direction.WEST, board, false));
		assertInstanceOf(RaidPartyBoardMenu.class, player.containerMenu);
		send(player, new RaidPartyBoardRefreshPayload(player.containerMenu.containerId));
		// A refresh names the open menu's id, and the listings reply must carry that same id.
		assertEquals(player.containerMenu.containerId, last(RaidPartyBoardListingsPayload.class).containerId());
		// A random UUID names no hosted party, so joining it fails.
		assertTrue(told(new RaidPartyBoardJoinPayload(player.containerMenu.containerId, UUID.randomUUID()))
				.contains("That hosted party is no longer available."));
	}

	@Test
	void tradeCoinsGoIntoTheTradeOpenedByShiftClickingAPlayerInTheHub() {
		ServerPlayer other = join("Pay" + PLAYERS.incrementAndGet());
		ServerLevel hub = player.getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
		for (ServerPlayer trader : List.of(player, other)) {
			run(trader, "deiron confirm");
			// Both traders leave ironman and stand at the same spot in the hub.
			trader.teleportTo(hub, 0, 64, 0, 0, 0);
		}
		CoinPouchData.addCarried(player, 100);
		// Interacts with the other player by entity id with the final flag set, which must open a
		// trade menu for the player.
		player.connection.handleInteract(other.getId(), InteractionHand.MAIN_HAND, true);
		PlayerTradeMenu menu = assertInstanceOf(PlayerTradeMenu.class, player.containerMenu);
		// Putting 30 coins into the open trade shows them as the local offer.
		send(player, new SetPlayerTradeCoinsPayload(menu.containerId, 30));
		assertEquals(30, menu.localCoins());
		// A container id one above the trade's is ignored, so the offer stays at 30.
		send(player, new SetPlayerTradeCoinsPayload(menu.containerId + 1, 60));
		assertEquals(30, menu.localCoins());
	}

	@Test
	void theOrangePortalGoesOnTheWallThePlayerLooksAt() {
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 20, 100, 20, 0, 0);
		// A stone wall 3 wide and 5 tall at z = 24, four blocks south of the player, who faces
		// south with yaw 0.
		for (int x = 19; x <= 21; x++) for (int y = 99; y <= 103; y++) level.setBlock(new BlockPos(x, y, 24), Blocks.STONE.defaultBlockState(), 3);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PortalGunItems.PORTALGUN_PBODY_B.get()));
		// Placing the orange portal must set only the endpoint stored under false; the one under
		// true stays unset.
		send(player, new PlaceOrangePortalPayload(false));
		assertNotNull(PortalGunEndpointData.endpoint(player.getServer(), player.getUUID(), false));
		assertNull(PortalGunEndpointData.endpoint(player.getServer(), player.getUUID(), true));
	}

	@Test
	void theCaptainSetsTheSailOfTheBoat() {
		// Twenty million experience in each skill, so level checks do not block the sail.
		SkillProgress.addExperience(player, "sailing", 20_000_000);
		SkillProgress.addExperience(player, "construction", 20_000_000);
		SailingBoatEntity boat = ModEntities.RAFT.get().create(player.serverLevel());
		boat.moveTo(player.getX(), player.getY(), player.getZ());
		player.serverLevel().addFreshEntity(boat);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LARGE_BOAT_SAIL.get()));
		// Interacting while holding the sail installs it; the player then rides the boat as its
		// captain.
		boat.interact(player, InteractionHand.MAIN_HAND);
		player.startRiding(boat, true);
		assertTrue(boat.hasInstalledSail());
		// Raising the sail is honored.
		send(player, new ToggleLargeBoatSailPayload(true));
		assertTrue(boat.isSailRaised());
		send(player, new ToggleLargeBoatSailPayload(false));
		// The test expects the sail to stay raised after the request to lower it.
		assertTrue(boat.isSailRaised());
		// With neither a salvaging hook nor a cargo hold installed, facility action 1 is refused
		// with this message.
		assertTrue(told(new BoatFacilityActionPayload(1)).contains("Install a salvaging hook and cargo hold first."));
	}
}
