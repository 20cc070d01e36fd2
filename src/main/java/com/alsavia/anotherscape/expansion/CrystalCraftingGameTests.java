/*
 * Game tests that check the crystal crafting recipes load and produce the expected items. Each
 * test builds a CraftingInput grid from registered item stacks with stack and weaponInput. It then
 * passes the grid to craft, which requires exactly one matching recipe with the expected id and a
 * one-item result before returning the assembled stack. The tests go on to assert the rarity tier,
 * the stored tool charges or the High Alchemy value, or that a variant input matches no recipe at
 * all. Each test calls succeed only after all of its assertions have passed.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.item.WeaponRarityTier;
import com.alsavia.anotherscape.magic.HighAlchemyValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_crystal")
@PrefixGameTestTemplate(false)
public final class CrystalCraftingGameTests {
    /**
     * Three-row patterns keyed by the expected output id. 'C' places a crystal shard, 'S' places
     * the seed, and any other character, such as a space, leaves the slot empty. Each string needs
     * at least three characters, because weaponInput reads columns 0 to 2.
     */
    private static final Map<String, List<String>> WEAPON_PATTERNS = Map.of(
            "crystal_bow", List.of(" CC", "S C", " CC"),
            "crystal_shield", List.of("CSC", "CCC", " C "),
            "crystal_halberd", List.of(" CC", " SC", " C "));

    @GameTest(template = "pvm_empty")
    public static void normalWeaponSeedMakesThreeDistinctCrystalWeapons(GameTestHelper h) {
        // Map.of gives no fixed iteration order, so the three weapons may be checked in any order;
        // each check is independent of the others.
        for (var entry : WEAPON_PATTERNS.entrySet()) {
            var input = weaponInput(h, entry.getValue(), "crystal_weapon_seed");
            var result = craft(h, entry.getKey(), input);
            h.assertTrue(WeaponRarityTier.forStack(result) == WeaponRarityTier.EPIC, entry.getKey()
                    + " has Epic equipment tier");
            // The same shape built with the enhanced seed must match no crafting recipe at all.
            // This keeps the normal and enhanced seeds from being interchangeable in these weapon
            // recipes.
            var enhancedInput = weaponInput(h, entry.getValue(), "enhanced_crystal_weapon_seed");
            h.assertTrue(h.getLevel().getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, enhancedInput, h.getLevel()).isEmpty(),
                    "Enhanced seed cannot replace the normal seed in " + entry.getKey());
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void toolSeedUpgradesEachDragonToolWithOneHundredCharges(GameTestHelper h) {
        for (var type : List.of("axe", "pickaxe", "harpoon")) {
            // The tool recipe is diagonal: the seed goes in slot 0 (top-left), the dragon tool in
            // slot 4 (centre) and one shard in slot 8 (bottom-right), and the other slots stay
            // empty.
            var grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
            grid.set(0, stack(h, "crystal_tool_seed"));
            grid.set(4, stack(h, "dragon_" + type));
            grid.set(8, stack(h, "crystal_shard"));
            var result = craft(h, "crystal_" + type, CraftingInput.of(3, 3, grid));
            // charges reads CrystalCharges from the crafted stack's custom data, so the recipe's
            // result itself must carry the value 100.
            h.assertValueEqual(CrystalToolItem.charges(result), 100,
                    "One shard supplies 100 charges to crystal " + type);
        }
        h.succeed();
    }


    @GameTest(template = "pvm_empty")
    public static void seedsKeepEpicValueAndBowfaRequiresTheEnhancedSeed(GameTestHelper h) {
        var weaponSeed = stack(h, "crystal_weapon_seed");
        var toolSeed = stack(h, "crystal_tool_seed");
        // Only the weapon seed's alchemy value is checked here; the loop below checks both seeds
        // for tier and name rarity.
        h.assertValueEqual(HighAlchemyValues.value(weaponSeed), 300_000L,
                "Crystal weapon seed High Alchemy pays 300,000 coins");
        for (var seed : List.of(weaponSeed, toolSeed)) {
            h.assertTrue(WeaponRarityTier.forStack(seed) == WeaponRarityTier.EPIC,
                    "Crystal seeds display an Epic tier");
            h.assertTrue(seed.getRarity() == Rarity.EPIC, "Crystal seeds have Epic name rarity");
        }
        // A lone normal seed in a 1x1 grid must match nothing. The enhanced seed alone in the same
        // grid must then pass every check in craft as the bowfa recipe.
        var normalInput = CraftingInput.of(1, 1, List.of(weaponSeed));
        h.assertTrue(h.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, normalInput, h.getLevel()).isEmpty(),
                "A normal crystal weapon seed cannot craft Bowfa");
        craft(h, "bowfa", CraftingInput.of(1, 1, List.of(stack(h, "enhanced_crystal_weapon_seed"))));

        h.succeed();
    }

    /**
     * The slot index is row * 3 + column; for example, row 1, column 2 gives slot 5. Characters
     * other than C and S leave the slot as EMPTY.
     */
    private static CraftingInput weaponInput(GameTestHelper h, List<String> pattern, String seed) {
        var grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                char token = pattern.get(row).charAt(column);
                if (token == 'C') {
                    grid.set(row * 3 + column, stack(h, "crystal_shard"));
                }
                if (token == 'S') {
                    grid.set(row * 3 + column, stack(h, seed));
                }
            }
        }
        return CraftingInput.of(3, 3, grid);
    }

    /**
     * Collects every crafting recipe that matches the input and requires exactly one, so an
     * overlapping recipe fails the test instead of being picked silently. It then checks that the
     * id is anotherscape:<output>, assembles the result with the level's registry access, and
     * checks the item and a count of 1.
     */
    private static ItemStack craft(GameTestHelper h, String output, CraftingInput input) {
        var level = h.getLevel();
        List<RecipeHolder<CraftingRecipe>> matches = level.getRecipeManager()
                .getRecipesFor(RecipeType.CRAFTING, input, level);
        h.assertValueEqual(matches.size(), 1, output + " must have one unambiguous crafting result");
        var id = ResourceLocation.fromNamespaceAndPath("anotherscape", output);
        h.assertValueEqual(matches.getFirst().id(), id, output + " recipe is loaded");
        var result = matches.getFirst().value().assemble(input, level.registryAccess());
        h.assertTrue(result.is(stack(h, output).getItem()), output + " is the registered crafted result");
        h.assertValueEqual(result.getCount(), 1, output + " yields one item");
        return result;
    }

    private static ItemStack stack(GameTestHelper h, String item) {
        var id = ResourceLocation.fromNamespaceAndPath("anotherscape", item);
        // A failed assertTrue throws, so get below only runs for a key that is registered.
        h.assertTrue(BuiltInRegistries.ITEM.containsKey(id), "Registered item " + id);
        return BuiltInRegistries.ITEM.get(id).getDefaultInstance();
    }
}
