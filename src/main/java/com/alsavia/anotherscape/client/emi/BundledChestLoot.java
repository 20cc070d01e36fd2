/*
 * Lists every item a loot table can yield by reading its JSON from the mod's classpath resources,
 * without needing a running server. possibleRewardIds starts a recursive walk. collectTable reads
 * each pool's entries, and collectEntry records item entries, follows string loot_table references
 * and descends into children. One visited set is shared across the whole walk, which stops cycles
 * and repeat reads. The results keep first-seen order with duplicates removed.
 */
package com.alsavia.anotherscape.client.emi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alsavia.anotherscape.AnotherScape;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class BundledChestLoot {
	/**
	 * The order here sets the order in which chest tiers are registered in EMI.
	 */
	static final List<String> TIERS = List.of("common", "uncommon", "rare", "epic", "legendary");

	private BundledChestLoot() {
	}

	static ResourceLocation tableId(String tier) {
		return ResourceLocation.fromNamespaceAndPath(
			"anotherscape", "chests/osrs_arena_" + tier);
	}

	static List<ResourceLocation> possibleRewardIds(ResourceLocation tableId) {
		LinkedHashSet<ResourceLocation> rewards = new LinkedHashSet<>();
		collectTable(tableId, rewards, new LinkedHashSet<>());
		return List.copyOf(rewards);
	}

	private static void collectTable(
			ResourceLocation tableId, Set<ResourceLocation> rewards, Set<ResourceLocation> visited) {
		// add returns false for a table already seen, so a table referenced twice or in a cycle is
		// read only once.
		if (!visited.add(tableId)) {
			return;
		}
		// For example, anotherscape:chests/osrs_arena_rare resolves to
		// /data/anotherscape/loot_table/chests/osrs_arena_rare.json.
		String path = "/data/" + tableId.getNamespace() + "/loot_table/" + tableId.getPath() + ".json";
		try (InputStream stream = BundledChestLoot.class.getResourceAsStream(path)) {
			if (stream == null) {
				throw new IOException("Missing bundled loot table " + path);
			}
			try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				for (JsonElement pool : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
					for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
						collectEntry(entry, rewards, visited);
					}
				}
			}
		} catch (IOException | RuntimeException exception) {
			// Failures are logged, not thrown. Items collected before the failure stay in the set,
			// so a broken table yields a partial list.
			AnotherScape.LOGGER.warn("Could not read EMI loot sources from {}", tableId, exception);
		}
	}

	private static void collectEntry(
			JsonElement element, Set<ResourceLocation> rewards, Set<ResourceLocation> visited) {
		JsonObject entry = element.getAsJsonObject();
		String type = entry.get("type").getAsString();
		if ("minecraft:item".equals(type)) {
			// An item entry with weight zero or less is left out; an entry without a weight is
			// included.
			if (!entry.has("weight") || entry.get("weight").getAsInt() > 0) {
				rewards.add(ResourceLocation.parse(entry.get("name").getAsString()));
			}
		} else if ("minecraft:loot_table".equals(type)
				&& entry.has("value")
				&& entry.get("value").isJsonPrimitive()) {
			collectTable(ResourceLocation.parse(entry.get("value").getAsString()), rewards, visited);
		}
		// Children are walked for every entry type, so items nested inside grouping entries are
		// found too.
		if (entry.has("children")) {
			for (JsonElement child : entry.getAsJsonArray("children")) {
				collectEntry(child, rewards, visited);
			}
		}
	}
}
