/*
 * Pure arithmetic for a Drakan encounter, free of entity APIs: health thresholds for the scripted
 * round three, allied damage and healing steps, combo, area, wave and lunge hit tests, and
 * telegraph and cooldown timings per phase. Attacks are identified by the int codes below, and
 * each hit test takes positions already relative to the boss or arena centre. Health helpers share
 * one retreat floor of 30% of maximum, at least 1, which damage and allied chip damage cannot push
 * health below. Every method is static and keeps no state between calls.
 */
package com.alsavia.anotherscape.entity;

/** Server-agnostic Drakan phase and combo mechanics. */
final class LowernielDrakanMechanicsModel {
    static final double START_HEALTH_FRACTION = 0.58;
    static final double RETREAT_HEALTH_FRACTION = 0.30;
    static final int BLOOD_SWIPES_PER_COMBO = 3;
    static final int POST_SPECIAL_BLOOD_ORBS = 1;
    static final int ALLY_DAMAGE_INTERVAL_TICKS = 80;
    static final int ALLY_HEAL_INTERVAL_TICKS = 160;
    private static final double ALLY_DAMAGE_FRACTION = 0.01;
    private static final double ALLY_HEAL_FRACTION = 0.10;
    static final double ROUND_THREE_END_FRACTION = RETREAT_HEALTH_FRACTION;
    static final int COMBO_LEFT = 0;
    static final int COMBO_RIGHT = 1;
    static final int COMBO_BOTH = 2;
    static final int AOE_FRONT_BACK = 0;
    static final int AOE_SEMICIRCLE = 1;
    static final int WAVE_NORTH = 0;
    static final int WAVE_EAST = 1;
    static final int WAVE_SOUTH = 2;
    static final int WAVE_PINCER = 3;
    static final int LUNGE_NORTH = 0;
    static final int LUNGE_EAST = 1;
    static final int LUNGE_SOUTH = 2;
    static final int LUNGE_WEST = 3;
    static final double ARENA_HALF_X = 24.0;
    static final double ARENA_HALF_Z = 18.0;
    static final int LUNGES_PER_ROUND = 4;
    static final int MAX_LUNGE_ROUNDS = 3;
    /**
     * Nineteen waves in fixed order; the pincer appears at indices 7 and 15, and the last three
     * break the repeating pattern.
     */
    private static final int[] BLOOD_WAVE_SEQUENCE = {
            WAVE_SOUTH, WAVE_NORTH, WAVE_EAST, WAVE_SOUTH,
            WAVE_NORTH, WAVE_SOUTH, WAVE_EAST, WAVE_PINCER,
            WAVE_SOUTH, WAVE_NORTH, WAVE_EAST, WAVE_SOUTH,
            WAVE_NORTH, WAVE_SOUTH, WAVE_EAST, WAVE_PINCER,
            WAVE_SOUTH, WAVE_EAST, WAVE_NORTH
    };

    private static final double COMBO_RADIUS = 10.5;
    private static final double COMBO_SIDE_MARGIN = 0.85;
    private static final double COMBO_BOTH_SAFE_RADIUS = 3.2;
    private static final double AOE_RADIUS = 11.5;
    private static final double AOE_LANE_HALF_WIDTH = 3.0;
    private static final double WAVE_HALF_THICKNESS = 1.2;
    private static final double WAVE_DODGE_MIN_SPEED = 0.075;
    private static final double WAVE_DODGE_AXIS_RATIO = 0.65;
    private static final double LUNGE_HALF_WIDTH = 2.5;
    private static final double LUNGE_OVERSHOOT = 5.0;

    private LowernielDrakanMechanicsModel() {
    }

    /**
     * Ignores its argument and always returns 3, so any phase taken from here selects the
     * default-branch timings, the three-swipe combo and the one post-special orb.
     */
    static int phaseFor(final double healthFraction) {
        return 3;
    }

    static int comboLength(final int phase) {
        return phase >= 3 ? bloodSwipeCount() : 1;
    }

    static int bloodSwipeCount() {
        return BLOOD_SWIPES_PER_COMBO;
    }

    static int postSpecialOrbCount() {
        return POST_SPECIAL_BLOOD_ORBS;
    }

    static int postSpecialOrbCount(final int phase) {
        return phase >= 3 ? postSpecialOrbCount() : 0;
    }

    /**
     * Round 0 is treated like round 3, so an unscripted encounter also uses the round-three health
     * rules.
     */
    static boolean usesRoundThreeRules(final int scriptedRound) {
        return scriptedRound == 0 || scriptedRound == 3;
    }

    static float roundThreeStartingHealth(final float maximumHealth) {
        return Math.max(1f, (float) (maximumHealth * START_HEALTH_FRACTION));
    }

    /**
     * Only ever lowers health: at maximum 100, current 80 becomes 58, while current 40 stays 40.
     */
    static float capRoundThreeStartingHealth(final float currentHealth, final float maximumHealth) {
        return Math.min(currentHealth, roundThreeStartingHealth(maximumHealth));
    }

