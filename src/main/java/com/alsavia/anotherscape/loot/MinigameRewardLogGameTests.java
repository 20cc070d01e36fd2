/*
 * Game tests that drive reward delivery through the real item and event code, then read the
 * results back from the player's inventory and the persisted collection-log data. Each delivery
 * test builds a fresh survival FakePlayer. Where randomness matters, seedFor scans seeds with a
 * predicate that replays the random draws the reward code is expected to make, so the chosen seed
 * gives a known outcome. The count and earned helpers then compare delivered stacks with the
 * "AnotherscapeCollectionLog" entries. The Tempoross test instead sweeps every roll of each reward
 * table and checks the container preview against the results.
 */
package com.alsavia.anotherscape.loot;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.expansion.AdventureEvents;
import com.alsavia.anotherscape.expansion.ExpansionData;
import com.alsavia.anotherscape.item.MinigameRewardContainerItem;
import com.alsavia.anotherscape.minigame.TemporossRewardTable;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests activity-reward delivery through the real paths instead of constructing log data manually:
 * real crates, caches, minigame pulls, and Adventure purchases. A replaced duplicate must not create a
 * collection credit, while a duplicate replacement reward remains delivered and counted normally.
 */
@GameTestHolder("anotherscape_activity_loot")
@PrefixGameTestTemplate(false)
public final class MinigameRewardLogGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void temporossPreviewCoversEveryReachableRewardAndQuantity(GameTestHelper h) {
        // For each reward, holds the lowest minimum quantity and the highest maximum quantity seen
        // across all rolls.
        Map<TemporossRewardTable.Reward, int[]> outcomes = new EnumMap<>(TemporossRewardTable.Reward.class);
        // Each loop walks one table's whole roll range, for example rareReward over 0–7999.
        // fishReward also takes a level, so it is swept for every level from 1 to 99.
        for (int roll = 0; roll < 8000; roll++) include(outcomes, TemporossRewardTable.rareReward(roll));
        for (int roll = 0; roll < 160; roll++) include(outcomes, TemporossRewardTable.primaryReward(roll));
        for (int level = 1; level <= 99; level++) {
            for (int roll = 0; roll < 3600; roll++) include(outcomes, TemporossRewardTable.fishReward(level, roll));
        }
        for (int roll = 0; roll < 880; roll++) include(outcomes, TemporossRewardTable.supplyReward(roll));

