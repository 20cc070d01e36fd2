package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

/**
 * Builds and refreshes the Theatre of Blood and Tombs of Amascut raid structures. Marker blocks
 * placed below or inside each site record which steps have already run.
 */
public final class OsrsRaidSchematicBuilder {
    private static final ResourceKey<LootTable> RARE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_rare"));
    private static final ResourceKey<LootTable> EPIC_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_epic"));
    private static final ResourceKey<LootTable> LEGENDARY_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_legendary"));
    /**
     * Entity type paths in the anotherscape namespace. NPCs of these types inside the theatre
     * count as legacy slayer NPCs unless they carry the current flag.
     */
    private static final Set<String> TOB_SLAYER_MASTER_IDS = Set.of(
            "turael", "mazchna", "vannaka", "chaeldar", "nieve", "duradel", "konar_quo_maten", "krystilia");
    /**
     * Same x and y span as TOB_GATE_3, but at z 8 instead of z 34. Only the migration uses it, to
     * clear the old gate.
     */
    private static final ArenaPlacer.RaidGate LEGACY_TOB_GATE_3 = new ArenaPlacer.RaidGate(-5, 21, 8, 5, 26, 8);
    private static final ArenaPlacer.RaidGate TOB_GATE_3 = new ArenaPlacer.RaidGate(-5, 21, 34, 5, 26, 34);
    private static final ArenaPlacer.RaidGate TOB_LOOT_ROOM_ENTRANCE = new ArenaPlacer.RaidGate(-13, 53, -274, 13, 56, -274);
    /**
     * A single block. Redstone means the theatre is not finished and emerald means it is.
     */
    private static final ArenaPlacer.RaidGate TOB_COMPLETION_MARKER = new ArenaPlacer.RaidGate(0, 51, -301, 0, 51, -301);
    private static final ArenaPlacer.RaidGate TOA_GATE_1 = new ArenaPlacer.RaidGate(17, 81, 18, 27, 85, 18);
    private static final ArenaPlacer.RaidGate TOA_GATE_2 = new ArenaPlacer.RaidGate(-33, 61, -22, -23, 65, -22);
    private static final ArenaPlacer.RaidGate TOA_GATE_3 = new ArenaPlacer.RaidGate(29, 41, 26, 39, 45, 26);
    private static final ArenaPlacer.RaidGate TOA_GATE_4 = new ArenaPlacer.RaidGate(-48, 21, -32, -36, 25, -32);
    private static final ArenaPlacer.RaidGate TOA_GATE_5 = new ArenaPlacer.RaidGate(-5, 1, -62, 5, 6, -62);
    /**
     * Parallel to FRESH_TOA_TIER_RADII and to the ToaFloor order. Index i is one tier, so both
     * arrays must stay the same length.
     */
    private static final int[] FRESH_TOA_FLOOR_YS = {0, 20, 40, 60, 80};
    private static final int[] FRESH_TOA_TIER_RADII = {140, 127, 105, 83, 60};
    private static final BlockPos FRESH_TOA_MARKER = new BlockPos(9, -1, 0);
    private static final Block FRESH_TOA_MARKER_BLOCK = Blocks.LIGHT_GRAY_GLAZED_TERRACOTTA;

    private record TobRoom(TobRoomType type, int x, int floorY, int z, int halfX, int halfZ) {}

    private record ChestSpot(int x, int y, int z, Direction facing, ResourceKey<LootTable> loot) {}

    private record ToaTerracePlot(ToaPlotKind kind, int floorY, int x, int z, int halfX, int halfZ, Block detail) {}

