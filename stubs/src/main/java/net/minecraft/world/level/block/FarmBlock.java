// Stand-in for Minecraft's net.minecraft.world.level.block.FarmBlock: farmland with moisture.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
public class FarmBlock extends Block {
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;
    public FarmBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Gives null here; Minecraft returns the farmland's codec.
     */
    @Override public MapCodec<? extends FarmBlock> codec() { return null; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(MOISTURE); }
}
