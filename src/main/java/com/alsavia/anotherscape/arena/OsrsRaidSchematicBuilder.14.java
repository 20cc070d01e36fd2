package com.alsavia.anotherscape.arena;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public final class OsrsRaidSchematicBuilder {
    private static final ResourceKey<LootTable> RAW_FISH_COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_common"));
    private static final ResourceKey<LootTable> RAW_FISH_UNCOMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_uncommon"));
    private static final ResourceKey<LootTable> COOKED_FISH_COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_common"));

    // Center-column floor definition for Toa terraces.
    private enum ToaFloor {
        WARDENS(0, 72, 58),
        ZEBAK(20, 56, 38),
        KEPHRI(40, 48, 34),
        AKKHA(60, 40, 30),
        BABA(80, 32, 26);

        private final int floorY;
        private final int halfX;
        private final int halfZ;

        ToaFloor(int floorY, int halfX, int halfZ) {
            this.floorY = floorY;
            this.halfX = halfX;
            this.halfZ = halfZ;
        }
    }

    private static void buildToaGlassDomes(ArenaPlacer placer) {
        placer.ellipsoidDome(0, 100, 0, 34, 34, 18,
                state(Blocks.CHISELED_SANDSTONE), state(Blocks.LIGHT_BLUE_STAINED_GLASS));
    }

    private static void buildToaRoofAquarium(ArenaPlacer placer) {
        // The water radii (33, 33, 17) are one less than the dome in buildToaGlassDomes (34, 34,
        // 18), so the water stays inside the glass shell.
        for (int x = -33; x <= 33; x++) {
            for (int z = -33; z <= 33; z++) {
                for (int localY = 1; localY <= 17; localY++) {
                    if (insideDomeShell(x, localY, z, 33, 33, 17)) {
                        placer.set(x, 100 + localY, z, state(Blocks.WATER));
                    }
                }
            }
        }
        Block[] coralBlocks = new Block[]{
                Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK,
                Blocks.FIRE_CORAL_BLOCK, Blocks.HORN_CORAL_BLOCK
        };
        int[][] coralBeds = new int[][]{
                {-24, -7}, {-18, 15}, {-9, -20}, {-2, 19}, {8, -18},
                {15, 13}, {22, -6}, {25, 7}, {-14, 2}, {13, -1}
        };
        for (int i = 0; i < coralBeds.length; i++) {
            int[] spot = coralBeds[i];
            // Corals cycle through the five blocks by index, so beds 0 and 5 share tube coral. The
            // plant on top alternates between tube and fire coral by parity.
            Block coral = coralBlocks[i % coralBlocks.length];
            placer.fill(spot[0] - 2, 101, spot[1] - 2, spot[0] + 2, 101, spot[1] + 2, state(coral));
            placer.set(spot[0], 102, spot[1], state(i % 2 == 0 ? Blocks.TUBE_CORAL : Blocks.FIRE_CORAL));
        }
        int[][] kelpStands = new int[][]{
                {-26, 3, 5}, {-20, -16, 8}, {-11, 20, 6}, {-3, -24, 9},
                {6, 22, 7}, {14, -18, 10}, {22, 12, 6}, {26, -2, 5}
        };
        for (int[] stand : kelpStands) {
            // stand[2] is the kelp height above the y 101 floor. For example, {-26, 3, 5} gives
            // KELP_PLANT at 102 to 105 and the KELP tip at 106.
            int topY = 101 + stand[2];
            placer.fill(stand[0], 102, stand[1], stand[0], topY - 1, stand[1], state(Blocks.KELP_PLANT));
            placer.set(stand[0], topY, stand[1], state(Blocks.KELP));
        }
        for (int x = -27; x <= 27; x += 6) {
            for (int z = -27; z <= 27; z += 6) {
                // floorMod keeps the hash non-negative for negative coordinates. This
                // deterministically skips about one grid point in five. The step of 6 gives ten
                // points per axis, from -27 to 27.
                if (insideEllipse(x, z, 29, 29) && Math.floorMod(x * 17 + z * 31, 5) != 0) {
                    placer.set(x, 102, z, state(Blocks.SEAGRASS));
                }
            }
        }
        for (int[] light : new int[][]{{-20, -20}, {20, -20}, {-20, 20}, {20, 20}, {0, 0}}) {
            placer.set(light[0], 101, light[1], state(Blocks.SEA_LANTERN));
        }
        // Pillars are built last, so they overwrite any beds, kelp or seagrass at the same spots.
        addToaAquariumCoralPillars(placer);
    }

    private static void addToaAquariumCoralPillars(ArenaPlacer placer) {
        BlockState[] corals = new BlockState[]{
                state(Blocks.TUBE_CORAL_BLOCK), state(Blocks.BRAIN_CORAL_BLOCK),
                state(Blocks.BUBBLE_CORAL_BLOCK), state(Blocks.FIRE_CORAL_BLOCK),
                state(Blocks.HORN_CORAL_BLOCK)
        };
        int[][] pillars = new int[][]{
                {-22, -20, 8}, {-18, 21, 10}, {-8, -25, 7}, {4, 24, 9},
                {16, -17, 11}, {24, 4, 8}, {-28, 5, 6}, {0, -17, 12}
        };
        for (int index = 0; index < pillars.length; index++) {
            int[] pillar = pillars[index];
            BlockState coral = corals[index % corals.length];
            // Each pillar is a 3x3 column from y 101 to 101 + height. It is capped by a sea
            // lantern one block above.
            placer.fill(pillar[0] - 1, 101, pillar[1] - 1,
                    pillar[0] + 1, 101 + pillar[2], pillar[1] + 1, coral);
            placer.set(pillar[0], 102 + pillar[2], pillar[1], state(Blocks.SEA_LANTERN));
            placer.fill(pillar[0] - 2, 102, pillar[1] - 2,
                    pillar[0] + 2, 103, pillar[1] + 2, state(Blocks.SEAGRASS));
        }
    }

    /**
     * Order matters here. The air clear opens the roof. The dark prismarine ring is laid next, and
     * the water fill must come after it so it replaces the ring's centre, leaving a 13x13 water
     * opening inside a 2-block prismarine rim.
     */
    private static void openToaAquariumRoof(ArenaPlacer placer) {
        placer.fill(-6, 116, -6, 6, 122, 6, state(Blocks.AIR));
        placer.fill(-9, 116, -9, 9, 116, 9, state(Blocks.DARK_PRISMARINE));
        placer.fill(-6, 116, -6, 6, 116, 6, state(Blocks.WATER));
        // These four gold slabs are each 4 blocks thick (±7 to ±10) and 3 high (117 to 119).
        // Together they frame the opening, and the exterior ladders at ±11 hang on their outer
        // faces.
        placer.fill(-10, 117, -10, -7, 119, 10, state(Blocks.GOLD_BLOCK));
        placer.fill(7, 117, -10, 10, 119, 10, state(Blocks.GOLD_BLOCK));
        placer.fill(-10, 117, -10, 10, 119, -7, state(Blocks.GOLD_BLOCK));
        placer.fill(-10, 117, 7, 10, 119, 10, state(Blocks.GOLD_BLOCK));
        // The lanterns sit at y 120, directly on top of the corners of the gold frame.
        for (int[] light : new int[][]{{-9, -9}, {9, -9}, {-9, 9}, {9, 9}}) {
            placer.set(light[0], 120, light[1], state(Blocks.SEA_LANTERN));
        }
        buildToaAquariumExitLadder(placer);
        buildToaAquariumExteriorLadders(placer);
    }

    private static void buildToaAquariumExitLadder(ArenaPlacer placer) {
        BlockState support = state(Blocks.DARK_PRISMARINE);
        // A ladder facing SOUTH hangs on the block to its north. Every ladder here therefore
        // depends on the back wall at z -7.
        BlockState ladder = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.SOUTH);

        placer.fill(-3, 101, -10, 3, 101, -4, support);
        // The shaft is cleared before the back wall is placed, so the clear cannot remove the
        // wall. Without that wall the ladders at z -6 would have nothing to hang on.
        placer.fill(-1, 102, -6, 1, 121, -4, state(Blocks.AIR));
        placer.fill(-1, 102, -7, 1, 121, -7, support);
        for (int y = 102; y <= 121; y++) {
            for (int x = -1; x <= 1; x++) {
                placer.set(x, y, -6, ladder);
            }
        }

        // The landing starts at z -5 so it never covers the ladder column at z -6. The ladders run
        // up to 121, one block above this floor, so players can step off.
        placer.fill(-4, 120, -5, 4, 120, 3, support);
        // Railings are placed on the west, east and south edges only. The north edge next to the
        // ladder stays open as the exit.
        placer.fill(-4, 121, -5, -4, 122, 3, state(Blocks.GOLD_BLOCK));
        placer.fill(4, 121, -5, 4, 122, 3, state(Blocks.GOLD_BLOCK));
        placer.fill(-4, 121, 3, 4, 122, 3, state(Blocks.GOLD_BLOCK));
        placer.set(-3, 121, -4, state(Blocks.SEA_LANTERN));
        placer.set(3, 121, -4, state(Blocks.SEA_LANTERN));
    }

    private static void buildToaAquariumExteriorLadders(ArenaPlacer placer) {
        // Each ladder's facing points away from the gold frame it touches. For example, the ladder
        // at z -11 faces NORTH and hangs on the frame at z -10. The height range 117 to 119
        // matches the frame, so every ladder has a block behind it.
        BlockState north = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.NORTH);
        BlockState south = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.SOUTH);
        BlockState west = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.WEST);
        BlockState east = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.EAST);
        for (int offset = -4; offset <= 4; offset++) {
            for (int y = 117; y <= 119; y++) {
                placer.set(offset, y, -11, north);
                placer.set(offset, y, 11, south);
                placer.set(-11, y, offset, west);
                placer.set(11, y, offset, east);
            }
        }
    }

    private static void populateToaRoofAquarium(ArenaPlacer placer) {
        String[] aquariumNpcs = new String[]{
                "kraken", "armoured_kraken", "pygmy_kraken", "spined_kraken",
                "bull_shark", "great_white_shark", "hammerhead_shark", "tiger_shark"
        };
        int[][] positions = new int[][]{
                {-15, 105, -10}, {14, 108, 11}, {-5, 111, 15}, {17, 104, -13},
                {-20, 108, 8}, {4, 105, -18}, {20, 107, 1}, {-8, 109, -4}
        };
        // Positions are matched to NPC ids by index, so positions must have at least as many rows
        // as aquariumNpcs.
        for (int index = 0; index < aquariumNpcs.length; index++) {
            int[] position = positions[index];
            // A failed spawn returns null and is skipped. The other NPCs are still placed.
            spawnPersistentNpcWithoutClearing(placer, aquariumNpcs[index],
                    position[0], position[1], position[2]);
        }
    }

    private static OsrsNpcEntity spawnPersistentNpcWithoutClearing(ArenaPlacer placer, String entityId,
                                                                   int x, int y, int z) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", entityId);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        // This returns null if the id is not registered, or if the created entity is not an
        // OsrsNpcEntity. A null from create also fails the instanceof check.
        if (type == null || !(type.create(placer.level()) instanceof OsrsNpcEntity npc)) {
            return null;
        }
        BlockPos position = placer.pos(x, y, z);
        // Adding 0.5 centres the NPC on the block column. Every aquarium NPC faces south with zero
        // pitch.
        npc.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, Direction.SOUTH.toYRot(), 0.0F);
        // Marked persistent so the NPC is not despawned by the normal mob despawn rules.
        npc.setPersistenceRequired();
        placer.addEntity(npc);
        return npc;
    }

    private static void openToaDomeEntrances(ArenaPlacer placer) {
        BlockState sandstone = state(Blocks.CHISELED_SANDSTONE);
        BlockState gold = state(Blocks.GOLD_BLOCK);
        archwayZ(placer, 0, 20, -82, 4, 9, 3, sandstone, gold);
        archwayZ(placer, 0, 20, 60, 4, 9, 3, sandstone, gold);
        archwayZ(placer, 82, 20, 49, 4, 9, 3, state(Blocks.DARK_PRISMARINE), state(Blocks.GOLD_BLOCK));
        archwayX(placer, 40, -108, 9, 3, 8, 3, sandstone, state(Blocks.LAPIS_BLOCK));
        archwayX(placer, 40, -105, 9, 3, 8, 3, sandstone, state(Blocks.LAPIS_BLOCK));
        archwayX(placer, 40, 108, -9, 3, 8, 3, sandstone, state(Blocks.LAPIS_BLOCK));
        archwayX(placer, 40, 105, -9, 3, 8, 3, sandstone, state(Blocks.LAPIS_BLOCK));

        // The loop runs for -1 and 1, so every archway here is mirrored across x = 0 on the y 60
        // floor.
        for (int direction : new int[]{-1, 1}) {
            int innerDomeX = direction * 47;
            int outerRoomX = direction * 69;
            int outerDomeX = direction * 77;
            int tierWallX = direction * 80;
            int terraceDomeX = direction * 84;

            archwayX(placer, 60, innerDomeX, 0, 3, 8, 3, sandstone, gold);
            openRoomEntranceX(placer, 60, outerRoomX, 0, 3, gold);
            archwayX(placer, 60, outerDomeX, 0, 3, 8, 3, sandstone, gold);
            archwayX(placer, 60, tierWallX, 0, 3, 8, 3, sandstone, gold);
            archwayX(placer, 60, terraceDomeX, 0, 3, 8, 3, sandstone, gold);
        }

        for (int direction : new int[]{-1, 1}) {
            int houseX = direction * 49;
            int tierWallX = direction * 55;
            int domeX = direction * 60;

            openRoomEntranceX(placer, 80, houseX, -16, 2, gold);
            archwayX(placer, 80, tierWallX, -16, 2, 8, 3, sandstone, gold);
            archwayX(placer, 80, domeX, -16, 2, 8, 3, sandstone, gold);
            openRoomEntranceZ(placer, direction * 43, 80, -21, 2, gold);
        }
    }

    private static void openToaRoomEntrances(ArenaPlacer placer) {
        for (ToaFloor floor : ToaFloor.values()) {
            // WARDENS is the only floor that gets a wider north/south entrance. Entrances sit on
            // the room edges at ±halfZ and ±halfX of each floor.
            int northSouthWidth = floor == ToaFloor.WARDENS ? 6 : 5;
            int eastWestWidth = 4;
            openRoomEntranceZ(placer, 0, floor.floorY, -floor.halfZ, northSouthWidth, state(Blocks.GOLD_BLOCK));
            openRoomEntranceZ(placer, 0, floor.floorY, floor.halfZ, northSouthWidth, state(Blocks.GOLD_BLOCK));
            openRoomEntranceX(placer, floor.floorY, -floor.halfX, 0, eastWestWidth, state(Blocks.GOLD_BLOCK));
            openRoomEntranceX(placer, floor.floorY, floor.halfX, 0, eastWestWidth, state(Blocks.GOLD_BLOCK));
        }
    }

    private static void buildWardenCryptDistrict(ArenaPlacer placer) {
        corridorX(placer, -88, -72, 0, 0, 5, 10,
                state(Blocks.POLISHED_DEEPSLATE), state(Blocks.DEEPSLATE_BRICKS), state(Blocks.LAPIS_BLOCK));
        corridorX(placer, 72, 88, 0, 0, 5, 10,
                state(Blocks.POLISHED_DEEPSLATE), state(Blocks.DEEPSLATE_BRICKS), state(Blocks.LAPIS_BLOCK));
        buildWardenCryptGallery(placer, -112, 0, 0);
        buildWardenCryptGallery(placer, 112, 0, 0);
        // Pavilions are mirrored at z ±92. Each path runs from the room side (±75) to the pavilion
        // side (±83).
        for (int z : new int[]{-92, 92}) {
            buildToaPavilion(placer, 0, 0, z, 18, 9, state(Blocks.LAPIS_BLOCK), true);
            buildToaPathZ(placer, 0, z < 0 ? -75 : 75, z < 0 ? -83 : 83, 0, 4,
                    state(Blocks.POLISHED_DEEPSLATE), state(Blocks.GOLD_BLOCK));
        }
    }

    private static void buildWardenCryptGallery(ArenaPlacer placer, int x, int y, int z) {
        flatRoom(placer, x, y, z, 24, 32, 12, state(Blocks.POLISHED_DEEPSLATE),
                state(Blocks.LAPIS_BLOCK), state(Blocks.DEEPSLATE_BRICKS), state(Blocks.GILDED_BLACKSTONE));
        carveDoorTowardCenter(placer, x, y, z, 24, 32, 5, state(Blocks.GOLD_BLOCK));
        placer.fill(x - 3, y + 1, z - 25, x + 3, y + 1, z + 25, state(Blocks.GOLD_BLOCK));
        // dz takes the values -23, -13, -3, 7 and 17. There is no row at 27 because it exceeds 23,
        // so the layout is not symmetric in z.
        for (int dz = -23; dz <= 23; dz += 10) {
            for (int dx : new int[]{-14, 14}) {
                placer.fill(x + dx - 4, y + 1, z + dz - 2, x + dx + 4, y + 2, z + dz + 2,
                        state(Blocks.POLISHED_BLACKSTONE_BRICKS));
                placer.fill(x + dx - 2, y + 3, z + dz - 1, x + dx + 2, y + 3, z + dz + 1,
                        state(Blocks.CHISELED_DEEPSLATE));
                lanternPost(placer, x + dx, y + 1, z + dz + 4, state(Blocks.GILDED_BLACKSTONE), true);
            }
        }
        addRoomLanterns(placer, x, y, z, 24, 32, 12, true);
    }

    private static void buildZebakOasisDistrict(ArenaPlacer placer) {
        corridorX(placer, 56, 70, 20, 0, 4, 9,
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.CUT_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        corridorX(placer, -70, -56, 20, 0, 4, 9,
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.CUT_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        buildToaShop(placer, 82, 20, 0, 10, 8, state(Blocks.BLUE_TERRACOTTA));
        buildToaHouse(placer, -84, 20, 0, 10, 8, state(Blocks.LAPIS_BLOCK));
        buildToaHouse(placer, -94, 20, -65, 9, 7, state(Blocks.CYAN_TERRACOTTA));
        buildToaHouse(placer, -94, 20, 65, 9, 7, state(Blocks.BLUE_TERRACOTTA));
        buildToaPathZ(placer, 82, 10, 51, 20, 3, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        buildToaPathZ(placer, -94, -57, -10, 20, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathZ(placer, -94, 10, 57, 20, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaOasis(placer, 82, 20, 72, 32, 22);
    }

    private static void buildToaOasis(ArenaPlacer placer, int x, int y, int z, int radiusX, int radiusZ) {
        ellipseFloorAt(placer, x, y - 1, z, radiusX + 3, radiusZ + 3,
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.CUT_SANDSTONE));
        ellipseFloorAt(placer, x, y, z, radiusX + 3, radiusZ + 3, state(Blocks.SAND), state(Blocks.CHISELED_SANDSTONE));
        // The water ellipse is 3 smaller in each radius than the sand and stone layers beneath it.
        // This leaves a 3-block dry margin around the pond.
        ellipseFloorAt(placer, x, y + 1, z, radiusX, radiusZ, state(Blocks.WATER), state(Blocks.DARK_PRISMARINE));
        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                if (insideEllipse(dx, dz, radiusX, radiusZ)) {
                    // An inside cell is treated as boundary when any of its four neighbours falls
                    // outside the ellipse. These cells get a 2-high sandstone rim at y+2 and y+3.
                    boolean boundary = !insideEllipse(dx + 1, dz, radiusX, radiusZ)
                            || !insideEllipse(dx - 1, dz, radiusX, radiusZ)
                            || !insideEllipse(dx, dz + 1, radiusX, radiusZ)
                            || !insideEllipse(dx, dz - 1, radiusX, radiusZ);
                    if (boundary) {
                        placer.set(x + dx, y + 2, z + dz, state(Blocks.CHISELED_SANDSTONE));
                        placer.set(x + dx, y + 3, z + dz, state(Blocks.SMOOTH_SANDSTONE));
                    }
                }
            }
        }
        // This places a 5-wide sandstone causeway at water level across the full x span of the
        // pond.
        placer.fill(x - radiusX, y + 1, z - 2, x + radiusX, y + 1, z + 2, state(Blocks.SMOOTH_SANDSTONE));
        // Palms sit 2 to 3 blocks beyond radiusX, on the dry margin outside the water. The lantern
        // posts at radiusX + 4 sit one block further out.
        for (int[] palm : new int[][]{
                {x - radiusX - 3, z - radiusZ + 2}, {x + radiusX + 3, z - radiusZ + 2},
                {x - radiusX - 2, z + radiusZ - 2}, {x + radiusX + 2, z + radiusZ - 2}
        }) {
            buildToaPalm(placer, palm[0], y + 1, palm[1]);
        }
        for (int[] lily : new int[][]{{x - 11, z - 8}, {x + 9, z + 7}, {x - 3, z + 10}}) {
            placer.set(lily[0], y + 2, lily[1], state(Blocks.LILY_PAD));
        }
        lanternPost(placer, x - radiusX - 4, y + 1, z, state(Blocks.CHISELED_SANDSTONE), false);
        lanternPost(placer, x + radiusX + 4, y + 1, z, state(Blocks.CHISELED_SANDSTONE), false);
    }

    private static void buildToaFillerDistricts(ArenaPlacer placer) {
        // Service buildings on the Zebak floor.
        buildToaBar(placer, -112, 20, 48);
        buildToaBar(placer, 112, 20, 48);
        buildToaChurch(placer, -112, 20, -8);
        buildToaChurch(placer, 112, 20, -8);
        buildToaSmithy(placer, -112, 20, 8);
        buildToaLibrary(placer, 112, 20, 8);

        // Farms, crop fields and groves.
        buildToaFarm(placer, -112, 20, -50, "SHEEP");
        buildToaFarm(placer, -112, 20, 78, "RABBIT");
        buildToaFarm(placer, 112, 20, -50, "COW");
        buildToaFarm(placer, 116, 20, 34, "CHICKEN");
        buildToaCropField(placer, 0, 20, 78);
        buildToaCropField(placer, -42, 20, 108);
        buildToaCropField(placer, 42, 20, 108);
        buildToaFarmGroves(placer);

        // Service buildings on the upper floors.
        buildToaLibrary(placer, -68, 60, -53);
        buildToaChurch(placer, 68, 60, -53);
        buildToaBar(placer, -68, 80, 52);
        buildToaSmithy(placer, 68, 80, 52);
        for (int[] tree : new int[][]{
                {-70, -95}, {70, -95}, {-70, 95}, {70, 95},
                {-128, 15}, {128, 15}, {-128, -15}, {128, -15}
        }) {
            buildToaDeadTree(placer, tree[0], 20, tree[1]);
        }

        buildToaLowestFloorJungle(placer);
    }

    private static void buildToaBar(ArenaPlacer placer, int x, int y, int z) {
        flatRoom(placer, x, y, z, 10, 7, 8, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK),
                state(Blocks.CUT_SANDSTONE), state(Blocks.ORANGE_TERRACOTTA));
        carveDoorTowardCenter(placer, x, y, z, 10, 7, 4, state(Blocks.GOLD_BLOCK));
        placer.fill(x - 7, y + 1, z - 3, x + 7, y + 2, z - 1, state(Blocks.ACACIA_PLANKS));
        for (int dx : new int[]{-6, 0, 6}) {
            // The barrel table depends on dx. The left barrel (dx -6) gets common raw fish, the
            // centre one cooked fish, and the right one (dx 6) uncommon raw fish.
            ResourceKey<LootTable> table = dx < 0 ? RAW_FISH_COMMON_LOOT
                    : dx == 0 ? COOKED_FISH_COMMON_LOOT : RAW_FISH_UNCOMMON_LOOT;
            // The barrels stand on the z+3 side and face NORTH, toward the counter at z-3 to z-1.
            placeRaidBarrel(placer, x + dx, y + 1, z + 3, Direction.NORTH, table);
            placer.set(x + dx, y + 3, z - 3, state(Blocks.LANTERN));
        }
        placer.set(x, y + 1, z + 1, state(Blocks.CAULDRON));
        addRoomLanterns(placer, x, y, z, 10, 7, 8, false);
    }

}
