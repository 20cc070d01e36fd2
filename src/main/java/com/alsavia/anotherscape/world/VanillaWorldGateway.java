/*
 * Places and checks a gateway: a 3-wide, 4-tall sheet of the mod's portal block inside a ring of
 * gold blocks. ensureOverworldEndpoint targets the column 12 blocks along +X from the shared
 * spawn. It scans every usable Y there for a complete portal. If any exist, it keeps the lowest,
 * strips the higher ones, and repairs a standing spot in front. Otherwise it carves a stone-brick
 * court, builds the frame through buildFrame, and repairs the same spot. isComplete, which the
 * scan relies on, looks only at the portal interior, never the gold frame.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.VanillaWorldPortalBlock;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class VanillaWorldGateway {
    /**
     * Every endpoint faces west, and the portal row runs along getClockWise of west, which is
     * north.
     */
    public static final Direction OVERWORLD_FACING = Direction.WEST;
    private static final int FIXED_WIDTH = 3;
    private static final int FIXED_HEIGHT = 4;
    /**
     * The court spans forward -4..4 and sideways -4..6, a 9 by 11 area around the frame's columns
     * -1..3.
     */
    private static final int COURT_FORWARD_MIN = -4;
    private static final int COURT_FORWARD_MAX = 4;
    private static final int COURT_HORIZONTAL_MIN = -4;
    private static final int COURT_HORIZONTAL_MAX = 6;

    private VanillaWorldGateway() {
    }

    /**
     * Portal cells fill columns 0..FIXED_WIDTH-1 and rows 0..FIXED_HEIGHT-1 from portalBottom, and
     * gold fills the surrounding 5 by 6 ring. The caller's setter chooses how blocks are written.
     * The portal's AXIS is taken from the row direction, so the sheet lies in the frame's plane.
     */
    public static void buildFrame(BiConsumer<BlockPos, BlockState> setter, BlockPos portalBottom, Direction facing) {
        Direction right = facing.getClockWise();
        BlockState frame = Blocks.GOLD_BLOCK.defaultBlockState();
        BlockState portal = ModBlocks.VANILLA_WORLD_PORTAL.get()
                .defaultBlockState()
                .setValue(VanillaWorldPortalBlock.AXIS, right.getAxis());

        // The bottom and top rows run from -1 to FIXED_WIDTH, so they include the four corners.
        for (int horizontal = -1; horizontal <= FIXED_WIDTH; horizontal++) {
            setter.accept(portalBottom.relative(right, horizontal).below(), frame);
            setter.accept(portalBottom.relative(right, horizontal).above(FIXED_HEIGHT), frame);
        }
        for (int vertical = 0; vertical < FIXED_HEIGHT; vertical++) {
            setter.accept(portalBottom.relative(right, -1).above(vertical), frame);
            setter.accept(portalBottom.relative(right, FIXED_WIDTH).above(vertical), frame);
            for (int horizontal = 0; horizontal < FIXED_WIDTH; horizontal++) {
                setter.accept(portalBottom.relative(right, horizontal).above(vertical), portal);
            }
        }
    }

    /**
     * All 12 interior cells must be the portal block with the row's axis. The first wrong block or
     * wrong axis returns false.
     */
    public static boolean isComplete(ServerLevel level, BlockPos portalBottom, Direction facing) {
        Direction right = facing.getClockWise();
        Direction.Axis axis = right.getAxis();
        for (int vertical = 0; vertical < FIXED_HEIGHT; vertical++) {
            for (int horizontal = 0; horizontal < FIXED_WIDTH; horizontal++) {
                BlockState state = level.getBlockState(portalBottom.relative(right, horizontal).above(vertical));
                if (!state.is(ModBlocks.VANILLA_WORLD_PORTAL.get())
                        || state.getValue(VanillaWorldPortalBlock.AXIS) != axis) {
                    return false;
                }
            }
        }
        return true;
    }

    public static BlockPos ensureOverworldEndpoint(ServerLevel level) {
        BlockPos sharedSpawn = level.getSharedSpawnPos();
        int targetX = sharedSpawn.getX() + 12;
        int targetZ = sharedSpawn.getZ();
        // getChunkAt loads the target chunk so the block reads and heightmap below see real
        // terrain rather than an unloaded chunk.
        level.getChunkAt(new BlockPos(targetX, sharedSpawn.getY(), targetZ));
        // The upper bound keeps the top frame row, at y + FIXED_HEIGHT, at most one below the max
        // build height.
        List<Integer> existingEndpointYs = VanillaWorldGatewayPlacementModel.completeEndpointYs(
                level.getMinBuildHeight(),
                level.getMaxBuildHeight() - FIXED_HEIGHT,
                y -> isComplete(level, new BlockPos(targetX, y, targetZ), OVERWORLD_FACING)
        );
        if (!existingEndpointYs.isEmpty()) {
            // Ys come back ascending, so found endpoints at 70 and 95 keep 70 and remove the one
            // at 95.
            BlockPos groundEndpoint = new BlockPos(targetX, existingEndpointYs.getFirst(), targetZ);
            for (int index = 1; index < existingEndpointYs.size(); index++) {
                removeDuplicateEndpoint(
                        level,
                        new BlockPos(targetX, existingEndpointYs.get(index), targetZ)
                );
            }
            repairArrivalPocket(level, groundEndpoint);
            return groundEndpoint;
        }

        int terrainY = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                targetX,
                targetZ
        ) + 1;
        // For example, spawn Y 64 with a heightmap value of 69 gives terrainY 70 and arrivalY 70.
        // The portal never sits below spawn height.
        int arrivalY = Math.max(sharedSpawn.getY(), terrainY);
        BlockPos portalBottom = new BlockPos(targetX, arrivalY, targetZ);
        Direction right = OVERWORLD_FACING.getClockWise();
        for (int forward = COURT_FORWARD_MIN; forward <= COURT_FORWARD_MAX; forward++) {
            for (int horizontal = COURT_HORIZONTAL_MIN; horizontal <= COURT_HORIZONTAL_MAX; horizontal++) {
                BlockPos floor = portalBottom.below()
                        .relative(OVERWORLD_FACING, forward)
                        .relative(right, horizontal);
                level.setBlock(floor, Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
                // Air is set on FIXED_HEIGHT+2 = 6 layers above each floor tile, which covers the
                // portal, the top frame row and one more layer.
                for (int vertical = 1; vertical <= FIXED_HEIGHT + 2; vertical++) {
                    level.setBlock(floor.above(vertical), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // The court is written with UPDATE_ALL. The frame is written with flags that send changes
        // to clients but leave out neighbour notifications.
        buildFrame((position, state) -> level.setBlock(position, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE),
                portalBottom,
                OVERWORLD_FACING
        );
        repairArrivalPocket(level, portalBottom);
        return portalBottom;
    }

    /**
     * The pocket is two blocks west of the portal's first column: one stone-brick floor block with
     * three air blocks above it. It runs on both branches, so a reused endpoint also gets a clear
     * spot.
     */
    private static void repairArrivalPocket(ServerLevel level, BlockPos portalBottom) {
        BlockPos arrival = portalBottom.relative(OVERWORLD_FACING, 2);
        level.setBlock(arrival.below(), Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
        for (int vertical = 0; vertical <= 2; vertical++) {
            level.setBlock(arrival.above(vertical), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Walks the same court and frame footprint as placement, but removes only stone bricks, gold
     * and portal blocks, leaving other terrain in place.
     */
    private static void removeDuplicateEndpoint(ServerLevel level, BlockPos portalBottom) {
        Direction right = OVERWORLD_FACING.getClockWise();
        for (int forward = COURT_FORWARD_MIN; forward <= COURT_FORWARD_MAX; forward++) {
            for (int horizontal = COURT_HORIZONTAL_MIN; horizontal <= COURT_HORIZONTAL_MAX; horizontal++) {
                BlockPos floor = portalBottom.below()
                        .relative(OVERWORLD_FACING, forward)
                        .relative(right, horizontal);
                if (level.getBlockState(floor).is(Blocks.STONE_BRICKS)) {
                    level.setBlock(floor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }

        for (int horizontal = -1; horizontal <= FIXED_WIDTH; horizontal++) {
            clearEndpointBlock(level, portalBottom.relative(right, horizontal).below());
            clearEndpointBlock(level, portalBottom.relative(right, horizontal).above(FIXED_HEIGHT));
        }
        for (int vertical = 0; vertical < FIXED_HEIGHT; vertical++) {
            clearEndpointBlock(level, portalBottom.relative(right, -1).above(vertical));
            clearEndpointBlock(level, portalBottom.relative(right, FIXED_WIDTH).above(vertical));
            for (int horizontal = 0; horizontal < FIXED_WIDTH; horizontal++) {
                clearEndpointBlock(level, portalBottom.relative(right, horizontal).above(vertical));
            }
        }
    }

    private static void clearEndpointBlock(ServerLevel level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        if (state.is(Blocks.GOLD_BLOCK) || state.is(ModBlocks.VANILLA_WORLD_PORTAL.get())) {
            level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
