/*
 * Defines the fixed list of combat achievement tasks, each with an id, display name, description,
 * numeric target and coin reward. progress() picks the one counter a task measures out of a set of
 * player counters, so a caller can compare it with target(). The shorter progress overload passes
 * zero for every NPC-kill counter.
 */
package com.alsavia.anotherscape.combat;

public enum CombatTask {
    FIRST_BOSS(
        "first_boss", "A Taste of Victory",
        "Defeat any AnotherScape boss.", 1, 500),
    BOSSING_APPRENTICE(
        "bossing_apprentice", "Bossing Apprentice",
        "Reach 10 total boss kills.", 10, 1_000),
    CENTURION(
        "centurion", "Centurion",
        "Reach 100 total boss kills.", 100, 5_000),
    UNDER_A_MINUTE(
        "under_a_minute", "Under a Minute",
        "Record any boss personal best below 60 seconds.", 1, 1_500),
    SPEED_DEMON(
        "speed_demon", "Speed Demon",
        "Record any boss personal best below 30 seconds.", 1, 3_000),
    SPECIALIST(
        "specialist", "Specialist",
        "Land 10 special attacks.", 10, 1_000),
    RAID_INITIATE(
        "raid_initiate", "Raid Initiate",
        "Complete a raid.", 1, 2_000),
    RAID_VETERAN(
        "raid_veteran", "Raid Veteran",
        "Complete 25 raids.", 25, 10_000),
    MOB_SLAYER(
        "mob_slayer", "Mob Slayer",
        "Defeat 100 AnotherScape NPCs.", 100, 1_000),
    WAR_MACHINE(
        "war_machine", "War Machine",
        "Defeat 1,000 AnotherScape NPCs.", 1_000, 5_000),
    CANNONIER(
        "cannonier", "Cannonier",
        "Defeat 2,500 AnotherScape NPCs. Unlocks +10 multicannon capacity.", 2_500, 10_000),
    QUICK_WORK(
        "quick_work", "Quick Work",
        "Defeat 25 NPCs within 10 seconds of engaging them.", 25, 2_500),
    SCIMITAR_EXPERT(
        "scimitar_expert", "Scimitar Expert",
        "Defeat 100 NPCs with a scimitar.", 100, 2_000),
    BOW_EXPERT(
        "bow_expert", "Bow Expert",
        "Defeat 100 NPCs with a bow.", 100, 2_000),
    WHIP_EXPERT(
        "whip_expert", "Whip Expert",
        "Defeat 100 NPCs with a whip.", 100, 2_000);

    private final String id;
    private final String displayName;
    private final String description;
    /**
     * Completion threshold checked against the value progress() returns; the two time-based tasks
     * use 1 because their progress is only ever 0 or 1.
     */
    private final long target;
    private final long coinReward;

    CombatTask(String id, String displayName, String description, long target, long coinReward) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.target = target;
        this.coinReward = coinReward;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public long target() {
        return target;
    }

    public long coinReward() {
        return coinReward;
    }

    /**
     * Pads the five NPC counters with zero, so MOB_SLAYER, WAR_MACHINE, CANNONIER, QUICK_WORK and
     * the three weapon-expert tasks always report 0 through this overload.
     */
    public long progress(long bossKills, long fastestTicks, long specialAttacks, long raids) {
        return progress(bossKills, fastestTicks, specialAttacks, raids, 0L, 0L, 0L, 0L, 0L);
    }

    public long progress(long bossKills, long fastestTicks, long specialAttacks, long raids, long npcKills,
                         long quickKills, long scimitarKills, long bowKills, long whipKills) {
        // The switch expression must name every constant, so adding a task without a case here
        // fails to compile.
        return switch (this) {
            case FIRST_BOSS, BOSSING_APPRENTICE, CENTURION -> bossKills;
            // fastestTicks is in game ticks at 20 per second, so the limit is 1200; zero or less
            // means no recorded best and yields 0. For example, 1150 ticks gives 1, which meets
            // the target of 1, while 1200 gives 0.
            case UNDER_A_MINUTE -> fastestTicks > 0 && fastestTicks < 60 * 20 ? 1L : 0L;
            case SPEED_DEMON -> fastestTicks > 0 && fastestTicks < 30 * 20 ? 1L : 0L;
            case SPECIALIST -> specialAttacks;
            // Both raid tasks read the same raid count and differ only in their targets of 1 and
            // 25.
            case RAID_INITIATE, RAID_VETERAN -> raids;
            case MOB_SLAYER, WAR_MACHINE, CANNONIER -> npcKills;
            case QUICK_WORK -> quickKills;
            case SCIMITAR_EXPERT -> scimitarKills;
            case BOW_EXPERT -> bowKills;
            case WHIP_EXPERT -> whipKills;
        };
    }
}
