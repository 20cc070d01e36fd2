/*
 * Encloses underground OSRS map areas within one chunk. Each map tile the chunk covers that is not
 * surface, not a raid template source and within two tiles of playable ground gets air cells
 * filled with a backing block, and bright light blocks just above its cave floors are cleared.
 * Blocks are set in the chunk with the flag off, lighting is rechecked only through relight, and
 * build reports whether anything changed.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

final class OsrsCaveEnclosure {
    /**
     * Roof and bottom layer heights; they are 82 apart, which the fill loop uses as its step.
     */
    static final int ROOF_Y = 49;
    static final int BOTTOM_Y = -33;

    private OsrsCaveEnclosure() {
    }

    /**
     * Fills empty cells around underground playable tiles with the cave backing block and removes
     * full-strength light blocks just above cave floors. Tiles outside the playable field are filled
     * over the full height; tiles inside it only get the bottom and roof layers.
     */
    static boolean build(ChunkAccess chunk, OsrsMapData data) {
        ChunkPos pos = chunk.getPos();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState backing = ModBlocks.OSRS_CAVE_BACKING.get().defaultBlockState();
        boolean changed = false;
        // Map y runs opposite to Minecraft z, so the y loop starts from the tile at the chunk's
        // largest z.
        for (int tx = OsrsMapData.osrsX(pos.getMinBlockX());
                tx <= OsrsMapData.osrsX(pos.getMaxBlockX()); tx++) {
            for (int ty = OsrsMapData.osrsY(pos.getMaxBlockZ());
                    ty <= OsrsMapData.osrsY(pos.getMinBlockZ()); ty++) {
                if (data.isSurfaceMapCoordinate(tx, ty)
                        || CoxRaidLayout.isSourceTemplateCoordinate(tx, ty)
                        || !data.hasPlayableMapTileNear(tx, ty, 2)) {
                    continue;
                }
                // True for tiles exactly two tiles from playable ground, the ring that is filled
                // solid.
                boolean outsideField = !data.hasPlayableMapTileNear(tx, ty, 1);
                // Each tile covers three blocks per axis, clipped here to this chunk.
                int x0 = Math.max(pos.getMinBlockX(), OsrsMapData.minecraftX(tx));
                int x1 = Math.min(pos.getMaxBlockX(), OsrsMapData.minecraftX(tx) + 2);
                int z0 = Math.max(pos.getMinBlockZ(), OsrsMapData.minecraftZ(ty));
                int z1 = Math.min(pos.getMaxBlockZ(), OsrsMapData.minecraftZ(ty) + 2);
                for (int x = x0; x <= x1; x++) {
                    for (int z = z0; z <= z1; z++) {
                        // A step of 82 visits only BOTTOM_Y and ROOF_Y, while a step of 1 fills
                        // the whole column between them.
                        for (int y = BOTTOM_Y; y <= ROOF_Y; y += outsideField ? 1 : 82) {
                            // Heights outside the chunk's build range are skipped.
                            if (y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) {
                                continue;
                            }
                            cursor.set(x, y, z);
                            BlockState current = chunk.getBlockState(cursor);
                            // Only air is replaced, so any existing block is kept.
                            if (current.isAir()) {
                                chunk.setBlockState(cursor, backing, false);
                                relight(chunk, cursor);
                                changed = true;
                            }
                        }
                        // Clear level-15 light blocks placed just above each cave floor, sampled every
                        // fourth block on both axes.
                        if (Math.floorMod(x, 4) != 1 || Math.floorMod(z, 4) != 1) {
                            continue;
                        }
                        // Each of the four planes may have its own floor in this column, and each
                        // is checked one to three blocks above its floor.
                        for (int plane = 0; plane < 4; plane++) {
                            OsrsMapData.Tile tile = data.tileAt(plane, tx, ty).orElse(null);
                            if (tile == null || !data.hasGround(tile)) {
                                continue;
                            }
                            int floor = OsrsMapChunkMaterializer.terrainSurfaceYAtBlock(
                                    data, plane, x, z, tile);
                            for (int offset = 1; offset <= 3; offset++) {
                                cursor.set(x, floor + offset, z);
                                BlockState current = chunk.getBlockState(cursor);
                                if (current.is(Blocks.LIGHT)
                                        && current.getValue(LightBlock.LEVEL) == 15
                                        && !current.getValue(LightBlock.WATERLOGGED)) {
                                    chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                                    relight(chunk, cursor);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Light is rechecked only when the chunk is a LevelChunk; for other chunk kinds nothing is
     * done.
     */
    private static void relight(ChunkAccess chunk, BlockPos pos) {
        if (chunk instanceof LevelChunk loaded) {
            loaded.getLevel().getLightEngine().checkBlock(pos);
        }
    }
}
