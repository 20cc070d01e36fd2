package com.alsavia.anotherscape.world;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class WorldSpawnHubSchematic {

    private static void buildPerformanceStageEnhancement(Builder p) {
        int cx = -48;
        int cz = 42;
        p.clearBox(cx - 7, 1, cz - 6, cx + 7, 9, cz + 6);
        p.fill(cx - 6, 0, cz - 5, cx + 6, 0, cz + 5, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
        p.fill(cx - 5, 1, cz, cx + 5, 1, cz + 4, Blocks.SPRUCE_PLANKS.defaultBlockState());
        p.fill(cx - 5, 2, cz + 4, cx + 5, 2, cz + 4, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        p.fill(cx - 2, 1, cz - 1, cx + 2, 1, cz - 1, Blocks.SPRUCE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH));
        for (int x : new int[]{cx - 5, cx + 5}) {
            p.fill(x, 2, cz, x, 6, cz, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
            p.fill(x, 2, cz + 4, x, 6, cz + 4, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        }
        // floorMod keeps the parity at 0 or 1 even though x is negative here, so red and yellow
        // alternate in a checkerboard.
        for (int x = cx - 6; x <= cx + 6; x++) {
            for (int z = cz - 1; z <= cz + 5; z++) {
                p.set(x, 7, z, Math.floorMod(x + z, 2) == 0
                        ? Blocks.RED_WOOL.defaultBlockState() : Blocks.YELLOW_WOOL.defaultBlockState());
            }
        }
        p.set(cx - 3, 2, cz + 2, Blocks.NOTE_BLOCK.defaultBlockState());
        p.set(cx - 1, 2, cz + 2, Blocks.JUKEBOX.defaultBlockState());
        p.set(cx + 1, 2, cz + 2, Blocks.NOTE_BLOCK.defaultBlockState());
        p.set(cx + 3, 2, cz + 2, Blocks.BELL.defaultBlockState());
        p.set(cx, 6, cz + 2, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
        // Two rows of seats at every other x from cx-5 to cx+5 give six seats per row.
        for (int z : new int[]{cz - 3, cz - 5}) {
            for (int x = cx - 5; x <= cx + 5; x += 2) {
                p.set(x, 1, z, stairSeat(Blocks.DARK_OAK_STAIRS.defaultBlockState(), Direction.SOUTH));
            }
        }
        // The lamps sit at cx±7, beyond the cx±6 floor but inside the cleared box.
        buildEnhancementLamp(p, cx - 7, cz - 5);
        buildEnhancementLamp(p, cx + 7, cz - 5);
    }

    private static void buildDeathMausoleumEnhancement(Builder p) {
        int cx = 47;
        int cz = -24;
        int minX = cx - 7;
        int maxX = cx + 7;
        int minZ = cz - 6;
        int maxZ = cz + 6;
        p.clearBox(cx - 9, 1, cz - 7, cx + 9, 14, cz + 7);
        p.fill(cx - 9, -2, cz - 7, cx + 9, -1, cz + 7, Blocks.COBBLESTONE.defaultBlockState());
        p.fill(cx - 9, 0, cz - 7, cx + 9, 0, cz + 7, Blocks.GRASS_BLOCK.defaultBlockState());
        // This overwrites the centre of the wider cobblestone and grass fills above, so these
        // fills must keep this order.
        p.fill(minX, -2, minZ, maxX, -1, maxZ, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
        p.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // Only the ring one block outside the footprint is set, framing the floor at y 0.
        for (int x = minX - 1; x <= maxX + 1; x++) {
            for (int z = minZ - 1; z <= maxZ + 1; z++) {
                if (x == minX - 1 || x == maxX + 1 || z == minZ - 1 || z == maxZ + 1) {
                    p.set(x, 0, z, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
                }
            }
        }
        for (int y = 1; y <= 6; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x == minX || x == maxX || z == minZ || z == maxZ) {
                        // The 15 by 13 footprint puts a pillar every 4 blocks from minX and minZ.
                        // The offsets are 0, 4, 8 and 12, so every corner is a pillar.
                        boolean pillar = ((x == minX || x == maxX) && Math.floorMod(z - minZ, 4) == 0)
                                || ((z == minZ || z == maxZ) && Math.floorMod(x - minX, 4) == 0);
                        // Rows y 1 and y 6 and the pillars use deepslate bricks, y 5 gets a red
                        // band, and the rest uses blackstone bricks.
                        BlockState wall = y == 1 || y == 6 || pillar
                                ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                                : y == 5 ? Blocks.RED_NETHER_BRICKS.defaultBlockState()
                                : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                        p.set(x, y, z, wall);
                    }
                }
            }
        }
        // Windows, doors and door pillars must come after the wall loop, because each of them
        // overwrites a wall block placed there.
        for (int z : new int[]{cz - 3, cz + 3}) {
            p.fill(minX, 3, z, minX, 4, z, Blocks.RED_STAINED_GLASS.defaultBlockState());
            p.fill(maxX, 3, z, maxX, 4, z, Blocks.RED_STAINED_GLASS.defaultBlockState());
        }
        for (int x : new int[]{cx - 3, cx + 3}) {
            p.fill(x, 3, minZ, x, 4, minZ, Blocks.RED_STAINED_GLASS.defaultBlockState());
            p.fill(x, 3, maxZ, x, 4, maxZ, Blocks.RED_STAINED_GLASS.defaultBlockState());
        }
        BlockState eastDoor = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
        p.set(maxX, 1, cz, eastDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(maxX, 2, cz, eastDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockState southDoor = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        p.set(cx, 1, maxZ, southDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(cx, 2, maxZ, southDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        for (int z : new int[]{cz - 1, cz + 1})
            p.fill(maxX, 1, z, maxX, 4, z, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        p.fill(minX - 1, 7, minZ - 1, maxX + 1, 7, maxZ + 1, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.fill(minX, 8, minZ, maxX, 8, maxZ, Blocks.BLACKSTONE.defaultBlockState());
        p.fill(minX + 1, 9, minZ + 1, maxX - 1, 9, maxZ - 1, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // 'B' marks a bone block in the roof skull pattern
        String[] skull = {
                "  BBBBB  ", " BBBBBBB ", "BB  B  BB", "BBBBBBBBB",
                " BB B BB ", "  BBBBB  ", "   B B   "
        };
        // The skull is centred on the mausoleum: 9 / 2 = 4 and 7 / 2 = 3, so it covers cx-4..cx+4
        // and cz-3..cz+3. It sits at y 10, on top of the y 9 roof layer, and spaces leave those
        // cells as they are.
        int skullMinX = cx - (skull[0].length() / 2);
        int skullMinZ = cz - (skull.length / 2);
        for (int z = 0; z < skull.length; z++)
            for (int x = 0; x < skull[z].length(); x++) {
                if (skull[z].charAt(x) == 'B')
                    p.set(skullMinX + x, 10, skullMinZ + z, Blocks.BONE_BLOCK.defaultBlockState()
                            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
            }
        for (int[] corner : new int[][]{
                {minX + 1, minZ + 1}, {minX + 1, maxZ - 1}, {maxX - 1, minZ + 1}, {maxX - 1, maxZ - 1}}) {
            p.fill(corner[0], 10, corner[1], corner[0], 11, corner[1], Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState());
            p.set(corner[0], 12, corner[1], Blocks.SOUL_LANTERN.defaultBlockState());
        }
        // The carpet runs from x 44 (cx-3) to maxX-1 (53), ending just inside the east door.
        p.fill(44, 1, cz, maxX - 1, 1, cz, Blocks.RED_CARPET.defaultBlockState());
        p.set(42, 1, cz, stairSeat(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState(), Direction.EAST));
        p.set(42, 1, cz - 3, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        p.set(42, 2, cz - 3, Blocks.WITHER_SKELETON_SKULL.defaultBlockState());
        for (int z : new int[]{cz - 4, cz + 4}) {
            p.fill(cx - 1, 1, z, cx + 2, 1, z,
                    Blocks.BONE_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
            p.fill(cx - 1, 2, z, cx + 2, 2, z, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState());
        }
        for (int z : new int[]{cz - 3, cz + 3}) {
            p.set(42, 1, z, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
            p.set(42, 2, z, Blocks.RED_CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
            p.set(cx + 3, 6, z, Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        for (int z : new int[]{cz - 2, cz + 2}) {
            p.set(maxX + 1, 4, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
            p.set(maxX + 1, 3, z, Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        // The arguments are x 45..49 with z -17 and -12, where -17 is the row just outside the
        // south door.
        fillWalkway(p, cx - 2, maxZ + 1, cx + 2, -12);
        fillWalkway(p, maxX + 1, cz - 1, 64, cz + 1);
    }

    private static void buildLandscapeReliefEnhancement(Builder p) {
        buildTerrainMound(p, -48, -8, 6, 4, 3);
        buildTerrainMound(p, -48, 8, 6, 4, 3);
        buildTerrainMound(p, 49, 19, 6, 4, 2);
    }

    private static void buildTerrainMound(Builder p, int cx, int cz, int radiusX, int radiusZ, int peakHeight) {
        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                // This is the squared elliptical distance, where 0 is the centre and 1 is the rim.
                // For example, with radii 6 and 4, the cell dx=3, dz=0 gives 9/36 = 0.25.
                double normalized = (dx * dx) / (double) (radiusX * radiusX)
                        + (dz * dz) / (double) (radiusZ * radiusZ);
                if (normalized > 1.0D) {
                    continue;
                }
                // Cells up to 0.20 reach the peak and cells up to 0.55 sit one lower, but never
                // below 2. With peakHeight 2, max(2, 1) = 2, so the middle band is as high as the
                // peak.
                int topY = normalized <= 0.20D ? peakHeight
                        : normalized <= 0.55D ? Math.max(2, peakHeight - 1) : 1;
                // Dirt fills y 0..topY-1 under the grass cap; for the outer band (topY 1) that is
                // y 0 alone.
                p.fill(cx + dx, 0, cz + dz, cx + dx, topY - 1, cz + dz,
                        Blocks.DIRT.defaultBlockState());
                p.set(cx + dx, topY, cz + dz, Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        // The centre cell always has normalized 0, so this column stands directly on the peak
        // grass.
        p.fill(cx, peakHeight + 1, cz, cx, peakHeight + 2, cz,
                Blocks.MOSSY_COBBLESTONE.defaultBlockState());
        p.set(cx + 1, peakHeight + 1, cz, Blocks.MOSS_BLOCK.defaultBlockState());
        // With radii 6 and 4, the offsets (-2, 1) and (2, -1) give 4/36 + 1/16 ≈ 0.17 ≤ 0.20.
        // These plants therefore rest on peak-height grass.
        p.set(cx - 2, peakHeight + 1, cz + 1, Blocks.FLOWERING_AZALEA.defaultBlockState());
        p.set(cx + 2, peakHeight + 1, cz - 1, Blocks.FERN.defaultBlockState());
    }

    private static void buildCommonsEnhancement(Builder p) {
        for (int[] site : new int[][]{
                {10, 26}, {-10, 32},
                {-8, -27}, {8, -24}
        }) {
            int cx = site[0];
            int cz = site[1];
            // The sea lantern below replaces one moss block from this pad, so it must be set after
            // the fill.
            p.fill(cx - 2, 0, cz - 1, cx + 2, 0, cz + 1, Blocks.MOSS_BLOCK.defaultBlockState());
            p.set(cx, 1, cz, Blocks.FLOWERING_AZALEA.defaultBlockState());
            p.set(cx - 2, 1, cz, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
            p.set(cx + 2, 1, cz, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
            p.set(cx, 0, cz - 1, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void buildFightPitsEnhancement(Builder p) {
        // Each character selects a floor block through fightPitSurfaceState
        String[] surfaceRows = {
                "KCCKCCSCCKKCCSSCKKK", "KCSKCSKKKKCCCSCCKSK", "KKRRRRRRRYRRRRRRRSK",
                "SSRRRRRRRRRRRRRRRSK", "CCRRRRRRRRRRRRRRRSS", "SCRRRRRRRRRRRRRRRKK",
                "SSRRRRRRRRRRRRRRRKK", "SSRRRRRRRRRRRRRRRKC", "SSRRRRRRRRRRRRRRRKC",
                "SSRRRRRRRRRRRRRRRSS", "SKRRRRRRRRRRRRRRRSC", "KKBBBBBCCCCCRRRRRCS",
                "CKBBBBBBBBBBBBBBBCS", "CCBBBBBBBBBBBBBBBCC", "CCBBBBBBBBBBBBBBBCC",
                "SCBBBBBBBBBBBBBBBKK", "SSBBBBBBBBBBBBBBBCC", "SSBBBBBBBBBBBBBBBKC",
                "KKBBBBBBBBBBBBBBBKC", "SKBBBBBBBBBBBBBBBKC", "SKBBBBBBBYBBBBBBBKC",
                "CCSKKKKCCCSCSSSSSKC", "SCSKKSKSCSSSSSSSSKS"
        };
        // The grid starts at (60, -13), and 19 columns by 23 rows cover x 60..78 and z -13..9. Any
        // key not in fightPitSurfaceState throws and stops the build.
        for (int row = 0; row < surfaceRows.length; row++) {
            String states = surfaceRows[row];
            for (int column = 0; column < states.length(); column++) {
                p.set(60 + column, 0, -13 + row,
                        fightPitSurfaceState(states.charAt(column)));
            }
        }
        // The connector starts at z 10, directly south of the last surface row at z 9.
        String[] connectorRows = {"CSK", "SSS", "KKK"};
        for (int row = 0; row < connectorRows.length; row++) {
            String states = connectorRows[row];
            for (int column = 0; column < states.length(); column++) {
                p.set(64 + column, 0, 10 + row,
                        fightPitSurfaceState(states.charAt(column)));
            }
        }
        BlockState northSouthFence = fightPitFence(true, true, false, false);
        BlockState eastWestFence = fightPitFence(false, false, true, true);
        // The west fence skips z -3 and -2, which are filled by the gates set below.
        for (int z = -11; z <= 7; z++) {
            if (z != -3 && z != -2) {
                p.set(61, 1, z, northSouthFence);
            }
            p.set(77, 1, z, northSouthFence);
        }
        for (int x = 62; x <= 76; x++) {
            // x 65 is left open on both the north and south sides for the gates at (65, -12) and
            // (65, 8).
            if (x != 65) {
                p.set(x, 1, -12, eastWestFence);
                p.set(x, 1, 8, eastWestFence);
            }
        }
        // Corner posts come last so that their arms join the two fence lines that meet there. For
        // example, the north-west post at (61, -12) connects south and east.
        p.set(61, 1, -12, fightPitFence(false, true, true, false));
        p.set(77, 1, -12, fightPitFence(false, true, false, true));
        p.set(61, 1, 8, fightPitFence(true, false, true, false));
        p.set(77, 1, 8, fightPitFence(true, false, false, true));
        p.set(61, 1, -3, Blocks.OAK_FENCE_GATE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        p.set(61, 1, -2, Blocks.OAK_FENCE_GATE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        p.set(65, 1, -12, Blocks.OAK_FENCE_GATE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        p.set(65, 1, 8, Blocks.OAK_FENCE_GATE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        // ROTATION takes 16 steps per full turn, so 4 is a quarter turn from 0.
        p.set(61, 2, -4, Blocks.OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, 4));
        // Each listed (x, z) becomes a cobblestone column from y 1 to 3 inside the fenced area.
        int[][] coverColumns = {
                {72, -7}, {67, -6}, {73, -6}, {65, -5}, {66, -5}, {64, -4}, {67, -2}, {68, -2},
                {69, -2}, {70, -2}, {71, -2}, {73, 0}, {64, 1}, {65, 1}, {72, 1}, {75, 1},
                {66, 2}, {71, 2}
        };
        for (int[] column : coverColumns) {
            p.fill(column[0], 1, column[1], column[0], 3, column[1], Blocks.COBBLESTONE.defaultBlockState());
        }
    }

    /**
     * Maps one surface key to its floor block. Any other character, including a space, throws
     * IllegalArgumentException.
     */
    private static BlockState fightPitSurfaceState(char key) {
        return switch (key) {
            case 'K' -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case 'S' -> Blocks.STONE_BRICKS.defaultBlockState();
            case 'C' -> Blocks.COBBLESTONE.defaultBlockState();
            case 'R' -> Blocks.RED_WOOL.defaultBlockState();
            case 'Y' -> Blocks.YELLOW_WOOL.defaultBlockState();
            case 'B' -> Blocks.BLUE_WOOL.defaultBlockState();
            default -> throw new IllegalArgumentException("Unknown Fight Pits surface key: " + key);
        };
    }

    /**
     * Each flag sets whether the fence shows an arm toward that side.
     */
    private static BlockState fightPitFence(boolean north, boolean south, boolean east, boolean west) {
        return Blocks.OAK_FENCE.defaultBlockState()
                .setValue(BlockStateProperties.NORTH, north)
                .setValue(BlockStateProperties.SOUTH, south)
                .setValue(BlockStateProperties.EAST, east)
                .setValue(BlockStateProperties.WEST, west);
    }

    private static void buildGrandGuildDistrictEnhancement(Builder p) {
        buildGrandGuildHall(p, -16, -61, Direction.SOUTH,
                Blocks.TUFF_BRICKS.defaultBlockState(), Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState(),
                Blocks.DARK_OAK_STAIRS.defaultBlockState(), Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                Blocks.RED_WOOL.defaultBlockState(), Blocks.RED_CARPET.defaultBlockState(),
                Blocks.SMITHING_TABLE.defaultBlockState());
        buildGrandGuildHall(p, 16, -61, Direction.SOUTH,
                Blocks.BRICKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(),
                Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState(), Blocks.DEEPSLATE_TILES.defaultBlockState(),
                Blocks.BLUE_WOOL.defaultBlockState(), Blocks.BLUE_CARPET.defaultBlockState(),
                Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        buildGrandGuildHall(p, -16, 61, Direction.NORTH,
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(),
                Blocks.BRICK_STAIRS.defaultBlockState(), Blocks.BRICKS.defaultBlockState(),
                Blocks.GREEN_WOOL.defaultBlockState(), Blocks.GREEN_CARPET.defaultBlockState(),
                Blocks.LOOM.defaultBlockState());
        buildGrandGuildHall(p, 16, 61, Direction.NORTH,
                Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(),
                Blocks.SPRUCE_STAIRS.defaultBlockState(), Blocks.SPRUCE_PLANKS.defaultBlockState(),
                Blocks.CYAN_WOOL.defaultBlockState(), Blocks.CYAN_CARPET.defaultBlockState(),
                Blocks.ENCHANTING_TABLE.defaultBlockState());
        buildPairedGuildWalkways(p, -61, true);
        buildPairedGuildWalkways(p, 61, false);
    }

    /**
     * Clears a 21 by 17 box up to y 22 around each of (±18, ±65). It then relays the y 0 floor
     * with cityFloorState so that the ground under each box is not left empty.
     */
    private static void clearLegacyGrandGuildDistrict(Builder p) {
        for (int centerX : new int[]{-18, 18}) {
            for (int centerZ : new int[]{-65, 65}) {
                p.clearBox(centerX - 10, 1, centerZ - 8, centerX + 10, 22, centerZ + 8);
                for (int x = centerX - 10; x <= centerX + 10; x++) {
                    for (int z = centerZ - 8; z <= centerZ + 8; z++) {
                        p.set(x, 0, z, cityFloorState(x, z));
                    }
                }
            }
        }
        // These strips between the paired boxes clear only y 6..10 and do not touch the floor.
        p.clearBox(-10, 6, -67, 10, 10, -63);
        p.clearBox(-10, 6, 63, 10, 10, 67);
    }
}
