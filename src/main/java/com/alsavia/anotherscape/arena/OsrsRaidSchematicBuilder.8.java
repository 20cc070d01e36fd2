package com.alsavia.anotherscape.arena;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public final class OsrsRaidSchematicBuilder {
    /**
     * Each key must match the path of a loot table in the anotherscape namespace. It is only
     * resolved when a container using it is filled.
     */
    private static final ResourceKey<LootTable> COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_common"));

    private static final ResourceKey<LootTable> UNCOMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_uncommon"));

    private static final ResourceKey<LootTable> RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_rare"));

    private static final ResourceKey<LootTable> EPIC_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_epic"));

    private static final ResourceKey<LootTable> RAW_FISH_COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_common"));

    private static final ResourceKey<LootTable> RAW_FISH_UNCOMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_uncommon"));

    private static final ResourceKey<LootTable> RAW_FISH_RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_rare"));

    private static final ResourceKey<LootTable> COOKED_FISH_COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_common"));

    private static final ResourceKey<LootTable> COOKED_FISH_UNCOMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_uncommon"));

    private static final ResourceKey<LootTable> COOKED_FISH_RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_rare"));

    /**
     * The undercroft floor is at y=-22, and each of its four corner rooms is reached by a stair
     * from the surface. Filler and underboss districts are built after the main corridors.
     */
    private static void buildTobDungeon(ArenaPlacer p) {
        BlockState floor = state(Blocks.DEEPSLATE_BRICKS);
        BlockState wall = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
        BlockState accent = state(Blocks.RED_NETHER_BRICKS);

        for (int x : new int[] { -92, 92 }) {
            for (int z : new int[] { -88, 88 }) {
                flatRoom(p, x, -22, z, 26, 18, 9, floor, accent, wall, state(Blocks.DEEPSLATE_TILES));
                // The stair door goes on the face away from the origin, 18 from the room centre
                // (the second size given to flatRoom). For z=88 that is 106, between the room and
                // the stair that starts at 128.
                int stairDoorZ = z > 0 ? z + 18 : z - 18;
                openRoomEntranceZ(p, x, -22, stairDoorZ, 5, accent);
                // y=-21 is one above the room floor at -22. The lantern at -20 stands on the soul
                // sand.
                p.fill(x - 12, -21, z - 5, x + 12, -21, z + 5, state(Blocks.SOUL_SAND));
                p.set(x, -20, z, state(Blocks.SOUL_LANTERN));
            }
            openStairZ(p, x, 128, 0, 88, -22, 5, state(Blocks.DEEPSLATE_BRICKS), accent);
            openStairZ(p, x, -128, 0, -88, -22, 5, state(Blocks.DEEPSLATE_BRICKS), accent);
        }

        // The corridors stop at x=±66, which is 26 (the rooms' first size) in from the room
        // centres at ±92.
        corridorX(p, -66, 66, -22, 0, 5, 8, floor, wall, accent);
        corridorZ(p, -66, -88, 88, -22, 5, 8, floor, wall, accent);
        corridorZ(p, 66, -88, 88, -22, 5, 8, floor, wall, accent);
        buildTobDungeonFiller(p);
        buildTobUnderbossDistricts(p);
    }

    private static void buildTobUnderbossDistricts(ArenaPlacer p) {
        int undercroftY = -22;
        int[] bossRows = new int[] { 230, 158, 68, 0, -92, -210 };
        BlockState floor = state(Blocks.DEEPSLATE_BRICKS);
        BlockState wall = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
        BlockState accent = state(Blocks.RED_NETHER_BRICKS);

        // The spine runs from -228 to 248, so it reaches past the outermost rows at -210 and 230.
        corridorZ(p, 0, -228, 248, undercroftY, 5, 7, floor, wall, accent);
        for (int row = 0; row < bossRows.length; row++) {
            int z = bossRows[row];
            corridorX(p, -24, 24, undercroftY, z, 5, 6, floor, wall, accent);
            for (int side : new int[] { -1, 1 }) {
                int x = side * 38;
                // Rows alternate roofs by index: even rows (230, 68, -92) get red glass and odd
                // rows get tinted glass.
                BlockState roof = row % 2 == 0 ? state(Blocks.RED_STAINED_GLASS) : state(Blocks.TINTED_GLASS);
                flatRoom(p, x, undercroftY, z, 13, 11, 9, floor, accent, wall, roof);
                // The entrance sits on the room's inner face, toward the spine at x=0. For side=1
                // the room is centred on x=38 and the entrance is at 38-13=25, just past the cross
                // corridor's end at 24.
                openRoomEntranceX(p, undercroftY, x - side * 13, z, 4, accent);
                // Shelves fill three columns on each side wall, up to five blocks high.
                p.fill(x - 9, undercroftY + 1, z - 8, x - 7, undercroftY + 5, z + 7, state(Blocks.BOOKSHELF));
                p.fill(x + 7, undercroftY + 1, z - 8, x + 9, undercroftY + 5, z + 7,
                        state(Blocks.CHISELED_BOOKSHELF));
                p.fill(x - 5, undercroftY + 1, z - 7, x - 1, undercroftY + 1, z - 5, state(Blocks.RED_CARPET));
                p.fill(x + 1, undercroftY + 1, z + 5, x + 5, undercroftY + 1, z + 7, state(Blocks.BLACK_CARPET));
                p.set(x - 4, undercroftY + 1, z + 4, state(Blocks.CRAFTING_TABLE));
                p.set(x + 4, undercroftY + 1, z - 4, state(Blocks.SMITHING_TABLE));
                p.set(x, undercroftY + 1, z, state(Blocks.LECTERN));
                addRoomLanterns(p, x, undercroftY, z, 13, 11, 9, true);
            }
        }

        // This room shares z=-92 with a boss row, and the cross corridor for that row runs through
        // it.
        flatRoom(p, 0, undercroftY, -92, 23, 19, 11, state(Blocks.AMETHYST_BLOCK), state(Blocks.EMERALD_BLOCK),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.PURPLE_STAINED_GLASS));
        // The entrances at -73 and -111 are 19 either side of -92, the room's second size. The
        // spine corridor at x=0 therefore passes through both ends. The entrances are cut after
        // the room so they are not covered again.
        openRoomEntranceZ(p, 0, undercroftY, -73, 6, state(Blocks.EMERALD_BLOCK));
        openRoomEntranceZ(p, 0, undercroftY, -111, 6, state(Blocks.EMERALD_BLOCK));
        ellipseFloorAt(p, 0, undercroftY + 1, -92, 16, 12, state(Blocks.AMETHYST_BLOCK), state(Blocks.DIAMOND_BLOCK));
        for (int[] point : new int[][] { { -16, -102 }, { 16, -102 }, { -16, -82 }, { 16, -82 } }) {
            obelisk(p, point[0], undercroftY + 1, point[1], 8, state(Blocks.GILDED_BLACKSTONE),
                    state(Blocks.SEA_LANTERN));
        }
    }

    private static void buildTobBar(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 12, 8, 8, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.RED_NETHER_BRICKS),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
        openRoomEntranceZ(p, x, 0, z + 8, 4, state(Blocks.RED_NETHER_BRICKS));
        p.fill(x - 9, 1, z - 3, x + 9, 2, z - 1, state(Blocks.DARK_OAK_PLANKS));

        for (int dx : new int[] { -7, 0, 7 }) {
            // West barrel gets raw common, centre barrel gets cooked common, east barrel gets raw
            // uncommon.
            ResourceKey<LootTable> table = dx < 0 ? RAW_FISH_COMMON_LOOT
                    : dx == 0 ? COOKED_FISH_COMMON_LOOT : RAW_FISH_UNCOMMON_LOOT;
            placeRaidBarrel(p, x + dx, 1, z + 3, Direction.NORTH, table);
            // The lantern stands on the counter, whose top is y=2, over z-3..z-1.
            p.set(x + dx, 3, z - 2, state(Blocks.LANTERN));
        }
        p.set(x, 1, z + 1, state(Blocks.CAULDRON));
        p.set(x - 4, 1, z - 5, state(Blocks.BREWING_STAND));
        addRoomLanterns(p, x, 0, z, 12, 8, 8, true);
    }

    private static void buildTobChurch(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 14, 10, 10, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.GILDED_BLACKSTONE),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        openRoomEntranceZ(p, x, 0, z + 10, 5, state(Blocks.GILDED_BLACKSTONE));
        for (int dz : new int[] { -5, 0, 5 }) {
            // Pews come in pairs of rows at z+dz and z+dz+1, leaving the aisle at x-3..x+3 clear.
            p.fill(x - 10, 1, z + dz, x - 4, 1, z + dz + 1, state(Blocks.DARK_OAK_PLANKS));
            p.fill(x + 4, 1, z + dz, x + 10, 1, z + dz + 1, state(Blocks.DARK_OAK_PLANKS));
        }
        // The altar spans y=1..3, so the bell at y=4 hangs on its top at the front row, z-5.
        p.fill(x - 2, 1, z - 8, x + 2, 3, z - 5, state(Blocks.RED_NETHER_BRICKS));
        p.set(x, 4, z - 5, state(Blocks.BELL));
        p.fill(x - 11, 4, z - 2, x - 8, 7, z + 2, state(Blocks.RED_STAINED_GLASS));
        p.fill(x + 8, 4, z - 2, x + 11, 7, z + 2, state(Blocks.RED_STAINED_GLASS));
        addRoomLanterns(p, x, 0, z, 14, 10, 10, true);
    }

    private static void buildTobSmithy(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 14, 9, 9, state(Blocks.DEEPSLATE_BRICKS), state(Blocks.RED_NETHER_BRICKS),
                state(Blocks.POLISHED_BLACKSTONE_BRICKS), state(Blocks.DEEPSLATE_TILES));
        openRoomEntranceZ(p, x, 0, z + 9, 5, state(Blocks.RED_NETHER_BRICKS));
        for (int dx : new int[] { -9, -3, 3, 9 }) {
            p.set(x + dx, 1, z - 5, state(Blocks.BLAST_FURNACE));
            p.set(x + dx, 2, z - 4, state(Blocks.CHAIN));
        }
        // The workbench top is y=2. The anvil, smithing table and grindstone sit on it at y=3.
        p.fill(x - 9, 1, z + 3, x + 9, 2, z + 5, state(Blocks.POLISHED_BLACKSTONE));
        p.set(x - 5, 3, z + 4, state(Blocks.ANVIL));
        p.set(x, 3, z + 4, state(Blocks.SMITHING_TABLE));
        p.set(x + 5, 3, z + 4, state(Blocks.GRINDSTONE));
        addRoomLanterns(p, x, 0, z, 14, 9, 9, false);
    }

    private static void buildTobLibrary(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 13, 9, 9, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.RED_NETHER_BRICKS),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
        openRoomEntranceZ(p, x, 0, z + 9, 4, state(Blocks.RED_NETHER_BRICKS));
        p.fill(x - 10, 1, z - 7, x - 7, 6, z + 6, state(Blocks.BOOKSHELF));
        p.fill(x + 7, 1, z - 7, x + 10, 6, z + 6, state(Blocks.CHISELED_BOOKSHELF));
        p.set(x - 4, 1, z, state(Blocks.LECTERN));
        p.set(x + 4, 1, z, state(Blocks.LECTERN));
        p.set(x, 1, z - 3, state(Blocks.ENCHANTING_TABLE));
        addRoomLanterns(p, x, 0, z, 13, 9, 9, false);
    }

    private static void buildTobDeadTree(ArenaPlacer p, int x, int y, int z) {
        // The trunk is 7 tall, with 7-long cross branches at y+4 along x and at y+6 along z.
        p.fill(x, y + 1, z, x, y + 7, z, state(Blocks.DARK_OAK_LOG));
        p.fill(x - 3, y + 4, z, x + 3, y + 4, z, state(Blocks.DARK_OAK_LOG));
        p.fill(x, y + 6, z - 3, x, y + 6, z + 3, state(Blocks.DARK_OAK_LOG));
        p.set(x - 4, y + 1, z + 2, state(Blocks.DEAD_BUSH));
        p.set(x + 4, y + 1, z - 2, state(Blocks.DEAD_BUSH));
        p.set(x + 2, y + 5, z + 1, state(Blocks.COBWEB));
    }

    private static void buildTobDeadForest(ArenaPlacer p) {
        int[][] trees = new int[][] {
                { -58, -178 }, { 58, -178 }, { -58, 178 }, { 58, 178 },
                { -108, -148 }, { 108, 148 }, { -46, -30 }, { 46, 30 },
                { -78, -250 }, { -78, -190 }, { -78, -145 }, { -78, -70 }, { -78, -25 }, { -78, 25 },
                { -78, 70 }, { -78, 145 }, { -78, 190 }, { -78, 250 },
                { 78, -250 }, { 78, -190 }, { 78, -145 }, { 78, -70 }, { 78, -25 }, { 78, 25 },
                { 78, 70 }, { 78, 145 }, { 78, 190 }, { 78, 250 },
                { -104, -250 }, { -104, -205 }, { -104, -145 }, { -104, -82 }, { -104, 62 }, { -104, 90 },
                { -104, 150 }, { -104, 250 }, { 104, -250 }, { 104, -205 }, { 104, -145 }, { 104, -82 }, { 104, 62 },
                { 104, 90 }, { 104, 150 }, { 104, 250 },
                { -132, -245 }, { -132, -118 }, { -132, 10 }, { -132, 160 }, { -132, 245 },
                { 132, -245 }, { 132, -118 }, { 132, 52 }, { 132, 160 }, { 132, 245 },
                { -58, -245 }, { 58, -245 }, { -58, -215 }, { 58, -215 }, { -58, -150 }, { 58, -150 },
                { -58, -110 }, { 58, -110 }, { -58, -65 }, { 58, -65 }, { -58, 65 }, { 58, 65 },
                { -58, 110 }, { 58, 110 }, { -58, 150 }, { 58, 150 }, { -58, 215 }, { 58, 215 },
                { -58, 245 }, { 58, 245 }
        };
        for (int[] tree : trees) {
            buildTobDeadTree(p, tree[0], 0, tree[1]);
        }
        for (int[] tree : new int[][] { { -86, -86 }, { 86, 86 }, { -86, 45 }, { 86, -45 }, { -88, -150 },
                { 88, 150 } }) {
            buildTobRootedDeadTree(p, tree[0], 0, tree[1]);
        }
    }

    private static void buildTobRootedDeadTree(ArenaPlacer p, int x, int y, int z) {
        // Axes are set explicitly so the logs run along each branch rather than using the default
        // vertical placement.
        BlockState vertical = state(Blocks.STRIPPED_DARK_OAK_LOG).setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState alongX = state(Blocks.DARK_OAK_LOG).setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        BlockState alongZ = state(Blocks.DARK_OAK_LOG).setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);

        // The trunk is 2x2 (x-1..x, z..z+1) and 11 tall. The canopy branch at y+12 sits directly
        // on its top.
        p.fill(x - 1, y + 1, z, x, y + 11, z + 1, vertical);
        // Each of the four roots starts one block outside the 2x2 trunk at ground level. West and
        // east roots are offset one block in z, and north and south roots one block in x.
        p.fill(x - 7, y + 1, z, x - 2, y + 1, z, alongX);
        p.fill(x + 1, y + 1, z + 1, x + 7, y + 1, z + 1, alongX);
        p.fill(x, y + 1, z - 6, x, y + 1, z - 1, alongZ);
        p.fill(x - 1, y + 1, z + 2, x - 1, y + 1, z + 7, alongZ);
        p.fill(x - 6, y + 8, z, x + 5, y + 8, z, alongX);
        p.fill(x, y + 10, z - 5, x, y + 10, z + 6, alongZ);
        p.fill(x - 4, y + 12, z + 1, x + 3, y + 12, z + 1, alongX);
        p.set(x - 6, y + 2, z + 2, state(Blocks.DEAD_BUSH));
        p.set(x + 6, y + 2, z - 2, state(Blocks.DEAD_BUSH));
        p.set(x - 4, y + 9, z + 1, state(Blocks.COBWEB));
        p.set(x + 3, y + 11, z - 1, state(Blocks.COBWEB));
    }

    private static void buildTobGroundLights(ArenaPlacer p) {
        for (int x : new int[] { -66, 66 }) {
            // With a step of 32, z runs -240, -208 ... 240, giving 16 lights on each of the x=±66
            // paths.
            for (int z = -240; z <= 240; z += 32) {
                placeTobEmitter(p, x, 0, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void buildTobOutskirtsRoutes(ArenaPlacer p) {
        BlockState floor = state(Blocks.POLISHED_DEEPSLATE);
        BlockState edge = state(Blocks.RED_NETHER_BRICKS);
        for (int z : new int[] { -245, -190, -65, 65, 190, 245 }) {
            buildTobOpenPathX(p, -140, -58, z, 3, floor, edge);
            buildTobOpenPathX(p, 58, 140, z, 3, floor, edge);
        }
        for (int x : new int[] { -66, 66 }) {
            buildTobOpenPathZ(p, x, -262, 262, 3, floor, edge);
        }
        // Junctions are carved after the paths, so their plain floor replaces the red edge rows
        // wherever the two overlap.
        carveTobCourtyardJunctions(p, floor, edge);
    }

    private static void carveTobCourtyardJunctions(ArenaPlacer p, BlockState floor, BlockState edge) {
        for (int x : new int[] { -145, 145 }) {
            // The cleared bands run the full z range at x=±145 and ±118 and the full x range at
            // z=±262 and ±128, cutting through anything already placed there up to y=7.
            p.fill(x - 6, 1, -262, x + 6, 7, 262, state(Blocks.AIR));
            p.fill(x - 6, 0, -262, x + 6, 0, 262, floor);
        }
        for (int x : new int[] { -118, 118 }) {
            p.fill(x - 4, 1, -248, x + 4, 7, 248, state(Blocks.AIR));
            p.fill(x - 4, 0, -248, x + 4, 0, 248, floor);
        }
        for (int z : new int[] { -262, 262 }) {
            p.fill(-145, 1, z - 6, 145, 7, z + 6, state(Blocks.AIR));
            p.fill(-145, 0, z - 6, 145, 0, z + 6, floor);
        }
        for (int z : new int[] { -128, 128 }) {
            p.fill(-145, 1, z - 4, 145, 7, z + 4, state(Blocks.AIR));
            p.fill(-145, 0, z - 4, 145, 0, z + 4, floor);
        }
    }

    private static void buildTobOpenPathX(ArenaPlacer p, int x1, int x2, int z, int halfWidth, BlockState floor,
            BlockState edge) {
        // Either endpoint order gives the same path.
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        // The space above is cleared to height 7 before the floor is laid. The two edge rows then
        // overwrite the floor's outer lines, so a halfWidth of 3 gives 5 floor blocks between the
        // edges.
        p.fill(minX, 1, z - halfWidth, maxX, 7, z + halfWidth, state(Blocks.AIR));
        p.fill(minX, 0, z - halfWidth, maxX, 0, z + halfWidth, floor);
        p.fill(minX, 0, z - halfWidth, maxX, 0, z - halfWidth, edge);
        p.fill(minX, 0, z + halfWidth, maxX, 0, z + halfWidth, edge);
    }

    private static void buildTobOpenPathZ(ArenaPlacer p, int x, int z1, int z2, int halfWidth, BlockState floor,
            BlockState edge) {
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        p.fill(x - halfWidth, 1, minZ, x + halfWidth, 7, maxZ, state(Blocks.AIR));
        p.fill(x - halfWidth, 0, minZ, x + halfWidth, 0, maxZ, floor);
        p.fill(x - halfWidth, 0, minZ, x - halfWidth, 0, maxZ, edge);
        p.fill(x + halfWidth, 0, minZ, x + halfWidth, 0, maxZ, edge);
    }

    private static void buildTobOutskirtsLoot(ArenaPlacer p) {
        // Rarity rises toward z=0: common at z=±235, uncommon at ±205, rare at ±95, epic at ±15.
        // Nooks on the west side always pair with raw fish and those on the east with cooked fish.
        buildTobLootNook(p, -136, 1, 235, Direction.SOUTH, COMMON_LOOT, RAW_FISH_COMMON_LOOT,
                state(Blocks.IRON_BLOCK));
        buildTobLootNook(p, 136, 1, 235, Direction.SOUTH, COMMON_LOOT, COOKED_FISH_COMMON_LOOT,
                state(Blocks.IRON_BLOCK));
        buildTobLootNook(p, -136, 1, -235, Direction.NORTH, COMMON_LOOT, RAW_FISH_COMMON_LOOT,
                state(Blocks.IRON_BLOCK));
        buildTobLootNook(p, 136, 1, -235, Direction.NORTH, COMMON_LOOT, COOKED_FISH_COMMON_LOOT,
                state(Blocks.IRON_BLOCK));
        buildTobLootNook(p, -108, 1, 205, Direction.SOUTH, UNCOMMON_LOOT, RAW_FISH_UNCOMMON_LOOT,
                state(Blocks.COPPER_BLOCK));
        buildTobLootNook(p, 108, 1, 205, Direction.SOUTH, UNCOMMON_LOOT, COOKED_FISH_UNCOMMON_LOOT,
                state(Blocks.COPPER_BLOCK));
        buildTobLootNook(p, -108, 1, -205, Direction.NORTH, UNCOMMON_LOOT, RAW_FISH_UNCOMMON_LOOT,
                state(Blocks.COPPER_BLOCK));
        buildTobLootNook(p, 108, 1, -205, Direction.NORTH, UNCOMMON_LOOT, COOKED_FISH_UNCOMMON_LOOT,
                state(Blocks.COPPER_BLOCK));
        // Rare and epic nooks are mirrored through the origin, (x,z) to (-x,-z), rather than
        // across x=0. They face toward x=0. The common and uncommon nooks face away from z=0.
        buildTobLootNook(p, -136, 1, 95, Direction.EAST, RARE_LOOT, RAW_FISH_RARE_LOOT,
                state(Blocks.DIAMOND_BLOCK));
        buildTobLootNook(p, 136, 1, -95, Direction.WEST, RARE_LOOT, COOKED_FISH_RARE_LOOT,
                state(Blocks.DIAMOND_BLOCK));
        buildTobLootNook(p, -136, 1, -15, Direction.EAST, EPIC_LOOT, RAW_FISH_RARE_LOOT,
                state(Blocks.EMERALD_BLOCK));
        buildTobLootNook(p, 136, 1, 15, Direction.WEST, EPIC_LOOT, COOKED_FISH_RARE_LOOT,
                state(Blocks.EMERALD_BLOCK));
    }

}
