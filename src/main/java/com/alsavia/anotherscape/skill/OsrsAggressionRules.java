package com.alsavia.anotherscape.skill;

/**
 * Pure helpers for Old School RuneScape's aggression rule.  NPCs whose combat level is at least half
 * the player's combat level are considered ordinarily aggressive by the game.
 */
public final class OsrsAggressionRules {
    private OsrsAggressionRules() {}

    /**
     * @param playerCombatLevel the player's combat level, clamped to the Old School range 3..126
     * @param npcCombatLevel the NPC's printed combat level, or 0/negative for non-combat NPCs
     * @return {@code true} when the NPC may naturally attack on sight
     */
    public static boolean canNaturallyAggro(int playerCombatLevel, int npcCombatLevel) {
        if (npcCombatLevel <= 0) return false;
        // Out-of-range levels act as 3 or 126.
        int safePlayerLevel = Math.max(OsrsCombatLevel.MIN_LEVEL, Math.min(OsrsCombatLevel.MAX_LEVEL, playerCombatLevel));
        // The long multiply cannot overflow. A level-100 player is aggroed by a level-50 NPC but
        // not by a level-49 one.
        return safePlayerLevel <= 2L * npcCombatLevel;
    }
}
