/*
 * Exercises the Graceful clothing shop in a live server level through NeoForge game tests, driving
 * it with a fake player whose menu opening and item dropping are intercepted. Each test opens the
 * shop and seeds the player's inventory with marks of grace and filler stone. It then simulates
 * container clicks on the shop menu and checks mark totals, delivered pieces, cursor contents and
 * dropped counts. The tests assume one menu row per set prefix, with the four piece buttons in
 * columns one to four and the full-set button in column six.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_graceful_shop")
@PrefixGameTestTemplate(false)
public final class GracefulShopGameTests {
    /**
     * Row index into the shop: a row's prefix joined with a piece name forms the registry path of
     * the clothing item, for example row 1 and piece 2 give "graceful_brimhaven_legs".
     */
    private static final String[] PREFIXES = {"graceful_", "graceful_brimhaven_", "graceful_hallowed_"};
    private static final String[] PIECES = {"hood", "top", "legs", "boots"};
    /**
     * Base mark prices of the first row's pieces, in the same order as PIECES; each later row adds
     * 5 per piece, so the first-row set totals 190 and the set price rises by 20 per row.
     */
    private static final int[] PRICES = {35, 55, 60, 40};

    /**
     * Checks that the merchant is recognized first by custom name and then, after a rename, by the
     * persistent spawn-hub role, and that right-clicking opens the four-row shop.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void merchantNameAndPersistentRoleOpenGracefulClothing(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            // The cast assumes the generated entity type creates an OsrsNpcEntity; the null
            // assertion then catches create returning nothing.
            OsrsNpcEntity merchant = (OsrsNpcEntity) OsrsGeneratedContent.WEALTHY_CITIZEN.get().create(h.getLevel());
            h.assertTrue(merchant != null, "Friendly merchant entity is registered");
            try {
                merchant.setCustomName(Component.literal("Grace"));
                h.assertTrue(GracefulShop.isMerchant(merchant), "Grace is recognized by her name");
                h.assertTrue(merchant.hasStore(), "Grace exposes the NPC store interaction");
                // Feeds an interaction event straight into the economy handler instead of real
                // click input; cancellation shows the handler took over the click.
                var event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, merchant);
                CoinEconomyEvents.onNpcInteract(event);
                h.assertTrue(event.isCanceled(), "Grace handles right-click");
                h.assertValueEqual(player.title, "Grace's Graceful Clothing", "Grace opens her clothing shop");
                h.assertTrue(player.containerMenu.getType() == MenuType.GENERIC_9x4, "All three sets fit in the four-row shop");

                // The role tag is set before renaming, so the second lookup can only succeed
                // through persistent data, since the name no longer matches.
                merchant.getPersistentData().putString("anotherscapeSpawnHubRole", "Grace");
                merchant.setCustomName(Component.literal("Renamed Grace"));
                h.assertTrue(GracefulShop.isMerchant(merchant) && merchant.hasStore(), "Persistent Grace identity survives renaming");
                event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, merchant);
                CoinEconomyEvents.onNpcInteract(event);
                h.assertTrue(event.isCanceled(), "Renamed Grace still handles right-click");
                h.assertValueEqual(player.title, "Grace's Graceful Clothing", "Renamed Grace retains her store");
            } finally {
                merchant.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void everyPieceRequiresItsExactMarkPriceAndArrivesPristine(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            GracefulShop.open(player);
            for (int row = 0; row < PREFIXES.length; row++) {
                for (int piece = 0; piece < PIECES.length; piece++) {
                    player.getInventory().clearContent();
                    // For example, the third row's top costs 55 + 2 * 5 = 65 marks, and the player
                    // first gets one mark fewer than that.
                    int price = PRICES[piece] + row * 5;
                    giveMarks(player, price - 1);
                    // Menu slot of the piece button: row 1, piece 0 is slot 9 * 1 + 0 + 1 = 10.
                    int slot = row * 9 + piece + 1;
                    h.assertTrue(player.containerMenu.getSlot(slot).getItem().is(item(row, piece)),
                            "Each purchase button previews its advertised piece");
                    buy(player, slot);
                    h.assertValueEqual(markCount(player), price - 1, "Insufficient marks are not charged");
                    h.assertValueEqual(player.getInventory().countItem(item(row, piece)), 0,
                            "Insufficient marks cannot buy clothing");

                    // The single extra mark brings the total to exactly the price, so a successful
                    // buy must leave zero marks.
                    giveMarks(player, 1);
                    buy(player, slot);
                    h.assertValueEqual(markCount(player), 0, "The displayed piece costs its exact mark price");
                    assertPristinePiece(h, player, row, piece);
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void allFullSetsChargeOnceAndDeliverFourPristinePieces(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            GracefulShop.open(player);
            for (int row = 0; row < PREFIXES.length; row++) {
                player.getInventory().clearContent();
                // The set price equals the sum of its four piece prices: 190 for the first row,
                // then 210 and 230.
                int price = 190 + row * 20;
                giveMarks(player, price - 1);
                // Column six of each row holds the full-set button.
                buy(player, row * 9 + 6);
                h.assertValueEqual(markCount(player), price - 1, "An unaffordable set takes no payment");
                for (int piece = 0; piece < PIECES.length; piece++) {
                    h.assertValueEqual(player.getInventory().countItem(item(row, piece)), 0,
                            "An unaffordable set grants no partial reward");
                }
                giveMarks(player, 1);
                buy(player, row * 9 + 6);
                h.assertValueEqual(markCount(player), 0, "The complete set costs exactly " + price + " marks");
                for (int piece = 0; piece < PIECES.length; piece++) assertPristinePiece(h, player, row, piece);
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void fullInventoryRejectsPiecesAndPartialSetsWithoutPaymentOrDrops(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            GracefulShop.open(player);
            // 36 stacks of 64 stone fill every main slot; replacing slot 0 with marks leaves 35
            // stone stacks, 2240 stone.
            fillInventory(player);
            player.getInventory().setItem(0, marks(64));
            // The hood costs 35, so the 64-mark stack stays partly filled and frees no slot for
            // the reward.
            buy(player, 1);
            h.assertValueEqual(markCount(player), 64, "No available reward slot leaves marks untouched");
            h.assertValueEqual(player.getInventory().countItem(item(0, 0)), 0, "The rejected hood is not delivered");

            // Four 64-mark stacks total 256; paying the 190-mark set would leave 66 marks, which
            // need at least two stacks, so four slots cannot all be emptied and the purchase must
            // be refused. Stone now fills 32 slots, 2048 items.
            for (int slot = 0; slot < 4; slot++) player.getInventory().setItem(slot, marks(64));
            buy(player, 6);
            h.assertValueEqual(markCount(player), 256, "A set needs room for all four pieces before payment");
            for (int piece = 0; piece < PIECES.length; piece++) {
                h.assertValueEqual(player.getInventory().countItem(item(0, piece)), 0,
                        "A capacity failure cannot grant a partial set");
            }
            h.assertValueEqual(player.getInventory().countItem(Items.STONE), 2048,
                    "Capacity failures preserve every unrelated inventory item");
            h.assertValueEqual(player.droppedItems, 0, "Capacity failures never drop purchases into the world");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void consumingMarksCanFreeTheRequiredRewardSlots(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            GracefulShop.open(player);

            fillInventory(player);
            // Exactly 35 marks in one stack: paying empties slot 0, which becomes the only place
            // the hood can go.
            player.getInventory().setItem(0, marks(35));
            buy(player, 1);
            h.assertValueEqual(markCount(player), 0, "The final mark stack is consumed");
            assertPristinePiece(h, player, 0, 0);
            h.assertValueEqual(player.getInventory().countItem(Items.STONE), 2240,
                    "The hood fits in the newly emptied payment slot");

            fillInventory(player);
            for (int slot = 0; slot < 4; slot++) {
                // 50 + 50 + 50 + 40 = 190, the exact first-row set price, so paying clears all
                // four slots for the four pieces.
                player.getInventory().setItem(slot, marks(slot == 3 ? 40 : 50));
            }
            buy(player, 6);
            h.assertValueEqual(markCount(player), 0, "The set consumes four split mark stacks");
            for (int piece = 0; piece < PIECES.length; piece++) assertPristinePiece(h, player, 0, piece);
            h.assertValueEqual(player.getInventory().countItem(Items.STONE), 2048,
                    "All four pieces fit in the newly emptied payment slots");
            h.assertValueEqual(player.droppedItems, 0, "Successful purchases remain entirely in inventory");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void splitAndOffhandMarksPayWithoutTreatingOffhandAsRewardSpace(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            GracefulShop.open(player);
            // 10 + 10 + 15 = 35 marks across two main slots and the offhand pay exactly for the
            // first hood; the assertions below rely on the inventory count including the offhand
            // stack.
            player.getInventory().setItem(0, marks(10));
            player.getInventory().setItem(8, marks(10));
            player.setItemInHand(InteractionHand.OFF_HAND, marks(15));
            buy(player, 1);
            h.assertValueEqual(markCount(player), 0, "Payment combines separate main and offhand stacks");
            h.assertTrue(player.getOffhandItem().isEmpty(), "Offhand payment is consumed exactly");
            assertPristinePiece(h, player, 0, 0);

            fillInventory(player);
            // fillInventory also clears the offhand, so this is the only mark stack; emptying it
            // frees the offhand, which must not count as room for the hood.
            player.setItemInHand(InteractionHand.OFF_HAND, marks(35));
            buy(player, 1);
            h.assertValueEqual(markCount(player), 35, "Emptying the offhand cannot create a main inventory slot");
            h.assertValueEqual(player.getInventory().countItem(item(0, 0)), 0, "No room means no clothing grant");
            h.assertValueEqual(player.droppedItems, 0, "Offhand purchases never drop excess items");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void previewsCannotBeTakenAndOnlyEmptyCursorLeftClickCanPurchase(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            GracefulShop.open(player);
            // Creative instant-build is switched on to prove it does not bypass the mark price.
            player.getAbilities().instabuild = true;
            AbstractContainerMenu menu = player.containerMenu;
            buy(player, 1);
            h.assertValueEqual(player.getInventory().countItem(item(0, 0)), 0,
                    "Creative mode still requires marks");

            giveMarks(player, 35);
            ItemStack preview = menu.getSlot(1).getItem().copy();
            // Every click mode other than a plain left-click PICKUP is tried on the hood button;
            // with 35 marks present, any purchase they triggered would show in the mark count
            // below.
            for (ClickType click : new ClickType[] {
                    ClickType.SWAP, ClickType.THROW, ClickType.CLONE,
                    ClickType.QUICK_MOVE, ClickType.PICKUP_ALL}) {
                menu.clicked(1, 0, click, player);
            }
            h.assertTrue(menu.quickMoveStack(player, 1).isEmpty(), "Shift-click cannot extract a preview");
            // Button 1 is a right-click, which must not count as a purchase either.
            menu.clicked(1, 1, ClickType.PICKUP, player);
            h.assertValueEqual(markCount(player), 35, "Unsupported clicks never spend marks");
            h.assertValueEqual(player.getInventory().countItem(item(0, 0)), 0, "Unsupported clicks grant no clothing");
            h.assertTrue(menu.getCarried().isEmpty(), "Preview clicks never place shop stock on the cursor");
            h.assertTrue(ItemStack.isSameItemSameComponents(preview, menu.getSlot(1).getItem()),
                    "All click modes leave the preview intact");

            // A stack held on the cursor must block the purchase and stay on the cursor.
            menu.setCarried(new ItemStack(Items.DIAMOND));
            buy(player, 1);
            h.assertTrue(menu.getCarried().is(Items.DIAMOND) && menu.getCarried().getCount() == 1,
                    "A nonempty cursor is preserved");
            h.assertValueEqual(markCount(player), 35, "A nonempty cursor prevents payment");

            menu.setCarried(ItemStack.EMPTY);
            buy(player, 1);
            h.assertValueEqual(markCount(player), 0, "A valid creative purchase pays the full price");
            assertPristinePiece(h, player, 0, 0);
            h.assertValueEqual(player.droppedItems, 0, "Shop previews cannot be thrown into the world");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void replacedAndClosedMenusCannotSpendMarks(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            giveMarks(player, 35);
            GracefulShop.open(player);
            AbstractContainerMenu oldMenu = player.containerMenu;
            // Reopening goes through TestPlayer.openMenu, which closes the current menu before
            // building a new one, so oldMenu is now a closed, replaced menu.
            GracefulShop.open(player);
            oldMenu.clicked(1, 0, ClickType.PICKUP, player);
            h.assertValueEqual(markCount(player), 35, "A replaced menu cannot make stale purchases");

            oldMenu = player.containerMenu;
            // A plain close with no replacement, testing the second stale path on its own.
            player.closeContainer();
            oldMenu.clicked(1, 0, ClickType.PICKUP, player);
            h.assertValueEqual(markCount(player), 35, "A closed menu cannot make stale purchases");
            h.assertValueEqual(player.getInventory().countItem(item(0, 0)), 0, "Stale menus cannot grant items");
        }
        h.succeed();
    }

    /**
     * Looks the item up by path in the anotherscape namespace; the default item registry yields
     * air for an unknown path, which assertPristinePiece checks for.
     */
    private static Item item(int row, int piece) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                "anotherscape", PREFIXES[row] + PIECES[piece]));
    }

    private static ItemStack marks(int count) {
        return new ItemStack(ModItems.MARK_OF_GRACE.get(), count);
    }

    /**
     * Inventory.add puts the marks into existing mark stacks or free slots.
     */
    private static void giveMarks(TestPlayer player, int count) {
        player.getInventory().add(marks(count));
    }

    private static int markCount(TestPlayer player) {
        return player.getInventory().countItem(ModItems.MARK_OF_GRACE.get());
    }

    /**
     * Button 0 with PICKUP is a plain left-click, the only click the shop treats as a purchase.
     */
    private static void buy(TestPlayer player, int slot) {
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
    }

    /**
     * Clears everything first so no marks or clothing from an earlier step remain, then fills all
     * 36 main slots with 64 stone, 2304 in total.
     */
    private static void fillInventory(TestPlayer player) {
        player.getInventory().clearContent();
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }
    }

    /**
     * Passes only when the item is registered, exactly one exists in the inventory, and that copy
     * sits in one of the 36 main slots with the same components as a freshly made stack, so no
     * preview name or lore carried over.
     */
    private static void assertPristinePiece(GameTestHelper h, TestPlayer player, int row, int piece) {
        Item expected = item(row, piece);
        h.assertTrue(expected != Items.AIR, "The advertised clothing piece is registered");
        h.assertValueEqual(player.getInventory().countItem(expected), 1, "Purchase delivers exactly one piece");
        boolean found = false;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(expected)) {
                found = true;
                h.assertTrue(ItemStack.isSameItemSameComponents(stack, new ItemStack(expected)),
                        "Clothing is pristine and carries no shop preview name or lore");
            }
        }
        h.assertTrue(found, "Clothing arrives in a normal inventory slot");
    }

    /**
     * Fake player whose menu opening and dropping are replaced: it records the opened menu's
     * title, builds the menu directly, and counts dropped items instead of spawning them, so the
     * tests can inspect all three.
     */
    private static final class TestPlayer extends FakePlayer implements AutoCloseable {
        private String title;
        private int droppedItems;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "GracefulShopTest"));
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            // Closing first leaves any previous menu closed, which the stale-menu test depends on.
            closeContainer();
            title = provider.getDisplayName().getString();
            // Container id 1 is fixed, and the menu is built against this player's own inventory,
            // so clicks act on it directly.
            containerMenu = provider.createMenu(1, getInventory(), this);
            return OptionalInt.of(1);
        }

        /**
         * Adds the stack's count and returns null, so nothing enters the world and droppedItems
         * totals every attempted drop.
         */
        public ItemEntity drop(ItemStack stack, boolean random, boolean retainOwnership) {
            droppedItems += stack.getCount();
            return null;
        }

        @Override
        public void close() {
            closeContainer();
            discard();
        }
    }
}
