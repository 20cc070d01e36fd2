package com.alsavia.anotherscape.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

final class WorldSpawnHubSchematic {

    record Placement(int x, int y, int z, BlockState state) {}

    private static void buildSwordNetherPortal(Builder builder) {
        int cx = 43, cz = -13;
        // Cleared before building; every later placement in the box overwrites this air.
        builder.clearBox(cx - 7, 1, cz - 13, cx + 7, 40, cz + 13);

        // Elliptical floor: gilded rim, blackstone band and crying-obsidian centre, with soul lanterns on the edge.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -13; dz <= 13; dz++) {
                double d = dx * dx / 49.0 + dz * dz / 169.0;
                if (d > 1.0) continue;
                // Bands by normalized distance: above 0.72 is rim, above 0.38 is band, the rest is
                // centre; the axis ends (dx=±7 or dz=±13) give d = 1.0.
                BlockState floor = d > 0.72 ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
                        : d > 0.38 ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                        : Blocks.CRYING_OBSIDIAN.defaultBlockState();
                builder.fill(cx + dx, -1, cz + dz, cx + dx, 0, cz + dz, floor);
                // Lanterns go only on the outer rim, at positions where the modular pattern hits.
                if (d > 0.86 && Math.floorMod(dx * 7 + dz * 11, 4) == 0)
                    builder.set(cx + dx, 1, cz + dz, Blocks.SOUL_LANTERN.defaultBlockState());
            }
        }

        // Tall rectangular obsidian frame flanked by blackstone pilasters.
        int min = 2, max = 19;
        builder.fill(cx, min, cz - 4, cx, max, cz - 4, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx, min, cz + 4, cx, max, cz + 4, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx, min, cz - 4, cx, min, cz + 4, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx, max, cz - 4, cx, max, cz + 4, Blocks.OBSIDIAN.defaultBlockState());
        for (int edgeZ : new int[]{cz - 5, cz + 5}) {
            builder.fill(cx - 1, min + 2, edgeZ, cx + 1, max - 2, edgeZ,
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
            // Places crying obsidian at y 5, 9, 13 and 17 on both sides of each pilaster.
            for (int y = min + 3; y <= max - 2; y += 4) {
                builder.set(cx - 1, y, edgeZ, Blocks.CRYING_OBSIDIAN.defaultBlockState());
                builder.set(cx + 1, y, edgeZ, Blocks.CRYING_OBSIDIAN.defaultBlockState());
            }
        }

        // Sill below the frame and the blackstone crown above it.
        builder.fill(cx - 1, 1, cz - 2, cx + 1,
                1, cz + 2, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        builder.fill(cx - 1, 2, cz - 3, cx + 1,
                2, cz + 3, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx - 1, 20, cz - 9, cx + 1,
                22, cz + 9, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        builder.fill(cx - 1, 21, cz - 11, cx + 1,
                21, cz + 11, Blocks.GILDED_BLACKSTONE.defaultBlockState());
        builder.fill(cx - 1, 19, cz - 12, cx + 1,
                21, cz - 10, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx - 1, 19, cz + 10, cx + 1,
                21, cz + 12, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx - 1, 18, cz - 12, cx + 1,
                18, cz - 11, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        builder.fill(cx - 1, 18, cz + 11, cx + 1,
                18, cz + 12, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        // Overwrites the brick crown, and the gilded band where they overlap (z cz-5..cz+5), so it
        // must come after those two fills; the amethyst below then overwrites part of it.
        builder.fill(cx - 2, 20, cz - 5, cx + 2,
                23, cz + 5, Blocks.OBSIDIAN.defaultBlockState());
        builder.set(cx - 3, 21, cz, Blocks.AMETHYST_BLOCK.defaultBlockState());
        builder.set(cx + 3, 21, cz, Blocks.AMETHYST_BLOCK.defaultBlockState());
        builder.set(cx - 2, 21, cz, Blocks.BUDDING_AMETHYST.defaultBlockState());
        builder.set(cx + 2, 21, cz, Blocks.BUDDING_AMETHYST.defaultBlockState());

        // Spire of obsidian and crying obsidian, capped with soul lanterns.
        builder.fill(cx - 1, 23, cz - 2, cx + 1,
                25, cz + 2, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        builder.fill(cx, 26, cz - 1, cx,
                34, cz + 1, Blocks.OBSIDIAN.defaultBlockState());
        for (int y = 26; y <= 34; y += 2) {
            // Runs after the obsidian core so the 3×3 crying obsidian layers at y 26, 28 … 34
            // replace it on those levels.
            builder.fill(cx - 1, y, cz - 1, cx + 1, y, cz + 1, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        }
        builder.fill(cx - 2, 35, cz - 3, cx + 2,
                36, cz + 3, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        builder.fill(cx - 1, 37, cz - 2, cx + 1,
                37, cz + 2, Blocks.GILDED_BLACKSTONE.defaultBlockState());
        builder.set(cx, 38, cz, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        builder.set(cx - 1, 38, cz, Blocks.SOUL_LANTERN.defaultBlockState());
        builder.set(cx + 1, 38, cz, Blocks.SOUL_LANTERN.defaultBlockState());

        // Blackstone forecourt with sea lanterns at its corners.
        builder.fill(cx - 3, 0, cz + 13, cx + 3,
                0, cz + 18, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // The step of 5 hits just the first and last rows, z = cz+13 and cz+18.
        for (int z = cz + 13; z <= cz + 18; z += 5) {
            builder.set(cx - 3, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(cx + 3, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
        }

        // Portal blocks fill the frame's interior along the Z axis.
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState()
                .setValue(NetherPortalBlock.AXIS, Direction.Axis.Z);
        // Fills exactly the 7-wide, 16-tall interior (z cz-3..cz+3, y 3..18) inside the obsidian
        // frame. The Z axis matches a frame lying in the plane x = cx. Placed last so the frame
        // comes before the portal blocks in the output order.
        builder.fill(cx, min + 1, cz - 3, cx, max - 1, cz + 3, portal);
    }

    private static void buildEndPortalShrine(Builder builder) {
        int cx = 43, cz = 13;
        builder.clearBox(cx - 11, 1, cz - 10, cx + 11, 17, cz + 10);

        // Circular shrine floor framed by a ring of purpur pillars.
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                int r = x * x + z * z;
                // Beyond radius 10; 64 and 25 split the purpur rim, end-stone ring and deepslate
                // centre.
                if (r > 100) continue;
                BlockState floor = r >= 64 ? Blocks.PURPUR_BLOCK.defaultBlockState()
                        : r >= 25 ? Blocks.END_STONE_BRICKS.defaultBlockState()
                        : Blocks.DEEPSLATE_TILES.defaultBlockState();
                builder.fill(cx + x, -1, cz + z, cx + x, 0, cz + z, floor);
                if (r >= 81 && Math.floorMod(x * 13 + z * 7, 5) == 0)
                    builder.set(cx + x, 1, cz + z, Blocks.AMETHYST_BLOCK.defaultBlockState());
            }
        }
        for (int[] pillar : new int[][]{{-7, -5}, {-7, 5}, {7, -5}, {7, 5}, {-5, -7}, {-5, 7}, {5, -7}, {5, 7}}) {
            // Pillars at |x| = 7 are 9 tall, the ones at |x| = 5 are 7; all eight lie at x²+z² =
            // 74.
            int height = Math.abs(pillar[0]) == 7 ? 9 : 7;
            builder.fill(cx + pillar[0], 1, cz + pillar[1],
                    cx + pillar[0], height, cz + pillar[1],
                    Blocks.PURPUR_PILLAR.defaultBlockState());
            builder.set(cx + pillar[0], height + 1, cz + pillar[1], Blocks.END_ROD.defaultBlockState());
            int ix = Integer.signum(pillar[0]), iz = Integer.signum(pillar[1]);
            // Steps one block toward the shrine centre on each axis; for pillar {7, -5}, obsidian
            // goes at (6, -4) at height 9 and crying obsidian at (5, -3) at height 10.
            builder.set(cx + pillar[0] - ix, height, cz + pillar[1] - iz, Blocks.OBSIDIAN.defaultBlockState());
            builder.set(cx + pillar[0] - ix * 2, height + 1, cz + pillar[1] - iz * 2,
                    Blocks.CRYING_OBSIDIAN.defaultBlockState());
        }

        // A gapped ring of purpur slabs overhead; a chain hangs from it down to the dragon egg.
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
            int r = x * x + z * z;
            // Keeps the 36..49 band (radius 6 to 7) and skips positions where x + z is a multiple
            // of 4, which leaves the gaps.
            if (r < 36 || r > 49 || Math.floorMod(x + z, 4) == 0) continue;
            builder.set(cx + x, 11, cz + z, Blocks.PURPUR_SLAB.defaultBlockState());
        }
        builder.fill(cx, 5, cz, cx, 12, cz, Blocks.CHAIN.defaultBlockState());
        builder.set(cx, 13, cz, Blocks.DRAGON_EGG.defaultBlockState());
        builder.set(cx, 4, cz, Blocks.AMETHYST_CLUSTER.defaultBlockState());

        // Complete eye-filled frame facing inward around a live end portal.
        BlockState eye = Blocks.END_PORTAL_FRAME.defaultBlockState().setValue(EndPortalFrameBlock.HAS_EYE, true);
        // Only i = -1..1 per side, so the four corners of the 5×5 ring stay empty. Each frame
        // faces toward the 3×3 portal it surrounds.
        for (int i = -1; i <= 1; i++) {
            builder.set(cx + i, 2, cz - 2, eye.setValue(EndPortalFrameBlock.FACING, Direction.SOUTH));
            builder.set(cx + i, 2, cz + 2, eye.setValue(EndPortalFrameBlock.FACING, Direction.NORTH));
            builder.set(cx - 2, 2, cz + i, eye.setValue(EndPortalFrameBlock.FACING, Direction.EAST));
            builder.set(cx + 2, 2, cz + i, eye.setValue(EndPortalFrameBlock.FACING, Direction.WEST));
        }
        builder.fill(cx - 1, 2, cz - 1, cx + 1, 2, cz + 1,
                Blocks.END_PORTAL.defaultBlockState());
        for (int[] point : new int[][]{{-5, 0}, {5, 0}, {0, -5}, {0, 5}}) {
            builder.set(cx + point[0], 1, cz + point[1], Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(cx + point[0], 2, cz + point[1], Blocks.END_ROD.defaultBlockState());
        }
    }

    private static void buildStreetLights(Builder builder) {
        // Fence posts topped with lanterns at intersections and along the main routes.
        for (int[] p : new int[][]{
                {-19, -8}, {-19, 8}, {19, -8}, {19, 8}, {-8, -19}, {8, -19}, {-8, 19}, {8, 19},
                {0, -25}, {0, 25}, {-25, 0}, {25, 0},
                {-35, -31}, {-35, 31}, {-20, 35}, {20, 34}, {35, 28}, {35, -29},
                {51, 0},
                {-72, -18}, {-72, 18}, {72, -18}, {72, 18},
                {-40, 68}, {-20, 68}, {20, 68}, {40, 68}}) {
            builder.fill(p[0], 1, p[1], p[0], 4, p[1], Blocks.DARK_OAK_FENCE.defaultBlockState());
            builder.set(p[0], 5, p[1], Blocks.LANTERN.defaultBlockState());
        }
    }

    private static void buildSpawnDome(Builder builder) {
        // Glass shell with copper ribs every sixteenth of a turn, copper belts and lit rib junctions.
        final double ribSector = Math.PI / 8.0;
        BlockState glass = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        BlockState copper = Blocks.OXIDIZED_CUT_COPPER.defaultBlockState();
        for (int y = 0; y <= 70; y++) for (int x = -81; x <= 81; x++)
            for (int z = -81; z <= 81; z++) {
                if (!SpawnDomeModel.isShell(x, y, z)) continue;
                double radius = Math.sqrt(x * x + z * z);
                // IEEEremainder gives the angle to the nearest of 16 rib lines (within ±π/16);
                // times the radius this is roughly the distance in blocks. At x=40, z=3 it is
                // about 0.075 rad × 40.1 ≈ 3.0, so glass. Math.max keeps the axis column (radius
                // 0, atan2 = 0) a rib.
                double arc = Math.abs(Math.IEEEremainder(Math.atan2(z, x), ribSector)) * Math.max(1, radius);
                boolean rib = arc <= 0.8;
                boolean belt = y == 0 || y == 15 || y == 30 || y == 45 || y == 60;
                // Rib crossings at the upper four belts become sea lanterns; y = 0 has none.
                boolean patronJoint = rib && (y == 15 || y == 30 || y == 45 || y == 60);
                BlockState state = patronJoint ? Blocks.SEA_LANTERN.defaultBlockState()
                        : rib || belt || y == 70 ? copper : glass;
                builder.set(x, y, z, state);
            }
        // Lit copper doorways at both ends of the north-south and east-west axes.
        for (int sign : new int[]{-1, 1}) {
            int z = sign * 80;
            builder.fill(-5, 1, z, -5, 7, z, copper);
            builder.fill(5, 1, z, 5, 7, z, copper);
            builder.fill(-5, 8, z, 5, 8, z, copper);
            builder.set(-5, 7, z, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(5, 7, z, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(0, 8, z, Blocks.SEA_LANTERN.defaultBlockState());
            int x = sign * 80;
            builder.fill(x, 1, -5, x, 7, -5, copper);
            builder.fill(x, 1, 5, x, 7, 5, copper);
            builder.fill(x, 8, -5, x, 8, 5, copper);
            builder.set(x, 7, -5, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(x, 7, 5, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(x, 8, 0, Blocks.SEA_LANTERN.defaultBlockState());
        }
        builder.set(0, 70, 0, Blocks.SEA_LANTERN.defaultBlockState());
        builder.set(0, 71, 0, Blocks.LIGHTNING_ROD.defaultBlockState());
    }

    private static void preserveSafeSpawn(Builder builder) {
        fillWalkway(builder, -3, 30, 3, 36);
        // Overwrites y 1..6 above the first walkway area with air, dropping any earlier placement
        // there; the narrower walkway after it is not cleared.
        builder.clearBox(-3, 1, 30, 3, 6, 36);
        fillWalkway(builder, -1, 26, 1, 33);
    }

    private static BlockState stairSeat(BlockState stairs, Direction occupantFacing) {
        // The stair's FACING is opposite the way the occupant faces, so an occupant facing north
        // gets a south-facing stair.
        return stairs.setValue(StairBlock.FACING, occupantFacing.getOpposite());
    }

    /**
     * Record equality on all three coordinates lets it serve as the map key.
     */
    private record Offset(int x, int y, int z) {}

    private static final class Builder {
        private final Map<Offset, BlockState> placements = new LinkedHashMap<>();

        void set(int x, int y, int z, BlockState state) {
            Offset offset = new Offset(x, y, z);
            // Removing first moves a replaced position to the end of the insertion order.
            placements.remove(offset);
            placements.put(offset, state);
        }

        boolean hasPlacement(int x, int y, int z) {
            return placements.containsKey(new Offset(x, y, z));
        }

        void fill(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state) {
            // Corners may come in either order; bounds are inclusive, so fill(5,…,3,…) covers x
            // 3..5.
            for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++)
            for (int y = Math.min(minY, maxY); y <= Math.max(minY, maxY); y++)
            for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) {
                set(x, y, z, state);
            }
        }

        void clearBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            fill(minX, minY, minZ, maxX, maxY, maxZ, Blocks.AIR.defaultBlockState());
        }

        void clearLeaves(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++)
            for (int y = Math.min(minY, maxY); y <= Math.max(minY, maxY); y++)
            for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) {
                BlockState current = placements.get(new Offset(x, y, z));
                // Only positions already recorded as leaves change; empty or other positions are
                // left unplaced.
                if (current != null && current.getBlock() instanceof LeavesBlock) {
                    set(x, y, z, Blocks.AIR.defaultBlockState());
                }
            }
        }

        void clearCylinder(int radius, int minY, int maxY) {
            for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) {
                // The disc is centred on x = z = 0 and inclusive; radius 0 clears a single column.
                if (x * x + z * z <= radius * radius) fill(x, minY, z, x, maxY, z, Blocks.AIR.defaultBlockState());
            }
        }

        void leafBlob(int cx, int cy, int cz, int r, int h, BlockState leaves, BlockState bloom) {
            for (int x = -r; x <= r; x++)
            for (int y = -h; y <= h; y++)
            for (int z = -r; z <= r; z++) {
                double d = (double) (x * x + z * z) / (r * r) + (double) (y * y) / (h * h);
                // Positions picked by a fixed modular pattern get the flowering state.
                if (d <= 1.0) {
                    // Uses absolute coordinates, so overlapping blobs agree on which positions
                    // bloom (about one in eleven).
                    boolean open = Math.floorMod((cx + x) * 17 + (cy + y) * 7 + (cz + z) * 13, 11) == 0;
                    set(cx + x, cy + y, cz + z, open ? bloom : leaves);
                }
            }
        }

        List<Placement> finish() {
            List<Placement> result = new ArrayList<>(placements.size());
            placements.forEach((offset, state) -> result.add(new Placement(offset.x(), offset.y(), offset.z(), state)));
            // Returns an unmodifiable list in the map's insertion order.
            return List.copyOf(result);
        }
    }
}
