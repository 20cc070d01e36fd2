/*
 * A NeoForge game test for the treehouse bargain shop's daily deals. It resets the clock with the
 * time command and opens the shop for two fake players. Each player must see exactly two
 * half-price rows, and those rows must match TreehouseDailyDeals. It then makes a single buy and a
 * bulk buy of one deal, checks the coin pouch charge, and checks which clock changes reroll the
 * pair and which leave it alone. Another shop must show no deal lore, and a finally block puts the
 * original day time back.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("anotherscape")
public final class TreehouseDailyDealsGameTests {
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void dailyDealsChargeDisplayedPricesAndFollowTheClock(GameTestHelper h) throws Exception {
		MinecraftServer server = h.getLevel().getServer();
		// The test moves the world clock, so the starting time is kept for the finally block.
		long previousTime = server.overworld().getDayTime();
		try {
			CommandSourceStack source = server.createCommandSourceStack();
			CommandDispatcher<CommandSourceStack> commands = server.getCommands().getDispatcher();
			commands.execute("time set 0", source);
			TreehouseDailyDeals deals = TreehouseDailyDeals.get(server);
			List<String> first = deals.discountedRows();

			commands.execute("time set 0", source);
			// The != and == checks here are reference comparisons. A reroll is expected to produce
			// a new list object, and no reroll is expected to keep the same object.
			h.assertTrue(deals.discountedRows() != first, "The real time command rerolls even when time is already zero");

			TestPlayer player = new TestPlayer(h.getLevel());
			TestPlayer secondPlayer = new TestPlayer(h.getLevel());
			OsrsShopTrading.open(player, OsrsShopTrading.Shop.TREEHOUSE_BARGAINS);
			OsrsShopTrading.open(secondPlayer, OsrsShopTrading.Shop.TREEHOUSE_BARGAINS);
			assertDisplays(h, player, deals);
			assertDisplays(h, secondPlayer, deals);
			List<String> dailyPair = deals.discountedRows();
			OsrsShopTrading.open(player, OsrsShopTrading.Shop.TREEHOUSE_BARGAINS);
			h.assertTrue(deals.discountedRows() == dailyPair, "Reopening does not reroll");

			// Slot indices line up with treehouseOfferIds positions, which is also the mapping
			// assertDisplays relies on.
			int slot = OsrsShopTrading.treehouseOfferIds().indexOf(dailyPair.getFirst());
			ItemStack preview = player.containerMenu.getSlot(slot).getItem();
			long baseItemPrice = OsrsShopTrading.baseBuyPrice(preview);
			long normalOfferPrice = displayedPrice(preview, "Normally ");
			// Half of the normal price, rounded up, with a minimum of 1. For example, 7 gives 3 +
			// 1 = 4, 1 gives 0 + 1 = 1, and 0 is lifted to 1.
			long price = Math.max(1, normalOfferPrice / 2 + normalOfferPrice % 2);
			h.assertValueEqual(displayedPrice(preview, "Current price: "), price,
					"The tooltip displays half the normal offer price, including full packs");
			String stockLine = preview.get(DataComponents.LORE).lines().stream()
					.map(Component::getString)
					.filter(line -> line.startsWith("OSRS stock: "))
					.findFirst()
					.orElseThrow();
			// Takes the number before " / " and strips the commas, so "OSRS stock: 1,200 / 2,000"
			// gives 1200. One unit is then held back for the single buy, leaving 1199.
			int available = Integer.parseInt(stockLine.substring("OSRS stock: ".length())
					.split(" / ")[0].replace(",", "")) - 1;
			h.assertTrue(available >= 0, "The selected deal has stock for a single purchase");
			// The bulk quantity is capped at five and at whatever stock remains.
			int units = Math.min(5, available);
			// Funds exactly one single buy plus the bulk units at the discounted price.
			// multiplyExact throws on overflow.
			CoinPouchData.addCarried(player, Math.multiplyExact(units + 1L, price));
			long balance = CoinPouchData.carried(player);
			player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
			h.assertValueEqual(CoinPouchData.carried(player), balance - price,
					"Single buy charges half price");
			// Button 1 is expected to buy exactly units more items, so the total drop from the
			// starting balance is (units + 1) × price.
			player.containerMenu.clicked(slot, 1, ClickType.PICKUP, player);
			h.assertValueEqual(CoinPouchData.carried(player), balance - (units + 1) * price,
					"Bulk buy discounts every unit, including stock-limited quantities");
			h.assertValueEqual(OsrsShopTrading.baseBuyPrice(preview), baseItemPrice,
					"Temporary discounts leave base-price and resale catalogues intact");

			commands.execute("time set night", source);
			h.assertTrue(deals.discountedRows() == dailyPair, "Night does not reroll");
			// The day is advanced directly, bypassing commands. The test expects broadcastChanges
			// on the still-open menu to notice the new morning.
			server.overworld().setDayTime(24000);
			player.containerMenu.broadcastChanges();

			h.assertTrue(deals.discountedRows() != dailyPair, "Next morning rerolls while the shop stays open");
			assertDisplays(h, player, deals);
			dailyPair = deals.discountedRows();
			// A time set inside execute run must also reroll.
			commands.execute("execute run time set 0", source);
			player.containerMenu.broadcastChanges();
			h.assertTrue(deals.discountedRows() != dailyPair, "Wrapped time commands also reroll");
			assertDisplays(h, player, deals);

			OsrsShopTrading.open(secondPlayer, OsrsShopTrading.Shop.AUBURYS_RUNE_SHOP);
			h.assertTrue(secondPlayer.containerMenu.slots.stream().noneMatch(slotView -> slotView.getItem()
					.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream()
					.anyMatch(line -> line.getString().contains("Daily deal"))), "Other shops do not receive treehouse discounts");
			h.succeed();
		} finally {
			server.getAllLevels().forEach(level -> level.setDayTime(previousTime));
			TreehouseDailyDeals.get(server);
		}
	}

	/**
	 * Reads the first lore line that starts with the prefix and ends in " coins". It strips commas
	 * and expands a K or M suffix, so "Current price: 12K coins" becomes 12 × 1000 = 12000. It
	 * throws if no line matches or the number does not parse.
	 */
	private static long displayedPrice(ItemStack preview, String prefix) {
		String line = preview.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream()
				.map(Component::getString)
				.filter(text -> text.startsWith(prefix) && text.endsWith(" coins"))
				.findFirst()
				.orElseThrow();
		String label = line.substring(prefix.length(), line.length() - " coins".length()).replace(",", "");
		long multiplier = label.endsWith("M") ? 1_000_000 : label.endsWith("K") ? 1_000 : 1;
		String amount = multiplier == 1 ? label : label.substring(0, label.length() - 1);
		return Math.multiplyExact(Long.parseLong(amount), multiplier);
	}

	/**
	 * Every treehouse row must show the deal marker exactly when isDiscounted says so. Marked rows
	 * must carry the enchantment glint, and there must be exactly two of them.
	 */
	private static void assertDisplays(GameTestHelper h, TestPlayer player, TreehouseDailyDeals deals) {
		int discounted = 0;
		List<String> rows = OsrsShopTrading.treehouseOfferIds();
		for (int slot = 0; slot < rows.size(); slot++) {
			ItemStack preview = player.containerMenu.getSlot(slot).getItem();
			boolean marked = preview.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream()
					.anyMatch(line -> line.getString().contains("Daily deal: 50% off"));
			h.assertTrue(marked == deals.isDiscounted(rows.get(slot)), "Tooltip matches the selected deal");
			if (marked) {
				discounted++;
				h.assertTrue(preview.getOrDefault(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false), "Sale items are highlighted");
			}
		}
		h.assertValueEqual(discounted, 2, "Every customer sees exactly two deals");
	}

	/**
	 * Builds the menu directly with container id 1 instead of taking the normal open path, so
	 * containerMenu can be clicked within the test.
	 */
	private static final class TestPlayer extends FakePlayer {
		TestPlayer(ServerLevel level) {
			// A random UUID keeps the two test players distinct.
			super(level, new GameProfile(UUID.randomUUID(), "DailyDealsTest"));
		}

		@Override
		public OptionalInt openMenu(MenuProvider provider) {
			// The previous menu is closed first, so reopening replaces it.
			closeContainer();
			containerMenu = provider.createMenu(1, getInventory(), this);
			return OptionalInt.of(1);
		}
	}
}
