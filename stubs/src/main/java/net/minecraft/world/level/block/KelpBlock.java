// Stand-in for Minecraft's net.minecraft.world.level.block.KelpBlock: kelp with an age.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
/**
 * Extends Block here, not GrowingPlantHeadBlock as in Minecraft, so it inherits no growth.
 */
public class KelpBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_25;
    public KelpBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
}
