package com.alsavia.anotherscape.world.osrs;

/**
 * Geometry helpers for OSRS door swing direction, hinges and thresholds.
 */
public final class OsrsDoorSwing {
    private static final int TEMPOROSS_LOCKED_DOOR_CENTER = 22_281;
    private static final int TEMPOROSS_LOCKED_DOOR_RIGHT = 22_282;
    private static final int TEMPOROSS_LOCKED_DOOR_LEFT = 22_283;
    private static final double TEMPOROSS_LEAF_TOP = 8.1D;
    private static final double TEMPOROSS_HINGE_Z = 57.0D / 64.0D;

    private OsrsDoorSwing() {}

    /**
     * A non-mirrored cache model opens toward its positive local axis.
     */
    public static boolean opensPositive(boolean mirrored) {
        return !mirrored;
    }

    public static boolean isTemporossCabinDoor(int objectId) {
        return objectId == TEMPOROSS_LOCKED_DOOR_CENTER
                || objectId == TEMPOROSS_LOCKED_DOOR_RIGHT
                || objectId == TEMPOROSS_LOCKED_DOOR_LEFT;
    }

    /**
     * Returns which leaf of a Tempoross cabin door a vertex belongs to: 1, -1,
     * or 0 for none. Vertices at or above the leaf top never belong to a leaf.
     */
    public static int temporossCabinLeaf(int objectId, double localX, double localY) {
        if (localY >= TEMPOROSS_LEAF_TOP) {
            return 0;
        }
        if (objectId == TEMPOROSS_LOCKED_DOOR_CENTER) {
            // For the centre door, negative local X belongs to leaf 1 and X of zero or more to
            // leaf -1.
            return localX < 0.0D ? 1 : -1;
        }
        // The right and left doors only have a leaf on the non-negative X side: 1 for the right
        // door, -1 for the left.
        if (localX < 0.0D) {
            return 0;
        }
        if (objectId == TEMPOROSS_LOCKED_DOOR_RIGHT) {
            return 1;
        }
        return objectId == TEMPOROSS_LOCKED_DOOR_LEFT ? -1 : 0;
    }

    /** Local hinge X for the Tempoross central cabinet door. */
    public static double temporossCabinHingeX(int objectId, boolean openPositive) {
        if (objectId == TEMPOROSS_LOCKED_DOOR_CENTER) {
            // Ids other than the centre door get a hinge X of 0.
            return openPositive ? -3.0D : 3.0D;
        }
        return 0.0D;
    }

    /** Local hinge Z for the Tempoross left and right cabinet doors. */
    public static double temporossCabinHingeZ(int objectId) {
        // Every id except the left door, including non-Tempoross ids, gets the positive hinge Z.
        return objectId == TEMPOROSS_LOCKED_DOOR_LEFT
                ? -TEMPOROSS_HINGE_Z
                : TEMPOROSS_HINGE_Z;
    }

    /**
     * Chooses the axis parallel to an axis-aligned wall panel. Equal extents
     * count as the X axis.
     */
    public static boolean longAxisIsX(
            double minX, double maxX, double minZ, double maxZ) {
        return maxX - minX >= maxZ - minZ;
    }

    /**
     * Returns the threshold block row for a door whose base is given in
     * half-block units.
     */
    public static int thresholdBlockY(int doorBaseY2) {
        // For example, a base of 4 (two blocks) gives row 1, the block below the base, and a base
        // of 5 gives row 2, the block the base sits in. floorDiv keeps negative bases rounding
        // down, so -1 gives -1.
        return Math.floorDiv(doorBaseY2 - 1, 2);
    }

    /**
     * Threshold collision height, in quarter-block units, for a door whose
     * base is given in half-block units.
     */
    public static int thresholdQuarters(int doorBaseY2) {
        // This matches thresholdBlockY: a whole-block base fills the full block below, and a
        // half-block base fills the lower half of its own block.
        return Math.floorMod(doorBaseY2, 2) == 0 ? 4 : 2;
    }

