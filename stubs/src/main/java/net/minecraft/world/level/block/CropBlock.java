// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: a crop with an age.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.Items;

public class CropBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected MapCodec<? extends CropBlock> codec() { return null; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
    protected IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }
    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    protected static boolean hasSufficientLight(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) { return level.getRawBrightness(pos, 0) >= 8; }
    protected ItemLike getBaseSeedId() { return Items.WHEAT_SEEDS; }
}
