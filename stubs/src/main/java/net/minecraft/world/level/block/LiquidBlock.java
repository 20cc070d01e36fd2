// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: the block of a fluid, with no shape.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    public static final VoxelShape STABLE_SHAPE = Block.box(0, 0, 0, 16, 8, 16);
    public final FlowingFluid fluid;
    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) { super(properties); this.fluid = fluid; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LEVEL); }
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }
    /**
     * Any nonzero LEVEL gives the flowing fluid's default state; Minecraft derives that state's
     * amount and falling flag from LEVEL.
     */
    @Override protected FluidState getFluidState(BlockState state) { return state.getValue(LEVEL) == 0 ? fluid.getSource(false) : fluid.getFlowing().defaultFluidState(); }
}
