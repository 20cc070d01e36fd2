/*
 * Defines six clue tiers in ascending order, each with an id, display name, step count, coin range
 * and reward-roll range. Declaration order is significant: atLeast compares ordinals, so
 * reordering constants changes which catalog steps each tier can receive.
 */
package com.alsavia.anotherscape.item;

public enum ClueTier {
    BEGINNER("beginner", "Beginner", 1, 100, 500, 1, 2),
    EASY("easy", "Easy", 2, 250, 1000, 2, 3),
    MEDIUM("medium", "Medium", 3, 500, 2500, 2, 4),
    HARD("hard", "Hard", 4, 750, 5000, 3, 5),
    ELITE("elite", "Elite", 5, 2500, 7500, 4, 6),
    MASTER("master", "Master", 5, 5000, 15000, 5, 7);

    private final String id;
    private final String displayName;
    private final int steps;
    private final int minimumCoins;
    private final int maximumCoins;
    private final int minimumRewardRolls;
    private final int maximumRewardRolls;

    ClueTier(String id, String displayName, int steps, int minimumCoins,
             int maximumCoins, int minimumRewardRolls, int maximumRewardRolls) {
        this.id = id;
        this.displayName = displayName;
        this.steps = steps;
        this.minimumCoins = minimumCoins;
        this.maximumCoins = maximumCoins;
        this.minimumRewardRolls = minimumRewardRolls;
        this.maximumRewardRolls = maximumRewardRolls;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public int steps() { return steps; }
    public int minimumCoins() { return minimumCoins; }
    public int maximumCoins() { return maximumCoins; }
    public int minimumRewardRolls() { return minimumRewardRolls; }
    public int maximumRewardRolls() { return maximumRewardRolls; }

    /**
     * MEDIUM.atLeast(EASY) is true and EASY.atLeast(MEDIUM) is false. A null minimum throws
     * NullPointerException.
     */
    public boolean atLeast(ClueTier minimum) { return ordinal() >= minimum.ordinal(); }
    /**
     * These give ids such as "clue_scroll_hard" and "reward_casket_hard", with no namespace
     * prefix.
     */
    public String clueItemId() { return "clue_scroll_" + id; }
    public String casketItemId() { return "reward_casket_" + id; }
}
