/*
 * Game test that makes a wealthy-citizen NPC pose as the treehouse shopkeeper and then sends a
 * simulated right-click through CoinEconomyEvents.onNpcInteract. It then buys a cannon and
 * ammunition by clicking slots in the shop menu that the interaction opens. A FakePlayer subclass
 * records the menu title and container so the test can click the menu directly. Expected prices
 * come from TreehouseDailyDeals, so the checks hold whatever discount is active that day. After
 * cleanup it runs the daily-deals test on the same helper.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cannon_shop")
@PrefixGameTestTemplate(false)
public final class CannonShopGameTests {
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void treehouseMerchantSellsCannonAndFullAmmoLoads(GameTestHelper helper) throws Exception {
		TestPlayer player = new TestPlayer(helper.getLevel());
		OsrsNpcEntity merchant = OsrsGeneratedContent.WEALTHY_CITIZEN.get().create(helper.getLevel());
		helper.assertTrue(merchant != null, "Treehouse merchant is registered");
		// The role tag and custom name are what mark this NPC as the treehouse shopkeeper, and the
		// "Treehouse Bargains" title check below depends on the handler recognising them.
		merchant.getPersistentData().putString("anotherscapeSpawnHubRole", "Treehouse Shopkeeper");
		merchant.setCustomName(Component.literal("Treehouse Shopkeeper"));
		merchant.setPos(player.position());
		try {
			PlayerInteractEvent.EntityInteract interaction = new PlayerInteractEvent.EntityInteract(
					player, InteractionHand.MAIN_HAND, merchant);
			CoinEconomyEvents.onNpcInteract(interaction);
			helper.assertTrue(interaction.isCanceled(), "Normal right-click opens the treehouse shop");
			helper.assertValueEqual(player.title, "Treehouse Bargains", "Cannon is available from the existing spawn merchant");
			AbstractContainerMenu shop = player.containerMenu;
			Item cannon = OsrsGeneratedContent.DWARF_MULTICANNON.get();
			Item ammo = OsrsGeneratedContent.STEEL_CANNONBALL.get();
			int cannonSlot = findOffer(shop, cannon);
			int ammoSlot = findOffer(shop, ammo);
			helper.assertTrue(cannonSlot >= 0 && ammoSlot >= 0,
					"Both the assembled cannon and ammunition appear in accessible shop slots");
			helper.assertValueEqual(OsrsShopTrading.baseBuyPrice(new ItemStack(cannon)), 750_000L,
					"Normal cannon price preserves its progression cost");
			helper.assertValueEqual(OsrsShopTrading.baseBuyPrice(new ItemStack(ammo)), 50L,
					"Ammo packs cost 50 coins per cannonball before daily discounts");
			TreehouseDailyDeals deals = TreehouseDailyDeals.get(helper.getLevel().getServer());
			// Expected charges go through the same daily-deal pricing the shop uses. The pack's
			// undiscounted 1,500 is 30 cannonballs at 50 coins each, matching the 30-ball delivery
			// checked below.
			long discountedCannon = deals.price("dwarf_multicannon", 750_000L);
			long discountedAmmoPack = deals.price("steel_cannonball_pack", 1_500L);

			// Funding one coin short first shows that a refused purchase leaves the pouch and
			// inventory untouched. Adding the last coin then makes the balance exactly the price,
			// so a correct charge empties it.
			CoinPouchData.addCarried(player, discountedCannon - 1L);
			shop.clicked(cannonSlot, 0, ClickType.PICKUP, player);
			helper.assertValueEqual(CoinPouchData.carried(player), discountedCannon - 1L, "Insufficient funds remain in the pouch");
			helper.assertValueEqual(player.getInventory().countItem(cannon), 0, "No cannon is granted without payment");
			CoinPouchData.addCarried(player, 1L);
			shop.clicked(cannonSlot, 0, ClickType.PICKUP, player);
			helper.assertValueEqual(CoinPouchData.carried(player), 0L, "The cannon costs the current shop price");
			helper.assertValueEqual(player.getInventory().countItem(cannon), 1, "Purchase delivers a usable assembled cannon");

			// Six packs' worth of coins: mouse button 0 buys one pack (30 balls) and button 1 buys
			// five (150 more). That gives 180 balls and exactly zero coins left, but only if every
			// pack costs the same.
			CoinPouchData.addCarried(player, discountedAmmoPack * 6L);
			shop.clicked(ammoSlot, 0, ClickType.PICKUP, player);
			helper.assertValueEqual(player.getInventory().countItem(ammo), 30, "One ammo pack supplies a complete cannon load");
			shop.clicked(ammoSlot, 1, ClickType.PICKUP, player);
			helper.assertValueEqual(player.getInventory().countItem(ammo), 180,
					"Bulk purchase delivers five additional full loads");
			helper.assertValueEqual(CoinPouchData.carried(player), 0L,
					"Repeat and bulk ammunition purchases keep the same pack price");
		} finally {
			// Runs even when an assertion throws, so the open menu and both entities are always
			// removed from the level.
			player.closeContainer();
			player.discard();
			merchant.discard();
		}
		// Reuses this helper, so the daily-deals checks run in the same level after this test's
		// entities are gone.
		TreehouseDailyDealsGameTests.dailyDealsChargeDisplayedPricesAndFollowTheClock(helper);
	}

	/**
	 * Returns the first slot index below shopEnd - 1 whose stack is the given item, or -1 when no
	 * such slot matches; callers treat -1 as the offer being missing.
	 */
	private static int findOffer(AbstractContainerMenu shop, Item item) {
		// The last 36 slots belong to the player's inventory.
		int shopEnd = shop.slots.size() - 36;
		for (int slot = 0; slot < shopEnd - 1; slot++) {
			if (shop.getSlot(slot).getItem().is(item)) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Fake player that opens menus locally instead of over the network, keeping the opened
	 * container in containerMenu and its display title in title for assertions.
	 */
	private static final class TestPlayer extends FakePlayer {
		private String title;

		private TestPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "CannonShopTest"));
		}

		/**
		 * Closes any previous container first, then builds the menu with the fixed container id 1
		 * and always reports that id as opened.
		 */
		@Override
		public OptionalInt openMenu(MenuProvider provider) {
			closeContainer();
			this.title = provider.getDisplayName().getString();
			this.containerMenu = provider.createMenu(1, getInventory(), this);
			return OptionalInt.of(1);
		}
	}
}