    /**
     * Returns the vertical collision occupancy, in quarter-block units, represented
     * by a floor or wall top in the Minecraft block at {@code blockY}. The top is
     * an absolute Minecraft Y; any value within one millionth of a block above a
     * quarter boundary counts as that boundary.
     */
    public static int floorCollisionQuarters(double top, int blockY) {
        if (!Double.isFinite(top)) {
            return 0;
        }

        int topBlockY = (int) Math.floor(top);
        // The epsilon is subtracted after scaling to quarters. For example, top 64.5 gives block
        // 64 with 2 quarters, and 64.2500001 gives 1 quarter.
        int quarters = (int) Math.ceil((top - topBlockY) * 4.0D - 1.0e-6D);
        // A top exactly on a block boundary, such as 65.0, counts as block 64 filled with 4
        // quarters, not block 65 with none.
        if (quarters <= 0) {
            topBlockY--;
            quarters = 4;
        }
        // Blocks below the top block are fully occupied, and blocks above it are empty.
        if (blockY < topBlockY) {
            return 4;
        }
        return blockY == topBlockY ? Math.min(4, quarters) : 0;
    }

    /**
     * Controller cells never occupy the lowest door row.
     */
    public static boolean canHoldController(int localY) {
        return localY > 0;
    }

    /**
     * The hinge sits on the min-Z edge when X is the long axis, or on the min-X edge otherwise.
     * openPositive selects the far end along the long axis.
     */
    public static Hinge localHinge(
            double minX, double maxX, double minZ, double maxZ, boolean openPositive) {
        if (longAxisIsX(minX, maxX, minZ, maxZ)) {
            return new Hinge(openPositive ? maxX : minX, minZ);
        }
        return new Hinge(minX, openPositive ? maxZ : minZ);
    }

    /**
     * Unlike localHinge, the hinge is centred across the panel's thickness.
     */
    public static Hinge worldHinge(
            double minX, double maxX, double minZ, double maxZ, boolean openPositive) {
        if (longAxisIsX(minX, maxX, minZ, maxZ)) {
            return new Hinge(openPositive ? maxX : minX, (minZ + maxZ) * 0.5D);
        }
        return new Hinge((minX + maxX) * 0.5D, openPositive ? maxZ : minZ);
    }

    /**
     * Returns a hinge for a door paired with another door: the hinge sits on
     * the edge facing away from the other door along the axis that separates
     * their centres most.
     */
    public static Hinge pairedWorldHinge(
            double minX, double maxX, double minZ, double maxZ,
            double otherMinX, double otherMaxX, double otherMinZ, double otherMaxZ) {
        double centerX = (minX + maxX) * 0.5D;
        double centerZ = (minZ + maxZ) * 0.5D;
        double otherCenterX = (otherMinX + otherMaxX) * 0.5D;
        double otherCenterZ = (otherMinZ + otherMaxZ) * 0.5D;
        // Equal separations count as the X axis.
        if (Math.abs(centerX - otherCenterX) >= Math.abs(centerZ - otherCenterZ)) {
            return new Hinge(centerX < otherCenterX ? minX : maxX, centerZ);
        }
        return new Hinge(centerX, centerZ < otherCenterZ ? minZ : maxZ);
    }

    /**
     * Turns the point a quarter turn about the hinge. With an offset of (1, 0), positive gives (0,
     * -1) and negative gives (0, 1). Two calls give a half turn.
     */
    public static Point rotate(
            double x, double z, Hinge hinge, boolean positive) {
        double deltaX = x - hinge.x();
        double deltaZ = z - hinge.z();
        return positive
                ? new Point(hinge.x() + deltaZ, hinge.z() - deltaX)
                : new Point(hinge.x() - deltaZ, hinge.z() + deltaX);
    }

    public record Hinge(double x, double z) {}
    public record Point(double x, double z) {}
}
