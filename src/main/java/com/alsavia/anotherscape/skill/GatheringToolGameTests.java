/*
 * Game tests that check the gathering-tool perks end to end. They start with the pure level tables
 * and book text in GatheringToolRules and SkillBenefits, then move to live behaviour on fake
 * players: attribute bonuses, chained extra-block harvests, cancellation, durability saves and
 * OSRS tree blocks. Each test builds its own fake player through player(), which sets one skill's
 * experience, equips the tool and applies attributes before any break happens. Most breaks go
 * through forceProc(), which reseeds the player's random right after the root break so the perk
 * roll that follows is repeatable.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.enchanting.RunicEnchantmentType;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;
import com.alsavia.anotherscape.world.osrs.OsrsTreeTrunks;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_gathering_tools")
@PrefixGameTestTemplate(false)
public final class GatheringToolGameTests {
    @GameTest(template = "pvm_empty")
    public static void tuningAndDescriptionsAgree(GameTestHelper h) {
        // Level 1 gives a progress of (1 - 1) / 98 = 0, so every scaled bonus starts at exactly
        // zero.
        h.assertTrue(GatheringToolRules.reachBonus(1) == 0.0
                && GatheringToolRules.speedBonus(1) == 0.0
                && GatheringToolRules.durabilitySaveChance(1) == 0.0, "Level one has no passive tool bonus");
        h.assertTrue(GatheringToolRules.extraBlocks(49) == 0
                && GatheringToolRules.extraBlockChance(49) == 0.0, "Perks stay locked below 50");
        // At level 50 the extra-block chance formula adds 0.15 * 0 / 49 to 0.05, giving exactly
        // 0.05.
        h.assertTrue(GatheringToolRules.extraBlocks(50) == 1
                && GatheringToolRules.extraBlockChance(50) == 0.05, "Level 50 unlocks a five-percent one-block perk");
        h.assertTrue(GatheringToolRules.extraBlocks(74) == 1
                && GatheringToolRules.extraBlocks(75) == 2
                && GatheringToolRules.extraBlocks(98) == 2
                && GatheringToolRules.extraBlocks(99) == 3, "Extra-block limits change only at the intended milestones");
        // Level 120 is clamped to 99, so progress is 1.0 and each bonus equals its full
        // multiplier; the perk chance reaches 0.05 + 0.15 = 0.20.
        h.assertTrue(GatheringToolRules.reachBonus(120) == 1.0
                && GatheringToolRules.speedBonus(120) == 0.3
                && GatheringToolRules.durabilitySaveChance(120) == 0.25
                && GatheringToolRules.extraBlockChance(120) == 0.20
                && GatheringToolRules.bonusDropChance(120) == 0.15, "Boosted skills cannot exceed the caps");
        // Both skills share the same book text, so the same strings are expected for each.
        for (String skill : new String[] {"mining", "woodcutting"}) {
            h.assertTrue(SkillBenefits.describe(skill, 49).contains("unlocks at level 50"), "Book shows the unlock");
            h.assertTrue(SkillBenefits.describe(skill, 99).contains("20% chance to harvest up to 3"), "Book shows perk tuning");
            h.assertTrue(SkillBenefits.describe(skill, 99).contains("15% chance"), "Book shows reduced bonus drops");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void heldToolBonusesClearAndUseTheCorrectSkill(GameTestHelper h) {
        FakePlayer p = player(h, "mining", 99, new ItemStack(Items.DIAMOND_PICKAXE));
        // Base values are read before the first update so later checks can compare against the
        // untouched baseline.
        double reach = p.getAttribute(Attributes.BLOCK_INTERACTION_RANGE).getBaseValue();
        double speed = p.getAttribute(Attributes.BLOCK_BREAK_SPEED).getBaseValue();
        GatheringToolBenefits.updateAttributes(p);
        // At level 99 reachBonus is 1.0, so interaction range should be exactly one block above
        // the base.
        h.assertTrue(Math.abs(p.blockInteractionRange() - reach - 1.0) < 0.0001, "Max Mining adds one block of reach");
        h.assertTrue(Math.abs(p.getAttributeValue(Attributes.BLOCK_BREAK_SPEED) - speed * 1.3) < 0.0001,
                "Max Mining adds 30 percent breaking speed");
        // A second update with nothing changed must leave reach where it was; this catches bonuses
        // that are added again on each tick instead of replaced.
        GatheringToolBenefits.updateAttributes(p);
        h.assertTrue(Math.abs(p.blockInteractionRange() - reach - 1.0) < 0.0001,
                "Repeated ticks do not stack reach");

        // The player only has Mining experience, so an axe looks up Woodcutting, which sits at the
        // minimum level with zero bonus.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        GatheringToolBenefits.updateAttributes(p);
        h.assertTrue(p.blockInteractionRange() == reach, "An untrained axe cannot borrow Mining level");

        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        // Switching to Creative must drop the bonus even though the pickaxe and Mining level are
        // unchanged.
        p.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        GatheringToolBenefits.updateAttributes(p);
        h.assertTrue(p.blockInteractionRange() == reach, "Creative cannot retain the Survival reach bonus");
        p.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        // An empty hand matches neither skill, so breaking speed must fall back to the base value.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        GatheringToolBenefits.updateAttributes(p);
        h.assertTrue(p.getAttributeValue(Attributes.BLOCK_BREAK_SPEED) == speed,
                "Unequipping removes breaking speed");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void veinMinerIsBoundedConnectedAndMatchesType(GameTestHelper h) {
        FakePlayer p = player(h, "mining", 99, new ItemStack(Items.DIAMOND_PICKAXE));
        BlockPos root = root(h);
        // A row of six iron ores starting at the root; at level 99 the perk allows three extras,
        // so east(1) to east(3) go and east(4) stays.
        for (int x = 0; x < 6; x++) set(h, root.east(x), Blocks.IRON_ORE.defaultBlockState());
        set(h, root.north(), Blocks.COAL_ORE.defaultBlockState());
        set(h, root.south(2), Blocks.IRON_ORE.defaultBlockState());

        forceProc(p, root);

        for (int x = 0; x < 4; x++) {
            // east(0) is the root, so this loop covers the root plus the three allowed extras.
            h.assertTrue(h.getLevel().isEmptyBlock(root.east(x)), "Root plus three connected ores harvested");
        }
        h.assertTrue(h.getLevel().getBlockState(root.east(4)).is(Blocks.IRON_ORE), "Perk stops at three extras");
        h.assertTrue(h.getLevel().getBlockState(root.north()).is(Blocks.COAL_ORE), "Different ore stays intact");
        // south(2) is iron but has air at south(1) between it and the root, so it checks that only
        // connected blocks are chained.
        h.assertTrue(h.getLevel().getBlockState(root.south(2)).is(Blocks.IRON_ORE),
                "Disconnected matching ore stays intact");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void lowLevelSneakingAndIncorrectToolsDoNotChain(GameTestHelper h) {
        BlockPos root = root(h);
        // Mode 0 is level 49, below the perk; mode 1 is level 99 while sneaking; mode 2 is level
        // 99 with a wooden pickaxe, which is below the tier diamond ore needs.
        for (int mode = 0; mode < 3; mode++) {
            FakePlayer p = player(h, "mining", mode == 0 ? 49 : 99,
                    new ItemStack(mode == 2 ? Items.WOODEN_PICKAXE : Items.DIAMOND_PICKAXE));
            // Sneaking is set explicitly each pass because a new player is made for every mode.
            p.setShiftKeyDown(mode == 1);
            set(h, root, Blocks.DIAMOND_ORE.defaultBlockState());
            set(h, root.east(), Blocks.DIAMOND_ORE.defaultBlockState());
            forceProc(p, root);
            h.assertTrue(h.getLevel().getBlockState(root.east()).is(Blocks.DIAMOND_ORE),
                    "Ineligible break does not chain: " + mode);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void levelFiftyHarvestsExactlyOneExtra(GameTestHelper h) {
        // Level 50 allows one extra block, so of three ores in a row only the root and east(1)
        // should go.
        FakePlayer p = player(h, "mining", 50, new ItemStack(Items.DIAMOND_PICKAXE));
        BlockPos root = root(h);
        for (int x = 0; x < 3; x++) set(h, root.east(x), Blocks.IRON_ORE.defaultBlockState());
        forceProc(p, root);
        h.assertTrue(h.getLevel().isEmptyBlock(root.east()), "The first perk level harvests a neighbor");
        h.assertTrue(h.getLevel().getBlockState(root.east(2)).is(Blocks.IRON_ORE),
                "Level 50 stops after one extra block");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void ordinaryGameModeBreaksActivateThePerk(GameTestHelper h) {
        FakePlayer p = player(h, "mining", 99, new ItemStack(Items.DIAMOND_PICKAXE));
        BlockPos root = root(h);
        // This test skips forceProc and goes only through gameMode.destroyBlock, so the perk roll
        // is real; the fixed seed keeps the sequence of rolls the same on every run.
        p.getRandom().setSeed(0L);
        boolean activated = false;
        // At level 99 the chance per break is 20%, so up to 100 attempts are allowed, and both
        // ores are reset before each one.
        for (int attempt = 0; attempt < 100 && !activated; attempt++) {
            set(h, root, Blocks.IRON_ORE.defaultBlockState());
            set(h, root.east(), Blocks.IRON_ORE.defaultBlockState());
            p.gameMode.destroyBlock(root);
            activated = h.getLevel().isEmptyBlock(root.east());
        }
        h.assertTrue(activated, "The live game-mode mixin activates the perk without a direct helper call");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void axemanChopsMatchingLogsOnly(GameTestHelper h) {
        // Level 75 gives two extras, so of four stacked oak logs above(3) should be left standing.
        FakePlayer p = player(h, "woodcutting", 75, new ItemStack(Items.DIAMOND_AXE));
        BlockPos root = root(h);
        for (int y = 0; y < 4; y++) set(h, root.above(y), Blocks.OAK_LOG.defaultBlockState());
        set(h, root.east(), Blocks.BIRCH_LOG.defaultBlockState());
        forceProc(p, root);
        h.assertTrue(h.getLevel().isEmptyBlock(root.above(2)), "Level 75 harvests two connected logs");
        h.assertTrue(h.getLevel().getBlockState(root.above(3)).is(Blocks.OAK_LOG), "Level 75 stops at two extras");
        h.assertTrue(h.getLevel().getBlockState(root.east()).is(Blocks.BIRCH_LOG),
                "Different tree species stays intact");
        // The margin of 24 over the level-75 threshold covers the experience from the root log
        // plus the two chained logs.
        h.assertTrue(SkillProgress.experience(p, "woodcutting")
                >= SkillsBookData.experienceForLevel(75) + 24L, "All three logs award normal XP");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void canceledBlocksStopTheChain(GameTestHelper h) {
        FakePlayer p = player(h, "mining", 99, new ItemStack(Items.DIAMOND_PICKAXE));
        BlockPos root = root(h);
        // The listener cancels only this player's break at east(1), so other players and other
        // positions are left alone.
        Consumer<BlockEvent.BreakEvent> protection = event -> {
            if (event.getPlayer() == p && event.getPos().equals(root.east())) event.setCanceled(true);
        };
        // Highest priority puts the cancellation ahead of other listeners on the same event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, protection);
        try {
            for (int x = 0; x < 3; x++) set(h, root.east(x), Blocks.IRON_ORE.defaultBlockState());
            forceProc(p, root);
            h.assertTrue(h.getLevel().getBlockState(root.east()).is(Blocks.IRON_ORE), "Protected neighbor stays intact");
            // east(2) is reachable only through east(1), so the chain has to stop once the
            // protected block refuses to break.
            h.assertTrue(h.getLevel().getBlockState(root.east(2)).is(Blocks.IRON_ORE),
                    "Chain cannot cross a protected block");

            set(h, root, Blocks.IRON_ORE.defaultBlockState());
            // Now the canceled block is the root itself, so the root break fails and no extra
            // harvest may start from it.
            forceProc(p, root.east());
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.IRON_ORE),
                    "Canceled original break cannot trigger the perk");
        } finally {
            // Unregistering in finally keeps the listener from cancelling breaks in later tests
            // even when an assertion fails.
            NeoForge.EVENT_BUS.unregister(protection);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void durabilityCanSaveTheLastPointButNotCombatDamage(GameTestHelper h) {
        ItemStack tool = new ItemStack(Items.DIAMOND_AXE);
        FakePlayer p = player(h, "woodcutting", 99, tool);
        // One point of durability is left, so the next mining hit would normally destroy the tool.
        tool.setDamageValue(tool.getMaxDamage() - 1);

        // This seed is expected to produce a successful save roll at level 99, where the save
        // chance is 25%.
        p.getRandom().setSeed(4096L);
        tool.getItem().mineBlock(tool, h.getLevel(), Blocks.OAK_LOG.defaultBlockState(), root(h), p);
        h.assertTrue(!tool.isEmpty() && tool.getDamageValue() == tool.getMaxDamage() - 1,
                "The block-mining mixin saves the last durability point before breakage");

        // Seed 0 is expected to make the save roll fail, so the last point is spent and the stack
        // empties.
        p.getRandom().setSeed(0L);
        tool.getItem().mineBlock(tool, h.getLevel(), Blocks.OAK_LOG.defaultBlockState(), root(h), p);
        h.assertTrue(tool.isEmpty(), "An unsuccessful save still breaks the tool");

        tool = new ItemStack(Items.DIAMOND_AXE);
        p.setItemInHand(InteractionHand.MAIN_HAND, tool);
        p.getRandom().setSeed(4096L);
        // The combat hit uses the same succeeding seed, yet exactly 2 damage is expected, so the
        // save must not apply outside block mining.
        tool.getItem().postHurtEnemy(tool, p, p);
        h.assertTrue(tool.getDamageValue() == 2, "Woodcutting cannot save axe combat damage");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void osrsKindsStaySeparateAndCanceledTreeHarvestsChain(GameTestHelper h) {
        FakePlayer p = player(h, "woodcutting", 99, new ItemStack(Items.DIAMOND_AXE));
        BlockPos root = root(h);
        // OAK and WILLOW share one block and differ only by the KIND property, so the test covers
        // matching by kind and not by block type.
        BlockState oak = ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                .setValue(OsrsResourceBlock.KIND, OsrsResourceKind.OAK);
        BlockState willow = oak.setValue(OsrsResourceBlock.KIND, OsrsResourceKind.WILLOW);
        set(h, root, oak);
        set(h, root.east(), oak);
        set(h, root.south(), willow);
        // restoreUpper builds the upper trunk over each oak base; the break below targets that
        // upper block at root.above().
        OsrsTreeTrunks.restoreUpper(h.getLevel(), root);
        OsrsTreeTrunks.restoreUpper(h.getLevel(), root.east());

        // The expected result is that both bases stay as they were and the player holds two oak
        // logs, one for each tree.
        forceProc(p, root.above());
        h.assertTrue(h.getLevel().getBlockState(root).equals(oak)
                && h.getLevel().getBlockState(root.east()).equals(oak),
                "Multi-log trees survive successful chained harvests");
        h.assertTrue(h.getLevel().getBlockState(root.south()).equals(willow),
                "Shared OSRS block does not mix resource kinds");
        h.assertTrue(p.getInventory().countItem(ModItems.OAK_LOGS.get()) == 2,
                "Two double-height trees pay exactly one log each");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void perkDoesNotStartAnotherBlastMine(GameTestHelper h) {
        ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
        RunicEnchantingLogic.setLevel(tool, RunicEnchantmentType.BLAST_MINE, 2);
        FakePlayer p = player(h, "mining", 99, tool);
        // A pitch of 90 degrees points the player straight down, which fixes how Blast Mine
        // orients itself.
        p.setXRot(90.0F);
        BlockPos root = root(h);
        // A column of five iron ores; the three extras allowed at level 99 reach above(3), so
        // above(4) staying intact shows extras do not start chains of their own.
        for (int y = 0; y < 5; y++) set(h, root.above(y), Blocks.IRON_ORE.defaultBlockState());
        set(h, root.above().east(), Blocks.COAL_ORE.defaultBlockState());

        forceProc(p, root);

        h.assertTrue(h.getLevel().getBlockState(root.above().east()).is(Blocks.COAL_ORE),
                "Extra blocks cannot trigger Blast Mine");
        h.assertTrue(h.getLevel().getBlockState(root.above(4)).is(Blocks.IRON_ORE), "No recursive vein chain");
        h.succeed();
    }

    private static BlockPos root(GameTestHelper h) {
        // Relative (3, 3, 3) inside the template is turned into world coordinates, so every test
        // shares one root spot.
        return h.absolutePos(new BlockPos(3, 3, 3));
    }

    private static void set(GameTestHelper h, BlockPos pos, BlockState state) {
        // Flag 3 is the standard block-update flag that both notifies neighbours and sends the
        // change to clients.
        h.getLevel().setBlock(pos, state, 3);
    }

    private static FakePlayer player(GameTestHelper h, String skill, int level, ItemStack tool) {
        // A random UUID gives each call a separate fake player, so state does not carry over
        // between players in the same test.
        FakePlayer p = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "GatheringTools"));
        p.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        // The map holds only the given skill, so any other skill is left with no experience
        // recorded.
        SkillProgress.replaceExperiences(p, Map.of(skill, SkillsBookData.experienceForLevel(level)));
        p.setItemInHand(InteractionHand.MAIN_HAND, tool);
        BlockPos origin = root(h);
        // The offset of 1.5 on x and z puts the player beside the root and not inside it, well
        // within base reach.
        p.setPos(origin.getX() + 1.5, origin.getY(), origin.getZ() + 1.5);
        // Attributes are applied here so reach and speed bonuses already hold before the first
        // break.
        GatheringToolBenefits.updateAttributes(p);
        return p;
    }

    private static void forceProc(FakePlayer player, BlockPos pos) {
        // breakBlock receives the root break as a callback; reseeding after that break fixes the
        // random state for the perk roll that follows.
        GatheringToolBenefits.breakBlock(player, pos, () -> {
            boolean result = player.gameMode.destroyBlock(pos);
            player.getRandom().setSeed(0x1400L);
            return result;
        });
    }
}
