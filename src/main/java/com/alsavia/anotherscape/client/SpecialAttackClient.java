/*
 * Holds the client's last-received special attack state: the energy, clamped to 0–100, and the
 * armed weapon name; null is stored as empty, and a blank name means nothing is armed.
 */
package com.alsavia.anotherscape.client;

public final class SpecialAttackClient {
    private static int energy = 100;
    private static String armedWeapon = "";

    private SpecialAttackClient() {
    }

    public static void accept(int newEnergy, String newArmedWeapon) {
        energy = Math.max(0, Math.min(100, newEnergy));
        armedWeapon = newArmedWeapon == null ? "" : newArmedWeapon;
    }

    public static int energy() {
        return energy;
    }

    public static String armedWeapon() {
        return armedWeapon;
    }

    public static boolean armed() {
        return !armedWeapon.isBlank();
    }
}
