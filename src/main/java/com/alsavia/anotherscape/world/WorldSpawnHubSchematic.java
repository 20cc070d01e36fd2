package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.CosmicOrbBlock;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/*
 * Lays out the spawn hub: clears the old landscape, builds the foundation, roads and tree dome,
 * and sequences the remaining build steps and enhancements.
 */
final class WorldSpawnHubSchematic {

    /**
     * One block to place, at an offset from the hub centre; y 0 is the floor layer laid by
     * buildFoundationAndRoads.
     */
    record Placement(int x, int y, int z, BlockState state) {}

    static final int FOOTPRINT_RADIUS = 84;
    static final int MAX_Y_OFFSET = 72;
    static final int SAFE_SPAWN_Z = 33;
    static final int DEATH_MAUSOLEUM_X = 47;
    static final int DEATH_MAUSOLEUM_Z = -24;
    static final int DEATH_NPC_X = 43;

    private static final int CITY_RADIUS = 80;
    private static final int WALL_RADIUS = 82;
    private static final int[][] PARKOUR_STEPS = SpawnParkourModel.steps();

    private WorldSpawnHubSchematic() {}

    /**
     * Order matters: the landscape is cleared first, the enhancement plan is replayed on top of
     * the base buildings, and preserveSafeSpawn and clearBuildingLeaves run last so no earlier
     * step comes after them.
     */
    static List<Placement> buildPlan() {
        Builder builder = new Builder();
        clearPreviousLandscape(builder);
        buildFoundationAndRoads(builder);
        buildTreeOfLifeDome(builder);
        buildMarkets(builder);
        buildWindmill(builder);
        buildHorseStable(builder);
        buildFarm(builder);
        buildTavern(builder);
        buildResidences(builder);
        buildExpandedMarketAndBuildings(builder);
        buildTravelGateways(builder);
        buildParkourCourse(builder);
        buildStreetLights(builder);
        buildSpawnDome(builder);
        for (Placement placement : buildEnhancementPlan()) {
            builder.set(placement.x, placement.y, placement.z, placement.state);
        }
        preserveSafeSpawn(builder);
        clearBuildingLeaves(builder);
        return builder.finish();
    }

    /**
     * Each legacy clear runs directly before its rebuild. Like buildPlan, this ends with the
     * safe-spawn and leaf-clearing steps.
     */
    static List<Placement> buildEnhancementPlan() {
        Builder builder = new Builder();
        clearLegacyCoasterStructure(builder);
        refreshGroundAndWalkways(builder);
        buildMarkets(builder);
        clearLegacyParkourCourse(builder);
        buildParkourCourse(builder);
        clearLegacyOuterMarketStalls(builder);
        buildRelocatedOuterMarkets(builder);
        clearLegacyTravelGateways(builder);
        buildTravelGateways(builder);
        clearRunecraftingEntranceObstructions(builder);
        rebuildBuildingInteriorsEnhancement(builder);
        buildAncientTreeEnhancement(builder);
        buildDecorativePondEnhancement(builder);
        buildCherryGroveEnhancement(builder);
        buildResidenceDecorationEnhancement(builder);
        buildAdditionalLightingEnhancement(builder);
        buildArtisanYardEnhancement(builder);
        buildPerformanceStageEnhancement(builder);
        buildDeathMausoleumEnhancement(builder);
        buildLandscapeReliefEnhancement(builder);
        buildCommonsEnhancement(builder);
        clearLegacyGrandGuildDistrict(builder);
        buildGrandGuildDistrictEnhancement(builder);
        repairBasePlanSeatOrientations(builder);
        buildDomeChandeliersEnhancement(builder);
        buildFightPitsEnhancement(builder);
        buildSpawnDome(builder);
        buildTreeTopRollerCoaster(builder);
        buildCosmicOrbEnhancement(builder);
        buildResidentialWalkways(builder);
        preserveSafeSpawn(builder);
        // Remove leaves at the positions listed as building interiors (see SpawnHubInteriorLeaves).
        clearBuildingLeaves(builder);
        return builder.finish();
    }

    private static void clearBuildingLeaves(Builder builder) {
        for (BlockPos p : SpawnHubInteriorLeaves.interiors()) {
            builder.clearLeaves(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ());
        }
    }

