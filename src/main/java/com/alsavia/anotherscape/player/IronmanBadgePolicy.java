/*
 * Reduces a player's group, account and hardcore flags to one display badge and decides whether a
 * death counts as a solo death.
 */
package com.alsavia.anotherscape.player;

final class IronmanBadgePolicy {
    private IronmanBadgePolicy() {
    }

    /**
     * Each badge records whether it is a hardcore variant and whether it is a group variant; NONE,
     * MAIN_RED_HEART and IRONMAN set neither flag.
     */
    enum Badge {
        NONE(false, false),
        MAIN_RED_HEART(false, false),
        IRONMAN(false, false),
        HARDCORE_IRONMAN(true, false),
        GROUP_IRONMAN(false, true),
        HARDCORE_GROUP_IRONMAN(true, true);

        private final boolean hardcore;
        private final boolean group;

        Badge(boolean hardcore, boolean group) {
            this.hardcore = hardcore;
            this.group = group;
        }

        boolean hardcore() {
            return hardcore;
        }

        boolean group() {
            return group;
        }
    }

    /**
     * Group membership takes precedence, then main account, then solo ironman, so a group member
     * on a main account still gets a group badge, and soloHardcore only matters when neither
     * applies.
     */
    static Badge resolve(
            boolean groupMember,
            boolean groupHardcore,
            boolean soloHardcore,
            boolean mainAccount,
            boolean mainDeathBadge
    ) {
        if (groupMember) {
            return groupHardcore ? Badge.HARDCORE_GROUP_IRONMAN : Badge.GROUP_IRONMAN;
        }
        if (mainAccount) {
            return mainDeathBadge ? Badge.MAIN_RED_HEART : Badge.NONE;
        }
        return soloHardcore ? Badge.HARDCORE_IRONMAN : Badge.IRONMAN;
    }

    /**
     * Only a death by a player outside any group is recorded.
     */
    static boolean shouldRecordSoloDeath(boolean wasDeath, boolean groupMember) {
        return wasDeath && !groupMember;
    }
}
