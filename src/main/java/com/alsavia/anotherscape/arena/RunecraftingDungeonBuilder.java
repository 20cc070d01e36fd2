/*
 * Builds, through an ArenaPlacer working in local offsets, a round underground hall whose floor
 * lies 28 blocks below the origin. The hall holds a central nexus platform and a ring of 15 ruin
 * altars, each paired with an accent block, and is reached through a walled surface entrance and a
 * stairway down. In the normal layout, build puts the entrance at the origin and runs a straight
 * stair south to a landing inside the hall. At the spawn hub it instead seals two straight-stair
 * footprints, then adds the entrance at (-12, 10), a surface path from the origin and a square
 * spiral stair. Later placements overwrite earlier ones, so the order of each builder's steps
 * matters, and fits checks the whole vertical span against the level's build limits.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.WorldSpawnHub;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Builds an underground nexus for all 15 ruin-altar types. */
final class RunecraftingDungeonBuilder {

    /**
     * Package-visible extents: 34 is one more than the hall radius, 8 is the highest surface layer
     * the entrance clears, and 28 is how far the hall floor sits below the origin.
     */
    static final int RADIUS_X = 34;
    static final int RADIUS_Z = 34;
    static final int SURFACE_HEIGHT = 8;
    static final int DEPTH = 28;

    /**
     * FLOOR_Y equals -DEPTH, so both stairs' 29 steps (i = 0..28, y = -i) end exactly on the
     * floor; the room's open height is the ten layers from -27 to -18.
     */
    private static final int FLOOR_Y = -28;
    private static final int CEILING_Y = -17;
    private static final int ROOM_RADIUS = 33;
    private static final int WORLD_SPAWN_ENTRANCE_X = -12;
    private static final int WORLD_SPAWN_ENTRANCE_Z = 10;
    private static final int LEGACY_WORLD_SPAWN_ENTRANCE_Z = 18;
    /**
     * The method references defer each get() until placeAltar invokes the supplier; list order
     * decides which position in placeAllAltars each altar takes and which accent it gets.
     */
    private static final List<Supplier<? extends Block>> ALL_ALTAR_BLOCKS = List.of(
            ModBlocks.MYSTERIOUS_RUINS_AIR::get,
            ModBlocks.MYSTERIOUS_RUINS_ASTRAL::get,
            ModBlocks.MYSTERIOUS_RUINS_WATER::get,
            ModBlocks.MYSTERIOUS_RUINS_EARTH::get,
            ModBlocks.MYSTERIOUS_RUINS_FIRE::get,
            ModBlocks.MYSTERIOUS_RUINS_MIND::get,
            ModBlocks.MYSTERIOUS_RUINS_BODY::get,
            ModBlocks.MYSTERIOUS_RUINS_COSMIC::get,
            ModBlocks.MYSTERIOUS_RUINS_CHAOS::get,
            ModBlocks.MYSTERIOUS_RUINS_NATURE::get,
            ModBlocks.MYSTERIOUS_RUINS_LAW::get,
            ModBlocks.MYSTERIOUS_RUINS_DEATH::get,
            ModBlocks.MYSTERIOUS_RUINS_BLOOD::get,
            ModBlocks.MYSTERIOUS_RUINS_SOUL::get,
            ModBlocks.MYSTERIOUS_RUINS_WRATH::get);
    /**
     * Matched to ALL_ALTAR_BLOCKS by index through altarAccent; both hold 15 entries, so each
     * altar gets its own accent.
     */
    private static final Block[] ALTAR_ACCENTS = new Block[] {
            Blocks.QUARTZ_BLOCK,
            Blocks.AMETHYST_BLOCK,
            Blocks.PRISMARINE_BRICKS,
            Blocks.MOSS_BLOCK,
            Blocks.MAGMA_BLOCK,
            Blocks.WAXED_CUT_COPPER,
            Blocks.RED_SANDSTONE,
            Blocks.PURPUR_BLOCK,
            Blocks.CRYING_OBSIDIAN,
            Blocks.MOSSY_STONE_BRICKS,
            Blocks.BLUE_ICE,
            Blocks.SOUL_SOIL,
            Blocks.RED_NETHER_BRICKS,
            Blocks.SOUL_SAND,
            Blocks.BLACKSTONE
    };
    /**
     * The 24 cells at distance 3 from the centre, which is the 7x7 ring left around the 5x5 spiral
     * core, listed clockwise from due north; spiral step i uses entry i % 24.
     */
    private static final int[][] SPIRAL_PERIMETER = new int[][] {
            {0, -3}, {1, -3}, {2, -3}, {3, -3}, {3, -2}, {3, -1}, {3, 0}, {3, 1}, {3, 2},
            {3, 3}, {2, 3}, {1, 3}, {0, 3}, {-1, 3}, {-2, 3}, {-3, 3}, {-3, 2}, {-3, 1},
            {-3, 0}, {-3, -1}, {-3, -2}, {-3, -3}, {-2, -3}, {-1, -3}
    };

