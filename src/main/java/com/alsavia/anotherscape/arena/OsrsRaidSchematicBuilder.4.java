package com.alsavia.anotherscape.arena;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class OsrsRaidSchematicBuilder {
    /**
     * Index-paired with FRESH_TOA_TIER_RADII, so both need the same length. Each tier is 20 high
     * and its ceiling is the next tier's floor.
     */
    private static final int[] FRESH_TOA_FLOOR_YS = {0, 20, 40, 60, 80};
    private static final int[] FRESH_TOA_TIER_RADII = {140, 127, 105, 83, 60};

    /**
     * Rectangles are given as centre plus half-extent, and each side is widened by gap.
     * Comparisons are inclusive, so touching counts as overlap. For example, x 0 ± 5 and x 12 ± 5
     * with gap 1 give 6 ≥ 6, which is true.
     */
    private static boolean rectanglesOverlap(int ax, int az, int ahx, int ahz, int bx, int bz, int bhx, int bhz, int gap) {
        return ax - ahx - gap <= bx + bhx + gap && ax + ahx + gap >= bx - bhx - gap
                && az - ahz - gap <= bz + bhz + gap && az + ahz + gap >= bz - bhz - gap;
    }

    /**
     * Returns -1 when floorY is not a tier height, so callers must check before indexing.
     */
    private static int freshToaFloorIndex(int floorY) {
        for (int i = 0; i < FRESH_TOA_FLOOR_YS.length; i++) {
            if (FRESH_TOA_FLOOR_YS[i] == floorY) {
                return i;
            }
        }
        return -1;
    }

    private static void buildFreshToaTier(ArenaPlacer placer, int radius, int floorY) {
        BlockState floor = state(Blocks.SMOOTH_SANDSTONE);
        BlockState shell = state(Blocks.CUT_SANDSTONE);
        BlockState border = state(Blocks.CHISELED_SANDSTONE);
        BlockState gold = state(Blocks.GOLD_BLOCK);
        borderedFloor(placer, 0, floorY, 0, radius, radius, floor, border);
        placer.fill(-radius, floorY + 1, -radius, -radius, floorY + 20, radius, shell);
        placer.fill(radius, floorY + 1, -radius, radius, floorY + 20, radius, shell);
        placer.fill(-radius, floorY + 1, -radius, radius, floorY + 20, -radius, shell);
        placer.fill(-radius, floorY + 1, radius, radius, floorY + 20, radius, shell);
        // The gold band overwrites shell blocks, so it must follow the shell fills.
        placer.fill(-radius, floorY + 15, -radius, -radius, floorY + 16, radius, gold);
        placer.fill(radius, floorY + 15, -radius, radius, floorY + 16, radius, gold);
        placer.fill(-radius, floorY + 15, -radius, radius, floorY + 16, -radius, gold);
        placer.fill(-radius, floorY + 15, radius, radius, floorY + 16, radius, gold);
        // Runs after the walls and shares their y + 20 row.
        borderedFloor(placer, 0, floorY + 20, 0, radius, radius, floor, border);
        // Tiers at 0, 40 and 80 get orange glass, and tiers at 20 and 60 get light blue.
        BlockState windowGlass = floorY % 40 == 0 ? state(Blocks.ORANGE_STAINED_GLASS) : state(Blocks.LIGHT_BLUE_STAINED_GLASS);
        // Windows are 5 × 5, every 24 blocks, starting 18 in from the corner, and any within 12 of
        // the centre line are skipped. At radius 140 the offsets are -122, -98, -74, -50, -26, 22,
        // 46, 70, 94 and 118; -2 is dropped.
        for (int offset = -radius + 18; offset <= radius - 18; offset += 24) {
            if (Math.abs(offset) < 12) {
                continue;
            }
            placer.fill(offset - 2, floorY + 6, -radius, offset + 2, floorY + 10, -radius, windowGlass);
            placer.fill(offset - 2, floorY + 6, radius, offset + 2, floorY + 10, radius, windowGlass);
            placer.fill(-radius, floorY + 6, offset - 2, -radius, floorY + 10, offset + 2, windowGlass);
            placer.fill(radius, floorY + 6, offset - 2, radius, floorY + 10, offset + 2, windowGlass);
        }
    }

    private static void buildFreshToaTerraceInfrastructure(ArenaPlacer placer) {
        for (int i = 0; i < FRESH_TOA_FLOOR_YS.length; i++) {
            int y = FRESH_TOA_FLOOR_YS[i];
            int radius = FRESH_TOA_TIER_RADII[i];
            BlockState path = state(Blocks.SMOOTH_SANDSTONE);
            BlockState accent = i % 2 == 0 ? state(Blocks.GOLD_BLOCK) : state(Blocks.LAPIS_BLOCK);
            buildToaPathX(placer, -radius + 6, radius - 6, y, 0, 2, path, accent);
            buildToaPathZ(placer, 0, -radius + 6, radius - 6, y, 2, path, accent);
            // The lamps replace path blocks at floor level, so they must come after the path
            // calls.
            for (int x = -radius + 12; x <= radius - 12; x += 16) {
                placer.set(x, y, 0, state(Blocks.SEA_LANTERN));
            }
            for (int z = -radius + 12; z <= radius - 12; z += 16) {
                placer.set(0, y, z, state(Blocks.SEA_LANTERN));
            }
            // Posts stand 7 in from the wall on the -x, +x and -z sides only. The lantern at y +
            // 16 hangs under chain up to the ceiling at y + 20.
            int edge = radius - 7;
            for (int[] lamp : new int[][] {{-edge, 0}, {edge, 0}, {0, -edge}}) {
                placer.fill(lamp[0], y + 1, lamp[1], lamp[0], y + 15, lamp[1], state(Blocks.CHISELED_SANDSTONE));
                // These lanterns replace post blocks, so they come after the post fill.
                placer.set(lamp[0], y + 5, lamp[1], state(Blocks.SEA_LANTERN));
                placer.set(lamp[0], y + 11, lamp[1], state(Blocks.SEA_LANTERN));
                placer.fill(lamp[0], y + 17, lamp[1], lamp[0], y + 19, lamp[1], state(Blocks.CHAIN));
                placer.set(lamp[0], y + 16, lamp[1], hangingLantern(false));
            }
        }
    }

    private enum ToaPlotKind {
        BUILDING,
        CROP,
        STALL
    }

    // Only market stalls are (re)built by this pass.
    private static void buildFreshToaTerracePlots(ArenaPlacer placer) {
        for (ToaTerracePlot plot : FRESH_TOA_PLOTS) {
            if (plot.kind() == ToaPlotKind.STALL) {
                switch (plot.kind()) {
                    case BUILDING -> buildFreshToaBuilding(placer, plot);
                    case CROP -> buildFreshToaCropPlot(placer, plot);
                    case STALL -> buildFreshToaMarketStall(placer, plot);
                }
            }
        }
    }

    private static void buildFreshToaBuilding(ArenaPlacer placer, ToaTerracePlot b) {
        int x = b.x();
        int y = b.floorY();
        int z = b.z();
        int hx = b.halfX();
        int hz = b.halfZ();
        BlockState wall = state(b.detail());
        BlockState floor = state(Blocks.SMOOTH_SANDSTONE);
        BlockState trim = state(Blocks.CUT_SANDSTONE);
        BlockState roof = state(Blocks.CHISELED_SANDSTONE);
        flatRoom(placer, x, y, z, hx, hz, 7, floor, wall, trim, roof);
        carveDoorTowardCenter(placer, x, y, z, hx, hz, 3, state(Blocks.GOLD_BLOCK));
        for (int layer = 0; layer < 3; layer++) {
            int shrink = layer;
            // Math.max(1, …) keeps each roof layer at least 3 wide. For hx = 5, the layers are
            // half 5, 4 and 3.
            placer.fill(x - Math.max(1, hx - shrink), y + 8 + layer, z - Math.max(1, hz - shrink),
                    x + Math.max(1, hx - shrink), y + 8 + layer, z + Math.max(1, hz - shrink),
                    layer % 2 == 0 ? wall : state(Blocks.SMOOTH_SANDSTONE));
        }
        placer.set(x, y + 1, z, state(Blocks.CRAFTING_TABLE));
        placer.set(x - Math.max(1, hx - 2), y + 1, z, state(Blocks.BARREL));
        placer.set(x + Math.max(1, hx - 2), y + 1, z, state(Blocks.BOOKSHELF));
        placer.set(x, y + 6, z, hangingLantern(false));
    }

    private static void buildFreshToaCropPlot(ArenaPlacer placer, ToaTerracePlot plot) {
        int x = plot.x();
        int y = plot.floorY();
        int z = plot.z();
        int hx = plot.halfX();
        int hz = plot.halfZ();
        placer.fill(x - hx, y - 1, z - hz, x + hx, y - 1, z + hz, state(Blocks.SMOOTH_SANDSTONE));
        placer.fill(x - hx, y, z - hz, x + hx, y, z + hz, state(Blocks.FARMLAND));
        placer.fill(x, y, z - hz + 1, x, y, z + hz - 1, state(Blocks.WATER));
        // px runs in steps of 2 from -hx + 1. It hits 0, the water column, only when hx is odd,
        // and that column is skipped so wheat is not placed on water.
        for (int px = -hx + 1; px <= hx - 1; px += 2) {
            if (px == 0) {
                continue;
            }
            for (int pz = -hz + 1; pz <= hz - 1; pz += 2) {
                placer.set(x + px, y + 1, z + pz, state(Blocks.WHEAT));
            }
        }
        placer.fill(x - hx - 1, y + 1, z - hz - 1, x + hx + 1, y + 1, z - hz - 1, state(Blocks.OAK_FENCE));
        placer.fill(x - hx - 1, y + 1, z + hz + 1, x + hx + 1, y + 1, z + hz + 1, state(Blocks.OAK_FENCE));
        placer.fill(x - hx - 1, y + 1, z - hz - 1, x - hx - 1, y + 1, z + hz + 1, state(Blocks.OAK_FENCE));
        placer.fill(x + hx + 1, y + 1, z - hz - 1, x + hx + 1, y + 1, z + hz + 1, state(Blocks.OAK_FENCE));
        // The gate replaces the middle fence block on the -z side, so it comes after the fences.
        placer.set(x, y + 1, z - hz - 1, state(Blocks.OAK_FENCE_GATE));
        lanternPost(placer, x - hx - 1, y + 1, z - hz - 1, state(Blocks.CHISELED_SANDSTONE), false);
    }

    private static void buildFreshToaMarketStall(ArenaPlacer placer, ToaTerracePlot plot) {
        int x = plot.x();
        int y = plot.floorY();
        int z = plot.z();
        int hx = plot.halfX();
        int hz = plot.halfZ();
        BlockState canopy = state(plot.detail());
        borderedFloor(placer, x, y, z, hx, hz, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        for (int sx : new int[] {-hx, hx}) {
            for (int sz : new int[] {-hz, hz}) {
                placer.fill(x + sx, y + 1, z + sz, x + sx, y + 5, z + sz, state(Blocks.STRIPPED_ACACIA_LOG));
            }
        }
        for (int px = -hx; px <= hx; px++) {
            // floorMod keeps the stripes alternating across negative offsets, where px % 2 would
            // give -1.
            placer.fill(x + px, y + 6, z - hz, x + px, y + 6, z + hz,
                    Math.floorMod(px, 2) == 0 ? canopy : state(Blocks.WHITE_TERRACOTTA));
        }
        placer.fill(x - hx + 1, y + 1, z + hz - 1, x + hx - 1, y + 1, z + hz - 1, state(Blocks.SMOOTH_SANDSTONE_SLAB));
        placer.set(x, y + 1, z - hz + 1, state(Blocks.BARREL));
        placer.set(x, y + 5, z, hangingLantern(false));
    }

    private static void buildFreshToaCrownAquarium(ArenaPlacer placer) {
        int cy = 100;
        int radius = 30;
        BlockState floor = state(Blocks.DARK_PRISMARINE);
        BlockState shell = state(Blocks.GOLD_BLOCK);
        BlockState water = state(Blocks.WATER);
        BlockState light = state(Blocks.SEA_LANTERN);
        ellipseFloorAt(placer, 0, cy, 0, radius, radius, floor, shell);
        placer.ellipsoidDome(0, cy, 0, radius, radius, 20, shell, state(Blocks.CYAN_STAINED_GLASS));
        for (int x = -radius + 1; x <= radius - 1; x++) {
            for (int z = -radius + 1; z <= radius - 1; z++) {
                for (int y = 1; y <= 19; y++) {
                    // The water region is one block inside the dome on every axis, and it starts
                    // at y = 1, so the glass shell and the floor at cy are left in place.
                    if (insideDomeShell(x, y, z, radius - 1, radius - 1, 19)) {
                        placer.set(x, cy + y, z, water);
                    }
                }
            }
        }
        Block[] corals = {Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK, Blocks.FIRE_CORAL_BLOCK};
        int[][] coralBeds = {{-18, -10}, {-15, 12}, {-6, -18}, {6, 17}, {16, -11}, {19, 8}};
        for (int i = 0; i < coralBeds.length; i++) {
            int[] bed = coralBeds[i];
            // The corals cycle through the four types, so six beds give tube, brain, bubble, fire,
            // tube, brain.
            placer.fill(bed[0] - 2, cy + 1, bed[1] - 2, bed[0] + 2, cy + 1, bed[1] + 2, state(corals[i % corals.length]));
            // The pickle replaces the water just placed above each bed.
            placer.set(bed[0], cy + 2, bed[1], state(Blocks.SEA_PICKLE));
        }
        for (int[] lamp : new int[][] {{-18, -18}, {18, -18}, {-18, 18}, {18, 18}, {0, 0}}) {
            placer.set(lamp[0], cy + 1, lamp[1], light);
        }
        openToaAquariumRoof(placer);
    }

    /**
     * Clears the shell left at the earlier radii. Walls at a changed radius are removed, and the
     * floor (y) and ceiling (y + 20) ring outside the new square is removed only where the tier
     * shrank. Tier 2 keeps 105, so it is skipped entirely. Tier 0 goes from 155 to 140, which
     * clears a 15-block ring at y = 0 and y = 20.
     */
    private static void clearLegacyToaShellForCompactRebuild(ArenaPlacer placer) {
        int[] oldRadii = {155, 130, 105, 80, 55};
        // Mirrors FRESH_TOA_TIER_RADII. If the two drift apart, this pass clears walls that no
        // longer exist or keeps ones that do.
        int[] newRadii = {140, 127, 105, 83, 60};
        for (int tier = 0; tier < oldRadii.length; tier++) {
            int oldRadius = oldRadii[tier];
            int newRadius = newRadii[tier];
            int y = tier * 20;
            if (oldRadius != newRadius) {
                placer.fill(-oldRadius, y + 1, -oldRadius, -oldRadius, y + 20, oldRadius, state(Blocks.AIR));
                placer.fill(oldRadius, y + 1, -oldRadius, oldRadius, y + 20, oldRadius, state(Blocks.AIR));
                placer.fill(-oldRadius, y + 1, -oldRadius, oldRadius, y + 20, -oldRadius, state(Blocks.AIR));
                placer.fill(-oldRadius, y + 1, oldRadius, oldRadius, y + 20, oldRadius, state(Blocks.AIR));
            }
            // Tiers 3 and 4 grew (80 to 83, 55 to 60), so only their old walls go. Those walls sit
            // inside the new radii, and their fills reach y + 20, so running this after the
            // rebuild would cut through the new ceiling.
            if (oldRadius <= newRadius) {
                continue;
            }
            for (int x = -oldRadius; x <= oldRadius; x++) {
                for (int z = -oldRadius; z <= oldRadius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) > newRadius) {
                        placer.set(x, y, z, state(Blocks.AIR));
                        placer.set(x, y + 20, z, state(Blocks.AIR));
                    }
                }
            }
        }
    }

    /**
     * The ground tier uses fixed boxes. None reaches into |x| ≤ 72, |z| ≤ 77, which holds the
     * WARDENS room (half 72 × 58).
     */
    private static void clearToaTerracesForTownRebuild(ArenaPlacer placer) {
        placer.fill(-136, 1, -135, 136, 19, -78, state(Blocks.AIR));
        placer.fill(-136, 1, 78, 136, 19, 135, state(Blocks.AIR));
        placer.fill(-137, 1, -40, -73, 19, 40, state(Blocks.AIR));
        placer.fill(73, 1, -40, 137, 19, 40, state(Blocks.AIR));
        // The outer halves equal FRESH_TOA_TIER_RADII for floors 20 to 80.
        clearToaTerraceForTownRebuild(placer, 20, 127, ToaFloor.ZEBAK.halfX, ToaFloor.ZEBAK.halfZ);
        clearToaTerraceForTownRebuild(placer, 40, 105, ToaFloor.KEPHRI.halfX, ToaFloor.KEPHRI.halfZ);
        clearToaTerraceForTownRebuild(placer, 60, 83, ToaFloor.AKKHA.halfX, ToaFloor.AKKHA.halfZ);
        clearToaTerraceForTownRebuild(placer, 80, 60, ToaFloor.BABA.halfX, ToaFloor.BABA.halfZ);
    }

    /**
     * Clears y + 1..y + 19, leaving this terrace's floor and ceiling, in the ring between the
     * outer wall and the centre room. The two x strips span the full depth and the two z strips
     * fill only the gap between them, so no box overlaps. For ZEBAK (127, 56, 38), the range is
     * -126..126 and |x| ≤ 56, |z| ≤ 38 is kept.
     */
    private static void clearToaTerraceForTownRebuild(ArenaPlacer placer, int floorY, int outerHalf, int centerHalfX, int centerHalfZ) {
        BlockState air = state(Blocks.AIR);
        int minXZ = -outerHalf + 1;
        int maxXZ = outerHalf - 1;
        placer.fill(minXZ, floorY + 1, minXZ, -centerHalfX - 1, floorY + 19, maxXZ, air);
        placer.fill(centerHalfX + 1, floorY + 1, minXZ, maxXZ, floorY + 19, maxXZ, air);
        placer.fill(-centerHalfX, floorY + 1, minXZ, centerHalfX, floorY + 19, -centerHalfZ - 1, air);
        placer.fill(-centerHalfX, floorY + 1, centerHalfZ + 1, centerHalfX, floorY + 19, maxXZ, air);
    }

    private static void buildCoxTightropeParkour(ArenaPlacer placer) {
        CoxRoom room = COX_CM_ROOMS[10];
        int y = room.floorY();
        BlockState pad = state(Blocks.POLISHED_TUFF);
        BlockState rail = state(Blocks.COPPER_BLOCK);
        BlockState step = state(Blocks.WAXED_COPPER_BLOCK);
        // The room floor inside a 3-block margin is removed first, leaving only the pads and
        // treads below to stand on.
        placer.fill(room.x() - room.halfX() + 3, y, room.z() - room.halfZ() + 3, room.x() + room.halfX() - 3, y,
                room.z() + room.halfZ() - 3, state(Blocks.AIR));
        placer.fill(room.x() - room.halfX() + 3, y, room.z() - 4, room.x() - room.halfX() + 9, y, room.z() + 4, pad);
        placer.fill(room.x() + room.halfX() - 9, y, room.z() - 4, room.x() + room.halfX() - 3, y, room.z() + 4, pad);
        placer.fill(room.x() - 15, y, room.z() + 9, room.x() - 14, y, room.z() + 10, rail);
        placer.fill(room.x() + 14, y, room.z() + 9, room.x() + 15, y, room.z() + 10, rail);
        // Each entry is {dx, dz, half}. The end treads are 5 × 5 (half 2) and the rest are 3 × 3,
        // spaced 5 apart in x.
        int[][] steps = {{-18, 0, 2}, {-13, 3, 1}, {-8, -2, 1}, {-3, 2, 1}, {2, -1, 1}, {7, 3, 1}, {12, -2, 1}, {17, 1, 2}};
        for (int[] tread : steps) {
            placer.fill(room.x() + tread[0] - tread[2], y, room.z() + tread[1] - tread[2], room.x() + tread[0] + tread[2],
                    y, room.z() + tread[1] + tread[2], step);
        }
        placer.fill(room.x() - 1, y + 1, room.z() - 12, room.x() + 1, y + 3, room.z() - 10, state(Blocks.CHAIN));
        placer.set(room.x(), y + 4, room.z() - 11, state(Blocks.LANTERN));
    }

    private static void buildToaBabaArena(ArenaPlacer placer) {
        int floorY = 72;
        // Matches ToaFloor.BABA's floorY. The walls at ±31 and ±25 stay inside that floor's centre
        // room (32 × 26).
        int spectatorY = 80;
        int halfX = 30;
        int halfZ = 24;
        BlockState floor = state(Blocks.MOSS_BLOCK);
        BlockState border = state(Blocks.TUFF_BRICKS);
        BlockState wall = state(Blocks.CHISELED_SANDSTONE);
        BlockState trim = state(Blocks.GOLD_BLOCK);
        BlockState rim = state(Blocks.SMOOTH_SANDSTONE);
        // Empties the whole box, walls included, so the arena is rebuilt over air.
        placer.fill(-halfX - 1, floorY + 1, -halfZ - 1, halfX + 1, 99, halfZ + 1, state(Blocks.AIR));
        borderedFloor(placer, 0, floorY, 0, halfX, halfZ, floor, border);
        placer.fill(-halfX - 1, floorY + 1, -halfZ - 1, -halfX - 1, 99, halfZ + 1, wall);
        placer.fill(halfX + 1, floorY + 1, -halfZ - 1, halfX + 1, 99, halfZ + 1, wall);
        placer.fill(-halfX - 1, floorY + 1, -halfZ - 1, halfX + 1, 99, -halfZ - 1, wall);
        placer.fill(-halfX - 1, floorY + 1, halfZ + 1, halfX + 1, 99, halfZ + 1, wall);
        placer.fill(-halfX - 1, 100, -halfZ - 1, halfX + 1, 100, halfZ + 1, state(Blocks.CUT_SANDSTONE));
        placer.fill(-halfX - 1, floorY + 4, -halfZ - 1, -halfX - 1, floorY + 4, halfZ + 1, trim);
        placer.fill(halfX + 1, floorY + 4, -halfZ - 1, halfX + 1, floorY + 4, halfZ + 1, trim);
        // The rim is 6 blocks deep on each side. The trim lines that follow overwrite its
        // outermost row.
        placer.fill(-halfX - 1, spectatorY, -halfZ - 1, halfX + 1, spectatorY, -halfZ + 4, rim);
        placer.fill(-halfX - 1, spectatorY, halfZ - 4, halfX + 1, spectatorY, halfZ + 1, rim);
        placer.fill(-halfX - 1, spectatorY, -halfZ + 5, -halfX + 4, spectatorY, halfZ - 5, rim);
        placer.fill(halfX - 4, spectatorY, -halfZ + 5, halfX + 1, spectatorY, halfZ - 5, rim);
        placer.fill(-halfX - 1, spectatorY, -halfZ - 1, halfX + 1, spectatorY, -halfZ - 1, trim);
        placer.fill(-halfX - 1, spectatorY, halfZ + 1, halfX + 1, spectatorY, halfZ + 1, trim);
        placer.fill(-halfX - 1, spectatorY, -halfZ - 1, -halfX - 1, spectatorY, halfZ + 1, trim);
        placer.fill(halfX + 1, spectatorY, -halfZ - 1, halfX + 1, spectatorY, halfZ + 1, trim);
        openStairZ(placer, 0, halfZ - 4, spectatorY, 12, floorY, 4, rim, trim);
        for (int[] pos : new int[][] {{-22, -14}, {22, -14}, {-20, 12}, {20, 10}}) {
            placer.fill(pos[0] - 1, floorY + 1, pos[1] - 1, pos[0] + 1, floorY + 10, pos[1] + 1, state(Blocks.ACACIA_LOG));
            placer.fill(pos[0] - 4, floorY + 9, pos[1] - 4, pos[0] + 4, floorY + 13, pos[1] + 4,
                    persistentLeaves(Blocks.ACACIA_LEAVES));
        }
        placer.fill(-26, floorY + 1, -7, -19, floorY + 4, -2, state(Blocks.TUFF));
        placer.fill(19, floorY + 1, 2, 26, floorY + 4, 7, state(Blocks.TUFF));
        for (int x = -24; x <= 24; x += 8) {
            placer.fill(x - 2, floorY + 1, -halfZ + 2, x + 2, floorY + 2, -halfZ + 4, state(Blocks.MOSSY_COBBLESTONE));
            placer.fill(x - 2, floorY + 1, halfZ - 4, x + 2, floorY + 2, halfZ - 2, state(Blocks.MOSSY_COBBLESTONE));
        }
        for (int z = -9; z <= 9; z += 3) {
            // Integer division gives insets of 3, 4, 5 and 6 for |z| = 0, 3, 6 and 9, forming a
            // chevron.
            int inset = 3 + Math.abs(z) / 3;
            placer.set(-inset, floorY, z, state(Blocks.ORANGE_GLAZED_TERRACOTTA));
            placer.set(inset, floorY, z, state(Blocks.ORANGE_GLAZED_TERRACOTTA));
        }
        placer.fill(-1, floorY, -12, 1, floorY, 12, state(Blocks.GOLD_BLOCK));
        // The centre lamp replaces the gold strip block at (0, 0), so it must follow the strip.
        for (int[] lamp : new int[][] {{-16, -11}, {16, -11}, {-16, 11}, {16, 11}, {0, 0}}) {
            placer.set(lamp[0], floorY, lamp[1], state(Blocks.SEA_LANTERN));
        }
        for (int x : new int[] {-18, 0, 18}) {
            placer.set(x, spectatorY, halfZ - 2, state(Blocks.SEA_LANTERN));
            placer.set(x, spectatorY, -halfZ + 2, state(Blocks.SEA_LANTERN));
        }
    }

    private record CoxRoom(CoxRoomType type, int x, int floorY, int z, int halfX, int halfZ) {
    }

    private record ToaTerracePlot(ToaPlotKind kind, int floorY, int x, int z, int halfX, int halfZ, Block detail) {
    }

    /**
     * floorY matches FRESH_TOA_FLOOR_YS. halfX and halfZ give the centre room that the terrace
     * clearing leaves standing.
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
}
