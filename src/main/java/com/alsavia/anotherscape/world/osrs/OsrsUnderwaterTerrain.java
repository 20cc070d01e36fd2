/*
 * Carves the seabed under surface water in one chunk. build first checks that some block column in
 * the chunk is surface water, then creates a Basin that collects bank tiles within COAST_RADIUS
 * tiles of the chunk. It asks the Basin for a Column per block column and fills stone, floor,
 * water and bedrock from FOUNDATION_Y up to the water surface. Depth follows distance to the
 * nearest bank and is capped by noise fields, which also pick the floor block and kelp groves.
 * Columns beside ground-less or off-map tiles are sealed with bedrock and collision blocks, while
 * other columns may get seagrass or kelp through decorate.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Shapes the seabed, water fill and plant cover beneath continuous surface water.
 * Depth grows with distance from the nearest bank and is varied by value noise.
 */
final class OsrsUnderwaterTerrain {
    static final int MAX_DEPTH = 36;
    static final int FOUNDATION_Y = 12;
    /**
     * Tiles scanned on each side of the chunk for banks; multiplied by 3 it also caps the coast
     * distance at 60 blocks.
     */
    private static final int COAST_RADIUS = 20;
    /**
     * Width in blocks of the square each bank covers in the coast distance test.
     */
    private static final int SCALE = 3;
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private OsrsUnderwaterTerrain() {}

    /**
     * Only plane 0 can be surface water; tiles off the surface map or inside the raid source
     * template area count as dry.
     */
    static boolean isSurfaceWater(OsrsMapData data, int plane, int x, int y) {
        return plane == 0 && data.isSurfaceMapCoordinate(x, y)
                && !CoxRaidLayout.isSourceTemplateCoordinate(x, y) && data.isContinuousWater(0, x, y);
    }

    static final class Basin {
        private final OsrsMapData data;
        private final List<Bank> banks = new ArrayList<>();
        private final Map<Long, Integer> surfaces = new HashMap<>();

