/*
 * Decides when a hull counts as destroyed: at zero or negative health.
 */
package com.alsavia.anotherscape.entity;

public final class BoatHullRules {
    private BoatHullRules() {}

    public static boolean isFullyDestroyed(float hullHealth) {
        return hullHealth <= 0.0F;
    }
}