    private RunecraftingDungeonBuilder() {}

    /**
     * The lowest block placed is the foundation one layer under the floor, hence DEPTH + 1, and
     * the top test is strict because the maximum build height is exclusive. For example, origin Y
     * 64 needs a maximum above 72 and a minimum of at most 35.
     */
    static boolean fits(ServerLevel level, BlockPos surfaceOrigin) {
        return surfaceOrigin.getY() + SURFACE_HEIGHT < level.getMaxBuildHeight()
                && surfaceOrigin.getY() - DEPTH - 1 >= level.getMinBuildHeight();
    }

    static void build(ArenaPlacer placer) {
        if (isWorldSpawnDungeon(placer)) {
            buildWorldSpawnDungeon(placer);
            return;
        }
        // The hall goes first so that the stair placed afterward cuts its tunnel through the
        // hall's ceiling and interior instead of being overwritten by the hall.
        buildUndergroundHall(placer);
        buildSurfaceEntrance(placer, 0, 0);
        buildDescendingStair(placer, 0, 0, 1);
    }

    /**
     * Sealing runs before the hall so the hall layers placed next overwrite any sealed blocks that
     * fall inside the room; the spiral stair runs last so its shaft replaces the hall interior and
     * the entrance floor where they overlap.
     */
    static void buildWorldSpawnDungeon(ArenaPlacer placer) {
        removeLegacyWorldSpawnRoutes(placer);
        buildUndergroundHall(placer);
        buildSurfaceEntrance(placer, WORLD_SPAWN_ENTRANCE_X, WORLD_SPAWN_ENTRANCE_Z);
        buildWorldSpawnApproach(placer);
        buildSpiralStair(placer, WORLD_SPAWN_ENTRANCE_X, WORLD_SPAWN_ENTRANCE_Z);
    }

