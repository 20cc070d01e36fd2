/*
 * Produces the spawn hub's block plan as an ordered list of Placement records, each a block state
 * at an offset from the hub centre, where the two main roads cross. buildPlan runs the base build
 * steps against one Builder. It then builds a second, independent plan with buildEnhancementPlan
 * and replays that plan on top, so an enhancement write at a position replaces the base write
 * there. The Builder's map is the only state the steps share, and it keeps each position's most
 * recent state. Many steps clear a box to air before building, which erases whatever earlier steps
 * left in it.
 */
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
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.BedBlock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.NetherPortalBlock;

/**
 * Each method relies on later writes replacing earlier ones at the same position, so the order of
 * calls matters.
 *
 * <p>Writes the spawn hub's blocks through a Builder at fixed x/z positions. Floors sit at y 0 and
 * structures start at y 1.
 *
 * <p>Lays out the spawn hub: clears the old landscape, builds the foundation, roads and tree dome,
 * and sequences the remaining build steps and enhancements.
 */
final class WorldSpawnHubSchematic {

    /**
     * One planned block: x, y and z are offsets from the hub centre with y 0 as floor level, and
     * state is what goes there. finish emits one per distinct position.
     */
    record Placement(int x, int y, int z, BlockState state) {}

    static final int FOOTPRINT_RADIUS = 84;
    /**
     * Top of the range that clearPreviousLandscape empties, one above the dome's lightning rod at
     * y 71.
     */
    static final int MAX_Y_OFFSET = 72;
    /**
     * Equals the middle of the z span 30 to 36 that preserveSafeSpawn paves and clears up to y 6.
     */
    static final int SAFE_SPAWN_Z = 33;
    static final int DEATH_MAUSOLEUM_X = 47;
    static final int DEATH_MAUSOLEUM_Z = -24;
    static final int DEATH_NPC_X = 43;

    private static final int CITY_RADIUS = 80;
    private static final int WALL_RADIUS = 82;
    private static final int[][] PARKOUR_STEPS = SpawnParkourModel.steps();

