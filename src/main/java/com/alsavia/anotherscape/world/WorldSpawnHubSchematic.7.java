package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.ModBlocks;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class WorldSpawnHubSchematic {
    /**
     * Each entry is read as {x, y, z}. Each step is a 2x2 pad whose north-west corner is at that x
     * and z.
     */
    private static final int[][] PARKOUR_STEPS = SpawnParkourModel.steps();

    private static void repairBasePlanSeatOrientations(Builder p) {
        for (int z = 18; z <= 24; z += 2) p.set(26, 1, z, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
        for (int[] table : new int[][]{{20, 19}, {23, 23}, {20, 25}}) {
            p.set(table[0] - 1, 1, table[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
            p.set(table[0] + 1, 1, table[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
        }
        for (int houseZ : new int[]{-22, 22}) {
            p.set(-42, 1, houseZ - 1, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.SOUTH));
            p.set(-42, 1, houseZ + 1, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.NORTH));
        }
        // The seat at cx + 2, cz is the one buildCottage places at its table. If a cottage centre
        // moves, this list must move with it.
        for (int[] cottage : new int[][]{{-30, 40}, {31, 36}, {-64, 30}, {64, 30}, {-57, -33}}) {
            p.set(cottage[0] + 2, 1, cottage[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
        }
    }

    private static void buildExpandedMarketAndBuildings(Builder p) {
        buildRelocatedOuterMarkets(p);
        buildCottage(p, -64, 30, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_STAIRS.defaultBlockState());
        buildCottage(p, 64, 30, Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), Blocks.SPRUCE_STAIRS.defaultBlockState());
        buildCottage(p, -57, -33, Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_STAIRS.defaultBlockState());

        buildResidentialWalkways(p);
    }

    private static void buildResidentialWalkways(Builder p) {
        for (SpawnResidentialLayout.Path path : SpawnResidentialLayout.paths()) {
            fillWalkway(p, path.minX(), path.minZ(), path.maxX(), path.maxZ());
            p.clearBox(path.minX(), 1, path.minZ(), path.maxX(), 3, path.maxZ());
        }
    }

    /**
     * The footprint is 11 by 9 blocks: x runs from cx - 5 to cx + 5 and z from cz - 4 to cz + 4.
     */
    private static void buildCottage(Builder p, int cx, int cz, BlockState wall, BlockState beam, BlockState stair) {
        int minX = cx - 5;
        int maxX = cx + 5;
        int minZ = cz - 4;
        int maxZ = cz + 4;
        // The clearance reaches two blocks north of the front wall for the door step and flower
        // strip, and up to y 12 above the ridge at y 11.
        p.clearBox(minX - 1, 1, minZ - 2, maxX + 1, 12, maxZ + 1);
        p.fill(minX, -1, minZ, maxX, -1, maxZ, Blocks.COBBLESTONE.defaultBlockState());
        p.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.OAK_PLANKS.defaultBlockState());
        for (int y = 1; y <= 5; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Only perimeter blocks become wall, so the interior stays hollow. Posts fall
                    // only on the east and west walls, where x is fixed. For minX = -69,
                    // floorMod(x + z, 5) == 0 picks z = 29 and z = 34.
                    if (x == minX || x == maxX || z == minZ || z == maxZ) {
                        // Timber frame on the bottom and top rows and at regular posts along the side walls.
                        boolean timber = y == 1 || y == 5 || x == minX || x == maxX
                                ? Math.floorMod(x + z, 5) == 0 || y == 1 || y == 5
                                : false;
                        p.set(x, y, z, timber ? beam : wall);
                    }
                }
            }
        }
        BlockState door = Blocks.SPRUCE_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
        p.set(cx, 1, minZ, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(cx, 2, minZ, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        p.set(cx, 0, minZ - 1, Blocks.COBBLESTONE.defaultBlockState());
        for (int x : new int[]{cx - 3, cx + 3}) {
            p.set(x, 3, minZ, Blocks.GLASS.defaultBlockState());
            p.set(x, 3, maxZ, Blocks.GLASS.defaultBlockState());
        }
        for (int z : new int[]{cz - 2, cz + 2}) {
            p.set(minX, 3, z, Blocks.GLASS.defaultBlockState());
            p.set(maxX, 3, z, Blocks.GLASS.defaultBlockState());
        }
        // Each layer steps one block inward and one up, from y 6 to y 11. Stair rows run from minZ
        // - 1 to maxZ + 1 to form overhanging eaves.
        for (int layer = 0; layer <= 5; layer++) {
            int leftX = minX - 1 + layer;
            int rightX = maxX + 1 - layer;
            int y = 6 + layer;
            p.fill(leftX, y, minZ - 1, leftX, y, maxZ + 1, stair.setValue(StairBlock.FACING, Direction.EAST));
            p.fill(rightX, y, minZ - 1, rightX, y, maxZ + 1, stair.setValue(StairBlock.FACING, Direction.WEST));
            // The gable is filled only while a gap remains between the two stair rows. With an
            // 11-wide house the last layer leaves just column cx.
            if (leftX + 1 <= rightX - 1) {
                p.fill(leftX + 1, y, minZ, rightX - 1, y, minZ, wall);
                p.fill(leftX + 1, y, maxZ, rightX - 1, y, maxZ, wall);
            }
        }
        // This must run after the roof loop: the ridge slab replaces the layer-5 gable blocks at
        // cx.
        p.fill(cx, 11, minZ - 1, cx, 11, maxZ + 1, Blocks.SPRUCE_SLAB.defaultBlockState());
        p.set(minX + 1, 1, minZ + 1, Blocks.FURNACE.defaultBlockState());
        p.set(minX + 2, 1, minZ + 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(minX + 3, 1, minZ + 1, Blocks.BARREL.defaultBlockState());
        p.set(maxX - 1, 1, minZ + 1, Blocks.CHEST.defaultBlockState());
        p.fill(maxX - 1, 1, maxZ - 1, maxX - 1, 3, maxZ - 1, Blocks.BOOKSHELF.defaultBlockState());
        // The foot is at cx - 2 and the head is at cx - 1, so the barrel at cx - 3 sits against
        // the foot.
        placeBed(p, cx - 2, 1, maxZ - 2, Direction.EAST, Blocks.WHITE_BED.defaultBlockState());
        p.set(cx - 3, 1, maxZ - 2, Blocks.BARREL.defaultBlockState());
        p.set(cx - 3, 2, maxZ - 2, Blocks.LANTERN.defaultBlockState());
        p.set(maxX - 1, 2, minZ + 1, Blocks.POTTED_FERN.defaultBlockState());
        p.set(cx + 1, 1, cz, Blocks.OAK_FENCE.defaultBlockState());
        p.set(cx + 1, 2, cz, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        p.set(cx + 2, 1, cz, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
        p.fill(minX + 1, 5, cz, maxX - 1, 5, cz, beam);
        // HANGING makes the lantern attach to the ceiling beam at y 5 directly above it.
        p.set(cx, 4, cz, Blocks.LANTERN.defaultBlockState().setValue(net.minecraft.world.level.block.LanternBlock.HANGING, true));
        p.fill(minX, 0, minZ - 2, maxX, 0, minZ - 2, Blocks.MOSS_BLOCK.defaultBlockState());
        // floorMod keeps the parity test correct for negative x.
        for (int x = minX + 1; x < maxX; x += 3) p.set(x, 1, minZ - 2, Math.floorMod(x, 2) == 0 ? Blocks.DANDELION.defaultBlockState() : Blocks.POPPY.defaultBlockState());
    }

    private static void placeBed(Builder p, int x, int y, int z, Direction facing, BlockState bed) {
        BlockState state = bed.setValue(BedBlock.FACING, facing);
        p.set(x, y, z, state.setValue(BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT));
        // The head goes one block from the foot in the facing direction.
        p.set(x + facing.getStepX(), y, z + facing.getStepZ(), state.setValue(BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD));
    }

    private static void buildTravelGateways(Builder p) {
        int minX = 38;
        int maxX = 58;
        int minZ = -12;
        int maxZ = 12;
        p.clearBox(minX, 1, minZ, maxX, 10, maxZ);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // This is an ellipse centred on x = 48, z = 0, with semi-axes 10 along x and 12 along
            // z. It exactly fits the 38..58 by -12..12 box, so (58, 0) and (48, 12) are both
            // inside.
            double oval = ((double) (x - 48) * (x - 48) / 100.0) + ((double) z * z / 144.0);
            if (oval > 1.0) continue;
            BlockState main = z < 0 ? Blocks.DARK_PRISMARINE.defaultBlockState() : Blocks.BLUE_CONCRETE.defaultBlockState();
            BlockState accent = z < 0 ? Blocks.EMERALD_BLOCK.defaultBlockState() : Blocks.GOLD_BLOCK.defaultBlockState();
            // For example, x = 48, z = 0 gives 336, which is divisible by 6, so that block is
            // accent. floorMod keeps the result non-negative when z is negative.
            p.set(x, 0, z, Math.floorMod(x * 7 + z * 11, 6) == 0 ? accent : main);
        }
        p.clearBox(47, 5, -7, 48, 5, -4);
        p.clearBox(47, 6, 3, 48, 6, 7);
        buildGatewaySignPlatform(p, -10, Blocks.EMERALD_BLOCK.defaultBlockState());
        buildGatewaySignPlatform(p, 10, Blocks.GOLD_BLOCK.defaultBlockState());
        // This connects to the oval's western tip at x = 38 through z -3..3.
        fillWalkway(p, 32, -3, 38, 3);
        for (int z : new int[]{-10, 0, 10}) {
            p.fill(56, 1, z, 56, 3, z, Blocks.CUT_COPPER.defaultBlockState());
            p.set(56, 4, z, Blocks.LANTERN.defaultBlockState());
        }
    }

    private static void buildGatewaySignPlatform(Builder p, int centerZ, BlockState accent) {
        p.fill(44, -1, centerZ - 1, 46, -1, centerZ + 1, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        p.fill(44, 0, centerZ - 1, 46, 0, centerZ + 1, accent);
        // ROTATION counts sixteenths of a full turn, so 4 is a quarter turn from rotation 0.
        p.set(45, 1, centerZ, Blocks.OAK_SIGN.defaultBlockState().setValue(net.minecraft.world.level.block.StandingSignBlock.ROTATION, 4));
    }


    private static void clearRunecraftingEntranceObstructions(Builder p) {
        clearStructureParcel(p, -15, 22, -7, 28, 7);
        clearStructureParcel(p, 5, 38, 17, 50, 12);
    }

    /**
     * Arguments are in the order minX, minZ, maxX, maxZ, maxY, not the x, y, z order used by
     * clearBox.
     */
    private static void clearStructureParcel(Builder p, int minX, int minZ, int maxX, int maxZ, int maxY) {
        p.clearBox(minX, 1, minZ, maxX, maxY, maxZ);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) p.set(x, 0, z, cityFloorState(x, z));
    }

    private static void clearLegacyTravelGateways(Builder p) {
        for (int centerX : new int[]{-70, 70}) {
            p.clearBox(centerX - 9, 1, -12, centerX + 9, 15, 12);
            for (int x = centerX - 9; x <= centerX + 9; x++) {
                // The floor is rewritten only within radius 80 (80² = 6400). Blocks outside that
                // radius are cleared above ground but keep their floor.
                for (int z = -12; z <= 12; z++) if (x * x + z * z <= 6400) p.set(x, 0, z, cityFloorState(x, z));
            }
        }
    }

    private static void clearLegacyParkourCourse(Builder p) {
        for (int x = 35; x <= 74; x++) for (int z = -67; z <= -43; z++) {
            p.fill(x, 1, z, x, 14, z, Blocks.AIR.defaultBlockState());
            int distanceSquared = x * x + z * z;
            // 6400 = 80² and 6724 = 82². City floor goes inside radius 80, a stone-brick ring from
            // 80 to 82, and grass beyond. For example, (60, -55) gives 6625, so it gets stone
            // bricks.
            BlockState restoredFloor = distanceSquared <= 6400 ? cityFloorState(x, z) : distanceSquared <= 6724 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            p.set(x, 0, z, restoredFloor);
        }
    }

    private static void buildParkourCourse(Builder p) {
        int minX = 26, maxX = 55, minZ = -56, maxZ = -36;
        p.clearBox(minX, 1, minZ, maxX, 16, maxZ);
        p.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.MOSS_BLOCK.defaultBlockState());
        for (int x = minX + 1; x < maxX; x += 3) { p.set(x, 0, minZ + 1, Blocks.SEA_LANTERN.defaultBlockState()); p.set(x, 0, maxZ - 1, Blocks.SEA_LANTERN.defaultBlockState()); }
        for (int z = minZ + 1; z < maxZ; z += 3) { p.set(minX + 1, 0, z, Blocks.SEA_LANTERN.defaultBlockState()); p.set(maxX - 1, 0, z, Blocks.SEA_LANTERN.defaultBlockState()); }
        BlockState[] colors = {Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(), Blocks.LIME_CONCRETE.defaultBlockState(), Blocks.YELLOW_CONCRETE.defaultBlockState(), Blocks.ORANGE_CONCRETE.defaultBlockState(), Blocks.MAGENTA_CONCRETE.defaultBlockState()};
        for (int index = 0; index < PARKOUR_STEPS.length; index++) {
            int[] step = PARKOUR_STEPS[index];
            // Only raised steps get a copper pillar, from y 1 up to one block below the pad.
            if (step[1] > 1) p.fill(step[0], 1, step[2], step[0], step[1] - 1, step[2], index % 2 == 0 ? Blocks.CUT_COPPER.defaultBlockState() : Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
            p.fill(step[0], step[1], step[2], step[0] + 1, step[1], step[2] + 1, colors[index % colors.length]);
        }
        for (int index = 0; index < PARKOUR_STEPS.length; index++) {
            if (SpawnParkourModel.requiresTightropeAfter(index)) {
                // The modulo wraps the last step onto step 0 if that index is flagged.
                buildParkourTightrope(p, PARKOUR_STEPS[index], PARKOUR_STEPS[(index + 1) % PARKOUR_STEPS.length]);
            }
        }
        int[] start = PARKOUR_STEPS[0];
        // This wall sits just west of step 0 and rises to the start pad's height.
        p.fill(start[0] - 1, 1, start[2], start[0] - 1, start[1], start[2] + 1, Blocks.STONE_BRICKS.defaultBlockState());
        p.fill(start[0] - 4, 0, start[2], start[0] - 1, 0, start[2] + 1, Blocks.SMOOTH_STONE.defaultBlockState());
        p.fill(start[0] - 4, 1, start[2] - 1, start[0] - 4, 4, start[2] - 1, Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
        p.fill(start[0] - 4, 1, start[2] + 2, start[0] - 4, 4, start[2] + 2, Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
        p.fill(start[0] - 4, 5, start[2] - 1, start[0] - 4, 5, start[2] + 2, Blocks.CUT_COPPER.defaultBlockState());
        p.set(start[0] - 4, 4, start[2] - 1, Blocks.LANTERN.defaultBlockState());
        p.set(start[0] - 4, 4, start[2] + 2, Blocks.LANTERN.defaultBlockState());
        for (int x = minX + 3; x <= maxX - 3; x += 4) p.set(x, 1, maxZ, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.NORTH));

        // Slime floor beneath steps 8 through 15.
        for (int index = 8; index <= 15; index++) {
            int[] step = PARKOUR_STEPS[index];
            p.fill(step[0] - 1, 0, step[2] - 1, step[0] + 2, 0, step[2] + 2, Blocks.SLIME_BLOCK.defaultBlockState());
        }
        int[] finish = PARKOUR_STEPS[PARKOUR_STEPS.length - 1];
        p.set(finish[0], finish[1] + 1, finish[2], Blocks.GOLD_BLOCK.defaultBlockState());
        p.set(finish[0], finish[1] + 2, finish[2], Blocks.BELL.defaultBlockState());
    }

    private static void buildParkourTightrope(Builder p, int[] from, int[] to) {
        int y = from[1];
        // When z matches, the rope runs along X. Otherwise it runs along Z at the x of the from
        // step, at that step's height.
        if (from[2] == to[2]) {
            int minX = Math.min(from[0], to[0]), maxX = Math.max(from[0], to[0]);
            BlockState rope = ModBlocks.AGILITY_ROPE.get().defaultBlockState()
                    .setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                            Direction.Axis.X);
            // Pads are two blocks wide, so the rope starts at minX + 2, just past the first pad,
            // and stops just before the second. For example, pads at x 30 and 36 give rope on x
            // 32..35.
            p.fill(minX + 2, y, from[2], maxX - 1, y, from[2], rope);
        } else {
            int minZ = Math.min(from[2], to[2]), maxZ = Math.max(from[2], to[2]);
            BlockState rope = ModBlocks.AGILITY_ROPE.get().defaultBlockState()
                    .setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                            Direction.Axis.Z);
            p.fill(from[0], y, minZ + 2, from[0], y, maxZ - 1, rope);
        }
    }

}
