// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence: timed steps of a game test, run by the helper's tick.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    private record Step(long idleTicks, Runnable action, boolean retry) {}
    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private long waitUntil = -1;
    GameTestSequence(GameTestHelper helper) { this.helper = helper; }
    public GameTestSequence thenIdle(int ticks) { steps.add(new Step(ticks, () -> {}, false)); return this; }
    public GameTestSequence thenExecute(Runnable action) { steps.add(new Step(0, action, false)); return this; }
    public GameTestSequence thenWaitUntil(Runnable check) { steps.add(new Step(0, check, true)); return this; }
    public GameTestSequence thenWaitUntil(long ticks, Runnable check) { steps.add(new Step(ticks, check, true)); return this; }
    public void thenSucceed() { steps.add(new Step(0, helper::succeed, false)); }
    void tick(long now) {
        while (!steps.isEmpty()) {
            Step step = steps.peek();
            if (waitUntil < 0) waitUntil = now + step.idleTicks();
            if (now < waitUntil) return;
            // A failing wait step is retried on every later tick with no limit, because nothing in
            // this stub applies timeoutTicks the way Minecraft does.
            try { step.action().run(); } catch (GameTestAssertException e) { if (step.retry()) return; throw e; }
            steps.poll();
            waitUntil = -1;
        }
    }
}