    /**
     * Tries up to 256 candidate anchors in order, skips any position the plan already uses, and
     * stops at the 64th orb. If the candidates run out first, the whole plan fails instead of
     * producing fewer orbs.
     */
    private static void buildCosmicOrbEnhancement(Builder builder) {
        int placed = 0;
        for (SpawnCosmicOrbLayout.Orb orb : SpawnCosmicOrbLayout.createCandidates(256)) {
            if (builder.hasPlacement(orb.x(), orb.y(), orb.z())) {
                continue;
            }
            builder.set(orb.x(), orb.y(), orb.z(), ModBlocks.COSMIC_ORB.get().defaultBlockState()
                    .setValue(CosmicOrbBlock.VARIANT, orb.variant()));
            placed++;
            if (placed == 64) {
                return;
            }
        }
        throw new IllegalStateException("Could not find 64 unobstructed Cosmic Entity orb anchors");
    }

    private static void clearPreviousLandscape(Builder builder) {
        // Uses the wall radius (82), so the city and its wall are both covered.
        builder.clearCylinder(WALL_RADIUS, 1, MAX_Y_OFFSET);
    }

    private static void buildFoundationAndRoads(Builder builder) {
        int cityRadiusSquared = CITY_RADIUS * CITY_RADIUS;
        for (int x = -CITY_RADIUS; x <= CITY_RADIUS; x++) {
            for (int z = -CITY_RADIUS; z <= CITY_RADIUS; z++) {
                int distanceSquared = x * x + z * z;
                if (distanceSquared > cityRadiusSquared) {
                    continue;
                }
                builder.fill(x, -2, z, x, -1, z, Blocks.COBBLESTONE.defaultBlockState());
                builder.set(x, 0, z, cityFloorState(x, z));
            }
        }

        for (int x = -WALL_RADIUS; x <= WALL_RADIUS; x++) {
            for (int z = -WALL_RADIUS; z <= WALL_RADIUS; z++) {
                int distanceSquared = x * x + z * z;
                // The ring runs from distance 80 to 82 inclusive, so the wall is about three
                // blocks thick.
                if (distanceSquared < cityRadiusSquared || distanceSquared > 82 * 82) {
                    continue;
                }
                // Gate openings are nine blocks wide (|x| or |z| up to 4) where the ring crosses a
                // main axis. They keep the foundation but get no wall above y 0.
                boolean gate = Math.abs(x) <= 4 && Math.abs(z) >= CITY_RADIUS - 1
                    || Math.abs(z) <= 4 && Math.abs(x) >= CITY_RADIUS - 1;
                builder.fill(x, -4, z, x, 0, z, Blocks.STONE_BRICKS.defaultBlockState());
                if (gate) {
                    continue;
                }
                builder.set(x, 1, z, Blocks.STONE_BRICKS.defaultBlockState());
                // Every fifth diagonal on top of the wall gets a chiseled block, e.g. (80, 0) and
                // (81, -1), where x + z = 80.
                if (Math.floorMod(x + z, 5) == 0) {
                    builder.set(x, 2, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
                }
            }
        }

        buildPrimaryWalkways(builder);
        // Clear the air above the main roads.
        for (int offset = -3; offset <= 3; offset++) {
            for (int distance = -CITY_RADIUS; distance <= CITY_RADIUS; distance++) {
                builder.fill(offset, 1, distance, offset, 4, distance, Blocks.AIR.defaultBlockState());
                builder.fill(distance, 1, offset, distance, 4, offset, Blocks.AIR.defaultBlockState());
            }
        }
        int[][] gates = {{0, -CITY_RADIUS}, {0, CITY_RADIUS}, {-CITY_RADIUS, 0}, {CITY_RADIUS, 0}};
        for (int[] gate : gates) {
            boolean vertical = gate[0] == 0;
            // Pillars at offset ±5 stand just outside the nine-block gate opening.
            for (int side : new int[] {-5, 5}) {
                int x = vertical ? side : gate[0];
                int z = vertical ? gate[1] : side;
                builder.fill(x, 1, z, x, 5, z, Blocks.STONE_BRICKS.defaultBlockState());
                builder.set(x, 6, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
                builder.set(x, 7, z, Blocks.LANTERN.defaultBlockState());
            }
        }
    }

    private static BlockState cityFloorState(int x, int z) {
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    static BlockState roadState(int x, int z) {
        // Variants 1 to 4 pick a stone. Any other value falls back to plain stone bricks.
        BlockState state = switch (SpawnSurfacePaletteModel.walkwayVariant(x, z)) {
            case 1 -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            case 2 -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case 3 -> Blocks.COBBLESTONE.defaultBlockState();
            case 4 -> Blocks.ANDESITE.defaultBlockState();
            default -> Blocks.STONE_BRICKS.defaultBlockState();
        };
        return state;
    }

    private static void refreshGroundAndWalkways(Builder builder) {
        int cityRadiusSquared = CITY_RADIUS * CITY_RADIUS;
        for (int x = -CITY_RADIUS; x <= CITY_RADIUS; x++) {
            for (int z = -CITY_RADIUS; z <= CITY_RADIUS; z++) {
                int distanceSquared = x * x + z * z;
                // Radius 15 is the Tree of Life platform. This pass leaves it untouched, and the
                // farm square x 17..31, z -31..-17 too.
                boolean treeBasin = distanceSquared <= 15 * 15;
                boolean farm = x >= 17 && x <= 31 && z >= -31 && z <= -17;
                // Strict < here, so blocks at exactly distance 80 keep what was placed there,
                // unlike the <= in buildFoundationAndRoads.
                if (distanceSquared < cityRadiusSquared && !treeBasin && !farm) {
                    builder.set(x, 0, z, cityFloorState(x, z));
                }
            }
        }
        buildPrimaryWalkways(builder);
        // Stall floors are 9×7 when wideOnX, otherwise 7×9 (radii 4 and 3).
        repaveMarketStallFloor(builder, -22, 25, true);
        repaveMarketStallFloor(builder, -27, 13, false);
        repaveMarketStallFloor(builder, -27, 3, false);
    }

    private static void buildPrimaryWalkways(Builder builder) {
        for (int offset = -3; offset <= 3; offset++) {
            for (int distance = -CITY_RADIUS; distance <= CITY_RADIUS; distance++) {
                builder.set(offset, 0, distance, roadState(offset, distance));
                builder.set(distance, 0, offset, roadState(distance, offset));
            }
        }
        for (int x = -21; x <= 21; x++) {
            for (int z = -21; z <= 21; z++) {
                int distanceSquared = x * x + z * z;
                // Paved ring from radius 16 to 21 around the tree platform, which ends at radius
                // 15.
                if (distanceSquared >= 16 * 16 && distanceSquared <= 21 * 21) {
                    builder.set(x, 0, z, roadState(x, z));
                }
            }
        }
    }

    private static void fillWalkway(Builder builder, int minX, int minZ, int maxX, int maxZ) {
        // Corners may be given in any order. Both bounds are inclusive.
        for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++) {
            for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) {
                builder.set(x, 0, z, roadState(x, z));
            }
        }
    }

    private static void repaveMarketStallFloor(Builder builder, int centerX, int centerZ, boolean wideOnX) {
        int radiusX = wideOnX ? 4 : 3;
        int radiusZ = wideOnX ? 3 : 4;
        fillWalkway(builder, centerX - radiusX, centerZ - radiusZ,
            centerX + radiusX, centerZ + radiusZ);
    }

    private static void buildTreeOfLifeDome(Builder builder) {
        // Tree of Life: clear any old structures from previous builds
        builder.clearCylinder(16, 1, 22);

        // === Ground around and below trunk (circular platform, not square) ===
        for (int x = -15; x <= 15; x++) {
            for (int z = -15; z <= 15; z++) {
                int distanceSquared = x * x + z * z;
                // 225 is 15 squared, the platform radius.
                if (distanceSquared > 225) continue;
                // Bridges are three blocks wide along both axes and cross the pond.
                boolean bridgeAxis = Math.abs(x) <= 1 || Math.abs(z) <= 1;
                if (bridgeAxis) {
                    builder.set(x, 0, z, Blocks.MANGROVE_PLANKS.defaultBlockState());
                    builder.set(x, 1, z, Blocks.MANGROVE_SLAB.defaultBlockState());
                } else if (distanceSquared <= 12 * 12) {
                    BlockState ground = Math.floorMod(x * 7 + z * 11, 5) == 0
                        ? Blocks.MOSS_BLOCK.defaultBlockState()
                        : Blocks.MUD.defaultBlockState();
                    builder.set(x, 0, z, ground);
                    // Water starts beyond four blocks from the centre, keeping the trunk base dry.
                    // The mod-4 test leaves about a quarter of the pond cells as bare mud or moss.
                    if (distanceSquared > 16 && Math.floorMod(x * 19 + z * 23, 4) != 0) {
                        builder.set(x, 1, z, Blocks.WATER.defaultBlockState());
                        if (Math.floorMod(x * 5 + z * 3, 17) == 0) {
                            builder.set(x, 2, z, Blocks.LILY_PAD.defaultBlockState());
                        }
                    }
                } else {
                    builder.set(x, 0, z, Blocks.MOSSY_COBBLESTONE.defaultBlockState());
                }
            }
        }
        for (int x = -14; x <= 14; x++) {
            for (int z = -14; z <= 14; z++) {
                int distanceSquared = x * x + z * z;
                // Rim at radius 13 to 14. Where it meets a bridge axis it takes mangrove slabs,
                // matching the bridge.
                if (distanceSquared < 13 * 13 || distanceSquared > 14 * 14) continue;
                boolean bridge = Math.abs(x) <= 1 || Math.abs(z) <= 1;
                BlockState ring = Math.floorMod(x * 11 + z * 7, 5) == 0
                    ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                    : Blocks.STONE_BRICKS.defaultBlockState();
                builder.set(x, 0, z, ring);
                builder.set(x, 1, z, bridge ? Blocks.MANGROVE_SLAB.defaultBlockState()
                    : Blocks.STONE_BRICK_SLAB.defaultBlockState());
            }
        }

        // === Tree canopy ===
        BlockState leaves = persistentLeaves(Blocks.AZALEA_LEAVES.defaultBlockState());
        BlockState flowers = persistentLeaves(Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState());

        // Main canopy at y 15, plus eight lobes seven blocks out at y 13 in the straight and
        // diagonal directions.
        builder.leafBlob(0, 15, 0, 6, 3, leaves, flowers);
        int[][] lobes = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };
        for (int[] lobe : lobes) {
            builder.leafBlob(lobe[0] * 7, 13, lobe[1] * 7, 4, 3, leaves, flowers);
        }

        // === Trunk ===
        BlockState log = Blocks.DARK_OAK_LOG.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);