    /** Boss room footprint per Tombs floor, in the same order as FRESH_TOA_FLOOR_YS. */
    private enum ToaFloor {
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
     * Each step runs only while its marker block is missing, so repeated refreshes don't rebuild
     * finished parts. The steps after the last marker check run on every call.
     */
    public static void refreshTheatreOfBlood(ServerLevel level, BlockPos origin) {
        ArenaPlacer p = new ArenaPlacer(level, origin, true, "theatre_of_blood", 180, 320, 130);
        BlockPos tobArchitectureMarker = p.pos(0, 20, 230);
        if (!level.getBlockState(tobArchitectureMarker).is(Blocks.RED_STAINED_GLASS)) {
            for (TobRoom room : TOB_ROOMS) buildTobRoom(p, room);
        }
        BlockPos finalConnectivityMarker = p.pos(-162, 10, 0);
        if (!level.getBlockState(finalConnectivityMarker).is(Blocks.GLOWSTONE)) {
            // Read before the migration below fills the old seal with air. This way a locked
            // legacy gate at z 8 is carried over as a locked gate at z 34.
            BlockState legacyGate3Center = level.getBlockState(p.pos(0, 25, 8));
            boolean legacyGate3Locked = legacyGate3Center.is(Blocks.RED_NETHER_BRICKS)
                    || legacyGate3Center.is(Blocks.GOLD_BLOCK);
            finalizeTobConnectivity(p);
            migrateLegacyTobNylocasGate(p, legacyGate3Locked);
        }
        decorateTobCorridorGalleries(p);
        // The max corners are one block larger (+181, +131, +321) so the outermost block columns
        // are included. shouldRemoveLegacyTobSlayerNpc repeats these bounds, so keep the two in
        // sync.
        AABB theatreBounds = new AABB(origin.getX() - 180, origin.getY() - 32, origin.getZ() - 320,
                origin.getX() + 181, origin.getY() + 131, origin.getZ() + 321);
        BlockPos lootRoomMarker = p.pos(0, TOB_LOOT_ROOM_ENTRANCE.minY(), TOB_LOOT_ROOM_ENTRANCE.minZ());
        BlockPos completionMarker = p.pos(TOB_COMPLETION_MARKER.minX(), TOB_COMPLETION_MARKER.minY(),
                TOB_COMPLETION_MARKER.minZ());
        BlockState completionState = level.getBlockState(completionMarker);
        // Set only once. An air block at the loot room entrance means the raid was already opened
        // before the marker existed, so it is recorded as complete.
        if (!completionState.is(Blocks.REDSTONE_BLOCK) && !completionState.is(Blocks.EMERALD_BLOCK)) {
            boolean alreadyComplete = level.getBlockState(lootRoomMarker).isAir();
            setTobCompletionMarker(p, alreadyComplete);
        }
        openTobLootRoomEntrance(p);
        // Runs before the slayer populate step, so stale masters are removed before current ones
        // are spawned.
        level.getEntitiesOfClass(OsrsNpcEntity.class, theatreBounds,
                OsrsRaidSchematicBuilder::isLegacyTobSlayerNpc).forEach(Entity::discard);
        BlockPos tobSlayerMarker = p.pos(0, -1, 0);
        if (!level.getBlockState(tobSlayerMarker).is(Blocks.CHISELED_POLISHED_BLACKSTONE)) populateTobSlayerNpcs(p);
        BlockPos tobAmbientMarker = p.pos(1, -1, 0);
        if (!level.getBlockState(tobAmbientMarker).is(Blocks.LODESTONE)) populateTobAmbientNpcs(p);
        BlockPos tobUndercityMarker = p.pos(2, -1, 0);
        if (!level.getBlockState(tobUndercityMarker).is(Blocks.AMETHYST_BLOCK)) {
            buildTobUnderbossDistricts(p);
            populateTobUnderbossEncounters(p);
        }
        relightTobRaidRooms(p);
        refreshRaidServices(p, -6, 6, 11, 318, Direction.NORTH, theatreBounds);
        buildTobCompletionExit(p);
    }

    private static void migrateLegacyTobNylocasGate(ArenaPlacer p, boolean keepLocked) {
        ArenaPlacer.RaidGate legacySeal = LEGACY_TOB_GATE_3.fullSeal();
        // Clears one block past the old seal on each x side and one block above it.
        p.fill(legacySeal.minX() - 1, legacySeal.minY(), legacySeal.minZ(),
                legacySeal.maxX() + 1, legacySeal.maxY() + 1, legacySeal.maxZ(), state(Blocks.AIR));
        for (int x = legacySeal.minX() - 1; x <= legacySeal.maxX() + 1; x++) {
            p.set(x, 24, 8, state(Blocks.POLISHED_BLACKSTONE));
            // Alternates in runs of four columns. For x -6..-3, (x+38)/4 = 8 and 8+8 is even, so
            // those are open teeth. For x -2..1 the value is 9, so they are red nether brick. x+38
            // stays positive here, so the integer division acts as a floor.
            boolean openTooth = Math.floorMod((x + 38) / 4 + 8, 2) == 0;
            p.set(x, 25, 8, openTooth ? state(Blocks.BLACKSTONE) : state(Blocks.RED_NETHER_BRICKS));
        }
        if (keepLocked) placeRaidGate(p, TOB_GATE_3, state(Blocks.RED_NETHER_BRICKS), state(Blocks.GOLD_BLOCK));
    }

