/*
 * Game tests that drive PrivateBankMenu through simulated clicks to check that bank stacks larger
 * than vanilla limits are moved, split, merged, dropped and restored without losing or duplicating
 * count or components. Each test builds a TestPlayer and a menu through the helpers at the end,
 * puts stacks into the bank container taken from menu slot 0, then clicks menu slots. The asserts
 * pin down the slot mapping they rely on: menu slots 0 to 53 show one bank page of 54 slots, menu
 * slot 54 maps to player inventory slot 9, and menu button 3 advances one page. Closing and logout
 * tests also read back through PrivateBankStorage to check what is saved.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are grouped under this namespace, and prefixing is off so the plain "pvm_empty" template
 * name is looked up as written.
 */
@GameTestHolder("anotherscape_rune_stacks")
@PrefixGameTestTemplate(false)
public final class BankMovementGameTests {
    /**
     * Exercises whole-stack pickup, placement and page traversal up to the expanded limit.
     * Every successful action must conserve count and components.
     */
    @GameTest(template = "pvm_empty")
    public static void fullStacksMoveAcrossSlotsAndPages(final GameTestHelper h) {
        // Covers a small stack above vanilla size, full-cap stacks of a 64-stack item and a
        // 16-stack item, and a full-cap sword whose damage and name must survive every move.
        for (ItemStack stack : new ItemStack[] {
                new ItemStack(Items.COBBLESTONE, 65),
                new ItemStack(Items.COBBLESTONE, BankContainer.STACK_LIMIT),
                new ItemStack(Items.EGG, BankContainer.STACK_LIMIT),
                sword(BankContainer.STACK_LIMIT),
        }) {
            final TestPlayer player = new TestPlayer(h.getLevel());
            final PrivateBankMenu menu = menu(player, false);
            final Container bank = menu.getSlot(0).container;
            bank.setItem(0, stack.copy());
            menu.clicked(0, 0, ClickType.PICKUP, player);
            h.assertTrue(ItemStack.matches(menu.getCarried(), stack),
                    "Pickup retains the entire bank count and components");
            h.assertTrue(bank.getItem(0).isEmpty(), "Full pickup clears its source slot");

            // Deposits the whole cursor into slot 17 and then picks it straight back up, so the
            // stack is on the cursor when the page changes.
            menu.clicked(17, 0, ClickType.PICKUP, player);
            h.assertTrue(ItemStack.matches(bank.getItem(17), stack),
                    "An empty bank slot accepts the whole cursor");
            menu.clicked(17, 0, ClickType.PICKUP, player);

            h.assertTrue(menu.clickMenuButton(player, 3), "Can change pages while carrying a bank stack");
            // After button 3 the page starts at bank slot 54, so menu slot 3 maps to bank slot 57.
            menu.clicked(3, 0, ClickType.PICKUP, player);
            h.assertTrue(ItemStack.matches(bank.getItem(57), stack),
                    "Cross-page movement preserves full count and components");
            h.assertTrue(menu.getCarried().isEmpty() && bank.getItem(17).isEmpty(),
                    "Moving a bank stack leaves no duplicate");
            // removed saves the bank, so reopening through storage checks the persisted copy and
            // not the live container.
            menu.removed(player);
            h.assertTrue(ItemStack.matches(PrivateBankStorage.open(player).getItem(57), stack),
                    "Reopening preserves the destination page");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void halfStacksSwapAndMergeAtTheBankLimit(final GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        final PrivateBankMenu menu = menu(player, false);
        final Container bank = menu.getSlot(0).container;

        bank.setItem(0, new ItemStack(Items.COBBLESTONE, 65));
        // Button 1 is a half pickup: from 65 the cursor takes 33 and 32 stay in the slot.
        menu.clicked(0, 1, ClickType.PICKUP, player);
        h.assertValueEqual(menu.getCarried().getCount(), 33, "Odd stacks split with the larger half on the cursor");
        h.assertValueEqual(bank.getItem(0).getCount(), 32, "Half pickup retains the other half");

        // With 33 cobblestone on the cursor, clicking the sword slot exercises a swap between
        // different items rather than a merge.
        bank.setItem(1, sword(BankContainer.STACK_LIMIT));
        menu.clicked(1, 0, ClickType.PICKUP, player);
        h.assertTrue(ItemStack.matches(menu.getCarried(), sword(BankContainer.STACK_LIMIT)),
                "Occupied bank slots swap full equipment stacks");
        h.assertTrue(ItemStack.matches(bank.getItem(1), new ItemStack(Items.COBBLESTONE, 33)),
                "Swap deposits the carried stack");

        // Deposits the full-cap sword into empty slot 2, then half-picks it; 999,000 / 2 leaves
        // 499,500 on the cursor despite the sword's vanilla limit of one.
        menu.clicked(2, 0, ClickType.PICKUP, player);
        menu.clicked(2, 1, ClickType.PICKUP, player);
        h.assertValueEqual(menu.getCarried().getCount(), BankContainer.STACK_LIMIT / 2,
                "Equipment half pickup ignores inventory stack size");
        // Returns the half to slot 2 so the cursor is clear before the merge check.
        menu.clicked(2, 0, ClickType.PICKUP, player);

        bank.setItem(3, sword(BankContainer.STACK_LIMIT - 10));
        bank.setItem(4, sword(65));
        // Merge arithmetic: slot 3 has room for 10, so of the 65 carried swords 10 merge and 55
        // stay on the cursor.
        menu.clicked(4, 0, ClickType.PICKUP, player);
        menu.clicked(3, 0, ClickType.PICKUP, player);
        h.assertValueEqual(bank.getItem(3).getCount(), BankContainer.STACK_LIMIT,
                "Matching bank merge stops at the bank cap");
        h.assertTrue(ItemStack.matches(menu.getCarried(), sword(55)),
                "Merge overflow remains intact on the cursor");
        // Slot 4 was emptied by the pickup, so a right-click there deposits exactly one sword and
        // leaves 54.
        menu.clicked(4, 1, ClickType.PICKUP, player);
        h.assertTrue(ItemStack.matches(bank.getItem(4), sword(1)),
                "Right-click deposits one item without changing components");
        h.assertValueEqual(menu.getCarried().getCount(), 54, "Right-click deposit preserves the remainder");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void inventoryPlacementAndDraggingKeepOrdinaryStackLimits(final GameTestHelper h) {
        // Each stack is larger than two vanilla stacks of its item, so placing into the inventory
        // must stop at getMaxStackSize each time.
        for (ItemStack stack : new ItemStack[] {
                new ItemStack(Items.COBBLESTONE, 1_000),
                new ItemStack(Items.EGG, 1_000),
                sword(65),
        }) {
            final TestPlayer player = new TestPlayer(h.getLevel());
            final PrivateBankMenu menu = menu(player, false);
            final int limit = stack.getMaxStackSize();
            menu.getSlot(0).container.setItem(0, stack.copy());
            menu.clicked(0, 0, ClickType.PICKUP, player);

            final int firstInventorySlot = 54;
            // Right-click first places one item, then the left-click on the same slot tops it up
            // to the limit.
            menu.clicked(firstInventorySlot, 1, ClickType.PICKUP, player);
            h.assertTrue(ItemStack.matches(player.getInventory().getItem(9), stack.copyWithCount(1)),
                    "Right-click places one inventory item");
            menu.clicked(firstInventorySlot, 0, ClickType.PICKUP, player);
            menu.clicked(firstInventorySlot + 1, 0, ClickType.PICKUP, player);
            h.assertValueEqual(player.getInventory().getItem(9).getCount(), limit,
                    "Inventory merge stops at its item limit");
            h.assertValueEqual(player.getInventory().getItem(10).getCount(), limit,
                    "Empty inventory slot receives one legal stack");
            // For 1,000 cobblestone with limit 64 this is 872; for eggs (16) 968; for 65 swords
            // (1) 63.
            final int remaining = stack.getCount() - 2 * limit;
            h.assertValueEqual(menu.getCarried().getCount(), remaining,
                    "Inventory placement leaves excess on the cursor");

            // A different item in the target slot would normally swap with the cursor, but the
            // oversized cursor cannot fit there, so the diamond must stay.
            player.getInventory().setItem(11, new ItemStack(Items.DIAMOND));
            menu.clicked(firstInventorySlot + 2, 0, ClickType.PICKUP, player);
            h.assertTrue(player.getInventory().getItem(11).is(Items.DIAMOND),
                    "Mismatched inventory swap rejects an oversized cursor");
            h.assertValueEqual(menu.getCarried().getCount(), remaining,
                    "Rejected inventory swap preserves the cursor");

            // Vanilla drag encoding: -999 with button 0 starts an even-split drag, button 1 adds
            // each slot, and button 2 ends it; bank slot 3 is included to check it is refused.
            menu.clicked(-999, 0, ClickType.QUICK_CRAFT, player);
            menu.clicked(3, 1, ClickType.QUICK_CRAFT, player);
            // Menu slots 57 and 58 are inventory slots 12 and 13, each expected to receive one
            // full vanilla stack.
            menu.clicked(firstInventorySlot + 3, 1, ClickType.QUICK_CRAFT, player);
            menu.clicked(firstInventorySlot + 4, 1, ClickType.QUICK_CRAFT, player);
            menu.clicked(-999, 2, ClickType.QUICK_CRAFT, player);
            h.assertTrue(menu.getSlot(3).getItem().isEmpty(),
                    "Dragging cannot insert into bank slots");
            h.assertValueEqual(player.getInventory().getItem(12).getCount(), limit,
                    "Dragging obeys the inventory limit");
            h.assertValueEqual(player.getInventory().getItem(13).getCount(), limit,
                    "Dragging fills another legal inventory stack");
            h.assertValueEqual(menu.getCarried().getCount(), remaining - 2 * limit,
                    "Dragging conserves the rest of the bank cursor");
        }
        h.succeed();
    }

    /** An oversized ring cursor must not take a tablet's recharge. A single ring still receives
     *  its component override and consumes exactly one tablet. */
    @GameTest(template = "pvm_empty")
    public static void bulkRingCursorCannotRechargeEveryRingWithOneTablet(final GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        final PrivateBankMenu menu = menu(player, false);
        // Damage 20 gives the ring something to recharge, and the count of 65 makes the cursor
        // oversized.
        final ItemStack rings = new ItemStack((ItemLike) OsrsGeneratedContent.RING_OF_SHADOWS.get(), 65);
        rings.setDamageValue(20);
        menu.getSlot(0).container.setItem(0, rings.copy());
        player.getInventory().setItem(9, new ItemStack((ItemLike) OsrsGeneratedContent.FROZEN_TABLET.get()));

        menu.clicked(0, 0, ClickType.PICKUP, player);
        // Right-click on menu slot 54 targets the tablet in inventory slot 9; with 65 rings
        // carried the interaction must leave both untouched.
        menu.clicked(54, 1, ClickType.PICKUP, player);
        h.assertTrue(ItemStack.matches(menu.getCarried(), rings),
                "An oversized ring cursor cannot apply an inventory item's component override");
        h.assertValueEqual(player.getInventory().getItem(9).getCount(), 1,
                "Rejected bulk interaction preserves the tablet");

        // Puts the 65 rings back in slot 0 so setCarried below does not overwrite a live cursor.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        menu.setCarried(rings.copyWithCount(1));
        menu.clicked(54, 1, ClickType.PICKUP, player);
        // A single-ring cursor is allowed to interact with the tablet; the test expects damage to
        // fall from 20 to 10 and the tablet to be used up.
        h.assertValueEqual(menu.getCarried().getDamageValue(), 10,
                "An ordinary single ring still recharges");
        h.assertTrue(player.getInventory().getItem(9).isEmpty(),
                "Ordinary ring recharge consumes its tablet");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void outsideClicksDropOnlyLegalStacks(final GameTestHelper h) {
        for (ItemStack prototype : new ItemStack[] {
                new ItemStack(Items.COBBLESTONE),
                new ItemStack(Items.EGG),
                sword(1),
        }) {
            final TestPlayer player = new TestPlayer(h.getLevel());
            final PrivateBankMenu menu = menu(player, false);
            final int limit = prototype.getMaxStackSize();
            // Two full vanilla stacks plus three, e.g. 131 cobblestone, so one outside click
            // cannot drop the whole cursor.
            final ItemStack stack = prototype.copyWithCount(2 * limit + 3);
            menu.getSlot(0).container.setItem(0, stack);
            menu.clicked(0, 0, ClickType.PICKUP, player);

            // Slot -999 is the vanilla id for a click outside the window; left-click is expected
            // to drop one vanilla stack, leaving 67 cobblestone.
            menu.clicked(-999, 0, ClickType.PICKUP, player);
            h.assertTrue(ItemStack.matches(player.drops.get(0), prototype.copyWithCount(limit)),
                    "Outside left-click drops one legal item stack");
            h.assertValueEqual(menu.getCarried().getCount(), limit + 3,
                    "Outside left-click retains the remaining bulk count");
            // Right-click outside drops a single item, leaving limit + 2, e.g. 66 cobblestone.
            menu.clicked(-999, 1, ClickType.PICKUP, player);
            h.assertTrue(ItemStack.matches(player.drops.get(1), prototype.copyWithCount(1)),
                    "Outside right-click drops one item");
            h.assertValueEqual(menu.getCarried().getCount(), limit + 2,
                    "Outside right-click conserves the remainder");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void closingRestoresOriginalBankSlotAfterPageChangesAndSearch(final GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        final PrivateBankMenu menu = menu(player, false);
        final Container bank = menu.getSlot(0).container;

        bank.setItem(0, new ItemStack(Items.COBBLESTONE, 1));
        // Two button presses move to the third page, starting at bank slot 108, so menu slot 2
        // picks up bank slot 110.
        bank.setItem(110, new ItemStack(Items.COBBLESTONE, BankContainer.STACK_LIMIT));
        menu.clickMenuButton(player, 3);
        menu.clickMenuButton(player, 3);
        menu.clicked(2, 0, ClickType.PICKUP, player);
        // Changes page again while carrying, so the source slot is no longer on screen when the
        // menu is closed.
        menu.clickMenuButton(player, 3);
        // Logout is expected to close the open bank menu itself, which must restore the cursor
        // before the player's data is saved.
        CoinEconomyEvents.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "Logout closes the bank before player data is saved");
        h.assertValueEqual(bank.getItem(110).getCount(), BankContainer.STACK_LIMIT,
                "Closing after a page change restores the original actual bank slot");
        // Slot 0 holds a matching single cobblestone that would take the items first if
        // restoration merged into the earliest match instead of the source slot.
        h.assertValueEqual(bank.getItem(0).getCount(), 1,
                "Original slot is preferred over an earlier matching stack");
        h.assertTrue(menu.getCarried().isEmpty(), "Closing clears the restored cursor");
        h.assertValueEqual(player.getInventory().countItem(Items.COBBLESTONE), 0,
                "Closing bulk movement keeps items banked");
        h.assertValueEqual(PrivateBankStorage.open(player).getItem(110).getCount(), BankContainer.STACK_LIMIT,
                "Restoration is persisted");

        final TestPlayer searchingPlayer = new TestPlayer(h.getLevel());
        final PrivateBankMenu searchMenu = menu(searchingPlayer, false);
        final Container searchBank = searchMenu.getSlot(0).container;
        searchBank.setItem(70, new ItemStack(Items.EGG, 65));
        // Searching for "egg" shows bank slot 70 as result slot 0; slot 1 is empty, so the second
        // click tests that result slots refuse a deposit.
        searchMenu.handleAction(searchingPlayer, "search", "egg", 0);
        searchMenu.clicked(0, 0, ClickType.PICKUP, searchingPlayer);
        searchMenu.clicked(1, 0, ClickType.PICKUP, searchingPlayer);
        h.assertValueEqual(searchMenu.getCarried().getCount(), 65,
                "Search result slots still reject ordinary cursor deposits");
        // Result slot 0 is now empty, so only a remembered source slot lets the 65 eggs return to
        // bank slot 70.
        searchMenu.removed(searchingPlayer);
        h.assertValueEqual(PrivateBankStorage.open(searchingPlayer).getItem(70).getCount(), 65,
                "Closing a search restores the actual source slot even when results are now empty");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void closingUsesOtherUnlockedBankSpaceWhenSourceWasFilled(final GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        final PrivateBankMenu menu = menu(player, false);
        final Container bank = menu.getSlot(0).container;
        bank.setItem(0, sword(65));
        // The sword is picked up first, then every unlocked slot including slot 0 is filled, so
        // restoration cannot use the source slot.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        for (int i = 0; i < menu.unlockedPages() * 54; i++) {
            bank.setItem(i, new ItemStack(Items.STONE, BankContainer.STACK_LIMIT));
        }
        // Slot 60 on the second page has room for 10 swords and slot 2 is the only empty unlocked
        // slot, so 65 should split into 10 merged and 55 placed.
        bank.setItem(60, sword(BankContainer.STACK_LIMIT - 10));
        bank.setItem(2, ItemStack.EMPTY);

        menu.removed(player);
        h.assertValueEqual(bank.getItem(60).getCount(), BankContainer.STACK_LIMIT,
                "Close restoration merges into another page before using empty space");
        h.assertTrue(ItemStack.matches(bank.getItem(2), sword(55)),
                "Close restoration banks overflow in another unlocked slot");
        h.assertTrue(bank.getItem(0).is(Items.STONE),
                "Close restoration never overwrites the replacement source item");
        h.assertTrue(player.drops.isEmpty(), "Available bank space avoids dropped items");
        h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND_SWORD), 0,
                "Recovered movement remains banked");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void closingFullBankPreservesHeldStackUntilReopened(final GameTestHelper h) {
        /* Covers both a plain close and a logout; after a logout the saved cursor must survive
         * copying the bank to a new player. */
        for (boolean disconnected : new boolean[] {false, true}) {
            final TestPlayer player = new TestPlayer(h.getLevel());
            final PrivateBankMenu menu = menu(player, false);
            final Container bank = menu.getSlot(0).container;
            bank.setItem(0, sword(BankContainer.STACK_LIMIT));
            menu.clicked(0, 0, ClickType.PICKUP, player);
            // Slot index unlockedSlots is the first locked slot; the container is larger than the
            // unlocked range, and the test later checks that slot stays empty.
            final int unlockedSlots = menu.unlockedPages() * 54;
            for (int i = 0; i < unlockedSlots; i++) {
                bank.setItem(i, new ItemStack(Items.STONE, BankContainer.STACK_LIMIT));
            }
            // Fills all 36 inventory slots with stone, then frees slot 9 below, so the inventory
            // has exactly one empty slot.
            for (int i = 0; i < 36; i++) {
                player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            }
            /* A single free inventory slot cannot take the oversized cursor, so closing must use
             * the no-drop fallback. */
            player.getInventory().setItem(9, ItemStack.EMPTY);

            // Flips TestPlayer.hasDisconnected so the logout branch behaves like a real
            // disconnect.
            player.disconnected = disconnected;
            if (disconnected) {
                CoinEconomyEvents.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
                h.assertTrue(player.containerMenu == player.inventoryMenu,
                        "Logout resolves outstanding bank movement before player save");
            } else {
                menu.removed(player);
            }

            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND_SWORD), 0,
                    "A full bank preserves outstanding bulk movement outside the inventory");
            h.assertTrue(player.drops.isEmpty(), "A full bank never spills hundreds of thousands of equipment drops");
            h.assertTrue(bank.getItem(unlockedSlots).isEmpty(),
                    "Close fallback never banks into a locked page");
            h.assertTrue(menu.getCarried().isEmpty(), "Close fallback leaves no duplicate cursor stack");
            // After a logout the bank is copied to a fresh player to check that the saved cursor
            // travels with the storage copy.
            final TestPlayer restoredPlayer = disconnected ? new TestPlayer(h.getLevel()) : player;
            if (disconnected) {
                PrivateBankStorage.copy(player, restoredPlayer);
            }
            // Opening a new menu is expected to put the saved cursor back on the cursor with all
            // its components.
            final PrivateBankMenu reopened = menu(restoredPlayer, false);
            h.assertTrue(ItemStack.matches(reopened.getCarried(), sword(BankContainer.STACK_LIMIT)),
                    "Reopening recovers the full saved cursor with its components, including after player cloning");
            // takeHeldStack returning empty here proves opening the menu already claimed the saved
            // stack, so it cannot be recovered twice.
            h.assertTrue(PrivateBankStorage.takeHeldStack(restoredPlayer).isEmpty(),
                    "Reopening claims the saved cursor exactly once");
            // Frees bank slot 2 so the recovered 999,000 swords have somewhere to go.
            reopened.getSlot(0).container.setItem(2, ItemStack.EMPTY);
            reopened.clicked(2, 0, ClickType.PICKUP, restoredPlayer);
            h.assertTrue(ItemStack.matches(reopened.getSlot(2).getItem(), sword(BankContainer.STACK_LIMIT)),
                    "Recovered cursor can finish moving into newly available bank space");
            h.assertTrue(reopened.getCarried().isEmpty(), "Finishing recovered movement consumes the cursor");
        }

        /* A normally restorable stack must not be retained as recovered state. */
        final TestPlayer normalPlayer = new TestPlayer(h.getLevel());
        final PrivateBankMenu normalMenu = menu(normalPlayer, false);
        // 64 cobblestone is one legal vanilla stack, so closing takes the ordinary
        // return-to-inventory path instead of rebanking or saving the cursor.
        normalMenu.getSlot(0).container.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        normalMenu.clicked(0, 0, ClickType.PICKUP, normalPlayer);
        normalMenu.removed(normalPlayer);
        h.assertValueEqual(normalPlayer.getInventory().countItem(Items.COBBLESTONE), 64,
                "An ordinary cursor still returns to inventory on close");
        h.assertTrue(normalMenu.getSlot(0).getItem().isEmpty(),
                "Normal close does not rebank a legal inventory stack");
        h.succeed();
    }

    /**
     * Damage 17 and a custom name give the sword components that ItemStack.matches compares, so
     * any component loss during a move fails the asserts.
     */
    private static ItemStack sword(final int count) {
        final ItemStack stack = new ItemStack(Items.DIAMOND_SWORD, count);
        stack.setDamageValue(17);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Bank movement sword"));
        return stack;
    }

    /**
     * Container id 7 is arbitrary; assigning containerMenu lets closing on logout, and the payload
     * handler's menu check, find this menu.
     */
    private static PrivateBankMenu menu(final TestPlayer player, final boolean group) {
        final PrivateBankMenu menu = new PrivateBankMenu(7, player.getInventory(), player, group);
        player.containerMenu = menu;
        return menu;
    }

    /**
     * A fake survival-mode player whose disconnect flag the tests can set and which records every
     * drop instead of relying on world entities.
     */
    private static final class TestPlayer extends FakePlayer {
        final List<ItemStack> drops = new ArrayList<>();
        boolean disconnected;

        TestPlayer(final ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "BankMovement"));
            setGameMode(GameType.SURVIVAL);
        }

        @Override
        public boolean hasDisconnected() {
            return disconnected;
        }

        /**
         * Records a copy so later changes to the stack cannot alter the recorded drop; the
         * returned ItemEntity is never added to the level.
         */
        @Override
        public ItemEntity drop(final ItemStack stack, final boolean random) {
            if (stack.isEmpty()) {
                return null;
            }
            drops.add(stack.copy());
            return new ItemEntity(level(), getX(), getY(), getZ(), stack);
        }
    }
}
