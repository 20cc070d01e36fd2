package com.alsavia.anotherscape.world;

import java.util.ArrayList;
import java.util.List;

/// Model data for the spawn hub's roller coaster: the rail track, its station and launch button,
/// the street paths of the tour stops, and the armor gallery pass.
public final class SpawnRollerCoasterModel {
    public static final int NORTH_Z = -30;
    public static final int STATION_Y = 6;
    public static final int HIGH_Y = 45;
    /// Blocks per tick along the armor gallery pass.
    public static final double ARMOR_GALLERY_SPEED = 0.14D;
    /// Largest height change allowed between adjacent ride samples.
    public static final double MAX_TOUR_VERTICAL_STEP = 0.18D;
    /// Spacing, in tiles, between samples of a street path.
    private static final double STREET_TILE_STEP = 0.12D;
    private static final int EAST_X = 44;
    private static final int WEST_X = -44;
    private static final int SOUTH_Z = 0;
    public static final int TREE_CANOPY_TOP_Y = 40;

    public record RidePoint(double x, double y, double z) {}
    public record TourWaypoint(int osrsX, int osrsY) {}
    public record TourStop(String name, List<TourWaypoint> waypoints) {}
    public static final List<TourStop> TOUR = List.of(
            new TourStop("Lumbridge castle approach", List.of(
                    new TourWaypoint(3237, 3225), new TourWaypoint(3233, 3221), new TourWaypoint(3232, 3219),
                    new TourWaypoint(3227, 3219), new TourWaypoint(3222, 3219), new TourWaypoint(3217, 3219))),
            new TourStop("Varrock south gate and fountain square", List.of(
                    new TourWaypoint(3212, 3375), new TourWaypoint(3212, 3385), new TourWaypoint(3212, 3396),
                    new TourWaypoint(3211, 3407), new TourWaypoint(3211, 3418), new TourWaypoint(3210, 3423),
                    new TourWaypoint(3207, 3428), new TourWaypoint(3210, 3433), new TourWaypoint(3213, 3437))),
            new TourStop("Falador north gate and town square", List.of(
                    new TourWaypoint(2965, 3398), new TourWaypoint(2965, 3390), new TourWaypoint(2965, 3382),
                    new TourWaypoint(2960, 3382), new TourWaypoint(2953, 3382), new TourWaypoint(2950, 3377))),
            new TourStop("Catherby village and waterfront", List.of(
                    new TourWaypoint(2790, 3437), new TourWaypoint(2794, 3433), new TourWaypoint(2800, 3432),
                    new TourWaypoint(2806, 3434), new TourWaypoint(2814, 3434), new TourWaypoint(2823, 3434)))
    );

    public record TrackPoint(int x, int y, int z) {}

    /**
     * buildTrack reads ARMOR_GALLERY_MIN_X, which is declared below. It is a compile-time
     * constant, so it is already set here; a non-constant initializer would read as 0.
     */
    private static final List<TrackPoint> TRACK = buildTrack();

    private SpawnRollerCoasterModel() {}

    /// Build a Catmull-Rom path through the stop's OSRS waypoints, sampled every
    /// {@code STREET_TILE_STEP} tiles and ending exactly on the last waypoint.
    public static List<RidePoint> streetPath(TourStop stop) {
        List<TourWaypoint> waypoints = stop.waypoints();
        List<RidePoint> out = new ArrayList<>();
        for (int i = 0; i < waypoints.size() - 1; i++) {
            // At either end of the list, the missing neighbour is clamped to the endpoint itself.
            TourWaypoint previous = waypoints.get(Math.max(0, i - 1));
            TourWaypoint start = waypoints.get(i);
            TourWaypoint end = waypoints.get(i + 1);
            TourWaypoint next = waypoints.get(Math.min(waypoints.size() - 1, i + 2));
            // Rounded up so spacing never exceeds STREET_TILE_STEP. For example, (3237,3225) to
            // (3233,3221) is 5.66 tiles, which gives 48 samples. Repeated waypoints add no
            // samples.
            int steps = (int) Math.ceil(Math.hypot(end.osrsX() - start.osrsX(), end.osrsY() - start.osrsY()) / STREET_TILE_STEP);
            for (int step = 0; step < steps; step++) {
                double t = (double) step / steps;
                // OSRS y maps to the ride's z; height stays 0 here.
                out.add(new RidePoint(
                        catmullRom(previous.osrsX(), start.osrsX(), end.osrsX(), next.osrsX(), t),
                        0.0D,
                        catmullRom(previous.osrsY(), start.osrsY(), end.osrsY(), next.osrsY(), t)));
            }
        }
        // No segment emits t = 1, so the last waypoint is added here. A single waypoint yields
        // just this point, and an empty list throws.
        TourWaypoint destination = waypoints.getLast();
        out.add(new RidePoint(destination.osrsX(), 0.0D, destination.osrsY()));
        return List.copyOf(out);
    }