    static void clearTobNylocasGate(ServerLevel level, BlockPos origin) {
        ArenaPlacer p = new ArenaPlacer(level, origin, true);
        ArenaPlacer.RaidGate seal = TOB_GATE_3.fullSeal();
        p.fill(seal.minX(), seal.minY(), seal.minZ(), seal.maxX(), seal.maxY(), seal.maxZ(), state(Blocks.AIR));
    }

    static void completeTobRaidIfAllEncountersDefeated(ServerLevel level, BlockPos origin, AABB theatreBounds,
            OsrsNpcEntity dyingNpc) {
        // The dying NPC is still present in the world when this runs, so it is excluded
        // explicitly.
        if (hasLivingTobRaidEncounter(level, theatreBounds, dyingNpc)) return;
        ArenaPlacer p = new ArenaPlacer(level, origin, true);
        setTobCompletionMarker(p, true);
        openTobLootRoomEntrance(p);
    }

    private static void setTobCompletionMarker(ArenaPlacer p, boolean complete) {
        p.set(TOB_COMPLETION_MARKER.minX(), TOB_COMPLETION_MARKER.minY(), TOB_COMPLETION_MARKER.minZ(),
                complete ? state(Blocks.EMERALD_BLOCK) : state(Blocks.REDSTONE_BLOCK));
    }

    private static void openTobLootRoomEntrance(ArenaPlacer p) {
        ArenaPlacer.RaidGate opening = TOB_LOOT_ROOM_ENTRANCE.fullSeal();
        p.fill(opening.minX(), opening.minY(), opening.minZ(), opening.maxX(), opening.maxY(), opening.maxZ(),
                state(Blocks.AIR));
    }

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
     * The current flag wins over both legacy tests.
     */
    private static boolean isLegacyTobSlayerNpc(OsrsNpcEntity npc) {
        if (npc.getPersistentData().getBoolean("anotherscapeTobSlayerCurrent")) return false;
        if (npc.getPersistentData().getBoolean("anotherscapeSlayerRespawn")) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        return id != null && id.getNamespace().equals("anotherscape")
                && TOB_SLAYER_MASTER_IDS.contains(id.getPath());
    }