        /**
         * Adds a Bank for each tile in the chunk's tile range, widened by COAST_RADIUS, that is
         * either not surface water or is water with a scene object within one tile on any of
         * planes 0 to 3, so water beside objects also acts as coast.
         */
        Basin(OsrsMapData data, ChunkPos chunk) {
            this.data = data;
            int minX = OsrsMapData.osrsX(chunk.getMinBlockX()) - COAST_RADIUS;
            int maxX = OsrsMapData.osrsX(chunk.getMaxBlockX()) + COAST_RADIUS;
            // OSRS y runs opposite to Minecraft z, so the chunk's largest z gives the smallest
            // tile y.
            int minY = OsrsMapData.osrsY(chunk.getMaxBlockZ()) - COAST_RADIUS;
            int maxY = OsrsMapData.osrsY(chunk.getMinBlockZ()) + COAST_RADIUS;
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    boolean structure = false;
                    if (isSurfaceWater(data, 0, x, y)) {
                        for (int plane = 0; plane < 4 && !structure; plane++) {
                            structure = data.hasSceneObjectNear(plane, x, y, 1);
                        }
                        if (!structure) continue;
                    }
                    banks.add(new Bank(OsrsMapData.minecraftX(x), OsrsMapData.minecraftZ(y)));
                }
            }
        }

        /**
         * Returns null for columns that are not surface water; otherwise derives the surface, bed,
         * edge flags, grove flag and floor block for one block column.
         */
        Column column(int x, int z) {
            int tileX = OsrsMapData.osrsX(x);
            int tileY = OsrsMapData.osrsY(z);
            if (!isSurfaceWater(data, 0, tileX, tileY)) return null;
            // Tile x fills the high 32 bits and tile y, masked against sign extension, the low 32,
            // giving one distinct key per tile for the surface cache.
            long key = ((long) tileX << 32) ^ (tileY & 0xFFFFFFFFL);
            int surface = surfaces.computeIfAbsent(key,
                    ignored -> OsrsMapChunkMaterializer.waterSurfaceY(data, 0, tileX, tileY));
            // Starts at (COAST_RADIUS * 3)^2 = 3600, so with no bank in range the coast distance
            // is 60 blocks.
            double distanceSquared = COAST_RADIUS * COAST_RADIUS * 9.0;
            for (Bank bank : banks) {
                // Distance from the block centre to the span [bank.x, bank.x + SCALE], zero inside
                // it; for example, bank.x = 10 and x = 15 give dx = 15.5 - 13 = 2.5.
                double dx = Math.max(0.0, Math.max(bank.x - (x + 0.5), x + 0.5 - bank.x - SCALE));
                double dz = Math.max(0.0, Math.max(bank.z - (z + 0.5), z + 0.5 - bank.z - SCALE));
                distanceSquared = Math.min(distanceSquared, dx * dx + dz * dz);
            }
            double coastDistance = Math.sqrt(distanceSquared);

            // Four value-noise fields in [-1, 1] with their own cell sizes and salts; channel is 1
            // only where its noise is zero and drops to 0 once |noise| reaches 0.2, giving narrow
            // bands, while reef keeps only positive noise.
            double province = noise(x, z, 96, 0x5741);
            double dunes = noise(x, z, 18, 0x4455);
            double channel = Math.max(0.0, 1.0 - Math.abs(noise(x, z, 72, 0x5452)) * 5.0);
            double reef = Math.max(0.0, noise(x, z, 28, 0x5246));
            // Depth is the smaller of a coastal slope and a noise cap: coastDistance 10 gives 1 +
            // 8.5 * 0.65 = 6.525, which rounds to 7 unless the cap is lower. The cap spans 7 to
            // 37, and the clamp keeps depth within 1..36.
            int depth = (int) Math.round(Math.min(
                1.0 + Math.max(0.0, coastDistance - 1.5) * 0.65,
                21.0 + province * 5.0 + dunes * 2.0 + channel * 9.0
                        - reef * 7.0));
            depth = Math.max(1, Math.min(MAX_DEPTH, depth));

            boolean perimeter = false;
            boolean voidEdge = false;
            // Checks the four neighbouring blocks, which may share this tile. Any dry neighbour
            // marks the column as perimeter, and a dry neighbour that is off the surface map, has
            // no tile or has no ground marks a void edge.
            for (int[] step : STEPS) {
                int neighborX = OsrsMapData.osrsX(x + step[0]);
                int neighborY = OsrsMapData.osrsY(z + step[1]);
                if (!isSurfaceWater(data, 0, neighborX, neighborY)) {
                    perimeter = true;
                    OsrsMapData.Tile neighbor = data.tileAt(0, neighborX, neighborY).orElse(null);
                    voidEdge |= !data.isSurfaceMapCoordinate(neighborX, neighborY) || neighbor == null
                            || !data.hasGround(neighbor);
                }
            }

            // Sand goes within 8 blocks of a bank or where province is low; otherwise reef beats
            // channel, and gravel is the fallback.
            BlockState floor = coastDistance < 8.0 || province < -0.25
                    ? Blocks.SAND.defaultBlockState()
                    : reef > 0.22 ? Blocks.ANDESITE.defaultBlockState()
                    : channel > 0.55 ? Blocks.TUFF.defaultBlockState()
                    : Blocks.GRAVEL.defaultBlockState();
            return new Column(surface, surface - depth, perimeter, voidEdge,
                    province > 0.05, floor);
        }
    }

    /**
     * Vertical profile of one block column; bedY is surfaceY minus a depth of at least 1, so the
     * bed always lies below the surface.
     */
    record Column(int surfaceY, int bedY, boolean perimeter, boolean voidEdge,
                  boolean kelpGrove, BlockState floor) {}

    private record Bank(int x, int z) {}

    /** Returns true when any block in the chunk was changed. */
    static boolean build(ChunkAccess chunk, OsrsMapData data, boolean migrate) {
        ChunkPos pos = chunk.getPos();
        boolean water = false;
        // Finds whether any block column in the chunk is surface water, so dry chunks skip the
        // Basin scan entirely.
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX() && !water; x++) {
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ() && !water; z++) {
                water = isSurfaceWater(data, 0, OsrsMapData.osrsX(x), OsrsMapData.osrsY(z));
            }
        }
        if (!water) return false;

        Basin basin = new Basin(data, pos);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                Column column = basin.column(x, z);
                if (column == null) continue;

                // legacyBed is one block below the surface on water-bank tiles and three below
                // elsewhere, but never below OsrsWaterline.bedY(false); with migrate set, plain
                // collision blocks at that height are overwritten.
                int legacyBed = Math.max(OsrsWaterline.bedY(false),
                    column.surfaceY - (data.isWaterBank(0, OsrsMapData.osrsX(x), OsrsMapData.osrsY(z)) ? 1 : 3));
                for (int y = FOUNDATION_Y; y <= column.surfaceY; y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    boolean legacyFloor = migrate && y == legacyBed && y > column.bedY
                            && isPlainCollision(current);
                    BlockState target;
                    if (y <= column.bedY) {
                        // Below the bed, bedrock goes at FOUNDATION_Y and under perimeter beds,
                        // the floor block at bedY, sandstone in the two layers beneath, and stone
                        // deeper.
                        target = y == FOUNDATION_Y || (column.perimeter && y < column.bedY)
                                ? Blocks.BEDROCK.defaultBlockState()
                                : y == column.bedY ? column.floor
                                : y >= column.bedY - 2 ? Blocks.SANDSTONE.defaultBlockState()
                                : Blocks.STONE.defaultBlockState();
                        // Existing solid blocks below the bed are kept, except a plain collision
                        // block at legacyBed during migration.
                        if (!current.isAir() && !current.is(Blocks.WATER)
                                && !(migrate && y == legacyBed && isPlainCollision(current))) continue;
                    } else {
                        // Above the bed, solid blocks stay, but collision blocks are waterlogged;
                        // air and a migrated plain collision block at legacyBed become water.
                        if (!current.isAir() && !legacyFloor) {
                            if (!current.is(ModBlocks.OSRS_MAP_COLLISION.get())) continue;
                            target = current.setValue(OsrsMapCollisionBlock.WATERLOGGED, true);
                        } else target = Blocks.WATER.defaultBlockState();
                    }
                    changed |= set(chunk, cursor, current, target);
                }
                // At a void edge, air, water and collision blocks from the bed up to the surface
                // become bedrock, topped by four collision blocks, so the water never touches
                // missing ground; such columns get no plants.
                if (column.voidEdge) {
                    for (int y = column.bedY + 1; y <= column.surfaceY + 4; y++) {
                        cursor.set(x, y, z);
                        BlockState current = chunk.getBlockState(cursor);
                        if (current.isAir() || current.is(Blocks.WATER)
                                || current.is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                            BlockState seal = y <= column.surfaceY ? Blocks.BEDROCK.defaultBlockState()
                                    : ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState();
                            changed |= set(chunk, cursor, current, seal);
                        }
                    }
                } else {
                    changed |= decorate(chunk, cursor, x, z, column);
                }
            }
        }
        return changed;
    }

    /**
     * Matches collision blocks whose BOUNDS is 333 and that are neither doors nor moved.
     */
    private static boolean isPlainCollision(BlockState state) {
        return state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                && state.getValue(OsrsMapCollisionBlock.BOUNDS) == 333
                && !state.getValue(OsrsMapCollisionBlock.DOOR)
                && !state.getValue(OsrsMapCollisionBlock.MOVED);
    }

    private static boolean decorate(ChunkAccess chunk, BlockPos.MutableBlockPos cursor,
                                    int x, int z, Column column) {
        int depth = column.surfaceY - column.bedY;
        int roll = Math.floorMod(hash(x, z, 0x4B45), 100);
        // Plants need a depth of at least 4 and a non-perimeter column; the roll in 0..99 admits
        // about 18 in 100 grove columns and 6 in 100 others.
        if (depth < 4 || column.perimeter || roll >= (column.kelpGrove ? 18 : 6)) return false;
        cursor.set(x, column.bedY, z);
        BlockState floor = chunk.getBlockState(cursor);
        // Only the four generated floor blocks take plants, so a bed block left solid from earlier
        // content is skipped.
        if (!floor.is(Blocks.SAND) && !floor.is(Blocks.GRAVEL)
                && !floor.is(Blocks.ANDESITE) && !floor.is(Blocks.TUFF)) return false;

        // Grove kelp is 3..11 tall from a second hash, capped at depth - 3 so its tip stays at
        // least three blocks below the surface; depth 8 caps it at 5. Other columns get one
        // seagrass block.
        int height = column.kelpGrove && depth >= 8
                ? Math.min(depth - 3, 3 + Math.floorMod(hash(x, z, 0x4849), 9)) : 1;
        // Every target cell must already be water before anything is placed, so a blocked column
        // never gets a partial plant.
        for (int i = 1; i <= height; i++) {
            cursor.set(x, column.bedY + i, z);
            if (!chunk.getBlockState(cursor).is(Blocks.WATER)) return false;
        }
        for (int i = 1; i <= height; i++) {
            cursor.set(x, column.bedY + i, z);
            BlockState plant = height == 1 ? Blocks.SEAGRASS.defaultBlockState()
                    : i == height ? Blocks.KELP.defaultBlockState().setValue(
                    KelpBlock.AGE, 25)
                    : Blocks.KELP_PLANT.defaultBlockState();
            chunk.setBlockState(cursor, plant, false);
        }
        return true;
    }

    /**
     * Writes only when the state differs, so an already built column leaves the changed flag
     * false.
     */
    private static boolean set(ChunkAccess chunk, BlockPos pos, BlockState current,
                               BlockState target) {
        if (current.equals(target)) return false;
        chunk.setBlockState(pos, target, false);
        return true;
    }

    /**
     * Value noise with a lattice cell of scale blocks; floorDiv and floorMod keep negative
     * coordinates continuous (x = -1 with scale 18 gives cell -1 and fraction 17/18). The
     * fractions are smoothstepped, then the four corner samples are blended bilinearly.
     */
    private static double noise(int x, int z, int scale, int salt) {
        int gx = Math.floorDiv(x, scale);
        int gz = Math.floorDiv(z, scale);
        double fx = (double) Math.floorMod(x, scale) / scale;
        double fz = (double) Math.floorMod(z, scale) / scale;
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double a = sample(gx, gz, salt);
        double b = sample(gx + 1, gz, salt);
        double c = sample(gx, gz + 1, salt);
        double d = sample(gx + 1, gz + 1, salt);
        return (a + (b - a) * fx) * (1.0 - fz) + (c + (d - c) * fx) * fz;
    }

    private static double sample(int x, int z, int salt) {
        // Maps the low 16 bits of the hash onto [-1, 1]: 0 gives -1 and 65535 gives 1.
        return ((hash(x, z, salt) & 0xFFFF) / 32767.5) - 1.0;
    }

    private static int hash(int x, int z, int salt) {
        // Mixes coordinates and salt with multiply and xor-shift steps; distinct salts keep the
        // noise fields and plant rolls independent.
        int value = x * 0x1F1F1F1F ^ z * 0x45D9F3B ^ salt;
        value = (value ^ (value >>> 16)) * 0x45D9F3B;
        return value ^ (value >>> 16);
    }
}
