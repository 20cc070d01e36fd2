/*
 * Holds the fixed Zulrah phase tables and the timing rules that go with them. Each rotation is a
 * list of Phase entries; each entry pairs a position, a form and a string of action letters, and
 * is flagged when it is the alternating-attack phase. Callers fetch phases by rotation and phase
 * index, and both indices wrap. Each phase answers which style a given attack uses and how many
 * ticks an action letter takes. submersion turns the ticks left in a dive into a 0-to-1 depth for
 * smooth rendering.
 */
package com.alsavia.anotherscape.entity;

import java.util.List;

public final class ZulrahRotation {
    public enum Position {
        MIDDLE(2268, 3074), SOUTH(2268, 3063), EAST(2278, 3072), WEST(2258, 3072);
        private final int x;
        private final int y;
        Position(int x, int y) { this.x = x; this.y = y; }
        public int osrsX() { return x; }
        public int osrsY() { return y; }
    }

    public enum Form {
        SERPENTINE("zulrah"), MAGMA("zulrah_magma"), TANZANITE("zulrah_tanzanite");
        private final String mesh;
        Form(String mesh) { this.mesh = mesh; }
        public String mesh() { return mesh; }
    }

    public enum Style { RANGED, MAGIC, MELEE }

    public static final int DIVE_TICKS = 36;
    public static final int TRAVEL_TICK = 18;

    public record Phase(Position position, Form form, String actions, boolean jad) {
        /**
         * In a jad phase the style alternates by attack index, with even ranged and odd magic, and
         * it is inverted at EAST. For example, attack 3 at WEST is magic and at EAST is ranged.
         * Other phases take their style from the form alone, and the flag decides only the
         * tanzanite case.
         */
        public Style style(int attack, boolean tanzaniteRanged) {
            if (jad) {
                boolean ranged = (attack & 1) == 0;
                if (position == Position.EAST) ranged = !ranged;
                return ranged ? Style.RANGED : Style.MAGIC;
            }
            return switch (form) {
                case SERPENTINE -> Style.RANGED;
                case MAGMA -> Style.MELEE;
                case TANZANITE -> tanzaniteRanged ? Style.RANGED : Style.MAGIC;
            };
        }

        /** A repeated opening uses a fixed action sequence instead of the phase's own. */
        public String actions(boolean repeatedOpening) {
            return repeatedOpening ? "AAAAAVVVV" : actions;
        }

        public int interval(char action) {
            // Only 'A' and 'V' are special. 'A' takes 72 ticks in MAGMA form and DIVE_TICKS (36)
            // otherwise, 'V' takes 24, and any other letter, such as 'S', takes 12.
            return action == 'A' ? form == Form.MAGMA ? 72 : DIVE_TICKS : action == 'V' ? 24 : 12;
        }
    }

    private static Phase p(Position position, Form form, String actions) {
        return new Phase(position, form, actions, false);
    }

    /**
     * One-letter aliases keep the rotation table below compact.
     */
    private static final Position M = Position.MIDDLE, S = Position.SOUTH, E = Position.EAST, W = Position.WEST;
    private static final Form G = Form.SERPENTINE, R = Form.MAGMA, B = Form.TANZANITE;

    /**
     * Holds four rotations of 10, 10, 11 and 12 phases. Every rotation opens with the same middle
     * serpentine phase and has its jad phase second to last.
     */
    private static final List<List<Phase>> ROTATIONS = List.of(
        List.of(p(M,G,"VVVV"), p(M,R,"AA"), p(M,B,"AAAA"), p(S,G,"AAAAASSVVSS"),
            p(M,R,"AA"), p(W,B,"AAAAA"), p(S,G,"VVVSSSS"), p(S,B,"AAAAASVSVS"),
            new Phase(W, G, "AAAAAAAAAAVVVV", true), p(M,R,"AA")),
        List.of(p(M,G,"VVVV"), p(M,R,"AA"), p(M,B,"AAAA"), p(W,G,"VVVSSSS"),
            p(S,B,"AAAAASSVVSS"), p(M,R,"AA"), p(E,G,"AAAAA"), p(S,B,"AAAAASVSVS"),
            new Phase(W, G, "AAAAAAAAAAVVVV", true), p(M,R,"AA")),
        List.of(p(M,G,"VVVV"), p(E,G,"AAAAASSS"), p(M,R,"VSVSVSAA"), p(W,B,"AAAAA"),
            p(S,G,"AAAAA"), p(E,B,"AAAAA"), p(M,G,"VVVSSS"), p(W,G,"AAAAA"),
            p(M,B,"AAAAAVVSSS"), new Phase(E, G, "AAAAAAAAAA", true), p(M,B,"SSSS")),
        List.of(p(M,G,"VVVV"), p(E,B,"SSSSAAAAAA"), p(S,G,"AAAAVV"), p(W,B,"SSSSAAAA"),
            p(M,R,"AAVV"), p(E,G,"AAAA"), p(S,G,"SSSSSSVVV"), p(W,B,"AAAAASSSS"),
            p(M,G,"AAAA"), p(M,B,"AAAAVVV"), new Phase(E, G, "AAAAAAAA", true),
            p(M,B,"SSSS"))
    );

    private ZulrahRotation() {}
    public static int count() { return ROTATIONS.size(); }
    /**
     * floorMod makes any int valid: rotation -1 picks the last rotation and 5 picks index 1.
     */
    public static List<Phase> phases(int rotation) { return ROTATIONS.get(Math.floorMod(rotation, count())); }
    public static Phase phase(int rotation, int phase) {
        List<Phase> phases = phases(rotation);
        // The phase index wraps within the chosen rotation's own length. For example, phase(5, 12)
        // becomes rotation 1, which has 10 phases, so phase 2.
        return phases.get(Math.floorMod(phase, phases.size()));
    }
    /**
     * Wraps like phases, so ordinal 4 gives MAGMA (4 mod 3 = 1).
     */
    public static Form form(int ordinal) { return Form.values()[Math.floorMod(ordinal, Form.values().length)]; }
    public static boolean isZulrah(String id) {
        // The accepted ids match the three Form mesh strings exactly.
        return id.equals("zulrah") || id.equals("zulrah_magma") || id.equals("zulrah_tanzanite");
    }

    /** Rises from 0 to 1 at the middle of a dive and falls back to 0 at its end. */
    public static float submersion(int remaining, float partialTick) {
        // When no dive is running, the result is 0.
        if (remaining <= 0) return 0f;
        float elapsed = (DIVE_TICKS - remaining) + partialTick;
        // Distance to the nearer end of the dive, scaled by TRAVEL_TICK. remaining 27 gives
        // elapsed 9, so 9/18 = 0.5. remaining 18 gives 18/18 = 1. A remaining value above 36 makes
        // elapsed negative, and the clamp then turns that into 0.
        float cycle = Math.min(elapsed, DIVE_TICKS - elapsed) / TRAVEL_TICK;
        return Math.max(0f, Math.min(1f, cycle));
    }
}
