// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal: a goal with its priority and whether it runs.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;
    public WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    public boolean canBeReplacedBy(WrappedGoal other) { return isInterruptable() && other.getPriority() < getPriority(); }
    public Goal getGoal() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return running; }
    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    @Override public boolean isInterruptable() { return goal.isInterruptable(); }
    @Override public void start() { if (!running) { running = true; goal.start(); } }
    @Override public void stop() { if (running) { running = false; goal.stop(); } }
    @Override public boolean requiresUpdateEveryTick() { return goal.requiresUpdateEveryTick(); }
    @Override public void tick() { goal.tick(); }
    @Override public void setFlags(EnumSet<Flag> flags) { goal.setFlags(flags); }
    @Override public EnumSet<Flag> getFlags() { return goal.getFlags(); }
    @Override public boolean equals(Object other) { return this == other || other instanceof WrappedGoal w && goal.equals(w.goal); }
    @Override public int hashCode() { return goal.hashCode(); }
}
