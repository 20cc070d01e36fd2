/*
 * Game tests that drive PrizeWheelService.spin and PrizeWheelMenu with fake players to check how
 * the prize wheel charges, pays, rejects, persists and synchronizes. Most tests pick an outcome
 * with two callbacks: a ticket supplier that returns the summed weight of the prizes before the
 * target, and a pet selector that returns a chosen pool index. Callbacks that throw AssertionError
 * prove that a spin was refused before anything was drawn. Player state lives in CoinPouchData
 * balances, the 36 main inventory slots and persistent-data keys such as the next-spin game time
 * and the last prize day. Tests edit those keys directly to end a cooldown or to simulate another
 * reward day. The helpers at the end build fresh TestPlayers, install a menu as the open container
 * and compare delivered stacks with displayStack.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.item.ChristmasCrackerItem;
import com.alsavia.anotherscape.item.CombatRuneItem;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers these methods as NeoForge game tests under this namespace. With template prefixing
 * turned off, each test names the shared "pvm_empty" structure directly rather than a
 * class-prefixed template.
 */
@GameTestHolder("anotherscape_prize_wheel")
@PrefixGameTestTemplate(false)
public final class PrizeWheelGameTests {
    /**
     * Treats the prize list as depending on the reward day. It runs the full per-prize check for
     * every wheel on three consecutive day values, so every entry of each day's catalog must prove
     * payable.
     */
    @GameTest(template = "pvm_empty")
    public static void everyPrizeChargesExactlyOnceAndPaysTheAdvertisedReward(GameTestHelper h) {
        for (long day : new long[] { 20_600L, 20_601L, 20_602L })
            for (PrizeWheelRewards.Wheel wheel : PrizeWheelRewards.Wheel.values())
                checkEveryPrize(h, wheel, day);
        h.succeed();
    }

    /**
     * For each prize index, builds a fresh player, forces a draw of exactly that prize on the
     * given day, and then checks the charge, the payout, the saved day, the untouched bank and
     * inventory, and that an immediate identical request is refused.
     */
    private static void checkEveryPrize(GameTestHelper h, PrizeWheelRewards.Wheel wheel, long day) {
        List<PrizeWheelRewards.Prize> prizes = wheel.prizes(day);
        // Running total of the weights of earlier prizes; used as the draw value, it selects the
        // prize at index. With weights 5, 3 and 2 the tickets are 0, 5 and 8, and the prizeIndex
        // assertion expects those to select indices 0, 1 and 2.
        int ticket = 0;
        for (int index = 0; index < prizes.size(); index++) {
            // Starts with cost + 10_000 carried and then banks 10_000 of it, leaving exactly the
            // tier cost carried. After the spin the carried balance must therefore equal the
            // prize's coin value alone, and the bank must still hold 10_000.
            TestPlayer player = player(h, wheel.cost() + 10_000L);
            CoinPouchData.deposit(player, 10_000L);
            // Three diamonds in slot 0 act as pre-existing inventory that the payout must neither
            // consume nor merge into.
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
            PrizeWheelRewards.Prize prize = prizes.get(index);
            // Effectively final copy of the ticket that the lambdas can capture, since ticket
            // itself changes at the end of each iteration.
            int draw = ticket;
            // This overload takes the draw supplier, a pet selector and an explicit reward day, so
            // the outcome does not depend on randomness or the real clock. bound -> 0 always picks
            // the first pet in the pool.
            PrizeWheelService.Result result = PrizeWheelService.spin(player, wheel, () -> draw, bound -> 0, day);
            h.assertTrue(result.paid(), "Every registered prize can be awarded: "
                    + wheel.label() + " / " + prize.label());
            // On the free wheel the allowance must be gone after the payout; on a paid wheel it
            // must still be there. The != covers both cases in one assertion.
            h.assertTrue(PrizeWheelService.freeSpinAvailable(player, day) != wheel.isFree(),
                    "Only free spins consume the daily allowance");
            h.assertValueEqual(result.prizeIndex(), index, "Server draw matches the selected ticket");
            h.assertValueEqual(result.day(), day, "Result uses the captured UTC reward day");
            // Reads the persisted key directly because later tests rely on the saved day when
            // reopening, reloading or cloning a player.
            h.assertValueEqual(player.getPersistentData().getLong("AnotherscapePrizeWheelLastPrizeDay"), day,
                    "Reward day is saved with the result");
            // Carried coins started at exactly the cost, so anything other than prize.coins()
            // means a wrong charge or a wrong payout. For item prizes this assertion requires
            // coins() to be zero.
            h.assertValueEqual(CoinPouchData.carried(player), prize.coins(), "Tier cost deducted; exact GP prize delivered");
            h.assertValueEqual(CoinPouchData.banked(player), 10_000L, "Banked coins untouched");
            h.assertValueEqual(player.getInventory().getItem(0).getCount(), 3, "Existing inventory preserved");

            // Three kinds of payout are checked differently: coin prizes must leave slots 1 to 35
            // empty, random pets must deliver the pool's first item, and all other prizes go
            // through assertReward.
            if (prize.isCoins()) {
                // GP is a currency, not an item. It must never create duplicate physical coin stacks.
                for (int slot = 1; slot < 36; slot++) {
                    h.assertTrue(player.getInventory().getItem(slot).isEmpty(),
                            "GP prize does not create duplicate physical coins");
                }
            } else if (prize.isRandomPet()) {
                // The selector returned 0, so the delivered pet must be the first entry of
                // petPool(), and countItem over the whole inventory must find exactly one.
                h.assertValueEqual(player.getInventory().countItem(PrizeWheelService.petPool().getFirst()), 1,
                        "Random pet draw delivers exactly the chosen pet");
            } else {
                // Counting starts at slot 1 so that the pre-placed diamonds in slot 0 are not
                // counted as reward items.
                assertReward(h, player, prize, 1);
            }

            // Balance after the first payout, kept so the repeated request below can be shown to
            // leave it unchanged.
            long after = CoinPouchData.carried(player);
            // Repeats the same ticket and day. After the first spin, the cooldown or the used free
            // allowance must refuse it before any payment.
            h.assertTrue(!PrizeWheelService.spin(player, wheel, () -> draw, bound -> 0, day).paid(),
                    "Duplicate request rejected");
            h.assertValueEqual(CoinPouchData.carried(player), after, "Duplicate neither charges nor pays");
            // Advances only after all checks, so the next index's draw starts exactly at its own
            // prize's first ticket.
            ticket += prize.weight();
        }
    }

    /**
     * Every wheel goes through the same set of refusal cases; each must leave coins, items and the
     * daily allowance unchanged.
     */
    @GameTest(template = "pvm_empty")
    public static void rejectionNeverChargesConsumesItemsOrDrawsAPrize(GameTestHelper h) {
        for (PrizeWheelRewards.Wheel wheel : PrizeWheelRewards.Wheel.values()) checkRejections(h, wheel);
        h.succeed();
    }

