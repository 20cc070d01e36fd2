// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator: the movement abilities a path finder would use.
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
    protected boolean canPassDoors, canOpenDoors, canFloat, canWalkOverFences;
    public void setCanPassDoors(boolean b) { canPassDoors = b; }
    public void setCanOpenDoors(boolean b) { canOpenDoors = b; }
    public void setCanFloat(boolean b) { canFloat = b; }
    public void setCanWalkOverFences(boolean b) { canWalkOverFences = b; }
    public boolean canPassDoors() { return canPassDoors; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canFloat() { return canFloat; }
    public boolean canWalkOverFences() { return canWalkOverFences; }
}
