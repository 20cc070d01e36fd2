/*
 * Game tests for activity and clue-casket reward sources as they appear in the NPC loot catalog
 * and the collection log. The first test checks that catalog entries are unique, that activity
 * sources are not bosses, that both search fields hit, that every possible casket reward is
 * displayed, and that no drop icon is empty. The second records rewards on a fake player, then
 * checks that counts accumulate, that untracked items are ignored, and that the data survives a
 * reload through sync and snapshot. The third opens real master caskets with a seeded random and
 * compares the delivered unique items to the recorded counts.
 */
package com.alsavia.anotherscape.loot;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.item.ClueTier;
import com.alsavia.anotherscape.item.RewardCasketItem;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_activity_loot")
@PrefixGameTestTemplate(false)
public final class ActivityLootGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void sourcesAndRewardNamesAreSearchable(GameTestHelper h) {
        List<NpcLootTableCatalog.NpcEntry> entries = NpcLootTableCatalog.entries();
        // The distinct-id count equals the list size only when no id appears twice.
        h.assertValueEqual(entries.stream().map(NpcLootTableCatalog.NpcEntry::id).distinct().count(), (long) entries.size(),
                "Each reward source has one catalog entry");

        for (String source : List.of(
                "tempoross",
                "wintertodt",
                "guardians_of_the_rift"
        )) {
            NpcLootTableCatalog.NpcEntry entry = entries.stream()
                    .filter(candidate -> candidate.id().equals(id(source))).findFirst().orElseThrow();
            // The entry must be flagged as an activity and not as a boss, so its rewards never
            // feed kill counts.
            h.assertTrue(entry.activity() && !entry.boss(), "Activity rewards do not imply NPC kills");
            h.assertTrue(!entry.drops().isEmpty(), source + " lists rewards");
            h.assertTrue(entry.drops().stream().anyMatch(CollectionLogData::isTrackable),
                    source + " has collection slots");
        }

        NpcLootTableCatalog.NpcEntry tempoross = entries.stream()
                .filter(entry -> entry.id().equals(id("tempoross"))).findFirst().orElseThrow();
        // searchText is checked for a reward name, while sourceSearchText below is checked for a
        // container name.
        h.assertTrue(tempoross.searchText().contains("fish barrel"), "Reward-name search finds Tempoross");

        NpcLootTableCatalog.NpcEntry wintertodt = entries.stream()
                .filter(entry -> entry.id().equals(id("wintertodt"))).findFirst().orElseThrow();
        h.assertTrue(wintertodt.sourceSearchText().contains("supply crate"),
                "Container-name search finds Wintertodt in either tab");

        for (ClueTier tier : ClueTier.values()) {
            NpcLootTableCatalog.NpcEntry entry = entries.stream()
                    .filter(candidate -> candidate.id().equals(clueId(tier))).findFirst().orElseThrow();
            h.assertTrue(entry.sourceSearchText().contains("casket"), "Casket alias is searchable");

            // Every reward the casket can roll must be shown in the book.
            List<ResourceLocation> displayed = entry.drops().stream()
                    .map(drop -> BuiltInRegistries.ITEM.getKey(drop.stack().getItem())).toList();
            for (ResourceLocation reward : RewardCasketItem.possibleRewardIds(tier)) {
                h.assertTrue(displayed.contains(reward), tier + " reward missing from book: " + reward);
            }
        }