    private WorldSpawnHubSchematic() {}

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
     * Each legacy clear runs before its rebuild, and the legacy gateway clear also before the
     * relocated markets, whose walkways cross it. Like buildPlan, this ends with the safe-spawn
     * and leaf-clearing steps.
     */
    static List<Placement> buildEnhancementPlan() {
        Builder builder = new Builder();
        clearLegacyCoasterStructure(builder);
        refreshGroundAndWalkways(builder);
        buildMarkets(builder);
        clearLegacyParkourCourse(builder);
        buildParkourCourse(builder);
        clearLegacyOuterMarketStalls(builder);
        clearLegacyTravelGateways(builder);
        buildRelocatedOuterMarkets(builder);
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
                if (distanceSquared < cityRadiusSquared || distanceSquared > 82 * 82) {
                    continue;
                }
                boolean gate = Math.abs(x) <= 4 && Math.abs(z) >= CITY_RADIUS - 1
                    || Math.abs(z) <= 4 && Math.abs(x) >= CITY_RADIUS - 1;
                builder.fill(x, -4, z, x, 0, z, Blocks.STONE_BRICKS.defaultBlockState());
                if (gate) {
                    continue;
                }
                builder.set(x, 1, z, Blocks.STONE_BRICKS.defaultBlockState());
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
                boolean treeBasin = distanceSquared <= 15 * 15;
                boolean farm = x >= 17 && x <= 31 && z >= -31 && z <= -17;
                if (distanceSquared < cityRadiusSquared && !treeBasin && !farm) {
                    builder.set(x, 0, z, cityFloorState(x, z));
                }
            }
        }
        buildPrimaryWalkways(builder);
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
                if (distanceSquared >= 16 * 16 && distanceSquared <= 21 * 21) {
                    builder.set(x, 0, z, roadState(x, z));
                }
            }
        }
    }

    private static void fillWalkway(Builder builder, int minX, int minZ, int maxX, int maxZ) {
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
                if (distanceSquared > 225) continue;
                boolean bridgeAxis = Math.abs(x) <= 1 || Math.abs(z) <= 1;
                if (bridgeAxis) {
                    builder.set(x, 0, z, Blocks.MANGROVE_PLANKS.defaultBlockState());
                    builder.set(x, 1, z, Blocks.MANGROVE_SLAB.defaultBlockState());
                } else if (distanceSquared <= 12 * 12) {
                    BlockState ground = Math.floorMod(x * 7 + z * 11, 5) == 0
                        ? Blocks.MOSS_BLOCK.defaultBlockState()
                        : Blocks.MUD.defaultBlockState();
                    builder.set(x, 0, z, ground);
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
            int r = y <= 4 ? 2 : y <= 10 ? 1 : 0;
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + z * z <= r * r + 1) {
                        builder.set(x, y, z, log);
                    }
                }
            }
        }

        builder.set(0, 10, 0, Blocks.SHROOMLIGHT.defaultBlockState());

        // Branches
        for (int[] direction : lobes) {
            Direction.Axis axis = direction[0] == 0
                ? Direction.Axis.Z : Direction.Axis.X;
            BlockState branch = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
            for (int i = 1; i <= 7; i++) {
                int x = direction[0] * i;
                int z = direction[1] * i;
                int y = 10 + (i / 2);
                builder.set(x, y, z, branch);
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
                int y = (i <= 5) ? 2 : 1;
                builder.set(x, y, z, root);
                if (i % 3 == 0) {
                    builder.set(x, y - 1, z, Blocks.ROOTED_DIRT.defaultBlockState());
                }
            }
        }

        // Hanging lanterns on three-block chains.
        for (int[] position : new int[][] {{6, 6}, {6, -6}, {-6, 6}, {-6, -6}}) {
            builder.fill(position[0], 17, position[1],
                position[0], 19, position[1], Blocks.CHAIN.defaultBlockState());
            builder.set(position[0], 16, position[1],
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    private static BlockState persistentLeaves(BlockState leaves) {
        return leaves.setValue(LeavesBlock.PERSISTENT, true)
            .setValue(LeavesBlock.DISTANCE, 1);
    }

    private static void buildAncientTreeEnhancement(Builder builder) {
        BlockState leaves = persistentLeaves(Blocks.AZALEA_LEAVES.defaultBlockState());
        BlockState flowers = persistentLeaves(Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState());
        builder.clearCylinder(15, 3, 40);
        builder.leafBlob(0, 25, 0, 12, 6, leaves, flowers);
        builder.leafBlob(-2, 32, 1, 8, 5, leaves, flowers);
        builder.leafBlob(2, 37, -2, 4, 3, leaves, flowers);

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
            int offsetX = y < 8 ? 0 : y < 14 ? 1 : y < 20 ? 0 : y < 25 ? -1 : -2;
            int offsetZ = y < 7 ? 0 : y < 13 ? -1 : y < 19 ? 0 : 1;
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
        buildTreehouseShop(builder);
    }

    private static void buildTreehouseShop(Builder p) {
        BlockState trunk = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState beamX = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        BlockState beamZ = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);

        p.fill(-1, 1, -1, 1, 1, 2, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        p.set(0, 1, 3, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        p.clearBox(-1, 2, -1, 1, 5, 1);
        p.clearBox(0, 2, 2, 0, 4, 3);
        p.set(-2, 3, 0, Blocks.SHROOMLIGHT.defaultBlockState());
        p.set(2, 3, 0, Blocks.SHROOMLIGHT.defaultBlockState());

        p.fill(0, 2, -2, 0, 19, -2, trunk);
        for (int y = 6; y <= 17; y++) {
            p.set(0, y, 0, Blocks.AIR.defaultBlockState());
        }
        p.fill(-6, 17, 0, 6, 17, 0, beamX);
        p.fill(0, 17, -5, 0, 17, 5, beamZ);

        for (int x = -6; x <= 6; x++) {
            for (int z = -5; z <= 5; z++) {
                if (Math.abs(x) + Math.abs(z) <= 9) {
                    BlockState floorBlock = Math.floorMod(x + z, 5) == 0
                            ? Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState()
                            : Blocks.DARK_OAK_PLANKS.defaultBlockState();
                    p.set(x, 18, z, floorBlock);
                }
            }
        }

        for (int x = -4; x <= 4; x++) {
            p.set(x, 19, -5, Blocks.DARK_OAK_FENCE.defaultBlockState());
            p.set(x, 19, 5, Blocks.DARK_OAK_FENCE.defaultBlockState());
        }
        for (int z = -3; z <= 3; z++) {
            p.set(-6, 19, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
            p.set(6, 19, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
        }
        for (int[] corner : new int[][]{{-5, -4}, {-5, 4}, {5, -4}, {5, 4}}) {
            p.set(corner[0], 19, corner[1], Blocks.DARK_OAK_FENCE.defaultBlockState());
        }

        p.fill(-4, 19, -3, 4, 22, 3, Blocks.SPRUCE_PLANKS.defaultBlockState());
        p.clearBox(-3, 19, -2, 3, 22, 2);
        for (int x : new int[]{-4, 4}) {
            for (int z : new int[]{-3, 3}) {
                p.fill(x, 19, z, x, 23, z, trunk);
            }
        }
        for (int y = 20; y <= 21; y++) {
            for (int z : new int[]{-1, 1}) {
                p.set(-4, y, z, Blocks.GLASS.defaultBlockState());
                p.set(4, y, z, Blocks.GLASS.defaultBlockState());
            }
            for (int x : new int[]{-2, 2}) {
                p.set(x, y, -3, Blocks.GLASS.defaultBlockState());
            }
        }
        BlockState door = Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        p.set(0, 19, 3, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(0, 20, 3, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        p.set(-2, 19, -2, Blocks.BARREL.defaultBlockState());
        p.set(-3, 19, -2, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(3, 19, -2, Blocks.BOOKSHELF.defaultBlockState());
        p.set(2, 19, 0, Blocks.SPRUCE_SLAB.defaultBlockState());
        p.set(3, 19, 0, Blocks.SPRUCE_SLAB.defaultBlockState());

        // Gable ends, then stepped stair slopes meeting at a slab ridge.
        for (int layer = 0; layer <= 3; layer++) {
            int halfWidth = 3 - layer;
            int y = 23 + layer;
            p.fill(-halfWidth, y, -3, halfWidth, y, -3, Blocks.SPRUCE_PLANKS.defaultBlockState());
            p.fill(-halfWidth, y, 3, halfWidth, y, 3, Blocks.SPRUCE_PLANKS.defaultBlockState());
        }
        for (int layer = 0; layer <= 4; layer++) {
            int y = 23 + layer;
            int xNeg = -5 + layer;
            int xPos = 5 - layer;
            BlockState roofStairEast = Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
            BlockState roofStairWest = Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST);
            p.fill(xNeg, y, -4, xNeg, y, 4, roofStairEast);
            p.fill(xPos, y, -4, xPos, y, 4, roofStairWest);
        }
        p.fill(0, 27, -4, 0, 27, 4, Blocks.DARK_OAK_SLAB.defaultBlockState());
        p.fill(0, 23, 0, 0, 26, 0, Blocks.CHAIN.defaultBlockState());
        p.set(0, 22, 0, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        for (int y = 2; y <= 19; y++) {
            p.set(0, y, -1, ladder);
        }
    }

    private static void buildAncientBranch(Builder p, int startY, int endX, int endY, int endZ, int branchIndex) {
        int steps = Math.max(Math.abs(endX), Math.abs(endZ));
        Direction.Axis axis = Math.abs(endX) >= Math.abs(endZ) ? Direction.Axis.X : Direction.Axis.Z;
        BlockState branch = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
        for (int step = 0; step <= steps; step++) {
            double progress = step / (double) steps;
            int x = (int) Math.round(endX * progress);
            int z = (int) Math.round(endZ * progress);
            int y = (int) Math.round(startY + (endY - startY) * progress + Math.sin(progress * Math.PI) * 2.0);
            p.set(x, y, z, branch);
            if (step < steps * 3 / 4) {
                p.set(x, y - 1, z, branch);
            }
            if (step > 2 && step % 4 == branchIndex % 4) {
                int sideX = Integer.signum(-endZ);
                int sideZ = Integer.signum(endX);
                p.set(x + sideX, y, z + sideZ, branch);
            }
        }
    }

    private static void buildAncientRoot(Builder p, int endX, int endZ, int rootIndex) {
        int steps = Math.max(Math.abs(endX), Math.abs(endZ));
        int[] heightProfile = {3, 3, 2, 1, 2, 3, 4, 3, 2, 1, 0, 1, 0, -1};
        Direction.Axis axis = Math.abs(endX) >= Math.abs(endZ) ? Direction.Axis.X : Direction.Axis.Z;
        BlockState root = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
        for (int step = 1; step <= steps; step++) {
            double progress = step / (double) steps;
            int x = (int) Math.round(endX * progress);
            int z = (int) Math.round(endZ * progress);
            int profileIndex = (int) Math.round(progress * (heightProfile.length - 1));
            int y = heightProfile[profileIndex];
            BlockState state = step >= steps - 2 ? Blocks.MUDDY_MANGROVE_ROOTS.defaultBlockState() : root;
            p.set(x, y, z, state);
            if (step <= 5) {
                int sideX = Integer.signum(-endZ + rootIndex % 2);
                int sideZ = Integer.signum(endX - rootIndex % 2);
                p.set(x + sideX, y - 1, z + sideZ, root);
            }
        }
    }

    private static void buildDecorativePondEnhancement(Builder p) {
        int centerX = 10;
        int centerZ = -40;
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                double oval = (dx * dx) / 49.0 + (dz * dz) / 36.0;
                if (oval > 1.0) {
                    continue;
                }
                int x = centerX + dx;
                int z = centerZ + dz;
                if (oval >= 0.66) {
                    BlockState rim = Math.floorMod(dx * 11 + dz * 7, 5) == 0
                            ? Blocks.MOSS_BLOCK.defaultBlockState()
                            : Math.floorMod(dx * 5 + dz * 13, 4) == 0
                            ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                            : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
                    p.set(x, 0, z, rim);
                } else {
                    boolean underwaterLight = (Math.abs(dx) == 3 && dz == 0) || (dx == 0 && Math.abs(dz) == 2);
                    BlockState floor = underwaterLight
                            ? Blocks.SEA_LANTERN.defaultBlockState()
                            : Math.floorMod(dx * 7 + dz * 17, 4) == 0
                            ? Blocks.CLAY.defaultBlockState()
                            : Blocks.GRAVEL.defaultBlockState();
                    p.set(x, -1, z, floor);
                    p.set(x, 0, z, Blocks.WATER.defaultBlockState());
                }
            }
        }

        for (int[] lily : new int[][]{{-3, -1}, {-1, 2}, {2, 1}, {3, -2}, {0, 3}}) {
            p.set(centerX + lily[0], 1, centerZ + lily[1], Blocks.LILY_PAD.defaultBlockState());
        }
        for (int[] reed : new int[][]{{-6, 0}, {6, 0}, {0, -5}, {0, 5}}) {
            p.set(centerX + reed[0], 1, centerZ + reed[1], Blocks.SUGAR_CANE.defaultBlockState());
        }
        for (int[] lamp : new int[][]{{-8, -7}, {-8, 7}, {8, -7}, {8, 7}}) {
            buildEnhancementLamp(p, centerX + lamp[0], centerZ + lamp[1]);
        }
    }

    private static void buildCherryGroveEnhancement(Builder p) {
        for (int[] tree : SpawnCherryTreeLayout.legacyGuildSites()) {
            clearCherryTreeEnhancement(p, tree[0], tree[1], tree[2]);
        }
        for (int[] tree : SpawnCherryTreeLayout.sites()) {
            buildCherryTreeEnhancement(p, tree[0], tree[1], tree[2]);
        }
    }

    private static void clearCherryTreeEnhancement(Builder p, int x, int z, int height) {
        BlockState air = Blocks.AIR.defaultBlockState();
        p.fill(x, 1, z, x, height, z, air);
        p.fill(x - 3, height - 1, z, x + 3, height - 1, z, air);
        p.fill(x, height, z - 3, x, height, z + 3, air);
        p.leafBlob(x, height + 1, z, 5, 3, air, air);
        p.leafBlob(x - 3, height, z, 3, 2, air, air);
        p.leafBlob(x + 3, height, z, 3, 2, air, air);
        p.leafBlob(x, height + 1, z - 3, 3, 2, air, air);
        p.leafBlob(x, height + 1, z + 3, 3, 2, air, air);
        p.set(x, height + 1, z, air);
    }

    private static void buildCherryTreeEnhancement(Builder p, int x, int z, int height) {
        BlockState trunk = Blocks.CHERRY_LOG.defaultBlockState();
        BlockState horizontalX = trunk.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        BlockState horizontalZ = trunk.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
        BlockState leaves = persistentLeaves(Blocks.CHERRY_LEAVES.defaultBlockState());

        for (int y = 1; y <= height; y++) {
            p.set(x, y, z, trunk);
        }
        p.fill(x - 3, height - 1, z, x + 3, height - 1, z, horizontalX);
        p.fill(x, height, z - 3, x, height, z + 3, horizontalZ);
        p.leafBlob(x, height + 1, z, 5, 3, leaves, leaves);
        p.leafBlob(x - 3, height, z, 3, 2, leaves, leaves);
        p.leafBlob(x + 3, height, z, 3, 2, leaves, leaves);
        p.leafBlob(x, height + 1, z - 3, 3, 2, leaves, leaves);
        p.leafBlob(x, height + 1, z + 3, 3, 2, leaves, leaves);
        p.set(x, height + 1, z, Blocks.SHROOMLIGHT.defaultBlockState());
    }

    private static void buildResidenceDecorationEnhancement(Builder p) {
        decorateTwoStoryHouseEnhancement(p, -44, -22, Blocks.RED_CARPET.defaultBlockState());
        decorateTwoStoryHouseEnhancement(p, -44, 22, Blocks.BLUE_CARPET.defaultBlockState());
        decorateCottageEnhancement(p, -30, 40, Blocks.YELLOW_CARPET.defaultBlockState());
        decorateCottageEnhancement(p, 31, 36, Blocks.GREEN_CARPET.defaultBlockState());
    }

    private static void decorateTwoStoryHouseEnhancement(Builder p, int cx, int cz, BlockState carpet) {
        int minX = cx - 6;
        int maxX = cx + 6;
        int minZ = cz - 5;
        int maxZ = cz + 5;

        p.fill(cx - 1, 1, cz - 2, cx + 1, 1, cz + 2, carpet);
        p.fill(cx, 7, cz, cx + 2, 7, cz + 2, carpet);
        p.set(minX + 1, 2, minZ + 2, Blocks.POTTED_FERN.defaultBlockState());
        p.set(maxX - 1, 2, maxZ - 1, Blocks.POTTED_DANDELION.defaultBlockState());
        p.set(maxX - 2, 1, maxZ - 2, Blocks.BOOKSHELF.defaultBlockState());
        p.set(maxX - 2, 1, minZ + 2, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(maxX - 3, 1, maxZ - 2, Blocks.BARREL.defaultBlockState());
        for (int[] light : new int[][]{{cx - 4, 5, cz - 3}, {cx + 4, 5, cz + 3},
                {cx - 3, 10, cz}, {cx + 3, 10, cz}}) {
            p.set(light[0], light[1], light[2],
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        buildEnhancementLamp(p, maxX + 3, cz - 4);
        buildEnhancementLamp(p, maxX + 3, cz + 4);
    }

    private static void decorateCottageEnhancement(Builder p, int cx, int cz, BlockState carpet) {
        int minX = cx - 5;
        int maxX = cx + 5;
        int minZ = cz - 4;
        p.fill(cx - 2, 1, cz - 1, cx, 1, cz, carpet);
        p.set(minX + 3, 2, minZ + 1, Blocks.POTTED_FERN.defaultBlockState());
        p.set(maxX - 1, 2, minZ + 1, Blocks.POTTED_POPPY.defaultBlockState());
        p.set(cx + 3, 1, cz + 1, Blocks.BOOKSHELF.defaultBlockState());
        p.set(cx - 3, 1, cz + 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(cx + 3, 1, cz - 1, Blocks.BARREL.defaultBlockState());
        p.set(cx - 3, 4, cz,
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        p.set(cx + 3, 4, cz,
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        buildEnhancementLamp(p, minX - 1, minZ - 2);
        buildEnhancementLamp(p, maxX + 1, minZ - 2);
    }

    private static void buildAdditionalLightingEnhancement(Builder p) {
        for (int distance : new int[]{36, 46, 56}) {
            for (int sign : new int[]{-1, 1}) {
                int d = sign * distance;
                p.set(-2, 0, d, Blocks.SEA_LANTERN.defaultBlockState());
                p.set(2, 0, d, Blocks.SEA_LANTERN.defaultBlockState());
                p.set(d, 0, -2, Blocks.SEA_LANTERN.defaultBlockState());
                p.set(d, 0, 2, Blocks.SEA_LANTERN.defaultBlockState());
            }
        }
        for (int[] plaza : new int[][]{{-15, -15}, {-15, 15}, {15, -15}, {15, 15},
                {-20, -6}, {-20, 6}, {20, -6}, {20, 6}}) {
            p.set(plaza[0], 0, plaza[1], Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void buildEnhancementLamp(Builder p, int x, int z) {
        p.set(x, 0, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        p.fill(x, 1, z, x, 3, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
        p.set(x, 4, z, Blocks.LANTERN.defaultBlockState());
    }

    private static void buildArtisanYardEnhancement(Builder p) {
        int cx = -45;
        int cz = -54;
        p.clearBox(cx - 7, 1, cz - 5, cx + 7, 9, cz + 5);
        for (int x = cx - 6; x <= cx + 6; x++) {
            for (int z = cz - 4; z <= cz + 4; z++) {
                boolean border = x == cx - 6 || x == cx + 6 || z == cz - 4 || z == cz + 4;
                BlockState floor = border
                        ? Blocks.TUFF_BRICKS.defaultBlockState()
                        : Math.floorMod(x * 7 + z * 11, 5) == 0
                        ? Blocks.POLISHED_TUFF.defaultBlockState()
                        : Blocks.POLISHED_ANDESITE.defaultBlockState();
                p.set(x, 0, z, floor);
            }
        }
        for (int x : new int[]{cx - 5, cx + 5}) {
            for (int z : new int[]{cz - 3, cz + 1}) {
                p.fill(x, 1, z, x, 4, z, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            }
        }

        for (int x = cx - 6; x <= cx + 6; x++) {
            for (int z = cz - 4; z <= cz + 2; z++) {
                BlockState roof = Math.floorMod(x + z, 3) == 0
                        ? Blocks.OXIDIZED_CUT_COPPER_SLAB.defaultBlockState()
                        : Blocks.CUT_COPPER_SLAB.defaultBlockState();
                p.set(x, 5, z, roof);
            }
        }

        p.set(cx - 3, 1, cz - 1, Blocks.ANVIL.defaultBlockState());
        p.set(cx - 1, 1, cz - 1, Blocks.SMITHING_TABLE.defaultBlockState());
        p.set(cx + 1, 1, cz - 1, Blocks.BLAST_FURNACE.defaultBlockState());
        p.set(cx + 3, 1, cz - 1, Blocks.STONECUTTER.defaultBlockState());
        p.set(cx - 3, 1, cz + 2, Blocks.GRINDSTONE.defaultBlockState());
        p.set(cx + 3, 1, cz + 2, Blocks.CAULDRON.defaultBlockState());
        p.fill(cx + 5, 1, cz + 2, cx + 5, 2, cz + 3, Blocks.BARREL.defaultBlockState());
        p.fill(cx, 1, cz + 2, cx, 1, cz + 2, Blocks.NETHERRACK.defaultBlockState());
        p.set(cx, 2, cz + 2, Blocks.CAMPFIRE.defaultBlockState());
        for (int[] side : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            p.set(cx + side[0], 1, cz + 2 + side[1], Blocks.BRICK_WALL.defaultBlockState());
        }
        // Opening in the roof above the campfire, topped by a brick chimney.
        p.set(cx, 5, cz + 2, Blocks.AIR.defaultBlockState());
        p.fill(cx, 6, cz + 2, cx, 8, cz + 2, Blocks.BRICK_WALL.defaultBlockState());
        for (int x : new int[]{cx - 5, cx + 5}) {
            p.set(x, 4, cz + 1,
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    private static void buildPerformanceStageEnhancement(Builder p) {
        int cx = -48;
        int cz = 42;
        p.clearBox(cx - 7, 1, cz - 6, cx + 7, 9, cz + 6);
        p.fill(cx - 6, 0, cz - 5, cx + 6, 0, cz + 5, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
        p.fill(cx - 5, 1, cz, cx + 5, 1, cz + 4, Blocks.SPRUCE_PLANKS.defaultBlockState());
        p.fill(cx - 5, 2, cz + 4, cx + 5, 2, cz + 4, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        p.fill(cx - 2, 1, cz - 1, cx + 2, 1, cz - 1, Blocks.SPRUCE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH));
        for (int x : new int[]{cx - 5, cx + 5}) {
            p.fill(x, 2, cz, x, 6, cz, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
            p.fill(x, 2, cz + 4, x, 6, cz + 4, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        }
        for (int x = cx - 6; x <= cx + 6; x++) {
            for (int z = cz - 1; z <= cz + 5; z++) {
                p.set(x, 7, z, Math.floorMod(x + z, 2) == 0
                        ? Blocks.RED_WOOL.defaultBlockState() : Blocks.YELLOW_WOOL.defaultBlockState());
            }
        }
        p.set(cx - 3, 2, cz + 2, Blocks.NOTE_BLOCK.defaultBlockState());
        p.set(cx - 1, 2, cz + 2, Blocks.JUKEBOX.defaultBlockState());
        p.set(cx + 1, 2, cz + 2, Blocks.NOTE_BLOCK.defaultBlockState());
        p.set(cx + 3, 2, cz + 2, Blocks.BELL.defaultBlockState());
        p.set(cx, 6, cz + 2, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
        for (int z : new int[]{cz - 3, cz - 5}) {
            for (int x = cx - 5; x <= cx + 5; x += 2) {
                p.set(x, 1, z, stairSeat(Blocks.DARK_OAK_STAIRS.defaultBlockState(), Direction.SOUTH));
            }
        }
        buildEnhancementLamp(p, cx - 7, cz - 5);
        buildEnhancementLamp(p, cx + 7, cz - 5);
    }

    private static void buildDeathMausoleumEnhancement(Builder p) {
        int cx = 47;
        int cz = -24;
        int minX = cx - 7;
        int maxX = cx + 7;
        int minZ = cz - 6;
        int maxZ = cz + 6;
        p.clearBox(cx - 9, 1, cz - 7, cx + 9, 14, cz + 7);
        p.fill(cx - 9, -2, cz - 7, cx + 9, -1, cz + 7, Blocks.COBBLESTONE.defaultBlockState());
        p.fill(cx - 9, 0, cz - 7, cx + 9, 0, cz + 7, Blocks.GRASS_BLOCK.defaultBlockState());
        p.fill(minX, -2, minZ, maxX, -1, maxZ, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
        p.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        for (int x = minX - 1; x <= maxX + 1; x++) {
            for (int z = minZ - 1; z <= maxZ + 1; z++) {
                if (x == minX - 1 || x == maxX + 1 || z == minZ - 1 || z == maxZ + 1) {
                    p.set(x, 0, z, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
                }
            }
        }
        for (int y = 1; y <= 6; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x == minX || x == maxX || z == minZ || z == maxZ) {
                        boolean pillar = ((x == minX || x == maxX) && Math.floorMod(z - minZ, 4) == 0)
                                || ((z == minZ || z == maxZ) && Math.floorMod(x - minX, 4) == 0);
                        BlockState wall = y == 1 || y == 6 || pillar
                                ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                                : y == 5 ? Blocks.RED_NETHER_BRICKS.defaultBlockState()
                                : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                        p.set(x, y, z, wall);
                    }
                }
            }
        }
        for (int z : new int[]{cz - 3, cz + 3}) {
            p.fill(minX, 3, z, minX, 4, z, Blocks.RED_STAINED_GLASS.defaultBlockState());
            p.fill(maxX, 3, z, maxX, 4, z, Blocks.RED_STAINED_GLASS.defaultBlockState());
        }
        for (int x : new int[]{cx - 3, cx + 3}) {
            p.fill(x, 3, minZ, x, 4, minZ, Blocks.RED_STAINED_GLASS.defaultBlockState());
            p.fill(x, 3, maxZ, x, 4, maxZ, Blocks.RED_STAINED_GLASS.defaultBlockState());
        }
        BlockState eastDoor = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
        p.set(maxX, 1, cz, eastDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(maxX, 2, cz, eastDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockState southDoor = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        p.set(cx, 1, maxZ, southDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(cx, 2, maxZ, southDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        for (int z : new int[]{cz - 1, cz + 1})
            p.fill(maxX, 1, z, maxX, 4, z, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        p.fill(minX - 1, 7, minZ - 1, maxX + 1, 7, maxZ + 1, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.fill(minX, 8, minZ, maxX, 8, maxZ, Blocks.BLACKSTONE.defaultBlockState());
        p.fill(minX + 1, 9, minZ + 1, maxX - 1, 9, maxZ - 1, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // 'B' marks a bone block in the roof skull pattern
        String[] skull = {
                "  BBBBB  ", " BBBBBBB ", "BB  B  BB", "BBBBBBBBB",
                " BB B BB ", "  BBBBB  ", "   B B   "
        };
        int skullMinX = cx - (skull[0].length() / 2);
        int skullMinZ = cz - (skull.length / 2);
        for (int z = 0; z < skull.length; z++)
            for (int x = 0; x < skull[z].length(); x++) {
                if (skull[z].charAt(x) == 'B')
                    p.set(skullMinX + x, 10, skullMinZ + z, Blocks.BONE_BLOCK.defaultBlockState()
                            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
            }
        for (int[] corner : new int[][]{
                {minX + 1, minZ + 1}, {minX + 1, maxZ - 1}, {maxX - 1, minZ + 1}, {maxX - 1, maxZ - 1}}) {
            p.fill(corner[0], 10, corner[1], corner[0], 11, corner[1], Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState());
            p.set(corner[0], 12, corner[1], Blocks.SOUL_LANTERN.defaultBlockState());
        }
        p.fill(44, 1, cz, maxX - 1, 1, cz, Blocks.RED_CARPET.defaultBlockState());
        p.set(42, 1, cz, stairSeat(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState(), Direction.EAST));
        p.set(42, 1, cz - 3, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        p.set(42, 2, cz - 3, Blocks.WITHER_SKELETON_SKULL.defaultBlockState());
        for (int z : new int[]{cz - 4, cz + 4}) {
            p.fill(cx - 1, 1, z, cx + 2, 1, z,
                    Blocks.BONE_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
            p.fill(cx - 1, 2, z, cx + 2, 2, z, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState());
        }
        for (int z : new int[]{cz - 3, cz + 3}) {
            p.set(42, 1, z, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
            p.set(42, 2, z, Blocks.RED_CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
            p.set(cx + 3, 6, z, Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        for (int z : new int[]{cz - 2, cz + 2}) {
            p.set(maxX + 1, 4, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
            p.set(maxX + 1, 3, z, Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        fillWalkway(p, cx - 2, maxZ + 1, cx + 2, -12);
        fillWalkway(p, maxX + 1, cz - 1, 64, cz + 1);
    }

    private static void buildLandscapeReliefEnhancement(Builder p) {
        buildTerrainMound(p, -48, -8, 6, 4, 3);
        buildTerrainMound(p, -48, 8, 6, 4, 3);
        buildTerrainMound(p, 49, 19, 6, 4, 2);
    }

    private static void buildTerrainMound(Builder p, int cx, int cz, int radiusX, int radiusZ, int peakHeight) {
        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                double normalized = (dx * dx) / (double) (radiusX * radiusX)
                        + (dz * dz) / (double) (radiusZ * radiusZ);
                if (normalized > 1.0D) {
                    continue;
                }
                int topY = normalized <= 0.20D ? peakHeight
                        : normalized <= 0.55D ? Math.max(2, peakHeight - 1) : 1;
                p.fill(cx + dx, 0, cz + dz, cx + dx, topY - 1, cz + dz,
                        Blocks.DIRT.defaultBlockState());
                p.set(cx + dx, topY, cz + dz, Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        p.fill(cx, peakHeight + 1, cz, cx, peakHeight + 2, cz,
                Blocks.MOSSY_COBBLESTONE.defaultBlockState());
        p.set(cx + 1, peakHeight + 1, cz, Blocks.MOSS_BLOCK.defaultBlockState());
        p.set(cx - 2, peakHeight + 1, cz + 1, Blocks.FLOWERING_AZALEA.defaultBlockState());
        p.set(cx + 2, peakHeight + 1, cz - 1, Blocks.FERN.defaultBlockState());
    }

    private static void buildCommonsEnhancement(Builder p) {
        for (int[] site : new int[][]{
                {10, 26}, {-10, 32},
                {-8, -27}, {8, -24}
        }) {
            int cx = site[0];
            int cz = site[1];
            p.fill(cx - 2, 0, cz - 1, cx + 2, 0, cz + 1, Blocks.MOSS_BLOCK.defaultBlockState());
            p.set(cx, 1, cz, Blocks.FLOWERING_AZALEA.defaultBlockState());
            p.set(cx - 2, 1, cz, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
            p.set(cx + 2, 1, cz, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
            p.set(cx, 0, cz - 1, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void buildFightPitsEnhancement(Builder p) {
        // Each character selects a floor block through fightPitSurfaceState
        String[] surfaceRows = {
                "KCCKCCSCCKKCCSSCKKK", "KCSKCSKKKKCCCSCCKSK", "KKRRRRRRRYRRRRRRRSK",
                "SSRRRRRRRRRRRRRRRSK", "CCRRRRRRRRRRRRRRRSS", "SCRRRRRRRRRRRRRRRKK",
                "SSRRRRRRRRRRRRRRRKK", "SSRRRRRRRRRRRRRRRKC", "SSRRRRRRRRRRRRRRRKC",
                "SSRRRRRRRRRRRRRRRSS", "SKRRRRRRRRRRRRRRRSC", "KKBBBBBCCCCCRRRRRCS",
                "CKBBBBBBBBBBBBBBBCS", "CCBBBBBBBBBBBBBBBCC", "CCBBBBBBBBBBBBBBBCC",
                "SCBBBBBBBBBBBBBBBKK", "SSBBBBBBBBBBBBBBBCC", "SSBBBBBBBBBBBBBBBKC",
                "KKBBBBBBBBBBBBBBBKC", "SKBBBBBBBBBBBBBBBKC", "SKBBBBBBBYBBBBBBBKC",
                "CCSKKKKCCCSCSSSSSKC", "SCSKKSKSCSSSSSSSSKS"
        };
        for (int row = 0; row < surfaceRows.length; row++) {
            String states = surfaceRows[row];
            for (int column = 0; column < states.length(); column++) {
                p.set(60 + column, 0, -13 + row,
                        fightPitSurfaceState(states.charAt(column)));
            }
        }
        String[] connectorRows = {"CSK", "SSS", "KKK"};
        for (int row = 0; row < connectorRows.length; row++) {
            String states = connectorRows[row];
            for (int column = 0; column < states.length(); column++) {
                p.set(64 + column, 0, 10 + row,
                        fightPitSurfaceState(states.charAt(column)));
            }
        }
        BlockState northSouthFence = fightPitFence(true, true, false, false);
        BlockState eastWestFence = fightPitFence(false, false, true, true);
        for (int z = -11; z <= 7; z++) {
            if (z != -3 && z != -2) {
                p.set(61, 1, z, northSouthFence);
            }
            p.set(77, 1, z, northSouthFence);
        }
        for (int x = 62; x <= 76; x++) {
            if (x != 65) {
                p.set(x, 1, -12, eastWestFence);
                p.set(x, 1, 8, eastWestFence);
            }
        }
        p.set(61, 1, -12, fightPitFence(false, true, true, false));
        p.set(77, 1, -12, fightPitFence(false, true, false, true));
        p.set(61, 1, 8, fightPitFence(true, false, true, false));
        p.set(77, 1, 8, fightPitFence(true, false, false, true));
        p.set(61, 1, -3, Blocks.OAK_FENCE_GATE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        p.set(61, 1, -2, Blocks.OAK_FENCE_GATE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        p.set(65, 1, -12, Blocks.OAK_FENCE_GATE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        p.set(65, 1, 8, Blocks.OAK_FENCE_GATE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        p.set(61, 2, -4, Blocks.OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, 4));
        int[][] coverColumns = {
                {72, -7}, {67, -6}, {73, -6}, {65, -5}, {66, -5}, {64, -4}, {67, -2}, {68, -2},
                {69, -2}, {70, -2}, {71, -2}, {73, 0}, {64, 1}, {65, 1}, {72, 1}, {75, 1},
                {66, 2}, {71, 2}
        };
        for (int[] column : coverColumns) {
            p.fill(column[0], 1, column[1], column[0], 3, column[1], Blocks.COBBLESTONE.defaultBlockState());
        }
    }

    private static BlockState fightPitSurfaceState(char key) {
        return switch (key) {
            case 'K' -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case 'S' -> Blocks.STONE_BRICKS.defaultBlockState();
            case 'C' -> Blocks.COBBLESTONE.defaultBlockState();
            case 'R' -> Blocks.RED_WOOL.defaultBlockState();
            case 'Y' -> Blocks.YELLOW_WOOL.defaultBlockState();
            case 'B' -> Blocks.BLUE_WOOL.defaultBlockState();
            default -> throw new IllegalArgumentException("Unknown Fight Pits surface key: " + key);
        };
    }

    private static BlockState fightPitFence(boolean north, boolean south, boolean east, boolean west) {
        return Blocks.OAK_FENCE.defaultBlockState()
                .setValue(BlockStateProperties.NORTH, north)
                .setValue(BlockStateProperties.SOUTH, south)
                .setValue(BlockStateProperties.EAST, east)
                .setValue(BlockStateProperties.WEST, west);
    }

    private static void buildGrandGuildDistrictEnhancement(Builder p) {
        buildGrandGuildHall(p, -16, -61, Direction.SOUTH,
                Blocks.TUFF_BRICKS.defaultBlockState(), Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState(),
                Blocks.DARK_OAK_STAIRS.defaultBlockState(), Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                Blocks.RED_WOOL.defaultBlockState(), Blocks.RED_CARPET.defaultBlockState(),
                Blocks.SMITHING_TABLE.defaultBlockState());
        buildGrandGuildHall(p, 16, -61, Direction.SOUTH,
                Blocks.BRICKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(),
                Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState(), Blocks.DEEPSLATE_TILES.defaultBlockState(),
                Blocks.BLUE_WOOL.defaultBlockState(), Blocks.BLUE_CARPET.defaultBlockState(),
                Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        buildGrandGuildHall(p, -16, 61, Direction.NORTH,
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(),
                Blocks.BRICK_STAIRS.defaultBlockState(), Blocks.BRICKS.defaultBlockState(),
                Blocks.GREEN_WOOL.defaultBlockState(), Blocks.GREEN_CARPET.defaultBlockState(),
                Blocks.LOOM.defaultBlockState());
        buildGrandGuildHall(p, 16, 61, Direction.NORTH,
                Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(),
                Blocks.SPRUCE_STAIRS.defaultBlockState(), Blocks.SPRUCE_PLANKS.defaultBlockState(),
                Blocks.CYAN_WOOL.defaultBlockState(), Blocks.CYAN_CARPET.defaultBlockState(),
                Blocks.ENCHANTING_TABLE.defaultBlockState());
        buildPairedGuildWalkways(p, -61, true);
        buildPairedGuildWalkways(p, 61, false);
    }

    private static void clearLegacyGrandGuildDistrict(Builder p) {
        for (int centerX : new int[]{-18, 18}) {
            for (int centerZ : new int[]{-65, 65}) {
                p.clearBox(centerX - 10, 1, centerZ - 8, centerX + 10, 22, centerZ + 8);
                for (int x = centerX - 10; x <= centerX + 10; x++) {
                    for (int z = centerZ - 8; z <= centerZ + 8; z++) {
                        p.set(x, 0, z, cityFloorState(x, z));
                    }
                }
            }
        }
        p.clearBox(-10, 6, -67, 10, 10, -63);
        p.clearBox(-10, 6, 63, 10, 10, 67);
    }

    private enum MarketTheme {
        GENERAL(Blocks.BARREL.defaultBlockState(), Blocks.CRAFTING_TABLE.defaultBlockState()),
        JEWELLER(Blocks.AMETHYST_BLOCK.defaultBlockState(), Blocks.BUDDING_AMETHYST.defaultBlockState()),
        FISHMONGER(Blocks.BARREL.defaultBlockState(), Blocks.SMOKER.defaultBlockState()),
        FLETCHER(Blocks.FLETCHING_TABLE.defaultBlockState(), Blocks.TARGET.defaultBlockState());

        private final BlockState leftStock;
        private final BlockState rightStock;

        MarketTheme(BlockState leftStock, BlockState rightStock) {
            this.leftStock = leftStock;
            this.rightStock = rightStock;
        }

        BlockState leftStock() {
            return leftStock;
        }

        BlockState rightStock() {
            return rightStock;
        }
    }

    private static void buildGrandGuildHall(
            Builder builder,
            int cx,
            int cz,
            Direction entranceFacing,
            BlockState wall,
            BlockState beam,
            BlockState roof,
            BlockState ridge,
            BlockState bannerWool,
            BlockState carpet,
            BlockState featureStation
    ) {
        int minX = cx - 8;
        int maxX = cx + 8;
        int minZ = cz - 6;
        int maxZ = cz + 6;
        int frontZ = entranceFacing == Direction.SOUTH ? maxZ : minZ;
        int frontSign = entranceFacing == Direction.SOUTH ? 1 : -1;

        builder.clearBox(minX - 2, 1, minZ - 2, maxX + 2, 22, maxZ + 2);
        builder.fill(minX, -2, minZ, maxX, -1, maxZ, Blocks.STONE_BRICKS.defaultBlockState());
        builder.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.SPRUCE_PLANKS.defaultBlockState());

        for (int y = 1; y <= 12; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean boundary = x == minX || x == maxX || z == minZ || z == maxZ;
                    if (!boundary) continue;
                    boolean structure = y == 1 || y == 6 || y == 12
                            || ((x == minX || x == maxX) && Math.floorMod(z - minZ, 4) == 0)
                            || ((z == minZ || z == maxZ) && Math.floorMod(x - minX, 4) == 0);
                    builder.set(x, y, z, structure ? beam : wall);
                }
            }
        }

        BlockState doubleDoor = Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, entranceFacing);
        builder.set(cx - 1, 1, frontZ, doubleDoor.setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        builder.set(cx - 1, 2, frontZ, doubleDoor.setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        builder.set(cx, 1, frontZ, doubleDoor.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        builder.set(cx, 2, frontZ, doubleDoor.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        for (int y : new int[]{3, 4, 9, 10}) {
            for (int x : new int[]{cx - 5, cx + 4}) {
                builder.set(x, y, minZ, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                builder.set(x, y, maxZ, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
            }
            for (int z : new int[]{cz - 3, cz + 3}) {
                builder.set(minX, y, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                builder.set(maxX, y, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
            }
        }

        for (int x : new int[]{cx - 3, cx + 2}) {
            builder.fill(x, 8, frontZ, x, 11, frontZ, bannerWool);
        }

        builder.fill(minX + 1, 6, minZ + 1, maxX - 1, 6, maxZ - 1,
                Blocks.SPRUCE_PLANKS.defaultBlockState());
        builder.clearBox(cx + 3, 6, cz - 1, cx + 4, 6, cz + 2);
        for (int step = 0; step <= 5; step++) {
            int stairZ = cz - 3 + step;
            builder.fill(cx + 3, 0, stairZ, cx + 4, step, stairZ,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            builder.set(cx + 3, 1 + step, stairZ,
                    Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
            builder.set(cx + 4, 1 + step, stairZ,
                    Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        }
        builder.fill(cx + 2, 7, cz - 1, cx + 2, 7, cz + 2,
                Blocks.DARK_OAK_FENCE.defaultBlockState());
        builder.fill(cx + 5, 7, cz - 1, cx + 5, 7, cz + 2,
                Blocks.DARK_OAK_FENCE.defaultBlockState());

        builder.fill(minX + 1, 1, minZ + 1, minX + 1, 2, minZ + 4,
                Blocks.BARREL.defaultBlockState());
        builder.set(minX + 3, 1, minZ + 2, featureStation);
        builder.set(minX + 4, 1, minZ + 2, Blocks.CRAFTING_TABLE.defaultBlockState());
        builder.set(maxX - 2, 1, minZ + 2, Blocks.CHEST.defaultBlockState());
        builder.fill(cx - 3, 1, cz - 1, cx + 1, 1, cz + 1, carpet);
        builder.set(cx - 1, 1, cz, Blocks.OAK_FENCE.defaultBlockState());
        builder.set(cx - 1, 2, cz, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        for (int seatX : new int[]{cx - 4, cx + 1}) {
            builder.set(seatX, 1, cz, stairSeat(
                    Blocks.DARK_OAK_STAIRS.defaultBlockState(),
                    seatX < cx ? Direction.EAST : Direction.WEST));
        }

        builder.fill(minX + 1, 7, minZ + 1, minX + 1, 11, maxZ - 1,
                Blocks.BOOKSHELF.defaultBlockState());
        builder.fill(maxX - 1, 7, maxZ - 2, maxX - 1, 10, maxZ - 1,
                Blocks.BOOKSHELF.defaultBlockState());
        builder.fill(cx - 4, 7, cz - 1, cx + 1, 7, cz + 1, carpet);
        builder.set(cx - 2, 7, cz, Blocks.OAK_FENCE.defaultBlockState());
        builder.set(cx - 2, 8, cz, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        builder.set(maxX - 2, 7, minZ + 2, Blocks.LECTERN.defaultBlockState());
        builder.set(maxX - 2, 7, maxZ - 2, Blocks.CHEST.defaultBlockState());

        for (int[] light : new int[][] {
                {cx - 4, 5, cz}, {cx + 6, 5, cz}, {cx - 4, 11, cz}, {cx + 4, 11, cz}
        }) {
            builder.set(light[0], light[1], light[2], Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
        }

        builder.fill(cx - 4, 0, frontZ + frontSign, cx + 3, 0, frontZ + frontSign * 2,
                Blocks.SPRUCE_PLANKS.defaultBlockState());
        builder.fill(cx - 5, 1, frontZ + frontSign, cx - 5, 5, frontZ + frontSign,
                Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
        builder.fill(cx + 4, 1, frontZ + frontSign, cx + 4, 5, frontZ + frontSign,
                Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
        builder.fill(cx - 5, 6, frontZ + frontSign, cx + 4, 6, frontZ + frontSign * 2,
                Blocks.DARK_OAK_SLAB.defaultBlockState());
        builder.fill(cx - 2, 0, frontZ + frontSign * 3, cx + 1, 0,
                frontZ + frontSign * 4, Blocks.STONE_BRICKS.defaultBlockState());
        builder.set(cx - 5, 5, frontZ + frontSign, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
        builder.set(cx + 4, 5, frontZ + frontSign, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));

        for (int layer = 0; layer <= 7; layer++) {
            int leftX = minX - 1 + layer;
            int rightX = maxX + 1 - layer;
            int y = 13 + layer;
            builder.fill(leftX, y, minZ - 1, leftX, y, maxZ + 1,
                    roof.setValue(StairBlock.FACING, Direction.EAST));
            builder.fill(rightX, y, minZ - 1, rightX, y, maxZ + 1,
                    roof.setValue(StairBlock.FACING, Direction.WEST));
            builder.fill(leftX + 1, y, minZ, rightX - 1, y, minZ, wall);
            builder.fill(leftX + 1, y, maxZ, rightX - 1, y, maxZ, wall);
        }
        builder.fill(cx - 1, 21, minZ - 1, cx + 1, 21, maxZ + 1, ridge);
    }

    private static void buildPairedGuildWalkways(Builder builder, int centerZ, boolean northDistrict) {
        int inwardSign = northDistrict ? 1 : -1;
        int frontZ = centerZ + inwardSign * 6;
        fillWalkway(builder, -28, frontZ + inwardSign * 3, 28, frontZ + inwardSign * 5);
        for (int x = -27; x <= 27; x += 6) {
            builder.set(x, 0, frontZ + inwardSign * 4, Blocks.SEA_LANTERN.defaultBlockState());
        }

        builder.fill(-8, 6, centerZ - 2, 8, 6, centerZ + 2,
                Blocks.SPRUCE_PLANKS.defaultBlockState());
        builder.clearBox(-10, 7, centerZ - 1, -8, 9, centerZ + 1);
        builder.clearBox(8, 7, centerZ - 1, 10, 9, centerZ + 1);
        builder.fill(-7, 7, centerZ - 2, 7, 8, centerZ - 2,
                Blocks.DARK_OAK_FENCE.defaultBlockState());
        builder.fill(-7, 7, centerZ + 2, 7, 8, centerZ + 2,
                Blocks.DARK_OAK_FENCE.defaultBlockState());
        builder.fill(-7, 10, centerZ - 2, 7, 10, centerZ + 2,
                Blocks.OXIDIZED_CUT_COPPER_SLAB.defaultBlockState());
        for (int x : new int[]{-6, 0, 6}) {
            builder.set(x, 6, centerZ, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(x, 9, centerZ, Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
        }
    }

    private static void buildDomeChandeliersEnhancement(Builder builder) {
        int[][] anchors = {
                {-45, 0}, {45, 0}, {0, -45}, {0, 45},
                {-32, -32}, {32, -32}, {-32, 32}, {32, 32}
        };
        for (int index = 0; index < anchors.length; index++) {
            int x = anchors[index][0];
            int z = anchors[index][1];
            int ceiling = SpawnDomeModel.ceilingY(x, z);
            int lanternY = ceiling - (index % 2 == 0 ? 11 : 14);
            // Chandeliers on the east-west axis hang at a fixed height above a cleared shaft.
            if (z == 0) {
                builder.clearBox(x - 1, lanternY, z - 1, x + 1, 49, z + 1);
                lanternY = 50;
            }

            builder.fill(x, lanternY + 2, z, x, ceiling - 1, z,
                    Blocks.CHAIN.defaultBlockState());
            builder.set(x, lanternY + 1, z, Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
            for (int[] arm : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                builder.set(x + arm[0], lanternY + 1, z + arm[1],
                        Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
                builder.set(x + arm[0], lanternY, z + arm[1], Blocks.LANTERN.defaultBlockState()
                        .setValue(LanternBlock.HANGING, true));
            }
            builder.set(x, lanternY, z, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void buildTreeTopRollerCoaster(Builder builder) {
        // Covered station platform with corner posts, a copper roof and a stair ramp up from the west.
        builder.clearBox(-11, 1, -33, 6, 10, -27);
        builder.fill(-5, 5, -33, 6, 5, -27,
                Blocks.DARK_OAK_PLANKS.defaultBlockState());
        for (int x : new int[]{-5, 4}) {
            for (int z : new int[]{-33, -27}) {
                builder.fill(x, 6, z, x, 9, z,
                        Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            }
        }
        builder.fill(-5, 10, -33, 4, 10, -27,
                Blocks.WAXED_WEATHERED_CUT_COPPER.defaultBlockState());
        builder.fill(-4, 9, -32, 3, 9, -28,
                Blocks.DARK_OAK_SLAB.defaultBlockState());

        for (int x = -10; x <= -6; x++) {
            int y = x + 11;
            builder.fill(x, 0, -28, x, y - 1, -28,
                    Blocks.CUT_COPPER.defaultBlockState());
            builder.set(x, y, -28, Blocks.DARK_OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.EAST));
        }
        for (int x = -5; x <= 6; x++) {
            if (x != 0) {
                builder.set(x, 6, -33, Blocks.DARK_OAK_FENCE.defaultBlockState());
                builder.set(x, 6, -27, Blocks.DARK_OAK_FENCE.defaultBlockState());
            }
        }
        builder.set(0, 6, -27, Blocks.OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, 8));
        builder.set(0, 6, -29, Blocks.POLISHED_BLACKSTONE_BUTTON.defaultBlockState()
                .setValue(ButtonBlock.FACE, AttachFace.FLOOR)
                .setValue(ButtonBlock.FACING, Direction.NORTH));

        builder.clearBox(-44, 45, 0, 44, 48, 0);
        // Each gallery platform gets a cleared column and a blackstone pad.
        for (int index = 0; index < SpawnArmorGalleryLayout.armorSets().size(); index++) {
            SpawnArmorGalleryLayout.Offset platform =
                    SpawnArmorGalleryLayout.platformOffset(index);
            builder.fill(platform.x(), platform.y() - 1, platform.z(),
                    platform.x(), platform.y() + 4, platform.z(),
                    Blocks.AIR.defaultBlockState());
            builder.set(platform.x(), platform.y(), platform.z(),
                    Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        }
        for (int index = 0; index < SpawnCombatGearGalleryLayout.loadouts().size(); index++) {
            SpawnCombatGearGalleryLayout.Offset platform =
                    SpawnCombatGearGalleryLayout.platformOffset(index);
            builder.fill(platform.x(), platform.y() - 1, platform.z(),
                    platform.x(), platform.y() + 4, platform.z(),
                    Blocks.AIR.defaultBlockState());
            builder.set(platform.x(), platform.y(), platform.z(),
                    Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        }
    }

    private static void clearLegacyCoasterStructure(Builder builder) {
        for (SpawnRollerCoasterModel.TrackPoint point : SpawnRollerCoasterModel.track()) {
            builder.clearBox(point.x(), point.y() - 1, point.z(),
                    point.x(), point.y(), point.z());
        }
        for (int x : new int[]{-40, -32, -20, -8, 8, 16, 32, 40}) {
            int y = x < -3 ? -x + 2 : x + 2;
            builder.clearBox(x, 1, -30, x, y - 2, -30);
            if (y >= 12) builder.clearBox(x - 1, y - 5, -30, x + 1, y - 5, -30);
        }
        for (int x : new int[]{-36, -24, -12, 0, 12, 24, 36}) {
            builder.clearBox(x, 49, -2, x, 49, 2);
            for (int side : new int[]{-2, 2}) {
                builder.clearBox(x, 50, side, x, SpawnDomeModel.ceilingY(x, side) - 1, side);
            }
        }
        for (int x : new int[]{-44, 44}) {
            for (int z : new int[]{-30, -18, -6, 0}) {
                builder.clearBox(x - 2, 49, z, x + 2, 49, z);
                for (int side : new int[]{-2, 2}) {
                    builder.clearBox(x + side, 50, z, x + side,
                            SpawnDomeModel.ceilingY(x + side, z) - 1, z);
                }
            }
        }
    }

    private static void buildMarkets(Builder builder) {
        buildMarketStall(builder, -22, 25, true, Blocks.RED_WOOL.defaultBlockState(),
                MarketTheme.JEWELLER);
        buildMarketStall(builder, -27, 13, false, Blocks.BLUE_WOOL.defaultBlockState(),
                MarketTheme.FISHMONGER);
        buildMarketStall(builder, -27, 3, false, Blocks.GREEN_WOOL.defaultBlockState(),
                MarketTheme.FLETCHER);
    }

    private static void buildMarketStall(
            Builder builder,
            int centerX,
            int centerZ,
            boolean wideOnX,
            BlockState canopy,
            MarketTheme theme
    ) {
        int radiusX = wideOnX ? 4 : 3;
        int radiusZ = wideOnX ? 3 : 4;
        builder.clearBox(centerX - radiusX, 1, centerZ - radiusZ, centerX + radiusX, 7,
                centerZ + radiusZ);
        repaveMarketStallFloor(builder, centerX, centerZ, wideOnX);
        for (int sx : new int[]{-radiusX, radiusX}) {
            for (int sz : new int[]{-radiusZ, radiusZ}) {
                builder.fill(centerX + sx, 1, centerZ + sz, centerX + sx, 5,
                        centerZ + sz, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            }
        }
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                BlockState cloth = marketCloth(canopy, wideOnX ? x : z);
                builder.set(centerX + x, 6, centerZ + z, cloth);
                if (Math.abs(x) == radiusX || Math.abs(z) == radiusZ) {
                    builder.set(centerX + x, 5, centerZ + z, cloth);
                }
            }
        }
        BlockState topSlab = Blocks.SPRUCE_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.TOP);
        if (wideOnX) {
            builder.fill(centerX - radiusX + 1, 1, centerZ - radiusZ + 1,
                    centerX + radiusX - 1, 1, centerZ - radiusZ + 1,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            builder.fill(centerX - radiusX + 1, 2, centerZ - radiusZ + 1,
                    centerX + radiusX - 1, 2, centerZ - radiusZ + 1, topSlab);
            builder.fill(centerX - radiusX + 1, 2, centerZ + radiusZ - 1,
                    centerX + radiusX - 1, 2, centerZ + radiusZ - 1, topSlab);
            builder.set(centerX - 2, 1, centerZ + radiusZ - 1, theme.leftStock());
            builder.set(centerX + 2, 1, centerZ + radiusZ - 1, theme.rightStock());
            builder.set(centerX - 2, 5, centerZ, hangingLantern());
            builder.set(centerX + 2, 5, centerZ, hangingLantern());
        } else {
            builder.fill(centerX + radiusX - 1, 1, centerZ - radiusZ + 1,
                    centerX + radiusX - 1, 1, centerZ + radiusZ - 1,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            builder.fill(centerX + radiusX - 1, 2, centerZ - radiusZ + 1,
                    centerX + radiusX - 1, 2, centerZ + radiusZ - 1, topSlab);
            builder.fill(centerX - radiusX + 1, 2, centerZ - radiusZ + 1,
                    centerX - radiusX + 1, 2, centerZ + radiusZ - 1, topSlab);
            builder.set(centerX - radiusX + 1, 1, centerZ - 2, theme.leftStock());
            builder.set(centerX - radiusX + 1, 1, centerZ + 2, theme.rightStock());
            builder.set(centerX, 5, centerZ - 2, hangingLantern());
            builder.set(centerX, 5, centerZ + 2, hangingLantern());
        }
        if (wideOnX) {
            builder.set(centerX, 3, centerZ - radiusZ + 1,
                    Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
        } else {
            builder.set(centerX + radiusX - 1, 3, centerZ,
                    Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
        }
    }

    private static BlockState marketCloth(BlockState canopy, int stripe) {
        return Math.floorMod(stripe, 2) == 0 ? canopy : Blocks.WHITE_WOOL.defaultBlockState();
    }

    private static BlockState hangingLantern() {
        return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    private static void clearLegacyOuterMarketStalls(Builder p) {
        for (int centerX : new int[] {-58, -46, 46, 58}) {
            p.clearBox(centerX - 4, 1, 52, centerX + 4, 7, 58);
            for (int x = centerX - 4; x <= centerX + 4; x++) {
                for (int z = 52; z <= 58; z++) {
                    p.set(x, 0, z, cityFloorState(x, z));
                }
            }
        }
        for (int x = -64; x <= -40; x++) {
            p.set(x, 0, 49, cityFloorState(x, 49));
        }
        for (int x = 40; x <= 64; x++) {
            p.set(x, 0, 49, cityFloorState(x, 49));
        }
    }

    private static void buildRelocatedOuterMarkets(Builder p) {
        buildMarketStall(p, -65, -19, false, Blocks.CYAN_WOOL.defaultBlockState(), MarketTheme.GENERAL);
        buildMarketStall(p, -65, 19, false, Blocks.LIME_WOOL.defaultBlockState(), MarketTheme.JEWELLER);
        buildMarketStall(p, 65, -19, false, Blocks.ORANGE_WOOL.defaultBlockState(), MarketTheme.FISHMONGER);
        buildMarketStall(p, 65, 19, false, Blocks.MAGENTA_WOOL.defaultBlockState(), MarketTheme.FLETCHER);
        fillWalkway(p, -66, -31, -64, 26);
        fillWalkway(p, 64, -26, 66, 26);
        fillWalkway(p, -64, -31, -57, -29);
        for (int z : new int[] {-25, -12, 0, 12, 25}) {
            p.set(-65, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
            p.set(65, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void rebuildBuildingInteriorsEnhancement(Builder p) {
        buildWindmill(p);
        buildHorseStable(p);
        buildTavern(p);
        buildTwoStoryHouse(p, -44, -22, false);
        buildTwoStoryHouse(p, -44, 22, true);
        buildCottage(p, -30, 40, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.SPRUCE_LOG.defaultBlockState(), Blocks.BRICK_STAIRS.defaultBlockState());
        buildCottage(p, 31, 36, Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState());
        buildCottage(p, -64, 30, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_STAIRS.defaultBlockState());
        buildCottage(p, 64, 30, Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), Blocks.SPRUCE_STAIRS.defaultBlockState());
        buildCottage(p, -57, -33, Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_STAIRS.defaultBlockState());
    }

    private static void buildWindmill(Builder p) {
        int cx = -22;
        int cz = -22;
        final int radius = 4;
        p.clearBox(cx - 9, 1, cz - 7, cx + 9, 23, cz + 7);
        p.fill(cx - 5, -1, cz - 5, cx + 5, 0, cz + 5, Blocks.COBBLESTONE.defaultBlockState());
        for (int y = 1; y <= 13; y++) {
            int r = y <= 6 ? radius : radius - 1;
            BlockState wall = y <= 6 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState();
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) == r || Math.abs(z) == r) {
                        boolean beam = y > 6 && (y == 7 || y == 13 || (Math.abs(x) == r && x % 3 == 0));
                        p.set(cx + x, y, cz + z, beam ? Blocks.DARK_OAK_LOG.defaultBlockState() : wall);
                    }
                }
            }
        }
        p.clearBox(cx - 1, 1, cz + radius - 1, cx + 1, 3, cz + radius);
        BlockState windmillDoor = Blocks.SPRUCE_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        p.set(cx, 1, cz + radius, windmillDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(cx, 2, cz + radius, windmillDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        p.set(cx, 3, cz + radius, Blocks.STONE_BRICKS.defaultBlockState());
        for (int side : new int[] {-1, 1}) {
            p.set(cx + side, 1, cz + radius, Blocks.STONE_BRICKS.defaultBlockState());
            p.set(cx + side, 2, cz + radius, Blocks.GLASS.defaultBlockState());
            p.set(cx + side, 3, cz + radius, Blocks.STONE_BRICKS.defaultBlockState());
        }
        p.set(cx, 0, cz + radius + 1, Blocks.COBBLESTONE.defaultBlockState());
        p.set(cx - 2, 3, cz + radius - 1, Blocks.GLASS.defaultBlockState());
        p.set(cx + 2, 3, cz + radius - 1, Blocks.GLASS.defaultBlockState());
        p.set(cx, 5, cz - radius, Blocks.GLASS.defaultBlockState());
        p.fill(cx - radius + 1, 7, cz - radius + 1, cx + radius - 1, 7, cz + radius - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
        p.set(cx + 2, 7, cz + 1, Blocks.AIR.defaultBlockState());
        p.fill(cx + radius - 1, 1, cz + 1, cx + radius - 1, 8, cz + 1, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
        BlockState loftLadder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST);
        p.fill(cx + radius - 2, 1, cz + 1, cx + radius - 2, 8, cz + 1, loftLadder);
        p.set(cx + radius - 2, 8, cz, Blocks.DARK_OAK_FENCE.defaultBlockState());
        p.set(cx + radius - 2, 8, cz + 2, Blocks.DARK_OAK_FENCE.defaultBlockState());
        p.set(cx - 1, 1, cz - 1, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        p.set(cx - 1, 2, cz - 1, Blocks.SMOOTH_STONE_SLAB.defaultBlockState());
        p.set(cx, 1, cz - 1, Blocks.GRINDSTONE.defaultBlockState());
        p.set(cx + 1, 1, cz - 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(cx + 2, 1, cz - 2, Blocks.COMPOSTER.defaultBlockState());
        p.fill(cx - 3, 1, cz, cx - 3, 2, cz + 2, Blocks.BARREL.defaultBlockState());
        p.fill(cx - 2, 1, cz + 2, cx - 1, 1, cz + 2, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(cx - 2, 2, cz + 2, Blocks.YELLOW_CARPET.defaultBlockState());
        p.set(cx - 1, 2, cz + 2, Blocks.YELLOW_CARPET.defaultBlockState());
        p.fill(cx - 2, 8, cz - 2, cx - 1, 9, cz - 2, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(cx, 8, cz - 2, Blocks.BARREL.defaultBlockState());
        p.set(cx + 1, 8, cz - 2, Blocks.CHEST.defaultBlockState());
        p.fill(cx - 2, 8, cz + 2, cx - 1, 8, cz + 2, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(cx, 8, cz + 2, Blocks.BARREL.defaultBlockState());
        p.fill(cx, 12, cz, cx, 13, cz, Blocks.CHAIN.defaultBlockState());
        p.set(cx, 11, cz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        p.set(cx - 1, 6, cz, Blocks.CHAIN.defaultBlockState());
        p.set(cx - 1, 5, cz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        for (int layer = 0; layer <= 4; layer++) {
            int spread = radius - layer;
            int y = 14 + layer;
            p.fill(cx - spread, y, cz - spread, cx + spread, y, cz + spread,
                layer == 4 ? Blocks.DARK_OAK_PLANKS.defaultBlockState() : Blocks.DARK_OAK_SLAB.defaultBlockState());
        }
        int sailZ = cz + radius + 1;
        p.set(cx, 13, sailZ, Blocks.STRIPPED_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        for (int step = -9; step <= 9; step++) {
            p.set(cx + step, 13, sailZ, Blocks.STRIPPED_BIRCH_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
            p.set(cx, 13 + step, sailZ, Blocks.STRIPPED_BIRCH_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
            if (Math.abs(step) >= 3) {
                p.set(cx + step, 14, sailZ, Blocks.WHITE_WOOL.defaultBlockState());
                p.set(cx + 1, 13 + step, sailZ, Blocks.WHITE_WOOL.defaultBlockState());
            }
        }
        p.set(cx, 13, sailZ + 1, Blocks.COPPER_BLOCK.defaultBlockState());
    }

    private static void buildHorseStable(Builder p) {
        int cx = -22;
        int cz = -43;
        int minX = cx - 8;
        int maxX = cx + 8;
        int minZ = cz - 5;
        int maxZ = cz + 5;
        BlockState wall = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState beam = Blocks.DARK_OAK_LOG.defaultBlockState();
        p.clearBox(minX - 2, 1, minZ - 2, maxX + 2, 15, maxZ + 2);
        p.fill(minX, -2, minZ, maxX, -1, maxZ, Blocks.COBBLESTONE.defaultBlockState());
        p.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.COARSE_DIRT.defaultBlockState());
        p.fill(cx - 2, 0, minZ, cx + 2, 0, maxZ, Blocks.PACKED_MUD.defaultBlockState());
        p.fill(minX, 1, minZ, maxX, 5, minZ, wall);
        p.fill(minX, 1, maxZ, maxX, 5, maxZ, wall);
        p.fill(minX, 1, minZ, minX, 5, maxZ, wall);
        p.fill(maxX, 1, minZ, maxX, 5, maxZ, wall);
        for (int x : new int[] {minX, cx - 4, cx, cx + 4, maxX}) {
            p.fill(x, 1, minZ, x, 5, minZ, beam);
            p.fill(x, 1, maxZ, x, 5, maxZ, beam);
        }
        for (int z : new int[] {minZ, cz, maxZ}) {
            p.fill(minX, 1, z, minX, 5, z, beam);
            p.fill(maxX, 1, z, maxX, 5, z, beam);
        }
        p.clearBox(cx - 2, 1, maxZ, cx + 2, 4, maxZ);
        BlockState entranceGate = Blocks.DARK_OAK_FENCE_GATE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
        p.set(cx - 1, 1, maxZ, entranceGate);
        p.set(cx, 1, maxZ, entranceGate);
        p.set(cx + 1, 1, maxZ, entranceGate);
        for (int x : new int[] {minX + 3, maxX - 3}) {
            p.set(x, 3, minZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
            p.set(x, 3, maxZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }
        for (int z : new int[] {cz - 2, cz + 2}) {
            p.set(minX, 3, z, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
            p.set(maxX, 3, z, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }
        for (int aisleX : new int[] {cx - 3, cx + 3}) {
            p.fill(aisleX, 1, minZ + 1, aisleX, 2, maxZ - 1, Blocks.OAK_FENCE.defaultBlockState());
        }
        p.fill(minX + 1, 1, cz, cx - 3, 2, cz, Blocks.OAK_FENCE.defaultBlockState());
        p.fill(cx + 3, 1, cz, maxX - 1, 2, cz, Blocks.OAK_FENCE.defaultBlockState());
        BlockState stallGate = Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST);
        for (int gateZ : new int[] {cz - 3, cz + 2}) {
            p.set(cx - 3, 1, gateZ, stallGate);
            p.set(cx + 3, 1, gateZ, stallGate);
            p.set(cx - 3, 2, gateZ, Blocks.AIR.defaultBlockState());
            p.set(cx + 3, 2, gateZ, Blocks.AIR.defaultBlockState());
        }
        for (int[] stall : new int[][] {
            {minX + 2, minZ + 2},
            {minX + 2, cz + 2},
            {maxX - 2, minZ + 2},
            {maxX - 2, cz + 2}
        }) {
            p.set(stall[0], 1, stall[1], Blocks.CAULDRON.defaultBlockState());
            p.fill(stall[0] - 1, 1, stall[1] + 1, stall[0], 2, stall[1] + 1, Blocks.HAY_BLOCK.defaultBlockState());
        }
        p.fill(minX + 1, 5, minZ + 1, maxX - 1, 5, cz - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
        p.fill(cx - 2, 6, minZ + 2, cx + 2, 7, cz - 2, Blocks.HAY_BLOCK.defaultBlockState());
        p.fill(minX + 1, 5, cz + 2, maxX - 1, 5, cz + 2, beam);
        p.set(cx - 5, 4, cz + 2, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        p.set(cx + 5, 4, cz + 2, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        for (int layer = 0; layer <= 8; layer++) {
            int y = 6 + layer;
            int leftX = minX - 1 + layer;
            int rightX = maxX + 1 - layer;
            p.fill(leftX, y, minZ - 1, leftX, y, maxZ + 1,
                Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST));
            p.fill(rightX, y, minZ - 1, rightX, y, maxZ + 1,
                Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST));
            if (leftX + 1 <= rightX - 1) {
                p.fill(leftX + 1, y, minZ, rightX - 1, y, minZ, wall);
                p.fill(leftX + 1, y, maxZ, rightX - 1, y, maxZ, wall);
            }
        }
        p.fill(cx, 14, minZ - 1, cx, 14, maxZ + 1, Blocks.DARK_OAK_SLAB.defaultBlockState());
        p.fill(cx - 5, 1, maxZ + 2, cx + 5, 1, maxZ + 2, Blocks.OAK_FENCE.defaultBlockState());
        p.clearBox(cx - 1, 1, maxZ + 2, cx + 1, 2, maxZ + 2);
        fillWalkway(p, cx - 1, maxZ + 1, cx + 1, -30);
        for (int pathZ = maxZ + 3; pathZ <= -30; pathZ += 4) {
            p.set(cx - 2, 1, pathZ, Blocks.LANTERN.defaultBlockState());
        }
    }

    private static void buildFarm(Builder p) {
        int minX = 17;
        int maxX = 31;
        int minZ = -31;
        int maxZ = -17;
        p.clearBox(minX, 1, minZ, maxX, 7, maxZ);
        p.fill(minX, -1, minZ, maxX, 0, maxZ, Blocks.DIRT.defaultBlockState());
        BlockState farmland = Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7);
        BlockState wheat = Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7);
        BlockState carrots = Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, 7);
        BlockState potatoes = Blocks.POTATOES.defaultBlockState().setValue(CropBlock.AGE, 7);
        for (int x = minX + 1; x < maxX; x++) {
            for (int z = minZ + 1; z < maxZ; z++) {
                if (x == 23 || x == 24) {
                    p.set(x, 0, z, Blocks.WATER.defaultBlockState());
                    continue;
                }
                p.set(x, 0, z, farmland);
                BlockState crop = x < 23 ? wheat : z < -24 ? carrots : potatoes;
                p.set(x, 1, z, crop);
            }
        }
        for (int x = minX; x <= maxX; x++) {
            p.set(x, 1, minZ, Blocks.OAK_FENCE.defaultBlockState());
            p.set(x, 1, maxZ, Blocks.OAK_FENCE.defaultBlockState());
        }
        for (int z = minZ; z <= maxZ; z++) {
            p.set(minX, 1, z, Blocks.OAK_FENCE.defaultBlockState());
            p.set(maxX, 1, z, Blocks.OAK_FENCE.defaultBlockState());
        }
        p.clearBox(22, 1, maxZ, 25, 3, maxZ);
        p.set(19, 1, -19, Blocks.COMPOSTER.defaultBlockState());
        p.fill(27, 1, -20, 29, 2, -18, Blocks.HAY_BLOCK.defaultBlockState());
        for (int[] lamp : new int[][] {{minX, minZ}, {maxX, minZ}, {minX, maxZ}, {maxX, maxZ}}) {
            p.fill(lamp[0], 1, lamp[1], lamp[0], 4, lamp[1], Blocks.OAK_FENCE.defaultBlockState());
            p.set(lamp[0], 5, lamp[1], Blocks.LANTERN.defaultBlockState());
        }
    }

    private static void buildTavern(Builder player) {
        int westX = 17;
        int eastX = 31;
        int northZ = 15;
        int southZ = 27;
        int doorwayX = 24;
        player.clearBox(westX - 2, 1, northZ - 4, eastX + 2, 16, southZ + 2);
        player.fill(westX, -1, northZ, eastX, -1, southZ, Blocks.STONE_BRICKS.defaultBlockState());
        player.fill(westX, 0, northZ, eastX, 0, southZ, Blocks.SPRUCE_PLANKS.defaultBlockState());
        for (int height = 1; height <= 7; height++) {
            for (int x = westX; x <= eastX; x++) {
                for (int z = northZ; z <= southZ; z++) {
                    boolean wall = x == westX || x == eastX || z == northZ || z == southZ;
                    if (wall) {
                        boolean timber = height == 1 || height == 7
                            || ((z == northZ || z == southZ) && Math.floorMod(x - westX, 5) == 0)
                            || ((x == westX || x == eastX) && Math.floorMod(z - northZ, 4) == 0);
                        BlockState state = timber ? Blocks.DARK_OAK_LOG.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState();
                        player.set(x, height, z, state);
                    }
                }
            }
        }

        player.clearBox(doorwayX - 1, 1, northZ, doorwayX, 2, northZ);
        BlockState leftDoor = Blocks.SPRUCE_DOOR.defaultBlockState()
            .setValue(DoorBlock.FACING, Direction.NORTH)
            .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        BlockState rightDoor = leftDoor.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT);
        player.set(doorwayX - 1, 1, northZ, leftDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        player.set(doorwayX - 1, 2, northZ, leftDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        player.set(doorwayX, 1, northZ, rightDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        player.set(doorwayX, 2, northZ, rightDoor.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        fillWalkway(player, westX, 12, doorwayX + 2, northZ - 1);

        for (int x : new int[]{19, 20, 28, 29}) {
            player.set(x, 3, northZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
            player.set(x, 4, northZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }

        for (int z = 18; z <= 24; z += 3) {
            player.set(westX, 3, z, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
            player.set(eastX, 3, z, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }

        for (int x : new int[]{19, 22, 26, 29}) {
            player.set(x, 3, southZ, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        }

        player.fill(20, 8, northZ, 28, 10, northZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        player.fill(22, 11, northZ, 26, 11, northZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        player.fill(21, 8, northZ - 1, 27, 10, northZ - 1, Blocks.DARK_OAK_PLANKS.defaultBlockState());

        for (int x = 21; x <= 27; x++) {
            if (x == 21 || x == 27) {
                player.fill(x, 8, northZ - 2, x, 10, northZ - 2, Blocks.CUT_COPPER.defaultBlockState());
            }
        }

        player.fill(22, 10, northZ - 2, 26, 10, northZ - 2, Blocks.CUT_COPPER.defaultBlockState());
        player.set(doorwayX, 9, northZ - 2,
            Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        player.set(doorwayX, 7, northZ - 1,
            Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        // Roof slopes rise from the north and south walls towards the ridge at z = 21.
        for (int layer = 0; layer <= 7; layer++) {
            int frontZ = northZ - 1 + layer;
            int backZ = southZ + 1 - layer;
            int y = 8 + layer;
            for (int x = westX - 1; x <= eastX + 1; x++) {
                player.set(x, y, frontZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
                player.set(x, y, backZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
            }
        }

        player.fill(westX, 8, northZ, westX, 8, southZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        player.fill(eastX, 8, northZ, eastX, 8, southZ, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        for (int side = 1; side <= 6; side++) {
            int y = 8 + side;
            player.fill(westX, y, northZ + side, westX, y, southZ - side, Blocks.SPRUCE_PLANKS.defaultBlockState());
            player.fill(eastX, y, northZ + side, eastX, y, southZ - side, Blocks.SPRUCE_PLANKS.defaultBlockState());
        }

        player.fill(westX - 1, 15, 21, eastX + 1, 15, 21, Blocks.DARK_OAK_SLAB.defaultBlockState());

        player.fill(westX - 1, 0, northZ - 3, eastX + 1, 0, northZ - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
        player.fill(westX - 1, 1, northZ - 3, westX - 1, 5, northZ - 3, Blocks.DARK_OAK_FENCE.defaultBlockState());
        player.fill(eastX + 1, 1, northZ - 3, eastX + 1, 5, northZ - 3, Blocks.DARK_OAK_FENCE.defaultBlockState());
        player.fill(westX - 1, 6, northZ - 3, eastX + 1, 6, northZ - 1, Blocks.DARK_OAK_SLAB.defaultBlockState());
        player.fill(westX - 1, 1, northZ - 3, doorwayX - 3, 1, northZ - 3, Blocks.DARK_OAK_FENCE.defaultBlockState());
        player.fill(doorwayX + 3, 1, northZ - 3, eastX + 1, 1, northZ - 3, Blocks.DARK_OAK_FENCE.defaultBlockState());
        player.fill(doorwayX - 2, 0, northZ - 4, doorwayX + 1, 0, northZ - 4, Blocks.SPRUCE_PLANKS.defaultBlockState());
        for (int x : new int[]{westX, eastX}) {
            player.set(x, 5, northZ - 3,
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }

        player.fill(29, 1, 22, 30, 6, 25, Blocks.COBBLESTONE.defaultBlockState());
        player.clearBox(29, 2, 23, 29, 4, 24);
        player.fill(29, 1, 23, 29, 1, 24, Blocks.NETHERRACK.defaultBlockState());
        player.fill(29, 2, 23, 29, 2, 24, Blocks.CAMPFIRE.defaultBlockState());
        player.fill(29, 7, 23, 30, 14, 24, Blocks.COBBLESTONE.defaultBlockState());
        player.fill(29, 15, 23, 30, 15, 24, Blocks.COBBLESTONE_SLAB.defaultBlockState());

        player.fill(28, 1, 18, 28, 2, 25, Blocks.BARREL.defaultBlockState());
        player.fill(27, 2, 18, 27, 2, 25,
            Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        player.fill(30, 5, 17, 30, 5, 21,
            Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));

        for (int z = 18; z <= 24; z += 2) {
            player.set(26, 1, z, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
        }
        for (int[] table : new int[][]{{20, 19}, {23, 23}, {20, 25}}) {
            player.set(table[0], 1, table[1], Blocks.OAK_FENCE.defaultBlockState());
            player.set(table[0], 2, table[1], Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
            player.set(table[0] - 1, 1, table[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
            player.set(table[0] + 1, 1, table[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
        }

        for (int[] light : new int[][]{{20, 20}, {24, 24}}) {
            player.fill(light[0], 7, light[1], light[0], 9, light[1], Blocks.CHAIN.defaultBlockState());
            player.set(light[0], 6, light[1],
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    private static void buildResidences(Builder player) {
        buildTwoStoryHouse(player, -44, -22, false);
        buildTwoStoryHouse(player, -44, 22, true);
        buildCottage(player, -30, 40,
            Blocks.OAK_PLANKS.defaultBlockState(), Blocks.SPRUCE_LOG.defaultBlockState(), Blocks.BRICK_STAIRS.defaultBlockState());
        buildCottage(player, 31, 36,
            Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState());
    }

    private static void buildTwoStoryHouse(Builder player, int cx, int cz, boolean pale) {
        int minX = cx - 6;
        int maxX = cx + 6;
        int minZ = cz - 5;
        int maxZ = cz + 5;
        BlockState wall = pale ? Blocks.BIRCH_PLANKS.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState();
        BlockState beam = pale ? Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState() : Blocks.DARK_OAK_LOG.defaultBlockState();
        BlockState roof = pale ? Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState() : Blocks.DARK_OAK_STAIRS.defaultBlockState();
        BlockState door = (pale ? Blocks.BIRCH_DOOR : Blocks.OAK_DOOR).defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);

        player.clearBox(minX - 2, 1, minZ - 2, maxX + 3, 18, maxZ + 2);
        player.fill(minX, -2, minZ, maxX, -1, maxZ, Blocks.STONE_BRICKS.defaultBlockState());
        player.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.SPRUCE_PLANKS.defaultBlockState());

        for (int y = 1; y <= 11; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x != minX && x != maxX && z != minZ && z != maxZ) continue;
                    boolean timber = y == 1 || y == 6 || y == 11
                        || ((x == minX || x == maxX) && Math.floorMod(z - minZ, 5) == 0)
                        || ((z == minZ || z == maxZ) && Math.floorMod(x - minX, 6) == 0);
                    player.set(x, y, z, timber ? beam : wall);
                }
            }
        }

        player.set(maxX, 1, cz, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        player.set(maxX, 2, cz, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        player.fill(maxX + 1, 0, cz - 2, maxX + 2, 0, cz + 2, Blocks.SPRUCE_PLANKS.defaultBlockState());
        player.set(maxX + 3, 0, cz, Blocks.SPRUCE_PLANKS.defaultBlockState());
        player.fill(maxX + 1, 1, cz - 2, maxX + 1, 4, cz - 2, Blocks.OAK_FENCE.defaultBlockState());
        player.fill(maxX + 1, 1, cz + 2, maxX + 1, 4, cz + 2, Blocks.OAK_FENCE.defaultBlockState());
        player.fill(maxX + 1, 5, cz - 2, maxX + 1, 5, cz + 2, Blocks.SPRUCE_SLAB.defaultBlockState());
        player.set(maxX + 1, 4, cz - 2, Blocks.LANTERN.defaultBlockState());
        player.set(maxX + 1, 4, cz + 2, Blocks.LANTERN.defaultBlockState());

        for (int y : new int[]{3, 8}) {
            for (int z : new int[]{cz - 3, cz + 3}) {
                player.set(maxX, y, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                player.set(minX, y, z, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
            }
            for (int x : new int[]{cx - 3, cx + 3}) {
                player.set(x, y, minZ, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                player.set(x, y, maxZ, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
            }
        }

        player.fill(minX + 1, 6, minZ + 1, maxX - 1, 6, maxZ - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
        for (SpawnHouseStairModel.Offset opening : SpawnHouseStairModel.upperFloorOpening(cx, cz)) {
            player.set(opening.x(), opening.y(), opening.z(), Blocks.AIR.defaultBlockState());
        }
        var ascendingStair = Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);
        for (SpawnHouseStairModel.Offset step : SpawnHouseStairModel.steps(cx, cz)) {
            player.fill(step.x(), 0, step.z(), step.x(), step.y() - 1, step.z(),
                Blocks.SPRUCE_PLANKS.defaultBlockState());
            player.set(step.x(), step.y(), step.z(), ascendingStair);
        }
        var stairRailing = Blocks.OAK_FENCE.defaultBlockState()
            .setValue(BlockStateProperties.NORTH, true)
            .setValue(BlockStateProperties.SOUTH, true);
        for (SpawnHouseStairModel.Offset railing : SpawnHouseStairModel.flightRailings(cx, cz)) {
            player.fill(railing.x(), 0, railing.z(), railing.x(), railing.y() - 1, railing.z(),
                Blocks.SPRUCE_PLANKS.defaultBlockState());
            player.set(railing.x(), railing.y(), railing.z(), stairRailing);
        }
        for (SpawnHouseStairModel.Offset railing : SpawnHouseStairModel.upperFloorRailings(cx, cz)) {
            player.set(railing.x(), railing.y(), railing.z(), stairRailing);
        }
        player.fill(cx - 3, 7, cz + 4, cx - 2, 7, cz + 4, Blocks.OAK_FENCE.defaultBlockState()
            .setValue(BlockStateProperties.EAST, true)
            .setValue(BlockStateProperties.WEST, true));

        player.fill(minX + 1, 1, minZ + 1, minX + 1, 1, minZ + 3, Blocks.BARREL.defaultBlockState());
        player.set(minX + 2, 1, minZ + 1, Blocks.FURNACE.defaultBlockState());
        player.set(minX + 3, 1, minZ + 1, Blocks.SMOKER.defaultBlockState());
        player.set(cx + 2, 1, cz, Blocks.OAK_FENCE.defaultBlockState());
        player.set(cx + 2, 2, cz, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        player.set(cx + 2, 1, cz - 1, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.SOUTH));
        player.set(cx + 2, 1, cz + 1, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.NORTH));
        player.fill(maxX - 1, 1, minZ + 1, maxX - 1, 4, minZ + 1, Blocks.BOOKSHELF.defaultBlockState());
        player.set(maxX - 1, 1, maxZ - 1, Blocks.CRAFTING_TABLE.defaultBlockState());

        placeBed(player, cx + 1, 7, cz - 2, Direction.NORTH,
            pale ? Blocks.BLUE_BED.defaultBlockState() : Blocks.RED_BED.defaultBlockState());
        player.set(cx + 2, 7, cz - 3, Blocks.BARREL.defaultBlockState());
        player.set(cx + 2, 8, cz - 3, Blocks.LANTERN.defaultBlockState());
        player.set(cx + 4, 7, cz - 3,
            Blocks.LECTERN.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        player.set(minX + 1, 7, maxZ - 1, Blocks.CHEST.defaultBlockState());
        player.set(minX + 2, 7, maxZ - 1, Blocks.LOOM.defaultBlockState());
        player.fill(maxX - 1, 7, maxZ - 1, maxX - 1, 10, maxZ - 1, Blocks.BOOKSHELF.defaultBlockState());

        player.set(cx, 5, cz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        player.fill(minX + 1, 11, cz, maxX - 1, 11, cz, beam);
        player.set(cx, 10, cz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        for (int side = 0; side <= 6; side++) {
            int leftX = minX - 1 + side;
            int rightX = maxX + 1 - side;
            int y = 12 + side;
            BlockState leftRoof = roof.setValue(StairBlock.FACING, Direction.EAST);
            BlockState rightRoof = roof.setValue(StairBlock.FACING, Direction.WEST);
            player.fill(leftX, y, minZ - 1, leftX, y, maxZ + 1, leftRoof);
            player.fill(rightX, y, minZ - 1, rightX, y, maxZ + 1, rightRoof);
            player.fill(leftX + 1, y, minZ, rightX - 1, y, minZ, wall);
            player.fill(leftX + 1, y, maxZ, rightX - 1, y, maxZ, wall);
        }
        BlockState ridge = pale ? Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState() : Blocks.DARK_OAK_SLAB.defaultBlockState();
        player.fill(cx, 18, minZ - 1, cx, 18, maxZ + 1, ridge);
        player.fill(minX + 2, 12, maxZ - 2, minX + 3, 17, maxZ - 1, Blocks.BRICKS.defaultBlockState());
        player.set(minX + 2, 18, maxZ - 2, Blocks.BRICK_SLAB.defaultBlockState());
        player.set(minX + 3, 18, maxZ - 1, Blocks.BRICK_SLAB.defaultBlockState());
        player.fill(maxX + 2, 0, cz - 5, maxX + 2, 0, cz - 3, Blocks.MOSS_BLOCK.defaultBlockState());
        player.set(maxX + 2, 1, cz - 5, Blocks.ALLIUM.defaultBlockState());
        player.set(maxX + 2, 1, cz - 3, Blocks.AZURE_BLUET.defaultBlockState());
    }

    private static void repairBasePlanSeatOrientations(Builder p) {
        for (int z = 18; z <= 24; z += 2) p.set(26, 1, z, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
        for (int[] table : new int[][]{{20, 19}, {23, 23}, {20, 25}}) {
            p.set(table[0] - 1, 1, table[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.EAST));
            p.set(table[0] + 1, 1, table[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
        }
        for (int houseZ : new int[]{-22, 22}) {
            p.set(-42, 1, houseZ - 1, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.SOUTH));
            p.set(-42, 1, houseZ + 1, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.NORTH));
        }
        for (int[] cottage : new int[][]{{-30, 40}, {31, 36}, {-64, 30}, {64, 30}, {-57, -33}}) {
            p.set(cottage[0] + 2, 1, cottage[1], stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
        }
    }

    private static void buildExpandedMarketAndBuildings(Builder p) {
        buildRelocatedOuterMarkets(p);
        buildCottage(p, -64, 30, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_STAIRS.defaultBlockState());
        buildCottage(p, 64, 30, Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), Blocks.SPRUCE_STAIRS.defaultBlockState());
        buildCottage(p, -57, -33, Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_STAIRS.defaultBlockState());

        buildResidentialWalkways(p);
    }

    private static void buildResidentialWalkways(Builder p) {
        for (SpawnResidentialLayout.Path path : SpawnResidentialLayout.paths()) {
            fillWalkway(p, path.minX(), path.minZ(), path.maxX(), path.maxZ());
            p.clearBox(path.minX(), 1, path.minZ(), path.maxX(), 3, path.maxZ());
        }
    }

    private static void buildCottage(Builder p, int cx, int cz, BlockState wall, BlockState beam, BlockState stair) {
        int minX = cx - 5;
        int maxX = cx + 5;
        int minZ = cz - 4;
        int maxZ = cz + 4;
        p.clearBox(minX - 1, 1, minZ - 2, maxX + 1, 12, maxZ + 1);
        p.fill(minX, -1, minZ, maxX, -1, maxZ, Blocks.COBBLESTONE.defaultBlockState());
        p.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.OAK_PLANKS.defaultBlockState());
        for (int y = 1; y <= 5; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x == minX || x == maxX || z == minZ || z == maxZ) {
                        // Timber frame on the bottom and top rows and at regular posts along the side walls.
                        boolean timber = y == 1 || y == 5 || x == minX || x == maxX
                                ? Math.floorMod(x + z, 5) == 0 || y == 1 || y == 5
                                : false;
                        p.set(x, y, z, timber ? beam : wall);
                    }
                }
            }
        }
        BlockState door = Blocks.SPRUCE_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
        p.set(cx, 1, minZ, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        p.set(cx, 2, minZ, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        p.set(cx, 0, minZ - 1, Blocks.COBBLESTONE.defaultBlockState());
        for (int x : new int[]{cx - 3, cx + 3}) {
            p.set(x, 3, minZ, Blocks.GLASS.defaultBlockState());
            p.set(x, 3, maxZ, Blocks.GLASS.defaultBlockState());
        }
        for (int z : new int[]{cz - 2, cz + 2}) {
            p.set(minX, 3, z, Blocks.GLASS.defaultBlockState());
            p.set(maxX, 3, z, Blocks.GLASS.defaultBlockState());
        }
        for (int layer = 0; layer <= 5; layer++) {
            int leftX = minX - 1 + layer;
            int rightX = maxX + 1 - layer;
            int y = 6 + layer;
            p.fill(leftX, y, minZ - 1, leftX, y, maxZ + 1, stair.setValue(StairBlock.FACING, Direction.EAST));
            p.fill(rightX, y, minZ - 1, rightX, y, maxZ + 1, stair.setValue(StairBlock.FACING, Direction.WEST));
            if (leftX + 1 <= rightX - 1) {
                p.fill(leftX + 1, y, minZ, rightX - 1, y, minZ, wall);
                p.fill(leftX + 1, y, maxZ, rightX - 1, y, maxZ, wall);
            }
        }
        p.fill(cx, 11, minZ - 1, cx, 11, maxZ + 1, Blocks.SPRUCE_SLAB.defaultBlockState());
        p.set(minX + 1, 1, minZ + 1, Blocks.FURNACE.defaultBlockState());
        p.set(minX + 2, 1, minZ + 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(minX + 3, 1, minZ + 1, Blocks.BARREL.defaultBlockState());
        p.set(maxX - 1, 1, minZ + 1, Blocks.CHEST.defaultBlockState());
        p.fill(maxX - 1, 1, maxZ - 1, maxX - 1, 3, maxZ - 1, Blocks.BOOKSHELF.defaultBlockState());
        placeBed(p, cx - 2, 1, maxZ - 2, Direction.EAST, Blocks.WHITE_BED.defaultBlockState());
        p.set(cx - 3, 1, maxZ - 2, Blocks.BARREL.defaultBlockState());
        p.set(cx - 3, 2, maxZ - 2, Blocks.LANTERN.defaultBlockState());
        p.set(maxX - 1, 2, minZ + 1, Blocks.POTTED_FERN.defaultBlockState());
        p.set(cx + 1, 1, cz, Blocks.OAK_FENCE.defaultBlockState());
        p.set(cx + 1, 2, cz, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        p.set(cx + 2, 1, cz, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST));
        p.fill(minX + 1, 5, cz, maxX - 1, 5, cz, beam);
        p.set(cx, 4, cz, Blocks.LANTERN.defaultBlockState().setValue(net.minecraft.world.level.block.LanternBlock.HANGING, true));
        p.fill(minX, 0, minZ - 2, maxX, 0, minZ - 2, Blocks.MOSS_BLOCK.defaultBlockState());
        for (int x = minX + 1; x < maxX; x += 3) p.set(x, 1, minZ - 2, Math.floorMod(x, 2) == 0 ? Blocks.DANDELION.defaultBlockState() : Blocks.POPPY.defaultBlockState());
    }

    private static void placeBed(Builder p, int x, int y, int z, Direction facing, BlockState bed) {
        BlockState state = bed.setValue(BedBlock.FACING, facing);
        p.set(x, y, z, state.setValue(BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT));
        p.set(x + facing.getStepX(), y, z + facing.getStepZ(), state.setValue(BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD));
    }

    private static void buildTravelGateways(Builder p) {
        int minX = 38;
        int maxX = 58;
        int minZ = -12;
        int maxZ = 12;
        p.clearBox(minX, 1, minZ, maxX, 10, maxZ);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            double oval = ((double) (x - 48) * (x - 48) / 100.0) + ((double) z * z / 144.0);
            if (oval > 1.0) continue;
            BlockState main = z < 0 ? Blocks.DARK_PRISMARINE.defaultBlockState() : Blocks.BLUE_CONCRETE.defaultBlockState();
            BlockState accent = z < 0 ? Blocks.EMERALD_BLOCK.defaultBlockState() : Blocks.GOLD_BLOCK.defaultBlockState();
            p.set(x, 0, z, Math.floorMod(x * 7 + z * 11, 6) == 0 ? accent : main);
        }
        p.clearBox(47, 5, -7, 48, 5, -4);
        p.clearBox(47, 6, 3, 48, 6, 7);
        buildGatewaySignPlatform(p, -10, Blocks.EMERALD_BLOCK.defaultBlockState());
        buildGatewaySignPlatform(p, 10, Blocks.GOLD_BLOCK.defaultBlockState());
        fillWalkway(p, 32, -3, 38, 3);
        for (int z : new int[]{-10, 0, 10}) {
            p.fill(56, 1, z, 56, 3, z, Blocks.CUT_COPPER.defaultBlockState());
            p.set(56, 4, z, Blocks.LANTERN.defaultBlockState());
        }
    }

    private static void buildGatewaySignPlatform(Builder p, int centerZ, BlockState accent) {
        p.fill(44, -1, centerZ - 1, 46, -1, centerZ + 1, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        p.fill(44, 0, centerZ - 1, 46, 0, centerZ + 1, accent);
        p.set(45, 1, centerZ, Blocks.OAK_SIGN.defaultBlockState().setValue(net.minecraft.world.level.block.StandingSignBlock.ROTATION, 4));
    }

    private static void clearRunecraftingEntranceObstructions(Builder p) {
        clearStructureParcel(p, -15, 22, -7, 28, 7);
        clearStructureParcel(p, 5, 38, 17, 50, 12);
    }

    private static void clearStructureParcel(Builder p, int minX, int minZ, int maxX, int maxZ, int maxY) {
        p.clearBox(minX, 1, minZ, maxX, maxY, maxZ);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) p.set(x, 0, z, cityFloorState(x, z));
    }

    private static void clearLegacyTravelGateways(Builder p) {
        for (int centerX : new int[]{-70, 70}) {
            p.clearBox(centerX - 9, 1, -12, centerX + 9, 15, 12);
            for (int x = centerX - 9; x <= centerX + 9; x++) {
                for (int z = -12; z <= 12; z++) if (x * x + z * z <= 6400) p.set(x, 0, z, cityFloorState(x, z));
            }
        }
    }

    private static void clearLegacyParkourCourse(Builder p) {
        for (int x = 35; x <= 74; x++) for (int z = -67; z <= -43; z++) {
            p.fill(x, 1, z, x, 14, z, Blocks.AIR.defaultBlockState());
            int distanceSquared = x * x + z * z;
            BlockState restoredFloor = distanceSquared <= 6400 ? cityFloorState(x, z) : distanceSquared <= 6724 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            p.set(x, 0, z, restoredFloor);
        }
    }

    private static void buildParkourCourse(Builder p) {
        int minX = 26, maxX = 55, minZ = -56, maxZ = -36;
        p.clearBox(minX, 1, minZ, maxX, 16, maxZ);
        p.fill(minX, 0, minZ, maxX, 0, maxZ, Blocks.MOSS_BLOCK.defaultBlockState());
        for (int x = minX + 1; x < maxX; x += 3) { p.set(x, 0, minZ + 1, Blocks.SEA_LANTERN.defaultBlockState()); p.set(x, 0, maxZ - 1, Blocks.SEA_LANTERN.defaultBlockState()); }
        for (int z = minZ + 1; z < maxZ; z += 3) { p.set(minX + 1, 0, z, Blocks.SEA_LANTERN.defaultBlockState()); p.set(maxX - 1, 0, z, Blocks.SEA_LANTERN.defaultBlockState()); }
        BlockState[] colors = {Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(), Blocks.LIME_CONCRETE.defaultBlockState(), Blocks.YELLOW_CONCRETE.defaultBlockState(), Blocks.ORANGE_CONCRETE.defaultBlockState(), Blocks.MAGENTA_CONCRETE.defaultBlockState()};
        for (int index = 0; index < PARKOUR_STEPS.length; index++) {
            int[] step = PARKOUR_STEPS[index];
            if (step[1] > 1) p.fill(step[0], 1, step[2], step[0], step[1] - 1, step[2], index % 2 == 0 ? Blocks.CUT_COPPER.defaultBlockState() : Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
            p.fill(step[0], step[1], step[2], step[0] + 1, step[1], step[2] + 1, colors[index % colors.length]);
        }
        for (int index = 0; index < PARKOUR_STEPS.length; index++) {
            if (SpawnParkourModel.requiresTightropeAfter(index)) {
                buildParkourTightrope(p, PARKOUR_STEPS[index], PARKOUR_STEPS[(index + 1) % PARKOUR_STEPS.length]);
            }
        }
        int[] start = PARKOUR_STEPS[0];
        p.fill(start[0] - 1, 1, start[2], start[0] - 1, start[1], start[2] + 1, Blocks.STONE_BRICKS.defaultBlockState());
        p.fill(start[0] - 4, 0, start[2], start[0] - 1, 0, start[2] + 1, Blocks.SMOOTH_STONE.defaultBlockState());
        p.fill(start[0] - 4, 1, start[2] - 1, start[0] - 4, 4, start[2] - 1, Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
        p.fill(start[0] - 4, 1, start[2] + 2, start[0] - 4, 4, start[2] + 2, Blocks.OXIDIZED_CUT_COPPER.defaultBlockState());
        p.fill(start[0] - 4, 5, start[2] - 1, start[0] - 4, 5, start[2] + 2, Blocks.CUT_COPPER.defaultBlockState());
        p.set(start[0] - 4, 4, start[2] - 1, Blocks.LANTERN.defaultBlockState());
        p.set(start[0] - 4, 4, start[2] + 2, Blocks.LANTERN.defaultBlockState());
        for (int x = minX + 3; x <= maxX - 3; x += 4) p.set(x, 1, maxZ, stairSeat(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.NORTH));

        // Slime floor beneath steps 8 through 15.
        for (int index = 8; index <= 15; index++) {
            int[] step = PARKOUR_STEPS[index];
            p.fill(step[0] - 1, 0, step[2] - 1, step[0] + 2, 0, step[2] + 2, Blocks.SLIME_BLOCK.defaultBlockState());
        }
        int[] finish = PARKOUR_STEPS[PARKOUR_STEPS.length - 1];
        p.set(finish[0], finish[1] + 1, finish[2], Blocks.GOLD_BLOCK.defaultBlockState());
        p.set(finish[0], finish[1] + 2, finish[2], Blocks.BELL.defaultBlockState());
    }

    private static void buildParkourTightrope(Builder p, int[] from, int[] to) {
        int y = from[1];
        if (from[2] == to[2]) {
            int minX = Math.min(from[0], to[0]), maxX = Math.max(from[0], to[0]);
            BlockState rope = ModBlocks.AGILITY_ROPE.get().defaultBlockState()
                    .setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                            Direction.Axis.X);
            p.fill(minX + 2, y, from[2], maxX - 1, y, from[2], rope);
        } else {
            int minZ = Math.min(from[2], to[2]), maxZ = Math.max(from[2], to[2]);
            BlockState rope = ModBlocks.AGILITY_ROPE.get().defaultBlockState()
                    .setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                            Direction.Axis.Z);
            p.fill(from[0], y, minZ + 2, from[0], y, maxZ - 1, rope);
        }
    }

    private static void buildSwordNetherPortal(Builder builder) {
        int cx = 43, cz = -13;
        builder.clearBox(cx - 7, 1, cz - 13, cx + 7, 40, cz + 13);

        // Elliptical floor: gilded rim, blackstone band and crying-obsidian centre, with soul lanterns on the edge.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -13; dz <= 13; dz++) {
                double d = dx * dx / 49.0 + dz * dz / 169.0;
                if (d > 1.0) continue;
                BlockState floor = d > 0.72 ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
                        : d > 0.38 ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                        : Blocks.CRYING_OBSIDIAN.defaultBlockState();
                builder.fill(cx + dx, -1, cz + dz, cx + dx, 0, cz + dz, floor);
                if (d > 0.86 && Math.floorMod(dx * 7 + dz * 11, 4) == 0)
                    builder.set(cx + dx, 1, cz + dz, Blocks.SOUL_LANTERN.defaultBlockState());
            }
        }

        // Tall rectangular obsidian frame flanked by blackstone pilasters.
        int min = 2, max = 19;
        builder.fill(cx, min, cz - 4, cx, max, cz - 4, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx, min, cz + 4, cx, max, cz + 4, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx, min, cz - 4, cx, min, cz + 4, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx, max, cz - 4, cx, max, cz + 4, Blocks.OBSIDIAN.defaultBlockState());
        for (int edgeZ : new int[]{cz - 5, cz + 5}) {
            builder.fill(cx - 1, min + 2, edgeZ, cx + 1, max - 2, edgeZ,
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
            for (int y = min + 3; y <= max - 2; y += 4) {
                builder.set(cx - 1, y, edgeZ, Blocks.CRYING_OBSIDIAN.defaultBlockState());
                builder.set(cx + 1, y, edgeZ, Blocks.CRYING_OBSIDIAN.defaultBlockState());
            }
        }

        // Sill below the frame and the blackstone crown above it.
        builder.fill(cx - 1, 1, cz - 2, cx + 1,
                1, cz + 2, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        builder.fill(cx - 1, 2, cz - 3, cx + 1,
                2, cz + 3, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx - 1, 20, cz - 9, cx + 1,
                22, cz + 9, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        builder.fill(cx - 1, 21, cz - 11, cx + 1,
                21, cz + 11, Blocks.GILDED_BLACKSTONE.defaultBlockState());
        builder.fill(cx - 1, 19, cz - 12, cx + 1,
                21, cz - 10, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx - 1, 19, cz + 10, cx + 1,
                21, cz + 12, Blocks.OBSIDIAN.defaultBlockState());
        builder.fill(cx - 1, 18, cz - 12, cx + 1,
                18, cz - 11, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        builder.fill(cx - 1, 18, cz + 11, cx + 1,
                18, cz + 12, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        builder.fill(cx - 2, 20, cz - 5, cx + 2,
                23, cz + 5, Blocks.OBSIDIAN.defaultBlockState());
        builder.set(cx - 3, 21, cz, Blocks.AMETHYST_BLOCK.defaultBlockState());
        builder.set(cx + 3, 21, cz, Blocks.AMETHYST_BLOCK.defaultBlockState());
        builder.set(cx - 2, 21, cz, Blocks.BUDDING_AMETHYST.defaultBlockState());
        builder.set(cx + 2, 21, cz, Blocks.BUDDING_AMETHYST.defaultBlockState());

        // Spire of obsidian and crying obsidian, capped with soul lanterns.
        builder.fill(cx - 1, 23, cz - 2, cx + 1,
                25, cz + 2, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        builder.fill(cx, 26, cz - 1, cx,
                34, cz + 1, Blocks.OBSIDIAN.defaultBlockState());
        for (int y = 26; y <= 34; y += 2) {
            builder.fill(cx - 1, y, cz - 1, cx + 1, y, cz + 1, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        }
        builder.fill(cx - 2, 35, cz - 3, cx + 2,
                36, cz + 3, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        builder.fill(cx - 1, 37, cz - 2, cx + 1,
                37, cz + 2, Blocks.GILDED_BLACKSTONE.defaultBlockState());
        builder.set(cx, 38, cz, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        builder.set(cx - 1, 38, cz, Blocks.SOUL_LANTERN.defaultBlockState());
        builder.set(cx + 1, 38, cz, Blocks.SOUL_LANTERN.defaultBlockState());

        // Blackstone forecourt with sea lanterns at its corners.
        builder.fill(cx - 3, 0, cz + 13, cx + 3,
                0, cz + 18, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        for (int z = cz + 13; z <= cz + 18; z += 5) {
            builder.set(cx - 3, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(cx + 3, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
        }

        // Portal blocks fill the frame's interior along the Z axis.
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState()
                .setValue(NetherPortalBlock.AXIS, Direction.Axis.Z);
        builder.fill(cx, min + 1, cz - 3, cx, max - 1, cz + 3, portal);
    }

    private static void buildEndPortalShrine(Builder builder) {
        int cx = 43, cz = 13;
        builder.clearBox(cx - 11, 1, cz - 10, cx + 11, 17, cz + 10);

        // Circular shrine floor framed by a ring of purpur pillars.
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                int r = x * x + z * z;
                if (r > 100) continue;
                BlockState floor = r >= 64 ? Blocks.PURPUR_BLOCK.defaultBlockState()
                        : r >= 25 ? Blocks.END_STONE_BRICKS.defaultBlockState()
                        : Blocks.DEEPSLATE_TILES.defaultBlockState();
                builder.fill(cx + x, -1, cz + z, cx + x, 0, cz + z, floor);
                if (r >= 81 && Math.floorMod(x * 13 + z * 7, 5) == 0)
                    builder.set(cx + x, 1, cz + z, Blocks.AMETHYST_BLOCK.defaultBlockState());
            }
        }
        for (int[] pillar : new int[][]{{-7, -5}, {-7, 5}, {7, -5}, {7, 5}, {-5, -7}, {-5, 7}, {5, -7}, {5, 7}}) {
            int height = Math.abs(pillar[0]) == 7 ? 9 : 7;
            builder.fill(cx + pillar[0], 1, cz + pillar[1],
                    cx + pillar[0], height, cz + pillar[1],
                    Blocks.PURPUR_PILLAR.defaultBlockState());
            builder.set(cx + pillar[0], height + 1, cz + pillar[1], Blocks.END_ROD.defaultBlockState());
            int ix = Integer.signum(pillar[0]), iz = Integer.signum(pillar[1]);
            builder.set(cx + pillar[0] - ix, height, cz + pillar[1] - iz, Blocks.OBSIDIAN.defaultBlockState());
            builder.set(cx + pillar[0] - ix * 2, height + 1, cz + pillar[1] - iz * 2,
                    Blocks.CRYING_OBSIDIAN.defaultBlockState());
        }

        // A gapped ring of purpur slabs overhead; a chain hangs from it down to the dragon egg.
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
            int r = x * x + z * z;
            if (r < 36 || r > 49 || Math.floorMod(x + z, 4) == 0) continue;
            builder.set(cx + x, 11, cz + z, Blocks.PURPUR_SLAB.defaultBlockState());
        }
        builder.fill(cx, 5, cz, cx, 12, cz, Blocks.CHAIN.defaultBlockState());
        builder.set(cx, 13, cz, Blocks.DRAGON_EGG.defaultBlockState());
        builder.set(cx, 4, cz, Blocks.AMETHYST_CLUSTER.defaultBlockState());

        // Complete eye-filled frame facing inward around a live end portal.
        BlockState eye = Blocks.END_PORTAL_FRAME.defaultBlockState().setValue(EndPortalFrameBlock.HAS_EYE, true);
        for (int i = -1; i <= 1; i++) {
            builder.set(cx + i, 2, cz - 2, eye.setValue(EndPortalFrameBlock.FACING, Direction.SOUTH));
            builder.set(cx + i, 2, cz + 2, eye.setValue(EndPortalFrameBlock.FACING, Direction.NORTH));
            builder.set(cx - 2, 2, cz + i, eye.setValue(EndPortalFrameBlock.FACING, Direction.EAST));
            builder.set(cx + 2, 2, cz + i, eye.setValue(EndPortalFrameBlock.FACING, Direction.WEST));
        }
        builder.fill(cx - 1, 2, cz - 1, cx + 1, 2, cz + 1,
                Blocks.END_PORTAL.defaultBlockState());
        for (int[] point : new int[][]{{-5, 0}, {5, 0}, {0, -5}, {0, 5}}) {
            builder.set(cx + point[0], 1, cz + point[1], Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(cx + point[0], 2, cz + point[1], Blocks.END_ROD.defaultBlockState());
        }
    }

    private static void buildStreetLights(Builder builder) {
        // Fence posts topped with lanterns at intersections and along the main routes.
        for (int[] p : new int[][]{
                {-19, -8}, {-19, 8}, {19, -8}, {19, 8}, {-8, -19}, {8, -19}, {-8, 19}, {8, 19},
                {0, -25}, {0, 25}, {-25, 0}, {25, 0},
                {-35, -31}, {-35, 31}, {-20, 35}, {20, 34}, {35, 28}, {35, -29},
                {51, 0},
                {-72, -18}, {-72, 18}, {72, -18}, {72, 18},
                {-40, 68}, {-20, 68}, {20, 68}, {40, 68}}) {
            builder.fill(p[0], 1, p[1], p[0], 4, p[1], Blocks.DARK_OAK_FENCE.defaultBlockState());
            builder.set(p[0], 5, p[1], Blocks.LANTERN.defaultBlockState());
        }
    }

    private static void buildSpawnDome(Builder builder) {
        // Glass shell with copper ribs every sixteenth of a turn, copper belts and lit rib junctions.
        final double ribSector = Math.PI / 8.0;
        BlockState glass = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        BlockState copper = Blocks.OXIDIZED_CUT_COPPER.defaultBlockState();
        for (int y = 0; y <= 70; y++) for (int x = -81; x <= 81; x++)
            for (int z = -81; z <= 81; z++) {
                if (!SpawnDomeModel.isShell(x, y, z)) continue;
                double radius = Math.sqrt(x * x + z * z);
                double arc = Math.abs(Math.IEEEremainder(Math.atan2(z, x), ribSector)) * Math.max(1, radius);
                boolean rib = arc <= 0.8;
                boolean belt = y == 0 || y == 15 || y == 30 || y == 45 || y == 60;
                boolean patronJoint = rib && (y == 15 || y == 30 || y == 45 || y == 60);
                BlockState state = patronJoint ? Blocks.SEA_LANTERN.defaultBlockState()
                        : rib || belt || y == 70 ? copper : glass;
                builder.set(x, y, z, state);
            }
        // Lit copper doorways at both ends of the north-south and east-west axes.
        for (int sign : new int[]{-1, 1}) {
            int z = sign * 80;
            builder.fill(-5, 1, z, -5, 7, z, copper);
            builder.fill(5, 1, z, 5, 7, z, copper);
            builder.fill(-5, 8, z, 5, 8, z, copper);
            builder.set(-5, 7, z, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(5, 7, z, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(0, 8, z, Blocks.SEA_LANTERN.defaultBlockState());
            int x = sign * 80;
            builder.fill(x, 1, -5, x, 7, -5, copper);
            builder.fill(x, 1, 5, x, 7, 5, copper);
            builder.fill(x, 8, -5, x, 8, 5, copper);
            builder.set(x, 7, -5, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(x, 7, 5, Blocks.SEA_LANTERN.defaultBlockState());
            builder.set(x, 8, 0, Blocks.SEA_LANTERN.defaultBlockState());
        }
        builder.set(0, 70, 0, Blocks.SEA_LANTERN.defaultBlockState());
        builder.set(0, 71, 0, Blocks.LIGHTNING_ROD.defaultBlockState());
    }

    private static void preserveSafeSpawn(Builder builder) {
        fillWalkway(builder, -3, 30, 3, 36);
        builder.clearBox(-3, 1, 30, 3, 6, 36);
        fillWalkway(builder, -1, 26, 1, 33);
    }

    private static BlockState stairSeat(BlockState stairs, Direction occupantFacing) {
        return stairs.setValue(StairBlock.FACING, occupantFacing.getOpposite());
    }

    private record Offset(int x, int y, int z) {}

    private static final class Builder {
        private final Map<Offset, BlockState> placements = new LinkedHashMap<>();

        void set(int x, int y, int z, BlockState state) {
            Offset offset = new Offset(x, y, z);
            // Removing first moves a replaced position to the end of the insertion order.
            placements.remove(offset);
            placements.put(offset, state);
        }

        boolean hasPlacement(int x, int y, int z) {
            return placements.containsKey(new Offset(x, y, z));
        }

        void fill(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state) {
            for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++)
            for (int y = Math.min(minY, maxY); y <= Math.max(minY, maxY); y++)
            for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) {
                set(x, y, z, state);
            }
        }

        void clearBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            fill(minX, minY, minZ, maxX, maxY, maxZ, Blocks.AIR.defaultBlockState());
        }

        void clearLeaves(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++)
            for (int y = Math.min(minY, maxY); y <= Math.max(minY, maxY); y++)
            for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) {
                BlockState current = placements.get(new Offset(x, y, z));
                if (current != null && current.getBlock() instanceof LeavesBlock) {
                    set(x, y, z, Blocks.AIR.defaultBlockState());
                }
            }
        }

        void clearCylinder(int radius, int minY, int maxY) {
            for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius) fill(x, minY, z, x, maxY, z, Blocks.AIR.defaultBlockState());
            }
        }

        void leafBlob(int cx, int cy, int cz, int r, int h, BlockState leaves, BlockState bloom) {
            for (int x = -r; x <= r; x++)
            for (int y = -h; y <= h; y++)
            for (int z = -r; z <= r; z++) {
                double d = (double) (x * x + z * z) / (r * r) + (double) (y * y) / (h * h);
                // Positions picked by a fixed modular pattern get the flowering state.
                if (d <= 1.0) {
                    boolean open = Math.floorMod((cx + x) * 17 + (cy + y) * 7 + (cz + z) * 13, 11) == 0;
                    set(cx + x, cy + y, cz + z, open ? bloom : leaves);
                }
            }
        }

        List<Placement> finish() {
            List<Placement> result = new ArrayList<>(placements.size());
            placements.forEach((offset, state) -> result.add(new Placement(offset.x(), offset.y(), offset.z(), state)));
            return List.copyOf(result);
        }
    }

}
