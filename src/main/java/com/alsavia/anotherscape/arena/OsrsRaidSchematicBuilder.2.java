package com.alsavia.anotherscape.arena;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Holds only static data and builders, so it is final and cannot be instantiated.
 */
public final class OsrsRaidSchematicBuilder {
    private OsrsRaidSchematicBuilder() {}

    /**
     * Loot tiers follow house height: every house at baseY 20 uses common loot, 40 uncommon, 60
     * rare and 80 epic. Keep that pairing when adding houses.
     */
    private static final ResourceKey<LootTable> COMMON_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_common"));
    private static final ResourceKey<LootTable> UNCOMMON_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_uncommon"));
    private static final ResourceKey<LootTable> RARE_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_rare"));
    private static final ResourceKey<LootTable> EPIC_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_epic"));

    private record CoxRoom(CoxRoomType type, int x, int floorY, int z, int halfX, int halfZ) {}
    private record TobRoom(TobRoomType type, int x, int floorY, int z, int halfX, int halfZ) {}

    /**
     * The resident offsets are fixed per template, so a new entry reusing a template must copy
     * them: bar is (0, 2, 2), home_2 is (-1, 1, 0), stable_1 is (-1, 6, 0), stable_2 is (0, 1,
     * -1), and the rest are (0, 1, 0).
     */
    private record ToaTownHouse(
            String templateName,
            int x,
            int baseY,
            int z,
            Rotation rotation,
            ResourceKey<LootTable> lootTable,
            int residentOffsetX,
            int residentY,
            int residentOffsetZ,
            boolean masterHome
    ) {}

    private record ToaTownLandmark(String templateName, int x, int baseY, int z, Rotation rotation, ResourceKey<LootTable> lootTable) {}

    private enum TobRoomType {
        MAIDEN,
        BLOAT,
        SUPPLY,
        NYLOCAS,
        SOTETSEG,
        XARPUS,
        VERZIK
    }