        for (NpcLootTableCatalog.NpcEntry entry : entries) {
            // An empty stack means the drop could not be resolved to an item icon.
            h.assertTrue(entry.drops().stream().noneMatch(drop -> drop.stack().isEmpty()),
                    entry.id() + " has no unresolved reward icons");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void activityCreditSurvivesSyncAndDoesNotAwardBossKills(GameTestHelper h) {
        FakePlayer player = player(h);
        ResourceLocation source = id("tempoross");
        ItemStack unique = CollectionLogData.displayDrops(source).stream().filter(CollectionLogData::isTrackable)
                .map(OsrsNpcDrops.DisplayDrop::stack).findFirst().orElseThrow().copy();
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(unique.getItem());
        unique.setCount(2);
        // The unique is recorded twice, first with count 2 and then with count 1, so the expected
        // total is 2 + 1 = 3. The diamond checks that untracked items are ignored.
        CollectionLogData.recordActivityReward(player, source, List.of(unique, new ItemStack(Items.DIAMOND)));
        unique.setCount(1);
        CollectionLogData.recordActivityReward(player, source, List.of(unique));

        // The compound is copied so that later changes on the player cannot alter the expected
        // value.
        CompoundTag saved = player.getPersistentData().getCompound("AnotherscapeCollectionLog").copy();
        h.assertValueEqual(saved.getCompound("Entries").getCompound(source.toString()).getLong(item.toString()), 3L,
                "Duplicate uniques accumulate their earned amounts");
        h.assertTrue(!saved.getCompound("Entries").getCompound(source.toString()).contains("minecraft:diamond"),
                "Routine supplies do not fill unique slots");
        h.assertTrue(saved.getCompound("Bosses").isEmpty(), "Rewards never create kill/PB records");

        // A fresh fake player with a new UUID receives the saved compound, simulating a reload of
        // that data.
        FakePlayer reloaded = player(h);
        reloaded.getPersistentData().put("AnotherscapeCollectionLog", saved);
        CollectionLogData.sync(reloaded);
        // sync must leave a valid saved compound exactly as it was.
        h.assertValueEqual(reloaded.getPersistentData().getCompound("AnotherscapeCollectionLog"), saved,
                "Saved activity entries remain valid during synchronization");
        CollectionLogPayload snapshot = CollectionLogData.snapshot(reloaded);
        h.assertValueEqual(snapshot.entries(), List.of(new CollectionLogPayload.CollectedEntry(source, item, 3L)),
                "The client snapshot includes the saved activity unique and exact earned count");
        h.assertTrue(snapshot.bosses().isEmpty(), "The client snapshot has no activity kill/PB records");
        h.assertValueEqual(CollectionLogData.totalBossKills(reloaded), 0L,
                "Activity rewards do not count as boss kills");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void openingRealCasketsCreditsDeliveredUniques(GameTestHelper h) {
        FakePlayer player = player(h);
        // A fixed seed makes the casket rolls repeatable from run to run.
        player.getRandom().setSeed(90210L);
        List<String> trackableIds = CollectionLogData.displayDrops(clueId(ClueTier.MASTER)).stream()
                .filter(CollectionLogData::isTrackable)
                .map(drop -> BuiltInRegistries.ITEM.getKey(drop.stack().getItem()).toString()).toList();
        Map<String, Long> delivered = new HashMap<>();

        for (int attempt = 0; attempt < 12; attempt++) {
            // The inventory is cleared before each opening, so the slot scan below counts each
            // delivered item only once.
            player.getInventory().clearContent();
            RewardCasketItem casket = (RewardCasketItem) ModItems.rewardCasket(ClueTier.MASTER).get();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(casket));
            casket.use(h.getLevel(), player, InteractionHand.MAIN_HAND);

            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack reward = player.getInventory().getItem(slot);
                String itemId = BuiltInRegistries.ITEM.getKey(reward.getItem()).toString();
                // Only trackable ids are tallied, because the collection log records only those.
                if (!reward.isEmpty() && trackableIds.contains(itemId)) {
                    delivered.merge(itemId, (long) reward.getCount(), Long::sum);
                }
            }
        }

        CompoundTag entries = player.getPersistentData().getCompound("AnotherscapeCollectionLog").getCompound("Entries")
                .getCompound(clueId(ClueTier.MASTER).toString());
        h.assertTrue(!entries.isEmpty(), "Opening caskets records earned unique rewards");
        Map<String, Long> recorded = new HashMap<>();
        for (String key : entries.getAllKeys()) recorded.put(key, entries.getLong(key));
        // Map equality requires the same keys and the same counts, so a missing, extra or
        // miscounted unique fails the test.
        h.assertValueEqual(recorded, delivered,
                "Saved casket collection counts exactly match the delivered unique items");
        h.assertValueEqual(CollectionLogData.totalBossKills(player), 0L, "Caskets do not award boss kills");
        h.succeed();
    }

    private static FakePlayer player(GameTestHelper h) {
        // Each call uses a random UUID, so the players in different tests or reloads never share
        // an identity.
        return new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "ActivityLootTest"));
    }

    private static ResourceLocation clueId(ClueTier tier) {
        return id("clue_" + tier.name().toLowerCase(Locale.ROOT));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
    }
}
