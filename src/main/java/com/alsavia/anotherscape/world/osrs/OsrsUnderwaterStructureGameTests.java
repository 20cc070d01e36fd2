/*
 * Searches the OSRS dimension's map cells for one shipwreck, one ruin and one monument site, plus
 * a second shipwreck kept as an obstructed case, then drives chunk materialization to check how
 * they are placed. For each found site, the test checks four things: nothing is placed before its
 * covering chunks exist; materializing them completes the site; the result has no air and keeps
 * vanilla loot and lighting with no elder guardians; and a later populate call keeps a player
 * edit. The reserved shipwreck is then obstructed by a block placed before its last chunk loads,
 * and must be recorded as done without any wreck being written.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_underwater_structures")
@PrefixGameTestTemplate(false)
public final class OsrsUnderwaterStructureGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void vanillaDiscoveriesInExportedOcean(GameTestHelper h) {
        // The test template lives in its own level, so the OSRS dimension is fetched from the
        // server, and every check below runs there rather than in the template area.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS world is available");
        OsrsMapData data = OsrsMapData.forServer(level.getServer());

        EnumMap<OsrsUnderwaterStructures.Kind, OsrsUnderwaterStructures.Site> sites =
                new EnumMap<>(OsrsUnderwaterStructures.Kind.class);
        OsrsUnderwaterStructures.Site blocked = null;
        // Scans cell rows 1 to 13 and columns -24 to 8, stopping once all three kinds and the
        // reserved shipwreck are found.
        for (int cz = 1; cz <= 13 && (sites.size() < 3 || blocked == null); cz++) {
            for (int cx = -24; cx <= 8 && (sites.size() < 3 || blocked == null); cx++) {
                OsrsUnderwaterStructures.Candidate candidate =
                        OsrsUnderwaterStructures.candidate(level.getSeed(), cx, cz);
                // A repeat of a kind already found is planned only when it is a shipwreck and no
                // obstructed site is reserved yet; every other repeat is skipped before the costly
                // plan call.
                if (sites.containsKey(candidate.kind())
                        && (blocked != null || candidate.kind() != OsrsUnderwaterStructures.Kind.SHIPWRECK)) {
                    continue;
                }
                OsrsUnderwaterStructures.Site site = OsrsUnderwaterStructures.plan(
                        candidate,
                        level.getStructureManager(),
                        OsrsUnderwaterStructures.columns(data));
                // plan returns null when the basin under the candidate cannot hold it, so such
                // cells are passed over.
                if (site == null) {
                    continue;
                }
                // Only a second shipwreck reaches this branch, and it becomes the site the test
                // later obstructs.
                if (sites.containsKey(candidate.kind())) {
                    blocked = site;
                } else {
                    sites.put(candidate.kind(), site);
                }
            }
        }
        h.assertTrue(sites.size() == 3 && blocked != null,
                "Real ocean supports wrecks, ruins and monuments: " + sites.keySet());

        for (OsrsUnderwaterStructures.Site site : sites.values()) {
            System.out.println("Checking ocean " + site.candidate().kind() + " at " + site.origin());
            // With no covering chunk materialized yet, ready must report false, so placement waits
            // for the whole footprint.
            h.assertFalse(OsrsUnderwaterStructures.ready(level, site), "Unvisited site is deferred");
            for (ChunkPos chunk : chunks(site)) {
                OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk);
            }
            // Materializing every covering chunk is expected to have run placement and recorded
            // the cell key.
            h.assertTrue(OsrsUnderwaterStructures.Progress.get(level).contains(site.candidate().key()),
                    "Site completed");

            int chests = 0, gold = 0, lanterns = 0;
            BoundingBox b = site.bounds();
            for (BlockPos pos : BlockPos.betweenClosed(
                    b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
                BlockState state = level.getBlockState(pos);
                // A single air block anywhere in the bounds fails the test, since the structure
                // must sit fully in water.
                h.assertFalse(state.isAir(), "Submerged structure has no dry air pockets at " + pos);
                if (state.is(Blocks.GOLD_BLOCK)) gold++;
                if (state.is(Blocks.SEA_LANTERN)) lanterns++;
                if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
                    chests++;
                    h.assertTrue(chest.getLootTable() != null, "Vanilla chest has its loot table");
                    h.assertTrue(state.getFluidState().isSource(), "Chest is waterlogged");
                }
            }

            if (site.candidate().kind() == OsrsUnderwaterStructures.Kind.MONUMENT) {
                // A vanilla monument core holds exactly eight gold blocks.
                h.assertValueEqual(gold, 8, "Vanilla gold core");
                h.assertTrue(lanterns > 10, "Vanilla monument lighting");
                List<ElderGuardian> elders = level.getEntities(
                        EntityType.ELDER_GUARDIAN, AABB.of(b), elder -> true);
                h.assertValueEqual(elders.size(), 0, "OSRS spawn guard blocks vanilla monument mobs");
                // Populating again after the key is recorded must not bring any elder back.
                OsrsUnderwaterStructures.populate(level, new ChunkPos(site.origin()), data);
                h.assertValueEqual(level.getEntities(EntityType.ELDER_GUARDIAN, AABB.of(b), elder -> true).size(),
                        0, "Revisits cannot introduce vanilla elders");
            } else {
                h.assertTrue(chests > 0, "Vanilla discovery has loot");
            }

            // Four blocks above the origin lies inside the placed structure, and populate must
            // return early for a finished cell instead of rebuilding over the edit.
            BlockPos edit = site.origin().above(4);
            level.setBlock(edit, Blocks.DIAMOND_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            OsrsUnderwaterStructures.populate(level, new ChunkPos(site.origin()), data);
            h.assertTrue(level.getBlockState(edit).is(Blocks.DIAMOND_BLOCK), "Revisits preserve edits");
            System.out.println("Verified ocean " + site.candidate().kind() + " at " + site.origin());
        }

        // All covering chunks but the last are materialized, so ready stays false and nothing is
        // placed yet.
        List<ChunkPos> chunks = chunks(blocked);
        for (int i = 0; i < chunks.size() - 1; i++) {
            OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunks.get(i));
        }
        // At surfaceY - 2 in the low corner of the bounds, the diamond lies inside the column
        // range that untouched checks and is not a natural block, so the site counts as altered
        // once the last chunk loads.
        BlockPos playerBuild = new BlockPos(blocked.bounds().minX(),
                blocked.surfaceY() - 2, blocked.bounds().minZ());
        level.setBlock(playerBuild, Blocks.DIAMOND_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunks.getLast());
        // The key is still recorded, so the obstructed site is given up rather than retried.
        h.assertTrue(OsrsUnderwaterStructures.Progress.get(level).contains(blocked.candidate().key()),
                "Obstructed site skipped once");
        h.assertTrue(level.getBlockState(playerBuild).is(Blocks.DIAMOND_BLOCK),
                "Player construction preserved");
        // Water still filling two blocks above the origin shows no wreck block was written.
        h.assertTrue(level.getBlockState(blocked.origin().above(2)).getFluidState().isSource(),
                "No partial wreck at blocked site");
        h.succeed();
    }

    /**
     * Lists every chunk overlapping the bounds widened by 2 blocks, the same margin ready uses;
     * bounds from x = 30 to 45 give floorDiv(28, 16) = 1 to floorDiv(47, 16) = 2, so chunk columns
     * 1 and 2.
     */
    private static List<ChunkPos> chunks(OsrsUnderwaterStructures.Site site) {
        BoundingBox b = site.bounds();
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = Math.floorDiv(b.minX() - 2, 16); x <= Math.floorDiv(b.maxX() + 2, 16); x++) {
            for (int z = Math.floorDiv(b.minZ() - 2, 16); z <= Math.floorDiv(b.maxZ() + 2, 16); z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        return chunks;
    }
}
