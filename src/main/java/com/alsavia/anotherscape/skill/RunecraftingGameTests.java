/*
 * Game tests that drive Runecrafting gates with fake players set to exact skill levels. They check
 * mysterious ruins altars, the 2x2 inventory grid, the 3x3 crafting table and automatic crafters,
 * and whether the rune catalog, guide and unlock checks agree. Each test makes all its assertions
 * in a single call and succeeds at once.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.magic.RuneType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name "pvm_empty" is used as written rather than with the
 * class name in front.
 */
@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class RunecraftingGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void altarLevelBoundariesPreserveCostsAndRewards(final GameTestHelper helper) {
        // Turns the position relative to the test structure into an absolute world position.
        final BlockPos pos = helper.absolutePos(new BlockPos(2, 2, 2));
        // The essences pair by index with outputCounts, so rune essence expects 1 rune, pure
        // essence 2 and dark essence fragments 5 per use.
        final String[] essences = {
            "rune_essence",
            "pure_essence",
            "dark_essence_fragments"
        };
        final int[] outputCounts = {1, 2, 5};
        // Every rune with an altar is checked. The altar block id is built from the rune id, and
        // an unknown id resolves to air, which the next assertion reports as missing.
        for (final RunecraftingProgression.Rune rune : RunecraftingProgression.RUNES) {
            if (!rune.hasAltar()) {
                continue;
            }
            final Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(
                    "anotherscape:mysterious_ruins_" + rune.id()));
            helper.assertFalse(block == Blocks.AIR, "Missing altar: " + rune.id());
            helper.getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
            for (int i = 0; i < essences.length; i++) {
                // A fresh player starts one level below the requirement, with a minimum of 1. A
                // level-1 rune has no lower level, so its locked check is skipped.
                final FakePlayer player = player(helper, Math.max(1, rune.level() - 1));
                final ItemStack essence = new ItemStack(item(essences[i]), 3);
                player.setItemInHand(InteractionHand.MAIN_HAND, essence);
                long before = SkillProgress.experience(player, "runecrafting");
                if (rune.level() > 1) {
                    // Calls useItemOn on the block state directly, with a hit on the top face at
                    // the block's center.
                    final ItemInteractionResult result = block.defaultBlockState().useItemOn(
                            essence, helper.getLevel(), player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
                    helper.assertTrue(result == ItemInteractionResult.FAIL, rune.id() + " must be locked");
                    helper.assertTrue(essence.getCount() == 3
                            && player.getInventory().countItem(item(rune.itemPath())) == 0,
                            "Locked altar must not consume essence or create runes: " + rune.id());
                    helper.assertTrue(SkillProgress.experience(player, "runecrafting") == before,
                            "Locked altar XP");
                }
                // Raises the player to exactly the required level. The XP baseline is read again
                // because setLevel replaces the player's experience.
                setLevel(player, rune.level());
                before = SkillProgress.experience(player, "runecrafting");
                final ItemInteractionResult result = block.defaultBlockState().useItemOn(
                        essence, helper.getLevel(), player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
                helper.assertTrue(result == ItemInteractionResult.CONSUME,
                        "Exact level must unlock " + rune.id());
                // Of the 3 essence in hand, one is used, so 2 remain. Example: pure essence must
                // add 2 runes and experienceForRunes(2) XP.
                helper.assertTrue(essence.getCount() == 2, "Successful altar consumes one essence");
                helper.assertTrue(player.getInventory().countItem(item(rune.itemPath())) == outputCounts[i],
                        "Essence yield");
                helper.assertTrue(SkillProgress.experience(player, "runecrafting")
                        == before + rune.experienceForRunes(outputCounts[i]),
                        "Essence XP scales with rune difficulty and base yield: " + rune.id());
            }
        }
        assertOutfitAndCreativeAltarRewards(helper, pos);
        helper.succeed();
    }

    /**
     * Uses the wrath altar with a level-95 player wearing all four outfit pieces, then a creative
     * level-1 player.
     */
    private static void assertOutfitAndCreativeAltarRewards(final GameTestHelper helper, final BlockPos pos) {
        final Block block = BuiltInRegistries.BLOCK.get(
                ResourceLocation.parse("anotherscape:mysterious_ruins_wrath"));
        helper.getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        final FakePlayer player = player(helper, 95);
        final EquipmentSlot[] slots = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
        };
        final String[] pieces = {
            "hat_of_the_eye",
            "robe_top_of_the_eye",
            "robe_bottoms_of_the_eye",
            "boots_of_the_eye"
        };
        for (int i = 0; i < slots.length; i++) {
            // An unknown item id resolves to Items.AIR, so this catches a missing outfit item.
            helper.assertFalse(item(pieces[i]) == Items.AIR,
                    "Missing Raiments piece: " + pieces[i]);
            player.setItemSlot(slots[i], new ItemStack(item(pieces[i])));
        }
        final ItemStack essence = new ItemStack(item("dark_essence_fragments"), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, essence);
        final long before = SkillProgress.experience(player, "runecrafting");
        final ItemInteractionResult result = block.defaultBlockState().useItemOn(
                essence, helper.getLevel(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        helper.assertTrue(result == ItemInteractionResult.CONSUME && essence.getCount() == 1,
                "Raiments crafting consumes exactly one fragment");
        // The 5-rune fragment yield plus 3 bonus runes gives 8, while the XP gain must stay at the
        // 180 given for the 5 base runes.
        helper.assertTrue(player.getInventory().countItem(item("wrath_rune")) == 8,
                "Full Raiments add three runes to the five-rune fragment yield");
        helper.assertTrue(SkillProgress.experience(player, "runecrafting") == before + 180L,
                "Bonus runes grant no extra XP: five base wrath runes award 180 XP");

        // The creative player is far below wrath's level, yet still gets the 5 runes, keeps both
        // fragments and gains no XP.
        final FakePlayer creative = player(helper, 1);
        creative.setGameMode(GameType.CREATIVE);
        final ItemStack creativeEssence = new ItemStack(item("dark_essence_fragments"), 2);
        creative.setItemInHand(InteractionHand.MAIN_HAND, creativeEssence);
        final long creativeBefore = SkillProgress.experience(creative, "runecrafting");
        final ItemInteractionResult creativeResult = block.defaultBlockState().useItemOn(
                creativeEssence, helper.getLevel(), creative, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        helper.assertTrue(creativeResult == ItemInteractionResult.CONSUME
                        && creativeEssence.getCount() == 2,
                "Creative altar access does not consume essence");
        helper.assertTrue(creative.getInventory().countItem(item("wrath_rune")) == 5,
                "Creative altar access still produces the requested rune");
        helper.assertTrue(SkillProgress.experience(creative, "runecrafting") == creativeBefore,
                "Creative altar crafting awards no XP");
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void gridsAndAutomaticCraftersCannotBypassUnlocks(final GameTestHelper helper) {
        // For each listed rune, the recipe id equals the rune's item path, and the test runs with
        // both the inventory grid (table false) and a crafting table menu.
        for (final String id : new String[] {
            "mist", "dust", "mud", "smoke", "steam", "lava", "astral", "sunfire", "aether"
        }) {
            final RunecraftingProgression.Rune rune = RunecraftingProgression.forItem(
                    "anotherscape:" + id + "_rune").orElseThrow();
            final CraftingRecipe recipe = (CraftingRecipe) helper.getLevel()
                    .getRecipeManager()
                    .byKey(ResourceLocation.parse("anotherscape:" + rune.itemPath()))
                    .orElseThrow()
                    .value();
            for (final boolean table : new boolean[] {false, true}) {
                // The player starts one level short of the rune's requirement.
                final FakePlayer player = player(helper, rune.level() - 1);
                final BlockPos pos = helper.absolutePos(new BlockPos(2, 2, 2));
                helper.getLevel().setBlockAndUpdate(pos, Blocks.CRAFTING_TABLE.defaultBlockState());
                final AbstractContainerMenu menu = table
                        ? new CraftingMenu(1, player.getInventory(),
                                ContainerLevelAccess.create(helper.getLevel(), pos))
                        : player.inventoryMenu;
                player.containerMenu = menu;
                final int width = table ? 3 : 2;
                // inputs mirrors the grid for the later crafter check. The recipe's ingredients
                // fill the first slots in order, each with one copy of its first matching item;
                // slot 0 is the result, so the grid starts at slot 1.
                final ArrayList<ItemStack> inputs = new ArrayList<>(Collections.nCopies(
                        width * width, ItemStack.EMPTY));
                for (int i = 0; i < recipe.getIngredients().size(); i++) {
                    inputs.set(i, recipe.getIngredients().get(i).getItems()[0].copyWithCount(1));
                    menu.getSlot(i + 1).set(inputs.get(i).copy());
                }
                long before = SkillProgress.experience(player, "runecrafting");
                // While locked, the result is empty, a click and a shift-click take nothing, each
                // ingredient stays at 1, and XP is unchanged.
                helper.assertTrue(menu.getSlot(0).getItem().isEmpty(),
                        "Locked grid result: " + id);
                menu.clicked(0, 0, ClickType.PICKUP, player);
                helper.assertTrue(menu.quickMoveStack(player, 0).isEmpty(),
                        "Shift-click must not bypass " + id);
                for (int i = 0; i < recipe.getIngredients().size(); i++) {
                    helper.assertTrue(menu.getSlot(i + 1).getItem().getCount() == 1,
                            "Locked grid ingredient consumed");
                }
                helper.assertTrue(SkillProgress.experience(player, "runecrafting") == before,
                        "Locked grid XP");

                // slotsChanged recomputes the result at the exact level. The level then drops
                // without a recompute, so the result slot still holds output from the unlocked
                // state, and a shift-click on it must still give no runes and use no ingredients.
                setLevel(player, rune.level());
                menu.slotsChanged(menu.getSlot(1).container);
                helper.assertTrue(menu.getSlot(0).getItem().is(item(rune.itemPath())),
                        "Exact level grid unlock: " + id);
                setLevel(player, rune.level() - 1);
                menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
                helper.assertTrue(player.getInventory().countItem(item(rune.itemPath())) == 0,
                        "Stale unlocked result bypass: " + id);
                helper.assertTrue(menu.getSlot(1).getItem().getCount() == 1,
                        "Stale result consumed ingredients");
                // After the level is restored and the result recomputed, the shift-click crafts.
                // With one of each ingredient, a single craft happens, so the rune count equals
                // the result's count and the XP gain equals experienceForRunes of that count.
                setLevel(player, rune.level());
                menu.slotsChanged(menu.getSlot(1).container);
                final int expected = menu.getSlot(0).getItem().getCount();
                before = SkillProgress.experience(player, "runecrafting");
                menu.quickMoveStack(player, 0);
                helper.assertTrue(player.getInventory().countItem(item(rune.itemPath())) == expected,
                        "Unlocked grid output: " + id);
                helper.assertValueEqual(
                        SkillProgress.experience(player, "runecrafting") - before,
                        rune.experienceForRunes(expected),
                        "Grid XP uses rune difficulty and the complete recipe output: "
                                + id + " table=" + table);

                // A crafter given the same grid must produce nothing, even though the test player
                // now meets the level.
                helper.assertTrue(CrafterBlock.getPotentialResults(helper.getLevel(),
                                CraftingInput.of(width, width, inputs)).isEmpty(),
                        "Automatic crafter bypass: " + id);
            }
        }
        // A one-log grid must still produce a result, which shows the crafter gate only blocks
        // gated recipes.
        helper.assertTrue(CrafterBlock.getPotentialResults(helper.getLevel(),
                        CraftingInput.of(1, 1, List.of(new ItemStack(Items.OAK_LOG)))).isPresent(),
                "Ordinary automatic crafting still works");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void everyRuneHasMatchingGuideAndUnlock(final GameTestHelper helper) {
        // The progression catalog must have exactly one entry per RuneType.
        helper.assertTrue(RunecraftingProgression.RUNES.size() == RuneType.values().length,
                "Rune catalog coverage");
        for (final RuneType type : RuneType.values()) {
            final RunecraftingProgression.Rune rune = RunecraftingRules.rune(
                    new ItemStack(type.item())).orElseThrow();
            // Each rune's guide entry has the id "rune_" plus the type id. Its level and its
            // "Grants N Runecrafting XP" text must match the rune's level and per-rune XP.
            final SkillGuideEntry guide = SkillGuideCatalog.forSkill("runecrafting").stream()
                    .filter(entry -> entry.id().equals("rune_" + type.id()))
                    .findFirst()
                    .orElseThrow();
            helper.assertTrue(guide.levelFor("runecrafting") == rune.level(),
                    "Guide level drift: " + type.id());
            helper.assertTrue(guide.instructions().contains(
                            "Grants " + rune.experiencePerRune() + " Runecrafting XP"),
                    "Guide XP matches the rune's crafting reward: " + type.id());
            // A rune must be locked one level below its requirement and open at the exact level
            // and at 99.
            helper.assertFalse(rune.unlockedAt(rune.level() - 1), "Rune unlocks early");
            helper.assertTrue(rune.unlockedAt(rune.level()) && rune.unlockedAt(99),
                    "Rune unreachable");
        }
        helper.assertTrue(RunecraftingProgression.forItem("anotherscape:air_rune")
                .orElseThrow().level() == 1, "Starter rune");
        helper.assertTrue(RunecraftingProgression.forItem("anotherscape:wrath_rune")
                .orElseThrow().level() == 95, "Final rune");
        // These ids contain rune words or use another namespace, yet must neither train
        // Runecrafting nor be gated at level 1.
        for (final String id : new String[] {
            "anotherscape:rune_pickaxe",
            "anotherscape:rune_platebody",
            "other:air_rune"
        }) {
            helper.assertFalse(RunecraftingProgression.trainsRunecrafting(id),
                    "Unrelated items must not train Runecrafting");
            helper.assertTrue(RunecraftingProgression.canCraft(id, 1),
                    "Unrelated item must not be gated");
        }
        // A creative level-1 player must still get a non-empty crafting result for the level-95
        // wrath rune.
        final FakePlayer creative = player(helper, 1);
        creative.setGameMode(GameType.CREATIVE);
        helper.assertFalse(RunecraftingRules.craftingResult(
                creative, new ItemStack(item("wrath_rune"))).isEmpty(),
                "Creative players retain access to runes");
        helper.succeed();
    }

    /**
     * Each call makes a new fake player with a random UUID, set explicitly to survival so that
     * creative bypasses do not apply.
     */
    private static FakePlayer player(final GameTestHelper helper, final int level) {
        final FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(
                UUID.randomUUID(), "RunecraftTest"));
        player.setGameMode(GameType.SURVIVAL);
        setLevel(player, level);
        return player;
    }

    /**
     * Replaces the player's experiences with a map holding only runecrafting, set to the XP that
     * SkillsBookData gives for the level.
     */
    private static void setLevel(final FakePlayer player, final int level) {
        SkillProgress.replaceExperiences(player, Map.of(
                "runecrafting", SkillsBookData.experienceForLevel(level)));
    }

    /**
     * Looks up items in the anotherscape namespace; an unknown id returns Items.AIR rather than
     * null.
     */
    private static Item item(final String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse("anotherscape:" + id));
    }
}
