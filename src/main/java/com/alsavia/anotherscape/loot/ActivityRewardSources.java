/*
 * Builds the loot-book entries for activity rewards: minigame reward pools, currency shops and a
 * few encounters, each wrapped as a Source holding an id, display name, preview drops and
 * description. entries() assembles the whole list in a fixed order and pulls drop previews from
 * the minigame, Barrows, treasure and Motherlode classes. addShop turns each currency's rows in
 * ExpansionRules.REWARDS into shop drops and then appends hand-written extras for that currency.
 * shopSource is the single mapping from a currency key to a source id, used by addShop and open to
 * other callers.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.ActivityCoinRewards;
import com.alsavia.anotherscape.expansion.ExpansionData;
import com.alsavia.anotherscape.expansion.ExpansionRules;
import com.alsavia.anotherscape.expansion.TreasureExpansion;
import com.alsavia.anotherscape.item.MinigameRewardContainerItem;
import com.alsavia.anotherscape.minigame.BarrowsEncounter;
import com.alsavia.anotherscape.world.MotherlodeMiningRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ActivityRewardSources {
    private ActivityRewardSources() {
    }

    /**
     * One loot-book entry; the compact constructor replaces drops with an unmodifiable copy, so
     * later changes to the caller's list do not reach the entry, and a null list or null element
     * throws.
     */
    public record Source(ResourceLocation id, String name, List<OsrsNpcDrops.DisplayDrop> drops, String description) {
        public Source {
            drops = List.copyOf(drops);
        }
    }

    /**
     * Every source id lives in the "anotherscape" namespace, so id("barrows") yields
     * anotherscape:barrows.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
    }

    /**
     * Maps a shop currency key to its activity's id, e.g. "relics" to anotherscape:varrock_museum;
     * any key not listed throws IllegalArgumentException, so a new currency needs a case here
     * before addShop can register its shop.
     */
    public static ResourceLocation shopSource(String currency) {
        return switch (currency) {
            case "stardust" -> id("shooting_stars");
            case "foundry" -> id("giants_foundry");
            case "commendations" -> id("pest_control");
            case "contracts" -> id("mahogany_homes");
            case "hallowed" -> id("hallowed_sepulchre");
            case "relics" -> id("varrock_museum");
            case "clue_tokens" -> id("clue_token_rewards");
            default -> throw new IllegalArgumentException("Unknown activity currency: " + currency);
        };
    }

    /**
     * Rebuilds the list on each call and returns an unmodifiable copy, in a fixed order: three
     * minigame pools, the seven currency shops, Barrows, the Mimic, Motherlode Mine and Hunter
     * rumours.
     */
    public static List<Source> entries() {
        List<Source> result = new ArrayList<>();
        result.add(new Source(id("tempoross"), "Tempoross Reward Pool", MinigameRewardContainerItem.displayDrops(MinigameRewardContainerItem.Pool.TEMPOROSS),
                "Tempoross fishing minigame reward pool and reward casket. Each banked pull rolls once; fish depend on earned Fishing level."));
        result.add(new Source(id("wintertodt"), "Wintertodt Supply Crate", MinigameRewardContainerItem.displayDrops(MinigameRewardContainerItem.Pool.WINTERTODT),
                "Wintertodt Firemaking skilling boss supply crates. Open the crate for its stored rolls plus one Phoenix pet chance."));
        result.add(new Source(id("guardians_of_the_rift"), "Guardians of the Rift", MinigameRewardContainerItem.displayDrops(MinigameRewardContainerItem.Pool.GUARDIANS_OF_THE_RIFT),
                "GOTR Runecrafting minigame Guardian reward cache searches: runes, coins, abyssal pearls, raiment of the eye and abyssal dyes."));

        // Each shop's id comes from shopSource(currency), so the currency keys passed here must
        // match its cases exactly.
        addShop(result, "foundry", "Giant's Foundry", "Giants Foundry Smithing minigame reputation reward shop.");
        addShop(result, "stardust", "Shooting Stars", "Shooting Stars mining Distractions and Diversions stardust reward shop. Open gem packs for 3-7 diamonds or emeralds.");
        addShop(result, "commendations", "Pest Control", "Pest Control commendation points reward shop and Void Knight equipment. Supply packs contain 8 cooked beef and 32 arrows.");
        addShop(result, "contracts", "Mahogany Homes", "Mahogany Homes Construction contracts reward shop and Carpenter outfit.");
        addShop(result, "hallowed", "Hallowed Sepulchre", "Hallowed Sepulchre Agility coffin treasure and Hallowed mark reward shop. Ring of endurance is only available from floor 5.");
        addShop(result, "relics", "Varrock Museum", "Archaeology museum excavation, relic cleaning and donation rewards. Completing a four-relic set gives 10 crystal shards; the first set also gives an ornamental globe.");
        addShop(result, "clue_tokens", "Clue Token Rewards", "Treasure Trails clue scroll token reward shop. Trade clue tokens for a treasure display.");
        result.add(new Source(id("barrows"), "Barrows Reward Chest", BarrowsEncounter.displayDrops(),
                "Defeat all six Barrows brothers and open the central coffer. Seven equipment rolls, three rune rolls and guaranteed coin piles per chest."));
        result.add(new Source(id("mimic"), "The Mimic", TreasureExpansion.mimicDisplayDrops(),
                "Use a Mimic casket earned from a Master clue to enter the treasure encounter. Win for Master treasure, diamonds and clue tokens."));
        result.add(new Source(id("motherlode_mine"), "Motherlode Mine", motherlodeDrops(),
                "Motherlode Mine MLM pay-dirt washing and golden nugget Prospector reward shop. Also unlock a larger sack (200 nuggets), upper floor (50 nuggets, Mining 57) and upper hopper (50 nuggets). These upgrades are permanent account unlocks, not inventory items."));
        // The coin row uses the increased values of 188 and 1388 as its minimum and maximum, and
        // the pet row is a 1-in-1000 chance per completed rumour.
        result.add(new Source(id("hunter_rumours"), "Hunter Guild Rumours", List.of(
                new OsrsNpcDrops.DisplayDrop(new ItemStack(ModItems.COINS.get()), ActivityCoinRewards.increased(188), ActivityCoinRewards.increased(1388), 1, "Currency",
                        "Paid to your coin pouch. Amount depends on earned Hunter level and master tier; Hunter XP is also awarded.", "Varies"),
                drop("baby_chinchompa", 1, 1, 1000, "Unique", "Independent baby chinchompa pet chance per completed rumour.")),
                "Hunter Guild rumours tasks from Gilman, Cervus, Ornus, Aco, Teco and Wolf. Rewards include coins, Hunter experience and a rare baby chinchompa pet."));
        return List.copyOf(result);
    }

    /**
     * Collects every ExpansionRules reward priced in this currency as a fixed-count, oneIn 1 shop
     * row, appends the currency's non-shop loot below, and registers the result under
     * shopSource(currency).
     */
    private static void addShop(List<Source> sources, String currency, String name, String description) {
        List<OsrsNpcDrops.DisplayDrop> drops = new ArrayList<>();
        for (ExpansionRules.Reward reward : ExpansionRules.REWARDS) {
            if (reward.currency().equals(currency)) {
                // Underscores in the currency become spaces in the note, so a clue_tokens reward
                // costing N reads "Purchase for N clue tokens." followed by the buy command for
                // that reward id.
                drops.add(new OsrsNpcDrops.DisplayDrop(ExpansionData.stack(reward.id(), 1), reward.count(), reward.count(), 1, "Shop unique",
                        "Purchase for " + reward.cost() + " " + currency.replace('_', ' ') + ". /adventures buy " + reward.id(), "Shop"));
            }
        }
        // Currencies with empty branches get only their shop rows; an unknown currency falls to
        // default and then reaches shopSource, which throws.
        switch (currency) {
            case "stardust" -> {
                // Gem packs are shown as one row per gem type, each 3 to 7 stones at oneIn 2.
                drops.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(Items.DIAMOND), 3, 7, 2, "Gem pack", "Per opened gem pack from the stardust shop."));
                drops.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(Items.EMERALD), 3, 7, 2, "Gem pack", "Per opened gem pack from the stardust shop."));
            }
            case "foundry" -> {
            }
            case "commendations" -> {
                drops.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(Items.COOKED_BEEF), 8, 8, 1, "Supply pack", "Per opened Pest supply pack."));
                drops.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(Items.ARROW), 32, 32, 1, "Supply pack", "Per opened Pest supply pack."));
            }
            case "contracts" -> {
            }
            case "hallowed" -> {
                drops.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(Items.GOLD_INGOT), 2, 6, 1, "Coffin", "Per searched coffin; 2 on floor 1, rising to 6 on floor 5."));
                drops.add(drop("ring_of_endurance", 1, 1, 100, "Unique", "Per searched floor 5 coffin only."));
                drops.add(drop("clue_scroll_hard", 1, 1, 8, "Coffin", "Per searched coffin on floors 1-3 only."));
                drops.add(drop("clue_scroll_elite", 1, 1, 8, "Coffin", "Per searched coffin on floors 4-5 only."));
            }
            case "relics" -> {
                drops.add(drop("uncleaned_relic", 1, 1, 1, "Excavation", "One per successful museum excavation."));
                // Adds one 1-in-4 row for each relic type in ExpansionRules.RELICS.
                for (String relic : ExpansionRules.RELICS) {
                    drops.add(drop(relic, 1, 1, 4, "Unique relic", "Per cleaned uncleaned relic; donate all four types to complete a set."));
                }
                drops.add(drop("clue_scroll_medium", 1, 1, 20, "Cleaning", "Bonus chance when cleaning a relic."));
                drops.add(new OsrsNpcDrops.DisplayDrop(ExpansionData.stack("crystal_shard", 1), 10, 10, 1,
                        "Set completion", "Complete and donate a set of all four relics.", "Set reward"));
                drops.add(new OsrsNpcDrops.DisplayDrop(ExpansionData.stack("ornamental_globe", 1), 1, 1, 1,
                        "Unique", "Completion reward for the first donated four-relic set only.", "First set"));
            }
            case "clue_tokens" -> {
            }
            default -> {
            }
        }
        sources.add(new Source(shopSource(currency), name, drops, description));
    }

    /**
     * Builds the Motherlode preview: one washed-ore row per entry of MotherlodeMiningRules.ORES, a
     * golden nugget currency row at oneIn 32, then the four Prospector pieces priced through
     * MotherlodeMiningRules.price.
     */
    private static List<OsrsNpcDrops.DisplayDrop> motherlodeDrops() {
        List<OsrsNpcDrops.DisplayDrop> drops = new ArrayList<>();
        // Mining levels are indexed in step with ORES, so ORES[i] is shown with levels[i] (ORES[0]
        // with 30); ORES must not hold more than five entries or the loop reads past this array.
        int[] levels = {30, 40, 55, 70, 85};
        for (int index = 0; index < MotherlodeMiningRules.ORES.length; index++) {
            drops.add(new OsrsNpcDrops.DisplayDrop(ExpansionData.stack(MotherlodeMiningRules.ORES[index], 1), 1, 1, 1, "Washed ore",
                    "Per pay-dirt. Requires Mining " + levels[index] + "; chance depends on Mining level and earlier ore checks.", "Varies"));
        }
        ItemStack nugget = new ItemStack(Items.GOLD_NUGGET);
        // A vanilla gold nugget renamed "Golden nugget" serves only as the icon, since the nuggets
        // go to a saved balance rather than the inventory.
        nugget.set(DataComponents.CUSTOM_NAME, Component.literal("Golden nugget"));
        drops.add(new OsrsNpcDrops.DisplayDrop(nugget, 1, 1, 32, "Currency",
                "Per washed pay-dirt, replacing the ore roll. Added to your saved nugget balance; the icon represents currency, not an inventory item."));
        for (String piece : List.of("helmet", "jacket", "legs", "boots")) {
            drops.add(new OsrsNpcDrops.DisplayDrop(ExpansionData.stack("prospector_" + piece, 1), 1, 1, 1, "Shop unique",
                    "Purchase for " + MotherlodeMiningRules.price(piece) + " golden nuggets. /mlm buy " + piece, "Shop"));
        }
        return List.copyOf(drops);
    }

    /**
     * Shorthand for a one-item DisplayDrop of a mod item, using the six-argument form without a
     * trailing label.
     */
    private static OsrsNpcDrops.DisplayDrop drop(String item, int min, int max, int oneIn, String group, String note) {
        return new OsrsNpcDrops.DisplayDrop(ExpansionData.stack(item, 1), min, max, oneIn, group, note);
    }
}
