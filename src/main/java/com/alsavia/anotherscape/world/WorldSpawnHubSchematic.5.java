package com.alsavia.anotherscape.world;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Writes the spawn hub's blocks through a Builder at fixed x/z positions. Floors sit at y 0 and
 * structures start at y 1.
 */
final class WorldSpawnHubSchematic {

    /**
     * Even stripes take the canopy colour and odd ones white. Negative indexes alternate the same
     * way, e.g. -2 gives canopy and -1 gives white.
     */
    private static BlockState marketCloth(BlockState canopy, int stripe) {
        return Math.floorMod(stripe, 2) == 0 ? canopy : Blocks.WHITE_WOOL.defaultBlockState();
    }

    private static BlockState hangingLantern() {
        return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    /**
     * Each theme pairs two stock blocks, returned by leftStock and rightStock.
     */
    private enum MarketTheme {
        GENERAL(Blocks.BARREL.defaultBlockState(), Blocks.CRAFTING_TABLE.defaultBlockState()),
        JEWELLER(Blocks.AMETHYST_BLOCK.defaultBlockState(), Blocks.BUDDING_AMETHYST.defaultBlockState()),
        FISHMONGER(Blocks.BARREL.defaultBlockState(), Blocks.SMOKER.defaultBlockState()),
        FLETCHER(Blocks.FLETCHING_TABLE.defaultBlockState(), Blocks.TARGET.defaultBlockState());

        private final BlockState leftStock;
        private final BlockState rightStock;

        MarketTheme(BlockState leftStock, BlockState rightStock) {
            this.leftStock = leftStock;
            this.rightStock = rightStock;
        }

        BlockState leftStock() {
            return this.leftStock;
        }

        BlockState rightStock() {
            return this.rightStock;
        }
    }

    /**
     * Clears a 9 x 7 x 7 box at each of the four old stall spots and repaves y 0 with
     * cityFloorState so the floor has no holes. Row z 49 is repaved along both x spans.
     */
    private static void clearLegacyOuterMarketStalls(Builder p) {
        for (int centerX : new int[] {-58, -46, 46, 58}) {
            p.clearBox(centerX - 4, 1, 52, centerX + 4, 7, 58);
            for (int x = centerX - 4; x <= centerX + 4; x++) {
                for (int z = 52; z <= 58; z++) {
                    p.set(x, 0, z, cityFloorState(x, z));
                }
            }
        }
        for (int x = -64; x <= -40; x++) {
            p.set(x, 0, 49, cityFloorState(x, 49));
        }
        for (int x = 40; x <= 64; x++) {
            p.set(x, 0, 49, cityFloorState(x, 49));
        }
    }

    private static void buildRelocatedOuterMarkets(Builder p) {
        buildMarketStall(p, -65, -19, false, Blocks.CYAN_WOOL.defaultBlockState(), MarketTheme.GENERAL);
        buildMarketStall(p, -65, 19, false, Blocks.LIME_WOOL.defaultBlockState(), MarketTheme.JEWELLER);
        buildMarketStall(p, 65, -19, false, Blocks.ORANGE_WOOL.defaultBlockState(), MarketTheme.FISHMONGER);
        buildMarketStall(p, 65, 19, false, Blocks.MAGENTA_WOOL.defaultBlockState(), MarketTheme.FLETCHER);
        fillWalkway(p, -66, -31, -64, 26);
        fillWalkway(p, 64, -26, 66, 26);
        fillWalkway(p, -64, -31, -57, -29);
        // Set after fillWalkway, on x ±65. Every z lies inside both walkways' z ranges.
        for (int z : new int[] {-25, -12, 0, 12, 25}) {
            p.set(-65, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
            p.set(65, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void rebuildBuildingInteriorsEnhancement(Builder p) {
        buildWindmill(p);
        buildHorseStable(p);
        buildTavern(p);
        buildTwoStoryHouse(p, -44, -22, false);
        buildTwoStoryHouse(p, -44, 22, true);
        buildCottage(p, -30, 40, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.SPRUCE_LOG.defaultBlockState(), Blocks.BRICK_STAIRS.defaultBlockState());
        buildCottage(p, 31, 36, Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState());
        buildCottage(p, -64, 30, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_STAIRS.defaultBlockState());
        buildCottage(p, 64, 30, Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), Blocks.SPRUCE_STAIRS.defaultBlockState());
        buildCottage(p, -57, -33, Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_STAIRS.defaultBlockState());
    }

    private static void buildWindmill(Builder p) {
        int cx = -22;
        int cz = -22;
        final int radius = 4;
        // The box spans x cx ± 9 and y 1 to 23 to cover the sails, which reach x -31 to -13 and y
        // 4 to 22, as well as the roof apex at y 18.
        p.clearBox(cx - 9, 1, cz - 7, cx + 9, 23, cz + 7);
        p.fill(cx - 5, -1, cz - 5, cx + 5, 0, cz + 5, Blocks.COBBLESTONE.defaultBlockState());
        for (int y = 1; y <= 13; y++) {
            // Layers 1 to 6 form a 9x9 stone brick ring. Layers 7 to 13 form a 7x7 plank ring, so
            // the upper section is stepped in by one.
            int r = y <= 6 ? radius : radius - 1;
            BlockState wall = y <= 6 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState();
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) == r || Math.abs(z) == r) {
                        // With radius 4 the upper ring is r = 3, so every cell with |x| == r also
                        // has x % 3 == 0. The whole east and west faces become log, and the north
                        // and south faces are planks between log corners. If r were not a multiple
                        // of 3, only the y 7 and y 13 rings would be log.
                        boolean beam = y > 6 && (y == 7 || y == 13 || (Math.abs(x) == r && x % 3 == 0));
                        p.set(cx + x, y, cz + z, beam ? Blocks.DARK_OAK_LOG.defaultBlockState() : wall);
                    }
                }
            }
        }
        // Carves the doorway two deep. The door, the y 3 lintel and the side panes are then set
        // back into the wall line at z cz + radius.
        p.clearBox(cx - 1, 1, cz + radius - 1, cx + 1, 3, cz + radius);
        BlockState windmillDoor = Blocks.SPRUCE_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        p.set(cx, 1, cz + radius, windmillDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(cx, 2, cz + radius, windmillDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        p.set(cx, 3, cz + radius, Blocks.STONE_BRICKS.defaultBlockState());
        for (int side : new int[] {-1, 1}) {
            p.set(cx + side, 1, cz + radius, Blocks.STONE_BRICKS.defaultBlockState());
            p.set(cx + side, 2, cz + radius, Blocks.GLASS.defaultBlockState());
            p.set(cx + side, 3, cz + radius, Blocks.STONE_BRICKS.defaultBlockState());
        }
        p.set(cx, 0, cz + radius + 1, Blocks.COBBLESTONE.defaultBlockState());
        p.set(cx - 2, 3, cz + radius - 1, Blocks.GLASS.defaultBlockState());
        p.set(cx + 2, 3, cz + radius - 1, Blocks.GLASS.defaultBlockState());
        p.set(cx, 5, cz - radius, Blocks.GLASS.defaultBlockState());
        // The loft floor fills the whole 7x7 at y 7, ring cells included.
        p.fill(cx - radius + 1, 7, cz - radius + 1, cx + radius - 1, 7, cz + radius - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
        // Hatch above the ladder. The ladder fill below runs y 1 to 8, so it puts a ladder into
        // this cell and reaches the loft.
        p.set(cx + 2, 7, cz + 1, Blocks.AIR.defaultBlockState());
        // This stripped log post at x cx + 3 is the block east of the west-facing ladder at cx +
        // 2, which the ladder hangs from. At y 7 and 8 it replaces that cell of the upper wall
        // ring.
        p.fill(cx + radius - 1, 1, cz + 1, cx + radius - 1, 8, cz + 1, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
        BlockState loftLadder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST);
        p.fill(cx + radius - 2, 1, cz + 1, cx + radius - 2, 8, cz + 1, loftLadder);
        p.set(cx + radius - 2, 8, cz, Blocks.DARK_OAK_FENCE.defaultBlockState());
        p.set(cx + radius - 2, 8, cz + 2, Blocks.DARK_OAK_FENCE.defaultBlockState());
        p.set(cx - 1, 1, cz - 1, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        p.set(cx - 1, 2, cz - 1, Blocks.SMOOTH_STONE_SLAB.defaultBlockState());
        p.set(cx, 1, cz - 1, Blocks.GRINDSTONE.defaultBlockState());
        p.set(cx + 1, 1, cz - 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(cx + 2, 1, cz - 2, Blocks.COMPOSTER.defaultBlockState());
        p.fill(cx - 3, 1, cz, cx - 3, 2, cz + 2, Blocks.BARREL.defaultBlockState());
        p.fill(cx - 2, 1, cz + 2, cx - 1, 1, cz + 2, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(cx - 2, 2, cz + 2, Blocks.YELLOW_CARPET.defaultBlockState());
        p.set(cx - 1, 2, cz + 2, Blocks.YELLOW_CARPET.defaultBlockState());
        p.fill(cx - 2, 8, cz - 2, cx - 1, 9, cz - 2, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(cx, 8, cz - 2, Blocks.BARREL.defaultBlockState());
        p.set(cx + 1, 8, cz - 2, Blocks.CHEST.defaultBlockState());
        p.fill(cx - 2, 8, cz + 2, cx - 1, 8, cz + 2, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(cx, 8, cz + 2, Blocks.BARREL.defaultBlockState());
        // Each hanging lantern has a chain above it: y 11 under the chain at y 12 to 13, and y 5
        // under the chain at y 6.
        p.fill(cx, 12, cz, cx, 13, cz, Blocks.CHAIN.defaultBlockState());
        p.set(cx, 11, cz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        p.set(cx - 1, 6, cz, Blocks.CHAIN.defaultBlockState());
        p.set(cx - 1, 5, cz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        // The roof steps in by one per layer, from 9x9 slabs at y 14 to a single plank at y 18.
        for (int layer = 0; layer <= 4; layer++) {
            int spread = radius - layer;
            int y = 14 + layer;
            p.fill(cx - spread, y, cz - spread, cx + spread, y, cz + spread,
                layer == 4 ? Blocks.DARK_OAK_PLANKS.defaultBlockState() : Blocks.DARK_OAK_SLAB.defaultBlockState());
        }
        // One block south of the lower wall face at cz + radius, so the sails stand in front of
        // the tower.
        int sailZ = cz + radius + 1;
        p.set(cx, 13, sailZ, Blocks.STRIPPED_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        // Arms run 9 blocks each way from the hub. The vertical arm's lowest block at y 4 keeps
        // the space in front of the door clear up to y 3. Only the inner five blocks (|step| < 3)
        // stay bare of cloth.
        for (int step = -9; step <= 9; step++) {
            p.set(cx + step, 13, sailZ, Blocks.STRIPPED_BIRCH_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
            p.set(cx, 13 + step, sailZ, Blocks.STRIPPED_BIRCH_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
            if (Math.abs(step) >= 3) {
                p.set(cx + step, 14, sailZ, Blocks.WHITE_WOOL.defaultBlockState());
                p.set(cx + 1, 13 + step, sailZ, Blocks.WHITE_WOOL.defaultBlockState());
            }
        }
        p.set(cx, 13, sailZ + 1, Blocks.COPPER_BLOCK.defaultBlockState());
    }

    private static void buildHorseStable(Builder p) {
        int cx = -22;
        int cz = -43;
        int minX = cx - 8;
        int maxX = cx + 8;
        int minZ = cz - 5;
        int maxZ = cz + 5;
        BlockState wall = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState beam = Blocks.DARK_OAK_LOG.defaultBlockState();
        // The box reaches two past the walls, so the roof overhang and the fence at z maxZ + 2 lie
        // inside it. The ridge at y 14 stays below its top at y 15.
        p.clearBox(minX - 2, 1, minZ - 2, maxX + 2, 15, maxZ + 2);
        p.fill(minX, -2, minZ, maxX, -1, maxZ, Blocks.COBBLESTONE.defaultBlockState());
        p.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.COARSE_DIRT.defaultBlockState());
        p.fill(cx - 2, 0, minZ, cx + 2, 0, maxZ, Blocks.PACKED_MUD.defaultBlockState());
        p.fill(minX, 1, minZ, maxX, 5, minZ, wall);
        p.fill(minX, 1, maxZ, maxX, 5, maxZ, wall);
        p.fill(minX, 1, minZ, minX, 5, maxZ, wall);
        p.fill(maxX, 1, minZ, maxX, 5, maxZ, wall);
        for (int x : new int[] {minX, cx - 4, cx, cx + 4, maxX}) {
            p.fill(x, 1, minZ, x, 5, minZ, beam);
            p.fill(x, 1, maxZ, x, 5, maxZ, beam);
        }
        for (int z : new int[] {minZ, cz, maxZ}) {
            p.fill(minX, 1, z, minX, 5, z, beam);
            p.fill(maxX, 1, z, maxX, 5, z, beam);
        }
        // The opening is five wide and four tall and also removes the beam post at x cx. Gates
        // fill only the middle three.
        p.clearBox(cx - 2, 1, maxZ, cx + 2, 4, maxZ);
        BlockState entranceGate = Blocks.DARK_OAK_FENCE_GATE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
        p.set(cx - 1, 1, maxZ, entranceGate);
        p.set(cx, 1, maxZ, entranceGate);
        p.set(cx + 1, 1, maxZ, entranceGate);
        for (int x : new int[] {minX + 3, maxX - 3}) {
            p.set(x, 3, minZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
            p.set(x, 3, maxZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }
        for (int z : new int[] {cz - 2, cz + 2}) {
            p.set(minX, 3, z, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
            p.set(maxX, 3, z, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }
        for (int aisleX : new int[] {cx - 3, cx + 3}) {
            p.fill(aisleX, 1, minZ + 1, aisleX, 2, maxZ - 1, Blocks.OAK_FENCE.defaultBlockState());
        }
        p.fill(minX + 1, 1, cz, cx - 3, 2, cz, Blocks.OAK_FENCE.defaultBlockState());
        p.fill(cx + 3, 1, cz, maxX - 1, 2, cz, Blocks.OAK_FENCE.defaultBlockState());
        BlockState stallGate = Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST);
        // Gates replace the aisle fence at y 1, and the post above at y 2 is cleared so the gate
        // can be walked through.
        for (int gateZ : new int[] {cz - 3, cz + 2}) {
            p.set(cx - 3, 1, gateZ, stallGate);
            p.set(cx + 3, 1, gateZ, stallGate);
            p.set(cx - 3, 2, gateZ, Blocks.AIR.defaultBlockState());
            p.set(cx + 3, 2, gateZ, Blocks.AIR.defaultBlockState());
        }
        for (int[] stall : new int[][] {
            {minX + 2, minZ + 2},
            {minX + 2, cz + 2},
            {maxX - 2, minZ + 2},
            {maxX - 2, cz + 2}
        }) {
            p.set(stall[0], 1, stall[1], Blocks.CAULDRON.defaultBlockState());
            p.fill(stall[0] - 1, 1, stall[1] + 1, stall[0], 2, stall[1] + 1, Blocks.HAY_BLOCK.defaultBlockState());
        }
        p.fill(minX + 1, 5, minZ + 1, maxX - 1, 5, cz - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
        p.fill(cx - 2, 6, minZ + 2, cx + 2, 7, cz - 2, Blocks.HAY_BLOCK.defaultBlockState());
        p.fill(minX + 1, 5, cz + 2, maxX - 1, 5, cz + 2, beam);
        // These hang directly under the y 5 beam at z cz + 2.
        p.set(cx - 5, 4, cz + 2, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        p.set(cx + 5, 4, cz + 2, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        // Gable roof. Each layer moves both stair rows one block inward and one up, from minX - 1
        // / maxX + 1 at y 6 to cx - 1 / cx + 1 at y 14. The roof overhangs the walls by one on
        // every side.
        for (int layer = 0; layer <= 8; layer++) {
            int y = 6 + layer;
            int leftX = minX - 1 + layer;
            int rightX = maxX + 1 - layer;
            p.fill(leftX, y, minZ - 1, leftX, y, maxZ + 1,
                Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST));
            p.fill(rightX, y, minZ - 1, rightX, y, maxZ + 1,
                Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST));
            // This holds for all nine layers because 2 * layer <= 16. At layer 8 it fills only x
            // cx, and it turns false only if the loop runs past layer 8.
            if (leftX + 1 <= rightX - 1) {
                p.fill(leftX + 1, y, minZ, rightX - 1, y, minZ, wall);
                p.fill(leftX + 1, y, maxZ, rightX - 1, y, maxZ, wall);
            }
        }
        p.fill(cx, 14, minZ - 1, cx, 14, maxZ + 1, Blocks.DARK_OAK_SLAB.defaultBlockState());
        p.fill(cx - 5, 1, maxZ + 2, cx + 5, 1, maxZ + 2, Blocks.OAK_FENCE.defaultBlockState());
        p.clearBox(cx - 1, 1, maxZ + 2, cx + 1, 2, maxZ + 2);
        // Runs from z -37 to -30, through the gap cleared in the fence line at z maxZ + 2.
        fillWalkway(p, cx - 1, maxZ + 1, cx + 1, -30);
        // Standing lanterns every fourth block from z maxZ + 3, which gives z -35 and -31.
        for (int pathZ = maxZ + 3; pathZ <= -30; pathZ += 4) {
            p.set(cx - 2, 1, pathZ, Blocks.LANTERN.defaultBlockState());
        }
    }

    private static void buildFarm(Builder p) {
        int minX = 17;
        int maxX = 31;
        int minZ = -31;
        int maxZ = -17;
        p.clearBox(minX, 1, minZ, maxX, 7, maxZ);
        p.fill(minX, -1, minZ, maxX, 0, maxZ, Blocks.DIRT.defaultBlockState());
        // 7 is the highest value of both properties, so the farmland is fully wet and the crops
        // are placed ripe.
        BlockState farmland = Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7);
        BlockState wheat = Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7);
        BlockState carrots = Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, 7);
        BlockState potatoes = Blocks.POTATOES.defaultBlockState().setValue(CropBlock.AGE, 7);
        for (int x = minX + 1; x < maxX; x++) {
            for (int z = minZ + 1; z < maxZ; z++) {
                if (x == 23 || x == 24) {
                    p.set(x, 0, z, Blocks.WATER.defaultBlockState());
                    continue;
                }
                p.set(x, 0, z, farmland);
                // Columns x 23 and 24 are water. x 18 to 22 grow wheat, and x 25 to 30 grow
                // carrots for z -30 to -25 and potatoes for z -24 to -18.
                BlockState crop = x < 23 ? wheat : z < -24 ? carrots : potatoes;
                p.set(x, 1, z, crop);
            }
        }
        for (int x = minX; x <= maxX; x++) {
            p.set(x, 1, minZ, Blocks.OAK_FENCE.defaultBlockState());
            p.set(x, 1, maxZ, Blocks.OAK_FENCE.defaultBlockState());
        }
        for (int z = minZ; z <= maxZ; z++) {
            p.set(minX, 1, z, Blocks.OAK_FENCE.defaultBlockState());
            p.set(maxX, 1, z, Blocks.OAK_FENCE.defaultBlockState());
        }
        // Gate gap four wide (x 22 to 25) in the south fence.
        p.clearBox(22, 1, maxZ, 25, 3, maxZ);
        // Set after the crop loop, so these replace the crops in their cells.
        p.set(19, 1, -19, Blocks.COMPOSTER.defaultBlockState());
        p.fill(27, 1, -20, 29, 2, -18, Blocks.HAY_BLOCK.defaultBlockState());
        // Corner posts rise to y 4 with a lantern at y 5, within the cleared height of y 7.
        for (int[] lamp : new int[][] {{minX, minZ}, {maxX, minZ}, {minX, maxZ}, {maxX, maxZ}}) {
            p.fill(lamp[0], 1, lamp[1], lamp[0], 4, lamp[1], Blocks.OAK_FENCE.defaultBlockState());
            p.set(lamp[0], 5, lamp[1], Blocks.LANTERN.defaultBlockState());
        }
    }
}
