/*
 * Builds a sandstone hall closed by a copper grate gate by placing blocks directly in the level,
 * and answers position queries about that gate. prepare clears and rebuilds the whole structure,
 * closes the gate and returns the spot to place the player. openGate later removes the lower gate
 * rows. Block X and Z come from the entrance constants through OsrsMapData. Floor height comes
 * from the reconstructed surface and is resampled on each call, so prepare and openGate agree on
 * the gate rows only while that height is unchanged.
 */
package com.alsavia.anotherscape.world.osrs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FortisColosseumHall {
    /**
     * The hall runs from two tiles past the entrance to the gate twelve tiles past it, and from
     * one tile row below the entrance row to two above.
     */
    public static final int START_OSRS_X = FortisColosseumEntrance.OSRS_X + 2;
    public static final int GATE_OSRS_X = FortisColosseumEntrance.OSRS_X + 12;
    public static final int NORTH_OSRS_Y = FortisColosseumEntrance.OSRS_Y + 2;
    public static final int SOUTH_OSRS_Y = FortisColosseumEntrance.OSRS_Y - 1;

    private static final int PLANE = 0;
    private static final int WALL_HEIGHT = 8;
    private static final int GATE_HEIGHT = 6;
    private static final int RAISED_GATE_ROWS = 2;

    private FortisColosseumHall() {
    }

    /**
     * Both corner coordinates are prepared through OsrsMapTraversal before the floor height is
     * sampled.
     */
    public static BlockPos prepare(ServerLevel level) {
        OsrsMapTraversal.prepareCoordinate(level, START_OSRS_X, NORTH_OSRS_Y, PLANE);
        OsrsMapTraversal.prepareCoordinate(level, GATE_OSRS_X, SOUTH_OSRS_Y, PLANE);
        int cacheFloorY = cacheFloorY(level);
        // The floor sits one block above the sampled surface and the roof 8 blocks above the
        // floor; with the fallback of 50 that is floor 51 and roof 59.
        int floorY = cacheFloorY + 1;
        int ceilingY = floorY + WALL_HEIGHT;
        int startX = minX();
        int gateX = gateX();
        int northZ = minZ();
        int southZ = maxZ();

        // Clears a box one block larger than the hall on each side, and two past the gate in X, so
        // the walls, gate and slab step are laid into air.
        fill(level, startX - 1, floorY, northZ - 1, gateX + 2, ceilingY, southZ + 1, Blocks.AIR.defaultBlockState());
        fill(level, startX, floorY, northZ, gateX, floorY, southZ, Blocks.SMOOTH_SANDSTONE.defaultBlockState());

        // Side walls stand on the rows just outside the floor; wallState adds chiseled bands at
        // floor + 2 and floor + 6.
        for (int x = startX - 1; x <= gateX + 1; x++) {
            for (int y = floorY; y <= ceilingY; y++) {
                set(level, new BlockPos(x, y, northZ - 1), wallState(y, floorY));
                set(level, new BlockPos(x, y, southZ + 1), wallState(y, floorY));
            }
        }
        // The back wall closes the start end at startX - 1.
        fill(level, startX - 1, floorY, northZ - 1, startX - 1, ceilingY, southZ + 1,
                Blocks.CUT_RED_SANDSTONE.defaultBlockState());
        fill(level, startX - 1, ceilingY, northZ - 1, gateX + 1, ceilingY, southZ + 1,
                Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState());

        // Copper pilasters every 6 blocks from startX + 4, stopping before the gate column,
        // replace side wall blocks between floor and roof. Lanterns replace roof blocks because
        // the roof is already filled, every 5 blocks across Z starting two in from the north edge.
        for (int x = startX + 4; x < gateX; x += 6) {
            fill(level, x, floorY + 1, northZ - 1, x, ceilingY - 1, northZ - 1,
                    Blocks.WAXED_CUT_COPPER.defaultBlockState());
            fill(level, x, floorY + 1, southZ + 1, x, ceilingY - 1, southZ + 1,
                    Blocks.WAXED_CUT_COPPER.defaultBlockState());
            for (int z = northZ + 2; z <= southZ - 2; z += 5) {
                set(level, new BlockPos(x, ceilingY, z), Blocks.SEA_LANTERN.defaultBlockState());
            }
        }

        fill(level, gateX, ceilingY - 1, northZ, gateX, ceilingY - 1, southZ,
                Blocks.CHISELED_RED_SANDSTONE.defaultBlockState());
        fill(level, gateX + 1, floorY, northZ, gateX + 1, floorY, southZ,
                Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState());
        // Closed last so the grate fills the gate column from floor + 1 to floor + 6, standing on
        // the sandstone the floor fill put at gateX.
        closeGate(level, floorY);
        return entryPosition(floorY);
    }

    /**
     * Clears GATE_HEIGHT - RAISED_GATE_ROWS = 4 rows (floor + 1 to floor + 4) and leaves the grate
     * at floor + 5 and + 6. Every position is set to air, but changed is true only if some grate
     * block was found. A second call therefore returns false and plays no effects.
     */
    public static boolean openGate(ServerLevel level) {
        int floorY = cacheFloorY(level) + 1;
        int firstGateY = floorY + 1;
        boolean changed = false;
        for (int y = firstGateY; y < firstGateY + GATE_HEIGHT - RAISED_GATE_ROWS; y++) {
            for (int z = minZ(); z <= maxZ(); z++) {
                BlockPos position = new BlockPos(gateX(), y, z);
                if (level.getBlockState(position).is(Blocks.WAXED_COPPER_GRATE)) {
                    changed = true;
                }
                set(level, position, Blocks.AIR.defaultBlockState());
            }
        }
        if (changed) {
            double centerZ = centerZ() + 0.5;
            level.playSound(null, gateX(), firstGateY, centerZ,
                    SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0F, 0.72F);
            level.sendParticles(ParticleTypes.WAX_OFF, gateX() + 0.5, firstGateY + 2.0,
                    centerZ, 24, 0.15, 1.7, 3.0, 0.03);
        }
        return changed;
    }

    public static boolean containsGateBlock(BlockPos position) {
        return position.getX() == gateX()
                && position.getZ() >= minZ()
                && position.getZ() <= maxZ();
    }

    /**
     * Horizontal distance to the gate centre within 8 blocks, compared squared: dx 6 and dz 5 give
     * 61, inside; dx 8 and dz 1 give 65, outside. Height is ignored.
     */
    public static boolean isNearGate(BlockPos position) {
        int dx = position.getX() - gateX();
        int dz = position.getZ() - centerZ();
        return dx * dx + dz * dz <= 64;
    }

    /**
     * Any X beyond the gate column within the hall's Z range counts, at any height.
     */
    public static boolean hasCrossedGate(BlockPos position) {
        return position.getX() > gateX()
                && position.getZ() >= minZ()
                && position.getZ() <= maxZ();
    }

    /**
     * Strict comparisons, so a box that only touches a bound does not intersect. X and Z match the
     * cleared volume, while Y uses the fixed limits 80 and 114 rather than the computed floor.
     */
    public static boolean intersectsCacheMask(AABB bounds) {
        return bounds.maxX > minX() - 1
                && bounds.minX < gateX() + 2
                && bounds.maxY > 80.0
                && bounds.minY < 114.0
                && bounds.maxZ > minZ() - 1
                && bounds.minZ < maxZ() + 2;
    }

    public static int minX() {
        return OsrsMapData.minecraftX(START_OSRS_X);
    }

    public static int gateX() {
        return OsrsMapData.minecraftX(GATE_OSRS_X);
    }

    public static int minZ() {
        return OsrsMapData.minecraftZ(NORTH_OSRS_Y);
    }

    public static int maxZ() {
        // The south row's tile spans three blocks, so the last of them is its minecraftZ plus 2.
        return OsrsMapData.minecraftZ(SOUTH_OSRS_Y) + 3 - 1;
    }

    private static int cacheFloorY(ServerLevel level) {
        int y = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                OsrsMapData.forServer(level.getServer()),
                PLANE,
                OsrsMapData.minecraftCenterX(START_OSRS_X),
                centerZ());
        // An Integer.MIN_VALUE result falls back to 50, which makes the floor 51.
        return y == Integer.MIN_VALUE ? 50 : y;
    }

    private static BlockPos entryPosition(int floorY) {
        return new BlockPos(minX() + 1, floorY + 1, centerZ());
    }

    private static int centerZ() {
        // Integer division truncates toward zero, e.g. minZ 10 and maxZ 15 give 12.
        return (minZ() + maxZ()) / 2;
    }

    private static void closeGate(ServerLevel level, int floorY) {
        fill(level, gateX(), floorY + 1, minZ(), gateX(), floorY + GATE_HEIGHT, maxZ(),
                Blocks.WAXED_COPPER_GRATE.defaultBlockState());
    }

    private static BlockState wallState(int y, int floorY) {
        return y == floorY + 2 || y == floorY + 6
                ? Blocks.CHISELED_RED_SANDSTONE.defaultBlockState()
                : Blocks.CUT_RED_SANDSTONE.defaultBlockState();
    }

    private static void fill(
            ServerLevel level,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            BlockState state) {
        for (BlockPos cursor : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            set(level, cursor, state);
        }
    }

    private static void set(ServerLevel level, BlockPos position, BlockState state) {
        // Flag 2 sends the change to clients without notifying neighbouring blocks, so building
        // the hall causes no block updates around it.
        level.setBlock(position, state, 2);
    }
}
