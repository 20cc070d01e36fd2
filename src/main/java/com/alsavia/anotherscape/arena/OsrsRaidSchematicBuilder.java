/*
 * Builds, refreshes and populates three raid arenas (Chambers of Xeric, Theatre of Blood and Tombs
 * of Amascut) by sending block fills, single blocks, domes, schematic pastes and entity spawns
 * through an ArenaPlacer, with every coordinate measured from a raid origin. Static tables of
 * rooms, gates, terrace plots, town houses and loot keys feed the public entry points. Those entry
 * points call builders in a fixed order, because later steps cut into or cover what earlier ones
 * placed. The refresh methods run against a live ServerLevel and read marker blocks at fixed
 * spots, mostly just under the origin, to decide which one-time steps have already run. The shape
 * helpers at the end (rooms, corridors, stairs, arches, lighting) are shared by all three raids.
 */
package com.alsavia.anotherscape.arena;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.block.Rotation;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import com.alsavia.anotherscape.entity.GreatOlmEncounter;
import net.minecraft.world.level.block.RotatedPillarBlock;
import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import com.alsavia.anotherscape.entity.BankerEntity;
import com.alsavia.anotherscape.entity.ExchangeClerkEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;

/**
 * Holds only static data and builders, so it is final and cannot be instantiated.
 *
 * <p>Builds and refreshes the Theatre of Blood and Tombs of Amascut raid structures. Marker blocks
 * placed below or inside each site record which steps have already run.
 *
 * <p>Builds the raid arenas from fixed coordinates given to ArenaPlacer. Several builders clear or
 * overwrite blocks placed earlier, so call order matters.
 *
 * <p>Lays out the raid complex through an ArenaPlacer; every coordinate here is absolute, with x = 0
 * as the centre line that the corridors, gates and archways run along.
 *
 * <p>Static helpers that place the raid layout through an ArenaPlacer. Each call works on absolute
 * block coordinates, and the order of calls inside a helper is part of the result.
 *
 * <p>Static layout data for the raid arenas: loot table keys, chamber and terrace positions, and
 * progression gates.
 */
public final class OsrsRaidSchematicBuilder {

    /**
     * Chest loot tables from common to legendary. chestMarker compares against these exact
     * constants with ==, so the tier block under a chest only matches the chest's tier when one of
     * these fields is the value passed in.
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
    /**
     * Barrel loot tables for raw and cooked fish, each in three tiers. placeRaidBarrel puts every
     * barrel on a gold pad whatever its table, while a chest's pad depends on its tier.
     */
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
    /**
     * Matches the 60-block height buildVerzikDomeAndThrone gives the dome over the Verzik room,
     * where the value is written out as a literal.
     */
    private static final int VERZIK_DOME_HEIGHT = 60;

    // Theatre of Blood arena dimensions and service NPC positions.
    private static final int TOB_RADIUS_X = 180;
    /**
     * These agree with the extents refreshTheatreOfBlood passes to its ArenaPlacer as literals
     * (180, 320, 130). Its entity search box is built from the same 180 and 320, plus one block on
     * the high side.
     */
    private static final int TOB_RADIUS_Z = 320;
    private static final int TOB_HEIGHT = 130;
    /**
     * The banker and clerk columns on the entrance landing; refreshTheatreOfBlood passes -6, 6, 11
     * and 318 to refreshRaidServices as literals. buildTobEntranceStaircase floors that landing at
     * y 10 between z 316 and 320, so the services stand at y 11 and their gold pads replace
     * landing blocks at y 10.
     */
    private static final int TOB_BANKER_X = -6;
    private static final int TOB_EXCHANGE_CLERK_X = 6;
    private static final int TOB_SERVICE_Y = 11;
    private static final int TOB_SERVICE_Z = 318;
    /**
     * Entity type paths in the anotherscape namespace. isLegacyTobSlayerNpc treats any NPC of
     * these types as legacy unless it carries the current-slayer flag, so adding an id here sweeps
     * that type out of the Theatre on the next refresh.
     */
    private static final Set<String> TOB_SLAYER_MASTER_IDS = Set.of(
        "turael", "mazchna", "vannaka", "chaeldar", "nieve", "duradel",
        "konar_quo_maten", "krystilia");

    /**
     * One Chambers room, given by its centre x and z, its floor height and its half sizes, so its
     * walls stand at x ± halfX and z ± halfZ. COX_CM_ROOMS is read by fixed index: 0 to 5 is the
     * top row, 6 to 10 the middle row and 11 to 16 the bottom row. connectCoxRow,
     * openCoxRoomEntrances, flattenCoxCrabRoom, replaceCoxIceWithPermanentIce and
     * buildCoxTightropeParkour all index it directly, so reordering the array moves corridors,
     * doors and puzzles.
     */
    private record CoxRoom(CoxRoomType type, int x, int floorY, int z, int halfX, int halfZ) { }