    public static boolean shouldRemoveLegacyTobSlayerNpc(OsrsNpcEntity npc) {
        // Applies only inside the bounds of the latest theatre placement in this same level. The
        // bounds are inclusive and match refreshTheatreOfBlood.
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

    public static void buildTombsOfAmascut(ArenaPlacer p) {
        BlockPos freshMarker = p.pos(FRESH_TOA_MARKER.getX(), FRESH_TOA_MARKER.getY(), FRESH_TOA_MARKER.getZ());
        // Clearing is skipped when the origin block is air, which covers an unbuilt site.
        if (!p.stateAt(freshMarker).is(FRESH_TOA_MARKER_BLOCK) && !p.stateAt(0, 0, 0).isAir()) {
            clearCurrentToaSchematic(p);
        }
        // Throws before any tier is placed if a plot is misplaced. The fresh marker is then never
        // stamped, so the next refresh tries again.
        validateFreshToaPlots();
        for (int i = 0; i < FRESH_TOA_FLOOR_YS.length; i++) {
            buildFreshToaTier(p, FRESH_TOA_TIER_RADII[i], FRESH_TOA_FLOOR_YS[i]);
        }
        buildFreshToaTerraceInfrastructure(p);
        buildFreshToaTerracePlots(p);
        buildToaTownPaths(p);
        buildToaSchematicHouseDistricts(p);
        buildToaRoom(p, ToaFloor.WARDENS);
        buildToaDamagedWardenArena(p);
        buildToaRoom(p, ToaFloor.ZEBAK);
        buildToaRoom(p, ToaFloor.KEPHRI);
        buildToaRoom(p, ToaFloor.AKKHA);
        buildToaRoom(p, ToaFloor.BABA);
        buildToaTreasureVault(p);
        buildToaBabaArena(p);
        buildFreshToaCrownAquarium(p);
        buildToaEntrance(p);
        rebuildToaRaidStairs(p);
        openToaRoomEntrances(p);
        buildToaExteriorAquariumStaircase(p);
        plantAllToaFarmlandWithWheat(p);

        // The gates are placed after the rooms, stairs and entrances, which would otherwise
        // overwrite them.
        placeToaProgressionGate(p, TOA_GATE_1);
        placeToaProgressionGate(p, TOA_GATE_2);
        placeToaProgressionGate(p, TOA_GATE_3);
        placeToaProgressionGate(p, TOA_GATE_4);
        placeRaidGate(p, TOA_GATE_5, state(Blocks.RED_SANDSTONE), state(Blocks.GOLD_BLOCK));

        corridorZ(p, 0, -92, -118, 0, 6, 9, state(Blocks.SMOOTH_SANDSTONE),
                state(Blocks.CUT_SANDSTONE), state(Blocks.GOLD_BLOCK));
        buildToaCompletionExit(p);

        // Marker blocks below the origin record which build steps have run.
        p.set(3, -1, 0, state(Blocks.MOSSY_COBBLESTONE));
        p.set(5, -1, 0, state(Blocks.CHISELED_QUARTZ_BLOCK));
        p.set(7, -1, 0, state(Blocks.NETHERITE_BLOCK));
        // Stamped last, so an interrupted build leaves no marker and triggers a full rebuild on
        // the next refresh.
        p.set(FRESH_TOA_MARKER.getX(), FRESH_TOA_MARKER.getY(), FRESH_TOA_MARKER.getZ(), state(FRESH_TOA_MARKER_BLOCK));
    }

    public static void populateTombsOfAmascut(ArenaPlacer p) {
        spawnRaidServices(p, -12, 1, 158, Direction.NORTH);
        // Each boss is paired with the gate on its own floor, for example Baba with TOA_GATE_1 at
        // y 81, on the y 80 floor.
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
        spawnSlayerTriad(p, OsrsGeneratedContent.ABYSSAL_DEMON::get, -132, 1, -30);
        spawnSlayerTriad(p, OsrsGeneratedContent.NECHRYAEL::get, 132, 1, -30);
        spawnSlayerTriad(p, OsrsGeneratedContent.DARK_BEAST::get, -132, 1, 30);
        spawnSlayerTriad(p, OsrsGeneratedContent.GARGOYLE::get, 132, 1, 30);
        placeRaidEndChests(p,
                new ChestSpot(-9, 1, -82, Direction.NORTH, RARE_LOOT),
                new ChestSpot(-3, 1, -82, Direction.NORTH, EPIC_LOOT),
                new ChestSpot(3, 1, -82, Direction.NORTH, LEGENDARY_LOOT),
                new ChestSpot(9, 1, -82, Direction.NORTH, EPIC_LOOT),
                new ChestSpot(-3, 1, -88, Direction.SOUTH, RARE_LOOT),
                new ChestSpot(3, 1, -88, Direction.SOUTH, EPIC_LOOT));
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
        clearToaDamagedWardenAttackLine(p);
        plantAllToaFarmlandWithWheat(p);
        // The lighting choice depends on whether saved raid blocks are kept.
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
        ArenaPlacer p = new ArenaPlacer(level, origin, true, "tombs_of_amascut", 150, 170, 125);
        BlockPos marker = p.pos(FRESH_TOA_MARKER.getX(), FRESH_TOA_MARKER.getY(), FRESH_TOA_MARKER.getZ());
        // The whole rebuild is driven by this one block at (9, -1, 0).
        boolean currentSchematicStamped = level.getBlockState(marker).is(FRESH_TOA_MARKER_BLOCK);
        boolean rebuiltStructure = false;
        if (!currentSchematicStamped) {
            AnotherScape.LOGGER.info(
                    "Rebuilding Tombs of Amascut at {} in {} from the player-saved "
                            + "schematic while preserving raid progression; old marker was {}",
                    origin, level.dimension().location(),
                    BuiltInRegistries.BLOCK.getKey(level.getBlockState(marker).getBlock()));
            AABB oldBounds = new AABB(origin.getX() - 180, origin.getY() - 32, origin.getZ() - 190,
                    origin.getX() + 181, origin.getY() + 145, origin.getZ() + 191);
            level.getEntitiesOfClass(OsrsNpcEntity.class, oldBounds,
                    npc -> !npc.isPlayerPet()).forEach(Entity::discard);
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
        refreshRaidServices(p, -12, 1, 158, Direction.NORTH, new AABB(
                origin.getX() - 180, origin.getY() - 32, origin.getZ() - 180,
                origin.getX() + 181, origin.getY() + 145, origin.getZ() + 181));
        buildToaCompletionExit(p);
        clearToaDamagedWardenAttackLine(p);
        // After a rebuild, populateTombsOfAmascut has already chosen the lighting, so bright
        // lighting is applied here only when nothing was rebuilt.
        if (!rebuiltStructure) applyBrightToaLighting(p);
    }

    public static void refreshTombsOfAmascutLighting(ServerLevel level, BlockPos origin) {
        ArenaPlacer p = new ArenaPlacer(level, origin, true, "tombs_of_amascut", 150, 170, 125);
        buildToaMaximumLighting(p);
    }

    private static void clearCurrentToaSchematic(ArenaPlacer p) {
        // The main tiers, the strip at z 161..170, and the y -1 layer within x/z ±10. That layer
        // holds all four step markers (x 3, 5, 7, 9), so they are erased and stamped again.
        p.clearVolume(-160, 0, -160, 160, 124, 160);
        p.clearVolume(-30, 0, 161, 30, 100, 170);
        p.fill(-10, -1, -10, 10, -1, 10, state(Blocks.AIR));
    }

    private static void validateFreshToaPlots() {
        for (int i = 0; i < FRESH_TOA_PLOTS.length; i++) {
            ToaTerracePlot plot = FRESH_TOA_PLOTS[i];
            int floorIndex = freshToaFloorIndex(plot.floorY());
            // A negative index means the plot's floorY is not in FRESH_TOA_FLOOR_YS.
            if (floorIndex < 0) throw new IllegalStateException("Unknown fresh ToA plot floor: " + plot.floorY());
            int radius = FRESH_TOA_TIER_RADII[floorIndex];
            // A plot must end at least two blocks inside its tier. On floor 0 (radius 140), x=100
            // allows halfX up to 38, since 100 + 38 = 138 = 140 - 2.
            if (Math.abs(plot.x()) + plot.halfX() > radius - 2
                    || Math.abs(plot.z()) + plot.halfZ() > radius - 2) {
                throw new IllegalStateException("Fresh ToA plot leaves its tier: " + plot);
            }
            // Relies on ToaFloor being declared in the same order as FRESH_TOA_FLOOR_YS.
            ToaFloor room = ToaFloor.values()[floorIndex];
            // The boss room footprint is padded by four blocks on each side, and the last argument
            // is 0.
            if (rectanglesOverlap(plot.x(), plot.z(), plot.halfX(), plot.halfZ(), 0, 0,
                    room.halfX + 4, room.halfZ + 4, 0)) {
                throw new IllegalStateException("Fresh ToA plot overlaps a boss room: " + plot);
            }
            for (int previous = 0; previous < i; previous++) {
                ToaTerracePlot earlier = FRESH_TOA_PLOTS[previous];
                // Only plots on the same floor are compared, and the last argument here is 2
                // instead of 0. The check is quadratic in the number of plots and runs on every
                // build.
                if (earlier.floorY() == plot.floorY() && rectanglesOverlap(plot.x(), plot.z(),
                        plot.halfX(), plot.halfZ(), earlier.x(), earlier.z(), earlier.halfX(),
                        earlier.halfZ(), 2)) {
                    throw new IllegalStateException("Fresh ToA plots overlap: " + earlier + " and " + plot);
                }
            }
        }
    }
}
