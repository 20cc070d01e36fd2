package com.alsavia.anotherscape.arena;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Static helpers that place the raid layout through an ArenaPlacer. Each call works on absolute
 * block coordinates, and the order of calls inside a helper is part of the result.
 */
public final class OsrsRaidSchematicBuilder {
    private static final ResourceKey<LootTable> RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_rare"));
    private static final ResourceKey<LootTable> EPIC_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_epic"));
    private static final ResourceKey<LootTable> LEGENDARY_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_legendary"));

    /**
     * One loot container: its block position, the direction it faces and the loot table it draws
     * from.
     */
    private record ChestSpot(int x, int y, int z, Direction facing, ResourceKey<LootTable> loot) {}

    private static void buildToaPavilion(ArenaPlacer p, int x, int y, int z, int halfX, int halfZ, BlockState accent, boolean soul) {
        borderedFloor(p, x, y, z, halfX, halfZ, state(Blocks.SMOOTH_SANDSTONE), accent);
        // The four pillars sit one block inside the floor's outer edge, one at each corner.
        int[] xs = {-halfX + 1, halfX - 1};
        int[] zs = {-halfZ + 1, halfZ - 1};
        for (int dx : xs) {
            for (int dz : zs) {
                p.fill(x + dx, y + 1, z + dz, x + dx, y + 7, z + dz, state(Blocks.CHISELED_SANDSTONE));
                // The lantern is placed after the pillar fill and falls inside the column's span,
                // so it takes the place of the pillar block at y + 6.
                p.set(x + dx, y + 6, z + dz, soul ? state(Blocks.SOUL_LANTERN) : state(Blocks.LANTERN));
            }
        }
        p.fill(x - halfX, y + 8, z - halfZ, x + halfX, y + 8, z + halfZ, accent);
        p.fill(x - halfX + 2, y + 9, z - halfZ + 2, x + halfX - 2, y + 9, z + halfZ - 2, state(Blocks.CUT_SANDSTONE));
    }

    private static void buildToaPalm(ArenaPlacer p, int x, int baseY, int z) {
        p.fill(x, baseY, z, x, baseY + 7, z, state(Blocks.JUNGLE_LOG));
        p.fill(x - 4, baseY + 7, z, x + 4, baseY + 7, z, persistentLeaves(Blocks.JUNGLE_LEAVES));
        p.fill(x, baseY + 7, z - 4, x, baseY + 7, z + 4, persistentLeaves(Blocks.JUNGLE_LEAVES));
        p.fill(x - 2, baseY + 8, z - 2, x + 2, baseY + 8, z + 2, persistentLeaves(Blocks.JUNGLE_LEAVES));
        p.set(x, baseY + 9, z, state(Blocks.LANTERN));
    }

    private static void buildToaFarmGroves(ArenaPlacer p) {
        final int[][] trees = {
                {-97, -62}, {-96, 92}, {97, -62}, {99, 50}, {-78, 46}, {77, 66}
        };
        // Each entry is {x, z}. The palms start at y 21.
        for (int[] tree : trees) buildToaPalm(p, tree[0], 21, tree[1]);
    }

