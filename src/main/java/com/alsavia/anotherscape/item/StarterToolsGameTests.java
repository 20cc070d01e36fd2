/*
 * Game test that crafts each bronze, iron and steel pickaxe, sword and axe through the live recipe
 * manager and checks the result. Each tool must be in the creative search tab and carry no custom
 * data, model data or name. It must also have the expected durability, vanilla tool and
 * enchantable tags, attack stats, class and mining behaviour, and survive a JSON codec round trip
 * with damage. The craft helper builds a 3x3 grid from a shape, demands exactly one matching
 * recipe under the item's own id, and checks the handle is required. Any failed assertion fails
 * the test, so succeed is reached only after all pass.
 */
package com.alsavia.anotherscape.item;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Checks that the bronze, iron and steel starter tools are native registry items with working recipes. */
@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class StarterToolsGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void nativeStarterTools(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The search tab has no contents until they are built, so they are built here before
        // contains is checked.
        CreativeModeTabs.tryRebuildTabContents(
                level.enabledFeatures(), false, level.registryAccess());
        String[] metals = {"bronze", "iron", "steel"};
        String[] kinds = {"pickaxe", "sword", "axe"};
        // Durability is indexed by metal tier, speed by tool kind, damage by both, and shapes by
        // kind in pickaxe, sword, axe order.
        int[] expectedDurability = {180, 250, 320};
        double[][] expectedDamage = {{3, 4, 5}, {5, 5, 7}, {6, 6, 8}};
        double[] expectedSpeed = {1.2D, 1.6D, 1.0D};
        String[][] shapes = {{"BBB", " S ", " S "}, {"B", "B", "S"}, {"BB", "BS", " S"}};
        for (int tier = 0; tier < metals.length; tier++)
            for (int kind = 0; kind < kinds.length; kind++) {
                String id = metals[tier] + "_" + kinds[kind];
                ItemStack stack = craft(helper, id, metals[tier], shapes[kind]);
                helper.assertTrue(CreativeModeTabs.searchTab().contains(stack), id + " creative/EMI source entry");
                helper.assertTrue(!stack.has(DataComponents.CUSTOM_DATA) && !stack.has(DataComponents.CUSTOM_MODEL_DATA)
                        && !stack.has(DataComponents.CUSTOM_NAME), id + " must be native, not a renamed hotfix stack");
                helper.assertValueEqual(stack.getMaxDamage(), expectedDurability[tier], id + " durability");
                // Vanilla tag ids are formed by adding s to the kind, giving minecraft:pickaxes,
                // minecraft:swords and minecraft:axes.
                helper.assertTrue(stack.is(TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(kinds[kind] + "s"))), id + " tool tag");
                helper.assertTrue(stack.is(TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("enchantable/durability"))), id + " enchantment tag");
                // Starts from the player's base attack damage of 1 and speed of 4 and adds each
                // modifier. A bronze pickaxe's expected 3 and 1.2 therefore mean modifiers of +2
                // and -2.8.
                double damage = 1.0D, speed = 4.0D;
                var modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers();
                for (var entry : modifiers) {
                    if (entry.attribute().equals(Attributes.ATTACK_DAMAGE)) damage += entry.modifier().amount();
                    if (entry.attribute().equals(Attributes.ATTACK_SPEED)) speed += entry.modifier().amount();
                }
                helper.assertTrue(Math.abs(damage - expectedDamage[tier][kind]) < 0.0001D, id + " attack damage");
                helper.assertTrue(Math.abs(speed - expectedSpeed[kind]) < 0.0001D, id + " attack speed");
                if (kind == 0) {
                    helper.assertTrue(stack.getItem() instanceof PickaxeItem, id + " pickaxe class");
                    helper.assertTrue(stack.isCorrectToolForDrops(Blocks.IRON_ORE.defaultBlockState()), id + " iron mining");
                    // Bronze, tier 0, must not harvest diamond ore while iron and steel must; no
                    // tier may harvest obsidian.
                    helper.assertValueEqual(stack.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState()), tier > 0,
                            id + " diamond harvest tier");
                    helper.assertFalse(stack.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState()), id + " obsidian limit");
                } else if (kind == 1) {
                    helper.assertTrue(stack.getItem() instanceof SwordItem, id + " sword class");
                } else {
                    helper.assertTrue(stack.getItem() instanceof AxeItem, id + " axe class");
                    helper.assertTrue(stack.getDestroySpeed(Blocks.OAK_LOG.defaultBlockState()) > 1.0F, id + " log chopping");
                    // Axes must also craft from the mirrored layout with the handle on the left;
                    // that result is only checked, not kept.
                    craft(helper, id, metals[tier], new String[] {"BB", "SB", "S "});
                }
                // A nonzero damage value makes the round trip prove that damage persists along
                // with the registry id.
                stack.setDamageValue(17);
                var ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
                var encoded = ItemStack.CODEC.encodeStart(ops, stack).getOrThrow();
                var decoded = ItemStack.CODEC.parse(ops, encoded).getOrThrow();
                helper.assertTrue(ItemStack.isSameItemSameComponents(stack, decoded), id + " persisted registry ID and damage");
            }
        // The two-handed sword and battleaxe are only checked for registration and a single
        // unambiguous recipe; their stacks are discarded.
        craft(helper, "iron_2h_sword", "iron", new String[] {" B ", "BBB", " S "});
        craft(helper, "iron_battleaxe", "iron", new String[] {"BBB", "BSB", " S "});
        helper.succeed();
    }

    private static ItemStack craft(GameTestHelper helper, String id, String metal, String[] shape) {
        ResourceLocation item = ResourceLocation.fromNamespaceAndPath("anotherscape", id);
        ResourceLocation bar = ResourceLocation.fromNamespaceAndPath("anotherscape", metal + "_bar");
        helper.assertTrue(BuiltInRegistries.ITEM.containsKey(item), id + " registry entry");
        helper.assertTrue(BuiltInRegistries.ITEM.containsKey(bar), metal + " bar registry entry");
        // Nine empty cells, filled row by row at index y*3+x. Narrower shapes sit at the top left,
        // so the sword's B, B, S rows land in cells 0, 3 and 6.
        ArrayList<ItemStack> inputs = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int y = 0; y < shape.length; y++) for (int x = 0; x < shape[y].length(); x++) {
            char symbol = shape[y].charAt(x);
            if (symbol == 'B') inputs.set(y * 3 + x, new ItemStack(BuiltInRegistries.ITEM.get(bar)));
            if (symbol == 'S') inputs.set(y * 3 + x, new ItemStack(Items.STICK));
        }
        ServerLevel level = helper.getLevel();
        CraftingInput crafting = CraftingInput.of(3, 3, inputs);
        var recipes = level.getRecipeManager().getRecipesFor(RecipeType.CRAFTING, crafting, level);
        // Exactly one match means no other recipe shares this pattern, and that recipe's id must
        // equal the item id.
        helper.assertValueEqual(recipes.size(), 1, id + " must have one unambiguous crafting result");
        helper.assertValueEqual(recipes.getFirst().id(), item, id + " recipe ID");
        ItemStack result = recipes.getFirst().value().assemble(crafting, level.registryAccess());
        helper.assertValueEqual(BuiltInRegistries.ITEM.getKey(result.getItem()), item,
                id + " native result ID");
        helper.assertValueEqual(result.getCount(), 1, id + " output count");
        // With the sticks removed the same recipe must stop matching, proving the bars alone do
        // not craft the tool.
        inputs.replaceAll(stack -> stack.is(Items.STICK) ? ItemStack.EMPTY : stack);
        helper.assertFalse(recipes.getFirst().value().matches(CraftingInput.of(3, 3, inputs), level), id + " needs its handle");
        return result;
    }
}
