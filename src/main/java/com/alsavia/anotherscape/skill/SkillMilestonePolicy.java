package com.alsavia.anotherscape.skill;

import java.util.ArrayList;
import java.util.List;

/**
 * Which skill levels are announced. Every tenth level up to 90 is a milestone (tiers 1 to 9),
 * then every level from 91 to 99 (tiers 10 to 18). The stored tier is the highest one announced.
 */
public final class SkillMilestonePolicy {
    private SkillMilestonePolicy() {}

    public record Transition(List<Integer> levels, int highestTier) {}

    public static int tierForLevel(int level) {
        if (level > 90) return 9 + Math.min(level, 99) - 90;
        return Math.max(0, level) / 10;
    }

    /** Milestone levels above oldLevel up to newLevel whose tier is above the stored one. */
    public static Transition advance(int oldLevel, int newLevel, int storedTier) {
        List<Integer> levels = new ArrayList<>();
        for (int level = Math.max(1, oldLevel + 1); level <= Math.min(99, newLevel); level++) {
            boolean milestone = level > 90 || level % 10 == 0;
            if (milestone && tierForLevel(level) > storedTier) levels.add(level);
        }
        return new Transition(List.copyOf(levels), Math.max(storedTier, tierForLevel(newLevel)));
    }
}
