package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.entity.KephriEncounter;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;
import com.alsavia.anotherscape.world.osrs.OsrsWebs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tombs of Amascut run: the Nexus, four paths (a challenge room, then its boss), the Wardens and
 * the reward room. Shared progress is copied onto every party member's persistent data, so a
 * joiner or a revived player can take it from any teammate.
 */
public final class ToaRaidFlow {
    private static final String RAID_ID = "tombs_of_amascut";

    // The run, kept on each raider's persistent data.
    private static final String PHASE = "anotherscapeToaFlowPhase";
    private static final String ACTIVE_PATH = "anotherscapeToaActivePath";
    private static final String COMPLETED_PATHS = "anotherscapeToaCompletedPaths";
    private static final String INVOCATIONS = "anotherscapeToaInvocations";
    private static final String RAID_LEVEL = "anotherscapeToaRaidLevel";
    private static final String ATTEMPTS = "anotherscapeToaAttemptsRemaining";
    private static final String TOTAL_POINTS = "anotherscapeToaTotalRewardPoints";
    private static final String ROOM_POINTS = "anotherscapeToaRoomPoints";
    private static final String LOCKED = "anotherscapeToaConfigurationLocked";
    private static final String COOLDOWN = "anotherscapeToaTriggerCooldown";
    private static final String SPECTATING = "anotherscapeToaSpectatingPhase";
    private static final String PUZZLE_PROGRESS = "anotherscapeToaPuzzleProgress";
    private static final String VARIANT = "anotherscapeToaScabarasVariant";
    private static final String CURSOR = "anotherscapeToaScabarasCursor";
    private static final String MEMORY_READY = "anotherscapeToaScabarasMemoryReady";
    private static final String TRIALS = "anotherscapeToaScabarasTrials";
    private static final String LIGHTS = "anotherscapeToaScabarasLights";
    private static final String NUMBER_SUM = "anotherscapeToaScabarasNumberSum";
    private static final String OBELISK_CURSOR = "anotherscapeToaScabarasObeliskCursor";
    private static final String MATCH_SELECTED = "anotherscapeToaScabarasMatchSelected";
    private static final String MATCHED = "anotherscapeToaScabarasMatched";
    private static final String APMEKEN_STARTED = "anotherscapeToaApmekenStartedAt";
    private static final String APMEKEN_SPAWNED = "anotherscapeToaApmekenSpawned";
    private static final String APMEKEN_DEFEATED = "anotherscapeToaApmekenDefeated";
    private static final String APMEKEN_NEXT = "anotherscapeToaApmekenNextSpawn";
    private static final String APMEKEN_COMPLETE = "anotherscapeToaApmekenComplete";
    // Tags on the flow's own NPCs: an Apmeken baboon, the boss kind and its path, and the health scale.
    private static final String APMEKEN_MONKEY = "anotherscapeToaApmekenMonkey";
    private static final String FLOW_BOSS = "anotherscapeToaFlowBoss";
    private static final String FLOW_PATH = "anotherscapeToaFlowPath";
    private static final String HEALTH_SCALE = "anotherscapeToaHealthScale";

    private static final List<String> RUN_KEYS = List.of(PHASE, ACTIVE_PATH, COMPLETED_PATHS, INVOCATIONS,
            RAID_LEVEL, ATTEMPTS, TOTAL_POINTS, ROOM_POINTS, LOCKED, COOLDOWN, SPECTATING, PUZZLE_PROGRESS,
            VARIANT, CURSOR, MEMORY_READY, TRIALS, LIGHTS, NUMBER_SUM, OBELISK_CURSOR, MATCH_SELECTED, MATCHED,
            APMEKEN_STARTED, APMEKEN_SPAWNED, APMEKEN_DEFEATED, APMEKEN_NEXT, APMEKEN_COMPLETE);
    /** Keys that describe the whole party's run rather than one player's room state. */
    private static final List<String> SHARED_KEYS = List.of(COMPLETED_PATHS, INVOCATIONS, RAID_LEVEL,
            ATTEMPTS, LOCKED);

    /** The phases of a run in order; PHASE holds one of them. */
    private static final int PHASE_NEXUS = 0;
    private static final int PHASE_CHALLENGE = 1;
    private static final int PHASE_BOSS = 2;
    private static final int PHASE_WARDENS = 3;
    private static final int PHASE_REWARD = 4;
    // One bit a path (pathBit), so a run with all four paths done has 0b1111.
    private static final int ALL_PATHS = 0b1111;
    // After a move, doorways and the exits ignore the player for this many ticks.
    private static final int COOLDOWN_TICKS = 10;
    // Room points for each point of damage dealt to a raid NPC.
    private static final int POINTS_PER_DAMAGE = 10;

    // Every ToA room lies in this OSRS tile box: the Nexus, the eight path rooms and the Wardens.
    private static final int MAP_MIN_X = 3520;
    private static final int MAP_MAX_X = 3967;
    private static final int MAP_MIN_Y = 5120;
    private static final int MAP_MAX_Y = 5439;

    // Path ids, also the N of the doorway ids "toa_path_N" and "toa_boss_N".
    private static final int SCABARAS = 1;
    private static final int APMEKEN = 2;
    private static final int CRONDIS = 3;
    private static final int HET = 4;

