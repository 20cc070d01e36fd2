/*
 * Drives the started client through the routes a player uses to open the storage, bank, quest,
 * party, Grand Exchange and trade screens. Each test then checks the drawn frame with
 * StartedClient.screenDraws, which runs `look` and searches only the named screen's section. The
 * `placed` field passes a block set by one test to the shared cleanup. After every test, cleanup
 * closes the menu and screen, empties the inventory and clears that block.
 */
package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The storage, quest, market and party screens, each opened by its player's route with -Dside=client and read with `look`. */
class StorageAndTradeScreensTest {
	/**
	 * Position of the block set by rightClickPlaced. JUnit makes a new instance per test, so it
	 * stays null in tests that place nothing, and cleanup then skips the block reset.
	 */
	private BlockPos placed;

	/**
	 * Runs once before this class's tests. StartedClient.start is guarded by its started flag, so
	 * classes sharing the JVM do not launch the mod twice.
	 */
	@BeforeAll
	static void start() {
		StartedClient.start();
	}

	@AfterEach
	void cleanUp() {
		StartedClient.closeScreens();
		Launcher.player.getInventory().clearContent();
		// Flag 3 notifies neighbours and sends the change to clients, so the client level loses
		// the board as well.
		if (placed != null) Launcher.player.serverLevel().setBlock(placed, Blocks.AIR.defaultBlockState(), 3);
	}

	/** The block set beside the player, where the spawn hub stands, and right-clicked with an empty hand. */
	private void rightClickPlaced(Block block) {
		// Two blocks east keeps the block off the player's own position while leaving it close
		// enough to right-click.
		placed = Launcher.player.blockPosition().east(2);
		Launcher.player.serverLevel().setBlock(placed, block.defaultBlockState(), 3);
		// The tick lets the new block reach the client level before the client builds its click on
		// it.
		Launcher.tick();
		StartedClient.rightClickOn(placed);
	}

	@Test
	void theRunePouchRightClickedOpensItsStorage() {
		StartedClient.rightClickWith(ModItems.RUNE_POUCH.get());
		assertTrue(StartedClient.screenDraws("PortableStorageScreen", "Rune Pouch"));
	}

	@Test
	void theFishBarrelRightClickedOpensItsStorage() {
		StartedClient.rightClickWith(ModItems.FISH_BARREL.get());
		assertTrue(StartedClient.screenDraws("FishingStorageScreen", "Fish Barrel"));
	}

	@Test
	void theBankResizedKeepsTheChosenPresetAndThePageName() {
		try {
			StartedClient.line("/bank");
			Minecraft minecraft = Minecraft.getInstance();
			Screen bank = minecraft.screen;
			// Matches the page-name box by its exact label, unlike clickButton's prefix match.
			// Clicking it gives the box focus for the key lines below.
			AbstractWidget nameBox = bank.children().stream()
					.filter(widget -> widget.getMessage().getString().equals("Personal page label")).findFirst().orElseThrow();
			bank.mouseClicked(nameBox.getX() + 1, nameBox.getY() + 1, 0);
			// split("") yields the one-letter strings o, r, e, s. Each is sent as its own `key`
			// console line, so the name is typed letter by letter.
			for (String key : "ores".split("")) StartedClient.line("key " + key);
			StartedClient.clickButton("Name page");
			StartedClient.clickButton("Preset");
			// Resizing to 640 by 360 rebuilds the screen's widgets. The asserts then check that
			// the chosen preset and the typed page name outlive that rebuild.
			bank.resize(minecraft, 640, 360);
			Launcher.tick();
			assertTrue(StartedClient.screenDraws("PrivateBankScreen", "Preset 2"));
			assertTrue(StartedClient.screenDraws("PrivateBankScreen", "ores"));
		} finally {
			// Runs even when an assert fails, so the named page and preset saved on the launcher's
			// player do not carry into later tests.
			Launcher.player.getPersistentData().remove("AnotherscapeBankTabs");
		}
	}

	@Test
	void theDailyQuestBoardRightClickedShowsTodaysQuests() {
		rightClickPlaced(ModBlocks.DAILY_QUEST_BOARD.get());
		assertTrue(StartedClient.screenDraws("DailyQuestScreen", "DAILY QUEST BOARD"));
	}

	@Test
	void theRaidPartyBoardRightClickedOffersItsActivities() {
		rightClickPlaced(ModBlocks.RAID_PARTY_BOARD.get());
		assertTrue(StartedClient.screenDraws("RaidPartyBoardScreen", "Choose what you want to host or join"));
	}

	@Test
	void slashGeOpensTheGrandExchangeForAMainAccount() {
		// The player is confirmed as a main account first; /ge is tested for that account type.
		StartedClient.line("/account main confirm");
		StartedClient.line("/ge");
		assertTrue(StartedClient.screenDraws("GrandExchangeScreen", "Grand Exchange"));
	}

	@Test
	void sneakRightClickingAnotherMainAccountOpensTheTrade() {
		// A second server player gives the client another player entity to sneak-click; the
		// finally block removes it again.
		ServerPlayer other = Launcher.join("Neighbour");
		try {
			StartedClient.line("/account main confirm");
			Launcher.run(other, "/account main confirm");
			// Three blocks east at the same height puts the other player near enough for the
			// client's interact call.
			other.teleportTo(Launcher.player.serverLevel(), Launcher.player.getX() + 3, Launcher.player.getY(), Launcher.player.getZ(), 0, 0);
			Launcher.tick();
			Minecraft minecraft = Minecraft.getInstance();
			minecraft.player.setShiftKeyDown(true);
			// Client and server copies of an entity share its id, so the server player's id finds
			// the entity the client can interact with.
			minecraft.gameMode.interact(minecraft.player, minecraft.level.getEntity(other.getId()), InteractionHand.MAIN_HAND);
			Launcher.tick();
			assertTrue(StartedClient.screenDraws("PlayerTradeScreen", "Their offer"));
		} finally {
			// The sneak key let go: the interact packet set the server's sneaking, and its release reaches the server too.
			Minecraft.getInstance().player.setShiftKeyDown(false);
			Launcher.player.setShiftKeyDown(false);
			// Closes the server's trade menu and then drops the joined player from the player
			// list, so neither stays around for later tests.
			Launcher.player.closeContainer();
			Launcher.server.getPlayerList().remove(other);
		}
	}
}
