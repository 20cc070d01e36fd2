/*
 * Game tests for tree resources that occupy two stacked trunk cells. Most tests set the lower
 * resource state with flag 3 and then call OsrsTreeTrunks.restoreUpper to add the upper half, so
 * assertions can target either cell. Chops are simulated by passing hand-built
 * BlockEvent.BreakEvent objects straight to OsrsResourceGatheringEvents.onBreak, and the tests
 * then inspect block states, inventories and Woodcutting experience. The vanilla-log test goes
 * through the player's game mode instead, and the partial-harvest test works only on
 * OsrsResourceRespawnSavedData, with no blocks at all.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsDepletedResourceBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies that all harvestable trees occupy one collidable, selectable trunk. */
@GameTestHolder("anotherscape_trees")
@PrefixGameTestTemplate(false)
public final class OsrsTreeTrunkGameTests {
    /**
     * Runs a real survival break with an iron axe at zero Woodcutting experience, so the log must
     * pass the registered protection check, be removed, leave the log above untouched, and still
     * earn experience.
     */
    @GameTest(template = "pvm_empty")
    public static void vanillaLogBreakRunsRegisteredProtectionAndHarvestHandlers(GameTestHelper helper) {
        var level = helper.getLevel();
        var position = helper.absolutePos(new BlockPos(4, 3, 4));
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "VanillaChopper"));
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        SkillProgress.replaceExperiences(player, Map.of("woodcutting", 0L));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        player.setPos(Vec3.atBottomCenterOf(position.south()));
        level.setBlock(position, Blocks.OAK_LOG.defaultBlockState(), 3);
        // This second log is the neighbour that a level-one chop must not take along.
        level.setBlock(position.above(), Blocks.OAK_LOG.defaultBlockState(), 3);

        helper.assertTrue(player.gameMode.destroyBlock(position),
                "A survival player can chop an unprotected vanilla log through the normal break event");
        helper.assertTrue(level.getBlockState(position).isAir(), "The chopped log is removed");
        helper.assertTrue(level.getBlockState(position.above()).is(Blocks.OAK_LOG),
                "Level-one Woodcutting leaves the neighboring log intact");
        helper.assertTrue(SkillProgress.experience(player, "woodcutting") > 0L,
                "The registered harvesting handler awards Woodcutting experience");
        helper.succeed();
    }

    /**
     * Each kind's allowance is counted per tree, not per player or per cell: odd-numbered logs are
     * chopped from the lower cell by the first player and even-numbered ones from the upper cell
     * by the second, all at Woodcutting level 30.
     */
    @GameTest(template = "pvm_empty")
    public static void logAllowancesAreSharedByPlayersAndTrunkHalves(GameTestHelper helper) {
        var level = helper.getLevel();
        var position = helper.absolutePos(new BlockPos(4, 3, 4));
        var first = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "FirstChopper"));
        var second = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "SecondChopper"));
        for (var player : new FakePlayer[] { first, second }) {
            SkillProgress.replaceExperiences(player, Map.of(
                    "woodcutting",
                    Long.valueOf(SkillsBookData.experienceForLevel(30))));
        }

        for (var kind : new OsrsResourceKind[] {
                OsrsResourceKind.TREE,
                OsrsResourceKind.OAK,
                OsrsResourceKind.WILLOW
        }) {
            // Expected allowances are 1 log for the basic tree, 4 for oak and 8 for willow.
            int allowance = kind == OsrsResourceKind.TREE ? 1
                    : kind == OsrsResourceKind.OAK ? 4 : 8;
            var tree = ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                    .setValue(OsrsResourceBlock.KIND, kind);
            // The item from createDrop is the one counted in both inventories, so each chop must
            // add exactly one of it.
            var drop = kind.createDrop(first.getRandom()).getItem();
            // A second cycle on a freshly placed tree must again allow the full count, showing
            // that replacing the tree resets its allowance.
            for (int cycle = 0; cycle < 2; cycle++) {
                level.setBlock(position, tree, 3);
                OsrsTreeTrunks.restoreUpper(level, position);
                // Clearing the inventories also empties the main hand, so the break just below is
                // attempted without an axe in both cycles.
                first.getInventory().clearContent();
                second.getInventory().clearContent();

                var blocked = new BlockEvent.BreakEvent(level, position, tree, first);
                OsrsResourceGatheringEvents.onBreak(blocked);
                // The refused break must be cancelled and leave the lower state unchanged, so no
                // log is spent.
                helper.assertTrue(blocked.isCanceled() && level.getBlockState(position).equals(tree),
                        "A missing axe cannot spend the tree's log allowance");
                for (var player : new FakePlayer[] { first, second }) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
                }
                for (int log = 1; log <= allowance; log++) {
                    // For oak (allowance 4), logs 1 and 3 hit the lower cell as the first player
                    // and logs 2 and 4 hit the upper cell as the second.
                    var target = log % 2 == 0 ? position.above() : position;
                    var player = log % 2 == 0 ? second : first;
                    var event = new BlockEvent.BreakEvent(level, target, level.getBlockState(target), player);
                    OsrsResourceGatheringEvents.onBreak(event);
                    helper.assertTrue(event.isCanceled(),
                            "Every successful log cancels vanilla tree destruction");
                    helper.assertTrue(first.getInventory().countItem(drop)
                                    + second.getInventory().countItem(drop) == log,
                            "Every successful chop awards exactly one shared log");
                    // Both cells must stay trunks while log is below the allowance and both must
                    // lose trunk state together on the final log; for oak that happens at log 4.
                    helper.assertTrue(OsrsResourceBlock.isTrunk(level.getBlockState(position)) == log < allowance
                                    && OsrsResourceBlock.isTrunk(level.getBlockState(position.above())) == log < allowance,
                            kind + " depletes both trunk halves only after log " + allowance);
                }
            }
        }
        helper.succeed();
    }

    /**
     * recordTreeHarvest returns true only when a yield spends the last of the kind's allowance,
     * and this test checks that the partial count survives a save/load round trip and starts over
     * after depletion or a scheduled respawn.
     */
    @GameTest(template = "pvm_empty")
    public static void partialTreeHarvestsSurviveRestartAndResetOnRegrowth(GameTestHelper helper) {
        var queue = new OsrsResourceRespawnSavedData();
        var position = new BlockPos(4, 3, 4);
        for (int log = 1; log < 4; log++) {
            helper.assertFalse(queue.recordTreeHarvest(position, OsrsResourceKind.OAK, 1),
                    "Oak stays active for its first three logs");
        }
        // Three oak logs are recorded before the save, so after loading only one more log is
        // needed.
        var loaded = OsrsResourceRespawnSavedData.load(queue.save(new CompoundTag(), null), null);
        // A yield of 0 leaves the count at three, so the following call is still the fourth log.
        helper.assertFalse(loaded.recordTreeHarvest(position, OsrsResourceKind.OAK, 0),
                "An unsuccessful yield spends no allowance");
        helper.assertTrue(loaded.recordTreeHarvest(position, OsrsResourceKind.OAK, 1),
                "The fourth oak log depletes after restart");
        // After depletion the count starts from zero: logs 1 to 3 return false and log 4 returns
        // true.
        for (int log = 1; log <= 4; log++) {
            helper.assertTrue(loaded.recordTreeHarvest(position, OsrsResourceKind.OAK, 1) == (log == 4),
                    "The next tree cycle receives all four logs");
        }
        // One log starts a new partial count, and the respawn scheduled after it must discard that
        // count once saved and reloaded.
        loaded.recordTreeHarvest(position, OsrsResourceKind.OAK, 1);
        loaded.schedule(position, OsrsResourceKind.OAK, position, null, null, 100L);
        var respawning = OsrsResourceRespawnSavedData.load(loaded.save(new CompoundTag(), null), null);
        for (int log = 1; log <= 4; log++) {
            helper.assertTrue(respawning.recordTreeHarvest(position, OsrsResourceKind.OAK, 1) == (log == 4),
                    "A saved respawn cannot inherit a previous partial cycle");
        }
        helper.succeed();
    }

    /**
     * Covers every tree kind except persistent minigame resources, testing collision and eye-level
     * targeting from all four horizontal sides plus a walkway beside the trunk.
     */
    @GameTest(template = "pvm_empty")
    public static void everyTreeBlocksMovementAndCanBeChoppedAtEyeLevel(GameTestHelper helper) {
        var level = helper.getLevel();
        var position = helper.absolutePos(new BlockPos(4, 3, 4));
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "TreeCollision"));
        for (var kind : OsrsResourceKind.values()) {
            if (!kind.isTree() || kind.isPersistentMinigameResource()) {
                continue;
            }
            level.setBlock(position, ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                    .setValue(OsrsResourceBlock.KIND, kind), 3);
            OsrsTreeTrunks.restoreUpper(level, position);

            for (var direction : Direction.Plane.HORIZONTAL) {
                // approach is the unit vector from the trunk toward one side; the player starts 2
                // blocks out on that side and tries to move 4 blocks through the centre, e.g. from
                // south, z+2 toward z-2.
                var approach = Vec3.atLowerCornerOf(direction.getNormal());
                var centre = Vec3.atBottomCenterOf(position);
                player.setPos(centre.add(approach.scale(2.0)));
                player.move(MoverType.SELF, approach.scale(-4.0));
                // The player must stop more than 0.6 blocks short of the centre on the approach
                // side, which only happens if the trunk's collision blocks the move.
                helper.assertTrue(player.position().subtract(centre).dot(approach) > 0.6,
                        kind + " must stop a player approaching from " + direction);
                // 1.62 blocks above the base is a standing player's eye height, which falls inside
                // the upper cell.
                var eye = centre.add(0.0, 1.62, 0.0);
                // The ray runs from 2 blocks out on one side to 2 blocks out on the other and uses
                // outline shapes, so its first hit must be the upper trunk cell.
                var hit = level.clip(new ClipContext(eye.add(approach.scale(2.0)),
                        eye.subtract(approach.scale(2.0)), ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE, player));
                helper.assertTrue(hit.getType() == HitResult.Type.BLOCK
                                && hit.getBlockPos().equals(position.above()),
                        kind + " must be selectable at eye level from " + direction);
            }
            // This player-height strip runs three blocks along x and covers z+0.95 to z+1.55, so
            // the trunk's collision must end before 0.95 into its own cell on that side, and
            // nothing up to 1.8 blocks high may intrude there.
            helper.assertTrue(level.noCollision(new AABB(
                            position.getX() - 1.0, position.getY(), position.getZ() + 0.95,
                            position.getX() + 2.0, position.getY() + 1.8, position.getZ() + 1.55
                    )),
                    "Players must be able to walk alongside the trunk beneath the canopy");
        }
        helper.succeed();
    }

    /**
     * The default resource is chopped once through each half; either break must clear both cells
     * and add one log, and repeating the break with the old state must add nothing.
     */
    @GameTest(template = "pvm_empty")
    public static void upperAndLowerHarvestOneTreeAndRemoveAllCollision(GameTestHelper helper) {
        var level = helper.getLevel();
        var position = helper.absolutePos(new BlockPos(4, 3, 4));
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "TreeHarvest"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        int harvested = 0;
        for (var half : DoubleBlockHalf.values()) {
            level.setBlock(position, ModBlocks.OSRS_RESOURCE.get().defaultBlockState(), 3);
            OsrsTreeTrunks.restoreUpper(level, position);
            var target = half == DoubleBlockHalf.UPPER ? position.above() : position;
            var state = level.getBlockState(target);

            var event = new BlockEvent.BreakEvent(level, target, state, player);
            OsrsResourceGatheringEvents.onBreak(event);
            // harvested is the expected running log total, because the inventory keeps the first
            // round's log.
            harvested++;

            helper.assertTrue(event.isCanceled(), "Tree harvest owns both trunk cells");
            // The default kind leaves air rather than a stump, so neither cell may remain as a
            // hidden collider.
            helper.assertTrue(level.getBlockState(position).isAir()
                            && level.getBlockState(position.above()).isAir(),
                    "A tree without a rendered stump must leave no invisible collider");
            helper.assertTrue(player.getInventory().countItem(ModItems.LOGS.get()) == harvested,
                    "Either trunk half yields exactly one harvest");
            // This break reuses the state captured before the chop, though both cells are now air.
            OsrsResourceGatheringEvents.onBreak(new BlockEvent.BreakEvent(level, target, state, player));
            helper.assertTrue(player.getInventory().countItem(ModItems.LOGS.get()) == harvested,
                    "A stale second break cannot duplicate the harvest");
        }
        helper.succeed();
    }

    /**
     * Checks that repair adds missing upper halves exactly once, skips stumps and player-placed
     * blocks, and that stumps and minigame roots keep their own collision shapes.
     */
    @GameTest(template = "pvm_empty")
    public static void migrationStumpsAndRegrowthPreserveOnlyTheTrunk(GameTestHelper helper) {
        var level = helper.getLevel();
        var position = helper.absolutePos(new BlockPos(4, 3, 4));
        var lower = ModBlocks.OSRS_RESOURCE.get().defaultBlockState();
        level.setBlock(position, lower, 3);

        // The single lower cell has air above, so repair places an upper half and reports a
        // change.
        helper.assertTrue(OsrsTreeTrunks.repair(level.getChunkAt(position)),
                "Existing single-cell trees gain an eye-level target");
        helper.assertTrue(level.getBlockState(position.above()).getValue(OsrsResourceBlock.HALF)
                        == DoubleBlockHalf.UPPER,
                "Migration creates the linked upper trunk");
        // The upper cell now holds a trunk, which is neither air nor replaceable, so a second
        // repair changes nothing and returns false.
        helper.assertFalse(OsrsTreeTrunks.repair(level.getChunkAt(position)),
                "Migration is idempotent");

        var stump = ModBlocks.OSRS_DEPLETED_RESOURCE.get().defaultBlockState()
                .setValue(OsrsDepletedResourceBlock.KIND, OsrsResourceKind.TREE);
        // Replacing the lower cell with a stump must also clear the upper trunk.
        level.setBlock(position, stump, 3);
        helper.assertTrue(level.getBlockState(position.above()).isAir(),
                "A stump cannot leave an invisible upper trunk");
        var shape = stump.getCollisionShape(level, position).bounds();
        // The stump collision must measure exactly 0.75 by 0.75 blocks across and 0.5 high.
        helper.assertTrue(shape.getXsize() == 0.75 && shape.getZsize() == 0.75
                        && shape.getYsize() == 0.5,
                "Stumps keep a compact, low solid footprint");

        // repair only acts on lower trunk states, so the stump stays a stump and no upper half
        // appears.
        OsrsTreeTrunks.repair(level.getChunkAt(position));
        helper.assertTrue(level.getBlockState(position).is(stump.getBlock())
                        && level.getBlockState(position.above()).isAir(),
                "Loading a chunk cannot regrow a depleted tree early");
        level.setBlock(position, lower, 3);
        OsrsTreeTrunks.restoreUpper(level, position);
        helper.assertTrue(OsrsResourceBlock.isTrunk(level.getBlockState(position.above())),
                "Respawning restores both trunk cells");
        // Stone is neither air nor replaceable, so repair must leave it in place.
        level.setBlock(position.above(), Blocks.STONE.defaultBlockState(), 3);
        OsrsTreeTrunks.repair(level.getChunkAt(position));
        helper.assertTrue(level.getBlockState(position.above()).is(Blocks.STONE),
                "Trunk repair must preserve player construction");

        // This bruma root state is never placed; only its collision shape is checked, and it must
        // be empty.
        var bruma = lower.setValue(OsrsResourceBlock.KIND, OsrsResourceKind.BRUMA_ROOT);
        helper.assertTrue(bruma.getCollisionShape(level, position).isEmpty(),
                "Persistent minigame roots retain model-derived collision");
        helper.succeed();
    }
}