    /**
     * Checks in turn insufficient coins, coins held only in the bank, a full inventory, a balance
     * that would overflow, and the exact boundary where the largest coin prize reaches
     * Long.MAX_VALUE.
     */
    private static void checkRejections(GameTestHelper h, PrizeWheelRewards.Wheel wheel) {
        // The free wheel has no price, so the coin-shortage cases only make sense for paid tiers.
        if (!wheel.isFree()) {
            // One coin short of the price must give NO_COINS, keep every coin, and produce a
            // failure message that contains this tier's formatted price.
            TestPlayer poor = player(h, wheel.cost() - 1L);
            h.assertTrue(reject(poor, wheel) == PrizeWheelService.Status.NO_COINS, "Full tier price is required");
            h.assertValueEqual(CoinPouchData.carried(poor), wheel.cost() - 1L, "Insufficient balance unchanged");
            h.assertTrue(PrizeWheelService.Status.NO_COINS.message(wheel).contains(wheel.formattedCost()),
                    "Failure shows this tier's price");

            // depositAll moves all 200_000 carried coins into the bank, leaving none carried. The
            // spin must not draw from the bank to cover the price, and the bank must keep the full
            // amount.
            TestPlayer bankOnly = player(h, 200_000L);
            CoinPouchData.depositAll(bankOnly);
            h.assertTrue(reject(bankOnly, wheel) == PrizeWheelService.Status.NO_COINS, "No implicit bank withdrawal");
            h.assertValueEqual(CoinPouchData.banked(bankOnly), 200_000L, "Banked coins stay banked");
        }

        // All 36 main slots hold full stone stacks, so no item reward can fit. The spin must
        // refuse with NO_SPACE before charging, before touching the stone and before using the
        // free allowance.
        TestPlayer full = player(h, wheel.cost());
        for (int slot = 0; slot < 36; slot++) full.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        h.assertTrue(reject(full, wheel) == PrizeWheelService.Status.NO_SPACE, "Full inventory rejected before drawing");
        h.assertValueEqual(CoinPouchData.carried(full), wheel.cost(), "Full inventory never charged");
        h.assertValueEqual(full.getInventory().countItem(Items.STONE), 36 * 64, "Full inventory unchanged");
        // Uses the overload without a day argument, matching the undated spin that reject
        // performs.
        h.assertTrue(PrizeWheelService.freeSpinAvailable(full), "Rejected spins do not consume the daily allowance");

        // A balance already at Long.MAX_VALUE cannot take any coin prize, so the spin must refuse
        // with POUCH_FULL up front and leave the balance exactly as it was.
        TestPlayer rich = player(h, Long.MAX_VALUE);
        h.assertTrue(reject(rich, wheel) == PrizeWheelService.Status.POUCH_FULL, "Overflow rejected before drawing");
        h.assertValueEqual(CoinPouchData.carried(rich), Long.MAX_VALUE, "Overflow cannot truncate coins");

        // Chooses the starting balance so that paying the cost and then winning the largest coin
        // prize ends at exactly Long.MAX_VALUE: (MAX - maxCoinPrize + cost) - cost + maxCoinPrize
        // = MAX. The overflow guard must therefore accept the boundary itself.
        TestPlayer exact = player(h, Long.MAX_VALUE - wheel.maxCoinPrize() + wheel.cost());
        // Sums the weights before the first prize whose coins equal maxCoinPrize, which gives the
        // ticket that draws the jackpot. It uses the undated prizes(), matching the undated spin
        // below.
        int jackpotTicket = 0;
        for (PrizeWheelRewards.Prize prize : wheel.prizes()) {
            if (prize.coins() == wheel.maxCoinPrize()) break;
            jackpotTicket += prize.weight();
        }
        int draw = jackpotTicket;
        h.assertTrue(PrizeWheelService.spin(exact, wheel, () -> draw).paid(), "Exact maximum capacity allowed");
        h.assertValueEqual(CoinPouchData.carried(exact), Long.MAX_VALUE, "Jackpot reaches exact maximum without overflow");
    }

    /**
     * Drives a real menu through select, spin, double click, double close and reopen, checking
     * that none of these charges twice, refunds, or lets a stale menu act.
     */
    @GameTest(template = "pvm_empty")
    public static void openingClosingAndReopeningCannotRefundOrDuplicateASpin(GameTestHelper h) {
        TestPlayer player = player(h, 1_000_000L);
        // The helper only constructs the menu. Opening must cost nothing and expose no slots, so
        // prizes can be shown but never taken.
        PrizeWheelMenu first = menu(player);
        h.assertValueEqual(CoinPouchData.carried(player), 1_000_000L, "Opening costs nothing");
        h.assertTrue(first.slots.isEmpty(), "Prizes are display-only, never takeable slots");
        h.assertTrue(first.wheel() == PrizeWheelRewards.Wheel.FREE, "Default is the daily free wheel");
        // Picks the Bronze wheel through its select button id. The ids -1 and 99 are treated as
        // unknown client actions and must be refused.
        h.assertTrue(first.clickMenuButton(player, PrizeWheelMenu.selectButton(PrizeWheelRewards.Wheel.BRONZE)),
                "Select paid wheel for repeat spins");
        h.assertTrue(!first.clickMenuButton(player, -1) && !first.clickMenuButton(player, 99),
                "Unknown client actions rejected");

        // Spin button id for the currently selected wheel. The menu compares it with the
        // selection, as the mismatch test later shows.
        int spin = PrizeWheelMenu.spinButton(first.wheel());
        h.assertTrue(first.clickMenuButton(player, spin), "A deliberate Spin click succeeds");
        long after = CoinPouchData.carried(player);
        // prizeIndex and spinSerial are what the client animates. A non-negative index together
        // with serial 1 shows that exactly one result was produced.
        int prize = first.prizeIndex();
        h.assertTrue(prize >= 0 && first.spinSerial() == 1, "Server sends one result for animation");
        // A second click on the same menu arrives during the cooldown and must neither charge nor
        // replace the result.
        h.assertTrue(!first.clickMenuButton(player, spin), "Double click does not charge twice");
        // Calling removed twice checks that closing can repeat without refunding or paying out.
        first.removed(player);
        first.removed(player);

        // Installing a new menu replaces player.containerMenu. The old menu then counts as stale,
        // while the new one restores the saved prize index.
        PrizeWheelMenu reopened = menu(player);
        h.assertTrue(!first.clickMenuButton(player, spin), "Stale menu requests rejected");
        h.assertTrue(!reopened.clickMenuButton(player, spin), "Reopening cannot bypass the spin cooldown");
        h.assertValueEqual(reopened.prizeIndex(), prize, "Recent result survives reopening");
        h.assertValueEqual(CoinPouchData.carried(player), after, "Closing never refunds or pays twice");

        // Setting the next-spin time to the current overworld game time ends the cooldown at once.
        // The extra 100_000 carried coins pay for the second Bronze spin.
        player.getPersistentData().putLong("AnotherscapePrizeWheelNextSpin", player.server.overworld().getGameTime());
        CoinPouchData.addCarried(player, 100_000L);
        h.assertTrue(reopened.clickMenuButton(player, spin), "Another paid spin allowed after cooldown");
        h.succeed();
    }

    /**
     * Dead, disconnected and spectator players must get UNAVAILABLE; a creative player must still
     * pay the full price.
     */
    @GameTest(template = "pvm_empty")
    public static void unavailablePlayersCannotSpinAndCreativeStillPays(GameTestHelper h) {
        TestPlayer dead = player(h, 100_000L);
        // Zero health is how this test makes the player count as dead.
        dead.setHealth(0.0F);
        h.assertTrue(reject(dead, PrizeWheelRewards.Wheel.BRONZE) == PrizeWheelService.Status.UNAVAILABLE, "Dead player rejected");

        TestPlayer offline = player(h, 100_000L);
        // TestPlayer.hasDisconnected returns this flag, which is how the test models a player who
        // has left.
        offline.offline = true;
        h.assertTrue(reject(offline, PrizeWheelRewards.Wheel.BRONZE) == PrizeWheelService.Status.UNAVAILABLE, "Disconnected player rejected");

        TestPlayer spectator = player(h, 100_000L);
        spectator.setGameMode(GameType.SPECTATOR);
        h.assertTrue(reject(spectator, PrizeWheelRewards.Wheel.BRONZE) == PrizeWheelService.Status.UNAVAILABLE, "Spectator rejected");

        TestPlayer creative = player(h, 100_000L);
        creative.setGameMode(GameType.CREATIVE);
        // Ticket 0 selects the Silver wheel's first prize.
        h.assertTrue(PrizeWheelService.spin(creative, PrizeWheelRewards.Wheel.SILVER, () -> 0).paid(), "Creative can pay for a spin");
        // The expected 25_000 is the starting 100_000 minus the Silver cost plus whatever the
        // first prize pays. Creative mode must not change that arithmetic.
        h.assertValueEqual(CoinPouchData.carried(creative), 25_000L, "Creative does not get a free reward");
        h.succeed();
    }

    /**
     * Menu data slots carry only 16-bit signed values, so a 64-bit balance must be split and
     * rebuilt without sign errors.
     */
    @GameTest(template = "pvm_empty")
    public static void balanceSyncSurvivesSignedShortNetworkValues(GameTestHelper h) {
        PrizeWheelMenu menu = menu(player(h, 0L));
        for (long amount : new long[] { 0L, 100_000L, 0xffff_ffffL, 4_000_000_000L, Long.MAX_VALUE }) {
            // Writes the balance into data slots 4 to 7, lowest 16 bits first. For 0xffff_ffff the
            // parts are 0xffff, 0xffff, 0 and 0, and each 0xffff becomes the short -1, so
            // balance() must treat every part as unsigned to get 4_294_967_295 back.
            for (int part = 0; part < 4; part++) menu.setData(4 + part, (short) (amount >>> (16 * part)));
            h.assertValueEqual(menu.balance(), amount, "64-bit GP survives signed-short synchronization");
        }
        h.succeed();
    }

