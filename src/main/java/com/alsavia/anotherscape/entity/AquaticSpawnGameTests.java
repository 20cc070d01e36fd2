/*
 * Game tests for aquatic spawn placement. The first test builds a water pool inside the test
 * structure, the second builds one in materialized OSRS map water, and the third uses an OSRS
 * chunk that is not loaded. The first two create every type in naturalAquaticSpawnTypes and check
 * that AquaticSpawnPlacement.find returns a position where fitsAt holds. The third checks that
 * find returns null and loads no chunk when the terrain is not ready.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_aquatic_spawns")
@PrefixGameTestTemplate(false)
public final class AquaticSpawnGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void completeRosterFitsSubmergedAndClamsUseSeabed(final GameTestHelper test) {
        final ServerLevel level = test.getLevel();
        // Builds a 27 by 27 pool in relative coordinates: a stone floor at y 3 and water from y 4
        // to y 20.
        for (int x = 3; x <= 29; x++) {
            for (int z = 3; z <= 29; z++) {
                level.setBlock(test.absolutePos(new BlockPos(x, 3, z)),
                        Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int y = 4; y <= 20; y++) {
                    level.setBlock(test.absolutePos(new BlockPos(x, y, z)),
                            Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        final BlockPos center = test.absolutePos(new BlockPos(16, 20, 16));
        level.setBlock(center.above(3), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);

        final List<EntityType<OsrsNpcEntity>> roster = OsrsGeneratedContent.naturalAquaticSpawnTypes();
        // The roster must hold exactly 20 types.
        test.assertValueEqual(roster.size(), 20, "Complete imported aquatic roster");
        final HashSet<String> seen = new HashSet<>();
        for (final EntityType<OsrsNpcEntity> type : roster) {
            final OsrsNpcEntity npc = type.create(level);
            test.assertTrue(npc != null && npc.isAquaticCreature(),
                    "Aquatic movement profile for " + type);
            try {
                final BlockPos position = AquaticSpawnPlacement.find(
                        level, npc, center.getX(), center.getZ(), level.random);
                test.assertTrue(position != null, "Suitable underwater position for " + type);
                npc.moveTo(position.getX() + 0.5, position.getY(),
                        position.getZ() + 0.5, 0.0F, 0.0F);
                // The top water layer is at the center's Y, so every body must end within 0.8 of
                // that block's base.
                test.assertTrue(npc.getBoundingBox().maxY < center.getY() + 0.8,
                        "Body stays below waterline");
                test.assertTrue(level.noCollision(npc)
                                && AquaticSpawnPlacement.fitsAt(level, type, position),
                        "Physical body fits water and avoids solids");
                if (AquaticSpawnPlacement.seabedDweller(type)) {
                    // Seabed dwellers must sit at relative y 4, the first water block above the
                    // stone floor.
                    test.assertValueEqual(position.getY(),
                            test.absolutePos(new BlockPos(16, 4, 16)).getY(),
                            "Clam sits on seabed");
                }
                seen.add(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath());
            } finally {
                npc.discard();
            }
        }
        // Checks four named species, including both reward creatures.
        test.assertTrue(seen.containsAll(Set.of("dolphin", "dolphin_calf",
                        "clue_turtle", "giant_clam")),
                "Species absent from fixed sailing bounties are included");
        test.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void materializedOsrsWaterAllowsCompleteRoster(final GameTestHelper test) {
        final ServerLevel level = test.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        test.assertTrue(level != null, "OSRS dimension exists");
        final OsrsMapData map = OsrsMapData.forServer(level.getServer());
        BlockPos center = null;
        // Scans plane-0 map tiles from 3228 to 3252 and from 3128 to 3152 in steps of 4 (49
        // candidates). The break leaves the inner loop, and the outer loop condition stops once a
        // center is found.
        for (int tx = 3228; tx <= 3252 && center == null; tx += 4) {
            for (int ty = 3128; ty <= 3152; ty += 4) {
                if (map.isContinuousWater(0, tx, ty)) {
                    // find uses only the X and Z of this point; Y 30 sits inside the water column
                    // built below.
                    center = new BlockPos(OsrsMapData.minecraftCenterX(tx), 30,
                            OsrsMapData.minecraftCenterZ(ty));
                    break;
                }
            }
        }
        test.assertTrue(center != null, "Exported coastal water fixture exists");
        // The pool is the widest roster body plus 2 blocks across.
        final float poolWidth = 2.0F + (float) OsrsGeneratedContent.naturalAquaticSpawnTypes()
                .stream().mapToDouble(type -> type.getDimensions().width()).max().orElseThrow();
        final AquaticSpawnPlacement.Bounds bounds = AquaticSpawnPlacement.bounds(
                center.getX(), center.getZ(), poolWidth);
        // floorDiv by 16 maps block coordinates to chunk coordinates, so negative values round
        // down; for example, block -1 lies in chunk -1.
        for (int cx = Math.floorDiv(bounds.minX(), 16);
             cx <= Math.floorDiv(bounds.maxX(), 16); cx++) {
            for (int cz = Math.floorDiv(bounds.minZ(), 16);
                 cz <= Math.floorDiv(bounds.maxZ(), 16); cz++) {
                final ChunkPos chunk = new ChunkPos(cx, cz);
                // Each chunk is materialized first, so the readiness check and the later block
                // edits act on finished terrain.
                OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk);
                test.assertTrue(OsrsMapChunkMaterializer.isUnderwaterTerrainReady(level, chunk),
                        "Completed terrain is ready");
            }
        }
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                // Flag 2 is Block.UPDATE_CLIENTS. A stone floor at y 19 and water from y 20 to y
                // 40 replace the exported terrain, so every type has room whatever the map's
                // depth.
                level.setBlock(new BlockPos(x, 19, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 20; y <= 40; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 2);
                }
            }
        }
        for (final EntityType<OsrsNpcEntity> type : OsrsGeneratedContent.naturalAquaticSpawnTypes()) {
            final OsrsNpcEntity npc = type.create(level);
            try {
                final BlockPos position = AquaticSpawnPlacement.find(
                        level, npc, center.getX(), center.getZ(), level.random);
                test.assertTrue(position != null
                                && AquaticSpawnPlacement.fitsAt(level, type, position),
                        "OSRS allows suitable underwater placement for " + type);
            } finally {
                npc.discard();
            }
        }
        test.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void osrsReadinessDoesNotForceRemoteChunks(final GameTestHelper test) {
        final ServerLevel level = test.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        test.assertTrue(level != null, "OSRS dimension exists");
        final int x = OsrsMapData.minecraftCenterX(3020);
        final int z = OsrsMapData.minecraftCenterZ(3110);
        final ChunkPos pos = new ChunkPos(new BlockPos(x, 50, z));
        // getChunkNow does not load chunks, so it can confirm that the chunk starts unloaded.
        test.assertTrue(level.getChunkSource().getChunkNow(pos.x, pos.z) == null,
                "Fixture starts unloaded");
        final OsrsNpcEntity npc = OsrsGeneratedContent.DOLPHIN.get().create(level);
        try {
            test.assertFalse(OsrsMapChunkMaterializer.isUnderwaterTerrainReady(level, pos),
                    "Unloaded terrain is not ready");
            // On terrain that is not ready, find must return null rather than placing the dolphin.
            test.assertTrue(AquaticSpawnPlacement.find(level, npc, x, z, level.random) == null,
                    "No spawn in unready water");
            // The chunk still being absent shows that neither the readiness check nor find loaded
            // it.
            test.assertTrue(level.getChunkSource().getChunkNow(pos.x, pos.z) == null,
                    "Spawning did not load a chunk");
        } finally {
            npc.discard();
        }
        test.succeed();
    }
}
