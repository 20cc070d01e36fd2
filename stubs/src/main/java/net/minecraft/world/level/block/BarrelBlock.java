// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock: a barrel.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BarrelBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public BarrelBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected MapCodec<? extends BarrelBlock> codec() { return null; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, OPEN); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    /**
     * No block entity is made here, so a barrel holds no items; Minecraft's barrel creates a
     * BarrelBlockEntity.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }
    @Override protected BlockState rotate(BlockState s, Rotation r) { return turn(s, r, Mirror.NONE); }
    @Override protected BlockState mirror(BlockState s, Mirror m) { return turn(s, Rotation.NONE, m); }
}