    private static void restoreToaPersistentFoliage(ArenaPlacer p) {
        final int babaY = 72;
        final int[][] babaRoseTrunks = {{-22, -14}, {22, -14}, {-20, 12}, {20, 10}};
        for (int[] trunk : babaRoseTrunks) {
            p.fill(trunk[0] - 1, babaY + 1, trunk[1] - 1, trunk[0] + 1, babaY + 10, trunk[1] + 1, state(Blocks.ACACIA_LOG));
            p.fill(trunk[0] - 4, babaY + 9, trunk[1] - 4, trunk[0] + 4, babaY + 13, trunk[1] + 4, persistentLeaves(Blocks.ACACIA_LEAVES));
        }

        final int[][] nineTailsTrunks = {{-38, -24}, {38, -24}, {-38, 24}, {38, 24}};
        for (int[] trunk : nineTailsTrunks) {
            p.fill(trunk[0] - 1, 21, trunk[1] - 1, trunk[0] + 1, 30, trunk[1] + 1, state(Blocks.JUNGLE_LOG));
            p.fill(trunk[0] - 5, 28, trunk[1] - 5, trunk[0] + 5, 33, trunk[1] + 5, persistentLeaves(Blocks.JUNGLE_LEAVES));
        }

        final int[][] teamShadeTrunks = {{47, 52}, {117, 52}, {48, 92}, {116, 92}};
        for (int[] trunk : teamShadeTrunks) buildToaPalm(p, trunk[0], 21, trunk[1]);
        buildToaFarmGroves(p);
        buildToaLowestFloorJungle(p);
    }

    private static void buildToaLowestFloorJungle(ArenaPlacer p) {
        // Large rooted jungle trees near the outer edges of the lowest floor: x, z and trunk height.
        final int[][] trunks = {
                {-143, -116, 24}, {143, -116, 23}, {-143, 116, 25}, {143, 116, 24},
                {-143, -42, 23}, {143, -42, 25}, {-143, 42, 25}, {143, 42, 23},
                {-104, -143, 24}, {0, -143, 25}, {104, -143, 24},
                {-104, 143, 23}, {104, 143, 24}
        };
        for (int[] trunk : trunks) buildToaRootedJungleTree(p, trunk[0], 20, trunk[1], trunk[2]);
    }

    private static void buildToaRootedJungleTree(ArenaPlacer p, int x, int baseY, int z, int height) {
        BlockState log = state(Blocks.JUNGLE_LOG);
        BlockState rootX = log.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        BlockState rootZ = log.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
        // The axis with the larger distance from the origin counts as radial. Ties go to X. For
        // (-143, -116) X is radial, giving a 10 by 14 canopy; for (0, -143) Z is radial, giving 14
        // by 10.
        boolean radialAlongX = Math.abs(x) >= Math.abs(z);
        int radialRoot = 10;
        int tangentRoot = 14;
        int canopyX = radialAlongX ? radialRoot : tangentRoot;
        int canopyZ = radialAlongX ? tangentRoot : radialRoot;
        // For example, with base 20 and height 24 the canopy centre is at y 42.
        int canopyY = baseY + height - 2;

        // Asymmetric canopy: one broad body plus side wings, stretched radially or tangentially
        // depending on which axis points away from the center.
        placeToaJungleCanopyLobe(p, x, canopyY, z, canopyX, 5, canopyZ);
        if (radialAlongX) {
            placeToaJungleCanopyLobe(p, x, canopyY, z - 6, 8, 4, 9);
            placeToaJungleCanopyLobe(p, x, canopyY + 1, z + 6, 8, 4, 9);
            placeToaJungleCanopyLobe(p, x, canopyY + 4, z, 7, 4, 10);
            placeToaJungleCanopyLobe(p, x, canopyY - 5, z, 8, 3, 10);
        } else {
            placeToaJungleCanopyLobe(p, x - 6, canopyY, z, 9, 4, 8);
            placeToaJungleCanopyLobe(p, x + 6, canopyY + 1, z, 9, 4, 8);
            placeToaJungleCanopyLobe(p, x, canopyY + 4, z, 10, 4, 7);
            placeToaJungleCanopyLobe(p, x, canopyY - 5, z, 10, 3, 8);
        }

        // A tapered trunk: wide and rounded at the base, a single column near the top.
        for (int dy = 1; dy <= height; dy++) {
            // With height 24: dy 1 to 14 is radius 2, dy 15 to 20 is a 3 by 3, and dy 21 to 24 is
            // a single column.
            int thickness = dy <= height - 10 ? 2 : dy <= height - 4 ? 1 : 0;
            for (int dx = -thickness; dx <= thickness; dx++) {
                for (int dz = -thickness; dz <= thickness; dz++) {
                    // Only the four corners of the 5 by 5 are dropped (2² + 2² = 8 > 6), while 2²
                    // + 1² = 5 stays.
                    if (thickness == 2 && dx * dx + dz * dz > 6) continue;
                    p.set(x + dx, baseY + dy, z + dz, log);
                }
            }
        }

        // Root buttresses along both axes and the four diagonals.
        int rootXLength = radialAlongX ? radialRoot : tangentRoot;
        int rootZLength = radialAlongX ? tangentRoot : radialRoot;
        buildToaJungleRoot(p, x, baseY, z, 1, 0, rootXLength, rootX);
        buildToaJungleRoot(p, x, baseY, z, -1, 0, rootXLength, rootX);
        buildToaJungleRoot(p, x, baseY, z, 0, 1, rootZLength, rootZ);
        buildToaJungleRoot(p, x, baseY, z, 0, -1, rootZLength, rootZ);
        // The diagonal roots always use the X-axis log, whatever their direction.
        buildToaJungleRoot(p, x, baseY, z, 1, 1, 8, rootX);
        buildToaJungleRoot(p, x, baseY, z, -1, 1, 8, rootX);
        buildToaJungleRoot(p, x, baseY, z, 1, -1, 8, rootX);
        buildToaJungleRoot(p, x, baseY, z, -1, -1, 8, rootX);

        // Low cantilever branches: structural arms rather than generic leaf cubes.
        int branchY = baseY + height - 8;
        int branchX = radialAlongX ? 8 : 11;
        int branchZ = radialAlongX ? 11 : 8;
        p.fill(x - branchX, branchY, z, x + branchX, branchY, z, rootX);
        p.fill(x, branchY + 2, z - branchZ, x, branchY + 2, z + branchZ, rootZ);
        for (int i = 1; i <= 8; i++) {
            // Integer division raises the limbs by one at i = 3 and i = 6. Two of the diagonals
            // run one block higher than the other two.
            int limbY = branchY + 1 + i / 3;
            p.set(x + i, limbY, z + i, rootX);
            p.set(x - i, limbY + 1, z + i, rootX);
            p.set(x + i, limbY + 1, z - i, rootX);
            p.set(x - i, limbY, z - i, rootX);
        }
    }

