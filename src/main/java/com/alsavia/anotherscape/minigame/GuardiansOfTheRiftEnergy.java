package com.alsavia.anotherscape.minigame;

/** Tracks elemental and catalytic rune energy separately. */
public final class GuardiansOfTheRiftEnergy {

    private int elemental;
    private int catalytic;

    /**
     * Amounts of zero or less are ignored, so add never lowers either stream.
     */
    public void add(boolean elementalRune, int amount) {
        if (amount <= 0) {
            return;
        }
        if (elementalRune) {
            elemental += amount;
        } else {
            catalytic += amount;
        }
    }

    /**
     * Offers the whole stored total at once. The model accepts at most that total, so neither
     * stream can go negative; outside the active phase nothing is accepted and both stay.
     */
    public int feed(GuardiansOfTheRiftModel model) {
        int accepted = model.addCharge(elemental + catalytic);
        // Accepted charge is taken from the elemental stream first; anything not accepted stays stored.
        int elementalAccepted = Math.min(elemental, accepted);
        elemental -= elementalAccepted;
        catalytic -= accepted - elementalAccepted;
        return accepted;
    }

    public int elemental() {
        return elemental;
    }

    public int catalytic() {
        return catalytic;
    }

    public int total() {
        return elemental + catalytic;
    }
}
