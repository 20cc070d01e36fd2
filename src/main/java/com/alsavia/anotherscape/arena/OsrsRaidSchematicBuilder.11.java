package com.alsavia.anotherscape.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public final class OsrsRaidSchematicBuilder {

    private static final ResourceKey<LootTable> RAW_FISH_COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_common"));
    private static final ResourceKey<LootTable> COOKED_FISH_COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_common"));

    private enum TobRoomType { MAIDEN, BLOAT, SUPPLY, NYLOCAS, SOTETSEG, XARPUS, VERZIK }
    /**
     * The walls sit at x ± halfX and z ± halfZ, and floorY is the floor layer itself.
     */
    private record TobRoom(TobRoomType type, int x, int floorY, int z, int halfX, int halfZ) {}

    private static void finalizeTobConnectivity(ArenaPlacer p) {
        BlockState floor = state(Blocks.POLISHED_BLACKSTONE);
        BlockState edge = state(Blocks.RED_NETHER_BRICKS);

        openTobRoomEntrances(p);
        buildTobOutskirtsRoutes(p);
        buildTobGardenConnections(p, floor, edge);
        buildTobLibraryConnections(p, floor, edge);
        buildTobSlayerHouseConnections(p, floor, edge);
        frameTobCourtyardBuildings(p);
        buildTobCurtainWallGallery(p);
        finalizeTobWatchtowers(p);
        finalizeTobDungeonConnectivity(p);
        buildTobWayfindingPlazas(p);
        // Stairs and room links are rebuilt after all courtyard work. Lighting runs last, because
        // emitter placement depends on the final block at each spot.
        rebuildTobRaidStairs(p);
        lightTobRouteGrid(p);
        relightTobRaidRooms(p);
    }

    private static void rebuildTobRaidStairs(ArenaPlacer p) {
        corridorZ(p, 0, 258, 280, 0, 7, 12, state(Blocks.POLISHED_BLACKSTONE_BRICKS),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        // This links each room to the next in TOB_ROOMS order. An array of n rooms gives n - 1
        // links, and an empty or single-room array gives none.
        for (int i = 0; i < TOB_ROOMS.length - 1; i++) {
            TobRoom from = TOB_ROOMS[i];
            TobRoom to = TOB_ROOMS[i + 1];
            connectTobRooms(p, from, to);
        }
        // The entrances are opened again after the room links, so the doorways end up open
        // whatever connectTobRooms placed there.
        openTobRoomEntrances(p);
    }

    private static void relightTobRaidRooms(ArenaPlacer p) {
        BlockPos materialMarker = p.pos(3, -1, 0);
        // The crying obsidian at (3, -1, 0) marks that the floor migration has already run.
        // Without it, the migration runs once, and it is skipped on every later relight.
        boolean migrateLegacyMaterials = !p.stateAt(materialMarker).is(Blocks.CRYING_OBSIDIAN);
        for (TobRoom room : TOB_ROOMS) {
            if (migrateLegacyMaterials) {
                migrateTobRoomFloor(p, room);
            }
            addRaidRoomLighting(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ());
            embedTobRoomEmitters(p, room);
        }
        removeLegacyVerzikFloorGold(p);
        // The marker is written only after every room has been migrated. That way a partial run
        // still repeats the migration.
        if (migrateLegacyMaterials) {
            p.set(3, -1, 0, state(Blocks.CRYING_OBSIDIAN));
        }
        embedTobCourtyardEmitters(p);
        embedTobCurtainWallEmitters(p);
        relightTobEntranceLanding(p);
        removeLegacyTobGroundTorches(p);
    }

    /** Replaces gold blocks in the strip around x = 0 at y = 53 with deepslate tiles. */
    private static void removeLegacyVerzikFloorGold(ArenaPlacer p) {
        // Only gold blocks in the 9-wide strip at y = 53 between z = -258 and -162 are changed.
        // Other blocks are left alone.
        for (int x = -4; x <= 4; x++) {
            for (int z = -258; z <= -162; z++) {
                BlockPos position = p.pos(x, 53, z);
                if (p.stateAt(position).is(Blocks.GOLD_BLOCK)) {
                    p.set(x, 53, z, state(Blocks.DEEPSLATE_TILES));
                }
            }
        }
    }

    private static void migrateTobRoomFloor(ArenaPlacer p, TobRoom room) {
        BlockState replacement = room.type() == TobRoomType.VERZIK
                ? state(Blocks.DEEPSLATE_TILES)
                : state(Blocks.POLISHED_DEEPSLATE);

        // The bounds are exclusive on both sides, so only the interior inside the walls is
        // touched. Only polished blackstone is replaced.
        for (int x = room.x() - room.halfX() + 1; x < room.x() + room.halfX(); x++) {
            for (int z = room.z() - room.halfZ() + 1; z < room.z() + room.halfZ(); z++) {
                BlockPos position = p.pos(x, room.floorY(), z);
                if (p.stateAt(position).is(Blocks.POLISHED_BLACKSTONE)) {
                    p.set(x, room.floorY(), z, replacement);
                }
            }
        }
    }

    private static void embedTobRoomEmitters(ArenaPlacer p, TobRoom room) {
        int floorY = room.floorY();

        // Floor grid first, then two rows on each wall, then the ceiling.
        for (int x = room.x() - room.halfX() + 6; x <= room.x() + room.halfX() - 6; x += 12) {
            for (int z = room.z() - room.halfZ() + 6; z <= room.z() + room.halfZ() - 6; z += 12) {
                placeTobEmitterIfStructural(p, x, floorY, z, state(Blocks.SEA_LANTERN), true);
            }
        }

        // Supply rooms are lower, so their upper wall row and roof row sit 8 and 10 above the
        // floor.
        int upperWallY = floorY + (room.type() == TobRoomType.SUPPLY ? 8 : 10);
        for (int z = room.z() - room.halfZ() + 6; z <= room.z() + room.halfZ() - 6; z += 12) {
            for (int y : new int[] { floorY + 4, upperWallY }) {
                placeTobEmitterIfStructural(p, room.x() - room.halfX(), y, z, state(Blocks.SHROOMLIGHT), false);
                placeTobEmitterIfStructural(p, room.x() + room.halfX(), y, z, state(Blocks.SHROOMLIGHT), false);
            }
        }
        for (int x = room.x() - room.halfX() + 6; x <= room.x() + room.halfX() - 6; x += 12) {
            for (int y : new int[] { floorY + 4, upperWallY }) {
                placeTobEmitterIfStructural(p, x, y, room.z() - room.halfZ(), state(Blocks.SHROOMLIGHT), false);
                placeTobEmitterIfStructural(p, x, y, room.z() + room.halfZ(), state(Blocks.SHROOMLIGHT), false);
            }
        }

        if (room.type() == TobRoomType.VERZIK) {
            for (int x = room.x() - 48; x <= room.x() + 48; x += 16) {
                for (int z = room.z() - 36; z <= room.z() + 36; z += 18) {
                    placeTobDomeCeilingEmitter(p, x, z, floorY + 16, floorY + 60);
                }
            }
            return;
        }

        for (int x = room.x() - room.halfX() + 9; x <= room.x() + room.halfX() - 9; x += 18) {
            int roofY;
            if (room.type() == TobRoomType.SUPPLY) {
                roofY = floorY + 10;
            } else {
                // This runs from -1 at the west wall to +1 at the east wall. Math.max guards
                // against a zero halfX, and the inner Math.max keeps sqrt off negative input. The
                // roof follows a half ellipse 7 blocks high above floorY + 13. At the centre that
                // is floorY + 20. At normalized 0.6 it is round(7 * 0.8) = 6, giving floorY + 19.
                double normalized = (double) (x - room.x()) / Math.max(1, room.halfX());
                roofY = floorY + 13 + (int) Math.round(7.0 * Math.sqrt(Math.max(0.0, 1.0 - normalized * normalized)));
            }
            for (int z = room.z() - room.halfZ() + 9; z <= room.z() + room.halfZ() - 9; z += 18) {
                placeTobEmitterIfStructural(p, x, roofY, z, state(Blocks.SEA_LANTERN), false);
            }
        }
    }

    private static void placeTobDomeCeilingEmitter(ArenaPlacer p, int x, int z, int minY, int maxY) {
        for (int y = maxY; y >= minY; y--) {
            BlockPos position = p.pos(x, y, z);
            BlockState existing = p.stateAt(position);
            // The scan stops at the topmost non-air block even if it is not structural. A column
            // that is all air between minY and maxY gets no emitter.
            if (!existing.isAir()) {
                placeTobEmitterIfStructural(p, x, y, z, state(Blocks.SEA_LANTERN), false);
                return;
            }
        }
    }

    private static void embedTobCourtyardEmitters(ArenaPlacer p) {
        for (int x = -156; x <= 156; x += 12) {
            for (int z = -276; z <= 276; z += 12) {
                placeTobEmitterIfStructural(p, x, 0, z, state(Blocks.SEA_LANTERN), true);
            }
        }
    }

    private static void embedTobCurtainWallEmitters(ArenaPlacer p) {
        for (int y : new int[] { 5, 13, 21, 29 }) {
            for (int z = -268; z <= 268; z += 16) {
                placeTobEmitterIfStructural(p, -160, y, z, state(Blocks.SHROOMLIGHT), false);
                placeTobEmitterIfStructural(p, 160, y, z, state(Blocks.SHROOMLIGHT), false);
            }
            for (int x = -148; x <= 148; x += 16) {
                placeTobEmitterIfStructural(p, x, y, -280, state(Blocks.SHROOMLIGHT), false);
                placeTobEmitterIfStructural(p, x, y, 280, state(Blocks.SHROOMLIGHT), false);
            }
        }
    }

    private static void relightTobEntranceLanding(ArenaPlacer p) {
        for (int x : new int[] { -9, -3, 0, 3, 9 }) {
            placeTobEmitter(p, x, 10, 318, state(Blocks.SEA_LANTERN));
        }
        placeTobEmitter(p, 0, 10, 316, state(Blocks.SEA_LANTERN));

        int stairLength = 30;
        for (int distance = 0; distance <= stairLength; distance += 5) {
            int z = 316 - distance;
            // There is a lantern pair every 5 blocks along the 30-long stair, at 7 points from z =
            // 316 down to z = 286. Each pair sits one block above the step height at that point.
            int y = compactStairY(distance, stairLength, 10, 0);
            placeTobEmitter(p, -8, y + 1, z, state(Blocks.SHROOMLIGHT));
            placeTobEmitter(p, 8, y + 1, z, state(Blocks.SHROOMLIGHT));
        }
    }

    private static void removeLegacyTobGroundTorches(ArenaPlacer p) {
        for (int x : new int[] { -66, 66 }) {
            for (int z = -240; z <= 240; z += 32) {
                BlockPos position = p.pos(x, 1, z);
                if (p.stateAt(position).is(Blocks.TORCH)) {
                    p.set(x, 1, z, state(Blocks.AIR));
                    // The torch's light is rechecked after placement, so the area darkens where it
                    // stood.
                    p.afterPlacement(() -> p.level().getChunkSource().getLightEngine().checkBlock(position));
                }
            }
        }
    }

    private static void placeTobEmitterIfStructural(ArenaPlacer p, int x, int y, int z,
            BlockState emitter, boolean floorOnly) {
        BlockPos position = p.pos(x, y, z);
        BlockState existing = p.stateAt(position);
        // If the emitter is already in place, only the light is refreshed. This keeps repeated
        // relights from rewriting the block.
        if (existing.equals(emitter)) {
            refreshTobLightGraph(p, position);
            return;
        }
        // Only these floor materials, plus the wall materials when floorOnly is false, are swapped
        // for an emitter. Air, doorways and any other block stay untouched, so this pass cannot
        // fill openings.
        boolean replaceableFloor = existing.is(Blocks.DEEPSLATE_TILES)
                || existing.is(Blocks.POLISHED_DEEPSLATE)
                || existing.is(Blocks.POLISHED_BLACKSTONE)
                || existing.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                || existing.is(Blocks.BLACKSTONE)
                || existing.is(Blocks.CRIMSON_PLANKS)
                || existing.is(Blocks.MOSS_BLOCK);
        if (replaceableFloor || (!floorOnly && (existing.is(Blocks.RED_NETHER_BRICKS)
                || existing.is(Blocks.GILDED_BLACKSTONE)
                || existing.is(Blocks.RED_STAINED_GLASS)))) {
            placeTobEmitter(p, x, y, z, emitter);
        }
    }

    private static void placeTobEmitter(ArenaPlacer p, int x, int y, int z, BlockState emitter) {
        BlockPos position = p.pos(x, y, z);
        BlockState before = p.stateAt(position);
        if (!before.equals(emitter)) {
            p.set(x, y, z, emitter);
        }
        refreshTobLightGraph(p, position);
    }

    /**
     * Light checks are queued to run after placement. They cover the block and its six neighbours,
     * so the light both removed and added spreads correctly.
     */
    private static void refreshTobLightGraph(ArenaPlacer p, BlockPos position) {
        p.afterPlacement(() -> {
            ThreadedLevelLightEngine lightEngine = p.level().getChunkSource().getLightEngine();
            lightEngine.checkBlock(position);
            for (Direction direction : Direction.values()) {
                lightEngine.checkBlock(position.relative(direction));
            }
        });
    }

    private static void buildTobGardenConnections(ArenaPlacer p, BlockState floor, BlockState edge) {
        for (int z : new int[] { -220, -110, 110, 220 }) {
            buildTobOpenPathX(p, -118, -66, z, 3, floor, edge);
            buildTobOpenPathX(p, 66, 118, z, 3, floor, edge);
            openRoomEntranceX(p, 0, -104, z, 3, state(Blocks.RED_NETHER_BRICKS));
            openRoomEntranceX(p, 0, -72, z, 3, state(Blocks.RED_NETHER_BRICKS));
            openRoomEntranceX(p, 0, 72, z, 3, state(Blocks.GILDED_BLACKSTONE));
            openRoomEntranceX(p, 0, 104, z, 3, state(Blocks.GILDED_BLACKSTONE));
        }
        openRoomEntranceX(p, 0, -110, -220, 3, state(Blocks.RED_NETHER_BRICKS));
        openRoomEntranceX(p, 0, -66, -220, 3, state(Blocks.RED_NETHER_BRICKS));
        openRoomEntranceX(p, 0, 66, 220, 3, state(Blocks.GILDED_BLACKSTONE));
        openRoomEntranceX(p, 0, 110, 220, 3, state(Blocks.GILDED_BLACKSTONE));
    }

    private static void buildTobLibraryConnections(ArenaPlacer p, BlockState floor, BlockState edge) {
        buildTobOpenPathZ(p, -96, 128, 190, 3, floor, edge);
        openRoomEntranceZ(p, -96, 0, 161, 4, state(Blocks.RED_NETHER_BRICKS));
        openRoomEntranceZ(p, -96, 0, 179, 4, state(Blocks.RED_NETHER_BRICKS));

        buildTobOpenPathZ(p, 96, -190, -128, 3, floor, edge);
        openRoomEntranceZ(p, 96, 0, -179, 4, state(Blocks.RED_NETHER_BRICKS));
        openRoomEntranceZ(p, 96, 0, -161, 4, state(Blocks.RED_NETHER_BRICKS));
    }

    private static void buildTobSlayerHouseConnections(ArenaPlacer p, BlockState floor, BlockState edge) {
        buildTobOpenPathX(p, -66, -22, 0, 3, floor, edge);
        buildTobOpenPathX(p, 22, 66, 0, 3, floor, edge);
        openRoomEntranceX(p, 0, -22, 0, 3, state(Blocks.RED_NETHER_BRICKS));
        openRoomEntranceX(p, 0, 22, 0, 3, state(Blocks.RED_NETHER_BRICKS));
        openRoomEntranceZ(p, 0, 0, 16, 5, state(Blocks.RED_NETHER_BRICKS));
    }

    private static void frameTobCourtyardBuildings(ArenaPlacer p) {
        // The two buildings mirror each other through the origin.
        int[][] bars = new int[][] { { -118, -190 }, { 118, 190 } };
        for (int[] bar : bars) {
            int x = bar[0];
            int z = bar[1];
            openRoomEntranceZ(p, x, 0, z - 8, 4, state(Blocks.RED_NETHER_BRICKS));
            openRoomEntranceZ(p, x, 0, z + 8, 4, state(Blocks.RED_NETHER_BRICKS));
            openRoomEntranceX(p, 0, x - 12, z, 3, state(Blocks.RED_NETHER_BRICKS));
            openRoomEntranceX(p, 0, x + 12, z, 3, state(Blocks.RED_NETHER_BRICKS));
            p.fill(x - 10, 1, z - 6, x - 6, 2, z - 4, state(Blocks.DARK_OAK_PLANKS));
            p.fill(x + 6, 1, z - 6, x + 10, 2, z - 4, state(Blocks.DARK_OAK_PLANKS));
            placeRaidBarrel(p, x - 8, 1, z + 5, Direction.NORTH, RAW_FISH_COMMON_LOOT);
            placeRaidBarrel(p, x + 8, 1, z + 5, Direction.NORTH, COOKED_FISH_COMMON_LOOT);
            p.set(x - 8, 3, z - 5, state(Blocks.LANTERN));
            p.set(x + 8, 3, z - 5, state(Blocks.LANTERN));
        }

        for (int[] church : new int[][] { { -118, -20 }, { 118, 20 } }) {
            openRoomEntranceZ(p, church[0], 0, church[1] - 10, 4, state(Blocks.GILDED_BLACKSTONE));
            openRoomEntranceZ(p, church[0], 0, church[1] + 10, 4, state(Blocks.GILDED_BLACKSTONE));
        }
        openRoomEntranceZ(p, 0, 0, 125, 5, state(Blocks.RED_NETHER_BRICKS));
    }

    private static void buildTobCurtainWallGallery(ArenaPlacer p) {
        final BlockState floor = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
        // Each wall gets a 4-wide walkway: five blocks of air over a floor at y = 10.
        p.fill(-164, 11, -270, -161, 15, 270, state(Blocks.AIR));
        p.fill(-164, 10, -270, -161, 10, 270, floor);
        p.fill(161, 11, -270, 164, 15, 270, state(Blocks.AIR));
        p.fill(161, 10, -270, 164, 10, 270, floor);
        p.fill(-150, 11, -284, 150, 15, -281, state(Blocks.AIR));
        p.fill(-150, 10, -284, 150, 10, -281, floor);
        p.fill(-150, 11, 281, 150, 15, 284, state(Blocks.AIR));
        p.fill(-150, 10, 281, 150, 10, 284, floor);

        // Glowstone is set into the walkway floor, 25 apart along x-walls and 23 apart along
        // z-walls.
        for (int z = -250; z <= 250; z += 25) {
            p.set(-162, 10, z, state(Blocks.GLOWSTONE));
            p.set(162, 10, z, state(Blocks.GLOWSTONE));
        }
        for (int x = -138; x <= 138; x += 23) {
            p.set(x, 10, -282, state(Blocks.GLOWSTONE));
            p.set(x, 10, 282, state(Blocks.GLOWSTONE));
        }
        connectTobCornerTowersToGallery(p);
    }

    private static void connectTobCornerTowersToGallery(ArenaPlacer p) {
        BlockState floor = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
        for (int[] corner : new int[][] { { -150, -270 }, { 150, -270 }, { -150, 270 }, { 150, 270 } }) {
            int x = corner[0];
            int z = corner[1];
            // The gallery arm always runs 15 blocks outward from the tower. For the corner (-150,
            // -270) that is x -165..-150 and z -285..-270, which overlaps the wall galleries at x
            // -164..-161 and z -284..-281.
            int galleryX1 = x < 0 ? x - 15 : x;
            int galleryX2 = x < 0 ? x : x + 15;
            int galleryZ1 = z < 0 ? z - 15 : z;
            int galleryZ2 = z < 0 ? z : z + 15;
            p.fill(galleryX1, 11, z - 3, galleryX2, 15, z + 3, state(Blocks.AIR));
            p.fill(galleryX1, 10, z - 3, galleryX2, 10, z + 3, floor);
            p.fill(x - 3, 11, galleryZ1, x + 3, 15, galleryZ2, state(Blocks.AIR));
            p.fill(x - 3, 10, galleryZ1, x + 3, 10, galleryZ2, floor);

            // Open the tower base inward and run scaffolding up through the tower.
            int inwardX1 = x < 0 ? x : x - 15;
            int inwardX2 = x < 0 ? x + 15 : x;
            int inwardZ1 = z < 0 ? z : z - 15;
            int inwardZ2 = z < 0 ? z + 15 : z;
            p.fill(inwardX1, 1, z - 3, inwardX2, 6, z + 3, state(Blocks.AIR));
            p.fill(inwardX1, 0, z - 3, inwardX2, 0, z + 3, floor);
            p.fill(x - 3, 1, inwardZ1, x + 3, 6, inwardZ2, state(Blocks.AIR));
            p.fill(x - 3, 0, inwardZ1, x + 3, 0, inwardZ2, floor);
            // The 3x3 column rises to y = 57. The 5x5 clear at the top leaves a one-block air ring
            // around it, with headroom at y = 58.
            p.fill(x - 1, 1, z - 1, x + 1, 57, z + 1, state(Blocks.SCAFFOLDING));
            p.fill(x - 2, 54, z - 2, x + 2, 58, z + 2, state(Blocks.AIR));
            p.fill(x - 1, 54, z - 1, x + 1, 57, z + 1, state(Blocks.SCAFFOLDING));
            p.set(x - 5, 10, z, state(Blocks.GLOWSTONE));
            p.set(x + 5, 10, z, state(Blocks.GLOWSTONE));
            p.set(x, 10, z - 5, state(Blocks.GLOWSTONE));
            p.set(x, 10, z + 5, state(Blocks.GLOWSTONE));
        }
    }

    private static void finalizeTobWatchtowers(ArenaPlacer p) {
        int[][] towers = new int[][] {
                { -125, 215 }, { 125, 215 },
                { -125, 85 }, { 125, 85 },
                { -125, -45 }, { 125, -45 },
                { -125, -165 }, { 125, -165 }
        };
        for (int[] tower : towers) {
            int x = tower[0];
            int z = tower[1];
            // Every offset mirrors on the sign of x, so west and east towers face their own wall
            // and hall.
            int hallX = x < 0 ? -118 : 118;
            int innerDoorX = x < 0 ? x + 10 : x - 10;
            int bridgeDoorX = x < 0 ? x - 10 : x + 10;
            int galleryDoorX = x < 0 ? -160 : 160;
            BlockState accent = x < 0 ? state(Blocks.RED_NETHER_BRICKS) : state(Blocks.GILDED_BLACKSTONE);

            openRoomEntranceZ(p, hallX, 0, z - 10, 4, accent);
            openRoomEntranceZ(p, hallX, 0, z + 10, 4, accent);
            openRoomEntranceX(p, 0, innerDoorX, z, 3, accent);
            p.fill(bridgeDoorX, 11, z - 3, bridgeDoorX, 15, z + 3, state(Blocks.AIR));
            p.fill(galleryDoorX, 11, z - 3, galleryDoorX, 15, z + 3, state(Blocks.AIR));
            p.fill(x, 1, z, x, 18, z, state(Blocks.SCAFFOLDING));
            p.set(x - 2, 14, z, state(Blocks.GLOWSTONE));
            p.set(x + 2, 14, z, state(Blocks.GLOWSTONE));
        }
    }

    private static void finalizeTobDungeonConnectivity(ArenaPlacer p) {
        BlockState floor = state(Blocks.DEEPSLATE_BRICKS);
        BlockState accent = state(Blocks.RED_NETHER_BRICKS);
        for (int corridorX : new int[] { -66, 66 }) {
            // These are 13x13 chambers, 7 blocks high, with the floor one below at y = -22.
            p.fill(corridorX - 6, -21, -6, corridorX + 6, -15, 6, state(Blocks.AIR));
            p.fill(corridorX - 6, -22, -6, corridorX + 6, -22, 6, floor);
        }
        for (int roomX : new int[] { -92, 92 }) {
            // This steps 26 toward the centre, which lands on the corridor chambers at x = ±66.
            int corridorDoorX = roomX < 0 ? roomX + 26 : roomX - 26;
            for (int roomZ : new int[] { -88, 88 }) {
                openRoomEntranceX(p, -22, corridorDoorX, roomZ, 4, accent);
                // The stair door is 18 beyond the room, away from z = 0. For example, 88 becomes
                // 106.
                int stairDoorZ = roomZ > 0 ? roomZ + 18 : roomZ - 18;
                openRoomEntranceZ(p, roomX, -22, stairDoorZ, 5, accent);
            }
        }
    }
}
