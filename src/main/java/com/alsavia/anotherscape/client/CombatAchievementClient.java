/*
 * Client-side cache of combat achievement counters and the ids of completed tasks, filled from a
 * CombatAchievementPayload and read by CombatAchievementScreen. accept overwrites every counter
 * and the completed set at once. progress passes all nine counters to the task, which computes its
 * own figure. Until the first accept, every counter is 0 and no task is completed.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.combat.CombatAchievementPayload;
import com.alsavia.anotherscape.combat.CombatTask;

import java.util.Set;

import net.minecraft.client.Minecraft;

public final class CombatAchievementClient {
    private static long bossKills;
    private static long fastestTicks;
    private static long specialAttacks;
    private static long raids;
    private static long npcKills;
    private static long quickKills;
    private static long scimitarKills;
    private static long bowKills;
    private static long whipKills;
    private static Set<String> completed = Set.of();
    private CombatAchievementClient() {}
    /**
     * The completed set is copied with Set.copyOf, so later changes to the payload's set do not
     * reach this cache.
     */
    public static void accept(CombatAchievementPayload payload) { bossKills=payload.bossKills(); fastestTicks=payload.fastestTicks(); specialAttacks=payload.specialAttacks(); raids=payload.raids(); npcKills=payload.npcKills(); quickKills=payload.quickKills(); scimitarKills=payload.scimitarKills(); bowKills=payload.bowKills(); whipKills=payload.whipKills(); completed=Set.copyOf(payload.completed()); }
    public static void open() { Minecraft.getInstance().setScreen(new CombatAchievementScreen()); }
    public static boolean completed(CombatTask task){ return completed.contains(task.id()); }
    /**
     * The returned value is not capped at the task's target; the screen applies that limit when it
     * draws.
     */
    public static long progress(CombatTask task){ return task.progress(bossKills,fastestTicks,specialAttacks,raids,npcKills,quickKills,scimitarKills,bowKills,whipKills); }
    public static long npcKills(){ return npcKills; } public static long bossKills(){ return bossKills; } public static long fastestTicks(){ return fastestTicks; } public static long raids(){ return raids; }
}
