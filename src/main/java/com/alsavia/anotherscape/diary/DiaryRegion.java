/*
 * Lists the four diary regions, each with a stable id, a name shown in chat and a coin reward paid
 * once when all its tasks are done.
 */
package com.alsavia.anotherscape.diary;

public enum DiaryRegion {
    LUMBRIDGE("lumbridge", "Lumbridge", 2_500L),
    VARROCK("varrock", "Varrock", 5_000L),
    GIELINOR("gielinor", "Gielinor", 10_000L),
    RAIDERS_LODGE("raiders_lodge", "Raiders' Lodge", 25_000L);

    /**
     * Stored in saved completion lists and sent to clients, so changing it stops saved completions
     * from matching.
     */
    private final String id;
    private final String displayName;
    private final long reward;

    DiaryRegion(String id, String displayName, long reward) {
        this.id = id;
        this.displayName = displayName;
        this.reward = reward;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public long reward() {
        return reward;
    }
}
