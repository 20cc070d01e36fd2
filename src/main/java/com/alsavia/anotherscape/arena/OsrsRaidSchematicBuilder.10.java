package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

public final class OsrsRaidSchematicBuilder {
    /**
     * The one gate passed with every nylocas spawn below, spanning x -5..5, y 21..26 at z 34.
     */
    private static final ArenaPlacer.RaidGate TOB_GATE_3 = new ArenaPlacer.RaidGate(-5, 21, 34, 5, 26, 34);

    /**
     * halfX and halfZ are the room's half extents around (x, z).
     */
    private record TobRoom(TobRoomType type, int x, int floorY, int z, int halfX, int halfZ) {}

    /**
     * The resident offset is in template-local coordinates and is rotated by rotation before being
     * added to x and z.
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

    private enum TobRoomType {
        MAIDEN,
        BLOAT,
        SUPPLY,
        NYLOCAS,
        SOTETSEG,
        XARPUS,
        VERZIK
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
        // The lower-level triads sit at x ±145, y 1, wider than the upper hall's ±121 at y 15.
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
        // Each populate step sets its own block one below the origin row: blackstone at x 0,
        // lodestone at x 1, amethyst at x 2.
        placer.set(0, -1, 0, state(Blocks.CHISELED_POLISHED_BLACKSTONE));
    }

    // --- underboss encounter population ------------------------------------------

    private static void populateTobUnderbossEncounters(ArenaPlacer placer) {
        // List order is the spawn order. Types are taken row by row, west side (x -38) before east
        // (x 38), so the first entry sits at (-38, -21, 230) and the second at (38, -21, 230).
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
                // Six rows times two sides take exactly twelve types. Adding a row without adding
                // a type to the list throws IndexOutOfBoundsException.
                spawnTobSlayerQuartet(placer, basementTypes.get(typeIndex++), side * 38, -21, z);
            }
        }

        // A single larger, tougher gemstone crab in the middle of one row.
        OsrsNpcEntity crab = placer.spawnRespawningNpcAt(OsrsGeneratedContent.GEMSTONE_CRAB::get, 0, -21, -92, 4);
        markCurrentTobSlayer(crab);
        // The attribute is checked again here because a null spawn or a type without max health
        // must skip the scaling.
        if (crab != null && crab.getAttribute(Attributes.MAX_HEALTH) != null) {
            crab.setArenaScale(2.0F);
            crab.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1600.0);
            // Raising the base max health does not refill current health. Setting health
            // afterwards makes the crab start at the full 1600.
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
        // The four copies sit 8 blocks apart across x and 6 along z.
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

    /**
     * Ids not listed get 3. No size may exceed 7, the number of member offsets in
     * spawnTobHunterGroups.
     */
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
        // Surplus ids or positions are ignored. An empty id list spawns nothing.
        for (int i = 0; i < Math.min(positions.length, hunterIds.size()); i++) {
            int[] position = positions[i];
            // Unlike the town residents, these hunters keep their AI.
            spawnPersistentNpcWithoutClearing(placer, hunterIds.get(i),
                    position[0], position[1], position[2]);
        }
    }

    /**
     * groupCenters must not be empty when there are ids, or the modulo divides by zero. Ids go
     * round-robin over the centres. The first round is shifted (-5, -2) and every later round
     * shares (+5, +2). For example, with 12 centres, id 13 lands on {66, 1, 240} in round 1, so
     * its group is based at (71, 1, 242).
     */
    private static void spawnTobHunterGroups(ArenaPlacer placer, List<String> hunterIds, int[][] groupCenters) {
        int[][] offsets = {{0, 0}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}, {3, 3}, {-3, -3}};
        for (int i = 0; i < hunterIds.size(); i++) {
            String entityId = hunterIds.get(i);
            int[] center = groupCenters[i % groupCenters.length];
            int cycle = i / groupCenters.length;
            int cycleOffsetX = cycle == 0 ? -5 : 5;
            int cycleOffsetZ = cycle == 0 ? -2 : 2;
            int groupSize = hunterGroupSize(entityId);
            // Group sizes come from hunterGroupSize and must stay at or below offsets.length (7),
            // or offsets[member] throws.
            for (int member = 0; member < groupSize; member++) {
                placer.spawnNpcByIdAt(entityId, center[0] + cycleOffsetX + offsets[member][0],
                        center[1], center[2] + cycleOffsetZ + offsets[member][1],
                        1);
            }
        }
    }

    /**
     * Only entity types in the "anotherscape" namespace are kept. The selector sees the full id,
     * but only the path is returned. Sorting makes the assignment of ids to positions the same on
     * every run, whatever order the registry iterates in.
     */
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
        // Entities are offset only when they outnumber the anchors. In that case even the first
        // round moves 2 blocks west. For example, with 10 anchors and 25 ids, ids 0-9 sit at x-2,
        // ids 10-19 at x+2, and ids 20-24 at x-2, z+3.
        boolean clusterPairs = entityIds.size() > anchors.length;
        for (int i = 0; i < entityIds.size(); i++) {
            int[] anchor = anchors[i % anchors.length];
            int tier = i / anchors.length;
            int offsetX = clusterPairs ? ((tier % 2 == 0) ? -2 : 2) : 0;
            // Every two rounds move 3 blocks further along z, so rounds 0 and 1 share z and round
            // 2 starts a new line.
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
            // These templates put the companion on the other side. Only the local x is nudged,
            // before rotation, so the side follows the house's rotation.
            int toward = switch (town.templateName()) {
                case "home_2", "stable_1", "stable_2" -> -1;
                default -> 1;
            };
            int[] companionOffset = rotateTownOffset(
                    town.residentOffsetX() + toward, town.residentOffsetZ(), town.rotation());
            // A master home with no rumour masters falls through to a hunter as the primary
            // resident.
            if (town.masterHome() && !hosts.isEmpty()) {
                // masterSlot only grows, so floorMod equals a plain modulo and the hosts repeat
                // once exhausted.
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
                // hunterSlot is shared by primaries and companions. A non-master house therefore
                // uses two consecutive hunters, and a master home uses one.
                String resident = civilians.get(Math.floorMod(hunterSlot++, civilians.size()));
                spawnAnchoredNpcWithoutClearing(placer, resident,
                        town.x() + companionOffset[0], town.baseY() + town.residentY(),
                        town.z() + companionOffset[1]);
            }
        }
    }

    /**
     * Rotates a template-local (x, z) offset the same way vanilla structure rotation turns
     * positions. For example, (3, 1) becomes (-1, 3) at CLOCKWISE_90 and (-3, -1) at
     * CLOCKWISE_180. NONE leaves it unchanged.
     */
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
        // With neither thievable nor hunter NPCs, this also skips the civic hosts and the log
        // line, even if rumour masters exist.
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
            // The 40 positions are always filled. A smaller population repeats from its start.
            spawnAnchoredNpcWithoutClearing(placer, population.get(index % population.size()),
                    position[0], position[1], position[2]);
        }
        // One hunter rumour master per city tier, if any exist.
        int[][] civicHosts = {
                {100, 1, 0}, {0, 21, 112}, {0, 41, 92}, {0, 61, 74}, {0, 81, -34}
        };
        // With fewer than five rumour masters, they repeat across the tiers.
        for (int index = 0; index < civicHosts.length && !hosts.isEmpty(); index++) {
            int[] position = civicHosts[index];
            spawnAnchoredNpcWithoutClearing(placer, hosts.get(index % hosts.size()),
                    position[0], position[1], position[2]);
        }
        // Logs the number of positions filled, not the number of distinct NPC types.
        AnotherScape.LOGGER.info("Populated every ToA city tier with {} street citizens and {} civic hosts",
                streetPositions.length, hosts.isEmpty() ? 0 : civicHosts.length);
    }

    private static void spawnAnchoredNpcWithoutClearing(ArenaPlacer placer, String entityId, int x, int y, int z) {
        OsrsNpcEntity resident = spawnPersistentNpcWithoutClearing(placer, entityId, x, y, z);
        if (resident != null) {
            // No AI plus zero velocity keeps residents standing exactly where they were placed.
            resident.setNoAi(true);
            resident.setDeltaMovement(Vec3.ZERO);
        }
    }

    private static void spawnTobSlayerTriad(ArenaPlacer placer, Supplier<EntityType<OsrsNpcEntity>> type, int x, int y, int z) {
        // The triad is spaced 4 blocks along z around the given point, so z itself holds the
        // middle one.
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z - 4, 1));
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z, 1));
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z + 4, 1));
    }

    private static void spawnTobSlayerPair(ArenaPlacer placer, Supplier<EntityType<OsrsNpcEntity>> type, int x, int y, int z) {
        // The pair sits 3 blocks either side of z, leaving the point itself empty.
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z - 3, 1));
        markCurrentTobSlayer(placer.spawnRespawningNpcAt(type, x, y, z + 3, 1));
    }

    /**
     * Null spawns are ignored so spawn results can be passed straight in.
     */
    private static void markCurrentTobSlayer(OsrsNpcEntity npc) {
        if (npc != null) {
            npc.getPersistentData().putBoolean("anotherscapeTobSlayerCurrent", true);
        }
    }

    // --- nylocas swarm population -------------------------------------------------

    private static void populateTobNylocasSwarm(ArenaPlacer placer) {
        TobRoom room = roomFor(TobRoomType.NYLOCAS);
        // Without a nylocas room, no swarm is spawned.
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
            // North is -z, so rows on the negative-z side face south and the rest face north, all
            // toward the room's middle.
            Direction facing = rowOffsetZ[row] < 0 ? Direction.SOUTH : Direction.NORTH;
            for (int column = 0; column < laneX.length; column++) {
                // Adding the row shifts the style, so one lane never repeats a style in adjacent
                // rows. For example, lane 0 goes ischyros, toxobolos, hagios, ischyros.
                Supplier<EntityType<OsrsNpcEntity>> style = smallStyles.get((row + column) % smallStyles.size());
                // floorY + 1 stands the nylocas on the floor rather than inside it.
                placer.spawnRaidEncounterAt(style, room.x() + laneX[column], room.floorY() + 1, room.z() + rowOffsetZ[row],
                        0, facing, 2, TOB_GATE_3);
            }
        }
        // Six large nylocas around the field.
        placer.spawnRaidEncounterAt(OsrsGeneratedContent.NYLOCAS_ISCHYROS_LARGE::get,
                room.x() - 30, room.floorY() + 1, room.z() - 12, 1, Direction.SOUTH, 2, TOB_GATE_3);
        placer.spawnRaidEncounterAt(OsrsGeneratedContent.NYLOCAS_TOXOBOLOS_LARGE::get,
                room.x() + 30, room.floorY() + 1, room.z() - 12, 1, Direction.SOUTH, 2, TOB_GATE_3);
        // The two large nylocas on the x ±42 edges face east and west, inward across the field.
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
        // The doorways are cut after the shell is built, so the dome cannot close them again. The
        // archways are then built into the openings.
        placer.fill(-14, floor + 1, northZ - 4, 14, floor + 20, northZ + 1, state(Blocks.AIR));
        placer.fill(-14, floor + 1, southZ - 1, 14, floor + 20, southZ + 4, state(Blocks.AIR));
        archwayZ(placer, cx, floor, northZ, 10, 18, 7, state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        archwayZ(placer, cx, floor, southZ, 10, 18, 7, state(Blocks.DEEPSLATE_TILES), state(Blocks.RED_NETHER_BRICKS));
        // Six pillars rise to floor + 24, and each lantern sits one block above its pillar's top.
        for (int x : new int[]{-54, -36, -18, 18, 36, 54}) {
            placer.fill(x - 2, floor + 1, southZ + 16, x + 2, floor + 24, southZ + 20, state(Blocks.POLISHED_BLACKSTONE_BRICKS));
            placer.set(x, floor + 25, southZ + 18, state(Blocks.SOUL_LANTERN));
        }
        // Throne dais, seat and glass crown, then the central walkway.
        placer.fill(-22, floor + 1, southZ + 15, 22, floor + 6, southZ + 33, state(Blocks.RED_NETHER_BRICKS));
        placer.fill(-14, floor + 7, southZ + 19, 14, floor + 14, southZ + 29, state(Blocks.GOLD_BLOCK));
        placer.fill(-7, floor + 15, southZ + 21, 7, floor + 24, southZ + 27, state(Blocks.CRIMSON_PLANKS));
        placer.fill(-3, floor + 25, southZ + 22, 3, floor + 30, southZ + 26, state(Blocks.RED_STAINED_GLASS));
        // The walkway runs at floor + 1 from 10 blocks inside the south door to 10 blocks inside
        // the north door, 9 blocks wide.
        placer.fill(-4, floor + 1, southZ + 10, 4, floor + 1, northZ - 10, state(Blocks.DEEPSLATE_TILES));
        addRaidRoomLighting(placer, cx, floor, -210, 72, 58);
    }

    // --- glass domes ---------------------------------------------------------------

    private static void buildTobGlassDomes(ArenaPlacer placer) {
        // Both domes share one size and differ only in wall block.
        int domeRadius = 22;
        int domeHeight = 14;
        placer.ellipsoidDome(-88, 0, -220, domeRadius, domeHeight, 12,
                state(Blocks.RED_NETHER_BRICKS), state(Blocks.RED_STAINED_GLASS));
        placer.ellipsoidDome(88, 0, 220, domeRadius, domeHeight, 12,
                state(Blocks.GILDED_BLACKSTONE), state(Blocks.RED_STAINED_GLASS));
    }

}
