// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock: a single chest, which opens its menu on use (no double chests).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ChestBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Takes only properties; Minecraft's constructor also takes a supplier of the block entity
     * type.
     */
    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE)); }
    /**
     * Returns null, where Minecraft's chest returns its codec.
     */
    @Override protected MapCodec<? extends ChestBlock> codec() { return null; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, TYPE, WATERLOGGED); }
    public static Direction getConnectedDirection(BlockState state) { Direction d = state.getValue(FACING); return state.getValue(TYPE) == ChestType.LEFT ? d.getClockWise() : d.getCounterClockWise(); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
    // On the server a right-click opens the chest's menu over its block entity.
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Minecraft also records the open-chest stat and angers nearby piglins; this only opens
        // the menu.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ChestBlockEntity chest) player.openMenu(chest);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
    @Override protected BlockState rotate(BlockState s, Rotation r) { return turn(s, r, Mirror.NONE); }
    @Override protected BlockState mirror(BlockState s, Mirror m) { return turn(s, Rotation.NONE, m); }
}
