package com.alsavia.anotherscape.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class OsrsRaidSchematicBuilder {
    /**
     * x and z give the room centre, and floorY is the floor level. The walls sit at x±halfX and
     * z±halfZ, which is where openCoxRoomEntrances cuts its doorways.
     */
    private record CoxRoom(CoxRoomType type, int x, int floorY, int z, int halfX, int halfZ) {}

    /**
     * The gate spans x 107..117 and y 1..6 in the plane z=253, making an opening 11 wide and 6
     * tall.
     */
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_OLM =
            new ArenaPlacer.RaidGate(107, 1, 253, 117, 6, 253);
    /**
     * This is a one-block gate at (0, 51, -301). It is used only as the final gate of the ToB
     * completion exit.
     */
    private static final ArenaPlacer.RaidGate TOB_COMPLETION_MARKER =
            new ArenaPlacer.RaidGate(0, 51, -301, 0, 51, -301);
    private static final ArenaPlacer.RaidGate TOA_GATE_5 =
            new ArenaPlacer.RaidGate(-5, 1, -62, 5, 6, -62);

    /**
     * All offsets are relative to the room centre, and y+1 is the first layer above the floor.
     */
    private static void decorateCoxRoom(ArenaPlacer placer, CoxRoom room) {
        int x = room.x();
        int y = room.floorY();
        int z = room.z();
        switch (room.type()) {
            case TEKTON -> {
                borderedFloor(placer, x, y + 1, z, 8, 6, state(Blocks.MAGMA_BLOCK), state(Blocks.OBSIDIAN));
                placer.fill(x - 3, y + 2, z - 2, x + 3, y + 3, z + 2, state(Blocks.COPPER_BLOCK));
                placer.fill(x - 18, y + 1, z - 12, x - 14, y + 1, z + 12, state(Blocks.LAVA));
                placer.fill(x + 14, y + 1, z - 12, x + 18, y + 1, z + 12, state(Blocks.LAVA));
            }
            case JEWELLED_CRABS -> {
                // crystals[i] colours the pillar at points[i], so both arrays must stay the same
                // length. These coloured pillars are the unsolved state that isCoxCrabPuzzleSolved
                // checks against white glass.
                BlockState[] crystals = {
                        state(Blocks.RED_STAINED_GLASS),
                        state(Blocks.BLUE_STAINED_GLASS),
                        state(Blocks.GREEN_STAINED_GLASS)
                };
                int[][] points = {{-10, -8}, {10, -8}, {-10, 8}};
                for (int i = 0; i < points.length; i++) {
                    placer.fill(x + points[i][0] - 1, y + 1, z + points[i][1] - 1,
                            x + points[i][0] + 1, y + 5, z + points[i][1] + 1, crystals[i]);
                    placer.set(x + points[i][0], y + 6, z + points[i][1], state(Blocks.SEA_LANTERN));
                }
                // This runs after the pillars are placed. The strip it clears is x-2..x+2, so it
                // does not touch the pillars at x±10.
                flattenCoxCrabRoom(placer);
            }
            case SCAVENGERS -> {
                placer.fill(x - 10, y + 1, z - 8, x - 6, y + 3, z - 4, state(Blocks.BONE_BLOCK));
                placer.fill(x + 6, y + 1, z + 4, x + 10, y + 3, z + 8, state(Blocks.HAY_BLOCK));
                placer.fill(x - 3, y + 1, z - 3, x + 3, y + 1, z + 3, state(Blocks.COARSE_DIRT));
                placer.set(x, y + 2, z, state(Blocks.SOUL_CAMPFIRE));
            }
            case ICE_DEMON -> {
                placer.fill(x - 6, y + 1, z - 6, x + 6, y + 2, z + 6, state(Blocks.SNOW_BLOCK));
                for (int[] point : new int[][]{{-15, -11}, {15, -11}, {-15, 11}, {15, 11}}) {
                    placer.fill(x + point[0] - 1, y + 1, z + point[1] - 1,
                            x + point[0] + 1, y + 7, z + point[1] + 1, state(Blocks.BLUE_ICE));
                    placer.set(x + point[0], y + 8, z + point[1], state(Blocks.SOUL_LANTERN));
                }
            }
            case LIZARDMAN_SHAMANS -> {
                placer.fill(x - 16, y + 1, z - 3, x + 16, y + 1, z + 3, state(Blocks.LIME_CONCRETE));
                placer.fill(x - 2, y + 1, z - 13, x + 2, y + 1, z + 13, state(Blocks.MOSS_BLOCK));
                placer.fill(x - 14, y + 1, z - 11, x - 10, y + 4, z - 7, state(Blocks.MUD_BRICKS));
                placer.fill(x + 10, y + 1, z + 7, x + 14, y + 4, z + 11, state(Blocks.MUD_BRICKS));
            }
            case RESOURCE -> buildResourceRoomDetails(placer, room);
            case VESPULA -> {
                ellipseFloorAt(placer, x, y + 1, z, 12, 10, state(Blocks.END_STONE), state(Blocks.OBSIDIAN));
                for (int[] point : new int[][]{{-15, -10}, {15, -10}, {-15, 10}, {15, 10}}) {
                    placer.fill(x + point[0], y + 1, z + point[1], x + point[0], y + 8, z + point[1], state(Blocks.PURPUR_PILLAR));
                    placer.set(x + point[0], y + 9, z + point[1], state(Blocks.SHROOMLIGHT));
                }
            }
            case TIGHTROPE -> {
                // This one fill is at floor level itself, replacing a 41x29 area of the floor.
                placer.fill(x - 20, y, z - 14, x + 20, y, z + 14, state(Blocks.BLACK_CONCRETE));
                placer.fill(x - 18, y + 1, z - 2, x + 18, y + 1, z + 2, state(Blocks.DARK_OAK_SLAB));
                placer.fill(x - 2, y + 1, z - 12, x + 2, y + 1, z + 12, state(Blocks.DARK_OAK_SLAB));
                placer.fill(x - 18, y + 2, z - 4, x + 18, y + 2, z - 4, state(Blocks.CHAIN));
                placer.fill(x - 18, y + 2, z + 4, x + 18, y + 2, z + 4, state(Blocks.CHAIN));
            }
            case GUARDIANS -> {
                for (int dx : new int[]{-10, 10}) {
                    borderedFloor(placer, x + dx, y + 1, z, 7, 7, state(Blocks.POLISHED_DEEPSLATE), state(Blocks.COPPER_BLOCK));
                    for (int sx : new int[]{-5, 5}) {
                        for (int sz : new int[]{-5, 5}) {
                            placer.fill(x + dx + sx - 1, y + 2, z + sz - 1, x + dx + sx + 1, y + 7, z + sz + 1, state(Blocks.TUFF_BRICKS));
                            placer.set(x + dx + sx, y + 8, z + sz, state(Blocks.SOUL_LANTERN));
                        }
                    }
                }
            }
            case VASA_NISTIRIO -> {
                for (int[] point : new int[][]{{-14, -10}, {14, -10}, {-14, 10}, {14, 10}}) {
                    placer.fill(x + point[0] - 2, y + 1, z + point[1] - 2, x + point[0] + 2, y + 10, z + point[1] + 2, state(Blocks.AMETHYST_BLOCK));
                }
                borderedFloor(placer, x, y + 1, z, 8, 8, state(Blocks.CALCITE), state(Blocks.PURPLE_STAINED_GLASS));
            }
            case SKELETAL_MYSTICS -> {
                placer.fill(x - 16, y + 1, z - 12, x - 13, y + 6, z + 12, state(Blocks.BOOKSHELF));
                placer.fill(x + 13, y + 1, z - 12, x + 16, y + 6, z + 12, state(Blocks.BOOKSHELF));
                for (int dx : new int[]{-8, 0, 8}) {
                    placer.fill(x + dx - 2, y + 1, z - 2, x + dx + 2, y + 4, z + 2, state(Blocks.BONE_BLOCK));
                    placer.set(x + dx, y + 5, z, state(Blocks.SOUL_LANTERN));
                }
            }
            case MUTTADILES -> {
                ellipseFloorAt(placer, x, y + 1, z, 14, 11, state(Blocks.WATER), state(Blocks.DARK_PRISMARINE));
                placer.fill(x - 2, y + 1, z - 2, x + 2, y + 12, z + 2, state(Blocks.CRIMSON_STEM));
                placer.fill(x - 8, y + 10, z - 8, x + 8, y + 14, z + 8, state(Blocks.NETHER_WART_BLOCK));
            }
            // Room types without a case here get no decoration.
            default -> {
            }
        }
    }

    private static void flattenCoxCrabRoom(ArenaPlacer placer) {
        // This always uses the room at index 1, not the room passed to decorateCoxRoom, so
        // COX_CM_ROOMS[1] has to stay the jewelled crab room. It clears a 5-wide strip one block
        // above the floor, running 25 blocks along Z through the room centre.
        CoxRoom crabs = COX_CM_ROOMS[1];
        placer.fill(crabs.x() - 2, crabs.floorY() + 1, crabs.z() - 12,
                crabs.x() + 2, crabs.floorY() + 1, crabs.z() + 12, state(Blocks.AIR));
    }

    public static boolean isCoxCrabPuzzleSolved(ServerLevel level, BlockPos origin) {
        CoxRoom room = COX_CM_ROOMS[1];
        // These offsets must match the crystal points in decorateCoxRoom's JEWELLED_CRABS case.
        // The check reads exactly the pillars placed there.
        int[][] points = {{-10, -8}, {10, -8}, {-10, 8}};
        // The puzzle counts as solved only when all 3 pillars of 3x3x5 blocks are white stained
        // glass, 135 blocks in all. It returns false at the first block that is not.
        for (int[] point : points) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = 1; dy <= 5; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos crystal = origin.offset(
                                room.x() + point[0] + dx,
                                room.floorY() + dy,
                                room.z() + point[1] + dz
                        );
                        if (!level.getBlockState(crystal).is(Blocks.WHITE_STAINED_GLASS)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static void replaceCoxIceWithPermanentIce(ArenaPlacer placer) {
        // This scans the room at index 3 across its full footprint, for the ten layers from
        // floor+9 to floor+18. Only plain ice is replaced. Every other block is left as it is.
        CoxRoom ice = COX_CM_ROOMS[3];
        for (int x = ice.x() - ice.halfX(); x <= ice.x() + ice.halfX(); x++) {
            for (int y = ice.floorY() + 9; y <= ice.floorY() + 18; y++) {
                for (int z = ice.z() - ice.halfZ(); z <= ice.z() + ice.halfZ(); z++) {
                    BlockPos position = placer.pos(x, y, z);
                    if (placer.stateAt(position).is(Blocks.ICE)) {
                        placer.set(x, y, z, state(Blocks.PACKED_ICE));
                    }
                }
            }
        }
    }

    private static void buildResourceRoomDetails(ArenaPlacer placer, CoxRoom room) {
        int x = room.x();
        int y = room.floorY();
        int z = room.z();
        placer.fill(x - 11, y + 1, z - 9, x - 7, y + 2, z - 5, state(Blocks.SMOOTH_STONE));
        placer.fill(x + 7, y + 1, z - 9, x + 11, y + 2, z - 5, state(Blocks.CUT_COPPER));
        placer.set(x - 9, y + 3, z - 7, state(Blocks.FURNACE));
        placer.set(x - 7, y + 3, z - 7, state(Blocks.SMOKER));
        placer.set(x + 9, y + 3, z - 7, state(Blocks.CAULDRON));
        placer.set(x + 7, y + 3, z - 7, state(Blocks.BREWING_STAND));
        placer.fill(x - 11, y + 1, z + 5, x - 7, y + 2, z + 9, state(Blocks.HAY_BLOCK));
        placer.fill(x + 7, y + 1, z + 5, x + 11, y + 2, z + 9, state(Blocks.MELON));
        placer.fill(x - 3, y + 1, z - 3, x + 3, y + 1, z + 3, state(Blocks.POLISHED_TUFF));
        placer.set(x - 2, y + 2, z, state(Blocks.CRAFTING_TABLE));
        placer.set(x + 2, y + 2, z, state(Blocks.SMITHING_TABLE));
    }

    private static void connectCoxRow(ArenaPlacer placer, int start, int end) {
        // Each room i is linked to room i+1 for i from start to end-1, so end is the last room
        // included. For example, (0, 5) links 0-1 through 4-5. start == end links nothing.
        for (int i = start; i < end; i++) {
            connectRoomsX(placer, COX_CM_ROOMS[i], COX_CM_ROOMS[i + 1], 5,
                    state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        }
    }

    private static void connectRoomsX(ArenaPlacer placer, CoxRoom from, CoxRoom to, int halfWidth,
                                      BlockState floor, BlockState wall, BlockState accent) {
        // x1 sits one block inside the east wall of the more western room, and x2 one block inside
        // the west wall of the other room. For rooms at x=0 and x=60, both with halfX=20, that
        // gives x1=19 and x2=41. The corridor takes floorY and z from `from` only.
        int x1 = from.x() < to.x() ? from.x() + from.halfX() - 1 : to.x() + to.halfX() - 1;
        int x2 = from.x() < to.x() ? to.x() - to.halfX() + 1 : from.x() - from.halfX() + 1;
        corridorX(placer, x1, x2, from.floorY(), from.z(), halfWidth, 8, floor, wall, accent);
    }

    private static void connectRoomsWithStairs(ArenaPlacer placer, CoxRoom from, CoxRoom to, int halfWidth,
                                               BlockState floor, BlockState wall, BlockState accent) {
        // startZ is one block inside from's wall that faces `to`, and endZ is one block inside
        // to's facing wall. For z=0 and z=50 with halfZ=15, that gives 14 and 36. The stair keeps
        // from.x() the whole way.
        int startZ = from.z() < to.z() ? from.z() + from.halfZ() - 1 : from.z() - from.halfZ() + 1;
        int endZ = from.z() < to.z() ? to.z() - to.halfZ() + 1 : to.z() + to.halfZ() - 1;
        stairCorridorZ(placer, from.x(), startZ, from.floorY(), endZ, to.floorY(), halfWidth, 8, floor, wall, accent);
    }

    private static void openCoxRoomEntrances(ArenaPlacer placer) {
        for (int index = 0; index < COX_CM_ROOMS.length; index++) {
            CoxRoom room = COX_CM_ROOMS[index];
            // The door half-width is clamped to the range 3..6. halfX=20 gives 5, an 11-wide
            // opening. halfX=8 gives 3, and halfX=40 gives 6.
            int halfWidth = Math.min(6, Math.max(3, room.halfX() / 4));
            int halfLength = Math.min(6, Math.max(3, room.halfZ() / 4));
            // The rooms form three rows: indices 0-5, 6-10 and 11-16. The first room of a row gets
            // a north doorway at z-halfZ, and the last gets a south doorway at z+halfZ.
            boolean firstInRow = index == 0 || index == 6 || index == 11;
            boolean lastInRow = index == 5 || index == 10 || index == 16;
            if (firstInRow) {
                openRoomEntranceZ(placer, room.x(), room.floorY(), room.z() - room.halfZ(),
                        halfWidth, state(Blocks.COPPER_BLOCK));
            }
            if (lastInRow) {
                openRoomEntranceZ(placer, room.x(), room.floorY(), room.z() + room.halfZ(),
                        halfWidth, state(Blocks.COPPER_BLOCK));
            }
            // Side doorways follow these ranges exactly. Room 6 gets neither a west nor an east
            // opening. Rooms 5, 10 and 16 open west only, and rooms 0 and 11 open east only.
            boolean opensWest = (index >= 1 && index <= 5) || (index >= 7 && index <= 10) || (index >= 12 && index <= 16);
            boolean opensEast = (index >= 0 && index <= 4) || (index >= 7 && index <= 9) || (index >= 11 && index <= 15);
            if (opensWest) {
                openRoomEntranceX(placer, room.floorY(), room.x() - room.halfX(), room.z(),
                        halfLength, state(Blocks.COPPER_BLOCK));
            }
            if (opensEast) {
                openRoomEntranceX(placer, room.floorY(), room.x() + room.halfX(), room.z(),
                        halfLength, state(Blocks.COPPER_BLOCK));
            }
        }
        // These two doorways use absolute coordinates with floor 0 and are cut after every room
        // doorway. The second is centred on x=112 with half-width 5, which matches the 11-wide
        // span of COX_GATE_AFTER_OLM.
        openRoomEntranceZ(placer, 150, 0, 163, 4, state(Blocks.COPPER_BLOCK));
        openRoomEntranceZ(placer, 112, 0, 256, 5, state(Blocks.COPPER_BLOCK));
    }

    private static void buildCoxProgressionGates(ArenaPlacer placer) {
        for (ArenaPlacer.RaidGate gate : COX_PROGRESSION_GATES) {
            placeRaidGate(placer, gate, state(Blocks.RED_NETHER_BRICKS), state(Blocks.COPPER_BLOCK));
        }
    }

    private static void openRoomEntranceZ(ArenaPlacer placer, int centerX, int floorY, int z, int halfWidth, BlockState frame) {
        placer.fill(centerX - halfWidth, floorY + 1, z, centerX + halfWidth, floorY + 6, z, state(Blocks.AIR));
        placer.fill(centerX - halfWidth - 1, floorY + 1, z, centerX - halfWidth - 1, floorY + 6, z, frame);
        placer.fill(centerX + halfWidth + 1, floorY + 1, z, centerX + halfWidth + 1, floorY + 6, z, frame);
        placer.fill(centerX - halfWidth - 1, floorY + 7, z, centerX + halfWidth + 1, floorY + 7, z, frame);
    }

    private static void openRoomEntranceX(ArenaPlacer placer, int floorY, int x, int centerZ, int halfWidth, BlockState frame) {
        placer.fill(x, floorY + 1, centerZ - halfWidth, x, floorY + 6, centerZ + halfWidth, state(Blocks.AIR));
        placer.fill(x, floorY + 1, centerZ - halfWidth - 1, x, floorY + 6, centerZ - halfWidth - 1, frame);
        placer.fill(x, floorY + 1, centerZ + halfWidth + 1, x, floorY + 6, centerZ + halfWidth + 1, frame);
        placer.fill(x, floorY + 7, centerZ - halfWidth - 1, x, floorY + 7, centerZ + halfWidth + 1, frame);
    }

    private static void placeRaidGate(ArenaPlacer placer, ArenaPlacer.RaidGate gate, BlockState panel, BlockState frame) {
        // From here on, all bounds come from gate.fullSeal(), not from the record that was passed
        // in.
        gate = gate.fullSeal();
        placer.fill(gate.minX(), gate.minY(), gate.minZ(), gate.maxX(), gate.maxY(), gate.maxZ(), panel);
        // A gate that is flat in Z gets posts at minX-1 and maxX+1. Any other gate gets its posts
        // on the Z sides. A single-column gate, with minX == maxX and minZ == maxZ, takes the
        // first branch.
        if (gate.minZ() == gate.maxZ()) {
            placer.fill(gate.minX() - 1, gate.minY(), gate.minZ(), gate.minX() - 1, gate.maxY(), gate.minZ(), frame);
            placer.fill(gate.maxX() + 1, gate.minY(), gate.maxZ(), gate.maxX() + 1, gate.maxY(), gate.maxZ(), frame);
            placer.fill(gate.minX() - 1, gate.maxY() + 1, gate.minZ(), gate.maxX() + 1, gate.maxY() + 1, gate.maxZ(), frame);
        } else {
            placer.fill(gate.minX(), gate.minY(), gate.minZ() - 1, gate.maxX(), gate.maxY(), gate.minZ() - 1, frame);
            placer.fill(gate.minX(), gate.minY(), gate.maxZ() + 1, gate.maxX(), gate.maxY(), gate.maxZ() + 1, frame);
            placer.fill(gate.minX(), gate.maxY() + 1, gate.minZ() - 1, gate.maxX(), gate.maxY() + 1, gate.maxZ() + 1, frame);
        }
    }


    private static void placeToaProgressionGate(ArenaPlacer placer, ArenaPlacer.RaidGate gate) {
        BlockState panel = state(Blocks.RED_SANDSTONE);
        BlockState frame = state(Blocks.GOLD_BLOCK);

        // Unlike placeRaidGate, this uses the gate's bounds as given. Its posts also run up to
        // maxY+1 and meet the lintel.
        placer.fill(gate.minX(), gate.minY(), gate.minZ(), gate.maxX(), gate.maxY(), gate.maxZ(), panel);

        if (gate.minZ() == gate.maxZ()) {
            placer.fill(gate.minX() - 1, gate.minY(), gate.minZ(), gate.minX() - 1, gate.maxY() + 1, gate.minZ(), frame);
            placer.fill(gate.maxX() + 1, gate.minY(), gate.maxZ(), gate.maxX() + 1, gate.maxY() + 1, gate.maxZ(), frame);
            placer.fill(gate.minX() - 1, gate.maxY() + 1, gate.minZ(), gate.maxX() + 1, gate.maxY() + 1, gate.maxZ(), frame);
        } else {
            placer.fill(gate.minX(), gate.minY(), gate.minZ() - 1, gate.maxX(), gate.maxY() + 1, gate.minZ() - 1, frame);
            placer.fill(gate.minX(), gate.minY(), gate.maxZ() + 1, gate.maxX(), gate.maxY() + 1, gate.maxZ() + 1, frame);
            placer.fill(gate.minX(), gate.maxY() + 1, gate.minZ() - 1, gate.maxX(), gate.maxY() + 1, gate.maxZ() + 1, frame);
        }

        // Integer division truncates toward zero. For TOA_GATE_5 the lantern sits at (0, 7, -62)
        // and takes the place of one lintel block.
        int centerX = (gate.minX() + gate.maxX()) / 2;
        int centerZ = (gate.minZ() + gate.maxZ()) / 2;
        placer.set(centerX, gate.maxY() + 1, centerZ, state(Blocks.SEA_LANTERN));
    }
    private static void buildCoxCompletionExit(ArenaPlacer placer) {
        buildCompletionExit(placer, COX_GATE_AFTER_OLM, new ArenaPlacer.RaidGate(94, 1, 290, 106, 6, 290),
                100, 1, 287, 100, 0, 304,
                state(Blocks.COPPER_BLOCK), state(Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE));
    }

    private static void buildTobCompletionExit(ArenaPlacer placer) {
        buildCompletionExit(placer, TOB_COMPLETION_MARKER, new ArenaPlacer.RaidGate(-12, 53, -304, 12, 58, -304),
                0, 53, -301, 0, 52, -316,
                state(Blocks.GOLD_BLOCK), state(Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE),
                "minecraft:emerald_block");
    }

    private static void buildToaCompletionExit(ArenaPlacer placer) {
        buildCompletionExit(placer, TOA_GATE_5, new ArenaPlacer.RaidGate(-12, 1, -104, 12, 6, -104),
                0, 1, -101, 0, 0, -120,
                state(Blocks.GOLD_BLOCK), state(Blocks.STONE_PRESSURE_PLATE));
    }

    private static void buildCompletionExit(ArenaPlacer placer, ArenaPlacer.RaidGate finalGate,
                                            ArenaPlacer.RaidGate exitGate,
                                            int commandX, int commandY, int commandZ,
                                            int resetX, int resetY, int resetZ,
                                            BlockState frame, BlockState pressurePlate) {
        // This overload always passes "minecraft:air" as the final block id. Only the ToB exit
        // supplies a different one.
        buildCompletionExit(placer, finalGate, exitGate, commandX, commandY, commandZ, resetX, resetY, resetZ, frame, pressurePlate, "minecraft:air");
    }


}
