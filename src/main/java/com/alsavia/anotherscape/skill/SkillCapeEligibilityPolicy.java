/*
 * Decides cape purchase and equip eligibility from plain ids, levels and coin counts, using
 * SkillCapeCatalog for lookups and 99 as the level threshold.
 */
package com.alsavia.anotherscape.skill;

import java.util.function.ToIntFunction;

/** Pure skill-cape policy, independent of Minecraft registries and player state. */
public final class SkillCapeEligibilityPolicy {
    public static final int REQUIRED_LEVEL = 99;

    private SkillCapeEligibilityPolicy() {}

    public enum PurchaseDecision {
        ELIGIBLE,
        UNKNOWN_CAPE,
        LEVEL_REQUIRED,
        INSUFFICIENT_FUNDS
    }

    /**
     * Checks run in a fixed order and report the first failure: a level-98 player with no coins
     * gets LEVEL_REQUIRED, not INSUFFICIENT_FUNDS.
     */
    public static PurchaseDecision evaluatePurchase(String skillId, int earnedLevel, long carriedCoins) {
        if (SkillCapeCatalog.forSkill(skillId).isEmpty()) return PurchaseDecision.UNKNOWN_CAPE;
        if (earnedLevel < REQUIRED_LEVEL) return PurchaseDecision.LEVEL_REQUIRED;
        if (carriedCoins < SkillCapeCatalog.PRICE) return PurchaseDecision.INSUFFICIENT_FUNDS;
        return PurchaseDecision.ELIGIBLE;
    }

    /** The supplier is consulted only for a registered skill cape. */
    public static boolean canEquip(String itemId, ToIntFunction<String> earnedLevelForSkill) {
        SkillCapeCatalog.SkillCape cape = SkillCapeCatalog.forItem(itemId).orElse(null);
        // Items outside the catalog are always equippable; a cape paired with a null supplier is
        // refused.
        return cape == null
                || earnedLevelForSkill != null
                && earnedLevelForSkill.applyAsInt(cape.skillId()) >= REQUIRED_LEVEL;
    }

    /**
     * Looks only at catalog membership, with no player or level involved.
     */
    public static boolean canTransfer(String itemId) {
        return !SkillCapeCatalog.isSkillCapeItem(itemId);
    }
}
