/*
 * Computes the outline and collision shape of a rope block from its axis and a links bitmask. link
 * turns an offset into the bit for one of eight compass directions, and callers combine these bits
 * into the LINKS value. The shape for every nonzero mask is built once at class load by shapes(),
 * and getShape looks it up.
 */
package com.alsavia.anotherscape.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Rope block whose {@code links} bitmask records which of the eight horizontal
 * directions it connects to. Each set bit adds an arm running from the block
 * centre to its edge; with no links the rope is a thin beam along its axis.
 */
public final class AgilityRopeBlock extends RotatedPillarBlock {
    public static final IntegerProperty LINKS = IntegerProperty.create("links", 0, 255);

    /**
     * Index i is the bit position used by link and shapes. Entries run clockwise from north
     * (negative Z) to north-west, so bit 0 is north, bit 2 east, bit 4 south and bit 6 west.
     */
    private static final int[][] DIRECTIONS = {
            {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
    };

    private static final VoxelShape X = box(0, 12, 5, 16, 16, 11);
    private static final VoxelShape Z = box(5, 12, 0, 11, 16, 16);
    /**
     * Must come after DIRECTIONS, because static fields initialise in order and shapes() reads it.
     */
    private static final VoxelShape[] LINK_SHAPES = shapes();

    public AgilityRopeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LINKS, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LINKS);
    }

    /** Returns the direction bit for the sign of the given offset, or zero when both offsets are zero. */
    public static int link(int dx, int dz) {
        for (int i = 0; i < DIRECTIONS.length; i++) {
            // Only the signs matter, so link(5, -3) matches {1, -1} at index 1 and returns 2.
            if (DIRECTIONS[i][0] == Integer.signum(dx) && DIRECTIONS[i][1] == Integer.signum(dz)) {
                return 1 << i;
            }
        }
        return 0;
    }

    private static VoxelShape[] shapes() {
        VoxelShape[] arms = new VoxelShape[8];
        VoxelShape[] result = new VoxelShape[256];
        for (int i = 0; i < arms.length; i++) {
            arms[i] = Shapes.empty();
            // Steps a 6-wide, 4-high square from the centre (8) out to the edge. For a diagonal,
            // step 8 puts the square's centre on a corner: x=16, z=0 clamps to the box 13..16 by
            // 0..3.
            for (int step = 0; step <= 8; step++) {
                int x = 8 + DIRECTIONS[i][0] * step;
                int z = 8 + DIRECTIONS[i][1] * step;
                arms[i] = Shapes.or(arms[i], box(Math.max(0, x - 3), 12, Math.max(0, z - 3),
                        Math.min(16, x + 3), 16, Math.min(16, z + 3)));
            }
        }
        // Mask 0 is left null. getShape never reads it, because zero links falls back to the axis
        // beams X or Z.
        for (int mask = 1; mask < result.length; mask++) {
            VoxelShape shape = Shapes.empty();
            for (int i = 0; i < arms.length; i++) {
                if ((mask & 1 << i) != 0) {
                    shape = Shapes.or(shape, arms[i]);
                }
            }
            result[mask] = shape.optimize();
        }
        return result;
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context
    ) {
        int links = state.getValue(LINKS);
        return links == 0 ? (state.getValue(AXIS) == Direction.Axis.X ? X : Z) : LINK_SHAPES[links];
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context
    ) {
        return getShape(state, level, pos, context);
    }
}
