// Stand-in for Minecraft's net.minecraft.world.level.block.ComposterBlock: a composter.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;
    public ComposterBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LEVEL); }
    public static BlockState extractProduce(Entity user, BlockState state, Level level, BlockPos pos) {
        // Bone meal drops at a fixed spot, silently; Minecraft scatters it a little and plays the
        // emptying sound.
        if (!level.isClientSide()) level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, new ItemStack(Items.BONE_MEAL)));
        BlockState emptied = state.setValue(LEVEL, 0);
        level.setBlock(pos, emptied, UPDATE_ALL);
        return emptied;
    }
}