    /**
     * The reward day crosses the same signed-short boundary in two data slots.
     */
    @GameTest(template = "pvm_empty")
    public static void rewardDaySyncSurvivesSignedShortNetworkValues(GameTestHelper h) {
        PrizeWheelMenu menu = menu(player(h, 0L));
        for (long day : new long[] { 0L, 20_600L, 32_768L, 65_535L, 98_304L, Integer.MAX_VALUE }) {
            // Slot 10 gets the low 16 bits and slot 11 the high 16 bits. For 32_768 the low part
            // is the short -32_768 with high 0; for 98_304 the low part is also -32_768 with high
            // 1. Both must decode back to the original day.
            menu.setData(10, (short) day);
            menu.setData(11, (short) (day >>> 16));
            h.assertValueEqual(menu.rewardDay(), day, "UTC reward day survives signed-short synchronization");
            // The displayed prize list must be the one for the synchronized day, not for the local
            // clock.
            h.assertTrue(menu.prizes().equals(menu.wheel().prizes(day)), "Preview resolves the server's synchronized day");
        }
        h.succeed();
    }

    /**
     * Runs the real "wheel" command through the server dispatcher, once from a player and once
     * from the server console.
     */
    @GameTest(template = "pvm_empty")
    public static void wheelCommandWorksWithoutOperatorPermissionAndDoesNotCharge(GameTestHelper h) throws Exception {
        TestPlayer player = player(h, 200_000L);
        CommandDispatcher<CommandSourceStack> dispatcher = player.server.getCommands().getDispatcher();
        // withPermission(0) is the lowest permission level, so a result of 1 shows that no
        // operator rights are needed.
        h.assertValueEqual(dispatcher.execute("wheel", player.createCommandSourceStack().withPermission(0)),
                1, "Ordinary player can open wheel");
        // TestPlayer.openMenu builds the menu directly, so containerMenu holds whatever the
        // command opened.
        h.assertTrue(player.containerMenu instanceof PrizeWheelMenu, "Command opens registered wheel menu");
        h.assertValueEqual(CoinPouchData.carried(player), 200_000L, "Command only opens a preview");
        // The server's own command source has no player attached. The command must return 0 rather
        // than throw.
        h.assertValueEqual(dispatcher.execute("wheel", player.server.createCommandSourceStack()), 0,
                "Console rejected gracefully");
        h.succeed();
    }

    /**
     * Selection is a free, saved preview. A spin is only charged for the selected tier, and it
     * locks the selection until the cooldown ends.
     */
    @GameTest(template = "pvm_empty")
    public static void selectionsAreFreePersistentAndCannotChangeThePriceOfAnOldRequest(GameTestHelper h) {
        TestPlayer player = player(h, 5_000_000L);
        PrizeWheelMenu menu = menu(player);
        // Selects every tier in declaration order. Each selection clears the displayed prize to -1
        // and charges nothing. The loop ends with the last tier selected, which the reopening
        // check expects to be PLATINUM.
        for (PrizeWheelRewards.Wheel wheel : PrizeWheelRewards.Wheel.values()) {
            h.assertTrue(menu.clickMenuButton(player, PrizeWheelMenu.selectButton(wheel)),
                    "Every tier can be previewed");
            h.assertTrue(menu.wheel() == wheel && menu.prizeIndex() == -1,
                    "Selection updates without inventing a prize");
            h.assertValueEqual(CoinPouchData.carried(player), 5_000_000L, "Preview never charges");
        }

        // A fresh menu reads the saved selection, so it opens on the tier chosen last.
        menu = menu(player);
        h.assertTrue(menu.wheel() == PrizeWheelRewards.Wheel.PLATINUM, "Selection survives reopening");
        // A Bronze spin id while Platinum is selected models a late request. It is refused
        // outright rather than charged at either price.
        h.assertTrue(!menu.clickMenuButton(player, PrizeWheelMenu.spinButton(PrizeWheelRewards.Wheel.BRONZE)),
                "A delayed cheaper spin request cannot charge the expensive selected price");
        h.assertValueEqual(CoinPouchData.carried(player), 5_000_000L, "Mismatched request is free");

        h.assertTrue(menu.clickMenuButton(player, PrizeWheelMenu.spinButton(menu.wheel())),
                "Selected tier can spin");
        long after = CoinPouchData.carried(player);
        // The expected balance is 5_000_000 minus the Platinum cost plus the coin value of the
        // prize shown at the menu's prizeIndex. This ties both the charge and the payout to the
        // displayed tier.
        h.assertValueEqual(after, 5_000_000L - menu.wheel().cost()
                        + menu.prizes().get(menu.prizeIndex()).coins(),
                "Menu charges exactly the displayed tier price and pays from that tier");
        // While the cooldown runs, the selection is locked, so the animation cannot jump to
        // another tier's prize list.
        h.assertTrue(!menu.clickMenuButton(player, PrizeWheelMenu.selectButton(PrizeWheelRewards.Wheel.BRONZE)),
                "Cannot switch the displayed wheel during a spin");
        // reject uses the undated spin, and every tier, including the free one, must report
        // COOLDOWN. The cooldown therefore blocks spins regardless of tier.
        for (PrizeWheelRewards.Wheel wheel : PrizeWheelRewards.Wheel.values())
            h.assertTrue(reject(player, wheel) == PrizeWheelService.Status.COOLDOWN, "All tiers share the cooldown");
        h.assertValueEqual(CoinPouchData.carried(player), after, "Cooldown never charges");

        int won = menu.prizeIndex();
        // Ends the cooldown by moving the next-spin time to now, so selection is unlocked again.
        player.getPersistentData().putLong("AnotherscapePrizeWheelNextSpin", player.server.overworld().getGameTime());
        h.assertTrue(menu.clickMenuButton(player, PrizeWheelMenu.selectButton(PrizeWheelRewards.Wheel.BRONZE)),
                "Can switch after cooldown");
        // After switching to Bronze, the Platinum result must not be shown against Bronze's prize
        // list, so the index reads -1.
        h.assertValueEqual(menu.prizeIndex(), -1, "Platinum result is never shown as a Bronze reward");
        h.assertTrue(menu.clickMenuButton(player, PrizeWheelMenu.selectButton(PrizeWheelRewards.Wheel.PLATINUM)),
                "Can return to the winning tier");
        // Going back to Platinum brings the saved index back, because the last result stays tied
        // to the wheel that produced it.
        h.assertValueEqual(menu.prizeIndex(), won, "Last reward still belongs to its wheel");
        h.succeed();
    }

    /**
     * Saved data holding only an undated last-prize index must be read without reusing that index
     * as today's reward.
     */
    @GameTest(template = "pvm_empty")
    public static void originalWheelSelectionMigratesWithoutInventingATodaysReward(GameTestHelper h) {
        TestPlayer player = player(h, 0L);
        // Writes only the int last-prize key and no day key. The menu must assign index 12 to the
        // Silver wheel yet hide it, because an undated result cannot be matched to today's
        // rotating list.
        player.getPersistentData().putInt("AnotherscapePrizeWheelLastPrize", 12);
        PrizeWheelMenu menu = menu(player);
        h.assertTrue(menu.wheel() == PrizeWheelRewards.Wheel.SILVER, "Legacy 100k results belong to Silver");
        h.assertValueEqual(menu.prizeIndex(), -1, "Undated legacy result is not relabeled as today's rotating reward");
        h.assertValueEqual(CoinPouchData.carried(player), 0L, "Migration never pays the reward again");
        h.succeed();
    }