    static float roundThreeRetreatHealth(final float maximumHealth) {
        return Math.max(1f, (float) (maximumHealth * RETREAT_HEALTH_FRACTION));
    }

    static boolean roundThreeComplete(final float currentHealth, final float maximumHealth) {
        return currentHealth <= roundThreeRetreatHealth(maximumHealth);
    }

    static boolean roundThreeComplete(final double healthFraction) {
        return healthFraction <= ROUND_THREE_END_FRACTION;
    }

    /**
     * True only when an ending is in progress while health is still above the retreat floor, for
     * example ending at 50 of 100 with the floor at 30.
     */
    static boolean shouldResetInheritedRoundThreeState(final boolean ending,
                                                       final float currentHealth,
                                                       final float maximumHealth) {
        return ending && currentHealth > roundThreeRetreatHealth(maximumHealth);
    }

    /**
     * Lets through at most the health left above the retreat floor: maximum 100, current 35 and
     * incoming 10 give 5; current 25 gives 0, never a negative value.
     */
    static float capIncomingDamageAtRetreat(final float currentHealth,
                                            final float maximumHealth,
                                            final float incomingDamage) {
        final float damageBeforeRetreat = Math.max(0f, currentHealth - roundThreeRetreatHealth(maximumHealth));
        return Math.max(0f, Math.min(incomingDamage, damageBeforeRetreat));
    }

    static float alliedDamage(final float maximumHealth) {
        return Math.max(1f, (float) (maximumHealth * ALLY_DAMAGE_FRACTION));
    }

    /**
     * Allied chip damage is 1% of maximum, at least 1, and stops at the floor: maximum 100 and
     * current 30.5 give 30; current 30 or less is returned unchanged.
     */
    static float healthAfterAlliedDamage(final float currentHealth, final float maximumHealth) {
        if (currentHealth <= roundThreeRetreatHealth(maximumHealth)) return currentHealth;
        return Math.max(roundThreeRetreatHealth(maximumHealth), currentHealth - alliedDamage(maximumHealth));
    }

    static float alliedHealing(final float maximumHealth) {
        return Math.max(1f, (float) (maximumHealth * ALLY_HEAL_FRACTION));
    }

    /**
     * Adds 10% of maximum, at least 1, capped at maximum: 95 of 100 becomes 100.
     */
    static float healthAfterAlliedHealing(final float currentHealth, final float maximumHealth) {
        return Math.min(maximumHealth, currentHealth + alliedHealing(maximumHealth));
    }

    static int telegraphTicks(final int phase) {
        return switch (phase) {
            case 1 -> 34;
            case 2 -> 26;
            default -> 19;
        };
    }

    static int comboCooldownTicks(final int phase) {
        return switch (phase) {
            case 1 -> 105;
            case 2 -> 82;
            default -> 62;
        };
    }

    /**
     * Semicircle slams get 8 extra warning ticks, so phase 1 gives 44 against 36 for
     * front-and-back.
     */
    static int aoeTelegraphTicks(final int phase, final int pattern) {
        final int baseTicks = switch (phase) {
            case 1 -> 36;
            case 2 -> 29;
            default -> 23;
        };
        return pattern == AOE_SEMICIRCLE ? baseTicks + 8 : baseTicks;
    }

    /**
     * Forward and lateral are the player's offsets in the boss's frame; the result is whether the
     * player is hit.
     */
    static boolean comboHits(final int pattern, final double forward, final double lateral) {
        final double distanceSquared = forward * forward + lateral * lateral;
        // Players beyond the combo radius are always hit.
        if (distanceSquared > COMBO_RADIUS * COMBO_RADIUS) return true;
        return switch (pattern) {
            // A left swipe spares only players more than 0.85 to the negative lateral side, so
            // lateral -1.0 is safe and -0.5 is hit.
            case COMBO_LEFT -> lateral >= -COMBO_SIDE_MARGIN;
            case COMBO_RIGHT -> lateral <= COMBO_SIDE_MARGIN;
            // Both-sided swipes spare only the inner circle of radius 3.2 inside the 10.5 radius.
            case COMBO_BOTH -> distanceSquared > COMBO_BOTH_SAFE_RADIUS * COMBO_BOTH_SAFE_RADIUS;
            default -> true;
        };
    }

    static boolean aoeHits(final int pattern, final double forward, final double lateral) {
        final double distanceSquared = forward * forward + lateral * lateral;
        // Unlike the combo, an area slam never reaches players beyond radius 11.5.
        if (distanceSquared > AOE_RADIUS * AOE_RADIUS) return false;
        return switch (pattern) {
            case AOE_FRONT_BACK -> Math.abs(lateral) <= AOE_LANE_HALF_WIDTH;
            // The semicircle covers the front half plus a 0.5 strip behind the boss; unknown
            // patterns never hit.
            case AOE_SEMICIRCLE -> forward >= -0.5;
            default -> false;
        };
    }

    static int bloodWaveCount() {
        return BLOOD_WAVE_SEQUENCE.length;
    }

