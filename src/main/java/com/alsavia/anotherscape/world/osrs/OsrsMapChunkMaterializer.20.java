package com.alsavia.anotherscape.world.osrs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {
    /**
     * Order matters: a voxel's direction index, after adding the orientation step mod 4, picks
     * from this array, so each step moves one entry along NORTH, EAST, SOUTH, WEST.
     */
    private static final Direction[] VOXEL_DIRECTIONS = {
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH,
            Direction.WEST
    };

    private record ModelBlockFamily(int rgb, BlockState full, BlockState stairs, BlockState slab) {}

    /**
     * x, y, z are world block coordinates and localY is the model-relative height. direction
     * indexes VOXEL_DIRECTIONS (0-3). Voxels added by the gap-closing passes always carry
     * lowestInColumn false, so they never start a support column.
     */
    private record PlacedModelVoxel(int x,
                                    int y,
                                    int z,
                                    int localY,
                                    int shape,
                                    int direction,
                                    boolean lowestInColumn,
                                    int rgb) {}

    private static void placeModelGeometry(ChunkAccess chunk,
                                           ChunkPos chunkPos,
                                           OsrsMapData data,
                                           int plane,
                                           int anchorOsrsX,
                                           int anchorOsrsY,
                                           int sizeX,
                                           int sizeY,
                                           int baseY,
                                           int locationType,
                                           int orientation,
                                           String objectName,
                                           OsrsMapData.ObjectGeometry geometry) {
        // Each source tile spans three blocks. With sizeX 1 the origin is minecraftX + 1.5, and
        // with sizeX 2 it is + 3.0. On Z the origin moves toward smaller Z as sizeY grows: sizeY 1
        // gives + 1.5 and sizeY 2 gives + 0.
        double originX = OsrsMapData.minecraftX(anchorOsrsX) + sizeX * 3 / 2.0D;
        double originZ = OsrsMapData.minecraftZ(anchorOsrsY) + 1.5D - (sizeY - 1) * 3 / 2.0D;
        // Only the low two bits are used, as quarter turns 0-3.
        int orientationStep = orientation & 3;
        java.util.List<PlacedModelVoxel> placed = new java.util.ArrayList<>(geometry.voxels().length);
        for (long packed : geometry.voxels()) {
            // The packed layout is: bits 0-11 X and 12-23 Z (both biased by 2048), 24-33 Y (biased
            // by 512), 34-36 shape, 37-38 direction, 39 the bottom flag, and 40-63 RGB.
            int localX = (int) (packed & 0xFFFL) - 2048;
            int localZ = (int) ((packed >>> 12) & 0xFFFL) - 2048;
            int localY = (int) ((packed >>> 24) & 0x3FFL) - 512;
            int shape = (int) ((packed >>> 34) & 7L);
            int localDirection = (int) ((packed >>> 37) & 3L);
            boolean bottomVoxel = (packed & (1L << 39)) != 0L;
            int voxelRgb = (int) (packed >>> 40) & 0xFFFFFF;

            // Center each voxel on the 3x3 source footprint and rotate it by the object's orientation.
            double offsetX = localX + 0.5D - 1.5D;
            // For local coordinates 0, 1 and 2 the offsets are -1, 0 and +1. With a 1.5 origin,
            // the sums 0.5, 1.5 and 2.5 floor cleanly to blocks 0, 1 and 2 in every rotation.
            double offsetZ = localZ + 0.5D - 1.5D;
            double rotatedX;
            double rotatedZ;
            switch (orientationStep) {
                case 1 -> {
                    rotatedX = -offsetZ;
                    rotatedZ = offsetX;
                }
                case 2 -> {
                    rotatedX = -offsetX;
                    rotatedZ = -offsetZ;
                }
                case 3 -> {
                    rotatedX = offsetZ;
                    rotatedZ = -offsetX;
                }
                default -> {
                    rotatedX = offsetX;
                    rotatedZ = offsetZ;
                }
            }

            int mapX = (int) Math.floor(originX + rotatedX);
            int mapZ = (int) Math.floor(originZ + rotatedZ);
            int mapY = baseY + localY;
            // The facing turns by the same quarter turns as the position, so stairs stay aligned
            // with the rotated geometry.
            int rotatedFacing = (localDirection + orientationStep) & 3;
            placed.add(new PlacedModelVoxel(
                    mapX,
                    mapY,
                    mapZ,
                    localY,
                    shape,
                    rotatedFacing,
                    bottomVoxel,
                    voxelRgb
            ));
        }

        // At most one gap-closing pass runs, chosen by location type. Name checks use
        // case-sensitive String.contains.
        if (OsrsMapData.isRoofLocationType(locationType)) {
            closeRoofSurface(placed);
        } else if (OsrsMapData.isStructuralWallType(locationType)) {
            closeWallSamplingGaps(placed);
        } else if ((locationType == 9 || locationType == 10 || locationType == 11)
                && sizeX * sizeY <= 4
                && !objectName.contains("tree")
                && !objectName.contains("door")
                && !objectName.contains("window")
                && !objectName.contains("arch")) {
            solidifySmallModel(placed);
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (PlacedModelVoxel voxel : placed) {
            // Only columns inside this chunk are written; the rest of the model is ignored here.
            if (!inside(chunkPos, voxel.x(), voxel.z())) continue;
            int cacheX = OsrsMapData.osrsX(voxel.x());
            int cacheY = OsrsMapData.osrsY(voxel.z());
            OsrsMapData.Tile owner = data.tileAt(plane, cacheX, cacheY).orElse(null);
            boolean water = owner != null && data.isContinuousWater(plane, cacheX, cacheY);
            boolean structuralSupport = requiresRiverbedSupport(locationType, objectName);
            int terrainY = owner != null && data.hasGround(owner)
                    ? terrainSurfaceYAtBlock(data, plane, voxel.x(), voxel.z(), owner)
                    : 50;
            // Over water, only load-bearing geometry keeps voxels at or below the terrain surface.
            if (water && !structuralSupport && voxel.y() <= terrainY) continue;
            BlockState state = modelVoxelState(
                    voxel.rgb(),
                    voxel.shape(),
                    VOXEL_DIRECTIONS[voxel.direction()],
                    objectName,
                    voxel.localY(),
                    locationType
            );
            // Only a voxel flagged as the bottom of its column grows a support pillar. The pillar
            // ends just below the voxel and is never placed over water unless the object is
            // load-bearing.
            if (voxel.lowestInColumn() && supportsModelColumn(locationType)) {
                int supportStart = owner != null && data.hasGround(owner)
                        ? objectSupportStartY(data, plane, cacheX, cacheY, owner, terrainY)
                        : 49;
                if (!water || structuralSupport) {
                    fillVerticalSupport(
                            chunk,
                            cursor,
                            voxel.x(),
                            voxel.z(),
                            supportStart,
                            voxel.y(),
                            modelFamily(voxel.rgb()).full()
                    );
                }
            }
            set(chunk, cursor, voxel.x(), voxel.y(), voxel.z(), state);
        }
        // This runs after every voxel is set, because it only fills blocks that are still air.
        if (OsrsMapData.isRoofLocationType(locationType)) {
            addRoofUnderside(chunk, chunkPos, cursor, placed);
        }
    }

    /**
     * Fills holes in the roof's top surface. A cell is filled only when both opposite neighbours
     * (west/east first, else north/south) exist and differ by at most 2 in height.
     */
    private static void closeRoofSurface(java.util.List<PlacedModelVoxel> voxels) {
        java.util.Map<Long, PlacedModelVoxel> topByColumn = new java.util.HashMap<>();
        for (PlacedModelVoxel voxel : voxels) {
            topByColumn.merge(cellKey(voxel.x(), voxel.z()), voxel,
                    (left, right) -> left.y() >= right.y() ? left : right);
        }
        if (topByColumn.isEmpty()) return;
        int minX = topByColumn.values().stream().mapToInt(PlacedModelVoxel::x).min().orElse(0);
        int maxX = topByColumn.values().stream().mapToInt(PlacedModelVoxel::x).max().orElse(0);
        int minZ = topByColumn.values().stream().mapToInt(PlacedModelVoxel::z).min().orElse(0);
        int maxZ = topByColumn.values().stream().mapToInt(PlacedModelVoxel::z).max().orElse(0);
        // Spans above 64x64 columns are left alone. The long cast keeps the area product from
        // overflowing.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 64L * 64L) return;

        // Closures go into topByColumn at once, so later cells in the same pass, and the second
        // pass, can bridge from them. The loop stops early when a pass adds nothing.
        for (int pass = 0; pass < 2; pass++) {
            java.util.List<PlacedModelVoxel> additions = new java.util.ArrayList<>();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (topByColumn.containsKey(cellKey(x, z))) continue;
                    PlacedModelVoxel west = topByColumn.get(cellKey(x - 1, z));
                    PlacedModelVoxel east = topByColumn.get(cellKey(x + 1, z));
                    PlacedModelVoxel north = topByColumn.get(cellKey(x, z - 1));
                    PlacedModelVoxel south = topByColumn.get(cellKey(x, z + 1));
                    PlacedModelVoxel first = west != null && east != null ? west : north != null && south != null ? north : null;
                    PlacedModelVoxel second = west != null && east != null ? east : north != null && south != null ? south : null;
                    if (first == null || second == null || Math.abs(first.y() - second.y()) > 2) continue;

                    // Math.round rounds halves up: neighbours at 10 and 11 give 11.
                    int y = Math.round((first.y() + second.y()) / 2.0F);
                    // If either neighbour is a stair the closure is a stair; otherwise it is a
                    // bottom slab (shape 1).
                    int shape = first.shape() == 3 || second.shape() == 3 ? 3 : 1;
                    PlacedModelVoxel closure = new PlacedModelVoxel(
                            x,
                            y,
                            z,
                            Math.round((first.localY() + second.localY()) / 2.0F),
                            shape,
                            first.direction(),
                            false,
                            first.rgb()
                    );
                    additions.add(closure);
                    topByColumn.put(cellKey(x, z), closure);
                }
            }
            voxels.addAll(additions);
            if (additions.isEmpty()) break;
        }
    }

    /**
     * Fills single-block vertical gaps in wall columns, unless either neighbouring voxel is glass (shape 4).
     */
    private static void closeWallSamplingGaps(java.util.List<PlacedModelVoxel> voxels) {
        java.util.Map<Long, java.util.Map<Integer, PlacedModelVoxel>> columns = new java.util.HashMap<>();
        for (PlacedModelVoxel voxel : voxels) {
            columns.computeIfAbsent(cellKey(voxel.x(), voxel.z()), ignored -> new java.util.HashMap<>())
                    .put(voxel.y(), voxel);
        }
        java.util.List<PlacedModelVoxel> additions = new java.util.ArrayList<>();
        for (java.util.Map<Integer, PlacedModelVoxel> column : columns.values()) {
            java.util.List<Integer> heights = column.keySet().stream().sorted().toList();
            for (int index = 1; index < heights.size(); index++) {
                int lower = heights.get(index - 1);
                int upper = heights.get(index);
                // Only a single missing block is filled; gaps of two or more stay open.
                if (upper - lower != 2) continue;
                PlacedModelVoxel lowerVoxel = column.get(lower);
                PlacedModelVoxel upperVoxel = column.get(upper);
                if (lowerVoxel.shape() == 4 || upperVoxel.shape() == 4) continue;
                additions.add(new PlacedModelVoxel(
                        lowerVoxel.x(),
                        lower + 1,
                        lowerVoxel.z(),
                        lowerVoxel.localY() + 1,
                        0,
                        lowerVoxel.direction(),
                        false,
                        lowerVoxel.rgb()
                ));
            }
        }
        voxels.addAll(additions);
    }

    /** Closes sparse vertical stacks in the columns of small models. */
    private static void solidifySmallModel(java.util.List<PlacedModelVoxel> voxels) {
        if (voxels.isEmpty()) return;
        int minX = voxels.stream().mapToInt(PlacedModelVoxel::x).min().orElse(0);
        int maxX = voxels.stream().mapToInt(PlacedModelVoxel::x).max().orElse(0);
        int minY = voxels.stream().mapToInt(PlacedModelVoxel::y).min().orElse(0);
        int maxY = voxels.stream().mapToInt(PlacedModelVoxel::y).max().orElse(0);
        int minZ = voxels.stream().mapToInt(PlacedModelVoxel::z).min().orElse(0);
        int maxZ = voxels.stream().mapToInt(PlacedModelVoxel::z).max().orElse(0);
        // A span above 8 on any axis, meaning more than nine blocks, skips the whole model.
        if (maxX - minX > 8 || maxZ - minZ > 8 || maxY - minY > 8) return;

        java.util.Map<Long, java.util.Map<Integer, PlacedModelVoxel>> columns = new java.util.HashMap<>();
        for (PlacedModelVoxel voxel : voxels) {
            columns.computeIfAbsent(cellKey(voxel.x(), voxel.z()), ignored -> new java.util.HashMap<>())
                    .put(voxel.y(), voxel);
        }
        java.util.List<PlacedModelVoxel> additions = new java.util.ArrayList<>();
        for (java.util.Map<Integer, PlacedModelVoxel> column : columns.values()) {
            int bottom = column.keySet().stream().mapToInt(Integer::intValue).min().orElse(0);
            int top = column.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
            PlacedModelVoxel sample = column.get(bottom);
            // Every missing height strictly between a column's lowest and highest voxel becomes a
            // full block. It copies the lowest voxel's colour and direction, and its localY shifts
            // by the same amount as y.
            for (int y = bottom + 1; y < top; y++) {
                if (!column.containsKey(y)) {
                    additions.add(new PlacedModelVoxel(
                            sample.x(),
                            y,
                            sample.z(),
                            sample.localY() + y - bottom,
                            0,
                            sample.direction(),
                            false,
                            sample.rgb()
                    ));
                }
            }
        }
        voxels.addAll(additions);
    }

    private static void addRoofUnderside(ChunkAccess chunk,
                                         ChunkPos chunkPos,
                                         BlockPos.MutableBlockPos cursor,
                                         java.util.List<PlacedModelVoxel> voxels) {
        // The voxel list already includes any closures added by closeRoofSurface.
        java.util.Map<Long, PlacedModelVoxel> topByColumn = new java.util.HashMap<>();
        java.util.Set<Long> occupied = new java.util.HashSet<>();
        for (PlacedModelVoxel voxel : voxels) {
            occupied.add(BlockPos.asLong(voxel.x(), voxel.y(), voxel.z()));
            topByColumn.merge(cellKey(voxel.x(), voxel.z()), voxel,
                    (left, right) -> left.y() >= right.y() ? left : right);
        }
        // Adds one full block directly under each column's top voxel, unless a model voxel or a
        // non-air block is already there.
        for (PlacedModelVoxel top : topByColumn.values()) {
            int undersideY = top.y() - 1;
            if (!inside(chunkPos, top.x(), top.z())
                    || occupied.contains(BlockPos.asLong(top.x(), undersideY, top.z()))) continue;
            cursor.set(top.x(), undersideY, top.z());
            if (!chunk.getBlockState(cursor).isAir()) continue;
            set(chunk, cursor, top.x(), undersideY, top.z(), modelFamily(top.rgb()).full());
        }
    }

    private static boolean supportsModelColumn(int locationType) {
        // True for types 0-3 (and any negative type) and 9-11.
        return locationType < 4 || locationType == 9 || locationType == 10 || locationType == 11;
    }

    /**
     * Only geometry named or classified as load-bearing is allowed to occupy/fill submerged columns.
     */
    private static boolean requiresRiverbedSupport(int locationType, String objectName) {
        return OsrsMapData.isStructuralWallType(locationType)
                || objectName.contains("bridge")
                || objectName.contains("pier")
                || objectName.contains("pillar")
                || objectName.contains("column")
                || objectName.contains("post")
                || objectName.contains("support")
                || MaritimeStructureClassifier.isLoadBearingDock(objectName);
    }

    /**
     * Name rules are checked before shape: trees, then bushes, plants and flowers, ignore colour
     * and shape. Shape 4 is glass. Shapes 5-7 fall through to the full block.
     */
    private static BlockState modelVoxelState(int rgb,
                                              int shape,
                                              Direction direction,
                                              String objectName,
                                              int localY,
                                              int locationType) {
        if (objectName.contains("tree") && !objectName.contains("stump")) {
            // The bottom three model layers (localY up to 2) are logs and everything above is
            // leaves. Stump names skip this rule.
            return localY <= 2 ? Blocks.OAK_LOG.defaultBlockState() : Blocks.OAK_LEAVES.defaultBlockState();
        }
        if (objectName.contains("bush") || objectName.contains("plant") || objectName.contains("flower")) {
            return Blocks.OAK_LEAVES.defaultBlockState();
        }
        if (shape == 4) {
            int red = rgb >> 16 & 0xFF;
            int green = rgb >> 8 & 0xFF;
            int blue = rgb & 0xFF;
            // Integer maths: for 0x6080C0, red 96 gives a threshold of 120, and blue 192 beats
            // both that and green 128, so the glass is light blue.
            if (blue > red * 5 / 4 && blue > green) {
                return Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            }
            if (green > red * 5 / 4 && green > blue) {
                return Blocks.GREEN_STAINED_GLASS.defaultBlockState();
            }
            return Blocks.GLASS.defaultBlockState();
        }

        ModelBlockFamily family = modelFamily(rgb);
        boolean architecturalMass = OsrsMapData.isRoofLocationType(locationType)
                || objectName.contains("stair")
                || objectName.contains("step")
                || objectName.contains("ramp");
        // Outside roofs, stairs, steps and ramps, slab and stair shapes are rendered as full blocks.
        if (!architecturalMass && (shape == 3 || shape == 1 || shape == 2)) {
            shape = 0;
        }
        return switch (shape) {
            case 1 -> family.slab().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
            case 2 -> family.slab().setValue(SlabBlock.TYPE, SlabType.TOP);
            case 3 -> family.stairs()
                    .setValue(StairBlock.FACING, isNavigableSlope(objectName) ? direction.getOpposite() : direction)
                    .setValue(StairBlock.HALF, Half.BOTTOM);
            default -> family.full();
        };
    }

    /**
     * Nearest palette entry by squared RGB distance. On a tie the earlier entry wins.
     * MODEL_PALETTE must not be empty.
     */
    private static ModelBlockFamily modelFamily(int rgb) {
        ModelBlockFamily best = MODEL_PALETTE[0];
        long bestDistance = Long.MAX_VALUE;
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        for (ModelBlockFamily family : MODEL_PALETTE) {
            int fr = family.rgb() >> 16 & 0xFF;
            int fg = family.rgb() >> 8 & 0xFF;
            int fb = family.rgb() & 0xFF;
            long distance = (long) (r - fr) * (r - fr) + (long) (g - fg) * (g - fg) + (long) (b - fb) * (b - fb);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = family;
            }
        }
        return best;
    }

    /**
     * Builds two pillar rows at depths -1 and 0 along the facing axis, two blocks either side of
     * the centre.
     */
    private static void placeStandaloneArch(ChunkAccess chunk,
                                            ChunkPos chunkPos,
                                            int anchorOsrsX,
                                            int anchorOsrsY,
                                            int baseY,
                                            int supportedBaseY,
                                            int archHeight,
                                            Direction facing) {
        int centerX = OsrsMapData.minecraftCenterX(anchorOsrsX);
        int centerZ = OsrsMapData.minecraftCenterZ(anchorOsrsY);
        // Clamped to 4-8. An archHeight of 12 gives 8: pillar blocks from baseY to baseY + 6, with
        // stairs and lintel at baseY + 7.
        int height = Math.max(4, Math.min(8, archHeight));

        // inwardLow points toward the positive end of the axis the pillars spread along, so each
        // upside-down stair faces the opening.
        Direction inwardLow = facing.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        Direction inwardHigh = inwardLow.getOpposite();
        BlockState archStairs = Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.HALF, Half.TOP);
        BlockState keystone = Blocks.STONE_BRICK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Two pillars at each depth, capped with inward-facing stairs, plus a slab lintel
        // across the top leave a passable opening.
        for (int depth : new int[]{-1, 0}) {
            int x = facing.getAxis() == Direction.Axis.X ? centerX + depth : centerX;
            int z = facing.getAxis() == Direction.Axis.Z ? centerZ + depth : centerZ;
            for (int side : new int[]{-2, 2}) {
                int px = facing.getAxis() == Direction.Axis.X ? x : centerX + side;
                int pz = facing.getAxis() == Direction.Axis.X ? centerZ + side : z;
                if (!inside(chunkPos, px, pz)) continue;
                // Stone bricks fill from supportedBaseY up to, but not including, baseY.
                fillVerticalSupport(
                        chunk,
                        cursor,
                        px,
                        pz,
                        supportedBaseY,
                        baseY,
                        Blocks.STONE_BRICKS.defaultBlockState()
                );
                for (int y = baseY; y < baseY + height - 1; y++) {
                    set(chunk, cursor, px, y, pz, y == baseY
                            ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                            : Blocks.POLISHED_ANDESITE.defaultBlockState());
                }
                set(chunk, cursor, px, baseY + height - 1, pz, archStairs.setValue(StairBlock.FACING, side < 0 ? inwardLow : inwardHigh));
            }

            // Top slabs over sides -1 to 1 span the three-block gap between the pillars.
            for (int side = -1; side <= 1; side++) {
                int tx = facing.getAxis() == Direction.Axis.X ? x : centerX + side;
                int tz = facing.getAxis() == Direction.Axis.X ? centerZ + side : z;
                if (inside(chunkPos, tx, tz)) {
                    set(chunk, cursor, tx, baseY + height - 1, tz, keystone);
                }
            }
        }
    }

    /**
     * Returns the first Y of a support column. In water it starts two blocks below the surface
     * (terrainY 62 gives 60), on upper planes one above the plane below, and otherwise one above
     * the terrain.
     */
    private static int objectSupportStartY(OsrsMapData data,
                                           int plane,
                                           int osrsX,
                                           int osrsY,
                                           OsrsMapData.Tile owner,
                                           int terrainY) {
        if (data.isContinuousWater(plane, osrsX, osrsY)) return terrainY - 3 + 1;
        if (plane > 0) return lowerSurfaceY(data, plane, osrsX, osrsY) + 1;
        return terrainY + 1;
    }

    /**
     * endYExclusive is not written. A start at or above the end writes nothing. Columns outside
     * this chunk are skipped.
     */
    private static void fillVerticalSupport(ChunkAccess chunk,
                                            BlockPos.MutableBlockPos cursor,
                                            int x,
                                            int z,
                                            int startY,
                                            int endYExclusive,
                                            BlockState state) {
        if (!inside(chunk.getPos(), x, z)) return;
        for (int y = startY; y < endYExclusive; y++) {
            set(chunk, cursor, x, y, z, state);
        }
    }

    private static boolean isFarmlandCrop(String objectName) {
        // Names must match exactly, case included. A null name throws NullPointerException in a
        // String switch.
        return switch (objectName) {
            case "wheat", "magic wheat", "magical wheat",
                    "potato", "onion", "cabbage", "cabbages", "dead cabbages" -> true;
            default -> false;
        };
    }

    private static boolean isHerbPatch(String objectName) {
        // Unlike isFarmlandCrop, this accepts null and ignores case.
        String normalized = objectName == null ? "" : objectName.toLowerCase(java.util.Locale.ROOT);
        return normalized.equals("herb patch") || normalized.equals("weeds");
    }
}