    // The Scabaras tablets: the memory start and its row of five tiles, the number start and its grid of nine.
    private static final int MEMORY_START_X = 3536;
    private static final int MEMORY_Y = 5274;
    private static final int NUMBER_START_X = 3536;
    private static final int NUMBER_START_Y = 5286;
    private static final int NUMBER_ROW_Y = 5284;
    // The centres of the two second trials, the obelisks and the ring of lights.
    private static final int OBELISK_X = 3557;
    private static final int OBELISK_Y = 5286;
    private static final int LIGHTS_X = 3557;
    private static final int LIGHTS_Y = 5274;
    private static final int MATCHING_PAIRS = 5;
    // Each board shuffles with its own seed and the run's variant (scabarasPermutation).
    private static final int MEMORY_SEED = 85764261;
    private static final int OBELISK_SEED = 12456284;
    private static final int MATCHING_SEED = 5917441;
    // Offsets from the obelisk and lights centres; a tile's index is its place here.
    private static final int[][] OBELISKS = {{-1, -1}, {0, -1}, {1, -1}, {-1, 1}, {0, 1}, {1, 1}};
    private static final int[][] LIGHT_RING = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};

    // A baboon every 60 ticks, the four kinds in turn.
    private static final int APMEKEN_SPAWN_INTERVAL = 60;
    private static final List<Supplier<EntityType<OsrsNpcEntity>>> APMEKEN_MONKEYS = List.of(
            OsrsGeneratedContent.BABOON_BRAWLER::get, OsrsGeneratedContent.BABOON_THROWER::get,
            OsrsGeneratedContent.BABOON_MAGE::get, OsrsGeneratedContent.BABOON_SHAMAN::get);

    // The palm takes four steps, twice water and pouring (ToaCrondisPuzzle); then the east exit leads to Zebak.
    private static final int CRONDIS_PALM_X = 3933;
    private static final int CRONDIS_PALM_Y = 5278;
    private static final int CRONDIS_STEPS = 4;
    private static final int CRONDIS_EXIT_X = 3955;
    private static final int CRONDIS_EXIT_Y = 5278;
    /** The Crondis spear traps are the cache's objects of this name. */
    private static final String CRONDIS_SPEAR_NAME = "Spear trap";
    /** The same as the room's other penalty, a wrong puzzle step. */
    private static final float CRONDIS_SPEAR_DAMAGE = 2.0F;
    /** Spear ids found by name, once per loaded catalog; the renderer asks for them on every frame. */
    private static final Map<OsrsMapData, Set<Integer>> CRONDIS_SPEAR_IDS =
            Collections.synchronizedMap(new WeakHashMap<>());
    // Het's seal breaks after ten pickaxe hits.
    private static final int HET_SEAL_X = 3680;
    private static final int HET_SEAL_Y = 5280;
    private static final int HET_SEAL_HITS = 10;

    /** An OSRS tile and plane, and the yaw to face on arrival. */
    private record Room(int x, int y, int plane, float yaw) {
    }

    /**
     * A path: its challenge room, the party's landing in its boss's chamber, and the boss's spawn
     * and type.
     */
    private record Path(int id, String name, String bossName, Room challenge, Room bossEntry, Room boss,
                        Supplier<EntityType<OsrsNpcEntity>> bossType) {
    }

    // Indexed by path id - 1 (pathById).
    private static final List<Path> PATHS = List.of(
            new Path(SCABARAS, "Path of Scabaras", "Kephri", new Room(3531, 5280, 0, -90.0F),
                    new Room(3540, 5408, 1, -90.0F), new Room(3554, 5408, 1, 90.0F), OsrsGeneratedContent.KEPHRI::get),
            new Path(APMEKEN, "Path of Apmeken", "Ba-Ba", new Room(3787, 5280, 0, -90.0F),
                    new Room(3796, 5408, 1, -90.0F), new Room(3810, 5408, 1, 90.0F), OsrsGeneratedContent.BABA::get),
            new Path(CRONDIS, "Path of Crondis", "Zebak", new Room(3915, 5278, 0, -90.0F),
                    new Room(3935, 5408, 1, 90.0F), new Room(3928, 5408, 1, -90.0F), OsrsGeneratedContent.ZEBAK::get),
            new Path(HET, "Path of Het", "Akkha", new Room(3659, 5280, 0, -90.0F),
                    new Room(AkkhaArena.CENTER_OSRS_X, 5400, AkkhaArena.PLANE, 0.0F), new Room(AkkhaArena.CENTER_OSRS_X, AkkhaArena.CENTER_OSRS_Y + 6, AkkhaArena.PLANE, 0.0F), OsrsGeneratedContent.AKKHA::get));

    // The Nexus, then the Wardens' two rooms: the opening arena and the final stand.
    private static final Room NEXUS = new Room(3549, 5138, 0, 180.0F);
    private static final Room WARDENS_ENTRY = new Room(ToaWardenEncounter.OPEN_CENTER_X, 5143, 1, 180.0F);
    private static final Room OPENING_WARDEN = new Room(ToaWardenEncounter.OPEN_CENTER_X,
            ToaWardenEncounter.OPEN_CENTER_Y, 1, 0.0F);
    private static final Room FINAL_ENTRY = new Room(ToaWardenEncounter.FINAL_CENTER_X,
            ToaWardenEncounter.FINAL_PLAYER_EDGE_Y + 3, 1, 180.0F);
    private static final Room FINAL_WARDEN = new Room(ToaWardenEncounter.FINAL_CENTER_X,
            ToaWardenEncounter.FINAL_WARDEN_Y, 1, ToaWardenEncounter.FINAL_WARDEN_YAW);

    /**
     * The ids "toa_path_N" and "toa_boss_N" carry the path id that interactDoorway reads back.
     * Kephri has two more doors on the matching boards' side.
     */
    private static final List<RaidDoorwayMarkers.Doorway> DOORWAYS = List.of(
            new RaidDoorwayMarkers.Doorway("toa_path_1", "Path of Scabaras", 3543, 5160, 0),
            new RaidDoorwayMarkers.Doorway("toa_path_2", "Path of Apmeken", 3556, 5160, 0),
            new RaidDoorwayMarkers.Doorway("toa_path_3", "Path of Crondis", 3556, 5140, 0),
            new RaidDoorwayMarkers.Doorway("toa_path_4", "Path of Het", 3543, 5140, 0),
            new RaidDoorwayMarkers.Doorway("toa_wardens", "The Wardens", 3550, 5165, 0),
            new RaidDoorwayMarkers.Doorway("toa_boss_1", "Kephri", ToaChallengeRules.KEPHRI_BRANCH_DOOR_X, 5280, 0),
            new RaidDoorwayMarkers.Doorway("toa_boss_2", "Ba-Ba", 3829, 5280, 0),
            new RaidDoorwayMarkers.Doorway("toa_boss_3", "Zebak", CRONDIS_EXIT_X, CRONDIS_EXIT_Y, 0),
            new RaidDoorwayMarkers.Doorway("toa_boss_4", "Akkha", 3701, 5280, 0),
            new RaidDoorwayMarkers.Doorway("toa_scabaras_kephri_0", "Kephri", ToaChallengeRules.KEPHRI_BRANCH_DOOR_X,
                    ToaChallengeRules.MATCHING_NORTH_Y, 0),
            new RaidDoorwayMarkers.Doorway("toa_scabaras_kephri_1", "Kephri", ToaChallengeRules.KEPHRI_BRANCH_DOOR_X,
                    ToaChallengeRules.MATCHING_SOUTH_Y, 0),
            new RaidDoorwayMarkers.Doorway("toa_scabaras_passage_0", "Obelisk passage", 3546, 5276, 0),
            new RaidDoorwayMarkers.Doorway("toa_scabaras_passage_1", "Lights passage", 3546, 5284, 0),
            new RaidDoorwayMarkers.Doorway("toa_scabaras_matching_0", "South matching board",
                    ToaChallengeRules.MATCHING_PASSAGE_X, 5283, 0),
            new RaidDoorwayMarkers.Doorway("toa_scabaras_matching_1", "North matching board",
                    ToaChallengeRules.MATCHING_PASSAGE_X, 5277, 0));

    private ToaRaidFlow() {
    }

    /** With no living raider in the level, removes what an earlier run left behind. */
    static void prepare(ServerLevel level) {
        if (raidPlayers(level).isEmpty()) {
            discardFlowNpcs(level);
        }
    }

    /** Starts the run over at the Nexus for every living raider, keeping the party's progress and points. */
    static void reset(ServerLevel level) {
        discardFlowNpcs(level);
        for (ServerPlayer player : raidPlayers(level)) {
            CompoundTag kept = new CompoundTag();
            copyKeys(player.getPersistentData(), kept, SHARED_KEYS);
            copyKeys(player.getPersistentData(), kept, List.of(TOTAL_POINTS));
            resetPlayer(player);
            player.getPersistentData().merge(kept);
            player.getPersistentData().putInt(PHASE, PHASE_NEXUS);
        }
    }

    /** A joiner copies an assigned teammate's run; otherwise a fresh run starts at the Nexus. */
    public static void begin(ServerPlayer player) {
        ServerPlayer teammate = raidPlayers(player.serverLevel()).stream()
                .filter(other -> other != player).findFirst().orElse(null);
        resetPlayer(player);
        CompoundTag state = player.getPersistentData();
        if (teammate != null) {
            CompoundTag source = teammate.getPersistentData();
            copyKeys(source, state, SHARED_KEYS);
            copyKeys(source, state, List.of(PHASE, ACTIVE_PATH, TOTAL_POINTS));
            player.sendSystemMessage(Component.literal("You joined the active Tombs of Amascut party.")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        state.putInt(PHASE, PHASE_NEXUS);
        state.putInt(COMPLETED_PATHS, 0);
        state.putInt(INVOCATIONS, 0);
        state.putInt(RAID_LEVEL, 0);
        state.putInt(ATTEMPTS, ToaInvocations.attempts(0));
        state.putInt(TOTAL_POINTS, ToaRaidRules.STARTING_POINTS);
        player.sendSystemMessage(Component.literal(
                "Welcome to the Nexus. Choose invocations with /toa invocations, then take any of the four paths. "
                        + "The Wardens open once all four bosses fall.").withStyle(ChatFormatting.GOLD));
    }

    /** Removes every key of the run from the player. */
    public static void resetPlayer(ServerPlayer player) {
        CompoundTag state = player.getPersistentData();
        RUN_KEYS.forEach(state::remove);
    }

    /**
     * Spectators are skipped. Akkha's rescue runs on every tick; the Apmeken spawns and the Crondis
     * spears and exit every 4 ticks, in the challenge phase only.
     */
    public static void tick(ServerPlayer player) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT) || !player.isAlive()
                || isSpectating(player)) {
            return;
        }
        CompoundTag state = player.getPersistentData();
        ServerLevel level = player.serverLevel();
        int phase = state.getInt(PHASE);
        int path = state.getInt(ACTIVE_PATH);
        if (phase == PHASE_BOSS && path == HET) {
            AkkhaArena.rescue(player);
        }
        if (player.tickCount % 4 != 0 || phase != PHASE_CHALLENGE) {
            return;
        }
        if (path == APMEKEN) {
            tickApmeken(player, state);
        } else if (path == CRONDIS) {
            // A thrust spear that meets the player hurts; once the palm is restored, the east exit
            // leads to Zebak.
            if (crondisSpearHits(player)) {
                player.hurt(player.damageSources().generic(), CRONDIS_SPEAR_DAMAGE);
            }
            if (state.getInt(PUZZLE_PROGRESS) >= CRONDIS_STEPS && level.getGameTime() >= state.getLong(COOLDOWN)
                    && nearTile(player.blockPosition(), CRONDIS_EXIT_X, CRONDIS_EXIT_Y, 1)) {
                enterBossRoom(player, pathById(CRONDIS));
            }
        }
    }

    /** The doorway markers that RaidDoorwayMarkers places for this raid. */
    static List<RaidDoorwayMarkers.Doorway> doorways() {
        return DOORWAYS;
    }

    /**
     * False only when the player is not in this raid or the id is unknown. A locked door still
     * counts as handled, so the click is used to explain why.
     */
    static boolean interactDoorway(ServerPlayer player, String id) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)
                || DOORWAYS.stream().noneMatch(doorway -> doorway.id().equals(id))) {
            return false;
        }
        if (isSpectating(player)) {
            tell(player, "Wait for your party to finish this encounter.", ChatFormatting.RED);
            return true;
        }
        CompoundTag state = player.getPersistentData();
        if (player.serverLevel().getGameTime() < state.getLong(COOLDOWN)) {
            return true;
        }
        int phase = state.getInt(PHASE);
        int path = state.getInt(ACTIVE_PATH);
        // Nexus doorways: a path not yet completed, or the Wardens once all four are.
        if (id.startsWith("toa_path_")) {
            int chosen = Integer.parseInt(id.substring("toa_path_".length()));
            if (phase != PHASE_NEXUS) {
                tell(player, "Finish your current path before choosing another.", ChatFormatting.RED);
            } else if ((state.getInt(COMPLETED_PATHS) & pathBit(chosen)) != 0) {
                tell(player, pathById(chosen).name() + " is already complete.", ChatFormatting.RED);
            } else {
                enterChallenge(player, pathById(chosen));
            }
            return true;
        }
        if ("toa_wardens".equals(id)) {
            if (phase != PHASE_NEXUS || (state.getInt(COMPLETED_PATHS) & ALL_PATHS) != ALL_PATHS) {
                tell(player, "The Wardens' seal holds until all four path bosses are defeated.", ChatFormatting.RED);
            } else {
                enterWardens(player);
            }
            return true;
        }
        // Every other doorway belongs to a challenge room.
        if (phase != PHASE_CHALLENGE) {
            tell(player, "That doorway belongs to another room.", ChatFormatting.RED);
            return true;
        }
        // Kephri's two side doors count as Scabaras's boss doorway.
        if (id.startsWith("toa_boss_") || id.startsWith("toa_scabaras_kephri_")) {
            int target = id.startsWith("toa_boss_") ? Integer.parseInt(id.substring("toa_boss_".length())) : SCABARAS;
            if (target != path) {
                tell(player, "That doorway belongs to another path.", ChatFormatting.RED);
            } else if (!challengeComplete(state, path)) {
                tell(player, "Complete " + pathById(path).name() + "'s challenge before facing "
                        + pathById(path).bossName() + ".", ChatFormatting.RED);
            } else {
                enterBossRoom(player, pathById(path));
            }
            return true;
        }
        if (path != SCABARAS) {
            tell(player, "That doorway belongs to another path.", ChatFormatting.RED);
            return true;
        }
        // The rest are the Scabaras passages: to the second trials, then to the matching boards.
        int trials = state.getInt(TRIALS);
        switch (id) {
            case "toa_scabaras_passage_0", "toa_scabaras_passage_1" -> {
                int piece = id.endsWith("0") ? 0 : 1;
                if (!ToaChallengeRules.scabarasPassageOpen(trials, piece)) {
                    tell(player, "The passage stays sealed until the first trial is solved.", ChatFormatting.RED);
                } else {
                    move(player, 3552, piece == 0 ? 5285 : 5275, 0, 90.0F);
                    placeSecondTrial(player, piece == 0);
                }
            }
            case "toa_scabaras_matching_0", "toa_scabaras_matching_1" -> {
                if (ToaChallengeRules.scabarasStage(trials) < 2) {
                    tell(player, "The matching boards wake once the second trial is solved.", ChatFormatting.RED);
                } else {
                    move(player, ToaChallengeRules.MATCHING_PASSAGE_X, id.endsWith("0")
                            ? ToaChallengeRules.MATCHING_SOUTH_Y : ToaChallengeRules.MATCHING_NORTH_Y, 0, 90.0F);
                }
            }
            default -> tell(player, "That doorway belongs to another room.", ChatFormatting.RED);
        }
        return true;
    }

    /** Whether the path's challenge is solved, so its boss doorway opens. */
    private static boolean challengeComplete(CompoundTag state, int path) {
        return switch (path) {
            case SCABARAS -> ToaChallengeRules.scabarasComplete(state.getInt(TRIALS));
            case APMEKEN -> state.getInt(APMEKEN_COMPLETE) > 0;
            case CRONDIS -> state.getInt(PUZZLE_PROGRESS) >= CRONDIS_STEPS;
            default -> state.getInt(PUZZLE_PROGRESS) >= HET_SEAL_HITS;
        };
    }

    /**
     * Moves the party at the Nexus into the path's challenge room with a fresh room state, then
     * places the room's first markers.
     */
    private static void enterChallenge(ServerPlayer leader, Path path) {
        ServerLevel level = leader.serverLevel();
        long now = level.getGameTime();
        for (ServerPlayer member : partyInPhase(leader, PHASE_NEXUS)) {
            CompoundTag state = member.getPersistentData();
            for (String key : List.of(PUZZLE_PROGRESS, VARIANT, CURSOR, MEMORY_READY, TRIALS, LIGHTS, NUMBER_SUM,
                    OBELISK_CURSOR, MATCH_SELECTED, MATCHED, APMEKEN_SPAWNED, APMEKEN_DEFEATED, APMEKEN_COMPLETE)) {
                state.remove(key);
            }
            state.putInt(PHASE, PHASE_CHALLENGE);
            state.putInt(ACTIVE_PATH, path.id());
            state.putInt(ROOM_POINTS, 0);
            // Any configuration is fixed once the party sets out.
            state.putBoolean(LOCKED, true);
            // The first baboon comes at once.
            if (path.id() == APMEKEN) {
                state.putLong(APMEKEN_STARTED, now);
                state.putLong(APMEKEN_NEXT, now);
                state.putInt(APMEKEN_SPAWNED, 0);
                state.putInt(APMEKEN_DEFEATED, 0);
            }
            move(member, path.challenge());
            setCooldown(member);
        }
        if (path.id() == SCABARAS) {
            setMarker(level, MEMORY_START_X, MEMORY_Y, Blocks.CHISELED_SANDSTONE.defaultBlockState());
            setMarker(level, NUMBER_START_X, NUMBER_START_Y, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        } else if (path.id() == CRONDIS) {
            setMarker(level, CRONDIS_PALM_X, CRONDIS_PALM_Y, Blocks.JUNGLE_LOG.defaultBlockState());
        }
        announce(level, path.name() + ": " + challengeHint(path.id()), ChatFormatting.GOLD);
    }

    /** The room's goal, announced as the party enters. */
    private static String challengeHint(int path) {
        return switch (path) {
            case SCABARAS -> "solve the memory or number tablet, its second trial, then both matching boards.";
            case APMEKEN -> "defeat all " + ToaChallengeRules.APMEKEN_TOTAL_MONKEYS + " baboons of the room.";
            case CRONDIS -> "carry water from the pools to the palm twice, then leave by the east exit.";
            default -> "mine through Het's seal.";
        };
    }

    /**
     * Spawns the path's boss for the party on the path and moves them into its chamber. Nothing
     * happens when the chamber has no safe landing.
     */
    private static void enterBossRoom(ServerPlayer leader, Path path) {
        ServerLevel level = leader.serverLevel();
        Optional<BlockPos> arrival = OsrsMapTraversal.tryPrepareCoordinate(level, path.bossEntry().x(),
                path.bossEntry().y(), path.bossEntry().plane());
        if (arrival.isEmpty()) {
            tell(leader, path.bossName() + "'s chamber has no safe landing.", ChatFormatting.RED);
            return;
        }
        List<ServerPlayer> party = partyOnPath(leader, path.id(), PHASE_CHALLENGE);
        if (spawnBoss(level, path, party.size(), leader.getPersistentData()) == null) {
            tell(leader, path.bossName() + " cannot rise in the chamber.", ChatFormatting.RED);
            return;
        }
        for (ServerPlayer member : party) {
            member.getPersistentData().putInt(PHASE, PHASE_BOSS);
            teleport(member, arrival.get(), path.bossEntry().yaw());
            setCooldown(member);
        }
        announce(level, path.bossName() + " awakens.", ChatFormatting.DARK_RED);
    }

    /** The boss's health scale (scaleIncomingDamage) takes party size, raid level and path level. */
    private static OsrsNpcEntity spawnBoss(ServerLevel level, Path path, int partySize, CompoundTag run) {
        Optional<BlockPos> spawn = OsrsMapTraversal.tryPrepareNpcSpawn(level, path.boss().x(), path.boss().y(),
                path.boss().plane());
        if (spawn.isEmpty()) {
            return null;
        }
        OsrsNpcEntity boss = spawnNpc(level, path.bossType().get(), spawn.get(), path.boss().yaw(), "path", path.id());
        if (boss == null) {
            return null;
        }
        int mask = run.getInt(INVOCATIONS);
        boss.getPersistentData().putFloat(HEALTH_SCALE, (float) (ToaHealthScaling.multiplier(partySize)
                * ToaRaidRules.statMultiplier(run.getInt(RAID_LEVEL))
                * ToaRaidRules.pathMultiplier(ToaInvocations.pathLevel(mask))));
        if (path.id() == SCABARAS) {
            KephriEncounter.configure(boss);
        }
        return boss;
    }

    /** A persistent NPC tagged with the raid id, its kind and its path, so flowNpcs finds it. */
    private static OsrsNpcEntity spawnNpc(ServerLevel level, EntityType<OsrsNpcEntity> type, BlockPos position,
                                          float yaw, String kind, int path) {
        OsrsNpcEntity npc = type.create(level);
        if (npc == null) {
            return null;
        }
        npc.moveTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D, yaw, 0.0F);
        npc.setYRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setYHeadRot(yaw);
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.STRUCTURE, null);
        npc.setPersistenceRequired();
        CompoundTag tag = npc.getPersistentData();
        tag.putString("anotherscapeRaidId", RAID_ID);
        tag.putString(FLOW_BOSS, kind);
        tag.putInt(FLOW_PATH, path);
        level.addFreshEntity(npc);
        return npc;
    }

    /**
     * Spawns the opening Warden, scaled by party size and raid level but not path level, and moves
     * the party at the Nexus into the Wardens' room.
     */
    private static void enterWardens(ServerPlayer leader) {
        ServerLevel level = leader.serverLevel();
        Optional<BlockPos> arrival = OsrsMapTraversal.tryPrepareCoordinate(level, WARDENS_ENTRY.x(),
                WARDENS_ENTRY.y(), WARDENS_ENTRY.plane());
        Optional<BlockPos> spawn = OsrsMapTraversal.tryPrepareNpcSpawn(level, OPENING_WARDEN.x(),
                OPENING_WARDEN.y(), OPENING_WARDEN.plane());
        if (arrival.isEmpty() || spawn.isEmpty()) {
            tell(leader, "The Wardens' chamber has no safe landing.", ChatFormatting.RED);
            return;
        }
        List<ServerPlayer> party = partyInPhase(leader, PHASE_NEXUS);
        OsrsNpcEntity warden = spawnNpc(level, OsrsGeneratedContent.TUMEKENS_WARDEN.get(), spawn.get(),
                OPENING_WARDEN.yaw(), "opening_warden", -1);
        if (warden == null) {
            tell(leader, "The Wardens cannot rise in the chamber.", ChatFormatting.RED);
            return;
        }
        CompoundTag run = leader.getPersistentData();
        warden.getPersistentData().putFloat(HEALTH_SCALE, (float) (ToaHealthScaling.multiplier(party.size())
                * ToaRaidRules.statMultiplier(run.getInt(RAID_LEVEL))));
        for (ServerPlayer member : party) {
            member.getPersistentData().putInt(PHASE, PHASE_WARDENS);
            member.getPersistentData().putInt(ACTIVE_PATH, 0);
            member.getPersistentData().putInt(ROOM_POINTS, 0);
            teleport(member, arrival.get(), WARDENS_ENTRY.yaw());
            setCooldown(member);
        }
        announce(level, "The Wardens stir. Strike the obelisk to begin.", ChatFormatting.DARK_PURPLE);
    }

    /** Sends every living raider back to the Nexus after a path boss falls. */
    private static void returnToNexus(ServerLevel level, List<ServerPlayer> party) {
        Optional<BlockPos> nexus = OsrsMapTraversal.tryPrepareCoordinate(level, NEXUS.x(), NEXUS.y(), NEXUS.plane());
        for (ServerPlayer member : party) {
            CompoundTag state = member.getPersistentData();
            state.putInt(PHASE, PHASE_NEXUS);
            state.putInt(ACTIVE_PATH, 0);
            state.remove(SPECTATING);
            nexus.ifPresent(position -> teleport(member, position, NEXUS.yaw()));
            setCooldown(member);
        }
    }

    /** The puzzle tiles: Scabaras's boards, the Crondis palm and water, and Het's seal. */
    public static boolean isInteractivePosition(BlockPos position) {
        int x = OsrsMapData.osrsX(position.getX());
        int y = OsrsMapData.osrsY(position.getZ());
        return scabarasTile(x, y) || nearTile(x, y, CRONDIS_PALM_X, CRONDIS_PALM_Y, 1)
                // Step 0 collects water, so acceptsWaterSource tests only the distance; nearTile keeps
                // the pools' own tiles.
                || ToaCrondisPuzzle.acceptsWaterSource(0, x, y) && (nearTile(x, y, ToaCrondisPuzzle.SOUTH_WEST_WATER_X,
                ToaCrondisPuzzle.SOUTH_WEST_WATER_Y, 1) || nearTile(x, y, ToaCrondisPuzzle.NORTH_EAST_WATER_X,
                ToaCrondisPuzzle.NORTH_EAST_WATER_Y, 1))
                || nearTile(x, y, HET_SEAL_X, HET_SEAL_Y, 1);
    }

    /**
     * The two start tablets, the memory row, the number grid, the obelisks, the lights and both
     * matching boards.
     */
    private static boolean scabarasTile(int x, int y) {
        if ((x == MEMORY_START_X && y == MEMORY_Y) || (x == NUMBER_START_X && y == NUMBER_START_Y)) return true;
        if (y == MEMORY_Y && x >= MEMORY_START_X + 1 && x <= MEMORY_START_X + 5) return true;
        if (y >= NUMBER_ROW_Y && y <= NUMBER_ROW_Y + 1 && x >= 3537 && x <= 3541) return true;
        if (Math.abs(x - OBELISK_X) <= 1 && Math.abs(y - OBELISK_Y) == 1) return true;
        if (Math.abs(x - LIGHTS_X) <= 1 && Math.abs(y - LIGHTS_Y) <= 1 && !(x == LIGHTS_X && y == LIGHTS_Y)) return true;
        return x >= 3568 && x <= 3570 && (y >= 5273 && y <= 5275 || y >= 5285 && y <= 5287);
    }

    /** A click on a puzzle tile of the active room. One during the cooldown still counts as handled. */
    static boolean interactPuzzle(ServerPlayer player, BlockPos clicked) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT) || isSpectating(player)) {
            return false;
        }
        CompoundTag state = player.getPersistentData();
        if (state.getInt(PHASE) != PHASE_CHALLENGE) {
            return false;
        }
        int x = OsrsMapData.osrsX(clicked.getX());
        int y = OsrsMapData.osrsY(clicked.getZ());
        boolean handled = switch (state.getInt(ACTIVE_PATH)) {
            case SCABARAS -> scabarasTile(x, y);
            case CRONDIS -> isInteractivePosition(clicked);
            default -> false;
        };
        if (!handled) {
            return false;
        }
        if (player.serverLevel().getGameTime() < state.getLong(COOLDOWN)) {
            return true;
        }
        if (state.getInt(ACTIVE_PATH) == SCABARAS) {
            clickScabaras(player, state, x, y);
        } else {
            clickCrondis(player, state, x, y);
        }
        // Puzzle clicks need only a 4-tick gap.
        state.putLong(COOLDOWN, player.serverLevel().getGameTime() + 4);
        return true;
    }

    /** A fixed shuffle of 0..size-1 for one run's variant, so every board of that run agrees. */
    static int[] scabarasPermutation(int size, int variant, int seed) {
        int[] result = new int[Math.max(0, size)];
        for (int index = 0; index < result.length; index++) result[index] = index;
        Random random = new Random(seed * 1_000_003L + variant);
        for (int index = result.length - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            int held = result[index];
            result[index] = result[swap];
            result[swap] = held;
        }
        return result;
    }

    /** The run's Scabaras variant, chosen at the first click and shared with the party on the path. */
    private static int variant(ServerPlayer player, CompoundTag state) {
        if (!state.contains(VARIANT)) {
            int variant = player.getRandom().nextInt(Integer.MAX_VALUE);
            for (ServerPlayer member : partyOnPath(player, SCABARAS, PHASE_CHALLENGE)) {
                member.getPersistentData().putInt(VARIANT, variant);
            }
            state.putInt(VARIANT, variant);
        }
        return state.getInt(VARIANT);
    }

    /**
     * The first trial is the memory or the number tablet; once either is solved both tablets rest.
     * Memory leads to the obelisks, number to the lights, and either second trial to the matching
     * boards. A wrong step hurts, and on the first three boards starts that board over.
     */
    private static void clickScabaras(ServerPlayer player, CompoundTag state, int x, int y) {
        ServerLevel level = player.serverLevel();
        int trials = state.getInt(TRIALS);
        int variant = variant(player, state);
        if (x == MEMORY_START_X && y == MEMORY_Y) {
            if ((trials & (ToaChallengeRules.MEMORY_TRIAL | ToaChallengeRules.NUMBER_TRIAL)) != 0) return;
            shareInt(player, CURSOR, 0);
            shareInt(player, MEMORY_READY, 1);
            showMemory(level, variant, 0);
            tell(player, "Step on the glowing tiles in the order they light.", ChatFormatting.YELLOW);
        } else if (x == NUMBER_START_X && y == NUMBER_START_Y) {
            if ((trials & (ToaChallengeRules.MEMORY_TRIAL | ToaChallengeRules.NUMBER_TRIAL)) != 0) return;
            shareInt(player, NUMBER_SUM, 0);
            for (int index = 0; index < 9; index++) {
                setMarker(level, 3537 + index % 5, NUMBER_ROW_Y + index / 5, Blocks.TERRACOTTA.defaultBlockState());
            }
            tell(player, "The tablet asks for symbols worth " + numberTarget(variant) + " in total.", ChatFormatting.YELLOW);
        } else if (y == MEMORY_Y && x > MEMORY_START_X && x <= MEMORY_START_X + 5) {
            if (state.getInt(MEMORY_READY) == 0 || (trials & ToaChallengeRules.MEMORY_TRIAL) != 0) return;
            int[] order = scabarasPermutation(5, variant, MEMORY_SEED);
            int cursor = state.getInt(CURSOR);
            if (order[cursor] != x - MEMORY_START_X - 1) {
                shareInt(player, CURSOR, 0);
                showMemory(level, variant, 0);
                hurtForMistake(player);
                return;
            }
            cursor++;
            shareInt(player, CURSOR, cursor);
            if (cursor < order.length) {
                showMemory(level, variant, cursor);
            } else {
                for (int index = 0; index < 5; index++) clearMarker(level, MEMORY_START_X + 1 + index, MEMORY_Y);
                completeTrial(player, ToaChallengeRules.MEMORY_TRIAL, "The sequence is complete. The northern passage opens.");
            }
        } else if (y >= NUMBER_ROW_Y && y <= NUMBER_ROW_Y + 1 && x >= 3537 && x <= 3541) {
            // Each of the nine symbols is worth its index plus one; going over the target resets the grid.
            if ((trials & ToaChallengeRules.NUMBER_TRIAL) != 0 || (trials & ToaChallengeRules.MEMORY_TRIAL) != 0) return;
            int index = (x - 3537) + (y - NUMBER_ROW_Y) * 5;
            if (index > 8) return;
            clearMarker(level, x, y);
            int sum = state.getInt(NUMBER_SUM) + index + 1;
            int target = numberTarget(variant);
            if (sum > target) {
                shareInt(player, NUMBER_SUM, 0);
                for (int tile = 0; tile < 9; tile++) {
                    setMarker(level, 3537 + tile % 5, NUMBER_ROW_Y + tile / 5, Blocks.TERRACOTTA.defaultBlockState());
                }
                hurtForMistake(player);
            } else if (sum == target) {
                for (int tile = 0; tile < 9; tile++) clearMarker(level, 3537 + tile % 5, NUMBER_ROW_Y + tile / 5);
                completeTrial(player, ToaChallengeRules.NUMBER_TRIAL, "The tablet accepts the sum. The southern passage opens.");
            } else {
                shareInt(player, NUMBER_SUM, sum);
            }
        } else if (Math.abs(x - OBELISK_X) <= 1 && Math.abs(y - OBELISK_Y) == 1) {
            if ((trials & ToaChallengeRules.MEMORY_TRIAL) == 0 || (trials & ToaChallengeRules.OBELISK_TRIAL) != 0) return;
            int[] order = scabarasPermutation(6, variant, OBELISK_SEED);
            int cursor = state.getInt(OBELISK_CURSOR);
            int clicked = indexOf(OBELISKS, x - OBELISK_X, y - OBELISK_Y);
            if (order[cursor] != clicked) {
                shareInt(player, OBELISK_CURSOR, 0);
                placeObelisks(level);
                hurtForMistake(player);
                return;
            }
            setMarker(level, x, y, Blocks.GOLD_BLOCK.defaultBlockState());
            shareInt(player, OBELISK_CURSOR, cursor + 1);
            if (cursor + 1 == order.length) {
                completeTrial(player, ToaChallengeRules.OBELISK_TRIAL, "The obelisks align. The matching boards wake.");
                placeMatchingBoards(level);
            }
        } else if (Math.abs(x - LIGHTS_X) <= 1 && Math.abs(y - LIGHTS_Y) <= 1) {
            if ((trials & ToaChallengeRules.NUMBER_TRIAL) == 0 || (trials & ToaChallengeRules.LIGHTS_TRIAL) != 0) return;
            int pressed = indexOf(LIGHT_RING, x - LIGHTS_X, y - LIGHTS_Y);
            int lights = pressLight(state.getInt(LIGHTS), pressed);
            shareInt(player, LIGHTS, lights);
            placeLights(level, lights);
            if (lights == 0xFF) {
                completeTrial(player, ToaChallengeRules.LIGHTS_TRIAL, "Every light burns. The matching boards wake.");
                placeMatchingBoards(level);
            }
        } else if (x >= 3568 && x <= 3570) {
            // A symbol chosen on the north board must be found on the south board.
            if (ToaChallengeRules.scabarasStage(trials) != 2) return;
            boolean north = y >= 5285;
            int index = (x - 3568) + (y - (north ? 5285 : 5273)) * 3;
            if (north) {
                shareInt(player, MATCH_SELECTED, index + 1);
                tell(player, "You memorise symbol " + (index + 1) + ". Find its twin on the other board.", ChatFormatting.YELLOW);
                return;
            }
            int selected = state.getInt(MATCH_SELECTED) - 1;
            int symbol = scabarasPermutation(9, variant, MATCHING_SEED)[index];
            shareInt(player, MATCH_SELECTED, 0);
            if (selected < 0 || symbol != selected) {
                hurtForMistake(player);
                return;
            }
            int matched = state.getInt(MATCHED) | (1 << symbol);
            shareInt(player, MATCHED, matched);
            if (Integer.bitCount(matched) >= MATCHING_PAIRS) {
                completeTrial(player, ToaChallengeRules.MATCHING_TRIAL, "All pairs found. Kephri's doors open.");
            } else {
                tell(player, "A pair glows. " + (MATCHING_PAIRS - Integer.bitCount(matched)) + " remain.", ChatFormatting.GREEN);
            }
        }
    }

    /** The number tablet's target, 20 to 45, from the run's variant. */
    private static int numberTarget(int variant) {
        return 20 + Math.floorMod(variant >>> 5, 26);
    }

    /** The index of an offset in a ring, or -1. */
    private static int indexOf(int[][] offsets, int dx, int dy) {
        for (int index = 0; index < offsets.length; index++) {
            if (offsets[index][0] == dx && offsets[index][1] == dy) return index;
        }
        return -1;
    }

    /** Pressing a light toggles it and its orthogonal neighbours in the ring. */
    private static int pressLight(int lights, int pressed) {
        if (pressed < 0) return lights;
        for (int neighbor = 0; neighbor < LIGHT_RING.length; neighbor++) {
            if (Math.abs(LIGHT_RING[pressed][0] - LIGHT_RING[neighbor][0])
                    + Math.abs(LIGHT_RING[pressed][1] - LIGHT_RING[neighbor][1]) <= 1) {
                lights ^= 1 << neighbor;
            }
        }
        return lights;
    }

    /** Lights the sequence's next tile yellow and leaves the others white. */
    private static void showMemory(ServerLevel level, int variant, int cursor) {
        int next = scabarasPermutation(5, variant, MEMORY_SEED)[cursor];
        for (int index = 0; index < 5; index++) {
            setMarker(level, MEMORY_START_X + 1 + index, MEMORY_Y, (index == next
                    ? Blocks.YELLOW_GLAZED_TERRACOTTA : Blocks.WHITE_GLAZED_TERRACOTTA).defaultBlockState());
        }
    }

    /** Places the second trial's board that the passage leads to, unless it is already solved. */
    private static void placeSecondTrial(ServerPlayer player, boolean obelisks) {
        ServerLevel level = player.serverLevel();
        CompoundTag state = player.getPersistentData();
        if (obelisks && (state.getInt(TRIALS) & ToaChallengeRules.OBELISK_TRIAL) == 0) {
            placeObelisks(level);
        } else if (!obelisks && (state.getInt(TRIALS) & ToaChallengeRules.LIGHTS_TRIAL) == 0) {
            if (!state.contains(LIGHTS)) {
                // Scrambling a solved board with random presses keeps every board solvable.
                int lights = 0xFF;
                for (int press = 0; press < 6 || lights == 0xFF; press++) {
                    lights = pressLight(lights, player.getRandom().nextInt(LIGHT_RING.length));
                }
                shareInt(player, LIGHTS, lights);
            }
            placeLights(level, state.getInt(LIGHTS));
        }
    }

    private static void placeObelisks(ServerLevel level) {
        for (int[] offset : OBELISKS) {
            setMarker(level, OBELISK_X + offset[0], OBELISK_Y + offset[1], Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        }
    }

    /** A lamp is lit for each set bit of lights. */
    private static void placeLights(ServerLevel level, int lights) {
        for (int index = 0; index < LIGHT_RING.length; index++) {
            setMarker(level, LIGHTS_X + LIGHT_RING[index][0], LIGHTS_Y + LIGHT_RING[index][1],
                    Blocks.REDSTONE_LAMP.defaultBlockState().setValue(BlockStateProperties.LIT, (lights & (1 << index)) != 0));
        }
    }

    /** Both boards, three by three: north chosen from, south matched on. */
    private static void placeMatchingBoards(ServerLevel level) {
        for (int index = 0; index < 9; index++) {
            setMarker(level, 3568 + index % 3, 5285 + index / 3, Blocks.CHISELED_SANDSTONE.defaultBlockState());
            setMarker(level, 3568 + index % 3, 5273 + index / 3, Blocks.CHISELED_RED_SANDSTONE.defaultBlockState());
        }
    }

    /** Marks the trial solved for everyone on the path and announces what it opens. */
    private static void completeTrial(ServerPlayer player, int trial, String message) {
        for (ServerPlayer member : partyOnPath(player, SCABARAS, PHASE_CHALLENGE)) {
            member.getPersistentData().putInt(TRIALS, member.getPersistentData().getInt(TRIALS) | trial);
        }
        player.getPersistentData().putInt(TRIALS, player.getPersistentData().getInt(TRIALS) | trial);
        announce(player.serverLevel(), message, ChatFormatting.GREEN);
    }

    private static void hurtForMistake(ServerPlayer player) {
        tell(player, "Wrong! The tomb punishes the mistake.", ChatFormatting.RED);
        player.hurt(player.damageSources().magic(), 2.0F);
    }

    /** Steps 0 and 2 fill the jug at a pool, steps 1 and 3 pour it on the palm. */
    private static void clickCrondis(ServerPlayer player, CompoundTag state, int x, int y) {
        int step = state.getInt(PUZZLE_PROGRESS);
        if (step >= CRONDIS_STEPS) {
            tell(player, "The palm is restored. Leave by the eastern exit.", ChatFormatting.GREEN);
        } else if (ToaCrondisPuzzle.acceptsWaterSource(step, x, y)) {
            shareInt(player, PUZZLE_PROGRESS, step + 1);
            tell(player, "You fill the jug. Carry it to the palm.", ChatFormatting.AQUA);
        } else if (!ToaCrondisPuzzle.isWaterCollectionStep(step) && nearTile(x, y, CRONDIS_PALM_X, CRONDIS_PALM_Y, 1)) {
            shareInt(player, PUZZLE_PROGRESS, step + 1);
            announce(player.serverLevel(), step + 1 >= CRONDIS_STEPS
                    ? "The palm blooms. The path to Zebak opens to the east."
                    : "The palm drinks. It needs more water.", ChatFormatting.GREEN);
        }
    }

    /**
     * A pickaxe hit on Het's seal counts for the party on the path; other tools are refused. False for
     * any other block, which is not this flow's.
     */
    static boolean minePuzzleScenery(ServerPlayer player, BlockPos position) {
        CompoundTag state = player.getPersistentData();
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)
                || state.getInt(PHASE) != PHASE_CHALLENGE || state.getInt(ACTIVE_PATH) != HET
                || !nearTile(position, HET_SEAL_X, HET_SEAL_Y, 1)) {
            return false;
        }
        if (!player.getMainHandItem().is(net.minecraft.tags.ItemTags.PICKAXES)) {
            tell(player, "Het's seal only yields to a pickaxe.", ChatFormatting.RED);
            return true;
        }
        int hits = state.getInt(PUZZLE_PROGRESS) + 1;
        shareInt(player, PUZZLE_PROGRESS, hits);
        if (hits >= HET_SEAL_HITS) {
            announce(player.serverLevel(), "Het's seal shatters. Akkha's chamber lies beyond.", ChatFormatting.GREEN);
        } else {
            player.displayClientMessage(Component.literal("Het's seal cracks (" + hits + "/" + HET_SEAL_HITS + ")."), true);
        }
        return true;
    }

    /** Raiders cannot break the puzzle tiles. */
    static boolean protectsPuzzleScenery(ServerPlayer player, BlockPos position) {
        return RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT) && isInteractivePosition(position);
    }

    /**
     * Spawns the next baboon east of the room's entry when its time comes, until the room's total
     * have come; the spawn count is shared with the party on the path.
     */
    private static void tickApmeken(ServerPlayer player, CompoundTag state) {
        if (state.getInt(APMEKEN_COMPLETE) > 0) return;
        ServerLevel level = player.serverLevel();
        int spawned = state.getInt(APMEKEN_SPAWNED);
        if (spawned >= ToaChallengeRules.APMEKEN_TOTAL_MONKEYS || level.getGameTime() < state.getLong(APMEKEN_NEXT)) {
            return;
        }
        Path path = pathById(APMEKEN);
        BlockPos position = OsrsMapTraversal.tryPrepareNpcSpawn(level, path.challenge().x() + 6, path.challenge().y(),
                path.challenge().plane()).orElse(player.blockPosition());
        OsrsNpcEntity monkey = spawnNpc(level, APMEKEN_MONKEYS.get(spawned % APMEKEN_MONKEYS.size()).get(),
                position, 90.0F, "apmeken", APMEKEN);
        if (monkey == null) return;
        monkey.getPersistentData().putBoolean(APMEKEN_MONKEY, true);
        for (ServerPlayer member : partyOnPath(player, APMEKEN, PHASE_CHALLENGE)) {
            member.getPersistentData().putInt(APMEKEN_SPAWNED, spawned + 1);
            member.getPersistentData().putLong(APMEKEN_NEXT, level.getGameTime() + APMEKEN_SPAWN_INTERVAL);
        }
        state.putInt(APMEKEN_SPAWNED, spawned + 1);
        state.putLong(APMEKEN_NEXT, level.getGameTime() + APMEKEN_SPAWN_INTERVAL);
    }

    /** The death of any NPC of this raid: an Apmeken baboon, a path boss or a Warden. False for others. */
    static boolean onBossDeath(OsrsNpcEntity npc) {
        CompoundTag tag = npc.getPersistentData();
        if (!RAID_ID.equals(tag.getString("anotherscapeRaidId")) || !(npc.level() instanceof ServerLevel level)) {
            return false;
        }
        List<ServerPlayer> party = raidPlayers(level);
        // A baboon counts for everyone in the Apmeken room; the last one opens Ba-Ba's doorway.
        if (tag.getBoolean(APMEKEN_MONKEY)) {
            for (ServerPlayer member : party) {
                CompoundTag state = member.getPersistentData();
                if (state.getInt(ACTIVE_PATH) != APMEKEN || state.getInt(PHASE) != PHASE_CHALLENGE) continue;
                int defeated = state.getInt(APMEKEN_DEFEATED) + 1;
                state.putInt(APMEKEN_DEFEATED, defeated);
                if (ToaChallengeRules.apmekenComplete(state.getInt(APMEKEN_SPAWNED), defeated)
                        && state.getInt(APMEKEN_COMPLETE) == 0) {
                    state.putInt(APMEKEN_COMPLETE, 1);
                    tell(member, "The last baboon falls. Ba-Ba's doorway opens.", ChatFormatting.GREEN);
                }
            }
            return true;
        }
        String kind = tag.getString(FLOW_BOSS);
        // A path boss completes its path for the whole party, banks the room's points and sends
        // everyone back to the Nexus.
        if ("path".equals(kind)) {
            int path = tag.getInt(FLOW_PATH);
            if (path == SCABARAS) KephriEncounter.cleanup(npc);
            awardMvp(party);
            for (ServerPlayer member : party) {
                CompoundTag state = member.getPersistentData();
                state.putInt(COMPLETED_PATHS, state.getInt(COMPLETED_PATHS) | pathBit(path));
                bankRoomPoints(state);
            }
            returnToNexus(level, party);
            boolean wardens = party.stream().anyMatch(member ->
                    (member.getPersistentData().getInt(COMPLETED_PATHS) & ALL_PATHS) == ALL_PATHS);
            announce(level, pathById(path).bossName() + " is defeated." + (wardens
                    ? " All four paths are complete: the Wardens await." : ""), ChatFormatting.GREEN);
            return true;
        }
        // The opening Warden gives way to the final one; with no spawn for it the raid ends here.
        if ("opening_warden".equals(kind)) {
            Optional<BlockPos> arrival = OsrsMapTraversal.tryPrepareCoordinate(level, FINAL_ENTRY.x(),
                    FINAL_ENTRY.y(), FINAL_ENTRY.plane());
            Optional<BlockPos> spawn = OsrsMapTraversal.tryPrepareNpcSpawn(level, FINAL_WARDEN.x(),
                    FINAL_WARDEN.y(), FINAL_WARDEN.plane());
            if (spawn.isEmpty() || spawnNpc(level, OsrsGeneratedContent.TUMEKENS_WARDEN.get(), spawn.get(),
                    FINAL_WARDEN.yaw(), "final_warden", -1) == null) {
                completeRaid(level, party);
                return true;
            }
            awardMvp(party);
            for (ServerPlayer member : party) {
                bankRoomPoints(member.getPersistentData());
                arrival.ifPresent(position -> teleport(member, position, FINAL_ENTRY.yaw()));
            }
            announce(level, "The floor gives way. Tumeken's Warden rises for the final stand.", ChatFormatting.DARK_PURPLE);
            return true;
        }
        if ("final_warden".equals(kind)) {
            completeRaid(level, party);
        }
        return true;
    }

    /** Banks the last room's points with the MVP bonus and opens the reward room. */
    private static void completeRaid(ServerLevel level, List<ServerPlayer> party) {
        awardMvp(party);
        for (ServerPlayer member : party) {
            CompoundTag state = member.getPersistentData();
            bankRoomPoints(state);
            state.putInt(PHASE, PHASE_REWARD);
            state.remove(SPECTATING);
        }
        RaidRewards.completeRaid(level, RaidDestination.TOMBS_OF_AMASCUT);
    }

    /** The room's top damage dealer earns the MVP bonus before the room's points are banked. */
    private static void awardMvp(List<ServerPlayer> party) {
        party.stream().max((first, second) -> Integer.compare(first.getPersistentData().getInt(ROOM_POINTS),
                second.getPersistentData().getInt(ROOM_POINTS))).ifPresent(mvp -> {
            CompoundTag state = mvp.getPersistentData();
            state.putInt(ROOM_POINTS, ToaRaidRules.addRoomPoints(state.getInt(ROOM_POINTS),
                    ToaRaidRules.mvpBonus(party.size())));
        });
    }

    /** Adds the room's points to the total and starts the next room at zero. */
    private static void bankRoomPoints(CompoundTag state) {
        state.putInt(TOTAL_POINTS, ToaRaidRules.addTotalPoints(state.getInt(TOTAL_POINTS), state.getInt(ROOM_POINTS)));
        state.putInt(ROOM_POINTS, 0);
    }

    /** The final Warden, whose death completes the raid. */
    static boolean isFinalBoss(OsrsNpcEntity npc) {
        CompoundTag tag = npc.getPersistentData();
        return RAID_ID.equals(tag.getString("anotherscapeRaidId"))
                && "final_warden".equals(tag.getString(FLOW_BOSS));
    }

    /** Only the final Warden drops loot; everything else in the raid pays out through the chests. */
    public static boolean suppressesDrops(OsrsNpcEntity npc) {
        return RAID_ID.equals(npc.getPersistentData().getString("anotherscapeRaidId")) && !isFinalBoss(npc);
    }

    /** Akkha as this flow spawned him, whom AkkhaEncounter runs. */
    public static boolean isAkkhaPathBoss(OsrsNpcEntity npc) {
        CompoundTag tag = npc.getPersistentData();
        return RAID_ID.equals(tag.getString("anotherscapeRaidId")) && "path".equals(tag.getString(FLOW_BOSS))
                && tag.getInt(FLOW_PATH) == HET;
    }

    /** Raid-level, path-level and party-size scaling, applied as a divisor on the damage a ToA NPC takes. */
    public static float scaleIncomingDamage(OsrsNpcEntity npc, float amount) {
        CompoundTag tag = npc.getPersistentData();
        if (amount <= 0.0F || !tag.contains(HEALTH_SCALE)) return amount;
        return amount / Math.max(1.0F, tag.getFloat(HEALTH_SCALE));
    }

    /** From now on the NPC takes damage unscaled. */
    static void clearRaidHealthScaling(OsrsNpcEntity npc) {
        npc.getPersistentData().remove(HEALTH_SCALE);
    }

    /** Damage from a raid NPC to a raider grows with the raid level, and from a path boss with the path level too. */
    static void scaleOutgoingDamage(LivingDamageEvent.Pre event) {
        if (event.getNewDamage() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().getEntity() instanceof OsrsNpcEntity npc)
                || !RAID_ID.equals(npc.getPersistentData().getString("anotherscapeRaidId"))
                || !RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)) {
            return;
        }
        CompoundTag state = player.getPersistentData();
        double multiplier = ToaRaidRules.damageMultiplier(state.getInt(RAID_LEVEL));
        if ("path".equals(npc.getPersistentData().getString(FLOW_BOSS))) {
            multiplier *= ToaRaidRules.pathMultiplier(ToaInvocations.pathLevel(state.getInt(INVOCATIONS)));
        }
        event.setNewDamage((float) (event.getNewDamage() * multiplier));
    }

    /** A raider earns room points for damage dealt to a raid NPC; spectators earn none. */
    static void recordDamage(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F || !(event.getEntity() instanceof OsrsNpcEntity npc)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !RAID_ID.equals(npc.getPersistentData().getString("anotherscapeRaidId"))
                || !RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT) || isSpectating(player)) {
            return;
        }
        CompoundTag state = player.getPersistentData();
        int earned = Math.max(1, Math.round(event.getNewDamage() * POINTS_PER_DAMAGE));
        state.putInt(ROOM_POINTS, ToaRaidRules.addRoomPoints(state.getInt(ROOM_POINTS), earned));
    }

    /** Deadly Prayers: damage from others or the world drains prayer equal to 20% of the damage. */
    static void drainInvocationPrayer(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0.0F
                || event.getSource().getEntity() == player
                || !RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)
                || !ToaInvocations.enabled(player.getPersistentData().getInt(INVOCATIONS),
                ToaInvocations.Option.DEADLY_PRAYERS)) {
            return;
        }
        int drain = Math.round(event.getNewDamage() * 0.2F);
        if (drain > 0) PrayerData.drainPoints(player, drain);
    }

    /** Whether the player stands in the raid's map box, in the level assigned to them. */
    public static boolean isInsideRaidMap(ServerPlayer player) {
        Optional<ServerLevel> assigned = RaidDimension.assignedLevel(player);
        if (assigned.isEmpty() || assigned.get() != player.serverLevel()) return false;
        int x = OsrsMapData.osrsX(player.blockPosition().getX());
        int y = OsrsMapData.osrsY(player.blockPosition().getZ());
        return x >= MAP_MIN_X && x <= MAP_MAX_X && y >= MAP_MIN_Y && y <= MAP_MAX_Y;
    }

    /** ToaWardenEncounter fights only raiders in this phase. */
    static boolean isInWardensPhase(ServerPlayer player) {
        return player.getPersistentData().getInt(PHASE) == PHASE_WARDENS;
    }

    /** Loot points: only what was earned above the starting 5,000 counts. */
    static int rewardPoints(ServerPlayer player) {
        CompoundTag state = player.getPersistentData();
        return ToaRaidRules.lootPoints(ToaRaidRules.addTotalPoints(state.getInt(TOTAL_POINTS), state.getInt(ROOM_POINTS)));
    }

    /** The raid level that the run's invocations add up to. */
    static int raidLevel(ServerPlayer player) {
        return player.getPersistentData().getInt(RAID_LEVEL);
    }

    /**
     * -1 only shows the current choice. Any other option toggles it for the whole party, until the
     * party leaves the Nexus or a wipe locks the configuration.
     */
    static void configureInvocations(ServerPlayer player, int option) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)) {
            tell(player, "Invocations are chosen inside the Tombs of Amascut.", ChatFormatting.RED);
            return;
        }
        CompoundTag state = player.getPersistentData();
        boolean editable = !state.getBoolean(LOCKED) && state.getInt(PHASE) == PHASE_NEXUS
                && state.getInt(COMPLETED_PATHS) == 0;
        ToaInvocations.Option[] options = ToaInvocations.Option.values();
        if (option >= 0 && option < options.length) {
            if (!editable) {
                tell(player, "Invocations are locked for this run.", ChatFormatting.RED);
            } else {
                int mask = ToaInvocations.toggle(state.getInt(INVOCATIONS), options[option]);
                for (ServerPlayer member : raidPlayers(player.serverLevel())) {
                    CompoundTag memberState = member.getPersistentData();
                    memberState.putInt(INVOCATIONS, mask);
                    memberState.putInt(RAID_LEVEL, ToaInvocations.raidLevel(mask));
                    memberState.putInt(ATTEMPTS, ToaInvocations.attempts(mask));
                }
                state.putInt(INVOCATIONS, mask);
                state.putInt(RAID_LEVEL, ToaInvocations.raidLevel(mask));
                state.putInt(ATTEMPTS, ToaInvocations.attempts(mask));
            }
        }
        PacketDistributor.sendToPlayer(player, new ToaInvocationState(state.getInt(INVOCATIONS),
                state.getInt(RAID_LEVEL), editable));
    }

    /** Creative bypass: finishes the current challenge or boss for the party. */
    static boolean skipCurrentRoom(ServerPlayer player) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)) return false;
        CompoundTag state = player.getPersistentData();
        ServerLevel level = player.serverLevel();
        int path = state.getInt(ACTIVE_PATH);
        switch (state.getInt(PHASE)) {
            case PHASE_CHALLENGE -> {
                // Every challenge of the path counts as solved, and the baboons leave.
                for (ServerPlayer member : partyOnPath(player, path, PHASE_CHALLENGE)) {
                    CompoundTag memberState = member.getPersistentData();
                    memberState.putInt(TRIALS, ToaChallengeRules.MEMORY_TRIAL | ToaChallengeRules.OBELISK_TRIAL
                            | ToaChallengeRules.MATCHING_TRIAL);
                    memberState.putInt(APMEKEN_COMPLETE, 1);
                    memberState.putInt(PUZZLE_PROGRESS, Math.max(CRONDIS_STEPS, HET_SEAL_HITS));
                }
                flowNpcs(level).stream().filter(npc -> npc.getPersistentData().getBoolean(APMEKEN_MONKEY))
                        .toList().forEach(Entity::discard);
                enterBossRoom(player, pathById(path));
                return true;
            }
            case PHASE_BOSS -> {
                // The path's boss dies as if killed.
                OsrsNpcEntity boss = flowNpcs(level).stream()
                        .filter(npc -> "path".equals(npc.getPersistentData().getString(FLOW_BOSS))
                                && npc.getPersistentData().getInt(FLOW_PATH) == path)
                        .findFirst().orElse(null);
                if (boss != null) {
                    onBossDeath(boss);
                    boss.discard();
                    return true;
                }
                return false;
            }
            case PHASE_WARDENS -> {
                // The Wardens leave with their floor restored, and the raid completes.
                flowNpcs(level).stream().filter(npc -> !npc.getPersistentData().getString(FLOW_BOSS).equals("path"))
                        .toList().forEach(npc -> {
                            if (npc.getPersistentData().getString(FLOW_BOSS).contains("warden")) {
                                ToaWardenEncounter.restoreFloor(npc);
                            }
                            npc.discard();
                        });
                completeRaid(level, raidPlayers(level));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** The reward room's exit ghost leads out once the Wardens have fallen. */
    static boolean interactExitGhost(ServerPlayer player, OsrsNpcEntity npc) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)
                || !nearTile(npc.blockPosition(), ToaRewardRoom.EXIT_GHOST_X, ToaRewardRoom.EXIT_GHOST_Y,
                ToaRewardRoom.INTERACTION_RADIUS)) {
            return false;
        }
        if (player.getPersistentData().getInt(PHASE) != PHASE_REWARD) {
            tell(player, "The ghost waits until the Wardens fall.", ChatFormatting.RED);
            return true;
        }
        return RaidDimension.returnFromCompletedRaid(player);
    }

    /** A death costs part of the total points and all of the room's. */
    static void recordDeath(ServerPlayer player) {
        CompoundTag state = player.getPersistentData();
        state.putInt(TOTAL_POINTS, ToaRaidRules.afterDeath(state.getInt(TOTAL_POINTS)));
        state.putInt(ROOM_POINTS, 0);
    }

    /** Whether anyone else in the raid still fights, so this death is no wipe. */
    static boolean hasActiveSurvivorExcluding(ServerPlayer deadPlayer) {
        return raidPlayers(deadPlayer.serverLevel()).stream()
                .anyMatch(other -> other != deadPlayer && !isSpectating(other));
    }

    /** The run as it stood at death, without the cooldown or spectating, for the respawn. */
    static CompoundTag saveDeathState(ServerPlayer player) {
        CompoundTag saved = new CompoundTag();
        copyKeys(player.getPersistentData(), saved, RUN_KEYS);
        saved.remove(COOLDOWN);
        saved.remove(SPECTATING);
        return saved;
    }

    /**
     * After a wipe the run restarts at the Nexus from afterTeamWipe's state. Otherwise the player
     * keeps personal points, takes the party's progress from a living teammate and spectates a
     * boss that teammate is still fighting.
     */
    static boolean resumeAfterDeath(ServerPlayer player, CompoundTag saved, boolean teamWipe) {
        ServerLevel level = RaidDimension.assignedLevel(player).orElse(null);
        if (level == null) return false;
        resetPlayer(player);
        CompoundTag state = player.getPersistentData();
        if (teamWipe) {
            restoreAfterTeamWipe(player, saved);
            RaidDimension.teleportToEntry(player, level, RaidDestination.TOMBS_OF_AMASCUT);
            return true;
        }
        ServerPlayer teammate = level.players().stream()
                .filter(other -> other != player && other.isAlive() && !isSpectating(other))
                .filter(other -> RaidDimension.isAssignedTo(other, RaidDestination.TOMBS_OF_AMASCUT))
                .findFirst().orElse(null);
        if (teammate == null) return false;
        copyKeys(saved, state, List.of(TOTAL_POINTS));
        // The party's progress comes from the teammate; the points stay the player's own.
        copyKeys(teammate.getPersistentData(), state, RUN_KEYS);
        copyKeys(saved, state, List.of(TOTAL_POINTS));
        state.putInt(ROOM_POINTS, 0);
        state.remove(COOLDOWN);
        int phase = state.getInt(PHASE);
        if (phase == PHASE_BOSS || phase == PHASE_WARDENS) {
            state.putInt(SPECTATING, phase);
        }
        player.teleportTo(level, teammate.getX(), teammate.getY(), teammate.getZ(), teammate.getYRot(), teammate.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        return true;
    }

    /** A pending death snapshot takes the latest party-wide run values. */
    static CompoundTag synchronizeWipeProgress(CompoundTag pending, CompoundTag latest) {
        CompoundTag result = pending.copy();
        copyKeys(latest, result, SHARED_KEYS);
        return result;
    }

    /** Replaces the player's run with the retry that afterTeamWipe makes of it. */
    static void restoreAfterTeamWipe(ServerPlayer player, CompoundTag saved) {
        CompoundTag retry = afterTeamWipe(saved);
        resetPlayer(player);
        player.getPersistentData().merge(retry);
    }

    /**
     * Never mutates its input. A wipe uses one attempt and keeps completed paths and points, with
     * the configuration locked; the last attempt resets the whole run.
     */
    static CompoundTag afterTeamWipe(CompoundTag saved) {
        CompoundTag retry = saved.copy();
        int attempts = saved.contains(ATTEMPTS) ? saved.getInt(ATTEMPTS)
                : ToaInvocations.attempts(saved.getInt(INVOCATIONS));
        int remaining = attempts == Integer.MAX_VALUE ? attempts : attempts - 1;
        for (String key : RUN_KEYS) {
            if (!SHARED_KEYS.contains(key) && !TOTAL_POINTS.equals(key)) retry.remove(key);
        }
        retry.putInt(PHASE, PHASE_NEXUS);
        retry.putInt(ACTIVE_PATH, 0);
        if (remaining <= 0) {
            retry.putInt(COMPLETED_PATHS, 0);
            retry.remove(INVOCATIONS);
            retry.putInt(RAID_LEVEL, 0);
            retry.putInt(ATTEMPTS, ToaInvocations.attempts(0));
            retry.putInt(TOTAL_POINTS, ToaRaidRules.STARTING_POINTS);
            retry.putBoolean(LOCKED, false);
        } else {
            retry.putInt(ATTEMPTS, remaining);
            retry.putBoolean(LOCKED, true);
        }
        return retry;
    }

    /**
     * The renderer holds no server: it reads the catalog that OsrsWebs picks, a running server's or, on a
     * client connected to a dedicated server, the client's own.
     */
    public static boolean isCrondisSpearObject(int objectId) {
        OsrsMapData data = OsrsWebs.loadedOrClient();
        return data != null && crondisSpearIds(data).contains(objectId);
    }

    private static Set<Integer> crondisSpearIds(OsrsMapData data) {
        return CRONDIS_SPEAR_IDS.computeIfAbsent(data, catalog -> OsrsWebs.objectIdsNamed(catalog, Set.of(CRONDIS_SPEAR_NAME)));
    }

    /** Whether a spear of the cache objects around the player, thrust as the renderer shows it, meets the player. */
    private static boolean crondisSpearHits(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Set<Integer> spears = crondisSpearIds(OsrsMapData.forServer(level.getServer()));
        if (spears.isEmpty()) return false;
        AABB box = player.getBoundingBox();
        for (OsrsMapAssetBlockEntity asset : OsrsWebs.nearbyAssets(level, player.blockPosition(), 1)) {
            BlockPos anchor = asset.getBlockPos();
            for (OsrsMapAssetBlockEntity.Instance instance : asset.instances()) {
                if (!spears.contains(instance.objectId())) continue;
                // Instance offsets are in half blocks from the anchor; the row staggers by its OSRS y.
                double centerX = anchor.getX() + instance.x2() / 2.0D;
                double centerZ = anchor.getZ() + instance.z2() / 2.0D;
                if (ToaCrondisPuzzle.spearIntersects(level.getGameTime(), OsrsMapData.osrsY((int) Math.floor(centerZ)),
                        instance.orientation(), centerX, centerZ, box.minX, box.minZ, box.maxX, box.maxZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The spear's render offset and thrust, for OsrsMapAssetRenderer; ToaCrondisPuzzle owns the geometry. */
    public static float crondisSpearRenderOffsetY() {
        return ToaCrondisPuzzle.spearRenderOffsetY();
    }

    public static float crondisSpearMaximumRetraction() {
        return ToaCrondisPuzzle.spearMaximumRetraction();
    }

    public static float crondisSpearRetraction(double animationTime, int osrsY) {
        return ToaCrondisPuzzle.spearRetraction(animationTime, osrsY);
    }

    /** Ids outside 1..4 clamp to the nearest path. */
    private static Path pathById(int id) {
        return PATHS.get(Math.max(1, Math.min(PATHS.size(), id)) - 1);
    }

    /** Path 1 is bit 0 of COMPLETED_PATHS. */
    private static int pathBit(int path) {
        return 1 << (path - 1);
    }

    private static boolean isSpectating(ServerPlayer player) {
        return player.getPersistentData().contains(SPECTATING);
    }

    /** The living players of the level assigned to this raid. */
    private static List<ServerPlayer> raidPlayers(ServerLevel level) {
        return level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT))
                .toList();
    }

    /** The raiders in the phase who are not spectating, and the leader in any case. */
    private static List<ServerPlayer> partyInPhase(ServerPlayer leader, int phase) {
        List<ServerPlayer> party = new ArrayList<>(raidPlayers(leader.serverLevel()).stream()
                .filter(member -> member.getPersistentData().getInt(PHASE) == phase && !isSpectating(member)).toList());
        if (!party.contains(leader)) party.add(leader);
        return party;
    }

    /** Of those, the ones on the path; the leader always. */
    private static List<ServerPlayer> partyOnPath(ServerPlayer leader, int path, int phase) {
        return partyInPhase(leader, phase).stream()
                .filter(member -> member == leader || member.getPersistentData().getInt(ACTIVE_PATH) == path).toList();
    }

    /** The NPCs this flow spawned in the level (spawnNpc tags them). */
    private static List<OsrsNpcEntity> flowNpcs(ServerLevel level) {
        List<OsrsNpcEntity> result = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc && RAID_ID.equals(npc.getPersistentData().getString("anotherscapeRaidId"))
                    && npc.getPersistentData().contains(FLOW_BOSS)) {
                result.add(npc);
            }
        }
        return result;
    }

    /** Removes the flow's NPCs, letting Kephri's encounter clean up after itself first. */
    private static void discardFlowNpcs(ServerLevel level) {
        for (OsrsNpcEntity npc : flowNpcs(level)) {
            if (KephriEncounter.manages(npc)) KephriEncounter.cleanup(npc);
            npc.discard();
        }
    }

    /** Writes a challenge room value for everyone on the player's path. */
    private static void shareInt(ServerPlayer player, String key, int value) {
        for (ServerPlayer member : partyOnPath(player, player.getPersistentData().getInt(ACTIVE_PATH), PHASE_CHALLENGE)) {
            member.getPersistentData().putInt(key, value);
        }
    }

    private static void copyKeys(CompoundTag source, CompoundTag target, List<String> keys) {
        for (String key : keys) {
            if (source.contains(key)) target.put(key, source.get(key).copy());
        }
    }

    private static boolean nearTile(BlockPos position, int osrsX, int osrsY, int radius) {
        return nearTile(OsrsMapData.osrsX(position.getX()), OsrsMapData.osrsY(position.getZ()), osrsX, osrsY, radius);
    }

    private static boolean nearTile(int x, int y, int osrsX, int osrsY, int radius) {
        return Math.abs(x - osrsX) <= radius && Math.abs(y - osrsY) <= radius;
    }

    /** The block above the reconstructed surface at the tile's centre, or null where the map has none. */
    private static BlockPos markerPosition(ServerLevel level, int osrsX, int osrsY) {
        int blockX = OsrsMapData.minecraftCenterX(osrsX);
        int blockZ = OsrsMapData.minecraftCenterZ(osrsY);
        int surface = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                OsrsMapData.forServer(level.getServer()), 0, blockX, blockZ);
        return surface == Integer.MIN_VALUE ? null : new BlockPos(blockX, surface + 1, blockZ);
    }

    private static void setMarker(ServerLevel level, int osrsX, int osrsY, BlockState state) {
        BlockPos position = markerPosition(level, osrsX, osrsY);
        if (position != null) level.setBlock(position, state, Block.UPDATE_CLIENTS);
    }

    private static void clearMarker(ServerLevel level, int osrsX, int osrsY) {
        setMarker(level, osrsX, osrsY, Blocks.AIR.defaultBlockState());
    }

    private static void move(ServerPlayer player, Room room) {
        move(player, room.x(), room.y(), room.plane(), room.yaw());
    }

    /** Moves to a prepared landing at the tile and starts the cooldown; without one the player stays. */
    private static void move(ServerPlayer player, int osrsX, int osrsY, int plane, float yaw) {
        Optional<BlockPos> target = OsrsMapTraversal.tryPrepareCoordinate(player.serverLevel(), osrsX, osrsY, plane);
        if (target.isEmpty()) {
            tell(player, "That way has no safe landing.", ChatFormatting.RED);
            return;
        }
        teleport(player, target.get(), yaw);
        setCooldown(player);
    }

    /** A teleport that carries over no riding, motion or fall distance. */
    private static void teleport(ServerPlayer player, BlockPos target, float yaw) {
        player.stopRiding();
        player.teleportTo(player.serverLevel(), target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, yaw, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }

    private static void setCooldown(ServerPlayer player) {
        player.getPersistentData().putLong(COOLDOWN, player.serverLevel().getGameTime() + COOLDOWN_TICKS);
    }

    private static void tell(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }

    /** Tells every living raider in the level. */
    private static void announce(ServerLevel level, String message, ChatFormatting color) {
        for (ServerPlayer player : raidPlayers(level)) tell(player, message, color);
    }
}
