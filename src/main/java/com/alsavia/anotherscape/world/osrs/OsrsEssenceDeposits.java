/*
 * Turns essence objects from OSRS map regions into resource blocks during chunk generation. build
 * scans every 64-tile region overlapping the chunk plus a margin and asks targets for the cells of
 * each essence object it finds. It writes a resource block of the object's kind into each cell
 * that lies in this chunk and holds only air, light or plain map collision. targets rebuilds an
 * object's cells from its voxel geometry and keeps only those with a standing spot beside them.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Places essence resource blocks for OSRS essence objects around a generating
 * chunk. Only object cells with a standable approach become deposits.
 */
public final class OsrsEssenceDeposits {
    /**
     * Extra OSRS tiles scanned on each side, so objects anchored outside the chunk whose cells
     * reach into it are still found.
     */
    private static final int SCAN_MARGIN_TILES = 8;

    private OsrsEssenceDeposits() {
    }

    public static boolean isEssenceObject(int objectId) {
        return switch (objectId) {
            case 8_981, 10_796, 15_410, 16_687, 34_773 -> true;
            default -> false;
        };
    }

    static boolean build(ChunkAccess chunk, OsrsMapData data) {
        int minX = OsrsMapData.osrsX(chunk.getPos().getMinBlockX()) - SCAN_MARGIN_TILES;
        int maxX = OsrsMapData.osrsX(chunk.getPos().getMaxBlockX()) + SCAN_MARGIN_TILES;
        // The chunk's larger Minecraft Z gives the lower OSRS y bound and the smaller Z the upper
        // one, so the Z edges are taken crosswise.
        int minY = OsrsMapData.osrsY(chunk.getPos().getMaxBlockZ()) - SCAN_MARGIN_TILES;
        int maxY = OsrsMapData.osrsY(chunk.getPos().getMinBlockZ()) + SCAN_MARGIN_TILES;
        boolean changed = false;
        // floorDiv keeps region indices right for negative tile coordinates; every 64-tile region
        // touching the scan window is visited.
        for (int rx = Math.floorDiv(minX, 64); rx <= Math.floorDiv(maxX, 64); rx++) {
            for (int ry = Math.floorDiv(minY, 64); ry <= Math.floorDiv(maxY, 64); ry++) {
                OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (!isEssenceObject(location.objectId())) {
                        continue;
                    }
                    // Region index times 64 plus the local offset gives the absolute tile the
                    // object is anchored at.
                    int x = rx * 64 + location.localX();
                    int y = ry * 64 + location.localY();
                    if (x < minX || x > maxX || y < minY || y > maxY) {
                        continue;
                    }
                    for (Target target : targets(data, location, x, y)) {
                        BlockPos pos = target.position();
                        // Targets can fall in neighbouring chunks; only those inside this chunk
                        // and within build height are written.
                        if (!chunk.getPos().equals(new ChunkPos(pos))
                                || chunk.isOutsideBuildHeight(pos)) {
                            continue;
                        }
                        BlockState current = chunk.getBlockState(pos);
                        // Existing resource or depleted blocks are left as they are, so building
                        // again does not restore a depleted deposit.
                        if (current.is(ModBlocks.OSRS_RESOURCE.get())
                                || current.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get())) {
                            continue;
                        }
                        // Plain map collision may be replaced; door and moved
                        // collision cells stay in place.
                        boolean authoredCollision = current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                                && !current.getValue(OsrsMapCollisionBlock.DOOR)
                                && !current.getValue(OsrsMapCollisionBlock.MOVED);
                        // Anything other than air, light or plain collision, such as terrain,
                        // keeps its block and gets no deposit.
                        if (!authoredCollision
                                && !(current.isAir() || current.is(Blocks.LIGHT))) {
                            continue;
                        }
                        if (!current.getFluidState().isEmpty()) {
                            continue;
                        }
                        chunk.setBlockState(
                                pos,
                                ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                                        .setValue(OsrsResourceBlock.KIND, target.kind()),
                                false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Returns the deposit cells of an essence object, each with the feet
     * position a player can stand at to reach it.
     */
    static List<Target> targets(
            OsrsMapData data,
            OsrsMapData.MapLocation location,
            int anchorX,
            int anchorY) {
        if (!isEssenceObject(location.objectId())) {
            return List.of();
        }
        OsrsMapData.ObjectProfile profile = data.object(location.objectId());
        OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
        OsrsResourceKind kind = OsrsResourceKind.fromObject(location.objectId(), profile.name()).orElse(null);
        // An object with no geometry for its placement type, or no resource kind from its id and
        // name, yields no targets.
        if (geometry == null || kind == null) {
            return List.of();
        }
        // Odd orientations turn the object a quarter, so its X and Z sizes swap.
        int width = (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY();
        int depth = (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX();
        int baseY = OsrsMapChunkMaterializer.objectBaseY(
                data, location.plane(), anchorX, anchorY, width, depth);
        // Width 2 puts originX 3 blocks past the anchor's X; depth 1 puts originZ 1.5 past the
        // anchor's Z, while depth 2 gives 1.5 - 1.5 = 0.
        double originX = OsrsMapData.minecraftX(anchorX) + width * 3 / 2.0D;
        double originZ = OsrsMapData.minecraftZ(anchorY) + 1.5D
                - (depth - 1) * 3 / 2.0D;
        Set<BlockPos> cells = new HashSet<>();
        // Voxels pack X and Z in 12 bits each and Y in 10 bits, all offset.
        for (long voxel : geometry.voxels()) {
            // A raw X field of 2050 gives 2 + 0.5 - 1.5 = 1.0; the 0.5 centres the voxel in its
            // block.
            double localX = (int) (voxel & 0xFFFL) - 2_048 + 0.5D - 1.5D;
            double localZ = (int) (voxel >>> 12 & 0xFFFL) - 2_048 + 0.5D - 1.5D;
            int localY = (int) (voxel >>> 24 & 0x3FFL) - 512;
            // Orientation 1 maps local (x, z) to (-z, x), 2 negates both, and 3 maps to (z, -x).
            double x = switch (location.orientation() & 3) {
                case 1 -> -localZ;
                case 2 -> -localX;
                case 3 -> localZ;
                default -> localX;
            };
            double z = switch (location.orientation() & 3) {
                case 1 -> localX;
                case 2 -> -localZ;
                case 3 -> -localX;
                default -> localZ;
            };
            // The set merges voxels that land in the same block.
            cells.add(BlockPos.containing(originX + x, baseY + localY, originZ + z));
        }

        List<Target> result = new ArrayList<>();
        for (BlockPos cell : cells) {
            int floor = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                    data, location.plane(), cell.getX(), cell.getZ());
            // A cell needs known ground under it and must sit 1 to 4 blocks above it; MIN_VALUE
            // marks no surface.
            if (floor == Integer.MIN_VALUE
                    || cell.getY() <= floor || cell.getY() > floor + 4) {
                continue;
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = cell.relative(side);
                int neighborFloor = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                        data, location.plane(), neighbor.getX(), neighbor.getZ());
                if (neighborFloor == Integer.MIN_VALUE) {
                    continue;
                }
                BlockPos feet = new BlockPos(
                        neighbor.getX(), neighborFloor + 1, neighbor.getZ());
                // The cell must be level with the feet or up to two blocks above them, and the
                // feet and head blocks must not be part of the object itself.
                if (cell.getY() < feet.getY() || cell.getY() > feet.getY() + 2
                        || cells.contains(feet) || cells.contains(feet.above())) {
                    continue;
                }
                // First neighbour with free feet and head space is the approach.
                result.add(new Target(cell, kind, feet));
                break;
            }
        }
        // Order follows the hash set, not position; the copy is unmodifiable.
        return List.copyOf(result);
    }

    record Target(BlockPos position, OsrsResourceKind kind, BlockPos approach) {
    }
}
