/*
 * Defines the range block together with its block entity. A server-side right-click opens the menu
 * that the block entity at that position provides, and a server-only ticker runs that entity's
 * serverTick.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.ModBlockEntities;
import com.alsavia.anotherscape.block.entity.EstateTripleRangeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The house kitchen's three-lane range. Invisible itself (the house furniture draws it); its block
 * entity cooks three lanes from one fuel slot.
 */
public final class EstateTripleRangeBlock extends BaseEntityBlock {
    public EstateTripleRangeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<EstateTripleRangeBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The pattern check skips the case where no range entity stands at the position, yet the
        // click is still reported as handled.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof EstateTripleRangeBlockEntity range) {
            // The block entity itself is passed as the menu provider.
            player.openMenu(range);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EstateTripleRangeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. createTickerHelper also yields null when the block entity type is
        // not ESTATE_TRIPLE_RANGE, so only that type is ticked.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.ESTATE_TRIPLE_RANGE.get(), EstateTripleRangeBlockEntity::serverTick);
    }
}
