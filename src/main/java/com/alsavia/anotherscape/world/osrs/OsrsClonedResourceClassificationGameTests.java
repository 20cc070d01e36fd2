/*
 * Game test that places stale resource blocks where three cache objects land after being cloned
 * into raid rooms. It then runs the chunk's resource classification repair and checks that the
 * stale targets are gone while player blocks and a far-off resource block survive. Each fixture's
 * source tile is mapped through the room's doubled-coordinate transform to find its target block.
 * The repair runs a second time to show that repeating it keeps those edits.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsResourceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Regression coverage for cache-authored storage containers cloned into CoX rooms. */
@GameTestHolder("anotherscape_resource_classification")
@PrefixGameTestTemplate(false)
public final class OsrsClonedResourceClassificationGameTests {
    private OsrsClonedResourceClassificationGameTests() {
    }

    @GameTest(template = "pvm_empty")
    public static void clonedStorageAndGourdTreesLoseFalseGatheringTargets(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        OsrsMapData data = com.alsavia.anotherscape.world.osrs.OsrsMapData.forServer(level.getServer());
        // Room index, object id, source x/y and cache orientation.
        int[][] fixtures = {
                {18, 29769, 3228, 5727, 2}, // raid storage
                {5, 29772, 3282, 5462, 2}, // gourd tree
                {10, 29772, 3299, 5458, 1} // gourd tree
        };
        // Each fixture is checked in turn, and any failed assertion ends the test.
        for (int[] fixture : fixtures) {
            CoxRaidLayout.Room room = CoxRaidLayout.rooms().get(fixture[0]);
            OsrsMapData.ObjectProfile profile = data.object(fixture[1]);
            h.assertTrue(OsrsResourceKind.fromObject(profile.id(), profile.name()).isEmpty(),
                    "Raid storage and gourd trees are not ordinary gathering nodes");
            // Odd orientations swap the footprint axes, as in object placement.
            int width = (fixture[4] & 1) == 0 ? profile.sizeX() : profile.sizeY();
            int depth = (fixture[4] & 1) == 0 ? profile.sizeY() : profile.sizeX();
            // Doubled coordinates keep half-block precision: width * 3 half-blocks is half the
            // footprint width, e.g. width 2 adds 6, or three blocks.
            int sourceX2 = com.alsavia.anotherscape.world.osrs.OsrsMapData.minecraftX(fixture[2]) * 2
                    + width * 3;
            int sourceZ2 = com.alsavia.anotherscape.world.osrs.OsrsMapData.minecraftZ(fixture[3]) * 2
                    + 3 - (depth - 1) * 3;
            // The base height is computed on the source plane and then lifted by the room's
            // vertical offset.
            int baseY = OsrsMapChunkMaterializer.objectBaseY(
                    data, room.sourcePlane(), fixture[2], fixture[3], width, depth)
                    + room.yOffset(data);
            // Halving with floorDiv rounds toward negative infinity, so a doubled coordinate of -3
            // becomes block -2.
            BlockPos target = new BlockPos(
                    Math.floorDiv(room.targetPointX2(sourceX2, sourceZ2), 2),
                    baseY,
                    Math.floorDiv(room.targetPointZ2(sourceX2, sourceZ2), 2));
            LevelChunk chunk = level.getChunkAt(target);
            // Seed live and depleted resource blocks, a third stale cell, player construction and an
            // unrelated resource far above the object.
            OsrsResourceKind oldKind = fixture[1] == 29769 ? OsrsResourceKind.TIN : OsrsResourceKind.TREE;
            BlockState stale = ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                    .setValue(OsrsResourceBlock.KIND, oldKind);
            level.setBlock(target, stale, 3);
            level.setBlock(target.above(),
                    ModBlocks.OSRS_DEPLETED_RESOURCE.get().defaultBlockState()
                            .setValue(OsrsResourceBlock.KIND, oldKind), 3);
            level.setBlock(target.above(2), Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
            // The cells at offsets 0, 1 and 3 hold the stale, depleted and stale resource blocks,
            // with the diamond block between them.
            level.setBlock(target.above(3), stale, 3);
            BlockPos authored = new BlockPos(target.getX(), 200, target.getZ());
            level.setBlock(authored, stale, 3);
            // The first repair must report a change, since stale blocks were seeded.
            h.assertTrue(OsrsMapChunkMaterializer.repairResourceClassification(chunk, chunk.getPos(), data),
                    "Existing cloned room receives targeted resource migration");
            for (int offset : new int[] {0, 1, 3}) {
                BlockState state = level.getBlockState(target.above(offset));
                h.assertFalse(state.is(ModBlocks.OSRS_RESOURCE.get())
                                || state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()),
                        "Rotated cache scenery has no active or depleted resource target");
            }
            h.assertTrue(level.getBlockState(target.above(2)).is(Blocks.DIAMOND_BLOCK),
                    "Cloned-room repair preserves player construction");
            h.assertTrue(level.getBlockState(authored).equals(stale),
                    "Cloned-room repair preserves unrelated authored resources");
            // The second pass's result is not checked; only the preserved blocks are.
            OsrsMapChunkMaterializer.repairResourceClassification(chunk, chunk.getPos(), data);
            h.assertTrue(level.getBlockState(target.above(2)).is(Blocks.DIAMOND_BLOCK)
                            && level.getBlockState(authored).equals(stale),
                    "Repeated cloned-room migration preserves edits");
        }
        h.succeed();
    }
}
