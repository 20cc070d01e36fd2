/*
 * A free-standing raid party board that faces its placer and has a thin panel on two legs. Any use
 * on the server opens RaidPartyBoardMenu at the board's position. An empty hand is passed on to
 * the no-item handler, so both routes reach the same openBoard helper.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.arena.RaidPartyBoardMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RaidPartyBoardBlock extends HorizontalDirectionalBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<RaidPartyBoardBlock> CODEC = simpleCodec(RaidPartyBoardBlock::new);
    /**
     * In pixel units: a panel 12 wide, 11 tall and 2 thick, from y 4 to 15 at z 7 to 9, standing
     * on two 2-pixel legs below it.
     */
    private static final VoxelShape NORTH_SOUTH = Shapes.or(
            box(2, 4, 7, 14, 15, 9),
            box(3, 0, 7, 5, 4, 9),
            box(11, 0, 7, 13, 4, 9)
    );
    /**
     * The same panel and legs turned onto the X axis, for boards facing east or west.
     */
    private static final VoxelShape EAST_WEST = Shapes.or(
            box(7, 4, 2, 9, 15, 14),
            box(7, 0, 3, 9, 4, 5),
            box(7, 0, 11, 9, 4, 13)
    );

    public RaidPartyBoardBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<RaidPartyBoardBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The board faces back toward the player. For example, a player looking north places a
        // board facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // Only the axis matters: north and south share one shape, east and west the other. For
        // example, FACING EAST has axis X and gets EAST_WEST. With no collision override, the
        // default collision also follows this shape.
        return state.getValue(FACING).getAxis() == Direction.Axis.X ? EAST_WEST : NORTH_SOUTH;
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
        // An empty hand returns PASS_TO_DEFAULT_BLOCK_INTERACTION so useWithoutItem handles it.
        // Any held item opens the board directly and is not itself used.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide()) {
            openBoard(level, pos, player);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            openBoard(level, pos, player);
        }
        return InteractionResult.SUCCESS;
    }

    private static void openBoard(Level level, BlockPos pos, Player player) {
        // Calls from the client, or from players who are not ServerPlayer instances, are ignored.
        if (player instanceof ServerPlayer serverPlayer) {
            RaidPartyBoardMenu.open(serverPlayer, level, pos);
        }
    }
}
