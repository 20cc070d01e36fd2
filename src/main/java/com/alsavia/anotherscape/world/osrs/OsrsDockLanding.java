/*
 * Picks where a player steps off a boat at a buoy in the OSRS dimension. find gathers candidate
 * floor blocks from the voxel geometry of map objects that the maritime classifier marks as solid
 * deck, within 96 blocks horizontally of the buoy. findSafeFloor then tests each candidate with
 * the vanilla dismount search plus loaded-chunk, height, liquid and collision checks, and returns
 * the passing spot nearest the buoy. find returns null when there is no landing, including when
 * the player is outside the OSRS dimension.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds a dry, clear, supported dock surface near a sailing buoy. */
public final class OsrsDockLanding {
    /**
     * Horizontal search radius in blocks around the buoy; findSafeFloor repeats the same 96 as a
     * literal.
     */
    private static final int RADIUS = 96;

    private OsrsDockLanding() {
    }

    @Nullable public static Vec3 find(ServerPlayer player, BlockPos buoy) {
        if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return null;
        ServerLevel level = player.serverLevel();
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        return findSafeFloor(player, buoy, deckFloors(data, buoy, RADIUS));
    }

    static Set<BlockPos> deckFloors(OsrsMapData data, BlockPos center, int radius) {
        Set<BlockPos> floors = new HashSet<>();
        // Regions are scanned 48 blocks beyond the radius, so objects whose origin lies outside
        // the radius can still contribute voxels that fall inside it.
        int margin = radius + 48;
        int minX = Math.floorDiv(OsrsMapData.osrsX(center.getX() - margin), 64);
        int maxX = Math.floorDiv(OsrsMapData.osrsX(center.getX() + margin), 64);
        int minY = Math.floorDiv(OsrsMapData.osrsY(center.getZ() + margin), 64);
        int maxY = Math.floorDiv(OsrsMapData.osrsY(center.getZ() - margin), 64);

        for (int rx = minX; rx <= maxX; rx++)
            for (int ry = minY; ry <= maxY; ry++) {
                OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())) continue;
                    OsrsMapData.ObjectProfile object = data.object(location.objectId());
                    if (!MaritimeStructureClassifier.requiresSolidDeckCollision(
                            object.id(), object.name(), object.modelIds())) continue;
                    OsrsMapData.ObjectGeometry geometry = object.geometryFor(location.type());
                    if (geometry == null) continue;
                    int absoluteX = rx * 64 + location.localX();
                    int absoluteY = ry * 64 + location.localY();
                    // Quarter-turned (odd) orientations swap the footprint axes. Sizes are clamped
                    // to at least 1.
                    int xSize = Math.max(1, (location.orientation() & 1) == 0 ? object.sizeX() : object.sizeY());
                    int ySize = Math.max(1, (location.orientation() & 1) == 0 ? object.sizeY() : object.sizeX());
                    // This is the same footprint-centred origin rule as the distant scene, but at
                    // block scale: 1.5 blocks per tile instead of 3 half-blocks.
                    double originX = OsrsMapData.minecraftX(absoluteX) + xSize * 1.5D;
                    double originZ = OsrsMapData.minecraftZ(absoluteY) + 1.5D - (ySize - 1) * 1.5D;
                    // Rejects objects by their origin before walking every voxel.
                    if (Math.abs(originX - center.getX()) > margin || Math.abs(originZ - center.getZ()) > margin) continue;
                    int baseY = OsrsMapChunkMaterializer.objectBaseY(data, location.plane(), absoluteX, absoluteY, xSize, ySize);
                    for (long voxel : geometry.voxels()) {
                        // Each voxel long packs 12 bits of X and 12 bits of Z, each biased by
                        // 2048, and 10 bits of Y biased by 512. X and Z are then shifted by a
                        // further 1.0, so a raw X of 2050 gives lx = 1.0.
                        double lx = (int) (voxel & 0xFFFL) - 2048 - 1.0D;
                        double lz = (int) ((voxel >>> 12) & 0xFFFL) - 2048 - 1.0D;
                        int y = baseY + (int) ((voxel >>> 24) & 0x3FFL) - 512;
                        // Quarter-turn rotation by orientation: 1 maps (lx, lz) to (-lz, lx), 2
                        // maps it to (-lx, -lz), and 3 maps it to (lz, -lx).
                        double rotatedX = switch (location.orientation() & 3) {
                            case 1 -> -lz; case 2 -> -lx; case 3 -> lz; default -> lx;
                        };
                        double rotatedZ = switch (location.orientation() & 3) {
                            case 1 -> lx; case 2 -> -lz; case 3 -> -lx; default -> lz;
                        };
                        BlockPos floor = BlockPos.containing(originX + rotatedX, y, originZ + rotatedZ);
                        // horizontalDistance is squared, so it is compared against the radius
                        // squared; the set drops duplicate floor blocks.
                        if (horizontalDistance(floor.getCenter(), center.getCenter()) <= radius * radius) floors.add(floor);
                    }
                }
            }
        return floors;
    }

    @Nullable static Vec3 findSafeFloor(ServerPlayer player, BlockPos buoy, Iterable<BlockPos> floors) {
        ServerLevel level = player.serverLevel();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos floor : floors) {
            // Skips a floor unless the chunks under it and one block diagonally to either side are
            // loaded.
            if (!level.hasChunkAt(floor) || !level.hasChunkAt(floor.offset(1, 0, 1))
                    || !level.hasChunkAt(floor.offset(-1, 0, -1))) continue;
            // The search starts one block above the floor. The true flag makes the helper reject
            // dangerous supports, which the magma game test relies on.
            Vec3 candidate = DismountHelper.findSafeDismountLocation(EntityType.PLAYER, level, floor.above(), true);
            // Landings more than 11 blocks above or below the buoy are ignored.
            if (candidate == null || Math.abs(candidate.y - buoy.getY()) > 11.0D) continue;
            // Shrinking the player box by 0.001 keeps it from counting blocks it only touches.
            AABB box = EntityType.PLAYER.getDimensions().makeBoundingBox(candidate).deflate(1.0E-3D);
            if (level.containsAnyLiquid(box) || !level.noCollision(player, box)) continue;
            double distance = candidate.distanceToSqr(buoy.getCenter());
            // Keeps the closest candidate by full 3D squared distance, but only among those within
            // 96 blocks horizontally.
            if (horizontalDistance(candidate, buoy.getCenter()) <= 96.0D * 96.0D && distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Squared XZ distance; Y is ignored.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double x = a.x - b.x;
        double z = a.z - b.z;
        return x * x + z * z;
    }
}
