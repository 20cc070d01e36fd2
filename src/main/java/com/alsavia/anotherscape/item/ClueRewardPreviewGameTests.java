/*
 * Game tests that check clue casket reward previews against the reward logic in RewardCasketItem.
 * The first loops over every tier and compares preview rows and displayed drops with the possible
 * reward ids plus coins, then checks coin ranges, notes and which rows count as unique. The second
 * pins chance text, exact fractions and one-in values for selected tier and item pairs. The third
 * pins supply quantity ranges for the Beginner and Master tiers. Each test makes all its
 * assertions and then calls succeed; previews are looked up by item path in the anotherscape
 * namespace.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.expansion.TreasureExpansion;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing off, the template name "pvm_empty" is used as given rather than being
 * prefixed by the class name.
 */
@GameTestHolder("anotherscape_activity_loot")
@PrefixGameTestTemplate(false)
public final class ClueRewardPreviewGameTests {
    private ClueRewardPreviewGameTests() {}

    @GameTest(template = "pvm_empty")
    public static void everyTierShowsItsActualRewardPoolAndCoins(GameTestHelper h) {
        for (ClueTier tier : ClueTier.values()) {
            HashSet<ResourceLocation> expected = new HashSet<>(
                    RewardCasketItem.possibleRewardIds(tier));
            // Coins join the expected set because every tier's preview must list a coin row
            // alongside its possible rewards.
            expected.add(id("coins"));

            List<RewardCasketItem.RewardPreview> previews =
                    RewardCasketItem.rewardPreviews(tier);
            List<ResourceLocation> actual = previews.stream()
                    .map(RewardCasketItem.RewardPreview::itemId).toList();
            // Set equality checks which ids appear, and the size check below catches repeats. For
            // example, a list [a, a, coins] has set size 2 but list size 3.
            h.assertValueEqual(new HashSet<>(actual), expected,
                    tier + " includes every live reward");
            h.assertValueEqual(actual.size(), expected.size(),
                    tier + " has no duplicate reward rows");

            // Display drops are mapped back to registry keys, so a drop whose stack resolves to
            // another item makes the sets differ.
            List<ResourceLocation> displayed = RewardCasketItem.displayDrops(tier).stream()
                    .map(drop -> BuiltInRegistries.ITEM.getKey(drop.stack().getItem())).toList();
            h.assertValueEqual(new HashSet<>(displayed), expected,
                    tier + " rewards all resolve to real registered items");

            RewardCasketItem.RewardPreview coins = preview(tier, "coins");
            h.assertValueEqual(coins.minimum(), tier.minimumCoins(), "Guaranteed GP minimum");
            h.assertValueEqual(coins.maximum(), tier.maximumCoins(), "Guaranteed GP maximum");
            // Coins have a guaranteed row, and supplies such as death runes must note that their
            // chance applies per treasure roll.
            h.assertValueEqual(coins.chanceText(), "Always", "GP is guaranteed per casket");
            h.assertTrue(preview(tier, "death_rune").note().contains("Per treasure roll"),
                    "Supplies clearly distinguish rolls from caskets");
            // Every item in the tier's treasure pool must fall in a unique group, while coins and
            // supplies below must not.
            for (String unique : TreasureExpansion.pool(tier)) {
                h.assertTrue(preview(tier, unique).group().contains("unique"),
                        "Tier-specific treasure is collectible: " + unique);
            }
            h.assertFalse(coins.group().contains("unique"),
                    "Currency is excluded from collection slots");
            h.assertFalse(preview(tier, "death_rune").group().contains("unique"),
                    "Consumable supplies are excluded from collection slots");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void rewardRatesRespectPrestigeReplacementAndIndependentBonuses(GameTestHelper h) {
        RewardCasketItem.RewardPreview mediumRanger = preview(ClueTier.MEDIUM, "ranger_boots");
        // 3/1000 is not a unit fraction, so the text shows an approximate 1/333 (1000/3 rounded
        // down) and the note keeps the exact value.
        h.assertValueEqual(mediumRanger.chanceText(), "~1/333",
                "Non-unit fractions are marked approximate");
        h.assertTrue(mediumRanger.note().contains("3/1000"),
                "The exact Medium Ranger chance is available");

        RewardCasketItem.RewardPreview hardRanger = preview(ClueTier.HARD, "ranger_boots");
        h.assertTrue(hardRanger.note().contains("19999/20000000"),
                "The normal reward rate includes the prestige replacement roll");
        // The one-in values are compared as exact integers, so any change to the prestige
        // weighting shows up here.
        h.assertValueEqual(preview(ClueTier.HARD, "3rd_age_bow").oneIn(), 120_000,
                "Hard prestige chance includes all six equally weighted items");
        h.assertValueEqual(preview(ClueTier.MASTER, "3rd_age_bow").oneIn(), 7_500,
                "Master prestige chance includes all six equally weighted items");

        // The Elite casket's Master clue bonus is 1/5 per casket. Its note must start with "Per
        // casket" rather than a per-roll wording.
        h.assertValueEqual(preview(ClueTier.ELITE, "clue_scroll_master").chanceText(), "1/5",
                "The Master clue bonus remains per casket");
        h.assertTrue(preview(ClueTier.ELITE, "clue_scroll_master").note().startsWith("Per casket"),
                "The Master clue bonus must not be presented as a treasure-roll chance");
        h.assertValueEqual(preview(ClueTier.MASTER, "mimic_casket").oneIn(), 20, "Mimic access bonus rate");
        h.assertValueEqual(preview(ClueTier.MASTER, "bloodhound").oneIn(), 1_000, "Master casket pet rate");
        // The pet note must mention the survival-only restriction.
        h.assertTrue(preview(ClueTier.MASTER, "bloodhound").note().contains("survival only"),
                "The pet preview states its actual game-mode restriction");

        // Guthix scimitar variants count as clue uniques, while plain rune gear does not.
        h.assertTrue(preview(ClueTier.HARD, "rune_scimitar_guthix").group().contains("unique"),
                "Clue-specific scimitar variants are collectible");
        h.assertFalse(preview(ClueTier.HARD, "rune_platebody").group().contains("unique"),
                "Ordinary high-alchemy gear is not a clue unique");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void previewRangesRetainTheExistingCasketQuantityBalance(GameTestHelper h) {
        List<ClueRewardTable.Reward> supplies = List.of(
                ClueRewardTable.Reward.GOLD_INGOT,
                ClueRewardTable.Reward.EMERALD,
                ClueRewardTable.Reward.DEATH_RUNE,
                ClueRewardTable.Reward.BLOOD_RUNE,
                ClueRewardTable.Reward.FIRELIGHTER,
                ClueRewardTable.Reward.PURPLE_SWEETS,
                ClueRewardTable.Reward.DIAMOND);
        // Rows line up with the supplies list by index. For example, row 2 is death rune: {5, 12}
        // for Beginner and {20, 47} for Master.
        int[][] beginner = {{2, 5}, {1, 3}, {5, 12}, {5, 10}, {4, 10}, {2, 5}, {1, 1}};
        int[][] master = {{7, 20}, {3, 10}, {20, 47}, {15, 35}, {19, 40}, {12, 25}, {2, 4}};
        for (int index = 0; index < supplies.size(); index++) {
            ClueRewardTable.Reward reward = supplies.get(index);
            h.assertValueEqual(RewardCasketItem.rewardCountRange(ClueTier.BEGINNER, reward),
                    new RewardCasketItem.RewardCountRange(beginner[index][0], beginner[index][1]),
                    "Beginner quantities remain unchanged: " + reward);
            h.assertValueEqual(RewardCasketItem.rewardCountRange(ClueTier.MASTER, reward),
                    new RewardCasketItem.RewardCountRange(master[index][0], master[index][1]),
                    "Master quantities remain unchanged: " + reward);
        }
        h.succeed();
    }

    private static RewardCasketItem.RewardPreview preview(ClueTier tier, String path) {
        // orElseThrow fails the calling test with an exception when the tier has no preview for
        // that item path.
        return RewardCasketItem.rewardPreviews(tier).stream()
                .filter(reward -> reward.itemId().equals(id(path)))
                .findFirst().orElseThrow();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
    }
}
