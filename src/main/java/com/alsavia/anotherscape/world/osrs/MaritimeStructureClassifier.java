/*
 * Decides from an object id, its model ids and its name whether an OSRS object counts as maritime
 * structure, whether its name is a load-bearing dock, and whether it needs solid deck collision.
 * Id ranges and shared deck models are checked first and win outright. Only after that is the
 * lower-cased, trimmed name tested: veto phrases reject it before whole-word or substring matches
 * can accept it. The static checks keep no state and share one word-boundary matcher and one name
 * normaliser.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;
import java.util.Set;

/** Classifies OSRS objects that read as maritime structure by id, model and name. */
final class MaritimeStructureClassifier {
    /** Models shared by docks, bridges and pier pieces. */
    private static final Set<Integer> SHARED_DECK_MODELS = Set.of(1068, 1089, 1114, 8768, 20317,
            22841, 22854, 22866, 22868, 22869);

    /**
     * Matched as whole words through containsWord, so "boat" accepts "old boat" but not
     * "boathouse"; singular and plural forms are both listed because no stemming is done.
     */
    private static final Set<String> STRUCTURE_WORDS = Set.of(
            "barge", "barges", "boardwalk", "boardwalks", "boat", "boats", "bridge", "bridges",
            "drawbridge", "drawbridges", "footbridge", "footbridges", "canoe", "canoes",
            "deck", "decks", "dock", "docks", "ferries", "ferry", "gangplank", "gangplanks",
            "hull", "hulls", "jetties", "jetty", "pier", "piers", "pontoon", "pontoons",
            "quay", "quays", "raft", "rafts", "ship", "ships", "slipway", "slipways",
            "wharf", "wharfs", "wharves");
    /**
     * Matched as plain substrings, so these also hit inside longer names such as "rowboats".
     */
    private static final Set<String> STRUCTURE_COMPOUNDS = Set.of(
            "boaty", "longship", "rowboat", "shipwreck");
    /**
     * Only the fixed, walkable kinds from STRUCTURE_WORDS; vessels such as boat, ship or raft are
     * left out, so a name alone never gives them solid collision.
     */
    private static final Set<String> SOLID_DECK_WORDS = Set.of(
            "bridge", "bridges", "drawbridge", "drawbridges", "footbridge", "footbridges",
            "boardwalk", "boardwalks", "dock", "docks", "gangplank", "gangplanks", "jetties",
            "jetty", "pier", "piers", "pontoon", "pontoons", "quay", "quays", "slipway",
            "slipways", "wharf", "wharfs", "wharves");
    /**
     * Substring vetoes for the name checks only; an id or model match returns before they are
     * consulted.
     */
    private static final Set<String> NON_STRUCTURAL_PHRASES = Set.of(
            "boat portal", "boat schematics", "boat shaped ice", "dock buoy", "dock leaf",
            "in a bottle", "ship's ladder", "ship's wheel");

    private MaritimeStructureClassifier() {}

    /** Known kits and shared deck models always count; otherwise the name decides. */
    static boolean isMaritimeStructure(int objectId, String objectName, int... modelIds) {
        if (isKnownUnnamedMaritimeKit(objectId) || hasSharedDeckModel(modelIds)) {
            return true;
        }
        String name = normalized(objectName);
        // A null name normalises to empty, so an object without an id or model match and without a
        // name is never classified as structure.
        if (name.isEmpty() || containsAnyPhrase(name, NON_STRUCTURAL_PHRASES)) {
            return false;
        }
        for (String compound : STRUCTURE_COMPOUNDS) {
            if (name.contains(compound)) return true;
        }
        for (String word : STRUCTURE_WORDS) {
            if (containsWord(name, word)) return true;
        }
        return name.contains("landing stage")
                || name.contains("landing platform")
                || name.contains("mooring platform");
    }

    /** Names of docks, jetties, piers and similar landings. */
    static boolean isLoadBearingDock(String objectName) {
        String name = normalized(objectName);
        // NON_STRUCTURAL_PHRASES is not consulted here, so the dock-leaf exclusion is written
        // inline.
        return (containsWord(name, "dock") && !name.contains("dock leaf"))
                || containsWord(name, "jetty")
                || containsWord(name, "pier")
                || containsWord(name, "pontoon")
                || containsWord(name, "quay")
                || containsWord(name, "wharf")
                || name.contains("landing stage")
                || name.contains("landing platform")
                || name.contains("mooring platform");
    }

    /** Walkable deck pieces that need solid collision. */
    static boolean requiresSolidDeckCollision(int objectId, String objectName, int... modelIds) {
        if (TemporossEntrance.isSolidDockObject(objectId) || hasSharedDeckModel(modelIds)) {
            return true;
        }
        // These id checks run before the name is read, so ids 31989, 41271 to 41291 and 9539 to
        // 9543 need solid collision even with a vetoed or empty name; the stair ids 41268 to 41270
        // fall outside the range.
        if (objectId == 31_989) return true;
        if (objectId >= 41_271 && objectId <= 41_291) return true;
        if (objectId >= 9_539 && objectId <= 9_543) return true;

        String name = normalized(objectName);
        if (name.isEmpty() || containsAnyPhrase(name, NON_STRUCTURAL_PHRASES)) {
            return false;
        }
        for (String word : SOLID_DECK_WORDS) {
            if (containsWord(name, word)) return true;
        }
        return name.contains("landing stage")
                || name.contains("landing platform")
                || name.contains("mooring platform");
    }

    static boolean preservesDeckCollisionHeight(int objectId) {
        // && binds tighter than ||, so this reads as id 22220, or any id from 41271 to 41291.
        return objectId == 22_220 || objectId >= 41_271 && objectId <= 41_291;
    }

    static boolean isTemporossPierStair(int objectId) {
        return objectId >= 41_268 && objectId <= 41_270;
    }

    /** Unnamed objects treated as maritime structure by id. */
    private static boolean isKnownUnnamedMaritimeKit(int objectId) {
        if (objectId >= 41_268 && objectId <= 41_291) return true; // Tempoross pier set.
        if (objectId == 41_320 || objectId == 41_321) return true;
        if (objectId >= 9_538 && objectId <= 9_543) return true;
        if (objectId >= 59_894 && objectId <= 59_981) return true;
        return objectId == 60_823 || objectId == 60_824;
    }

    private static boolean hasSharedDeckModel(int[] modelIds) {
        for (int modelId : modelIds) {
            if (SHARED_DECK_MODELS.contains(modelId)) return true;
        }
        return false;
    }

    private static boolean containsAnyPhrase(String name, Set<String> phrases) {
        for (String phrase : phrases) {
            if (name.contains(phrase)) return true;
        }
        return false;
    }

    /** Match a word only where it is bounded by non-alphanumeric characters, never inside another word. */
    private static boolean containsWord(String name, String word) {
        // Tries every occurrence in turn: for "dockside dock" and "dock", the hit at 0 fails on
        // the following 's', the search resumes at 1, and the hit at 9 is preceded by a space and
        // ends the string, so it matches.
        for (int from = 0; from < name.length();) {
            int index = name.indexOf(word, from);
            if (index < 0) return false;
            int end = index + word.length();
            boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(name.charAt(index - 1));
            boolean rightBoundary = end == name.length() || !Character.isLetterOrDigit(name.charAt(end));
            if (leftBoundary && rightBoundary) return true;
            from = index + 1;
        }
        return false;
    }

    private static String normalized(String objectName) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        return objectName == null ? "" : objectName.toLowerCase(Locale.ROOT).trim();
    }
}
