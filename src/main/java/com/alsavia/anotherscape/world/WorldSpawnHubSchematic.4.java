package com.alsavia.anotherscape.world;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Each method relies on later writes replacing earlier ones at the same position, so the order of
 * calls matters.
 */
final class WorldSpawnHubSchematic {

    /**
     * Each theme names the two blocks stocked on a stall's back row, left and right of centre.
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
            return leftStock;
        }

        BlockState rightStock() {
            return rightStock;
        }
    }

    /**
     * Builds a hall centred on (cx, cz) with a 17 by 13 footprint. The cleared box adds two blocks
     * on each side and reaches y 22, above the ridge at y 21.
     */
    private static void buildGrandGuildHall(
            Builder builder,
            int cx,
            int cz,
            Direction entranceFacing,
            BlockState wall,
            BlockState beam,
            BlockState roof,
            BlockState ridge,
            BlockState bannerWool,
            BlockState carpet,
            BlockState featureStation
    ) {
        int minX = cx - 8;
        int maxX = cx + 8;
        int minZ = cz - 6;
        int maxZ = cz + 6;
        // Any facing other than SOUTH puts the entrance on the minZ wall. frontSign always points
        // away from the hall, so frontZ + frontSign is outside.
        int frontZ = entranceFacing == Direction.SOUTH ? maxZ : minZ;
        int frontSign = entranceFacing == Direction.SOUTH ? 1 : -1;

        builder.clearBox(minX - 2, 1, minZ - 2, maxX + 2, 22, maxZ + 2);
        builder.fill(minX, -2, minZ, maxX, -1, maxZ, Blocks.STONE_BRICKS.defaultBlockState());
        builder.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.SPRUCE_PLANKS.defaultBlockState());

