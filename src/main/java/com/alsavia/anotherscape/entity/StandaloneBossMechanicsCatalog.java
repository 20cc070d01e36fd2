/*
 * Holds a fixed list of standalone boss ids and a set built from it that adds four phase NPC ids
 * for multi-stage bosses. Neither collection can be modified.
 */
package com.alsavia.anotherscape.entity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Ids of the standalone bosses, plus the extra phase NPC ids they use. */
final class StandaloneBossMechanicsCatalog {
    private static final List<String> PRIMARY = List.of("king_black_dragon", "vorkath", "scurrius", "zulrah",
            "giant_mole", "sarachnis", "cerberus", "kraken", "kalphite_queen", "abyssal_sire",
            "alchemical_hydra", "amoxliatl", "araxxor", "callisto", "chaos_elemental",
            "commander_zilyana", "corporeal_beast", "dagannoth_prime", "dagannoth_rex",
            "dagannoth_supreme", "dawn", "dusk", "general_graardor", "hespori", "kreearra",
            "kril_tsutsaroth", "duke_sucellus", "leviathan", "nightmare", "scorpia", "skotizo",
            "thermonuclear_smoke_devil", "vardorvis", "venenatis", "vetion", "whisperer",
            "zalcano", "blood_moon", "blue_moon", "eclipse_moon", "maggot_king",
            "doom_of_mokhaiotl", "obor", "bryophyta", "brutus", "demonic_brutus",
            "shellbane_gryphon", "yama");
    private static final Set<String> IDS;

    static {
        // The LinkedHashSet drops duplicate ids before copying. Set.copyOf then makes the set
        // unmodifiable, with no defined iteration order, so callers that need list order use
        // primaryBossIds.
        Set<String> allow = new LinkedHashSet<>(PRIMARY);
        allow.add("kalphite_queen_stage_2");
        allow.add("alchemical_hydra_phase_2");
        allow.add("alchemical_hydra_phase_3");
        allow.add("alchemical_hydra_phase_4");
        IDS = Set.copyOf(allow);
    }

    private StandaloneBossMechanicsCatalog() {
    }

    static List<String> primaryBossIds() {
        // The List.of result cannot be modified, so returning it directly does not let callers
        // change the catalog.
        return PRIMARY;
    }

    static Set<String> npcIds() {
        return IDS;
    }
}
