/*
 * Game tests send the real `pay` command through the server's command dispatcher, then check
 * carried and banked coins and the chat confirmations. Each test builds fake players, registers
 * them as main accounts or puts them in group-ironman teams through saved data, funds their
 * pouches, and then calls `pay` or `assertRejected`. `pay` puts the recipient into the server's
 * online player list by reflection so the name in the command resolves, and takes it out again in
 * a `finally` block. `assertRejected` records both carried balances first and then requires a zero
 * result with both balances unchanged.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alsavia.anotherscape.economy.CoinPouchData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Integration coverage for the complete `pay` command contract.
 */
@GameTestHolder("anotherscape_mining_payments")
@PrefixGameTestTemplate(false)
public final class CoinPaymentGameTests {
    @GameTest(template = "pvm_empty")
    public static void mainsTransferCarriedCoinsAndNotifyBothPlayers(GameTestHelper h) {
        // Both players go through `main`; players created directly with `new TestPlayer`, as in
        // the ironman test, skip the main-account registration.
        TestPlayer sender = main(h, "PaySender");
        TestPlayer recipient = main(h, "PayRecipient");
        CoinPouchData.addCarried(sender, 1500L);
        CoinPouchData.deposit(sender, 500L);
        CoinPouchData.addCarried(recipient, 300L);
        CoinPouchData.deposit(recipient, 200L);

        // Worked numbers: the sender carries 1500 - 500 deposited = 1000, so paying 250 leaves
        // 750. The recipient carries 300 - 200 = 100 and ends with 350. Both banks stay at their
        // deposits.
        h.assertValueEqual(pay(sender, recipient, 250L), 1, "Ordinary mains can pay");
        h.assertValueEqual(CoinPouchData.carried(sender), 750L, "Sender debited exactly once");
        h.assertValueEqual(CoinPouchData.carried(recipient), 350L, "Recipient credited exactly once");
        h.assertValueEqual(CoinPouchData.banked(sender), 500L, "Sender's bank stays unchanged");
        h.assertValueEqual(CoinPouchData.banked(recipient), 200L, "Recipient's bank stays unchanged");
        h.assertTrue(sender.messages.stream().anyMatch(text -> text.contains("You paid PayRecipient 250 coins")), "Sender receives confirmation");
        h.assertTrue(recipient.messages.stream().anyMatch(text -> text.contains("PaySender paid you 250 coins")), "Recipient receives confirmation");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void normalAndHardcoreGimCanPayOnlyTheirCurrentTeam(GameTestHelper h) {
        // Runs the whole scenario once for a normal team and once for a hardcore team, with fresh
        // players on each pass.
        for (boolean hardcore : new boolean[] { false, true }) {
            TestPlayer sender = new TestPlayer(h.getLevel(), "GimSender");
            TestPlayer recipient = new TestPlayer(h.getLevel(), "GimRecipient");
            TestPlayer outsider = new TestPlayer(h.getLevel(), "GimOutsider");
            TestPlayer main = main(h, "OutsideMain");
            GroupIronmanSavedData groups = GroupIronmanSavedData.get(sender.server);
            // Adding the sender's UUID to the team name keeps each pass's team names distinct.
            groups.create(sender.getUUID(), "GimSender", "Payments" + sender.getStringUUID(), hardcore);
            groups.invite(sender.getUUID(), recipient.getUUID());
            groups.accept(recipient.getUUID(), "GimRecipient");
            groups.form(sender.getUUID());
            // The outsider leads a separate one-member team of the same mode, so the rejection
            // comes from the team differing, not the mode.
            groups.create(outsider.getUUID(), "GimOutsider", "Other" + outsider.getStringUUID(), hardcore);

            CoinPouchData.addCarried(sender, 100L);
            CoinPouchData.addCarried(main, 100L);
            h.assertValueEqual(pay(sender, recipient, 40L), 1, "GIM teammates can pay, including Hardcore");
            // The recipient had no coins of its own, so this reverse payment spends part of the 40
            // it just received.
            h.assertValueEqual(pay(recipient, sender, 10L), 1, "Teammates can pay in either direction");

            assertRejected(h, sender, outsider, 10L);
            assertRejected(h, sender, main, 10L);
            assertRejected(h, main, sender, 10L);
            // Once the recipient leaves, the two players no longer share a current team, and
            // payments in both directions must fail.
            groups.leave(recipient.getUUID());
            assertRejected(h, sender, recipient, 10L);
            assertRejected(h, recipient, sender, 10L);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void soloIronmenCannotSendOrReceivePlayerPayments(GameTestHelper h) {
        TestPlayer main = main(h, "PayMain");
        TestPlayer ironman = new TestPlayer(h.getLevel(), "PayIronman");
        CoinPouchData.addCarried(main, 100L);
        CoinPouchData.addCarried(ironman, 100L);

        assertRejected(h, main, ironman, 10L);
        assertRejected(h, ironman, main, 10L);
        // Covers a payment where both sender and recipient are unregistered ironmen.
        assertRejected(h, ironman, new TestPlayer(h.getLevel(), "OtherIronman"), 10L);
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void invalidAndUnaffordablePaymentsPreserveBothBalances(GameTestHelper h) {
        TestPlayer sender = main(h, "InvalidSender");
        TestPlayer recipient = main(h, "InvalidReceiver");
        // 1100 carried minus 1000 deposited leaves 100 carried, so 101 is over the carried amount
        // even though the total is 1100. This shows the bank is never drawn on.
        CoinPouchData.addCarried(sender, 1100L);
        CoinPouchData.deposit(sender, 1000L);

        for (long amount : new long[] { 0L, -1L, Long.MIN_VALUE, 101L, Long.MAX_VALUE }) {
            assertRejected(h, sender, recipient, amount);
        }
        // Paying yourself is rejected even for an affordable 1 coin.
        assertRejected(h, sender, sender, 1L);
        h.assertValueEqual(CoinPouchData.banked(sender), 1000L, "Failed payments never draw from bank");

        h.assertValueEqual(pay(sender, recipient, 100L), 1, "Exact available balance can be sent");
        h.assertValueEqual(CoinPouchData.carried(sender), 0L, "All carried coins debited");
        // The sender now carries 0, so the same payment must fail, and the recipient keeps exactly
        // 100.
        assertRejected(h, sender, recipient, 100L);
        h.assertValueEqual(CoinPouchData.carried(recipient), 100L, "Repeating unaffordable payment cannot duplicate coins");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void fullPouchesAndUnavailablePlayersCannotLoseCoins(GameTestHelper h) {
        TestPlayer sender = main(h, "LimitSender");
        TestPlayer recipient = main(h, "LimitReceiver");
        CoinPouchData.addCarried(sender, 10L);
        // The recipient sits 5 below `Long.MAX_VALUE`, so 6 coins would overflow while 5 fits
        // exactly.
        CoinPouchData.addCarried(recipient, Long.MAX_VALUE - 5L);

        assertRejected(h, sender, recipient, 6L);

        // `offline` drives the overridden `hasDisconnected`. Each condition below is undone right
        // after its check, so each rejection tests one cause alone.
        recipient.offline = true;
        assertRejected(h, sender, recipient, 1L);
        recipient.offline = false;

        sender.offline = true;
        assertRejected(h, sender, recipient, 1L);
        sender.offline = false;

        // Zero health makes the player dead for the check; restoring max health lets later checks
        // pass.
        recipient.setHealth(0f);
        assertRejected(h, sender, recipient, 1L);
        recipient.setHealth(recipient.getMaxHealth());

        sender.setHealth(0f);
        assertRejected(h, sender, recipient, 1L);
        sender.setHealth(sender.getMaxHealth());

        h.assertValueEqual(pay(sender, recipient, 5L), 1, "Exact pouch capacity succeeds");
        h.assertValueEqual(CoinPouchData.carried(recipient), Long.MAX_VALUE, "No overflow or lost coins");
        // The recipient now holds `Long.MAX_VALUE`, so even one more coin is rejected. The sender
        // still has 5 coins to send.
        assertRejected(h, sender, recipient, 1L);
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void payCommandAcceptsOrdinaryPlayersAndRejectsInvalidArguments(GameTestHelper h) throws Exception {
        TestPlayer sender = main(h, "CommandSender");
        TestPlayer recipient = main(h, "CommandReceiver");
        CoinPouchData.addCarried(sender, 100L);
        CommandDispatcher<CommandSourceStack> dispatcher = sender.server.getCommands().getDispatcher();
        // Permission level zero shows that an ordinary player with no operator rights can use the
        // command.
        CommandSourceStack source = sender.createCommandSourceStack().withPermission(0);
        // Commands here go straight to the dispatcher instead of through `pay`, so the recipient
        // is registered online by hand.
        List<ServerPlayer> online = onlinePlayers(sender);
        online.add(recipient);
        String target = recipient.getGameProfile().getName();
        try {
            h.assertValueEqual(dispatcher.execute("pay " + target + " 25", source), 1,
                    "Real command transfers coins at permission level zero");
            // Zero, negative, fractional and one-past-`Long.MAX_VALUE` amounts must each raise
            // `CommandSyntaxException`. A normal return falls through to the `AssertionError`.
            for (String amount : new String[] { "0", "-1", "1.5", "9223372036854775808" }) {
                try {
                    dispatcher.execute("pay " + target + " " + amount, source);
                    throw new AssertionError("Accepted invalid amount: " + amount);
                } catch (CommandSyntaxException ignored) {
                }
            }
            // The server's own command source is not a player, so the command returns 0 instead of
            // throwing.
            h.assertValueEqual(dispatcher.execute("pay " + target + " 1", sender.server.createCommandSourceStack()), 0,
                    "Console cannot send coins");
            // With the recipient gone from the online list, its name no longer resolves and the
            // command must throw. Balances stay at 100 - 25 = 75 and 25.
            online.remove(recipient);
            try {
                dispatcher.execute("pay " + target + " 1", source);
                throw new AssertionError("Accepted an offline recipient");
            } catch (CommandSyntaxException expected) {
                h.assertValueEqual(CoinPouchData.carried(sender), 75L, "Only valid command debits");
                h.assertValueEqual(CoinPouchData.carried(recipient), 25L, "Only valid command credits");
            }
        } finally {
            // Removing again in `finally` keeps a failed assertion from leaving the recipient in
            // the live list; removing an absent element does nothing.
            online.remove(recipient);
        }
        h.succeed();
    }

    /**
     * Creates a fake player and registers its UUID as a main account in the identity saved data.
     */
    private static TestPlayer main(GameTestHelper h, String name) {
        TestPlayer player = new TestPlayer(h.getLevel(), name);
        PlayerIdentitySavedData.get(player.server).chooseMainAccount(player.getUUID());
        return player;
    }

    /**
     * Returns the dispatcher's result. Syntax errors become 0, so callers treat parse failures and
     * rule rejections the same way.
     */
    private static int pay(TestPlayer sender, TestPlayer recipient, long amount) {
        List<ServerPlayer> online = onlinePlayers(sender);
        online.add(recipient);
        try {
            return sender.server.getCommands().getDispatcher().execute(
                    "pay " + recipient.getGameProfile().getName() + " " + amount,
                    sender.createCommandSourceStack().withPermission(0));
        } catch (CommandSyntaxException invalidArgument) {
            return 0;
        } finally {
            online.remove(recipient);
        }
    }

    /**
     * Reads `PlayerList`'s private `players` field by reflection and returns the list object
     * itself. Adding to or removing from it changes which players the server counts as online.
     */
    private static List<ServerPlayer> onlinePlayers(ServerPlayer player) {
        try {
            Field field = PlayerList.class.getDeclaredField("players");
            field.setAccessible(true);
            return (List<ServerPlayer>) field.get(player.server.getPlayerList());
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError("Cannot register payment test recipient", exception);
        }
    }

    /**
     * Snapshots carried coins on both sides before the attempt, so any debit or credit from a
     * rejected payment fails the test.
     */
    private static void assertRejected(GameTestHelper h, TestPlayer sender, TestPlayer recipient, long amount) {
        long beforeSender = CoinPouchData.carried(sender);
        long beforeRecipient = CoinPouchData.carried(recipient);
        h.assertValueEqual(pay(sender, recipient, amount), 0, "Invalid payment rejected");
        h.assertValueEqual(CoinPouchData.carried(sender), beforeSender, "Rejected payment preserves sender coins");
        h.assertValueEqual(CoinPouchData.carried(recipient), beforeRecipient, "Rejected payment preserves recipient coins");
    }

    /**
     * Fake player that keeps each system message as plain text for the confirmation asserts. Its
     * `offline` flag lets tests simulate a disconnect.
     */
    private static final class TestPlayer extends FakePlayer {
        final List<String> messages = new ArrayList<>();
        boolean offline;

        TestPlayer(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
        }

        @Override
        public boolean hasDisconnected() {
            return offline;
        }

        @Override
        public void sendSystemMessage(Component message) {
            messages.add(message.getString());
        }
    }
}
