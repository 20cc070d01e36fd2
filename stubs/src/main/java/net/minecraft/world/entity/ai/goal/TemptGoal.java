// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.TemptGoal: the mob walks to the nearest player within 10 blocks who holds a tempting item, stops 2.5 blocks short, and after it stops rests 100 ticks before it can start again.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TemptGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    /**
     * Stored but never read in this stub, unlike Minecraft, where it ends the goal when a close
     * player moves or turns too much.
     */
    private final boolean canScare;
    private final TargetingConditions targeting;
    @Nullable protected Player player;
    private int calmDown;
    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob; this.speedModifier = speedModifier; this.items = items; this.canScare = canScare; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        targeting = TargetingConditions.forNonCombat().range(10.0).ignoreLineOfSight().selector(this::shouldFollow);
    }
    private boolean shouldFollow(LivingEntity entity) { return items.test(entity.getMainHandItem()) || items.test(entity.getOffhandItem()); }
    @Override public boolean canUse() {
        if (calmDown > 0) { calmDown--; return false; }
        player = mob.level().getNearestPlayer(targeting, mob, mob.getX(), mob.getY(), mob.getZ());
        return player != null;
    }
    @Override public void stop() {
        player = null;
        mob.getNavigation().stop();
        calmDown = reducedTickDelay(100);
    }
    @Override public void tick() {
        mob.getLookControl().setLookAt(player, mob.getMaxHeadYRot() + 20, mob.getMaxHeadXRot());
        if (mob.distanceToSqr(player) < 6.25) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(player, speedModifier);
    }
}
