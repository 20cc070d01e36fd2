// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: a crop with an age, which grows on random ticks.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.Items;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;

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
    // With light 9 or more, a crop below its maximum age grows one age on a random tick, by a chance of 1 in (25 / its growth speed) + 1.
    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getRawBrightness(pos, 0) < 9 || getAge(state) >= getMaxAge()) return;
        if (random.nextInt((int) (25.0F / growthSpeed(state, level, pos)) + 1) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), 2);
    }
    // 1, plus the soil under the crop (1 point, 3 when it is moist) and a quarter as much for each soil block around that one; soil is farmland, or a
    // block whose canSustainPlant says TRUE. Halved when the same crop stands both east or west and north or south of it, or else on a diagonal.
    private static float growthSpeed(BlockState state, BlockGetter level, BlockPos pos) {
        float speed = 1.0F;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos under = pos.below().offset(x, 0, z);
            BlockState soil = level.getBlockState(under);
            net.neoforged.neoforge.common.util.TriState sustains = soil.getBlock().canSustainPlant(soil, level, under, Direction.UP, state);
            if (!(sustains.isDefault() ? soil.getBlock() instanceof FarmBlock : sustains.isTrue())) continue;
            float points = soil.hasProperty(FarmBlock.MOISTURE) && soil.getValue(FarmBlock.MOISTURE) > 0 ? 3.0F : 1.0F;
            speed += x == 0 && z == 0 ? points : points / 4.0F;
        }
        Block crop = state.getBlock();
        boolean sides = level.getBlockState(pos.west()).is(crop) || level.getBlockState(pos.east()).is(crop);
        boolean ends = level.getBlockState(pos.north()).is(crop) || level.getBlockState(pos.south()).is(crop);
        boolean diagonal = level.getBlockState(pos.north().west()).is(crop) || level.getBlockState(pos.north().east()).is(crop)
                || level.getBlockState(pos.south().west()).is(crop) || level.getBlockState(pos.south().east()).is(crop);
        return sides && ends || diagonal ? speed / 2.0F : speed;
    }
}