    /**
     * buildCoxRoom and decorateCoxRoom switch on these values for materials and props. A type
     * without its own case keeps the default tuff palette and gets no decoration.
     */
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
     * Each gate in a row stands at the midpoint of the corridor that connectRoomsX runs between
     * two rooms. Tekton's corridor runs from x -127 (one inside its east wall at -126) to x -109
     * (one inside the crab room's west wall at -110), so the gate lands on (-127 + -109) / 2 =
     * -118. In height it starts one above the row floor at 48, and across z it spans the corridor
     * interior from -104 to -96.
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
     * Middle row, floor 30. The Vanguard corridor runs from x 45 (one inside the scavenger room at
     * x 30, half size 16) to x 127 (one inside Vanguards at x 150, half size 24), and its midpoint
     * is 86.
     */
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_VANGUARDS =
        new ArenaPlacer.RaidGate(86, 31, -4, 86, 36, 4);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_MIDDLE_SCAVENGERS =
        new ArenaPlacer.RaidGate(4, 31, -4, 4, 36, 4);
    private static final ArenaPlacer.RaidGate COX_GATE_AFTER_VESPULA =
        new ArenaPlacer.RaidGate(-64, 31, -4, -64, 36, 4);
    /**
     * Across the stair corridor at x -150 that links the tightrope room (floor 30) with the
     * guardians room (floor 12). That corridor runs from z 19 to z 81: length 62 and rise 18 give
     * a 24-block slope starting 19 blocks in, and z 50 is step 31, halfway down the slope.
     * compactStairY gives 30 - 18 × 0.5 = 21 there, so the gate starts one block above the tread.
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
     * Spans x 146 to 154 at z 163, the same opening that openCoxRoomEntrances frames in the Olm
     * cavern's north wall with half width 4 around x 150.
     */
    private static final ArenaPlacer.RaidGate COX_GATE_OLM_ENTRANCE =
        new ArenaPlacer.RaidGate(146, 1, 163, 154, 6, 163);
    /**
     * Stands between the Olm cavern's south door at z 247 and the chest room's north wall at z
     * 256. buildCoxCompletionExit tests this gate's minimum corner for air to open the exit bars.
     */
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
    // Progression gates placed across the corridor between consecutive rooms.
    private static final ArenaPlacer.RaidGate TOB_GATE_1 =
        new ArenaPlacer.RaidGate(-5, 5, 193, 5, 10, 193);
    /**
     * Like every ToB gate, it crosses the stair corridor that connectTobRooms builds, at its
     * midpoint and one block above the tread. Supply (floor 12) to Nylocas (floor 16) runs from z
     * 103 to z 93. Length 10 and rise 4 make the whole span a slope, and step 5 gives 12 + 2 = 14,
     * so the gate starts at y 15. The same rule puts TOB_GATE_1 at z 193, where the step from
     * Maiden to Bloat is at y 4.
     */
    private static final ArenaPlacer.RaidGate TOB_GATE_2 =
        new ArenaPlacer.RaidGate(-5, 15, 98, 5, 20, 98);
    /**
     * Same x and y span as TOB_GATE_3, but at z 8 instead of z 34. Only the migration uses it, to
     * clear the old gate.
     */
    // Older position of the third gate.
    private static final ArenaPlacer.RaidGate LEGACY_TOB_GATE_3 =
        new ArenaPlacer.RaidGate(-5, 21, 8, 5, 26, 8);
    /**
     * Nylocas (floor 16) to Sotetseg (floor 24) runs from z 43 to z 25. The slope is 14 blocks and
     * starts 2 blocks in, so step 9 at z 34 is y 20 and the gate starts at y 21.
     * clearTobNylocasGate opens this gate.
     */
    private static final ArenaPlacer.RaidGate TOB_GATE_3 =
        new ArenaPlacer.RaidGate(-5, 21, 34, 5, 26, 34);
    /**
     * Second supply room (floor 28) to Xarpus (floor 32), from z -56 to z -67. Step 5 is at y 30,
     * so the gate starts at y 31.
     */
    private static final ArenaPlacer.RaidGate TOB_GATE_4 =
        new ArenaPlacer.RaidGate(-5, 31, -61, 5, 36, -61);
    /**
     * Xarpus (floor 32) to Verzik (floor 52), from z -117 to z -153. Length 36 and rise 20 give a
     * 26-block slope starting 5 blocks in. Step 18 at z -135 is y 42, so the gate starts at y 43.
     */
    private static final ArenaPlacer.RaidGate TOB_GATE_5 =
        new ArenaPlacer.RaidGate(-5, 43, -135, 5, 48, -135);
    /**
     * The seal in front of the loot room, 27 wide at z -274 on the Verzik level.
     * refreshTheatreOfBlood reads its block at (0, 53, -274) to infer completion when no marker
     * has been written yet, and openTobLootRoomEntrance fills it with air.
     */
    private static final ArenaPlacer.RaidGate TOB_LOOT_ROOM_ENTRANCE =
        new ArenaPlacer.RaidGate(-13, 53, -274, 13, 56, -274);
    /**
     * This is a one-block gate at (0, 51, -301). It is used only as the final gate of the ToB
     * completion exit.
     */
    // Single-block gate used as a completion marker.
    private static final ArenaPlacer.RaidGate TOB_COMPLETION_MARKER =
        new ArenaPlacer.RaidGate(0, 51, -301, 0, 51, -301);
    /**
     * Seals the top of the stair from the Ba-Ba floor. openStairZ runs that stair at x 22 with
     * half width 6, so its interior is x 17 to 27. At z 18 the stair is still flat at y 80, which
     * puts the gate at y 81 to 85.
     */
    private static final ArenaPlacer.RaidGate TOA_GATE_1 =
        new ArenaPlacer.RaidGate(17, 81, 18, 27, 85, 18);
    /**
     * Same pattern one floor down: the stair at x -28 has interior x -33 to -23 and is flat at y
     * 60 near z -22.
     */
    private static final ArenaPlacer.RaidGate TOA_GATE_2 =
        new ArenaPlacer.RaidGate(-33, 61, -22, -23, 65, -22);
    /**
     * Stair at x 34, interior x 29 to 39, flat at y 40 near its start at z 28.
     */
    private static final ArenaPlacer.RaidGate TOA_GATE_3 =
        new ArenaPlacer.RaidGate(29, 41, 26, 39, 45, 26);
    /**
     * The widest stair, at x -42 with half width 7, so the interior is x -48 to -36. It is flat at
     * y 20 near z -34.
     */
    private static final ArenaPlacer.RaidGate TOA_GATE_4 =
        new ArenaPlacer.RaidGate(-48, 21, -32, -36, 25, -32);
    /**
     * The last gate, at ground level between the Wardens room wall at z -58 and the treasure vault
     * door at z -70. buildToaCompletionExit treats its minimum corner (-5, 1, -62) turning into
     * air as the signal to open the exit.
     */
    private static final ArenaPlacer.RaidGate TOA_GATE_5 =
        new ArenaPlacer.RaidGate(-5, 1, -62, 5, 6, -62);

    /**
     * Tier floor heights, 20 apart. Index i lines up with FRESH_TOA_TIER_RADII[i] and with
     * ToaFloor.values()[i] (WARDENS at 0 up to BABA at 80), and freshToaFloorIndex relies on that
     * alignment.
     */
    private static final int[] FRESH_TOA_FLOOR_YS = {0, 20, 40, 60, 80};
    /**
     * buildTombsOfAmascut writes this marker only after everything else has succeeded.
     * refreshTombsOfAmascut rebuilds the whole structure when the block is missing, and
     * clearCurrentToaSchematic erases the whole y -1 row it lives in.
     */
    private static final BlockPos FRESH_TOA_MARKER = new BlockPos(9, -1, 0);
    /**
     * Any block other than this one at the marker spot counts as stale, including air.
     */
    private static final Block FRESH_TOA_MARKER_BLOCK = Blocks.LIGHT_GRAY_GLAZED_TERRACOTTA;

    // Radius of each terrace tier, matching FRESH_TOA_FLOOR_YS by index.
    private static final int[] FRESH_TOA_TIER_RADII = {140, 127, 105, 83, 60};
    /**
     * One terrace plot. floorY must be a value in FRESH_TOA_FLOOR_YS, x and z give the centre, the
     * half sizes give its footprint, and detail gives the wall, canopy or crop block.
     */
    private record ToaTerracePlot(ToaPlotKind kind, int floorY, int x, int z, int halfX, int halfZ, Block detail) { }

    /**
     * buildFreshToaTerracePlots selects on this kind; validateFreshToaPlots checks plots of every
     * kind.
     */
    private enum ToaPlotKind { BUILDING, CROP, STALL }

    /**
     * validateFreshToaPlots checks every entry before anything is built and throws at the first
     * bad one. A plot has to stay two blocks inside its tier wall, stay four blocks clear of that
     * floor's boss room, and leave four clear blocks to any other plot on the same floor. Example:
     * the ground stall at x 84 (79 to 89) and the building at x 112 (103 to 121) overlap in z but
     * are 14 blocks apart in x, so they pass.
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

    private OsrsRaidSchematicBuilder() {}

    /**
     * One Theatre room, with the same fields as CoxRoom: centre, floor height and half sizes.
     * TOB_ROOMS keeps these in raid order.
     */
    private record TobRoom(TobRoomType type, int x, int floorY, int z, int halfX, int halfZ) {}

    /**
     * A schematic house. The template is pasted at x, baseY, z with the given rotation and loot
     * table. The resident offsets are in the template's unrotated frame and are turned with
     * rotateTownOffset, residentY is added to baseY, and masterHome makes the primary resident a
     * hunter rumour master.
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

    /**
     * A civic schematic with no residents. Landmarks are pasted before houses and must all place,
     * or buildToaSchematicHouseDistricts throws.
     */
    private record ToaTownLandmark(String templateName, int x, int baseY, int z, Rotation rotation, ResourceKey<LootTable> lootTable) {}

    /**
     * Room roles. buildTobRoom and decorateTobRoom switch on them, and SUPPLY appears twice in
     * TOB_ROOMS.
     */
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
     * Every entry must paste through pasteChecked, or buildToaSchematicHouseDistricts throws and
     * the fresh marker is never written. baseY must be a tier floor, because
     * connectToaTownSiteToPromenade throws on any other height. Mirrored pairs usually differ only
     * in the sign of x and a 180-degree turn.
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
     * Ground-level landmarks near the four corners of the lowest tier. Each one is linked to the x
     * ±82 and z ±68 roads by connectToaTownSiteToPromenade.
     */
    private static final ToaTownLandmark[] TOA_TOWN_LANDMARKS = new ToaTownLandmark[] {
            new ToaTownLandmark("park_1", -105, 0, 105, Rotation.NONE, COMMON_LOOT),
            new ToaTownLandmark("town_square", 105, 0, 105, Rotation.CLOCKWISE_180, COMMON_LOOT),
            new ToaTownLandmark("portal_monument_1", -105, 0, -105, Rotation.NONE, UNCOMMON_LOOT),
            new ToaTownLandmark("town_square", 105, 0, -105, Rotation.NONE, COMMON_LOOT)
    };

    /**
     * Raid order, entry first. z falls from 230 to -210 and floors rise from 0 to 52. Each
     * neighbouring pair is linked by connectTobRooms and decorated by
     * decorateTobCorridorGalleries, so inserting a room changes every later corridor and gate
     * position.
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
     * Builds the whole Chambers layout in an order where later steps cut through earlier ones.
     * Rooms come first, then the corridors and stairs that carve into their walls, then the Olm
     * approach, then the domes and the openings carved back through their shells, then the
     * parkour, framed doors, gates and exit. Gates go in after every opening so nothing clears
     * them. The exit goes last because its command block tests the final gate's corner.
     */
    public static void buildChambersOfXericCm(ArenaPlacer p) {
        for (CoxRoom room : COX_CM_ROOMS) {
            buildCoxRoom(p, room);
        }

        // Top row: corridors between rooms 0 and 1 through 4 and 5, all at floor 48 along z -100.
        connectCoxRow(p, 0, 5);
        // Middle row, rooms 6 to 10 at floor 30. connectRoomsX sorts each pair by x, so listing
        // the row east to west still gives one corridor between each pair of neighbours.
        connectCoxRow(p, 6, 10);
        connectCoxRow(p, 11, 16);
        // Links the east end of the top row (room 5, floor 48, z -100) with the east end of the
        // middle row (room 6, floor 30, z 0). The stair runs at x 150 from z -87 to z -19, each
        // end one block inside a room's facing wall.
        connectRoomsWithStairs(p, COX_CM_ROOMS[5], COX_CM_ROOMS[6], 5, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        // The same link at the west end: tightrope room 10 (floor 30) down to guardians room 11
        // (floor 12), from z 19 to z 81 at x -150. COX_GATE_AFTER_TIGHTROPE crosses its middle.
        connectRoomsWithStairs(p, COX_CM_ROOMS[10], COX_CM_ROOMS[11], 5, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        buildCoxFillerGalleries(p);

        buildXericEntrance(p);
        // Clears an 11-wide lane (x 95 to 105) from z 163 to 255, including the floor layer at y
        // 0, and a band from x 95 to 155 around the Olm entrance at z 163. This makes room for the
        // cavern and the chest room approach built next.
        p.fill(95, 0, 163, 105, 8, 255, state(Blocks.AIR));
        p.fill(95, 0, 158, 155, 8, 168, state(Blocks.AIR));
        buildOlmCavern(p);
        // Stair corridor from the bottom-row resource room (floor 12, south wall at z 114) down to
        // ground level at the Olm entrance at z 163. Length 49 and rise 12 give an 18-block slope
        // starting 15 blocks in.
        stairCorridorZ(p, 150, 114, 12, 163, 0, 5, 8, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        buildAncientChestRoom(p);
        // Polished tuff floor from x 106 to 118 between z 248 and 255, the gap between the
        // cavern's south wall and the chest room, under the door at x 112.
        p.fill(106, 0, 248, 118, 0, 255, state(Blocks.POLISHED_TUFF));
        // Opens the cavern's south wall at z 247 from x 107 to 117, in line with
        // COX_GATE_AFTER_OLM at z 253 and the chest room door at z 256.
        openRoomEntranceZ(p, 112, 0, 247, 5, state(Blocks.COPPER_BLOCK));
        // Corridor from inside the chest room, whose south wall is at z 284, out to z 302 toward
        // the completion exit, whose bars stand at z 290.
        corridorZ(p, 100, 280, 302, 0, 6, 8, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        openRoomEntranceZ(p, 100, 0, 284, 6, state(Blocks.COPPER_BLOCK));
        // Domes are raised before their entrances are carved. A shell placed after the carving
        // would seal the archways again.
        buildCoxGlassDomes(p);
        carveCoxDomeEntrances(p);
        // Runs after the domes so the stair's cleared headroom is not covered by the entrance dome
        // shell.
        buildCoxMainEntranceStaircase(p);
        // Replaces room 10's floor, so it must follow the room and its decoration.
        buildCoxTightropeParkour(p);
        // Framed doors come after every corridor, so later corridor walls cannot cover them.
        openCoxRoomEntrances(p);
        buildCoxProgressionGates(p);
        // Last, because its command block tests COX_GATE_AFTER_OLM, and its cage and bars must not
        // be cut by any earlier step.
        buildCoxCompletionExit(p);
    }

    /**
     * One end chest: its position, the direction it faces and its loot tier. placeRaidEndChests
     * places each one with a tier marker underneath.
     */
    private record ChestSpot(int x, int y, int z, Direction facing, ResourceKey<LootTable> loot) {}

    /**
     * Floors are 20 blocks apart and shrink going up. Their floorY values match the baseY values
     * of the exterior gallery tiers.
     */
    // Center-column floor definition for Toa terraces.
    /** Boss room footprint per Tombs floor, in the same order as FRESH_TOA_FLOOR_YS. */
    private enum ToaFloor {
        /**
         * Each constant gives floorY, halfX and halfZ for the boss room on that tier. values()
         * order must match FRESH_TOA_FLOOR_YS, because callers turn a tier index into a room with
         * ToaFloor.values()[index].
         */
        WARDENS(0, 72, 58),
        ZEBAK(20, 56, 38),
        KEPHRI(40, 48, 34),
        AKKHA(60, 40, 30),
        BABA(80, 32, 26);

        private final int floorY;
        private final int halfX;
        private final int halfZ;

        ToaFloor(int floorY, int halfX, int halfZ) {
            this.floorY = floorY;
            this.halfX = halfX;
            this.halfZ = halfZ;
        }
    }

    /**
     * Brings an existing Theatre up to date in place. Each one-time step is guarded by a marker
     * block read from the level: the Maiden roof peak for rooms, a curtain-wall glowstone for
     * connectivity, and blocks under the origin at x 0, 1, 2 and 3 for slayer NPCs, ambient NPCs,
     * the undercity and the floor migration. Steps without a marker (galleries, relighting,
     * services, exit) run on every call and must stay repeatable.
     */
    public static void refreshTheatreOfBlood(ServerLevel level, BlockPos origin) {
        ArenaPlacer p = new ArenaPlacer(level, origin, true, "theatre_of_blood", 180, 320, 130);
        // (0, 20, 230) is the top of the Maiden room's vault. vaultedRoom puts the roof at floor 0
        // + wall 13 + rise 7 = 20 above x 0. At z 230, 28 blocks from the room's low z edge (not a
        // multiple of 12), it uses roofA, red stained glass. If that block is present the rooms
        // are left alone, keeping any changes made inside them.
        BlockPos tobArchitectureMarker = p.pos(0, 20, 230);
        if (!level.getBlockState(tobArchitectureMarker).is(Blocks.RED_STAINED_GLASS)) {
            for (TobRoom room : TOB_ROOMS) buildTobRoom(p, room);
        }
        // buildTobCurtainWallGallery sets glowstone every 25 blocks from z -250 along the west
        // gallery floor, and (-162, 10, 0) is one of those lights. Its presence means
        // finalizeTobConnectivity has already run.
        BlockPos finalConnectivityMarker = p.pos(-162, 10, 0);
        if (!level.getBlockState(finalConnectivityMarker).is(Blocks.GLOWSTONE)) {
            // Read before finalizeTobConnectivity and the migration change anything nearby. Red
            // nether bricks and gold are the panel and frame of a closed ToB gate, so either one
            // means the old third gate was still shut.
            BlockState legacyGate3Center = level.getBlockState(p.pos(0, 25, 8));
            boolean legacyGate3Locked = legacyGate3Center.is(Blocks.RED_NETHER_BRICKS)
                    || legacyGate3Center.is(Blocks.GOLD_BLOCK);
            finalizeTobConnectivity(p);
            // Clears the old gate at z 8 and closes TOB_GATE_3 at z 34 only if the old one was
            // shut. That way a raid neither loses nor skips the Nylocas lock.
            migrateLegacyTobNylocasGate(p, legacyGate3Locked);
        }
        // Runs on every refresh. Its shelves and props sit at fixed spots, so repeating it places
        // the same blocks again.
        decorateTobCorridorGalleries(p);
        // Search box around the origin: x ±180, y -32 to +131 and z ±320, each with one extra
        // block on the high side. The y range reaches the undercroft at y -22.
        // shouldRemoveLegacyTobSlayerNpc uses the same ranges.
        AABB theatreBounds = new AABB(origin.getX() - 180, origin.getY() - 32, origin.getZ() - 320,
                origin.getX() + 181, origin.getY() + 131, origin.getZ() + 321);
        // The middle of the loot room entrance seal, (0, 53, -274). It is read only while neither
        // completion marker block is present.
        BlockPos lootRoomMarker = p.pos(0, TOB_LOOT_ROOM_ENTRANCE.minY(), TOB_LOOT_ROOM_ENTRANCE.minZ());
        BlockPos completionMarker = p.pos(TOB_COMPLETION_MARKER.minX(), TOB_COMPLETION_MARKER.minY(),
                TOB_COMPLETION_MARKER.minZ());
        BlockState completionState = level.getBlockState(completionMarker);
        // Emerald means completion was recorded and redstone means an incomplete state was
        // recorded. With neither, the state is inferred once from whether the loot entrance is
        // already air, and then written down, so later refreshes trust the marker rather than the
        // entrance.
        boolean raidComplete = completionState.is(Blocks.EMERALD_BLOCK);
        if (!completionState.is(Blocks.REDSTONE_BLOCK) && !raidComplete) {
            raidComplete = level.getBlockState(lootRoomMarker).isAir();
            setTobCompletionMarker(p, raidComplete);
        }
        // Filling an open entrance with air changes nothing, so this can run on every refresh of a
        // finished raid and restores the opening if a rebuild step filled it.
        if (raidComplete) openTobLootRoomEntrance(p);
        // Discards slayer NPCs from earlier layouts inside the box. NPCs flagged by
        // markCurrentTobSlayer survive because isLegacyTobSlayerNpc checks that flag first.
        level.getEntitiesOfClass(OsrsNpcEntity.class, theatreBounds,
                OsrsRaidSchematicBuilder::isLegacyTobSlayerNpc).forEach(Entity::discard);
        BlockPos tobSlayerMarker = p.pos(0, -1, 0);
        // populateTobSlayerNpcs writes this marker after spawning, so each origin gets its slayer
        // set once.
        if (!level.getBlockState(tobSlayerMarker).is(Blocks.CHISELED_POLISHED_BLACKSTONE)) populateTobSlayerNpcs(p);
        BlockPos tobAmbientMarker = p.pos(1, -1, 0);
        if (!level.getBlockState(tobAmbientMarker).is(Blocks.LODESTONE)) populateTobAmbientNpcs(p);
        BlockPos tobUndercityMarker = p.pos(2, -1, 0);
        // Districts and their encounters share one marker, which populateTobUnderbossEncounters
        // writes last. Building the rooms without the spawns would leave them empty.
        if (!level.getBlockState(tobUndercityMarker).is(Blocks.AMETHYST_BLOCK)) {
            buildTobUnderbossDistricts(p);
            populateTobUnderbossEncounters(p);
        }
        // Runs every time. The emitter helpers only replace listed structural blocks and recheck
        // light, so repeating them is stable.
        relightTobRaidRooms(p);
        // Banker at x -6 and clerk at x 6 on the entrance landing. Live services already in the
        // box are reused and re-anchored rather than spawned again.
        refreshRaidServices(p, -6, 6, 11, 318, Direction.NORTH, theatreBounds);
        // Rebuilt on every refresh, so the command text always carries this origin's world
        // coordinates.
        buildTobCompletionExit(p);
    }

    /**
     * Removes the old third gate at z 8 and lays a two-row band along y 24 and 25, one block wider
     * than the seal on each side. openTooth uses integer division, so runs of four x values
     * alternate. For x -6 to -3, (x + 38) / 4 = 8, plus 8 is 16, which is even, so blackstone; for
     * x -2 to 1 the value is 17, so red nether bricks.
     */
    private static void migrateLegacyTobNylocasGate(ArenaPlacer p, boolean keepLocked) {
        ArenaPlacer.RaidGate legacySeal = LEGACY_TOB_GATE_3.fullSeal();
        // The air fill reaches one block past the seal on each x side and one above its top, so
        // the old frame posts and lintel go too.
        p.fill(legacySeal.minX() - 1, legacySeal.minY(), legacySeal.minZ(),
                legacySeal.maxX() + 1, legacySeal.maxY() + 1, legacySeal.maxZ(), state(Blocks.AIR));
        for (int x = legacySeal.minX() - 1; x <= legacySeal.maxX() + 1; x++) {
            p.set(x, 24, 8, state(Blocks.POLISHED_BLACKSTONE));
            boolean openTooth = Math.floorMod((x + 38) / 4 + 8, 2) == 0;
            p.set(x, 25, 8, openTooth ? state(Blocks.BLACKSTONE) : state(Blocks.RED_NETHER_BRICKS));
        }
        if (keepLocked) placeRaidGate(p, TOB_GATE_3, state(Blocks.RED_NETHER_BRICKS), state(Blocks.GOLD_BLOCK));
    }

    /**
     * Package-private so other arena code can open the Nylocas gate using only the level and
     * origin. It builds its own placer and fills TOB_GATE_3's full seal with air.
     */
    static void clearTobNylocasGate(ServerLevel level, BlockPos origin) {
        ArenaPlacer p = new ArenaPlacer(level, origin, true);
        ArenaPlacer.RaidGate seal = TOB_GATE_3.fullSeal();
        p.fill(seal.minX(), seal.minY(), seal.minZ(), seal.maxX(), seal.maxY(), seal.maxZ(), state(Blocks.AIR));
    }

    /**
     * Called when a raid NPC dies. If any other live Theatre raid NPC remains in the box, nothing
     * happens; otherwise the completion marker turns emerald and the loot room entrance opens. The
     * dying NPC is skipped by identity, so the result does not depend on whether its death state
     * is already set.
     */
    static void completeTobRaidIfAllEncountersDefeated(ServerLevel level, BlockPos origin, AABB theatreBounds,
            OsrsNpcEntity dyingNpc) {
        if (hasLivingTobRaidEncounter(level, theatreBounds, dyingNpc)) return;
        ArenaPlacer p = new ArenaPlacer(level, origin, true);
        setTobCompletionMarker(p, true);
        openTobLootRoomEntrance(p);
    }

    /**
     * The single block at (0, 51, -301). The ToB exit's command block tests this block for
     * emerald_block before opening the exit bars.
     */
    private static void setTobCompletionMarker(ArenaPlacer p, boolean complete) {
        p.set(TOB_COMPLETION_MARKER.minX(), TOB_COMPLETION_MARKER.minY(), TOB_COMPLETION_MARKER.minZ(),
                complete ? state(Blocks.EMERALD_BLOCK) : state(Blocks.REDSTONE_BLOCK));
    }

    private static void openTobLootRoomEntrance(ArenaPlacer p) {
        ArenaPlacer.RaidGate opening = TOB_LOOT_ROOM_ENTRANCE.fullSeal();
        p.fill(opening.minX(), opening.minY(), opening.minZ(), opening.maxX(), opening.maxY(), opening.maxZ(),
                state(Blocks.AIR));
    }

    /**
     * Only NPCs whose persistent data names the raid as theatre_of_blood count. Slayer, ambient
     * and hunter NPCs in the same box never hold the raid open.
     */
    private static boolean hasLivingTobRaidEncounter(ServerLevel level, AABB theatreBounds, OsrsNpcEntity ignoredNpc) {
        for (OsrsNpcEntity candidate : level.getEntitiesOfClass(OsrsNpcEntity.class, theatreBounds)) {
            if (candidate != ignoredNpc && !candidate.isRemoved() && !candidate.isDeadOrDying()
                    && "theatre_of_blood".equals(candidate.getPersistentData().getString("anotherscapeRaidId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters. The current-layout flag wins over everything. Otherwise an explicit respawn
     * flag marks the NPC as legacy, and failing that, any NPC whose entity type is a named slayer
     * master in this mod's namespace is legacy.
     */
    private static boolean isLegacyTobSlayerNpc(OsrsNpcEntity npc) {
        if (npc.getPersistentData().getBoolean("anotherscapeTobSlayerCurrent")) return false;
        if (npc.getPersistentData().getBoolean("anotherscapeSlayerRespawn")) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        return id != null && id.getNamespace().equals("anotherscape")
                && TOB_SLAYER_MASTER_IDS.contains(id.getPath());
    }

    /**
     * Lets an NPC ask whether it should remove itself. Only legacy slayer NPCs inside the latest
     * Theatre placement on the same level qualify. The bounds repeat refreshTheatreOfBlood's box
     * around that placement's origin, and with no recorded placement the answer is false.
     */
    public static boolean shouldRemoveLegacyTobSlayerNpc(OsrsNpcEntity npc) {
        if (!isLegacyTobSlayerNpc(npc) || !(npc.level() instanceof ServerLevel level)) return false;
        return RaidProtection.latestPlacement(level.getServer(), "theatre_of_blood")
                .filter(placement -> placement.level() == level)
                .map(placement -> {
                    BlockPos origin = placement.origin();
                    return npc.getX() >= origin.getX() - 180 && npc.getX() <= origin.getX() + 181.0
                            && npc.getY() >= origin.getY() - 32 && npc.getY() <= origin.getY() + 131.0
                            && npc.getZ() >= origin.getZ() - 320 && npc.getZ() <= origin.getZ() + 321.0;
                })
                .orElse(false);
    }

    /**
     * Builds the Tombs from the terrace tiers outward. An old structure is wiped first unless the
     * fresh marker is already there or the origin block is air, which skips the clear on empty
     * ground. Every house schematic must fit or the build throws. The fresh marker is written
     * last, so an aborted build leaves no marker and the next refresh tries again.
     */
    public static void buildTombsOfAmascut(ArenaPlacer p) {
        BlockPos freshMarker = p.pos(FRESH_TOA_MARKER.getX(), FRESH_TOA_MARKER.getY(), FRESH_TOA_MARKER.getZ());
        if (!p.stateAt(freshMarker).is(FRESH_TOA_MARKER_BLOCK) && !p.stateAt(0, 0, 0).isAir()) {
            clearCurrentToaSchematic(p);
        }
        validateFreshToaPlots();
        // Tier i uses floor FRESH_TOA_FLOOR_YS[i] and radius FRESH_TOA_TIER_RADII[i]. Each tier's
        // ceiling at floor + 20 is at the same height as the next tier's floor.
        for (int i = 0; i < FRESH_TOA_FLOOR_YS.length; i++) {
            buildFreshToaTier(p, FRESH_TOA_TIER_RADII[i], FRESH_TOA_FLOOR_YS[i]);
        }
        buildFreshToaTerraceInfrastructure(p);
        buildFreshToaTerracePlots(p);
        buildToaTownPaths(p);
        // Houses are pasted before the boss rooms, so buildToaRoom's air fill and walls win
        // wherever a paste reaches into a room footprint.
        buildToaSchematicHouseDistricts(p);
        // The Wardens room on the ground tier, then the sunken damaged-Warden arena beneath it,
        // from y -20 to y -1.
        buildToaRoom(p, ToaFloor.WARDENS);
        buildToaDamagedWardenArena(p);
        buildToaRoom(p, ToaFloor.ZEBAK);
        buildToaRoom(p, ToaFloor.KEPHRI);
        buildToaRoom(p, ToaFloor.AKKHA);
        buildToaRoom(p, ToaFloor.BABA);
        buildToaTreasureVault(p);
        // Runs after buildToaRoom(BABA): it clears the top room's inside up to y 99 and roofs it
        // at y 100, the floor height the crown aquarium uses next.
        buildToaBabaArena(p);
        buildFreshToaCrownAquarium(p);
        buildToaEntrance(p);
        // Stairs first and room doors after, so the framed doorways cut back through any stair
        // walls.
        rebuildToaRaidStairs(p);
        openToaRoomEntrances(p);
        buildToaExteriorAquariumStaircase(p);
        // Replanted last, after every structure that could have covered farmland.
        plantAllToaFarmlandWithWheat(p);

        // Gates go in after all carving and stairs so nothing clears them.
        placeToaProgressionGate(p, TOA_GATE_1);
        placeToaProgressionGate(p, TOA_GATE_2);
        placeToaProgressionGate(p, TOA_GATE_3);
        placeToaProgressionGate(p, TOA_GATE_4);
        // The final gate uses placeRaidGate, with its full seal, in the same red sandstone and
        // gold as the others.
        placeRaidGate(p, TOA_GATE_5, state(Blocks.RED_SANDSTONE), state(Blocks.GOLD_BLOCK));

        // Ground corridor at x 0 from z -92 to -118, leading south from the treasure vault past
        // the exit bars at z -104 toward the reset cage centred at z -120.
        corridorZ(p, 0, -92, -118, 0, 6, 9, state(Blocks.SMOOTH_SANDSTONE),
                state(Blocks.CUT_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaCompletionExit(p);

        // Marker blocks below the origin record which build steps have run.
        p.set(3, -1, 0, state(Blocks.MOSSY_COBBLESTONE));
        // Markers sit at x 3, 5, 7 and 9 on y -1. They are written after
        // buildToaDamagedWardenArena, whose y -1 ceiling spans x -6 to 6 and would otherwise cover
        // the spots at x 3 and 5. The fresh marker at x 9 goes last.
        p.set(5, -1, 0, state(Blocks.CHISELED_QUARTZ_BLOCK));
        p.set(7, -1, 0, state(Blocks.NETHERITE_BLOCK));
        p.set(FRESH_TOA_MARKER.getX(), FRESH_TOA_MARKER.getY(), FRESH_TOA_MARKER.getZ(), state(FRESH_TOA_MARKER_BLOCK));
    }

    /**
     * Spawns everything that lives in the Tombs, then fixes up the blocks that saved player edits
     * may have changed. Bosses run from Ba-Ba at the top down to the Warden at ground level, each
     * tied to the gate on its floor; the second-to-last argument counts 0 to 4 along that order.
     * Town NPCs, aquarium animals, slayer triads and end chests follow. Then the saved delta is
     * applied and the gates, exit and marker are restored over it.
     */
    public static void populateTombsOfAmascut(ArenaPlacer p) {
        // Banker at x -12 and clerk at x -9 on the entrance plaza, which is floored at y 0 from z
        // 150 to 164.
        spawnRaidServices(p, -12, 1, 158, Direction.NORTH);
        // Ba-Ba stands at y 73, one above the sunken arena floor at 72. The other bosses stand one
        // above their floor.
        p.spawnSingleRaidBossAt(OsrsGeneratedContent.BABA::get,
                0, 73, 0, 7, 0, TOA_GATE_1);
        p.spawnSingleRaidBossAt(OsrsGeneratedContent.AKKHA::get,
                0, 61, 0, 2, 1, TOA_GATE_2);
        p.spawnSingleRaidBossAt(OsrsGeneratedContent.KEPHRI::get,
                0, 41, 0, 2, 2, TOA_GATE_3);
        p.spawnSingleRaidBossAt(OsrsGeneratedContent.ZEBAK::get,
                0, 21, 0, 2, 3, TOA_GATE_4);
        p.spawnSingleRaidBossAt(OsrsGeneratedContent.TUMEKENS_WARDEN::get,
                0, 1, 0, 5, 4, TOA_GATE_5);
        populateToaRoofAquarium(p);
        populateToaHouseResidents(p);
        populateToaStreetCitizens(p);
        // Triads at x ±132 and z ±30 on the ground tier, outside the x ±82 roads. Unlike the ToB
        // triads, they are not flagged as current slayers.
        spawnSlayerTriad(p, OsrsGeneratedContent.ABYSSAL_DEMON::get, -132, 1, -30);
        spawnSlayerTriad(p, OsrsGeneratedContent.NECHRYAEL::get, 132, 1, -30);
        spawnSlayerTriad(p, OsrsGeneratedContent.DARK_BEAST::get, -132, 1, 30);
        spawnSlayerTriad(p, OsrsGeneratedContent.GARGOYLE::get, 132, 1, 30);
        // End chests in the treasure vault (z -94 to -70): four on z -82 facing north and two on z
        // -88 facing south, each with a tier marker underneath from chestMarker.
        placeRaidEndChests(p,
                new ChestSpot(-9, 1, -82, Direction.NORTH, RARE_LOOT),
                new ChestSpot(-3, 1, -82, Direction.NORTH, EPIC_LOOT),
                new ChestSpot(3, 1, -82, Direction.NORTH, LEGENDARY_LOOT),
                new ChestSpot(9, 1, -82, Direction.NORTH, EPIC_LOOT),
                new ChestSpot(-3, 1, -88, Direction.SOUTH, RARE_LOOT),
                new ChestSpot(3, 1, -88, Direction.SOUTH, EPIC_LOOT));
        // The return value is how many blocks the saved delta placed. Only a positive count forces
        // the gates, exit and marker to be restored.
        int appliedBlocks = SavedToaSchematicDelta.apply(p);
        if (appliedBlocks > 0) {
            // The saved blocks may cover the gates, exit and marker, so place them again.
            placeToaProgressionGate(p, TOA_GATE_1);
            placeToaProgressionGate(p, TOA_GATE_2);
            placeToaProgressionGate(p, TOA_GATE_3);
            placeToaProgressionGate(p, TOA_GATE_4);
            placeRaidGate(p, TOA_GATE_5, state(Blocks.RED_SANDSTONE), state(Blocks.GOLD_BLOCK));
            buildToaCompletionExit(p);
            p.set(FRESH_TOA_MARKER.getX(), FRESH_TOA_MARKER.getY(),
                    FRESH_TOA_MARKER.getZ(), state(FRESH_TOA_MARKER_BLOCK));
        }
        // Cleared after the delta, so saved blocks cannot block the line in the sunken arena.
        clearToaDamagedWardenAttackLine(p);
        plantAllToaFarmlandWithWheat(p);
        // When the placer keeps saved raid blocks, only buildToaMaximumLighting runs, and it
        // replaces nothing but plain full blocks. Otherwise the full bright set also replays room,
        // street and wall lights at fixed spots.
        if (p.preservesSavedRaidBlocks()) {
            buildToaMaximumLighting(p);
        } else {
            applyBrightToaLighting(p);
        }
    }

    /**
     * Refreshes the Tombs of Amascut. When the fresh-schematic marker is missing, old NPCs
     * and service entities are removed and the structure is rebuilt and repopulated.
     */
    public static void refreshTombsOfAmascut(ServerLevel level, BlockPos origin) {
        // Same raid id and extents as refreshTombsOfAmascutLighting. The marker at (9, -1, 0)
        // decides whether a full rebuild happens.
        ArenaPlacer p = new ArenaPlacer(level, origin, true, "tombs_of_amascut", 150, 170, 125);
        BlockPos marker = p.pos(FRESH_TOA_MARKER.getX(), FRESH_TOA_MARKER.getY(), FRESH_TOA_MARKER.getZ());
        boolean currentSchematicStamped = level.getBlockState(marker).is(FRESH_TOA_MARKER_BLOCK);
        boolean rebuiltStructure = false;
        if (!currentSchematicStamped) {
            AnotherScape.LOGGER.info(
                    "Rebuilding Tombs of Amascut at {} in {} from the player-saved "
                            + "schematic while preserving raid progression; old marker was {}",
                    origin, level.dimension().location(),
                    BuiltInRegistries.BLOCK.getKey(level.getBlockState(marker).getBlock()));
            // The old-entity box (x ±180, y -32 to +145, z ±190) is larger than the placer
            // extents, so NPCs from wider earlier layouts are caught too. Player pets are kept.
            AABB oldBounds = new AABB(origin.getX() - 180, origin.getY() - 32, origin.getZ() - 190,
                    origin.getX() + 181, origin.getY() + 145, origin.getZ() + 191);
            level.getEntitiesOfClass(OsrsNpcEntity.class, oldBounds,
                    npc -> !npc.isPlayerPet()).forEach(Entity::discard);
            // Services are discarded before populate spawns new ones, so refreshRaidServices below
            // finds only the fresh pair.
            level.getEntities(ModEntities.BANKER.get(), oldBounds, entity -> true).forEach(Entity::discard);
            level.getEntities(ModEntities.EXCHANGE_CLERK.get(), oldBounds, entity -> true).forEach(
                    Entity::discard);
            buildTombsOfAmascut(p);
            populateTombsOfAmascut(p);
            rebuiltStructure = true;
            AnotherScape.LOGGER.info(
                    "Finished rebuilding Tombs of Amascut at {} with {} houses and {} civic landmarks",
                    origin, TOA_TOWN_HOUSES.length, TOA_TOWN_LANDMARKS.length);
        }
        // Runs every time. After a rebuild it re-anchors the pair that populate spawned; otherwise
        // it spawns any missing service and freezes duplicates.
        refreshRaidServices(p, -12, 1, 158, Direction.NORTH, new AABB(
                origin.getX() - 180, origin.getY() - 32, origin.getZ() - 180,
                origin.getX() + 181, origin.getY() + 145, origin.getZ() + 181));
        buildToaCompletionExit(p);
        clearToaDamagedWardenAttackLine(p);
        // During a rebuild, populateTombsOfAmascut has already applied lighting, so the bright set
        // runs here only for an unchanged structure.
        if (!rebuiltStructure) applyBrightToaLighting(p);
    }

    /**
     * Lighting only: adds sea lanterns in plain full blocks across all tiers, without rebuilding
     * or respawning anything.
     */
    public static void refreshTombsOfAmascutLighting(ServerLevel level, BlockPos origin) {
        ArenaPlacer p = new ArenaPlacer(level, origin, true, "tombs_of_amascut", 150, 170, 125);
        buildToaMaximumLighting(p);
    }

    /**
     * Wipes the volume the Tombs occupy: the tiered box up to y 124, the entrance strip at z 161
     * to 170, and the whole y -1 row within 10 of the origin. Clearing that row resets every ToA
     * marker, so no stage counts as done.
     */
    private static void clearCurrentToaSchematic(ArenaPlacer p) {
        p.clearVolume(-160, 0, -160, 160, 124, 160);
        p.clearVolume(-30, 0, 161, 30, 100, 170);
        p.fill(-10, -1, -10, 10, -1, 10, state(Blocks.AIR));
    }

    /**
     * Throws if a plot is on an unknown floor, leaves its tier, touches that floor's boss room or
     * crowds another plot on the same floor. Example: the ground building at x -112 with halfX 9
     * reaches |x| + halfX = 121, within 140 - 2 = 138. Its z span of -95 to -81 ends before the
     * Wardens room padded to -62, so it passes.
     */
    private static void validateFreshToaPlots() {
        for (int i = 0; i < FRESH_TOA_PLOTS.length; i++) {
            ToaTerracePlot plot = FRESH_TOA_PLOTS[i];
            int floorIndex = freshToaFloorIndex(plot.floorY());
            if (floorIndex < 0) throw new IllegalStateException("Unknown fresh ToA plot floor: " + plot.floorY());
            int radius = FRESH_TOA_TIER_RADII[floorIndex];
            // Staying two blocks inside the radius keeps plots off the chiseled border ring and
            // the shell wall that stands on the radius.
            if (Math.abs(plot.x()) + plot.halfX() > radius - 2
                    || Math.abs(plot.z()) + plot.halfZ() > radius - 2) {
                throw new IllegalStateException("Fresh ToA plot leaves its tier: " + plot);
            }
            ToaFloor room = ToaFloor.values()[floorIndex];
            // The boss room footprint is grown by four blocks on each side, with gap 0.
            if (rectanglesOverlap(plot.x(), plot.z(), plot.halfX(), plot.halfZ(), 0, 0,
                    room.halfX + 4, room.halfZ + 4, 0)) {
                throw new IllegalStateException("Fresh ToA plot overlaps a boss room: " + plot);
            }
            // Each pair is checked once, earlier against later. With gap 2 added to both
            // rectangles, one rectangle's min edge minus the other's max edge must be at least 5,
            // which leaves four clear blocks between plots.
            for (int previous = 0; previous < i; previous++) {
                ToaTerracePlot earlier = FRESH_TOA_PLOTS[previous];
                if (earlier.floorY() == plot.floorY() && rectanglesOverlap(plot.x(), plot.z(),
                        plot.halfX(), plot.halfZ(), earlier.x(), earlier.z(), earlier.halfX(),
                        earlier.halfZ(), 2)) {
                    throw new IllegalStateException("Fresh ToA plots overlap: " + earlier + " and " + plot);
                }
            }
        }
    }

    /**
     * Inclusive test on centre-and-half rectangles, each grown by gap, so rectangles that only
     * share an edge cell count as overlapping.
     */
    private static boolean rectanglesOverlap(int ax, int az, int ahx, int ahz, int bx, int bz, int bhx, int bhz, int gap) {
        return ax - ahx - gap <= bx + bhx + gap && ax + ahx + gap >= bx - bhx - gap
                && az - ahz - gap <= bz + bhz + gap && az + ahz + gap >= bz - bhz - gap;
    }

    /**
     * Returns -1 when floorY is not a tier floor; both callers throw on that.
     */
    private static int freshToaFloorIndex(int floorY) {
        for (int i = 0; i < FRESH_TOA_FLOOR_YS.length; i++) {
            if (FRESH_TOA_FLOOR_YS[i] == floorY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One tier box: a bordered floor at floorY, shell walls on all four sides from floorY + 1 to +
     * 20, a two-high gold band at + 15 and + 16, and a full-radius ceiling at + 20 that the
     * smaller tier above builds on. Floors 0, 40 and 80 get orange windows; 20 and 60 get light
     * blue.
     */
    private static void buildFreshToaTier(ArenaPlacer placer, int radius, int floorY) {
        BlockState floor = state(Blocks.SMOOTH_SANDSTONE);
        BlockState shell = state(Blocks.CUT_SANDSTONE);
        BlockState border = state(Blocks.CHISELED_SANDSTONE);
        BlockState gold = state(Blocks.GOLD_BLOCK);
        borderedFloor(placer, 0, floorY, 0, radius, radius, floor, border);
        placer.fill(-radius, floorY + 1, -radius, -radius, floorY + 20, radius, shell);
        placer.fill(radius, floorY + 1, -radius, radius, floorY + 20, radius, shell);
        placer.fill(-radius, floorY + 1, -radius, radius, floorY + 20, -radius, shell);
        placer.fill(-radius, floorY + 1, radius, radius, floorY + 20, radius, shell);
        placer.fill(-radius, floorY + 15, -radius, -radius, floorY + 16, radius, gold);
        placer.fill(radius, floorY + 15, -radius, radius, floorY + 16, radius, gold);
        placer.fill(-radius, floorY + 15, -radius, radius, floorY + 16, -radius, gold);
        placer.fill(-radius, floorY + 15, radius, radius, floorY + 16, radius, gold);
        borderedFloor(placer, 0, floorY + 20, 0, radius, radius, floor, border);
        BlockState windowGlass = floorY % 40 == 0 ? state(Blocks.ORANGE_STAINED_GLASS) : state(Blocks.LIGHT_BLUE_STAINED_GLASS);
        // Windows every 24 blocks, starting 18 in from a corner, skipping any within 12 of the
        // centre line where the cross paths run. For radius 140 that gives -122, -98, -74, -50,
        // -26, 22, 46, 70, 94 and 118, with -2 skipped.
        for (int offset = -radius + 18; offset <= radius - 18; offset += 24) {
            if (Math.abs(offset) < 12) {
                continue;
            }
            placer.fill(offset - 2, floorY + 6, -radius, offset + 2, floorY + 10, -radius, windowGlass);
            placer.fill(offset - 2, floorY + 6, radius, offset + 2, floorY + 10, radius, windowGlass);
            placer.fill(-radius, floorY + 6, offset - 2, -radius, floorY + 10, offset + 2, windowGlass);
            placer.fill(radius, floorY + 6, offset - 2, radius, floorY + 10, offset + 2, windowGlass);
        }
    }

    /**
     * For each tier: cross-shaped paths along both axes ending 6 blocks inside the wall, floor sea
     * lanterns every 16 along them, and three lamp pillars 7 inside the wall at -x, +x and -z.
     * Accents alternate gold and lapis by tier index, so floors 0, 40 and 80 get gold.
     */
    private static void buildFreshToaTerraceInfrastructure(ArenaPlacer placer) {
        for (int i = 0; i < FRESH_TOA_FLOOR_YS.length; i++) {
            int y = FRESH_TOA_FLOOR_YS[i];
            int radius = FRESH_TOA_TIER_RADII[i];
            BlockState path = state(Blocks.SMOOTH_SANDSTONE);
            BlockState accent = i % 2 == 0 ? state(Blocks.GOLD_BLOCK) : state(Blocks.LAPIS_BLOCK);
            buildToaPathX(placer, -radius + 6, radius - 6, y, 0, 2, path, accent);
            buildToaPathZ(placer, 0, -radius + 6, radius - 6, y, 2, path, accent);
            for (int x = -radius + 12; x <= radius - 12; x += 16) {
                placer.set(x, y, 0, state(Blocks.SEA_LANTERN));
            }
            for (int z = -radius + 12; z <= radius - 12; z += 16) {
                placer.set(0, y, z, state(Blocks.SEA_LANTERN));
            }
            int edge = radius - 7;
            for (int[] lamp : new int[][] {{-edge, 0}, {edge, 0}, {0, -edge}}) {
                // Each pillar runs from floor + 1 to + 15 with sea lanterns at + 5 and + 11. A
                // lantern hangs at + 16 under a chain up to + 19, just below the ceiling at + 20.
                placer.fill(lamp[0], y + 1, lamp[1], lamp[0], y + 15, lamp[1], state(Blocks.CHISELED_SANDSTONE));
                placer.set(lamp[0], y + 5, lamp[1], state(Blocks.SEA_LANTERN));
                placer.set(lamp[0], y + 11, lamp[1], state(Blocks.SEA_LANTERN));
                placer.fill(lamp[0], y + 17, lamp[1], lamp[0], y + 19, lamp[1], state(Blocks.CHAIN));
                placer.set(lamp[0], y + 16, lamp[1], hangingLantern(false));
            }
        }
    }

    // Only market stalls are (re)built by this pass.
    private static void buildFreshToaTerracePlots(ArenaPlacer placer) {
        for (ToaTerracePlot plot : FRESH_TOA_PLOTS) {
            if (plot.kind() == ToaPlotKind.STALL) {
                switch (plot.kind()) {
                    case BUILDING -> buildFreshToaBuilding(placer, plot);
                    case CROP -> buildFreshToaCropPlot(placer, plot);
                    case STALL -> buildFreshToaMarketStall(placer, plot);
                }
            }
        }
    }

    /**
     * A small terrace house: a flat room 7 high, a 3-wide door in the wall facing the origin, and
     * a three-layer stepped roof above the ceiling. Each roof layer shrinks by one per side but
     * never below half size 1. For halfX 9 the layers span ±9, ±8 and ±7, alternating the wall
     * colour and smooth sandstone.
     */
    private static void buildFreshToaBuilding(ArenaPlacer placer, ToaTerracePlot b) {
        int x = b.x();
        int y = b.floorY();
        int z = b.z();
        int hx = b.halfX();
        int hz = b.halfZ();
        BlockState wall = state(b.detail());
        BlockState floor = state(Blocks.SMOOTH_SANDSTONE);
        BlockState trim = state(Blocks.CUT_SANDSTONE);
        BlockState roof = state(Blocks.CHISELED_SANDSTONE);
        flatRoom(placer, x, y, z, hx, hz, 7, floor, wall, trim, roof);
        carveDoorTowardCenter(placer, x, y, z, hx, hz, 3, state(Blocks.GOLD_BLOCK));
        for (int layer = 0; layer < 3; layer++) {
            int shrink = layer;
            placer.fill(x - Math.max(1, hx - shrink), y + 8 + layer, z - Math.max(1, hz - shrink),
                    x + Math.max(1, hx - shrink), y + 8 + layer, z + Math.max(1, hz - shrink),
                    layer % 2 == 0 ? wall : state(Blocks.SMOOTH_SANDSTONE));
        }
        // Furniture sits two in from each x wall, with the lantern hanging one below the ceiling
        // at + 7.
        placer.set(x, y + 1, z, state(Blocks.CRAFTING_TABLE));
        placer.set(x - Math.max(1, hx - 2), y + 1, z, state(Blocks.BARREL));
        placer.set(x + Math.max(1, hx - 2), y + 1, z, state(Blocks.BOOKSHELF));
        placer.set(x, y + 6, z, hangingLantern(false));
    }

    /**
     * A fenced wheat field: a support layer below, farmland at floorY, a water channel down the
     * centre column, and wheat on every other cell in both directions. The column loop starts at
     * -hx + 1, which is even for the odd half sizes used here, so it reaches 0 and must skip the
     * channel there.
     */
    private static void buildFreshToaCropPlot(ArenaPlacer placer, ToaTerracePlot plot) {
        int x = plot.x();
        int y = plot.floorY();
        int z = plot.z();
        int hx = plot.halfX();
        int hz = plot.halfZ();
        placer.fill(x - hx, y - 1, z - hz, x + hx, y - 1, z + hz, state(Blocks.SMOOTH_SANDSTONE));
        placer.fill(x - hx, y, z - hz, x + hx, y, z + hz, state(Blocks.FARMLAND));
        placer.fill(x, y, z - hz + 1, x, y, z + hz - 1, state(Blocks.WATER));
        for (int px = -hx + 1; px <= hx - 1; px += 2) {
            if (px == 0) {
                continue;
            }
            for (int pz = -hz + 1; pz <= hz - 1; pz += 2) {
                placer.set(x + px, y + 1, z + pz, state(Blocks.WHEAT));
            }
        }
        // The fence ring runs one block outside the farmland on every side.
        placer.fill(x - hx - 1, y + 1, z - hz - 1, x + hx + 1, y + 1, z - hz - 1, state(Blocks.OAK_FENCE));
        placer.fill(x - hx - 1, y + 1, z + hz + 1, x + hx + 1, y + 1, z + hz + 1, state(Blocks.OAK_FENCE));
        placer.fill(x - hx - 1, y + 1, z - hz - 1, x - hx - 1, y + 1, z + hz + 1, state(Blocks.OAK_FENCE));
        placer.fill(x + hx + 1, y + 1, z - hz - 1, x + hx + 1, y + 1, z + hz + 1, state(Blocks.OAK_FENCE));
        // The gate sits in the north fence, centred. The lantern post then replaces the north-west
        // fence corner.
        placer.set(x, y + 1, z - hz - 1, state(Blocks.OAK_FENCE_GATE));
        lanternPost(placer, x - hx - 1, y + 1, z - hz - 1, state(Blocks.CHISELED_SANDSTONE), false);
    }

    /**
     * Four acacia posts at the corners and a striped canopy at floorY + 6, using the plot colour
     * on even x offsets and white on odd ones. A slab counter runs along the south side, a barrel
     * stands near the north side, and a lantern hangs one under the canopy centre.
     */
    private static void buildFreshToaMarketStall(ArenaPlacer placer, ToaTerracePlot plot) {
        int x = plot.x();
        int y = plot.floorY();
        int z = plot.z();
        int hx = plot.halfX();
        int hz = plot.halfZ();
        BlockState canopy = state(plot.detail());
        borderedFloor(placer, x, y, z, hx, hz, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        for (int sx : new int[] {-hx, hx}) {
            for (int sz : new int[] {-hz, hz}) {
                placer.fill(x + sx, y + 1, z + sz, x + sx, y + 5, z + sz, state(Blocks.STRIPPED_ACACIA_LOG));
            }
        }
        for (int px = -hx; px <= hx; px++) {
            placer.fill(x + px, y + 6, z - hz, x + px, y + 6, z + hz,
                    Math.floorMod(px, 2) == 0 ? canopy : state(Blocks.WHITE_TERRACOTTA));
        }
        placer.fill(x - hx + 1, y + 1, z + hz - 1, x + hx - 1, y + 1, z + hz - 1, state(Blocks.SMOOTH_SANDSTONE_SLAB));
        placer.set(x, y + 1, z - hz + 1, state(Blocks.BARREL));
        placer.set(x, y + 5, z, hangingLantern(false));
    }

    /**
     * A glass-domed tank on the roof at y 100: a radius-30 floor, a shell 20 high, then water in
     * every cell of a dome one block smaller each way (radius 29, height 19), so the shell stays
     * intact. Coral beds, pickles and lamps go on the tank floor after the water and replace it
     * where they sit. openToaAquariumRoof then cuts the access opening at the top.
     */
    private static void buildFreshToaCrownAquarium(ArenaPlacer placer) {
        int cy = 100;
        int radius = 30;
        BlockState floor = state(Blocks.DARK_PRISMARINE);
        BlockState shell = state(Blocks.GOLD_BLOCK);
        BlockState water = state(Blocks.WATER);
        BlockState light = state(Blocks.SEA_LANTERN);
        ellipseFloorAt(placer, 0, cy, 0, radius, radius, floor, shell);
        placer.ellipsoidDome(0, cy, 0, radius, radius, 20, shell, state(Blocks.CYAN_STAINED_GLASS));
        for (int x = -radius + 1; x <= radius - 1; x++) {
            for (int z = -radius + 1; z <= radius - 1; z++) {
                for (int y = 1; y <= 19; y++) {
                    if (insideDomeShell(x, y, z, radius - 1, radius - 1, 19)) {
                        placer.set(x, cy + y, z, water);
                    }
                }
            }
        }
        Block[] corals = {Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK, Blocks.FIRE_CORAL_BLOCK};
        int[][] coralBeds = {{-18, -10}, {-15, 12}, {-6, -18}, {6, 17}, {16, -11}, {19, 8}};
        for (int i = 0; i < coralBeds.length; i++) {
            int[] bed = coralBeds[i];
            // Each 5x5 bed uses the coral block for its index modulo four, with a sea pickle on
            // its centre.
            placer.fill(bed[0] - 2, cy + 1, bed[1] - 2, bed[0] + 2, cy + 1, bed[1] + 2, state(corals[i % corals.length]));
            placer.set(bed[0], cy + 2, bed[1], state(Blocks.SEA_PICKLE));
        }
        for (int[] lamp : new int[][] {{-18, -18}, {18, -18}, {-18, 18}, {18, 18}, {0, 0}}) {
            placer.set(lamp[0], cy + 1, lamp[1], light);
        }
        openToaAquariumRoof(placer);
    }

    /**
     * Removes walls and overhanging floor and ceiling cells left by larger older tier radii. Tiers
     * whose radius grew (80 to 83 and 55 to 60) only lose their old walls, and the tier at 105 is
     * untouched. For tier 0 the walls at ±155 go, and every floor and ceiling cell whose larger
     * coordinate magnitude exceeds 140 is cleared.
     */
    private static void clearLegacyToaShellForCompactRebuild(ArenaPlacer placer) {
        int[] oldRadii = {155, 130, 105, 80, 55};
        int[] newRadii = {140, 127, 105, 83, 60};
        for (int tier = 0; tier < oldRadii.length; tier++) {
            int oldRadius = oldRadii[tier];
            int newRadius = newRadii[tier];
            int y = tier * 20;
            if (oldRadius != newRadius) {
                placer.fill(-oldRadius, y + 1, -oldRadius, -oldRadius, y + 20, oldRadius, state(Blocks.AIR));
                placer.fill(oldRadius, y + 1, -oldRadius, oldRadius, y + 20, oldRadius, state(Blocks.AIR));
                placer.fill(-oldRadius, y + 1, -oldRadius, oldRadius, y + 20, -oldRadius, state(Blocks.AIR));
                placer.fill(-oldRadius, y + 1, oldRadius, oldRadius, y + 20, oldRadius, state(Blocks.AIR));
            }
            if (oldRadius <= newRadius) {
                continue;
            }
            for (int x = -oldRadius; x <= oldRadius; x++) {
                for (int z = -oldRadius; z <= oldRadius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) > newRadius) {
                        placer.set(x, y, z, state(Blocks.AIR));
                        placer.set(x, y + 20, z, state(Blocks.AIR));
                    }
                }
            }
        }
    }

    /**
     * Empties the town areas of every tier while keeping the boss rooms: four ground slabs around
     * the Wardens room, then one ring per upper tier.
     */
    private static void clearToaTerracesForTownRebuild(ArenaPlacer placer) {
        placer.fill(-136, 1, -135, 136, 19, -78, state(Blocks.AIR));
        placer.fill(-136, 1, 78, 136, 19, 135, state(Blocks.AIR));
        placer.fill(-137, 1, -40, -73, 19, 40, state(Blocks.AIR));
        placer.fill(73, 1, -40, 137, 19, 40, state(Blocks.AIR));
        clearToaTerraceForTownRebuild(placer, 20, 127, ToaFloor.ZEBAK.halfX, ToaFloor.ZEBAK.halfZ);
        clearToaTerraceForTownRebuild(placer, 40, 105, ToaFloor.KEPHRI.halfX, ToaFloor.KEPHRI.halfZ);
        clearToaTerraceForTownRebuild(placer, 60, 83, ToaFloor.AKKHA.halfX, ToaFloor.AKKHA.halfZ);
        clearToaTerraceForTownRebuild(placer, 80, 60, ToaFloor.BABA.halfX, ToaFloor.BABA.halfZ);
    }

    /**
     * Clears the ring between the centre room and the tier wall, from y + 1 to + 19, as four
     * boxes: full-depth strips west and east of the room, and shorter strips north and south
     * between them. For the Zebak tier (outer 127, room 56 by 38) these are x -126 to -57, x 57 to
     * 126, and, for x -56 to 56, z -126 to -39 and z 39 to 126.
     */
    private static void clearToaTerraceForTownRebuild(ArenaPlacer placer, int floorY, int outerHalf, int centerHalfX, int centerHalfZ) {
        BlockState air = state(Blocks.AIR);
        int minXZ = -outerHalf + 1;
        int maxXZ = outerHalf - 1;
        placer.fill(minXZ, floorY + 1, minXZ, -centerHalfX - 1, floorY + 19, maxXZ, air);
        placer.fill(centerHalfX + 1, floorY + 1, minXZ, maxXZ, floorY + 19, maxXZ, air);
        placer.fill(-centerHalfX, floorY + 1, minXZ, centerHalfX, floorY + 19, -centerHalfZ - 1, air);
        placer.fill(-centerHalfX, floorY + 1, centerHalfZ + 1, centerHalfX, floorY + 19, maxXZ, air);
    }

    /**
     * Turns room 10's floor into a jumping course. The floor inside a 3-block rim becomes air,
     * open down to the ground, and then come landing pads at the west and east ends, copper rails
     * and eight waxed copper treads. Each tread is {x offset, z offset, half size}: {-18, 0, 2}
     * covers x -170 to -166 and z -2 to 2, a 5x5 block on the west pad, while half size 1 gives a
     * 3x3 block.
     */
    private static void buildCoxTightropeParkour(ArenaPlacer placer) {
        CoxRoom room = COX_CM_ROOMS[10];
        int y = room.floorY();
        BlockState pad = state(Blocks.POLISHED_TUFF);
        BlockState rail = state(Blocks.COPPER_BLOCK);
        BlockState step = state(Blocks.WAXED_COPPER_BLOCK);
        placer.fill(room.x() - room.halfX() + 3, y, room.z() - room.halfZ() + 3, room.x() + room.halfX() - 3, y,
                room.z() + room.halfZ() - 3, state(Blocks.AIR));
        placer.fill(room.x() - room.halfX() + 3, y, room.z() - 4, room.x() - room.halfX() + 9, y, room.z() + 4, pad);
        placer.fill(room.x() + room.halfX() - 9, y, room.z() - 4, room.x() + room.halfX() - 3, y, room.z() + 4, pad);
        placer.fill(room.x() - 15, y, room.z() + 9, room.x() - 14, y, room.z() + 10, rail);
        placer.fill(room.x() + 14, y, room.z() + 9, room.x() + 15, y, room.z() + 10, rail);
        int[][] steps = {{-18, 0, 2}, {-13, 3, 1}, {-8, -2, 1}, {-3, 2, 1}, {2, -1, 1}, {7, 3, 1}, {12, -2, 1}, {17, 1, 2}};
        for (int[] tread : steps) {
            placer.fill(room.x() + tread[0] - tread[2], y, room.z() + tread[1] - tread[2], room.x() + tread[0] + tread[2],
                    y, room.z() + tread[1] + tread[2], step);
        }
        // A lantern hangs from a 3x3 chain cluster over the north side of the course.
        placer.fill(room.x() - 1, y + 1, room.z() - 12, room.x() + 1, y + 3, room.z() - 10, state(Blocks.CHAIN));
        placer.set(room.x(), y + 4, room.z() - 11, state(Blocks.LANTERN));
    }

    /**
     * A sunken pit for the top tier: its floor at y 72 is eight below the tier floor at 80, its
     * walls reach y 99 and its cut sandstone roof is at y 100, where the crown aquarium floor
     * goes. A spectator ledge at y 80, six deep, rings the pit, and an open stair drops from it at
     * z 20 to the pit floor at z 12.
     */
    private static void buildToaBabaArena(ArenaPlacer placer) {
        int floorY = 72;
        int spectatorY = 80;
        int halfX = 30;
        int halfZ = 24;
        BlockState floor = state(Blocks.MOSS_BLOCK);
        BlockState border = state(Blocks.TUFF_BRICKS);
        BlockState wall = state(Blocks.CHISELED_SANDSTONE);
        BlockState trim = state(Blocks.GOLD_BLOCK);
        BlockState rim = state(Blocks.SMOOTH_SANDSTONE);
        // Clears the pit interior first, including whatever buildToaRoom(BABA) left between y 73
        // and 99.
        placer.fill(-halfX - 1, floorY + 1, -halfZ - 1, halfX + 1, 99, halfZ + 1, state(Blocks.AIR));
        borderedFloor(placer, 0, floorY, 0, halfX, halfZ, floor, border);
        placer.fill(-halfX - 1, floorY + 1, -halfZ - 1, -halfX - 1, 99, halfZ + 1, wall);
        placer.fill(halfX + 1, floorY + 1, -halfZ - 1, halfX + 1, 99, halfZ + 1, wall);
        placer.fill(-halfX - 1, floorY + 1, -halfZ - 1, halfX + 1, 99, -halfZ - 1, wall);
        placer.fill(-halfX - 1, floorY + 1, halfZ + 1, halfX + 1, 99, halfZ + 1, wall);
        placer.fill(-halfX - 1, 100, -halfZ - 1, halfX + 1, 100, halfZ + 1, state(Blocks.CUT_SANDSTONE));
        // Gold bands at floor + 4 on the two x walls only.
        placer.fill(-halfX - 1, floorY + 4, -halfZ - 1, -halfX - 1, floorY + 4, halfZ + 1, trim);
        placer.fill(halfX + 1, floorY + 4, -halfZ - 1, halfX + 1, floorY + 4, halfZ + 1, trim);
        placer.fill(-halfX - 1, spectatorY, -halfZ - 1, halfX + 1, spectatorY, -halfZ + 4, rim);
        placer.fill(-halfX - 1, spectatorY, halfZ - 4, halfX + 1, spectatorY, halfZ + 1, rim);
        placer.fill(-halfX - 1, spectatorY, -halfZ + 5, -halfX + 4, spectatorY, halfZ - 5, rim);
        placer.fill(halfX - 4, spectatorY, -halfZ + 5, halfX + 1, spectatorY, halfZ - 5, rim);
        placer.fill(-halfX - 1, spectatorY, -halfZ - 1, halfX + 1, spectatorY, -halfZ - 1, trim);
        placer.fill(-halfX - 1, spectatorY, halfZ + 1, halfX + 1, spectatorY, halfZ + 1, trim);
        placer.fill(-halfX - 1, spectatorY, -halfZ - 1, -halfX - 1, spectatorY, halfZ + 1, trim);
        placer.fill(halfX + 1, spectatorY, -halfZ - 1, halfX + 1, spectatorY, halfZ + 1, trim);
        // openStairZ from (0, z 20, y 80) to (z 12, y 72) with half width 4. Length 8 and rise 8
        // give a run of 8 starting at step 0, so the whole span is stairs.
        openStairZ(placer, 0, halfZ - 4, spectatorY, 12, floorY, 4, rim, trim);
        for (int[] pos : new int[][] {{-22, -14}, {22, -14}, {-20, 12}, {20, 10}}) {
            placer.fill(pos[0] - 1, floorY + 1, pos[1] - 1, pos[0] + 1, floorY + 10, pos[1] + 1, state(Blocks.ACACIA_LOG));
            placer.fill(pos[0] - 4, floorY + 9, pos[1] - 4, pos[0] + 4, floorY + 13, pos[1] + 4,
                    persistentLeaves(Blocks.ACACIA_LEAVES));
        }
        placer.fill(-26, floorY + 1, -7, -19, floorY + 4, -2, state(Blocks.TUFF));
        placer.fill(19, floorY + 1, 2, 26, floorY + 4, 7, state(Blocks.TUFF));
        for (int x = -24; x <= 24; x += 8) {
            placer.fill(x - 2, floorY + 1, -halfZ + 2, x + 2, floorY + 2, -halfZ + 4, state(Blocks.MOSSY_COBBLESTONE));
            placer.fill(x - 2, floorY + 1, halfZ - 4, x + 2, floorY + 2, halfZ - 2, state(Blocks.MOSSY_COBBLESTONE));
        }
        for (int z = -9; z <= 9; z += 3) {
            // A chevron of glazed tiles. inset is 3 + |z| / 3, so z 0 sits at x ±3, z ±3 at ±4, z
            // ±6 at ±5 and z ±9 at ±6.
            int inset = 3 + Math.abs(z) / 3;
            placer.set(-inset, floorY, z, state(Blocks.ORANGE_GLAZED_TERRACOTTA));
            placer.set(inset, floorY, z, state(Blocks.ORANGE_GLAZED_TERRACOTTA));
        }
        placer.fill(-1, floorY, -12, 1, floorY, 12, state(Blocks.GOLD_BLOCK));
        for (int[] lamp : new int[][] {{-16, -11}, {16, -11}, {-16, 11}, {16, 11}, {0, 0}}) {
            placer.set(lamp[0], floorY, lamp[1], state(Blocks.SEA_LANTERN));
        }
        for (int x : new int[] {-18, 0, 18}) {
            placer.set(x, spectatorY, halfZ - 2, state(Blocks.SEA_LANTERN));
            placer.set(x, spectatorY, -halfZ + 2, state(Blocks.SEA_LANTERN));
        }
    }

    /**
     * Links the five floors with enclosed stairs. The entry stair climbs from the plaza at z 164
     * (y 0) to z 25 on floor 80. Four stairs then step down one tier each, alternating x sides
     * (22, -28, 34, -42) and z direction, with short walkways where a stair top meets its landing.
     * Each open stair and walkway is enclosed afterwards with the same numbers, so walls and roof
     * follow its steps.
     */
    private static void rebuildToaRaidStairs(ArenaPlacer p) {
        BlockState sandstone = state(Blocks.SMOOTH_SANDSTONE);
        BlockState gold = state(Blocks.GOLD_BLOCK);
        BlockState lapis = state(Blocks.LAPIS_BLOCK);

        // Stairs between the floors, from the top landing down to ground level.
        openStairZ(p, 0, 164, 0, 25, 80, 9, sandstone, gold);
        // Ba-Ba floor to Akkha floor at x 22. With length 44 and rise 20 it stays at y 80 until z
        // 11, slopes over 26 blocks and reaches y 60 by z -15.
        openStairZ(p, 22, 20, 80, -24, 60, 6, sandstone, gold);
        openStairZ(p, -28, -24, 60, 28, 40, 6, sandstone, lapis);
        openStairZ(p, 34, 28, 40, -34, 20, 6, sandstone, gold);
        openStairZ(p, -42, -34, 20, 42, 0, 7, sandstone, lapis);

        // Landings at the stair tops, such as z 20 to 24 on floor 80 for the first stair.
        openWalkwayZ(p, 22, 20, 24, 80, 6, sandstone, gold);
        openWalkwayZ(p, -28, -28, -24, 60, 6, sandstone, lapis);
        openWalkwayZ(p, 34, 28, 32, 40, 6, sandstone, gold);
        openWalkwayZ(p, -42, -38, -34, 20, 7, sandstone, lapis);

        // Ground corridor at x 0 from z 28 to 46, under the entry stair, which is already at y 80
        // along that stretch.
        corridorZ(p, 0, 28, 46, 0, 6, 8, sandstone,
            state(Blocks.CUT_SANDSTONE), gold);

        // Walls and roofs over the same stairs and walkways.
        encloseToaStairZ(p, 0, 164, 0, 25, 80, 9, gold);
        encloseToaStairZ(p, 22, 20, 80, -24, 60, 6, gold);
        encloseToaStairZ(p, -28, -24, 60, 28, 40, 6, lapis);
        encloseToaStairZ(p, 34, 28, 40, -34, 20, 6, gold);
        encloseToaStairZ(p, -42, -34, 20, 42, 0, 7, lapis);
        encloseToaWalkwayZ(p, 22, 20, 24, 80, 6, gold);
        encloseToaWalkwayZ(p, -28, -28, -24, 60, 6, lapis);
        encloseToaWalkwayZ(p, 34, 28, 32, 40, 6, gold);
        encloseToaWalkwayZ(p, -42, -38, -34, 20, 7, lapis);
    }

    /**
     * Outdoor route from the entrance to the aquarium roof. It leaves the plaza along z 150 to x
     * 134, turns north, and alternates one-tier stairs with short landings around the outside of
     * the tiers: up to y 20 at z -122, y 40 at x -104, y 60 at z 82, y 80 at x 72 and y 100 at z
     * -58. The last prismarine flight climbs to y 116 at z -11, by the rim of the roof opening.
     */
    private static void buildToaExteriorAquariumStaircase(ArenaPlacer p) {
        BlockState sandstone = state(Blocks.SMOOTH_SANDSTONE);
        BlockState gold = state(Blocks.GOLD_BLOCK);
        BlockState prismarine = state(Blocks.DARK_PRISMARINE);

        // The route starts at the entrance and winds around the outside,
        // alternating walkway landings with stairs up to the next level.
        openWalkwayX(p, 18, 134, 0, 150, 6, sandstone, gold);
        openWalkwayZ(p, 134, 150, 134, 0, 6, sandstone, gold);
        openStairZ(p, 134, 134, 0, -122, 20, 5, sandstone, gold);
        openWalkwayX(p, 134, 118, 20, -122, 5, sandstone, gold);
        openStairX(p, 118, 20, -104, 40, -122, 5, sandstone, gold);
        openWalkwayZ(p, -104, -122, -96, 40, 5, sandstone, gold);
        openStairZ(p, -104, -96, 40, 82, 60, 5, sandstone, gold);
        openWalkwayX(p, -104, -82, 60, 82, 5, sandstone, gold);
        openStairX(p, -82, 60, 72, 80, 82, 5, sandstone, gold);
        openWalkwayZ(p, 72, 82, 58, 80, 5, sandstone, gold);
        openStairZ(p, 72, 58, 80, -58, 100, 5, sandstone, gold);
        openWalkwayX(p, 72, 0, 100, -58, 5, sandstone, gold);
        openStairZ(p, 0, -58, 100, -11, 116, 5, prismarine, gold);
        openWalkwayZ(p, 0, -11, -9, 116, 5, prismarine, gold);

        // The enclosures repeat each segment's coordinates exactly, so a segment change means
        // changing its open and enclose calls together.
        encloseToaWalkwayX(p, 18, 134, 0, 150, 6, gold);
        encloseToaWalkwayZ(p, 134, 150, 134, 0, 6, gold);
        encloseToaStairZ(p, 134, 134, 0, -122, 20, 5, gold);
        encloseToaWalkwayX(p, 134, 118, 20, -122, 5, gold);
        encloseToaStairX(p, 118, 20, -104, 40, -122, 5, gold);
        encloseToaWalkwayZ(p, -104, -122, -96, 40, 5, gold);
        encloseToaStairZ(p, -104, -96, 40, 82, 60, 5, gold);
        encloseToaWalkwayX(p, -104, -82, 60, 82, 5, gold);
        encloseToaStairX(p, -82, 60, 72, 80, 82, 5, gold);
        encloseToaWalkwayZ(p, 72, 82, 58, 80, 5, gold);
        encloseToaStairZ(p, 72, 58, 80, -58, 100, 5, gold);
        encloseToaWalkwayX(p, 72, 0, 100, -58, 5, gold);
        encloseToaStairZ(p, 0, -58, 100, -11, 116, 5, gold);
        encloseToaWalkwayZ(p, 0, -11, -9, 116, 5, gold);
        // Opens the way out of the plaza at x 18 near z 150, where the first walkway starts.
        openRoomEntranceX(p, 0, 18, 150, 5, gold);
    }

    /**
     * Walls and roof over an openStairZ run. It uses the same compactStairY profile per step, so
     * the side walls stand on the treads and the roof sits at tread + 6, just above the five
     * blocks of headroom openStairZ clears. Every 12th step the side columns use the rail block,
     * and every 10th step away from the ends puts a sea lantern in the roof.
     */
    private static void encloseToaStairZ(ArenaPlacer p, int x, int z1, int y1,
                                         int z2, int y2, int halfWidth,
                                         BlockState rail) {
        int direction = z2 >= z1 ? 1 : -1;
        int length = Math.max(1, Math.abs(z2 - z1));
        BlockState wall = state(Blocks.CUT_SANDSTONE);
        BlockState roof = state(Blocks.CHISELED_SANDSTONE);
        for (int step = 0; step <= length; step++) {
            int z = z1 + direction * step;
            int stairY = compactStairY(step, length, y1, y2);
            BlockState side = step % 12 == 0 ? rail : wall;
            p.fill(x - halfWidth, stairY + 1, z, x - halfWidth, stairY + 6, z, side);
            p.fill(x + halfWidth, stairY + 1, z, x + halfWidth, stairY + 6, z, side);
            p.fill(x - halfWidth, stairY + 6, z, x + halfWidth, stairY + 6, z, roof);
            if (step > 0 && step < length && step % 10 == 0) {
                p.set(x, stairY + 6, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void encloseToaStairX(ArenaPlacer p, int x1, int y1, int x2,
                                         int y2, int z, int halfWidth,
                                         BlockState rail) {
        int direction = x2 >= x1 ? 1 : -1;
        int length = Math.max(1, Math.abs(x2 - x1));
        BlockState wall = state(Blocks.CUT_SANDSTONE);
        BlockState roof = state(Blocks.CHISELED_SANDSTONE);
        for (int step = 0; step <= length; step++) {
            int x = x1 + direction * step;
            int stairY = compactStairY(step, length, y1, y2);
            BlockState side = step % 12 == 0 ? rail : wall;
            p.fill(x, stairY + 1, z - halfWidth, x, stairY + 6, z - halfWidth, side);
            p.fill(x, stairY + 1, z + halfWidth, x, stairY + 6, z + halfWidth, side);
            p.fill(x, stairY + 6, z - halfWidth, x, stairY + 6, z + halfWidth, roof);
            if (step > 0 && step < length && step % 10 == 0) {
                p.set(x, stairY + 6, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void encloseToaWalkwayX(ArenaPlacer p, int x1, int x2, int y,
                                           int z, int halfWidth,
                                           BlockState rail) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        for (int x = minX; x <= maxX; x++) {
            BlockState side = (x - minX) % 12 == 0
                ? rail : state(Blocks.CUT_SANDSTONE);
            p.fill(x, y + 1, z - halfWidth, x, y + 6, z - halfWidth, side);
            p.fill(x, y + 1, z + halfWidth, x, y + 6, z + halfWidth, side);
            p.fill(x, y + 6, z - halfWidth, x, y + 6, z + halfWidth, state(Blocks.CHISELED_SANDSTONE));
            if (x > minX && x < maxX && (x - minX) % 10 == 0) {
                p.set(x, y + 6, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void encloseToaWalkwayZ(ArenaPlacer p, int x, int z1, int z2,
                                           int y, int halfWidth,
                                           BlockState rail) {
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        for (int z = minZ; z <= maxZ; z++) {
            BlockState side = (z - minZ) % 12 == 0
                ? rail : state(Blocks.CUT_SANDSTONE);
            p.fill(x - halfWidth, y + 1, z, x - halfWidth, y + 6, z, side);
            p.fill(x + halfWidth, y + 1, z, x + halfWidth, y + 6, z, side);
            p.fill(x - halfWidth, y + 6, z, x + halfWidth, y + 6, z, state(Blocks.CHISELED_SANDSTONE));
            if (z > minZ && z < maxZ && (z - minZ) % 10 == 0) {
                p.set(x, y + 6, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void plantAllToaFarmlandWithWheat(ArenaPlacer p) {
        int planted = 0;
        for (int layer = 0; layer < FRESH_TOA_FLOOR_YS.length; layer++) {
            int minY = FRESH_TOA_FLOOR_YS[layer];
            int maxY = minY + 19;
            int radius = FRESH_TOA_TIER_RADII[layer];
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    for (int y = minY; y <= maxY; y++) {
                        if (p.stateAt(x, y, z).is(Blocks.FARMLAND)) {
                            p.set(x, y + 1, z, state(Blocks.WHEAT));
                            planted++;
                        }
                    }
                }
            }
        }
        AnotherScape.LOGGER.info("Planted wheat above all {} farmland blocks across the ToA city layers", planted);
    }

    private static void relightToaRaidRooms(ArenaPlacer p) {
        for (ToaFloor floor : ToaFloor.values()) {
            // Ba-Ba's floor gets only the rim lanterns below.
            if (floor != ToaFloor.BABA) {
                addRaidRoomLighting(p, 0, floor.floorY, 0, floor.halfX, floor.halfZ);
            }
            int safeX = Math.max(5, floor.halfX - 4);
            int safeZ = Math.max(5, floor.halfZ - 4);
            for (int x = -safeX + 6; x <= safeX - 6; x += 12) {
                p.set(x, floor.floorY, -safeZ, state(Blocks.SEA_LANTERN));
                p.set(x, floor.floorY, safeZ, state(Blocks.SEA_LANTERN));
            }
            for (int z = -safeZ + 6; z <= safeZ - 6; z += 12) {
                p.set(-safeX, floor.floorY, z, state(Blocks.SEA_LANTERN));
                p.set(safeX, floor.floorY, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void buildToaCityLighting(ArenaPlacer p) {
        for (int layer = 0; layer < FRESH_TOA_FLOOR_YS.length; layer++) {
            int y = FRESH_TOA_FLOOR_YS[layer];
            int radius = FRESH_TOA_TIER_RADII[layer];
            ToaFloor floor = ToaFloor.values()[layer];
            int outerX = floor.halfX + (y == 0 ? 10 : 8);
            int outerZ = floor.halfZ + (y == 0 ? 10 : 8);
            int safe = radius - 7;
            for (int x = -safe; x <= safe; x += 12) {
                p.set(x, y, -outerZ, state(Blocks.SEA_LANTERN));
                p.set(x, y, outerZ, state(Blocks.SEA_LANTERN));
            }
            for (int z = -safe; z <= safe; z += 12) {
                p.set(-outerX, y, z, state(Blocks.SEA_LANTERN));
                p.set(outerX, y, z, state(Blocks.SEA_LANTERN));
            }
            int[][] posts = {{-outerX, -outerZ}, {outerX, -outerZ}, {-outerX, outerZ}, {outerX, outerZ}};
            for (int[] post : posts) {
                lanternPost(p, post[0], y + 1, post[1], y % 40 == 0
                    ? state(Blocks.LAPIS_BLOCK) : state(Blocks.GOLD_BLOCK), false);
            }

            for (int t = -radius + 14; t <= radius - 14; t += 20) {
                p.set(t, y + 5, -radius, state(Blocks.SEA_LANTERN));
                p.set(t, y + 5, radius, state(Blocks.SEA_LANTERN));
                p.set(t, y + 12, -radius, state(Blocks.SEA_LANTERN));
                p.set(t, y + 12, radius, state(Blocks.SEA_LANTERN));
                p.set(-radius, y + 5, t, state(Blocks.SEA_LANTERN));
                p.set(radius, y + 5, t, state(Blocks.SEA_LANTERN));
                p.set(-radius, y + 12, t, state(Blocks.SEA_LANTERN));
                p.set(radius, y + 12, t, state(Blocks.SEA_LANTERN));
            }
        }
        AnotherScape.LOGGER.info("Replayed dense street, boss-room, wall, landing, and stair lighting across ToA");
    }

    private static void applyBrightToaLighting(ArenaPlacer p) {
        relightToaRaidRooms(p);
        buildToaCityLighting(p);
        buildToaMaximumLighting(p);
    }

    private static void buildToaMaximumLighting(ArenaPlacer p) {
        final int FLOOR_SPACING = 8;
        int placed = 0;
        for (int layer = 0; layer < FRESH_TOA_FLOOR_YS.length; layer++) {
            int y = FRESH_TOA_FLOOR_YS[layer];
            int radius = FRESH_TOA_TIER_RADII[layer];
            int limit = radius - 4;
            int first = -(limit / FLOOR_SPACING) * FLOOR_SPACING;

            // Grid of lanterns in each floor and in the slab above it.
            for (int x = first; x <= limit; x += FLOOR_SPACING) {
                for (int z = first; z <= limit; z += FLOOR_SPACING) {
                    placed += placeToaSurfaceSeaLantern(p, x, y, z);
                    placed += placeToaSurfaceSeaLantern(p, x, y + 20, z);
                }
            }

            int wallLimit = radius - 8;
            int firstWall = -(wallLimit / FLOOR_SPACING) * FLOOR_SPACING;
            for (int position = firstWall; position <= wallLimit; position += FLOOR_SPACING) {
                for (int hover : new int[] {4, 9, 14, 19}) {
                    placed += placeToaSurfaceSeaLantern(p, position, y + hover, -radius);
                    placed += placeToaSurfaceSeaLantern(p, position, y + hover, radius);
                    placed += placeToaSurfaceSeaLantern(p, -radius, y + hover, position);
                    placed += placeToaSurfaceSeaLantern(p, radius, y + hover, position);
                }
            }
        }
        AnotherScape.LOGGER.info(
            "Installed {} additional sea lanterns across every ToA floor, ceiling slab, and perimeter wall",
            placed
        );
    }

    private static int placeToaSurfaceSeaLantern(ArenaPlacer p, int x, int y, int z) {
        BlockPos position = p.pos(x, y, z);
        BlockState existing = p.stateAt(position);
        if (existing.is(Blocks.SEA_LANTERN)) {
            return 0;
        }
        // Only replace plain solid full blocks.
        if (existing.isAir() || existing.hasBlockEntity()
            || !existing.getFluidState().isEmpty()
            || !existing.isCollisionShapeFullBlock(p.level(), position)) {
            return 0;
        }
        p.set(x, y, z, state(Blocks.SEA_LANTERN));
        return 1;
    }

    private static void buildCoxRoom(ArenaPlacer p, CoxRoom room) {
        BlockState floor = state(Blocks.POLISHED_TUFF);
        BlockState trim = state(Blocks.COPPER_BLOCK);
        BlockState walls = state(Blocks.TUFF_BRICKS);
        BlockState roof = state(Blocks.CHISELED_TUFF_BRICKS);
        switch (room.type()) {
            case SCAVENGERS, RESOURCE -> {
                floor = state(Blocks.COARSE_DIRT);
                trim = state(Blocks.SPRUCE_LOG);
                walls = state(Blocks.TUFF_BRICKS);
                roof = state(Blocks.DEEPSLATE_BRICKS);
            }
            case ICE_DEMON -> {
                floor = state(Blocks.PACKED_ICE);
                trim = state(Blocks.BLUE_ICE);
                walls = state(Blocks.DEEPSLATE_BRICKS);
                roof = state(Blocks.PACKED_ICE);
            }
            case VESPULA -> {
                floor = state(Blocks.END_STONE_BRICKS);
                trim = state(Blocks.CRYING_OBSIDIAN);
                walls = state(Blocks.PURPUR_BLOCK);
                roof = state(Blocks.OBSIDIAN);
            }
            case MUTTADILES -> {
                floor = state(Blocks.MOSSY_STONE_BRICKS);
                trim = state(Blocks.DARK_PRISMARINE);
                walls = state(Blocks.TUFF_BRICKS);
                roof = state(Blocks.MOSS_BLOCK);
            }
            default -> {}
        }

        vaultedRoom(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ(), 10, 5,
            floor, trim, walls, roof, trim);

        // Elevated rooms get four support pillars down to ground level.
        if (room.floorY() > 0) {
            for (int px : new int[]{room.x() - room.halfX() + 3, room.x() + room.halfX() - 3}) {
                for (int pz : new int[]{room.z() - room.halfZ() + 3, room.z() + room.halfZ() - 3}) {
                    p.fill(px - 1, 0, pz - 1, px + 1, room.floorY() - 1, pz + 1, state(Blocks.TUFF_BRICKS));
                }
            }
        }

        decorateCoxRoom(p, room);
        addRoomLanterns(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ(), 14, false);
        addRaidRoomLighting(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ());
    }

    private static void decorateCoxRoom(ArenaPlacer placer, CoxRoom room) {
        int x = room.x();
        int y = room.floorY();
        int z = room.z();
        switch (room.type()) {
            case TEKTON -> {
                borderedFloor(placer, x, y + 1, z, 8, 6, state(Blocks.MAGMA_BLOCK), state(Blocks.OBSIDIAN));
                placer.fill(x - 3, y + 2, z - 2, x + 3, y + 3, z + 2, state(Blocks.COPPER_BLOCK));
                placer.fill(x - 18, y + 1, z - 12, x - 14, y + 1, z + 12, state(Blocks.LAVA));
                placer.fill(x + 14, y + 1, z - 12, x + 18, y + 1, z + 12, state(Blocks.LAVA));
            }
            case JEWELLED_CRABS -> {
                BlockState[] crystals = {
                        state(Blocks.RED_STAINED_GLASS),
                        state(Blocks.BLUE_STAINED_GLASS),
                        state(Blocks.GREEN_STAINED_GLASS)
                };
                int[][] points = {{-10, -8}, {10, -8}, {-10, 8}};
                for (int i = 0; i < points.length; i++) {
                    placer.fill(x + points[i][0] - 1, y + 1, z + points[i][1] - 1,
                            x + points[i][0] + 1, y + 5, z + points[i][1] + 1, crystals[i]);
                    placer.set(x + points[i][0], y + 6, z + points[i][1], state(Blocks.SEA_LANTERN));
                }
                flattenCoxCrabRoom(placer);
            }
            case SCAVENGERS -> {
                placer.fill(x - 10, y + 1, z - 8, x - 6, y + 3, z - 4, state(Blocks.BONE_BLOCK));
                placer.fill(x + 6, y + 1, z + 4, x + 10, y + 3, z + 8, state(Blocks.HAY_BLOCK));
                placer.fill(x - 3, y + 1, z - 3, x + 3, y + 1, z + 3, state(Blocks.COARSE_DIRT));
                placer.set(x, y + 2, z, state(Blocks.SOUL_CAMPFIRE));
            }
            case ICE_DEMON -> {
                placer.fill(x - 6, y + 1, z - 6, x + 6, y + 2, z + 6, state(Blocks.SNOW_BLOCK));
                for (int[] point : new int[][]{{-15, -11}, {15, -11}, {-15, 11}, {15, 11}}) {
                    placer.fill(x + point[0] - 1, y + 1, z + point[1] - 1,
                            x + point[0] + 1, y + 7, z + point[1] + 1, state(Blocks.BLUE_ICE));
                    placer.set(x + point[0], y + 8, z + point[1], state(Blocks.SOUL_LANTERN));
                }
            }
            case LIZARDMAN_SHAMANS -> {
                placer.fill(x - 16, y + 1, z - 3, x + 16, y + 1, z + 3, state(Blocks.LIME_CONCRETE));
                placer.fill(x - 2, y + 1, z - 13, x + 2, y + 1, z + 13, state(Blocks.MOSS_BLOCK));
                placer.fill(x - 14, y + 1, z - 11, x - 10, y + 4, z - 7, state(Blocks.MUD_BRICKS));
                placer.fill(x + 10, y + 1, z + 7, x + 14, y + 4, z + 11, state(Blocks.MUD_BRICKS));
            }
            case RESOURCE -> buildResourceRoomDetails(placer, room);
            case VESPULA -> {
                ellipseFloorAt(placer, x, y + 1, z, 12, 10, state(Blocks.END_STONE), state(Blocks.OBSIDIAN));
                for (int[] point : new int[][]{{-15, -10}, {15, -10}, {-15, 10}, {15, 10}}) {
                    placer.fill(x + point[0], y + 1, z + point[1], x + point[0], y + 8, z + point[1], state(Blocks.PURPUR_PILLAR));
                    placer.set(x + point[0], y + 9, z + point[1], state(Blocks.SHROOMLIGHT));
                }
            }
            case TIGHTROPE -> {
                placer.fill(x - 20, y, z - 14, x + 20, y, z + 14, state(Blocks.BLACK_CONCRETE));
                placer.fill(x - 18, y + 1, z - 2, x + 18, y + 1, z + 2, state(Blocks.DARK_OAK_SLAB));
                placer.fill(x - 2, y + 1, z - 12, x + 2, y + 1, z + 12, state(Blocks.DARK_OAK_SLAB));
                placer.fill(x - 18, y + 2, z - 4, x + 18, y + 2, z - 4, state(Blocks.CHAIN));
                placer.fill(x - 18, y + 2, z + 4, x + 18, y + 2, z + 4, state(Blocks.CHAIN));
            }
            case GUARDIANS -> {
                for (int dx : new int[]{-10, 10}) {
                    borderedFloor(placer, x + dx, y + 1, z, 7, 7, state(Blocks.POLISHED_DEEPSLATE), state(Blocks.COPPER_BLOCK));
                    for (int sx : new int[]{-5, 5}) {
                        for (int sz : new int[]{-5, 5}) {
                            placer.fill(x + dx + sx - 1, y + 2, z + sz - 1, x + dx + sx + 1, y + 7, z + sz + 1, state(Blocks.TUFF_BRICKS));
                            placer.set(x + dx + sx, y + 8, z + sz, state(Blocks.SOUL_LANTERN));
                        }
                    }
                }
            }
            case VASA_NISTIRIO -> {
                for (int[] point : new int[][]{{-14, -10}, {14, -10}, {-14, 10}, {14, 10}}) {
                    placer.fill(x + point[0] - 2, y + 1, z + point[1] - 2, x + point[0] + 2, y + 10, z + point[1] + 2, state(Blocks.AMETHYST_BLOCK));
                }
                borderedFloor(placer, x, y + 1, z, 8, 8, state(Blocks.CALCITE), state(Blocks.PURPLE_STAINED_GLASS));
            }
            case SKELETAL_MYSTICS -> {
                placer.fill(x - 16, y + 1, z - 12, x - 13, y + 6, z + 12, state(Blocks.BOOKSHELF));
                placer.fill(x + 13, y + 1, z - 12, x + 16, y + 6, z + 12, state(Blocks.BOOKSHELF));
                for (int dx : new int[]{-8, 0, 8}) {
                    placer.fill(x + dx - 2, y + 1, z - 2, x + dx + 2, y + 4, z + 2, state(Blocks.BONE_BLOCK));
                    placer.set(x + dx, y + 5, z, state(Blocks.SOUL_LANTERN));
                }
            }
            case MUTTADILES -> {
                ellipseFloorAt(placer, x, y + 1, z, 14, 11, state(Blocks.WATER), state(Blocks.DARK_PRISMARINE));
                placer.fill(x - 2, y + 1, z - 2, x + 2, y + 12, z + 2, state(Blocks.CRIMSON_STEM));
                placer.fill(x - 8, y + 10, z - 8, x + 8, y + 14, z + 8, state(Blocks.NETHER_WART_BLOCK));
            }
            default -> {
            }
        }
    }

    private static void flattenCoxCrabRoom(ArenaPlacer placer) {
        CoxRoom crabs = COX_CM_ROOMS[1];
        placer.fill(crabs.x() - 2, crabs.floorY() + 1, crabs.z() - 12,
                crabs.x() + 2, crabs.floorY() + 1, crabs.z() + 12, state(Blocks.AIR));
    }

    public static boolean isCoxCrabPuzzleSolved(ServerLevel level, BlockPos origin) {
        CoxRoom room = COX_CM_ROOMS[1];
        int[][] points = {{-10, -8}, {10, -8}, {-10, 8}};
        for (int[] point : points) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = 1; dy <= 5; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos crystal = origin.offset(
                                room.x() + point[0] + dx,
                                room.floorY() + dy,
                                room.z() + point[1] + dz
                        );
                        if (!level.getBlockState(crystal).is(Blocks.WHITE_STAINED_GLASS)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static void replaceCoxIceWithPermanentIce(ArenaPlacer placer) {
        CoxRoom ice = COX_CM_ROOMS[3];
        for (int x = ice.x() - ice.halfX(); x <= ice.x() + ice.halfX(); x++) {
            for (int y = ice.floorY() + 9; y <= ice.floorY() + 18; y++) {
                for (int z = ice.z() - ice.halfZ(); z <= ice.z() + ice.halfZ(); z++) {
                    BlockPos position = placer.pos(x, y, z);
                    if (placer.stateAt(position).is(Blocks.ICE)) {
                        placer.set(x, y, z, state(Blocks.PACKED_ICE));
                    }
                }
            }
        }
    }

    private static void buildResourceRoomDetails(ArenaPlacer placer, CoxRoom room) {
        int x = room.x();
        int y = room.floorY();
        int z = room.z();
        placer.fill(x - 11, y + 1, z - 9, x - 7, y + 2, z - 5, state(Blocks.SMOOTH_STONE));
        placer.fill(x + 7, y + 1, z - 9, x + 11, y + 2, z - 5, state(Blocks.CUT_COPPER));
        placer.set(x - 9, y + 3, z - 7, state(Blocks.FURNACE));
        placer.set(x - 7, y + 3, z - 7, state(Blocks.SMOKER));
        placer.set(x + 9, y + 3, z - 7, state(Blocks.CAULDRON));
        placer.set(x + 7, y + 3, z - 7, state(Blocks.BREWING_STAND));
        placer.fill(x - 11, y + 1, z + 5, x - 7, y + 2, z + 9, state(Blocks.HAY_BLOCK));
        placer.fill(x + 7, y + 1, z + 5, x + 11, y + 2, z + 9, state(Blocks.MELON));
        placer.fill(x - 3, y + 1, z - 3, x + 3, y + 1, z + 3, state(Blocks.POLISHED_TUFF));
        placer.set(x - 2, y + 2, z, state(Blocks.CRAFTING_TABLE));
        placer.set(x + 2, y + 2, z, state(Blocks.SMITHING_TABLE));
    }

    private static void connectCoxRow(ArenaPlacer placer, int start, int end) {
        for (int i = start; i < end; i++) {
            connectRoomsX(placer, COX_CM_ROOMS[i], COX_CM_ROOMS[i + 1], 5,
                    state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        }
    }

    private static void connectRoomsX(ArenaPlacer placer, CoxRoom from, CoxRoom to, int halfWidth,
                                      BlockState floor, BlockState wall, BlockState accent) {
        int x1 = from.x() < to.x() ? from.x() + from.halfX() - 1 : to.x() + to.halfX() - 1;
        int x2 = from.x() < to.x() ? to.x() - to.halfX() + 1 : from.x() - from.halfX() + 1;
        corridorX(placer, x1, x2, from.floorY(), from.z(), halfWidth, 8, floor, wall, accent);
    }

    private static void connectRoomsWithStairs(ArenaPlacer placer, CoxRoom from, CoxRoom to, int halfWidth,
                                               BlockState floor, BlockState wall, BlockState accent) {
        int startZ = from.z() < to.z() ? from.z() + from.halfZ() - 1 : from.z() - from.halfZ() + 1;
        int endZ = from.z() < to.z() ? to.z() - to.halfZ() + 1 : to.z() + to.halfZ() - 1;
        stairCorridorZ(placer, from.x(), startZ, from.floorY(), endZ, to.floorY(), halfWidth, 8, floor, wall, accent);
    }

    private static void openCoxRoomEntrances(ArenaPlacer placer) {
        for (int index = 0; index < COX_CM_ROOMS.length; index++) {
            CoxRoom room = COX_CM_ROOMS[index];
            int halfWidth = Math.min(6, Math.max(3, room.halfX() / 4));
            int halfLength = Math.min(6, Math.max(3, room.halfZ() / 4));
            boolean firstInRow = index == 0 || index == 6 || index == 11;
            boolean lastInRow = index == 5 || index == 10 || index == 16;
            if (firstInRow) {
                openRoomEntranceZ(placer, room.x(), room.floorY(), room.z() - room.halfZ(),
                        halfWidth, state(Blocks.COPPER_BLOCK));
            }
            if (lastInRow) {
                openRoomEntranceZ(placer, room.x(), room.floorY(), room.z() + room.halfZ(),
                        halfWidth, state(Blocks.COPPER_BLOCK));
            }
            boolean opensWest = (index >= 1 && index <= 5) || (index >= 7 && index <= 10) || (index >= 12 && index <= 16);
            boolean opensEast = (index >= 0 && index <= 4) || (index >= 7 && index <= 9) || (index >= 11 && index <= 15);
            if (opensWest) {
                openRoomEntranceX(placer, room.floorY(), room.x() - room.halfX(), room.z(),
                        halfLength, state(Blocks.COPPER_BLOCK));
            }
            if (opensEast) {
                openRoomEntranceX(placer, room.floorY(), room.x() + room.halfX(), room.z(),
                        halfLength, state(Blocks.COPPER_BLOCK));
            }
        }
        openRoomEntranceZ(placer, 150, 0, 163, 4, state(Blocks.COPPER_BLOCK));
        openRoomEntranceZ(placer, 112, 0, 256, 5, state(Blocks.COPPER_BLOCK));
    }

    private static void buildCoxProgressionGates(ArenaPlacer placer) {
        for (ArenaPlacer.RaidGate gate : COX_PROGRESSION_GATES) {
            placeRaidGate(placer, gate, state(Blocks.RED_NETHER_BRICKS), state(Blocks.COPPER_BLOCK));
        }
    }

    private static void openRoomEntranceZ(ArenaPlacer placer, int centerX, int floorY, int z, int halfWidth, BlockState frame) {
        placer.fill(centerX - halfWidth, floorY + 1, z, centerX + halfWidth, floorY + 6, z, state(Blocks.AIR));
        placer.fill(centerX - halfWidth - 1, floorY + 1, z, centerX - halfWidth - 1, floorY + 6, z, frame);
        placer.fill(centerX + halfWidth + 1, floorY + 1, z, centerX + halfWidth + 1, floorY + 6, z, frame);
        placer.fill(centerX - halfWidth - 1, floorY + 7, z, centerX + halfWidth + 1, floorY + 7, z, frame);
    }

    private static void openRoomEntranceX(ArenaPlacer placer, int floorY, int x, int centerZ, int halfWidth, BlockState frame) {
        placer.fill(x, floorY + 1, centerZ - halfWidth, x, floorY + 6, centerZ + halfWidth, state(Blocks.AIR));
        placer.fill(x, floorY + 1, centerZ - halfWidth - 1, x, floorY + 6, centerZ - halfWidth - 1, frame);
        placer.fill(x, floorY + 1, centerZ + halfWidth + 1, x, floorY + 6, centerZ + halfWidth + 1, frame);
        placer.fill(x, floorY + 7, centerZ - halfWidth - 1, x, floorY + 7, centerZ + halfWidth + 1, frame);
    }

    private static void placeRaidGate(ArenaPlacer placer, ArenaPlacer.RaidGate gate, BlockState panel, BlockState frame) {
        gate = gate.fullSeal();
        placer.fill(gate.minX(), gate.minY(), gate.minZ(), gate.maxX(), gate.maxY(), gate.maxZ(), panel);
        if (gate.minZ() == gate.maxZ()) {
            placer.fill(gate.minX() - 1, gate.minY(), gate.minZ(), gate.minX() - 1, gate.maxY(), gate.minZ(), frame);
            placer.fill(gate.maxX() + 1, gate.minY(), gate.maxZ(), gate.maxX() + 1, gate.maxY(), gate.maxZ(), frame);
            placer.fill(gate.minX() - 1, gate.maxY() + 1, gate.minZ(), gate.maxX() + 1, gate.maxY() + 1, gate.maxZ(), frame);
        } else {
            placer.fill(gate.minX(), gate.minY(), gate.minZ() - 1, gate.maxX(), gate.maxY(), gate.minZ() - 1, frame);
            placer.fill(gate.minX(), gate.minY(), gate.maxZ() + 1, gate.maxX(), gate.maxY(), gate.maxZ() + 1, frame);
            placer.fill(gate.minX(), gate.maxY() + 1, gate.minZ() - 1, gate.maxX(), gate.maxY() + 1, gate.maxZ() + 1, frame);
        }
    }

    private static void placeToaProgressionGate(ArenaPlacer placer, ArenaPlacer.RaidGate gate) {
        BlockState panel = state(Blocks.RED_SANDSTONE);
        BlockState frame = state(Blocks.GOLD_BLOCK);

        placer.fill(gate.minX(), gate.minY(), gate.minZ(), gate.maxX(), gate.maxY(), gate.maxZ(), panel);

        if (gate.minZ() == gate.maxZ()) {
            placer.fill(gate.minX() - 1, gate.minY(), gate.minZ(), gate.minX() - 1, gate.maxY() + 1, gate.minZ(), frame);
            placer.fill(gate.maxX() + 1, gate.minY(), gate.maxZ(), gate.maxX() + 1, gate.maxY() + 1, gate.maxZ(), frame);
            placer.fill(gate.minX() - 1, gate.maxY() + 1, gate.minZ(), gate.maxX() + 1, gate.maxY() + 1, gate.maxZ(), frame);
        } else {
            placer.fill(gate.minX(), gate.minY(), gate.minZ() - 1, gate.maxX(), gate.maxY() + 1, gate.minZ() - 1, frame);
            placer.fill(gate.minX(), gate.minY(), gate.maxZ() + 1, gate.maxX(), gate.maxY() + 1, gate.maxZ() + 1, frame);
            placer.fill(gate.minX(), gate.maxY() + 1, gate.minZ() - 1, gate.maxX(), gate.maxY() + 1, gate.maxZ() + 1, frame);
        }

        int centerX = (gate.minX() + gate.maxX()) / 2;
        int centerZ = (gate.minZ() + gate.maxZ()) / 2;
        placer.set(centerX, gate.maxY() + 1, centerZ, state(Blocks.SEA_LANTERN));
    }

    private static void buildCoxCompletionExit(ArenaPlacer placer) {
        buildCompletionExit(placer, COX_GATE_AFTER_OLM, new ArenaPlacer.RaidGate(94, 1, 290, 106, 6, 290),
                100, 1, 287, 100, 0, 304,
                state(Blocks.COPPER_BLOCK), state(Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE));
    }

    private static void buildTobCompletionExit(ArenaPlacer placer) {
        buildCompletionExit(placer, TOB_COMPLETION_MARKER, new ArenaPlacer.RaidGate(-12, 53, -304, 12, 58, -304),
                0, 53, -301, 0, 52, -316,
                state(Blocks.GOLD_BLOCK), state(Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE),
                "minecraft:emerald_block");
    }

    private static void buildToaCompletionExit(ArenaPlacer placer) {
        buildCompletionExit(placer, TOA_GATE_5, new ArenaPlacer.RaidGate(-12, 1, -104, 12, 6, -104),
                0, 1, -101, 0, 0, -120,
                state(Blocks.GOLD_BLOCK), state(Blocks.STONE_PRESSURE_PLATE));
    }

    private static void buildCompletionExit(ArenaPlacer placer, ArenaPlacer.RaidGate finalGate,
                                            ArenaPlacer.RaidGate exitGate,
                                            int commandX, int commandY, int commandZ,
                                            int resetX, int resetY, int resetZ,
                                            BlockState frame, BlockState pressurePlate) {
        buildCompletionExit(placer, finalGate, exitGate, commandX, commandY, commandZ, resetX, resetY, resetZ, frame, pressurePlate, "minecraft:air");
    }

    private enum CoxFillerType { LIBRARY, FORGE, CRYSTAL_SHRINE, DINING_HALL, MAP_CHAMBER, MEMORIAL }

    private static void buildCompletionExit(ArenaPlacer p, ArenaPlacer.RaidGate finalGate, ArenaPlacer.RaidGate exitGate, int commandX, int commandY, int commandZ, int resetX, int resetY, int resetZ, BlockState frame, BlockState pressurePlate, String completionBlock) {
        ArenaPlacer.RaidGate sealedExit = exitGate.fullSeal();
        placeRaidGate(p, exitGate, state(Blocks.IRON_BARS), frame);
        p.fill(sealedExit.minX() - 3, sealedExit.minY() - 1, sealedExit.minZ() - 3, sealedExit.maxX() + 3, sealedExit.minY() - 1, sealedExit.maxZ() + 3, frame);

        // Clears the sealed exit once the completion block is present at the final gate.
        BlockPos completion = p.pos(finalGate.minX(), finalGate.minY(), finalGate.minZ());
        BlockPos doorMin = p.pos(sealedExit.minX(), sealedExit.minY(), sealedExit.minZ());
        BlockPos doorMax = p.pos(sealedExit.maxX(), sealedExit.maxY(), sealedExit.maxZ());
        String openCommand = "execute if block " + completion.getX() + " " + completion.getY() + " " + completion.getZ() + " " + completionBlock
                + " run fill " + doorMin.getX() + " " + doorMin.getY() + " " + doorMin.getZ()
                + " " + doorMax.getX() + " " + doorMax.getY() + " " + doorMax.getZ() + " minecraft:air";
        p.commandBlock(commandX, commandY, commandZ, openCommand, true);

        // Barred cage around the reset plate, opened on the side nearer the exit gate.
        int cageMinX = resetX - 3;
        int cageMaxX = resetX + 3;
        int cageMinZ = resetZ - 4;
        int cageMaxZ = resetZ + 4;
        int entranceZ = resetZ > (exitGate.minZ() + exitGate.maxZ()) / 2 ? cageMinZ : cageMaxZ;
        BlockState bars = state(Blocks.IRON_BARS);
        p.fill(cageMinX, resetY, cageMinZ, cageMaxX, resetY, cageMaxZ, frame);
        p.fill(cageMinX, resetY + 1, cageMinZ, cageMinX, resetY + 3, cageMaxZ, bars);
        p.fill(cageMaxX, resetY + 1, cageMinZ, cageMaxX, resetY + 3, cageMaxZ, bars);
        p.fill(cageMinX, resetY + 1, cageMinZ, cageMaxX, resetY + 3, cageMinZ, bars);
        p.fill(cageMinX, resetY + 1, cageMaxZ, cageMaxX, resetY + 3, cageMaxZ, bars);
        p.fill(cageMinX, resetY + 4, cageMinZ, cageMaxX, resetY + 4, cageMaxZ, bars);
        p.fill(resetX - 1, resetY + 1, entranceZ, resetX + 1, resetY + 3, entranceZ, state(Blocks.AIR));
        p.commandBlock(resetX, resetY, resetZ, p.raidResetCommand(), false);
        p.set(resetX, resetY + 1, resetZ, pressurePlate);
        p.set(commandX, commandY - 1, commandZ, frame);
    }

    private static void buildXericEntrance(ArenaPlacer p) {
        p.fill(-168, 0, -197, -132, 0, -188, state(Blocks.POLISHED_TUFF));
        for (int x : new int[]{-166, -134}) {
            p.fill(x - 2, 1, -192, x + 2, 20, -188, state(Blocks.TUFF_BRICKS));
            p.fill(x - 4, 21, -194, x + 4, 24, -186, state(Blocks.COPPER_BLOCK));
        }
        archwayZ(p, -150, 0, -188, 10, 16, 3, state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
    }

    private static void buildCoxMainEntranceStaircase(ArenaPlacer p) {
        openStairZ(p, -150, -190, 0, -122, 48, 8, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
    }

    private static void buildCoxGlassDomes(ArenaPlacer p) {
        p.ellipsoidDome(-150, 0, -190, 18, 12, 14, state(Blocks.TUFF_BRICKS), state(Blocks.LIGHT_BLUE_STAINED_GLASS));
        clearCoxOlmDomeSkirt(p);
        p.ellipsoidDome(100, 14, 205, 70, 60, 30, state(Blocks.COPPER_BLOCK), state(Blocks.LIGHT_BLUE_STAINED_GLASS));
        p.ellipsoidDome(100, 0, 250, 28, 18, 12, state(Blocks.POLISHED_TUFF), state(Blocks.CYAN_STAINED_GLASS));
    }

    private static void clearCoxOlmDomeSkirt(ArenaPlacer p) {
        for (int x = -70; x <= 70; x++) for (int z = -60; z <= 60; z++) for (int y = 1; y <= 14; y++) {
            if (isDomeBoundary(x, y, z, 70, 60, 36)) p.set(100 + x, y, 205 + z, state(Blocks.AIR));
        }
    }

    private static void carveCoxDomeEntrances(ArenaPlacer p) {
        p.fill(-156, 1, -204, -144, 9, -197, state(Blocks.AIR));
        p.fill(-156, 1, -183, -144, 9, -176, state(Blocks.AIR));
        archwayZ(p, -150, 0, -202, 6, 9, 2, state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        archwayZ(p, -150, 0, -178, 6, 9, 2, state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        p.fill(143, 1, 156, 157, 10, 170, state(Blocks.AIR));
        archwayZ(p, 150, 0, 162, 6, 9, 2, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
        p.fill(105, 1, 244, 119, 10, 258, state(Blocks.AIR));
        archwayZ(p, 112, 0, 250, 6, 9, 2, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
        p.fill(106, 1, 230, 118, 8, 238, state(Blocks.AIR));
        p.fill(94, 1, 263, 106, 8, 272, state(Blocks.AIR));
        archwayZ(p, 112, 0, 234, 5, 7, 2, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
        archwayZ(p, 100, 0, 268, 5, 7, 2, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
    }

    private static void buildOlmCavern(ArenaPlacer p) {
        vaultedRoom(p, 100, 0, 205, 60, 42, 16, 8, state(Blocks.POLISHED_DEEPSLATE), state(Blocks.COPPER_BLOCK), state(Blocks.DEEPSLATE_BRICKS), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        p.fill(41, 15, 164, 159, 31, 246, state(Blocks.AIR));
        ellipseFloorAt(p, 100, 1, 205, 38, 25, state(Blocks.DARK_PRISMARINE), state(Blocks.PRISMARINE));
        ellipseFloorAt(p, 100, 1, 205, 22, 14, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK));
        for (int[] point : new int[][]{{70,190},{130,190},{62,220},{130,220}}) {
            p.fill(point[0] - 2, 1, point[1] - 2, point[0] + 2, 8, point[1] + 2, state(Blocks.TUFF_BRICKS));
            p.set(point[0], 9, point[1], state(Blocks.COPPER_BLOCK));
        }
        p.fill(97, 2, 226, 103, 10, 237, state(Blocks.AIR));
        clearCoxOlmHandSpace(p);
        p.fill(118, 2, 224, 130, 8, 234, state(Blocks.AIR));
        for (int x : new int[]{50,150}) {
            p.fill(x - 2, 1, 180, x + 2, 16, 184, state(Blocks.COPPER_BLOCK));
            p.fill(x - 2, 1, 226, x + 2, 16, 230, state(Blocks.COPPER_BLOCK));
        }
    }

    private static void clearCoxOlmHandSpace(ArenaPlacer p) {
        p.fill(66, 2, 216, 86, 11, 240, state(Blocks.AIR));
        p.fill(60, 1, 218, 64, 8, 222, state(Blocks.TUFF_BRICKS));
        p.set(62, 9, 220, state(Blocks.COPPER_BLOCK));
    }

    private static void markOlmEncounterPart(OsrsNpcEntity entity, boolean rewardHead) {
        if (entity != null) GreatOlmEncounter.markPart(entity, rewardHead);
    }

    private static void buildAncientChestRoom(ArenaPlacer p) {
        vaultedRoom(p, 100, 0, 270, 18, 14, 9, 4, state(Blocks.POLISHED_TUFF), state(Blocks.GOLD_BLOCK), state(Blocks.TUFF_BRICKS), state(Blocks.CHISELED_TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        p.fill(91, 1, 266, 109, 1, 274, state(Blocks.GOLD_BLOCK));
        p.fill(96, 1, 278, 104, 7, 282, state(Blocks.AMETHYST_BLOCK));
        placeRaidBarrel(p, 88, 1, 270, Direction.SOUTH, RAW_FISH_RARE_LOOT);
        placeRaidBarrel(p, 112, 1, 270, Direction.SOUTH, COOKED_FISH_RARE_LOOT);
    }

    private static void buildCoxFillerGalleries(ArenaPlacer p) {
        buildXericSideRoom(p, -90, 30, -42, CoxFillerType.LIBRARY);
        buildXericSideRoom(p, 30, 30, -42, CoxFillerType.FORGE);
        buildXericSideRoom(p, 90, 30, -42, CoxFillerType.CRYSTAL_SHRINE);
        corridorZ(p, -90, -32, -14, 30, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        corridorZ(p, 30, -32, -14, 30, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        corridorZ(p, 90, -32, -18, 30, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));

        buildXericSideRoom(p, -90, 12, 52, CoxFillerType.DINING_HALL);
        buildXericSideRoom(p, 30, 12, 52, CoxFillerType.MAP_CHAMBER);
        buildXericSideRoom(p, 90, 12, 52, CoxFillerType.MEMORIAL);
        corridorZ(p, -90, 62, 80, 12, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        corridorZ(p, 30, 62, 82, 12, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
        corridorZ(p, 90, 62, 80, 12, 4, 7, state(Blocks.POLISHED_TUFF), state(Blocks.TUFF_BRICKS), state(Blocks.COPPER_BLOCK));
    }

    private static void buildXericSideRoom(ArenaPlacer p, int x, int y, int z, CoxFillerType type) {
        flatRoom(p, x, y, z, 14, 10, 9, state(Blocks.POLISHED_TUFF), state(Blocks.COPPER_BLOCK), state(Blocks.TUFF_BRICKS), state(Blocks.CHISELED_TUFF_BRICKS));
        openRoomEntranceZ(p, x, y, z + 10, 6, state(Blocks.COPPER_BLOCK));
        switch (type) {
            case LIBRARY -> {
                p.fill(x - 11, y + 1, z - 7, x - 8, y + 6, z + 7, state(Blocks.BOOKSHELF));
                p.fill(x + 8, y + 1, z - 7, x + 11, y + 6, z + 7, state(Blocks.CHISELED_BOOKSHELF));
                p.set(x - 3, y + 1, z, state(Blocks.LECTERN));
                p.set(x + 3, y + 1, z, state(Blocks.LECTERN));
            }
            case FORGE -> {
                p.fill(x - 10, y + 1, z - 6, x - 6, y + 3, z + 6, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
                for (int dz : new int[]{-4,0,4}) p.set(x - 6, y + 1, z + dz, state(Blocks.BLAST_FURNACE));
                p.fill(x + 6, y + 1, z - 6, x + 10, y + 2, z + 6, state(Blocks.CUT_COPPER));
                p.fill(x - 3, y + 1, z - 3, x + 3, y + 1, z + 3, state(Blocks.MAGMA_BLOCK));
                p.set(x, y + 2, z, state(Blocks.ANVIL));
            }
            case CRYSTAL_SHRINE -> {
                ellipseFloorAt(p, x, y + 1, z, 9, 6, state(Blocks.CALCITE), state(Blocks.AMETHYST_BLOCK));
                obelisk(p, x, y + 2, z, 7, state(Blocks.AMETHYST_BLOCK), state(Blocks.COPPER_BLOCK));
                p.set(x - 8, y + 2, z, state(Blocks.SOUL_LANTERN));
                p.set(x + 8, y + 2, z, state(Blocks.SOUL_LANTERN));
            }
            case DINING_HALL -> {
                for (int dz : new int[]{-5,5}) {
                    p.fill(x - 9, y + 1, z + dz - 1, x + 9, y + 1, z + dz + 1, state(Blocks.DARK_OAK_PLANKS));
                    p.set(x - 7, y + 2, z + dz, state(Blocks.CAKE));
                    p.set(x + 7, y + 2, z + dz, state(Blocks.MELON));
                }
            }
            case MAP_CHAMBER -> {
                checkerFloor(p, x, y + 1, z, 10, 7, state(Blocks.BLUE_TERRACOTTA), state(Blocks.GREEN_TERRACOTTA), 3);
                p.set(x - 6, y + 2, z, state(Blocks.LECTERN));
                p.set(x + 6, y + 2, z, state(Blocks.CARTOGRAPHY_TABLE));
                p.fill(x - 1, y + 2, z - 1, x + 1, y + 5, z + 1, state(Blocks.SEA_LANTERN));
            }
            case MEMORIAL -> {
                for (int dx : new int[]{-8,0,8}) {
                    p.fill(x + dx - 2, y + 1, z - 2, x + dx + 2, y + 5, z + 2, state(Blocks.BONE_BLOCK));
                    p.set(x + dx, y + 6, z, state(Blocks.SOUL_LANTERN));
                }
            }
            default -> {}
        }
        addRoomLanterns(p, x, y, z, 14, 10, 9, false);
    }

    private static void buildTobCastleShell(ArenaPlacer p) {
        BlockState wall = state(Blocks.DEEPSLATE_TILES);
        BlockState trim = state(Blocks.RED_NETHER_BRICKS);
        p.fill(-165,0,-285,-160,34,285, wall); p.fill(160,0,-285,165,34,285, wall); p.fill(-165,0,-285,165,34,-280, wall); p.fill(-165,0,280,165,34,285, wall);
        for (int z = -270; z <= 270; z += 18) { p.fill(-166, 35, z - 3, -158, 40, z + 3, trim); p.fill(158, 35, z - 3, 166, 40, z + 3, trim); }
        for (int x = -150; x <= 150; x += 18) { p.fill(x - 3, 35, -286, x + 3, 40, -278, trim); p.fill(x - 3, 35, 278, x + 3, 40, 286, trim); }
        for (int x : new int[]{-150,150}) for (int z : new int[]{-270,270}) cylinderTower(p, x, 0, z, 15, 54, wall, trim);
        for (int x : new int[]{-66,-33,0,33,66}) for (int z : new int[]{-252,-210,-168}) { p.fill(x - 3, 0, z - 3, x + 3, 52, z + 3, state(Blocks.POLISHED_BLACKSTONE_BRICKS)); p.fill(x - 5, 0, z - 5, x + 5, 3, z + 5, trim); }
        p.fill(-82,48,-272,82,52,-148, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
    }

    private static void buildTobCastleCourtyard(ArenaPlacer p) {
        BlockState path = state(Blocks.POLISHED_BLACKSTONE);
        BlockState trim = state(Blocks.RED_NETHER_BRICKS);
        corridorX(p, -145, 145, 0, -262, 7, 9, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorX(p, -145, 145, 0, 262, 7, 9, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorZ(p, -145, -262, 262, 0, 7, 9, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorZ(p, 145, -262, 262, 0, 7, 9, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorX(p, -145, 145, 0, 128, 5, 8, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorX(p, -145, 145, 0, -128, 5, 8, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorZ(p, -118, -248, 248, 0, 5, 8, path, state(Blocks.DEEPSLATE_TILES), trim);
        corridorZ(p, 118, -248, 248, 0, 5, 8, path, state(Blocks.DEEPSLATE_TILES), trim);
        for (int z : new int[]{-220,-110,110,220}) { buildTobGarden(p, -88, z, state(Blocks.RED_NETHER_BRICKS)); buildTobGarden(p, 88, z, state(Blocks.GILDED_BLACKSTONE)); }
        buildTobSlayerMasterHouse(p, 0, 0);
        buildTobBar(p, -118, -190); buildTobBar(p, 118, 190);
        buildTobChurch(p, -118, -20); buildTobChurch(p, 118, 20);
        buildTobSmithy(p, 0, 116);
        buildTobLibrary(p, -96, 170); buildTobLibrary(p, 96, -170);
        buildTobDeadForest(p);
        buildTobGroundLights(p);
        buildTobOutskirtsRoutes(p);
        buildTobOutskirtsLoot(p);
        addCastleWindows(p);
    }

    private static void buildTobGarden(ArenaPlacer p, int x, int z, BlockState accent) {
        p.fill(x - 16, 0, z - 10, x + 16, 0, z + 10, state(Blocks.MOSS_BLOCK));
        p.fill(x - 16, 1, z - 10, x + 16, 1, z - 10, state(Blocks.AZALEA_LEAVES));
        p.fill(x - 16, 1, z + 10, x + 16, 1, z + 10, state(Blocks.AZALEA_LEAVES));
        p.fill(x - 16, 1, z - 10, x - 16, 1, z + 10, state(Blocks.AZALEA_LEAVES));
        p.fill(x + 16, 1, z - 10, x + 16, 1, z + 10, state(Blocks.AZALEA_LEAVES));
        p.fill(x - 2, 1, z - 8, x + 2, 1, z + 8, state(Blocks.POLISHED_BLACKSTONE));
        for (int dx : new int[]{-10, 10}) for (int dz : new int[]{-6, 6}) { p.fill(x + dx - 1, 1, z + dz - 1, x + dx + 1, 3, z + dz + 1, accent); p.set(x + dx, 4, z + dz, state(Blocks.LANTERN)); }
    }

    private static void addCastleWindows(ArenaPlacer p) {
        BlockState glass = state(Blocks.RED_STAINED_GLASS);
        for (int z = -240; z <= 240; z += 32) { p.fill(-166, 9, z - 2, -160, 13, z + 2, glass); p.fill(160, 9, z - 2, 166, 13, z + 2, glass); }
        for (int x = -128; x <= 128; x += 32) { p.fill(x - 2, 9, -286, x + 2, 13, -280, glass); p.fill(x - 2, 9, 280, x + 2, 13, 286, glass); }
    }

    private static void buildTobSlayerMasterHouse(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 22, 16, 10, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.RED_NETHER_BRICKS), state(Blocks.DEEPSLATE_TILES), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
        openRoomEntranceZ(p, x, 0, z + 16, 5, state(Blocks.RED_NETHER_BRICKS));
        p.fill(x - 14, 1, z - 8, x - 8, 3, z - 2, state(Blocks.BOOKSHELF));
        p.fill(x + 8, 1, z - 8, x + 14, 3, z - 2, state(Blocks.BOOKSHELF));
        p.fill(x - 10, 1, z + 6, x + 10, 1, z + 8, state(Blocks.RED_CARPET));
        p.set(x, 2, z, state(Blocks.LECTERN));
    }

    private static void buildTobDungeon(ArenaPlacer p) {
        BlockState floor = state(Blocks.DEEPSLATE_BRICKS);
        BlockState wall = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
        BlockState accent = state(Blocks.RED_NETHER_BRICKS);

        for (int x : new int[] { -92, 92 }) {
            for (int z : new int[] { -88, 88 }) {
                flatRoom(p, x, -22, z, 26, 18, 9, floor, accent, wall, state(Blocks.DEEPSLATE_TILES));
                int stairDoorZ = z > 0 ? z + 18 : z - 18;
                openRoomEntranceZ(p, x, -22, stairDoorZ, 5, accent);
                p.fill(x - 12, -21, z - 5, x + 12, -21, z + 5, state(Blocks.SOUL_SAND));
                p.set(x, -20, z, state(Blocks.SOUL_LANTERN));
            }
            openStairZ(p, x, 128, 0, 88, -22, 5, state(Blocks.DEEPSLATE_BRICKS), accent);
            openStairZ(p, x, -128, 0, -88, -22, 5, state(Blocks.DEEPSLATE_BRICKS), accent);
        }

        corridorX(p, -66, 66, -22, 0, 5, 8, floor, wall, accent);
        corridorZ(p, -66, -88, 88, -22, 5, 8, floor, wall, accent);
        corridorZ(p, 66, -88, 88, -22, 5, 8, floor, wall, accent);
        buildTobDungeonFiller(p);
        buildTobUnderbossDistricts(p);
    }

    private static void buildTobUnderbossDistricts(ArenaPlacer p) {
        int undercroftY = -22;
        int[] bossRows = new int[] { 230, 158, 68, 0, -92, -210 };
        BlockState floor = state(Blocks.DEEPSLATE_BRICKS);
        BlockState wall = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
        BlockState accent = state(Blocks.RED_NETHER_BRICKS);

        corridorZ(p, 0, -228, 248, undercroftY, 5, 7, floor, wall, accent);
        for (int row = 0; row < bossRows.length; row++) {
            int z = bossRows[row];
            corridorX(p, -24, 24, undercroftY, z, 5, 6, floor, wall, accent);
            for (int side : new int[] { -1, 1 }) {
                int x = side * 38;
                BlockState roof = row % 2 == 0 ? state(Blocks.RED_STAINED_GLASS) : state(Blocks.TINTED_GLASS);
                flatRoom(p, x, undercroftY, z, 13, 11, 9, floor, accent, wall, roof);
                openRoomEntranceX(p, undercroftY, x - side * 13, z, 4, accent);
                p.fill(x - 9, undercroftY + 1, z - 8, x - 7, undercroftY + 5, z + 7, state(Blocks.BOOKSHELF));
                p.fill(x + 7, undercroftY + 1, z - 8, x + 9, undercroftY + 5, z + 7,
                        state(Blocks.CHISELED_BOOKSHELF));
                p.fill(x - 5, undercroftY + 1, z - 7, x - 1, undercroftY + 1, z - 5, state(Blocks.RED_CARPET));
                p.fill(x + 1, undercroftY + 1, z + 5, x + 5, undercroftY + 1, z + 7, state(Blocks.BLACK_CARPET));
                p.set(x - 4, undercroftY + 1, z + 4, state(Blocks.CRAFTING_TABLE));
                p.set(x + 4, undercroftY + 1, z - 4, state(Blocks.SMITHING_TABLE));
                p.set(x, undercroftY + 1, z, state(Blocks.LECTERN));
                addRoomLanterns(p, x, undercroftY, z, 13, 11, 9, true);
            }
        }

        flatRoom(p, 0, undercroftY, -92, 23, 19, 11, state(Blocks.AMETHYST_BLOCK), state(Blocks.EMERALD_BLOCK),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.PURPLE_STAINED_GLASS));
        openRoomEntranceZ(p, 0, undercroftY, -73, 6, state(Blocks.EMERALD_BLOCK));
        openRoomEntranceZ(p, 0, undercroftY, -111, 6, state(Blocks.EMERALD_BLOCK));
        ellipseFloorAt(p, 0, undercroftY + 1, -92, 16, 12, state(Blocks.AMETHYST_BLOCK), state(Blocks.DIAMOND_BLOCK));
        for (int[] point : new int[][] { { -16, -102 }, { 16, -102 }, { -16, -82 }, { 16, -82 } }) {
            obelisk(p, point[0], undercroftY + 1, point[1], 8, state(Blocks.GILDED_BLACKSTONE),
                    state(Blocks.SEA_LANTERN));
        }
    }

    private static void buildTobBar(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 12, 8, 8, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.RED_NETHER_BRICKS),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
        openRoomEntranceZ(p, x, 0, z + 8, 4, state(Blocks.RED_NETHER_BRICKS));
        p.fill(x - 9, 1, z - 3, x + 9, 2, z - 1, state(Blocks.DARK_OAK_PLANKS));

        for (int dx : new int[] { -7, 0, 7 }) {
            ResourceKey<LootTable> table = dx < 0 ? RAW_FISH_COMMON_LOOT
                    : dx == 0 ? COOKED_FISH_COMMON_LOOT : RAW_FISH_UNCOMMON_LOOT;
            placeRaidBarrel(p, x + dx, 1, z + 3, Direction.NORTH, table);
            p.set(x + dx, 3, z - 2, state(Blocks.LANTERN));
        }
        p.set(x, 1, z + 1, state(Blocks.CAULDRON));
        p.set(x - 4, 1, z - 5, state(Blocks.BREWING_STAND));
        addRoomLanterns(p, x, 0, z, 12, 8, 8, true);
    }

    private static void buildTobChurch(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 14, 10, 10, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.GILDED_BLACKSTONE),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        openRoomEntranceZ(p, x, 0, z + 10, 5, state(Blocks.GILDED_BLACKSTONE));
        for (int dz : new int[] { -5, 0, 5 }) {
            p.fill(x - 10, 1, z + dz, x - 4, 1, z + dz + 1, state(Blocks.DARK_OAK_PLANKS));
            p.fill(x + 4, 1, z + dz, x + 10, 1, z + dz + 1, state(Blocks.DARK_OAK_PLANKS));
        }
        p.fill(x - 2, 1, z - 8, x + 2, 3, z - 5, state(Blocks.RED_NETHER_BRICKS));
        p.set(x, 4, z - 5, state(Blocks.BELL));
        p.fill(x - 11, 4, z - 2, x - 8, 7, z + 2, state(Blocks.RED_STAINED_GLASS));
        p.fill(x + 8, 4, z - 2, x + 11, 7, z + 2, state(Blocks.RED_STAINED_GLASS));
        addRoomLanterns(p, x, 0, z, 14, 10, 10, true);
    }

    private static void buildTobSmithy(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 14, 9, 9, state(Blocks.DEEPSLATE_BRICKS), state(Blocks.RED_NETHER_BRICKS),
                state(Blocks.POLISHED_BLACKSTONE_BRICKS), state(Blocks.DEEPSLATE_TILES));
        openRoomEntranceZ(p, x, 0, z + 9, 5, state(Blocks.RED_NETHER_BRICKS));
        for (int dx : new int[] { -9, -3, 3, 9 }) {
            p.set(x + dx, 1, z - 5, state(Blocks.BLAST_FURNACE));
            p.set(x + dx, 2, z - 4, state(Blocks.CHAIN));
        }
        p.fill(x - 9, 1, z + 3, x + 9, 2, z + 5, state(Blocks.POLISHED_BLACKSTONE));
        p.set(x - 5, 3, z + 4, state(Blocks.ANVIL));
        p.set(x, 3, z + 4, state(Blocks.SMITHING_TABLE));
        p.set(x + 5, 3, z + 4, state(Blocks.GRINDSTONE));
        addRoomLanterns(p, x, 0, z, 14, 9, 9, false);
    }

    private static void buildTobLibrary(ArenaPlacer p, int x, int z) {
        flatRoom(p, x, 0, z, 13, 9, 9, state(Blocks.POLISHED_BLACKSTONE), state(Blocks.RED_NETHER_BRICKS),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.POLISHED_BLACKSTONE_BRICKS));
        openRoomEntranceZ(p, x, 0, z + 9, 4, state(Blocks.RED_NETHER_BRICKS));
        p.fill(x - 10, 1, z - 7, x - 7, 6, z + 6, state(Blocks.BOOKSHELF));
        p.fill(x + 7, 1, z - 7, x + 10, 6, z + 6, state(Blocks.CHISELED_BOOKSHELF));
        p.set(x - 4, 1, z, state(Blocks.LECTERN));
        p.set(x + 4, 1, z, state(Blocks.LECTERN));
        p.set(x, 1, z - 3, state(Blocks.ENCHANTING_TABLE));
        addRoomLanterns(p, x, 0, z, 13, 9, 9, false);
    }

    private static void buildTobDeadTree(ArenaPlacer p, int x, int y, int z) {
        p.fill(x, y + 1, z, x, y + 7, z, state(Blocks.DARK_OAK_LOG));
        p.fill(x - 3, y + 4, z, x + 3, y + 4, z, state(Blocks.DARK_OAK_LOG));
        p.fill(x, y + 6, z - 3, x, y + 6, z + 3, state(Blocks.DARK_OAK_LOG));
        p.set(x - 4, y + 1, z + 2, state(Blocks.DEAD_BUSH));
        p.set(x + 4, y + 1, z - 2, state(Blocks.DEAD_BUSH));
        p.set(x + 2, y + 5, z + 1, state(Blocks.COBWEB));
    }

    private static void buildTobDeadForest(ArenaPlacer p) {
        int[][] trees = new int[][] {
                { -58, -178 }, { 58, -178 }, { -58, 178 }, { 58, 178 },
                { -108, -148 }, { 108, 148 }, { -46, -30 }, { 46, 30 },
                { -78, -250 }, { -78, -190 }, { -78, -145 }, { -78, -70 }, { -78, -25 }, { -78, 25 },
                { -78, 70 }, { -78, 145 }, { -78, 190 }, { -78, 250 },
                { 78, -250 }, { 78, -190 }, { 78, -145 }, { 78, -70 }, { 78, -25 }, { 78, 25 },
                { 78, 70 }, { 78, 145 }, { 78, 190 }, { 78, 250 },
                { -104, -250 }, { -104, -205 }, { -104, -145 }, { -104, -82 }, { -104, 62 }, { -104, 90 },
                { -104, 150 }, { -104, 250 }, { 104, -250 }, { 104, -205 }, { 104, -145 }, { 104, -82 }, { 104, 62 },
                { 104, 90 }, { 104, 150 }, { 104, 250 },
                { -132, -245 }, { -132, -118 }, { -132, 10 }, { -132, 160 }, { -132, 245 },
                { 132, -245 }, { 132, -118 }, { 132, 52 }, { 132, 160 }, { 132, 245 },
                { -58, -245 }, { 58, -245 }, { -58, -215 }, { 58, -215 }, { -58, -150 }, { 58, -150 },
                { -58, -110 }, { 58, -110 }, { -58, -65 }, { 58, -65 }, { -58, 65 }, { 58, 65 },
                { -58, 110 }, { 58, 110 }, { -58, 150 }, { 58, 150 }, { -58, 215 }, { 58, 215 },
                { -58, 245 }, { 58, 245 }
        };
        for (int[] tree : trees) {
            buildTobDeadTree(p, tree[0], 0, tree[1]);
        }
        for (int[] tree : new int[][] { { -86, -86 }, { 86, 86 }, { -86, 45 }, { 86, -45 }, { -88, -150 },
                { 88, 150 } }) {
            buildTobRootedDeadTree(p, tree[0], 0, tree[1]);
        }
    }

    private static void buildTobRootedDeadTree(ArenaPlacer p, int x, int y, int z) {
        BlockState vertical = state(Blocks.STRIPPED_DARK_OAK_LOG).setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState alongX = state(Blocks.DARK_OAK_LOG).setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        BlockState alongZ = state(Blocks.DARK_OAK_LOG).setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);

        p.fill(x - 1, y + 1, z, x, y + 11, z + 1, vertical);
        p.fill(x - 7, y + 1, z, x - 2, y + 1, z, alongX);
        p.fill(x + 1, y + 1, z + 1, x + 7, y + 1, z + 1, alongX);
        p.fill(x, y + 1, z - 6, x, y + 1, z - 1, alongZ);
        p.fill(x - 1, y + 1, z + 2, x - 1, y + 1, z + 7, alongZ);
        p.fill(x - 6, y + 8, z, x + 5, y + 8, z, alongX);
        p.fill(x, y + 10, z - 5, x, y + 10, z + 6, alongZ);
        p.fill(x - 4, y + 12, z + 1, x + 3, y + 12, z + 1, alongX);
        p.set(x - 6, y + 2, z + 2, state(Blocks.DEAD_BUSH));
        p.set(x + 6, y + 2, z - 2, state(Blocks.DEAD_BUSH));
        p.set(x - 4, y + 9, z + 1, state(Blocks.COBWEB));
        p.set(x + 3, y + 11, z - 1, state(Blocks.COBWEB));
    }

    private static void buildTobGroundLights(ArenaPlacer p) {
        for (int x : new int[] { -66, 66 }) {
            for (int z = -240; z <= 240; z += 32) {
                placeTobEmitter(p, x, 0, z, state(Blocks.SEA_LANTERN));
            }
        }
    }

    private static void buildTobOutskirtsRoutes(ArenaPlacer p) {
        BlockState floor = state(Blocks.POLISHED_DEEPSLATE);
        BlockState edge = state(Blocks.RED_NETHER_BRICKS);
        for (int z : new int[] { -245, -190, -65, 65, 190, 245 }) {
            buildTobOpenPathX(p, -140, -58, z, 3, floor, edge);
            buildTobOpenPathX(p, 58, 140, z, 3, floor, edge);
        }
        for (int x : new int[] { -66, 66 }) {
            buildTobOpenPathZ(p, x, -262, 262, 3, floor, edge);
        }
        carveTobCourtyardJunctions(p, floor, edge);
    }

    private static void carveTobCourtyardJunctions(ArenaPlacer p, BlockState floor, BlockState edge) {
        for (int x : new int[] { -145, 145 }) {
            p.fill(x - 6, 1, -262, x + 6, 7, 262, state(Blocks.AIR));
            p.fill(x - 6, 0, -262, x + 6, 0, 262, floor);
        }
        for (int x : new int[] { -118, 118 }) {
            p.fill(x - 4, 1, -248, x + 4, 7, 248, state(Blocks.AIR));
            p.fill(x - 4, 0, -248, x + 4, 0, 248, floor);
        }
        for (int z : new int[] { -262, 262 }) {
            p.fill(-145, 1, z - 6, 145, 7, z + 6, state(Blocks.AIR));
            p.fill(-145, 0, z - 6, 145, 0, z + 6, floor);
        }
        for (int z : new int[] { -128, 128 }) {
            p.fill(-145, 1, z - 4, 145, 7, z + 4, state(Blocks.AIR));
            p.fill(-145, 0, z - 4, 145, 0, z + 4, floor);
        }
    }

    private static void buildTobOpenPathX(ArenaPlacer p, int x1, int x2, int z, int halfWidth, BlockState floor,
            BlockState edge) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        p.fill(minX, 1, z - halfWidth, maxX, 7, z + halfWidth, state(Blocks.AIR));
        p.fill(minX, 0, z - halfWidth, maxX, 0, z + halfWidth, floor);
        p.fill(minX, 0, z - halfWidth, maxX, 0, z - halfWidth, edge);
        p.fill(minX, 0, z + halfWidth, maxX, 0, z + halfWidth, edge);
    }

    private static void buildTobOpenPathZ(ArenaPlacer p, int x, int z1, int z2, int halfWidth, BlockState floor,
            BlockState edge) {
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        p.fill(x - halfWidth, 1, minZ, x + halfWidth, 7, maxZ, state(Blocks.AIR));
        p.fill(x - halfWidth, 0, minZ, x + halfWidth, 0, maxZ, floor);
        p.fill(x - halfWidth, 0, minZ, x - halfWidth, 0, maxZ, edge);
        p.fill(x + halfWidth, 0, minZ, x + halfWidth, 0, maxZ, edge);
    }

    private static void buildTobOutskirtsLoot(ArenaPlacer p) {
        buildTobLootNook(p, -136, 1, 235, Direction.SOUTH, COMMON_LOOT, RAW_FISH_COMMON_LOOT,
                state(Blocks.IRON_BLOCK));
        buildTobLootNook(p, 136, 1, 235, Direction.SOUTH, COMMON_LOOT, COOKED_FISH_COMMON_LOOT,
                state(Blocks.IRON_BLOCK));
        buildTobLootNook(p, -136, 1, -235, Direction.NORTH, COMMON_LOOT, RAW_FISH_COMMON_LOOT,
                state(Blocks.IRON_BLOCK));
        buildTobLootNook(p, 136, 1, -235, Direction.NORTH, COMMON_LOOT, COOKED_FISH_COMMON_LOOT,
                state(Blocks.IRON_BLOCK));
        buildTobLootNook(p, -108, 1, 205, Direction.SOUTH, UNCOMMON_LOOT, RAW_FISH_UNCOMMON_LOOT,
                state(Blocks.COPPER_BLOCK));
        buildTobLootNook(p, 108, 1, 205, Direction.SOUTH, UNCOMMON_LOOT, COOKED_FISH_UNCOMMON_LOOT,
                state(Blocks.COPPER_BLOCK));
        buildTobLootNook(p, -108, 1, -205, Direction.NORTH, UNCOMMON_LOOT, RAW_FISH_UNCOMMON_LOOT,
                state(Blocks.COPPER_BLOCK));
        buildTobLootNook(p, 108, 1, -205, Direction.NORTH, UNCOMMON_LOOT, COOKED_FISH_UNCOMMON_LOOT,
                state(Blocks.COPPER_BLOCK));
        buildTobLootNook(p, -136, 1, 95, Direction.EAST, RARE_LOOT, RAW_FISH_RARE_LOOT,
                state(Blocks.DIAMOND_BLOCK));
        buildTobLootNook(p, 136, 1, -95, Direction.WEST, RARE_LOOT, COOKED_FISH_RARE_LOOT,
                state(Blocks.DIAMOND_BLOCK));
        buildTobLootNook(p, -136, 1, -15, Direction.EAST, EPIC_LOOT, RAW_FISH_RARE_LOOT,
                state(Blocks.EMERALD_BLOCK));
        buildTobLootNook(p, 136, 1, 15, Direction.WEST, EPIC_LOOT, COOKED_FISH_RARE_LOOT,
                state(Blocks.EMERALD_BLOCK));
    }

    private static void buildTobLootNook(ArenaPlacer p, int x, int y, int z, Direction facing, ResourceKey<LootTable> chestLoot,
                                         ResourceKey<LootTable> barrelLoot, BlockState marker) {
        int backX = x - facing.getStepX() * 2;
        int backZ = z - facing.getStepZ() * 2;
        if (facing.getAxis() == Direction.Axis.Z) {
            p.fill(x - 3, y, backZ, x + 3, y + 3, backZ, state(Blocks.BOOKSHELF));
            p.fill(x - 2, y + 1, backZ, x + 2, y + 2, backZ, state(Blocks.CHISELED_BOOKSHELF));
        } else {
            p.fill(backX, y, z - 3, backX, y + 3, z + 3, state(Blocks.BOOKSHELF));
            p.fill(backX, y + 1, z - 2, backX, y + 2, z + 2, state(Blocks.CHISELED_BOOKSHELF));
        }
        p.set(x, y - 1, z, marker);
        p.fill(x, y, z, x, y + 1, z, state(Blocks.AIR));
        p.lootChest(x, y, z, facing, chestLoot);
        if (facing.getAxis() == Direction.Axis.Z) {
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
                p.fill(x - 8, y + 1, z - 3, x + 8, y + 5, z + 3, state(Blocks.AIR));
            }
            case SOTETSEG -> {
                checkerFloor(p, x, y + 1, z, 38, 24, state(Blocks.BLACKSTONE), state(Blocks.RED_NETHER_BRICKS), 4);
                for (int mz = -18; mz <= 18; mz += 9) {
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
        int startZ = from.z() > to.z() ? from.z() - from.halfZ() + 1 : from.z() + from.halfZ() - 1;
        int endZ = from.z() > to.z() ? to.z() + to.halfZ() - 1 : to.z() - to.halfZ() + 1;
        stairCorridorZ(p, 0, startZ, from.floorY(), endZ, to.floorY(), 7, 12,
                state(Blocks.POLISHED_BLACKSTONE_BRICKS), state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        int archZ = (startZ + endZ) / 2;
        int run = Math.max(1, Math.abs(endZ - startZ));
        int archDistance = Math.abs(archZ - startZ);
        int archFloorY = compactStairY(archDistance, run, from.floorY(), to.floorY());
        archwayZ(p, 0, archFloorY, archZ, 8, 13, 3,
                state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
    }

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
                BlockState shelf = Math.floorMod(dz + index, 2) == 0
                        ? state(Blocks.BOOKSHELF)
                        : state(Blocks.CHISELED_BOOKSHELF);
                p.fill(-7, floorY + 2, midpointZ + dz, -7, floorY + 5, midpointZ + dz, shelf);
                p.fill(7, floorY + 2, midpointZ + dz, 7, floorY + 5, midpointZ + dz, shelf);
            }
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
        p.fill(x - 2, 11, z - 2, x + 2, 14, z + 2, state(Blocks.AIR));
        openRoomEntranceZ(p, x, 14, z + 8, 3, accent);

        // Bridge runs outward from the tower to the map edge on its side.
        int bridgeStart = x < 0 ? -160 : x + 10;
        int bridgeEnd = x < 0 ? x - 10 : 160;
        p.fill(bridgeStart, 10, z - 3, bridgeEnd, 10, z + 3, wall);
        p.fill(bridgeStart, 11, z - 4, bridgeEnd, 12, z - 4, state(Blocks.IRON_BARS));
        p.fill(bridgeStart, 11, z + 4, bridgeEnd, 12, z + 4, state(Blocks.IRON_BARS));
        for (int bridgeX = Math.min(bridgeStart, bridgeEnd) + 6; bridgeX < Math.max(bridgeStart, bridgeEnd); bridgeX += 10) {
            p.set(bridgeX, 11, z, state(Blocks.SOUL_LANTERN));
        }
    }

    private static void spawnSlayerTriad(ArenaPlacer p, Supplier<EntityType<OsrsNpcEntity>> type, int x, int y, int z) {
        p.spawnRespawningNpcAt(type, x, y, z - 4, 1);
        p.spawnRespawningNpcAt(type, x, y, z, 1);
        p.spawnRespawningNpcAt(type, x, y, z + 4, 1);
    }

    // --- slayer encounter population --------------------------------------------

    private static void populateTobSlayerNpcs(ArenaPlacer placer) {
        // Three same-type copies per triad on both sides of the hall, plus pairs
        // at the landing and the pylon level.
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.GARGOYLE::get, -121, 15, 215);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.BASILISK_KNIGHT::get, 121, 15, 215);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.ABYSSAL_DEMON::get, -121, 15, 85);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.NECHRYAEL::get, 121, 15, 85);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.DARK_BEAST::get, -121, 15, -45);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.BLOODVELD::get, 121, 15, -45);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.DUST_DEVIL::get, -121, 15, -165);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.ABERRANT_SPECTRE::get, 121, 15, -165);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.BANSHEE::get, -145, 1, 225);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.CAVE_HORROR::get, 145, 1, 225);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.BLOODVELD::get, -145, 1, 105);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.DUST_DEVIL::get, 145, 1, 105);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.NECHRYAEL::get, -145, 1, -105);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.ABERRANT_SPECTRE::get, 145, 1, -105);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.ABYSSAL_DEMON::get, -145, 1, -225);
        spawnTobSlayerTriad(placer, OsrsGeneratedContent.DARK_BEAST::get, 145, 1, -225);
        spawnTobSlayerPair(placer, OsrsGeneratedContent.TUROTH::get, -10, 13, 112);
        spawnTobSlayerPair(placer, OsrsGeneratedContent.KURASK::get, 10, 13, 112);
        spawnTobSlayerPair(placer, OsrsGeneratedContent.BASILISK::get, -10, 29, -47);
        spawnTobSlayerPair(placer, OsrsGeneratedContent.CAVE_HORROR::get, 10, 29, -47);
        placer.set(0, -1, 0, state(Blocks.CHISELED_POLISHED_BLACKSTONE));
    }

    // --- underboss encounter population ------------------------------------------

    private static void populateTobUnderbossEncounters(ArenaPlacer placer) {
        List<Supplier<EntityType<OsrsNpcEntity>>> basementTypes = List.of(
                OsrsGeneratedContent.BANSHEE::get, OsrsGeneratedContent.CAVE_HORROR::get,
                OsrsGeneratedContent.BLOODVELD::get, OsrsGeneratedContent.DUST_DEVIL::get,
                OsrsGeneratedContent.NECHRYAEL::get, OsrsGeneratedContent.ABERRANT_SPECTRE::get,
                OsrsGeneratedContent.ABYSSAL_DEMON::get, OsrsGeneratedContent.DARK_BEAST::get,
                OsrsGeneratedContent.TUROTH::get, OsrsGeneratedContent.KURASK::get,
                OsrsGeneratedContent.BASILISK::get, OsrsGeneratedContent.GARGOYLE::get
        );
        // Twelve quartets: one type on each side of every row.
        int[] bossRows = {230, 158, 68, 0, -92, -210};
        int typeIndex = 0;
        for (int z : bossRows) {
            for (int side : new int[]{-1, 1}) {
                spawnTobSlayerQuartet(placer, basementTypes.get(typeIndex++), side * 38, -21, z);
            }
        }

        // A single larger, tougher gemstone crab in the middle of one row.
        OsrsNpcEntity crab = placer.spawnRespawningNpcAt(OsrsGeneratedContent.GEMSTONE_CRAB::get, 0, -21, -92, 4);
        markCurrentTobSlayer(crab);
        if (crab != null && crab.getAttribute(Attributes.MAX_HEALTH) != null) {
            crab.setArenaScale(2.0F);
            crab.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1600.0);
            crab.setHealth(crab.getMaxHealth());
        }
        placer.set(2, -1, 0, state(Blocks.AMETHYST_BLOCK));
    }

    /**
     * Four same-type copies placed around the given point.
     */
    private static void spawnTobSlayerQuartet(ArenaPlacer placer,
                                              Supplier<EntityType<OsrsNpcEntity>> type,
                                              int x, int y, int z) {
        for (int[] offset : new int[][]{{-4, -3}, {4, -3}, {-4, 3}, {4, 3}}) {
            markCurrentTobSlayer(placer.spawnRespawningNpcAt(
                    type, x + offset[0], y, z + offset[1], 1));
        }
    }

    // --- ambient NPC population --------------------------------------------------

    private static void populateTobAmbientNpcs(ArenaPlacer placer) {
        // Hunter rumour masters at fixed anchors.
        spawnGeneratedAmbientSet(placer,
                generatedNpcIds(OsrsGeneratedContent::isHunterRumourMaster),
                new int[][]{{-20, 1, 300}, {20, 1, 300}, {0, 13, 112}, {0, 29, -47}});

        // Hunter creatures in groups around the east and west group centres.
        spawnTobHunterGroups(placer, generatedNpcIds(id -> OsrsGeneratedContent.isHunterNpc(id)
                        && !OsrsGeneratedContent.isHunterRumourMaster(id)),
                new int[][]{{-66, 1, 240}, {66, 1, 240}, {-66, 1, 175}, {66, 1, 175},
                        {-66, 1, 80}, {66, 1, 80}, {-66, 1, -20}, {66, 1, -20},
                        {-66, 1, -140}, {66, 1, -140}, {-66, 1, -240}, {66, 1, -240}});

        // Thievable NPCs spread over their own anchors.
        spawnGeneratedAmbientSet(placer,
                generatedNpcIds(OsrsGeneratedContent::isThievableNpc),
                new int[][]{{-8, 1, 274}, {8, 1, 274}, {-12, 13, 112}, {12, 13, 112},
                        {-118, 1, 90}, {118, 1, 90}, {-118, 1, -20}, {118, 1, -20},
                        {-12, 29, -47}, {12, 29, -47}});

        placer.set(1, -1, 0, state(Blocks.LODESTONE));
    }

    private static int hunterGroupSize(String entityId) {
        return switch (entityId) {
            case "carnivorous_chinchompa", "orange_salamander",
                 "barb_tailed_kebbit", "spined_larupia" -> 4;
            case "black_salamander", "herbiboar", "sunlight_antelope" -> 6;
            case "tecu_salamander", "pyre_fox", "moonlight_antelope" -> 7;
            case "black_chinchompa", "red_salamander",
                 "dashing_kebbit", "horned_graahk",
                 "sabre_toothed_kyatt" -> 5;
            default -> 3;
        };
    }

    /**
     * Places one hunter at each oasis position, as far as both the positions and
     * the hunter ids reach.
     */
    private static void spawnToaOasisHunters(ArenaPlacer placer, List<String> hunterIds) {
        int[][] positions = {
                {49, 21, 72}, {115, 21, 72}, {82, 21, 49}, {82, 21, 95},
                {56, 21, 57}, {108, 21, 57}, {56, 21, 87}, {108, 21, 87}
        };
        for (int i = 0; i < Math.min(positions.length, hunterIds.size()); i++) {
            int[] position = positions[i];
            spawnPersistentNpcWithoutClearing(placer, hunterIds.get(i),
                    position[0], position[1], position[2]);
        }
    }

    private static void spawnTobHunterGroups(ArenaPlacer placer, List<String> hunterIds, int[][] groupCenters) {
        int[][] offsets = {{0, 0}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}, {3, 3}, {-3, -3}};
        for (int i = 0; i < hunterIds.size(); i++) {
            String entityId = hunterIds.get(i);
            int[] center = groupCenters[i % groupCenters.length];
            int cycle = i / groupCenters.length;
            int cycleOffsetX = cycle == 0 ? -5 : 5;
            int cycleOffsetZ = cycle == 0 ? -2 : 2;
            int groupSize = hunterGroupSize(entityId);
            for (int member = 0; member < groupSize; member++) {
                placer.spawnNpcByIdAt(entityId, center[0] + cycleOffsetX + offsets[member][0],
                        center[1], center[2] + cycleOffsetZ + offsets[member][1],
                        1);
            }
        }
    }

    private static List<String> generatedNpcIds(Predicate<ResourceLocation> selector) {
        return BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> "anotherscape".equals(id.getNamespace()))
                .filter(selector)
                .map(ResourceLocation::getPath)
                .sorted()
                .toList();
    }

    /**
     * Spreads the given entities round-robin over the anchors. When there are more
     * entities than anchors, later rounds are shifted sideways and backwards so they
     * do not stack. With no anchors, nothing is spawned.
     */
    private static void spawnGeneratedAmbientSet(ArenaPlacer placer, List<String> entityIds, int[][] anchors) {
        if (anchors.length == 0) {
            return;
        }
        boolean clusterPairs = entityIds.size() > anchors.length;
        for (int i = 0; i < entityIds.size(); i++) {
            int[] anchor = anchors[i % anchors.length];
            int tier = i / anchors.length;
            int offsetX = clusterPairs ? ((tier % 2 == 0) ? -2 : 2) : 0;
            int offsetZ = clusterPairs ? (tier / 2) * 3 : 0;
            placer.spawnNpcByIdAt(entityIds.get(i), anchor[0] + offsetX, anchor[1], anchor[2] + offsetZ, 1);
        }
    }

    /**
     * Gives every town house a primary resident (a hunter rumour master in master
     * homes, otherwise a hunter) and a hunter companion beside it. Residents are
     * anchored and never clear blocks.
     */
    private static void populateToaHouseResidents(ArenaPlacer placer) {
        List<String> hosts = generatedNpcIds(OsrsGeneratedContent::isHunterRumourMaster);
        List<String> civilians = generatedNpcIds(id -> OsrsGeneratedContent.isHunterNpc(id)
                && !OsrsGeneratedContent.isHunterRumourMaster(id));
        int masterSlot = 0;
        int hunterSlot = 0;
        // The companion stands one block to the side of the primary resident; the
        // side depends on the house template.
        for (ToaTownHouse town : TOA_TOWN_HOUSES) {
            int[] primaryOffset = rotateTownOffset(town.residentOffsetX(), town.residentOffsetZ(), town.rotation());
            int toward = switch (town.templateName()) {
                case "home_2", "stable_1", "stable_2" -> -1;
                default -> 1;
            };
            int[] companionOffset = rotateTownOffset(
                    town.residentOffsetX() + toward, town.residentOffsetZ(), town.rotation());
            if (town.masterHome() && !hosts.isEmpty()) {
                String host = hosts.get(Math.floorMod(masterSlot++, hosts.size()));
                spawnAnchoredNpcWithoutClearing(placer, host,
                        town.x() + primaryOffset[0], town.baseY() + town.residentY(),
                        town.z() + primaryOffset[1]);
            } else if (!civilians.isEmpty()) {
                String resident = civilians.get(Math.floorMod(hunterSlot++, civilians.size()));
                spawnAnchoredNpcWithoutClearing(placer, resident,
                        town.x() + primaryOffset[0], town.baseY() + town.residentY(),
                        town.z() + primaryOffset[1]);
            }
            if (!civilians.isEmpty()) {
                String resident = civilians.get(Math.floorMod(hunterSlot++, civilians.size()));
                spawnAnchoredNpcWithoutClearing(placer, resident,
                        town.x() + companionOffset[0], town.baseY() + town.residentY(),
                        town.z() + companionOffset[1]);
            }
        }
    }

    private static int[] rotateTownOffset(int x, int z, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new int[]{-z, x};
            case CLOCKWISE_180 -> new int[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }

    private static void populateToaStreetCitizens(ArenaPlacer placer) {
        List<String> civilians = generatedNpcIds(OsrsGeneratedContent::isThievableNpc);
        List<String> citizens = generatedNpcIds(id -> OsrsGeneratedContent.isHunterNpc(id)
                && !OsrsGeneratedContent.isHunterRumourMaster(id));
        List<String> hosts = generatedNpcIds(OsrsGeneratedContent::isHunterRumourMaster);
        List<String> population = new ArrayList<>();
        population.addAll(civilians);
        population.addAll(citizens);
        if (population.isEmpty()) {
            return;
        }
        // Street positions on every city tier, filled round-robin from the population.
        int[][] streetPositions = {
                {-82, 1, -68}, {82, 1, -68}, {-82, 1, 68}, {82, 1, 68},
                {-120, 1, 12}, {120, 1, 12}, {-18, 1, -120}, {18, 1, 120},
                {-64, 21, -46}, {64, 21, -46}, {-64, 21, 46}, {64, 21, 46},
                {-108, 21, 12}, {108, 21, 12}, {-12, 21, -108}, {12, 21, 108},
                {-56, 41, -42}, {56, 41, -42}, {-56, 41, 42}, {56, 41, 42},
                {-90, 41, 12}, {90, 41, 12}, {-12, 41, -90}, {12, 41, 90},
                {-48, 61, -38}, {48, 61, -38}, {-48, 61, 38}, {48, 61, 38},
                {-72, 61, 12}, {72, 61, 12}, {-12, 61, -72}, {12, 61, 72},
                {-40, 81, -34}, {40, 81, -34}, {-40, 81, 34}, {40, 81, 34},
                {-52, 81, 16}, {52, 81, 16}, {-14, 81, 48}, {14, 81, 48}
        };
        for (int index = 0; index < streetPositions.length; index++) {
            int[] position = streetPositions[index];
            spawnAnchoredNpcWithoutClearing(placer, population.get(index % population.size()),
                    position[0], position[1], position[2]);
        }
        // One hunter rumour master per city tier, if any exist.
        int[][] civicHosts = {
                {100, 1, 0}, {0, 21, 112}, {0, 41, 92}, {0, 61, 74}, {0, 81, -34}
        };
        for (int index = 0; index < civicHosts.length && !hosts.isEmpty(); index++) {
            int[] position = civicHosts[index];
            spawnAnchoredNpcWithoutClearing(placer, hosts.get(index % hosts.size()),
                    position[0], position[1], position[2]);
        }
        AnotherScape.LOGGER.info("Populated every ToA city tier with {} street citizens and {} civic hosts",
                streetPositions.length, hosts.isEmpty() ? 0 : civicHosts.length);
    }

    private static void spawnAnchoredNpcWithoutClearing(ArenaPlacer placer, String entityId, int x, int y, int z) {
        OsrsNpcEntity resident = spawnPersistentNpcWithoutClearing(placer, entityId, x, y, z);
        if (resident != null) {
            resident.setNoAi(true);
            resident.setDeltaMovement(Vec3.ZERO);
        }
    }

    private static void spawnTobSlayerTriad(ArenaPlacer placer, Supplier<EntityType<OsrsNpcEntity>> type, int x, int y, int z) {
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z - 4, 1));
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z, 1));
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z + 4, 1));
    }

    private static void spawnTobSlayerPair(ArenaPlacer placer, Supplier<EntityType<OsrsNpcEntity>> type, int x, int y, int z) {
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z - 3, 1));
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z + 3, 1));
    }

    private static void markCurrentTobSlayer(OsrsNpcEntity npc) {
        if (npc != null) {
            npc.getPersistentData().putBoolean("anotherscapeTobSlayerCurrent", true);
        }
    }

    // --- nylocas swarm population -------------------------------------------------

    private static void populateTobNylocasSwarm(ArenaPlacer placer) {
        TobRoom room = roomFor(TobRoomType.NYLOCAS);
        if (room == null) {
            return;
        }
        // Six rows of four small nylocas, cycling through the three styles.
        List<Supplier<EntityType<OsrsNpcEntity>>> smallStyles = List.of(
                OsrsGeneratedContent.NYLOCAS_ISCHYROS::get, OsrsGeneratedContent.NYLOCAS_TOXOBOLOS::get,
                OsrsGeneratedContent.NYLOCAS_HAGIOS::get);
        int[] laneX = {-42, -18, 18, 42};
        int[] rowOffsetZ = {-16, -10, -6, 8, 14, 20};
        for (int row = 0; row < rowOffsetZ.length; row++) {
            Direction facing = rowOffsetZ[row] < 0 ? Direction.SOUTH : Direction.NORTH;
            for (int column = 0; column < laneX.length; column++) {
                Supplier<EntityType<OsrsNpcEntity>> style = smallStyles.get((row + column) % smallStyles.size());
                placer.spawnRaidEncounterAt(style, room.x() + laneX[column], room.floorY() + 1, room.z() + rowOffsetZ[row],
                        0, facing, 2, TOB_GATE_3);
            }
        }
        // Six large nylocas around the field.
        placer.spawnRaidEncounterAt(OsrsGeneratedContent.NYLOCAS_ISCHYROS_LARGE::get,
                room.x() - 30, room.floorY() + 1, room.z() - 12, 1, Direction.SOUTH, 2, TOB_GATE_3);
        placer.spawnRaidEncounterAt(OsrsGeneratedContent.NYLOCAS_TOXOBOLOS_LARGE::get,
                room.x() + 30, room.floorY() + 1, room.z() - 12, 1, Direction.SOUTH, 2, TOB_GATE_3);
        placer.spawnRaidEncounterAt(OsrsGeneratedContent.NYLOCAS_HAGIOS_LARGE::get,
                room.x() - 42, room.floorY() + 1, room.z(), 1, Direction.EAST, 2, TOB_GATE_3);
        placer.spawnRaidEncounterAt(OsrsGeneratedContent.NYLOCAS_ISCHYROS_LARGE::get,
                room.x() + 42, room.floorY() + 1, room.z(), 1, Direction.WEST, 2, TOB_GATE_3);
        placer.spawnRaidEncounterAt(OsrsGeneratedContent.NYLOCAS_TOXOBOLOS_LARGE::get,
                room.x() - 30, room.floorY() + 1, room.z() + 12, 1, Direction.NORTH, 2, TOB_GATE_3);
        placer.spawnRaidEncounterAt(OsrsGeneratedContent.NYLOCAS_HAGIOS_LARGE::get,
                room.x() + 30, room.floorY() + 1, room.z() + 12, 1, Direction.NORTH, 2, TOB_GATE_3);
    }

    // --- Verzik outer dome and throne room ---------------------------------------

    private static void buildVerzikDomeAndThrone(ArenaPlacer placer) {
        int cx = 0;
        int floor = 52;
        int southZ = -268;
        int northZ = -152;

        // Outer dome shell with glass.
        placer.ellipsoidDome(cx, floor, -210, 72, 58, 60,
                state(Blocks.RED_NETHER_BRICKS), state(Blocks.RED_STAINED_GLASS));
        placer.fill(-14, floor + 1, northZ - 4, 14, floor + 20, northZ + 1, state(Blocks.AIR));
        placer.fill(-14, floor + 1, southZ - 1, 14, floor + 20, southZ + 4, state(Blocks.AIR));
        archwayZ(placer, cx, floor, northZ, 10, 18, 7, state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        archwayZ(placer, cx, floor, southZ, 10, 18, 7, state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        for (int x : new int[]{-54, -36, -18, 18, 36, 54}) {
            placer.fill(x - 2, floor + 1, southZ + 16, x + 2, floor + 24, southZ + 20, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
            placer.set(x, floor + 25, southZ + 18, state(Blocks.SOUL_LANTERN));
        }
        // Throne dais, seat and glass crown, then the central walkway.
        placer.fill(-22, floor + 1, southZ + 15, 22, floor + 6, southZ + 33, state(Blocks.RED_NETHER_BRICKS));
        placer.fill(-14, floor + 7, southZ + 19, 14, floor + 14, southZ + 29, state(Blocks.GOLD_BLOCK));
        placer.fill(-7, floor + 15, southZ + 21, 7, floor + 24, southZ + 27, state(Blocks.CRIMSON_PLANKS));
        placer.fill(-3, floor + 25, southZ + 22, 3, floor + 30, southZ + 26, state(Blocks.RED_STAINED_GLASS));
        placer.fill(-4, floor + 1, southZ + 10, 4, floor + 1, northZ - 10, state(Blocks.DEEPSLATE_TILES));
        addRaidRoomLighting(placer, cx, floor, -210, 72, 58);
    }

    // --- glass domes ---------------------------------------------------------------

    private static void buildTobGlassDomes(ArenaPlacer placer) {
        int domeRadius = 22;
        int domeHeight = 14;
        placer.ellipsoidDome(-88, 0, -220, domeRadius, domeHeight, 12,
                state(Blocks.RED_NETHER_BRICKS), state(Blocks.RED_STAINED_GLASS));
        placer.ellipsoidDome(88, 0, 220, domeRadius, domeHeight, 12,
                state(Blocks.GILDED_BLACKSTONE), state(Blocks.RED_STAINED_GLASS));
    }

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
        rebuildTobRaidStairs(p);
        lightTobRouteGrid(p);
        relightTobRaidRooms(p);
    }

    private static void rebuildTobRaidStairs(ArenaPlacer p) {
        corridorZ(p, 0, 258, 280, 0, 7, 12, state(Blocks.POLISHED_BLACKSTONE_BRICKS),
                state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        for (int i = 0; i < TOB_ROOMS.length - 1; i++) {
            TobRoom from = TOB_ROOMS[i];
            TobRoom to = TOB_ROOMS[i + 1];
            connectTobRooms(p, from, to);
        }
        openTobRoomEntrances(p);
    }

    private static void relightTobRaidRooms(ArenaPlacer p) {
        BlockPos materialMarker = p.pos(3, -1, 0);
        boolean migrateLegacyMaterials = !p.stateAt(materialMarker).is(Blocks.CRYING_OBSIDIAN);
        for (TobRoom room : TOB_ROOMS) {
            if (migrateLegacyMaterials) {
                migrateTobRoomFloor(p, room);
            }
            addRaidRoomLighting(p, room.x(), room.floorY(), room.z(), room.halfX(), room.halfZ());
            embedTobRoomEmitters(p, room);
        }
        removeLegacyVerzikFloorGold(p);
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
                    p.afterPlacement(() -> p.level().getChunkSource().getLightEngine().checkBlock(position));
                }
            }
        }
    }

    private static void placeTobEmitterIfStructural(ArenaPlacer p, int x, int y, int z,
            BlockState emitter, boolean floorOnly) {
        BlockPos position = p.pos(x, y, z);
        BlockState existing = p.stateAt(position);
        if (existing.equals(emitter)) {
            refreshTobLightGraph(p, position);
            return;
        }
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
        p.fill(-164, 11, -270, -161, 15, 270, state(Blocks.AIR));
        p.fill(-164, 10, -270, -161, 10, 270, floor);
        p.fill(161, 11, -270, 164, 15, 270, state(Blocks.AIR));
        p.fill(161, 10, -270, 164, 10, 270, floor);
        p.fill(-150, 11, -284, 150, 15, -281, state(Blocks.AIR));
        p.fill(-150, 10, -284, 150, 10, -281, floor);
        p.fill(-150, 11, 281, 150, 15, 284, state(Blocks.AIR));
        p.fill(-150, 10, 281, 150, 10, 284, floor);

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
            p.fill(corridorX - 6, -21, -6, corridorX + 6, -15, 6, state(Blocks.AIR));
            p.fill(corridorX - 6, -22, -6, corridorX + 6, -22, 6, floor);
        }
        for (int roomX : new int[] { -92, 92 }) {
            int corridorDoorX = roomX < 0 ? roomX + 26 : roomX - 26;
            for (int roomZ : new int[] { -88, 88 }) {
                openRoomEntranceX(p, -22, corridorDoorX, roomZ, 4, accent);
                int stairDoorZ = roomZ > 0 ? roomZ + 18 : roomZ - 18;
                openRoomEntranceZ(p, roomX, -22, stairDoorZ, 5, accent);
            }
        }
    }

	private static void buildTobWayfindingPlazas(ArenaPlacer p) {
		BlockState floor = state(Blocks.POLISHED_BLACKSTONE);
		BlockState edge = state(Blocks.GILDED_BLACKSTONE);
		for (int[] point : new int[][]{
				{-66, -65}, {66, -65}, {-66, 65}, {66, 65}
		}) {
			int x = point[0];
			int z = point[1];
			borderedFloor(p, x, 0, z, 5, 5, floor, edge);
			p.set(x, 0, z, state(Blocks.LODESTONE));
			p.fill(x - 4, 1, z - 5, x - 1, 1, z - 5, state(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB));
			p.fill(x + 1, 1, z + 5, x + 4, 1, z + 5, state(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB));
			lanternPost(p, x - 5, 1, z + 5, state(Blocks.RED_NETHER_BRICKS), true);
			lanternPost(p, x + 5, 1, z - 5, state(Blocks.RED_NETHER_BRICKS), true);
		}
	}

	private static void lightTobRouteGrid(ArenaPlacer p) {
		for (int x : new int[]{-145, -118, -66, 66, 118, 145}) {
			for (int z = -240; z <= 240; z += 24) {
				p.set(x, 0, z, state(Blocks.GLOWSTONE));
			}
		}
		for (int z : new int[]{-262, -128, 128, 262}) {
			for (int x = -132; x <= 132; x += 24) {
				p.set(x, 0, z, state(Blocks.GLOWSTONE));
			}
		}
		for (int z : new int[]{-245, -190, -65, 65, 190, 245}) {
			for (int x = 60; x <= 132; x += 18) {
				p.set(-x, 0, z, state(Blocks.GLOWSTONE));
				p.set(x, 0, z, state(Blocks.GLOWSTONE));
			}
		}
	}

	private static void buildTobTreasureVault(ArenaPlacer p) {
		flatRoom(p, 0, 52, -281, 16, 12, 11,
				state(Blocks.POLISHED_BLACKSTONE), state(Blocks.GOLD_BLOCK),
				state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
		corridorZ(p, 0, -268, -294, 52, 5, 9,
				state(Blocks.POLISHED_BLACKSTONE), state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
		p.fill(-11, 53, -286, 11, 53, -276, state(Blocks.GOLD_BLOCK));
		placeRaidBarrel(p, -12, 53, -276, Direction.NORTH, RAW_FISH_RARE_LOOT);
		placeRaidBarrel(p, 12, 53, -276, Direction.NORTH, COOKED_FISH_RARE_LOOT);
	}

	private static void spawnTobBoss(ArenaPlacer p, TobRoomType type, Supplier<EntityType<OsrsNpcEntity>> boss,
									 int stage, ArenaPlacer.RaidGate unlockGate) {
		for (TobRoom room : TOB_ROOMS) {
			if (room.type() == type) {
				int spawnZ = type == TobRoomType.BLOAT ? room.z() + 18 : room.z();
				p.spawnRaidBossAt(boss, room.x(), room.floorY() + 1, spawnZ, 3, stage, unlockGate);
				return;
			}
		}
	}

	private static TobRoom roomFor(TobRoomType type) {
		for (TobRoom room : TOB_ROOMS) {
			if (room.type() == type) {
				return room;
			}
		}
		return null;
	}

	private static void buildPyramidTier(ArenaPlacer p, int radius, int baseY, int tierHeight) {
		BlockState floor = state(Blocks.SMOOTH_SANDSTONE);
		BlockState wall = state(Blocks.CUT_SANDSTONE);
		BlockState trim = state(Blocks.GOLD_BLOCK);
		borderedFloor(p, 0, baseY, 0, radius, radius, floor, state(Blocks.CHISELED_SANDSTONE));
		p.fill(-radius, baseY + 1, -radius, -radius, baseY + tierHeight, radius, wall);
		p.fill(radius, baseY + 1, -radius, radius, baseY + tierHeight, radius, wall);
		p.fill(-radius, baseY + 1, -radius, radius, baseY + tierHeight, -radius, wall);
		p.fill(-radius, baseY + 1, radius, radius, baseY + tierHeight, radius, wall);
		int stripeY = baseY + tierHeight - 4;
		p.fill(-radius, stripeY, -radius, -radius, stripeY + 1, radius, trim);
		p.fill(radius, stripeY, -radius, radius, stripeY + 1, radius, trim);
		p.fill(-radius, stripeY, -radius, radius, stripeY + 1, -radius, trim);
		p.fill(-radius, stripeY, radius, radius, stripeY + 1, radius, trim);
		borderedFloor(p, 0, baseY + tierHeight, 0, radius, radius, floor, state(Blocks.CHISELED_SANDSTONE));
		int inset = 12;
		for (int x : new int[]{-radius + inset, radius - inset}) {
			for (int z : new int[]{-radius + inset, radius - inset}) {
				obelisk(p, x, baseY + 1, z, Math.min(15, tierHeight - 2),
						state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
			}
		}
	}

	private static void buildPyramidCrown(ArenaPlacer p) {
		p.fill(-30, 101, -30, 30, 113, 30, state(Blocks.AIR));
		ellipseFloorAt(p, 0, 100, 0, 33, 33, state(Blocks.DARK_PRISMARINE), state(Blocks.GOLD_BLOCK));
	}

	private static void buildToaExteriorWallGalleries(ArenaPlacer p) {
		int[][] tiers = {{140, 0}, {127, 20}, {105, 40}, {83, 60}, {60, 80}};
		for (int[] tier : tiers) {
			int radius = tier[0];
			int baseY = tier[1];
			int openingOffset = Math.max(24, radius / 2);
			for (int offset : new int[]{-openingOffset, openingOffset}) {
				carveToaExteriorOpeningZ(p, offset, baseY, -radius, -1);
				carveToaExteriorOpeningZ(p, offset, baseY, radius, 1);
				carveToaExteriorOpeningX(p, baseY, -radius, offset, -1);
				carveToaExteriorOpeningX(p, baseY, radius, offset, 1);
			}
			int ornamentIndex = 0;
			for (int position = -radius + 14; position <= radius - 14; position += 16) {
				if (isNearToaWallOpening(position, openingOffset)) {
					continue;
				}
				BlockState panel = ornamentIndex++ % 2 == 0
						? state(Blocks.ORANGE_GLAZED_TERRACOTTA)
						: state(Blocks.BLUE_GLAZED_TERRACOTTA);
				decorateToaWallZ(p, position, baseY, -radius, -1, panel);
				decorateToaWallZ(p, position, baseY, radius, 1, panel);
				decorateToaWallX(p, baseY, -radius, position, -1, panel);
				decorateToaWallX(p, baseY, radius, position, 1, panel);
			}
		}
	}

	private static boolean isNearToaWallOpening(int position, int openingOffset) {
		return Math.abs(position) < 9
				|| Math.abs(position - openingOffset) < 9
				|| Math.abs(position + openingOffset) < 9;
	}

	private static void carveToaExteriorOpeningZ(ArenaPlacer p, int x, int baseY, int z, int outsideDirection) {
		BlockState frame = state(Blocks.CHISELED_SANDSTONE);
		BlockState gold = state(Blocks.GOLD_BLOCK);
		p.fill(x - 3, baseY + 1, z, x + 3, baseY + 6, z, state(Blocks.AIR));
		p.fill(x - 4, baseY + 1, z, x - 4, baseY + 7, z, frame);
		p.fill(x + 4, baseY + 1, z, x + 4, baseY + 7, z, frame);
		p.fill(x - 3, baseY + 7, z, x + 3, baseY + 7, z, gold);
		p.fill(x - 3, baseY, z - outsideDirection * 4, x + 3, baseY, z + outsideDirection * 2,
				state(Blocks.SMOOTH_SANDSTONE));
		p.set(x, baseY + 8, z + outsideDirection, state(Blocks.SEA_LANTERN));
	}

	private static void carveToaExteriorOpeningX(ArenaPlacer p, int baseY, int x, int z, int outsideDirection) {
		BlockState frame = state(Blocks.CHISELED_SANDSTONE);
		BlockState gold = state(Blocks.GOLD_BLOCK);
		p.fill(x, baseY + 1, z - 3, x, baseY + 6, z + 3, state(Blocks.AIR));
		p.fill(x, baseY + 1, z - 4, x, baseY + 7, z - 4, frame);
		p.fill(x, baseY + 1, z + 4, x, baseY + 7, z + 4, frame);
		p.fill(x, baseY + 7, z - 3, x, baseY + 7, z + 3, gold);
		p.fill(x - outsideDirection * 4, baseY, z - 3, x + outsideDirection * 2, baseY, z + 3,
				state(Blocks.SMOOTH_SANDSTONE));
		p.set(x + outsideDirection, baseY + 8, z, state(Blocks.SEA_LANTERN));
	}

	private static void decorateToaWallZ(ArenaPlacer p, int x, int baseY, int z, int outsideDirection,
										 BlockState panel) {
		int outerZ = z + outsideDirection;
		p.fill(x - 1, baseY + 1, outerZ, x + 1, baseY + 12, outerZ, state(Blocks.CHISELED_SANDSTONE));
		p.fill(x - 3, baseY + 8, outerZ, x + 3, baseY + 10, outerZ, panel);
		p.fill(x, baseY + 2, z + outsideDirection * 2, x, baseY + 10, z + outsideDirection * 2,
				state(Blocks.CUT_SANDSTONE));
		p.set(x, baseY + 13, outerZ, state(Blocks.GOLD_BLOCK));
	}

	private static void decorateToaWallX(ArenaPlacer p, int baseY, int x, int z, int outsideDirection,
										 BlockState panel) {
		int outerX = x + outsideDirection;
		p.fill(outerX, baseY + 1, z - 1, outerX, baseY + 12, z + 1, state(Blocks.CHISELED_SANDSTONE));
		p.fill(outerX, baseY + 8, z - 3, outerX, baseY + 10, z + 3, panel);
		p.fill(x + outsideDirection * 2, baseY + 2, z, x + outsideDirection * 2, baseY + 10, z,
				state(Blocks.CUT_SANDSTONE));
		p.set(outerX, baseY + 13, z, state(Blocks.GOLD_BLOCK));
	}

	private static void spawnRaidServices(ArenaPlacer p, int x, int y, int z, Direction facing) {
		spawnRaidServices(p, x, x + 3, y, z, facing);
	}

	private static void spawnRaidServices(ArenaPlacer p, int bankerX, int clerkX, int y, int z,
										  Direction facing) {
		prepareRaidServicePads(p, bankerX, clerkX, y, z);
		Mob banker = p.spawnEntityAt(ModEntities.BANKER::get, bankerX, y, z, 1, facing);
		Mob clerk = p.spawnEntityAt(ModEntities.EXCHANGE_CLERK::get, clerkX, y, z, 1, facing);
		anchorRaidService(p, banker, bankerX, y, z, facing);
		anchorRaidService(p, clerk, clerkX, y, z, facing);
	}

	private static void refreshRaidServices(ArenaPlacer p, int x, int y, int z, Direction facing,
											AABB raidBounds) {
		refreshRaidServices(p, x, x + 3, y, z, facing, raidBounds);
	}

	private static void refreshRaidServices(ArenaPlacer p, int bankerX, int clerkX, int y, int z,
											Direction facing, AABB raidBounds) {
		prepareRaidServicePads(p, bankerX, clerkX, y, z);

		List<BankerEntity> bankers = p.level().getEntities(ModEntities.BANKER.get(),
				raidBounds, Entity::isAlive);
		if (bankers.isEmpty()) {
			Mob banker = p.spawnEntityAt(ModEntities.BANKER::get, bankerX, y, z, 1, facing);
			anchorRaidService(p, banker, bankerX, y, z, facing);
		} else {
			anchorRaidService(p, bankers.get(0), bankerX, y, z, facing);
			for (int index = 1; index < bankers.size(); index++) {
				bankers.get(index).setNoAi(true);
				bankers.get(index).setDeltaMovement(Vec3.ZERO);
			}
		}

		List<ExchangeClerkEntity> clerks = p.level().getEntities(ModEntities.EXCHANGE_CLERK.get(),
				raidBounds, Entity::isAlive);
		if (clerks.isEmpty()) {
			Mob clerk = p.spawnEntityAt(ModEntities.EXCHANGE_CLERK::get, clerkX, y, z, 1, facing);
			anchorRaidService(p, clerk, clerkX, y, z, facing);
		} else {
			anchorRaidService(p, clerks.get(0), clerkX, y, z, facing);
			for (int index = 1; index < clerks.size(); index++) {
				clerks.get(index).setNoAi(true);
				clerks.get(index).setDeltaMovement(Vec3.ZERO);
			}
		}
	}

	private static void prepareRaidServicePads(ArenaPlacer p, int x, int y, int z) {
		prepareRaidServicePads(p, x, x + 3, y, z);
	}

	private static void prepareRaidServicePads(ArenaPlacer p, int bankerX, int clerkX, int y, int z) {
		p.set(bankerX, y - 1, z, state(Blocks.GOLD_BLOCK));
		p.set(clerkX, y - 1, z, state(Blocks.GOLD_BLOCK));
	}

	private static void anchorRaidService(ArenaPlacer p, Mob service, int x, int y, int z,
										  Direction facing) {
		if (service == null) {
			return;
		}
		BlockPos position = p.pos(x, y, z);
		float yaw = facing.toYRot();
		service.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, yaw, 0.0F);
		service.setYRot(yaw);
		service.setYBodyRot(yaw);
		service.setYHeadRot(yaw);
		service.setDeltaMovement(Vec3.ZERO);
		service.setNoAi(true);
		service.setPersistenceRequired();
	}

	private static void spawnHighLevelHunterPack(ArenaPlacer p, int x, int y, int z) {
		p.spawnNpcAt(OsrsGeneratedContent.HERBIBOAR::get, x - 4, y, z - 4, 1);
		p.spawnNpcAt(OsrsGeneratedContent.BLACK_CHINCHOMPA::get, x + 4, y, z - 4, 1);
		p.spawnNpcAt(OsrsGeneratedContent.SUNLIGHT_ANTELOPE::get, x, y, z + 5, 1);
	}

	private static void buildToaRoom(ArenaPlacer p, ToaFloor floor) {
		BlockState roomFloor = state(Blocks.SMOOTH_SANDSTONE);
		BlockState border = state(Blocks.GOLD_BLOCK);
		BlockState wall = state(Blocks.CHISELED_SANDSTONE);
		BlockState roof = state(Blocks.CUT_SANDSTONE);
		if (floor == ToaFloor.WARDENS) {
			roomFloor = state(Blocks.POLISHED_DEEPSLATE);
			border = state(Blocks.LAPIS_BLOCK);
			wall = state(Blocks.DEEPSLATE_BRICKS);
			roof = state(Blocks.GOLD_BLOCK);
		}
		int roomHeight = floor == ToaFloor.AKKHA ? 11 : 16;
		flatRoom(p, 0, floor.floorY, 0, floor.halfX, floor.halfZ, roomHeight, roomFloor, border, wall, roof);
		decorateToaRoom(p, floor);
		if (floor != ToaFloor.BABA) {
			addRaidRoomLighting(p, 0, floor.floorY, 0, floor.halfX, floor.halfZ);
			addRoomLanterns(p, 0, floor.floorY, 0, floor.halfX, floor.halfZ, roomHeight, false);
		}
	}

	private static void buildToaDamagedWardenArena(ArenaPlacer p) {
		int floorY = -20;
		int ceilingY = -1;
		BlockState wall = state(Blocks.POLISHED_BLACKSTONE_BRICKS);
		BlockState trim = state(Blocks.CHISELED_POLISHED_BLACKSTONE);
		BlockState roof = state(Blocks.POLISHED_BLACKSTONE);
		p.clearVolume(-5, floorY + 1, -17, 5, ceilingY - 1, 15);
		p.fill(-6, floorY + 1, -18, -6, ceilingY - 1, 16, wall);
		p.fill(6, floorY + 1, -18, 6, ceilingY - 1, 16, wall);
		p.fill(-6, floorY + 1, -18, 6, ceilingY - 1, -18, wall);
		p.fill(-6, floorY + 1, 16, 6, ceilingY - 1, 16, wall);
		p.fill(-6, ceilingY, -18, 6, ceilingY, 16, roof);
		p.fill(-4, floorY, -17, 4, floorY, -12, state(Blocks.REINFORCED_DEEPSLATE));
		p.fill(-5, floorY, -18, 5, floorY, -18, trim);
		for (int x : new int[]{-5, 5}) {
			for (int z : new int[]{-16, -13, -10, -4, 2, 8, 14}) {
				p.fill(x, floorY + 1, z, x, floorY + 3, z, trim);
			}
		}
		for (int x = -4; x <= 4; x++) {
			BlockState lane = x <= -2
					? state(Blocks.CYAN_GLAZED_TERRACOTTA)
					: x >= 2 ? state(Blocks.ORANGE_GLAZED_TERRACOTTA) : state(Blocks.GOLD_BLOCK);
			for (int z = -10; z <= 14; z++) {
				p.set(x, floorY, z, lane);
			}
		}
		p.set(0, floorY, -10, state(Blocks.GOLD_BLOCK));
		for (int z = -10; z <= 14; z++) {
			p.set(0, ceilingY, z, state(Blocks.SEA_LANTERN));
		}
		p.set(0, ceilingY, -15, state(Blocks.CRYING_OBSIDIAN));
	}

	private static void clearToaDamagedWardenAttackLine(ArenaPlacer p) {
		p.fill(-5, -19, -11, 5, -16, -11, state(Blocks.AIR));
	}

	private static void addOpenToaArenaLighting(ArenaPlacer p, int floorY, int halfX, int halfZ) {
		int insetX = Math.max(5, halfX - 7);
		int insetZ = Math.max(5, halfZ - 7);
		for (int dx : new int[]{-insetX, insetX}) {
			for (int dz : new int[]{-insetZ, insetZ}) {
				p.set(dx, floorY, dz, state(Blocks.GLOWSTONE));
				lanternPost(p, dx, floorY + 1, dz, state(Blocks.CHISELED_SANDSTONE), false);
			}
		}
	}

    private static void decorateToaRoom(ArenaPlacer p, ToaFloor floor) {
        int y = floor.floorY;
        switch (floor) {
            case WARDENS -> {
                checkerFloor(p, 0, y, 0, 62, 47, state(Blocks.POLISHED_DEEPSLATE),
                        state(Blocks.GOLD_BLOCK), 7);
                p.fill(-3, y, -45, 3, y, 45, state(Blocks.LAPIS_BLOCK));
                p.fill(-58, y, -3, 58, y, 3, state(Blocks.GILDED_BLACKSTONE));

                for (int z = -42; z <= 42; z += 14) {
                    for (int x : new int[]{-65, 65}) {
                        p.fill(x - 1, y + 1, z - 1, x + 1, y + 10, z + 1,
                                state(Blocks.CHISELED_POLISHED_BLACKSTONE));
                        p.set(x, y + 11, z, state(Blocks.SOUL_LANTERN));
                    }
                }

                for (int[] point : new int[][]{{-58, -49}, {58, -49}, {-58, 49}, {58, 49}}) {
                    obelisk(p, point[0], y + 1, point[1], 12,
                            state(Blocks.POLISHED_BLACKSTONE_BRICKS), state(Blocks.GOLD_BLOCK));
                }
            }
            case ZEBAK -> {
                p.fill(-46, y, -6, 46, y, 6, state(Blocks.DARK_PRISMARINE));
                p.fill(-46, y, -2, 46, y, 2, state(Blocks.PRISMARINE_BRICKS));
                p.fill(-50, y, -31, 50, y, -27, state(Blocks.MOSSY_COBBLESTONE));
                p.fill(-50, y, 27, 50, y, 31, state(Blocks.MOSSY_COBBLESTONE));

                for (int x = -42; x <= 42; x += 14) {
                    p.set(x, y, -29, state(Blocks.SEA_LANTERN));
                    p.set(x, y, 29, state(Blocks.SEA_LANTERN));
                }

                for (int[] point : new int[][]{{-46, -30}, {46, -30}, {-46, 30}, {46, 30}}) {
                    p.fill(point[0] - 1, y + 1, point[1] - 1, point[0] + 1, y + 12,
                            point[1] + 1, state(Blocks.JUNGLE_LOG));
                    p.fill(point[0] - 4, y + 10, point[1] - 4, point[0] + 4, y + 14,
                            point[1] + 4, persistentLeaves(Blocks.JUNGLE_LEAVES));
                }
            }
            case KEPHRI -> {
                p.fill(-38, y, -2, 38, y, 2, state(Blocks.LAPIS_BLOCK));
                p.fill(-2, y, -28, 2, y, 28, state(Blocks.GOLD_BLOCK));

                for (int step = 0; step <= 16; step++) {
                    p.set(-8 - step, y, -8 + step / 2,
                            state(Blocks.ORANGE_GLAZED_TERRACOTTA));
                    p.set(8 + step, y, -8 + step / 2,
                            state(Blocks.ORANGE_GLAZED_TERRACOTTA));
                    p.set(-8 - step, y, 8 - step / 2,
                            state(Blocks.YELLOW_GLAZED_TERRACOTTA));
                    p.set(8 + step, y, 8 - step / 2,
                            state(Blocks.YELLOW_GLAZED_TERRACOTTA));
                }

                for (int[] point : new int[][]{{-42, -27}, {42, -27}, {-42, 27}, {42, 27}}) {
                    obelisk(p, point[0], y + 1, point[1], 13,
                            state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
                }
            }
            case AKKHA -> {
                checkerFloor(p, 0, y, 0, 30, 22, state(Blocks.BLUE_GLAZED_TERRACOTTA),
                        state(Blocks.YELLOW_GLAZED_TERRACOTTA), 5);
                Block[] quadrants = new Block[]{
                        Blocks.BLUE_GLAZED_TERRACOTTA,
                        Blocks.RED_GLAZED_TERRACOTTA,
                        Blocks.WHITE_GLAZED_TERRACOTTA,
                        Blocks.GREEN_GLAZED_TERRACOTTA
                };
                int quadrant = 0;
                for (int[] point : new int[][]{{-34, -24}, {34, -24}, {-34, 24}, {34, 24}}) {
                    p.fill(point[0] - 4, y, point[1] - 3, point[0] + 4, y, point[1] + 3,
                            state(quadrants[quadrant++]));
                    p.fill(point[0] - 1, y + 2, point[1] - 1, point[0] + 1, y + 8,
                            point[1] + 1, state(Blocks.TINTED_GLASS));
                    p.set(point[0], y + 9, point[1], state(Blocks.SEA_LANTERN));
                }
                p.fill(-30, y, -1, 30, y, 1, state(Blocks.GOLD_BLOCK));
                p.fill(-1, y, -22, 1, y, 22, state(Blocks.LAPIS_BLOCK));
            }
            default -> {
            }
        }
    }

    private static void buildToaShellSettlement(ArenaPlacer p) {
        // Settlement shell around the boss rooms: tier promenades, schematic house
        // districts and the exterior stairs between them.
        buildToaTierPromenades(p);
        buildToaSchematicHouseDistricts(p);
        buildToaExteriorSettlementStairs(p);
    }

    private static void buildToaTownPaths(ArenaPlacer p) {
        buildToaTierPromenades(p);
        BlockState groundPath = state(Blocks.SMOOTH_SANDSTONE);
        BlockState groundEdge = state(Blocks.GOLD_BLOCK);

        // Ground-level roads running just outside the Wardens room on all four sides.
        buildToaPathX(p, -132, 132, 0, -68, 3, groundPath, groundEdge);
        buildToaPathX(p, -132, 132, 0, 68, 3, groundPath, groundEdge);
        buildToaPathZ(p, -82, -132, 132, 0, 3, groundPath, groundEdge);
        buildToaPathZ(p, 82, -132, 132, 0, 3, groundPath, groundEdge);

        for (ToaTownLandmark landmark : TOA_TOWN_LANDMARKS) {
            connectToaTownSiteToPromenade(p, landmark.x(), landmark.baseY(), landmark.z());
        }
        for (ToaTownHouse house : TOA_TOWN_HOUSES) {
            connectToaTownSiteToPromenade(p, house.x(), house.baseY(), house.z());
        }
    }

    private static void connectToaTownSiteToPromenade(ArenaPlacer p, int x, int y, int z) {
        // Run a straight path from the site to the promenade street of its floor, along
        // the axis on which the site lies farther outside that street.
        int floorIndex = freshToaFloorIndex(y);
        if (floorIndex < 0) {
            throw new IllegalStateException("Cannot connect ToA town site on unknown floor "
                    + y);
        }
        ToaFloor room = ToaFloor.values()[floorIndex];
        int streetX = room.halfX + (y == 0 ? 10 : 8);
        int streetZ = room.halfZ + (y == 0 ? 10 : 8);
        int outsideX = Math.abs(x) - streetX;
        int outsideZ = Math.abs(z) - streetZ;

        BlockState path = y >= 80 ? state(Blocks.MOSS_BLOCK) : state(Blocks.SMOOTH_SANDSTONE);
        BlockState edge = y % 40 == 0 ? state(Blocks.LAPIS_BLOCK) : state(Blocks.GOLD_BLOCK);
        if (outsideX >= outsideZ) {
            int destinationX = x < 0 ? -streetX : streetX;
            buildToaPathX(p, x, destinationX, y, z, 2, path, edge);
        } else {
            int destinationZ = z < 0 ? -streetZ : streetZ;
            buildToaPathZ(p, x, z, destinationZ, y, 2, path, edge);
        }
    }

    private static void buildToaTierPromenades(ArenaPlacer p) {
        int[][] tiers = {
                {20, ToaFloor.ZEBAK.halfX, ToaFloor.ZEBAK.halfZ, 127},
                {40, ToaFloor.KEPHRI.halfX, ToaFloor.KEPHRI.halfZ, 105},
                {60, ToaFloor.AKKHA.halfX, ToaFloor.AKKHA.halfZ, 83},
                {80, ToaFloor.BABA.halfX, ToaFloor.BABA.halfZ, 60}
        };
        BlockState path = state(Blocks.SMOOTH_SANDSTONE);
        BlockState edge = state(Blocks.LAPIS_BLOCK);
        for (int[] tier : tiers) {
            int y = tier[0];
            int streetX = tier[1] + 8;
            int streetZ = tier[2] + 8;
            int limit = tier[3] - 6;

            buildToaPathX(p, -limit, limit, y, -streetZ, 2, path, edge);
            buildToaPathX(p, -limit, limit, y, streetZ, 2, path, edge);
            buildToaPathZ(p, -streetX, -limit, limit, y, 2, path, edge);
            buildToaPathZ(p, streetX, -limit, limit, y, 2, path, edge);

            for (int[] corner : new int[][]{
                    {-streetX, -streetZ}, {streetX, -streetZ}, {-streetX, streetZ}, {streetX, streetZ}}) {
                lanternPost(p, corner[0], y + 1, corner[1],
                        state(Blocks.CHISELED_SANDSTONE), false);
            }
        }
    }

    private static void buildToaSchematicHouseDistricts(ArenaPlacer p) {
        List<TownSchematicTemplate.Footprint> occupied = reservedToaTownVolumes();

        int placedLandmarks = 0;
        for (ToaTownLandmark landmark : TOA_TOWN_LANDMARKS) {
            if (TownSchematicTemplate.pasteChecked(p, landmark.templateName(),
                    landmark.x(), landmark.baseY(), landmark.z(), landmark.rotation(),
                    landmark.lootTable(), occupied, 4)) {
                placedLandmarks++;
            }
        }
        int placedHouses = 0;
        for (ToaTownHouse house : TOA_TOWN_HOUSES) {
            if (TownSchematicTemplate.pasteChecked(p, house.templateName(), house.x(),
                    house.baseY(), house.z(), house.rotation(),
                    house.lootTable(), occupied, 4)) {
                placedHouses++;
            }
        }
        if (placedLandmarks != TOA_TOWN_LANDMARKS.length) {
            throw new IllegalStateException("ToA requires every supplied civic schematic; expected "
                    + TOA_TOWN_LANDMARKS.length + ", placed " + placedLandmarks);
        }
        if (placedHouses != TOA_TOWN_HOUSES.length) {
            throw new IllegalStateException("ToA requires every collision-safe town-house placement; expected "
                    + TOA_TOWN_HOUSES.length + ", placed " + placedHouses);
        }
        AnotherScape.LOGGER.info("Placed all {} town houses and {} civic landmarks across the collision-safe ToA layers",
                placedHouses, placedLandmarks);
    }

    private static List<TownSchematicTemplate.Footprint> reservedToaTownVolumes() {
        List<TownSchematicTemplate.Footprint> occupied = new ArrayList<>();
        for (ToaFloor floor : ToaFloor.values()) {
            occupied.add(new TownSchematicTemplate.Footprint("boss_room_" + floor.name().toLowerCase(),
                    -floor.halfX, floor.floorY, -floor.halfZ,
                    floor.halfX, floor.floorY + 19, floor.halfZ));
        }
        occupied.add(new TownSchematicTemplate.Footprint("entry_stair",
                -13, 0, 20, 13, 119, 166));
        occupied.add(new TownSchematicTemplate.Footprint("baba_akkha_stair",
                14, 60, -32, 30, 99, 28));
        occupied.add(new TownSchematicTemplate.Footprint("akkha_kephri_stair",
                -36, 40, -32, -20, 79, 36));
        occupied.add(new TownSchematicTemplate.Footprint("kephri_zebak_stair",
                26, 20, -42, 42, 59, 36));
        occupied.add(new TownSchematicTemplate.Footprint("zebak_wardens_stair",
                -51, 0, -42, -33, 39, 50));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_east_ground",
                128, 0, -128, 140, 24, 156));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_south_rise",
                -110, 20, -128, 124, 44, -116));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_west_rise",
                -110, 40, -102, -98, 64, 88));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_north_rise",
                -88, 60, 76, 78, 84, 88));
        occupied.add(new TownSchematicTemplate.Footprint("aquarium_east_crown",
                66, 80, -64, 78, 104, 88));
        return occupied;
    }

    private static void buildToaCompactLayerHomes(ArenaPlacer p) {
        int[][] homes = {
                {20, -104, -54, 7, 5}, {20, 104, -54, 7, 5}, {20, -104, 54, 7, 5}, {20, 104, 54, 7, 5},
                {40, -82, -48, 6, 5}, {40, 82, -48, 6, 5}, {40, -82, 48, 6, 5}, {40, 82, 48, 6, 5},
                {60, -61, -40, 6, 4}, {60, 61, -40, 6, 4}, {60, -61, 40, 6, 4}, {60, 61, 40, 6, 4},
                {80, -43, -35, 5, 4}, {80, 43, -35, 5, 4}, {80, -43, 35, 5, 4}, {80, 43, 35, 5, 4}
        };
        BlockState[] accents = {
                state(Blocks.ORANGE_TERRACOTTA), state(Blocks.YELLOW_TERRACOTTA),
                state(Blocks.CYAN_TERRACOTTA), state(Blocks.LIGHT_BLUE_TERRACOTTA)
        };
        for (int index = 0; index < homes.length; index++) {
            int[] home = homes[index];
            buildToaHouse(p, home[1], home[0], home[2], home[3], home[4],
                    accents[index % accents.length]);
        }
    }

    private static void buildToaExpandedDomeDistricts(ArenaPlacer p) {
        buildToaDomedTempleDistrict(p);
        buildToaDomePavilion(p, -117, 40, 0, 5, 9, state(Blocks.CYAN_TERRACOTTA), true);
        buildToaDomePavilion(p, 117, 40, 0, 5, 9, state(Blocks.BLUE_TERRACOTTA), true);
        buildToaDomePavilion(p, -93, 60, 0, 4, 8, state(Blocks.YELLOW_TERRACOTTA), false);
        buildToaDomePavilion(p, 93, 60, 0, 4, 8, state(Blocks.LIGHT_BLUE_TERRACOTTA), false);
        buildToaDomePavilion(p, -68, 80, -20, 4, 6, state(Blocks.GREEN_TERRACOTTA), false);
        buildToaDomePavilion(p, 68, 80, -20, 4, 6, state(Blocks.ORANGE_TERRACOTTA), false);

        buildToaPathX(p, -108, -76, 40, 9, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        buildToaPathX(p, 76, 108, 40, -9, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        buildToaPathX(p, -84, -69, 60, 0, 3, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathX(p, 69, 84, 60, 0, 3, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathX(p, -60, -49, 80, -16, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
        buildToaPathX(p, 49, 60, 80, -16, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
        buildToaPathZ(p, -43, -26, -21, 80, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
        buildToaPathZ(p, 43, -26, -21, 80, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
    }

    private static void buildToaDomedTempleDistrict(ArenaPlacer p) {
        ellipseFloorAt(p, 0, 20, -100, 25, 17,
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        flatRoom(p, 0, 20, -100, 9, 7, 10, state(Blocks.SMOOTH_SANDSTONE),
                state(Blocks.LAPIS_BLOCK), state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
        carveDoorTowardCenter(p, 0, 20, -100, 9, 7, 5, state(Blocks.GOLD_BLOCK));
        checkerFloor(p, 0, 21, -100, 7, 5, state(Blocks.BLUE_GLAZED_TERRACOTTA),
                state(Blocks.YELLOW_GLAZED_TERRACOTTA), 3);
        obelisk(p, 0, 21, -102, 7, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));

        p.fill(-7, 21, -105, -5, 25, -104, state(Blocks.BOOKSHELF));
        p.fill(5, 21, -105, 7, 25, -104, state(Blocks.CHISELED_BOOKSHELF));
        p.fill(-6, 21, -95, -2, 21, -94, state(Blocks.SMOOTH_SANDSTONE_SLAB));
        p.fill(2, 21, -95, 6, 21, -94, state(Blocks.SMOOTH_SANDSTONE_SLAB));
        addRoomLanterns(p, 0, 20, -100, 9, 7, 10, false);

        buildToaHouse(p, -16, 20, -100, 4, 4, state(Blocks.CYAN_TERRACOTTA));
        buildToaHouse(p, 16, 20, -100, 4, 4, state(Blocks.YELLOW_TERRACOTTA));
        buildToaPathX(p, -16, 16, 20, -92, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathZ(p, -16, -96, -92, 20, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathZ(p, 16, -96, -92, 20, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathZ(p, 0, -93, -38, 20, 4, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        for (int x : new int[]{-12, 12}) {
            lanternPost(p, x, 21, -87, state(Blocks.CHISELED_SANDSTONE), false);
        }
    }

    private static void buildToaDomePavilion(ArenaPlacer p, int x, int y, int z,
                                             int halfX, int halfZ, BlockState accent,
                                             boolean soul) {
        buildToaPavilion(p, x, y, z, halfX, halfZ, accent, soul);
        checkerFloor(p, x, y + 1, z, Math.max(3, halfX - 2), Math.max(5, halfZ - 3),
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.CUT_SANDSTONE), 3);
        obelisk(p, x, y + 1, z, 6, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        p.fill(x - halfX + 2, y + 1, z - 4, x - halfX + 2, y + 1, z + 4,
                state(Blocks.SMOOTH_SANDSTONE_SLAB));
        p.fill(x + halfX - 2, y + 1, z - 4, x + halfX - 2, y + 1, z + 4,
                state(Blocks.SMOOTH_SANDSTONE_SLAB));
    }

    private static void buildToaSlayerTowers(ArenaPlacer p) {
        int[][] towers = {{-116, -94}, {116, -94}, {-116, 94}, {116, 94}};
        for (int[] tower : towers) {
            SlayerTowerBuilder.build(p, tower[0], 0, tower[1],
                    10, 20, SlayerTowerBuilder.Style.DESERT);
        }
    }

    private static void buildToaTreasureVault(ArenaPlacer p) {
        flatRoom(p, 0, 0, -82, 18, 12, 9, state(Blocks.SMOOTH_SANDSTONE),
                state(Blocks.GOLD_BLOCK), state(Blocks.CUT_SANDSTONE),
                state(Blocks.CHISELED_SANDSTONE));
        corridorZ(p, 0, -58, -70, 0, 5, 8, state(Blocks.SMOOTH_SANDSTONE),
                state(Blocks.CUT_SANDSTONE), state(Blocks.GOLD_BLOCK));
        openRoomEntranceZ(p, 0, 0, -70, 5, state(Blocks.GOLD_BLOCK));
        p.fill(-12, 1, -86, 12, 1, -78, state(Blocks.GOLD_BLOCK));
        placeRaidBarrel(p, -12, 1, -76, Direction.NORTH, RAW_FISH_RARE_LOOT);
        placeRaidBarrel(p, 12, 1, -76, Direction.NORTH, COOKED_FISH_RARE_LOOT);
    }

    private static void buildToaGlassDomes(ArenaPlacer placer) {
        placer.ellipsoidDome(0, 100, 0, 34, 34, 18,
                state(Blocks.CHISELED_SANDSTONE), state(Blocks.LIGHT_BLUE_STAINED_GLASS));
    }

    private static void buildToaRoofAquarium(ArenaPlacer placer) {
        for (int x = -33; x <= 33; x++) {
            for (int z = -33; z <= 33; z++) {
                for (int localY = 1; localY <= 17; localY++) {
                    if (insideDomeShell(x, localY, z, 33, 33, 17)) {
                        placer.set(x, 100 + localY, z, state(Blocks.WATER));
                    }
                }
            }
        }
        Block[] coralBlocks = new Block[]{
                Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK,
                Blocks.FIRE_CORAL_BLOCK, Blocks.HORN_CORAL_BLOCK
        };
        int[][] coralBeds = new int[][]{
                {-24, -7}, {-18, 15}, {-9, -20}, {-2, 19}, {8, -18},
                {15, 13}, {22, -6}, {25, 7}, {-14, 2}, {13, -1}
        };
        for (int i = 0; i < coralBeds.length; i++) {
            int[] spot = coralBeds[i];
            Block coral = coralBlocks[i % coralBlocks.length];
            placer.fill(spot[0] - 2, 101, spot[1] - 2, spot[0] + 2, 101, spot[1] + 2, state(coral));
            placer.set(spot[0], 102, spot[1], state(i % 2 == 0 ? Blocks.TUBE_CORAL : Blocks.FIRE_CORAL));
        }
        int[][] kelpStands = new int[][]{
                {-26, 3, 5}, {-20, -16, 8}, {-11, 20, 6}, {-3, -24, 9},
                {6, 22, 7}, {14, -18, 10}, {22, 12, 6}, {26, -2, 5}
        };
        for (int[] stand : kelpStands) {
            int topY = 101 + stand[2];
            placer.fill(stand[0], 102, stand[1], stand[0], topY - 1, stand[1], state(Blocks.KELP_PLANT));
            placer.set(stand[0], topY, stand[1], state(Blocks.KELP));
        }
        for (int x = -27; x <= 27; x += 6) {
            for (int z = -27; z <= 27; z += 6) {
                if (insideEllipse(x, z, 29, 29) && Math.floorMod(x * 17 + z * 31, 5) != 0) {
                    placer.set(x, 102, z, state(Blocks.SEAGRASS));
                }
            }
        }
        for (int[] light : new int[][]{{-20, -20}, {20, -20}, {-20, 20}, {20, 20}, {0, 0}}) {
            placer.set(light[0], 101, light[1], state(Blocks.SEA_LANTERN));
        }
        addToaAquariumCoralPillars(placer);
    }

    private static void addToaAquariumCoralPillars(ArenaPlacer placer) {
        BlockState[] corals = new BlockState[]{
                state(Blocks.TUBE_CORAL_BLOCK), state(Blocks.BRAIN_CORAL_BLOCK),
                state(Blocks.BUBBLE_CORAL_BLOCK), state(Blocks.FIRE_CORAL_BLOCK),
                state(Blocks.HORN_CORAL_BLOCK)
        };
        int[][] pillars = new int[][]{
                {-22, -20, 8}, {-18, 21, 10}, {-8, -25, 7}, {4, 24, 9},
                {16, -17, 11}, {24, 4, 8}, {-28, 5, 6}, {0, -17, 12}
        };
        for (int index = 0; index < pillars.length; index++) {
            int[] pillar = pillars[index];
            BlockState coral = corals[index % corals.length];
            placer.fill(pillar[0] - 1, 101, pillar[1] - 1,
                    pillar[0] + 1, 101 + pillar[2], pillar[1] + 1, coral);
            placer.set(pillar[0], 102 + pillar[2], pillar[1], state(Blocks.SEA_LANTERN));
            placer.fill(pillar[0] - 2, 102, pillar[1] - 2,
                    pillar[0] + 2, 103, pillar[1] + 2, state(Blocks.SEAGRASS));
        }
    }

    private static void openToaAquariumRoof(ArenaPlacer placer) {
        placer.fill(-6, 116, -6, 6, 122, 6, state(Blocks.AIR));
        placer.fill(-9, 116, -9, 9, 116, 9, state(Blocks.DARK_PRISMARINE));
        placer.fill(-6, 116, -6, 6, 116, 6, state(Blocks.WATER));
        placer.fill(-10, 117, -10, -7, 119, 10, state(Blocks.GOLD_BLOCK));
        placer.fill(7, 117, -10, 10, 119, 10, state(Blocks.GOLD_BLOCK));
        placer.fill(-10, 117, -10, 10, 119, -7, state(Blocks.GOLD_BLOCK));
        placer.fill(-10, 117, 7, 10, 119, 10, state(Blocks.GOLD_BLOCK));
        for (int[] light : new int[][]{{-9, -9}, {9, -9}, {-9, 9}, {9, 9}}) {
            placer.set(light[0], 120, light[1], state(Blocks.SEA_LANTERN));
        }
        buildToaAquariumExitLadder(placer);
        buildToaAquariumExteriorLadders(placer);
    }

    private static void buildToaAquariumExitLadder(ArenaPlacer placer) {
        BlockState support = state(Blocks.DARK_PRISMARINE);
        BlockState ladder = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.SOUTH);

        placer.fill(-3, 101, -10, 3, 101, -4, support);
        placer.fill(-1, 102, -6, 1, 121, -4, state(Blocks.AIR));
        placer.fill(-1, 102, -7, 1, 121, -7, support);
        for (int y = 102; y <= 121; y++) {
            for (int x = -1; x <= 1; x++) {
                placer.set(x, y, -6, ladder);
            }
        }

        placer.fill(-4, 120, -5, 4, 120, 3, support);
        placer.fill(-4, 121, -5, -4, 122, 3, state(Blocks.GOLD_BLOCK));
        placer.fill(4, 121, -5, 4, 122, 3, state(Blocks.GOLD_BLOCK));
        placer.fill(-4, 121, 3, 4, 122, 3, state(Blocks.GOLD_BLOCK));
        placer.set(-3, 121, -4, state(Blocks.SEA_LANTERN));
        placer.set(3, 121, -4, state(Blocks.SEA_LANTERN));
    }

    private static void buildToaAquariumExteriorLadders(ArenaPlacer placer) {
        BlockState north = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.NORTH);
        BlockState south = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.SOUTH);
        BlockState west = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.WEST);
        BlockState east = state(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.EAST);
        for (int offset = -4; offset <= 4; offset++) {
            for (int y = 117; y <= 119; y++) {
                placer.set(offset, y, -11, north);
                placer.set(offset, y, 11, south);
                placer.set(-11, y, offset, west);
                placer.set(11, y, offset, east);
            }
        }
    }

    private static void populateToaRoofAquarium(ArenaPlacer placer) {
        String[] aquariumNpcs = new String[]{
                "kraken", "armoured_kraken", "pygmy_kraken", "spined_kraken",
                "bull_shark", "great_white_shark", "hammerhead_shark", "tiger_shark"
        };
        int[][] positions = new int[][]{
                {-15, 105, -10}, {14, 108, 11}, {-5, 111, 15}, {17, 104, -13},
                {-20, 108, 8}, {4, 105, -18}, {20, 107, 1}, {-8, 109, -4}
        };
        for (int index = 0; index < aquariumNpcs.length; index++) {
            int[] position = positions[index];
            spawnPersistentNpcWithoutClearing(placer, aquariumNpcs[index],
                    position[0], position[1], position[2]);
        }
    }

    private static OsrsNpcEntity spawnPersistentNpcWithoutClearing(ArenaPlacer placer, String entityId,
                                                                   int x, int y, int z) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", entityId);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null || !(type.create(placer.level()) instanceof OsrsNpcEntity npc)) {
            return null;
        }
        BlockPos position = placer.pos(x, y, z);
        npc.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, Direction.SOUTH.toYRot(), 0.0F);
        npc.setPersistenceRequired();
        placer.addEntity(npc);
        return npc;
    }

    private static void openToaDomeEntrances(ArenaPlacer placer) {
        BlockState sandstone = state(Blocks.CHISELED_SANDSTONE);
        BlockState gold = state(Blocks.GOLD_BLOCK);
        archwayZ(placer, 0, 20, -82, 4, 9, 3, sandstone, gold);
        archwayZ(placer, 0, 20, 60, 4, 9, 3, sandstone, gold);
        archwayZ(placer, 82, 20, 49, 4, 9, 3, state(Blocks.DARK_PRISMARINE), state(Blocks.GOLD_BLOCK));
        archwayX(placer, 40, -108, 9, 3, 8, 3, sandstone, state(Blocks.LAPIS_BLOCK));
        archwayX(placer, 40, -105, 9, 3, 8, 3, sandstone, state(Blocks.LAPIS_BLOCK));
        archwayX(placer, 40, 108, -9, 3, 8, 3, sandstone, state(Blocks.LAPIS_BLOCK));
        archwayX(placer, 40, 105, -9, 3, 8, 3, sandstone, state(Blocks.LAPIS_BLOCK));

        for (int direction : new int[]{-1, 1}) {
            int innerDomeX = direction * 47;
            int outerRoomX = direction * 69;
            int outerDomeX = direction * 77;
            int tierWallX = direction * 80;
            int terraceDomeX = direction * 84;

            archwayX(placer, 60, innerDomeX, 0, 3, 8, 3, sandstone, gold);
            openRoomEntranceX(placer, 60, outerRoomX, 0, 3, gold);
            archwayX(placer, 60, outerDomeX, 0, 3, 8, 3, sandstone, gold);
            archwayX(placer, 60, tierWallX, 0, 3, 8, 3, sandstone, gold);
            archwayX(placer, 60, terraceDomeX, 0, 3, 8, 3, sandstone, gold);
        }

        for (int direction : new int[]{-1, 1}) {
            int houseX = direction * 49;
            int tierWallX = direction * 55;
            int domeX = direction * 60;

            openRoomEntranceX(placer, 80, houseX, -16, 2, gold);
            archwayX(placer, 80, tierWallX, -16, 2, 8, 3, sandstone, gold);
            archwayX(placer, 80, domeX, -16, 2, 8, 3, sandstone, gold);
            openRoomEntranceZ(placer, direction * 43, 80, -21, 2, gold);
        }
    }

    private static void openToaRoomEntrances(ArenaPlacer placer) {
        for (ToaFloor floor : ToaFloor.values()) {
            int northSouthWidth = floor == ToaFloor.WARDENS ? 6 : 5;
            int eastWestWidth = 4;
            openRoomEntranceZ(placer, 0, floor.floorY, -floor.halfZ, northSouthWidth, state(Blocks.GOLD_BLOCK));
            openRoomEntranceZ(placer, 0, floor.floorY, floor.halfZ, northSouthWidth, state(Blocks.GOLD_BLOCK));
            openRoomEntranceX(placer, floor.floorY, -floor.halfX, 0, eastWestWidth, state(Blocks.GOLD_BLOCK));
            openRoomEntranceX(placer, floor.floorY, floor.halfX, 0, eastWestWidth, state(Blocks.GOLD_BLOCK));
        }
    }

    private static void buildWardenCryptDistrict(ArenaPlacer placer) {
        corridorX(placer, -88, -72, 0, 0, 5, 10,
                state(Blocks.POLISHED_DEEPSLATE), state(Blocks.DEEPSLATE_BRICKS), state(Blocks.LAPIS_BLOCK));
        corridorX(placer, 72, 88, 0, 0, 5, 10,
                state(Blocks.POLISHED_DEEPSLATE), state(Blocks.DEEPSLATE_BRICKS), state(Blocks.LAPIS_BLOCK));
        buildWardenCryptGallery(placer, -112, 0, 0);
        buildWardenCryptGallery(placer, 112, 0, 0);
        for (int z : new int[]{-92, 92}) {
            buildToaPavilion(placer, 0, 0, z, 18, 9, state(Blocks.LAPIS_BLOCK), true);
            buildToaPathZ(placer, 0, z < 0 ? -75 : 75, z < 0 ? -83 : 83, 0, 4,
                    state(Blocks.POLISHED_DEEPSLATE), state(Blocks.GOLD_BLOCK));
        }
    }

    private static void buildWardenCryptGallery(ArenaPlacer placer, int x, int y, int z) {
        flatRoom(placer, x, y, z, 24, 32, 12, state(Blocks.POLISHED_DEEPSLATE),
                state(Blocks.LAPIS_BLOCK), state(Blocks.DEEPSLATE_BRICKS), state(Blocks.GILDED_BLACKSTONE));
        carveDoorTowardCenter(placer, x, y, z, 24, 32, 5, state(Blocks.GOLD_BLOCK));
        placer.fill(x - 3, y + 1, z - 25, x + 3, y + 1, z + 25, state(Blocks.GOLD_BLOCK));
        for (int dz = -23; dz <= 23; dz += 10) {
            for (int dx : new int[]{-14, 14}) {
                placer.fill(x + dx - 4, y + 1, z + dz - 2, x + dx + 4, y + 2, z + dz + 2,
                        state(Blocks.POLISHED_BLACKSTONE_BRICKS));
                placer.fill(x + dx - 2, y + 3, z + dz - 1, x + dx + 2, y + 3, z + dz + 1,
                        state(Blocks.CHISELED_DEEPSLATE));
                lanternPost(placer, x + dx, y + 1, z + dz + 4, state(Blocks.GILDED_BLACKSTONE), true);
            }
        }
        addRoomLanterns(placer, x, y, z, 24, 32, 12, true);
    }

    private static void buildZebakOasisDistrict(ArenaPlacer placer) {
        corridorX(placer, 56, 70, 20, 0, 4, 9,
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.CUT_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        corridorX(placer, -70, -56, 20, 0, 4, 9,
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.CUT_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        buildToaShop(placer, 82, 20, 0, 10, 8, state(Blocks.BLUE_TERRACOTTA));
        buildToaHouse(placer, -84, 20, 0, 10, 8, state(Blocks.LAPIS_BLOCK));
        buildToaHouse(placer, -94, 20, -65, 9, 7, state(Blocks.CYAN_TERRACOTTA));
        buildToaHouse(placer, -94, 20, 65, 9, 7, state(Blocks.BLUE_TERRACOTTA));
        buildToaPathZ(placer, 82, 10, 51, 20, 3, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        buildToaPathZ(placer, -94, -57, -10, 20, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathZ(placer, -94, 10, 57, 20, 2, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaOasis(placer, 82, 20, 72, 32, 22);
    }

    private static void buildToaOasis(ArenaPlacer placer, int x, int y, int z, int radiusX, int radiusZ) {
        ellipseFloorAt(placer, x, y - 1, z, radiusX + 3, radiusZ + 3,
                state(Blocks.SMOOTH_SANDSTONE), state(Blocks.CUT_SANDSTONE));
        ellipseFloorAt(placer, x, y, z, radiusX + 3, radiusZ + 3, state(Blocks.SAND), state(Blocks.CHISELED_SANDSTONE));
        ellipseFloorAt(placer, x, y + 1, z, radiusX, radiusZ, state(Blocks.WATER), state(Blocks.DARK_PRISMARINE));
        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                if (insideEllipse(dx, dz, radiusX, radiusZ)) {
                    boolean boundary = !insideEllipse(dx + 1, dz, radiusX, radiusZ)
                            || !insideEllipse(dx - 1, dz, radiusX, radiusZ)
                            || !insideEllipse(dx, dz + 1, radiusX, radiusZ)
                            || !insideEllipse(dx, dz - 1, radiusX, radiusZ);
                    if (boundary) {
                        placer.set(x + dx, y + 2, z + dz, state(Blocks.CHISELED_SANDSTONE));
                        placer.set(x + dx, y + 3, z + dz, state(Blocks.SMOOTH_SANDSTONE));
                    }
                }
            }
        }
        placer.fill(x - radiusX, y + 1, z - 2, x + radiusX, y + 1, z + 2, state(Blocks.SMOOTH_SANDSTONE));
        for (int[] palm : new int[][]{
                {x - radiusX - 3, z - radiusZ + 2}, {x + radiusX + 3, z - radiusZ + 2},
                {x - radiusX - 2, z + radiusZ - 2}, {x + radiusX + 2, z + radiusZ - 2}
        }) {
            buildToaPalm(placer, palm[0], y + 1, palm[1]);
        }
        for (int[] lily : new int[][]{{x - 11, z - 8}, {x + 9, z + 7}, {x - 3, z + 10}}) {
            placer.set(lily[0], y + 2, lily[1], state(Blocks.LILY_PAD));
        }
        lanternPost(placer, x - radiusX - 4, y + 1, z, state(Blocks.CHISELED_SANDSTONE), false);
        lanternPost(placer, x + radiusX + 4, y + 1, z, state(Blocks.CHISELED_SANDSTONE), false);
    }

    private static void buildToaFillerDistricts(ArenaPlacer placer) {
        // Service buildings on the Zebak floor.
        buildToaBar(placer, -112, 20, 48);
        buildToaBar(placer, 112, 20, 48);
        buildToaChurch(placer, -112, 20, -8);
        buildToaChurch(placer, 112, 20, -8);
        buildToaSmithy(placer, -112, 20, 8);
        buildToaLibrary(placer, 112, 20, 8);

        // Farms, crop fields and groves.
        buildToaFarm(placer, -112, 20, -50, "SHEEP");
        buildToaFarm(placer, -112, 20, 78, "RABBIT");
        buildToaFarm(placer, 112, 20, -50, "COW");
        buildToaFarm(placer, 116, 20, 34, "CHICKEN");
        buildToaCropField(placer, 0, 20, 78);
        buildToaCropField(placer, -42, 20, 108);
        buildToaCropField(placer, 42, 20, 108);
        buildToaFarmGroves(placer);

        // Service buildings on the upper floors.
        buildToaLibrary(placer, -68, 60, -53);
        buildToaChurch(placer, 68, 60, -53);
        buildToaBar(placer, -68, 80, 52);
        buildToaSmithy(placer, 68, 80, 52);
        for (int[] tree : new int[][]{
                {-70, -95}, {70, -95}, {-70, 95}, {70, 95},
                {-128, 15}, {128, 15}, {-128, -15}, {128, -15}
        }) {
            buildToaDeadTree(placer, tree[0], 20, tree[1]);
        }

        buildToaLowestFloorJungle(placer);
    }

    private static void buildToaBar(ArenaPlacer placer, int x, int y, int z) {
        flatRoom(placer, x, y, z, 10, 7, 8, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK),
                state(Blocks.CUT_SANDSTONE), state(Blocks.ORANGE_TERRACOTTA));
        carveDoorTowardCenter(placer, x, y, z, 10, 7, 4, state(Blocks.GOLD_BLOCK));
        placer.fill(x - 7, y + 1, z - 3, x + 7, y + 2, z - 1, state(Blocks.ACACIA_PLANKS));
        for (int dx : new int[]{-6, 0, 6}) {
            ResourceKey<LootTable> table = dx < 0 ? RAW_FISH_COMMON_LOOT
                    : dx == 0 ? COOKED_FISH_COMMON_LOOT : RAW_FISH_UNCOMMON_LOOT;
            placeRaidBarrel(placer, x + dx, y + 1, z + 3, Direction.NORTH, table);
            placer.set(x + dx, y + 3, z - 3, state(Blocks.LANTERN));
        }
        placer.set(x, y + 1, z + 1, state(Blocks.CAULDRON));
        addRoomLanterns(placer, x, y, z, 10, 7, 8, false);
    }

    private static void buildToaChurch(ArenaPlacer p, int cx, int by, int cz) {
        flatRoom(p, cx, by, cz, 11, 8, 9, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK), state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
        carveDoorTowardCenter(p, cx, by, cz, 11, 8, 4, state(Blocks.GOLD_BLOCK));
        for (int z : new int[]{-4, 0, 4}) {
            p.fill(cx - 8, by + 1, cz + z, cx - 3, by + 1, cz + z + 1, state(Blocks.ACACIA_PLANKS));
            p.fill(cx + 3, by + 1, cz + z, cx + 8, by + 1, cz + z + 1, state(Blocks.ACACIA_PLANKS));
        }
        p.fill(cx - 2, by + 1, cz - 6, cx + 2, by + 4, cz - 4, state(Blocks.CHISELED_SANDSTONE));
        p.set(cx, by + 5, cz - 4, state(Blocks.BELL));
        p.fill(cx - 8, by + 4, cz - 1, cx - 6, by + 7, cz + 2, state(Blocks.BLUE_STAINED_GLASS));
        p.fill(cx + 6, by + 4, cz - 1, cx + 8, by + 7, cz + 2, state(Blocks.BLUE_STAINED_GLASS));
        addRoomLanterns(p, cx, by, cz, 11, 8, 9, false);
    }

    private static void buildToaSmithy(ArenaPlacer p, int cx, int by, int cz) {
        flatRoom(p, cx, by, cz, 11, 8, 8, state(Blocks.CUT_SANDSTONE), state(Blocks.GOLD_BLOCK), state(Blocks.CHISELED_SANDSTONE), state(Blocks.ORANGE_TERRACOTTA));
        carveDoorTowardCenter(p, cx, by, cz, 11, 8, 4, state(Blocks.GOLD_BLOCK));
        for (int x : new int[]{-7, -2, 3, 8}) {
            p.set(cx + x, by + 1, cz - 4, state(Blocks.FURNACE));
        }
        p.set(cx - 5, by + 1, cz + 4, state(Blocks.ANVIL));
        p.set(cx, by + 1, cz + 4, state(Blocks.SMITHING_TABLE));
        p.set(cx + 5, by + 1, cz + 4, state(Blocks.GRINDSTONE));
        p.fill(cx - 8, by + 1, cz + 1, cx + 8, by + 2, cz + 2, state(Blocks.IRON_BLOCK));
        addRoomLanterns(p, cx, by, cz, 11, 8, 8, false);
    }

    private static void buildToaLibrary(ArenaPlacer p, int cx, int by, int cz) {
        flatRoom(p, cx, by, cz, 11, 8, 8, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK), state(Blocks.CUT_SANDSTONE), state(Blocks.BLUE_TERRACOTTA));
        carveDoorTowardCenter(p, cx, by, cz, 11, 8, 4, state(Blocks.GOLD_BLOCK));
        p.fill(cx - 8, by + 1, cz - 6, cx - 6, by + 6, cz + 5, state(Blocks.BOOKSHELF));
        p.fill(cx + 6, by + 1, cz - 6, cx + 8, by + 6, cz + 5, state(Blocks.CHISELED_BOOKSHELF));
        p.set(cx - 3, by + 1, cz, state(Blocks.LECTERN));
        p.set(cx + 3, by + 1, cz, state(Blocks.LECTERN));
        addRoomLanterns(p, cx, by, cz, 11, 8, 8, false);
    }

    private static void buildToaFarm(ArenaPlacer p, int cx, int by, int cz, String kind) {
        p.fill(cx - 11, by - 1, cz - 8, cx + 11, by - 1, cz + 8, state(Blocks.SMOOTH_SANDSTONE));
        p.fill(cx - 11, by, cz - 8, cx + 11, by, cz + 8, state(Blocks.SAND));
        p.fill(cx - 11, by + 1, cz - 8, cx + 11, by + 1, cz - 8, state(Blocks.OAK_FENCE));
        p.fill(cx - 11, by + 1, cz + 8, cx + 11, by + 1, cz + 8, state(Blocks.OAK_FENCE));
        p.fill(cx - 11, by + 1, cz - 8, cx - 11, by + 1, cz + 8, state(Blocks.OAK_FENCE));
        p.fill(cx + 11, by + 1, cz - 8, cx + 11, by + 1, cz + 8, state(Blocks.OAK_FENCE));
        p.fill(cx - 5, by + 1, cz - 3, cx + 5, by + 3, cz + 3, state(Blocks.HAY_BLOCK));
        p.fill(cx - 8, by, cz - 6, cx - 5, by, cz - 4, state(Blocks.WATER));
        p.set(cx, by + 1, cz + 5, state(Blocks.COMPOSTER));
        p.set(cx, by + 1, cz, state(Blocks.OAK_FENCE_GATE));
        p.set(cx, by + 4, cz, state(Blocks.LANTERN));
    }

    private static void buildToaCropField(ArenaPlacer p, int cx, int by, int cz) {
        p.fill(cx - 15, by - 1, cz - 10, cx + 15, by - 1, cz + 10, state(Blocks.SMOOTH_SANDSTONE));
        p.fill(cx - 15, by, cz - 10, cx + 15, by, cz + 10, state(Blocks.FARMLAND));
        for (int x : new int[]{-8, 0, 8}) {
            p.fill(cx + x, by, cz - 9, cx + x, by, cz + 9, state(Blocks.WATER));
        }
        for (int x = -14; x <= 14; x += 2) {
            if (x == -8 || x == 0 || x == 8) {
                continue;
            }
            for (int z = -9; z <= 9; z += 2) {
                p.set(cx + x, by + 1, cz + z, state(Blocks.WHEAT));
            }
        }
        p.fill(cx - 16, by + 1, cz - 11, cx + 16, by + 1, cz - 11, state(Blocks.OAK_FENCE));
        p.fill(cx - 16, by + 1, cz + 11, cx + 16, by + 1, cz + 11, state(Blocks.OAK_FENCE));
        p.fill(cx - 16, by + 1, cz - 11, cx - 16, by + 1, cz + 11, state(Blocks.OAK_FENCE));
        p.fill(cx + 16, by + 1, cz - 11, cx + 16, by + 1, cz + 11, state(Blocks.OAK_FENCE));
        p.set(cx, by + 1, cz - 11, state(Blocks.OAK_FENCE_GATE));
    }

    private static void buildToaDeadTree(ArenaPlacer p, int cx, int by, int cz) {
        p.fill(cx, by + 1, cz, cx, by + 6, cz, state(Blocks.DARK_OAK_LOG));
        p.fill(cx - 3, by + 4, cz, cx + 3, by + 4, cz, state(Blocks.DARK_OAK_LOG));
        p.fill(cx, by + 5, cz - 3, cx, by + 5, cz + 3, state(Blocks.DARK_OAK_LOG));
        p.set(cx - 4, by + 1, cz + 2, state(Blocks.DEAD_BUSH));
        p.set(cx + 4, by + 1, cz - 2, state(Blocks.DEAD_BUSH));
    }

    private static void buildKephriBazaarDistrict(ArenaPlacer p) {
        buildToaPathX(p, -66, -48, 40, 0, 4, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaPathX(p, 48, 66, 40, 0, 4, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK));
        for (int x : new int[]{-76, 76}) {
            buildToaPathZ(p, x, -48, 48, 40, 3, state(Blocks.ORANGE_TERRACOTTA), state(Blocks.GOLD_BLOCK));
            buildToaShop(p, x, 40, -61, 9, 7, state(Blocks.RED_TERRACOTTA));
            buildToaShop(p, x, 40, 61, 9, 7, state(Blocks.ORANGE_TERRACOTTA));
            buildToaShop(p, x + (x < 0 ? -19 : 19), 40, -30, 8, 6, state(Blocks.YELLOW_TERRACOTTA));
            buildToaShop(p, x + (x < 0 ? -19 : 19), 40, 30, 8, 6, state(Blocks.RED_TERRACOTTA));
        }
        buildToaPathZ(p, 0, 34, 63, 40, 3, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        ellipseFloorAt(p, 0, 40, 72, 10, 8, state(Blocks.CUT_SANDSTONE), state(Blocks.GOLD_BLOCK));
        ellipseFloorAt(p, 0, 41, 72, 10, 8, state(Blocks.WATER), state(Blocks.GOLD_BLOCK));
        obelisk(p, 0, 42, 72, 9, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        for (int x : new int[]{-12, 12}) {
            lanternPost(p, x, 41, 72, state(Blocks.CHISELED_SANDSTONE), false);
        }
    }

    private static void buildAkkhaResidenceDistrict(ArenaPlacer p) {
        for (int x : new int[]{-62, 62}) {
            buildToaPathX(p, x < 0 ? -53 : 40, x < 0 ? -40 : 53, 60, 0, 4, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK));
            buildToaShrine(p, x, 60, 0);
            buildToaPathZ(p, x, -42, -15, 60, 2, state(Blocks.BLUE_GLAZED_TERRACOTTA), state(Blocks.GOLD_BLOCK));
            buildToaPathZ(p, x, 15, 42, 60, 2, state(Blocks.YELLOW_GLAZED_TERRACOTTA), state(Blocks.GOLD_BLOCK));
            buildToaHouse(p, x, 60, -51, 8, 7, state(Blocks.BLUE_TERRACOTTA));
            buildToaHouse(p, x, 60, 51, 8, 7, state(Blocks.YELLOW_TERRACOTTA));
        }
    }

    private static void buildToaShrine(ArenaPlacer p, int cx, int by, int cz) {
        flatRoom(p, cx, by, cz, 7, 10, 8, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.LAPIS_BLOCK), state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
        carveDoorTowardCenter(p, cx, by, cz, 7, 10, 5, state(Blocks.GOLD_BLOCK));
        checkerFloor(p, cx, by + 1, cz, 5, 8, state(Blocks.BLUE_GLAZED_TERRACOTTA), state(Blocks.YELLOW_GLAZED_TERRACOTTA), 3);
        obelisk(p, cx, by + 2, cz + (cx < 0 ? 5 : -5), 7, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
        addRoomLanterns(p, cx, by, cz, 7, 10, 8, false);
    }

    private static void buildBabaVillageDistrict(ArenaPlacer p) {
        for (int x : new int[]{-43, 43}) {
            for (int z : new int[]{-40, 40}) {
                buildToaHouse(p, x, 80, z, 6, 5, state(Blocks.GREEN_TERRACOTTA));
                buildToaPathX(p, x < 0 ? x + 6 : 32, x < 0 ? -32 : x - 6, 80, z < 0 ? -30 : 30, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
                buildToaPathZ(p, x, z < 0 ? z + 5 : 26, z < 0 ? -26 : z - 5, 80, 2, state(Blocks.MOSS_BLOCK), state(Blocks.ACACIA_PLANKS));
            }
        }
        buildToaPavilion(p, 0, 80, 43, 9, 7, state(Blocks.ACACIA_PLANKS), false);
        buildToaPavilion(p, 0, 80, -43, 9, 7, state(Blocks.ACACIA_PLANKS), false);
        for (int[] tree : new int[][]{{-18, -43}, {18, -43}, {-18, 43}, {18, 43}}) {
            buildToaPalm(p, tree[0], 81, tree[1]);
        }
    }

    private static void buildToaAdditionalHouses(ArenaPlacer p) {
        // Each entry is {y, x, z}.
        int[][] houses = {
                {20, -70, -32}, {20, -70, 32}, {20, 70, -32}, {20, 70, 32},
                {20, -32, -52}, {20, 32, -52}, {20, -32, 52}, {20, 32, 52},
                {40, -52, -76}, {40, 52, -76}, {40, -52, 76}, {40, 52, 76},
                {40, -92, 0}, {40, 92, 0}, {40, 0, -78},
                {60, -49, -26}, {60, -49, 26},
                {60, 49, -26}, {60, 49, 26},
                {60, -20, -46}, {60, 20, 46},
                {80, -43, -16}, {80, -43, 16},
                {80, 43, -16}, {80, 43, 16}
        };
        for (int[] house : houses) {
            buildToaHouse(p, house[1], house[0], house[2], 6, 5, state(Blocks.GREEN_TERRACOTTA));
        }
    }

    private static void buildToaBundledTownDistricts(ArenaPlacer p) {
        TownSchematicTemplate.paste(p, "park_1", 0, 0, 110, Rotation.NONE);

        TownSchematicTemplate.paste(p, "bar", -112, 20, 48, Rotation.CLOCKWISE_90);
        TownSchematicTemplate.paste(p, "big_house_1", 112, 20, 48, Rotation.COUNTERCLOCKWISE_90);

        TownSchematicTemplate.paste(p, "big_house_2", -76, 40, -61, Rotation.CLOCKWISE_180);

        TownSchematicTemplate.paste(p, "home_1", 76, 40, -61, Rotation.NONE);

        TownSchematicTemplate.paste(p, "home_2", -76, 40, 61, Rotation.CLOCKWISE_180);

        TownSchematicTemplate.paste(p, "church_1", 76, 40, 61, Rotation.NONE);

        TownSchematicTemplate.paste(p, "home_3", -68, 60, -53, Rotation.CLOCKWISE_90);
        TownSchematicTemplate.paste(p, "stable_1", 68, 60, -53, Rotation.COUNTERCLOCKWISE_90);

        TownSchematicTemplate.paste(p, "portal_monument_1", 0, 60, 51, Rotation.NONE);

        TownSchematicTemplate.paste(p, "stable_2", -43, 80, 40, Rotation.CLOCKWISE_180);

        TownSchematicTemplate.paste(p, "town_square", 43, 80, 40, Rotation.NONE);
    }

    private static void buildToaVanillaVillageHouses(ArenaPlacer p) {
        // Each entry is {x, y, z, halfX, halfZ}.
        int[][] houses = {
                {-82, 20, 102, 7, 5},
                {82, 20, -102, 7, 5},
                {-70, 40, 0, 6, 5},
                {70, 40, 0, 6, 5},
                {-55, 60, 48, 5, 4},
                {55, 60, 48, 5, 4},
                {0, 80, -43, 5, 4}
        };
        for (int[] house : houses) {
            buildToaVanillaHouse(p, house[0], house[1], house[2], house[3], house[4]);
        }
    }

    private static void buildToaVanillaHouse(ArenaPlacer p, int cx, int by, int cz, int halfX, int halfZ) {
        borderedFloor(p, cx, by, cz, halfX, halfZ, state(Blocks.COBBLESTONE), state(Blocks.MOSSY_COBBLESTONE));
        p.fill(cx - halfX, by + 1, cz - halfZ, cx + halfX, by + 5, cz + halfZ, state(Blocks.OAK_PLANKS));
        p.fill(cx - halfX + 1, by + 1, cz - halfZ + 1, cx + halfX - 1, by + 5, cz + halfZ - 1, state(Blocks.AIR));
        for (int x : new int[]{-halfX, halfX}) {
            for (int z : new int[]{-halfZ, halfZ}) {
                p.fill(cx + x, by + 1, cz + z, cx + x, by + 6, cz + z, state(Blocks.OAK_LOG));
            }
        }
        p.fill(cx - 1, by + 1, cz - halfZ, cx + 1, by + 3, cz - halfZ, state(Blocks.AIR));
        p.fill(cx - halfX, by + 2, cz - 1, cx - halfX, by + 3, cz + 1, state(Blocks.GLASS_PANE));
        p.fill(cx + halfX, by + 2, cz - 1, cx + halfX, by + 3, cz + 1, state(Blocks.GLASS_PANE));
        p.fill(cx - 2, by + 2, cz + halfZ, cx + 2, by + 3, cz + halfZ, state(Blocks.GLASS_PANE));
        for (int i = 0; i <= halfX + 1; i++) {
            int x0 = cx - halfX - 1 + i;
            int x1 = cx + halfX + 1 - i;
            int roofY = by + 6 + i;
            if (x0 > x1 || roofY >= by + 16) {
                break;
            }
            p.fill(x0, roofY, cz - halfZ - 1, x1, roofY, cz + halfZ + 1, state(Blocks.OAK_PLANKS));
        }
        p.fill(cx - halfX + 2, by + 1, cz - halfZ + 2, cx - halfX + 4, by + 1, cz - halfZ + 3, state(Blocks.YELLOW_CARPET));
        p.set(cx + halfX - 2, by + 1, cz + halfZ - 2, state(Blocks.CRAFTING_TABLE));
        p.set(cx, by + 2, cz + halfZ - 1, state(Blocks.LANTERN));
    }

    private static void buildToaExteriorSettlementStairs(ArenaPlacer p) {
        // Each entry is {baseY, outerRadius, innerRadius}.
        int[][] landings = {{0, 140, 118}, {20, 127, 105}, {40, 105, 83}, {60, 83, 61}, {80, 60, 38}};
        for (int[] landing : landings) {
            int baseY = landing[0];
            int outerRadius = landing[1];
            int innerRadius = landing[2];
            buildToaExteriorStairX(p, baseY, outerRadius - 2, innerRadius, 0, -1);
            buildToaExteriorStairX(p, baseY, -outerRadius + 2, -innerRadius, 0, 1);
            buildToaExteriorStairZ(p, baseY, outerRadius - 2, innerRadius, 0, -1);
            buildToaExteriorStairZ(p, baseY, -outerRadius + 2, -innerRadius, 0, 1);
        }
    }

    private static void buildToaExteriorStairX(ArenaPlacer p, int baseY, int startX, int endX, int z, int direction) {
        int steps = Math.abs(endX - startX);
        for (int i = 0; i <= steps; i++) {
            int x = startX + direction * i;
            int topY = baseY + Math.min(20, i);
            p.fill(x, baseY + 1, z - 2, x, topY, z + 2, state(Blocks.CUT_SANDSTONE));
            p.fill(x, topY + 2, z - 2, x, topY + 5, z + 2, state(Blocks.AIR));
            p.set(x, topY + 1, z, state(Blocks.SMOOTH_SANDSTONE));
        }
    }

    private static void buildToaExteriorStairZ(ArenaPlacer p, int baseY, int startZ, int endZ, int x, int direction) {
        int steps = Math.abs(endZ - startZ);
        for (int i = 0; i <= steps; i++) {
            int z = startZ + direction * i;
            int topY = baseY + Math.min(20, i);
            p.fill(x - 2, baseY + 1, z, x + 2, topY, z, state(Blocks.CUT_SANDSTONE));
            p.fill(x - 2, topY + 2, z, x + 2, topY + 5, z, state(Blocks.AIR));
            p.set(x, topY + 1, z, state(Blocks.SMOOTH_SANDSTONE));
        }
    }

    private static void buildToaHouse(ArenaPlacer p, int cx, int by, int cz, int halfX, int halfZ, BlockState trim) {
        flatRoom(p, cx, by, cz, halfX, halfZ, 8, state(Blocks.SMOOTH_SANDSTONE), trim, state(Blocks.CUT_SANDSTONE), state(Blocks.ORANGE_TERRACOTTA));
        carveDoorTowardCenter(p, cx, by, cz, halfX, halfZ, 3, state(Blocks.GOLD_BLOCK));
        p.fill(cx - halfX + 2, by + 1, cz - halfZ + 2, cx - halfX + 5, by + 1, cz - halfZ + 4, state(Blocks.RED_CARPET));
        p.fill(cx + halfX - 5, by + 1, cz + halfZ - 4, cx + halfX - 2, by + 1, cz + halfZ - 2, state(Blocks.YELLOW_CARPET));
        p.fill(cx - 1, by + 1, cz - 1, cx + 1, by + 1, cz + 1, state(Blocks.CUT_SANDSTONE));
        p.set(cx, by + 2, cz, state(Blocks.FLOWER_POT));
        p.set(cx + halfX - 2, by + 1, cz - halfZ + 2, state(Blocks.CRAFTING_TABLE));
        p.fill(cx - halfX + 2, by + 1, cz + halfZ - 2, cx - halfX + 2, by + 4, cz + halfZ - 2, state(Blocks.BOOKSHELF));
        lanternPost(p, cx + halfX - 2, by + 1, cz + halfZ - 2, state(Blocks.CHISELED_SANDSTONE), false);
    }

    private static void buildToaShop(ArenaPlacer p, int cx, int by, int cz, int halfX, int halfZ, BlockState awning) {
        flatRoom(p, cx, by, cz, halfX, halfZ, 8, state(Blocks.SMOOTH_SANDSTONE), state(Blocks.GOLD_BLOCK), state(Blocks.CUT_SANDSTONE), awning);
        carveDoorTowardCenter(p, cx, by, cz, halfX, halfZ, 5, state(Blocks.GOLD_BLOCK));
        p.fill(cx - halfX + 2, by + 1, cz + halfZ - 3, cx + halfX - 2, by + 2, cz + halfZ - 2, state(Blocks.SMOOTH_SANDSTONE));
        Block[] workstations = {Blocks.LOOM, Blocks.STONECUTTER, Blocks.SMITHING_TABLE, Blocks.CRAFTING_TABLE, Blocks.CAULDRON, Blocks.FURNACE};
        int start = cx - Math.min(halfX - 2, workstations.length / 2 + 2);
        for (int i = 0; i < workstations.length; i++) {
            p.set(start + i * 2, by + 1, cz + halfZ - 4, state(workstations[i]));
        }
        p.fill(cx - halfX - 1, by + 5, cz - halfZ, cx + halfX + 1, by + 5, cz - halfZ, awning);
        addRoomLanterns(p, cx, by, cz, halfX, halfZ, 8, false);
    }

    private static void buildToaPavilion(ArenaPlacer p, int x, int y, int z, int halfX, int halfZ, BlockState accent, boolean soul) {
        borderedFloor(p, x, y, z, halfX, halfZ, state(Blocks.SMOOTH_SANDSTONE), accent);
        int[] xs = {-halfX + 1, halfX - 1};
        int[] zs = {-halfZ + 1, halfZ - 1};
        for (int dx : xs) {
            for (int dz : zs) {
                p.fill(x + dx, y + 1, z + dz, x + dx, y + 7, z + dz, state(Blocks.CHISELED_SANDSTONE));
                p.set(x + dx, y + 6, z + dz, soul ? state(Blocks.SOUL_LANTERN) : state(Blocks.LANTERN));
            }
        }
        p.fill(x - halfX, y + 8, z - halfZ, x + halfX, y + 8, z + halfZ, accent);
        p.fill(x - halfX + 2, y + 9, z - halfZ + 2, x + halfX - 2, y + 9, z + halfZ - 2, state(Blocks.CUT_SANDSTONE));
    }

    private static void buildToaPalm(ArenaPlacer p, int x, int baseY, int z) {
        p.fill(x, baseY, z, x, baseY + 7, z, state(Blocks.JUNGLE_LOG));
        p.fill(x - 4, baseY + 7, z, x + 4, baseY + 7, z, persistentLeaves(Blocks.JUNGLE_LEAVES));
        p.fill(x, baseY + 7, z - 4, x, baseY + 7, z + 4, persistentLeaves(Blocks.JUNGLE_LEAVES));
        p.fill(x - 2, baseY + 8, z - 2, x + 2, baseY + 8, z + 2, persistentLeaves(Blocks.JUNGLE_LEAVES));
        p.set(x, baseY + 9, z, state(Blocks.LANTERN));
    }

    private static void buildToaFarmGroves(ArenaPlacer p) {
        final int[][] trees = {
                {-97, -62}, {-96, 92}, {97, -62}, {99, 50}, {-78, 46}, {77, 66}
        };
        for (int[] tree : trees) buildToaPalm(p, tree[0], 21, tree[1]);
    }

    private static void restoreToaPersistentFoliage(ArenaPlacer p) {
        final int babaY = 72;
        final int[][] babaRoseTrunks = {{-22, -14}, {22, -14}, {-20, 12}, {20, 10}};
        for (int[] trunk : babaRoseTrunks) {
            p.fill(trunk[0] - 1, babaY + 1, trunk[1] - 1, trunk[0] + 1, babaY + 10, trunk[1] + 1, state(Blocks.ACACIA_LOG));
            p.fill(trunk[0] - 4, babaY + 9, trunk[1] - 4, trunk[0] + 4, babaY + 13, trunk[1] + 4, persistentLeaves(Blocks.ACACIA_LEAVES));
        }

        final int[][] nineTailsTrunks = {{-38, -24}, {38, -24}, {-38, 24}, {38, 24}};
        for (int[] trunk : nineTailsTrunks) {
            p.fill(trunk[0] - 1, 21, trunk[1] - 1, trunk[0] + 1, 30, trunk[1] + 1, state(Blocks.JUNGLE_LOG));
            p.fill(trunk[0] - 5, 28, trunk[1] - 5, trunk[0] + 5, 33, trunk[1] + 5, persistentLeaves(Blocks.JUNGLE_LEAVES));
        }

        final int[][] teamShadeTrunks = {{47, 52}, {117, 52}, {48, 92}, {116, 92}};
        for (int[] trunk : teamShadeTrunks) buildToaPalm(p, trunk[0], 21, trunk[1]);
        buildToaFarmGroves(p);
        buildToaLowestFloorJungle(p);
    }

    private static void buildToaLowestFloorJungle(ArenaPlacer p) {
        // Large rooted jungle trees near the outer edges of the lowest floor: x, z and trunk height.
        final int[][] trunks = {
                {-143, -116, 24}, {143, -116, 23}, {-143, 116, 25}, {143, 116, 24},
                {-143, -42, 23}, {143, -42, 25}, {-143, 42, 25}, {143, 42, 23},
                {-104, -143, 24}, {0, -143, 25}, {104, -143, 24},
                {-104, 143, 23}, {104, 143, 24}
        };
        for (int[] trunk : trunks) buildToaRootedJungleTree(p, trunk[0], 20, trunk[1], trunk[2]);
    }

    private static void buildToaRootedJungleTree(ArenaPlacer p, int x, int baseY, int z, int height) {
        BlockState log = state(Blocks.JUNGLE_LOG);
        BlockState rootX = log.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        BlockState rootZ = log.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
        boolean radialAlongX = Math.abs(x) >= Math.abs(z);
        int radialRoot = 10;
        int tangentRoot = 14;
        int canopyX = radialAlongX ? radialRoot : tangentRoot;
        int canopyZ = radialAlongX ? tangentRoot : radialRoot;
        int canopyY = baseY + height - 2;

        // Asymmetric canopy: one broad body plus side wings, stretched radially or tangentially
        // depending on which axis points away from the center.
        placeToaJungleCanopyLobe(p, x, canopyY, z, canopyX, 5, canopyZ);
        if (radialAlongX) {
            placeToaJungleCanopyLobe(p, x, canopyY, z - 6, 8, 4, 9);
            placeToaJungleCanopyLobe(p, x, canopyY + 1, z + 6, 8, 4, 9);
            placeToaJungleCanopyLobe(p, x, canopyY + 4, z, 7, 4, 10);
            placeToaJungleCanopyLobe(p, x, canopyY - 5, z, 8, 3, 10);
        } else {
            placeToaJungleCanopyLobe(p, x - 6, canopyY, z, 9, 4, 8);
            placeToaJungleCanopyLobe(p, x + 6, canopyY + 1, z, 9, 4, 8);
            placeToaJungleCanopyLobe(p, x, canopyY + 4, z, 10, 4, 7);
            placeToaJungleCanopyLobe(p, x, canopyY - 5, z, 10, 3, 8);
        }

        // A tapered trunk: wide and rounded at the base, a single column near the top.
        for (int dy = 1; dy <= height; dy++) {
            int thickness = dy <= height - 10 ? 2 : dy <= height - 4 ? 1 : 0;
            for (int dx = -thickness; dx <= thickness; dx++) {
                for (int dz = -thickness; dz <= thickness; dz++) {
                    if (thickness == 2 && dx * dx + dz * dz > 6) continue;
                    p.set(x + dx, baseY + dy, z + dz, log);
                }
            }
        }

        // Root buttresses along both axes and the four diagonals.
        int rootXLength = radialAlongX ? radialRoot : tangentRoot;
        int rootZLength = radialAlongX ? tangentRoot : radialRoot;
        buildToaJungleRoot(p, x, baseY, z, 1, 0, rootXLength, rootX);
        buildToaJungleRoot(p, x, baseY, z, -1, 0, rootXLength, rootX);
        buildToaJungleRoot(p, x, baseY, z, 0, 1, rootZLength, rootZ);
        buildToaJungleRoot(p, x, baseY, z, 0, -1, rootZLength, rootZ);
        buildToaJungleRoot(p, x, baseY, z, 1, 1, 8, rootX);
        buildToaJungleRoot(p, x, baseY, z, -1, 1, 8, rootX);
        buildToaJungleRoot(p, x, baseY, z, 1, -1, 8, rootX);
        buildToaJungleRoot(p, x, baseY, z, -1, -1, 8, rootX);

        // Low cantilever branches: structural arms rather than generic leaf cubes.
        int branchY = baseY + height - 8;
        int branchX = radialAlongX ? 8 : 11;
        int branchZ = radialAlongX ? 11 : 8;
        p.fill(x - branchX, branchY, z, x + branchX, branchY, z, rootX);
        p.fill(x, branchY + 2, z - branchZ, x, branchY + 2, z + branchZ, rootZ);
        for (int i = 1; i <= 8; i++) {
            int limbY = branchY + 1 + i / 3;
            p.set(x + i, limbY, z + i, rootX);
            p.set(x - i, limbY + 1, z + i, rootX);
            p.set(x + i, limbY + 1, z - i, rootX);
            p.set(x - i, limbY, z - i, rootX);
        }
    }

    private static void buildToaJungleRoot(ArenaPlacer p, int x, int baseY, int z, int dx, int dz, int length, BlockState rootLog) {
        for (int i = 1; i <= length; i++) {
            int y = baseY + (i <= 3 ? 3 : i <= 7 ? 2 : i <= 10 ? 1 : 0);
            int rx = x + dx * i;
            int rz = z + dz * i;
            p.set(rx, y, rz, rootLog);
            if (i <= 5) {
                if (dx == 0) p.set(rx + 1, y, rz, rootLog);
                else if (dz == 0) p.set(rx, y, rz + 1, rootLog);
            }
        }
    }

    private static void placeToaJungleCanopyLobe(ArenaPlacer p, int centerX, int centerY, int centerZ, int rx, int ry, int rz) {
        for (int x = -rx; x <= rx; x++) {
            for (int y = -ry; y <= ry; y++) {
                for (int z = -rz; z <= rz; z++) {
                    double nx = x / (rx + 0.25);
                    double ny = y / (ry + 0.25);
                    double nz = z / (rz + 0.25);
                    if (nx * nx + ny * ny + nz * nz > 1.0D) continue;
                    long noise = Math.floorMod((centerX + x) * 31 + (centerY + y) * 13 + (centerZ + z) * 17, 29);
                    Block leaf = noise == 0 ? Blocks.FLOWERING_AZALEA_LEAVES : Blocks.JUNGLE_LEAVES;
                    p.set(centerX + x, centerY + y, centerZ + z, persistentLeaves(leaf));
                }
            }
        }
    }

    private static void carveDoorTowardCenter(ArenaPlacer p, int x, int y, int z, int halfX, int halfZ, int width, BlockState frame) {
        int half = Math.max(1, width / 2);
        if (Math.abs(x) >= Math.abs(z)) {
            int side = x - Integer.signum(x) * halfX;
            p.fill(side, y + 1, z - half, side, y + 4, z + half, state(Blocks.AIR));
            p.fill(side, y + 5, z - half - 1, side, y + 5, z + half + 1, frame);
        } else {
            int side = z - Integer.signum(z) * halfZ;
            p.fill(x - half, y + 1, side, x + half, y + 4, side, state(Blocks.AIR));
            p.fill(x - half - 1, y + 5, side, x + half + 1, y + 5, side, frame);
        }
    }

    private static void buildToaPathX(ArenaPlacer p, int x1, int x2, int y, int z, int halfWidth, BlockState path, BlockState edge) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        p.fill(minX, y, z - halfWidth, maxX, y, z + halfWidth, path);
        p.fill(minX, y, z - halfWidth, maxX, y, z - halfWidth, edge);
        p.fill(minX, y, z + halfWidth, maxX, y, z + halfWidth, edge);
    }

    private static void buildToaPathZ(ArenaPlacer p, int x, int z1, int z2, int y, int halfWidth, BlockState path, BlockState edge) {
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        p.fill(x - halfWidth, y, minZ, x + halfWidth, y, maxZ, path);
        p.fill(x - halfWidth, y, minZ, x - halfWidth, y, maxZ, edge);
        p.fill(x + halfWidth, y, minZ, x + halfWidth, y, maxZ, edge);
    }

    private static void buildToaEntrance(ArenaPlacer p) {
        p.fill(-22, 0, 150, 22, 0, 164, state(Blocks.SMOOTH_SANDSTONE));
        int[] xs = {-18, 18};
        for (int x : xs) obelisk(p, x, 4, 154, 18, state(Blocks.CHISELED_SANDSTONE), state(Blocks.GOLD_BLOCK));
        archwayZ(p, 0, 0, 154, 10, 17, 4, state(Blocks.CHISELED_SANDSTONE), state(Blocks.LAPIS_BLOCK));
    }

    private static void placeRaidEndChests(ArenaPlacer p, ChestSpot... chests) {
        for (ChestSpot chest : chests) {
            placeRaidChest(p, chest.x(), chest.y(), chest.z(), chest.facing(), chest.loot());
        }
    }

    private static void placeRaidChest(ArenaPlacer p, int x, int y, int z, Direction facing, ResourceKey<LootTable> loot) {
        // A marker block under the chest shows the loot tier; the chest spot and the block above it
        // are cleared before the chest is placed.
        p.set(x, y - 1, z, chestMarker(loot));
        p.fill(x, y, z, x, y + 1, z, state(Blocks.AIR));
        p.lootChest(x, y, z, facing, loot);
    }

    private static BlockState chestMarker(ResourceKey<LootTable> loot) {
        if (loot == LEGENDARY_LOOT) return state(Blocks.GOLD_BLOCK);
        if (loot == EPIC_LOOT) return state(Blocks.EMERALD_BLOCK);
        if (loot == RARE_LOOT) return state(Blocks.DIAMOND_BLOCK);
        return state(Blocks.IRON_BLOCK);
    }

    private static void placeRaidBarrel(ArenaPlacer p, int x, int y, int z, Direction facing, ResourceKey<LootTable> loot) {
        p.set(x, y - 1, z, state(Blocks.GOLD_BLOCK));
        p.fill(x, y, z, x, y + 1, z, state(Blocks.AIR));
        p.lootBarrel(x, y, z, facing, loot);
    }

    private static void vaultedRoom(ArenaPlacer p, int cx, int y, int cz, int halfX, int halfZ, int wallHeight,
                                    int roofRise, BlockState floor, BlockState border, BlockState wall,
                                    BlockState roofA, BlockState roofB) {
        int totalHeight = wallHeight + roofRise;
        p.fill(cx - halfX + 1, y + 1, cz - halfZ + 1, cx + halfX - 1, y + totalHeight - 1, cz + halfZ - 1, state(Blocks.AIR));
        borderedFloor(p, cx, y, cz, halfX, halfZ, floor, border);
        p.fill(cx - halfX, y + 1, cz - halfZ, cx - halfX, y + wallHeight, cz + halfZ, wall);
        p.fill(cx + halfX, y + 1, cz - halfZ, cx + halfX, y + wallHeight, cz + halfZ, wall);
        for (int x = -halfX; x <= halfX; x++) {
            double t = (double) x / Math.max(1, halfX);
            int rise = (int) Math.round(roofRise * Math.sqrt(Math.max(0.0D, 1.0D - t * t)));
            for (int z = cz - halfZ; z <= cz + halfZ; z++) {
                BlockState roof = Math.floorMod(z - (cz - halfZ), 12) == 0 ? roofB : roofA;
                p.set(cx + x, y + wallHeight + rise, z, roof);
            }
            int topY = y + wallHeight + rise;
            for (int height = y + 1; height <= topY; height++) {
                p.set(cx + x, height, cz - halfZ, wall);
                p.set(cx + x, height, cz + halfZ, wall);
            }
        }
    }

    private static void flatRoom(ArenaPlacer p, int cx, int y, int cz, int halfX, int halfZ, int height,
                                 BlockState floor, BlockState border, BlockState wall, BlockState ceiling) {
        p.fill(cx - halfX + 1, y + 1, cz - halfZ + 1, cx + halfX - 1, y + height - 1, cz + halfZ - 1, state(Blocks.AIR));
        borderedFloor(p, cx, y, cz, halfX, halfZ, floor, border);
        p.fill(cx - halfX, y + 1, cz - halfZ, cx - halfX, y + height, cz + halfZ, wall);
        p.fill(cx + halfX, y + 1, cz - halfZ, cx + halfX, y + height, cz + halfZ, wall);
        p.fill(cx - halfX, y + 1, cz - halfZ, cx + halfX, y + height, cz - halfZ, wall);
        p.fill(cx - halfX, y + 1, cz + halfZ, cx + halfX, y + height, cz + halfZ, wall);
        p.fill(cx - halfX, y + height, cz - halfZ, cx + halfX, y + height, cz + halfZ, ceiling);
    }

    private static void borderedFloor(ArenaPlacer p, int cx, int y, int cz, int halfX, int halfZ, BlockState floor, BlockState accent) {
        p.fill(cx - halfX, y, cz - halfZ, cx + halfX, y, cz + halfZ, floor);
        p.fill(cx - halfX, y, cz - halfZ, cx + halfX, y, cz - halfZ, accent);
        p.fill(cx - halfX, y, cz + halfZ, cx + halfX, y, cz + halfZ, accent);
        p.fill(cx - halfX, y, cz - halfZ, cx - halfX, y, cz + halfZ, accent);
        p.fill(cx + halfX, y, cz - halfZ, cx + halfX, y, cz + halfZ, accent);
    }

    private static void corridorX(ArenaPlacer p, int x1, int x2, int y, int z, int halfWidth, int height,
                                  BlockState floor, BlockState wall, BlockState trim) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        p.fill(minX, y + 1, z - halfWidth + 1, maxX, y + height - 1, z + halfWidth - 1, state(Blocks.AIR));
        p.fill(minX, y, z - halfWidth, maxX, y, z + halfWidth, floor);
        p.fill(minX, y + 1, z - halfWidth, maxX, y + height, z - halfWidth, wall);
        p.fill(minX, y + 1, z + halfWidth, maxX, y + height, z + halfWidth, wall);
        p.fill(minX, y + height, z - halfWidth, maxX, y + height, z + halfWidth, wall);
        for (int x = minX; x <= maxX; x += 9) {
            p.fill(x, y + 1, z - halfWidth, x, y + height, z - halfWidth, trim);
            p.fill(x, y + 1, z + halfWidth, x, y + height, z + halfWidth, trim);
            p.fill(x, y + height, z - halfWidth, x, y + height, z + halfWidth, trim);
        }
        BlockState window = hallwayWindowFor(wall);
        for (int x = minX + 4; x <= maxX - 4; x += 9) {
            int topY = Math.min(y + 6, y + height - 2);
            p.fill(x - 1, y + 3, z - halfWidth, x + 1, topY, z - halfWidth, window);
            p.fill(x - 1, y + 3, z + halfWidth, x + 1, topY, z + halfWidth, window);
        }
        // Lighting every ten blocks: a hanging lantern, glowstone in the floor and a torch on each wall.
        for (int x = minX + 8; x <= maxX - 8; x += 10) {
            p.set(x, y + height - 1, z, state(Blocks.CHAIN));
            p.set(x, y + height - 2, z, hangingLantern(false));
            p.set(x, y, z, state(Blocks.GLOWSTONE));
            p.set(x, y + 3, z - halfWidth + 1, wallTorch(Direction.SOUTH));
            p.set(x, y + 3, z + halfWidth - 1, wallTorch(Direction.NORTH));
        }
    }

    private static void corridorZ(ArenaPlacer p, int x, int z1, int z2, int y, int halfWidth, int height,
                                  BlockState floor, BlockState wall, BlockState trim) {
        stairCorridorZ(p, x, z1, y, z2, y, halfWidth, height, floor, wall, trim);
    }

    private static void stairCorridorZ(
            ArenaPlacer p,
            int x,
            int z0,
            int y0,
            int z1,
            int y1,
            int halfWidth,
            int clearance,
            BlockState floor,
            BlockState wall,
            BlockState light
    ) {
        int dir = z1 >= z0 ? 1 : -1;
        int length = Math.max(1, Math.abs(z1 - z0));

        int rise = Math.abs(y1 - y0);

        // Only a short middle run of the corridor changes height; the rest stays flat.
        int stairRun = Math.min(length, rise + 6);
        int stairStart = (length - stairRun) / 2;

        Direction stairFacing = stairFacingForSlope(dir, y0, y1);

        for (int i = 0; i <= length; i++) {
            int z = z0 + dir * i;
            int mainY = compactStairY(i, length, y0, y1);
            boolean onStairRun = rise > 0 && i >= stairStart && i <= stairStart + stairRun;
            BlockState mainFloor = onStairRun ? stairFor(floor, stairFacing) : floor;

            // A structural fill below the walking surface prevents seams when rooms connect at
            // different heights; the visible walking path is the layer placed on top of it.
            p.fill(x - halfWidth, Math.min(y0, y1), z, x + halfWidth, mainY - 1, z, floor);
            p.fill(x - halfWidth, mainY, z, x + halfWidth, mainY, z, mainFloor);

            p.fill(x - halfWidth + 1, mainY + 1, z, x + halfWidth - 1, mainY + clearance - 1, z, state(Blocks.AIR));
            BlockState railing = i % 9 == 0 ? light : wall;
            p.fill(x - halfWidth, mainY + 1, z, x - halfWidth, mainY + clearance, z, railing);
            p.fill(x + halfWidth, mainY + 1, z, x + halfWidth, mainY + clearance, z, railing);
            p.fill(x - halfWidth, mainY + clearance, z, x + halfWidth, mainY + clearance, z, railing);

            if (i > 1 && i < length - 1 && i % 9 == 4) {
                int window = Math.min(mainY + 6, mainY + clearance - 2);
                p.fill(x - halfWidth, mainY + 3, z, x - halfWidth, window, z, hallwayWindowFor(wall));
                p.fill(x + halfWidth, mainY + 3, z, x + halfWidth, window, z, hallwayWindowFor(wall));
            }

            if (i > 0 && i < length && i % 10 == 0) {
                p.set(x, mainY + clearance - 1, z, state(Blocks.CHAIN));
                p.set(x, mainY + clearance - 2, z, hangingLantern(false));
                p.set(x, mainY, z, state(Blocks.GLOWSTONE));
                p.set(x - halfWidth + 1, mainY + 3, z, wallTorch(Direction.EAST));
                p.set(x + halfWidth - 1, mainY + 3, z, wallTorch(Direction.WEST));
            }
        }
    }

    private static void openStairZ(
            ArenaPlacer p,
            int x,
            int z0,
            int y0,
            int z1,
            int y1,
            int width,
            BlockState stone,
            BlockState light
    ) {
        int dir = z1 >= z0 ? 1 : -1;
        int length = Math.max(1, Math.abs(z1 - z0));
        int rise = Math.abs(y1 - y0);
        int stairRun = Math.min(length, rise + 6);
        int stairStart = (length - stairRun) / 2;
        Direction facing = stairFacingForSlope(dir, y0, y1);

        for (int i = 0; i <= length; i++) {
            int z = z0 + dir * i;
            int y = compactStairY(i, length, y0, y1);
            boolean onStairRun = rise > 0 && i >= stairStart && i <= stairStart + stairRun;
            p.fill(x - width, Math.min(y0, y1), z, x + width, y - 1, z, stone);
            p.fill(x - width, y, z, x + width, y, z, onStairRun ? stairFor(stone, facing) : stone);
            p.fill(x - width + 1, y + 1, z, x + width - 1, y + 5, z, state(Blocks.AIR));
            p.set(x - width, y + 1, z, light);
            p.set(x + width, y + 1, z, light);
            if (i > 0 && i < length && i % 14 == 0) {
                lanternPost(p, x - width, y + 1, z, light, false);
                lanternPost(p, x + width, y + 1, z, light, false);
                p.set(x, y, z, state(Blocks.GLOWSTONE));
                p.set(x - width + 2, y + 1, z, state(Blocks.TORCH));
                p.set(x + width - 2, y + 1, z, state(Blocks.TORCH));
            }
        }
    }

    private static void openStairX(
            ArenaPlacer p,
            int x0,
            int y0,
            int x1,
            int y1,
            int z,
            int width,
            BlockState stone,
            BlockState light
    ) {
        int dir = x1 >= x0 ? 1 : -1;
        int length = Math.max(1, Math.abs(x1 - x0));
        int rise = Math.abs(y1 - y0);
        int stairRun = Math.min(length, rise + 6);
        int stairStart = (length - stairRun) / 2;
        Direction runDirection = dir > 0 ? Direction.EAST : Direction.WEST;
        Direction facing = y1 >= y0 ? runDirection : runDirection.getOpposite();

        for (int i = 0; i <= length; i++) {
            int x = x0 + dir * i;
            int y = compactStairY(i, length, y0, y1);
            boolean onStairRun = rise > 0 && i >= stairStart && i <= stairStart + stairRun;
            p.fill(x, Math.min(y0, y1), z - width, x, y - 1, z + width, stone);
            p.fill(x, y, z - width, x, y, z + width, onStairRun ? stairFor(stone, facing) : stone);
            p.fill(x, y + 1, z - width + 1, x, y + 5, z + width - 1, state(Blocks.AIR));
            p.set(x, y + 1, z - width, light);
            p.set(x, y + 1, z + width, light);
            if (i > 0 && i < length && i % 14 == 0) {
                lanternPost(p, x, y + 1, z - width, light, false);
                lanternPost(p, x, y + 1, z + width, light, false);
                p.set(x, y, z, state(Blocks.GLOWSTONE));
                p.set(x, y + 1, z - width + 2, state(Blocks.TORCH));
                p.set(x, y + 1, z + width - 2, state(Blocks.TORCH));
            }
        }
    }

    private static void openWalkwayX(
            ArenaPlacer p,
            int x0,
            int x1,
            int y,
            int z,
            int width,
            BlockState floor,
            BlockState light
    ) {
        int minX = Math.min(x0, x1);
        int maxX = Math.max(x0, x1);

        for (int x = minX; x <= maxX; x++) {
            p.fill(x, y - 2, z - width, x, y, z + width, floor);
            p.fill(x, y + 1, z - width + 1, x, y + 5, z + width - 1, state(Blocks.AIR));
            p.set(x, y + 1, z - width, light);
            p.set(x, y + 1, z + width, light);

            if (x > minX && x < maxX && (x - minX) % 14 == 0) {
                lanternPost(p, x, y + 1, z - width, light, false);
                lanternPost(p, x, y + 1, z + width, light, false);
                p.set(x, y, z, state(Blocks.GLOWSTONE));
            }
        }
    }

    private static void openWalkwayZ(
            ArenaPlacer p,
            int x,
            int z0,
            int z1,
            int y,
            int width,
            BlockState floor,
            BlockState light
    ) {
        int minZ = Math.min(z0, z1);
        int maxZ = Math.max(z0, z1);

        for (int z = minZ; z <= maxZ; z++) {
            p.fill(x - width, y - 2, z, x + width, y, z, floor);
            p.fill(x - width + 1, y + 1, z, x + width - 1, y + 5, z, state(Blocks.AIR));
            p.set(x - width, y + 1, z, light);
            p.set(x + width, y + 1, z, light);

            if (z > minZ && z < maxZ && (z - minZ) % 14 == 0) {
                lanternPost(p, x - width, y + 1, z, light, false);
                lanternPost(p, x + width, y + 1, z, light, false);
                p.set(x, y, z, state(Blocks.GLOWSTONE));
            }
        }
    }

    private static Direction stairFacingForSlope(int dir, int startY, int endY) {
        Direction forward = dir > 0 ? Direction.SOUTH : Direction.NORTH;
        if (endY > startY) {
            return forward;
        }

        if (endY < startY) {
            return forward.getOpposite();
        }

        return forward;
    }

    private static int compactStairY(int index, int length, int startY, int endY) {
        int rise = Math.abs(endY - startY);
        if (rise == 0 || length <= 1) {
            return startY;
        }

        // Flat approaches on both ends, with the height change spread over a centred stair
        // section of rise + 6 blocks (capped at the full length).
        int stairRun = Math.min(length, rise + 6);
        int stairStart = (length - stairRun) / 2;
        if (index <= stairStart) {
            return startY;
        }

        if (index >= stairStart + stairRun) {
            return endY;
        }

        double progress = (double) (index - stairStart) / stairRun;
        return (int) Math.round(startY + (endY - startY) * progress);
    }

    private static BlockState stairFor(BlockState material, Direction facing) {
        BlockState stair = state(Blocks.STONE_BRICK_STAIRS);

        if (material.is(Blocks.SMOOTH_SANDSTONE)) {
            stair = state(Blocks.SANDSTONE_STAIRS);
        } else if (material.is(Blocks.POLISHED_BLACKSTONE_BRICKS)) {
            stair = state(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS);
        } else if (material.is(Blocks.DEEPSLATE_TILES)) {
            stair = state(Blocks.DEEPSLATE_TILE_STAIRS);
        }

        return stair.setValue(StairBlock.FACING, facing);
    }

    private static void archwayZ(
            ArenaPlacer p,
            int x,
            int y,
            int z,
            int opening,
            int height,
            int depth,
            BlockState outer,
            BlockState accent
    ) {
        int pillar = Math.max(4, height - opening);

        for (int dz = z - depth / 2; dz <= z + depth / 2; dz++) {
            for (int dx = -opening - 3; dx <= opening + 3; dx++) {
                int absX = Math.abs(dx);
                int arch = y + pillar;
                if (absX <= opening) {
                    double curve = Math.sqrt(opening * opening - absX * absX);
                    arch += (int) Math.floor(curve);
                }

                for (int dy = y + 1; dy <= y + height + 2; dy++) {
                    boolean hole = absX <= opening && dy <= arch;
                    p.set(x + dx, dy, dz, hole ? state(Blocks.AIR) : dy == arch + 1 ? accent : outer);
                }
            }
        }
    }

    private static void archwayX(
            ArenaPlacer p,
            int y,
            int x,
            int z,
            int opening,
            int height,
            int depth,
            BlockState outer,
            BlockState accent
    ) {
        int pillar = Math.max(4, height - opening);

        for (int dx = x - depth / 2; dx <= x + depth / 2; dx++) {
            for (int dz = -opening - 3; dz <= opening + 3; dz++) {
                int absZ = Math.abs(dz);
                int arch = y + pillar;
                if (absZ <= opening) {
                    double curve = Math.sqrt(opening * opening - absZ * absZ);
                    arch += (int) Math.floor(curve);
                }

                for (int dy = y + 1; dy <= y + height + 2; dy++) {
                    boolean hole = absZ <= opening && dy <= arch;
                    p.set(dx, dy, z + dz, hole ? state(Blocks.AIR) : dy == arch + 1 ? accent : outer);
                }
            }
        }
    }

    private static void cylinderTower(
            ArenaPlacer p,
            int x,
            int y,
            int z,
            int radius,
            int height,
            BlockState wall,
            BlockState trim
    ) {
        int inner = radius - 3;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int dist = dx * dx + dz * dz;
                if (dist <= radius * radius && dist >= inner * inner) {
                    p.fill(x + dx, y, z + dz, x + dx, y + height, z + dz, wall);
                }
            }
        }

        p.fill(x - radius, y + height, z - radius, x + radius, y + height + 2, z + radius, trim);

        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            int bx = x + (int) Math.round(Math.cos(angle) * (radius - 2));
            int bz = z + (int) Math.round(Math.sin(angle) * (radius - 2));
            p.fill(bx - 2, y + height + 3, bz - 2, bx + 2, y + height + 8, bz + 2, wall);
        }
    }

    private static void obelisk(
            ArenaPlacer p,
            int x,
            int y,
            int z,
            int height,
            BlockState stone,
            BlockState accent
    ) {
        p.fill(x - 2, y, z - 2, x + 2, y + 2, z + 2, accent);
        p.fill(x - 1, y + 3, z - 1, x + 1, y + height - 3, z + 1, stone);
        p.fill(x - 2, y + height - 2, z - 2, x + 2, y + height - 1, z + 2, accent);
        p.set(x, y + height, z, state(Blocks.SEA_LANTERN));
    }

    private static void addRoomLanterns(
            ArenaPlacer p,
            int x,
            int floorY,
            int z,
            int halfX,
            int halfZ,
            int roof,
            boolean dungeonTerror
    ) {
        int spanX = Math.max(4, halfX / 2);
        int spanZ = Math.max(4, halfZ / 2);
        int lanternY = floorY + Math.max(5, roof - 3);

        for (int ox : new int[]{-spanX, 0, spanX}) {
            for (int oz : new int[]{-spanZ, 0, spanZ}) {
                p.fill(x + ox, lanternY + 1, z + oz, x + ox, floorY + roof, z + oz, state(Blocks.CHAIN));
                p.set(x + ox, lanternY, z + oz, hangingLantern(dungeonTerror));
            }
        }

        p.set(x, floorY + Math.max(6, roof - 1), z, dungeonTerror ? state(Blocks.SOUL_LANTERN) : state(Blocks.SEA_LANTERN));
    }

    private static void addRaidRoomLighting(
            ArenaPlacer p,
            int x,
            int floorY,
            int z,
            int halfX,
            int halfZ
    ) {
        int inset = Math.max(5, halfX - 7);
        int z0 = Math.max(5, halfZ - 7);

        for (int ox : new int[]{-inset, 0, inset}) {
            for (int oz : new int[]{-z0, z0}) {
                p.set(x + ox, floorY, z + oz, state(Blocks.GLOWSTONE));
            }
        }
        for (int oz : new int[]{-z0, 0, z0}) {
            for (int ox : new int[]{-inset, inset}) {
                p.set(x + ox, floorY, z + oz, state(Blocks.GLOWSTONE));
            }
        }

        int wallX = Math.max(4, halfX / 2);
        int wallZ = Math.max(4, halfZ / 2);
        for (int ox : new int[]{-wallX, wallX}) {
            p.set(x + ox, floorY + 4, z - halfZ + 1, wallTorch(Direction.SOUTH));
            p.set(x + ox, floorY + 4, z + halfZ - 1, wallTorch(Direction.NORTH));
        }
        for (int oz : new int[]{-wallZ, wallZ}) {
            p.set(x - halfX + 1, floorY + 4, z + oz, wallTorch(Direction.EAST));
            p.set(x + halfX - 1, floorY + 4, z + oz, wallTorch(Direction.WEST));
        }
    }

    private static void lanternPost(
            ArenaPlacer p,
            int x,
            int y,
            int z,
            BlockState post,
            boolean soul
    ) {
        p.fill(x, y, z, x, y + 2, z, post);
        p.set(x, y + 3, z, soul ? state(Blocks.SOUL_LANTERN) : state(Blocks.LANTERN));
    }

    private static BlockState hangingLantern(boolean soul) {
        BlockState lantern = soul ? state(Blocks.SOUL_LANTERN) : state(Blocks.LANTERN);
        return lantern.setValue(LanternBlock.HANGING, true);
    }

    private static BlockState wallTorch(Direction facing) {
        return state(Blocks.WALL_TORCH).setValue(WallTorchBlock.FACING, facing);
    }

    private static BlockState hallwayWindowFor(BlockState wall) {
        if (wall.is(Blocks.CUT_SANDSTONE) || wall.is(Blocks.CHISELED_SANDSTONE)) {
            return state(Blocks.YELLOW_STAINED_GLASS);
        }

        if (wall.is(Blocks.DEEPSLATE_TILES) || wall.is(Blocks.POLISHED_BLACKSTONE_BRICKS)) {
            return state(Blocks.RED_STAINED_GLASS);
        }

        return state(Blocks.LIGHT_BLUE_STAINED_GLASS);
    }

    private static void ellipseFloorAt(
            ArenaPlacer p,
            int cx,
            int y,
            int cz,
            int radiusX,
            int radiusZ,
            BlockState floor,
            BlockState border
    ) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (!insideEllipse(x, z, radiusX, radiusZ)) {
                    continue;
                }

                boolean edge = !insideEllipse(x + 1, z, radiusX, radiusZ)
                        || !insideEllipse(x - 1, z, radiusX, radiusZ)
                        || !insideEllipse(x, z + 1, radiusX, radiusZ)
                        || !insideEllipse(x, z - 1, radiusX, radiusZ);
                p.set(cx + x, y, cz + z, edge ? border : floor);
            }
        }
    }

    private static void checkerFloor(
            ArenaPlacer p,
            int cx,
            int y,
            int cz,
            int halfX,
            int halfZ,
            BlockState a,
            BlockState b,
            int tileSize
    ) {
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                boolean flip = Math.floorMod((x + halfX) / tileSize + (z + halfZ) / tileSize, 2) == 0;
                p.set(cx + x, y, cz + z, flip ? a : b);
            }
        }
    }

    private static boolean insideEllipse(int x, int z, int radiusX, int radiusZ) {
        double nx = x / (radiusX + 0.25D);
        double nz = z / (radiusZ + 0.25D);
        return nx * nx + nz * nz <= 1.0D;
    }

    private static boolean insideDomeShell(int x, int y, int z, int radiusX, int radiusZ, int height) {
        double nx = x / (radiusX + 0.25D);
        double ny = y / (height + 0.25D);
        double nz = z / (radiusZ + 0.25D);
        return nx * nx + ny * ny + nz * nz <= 1.0D;
    }

    private static boolean isDomeBoundary(int x, int y, int z, int radiusX, int radiusZ, int height) {
        if (!insideDomeShell(x, y, z, radiusX, radiusZ, height)) {
            return false;
        }

        return !insideDomeShell(x + 1, y, z, radiusX, radiusZ, height)
                || !insideDomeShell(x - 1, y, z, radiusX, radiusZ, height)
                || !insideDomeShell(x, y + 1, z, radiusX, radiusZ, height)
                || !insideDomeShell(x, y, z + 1, radiusX, radiusZ, height)
                || !insideDomeShell(x, y, z - 1, radiusX, radiusZ, height);
    }

    private static BlockState state(Block block) {
        return block.defaultBlockState();
    }

    private static BlockState persistentLeaves(Block leaves) {
        return leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
    }

}
