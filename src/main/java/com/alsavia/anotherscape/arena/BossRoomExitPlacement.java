/*
 * Maps boss identifiers to fixed OSRS tiles: forBoss gives the exit marker's tile inside each boss
 * room, and outside gives the tile just outside it. roomId folds boss forms that share one room
 * onto a single room id, so outside needs only one entry per room. forBoss has no such folding and
 * lists every variant id itself. Ids that neither switch lists return null, so callers must handle
 * a missing placement. The private at helper fills in plane 0 for the many ground-level entries.
 */
package com.alsavia.anotherscape.arena;

/** OSRS coordinates of each boss room's exit marker and of the spot just outside the room. */
record BossRoomExitPlacement(int x, int y, int plane) {
    /**
     * Looks up the id by exact string match; several ids share one tile, so "dawn_arena",
     * "dusk_arena" and "echo_grotesque_guardians" all give (1695, 4565, 0). A null id throws
     * NullPointerException, as a Java string switch does.
     */
    static BossRoomExitPlacement forBoss(String id) {
        return switch (id) {
            case "king_black_dragon_lair", "echo_king_black_dragon" -> at(2271, 4682);
            case "vorkath_island" -> at(2272, 4055);
            case "scurrius_sewer_den" -> at(3290, 9867);
            // Entries built with the constructor carry a non-zero plane; every at(...) entry lands
            // on plane 0.
            case "giant_mole_burrow" -> new BossRoomExitPlacement(1752, 5236, 1);
            case "sarachnis_nest" -> at(1841, 9910);
            case "cerberus_lair", "echo_cerberus" -> at(1240, 1227);
            case "kraken_pool" -> at(2280, 10023);
            case "kalphite_queen_hive", "echo_kalphite_queen" -> at(3507, 9494);
            case "alchemical_hydra_arena" -> at(1357, 10259);
            case "amoxliatl_arena" -> at(1385, 4511);
            case "araxxor_arena" -> at(3646, 9814);
            case "callisto_arena" -> at(3359, 10316);
            case "commander_zilyana_arena" -> at(2908, 5264);
            case "general_graardor_arena" -> new BossRoomExitPlacement(2862, 5354, 2);
            case "kreearra_arena" -> new BossRoomExitPlacement(2839, 5294, 2);
            case "kril_tsutsaroth_arena" -> new BossRoomExitPlacement(2925, 5333, 2);
            case "corporeal_beast_arena" -> new BossRoomExitPlacement(2973, 4382, 2);
            case "dagannoth_prime_arena", "dagannoth_rex_arena",
                 "dagannoth_supreme_arena", "echo_dagannoth_kings" -> at(2901, 4449);
            case "dawn_arena", "dusk_arena", "echo_grotesque_guardians" -> at(1695, 4565);
            case "hespori_arena", "echo_hespori" -> at(1243, 10082);
            case "duke_sucellus_arena" -> at(3039, 6435);
            case "leviathan_arena" -> at(2067, 6371);
            case "scorpia_arena" -> at(3233, 10333);
            case "skotizo_arena" -> at(2259, 5652);
            case "thermonuclear_smoke_devil_arena", "echo_thermonuclear_smoke_devil" ->
                    at(2375, 9452);
            case "vardorvis_arena" -> at(1120, 3427);
            case "vetion_arena" -> new BossRoomExitPlacement(3295, 10192, 1);
            case "zalcano_arena" -> at(3033, 6060);
            case "blood_moon_arena" -> at(1405, 9632);
            case "blue_moon_arena" -> at(1440, 9667);
            case "eclipse_moon_arena" -> at(1475, 9632);
            case "maggot_king_lair" -> at(2911, 8032);
            case "doom_of_mokhaiotl_lair" -> at(1311, 9560);
            case "obor_lair" -> at(3091, 9813);
            case "bryophyta_lair" -> at(3214, 9937);
            case "brutus_arena", "demonic_brutus_arena" -> at(3263, 3295);
            case "shellbane_gryphon_cave" -> at(3169, 8874);
            case "yama_arena" -> at(1502, 10068);
            case "wyrmscraig" -> at(2539, 2215);
            case "echo_sol_heredit" -> at(1800, 3106);
            default -> null;
        };
    }

