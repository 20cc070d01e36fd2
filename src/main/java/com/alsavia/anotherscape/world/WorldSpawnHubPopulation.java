/*
 * Populates the world-spawn hub with a roster of named NPCs and keeps its raid party board in
 * place. The work is driven by the server tick handler every 200 ticks, once the hub's saved data
 * reports both the hub and its runecrafting dungeon complete. Each pass first moves the board off
 * its old spot and onto its current offset, then walks the slot table in order. For every slot
 * whose chunks are loaded, it keeps the nearest mob of the right type already marked for that slot
 * and discards the other claimants; otherwise it adopts an unmarked nearby mob of that type or
 * spawns a fresh one. Every kept, adopted or spawned mob goes through configure, which writes the
 * slot's tags, persistent data, name and movement rules, and those markers are what later passes
 * use to find it again.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Keeps one NPC in each role slot of the world-spawn hub and maintains the hub's raid party board. */
public final class WorldSpawnHubPopulation {
    /**
     * Pass period in server ticks; at the normal 20 ticks per second a pass runs every 10 seconds.
     */
    private static final int MAINTENANCE_INTERVAL_TICKS = 200;
    /**
     * Horizontal half-width of the box searched for existing mobs around the origin; the vertical
     * half-height is fixed at 32 in maintainPopulation.
     */
    private static final int SEARCH_RADIUS = 100;
    /**
     * Added to every configured mob; findAdoptableNpc skips anything carrying it, so a mob adopted
     * by an earlier slot cannot be adopted again by a later one.
     */
    private static final String ROSTER_TAG = "anotherscape.spawn_hub_population";
    /**
     * Prefixed to the slot id to form a per-slot entity tag, for example
     * anotherscape.spawn_hub_slot.gerrant; it is one of the two markers maintainPopulation accepts
     * when matching a mob to its slot.
     */
    private static final String SLOT_TAG_PREFIX = "anotherscape.spawn_hub_slot.";
    /**
     * Persistent-data key holding the slot id; matching accepts it alongside the tag, and any
     * non-empty value bars the mob from adoption.
     */
    private static final String SLOT_DATA = "anotherscapeSpawnHubSlot";
    /**
     * Persistent-data key for the slot's display name, rewritten on every configure call.
     */
    private static final String ROLE_DATA = "anotherscapeSpawnHubRole";
    /**
     * Persistent-data key for the pickpocket tier; configure writes it only for tiers above 0 and
     * removes it otherwise, so an adopted mob carrying an old tier loses it.
     */
    private static final String THIEVING_TIER_DATA = "anotherscapeThievingTier";
    /**
     * Old board position relative to the origin; a board block found there is removed on each pass
     * before the current one is checked.
     */
    private static final BlockPos LEGACY_RAID_PARTY_BOARD_OFFSET = new BlockPos(8, 1, 31);
    /**
     * Current board position relative to the origin; the block beneath it is kept solid so the
     * board has support.
     */
    private static final BlockPos RAID_PARTY_BOARD_OFFSET = new BlockPos(29, 1, 13);

