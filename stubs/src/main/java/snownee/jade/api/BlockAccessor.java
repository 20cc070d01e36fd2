// Stand-in for Jade's snownee.jade.api.BlockAccessor: only what AnotherScape calls.
package snownee.jade.api;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
public interface BlockAccessor {
    Level getLevel();
    BlockPos getPosition();
    BlockState getBlockState();
    CompoundTag getServerData();
}
