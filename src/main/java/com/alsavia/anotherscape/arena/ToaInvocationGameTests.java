/*
 * Checks invocation bitmask rules and team-wipe recovery in a single game test. Toggled options
 * build a mask, which is checked for the raid level, the path level and the attempt count. A saved
 * tag is then passed through afterTeamWipe repeatedly. While attempts remain, progress and points
 * are kept and the configuration is locked. Once attempts run out, progress and invocations are
 * cleared, and the saved tag passed in stays unchanged.
 */
package com.alsavia.anotherscape.arena;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class ToaInvocationGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void choicesAndWipeRecovery(GameTestHelper h) {
        int mask = ToaInvocations.toggle(0, ToaInvocations.Option.SOFTCORE);
        // Turning on HARDCORE must turn off SOFTCORE.
        mask = ToaInvocations.toggle(mask, ToaInvocations.Option.HARDCORE);
        h.assertFalse(ToaInvocations.enabled(mask, ToaInvocations.Option.SOFTCORE),
                "attempt options exclude each other");
        mask = ToaInvocations.toggle(mask, ToaInvocations.Option.PATHMASTER);
        mask = ToaInvocations.toggle(mask, ToaInvocations.Option.DEADLY_PRAYERS);
        // The custom level of 95 comes only from the options still active after the toggles.
        h.assertValueEqual(ToaInvocations.raidLevel(mask), 95, "custom level sums only active choices");
        h.assertValueEqual(ToaInvocations.pathLevel(mask), 3, "selected path level reaches controller");
        h.assertValueEqual(ToaInvocations.attempts(mask), 1, "hardcore uses one attempt");

        CompoundTag saved = new CompoundTag();
        saved.putInt("anotherscapeToaAttemptsRemaining", 3);
        saved.putInt("anotherscapeToaCompletedPaths", 5);
        saved.putInt("anotherscapeToaInvocations", mask);
        saved.putInt("anotherscapeToaRaidLevel", 95);
        saved.putInt("anotherscapeToaTotalRewardPoints", 9_000);

        // Returns a new tag; attempts go from 3 to 2 while paths, points and the configuration
        // lock carry over.
        CompoundTag retry = ToaRaidFlow.afterTeamWipe(saved);
        h.assertValueEqual(retry.getInt("anotherscapeToaAttemptsRemaining"), 2,
                "wipe consumes exactly one attempt");
        h.assertValueEqual(retry.getInt("anotherscapeToaCompletedPaths"), 5,
                "retry retains completed paths");
        h.assertValueEqual(retry.getInt("anotherscapeToaTotalRewardPoints"), 9_000,
                "retry retains post-death points");
        h.assertTrue(retry.getBoolean("anotherscapeToaConfigurationLocked"),
                "retry cannot reconfigure difficulty");

        // Two more wipes run out the attempts, which starts a fresh run with progress and
        // invocations cleared.
        retry = ToaRaidFlow.afterTeamWipe(ToaRaidFlow.afterTeamWipe(retry));
        h.assertValueEqual(retry.getInt("anotherscapeToaCompletedPaths"), 0,
                "exhausted attempts reset progress");
        h.assertFalse(retry.contains("anotherscapeToaInvocations"),
                "new run clears old custom modifiers");
        // Checks the original snapshot, which must still hold 3 attempts.
        h.assertValueEqual(saved.getInt("anotherscapeToaAttemptsRemaining"), 3,
                "recovery never mutates saved death snapshot");
        h.succeed();
    }
}
