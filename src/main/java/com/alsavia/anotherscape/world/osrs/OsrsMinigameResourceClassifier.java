/*
 * Maps an object name to a minigame resource kind by exact, case-insensitive match after trimming;
 * any other name, including null or blank, gives an empty result.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;
import java.util.Optional;

public final class OsrsMinigameResourceClassifier {
    public enum Kind {
        BRUMA_ROOT,
        GUARDIAN_REMAINS
    }

    private OsrsMinigameResourceClassifier() {
    }

    public static Optional<Kind> fromObjectName(String objectName) {
        if (objectName == null || objectName.isBlank()) {
            return Optional.empty();
        }

        // Only whole names match: "Bruma roots " matches after lowering and trimming, but "bruma
        // root" does not.
        String name = objectName.toLowerCase(Locale.ROOT).trim();
        if (name.equals("bruma roots")) {
            return Optional.of(Kind.BRUMA_ROOT);
        }

        if (name.equals("guardian remains")
                || name.equals("large guardian remains")
                || name.equals("huge guardian remains")) {
            return Optional.of(Kind.GUARDIAN_REMAINS);
        }

        return Optional.empty();
    }
}
