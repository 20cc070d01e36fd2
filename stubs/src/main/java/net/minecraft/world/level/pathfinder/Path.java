// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: a list of node positions toward a target (never computed here).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;
    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public void advance() { nextNodeIndex++; }
    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }
}
