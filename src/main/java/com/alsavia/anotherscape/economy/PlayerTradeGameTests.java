/*
 * Game tests for two-player trading. Each test calls open to build a fresh trade between two fake
 * players standing in the spawn hub, and seeds their carried and banked GP through CoinPouchData.
 * It then drives the one shared PlayerTradeSession through coin offers, item slots and menu button
 * clicks. Afterwards it asserts balances, inventories, readiness flags and whether both trade
 * registrations were removed. The Trade record carries both players, their menus and the session.
 * Closing it disconnects both players, so every try-with-resources block tears the trade down even
 * when an assertion throws midway.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The holder value is the namespace for these tests; PrefixGameTestTemplate(false) makes the
 * framework look up "pvm_empty" as written, without prefixing the class name.
 */
@GameTestHolder("anotherscape_player_trade")
@PrefixGameTestTemplate(false)
public final class PlayerTradeGameTests {

    @GameTest(template = "pvm_empty")
    public static void gpOnlyTradeWaitsForBothPlayersAndPreservesBankedCoins(GameTestHelper helper) {
        // The trade itself runs in the spawn-hub level that open looks up, not in the test
        // template's structure; the template only gives the framework a test to schedule.
        try (Trade trade = open(helper)) {
            // Adding 1500 and then depositing 500 leaves 1000 carried and 500 banked; the second
            // player ends up with 100 carried and 200 banked.
            CoinPouchData.addCarried(trade.first, 1_500L);
            CoinPouchData.deposit(trade.first, 500L);
            CoinPouchData.addCarried(trade.second, 300L);
            CoinPouchData.deposit(trade.second, 200L);

            helper.assertTrue(
                    trade.session.setCoinOffer(trade.first, 250L),
                    "Carried GP can be offered without items");
            // Offering 250 only records an amount, so the carried balances stay at 1000 and 100
            // until both players confirm.
            assertBalances(helper, trade, 1_000L, 100L);

            trade.confirmFirst();
            assertBalances(helper, trade, 1_000L, 100L);
            helper.assertTrue(
                    PlayerTradeSession.isTrading(trade.first),
                    "One confirmation cannot transfer GP");

            trade.confirmSecond();
            // After both confirmations the first player has 1000 - 250 = 750 carried and the
            // second has 100 + 250 = 350, with neither bank touched.
            assertBalances(helper, trade, 750L, 350L);
            helper.assertValueEqual(
                    CoinPouchData.banked(trade.first),
                    500L,
                    "Sender bank is untouched");
            helper.assertValueEqual(
                    CoinPouchData.banked(trade.second),
                    200L,
                    "Recipient bank is untouched");
            assertClosed(helper, trade);

            // Confirming again after completion must not move GP a second time, and the offer edit
            // that follows must return false.
            trade.confirmFirst();
            trade.confirmSecond();
            helper.assertFalse(
                    trade.session.setCoinOffer(trade.first, 1L),
                    "A closed trade rejects stale GP changes");
            assertBalances(helper, trade, 750L, 350L);
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void gpAndItemsExchangeTogetherInBothDirections(GameTestHelper helper) {
        try (Trade trade = open(helper)) {
            CoinPouchData.addCarried(trade.first, 1_000L);
            CoinPouchData.addCarried(trade.second, 500L);
            // Item offers are written straight into each player's offer container, so no items are
            // taken out of player inventories here.
            trade.session.localOffer(trade.first).setItem(0, new ItemStack(Items.DIAMOND, 3));
            trade.session.localOffer(trade.second).setItem(0, new ItemStack(Items.EMERALD, 7));

            helper.assertTrue(
                    trade.session.setCoinOffer(trade.first, 400L),
                    "First player's GP offer accepted");
            helper.assertTrue(
                    trade.session.setCoinOffer(trade.second, 75L),
                    "Second player's GP offer accepted");
            trade.confirmFirst();
            helper.assertValueEqual(
                    trade.second.getInventory().countItem(Items.DIAMOND),
                    0,
                    "Items wait for confirmation");
            trade.confirmSecond();

            // Worked totals: the first player has 1000 - 400 + 75 = 675 and the second has 500 -
            // 75 + 400 = 825.
            assertBalances(helper, trade, 675L, 825L);
            helper.assertValueEqual(
                    trade.first.getInventory().countItem(Items.EMERALD),
                    7,
                    "First receives the exact item offer");
            helper.assertValueEqual(
                    trade.second.getInventory().countItem(Items.DIAMOND),
                    3,
                    "Second receives the exact item offer");
            helper.assertTrue(
                    trade.session.localOffer(trade.first).isEmpty(),
                    "Completed first item offer is cleared");
            helper.assertTrue(
                    trade.session.localOffer(trade.second).isEmpty(),
                    "Completed second item offer is cleared");
            assertClosed(helper, trade);
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void invalidOffersCannotSpendBankedCoinsOrReplaceTheCurrentOffer(GameTestHelper helper) {
        try (Trade trade = open(helper)) {
            // Depositing 1000 of the 1100 leaves exactly 100 carried, so 101 is unaffordable even
            // though the bank could cover it.
            CoinPouchData.addCarried(trade.first, 1_100L);
            CoinPouchData.deposit(trade.first, 1_000L);
            helper.assertTrue(
                    trade.session.setCoinOffer(trade.first, 40L),
                    "Valid starting offer accepted");

            // The rejected values are negative numbers, one over the carried balance, and the
            // extreme long values. After each one the 40 offer must stay in place and no coins may
            // move.
            for (long invalid : new long[] {-1L, Long.MIN_VALUE, 101L, Long.MAX_VALUE}) {
                helper.assertFalse(
                        trade.session.setCoinOffer(trade.first, invalid),
                        "Invalid or unaffordable GP rejected");
                helper.assertValueEqual(
                        trade.session.localCoins(trade.first),
                        40L,
                        "Invalid update preserves the offer");
                assertBalances(helper, trade, 100L, 0L);
            }

            // An offer equal to the whole carried balance (100) is the inclusive upper bound and
            // is accepted.
            helper.assertTrue(
                    trade.session.setCoinOffer(trade.first, 100L),
                    "Exact carried balance can be offered");
            helper.assertTrue(
                    trade.session.setCoinOffer(trade.first, 0L),
                    "Zero clears a GP offer");
            // otherCoins, read from the second player's side, shows the first player's offer; this
            // checks that clearing propagates to the partner's view.
            helper.assertValueEqual(
                    trade.session.otherCoins(trade.second),
                    0L,
                    "Cleared amount reaches the other player's view");
            helper.assertValueEqual(
                    CoinPouchData.banked(trade.first),
                    1_000L,
                    "Offers never draw from banked GP");
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void changingOrClearingGpRequiresFreshConfirmationFromBothPlayers(GameTestHelper helper) {
        try (Trade trade = open(helper)) {
            CoinPouchData.addCarried(trade.first, 100L);

            // Each offer change below has to reset both players' readiness, even when only one of
            // them had confirmed.
            trade.session.setCoinOffer(trade.first, 50L);
            trade.confirmFirst();
            helper.assertTrue(trade.firstMenu.localAccepted(), "First player is ready");
            helper.assertTrue(trade.secondMenu.otherAccepted(), "Other player sees readiness");
            // Lowering the offer from 50 to 25 after the first confirmation clears both the local
            // and the other accepted flags.
            trade.session.setCoinOffer(trade.first, 25L);
            assertUnconfirmed(helper, trade);

            trade.confirmSecond();
            helper.assertTrue(trade.secondMenu.localAccepted(), "Second player is ready");
            // Clearing the offer to 0 also counts as a change and drops the second player's fresh
            // confirmation.
            trade.session.setCoinOffer(trade.first, 0L);
            assertUnconfirmed(helper, trade);

            trade.session.setCoinOffer(trade.first, 10L);
            trade.confirmFirst();
            // An item edit by the partner resets readiness the same way a GP edit does, and no GP
            // moves because no trade completed.
            trade.session.localOffer(trade.second).setItem(0, new ItemStack(Items.DIAMOND));
            assertUnconfirmed(helper, trade);
            assertBalances(helper, trade, 100L, 0L);
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void cancellationClosingAndDisconnectReturnItemsWithoutMovingGp(GameTestHelper helper) {
        // The loop uses a fresh trade for each way of ending early: 0 clicks button 1 on the menu,
        // 1 closes the second player's container, and 2 marks that player offline and then
        // disconnects them.
        for (int reason = 0; reason < 3; reason++) {
            try (Trade trade = open(helper)) {
                CoinPouchData.addCarried(trade.first, 100L);
                CoinPouchData.addCarried(trade.second, 200L);
                trade.session.setCoinOffer(trade.first, 80L);
                trade.session.setCoinOffer(trade.second, 130L);
                trade.session.localOffer(trade.first).setItem(0, new ItemStack(Items.DIAMOND, 3));
                trade.session.localOffer(trade.second).setItem(0, new ItemStack(Items.EMERALD, 7));
                trade.confirmFirst();

                if (reason == 0) {
                    trade.secondMenu.clickMenuButton(trade.second, 1);
                } else if (reason == 1) {
                    trade.second.closeContainer();
                } else {
                    // Setting offline first makes hasDisconnected report true while the session
                    // handles the disconnect.
                    trade.second.offline = true;
                    PlayerTradeSession.disconnect(trade.second);
                }
                // Disconnecting and removing menus again after the trade has already ended must
                // not hand back offered items a second time; the exact counts of 3 and 7 below
                // check this.
                PlayerTradeSession.disconnect(trade.first);
                trade.firstMenu.removed(trade.first);
                trade.secondMenu.removed(trade.second);

                // Offered GP was never deducted, so both players keep their seeded 100 and 200.
                assertBalances(helper, trade, 100L, 200L);
                helper.assertValueEqual(
                        trade.first.getInventory().countItem(Items.DIAMOND),
                        3,
                        "First player's items return once");
                helper.assertValueEqual(
                        trade.second.getInventory().countItem(Items.EMERALD),
                        7,
                        "Second player's items return once");
                helper.assertValueEqual(
                        trade.first.getInventory().countItem(Items.EMERALD),
                        0,
                        "Cancellation exchanges no items");
                assertClosed(helper, trade);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void spendingOfferedGpBeforeFinalConfirmationCannotPartiallyCompleteTrade(
            GameTestHelper helper) {
        // Each pass spends 90 carried GP from one player after the first confirmation, so that
        // player can no longer cover their offer: 100 - 90 = 10 is below 80, and 200 - 90 = 110 is
        // below 130.
        for (boolean firstSpends : new boolean[] {true, false}) {
            try (Trade trade = open(helper)) {
                CoinPouchData.addCarried(trade.first, 100L);
                CoinPouchData.addCarried(trade.second, 200L);
                trade.session.setCoinOffer(trade.first, 80L);
                trade.session.setCoinOffer(trade.second, 130L);
                trade.session.localOffer(trade.first).setItem(0, new ItemStack(Items.DIAMOND, 3));
                trade.session.localOffer(trade.second).setItem(0, new ItemStack(Items.EMERALD, 7));
                trade.confirmFirst();

                helper.assertTrue(
                        CoinPouchData.spendCarried(firstSpends ? trade.first : trade.second, 90L),
                        "Simulated purchase uses carried coins while trade is open");
                trade.confirmSecond();

                // Only the simulated purchase moves coins. The spender keeps the remainder, and
                // the partner is unchanged because the final confirmation fails as a whole.
                assertBalances(
                        helper,
                        trade,
                        firstSpends ? 10L : 100L,
                        firstSpends ? 200L : 110L);
                // A trade that fails validation stays open with both confirmations cleared and
                // both item offers still in their slots, so players can edit and retry.
                assertUnconfirmed(helper, trade);
                helper.assertValueEqual(
                        trade.session.localOffer(trade.first).getItem(0).getCount(),
                        3,
                        "Failed GP validation preserves the first item offer");
                helper.assertValueEqual(
                        trade.session.localOffer(trade.second).getItem(0).getCount(),
                        7,
                        "Failed GP validation preserves the second item offer");
                helper.assertValueEqual(
                        trade.first.getInventory().countItem(Items.EMERALD),
                        0,
                        "No partial item exchange");
                helper.assertTrue(
                        PlayerTradeSession.isTrading(trade.first),
                        "Rejected trade remains editable");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void receivingPouchOverflowRejectsTheEntireTrade(GameTestHelper helper) {
        try (Trade trade = open(helper)) {
            CoinPouchData.addCarried(trade.first, 10L);
            // The second pouch sits 5 below Long.MAX_VALUE, so receiving 6 would overflow and the
            // whole trade, including the diamond, is rejected.
            CoinPouchData.addCarried(trade.second, Long.MAX_VALUE - 5L);
            trade.session.setCoinOffer(trade.first, 6L);
            trade.session.localOffer(trade.first).setItem(0, new ItemStack(Items.DIAMOND));

            trade.confirmFirst();
            trade.confirmSecond();

            assertBalances(helper, trade, 10L, Long.MAX_VALUE - 5L);
            assertUnconfirmed(helper, trade);
            helper.assertTrue(
                    trade.session.localOffer(trade.first).getItem(0).is(Items.DIAMOND),
                    "Overflow leaves item offer intact");

            // Lowering the offer to exactly 5 fills the pouch to Long.MAX_VALUE, and the first
            // player keeps 10 - 5 = 5.
            trade.session.setCoinOffer(trade.first, 5L);
            trade.confirmFirst();
            trade.confirmSecond();

            assertBalances(helper, trade, 5L, Long.MAX_VALUE);
            helper.assertValueEqual(
                    trade.second.getInventory().countItem(Items.DIAMOND),
                    1,
                    "Exact pouch capacity completes with the item");
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void twoWayGpOffersReleasePouchCapacityBeforeIncomingCoins(GameTestHelper helper) {
        try (Trade trade = open(helper)) {
            // Both pouches are full and both players offer everything. The trade can only succeed
            // if outgoing GP is subtracted before incoming GP is added, and each player ends back
            // at Long.MAX_VALUE.
            CoinPouchData.addCarried(trade.first, Long.MAX_VALUE);
            CoinPouchData.addCarried(trade.second, Long.MAX_VALUE);
            helper.assertTrue(
                    trade.session.setCoinOffer(trade.first, Long.MAX_VALUE),
                    "Full long range can be offered");
            helper.assertTrue(
                    trade.session.setCoinOffer(trade.second, Long.MAX_VALUE),
                    "Both players can offer full pouches");

            trade.confirmFirst();
            trade.confirmSecond();
            assertBalances(helper, trade, Long.MAX_VALUE, Long.MAX_VALUE);
            assertClosed(helper, trade);
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void fullItemInventoryPreventsGpAndItemTransferTogether(GameTestHelper helper) {
        try (Trade trade = open(helper)) {
            CoinPouchData.addCarried(trade.first, 100L);
            CoinPouchData.addCarried(trade.second, 200L);
            trade.session.setCoinOffer(trade.first, 80L);
            trade.session.setCoinOffer(trade.second, 130L);
            trade.session.localOffer(trade.first).setItem(0, new ItemStack(Items.DIAMOND));
            // Filling the 36 main inventory slots with full dirt stacks leaves the second player
            // no room for the diamond.
            for (int slot = 0; slot < 36; slot++) {
                trade.second.getInventory().setItem(slot, new ItemStack(Items.DIRT, 64));
            }

            trade.confirmFirst();
            trade.confirmSecond();

            // Because the item transfer cannot fit, the GP transfer in both directions is also
            // refused and both balances keep their seeded values.
            assertBalances(helper, trade, 100L, 200L);
            assertUnconfirmed(helper, trade);
            helper.assertTrue(
                    trade.session.localOffer(trade.first).getItem(0).is(Items.DIAMOND),
                    "Full inventory cannot consume items");
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void gpMenuSynchronizationPreservesAll64BitsInBothViews(GameTestHelper helper) {
        try (Trade trade = open(helper)) {
            CoinPouchData.addCarried(trade.first, Long.MAX_VALUE);
            // The second pouch gets a different large balance, so a mix-up between the two
            // players' carried fields would be visible.
            CoinPouchData.addCarried(trade.second, 1_311_862_290_986_237_660L);
            // The client mirrors only receive data-slot updates made after their listeners are
            // attached, which is why they are created before any offer changes.
            PlayerTradeMenu firstClient = clientMirror(trade.firstMenu, trade.first);
            PlayerTradeMenu secondClient = clientMirror(trade.secondMenu, trade.second);

            // These offers set the top bit of 16-bit and 32-bit chunks, fill a whole 16-bit chunk,
            // and cross chunk boundaries. A sign-extension or truncation error in any part of the
            // menu data would change the mirrored value. The final 0 also checks that clearing is
            // reflected.
            for (long offer : new long[] {
                    0x0000_0000_0000_8000L,
                    0x0000_0000_0000_FFFFL,
                    0x0000_0000_0001_0000L,
                    0x0000_0000_8000_0000L,
                    0x1234_8000_FFFF_8000L,
                    Long.MAX_VALUE,
                    0L
            }) {
                helper.assertTrue(
                        trade.session.setCoinOffer(trade.first, offer),
                        "Large GP offer accepted");
                helper.assertValueEqual(
                        firstClient.localCoins(),
                        offer,
                        "Local client receives exact 64-bit GP");
                helper.assertValueEqual(
                        secondClient.otherCoins(),
                        offer,
                        "Other client receives exact 64-bit GP");
                helper.assertValueEqual(
                        firstClient.carriedCoins(),
                        Long.MAX_VALUE,
                        "Carried GP never truncates in the menu");
                helper.assertValueEqual(
                        secondClient.carriedCoins(),
                        1_311_862_290_986_237_660L,
                        "Second pouch uses its own full balance");
            }

            long secondOffer = 1_311_862_290_986_237_660L;
            // The second player's offer travels through the separate other-coins field to the
            // first client, so both directions of the 64-bit encoding are covered.
            trade.session.setCoinOffer(trade.second, secondOffer);
            helper.assertValueEqual(
                    firstClient.otherCoins(),
                    secondOffer,
                    "Other GP field also preserves mixed high bits");
            helper.assertValueEqual(
                    secondClient.localCoins(),
                    secondOffer,
                    "Second client owns its own offer");
            trade.confirmFirst();
            helper.assertTrue(
                    firstClient.localAccepted() && secondClient.otherAccepted(),
                    "Readiness shares the synchronized menu");
            // A GP edit by the second player must clear the first player's readiness in both
            // mirrored views.
            trade.session.setCoinOffer(trade.second, 0L);
            helper.assertFalse(
                    firstClient.localAccepted() || secondClient.otherAccepted(),
                    "GP edits synchronize readiness reset");
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void coinOfferPacketsAreBoundToTheSenderAndCurrentContainer(GameTestHelper helper) {
        try (Trade trade = open(helper)) {
            // 5_000_000_000 and the 4_000_000_000 offer are both above the signed 32-bit maximum,
            // so the codec and handler must carry full longs.
            CoinPouchData.addCarried(trade.first, 5_000_000_000L);
            PlayerTradeMenu client = clientMirror(trade.firstMenu, trade.first);
            // The revision is the client's acknowledgement counter. Each request the server
            // handles for this container and sender raises it by one, whether the request is
            // accepted or rejected.
            int revision = client.coinOfferRevision();
            IPayloadContext firstContext = playerContext(trade.first);
            SetPlayerTradeCoinsPayload valid =
                    new SetPlayerTradeCoinsPayload(trade.firstMenu.containerId, 4_000_000_000L);

            // The buffer is released in finally so the pooled memory is freed even if decoding or
            // an assertion throws.
            var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
            try {
                SetPlayerTradeCoinsPayload.STREAM_CODEC.encode(buffer, valid);
                SetPlayerTradeCoinsPayload decoded =
                        SetPlayerTradeCoinsPayload.STREAM_CODEC.decode(buffer);
                helper.assertValueEqual(
                        decoded,
                        valid,
                        "Packet codec preserves GP beyond signed 32-bit range");
                // The handler takes its player from the context, so the payload can only name a
                // container id and an amount, never a target player.
                SetPlayerTradeCoinsPayload.handle(decoded, firstContext);
            } finally {
                buffer.release();
            }

            helper.assertValueEqual(
                    trade.session.localCoins(trade.first),
                    4_000_000_000L,
                    "Sender's authenticated offer updates");
            helper.assertValueEqual(
                    trade.session.localCoins(trade.second),
                    0L,
                    "Packet cannot modify the partner's offer");
            helper.assertValueEqual(
                    client.coinOfferRevision(),
                    revision + 1,
                    "Successful edit acknowledges the pending client");
            // Re-sending the same amount is still acknowledged (revision + 2), so a client waiting
            // on its request is released even when nothing changes.
            SetPlayerTradeCoinsPayload.handle(valid, firstContext);
            helper.assertValueEqual(
                    client.coinOfferRevision(),
                    revision + 2,
                    "Unchanged amount still acknowledges the request");
            // A payload aimed at containerId + 1 does not match the open menu, so it is ignored
            // and the revision stays at + 2.
            SetPlayerTradeCoinsPayload.handle(
                    new SetPlayerTradeCoinsPayload(trade.firstMenu.containerId + 1, 1L),
                    firstContext);
            helper.assertValueEqual(
                    client.coinOfferRevision(),
                    revision + 2,
                    "Wrong container cannot acknowledge this menu's request");
            // The negative amount and the amount 1 above the carried 5_000_000_000 are both
            // rejected, but each still raises the revision, to + 3 and then + 4.
            SetPlayerTradeCoinsPayload.handle(
                    new SetPlayerTradeCoinsPayload(trade.firstMenu.containerId, -1L),
                    firstContext);
            helper.assertValueEqual(
                    client.coinOfferRevision(),
                    revision + 3,
                    "Rejected negative offer releases the pending client");
            SetPlayerTradeCoinsPayload.handle(
                    new SetPlayerTradeCoinsPayload(trade.firstMenu.containerId, 5_000_000_001L),
                    firstContext);
            helper.assertValueEqual(
                    client.coinOfferRevision(),
                    revision + 4,
                    "Rejected unaffordable offer releases the pending client");
            helper.assertValueEqual(
                    trade.session.localCoins(trade.first),
                    4_000_000_000L,
                    "Wrong container and invalid amounts are rejected");
            helper.assertValueEqual(
                    client.localCoins(),
                    4_000_000_000L,
                    "Rejection preserves the client's authoritative offer");
            // Calling the first player's menu with the second player as the editor returns false
            // and does not touch the revision.
            helper.assertFalse(
                    trade.firstMenu.setCoinOffer(trade.second, 1L),
                    "Menu cannot edit the offer for another viewer");
            helper.assertValueEqual(
                    client.coinOfferRevision(),
                    revision + 4,
                    "Wrong viewer cannot mutate the acknowledgement");
            // The partner closing the container ends the trade, so the later resend finds no
            // matching open trade menu and the revision stays at + 4.
            trade.second.closeContainer();
            SetPlayerTradeCoinsPayload.handle(valid, firstContext);
            helper.assertValueEqual(
                    client.coinOfferRevision(),
                    revision + 4,
                    "Closed menu cannot acknowledge a stale packet");
            // No offer completed, so the first player still carries the full 5_000_000_000 and the
            // second carries nothing.
            assertBalances(helper, trade, 5_000_000_000L, 0L);
            assertClosed(helper, trade);
        }
        helper.succeed();
    }

    /**
     * Builds a client-side copy of a server trade menu that shares its container id. Server
     * data-slot changes are pushed into it, so the coin and readiness getters can be read as a
     * client would see them.
     */
    private static PlayerTradeMenu clientMirror(
            PlayerTradeMenu serverMenu, TestPlayer player) {
        PlayerTradeMenu client =
                new PlayerTradeMenu(serverMenu.containerId, player.getInventory());
        // Slot changes are ignored because the tests read only the data-backed GP and readiness
        // values from the mirror.
        serverMenu.addSlotListener(new ContainerListener() {
            @Override
            public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
            }

            @Override
            public void dataChanged(AbstractContainerMenu menu, int index, int value) {
                // Each value is cut to a short, matching the 16-bit width of vanilla container
                // data packets, so the menu has to split longs across several slots for the mirror
                // to rebuild them.
                client.setData(index, (short) value);
            }
        });
        return client;
    }

    /**
     * Builds an IPayloadContext as a dynamic proxy that only answers player(). Any other call
     * throws, so a handler that needs more of the context fails the test loudly instead of
     * receiving a default value.
     */
    private static IPayloadContext playerContext(ServerPlayer player) {
        return (IPayloadContext) Proxy.newProxyInstance(
                IPayloadContext.class.getClassLoader(),
                new Class<?>[] {IPayloadContext.class},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("player")) {
                        return player;
                    }
                    throw new UnsupportedOperationException(
                            "Unexpected payload context call: " + method.getName());
                });
    }

    /**
     * Opens a trade in the spawn-hub level between two newly created players. It checks that both
     * stand inside the hub and both have a PlayerTradeMenu open, and that both menus point at the
     * same session object, before wrapping everything in a Trade.
     */
    private static Trade open(GameTestHelper helper) {
        ServerLevel level = helper.getLevel().getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
        helper.assertTrue(level != null, "World Spawn dimension is available");
        // The hub is started before the players are placed, because the isInsideSpawnHub checks
        // below depend on the hub's recorded origin.
        BlockPos origin = initializeSpawnHub(level.getServer());
        TestPlayer first = new TestPlayer(level, "TradeFirst", origin);
        TestPlayer second = new TestPlayer(level, "TradeSecond", origin);
        helper.assertTrue(
                WorldSpawnPvpProtection.isInsideSpawnHub(first),
                "First player is inside authoritative trade area");
        helper.assertTrue(
                WorldSpawnPvpProtection.isInsideSpawnHub(second),
                "Second player is inside authoritative trade area");
        PlayerTradeSession.open(first, second);
        helper.assertTrue(
                first.containerMenu instanceof PlayerTradeMenu,
                "First trade menu opens");
        helper.assertTrue(
                second.containerMenu instanceof PlayerTradeMenu,
                "Second trade menu opens");
        PlayerTradeMenu firstMenu = (PlayerTradeMenu) first.containerMenu;
        PlayerTradeMenu secondMenu = (PlayerTradeMenu) second.containerMenu;
        helper.assertTrue(
                firstMenu.session() == secondMenu.session(),
                "Both menus share one authoritative session");
        // The session is taken from the first menu; the identity check above guarantees it is also
        // the second menu's session.
        return new Trade(first, second, firstMenu, secondMenu, firstMenu.session());
    }

    /**
     * Uses reflection to call get, start and origin on the world's hub saved data, starting the
     * hub at HUB_ORIGIN and returning the origin it then reports. Any reflective failure becomes
     * an AssertionError so the test fails with a clear message.
     */
    private static BlockPos initializeSpawnHub(MinecraftServer server) {
        try {
            Class<?> savedData = Class.forName(
                    "com.alsavia.anotherscape.world.WorldSpawnHubSavedData");
            Method get = savedData.getDeclaredMethod("get", MinecraftServer.class);
            Method start = savedData.getDeclaredMethod("start", BlockPos.class);
            Method origin = savedData.getDeclaredMethod("origin");
            get.setAccessible(true);
            start.setAccessible(true);
            origin.setAccessible(true);
            Object data = get.invoke(null, server);
            start.invoke(data, SpawnHubDimension.HUB_ORIGIN);
            return (BlockPos) origin.invoke(data);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError("Cannot initialize the trade test area", exception);
        }
    }

    /**
     * Checks only carried GP; banked balances are asserted separately where a test cares about
     * them.
     */
    private static void assertBalances(
            GameTestHelper helper, Trade trade, long first, long second) {
        helper.assertValueEqual(
                CoinPouchData.carried(trade.first),
                first,
                "First player's carried GP is exact");
        helper.assertValueEqual(
                CoinPouchData.carried(trade.second),
                second,
                "Second player's carried GP is exact");
    }

    /**
     * Uses reflection to mark the player's UUID as a main account in the player identity saved
     * data, through the same get-then-invoke pattern as initializeSpawnHub. Failures become an
     * AssertionError.
     */
    private static void chooseMainAccount(ServerPlayer player) {
        try {
            Class<?> savedData = Class.forName(
                    "com.alsavia.anotherscape.player.PlayerIdentitySavedData");
            Method get = savedData.getDeclaredMethod("get", MinecraftServer.class);
            Method chooseMain =
                    savedData.getDeclaredMethod("chooseMainAccount", UUID.class);
            get.setAccessible(true);
            chooseMain.setAccessible(true);
            chooseMain.invoke(get.invoke(null, player.server), player.getUUID());
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError("Cannot set the trade test account mode", exception);
        }
    }

    /**
     * Checks that neither player's menu shows either side as accepted, so both views agree that
     * the trade needs two fresh confirmations.
     */
    private static void assertUnconfirmed(GameTestHelper helper, Trade trade) {
        helper.assertFalse(
                trade.firstMenu.localAccepted() || trade.firstMenu.otherAccepted(),
                "First view requires both confirmations");
        helper.assertFalse(
                trade.secondMenu.localAccepted() || trade.secondMenu.otherAccepted(),
                "Second view requires both confirmations");
    }

    /**
     * Checks that the trade has ended completely: neither player is still registered as trading,
     * and neither old menu passes stillValid for its own player.
     */
    private static void assertClosed(GameTestHelper helper, Trade trade) {
        helper.assertFalse(
                PlayerTradeSession.isTrading(trade.first)
                        || PlayerTradeSession.isTrading(trade.second),
                "Both active trade registrations are removed");
        helper.assertFalse(
                trade.firstMenu.stillValid(trade.first)
                        || trade.secondMenu.stillValid(trade.second),
                "Old menus cannot be reused");
    }

    /**
     * Groups the two players, their menus and the shared session for one test trade. Menu button 0
     * is the confirm action used by confirmFirst and confirmSecond.
     */
    private record Trade(
            TestPlayer first,
            TestPlayer second,
            PlayerTradeMenu firstMenu,
            PlayerTradeMenu secondMenu,
            PlayerTradeSession session) implements AutoCloseable {

        void confirmFirst() {
            firstMenu.clickMenuButton(first, 0);
        }

        void confirmSecond() {
            secondMenu.clickMenuButton(second, 0);
        }

        /**
         * Disconnects both players on close so that an assertion failure inside a try block still
         * clears the session registrations before the next trade opens.
         */
        @Override
        public void close() {
            PlayerTradeSession.disconnect(first);
            PlayerTradeSession.disconnect(second);
        }
    }

    /**
     * A FakePlayer that can open menus without a network connection and whose disconnect state the
     * tests control.
     */
    private static final class TestPlayer extends FakePlayer {

        /**
         * Read by hasDisconnected; the disconnect branch of the cancellation test sets it before
         * calling PlayerTradeSession.disconnect.
         */
        boolean offline;
        /**
         * A per-player counter, so the two players in a trade can be given the same container id.
         */
        private int nextContainerId;

        TestPlayer(ServerLevel level, String name, BlockPos origin) {
            // A random UUID makes every call to open use new players, so pouches and identity data
            // never carry over between cases or loop passes.
            super(level, new GameProfile(UUID.randomUUID(), name));
            // Runs during construction, before the session is opened, so the player already has
            // the main-account mode when the trade starts.
            PlayerTradeGameTests.chooseMainAccount(this);
            // Standing at the block centre one block above the origin keeps the player inside the
            // hub area that open checks.
            setPos(
                    (double) origin.getX() + 0.5D,
                    (double) origin.getY() + 1.0D,
                    (double) origin.getZ() + 0.5D);
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            // Any open container is closed first, so opening a new menu goes through the same
            // removal path as a real player switching screens.
            closeContainer();
            // Pre-increment makes the first id 1, and each later menu for this player gets the
            // next id, which the container-id check in the payload handler relies on.
            int containerId = ++nextContainerId;
            // The menu is created and assigned directly because no client is attached to receive a
            // screen-open packet.
            containerMenu = provider.createMenu(containerId, getInventory(), this);
            return OptionalInt.of(containerId);
        }

        @Override
        public boolean hasDisconnected() {
            return offline;
        }
    }
}
