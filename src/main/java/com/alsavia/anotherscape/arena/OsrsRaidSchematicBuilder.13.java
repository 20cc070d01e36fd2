package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public final class OsrsRaidSchematicBuilder {
    private static final ResourceKey<LootTable> RAW_FISH_RARE_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_rare"));
    private static final ResourceKey<LootTable> COOKED_FISH_RARE_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_rare"));

    private record ToaTownHouse(String templateName, int x, int baseY, int z, Rotation rotation,
                                ResourceKey<LootTable> lootTable, int residentOffsetX, int residentY,
                                int residentOffsetZ, boolean masterHome) {}

    private record ToaTownLandmark(String templateName, int x, int baseY, int z, Rotation rotation,
                                   ResourceKey<LootTable> lootTable) {}

    private enum ToaFloor {
        /**
         * Floors are 20 blocks apart and shrink going up. The promenade and reservation code reads
         * floorY, halfX and halfZ, so changing them moves streets and reserved volumes too.
         */
        WARDENS(0, 72, 58), ZEBAK(20, 56, 38), KEPHRI(40, 48, 34), AKKHA(60, 40, 30), BABA(80, 32, 26);

        private final int floorY;
        private final int halfX;
        private final int halfZ;

        ToaFloor(int floorY, int halfX, int halfZ) {
            this.floorY = floorY;
            this.halfX = halfX;
            this.halfZ = halfZ;
        }
    }

    private static void decorateToaRoom(ArenaPlacer p, ToaFloor floor) {
        int y = floor.floorY;
        switch (floor) {
            case WARDENS -> {
                checkerFloor(p, 0, y, 0, 62, 47, state(Blocks.POLISHED_DEEPSLATE),
                        state(Blocks.GOLD_BLOCK), 7);
                p.fill(-3, y, -45, 3, y, 45, state(Blocks.LAPIS_BLOCK));
                p.fill(-58, y, -3, 58, y, 3, state(Blocks.GILDED_BLACKSTONE));

                // z steps through -42..42 by 14, giving seven pillar pairs at x=±65, inside the
                // room's halfX of 72.
                for (int z = -42; z <= 42; z += 14) {
                    for (int x : new int[]{-65, 65}) {
                        p.fill(x - 1, y + 1, z - 1, x + 1, y + 10, z + 1,
                                state(Blocks.CHISELED_POLISHED_BLACKSTONE));
                        p.set(x, y + 11, z, state(Blocks.SOUL_LANTERN));
                    }
                }

                for (int[] point : new int[][]{{-58, -49}, {58, -49}, {-58, 49}, {58, 49}}) {
                    obelisk(p, point[0], y + 1, point[1], 12,
                            state(Blocks.POLISHED_BLACKSTONE_BRICKS), state(Blocks.GOLD_BLOCK));
                }
            }
            case ZEBAK -> {
                p.fill(-46, y, -6, 46, y, 6, state(Blocks.DARK_PRISMARINE));
                // The narrower bricks overwrite the middle of the dark prismarine strip, leaving
                // 4-wide dark bands at z -6..-3 and 3..6.
                p.fill(-46, y, -2, 46, y, 2, state(Blocks.PRISMARINE_BRICKS));
                p.fill(-50, y, -31, 50, y, -27, state(Blocks.MOSSY_COBBLESTONE));
                p.fill(-50, y, 27, 50, y, 31, state(Blocks.MOSSY_COBBLESTONE));

                for (int x = -42; x <= 42; x += 14) {
                    // Set after the moss strips so the lanterns replace moss inside the -31..-27
                    // and 27..31 bands.
                    p.set(x, y, -29, state(Blocks.SEA_LANTERN));
                    p.set(x, y, 29, state(Blocks.SEA_LANTERN));
                }

                for (int[] point : new int[][]{{-46, -30}, {46, -30}, {-46, 30}, {46, 30}}) {
                    p.fill(point[0] - 1, y + 1, point[1] - 1, point[0] + 1, y + 12,
                            point[1] + 1, state(Blocks.JUNGLE_LOG));
                    p.fill(point[0] - 4, y + 10, point[1] - 4, point[0] + 4, y + 14,
                            point[1] + 4, persistentLeaves(Blocks.JUNGLE_LEAVES));
                }
            }
            case KEPHRI -> {
                p.fill(-38, y, -2, 38, y, 2, state(Blocks.LAPIS_BLOCK));
                p.fill(-2, y, -28, 2, y, 28, state(Blocks.GOLD_BLOCK));

                // Integer division moves z by one every other step. Steps 0..16 span x 8..24 and z
                // 8..0, so the orange and yellow arms on each side meet at z=0, where yellow is
                // set last and wins.
                for (int step = 0; step <= 16; step++) {
                    p.set(-8 - step, y, -8 + step / 2,
                            state(Blocks.ORANGE_GLAZED_TERRACOTTA));
                    p.set(8 + step, y, -8 + step / 2,
                            state(Blocks.ORANGE_GLAZED_TERRACOTTA));
                    p.set(-8 - step, y, 8 - step / 2,
                            state(Blocks.YELLOW_GLAZED_TERRACOTTA));
                    p.set(8 + step, y, 8 - step / 2,
                            state(Blocks.YELLOW_GLAZED_TERRACOTTA));
                }

                for (int[] point : new int[][]{{-42, -27}, {42, -27}, {-42, 27}, {42, 27}}) {
                    obelisk(p, point[0], y + 1, point[1], 13,
                            state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
                }
            }
            case AKKHA -> {
                checkerFloor(p, 0, y, 0, 30, 22, state(Blocks.BLUE_GLAZED_TERRACOTTA),
                        state(Blocks.YELLOW_GLAZED_TERRACOTTA), 5);
                Block[] quadrants = new Block[]{
                        Blocks.BLUE_GLAZED_TERRACOTTA,
                        Blocks.RED_GLAZED_TERRACOTTA,
                        Blocks.WHITE_GLAZED_TERRACOTTA,
                        Blocks.GREEN_GLAZED_TERRACOTTA
                };
                int quadrant = 0;
                // The four corners take quadrant colours in array order, so the array needs
                // exactly four entries. The pads span x 30..38 and so overlap the checker floor's
                // edge at x=30.
                for (int[] point : new int[][]{{-34, -24}, {34, -24}, {-34, 24}, {34, 24}}) {
                    p.fill(point[0] - 4, y, point[1] - 3, point[0] + 4, y, point[1] + 3,
                            state(quadrants[quadrant++]));
                    p.fill(point[0] - 1, y + 2, point[1] - 1, point[0] + 1, y + 8,
                            point[1] + 1, state(Blocks.TINTED_GLASS));
                    p.set(point[0], y + 9, point[1], state(Blocks.SEA_LANTERN));
                }
                // Laid after the checker floor and pads so the gold and lapis cross stays on top.
                p.fill(-30, y, -1, 30, y, 1, state(Blocks.GOLD_BLOCK));
                p.fill(-1, y, -22, 1, y, 22, state(Blocks.LAPIS_BLOCK));
            }
            // BABA gets no floor decoration.
            default -> {
            }
        }
    }

    private static void buildToaShellSettlement(ArenaPlacer p) {
        // Settlement shell around the boss rooms: tier promenades, schematic house
        // districts and the exterior stairs between them.
        buildToaTierPromenades(p);
        buildToaSchematicHouseDistricts(p);
        buildToaExteriorSettlementStairs(p);
    }

    private static void buildToaTownPaths(ArenaPlacer p) {
        // buildToaShellSettlement also lays the tier promenades, so both entry points give the
        // same upper streets.
        buildToaTierPromenades(p);
        BlockState groundPath = state(Blocks.SMOOTH_SANDSTONE);
        BlockState groundEdge = state(Blocks.GOLD_BLOCK);

        // Ground-level roads running just outside the Wardens room on all four sides.
        buildToaPathX(p, -132, 132, 0, -68, 3, groundPath, groundEdge);
        buildToaPathX(p, -132, 132, 0, 68, 3, groundPath, groundEdge);
        buildToaPathZ(p, -82, -132, 132, 0, 3, groundPath, groundEdge);
        buildToaPathZ(p, 82, -132, 132, 0, 3, groundPath, groundEdge);

        for (ToaTownLandmark landmark : TOA_TOWN_LANDMARKS) {
            connectToaTownSiteToPromenade(p, landmark.x(), landmark.baseY(), landmark.z());
        }
        for (ToaTownHouse house : TOA_TOWN_HOUSES) {
            connectToaTownSiteToPromenade(p, house.x(), house.baseY(), house.z());
        }
    }

    private static void connectToaTownSiteToPromenade(ArenaPlacer p, int x, int y, int z) {
        // Run a straight path from the site to the promenade street of its floor, along
        // the axis on which the site lies farther outside that street.
        int floorIndex = freshToaFloorIndex(y);
        if (floorIndex < 0) {
            throw new IllegalStateException("Cannot connect ToA town site on unknown floor "
                    + y);
        }
        // The index from freshToaFloorIndex is used directly into values(), so the declaration
        // order of ToaFloor must stay WARDENS, ZEBAK, KEPHRI, AKKHA, BABA, or sites connect to the
        // wrong room's street.
        ToaFloor room = ToaFloor.values()[floorIndex];
        // Streets sit 10 blocks outside the room on the ground floor and 8 on upper tiers,
        // matching the ground roads and buildToaTierPromenades. For example, ZEBAK at y=20 gives
        // streetX 56+8=64 and streetZ 38+8=46.
        int streetX = room.halfX + (y == 0 ? 10 : 8);
        int streetZ = room.halfZ + (y == 0 ? 10 : 8);
        int outsideX = Math.abs(x) - streetX;
        int outsideZ = Math.abs(z) - streetZ;

        // Only the BABA tier (y=80) gets moss paths; edges are lapis at y 0, 40 and 80 and gold at
        // 20 and 60.
        BlockState path = y >= 80 ? state(Blocks.MOSS_BLOCK) : state(Blocks.SMOOTH_SANDSTONE);
        BlockState edge = y % 40 == 0 ? state(Blocks.LAPIS_BLOCK) : state(Blocks.GOLD_BLOCK);
        // Ties go to the X axis. For example, a house at (-104, 20, -54) gives outsideX 104-64=40
        // and outsideZ 54-46=8, so it runs along X from -104 to -64.
        if (outsideX >= outsideZ) {
            int destinationX = x < 0 ? -streetX : streetX;
            buildToaPathX(p, x, destinationX, y, z, 2, path, edge);
        } else {
            int destinationZ = z < 0 ? -streetZ : streetZ;
            buildToaPathZ(p, x, z, destinationZ, y, 2, path, edge);
        }
    }

    private static void buildToaTierPromenades(ArenaPlacer p) {
        // Each row is {y, halfX, halfZ, outer bound}, and y must equal that floor's floorY.
        int[][] tiers = {
                {20, ToaFloor.ZEBAK.halfX, ToaFloor.ZEBAK.halfZ, 127},
                {40, ToaFloor.KEPHRI.halfX, ToaFloor.KEPHRI.halfZ, 105},
                {60, ToaFloor.AKKHA.halfX, ToaFloor.AKKHA.halfZ, 83},
                {80, ToaFloor.BABA.halfX, ToaFloor.BABA.halfZ, 60}
        };
        BlockState path = state(Blocks.SMOOTH_SANDSTONE);
        BlockState edge = state(Blocks.LAPIS_BLOCK);
        for (int[] tier : tiers) {
            int y = tier[0];
            // The +8 must match the upper-tier offset in connectToaTownSiteToPromenade, or site
            // paths stop short of the street.
            int streetX = tier[1] + 8;
            int streetZ = tier[2] + 8;
            // The street extends to 6 short of the tier's outer bound. For example, ZEBAK runs
            // from -121 to 121.
            int limit = tier[3] - 6;

            buildToaPathX(p, -limit, limit, y, -streetZ, 2, path, edge);
            buildToaPathX(p, -limit, limit, y, streetZ, 2, path, edge);
            buildToaPathZ(p, -streetX, -limit, limit, y, 2, path, edge);
            buildToaPathZ(p, streetX, -limit, limit, y, 2, path, edge);

            for (int[] corner : new int[][]{
                    {-streetX, -streetZ}, {streetX, -streetZ}, {-streetX, streetZ}, {streetX, streetZ}}) {
                lanternPost(p, corner[0], y + 1, corner[1],
                        state(Blocks.CHISELED_SANDSTONE), false);
            }
        }
    }

    private static void buildToaSchematicHouseDistricts(ArenaPlacer p) {
        List<TownSchematicTemplate.Footprint> occupied = reservedToaTownVolumes();

        int placedLandmarks = 0;
        // Landmarks are pasted before houses, and both use the same occupied list and margin of 4.
        for (ToaTownLandmark landmark : TOA_TOWN_LANDMARKS) {
            if (TownSchematicTemplate.pasteChecked(p, landmark.templateName(),
                    landmark.x(), landmark.baseY(), landmark.z(), landmark.rotation(),
                    landmark.lootTable(), occupied, 4)) {
                placedLandmarks++;
            }
        }
        int placedHouses = 0;
        for (ToaTownHouse house : TOA_TOWN_HOUSES) {
            if (TownSchematicTemplate.pasteChecked(p, house.templateName(), house.x(),
                    house.baseY(), house.z(), house.rotation(),
                    house.lootTable(), occupied, 4)) {
                placedHouses++;
            }
        }
        // The counts are checked only after every paste has been tried, so a failure throws with
        // the other schematics already placed. Any single rejected paste aborts the build.
        if (placedLandmarks != TOA_TOWN_LANDMARKS.length) {
            throw new IllegalStateException("ToA requires every supplied civic schematic; expected "
                    + TOA_TOWN_LANDMARKS.length + ", placed " + placedLandmarks);
        }
        if (placedHouses != TOA_TOWN_HOUSES.length) {
            throw new IllegalStateException("ToA requires every collision-safe town-house placement; expected "
                    + TOA_TOWN_HOUSES.length + ", placed " + placedHouses);
        }
        AnotherScape.LOGGER.info("Placed all {} town houses and {} civic landmarks across the collision-safe ToA layers",
                placedHouses, placedLandmarks);
    }

    private static List<TownSchematicTemplate.Footprint> reservedToaTownVolumes() {
        List<TownSchematicTemplate.Footprint> occupied = new ArrayList<>();
        for (ToaFloor floor : ToaFloor.values()) {
            // Each boss room reserves floorY to floorY+19, exactly the 20-block gap between
            // floors, so stacked rooms never overlap. For example, KEPHRI covers y 40..59, x
            // -48..48, z -34..34.
            occupied.add(new TownSchematicTemplate.Footprint("boss_room_" + floor.name().toLowerCase(),
                    -floor.halfX, floor.floorY, -floor.halfZ,
                    floor.halfX, floor.floorY + 19, floor.halfZ));
        }
        // These fixed boxes keep schematics out of the named stair and aquarium volumes; they must
        // move with those structures.
        occupied.add(new TownSchematicTemplate.Footprint("entry_stair",
                -13, 0, 20, 13, 119, 166));
        occupied.add(new TownSchematicTemplate.Footprint("baba_akkha_stair",
                14, 60, -32, 30, 99, 28));
        occupied.add(new TownSchematicTemplate.Footprint("akkha_kephri_stair",
                -36, 40, -32, -20, 79, 36));
        occupied.add(new TownSchematicTemplate.Footprint("kephri_zebak_stair",
                26, 20, -42, 42, 59, 36));
        occupied.add(new TownSchematicTemplate.Footprint("zebak_wardens_stair",
                -51, 0, -42, -33, 39, 50));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_east_ground",
                128, 0, -128, 140, 24, 156));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_south_rise",
                -110, 20, -128, 124, 44, -116));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_west_rise",
                -110, 40, -102, -98, 64, 88));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_north_rise",
                -88, 60, 76, 78, 84, 88));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_east_crown",
                66, 80, -64, 78, 104, 88));
        return occupied;
    }

    private static void buildToaCompactLayerHomes(ArenaPlacer p) {
        // Rows are {y, x, z, halfX, halfZ}; note that y comes first here but is passed second to
        // buildToaHouse.
        int[][] homes = {
                {20, -104, -54, 7, 5}, {20, 104, -54, 7, 5}, {20, -104, 54, 7, 5}, {20, 104, 54, 7, 5},
                {40, -82, -48, 6, 5}, {40, 82, -48, 6, 5}, {40, -82, 48, 6, 5}, {40, 82, 48, 6, 5},
                {60, -61, -40, 6, 4}, {60, 61, -40, 6, 4}, {60, -61, 40, 6, 4}, {60, 61, 40, 6, 4},
                {80, -43, -35, 5, 4}, {80, 43, -35, 5, 4}, {80, -43, 35, 5, 4}, {80, 43, 35, 5, 4}
        };
        BlockState[] accents = {
                state(Blocks.ORANGE_TERRACOTTA), state(Blocks.YELLOW_TERRACOTTA),
                state(Blocks.CYAN_TERRACOTTA), state(Blocks.LIGHT_BLUE_TERRACOTTA)
        };
        for (int index = 0; index < homes.length; index++) {
            int[] home = homes[index];
            // With four accents and four homes per tier, each tier's corners get the accents in
            // the same order.
            buildToaHouse(p, home[1], home[0], home[2], home[3], home[4],
                    accents[index % accents.length]);
        }
    }

    private static void buildToaExpandedDomeDistricts(ArenaPlacer p) {
        buildToaDomedTempleDistrict(p);
        buildToaDomePavilion(p, -117, 40, 0, 5, 9, state(Blocks.CYAN_TERRACOTTA), true);
        buildToaDomePavilion(p, 117, 40, 0, 5, 9, state(Blocks.BLUE_TERRACOTTA), true);
        buildToaDomePavilion(p, -93, 60, 0, 4, 8, state(Blocks.YELLOW_TERRACOTTA), false);
        buildToaDomePavilion(p, 93, 60, 0, 4, 8, state(Blocks.LIGHT_BLUE_TERRACOTTA), false);
        buildToaDomePavilion(p, -68, 80, -20, 4, 6, state(Blocks.GREEN_TERRACOTTA), false);
        buildToaDomePavilion(p, 68, 80, -20, 4, 6, state(Blocks.ORANGE_TERRACOTTA), false);

        buildToaPathX(p, -108, -76, 40, 9, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        buildToaPathX(p, 76, 108, 40, -9, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        buildToaPathX(p, -84, -69, 60, 0, 3, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathX(p, 69, 84, 60, 0, 3, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathX(p, -60, -49, 80, -16, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
        buildToaPathX(p, 49, 60, 80, -16, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
        buildToaPathZ(p, -43, -26, -21, 80, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
        buildToaPathZ(p, 43, -26, -21, 80, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
    }

    private static void buildToaDomedTempleDistrict(ArenaPlacer p) {
        ellipseFloorAt(p, 0, 20, -100, 25, 17,
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        flatRoom(p, 0, 20, -100, 9, 7, 10, state(Blocks.SMOOTH_SANDSTONE),
                state(Blocks.LAPIS_BLOCK), state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
        carveDoorTowardCenter(p, 0, 20, -100, 9, 7, 5, state(Blocks.GOLD_BLOCK));
        checkerFloor(p, 0, 21, -100, 7, 5, state(Blocks.BLUE_GLAZED_TERRACOTTA),
                state(Blocks.YELLOW_GLAZED_TERRACOTTA), 3);
        obelisk(p, 0, 21, -102, 7, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));

        p.fill(-7, 21, -105, -5, 25, -104, state(Blocks.BOOKSHELF));
        p.fill(5, 21, -105, 7, 25, -104, state(Blocks.CHISELED_BOOKSHELF));
        p.fill(-6, 21, -95, -2, 21, -94, state(Blocks.SMOOTH_SANDSTONE_SLAB));
        p.fill(2, 21, -95, 6, 21, -94, state(Blocks.SMOOTH_SANDSTONE_SLAB));
        addRoomLanterns(p, 0, 20, -100, 9, 7, 10, false);

        buildToaHouse(p, -16, 20, -100, 4, 4, state(Blocks.CYAN_TERRACOTTA));
        buildToaHouse(p, 16, 20, -100, 4, 4, state(Blocks.YELLOW_TERRACOTTA));
        buildToaPathX(p, -16, 16, 20, -92, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathZ(p, -16, -96, -92, 20, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathZ(p, 16, -96, -92, 20, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        // The path runs from just outside the temple to z=-38, which is ZEBAK's halfZ, the face of
        // the Zebak room.
        buildToaPathZ(p, 0, -93, -38, 20, 4, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        for (int x : new int[]{-12, 12}) {
            lanternPost(p, x, 21, -87, state(Blocks.CHISELED_SANDSTONE), false);
        }
    }

    private static void buildToaDomePavilion(ArenaPlacer p, int x, int y, int z,
                                             int halfX, int halfZ, BlockState accent,
                                             boolean soul) {
        buildToaPavilion(p, x, y, z, halfX, halfZ, accent, soul);
        // The checker floor is clamped to at least 3 by 5. For example, halfX 4 and halfZ 6 give 2
        // and 3, which become 3 and 5.
        checkerFloor(p, x, y + 1, z, Math.max(3, halfX - 2), Math.max(5, halfZ - 3),
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.CUT_SANDSTONE), 3);
        obelisk(p, x, y + 1, z, 6, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        p.fill(x - halfX + 2, y + 1, z - 4, x - halfX + 2, y + 1, z + 4,
                state(Blocks.SMOOTH_SANDSTONE_SLAB));
        p.fill(x + halfX - 2, y + 1, z - 4, x + halfX - 2, y + 1, z + 4,
                state(Blocks.SMOOTH_SANDSTONE_SLAB));
    }

    private static void buildToaSlayerTowers(ArenaPlacer p) {
        int[][] towers = {{-116, -94}, {116, -94}, {-116, 94}, {116, 94}};
        for (int[] tower : towers) {
            // Four desert towers stand on the ground floor, one per diagonal corner at x=±116,
            // z=±94.
            SlayerTowerBuilder.build(p, tower[0], 0, tower[1],
                    10, 20, SlayerTowerBuilder.Style.DESERT);
        }
    }

    private static void buildToaTreasureVault(ArenaPlacer p) {
        flatRoom(p, 0, 0, -82, 18, 12, 9, state(Blocks.SMOOTH_SANDSTONE),
                state(Blocks.GOLD_BLOCK), state(Blocks.CUT_SANDSTONE),
                state(Blocks.CHISELED_SANDSTONE));
        // The corridor starts at z=-58, the Wardens room's halfZ, and ends at z=-70, where
        // openRoomEntranceZ cuts the vault entrance.
        corridorZ(p, 0, -58, -70, 0, 5, 8, state(Blocks.SMOOTH_SANDSTONE),
                state(Blocks.CUT_SANDSTONE), state(Blocks.GOLD_BLOCK));
        openRoomEntranceZ(p, 0, 0, -70, 5, state(Blocks.GOLD_BLOCK));
        p.fill(-12, 1, -86, 12, 1, -78, state(Blocks.GOLD_BLOCK));
        // Two barrels flank the gold floor, one with each rare fish loot table.
        placeRaidBarrel(p, -12, 1, -76, Direction.NORTH, RAW_FISH_RARE_LOOT);
        placeRaidBarrel(p, 12, 1, -76, Direction.NORTH, COOKED_FISH_RARE_LOOT);
    }

}