    /**
     * Each entry is one role: id, entity supplier, display name, offset from the hub origin, yaw,
     * roaming radius and stationary flag, with an optional gold pad and thieving tier. Yaw follows
     * Minecraft's convention, where 0 faces +Z, 90 faces -X, 180 faces -Z and -90 faces +X, so the
     * gate guards face inward: guard_north at z -57 uses 0 and looks south, and guard_east at x 57
     * uses 90 and looks west. List order is the order in which slots are filled on each pass.
     */
    private static final List<Slot> SLOTS = List.of(
            new Slot("daily_board_steward", () -> OsrsGeneratedContent.MAN.get(),
                    "Daily Task Steward",
                    SpawnHubDailyBoardPlaza.STEWARD_HOME.getX(), 1,
                    SpawnHubDailyBoardPlaza.STEWARD_HOME.getZ(), 90.0F, 1, false),
            new Slot("daily_board_adventurer", () -> OsrsGeneratedContent.WOMAN.get(),
                    "Preparing Adventurer",
                    SpawnHubDailyBoardPlaza.ADVENTURER_HOME.getX(), 1,
                    SpawnHubDailyBoardPlaza.ADVENTURER_HOME.getZ(), 180.0F, 1, false),
            new Slot("guard_north", () -> OsrsGeneratedContent.FALADOR_GUARD.get(), "Falador North Guard",
                    -4, 1, -57, 0.0F, 2, false),
            new Slot("guard_south", () -> OsrsGeneratedContent.FALADOR_GUARD.get(), "Falador South Guard",
                    4, 1, 57, 180.0F, 2, false),
            new Slot("guard_west", () -> OsrsGeneratedContent.VARROCK_GUARD.get(), "Varrock West Guard",
                    -57, 1, 4, -90.0F, 2, false),
            new Slot("guard_east", () -> OsrsGeneratedContent.VARROCK_GUARD.get(), "Varrock East Guard",
                    57, 1, -4, 90.0F, 2, false),
            new Slot("gem_trader", () -> OsrsGeneratedContent.GEM_TRADER.get(), "Gem trader",
                    -22, 1, 26, 180.0F, 0, true, false),
            new Slot("gerrant", () -> OsrsGeneratedContent.GERRANT.get(), "Gerrant",
                    -28, 1, 13, -90.0F, 0, true, false),
            new Slot("man_market", () -> OsrsGeneratedContent.MAN.get(), "Man",
                    -20, 1, 24, 180.0F, 2, false),
            new Slot("aleck", () -> OsrsGeneratedContent.ALECK.get(), "Aleck",
                    -28, 1, 3, -90.0F, 0, true, false),
            new Slot("skillcape_shopkeeper", () -> OsrsGeneratedContent.WEALTHY_CITIZEN.get(),
                    "Skillcape Shopkeeper",
                    -22, 1, 19, -90.0F, 0, true, false),
            new Slot("death", () -> OsrsGeneratedContent.DEATH.get(), "Death - Item Reclamation",
                    43, 1, -24, -90.0F, 0, true, false),
            new Slot("treehouse_shopkeeper", () -> OsrsGeneratedContent.WEALTHY_CITIZEN.get(),
                    "Treehouse Shopkeeper",
                    2, 19, -1, 180.0F, 0, true, false),
            new Slot("citizen_saloon_one", () -> OsrsGeneratedContent.WEALTHY_CITIZEN.get(), "Saloon Patron",
                    19, 1, 18, 0.0F, 2, false),
            new Slot("citizen_saloon_two", () -> OsrsGeneratedContent.WEALTHY_CITIZEN.get(), "Travelling Noble",
                    24, 1, 25, 180.0F, 2, false),
            new Slot("ham_member_saloon", () -> OsrsGeneratedContent.HAM_MEMBER.get(), "H.A.M. Member",
                    25, 1, 18, -90.0F, 2, false),
            new Slot("man_saloon", () -> OsrsGeneratedContent.MAN.get(), "Man",
                    19, 1, 22, 90.0F, 2, false),
            new Slot("woman_saloon", () -> OsrsGeneratedContent.WOMAN.get(), "Woman",
                    24, 1, 22, -90.0F, 2, false),
            new Slot("varrock_general_store_shopkeeper",
                    () -> OsrsGeneratedContent.VARROCK_GENERAL_STORE_SHOPKEEPER.get(), "Shop keeper",
                    29, 1, 18, -90.0F, 0, true, false),
            new Slot("mage_shopkeeper", () -> OsrsGeneratedContent.MAGE_SHOPKEEPER.get(), "Aubury",
                    0, -27, 34, 180.0F, 0, true, false),
            new Slot("aubury_essence_guide", () -> OsrsGeneratedContent.MAGE_SHOPKEEPER.get(), "Aubury",
                    -11, 1, 35, 90.0F, 0, true, false),
            new Slot("citizen_farmer", () -> OsrsGeneratedContent.FARMER.get(), "Hub Farmer",
                    21, 1, -15, 0.0F, 3, false),
            new Slot("citizen_master_farmer", () -> OsrsGeneratedContent.MASTER_FARMER.get(), "Farm Steward",
                    27, 1, -15, 0.0F, 3, false),
            new Slot("slayer_master", () -> OsrsGeneratedContent.TURAEL.get(), "Turael - Slayer Master",
                    -33, 1, 40, 90.0F, 2, false),
            new Slot("hunter_master", () -> OsrsGeneratedContent.GUILD_HUNTER_ORNUS.get(),
                    "Guild Hunter Ornus - Adept Rumours",
                    8, 1, 44, 90.0F, 2, false),
            new Slot("hunter_gilman", () -> OsrsGeneratedContent.HUNTMASTER_GILMAN.get(),
                    "Huntmaster Gilman - Novice Rumours",
                    10, 1, -30, 0.0F, 2, false),
            new Slot("hunter_cervus", () -> OsrsGeneratedContent.GUILD_HUNTER_CERVUS.get(),
                    "Guild Hunter Cervus - Adept Rumours",
                    35, 1, -25, 90.0F, 2, false),
            new Slot("hunter_aco", () -> OsrsGeneratedContent.GUILD_HUNTER_ACO.get(),
                    "Guild Hunter Aco - Expert Rumours",
                    -10, 1, -35, -90.0F, 2, false),
            new Slot("teleport_shopkeeper", () -> OsrsGeneratedContent.WEALTHY_CITIZEN.get(),
                    "Teleport Shopkeeper",
                    40, 1, 7, 90.0F, 0, true, false),
            new Slot("hunter_teco", () -> OsrsGeneratedContent.GUILD_HUNTER_TECO.get(),
                    "Guild Hunter Teco - Expert Rumours",
                    40, 1, -7, 90.0F, 2, false),
            new Slot("hunter_wolf", () -> OsrsGeneratedContent.GUILD_HUNTER_WOLF.get(),
                    "Guild Hunter Wolf - Master Rumours",
                    45, 1, 46, 180.0F, 2, false),
            new Slot("hunter_verity", () -> OsrsGeneratedContent.GUILD_SCRIBE_VERITY.get(),
                    "Guild Scribe Verity - Rumour Records",
                    -10, 1, -49, 0.0F, 1, false),
            new Slot("hunter_apatura", () -> OsrsGeneratedContent.GUILDMASTER_APATURA.get(),
                    "Guildmaster Apatura - Hunter Guide",
                    10, 1, 22, 90.0F, 2, false),
            new Slot("hunter_aleck", () -> OsrsGeneratedContent.ALECK.get(), "Aleck - Hunter Supplies",
                    -31, 1, 20, -90.0F, 1, false),
            new Slot("butterfly_ruby_west", () -> OsrsGeneratedContent.RUBY_HARVEST.get(), "Ruby harvest",
                    -31, 1, 11, 0.0F, 3, false),
            new Slot("butterfly_ruby_south", () -> OsrsGeneratedContent.RUBY_HARVEST.get(), "Ruby harvest",
                    -5, 1, 43, 90.0F, 3, false),
            new Slot("butterfly_ruby_east", () -> OsrsGeneratedContent.RUBY_HARVEST.get(), "Ruby harvest",
                    37, 1, 34, 180.0F, 3, false),
            new Slot("butterfly_sapphire_north", () -> OsrsGeneratedContent.SAPPHIRE_GLACIALIS.get(),
                    "Sapphire glacialis",
                    11, 1, -34, 0.0F, 3, false),
            new Slot("butterfly_sapphire_west", () -> OsrsGeneratedContent.SAPPHIRE_GLACIALIS.get(),
                    "Sapphire glacialis",
                    -36, 1, -10, 90.0F, 3, false),
            new Slot("butterfly_sapphire_south", () -> OsrsGeneratedContent.SAPPHIRE_GLACIALIS.get(),
                    "Sapphire glacialis",
                    8, 1, 46, 180.0F, 3, false),
            new Slot("butterfly_snowy_north", () -> OsrsGeneratedContent.SNOWY_KNIGHT.get(), "Snowy knight",
                    -9, 1, -38, 0.0F, 3, false),
            new Slot("butterfly_snowy_east", () -> OsrsGeneratedContent.SNOWY_KNIGHT.get(), "Snowy knight",
                    36, 1, -24, 90.0F, 3, false),
            new Slot("butterfly_snowy_south", () -> OsrsGeneratedContent.SNOWY_KNIGHT.get(), "Snowy knight",
                    -9, 1, 53, 180.0F, 3, false),
            new Slot("butterfly_warlock_west", () -> OsrsGeneratedContent.BLACK_WARLOCK.get(), "Black warlock",
                    -34, 1, 33, 0.0F, 3, false),
            new Slot("butterfly_warlock_east", () -> OsrsGeneratedContent.BLACK_WARLOCK.get(), "Black warlock",
                    43, 1, 43, 90.0F, 3, false),
            new Slot("butterfly_warlock_north", () -> OsrsGeneratedContent.BLACK_WARLOCK.get(), "Black warlock",
                    9, 1, -46, 180.0F, 3, false),
            new Slot("moth_sunlight_east", () -> OsrsGeneratedContent.SUNLIGHT_MOTH.get(), "Sunlight moth",
                    37, 1, -18, 0.0F, 3, false),
            new Slot("moth_sunlight_south", () -> OsrsGeneratedContent.SUNLIGHT_MOTH.get(), "Sunlight moth",
                    8, 1, 49, 90.0F, 3, false),
            new Slot("moth_sunlight_west", () -> OsrsGeneratedContent.SUNLIGHT_MOTH.get(), "Sunlight moth",
                    -36, 1, 7, 180.0F, 3, false),
            new Slot("moth_moonlight_north", () -> OsrsGeneratedContent.MOONLIGHT_MOTH.get(), "Moonlight moth",
                    14, 1, -45, 0.0F, 3, false),
            new Slot("moth_moonlight_west", () -> OsrsGeneratedContent.MOONLIGHT_MOTH.get(), "Moonlight moth",
                    -36, 1, -15, 90.0F, 3, false),
            new Slot("moth_moonlight_south", () -> OsrsGeneratedContent.MOONLIGHT_MOTH.get(), "Moonlight moth",
                    37, 1, 43, 180.0F, 3, false),
            new Slot("slayer_master_spria", () -> OsrsGeneratedContent.SPRIA.get(), "Spria - Slayer Master",
                    -22, 1, 65, 180.0F, 2, false),
            new Slot("slayer_master_mazchna", () -> OsrsGeneratedContent.MAZCHNA.get(), "Mazchna - Slayer Master",
                    -19, 1, 65, 180.0F, 2, false),
            new Slot("slayer_master_vannaka", () -> OsrsGeneratedContent.VANNAKA.get(), "Vannaka - Slayer Master",
                    -16, 1, 65, 180.0F, 2, false),
            new Slot("slayer_master_chaeldar", () -> OsrsGeneratedContent.CHAELDAR.get(), "Chaeldar - Slayer Master",
                    -13, 1, 65, 180.0F, 2, false),
            new Slot("slayer_master_nieve", () -> OsrsGeneratedContent.NIEVE.get(), "Nieve - Slayer Master",
                    -10, 1, 63, 180.0F, 2, false),
            new Slot("slayer_master_duradel", () -> OsrsGeneratedContent.DURADEL.get(), "Duradel - Slayer Master",
                    -21, 7, 58, 0.0F, 2, false),
            new Slot("slayer_master_konar", () -> OsrsGeneratedContent.KONAR_QUO_MATEN.get(),
                    "Konar quo Maten - Slayer Master",
                    -18, 7, 57, 0.0F, 2, false),
            new Slot("slayer_master_krystilia", () -> OsrsGeneratedContent.KRYSTILIA.get(),
                    "Krystilia - Slayer Master",
                    -15, 7, 57, 0.0F, 2, false),
            new Slot("slayer_master_steve", () -> OsrsGeneratedContent.STEVE.get(), "Steve - Slayer Master",
                    -12, 7, 57, 0.0F, 2, false),
            new Slot("slayer_master_mortimer", () -> OsrsGeneratedContent.MORTIMER.get(), "Mortimer - Slayer Master",
                    -22, 7, 63, 180.0F, 2, false),
            new Slot("melee_combat_tutor", () -> OsrsGeneratedContent.MELEE_COMBAT_TUTOR.get(),
                    "Melee Combat Tutor", -46, 1, 19, 0.0F, 2, false),
            new Slot("magic_combat_tutor", () -> OsrsGeneratedContent.MAGIC_COMBAT_TUTOR.get(),
                    "Magic Combat Tutor", -44, 1, 24, 180.0F, 2, false),
            new Slot("ranged_combat_tutor", () -> OsrsGeneratedContent.RANGED_COMBAT_TUTOR.get(),
                    "Ranged Combat Tutor", -41, 1, 19, 0.0F, 2, false),
            new Slot("lumbridge_guide", () -> OsrsGeneratedContent.LUMBRIDGE_GUIDE.get(),
                    "Lumbridge Guide", 28, 1, 36, 90.0F, 2, false),
            new Slot("wise_old_man", () -> OsrsGeneratedContent.WISE_OLD_MAN.get(),
                    "Wise Old Man", 24, 1, 36, -90.0F, 2, false),
            new Slot("thieving_tier_1", () -> OsrsGeneratedContent.MAN.get(),
                    "Thieving Tier 1 - Man", -45, 1, -24, 0.0F, 2, false, 1),
            new Slot("thieving_tier_2", () -> OsrsGeneratedContent.MASTER_FARMER.get(),
                    "Thieving Tier 2 - Master Farmer", 29, 1, -15, 0.0F, 2, false, 2),
            new Slot("thieving_tier_3", () -> OsrsGeneratedContent.FALADOR_GUARD.get(),
                    "Thieving Tier 3 - Falador Guard", 4, 1, -57, 0.0F, 2, false, 3),
            new Slot("thieving_tier_4", () -> OsrsGeneratedContent.PALADIN.get(),
                    "Thieving Tier 4 - Paladin", -4, 1, 57, 180.0F, 2, false, 4),
            new Slot("thieving_tier_5", () -> OsrsGeneratedContent.VYREWATCH_SENTINEL.get(),
                    "Thieving Tier 5 - Vyrewatch", 35, 1, 13, -90.0F, 3, false, 5),
            new Slot("elf_pickpocket", () -> OsrsGeneratedContent.ELF_ARCHER.get(), "Elf",
                    36, 1, -13, -90.0F, 3, false),
            new Slot("outer_general_store", () -> OsrsGeneratedContent.VARROCK_GENERAL_STORE_SHOPKEEPER.get(),
                    "Shop keeper", -66, 1, -19, 90.0F, 0, true, false),
            new Slot("outer_gem_trader", () -> OsrsGeneratedContent.GEM_TRADER.get(), "Gem trader",
                    -66, 1, 19, 90.0F, 0, true, false),
            new Slot("outer_fishing_shop", () -> OsrsGeneratedContent.GERRANT.get(), "Gerrant",
                    64, 1, -19, -90.0F, 0, true, false),
            new Slot("outer_ranged_shop", () -> OsrsGeneratedContent.ALECK.get(), "Aleck",
                    64, 1, 19, -90.0F, 0, true, false),
            new Slot("banker", () -> ModEntities.BANKER.get(), "Spawn Banker",
                    -19, 1, 25, 180.0F, 3, false),
            new Slot("exchange_clerk", () -> ModEntities.EXCHANGE_CLERK.get(), "Grand Exchange Clerk",
                    -8, 1, 25, 180.0F, 3, false),
            new Slot("artisan_smith", () -> OsrsGeneratedContent.MAN.get(), "Hub Artisan",
                    -47, 1, -53, 90.0F, 2, false),
            new Slot("artisan_apprentice", () -> OsrsGeneratedContent.WOMAN.get(), "Artisan Apprentice",
                    -42, 1, -54, -90.0F, 2, false),
            new Slot("stage_performer", () -> OsrsGeneratedContent.WEALTHY_CITIZEN.get(),
                    "Travelling Performer", -48, 2, 44, 180.0F, 1, false),
            new Slot("stage_audience_man", () -> OsrsGeneratedContent.MAN.get(), "Festival Guest",
                    -52, 1, 37, 0.0F, 2, false),
            new Slot("stage_audience_woman", () -> OsrsGeneratedContent.WOMAN.get(), "Festival Guest",
                    -44, 1, 37, 0.0F, 2, false),
            new Slot("parkour_marshal", () -> OsrsGeneratedContent.FALADOR_GUARD.get(), "Parkour Marshal",
                    26, 1, -49, 90.0F, 2, false),
            new Slot("graceful_shopkeeper", () -> OsrsGeneratedContent.WOMAN.get(), "Grace",
                    24, 1, -51, -90.0F, 0, true, false),
            new Slot("northwest_guild_steward", () -> OsrsGeneratedContent.MAN.get(), "Artisans' Guild Steward",
                    -22, 1, -62, 180.0F, 3, false),
            new Slot("northwest_guild_scholar", () -> OsrsGeneratedContent.WISE_OLD_MAN.get(),
                    "Artisans' Guild Scholar",
                    -20, 7, -65, 90.0F, 2, false),
            new Slot("northeast_guild_steward", () -> OsrsGeneratedContent.WOMAN.get(), "Explorers' Guild Steward",
                    14, 1, -62, 180.0F, 3, false),
            new Slot("northeast_guild_scholar", () -> OsrsGeneratedContent.WEALTHY_CITIZEN.get(),
                    "Explorers' Guild Scholar",
                    16, 7, -65, -90.0F, 2, false),
            new Slot("southwest_guild_steward", () -> OsrsGeneratedContent.MAN.get(), "Builders' Guild Steward",
                    -22, 1, 62, 0.0F, 3, false),
            new Slot("southwest_guild_scholar", () -> OsrsGeneratedContent.WOMAN.get(), "Builders' Guild Scholar",
                    -20, 7, 65, 90.0F, 2, false),
            new Slot("southeast_guild_steward", () -> OsrsGeneratedContent.WEALTHY_CITIZEN.get(),
                    "Arcane Guild Steward",
                    14, 1, 62, 0.0F, 3, false),
            new Slot("southeast_guild_scholar", () -> OsrsGeneratedContent.WISE_OLD_MAN.get(), "Arcane Guild Scholar",
                    16, 7, 65, -90.0F, 2, false));

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private WorldSpawnHubPopulation() {
    }

