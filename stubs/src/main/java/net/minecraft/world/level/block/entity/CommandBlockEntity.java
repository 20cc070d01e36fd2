// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CommandBlockEntity: a command block's command and flags (never runs it).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.level.block.state.BlockState;

public class CommandBlockEntity extends BlockEntity {
    private final BaseCommandBlock commandBlock = new BaseCommandBlock();
    /**
     * Neither the flags nor the command are saved here; the game saves both.
     */
    private boolean powered, auto;
    public CommandBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.COMMAND_BLOCK, pos, state); }
    public BaseCommandBlock getCommandBlock() { return commandBlock; }
    public void setPowered(boolean p) { powered = p; }
    public void setAutomatic(boolean a) { auto = a; }
}
