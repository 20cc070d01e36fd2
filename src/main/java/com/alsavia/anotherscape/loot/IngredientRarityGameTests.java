/*
 * Game tests that check each generated ingredient's tier is applied the same way everywhere it
 * shows up: registration, tier lookup by id and by stack, vanilla name rarity, the high-value loot
 * flag, and the bundled arena chest tables. The generated catalog's TIER_NAMES map, from item path
 * to tier constant name, drives the first test. The second pins selected ids to fixed tiers. The
 * third reads chest table JSON from the classpath and checks that every catalog ingredient found
 * there sits in the chest matching its tier.
 */
package com.alsavia.anotherscape.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alsavia.anotherscape.generated.OsrsGeneratedIngredientTierCatalog;
import com.alsavia.anotherscape.item.WeaponRarityTier;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes each test use its template name as written instead of
 * prefixing it with the class name.
 */
@GameTestHolder("anotherscape_structure_loot")
@PrefixGameTestTemplate(false)
public final class IngredientRarityGameTests {

    @GameTest(template = "pvm_empty")
    public static void registeredIngredientsShowTheirSourceTier(GameTestHelper h) {
        // Each catalog value must be exactly a WeaponRarityTier constant name, because valueOf
        // throws on any other string and that fails the test.
        for (var entry : OsrsGeneratedIngredientTierCatalog.TIER_NAMES.entrySet()) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", entry.getKey());
            // A failed assertTrue throws, so the registry lookup below never runs for an
            // unregistered id.
            h.assertTrue(BuiltInRegistries.ITEM.containsKey(id), "Ingredient must be registered: " + id);
            ItemStack stack = ((Item) BuiltInRegistries.ITEM.get(id)).getDefaultInstance();
            WeaponRarityTier tier = WeaponRarityTier.valueOf(entry.getValue());
            // The id lookup and the stack lookup are asserted separately, because code keyed by id
            // and the tooltip could otherwise report different tiers.
            h.assertTrue(WeaponRarityTier.forId(entry.getKey()) == tier, "Source tier for " + id);
            h.assertTrue(WeaponRarityTier.forStack(stack) == tier, "Visible tooltip tier for " + id);
            // Vanilla Rarity has only four levels, so the top three tiers all map to EPIC; for
            // example, a LEGENDARY ingredient must carry EPIC. The switch has no default, so
            // adding a tier constant without a case here stops compilation.
            Rarity rarity = switch (tier) {
                case COMMON -> Rarity.COMMON;
                case UNCOMMON -> Rarity.UNCOMMON;
                case RARE -> Rarity.RARE;
                case EPIC, LEGENDARY, EXOTIC -> Rarity.EPIC;
            };
            h.assertTrue(stack.getRarity() == rarity, "Registered name rarity for " + id);
            // The high-value flag must be true for EPIC, LEGENDARY and EXOTIC and false for every
            // lower tier.
            h.assertTrue(WeaponRarityTier.isHighValueLoot(stack) == (tier == WeaponRarityTier.EPIC
                    || tier == WeaponRarityTier.LEGENDARY || tier == WeaponRarityTier.EXOTIC),
                    "Loot beam tier for " + id);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void sourceDifficultyOverridesRecipeHeuristics(GameTestHelper h) {
        // Map.ofEntries throws on a duplicate key, so each anchor id can be listed only once.
        Map<String, WeaponRarityTier> anchors = Map.ofEntries(
                Map.entry("tanzanite_fang", WeaponRarityTier.EPIC),
                Map.entry("magic_fang", WeaponRarityTier.EPIC),
                Map.entry("hydras_claw", WeaponRarityTier.EPIC),
                Map.entry("drakes_claw", WeaponRarityTier.RARE),
                Map.entry("draconic_visage", WeaponRarityTier.EPIC),
                Map.entry("crystal_weapon_seed", WeaponRarityTier.EPIC),
                Map.entry("crystal_tool_seed", WeaponRarityTier.EPIC),
                Map.entry("crystal_bow", WeaponRarityTier.EPIC),
                Map.entry("crystal_shield", WeaponRarityTier.EPIC),
                Map.entry("crystal_halberd", WeaponRarityTier.EPIC),
                Map.entry("nihil_horn", WeaponRarityTier.LEGENDARY),
                Map.entry("elysian_sigil", WeaponRarityTier.LEGENDARY),
                Map.entry("sirens_staff", WeaponRarityTier.LEGENDARY),
                Map.entry("sapphire", WeaponRarityTier.COMMON),
                Map.entry("vial_of_blood", WeaponRarityTier.RARE));
        // The first mismatch aborts the test, naming that id and its expected tier.
        anchors.forEach((id, tier) -> h.assertTrue(WeaponRarityTier.forId(id) == tier, "Difficulty anchor " + id + " must be " + tier));
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void chestIngredientsMatchTheirRegisteredTiers(GameTestHelper h) throws Exception {
        // Gathers every catalog ingredient seen across all five tables, so it can check for
        // duplicates across tables and for required ids afterwards.
        HashSet<String> included = new HashSet<>();
        // Only these five tier names are read. No table here corresponds to EXOTIC, so an EXOTIC
        // ingredient is never checked against a chest.
        for (String tierName : List.of("common", "uncommon", "rare", "epic", "legendary")) {
            // The leading slash resolves the path from the classpath root rather than from this
            // class's package; for example, "rare" reads
            // /data/anotherscape/loot_table/chests/osrs_arena_rare.json.
            String path = "/data/anotherscape/loot_table/chests/osrs_arena_" + tierName + ".json";
            try (InputStream stream = IngredientRarityGameTests.class.getResourceAsStream(path)) {
                h.assertTrue(stream != null, "Bundled chest table " + path);
                JsonObject table = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement poolJson : table.getAsJsonArray("pools")) {
                    JsonObject pool = poolJson.getAsJsonObject();
                    // Pools with conditions are skipped, so only unconditional pools are checked;
                    // a conditioned pool may list an ingredient under another tier without
                    // failing.
                    if (pool.has("conditions")) continue;
                    for (JsonElement entryJson : pool.getAsJsonArray("entries")) {
                        JsonObject entry = entryJson.getAsJsonObject();
                        // Only plain item entries are examined; every other entry type is ignored.
                        if (!"minecraft:item".equals(entry.get("type").getAsString())) continue;
                        ResourceLocation id = ResourceLocation.parse(entry.get("name").getAsString());
                        // Items from other namespaces and mod items missing from the catalog are
                        // skipped, so such fillers may appear in any tier's table.
                        if (!"anotherscape".equals(id.getNamespace())
                                || !OsrsGeneratedIngredientTierCatalog.TIER_NAMES.containsKey(id.getPath())) continue;
                        // add returns false on a repeat, so an ingredient listed twice, whether in
                        // one table or in two, fails the test.
                        h.assertTrue(included.add(id.getPath()), "Duplicate ordinary chest ingredient " + id);
                        ItemStack stack = ((Item) BuiltInRegistries.ITEM.get(id)).getDefaultInstance();
                        // The table's tier name is uppercased to the enum constant, for example
                        // "legendary" to LEGENDARY. Locale.ROOT keeps that conversion independent
                        // of the default locale.
                        h.assertTrue(WeaponRarityTier.forStack(stack) == WeaponRarityTier.valueOf(tierName.toUpperCase(Locale.ROOT)),
                                "Chest tier must match registered ingredient: " + id + " in " + tierName);
                    }
                }
            }
        }
        // Each required id must appear in some unconditional pool, which catches an ingredient
        // that was removed outright rather than moved to another tier.
        for (String id : List.of("tanzanite_fang", "magic_fang", "hydras_claw", "sirens_staff",
                "nihil_horn", "elysian_sigil", "crystal_weapon_seed", "elder_venator_fang",
                "torva_full_helm_damaged", "torva_platebody_damaged", "torva_platelegs_damaged")) {
            h.assertTrue(included.contains(id), "Chest rewards must include " + id);
        }
        h.succeed();
    }
}
