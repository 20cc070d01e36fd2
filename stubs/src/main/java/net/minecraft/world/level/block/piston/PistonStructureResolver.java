// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: the blocks a piston would push (no piston physics: the push moves only the block in front).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private final Level level;
    private final BlockPos startPos;
    private final List<BlockPos> toPush = new ArrayList<>(), toDestroy = new ArrayList<>();
    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) { this.level = level; this.startPos = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2); }
    public boolean resolve() {
        toPush.clear(); toDestroy.clear();
        if (!level.getBlockState(startPos).isAir()) toPush.add(startPos);
        return true;
    }
    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
}