        for (int y = 1; y <= 12; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean boundary = x == minX || x == maxX || z == minZ || z == maxZ;
                    if (!boundary) continue;
                    // Beams run along rows y 1, 6 and 12, with a post every fourth block from the
                    // min corner. The 17 and 13 block walls put posts at offsets 0, 4, 8, 12 (and
                    // 16 on x), so every corner gets a post.
                    boolean structure = y == 1 || y == 6 || y == 12
                            || ((x == minX || x == maxX) && Math.floorMod(z - minZ, 4) == 0)
                            || ((z == minZ || z == maxZ) && Math.floorMod(x - minX, 4) == 0);
                    builder.set(x, y, z, structure ? beam : wall);
                }
            }
        }

        BlockState doubleDoor = Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, entranceFacing);
        // The doors are placed after the wall loop so they replace wall blocks. The left and right
        // hinges make the two leaves open as a pair.
        builder.set(cx - 1, 1, frontZ, doubleDoor.setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        builder.set(cx - 1, 2, frontZ, doubleDoor.setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        builder.set(cx, 1, frontZ, doubleDoor.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        builder.set(cx, 2, frontZ, doubleDoor.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        // Windows and banners come in pairs that are symmetric about the middle of the door pair.
        // Rows 3-4 and 9-10 avoid the beam rows at y 6 and 12.
        for (int y : new int[]{3, 4, 9, 10}) {
            for (int x : new int[]{cx - 5, cx + 4}) {
                builder.set(x, y, minZ, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                builder.set(x, y, maxZ, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
            }
            for (int z : new int[]{cz - 3, cz + 3}) {
                builder.set(minX, y, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                builder.set(maxX, y, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
            }
        }

        for (int x : new int[]{cx - 3, cx + 2}) {
            builder.fill(x, 8, frontZ, x, 11, frontZ, bannerWool);
        }

        builder.fill(minX + 1, 6, minZ + 1, maxX - 1, 6, maxZ - 1,
                Blocks.SPRUCE_PLANKS.defaultBlockState());
        // Cut the stairwell before placing the flight: the top stair at y 6 lands inside this
        // hole, so clearing afterwards would delete it. The gap left over z cz-1..cz+1 gives
        // headroom above the lower steps.
        builder.clearBox(cx + 3, 6, cz - 1, cx + 4, 6, cz + 2);
        // Six steps climb south from z cz-3 at y 1 to z cz+2 at y 6, the upper floor. Each stands
        // on planks from y 0 to its own height; step 3, for example, sits at y 4 on planks y 0..3.
        for (int step = 0; step <= 5; step++) {
            int stairZ = cz - 3 + step;
            builder.fill(cx + 3, 0, stairZ, cx + 4, step, stairZ,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            builder.set(cx + 3, 1 + step, stairZ,
                    Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
            builder.set(cx + 4, 1 + step, stairZ,
                    Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        }
        builder.fill(cx + 2, 7, cz - 1, cx + 2, 7, cz + 2,
                Blocks.DARK_OAK_FENCE.defaultBlockState());
        builder.fill(cx + 5, 7, cz - 1, cx + 5, 7, cz + 2,
                Blocks.DARK_OAK_FENCE.defaultBlockState());

        builder.fill(minX + 1, 1, minZ + 1, minX + 1, 2, minZ + 4,
                Blocks.BARREL.defaultBlockState());
        builder.set(minX + 3, 1, minZ + 2, featureStation);
        builder.set(minX + 4, 1, minZ + 2, Blocks.CRAFTING_TABLE.defaultBlockState());
        builder.set(maxX - 2, 1, minZ + 2, Blocks.CHEST.defaultBlockState());
        // Carpet goes down before the table and seats so they replace it where they overlap.
        builder.fill(cx - 3, 1, cz - 1, cx + 1, 1, cz + 1, carpet);
        builder.set(cx - 1, 1, cz, Blocks.OAK_FENCE.defaultBlockState());
        builder.set(cx - 1, 2, cz, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        // Each seat faces the table at cx-1.
        for (int seatX : new int[]{cx - 4, cx + 1}) {
            builder.set(seatX, 1, cz, stairSeat(
                    Blocks.DARK_OAK_STAIRS.defaultBlockState(),
                    seatX < cx ? Direction.EAST : Direction.WEST));
        }

        builder.fill(minX + 1, 7, minZ + 1, minX + 1, 11, maxZ - 1,
                Blocks.BOOKSHELF.defaultBlockState());
        builder.fill(maxX - 1, 7, maxZ - 2, maxX - 1, 10, maxZ - 1,
                Blocks.BOOKSHELF.defaultBlockState());
        builder.fill(cx - 4, 7, cz - 1, cx + 1, 7, cz + 1, carpet);
        builder.set(cx - 2, 7, cz, Blocks.OAK_FENCE.defaultBlockState());
        builder.set(cx - 2, 8, cz, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        builder.set(maxX - 2, 7, minZ + 2, Blocks.LECTERN.defaultBlockState());
        builder.set(maxX - 2, 7, maxZ - 2, Blocks.CHEST.defaultBlockState());

        // The y 5 lanterns hang from the y 6 upper floor.
        for (int[] light : new int[][] {
                {cx - 4, 5, cz}, {cx + 6, 5, cz}, {cx - 4, 11, cz}, {cx + 4, 11, cz}
        }) {
            builder.set(light[0], light[1], light[2], Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
        }

        // Porch: planks two deep, log posts one block out, a slab canopy at y 6, and a stone brick
        // path three and four blocks out.
        builder.fill(cx - 4, 0, frontZ + frontSign, cx + 3, 0, frontZ + frontSign * 2,
                Blocks.SPRUCE_PLANKS.defaultBlockState());
        builder.fill(cx - 5, 1, frontZ + frontSign, cx - 5, 5, frontZ + frontSign,
                Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
        builder.fill(cx + 4, 1, frontZ + frontSign, cx + 4, 5, frontZ + frontSign,
                Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
        builder.fill(cx - 5, 6, frontZ + frontSign, cx + 4, 6, frontZ + frontSign * 2,
                Blocks.DARK_OAK_SLAB.defaultBlockState());
        builder.fill(cx - 2, 0, frontZ + frontSign * 3, cx + 1, 0,
                frontZ + frontSign * 4, Blocks.STONE_BRICKS.defaultBlockState());
        // These lanterns replace the top block of each post and hang from the canopy.
        builder.set(cx - 5, 5, frontZ + frontSign, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
        builder.set(cx + 4, 5, frontZ + frontSign, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));

        // Each layer moves one block inward and one up. Layer 0 puts stairs at x cx-9 and cx+9 on
        // y 13, and layer 7 puts them at cx-2 and cx+2 on y 20. The gable rows between them close
        // both z ends.
        for (int layer = 0; layer <= 7; layer++) {
            int leftX = minX - 1 + layer;
            int rightX = maxX + 1 - layer;
            int y = 13 + layer;
            // roof must carry StairBlock.FACING, because setValue throws IllegalArgumentException
            // for a state without that property.
            builder.fill(leftX, y, minZ - 1, leftX, y, maxZ + 1,
                    roof.setValue(StairBlock.FACING, Direction.EAST));
            builder.fill(rightX, y, minZ - 1, rightX, y, maxZ + 1,
                    roof.setValue(StairBlock.FACING, Direction.WEST));
            builder.fill(leftX + 1, y, minZ, rightX - 1, y, minZ, wall);
            builder.fill(leftX + 1, y, maxZ, rightX - 1, y, maxZ, wall);
        }
        // The three-wide ridge at y 21 covers the cx-1..cx+1 gap left between the last pair of
        // roof stairs.
        builder.fill(cx - 1, 21, minZ - 1, cx + 1, 21, maxZ + 1, ridge);
    }

    private static void buildPairedGuildWalkways(Builder builder, int centerZ, boolean northDistrict) {
        // frontZ sits six blocks inward from centerZ, the same offset a guild hall's front wall
        // has from its centre.
        int inwardSign = northDistrict ? 1 : -1;
        int frontZ = centerZ + inwardSign * 6;
        fillWalkway(builder, -28, frontZ + inwardSign * 3, 28, frontZ + inwardSign * 5);
        // Sea lanterns mark the walkway's middle row every six blocks, from x -27 to 27.
        for (int x = -27; x <= 27; x += 6) {
            builder.set(x, 0, frontZ + inwardSign * 4, Blocks.SEA_LANTERN.defaultBlockState());
        }

        // The bridge floor at y 6 is level with the hall upper floors. The clear boxes open 3 by 3
        // passages at x -10..-8 and 8..10, y 7..9.
        builder.fill(-8, 6, centerZ - 2, 8, 6, centerZ + 2,
                Blocks.SPRUCE_PLANKS.defaultBlockState());
        builder.clearBox(-10, 7, centerZ - 1, -8, 9, centerZ + 1);
        builder.clearBox(8, 7, centerZ - 1, 10, 9, centerZ + 1);
        builder.fill(-7, 7, centerZ - 2, 7, 8, centerZ - 2,
                Blocks.DARK_OAK_FENCE.defaultBlockState());
        builder.fill(-7, 7, centerZ + 2, 7, 8, centerZ + 2,
                Blocks.DARK_OAK_FENCE.defaultBlockState());
        builder.fill(-7, 10, centerZ - 2, 7, 10, centerZ + 2,
                Blocks.OXIDIZED_CUT_COPPER_SLAB.defaultBlockState());
        for (int x : new int[]{-6, 0, 6}) {
            builder.set(x, 6, centerZ, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(x, 9, centerZ, Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
        }
    }

    private static void buildDomeChandeliersEnhancement(Builder builder) {
        int[][] anchors = {
                {-45, 0}, {45, 0}, {0, -45}, {0, 45},
                {-32, -32}, {32, -32}, {-32, 32}, {32, 32}
        };
        for (int index = 0; index < anchors.length; index++) {
            int x = anchors[index][0];
            int z = anchors[index][1];
            int ceiling = SpawnDomeModel.ceilingY(x, z);
            // Even-indexed anchors hang 11 below the ceiling and odd ones hang 14 below, so
            // neighbouring chandeliers alternate in depth.
            int lanternY = ceiling - (index % 2 == 0 ? 11 : 14);
            // Chandeliers on the east-west axis hang at a fixed height above a cleared shaft.
            if (z == 0) {
                builder.clearBox(x - 1, lanternY, z - 1, x + 1, 49, z + 1);
                lanternY = 50;
            }

            // The chain runs from just above the hub to one block under the ceiling, so its length
            // follows the final lanternY.
            builder.fill(x, lanternY + 2, z, x, ceiling - 1, z,
                    Blocks.CHAIN.defaultBlockState());
            // The copper hub and its four arms sit one block above the lanterns, which hang from
            // the arms; the sea lantern fills the centre.
            builder.set(x, lanternY + 1, z, Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
            for (int[] arm : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                builder.set(x + arm[0], lanternY + 1, z + arm[1],
                        Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
                builder.set(x + arm[0], lanternY, z + arm[1], Blocks.LANTERN.defaultBlockState()
                        .setValue(LanternBlock.HANGING, true));
            }
            builder.set(x, lanternY, z, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void buildTreeTopRollerCoaster(Builder builder) {
        // Covered station platform with corner posts, a copper roof and a stair ramp up from the west.
        builder.clearBox(-11, 1, -33, 6, 10, -27);
        builder.fill(-5, 5, -33, 6, 5, -27,
                Blocks.DARK_OAK_PLANKS.defaultBlockState());
        for (int x : new int[]{-5, 4}) {
            for (int z : new int[]{-33, -27}) {
                builder.fill(x, 6, z, x, 9, z,
                        Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            }
        }
        builder.fill(-5, 10, -33, 4, 10, -27,
                Blocks.WAXED_WEATHERED_CUT_COPPER.defaultBlockState());
        builder.fill(-4, 9, -32, 3, 9, -28,
                Blocks.DARK_OAK_SLAB.defaultBlockState());

        // The ramp follows y = x + 11, so x -10 is at y 1 and x -6 reaches y 5, the platform
        // level. Each stair stands on a copper column.
        for (int x = -10; x <= -6; x++) {
            int y = x + 11;
            builder.fill(x, 0, -28, x, y - 1, -28,
                    Blocks.CUT_COPPER.defaultBlockState());
            builder.set(x, y, -28, Blocks.DARK_OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.EAST));
        }
        // x 0 is left out of both rails; the south gap takes the sign.
        for (int x = -5; x <= 6; x++) {
            if (x != 0) {
                builder.set(x, 6, -33, Blocks.DARK_OAK_FENCE.defaultBlockState());
                builder.set(x, 6, -27, Blocks.DARK_OAK_FENCE.defaultBlockState());
            }
        }
        builder.set(0, 6, -27, Blocks.OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, 8));
        builder.set(0, 6, -29, Blocks.POLISHED_BLACKSTONE_BUTTON.defaultBlockState()
                .setValue(ButtonBlock.FACE, AttachFace.FLOOR)
                .setValue(ButtonBlock.FACING, Direction.NORTH));

        builder.clearBox(-44, 45, 0, 44, 48, 0);
        // Each gallery platform gets a cleared column and a blackstone pad.
        for (int index = 0; index < SpawnArmorGalleryLayout.armorSets().size(); index++) {
            SpawnArmorGalleryLayout.Offset platform =
                    SpawnArmorGalleryLayout.platformOffset(index);
            // Clears from one block below the pad to four above it. The pad is set afterwards
            // because that column includes its own position.
            builder.fill(platform.x(), platform.y() - 1, platform.z(),
                    platform.x(), platform.y() + 4, platform.z(),
                    Blocks.AIR.defaultBlockState());
            builder.set(platform.x(), platform.y(), platform.z(),
                    Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        }
        for (int index = 0; index < SpawnCombatGearGalleryLayout.loadouts().size(); index++) {
            SpawnCombatGearGalleryLayout.Offset platform =
                    SpawnCombatGearGalleryLayout.platformOffset(index);
            builder.fill(platform.x(), platform.y() - 1, platform.z(),
                    platform.x(), platform.y() + 4, platform.z(),
                    Blocks.AIR.defaultBlockState());
            builder.set(platform.x(), platform.y(), platform.z(),
                    Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        }
    }

    private static void clearLegacyCoasterStructure(Builder builder) {
        for (SpawnRollerCoasterModel.TrackPoint point : SpawnRollerCoasterModel.track()) {
            // Clears each track block and the block under it.
            builder.clearBox(point.x(), point.y() - 1, point.z(),
                    point.x(), point.y(), point.z());
        }
        for (int x : new int[]{-40, -32, -20, -8, 8, 16, 32, 40}) {
            // Post height grows with distance from x 0. At x -40, y is 42 and the column is
            // cleared up to y 40; at x 8, y is 10. Only posts with y of 12 or more had a
            // three-wide crossbar at y-5, such as y 13 at x 16.
            int y = x < -3 ? -x + 2 : x + 2;
            builder.clearBox(x, 1, -30, x, y - 2, -30);
            if (y >= 12) builder.clearBox(x - 1, y - 5, -30, x + 1, y - 5, -30);
        }
        for (int x : new int[]{-36, -24, -12, 0, 12, 24, 36}) {
            // Clears the y 49 row across z -2..2, then the columns at z -2 and 2 from y 50 up to
            // one block below the dome ceiling.
            builder.clearBox(x, 49, -2, x, 49, 2);
            for (int side : new int[]{-2, 2}) {
                builder.clearBox(x, 50, side, x, SpawnDomeModel.ceilingY(x, side) - 1, side);
            }
        }
        for (int x : new int[]{-44, 44}) {
            for (int z : new int[]{-30, -18, -6, 0}) {
                builder.clearBox(x - 2, 49, z, x + 2, 49, z);
                for (int side : new int[]{-2, 2}) {
                    builder.clearBox(x + side, 50, z, x + side,
                            SpawnDomeModel.ceilingY(x + side, z) - 1, z);
                }
            }
        }
    }

    private static void buildMarkets(Builder builder) {
        buildMarketStall(builder, -22, 25, true, Blocks.RED_WOOL.defaultBlockState(),
                MarketTheme.JEWELLER);
        buildMarketStall(builder, -27, 13, false, Blocks.BLUE_WOOL.defaultBlockState(),
                MarketTheme.FISHMONGER);
        buildMarketStall(builder, -27, 3, false, Blocks.GREEN_WOOL.defaultBlockState(),
                MarketTheme.FLETCHER);
    }

    private static void buildMarketStall(
            Builder builder,
            int centerX,
            int centerZ,
            boolean wideOnX,
            BlockState canopy,
            MarketTheme theme
    ) {
        // A stall is 9 by 7 blocks, with the long side on x when wideOnX is set and on z
        // otherwise.
        int radiusX = wideOnX ? 4 : 3;
        int radiusZ = wideOnX ? 3 : 4;
        builder.clearBox(centerX - radiusX, 1, centerZ - radiusZ, centerX + radiusX, 7,
                centerZ + radiusZ);
        repaveMarketStallFloor(builder, centerX, centerZ, wideOnX);
        for (int sx : new int[]{-radiusX, radiusX}) {
            for (int sz : new int[]{-radiusZ, radiusZ}) {
                builder.fill(centerX + sx, 1, centerZ + sz, centerX + sx, 5,
                        centerZ + sz, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            }
        }
        // Cloth covers y 6 and adds a skirt at y 5 around the edge, which replaces the top of each
        // corner post. marketCloth gets the offset along the long side.
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                BlockState cloth = marketCloth(canopy, wideOnX ? x : z);
                builder.set(centerX + x, 6, centerZ + z, cloth);
                if (Math.abs(x) == radiusX || Math.abs(z) == radiusZ) {
                    builder.set(centerX + x, 5, centerZ + z, cloth);
                }
            }
        }
        // Top slabs give the counter and back shelf a full upper face at y 2, so the candle can
        // stand at y 3.
        BlockState topSlab = Blocks.SPRUCE_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.TOP);
        // The counter is the inner row on min z (wide) or max x (narrow). Stock goes on the
        // opposite inner row, two blocks either side of centre.
        if (wideOnX) {
            builder.fill(centerX - radiusX + 1, 1, centerZ - radiusZ + 1,
                    centerX + radiusX - 1, 1, centerZ - radiusZ + 1,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            builder.fill(centerX - radiusX + 1, 2, centerZ - radiusZ + 1,
                    centerX + radiusX - 1, 2, centerZ - radiusZ + 1, topSlab);
            builder.fill(centerX - radiusX + 1, 2, centerZ + radiusZ - 1,
                    centerX + radiusX - 1, 2, centerZ + radiusZ - 1, topSlab);
            builder.set(centerX - 2, 1, centerZ + radiusZ - 1, theme.leftStock());
            builder.set(centerX + 2, 1, centerZ + radiusZ - 1, theme.rightStock());
            builder.set(centerX - 2, 5, centerZ, hangingLantern());
            builder.set(centerX + 2, 5, centerZ, hangingLantern());
        } else {
            builder.fill(centerX + radiusX - 1, 1, centerZ - radiusZ + 1,
                    centerX + radiusX - 1, 1, centerZ + radiusZ - 1,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            builder.fill(centerX + radiusX - 1, 2, centerZ - radiusZ + 1,
                    centerX + radiusX - 1, 2, centerZ + radiusZ - 1, topSlab);
            builder.fill(centerX - radiusX + 1, 2, centerZ - radiusZ + 1,
                    centerX - radiusX + 1, 2, centerZ + radiusZ - 1, topSlab);
            builder.set(centerX - radiusX + 1, 1, centerZ - 2, theme.leftStock());
            builder.set(centerX - radiusX + 1, 1, centerZ + 2, theme.rightStock());
            builder.set(centerX, 5, centerZ - 2, hangingLantern());
            builder.set(centerX, 5, centerZ + 2, hangingLantern());
        }
        if (wideOnX) {
            builder.set(centerX, 3, centerZ - radiusZ + 1,
                    Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
        } else {
            builder.set(centerX + radiusX - 1, 3, centerZ,
                    Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
        }
    }
}
