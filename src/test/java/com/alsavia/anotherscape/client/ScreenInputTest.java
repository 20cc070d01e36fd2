/*
 * Drives real screens with synthetic clicks and key lines and checks that the server's state
 * changed: a prize wheel spin, banking a stack, handing back the sell tray, enchanting at the
 * emerald table, casting High Alchemy and opening book screens. Slot clicks aim at slot centres
 * through clickSlot and inventorySlot; after each test screens close and the inventory is cleared,
 * so each test sets up its own items.
 */
package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.magic.CombatSpell;
import com.alsavia.anotherscape.magic.SpellBookType;
import com.alsavia.anotherscape.skill.SkillProgress;
import host.Launcher;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Screens used as a mouse or a key uses them with -Dside=client: what the player does there reaches the server. */
class ScreenInputTest {
	private static final Minecraft MINECRAFT = Minecraft.getInstance();

	@BeforeAll
	static void start() {
		StartedClient.start();
	}

	@AfterEach
	void closeScreens() {
		StartedClient.closeScreens();
		Launcher.player.getInventory().clearContent();
	}

	private static List<String> line(String line) {
		return StartedClient.line(line);
	}

	/** A left click: the button goes down, then up, at one place. */
	private static void click(Screen screen, double x, double y) {
		screen.mouseClicked(x, y, 0);
		screen.mouseReleased(x, y, 0);
	}

