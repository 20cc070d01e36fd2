package com.alsavia.anotherscape.arena;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import java.util.function.Supplier;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Lays out the raid complex through an ArenaPlacer; every coordinate here is absolute, with x = 0
 * as the centre line that the corridors, gates and archways run along.
 */
public final class OsrsRaidSchematicBuilder {
    private static final ResourceKey<LootTable> RAW_FISH_UNCOMMON_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_uncommon")
    );
    private static final ResourceKey<LootTable> COOKED_FISH_UNCOMMON_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_uncommon")
    );
    /**
     * A room is centred on (x, z) with its floor at floorY and spans x - halfX..x + halfX and z -
     * halfZ..z + halfZ.
     */
    private record TobRoom(TobRoomType type, int x, int floorY, int z, int halfX, int halfZ) {
    }

    private enum TobRoomType {
        MAIDEN,
        BLOAT,
        SUPPLY,
        NYLOCAS,
        SOTETSEG,
        XARPUS,
        VERZIK
    }

    // Progression gates placed across the corridor between consecutive rooms.
    private static final ArenaPlacer.RaidGate TOB_GATE_1 = new ArenaPlacer.RaidGate(-5, 5, 193, 5, 10, 193);
    /**
     * Each gate spans x -5..5 and six blocks of height in a single z plane; lower z gates sit
     * higher, e.g. gate 1 covers y 5..10 at z 193.
     */
    private static final ArenaPlacer.RaidGate TOB_GATE_2 = new ArenaPlacer.RaidGate(-5, 15, 98, 5, 20, 98);
    private static final ArenaPlacer.RaidGate TOB_GATE_3 = new ArenaPlacer.RaidGate(-5, 21, 34, 5, 26, 34);
    private static final ArenaPlacer.RaidGate TOB_GATE_4 = new ArenaPlacer.RaidGate(-5, 31, -61, 5, 36, -61);
    private static final ArenaPlacer.RaidGate TOB_GATE_5 = new ArenaPlacer.RaidGate(-5, 43, -135, 5, 48, -135);

    private static void buildTobLootNook(ArenaPlacer p, int x, int y, int z, Direction facing, ResourceKey<LootTable> chestLoot,
                                         ResourceKey<LootTable> barrelLoot, BlockState marker) {
        // The back wall sits two blocks behind the chest, opposite the facing; for NORTH (stepZ
        // -1) backZ is z + 2.
        int backX = x - facing.getStepX() * 2;
        int backZ = z - facing.getStepZ() * 2;
        if (facing.getAxis() == Direction.Axis.Z) {
            p.fill(x - 3, y, backZ, x + 3, y + 3, backZ, state(Blocks.BOOKSHELF));
            p.fill(x - 2, y + 1, backZ, x + 2, y + 2, backZ, state(Blocks.CHISELED_BOOKSHELF));
        } else {
            p.fill(backX, y, z - 3, backX, y + 3, z + 3, state(Blocks.BOOKSHELF));
            p.fill(backX, y + 1, z - 2, backX, y + 2, z + 2, state(Blocks.CHISELED_BOOKSHELF));
        }
        // The marker goes under the chest, and the two blocks above it are cleared first so the
        // chest never lands inside earlier fill.
        p.set(x, y - 1, z, marker);
        p.fill(x, y, z, x, y + 1, z, state(Blocks.AIR));
        p.lootChest(x, y, z, facing, chestLoot);
        if (facing.getAxis() == Direction.Axis.Z) {
            // The barrels flank the chest four blocks to each side, along the same axis as the
            // back wall.
            placeRaidBarrel(p, x - 4, y, z, facing, barrelLoot);
            placeRaidBarrel(p, x + 4, y, z, facing, barrelLoot);
        } else {
            placeRaidBarrel(p, x, y, z - 4, facing, barrelLoot);
            placeRaidBarrel(p, x, y, z + 4, facing, barrelLoot);
        }
    }

    private static void buildTobDungeonFiller(ArenaPlacer p) {
        for (int x : new int[]{-92, 92}) {
            for (int z : new int[]{-88, 88}) {
                for (int localX : new int[]{-17, 0, 17}) {
                    p.fill(x + localX, -21, z - 15, x + localX, -16, z - 8, state(Blocks.IRON_BARS));
                    p.fill(x + localX - 5, -21, z - 15, x + localX + 5, -21, z - 15, state(Blocks.POLISHED_BLACKSTONE));
                }
                p.fill(x - 20, -20, z + 10, x + 20, -20, z + 10, state(Blocks.CHAIN));
                for (int dx : new int[]{-20, 20}) {
                    p.set(x + dx, -19, z + 10, state(Blocks.SOUL_LANTERN));
                }
            }
        }
    }

    private static void openTobRoomEntrances(ArenaPlacer p) {
        for (TobRoom room : TOB_ROOMS) {
            // Entrance half-width is halfX / 5 clamped to 4..10, e.g. halfX 40 gives 8, halfX 15
            // gives 4, and halfX 60 gives 10.
            int halfWidth = Math.min(10, Math.max(4, room.halfX() / 5));
            openRoomEntranceZ(p, room.x(), room.floorY(), room.z() - room.halfZ(), halfWidth, state(Blocks.RED_NETHER_BRICKS));
            openRoomEntranceZ(p, room.x(), room.floorY(), room.z() + room.halfZ(), halfWidth, state(Blocks.RED_NETHER_BRICKS));
        }
        archwayZ(p, 0, 52, -152, 10, 16, 7, state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        archwayZ(p, 0, 52, -268, 10, 16, 7, state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
    }

    private static void buildTobProgressionGates(ArenaPlacer p) {
        placeRaidGate(p, TOB_GATE_1, state(Blocks.RED_NETHER_BRICKS), state(Blocks.GOLD_BLOCK));
        placeRaidGate(p, TOB_GATE_2, state(Blocks.RED_NETHER_BRICKS), state(Blocks.GOLD_BLOCK));
        placeRaidGate(p, TOB_GATE_3, state(Blocks.RED_NETHER_BRICKS), state(Blocks.GOLD_BLOCK));
        placeRaidGate(p, TOB_GATE_4, state(Blocks.RED_NETHER_BRICKS), state(Blocks.GOLD_BLOCK));
        placeRaidGate(p, TOB_GATE_5, state(Blocks.RED_NETHER_BRICKS), state(Blocks.GOLD_BLOCK));
    }

    private static void buildTobRoom(ArenaPlacer p, TobRoom room) {
        // The Verzik room gets only its floor and two 15-high side walls, then returns, so it has
        // no roof, supports, decoration or lanterns.
        if (room.type() == TobRoomType.VERZIK) {
            borderedFloor(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ(), state(Blocks.DEEPSLATE_TILES), state(Blocks.GOLD_BLOCK));
            p.fill(room.x() - room.halfX(), room.floorY() + 1, room.z() - room.halfZ(), room.x() - room.halfX(), room.floorY() + 15, room.z() + room.halfZ(), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
            p.fill(room.x() + room.halfX(), room.floorY() + 1, room.z() - room.halfZ(), room.x() + room.halfX(), room.floorY() + 15, room.z() + room.halfZ(), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
            return;
        }

        BlockState floor = state(Blocks.POLISHED_DEEPSLATE);
        BlockState border = state(Blocks.RED_NETHER_BRICKS);
        BlockState wall = state(Blocks.DEEPSLATE_TILES);
        BlockState roof = state(Blocks.RED_STAINED_GLASS);
        if (room.type() == TobRoomType.SUPPLY) {
            flatRoom(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ(), 10, state(Blocks.CRIMSON_PLANKS), state(Blocks.GOLD_BLOCK), wall, roof);
        } else {
            vaultedRoom(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ(), 13, 7, floor, border, wall, roof, border);
        }
        // Only raised rooms get four 5x5 columns reaching from y 0 up to just under the floor,
        // each inset four blocks from a corner.
        if (room.floorY() > 0) {
            for (int supportX : new int[]{room.x() - room.halfX() + 4, room.x() + room.halfX() - 4}) {
                for (int supportZ : new int[]{room.z() - room.halfZ() + 4, room.z() + room.halfZ() - 4}) {
                    p.fill(supportX - 2, 0, supportZ - 2, supportX + 2, room.floorY() - 1, supportZ + 2, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
                }
            }
        }
        decorateTobRoom(p, room);
        addRoomLanterns(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ(),
                room.type() == TobRoomType.SUPPLY ? 10 : 19, true);
        addRaidRoomLighting(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ());
    }

    private static void decorateTobRoom(ArenaPlacer p, TobRoom room) {
        int x = room.x();
        int y = room.floorY();
        int z = room.z();
        switch (room.type()) {
            case MAIDEN -> {
                p.fill(x - 36, y + 1, z - 3, x + 36, y + 1, z + 3, state(Blocks.RED_CONCRETE));
                p.fill(x - 3, y + 1, z - 24, x + 3, y + 1, z + 24, state(Blocks.RED_STAINED_GLASS));
                for (int dx : new int[]{-30, 30}) {
                    p.fill(x + dx - 4, y + 1, z - 18, x + dx + 4, y + 2, z + 18, state(Blocks.MAGMA_BLOCK));
                }
            }
            case BLOAT -> {
                p.fill(x - 13, y + 1, z - 8, x + 13, y + 4, z + 8, state(Blocks.SMOOTH_QUARTZ));
                p.fill(x - 9, y + 5, z - 5, x + 9, y + 6, z + 5, state(Blocks.IRON_BLOCK));
                for (int dx : new int[]{-18, 18}) {
                    p.fill(x + dx, y + 1, z - 20, x + dx, y + 16, z + 20, state(Blocks.CHAIN));
                }
            }
            case SUPPLY -> {
                p.fill(x - 12, y + 1, z - 8, x - 8, y + 2, z + 8, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
                p.fill(x + 8, y + 1, z - 8, x + 12, y + 2, z + 8, state(Blocks.CRIMSON_PLANKS));
                for (int dz = -6; dz <= 6; dz += 6) {
                    p.set(x - 10, y + 3, z + dz, state(Blocks.CAULDRON));
                    p.set(x + 10, y + 3, z + dz, state(Blocks.BREWING_STAND));
                }
                p.fill(x - 3, y + 1, z - 3, x + 3, y + 1, z + 3, state(Blocks.POLISHED_BLACKSTONE));
                p.set(x - 2, y + 2, z, state(Blocks.CRAFTING_TABLE));
                p.set(x + 2, y + 2, z, state(Blocks.SMITHING_TABLE));
                placeRaidBarrel(p, x - 14, y + 1, z - 6, Direction.SOUTH, RAW_FISH_UNCOMMON_LOOT);
                placeRaidBarrel(p, x + 14, y + 1, z + 6, Direction.NORTH, COOKED_FISH_UNCOMMON_LOOT);
            }
            case NYLOCAS -> {
                for (int[] point : new int[][]{{-32, -19}, {32, -19}, {-32, 19}, {32, 19}}) {
                    p.fill(x + point[0] - 3, y + 1, z + point[1] - 3, x + point[0] + 3, y + 18, z + point[1] + 3, state(Blocks.RED_NETHER_BRICKS));
                    p.fill(x + point[0] - 6, y + 12, z + point[1] - 6, x + point[0] + 6, y + 18, z + point[1] + 6, state(Blocks.COBWEB));
                }
                p.fill(x - 34, y + 1, z - 3, x + 34, y + 1, z + 3, state(Blocks.COBWEB));
                // This runs after the cobweb strip so that it carves a 17x7, five-high clearing
                // out of the webs' middle.
                p.fill(x - 8, y + 1, z - 3, x + 8, y + 5, z + 3, state(Blocks.AIR));
            }
            case SOTETSEG -> {
                checkerFloor(p, x, y + 1, z, 38, 24, state(Blocks.BLACKSTONE), state(Blocks.RED_NETHER_BRICKS), 4);
                for (int mz = -18; mz <= 18; mz += 9) {
                    // For mz = -18, -9, 0, 9, 18 the quotient is -2..2, so the offsets alternate
                    // -20, 4, -20, 4, -20; floorMod keeps that parity for the negative quotients.
                    int offset = Math.floorMod(mz / 9, 2) == 0 ? -20 : 4;
                    p.fill(x + offset, y + 2, z + mz, x + offset + 16, y + 5, z + mz + 2, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
                }
            }
            case XARPUS -> {
                ellipseFloorAt(p, x, y + 1, z, 28, 20, state(Blocks.LIME_CONCRETE), state(Blocks.BONE_BLOCK));
                for (int[] point : new int[][]{{-32, -19}, {32, -19}, {-32, 19}, {32, 19}}) {
                    p.fill(x + point[0] - 3, y + 1, z + point[1] - 3, x + point[0] + 3, y + 5, z + point[1] + 3, state(Blocks.BONE_BLOCK));
                }
            }
            default -> {
            }
        }
    }

    private static void connectTobRooms(ArenaPlacer p, TobRoom from, TobRoom to) {
        // Endpoints sit one block inside the facing walls of the two rooms, picked by travel
        // direction; from z 150 halfZ 40 to z 50 halfZ 30 gives 111 and 79.
        int startZ = from.z() > to.z() ? from.z() - from.halfZ() + 1 : from.z() + from.halfZ() - 1;
        int endZ = from.z() > to.z() ? to.z() + to.halfZ() - 1 : to.z() - to.halfZ() + 1;
        stairCorridorZ(p, 0, startZ, from.floorY(), endZ, to.floorY(), 7, 12,
                state(Blocks.POLISHED_BLACKSTONE_BRICKS), state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        // Integer division, so an odd span puts the arch on the block nearer the truncated
        // midpoint.
        int archZ = (startZ + endZ) / 2;
        // Run is kept at least 1 even if both endpoints coincide.
        int run = Math.max(1, Math.abs(endZ - startZ));
        int archDistance = Math.abs(archZ - startZ);
        // The arch's floor takes the stair height at its own distance along the run, so it sits on
        // the corridor floor.
        int archFloorY = compactStairY(archDistance, run, from.floorY(), to.floorY());
        archwayZ(p, 0, archFloorY, archZ, 8, 13, 3,
                state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
    }

    /**
     * Recomputes exactly the endpoints and midpoint used by connectTobRooms; if either changes,
     * the other must match or the gallery leaves the corridor.
     */
    private static void decorateTobCorridorGalleries(ArenaPlacer p) {
        for (int index = 0; index < TOB_ROOMS.length - 1; index++) {
            TobRoom from = TOB_ROOMS[index];
            TobRoom to = TOB_ROOMS[index + 1];
            int startZ = from.z() > to.z() ? from.z() - from.halfZ() + 1 : from.z() + from.halfZ() - 1;
            int endZ = from.z() > to.z() ? to.z() + to.halfZ() - 1 : to.z() - to.halfZ() + 1;
            int midpointZ = (startZ + endZ) / 2;
            int run = Math.max(1, Math.abs(endZ - startZ));
            int floorY = compactStairY(Math.abs(midpointZ - startZ), run, from.floorY(), to.floorY());
            for (int dz = -3; dz <= 3; dz++) {
                // Adding index shifts the shelf pattern by one on each successive corridor.
                BlockState shelf = Math.floorMod(dz + index, 2) == 0
                        ? state(Blocks.BOOKSHELF)
                        : state(Blocks.CHISELED_BOOKSHELF);
                p.fill(-7, floorY + 2, midpointZ + dz, -7, floorY + 5, midpointZ + dz, shelf);
                p.fill(7, floorY + 2, midpointZ + dz, 7, floorY + 5, midpointZ + dz, shelf);
            }
            // Paintings hang one block inward from the x = ±7 shelf walls and face the centre
            // line.
            p.paintingAt(-6, floorY + 3, midpointZ, Direction.EAST);
            p.paintingAt(6, floorY + 3, midpointZ, Direction.WEST);
            p.set(-4, floorY + 1, midpointZ - 2, state(Blocks.LECTERN));
            p.set(4, floorY + 1, midpointZ + 2, state(Blocks.FLOWER_POT));
            p.fill(-5, floorY + 1, midpointZ - 4, 5, floorY + 1, midpointZ - 4, state(Blocks.RED_CARPET));
        }
    }

    private static void buildTobGate(ArenaPlacer p) {
        archwayZ(p, 0, 0, 283, 12, 22, 7, state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        for (int x : new int[]{-24, 24}) {
            p.fill(x - 5, 0, 272, x + 5, 35, 288, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
            p.fill(x - 7, 36, 270, x + 7, 42, 290, state(Blocks.RED_NETHER_BRICKS));
        }
    }

    private static void buildTobEntranceStaircase(ArenaPlacer p) {
        p.fill(-12, 0, 316, 12, 9, 320, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
        borderedFloor(p, 0, 10, 318, 12, 2, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.RED_NETHER_BRICKS));
        // The stair drops ten blocks, from y 10 at z 316 down to y 0 at z 286.
        openStairZ(p, 0, 316, 10, 286, 0, 8, state(Blocks.POLISHED_BLACKSTONE_BRICKS), state(Blocks.RED_NETHER_BRICKS));
    }

    private static void buildTobSlayerWatchtowers(ArenaPlacer p) {
        int[][] towers = {
                {-125, 215}, {125, 215},
                {-125, 85}, {125, 85},
                {-125, -45}, {125, -45},
                {-125, -165}, {125, -165}
        };
        for (int index = 0; index < towers.length; index++) {
            // Even indices are the x = -125 towers, so the accent differs by side, not tower by
            // tower.
            BlockState accent = index % 2 == 0 ? state(Blocks.RED_NETHER_BRICKS) : state(Blocks.GILDED_BLACKSTONE);
            buildSlayerWatchtower(p, towers[index][0], towers[index][1], accent);
        }
    }

    private static void buildSlayerWatchtower(ArenaPlacer p, int x, int z, BlockState accent) {
        BlockState wall = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
        borderedFloor(p, x, 0, z, 10, 10, state(Blocks.DEEPSLATE_TILES), accent);
        p.fill(x - 10, 1, z - 10, x - 10, 9, z + 10, wall);
        p.fill(x + 10, 1, z - 10, x + 10, 9, z + 10, wall);
        p.fill(x - 10, 1, z - 10, x + 10, 9, z - 10, wall);
        p.fill(x - 10, 1, z + 10, x + 10, 9, z + 10, wall);
        // The door always opens toward the centre line x = 0.
        int doorX = x < 0 ? x + 10 : x - 10;
        p.fill(doorX, 1, z - 2, doorX, 5, z + 2, state(Blocks.AIR));
        for (int dz : new int[]{-6, 6}) {
            p.fill(x - 10, 3, z + dz - 1, x - 10, 6, z + dz + 1, state(Blocks.IRON_BARS));
            p.fill(x + 10, 3, z + dz - 1, x + 10, 6, z + dz + 1, state(Blocks.IRON_BARS));
        }
        p.fill(x - 10, 10, z - 10, x + 10, 10, z + 10, wall);
        p.fill(x - 10, 11, z - 10, x + 10, 13, z - 10, accent);
        p.fill(x - 10, 11, z + 10, x + 10, 13, z + 10, accent);
        p.fill(x - 10, 11, z - 10, x - 10, 13, z + 10, accent);
        p.fill(x + 10, 11, z - 10, x + 10, 13, z + 10, accent);
        p.fill(x, 1, z, x, 10, z, state(Blocks.SCAFFOLDING));
        p.fill(x - 2, 10, z - 2, x + 2, 10, z + 2, state(Blocks.SEA_LANTERN));
        for (int dx : new int[]{-8, 8}) {
            for (int dz : new int[]{-8, 8}) {
                lanternPost(p, x + dx, 11, z + dz, accent, true);
            }
        }
        flatRoom(p, x, 14, z, 8, 8, 7, state(Blocks.POLISHED_BLACKSTONE), accent, state(Blocks.DEEPSLATE_TILES), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
        // This must run after flatRoom: it cuts through the tower roof at y 10 and the upper
        // room's floor at y 14 above the scaffolding column, leaving the sea lantern at y 10
        // intact.
        p.fill(x - 2, 11, z - 2, x + 2, 14, z + 2, state(Blocks.AIR));
        openRoomEntranceZ(p, x, 14, z + 8, 3, accent);

        // Bridge runs outward from the tower to the map edge on its side.
        int bridgeStart = x < 0 ? -160 : x + 10;
        int bridgeEnd = x < 0 ? x - 10 : 160;
        p.fill(bridgeStart, 10, z - 3, bridgeEnd, 10, z + 3, wall);
        p.fill(bridgeStart, 11, z - 4, bridgeEnd, 12, z - 4, state(Blocks.IRON_BARS));
        p.fill(bridgeStart, 11, z + 4, bridgeEnd, 12, z + 4, state(Blocks.IRON_BARS));
        // Lanterns start six blocks in and repeat every ten, e.g. -154 and -144 on the left
        // bridge.
        for (int bridgeX = Math.min(bridgeStart, bridgeEnd) + 6; bridgeX < Math.max(bridgeStart, bridgeEnd); bridgeX += 10) {
            p.set(bridgeX, 11, z, state(Blocks.SOUL_LANTERN));
        }
    }

    private static void spawnSlayerTriad(ArenaPlacer p, Supplier<EntityType<OsrsNpcEntity>> type, int x, int y, int z) {
        // Three NPCs in a line along z, four blocks apart and centred on (x, z).
        p.spawnRespawningNpcAt(type, x, y, z - 4, 1);
        p.spawnRespawningNpcAt(type, x, y, z, 1);
        p.spawnRespawningNpcAt(type, x, y, z + 4, 1);
    }

}
