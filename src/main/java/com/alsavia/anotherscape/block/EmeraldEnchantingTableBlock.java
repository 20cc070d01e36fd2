/*
 * Defines a block with a block entity. A right-click on the server opens the emerald enchanting
 * menu tied to the clicked position, while the client only reports success. It draws its ordinary
 * model and uses a full-width outline twelve pixels high.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.block.entity.EmeraldEnchantingTableBlockEntity;
import com.alsavia.anotherscape.enchanting.EmeraldEnchantingMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Opens the emerald enchanting menu. The table's position is written to the menu buffer, because
 * the client menu reads it to build its level access.
 */
public final class EmeraldEnchantingTableBlock extends BaseEntityBlock {
    /** Twelve pixels tall, like the vanilla enchanting table. */
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 12.0, 16.0);

    public EmeraldEnchantingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<EmeraldEnchantingTableBlock> codec() {
        // The codec carries no fields, so it always decodes to this one block instance.
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is returned to draw the
        // block model.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The position may be a mutable cursor. The copy keeps the lambda pointing at this
            // table, since the lambda runs later when the menu is built.
            BlockPos table = pos.immutable();
            // The menu gets a level access bound to the table, through which it can reach the
            // level and the table's position.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new EmeraldEnchantingMenu(containerId, inventory,
                            ContainerLevelAccess.create(level, table)),
                    Component.translatable("container.anotherscape.emerald_enchanting")), table);
        }
        // Gives SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EmeraldEnchantingTableBlockEntity(pos, state);
    }
}
