// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: chases the mob's target and hits it when it is in reach, in sight and the 20-tick cooldown is over.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextAttack;
    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob; this.speedModifier = speedModifier; this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    @Override public boolean canUse() { return mob.getTarget() != null && mob.getTarget().isAlive(); }
    // A target that can be reached and is alive; players in creative or spectator mode are left alone.
    @Override public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || !mob.isWithinRestriction(target.blockPosition())) return false;
        return !(target instanceof Player player) || !player.isSpectator() && !player.isCreative();
    }
    @Override public void start() {
        mob.setAggressive(true);
        ticksUntilNextAttack = 0;
    }
    @Override public void stop() {
        if (mob.getTarget() instanceof Player player && (player.isSpectator() || player.isCreative())) mob.setTarget(null);
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    // Goes after the target where it is now (unless it must see it and can't), then hits it if it can.
    @Override public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (followingTargetEvenIfNotSeen || mob.getSensing().hasLineOfSight(target)) mob.getNavigation().moveTo(target, speedModifier);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        checkAndPerformAttack(target);
    }
    protected void checkAndPerformAttack(LivingEntity target) {
        if (ticksUntilNextAttack <= 0 && mob.isWithinMeleeAttackRange(target) && mob.getSensing().hasLineOfSight(target)) {
            ticksUntilNextAttack = adjustedTickDelay(20);
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(target);
        }
    }
}