    /**
     * Most houses come in mirrored pairs, with the x coordinate negated and the rotation turned by
     * 180 degrees. The tiers hold 16, 14, 12 and 9 houses from baseY 20 up to 80, and each tier
     * marks at least three as masterHome.
     */
    private static final ToaTownHouse[] TOA_TOWN_HOUSES = new ToaTownHouse[] {
            new ToaTownHouse("bar", -99, 20, -72, Rotation.NONE, COMMON_LOOT, 0, 2, 2, true),
            new ToaTownHouse("bar", 99, 20, -72, Rotation.CLOCKWISE_180, COMMON_LOOT, 0, 2, 2, false),
            new ToaTownHouse("big_house_1", -95, 20, 73, Rotation.NONE, COMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("big_house_1", 95, 20, 73, Rotation.CLOCKWISE_180, COMMON_LOOT, 0, 1, 0, true),
            new ToaTownHouse("big_house_2", -78, 20, 0, Rotation.NONE, COMMON_LOOT, 0, 1, 1, false),
            new ToaTownHouse("big_house_2", 78, 20, 0, Rotation.CLOCKWISE_180, COMMON_LOOT, 0, 1, 1, false),
            new ToaTownHouse("home_1", -114, 20, 20, Rotation.NONE, COMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("home_2", 114, 20, 20, Rotation.CLOCKWISE_180, COMMON_LOOT, -1, 1, 0, false),
            new ToaTownHouse("courtyard_home_1", -78, 20, -100, Rotation.NONE, COMMON_LOOT, 0, 1, 0, true),
            new ToaTownHouse("merchant_house_1", 78, 20, -100, Rotation.CLOCKWISE_180, COMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("tower_home_1", -118, 20, 50, Rotation.NONE, COMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("tower_home_1", 110, 20, 50, Rotation.CLOCKWISE_180, COMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("desert_lodge_1", -105, 20, 105, Rotation.NONE, COMMON_LOOT, 0, 1, 0, true),
            new ToaTownHouse("desert_lodge_1", 105, 20, 105, Rotation.CLOCKWISE_180, COMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("stable_1", -118, 20, -20, Rotation.CLOCKWISE_90, COMMON_LOOT, -1, 6, 0, false),
            new ToaTownHouse("stable_1", 110, 20, -20, Rotation.COUNTERCLOCKWISE_90, COMMON_LOOT, -1, 6, 0, false),
            new ToaTownHouse("bar", -76, 40, -65, Rotation.CLOCKWISE_90, UNCOMMON_LOOT, 0, 2, 2, true),
            new ToaTownHouse("big_house_1", 76, 40, -65, Rotation.CLOCKWISE_90, UNCOMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("church_1", -72, 40, 62, Rotation.NONE, UNCOMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("church_1", 72, 40, 62, Rotation.CLOCKWISE_180, UNCOMMON_LOOT, 0, 1, 0, true),
            new ToaTownHouse("home_1", 0, 40, -70, Rotation.NONE, UNCOMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("home_2", 36, 40, 70, Rotation.CLOCKWISE_180, UNCOMMON_LOOT, -1, 1, 0, false),
            new ToaTownHouse("courtyard_home_2", -86, 40, 0, Rotation.NONE, UNCOMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("courtyard_home_2", 86, 40, 0, Rotation.CLOCKWISE_180, UNCOMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("merchant_house_1", -70, 40, 88, Rotation.CLOCKWISE_180, UNCOMMON_LOOT, 0, 1, 0, true),
            new ToaTownHouse("merchant_house_1", 70, 40, 88, Rotation.NONE, UNCOMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("tower_home_1", -84, 40, 35, Rotation.NONE, UNCOMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("tower_home_1", 97, 40, 35, Rotation.CLOCKWISE_180, UNCOMMON_LOOT, 0, 1, 0, false),
            new ToaTownHouse("stable_2", -88, 40, -30, Rotation.NONE, UNCOMMON_LOOT, 0, 1, -1, true),
            new ToaTownHouse("stable_2", 96, 40, -30, Rotation.CLOCKWISE_180, UNCOMMON_LOOT, 0, 1, -1, false),
            new ToaTownHouse("home_1", -60, 60, -48, Rotation.CLOCKWISE_90, RARE_LOOT, 0, 1, 0, true),
            new ToaTownHouse("home_2", 60, 60, -48, Rotation.CLOCKWISE_90, RARE_LOOT, -1, 1, 0, false),
            new ToaTownHouse("home_3", -59, 60, 48, Rotation.NONE, RARE_LOOT, 0, 1, 0, false),
            new ToaTownHouse("stable_1", 59, 60, 48, Rotation.NONE, RARE_LOOT, -1, 6, 0, true),
            new ToaTownHouse("stable_2", -22, 60, -57, Rotation.NONE, RARE_LOOT, 0, 1, -1, false),
            new ToaTownHouse("stable_1", 36, 60, 57, Rotation.CLOCKWISE_180, RARE_LOOT, -1, 6, 0, false),
            new ToaTownHouse("tower_home_1", -75, 60, 0, Rotation.NONE, RARE_LOOT, 0, 1, 0, false),
            new ToaTownHouse("tower_home_1", 75, 60, 0, Rotation.CLOCKWISE_180, RARE_LOOT, 0, 1, 0, false),
            new ToaTownHouse("courtyard_home_1", -65, 60, 26, Rotation.CLOCKWISE_90, RARE_LOOT, 0, 1, 0, true),
            new ToaTownHouse("courtyard_home_1", 65, 60, 26, Rotation.COUNTERCLOCKWISE_90, RARE_LOOT, 0, 1, 0, false),
            new ToaTownHouse("garden_house_1", -68, 60, -70, Rotation.NONE, RARE_LOOT, 0, 1, 0, false),
            new ToaTownHouse("garden_house_1", 68, 60, -70, Rotation.CLOCKWISE_180, RARE_LOOT, 0, 1, 0, false),
            new ToaTownHouse("home_3", -45, 80, -39, Rotation.CLOCKWISE_90, EPIC_LOOT, 0, 1, 0, true),
            new ToaTownHouse("stable_2", 45, 80, -39, Rotation.NONE, EPIC_LOOT, 0, 1, -1, false),
            new ToaTownHouse("stable_2", -45, 80, 39, Rotation.CLOCKWISE_180, EPIC_LOOT, 0, 1, -1, false),
            new ToaTownHouse("home_3", 45, 80, 39, Rotation.COUNTERCLOCKWISE_90, EPIC_LOOT, 0, 1, 0, true),
            new ToaTownHouse("tower_home_1", -52, 80, 0, Rotation.NONE, EPIC_LOOT, 0, 1, 0, false),
            new ToaTownHouse("tower_home_1", 52, 80, 0, Rotation.CLOCKWISE_180, EPIC_LOOT, 0, 1, 0, false),
            new ToaTownHouse("home_2", 0, 80, -50, Rotation.CLOCKWISE_90, EPIC_LOOT, -1, 1, 0, false),
            new ToaTownHouse("stable_2", -20, 80, -50, Rotation.NONE, EPIC_LOOT, 0, 1, -1, false),
            new ToaTownHouse("stable_2", 24, 80, -50, Rotation.CLOCKWISE_180, EPIC_LOOT, 0, 1, -1, true)
    };

    /**
     * The landmarks sit at ground level on the four corners at plus or minus 105 on x and z, below
     * the lowest house tier.
     */
    private static final ToaTownLandmark[] TOA_TOWN_LANDMARKS = new ToaTownLandmark[] {
            new ToaTownLandmark("park_1", -105, 0, 105, Rotation.NONE, COMMON_LOOT),
            new ToaTownLandmark("town_square", 105, 0, 105, Rotation.CLOCKWISE_180, COMMON_LOOT),
            new ToaTownLandmark("portal_monument_1", -105, 0, -105, Rotation.NONE, UNCOMMON_LOOT),
            new ToaTownLandmark("town_square", 105, 0, -105, Rotation.NONE, COMMON_LOOT)
    };

    /**
     * The rooms run along x = 0 with z falling from 230 to -210 and floorY rising from 0 to 52.
     * Each room stays at or above the one before it, so its order here is its order along the
     * route.
     */
    private static final TobRoom[] TOB_ROOMS = new TobRoom[] {
            new TobRoom(TobRoomType.MAIDEN, 0, 0, 230, 48, 28),
            new TobRoom(TobRoomType.BLOAT, 0, 8, 158, 46, 26),
            new TobRoom(TobRoomType.SUPPLY, 0, 12, 112, 18, 10),
            new TobRoom(TobRoomType.NYLOCAS, 0, 16, 68, 50, 26),
            new TobRoom(TobRoomType.SOTETSEG, 0, 24, 0, 48, 26),
            new TobRoom(TobRoomType.SUPPLY, 0, 28, -47, 18, 10),
            new TobRoom(TobRoomType.XARPUS, 0, 32, -92, 48, 26),
            new TobRoom(TobRoomType.VERZIK, 0, 52, -210, 72, 58)
    };

    /**
     * Steps run in a fixed order. Where two steps place blocks in the same spot, the later one
     * decides what remains there.
     */
    public static void buildChambersOfXericCm(ArenaPlacer p) {
        for (CoxRoom room : COX_CM_ROOMS) {
            buildCoxRoom(p, room);
        }

        // The rooms form three rows: indices 0 to 5, 6 to 10 and 11 to 16. COX_CM_ROOMS must
        // therefore hold at least 17 entries.
        connectCoxRow(p, 0, 5);
        connectCoxRow(p, 6, 10);
        connectCoxRow(p, 11, 16);
        // Each stair links the last room of one row to the first room of the next, matching the
        // row bounds above.
        connectRoomsWithStairs(p, COX_CM_ROOMS[5], COX_CM_ROOMS[6], 5, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        connectRoomsWithStairs(p, COX_CM_ROOMS[10], COX_CM_ROOMS[11], 5, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        buildCoxFillerGalleries(p);

        buildXericEntrance(p);
        // Clears an 11-wide, 9-high channel from x 95 to 105 and z 163 to 255. The next fill opens
        // a cross passage out to x 155 between z 158 and 168.
        p.fill(95, 0, 163, 105, 8, 255, state(Blocks.AIR));
        p.fill(95, 0, 158, 155, 8, 168, state(Blocks.AIR));
        buildOlmCavern(p);
        stairCorridorZ(p, 150, 114, 12, 163, 0, 5, 8, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        buildAncientChestRoom(p);
        // Lays a tuff floor strip from x 106 to 118 and z 248 to 255 at y 0, just past the opening
        // cut at z 247.
        p.fill(106, 0, 248, 118, 0, 255, state(Blocks.POLISHED_TUFF));
        openRoomEntranceZ(p, 112, 0, 247, 5, state(Blocks.COPPER_BLOCK));
        corridorZ(p, 100, 280, 302, 0, 6, 8, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        openRoomEntranceZ(p, 100, 0, 284, 6, state(Blocks.COPPER_BLOCK));
        buildCoxGlassDomes(p);
        carveCoxDomeEntrances(p);
        buildCoxMainEntranceStaircase(p);
        buildCoxTightropeParkour(p);
        openCoxRoomEntrances(p);
        buildCoxProgressionGates(p);
        buildCoxCompletionExit(p);
    }
}
