/*
 * Picks a ground-level spot next to the first pad of an agility route, for climbing from the
 * ground up to the course. find steps outward from the pad in four directions. It rejects water,
 * missing ground, uneven or unknown landing areas, spots inside or under buildings, and columns
 * blocked by scenery voxels or too close to other pads. sceneryNear and outsideBuilding feed those
 * checks, and the search throws when no radius up to 32 works.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * bottom is the standing position on the ground, and top is the block beside the first pad at pad
 * height, not the pad itself.
 */
record AgilityEntrance(BlockPos bottom, BlockPos top) {
    private static final int SEARCH_RADIUS = 32;

    static AgilityEntrance find(OsrsMapData data, OsrsAgilityCourses.Route route) {
        // Only the course with id "falador" searches in the unbuilt-terrain mode, which uses
        // reconstructed collision heights.
        return find(data, route, route.course().id().equals("falador"));
    }

    /**
     * Finds the nearest open ground tile below the first course pad, searching
     * outward in four directions starting with the route's outside direction.
     */
    static AgilityEntrance find(OsrsMapData data, OsrsAgilityCourses.Route route, boolean allowUnbuilt) {
        BlockPos top = route.pads().getFirst();
        // Returns null when the first pad is at most one block above the route entry, so no
        // separate entrance is produced.
        if (top.getY() <= route.entry().getY() + 1) return null;

        Set<BlockPos> scenery = sceneryNear(data, top);
        Direction primary = route.legacyOutside();
        // The four directions are tried at each radius before the radius grows, so a nearer spot
        // in any direction wins over a farther one in the preferred direction.
        Direction[] directions = {
                primary, primary.getClockWise(), primary.getOpposite(), primary.getCounterClockWise()
        };
        for (int radius = 2; radius <= SEARCH_RADIUS; radius++) {
            for (Direction direction : directions) {
                BlockPos candidate = top.relative(direction, radius);
                int osrsX = OsrsMapData.osrsX(candidate.getX());
                int osrsZ = OsrsMapData.osrsY(candidate.getZ());
                OsrsMapData.Tile tile = data.tileAt(0, osrsX, osrsZ).orElse(null);
                // Ground-plane tiles only; absent, groundless or water tiles are skipped.
                if (tile == null || !data.hasGround(tile) || data.isWater(tile)) continue;

                // The default landing height is one block above the plane-0 surface height at the
                // candidate.
                BlockPos bottom = new BlockPos(candidate.getX(), data.surfaceY(0, osrsX, osrsZ) + 1,
                        candidate.getZ());
                if (allowUnbuilt) {
                    // Use the reconstructed collision top and require the
                    // surrounding 3x3 area to be known and nearly flat.
                    double landingTop = Double.NEGATIVE_INFINITY;
                    double landingBottom = Double.POSITIVE_INFINITY;
                    for (int cx = -1; cx <= 1; cx++) {
                        for (int cz = -1; cz <= 1; cz++) {
                            double top2 = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
                                    data, 0, candidate.getX() + cx, candidate.getZ() + cz);
                            // Math.max with NaN stays NaN, so after break leaves only the inner
                            // loop, landingTop remains NaN and the candidate is rejected below.
                            if (!Double.isFinite(top2)) {
                                landingTop = Double.NaN;
                                break;
                            }
                            landingTop = Math.max(landingTop, top2);
                            landingBottom = Math.min(landingBottom, top2);
                        }
                    }
                    // The 3x3 collision tops may differ by at most one block, so tops 4.0, 4.5 and
                    // 5.2 fail with a spread of 1.2.
                    if (!Double.isFinite(landingTop) || landingTop - landingBottom > 1.0) continue;

                    // The landing stands on the floor of the highest collision top in the 3x3
                    // area.
                    bottom = new BlockPos(candidate.getX(), (int) Math.floor(landingTop),
                            candidate.getZ());
                }

                // The landing must be at least two blocks below top; with top at y 70, bottom may
                // be at most 68.
                if (bottom.getY() >= top.getY() - 1
                        || !outsideBuilding(data, route, bottom, top)) {
                    continue;
                }

                boolean clear = true;
                // The candidate column from just above bottom to three blocks above top must hold
                // no scenery voxel.
                for (int y = bottom.getY() + 1; y <= top.getY() + 3; y++) {
                    BlockPos column = new BlockPos(candidate.getX(), y, candidate.getZ());
                    if (scenery.contains(column)) {
                        clear = false;
                        break;
                    }
                }
                if (clear && allowUnbuilt) {
                    // The unbuilt mode also checks the eight neighbouring columns over the same
                    // height range.
                    for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) {
                        for (int y = bottom.getY() + 1; y <= top.getY() + 3; y++) {
                            BlockPos column = new BlockPos(candidate.getX() + cx, y,
                                    candidate.getZ() + cz);
                            if (scenery.contains(column)) {
                                clear = false;
                            }
                        }
                    }
                    if (!clear) continue;
                }
                // The steps that OsrsAgilityCourses.path returns between candidate and top must
                // also stay away from other pads.
                List<BlockPos> path = OsrsAgilityCourses.path(candidate, top);
                for (int i = 1; i < route.pads().size(); i++) {
                    BlockPos pad = route.pads().get(i);
                    // Pad 0 is top itself, so later pads only are checked, and only those between
                    // two blocks below bottom and three blocks above top.
                    if (pad.getY() < bottom.getY() - 2 || pad.getY() > top.getY() + 3) continue;
                    // A pad within two blocks on both axes of the candidate, or of any path step
                    // within three blocks vertically, rejects the spot.
                    if (Math.abs(pad.getX() - candidate.getX()) <= 2
                            && Math.abs(pad.getZ() - candidate.getZ()) <= 2) {
                        clear = false;
                    }
                    for (BlockPos step : path) {
                        if (Math.abs(pad.getY() - step.getY()) <= 3
                                && Math.abs(pad.getX() - step.getX()) <= 2
                                && Math.abs(pad.getZ() - step.getZ()) <= 2) {
                            clear = false;
                        }
                    }
                }
                if (clear) return new AgilityEntrance(bottom, candidate);
            }
        }
        throw new IllegalStateException("No exterior agility entrance for " + route.course().id());
    }

    /**
     * Rejects a ground tile with architecture nearby on plane 0. For roofed courses it also
     * rejects a tile under an upper plane whose floor lies above bottom and at most three blocks
     * above top and would be materialized.
     */
    static boolean outsideBuilding(OsrsMapData data, OsrsAgilityCourses.Route route, BlockPos bottom, BlockPos top) {
        int x = OsrsMapData.osrsX(bottom.getX());
        int y = OsrsMapData.osrsY(bottom.getZ());
        // Reject tiles next to architecture on the ground plane.
        if (data.hasArchitectureNear(0, x, y, 0)) return false;
        if (!route.course().roof()) return true;
        for (int plane = 1; plane <= 3; plane++) {
            int floor = data.surfaceY(plane, x, y);
            if (floor > bottom.getY() && floor <= top.getY() + 3
                    && data.shouldMaterializeUpperPlane(plane, x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the block positions of object voxels from map locations within 64 blocks of center,
     * keeping only blocks within SEARCH_RADIUS of center on both horizontal axes.
     */
    private static Set<BlockPos> sceneryNear(OsrsMapData data, BlockPos center) {
        Set<BlockPos> occupied = new HashSet<>();
        int extent = 64;
        int minX = OsrsMapData.osrsX(center.getX() - extent);
        int maxX = OsrsMapData.osrsX(center.getX() + extent);
        // minY comes from the larger Z and maxY from the smaller, so these bounds assume the OSRS
        // y coordinate falls as Z rises.
        int minY = OsrsMapData.osrsY(center.getZ() + extent);
        int maxY = OsrsMapData.osrsY(center.getZ() - extent);
        // Regions are 64 tiles square, and every region overlapping the bounds is scanned; missing
        // regions are skipped.
        for (int rx = Math.floorDiv(minX, 64);
                rx <= Math.floorDiv(maxX, 64); rx++) {
            for (int ry = Math.floorDiv(minY, 64);
                    ry <= Math.floorDiv(maxY, 64); ry++) {
                OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int x = rx * 64 + location.localX();
                    int y = ry * 64 + location.localY();
                    if (x < minX || x > maxX || y < minY || y > maxY) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                    if (geometry == null) continue;
                    int rotation = location.orientation() & 3;
                    // Odd rotations swap the footprint, so a 2x3 object with rotation 1 gets sizeX
                    // 3 and sizeY 2.
                    int sizeX = Math.max(1, rotation % 2 == 0 ? profile.sizeX() : profile.sizeY());
                    int sizeY = Math.max(1, rotation % 2 == 0 ? profile.sizeY() : profile.sizeX());
                    // For a 2x2 object the origin is 3.0 blocks past minecraftX and exactly at
                    // minecraftZ, since 1.5 - 1 * 1.5 is 0.
                    double originX = OsrsMapData.minecraftX(x) + sizeX * 1.5;
                    double originZ = OsrsMapData.minecraftZ(y) + 1.5 - (sizeY - 1) * 1.5;
                    int originY = OsrsMapChunkMaterializer.objectBaseY(
                            data, location.plane(), x, y, sizeX, sizeY);
                    for (long compressed : geometry.voxels()) {
                        // Packed voxel: 12 bits x, 12 bits z, 10 bits y, each offset.
                        double localX = (compressed & 0xFFFL) - 2049;
                        double localZ = ((compressed >>> 12) & 0xFFFL) - 2049;
                        int localY = (int) ((compressed >>> 24) & 0x3FF) - 512;
                        // Each rotation step is a quarter turn about the origin: rotation 1 maps
                        // local (x, z) to (-z, x), and rotation 2 negates both.
                        double rotatedX = rotation == 0 ? localX : rotation == 1 ? -localZ
                                : rotation == 2 ? -localX : localZ;
                        double rotatedZ = rotation == 0 ? localZ : rotation == 1 ? localX
                                : rotation == 2 ? -localZ : -localX;
                        BlockPos block = BlockPos.containing(originX + rotatedX,
                                originY + localY, originZ + rotatedZ);
                        if (Math.abs(block.getX() - center.getX()) <= SEARCH_RADIUS
                                && Math.abs(block.getZ() - center.getZ()) <= SEARCH_RADIUS) {
                            occupied.add(block);
                        }
                    }
                }
            }
        }
        return occupied;
    }
}
