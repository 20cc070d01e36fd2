// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: range and selector tests between two entities.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    @Nullable private Predicate<LivingEntity> selector;
    private TargetingConditions(boolean isCombat) { this.isCombat = isCombat; }
    public static TargetingConditions forCombat() { return new TargetingConditions(true); }
    public static TargetingConditions forNonCombat() { return new TargetingConditions(false); }
    public TargetingConditions copy() { TargetingConditions c = new TargetingConditions(isCombat); c.range = range; c.checkLineOfSight = checkLineOfSight; c.selector = selector; return c; }
    public TargetingConditions range(double range) { this.range = range; return this; }
    public TargetingConditions ignoreLineOfSight() { this.checkLineOfSight = false; return this; }
    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) { this.selector = selector; return this; }
    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker != null) {
            if (isCombat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
            // Unlike Minecraft, this range is not scaled by how visible the target is (sneaking,
            // invisibility, worn heads) and has no 2-block floor.
            if (range > 0.0 && attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > range * range) return false;
            if (checkLineOfSight && !attacker.hasLineOfSight(target)) return false;
        }
        return true;
    }
}
