/*
 * Holds TzHaar helper constants and pure checks for when helpers spawn and how pillars take
 * damage. The health checks take the previous and current health, so each one fires only on the
 * update that moves health from above its threshold to at or below it. The spawned and
 * already-active flags stop a check from firing again once helpers exist.
 */
package com.alsavia.anotherscape.arena;

final class TzHaarSupportPlan {
    static final int FIGHT_CAVES_JAD_HEALERS = 4;
    static final int INFERNO_FIRST_JAD_HEALERS = 5;
    static final int INFERNO_LATE_JAD_HEALERS = 3;
    static final int ZUK_HEALERS = 4;
    static final int JAL_AK_OFFSPRING = 3;
    static final int PILLAR_COUNT = 3;
    static final int PILLAR_MAX_HEALTH = 255;
    static final int NIBBLER_MIN_DAMAGE = 2;
    static final int NIBBLER_MAX_DAMAGE = 4;
    static final int NIBBLER_ATTACK_TICKS = 48;
    static final int JAD_HEAL_TICKS = 48;
    static final int FIGHT_CAVES_JAD_HEAL = 5;
    static final int INFERNO_JAD_HEAL_MIN = 15;
    static final int INFERNO_JAD_HEAL_MAX = 24;
    static final int ZUK_JAD_HEALTH = 480;
    static final int ZUK_HEALER_HEALTH = 240;
    static final int ZUK_SET_PAUSE_HEALTH = 600;
    static final int ZUK_FIRST_SET_TICKS = 312;
    static final int ZUK_REPEAT_SET_TICKS = 4_200;
    static final int ZUK_SET_TIMER_BONUS_TICKS = 2_100;
    static final int ZUK_SHIELD_MAX_HEALTH = 600;

    private TzHaarSupportPlan() {}

    /**
     * Fight Caves gives 4 healers only when wave is 1. Any other challenge gives 5 at wave 67, 3
     * at waves 68 and 69, and 0 otherwise.
     */
    static int jadHealerCount(TzHaarWavePlan.Challenge challenge, int wave) {
        if (challenge == TzHaarWavePlan.Challenge.FIGHT_CAVES) {
            return wave == 1 ? FIGHT_CAVES_JAD_HEALERS : 0;
        }
        if (wave == 67) return INFERNO_FIRST_JAD_HEALERS;
        if (wave == 68 || wave == 69) return INFERNO_LATE_JAD_HEALERS;
        return 0;
    }

    /**
     * Triggers at half of maximum or below, for example at 125 or less when maximum is 250. It
     * never triggers when maximum is 0 or lower.
     */
    static boolean shouldSpawnJadHealers(
            float health, float maximum, boolean healersAlreadyActive) {
        return !healersAlreadyActive && maximum > 0
                && health <= maximum * 0.5F;
    }

    /**
     * Negative damage counts as 0 and health never drops below 0. For example, 255 health taking
     * 300 damage gives 0.
     */
    static int damagePillar(int health, int damage) {
        return Math.max(0, health - Math.max(0, damage));
    }

    /**
     * For example, 601 to 600 returns true, but 600 to 590 returns false because the previous
     * health was not above 600.
     */
    static boolean shouldPauseZukSets(float previousHealth, float health) {
        return previousHealth > ZUK_SET_PAUSE_HEALTH
                && health <= ZUK_SET_PAUSE_HEALTH;
    }

    static boolean shouldSpawnZukJad(
            float previousHealth, float health, boolean spawned) {
        return !spawned && previousHealth > ZUK_JAD_HEALTH
                && health <= ZUK_JAD_HEALTH;
    }

    /**
     * With ZUK_HEALER_HEALTH at 240, a drop from 250 to 230 returns true unless spawned is already
     * set.
     */
    static boolean shouldSpawnZukHealers(
            float previousHealth, float health, boolean spawned) {
        return !spawned && previousHealth > ZUK_HEALER_HEALTH
                && health <= ZUK_HEALER_HEALTH;
    }
}
