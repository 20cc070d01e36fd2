/*
 * Holds the tuning numbers and stateless rule functions for the Xarpus and Verzik encounters.
 * Callers pass in party size, health, offsets and game times and get back counts, damage,
 * directions and yes/no answers. Nothing here keeps state. Party sizes are clamped to 1..5, and
 * the Verzik spawn and movement queries reject phases outside 1..3 with IllegalArgumentException.
 */
package com.alsavia.anotherscape.arena;

/**
 * Pure rules for the Xarpus and Verzik finale mechanics.
 */
public final class TobFinalEncounterPlan {
    public static final int XARPUS_POISON_PHASE = 2;
    public static final int XARPUS_STARE_PHASE = 3;
    public static final double XARPUS_STARTING_HEALTH_FRACTION = 0.75;
    public static final int XARPUS_FEEDING_TICKS = 600;
    public static final int XARPUS_FIRST_EXHUMED_TICKS = 20;
    public static final int XARPUS_EXHUMED_LIFETIME_TICKS = 96;
    public static final int XARPUS_EXHUMED_FLIGHT_TICKS = 12;
    public static final double XARPUS_STARE_HEALTH_FRACTION = 0.2;
    public static final int XARPUS_STARE_ROTATION_TICKS = 80;
    public static final float XARPUS_REFLECT_BASE_DAMAGE = 50.0F;

    /**
     * Phase 2.5 begins at or below 35% of maximum health and enrage at or below 20%. Both checks
     * require a positive maximum.
     */
    public static final double VERZIK_PHASE_TWO_POINT_FIVE_FRACTION = 0.35;
    public static final double VERZIK_ENRAGE_FRACTION = 0.20;
    public static final int VERZIK_ATTACKS_PER_SPECIAL = 4;
    public static final float VERZIK_YELLOW_BALL_DAMAGE = 30.0F;
    public static final float VERZIK_GREEN_BALL_DAMAGE = 24.0F;
    public static final float VERZIK_SHARED_GREEN_BALL_DAMAGE = 8.0F;
    /**
     * 6.25 is 2.5 blocks squared, so compare it against a squared distance.
     */
    public static final double VERZIK_YELLOW_TILE_RADIUS_SQR = 6.25;
    public static final int VERZIK_PLANE = 0;
    /**
     * Placement of the throne object: its tile, plane, width by depth footprint and orientation.
     * VERZIK_THRONE_X and VERZIK_THRONE_Y below give the tile that phase one spawns on.
     */
    public static final int VERZIK_THRONE_OBJECT_ID = 32736;
    public static final int VERZIK_THRONE_OBJECT_X = 3166;
    public static final int VERZIK_THRONE_OBJECT_Y = 4324;
    public static final int VERZIK_THRONE_OBJECT_PLANE = 1;
    public static final int VERZIK_THRONE_OBJECT_WIDTH = 5;
    public static final int VERZIK_THRONE_OBJECT_DEPTH = 4;
    public static final int VERZIK_THRONE_OBJECT_ORIENTATION = 0;
    public static final int VERZIK_THRONE_X = 3168;
    public static final int VERZIK_THRONE_Y = 4326;
    public static final float VERZIK_THRONE_YAW = 0.0F;
    public static final int VERZIK_ARENA_X = 3168;
    public static final int VERZIK_ARENA_Y = 4314;
    public static final int VERZIK_DESCENT_TICKS = 60;
    /**
     * Six pillar tiles in OSRS coordinates, in two columns of three. They are handed out only as
     * deep copies.
     */
    private static final int[][] VERZIK_PILLAR_TILES = {
            {3162, 4307}, {3174, 4307},
            {3162, 4313}, {3174, 4313},
            {3162, 4319}, {3174, 4319}};

    private TobFinalEncounterPlan() {
    }

    /**
     * Party size is clamped first, so 0 or less counts as 1 and 6 or more counts as 5.
     */
    public static int xarpusExhumedCount(int partySize) {
        return switch (clampPartySize(partySize)) {
            case 1 -> 7;
            case 2 -> 9;
            case 3 -> 12;
            case 4 -> 15;
            default -> 18;
        };
    }

