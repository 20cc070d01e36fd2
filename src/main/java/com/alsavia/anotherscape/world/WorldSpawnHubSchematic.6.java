package com.alsavia.anotherscape.world;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

final class WorldSpawnHubSchematic {

    /**
     * Builds a 15 by 13 tavern (x 17..31, z 15..27) with its door in the north wall, a porch in
     * front and a fireplace inside. Later placements overwrite earlier ones, so the call order
     * here sets what survives.
     */
    private static void buildTavern(Builder player) {
        int westX = 17;
        int eastX = 31;
        int northZ = 15;
        int southZ = 27;
        int doorwayX = 24;
        // The cleared box reaches the step at z = 11, the porch ends at x 16 and 32, and the ridge
        // and chimney cap at y = 15.
        player.clearBox(westX - 2, 1, northZ - 4, eastX + 2, 16, southZ + 2);
        player.fill(westX, -1, northZ, eastX, -1, southZ, Blocks.STONE_BRICKS.defaultBlockState());
        player.fill(westX, 0, northZ, eastX, 0, southZ, Blocks.SPRUCE_PLANKS.defaultBlockState());
        for (int height = 1; height <= 7; height++) {
            for (int x = westX; x <= eastX; x++) {
                for (int z = northZ; z <= southZ; z++) {
                    boolean wall = x == westX || x == eastX || z == northZ || z == southZ;
                    if (wall) {
                        // Posts fall every 5 along the north and south walls (x = 17, 22, 27) and
                        // every 4 along the east and west walls (z = 15, 19, 23, 27). Rows 1 and 7
                        // are a full sill and plate.
                        boolean timber = height == 1 || height == 7
                            || ((z == northZ || z == southZ) && Math.floorMod(x - westX, 5) == 0)
                            || ((x == westX || x == eastX) && Math.floorMod(z - northZ, 4) == 0);
                        BlockState state = timber ? Blocks.DARK_OAK_LOG.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState();
                        player.set(x, height, z, state);
                    }
                }
            }
        }

        // Clears both wall blocks at x 23 and 24 before the lower and upper door halves are set
        // one by one.
        player.clearBox(doorwayX - 1, 1, northZ, doorwayX, 2, northZ);
        BlockState leftDoor = Blocks.SPRUCE_DOOR.defaultBlockState()
            .setValue(DoorBlock.FACING, Direction.NORTH)
            .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        BlockState rightDoor = leftDoor.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT);
        player.set(doorwayX - 1, 1, northZ, leftDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        player.set(doorwayX - 1, 2, northZ, leftDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        player.set(doorwayX, 1, northZ, rightDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        player.set(doorwayX, 2, northZ, rightDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        fillWalkway(player, westX, 12, doorwayX + 2, northZ - 1);

        // Must run after the wall loop so the glass replaces planks. On the north wall it skips
        // the posts at x 17, 22 and 27.
        for (int x : new int[]{19, 20, 28, 29}) {
            player.set(x, 3, northZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
            player.set(x, 4, northZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }

        // Places glass at z = 18, 21 and 24, between the posts at 15, 19, 23 and 27.
        for (int z = 18; z <= 24; z += 3) {
            player.set(westX, 3, z, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
            player.set(eastX, 3, z, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }

        for (int x : new int[]{19, 22, 26, 29}) {
            player.set(x, 3, southZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }

        player.fill(20, 8, northZ, 28, 10, northZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        player.fill(22, 11, northZ, 26, 11, northZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        player.fill(21, 8, northZ - 1, 27, 10, northZ - 1, Blocks.DARK_OAK_PLANKS.defaultBlockState());

        for (int x = 21; x <= 27; x++) {
            if (x == 21 || x == 27) {
                player.fill(x, 8, northZ - 2, x, 10, northZ - 2, Blocks.CUT_COPPER.defaultBlockState());
            }
        }

        player.fill(22, 10, northZ - 2, 26, 10, northZ - 2, Blocks.CUT_COPPER.defaultBlockState());
        player.set(doorwayX, 9, northZ - 2,
            Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        player.set(doorwayX, 7, northZ - 1,
            Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        // Roof slopes rise from the north and south walls towards the ridge at z = 21.
        for (int layer = 0; layer <= 7; layer++) {
            // Layer n puts planks at z = 14 + n and z = 28 - n, height 8 + n. Both slopes reach z
            // = 21 at y = 15, and x runs one block past each side wall as an overhang.
            int frontZ = northZ - 1 + layer;
            int backZ = southZ + 1 - layer;
            int y = 8 + layer;
            for (int x = westX - 1; x <= eastX + 1; x++) {
                player.set(x, y, frontZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
                player.set(x, y, backZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
            }
        }

        player.fill(westX, 8, northZ, westX, 8, southZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        player.fill(eastX, 8, northZ, eastX, 8, southZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        // Fills each gable end one block inside the slope. For example, side 6 at y = 14 covers
        // only z = 21, beneath roof layer 6 at z 20 and 22.
        for (int side = 1; side <= 6; side++) {
            int y = 8 + side;
            player.fill(westX, y, northZ + side, westX, y, southZ - side, Blocks.SPRUCE_PLANKS.defaultBlockState());
            player.fill(eastX, y, northZ + side, eastX, y, southZ - side, Blocks.SPRUCE_PLANKS.defaultBlockState());
        }

        // Replaces the plank that both slopes leave at y = 15, z = 21 with a slab along the ridge.
        player.fill(westX - 1, 15, 21, eastX + 1, 15, 21, Blocks.DARK_OAK_SLAB.defaultBlockState());

        player.fill(westX - 1, 0, northZ - 3, eastX + 1, 0, northZ - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
        player.fill(westX - 1, 1, northZ - 3, westX - 1, 5, northZ - 3, Blocks.DARK_OAK_FENCE.defaultBlockState());
        player.fill(eastX + 1, 1, northZ - 3, eastX + 1, 5, northZ - 3, Blocks.DARK_OAK_FENCE.defaultBlockState());
        player.fill(westX - 1, 6, northZ - 3, eastX + 1, 6, northZ - 1, Blocks.DARK_OAK_SLAB.defaultBlockState());
        // The rails stop at x 21 and 27, leaving a gap over x 22..26 centred on the doorway at 24.
        player.fill(westX - 1, 1, northZ - 3, doorwayX - 3, 1, northZ - 3, Blocks.DARK_OAK_FENCE.defaultBlockState());
        player.fill(doorwayX + 3, 1, northZ - 3, eastX + 1, 1, northZ - 3, Blocks.DARK_OAK_FENCE.defaultBlockState());
        player.fill(doorwayX - 2, 0, northZ - 4, doorwayX + 1, 0, northZ - 4, Blocks.SPRUCE_PLANKS.defaultBlockState());
        for (int x : new int[]{westX, eastX}) {
            player.set(x, 5, northZ - 3,
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }

        // This step runs after the roof, so the chimney up to y = 14 replaces the back-slope
        // planks at z 23 and 24 (y 12 and 13) instead of being capped by them.
        player.fill(29, 1, 22, 30, 6, 25, Blocks.COBBLESTONE.defaultBlockState());
        // Hollows out the hearth after the solid fill. The netherrack and campfire then go into
        // its floor.
        player.clearBox(29, 2, 23, 29, 4, 24);
        player.fill(29, 1, 23, 29, 1, 24, Blocks.NETHERRACK.defaultBlockState());
        player.fill(29, 2, 23, 29, 2, 24, Blocks.CAMPFIRE.defaultBlockState());
        player.fill(29, 7, 23, 30, 14, 24, Blocks.COBBLESTONE.defaultBlockState());
        player.fill(29, 15, 23, 30, 15, 24, Blocks.COBBLESTONE_SLAB.defaultBlockState());

        player.fill(28, 1, 18, 28, 2, 25, Blocks.BARREL.defaultBlockState());
        player.fill(27, 2, 18, 27, 2, 25,
            Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        player.fill(30, 5, 17, 30, 5, 21,
            Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));

        for (int z = 18; z <= 24; z += 2) {
            player.set(26, 1, z, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
        }
        for (int[] table : new int[][]{{20, 19}, {23, 23}, {20, 25}}) {
            player.set(table[0], 1, table[1], Blocks.OAK_FENCE.defaultBlockState());
            player.set(table[0], 2, table[1], Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
            player.set(table[0] - 1, 1, table[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
            player.set(table[0] + 1, 1, table[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
        }

        for (int[] light : new int[][]{{20, 20}, {24, 24}}) {
            player.fill(light[0], 7, light[1], light[0], 9, light[1], Blocks.CHAIN.defaultBlockState());
            player.set(light[0], 6, light[1],
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    private static void buildResidences(Builder player) {
        buildTwoStoryHouse(player, -44, -22, false);
        buildTwoStoryHouse(player, -44, 22, true);
        buildCottage(player, -30, 40,
            Blocks.OAK_PLANKS.defaultBlockState(), Blocks.SPRUCE_LOG.defaultBlockState(), Blocks.BRICK_STAIRS.defaultBlockState());
        buildCottage(player, 31, 36,
            Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState());
    }

    /**
     * Builds a 13 by 11 two-storey house centred on (cx, cz) with its door in the east wall. pale
     * only swaps materials.
     */
    private static void buildTwoStoryHouse(Builder player, int cx, int cz, boolean pale) {
        int minX = cx - 6;
        int maxX = cx + 6;
        int minZ = cz - 5;
        int maxZ = cz + 5;
        BlockState wall = pale ? Blocks.BIRCH_PLANKS.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState();
        BlockState beam = pale ? Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState() : Blocks.DARK_OAK_LOG.defaultBlockState();
        BlockState roof = pale ? Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState() : Blocks.DARK_OAK_STAIRS.defaultBlockState();
        BlockState door = (pale ? Blocks.BIRCH_DOOR : Blocks.OAK_DOOR).defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);

        // The box extends 3 east because the porch step sits at maxX + 3. It reaches y = 18 for
        // the ridge and chimney caps.
        player.clearBox(minX - 2, 1, minZ - 2, maxX + 3, 18, maxZ + 2);
        player.fill(minX, -2, minZ, maxX, -1, maxZ, Blocks.STONE_BRICKS.defaultBlockState());
        player.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.SPRUCE_PLANKS.defaultBlockState());

        for (int y = 1; y <= 11; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x != minX && x != maxX && z != minZ && z != maxZ) continue;
                    // Rows 1, 6 and 11 are the ground sill, the upper-floor line and the top
                    // plate. Posts at z = minZ, cz and maxZ, and x = minX, cx and maxX, put one
                    // where the door goes at (maxX, cz). The door placement below replaces it.
                    boolean timber = y == 1 || y == 6 || y == 11
                        || ((x == minX || x == maxX) && Math.floorMod(z - minZ, 5) == 0)
                        || ((z == minZ || z == maxZ) && Math.floorMod(x - minX, 6) == 0);
                    player.set(x, y, z, timber ? beam : wall);
                }
            }
        }

        player.set(maxX, 1, cz, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        player.set(maxX, 2, cz, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        player.fill(maxX + 1, 0, cz - 2, maxX + 2, 0, cz + 2, Blocks.SPRUCE_PLANKS.defaultBlockState());
        player.set(maxX + 3, 0, cz, Blocks.SPRUCE_PLANKS.defaultBlockState());
        player.fill(maxX + 1, 1, cz - 2, maxX + 1, 4, cz - 2, Blocks.OAK_FENCE.defaultBlockState());
        player.fill(maxX + 1, 1, cz + 2, maxX + 1, 4, cz + 2, Blocks.OAK_FENCE.defaultBlockState());
        player.fill(maxX + 1, 5, cz - 2, maxX + 1, 5, cz + 2, Blocks.SPRUCE_SLAB.defaultBlockState());
        // These lanterns replace the top block of each fence post, so the posts show fence at y
        // 1..3 only.
        player.set(maxX + 1, 4, cz - 2, Blocks.LANTERN.defaultBlockState());
        player.set(maxX + 1, 4, cz + 2, Blocks.LANTERN.defaultBlockState());

        // One window row per storey, at cz ± 3 and cx ± 3, so none lands on a post.
        for (int y : new int[]{3, 8}) {
            for (int z : new int[]{cz - 3, cz + 3}) {
                player.set(maxX, y, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                player.set(minX, y, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
            }
            for (int x : new int[]{cx - 3, cx + 3}) {
                player.set(x, y, minZ, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                player.set(x, y, maxZ, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
            }
        }

        player.fill(minX + 1, 6, minZ + 1, maxX - 1, 6, maxZ - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
        // The opening has to be cut after the upper floor is laid at y = 6, or the floor fill
        // would close it again.
        for (SpawnHouseStairModel.Offset opening : SpawnHouseStairModel.upperFloorOpening(cx, cz)) {
            player.set(opening.x(), opening.y(), opening.z(), Blocks.AIR.defaultBlockState());
        }
        var ascendingStair = Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);
        for (SpawnHouseStairModel.Offset step : SpawnHouseStairModel.steps(cx, cz)) {
            // Fills planks from the ground floor up to just under each step so no stair or railing
            // is left floating.
            player.fill(step.x(), 0, step.z(), step.x(), step.y() - 1, step.z(),
                Blocks.SPRUCE_PLANKS.defaultBlockState());
            player.set(step.x(), step.y(), step.z(), ascendingStair);
        }
        var stairRailing = Blocks.OAK_FENCE.defaultBlockState()
            .setValue(BlockStateProperties.NORTH, true)
            .setValue(BlockStateProperties.SOUTH, true);
        for (SpawnHouseStairModel.Offset railing : SpawnHouseStairModel.flightRailings(cx, cz)) {
            player.fill(railing.x(), 0, railing.z(), railing.x(), railing.y() - 1, railing.z(),
                Blocks.SPRUCE_PLANKS.defaultBlockState());
            player.set(railing.x(), railing.y(), railing.z(), stairRailing);
        }
        for (SpawnHouseStairModel.Offset railing : SpawnHouseStairModel.upperFloorRailings(cx, cz)) {
            player.set(railing.x(), railing.y(), railing.z(), stairRailing);
        }
        player.fill(cx - 3, 7, cz + 4, cx - 2, 7, cz + 4, Blocks.OAK_FENCE.defaultBlockState()
            .setValue(BlockStateProperties.EAST, true)
            .setValue(BlockStateProperties.WEST, true));

        player.fill(minX + 1, 1, minZ + 1, minX + 1, 1, minZ + 3, Blocks.BARREL.defaultBlockState());
        player.set(minX + 2, 1, minZ + 1, Blocks.FURNACE.defaultBlockState());
        player.set(minX + 3, 1, minZ + 1, Blocks.SMOKER.defaultBlockState());
        player.set(cx + 2, 1, cz, Blocks.OAK_FENCE.defaultBlockState());
        player.set(cx + 2, 2, cz, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        player.set(cx + 2, 1, cz - 1, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.SOUTH));
        player.set(cx + 2, 1, cz + 1, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.NORTH));
        player.fill(maxX - 1, 1, minZ + 1, maxX - 1, 4, minZ + 1, Blocks.BOOKSHELF.defaultBlockState());
        player.set(maxX - 1, 1, maxZ - 1, Blocks.CRAFTING_TABLE.defaultBlockState());

        placeBed(player, cx + 1, 7, cz - 2, Direction.NORTH,
            pale ? Blocks.BLUE_BED.defaultBlockState() : Blocks.RED_BED.defaultBlockState());
        player.set(cx + 2, 7, cz - 3, Blocks.BARREL.defaultBlockState());
        player.set(cx + 2, 8, cz - 3, Blocks.LANTERN.defaultBlockState());
        player.set(cx + 4, 7, cz - 3,
            Blocks.LECTERN.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        player.set(minX + 1, 7, maxZ - 1, Blocks.CHEST.defaultBlockState());
        player.set(minX + 2, 7, maxZ - 1, Blocks.LOOM.defaultBlockState());
        player.fill(maxX - 1, 7, maxZ - 1, maxX - 1, 10, maxZ - 1, Blocks.BOOKSHELF.defaultBlockState());

        player.set(cx, 5, cz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        // Tie beam at y = 11, with a lantern hanging under it at y = 10. The lower lantern at y =
        // 5 hangs from the upper floor.
        player.fill(minX + 1, 11, cz, maxX - 1, 11, cz, beam);
        player.set(cx, 10, cz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        for (int side = 0; side <= 6; side++) {
            // Side n puts stairs at minX - 1 + n and maxX + 1 - n, height 12 + n, so side 6 meets
            // at cx ± 1, y = 18. The roof also overhangs one block past the north and south walls.
            int leftX = minX - 1 + side;
            int rightX = maxX + 1 - side;
            int y = 12 + side;
            BlockState leftRoof = roof.setValue(StairBlock.FACING, Direction.EAST);
            BlockState rightRoof = roof.setValue(StairBlock.FACING, Direction.WEST);
            player.fill(leftX, y, minZ - 1, leftX, y, maxZ + 1, leftRoof);
            player.fill(rightX, y, minZ - 1, rightX, y, maxZ + 1, rightRoof);
            // Closes the gable ends between the slopes. At side 6 this fills only x = cx, which
            // the ridge slab then replaces.
            player.fill(leftX + 1, y, minZ, rightX - 1, y, minZ, wall);
            player.fill(leftX + 1, y, maxZ, rightX - 1, y, maxZ, wall);
        }
        BlockState ridge = pale ? Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState() : Blocks.DARK_OAK_SLAB.defaultBlockState();
        player.fill(cx, 18, minZ - 1, cx, 18, maxZ + 1, ridge);
        // Placed after the roof, so the 2 by 2 brick column replaces the stairs it passes through
        // (y 15 at minX + 2, y 16 at minX + 3).
        player.fill(minX + 2, 12, maxZ - 2, minX + 3, 17, maxZ - 1, Blocks.BRICKS.defaultBlockState());
        player.set(minX + 2, 18, maxZ - 2, Blocks.BRICK_SLAB.defaultBlockState());
        player.set(minX + 3, 18, maxZ - 1, Blocks.BRICK_SLAB.defaultBlockState());
        player.fill(maxX + 2, 0, cz - 5, maxX + 2, 0, cz - 3, Blocks.MOSS_BLOCK.defaultBlockState());
        player.set(maxX + 2, 1, cz - 5, Blocks.ALLIUM.defaultBlockState());
        player.set(maxX + 2, 1, cz - 3, Blocks.AZURE_BLUET.defaultBlockState());
    }
}