    static int bloodWavePattern(final int index) {
        if (index < 0 || index >= BLOOD_WAVE_SEQUENCE.length) {
            throw new IllegalArgumentException("wave index out of range: " + index);
        }
        return BLOOD_WAVE_SEQUENCE[index];
    }

    /**
     * Progress is clamped to 0..1 and mapped across the arena: north at 0.25 gives -18 + 36 × 0.25
     * = -9; east runs from +24 to -24; the pincer and unknown codes stay at 0.
     */
    static double waveOffset(final int pattern, final double progress) {
        final double clamped = Math.max(0.0, Math.min(1.0, progress));
        return switch (pattern) {
            case WAVE_NORTH -> -ARENA_HALF_Z + (ARENA_HALF_Z * 2.0) * clamped;
            case WAVE_SOUTH -> ARENA_HALF_Z - (ARENA_HALF_Z * 2.0) * clamped;
            case WAVE_EAST -> ARENA_HALF_X - (ARENA_HALF_X * 2.0) * clamped;
            default -> 0.0;
        };
    }

    static boolean waveHits(final int pattern,
                            final double playerX,
                            final double playerZ,
                            final double centreX,
                            final double centreZ,
                            final double movingOffset) {
        // Every pattern except east, the pincer included, travels along Z and spans X.
        final boolean movesOnZ = pattern != WAVE_EAST;
        final double travel = movesOnZ ? playerZ - centreZ : playerX - centreX;
        final double cross = movesOnZ ? playerX - centreX : playerZ - centreZ;
        final double crossLimit = movesOnZ ? ARENA_HALF_X : ARENA_HALF_Z;
        // A hit needs the player within 1.2 of the wave front on the travel axis and inside the
        // half-arena on the other: north at -9 hits a player 8.5 north of centre and 10 across,
        // since |-8.5 + 9| = 0.5.
        return Math.abs(travel - movingOffset) <= WAVE_HALF_THICKNESS
                && Math.abs(cross) <= crossLimit;
    }

    /**
     * A dodge means moving toward the wave's source at 0.075 or more with sideways speed at most
     * 0.65 of that: south with Z 0.1 and X 0.06 passes, since 0.06 ≤ 0.065.
     */
    static boolean waveDodgeSuccessful(final int pattern, final double velocityX, final double velocityZ) {
        final double towardSource = switch (pattern) {
            case WAVE_NORTH -> -velocityZ;
            case WAVE_EAST -> velocityX;
            case WAVE_SOUTH -> velocityZ;
            // The pincer scores 0 toward its source, so it can never be dodged this way.
            default -> 0.0;
        };
        final double sideways = pattern == WAVE_EAST ? Math.abs(velocityZ) : Math.abs(velocityX);
        return towardSource >= WAVE_DODGE_MIN_SPEED
                && sideways <= towardSource * WAVE_DODGE_AXIS_RATIO;
    }

    static boolean lungeHits(final double originX,
                             final double originZ,
                             final double targetX,
                             final double targetZ,
                             final double playerX,
                             final double playerZ) {
        double directionX = targetX - originX;
        double directionZ = targetZ - originZ;
        final double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // A target on top of the origin has no direction, so such a lunge hits nobody instead of
        // dividing by zero.
        if (length < 0.001) return false;
        directionX /= length;
        directionZ /= length;
        final double relativeX = playerX - originX;
        final double relativeZ = playerZ - originZ;
        final double forward = relativeX * directionX + relativeZ * directionZ;
        // Projects the player onto the unit lunge direction and its perpendicular.
        final double lateral = relativeX * -directionZ + relativeZ * directionX;
        // The strip runs from 1 behind the origin to 5 past the target, 2.5 either side: origin
        // (0,0), target (10,0) and player (14,2) give forward 14 ≤ 15 and lateral 2, a hit.
        return forward >= -1.0
                && forward <= length + LUNGE_OVERSHOOT
                && Math.abs(lateral) <= LUNGE_HALF_WIDTH;
    }

    /**
     * Thresholds step down 0.30, 0.20, 0.10 for 0, 1 and 2 finished rounds; negative counts or
     * three or more never start one.
     */
    static boolean shouldStartLungeRound(final double healthFraction, final int completedRounds) {
        if (completedRounds < 0 || completedRounds >= MAX_LUNGE_ROUNDS) return false;
        final double threshold = ROUND_THREE_END_FRACTION - (0.10 * completedRounds);
        // The small epsilon lets a fraction that lands on a threshold after floating-point
        // rounding still count.
        return healthFraction <= threshold + 0.000001;
    }

    static float bloodSacrifice(final float maximumHealth) {
        return Math.max(1f, maximumHealth * 0.035f);
    }

    static float perfectDodgeReward(final float maximumHealth, final int phase) {
        // Phase 2 pays 5.2% of maximum and every other phase 2.7%, at least 1 either way.
        return Math.max(1f, maximumHealth * (phase == 2 ? 0.052f : 0.027f));
    }
}