	/** A click on the widget whose label starts so. */
	private static void click(Screen screen, String label) {
		// Takes the first child whose label starts with the text, so a prefix must be unique among
		// the screen's widgets; it throws when none matches.
		AbstractWidget widget = screen.children().stream()
				.filter(child -> child.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
		click(screen, widget.getX() + 1, widget.getY() + 1);
	}

	private static void clickSlot(AbstractContainerScreen<?> screen, Slot slot) {
		// Slot coordinates are relative to the container's top-left; adding 8 clicks the middle of
		// the 16-pixel slot.
		click(screen, screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8);
	}

	/** The menu's slot that shows the player's own inventory slot. */
	private static Slot inventorySlot(AbstractContainerScreen<?> screen, int index) {
		// Matches by container identity and by the index in the player's inventory, since menu
		// slot numbers differ from inventory indices.
		return screen.getMenu().slots.stream()
				.filter(slot -> slot.container == Launcher.player.getInventory() && slot.getContainerSlot() == index).findFirst().orElseThrow();
	}

	@Test
	void theBronzeWheelChosenAndSpunOnTheScreenSpinsAtTheServer() {
		// 100,000 coins in the pouch covers the 50,000 spin cost checked below.
		CoinPouchData.addCarried(Launcher.player, 100_000);
		assertTrue(line("/wheel").contains("Open screen: PrizeWheelScreen"));
		PrizeWheelScreen screen = assertInstanceOf(PrizeWheelScreen.class, MINECRAFT.screen);
		click(screen, "Bronze");
		Launcher.tick();
		click(screen, "Spin - ");
		String told = Launcher.player.getReceivedMessages().getLast().getString();
		assertTrue(told.startsWith("Bronze prize wheel: you won") && told.contains("(spin cost: 50,000 GP)"), told);
	}

	@Test
	void aStackClickedOutOfTheInventoryAndIntoABankSlotIsBanked() {
		Launcher.player.getInventory().setItem(0, new ItemStack(Items.BREAD, 5));
		assertTrue(line("/bank").contains("Open screen: PrivateBankScreen"));
		PrivateBankScreen bank = assertInstanceOf(PrivateBankScreen.class, MINECRAFT.screen);
		// The first click picks the bread up onto the cursor, and the second puts all five down in
		// bank slot 0.
		clickSlot(bank, inventorySlot(bank, 0));
		clickSlot(bank, bank.getMenu().getSlot(0));
		assertTrue(Launcher.player.getInventory().getItem(0).isEmpty());
		assertTrue(ItemStack.matches(new ItemStack(Items.BREAD, 5), bank.getMenu().getSlot(0).getItem()));
	}

	@Test
	void escapeOnTheSellScreenHandsTheTrayBack() {
		Item seeds = StartedClient.item("ranarr_seed");
		Launcher.player.getInventory().setItem(0, new ItemStack(seeds, 3));
		assertTrue(line("/sell").contains("Open screen: ContainerScreen"));
		ContainerScreen sell = assertInstanceOf(ContainerScreen.class, MINECRAFT.screen);
		clickSlot(sell, inventorySlot(sell, 0));
		clickSlot(sell, sell.getMenu().getSlot(0));
		assertEquals(0, Launcher.player.getInventory().countItem(seeds));
		assertTrue(line("key escape").contains("Screen closed"));
		// After escape the player's open menu is its own inventory again, and the three seeds put
		// in the tray are back.
		assertSame(Launcher.player.inventoryMenu, Launcher.player.containerMenu);
		assertEquals(3, Launcher.player.getInventory().countItem(seeds));
	}

	@Test
	void theEmeraldTableRightClickedThenFilledAndChosenFromEnchantsTheSword() {
		ServerPlayer player = Launcher.player;
		// The table goes two blocks east of the player; level 30, a sword and 64 emeralds are what
		// the enchant draws on.
		BlockPos table = player.blockPosition().east(2);
		player.serverLevel().setBlock(table, ModBlocks.EMERALD_ENCHANTING_TABLE.get().defaultBlockState(), 3);
		player.experienceLevel = 30;
		player.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
		player.getInventory().setItem(1, new ItemStack(Items.EMERALD, 64));
		// The tick syncs the block and items to the client before the right-click goes through the
		// client's game mode.
		Launcher.tick();
		MINECRAFT.gameMode.useItemOn(MINECRAFT.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
		Launcher.tick();
		EmeraldEnchantingScreen screen = assertInstanceOf(EmeraldEnchantingScreen.class, MINECRAFT.screen);
		clickSlot(screen, inventorySlot(screen, 0));
		clickSlot(screen, screen.getMenu().getSlot(0));
		clickSlot(screen, inventorySlot(screen, 1));
		clickSlot(screen, screen.getMenu().getSlot(1));
		Launcher.tick();
		// The tick before this lets the filled slots reach the server; the click lands at a fixed
		// offset inside the panel, and afterwards one emerald and some levels are spent.
		click(screen, screen.getGuiLeft() + 61, screen.getGuiTop() + 15);
		assertTrue(screen.getMenu().getSlot(0).getItem().isEnchanted());
		assertEquals(63, screen.getMenu().getSlot(1).getItem().getCount());
		assertTrue(player.experienceLevel < 30);
	}

	@Test
	void highAlchemyChosenInTheSpellbookThenCastOnAStackPaysItsValue() {
		ServerPlayer player = Launcher.player;
		SkillProgress.addExperience(player, "magic", 200_000);
		player.getInventory().setItem(0, new ItemStack(ModItems.COMBAT_SPELLBOOK.get()));
		player.getInventory().setItem(1, new ItemStack(StartedClient.item("ranarr_seed"), 2));
		player.getInventory().setItem(2, new ItemStack(StartedClient.item("fire_rune"), 10));
		player.getInventory().setItem(3, new ItemStack(StartedClient.item("nature_rune"), 2));
		// The pouch balance before the cast, so the check below compares only what the spell pays.
		long coins = CoinPouchData.carried(player);
		Launcher.tick();
		MINECRAFT.gameMode.useItem(MINECRAFT.player, InteractionHand.MAIN_HAND);
		Launcher.tick();
		CombatSpellbookScreen book = assertInstanceOf(CombatSpellbookScreen.class, MINECRAFT.screen);
		// The spellbook panel is 410 by 286 and centred; on a screen 854 wide, left is (854 - 410)
		// / 2 = 222.
		int left = (book.width - 410) / 2;
		int top = (book.height - 286) / 2;
		int spell = CombatSpell.forBook(SpellBookType.NORMAL).indexOf(CombatSpell.HIGH_ALCHEMY);
		// Spells sit six to a row, 38 pixels apart from 18,58 inside the panel; index 7, for
		// example, is column 1, row 1, so x is left + 57.
		click(book, left + 18 + spell % 6 * 38 + 1, top + 58 + spell / 6 * 38 + 1);
		// The spellbook's inventory grid shows the hotbar in its fourth row: slot 1 is its 29th cell.
		click(book, left + 12 + 26 + 1, top + 58 + 3 * 26 + 1);
		// Alching one of the two seeds pays 30 coins and uses one of the two nature runes.
		assertEquals(coins + 30, CoinPouchData.carried(player));
		assertEquals(1, player.getInventory().countItem(StartedClient.item("ranarr_seed")));
		assertEquals(1, player.getInventory().countItem(StartedClient.item("nature_rune")));
	}

	@Test
	void theGuideBookNpcLootTableAndSkillsBookRightClickedOpenTheirScreens() {
		// Map.of iteration order is unspecified, so each book's screen is checked and cleared with
		// setScreen(null) before the next right-click.
		Map.of(ModItems.ADVENTURERS_HANDBOOK.get(), AdventurersLibraryScreen.class, ModItems.NPC_LOOT_TABLE.get(), NpcLootTableScreen.class,
				ModItems.SKILLS_BOOK.get(), SkillsBookScreen.class).forEach((book, screen) -> {
			StartedClient.rightClickWith(book);
			assertInstanceOf(screen, MINECRAFT.screen);
			MINECRAFT.setScreen(null);
		});
	}
}
