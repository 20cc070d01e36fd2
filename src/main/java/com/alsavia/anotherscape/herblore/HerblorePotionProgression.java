/*
 * Holds a fixed table of Herblore brew rules keyed by full potion id. Each rule gives the level
 * needed to brew that result and the experience it awards. The table is built once when the class
 * loads and cannot be modified afterwards. Ids without an entry get a level-1 rule with the
 * default experience.
 */
package com.alsavia.anotherscape.herblore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HerblorePotionProgression {
    public static final int MINIMUM_LEVEL = 1;
    /**
     * This is the experience for potions that have no table entry.
     */
    public static final long DEFAULT_BREWING_EXPERIENCE = 12L;

    private static final Map<String, BrewRule> RULES = createRules();

    private HerblorePotionProgression() {
    }

    /**
     * A fresh default rule is allocated on each miss. For example, an unlisted id returns level 1
     * and 12 experience, while "minecraft:strong_healing" returns level 1 and 24.
     */
    public static BrewRule rule(String potionId) {
        return RULES.getOrDefault(potionId, new BrewRule(MINIMUM_LEVEL, DEFAULT_BREWING_EXPERIENCE));
    }

    /**
     * This lets callers tell a real entry from the default, which rule alone cannot show.
     */
    public static boolean hasExplicitRule(String potionId) {
        return RULES.containsKey(potionId);
    }

    /**
     * Returns the shared unmodifiable map, which iterates in the order entries are added below;
     * any attempt to change it throws UnsupportedOperationException.
     */
    public static Map<String, BrewRule> knownRules() {
        return RULES;
    }

    private static Map<String, BrewRule> createRules() {
        Map<String, BrewRule> rules = new LinkedHashMap<>();

        // These entries carry their own level requirements. A repeated path would silently replace
        // the earlier entry.
        osrs(rules, "guam_unfinished", 3, 5);
        osrs(rules, "marrentill_unfinished", 5, 6);
        osrs(rules, "tarromin_unfinished", 12, 8);
        osrs(rules, "harralander_unfinished", 22, 10);
        osrs(rules, "ranarr_unfinished", 38, 14);
        osrs(rules, "toadflax_unfinished", 34, 12);
        osrs(rules, "irit_unfinished", 45, 16);
        osrs(rules, "avantoe_unfinished", 26, 11);
        osrs(rules, "kwuarm_unfinished", 55, 18);
        osrs(rules, "snapdragon_unfinished", 63, 20);
        osrs(rules, "cadantine_unfinished", 66, 22);
        osrs(rules, "lantadyme_unfinished", 69, 24);
        osrs(rules, "dwarf_weed_unfinished", 72, 26);
        osrs(rules, "torstol_unfinished", 90, 30);

        osrs(rules, "attack_potion", 3, 25);
        osrs(rules, "antipoison", 5, 38);
        osrs(rules, "strength_potion", 12, 50);
        osrs(rules, "restore_potion", 22, 63);
        osrs(rules, "energy_potion", 26, 68);
        osrs(rules, "agility_potion", 34, 80);
        osrs(rules, "prayer_potion", 38, 88);
        osrs(rules, "super_attack", 45, 100);
        osrs(rules, "super_strength", 55, 125);
        osrs(rules, "super_restore", 63, 143);
        osrs(rules, "super_defence", 66, 150);
        osrs(rules, "antifire_potion", 69, 158);
        osrs(rules, "ranging_potion", 72, 163);
        osrs(rules, "super_combat_potion", 90, 150);

        // Vanilla potions only need the minimum Herblore level.
        vanilla(rules, "water", 0);
        vanilla(rules, "mundane", 2);
        vanilla(rules, "thick", 3);
        vanilla(rules, "awkward", 5);
        vanilla(rules, "night_vision", 12);
        vanilla(rules, "long_night_vision", 18);
        vanilla(rules, "invisibility", 16);
        vanilla(rules, "long_invisibility", 22);
        vanilla(rules, "leaping", 10);
        vanilla(rules, "long_leaping", 15);
        vanilla(rules, "strong_leaping", 18);
        vanilla(rules, "fire_resistance", 12);
        vanilla(rules, "long_fire_resistance", 18);
        vanilla(rules, "swiftness", 8);
        vanilla(rules, "long_swiftness", 12);
        vanilla(rules, "strong_swiftness", 15);
        vanilla(rules, "slowness", 14);
        vanilla(rules, "long_slowness", 20);
        vanilla(rules, "strong_slowness", 24);
        vanilla(rules, "turtle_master", 25);
        vanilla(rules, "long_turtle_master", 32);
        vanilla(rules, "strong_turtle_master", 36);
        vanilla(rules, "water_breathing", 14);
        vanilla(rules, "long_water_breathing", 20);
        vanilla(rules, "healing", 16);
        vanilla(rules, "strong_healing", 24);
        vanilla(rules, "harming", 18);
        vanilla(rules, "strong_harming", 26);
        vanilla(rules, "poison", 16);
        vanilla(rules, "long_poison", 22);
        vanilla(rules, "strong_poison", 25);
        vanilla(rules, "regeneration", 18);
        vanilla(rules, "long_regeneration", 25);
        vanilla(rules, "strong_regeneration", 28);
        vanilla(rules, "strength", 14);
        vanilla(rules, "long_strength", 20);
        vanilla(rules, "strong_strength", 23);
        vanilla(rules, "weakness", 12);
        vanilla(rules, "long_weakness", 18);
        vanilla(rules, "luck", 20);
        vanilla(rules, "slow_falling", 14);
        vanilla(rules, "long_slow_falling", 20);
        vanilla(rules, "wind_charged", 20);
        vanilla(rules, "weaving", 21);
        vanilla(rules, "oozing", 22);
        vanilla(rules, "infested", 23);

        return Collections.unmodifiableMap(rules);
    }

    /**
     * The rule is stored under "anotherscape:" plus the path, matching the id strings potionRule
     * builds from registry keys.
     */
    private static void osrs(
            Map<String, BrewRule> rules,
            String path,
            int requiredLevel,
            long experience
    ) {
        rules.put(
                "anotherscape:" + path,
                new BrewRule(requiredLevel, experience)
        );
    }

    /**
     * These use the "minecraft:" namespace and always MINIMUM_LEVEL, so these results are never
     * level-locked.
     */
    private static void vanilla(
            Map<String, BrewRule> rules,
            String path,
            long experience
    ) {
        rules.put("minecraft:" + path, new BrewRule(MINIMUM_LEVEL, experience));
    }

    /**
     * Levels outside 1 to 99, or negative experience, throw on construction. Because the table is
     * built in a static initializer, one bad entry makes class initialisation fail.
     */
    public record BrewRule(int requiredLevel, long experience) {
        public BrewRule {
            if (requiredLevel < 1 || requiredLevel > 99) {
                throw new IllegalArgumentException("Herblore level must be between 1 and 99");
            }
            if (experience < 0) {
                throw new IllegalArgumentException("Brewing experience cannot be negative");
            }
        }
    }
}
