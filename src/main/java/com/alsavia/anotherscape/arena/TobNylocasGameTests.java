/*
 * Runs a game test that builds four pillar supports, drives TobNylocasPillarVisuals through health
 * updates, a collapse, a simulated block-entity reload and cleanup, and checks that all scenery
 * comes back exactly. The test method force-loads the fixture chunks, and awaitFixtureChunks polls
 * once per tick until they are entity-ticking. exercisePillarLifecycle then places blocks through
 * put, which records each position's prior state, and its finally block restores those states.
 * labels and label find the encounter's text displays by a persistent-data key.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("anotherscape_nylocas")
public final class TobNylocasGameTests {
    /**
     * Persistent-data key on label entities; its int value is the pillar index that label()
     * matches against.
     */
    private static final String LABEL = "anotherscapeTobNylocasPillarLabel";
    /**
     * Block-entity persistent-data key that must survive serialization and be removed by cleanup.
     */
    private static final String SNAPSHOT = "anotherscapeTobNylocasPillarSnapshot0";
    /**
     * Floor height of the fixture; upper collision sits at BASE_Y + 4 and probes and the loading
     * check use BASE_Y + 10.
     */
    private static final int BASE_Y = 90;
    /**
     * Support tile coordinates; the array length is the label count the assertions expect.
     */
    private static final int[][] SUPPORTS = {
            {3289, 4242}, {3289, 4253}, {3300, 4242}, {3300, 4253}
    };

    /**
     * The 400-tick timeout exceeds the 350-tick chunk wait, so the wait's own assertion reports
     * stalled chunks instead of a bare timeout.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 400)
    public static void pillarHealthCollapseAndReloadRestoreExactScenery(GameTestHelper h) {
        // Each support adds its tile-centre chunk and the chunk holding its pillar centre (+4.5,
        // -1.5); the set removes duplicates when both fall in one chunk.
        Set<ChunkPos> chunks = new HashSet<>();
        for (int[] support : SUPPORTS) {
            chunks.add(new ChunkPos(new BlockPos(OsrsMapData.minecraftCenterX(support[0]), BASE_Y,
                    OsrsMapData.minecraftCenterZ(support[1]))));
            chunks.add(new ChunkPos(BlockPos.containing(
                    OsrsMapData.minecraftX(support[0]) + 4.5, BASE_Y,
                    OsrsMapData.minecraftZ(support[1]) - 1.5)));
        }
        chunks.forEach(chunk -> h.getLevel().setChunkForced(chunk.x, chunk.z, true));
        awaitFixtureChunks(h, chunks, 350);
    }

    /**
     * Polls once per tick, decrementing remainingTicks; when it reaches 0 with chunks still
     * pending, the assertion below fails the test.
     */
    private static void awaitFixtureChunks(GameTestHelper h, Set<ChunkPos> chunks, int remainingTicks) {
        ServerLevel level = h.getLevel();
        // A chunk is pending until its entities are loaded and its middle column at probe height
        // is entity-ticking.
        List<ChunkPos> pending = chunks.stream()
                .filter(chunk -> !level.areEntitiesLoaded(chunk.toLong())
                        || !level.isPositionEntityTicking(new BlockPos(chunk.getMinBlockX() + 8, BASE_Y + 10,
                                chunk.getMinBlockZ() + 8)))
                .toList();
        if (!pending.isEmpty() && remainingTicks > 0) {
            // Returning here skips the finally block, so chunks stay forced while the wait
            // continues.
            h.runAfterDelay(1, () -> awaitFixtureChunks(h, chunks, remainingTicks - 1));
            return;
        }

        try {
            h.assertTrue(pending.isEmpty(),
                    "Pillar fixture chunks must finish loading and start entity tracking: " + pending);
            // Labels left by an earlier run would break the exact label counts asserted later.
            labels(level).forEach(Entity::discard);
            exercisePillarLifecycle(h);
        } finally {
            // Unforces chunks whether the lifecycle passes, fails or throws.
            chunks.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
        }
    }

    private static void exercisePillarLifecycle(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Insertion order lets the finally block restore positions in the order they were first
        // changed.
        Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> previousEntities = new LinkedHashMap<>();
        List<BlockPos> anchors = new ArrayList<>();
        List<OsrsMapAssetBlockEntity.Instance> originals = new ArrayList<>();
        List<BlockPos> upperCells = new ArrayList<>();
        // Exact bounds value that cleanup must reproduce; later equals checks compare the full
        // state, including this property.
        BlockState collision = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                .setValue(OsrsMapCollisionBlock.BOUNDS, 147);

        try {
            for (int index = 0; index < SUPPORTS.length; index++) {
                int osrsX = SUPPORTS[index][0];
                int osrsY = SUPPORTS[index][1];
                // Anchor is the minimum X/Z corner of the chunk holding the tile centre; floorDiv
                // keeps negatives right, so -5 gives -16 and 37 gives 32.
                BlockPos anchor = new BlockPos(
                        Math.floorDiv(OsrsMapData.minecraftCenterX(osrsX), 16) * 16,
                        level.getMinBuildHeight() + 1,
                        Math.floorDiv(OsrsMapData.minecraftCenterZ(osrsY), 16) * 16);
                // Saves any existing block entity's data before the anchor is overwritten, so the
                // finally block can load it back.
                BlockEntity originalEntity = level.getBlockEntity(anchor);
                if (originalEntity != null) {
                    previousEntities.put(anchor, originalEntity.saveWithoutMetadata(level.registryAccess()));
                }
                put(level, previous, anchor, ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState());
                h.assertTrue(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity,
                        "Pillar " + index + " has its asset block entity at " + anchor);
                OsrsMapAssetBlockEntity assets = (OsrsMapAssetBlockEntity) level.getBlockEntity(anchor);

                // Pillar centre; with half-block offsets, a centre 9.5 blocks past the anchor
                // becomes 19 and maps back exactly, well within the 0.1 tolerance checked below.
                double centreX = OsrsMapData.minecraftX(osrsX) + 4.5;
                double centreZ = OsrsMapData.minecraftZ(osrsY) - 1.5;
                // Instance offsets from the anchor are in half-block units.
                OsrsMapAssetBlockEntity.Instance instance = new OsrsMapAssetBlockEntity.Instance(
                        32862, 10, index,
                        (int) ((centreX - anchor.getX()) * 2.0),
                        (BASE_Y - anchor.getY()) * 2,
                        (int) ((centreZ - anchor.getZ()) * 2.0),
                        false, 0, 0, 0, false, -1, 0, 0);
                assets.setInstances(List.of(instance));
                h.assertTrue(assets.instances().equals(List.of(instance)),
                        "Pillar " + index + " retains its synthetic mesh instance");
                h.assertTrue(
                        Math.abs(anchor.getX() + instance.x2() / 2.0 - centreX) < 0.1
                                && Math.abs(anchor.getZ() + instance.z2() / 2.0 - centreZ) < 0.1,
                        "Pillar " + index + " mesh origin matches the encounter lookup");

                // The probe confirms that an entity added at the pillar centre is tracked at once,
                // before labels are expected there; it is discarded in any case.
                Display.TextDisplay probe = EntityType.TEXT_DISPLAY.create(level);
                h.assertTrue(probe != null, "Text display entity type can create a fixture probe");
                probe.moveTo(centreX, BASE_Y + 10.0, centreZ, 0.0F, 0.0F);
                try {
                    h.assertTrue(level.addFreshEntity(probe),
                            "Pillar " + index + " accepts display entities");
                    h.assertTrue(level.getEntity(probe.getUUID()) == probe,
                            "Pillar " + index + " display is immediately entity-tracked at its centre");
                } finally {
                    probe.discard();
                }

                anchors.add(anchor);
                originals.add(instance);
                // This upper collision cell is the one a collapse is expected to clear.
                BlockPos upper = BlockPos.containing(centreX, BASE_Y + 4.0, centreZ);
                put(level, previous, upper, collision);
                upperCells.add(upper);
            }

            // Four extra cells around the first pillar check that collapse clears only the upper
            // collision: the floor base, a collision one block west, stone above, and a door two
            // above.
            BlockPos pillarBase = upperCells.getFirst().atY(BASE_Y);
            BlockPos neighboringCollision = new BlockPos(
                    OsrsMapData.minecraftX(SUPPORTS[0][0]) - 1, BASE_Y + 4, upperCells.getFirst().getZ());
            BlockPos unrelatedBlock = upperCells.getFirst().above();
            BlockPos doorway = upperCells.getFirst().above(2);
            put(level, previous, pillarBase, collision);
            put(level, previous, neighboringCollision, collision);
            put(level, previous, unrelatedBlock, Blocks.STONE.defaultBlockState());
            put(level, previous, doorway, collision.setValue(OsrsMapCollisionBlock.DOOR, true));

            // Calling update twice with unchanged health checks that labels are reused rather than
            // added again.
            TobNylocasPillarVisuals.update(level, new int[]{200, 200, 200, 200});
            TobNylocasPillarVisuals.update(level, new int[]{200, 200, 200, 200});
            h.assertValueEqual(labels(level).size(), SUPPORTS.length,
                    "Repeated health updates retain exactly four labels");
            for (Display.TextDisplay label : labels(level)) {
                // Label text is read from the entity's saved NBT "text" string and matched by
                // substring.
                h.assertTrue(label.saveWithoutId(new CompoundTag()).getString("text").contains("200 / 200"),
                        "Each support exposes its full shared health");
            }

            TobNylocasPillarVisuals.update(level, new int[]{75, 200, 200, 200});
            h.assertTrue(label(level, 0).saveWithoutId(new CompoundTag()).getString("text").contains("75 / 200"),
                    "The damaged support label tracks remaining health");
            // Zero health collapses support 0; the repeat checks that a second collapse does not
            // add another rubble mesh.
            TobNylocasPillarVisuals.update(level, new int[]{0, 200, 200, 200});
            TobNylocasPillarVisuals.update(level, new int[]{0, 200, 200, 200});

            OsrsMapAssetBlockEntity destroyed = (OsrsMapAssetBlockEntity) level.getBlockEntity(anchors.getFirst());
            h.assertFalse(destroyed.instances().contains(originals.getFirst()),
                    "Destroyed support loses its standing mesh");
            h.assertValueEqual(destroyed.instances().size(), 1,
                    "Repeated collapse does not duplicate the rubble mesh");
            h.assertTrue(destroyed.instances().getFirst().y2() < originals.getFirst().y2(),
                    "Collapsed mesh sinks toward the floor");
            h.assertTrue(level.getBlockState(upperCells.getFirst()).isAir(),
                    "Destroyed support loses upper collision");
            h.assertTrue(level.getBlockState(pillarBase).equals(collision),
                    "Support base and floor survive collapse");
            h.assertTrue(level.getBlockState(neighboringCollision).equals(collision),
                    "Neighboring scenery remains solid");
            h.assertTrue(level.getBlockState(unrelatedBlock).is(Blocks.STONE),
                    "Unrelated blocks in the footprint survive");
            h.assertTrue(level.getBlockState(doorway).getValue(OsrsMapCollisionBlock.DOOR),
                    "Door collision survives collapse");
            for (int index = 1; index < SUPPORTS.length; index++) {
                h.assertTrue(level.getBlockState(upperCells.get(index)).equals(collision),
                        "Other supports retain their collision");
            }
            h.assertValueEqual(labels(level).size(), SUPPORTS.length,
                    "Collapse keeps one label per support");
            h.assertTrue(label(level, 0).saveWithoutId(new CompoundTag()).getString("text").contains("DESTROYED"),
                    "Destroyed support is clearly marked");

            // Simulates a reload by serializing, building a new block entity at the same position
            // and swapping it in, so cleanup must work from persisted data alone.
            CompoundTag saved = destroyed.saveWithoutMetadata(level.registryAccess());
            OsrsMapAssetBlockEntity reloaded = new OsrsMapAssetBlockEntity(anchors.getFirst(), destroyed.getBlockState());
            reloaded.loadWithComponents(saved, level.registryAccess());
            level.setBlockEntity(reloaded);
            h.assertTrue(reloaded.getPersistentData().contains(SNAPSHOT),
                    "Recovery snapshot survives normal serialization");
            h.assertTrue(reloaded.instances().equals(destroyed.instances()), "Collapsed mesh survives reload");

            // Cleanup must restore mesh and collision on the reloaded instance, not the discarded
            // one.
            TobNylocasPillarVisuals.cleanup(level);
            h.assertTrue(reloaded.instances().equals(List.of(originals.getFirst())),
                    "Cleanup restores original mesh after reload");
            h.assertTrue(level.getBlockState(upperCells.getFirst()).equals(collision),
                    "Cleanup restores exact collision bounds");
            h.assertFalse(reloaded.getPersistentData().contains(SNAPSHOT),
                    "Cleanup consumes recovery snapshot");
            h.assertValueEqual(labels(level).size(), 0, "Cleanup removes all encounter labels");
            // A second cleanup with the snapshot already consumed must not throw.
            TobNylocasPillarVisuals.cleanup(level);

            // After cleanup, a new update must start from scratch with four labels.
            TobNylocasPillarVisuals.update(level, new int[]{200, 200, 200, 200});
            h.assertValueEqual(labels(level).size(), SUPPORTS.length,
                    "A fresh encounter recreates four healthy labels");
            h.succeed();
        } finally {
            // Cleanup runs first so labels and visuals are removed before blocks are rewritten;
            // flag 3 makes setBlock send block updates and notify clients.
            TobNylocasPillarVisuals.cleanup(level);
            previous.forEach((position, state) -> level.setBlock(position, state, 3));
            // Saved data is loaded into whatever block entity exists after the block restore, and
            // positions with none are skipped.
            previousEntities.forEach((position, savedEntity) -> {
                BlockEntity restored = level.getBlockEntity(position);
                if (restored != null) {
                    restored.loadWithComponents(savedEntity, level.registryAccess());
                }
            });
        }
    }

    /**
     * putIfAbsent keeps the first recorded state, so overwriting a position twice still restores
     * its state from before the test.
     */
    private static void put(ServerLevel level, Map<BlockPos, BlockState> previous, BlockPos position, BlockState state) {
        previous.putIfAbsent(position, level.getBlockState(position));
        level.setBlock(position, state, 3);
    }

    /**
     * Scans every loaded entity and keeps text displays that carry the LABEL key.
     */
    private static List<Display.TextDisplay> labels(ServerLevel level) {
        List<Display.TextDisplay> labels = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Display.TextDisplay label
                    && entity.getPersistentData().contains(LABEL)) {
                labels.add(label);
            }
        }
        return labels;
    }

    /**
     * Returns the first label whose LABEL value equals pillar; orElseThrow fails the test if that
     * pillar has no label.
     */
    private static Display.TextDisplay label(ServerLevel level, int pillar) {
        return labels(level).stream()
                .filter(label -> label.getPersistentData().getInt(LABEL) == pillar)
                .findFirst()
                .orElseThrow();
    }
}
