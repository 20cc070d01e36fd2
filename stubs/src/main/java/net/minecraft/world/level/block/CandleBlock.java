// Stand-in for Minecraft's net.minecraft.world.level.block.CandleBlock: a candle that can be lit.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
public class CandleBlock extends Block implements SimpleWaterloggedBlock {
    public static final IntegerProperty CANDLES = BlockStateProperties.CANDLES;
    public static final BooleanProperty LIT = BlockStateProperties.LIT, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public CandleBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Returns null, where Minecraft's candle returns its codec.
     */
    @Override public MapCodec<? extends CandleBlock> codec() { return null; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(CANDLES, LIT, WATERLOGGED); }
}
