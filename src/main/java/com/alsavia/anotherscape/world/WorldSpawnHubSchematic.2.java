package com.alsavia.anotherscape.world;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class WorldSpawnHubSchematic {

    private static void buildTreehouseShop(Builder p) {
        BlockState trunk = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState beamX = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        BlockState beamZ = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);

        p.fill(-1, 1, -1, 1, 1, 2, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        p.set(0, 1, 3, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        p.clearBox(-1, 2, -1, 1, 5, 1);
        p.clearBox(0, 2, 2, 0, 4, 3);
        p.set(-2, 3, 0, Blocks.SHROOMLIGHT.defaultBlockState());
        p.set(2, 3, 0, Blocks.SHROOMLIGHT.defaultBlockState());

        p.fill(0, 2, -2, 0, 19, -2, trunk);
        for (int y = 6; y <= 17; y++) {
            p.set(0, y, 0, Blocks.AIR.defaultBlockState());
        }
        // The beams at y=17 cross the cleared centre column and put a log back at (0,17,0).
        p.fill(-6, 17, 0, 6, 17, 0, beamX);
        p.fill(0, 17, -5, 0, 17, 5, beamZ);

        for (int x = -6; x <= 6; x++) {
            for (int z = -5; z <= 5; z++) {
                // The 13 by 11 rectangle is cut down to |x|+|z| <= 9, which trims the corners. For
                // example, (6,3) is kept but (6,4) and (5,5) are not.
                if (Math.abs(x) + Math.abs(z) <= 9) {
                    // floorMod keeps negative sums in 0..4, so x+z = -5 gives a stripped-wood
                    // stripe just like x+z = 5.
                    BlockState floorBlock = Math.floorMod(x + z, 5) == 0
                            ? Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState()
                            : Blocks.DARK_OAK_PLANKS.defaultBlockState();
                    p.set(x, 18, z, floorBlock);
                }
            }
        }

        // The railing sits on the outermost floor cells: the sides at z=±5 and x=±6, plus (±5,±4)
        // where the clipped floor steps inward.
        for (int x = -4; x <= 4; x++) {
            p.set(x, 19, -5, Blocks.DARK_OAK_FENCE.defaultBlockState());
            p.set(x, 19, 5, Blocks.DARK_OAK_FENCE.defaultBlockState());
        }
        for (int z = -3; z <= 3; z++) {
            p.set(-6, 19, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
            p.set(6, 19, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
        }
        for (int[] corner : new int[][]{{-5, -4}, {-5, 4}, {5, -4}, {5, 4}}) {
            p.set(corner[0], 19, corner[1], Blocks.DARK_OAK_FENCE.defaultBlockState());
        }

        p.fill(-4, 19, -3, 4, 22, 3, Blocks.SPRUCE_PLANKS.defaultBlockState());
        // Hollowing one block in from the plank box leaves walls at x=±4 and z=±3.
        p.clearBox(-3, 19, -2, 3, 22, 2);
        for (int x : new int[]{-4, 4}) {
            for (int z : new int[]{-3, 3}) {
                p.fill(x, 19, z, x, 23, z, trunk);
            }
        }
        // The windows and door come after the hollowing, so they replace wall planks.
        for (int y = 20; y <= 21; y++) {
            for (int z : new int[]{-1, 1}) {
                p.set(-4, y, z, Blocks.GLASS.defaultBlockState());
                p.set(4, y, z, Blocks.GLASS.defaultBlockState());
            }
            for (int x : new int[]{-2, 2}) {
                p.set(x, y, -3, Blocks.GLASS.defaultBlockState());
            }
        }
        BlockState door = Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        // Both door halves get the same facing and hinge: the lower half at y=19 and the upper at
        // y=20.
        p.set(0, 19, 3, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(0, 20, 3, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        p.set(-2, 19, -2, Blocks.BARREL.defaultBlockState());
        p.set(-3, 19, -2, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(3, 19, -2, Blocks.BOOKSHELF.defaultBlockState());
        p.set(2, 19, 0, Blocks.SPRUCE_SLAB.defaultBlockState());
        p.set(3, 19, 0, Blocks.SPRUCE_SLAB.defaultBlockState());

        // Gable ends, then stepped stair slopes meeting at a slab ridge.
        for (int layer = 0; layer <= 3; layer++) {
            int halfWidth = 3 - layer;
            int y = 23 + layer;
            p.fill(-halfWidth, y, -3, halfWidth, y, -3, Blocks.SPRUCE_PLANKS.defaultBlockState());
            p.fill(-halfWidth, y, 3, halfWidth, y, 3, Blocks.SPRUCE_PLANKS.defaultBlockState());
        }
        // The stairs start two blocks outside the gable edge and step one block inward per layer.
        // Layer 4 ends at x=±1, y=27, next to the ridge slab at x=0. They span z=-4..4,
        // overhanging each gable by one.
        for (int layer = 0; layer <= 4; layer++) {
            int y = 23 + layer;
            int xNeg = -5 + layer;
            int xPos = 5 - layer;
            BlockState roofStairEast = Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
            BlockState roofStairWest = Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST);
            p.fill(xNeg, y, -4, xNeg, y, 4, roofStairEast);
            p.fill(xPos, y, -4, xPos, y, 4, roofStairWest);
        }
        p.fill(0, 27, -4, 0, 27, 4, Blocks.DARK_OAK_SLAB.defaultBlockState());
        // The chain under the ridge gives the hanging lantern at y=22 something to hang from.
        p.fill(0, 23, 0, 0, 26, 0, Blocks.CHAIN.defaultBlockState());
        p.set(0, 22, 0, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        // Facing south, each ladder rests against the trunk column at z=-2. The ladder is placed
        // after the floor, so it cuts a hatch through y=18 and reaches into the shop at y=19.
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        for (int y = 2; y <= 19; y++) {
            p.set(0, y, -1, ladder);
        }
    }

    private static void buildAncientBranch(Builder p, int startY, int endX, int endY, int endZ, int branchIndex) {
        // Steps follow the longer horizontal offset, so each step moves at most one block on
        // either axis and the line has no gaps. Step 0 sits at x=z=0 and the last step at the end
        // offset.
        int steps = Math.max(Math.abs(endX), Math.abs(endZ));
        Direction.Axis axis = Math.abs(endX) >= Math.abs(endZ) ? Direction.Axis.X : Direction.Axis.Z;
        BlockState branch = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
        for (int step = 0; step <= steps; step++) {
            double progress = step / (double) steps;
            int x = (int) Math.round(endX * progress);
            int z = (int) Math.round(endZ * progress);
            // The height follows a straight line from startY to endY, plus a sine arch that peaks
            // 2 blocks up at mid-length. For endX=8, endZ=3, startY=10, endY=14 there are 8 steps,
            // and step 4 lands at x=4, z=round(1.5)=2, y=round(12+2)=14.
            int y = (int) Math.round(startY + (endY - startY) * progress + Math.sin(progress * Math.PI) * 2.0);
            p.set(x, y, z, branch);
            // This uses integer division. With 8 steps, 8*3/4=6, so steps 0 to 5 get a second log
            // beneath them and the inner part of the limb is thicker.
            if (step < steps * 3 / 4) {
                p.set(x, y - 1, z, branch);
            }
            // A side stub grows every fourth step after step 2. The phase comes from branchIndex,
            // so branches with different indexes sprout at different steps. A negative branchIndex
            // gives a negative remainder and never matches.
            if (step > 2 && step % 4 == branchIndex % 4) {
                // (signum(-endZ), signum(endX)) points a quarter turn from the branch direction,
                // so the stub sticks out sideways.
                int sideX = Integer.signum(-endZ);
                int sideZ = Integer.signum(endX);
                p.set(x + sideX, y, z + sideZ, branch);
            }
        }
    }

    private static void buildAncientRoot(Builder p, int endX, int endZ, int rootIndex) {
        int steps = Math.max(Math.abs(endX), Math.abs(endZ));
        int[] heightProfile = {3, 3, 2, 1, 2, 3, 4, 3, 2, 1, 0, 1, 0, -1};
        Direction.Axis axis = Math.abs(endX) >= Math.abs(endZ) ? Direction.Axis.X : Direction.Axis.Z;
        BlockState root = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
        // Starting at 1 keeps the root out of the column at x=z=0.
        for (int step = 1; step <= steps; step++) {
            double progress = step / (double) steps;
            int x = (int) Math.round(endX * progress);
            int z = (int) Math.round(endZ * progress);
            // Progress maps onto the 14 profile entries, index 0 to 13. The last step always reads
            // -1, so the tip dips below ground level. With 10 steps, step 5 reads index
            // round(6.5)=7, which gives height 3.
            int profileIndex = (int) Math.round(progress * (heightProfile.length - 1));
            int y = heightProfile[profileIndex];
            // The last three steps use muddy mangrove roots. A root of 3 or fewer steps is made
            // entirely of them.
            BlockState state = step >= steps - 2 ? Blocks.MUDDY_MANGROVE_ROOTS.defaultBlockState() : root;
            p.set(x, y, z, state);
            if (step <= 5) {
                // An odd rootIndex shifts the side offset by one, so the support log under the
                // first five steps lands in a different spot than for even roots.
                int sideX = Integer.signum(-endZ + rootIndex % 2);
                int sideZ = Integer.signum(endX - rootIndex % 2);
                p.set(x + sideX, y - 1, z + sideZ, root);
            }
        }
    }

    private static void buildDecorativePondEnhancement(Builder p) {
        int centerX = 10;
        int centerZ = -40;
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                // This is an ellipse with half-widths 7 on x and 6 on z. Cells with oval >= 0.66
                // form the rim: dx=6, dz=0 gives 36/49 ≈ 0.73 (rim), while dx=5 gives 0.51
                // (water).
                double oval = (dx * dx) / 49.0 + (dz * dz) / 36.0;
                if (oval > 1.0) {
                    continue;
                }
                int x = centerX + dx;
                int z = centerZ + dz;
                if (oval >= 0.66) {
                    BlockState rim = Math.floorMod(dx * 11 + dz * 7, 5) == 0
                            ? Blocks.MOSS_BLOCK.defaultBlockState()
                            : Math.floorMod(dx * 5 + dz * 13, 4) == 0
                            ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                            : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
                    p.set(x, 0, z, rim);
                } else {
                    // Both light spots sit well inside the rim: (3,0) gives 0.18 and (0,2) gives
                    // 0.11.
                    boolean underwaterLight = (Math.abs(dx) == 3 && dz == 0) || (dx == 0 && Math.abs(dz) == 2);
                    BlockState floor = underwaterLight
                            ? Blocks.SEA_LANTERN.defaultBlockState()
                            : Math.floorMod(dx * 7 + dz * 17, 4) == 0
                            ? Blocks.CLAY.defaultBlockState()
                            : Blocks.GRAVEL.defaultBlockState();
                    // Inner cells get a bed one block below ground and water at ground level.
                    p.set(x, -1, z, floor);
                    p.set(x, 0, z, Blocks.WATER.defaultBlockState());
                }
            }
        }

        for (int[] lily : new int[][]{{-3, -1}, {-1, 2}, {2, 1}, {3, -2}, {0, 3}}) {
            p.set(centerX + lily[0], 1, centerZ + lily[1], Blocks.LILY_PAD.defaultBlockState());
        }
        // Reeds stand on rim cells that have water beside them, such as (6,0) next to (5,0). Sugar
        // cane needs water adjacent to its base.
        for (int[] reed : new int[][]{{-6, 0}, {6, 0}, {0, -5}, {0, 5}}) {
            p.set(centerX + reed[0], 1, centerZ + reed[1], Blocks.SUGAR_CANE.defaultBlockState());
        }
        // The lamps at (±8,±7) lie outside the ellipse.
        for (int[] lamp : new int[][]{{-8, -7}, {-8, 7}, {8, -7}, {8, 7}}) {
            buildEnhancementLamp(p, centerX + lamp[0], centerZ + lamp[1]);
        }
    }

    private static void buildCherryGroveEnhancement(Builder p) {
        // Legacy sites are cleared before current ones are built. In the reverse order, a clear
        // would erase any new tree that shares space with an old site.
        for (int[] tree : SpawnCherryTreeLayout.legacyGuildSites()) {
            clearCherryTreeEnhancement(p, tree[0], tree[1], tree[2]);
        }
        for (int[] tree : SpawnCherryTreeLayout.sites()) {
            buildCherryTreeEnhancement(p, tree[0], tree[1], tree[2]);
        }
    }

    /**
     * This repeats the shapes of buildCherryTreeEnhancement with air, so it removes what that
     * method placed for the same x, z and height.
     */
    private static void clearCherryTreeEnhancement(Builder p, int x, int z, int height) {
        BlockState air = Blocks.AIR.defaultBlockState();
        p.fill(x, 1, z, x, height, z, air);
        p.fill(x - 3, height - 1, z, x + 3, height - 1, z, air);
        p.fill(x, height, z - 3, x, height, z + 3, air);
        p.leafBlob(x, height + 1, z, 5, 3, air, air);
        p.leafBlob(x - 3, height, z, 3, 2, air, air);
        p.leafBlob(x + 3, height, z, 3, 2, air, air);
        p.leafBlob(x, height + 1, z - 3, 3, 2, air, air);
        p.leafBlob(x, height + 1, z + 3, 3, 2, air, air);
        p.set(x, height + 1, z, air);
    }

    private static void buildCherryTreeEnhancement(Builder p, int x, int z, int height) {
        BlockState trunk = Blocks.CHERRY_LOG.defaultBlockState();
        BlockState horizontalX = trunk.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        BlockState horizontalZ = trunk.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
        BlockState leaves = persistentLeaves(Blocks.CHERRY_LEAVES.defaultBlockState());

        for (int y = 1; y <= height; y++) {
            p.set(x, y, z, trunk);
        }
        p.fill(x - 3, height - 1, z, x + 3, height - 1, z, horizontalX);
        p.fill(x, height, z - 3, x, height, z + 3, horizontalZ);
        p.leafBlob(x, height + 1, z, 5, 3, leaves, leaves);
        p.leafBlob(x - 3, height, z, 3, 2, leaves, leaves);
        p.leafBlob(x + 3, height, z, 3, 2, leaves, leaves);
        p.leafBlob(x, height + 1, z - 3, 3, 2, leaves, leaves);
        p.leafBlob(x, height + 1, z + 3, 3, 2, leaves, leaves);
        // A shroomlight replaces the leaf block at the canopy centre.
        p.set(x, height + 1, z, Blocks.SHROOMLIGHT.defaultBlockState());
    }

    private static void buildResidenceDecorationEnhancement(Builder p) {
        decorateTwoStoryHouseEnhancement(p, -44, -22, Blocks.RED_CARPET.defaultBlockState());
        decorateTwoStoryHouseEnhancement(p, -44, 22, Blocks.BLUE_CARPET.defaultBlockState());
        decorateCottageEnhancement(p, -30, 40, Blocks.YELLOW_CARPET.defaultBlockState());
        decorateCottageEnhancement(p, 31, 36, Blocks.GREEN_CARPET.defaultBlockState());
    }

    /**
     * The footprint edges are cx±6 and cz±5; furniture and lamps are placed at offsets from them.
     */
    private static void decorateTwoStoryHouseEnhancement(Builder p, int cx, int cz, BlockState carpet) {
        int minX = cx - 6;
        int maxX = cx + 6;
        int minZ = cz - 5;
        int maxZ = cz + 5;

        p.fill(cx - 1, 1, cz - 2, cx + 1, 1, cz + 2, carpet);
        p.fill(cx, 7, cz, cx + 2, 7, cz + 2, carpet);
        p.set(minX + 1, 2, minZ + 2, Blocks.POTTED_FERN.defaultBlockState());
        p.set(maxX - 1, 2, maxZ - 1, Blocks.POTTED_DANDELION.defaultBlockState());
        p.set(maxX - 2, 1, maxZ - 2, Blocks.BOOKSHELF.defaultBlockState());
        p.set(maxX - 2, 1, minZ + 2, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(maxX - 2, 1, maxZ - 2, Blocks.BARREL.defaultBlockState());
        for (int[] light : new int[][]{{cx - 4, 5, cz - 3}, {cx + 4, 5, cz + 3},
                {cx - 3, 10, cz}, {cx + 3, 10, cz}}) {
            p.set(light[0], light[1], light[2],
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        buildEnhancementLamp(p, maxX + 3, cz - 4);
        buildEnhancementLamp(p, maxX + 3, cz + 4);
    }

    private static void decorateCottageEnhancement(Builder p, int cx, int cz, BlockState carpet) {
        int minX = cx - 5;
        int maxX = cx + 5;
        int minZ = cz - 4;
        p.fill(cx - 2, 1, cz - 1, cx, 1, cz, carpet);
        p.set(minX + 3, 2, minZ + 1, Blocks.POTTED_FERN.defaultBlockState());
        p.set(maxX - 1, 2, minZ + 1, Blocks.POTTED_POPPY.defaultBlockState());
        p.set(cx + 3, 1, cz + 1, Blocks.BOOKSHELF.defaultBlockState());
        p.set(cx - 3, 1, cz + 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(cx + 3, 1, cz - 1, Blocks.BARREL.defaultBlockState());
        p.set(cx - 3, 4, cz,
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        p.set(cx + 3, 4, cz,
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        buildEnhancementLamp(p, minX - 1, minZ - 2);
        buildEnhancementLamp(p, maxX + 1, minZ - 2);
    }

    private static void buildAdditionalLightingEnhancement(Builder p) {
        // Each distance and sign places four flush lanterns: x=±2 across the z axis and z=±2
        // across the x axis, 24 in all.
        for (int distance : new int[]{36, 46, 56}) {
            for (int sign : new int[]{-1, 1}) {
                int d = sign * distance;
                p.set(-2, 0, d, Blocks.SEA_LANTERN.defaultBlockState());
                p.set(2, 0, d, Blocks.SEA_LANTERN.defaultBlockState());
                p.set(d, 0, -2, Blocks.SEA_LANTERN.defaultBlockState());
                p.set(d, 0, 2, Blocks.SEA_LANTERN.defaultBlockState());
            }
        }
        for (int[] plaza : new int[][]{{-15, -15}, {-15, 15}, {15, -15}, {15, 15},
                {-20, -6}, {-20, 6}, {20, -6}, {20, 6}}) {
            p.set(plaza[0], 0, plaza[1], Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    /**
     * The lantern stands on a three-high fence, making the lamp five blocks tall including the
     * base.
     */
    private static void buildEnhancementLamp(Builder p, int x, int z) {
        p.set(x, 0, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        p.fill(x, 1, z, x, 3, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
        p.set(x, 4, z, Blocks.LANTERN.defaultBlockState());
    }

    private static void buildArtisanYardEnhancement(Builder p) {
        int cx = -45;
        int cz = -54;
        // The cleared box is one block wider than the floor on every side and reaches y=9, above
        // the chimney top at y=8.
        p.clearBox(cx - 7, 1, cz - 5, cx + 7, 9, cz + 5);
        for (int x = cx - 6; x <= cx + 6; x++) {
            for (int z = cz - 4; z <= cz + 4; z++) {
                boolean border = x == cx - 6 || x == cx + 6 || z == cz - 4 || z == cz + 4;
                BlockState floor = border
                        ? Blocks.TUFF_BRICKS.defaultBlockState()
                        : Math.floorMod(x * 7 + z * 11, 5) == 0
                        ? Blocks.POLISHED_TUFF.defaultBlockState()
                        : Blocks.POLISHED_ANDESITE.defaultBlockState();
                p.set(x, 0, z, floor);
            }
        }
        for (int x : new int[]{cx - 5, cx + 5}) {
            for (int z : new int[]{cz - 3, cz + 1}) {
                p.fill(x, 1, z, x, 4, z, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            }
        }

        // The roof covers z up to cz+2, leaving the last two floor rows open.
        for (int x = cx - 6; x <= cx + 6; x++) {
            for (int z = cz - 4; z <= cz + 2; z++) {
                BlockState roof = Math.floorMod(x + z, 3) == 0
                        ? Blocks.OXIDIZED_CUT_COPPER_SLAB.defaultBlockState()
                        : Blocks.CUT_COPPER_SLAB.defaultBlockState();
                p.set(x, 5, z, roof);
            }
        }

        p.set(cx - 3, 1, cz - 1, Blocks.ANVIL.defaultBlockState());
        p.set(cx - 1, 1, cz - 1, Blocks.SMITHING_TABLE.defaultBlockState());
        p.set(cx + 1, 1, cz - 1, Blocks.BLAST_FURNACE.defaultBlockState());
        p.set(cx + 3, 1, cz - 1, Blocks.STONECUTTER.defaultBlockState());
        p.set(cx - 3, 1, cz + 2, Blocks.GRINDSTONE.defaultBlockState());
        p.set(cx + 3, 1, cz + 2, Blocks.CAULDRON.defaultBlockState());
        p.fill(cx + 5, 1, cz + 2, cx + 5, 2, cz + 3, Blocks.BARREL.defaultBlockState());
        p.fill(cx, 1, cz + 2, cx, 1, cz + 2, Blocks.NETHERRACK.defaultBlockState());
        p.set(cx, 2, cz + 2, Blocks.CAMPFIRE.defaultBlockState());
        for (int[] side : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            p.set(cx + side[0], 1, cz + 2 + side[1], Blocks.BRICK_WALL.defaultBlockState());
        }
        // Opening in the roof above the campfire, topped by a brick chimney.
        p.set(cx, 5, cz + 2, Blocks.AIR.defaultBlockState());
        p.fill(cx, 6, cz + 2, cx, 8, cz + 2, Blocks.BRICK_WALL.defaultBlockState());
        // These lanterns replace the top log of the posts at z=cz+1 and hang from the roof slab at
        // y=5.
        for (int x : new int[]{cx - 5, cx + 5}) {
            p.set(x, 4, cz + 1,
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }
}
