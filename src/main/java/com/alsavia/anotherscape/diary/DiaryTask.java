/*
 * Defines every diary task: its region, the counter name DiaryData advances, a description and the
 * count needed. Several tasks read the same counter, so one recorded event can advance tasks in
 * different regions, and the declaration order fixes the index of each task's value in the synced
 * progress list.
 */
package com.alsavia.anotherscape.diary;

import java.util.Arrays;
import java.util.List;

public enum DiaryTask {
    /**
     * "open_caskets", "boss_kills" and "special_attacks" are each shared: opening 3 caskets
     * satisfies Varrock's 1-casket task and Gielinor's 3-casket task, while Raiders' Lodge still
     * needs 10.
     */
    LUMBRIDGE_GUIDE(DiaryRegion.LUMBRIDGE, "talk_guide", "Speak with the Lumbridge Guide", 1L),
    LUMBRIDGE_BONES(DiaryRegion.LUMBRIDGE, "bury_bones", "Bury 5 sets of bones", 5L),
    LUMBRIDGE_COOK(DiaryRegion.LUMBRIDGE, "cook_food", "Cook 10 pieces of food", 10L),
    LUMBRIDGE_ALTAR(DiaryRegion.LUMBRIDGE, "restore_prayer", "Restore Prayer at an altar", 1L),
    VARROCK_MINE(DiaryRegion.VARROCK, "mine_blocks", "Mine 32 stone or ore blocks", 32L),
    VARROCK_CHOP(DiaryRegion.VARROCK, "chop_logs", "Chop 16 logs", 16L),
    VARROCK_SPECIAL(DiaryRegion.VARROCK, "special_attacks", "Land 5 special attacks", 5L),
    VARROCK_CASKET(DiaryRegion.VARROCK, "open_caskets", "Open a clue reward casket", 1L),
    GIELINOR_ENTER(DiaryRegion.GIELINOR, "enter_osrs_world", "Enter the explorable OSRS world", 1L),
    GIELINOR_RUNES(DiaryRegion.GIELINOR, "craft_runes", "Craft 50 runes", 50L),
    GIELINOR_BOSSES(DiaryRegion.GIELINOR, "boss_kills", "Defeat 5 bosses", 5L),
    GIELINOR_CLUES(DiaryRegion.GIELINOR, "open_caskets", "Open 3 clue reward caskets", 3L),
    RAID_FIRST(DiaryRegion.RAIDERS_LODGE, "raid_completions", "Complete a raid", 1L),
    RAID_BOSSES(DiaryRegion.RAIDERS_LODGE, "boss_kills", "Defeat 25 bosses", 25L),
    RAID_SPECIALS(DiaryRegion.RAIDERS_LODGE, "special_attacks", "Land 25 special attacks", 25L),
    RAID_CLUES(DiaryRegion.RAIDERS_LODGE, "open_caskets", "Open 10 clue reward caskets", 10L);

    private final DiaryRegion region;
    private final String counter;
    private final String description;
    private final long target;

    DiaryTask(DiaryRegion region, String counter, String description, long target) {
        this.region = region;
        this.counter = counter;
        this.description = description;
        this.target = target;
    }

    public DiaryRegion region() {
        return region;
    }

    public String counter() {
        return counter;
    }

    public String description() {
        return description;
    }

    public long target() {
        return target;
    }

    public static List<DiaryTask> forRegion(DiaryRegion region) {
        // Keeps declaration order; for LUMBRIDGE this returns the four LUMBRIDGE_ tasks. A region
        // with no tasks would return an empty list, which allMatch in DiaryData treats as
        // complete.
        return Arrays.stream(values()).filter(task -> task.region == region).toList();
    }
}
