/*
 * Twelve elements, each with a display name; byName maps a stored string back to a constant.
 */
package com.alsavia.anotherscape.magic;

import java.util.Locale;

/**
 * The element a combat spell carries; projectiles store it by name in their entity data.
 */
public enum SpellElement {
    AIR("Air"),
    WATER("Water"),
    ICE("Ice"),
    EARTH("Earth"),
    FIRE("Fire"),
    SMOKE("Smoke"),
    DEMONBANE("Demonbane"),
    BLOOD("Blood"),
    SHADOW("Shadow"),
    SOUL("Soul"),
    LUNAR("Lunar"),
    NONE("None");

    private final String displayName;

    SpellElement(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Trims the name and upper-cases it with Locale.ROOT before valueOf, so " fire " and "Fire"
     * both give FIRE. Null, blank or unknown names such as "Lava" give NONE instead of throwing.
     */
    public static SpellElement byName(String name) {
        if (name == null || name.isBlank()) return NONE;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }
}
