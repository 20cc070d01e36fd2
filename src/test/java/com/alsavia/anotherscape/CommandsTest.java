/*
 * Runs commands from each family through StartedHost.run as a player created by StartedHost.join.
 * Each test checks either the reply text or the resulting state: the open container menu, the coin
 * pouch or the dimension. JUnit makes a new instance for each test, so each test gets its own
 * player, named Cmd plus the counter value. Some tests join a second player the same way. told
 * asserts that the reply contains an expected fragment and prints the full reply when it does not.
 */
package com.alsavia.anotherscape;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.economy.GrandExchangeMenu;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.economy.PrizeWheelMenu;
import com.alsavia.anotherscape.economy.SurplusSellMenu;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** One command of each registered family, run through the dispatcher that the start fills, as a freshly joined player. */
class CommandsTest {
	/**
	 * Static, so the counter keeps rising across instances; the first player is Cmd1.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Cmd" + PLAYERS.incrementAndGet());

	/**
	 * Substring match, so surrounding text and prefixes in the reply do not fail the check.
	 */
	private void told(String line, String expected) {
		String text = run(player, line);
		assertTrue(text.contains(expected), () -> "/" + line + " told: " + text);
	}

	@Test
	void deironedMainsPayEachOtherFromTheCarriedPouch() {
		// A freshly joined player is expected to start as Hardcore Ironman. After deiron confirm
		// the player is a Main Account and cannot be restored.
		told("account", "Account: Hardcore Ironman.");
		told("deiron confirm", "You are now a Main Account.");
		told("account", "Account: Main Account.");
		told("hardcore restore " + player.getGameProfile().getName(), "cannot regain Ironman status");
		// The payee is deironed too, so both sides of the payment are Main Accounts.
		ServerPlayer payee = join("Payee" + PLAYERS.incrementAndGet());
		run(payee, "deiron confirm");
		// Starts the payer with 100 carried coins; paying 40 must leave 60 and give the payee
		// exactly 40.
		CoinPouchData.addCarried(player, 100);
		run(player, "pay " + payee.getGameProfile().getName() + " 40");
		assertEquals(60, CoinPouchData.carried(player));
		assertEquals(40, CoinPouchData.carried(payee));
		// Paying yourself is refused.
		told("pay " + player.getGameProfile().getName() + " 5", "You cannot pay yourself.");
	}

	@Test
	void aNicknameIsSetShownInTheDisplayNameAndTheTabListAndCleared() {
		// Built from the unique account name, so the nickname differs in every run of this test.
		String nickname = "Nick" + player.getGameProfile().getName();
		told("nickname " + nickname, "Nickname set to " + nickname);
		// endsWith allows any prefix that the display name and the tab-list name put before the
		// nickname.
		assertTrue(player.getDisplayName().getString().endsWith(nickname));
		assertTrue(player.getTabListDisplayName().getString().endsWith(nickname));
		told("nickname", nickname);
		told("nickname clear", "Nickname cleared.");
		told("nickname", "No nickname is active.");
	}

	@Test
	void bankGrandExchangeSellAndWheelOpenTheirMenus() {
		// The Grand Exchange is refused while the player is still an Ironman, yet bank, sell and
		// wheel already open their menus.
		told("ge", "Only Main Accounts can use the Grand Exchange.");
		run(player, "bank");
		assertInstanceOf(PrivateBankMenu.class, player.containerMenu);
		run(player, "sell");
		assertInstanceOf(SurplusSellMenu.class, player.containerMenu);
		run(player, "wheel");
		assertInstanceOf(PrizeWheelMenu.class, player.containerMenu);
		// After deiron confirm the same ge command opens the Grand Exchange menu.
		run(player, "deiron confirm");
		run(player, "ge");
		assertInstanceOf(GrandExchangeMenu.class, player.containerMenu);
	}

	@Test
	void spellbookTrainingAndXpDisplayChoicesStick() {
		told("sb ancient", "Ancient spellbook equipped.");
		told("sb", "Equipped spellbook: Ancient.");
		told("training select strength", "Selected training skill: strength.");
		told("training", "Selected training skill: strength.");
		told("xpdisplay", "/xpdisplay goal <skill> <level>");
	}

