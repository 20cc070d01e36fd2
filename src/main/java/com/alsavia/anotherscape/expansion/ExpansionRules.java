/*
 * Holds fixed tables and small calculators for expansion content: Sepulchre levels and XP, reward
 * prices, metal level requirements, forge phases, foundry XP and contract tiers. Every method
 * depends only on its arguments and these tables.
 */
package com.alsavia.anotherscape.expansion;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExpansionRules {
    public static final long BONUS_XP_CAP = 1_000_000L;
    /**
     * Index-aligned with SEPULCHRE_XP, so level 52 pairs with 500 XP and level 92 pairs with
     * 5,850.
     */
    public static final int[] SEPULCHRE_LEVELS = {52, 62, 72, 82, 92};
    public static final int[] SEPULCHRE_XP = {500, 850, 1_425, 2_625, 5_850};
    /**
     * ExpansionEquipment compares entity type paths against these exact ids.
     */
    public static final Set<String> LEAF_TARGETS = Set.of("turoth", "kurask", "spiked_turoth", "king_kurask");
    public static final List<String> RELICS = List.of("ancient_coin_relic", "ceramic_relic", "carved_idol_relic", "fossil_relic");
    /**
     * A price of cost units of the named currency for count items. crystal_shard gives 5 shards
     * for 1 relic.
     */
    public record Reward(String id, String currency, int cost, int count) {}
    public static final List<Reward> REWARDS = List.of(new Reward("colossal_blade", "foundry", 400, 1), new Reward("smiths_cap", "foundry", 80, 1), new Reward("smiths_tunic", "foundry", 120, 1), new Reward("smiths_trousers", "foundry", 100, 1), new Reward("smiths_boots", "foundry", 60, 1), new Reward("wieldable_hammer", "foundry", 100, 1), new Reward("smithing_tome", "foundry", 30, 1),
            new Reward("gem_bag", "stardust", 200, 1), new Reward("celestial_ring", "stardust", 500, 1), new Reward("starlight_pickaxe_kit", "stardust", 400, 1), new Reward("mining_tome", "stardust", 100, 1), new Reward("gem_pack", "stardust", 50, 1),
            new Reward("void_melee_helm", "commendations", 100, 1), new Reward("void_ranger_helm", "commendations", 100, 1), new Reward("void_mage_helm", "commendations", 100, 1), new Reward("void_knight_top", "commendations", 150, 1), new Reward("void_knight_robe", "commendations", 150, 1), new Reward("void_knight_gloves", "commendations", 80, 1), new Reward("combat_tome", "commendations", 10, 1), new Reward("pest_supply_pack", "commendations", 5, 1),
            new Reward("plank_sack", "contracts", 40, 1), new Reward("carpenters_helmet", "contracts", 30, 1), new Reward("carpenters_shirt", "contracts", 50, 1), new Reward("carpenters_trousers", "contracts", 40, 1), new Reward("carpenters_boots", "contracts", 20, 1), new Reward("construction_tome", "contracts", 10, 1), new Reward("mahogany_trophy", "contracts", 60, 1),
            new Reward("hallowed_lantern", "hallowed", 100, 1), new Reward("hallowed_grapple", "hallowed", 150, 1), new Reward("agility_tome", "hallowed", 30, 1), new Reward("log_basket", "relics", 12, 1), new Reward("archaeologists_brush", "relics", 4, 1), new Reward("salvage_magnet", "relics", 20, 1), new Reward("crystal_tool_seed", "relics", 40, 1), new Reward("crystal_shard", "relics", 1, 5), new Reward("bonus_xp_star", "relics", 5, 1), new Reward("treasure_display", "clue_tokens", 10, 1));
    private static final Map<String, Integer> METALS = Map.of("bronze", 1, "iron", 15, "steel", 30, "mithril", 50, "adamant", 70, "rune", 85);
    private ExpansionRules() {}
    /**
     * An unknown metal maps to Integer.MAX_VALUE, so no real level meets its requirement.
     */
    public static int metalLevel(String metal) { return METALS.getOrDefault(metal, Integer.MAX_VALUE); }
    /**
     * Only tiers 2 and 3 have a price. Any other tier returns -1.
     */
    public static int mouldCost(int tier) { return tier == 2 ? 100 : tier == 3 ? 250 : -1; }
    /**
     * Releases the smallest of banked, earned and room, floored at 0. Banked 500, earned 200 and
     * room 150 give 150, and a negative room gives 0.
     */
    public static long bonusReleased(long banked, long earned, long room) { return Math.max(0L, Math.min(Math.min(banked, earned), room)); }
    /**
     * Layer 3 gives level 30. Layer 0 or a negative layer still gives 1.
     */
    public static int starLevel(int layer) { return Math.max(1, layer * 10); }
    public static boolean leafTarget(String id) { return LEAF_TARGETS.contains(id); }

    // Timing forge calculators: temperature band and tool for each phase.
    public static int forgeLow(int phase) { return switch (phase % 3) { case 0 -> 70; case 1 -> 40; default -> 10; }; }
    /**
     * Each band is 30 degrees wide, with both ends included: phase 0 accepts 70 to 99.
     */
    public static int forgeHigh(int phase) { return forgeLow(phase) + 29; }
    public static String forgeTool(int phase) { return switch (phase % 3) { case 0 -> "hammer"; case 1 -> "grind"; default -> "polish"; }; }
    public static boolean forgeTemperature(int phase, int temperature) { return temperature >= forgeLow(phase) && temperature <= forgeHigh(phase); }
    /**
     * Quality 10, mould 2 and level 50 give 300 + 120 + 200 + 400 = 1020. A negative quality
     * counts as 0, and mould and level count as at least 1.
     */
    public static int foundryXp(int quality, int mould, int level) { return 300 + Math.max(0, quality) * 12 + Math.max(1, mould) * 100 + Math.max(1, level) * 8; }
    /**
     * Tiers outside 1 to 4 fall to the default of 100.
     */
    public static int contractLevel(int tier) { return switch (tier) { case 1 -> 1; case 2 -> 20; case 3 -> 50; case 4 -> 70; default -> 100; }; }
    /**
     * Tier 1 and any unlisted tier use plain "plank".
     */
    public static String contractPlank(int tier) { return switch (tier) { case 2 -> "oak_plank"; case 3 -> "teak_plank"; case 4 -> "mahogany_plank"; default -> "plank"; }; }
}
