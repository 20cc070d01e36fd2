/*
 * Defines a furnace block that opens the menu of its OsrsFurnaceBlockEntity on a server-side
 * right-click. On the server only, it ticks that entity through the vanilla
 * AbstractFurnaceBlockEntity.serverTick. Its state carries a horizontal facing and a lit flag.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.ModBlockEntities;
import com.alsavia.anotherscape.block.entity.OsrsFurnaceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * An OSRS map furnace: invisible (the map assets draw it) but a working vanilla smelting furnace.
 * It keeps the furnace's FACING and LIT, which the furnace block entity's tick sets.
 */
public final class OsrsFurnaceBlock extends BaseEntityBlock {
    /**
     * The shared vanilla property objects are reused so that the vanilla furnace tick, which sets
     * the lit flag through BlockStateProperties.LIT, finds that property in this block's states.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public OsrsFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every block starts facing north and unlit. This class has no placement override, so
        // FACING changes only if other code sets it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<OsrsFurnaceBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The pattern check skips a position that holds no furnace entity, yet the click is still
        // reported as handled.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof OsrsFurnaceBlockEntity furnace) {
            player.openMenu(furnace);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OsrsFurnaceBlockEntity(pos, state);
    }

    /** Smelting runs on the server only, like a vanilla furnace. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper yields null unless the block entity type is OSRS_FURNACE, so only
        // that type is ticked.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.OSRS_FURNACE.get(), AbstractFurnaceBlockEntity::serverTick);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super constructor calls this before the constructor sets defaults, so both
        // properties exist by then. Dropping one would make that setValue call fail.
        builder.add(FACING, LIT);
    }
}
