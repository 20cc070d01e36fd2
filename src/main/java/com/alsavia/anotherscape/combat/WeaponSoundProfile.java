/*
 * Maps a weapon's item id and broad kind to the base name of an attack sound through an ordered
 * chain of checks, where the first match wins. The kind alone decides crossbows and blowpipes, and
 * bows are then split by name. After that, id substrings are tested from most to least specific,
 * and the STAFF, PICKAXE, AXE and MELEE kinds act as fallbacks at fixed points in the chain.
 */
package com.alsavia.anotherscape.combat;

public final class WeaponSoundProfile {
    public enum Kind { MELEE, AXE, PICKAXE, STAFF, BOW, CROSSBOW, BLOWPIPE, OTHER }

    private WeaponSoundProfile() {
    }

    /**
     * Returns the OSRS attack sound name for the given item id and weapon kind,
     * or null when neither the kind nor the id matches a known weapon class.
     */
    public static String attack(final String id, final Kind kind) {
        // The crossbow and blowpipe kinds return before id is read, so only these two work with a
        // null id.
        if (kind == Kind.CROSSBOW) {
            return "crossbow_attack";
        }
        if (kind == Kind.BLOWPIPE) {
            return "dart_attack";
        }
        if (kind == Kind.BOW) {
            if (id.contains("venator")) {
                return "venator_bow_attack";
            }
            if (id.contains("crystal") || id.contains("bowfa") || id.contains("faerdhinen")) {
                return "crystal_bow_attack";
            }
            // Example: magic_shortbow with kind BOW gives shortbow_attack. Any other bow id
            // without the earlier fragments gets longbow_attack.
            return id.contains("shortbow") ? "shortbow_attack" : "longbow_attack";
        }
        if (kind == Kind.STAFF || contains(id, "staff", "wand", "sceptre", "trident")) {
            return "staff_attack";
        }
        if (id.contains("scythe")) {
            return "scythe_attack";
        }
        if (contains(id, "godsword", "dogsword")) {
            return "godsword_attack";
        }
        if (contains(id, "whip", "abyssal_tentacle")) {
            return "whip_attack";
        }
        if (id.contains("bludgeon")) {
            return "warhammer_attack";
        }
        // granite_maul and elder_maul are checked before the general maul fragment below, which
        // would otherwise claim them for warhammer_attack.
        if (id.contains("granite_maul")) {
            return "granite_maul_attack";
        }
        if (contains(id, "elder_maul", "tzhaar_ket_om")) {
            return "maul_attack";
        }
        if (contains(id, "warhammer", "hammer", "maul", "cudgel", "bulwark", "macuahuitl", "temotli")) {
            return "warhammer_attack";
        }
        if (id.equals("stale_baguette")) {
            return "staff_attack";
        }
        if (contains(id, "mace", "flail")) {
            // An id containing both fragments gets flail_attack.
            return id.contains("flail") ? "flail_attack" : "mace_attack";
        }
        if (id.contains("claw")) {
            return "claws_attack";
        }
        if (kind == Kind.PICKAXE || id.contains("pickaxe")) {
            return "pickaxe_attack";
        }
        if (id.contains("halberd")) {
            return "halberd_attack";
        }
        if (contains(id, "spear", "lance", "harpoon")) {
            return "spear_attack";
        }
        // This runs before the plain sword step, so saradomin_sword gives two_handed_sword_attack
        // while bronze_sword falls through to sword_attack.
        if (contains(id, "2h_sword", "saradomin_sword", "hallowfell")) {
            return "two_handed_sword_attack";
        }
        if (contains(id, "dagger", "fang", "rapier", "keris")) {
            return "stab_attack";
        }
        if (contains(id, "emberlight", "arclight", "darklight", "silverlight")) {
            return "sword_attack";
        }
        // The AXE kind applies only after the earlier name checks, so an axe-kind item whose id
        // contains claw still gets claws_attack.
        if (kind == Kind.AXE || contains(id, "battleaxe", "_axe")) {
            return "battleaxe_attack";
        }
        if (kind == Kind.MELEE || contains(id, "sword", "scimitar", "blade", "khopesh", "defender")) {
            return "sword_attack";
        }
        return null;
    }

    /**
     * Case-sensitive substring test that returns true on the first matching fragment and false
     * when none match.
     */
    private static boolean contains(final String id, final String... fragments) {
        for (final String fragment : fragments) {
            if (id.contains(fragment)) {
                return true;
            }
        }
        return false;
    }
}
