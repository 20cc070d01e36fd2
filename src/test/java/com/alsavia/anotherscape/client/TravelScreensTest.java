package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.world.osrs.OsrsWorldDestination;
import host.Launcher;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The teleport screens, each opened by its player's route with -Dside=client: a destination chosen there stops at the
 * job's own message, since the OSRS world it leads into needs the map cache the project does not hold.
 */
class TravelScreensTest {
	private static final String UNAVAILABLE = "The Emerald OSRS dimension is unavailable.";

	@BeforeAll
	static void start() {
		StartedClient.start();
	}

	@AfterEach
	void cleanUp() {
		StartedClient.closeScreens();
		Launcher.player.getInventory().clearContent();
	}

	@Test
	void aBossChosenOnTheAwakenersOrbStopsAtTheMissingOsrsWorld() {
		StartedClient.rightClickWith(ModItems.AWAKENERS_ORB.get());
		StartedClient.clickButton("Abyssal Sire");
		assertEquals(UNAVAILABLE, StartedClient.lastTold());
	}

	@Test
	void aTownChosenOnTheWorldweaversOrbStopsAtTheMissingOsrsWorld() {
		StartedClient.rightClickWith(ModItems.WORLDWEAVERS_ORB.get());
		StartedClient.clickButton("Towns");
		StartedClient.clickButton("Al Kharid");
		assertEquals(UNAVAILABLE, StartedClient.lastTold());
		// Refused before it leaves: no departure is saved and the orb stays ready.
		assertFalse(OsrsWorldDestination.hasReturn(Launcher.player));
		assertFalse(Launcher.player.getCooldowns().isOnCooldown(ModItems.WORLDWEAVERS_ORB.get()));
	}

	@Test
	void theEchoFightChosenForABossWhoseEchoOrbIsCarriedStopsAtTheMissingMapTile() {
		Launcher.player.getInventory().setItem(1, new ItemStack(StartedClient.item("asgarnia_echo_orb")));
		StartedClient.rightClickWith(ModItems.AWAKENERS_ORB.get());
		for (int page = 0; page < 20 && Minecraft.getInstance().screen.children().stream()
				.noneMatch(button -> button.getMessage().getString().startsWith("Cerberus")); page++) {
			StartedClient.clickButton("Next >");
		}
		StartedClient.clickButton("Cerberus");
		StartedClient.clickButton("Echo");
		assertEquals("The exported OSRS map has no cache tile for Echo Cerberus.", StartedClient.lastTold());
	}

	@Test
	void aGamesNecklaceDestinationStopsAtTheMissingOsrsWorld() {
		StartedClient.rightClickWith(StartedClient.item("games_necklace"));
		StartedClient.clickButton("Barbarian Assault");
		assertEquals(UNAVAILABLE, StartedClient.lastTold());
	}

	/** The open screen resized, as a resized window resizes it: its widgets stand where opening it at that size puts them. */
	private static void assertResizedAsOpened() {
		Minecraft minecraft = Minecraft.getInstance();
		Screen screen = minecraft.screen;
		screen.resize(minecraft, 640, 360);
		List<String> resized = places(screen);
		screen.init(minecraft, 640, 360);
		assertEquals(places(screen), resized, screen.getClass().getSimpleName());
	}

	private static List<String> places(Screen screen) {
		return screen.children().stream().map(widget -> widget.getMessage().getString() + " at " + widget.getX() + "," + widget.getY()).toList();
	}

	@Test
	void theOrbJewelryAndFairyRingScreensResizedCentreTheirButtonsAgain() {
		StartedClient.rightClickWith(ModItems.AWAKENERS_ORB.get());
		assertResizedAsOpened();
		StartedClient.closeScreens();
		StartedClient.rightClickWith(ModItems.WORLDWEAVERS_ORB.get());
		assertResizedAsOpened();
		StartedClient.closeScreens();
		StartedClient.rightClickWith(StartedClient.item("games_necklace"));
		assertResizedAsOpened();
		StartedClient.closeScreens();
		onAFairyRingWithADramenStaff(TravelScreensTest::assertResizedAsOpened);
	}

	@Test
	void aFairyRingCodeChosenWithADramenStaffStopsAtTheMissingOsrsWorld() {
		onAFairyRingWithADramenStaff(() -> {
			StartedClient.clickButton("AIQ");
			assertEquals(UNAVAILABLE, StartedClient.lastTold());
		});
	}

	/** Opens a fairy ring beside the player with a Dramen staff in hand, runs the checks, then takes the ring away. */
	private static void onAFairyRingWithADramenStaff(Runnable checks) {
		BlockPos ring = Launcher.player.blockPosition().east(2);
		Launcher.player.serverLevel().setBlock(ring, ModBlocks.OSRS_FAIRY_RING.get().defaultBlockState(), 3);
		try {
			Launcher.player.getInventory().setItem(0, new ItemStack(ModItems.DRAMEN_STAFF.get()));
			Launcher.tick();
			StartedClient.rightClickOn(ring);
			checks.run();
		} finally {
			Launcher.player.serverLevel().setBlock(ring, Blocks.AIR.defaultBlockState(), 3);
		}
	}
}
