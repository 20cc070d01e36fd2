/*
 * Supplies the monster roster for each wave of two challenges and the wave a run starts on. The
 * Fight Caves list is a single hand-written wave. The Inferno list is built once when the class
 * loads: buildInfernoWaves combines five monster tiers through nextTierRosters, and immutableWaves
 * checks the resulting count. Callers use totalWaves or startingWave first, then fetch each roster
 * with wave, which takes 1-based numbers.
 */
package com.alsavia.anotherscape.arena;

import java.util.ArrayList;
import java.util.List;

final class TzHaarWavePlan {
    /**
     * Must equal the length of FIGHT_CAVES_WAVES, since wave() bounds-checks against the list
     * while totalWaves() returns this constant.
     */
    static final int FIGHT_CAVES_TOTAL_WAVES = 1;
    /**
     * immutableWaves checks this against the generated list, which holds 62 tier rosters, 4
     * nibbler-only waves and 3 final waves.
     */
    static final int INFERNO_TOTAL_WAVES = 69;

    private static final List<List<WaveMonster>> FIGHT_CAVES_WAVES = List.of(
            List.of(WaveMonster.TZTOK_JAD)
    );
    private static final List<List<WaveMonster>> INFERNO_WAVES = buildInfernoWaves();

    private TzHaarWavePlan() {
    }

    /**
     * In creative mode a run starts on the final wave, for example 69 in the Inferno, and
     * otherwise on wave 1.
     */
    static int startingWave(Challenge challenge, boolean creativeMode) {
        return WaveStartPolicy.startingWave(totalWaves(challenge), creativeMode);
    }

    static int totalWaves(Challenge challenge) {
        return challenge == Challenge.FIGHT_CAVES ? FIGHT_CAVES_TOTAL_WAVES : INFERNO_TOTAL_WAVES;
    }

    /**
     * Any challenge other than FIGHT_CAVES reads the Inferno list; wave 1 maps to index 0, and 0
     * or any number past the list throws.
     */
    static List<WaveMonster> wave(Challenge challenge, int wave) {
        List<List<WaveMonster>> waves = challenge == Challenge.FIGHT_CAVES ? FIGHT_CAVES_WAVES : INFERNO_WAVES;
        if (wave < 1 || wave > waves.size()) {
            throw new IllegalArgumentException("Invalid " + challenge + " wave " + wave);
        }
        return waves.get(wave - 1);
    }

    private static List<List<WaveMonster>> buildInfernoWaves() {
        List<WaveMonster> tiers = List.of(
                WaveMonster.JAL_MEJRAH,
                WaveMonster.JAL_AK,
                WaveMonster.JAL_IMKOT,
                WaveMonster.JAL_XIL,
                WaveMonster.JAL_ZEK
        );

        // Accumulates every roster made so far, so each later tier combines with all of them,
        // pairs included.
        List<List<WaveMonster>> combinations = new ArrayList<>();
        List<List<WaveMonster>> waves = new ArrayList<>();
        for (int tierIndex = 0; tierIndex < tiers.size(); tierIndex++) {
            WaveMonster tier = tiers.get(tierIndex);
            // Roster counts double per tier (2, 4, 8, 16, 32), because each tier adds one more
            // roster than the accumulated total plus its own pair; for the second tier that is Ak
            // alone, MejRah+Ak, MejRah+MejRah+Ak and Ak+Ak.
            List<List<WaveMonster>> added = nextTierRosters(combinations, tier);

            // Each tier adds itself alone, every earlier roster plus itself, and a pair of itself.
            // Every new roster becomes a wave led by three Jal-Nibs.
            for (List<WaveMonster> roster : added) {
                List<WaveMonster> withNibblers = new ArrayList<>();
                withNibblers.add(WaveMonster.JAL_NIB);
                withNibblers.add(WaveMonster.JAL_NIB);
                withNibblers.add(WaveMonster.JAL_NIB);
                withNibblers.addAll(roster);
                waves.add(withNibblers);
            }

            combinations.addAll(added);
            // A six-Nib wave separates consecutive tiers, four in total, with none after the last
            // tier before the Jad waves.
            if (tierIndex < tiers.size() - 1) {
                waves.add(List.of(
                        WaveMonster.JAL_NIB,
                        WaveMonster.JAL_NIB,
                        WaveMonster.JAL_NIB,
                        WaveMonster.JAL_NIB,
                        WaveMonster.JAL_NIB,
                        WaveMonster.JAL_NIB
                ));
            }
        }

        waves.add(List.of(WaveMonster.TZTOK_JAD));
        waves.add(List.of(
                WaveMonster.TZTOK_JAD,
                WaveMonster.TZTOK_JAD,
                WaveMonster.TZTOK_JAD
        ));
        waves.add(List.of(WaveMonster.TZKAL_ZUK));
        return immutableWaves(waves, INFERNO_TOTAL_WAVES);
    }

    private static List<List<WaveMonster>> nextTierRosters(
            List<List<WaveMonster>> previous,
            WaveMonster tier
    ) {
        List<List<WaveMonster>> added = new ArrayList<>();
        added.add(List.of(tier));
        for (List<WaveMonster> roster : previous) {
            List<WaveMonster> combined = new ArrayList<>(roster);
            combined.add(tier);
            added.add(List.copyOf(combined));
        }
        added.add(List.of(tier, tier));
        return added;
    }

    private static List<List<WaveMonster>> immutableWaves(
            List<List<WaveMonster>> waves,
            int expectedSize
    ) {
        if (waves.size() != expectedSize) {
            throw new IllegalStateException(
                    "Expected " + expectedSize + " waves, built " + waves.size()
            );
        }

        // Copies each wave so the mutable nibbler lists built above become unmodifiable in the
        // returned list.
        return waves.stream()
                .map(List::copyOf)
                .toList();
    }

    enum Challenge {
        FIGHT_CAVES,
        INFERNO
    }

    enum WaveMonster {
        TZ_KIH("Tz-Kih"),
        TZ_KEK("Tz-Kek"),
        TOK_XIL("Tok-Xil"),
        YT_MEJKOT("Yt-MejKot"),
        KET_ZEK("Ket-Zek"),
        TZTOK_JAD("TzTok-Jad"),
        JAL_NIB("Jal-Nib"),
        JAL_MEJRAH("Jal-MejRah"),
        JAL_AK("Jal-Ak"),
        JAL_IMKOT("Jal-ImKot"),
        JAL_XIL("Jal-Xil"),
        JAL_ZEK("Jal-Zek"),
        TZKAL_ZUK("TzKal-Zuk");

        private final String displayName;

        WaveMonster(String displayName) {
            this.displayName = displayName;
        }

        String displayName() {
            return displayName;
        }
    }
}