    private static void buildToaJungleRoot(ArenaPlacer p, int x, int baseY, int z, int dx, int dz, int length, BlockState rootLog) {
        for (int i = 1; i <= length; i++) {
            // The root steps down toward the ground: +3 for i 1 to 3, +2 for 4 to 7, +1 for 8 to
            // 10, then at base level. Length-10 roots never reach base level; only the 14-long
            // ones do.
            int y = baseY + (i <= 3 ? 3 : i <= 7 ? 2 : i <= 10 ? 1 : 0);
            int rx = x + dx * i;
            int rz = z + dz * i;
            p.set(rx, y, rz, rootLog);
            // The first five blocks are doubled sideways, in +x for Z roots and in +z for X roots.
            // Diagonal roots stay one block wide.
            if (i <= 5) {
                if (dx == 0) p.set(rx + 1, y, rz, rootLog);
                else if (dz == 0) p.set(rx, y, rz + 1, rootLog);
            }
        }
    }

    private static void placeToaJungleCanopyLobe(ArenaPlacer p, int centerX, int centerY, int centerZ, int rx, int ry, int rz) {
        for (int x = -rx; x <= rx; x++) {
            for (int y = -ry; y <= ry; y++) {
                for (int z = -rz; z <= rz; z++) {
                    // The +0.25 keeps the axis tips inside the ellipsoid. With rx 10, x = 10 gives
                    // 10 / 10.25 ≈ 0.976, which is under 1.
                    double nx = x / (rx + 0.25);
                    double ny = y / (ry + 0.25);
                    double nz = z / (rz + 0.25);
                    if (nx * nx + ny * ny + nz * nz > 1.0D) continue;
                    // floorMod keeps the value non-negative for negative coordinates. The choice
                    // depends only on world position, and roughly 1 cell in 29 becomes flowering.
                    // (0,0,0) gives 0, which is flowering; (1,0,0) gives 31 mod 29 = 2, which is
                    // jungle.
                    long noise = Math.floorMod((centerX + x) * 31 + (centerY + y) * 13 + (centerZ + z) * 17, 29);
                    Block leaf = noise == 0 ? Blocks.FLOWERING_AZALEA_LEAVES : Blocks.JUNGLE_LEAVES;
                    p.set(centerX + x, centerY + y, centerZ + z, persistentLeaves(leaf));
                }
            }
        }
    }