    /**
     * Forces the Platinum random-pet prize once for each pool entry. It checks delivery,
     * collection credit, summoning, and that reopening neither repays nor redraws.
     */
    @GameTest(template = "pvm_empty")
    public static void platinumPetRewardCanAwardEveryEligiblePetAndCannotBeRerolled(GameTestHelper h) {
        List<Item> pool = PrizeWheelService.petPool();
        // The pool must offer more than one pet and contain no repeats, since distinct().count()
        // equals size() only when every item is unique.
        h.assertTrue(pool.size() > 1 && pool.stream().distinct().count() == pool.size(),
                "Pet pool has multiple unique choices");
        // Items are compared by registry path, so any item whose path is "phoenix" counts as
        // excluded.
        h.assertTrue(pool.stream().noneMatch(item -> BuiltInRegistries.ITEM.getKey(item).getPath().equals("phoenix")),
                "Phoenix remains exclusive to Wintertodt supply crates");
        PrizeWheelRewards.Wheel wheel = PrizeWheelRewards.Wheel.PLATINUM;
        // Summed weight of the Platinum prizes before the random-pet entry, which gives the ticket
        // that draws the pet.
        int ticket = 0;
        for (PrizeWheelRewards.Prize prize : wheel.prizes()) {
            if (prize.isRandomPet()) break;
            ticket += prize.weight();
        }
        int petTicket = ticket;

        for (int index = 0; index < pool.size(); index++) {
            Item expected = pool.get(index);
            int selected = index;
            // The player carries exactly the Platinum cost. Slot 0 already holds one copy of the
            // expected pet, so the test can check that a duplicate does not merge into it.
            TestPlayer player = player(h, wheel.cost());
            player.getInventory().setItem(0, new ItemStack(expected));
            // Single-element array, so the lambda can count how many times the pet selector runs.
            int[] draws = { 0 };
            PrizeWheelService.Result result = PrizeWheelService.spin(player, wheel, () -> petTicket,
                    bound -> {
                        // The selector must be called with the pool size as its bound, which gives
                        // each pet exactly one index.
                        h.assertValueEqual(bound, pool.size(), "Every eligible pet has one equally likely selection slot");
                        draws[0]++;
                        return selected;
                    });
            h.assertTrue(result.paid() && wheel.prizes().get(result.prizeIndex()).isRandomPet(),
                    "Pet ticket pays a pet");
            h.assertValueEqual(CoinPouchData.carried(player), 0L, "Pet win charges exactly 1m GP");
            // Slot 0 is taken by the existing copy, which must stay at count 1. The won pet must
            // therefore arrive as its own stack in slot 1.
            ItemStack reward = player.getInventory().getItem(1);
            h.assertTrue(reward.is(expected) && reward.getCount() == 1, "Selected pet arrives in the reserved slot");
            h.assertValueEqual(player.getInventory().getItem(0).getCount(), 1, "Existing duplicate stays intact");

            ResourceLocation id = BuiltInRegistries.ITEM.getKey(expected);
            // Collection credit is stored under AnotherscapeAchievements, Sets, Pets, keyed by the
            // pet's full registry id.
            h.assertTrue(player.getPersistentData().getCompound("AnotherscapeAchievements")
                            .getCompound("Sets").getCompound("Pets").getBoolean(id.toString()),
                    "Pet collection credit recorded");
            // Casts to BossPetItem because every pool item is expected to summon. The summoned
            // entity is discarded right away so it does not remain in the test level.
            OsrsNpcEntity summoned = ((BossPetItem) expected).createPet(h.getLevel(), player, reward);
            h.assertTrue(summoned != null && summoned.isOwnedBy(player), "Awarded item can summon the player's pet");
            summoned.discard();

            // Reopening must resume the settled animation and must not draw a replacement pet.
            PrizeWheelMenu reopened = menu(player);
            // A new menu must open on Platinum with the same index, resuming the result instead of
            // starting a new draw.
            h.assertTrue(reopened.wheel() == wheel && reopened.prizeIndex() == result.prizeIndex(),
                    "Pet win survives reopening");
            h.assertTrue(!reopened.clickMenuButton(player, PrizeWheelMenu.spinButton(wheel)),
                    "Reopening cannot pay another pet");
            h.assertTrue(reject(player, wheel) == PrizeWheelService.Status.COOLDOWN,
                    "Duplicate spin is blocked");
            // Still 1 after reopening and the refused requests, which shows that the pet was not
            // drawn again.
            h.assertValueEqual(draws[0], 1, "Pet selection occurs once");
            // reward is the stack object read from slot 1 earlier, so this checks that the same
            // stack was not replaced or changed.
            h.assertTrue(reward.is(expected) && reward.getCount() == 1, "Settled pet never changes");
        }
        h.succeed();
    }

    /**
     * Ticket 0 must give each wheel a non-pet prize. The throwing pet selector fails the test if
     * an ordinary prize tries to draw a pet.
     */
    @GameTest(template = "pvm_empty")
    public static void ordinaryRewardsNeverDrawAPet(GameTestHelper h) {
        for (PrizeWheelRewards.Wheel wheel : PrizeWheelRewards.Wheel.values()) {
            TestPlayer player = player(h, wheel.cost());
            PrizeWheelService.Result result = PrizeWheelService.spin(player, wheel, () -> 0,
                    bound -> { throw new AssertionError("Ordinary prize drew a pet"); });
            h.assertTrue(result.paid(), "Ordinary prize still pays normally");
        }
        h.succeed();
    }


    /**
     * Forces every potion and rune prize on one day while leaving only the minimum free space any
     * prize on that wheel could need.
     */
    @GameTest(template = "pvm_empty")
    public static void runeAndPotionBundlesPayInFullWithLegalStacksAndExactCapacity(GameTestHelper h) {
        long day = 20_600L;
        for (PrizeWheelRewards.Wheel wheel : PrizeWheelRewards.Wheel.values()) {
            // The largest number of stacks any item prize on this wheel needs on this day; that
            // many slots are left empty.
            int freeSlots = requiredEmptySlots(h, wheel, day);
            int ticket = 0;
            for (PrizeWheelRewards.Prize prize : wheel.prizes(day)) {
                int draw = ticket;
                // The weight is added before the filter below, so skipped prizes still move the
                // ticket and later draws stay aligned with their prizes.
                ticket += prize.weight();
                if (!prize.isPotion() && !prize.itemPath().endsWith("_rune")) continue;

                TestPlayer player = player(h, wheel.cost());
                // Fills slots 0 up to 36 - freeSlots with stone, so the reward must start at slot
                // 36 - freeSlots and may use only the remaining slots.
                for (int slot = 0; slot < 36 - freeSlots; slot++) {
                    player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                }
                h.assertTrue(PrizeWheelService.spin(player, wheel, () -> draw, bound -> 0, day).paid(),
                        "Advertised supply bundle fits when every possible reward has exact capacity");
                h.assertValueEqual(CoinPouchData.carried(player), 0L,
                        "Supply prize charges exactly this tier's cost");
                h.assertValueEqual(player.getInventory().countItem(Items.STONE), (36 - freeSlots) * 64,
                        "Existing inventory preserved");
                // Checks items and components from the first free slot onward, where only reward
                // stacks can be.
                assertReward(h, player, prize, 36 - freeSlots);

                ItemStack reward = player.getInventory().getItem(36 - freeSlots);
                // Potion prize paths are resolved in the anotherscape namespace, both for the
                // potion registry and for rune items.
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", prize.itemPath());
                if (prize.isPotion()) {
                    PotionContents contents = reward.getOrDefault(DataComponents.POTION_CONTENTS,
                            PotionContents.EMPTY);
                    h.assertTrue(reward.is(Items.POTION) && contents.is(
                                    BuiltInRegistries.POTION.getHolder(id).orElseThrow()),
                            "Every bottle has the advertised potion type");
                    h.assertTrue(contents.getAllEffects().iterator().hasNext(),
                            "Potion has usable effects, not water");
                    h.assertTrue(HerbloreContent.finishedPotionModelIndex(reward) > 0.0F,
                            "Finished potion keeps its custom model");
                    // Only these two potions may stack to 64; every other reward potion must keep
                    // a stack size of 1.
                    int expectedStackSize = prize.itemPath().equals("super_combat_potion")
                            || prize.itemPath().equals("super_restore") ? 64 : 1;
                    h.assertValueEqual(reward.getMaxStackSize(), expectedStackSize,
                            "Only the large combat and restore rewards stack");
                    // The first reward slot holds min(count, maxStack). A 64-bottle prize with max
                    // 64 fills one slot with 64, while a potion with max 1 puts 1 bottle in each
                    // slot.
                    h.assertValueEqual(reward.getCount(), Math.min(prize.count(), expectedStackSize),
                            "Potion bundle uses legal drinkable stacks");
                    // countItem over the whole inventory must equal the advertised count, which
                    // shows that bottles spread across several slots are all delivered.
                    h.assertValueEqual(player.getInventory().countItem(Items.POTION), prize.count(),
                            "All advertised bottles are delivered");
                } else {
                    // Rune prizes must be CombatRuneItem instances whose registry id matches the
                    // advertised path.
                    h.assertTrue(reward.getItem() instanceof CombatRuneItem
                                    && BuiltInRegistries.ITEM.getKey(reward.getItem()).equals(id),
                            "Advertised usable spell rune delivered");
                }
            }
        }
        h.succeed();
    }