    /**
     * True only in the spawn-hub dimension, and only when the placer position at local offset (0,
     * 1, 0) equals the hub's safe spawn.
     */
    private static boolean isWorldSpawnDungeon(ArenaPlacer placer) {
        return placer.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)
                && WorldSpawnHub.safeSpawn(SpawnHubDimension.HUB_ORIGIN).equals(placer.pos(0, 1, 0));
    }

    /** All ruin altar blocks, in placement order. */
    static List<Supplier<? extends Block>> allAltarBlocks() {
        return ALL_ALTAR_BLOCKS;
    }

    /** Accent block for the altar at the given index, cycling through the accent list. */
    static BlockState altarAccent(int index) {
        // floorMod keeps any index in range, including negative ones: -1 maps to 14 and 15 wraps
        // to 0.
        return ALTAR_ACCENTS[Math.floorMod(index, ALTAR_ACCENTS.length)].defaultBlockState();
    }

    private static void buildUndergroundHall(ArenaPlacer p) {
        BlockState foundation = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();
        BlockState floor = Blocks.DEEPSLATE_TILES.defaultBlockState();
        BlockState trim = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState wall = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState roof = Blocks.CHISELED_DEEPSLATE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        // Layers are placed bottom-up, and the interior is carved last with a radius one smaller
        // and only between FLOOR_Y + 1 and CEILING_Y - 1, so the foundation, floor, roof and
        // radius-33 edge stay outside the carve.
        p.ellipseVolume(ROOM_RADIUS, ROOM_RADIUS, -29, -29, foundation);
        p.ellipseVolume(ROOM_RADIUS, ROOM_RADIUS, FLOOR_Y, FLOOR_Y, floor);
        p.ellipseWalls(ROOM_RADIUS, ROOM_RADIUS, FLOOR_Y, CEILING_Y, wall);
        p.ellipseVolume(ROOM_RADIUS, ROOM_RADIUS, CEILING_Y, CEILING_Y, roof);
        p.ellipseVolume(ROOM_RADIUS - 1, ROOM_RADIUS - 1, FLOOR_Y + 1, CEILING_Y - 1, air);

        p.ellipseRing(ROOM_RADIUS - 3, ROOM_RADIUS - 3, 2, FLOOR_Y, trim);
        p.ellipseRing(25, 25, 1, FLOOR_Y, Blocks.AMETHYST_BLOCK.defaultBlockState());
        p.ellipseRing(11, 11, 2, FLOOR_Y, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        // Ceiling lanterns sit on an 8-block grid limited to radius 25 (625 = 25 squared): (24, 0)
        // gives 576 and is placed, while (24, 8) gives 640 and is skipped.
        for (int x = -24; x <= 24; x += 8) {
            for (int z = -24; z <= 24; z += 8) {
                if (x * x + z * z <= 625) {
                    p.set(x, CEILING_Y, z, Blocks.SEA_LANTERN.defaultBlockState());
                }
            }
        }
        // Eight 3x3 trim pillars run floor to ceiling, two per side at about radius 29; the two
        // sea lanterns replace each pillar's centre block near its foot and its head.
        for (int[] column : new int[][] {
                {-27, -11}, {-27, 11}, {27, -11}, {27, 11},
                {-11, -27}, {11, -27}, {-11, 27}, {11, 27}}) {
            p.fill(column[0] - 1, FLOOR_Y + 1, column[1] - 1,
                    column[0] + 1, CEILING_Y - 1, column[1] + 1, trim);
            p.set(column[0], FLOOR_Y + 2, column[1], Blocks.SEA_LANTERN.defaultBlockState());
            p.set(column[0], CEILING_Y - 2, column[1], Blocks.SEA_LANTERN.defaultBlockState());
        }

        buildCentralNexus(p);
        placeAllAltars(p);
    }

    private static void buildCentralNexus(ArenaPlacer p) {
        // The fills shrink from 11x11 to the single centre block, each overwriting the middle of
        // the one before, which leaves quartz, amethyst and lantern bands around a gold centre.
        p.fill(-5, FLOOR_Y, -5, 5, FLOOR_Y, 5, Blocks.SMOOTH_QUARTZ.defaultBlockState());
        p.fill(-3, FLOOR_Y, -3, 3, FLOOR_Y, 3, Blocks.AMETHYST_BLOCK.defaultBlockState());
        p.fill(-1, FLOOR_Y, -1, 1, FLOOR_Y, 1, Blocks.SEA_LANTERN.defaultBlockState());
        p.set(0, FLOOR_Y, 0, Blocks.GOLD_BLOCK.defaultBlockState());
        // Each corner post is a floor-level lantern with three end rods stacked on it.
        for (int[] corner : new int[][] {{-4, -4}, {-4, 4}, {4, -4}, {4, 4}}) {
            p.set(corner[0], FLOOR_Y + 1, corner[1], Blocks.SEA_LANTERN.defaultBlockState());
            p.fill(corner[0], FLOOR_Y + 2, corner[1], corner[0], FLOOR_Y + 4,
                    corner[1], Blocks.END_ROD.defaultBlockState());
        }
    }

    private static void placeAllAltars(ArenaPlacer p) {
        // Fifteen points at roughly radius 22, starting due north at (0, -22) and going clockwise;
        // row i pairs with ALL_ALTAR_BLOCKS entry i, so this array needs at least as many rows as
        // that list.
        int[][] positions = {
                {0, -22}, {9, -20}, {16, -15}, {21, -7}, {22, 2},
                {19, 11}, {13, 18}, {5, 22}, {-5, 22}, {-13, 18},
                {-19, 11}, {-22, 2}, {-21, -7}, {-16, -15}, {-9, -20}
        };
        for (int i = 0; i < ALL_ALTAR_BLOCKS.size(); i++) {
            placeAltar(p, new AltarPlacement(ALL_ALTAR_BLOCKS.get(i), positions[i][0], positions[i][1],
                    altarAccent(i)));
        }
    }

    private static void placeAltar(ArenaPlacer p, AltarPlacement altar) {
        int x = altar.x();
        int z = altar.z();
        // Each altar gets a 5x5 base with lantern corners and a 3x3 accent dais one layer up, with
        // the altar block on the dais centre at FLOOR_Y + 2.
        p.fill(x - 2, FLOOR_Y, z - 2, x + 2, FLOOR_Y, z + 2,
                Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        p.fill(x - 1, FLOOR_Y + 1, z - 1, x + 1, FLOOR_Y + 1, z + 1, altar.accent());
        for (int[] corner : new int[][] {{-2, -2}, {-2, 2}, {2, -2}, {2, 2}}) {
            p.set(x + corner[0], FLOOR_Y, z + corner[1], Blocks.SEA_LANTERN.defaultBlockState());
        }

        // The three stairs sit two blocks toward the hall centre, spread across the side
        // direction, just past the dais edge. For example, (0, -22) gives outward NORTH, interior
        // (0, -20) and side EAST, so the stairs go at x -1..1 facing north and rise toward the
        // altar.
        Direction outward = outwardDirection(x, z);
        Direction entrance = outward.getOpposite();
        Direction side = outward.getClockWise();
        int interiorX = x + entrance.getStepX() * 2;
        int interiorZ = z + entrance.getStepZ() * 2;
        BlockState approach = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, outward);
        for (int lateral = -1; lateral <= 1; lateral++) {
            p.set(interiorX + side.getStepX() * lateral, FLOOR_Y + 1,
                    interiorZ + side.getStepZ() * lateral, approach);
        }
        p.set(x, FLOOR_Y + 2, z, altar.block().get().defaultBlockState());
    }

    /**
     * Picks the dominant horizontal axis of the position, and ties go to the z axis: (21, -7)
     * gives EAST and (-5, 22) gives SOUTH.
     */
    private static Direction outwardDirection(int x, int z) {
        if (Math.abs(x) > Math.abs(z)) return x < 0 ? Direction.WEST : Direction.EAST;
        return z < 0 ? Direction.NORTH : Direction.SOUTH;
    }

    private record AltarPlacement(Supplier<? extends Block> block, int x, int z,
                                  BlockState accent) {}

    /** Enclosed, lantern-lit entrance building above the stairway. */
    private static void buildSurfaceEntrance(ArenaPlacer p, int cx, int cz) {
        BlockState bricks = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState trim = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState glass = Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
        // Clears a 15x15 area from y 1 to SURFACE_HEIGHT, then lays a reinforced base at -1 and a
        // brick floor at 0 with a 5-wide polished strip running north to south through the centre.
        p.clearVolume(cx - 7, 1, cz - 7, cx + 7, SURFACE_HEIGHT, cz + 7);
        p.fill(cx - 7, -1, cz - 7, cx + 7, -1, cz + 7,
                Blocks.REINFORCED_DEEPSLATE.defaultBlockState());
        p.fill(cx - 6, 0, cz - 6, cx + 6, 0, cz + 6, bricks);
        p.fill(cx - 2, 0, cz - 6, cx + 2, 0, cz + 6,
                Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        // The corner pillars reach y 6 to meet the roof, and each lantern replaces its pillar's
        // centre block at y 3.
        for (int[] corner : new int[][] {{-5, -5}, {-5, 5}, {5, -5}, {5, 5}}) {
            p.fill(cx + corner[0] - 1, 1, cz + corner[1] - 1,
                    cx + corner[0] + 1, 6, cz + corner[1] + 1, trim);
            p.set(cx + corner[0], 3, cz + corner[1], Blocks.SEA_LANTERN.defaultBlockState());
        }
        // The roof layers are nested (13x13 trim, 9x9 purple glass, 5x5 lanterns), each
        // overwriting the middle of the one before.
        p.fill(cx - 6, 6, cz - 6, cx + 6, 6, cz + 6, trim);
        p.fill(cx - 4, 6, cz - 4, cx + 4, 6, cz + 4, glass);
        p.fill(cx - 2, 6, cz - 2, cx + 2, 6, cz + 2, Blocks.SEA_LANTERN.defaultBlockState());

        // North has the doorway; the other three sides are solid.
        p.fill(cx - 6, 1, cz - 6, cx - 3, 5, cz - 6, bricks);
        // With the lintel at y 5, the gap left between the two wall segments is a doorway 5 wide
        // (cx - 2..cx + 2) and 4 tall (y 1..4).
        p.fill(cx + 3, 1, cz - 6, cx + 6, 5, cz - 6, bricks);
        p.fill(cx - 2, 5, cz - 6, cx + 2, 5, cz - 6, trim);
        p.fill(cx - 6, 1, cz + 6, cx + 6, 5, cz + 6, bricks);
        p.fill(cx - 6, 1, cz - 5, cx - 6, 5, cz + 5, bricks);
        p.fill(cx + 6, 1, cz - 5, cx + 6, 5, cz + 5, bricks);
        BlockState hanging = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        p.set(cx - 3, 5, cz - 3, hanging);
        p.set(cx + 3, 5, cz - 3, hanging);
    }

    /**
     * Step i sits at y = -i and z = startZ + i * zDirection, so each block forward drops one
     * layer. Each step is 5 wide with four air layers above it, walls at plus and minus 3 and a
     * roof at y + 5, and wall lanterns go in at i = 2, 6, ... 26.
     */
    private static void buildDescendingStair(ArenaPlacer p, int startX, int startZ, int zDirection) {
        BlockState step = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState wall = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState roof = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        for (int i = 0; i <= 28; i++) {
            int y = -i;
            int z = startZ + i * zDirection;
            p.fill(startX - 2, y, z, startX + 2, y, z, step);
            p.fill(startX - 2, y + 1, z, startX + 2, y + 4, z, air);
            p.fill(startX - 3, y, z, startX - 3, y + 5, z, wall);
            p.fill(startX + 3, y, z, startX + 3, y + 5, z, wall);
            p.fill(startX - 2, y + 5, z, startX + 2, y + 5, z, roof);
            if (i % 4 == 2) {
                p.set(startX - 3, y + 2, z, Blocks.SEA_LANTERN.defaultBlockState());
                p.set(startX + 3, y + 2, z, Blocks.SEA_LANTERN.defaultBlockState());
            }
        }

        // The last step (i = 28) is on FLOOR_Y; the two-block landing beyond it opens five layers
        // of headroom into the room.
        int landingStart = startZ + 29 * zDirection;
        int landingEnd = startZ + 30 * zDirection;
        p.clearVolume(startX - 2, FLOOR_Y + 1, landingStart, startX + 2, FLOOR_Y + 5, landingEnd);
        p.fill(startX - 2, FLOOR_Y, landingStart, startX + 2, FLOOR_Y, landingEnd, step);
        p.set(startX - 3, FLOOR_Y + 2, landingStart, Blocks.SEA_LANTERN.defaultBlockState());
        p.set(startX + 3, FLOOR_Y + 2, landingStart, Blocks.SEA_LANTERN.defaultBlockState());
    }

    private static void buildSpiralStair(ArenaPlacer p, int cx, int cz) {
        BlockState wall = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState core = Blocks.CHISELED_DEEPSLATE.defaultBlockState();
        BlockState roof = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState landing = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        // The 9x9 shaft wall runs from the hall floor to y 5 and is cleared to a 7x7 interior. A
        // solid 5x5 core then fills the middle up to y 0, leaving the 24-cell ring that the steps
        // wind around.
        p.fill(cx - 4, FLOOR_Y, cz - 4, cx + 4, 5, cz - 4, wall);
        p.fill(cx - 4, FLOOR_Y, cz + 4, cx + 4, 5, cz + 4, wall);
        p.fill(cx - 4, FLOOR_Y, cz - 3, cx - 4, 5, cz + 3, wall);
        p.fill(cx + 4, FLOOR_Y, cz - 3, cx + 4, 5, cz + 3, wall);
        p.clearVolume(cx - 3, FLOOR_Y + 1, cz - 3, cx + 3, 5, cz + 3);
        p.fill(cx - 2, FLOOR_Y, cz - 2, cx + 2, 0, cz + 2, core);
        // Lanterns go on all four faces of the core every four layers, at y = -2, -6, ... -26.
        for (int y = -2; y >= FLOOR_Y + 2; y -= 4) {
            p.set(cx - 2, y, cz, Blocks.SEA_LANTERN.defaultBlockState());
            p.set(cx + 2, y, cz, Blocks.SEA_LANTERN.defaultBlockState());
            p.set(cx, y, cz - 2, Blocks.SEA_LANTERN.defaultBlockState());
            p.set(cx, y, cz + 2, Blocks.SEA_LANTERN.defaultBlockState());
        }
        // The 29 steps each drop one layer around the ring, making one full lap of 24 plus five
        // more and ending at y -28 on offset (3, -2).
        for (int i = 0; i <= 28; i++) {
            int[] offset = SPIRAL_PERIMETER[i % SPIRAL_PERIMETER.length];
            int x = offset[0];
            int z = offset[1];
            int y = -i;
            BlockState step = Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, spiralFacing(i));
            p.set(cx + x, y, cz + z, step);
            // Roof fills the column above each step from four blocks up, leaving three layers of
            // headroom, and reaches y 5 on the first lap. From i = 24 on, the column is shared
            // with step i - 24, so the fill stops one block below that step; for example, i = 24
            // fills -20..-1 beneath step 0 at y 0.
            int coverageTop = i - SPIRAL_PERIMETER.length >= 0
                    ? -(i - SPIRAL_PERIMETER.length) - 1
                    : 5;
            p.fill(cx + x, y + 4, cz + z, cx + x, coverageTop, cz + z, roof);
        }
        // Opens the shaft's north doorway in line with the entrance building's door, which also
        // removes the roof blocks set there above steps 0, 1 and 23.
        p.clearVolume(cx - 1, 1, cz - 4, cx + 1, 4, cz - 3);
        // Cuts the exit through the east shaft wall beside the last step and lays a landing on the
        // hall floor out to cx + 6.
        p.clearVolume(cx + 4, FLOOR_Y + 1, cz - 3, cx + 6, FLOOR_Y + 4, cz);
        p.fill(cx + 3, FLOOR_Y, cz - 3, cx + 6, FLOOR_Y, cz, landing);
        p.set(cx + 5, FLOOR_Y + 3, cz - 3, Blocks.SEA_LANTERN.defaultBlockState());
    }

    /** Faces each stair toward the previous, higher step of the spiral. */
    private static Direction spiralFacing(int stepIndex) {
        if (stepIndex == 0) return Direction.NORTH;
        int[] current = SPIRAL_PERIMETER[stepIndex % SPIRAL_PERIMETER.length];
        int[] previous = SPIRAL_PERIMETER[(stepIndex - 1) % SPIRAL_PERIMETER.length];
        int dx = previous[0] - current[0];
        int dz = previous[1] - current[1];
        if (dx < 0) return Direction.WEST;
        if (dx > 0) return Direction.EAST;
        return dz < 0 ? Direction.NORTH : Direction.SOUTH;
    }

    private static void removeLegacyWorldSpawnRoutes(ArenaPlacer p) {
        // Fills with deepslate the straight-stair footprint that build makes at the origin heading
        // south, and one starting at (-12, 18) heading north.
        sealStraightStair(p, 0, 0, 1);
        sealStraightStair(p, WORLD_SPAWN_ENTRANCE_X, LEGACY_WORLD_SPAWN_ENTRANCE_Z, -1);
    }

    private static void sealStraightStair(ArenaPlacer p, int startX, int startZ, int zDirection) {
        BlockState fill = Blocks.DEEPSLATE.defaultBlockState();
        // Covers the same 7-wide cross-section that buildDescendingStair uses, from each step up
        // to its roof. The fill is capped at y -1 and i starts at 1, so the surface layer at y 0
        // is never touched.
        for (int i = 1; i <= 28; i++) {
            int y = -i;
            int z = startZ + i * zDirection;
            p.fill(startX - 3, y, z, startX + 3, Math.min(-1, y + 5), z, fill);
        }
    }

    private static void buildWorldSpawnApproach(ArenaPlacer p) {
        BlockState path = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        // Lays a 3-wide surface path west from the origin column to x -12, then south to z 4,
        // which is the row of the entrance building's north doorway (cz - 6). Four layers of
        // headroom are cleared over both legs.
        p.fill(WORLD_SPAWN_ENTRANCE_X, 0, -1, 0, 0, 1, path);
        p.clearVolume(WORLD_SPAWN_ENTRANCE_X, 1, -1, 0, 4, 1);
        p.fill(WORLD_SPAWN_ENTRANCE_X - 1, 0, 0, WORLD_SPAWN_ENTRANCE_X + 1, 0, 4, path);
        p.clearVolume(WORLD_SPAWN_ENTRANCE_X - 1, 1, 0, WORLD_SPAWN_ENTRANCE_X + 1, 4, 4);
        // Sets a sea lantern into the floor on both edges of the southbound path at z = 3.
        for (int z = 3; z <= 4; z += 4) {
            p.set(WORLD_SPAWN_ENTRANCE_X - 1, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
            p.set(WORLD_SPAWN_ENTRANCE_X + 1, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }
}
