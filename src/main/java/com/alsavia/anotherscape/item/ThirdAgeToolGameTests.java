/*
 * Game tests for the third age pickaxe and axe, each run in the pvm_empty structure with a
 * FakePlayer holding the tool. They check that the pickaxe reports Blast Mine II whatever its
 * custom data says. They check that mining with it clears a 3x3 horizontal plane but spares
 * unbreakable blocks and blocks outside the area. They check that the axe breaks tree trunks and
 * vanilla logs in one hit, while other blocks, other axes, the Woodcutting requirement, log
 * counts, XP and durability behave as for a normal chop. Each test calls succeed only after every
 * assertion has passed.
 */
package com.alsavia.anotherscape.item;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.enchanting.RunicEnchantmentType;
import com.alsavia.anotherscape.expansion.ExpansionData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;
import com.alsavia.anotherscape.world.osrs.OsrsTreeTrunks;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are looked up by their bare names without a class prefix, so every test can share the
 * pvm_empty structure.
 */
@GameTestHolder("anotherscape_third_age_tools")
@PrefixGameTestTemplate(false)
public final class ThirdAgeToolGameTests {
    @GameTest(template = "pvm_empty")
    public static void pickaxeAlwaysHasBlastMineTwo(GameTestHelper h) {
        var pickaxe = ExpansionData.stack("3rd_age_pickaxe", 1);
        h.assertTrue(pickaxe.hasFoil(), "New third age pickaxes have an enchantment glint");
        h.assertTrue(RunicEnchantingLogic.blastMineLevel(pickaxe) == 2,
                "New pickaxes have Blast Mine II without applying a book");
        // Writing a lower stored level shows that the intrinsic level acts as a floor:
        // blastMineLevel still reads 2.
        RunicEnchantingLogic.setLevel(pickaxe, RunicEnchantmentType.BLAST_MINE, 1);
        h.assertTrue(RunicEnchantingLogic.blastMineLevel(pickaxe) == 2,
                "An old Blast Mine I tag cannot downgrade the intrinsic enchantment");

        // Removing CUSTOM_DATA stands for a stack that carries no runic data at all; the level
        // must still come from the item itself.
        pickaxe.remove(DataComponents.CUSTOM_DATA);
        h.assertTrue(RunicEnchantingLogic.blastMineLevel(pickaxe) == 2,
                "Old or repaired pickaxes without enchantment data retain Blast Mine II");
        h.assertTrue(RunicEnchantingLogic.hasAnyRunicEnchantments(pickaxe),
                "Enchanting menus recognize the inherent enchantment");
        // A book of the same level the tool already has must be refused so it is not consumed for
        // nothing.
        h.assertFalse(RunicEnchantingLogic.canApplyBook(pickaxe, RunicEnchantmentType.BLAST_MINE, 2),
                "A redundant Blast Mine II book cannot be consumed");
        h.assertTrue(RunicEnchantingLogic.tooltipLines(pickaxe).stream()
                .anyMatch(line -> line.getString().equals("Blast Mine II")),
                "The tooltip shows Blast Mine II");

        // Vanilla control: its level comes only from the data that setLevel writes.
        var ordinary = new ItemStack(Items.DIAMOND_PICKAXE);
        h.assertTrue(RunicEnchantingLogic.blastMineLevel(ordinary) == 0,
                "Ordinary pickaxes do not gain Blast Mine");
        RunicEnchantingLogic.setLevel(ordinary, RunicEnchantmentType.BLAST_MINE, 1);
        h.assertTrue(RunicEnchantingLogic.blastMineLevel(ordinary) == 1,
                "Applied Blast Mine I still works normally");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void pickaxeMinesNineBlocksWithNormalProtection(GameTestHelper h) {
        var level = h.getLevel();
        // Relative template coordinates are converted to world coordinates before blocks are
        // placed.
        var center = h.absolutePos(new BlockPos(4, 3, 4));
        var player = player(h);
        player.setXRot(90.0F); // Look straight down so the 3x3 plane is horizontal.
        player.setItemInHand(InteractionHand.MAIN_HAND, ExpansionData.stack("3rd_age_pickaxe", 1));
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setBlock(center.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // Stone one block past the 3x3 edge on x shows that the area does not spread further.
        level.setBlock(center.offset(2, 0, 0), Blocks.STONE.defaultBlockState(), 3);

        // Breaking through gameMode runs the full player break path, which is where the tool's
        // area mining triggers.
        h.assertTrue(player.gameMode.destroyBlock(center), "The original block is mined");
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                h.assertTrue(level.getBlockState(center.offset(x, 0, z)).isAir(),
                        "Blast Mine II clears all nine blocks in the 3x3 plane");
            }
        }
        h.assertTrue(level.getBlockState(center.offset(2, 0, 0)).is(Blocks.STONE),
                "Mining stays inside the 3x3 area");

        // An unbreakable block inside the pattern must survive.
        level.setBlock(center, Blocks.STONE.defaultBlockState(), 3);
        // Bedrock at the east edge of the pattern, next to the refilled centre.
        level.setBlock(center.offset(1, 0, 0), Blocks.BEDROCK.defaultBlockState(), 3);
        // The result is ignored; only whether the bedrock survives matters.
        player.gameMode.destroyBlock(center);
        h.assertTrue(level.getBlockState(center.offset(1, 0, 0)).is(Blocks.BEDROCK),
                "Blast Mine cannot destroy unbreakable blocks");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void axeInstantlyChopsTreesButNotOtherBlocks(GameTestHelper h) {
        var level = h.getLevel();
        var pos = h.absolutePos(new BlockPos(4, 3, 4));
        var player = player(h);
        player.setItemInHand(InteractionHand.MAIN_HAND, ExpansionData.stack("3rd_age_axe", 1));
        // Mining Fatigue III (amplifier 2) for 200 ticks, so the instant break has to override a
        // heavy slowdown.
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 2));
        // Airborne mining penalty applies on top of mining fatigue.
        player.setOnGround(false);

