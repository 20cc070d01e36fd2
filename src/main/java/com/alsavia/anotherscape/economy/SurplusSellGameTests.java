/*
 * GameTests for the surplus-sell tray, its buyback prices and the sell buttons in the shops. A
 * FakePlayer subclass stands in for a connected player: it records dropped stacks, can be flagged
 * offline, and swaps menus without networking. Each menu test creates a SurplusSellMenu, drives it
 * with menu.clicked on fixed slot indices and reads the carried-coin balance from CoinPouchData.
 * In these tests slots 0–26 are the deposit tray and 27–35 are fixed controls: 28 holds the
 * protected price list, 31 Sell, 33 confirm, 34 Back and 35 Cancel. The price tests call
 * SurplusSellPrices, OsrsShopTrading and HighAlchemyValues directly, sometimes across the whole
 * item registry.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.item.CoinItem;
import com.alsavia.anotherscape.item.PohFurnitureItem;
import com.alsavia.anotherscape.item.PortTaskItem;
import com.alsavia.anotherscape.magic.HighAlchemyValues;
import com.alsavia.anotherscape.poh.PohFurnitureCatalog;
import com.alsavia.anotherscape.poh.PohFurnitureShop;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class SurplusSellGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void saleRequiresConfirmationAndCannotPayTwice(GameTestHelper h) {
        TestPlayer player = new TestPlayer(h.getLevel());
        SurplusSellMenu menu = menu(player);
        // Inventory slot 9 is the first main-inventory slot; shift-clicking menu slot 36 moves it,
        // because these tests rely on menu slot 36 mapping to inventory slot 9.
        player.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 64));
        menu.clicked(36, 0, ClickType.QUICK_MOVE, player);
        menu.setCarried(new ItemStack(Items.DIAMOND_SWORD));
        // Clicking deposit slot 1 while holding the sword puts it in the tray next to the
        // cobblestone moved in by the shift-click.
        menu.clicked(1, 0, ClickType.PICKUP, player);
        menu.broadcastChanges();

        h.assertValueEqual(CoinPouchData.carried(player), 0L, "Depositing does not pay");
        // The expected total is 64 cobblestone at 1 coin each plus one diamond sword at 120 coins:
        // 64 + 120 = 184 coins for 65 items. broadcastChanges above is what refreshes this label.
        h.assertTrue(menu.getSlot(31).getItem().getHoverName().getString()
                        .contains("65 items for 184 coins"),
                "Live total combines cheap blocks with a higher-value diamond sword");
        // A right-click (button 1) and a shift-click on Sell must both be ignored; only a PICKUP
        // with button 0 counts.
        menu.clicked(31, 1, ClickType.PICKUP, player);
        menu.clicked(31, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(CoinPouchData.carried(player), 0L, "Only deliberate left-click confirms");
        // Because the tray holds a diamond sword, which needs confirmation, the first Sell click
        // only arms the confirm control and pays nothing.
        menu.clicked(31, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 0L,
                "First click only reviews valuable items");
        // A second Sell click must not count as confirmation either; payment has to come from slot
        // 33.
        menu.clicked(31, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 0L,
                "Double-clicking Sell cannot bypass review");
        // Confirm slot 33 pays out the total armed by the preceding Sell click.
        menu.clicked(33, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 184L, "Sale pays the exact carried-coin total");
        h.assertTrue(menu.getSlot(0).getItem().isEmpty() && menu.getSlot(1).getItem().isEmpty(),
                "Sold stacks removed");
        // After payment, pressing Sell and confirm again and closing the menu must leave the
        // balance at 184 and return no items.
        menu.clicked(31, 0, ClickType.PICKUP, player);
        menu.clicked(33, 0, ClickType.PICKUP, player);
        menu.removed(player);
        h.assertValueEqual(CoinPouchData.carried(player), 184L, "Repeat confirmation cannot duplicate coins");
        h.assertTrue(player.getInventory().isEmpty(), "Sold items are not returned on close");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void pricesVaryWithoutTrustingCustomNames(GameTestHelper h) {
        // Unit prices: dirt sits at the one-coin floor, a diamond sword is 120 and a netherite
        // sword 400. 540 for the block is the diamond price of 60 multiplied by nine.
        h.assertValueEqual(SurplusSellPrices.unitPrice(new ItemStack(Items.DIRT)), 1L, "Junk minimum");
        h.assertValueEqual(SurplusSellPrices.unitPrice(new ItemStack(Items.DIAMOND)), 60L, "Valuable material");
        h.assertValueEqual(SurplusSellPrices.unitPrice(new ItemStack(Items.DIAMOND_SWORD)), 120L,
                "Vanilla equipment");
        h.assertValueEqual(SurplusSellPrices.unitPrice(new ItemStack(Items.NETHERITE_SWORD)), 400L,
                "Higher equipment tier");
        h.assertValueEqual(SurplusSellPrices.unitPrice(new ItemStack(Items.DIAMOND_BLOCK)), 540L,
                "Storage-block value");
        h.assertValueEqual(SurplusSellPrices.unitPrice(new ItemStack(Items.GOLDEN_PICKAXE)), 15L,
                "Golden tool naming");
        // Mod items checked by registry path. 1000 and 3000 are 5% of a 20,000 and a 60,000 shop
        // price. The first loop step also checks that the item is registered, so a missing ID
        // fails here and does not reach a bogus price.
        String[] paths = {"steel_bar", "rune_scimitar", "dragon_scimitar"};
        long[] expected = {3L, 1000L, 3000L};
        for (int i = 0; i < paths.length; i++) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", paths[i]);
            h.assertTrue(BuiltInRegistries.ITEM.containsKey(id), paths[i] + " is registered");
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
            h.assertValueEqual(SurplusSellPrices.unitPrice(stack), expected[i],
                    paths[i] + " low resale value");
            // Count 32 and the custom name "Dirt" are applied together. The price must stay at the
            // per-item value for the registry item, so neither the stack size nor the display name
            // may feed into it.
            stack.setCount(32);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("Dirt"));
            h.assertValueEqual(SurplusSellPrices.unitPrice(stack), expected[i],
                    "Unit price ignores count and rename");
        }
        // The reverse direction: dirt renamed to a costly weapon keeps the 1-coin floor.
        ItemStack renamed = new ItemStack(Items.DIRT);
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Dragon scimitar"));
        h.assertValueEqual(SurplusSellPrices.unitPrice(renamed), 1L,
                "Renaming junk cannot inflate its price");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void pricesFollowShopCataloguesAndActualVariants(GameTestHelper h) {
        // The arrays line up by index: each sale price is the purchase price divided by 20, e.g.
        // 20,000 / 20 = 1,000 for rune_scimitar and 125 / 20 = 6 after integer division for shark.
        String[] paths = {"rune_scimitar", "rune_axe", "rune_pickaxe", "shark", "chaos_rune"};
        long[] purchasePrices = {20000L, 10000L, 25000L, 125L, 72L};
        long[] salePrices = {1000L, 500L, 1250L, 6L, 3L};
        for (int i = 0; i < paths.length; i++) {
            ItemStack stack = modStack(paths[i]);
            h.assertValueEqual(SurplusSellPrices.shopPrice(stack), purchasePrices[i],
                    "Actual shop price: " + paths[i]);
            h.assertValueEqual(SurplusSellPrices.unitPrice(stack), salePrices[i],
                    "Five percent buyback: " + paths[i]);
        }
        // Feathers are sold in packs of 100, but the base buy price is per feather.
        h.assertValueEqual(OsrsShopTrading.baseBuyPrice(new ItemStack(Items.FEATHER)), 2L,
                "100-feather packs use the per-feather price");
        // Potions share one item ID; their contents select the price variant.
        ItemStack prayer = PotionContents.createItemStack(
                Items.POTION, HerbloreContent.PRAYER_POTION);
        // Energy potion shares the POTION item with the prayer potion. Its 75-coin buyback differs
        // from the prayer potion's 250, which is 5% of 5,000, so the price must come from
        // PotionContents.
        ItemStack energy = PotionContents.createItemStack(
                Items.POTION, HerbloreContent.ENERGY_POTION);
        ItemStack water = PotionContents.createItemStack(Items.POTION, Potions.WATER);
        h.assertValueEqual(SurplusSellPrices.unitPrice(prayer), 250L,
                "Prayer potion matches its 5,000-coin offer");
        h.assertValueEqual(SurplusSellPrices.unitPrice(energy), 75L,
                "Shared potion item ID has a different price");
        h.assertValueEqual(SurplusSellPrices.shopPrice(water), 10L,
                "Water bottle matches its general-store offer");
        // The rename happens after the first shopPrice check. The shop price and the buyback must
        // still resolve from the potion contents: 10 coins to buy and 10 / 20 = 0, raised to the
        // 1-coin floor.
        water.set(DataComponents.CUSTOM_NAME, Component.literal("Prayer potion"));
        h.assertValueEqual(SurplusSellPrices.shopPrice(water), 10L,
                "Name cannot impersonate a more expensive potion");
        h.assertValueEqual(SurplusSellPrices.unitPrice(water), 1L,
                "Renamed water keeps its one-coin buyback");
        // Furniture items have distinct catalogue variants; buyback is five percent of
        // each butler price rather than one value for the whole item class.
        for (PohFurnitureCatalog.Entry entry : PohFurnitureCatalog.entries()) {
            // Each catalogue entry builds its own furniture stack. The expected buyback is
            // entry.price() / 20 with a floor of 1, so an entry priced 10 expects 1 rather than 0.
            ItemStack furniture = PohFurnitureItem.create(entry, 1);
            h.assertValueEqual(SurplusSellPrices.unitPrice(furniture),
                    Math.max(1L, entry.price() / 20L), "Furniture variant uses its butler price: "
                            + entry.name());
        }
        // 4950 for both capes is consistent with the 5% rule applied to a 99,000-coin purchase.
        h.assertValueEqual(SurplusSellPrices.unitPrice(modStack("attack_cape")), 4950L,
                "Skill cape purchase price");
        h.assertValueEqual(SurplusSellPrices.unitPrice(modStack("max_cape")), 4950L,
                "Max cape purchase price");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void everyRegisteredPriceStaysBelowHighAlchemy(GameTestHelper h) {
        // This deliberately audits the live registry, so future content cannot escape the cap.
        int priced = 0;
        int capped = 0;
        // Loops over every registered item except air, pricing a single-item stack with both
        // SurplusSellPrices and HighAlchemyValues.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            ItemStack stack = new ItemStack(item);
            long sale = SurplusSellPrices.unitPrice(stack);
            long alchemy = HighAlchemyValues.value(stack);
            // The branches are checked in order. Coins must sell at face value, and port-task
            // items must be worth 0 and refused by canSell. Anything with an alchemy value must
            // sell for at least 0 and strictly less than it. Every other item must have a positive
            // fallback price.
            if (item instanceof CoinItem coin) {
                h.assertValueEqual(sale, coin.value(), "Currency preserves face value");
            } else if (item instanceof PortTaskItem) {
                h.assertValueEqual(sale, 0L, "Freely issued port-task evidence has no sale value");
                h.assertFalse(SurplusSellMenu.canSell(stack), "Port-task evidence cannot be sold");
            } else if (alchemy > 0L) {
                h.assertTrue(sale >= 0L && sale < alchemy, "Sale must stay strictly below high "
                        + "alchemy for " + BuiltInRegistries.ITEM.getKey(item));
                // A one-coin item is intentionally worthless and therefore not accepted.
                if (alchemy == 1L) h.assertFalse(SurplusSellMenu.canSell(stack), "No zero-coin sales");
                capped++;
            } else {
                h.assertTrue(sale > 0L, "Unlisted items keep their fallback price: "
                        + BuiltInRegistries.ITEM.getKey(item));
            }
            priced++;
        }
        // The thresholds of 1000 and 100 guard against a registry that was not populated; without
        // them the loop could pass while checking almost nothing.
        h.assertTrue(priced > 1000, "Audit includes the full registered catalogue");
        h.assertTrue(capped > 100, "Audit includes known high-alchemy values");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void cheapAlchemyCapsShopPricesWithoutDestroyingWorthlessDeposits(GameTestHelper h) {
        // Ranarr seeds cost 5,000 to buy but only 30 to high-alchemy. Buyback must stay below
        // the alchemy value even when five percent of the shop price is higher.
        ItemStack ranarr = modStack("ranarr_seed");
        // Worked cap: 5% of 5,000 is 250. That exceeds the alchemy value of 30, so the buyback is
        // clamped to 30 − 1 = 29.
        h.assertValueEqual(SurplusSellPrices.shopPrice(ranarr), 5000L, "Seed purchase price");
        h.assertValueEqual(HighAlchemyValues.value(ranarr), 30L, "Seed alch value");
        h.assertValueEqual(SurplusSellPrices.unitPrice(ranarr), 29L, "Buyback is capped below alch");

        ItemStack guam = modStack("guam_seed");
        guam.set(DataComponents.CUSTOM_NAME, Component.literal("Dragon scimitar"));
        // Renaming still cannot make a one-coin alchemy item inflate the sale path.
        h.assertValueEqual(SurplusSellPrices.unitPrice(guam), 0L, "Renaming cannot bypass the one-coin cap");
        TestPlayer player = new TestPlayer(h.getLevel());
        SurplusSellMenu menu = menu(player);
        // Guam has a 0-coin offer, so shift-clicking it from inventory must leave the stack where
        // it was.
        player.getInventory().setItem(9, guam.copy());
        menu.clicked(36, 0, ClickType.QUICK_MOVE, player);
        h.assertTrue(ItemStack.matches(player.getInventory().getItem(9), guam),
                "No-offer item stays in inventory");

        // Setting the slots directly bypasses the deposit filter, so the guam reaches the tray
        // anyway. The checks below must show that the sale skips it and does not destroy it.
        menu.getSlot(0).set(guam.copy());
        menu.getSlot(1).set(ranarr.copyWithCount(2));
        menu.clicked(31, 0, ClickType.PICKUP, player);
        menu.clicked(33, 0, ClickType.PICKUP, player);
        // Two ranarr seeds at the capped 29 each give 58; the guam adds nothing. The ranarr stack
        // needs confirmation, hence the Sell-then-confirm pair above.
        h.assertValueEqual(CoinPouchData.carried(player), 58L, "Only eligible items are paid");
        h.assertTrue(ItemStack.matches(menu.getSlot(0).getItem(), guam),
                "No-offer deposit was not destroyed");
        h.assertFalse(menu.getSlot(1).hasItem(), "Paid deposits are removed");
        // Closing returns the unsold guam. The inventory count of 2 is the original guam still in
        // slot 9 plus the returned deposit.
        menu.removed(player);
        h.assertValueEqual(player.getInventory().countItem(guam.getItem()), 2,
                "Closing returns the no-offer deposit");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void everyShopCanSellAndReturnToBuying(GameTestHelper h) {
        TestPlayer player = new TestPlayer(h.getLevel());
        // validateStock runs before any shop is opened. Every Shop enum value is then opened
        // through TestPlayer.openMenu, which replaces player.containerMenu. The furniture
        // catalogue is checked the same way afterwards.
        OsrsShopTrading.validateStock();
        for (OsrsShopTrading.Shop shop : OsrsShopTrading.Shop.values()) {
            OsrsShopTrading.open(player, shop);
            assertShopSale(h, player, shop.toString());
        }
        PohFurnitureShop.open(player);
        assertShopSale(h, player, "Furniture catalog");
        h.succeed();
    }

    /**
     * Expects player.containerMenu to be a shop ChestMenu. It clicks the bottom-right sell button
     * into the tray, sells two ranarr seeds, goes Back and then checks that the shop stock and
     * coins stay as they were.
     */
    private static void assertShopSale(GameTestHelper h, TestPlayer player, String shop) {
        ChestMenu buying = (ChestMenu) player.containerMenu;
        // The sell button is the last slot of the chest grid, e.g. 6 rows × 9 − 1 = slot 53.
        int sellSlot = buying.getRowCount() * 9 - 1;
        ItemStack firstOffer = buying.getSlot(0).getItem().copy();
        h.assertValueEqual(buying.getSlot(sellSlot).getItem().getHoverName().getString(),
                "Sell items", "Visible sell button at " + shop);
        // The bottom-right sale control must not be mistaken for another offer slot.
        h.assertFalse(buying.canDragTo(buying.getSlot(sellSlot)),
                "Cannot deposit into the sell button");
        // Shift, swap and throw clicks on the button must neither open the tray nor pull the
        // button out as an item; the open menu must still be the shop.
        for (ClickType type : List.of(ClickType.QUICK_MOVE, ClickType.SWAP, ClickType.THROW)) {
            buying.clicked(sellSlot, 0, type, player);
            h.assertTrue(player.containerMenu == buying,
                    "Alternate clicks cannot activate or take the button");
        }
        // Clicking the button while holding dirt must not open the tray, so the carried stack is
        // cleared before the real click.
        buying.setCarried(new ItemStack(Items.DIRT));
        buying.clicked(sellSlot, 0, ClickType.PICKUP, player);
        h.assertTrue(player.containerMenu == buying,
                "Held items cannot accidentally open the tray");
        buying.setCarried(ItemStack.EMPTY);

        buying.clicked(sellSlot, 0, ClickType.PICKUP, player);
        h.assertTrue(player.containerMenu instanceof SurplusSellMenu, "Selling available at " + shop);
        SurplusSellMenu selling = (SurplusSellMenu) player.containerMenu;
        // The seeds are put in inventory slot 9 and shift-clicked in through menu slot 36. The
        // payout is measured against the balance just before selling, because earlier shops in the
        // loop have already paid out.
        player.getInventory().setItem(9, modStack("ranarr_seed").copyWithCount(2));
        selling.clicked(36, 0, ClickType.QUICK_MOVE, player);
        long before = CoinPouchData.carried(player);
        selling.clicked(31, 0, ClickType.PICKUP, player);
        selling.clicked(33, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player) - before, 58L,
                "Same capped payout at " + shop);

        // Three diamonds placed straight into the tray must come back to the inventory when Back
        // is clicked.
        selling.getSlot(0).set(new ItemStack(Items.DIAMOND, 3));
        int diamonds = player.getInventory().countItem(Items.DIAMOND);
        // Back returns the player to a ChestMenu and gives back unsold stacks. The shop's first
        // offer must match the copy taken before the tray opened.
        selling.clicked(34, 0, ClickType.PICKUP, player);
        h.assertTrue(player.containerMenu instanceof ChestMenu, "Back returns to buying at " + shop);
        h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND), diamonds + 3,
                "Back returns unsold items");
        h.assertTrue(ItemStack.matches(player.containerMenu.getSlot(0).getItem(), firstOffer),
                "Selling preserves shop stock at " + shop);
        // These clicks go to the old tray object after it has been left, so the total gained must
        // still be 58.
        selling.clicked(31, 0, ClickType.PICKUP, player);
        selling.clicked(33, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player) - before, 58L,
                "Closed tray cannot pay again");
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void shopPurchasesCannotGenerateResaleProfit(GameTestHelper h) {
        TestPlayer player = new TestPlayer(h.getLevel());
        // A billion coins lets every offer be bought.
        CoinPouchData.addCarried(player, 1_000_000_000L);
        int purchased = 0;
        for (OsrsShopTrading.Shop shop : OsrsShopTrading.Shop.values()) {
            OsrsShopTrading.open(player, shop);
            ChestMenu menu = (ChestMenu) player.containerMenu;
            for (int slot = 0; slot < menu.getRowCount() * 9; slot++) {
                // Clearing the inventory before each purchase means the resale sum below counts
                // only what this one click bought.
                player.getInventory().clearContent();
                long before = CoinPouchData.carried(player);
                menu.clicked(slot, 0, ClickType.PICKUP, player);
                long paid = before - CoinPouchData.carried(player);
                // Clicks that charge nothing are skipped and not counted as purchases.
                if (paid == 0L) continue;
                // Resale value is unit price × count for each stack received; it may equal the
                // amount paid but must never exceed it.
                long resale = player.getInventory().items.stream()
                        .mapToLong(stack -> SurplusSellPrices.unitPrice(stack) * stack.getCount())
                        .sum();
                h.assertTrue(resale >= 0L && resale <= paid,
                        "No resale profit at " + shop + " slot " + slot);
                purchased++;
            }
        }
        h.assertTrue(purchased > 50, "Checked shop gear, supplies, potions, and bulk packs");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void valuableConfirmationIsBoundToTheExactDeposits(GameTestHelper h) {
        TestPlayer player = new TestPlayer(h.getLevel());
        SurplusSellMenu menu = menu(player);
        // One diamond sword needs confirmation. Clicking confirm first, before any Sell click,
        // must pay nothing.
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND_SWORD));
        // Blind interface-position clicks cannot skip review.
        menu.clicked(33, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 0L, "Confirm without review cannot sell");
        // After Sell, slot 33 shows red dye as the confirm control, and the first lore line of the
        // price list in slot 28 is marked "[PROTECTED]".
        menu.clicked(31, 0, ClickType.PICKUP, player);
        h.assertTrue(menu.getSlot(33).getItem().is(Items.RED_DYE),
                "Separate confirmation is visible");
        h.assertTrue(menu.getSlot(28).getItem().get(DataComponents.LORE).lines().getFirst()
                        .getString().startsWith("[PROTECTED]"),
                "Valuable items are explicitly marked in the price lists");
        // Adding a netherite sword after arming changes the deposits. The armed confirmation must
        // then no longer apply, and both swords stay put.
        menu.getSlot(1).set(new ItemStack(Items.NETHERITE_SWORD));
        menu.clicked(33, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 0L,
                "New deposits invalidate stale confirmation");
        h.assertTrue(menu.getSlot(0).hasItem() && menu.getSlot(1).hasItem(),
                "Both weapons stay in the tray");
        // The batch is armed again here, so the failures that follow come only from the click type
        // and button used on slot 33.
        menu.clicked(31, 0, ClickType.PICKUP, player);
        for (ClickType type : List.of(ClickType.QUICK_MOVE, ClickType.SWAP,
                ClickType.THROW, ClickType.PICKUP_ALL)) {
            menu.clicked(33, 0, type, player);
        }
        menu.clicked(33, 1, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 0L,
                "Alternate click types cannot confirm");

        // Renaming the stack in slot 0 after arming also changes the deposits, so confirm is
        // refused again.
        menu.getSlot(0).getItem().set(DataComponents.CUSTOM_NAME, Component.literal("My favourite sword"));
        menu.clicked(33, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 0L,
                "Renaming a deposit invalidates confirmation");
        menu.clicked(31, 0, ClickType.PICKUP, player);
        menu.clicked(33, 0, ClickType.PICKUP, player);
        // Diamond sword 120 + netherite sword 400 = 520 coins.
        h.assertValueEqual(CoinPouchData.carried(player), 520L, "Explicit confirmation sells the reviewed batch");

        // A fresh sword after a completed sale needs its own Sell click; the earlier confirmation
        // does not carry over.
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND_SWORD));
        menu.clicked(33, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 520L, "Previous confirmation cannot sell the next batch");
        // Cancel (slot 35) after arming returns the sword to the inventory unsold.
        menu.clicked(31, 0, ClickType.PICKUP, player);
        menu.clicked(35, 0, ClickType.PICKUP, player);
        h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND_SWORD), 1, "Cancel after review returns gear");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void protectionCoversBetterItemsWhileJunkStillSells(GameTestHelper h) {
        // needsConfirmation must hold for weapons and armour, enchanted books, rare materials, a
        // full stack of diamonds, mod gear and capes. It must also hold for any custom-named
        // stack, even a stick.
        List<ItemStack> protectedStacks = List.of(
                new ItemStack(Items.WOODEN_SWORD), new ItemStack(Items.DIAMOND_CHESTPLATE),
                new ItemStack(Items.ENCHANTED_BOOK), new ItemStack(Items.NETHER_STAR),
                new ItemStack(Items.DIAMOND, 64), modStack("rune_scimitar"), modStack("attack_cape"));
        for (ItemStack stack : protectedStacks) {
            h.assertTrue(SurplusSellPrices.needsConfirmation(stack),
                    "Protect " + stack.getHoverName().getString());
        }
        ItemStack named = new ItemStack(Items.STICK);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Keepsake"));
        h.assertTrue(SurplusSellPrices.needsConfirmation(named), "Personally named items are protected");
        h.assertFalse(SurplusSellPrices.needsConfirmation(new ItemStack(Items.DIRT, 64)),
                "Ordinary excess stays convenient");

        TestPlayer player = new TestPlayer(h.getLevel());
        SurplusSellMenu menu = menu(player);
        // 64 dirt needs no confirmation, so one Sell click pays 64 × 1 = 64 coins at once.
        menu.getSlot(0).set(new ItemStack(Items.DIRT, 64));
        menu.clicked(31, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), 64L, "Junk needs only the ordinary Sell click");
        h.succeed();
    }

    /**
     * Looks up an item in the "anotherscape" namespace and returns a single-item stack. The tests
     * check separately that the ID is registered before relying on it.
     */
    private static ItemStack modStack(String path) {
        return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("anotherscape", path)));
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void priceListsRefreshEvenWhenTotalDoesNotChange(GameTestHelper h) {
        TestPlayer player = new TestPlayer(h.getLevel());
        SurplusSellMenu menu = menu(player);
        // One diamond gives "1 items for 60 coins". The price list shows the per-item and stack
        // prices as "60 each = 60 coins".
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND));
        menu.broadcastChanges();
        h.assertTrue(menu.getSlot(31).getItem().getHoverName().getString().contains("1 items for 60 coins"),
                "Item quantity is separate from the payout");
        List<Component> protectedLore = menu.getSlot(28).getItem().get(DataComponents.LORE).lines();
        h.assertTrue(protectedLore.getFirst().getString().contains("60 each = 60 coins"),
                "Price list explains the per-item and stack prices");
        // 60 dirt at 1 coin also totals 60. The label and lore must still update to the new count
        // and per-item price, even though the coin total is the same.
        menu.getSlot(0).set(new ItemStack(Items.DIRT, 60));
        menu.broadcastChanges();
        h.assertTrue(menu.getSlot(31).getItem().getHoverName().getString().contains("60 items for 60 coins"),
                "Same payout still refreshes item quantity");
        h.assertTrue(menu.getSlot(28).getItem().get(DataComponents.LORE).lines().getFirst()
                        .getString().contains("1 each = 60 coins"),
                "Price list follows changed deposits");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void cancelAndCloseReturnExactStacks(GameTestHelper h) {
        // The same checks run twice on a fresh player and menu: once closing through the player,
        // once using the Cancel button.
        for (boolean cancelButton : new boolean[] { false, true }) {
            TestPlayer player = new TestPlayer(h.getLevel());
            SurplusSellMenu menu = menu(player);
            ItemStack named = new ItemStack(Items.DIAMOND_SWORD);
            // Damage and a custom name make the stack distinct, so the later
            // isSameItemSameComponents check proves that the exact stack came back and not a plain
            // sword.
            named.setDamageValue(83);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Keep this sword"));
            menu.setCarried(named.copy());
            menu.clicked(0, 0, ClickType.PICKUP, player);
            if (cancelButton) menu.clicked(35, 0, ClickType.PICKUP, player);
            else {
                // In the close branch the cursor also holds 17 dirt, which must be returned with
                // the deposit.
                menu.setCarried(new ItemStack(Items.DIRT, 17));
                player.closeContainer();
            }
            // removed is also called explicitly in both branches after the close or Cancel. The
            // count of one sword shows that returning twice does not duplicate items.
            menu.removed(player);
            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND_SWORD), 1, "Return once");
            h.assertTrue(player.getInventory().items.stream()
                            .anyMatch(stack -> ItemStack.isSameItemSameComponents(stack, named)),
                    "Name and durability preserved");
            h.assertValueEqual(player.getInventory().countItem(Items.DIRT), cancelButton ? 0 : 17,
                    "Cursor items return too");
            h.assertValueEqual(CoinPouchData.carried(player), 0L, "Cancellation never pays");
            // Once closed, stillValid must be false for the same player.
            h.assertFalse(menu.stillValid(player), "Closed tray cannot be reused");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void menuControlsCannotBecomeItems(GameTestHelper h) {
        TestPlayer player = new TestPlayer(h.getLevel());
        SurplusSellMenu menu = menu(player);
        // Slots 27–35 are the control row. Each must refuse placement, pickup, dragging and
        // double-click collection, and must stay the same under every ClickType while the cursor
        // holds 3 dirt.
        for (int index = 27; index < 36; index++) {
            ItemStack original = menu.getSlot(index).getItem().copy();
            h.assertFalse(menu.getSlot(index).mayPlace(new ItemStack(Items.DIRT)), "Control rejects deposits");
            h.assertFalse(menu.getSlot(index).mayPickup(player), "Control rejects pickup");
            h.assertFalse(menu.canDragTo(menu.getSlot(index)), "Control rejects dragging");
            h.assertFalse(menu.canTakeItemForPickAll(original, menu.getSlot(index)),
                    "No double-click collection");
            for (ClickType type : ClickType.values()) {
                menu.setCarried(new ItemStack(Items.DIRT, 3));
                menu.clicked(index, 0, type, player);
                h.assertTrue(ItemStack.matches(original, menu.getSlot(index).getItem()), "Control is immutable");
                h.assertValueEqual(menu.getCarried().getCount(), 3, "Control cannot swallow cursor items");
            }
            // Shift-transfer from a control must return an empty stack.
            h.assertTrue(menu.quickMoveStack(player, index).isEmpty(), "Control cannot shift-transfer");
        }
        menu.setCarried(ItemStack.EMPTY);
        // Dirt is shift-moved into the tray and then shift-moved back from tray slot 0, so the
        // inventory count returns to 64.
        player.getInventory().setItem(9, new ItemStack(Items.DIRT, 64));
        menu.clicked(36, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(player.getInventory().countItem(Items.DIRT), 64, "Shift-click withdraws deposits");
        // With all 27 tray slots full of dirt, there is nowhere for stone to go, so its stack
        // stays in inventory slot 9.
        for (int index = 0; index < 27; index++) menu.getSlot(index).set(new ItemStack(Items.DIRT, 64));
        player.getInventory().setItem(9, new ItemStack(Items.STONE, 64));
        menu.clicked(36, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(player.getInventory().getItem(9).getCount(), 64, "Full tray leaves inventory intact");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void filledStorageAndPouchOverflowAreSafe(GameTestHelper h) {
        TestPlayer player = new TestPlayer(h.getLevel());
        SurplusSellMenu menu = menu(player);
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        // A shulker box and a bundle, each holding diamonds, must be refused both by cursor
        // placement and by shift-click; canSell accepts them only when empty.
        box.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(new ItemStack(Items.DIAMOND, 64))));
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(new ItemStack(Items.DIAMOND, 12))));
        for (ItemStack storage : List.of(box, bundle)) {
            menu.setCarried(storage.copy());
            menu.clicked(0, 0, ClickType.PICKUP, player);
            h.assertTrue(ItemStack.matches(menu.getCarried(), storage), "Filled storage rejected on pickup");
            player.getInventory().setItem(9, storage.copy());
            menu.clicked(36, 0, ClickType.QUICK_MOVE, player);
            h.assertTrue(ItemStack.matches(player.getInventory().getItem(9), storage),
                    "Filled storage rejected on shift");
        }
        h.assertTrue(SurplusSellMenu.canSell(new ItemStack(Items.SHULKER_BOX)), "Empty boxes are sellable");
        h.assertTrue(SurplusSellMenu.canSell(new ItemStack(Items.BUNDLE)), "Empty bundles are sellable");

        menu.setCarried(ItemStack.EMPTY);
        menu.getSlot(0).set(new ItemStack(Items.DIRT, 2));
        // 2 dirt pays 2 coins. On a balance of Long.MAX_VALUE − 1 that would overflow, so the sale
        // must fail, leave the balance as it was and keep the deposit.
        CoinPouchData.addCarried(player, Long.MAX_VALUE - 1);
        menu.clicked(31, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), Long.MAX_VALUE - 1, "Overflow cannot truncate payment");
        h.assertValueEqual(menu.getSlot(0).getItem().getCount(), 2, "Failed payment preserves deposits");

        // After spending 1 coin the balance is Long.MAX_VALUE − 2, and adding 2 lands exactly on
        // Long.MAX_VALUE.
        CoinPouchData.spendCarried(player, 1L);
        menu.clicked(31, 0, ClickType.PICKUP, player);
        h.assertValueEqual(CoinPouchData.carried(player), Long.MAX_VALUE, "Exact pouch capacity works");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void unavailablePlayersAndFullInventoryReturnDeposits(GameTestHelper h) {
        // Scenario 0 kills the player, 1 marks them disconnected, and 2 fills all 36 inventory
        // slots with dirt. In scenarios 0 and 1 a Sell click must pay nothing.
        for (int scenario = 0; scenario < 3; scenario++) {
            TestPlayer player = new TestPlayer(h.getLevel());
            SurplusSellMenu menu = menu(player);
            menu.getSlot(0).set(new ItemStack(Items.DIAMOND, 9));
            if (scenario == 0) player.setHealth(0.0F);
            else if (scenario == 1) player.offline = true;
            else for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.DIRT, 64));
            // Dead and disconnected players cannot sell; every scenario drops unsold deposits once.
            if (scenario != 2) {
                menu.clicked(31, 0, ClickType.PICKUP, player);
                h.assertValueEqual(CoinPouchData.carried(player), 0L, "Unavailable players cannot sell");
            }
            // removed is called twice. Since there is nowhere to put the 9 diamonds, they must go
            // through drop, and the drops list must total exactly 9.
            menu.removed(player);
            menu.removed(player);
            h.assertValueEqual(player.drops.stream().filter(stack -> stack.is(Items.DIAMOND))
                    .mapToInt(ItemStack::getCount).sum(), 9, "Unsold items drop once instead of disappearing");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void sellCommandWorksForOrdinaryPlayers(GameTestHelper h) throws Exception {
        TestPlayer player = new TestPlayer(h.getLevel());
        CommandDispatcher<CommandSourceStack> dispatcher = h.getLevel().getServer().getCommands().getDispatcher();
        // The command runs with permission level 0 and must return 1, leaving a SurplusSellMenu of
        // the vanilla GENERIC_9x4 type open. From the server console source it must return 0.
        h.assertValueEqual(dispatcher.execute("sell",
                player.createCommandSourceStack().withPermission(0)), 1, "No operator permission required");
        h.assertTrue(player.containerMenu instanceof SurplusSellMenu, "Command opens the deposit tray");
        h.assertTrue(player.containerMenu.getType() == MenuType.GENERIC_9x4,
                "Vanilla screen needs no client registration");
        h.assertValueEqual(dispatcher.execute("sell",
                h.getLevel().getServer().createCommandSourceStack()), 0, "Console is rejected gracefully");
        h.succeed();
    }

    /**
     * Builds the tray with container id 1 and makes it the player's open menu, since several
     * checks compare against player.containerMenu.
     */
    private static SurplusSellMenu menu(TestPlayer player) {
        SurplusSellMenu menu = new SurplusSellMenu(1, player.getInventory(), player);
        player.containerMenu = menu;
        return menu;
    }

    private static final class TestPlayer extends FakePlayer {
        /**
         * Copies of every non-empty stack passed to drop, in order; nothing is spawned in the
         * world.
         */
        final List<ItemStack> drops = new ArrayList<>();
        /**
         * Returned by hasDisconnected. It starts false and is set only in the unavailable-player
         * scenario.
         */
        boolean offline;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "SurplusSellTest"));
        }

        @Override
        public boolean hasDisconnected() {
            return offline;
        }

        /**
         * Closes the current menu first, so the previous menu's removed logic runs. It then
         * installs the new menu directly with id 1 and reports that id.
         */
        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            closeContainer();
            containerMenu = provider.createMenu(1, getInventory(), this);
            return OptionalInt.of(1);
        }

        @Override
        public ItemEntity drop(ItemStack stack, boolean random, boolean retainOwnership) {
            if (!stack.isEmpty()) drops.add(stack.copy());
            return null;
        }
    }
}
