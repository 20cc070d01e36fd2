/*
 * Three thrall kinds, each pairing a display name with the name of the combat style it fights
 * with, both fixed at construction.
 */
package com.alsavia.anotherscape.magic;

public enum ThrallStyle {
    GHOST("Ghost", "Magic"),
    SKELETON("Skeleton", "Ranged"),
    ZOMBIE("Zombie", "Melee");

    private final String displayName;
    private final String combatStyle;

    ThrallStyle(String displayName, String combatStyle) {
        this.displayName = displayName;
        this.combatStyle = combatStyle;
    }

    public String displayName() {
        return displayName;
    }

    public String combatStyle() {
        return combatStyle;
    }
}
