package com.alsavia.anotherscape.arena;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public final class OsrsRaidSchematicBuilder {

    private static void buildToaChurch(ArenaPlacer p, int cx, int by, int cz) {
        flatRoom(p, cx, by, cz, 11, 8, 9, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK), state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
        carveDoorTowardCenter(p, cx, by, cz, 11, 8, 4, state(Blocks.GOLD_BLOCK));
        // Each pew is two blocks deep (z to z + 1), and the gap from x -2 to 2 is left as the
        // aisle.
        for (int z : new int[]{-4, 0, 4}) {
            p.fill(cx - 8, by + 1, cz + z, cx - 3, by + 1, cz + z + 1, state(Blocks.ACACIA_PLANKS));
            p.fill(cx + 3, by + 1, cz + z, cx + 8, by + 1, cz + z + 1, state(Blocks.ACACIA_PLANKS));
        }
        p.fill(cx - 2, by + 1, cz - 6, cx + 2, by + 4, cz - 4, state(Blocks.CHISELED_SANDSTONE));
        // The bell sits on top of the altar, whose top is at by + 4.
        p.set(cx, by + 5, cz - 4, state(Blocks.BELL));
        p.fill(cx - 8, by + 4, cz - 1, cx - 6, by + 7, cz + 2, state(Blocks.BLUE_STAINED_GLASS));
        p.fill(cx + 6, by + 4, cz - 1, cx + 8, by + 7, cz + 2, state(Blocks.BLUE_STAINED_GLASS));
        addRoomLanterns(p, cx, by, cz, 11, 8, 9, false);
    }

    private static void buildToaSmithy(ArenaPlacer p, int cx, int by, int cz) {
        flatRoom(p, cx, by, cz, 11, 8, 8, state(Blocks.CUT_SANDSTONE), state(Blocks.GOLD_BLOCK), state(Blocks.CHISELED_SANDSTONE), state(Blocks.ORANGE_TERRACOTTA));
        carveDoorTowardCenter(p, cx, by, cz, 11, 8, 4, state(Blocks.GOLD_BLOCK));
        for (int x : new int[]{-7, -2, 3, 8}) {
            p.set(cx + x, by + 1, cz - 4, state(Blocks.FURNACE));
        }
        p.set(cx - 5, by + 1, cz + 4, state(Blocks.ANVIL));
        p.set(cx, by + 1, cz + 4, state(Blocks.SMITHING_TABLE));
        p.set(cx + 5, by + 1, cz + 4, state(Blocks.GRINDSTONE));
        p.fill(cx - 8, by + 1, cz + 1, cx + 8, by + 2, cz + 2, state(Blocks.IRON_BLOCK));
        addRoomLanterns(p, cx, by, cz, 11, 8, 8, false);
    }

    private static void buildToaLibrary(ArenaPlacer p, int cx, int by, int cz) {
        flatRoom(p, cx, by, cz, 11, 8, 8, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK), state(Blocks.CUT_SANDSTONE), state(Blocks.BLUE_TERRACOTTA));
        carveDoorTowardCenter(p, cx, by, cz, 11, 8, 4, state(Blocks.GOLD_BLOCK));
        p.fill(cx - 8, by + 1, cz - 6, cx - 6, by + 6, cz + 5, state(Blocks.BOOKSHELF));
        p.fill(cx + 6, by + 1, cz - 6, cx + 8, by + 6, cz + 5, state(Blocks.CHISELED_BOOKSHELF));
        p.set(cx - 3, by + 1, cz, state(Blocks.LECTERN));
        p.set(cx + 3, by + 1, cz, state(Blocks.LECTERN));
        addRoomLanterns(p, cx, by, cz, 11, 8, 8, false);
    }

    private static void buildToaFarm(ArenaPlacer p, int cx, int by, int cz, String kind) {
        p.fill(cx - 11, by - 1, cz - 8, cx + 11, by - 1, cz + 8, state(Blocks.SMOOTH_SANDSTONE));
        p.fill(cx - 11, by, cz - 8, cx + 11, by, cz + 8, state(Blocks.SAND));
        p.fill(cx - 11, by + 1, cz - 8, cx + 11, by + 1, cz - 8, state(Blocks.OAK_FENCE));
        p.fill(cx - 11, by + 1, cz + 8, cx + 11, by + 1, cz + 8, state(Blocks.OAK_FENCE));
        p.fill(cx - 11, by + 1, cz - 8, cx - 11, by + 1, cz + 8, state(Blocks.OAK_FENCE));
        p.fill(cx + 11, by + 1, cz - 8, cx + 11, by + 1, cz + 8, state(Blocks.OAK_FENCE));
        p.fill(cx - 5, by + 1, cz - 3, cx + 5, by + 3, cz + 3, state(Blocks.HAY_BLOCK));
        p.fill(cx - 8, by, cz - 6, cx - 5, by, cz - 4, state(Blocks.WATER));
        p.set(cx, by + 1, cz + 5, state(Blocks.COMPOSTER));
        // The gate sits inside the hay stack and replaces one hay block. The lantern rests on top
        // of the stack.
        p.set(cx, by + 1, cz, state(Blocks.OAK_FENCE_GATE));
        p.set(cx, by + 4, cz, state(Blocks.LANTERN));
    }

    private static void buildToaCropField(ArenaPlacer p, int cx, int by, int cz) {
        p.fill(cx - 15, by - 1, cz - 10, cx + 15, by - 1, cz + 10, state(Blocks.SMOOTH_SANDSTONE));
        p.fill(cx - 15, by, cz - 10, cx + 15, by, cz + 10, state(Blocks.FARMLAND));
        for (int x : new int[]{-8, 0, 8}) {
            p.fill(cx + x, by, cz - 9, cx + x, by, cz + 9, state(Blocks.WATER));
        }
        for (int x = -14; x <= 14; x += 2) {
            // Wheat columns step by two from -14, so they land on the water columns. Skipping
            // those keeps crops off the water.
            if (x == -8 || x == 0 || x == 8) {
                continue;
            }
            for (int z = -9; z <= 9; z += 2) {
                p.set(cx + x, by + 1, cz + z, state(Blocks.WHEAT));
            }
        }
        // The fence ring sits one block outside the farmland on every side, with its gate at the
        // middle of the low-z edge.
        p.fill(cx - 16, by + 1, cz - 11, cx + 16, by + 1, cz - 11, state(Blocks.OAK_FENCE));
        p.fill(cx - 16, by + 1, cz + 11, cx + 16, by + 1, cz + 11, state(Blocks.OAK_FENCE));
        p.fill(cx - 16, by + 1, cz - 11, cx - 16, by + 1, cz + 11, state(Blocks.OAK_FENCE));
        p.fill(cx + 16, by + 1, cz - 11, cx + 16, by + 1, cz + 11, state(Blocks.OAK_FENCE));
        p.set(cx, by + 1, cz - 11, state(Blocks.OAK_FENCE_GATE));
    }

    private static void buildToaDeadTree(ArenaPlacer p, int cx, int by, int cz) {
        p.fill(cx, by + 1, cz, cx, by + 6, cz, state(Blocks.DARK_OAK_LOG));
        // The branches cross at different heights, along x at by + 4 and along z at by + 5, so
        // they meet only in the trunk.
        p.fill(cx - 3, by + 4, cz, cx + 3, by + 4, cz, state(Blocks.DARK_OAK_LOG));
        p.fill(cx, by + 5, cz - 3, cx, by + 5, cz + 3, state(Blocks.DARK_OAK_LOG));
        p.set(cx - 4, by + 1, cz + 2, state(Blocks.DEAD_BUSH));
        p.set(cx + 4, by + 1, cz - 2, state(Blocks.DEAD_BUSH));
    }

    private static void buildKephriBazaarDistrict(ArenaPlacer p) {
        buildToaPathX(p, -66, -48, 40, 0, 4, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathX(p, 48, 66, 40, 0, 4, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        for (int x : new int[]{-76, 76}) {
            buildToaPathZ(p, x, -48, 48, 40, 3, state(Blocks.ORANGE_TERRACOTTA), state(Blocks.GOLD_BLOCK));
            buildToaShop(p, x, 40, -61, 9, 7, state(Blocks.RED_TERRACOTTA));
            buildToaShop(p, x, 40, 61, 9, 7, state(Blocks.ORANGE_TERRACOTTA));
            // Pushes the outer shops 19 further out on each side, to x -95 and 95.
            buildToaShop(p, x + (x < 0 ? -19 : 19), 40, -30, 8, 6, state(Blocks.YELLOW_TERRACOTTA));
            buildToaShop(p, x + (x < 0 ? -19 : 19), 40, 30, 8, 6, state(Blocks.RED_TERRACOTTA));
        }
        buildToaPathZ(p, 0, 34, 63, 40, 3, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        ellipseFloorAt(p, 0, 40, 72, 10, 8, state(Blocks.CUT_SANDSTONE), state(Blocks.GOLD_BLOCK));
        // Water goes one block above the floor ellipse, with the same center and size, to form a
        // pool. The obelisk starts one block higher still.
        ellipseFloorAt(p, 0, 41, 72, 10, 8, state(Blocks.WATER), state(Blocks.GOLD_BLOCK));
        obelisk(p, 0, 42, 72, 9, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        for (int x : new int[]{-12, 12}) {
            lanternPost(p, x, 41, 72, state(Blocks.CHISELED_SANDSTONE), false);
        }
    }

    private static void buildAkkhaResidenceDistrict(ArenaPlacer p) {
        for (int x : new int[]{-62, 62}) {
            buildToaPathX(p, x < 0 ? -53 : 40, x < 0 ? -40 : 53, 60, 0, 4, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
            buildToaShrine(p, x, 60, 0);
            buildToaPathZ(p, x, -42, -15, 60, 2, state(Blocks.BLUE_GLAZED_TERRACOTTA), state(Blocks.GOLD_BLOCK));
            buildToaPathZ(p, x, 15, 42, 60, 2, state(Blocks.YELLOW_GLAZED_TERRACOTTA), state(Blocks.GOLD_BLOCK));
            buildToaHouse(p, x, 60, -51, 8, 7, state(Blocks.BLUE_TERRACOTTA));
            buildToaHouse(p, x, 60, 51, 8, 7, state(Blocks.YELLOW_TERRACOTTA));
        }
    }

    private static void buildToaShrine(ArenaPlacer p, int cx, int by, int cz) {
        flatRoom(p, cx, by, cz, 7, 10, 8, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK), state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
        carveDoorTowardCenter(p, cx, by, cz, 7, 10, 5, state(Blocks.GOLD_BLOCK));
        checkerFloor(p, cx, by + 1, cz, 5, 8, state(Blocks.BLUE_GLAZED_TERRACOTTA), state(Blocks.YELLOW_GLAZED_TERRACOTTA), 3);
        // The obelisk is offset 5 toward positive z in the negative-x shrine and toward negative z
        // in the other, so the two shrines mirror each other.
        obelisk(p, cx, by + 2, cz + (cx < 0 ? 5 : -5), 7, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        addRoomLanterns(p, cx, by, cz, 7, 10, 8, false);
    }

    private static void buildBabaVillageDistrict(ArenaPlacer p) {
        for (int x : new int[]{-43, 43}) {
            for (int z : new int[]{-40, 40}) {
                buildToaHouse(p, x, 80, z, 6, 5, state(Blocks.GREEN_TERRACOTTA));
                // Both ternaries keep the lower bound first: x = -43 gives -37 to -32, and x = 43
                // gives 32 to 37. The z path below follows the same pattern.
                buildToaPathX(p, x < 0 ? x + 6 : 32, x < 0 ? -32 : x - 6, 80, z < 0 ? -30 : 30, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
                buildToaPathZ(p, x, z < 0 ? z + 5 : 26, z < 0 ? -26 : z - 5, 80, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
            }
        }
        buildToaPavilion(p, 0, 80, 43, 9, 7, state(Blocks.ACACIA_PLANKS), false);
        buildToaPavilion(p, 0, 80, -43, 9, 7, state(Blocks.ACACIA_PLANKS), false);
        for (int[] tree : new int[][]{{-18, -43}, {18, -43}, {-18, 43}, {18, 43}}) {
            buildToaPalm(p, tree[0], 81, tree[1]);
        }
    }

    private static void buildToaAdditionalHouses(ArenaPlacer p) {
        // Each entry is {y, x, z}.
        int[][] houses = {
                {20, -70, -32}, {20, -70, 32}, {20, 70, -32}, {20, 70, 32},
                {20, -32, -52}, {20, 32, -52}, {20, -32, 52}, {20, 32, 52},
                {40, -52, -76}, {40, 52, -76}, {40, -52, 76}, {40, 52, 76},
                {40, -92, 0}, {40, 92, 0}, {40, 0, -78},
                {60, -49, -26}, {60, -49, 26},
                {60, 49, -26}, {60, 49, 26},
                {60, -20, -46}, {60, 20, 46},
                {80, -43, -16}, {80, -43, 16},
                {80, 43, -16}, {80, 43, 16}
        };
        for (int[] house : houses) {
            // Index 1 feeds x and index 0 feeds y, following the {y, x, z} layout rather than the
            // argument order.
            buildToaHouse(p, house[1], house[0], house[2], 6, 5, state(Blocks.GREEN_TERRACOTTA));
        }
    }

    private static void buildToaBundledTownDistricts(ArenaPlacer p) {
        TownSchematicTemplate.paste(p, "park_1", 0, 0, 110, Rotation.NONE);

        TownSchematicTemplate.paste(p, "bar", -112, 20, 48, Rotation.CLOCKWISE_90);
        TownSchematicTemplate.paste(p, "big_house_1", 112, 20, 48, Rotation.COUNTERCLOCKWISE_90);

        // The four pastes at y 40 share centers with the bazaar shops. stable_2 and town_square
        // share centers with Baba village houses at y 80. The order in which these builders run
        // therefore decides which blocks remain.
        TownSchematicTemplate.paste(p, "big_house_2", -76, 40, -61, Rotation.CLOCKWISE_180);

        TownSchematicTemplate.paste(p, "home_1", 76, 40, -61, Rotation.NONE);

        TownSchematicTemplate.paste(p, "home_2", -76, 40, 61, Rotation.CLOCKWISE_180);

        TownSchematicTemplate.paste(p, "church_1", 76, 40, 61, Rotation.NONE);

        TownSchematicTemplate.paste(p, "home_3", -68, 60, -53, Rotation.CLOCKWISE_90);
        TownSchematicTemplate.paste(p, "stable_1", 68, 60, -53, Rotation.COUNTERCLOCKWISE_90);

        TownSchematicTemplate.paste(p, "portal_monument_1", 0, 60, 51, Rotation.NONE);

        TownSchematicTemplate.paste(p, "stable_2", -43, 80, 40, Rotation.CLOCKWISE_180);

        TownSchematicTemplate.paste(p, "town_square", 43, 80, 40, Rotation.NONE);
    }

    private static void buildToaVanillaVillageHouses(ArenaPlacer p) {
        // Each entry is {x, y, z, halfX, halfZ}.
        int[][] houses = {
                {-82, 20, 102, 7, 5},
                {82, 20, -102, 7, 5},
                {-70, 40, 0, 6, 5},
                {70, 40, 0, 6, 5},
                {-55, 60, 48, 5, 4},
                {55, 60, 48, 5, 4},
                {0, 80, -43, 5, 4}
        };
        // The last entry shares its center with a Baba village pavilion.
        for (int[] house : houses) {
            buildToaVanillaHouse(p, house[0], house[1], house[2], house[3], house[4]);
        }
    }

    private static void buildToaVanillaHouse(ArenaPlacer p, int cx, int by, int cz, int halfX, int halfZ) {
        borderedFloor(p, cx, by, cz, halfX, halfZ, state(Blocks.COBBLESTONE), state(Blocks.MOSSY_COBBLESTONE));
        p.fill(cx - halfX, by + 1, cz - halfZ, cx + halfX, by + 5, cz + halfZ, state(Blocks.OAK_PLANKS));
        // The walls come from filling a solid box and then hollowing it, so anything inside the
        // house must be placed after this line.
        p.fill(cx - halfX + 1, by + 1, cz - halfZ + 1, cx + halfX - 1, by + 5, cz + halfZ - 1, state(Blocks.AIR));
        for (int x : new int[]{-halfX, halfX}) {
            for (int z : new int[]{-halfZ, halfZ}) {
                // Posts reach by + 6, one above the wall top, so they meet the first roof layer.
                p.fill(cx + x, by + 1, cz + z, cx + x, by + 6, cz + z, state(Blocks.OAK_LOG));
            }
        }
        // Opens a three-wide, three-high doorway in the low-z wall.
        p.fill(cx - 1, by + 1, cz - halfZ, cx + 1, by + 3, cz - halfZ, state(Blocks.AIR));
        p.fill(cx - halfX, by + 2, cz - 1, cx - halfX, by + 3, cz + 1, state(Blocks.GLASS_PANE));
        p.fill(cx + halfX, by + 2, cz - 1, cx + halfX, by + 3, cz + 1, state(Blocks.GLASS_PANE));
        p.fill(cx - 2, by + 2, cz + halfZ, cx + 2, by + 3, cz + halfZ, state(Blocks.GLASS_PANE));
        for (int i = 0; i <= halfX + 1; i++) {
            int x0 = cx - halfX - 1 + i;
            int x1 = cx + halfX + 1 - i;
            int roofY = by + 6 + i;
            // Each layer steps one block in from both ends and one block up. The ends meet at cx
            // when i reaches halfX + 1, so x0 > x1 never occurs within the loop bound. The roofY
            // limit caps the roof at ten layers, which cuts it short only when halfX is 9 or more.
            // For halfX 7 the ridge is a single row at by + 14.
            if (x0 > x1 || roofY >= by + 16) {
                break;
            }
            // The roof overhangs one block past the walls on every side.
            p.fill(x0, roofY, cz - halfZ - 1, x1, roofY, cz + halfZ + 1, state(Blocks.OAK_PLANKS));
        }
        p.fill(cx - halfX + 2, by + 1, cz - halfZ + 2, cx - halfX + 4, by + 1, cz - halfZ + 3, state(Blocks.YELLOW_CARPET));
        p.set(cx + halfX - 2, by + 1, cz + halfZ - 2, state(Blocks.CRAFTING_TABLE));
        p.set(cx, by + 2, cz + halfZ - 1, state(Blocks.LANTERN));
    }

    private static void buildToaExteriorSettlementStairs(ArenaPlacer p) {
        // Each entry is {baseY, outerRadius, innerRadius}.
        int[][] landings = {{0, 140, 118}, {20, 127, 105}, {40, 105, 83}, {60, 83, 61}, {80, 60, 38}};
        for (int[] landing : landings) {
            int baseY = landing[0];
            int outerRadius = landing[1];
            int innerRadius = landing[2];
            // Positive sides start two in from the outer radius and walk inward with direction -1.
            // Negative sides mirror this with +1. For {0, 140, 118} the positive-x run goes from x
            // 138 to 118.
            buildToaExteriorStairX(p, baseY, outerRadius - 2, innerRadius, 0, -1);
            buildToaExteriorStairX(p, baseY, -outerRadius + 2, -innerRadius, 0, 1);
            buildToaExteriorStairZ(p, baseY, outerRadius - 2, innerRadius, 0, -1);
            buildToaExteriorStairZ(p, baseY, -outerRadius + 2, -innerRadius, 0, 1);
        }
    }

    private static void buildToaExteriorStairX(ArenaPlacer p, int baseY, int startX, int endX, int z, int direction) {
        // The run always walks steps + 1 columns from startX toward endX. Only the distance is
        // taken from the two ends, so direction must already point from start to end.
        int steps = Math.abs(endX - startX);
        for (int i = 0; i <= steps; i++) {
            int x = startX + direction * i;
            // Each column rises one block, capped at 20 above baseY. With the landing table every
            // run is 20 long (for example 138 down to 118), so the last column sits exactly 20 up,
            // which is the gap between landing levels.
            int topY = baseY + Math.min(20, i);
            p.fill(x, baseY + 1, z - 2, x, topY, z + 2, state(Blocks.CUT_SANDSTONE));
            // Clears four blocks of headroom above the tread and leaves the layer at topY + 1 to
            // the tread itself.
            p.fill(x, topY + 2, z - 2, x, topY + 5, z + 2, state(Blocks.AIR));
            // Only the middle strip of the five-wide run gets the smooth tread.
            p.set(x, topY + 1, z, state(Blocks.SMOOTH_SANDSTONE));
        }
    }

    private static void buildToaExteriorStairZ(ArenaPlacer p, int baseY, int startZ, int endZ, int x, int direction) {
        // Same rule as the X run: direction must point from startZ to endZ, and the rise is one
        // block per step up to 20.
        int steps = Math.abs(endZ - startZ);
        for (int i = 0; i <= steps; i++) {
            int z = startZ + direction * i;
            int topY = baseY + Math.min(20, i);
            p.fill(x - 2, baseY + 1, z, x + 2, topY, z, state(Blocks.CUT_SANDSTONE));
            p.fill(x - 2, topY + 2, z, x + 2, topY + 5, z, state(Blocks.AIR));
            p.set(x, topY + 1, z, state(Blocks.SMOOTH_SANDSTONE));
        }
    }

    private static void buildToaHouse(ArenaPlacer p, int cx, int by, int cz, int halfX, int halfZ, BlockState trim) {
        flatRoom(p, cx, by, cz, halfX, halfZ, 8, state(Blocks.SMOOTH_SANDSTONE), trim, state(Blocks.CUT_SANDSTONE), state(Blocks.ORANGE_TERRACOTTA));
        carveDoorTowardCenter(p, cx, by, cz, halfX, halfZ, 3, state(Blocks.GOLD_BLOCK));
        p.fill(cx - halfX + 2, by + 1, cz - halfZ + 2, cx - halfX + 5, by + 1, cz - halfZ + 4, state(Blocks.RED_CARPET));
        p.fill(cx + halfX - 5, by + 1, cz + halfZ - 4, cx + halfX - 2, by + 1, cz + halfZ - 2, state(Blocks.YELLOW_CARPET));
        // With the 6 by 5 size used here, each carpet's inner corner falls on this 3 by 3 plinth.
        // Laying the plinth after the carpets keeps it whole.
        p.fill(cx - 1, by + 1, cz - 1, cx + 1, by + 1, cz + 1, state(Blocks.CUT_SANDSTONE));
        p.set(cx, by + 2, cz, state(Blocks.FLOWER_POT));
        p.set(cx + halfX - 2, by + 1, cz - halfZ + 2, state(Blocks.CRAFTING_TABLE));
        p.fill(cx - halfX + 2, by + 1, cz + halfZ - 2, cx - halfX + 2, by + 4, cz + halfZ - 2, state(Blocks.BOOKSHELF));
        // This post stands on the last square of the yellow carpet and replaces it there.
        lanternPost(p, cx + halfX - 2, by + 1, cz + halfZ - 2, state(Blocks.CHISELED_SANDSTONE), false);
    }

    private static void buildToaShop(ArenaPlacer p, int cx, int by, int cz, int halfX, int halfZ, BlockState awning) {
        flatRoom(p, cx, by, cz, halfX, halfZ, 8, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK), state(Blocks.CUT_SANDSTONE), awning);
        carveDoorTowardCenter(p, cx, by, cz, halfX, halfZ, 5, state(Blocks.GOLD_BLOCK));
        p.fill(cx - halfX + 2, by + 1, cz + halfZ - 3, cx + halfX - 2, by + 2, cz + halfZ - 2, state(Blocks.SMOOTH_SANDSTONE));
        Block[] workstations = {Blocks.LOOM, Blocks.STONECUTTER, Blocks.SMITHING_TABLE, Blocks.CRAFTING_TABLE, Blocks.CAULDRON, Blocks.FURNACE};
        // Six stations two apart span ten blocks. With halfX of 8 or 9 the start is cx - 5, giving
        // x from cx - 5 to cx + 5. The row stays between the walls only while halfX is at least 7;
        // both callers here pass 8 or 9.
        int start = cx - Math.min(halfX - 2, workstations.length / 2 + 2);
        for (int i = 0; i < workstations.length; i++) {
            // The stations stand one row in front of the counter filled above.
            p.set(start + i * 2, by + 1, cz + halfZ - 4, state(workstations[i]));
        }
        p.fill(cx - halfX - 1, by + 5, cz - halfZ, cx + halfX + 1, by + 5, cz - halfZ, awning);
        addRoomLanterns(p, cx, by, cz, halfX, halfZ, 8, false);
    }

}