    /**
     * Runs after every server tick but returns early unless the hub is built, the spawn level
     * exists and the tick count is a multiple of MAINTENANCE_INTERVAL_TICKS.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        WorldSpawnHubSavedData hub = WorldSpawnHubSavedData.get(server);
        // Without a finished hub or a recorded origin, no offsets can be resolved, so nothing is
        // maintained.
        if (!hub.complete() || hub.origin() == null) {
            return;
        }
        ServerLevel level = server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
        if (level == null) {
            return;
        }
        // Passes run at ticks 0, 200, 400 and so on; the saved-data and level checks above still
        // run on every tick.
        if (server.getTickCount() % MAINTENANCE_INTERVAL_TICKS != 0) {
            return;
        }
        // The coaster station is maintained as soon as the enhancement flag is set, independently
        // of the dungeon check below, which gates only the board and the NPC roster.
        if (hub.enhancementComplete()) {
            WorldSpawnCoaster.maintainStation(level, hub.origin());
        }
        if (!hub.runecraftingDungeonComplete()) {
            return;
        }
        // Board first, then population; both are resolved against the same hub origin.
        maintainRaidPartyBoard(level, hub.origin());
        maintainPopulation(level, hub.origin());
    }

    private static void maintainRaidPartyBoard(ServerLevel level, BlockPos origin) {
        BlockPos legacyBoard = origin.offset(LEGACY_RAID_PARTY_BOARD_OFFSET);
        // The old spot is cleared only when its chunk is loaded and it actually holds the board,
        // so any other block there is left alone.
        if (level.isLoaded(legacyBoard)
                && level.getBlockState(legacyBoard).is(ModBlocks.RAID_PARTY_BOARD.get())) {
            level.setBlock(legacyBoard, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            AnotherScape.LOGGER.info(
                    "Removed the raid party board from the protected spawn lane at {}", legacyBoard);
        }
        BlockPos board = origin.offset(RAID_PARTY_BOARD_OFFSET);
        // An unloaded porch is skipped and retried on the next pass, rather than being read or
        // written while its chunk is absent.
        if (!level.isLoaded(board)) {
            return;
        }
        // If the block under the board lacks a full collision cube (air, a slab, a plant), it is
        // replaced with stone bricks; UPDATE_CLIENTS sends the change to clients without neighbour
        // updates.
        if (!level.getBlockState(board.below()).isCollisionShapeFullBlock(level, board.below())) {
            level.setBlock(board.below(), Blocks.STONE_BRICKS.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        }
        // An existing board is left untouched, whatever facing it has.
        if (level.getBlockState(board).is(ModBlocks.RAID_PARTY_BOARD.get())) {
            return;
        }
        // Only air or replaceable blocks such as grass are overwritten; any other block keeps the
        // board from being placed, and the check repeats on the next pass.
        if (level.getBlockState(board).isAir() || level.getBlockState(board).canBeReplaced()) {
            level.setBlock(board, ModBlocks.RAID_PARTY_BOARD.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
            AnotherScape.LOGGER.info(
                    "Placed the world-spawn raid party board on the tavern porch at {}", board);
        }
    }

    /**
     * Reconciles every slot against the mobs already present near the origin, ending each slot
     * with at most one keeper.
     */
    private static void maintainPopulation(ServerLevel level, BlockPos origin) {
        // The box reaches 100 blocks east-west and north-south of the origin and 32 up and down,
        // which covers every offset in SLOTS (at most 66 horizontally and 27 below).
        AABB search = new AABB(origin).inflate(SEARCH_RADIUS, 32.0D, SEARCH_RADIUS);
        // Copied into a mutable list so that keepers spawned during this pass can be appended and
        // seen by the slots that follow.
        List<Mob> nearby = new ArrayList<>(level.getEntitiesOfClass(Mob.class, search, LivingEntity::isAlive));
        for (Slot slot : SLOTS) {
            BlockPos home = origin.offset(slot.x(), slot.y(), slot.z());
            // Margin of chunks checked around home: a slot with radius 0 needs 2 blocks, and one
            // with radius 3 needs 5, so the roaming area plus two blocks must be loaded.
            int loadedRadius = Math.max(2, slot.roamingRadius() + 2);
            // Mobs in unloaded chunks are not returned by the search above, so spawning for such a
            // slot could duplicate a keeper stored in that chunk; the slot is skipped instead.
            if (!areaIsLoaded(level, home, loadedRadius)) {
                continue;
            }
            // The two daily-board roles wait until SpawnHubDailyBoardPlaza.ready reports the plaza
            // ready for that home.
            if ((slot.id().equals("daily_board_steward") || slot.id().equals("daily_board_adventurer"))
                    && !SpawnHubDailyBoardPlaza.ready(level, origin, home)) {
                continue;
            }
            // Type a keeper must have; matches of any other type are discarded below.
            EntityType<? extends Mob> expectedType = slot.type().get();
            List<Mob> matches = new ArrayList<>();
            for (Mob candidate : nearby) {
                // A mob claims the slot if either marker names it, so a mob with only the tag or
                // only the persistent data is still found.
                if (slot.id().equals(candidate.getPersistentData().getString(SLOT_DATA))
                        || candidate.getTags().contains(SLOT_TAG_PREFIX + slot.id())) {
                    matches.add(candidate);
                }
            }
            // Keep the closest NPC of the right type and drop any duplicates claiming this slot.
            matches.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(Vec3.atCenterOf(home))));
            // Walking in distance order, the first match of the expected type becomes the keeper,
            // and every other match is discarded, including a closer one of the wrong type.
            // Example: matches at 2 blocks (wrong type), 5 (right type) and 9 (right type) keep
            // the 5-block mob and discard the other two.
            Mob keeper = null;
            for (Mob match : matches) {
                if (keeper == null && match.getType() == expectedType) {
                    keeper = match;
                } else {
                    match.discard();
                }
            }
            // No claimant survived, so look for an unmarked mob of the right type near home.
            if (keeper == null) {
                keeper = findAdoptableNpc(nearby, expectedType, home, slot.stationary());
            }
            if (keeper == null) {
                // Last resort is a new entity; create can return null, in which case the slot
                // stays empty until the next pass.
                keeper = expectedType.create(level);
                if (keeper == null) {
                    continue;
                }
                // Position and configuration are applied before addFreshEntity, so the mob enters
                // the world already tagged, named and persistent.
                moveHome(keeper, home, slot.yaw());
                configure(slot, keeper, home);
                // Only a successful add joins nearby and is logged; if the level rejects the
                // entity, the slot is tried again on the next pass.
                if (level.addFreshEntity(keeper)) {
                    nearby.add(keeper);
                    AnotherScape.LOGGER.info(
                            "Added world-spawn hub NPC role '{}' at {}", slot.roleName(), home);
                }
            } else {
                // Existing keepers are reconfigured every pass, which reapplies name, tags and
                // movement limits and pulls strays back home.
                configure(slot, keeper, home);
            }
        }
    }

    /**
     * Returns the closest mob of exactly this type that carries no roster tag, neither shopkeeper
     * tag and no slot data, within 100 blocks of home when service is true (the caller passes the
     * slot's stationary flag) or within 8 blocks otherwise; returns null if there is none.
     */
    private static Mob findAdoptableNpc(List<Mob> nearby, EntityType<? extends Mob> type,
            BlockPos home, boolean service) {
        Mob nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Squared limits to compare with distanceToSqr: 10000 for 100 blocks and 64 for 8.
        double adoptionDistance = service ? 100.0D * 100.0D : 8.0D * 8.0D;
        for (Mob candidate : nearby) {
            if (candidate.getType() != type
                    || candidate.getTags().contains(ROSTER_TAG)
                    || candidate.getTags().contains("anotherscape.supply_shopkeeper")
                    || candidate.getTags().contains("anotherscape.teleport_shopkeeper")
                    || !candidate.getPersistentData().getString(SLOT_DATA).isEmpty()) {
                continue;
            }
            double distance = candidate.distanceToSqr(Vec3.atCenterOf(home));
            // The strict less-than keeps the earlier candidate in list order when two distances
            // tie exactly.
            if (distance <= adoptionDistance && distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Stamps the slot's identity on a mob and enforces its movement rules; calling it again on the
     * same mob re-pins a stationary mob to home and moves a roaming mob home only if it has
     * strayed.
     */
    private static void configure(Slot slot, Mob mob, BlockPos home) {
        // Both markers are written every time, so either one alone lets maintainPopulation find
        // the mob on the next pass.
        mob.addTag(ROSTER_TAG);
        mob.addTag(SLOT_TAG_PREFIX + slot.id());
        mob.getPersistentData().putString(SLOT_DATA, slot.id());
        mob.getPersistentData().putString(ROLE_DATA, slot.roleName());
        if (slot.thievingTier() > 0) {
            mob.getPersistentData().putInt(THIEVING_TIER_DATA, slot.thievingTier());
        } else {
            mob.getPersistentData().remove(THIEVING_TIER_DATA);
        }
        mob.setCustomName(Component.literal(slot.roleName()));
        // Butterflies and moths keep their name but hide the nameplate; every other role shows it.
        mob.setCustomNameVisible(!slot.id().startsWith("butterfly_")
                && !slot.id().startsWith("moth_"));
        // Persistence stops natural despawning, and disabling loot pickup and clearing the target
        // stop the NPC from gathering items or continuing a fight.
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        mob.setTarget(null);
        // Invulnerability is chosen by the role name text, so only a slot named exactly "Death -
        // Item Reclamation" gets it; this method sets it but never clears it.
        if ("Death - Item Reclamation".equals(slot.roleName())) {
            mob.setInvulnerable(true);
        }
        // Stationary slots are snapped to home on each pass with AI off and velocity zeroed, so
        // they hold both position and facing.
        if (slot.stationary()) {
            moveHome(mob, home, slot.yaw());
            mob.setNoAi(true);
            mob.setDeltaMovement(Vec3.ZERO);
            // The gold block under a stationary NPC is placed only when goldPad is set and the
            // block there is not already gold.
            if (slot.goldPad() && !levelBlockIsGold(mob, home.below())) {
                mob.level().setBlock(home.below(), Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        } else {
            // Roaming slots turn AI back on, which also undoes an earlier stationary
            // configuration, and are restricted to home with their radius.
            mob.setNoAi(false);
            mob.restrictTo(home, slot.roamingRadius());
            // A mob is moved back when it is farther than radius + 1 from the home block's centre,
            // or more than 6 blocks above or below home; for example, radius 2 allows up to 3
            // blocks, compared as 9 squared.
            double maxDistance = slot.roamingRadius() + 1.0D;
            if (mob.distanceToSqr(Vec3.atCenterOf(home)) > maxDistance * maxDistance
                    || Math.abs(mob.getY() - home.getY()) > 6.0D) {
                moveHome(mob, home, slot.yaw());
            }
        }
    }

    /**
     * Reads the mob's own level, which for keepers is the spawn level that maintainPopulation
     * searched.
     */
    private static boolean levelBlockIsGold(Mob mob, BlockPos pos) {
        return mob.level().getBlockState(pos).is(Blocks.GOLD_BLOCK);
    }

    /**
     * Puts the mob at the centre of the home block's floor, facing yaw with level pitch; body and
     * head yaw are set too, because moveTo sets only the entity's own rotation.
     */
    private static void moveHome(Mob mob, BlockPos home, float yaw) {
        mob.moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D, yaw, 0.0F);
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * True only if every chunk touched by the square of the given radius around center is loaded
     * in the level.
     */
    private static boolean areaIsLoaded(ServerLevel level, BlockPos center, int radius) {
        // floorDiv rounds toward negative infinity, as chunk coordinates need: x = -5 gives chunk
        // -1, where plain division would give 0. Example: center x 14 with radius 5 spans 9 to 19,
        // which is chunks 0 and 1.
        int minChunkX = Math.floorDiv(center.getX() - radius, 16);
        int maxChunkX = Math.floorDiv(center.getX() + radius, 16);
        int minChunkZ = Math.floorDiv(center.getZ() - radius, 16);
        int maxChunkZ = Math.floorDiv(center.getZ() + radius, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One hub role: offsets are relative to the hub origin, roamingRadius is the restrictTo radius
     * for roaming slots, and thievingTier 0 means no tier is stored.
     */
    private record Slot(
            String id,
            Supplier<? extends EntityType<? extends Mob>> type,
            String roleName,
            int x,
            int y,
            int z,
            float yaw,
            int roamingRadius,
            boolean stationary,
            boolean goldPad,
            int thievingTier) {
        // Stationary slots get a gold pad by default.
        private Slot(
                String id,
                Supplier<? extends EntityType<? extends Mob>> type,
                String roleName,
                int x,
                int y,
                int z,
                float yaw,
                int roamingRadius,
                boolean stationary) {
            this(id, type, roleName, x, y, z, yaw, roamingRadius, stationary, stationary, 0);
        }

        /**
         * Lets a slot set its gold pad separately from the stationary flag, with thievingTier 0.
         */
        private Slot(
                String id,
                Supplier<? extends EntityType<? extends Mob>> type,
                String roleName,
                int x,
                int y,
                int z,
                float yaw,
                int roamingRadius,
                boolean stationary,
                boolean goldPad) {
            this(id, type, roleName, x, y, z, yaw, roamingRadius, stationary, goldPad, 0);
        }

        /**
         * For tiered pickpocket roles: goldPad is always false here, and stationary is taken as
         * given.
         */
        private Slot(
                String id,
                Supplier<? extends EntityType<? extends Mob>> type,
                String roleName,
                int x,
                int y,
                int z,
                float yaw,
                int roamingRadius,
                boolean stationary,
                int thievingTier) {
            this(id, type, roleName, x, y, z, yaw, roamingRadius, stationary, false, thievingTier);
        }
    }
}
