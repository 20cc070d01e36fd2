// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: read access to block states and block entities.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Block reads default to air and to no block entity, where Minecraft leaves both to each
 * implementation.
 */
public interface BlockGetter extends LevelHeightAccessor {
    default BlockEntity getBlockEntity(BlockPos pos) { return null; }
    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) { BlockEntity be = getBlockEntity(pos); return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty(); }
    default BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }
    default int getMaxLightLevel() { return 15; }
    default BlockHitResult clip(ClipContext ctx) { return ClipContext.clip(this, ctx); }
    default BlockHitResult isBlockInLine(ClipContext ctx) { return clip(ctx); }
}
