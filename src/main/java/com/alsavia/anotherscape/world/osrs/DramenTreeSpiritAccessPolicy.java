/*
 * Decides from plain inputs, with no world state, whether a player may harvest the Dramen tree and
 * how strong its spirit is.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.UUID;

/** Pure harvest-access and combat-scaling rules for the Dramen tree spirit. */
final class DramenTreeSpiritAccessPolicy {
    enum HarvestAction {
        LOCKED_UNTIL_TUTORIAL,
        GUARDIAN_REQUIRED,
        HARVEST_ALLOWED
    }

    private DramenTreeSpiritAccessPolicy() {}

    /**
     * The tutorial check comes first, so an unfinished tutorial locks harvesting even after the
     * guardian is defeated.
     */
    static HarvestAction harvestAction(boolean tutorialComplete, boolean guardianDefeated) {
        if (!tutorialComplete) {
            return HarvestAction.LOCKED_UNTIL_TUTORIAL;
        }
        return guardianDefeated ? HarvestAction.HARVEST_ALLOWED : HarvestAction.GUARDIAN_REQUIRED;
    }

    /**
     * A null owner matches no player.
     */
    static boolean isOwner(UUID ownerId, UUID playerId) {
        return ownerId != null && ownerId.equals(playerId);
    }

    /**
     * Levels below 3 count as 3. Each band above 30 spans 20 levels and adds 12 health and 1
     * damage; e.g. level 45 gives 36 and 4, above 90 gives 72 and 7.
     */
    static CombatBand combatBand(int ownerCombatLevel) {
        int level = Math.max(3, ownerCombatLevel);
        if (level <= 30) {
            return new CombatBand(24.0, 3.0);
        }
        if (level <= 50) {
            return new CombatBand(36.0, 4.0);
        }
        if (level <= 70) {
            return new CombatBand(48.0, 5.0);
        }
        if (level <= 90) {
            return new CombatBand(60.0, 6.0);
        }
        return new CombatBand(72.0, 7.0);
    }

    record CombatBand(double maxHealth, double attackDamage) {}
}
