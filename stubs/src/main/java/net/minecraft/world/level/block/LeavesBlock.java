// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: leaves with distance and persistence.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
public class LeavesBlock extends Block implements SimpleWaterloggedBlock {
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Minecraft also defaults PERSISTENT and WATERLOGGED to false; this stub sets only DISTANCE.
     */
    public LeavesBlock(BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(DISTANCE, 7)); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(DISTANCE, PERSISTENT, WATERLOGGED); }
}