    /**
     * Returns the shared room id for forms that fight in the same room, for example "dusk_arena"
     * becomes "dawn_arena". Every other id, including all echo_ ids, comes back unchanged.
     */
    static String roomId(String bossId) {
        return switch (bossId) {
            case "dagannoth_rex_arena", "dagannoth_supreme_arena" -> "dagannoth_prime_arena";
            case "dusk_arena" -> "dawn_arena";
            case "demonic_brutus_arena" -> "brutus_arena";
            default -> bossId;
        };
    }

    /**
     * Resolves through roomId first, so "dagannoth_rex_arena" becomes "dagannoth_prime_arena" and
     * yields (1913, 4367, 0). No echo_ id has a case here, so outside returns null for those even
     * though forBoss places them.
     */
    static BossRoomExitPlacement outside(String bossId) {
        return switch (roomId(bossId)) {
            case "king_black_dragon_lair" -> at(3067, 10254);
            case "vorkath_island" -> at(2272, 4051);
            case "scurrius_sewer_den" -> at(3286, 9867);
            case "giant_mole_burrow" -> at(2986, 3389);
            case "sarachnis_nest" -> at(1841, 9914);
            case "cerberus_lair" -> at(1291, 1253);
            case "kraken_pool" -> at(2280, 10017);
            case "kalphite_queen_hive" -> new BossRoomExitPlacement(3508, 9497, 2);
            case "alchemical_hydra_arena" -> at(1353, 10259);
            case "amoxliatl_arena" -> at(1388, 4511);
            case "araxxor_arena" -> at(3656, 9814);
            // Two separate rooms share this one outside tile.
            case "callisto_arena", "vetion_arena" -> at(3360, 10273);
            case "commander_zilyana_arena" -> at(2908, 5263);
            case "general_graardor_arena" -> new BossRoomExitPlacement(2861, 5354, 2);
            case "kreearra_arena" -> new BossRoomExitPlacement(2839, 5293, 2);
            case "kril_tsutsaroth_arena" -> new BossRoomExitPlacement(2925, 5335, 2);
            case "corporeal_beast_arena" -> new BossRoomExitPlacement(2969, 4382, 2);
            case "dagannoth_prime_arena" -> at(1913, 4367);
            case "dawn_arena" -> new BossRoomExitPlacement(3426, 3541, 2);
            case "hespori_arena" -> at(1232, 3727);
            case "duke_sucellus_arena" -> at(3039, 6431);
            case "leviathan_arena" -> at(2065, 6435);
            case "scorpia_arena" -> at(3232, 3936);
            case "skotizo_arena" -> at(1665, 10047);
            case "thermonuclear_smoke_devil_arena" -> at(2379, 9452);
            case "vardorvis_arena" -> at(1116, 3430);
            case "zalcano_arena" -> at(3033, 6064);
            case "blood_moon_arena" -> at(1409, 9632);
            case "blue_moon_arena" -> at(1440, 9663);
            case "eclipse_moon_arena" -> at(1471, 9632);
            case "maggot_king_lair" -> at(2741, 7852);
            case "doom_of_mokhaiotl_lair" -> at(1311, 9558);
            case "obor_lair" -> at(3091, 9817);
            case "bryophyta_lair" -> at(3210, 9937);
            case "brutus_arena" -> at(3263, 3293);
            case "shellbane_gryphon_cave" -> at(3176, 2478);
            case "yama_arena" -> at(1502, 10066);
            case "wyrmscraig" -> at(2543, 2215);
            default -> null;
        };
    }

    /**
     * Shorthand for a placement on plane 0.
     */
    private static BossRoomExitPlacement at(int x, int y) {
        return new BossRoomExitPlacement(x, y, 0);
    }
}
