// Stand-in for Minecraft's net.minecraft.world.level.block.DoorBlock: a two-block door.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.Direction;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN, POWERED = BlockStateProperties.POWERED;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    private final BlockSetType type;
    /**
     * Nothing here opens the door; Minecraft's door toggles on a hand click its type allows, or on
     * redstone.
     */
    public DoorBlock(BlockSetType type, BlockBehaviour.Properties properties) { super(properties); this.type = type; registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(HALF, DoubleBlockHalf.LOWER)); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(HALF, FACING, OPEN, HINGE, POWERED); }
    public BlockSetType type() { return type; }
    @Override protected BlockState rotate(BlockState s, Rotation r) { return turn(s, r, Mirror.NONE); }
    @Override protected BlockState mirror(BlockState s, Mirror m) { return turn(s, Rotation.NONE, m); }
}
