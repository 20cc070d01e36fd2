/*
 * Rebuilds a fixed patch of redwood trees and their plank walkways inside generated chunks. nodes
 * reads bark objects from map region (24, 54), turns each object's packed voxels into rotated
 * block cells, and caches the resulting Node list per OsrsMapData instance. build uses those nodes
 * to plan bark blocks, clears older redwood resource blocks at each node's base, and adds
 * walkways, ladders and log columns. It then writes only the planned blocks that lie in the chunk
 * being built. nodeAt looks up which node covers a given block.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.RedwoodBarkBlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class WoodcuttingGuildRedwoods {
    /**
     * Weakly keyed cache, so a node list lives only as long as its OsrsMapData; an empty list is
     * cached too when the region is missing.
     */
    private static final Map<OsrsMapData, List<Node>> NODES = new WeakHashMap<>();

    private WoodcuttingGuildRedwoods() {
    }

    /**
     * Only these two object ids count as bark; nodes skips every other object.
     */
    static boolean isBark(int objectId) {
        return objectId == 29668 || objectId == 29670;
    }

    /**
     * Tests whether the chunk overlaps the patch's block box. The x span runs from tile 1565 to 2
     * blocks past tile 1576's start. In z, tile 3496 sets the lower edge and tile 3479 plus 2 sets
     * the upper edge.
     */
    static boolean contains(ChunkPos chunk) {
        return chunk.getMaxBlockX() >= OsrsMapData.minecraftX(1565)
                && chunk.getMinBlockX() <= OsrsMapData.minecraftX(1576) + 2
                && chunk.getMaxBlockZ() >= OsrsMapData.minecraftZ(3496)
                && chunk.getMinBlockZ() <= OsrsMapData.minecraftZ(3479) + 2;
    }

    /** Reads the bark objects of the region and applies their rotations to the voxel cells. */
    static List<Node> nodes(OsrsMapData data) {
        // computeIfAbsent runs the scan once per map data; nodeAt and every build reuse the
        // immutable list afterwards.
        return NODES.computeIfAbsent(data, map -> {
            OsrsMapData.RegionData region = map.region(24, 54).orElse(null);
            if (region == null) {
                return List.of();
            }
            List<Node> nodes = new ArrayList<>();
            for (OsrsMapData.MapLocation loc : region.locations()) {
                // Only bark on planes 1 and 2 is used; plane 0 and higher planes are ignored.
                if (!isBark(loc.objectId()) || loc.plane() < 1 || loc.plane() > 2) {
                    continue;
                }
                int x = 1536 + loc.localX();
                int y = 3456 + loc.localY();
                if (x < 1568 || x > 1572 || y < 3480 || y > 3494) {
                    continue;
                }

                OsrsMapData.ObjectProfile profile = map.object(loc.objectId());
                // Only the low two bits of the orientation are kept, giving quarter turns 0 to 3.
                int r = loc.orientation() & 3;
                // Odd turns swap the footprint axes: a 2 by 3 profile at r = 1 gets width 3 and
                // depth 2.
                int width = (r & 1) == 0 ? profile.sizeX() : profile.sizeY();
                int depth = (r & 1) == 0 ? profile.sizeY() : profile.sizeX();
                double ox = OsrsMapData.minecraftX(x) + width * 1.5;
                double oz = OsrsMapData.minecraftZ(y) + 1.5 - (depth - 1) * 1.5;
                int base = OsrsMapChunkMaterializer.objectBaseY(map, loc.plane(), x, y, width, depth);
                OsrsMapData.ObjectGeometry geometry = profile.geometryFor(loc.type());
                // Objects whose profile has no geometry for this location type add no node.
                if (geometry == null) {
                    continue;
                }

                // Insertion order is kept while filling, and a voxel landing in a block already
                // used overwrites that block's bounds; Map.copyOf later drops the order.
                Map<BlockPos, Integer> cells = new LinkedHashMap<>();
                for (int i = 0; i < geometry.voxels().length; i++) {
                    long packed = geometry.voxels()[i];
                    // Each voxel packs x in bits 0 to 11 and z in bits 12 to 23, both offset by
                    // 2048, and y in bits 24 to 33, offset by 512; a low field of 2051 gives vx =
                    // 2051 - 2048 - 1 = 2.0.
                    double vx = (int) (packed & 0xFFFL) - 2048 - 1.0;
                    double vz = (int) (packed >>> 12 & 0xFFFL) - 2048 - 1.0;
                    int vy = (int) (packed >>> 24 & 0x3FFL) - 512;
                    // Plane 1 objects keep only the voxels up to the plane 2 floor.
                    if (loc.plane() == 1 && base + vy > map.surfaceY(2, x, y)) {
                        continue;
                    }
                    // Rotate the horizontal voxel offsets by the object orientation.
                    double tx = switch (r) {
                        case 1 -> -vz;
                        case 2 -> -vx;
                        case 3 -> vz;
                        default -> vx;
                    };
                    // With r = 1 a voxel at vx 2, vz 5 becomes tx -5, tz 2; r = 2 gives -2, -5 and
                    // r = 3 gives 5, -2.
                    double tz = switch (r) {
                        case 1 -> vx;
                        case 2 -> -vz;
                        case 3 -> -vx;
                        default -> vz;
                    };
                    // containing floors each coordinate, so fractional origins plus offsets snap
                    // down to whole blocks.
                    BlockPos absolute = BlockPos.containing(ox + tx, base + vy, oz + tz);
                    cells.put(absolute, OsrsMapChunkMaterializer.rotateCollisionBounds(
                            geometry.collisionBounds()[i], r));
                }
                // The key is the unrotated origin at base height, where build starts clearing old
                // resource blocks.
                nodes.add(new Node(BlockPos.containing(ox, base, oz), Map.copyOf(cells)));
            }
            return List.copyOf(nodes);
        });
    }

    /**
     * Returns the first node whose cells include this block, or null when the block's chunk is
     * outside the patch or no node covers it.
     */
    static Node nodeAt(OsrsMapData data, BlockPos cell) {
        if (!contains(new ChunkPos(cell))) {
            return null;
        }
        return nodes(data).stream().filter(node -> node.cells().containsKey(cell)).findFirst().orElse(null);
    }

    static boolean build(ChunkAccess chunk, OsrsMapData data) {
        // Returns false without touching the chunk when it lies outside the patch or the region is
        // missing.
        if (!contains(chunk.getPos()) || data.region(24, 54).isEmpty()) {
            return false;
        }
        // A later put for the same position replaces the earlier one, so walkways override bark
        // and clearing, and ladders, merged last, override everything.
        Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
        Map<BlockPos, BlockState> ladders = new LinkedHashMap<>();
        for (Node node : nodes(data)) {
            for (int dy = 0; dy <= 3; dy++) {
                BlockPos p = node.key().above(dy);
                // The four blocks from the node key upward are cleared only where they hold
                // redwood resource blocks in this chunk.
                if (owns(chunk, p) && isOldTarget(chunk.getBlockState(p))) {
                    plan.put(p, Blocks.AIR.defaultBlockState());
                }
            }
            for (Map.Entry<BlockPos, Integer> c : node.cells().entrySet()) {
                plan.put(c.getKey(), ModBlocks.REDWOOD_BARK.get().defaultBlockState()
                        .setValue(OsrsMapCollisionBlock.BOUNDS, c.getValue()));
            }
        }

        // Upper tiles with map overlay 59 become plank walkways.
        for (int south : new int[]{3479, 3489}) {
            for (int plane = 1; plane <= 2; plane++) {
                for (int x = 1567; x <= 1574; x++) {
                    for (int y = south; y <= south + 7; y++) {
                        // A missing tile counts as not having overlay 59 and is skipped.
                        boolean skip = data.tileAt(plane, x, y).map(t -> t.overlayId() != 59).orElse(true);
                        if (skip) {
                            continue;
                        }
                        int floor = data.surfaceY(plane, x, y);
                        // Each qualifying tile becomes a 3 by 3 block square at its floor height.
                        for (int dx = 0; dx < 3; dx++) {
                            for (int dz = 0; dz < 3; dz++) {
                                BlockPos p = new BlockPos(
                                        OsrsMapData.minecraftX(x) + dx, floor, OsrsMapData.minecraftZ(y) + dz);
                                walkway(plan, p);
                            }
                        }
                    }
                }
            }
            // Tile x 1566 uses inward = 1 and 1575 uses -1, so each log column and landing extends
            // toward the other side, at the row's start y plus 4.
            for (int x : new int[]{1566, 1575}) {
                int y = south + 4;
                int cx = OsrsMapData.minecraftCenterX(x);
                int cz = OsrsMapData.minecraftCenterZ(y);
                int bottom = data.surfaceY(0, x, y);
                // The ladder runs from just above the plane 0 surface to two blocks above the
                // plane 2 surface, measured at tile 1567.
                int top = data.surfaceY(2, 1567, y);
                int inward = x == 1566 ? 1 : -1;
                for (int level = bottom + 1; level <= top + 2; level++) {
                    ladders.put(new BlockPos(cx + inward, level, cz), Blocks.SPRUCE_LOG.defaultBlockState());
                    // FACING WEST is used when the log is at +X and EAST when it is at -X, so the
                    // ladder rests against its log.
                    ladders.put(new BlockPos(cx, level, cz), Blocks.LADDER.defaultBlockState()
                            .setValue(LadderBlock.FACING, inward == 1 ? Direction.WEST : Direction.EAST));
                }
                // Each plane gets a landing 6 blocks long toward the patch and 5 wide, laid at
                // that plane's floor beside the ladder.
                for (int plane = 0; plane <= 2; plane++) {
                    int floor = data.surfaceY(plane, 1567, y);
                    for (int dx = -1; dx <= 4; dx++) {
                        for (int dz = -2; dz <= 2; dz++) {
                            // Upper floors leave an opening above the ladder and its log column.
                            if (plane > 0 && dz == 0 && (dx == 0 || dx == 1)) {
                                continue;
                            }
                            walkway(plan, new BlockPos(cx + dx * inward, floor, cz + dz));
                        }
                    }
                }
            }
        }
        // Ladders and logs are merged last so landing planks and cleared air never replace them.
        plan.putAll(ladders);

        boolean changed = false;
        // changed ends true if any single write happened.
        for (Map.Entry<BlockPos, BlockState> entry : plan.entrySet()) {
            changed |= set(chunk, entry.getKey(), entry.getValue());
        }
        return changed;
    }

    /**
     * Lays one plank and clears three blocks of headroom above it.
     */
    private static void walkway(Map<BlockPos, BlockState> plan, BlockPos floor) {
        plan.put(floor, Blocks.SPRUCE_PLANKS.defaultBlockState());
        for (int dy = 1; dy <= 3; dy++) {
            plan.put(floor.above(dy), Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Writes are limited to this chunk and its build height, so each neighbouring chunk places its
     * own part when it is built.
     */
    private static boolean owns(ChunkAccess chunk, BlockPos pos) {
        return !chunk.isOutsideBuildHeight(pos) && new ChunkPos(pos).equals(chunk.getPos());
    }

    /**
     * Matches both live and depleted resource blocks, but only of the REDWOOD kind.
     */
    private static boolean isOldTarget(BlockState state) {
        return (state.is(ModBlocks.OSRS_RESOURCE.get()) || state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()))
                && state.getValue(OsrsResourceBlock.KIND) == OsrsResourceKind.REDWOOD;
    }

    private static boolean set(ChunkAccess chunk, BlockPos pos, BlockState replacement) {
        if (!owns(chunk, pos)) {
            return false;
        }
        BlockState old = chunk.getBlockState(pos);
        // Carries over the existing bark's DEPLETED value so a rebuild does not reset a depleted
        // tree.
        if (old.is(ModBlocks.REDWOOD_BARK.get()) && replacement.is(ModBlocks.REDWOOD_BARK.get())) {
            replacement = replacement.setValue(RedwoodBarkBlock.DEPLETED, old.getValue(RedwoodBarkBlock.DEPLETED));
        }
        // Block states are shared instances, so an unchanged block is caught by identity and not
        // counted as a change.
        if (old == replacement) {
            return false;
        }
        // Solid blocks other than light, map collision, traversal, bark or old redwood resources
        // are left in place and count as unchanged.
        if (!old.isAir() && !old.canBeReplaced() && !old.is(Blocks.LIGHT)
                && !old.is(ModBlocks.OSRS_MAP_COLLISION.get()) && !old.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                && !old.is(ModBlocks.REDWOOD_BARK.get()) && !isOldTarget(old)) {
            return false;
        }
        chunk.setBlockState(pos, replacement, false);
        return true;
    }

    /**
     * key is the object's origin block at base height; cells maps each occupied block to its
     * rotated collision bounds value.
     */
    record Node(BlockPos key, Map<BlockPos, Integer> cells) {
    }
}
