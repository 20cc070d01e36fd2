// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: now and then picks the nearest entity of its type that meets its conditions as the mob's target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    @Nullable protected LivingEntity target;
    protected TargetingConditions targetConditions;
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) { this(mob, targetType, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) { this(mob, targetType, 10, mustSee, false, selector); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> selector) {
        // mustReach is dropped here, unlike Minecraft, which passes it on so the goal only targets
        // entities the mob can path to.
        super(mob, mustSee);
        this.targetType = targetType; this.randomInterval = reducedTickDelay(randomInterval);
        setFlags(EnumSet.of(Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
    }
    @Override public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }
    protected void findTarget() {
        TargetingConditions conditions = targetConditions.range(getFollowDistance());
        if (targetType == Player.class || targetType == ServerPlayer.class) {
            target = mob.level().getNearestPlayer(conditions, mob, mob.getX(), mob.getEyeY(), mob.getZ());
        } else {
            double range = getFollowDistance();
            target = mob.level().getNearestEntity(mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range), e -> true),
                    conditions, mob, mob.getX(), mob.getEyeY(), mob.getZ());
        }
    }
    @Override public void start() { mob.setTarget(target); super.start(); }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
}