        List<OsrsNpcDrops.DisplayDrop> displayed = MinigameRewardContainerItem.displayDrops(
                MinigameRewardContainerItem.Pool.TEMPOROSS);
        // Equal sizes catch extra or missing preview entries, and the loop below checks that each
        // rolled outcome is actually present.
        h.assertValueEqual(displayed.size(), outcomes.size(), "Every actual outcome appears exactly once");
        for (var outcome : outcomes.entrySet()) {
            // The item path is the lowercased reward name, except that REWARD_CASKET maps to the
            // hard casket. FEATHER is a vanilla item, so its namespace is minecraft; for example,
            // SOAKED_PAGE becomes anotherscape:soaked_page.
            String item = switch (outcome.getKey()) {
                case REWARD_CASKET -> "reward_casket_hard";
                default -> outcome.getKey().name().toLowerCase(Locale.ROOT);
            };
            ResourceLocation expected = ResourceLocation.fromNamespaceAndPath(
                    outcome.getKey() == TemporossRewardTable.Reward.FEATHER
                            ? "minecraft" : "anotherscape", item);
            OsrsNpcDrops.DisplayDrop drop = displayed.stream()
                    .filter(candidate -> BuiltInRegistries.ITEM.getKey(candidate.stack().getItem()).equals(expected))
                    .findFirst().orElseThrow(() -> new AssertionError("Missing Tempoross outcome " + expected));
            // The preview range must contain the rolled range: if rolls gave 3 to 10, a preview of
            // 1 to 12 passes and a preview of 5 to 12 fails.
            h.assertTrue(drop.minCount() <= outcome.getValue()[0]
                    && drop.maxCount() >= outcome.getValue()[1],
                    expected + " preview covers actual rolled quantities");
            if (outcome.getKey() == TemporossRewardTable.Reward.SOAKED_PAGE) {
                // 25 is the page count that a replaced duplicate barrel pays in the next test.
                h.assertValueEqual(drop.maxCount(), 25, "Duplicate storage rewards show replacement page quantity");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void physicalRewardPoolCreditsBarrelOnceAndReplacesDuplicates(GameTestHelper h) {
        FakePlayer player = player(h);
        // The predicate mirrors a single rare-table roll, so this seed yields a barrel only while
        // the claim's first draw from the player's random is that roll.
        long seed = seedFor(random -> {
            int roll = random.nextInt(8000);
            return TemporossRewardTable.rareReward(roll).reward() == TemporossRewardTable.Reward.FISH_BARREL;
        });
        player.getRandom().setSeed(seed);
        MinigameRewardContainerItem.addTemporossRewardPulls(player, 1);
        h.assertValueEqual(MinigameRewardContainerItem.claimTemporossRewardPool(player), 1,
                "One banked pull is claimed");
        // earned reads the persisted log, so a count of 1 shows that the credit survived inventory
        // insertion.
        h.assertValueEqual(earned(player, "tempoross", "fish_barrel"), 1L,
                "Inventory insertion preserves earned barrel collection credit");
        h.assertValueEqual(count(player, "fish_barrel"), 1, "The actual barrel was delivered");

        // Reseeding repeats the exact barrel roll, which makes the second reward a duplicate.
        player.getRandom().setSeed(seed);
        MinigameRewardContainerItem.addTemporossRewardPulls(player, 1);
        MinigameRewardContainerItem.claimTemporossRewardPool(player);
        // The count stays at 1, because the duplicate is replaced by pages instead of being logged
        // again.
        h.assertValueEqual(earned(player, "tempoross", "fish_barrel"), 1L,
                "Replaced duplicate does not invent a second collected barrel");
        h.assertValueEqual(count(player, "soaked_page"), 25, "Duplicate barrel pays its documented page reward");
        // Both banked pulls were claimed, so the balance is back to zero.
        h.assertValueEqual(MinigameRewardContainerItem.temporossRewardPulls(player), 0,
                "Claimed banked balance is consumed");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void openingRealCratesAndCachesCreditsTheirActualUniques(GameTestHelper h) {
        FakePlayer winterPlayer = player(h);
        // Mirrors the crate's draws: a nextInt(100) below 45, then one nextInt(8001) consumed,
        // then a 1-in-300 hit. The assertions below expect that sequence to yield the phoenix.
        winterPlayer.getRandom().setSeed(seedFor(random -> {
            if (random.nextInt(100) >= 45) return false;
            random.nextInt(8001);
            return random.nextInt(300) == 0;
        }));
        MinigameRewardContainerItem winterCrate = (MinigameRewardContainerItem) ModItems.WINTERTODT_SUPPLY_CRATE.get();
        // withRolls(1L) builds a crate holding one roll, and use opens it the way a right-click
        // would.
        winterPlayer.setItemInHand(InteractionHand.MAIN_HAND, winterCrate.withRolls(1L));
        winterCrate.use(h.getLevel(), winterPlayer, InteractionHand.MAIN_HAND);
        h.assertValueEqual(earned(winterPlayer, "wintertodt", "phoenix"), 1L,
                "Phoenix reward remains intact for the collection hook after delivery");
        h.assertValueEqual(count(winterPlayer, "phoenix"), 1, "Phoenix is delivered to inventory");

        FakePlayer guardianPlayer = player(h);
        guardianPlayer.getRandom().setSeed(seedFor(random -> {
            // The first three draws stand in for the cache's earlier rolls. A 1-in-7 hit consumes
            // an extra nextInt(3), keeping the sequence aligned before the final 1-in-18 check.
            random.nextInt(12); random.nextInt(19); random.nextInt(4);
            if (random.nextInt(7) == 0) random.nextInt(3);
            return random.nextInt(18) == 0;
        }));
        MinigameRewardContainerItem cache = (MinigameRewardContainerItem) ModItems.GUARDIAN_REWARD_CACHE.get();
        guardianPlayer.setItemInHand(InteractionHand.MAIN_HAND, cache.withRolls(1L));
        cache.use(h.getLevel(), guardianPlayer, InteractionHand.MAIN_HAND);

        // Each piece's log count must equal its delivered count, and the four logged counts must
        // sum to 1, so exactly one piece is both delivered and recorded.
        long raiment = 0L;
        for (String item : List.of("hat_of_the_eye", "robe_top_of_the_eye",
                "robe_bottoms_of_the_eye", "boots_of_the_eye")) {
            long logged = earned(guardianPlayer, "guardians_of_the_rift", item);
            h.assertValueEqual(logged, (long) count(guardianPlayer, item),
                    "Delivered raiment matches its collection credit");
            raiment += logged;
        }
        h.assertValueEqual(raiment, 1L, "The deterministic search awards and records one real raiment piece");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void adventurePurchasesLogOnlyPaidAndDeliveredRewards(GameTestHelper h) {
        FakePlayer player = player(h);
        CompoundTag quests = new CompoundTag();
        quests.putString("Completed", "tutorial_island");
        player.getPersistentData().put("AnotherscapeQuests", quests);
        // With 800 foundry reputation and a final balance of 0 after two purchases, each blade
        // costs 400 in this setup. The third buy finds a balance of 0 and must neither deliver nor
        // log anything.
        ExpansionData.credit(player, "foundry", 800);
        AdventureEvents.buy(player, "colossal_blade");
        AdventureEvents.buy(player, "colossal_blade");
        AdventureEvents.buy(player, "colossal_blade");
        h.assertValueEqual(ExpansionData.balance(player, "foundry"), 0,
                "Two purchases spend the available reputation");
        h.assertValueEqual(count(player, "colossal_blade"), 2, "Only paid rewards are delivered");
        h.assertValueEqual(earned(player, "giants_foundry", "colossal_blade"), 2L,
                "Mutation during inventory insertion preserves counts; unaffordable purchase never earns credit");
        h.succeed();
    }

    private static void include(Map<TemporossRewardTable.Reward, int[]> outcomes,
            TemporossRewardTable.Drop drop) {
        // NONE and the two table markers are not expected as preview entries, so they are left out
        // of the outcome map.
        if (drop.reward() == TemporossRewardTable.Reward.NONE
                || drop.reward() == TemporossRewardTable.Reward.FISH_TABLE
                || drop.reward() == TemporossRewardTable.Reward.SUPPLY_TABLE) return;
        // Starting at {MAX_VALUE, 0} lets the first drop set both ends of the range.
        int[] range = outcomes.computeIfAbsent(drop.reward(), ignored -> new int[]{Integer.MAX_VALUE, 0});
        range[0] = Math.min(range[0], drop.minimumQuantity());
        range[1] = Math.max(range[1], drop.maximumQuantity());
    }

    private static long seedFor(Predicate<RandomSource> predicate) {
        // A linear scan from seed 0 returns the same seed on every run. If no seed below 100000
        // matches, the test fails.
        for (long seed = 0L; seed < 100000L; seed++) {
            if (predicate.test(RandomSource.create(seed))) return seed;
        }
        throw new AssertionError("Could not find a deterministic reward seed");
    }

    private static FakePlayer player(GameTestHelper h) {
        // Each call uses a new random profile, so the players created within one test stay
        // separate.
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "RewardLogTest"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static int count(FakePlayer player, String item) {
        ResourceLocation key = ActivityRewardSources.id(item);
        // Sums stack counts over the main inventory list only, matching items by the registry id
        // that ActivityRewardSources.id builds.
        return player.getInventory().items.stream()
                .filter(stack -> !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(key))
                .mapToInt(ItemStack::getCount).sum();
    }

    private static long earned(FakePlayer player, String source, String item) {
        // Missing compounds and keys read as empty or 0 in vanilla NBT, so an item that was never
        // logged returns 0.
        return player.getPersistentData().getCompound("AnotherscapeCollectionLog").getCompound("Entries")
                .getCompound(ActivityRewardSources.id(source).toString())
                .getLong(ActivityRewardSources.id(item).toString());
    }
}
