/*
 * Runs NeoForge game tests that check the mod's production skill gates against the live recipe
 * manager, vanilla menus and block entities, and the spawn hub agility course. Each test builds
 * fake players whose experience is set to exactly the level under test, places or opens a real
 * station, drives it through its menu or by calling its server tick directly, and checks slot
 * contents and skill experience before and after. Stations are bound to an operator with
 * ProductionSkills.claim, and a later claim with a higher level turns a locked station into a
 * working one. The helpers at the end make the fake players, look up mod items and advance a
 * furnace a set number of ticks.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.entity.EstateTripleRangeBlockEntity;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.SpawnParkourModel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Production verification that runs against the loaded recipe and container stack. */
@PrefixGameTestTemplate(false)
@GameTestHolder("anotherscape_skills")
public final class ProductionSkillsGameTests {
    /**
     * Cross-checks three data sources: every loaded recipe output, the ProductionSkillRules tables
     * and the skill guide catalog, failing on the first mismatch in either direction.
     */
    @GameTest(template = "pvm_empty")
    public static void catalogMatchesLoadedRecipesAndGuide(GameTestHelper helper) {
        // Collects the id of every recipe result so the later unlock check can confirm each
        // advertised product really has some recipe.
        Set<String> recipeOutputs = new HashSet<>();
        for (RecipeHolder<?> holder : helper.getLevel().getRecipeManager().getRecipes()) {
            var output = holder.value().getResultItem(helper.getLevel().registryAccess());
            String id = ProductionSkills.id(output);
            recipeOutputs.add(id);
            // Only mod-namespace food made by a cooking-type recipe (smelting, smoking, campfire
            // and the like) must carry a Cooking rule; vanilla foods and crafted mod foods are not
            // checked here.
            if (id.startsWith("anotherscape:")
                    && output.getFoodProperties(null) != null
                    && holder.value() instanceof AbstractCookingRecipe) {
                ProductionSkillRules.Rule rule = ProductionSkillRules.product(id);
                helper.assertTrue(rule != null && rule.skill().equals("cooking"),
                        "Every cooked OSRS food needs a Cooking rule: " + id);
            }
        }
        // Every product rule must both have a loaded recipe and appear in the guide for its skill
        // at the same level, so changing a level in one place without the other fails here.
        ProductionSkillRules.productsById().forEach((id, rule) -> {
            helper.assertTrue(recipeOutputs.contains(id),
                    "Every advertised unlock needs an actual recipe: " + id);
            // Builds the guide entry id from the item path, for example
            // "anotherscape:rune_platebody" becomes "production_rune_platebody".
            String guideId = "production_" + id.substring(id.indexOf(':') + 1);
            helper.assertTrue(SkillGuideCatalog.forSkill(rule.skill()).stream()
                            .anyMatch(e -> e.id().equals(guideId) && e.levelFor(rule.skill()) == rule.level()),
                    "Guide must match runtime: " + id);
            // Products with extra requirements must list each of them on the same guide entry,
            // under the requirement's own skill and level.
            for (ProductionSkillRules.Rule required : ProductionSkillRules.productRequirements(id)) {
                helper.assertTrue(SkillGuideCatalog.forSkill(required.skill()).stream()
                                .anyMatch(e -> e.id().equals(guideId)
                                        && e.levelFor(required.skill()) == required.level()),
                        "Guide must include every production requirement: " + id + " "
                                + required.skill());
            }
        });
        // Fuel rules are checked against the real burn time the item reports for smelting, so the
        // guide number and the in-game number cannot drift apart.
        ProductionSkillRules.fuelsById().forEach((id, fuel) -> {
            // An id missing from the registry resolves to air, which gives an empty stack; the
            // isEmpty assertion catches that before the burn time comparison.
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
            helper.assertFalse(stack.isEmpty(), "Fuel must be registered: " + id);
            helper.assertTrue(stack.getBurnTime(RecipeType.SMELTING) == fuel.ticks(),
                    "Fuel value must match guide: " + id);
        });
        helper.succeed();
    }

    /**
     * Rune platebody needs Smithing 99, so the same open crafting table is tried one level short
     * and then at the requirement without touching the grid in between.
     */
    @GameTest(template = "pvm_empty")
    public static void smithingPickupAndShiftClickRespectLevel(GameTestHelper helper) {
        // Slot 0 of a CraftingMenu is the result and slots 1 to 9 are the three by three grid.
        FakePlayer player = player(helper, "smithing", 98);
        CraftingMenu menu = new CraftingMenu(1, player.getInventory(),
                ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(BlockPos.ZERO)));
        player.containerMenu = menu;