    /**
     * Finds both 64-stack premium potions on the Gold and Platinum wheels and checks merging,
     * stack limits, save and network round trips, and drinking.
     */
    @GameTest(template = "pvm_empty")
    public static void combatAndRestoreStacksMergeSaveSyncAndDrinkOneBottleAtATime(GameTestHelper h) {
        for (PrizeWheelRewards.Wheel wheel : List.of(PrizeWheelRewards.Wheel.GOLD, PrizeWheelRewards.Wheel.PLATINUM)) {
            HashSet<String> checked = new HashSet<>();
            // Scans up to 64 consecutive days and stops early once both potions have been checked
            // on this wheel.
            for (long day = 20_600L; day < 20_664L && checked.size() < 2; day++) {
                int ticket = 0;
                for (PrizeWheelRewards.Prize prize : wheel.prizes(day)) {
                    int draw = ticket;
                    ticket += prize.weight();
                    // Skips non-potions and the other potions. checked.add returns false for a
                    // potion already seen, so each premium potion is tested once per wheel.
                    if (!prize.isPotion()
                            || (!prize.itemPath().equals("super_combat_potion")
                                    && !prize.itemPath().equals("super_restore"))
                            || !checked.add(prize.itemPath())) continue;

                    TestPlayer player = player(h, wheel.cost());
                    // The preview stack must carry all 64 bottles in a single legal stack.
                    ItemStack preview = PrizeWheelService.displayStack(prize, player.registryAccess());
                    h.assertValueEqual(prize.count(), 64,
                            "Premium potion reward advertises all 64 bottles");
                    h.assertValueEqual(preview.getCount(), 64,
                            "Preview includes the complete potion stack");
                    h.assertValueEqual(preview.getMaxStackSize(), 64,
                            "Wheel reward can fit in one slot");

                    // Simulate a partial previous win sharing the first slot, plus an ordinary brewed
                    // potion, which must remain unstackable.
                    player.getInventory().setItem(0, preview.copyWithCount(20));
                    PotionContents contents = preview.getOrDefault(DataComponents.POTION_CONTENTS,
                            PotionContents.EMPTY);
                    // A regular potion built from the same potion holder, without the wheel
                    // reward's extra components. It must keep the ordinary stack limit of 1.
                    ItemStack ordinary = PotionContents.createItemStack(Items.POTION,
                            contents.potion().orElseThrow());
                    h.assertValueEqual(ordinary.getMaxStackSize(), 1, "Ordinary potions keep their normal stack limit");
                    player.getInventory().setItem(1, ordinary.copy());

                    // The player holds 20 wheel bottles in slot 0 and one ordinary bottle in slot
                    // 1. Winning 64 bottles brings slot 0 up to 64, skips slot 1, and places the
                    // remaining 20 in slot 2.
                    h.assertTrue(PrizeWheelService.spin(player, wheel, () -> draw, bound -> 0, day).paid(),
                            "The full 64-bottle reward can be awarded");
                    h.assertValueEqual(CoinPouchData.carried(player), 0L, "The potion stack charges exactly once");
                    h.assertValueEqual(player.getInventory().getItem(0).getCount(), 64,
                            "Previous wheel potions merge to 64");
                    h.assertTrue(ItemStack.matches(ordinary, player.getInventory().getItem(1)),
                            "Ordinary potion components stay separate");
                    h.assertValueEqual(player.getInventory().getItem(2).getCount(), 20,
                            "Overflow is delivered without losing bottles");
                    // The total must be 64 + 1 + 20 = 85: all 84 wheel bottles plus the ordinary
                    // one.
                    h.assertValueEqual(player.getInventory().countItem(Items.POTION), 85,
                            "Existing and won potion bottles are conserved");

                    // Round-trip the merged stack through the save format and the network codec.
                    ItemStack saved = player.getInventory().getItem(0);
                    // The merged stack is saved to its codec form and parsed back; it must match
                    // exactly, count and components included.
                    ItemStack loaded = ItemStack.parse(player.registryAccess(), saved.save(player.registryAccess())).orElseThrow();
                    h.assertTrue(ItemStack.matches(saved, loaded), "Saving retains the full potion stack and effects");
                    // The buffer is released in the finally block so it is freed even when
                    // encoding or decoding throws.
                    RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
                    try {
                        // Encodes and decodes through the validated item stream codec, so a
                        // 64-count stack carrying these components must pass validation.
                        StreamCodec<RegistryFriendlyByteBuf, ItemStack> codec = ItemStack.validatedStreamCodec(ItemStack.STREAM_CODEC);
                        codec.encode(buffer, loaded);
                        loaded = codec.decode(buffer);
                        h.assertTrue(ItemStack.matches(saved, loaded),
                                "Network synchronization retains all 64 bottles and components");
                    } finally {
                        buffer.release();
                    }

                    player.getInventory().setItem(0, loaded);
                    // Drinks from the stack in slot 0. The returned stack must hold 63 bottles
                    // with unchanged components, and one glass bottle must appear elsewhere in the
                    // inventory.
                    ItemStack afterDrink = loaded.finishUsingItem(h.getLevel(), player);
                    h.assertValueEqual(afterDrink.getCount(), 63, "Drinking consumes exactly one bottle from the stack");
                    h.assertTrue(ItemStack.isSameItemSameComponents(afterDrink, preview),
                            "Remaining bottles keep their potion and stack limit");
                    h.assertValueEqual(player.getInventory().countItem(Items.GLASS_BOTTLE), 1,
                            "Drinking returns one empty bottle");
                    for (MobEffectInstance effect : contents.getAllEffects()) {
                        // Instant effects take effect at once and leave no active effect to look
                        // up, so only lasting effects are checked for the right amplifier.
                        if (effect.getEffect().value().isInstantenous()) continue;
                        MobEffectInstance active = player.getEffect(effect.getEffect());
                        h.assertTrue(active != null && active.getAmplifier() == effect.getAmplifier(),
                                "Drinking the stacked potion applies its advertised effects");
                    }
                }
            }
            // Both premium potions must appear within the scanned days on each of the two wheels.
            h.assertValueEqual(checked.size(), 2,
                    "Both premium potions rotate through each higher wheel");
        }
        h.succeed();
    }

