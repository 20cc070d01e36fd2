package com.alsavia.anotherscape.entity;

import net.minecraft.world.phys.Vec3;

/** Boat-local positions of deck fittings and utility slots. */
public final class SailingBoatLayout {
    private SailingBoatLayout() {
    }

    /**
     * Only rafts have a deck offset, and it depends on hull health: below 3 it is 0.453125,
     * otherwise half that (0.2265625). Every other kind returns 0.
     */
    public static double deck(SailingBoatKind k, int hp) {
        return k == SailingBoatKind.RAFT ? (hp < 3 ? 0.453125 : 0.2265625) : 0;
    }

    public static Vec3 core(SailingBoatKind k, SailingFacility f, double y) {
        Vec3 p = switch (f) {
            // The length is divided by 1.25 because scaled() multiplies it back, so the helm ends
            // up at z = -length/2 + 0.125.
            case HELM -> new Vec3(0, y, -k.length / 1.25f / 2 + 0.1);
            case MAST, SAIL -> new Vec3(0, y, k == SailingBoatKind.SLOOP ? 0.4 : 0.2);
            case CARGO -> switch (k) {
                case RAFT -> new Vec3(0.36, y, -0.9);
                case SKIFF -> new Vec3(-0.6, y, -1.65);
                case SLOOP -> new Vec3(-0.85, y, -2.75);
            };
            case FLAG -> new Vec3(-k.width / 1.25f * 0.31, y, -k.length / 1.25f * 0.4);
            case BRAZIER -> switch (k) {
                case RAFT -> new Vec3(0, y, 1.05);
                case SKIFF -> new Vec3(0, y, 1.6);
                case SLOOP -> new Vec3(0, y, 2.7);
            };
            // Only HELM, MAST, SAIL, CARGO, FLAG and BRAZIER are accepted here; any other fitting
            // throws.
            default -> throw new IllegalArgumentException("Not a core deck fitting: " + f);
        };
        // The positions above are in pre-scale units. scaled() stretches x and z by 1.25, and
        // modelPosition's 0.8 reverses that.
        return scaled(p);
    }

    /** Seat position of the pilot, slightly above the deck. */
    public static Vec3 pilot(SailingBoatKind k, double deckY) {
        return scaled(k == SailingBoatKind.RAFT
                ? new Vec3(-0.34, deckY + 0.04, -1.05)
                : new Vec3(0, deckY + 0.04, -k.length / 1.25f / 2 + 1.0));
    }

    /** Scales a local position horizontally by 1.25, leaving its height unchanged. */
    private static Vec3 scaled(Vec3 p) {
        return p.multiply(1.25, 1, 1.25);
    }

    /** Scales a local position horizontally by 0.8 into model space. */
    public static Vec3 modelPosition(Vec3 p) {
        return p.multiply(0.8, 1, 0.8);
    }

    /** Native pivot of the fitting model in model-local units, or null when the fitting has none. */
    public static Vec3 nativePivot(SailingBoatKind k, SailingFacility f) {
        // Any fitting not listed returns null, so callers must handle null.
        return switch (f) {
            case HELM -> switch (k) {
                case RAFT -> new Vec3(0, 0, -0.9);
                case SKIFF -> new Vec3(-0.5, 0, 0);
                case SLOOP -> Vec3.ZERO;
            };
            case SAIL -> switch (k) {
                case RAFT -> new Vec3(0.375, 0.1875, 0.375);
                case SKIFF -> new Vec3(-63 / 128f, -0.0625, 353 / 128f);
                case SLOOP -> new Vec3(-1, -0.0625, 1453 / 256f);
            };
            case MAST -> switch (k) {
                case RAFT -> new Vec3(0.375, 0.1875, 0.375);
                case SKIFF -> new Vec3(-63 / 128f, -0.0625, 353 / 128f);
                case SLOOP -> new Vec3(-1, -0.0625, 1453 / 256f);
            };
            case SALVAGING -> switch (k) {
                case RAFT -> new Vec3(0, -0.265625, 0.55);
                case SKIFF -> new Vec3(0, 0, 0.45);
                case SLOOP -> new Vec3(0, -0.0390625, 0.35);
            };
            case CRYSTAL_EXTRACTOR -> new Vec3(0, -0.0234375, 0);
            case TRAWLING -> new Vec3(0, 0, 0.35);
            default -> null;
        };
    }

