package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;

/** The exact counter-damage style a Theatre Vanguard accepts (or null for any other entity path). */
final class VanguardCombatRules {
    private VanguardCombatRules() {}

    /** Melee/ranged/magic Vanguards accept magic/melee/ranged damage respectively. */
    static RunicEnchantingLogic.CombatStyle requiredStyle(String entityPath) {
        // entityPath must not be null, because a switch on a null String throws
        // NullPointerException. Any unlisted path returns null.
        return switch (entityPath) {
            case "vanguard_melee" -> RunicEnchantingLogic.CombatStyle.MAGIC;
            case "vanguard_ranged" -> RunicEnchantingLogic.CombatStyle.MELEE;
            case "vanguard_magic" -> RunicEnchantingLogic.CombatStyle.RANGED;
            default -> null;
        };
    }
}