    /**
     * Each paid wheel is left one slot short of the largest reward's need, so the capacity check
     * must refuse the spin before any draw.
     */
    @GameTest(template = "pvm_empty")
    public static void insufficientBundleCapacityRejectsBeforeAnyDrawOrPayment(GameTestHelper h) {
        long day = 20_600L;
        for (PrizeWheelRewards.Wheel wheel : PrizeWheelRewards.Wheel.values()) {
            if (wheel.isFree()) continue;
            // One slot fewer than the largest bundle on this wheel and day would need.
            int freeSlots = requiredEmptySlots(h, wheel, day) - 1;
            TestPlayer player = player(h, wheel.cost());
            for (int slot = 0; slot < 36 - freeSlots; slot++) {
                player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            // Copies every slot so that counts and components can be compared after the refused
            // spin.
            List<ItemStack> before = snapshot(player);
            // Both callbacks throw, so reaching either one fails the test; the refusal must happen
            // before a prize or a pet is chosen.
            PrizeWheelService.Result result = PrizeWheelService.spin(player, wheel,
                    () -> { throw new AssertionError("Insufficient bundle capacity drew a prize"); },
                    bound -> { throw new AssertionError("Insufficient bundle capacity drew a pet"); }, day);
            h.assertTrue(result.status() == PrizeWheelService.Status.NO_SPACE,
                    "One missing potion slot rejects before selecting any outcome");
            h.assertValueEqual(CoinPouchData.carried(player), wheel.cost(), "Capacity rejection does not charge");
            for (int slot = 0; slot < 36; slot++) {
                h.assertTrue(ItemStack.matches(before.get(slot), player.getInventory().getItem(slot)),
                        "Capacity rejection leaves every inventory component and count untouched");
            }
            h.assertTrue(PrizeWheelService.freeSpinAvailable(player, day),
                    "Capacity rejection cannot consume a free spin");
            // Neither the last-prize key nor the last-prize-day key may be written by a refused
            // spin.
            h.assertTrue(!player.getPersistentData().contains("AnotherscapePrizeWheelLastPrize")
                            && !player.getPersistentData().contains("AnotherscapePrizeWheelLastPrizeDay"),
                    "Capacity rejection cannot settle or save an outcome");
            h.assertValueEqual(PrizeWheelService.cooldownRemaining(player), 0,
                    "Capacity rejection does not start a cooldown");
        }
        h.succeed();
    }

    /**
     * Tests every Gold rune prize twice: once with a matching rune stack that can merge, and once
     * with a renamed stack that must stay separate.
     */
    @GameTest(template = "pvm_empty")
    public static void largeRuneBundlesMergeAndSplitWithoutChangingExistingComponents(GameTestHelper h) {
        long day = 20_600L;
        PrizeWheelRewards.Wheel wheel = PrizeWheelRewards.Wheel.GOLD;
        int ticket = 0;
        for (PrizeWheelRewards.Prize prize : wheel.prizes(day)) {
            int draw = ticket;
            ticket += prize.weight();
            if (!prize.itemPath().endsWith("_rune")) continue;
            for (boolean named : new boolean[] { false, true }) {
                TestPlayer player = player(h, wheel.cost());
                ItemStack expected = PrizeWheelService.displayStack(prize, player.registryAccess());
                ItemStack existing = expected.copy();
                // Leaves room for half the prize in the existing stack. With max 64 and a 100-rune
                // prize, oldCount is 14; an unnamed stack then fills to 64 and the other 50 go to
                // new slots.
                int oldCount = expected.getMaxStackSize() - prize.count() / 2;
                existing.setCount(oldCount);
                // A custom name makes the existing stack's components differ from the prize, so
                // nothing may merge into it.
                if (named) existing.set(DataComponents.CUSTOM_NAME, Component.literal("Saved rune stack"));
                ItemStack saved = existing.copy();
                player.getInventory().setItem(0, existing);

                int freeSlots = requiredEmptySlots(h, wheel, day);
                // Slot 0 holds the existing runes and the slots up to 36 - freeSlots are filled
                // with stone, leaving exactly the computed free slots for new stacks.
                for (int slot = 1; slot < 36 - freeSlots; slot++) {
                    player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                }
                h.assertTrue(PrizeWheelService.spin(player, wheel, () -> draw, bound -> 0, day).paid(),
                        "Large rune payout succeeds");
                h.assertValueEqual(player.getInventory().countItem(expected.getItem()),
                        oldCount + prize.count(), "All existing and won runes are retained");
                h.assertTrue(ItemStack.isSameItemSameComponents(saved, player.getInventory().getItem(0)),
                        "Original rune components are retained");
                // An unnamed stack is topped up to the rune's maximum stack size; a named stack
                // keeps its original count.
                h.assertValueEqual(player.getInventory().getItem(0).getCount(),
                        named ? oldCount : expected.getMaxStackSize(),
                        "Matching runes merge to their legal limit; named runes stay separate");

                // Adds up every non-empty stack in the free slots, checking each for prize
                // components and a legal size.
                int received = 0;
                for (int slot = 36 - freeSlots; slot < 36; slot++) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    if (stack.isEmpty()) continue;
                    h.assertTrue(ItemStack.isSameItemSameComponents(stack, expected),
                            "Remaining runes keep the prize components");
                    h.assertTrue(stack.getCount() <= stack.getMaxStackSize(),
                            "Rune overflow never creates an oversized stack");
                    received += stack.getCount();
                }
                // Named case: the whole prize arrives in new slots. Unnamed case: the prize minus
                // the max - oldCount runes that went into slot 0; for 100 runes with oldCount 14
                // that is 100 - 50 = 50.
                h.assertValueEqual(received, named ? prize.count() : prize.count() - (expected.getMaxStackSize() - oldCount),
                        "Full remainder arrives in legal new stacks");
            }
        }
        h.succeed();
    }

    /**
     * Uses the free spin through a menu, then checks it stays used across reopening, a reload from
     * saved data, and a clone on death or return.
     */
    @GameTest(template = "pvm_empty")
    public static void freeSpinIsOnceDailyAndSurvivesReopeningReloadAndCloning(GameTestHelper h) {
        PrizeWheelRewards.Wheel free = PrizeWheelRewards.Wheel.FREE;
        TestPlayer player = player(h, 0L);
        PrizeWheelMenu first = menu(player);
        // A new player with zero coins must see the free spin as available.
        h.assertTrue(first.freeSpinAvailable(), "New player has one free spin with no coins");
        h.assertTrue(first.clickMenuButton(player, PrizeWheelMenu.spinButton(free)), "Free spin succeeds with zero GP");
        long after = CoinPouchData.carried(player);
        int prize = first.prizeIndex();
        h.assertTrue(!first.freeSpinAvailable(), "Server synchronizes the consumed daily allowance");

        // A completed animation must not reset itself when the menu is reopened.
        player.getPersistentData().putLong("AnotherscapePrizeWheelNextSpin", player.server.overworld().getGameTime());
        // Even with the cooldown ended, the reopened menu must keep the result and show the
        // allowance as used.
        PrizeWheelMenu reopened = menu(player);
        h.assertTrue(!reopened.freeSpinAvailable() && reopened.prizeIndex() == prize,
                "Reopening preserves reward and allowance");
        h.assertTrue(!reopened.clickMenuButton(player, PrizeWheelMenu.spinButton(free)),
                "Second same-day spin rejected after animation");
        // The status reported by the menu must name the daily limit, not a generic refusal.
        h.assertTrue(reopened.status() == PrizeWheelService.Status.FREE_USED,
                "Daily limit has a clear status");
        h.assertValueEqual(CoinPouchData.carried(player), after, "Rejected daily spin cannot pay again");

        TestPlayer reloaded = player(h, 0L);
        // Copies the persistent data into a fresh player to model loading a saved player.
        reloaded.getPersistentData().merge(player.getPersistentData().copy());
        h.assertTrue(reject(reloaded, free) == PrizeWheelService.Status.FREE_USED,
                "Saved data prevents a reconnect or restart reroll");

        // All authoritative wheel fields must also survive respawn and the return portal.
        for (boolean death : new boolean[] { true, false }) {
            TestPlayer clone = player(h, 0L);
            // Fires the clone handler directly with death set and unset, covering respawn and the
            // return from the End; each clone must inherit the used allowance and the result.
            PrizeWheelService.onPlayerClone(new PlayerEvent.Clone(clone, player, death));
            h.assertTrue(reject(clone, free) == PrizeWheelService.Status.FREE_USED,
                    "Respawn and End return preserve daily usage");
            h.assertValueEqual(menu(clone).prizeIndex(), prize, "Clone preserves the settled result");
        }

        // Paid spins remain independent from the free allowance.
        CoinPouchData.addCarried(player, 100_000L);
        // The extra 100_000 coins let the paid Bronze spin go through although today's free spin
        // is used.
        h.assertTrue(reopened.clickMenuButton(player, PrizeWheelMenu.selectButton(PrizeWheelRewards.Wheel.BRONZE)),
                "Paid tiers remain available");
        h.assertTrue(reopened.clickMenuButton(player, PrizeWheelMenu.spinButton(PrizeWheelRewards.Wheel.BRONZE)),
                "Used free spin does not block paid spins");
        h.succeed();
    }

