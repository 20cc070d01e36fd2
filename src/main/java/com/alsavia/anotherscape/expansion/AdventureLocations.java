package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Arrival floors for the adventure activities. Every finder accepts only a cell that walkable()
 * passes, and searches the 3 x 3 blocks of one OSRS tile, centre column first.
 */
final class AdventureLocations {
    /** Nearest to the expected height first, alternating up and down within 3 blocks. */
    private static final int[] HEIGHT_OFFSETS = {0, 1, -1, 2, -2, 3, -3};
    private static final VoxelShape CENTRE_COLUMN = Shapes.box(0.49, 0.0, 0.49, 0.51, 1.0, 0.51);

    private AdventureLocations() {
    }

    /**
     * A player can stand here: the block below collides at the centre of the cell, so a rail, a
     * lava bed or the gap beside a half slab is no floor, and a 0.6-wide body 1.8 tall fits in the
     * feet and head cells with no fluid in either.
     */
    static boolean walkable(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        return Shapes.joinIsNotEmpty(level.getBlockState(below).getCollisionShape(level, below), CENTRE_COLUMN, BooleanOp.AND)
                && level.getFluidState(feet).isEmpty()
                && level.getFluidState(feet.above()).isEmpty()
                && bodyClear(level, feet, 1.0)
                && bodyClear(level, feet.above(), 0.8);
    }

    /**
     * The terrain floor of a tile: a walkable cell within 3 blocks of the reconstructed surface of
     * its column. Columns without a reconstructed surface are skipped, so a tile the map does not
     * build gives empty.
     */
    static Optional<BlockPos> findFloor(ServerLevel level, int osrsX, int osrsY, int plane) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        for (int[] column : columns(osrsX, osrsY)) {
            int surface = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(data, plane, column[0], column[1]);
            if (surface == Integer.MIN_VALUE) continue;
            for (int offset : HEIGHT_OFFSETS) {
                BlockPos feet = new BlockPos(column[0], surface + 1 + offset, column[1]);
                if (walkable(level, feet)) return Optional.of(feet);
            }
        }
        return Optional.empty();
    }

    /**
     * The floor of a tile whose ground is an object model rather than terrain. The tile's chunks
     * are materialized first, then every height of each column is read, and the walkable cell
     * nearest the map's surface height for the tile wins.
     */
    static Optional<BlockPos> modelFloor(ServerLevel level, int osrsX, int osrsY, int plane) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int[][] columns = columns(osrsX, osrsY);
        Arrays.stream(columns).map(column -> new ChunkPos(new BlockPos(column[0], 0, column[1]))).distinct()
                .forEach(chunk -> OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk));
        int expected = data.surfaceY(plane, osrsX, osrsY) + 1;
        BlockPos best = null;
        for (int[] column : columns) {
            for (int y = level.getMinBuildHeight() + 1; y < level.getMaxBuildHeight() - 1; y++) {
                BlockPos feet = new BlockPos(column[0], y, column[1]);
                // A later column replaces the best only when strictly nearer, so ties keep the
                // centre column.
                if ((best == null || Math.abs(y - expected) < Math.abs(best.getY() - expected)) && walkable(level, feet)) {
                    best = feet;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean bodyClear(ServerLevel level, BlockPos cell, double height) {
        return !Shapes.joinIsNotEmpty(level.getBlockState(cell).getCollisionShape(level, cell),
                Shapes.box(0.2, 0.0, 0.2, 0.8, height, 0.8), BooleanOp.AND);
    }

    /** The tile's nine block columns as {x, z}, the centre first. */
    private static int[][] columns(int osrsX, int osrsY) {
        int centreX = OsrsMapData.minecraftCenterX(osrsX);
        int centreZ = OsrsMapData.minecraftCenterZ(osrsY);
        int[][] columns = new int[9][];
        columns[0] = new int[] {centreX, centreZ};
        int next = 1;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) columns[next++] = new int[] {centreX + dx, centreZ + dz};
            }
        }
        return columns;
    }
}