        // Every tree kind is checked in both halves, since a tree occupies a lower and an upper
        // block.
        for (var kind : OsrsResourceKind.values()) {
            if (!kind.isTree()) continue;
            for (var half : DoubleBlockHalf.values()) {
                var tree = ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                        .setValue(OsrsResourceBlock.KIND, kind)
                        .setValue(OsrsResourceBlock.HALF, half);
                // A destroy progress of at least 1 per tick means the block breaks in a single
                // hit.
                h.assertTrue(tree.getDestroyProgress(player, level, pos) >= 1.0F,
                        kind + " " + half + " can be chopped in one hit despite mining fatigue");
            }
        }

        h.assertTrue(Blocks.OAK_LOG.defaultBlockState().getDestroyProgress(player, level, pos) >= 1.0F,
                "Minecraft logs also take one hit");
        h.assertTrue(Blocks.OAK_PLANKS.defaultBlockState().getDestroyProgress(player, level, pos) < 1.0F,
                "Crafted wooden blocks do not gain instant breaking");
        h.assertTrue(Blocks.STONE.defaultBlockState().getDestroyProgress(player, level, pos) < 1.0F,
                "Stone is unaffected");
        // Ore kind of the same resource block, so the check separates trees from ores within one
        // block type.
        var ore = ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                .setValue(OsrsResourceBlock.KIND, OsrsResourceKind.RUNITE);
        h.assertTrue(ore.getDestroyProgress(player, level, pos) < 1.0F,
                "Ore targets are unaffected");

        // Swapping to a netherite axe shows that the effect comes from the third age axe and not
        // from axes in general.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_AXE));
        h.assertTrue(Blocks.OAK_LOG.defaultBlockState().getDestroyProgress(player, level, pos) < 1.0F,
                "Other axes retain normal chopping speed");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void instantChopPreservesRequirementsAndHarvest(GameTestHelper h) {
        var level = h.getLevel();
        var base = h.absolutePos(new BlockPos(4, 3, 4));
        var player = player(h);
        player.setItemInHand(InteractionHand.MAIN_HAND, ExpansionData.stack("3rd_age_axe", 1));
        var magicTree = ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                .setValue(OsrsResourceBlock.KIND, OsrsResourceKind.MAGIC);
        level.setBlock(base, magicTree, 3);
        // restoreUpper builds the upper trunk above base, so both trunk targets exist before
        // chopping.
        OsrsTreeTrunks.restoreUpper(level, base);

        // Chops the upper trunk with no Woodcutting level; the tree and inventory must stay
        // unchanged.
        player.gameMode.destroyBlock(base.above());
        h.assertTrue(level.getBlockState(base).equals(magicTree),
                "Instant chopping does not bypass Woodcutting 75");
        h.assertTrue(player.getInventory().countItem(ModItems.MAGIC_LOGS.get()) == 0,
                "A blocked chop does not award logs");

        // Experience is set to exactly the amount for level 75, the least that passes the
        // requirement.
        SkillProgress.replaceExperiences(player, Map.of(
                "woodcutting", SkillsBookData.experienceForLevel(75)));
        long xp = SkillProgress.experience(player, "woodcutting");
        player.getRandom().setSeed(0L); // Keeps the chop roll deterministic.
        player.gameMode.destroyBlock(base.above());

        // One chop must not fell the tree while logs remain, so both trunk blocks are still
        // present.
        h.assertTrue(level.getBlockState(base).equals(magicTree)
                        && OsrsResourceBlock.isTrunk(level.getBlockState(base.above())),
                "Instant chops retain both trunk targets while the tree has logs remaining");
        h.assertTrue(player.getInventory().countItem(ModItems.MAGIC_LOGS.get()) == 1,
                "One chop yields exactly one harvest");
        h.assertTrue(SkillProgress.experience(player, "woodcutting") > xp,
                "The harvest still awards Woodcutting XP");
        // A fresh axe at damage 0 must reach exactly 1 after one successful chop.
        h.assertTrue(player.getMainHandItem().getDamageValue() == 1,
                "A valid chop still consumes durability");

        // Starting at 1 counts the chop already made, so the total equals the allowance, e.g. an
        // allowance of 5 means 4 more chops here.
        for (int count = 1; count < OsrsResourceKind.MAGIC.harvestsBeforeDepletion(); count++) {
            player.gameMode.destroyBlock(base.above());
        }
        h.assertTrue(level.getBlockState(base).isAir() && level.getBlockState(base.above()).isAir(),
                "The final instant chop removes both trunk targets");
        // The log count must equal the allowance exactly, neither fewer from skipped chops nor
        // more from repeated ones.
        h.assertTrue(player.getInventory().countItem(ModItems.MAGIC_LOGS.get())
                        == OsrsResourceKind.MAGIC.harvestsBeforeDepletion(),
                "An instant axe cannot bypass or multiply a tree's log allowance");
        h.succeed();
    }

    private static FakePlayer player(GameTestHelper h) {
        // A random UUID gives each test its own player identity.
        return new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "ThirdAgeTools"));
    }
}