    /**
     * Uses explicit days to show the allowance resets on a later day, is refused on the same day
     * and after the clock goes back, and never builds up over missed days.
     */
    @GameTest(template = "pvm_empty")
    public static void freeAllowanceResetsOnANewUtcDayWithoutAccumulatingOrRollingBack(GameTestHelper h) {
        TestPlayer player = player(h, 0L);
        PrizeWheelRewards.Wheel free = PrizeWheelRewards.Wheel.FREE;
        // Anchors the test on the service's current day so the menu refresh at the end reads the
        // same day.
        long day = PrizeWheelService.today();
        h.assertTrue(PrizeWheelService.spin(player, free, () -> 0, b -> 0, day).paid(),
                "First day pays");

        // Clearing the persisted animation isolates the daily boundary. Only its allowance remains.
        player.getPersistentData().remove("AnotherscapePrizeWheelNextSpin");
        // Both the same day and the day before must give FREE_USED. The throwing supplier proves
        // that no prize is drawn for either.
        for (long blocked : new long[] { day, day - 1L }) {
            PrizeWheelService.Result result = PrizeWheelService.spin(player, free,
                    () -> { throw new AssertionError("Used daily spin drew a prize"); }, b -> 0, blocked);
            h.assertTrue(result.status() == PrizeWheelService.Status.FREE_USED,
                    "Same day and clock rollback cannot pay again");
        }

        h.assertTrue(PrizeWheelService.spin(player, free, () -> 0, b -> 0, day + 1L).paid(),
                "Next UTC day pays once");
        // Each successful spin starts a cooldown, so the next-spin key is removed again to isolate
        // the daily check.
        player.getPersistentData().remove("AnotherscapePrizeWheelNextSpin");
        h.assertTrue(PrizeWheelService.spin(player, free, () -> 0, b -> 0, day + 10L).paid(),
                "Returning after missed days grants one spin");
        player.getPersistentData().remove("AnotherscapePrizeWheelNextSpin");
        // After a successful spin on day + 10, another spin on the same day must be refused, so
        // ten missed days still give only one spin.
        h.assertTrue(PrizeWheelService.spin(player, free,
                        () -> { throw new AssertionError("Missed days accumulated spins"); }, b -> 0, day + 10L)
                .status() == PrizeWheelService.Status.FREE_USED,
                "Missed days never accumulate extra spins");

        // Marks today as used so the click below is refused, then moves the saved day back one day
        // without rebuilding the menu.
        player.getPersistentData().putLong("AnotherscapePrizeWheelLastFreeSpinDay", day);
        PrizeWheelMenu menu = menu(player);
        menu.clickMenuButton(player, PrizeWheelMenu.spinButton(free));
        player.getPersistentData().putLong("AnotherscapePrizeWheelLastFreeSpinDay", day - 1L);
        // broadcastChanges must re-read the saved day, so the open menu shows the free spin as
        // available again with READY status.
        menu.broadcastChanges();
        h.assertTrue(menu.freeSpinAvailable() && menu.status() == PrizeWheelService.Status.READY,
                "An open menu refreshes availability and status after reset");
        h.succeed();
    }

    /**
     * Forces each item prize of the free wheel into the single remaining slot and checks the
     * enchantments, the cracker item and the food values.
     */
    @GameTest(template = "pvm_empty")
    public static void freeWeaponsHaveRealEnchantmentsAndFoodAndCrackerAreUsable(GameTestHelper h) {
        PrizeWheelRewards.Wheel free = PrizeWheelRewards.Wheel.FREE;
        long day = 20_600L;
        int ticket = 0;
        for (PrizeWheelRewards.Prize prize : free.prizes(day)) {
            int draw = ticket;
            ticket += prize.weight();
            if (prize.isCoins()) continue;
            TestPlayer player = player(h, 0L);
            // Fills slots 0 to 34, so the only free slot is 35, where every free item prize must
            // fit in full.
            for (int slot = 0; slot < 35; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            h.assertTrue(PrizeWheelService.spin(player, free, () -> draw, bound -> 0, day).paid(),
                    "Free item prize fits one available slot");
            ItemStack reward = player.getInventory().getItem(35);
            h.assertValueEqual(CoinPouchData.carried(player), 0L, "Item prize never needs coins");
            h.assertValueEqual(reward.getCount(), prize.count(), "Entire reward delivered");
            assertEnchantments(h, reward, prize);

            if (prize.itemPath().equals("christmas_cracker")) {
                h.assertTrue(reward.getItem() instanceof ChristmasCrackerItem, "Functional Christmas cracker delivered");
            } else if (Set.of("swordfish", "lobster", "minecraft:bread").contains(prize.itemPath())) {
                FoodProperties food = reward.get(DataComponents.FOOD);
                h.assertTrue(food != null && food.nutrition() > 0, "Food rewards are ready to eat");
                // food was checked non-null just above, so reading nutrition here is guarded by
                // that assertion.
                if (prize.itemPath().equals("swordfish") || prize.itemPath().equals("lobster"))
                    h.assertTrue(food.nutrition() >= 12, "Free fish prizes are cooked swordfish and lobster");
            }
        }
        h.succeed();
    }

    /**
     * Goes through 64 consecutive days on every wheel and requires every prize preview to be a
     * registered, legal, correctly enchanted stack; potions must also have effects and a model.
     */
    @GameTest(template = "pvm_empty")
    public static void dailyCatalogItemsPotionsAndEnchantmentsResolveAcrossRotations(GameTestHelper h) {
        for (long day = 20_600L; day < 20_664L; day++) {
            for (PrizeWheelRewards.Wheel wheel : PrizeWheelRewards.Wheel.values()) {
                for (PrizeWheelRewards.Prize prize : wheel.prizes(day)) {
                    ItemStack stack = PrizeWheelService.displayStack(prize, h.getLevel().registryAccess());
                    h.assertTrue(!stack.isEmpty(), "Daily reward resolves to a registered item: " + prize.label());
                    h.assertTrue(stack.getCount() > 0 && stack.getCount() <= stack.getMaxStackSize(),
                            "Preview is always a legal item stack");
                    assertEnchantments(h, stack, prize);
                    if (prize.isPotion()) {
                        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
                        h.assertTrue(contents.getAllEffects().iterator().hasNext(),
                                "Every rotating potion has usable effects");
                        h.assertTrue(HerbloreContent.finishedPotionModelIndex(stack) > 0.0F,
                                "Every rotating potion keeps its model");
                    }
                }
            }
        }
        h.succeed();
    }

    /**
     * Pays a Gold equipment prize dated the day before and checks that this day follows the result
     * through reopening, reloading and cloning, and through a refresh while the animation is still
     * running.
     */
    @GameTest(template = "pvm_empty")
    public static void savedRewardDaySurvivesReopenReloadAndCloneUntilItsAnimationEnds(GameTestHelper h) {
        // The day before the service's current day, so reopening must keep the earlier day rather
        // than switching to today's list.
        long day = PrizeWheelService.today() - 1L;
        PrizeWheelRewards.Wheel wheel = PrizeWheelRewards.Wheel.GOLD;
        int ticket = 0;
        int chosen = -1;
        // Finds the first enchanted prize and sums the weights before it into its ticket.
        for (int index = 0; index < wheel.prizes(day).size(); index++) {
            if (wheel.prizes(day).get(index).isEnchanted()) {
                chosen = index;
                break;
            }
            ticket += wheel.prizes(day).get(index).weight();
        }
        h.assertTrue(chosen >= 0, "Daily wheel includes enchanted gear");
        TestPlayer player = player(h, wheel.cost());
        int draw = ticket;
        PrizeWheelService.Result result = PrizeWheelService.spin(player, wheel, () -> draw, bound -> 0, day);
        h.assertTrue(result.paid(), "Previous day's exact equipment result settles");
        PrizeWheelMenu reopened = menu(player);
        h.assertValueEqual(reopened.rewardDay(), day, "Reopening across midnight retains the day of the running spin");
        h.assertValueEqual(reopened.prizeIndex(), chosen, "Reopening preserves the exact slot");
        h.assertTrue(reopened.prizes().get(chosen).equals(wheel.prizes(day).get(chosen)),
                "Winning gear is not replaced by today's gear");
        long paid = CoinPouchData.carried(player);

        // Copies persistent data into a new player to model a reconnect or a server restart.
        TestPlayer reloaded = player(h, 0L);
        reloaded.getPersistentData().merge(player.getPersistentData().copy());
        h.assertValueEqual(menu(reloaded).rewardDay(), day,
                "Saved data restores the reward day after reconnect or restart");
        for (boolean death : new boolean[] { true, false }) {
            TestPlayer clone = player(h, 0L);
            // Clones after death and after a non-death return; both must keep the reward day and
            // the settled slot.
            PrizeWheelService.onPlayerClone(new PlayerEvent.Clone(clone, player, death));
            PrizeWheelMenu cloned = menu(clone);
            h.assertValueEqual(cloned.rewardDay(), day,
                    "Respawn and End return preserve the captured reward day");
            h.assertValueEqual(cloned.prizeIndex(), chosen, "Cloning preserves the settled slot while animating");
        }

        // An in-flight animation keeps owning its day when midnight occurs; it must not become
        // an unpaid preview against another catalog.
        reopened.refresh(day + 1L);
        // The next-spin key is still set, so a refresh to the following day must leave the reward
        // day where it is.
        h.assertValueEqual(reopened.rewardDay(), day,
                "An open animation freezes its reward list through midnight");

        // The animation has now completed, so advancing internally cannot charge or award.
        player.getPersistentData().remove("AnotherscapePrizeWheelNextSpin");
        // With the cooldown key gone, the same refresh must move to the new day, clear the index,
        // and show that day's full list.
        reopened.refresh(day + 1L);
        h.assertValueEqual(reopened.rewardDay(), day + 1L,
                "An idle open menu advances to the current UTC catalog");
        h.assertValueEqual(reopened.prizeIndex(), -1,
                "Previous day's slot cannot name a different reward after rollover");
        h.assertTrue(reopened.prizes().equals(wheel.prizes(day + 1L)),
                "Idle menu displays today's complete reward list");
        // Reopening after the key was removed must also hide the previous day's index.
        h.assertValueEqual(menu(player).prizeIndex(), -1,
                "Expired old-day result also stays hidden after reopening");
        h.assertValueEqual(CoinPouchData.carried(player), paid,
                "Refreshing or restoring a dated result never repays it");
        h.succeed();
    }


    /**
     * A menu left open on yesterday's list must move to today's list on a spin click, and only a
     * second, deliberate click may spin.
     */
    @GameTest(template = "pvm_empty")
    public static void staleDailyPreviewRefreshesBeforeASpinCanCharge(GameTestHelper h) {
        TestPlayer player = player(h, 100_000L);
        PrizeWheelMenu menu = menu(player);
        PrizeWheelRewards.Wheel wheel = PrizeWheelRewards.Wheel.BRONZE;
        h.assertTrue(menu.clickMenuButton(player, PrizeWheelMenu.selectButton(wheel)),
                "Paid tier can be previewed");
        long today = PrizeWheelService.today();

        // A menu may stay open across midnight. It must show the current daily catalog and
        // require a fresh deliberate Spin click before charging the player.
        menu.refresh(today - 1L);
        // refresh accepts any day, which is how the test simulates a preview left open since the
        // day before.
        h.assertValueEqual(menu.rewardDay(), today - 1L,
                "Menu models a preview left open from yesterday");
        // The first click only refreshes: it returns false, moves the day to today, and does not
        // charge, select a prize or start a cooldown.
        h.assertTrue(!menu.clickMenuButton(player, PrizeWheelMenu.spinButton(wheel)),
                "A stale daily preview refreshes without spinning");
        h.assertValueEqual(menu.rewardDay(), today,
                "Player can review the new catalog before paying");
        h.assertValueEqual(menu.prizeIndex(), -1, "Preview refresh does not select a prize");
        h.assertValueEqual(CoinPouchData.carried(player), 100_000L,
                "Preview refresh cannot charge");
        h.assertValueEqual(PrizeWheelService.cooldownRemaining(player), 0,
                "Preview refresh does not start a spin");

        // Only this second click spins, and it saves today as the result's reward day.
        h.assertTrue(menu.clickMenuButton(player, PrizeWheelMenu.spinButton(wheel)),
                "A deliberate click on today's preview can spin");
        h.assertValueEqual(player.getPersistentData().getLong("AnotherscapePrizeWheelLastPrizeDay"), today,
                "New spin records the reviewed UTC day");
        h.succeed();
    }
    /**
     * Checks every non-empty slot from firstSlot on. Each must equal displayStack in item and
     * components and be a legal size, and together the counts must equal the prize count.
     */
    private static void assertReward(GameTestHelper h, TestPlayer player, PrizeWheelRewards.Prize prize, int firstSlot) {
        // displayStack gives the exact item and components the prize advertises, so it is the
        // reference every delivered stack is compared against.
        ItemStack expected = PrizeWheelService.displayStack(prize, player.registryAccess());
        int count = 0;
        for (int slot = firstSlot; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) continue;
            h.assertTrue(ItemStack.isSameItemSameComponents(stack, expected),
                    "Every reward stack has exactly the advertised item and components");
            h.assertTrue(stack.getCount() > 0 && stack.getCount() <= stack.getMaxStackSize(),
                    "Every delivered stack respects its item limit");
            assertEnchantments(h, stack, prize);
            count += stack.getCount();
        }
        h.assertValueEqual(count, prize.count(), "All advertised items arrive across the complete inventory payout");
    }

