/*
 * Holds the static skill tables for made products and furnace fuels, keyed by the full item id
 * with the anotherscape namespace. Three unmodifiable maps are built once at class load, in
 * declaration order. Products come first, then per-product requirement lists derived from them,
 * then fuels. The lookups for a single product or fuel return null for an unknown id, while the
 * requirement lookup returns an empty list.
 */
package com.alsavia.anotherscape.skill;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProductionSkillRules {
    /**
     * Burn time in ticks of one coal. Each fuel's ticks are its coal count times this value, so 3
     * coal is 4,800 ticks.
     */
    public static final int COAL_TICKS = 1_600;

    /**
     * The skill name and the minimum level of that skill that a product needs.
     */
    public record Rule(String skill, int level) {
    }

    /**
     * The Firemaking level needed to burn the fuel, its burn time in ticks, and the XP paid when a
     * station consumes one.
     */
    public record Fuel(int level, int ticks, int experience) {
    }

    private static final Map<String, Rule> PRODUCTS = products();
    /**
     * Must stay declared after PRODUCTS. Static fields initialize top to bottom, and
     * productRequirements() reads PRODUCTS, which would still be null if this came first.
     */
    private static final Map<String, List<Rule>> PRODUCT_REQUIREMENTS = productRequirements();
    private static final Map<String, Fuel> FUELS = fuels();

    private ProductionSkillRules() {
    }

    /**
     * Hands out the unmodifiable map itself, so callers cannot add or change rules.
     */
    public static Map<String, Rule> productsById() {
        return PRODUCTS;
    }

    public static Map<String, Fuel> fuelsById() {
        return FUELS;
    }

    public static Rule product(final String id) {
        return PRODUCTS.get(id);
    }

    /**
     * Unlike product(), this returns an empty list for an id with no rule. Callers can loop
     * without a null check, and an item with no rules counts as unrestricted.
     */
    public static List<Rule> productRequirements(final String id) {
        return PRODUCT_REQUIREMENTS.getOrDefault(id, List.of());
    }

    public static Fuel fuel(final String id) {
        return FUELS.get(id);
    }

    /**
     * add() uses put, so a repeated id keeps its last rule. The LinkedHashMap keeps ids in
     * first-insertion order.
     */
    private static Map<String, Rule> products() {
        final Map<String, Rule> rules = new LinkedHashMap<>();
        add(rules, "cooking", 1, "shrimps", "anchovies", "roast_beast_meat", "roast_bird_meat");
        add(rules, "cooking", 5, "sardine");
        add(rules, "cooking", 10, "herring");
        add(rules, "cooking", 12, "mackerel");
        add(rules, "cooking", 15, "cooked_wild_kebbit", "cooked_moss_lizard");
        add(rules, "cooking", 16, "cooked_barb_tailed_kebbit");
        add(rules, "cooking", 18, "cod");
        add(rules, "cooking", 20, "trout");
        add(rules, "cooking", 22, "cooked_slimy_eel");
        add(rules, "cooking", 25, "pike");
        add(rules, "cooking", 30, "salmon", "cooked_pyre_fox");
        add(rules, "cooking", 31, "cooked_larupia");
        add(rules, "cooking", 33, "cooked_graahk");
        add(rules, "cooking", 35, "tuna");
        add(rules, "cooking", 38, "rainbow_fish", "cave_eel");
        add(rules, "cooking", 41, "cooked_kyatt");
        add(rules, "cooking", 45, "lobster", "cooked_dashing_kebbit");
        add(rules, "cooking", 50, "swordfish", "cooked_sunlight_antelope");
        add(rules, "cooking", 52, "swordtip_squid");
        add(rules, "cooking", 53, "lava_eel");
        add(rules, "cooking", 55, "haddock");
        add(rules, "cooking", 58, "bass");
        add(rules, "cooking", 60, "yellowfin");
        add(rules, "cooking", 62, "monkfish");
        add(rules, "cooking", 65, "cooked_karambwan", "halibut");
        add(rules, "cooking", 67, "giant_krill");
        add(rules, "cooking", 69, "jumbo_squid");
        add(rules, "cooking", 72, "cooked_moonlight_antelope");
        add(rules, "cooking", 75, "bluefin");
        add(rules, "cooking", 80, "shark");
        add(rules, "cooking", 82, "sea_turtle");
        add(rules, "cooking", 84, "anglerfish");
        add(rules, "cooking", 90, "marlin");
        add(rules, "cooking", 91, "manta_ray");
        add(rules, "cooking", 95, "dark_crab");
        // Smithing rules for metal gear come from a grid. Each rule's level is the metal's base
        // level plus a per-shape offset, and only the shapes listed for that metal get a rule.
        final String[] metals = {"bronze", "iron", "steel", "mithril", "adamant", "rune"};
        final int[] levels = {1, 15, 30, 50, 70, 85};
        // Level offsets added to the metal's base level. Several shapes share the same offset.
        final Map<String, Integer> shapes = Map.ofEntries(
                Map.entry("dagger", 0),
                Map.entry("axe", 0),
                Map.entry("pickaxe", 0),
                Map.entry("mace", 1),
                Map.entry("sword", 4),
                Map.entry("scimitar", 5),
                Map.entry("full_helm", 6),
                Map.entry("sq_shield", 8),
                Map.entry("battleaxe", 9),
                Map.entry("chainbody", 10),
                Map.entry("kiteshield", 11),
                Map.entry("2h_sword", 14),
                Map.entry("platelegs", 15),
                Map.entry("plateskirt", 15),
                Map.entry("platebody", 18),
                Map.entry("nails", 0),
                Map.entry("incendiary_cannonball", 5),
                Map.entry("boat_keel", 0),
                Map.entry("boat_cannon", 5),
                Map.entry("boat_helm", 0),
                Map.entry("boat_salvaging_hook", 0));
        // One set per metal, in the same index order as metals and levels. A shape missing from a
        // metal's set gets no rule for that metal.
        final List<Set<String>> available = List.of(
                Set.of("axe", "bar", "boat_keel", "full_helm", "incendiary_cannonball", "nails", "pickaxe",
                        "platebody", "platelegs", "sword"),
                Set.of("2h_sword", "axe", "bar", "battleaxe", "boat_cannon", "boat_helm", "boat_keel",
                        "boat_salvaging_hook", "full_helm", "incendiary_cannonball", "mace", "nails", "pickaxe",
                        "platebody", "platelegs", "sq_shield", "sword"),
                Set.of("axe", "bar", "boat_cannon", "boat_helm", "boat_keel", "boat_salvaging_hook",
                        "full_helm", "incendiary_cannonball", "nails", "pickaxe", "platebody", "platelegs",
                        "ring", "sword"),
                Set.of("2h_sword", "axe", "bar", "battleaxe", "boat_cannon", "boat_helm", "boat_keel",
                        "boat_salvaging_hook", "full_helm", "incendiary_cannonball", "mace", "nails", "pickaxe",
                        "platebody", "platelegs", "sq_shield"),
                Set.of("2h_sword", "battleaxe", "boat_cannon", "boat_helm", "boat_keel", "boat_salvaging_hook",
                        "full_helm", "incendiary_cannonball", "kiteshield", "mace", "pickaxe", "platebody",
                        "platelegs", "sq_shield"),
                Set.of("2h_sword", "axe", "boat_cannon", "boat_helm", "boat_keel", "boat_salvaging_hook",
                        "full_helm", "incendiary_cannonball", "kiteshield", "mace", "nails", "pickaxe",
                        "platebody", "platelegs", "scimitar"));
        for (int i = 0; i < metals.length; i++) {
            // Boots are added for every metal at its base level, whatever that metal's set lists.
            add(rules, "smithing", levels[i], metals[i] + "_boots");
            for (final Map.Entry<String, Integer> shape : shapes.entrySet()) {
                if (!available.get(i).contains(shape.getKey())) {
                    continue;
                }
                // Example: rune (85) plus platebody (+18) is 103, capped to 99. Steel (30) plus
                // sword (+4) gives 34, and adamant (70) plus 2h_sword (+14) gives 84.
                final int level = Math.min(99, levels[i] + shape.getValue());
                add(rules, "smithing", level, metals[i] + "_" + shape.getKey());
            }
        }
        // Fixed-level smithing items that the metal grid does not produce, such as bars, crystal
        // and godsword items, and dragon boat parts.
        add(rules, "smithing", 1, "bronze_bar");
        add(rules, "smithing", 15, "iron_bar");
        add(rules, "smithing", 20, "silver_bar");
        add(rules, "smithing", 30, "steel_bar");
        add(rules, "smithing", 40, "gold_bar", "gold_boat_cannon");
        add(rules, "smithing", 40, "black_boots");
        add(rules, "smithing", 50, "mithril_bar");
        add(rules, "smithing", 70, "adamantite_bar", "adamantite_nails");
        add(rules, "smithing", 70, "crystal_axe", "crystal_pickaxe", "crystal_harpoon");
        add(rules, "smithing", 78, "crystal_bow", "crystal_shield", "crystal_halberd");
        add(rules, "smithing", 80, "godsword_blade", "armadyl_godsword", "bandos_godsword",
                "saradomin_godsword", "zamorak_godsword", "ancient_godsword", "noxious_halberd");
        add(rules, "smithing", 85, "runite_bar", "dragonfire_ward");
        add(rules, "smithing", 90, "dragonfire_shield", "ancient_wyvern_shield", "dragon_hunter_lance",
                "abyssal_bludgeon", "avernic_defender", "emberlight");
        add(rules, "smithing", 95, "dragon_nails", "dragon_boat_cannon", "dragon_boat_helm",
                "dragon_boat_keel", "dragon_boat_salvaging_hook");
        add(rules, "smithing", 50, "granite_cannonball");
        add(rules, "smithing", 52, "serpentine_helm");
        add(rules, "smithing", 75, "ancient_sceptre", "trident_of_the_swamp");
        add(rules, "smithing", 80, "bowfa", "scorching_bow", "purging_staff");
        add(rules, "smithing", 85, "voidwaker", "soulreaper_axe");
        add(rules, "smithing", 90, "torva_full_helm", "torva_platebody", "torva_platelegs",
                "zaryte_bow", "holy_sanguinesti_staff", "holy_scythe", "scythe_sanguine");
        // Crafting rules are not in level order. Their order only affects the map's iteration
        // order, not lookups.
        add(rules, "crafting", 25, "steel_ring");
        add(rules, "crafting", 60, "obsidian_fishing_pole");
        add(rules, "crafting", 65, "treasonous_ring", "tyrannical_ring");
        add(rules, "crafting", 99, "dizanas_max_cape", "infernal_max_cape", "imbued_guthix_max_cape",
                "imbued_saradomin_max_cape", "imbued_zamorak_max_cape");
        add(rules, "crafting", 5, "amulet_of_accuracy", "elemental_amulet", "bird_snare");
        add(rules, "crafting", 10, "lizard_net");
        add(rules, "crafting", 15, "dodgy_necklace", "animal_cage");
        add(rules, "crafting", 20, "sapphire");
        add(rules, "crafting", 24, "amulet_of_magic");
        add(rules, "crafting", 27, "emerald");
        add(rules, "crafting", 30, "dramen_staff");
        add(rules, "crafting", 31, "amulet_of_defence");
        add(rules, "crafting", 34, "ruby");
        add(rules, "crafting", 40, "amulet_of_strength");
        add(rules, "crafting", 43, "diamond");
        add(rules, "crafting", 50, "dragonstone", "lightbearer");
        add(rules, "crafting", 60, "archers_ring", "berserker_ring", "seers_ring", "warrior_ring",
                "archers_ring_i", "berserker_ring_i", "seers_ring_i", "warrior_ring_i",
                "occult_necklace", "dragonbone_necklace");
        add(rules, "crafting", 65, "onyx", "brimstone_ring", "ring_of_the_gods", "devout_boots", "boots_of_brimstone");
        add(rules, "crafting", 70, "amulet_of_power", "primordial_boots", "eternal_boots", "pegasian_boots");
        add(rules, "crafting", 75, "amulet_of_eternal_glory", "guardian_boots", "echo_boots");
        add(rules, "crafting", 80, "zenyte", "bonecrusher_necklace", "ferocious_gloves",
                "arcane_spirit_shield", "spectral_spirit_shield", "elly_shield");
        add(rules, "crafting", 82, "berserker_necklace");
        add(rules, "crafting", 85, "bellator_ring", "magus_ring", "ultor_ring", "venator_ring");
        add(rules, "crafting", 86, "amulet_of_rancour");
        add(rules, "crafting", 87, "ring_of_suffering", "ring_of_suffering_i");
        add(rules, "crafting", 90, "amulet_of_fury", "amulet_of_blood_fury", "necklace_of_rupture", "emperor_ring");
        add(rules, "crafting", 92, "necklace_of_anguish");
        add(rules, "crafting", 98, "amulet_of_torture", "amulet_of_the_monarchs");
        return Collections.unmodifiableMap(rules);
    }

    /**
     * Adds the mod namespace to each item so the keys match the registry id strings that lookups
     * use. Every item in one call gets the same skill and level.
     */
    private static void add(final Map<String, Rule> rules, final String skill, final int level, final String... items) {
        for (final String item : items) {
            rules.put("anotherscape:" + item, new Rule(skill, level));
        }
    }

    /**
     * Each product starts with its single rule. The six crystal items then get a second, Crafting
     * rule at the same level, so crystal_bow needs Smithing 78 and Crafting 78.
     */
    private static Map<String, List<Rule>> productRequirements() {
        final Map<String, List<Rule>> requirements = new LinkedHashMap<>();
        PRODUCTS.forEach((productId, rule) -> requirements.put(productId, List.of(rule)));
        for (final String item : List.of("crystal_axe", "crystal_pickaxe", "crystal_harpoon",
                "crystal_bow", "crystal_shield", "crystal_halberd")) {
            final String id = "anotherscape:" + item;
            // Relies on each crystal id already being in PRODUCTS. A missing one would leave
            // smithing null and throw on smithing.level() during class load.
            final Rule smithing = PRODUCTS.get(id);
            requirements.put(id, List.of(smithing, new Rule("crafting", smithing.level())));
        }
        return Collections.unmodifiableMap(requirements);
    }

    /**
     * Each log maps to a Firemaking level, a burn length in coal, and XP. Example: yew logs need
     * level 60, burn 12 × 1,600 = 19,200 ticks, and give 203 XP.
     */
    private static Map<String, Fuel> fuels() {
        final Map<String, Fuel> fuels = new LinkedHashMap<>();
        fuel(fuels, "logs", 1, 1, 40);
        fuel(fuels, "achey_tree_logs", 1, 1, 40);
        fuel(fuels, "oak_logs", 15, 2, 60);
        fuel(fuels, "willow_logs", 30, 3, 90);
        fuel(fuels, "teak_logs", 35, 4, 105);
        fuel(fuels, "arctic_pine_logs", 42, 5, 125);
        fuel(fuels, "maple_logs", 45, 6, 135);
        fuel(fuels, "mahogany_logs", 50, 8, 158);
        fuel(fuels, "jatoba_logs", 55, 10, 175);
        fuel(fuels, "yew_logs", 60, 12, 203);
        fuel(fuels, "camphor_logs", 65, 16, 230);
        fuel(fuels, "magic_logs", 75, 20, 304);
        fuel(fuels, "ironwood_logs", 80, 30, 350);
        fuel(fuels, "redwood_logs", 90, 40, 350);
        fuel(fuels, "rosewood_logs", 92, 50, 400);
        return Collections.unmodifiableMap(fuels);
    }

    private static void fuel(final Map<String, Fuel> fuels, final String id, final int level, final int coal,
            final int xp) {
        // Stores the burn time already converted to ticks, and the tooltip divides it back by
        // COAL_TICKS to show the coal count.
        fuels.put("anotherscape:" + id, new Fuel(level, coal * COAL_TICKS, xp));
    }
}
