package com.alsavia.anotherscape.arena;
import com.alsavia.anotherscape.entity.GreatOlmEncounter;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Builds the raid arenas from fixed coordinates given to ArenaPlacer. Several builders clear or
 * overwrite blocks placed earlier, so call order matters.
 */
public final class OsrsRaidSchematicBuilder {
    /**
     * Loot tables for the two barrels in the ancient chest room. Each key must match a loot table
     * file under the anotherscape namespace.
     */
    private static final ResourceKey<LootTable> RAW_FISH_RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_rare"));
    private static final ResourceKey<LootTable> COOKED_FISH_RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_rare"));

    private enum CoxFillerType { LIBRARY, FORGE, CRYSTAL_SHRINE, DINING_HALL, MAP_CHAMBER, MEMORIAL }
    /**
     * Bars the exit gate and places a command block that clears the sealed exit once
     * completionBlock appears at the final gate's min corner. Also builds a caged reset plate that
     * runs the raid reset command.
     */
    private static void buildCompletionExit(ArenaPlacer p, ArenaPlacer.RaidGate finalGate, ArenaPlacer.RaidGate exitGate, int commandX, int commandY, int commandZ, int resetX, int resetY, int resetZ, BlockState frame, BlockState pressurePlate, String completionBlock) {
        ArenaPlacer.RaidGate sealedExit = exitGate.fullSeal();
        placeRaidGate(p, exitGate, state(Blocks.IRON_BARS), frame);
        // Frame strip one block below the sealed exit, widened by 3 on each side in X and Z.
        p.fill(sealedExit.minX() - 3, sealedExit.minY() - 1, sealedExit.minZ() - 3, sealedExit.maxX() + 3, sealedExit.minY() - 1, sealedExit.maxZ() + 3, frame);

        // Clears the sealed exit once the completion block is present at the final gate.
        BlockPos completion = p.pos(finalGate.minX(), finalGate.minY(), finalGate.minZ());
        // The command text uses the coordinates that p.pos returns, while fill and set here take
        // the raw offsets.
        BlockPos doorMin = p.pos(sealedExit.minX(), sealedExit.minY(), sealedExit.minZ());
        BlockPos doorMax = p.pos(sealedExit.maxX(), sealedExit.maxY(), sealedExit.maxZ());
        String openCommand = "execute if block " + completion.getX() + " " + completion.getY() + " " + completion.getZ() + " " + completionBlock
                + " run fill " + doorMin.getX() + " " + doorMin.getY() + " " + doorMin.getZ()
                + " " + doorMax.getX() + " " + doorMax.getY() + " " + doorMax.getZ() + " minecraft:air";
        p.commandBlock(commandX, commandY, commandZ, openCommand, true);

        // Barred cage around the reset plate, opened on the side nearer the exit gate.
        int cageMinX = resetX - 3;
        int cageMaxX = resetX + 3;
        int cageMinZ = resetZ - 4;
        int cageMaxZ = resetZ + 4;
        // The opening faces the exit gate. For a gate spanning Z 10 to 14 the middle is 12, so
        // resetZ 20 opens the cage at Z 16 (cageMinZ). Integer division rounds toward zero for
        // negative Z.
        int entranceZ = resetZ > (exitGate.minZ() + exitGate.maxZ()) / 2 ? cageMinZ : cageMaxZ;
        BlockState bars = state(Blocks.IRON_BARS);
        // The floor is filled before the command block, so the command block can replace its
        // centre.
        p.fill(cageMinX, resetY, cageMinZ, cageMaxX, resetY, cageMaxZ, frame);
        p.fill(cageMinX, resetY + 1, cageMinZ, cageMinX, resetY + 3, cageMaxZ, bars);
        p.fill(cageMaxX, resetY + 1, cageMinZ, cageMaxX, resetY + 3, cageMaxZ, bars);
        p.fill(cageMinX, resetY + 1, cageMinZ, cageMaxX, resetY + 3, cageMinZ, bars);
        p.fill(cageMinX, resetY + 1, cageMaxZ, cageMaxX, resetY + 3, cageMaxZ, bars);
        p.fill(cageMinX, resetY + 4, cageMinZ, cageMaxX, resetY + 4, cageMaxZ, bars);
        // Cuts a doorway 3 wide and 3 high in the entrance wall, leaving floor and roof intact.
        p.fill(resetX - 1, resetY + 1, entranceZ, resetX + 1, resetY + 3, entranceZ, state(Blocks.AIR));
        p.commandBlock(resetX, resetY, resetZ, p.raidResetCommand(), false);
        // The plate sits directly on the reset command block.
        p.set(resetX, resetY + 1, resetZ, pressurePlate);
        // Frame block directly under the completion command block.
        p.set(commandX, commandY - 1, commandZ, frame);
    }

