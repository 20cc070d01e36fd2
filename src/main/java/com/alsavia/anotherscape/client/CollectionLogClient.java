/*
 * Keeps the client's copy of the collection log: item counts per source and item, plus a record
 * per boss. accept rebuilds both lookups from a payload's lists and swaps them in whole. The query
 * methods only read the current lookups and return 0 or false for anything absent, including every
 * query made before the first accept.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.loot.CollectionLogPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class CollectionLogClient {
    private record EntryKey(ResourceLocation sourceId, ResourceLocation itemId) {
    }

    /**
     * Always replaced by a new immutable map rather than mutated, so a reader sees either the old
     * snapshot or the new one.
     */
    private static Map<EntryKey, Long> entries = Map.of();
    private static Map<ResourceLocation, CollectionLogPayload.BossRecord> bosses = Map.of();

    private CollectionLogClient() {
    }

    public static void accept(List<CollectionLogPayload.CollectedEntry> collectedEntries,
            List<CollectionLogPayload.BossRecord> bossRecords) {
        Map<EntryKey, Long> updatedEntries = new HashMap<>();
        for (CollectionLogPayload.CollectedEntry entry : collectedEntries) {
            // Zero or negative counts are skipped, so they read as 0 through count, exactly like
            // entries never sent.
            if (entry.count() > 0L) {
                updatedEntries.put(new EntryKey(entry.sourceId(), entry.itemId()), entry.count());
            }
        }

        Map<ResourceLocation, CollectionLogPayload.BossRecord> updatedBosses = new HashMap<>();
        for (CollectionLogPayload.BossRecord record : bossRecords) {
            // If two records share a bossId, the later one in the list wins.
            updatedBosses.put(record.bossId(), record);
        }

        entries = Map.copyOf(updatedEntries);
        bosses = Map.copyOf(updatedBosses);
    }

    public static boolean obtained(ResourceLocation sourceId, ResourceLocation itemId) {
        return count(sourceId, itemId) > 0L;
    }

    public static long count(ResourceLocation sourceId, ResourceLocation itemId) {
        return entries.getOrDefault(new EntryKey(sourceId, itemId), 0L);
    }

    public static long kills(ResourceLocation bossId) {
        CollectionLogPayload.BossRecord record = bosses.get(bossId);
        // An unknown boss reports 0, the same value as bestTicks below.
        return record == null ? 0L : record.kills();
    }

    public static long bestTicks(ResourceLocation bossId) {
        CollectionLogPayload.BossRecord record = bosses.get(bossId);
        return record == null ? 0L : record.bestTicks();
    }
}
