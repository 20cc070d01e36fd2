package com.alsavia.anotherscape.skill;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/** One-time rewards for first reaching level 99 in a skill. */
public final class SkillMasteryRewards {
    public static final long COINS = 1_000_000L;
    private static final String CLAIMED_TAG = "Level99RewardsClaimed";

    private SkillMasteryRewards() {}

    public static String description() {
        // Locale.ROOT grouping gives "1,000,000 GP and 1 Master clue casket".
        return String.format(Locale.ROOT, "%,d GP and 1 Master clue casket", COINS);
    }

    /** Records the claim in the progress tag; true only the first time a known skill crosses to 99. */
    static boolean tryClaim(CompoundTag progress, String skillId, int oldLevel, int newLevel) {
        // Only a crossing counts: old level below 99, new level 99 or more, and a skill listed in
        // SkillsBookData.SKILLS. Example: 98 to 99 claims, 99 to 100 does not.
        if (oldLevel >= 99 || newLevel < 99
                || SkillsBookData.SKILLS.stream().noneMatch(skill -> skill.id().equals(skillId))) {
            return false;
        }
        // A missing tag reads as a new empty compound that is not attached to progress.
        CompoundTag claimed = progress.getCompound(CLAIMED_TAG);
        if (claimed.getBoolean(skillId)) return false;
        claimed.putBoolean(skillId, true);
        // Writing the compound back is needed the first time, because a freshly read empty one is
        // not stored in progress.
        progress.put(CLAIMED_TAG, claimed);
        return true;
    }
}
