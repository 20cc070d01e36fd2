// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal: a goal with its priority.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;
    public WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; setFlags(goal.getFlags()); }
    public Goal getGoal() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return running; }
    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    @Override public void start() { running = true; goal.start(); }
    @Override public void stop() { running = false; goal.stop(); }
    @Override public void tick() { goal.tick(); }
}