    public static Vec3 utility(SailingBoatKind k, int slot) {
        // Passing hp 0 gives a raft the low-health deck offset of 0.453125. Other kinds get 0.
        return utility(k, slot, deck(k, 0));
    }

    /** Even slots sit on the positive-x side, odd slots on the negative-x side. */
    public static Vec3 utility(SailingBoatKind k, int slot, double y) {
        double side = slot % 2 == 0 ? 1 : -1;
        Vec3 p = switch (k) {
            case RAFT -> new Vec3(side * 0.43, y, -0.05);
            // Skiff slot 2 and sloop slot 4 sit on the centreline toward the stern rather than on
            // a side. Sloop slots 0 and 1 are forward at z 1.6, and slots 2 and 3 are at z -0.65.
            case SKIFF -> slot == 2 ? new Vec3(0, y, -0.65) : new Vec3(side * 0.78, y, 1.2);
            case SLOOP -> slot == 4 ? new Vec3(0, y, -1.6) : new Vec3(side * 1.25, y, slot < 2 ? 1.6 : -0.65);
        };
        return scaled(p);
    }

    /** Fittings that mount directly on the rail position rather than further inboard. */
    public static boolean outboard(SailingFacility f) {
        return f == SailingFacility.CANNON || f == SailingFacility.TRAWLING
                || f == SailingFacility.SALVAGING || f == SailingFacility.CRYSTAL_EXTRACTOR;
    }

    /** Position of a fitting in a utility slot; rafts use a single fixed inboard spot. */
    public static Vec3 fitting(SailingBoatKind k, int slot, double y, SailingFacility f) {
        Vec3 base = utility(k, slot, y);
        if (outboard(f)) {
            return base;
        }
        if (k == SailingBoatKind.RAFT) {
            // For inboard fittings on a raft the slot is ignored; the scaled result is (-0.25, y,
            // -0.3125).
            return scaled(new Vec3(-0.2, y, -0.25));
        }
        // Inboard fittings sit closer to the centreline than the rail.
        return new Vec3(base.x * 0.65, y, base.z);
    }

    /** Boat yaw turned a quarter-turn toward the slot's side. */
    public static float broadsideYaw(float boatYaw, int slot) {
        // Even slots on the +x side turn by -90 degrees, and odd slots by +90.
        return boatYaw + (slot % 2 == 0 ? -90 : 90);
    }

    /**
     * A non-utility fitting matches only a key equal to its enum name. Utility fittings need
     * "utility_0" to "utility_4", and a CANNON never matches.
     */
    public static boolean validStation(SailingBoatKind k, String key, SailingFacility f) {
        if (!f.utility) {
            return key.equals(f.name());
        }
        if (f == SailingFacility.CANNON) {
            return false;
        }
        if (!key.matches("utility_[0-4]")) {
            return false;
        }
        // Index 8 is the character after the 8-character "utility_" prefix; the regex guarantees
        // it is one digit from 0 to 4.
        int slot = key.charAt(8) - '0';
        // Slots 0 and 1 are always allowed, even when utilitySlots is below 2.
        return slot < Math.max(2, k.utilitySlots);
    }

    public static int side(Vec3 p) {
        // x exactly 0 counts as side 0, the side of the even slots.
        return p.x >= 0 ? 0 : 1;
    }

    public static int nearest(SailingBoatKind k, Vec3 p, boolean gun) {
        // For guns, sloops consider slots 0–3 and other kinds 0–1. If no slot is examined, the
        // method returns 0.
        int limit = gun ? (k == SailingBoatKind.SLOOP ? 4 : 2) : k.utilitySlots;
        int best = 0;
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < limit; i++) {
            if (gun && i % 2 != side(p)) {
                continue;
            }
            // Every slot shares the same height, so replacing p's height with deckHeight means the
            // ranking depends only on horizontal distance.
            double next = utility(k, i).distanceToSqr(new Vec3(p.x, k.deckHeight, p.z));
            // Because the comparison is strict, a tie keeps the lower slot index.
            if (next < distance) {
                best = i;
                distance = next;
            }
        }
        return best;
    }
}
