// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: a plain list of prioritised goals; goals are never run.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    public GoalSelector() {}
    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void removeGoal(Goal goal) { availableGoals.removeIf(w -> w.getGoal() == goal); }
    public void removeAllGoals(Predicate<Goal> filter) { availableGoals.removeIf(w -> filter.test(w.getGoal())); }
    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public void tick() {}
}