    private static double catmullRom(double p0, double p1, double p2, double p3, double t) {
        return 0.5D * (2.0D * p1 + (-p0 + p2) * t + (2.0D * p0 - 5.0D * p1 + 4.0D * p2 - p3) * t * t
                + (-p0 + 3.0D * p1 - 3.0D * p2 + p3) * t * t * t);
    }

    /// Forward/backward max filter. A single forward pass can hide air when a climb is immediately
    /// followed by a descent, so both directions are necessary.
    public static double[] smoothHeights(double[] heights) {
        // Only raises heights and leaves the input untouched. For example, [0, 1, 0] becomes
        // [0.82, 1, 0.82].
        double[] smoothed = heights.clone();
        // The forward pass caps each drop at MAX_TOUR_VERTICAL_STEP, and the backward pass caps
        // each rise.
        for (int i = 1; i < smoothed.length; i++) smoothed[i] = Math.max(smoothed[i], smoothed[i - 1] - MAX_TOUR_VERTICAL_STEP);
        for (int i = smoothed.length - 2; i >= 0; i--) smoothed[i] = Math.max(smoothed[i], smoothed[i + 1] - MAX_TOUR_VERTICAL_STEP);
        return smoothed;
    }

    /// The gallery pass along the high south rail, running from the east end to the west end.
    public static List<RidePoint> galleryRide() {
        List<RidePoint> out = new ArrayList<>();
        double startX = WEST_X + 0.5D;
        double endX = EAST_X + 0.5D;
        // 88 blocks / 0.14 rounds up to 629 steps, so there are 630 points, ending exactly on
        // startX.
        int steps = (int) Math.ceil((endX - startX) / ARMOR_GALLERY_SPEED);
        for (int i = 0; i <= steps; i++) out.add(new RidePoint(endX - (endX - startX) * i / steps, HIGH_Y + 0.0625D, 0.5D));
        return List.copyOf(out);
    }

    public static List<TrackPoint> track() { return TRACK; }
    public static TrackPoint station() { return new TrackPoint(0, STATION_Y, NORTH_Z); }
    /// The block that starts the ride, one block south of the station.
    public static TrackPoint launchButton() { return new TrackPoint(0, STATION_Y, NORTH_Z + 1); }
    /**
     * Matches only the straight south rail at HIGH_Y; the corner blocks at x = ±44 are excluded.
     */
    public static boolean isArmorGalleryViewingRail(TrackPoint p) {
        return p.y() == HIGH_Y && p.z() == SOUTH_Z && p.x() >= ARMOR_GALLERY_MIN_X && p.x() <= ARMOR_GALLERY_MAX_X;
    }

    private static List<TrackPoint> buildTrack() {
        List<TrackPoint> out = new ArrayList<>();
        // Flat station section.
        for (int x = -3; x <= 4; x++) out.add(new TrackPoint(x, STATION_Y, NORTH_Z));
        // Climb east to the high level, then loop east, south, west and north around the hub.
        for (int x = 5; x <= EAST_X - 1; x++) out.add(new TrackPoint(x, STATION_Y + (x - 4), NORTH_Z));
        // Corner point. Each straight run below starts one block past the previous corner so no
        // point repeats.
        out.add(new TrackPoint(EAST_X, HIGH_Y, NORTH_Z));
        for (int z = -29; z <= SOUTH_Z; z++) out.add(new TrackPoint(EAST_X, HIGH_Y, z));
        for (int x = EAST_X - 1; x >= WEST_X; x--) out.add(new TrackPoint(x, HIGH_Y, SOUTH_Z));
        for (int z = -1; z >= NORTH_Z; z--) out.add(new TrackPoint(WEST_X, HIGH_Y, z));
        // Its x is ARMOR_GALLERY_MIN_X, so changing that range also moves where the descent
        // starts.
        out.add(new TrackPoint(ARMOR_GALLERY_MIN_X, HIGH_Y, NORTH_Z));
        // Descend east back to the station.
        for (int x = ARMOR_GALLERY_MIN_X + 1; x <= -4; x++) out.add(new TrackPoint(x, STATION_Y - (x + 4), NORTH_Z));
        return List.copyOf(out);
    }
    /// X range of the armor gallery viewing rail.
    static final int ARMOR_GALLERY_MIN_X = -43;
    static final int ARMOR_GALLERY_MAX_X = 43;
}
