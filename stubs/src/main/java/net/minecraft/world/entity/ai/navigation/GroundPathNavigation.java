// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }
    private boolean canPassDoors = true;
    public void setCanOpenDoors(boolean canOpenDoors) { nodeEvaluator.setCanOpenDoors(canOpenDoors); }
    /**
     * Stored here, not passed to the node evaluator as in Minecraft.
     */
    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }
    public boolean canPassDoors() { return canPassDoors; }
    public void setCanWalkOverFences(boolean canWalkOverFences) { nodeEvaluator.setCanWalkOverFences(canWalkOverFences); }
}
