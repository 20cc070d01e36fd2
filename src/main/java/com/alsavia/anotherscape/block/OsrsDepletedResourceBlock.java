package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stands in for a gathered OSRS resource until it respawns. KIND is the very property of
 * OsrsResourceBlock, so callers may read or set it through either class.
 */
public final class OsrsDepletedResourceBlock extends Block {
    public static final EnumProperty<OsrsResourceKind> KIND = OsrsResourceBlock.KIND;
    /** A tree stump: 12 pixels wide and half a block tall. */
    private static final VoxelShape STUMP_SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 8.0, 14.0);

    public OsrsDepletedResourceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(KIND, OsrsResourceKind.TREE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The depleted model (stump or empty rock) is drawn by the map assets.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A felled tree leaves a low stump; depleted rocks keep the footprint of the live rock.
        return state.getValue(KIND).isTree() ? STUMP_SHAPE : OsrsResourceBlock.shape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Persistent minigame resources stay passable, as they are while live.
        return state.getValue(KIND).isPersistentMinigameResource() ? Shapes.empty() : getShape(state, level, pos, context);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND);
    }
}
