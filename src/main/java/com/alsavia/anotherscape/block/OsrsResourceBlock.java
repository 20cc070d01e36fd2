/*
 * Defines an invisible block whose state marks a resource by kind and by lower or upper half, with
 * shapes chosen per kind. Regular trees are two-block trunks: a full-cube outline, a narrower
 * collision column, and an upper half that turns to air unless a matching lower half sits below
 * it. Other kinds, including tree kinds flagged as persistent minigame resources, take their
 * outline from shape(). Persistent minigame resources have no collision at all.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OsrsResourceBlock extends Block {
    /**
     * The resource kind; trunk behaviour and every shape are chosen from it.
     */
    public static final EnumProperty<OsrsResourceKind> KIND = EnumProperty.create("kind", OsrsResourceKind.class);
    /**
     * Only trunk logic reads the half; other kinds keep the default LOWER.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * Three blocks wide in x and z, centred on this block, and six blocks tall.
     */
    private static final VoxelShape ROOTS_SHAPE = Block.box(-16.0, 0.0, -16.0, 32.0, 96.0, 32.0);
    /**
     * A 12 by 12 pixel column inset by 2 pixels on each side.
     */
    private static final VoxelShape TRUNK_SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 16.0, 14.0);
    /**
     * Three blocks wide and two blocks tall.
     */
    private static final VoxelShape ROCK_SHAPE = Block.box(-16.0, 0.0, -16.0, 32.0, 32.0, 32.0);

    public OsrsResourceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(KIND, OsrsResourceKind.TREE)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends Block> codec() {
        // The codec always yields this same instance and carries no properties.
        return com.mojang.serialization.MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND, HALF);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Trunks outline a full cube; every other kind uses its shape() box.
        return isTrunk(state) ? Shapes.block() : shape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Checked first, so these kinds never collide even though they still show an outline.
        if (state.getValue(KIND).isPersistentMinigameResource()) {
            return Shapes.empty();
        }
        return isTrunk(state) ? TRUNK_SHAPE : shape(state);
    }

    public static boolean isTrunk(BlockState state) {
        // The block check comes first because reading KIND from another block's state would throw.
        return state.getBlock() instanceof OsrsResourceBlock
                && state.getValue(KIND).isTree()
                && !state.getValue(KIND).isPersistentMinigameResource();
    }

    public static BlockPos trunkBase(BlockState state, BlockPos pos) {
        // Only an upper trunk half maps to the block below; any other state returns pos unchanged.
        return isTrunk(state) && state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // An upper trunk half drops to air when the block below is not a lower trunk of the same
        // kind, for example after the lower half is broken; the lower half does not check above.
        if (isTrunk(state)
                && state.getValue(HALF) == DoubleBlockHalf.UPPER
                && direction == Direction.DOWN
                && (!isTrunk(neighborState)
                    || neighborState.getValue(HALF) != DoubleBlockHalf.LOWER
                    || neighborState.getValue(KIND) != state.getValue(KIND))) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Trunks always block pathfinding; other kinds defer to the default.
        return !isTrunk(state) && super.isPathfindable(state, type);
    }

    static VoxelShape shape(BlockState state) {
        // These three kinds are exactly one block; remaining tree kinds get the roots box and
        // everything else the rock box.
        if (state.getValue(KIND) == OsrsResourceKind.GUARDIAN_REMAINS
                || state.getValue(KIND) == OsrsResourceKind.RUNE_ESSENCE
                || state.getValue(KIND) == OsrsResourceKind.DENSE_ESSENCE) {
            return Shapes.block();
        }
        return state.getValue(KIND).isTree() ? ROOTS_SHAPE : ROCK_SHAPE;
    }
}
