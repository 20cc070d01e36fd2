// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: prioritised goals, run as the mob's server tick asks: goals that can't continue stop, then those that can be used start where their flags are free or held by a goal of lower priority, then the running goals tick.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean canUse() { return false; }
    });
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    public GoalSelector() {}
    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : availableGoals) if (wrapped.isRunning() && filter.test(wrapped.getGoal())) wrapped.stop();
        availableGoals.removeIf(w -> filter.test(w.getGoal()));
    }
    public void tick() {
        for (WrappedGoal wrapped : availableGoals) if (wrapped.isRunning() && !wrapped.canContinueToUse()) wrapped.stop();
        lockedFlags.values().removeIf(wrapped -> !wrapped.isRunning());
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning() || !canReplaceAll(wrapped) || !wrapped.canUse()) continue;
            for (Goal.Flag flag : wrapped.getFlags()) {
                lockedFlags.getOrDefault(flag, NO_GOAL).stop();
                lockedFlags.put(flag, wrapped);
            }
            wrapped.start();
        }
        tickRunningGoals(true);
    }
    public void tickRunningGoals(boolean tickAllRunning) {
        for (WrappedGoal wrapped : availableGoals) if (wrapped.isRunning() && (tickAllRunning || wrapped.requiresUpdateEveryTick())) wrapped.tick();
    }
    private boolean canReplaceAll(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) if (!lockedFlags.getOrDefault(flag, NO_GOAL).canBeReplacedBy(goal)) return false;
        return true;
    }
}
