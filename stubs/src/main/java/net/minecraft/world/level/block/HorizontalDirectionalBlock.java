// Stand-in for Minecraft's net.minecraft.world.level.block.HorizontalDirectionalBlock: a block facing one of four directions.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.Direction;

public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    protected HorizontalDirectionalBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected abstract MapCodec<? extends HorizontalDirectionalBlock> codec();
    /**
     * A state without FACING comes back unchanged here; Minecraft reads FACING directly, which
     * throws for such a state.
     */
    @Override protected BlockState rotate(BlockState state, Rotation r) { return state.hasProperty(FACING) ? state.setValue(FACING, r.rotate(state.getValue(FACING))) : state; }
    @Override protected BlockState mirror(BlockState state, Mirror m) { return state.hasProperty(FACING) ? state.rotate(m.getRotation(state.getValue(FACING))) : state; }
}