    private static void buildXericEntrance(ArenaPlacer p) {
        p.fill(-168, 0, -197, -132, 0, -188, state(Blocks.POLISHED_TUFF));
        for (int x : new int[]{-166, -134}) {
            p.fill(x - 2, 1, -192, x + 2, 20, -188, state(Blocks.TUFF_BRICKS));
            p.fill(x - 4, 21, -194, x + 4, 24, -186, state(Blocks.COPPER_BLOCK));
        }
        archwayZ(p, -150, 0, -188, 10, 16, 3, state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
    }

    private static void buildCoxMainEntranceStaircase(ArenaPlacer p) {
        openStairZ(p, -150, -190, 0, -122, 48, 8, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
    }

    private static void buildCoxGlassDomes(ArenaPlacer p) {
        p.ellipsoidDome(-150, 0, -190, 18, 12, 14, state(Blocks.TUFF_BRICKS), state(Blocks.LIGHT_BLUE_STAINED_GLASS));
        // Runs after the entrance dome and before the Olm dome, whose base sits at Y 14.
        clearCoxOlmDomeSkirt(p);
        p.ellipsoidDome(100, 14, 205, 70, 60, 30, state(Blocks.COPPER_BLOCK), state(Blocks.LIGHT_BLUE_STAINED_GLASS));
        p.ellipsoidDome(100, 0, 250, 28, 18, 12, state(Blocks.POLISHED_TUFF), state(Blocks.CYAN_STAINED_GLASS));
    }

    private static void clearCoxOlmDomeSkirt(ArenaPlacer p) {
        // Covers the Olm dome's 70 by 60 footprint around (100, 205) from Y 1 to 14. Only cells
        // that pass isDomeBoundary become air.
        for (int x = -70; x <= 70; x++) for (int z = -60; z <= 60; z++) for (int y = 1; y <= 14; y++) {
            if (isDomeBoundary(x, y, z, 70, 60, 36)) p.set(100 + x, y, 205 + z, state(Blocks.AIR));
        }
    }

    private static void carveCoxDomeEntrances(ArenaPlacer p) {
        p.fill(-156, 1, -204, -144, 9, -197, state(Blocks.AIR));
        p.fill(-156, 1, -183, -144, 9, -176, state(Blocks.AIR));
        archwayZ(p, -150, 0, -202, 6, 9, 2, state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        archwayZ(p, -150, 0, -178, 6, 9, 2, state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        p.fill(143, 1, 156, 157, 10, 170, state(Blocks.AIR));
        archwayZ(p, 150, 0, 162, 6, 9, 2, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
        p.fill(105, 1, 244, 119, 10, 258, state(Blocks.AIR));
        archwayZ(p, 112, 0, 250, 6, 9, 2, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
        p.fill(106, 1, 230, 118, 8, 238, state(Blocks.AIR));
        p.fill(94, 1, 263, 106, 8, 272, state(Blocks.AIR));
        archwayZ(p, 112, 0, 234, 5, 7, 2, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
        archwayZ(p, 100, 0, 268, 5, 7, 2, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
    }

    private static void buildOlmCavern(ArenaPlacer p) {
        vaultedRoom(p, 100, 0, 205, 60, 42, 16, 8, state(Blocks.POLISHED_DEEPSLATE), state(Blocks.COPPER_BLOCK), state(Blocks.DEEPSLATE_BRICKS), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        // Hollows the upper part of the vaulted room from Y 15 to 31.
        p.fill(41, 15, 164, 159, 31, 246, state(Blocks.AIR));
        ellipseFloorAt(p, 100, 1, 205, 38, 25, state(Blocks.DARK_PRISMARINE), state(Blocks.PRISMARINE));
        // The smaller ellipse is drawn after the larger one so it overwrites the centre.
        ellipseFloorAt(p, 100, 1, 205, 22, 14, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
        for (int[] point : new int[][]{{70,190},{130,190},{62,220},{130,220}}) {
            p.fill(point[0] - 2, 1, point[1] - 2, point[0] + 2, 8, point[1] + 2, state(Blocks.TUFF_BRICKS));
            p.set(point[0], 9, point[1], state(Blocks.COPPER_BLOCK));
        }
        // Air clears start at Y 2, so the Y 1 floor laid above stays.
        p.fill(97, 2, 226, 103, 10, 237, state(Blocks.AIR));
        clearCoxOlmHandSpace(p);
        p.fill(118, 2, 224, 130, 8, 234, state(Blocks.AIR));
        for (int x : new int[]{50,150}) {
            p.fill(x - 2, 1, 180, x + 2, 16, 184, state(Blocks.COPPER_BLOCK));
            p.fill(x - 2, 1, 226, x + 2, 16, 230, state(Blocks.COPPER_BLOCK));
        }
    }

    private static void clearCoxOlmHandSpace(ArenaPlacer p) {
        p.fill(66, 2, 216, 86, 11, 240, state(Blocks.AIR));
        // Re-places the pillar at (62, 220), which the pillar loop also builds; the hand-space
        // clear starts at X 66 and does not reach it.
        p.fill(60, 1, 218, 64, 8, 222, state(Blocks.TUFF_BRICKS));
        p.set(62, 9, 220, state(Blocks.COPPER_BLOCK));
    }

    private static void markOlmEncounterPart(OsrsNpcEntity entity, boolean rewardHead) {
        // A null entity is skipped, so a failed spawn does not stop the build.
        if (entity != null) GreatOlmEncounter.markPart(entity, rewardHead);
    }

    private static void buildAncientChestRoom(ArenaPlacer p) {
        vaultedRoom(p, 100, 0, 270, 18, 14, 9, 4, state(Blocks.POLISHED_TUFF), state(Blocks.GOLD_BLOCK), state(Blocks.TUFF_BRICKS), state(Blocks.CHISELED_TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        p.fill(91, 1, 266, 109, 1, 274, state(Blocks.GOLD_BLOCK));
        p.fill(96, 1, 278, 104, 7, 282, state(Blocks.AMETHYST_BLOCK));
        // The two barrels sit 12 blocks either side of the room centre at X 100, on the gold
        // floor.
        placeRaidBarrel(p, 88, 1, 270, Direction.SOUTH, RAW_FISH_RARE_LOOT);
        placeRaidBarrel(p, 112, 1, 270, Direction.SOUTH, COOKED_FISH_RARE_LOOT);
    }

    private static void buildCoxFillerGalleries(ArenaPlacer p) {
        buildXericSideRoom(p, -90, 30, -42, CoxFillerType.LIBRARY);
        buildXericSideRoom(p, 30, 30, -42, CoxFillerType.FORGE);
        buildXericSideRoom(p, 90, 30, -42, CoxFillerType.CRYSTAL_SHRINE);
        // Each corridor starts where its room's entrance ends: a room at Z -42 opens at Z -32 (z +
        // 10), and one at Z 52 opens at Z 62. Corridor Y matches the room Y.
        corridorZ(p, -90, -32, -14, 30, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        corridorZ(p, 30, -32, -14, 30, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        corridorZ(p, 90, -32, -18, 30, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));

        buildXericSideRoom(p, -90, 12, 52, CoxFillerType.DINING_HALL);
        buildXericSideRoom(p, 30, 12, 52, CoxFillerType.MAP_CHAMBER);
        buildXericSideRoom(p, 90, 12, 52, CoxFillerType.MEMORIAL);
        corridorZ(p, -90, 62, 80, 12, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        corridorZ(p, 30, 62, 82, 12, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        corridorZ(p, 90, 62, 80, 12, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
    }

    private static void buildXericSideRoom(ArenaPlacer p, int x, int y, int z, CoxFillerType type) {
        // The sizes 14, 10, 9 are repeated in addRoomLanterns, and the 10 sets the z + 10
        // entrance. Change them together.
        flatRoom(p, x, y, z, 14, 10, 9, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK), state(Blocks.TUFF_BRICKS), state(Blocks.CHISELED_TUFF_BRICKS));
        openRoomEntranceZ(p, x, y, z + 10, 6, state(Blocks.COPPER_BLOCK));
        switch (type) {
            case LIBRARY -> {
                p.fill(x - 11, y + 1, z - 7, x - 8, y + 6, z + 7, state(Blocks.BOOKSHELF));
                p.fill(x + 8, y + 1, z - 7, x + 11, y + 6, z + 7, state(Blocks.CHISELED_BOOKSHELF));
                p.set(x - 3, y + 1, z, state(Blocks.LECTERN));
                p.set(x + 3, y + 1, z, state(Blocks.LECTERN));
            }
            case FORGE -> {
                p.fill(x - 10, y + 1, z - 6, x - 6, y + 3, z + 6, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
                for (int dz : new int[]{-4,0,4}) p.set(x - 6, y + 1, z + dz, state(Blocks.BLAST_FURNACE));
                p.fill(x + 6, y + 1, z - 6, x + 10, y + 2, z + 6, state(Blocks.CUT_COPPER));
                p.fill(x - 3, y + 1, z - 3, x + 3, y + 1, z + 3, state(Blocks.MAGMA_BLOCK));
                p.set(x, y + 2, z, state(Blocks.ANVIL));
            }
            case CRYSTAL_SHRINE -> {
                // The ellipse floor is at Y + 1, so the obelisk and lanterns start at Y + 2 on top
                // of it.
                ellipseFloorAt(p, x, y + 1, z, 9, 6, state(Blocks.CALCITE), state(Blocks.AMETHYST_BLOCK));
                obelisk(p, x, y + 2, z, 7, state(Blocks.AMETHYST_BLOCK), state(Blocks.COPPER_BLOCK));
                p.set(x - 8, y + 2, z, state(Blocks.SOUL_LANTERN));
                p.set(x + 8, y + 2, z, state(Blocks.SOUL_LANTERN));
            }
            case DINING_HALL -> {
                for (int dz : new int[]{-5,5}) {
                    p.fill(x - 9, y + 1, z + dz - 1, x + 9, y + 1, z + dz + 1, state(Blocks.DARK_OAK_PLANKS));
                    p.set(x - 7, y + 2, z + dz, state(Blocks.CAKE));
                    p.set(x + 7, y + 2, z + dz, state(Blocks.MELON));
                }
            }
            case MAP_CHAMBER -> {
                // Same layering: checker floor at Y + 1, fittings from Y + 2.
                checkerFloor(p, x, y + 1, z, 10, 7, state(Blocks.BLUE_TERRACOTTA), state(Blocks.GREEN_TERRACOTTA), 3);
                p.set(x - 6, y + 2, z, state(Blocks.LECTERN));
                p.set(x + 6, y + 2, z, state(Blocks.CARTOGRAPHY_TABLE));
                p.fill(x - 1, y + 2, z - 1, x + 1, y + 5, z + 1, state(Blocks.SEA_LANTERN));
            }
            case MEMORIAL -> {
                for (int dx : new int[]{-8,0,8}) {
                    p.fill(x + dx - 2, y + 1, z - 2, x + dx + 2, y + 5, z + 2, state(Blocks.BONE_BLOCK));
                    p.set(x + dx, y + 6, z, state(Blocks.SOUL_LANTERN));
                }
            }
            default -> {}
        }
        addRoomLanterns(p, x, y, z, 14, 10, 9, false);
    }

    private static void buildTobCastleShell(ArenaPlacer p) {
        BlockState wall = state(Blocks.DEEPSLATE_TILES);
        BlockState trim = state(Blocks.RED_NETHER_BRICKS);
        // Four perimeter walls, 6 blocks thick and rising to Y 34, enclose X -165 to 165 and Z
        // -285 to 285.
        p.fill(-165,0,-285,-160,34,285, wall); p.fill(160,0,-285,165,34,285, wall); p.fill(-165,0,-285,165,34,-280, wall); p.fill(-165,0,280,165,34,285, wall);
        // Battlement blocks every 18 blocks along the wall tops, from Y 35 to 40.
        for (int z = -270; z <= 270; z += 18) { p.fill(-166, 35, z - 3, -158, 40, z + 3, trim); p.fill(158, 35, z - 3, 166, 40, z + 3, trim); }
        for (int x = -150; x <= 150; x += 18) { p.fill(x - 3, 35, -286, x + 3, 40, -278, trim); p.fill(x - 3, 35, 278, x + 3, 40, 286, trim); }
        for (int x : new int[]{-150,150}) for (int z : new int[]{-270,270}) cylinderTower(p, x, 0, z, 15, 54, wall, trim);
        // The 5 by 3 pillar grid reaches Y 52 and lies inside the slab placed next (X -82 to 82, Z
        // -272 to -148). The outermost pillar edge is at X 69 and Z -255.
        for (int x : new int[]{-66,-33,0,33,66}) for (int z : new int[]{-252,-210,-168}) { p.fill(x - 3, 0, z - 3, x + 3, 52, z + 3, state(Blocks.POLISHED_BLACKSTONE_BRICKS)); p.fill(x - 5, 0, z - 5, x + 5, 3, z + 5, trim); }
        p.fill(-82,48,-272,82,52,-148, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
    }

    private static void buildTobCastleCourtyard(ArenaPlacer p) {
        BlockState path = state(Blocks.POLISHED_BLACKSTONE);
        BlockState trim = state(Blocks.RED_NETHER_BRICKS);
        // The outer ring runs at X and Z ±145 and ±262. The inner ring runs at X ±118 and Z ±128.
        corridorX(p, -145, 145, 0, -262, 7, 9, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorX(p, -145, 145, 0, 262, 7, 9, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorZ(p, -145, -262, 262, 0, 7, 9, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorZ(p, 145, -262, 262, 0, 7, 9, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorX(p, -145, 145, 0, 128, 5, 8, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorX(p, -145, 145, 0, -128, 5, 8, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorZ(p, -118, -248, 248, 0, 5, 8, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorZ(p, 118, -248, 248, 0, 5, 8, path, state(Blocks.DEEPSLATE_TILES), trim);
        for (int z : new int[]{-220,-110,110,220}) { buildTobGarden(p, -88, z, state(Blocks.RED_NETHER_BRICKS)); buildTobGarden(p, 88, z, state(Blocks.GILDED_BLACKSTONE)); }
        buildTobSlayerMasterHouse(p, 0, 0);
        buildTobBar(p, -118, -190); buildTobBar(p, 118, 190);
        buildTobChurch(p, -118, -20); buildTobChurch(p, 118, 20);
        buildTobSmithy(p, 0, 116);
        buildTobLibrary(p, -96, 170); buildTobLibrary(p, 96, -170);
        buildTobDeadForest(p);
        buildTobGroundLights(p);
        buildTobOutskirtsRoutes(p);
        buildTobOutskirtsLoot(p);
        // Windows replace wall blocks, so this must run after the castle shell walls exist.
        addCastleWindows(p);
    }

    private static void buildTobGarden(ArenaPlacer p, int x, int z, BlockState accent) {
        // A 33 by 21 moss bed at Y 0 with a one-block leaf hedge on its outline at Y 1.
        p.fill(x - 16, 0, z - 10, x + 16, 0, z + 10, state(Blocks.MOSS_BLOCK));
        p.fill(x - 16, 1, z - 10, x + 16, 1, z - 10, state(Blocks.AZALEA_LEAVES));
        p.fill(x - 16, 1, z + 10, x + 16, 1, z + 10, state(Blocks.AZALEA_LEAVES));
        p.fill(x - 16, 1, z - 10, x - 16, 1, z + 10, state(Blocks.AZALEA_LEAVES));
        p.fill(x + 16, 1, z - 10, x + 16, 1, z + 10, state(Blocks.AZALEA_LEAVES));
        p.fill(x - 2, 1, z - 8, x + 2, 1, z + 8, state(Blocks.POLISHED_BLACKSTONE));
        for (int dx : new int[]{-10, 10}) for (int dz : new int[]{-6, 6}) { p.fill(x + dx - 1, 1, z + dz - 1, x + dx + 1, 3, z + dz + 1, accent); p.set(x + dx, 4, z + dz, state(Blocks.LANTERN)); }
    }

    private static void addCastleWindows(ArenaPlacer p) {
        BlockState glass = state(Blocks.RED_STAINED_GLASS);
        // Each pane spans X -166 to -160 (or 160 to 166), cutting through the whole 6-block wall
        // at Y 9 to 13, every 32 blocks.
        for (int z = -240; z <= 240; z += 32) { p.fill(-166, 9, z - 2, -160, 13, z + 2, glass); p.fill(160, 9, z - 2, 166, 13, z + 2, glass); }
        for (int x = -128; x <= 128; x += 32) { p.fill(x - 2, 9, -286, x + 2, 13, -280, glass); p.fill(x - 2, 9, 280, x + 2, 13, 286, glass); }
    }

    private static void buildTobSlayerMasterHouse(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 22, 16, 10, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.RED_NETHER_BRICKS), state(Blocks.DEEPSLATE_TILES), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
        // z + 16 matches the 16 passed to flatRoom, so the opening sits on that wall.
        openRoomEntranceZ(p, x, 0, z + 16, 5, state(Blocks.RED_NETHER_BRICKS));
        p.fill(x - 14, 1, z - 8, x - 8, 3, z - 2, state(Blocks.BOOKSHELF));
        p.fill(x + 8, 1, z - 8, x + 14, 3, z - 2, state(Blocks.BOOKSHELF));
        p.fill(x - 10, 1, z + 6, x + 10, 1, z + 8, state(Blocks.RED_CARPET));
        p.set(x, 2, z, state(Blocks.LECTERN));
    }

}
