// Stand-in for Minecraft's net.minecraft.world.level.block.BushBlock: a plant that stands on soil.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public abstract class BushBlock extends Block {
    protected BushBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Any non-air block passes here; Minecraft wants dirt-tagged blocks or farmland.
     */
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) { return !state.isAir(); }
}
