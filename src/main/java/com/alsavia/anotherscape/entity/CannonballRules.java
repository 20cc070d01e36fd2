/*
 * Builds a fixed table of cannonball impact damage and burn time, keyed by item path, and answers
 * lookups against it.
 */
package com.alsavia.anotherscape.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Dwarf Cannon ammunition and its direct-hit damage.
 */
public final class CannonballRules {
	/**
	 * Built once when the class loads and immutable afterwards.
	 */
	private static final Map<String, Profile> PROFILES = profiles();

	private CannonballRules() {
	}

	/**
	 * Returns the profile for a cannonball item path, or null if the item is not supported.
	 */
	public static Profile profile(String itemPath) {
		return PROFILES.get(itemPath);
	}

	public static boolean isSupported(String itemPath) {
		return profile(itemPath) != null;
	}

	/**
	 * Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the tier order
	 * in which entries were added is not kept.
	 */
	public static Set<String> supportedItemPaths() {
		return PROFILES.keySet();
	}

	private static Map<String, Profile> profiles() {
		Map<String, Profile> profiles = new LinkedHashMap<>();
		addTier(profiles, "bronze", 7.0F, true);
		addTier(profiles, "iron", 8.0F, true);
		addTier(profiles, "steel", 10.0F, true);
		addTier(profiles, "mithril", 12.0F, true);
		addTier(profiles, "granite", 13.0F, false);
		addTier(profiles, "adamant", 15.0F, true);
		addTier(profiles, "rune", 18.0F, true);
		addTier(profiles, "dragon", 22.0F, true);
		return Map.copyOf(profiles);
	}

	/**
	 * Adds the plain round and, when flagged, an incendiary round with the same damage and 5
	 * seconds of burning. Granite is the only tier without an incendiary variant, so the table has
	 * 15 entries.
	 */
	private static void addTier(Map<String, Profile> profiles, String tier, float impactDamage,
			boolean hasIncendiaryVariant) {
		profiles.put(tier + "_cannonball", new Profile(impactDamage, 0.0F));
		if (hasIncendiaryVariant) {
			profiles.put(tier + "_incendiary_cannonball", new Profile(impactDamage, 5.0F));
		}
	}

	public record Profile(float impactDamage, float burnSeconds) {
		public boolean incendiary() {
			// A round counts as incendiary only when its burn time is positive.
			return burnSeconds > 0.0F;
		}
	}
}
