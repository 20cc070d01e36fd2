// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance, probability;
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) { this(mob, lookAtType, lookDistance, 0.02F); }
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance, float probability) {
        this.mob = mob; this.lookAtType = lookAtType; this.lookDistance = lookDistance; this.probability = probability; setFlags(EnumSet.of(Flag.LOOK));
    }
    /**
     * Never starts in this stub; Minecraft's starts by chance to look at a nearby entity of the
     * type.
     */
    @Override public boolean canUse() { return false; }
}
