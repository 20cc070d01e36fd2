/*
 * Static, side-effect-free geometry and timing checks for boss mechanics, all on the horizontal
 * x/z plane: disc membership, facing, line-of-sight cover, linear blast falloff, tick windows,
 * portal distance and a staged damage cap.
 */
package com.alsavia.anotherscape.entity;

/**
 * Pure arena calculations for PvM mechanics.
 */
public final class PvmMechanicRules {
    private PvmMechanicRules() {
    }

    /**
     * The disc is closed, so a point exactly `radius` away counts as inside.
     */
    public static boolean inside(double x, double z, double centreX, double centreZ,
                                 double radius) {
        return Math.hypot(x - centreX, z - centreZ) <= radius;
    }

    /**
     * The normalised dot product is the cosine of the angle between the two vectors, so 0.7
     * accepts roughly 45 degrees either side. A near-zero vector returns false.
     */
    public static boolean facing(double lookX, double lookZ, double toTargetX,
                                 double toTargetZ) {
        double lengths = Math.hypot(lookX, lookZ) * Math.hypot(toTargetX, toTargetZ);
        if (lengths <= 0.001) {
            return false;
        }
        double dot = (lookX * toTargetX + lookZ * toTargetZ) / lengths;
        return dot >= 0.7;
    }

    /**
     * Determines whether an obstacle lies between attacker and defender. The
     * endpoints are exclusive.
     */
    public static boolean behindCover(double attackerX, double attackerZ,
                                      double defenderX, double defenderZ,
                                      double coverX, double coverZ,
                                      double coverRadius) {
        double dx = defenderX - attackerX;
        double dz = defenderZ - attackerZ;
        double lengthSquared = dx * dx + dz * dz;
        // Projection needs a non-degenerate segment, so attacker and defender standing on the same
        // spot never count as covered.
        if (lengthSquared < 0.001) {
            return false;
        }
        // `along` is the cover's projected fraction of the attacker-to-defender segment. For
        // example, attacker (0,0), defender (10,0) and cover (5,1) give 0.5, closest point (5,0),
        // distance 1.
        double along = ((coverX - attackerX) * dx + (coverZ - attackerZ) * dz)
                / lengthSquared;
        if (along <= 0.0 || along >= 1.0) {
            return false;
        }
        return inside(coverX, coverZ, attackerX + along * dx, attackerZ + along * dz,
                coverRadius);
    }

    /**
     * Maps a Hydra encounter id to its vent index, or -1 for other ids.
     */
    public static int hydraVent(String encounterId) {
        // A null id throws NullPointerException from the string switch.
        return switch (encounterId) {
            case "alchemical_hydra" -> 0;
            case "alchemical_hydra_phase_2" -> 1;
            case "alchemical_hydra_phase_3" -> 2;
            default -> -1;
        };
    }

    /**
     * Damage falls off linearly and negative distances count as zero. For example, distance 1.5,
     * radius 4.5 and max 18 give closeness 2/3, so 12 damage.
     */
    public static float explosionDamage(double distance, double radius, float maxDamage) {
        if (distance >= radius) {
            return 0.0F;
        }
        double closeness = 1.0 - Math.max(0.0, distance) / radius;
        return maxDamage * (float) closeness;
    }

    /**
     * The window is half-open. Opened 100 with duration 20 covers ticks 100 to 119, and duration 0
     * is never open.
     */
    public static boolean windowOpen(long tick, long opened, int duration) {
        return tick >= opened && tick < opened + duration;
    }

    public static boolean portalSolved(double playerToPortal) {
        return playerToPortal <= 2.5;
    }

    /**
     * Caps damage so health cannot drop below the next quarter-health stage gate.
     * Once three stages are complete, damage is no longer capped.
     */
    public static float capNightmareDamage(float health, float maxHealth,
                                           int completedPhases, float requestedDamage) {
        if (completedPhases >= 3) {
            return Math.max(0.0F, requestedDamage);
        }
        // For example, maxHealth 400 with no phases done gives a gate of 300. Health 320 and a
        // request of 50 return 20, and health already at or below the gate returns 0.
        float gate = maxHealth * (3 - Math.max(0, completedPhases)) / 4.0F;
        return Math.max(0.0F, Math.min(requestedDamage, health - gate));
    }
}
