/*
 * Immutable guide activity whose requirements each name a skill, a level from 1 to 99 and whether
 * the base or effective level applies. Construction rejects blank text fields and an empty
 * requirement list.
 */
package com.alsavia.anotherscape.skill;

import java.util.List;
import java.util.function.ToIntFunction;

/** One representative guide activity with every requirement kept separately inspectable. */
public record SkillGuideEntry(
        String id, String title, String category, List<Requirement> requirements,
        String instructions, String location) {
    public SkillGuideEntry {
        // Copied before validation so the emptiness check and all later reads use an unmodifiable
        // list.
        requirements = List.copyOf(requirements);
        if (id.isBlank() || title.isBlank() || category.isBlank()
                || requirements.isEmpty() || instructions.isBlank()
                || location.isBlank()) {
            throw new IllegalArgumentException("Incomplete skill guide entry: " + id);
        }
    }

    /**
     * Takes the highest level among requirements for that skill, or 1 if there are none; attack 40
     * and attack 60 give 60.
     */
    public int levelFor(String skillId) {
        return requirements.stream().filter(requirement -> requirement.skillId().equals(skillId))
                .mapToInt(Requirement::level).max().orElse(1);
    }

    public boolean levelsMet(ToIntFunction<String> effectiveLevels, ToIntFunction<String> baseLevels) {
        // Each requirement picks its own supplier, so one entry can mix base and effective checks;
        // every requirement must pass.
        return requirements.stream().allMatch(requirement -> (requirement.baseLevel()
                ? baseLevels : effectiveLevels).applyAsInt(requirement.skillId()) >= requirement.level());
    }

    public record Requirement(String skillId, int level, boolean baseLevel) {
        public Requirement {
            if (skillId.isBlank() || level < 1 || level > 99) {
                throw new IllegalArgumentException("Invalid skill requirement");
            }
        }
    }
}
