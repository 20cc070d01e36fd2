/*
 * Tracks one timed sailing course run on the server, moving through the course points in order and
 * checking each position sample for validity. Samples arrive through advance(), which reports
 * waiting, a passed checkpoint, a finish, or an invalid run that stays ended.
 */
package com.alsavia.anotherscape.entity;

/**
 * Server-side state for one sailing course run, timed in server ticks.
 */
public final class SailingCourseRun {
    public static final double RADIUS = 9.0D;
    public enum Step { WAITING, CHECKPOINT, FINISHED, INVALID }

    private final SailingCourseCatalog.Course course;
    private final long started;
    private long lastTick;
    private double lastX;
    private double lastY;
    private double lastZ;
    /**
     * Index of the point being aimed for; index 0 is the start, so the run begins at gate 1.
     */
    private int next = 1;
    private boolean ended;

    public SailingCourseRun(SailingCourseCatalog.Course course, long now, double x, double y, double z) {
        this.course = course;
        this.started = now;
        lastTick = now;
        lastX = x;
        lastY = y;
        lastZ = z;
        // A run created outside the start ring, which has a 9-block radius (81 squared), is ended
        // from the outset.
        ended = !finite(x, y, z) || course.start().distanceSquared(x, z) > RADIUS * RADIUS;
    }

    public SailingCourseCatalog.Course course() {
        return course;
    }

    public int next() {
        return next;
    }

    public SailingCourseCatalog.Point target() {
        // When next equals the point count, the modulo wraps to index 0, so the last target is the
        // start again: with 4 points, next 4 aims at point 0.
        return course.points().get(next % course.points().size());
    }

    public long elapsed(long now) {
        return Math.max(0L, now - started);
    }

    public Step advance(long now, double x, double y, double z, boolean validPilot, boolean waterborne) {
        if (ended) return Step.INVALID;
        // Any gap over 5 ticks, a jump over 8 blocks (64 squared), a height more than 4 off 51, or
        // going past the time limit ends the run for good.
        if (!validPilot || !finite(x, y, z) || now < lastTick || now - lastTick > 5L
                || elapsed(now) > course.limitSeconds() * 20L
                || Math.pow(x - lastX, 2.0D) + Math.pow(y - lastY, 2.0D) + Math.pow(z - lastZ, 2.0D) > 64.0D
                || Math.abs(y - 51.0D) > 4.0D) {
            ended = true;
            return Step.INVALID;
        }
        // A repeat sample in the same tick changes nothing, so the last position is not
        // overwritten.
        if (now == lastTick) return Step.WAITING;
        double moved = Math.hypot(x - lastX, z - lastZ);
        lastX = x;
        lastY = y;
        lastZ = z;
        lastTick = now;
        // A gate counts only while afloat and actually moving inside the ring.
        if (!waterborne || moved < 0.001D || target().distanceSquared(x, z) > RADIUS * RADIUS) return Step.WAITING;
        if (next == course.points().size()) {
            ended = true;
            return Step.FINISHED;
        }
        next++;
        return Step.CHECKPOINT;
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
