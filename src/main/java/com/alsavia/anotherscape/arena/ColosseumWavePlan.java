/*
 * Holds a fixed, unmodifiable table of twelve Fortis Colosseum waves and returns one wave by its
 * 1-based number. Each of the first eleven waves starts with the shared three-monster warband
 * followed by that wave's own monsters, and also lists the monsters that arrive as reinforcements.
 * The last wave holds only SOL_HEREDIT and has no reinforcements. The static helpers build every
 * list once when the class loads, and the Wave record copies both lists, so no caller can change a
 * wave.
 */
package com.alsavia.anotherscape.arena;

import java.util.ArrayList;
import java.util.List;

final class ColosseumWavePlan {
    /**
     * Matches the twelve entries in WAVES, but wave(int) checks its range against WAVES.size()
     * rather than this constant.
     */
    static final int TOTAL_WAVES = 12;
    static final int REINFORCEMENT_DELAY_TICKS = 800;

    /**
     * Opening trio that initial() puts in front of every wave except the final boss wave.
     */
    private static final List<Monster> WARBAND = List.of(
            Monster.FREMENNIK_ARCHER,
            Monster.FREMENNIK_SEER,
            Monster.FREMENNIK_BERSERKER);

    private static final List<Wave> WAVES = List.of(
            wave(initial(Monster.SERPENT_SHAMAN), Monster.JAGUAR_WARRIOR),
            wave(initial(Monster.SERPENT_SHAMAN, Monster.JAVELIN_COLOSSUS), Monster.JAGUAR_WARRIOR),
            wave(initial(Monster.SERPENT_SHAMAN, Monster.JAVELIN_COLOSSUS, Monster.JAVELIN_COLOSSUS),
                    Monster.JAGUAR_WARRIOR),
            wave(initial(Monster.SERPENT_SHAMAN, Monster.MANTICORE), Monster.JAGUAR_WARRIOR,
                    Monster.SERPENT_SHAMAN),
            wave(initial(Monster.SERPENT_SHAMAN, Monster.JAVELIN_COLOSSUS, Monster.MANTICORE),
                    Monster.JAGUAR_WARRIOR, Monster.SERPENT_SHAMAN),
            wave(initial(Monster.SERPENT_SHAMAN, Monster.JAVELIN_COLOSSUS, Monster.JAVELIN_COLOSSUS,
                    Monster.MANTICORE), Monster.JAGUAR_WARRIOR, Monster.SERPENT_SHAMAN),
            wave(initial(Monster.JAVELIN_COLOSSUS, Monster.MANTICORE, Monster.SHOCKWAVE_COLOSSUS),
                    Monster.MINOTAUR),
            wave(initial(Monster.JAVELIN_COLOSSUS, Monster.JAVELIN_COLOSSUS, Monster.MANTICORE,
                    Monster.SHOCKWAVE_COLOSSUS), Monster.MINOTAUR),
            wave(initial(Monster.JAVELIN_COLOSSUS, Monster.MANTICORE, Monster.MANTICORE), Monster.MINOTAUR),
            wave(initial(Monster.JAVELIN_COLOSSUS, Monster.JAVELIN_COLOSSUS, Monster.MANTICORE,
                    Monster.MANTICORE), Monster.MINOTAUR, Monster.SERPENT_SHAMAN),
            wave(initial(Monster.JAVELIN_COLOSSUS, Monster.MANTICORE, Monster.MANTICORE,
                    Monster.SHOCKWAVE_COLOSSUS), Monster.MINOTAUR, Monster.SERPENT_SHAMAN),
            new Wave(List.of(Monster.SOL_HEREDIT), List.of()));

    private ColosseumWavePlan() { }

    /**
     * Takes a 1-based number: wave(1) returns WAVES.get(0) and wave(12) returns the SOL_HEREDIT
     * wave, while 0 or 13 throws IllegalArgumentException.
     */
    static Wave wave(int number) {
        if (number < 1 || number > WAVES.size()) {
            throw new IllegalArgumentException("Invalid Fortis Colosseum wave " + number);
        }
        return WAVES.get(number - 1);
    }

    /**
     * Copies the warband first, so the order is always warband then extras; for example,
     * initial(SERPENT_SHAMAN) yields archer, seer, berserker, shaman.
     */
    private static List<Monster> initial(Monster... additional) {
        List<Monster> roster = new ArrayList<>(WARBAND);
        roster.addAll(List.of(additional));
        return List.copyOf(roster);
    }

    /**
     * Varargs shorthand so each table row can list its reinforcements inline without wrapping them
     * in List.of.
     */
    private static Wave wave(List<Monster> initial, Monster... reinforcements) {
        return new Wave(initial, List.of(reinforcements));
    }

    /**
     * The compact constructor replaces both lists with unmodifiable copies; List.copyOf also
     * rejects null lists or null elements with NullPointerException.
     */
    record Wave(List<Monster> initial, List<Monster> reinforcements) {
        Wave {
            initial = List.copyOf(initial);
            reinforcements = List.copyOf(reinforcements);
        }
    }

    enum Monster {
        FREMENNIK_ARCHER,
        FREMENNIK_SEER,
        FREMENNIK_BERSERKER,
        JAGUAR_WARRIOR,
        SERPENT_SHAMAN,
        MINOTAUR,
        JAVELIN_COLOSSUS,
        MANTICORE,
        SHOCKWAVE_COLOSSUS,
        SOL_HEREDIT
    }
}
