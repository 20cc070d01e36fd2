/*
 * Game test that plants stale resource blocks at a known painting's position in a map chunk, runs
 * the chunk repair, and checks what it removes and what it keeps. Above the target it stacks an
 * active tin resource, a depleted tin resource, a diamond block and an upper-half tree resource,
 * and it places a separate tin resource elsewhere. A second repair run checks that repeating the
 * migration changes nothing that should stay.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsResourceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Live-server regression coverage for resource repair in existing map chunks. */
@GameTestHolder("anotherscape_resource_classification")
@PrefixGameTestTemplate(false)
public final class OsrsResourceClassificationGameTests {
    private OsrsResourceClassificationGameTests() {
    }

    /** Repair strips false resource targets at a cache painting while keeping player blocks. */
    @GameTest(template = "pvm_empty")
    public static void reportedHouseLosesFalseTargetsWithoutLosingPlayerBlocks(final GameTestHelper h) {
        final ServerLevel level = h.getLevel();
        final OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // Fails early if the map data does not name object 895 a painting, so later failures point
        // at the repair rather than the data.
        h.assertTrue(data.object(895).name().equals("Painting"), "Reported cache painting exists");

        final BlockPos target = new BlockPos(-1682, 68, -302);
        // Ties the hard-coded target Y to the base height computed from the map data, so the test
        // breaks if the two drift apart.
        h.assertTrue(OsrsMapChunkMaterializer.objectBaseY(data, 1, 2661, 3319, 1, 1) == target.getY(),
                "Regression target matches the reported painting's pivot");

        // The repair is called directly on this chunk rather than waiting for normal chunk
        // loading.
        final LevelChunk chunk = level.getChunkAt(target);
        final BlockState stale = ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                .setValue(OsrsResourceBlock.KIND, OsrsResourceKind.TIN);
        level.setBlock(target, stale, Block.UPDATE_ALL);
        level.setBlock(target.above(), ModBlocks.OSRS_DEPLETED_RESOURCE.get().defaultBlockState()
                .setValue(OsrsResourceBlock.KIND, OsrsResourceKind.TIN),
                Block.UPDATE_ALL);
        level.setBlock(target.above(2), Blocks.DIAMOND_BLOCK.defaultBlockState(),
                Block.UPDATE_ALL);
        // Built from stale, so this is the same block type with kind TREE and the upper half set.
        level.setBlock(target.above(3), stale.setValue(OsrsResourceBlock.KIND, OsrsResourceKind.TREE)
                .setValue(OsrsResourceBlock.HALF, DoubleBlockHalf.UPPER),
                Block.UPDATE_ALL);

        // Both X values fall in chunk -106 and Z matches the target, so the repair scans this node
        // in the same chunk and must leave it as placed.
        final BlockPos other = new BlockPos(-1690, 200, -302);
        level.setBlock(other, stale, Block.UPDATE_ALL);

        // The first run must report that it changed this chunk.
        h.assertTrue(OsrsMapChunkMaterializer.repairResourceClassification(chunk, chunk.getPos(), data),
                "Existing map chunks receive the targeted repair");
        // Offsets 0, 1 and 3 held the three resource blocks; offset 2 holds the diamond block,
        // which is checked separately.
        for (int offset : new int[] {0, 1, 3}) {
            final BlockState state = level.getBlockState(target.above(offset));
            h.assertFalse(state.is(ModBlocks.OSRS_RESOURCE.get())
                            || state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()),
                    "Painting has no active, depleted, or upper-trunk resource target");
        }
        h.assertTrue(level.getBlockState(target.above(2)).is(Blocks.DIAMOND_BLOCK),
                "Repair preserves a player's replacement block");
        // Only the bottom block is expected to become map collision; nothing here checks offsets 1
        // and 3 for a specific replacement.
        h.assertTrue(level.getBlockState(target).is(ModBlocks.OSRS_MAP_COLLISION.get()),
                "Removing the false target restores the house's underlying floor");
        h.assertTrue(level.getBlockState(other).equals(stale),
                "Repair does not strip unrelated authored nodes");

        // The second run's return value is ignored; only the preserved blocks are checked
        // afterwards.
        OsrsMapChunkMaterializer.repairResourceClassification(chunk, chunk.getPos(), data);
        h.assertTrue(level.getBlockState(target.above(2)).is(Blocks.DIAMOND_BLOCK)
                        && level.getBlockState(other).equals(stale),
                "Repeated migration preserves edits and legitimate targets");
        h.succeed();
    }
}
