/*
 * Builds the inferno arena around an origin through ArenaPlacer: it clears the box, lays the
 * floor, the outer walls, a lava ring, a trim grid, the north foundry and the south entrance arch,
 * then adds the high vaulted roof. refreshRoof lets an arena that is already placed gain that roof
 * in place. A netherite block at a fixed marker offset, placed last by buildHighRoof, tells later
 * refreshRoof calls to skip the work. bounds gives the world-space box spanned by the radii and
 * HEIGHT.
 */
package com.alsavia.anotherscape.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class InfernoSchematicBuilder {
    public static final String RAID_ID = "inferno";

    /**
     * Radii are measured from the origin, so the footprint is 153 blocks on x (2*76+1) by 193 on z
     * (2*96+1).
     */
    public static final int RADIUS_X = 76;
    public static final int RADIUS_Z = 96;
    public static final int HEIGHT = 70;
    /**
     * One block above the floor, on the courtyard path, which runs from z 78 to 90.
     */
    public static final BlockPos ENTRY_OFFSET = new BlockPos(0, 1, 84);
    private static final int ROOF_WALL_Y = 46;
    private static final int ROOF_RISE = 22;
    /**
     * One block below the floor level, near the north-west corner, inside both radii.
     */
    private static final BlockPos ROOF_VERSION_MARKER = new BlockPos(-72, -1, -92);

    private InfernoSchematicBuilder() {
    }

    public static void build(ArenaPlacer placer) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState blackstone = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState edge = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        BlockState lava = Blocks.LAVA.defaultBlockState();
        BlockState magma = Blocks.MAGMA_BLOCK.defaultBlockState();
        BlockState shroom = Blocks.SHROOMLIGHT.defaultBlockState();

        // Runs before any block is cleared or placed.
        InfernoEncounterEvents.resetPlacement(placer.level(), placer.pos(0, 0, 0));
        placer.clearBox(RADIUS_X, HEIGHT, RADIUS_Z);

        placer.fill(-RADIUS_X, 0, -RADIUS_Z, RADIUS_X, 0, RADIUS_Z, blackstone);

        // Outer obsidian walls up to y 24; the vaulted roof is added by buildHighRoof.
        placer.fill(-RADIUS_X, 0, -RADIUS_Z, RADIUS_X, 0, -RADIUS_Z + 3, obsidian);
        placer.fill(-RADIUS_X, 0, RADIUS_Z - 3, RADIUS_X, 0, RADIUS_Z, obsidian);
        placer.fill(-RADIUS_X, 0, -RADIUS_Z, -RADIUS_X + 3, 0, RADIUS_Z, obsidian);
        placer.fill(RADIUS_X - 3, 0, -RADIUS_Z, RADIUS_X, 0, RADIUS_Z, obsidian);
        placer.fill(-RADIUS_X, 1, -RADIUS_Z, -RADIUS_X + 2, 24, RADIUS_Z, obsidian);
        placer.fill(RADIUS_X - 2, 1, -RADIUS_Z, RADIUS_X, 24, RADIUS_Z, obsidian);
        placer.fill(-RADIUS_X, 1, -RADIUS_Z, RADIUS_X, 24, -RADIUS_Z + 2, obsidian);
        placer.fill(-RADIUS_X, 1, RADIUS_Z - 2, RADIUS_X, 24, RADIUS_Z, obsidian);

        // y takes the values 5, 9, 13, 17 and 21, giving five two-block-tall glass bands set into
        // the innermost wall layer at x = ±74.
        for (int y = 5; y <= 21; y += 4) {
            placer.fill(-RADIUS_X + 2, y, -RADIUS_Z + 4, -RADIUS_X + 2, y + 1, RADIUS_Z - 4, Blocks.RED_STAINED_GLASS.defaultBlockState());
            placer.fill(RADIUS_X - 2, y, -RADIUS_Z + 4, RADIUS_X - 2, y + 1, RADIUS_Z - 4, Blocks.RED_STAINED_GLASS.defaultBlockState());
        }

        // The lava ring is five blocks wide: north z -92..-88, south z 88..92, west x -72..-68 and
        // east x 68..72; the blackstone fill then covers x -67..67, z -87..87 inside it.
        placer.fill(-RADIUS_X + 4, 0, -RADIUS_Z + 4, RADIUS_X - 4, 0, -RADIUS_Z + 8, lava);
        placer.fill(-RADIUS_X + 4, 0, RADIUS_Z - 8, RADIUS_X - 4, 0, RADIUS_Z - 4, lava);
        placer.fill(-RADIUS_X + 4, 0, -RADIUS_Z + 9, -RADIUS_X + 8, 0, RADIUS_Z - 9, lava);
        placer.fill(RADIUS_X - 8, 0, -RADIUS_Z + 9, RADIUS_X - 4, 0, RADIUS_Z - 9, lava);
        placer.fill(-RADIUS_X + 9, 0, -RADIUS_Z + 9, RADIUS_X - 9, 0, RADIUS_Z - 9, blackstone);

        // 11 lines on x (-60..60, step 12) and 13 on z (-72..72, step 12) form the trim grid.
        for (int x = -60; x <= 60; x += 12) {
            placer.fill(x, 0, -78, x, 0, 78, edge);
        }
        for (int z = -72; z <= 72; z += 12) {
            placer.fill(-66, 0, z, 66, 0, z, edge);
        }
        // Every second grid crossing gets a magma block with shroomlight above it, 6 by 7 = 42
        // posts.
        for (int x : new int[]{-60, -36, -12, 12, 36, 60}) {
            for (int z : new int[]{-72, -48, -24, 0, 24, 48, 72}) {
                placer.set(x, 0, z, magma);
                placer.set(x, 1, z, shroom);
            }
        }

        // North foundry: raised platform with an open intake.
        placer.fill(-30, 1, -86, 30, 2, -72, edge);
        placer.fill(-24, 3, -84, 24, 3, -75, magma);
        placer.fill(-18, 4, -82, 18, 4, -77, obsidian);
        // Carves a 27-wide opening from y 5 up to 23, cutting into the platform.
        placer.fill(-13, 5, -81, 13, 23, -78, air);
        for (int x = -27; x <= 27; x += 9) {
            placer.fill(x, 3, -86, x, 9, -86, Blocks.BLACKSTONE.defaultBlockState());
            placer.set(x, 10, -86, shroom);
        }

        // Courtyard path and arch at the entrance.
        placer.fill(-8, 0, 78, 8, 0, 90, edge);
        // The air box reaches z 96 and cuts through the south wall, which spans z 94..96, leaving
        // a 13-wide, 8-tall gap framed by the arch.
        placer.fill(-6, 1, 86, 6, 8, 96, air);
        placer.fill(-9, 1, 88, -7, 10, 94, obsidian);
        placer.fill(7, 1, 88, 9, 10, 94, obsidian);
        placer.fill(-9, 9, 88, 9, 11, 94, obsidian);

        // z takes seven values from -72 to 72, placing a rib on each side wall at its top with a
        // shroomlight at its inner end.
        for (int z = -72; z <= 72; z += 24) {
            placer.fill(-73, 24, z, -56, 27, z, obsidian);
            placer.fill(56, 24, z, 73, 27, z, obsidian);
            placer.set(-55, 26, z, shroom);
            placer.set(55, 26, z, shroom);
        }

        buildHighRoof(placer);
    }

    /**
     * Returns early when the marker block is present; otherwise it removes the three pillars and
     * builds the roof.
     */
    public static void refreshRoof(ServerLevel level, BlockPos origin) {
        BlockPos marker = origin.offset(ROOF_VERSION_MARKER);
        if (level.getBlockState(marker).is(Blocks.NETHERITE_BLOCK)) {
            return;
        }
        ArenaPlacer placer = new ArenaPlacer(level, origin, true);
        removeLegacyHidingPillars(placer);
        buildHighRoof(placer);
    }

    /**
     * Raises the outer walls from y 25 to ROOF_WALL_Y, then lays the barrel vault and closes the
     * curved gable ends.
     */
    private static void buildHighRoof(ArenaPlacer placer) {
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        placer.fill(-RADIUS_X, 25, -RADIUS_Z, -RADIUS_X + 2, ROOF_WALL_Y, RADIUS_Z, obsidian);
        placer.fill(RADIUS_X - 2, 25, -RADIUS_Z, RADIUS_X, ROOF_WALL_Y, RADIUS_Z, obsidian);
        placer.fill(-RADIUS_X, 25, -RADIUS_Z, RADIUS_X, ROOF_WALL_Y, -RADIUS_Z + 2, obsidian);
        placer.fill(-RADIUS_X, 25, RADIUS_Z - 2, RADIUS_X, ROOF_WALL_Y, RADIUS_Z, obsidian);

        placer.barrelVaultRoof(
                RADIUS_X,
                RADIUS_Z,
                ROOF_WALL_Y,
                ROOF_RISE,
                12,
                Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.CRYING_OBSIDIAN.defaultBlockState());
        // For each x, wherever the vault curve rises above the wall top, the north and south end
        // walls are filled up to the curve so the gable ends have no gaps.
        for (int x = -RADIUS_X; x <= RADIUS_X; x++) {
            int roofY = ArenaPlacer.barrelVaultY(x, RADIUS_X, ROOF_WALL_Y, ROOF_RISE);
            if (roofY > ROOF_WALL_Y) {
                placer.fill(x, ROOF_WALL_Y + 1, -RADIUS_Z, x, roofY, -RADIUS_Z + 2, obsidian);
                placer.fill(x, ROOF_WALL_Y + 1, RADIUS_Z - 2, x, roofY, RADIUS_Z, obsidian);
            }
        }

        // Twelve lights (3 x values by 4 z values) hang from the vault: chain from roofY-6 to
        // roofY-2 with a shroomlight at roofY-7.
        for (int x : new int[]{-48, 0, 48}) {
            int roofY = ArenaPlacer.barrelVaultY(x, RADIUS_X, ROOF_WALL_Y, ROOF_RISE);
            for (int z : new int[]{-66, -22, 22, 66}) {
                placer.fill(x, roofY - 6, z, x, roofY - 2, z, Blocks.CHAIN.defaultBlockState());
                placer.set(x, roofY - 7, z, Blocks.SHROOMLIGHT.defaultBlockState());
            }
        }
        // Placed only after every other roof block, so refreshRoof stays willing to rebuild until
        // the whole roof has been laid.
        placer.set(
                ROOF_VERSION_MARKER.getX(),
                ROOF_VERSION_MARKER.getY(),
                ROOF_VERSION_MARKER.getZ(),
                Blocks.NETHERITE_BLOCK.defaultBlockState());
    }

    /**
     * Clears a 13 by 11 box from y 1 to 13 around each of the three pillar centres.
     */
    private static void removeLegacyHidingPillars(ArenaPlacer placer) {
        for (int[] pillar : new int[][]{{0, -36}, {-34, 18}, {34, 18}}) {
            placer.fill(pillar[0] - 6, 1, pillar[1] - 5, pillar[0] + 6, 13, pillar[1] + 5, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * The max corner adds 1 because each block fills a whole unit; for origin x 0 the box spans
     * -76 to 77, covering blocks -76..76.
     */
    public static AABB bounds(BlockPos origin) {
        return new AABB(
                origin.getX() - RADIUS_X,
                origin.getY(),
                origin.getZ() - RADIUS_Z,
                origin.getX() + RADIUS_X + 1.0D,
                origin.getY() + HEIGHT + 1.0D,
                origin.getZ() + RADIUS_Z + 1.0D);
    }
}
