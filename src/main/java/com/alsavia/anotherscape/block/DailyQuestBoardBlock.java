/*
 * Builds a floor-standing board that faces the placing player, with a panel-on-two-legs outline
 * chosen by the axis of FACING. getStateForPlacement gates placement by dimension. The two use
 * methods share one path: an empty hand falls through from useItemOn to useWithoutItem, while a
 * held item opens the menu directly.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.daily.DailyQuestMenu;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Board that opens the daily quest menu on the server for any interaction,
 * with or without an item. Placement is only allowed in
 * {@link SpawnHubDimension#SPAWN_LEVEL}.
 */
public final class DailyQuestBoardBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<DailyQuestBoardBlock> CODEC = simpleCodec(DailyQuestBoardBlock::new);

    /**
     * Panel 14 wide along X and 4 thick along Z, from y=4 to the top, standing on two 2x2 legs.
     * Used when FACING is north or south.
     */
    private static final VoxelShape NS = Shapes.or(
            box(1.0, 4.0, 6.0, 15.0, 16.0, 10.0),
            box(3.0, 0.0, 7.0, 5.0, 4.0, 9.0),
            box(11.0, 0.0, 7.0, 13.0, 4.0, 9.0));
    /**
     * The same board turned a quarter turn, with the panel along Z, for east or west facing.
     */
    private static final VoxelShape EW = Shapes.or(
            box(6.0, 4.0, 1.0, 10.0, 16.0, 15.0),
            box(7.0, 0.0, 3.0, 9.0, 4.0, 5.0),
            box(7.0, 0.0, 11.0, 9.0, 4.0, 13.0));

    public DailyQuestBoardBlock(BlockBehaviour.Properties properties) {
        // PushReaction.BLOCK stops pistons from moving or breaking the board.
        super(properties.pushReaction(PushReaction.BLOCK));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<DailyQuestBoardBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        if (!context.getLevel().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            // The message is sent only on the server and only when a player did the placing.
            // Returning null then cancels placement on both sides.
            if (context.getPlayer() != null && !context.getLevel().isClientSide()) {
                context.getPlayer().displayClientMessage(
                        Component.literal("Daily quest boards can only be placed in the Spawn Hub."),
                        true);
            }
            return null;
        }
        // Opposite of the direction the player is looking: a player facing north gets a board
        // facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context
    ) {
        return state.getValue(FACING).getAxis() == Direction.Axis.X ? EW : NS;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit
    ) {
        // With an empty hand, the game falls back to useWithoutItem, which opens the menu, so the
        // menu is not opened twice.
        if (stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (player instanceof ServerPlayer serverPlayer) DailyQuestMenu.open(serverPlayer, pos);
        // SUCCESS is returned on client and server alike, so the held item's own use does not also
        // run.
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit
    ) {
        // On the client no menu is opened, but SUCCESS still marks the interaction as handled.
        if (player instanceof ServerPlayer serverPlayer) DailyQuestMenu.open(serverPlayer, pos);
        return InteractionResult.SUCCESS;
    }
}
