package com.alsavia.anotherscape.world.osrs;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {
    private record ColorBlock(int rgb, BlockState state) {
    }

    private record ModelBlockFamily(int rgb, BlockState full, BlockState stairs, BlockState slab) {
    }

    private record PlacedModelVoxel(
        int x,
        int y,
        int z,
        int localY,
        int shape,
        int direction,
        boolean lowestInColumn,
        int rgb
    ) {
    }

    private record StructuralAnchor(
        int osrsX,
        int osrsY,
        OsrsMapData.MapLocation location,
        OsrsMapData.ObjectProfile profile
    ) {
    }

    private record StructurePlan(
        Set<Long> interior,
        Set<Long> perimeter
    ) {
    }

    private record BuildingPalette(
        BlockState floor,
        BlockState floorAccent,
        BlockState roofStairs,
        BlockState roofSlab,
        BlockState wallAccent
    ) {
    }

    private record RoofPlacement(int y, BlockState state) {
    }

    private record PendingChunk(ServerLevel level, ChunkPos position, int readyTick, boolean npcOnly) {
    }

    private static void placeFarmlandPlot(
        ChunkAccess chunk,
        ChunkPos position,
        OsrsMapData data,
        int plane,
        int anchorOsrsX,
        int anchorOsrsY,
        String objectName
    ) {
        int minX = OsrsMapData.minecraftX(anchorOsrsX);
        int minZ = OsrsMapData.minecraftZ(anchorOsrsY);
        int maxX = minX + 3 - 1;
        int maxZ = minZ + 3 - 1;
        // Orientation is picked per 8x8 OSRS region from the hash's low bit, so all plots in one
        // region share row direction.
        boolean horizontalRows = (mix(Math.floorDiv(anchorOsrsX, 8), Math.floorDiv(anchorOsrsY, 8), 0x4A71) & 1) == 0;

        BlockState farmland = Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7);
        BlockState crop = cropState(objectName);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The plot is 3x3 blocks from its anchor. The loops are clamped to this chunk, so a plot
        // crossing a chunk edge is written partly by each chunk.
        for (int x = Math.max(position.getMinBlockX(), minX); x <= Math.min(position.getMaxBlockX(), maxX); x++) {
            for (int z = Math.max(position.getMinBlockZ(), minZ); z <= Math.min(position.getMaxBlockZ(), maxZ); z++) {
                int cellOsrsX = OsrsMapData.osrsX(x);
                int cellOsrsY = OsrsMapData.osrsY(z);
                OsrsMapData.Tile tile = data.tileAt(plane, cellOsrsX, cellOsrsY).orElse(null);
                // Cells with no tile, no ground or continuous water are left untouched.
                if (tile == null || !data.hasGround(tile) || data.isContinuousWater(plane, cellOsrsX, cellOsrsY)) {
                    continue;
                }
                int surfaceY = terrainSurfaceYAtBlock(data, plane, x, z, tile);
                int supportStartY = objectSupportStartY(data, plane, cellOsrsX, cellOsrsY, tile, surfaceY);
                BlockState support = Blocks.DIRT.defaultBlockState();
                fillVerticalSupport(chunk, cursor, x, z, supportStartY, surfaceY, support);
                set(chunk, cursor, x, surfaceY - 1, z, Blocks.DIRT.defaultBlockState());
                // row and across are world coordinates, not plot-relative ones. This keeps water
                // rows, paths and crop spacing aligned across neighbouring plots.
                int row = horizontalRows ? z : x;
                int across = horizontalRows ? x : z;
                if (Math.floorMod(row, 8) == 0) {
                    // Every eighth row is a water channel.
                    set(chunk, cursor, x, surfaceY, z, Blocks.WATER.defaultBlockState());
                    set(chunk, cursor, x, surfaceY + 1, z, Blocks.AIR.defaultBlockState());
                } else if (Math.floorMod(across, 12) == 0) {
                    set(chunk, cursor, x, surfaceY, z, Blocks.DIRT_PATH.defaultBlockState());
                    set(chunk, cursor, x, surfaceY + 1, z, Blocks.AIR.defaultBlockState());
                } else {
                    set(chunk, cursor, x, surfaceY, z, farmland);
                    set(chunk, cursor, x, surfaceY + 1, z, Math.floorMod(across, 2) == 0 ? crop : Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Checks run in order, and the first match wins. AGE 7 places the crop fully grown. Unmatched
     * names fall back to wheat.
     */
    private static BlockState cropState(String objectName) {
        if (objectName.contains("potato") || objectName.contains("cabbage")) {
            return Blocks.POTATOES.defaultBlockState().setValue(CropBlock.AGE, 7);
        }
        if (objectName.contains("onion")) {
            return Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, 7);
        }
        return Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7);
    }

    private static boolean isArchitecturalPillar(String objectName) {
        return (objectName.contains("pillar") || objectName.contains("column"))
            && !objectName.contains("light")
            && !objectName.contains("ice")
            && !objectName.contains("slimy");
    }

    private static void placeArchitecturalPillar(
        ChunkAccess chunk,
        ChunkPos position,
        int anchorOsrsX,
        int anchorOsrsY,
        int surfaceY,
        int supportStartY,
        int modelHeight,
        OsrsMapData.ObjectProfile profile
    ) {
        // A single shaft at the tile centre, with a cross-shaped base and capital around it.
        int x = OsrsMapData.minecraftCenterX(anchorOsrsX);
        int z = OsrsMapData.minecraftCenterZ(anchorOsrsY);
        // Height is clamped to 4..12. With height 4, the base sits at surfaceY, the shaft at +1
        // and +2, and the capital at +3.
        int height = Math.max(4, Math.min(12, modelHeight));
        boolean wooden = nearest(profile.dominantRgb()).is(Blocks.SPRUCE_PLANKS);
        BlockState shaft = wooden
            ? Blocks.STRIPPED_OAK_LOG.defaultBlockState()
            : Blocks.POLISHED_ANDESITE.defaultBlockState();
        BlockState base = wooden
            ? Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
            : Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
        BlockState capital = wooden
            ? Blocks.SPRUCE_SLAB.defaultBlockState()
            : Blocks.STONE_BRICK_SLAB.defaultBlockState();

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Each cross cell is checked on its own, so a pillar on a chunk edge gets its base and
        // capital in both chunks.
        for (int[] offset : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int column = x + offset[0];
            int registerZ = z + offset[1];
            if (!inside(position, column, registerZ)) {
                continue;
            }
            fillVerticalSupport(chunk, cursor, column, registerZ, supportStartY, surfaceY, base);
            set(chunk, cursor, column, surfaceY, registerZ, base);
            set(chunk, cursor, column, surfaceY + height - 1, registerZ, capital);
        }
        if (inside(position, x, z)) {
            for (int y = surfaceY + 1; y < surfaceY + height - 1; y++) {
                set(chunk, cursor, x, y, z, shaft);
            }
        }
    }

    private static void placeDoor(ChunkAccess chunk, ChunkPos position, int osrsX, int osrsY, int y, Direction facing) {
        placeDoorAtMinecraft(
            chunk,
            position,
            OsrsMapData.minecraftCenterX(osrsX),
            OsrsMapData.minecraftCenterZ(osrsY),
            y,
            facing
        );
    }

    private static void placeDoorAtMinecraft(
        ChunkAccess chunk,
        ChunkPos position,
        int x,
        int z,
        int y,
        Direction facing
    ) {
        // Only the column inside this chunk is written. If y + 1 is above the build range, only
        // the lower half lands.
        if (!inside(position, x, z)) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState lower = Blocks.OAK_DOOR.defaultBlockState()
            .setValue(DoorBlock.FACING, facing)
            .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
            .setValue(DoorBlock.OPEN, false)
            .setValue(DoorBlock.POWERED, false);
        // A door is a two-block object; both halves are placed together.
        set(chunk, cursor, x, y, z, lower);
        set(chunk, cursor, x, y + 1, z, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    private static void placeTree(ChunkAccess chunk, ChunkPos position, int osrsX, int osrsY, int baseY, int supportStartY, int modelHeight) {
        // Trunk height is clamped to 3..10 blocks.
        int trunkHeight = Math.max(3, Math.min(10, modelHeight));
        int centreX = OsrsMapData.minecraftCenterX(osrsX);
        int centreZ = OsrsMapData.minecraftCenterZ(osrsY);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        if (inside(position, centreX, centreZ)) {
            fillVerticalSupport(chunk, cursor, centreX, centreZ, supportStartY, baseY, Blocks.OAK_LOG.defaultBlockState());
            for (int y = 0; y < trunkHeight; y++) {
                set(chunk, cursor, centreX, baseY + y, centreZ, Blocks.OAK_LOG.defaultBlockState());
            }
        }
        // The canopy starts at the top log. The centre leaf replaces that log when the trunk is in
        // this chunk.
        int canopyY = baseY + trunkHeight - 1;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Within the 5x5 square, only the four corners have |x|+|z| = 4, so each layer has
                // 21 leaves. Leaves are placed even when the trunk column lies in another chunk.
                if (Math.abs(x) + Math.abs(z) > 3 || !inside(position, centreX + x, centreZ + z)) {
                    continue;
                }
                set(chunk, cursor, centreX + x, canopyY, centreZ + z, Blocks.OAK_LEAVES.defaultBlockState());
                if (Math.abs(x) <= 1 && Math.abs(z) <= 1) {
                    set(chunk, cursor, centreX + x, canopyY + 1, centreZ + z, Blocks.OAK_LEAVES.defaultBlockState());
                }
            }
        }
    }

    /**
     * The type checks come before the name checks, so a type 22 or 4..8 object stays 1 block high
     * whatever its name. Walls and doors are 5 to 6 blocks; everything else is 1 to 12.
     */
    private static int objectHeight(OsrsMapData.ObjectProfile profile, int objectType, String objectName) {
        if (objectType == 22 || objectType >= 4 && objectType <= 8) {
            return 1;
        }
        if (objectName.contains("wall") || objectName.contains("door") || objectName.contains("gate") || objectType >= 0 && objectType <= 3) {
            return Math.max(5, Math.min(6, profile.heightBlocks()));
        }
        return Math.max(1, Math.min(12, profile.heightBlocks()));
    }

    /**
     * The first match wins, so the order matters. A name containing both "fence" and "gate"
     * becomes a fence, and a "door" becomes planks before the wall check is reached.
     */
    private static BlockState objectState(OsrsMapData.ObjectProfile profile, int objectType, String objectName, Direction facing) {
        if (objectName.contains("fence") || objectName.contains("railing")) {
            return Blocks.OAK_FENCE.defaultBlockState();
        }
        if (objectName.contains("door")
            || objectName.contains("gate")
            || objectName.contains("counter")
            || objectName.contains("booth")
            || objectName.contains("crate")) {
            return Blocks.SPRUCE_PLANKS.defaultBlockState();
        }
        if (objectName.contains("wall") || objectType >= 0 && objectType <= 3) {
            return nearest(profile.dominantRgb()).is(Blocks.SPRUCE_PLANKS)
                ? Blocks.OAK_PLANKS.defaultBlockState()
                : Blocks.STONE_BRICKS.defaultBlockState();
        }
        if (objectName.contains("ladder") || isNavigableSlope(objectName)) {
            // Stairs face away from the given facing.
            return Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, facing.getOpposite());
        }
        if (objectName.contains("rock") || objectName.contains("boulder") || objectName.contains("ore")) {
            return Blocks.COBBLESTONE.defaultBlockState();
        }
        if (objectName.contains("altar")) {
            return Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
        }
        if (objectName.contains("furnace") || objectName.contains("range") || objectName.contains("kiln")) {
            return Blocks.BRICKS.defaultBlockState();
        }
        if (objectName.contains("lava") || objectName.contains("fire")) {
            return Blocks.MAGMA_BLOCK.defaultBlockState();
        }
        if (objectName.contains("plant") || objectName.contains("bush") || objectName.contains("flower") || objectType == 22) {
            return Blocks.OAK_LEAVES.defaultBlockState();
        }
        if (objectName.contains("roof")) {
            return Blocks.BRICKS.defaultBlockState();
        }
        return nearest(profile.dominantRgb());
    }

    private static boolean isNavigableSlope(String objectName) {
        return objectName.contains("stair")
            || objectName.contains("step")
            || objectName.contains("ramp");
    }

    /**
     * Replaced building materials become coarse dirt before variation is applied, so they then
     * follow the dirt branch below.
     */
    private static BlockState groundState(int rgb, int minecraftX, int minecraftZ, int plane) {
        BlockState state = nearest(rgb);
        if (state.is(Blocks.SPRUCE_PLANKS)
            || state.is(Blocks.TERRACOTTA)
            || state.is(Blocks.RED_TERRACOTTA)
            || state.is(Blocks.SMOOTH_QUARTZ)) {
            // Building materials are not used as ground.
            state = Blocks.COARSE_DIRT.defaultBlockState();
        }
        // Water is kept as is, without any variation.
        if (state.is(Blocks.WATER)) {
            return state;
        }
        // Shares on a 0..15 slot: grass gives 1/16 coarse dirt, 3/16 moss and the rest grass. Dirt
        // gives 1/16 grass and 2/16 podzol.
        int patch = distributionSlot(minecraftX, minecraftZ, plane);
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MOSS_BLOCK)) {
            return patch == 0 ? Blocks.COARSE_DIRT.defaultBlockState()
                : patch <= 3 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)) {
            return patch == 0 ? Blocks.GRASS_BLOCK.defaultBlockState()
                : patch <= 2 ? Blocks.PODZOL.defaultBlockState() : state;
        }
        if (state.is(Blocks.SAND)) {
            return patch == 0 ? Blocks.CUT_SANDSTONE.defaultBlockState()
                : patch == 1 ? Blocks.SANDSTONE.defaultBlockState() : state;
        }
        if (state.is(Blocks.SANDSTONE)) {
            return patch <= 2 ? Blocks.CUT_SANDSTONE.defaultBlockState() : state;
        }
        if (state.is(Blocks.STONE) || state.is(Blocks.ANDESITE) || state.is(Blocks.DEEPSLATE)) {
            return patch == 0 ? Blocks.COBBLESTONE.defaultBlockState()
                : patch <= 2 ? Blocks.TUFF.defaultBlockState() : state;
        }
        if (state.is(Blocks.CALCITE)) {
            return patch <= 2 ? Blocks.DIORITE.defaultBlockState() : state;
        }
        return state;
    }

    private static final int[][] BAYER_4 = {
        {0, 8, 2, 10},
        {12, 4, 14, 6},
        {3, 11, 1, 9},
        {15, 7, 13, 5}
    };

    /**
     * Returns a value from 0 to 15. Every 4x4 window of the matrix holds each value once, so a
     * threshold such as patch <= 2 hits exactly 3 of every 16 blocks.
     */
    private static int distributionSlot(int x, int y, int plane) {
        // Each 16-block region picks its own offset into the Bayer matrix, so the
        // pattern is balanced but does not line up across regions.
        int cell = mix(Math.floorDiv(x, 16), Math.floorDiv(y, 16), plane * 0x45D9F3B);
        // floorMod keeps negative coordinates in 0..3. For example, x = -1 with offset 2 gives
        // localX = 1.
        int localX = Math.floorMod(x + (cell & 3), 4);
        int localY = Math.floorMod(y + ((cell >>> 2) & 3), 4);
        return BAYER_4[localY][localX];
    }

    /**
     * Deterministic integer hash: the same inputs always give the same result, so regenerating a
     * chunk reproduces the same layout. The multiplications wrap on overflow, and the xor-shift
     * steps spread high bits into the low bits that callers mask with & 1 or & 3.
     */
    private static int mix(int x, int y, int salt) {
        int result = x * 0x1F1F1F1F ^ y * 0x5F356495 ^ salt;
        result ^= result >>> 16;
        result *= 0x7FEB352D;
        result ^= result >>> 15;
        result *= 0x846CA68B;
        return result ^ result >>> 16;
    }

    /**
     * Squared RGB distance to each palette entry; bits above 24 are masked off. Ties keep the
     * earlier entry because the comparison is strict. BLOCK_PALETTE[0] is read directly, so the
     * palette must not be empty.
     */
    private static BlockState nearest(int rgb) {
        ColorBlock nearest = BLOCK_PALETTE[0];
        long nearestDistance = Long.MAX_VALUE;
        int red = rgb >> 16 & 255;
        int green = rgb >> 8 & 255;
        int blue = rgb & 255;
        for (ColorBlock candidate : BLOCK_PALETTE) {
            int candidateRed = candidate.rgb() >> 16 & 255;
            int candidateGreen = candidate.rgb() >> 8 & 255;
            int candidateBlue = candidate.rgb() & 255;
            long distance = (long) (red - candidateRed) * (red - candidateRed)
                + (long) (green - candidateGreen) * (green - candidateGreen)
                + (long) (blue - candidateBlue) * (blue - candidateBlue);
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest.state();
    }

    /**
     * Both bounds are inclusive block coordinates of the chunk.
     */
    private static boolean inside(ChunkPos position, int x, int z) {
        return x >= position.getMinBlockX() && x <= position.getMaxBlockX() && z >= position.getMinBlockZ() && z <= position.getMaxBlockZ();
    }

    /**
     * Heights outside the chunk's build range are dropped, so callers may pass any y. The cursor
     * is reused for every write.
     */
    private static void set(ChunkAccess chunk, BlockPos.MutableBlockPos cursor, int x, int y, int z, BlockState state) {
        if (y >= chunk.getMinBuildHeight() && y < chunk.getMaxBuildHeight()) {
            chunk.setBlockState(cursor.set(x, y, z), state, false);
        }
    }

    private static void populatePublicWorldContent(ServerLevel level, ChunkPos position, OsrsMapData data) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }
        // Only the OSRS dimension gets NPCs, fishing spots and underwater structures.
        OsrsMapNpcPlacements.forServer(level.getServer()).populate(level, position, data);
        OsrsMapFishingSpots.forServer(level.getServer()).populate(level, position, data);
        OsrsUnderwaterStructures.populate(level, position, data);
    }

    /**
     * Dimension id plus the packed chunk position, so the same chunk in two dimensions gets
     * distinct keys.
     */
    private static String pendingKey(ServerLevel level, ChunkPos position) {
        return level.dimension().location() + ":" + position.toLong();
    }

}
