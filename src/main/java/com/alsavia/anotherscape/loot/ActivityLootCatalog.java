/*
 * Builds one ordered table of reward sources for the collection book, keyed by id. It holds a
 * clue-scroll casket source for each ClueTier, followed by the entries supplied by
 * ActivityRewardSources. entries and find both read this single table through the holder class,
 * and construction fails if two sources share an id.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.item.ClueTier;
import com.alsavia.anotherscape.item.RewardCasketItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Activity reward sources and Treasure Trails rewards shown in the collection book. */
public final class ActivityLootCatalog {
    private ActivityLootCatalog() {}

    public static List<ActivityRewardSources.Source> entries() {
        return List.copyOf(Sources.BY_ID.values());
    }

    public static ActivityRewardSources.Source find(ResourceLocation id) {
        return Sources.BY_ID.get(id);
    }

    private static Map<ResourceLocation, ActivityRewardSources.Source> createSources() {
        List<ActivityRewardSources.Source> entries = new ArrayList<>();
        for (ClueTier tier : ClueTier.values()) {
            // The id is the lowercased tier name after "clue_"; for example, MASTER becomes
            // anotherscape:clue_master.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape",
                    "clue_" + tier.name().toLowerCase(Locale.ROOT));
            entries.add(new ActivityRewardSources.Source(id, "Clue Scrolls (" + tier.displayName() + ")",
                    RewardCasketItem.displayDrops(tier),
                    tier.displayName() + " clue scroll reward casket. Treasure Trails: "
                            + tier.minimumRewardRolls() + "-" + tier.maximumRewardRolls()
                            + " treasure rolls per casket. Hover rewards for odds."));
        }
        entries.addAll(ActivityRewardSources.entries());

        Map<ResourceLocation, ActivityRewardSources.Source> result = new LinkedHashMap<>();
        for (ActivityRewardSources.Source source : entries) {
            // putIfAbsent returns the existing source when an id is already present. Clue ids and
            // activity ids share one map, so any collision throws while the table is being built.
            if (result.putIfAbsent(source.id(), source) != null) {
                throw new IllegalStateException("Duplicate activity reward source: " + source.id());
            }
        }
        // LinkedHashMap keeps insertion order, so entries() returns the clue tiers in enum order,
        // followed by the activity sources in the order they were supplied.
        return Collections.unmodifiableMap(result);
    }

    // Holder class: the source table is built lazily on first lookup.
    private static final class Sources {
        private static final Map<ResourceLocation, ActivityRewardSources.Source> BY_ID = createSources();
    }
}
