/*
 * Decides how a player crosses between two course platforms from their block offsets: a rope, a
 * jump or a teleport. The jump checks simulate vertical motion tick by tick, subtracting 0.08 and
 * keeping 98% of the velocity each tick. jumpVelocity bisects between the base jump velocity and
 * the velocity for a maximum height, using canLand and heightAt to test each try.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;

/** Movement rules for crossing between agility course platforms. */
public final class AgilityTraversalRules {
    public enum Crossing { JUMP, ROPE, TELEPORT }

    public static final double BASE_JUMP_VELOCITY = 0.55D;
    /**
     * Assumed horizontal movement in blocks per tick while crossing.
     */
    private static final double COURSE_SPEED = 0.28D;

    private AgilityTraversalRules() {
    }

    /** Rope for long, shallow crossings when a rope is allowed; otherwise a
     * jump if reachable; anything else teleports. */
    public static Crossing crossing(int dx, int dy, int dz, boolean rope) {
        int blocks = Math.abs(dx) + Math.abs(dz);
        // Example: dx 20, dy 4 needs 16 <= 20 and picks a rope, while dy 6 needs 24 and falls
        // through. When rope is true a jump is never returned, so that case teleports.
        if (rope && blocks > 0 && blocks <= 64
                && Math.abs(dy) <= 6 && Math.abs(dy) * 4 <= blocks) {
            return Crossing.ROPE;
        }
        if (!rope && jumpable(dx, dy, dz)) {
            return Crossing.JUMP;
        }
        return Crossing.TELEPORT;
    }

    public static boolean jumpable(int dx, int dy, int dz) {
        if (dy > 2 || dy < -3) return false;
        // 2.5 blocks on each axis are treated as free, so dx 3, dz 0 leaves only 0.5 blocks to
        // cover in the air.
        double horizontal = Math.hypot(
                Math.max(0.0D, Math.abs(dx) - 2.5D),
                Math.max(0.0D, Math.abs(dz) - 2.5D));
        double position = 0.0D;
        double velocity = BASE_JUMP_VELOCITY;
        for (int tick = 1; tick <= 24; tick++) {
            double next = position + velocity;
            // The landing tick is the first falling tick that crosses the target height, and the
            // fraction of that tick is interpolated linearly.
            if (velocity < 0.0D && position >= dy && next <= dy) {
                double distanceRequired = (tick - 1)
                        + ((position - dy) / (position - next));
                // Horizontal reach is 0.3 blocks per airborne tick; a jump still above the target
                // after 24 ticks counts as unreachable.
                return horizontal <= distanceRequired * 0.3D;
            }
            position = next;
            velocity = (velocity - 0.08D) * 0.98D;
        }
        return false;
    }

    /** Smallest jump velocity, found by bisection, that lands on the target
     * at course speed; 0 when no jump up to maxJumpHeight reaches it. */
    public static double jumpVelocity(int dx, int dy, int dz,
            double maxJumpHeight) {
        if (!Double.isFinite(maxJumpHeight) || maxJumpHeight < 3.0D
                || maxJumpHeight > 8.0D || dy < -3
                || dy + 0.5D > maxJumpHeight) {
            return 0.0D;
        }
        double distance = Math.hypot(dx, dz);
        if (distance == 0.0D) return 0.0D;
        // Scales the landing margins for diagonal travel; dx 3, dz 4 gives 5 / 4 = 1.25.
        double diagonal = distance / Math.max(Math.abs(dx), Math.abs(dz));
        double low = BASE_JUMP_VELOCITY;
        double high = velocityForHeight(maxJumpHeight);
        if (!canLand(distance, diagonal, dy, high)) return 0.0D;
        if (canLand(distance, diagonal, dy, low)) return low;
        // Thirty-two halvings leave high as the smallest tested velocity that still lands, since
        // high only ever holds a passing value.
        for (int i = 0; i < 32; i++) {
            double middle = (low + high) / 2.0D;
            if (canLand(distance, diagonal, dy, middle)) high = middle;
            else low = middle;
        }
        return high;
    }

    private static boolean canLand(double distance, double diagonal, int down,
            double velocity) {
        // Try several takeoff offsets; the jump must be above the target
        // height both when entering and when reaching the landing spot.
        for (double approach = -1.0D; approach <= 1.0D; approach += 0.25D) {
            // Converts the remaining distance to ticks at COURSE_SPEED, 1.8 and 0.8
            // diagonal-scaled blocks short of the target, for each approach offset from -1 to 1 in
            // quarter steps.
            double start = Math.max(0.0D,
                    distance - approach - 1.8D * diagonal) / COURSE_SPEED;
            double end = Math.max(0.0D,
                    distance - approach - 0.8D * diagonal) / COURSE_SPEED;
            // The jump must stay at least 0.35 above the target height at both points, and the
            // later point must come within 64 ticks.
            if (end <= 64.0D && heightAt(velocity, start) >= down + 0.35D
                    && heightAt(velocity, end) >= down + 0.35D) {
                return true;
            }
        }
        return false;
    }

    private static double heightAt(double velocity, double ticks) {
        double position = 0.0D;
        for (int tick = 0; tick < Math.ceil(ticks); tick++) {
            // The last partial tick adds only its fraction of the velocity, so 2.5 ticks adds half
            // of the third tick's velocity.
            position += velocity * Math.min(1.0D, ticks - tick);
            velocity = (velocity - 0.08D) * 0.98D;
        }
        return position;
    }

    public static double jumpHeight(double velocity) {
        double position = 0.0D;
        int tick = 0;
        // Adds velocity only while it is positive, which gives the jump's apex height, capped at
        // 64 ticks.
        while (tick < 64 && velocity > 0.0D) {
            position += velocity;
            velocity = (velocity - 0.08D) * 0.98D;
            tick++;
        }
        return position;
    }

    private static double velocityForHeight(double height) {
        double low = BASE_JUMP_VELOCITY;
        double high = 2.0D;
        for (int i = 0; i < 40; i++) {
            double middle = (low + high) / 2.0D;
            if (jumpHeight(middle) <= height) low = middle;
            else high = middle;
        }
        // Returns low, so the resulting jump height never exceeds the requested height within
        // bisection precision.
        return low;
    }

    /** Linearly interpolated rope height at the given step. */
    public static int ropeHeight(int start, int end, int step, int length) {
        // Example: start 10, end 16, step 1, length 4 gives 10 + round(1.5) = 12.
        return start + (int) Math.round((end - start) * (double) step / length);
    }

    /** Whether an object name denotes stairs or steps. */
    public static boolean isStair(String name) {
        // A null name counts as empty and is not a stair.
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.contains("stair") || value.contains("steps");
    }
}