	@Test
	void petChoicesFollowTheirQuests() {
		told("cats choose white", "Cat colour set to White");
		told("cats", "grey_and_black, white");
		// Adopting a dog is blocked until both named quests are done.
		told("dogs adopt pug 1", "Complete Gertrude's Cat and then A Ruff Situation");
	}

	@Test
	void slayerTasksAndTheirShop() {
		told("task", "Your current tasks:");
		told("slayer skip", "You do not have a Slayer assignment.");
		told("slayer rewards", "Slayer Reward Shop");
		told("slayertower cancel", "No island search is running.");
	}

	@Test
	void activitiesWaitForTutorialIslandOrTheirWorld() {
		told("foundry join", "Complete Tutorial Island first.");
		told("mahogany", "Level requirements: 1, 20, 50, 70.");
		told("pestcontrol", "Pest Control: /pestcontrol join (Combat 40).");
		told("sepulchre", "Five floors unlock at 52/62/72/82/92 Agility.");
		told("museum sites", "1: Varrock Digsite (3354, 3403)");
		told("stars", "No active star.");
		told("cluerewards", "Each exchanged unique gives one clue token.");
		told("adventures rewards", "colossal_blade — 400 foundry (you have 0)");
		told("teleports spawn", "Complete Tutorial Island before using the teleport book.");
		// The reply shows that a joined player already holds a Teleport Book.
		told("teleportbook", "You already have a Teleport Book.");
		// The test host has no OSRS map dimension, so the command reports it as unavailable.
		told("tempoross", "The OSRS map dimension is unavailable.");
	}

	@Test
	void guardiansOfTheRiftJoinShowsInItsStatus() {
		told("gotr status", "not joined");
		told("gotr join", "Guardians of the Rift joined.");
		// told only checks that text is present, so the absence of "not joined" is asserted
		// directly.
		assertFalse(run(player, "gotr status").contains("not joined"));
	}

	@Test
	void riftsAndRaidsReportWhatIsOpen() {
		told("rift status", "No public rift is open.");
		told("riftboss", "The Riftbound Colossus is unlocked during The Convergence.");
		told("toa invocations", "Invocations are chosen inside the Tombs of Amascut.");
		told("anotherscape raid audit cox", "The Emerald OSRS dimension is unavailable.");
		told("fightcaves", "The OSRS raid dimension is missing.");
	}

	@Test
	void skillingCommandsShowProgress() {
		told("agility", "Agility course: 0 laps");
		told("agility shortcuts", "Agility shortcuts:");
		told("leaderboardbook", "Leaderboard Book");
	}

	@Test
	void houseGroupAndDuelNeedTheirSetup() {
		told("poh", "Complete 'An Estate Between Worlds' to receive a house deed.");
		told("gim", "You are not in a Group Ironman team.");
		// PLAYERS.get() reads the current counter without advancing it, only to build a team name.
		told("gim create regular T" + PLAYERS.get(), "only available from Tony on The Node");
		told("duel forfeit", "You are not in a duel.");
	}

	@Test
	void boatsAndSailingMenus() {
		told("boat", "No saved mooring.");
		told("boats", "No saved mooring.");
		told("sailing start nowhere", "Choose tempor, jubbly or gwenith.");
		for (String menu : List.of("porttasks", "sailing", "boatcall")) {
			// Closing first makes assertNotSame prove that this command opened a menu, rather than
			// an earlier one still being open.
			player.closeContainer();
			run(player, menu);
			assertNotSame(player.inventoryMenu, player.containerMenu, menu);
		}
	}

	@Test
	void spawnTakesThePlayerToTheHub() {
		// Starts the player in the overworld so the assertion shows that spawn changed the
		// dimension.
		player.teleportTo(player.getServer().overworld(), 100, 70, 100, 0, 0);
		run(player, "spawn");
		assertEquals(SpawnHubDimension.SPAWN_LEVEL, player.level().dimension());
	}

	@Test
	void operatorCommandsReportTheServer() {
		// joins must list this player as online.
		told("joins", player.getGameProfile().getName() + " [ONLINE]");
		told("mod spectate stop", "You are not using moderator spectate.");
		told("anotherscape serverstatus", "real client(s).");
		// The confirm form resets all quest progress and reports it.
		told("anotherscape quests reset all confirm", "Reset all quest progress for");
	}
}