        // Fills every grid slot except 2, the top middle, which is the platebody shape; two bars
        // per slot let the test see whether one set was consumed.
        for (int slot : new int[] {1, 3, 4, 5, 6, 7, 8, 9}) {
            menu.getSlot(slot).set(stack("runite_bar", 2));
        }
        // The result slot shows the item even while locked; the gate acts on taking it, not on
        // recipe matching.
        helper.assertTrue(menu.getSlot(0).getItem().is(stack("rune_platebody", 1).getItem()),
                "Real rune platebody recipe must resolve");
        // Both a plain click and quickMoveStack on the result are tried because they take the
        // output through different menu paths.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().isEmpty(), "Normal pickup must be blocked at 98");
        helper.assertTrue(menu.quickMoveStack(player, 0).isEmpty(),
                "Direct bulk pickup must also be blocked");
        // A blocked take must leave every ingredient at its original count of two.
        for (int slot : new int[] {1, 3, 4, 5, 6, 7, 8, 9}) {
            helper.assertTrue(menu.getSlot(slot).getItem().getCount() == 2,
                    "Locked recipe preserves bars");
        }

        // Raising the same player to level 99 in place shows the lock is checked when the result
        // is taken, with no need to refill the grid.
        SkillProgress.replaceExperiences(player, Map.of("smithing",
                SkillsBookData.experienceForLevel(99)));
        // mayPickup is asked directly before the click so a failure points at the slot check
        // rather than the click handling.
        helper.assertTrue(menu.getSlot(0).mayPickup(player),
                "Level 99 unlocks the result without replacing ingredients");
        menu.clicked(0, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().is(stack("rune_platebody", 1).getItem()),
                "Unlocked pickup gives armour");
        helper.succeed();
    }

    /**
     * The amulet unlocks at Crafting 24, so 23 must fail and 24 must pass on the same menu and the
     * same ingredients.
     */
    @GameTest(template = "pvm_empty")
    public static void craftingJewelleryUnlocksAtExactLevel(GameTestHelper helper) {
        FakePlayer player = player(helper, "crafting", 23);
        CraftingMenu menu = new CraftingMenu(1, player.getInventory(),
                ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(BlockPos.ZERO)));
        player.containerMenu = menu;
        // Gold ingot, sapphire and white wool in slots 1, 2 and 3 form the jewellery recipe being
        // tested.
        menu.getSlot(1).set(new ItemStack(Items.GOLD_INGOT));
        menu.getSlot(2).set(stack("sapphire", 1));
        menu.getSlot(3).set(new ItemStack(Items.WHITE_WOOL));

        helper.assertTrue(menu.getSlot(0).getItem().is(stack("amulet_of_magic", 1).getItem()),
                "Real jewellery recipe resolves");
        // At level 23 both the pickup check and shift-click must refuse the amulet.
        helper.assertFalse(menu.getSlot(0).mayPickup(player),
                "Crafting 23 cannot make this amulet");
        helper.assertTrue(menu.quickMoveStack(player, 0).isEmpty(),
                "Jewellery shift-click cannot bypass Crafting");
        // After raising the level to 24, a non-empty quickMoveStack result shows the shift-click
        // now takes the crafted amulet.
        SkillProgress.replaceExperiences(player, Map.of("crafting",
                SkillsBookData.experienceForLevel(24)));
        helper.assertFalse(menu.quickMoveStack(player, 0).isEmpty(),
                "Crafting 24 can shift-click jewellery");
        helper.succeed();
    }

    /**
     * For each gem, the experience from one crafting table cut is measured first and then used as
     * the expected per-cut amount for cutting while holding the uncut gem in either hand.
     */
    @GameTest(template = "pvm_empty")
    public static void heldGemCuttingMatchesCraftingTableExperience(GameTestHelper helper) {
        for (String gem : new String[] {"sapphire", "emerald", "ruby", "diamond",
                "dragonstone", "onyx", "zenyte"}) {
            // Each player is made at exactly the gem's required Crafting level taken from the
            // product rule, so the test follows the rule table when levels change.
            int level = ProductionSkillRules.product("anotherscape:" + gem).level();
            FakePlayer crafter = player(helper, "crafting", level);
            CraftingMenu menu = new CraftingMenu(1, crafter.getInventory(),
                    ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(BlockPos.ZERO)));
            crafter.containerMenu = menu;
            menu.getSlot(1).set(stack("uncut_" + gem, 1));
            // Experience is compared as a difference so the starting experience that sets the
            // level does not matter.
            long beforeCrafting = SkillProgress.experience(crafter, "crafting");
            menu.clicked(0, 0, ClickType.PICKUP, crafter);
            helper.assertTrue(menu.getCarried().is(stack(gem, 1).getItem()), gem + " table recipe resolves");
            long craftingXp = SkillProgress.experience(crafter, "crafting") - beforeCrafting;
            helper.assertValueEqual(craftingXp, 4L, gem + " table recipe grants four base XP");

            // Both hands are tried with a fresh player each, so experience and inventory from one
            // hand cannot leak into the other.
            for (InteractionHand hand : InteractionHand.values()) {
                FakePlayer cutter = player(helper, "crafting", level);
                // Three uncut gems allow checking the stack shrinking from 3 to 2 to 1 and then
                // the last cut turning the held stack itself into a gem.
                cutter.setItemInHand(hand, stack("uncut_" + gem, 3));
                long beforeCutting = SkillProgress.experience(cutter, "crafting");
                // After cut n the total gain must be n times the table experience, so 4, 8 and 12
                // for three cuts, which catches a cut granting zero or double.
                for (int cut = 1; cut <= 3; cut++) {
                    var result = cutter.getItemInHand(hand).use(helper.getLevel(), cutter, hand);
                    helper.assertTrue(result.getResult().consumesAction(),
                            gem + " cut succeeds in " + hand);
                    helper.assertValueEqual(SkillProgress.experience(cutter, "crafting") - beforeCutting,
                            craftingXp * cut, "Each held " + gem + " grants table XP exactly once");
                    // Cuts one and two leave 2 and then 1 uncut gems in the hand; the third cut
                    // has no uncut gem left, so the hand must hold the cut gem instead.
                    if (cut < 3) {
                        helper.assertValueEqual(cutter.getItemInHand(hand).getCount(), 3 - cut,
                                "Each cut consumes one uncut " + gem);
                    } else {
                        helper.assertTrue(cutter.getItemInHand(hand).is(stack(gem, 1).getItem()),
                                "The last " + gem + " is cut in hand and still grants XP");
                    }
                }
                // The two earlier gems went into the inventory and the last one sits in the hand,
                // and countItem must see all three.
                helper.assertValueEqual(
                        cutter.getInventory().countItem(stack(gem, 1).getItem()), 3,
                        "Three cuts produce exactly three " + gem + " gems");
            }
        }
        helper.succeed();
    }

    /**
     * Covers the case where a cut gem has nowhere to go in the inventory, then checks that
     * Creative mode cuts but grants nothing.
     */
    @GameTest(template = "pvm_empty")
    public static void heldGemCuttingAwardsExperienceWithFullInventory(GameTestHelper helper) {
        FakePlayer cutter = player(helper, "crafting", 20);
        // Fills every main inventory slot with full cobblestone stacks so no slot can take a
        // sapphire.
        for (int slot = 0; slot < cutter.getInventory().items.size(); slot++) {
            cutter.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        // Setting the main hand replaces the selected slot's cobblestone with two uncut sapphires,
        // leaving one after the first cut so the stack stays in the hand.
        cutter.setItemInHand(InteractionHand.MAIN_HAND, stack("uncut_sapphire", 2));
        long before = SkillProgress.experience(cutter, "crafting");
        // With no room left, the sapphire cannot be stored, so the inventory count of cut
        // sapphires must stay at zero while experience still rises by the table amount of 4.
        cutter.getMainHandItem().use(helper.getLevel(), cutter, InteractionHand.MAIN_HAND);
        helper.assertValueEqual(cutter.getMainHandItem().getCount(), 1,
                "Full inventory still consumes one gem");
        helper.assertValueEqual(cutter.getInventory().countItem(stack("sapphire", 1).getItem()), 0,
                "The cut gem cannot fit and takes the drop path");
        helper.assertValueEqual(SkillProgress.experience(cutter, "crafting") - before, 4L,
                "Dropping the cut gem still grants XP exactly once");

        // Switching to Creative on the same player cuts the last uncut gem in the hand into a
        // sapphire, and the experience total must stay exactly where it was.
        cutter.setGameMode(GameType.CREATIVE);
        before = SkillProgress.experience(cutter, "crafting");
        cutter.getMainHandItem().use(helper.getLevel(), cutter, InteractionHand.MAIN_HAND);
        helper.assertTrue(cutter.getMainHandItem().is(stack("sapphire", 1).getItem()),
                "Creative gem cutting still succeeds");
        helper.assertValueEqual(SkillProgress.experience(cutter, "crafting"), before,
                "Gem cutting respects the existing Creative-mode XP exclusion");
        helper.succeed();
    }

    /**
     * Furnace slot 0 is input, 1 is fuel and 2 is output; raw shark needs Cooking 80 and the
     * normal furnace cooks it in 200 ticks.
     */
    @GameTest(template = "pvm_empty")
    public static void furnaceFoodAndHopperInputsAreGated(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlockAndUpdate(pos, Blocks.FURNACE.defaultBlockState());
        AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        furnace.setItem(0, stack("raw_shark", 1));
        furnace.setItem(1, new ItemStack(Items.COAL));
        // Ticking well past a full cook with no claim shows an unclaimed furnace neither cooks nor
        // lights its fuel, which is the path a hopper-fed station takes.
        tick(helper, furnace, 210);
        helper.assertTrue(furnace.getItem(0).getCount() == 1
                        && furnace.getItem(1).getCount() == 1
                        && furnace.getItem(2).isEmpty(),
                "Unclaimed hopper-fed station cannot cook locked food or burn fuel");
        // One level short of the requirement must still leave the input in place and the output
        // empty after another 210 ticks.
        ProductionSkills.claim(furnace, player(helper, "cooking", 79));
        tick(helper, furnace, 210);
        helper.assertTrue(furnace.getItem(2).isEmpty() && furnace.getItem(0).getCount() == 1,
                "Cooking 79 still locked");
        // The qualifying claim replaces the earlier operator, and exactly 200 ticks then finish
        // the shark.
        ProductionSkills.claim(furnace, player(helper, "cooking", 80));
        tick(helper, furnace, 200);
        helper.assertTrue(furnace.getItem(0).isEmpty()
                        && furnace.getItem(2).is(stack("shark", 1).getItem()),
                "Cooking 80 unlocks shark");
        helper.succeed();
    }

    /**
     * For each ore a blast furnace and a normal furnace are rebuilt and run side by side, checking
     * the blast furnace finishes in 100 ticks against 200, produces the same bar and gives the
     * same Smithing experience.
     */
    @GameTest(template = "pvm_empty")
    public static void blastFurnaceAcceptsOresAndSmeltsAtTwiceFurnaceSpeed(
            GameTestHelper helper) {
        String[][] recipes = {
                {"copper_ore", "bronze_bar"},
                {"tin_ore", "bronze_bar"},
                {"iron_ore", "iron_bar"},
                {"silver_ore", "silver_bar"},
                {"gold_ore", "gold_bar"}
        };
        // Two fixed positions are reused for every ore; clearing them to air first makes each pass
        // start with new, empty block entities.
        BlockPos blastPos = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockPos normalPos = helper.absolutePos(new BlockPos(2, 1, 1));
        for (String[] recipe : recipes) {
            helper.getLevel().setBlockAndUpdate(blastPos, Blocks.AIR.defaultBlockState());
            helper.getLevel().setBlockAndUpdate(normalPos, Blocks.AIR.defaultBlockState());
            helper.getLevel().setBlockAndUpdate(blastPos,
                    Blocks.BLAST_FURNACE.defaultBlockState());
            helper.getLevel().setBlockAndUpdate(normalPos, Blocks.FURNACE.defaultBlockState());
            AbstractFurnaceBlockEntity blast = (AbstractFurnaceBlockEntity)
                    helper.getLevel().getBlockEntity(blastPos);
            AbstractFurnaceBlockEntity normal = (AbstractFurnaceBlockEntity)
                    helper.getLevel().getBlockEntity(normalPos);
            // Each station gets its own operator at Smithing 40, the highest requirement among
            // these ores, so every ore in the list is unlocked.
            FakePlayer blastOperator = player(helper, "smithing", 40);
            FakePlayer normalOperator = player(helper, "smithing", 40);
            ProductionSkills.claim(blast, blastOperator);
            ProductionSkills.claim(normal, normalOperator);
            // Menus are opened on the real block entities so shift-click and output pickup go
            // through the same code as a player screen.
            var blastMenu = new BlastFurnaceMenu(1,
                    blastOperator.getInventory(), blast,
                    new SimpleContainerData(4));
            var normalMenu = new FurnaceMenu(2,
                    normalOperator.getInventory(), normal,
                    new SimpleContainerData(4));
            blastOperator.containerMenu = blastMenu;
            normalOperator.containerMenu = normalMenu;

            // Slot 3 is the first player inventory slot in a furnace menu; shift-clicking it must
            // route the ore into the blast furnace input, slot 0.
            blastMenu.getSlot(3).set(stack(recipe[0], 1));
            blastMenu.quickMoveStack(blastOperator, 3);
            helper.assertTrue(blast.getItem(0).is(stack(recipe[0], 1).getItem())
                            && blastMenu.getSlot(3).getItem().isEmpty(),
                    recipe[0] + " shift-clicks into the Minecraft blast furnace input");
            normal.setItem(0, stack(recipe[0], 1));
            blast.setItem(1, new ItemStack(Items.COAL));
            normal.setItem(1, new ItemStack(Items.COAL));

            // The blasting and smelting recipes for the ore are looked up and their vanilla recipe
            // experience compared, so neither station pays more per bar.
            SingleRecipeInput input = new SingleRecipeInput(stack(recipe[0], 1));
            var blasting = helper.getLevel().getRecipeManager().getRecipeFor(
                    RecipeType.BLASTING, input, helper.getLevel()).orElseThrow();
            var smelting = helper.getLevel().getRecipeManager().getRecipeFor(
                    RecipeType.SMELTING, input, helper.getLevel()).orElseThrow();
            helper.assertTrue(
                    blasting.value().getExperience() == smelting.value().getExperience(),
                    recipe[0] + " keeps the same Minecraft XP per bar");

            // After 99 ticks the blast furnace must still hold its ore; the next tick is the
            // hundredth and must produce exactly one bar.
            tick(helper, blast, 99);
            tick(helper, normal, 99);
            helper.assertTrue(blast.getItem(2).isEmpty() && blast.getItem(0).getCount() == 1,
                    recipe[0] + " must not finish before tick 100");
            // At tick 100 the blast furnace is done while the normal furnace is only halfway,
            // which is the doubled speed the test name states.
            tick(helper, blast, 1);
            tick(helper, normal, 1);
            helper.assertTrue(blast.getItem(0).isEmpty()
                            && ItemStack.matches(blast.getItem(2), stack(recipe[1], 1)),
                    recipe[0] + " produces exactly one bar at tick 100");
            helper.assertTrue(normal.getItem(2).isEmpty()
                            && normal.getItem(0).getCount() == 1,
                    recipe[0] + " normal furnace is still cooking at tick 100");
            // 99 more ticks bring the normal furnace to 199 with no output, then tick 200 gives a
            // bar matching the blast furnace output.
            tick(helper, normal, 99);
            helper.assertTrue(normal.getItem(2).isEmpty(),
                    recipe[0] + " normal furnace takes 200 ticks");
            tick(helper, normal, 1);
            helper.assertTrue(normal.getItem(0).isEmpty()
                            && ItemStack.matches(normal.getItem(2), blast.getItem(2)),
                    recipe[0] + " normal furnace gives the same bar at tick 200");

            long blastXp = SkillProgress.experience(blastOperator, "smithing");
            long normalXp = SkillProgress.experience(normalOperator, "smithing");
            // Collecting from output slot 2 is where Smithing experience is paid, so experience is
            // read just before and compared to a gain of 5 for each station.
            blastMenu.clicked(2, 0, ClickType.PICKUP, blastOperator);
            normalMenu.clicked(2, 0, ClickType.PICKUP, normalOperator);
            helper.assertTrue(ItemStack.matches(blastMenu.getCarried(), stack(recipe[1], 1))
                            && ItemStack.matches(normalMenu.getCarried(),
                            blastMenu.getCarried()),
                    recipe[0] + " output can be collected from both menus");
            helper.assertValueEqual(
                    SkillProgress.experience(blastOperator, "smithing") - blastXp, 5L,
                    recipe[0] + " blasting grants Smithing XP once on collection");
            helper.assertValueEqual(
                    SkillProgress.experience(normalOperator, "smithing") - normalXp, 5L,
                    recipe[0] + " smelting keeps the same Smithing XP per bar");
        }
        helper.succeed();
    }

    /**
     * Ores with a Smithing requirement must stay locked in a blast furnace that is unclaimed or
     * claimed below the requirement, and locked ticks must not build cooking progress.
     */
    @GameTest(template = "pvm_empty")
    public static void blastFurnacePreservesSmithingUnlocksForAutomatedInputs(
            GameTestHelper helper) {
        String[] oreIds = {"iron", "silver", "gold"};
        // The levels pair by index with oreIds: iron 15, silver 20, gold 40.
        int[] requiredSmithing = {15, 20, 40};
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        for (int index = 0; index < oreIds.length; index++) {
            String oreId = oreIds[index];
            helper.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            helper.getLevel().setBlockAndUpdate(pos, Blocks.BLAST_FURNACE.defaultBlockState());
            AbstractFurnaceBlockEntity blast = (AbstractFurnaceBlockEntity)
                    helper.getLevel().getBlockEntity(pos);
            blast.setItem(0, stack(oreId + "_ore", 1));
            blast.setItem(1, new ItemStack(Items.COAL));

            // 101 ticks is one more than a full blast, so any progress would have produced a bar.
            tick(helper, blast, 101);
            helper.assertTrue(blast.getItem(0).getCount() == 1
                            && blast.getItem(1).getCount() == 1
                            && blast.getItem(2).isEmpty(),
                    "Unclaimed blast furnace preserves " + oreId + " ore and fuel");

            // Claiming at requirement minus one, such as 14 for iron, must still hold both ore and
            // fuel.
            ProductionSkills.claim(blast, player(helper, "smithing", requiredSmithing[index] - 1));
            tick(helper, blast, 101);
            helper.assertTrue(blast.getItem(0).getCount() == 1
                            && blast.getItem(1).getCount() == 1
                            && blast.getItem(2).isEmpty(),
                    oreId + " stays locked below its Smithing requirement");

            // Once qualified, the bar must need a full 100 ticks from this point; finishing sooner
            // would mean the locked ticks had counted.
            ProductionSkills.claim(blast, player(helper, "smithing", requiredSmithing[index]));
            tick(helper, blast, 99);
            helper.assertTrue(blast.getItem(2).isEmpty(),
                    "Locked time cannot advance " + oreId + " smelting");
            tick(helper, blast, 1);
            helper.assertTrue(blast.getItem(0).isEmpty()
                            && ItemStack.matches(blast.getItem(2),
                            stack(oreId + "_bar", 1)),
                    oreId + " unlocks at Smithing " + requiredSmithing[index]
                            + " and finishes after 100 ticks");
        }
        helper.succeed();
    }

    /**
     * Rosewood logs burn 50 times as long as coal, which at coal's 1600 ticks is 80,000 ticks,
     * above the 32,767 a short can hold, so this checks saving and reloading the burn counters.
     */
    @GameTest(template = "pvm_empty")
    public static void rosewoodBurnsExactlyFiftyCoalAndSurvivesSave(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlockAndUpdate(pos, Blocks.FURNACE.defaultBlockState());
        AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // Two cobblestone give the furnace a smeltable input so it will light fuel once the
        // Firemaking gate allows it.
        furnace.setItem(0, new ItemStack(Items.COBBLESTONE, 2));
        furnace.setItem(1, stack("rosewood_logs", 1));
        helper.assertTrue(furnace.getItem(1).getBurnTime(RecipeType.SMELTING)
                        == new ItemStack(Items.COAL).getBurnTime(RecipeType.SMELTING) * 50,
                "Rosewood is exactly 50 coal");
        // Firemaking 91 is one short, so five ticks must leave the log unburnt and the output
        // empty.
        ProductionSkills.claim(furnace, player(helper, "firemaking", 91));
        tick(helper, furnace, 5);
        helper.assertTrue(furnace.getItem(1).getCount() == 1
                        && furnace.getItem(2).isEmpty(),
                "Locked log is not consumed");
        ProductionSkills.claim(furnace, player(helper, "firemaking", 92));
        // After one qualified tick the furnace lights the log and its burn counter holds the full
        // 80,000.
        tick(helper, furnace, 1);
        CompoundTag saved = furnace.saveWithoutMetadata(helper.getLevel().registryAccess());
        // The saved BurnTime being exactly 80,000 shows the value is written without truncation to
        // 16 bits.
        helper.assertTrue(saved.getInt("BurnTime") == 80_000,
                "Fuel counter supports more than 32767 ticks");
        // Loading the same tag back into the furnace simulates a reload; the mod's own
        // AnotherScapeFuelDuration key must keep the full duration even though the only log is now
        // used up.
        furnace.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertTrue(furnace.saveWithoutMetadata(helper.getLevel().registryAccess())
                        .getInt("AnotherScapeFuelDuration") == 80_000,
                "The fuel gauge keeps its full duration after the last log is consumed and reloaded");
        helper.assertTrue(ProductionSkills.mayBurn(furnace, stack("rosewood_logs", 1)),
                "Operator levels must survive save/reload");
        // One more tick after reloading must take exactly one tick off, giving 79,999.
        tick(helper, furnace, 1);
        helper.assertTrue(furnace.saveWithoutMetadata(helper.getLevel().registryAccess())
                        .getInt("BurnTime") == 79_999,
                "Burn time survives save/reload without overflow");
        helper.succeed();
    }

    /**
     * A campfire must refuse locked raw food before taking it, and accept and cook one item once
     * the Cooking level is met.
     */
    @GameTest(template = "pvm_empty")
    public static void campfireChecksBeforeConsumingFood(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlockAndUpdate(pos, Blocks.CAMPFIRE.defaultBlockState());
        CampfireBlockEntity campfire = (CampfireBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        ItemStack raw = stack("raw_shark", 2);

        // Raw shark needs Cooking 80, so a 79 player's placeFood returns false and the stack of
        // two is left untouched.
        helper.assertFalse(campfire.placeFood(player(helper, "cooking", 79), raw, 1),
                "Locked campfire input must fail");
        helper.assertTrue(raw.getCount() == 2
                        && campfire.getItems().stream().allMatch(ItemStack::isEmpty),
                "Failed cooking preserves raw food");
        // The accepted call takes one item from the stack, leaving one, with a cook time of 1
        // tick.
        helper.assertTrue(campfire.placeFood(player(helper, "cooking", 80), raw, 1),
                "Unlocked food is accepted");
        // A single cook tick is enough with a cook time of 1, so afterwards every campfire slot
        // must be empty, meaning the item finished and left once.
        CampfireBlockEntity.cookTick(helper.getLevel(), pos,
                helper.getLevel().getBlockState(pos), campfire);
        helper.assertTrue(raw.getCount() == 1
                        && campfire.getItems().stream().allMatch(ItemStack::isEmpty),
                "One serving is cooked exactly once");
        helper.succeed();
    }

    /**
     * A crafter block fires its recipe on a scheduled tick, which is called here directly to check
     * it obeys the Smithing gate like a manual table.
     */
    @GameTest(template = "pvm_empty")
    public static void automatedCrafterCannotBypassEquipmentUnlocks(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlockAndUpdate(pos, Blocks.CRAFTER.defaultBlockState());
        CrafterBlockEntity crafter = (CrafterBlockEntity) helper.getLevel().getBlockEntity(pos);
        // Crafter slots 0 to 8 are the grid; leaving slot 1 empty gives the platebody shape with
        // one bar per slot.
        for (int slot : new int[] {0, 2, 3, 4, 5, 6, 7, 8}) {
            crafter.setItem(slot, stack("runite_bar", 1));
        }
        BlockState crafterState = helper.getLevel().getBlockState(pos);
        // Without a claim the tick must leave slot 0's bar in place.
        crafterState.tick(helper.getLevel(), pos, helper.getLevel().random);
        helper.assertTrue(crafter.getItem(0).getCount() == 1,
                "Unclaimed crafter preserves locked inputs");
        // After a Smithing 99 claim the same tick must use up all eight bars, leaving every slot
        // empty.
        ProductionSkills.claim(crafter, player(helper, "smithing", 99));
        crafterState.tick(helper.getLevel(), pos, helper.getLevel().random);
        helper.assertTrue(crafter.getItems().stream().allMatch(ItemStack::isEmpty),
                "Qualified crafter produces and consumes once");
        helper.succeed();
    }

    /**
     * The estate range cooks each lane under its own gate, so a low-level operator can cook one
     * lane while a locked lane waits.
     */
    @GameTest(template = "pvm_empty")
    public static void rangeChecksEachLaneAndFuel(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlockAndUpdate(pos,
                ModBlocks.ESTATE_TRIPLE_RANGE.get()
                        .defaultBlockState());
        EstateTripleRangeBlockEntity range = (EstateTripleRangeBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // Slots 0 and 1 are two lane inputs, slot 3 is the fuel and slots 4 and 5 hold the
        // matching outputs, as the assertions below read them.
        range.setItem(0, stack("raw_shrimps", 1));
        range.setItem(1, stack("raw_shark", 1));
        range.setItem(3, new ItemStack(Items.COAL));
        // At Cooking 1 shrimps are allowed but shark is not; 200 server ticks give the open lane
        // time to finish.
        ProductionSkills.claim(range, player(helper, "cooking", 1));
        for (int i = 0; i < 200; i++) {
            EstateTripleRangeBlockEntity.serverTick(
                    helper.getLevel(), pos, range.getBlockState(), range);
        }
        helper.assertTrue(range.getItem(4).is(stack("shrimps", 1).getItem()),
                "Starter range lane still cooks");
        helper.assertTrue(range.getItem(1).getCount() == 1 && range.getItem(5).isEmpty(),
                "High-level lane remains locked independently");
        // Reclaiming at 80 on the same range with the shark still in slot 1 must let that lane
        // complete in another 200 ticks.
        ProductionSkills.claim(range, player(helper, "cooking", 80));
        for (int i = 0; i < 200; i++) {
            EstateTripleRangeBlockEntity.serverTick(
                    helper.getLevel(), pos, range.getBlockState(), range);
        }
        helper.assertTrue(range.getItem(5).is(stack("shark", 1).getItem()),
                "Qualified range operator unlocks shark lane");
        helper.succeed();
    }

    /**
     * The rope collision box is checked for both horizontal axes the block can be rotated to.
     */
    @GameTest(template = "pvm_empty")
    public static void tightropeHasContinuousCollisionAtPlatformHeight(
            GameTestHelper helper) {
        for (Direction.Axis axis : new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}) {
            BlockState state = ModBlocks.AGILITY_ROPE.get()
                    .defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, axis);
            VoxelShape shape = state.getCollisionShape(
                    helper.getLevel(), BlockPos.ZERO);
            helper.assertFalse(shape.isEmpty(), "Tightrope must be solid");
            helper.assertTrue(shape.max(Direction.Axis.Y) == 1.0,
                    "Rope surface must meet the platform top");
            // The shape must span the full block along the rope axis, from 0 to 1, so adjacent
            // rope blocks form one unbroken surface.
            helper.assertTrue(shape.min(axis) == 0.0 && shape.max(axis) == 1.0,
                    "Connected rope segments must have no gaps");
        }
        helper.succeed();
    }

    /**
     * Runs the spawn hub course three times with one player, checking that skipping checkpoints
     * pays nothing, a full run pays 450 Agility XP at the finish, and standing on the finish pays
     * nothing more.
     */
    @GameTest(template = "pvm_empty")
    public static void spawnAgilityFinishAwardsExperienceOnce(GameTestHelper helper) {
        ServerLevel hub = helper.getLevel().getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
        helper.assertTrue(hub != null, "Spawn Hub dimension must be available");
        // The anonymous FakePlayer turns any teleport to another level into an assertion failure
        // and otherwise moves the player in place.
        FakePlayer player = new FakePlayer(hub,
                new GameProfile(UUID.randomUUID(), "AgilityTest")) {
            @Override
            public void teleportTo(ServerLevel level, double x, double y, double z,
                                    float yaw, float pitch) {
                if (level != hub) {
                    throw new AssertionError("Course teleports must stay in the hub");
                }
                absMoveTo(x, y, z, yaw, pitch);
            }
        };
        player.setGameMode(GameType.SURVIVAL);
        // Starting from zero Agility experience keeps the before and after sums easy to read.
        SkillProgress.replaceExperiences(player, Map.of("agility", 0L));
        BlockPos origin = SpawnHubDimension.HUB_ORIGIN;
        int[][] steps = SpawnParkourModel.steps();
        // The last step of the parkour model is the finish block.
        int[] finish = steps[steps.length - 1];
        // Multiple laps prove each run starts, awards and finishes exactly once.
        // The start wall sits one block west of the first step.
        BlockPos wall = origin.offset(steps[0][0] - 1, 1, steps[0][2]);
        // bellTop is 2.0 plus the height of the bell collision box, used as the offset for the lap
        // that finishes standing on the bell.
        double bellTop = 2.0
                + Blocks.BELL.defaultBlockState().getCollisionShape(hub, BlockPos.ZERO)
                .max(Direction.Axis.Y);
        // Each lap reaches the finish at a different height, the last on top of the bell.
        double[] finishHeights = {1.0, 2.0, bellTop};
        for (int lap = 0; lap < finishHeights.length; lap++) {
            long before = SkillProgress.experience(player, "agility");
            // A right click on the west face of the start wall is built by hand and passed
            // straight to the course start handler.
            var start = new PlayerInteractEvent.RightClickBlock(player,
                    InteractionHand.MAIN_HAND, wall, new BlockHitResult(
                    Vec3.atCenterOf(wall), Direction.WEST, wall, false));
            AgilityCourseSystem.onCourseStart(start);
            helper.assertTrue(start.isCanceled(), "The start wall begins the run");
            // The test writes StartTick into this compound and later reads Laps and Checkpoint
            // from it, so it relies on getCompound returning the stored tag.
            CompoundTag data = player.getPersistentData()
                    .getCompound("AnotherscapeAgilityCourse");
            // Backdate the run start by 600 ticks (30 seconds).
            data.putLong("StartTick", hub.getGameTime() - 600L);

            player.setOnGround(true);
            // The player is placed on the finish while no checkpoints have been passed.
            player.setPos(origin.getX() + finish[0] + 1.5,
                    origin.getY() + finish[1] + 1.0, origin.getZ() + finish[2] + 1.5);
            // Jumping straight to the finish skips every checkpoint.
            AgilityCourseSystem.onPlayerTick(new PlayerTickEvent.Post(player));
            helper.assertValueEqual(SkillProgress.experience(player, "agility"), before,
                    "Skipping checkpoints cannot award completion XP");

            for (int i = 1; i < steps.length; i++) {
                boolean finishStep = i == steps.length - 1;
                // On laps after the first the finish is touched half a block off the usual
                // position, so the finish check is tried at more than one spot.
                double x = finishStep && lap > 0 ? 0.5 : 1.5;
                player.setPos(origin.getX() + steps[i][0] + x,
                        origin.getY() + steps[i][1] + (finishStep ? finishHeights[lap] : 1.0),
                        origin.getZ() + steps[i][2] + x);
                player.setOnGround(true);
                AgilityCourseSystem.onPlayerTick(new PlayerTickEvent.Post(player));
                helper.assertValueEqual(SkillProgress.experience(player, "agility"),
                        before + (finishStep ? 450L : 0L), "A 30-second course pays "
                                + "450 Agility XP exactly at the marked finish");
            }
            // Reading Laps and Checkpoint after the last step shows the run closed: lap count 1, 2
            // then 3, and the checkpoint reset to 0.
            helper.assertValueEqual(data.getInt("Laps"), lap + 1,
                    "Every completed run records one lap");
            helper.assertValueEqual(data.getInt("Checkpoint"), 0,
                    "Completion clears the active run");

            // Ten further ticks on the finish with the run already closed must not add experience
            // or laps.
            for (int tick = 0; tick < 10; tick++) {
                AgilityCourseSystem.onPlayerTick(new PlayerTickEvent.Post(player));
            }
            helper.assertValueEqual(SkillProgress.experience(player, "agility"),
                    before + 450L, "Remaining at the finish cannot duplicate XP");
            helper.assertValueEqual(data.getInt("Laps"), lap + 1,
                    "Remaining at the finish cannot duplicate laps");
        }
        helper.succeed();
    }

    /**
     * Makes a fresh player with a random id in the test level, in Survival so experience is
     * counted, with only the given skill set to the experience needed for the level.
     */
    private static FakePlayer player(GameTestHelper helper, String skill, int level) {
        FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "ProductionTest"));
        player.setGameMode(GameType.SURVIVAL);
        SkillProgress.replaceExperiences(player,
                Map.of(skill, SkillsBookData.experienceForLevel(level)));
        return player;
    }

    /**
     * Resolves a path in the anotherscape namespace; an unknown path gives an empty stack rather
     * than failing here.
     */
    private static ItemStack stack(String path, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.parse("anotherscape:" + path)),
                count);
    }

    /**
     * Calls the vanilla furnace server tick the given number of times, so a count of n means n
     * game ticks of cooking and burning.
     */
    private static void tick(GameTestHelper helper, AbstractFurnaceBlockEntity furnace, int ticks) {
        for (int i = 0; i < ticks; i++) {
            AbstractFurnaceBlockEntity.serverTick(helper.getLevel(), furnace.getBlockPos(),
                    furnace.getBlockState(), furnace);
        }
    }
}
