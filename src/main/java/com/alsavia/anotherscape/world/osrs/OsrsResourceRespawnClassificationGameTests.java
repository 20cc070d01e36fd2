/*
 * Game tests that check how the respawn queue treats records whose target turns out not to be a
 * real resource. The first test works on an in-memory OsrsResourceRespawnSavedData alone and
 * checks which records cancelUnidentifiedAt may drop. The second places depleted blocks and cache
 * meshes in the OSRS dimension, round-trips seven records through save and load, and runs
 * restoreReady. It then checks the resulting blocks, the mesh instances and the emptied queue.
 * Both tests use instance() to build mesh records positioned from a target's offset to its region
 * anchor.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsDepletedResourceBlock;
import com.alsavia.anotherscape.block.OsrsMapAssetBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Because prefixing is turned off, the template pvm_empty is looked up by that name alone rather
 * than with a prefix derived from the class.
 */
@GameTestHolder("anotherscape_resource_classification")
@PrefixGameTestTemplate(false)
public final class OsrsResourceRespawnClassificationGameTests {
    private OsrsResourceRespawnClassificationGameTests() {
    }

    @GameTest(template = "pvm_empty")
    public static void cancellationKeepsRecordsNeededToRestoreScenery(GameTestHelper helper) {
        // These records are scheduled at game time 1 with the region anchor at the origin, and no
        // blocks are placed, so only the queue's bookkeeping is exercised.
        OsrsResourceRespawnSavedData respawns = new OsrsResourceRespawnSavedData();
        BlockPos region = BlockPos.ZERO;
        BlockPos barrenTarget = new BlockPos(2, 3, 2);
        BlockPos retainedTarget = new BlockPos(4, 3, 2);

        // This record has neither an original nor a depleted mesh, so dropping it loses nothing.
        // The next record carries both meshes and so has to stay.
        respawns.schedule(barrenTarget, OsrsResourceKind.TIN, region, null, null, 1L);
        respawns.schedule(retainedTarget, OsrsResourceKind.TIN, region,
                instance(895, region, retainedTarget), instance(11390, region, retainedTarget), 1L);

        helper.assertFalse(respawns.cancelUnidentifiedAt(retainedTarget),
                "Chunk repair retains the original mesh until it can be restored");
        helper.assertTrue(respawns.cancelUnidentifiedAt(barrenTarget),
                "A proven false target's unidentified respawn can be canceled");
        helper.assertFalse(respawns.cancelUnidentifiedAt(barrenTarget),
                "Canceling the same obsolete target twice is harmless");
        // The queue's size is checked by counting the serialized Respawns list.
        helper.assertTrue(respawns.save(new CompoundTag(), helper.getLevel().registryAccess())
                        .getList("Respawns", Tag.TAG_COMPOUND).size() == 1,
                "Only the record needed for scenery recovery remains");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void savedRespawnsRevalidateOriginalCacheObjects(GameTestHelper helper) {
        // The fixtures are built in the OSRS dimension, which is fetched from the server, not in
        // the test's own level.
        ServerLevel osrs = helper.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        helper.assertTrue(osrs != null, "The OSRS dimension exists");
        OsrsMapData map = OsrsMapData.forServer(osrs.getServer());
        helper.assertTrue(map.object(895).name().equalsIgnoreCase("Painting"),
                "The regression fixture uses the reported painting");
        // Index 3 below depends on object 20422 classifying as IRON when its PAY_DIRT record is
        // checked again.
        helper.assertTrue(OsrsResourceKind.fromObject(20422,
                        map.object(20422).name()).orElseThrow() == OsrsResourceKind.IRON,
                "The authored iron vein has its correct resource kind");

        // The anchor sits at x and z 131072, one block above the build floor. getChunkAt loads the
        // chunk before setBlock places the anchor block, and its block entity is read back right
        // after.
        BlockPos region = new BlockPos(131072, osrs.getMinBuildHeight() + 1, 131072);
        osrs.getChunkAt(region);
        osrs.setBlock(region, ((OsrsMapAssetBlock) ModBlocks.OSRS_MAP_ASSET.get()).defaultBlockState(),
                Block.UPDATE_ALL);
        OsrsMapAssetBlockEntity assets = (OsrsMapAssetBlockEntity) osrs.getBlockEntity(region);
        helper.assertTrue(assets != null, "A cache mesh anchor exists");

        OsrsResourceRespawnSavedData respawns = new OsrsResourceRespawnSavedData();
        List<OsrsMapAssetBlockEntity.Instance> depletedMeshes = new ArrayList<>();
        List<OsrsMapAssetBlockEntity.Instance> originals = new ArrayList<>();
        List<BlockPos> targets = new ArrayList<>();
        // Each index pairs the object id of the original mesh (-1 for none) with the kind the old
        // record claimed. Index 4 has no original mesh. Index 5 is scheduled with a depleted mesh
        // that is left out of the asset list. Index 6 is scheduled with no depleted mesh at all.
        int[] repairedObjects = {895, 895, 11360, 20422, -1, 895, 895};
        OsrsResourceKind[] repairedKinds = {
                OsrsResourceKind.TIN, OsrsResourceKind.TIN, OsrsResourceKind.TIN, OsrsResourceKind.PAY_DIRT,
                OsrsResourceKind.COAL, OsrsResourceKind.TIN, OsrsResourceKind.TIN};
        for (int index = 0; index < repairedObjects.length; index++) {
            // Targets step 2 blocks along x at y 200; for index 3 that gives x 131080 and z
            // 131074.
            BlockPos target = new BlockPos(region.getX() + 2 + index * 2, 200, region.getZ() + 2);
            targets.add(target);
            OsrsMapAssetBlockEntity.Instance original = repairedObjects[index] < 0
                    ? null : instance(repairedObjects[index], region, target);
            // Every target that has an original mesh is given depleted mesh 11390.
            OsrsMapAssetBlockEntity.Instance depleted = original == null ? null : instance(11390, region, target);
            originals.add(original);
            if (depleted != null && index != 5 && index != 6) {
                depletedMeshes.add(depleted);
            }
            if (index == 6) {
                depleted = null;
            }
            osrs.setBlock(target, ((OsrsDepletedResourceBlock) ModBlocks.OSRS_DEPLETED_RESOURCE.get())
                    .defaultBlockState().setValue(OsrsResourceBlock.KIND, repairedKinds[index]), Block.UPDATE_ALL);
            // Scheduling each record one tick in the past makes it due as soon as restoreReady
            // runs.
            respawns.schedule(target, repairedKinds[index], region, original, depleted, osrs.getGameTime() - 1L);
        }
        assets.setInstances(depletedMeshes);

        // These stand in for player edits: stone replaces targets 1 and 5, and air replaces
        // targets 4 and 6.
        osrs.setBlock(targets.get(1), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        osrs.setBlock(targets.get(4), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        osrs.setBlock(targets.get(5), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        osrs.setBlock(targets.get(6), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        CompoundTag saved = respawns.save(new CompoundTag(), osrs.registryAccess());
        helper.assertTrue(saved.getList("Respawns", Tag.TAG_COMPOUND).size() == 7,
                "All old records are serialized before the migration");
        // Because the data is reloaded from the saved tag, restoreReady sees only what survived
        // serialization.
        respawns = OsrsResourceRespawnSavedData.load(saved, osrs.registryAccess());
        respawns.restoreReady(osrs.getServer());

        helper.assertTrue(osrs.getBlockState(targets.getFirst()).isAir(),
                "A depleted painting cannot respawn as tin");
        helper.assertTrue(assets.instances().contains(originals.getFirst()),
                "The original painting is restored from the saved record");
        helper.assertTrue(osrs.getBlockState(targets.get(1)).is(Blocks.STONE),
                "Retiring a false target preserves a player's replacement block");
        helper.assertTrue(assets.instances().contains(originals.get(1)),
                "The exact barren mesh is restored to scenery even beside a player edit");
        assertKind(helper, osrs.getBlockState(targets.get(2)), OsrsResourceKind.TIN,
                "True tin rocks keep respawning");
        assertKind(helper, osrs.getBlockState(targets.get(3)), OsrsResourceKind.IRON,
                "Saved pay-dirt records for iron veins respawn as iron");
        assertKind(helper, osrs.getBlockState(targets.get(4)), OsrsResourceKind.COAL,
                "Authored nodes without a cache instance keep respawning");
        helper.assertTrue(osrs.getBlockState(targets.get(5)).is(Blocks.STONE)
                        && !assets.instances().contains(originals.get(5)),
                "A removed depleted mesh and a player edit are not undone");
        helper.assertTrue(osrs.getBlockState(targets.get(6)).isAir()
                        && assets.instances().contains(originals.get(6)),
                "Legacy removals restore scenery without creating a mining target");
        helper.assertTrue(respawns.save(new CompoundTag(), osrs.registryAccess())
                        .getList("Respawns", Tag.TAG_COMPOUND).isEmpty(),
                "Repaired records leave the persistent respawn queue");
        // List.copyOf takes an immutable snapshot, so the check compares against the state before
        // the second pass and not against the live list.
        List<OsrsMapAssetBlockEntity.Instance> afterRepair = List.copyOf(assets.instances());
        respawns.restoreReady(osrs.getServer());
        helper.assertTrue(assets.instances().equals(afterRepair),
                "Processing the queue again cannot duplicate restored scenery");

        // The fixtures sit in the OSRS dimension outside the test structure, so they are removed
        // here one by one, along with the anchor.
        for (BlockPos target : targets) {
            osrs.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        osrs.setBlock(region, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        helper.succeed();
    }

    private static void assertKind(GameTestHelper helper, BlockState state,
                                   OsrsResourceKind expected, String message) {
        // Passes only when the block is the live resource block, not the depleted one, and its
        // KIND property equals the expected kind.
        helper.assertTrue(state.is((Block) ModBlocks.OSRS_RESOURCE.get())
                && state.getValue(OsrsResourceBlock.KIND) == expected, message);
    }

    /**
     * Builds a mesh instance for objectId at the target's offset from the region anchor, doubled
     * on each axis. For example, target (4, 3, 2) against region (0, 0, 0) gives (8, 6, 4). The
     * remaining constructor arguments are fixed values.
     */
    private static OsrsMapAssetBlockEntity.Instance instance(int objectId, BlockPos region, BlockPos target) {
        return new OsrsMapAssetBlockEntity.Instance(objectId, 10, 0,
                (target.getX() - region.getX()) * 2, (target.getY() - region.getY()) * 2,
                (target.getZ() - region.getZ()) * 2, false, 0, 0, 0, false, -1, 0, 0);
    }
}