    /**
     * Integer division spreads the bodies over about 459 ticks: a party of 1 gives 459 / 6 = 76
     * and a party of 5 gives 459 / 17 = 27. The divisor is never zero because the smallest count
     * is 7.
     */
    public static int xarpusExhumedIntervalTicks(int partySize) {
        return 459 / (xarpusExhumedCount(partySize) - 1);
    }

    /** Each returning body restores an equal share of a quarter of the boss's maximum health. */
    public static float xarpusHealPerReturn(float maximumHealth, int partySize) {
        // Example: a maximum of 1000 with a party of 3 gives 250 / 12 ≈ 20.83 per body.
        return (float) (maximumHealth * 0.25 / xarpusExhumedCount(partySize));
    }

    /** Covers the distance within the flight ticks, with a minimum speed for short distances. */
    public static float xarpusFeedingFlightSpeed(double distance) {
        // The 12 matches XARPUS_EXHUMED_FLIGHT_TICKS. Below 5.4 blocks, the 0.45 floor wins.
        return (float) Math.max(0.45, distance / 12.0);
    }

    /** A body heals only if it reached the boss before the deadline without being blocked. */
    public static boolean xarpusFeedingReturnCanHeal(long now, long deadline, boolean reachedBoss, boolean blocked) {
        return now < deadline && reachedBoss && !blocked;
    }

    /** True when the offset lies within a fixed 3x3 footprint around the blocker. */
    public static boolean xarpusBlocksExhumed(double dx, double dy, double dz) {
        // The horizontal bounds are half-open, from -1.5 inclusive to 1.5 exclusive. The vertical
        // band runs from 0.25 below to 0.75 above.
        return dx >= -1.5 && dx < 1.5 && dz >= -1.5 && dz < 1.5 && dy >= -0.25 && dy <= 0.75;
    }

    /**
     * A maximum of zero or less never triggers the stare.
     */
    public static boolean xarpusShouldStare(float health, float maximumHealth) {
        return maximumHealth > 0.0F && health <= maximumHealth * XARPUS_STARE_HEALTH_FRACTION;
    }

    /** The next cardinal is one to three steps clockwise. */
    public static int nextStareQuadrant(int currentQuadrant, long rotationNumber) {
        // The offset cycles through 1, 2 and 3 as rotationNumber rises, with negative numbers
        // handled by floorMod. Example: quadrant 3 with rotation 5 gives an offset of 3 and a new
        // quadrant of (3 + 3) mod 4 = 2.
        int offset = 1 + (int) Math.floorMod(rotationNumber, 3L);
        return Math.floorMod(currentQuadrant + offset, 4);
    }

    /** A flat base hit plus the damage that triggered it. */
    public static float xarpusReflectiveDamage(float triggeringDamage) {
        // Negative triggering damage adds nothing, so the result is never below 50.
        return XARPUS_REFLECT_BASE_DAMAGE + Math.max(0.0F, triggeringDamage);
    }

    /**
     * Quadrant 0 gives 180, 1 gives 270, 2 gives 0 and 3 gives 90. As Minecraft yaw, these face
     * north, east, south and west, matching the directions in xarpusInStareSector.
     */
    public static float xarpusStareYaw(int quadrant) {
        return Math.floorMod(180 + Math.floorMod(quadrant, 4) * 90, 360);
    }

    /** Directions are 0=north, 1=east, 2=south, 3=west. */
    public static boolean xarpusInStareSector(int direction, double dx, double dz) {
        // Each sector is a 90-degree wedge bounded by the diagonals. A point on a diagonal counts
        // for both neighbouring sectors, and the exact centre counts for none.
        if (dx == 0.0 && dz == 0.0) {
            return false;
        }
        return switch (Math.floorMod(direction, 4)) {
            case 0 -> -dz >= Math.abs(dx);
            case 1 -> dx >= Math.abs(dz);
            case 2 -> dz >= Math.abs(dx);
            default -> -dx >= Math.abs(dz);
        };
    }

