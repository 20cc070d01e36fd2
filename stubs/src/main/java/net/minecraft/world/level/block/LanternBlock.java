// Stand-in for Minecraft's net.minecraft.world.level.block.LanternBlock: a lantern, standing or hanging.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
public class LanternBlock extends Block implements SimpleWaterloggedBlock {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Minecraft defaults HANGING and WATERLOGGED to false; this stub registers no default state.
     */
    public LanternBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(HANGING, WATERLOGGED); }
}
