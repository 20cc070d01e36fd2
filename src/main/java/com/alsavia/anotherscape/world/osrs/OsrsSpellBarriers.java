/*
 * Decides whether a block counts as an openwork barrier: vanilla fences, fence gates and iron bars
 * count directly, as does an OSRS map collision block that belongs to an object isOpenwork
 * accepts. For collision blocks, isBarrier scans the asset block entities of the surrounding 3×3
 * chunks. It unpacks each openwork object's voxels, rotates them by the object's orientation, and
 * looks for one that lands on the queried cell with the same collision bounds.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Recognises openwork barriers such as fences, gates, bars and railings. */
public final class OsrsSpellBarriers {
    static final int WIZARDS_TOWER_DEMON_RAILING = 24097;

    private OsrsSpellBarriers() {}

    /** Whether the block at pos is a fence, bars, or the collision cell of an
     *  openwork map object. */
    public static boolean isBarrier(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(BlockTags.FENCES) || state.is(BlockTags.FENCE_GATES)
                || state.is(Blocks.IRON_BARS)) return true;
        // Collision blocks flagged MOVED are never barriers, and any other block type is not one
        // either.
        if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                || state.getValue(OsrsMapCollisionBlock.MOVED)) return false;
        // Look for an openwork object in the surrounding chunks whose rotated
        // voxel lands on this cell with matching collision bounds.
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        for (int chunkX = (pos.getX() >> 4) - 1;
                chunkX <= (pos.getX() >> 4) + 1; chunkX++)
            for (int chunkZ = (pos.getZ() >> 4) - 1;
                    chunkZ <= (pos.getZ() >> 4) + 1; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) continue;
                // Each chunk's asset block entity sits at its minimum x and z corner, one block
                // above the build floor.
                BlockPos anchor = new BlockPos(chunkX << 4,
                        level.getMinBuildHeight() + 1, chunkZ << 4);
                if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity
                        assets)) continue;
                for (OsrsMapAssetBlockEntity.Instance item : assets.instances()) {
                    OsrsMapData.ObjectProfile profile = data.object(item.objectId());
                    if (!isOpenwork(profile.id(), profile.name())) continue;
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(item.type());
                    if (geometry == null) continue;
                    // Instance coordinates are in half blocks: an x2 of 5 puts the origin 2.5
                    // blocks past the anchor, while y is rounded down, so a y2 of 5 gives 2.
                    double originX = anchor.getX() + item.x2() / 2D;
                    int originY = anchor.getY() + Math.floorDiv(item.y2(), 2);
                    double originZ = anchor.getZ() + item.z2() / 2D;
                    int orientation = item.orientation() & 3;
                    for (int index = 0; index < geometry.voxels().length; index++) {
                        long voxel = geometry.voxels()[index];
                        // Voxel layout: x in bits 0-11 and z in bits 12-23, both offset by 0x800,
                        // and y in bits 24-33 offset by 0x200. x and z are then shifted by -1
                        // overall, so a stored 0x801 becomes 0.0.
                        int y = (int) ((voxel >>> 24) & 0x3FF) - 0x200;
                        if (originY + y != pos.getY()) continue;
                        double x = (int) (voxel & 0xFFF) - 0x800 + .5D - 1.5D;
                        double z = (int) ((voxel >>> 12) & 0xFFF) - 0x800 + .5D - 1.5D;
                        // Quarter-turn rotation about the origin: orientation 1 maps (x, z) to
                        // (-z, x), 2 maps it to (-x, -z) and 3 maps it to (z, -x).
                        double rotatedX = switch (orientation) {
                            case 0 -> x;
                            case 1 -> -z;
                            case 2 -> -x;
                            default -> z;
                        };
                        double rotatedZ = switch (orientation) {
                            case 0 -> z;
                            case 1 -> x;
                            case 2 -> -z;
                            default -> -x;
                        };
                        if ((int) Math.floor(originX + rotatedX) != pos.getX()
                                || (int) Math.floor(originZ + rotatedZ) != pos.getZ()) continue;
                        // Bounds are indexed like voxels, and a voxel beyond the bounds array uses
                        // the fixed default 333. The value is rotated before it is compared with
                        // the block's BOUNDS state.
                        int bounds = index < geometry.collisionBounds().length
                                ? geometry.collisionBounds()[index] : 333;
                        if (state.getValue(OsrsMapCollisionBlock.BOUNDS)
                                == OsrsMapChunkMaterializer.rotateCollisionBounds(bounds, orientation))
                            return true;
                    }
                }
            }
        return false;
    }

    /** Whether an object is openwork, judged by its id or name. */
    static boolean isOpenwork(int objectId, String name) {
        if (objectId == WIZARDS_TOWER_DEMON_RAILING) return true;
        // A null name matches no name rule, so only the id check can make it openwork.
        String normalized = name == null ? "" : name.trim()
                .toLowerCase(Locale.ROOT);
        // Exact names plus suffix matches: "Wooden fence" normalises to "wooden fence" and matches
        // the " fence" suffix, while "fencepost" matches nothing.
        return normalized.equals("gate")
                || normalized.equals("large gate")
                || normalized.equals("metal gate")
                || normalized.equals("wooden gate")
                || normalized.equals("iron gate")
                || normalized.equals("prison gate")
                || normalized.equals("cage")
                || normalized.equals("cage door")
                || normalized.equals("bars")
                || normalized.equals("iron bars")
                || normalized.equals("grating")
                || normalized.equals("portcullis")
                || normalized.equals("fence")
                || normalized.endsWith(" fence")
                || normalized.equals("railing")
                || normalized.endsWith(" railing")
                || normalized.equals("railings")
                || normalized.endsWith(" railings");
    }
}