        for (int y = 1; y <= 14; y++) {
            // The trunk narrows with height: radius 2 up to y 4, radius 1 up to y 10, then a
            // single column to y 14.
            int r = y <= 4 ? 2 : y <= 10 ? 1 : 0;
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // The +1 rounds the cross-section. At radius 2 it keeps (2, 1) (5 ≤ 5) but
                    // drops the corner (2, 2) (8 > 5). At radius 1 the full 3×3 passes.
                    if (x * x + z * z <= r * r + 1) {
                        builder.set(x, y, z, log);
                    }
                }
            }
        }

        builder.set(0, 10, 0, Blocks.SHROOMLIGHT.defaultBlockState());

        // Branches
        for (int[] direction : lobes) {
            // Diagonal lobes also get the X axis, because direction[0] is non-zero.
            Direction.Axis axis = direction[0] == 0
                ? Direction.Axis.Z : Direction.Axis.X;
            BlockState branch = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
            for (int i = 1; i <= 7; i++) {
                int x = direction[0] * i;
                int z = direction[1] * i;
                // Branches rise one block every two steps, reaching y 13 at i = 7.
                int y = 10 + (i / 2);
                builder.set(x, y, z, branch);
                // Diagonal branches get an extra block beside each of the first four steps, so
                // neighbouring steps share a face instead of only an edge.
                if (i <= 4 && direction[0] != 0 && direction[1] != 0) {
                    builder.set(x - direction[0], y, z, branch);
                }
            }
        }

        // Roots spreading outward
        for (int[] direction : lobes) {
            Direction.Axis axis = direction[0] == 0
                ? Direction.Axis.Z : Direction.Axis.X;
            BlockState root = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
            for (int i = 2; i <= 10; i++) {
                int x = direction[0] * i;
                int z = direction[1] * i;
                // Roots sit at y 2 near the trunk and drop to y 1 from six blocks out. Every third
                // step puts rooted dirt directly below.
                int y = (i <= 5) ? 2 : 1;
                builder.set(x, y, z, root);
                if (i % 3 == 0) {
                    builder.set(x, y - 1, z, Blocks.ROOTED_DIRT.defaultBlockState());
                }
            }
        }

        // Hanging lanterns on three-block chains.
        for (int[] position : new int[][] {{6, 6}, {6, -6}, {-6, 6}, {-6, -6}}) {
            // Chains span y 17..19 and each lantern hangs beneath at y 16, at the diagonal points
            // (±6, ±6).
            builder.fill(position[0], 17, position[1],
                position[0], 19, position[1], Blocks.CHAIN.defaultBlockState());
            builder.set(position[0], 16, position[1],
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    private static BlockState persistentLeaves(BlockState leaves) {
        // Persistent leaves do not decay when no log is nearby.
        return leaves.setValue(LeavesBlock.PERSISTENT, true)
            .setValue(LeavesBlock.DISTANCE, 1);
    }

    private static void buildAncientTreeEnhancement(Builder builder) {
        BlockState leaves = persistentLeaves(Blocks.AZALEA_LEAVES.defaultBlockState());
        BlockState flowers = persistentLeaves(Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState());
        builder.clearCylinder(15, 3, 40);
        // Three stacked blobs form the crown, climbing to y 37 with small sideways shifts.
        builder.leafBlob(0, 25, 0, 12, 6, leaves, flowers);
        builder.leafBlob(-2, 32, 1, 8, 5, leaves, flowers);
        builder.leafBlob(2, 37, -2, 4, 3, leaves, flowers);

        // Each entry holds a blob centre x, y, z. The fourth value goes to buildAncientBranch
        // together with that centre and the entry's index.
        int[][] canopyAttachments = {
            {15, 24, 4, 14}, {-14, 22, 6, 13}, {5, 27, 15, 17}, {-6, 23, -16, 14},
            {13, 26, -11, 16}, {-15, 21, -9, 13}, {10, 30, 12, 18}, {-11, 27, 14, 17}
        };
        for (int[] attachment : canopyAttachments) {
            builder.leafBlob(attachment[0], attachment[1], attachment[2], 7, 4, leaves, flowers);
        }
        for (int index = 0; index < canopyAttachments.length; index++) {
            int[] attachment = canopyAttachments[index];
            buildAncientBranch(builder, attachment[3], attachment[0], attachment[1], attachment[2], index);
        }

        BlockState trunk = Blocks.DARK_OAK_LOG.defaultBlockState().setValue(
            RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState strippedTrunk = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState().setValue(
            RotatedPillarBlock.AXIS, Direction.Axis.Y);
        for (int y = 1; y <= 28; y++) {
            // The trunk leans as it rises. At y 10 its centre is at (1, -1), and at y 26 it is at
            // (-2, 1).
            int offsetX = y < 8 ? 0 : y < 14 ? 1 : y < 20 ? 0 : y < 25 ? -1 : -2;
            int offsetZ = y < 7 ? 0 : y < 13 ? -1 : y < 19 ? 0 : 1;
            // Radius 3 to y 6, 2 to y 16, 1 to y 23, then a single column to y 28.
            int radius = y <= 6 ? 3 : y <= 16 ? 2 : y <= 23 ? 1 : 0;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z <= radius * radius + 1) {
                        builder.set(offsetX + x, y, offsetZ + z,
                            Math.floorMod(x * 5 + z * 7 + y, 11) == 0 ? strippedTrunk : trunk);
                    }
                }
            }
        }

        int[][] buttressRoots = {
            {17, 6}, {-18, 5}, {7, 18}, {-6, -19},
            {14, -13}, {-15, -12}, {12, 15}, {-12, 16}
        };
        for (int index = 0; index < buttressRoots.length; index++) {
            buildAncientRoot(builder, buttressRoots[index][0], buttressRoots[index][1], index);
        }

        int[][] aerialRoots = {
            {-10, 11, 8, 20}, {11, 9, -7, 22}, {-7, 10, -11, 18}, {8, 12, 11, 23}
        };
        for (int[] root : aerialRoots) {
            // Each aerial root is a vertical mangrove-root column from the second value up to the
            // fourth, e.g. x -10, z 8 from y 11 to 20.
            builder.fill(root[0], root[1], root[2], root[0], root[3], root[2],
                Blocks.MANGROVE_ROOTS.defaultBlockState());
        }
        int[][] lanterns = {
            {0, 24, 0}, {-9, 23, 5}, {10, 25, -7}, {4, 29, 10}, {-5, 31, -4}, {1, 37, -2}
        };
        for (int[] lantern : lanterns) {
            builder.set(lantern[0], lantern[1], lantern[2], Blocks.SHROOMLIGHT.defaultBlockState());
        }

        // Clear the leaves where the treehouse shop goes.
        builder.clearLeaves(-7, 19, -6, 7, 22, 6);
        // Built after the leaf clearing above, into the opened region x -7..7, y 19..22, z -6..6.
        buildTreehouseShop(builder);
    }

}
