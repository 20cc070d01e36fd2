/*
 * The selectable spellbooks, each with a display name and a lowercase id used as a command word
 * and lookup key.
 */
package com.alsavia.anotherscape.magic;

import java.util.Locale;
import java.util.Optional;

public enum SpellBookType {
    NORMAL("Normal"),
    ANCIENT("Ancient"),
    ARCEUUS("Arceuus"),
    LUNAR("Lunar");

    private final String displayName;

    SpellBookType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the id or display name ignoring case, so "lunar" and "Lunar" both give LUNAR; null
     * or unknown text gives empty.
     */
    public static Optional<SpellBookType> byId(String value) {
        if (value == null) {
            return Optional.empty();
        }
        for (SpellBookType book : values()) {
            if (book.id().equalsIgnoreCase(value) || book.displayName.equalsIgnoreCase(value)) {
                return Optional.of(book);
            }
        }
        return Optional.empty();
    }
}
