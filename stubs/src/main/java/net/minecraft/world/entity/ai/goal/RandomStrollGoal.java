// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomStrollGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected int interval;
    private final boolean checkNoActionTime;
    public RandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, 120); }
    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) { this(mob, speedModifier, interval, true); }
    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval, boolean checkNoActionTime) {
        this.mob = mob; this.speedModifier = speedModifier; this.interval = interval; this.checkNoActionTime = checkNoActionTime; setFlags(EnumSet.of(Flag.MOVE));
    }
    /**
     * Never starts here, unlike Minecraft's, which walks the mob to a random spot about once per
     * interval.
     */
    @Override public boolean canUse() { return false; }
}
