package com.alsavia.anotherscape.arena;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Static layout data for the raid arenas: loot table keys, chamber and terrace positions, and
 * progression gates.
 */
public final class OsrsRaidSchematicBuilder {

    /**
     * Each key resolves to a loot table file under the anotherscape namespace at the given path.
     * Renaming a path means renaming that data file too.
     */
    private static final ResourceKey<LootTable> COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_common"));
    private static final ResourceKey<LootTable> UNCOMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_uncommon"));
    private static final ResourceKey<LootTable> RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_rare"));
    private static final ResourceKey<LootTable> EPIC_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_epic"));
    private static final ResourceKey<LootTable> LEGENDARY_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_legendary"));
    private static final ResourceKey<LootTable> RAW_FISH_COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_common"));
    private static final ResourceKey<LootTable> RAW_FISH_UNCOMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_uncommon"));
    private static final ResourceKey<LootTable> RAW_FISH_RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_raw_rare"));
    private static final ResourceKey<LootTable> COOKED_FISH_COMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_common"));
    private static final ResourceKey<LootTable> COOKED_FISH_UNCOMMON_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_uncommon"));
    private static final ResourceKey<LootTable> COOKED_FISH_RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "barrels/osrs_fish_cooked_rare"));

    // Chambers of Xeric arena dimensions.
    private static final int COX_RADIUS_X = 190;
    private static final int COX_RADIUS_Z = 310;
    private static final int COX_HEIGHT = 78;
    private static final int VERZIK_DOME_HEIGHT = 60;

    // Theatre of Blood arena dimensions and service NPC positions.
    private static final int TOB_RADIUS_X = 180;
    private static final int TOB_RADIUS_Z = 320;
    private static final int TOB_HEIGHT = 130;
    /**
     * Banker and clerk are mirrored across x=0.
     */
    private static final int TOB_BANKER_X = -6;
    private static final int TOB_EXCHANGE_CLERK_X = 6;
    private static final int TOB_SERVICE_Y = 11;
    /**
     * The service NPCs stand two blocks inside the +z edge (TOB_RADIUS_Z is 320), at the end where
     * the route begins.
     */
    private static final int TOB_SERVICE_Z = 318;
    /**
     * Set.of rejects duplicate or null ids when the class loads, so a repeated id fails at
     * startup.
     */
    private static final Set<String> TOB_SLAYER_MASTER_IDS = Set.of(
        "turael", "mazchna", "vannaka", "chaeldar", "nieve", "duradel",
        "konar_quo_maten", "krystilia");

    /**
     * halfX and halfZ are half-extents around (x, z). For example, Tekton covers x -174..-126. The
     * outermost rooms reach 150+24=174, inside COX_RADIUS_X (190).
     */
    private record CoxRoom(CoxRoomType type, int x, int floorY, int z, int halfX, int halfZ) { }

    private enum CoxRoomType {
        TEKTON, JEWELLED_CRABS, SCAVENGERS, ICE_DEMON, LIZARDMAN_SHAMANS, RESOURCE,
        VANGUARDS, VESPULA, TIGHTROPE,
        GUARDIANS, VASA_NISTIRIO, SKELETAL_MYSTICS, MUTTADILES
    }

    /** Chambers in three rows, each row on its own floor height. */
    private static final CoxRoom[] COX_CM_ROOMS = {
        // Top row (floor y=48).
        new CoxRoom(CoxRoomType.TEKTON,            -150, 48, -100, 24, 22),
        new CoxRoom(CoxRoomType.JEWELLED_CRABS,     -90, 48, -100, 20, 18),
        new CoxRoom(CoxRoomType.SCAVENGERS,         -30, 48, -100, 16, 14),
        new CoxRoom(CoxRoomType.ICE_DEMON,           30, 48, -100, 24, 20),
        new CoxRoom(CoxRoomType.LIZARDMAN_SHAMANS,   90, 48, -100, 22, 18),
        new CoxRoom(CoxRoomType.RESOURCE,           150, 48, -100, 16, 14),
        // Middle row (floor y=30), running east to west.
        new CoxRoom(CoxRoomType.VANGUARDS,           150, 30, 0, 24, 20),
        new CoxRoom(CoxRoomType.SCAVENGERS,           30, 30, 0, 16, 14),
        new CoxRoom(CoxRoomType.VESPULA,             -30, 30, 0, 24, 20),
        new CoxRoom(CoxRoomType.RESOURCE,            -90, 30, 0, 16, 14),
        new CoxRoom(CoxRoomType.TIGHTROPE,          -150, 30, 0, 24, 20),
        // Bottom row (floor y=12), running west to east.
        new CoxRoom(CoxRoomType.GUARDIANS,          -150, 12, 100, 24, 20),
        new CoxRoom(CoxRoomType.VASA_NISTIRIO,      -90, 12, 100, 24, 20),
        new CoxRoom(CoxRoomType.SCAVENGERS,         -30, 12, 100, 16, 14),
        new CoxRoom(CoxRoomType.SKELETAL_MYSTICS,    30, 12, 100, 22, 18),
        new CoxRoom(CoxRoomType.MUTTADILES,          90, 12, 100, 24, 20),
        new CoxRoom(CoxRoomType.RESOURCE,           150, 12, 100, 16, 14),
    };

    /**
     * This sits in the gap between Tekton's east edge (-150+24=-126) and the crabs' west edge
     * (-90-20=-110), at x=-118. Its lowest y of 49 is one above the row's floor of 48. The other
     * same-row gates follow this rule, so moving or resizing a room means recomputing its gate.
     */
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_TEKTON =
        new ArenaPlacer.RaidGate(-118, 49, -104, -118, 54, -96);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_CRABS =
        new ArenaPlacer.RaidGate(-58, 49, -104, -58, 54, -96);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_TOP_SCAVENGERS =
        new ArenaPlacer.RaidGate(-4, 49, -104, -4, 54, -96);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_ICE_DEMON =
        new ArenaPlacer.RaidGate(61, 49, -104, 61, 54, -96);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_SHAMANS =
        new ArenaPlacer.RaidGate(123, 49, -104, 123, 54, -96);
    /**
     * The middle row runs east to west. The gap here lies between the Vanguards' west edge
     * (150-24=126) and the Scavengers' east edge (30+16=46), so x=86.
     */
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_VANGUARDS =
        new ArenaPlacer.RaidGate(86, 31, -4, 86, 36, 4);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_MIDDLE_SCAVENGERS =
        new ArenaPlacer.RaidGate(4, 31, -4, 4, 36, 4);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_VESPULA =
        new ArenaPlacer.RaidGate(-64, 31, -4, -64, 36, 4);
    /**
     * Unlike the in-row gates, this one spans x instead of z. It sits at z=50, halfway between the
     * middle row (z=0) and the bottom row (z=100), at y=22..27, between their floors of 30 and 12.
     * It marks the drop from Tightrope down to Guardians.
     */
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_TIGHTROPE =
        new ArenaPlacer.RaidGate(-154, 22, 50, -146, 27, 50);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_GUARDIANS =
        new ArenaPlacer.RaidGate(-120, 13, 96, -120, 18, 104);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_VASA =
        new ArenaPlacer.RaidGate(-56, 13, 96, -56, 18, 104);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_LOW_SCAVENGERS =
        new ArenaPlacer.RaidGate(-3, 13, 96, -3, 18, 104);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_MYSTICS =
        new ArenaPlacer.RaidGate(59, 13, 96, 59, 18, 104);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_MUTTADILES =
        new ArenaPlacer.RaidGate(124, 13, 96, 124, 18, 104);
    /**
     * Olm's two gates lie past the bottom row at y=1, deeper than any chamber floor. They stay
     * within COX_RADIUS_Z (310).
     */
    private static final ArenaPlacer.RaidGate COX_GATE_OLM_ENTRANCE =
        new ArenaPlacer.RaidGate(146, 1, 163, 154, 6, 163);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_OLM =
        new ArenaPlacer.RaidGate(107, 1, 253, 117, 6, 253);
    // All Chambers of Xeric gates, in route order.
    private static final ArenaPlacer.RaidGate[] COX_PROGRESSION_GATES = {
        COX_GATE_AFTER_TEKTON, COX_GATE_AFTER_CRABS, COX_GATE_AFTER_TOP_SCAVENGERS,
        COX_GATE_AFTER_ICE_DEMON, COX_GATE_AFTER_SHAMANS, COX_GATE_AFTER_VANGUARDS,
        COX_GATE_AFTER_MIDDLE_SCAVENGERS, COX_GATE_AFTER_VESPULA, COX_GATE_AFTER_TIGHTROPE,
        COX_GATE_AFTER_GUARDIANS, COX_GATE_AFTER_VASA, COX_GATE_AFTER_LOW_SCAVENGERS,
        COX_GATE_AFTER_MYSTICS, COX_GATE_AFTER_MUTTADILES,
        COX_GATE_OLM_ENTRANCE, COX_GATE_AFTER_OLM
    };
    /**
     * Each later gate has a lower z and a higher y. The route climbs from the z=+193 end toward
     * z=-301.
     */
    private static final ArenaPlacer.RaidGate TOB_GATE_1 =
        new ArenaPlacer.RaidGate(-5, 5, 193, 5, 10, 193);
    private static final ArenaPlacer.RaidGate TOB_GATE_2 =
        new ArenaPlacer.RaidGate(-5, 15, 98, 5, 20, 98);
    // Older position of the third gate.
    private static final ArenaPlacer.RaidGate LEGACY_TOB_GATE_3 =
        new ArenaPlacer.RaidGate(-5, 21, 8, 5, 26, 8);
    private static final ArenaPlacer.RaidGate TOB_GATE_3 =
        new ArenaPlacer.RaidGate(-5, 21, 34, 5, 26, 34);
    private static final ArenaPlacer.RaidGate TOB_GATE_4 =
        new ArenaPlacer.RaidGate(-5, 31, -61, 5, 36, -61);
    private static final ArenaPlacer.RaidGate TOB_GATE_5 =
        new ArenaPlacer.RaidGate(-5, 43, -135, 5, 48, -135);
    /**
     * This gate is 27 blocks wide and 4 tall, against 11 by 6 for the earlier gates.
     */
    private static final ArenaPlacer.RaidGate TOB_LOOT_ROOM_ENTRANCE =
        new ArenaPlacer.RaidGate(-13, 53, -274, 13, 56, -274);
    // Single-block gate used as a completion marker.
    private static final ArenaPlacer.RaidGate TOB_COMPLETION_MARKER =
        new ArenaPlacer.RaidGate(0, 51, -301, 0, 51, -301);
    /**
     * Each gate's lowest y is one above a floor in FRESH_TOA_FLOOR_YS (80, 60, 40, 20, 0). Taken
     * in order, they lead down the terraces from the top tier to the bottom.
     */
    private static final ArenaPlacer.RaidGate TOA_GATE_1 =
        new ArenaPlacer.RaidGate(17, 81, 18, 27, 85, 18);
    private static final ArenaPlacer.RaidGate TOA_GATE_2 =
        new ArenaPlacer.RaidGate(-33, 61, -22, -23, 65, -22);
    private static final ArenaPlacer.RaidGate TOA_GATE_3 =
        new ArenaPlacer.RaidGate(29, 41, 26, 39, 45, 26);
    private static final ArenaPlacer.RaidGate TOA_GATE_4 =
        new ArenaPlacer.RaidGate(-48, 21, -32, -36, 25, -32);
    private static final ArenaPlacer.RaidGate TOA_GATE_5 =
        new ArenaPlacer.RaidGate(-5, 1, -62, 5, 6, -62);

    /**
     * Floors are 20 blocks apart. This array, FRESH_TOA_TIER_RADII and the floorY values in
     * FRESH_TOA_PLOTS must stay in step.
     */
    private static final int[] FRESH_TOA_FLOOR_YS = {0, 20, 40, 60, 80};
    /**
     * This marker lies one block below the lowest floor (y=0).
     */
    private static final BlockPos FRESH_TOA_MARKER = new BlockPos(9, -1, 0);
    private static final Block FRESH_TOA_MARKER_BLOCK = Blocks.LIGHT_GRAY_GLAZED_TERRACOTTA;

    // Radius of each terrace tier, matching FRESH_TOA_FLOOR_YS by index.
    private static final int[] FRESH_TOA_TIER_RADII = {140, 127, 105, 83, 60};
    /**
     * For CROP plots the detail block is wheat. Buildings and stalls use a terracotta colour.
     */
    private record ToaTerracePlot(ToaPlotKind kind, int floorY, int x, int z, int halfX, int halfZ, Block detail) { }

    private enum ToaPlotKind { BUILDING, CROP, STALL }

    /**
     * Each plot's floorY must equal an entry of FRESH_TOA_FLOOR_YS. Mirrored pairs negate x and
     * may differ in colour.
     */
    private static final ToaTerracePlot[] FRESH_TOA_PLOTS = {
        // Tier 1 (y=0).
        new ToaTerracePlot(ToaPlotKind.BUILDING, 0, -112, -88, 9, 7, Blocks.ORANGE_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.BUILDING, 0, 112, -88, 9, 7, Blocks.CYAN_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.CROP, 0, -112, 88, 13, 9, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.CROP, 0, 112, 88, 13, 9, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.STALL, 0, -84, -92, 5, 4, Blocks.RED_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.STALL, 0, 84, -92, 5, 4, Blocks.BLUE_TERRACOTTA),
        // Higher tiers: two buildings, two crop fields and two stalls each, mirrored across x=0.
        new ToaTerracePlot(ToaPlotKind.BUILDING, 20, -90, -66, 8, 6, Blocks.YELLOW_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.BUILDING, 20, 90, -66, 8, 6, Blocks.LIGHT_BLUE_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.CROP, 20, -91, 66, 11, 8, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.CROP, 20, 91, 66, 11, 8, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.STALL, 20, -68, -66, 4, 3, Blocks.ORANGE_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.STALL, 20, 68, -66, 4, 3, Blocks.CYAN_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.BUILDING, 40, -72, -56, 7, 5, Blocks.RED_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.BUILDING, 40, 72, -56, 7, 5, Blocks.BLUE_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.CROP, 40, -73, 57, 9, 7, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.CROP, 40, 73, 57, 9, 7, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.STALL, 40, -62, 0, 4, 3, Blocks.YELLOW_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.STALL, 40, 62, 0, 4, 3, Blocks.ORANGE_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.BUILDING, 60, -55, -44, 6, 5, Blocks.CYAN_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.BUILDING, 60, 55, -44, 6, 5, Blocks.YELLOW_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.CROP, 60, -56, 44, 6, 5, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.CROP, 60, 56, 44, 6, 5, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.STALL, 60, -52, 0, 4, 3, Blocks.BLUE_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.STALL, 60, 52, 0, 4, 3, Blocks.RED_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.BUILDING, 80, -37, -35, 3, 3, Blocks.GREEN_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.BUILDING, 80, 37, -35, 3, 3, Blocks.ORANGE_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.CROP, 80, -37, 35, 3, 3, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.CROP, 80, 37, 35, 3, 3, Blocks.WHEAT),
        new ToaTerracePlot(ToaPlotKind.STALL, 80, -39, 0, 2, 3, Blocks.LIME_TERRACOTTA),
        new ToaTerracePlot(ToaPlotKind.STALL, 80, 39, 0, 2, 3, Blocks.YELLOW_TERRACOTTA),
    };

}
