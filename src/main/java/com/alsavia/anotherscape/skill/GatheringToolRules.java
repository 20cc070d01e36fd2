/*
 * Maps a skill level to gathering-tool bonuses. Reach, speed, durability-save and bonus-drop
 * chances scale linearly from zero at level 1 to their caps at level 99. The extra-block perk
 * starts at level 50 and steps up at 75 and 99.
 */
package com.alsavia.anotherscape.skill;

public final class GatheringToolRules {
    public static final int PERK_LEVEL = 50;
    public static final double MAX_BONUS_DROP_CHANCE = 0.15;

    private GatheringToolRules() {
    }

    private static double progress(int level) {
        // The clamp makes boosted levels above 99 count as 99 and levels below 1 count as 1.
        return (Math.clamp(level, 1, 99) - 1.0) / 98.0;
    }

    public static double reachBonus(int level) {
        return progress(level);
    }

    public static double speedBonus(int level) {
        return 0.30 * progress(level);
    }

    public static double durabilitySaveChance(int level) {
        return 0.25 * progress(level);
    }

    public static double bonusDropChance(int level) {
        return MAX_BONUS_DROP_CHANCE * progress(level);
    }

    public static double extraBlockChance(int level) {
        // Level 50 gives 0.05 and level 99 or above gives 0.20, because the min caps boosted
        // levels.
        return level < PERK_LEVEL ? 0.0 : 0.05 + 0.15 * (Math.min(level, 99) - PERK_LEVEL) / 49.0;
    }

    public static int extraBlocks(int level) {
        return level < PERK_LEVEL ? 0 : level < 75 ? 1 : level < 99 ? 2 : 3;
    }

    public static String perkName(String skill) {
        return "woodcutting".equals(skill) ? "Skilled Axeman" : "Vein Miner";
    }
}
