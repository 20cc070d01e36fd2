/*
 * An invisible block for Construction objects whose collision is borrowed from the map collision
 * block by passing along the same BOUNDS number. Its outline falls back to a full cube whenever
 * that collision is empty. Clicks are reported as handled but have no effect here.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible Construction object block. Its collision comes from the BOUNDS value; the value
 * EMPTY_BOUNDS means no collision.
 */
public final class PohObjectBlock extends Block {
    /**
     * The top of the BOUNDS range doubles as the marker for no collision.
     */
    public static final int EMPTY_BOUNDS = 1000;
    public static final IntegerProperty BOUNDS = IntegerProperty.create("bounds", 0, EMPTY_BOUNDS);

    public PohObjectBlock(Properties properties) {
        super(properties);
        // New states start at bounds 333, which is handed to the map collision block like any
        // other non-empty value.
        registerDefaultState(stateDefinition.any().setValue(BOUNDS, 333));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BOUNDS);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    // The block itself draws no model.
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline follows the collision shape, with a full cube when collision is empty. For
        // example, BOUNDS 1000 gives empty collision, so this returns Shapes.block() and the
        // object stays targetable.
        VoxelShape collision = getCollisionShape(state, level, pos, context);
        return collision.isEmpty() ? Shapes.block() : collision;
    }

    /**
     * Reuses the map collision block's shape for the same BOUNDS value.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int bounds = state.getValue(BOUNDS);
        if (bounds == EMPTY_BOUNDS) {
            return Shapes.empty();
        }
        // Any value other than EMPTY_BOUNDS must be one that OsrsMapCollisionBlock.BOUNDS accepts,
        // because setValue throws IllegalArgumentException for a value outside a property's range.
        return ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                .setValue(OsrsMapCollisionBlock.BOUNDS, bounds)
                .getCollisionShape(level, pos, context);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Empty occlusion stops neighbouring block faces from being culled against this invisible
        // block.
        return Shapes.empty();
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Both handlers return success without acting, so clicks on the object end here and no
        // held item is used on it.
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.SUCCESS;
    }
}
