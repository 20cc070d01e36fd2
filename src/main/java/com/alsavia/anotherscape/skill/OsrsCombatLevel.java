/*
 * Computes a combat level from seven skill levels with a fixed weighted formula and reports
 * progress toward the next level. Both public paths share formulaNumerator, which clamps each
 * skill to 1..99 and returns forty times the unrounded level. calculate floors that value and
 * clamps it to 3..126, while progressToNextLevel uses the remainder of the division by 40.
 */
package com.alsavia.anotherscape.skill;

import java.util.Map;

/**
 * Pure calculator for the Old School RuneScape combat-level formula.
 */
public final class OsrsCombatLevel {
    public static final int MIN_LEVEL = 3;
    public static final int MAX_LEVEL = 126;

    private OsrsCombatLevel() {}

    public static int calculate(Map<String, Integer> levels) {
        // A null map yields level 3; missing skills default to 1 through level.
        if (levels == null) return MIN_LEVEL;
        return calculate(
            level(levels, "attack"),
            level(levels, "strength"),
            level(levels, "defence"),
            level(levels, "hitpoints"),
            level(levels, "ranged"),
            level(levels, "magic"),
            level(levels, "prayer")
        );
    }

    public static int calculate(
        int attack,
        int strength,
        int defence,
        int hitpoints,
        int ranged,
        int magic,
        int prayer
    ) {
        int numerator = formulaNumerator(attack, strength, defence, hitpoints, ranged, magic, prayer);
        // Example: all skills at 1 except hitpoints 10 gives numerator 136, and 136/40 = 3. All
        // skills at 99 give 5044, which floors to 126.
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, numerator / 40));
    }

    /**
     * Linear progress inside the current printed combat level.
     *
     * <p>RuneScape's combat level uses floor division by 40, so the remainder of the formula numerator
     * over 40 gives the progress toward the next whole combat level.</p>
     */
    public static float progressToNextLevel(Map<String, Integer> levels) {
        if (levels == null) return 0.0F;
        int numerator = formulaNumerator(
            level(levels, "attack"),
            level(levels, "strength"),
            level(levels, "defence"),
            level(levels, "hitpoints"),
            level(levels, "ranged"),
            level(levels, "magic"),
            level(levels, "prayer")
        );
        // Not clamped at the top, so any numerator of 5040 or more counts as maxed.
        int combatLevel = Math.max(MIN_LEVEL, numerator / 40);
        if (combatLevel >= MAX_LEVEL) return 1.0F;
        // Below numerator 120 the level is held at 3, so progress is reported as 0; for example,
        // 136 gives 16/40 = 0.4.
        if (numerator < 120) return 0.0F;
        return (numerator % 40) / 40.0F;
    }

    private static int formulaNumerator(
        int attack,
        int strength,
        int defence,
        int hitpoints,
        int ranged,
        int magic,
        int prayer
    ) {
        int safeAttack = clampSkill(attack);
        int safeStrength = clampSkill(strength);
        int safeDefence = clampSkill(defence);
        int safeHitpoints = clampSkill(hitpoints);
        int safeRanged = clampSkill(ranged);
        int safeMagic = clampSkill(magic);
        int safePrayer = clampSkill(prayer);

        // The integer halves floor: prayer 43 counts as 21, and ranged 75 counts as 225/2 = 112.
        int base = 10 * (safeDefence + safeHitpoints + safePrayer / 2);
        int melee = 13 * (safeAttack + safeStrength);
        int rangedStyle = 13 * ((safeRanged * 3) / 2);
        int magicStyle = 13 * ((safeMagic * 3) / 2);
        // Only the strongest of melee, ranged and magic is added to the base.
        return base + Math.max(melee, Math.max(rangedStyle, magicStyle));
    }

    private static int level(Map<String, Integer> levels, String skillId) {
        // Missing skills count as level 1, hitpoints included.
        return levels.getOrDefault(skillId, 1);
    }

    private static int clampSkill(int level) {
        return Math.max(1, Math.min(99, level));
    }
}
