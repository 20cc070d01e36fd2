// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalFrameBlock: an end portal frame.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.Direction;

public class EndPortalFrameBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty HAS_EYE = BlockStateProperties.EYE;
    /**
     * Only FACING is set here; Minecraft's constructor also sets HAS_EYE to false.
     */
    public EndPortalFrameBlock(BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH)); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, HAS_EYE); }
    @Override protected BlockState rotate(BlockState s, Rotation r) { return turn(s, r, Mirror.NONE); }
    @Override protected BlockState mirror(BlockState s, Mirror m) { return turn(s, Rotation.NONE, m); }
}
