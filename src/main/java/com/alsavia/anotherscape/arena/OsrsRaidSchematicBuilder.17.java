package com.alsavia.anotherscape.arena;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public final class OsrsRaidSchematicBuilder {
    private static void stairCorridorZ(
            ArenaPlacer p,
            int x,
            int z0,
            int y0,
            int z1,
            int y1,
            int halfWidth,
            int clearance,
            BlockState floor,
            BlockState wall,
            BlockState light
    ) {
        // When both ends are equal, dir is 1 and length is forced to 1. The loop then still places
        // two slices, the second one block past z1.
        int dir = z1 >= z0 ? 1 : -1;
        int length = Math.max(1, Math.abs(z1 - z0));

        int rise = Math.abs(y1 - y0);

        // Only a short middle run of the corridor changes height; the rest stays flat.
        int stairRun = Math.min(length, rise + 6);
        int stairStart = (length - stairRun) / 2;

        Direction stairFacing = stairFacingForSlope(dir, y0, y1);

        for (int i = 0; i <= length; i++) {
            int z = z0 + dir * i;
            int mainY = compactStairY(i, length, y0, y1);
            // This range includes both ends of the run. Its limits must stay the same as those in
            // compactStairY, or stair blocks will appear where the height does not change.
            boolean onStairRun = rise > 0 && i >= stairStart && i <= stairStart + stairRun;
            BlockState mainFloor = onStairRun ? stairFor(floor, stairFacing) : floor;

            // A structural fill below the walking surface prevents seams when rooms connect at
            // different heights; the visible walking path is the layer placed on top of it.
            p.fill(x - halfWidth, Math.min(y0, y1), z, x + halfWidth, mainY - 1, z, floor);
            p.fill(x - halfWidth, mainY, z, x + halfWidth, mainY, z, mainFloor);

            // The air stops one block below the ceiling layer and stays inside the side columns,
            // so the railing rows below are not cut away.
            p.fill(x - halfWidth + 1, mainY + 1, z, x + halfWidth - 1, mainY + clearance - 1, z, state(Blocks.AIR));
            // Every ninth slice, starting at the first, uses the light block for the whole frame
            // in place of the wall block.
            BlockState railing = i % 9 == 0 ? light : wall;
            p.fill(x - halfWidth, mainY + 1, z, x - halfWidth, mainY + clearance, z, railing);
            p.fill(x + halfWidth, mainY + 1, z, x + halfWidth, mainY + clearance, z, railing);
            p.fill(x - halfWidth, mainY + clearance, z, x + halfWidth, mainY + clearance, z, railing);

            // The windows sit halfway between light frames, at steps 4, 13, 22 and so on, and are
            // kept off the first two and last two slices. The top is held at least two blocks
            // under the ceiling.
            if (i > 1 && i < length - 1 && i % 9 == 4) {
                int window = Math.min(mainY + 6, mainY + clearance - 2);
                p.fill(x - halfWidth, mainY + 3, z, x - halfWidth, window, z, hallwayWindowFor(wall));
                p.fill(x + halfWidth, mainY + 3, z, x + halfWidth, window, z, hallwayWindowFor(wall));
            }

            // The chain hangs from just under the ceiling, with the lantern below it. The
            // glowstone replaces the floor block, including any stair, at the centre line.
            if (i > 0 && i < length && i % 10 == 0) {
                p.set(x, mainY + clearance - 1, z, state(Blocks.CHAIN));
                p.set(x, mainY + clearance - 2, z, hangingLantern(false));
                p.set(x, mainY, z, state(Blocks.GLOWSTONE));
                // A wall torch faces away from the block it hangs on, so the west-side torch faces
                // east.
                p.set(x - halfWidth + 1, mainY + 3, z, wallTorch(Direction.EAST));
                p.set(x + halfWidth - 1, mainY + 3, z, wallTorch(Direction.WEST));
            }
        }
    }

    private static void openStairZ(
            ArenaPlacer p,
            int x,
            int z0,
            int y0,
            int z1,
            int y1,
            int width,
            BlockState stone,
            BlockState light
    ) {
        int dir = z1 >= z0 ? 1 : -1;
        int length = Math.max(1, Math.abs(z1 - z0));
        int rise = Math.abs(y1 - y0);
        int stairRun = Math.min(length, rise + 6);
        int stairStart = (length - stairRun) / 2;
        Direction facing = stairFacingForSlope(dir, y0, y1);

        for (int i = 0; i <= length; i++) {
            int z = z0 + dir * i;
            int y = compactStairY(i, length, y0, y1);
            boolean onStairRun = rise > 0 && i >= stairStart && i <= stairStart + stairRun;
            p.fill(x - width, Math.min(y0, y1), z, x + width, y - 1, z, stone);
            p.fill(x - width, y, z, x + width, y, z, onStairRun ? stairFor(stone, facing) : stone);
            p.fill(x - width + 1, y + 1, z, x + width - 1, y + 5, z, state(Blocks.AIR));
            p.set(x - width, y + 1, z, light);
            p.set(x + width, y + 1, z, light);
            // Every 14 steps, posts replace the plain edge lights. The post fills y + 1 to y + 3,
            // and the lantern sits on top.
            if (i > 0 && i < length && i % 14 == 0) {
                lanternPost(p, x - width, y + 1, z, light, false);
                lanternPost(p, x + width, y + 1, z, light, false);
                p.set(x, y, z, state(Blocks.GLOWSTONE));
                p.set(x - width + 2, y + 1, z, state(Blocks.TORCH));
                p.set(x + width - 2, y + 1, z, state(Blocks.TORCH));
            }
        }
    }

    private static void openStairX(
            ArenaPlacer p,
            int x0,
            int y0,
            int x1,
            int y1,
            int z,
            int width,
            BlockState stone,
            BlockState light
    ) {
        int dir = x1 >= x0 ? 1 : -1;
        int length = Math.max(1, Math.abs(x1 - x0));
        int rise = Math.abs(y1 - y0);
        int stairRun = Math.min(length, rise + 6);
        int stairStart = (length - stairRun) / 2;
        Direction runDirection = dir > 0 ? Direction.EAST : Direction.WEST;
        // This is the X-axis form of stairFacingForSlope: face the run direction when climbing and
        // the opposite way when descending.
        Direction facing = y1 >= y0 ? runDirection : runDirection.getOpposite();

        for (int i = 0; i <= length; i++) {
            int x = x0 + dir * i;
            int y = compactStairY(i, length, y0, y1);
            boolean onStairRun = rise > 0 && i >= stairStart && i <= stairStart + stairRun;
            p.fill(x, Math.min(y0, y1), z - width, x, y - 1, z + width, stone);
            p.fill(x, y, z - width, x, y, z + width, onStairRun ? stairFor(stone, facing) : stone);
            p.fill(x, y + 1, z - width + 1, x, y + 5, z + width - 1, state(Blocks.AIR));
            p.set(x, y + 1, z - width, light);
            p.set(x, y + 1, z + width, light);
            if (i > 0 && i < length && i % 14 == 0) {
                lanternPost(p, x, y + 1, z - width, light, false);
                lanternPost(p, x, y + 1, z + width, light, false);
                p.set(x, y, z, state(Blocks.GLOWSTONE));
                p.set(x, y + 1, z - width + 2, state(Blocks.TORCH));
                p.set(x, y + 1, z + width - 2, state(Blocks.TORCH));
            }
        }
    }

    private static void openWalkwayX(
            ArenaPlacer p,
            int x0,
            int x1,
            int y,
            int z,
            int width,
            BlockState floor,
            BlockState light
    ) {
        int minX = Math.min(x0, x1);
        int maxX = Math.max(x0, x1);

        for (int x = minX; x <= maxX; x++) {
            // The walkway floor is three blocks deep, from y - 2 to y.
            p.fill(x, y - 2, z - width, x, y, z + width, floor);
            p.fill(x, y + 1, z - width + 1, x, y + 5, z + width - 1, state(Blocks.AIR));
            p.set(x, y + 1, z - width, light);
            p.set(x, y + 1, z + width, light);

            // Posts are spaced from minX and never placed on the two end columns.
            if (x > minX && x < maxX && (x - minX) % 14 == 0) {
                lanternPost(p, x, y + 1, z - width, light, false);
                lanternPost(p, x, y + 1, z + width, light, false);
                p.set(x, y, z, state(Blocks.GLOWSTONE));
            }
        }
    }

    private static void openWalkwayZ(
            ArenaPlacer p,
            int x,
            int z0,
            int z1,
            int y,
            int width,
            BlockState floor,
            BlockState light
    ) {
        int minZ = Math.min(z0, z1);
        int maxZ = Math.max(z0, z1);

        for (int z = minZ; z <= maxZ; z++) {
            p.fill(x - width, y - 2, z, x + width, y, z, floor);
            p.fill(x - width + 1, y + 1, z, x + width - 1, y + 5, z, state(Blocks.AIR));
            p.set(x - width, y + 1, z, light);
            p.set(x + width, y + 1, z, light);

            if (z > minZ && z < maxZ && (z - minZ) % 14 == 0) {
                lanternPost(p, x - width, y + 1, z, light, false);
                lanternPost(p, x + width, y + 1, z, light, false);
                p.set(x, y, z, state(Blocks.GLOWSTONE));
            }
        }
    }

    /**
     * A stair's FACING is the side of its tall back, so stairs climbing toward a direction must
     * face that direction. A descending run faces backwards. When the run is flat the result is
     * not used, because onStairRun is then false.
     */
    private static Direction stairFacingForSlope(int dir, int startY, int endY) {
        Direction forward = dir > 0 ? Direction.SOUTH : Direction.NORTH;
        if (endY > startY) {
            return forward;
        }

        if (endY < startY) {
            return forward.getOpposite();
        }

        return forward;
    }

    /**
     * Returns the walking height at step index. The height change is spread linearly over a
     * centred run of rise + 6 steps, with flat approaches at both ends. Example: length 20 from y
     * 10 to y 14 gives stairRun 10 and stairStart 5. Steps 0 to 5 stay at 10, steps 15 to 20 are
     * at 14, and step 10 is at 12. With no rise, or a length of 1 or less, the start height is
     * returned throughout.
     */
    private static int compactStairY(int index, int length, int startY, int endY) {
        int rise = Math.abs(endY - startY);
        if (rise == 0 || length <= 1) {
            return startY;
        }

        // Flat approaches on both ends, with the height change spread over a centred stair
        // section of rise + 6 blocks (capped at the full length).
        int stairRun = Math.min(length, rise + 6);
        int stairStart = (length - stairRun) / 2;
        if (index <= stairStart) {
            return startY;
        }

        if (index >= stairStart + stairRun) {
            return endY;
        }

        double progress = (double) (index - stairStart) / stairRun;
        return (int) Math.round(startY + (endY - startY) * progress);
    }

    /**
     * Falls back to stone brick stairs for any material not listed.
     */
    private static BlockState stairFor(BlockState material, Direction facing) {
        BlockState stair = state(Blocks.STONE_BRICK_STAIRS);

        if (material.is(Blocks.SMOOTH_SANDSTONE)) {
            stair = state(Blocks.SANDSTONE_STAIRS);
        } else if (material.is(Blocks.POLISHED_BLACKSTONE_BRICKS)) {
            stair = state(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS);
        } else if (material.is(Blocks.DEEPSLATE_TILES)) {
            stair = state(Blocks.DEEPSLATE_TILE_STAIRS);
        }

        return stair.setValue(StairBlock.FACING, facing);
    }

    private static void archwayZ(
            ArenaPlacer p,
            int x,
            int y,
            int z,
            int opening,
            int height,
            int depth,
            BlockState outer,
            BlockState accent
    ) {
        // Pillars are at least 4 tall. The arch top is y + pillar + floor(sqrt(opening² - dx²)).
        // Example: opening 3 and height 10 give pillar 7. The crown is at y + 10 and the edges of
        // the opening are at y + 7.
        int pillar = Math.max(4, height - opening);

        // Covers depth / 2 on each side of z, so an even depth of 4 gives 5 slices.
        for (int dz = z - depth / 2; dz <= z + depth / 2; dz++) {
            for (int dx = -opening - 3; dx <= opening + 3; dx++) {
                int absX = Math.abs(dx);
                int arch = y + pillar;
                if (absX <= opening) {
                    double curve = Math.sqrt(opening * opening - absX * absX);
                    arch += (int) Math.floor(curve);
                }

                for (int dy = y + 1; dy <= y + height + 2; dy++) {
                    boolean hole = absX <= opening && dy <= arch;
                    // The accent goes one block above the arch top in every column. In the three
                    // flank columns on each side, that is the row just above the pillar height.
                    p.set(x + dx, dy, dz, hole ? state(Blocks.AIR) : dy == arch + 1 ? accent : outer);
                }
            }
        }
    }

    /**
     * Takes y before x, unlike archwayZ. Callers must pass the arguments in this order.
     */
    private static void archwayX(
            ArenaPlacer p,
            int y,
            int x,
            int z,
            int opening,
            int height,
            int depth,
            BlockState outer,
            BlockState accent
    ) {
        int pillar = Math.max(4, height - opening);

        for (int dx = x - depth / 2; dx <= x + depth / 2; dx++) {
            for (int dz = -opening - 3; dz <= opening + 3; dz++) {
                int absZ = Math.abs(dz);
                int arch = y + pillar;
                if (absZ <= opening) {
                    double curve = Math.sqrt(opening * opening - absZ * absZ);
                    arch += (int) Math.floor(curve);
                }

                for (int dy = y + 1; dy <= y + height + 2; dy++) {
                    boolean hole = absZ <= opening && dy <= arch;
                    p.set(dx, dy, z + dz, hole ? state(Blocks.AIR) : dy == arch + 1 ? accent : outer);
                }
            }
        }
    }

    private static void cylinderTower(
            ArenaPlacer p,
            int x,
            int y,
            int z,
            int radius,
            int height,
            BlockState wall,
            BlockState trim
    ) {
        // Only cells with a squared distance between (radius - 3)² and radius² are filled. This
        // leaves a hollow ring about three blocks thick.
        int inner = radius - 3;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int dist = dx * dx + dz * dz;
                if (dist <= radius * radius && dist >= inner * inner) {
                    p.fill(x + dx, y, z + dz, x + dx, y + height, z + dz, wall);
                }
            }
        }

        // The trim slab spans the full square, so it caps the hollow and overlaps the top wall
        // layer.
        p.fill(x - radius, y + height, z - radius, x + radius, y + height + 2, z + radius, trim);

        // Eight 5 by 5 battlements are placed at 45 degree steps, two blocks in from the rim.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            int bx = x + (int) Math.round(Math.cos(angle) * (radius - 2));
            int bz = z + (int) Math.round(Math.sin(angle) * (radius - 2));
            p.fill(bx - 2, y + height + 3, bz - 2, bx + 2, y + height + 8, bz + 2, wall);
        }
    }

    private static void obelisk(
            ArenaPlacer p,
            int x,
            int y,
            int z,
            int height,
            BlockState stone,
            BlockState accent
    ) {
        // The 5 by 5 base is three tall and the 3 by 3 shaft begins above it. The cap takes the
        // two layers below height, and a sea lantern sits at the top.
        p.fill(x - 2, y, z - 2, x + 2, y + 2, z + 2, accent);
        p.fill(x - 1, y + 3, z - 1, x + 1, y + height - 3, z + 1, stone);
        p.fill(x - 2, y + height - 2, z - 2, x + 2, y + height - 1, z + 2, accent);
        p.set(x, y + height, z, state(Blocks.SEA_LANTERN));
    }

    private static void addRoomLanterns(
            ArenaPlacer p,
            int x,
            int floorY,
            int z,
            int halfX,
            int halfZ,
            int roof,
            boolean dungeonTerror
    ) {
        int spanX = Math.max(4, halfX / 2);
        int spanZ = Math.max(4, halfZ / 2);
        // Lanterns hang at least five blocks above the floor. Chains run from just above each
        // lantern up to the roof height.
        int lanternY = floorY + Math.max(5, roof - 3);

        for (int ox : new int[]{-spanX, 0, spanX}) {
            for (int oz : new int[]{-spanZ, 0, spanZ}) {
                p.fill(x + ox, lanternY + 1, z + oz, x + ox, floorY + roof, z + oz, state(Blocks.CHAIN));
                p.set(x + ox, lanternY, z + oz, hangingLantern(dungeonTerror));
            }
        }

        // This is placed after the chains, so it replaces the centre chain block where the two
        // heights meet.
        p.set(x, floorY + Math.max(6, roof - 1), z, dungeonTerror ? state(Blocks.SOUL_LANTERN) : state(Blocks.SEA_LANTERN));
    }

    private static void addRaidRoomLighting(
            ArenaPlacer p,
            int x,
            int floorY,
            int z,
            int halfX,
            int halfZ
    ) {
        int inset = Math.max(5, halfX - 7);
        int z0 = Math.max(5, halfZ - 7);

        // This loop and the one below both cover the four corners. The result is eight glowstone
        // points in a ring set into the floor.
        for (int ox : new int[]{-inset, 0, inset}) {
            for (int oz : new int[]{-z0, z0}) {
                p.set(x + ox, floorY, z + oz, state(Blocks.GLOWSTONE));
            }
        }
        for (int oz : new int[]{-z0, 0, z0}) {
            for (int ox : new int[]{-inset, inset}) {
                p.set(x + ox, floorY, z + oz, state(Blocks.GLOWSTONE));
            }
        }

        int wallX = Math.max(4, halfX / 2);
        int wallZ = Math.max(4, halfZ / 2);
        // The torches sit one block inside each wall and face into the room.
        for (int ox : new int[]{-wallX, wallX}) {
            p.set(x + ox, floorY + 4, z - halfZ + 1, wallTorch(Direction.SOUTH));
            p.set(x + ox, floorY + 4, z + halfZ - 1, wallTorch(Direction.NORTH));
        }
        for (int oz : new int[]{-wallZ, wallZ}) {
            p.set(x - halfX + 1, floorY + 4, z + oz, wallTorch(Direction.EAST));
            p.set(x + halfX - 1, floorY + 4, z + oz, wallTorch(Direction.WEST));
        }
    }

    private static void lanternPost(
            ArenaPlacer p,
            int x,
            int y,
            int z,
            BlockState post,
            boolean soul
    ) {
        p.fill(x, y, z, x, y + 2, z, post);
        p.set(x, y + 3, z, soul ? state(Blocks.SOUL_LANTERN) : state(Blocks.LANTERN));
    }

    private static BlockState hangingLantern(boolean soul) {
        BlockState lantern = soul ? state(Blocks.SOUL_LANTERN) : state(Blocks.LANTERN);
        return lantern.setValue(LanternBlock.HANGING, true);
    }

    private static BlockState wallTorch(Direction facing) {
        return state(Blocks.WALL_TORCH).setValue(WallTorchBlock.FACING, facing);
    }

    /**
     * The glass tint follows the wall family: yellow for sandstone, red for deepslate tiles or
     * blackstone bricks, and light blue otherwise.
     */
    private static BlockState hallwayWindowFor(BlockState wall) {
        if (wall.is(Blocks.CUT_SANDSTONE) || wall.is(Blocks.CHISELED_SANDSTONE)) {
            return state(Blocks.YELLOW_STAINED_GLASS);
        }

        if (wall.is(Blocks.DEEPSLATE_TILES) || wall.is(Blocks.POLISHED_BLACKSTONE_BRICKS)) {
            return state(Blocks.RED_STAINED_GLASS);
        }

        return state(Blocks.LIGHT_BLUE_STAINED_GLASS);
    }

    private static void ellipseFloorAt(
            ArenaPlacer p,
            int cx,
            int y,
            int cz,
            int radiusX,
            int radiusZ,
            BlockState floor,
            BlockState border
    ) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (!insideEllipse(x, z, radiusX, radiusZ)) {
                    continue;
                }

                // A cell is border when any of its four horizontal neighbours falls outside the
                // ellipse.
                boolean edge = !insideEllipse(x + 1, z, radiusX, radiusZ)
                        || !insideEllipse(x - 1, z, radiusX, radiusZ)
                        || !insideEllipse(x, z + 1, radiusX, radiusZ)
                        || !insideEllipse(x, z - 1, radiusX, radiusZ);
                p.set(cx + x, y, cz + z, edge ? border : floor);
            }
        }
    }

    private static void checkerFloor(
            ArenaPlacer p,
            int cx,
            int y,
            int cz,
            int halfX,
            int halfZ,
            BlockState a,
            BlockState b,
            int tileSize
    ) {
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                // Tiles are counted from the -half corner, so they line up with the floor edge.
                // The dividend is never negative there. Example: with tileSize 2, offsets 0 and 1
                // are tile 0 and offsets 2 and 3 are tile 1. A tileSize of 0 throws
                // ArithmeticException.
                boolean flip = Math.floorMod((x + halfX) / tileSize + (z + halfZ) / tileSize, 2) == 0;
                p.set(cx + x, y, cz + z, flip ? a : b);
            }
        }
    }

    private static boolean insideEllipse(int x, int z, int radiusX, int radiusZ) {
        // The +0.25 keeps the cells at exactly the radius on each axis inside. Example: radius 5
        // at x 5 gives 5 / 5.25, which squares to about 0.91.
        double nx = x / (radiusX + 0.25D);
        double nz = z / (radiusZ + 0.25D);
        return nx * nx + nz * nz <= 1.0D;
    }

    private static boolean insideDomeShell(int x, int y, int z, int radiusX, int radiusZ, int height) {
        double nx = x / (radiusX + 0.25D);
        double ny = y / (height + 0.25D);
        double nz = z / (radiusZ + 0.25D);
        return nx * nx + ny * ny + nz * nz <= 1.0D;
    }

    /**
     * The cell below is not checked. A cell therefore counts as shell only when it is open to the
     * side or upward.
     */
    private static boolean isDomeBoundary(int x, int y, int z, int radiusX, int radiusZ, int height) {
        if (!insideDomeShell(x, y, z, radiusX, radiusZ, height)) {
            return false;
        }

        return !insideDomeShell(x + 1, y, z, radiusX, radiusZ, height)
                || !insideDomeShell(x - 1, y, z, radiusX, radiusZ, height)
                || !insideDomeShell(x, y + 1, z, radiusX, radiusZ, height)
                || !insideDomeShell(x, y, z + 1, radiusX, radiusZ, height)
                || !insideDomeShell(x, y, z - 1, radiusX, radiusZ, height);
    }

    private static BlockState state(Block block) {
        return block.defaultBlockState();
    }

    private static BlockState persistentLeaves(Block leaves) {
        // Persistent leaves do not decay when no log is nearby.
        return leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
    }

    /**
     * Each floor sits 20 blocks above the last and has a smaller footprint. halfX and halfZ are
     * half-extents measured from the centre.
     */
    private enum ToaFloor {
        WARDENS(0, 72, 58),
        ZEBAK(20, 56, 38),
        KEPHRI(40, 48, 34),
        AKKHA(60, 40, 30),
        BABA(80, 32, 26);

        private final int floorY;
        private final int halfX;
        private final int halfZ;

        ToaFloor(int floorY, int halfX, int halfZ) {
            this.floorY = floorY;
            this.halfX = halfX;
            this.halfZ = halfZ;
        }
    }

    private enum TobRoomType {
        MAIDEN,
        BLOAT,
        SUPPLY,
        NYLOCAS,
        SOTETSEG,
        XARPUS,
        VERZIK
    }

    private enum ToaPlotKind {
        BUILDING,
        CROP,
        STALL
    }

    private enum CoxRoomType {
        TEKTON,
        JEWELLED_CRABS,
        SCAVENGERS,
        ICE_DEMON,
        LIZARDMAN_SHAMANS,
        RESOURCE,
        VANGUARDS,
        VESPULA,
        TIGHTROPE,
        GUARDIANS,
        VASA_NISTIRIO,
        SKELETAL_MYSTICS,
        MUTTADILES
    }

    private enum CoxFillerType {
        LIBRARY,
        FORGE,
        CRYSTAL_SHRINE,
        DINING_HALL,
        MAP_CHAMBER,
        MEMORIAL
    }

    private record ToaTownLandmark(
            String templateName,
            int x,
            int baseY,
            int z,
            Rotation rotation,
            ResourceKey<LootTable> lootTable
    ) {
    }

    private record TobRoom(
            TobRoomType type,
            int x,
            int floorY,
            int z,
            int halfX,
            int halfZ
    ) {
    }

    private record CoxRoom(
            CoxRoomType type,
            int x,
            int floorY,
            int z,
            int halfX,
            int halfZ
    ) {
    }

    private record ToaTerracePlot(
            ToaPlotKind kind,
            int floorY,
            int x,
            int z,
            int halfX,
            int halfZ,
            Block detail
    ) {
    }

    private record ToaTownHouse(
            String templateName,
            int x,
            int baseY,
            int z,
            Rotation rotation,
            ResourceKey<LootTable> lootTable,
            int residentOffsetX,
            int residentY,
            int residentOffsetZ,
            boolean masterHome
    ) {
    }

    private record ChestSpot(
            int x,
            int y,
            int z,
            Direction facing,
            ResourceKey<LootTable> loot
    ) {
    }

}