    /**
     * Each advertised enchantment is looked up in the level's enchantment registry by parsed id
     * and must be on the stack at exactly its level. The stack's glint state must match whether
     * the prize is enchanted.
     */
    private static void assertEnchantments(GameTestHelper h, ItemStack stack, PrizeWheelRewards.Prize prize) {
        Registry<Enchantment> registry = h.getLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        for (PrizeWheelRewards.Enchantment enchantment : prize.enchantments()) {
            // getHolderOrThrow fails the test at once when an advertised enchantment id is not
            // registered.
            var holder = registry.getHolderOrThrow(ResourceKey.create(Registries.ENCHANTMENT,
                    ResourceLocation.parse(enchantment.id())));
            h.assertValueEqual(stack.getEnchantmentLevel(holder), enchantment.level(),
                    "Real item carries every advertised enchantment level");
        }
        h.assertTrue(stack.isEnchanted() == prize.isEnchanted(),
                "Enchantment glint agrees with the advertised gear");
    }

    /**
     * Returns how many slots the largest item prize needs, as ceil(count / maxStackSize), and at
     * least 1. A 150-item prize that stacks to 64 needs (150 + 63) / 64 = 3 slots.
     */
    private static int requiredEmptySlots(GameTestHelper h, PrizeWheelRewards.Wheel wheel, long day) {
        int required = 1;
        for (PrizeWheelRewards.Prize prize : wheel.prizes(day)) {
            // Coin prizes go to the pouch and need no slots, so they are skipped.
            if (prize.isCoins()) continue;
            ItemStack stack = PrizeWheelService.displayStack(prize, h.getLevel().registryAccess());
            h.assertTrue(!stack.isEmpty(), "Capacity test reward exists");
            required = Math.max(required, (prize.count() + stack.getMaxStackSize() - 1)
                    / stack.getMaxStackSize());
        }
        return required;
    }

    /**
     * Copies each of the 36 main slots so that later changes to the live stacks cannot alter the
     * saved state.
     */
    private static List<ItemStack> snapshot(TestPlayer player) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) items.add(player.getInventory().getItem(slot).copy());
        return items;
    }

    /**
     * Attempts an undated spin whose draw supplier throws, so a spin that gets as far as drawing
     * fails the test, and returns the status of the refusal.
     */
    private static PrizeWheelService.Status reject(TestPlayer player, PrizeWheelRewards.Wheel wheel) {
        return PrizeWheelService.spin(player, wheel, () -> {
            throw new AssertionError("Rejected spin drew a prize");
        }).status();
    }

    /**
     * Creates a fresh TestPlayer in the test level holding only the given carried coins.
     */
    private static TestPlayer player(GameTestHelper h, long coins) {
        TestPlayer player = new TestPlayer(h.getLevel());
        CoinPouchData.addCarried(player, coins);
        return player;
    }

    /**
     * Builds a menu with container id 1 and makes it the player's open container. Replacing
     * containerMenu is what makes an earlier menu stale in the reopening tests.
     */
    private static PrizeWheelMenu menu(TestPlayer player) {
        PrizeWheelMenu menu = new PrizeWheelMenu(1, player.getInventory());
        player.containerMenu = menu;
        return menu;
    }

    /**
     * FakePlayer whose disconnect state can be set and whose menu opening builds the menu
     * directly, so command tests can inspect containerMenu.
     */
    private static final class TestPlayer extends FakePlayer {
        /**
         * Returned by hasDisconnected, so a test can make the player count as gone.
         */
        boolean offline;

        TestPlayer(ServerLevel level) {
            // A random UUID gives every test player its own identity and so separate saved data.
            super(level, new GameProfile(UUID.randomUUID(), "PrizeWheelTest"));
        }

        @Override
        public boolean hasDisconnected() {
            return offline;
        }

        /**
         * Closes any open container, then builds the provider's menu with id 1 and installs it as
         * containerMenu, always reporting id 1.
         */
        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            closeContainer();
            containerMenu = provider.createMenu(1, getInventory(), this);
            return OptionalInt.of(1);
        }
    }
}
