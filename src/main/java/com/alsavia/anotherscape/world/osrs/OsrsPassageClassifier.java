/*
 * Decides from an object's lowercased name whether it counts as walk-through, an archway or a
 * barrier, combining plain substring tests with whole-word tests. A null name is treated as empty
 * and matches nothing.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;

final class OsrsPassageClassifier {
    private OsrsPassageClassifier() {
    }

    static boolean isWalkThrough(String objectName) {
        String name = normalize(objectName);
        // Plain contains tests also match inside longer words, so "tunnels" or "exiting" count.
        // Doorway, arch and barrier must stand as separate words.
        return name.contains("passage")
                || name.contains("tunnel")
                || name.contains("walkway")
                || isArchway(name)
                || containsWord(name, "doorway")
                || isBarrier(name)
                || name.contains("gateway")
                || name.contains("entrance")
                || name.contains("exit");
    }

    static boolean isArchway(String objectName) {
        String name = normalize(objectName);
        return name.contains("archway") || containsWord(name, "arch");
    }

    static boolean isBarrier(String objectName) {
        return containsWord(normalize(objectName), "barrier");
    }

    private static String normalize(String objectName) {
        return objectName == null ? "" : objectName.toLowerCase(Locale.ROOT);
    }

    /**
     * Each occurrence is tried in turn, and it matches only when neither neighbour is a letter or
     * digit. "archer" finds "arch" at 0 but is followed by 'e', so it fails; "stone arch" matches
     * at the end of the string.
     */
    private static boolean containsWord(String text, String word) {
        for (int start = text.indexOf(word); start >= 0; start = text.indexOf(word, start + 1)) {
            int end = start + word.length();
            boolean startsAtBoundary = start == 0 || !Character.isLetterOrDigit(text.charAt(start - 1));
            boolean endsAtBoundary = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
            if (startsAtBoundary && endsAtBoundary) {
                return true;
            }
        }
        return false;
    }
}
