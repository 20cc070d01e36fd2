package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class OsrsRaidSchematicBuilder {
    /**
     * Parallel to FRESH_TOA_TIER_RADII by index, so both arrays must keep the same length. Floors
     * sit 20 apart, which the 19-block scan in plantAllToaFarmlandWithWheat and the y + 20 ceiling
     * grid rely on.
     */
    private static final int[] FRESH_TOA_FLOOR_YS = {0, 20, 40, 60, 80};
    private static final int[] FRESH_TOA_TIER_RADII = {140, 127, 105, 83, 60};

    private record CoxRoom(CoxRoomType type, int x, int floorY, int z, int halfX, int halfZ) {}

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

    private static void rebuildToaRaidStairs(ArenaPlacer p) {
        BlockState sandstone = state(Blocks.SMOOTH_SANDSTONE);
        BlockState gold = state(Blocks.GOLD_BLOCK);
        BlockState lapis = state(Blocks.LAPIS_BLOCK);

        // Stairs between the floors, from the top landing down to ground level.
        openStairZ(p, 0, 164, 0, 25, 80, 9, sandstone, gold);
        // Each stair starts where the previous one's walkway ends and drops 20, landing on the
        // next floor Y. Here the walkway at x 22, z 20 to 24 joins the stair ending at z 25.
        openStairZ(p, 22, 20, 80, -24, 60, 6, sandstone, gold);
        openStairZ(p, -28, -24, 60, 28, 40, 6, sandstone, lapis);
        openStairZ(p, 34, 28, 40, -34, 20, 6, sandstone, gold);
        openStairZ(p, -42, -34, 20, 42, 0, 7, sandstone, lapis);

        openWalkwayZ(p, 22, 20, 24, 80, 6, sandstone, gold);
        openWalkwayZ(p, -28, -28, -24, 60, 6, sandstone, lapis);
        openWalkwayZ(p, 34, 28, 32, 40, 6, sandstone, gold);
        openWalkwayZ(p, -42, -38, -34, 20, 7, sandstone, lapis);

        corridorZ(p, 0, 28, 46, 0, 6, 8, sandstone,
            state(Blocks.CUT_SANDSTONE), gold);

        // Walls and roofs over the same stairs and walkways.
        encloseToaStairZ(p, 0, 164, 0, 25, 80, 9, gold);
        encloseToaStairZ(p, 22, 20, 80, -24, 60, 6, gold);
        encloseToaStairZ(p, -28, -24, 60, 28, 40, 6, lapis);
        encloseToaStairZ(p, 34, 28, 40, -34, 20, 6, gold);
        encloseToaStairZ(p, -42, -34, 20, 42, 0, 7, lapis);
        encloseToaWalkwayZ(p, 22, 20, 24, 80, 6, gold);
        encloseToaWalkwayZ(p, -28, -28, -24, 60, 6, lapis);
        encloseToaWalkwayZ(p, 34, 28, 32, 40, 6, gold);
        encloseToaWalkwayZ(p, -42, -38, -34, 20, 7, lapis);
    }

    private static void buildToaExteriorAquariumStaircase(ArenaPlacer p) {
        BlockState sandstone = state(Blocks.SMOOTH_SANDSTONE);
        BlockState gold = state(Blocks.GOLD_BLOCK);
        BlockState prismarine = state(Blocks.DARK_PRISMARINE);

        // The route starts at the entrance and winds around the outside,
        // alternating walkway landings with stairs up to the next level.
        openWalkwayX(p, 18, 134, 0, 150, 6, sandstone, gold);
        openWalkwayZ(p, 134, 150, 134, 0, 6, sandstone, gold);
        openStairZ(p, 134, 134, 0, -122, 20, 5, sandstone, gold);
        openWalkwayX(p, 134, 118, 20, -122, 5, sandstone, gold);
        openStairX(p, 118, 20, -104, 40, -122, 5, sandstone, gold);
        openWalkwayZ(p, -104, -122, -96, 40, 5, sandstone, gold);
        openStairZ(p, -104, -96, 40, 82, 60, 5, sandstone, gold);
        openWalkwayX(p, -104, -82, 60, 82, 5, sandstone, gold);
        openStairX(p, -82, 60, 72, 80, 82, 5, sandstone, gold);
        openWalkwayZ(p, 72, 82, 58, 80, 5, sandstone, gold);
        openStairZ(p, 72, 58, 80, -58, 100, 5, sandstone, gold);
        openWalkwayX(p, 72, 0, 100, -58, 5, sandstone, gold);
        openStairZ(p, 0, -58, 100, -11, 116, 5, prismarine, gold);
        openWalkwayZ(p, 0, -11, -9, 116, 5, prismarine, gold);

        encloseToaWalkwayX(p, 18, 134, 0, 150, 6, gold);
        encloseToaWalkwayZ(p, 134, 150, 134, 0, 6, gold);
        encloseToaStairZ(p, 134, 134, 0, -122, 20, 5, gold);
        encloseToaWalkwayX(p, 134, 118, 20, -122, 5, gold);
        encloseToaStairX(p, 118, 20, -104, 40, -122, 5, gold);
        encloseToaWalkwayZ(p, -104, -122, -96, 40, 5, gold);
        encloseToaStairZ(p, -104, -96, 40, 82, 60, 5, gold);
        encloseToaWalkwayX(p, -104, -82, 60, 82, 5, gold);
        encloseToaStairX(p, -82, 60, 72, 80, 82, 5, gold);
        encloseToaWalkwayZ(p, 72, 82, 58, 80, 5, gold);
        encloseToaStairZ(p, 72, 58, 80, -58, 100, 5, gold);
        encloseToaWalkwayX(p, 72, 0, 100, -58, 5, gold);
        encloseToaStairZ(p, 0, -58, 100, -11, 116, 5, gold);
        encloseToaWalkwayZ(p, 0, -11, -9, 116, 5, gold);
        openRoomEntranceX(p, 0, 18, 150, 5, gold);
    }

    private static void encloseToaStairZ(ArenaPlacer p, int x, int z1, int y1,
                                         int z2, int y2, int halfWidth,
                                         BlockState rail) {
        int direction = z2 >= z1 ? 1 : -1;
        // Clamped to 1 so the loop always draws at least two columns, even when z1 equals z2.
        int length = Math.max(1, Math.abs(z2 - z1));
        BlockState wall = state(Blocks.CUT_SANDSTONE);
        BlockState roof = state(Blocks.CHISELED_SANDSTONE);
        for (int step = 0; step <= length; step++) {
            int z = z1 + direction * step;
            int stairY = compactStairY(step, length, y1, y2);
            // Rail columns fall every 12 steps from the start, including step 0. Lanterns fall
            // every 10 steps but never on either end column.
            BlockState side = step % 12 == 0 ? rail : wall;
            p.fill(x - halfWidth, stairY + 1, z, x - halfWidth, stairY + 6, z, side);
            p.fill(x + halfWidth, stairY + 1, z, x + halfWidth, stairY + 6, z, side);
            // Drawn after the side walls, so the top wall block on each side becomes roof. The
            // lantern below then replaces the roof's centre block.
            p.fill(x - halfWidth, stairY + 6, z, x + halfWidth, stairY + 6, z, roof);
            if (step > 0 && step < length && step % 10 == 0) {
                p.set(x, stairY + 6, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void encloseToaStairX(ArenaPlacer p, int x1, int y1, int x2,
                                         int y2, int z, int halfWidth,
                                         BlockState rail) {
        int direction = x2 >= x1 ? 1 : -1;
        int length = Math.max(1, Math.abs(x2 - x1));
        BlockState wall = state(Blocks.CUT_SANDSTONE);
        BlockState roof = state(Blocks.CHISELED_SANDSTONE);
        for (int step = 0; step <= length; step++) {
            int x = x1 + direction * step;
            int stairY = compactStairY(step, length, y1, y2);
            BlockState side = step % 12 == 0 ? rail : wall;
            p.fill(x, stairY + 1, z - halfWidth, x, stairY + 6, z - halfWidth, side);
            p.fill(x, stairY + 1, z + halfWidth, x, stairY + 6, z + halfWidth, side);
            p.fill(x, stairY + 6, z - halfWidth, x, stairY + 6, z + halfWidth, roof);
            if (step > 0 && step < length && step % 10 == 0) {
                p.set(x, stairY + 6, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void encloseToaWalkwayX(ArenaPlacer p, int x1, int x2, int y,
                                           int z, int halfWidth,
                                           BlockState rail) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        for (int x = minX; x <= maxX; x++) {
            // The rail pattern is counted from the lower coordinate whatever the argument order,
            // so swapping x1 and x2 gives the same result.
            BlockState side = (x - minX) % 12 == 0
                ? rail : state(Blocks.CUT_SANDSTONE);
            p.fill(x, y + 1, z - halfWidth, x, y + 6, z - halfWidth, side);
            p.fill(x, y + 1, z + halfWidth, x, y + 6, z + halfWidth, side);
            p.fill(x, y + 6, z - halfWidth, x, y + 6, z + halfWidth, state(Blocks.CHISELED_SANDSTONE));
            if (x > minX && x < maxX && (x - minX) % 10 == 0) {
                p.set(x, y + 6, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void encloseToaWalkwayZ(ArenaPlacer p, int x, int z1, int z2,
                                           int y, int halfWidth,
                                           BlockState rail) {
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        for (int z = minZ; z <= maxZ; z++) {
            BlockState side = (z - minZ) % 12 == 0
                ? rail : state(Blocks.CUT_SANDSTONE);
            p.fill(x - halfWidth, y + 1, z, x - halfWidth, y + 6, z, side);
            p.fill(x + halfWidth, y + 1, z, x + halfWidth, y + 6, z, side);
            p.fill(x - halfWidth, y + 6, z, x + halfWidth, y + 6, z, state(Blocks.CHISELED_SANDSTONE));
            if (z > minZ && z < maxZ && (z - minZ) % 10 == 0) {
                p.set(x, y + 6, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void plantAllToaFarmlandWithWheat(ArenaPlacer p) {
        int planted = 0;
        for (int layer = 0; layer < FRESH_TOA_FLOOR_YS.length; layer++) {
            int minY = FRESH_TOA_FLOOR_YS[layer];
            int maxY = minY + 19;
            int radius = FRESH_TOA_TIER_RADII[layer];
            // Scans a full square per tier, e.g. 281 × 281 × 20, about 1.58 million reads for
            // radius 140. Wheat overwrites whatever sits at y + 1.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    for (int y = minY; y <= maxY; y++) {
                        if (p.stateAt(x, y, z).is(Blocks.FARMLAND)) {
                            p.set(x, y + 1, z, state(Blocks.WHEAT));
                            planted++;
                        }
                    }
                }
            }
        }
        AnotherScape.LOGGER.info("Planted wheat above all {} farmland blocks across the ToA city layers", planted);
    }

    private static void relightToaRaidRooms(ArenaPlacer p) {
        for (ToaFloor floor : ToaFloor.values()) {
            // Ba-Ba's floor gets only the rim lanterns below.
            if (floor != ToaFloor.BABA) {
                addRaidRoomLighting(p, 0, floor.floorY, 0, floor.halfX, floor.halfZ);
            }
            // Inset 4 from the room edge, with a floor of 5. For Wardens, 72 × 58 gives safeX 68
            // and safeZ 54, so x runs -62, -50, ... 58. Lanterns replace floor blocks at floorY.
            int safeX = Math.max(5, floor.halfX - 4);
            int safeZ = Math.max(5, floor.halfZ - 4);
            for (int x = -safeX + 6; x <= safeX - 6; x += 12) {
                p.set(x, floor.floorY, -safeZ, state(Blocks.SEA_LANTERN));
                p.set(x, floor.floorY, safeZ, state(Blocks.SEA_LANTERN));
            }
            for (int z = -safeZ + 6; z <= safeZ - 6; z += 12) {
                p.set(-safeX, floor.floorY, z, state(Blocks.SEA_LANTERN));
                p.set(safeX, floor.floorY, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void buildToaCityLighting(ArenaPlacer p) {
        for (int layer = 0; layer < FRESH_TOA_FLOOR_YS.length; layer++) {
            int y = FRESH_TOA_FLOOR_YS[layer];
            int radius = FRESH_TOA_TIER_RADII[layer];
            // ToaFloor.values() is indexed by layer, so the enum order must match
            // FRESH_TOA_FLOOR_YS: each constant's floorY equals the array entry at its ordinal.
            // Reordering the constants pairs a tier with the wrong room size.
            ToaFloor floor = ToaFloor.values()[layer];
            // The ground tier uses a wider margin. Layer 0 gives outerX 82 and outerZ 68, while
            // safe = 133 lets the rows run well past the room width.
            int outerX = floor.halfX + (y == 0 ? 10 : 8);
            int outerZ = floor.halfZ + (y == 0 ? 10 : 8);
            int safe = radius - 7;
            for (int x = -safe; x <= safe; x += 12) {
                p.set(x, y, -outerZ, state(Blocks.SEA_LANTERN));
                p.set(x, y, outerZ, state(Blocks.SEA_LANTERN));
            }
            for (int z = -safe; z <= safe; z += 12) {
                p.set(-outerX, y, z, state(Blocks.SEA_LANTERN));
                p.set(outerX, y, z, state(Blocks.SEA_LANTERN));
            }
            int[][] posts = {{-outerX, -outerZ}, {outerX, -outerZ}, {-outerX, outerZ}, {outerX, outerZ}};
            for (int[] post : posts) {
                // Lapis posts at y 0, 40 and 80; gold at 20 and 60.
                lanternPost(p, post[0], y + 1, post[1], y % 40 == 0
                    ? state(Blocks.LAPIS_BLOCK) : state(Blocks.GOLD_BLOCK), false);
            }

            // Two bands of wall lanterns, at 5 and 12 above the floor, every 20 blocks, starting
            // 14 in from each corner.
            for (int t = -radius + 14; t <= radius - 14; t += 20) {
                p.set(t, y + 5, -radius, state(Blocks.SEA_LANTERN));
                p.set(t, y + 5, radius, state(Blocks.SEA_LANTERN));
                p.set(t, y + 12, -radius, state(Blocks.SEA_LANTERN));
                p.set(t, y + 12, radius, state(Blocks.SEA_LANTERN));
                p.set(-radius, y + 5, t, state(Blocks.SEA_LANTERN));
                p.set(radius, y + 5, t, state(Blocks.SEA_LANTERN));
                p.set(-radius, y + 12, t, state(Blocks.SEA_LANTERN));
                p.set(radius, y + 12, t, state(Blocks.SEA_LANTERN));
            }
        }
        AnotherScape.LOGGER.info("Replayed dense street, boss-room, wall, landing, and stair lighting across ToA");
    }

    private static void applyBrightToaLighting(ArenaPlacer p) {
        relightToaRaidRooms(p);
        buildToaCityLighting(p);
        // Runs last; it skips positions that already hold a sea lantern, so lanterns from the two
        // passes above are not counted again.
        buildToaMaximumLighting(p);
    }

    private static void buildToaMaximumLighting(ArenaPlacer p) {
        final int FLOOR_SPACING = 8;
        int placed = 0;
        for (int layer = 0; layer < FRESH_TOA_FLOOR_YS.length; layer++) {
            int y = FRESH_TOA_FLOOR_YS[layer];
            int radius = FRESH_TOA_TIER_RADII[layer];
            int limit = radius - 4;
            // Snaps the grid to multiples of 8 so it is symmetric about 0. For radius 127, limit
            // is 123 and first is -120, so x runs -120 to 120.
            int first = -(limit / FLOOR_SPACING) * FLOOR_SPACING;

            // Grid of lanterns in each floor and in the slab above it.
            for (int x = first; x <= limit; x += FLOOR_SPACING) {
                for (int z = first; z <= limit; z += FLOOR_SPACING) {
                    placed += placeToaSurfaceSeaLantern(p, x, y, z);
                    // y + 20 is the next tier's floor Y. For the top tier it is 100.
                    placed += placeToaSurfaceSeaLantern(p, x, y + 20, z);
                }
            }

            int wallLimit = radius - 8;
            int firstWall = -(wallLimit / FLOOR_SPACING) * FLOOR_SPACING;
            for (int position = firstWall; position <= wallLimit; position += FLOOR_SPACING) {
                for (int hover : new int[] {4, 9, 14, 19}) {
                    placed += placeToaSurfaceSeaLantern(p, position, y + hover, -radius);
                    placed += placeToaSurfaceSeaLantern(p, position, y + hover, radius);
                    placed += placeToaSurfaceSeaLantern(p, -radius, y + hover, position);
                    placed += placeToaSurfaceSeaLantern(p, radius, y + hover, position);
                }
            }
        }
        AnotherScape.LOGGER.info(
            "Installed {} additional sea lanterns across every ToA floor, ceiling slab, and perimeter wall",
            placed
        );
    }

    private static int placeToaSurfaceSeaLantern(ArenaPlacer p, int x, int y, int z) {
        BlockPos position = p.pos(x, y, z);
        // Returns 1 only when a block is actually replaced, so the logged total counts only
        // lanterns that earlier lighting passes had not already placed.
        BlockState existing = p.stateAt(position);
        if (existing.is(Blocks.SEA_LANTERN)) {
            return 0;
        }
        // Only replace plain solid full blocks.
        if (existing.isAir() || existing.hasBlockEntity()
            || !existing.getFluidState().isEmpty()
            || !existing.isCollisionShapeFullBlock(p.level(), position)) {
            return 0;
        }
        p.set(x, y, z, state(Blocks.SEA_LANTERN));
        return 1;
    }

    private static void buildCoxRoom(ArenaPlacer p, CoxRoom room) {
        BlockState floor = state(Blocks.POLISHED_TUFF);
        BlockState trim = state(Blocks.COPPER_BLOCK);
        BlockState walls = state(Blocks.TUFF_BRICKS);
        BlockState roof = state(Blocks.CHISELED_TUFF_BRICKS);
        switch (room.type()) {
            case SCAVENGERS, RESOURCE -> {
                floor = state(Blocks.COARSE_DIRT);
                trim = state(Blocks.SPRUCE_LOG);
                walls = state(Blocks.TUFF_BRICKS);
                roof = state(Blocks.DEEPSLATE_BRICKS);
            }
            case ICE_DEMON -> {
                floor = state(Blocks.PACKED_ICE);
                trim = state(Blocks.BLUE_ICE);
                walls = state(Blocks.DEEPSLATE_BRICKS);
                roof = state(Blocks.PACKED_ICE);
            }
            case VESPULA -> {
                floor = state(Blocks.END_STONE_BRICKS);
                trim = state(Blocks.CRYING_OBSIDIAN);
                walls = state(Blocks.PURPUR_BLOCK);
                roof = state(Blocks.OBSIDIAN);
            }
            case MUTTADILES -> {
                floor = state(Blocks.MOSSY_STONE_BRICKS);
                trim = state(Blocks.DARK_PRISMARINE);
                walls = state(Blocks.TUFF_BRICKS);
                roof = state(Blocks.MOSS_BLOCK);
            }
            // Other room types keep the tuff and copper palette set above.
            default -> {}
        }

        vaultedRoom(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ(), 10, 5,
            floor, trim, walls, roof, trim);

        // Elevated rooms get four support pillars down to ground level.
        if (room.floorY() > 0) {
            // 3×3 pillars centred 3 blocks in from each corner, running from y 0 to one below the
            // floor. For x 0 and halfX 10, they are centred on -7 and 7.
            for (int px : new int[]{room.x() - room.halfX() + 3, room.x() + room.halfX() - 3}) {
                for (int pz : new int[]{room.z() - room.halfZ() + 3, room.z() + room.halfZ() - 3}) {
                    p.fill(px - 1, 0, pz - 1, px + 1, room.floorY() - 1, pz + 1, state(Blocks.TUFF_BRICKS));
                }
            }
        }

        // Decoration and lighting come after the shell is built.
        decorateCoxRoom(p, room);
        addRoomLanterns(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ(), 14, false);
        addRaidRoomLighting(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ());
    }

}
