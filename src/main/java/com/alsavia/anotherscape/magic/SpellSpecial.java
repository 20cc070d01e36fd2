/*
 * Extra effects a spell can carry, with NONE for plain spells, plus how each one is targeted.
 */
package com.alsavia.anotherscape.magic;

public enum SpellSpecial {
    NONE,
    WEAKNESS,
    SNARE,
    POISON,
    SHADOW_WEAKNESS,
    BLOOD_HEAL,
    ICE_FREEZE,
    GRASP,
    DEMONBANE,
    HIGH_ALCHEMY,
    TELEKINETIC_GRAB,
    ENDER_PEARL,
    BOAT_CALL,
    ELYTRA_BOOST,
    TELE_BLOCK,
    THRALL,
    MARK_OF_DARKNESS,
    WARD_OF_ARCEUUS,
    CURE_ME,
    HEAL_ME,
    DREAM,
    VENGEANCE,
    MOON_WARD;

    /**
     * The listed effects answer true and all others, NONE included, answer false; isInventoryCast
     * is true only for HIGH_ALCHEMY.
     */
    public boolean isSelfCast() {
        return switch (this) {
            case ELYTRA_BOOST, THRALL, MARK_OF_DARKNESS,
                    WARD_OF_ARCEUUS, CURE_ME, HEAL_ME, DREAM, VENGEANCE, MOON_WARD -> true;
            default -> false;
        };
    }

    public boolean isInventoryCast() {
        return this == HIGH_ALCHEMY;
    }
}