    /** Dawnbringer hits are uncapped; other hits are capped at 10, and hits without a style deal nothing. */
    public static float verzikPhaseOneDamageCap(String style, boolean dawnbringer) {
        if (dawnbringer) {
            return Float.MAX_VALUE;
        }
        return style == null ? 0.0F : 10.0F;
    }

    /** Met once the required number of Dawnbringer specials has been completed. */
    public static boolean verzikDawnbringerRequirementMet(int requiredPlayers, int completedSpecials) {
        // A requirement of zero or less is never met.
        return requiredPlayers > 0 && completedSpecials >= requiredPlayers;
    }

    /** Until the requirement is met, damage cannot take the boss below 1 health. */
    public static float verzikPhaseOneDamageAfterSpecialGate(float currentHealth, float damage, boolean requirementMet) {
        // Example: at 5 health, a hit of 20 is cut to 4, leaving 1; at 0.5 health it is cut to 0.
        // Negative damage becomes 0 in every case.
        float nonNegativeDamage = Math.max(0.0F, damage);
        return requirementMet ? nonNegativeDamage : Math.min(nonNegativeDamage, Math.max(0.0F, currentHealth - 1.0F));
    }

    public static boolean verzikPhaseTwoPointFive(float health, float maximumHealth) {
        return maximumHealth > 0.0F && health <= maximumHealth * VERZIK_PHASE_TWO_POINT_FIVE_FRACTION;
    }

    public static boolean verzikEnraged(float health, float maximumHealth) {
        return maximumHealth > 0.0F && health <= maximumHealth * VERZIK_ENRAGE_FRACTION;
    }

    public static boolean verzikStandingOnYellowTile(double distanceSqr) {
        return distanceSqr <= VERZIK_YELLOW_TILE_RADIUS_SQR;
    }

    public static float verzikGreenBallDamage(boolean shared) {
        return shared ? VERZIK_SHARED_GREEN_BALL_DAMAGE : VERZIK_GREEN_BALL_DAMAGE;
    }

    /**
     * Phase 1 spawns on the throne tile; phases 2 and 3 spawn on the arena tile.
     */
    public static int verzikSpawnX(int phase) {
        requireVerzikPhase(phase);
        return phase == 1 ? VERZIK_THRONE_X : VERZIK_ARENA_X;
    }

    public static int verzikSpawnY(int phase) {
        requireVerzikPhase(phase);
        return phase == 1 ? VERZIK_THRONE_Y : VERZIK_ARENA_Y;
    }

    /**
     * Phases 1 and 2 are stationary, while phase 3 moves.
     */
    public static boolean verzikIsStationary(int phase) {
        requireVerzikPhase(phase);
        return phase < 3;
    }

    /**
     * Fraction of the 60-tick descent that has passed, clamped to 0..1. Thirty ticks after the
     * start gives 0.5, and times before the start give 0.
     */
    public static double verzikDescentProgress(long gameTime, long startTime) {
        double elapsed = gameTime - startTime;
        return Math.max(0.0, Math.min(1.0, elapsed / VERZIK_DESCENT_TICKS));
    }

    /**
     * Copies each row so callers cannot change the shared table.
     */
    public static int[][] verzikPillarTiles() {
        int[][] copy = new int[VERZIK_PILLAR_TILES.length][];
        for (int index = 0; index < VERZIK_PILLAR_TILES.length; index++) {
            copy[index] = VERZIK_PILLAR_TILES[index].clone();
        }
        return copy;
    }

    public static boolean verzikDeathCompletesRaid(int phase) {
        // Only phase 3 ends the raid. Unlike the spawn queries, this does not reject other phase
        // numbers.
        return phase == 3;
    }

    private static int clampPartySize(int partySize) {
        return Math.max(1, Math.min(5, partySize));
    }

    private static void requireVerzikPhase(int phase) {
        if (phase < 1 || phase > 3) {
            throw new IllegalArgumentException("Verzik phase must be 1, 2, or 3");
        }
    }
}
