/*
 * Lists the melee training choices, pairing each lowercase skill id, which is also saved and used
 * as the XP key, with a display title. DEFAULT names ATTACK, and byId maps a saved id back to a
 * constant.
 */
package com.alsavia.anotherscape.skill;

import java.util.Optional;

/**
 * The three OSRS melee training choices.
 *
 * <p>The ids are stored in saved player data.</p>
 */
public enum MeleeTrainingSkill {
    ATTACK("attack", "Attack"),
    STRENGTH("strength", "Strength"),
    DEFENCE("defence", "Defence");

    public static final MeleeTrainingSkill DEFAULT = ATTACK;

    private final String skillId;
    private final String title;

    MeleeTrainingSkill(String skillId, String title) {
        this.skillId = skillId;
        this.title = title;
    }

    public String skillId() {
        return skillId;
    }

    public String title() {
        return title;
    }

    /**
     * A linear scan by exact, case-sensitive match, where a null or unknown id yields
     * Optional.empty().
     */
    public static Optional<MeleeTrainingSkill> byId(String id) {
        for (MeleeTrainingSkill skill : values()) {
            if (skill.skillId.equals(id)) {
                return Optional.of(skill);
            }
        }
        return Optional.empty();
    }
}
