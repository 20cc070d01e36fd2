// Stand-in for Minecraft's net.minecraft.world.level.block.BaseFireBlock: fire.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
public class BaseFireBlock extends Block {
    /**
     * Plain fire whatever the place; Minecraft gives soul fire above soul-fire bases.
     */
    public static BlockState getState(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return Blocks.FIRE.defaultBlockState(); }
    public BaseFireBlock(BlockBehaviour.Properties properties) { super(properties); }
}
