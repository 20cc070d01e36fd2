/*
 * A fixed catalogue of book volumes, each pairing a lookup id with the title and one-line
 * description shown for it and the section it is grouped under; byId maps a stored id string back
 * to its constant.
 */
package com.alsavia.anotherscape.item;

import java.util.Arrays;
import java.util.Optional;

public enum BookVolume {
    LIBRARY("library", "Adventurer's Library", "Every guide in one place", Section.LIBRARY),
    SKILLS("skills", "Skills Book", "Levels, XP, training, and Max cape", Section.PROGRESSION),
    QUESTS("quests", "Adventurer's Guide", "Quest path, directions, commands, and rewards", Section.PROGRESSION),
    DIARIES("diaries", "Achievement Diaries", "Regional challenges and rewards", Section.PROGRESSION),
    PROJECTS("projects", "Project Planner", "Farming contracts and Construction", Section.PROGRESSION),
    COMBAT_TASKS("combat_tasks", "Combat Achievements Book", "Boss, speed, raid, and special feats", Section.COMBAT),
    SPELLS("spells", "Combat Spellbook", "Equip a spellbook and choose your combat spell", Section.COMBAT),
    PRAYERS("prayers", "Prayer Book", "Activate prayers and view requirements", Section.COMBAT),
    COLLECTION_LOG("collection_log", "Loot & Collection Log", "Drop tables and important unique rewards", Section.KNOWLEDGE),
    LEADERBOARDS("leaderboards", "Leaderboard Book", "Skill XP, boss kills, and raid completions", Section.KNOWLEDGE);

    private final String id;
    private final String displayName;
    private final String description;
    private final Section section;

    BookVolume(String id, String displayName, String description, Section section) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.section = section;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public Section section() { return section; }

    /**
     * Scans the constants in declaration order and returns the first with an exactly equal id; an
     * unknown id, different case or null gives an empty Optional, since equals never matches null.
     */
    public static Optional<BookVolume> byId(String id) {
        return Arrays.stream(values()).filter(volume -> volume.id.equals(id)).findFirst();
    }

    /**
     * Groups volumes; LIBRARY is both a section and the only volume placed in it.
     */
    public enum Section {
        LIBRARY,
        PROGRESSION,
        COMBAT,
        KNOWLEDGE
    }
}