    private static void carveDoorTowardCenter(ArenaPlacer p, int x, int y, int z, int halfX, int halfZ, int width, BlockState frame) {
        // Any width below 2 still opens 3 blocks. Width 4 gives half 2, so the opening is 5 wide
        // and the lintel is 7 wide.
        int half = Math.max(1, width / 2);
        if (Math.abs(x) >= Math.abs(z)) {
            // Picks the wall on the side nearer the origin. When x is 0, signum is 0, so the cut
            // falls on x itself rather than on a wall.
            int side = x - Integer.signum(x) * halfX;
            p.fill(side, y + 1, z - half, side, y + 4, z + half, state(Blocks.AIR));
            p.fill(side, y + 5, z - half - 1, side, y + 5, z + half + 1, frame);
        } else {
            int side = z - Integer.signum(z) * halfZ;
            p.fill(x - half, y + 1, side, x + half, y + 4, side, state(Blocks.AIR));
            p.fill(x - half - 1, y + 5, side, x + half + 1, y + 5, side, frame);
        }
    }

    private static void buildToaPathX(ArenaPlacer p, int x1, int x2, int y, int z, int halfWidth, BlockState path, BlockState edge) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        p.fill(minX, y, z - halfWidth, maxX, y, z + halfWidth, path);
        // The edge rows overwrite the outer path rows. With halfWidth 0, the edge covers the whole
        // path.
        p.fill(minX, y, z - halfWidth, maxX, y, z - halfWidth, edge);
        p.fill(minX, y, z + halfWidth, maxX, y, z + halfWidth, edge);
    }

    private static void buildToaPathZ(ArenaPlacer p, int x, int z1, int z2, int y, int halfWidth, BlockState path, BlockState edge) {
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        p.fill(x - halfWidth, y, minZ, x + halfWidth, y, maxZ, path);
        p.fill(x - halfWidth, y, minZ, x - halfWidth, y, maxZ, edge);
        p.fill(x + halfWidth, y, minZ, x + halfWidth, y, maxZ, edge);
    }

    private static void buildToaEntrance(ArenaPlacer p) {
        p.fill(-22, 0, 150, 22, 0, 164, state(Blocks.SMOOTH_SANDSTONE));
        int[] xs = {-18, 18};
        for (int x : xs) obelisk(p, x, 4, 154, 18, state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
        archwayZ(p, 0, 0, 154, 10, 17, 4, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
    }

    /**
     * Passing no spots places nothing.
     */
    private static void placeRaidEndChests(ArenaPlacer p, ChestSpot... chests) {
        for (ChestSpot chest : chests) {
            placeRaidChest(p, chest.x(), chest.y(), chest.z(), chest.facing(), chest.loot());
        }
    }

    private static void placeRaidChest(ArenaPlacer p, int x, int y, int z, Direction facing, ResourceKey<LootTable> loot) {
        // A marker block under the chest shows the loot tier; the chest spot and the block above it
        // are cleared before the chest is placed.
        p.set(x, y - 1, z, chestMarker(loot));
        // The cell above is cleared too, so nothing solid sits on the chest lid, which would keep
        // it from opening.
        p.fill(x, y, z, x, y + 1, z, state(Blocks.AIR));
        p.lootChest(x, y, z, facing, loot);
    }

    private static BlockState chestMarker(ResourceKey<LootTable> loot) {
        // This is an identity comparison. Only these three constants get a tier block; any other
        // key, including null, gets iron.
        if (loot == LEGENDARY_LOOT) return state(Blocks.GOLD_BLOCK);
        if (loot == EPIC_LOOT) return state(Blocks.EMERALD_BLOCK);
        if (loot == RARE_LOOT) return state(Blocks.DIAMOND_BLOCK);
        return state(Blocks.IRON_BLOCK);
    }

    private static void placeRaidBarrel(ArenaPlacer p, int x, int y, int z, Direction facing, ResourceKey<LootTable> loot) {
        // Barrels always get a gold marker, whatever their loot table.
        p.set(x, y - 1, z, state(Blocks.GOLD_BLOCK));
        p.fill(x, y, z, x, y + 1, z, state(Blocks.AIR));
        p.lootBarrel(x, y, z, facing, loot);
    }

    private static void vaultedRoom(ArenaPlacer p, int cx, int y, int cz, int halfX, int halfZ, int wallHeight,
                                    int roofRise, BlockState floor, BlockState border, BlockState wall,
                                    BlockState roofA, BlockState roofB) {
        int totalHeight = wallHeight + roofRise;
        // Air is cleared only inside the walls, up to one below the highest roof point.
        p.fill(cx - halfX + 1, y + 1, cz - halfZ + 1, cx + halfX - 1, y + totalHeight - 1, cz + halfZ - 1, state(Blocks.AIR));
        borderedFloor(p, cx, y, cz, halfX, halfZ, floor, border);
        p.fill(cx - halfX, y + 1, cz - halfZ, cx - halfX, y + wallHeight, cz + halfZ, wall);
        p.fill(cx + halfX, y + 1, cz - halfZ, cx + halfX, y + wallHeight, cz + halfZ, wall);
        for (int x = -halfX; x <= halfX; x++) {
            // The roof follows a half-ellipse: full rise at the centre and 0 at the side walls.
            // With halfX 8, roofRise 6 and x 4: t = 0.5, and 6 × √0.75 ≈ 5.2 rounds to 5. The
            // max(1, …) avoids dividing by zero when halfX is 0.
            double t = (double) x / Math.max(1, halfX);
            int rise = (int) Math.round(roofRise * Math.sqrt(Math.max(0.0D, 1.0D - t * t)));
            for (int z = cz - halfZ; z <= cz + halfZ; z++) {
                // Every twelfth row counted from the low-z edge, starting with that edge row, uses
                // roofB.
                BlockState roof = Math.floorMod(z - (cz - halfZ), 12) == 0 ? roofB : roofA;
                p.set(cx + x, y + wallHeight + rise, z, roof);
            }
            int topY = y + wallHeight + rise;
            // The end walls rise up to the roof line at each x, so they close the arch.
            for (int height = y + 1; height <= topY; height++) {
                p.set(cx + x, height, cz - halfZ, wall);
                p.set(cx + x, height, cz + halfZ, wall);
            }
        }
    }

    private static void flatRoom(ArenaPlacer p, int cx, int y, int cz, int halfX, int halfZ, int height,
                                 BlockState floor, BlockState border, BlockState wall, BlockState ceiling) {
        p.fill(cx - halfX + 1, y + 1, cz - halfZ + 1, cx + halfX - 1, y + height - 1, cz + halfZ - 1, state(Blocks.AIR));
        borderedFloor(p, cx, y, cz, halfX, halfZ, floor, border);
        p.fill(cx - halfX, y + 1, cz - halfZ, cx - halfX, y + height, cz + halfZ, wall);
        p.fill(cx + halfX, y + 1, cz - halfZ, cx + halfX, y + height, cz + halfZ, wall);
        p.fill(cx - halfX, y + 1, cz - halfZ, cx + halfX, y + height, cz - halfZ, wall);
        p.fill(cx - halfX, y + 1, cz + halfZ, cx + halfX, y + height, cz + halfZ, wall);
        p.fill(cx - halfX, y + height, cz - halfZ, cx + halfX, y + height, cz + halfZ, ceiling);
    }

    private static void borderedFloor(ArenaPlacer p, int cx, int y, int cz, int halfX, int halfZ, BlockState floor, BlockState accent) {
        p.fill(cx - halfX, y, cz - halfZ, cx + halfX, y, cz + halfZ, floor);
        p.fill(cx - halfX, y, cz - halfZ, cx + halfX, y, cz - halfZ, accent);
        p.fill(cx - halfX, y, cz + halfZ, cx + halfX, y, cz + halfZ, accent);
        p.fill(cx - halfX, y, cz - halfZ, cx - halfX, y, cz + halfZ, accent);
        p.fill(cx + halfX, y, cz - halfZ, cx + halfX, y, cz + halfZ, accent);
    }

    private static void corridorX(ArenaPlacer p, int x1, int x2, int y, int z, int halfWidth, int height,
                                  BlockState floor, BlockState wall, BlockState trim) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        p.fill(minX, y + 1, z - halfWidth + 1, maxX, y + height - 1, z + halfWidth - 1, state(Blocks.AIR));
        p.fill(minX, y, z - halfWidth, maxX, y, z + halfWidth, floor);
        p.fill(minX, y + 1, z - halfWidth, maxX, y + height, z - halfWidth, wall);
        p.fill(minX, y + 1, z + halfWidth, maxX, y + height, z + halfWidth, wall);
        p.fill(minX, y + height, z - halfWidth, maxX, y + height, z + halfWidth, wall);
        // Trim posts start at minX and repeat every 9 blocks. The windows below sit 4 blocks past
        // each post, midway between posts.
        for (int x = minX; x <= maxX; x += 9) {
            p.fill(x, y + 1, z - halfWidth, x, y + height, z - halfWidth, trim);
            p.fill(x, y + 1, z + halfWidth, x, y + height, z + halfWidth, trim);
            p.fill(x, y + height, z - halfWidth, x, y + height, z + halfWidth, trim);
        }
        BlockState window = hallwayWindowFor(wall);
        // A corridor shorter than 8 blocks gets no windows.
        for (int x = minX + 4; x <= maxX - 4; x += 9) {
            // Windows stop at y + 6, or two below the ceiling in low corridors. With height 6 they
            // span y + 3 to y + 4.
            int topY = Math.min(y + 6, y + height - 2);
            p.fill(x - 1, y + 3, z - halfWidth, x + 1, topY, z - halfWidth, window);
            p.fill(x - 1, y + 3, z + halfWidth, x + 1, topY, z + halfWidth, window);
        }
        // Lighting every ten blocks: a hanging lantern, glowstone in the floor and a torch on each wall.
        for (int x = minX + 8; x <= maxX - 8; x += 10) {
            p.set(x, y + height - 1, z, state(Blocks.CHAIN));
            p.set(x, y + height - 2, z, hangingLantern(false));
            p.set(x, y, z, state(Blocks.GLOWSTONE));
            p.set(x, y + 3, z - halfWidth + 1, wallTorch(Direction.SOUTH));
            p.set(x, y + 3, z + halfWidth - 1, wallTorch(Direction.NORTH));
        }
    }

    private static void corridorZ(ArenaPlacer p, int x, int z1, int z2, int y, int halfWidth, int height,
                                  BlockState floor, BlockState wall, BlockState trim) {
        // This is a level corridor: the stair version is given the same y at both ends.
        stairCorridorZ(p, x, z1, y, z2, y, halfWidth, height, floor, wall, trim);
    }

}
