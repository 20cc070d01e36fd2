/*
 * Keeps a fixed table of boss rooms on the OSRS cache map and checks it once when the class loads;
 * each room ties a location id to a boss entity type, a tile anchor, optional bodyguards, an
 * arrival tile and a variant group. travel checks a destination, records how the player entered,
 * spawns or repositions the boss and its members, tags the player with the room and teleports
 * them, and the Exit and return methods undo that through the same player tags. A level tick every
 * 100 game ticks and a player tick keep bosses placed, remove stale or duplicate copies and move
 * players out of the Leviathan pit. Bosses and members are recognised only through the persistent
 * tags that configureBoss and configureMinion write and the placement checks read back.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.LeagueEchoBosses;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.ZulrahEncounter;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.LeviathanAccessRoutes;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class EmeraldBossDistrict {
	/**
	 * Player tag holding the id of the room the player is assigned to; travel writes it, and the
	 * return paths clear it together with RETURN_TAG and ORB_ENTRY_TAG.
	 */
	private static final String ACTIVE_BOSS_TAG = "anotherscapeEmeraldBoss";
	/**
	 * Player compound with the dimension, position and rotation captured by rememberEntry before
	 * an orb teleport; restoreOrbOrigin reads it back and removes it.
	 */
	private static final String RETURN_TAG = "anotherscapeEmeraldBossReturn";
	/**
	 * Player boolean written on every travel: true after an orb entry, false after a plain one.
	 * hasOrbReturn treats a missing tag differently from a false one for league rooms.
	 */
	static final String ORB_ENTRY_TAG = "anotherscapeEmeraldBossOrbEntry";
	/**
	 * Keys inside the RETURN_TAG compound.
	 */
	private static final String DIMENSION_TAG = "dimension", X_TAG = "x", Y_TAG = "y", Z_TAG = "z", YAW_TAG = "yaw", PITCH_TAG = "pitch";
	/**
	 * Entity tag naming the room a boss or member belongs to; placement checks, migration, cleanup
	 * and the Leviathan loot move all key on it.
	 */
	private static final String BOSS_LOCATION_TAG = "anotherscapeEmeraldBossLocation";
	/**
	 * Entity tag written by configureBoss and configureMinion; any entity whose value differs from
	 * BOSS_PLACEMENT_VERSION counts as stale and is moved, retagged or replaced.
	 */
	private static final String BOSS_PLACEMENT_VERSION_TAG = "anotherscapeEmeraldBossPlacementVersion";
	/**
	 * Member tag naming which bodyguard slot a non-primary NPC fills, so ensureMinions can tell
	 * the members of one room apart.
	 */
	private static final String GWD_MEMBER_TAG = "anotherscapeEmeraldGwdMember";
	/**
	 * One boss plus its bodyguards; the static block requires every non-league room with members
	 * to list exactly GWD_ENCOUNTER_SIZE - 1 of them.
	 */
	private static final int GWD_ENCOUNTER_SIZE = 4;
	/**
	 * Compared only for equality, so changing the value marks every boss and member placed under
	 * another value as stale on the next pass.
	 */
	private static final int BOSS_PLACEMENT_VERSION = 14;
	private static final int CACHE_ROOM_RADIUS_TILES = 24;
	/**
	 * Tile of a second Amoxliatl spot, away from the amoxliatl_arena tile, that
	 * migrateLegacyAmoxliatl scans for a boss or assigned players.
	 */
	private static final int LEGACY_AMOXLIATL_X = 1367;
	private static final int LEGACY_AMOXLIATL_Y = 9553;
	/**
	 * Group key shared by the two Brutus rooms, which use the same tile; rooms in one group count
	 * as a single arena, so only one variant is kept there.
	 */
	private static final String BRUTUS_VARIANT_GROUP = "brutus";
	/**
	 * Ids the static block demands in LOCATIONS; removing any entry makes class loading fail with
	 * the missing ids listed.
	 */
	private static final Set<String> REQUIRED_EXPANSION_LOCATIONS = Set.of(
			"doom_of_mokhaiotl_lair", "obor_lair", "bryophyta_lair",
			"brutus_arena", "demonic_brutus_arena", "hespori_arena",
			"shellbane_gryphon_cave", "maggot_king_lair",
			"wyrmscraig"
	);

	/**
	 * Table order matters because locationById, locationForBoss and maintainExclusiveBossArenas
	 * take the first match. Coordinates are cache tile X and Y that OsrsMapData turns into block X
	 * and Z, and plane is the map level. Two rooms may share an anchor only when sharesCacheArena
	 * accepts them: Brutus and Demonic Brutus both use 3263,3297,0 through their variant group,
	 * while each echo room repeats a normal room's tile inside the echo dimension, which gives it
	 * a different anchor key.
	 */
	private static final List<BossLocation> LOCATIONS = List.of(
			at("king_black_dragon_lair", "KBD Lair", OsrsGeneratedContent.KING_BLACK_DRAGON::get, 2269, 4697, 0),
			at("vorkath_island", "Vorkath Island", OsrsGeneratedContent.VORKATH::get, 2269, 4062, 0),
			at("scurrius_sewer_den", "Scurrius Sewer Den", OsrsGeneratedContent.SCURRIUS::get, 3299, 9867, 0),
			atWithEntry("zulrah_shrine", "Zulrah Shrine", OsrsGeneratedContent.ZULRAH::get, 2268, 3074, 0,
					180.0F, 2268, 3069),
			at("giant_mole_burrow", "Giant Mole Burrow", OsrsGeneratedContent.GIANT_MOLE::get, 1759, 5189, 0),
			at("sarachnis_nest", "Sarachnis Nest", OsrsGeneratedContent.SARACHNIS::get, 1840, 9900, 0),
			at("cerberus_lair", "Cerberus Lair", OsrsGeneratedContent.CERBERUS::get, 1238, 1250, 0),
			at("kraken_pool", "Kraken Pool", OsrsGeneratedContent.KRAKEN::get, 2278, 10034, 0),
			at("kalphite_queen_hive", "Kalphite Queen Hive", OsrsGeneratedContent.KALPHITE_QUEEN::get, 3474, 9496, 0),
			at("abyssal_sire_arena", "Abyssal Sire", OsrsGeneratedContent.ABYSSAL_SIRE::get, 3107, 4791, 0),
			at("alchemical_hydra_arena", "Alchemical Hydra", OsrsGeneratedContent.ALCHEMICAL_HYDRA::get, 1364, 10265, 0),
			at("amoxliatl_arena", "Amoxliatl", OsrsGeneratedContent.AMOXLIATL::get, 1362, 4511, 0),
			at("araxxor_arena", "Araxxor", OsrsGeneratedContent.ARAXXOR::get, 3630, 9813, 0),
			at("callisto_arena", "Callisto", OsrsGeneratedContent.CALLISTO::get, 3359, 10328, 0),
			at("chaos_elemental_arena", "Chaos Elemental", OsrsGeneratedContent.CHAOS_ELEMENTAL::get, 3261, 3927, 0),
			gwdAt("commander_zilyana_arena", "Commander Zilyana", OsrsGeneratedContent.COMMANDER_ZILYANA::get,
					2897, 5269, 0,
					minion("starlight", OsrsGeneratedContent.STARLIGHT::get, 2906, 5270),
					minion("growler", OsrsGeneratedContent.GROWLER::get, 2904, 5272),
					minion("bree", OsrsGeneratedContent.BREE::get, 2902, 5274)),
			at("corporeal_beast_arena", "Corporeal Beast", OsrsGeneratedContent.CORPOREAL_BEAST::get, 2993, 4382, 2),
			at("dagannoth_prime_arena", "Dagannoth Prime", OsrsGeneratedContent.DAGANNOTH_PRIME::get, 2911, 4451, 0),
			at("dagannoth_rex_arena", "Dagannoth Rex", OsrsGeneratedContent.DAGANNOTH_REX::get, 2913, 4445, 0),
			at("dagannoth_supreme_arena", "Dagannoth Supreme", OsrsGeneratedContent.DAGANNOTH_SUPREME::get, 2906, 4448, 0),
			at("dawn_arena", "Dawn", OsrsGeneratedContent.DAWN::get, 1701, 4573, 0),
			at("dusk_arena", "Dusk", OsrsGeneratedContent.DUSK::get, 1692, 4573, 0),
			gwdAt("general_graardor_arena", "General Graardor", OsrsGeneratedContent.GENERAL_GRAARDOR::get,
					2872, 5358, 2,
					minion("sergeant_strongstack", OsrsGeneratedContent.SERGEANT_STRONGSTACK::get, 2866, 5358),
					minion("sergeant_steelwill", OsrsGeneratedContent.SERGEANT_STEELWILL::get, 2872, 5352),
					minion("sergeant_grimspike", OsrsGeneratedContent.SERGEANT_GRIMSPIKE::get, 2868, 5362)),
			stationaryAtWithEntry("hespori_arena", "Hespori", OsrsGeneratedContent.HESPORI::get, 1247, 10087, 0,
					0.0F, 1243, 10082),
			gwdAt("kreearra_arena", "Kree'arra", OsrsGeneratedContent.KREEARRA::get,
					2832, 5302, 2,
					minion("wingman_skree", OsrsGeneratedContent.WINGMAN_SKREE::get, 2840, 5303),
					minion("flockleader_geerin", OsrsGeneratedContent.FLOCKLEADER_GEERIN::get, 2828, 5299),
					minion("flight_kilisa", OsrsGeneratedContent.FLIGHT_KILISA::get, 2833, 5297)),
			gwdAt("kril_tsutsaroth_arena", "K'ril Tsutsaroth", OsrsGeneratedContent.KRIL_TSUTSAROTH::get,
					2925, 5322, 2,
					minion("tstanon_karlak", OsrsGeneratedContent.TSTANON_KARLAK::get, 2932, 5328),
					minion("balfrug_kreeyath", OsrsGeneratedContent.BALFRUG_KREEYATH::get, 2921, 5319),
					minion("zakln_gritch", OsrsGeneratedContent.ZAKLN_GRITCH::get, 2919, 5327)),
			stationaryAtWithEntry("duke_sucellus_arena", "Duke Sucellus", OsrsGeneratedContent.DUKE_SUCELLUS::get, 3039, 6454, 0,
					0.0F, 3039, 6437),
			stationaryAtWithEntry("leviathan_arena", "The Leviathan", OsrsGeneratedContent.LEVIATHAN::get, 2081, 6372, 0,
					0.0F, 2081, 6367),
			at("nightmare_arena", "The Nightmare", OsrsGeneratedContent.NIGHTMARE::get, 3808, 9759, 0),
			at("scorpia_arena", "Scorpia", OsrsGeneratedContent.SCORPIA::get, 3233, 10341, 0),
			at("skotizo_arena", "Skotizo", OsrsGeneratedContent.SKOTIZO::get, 2271, 5661, 0),
			at("thermonuclear_smoke_devil_arena", "Thermonuclear Smoke Devil", OsrsGeneratedContent.THERMONUCLEAR_SMOKE_DEVIL::get, 2360, 9452, 0),
			at("vardorvis_arena", "Vardorvis", OsrsGeneratedContent.VARDORVIS::get, 1128, 3417, 0),
			at("venenatis_arena", "Venenatis", OsrsGeneratedContent.VENENATIS::get, 3423, 10204, 0),
					at("vetion_arena", "Vet'ion", OsrsGeneratedContent.VETION::get, 3295, 10202, 1),
			at("whisperer_arena", "The Whisperer", OsrsGeneratedContent.WHISPERER::get, 2656, 6369, 0),
			at("zalcano_arena", "Zalcano", OsrsGeneratedContent.ZALCANO::get, 3031, 6048, 0),
			at("blood_moon_arena", "Blood Moon", OsrsGeneratedContent.BLOOD_MOON::get, 1392, 9632, 0),
			at("blue_moon_arena", "Blue Moon", OsrsGeneratedContent.BLUE_MOON::get, 1440, 9680, 0),
			at("eclipse_moon_arena", "Eclipse Moon", OsrsGeneratedContent.ECLIPSE_MOON::get, 1488, 9632, 0),
			stationaryAtWithEntry("maggot_king_lair", "Maggot King", OsrsGeneratedContent.MAGGOT_KING::get, 2911, 8042, 0,
					0.0F, 2911, 8034),
			atWithEntry("doom_of_mokhaiotl_lair", "Doom of Mokhaiotl", OsrsGeneratedContent.DOOM_OF_MOKHAIOTL::get, 1311, 9573, 0,
					0.0F, 1311, 9553),
			at("obor_lair", "Obor", OsrsGeneratedContent.OBOR::get, 3091, 9799, 0),
			at("bryophyta_lair", "Bryophyta", OsrsGeneratedContent.BRYOPHYTA::get, 3220, 9933, 0),
			variantAt("brutus_arena", "Brutus", OsrsGeneratedContent.BRUTUS::get, 3263, 3297, 0, BRUTUS_VARIANT_GROUP),
			variantAt("demonic_brutus_arena", "Demonic Brutus", OsrsGeneratedContent.DEMONIC_BRUTUS::get, 3263, 3297, 0, BRUTUS_VARIANT_GROUP),
			at("shellbane_gryphon_cave", "Shellbane Gryphon", OsrsGeneratedContent.SHELLBANE_GRYPHON::get, 3179, 8876, 0),
			atWithEntry("yama_arena", "Yama", OsrsGeneratedContent.YAMA::get, 1502, 10079, 0,
					0.0F, 1502, 10068),
			at("wyrmscraig", "Wyrmscraig (Mad Angel)", OsrsGeneratedContent.MAD_ANGEL::get, 2532, 2215, 0),
			leagueAt("echo_kalphite_queen", "Echo Kalphite Queen", OsrsGeneratedContent.ECHO_KALPHITE_QUEEN::get,
					3474, 9496, 0),
			leagueAt("echo_cerberus", "Echo Cerberus", OsrsGeneratedContent.ECHO_CERBERUS::get, 1238, 1250, 0),
			leagueAt("echo_king_black_dragon", "Echo King Black Dragon", OsrsGeneratedContent.ECHO_KING_BLACK_DRAGON::get,
					2269, 4697, 0),
			leagueGroupAt("echo_grotesque_guardians", "Echo Grotesque Guardians", OsrsGeneratedContent.ECHO_DUSK::get,
					1692, 4573, 0,
					List.of(minion("echo_dawn", OsrsGeneratedContent.ECHO_DAWN::get, 1701, 4573))),
			leagueGroupAt("echo_dagannoth_kings", "Echo Dagannoth Kings", OsrsGeneratedContent.ECHO_DAGANNOTH_PRIME::get,
					2911, 4451, 0,
					List.of(
							minion("echo_rex", OsrsGeneratedContent.ECHO_DAGANNOTH_REX::get, 2913, 4445),
							minion("echo_supreme", OsrsGeneratedContent.ECHO_DAGANNOTH_SUPREME::get, 2906, 4448))),
			leagueAt("echo_thermonuclear_smoke_devil", "Echo Thermonuclear Smoke Devil",
					OsrsGeneratedContent.ECHO_THERMONUCLEAR_SMOKE_DEVIL::get, 2360, 9452, 0),
			leagueAt("echo_corrupted_hunllef", "Echo Corrupted Hunllef",
					OsrsGeneratedContent.ECHO_CORRUPTED_HUNLLEF::get, 1952, 5664, 1),
			leagueStationaryAtWithEntry("echo_hespori", "Echo Hespori", OsrsGeneratedContent.ECHO_HESPORI::get,
					1247, 10087, 0, 0.0F, 1243, 10082),
			leagueAt("echo_sol_heredit", "Echo Sol Heredit", OsrsGeneratedContent.ECHO_SOL_HEREDIT::get,
					1821, 3108, 0)
			);

	static {
		// Runs once at class load; any failed check throws IllegalStateException, which aborts
		// class initialisation, so no method of this class can run against a broken table.
		Set<String> ids = new HashSet<>();
		Map<String, BossLocation> anchors = new HashMap<>();
		for (BossLocation location : LOCATIONS) {
			if (!ids.add(location.id())) throw new IllegalStateException("Duplicate Emerald boss location id: " + location.id());
			// The key is dimension id plus tile, so the KBD lair and its echo twin, both at
			// 2269,4697,0 but in different dimensions, get different keys and don't collide.
			String anchor = location.levelKey().location() + ":" + location.osrsX() + "," + location.osrsY() + "," + location.plane();
			BossLocation existing = anchors.putIfAbsent(anchor, location);
			// putIfAbsent keeps the first claimant; a later room on the same key passes only when
			// it is the same arena, as with the two Brutus variants.
			if (existing != null && !sharesCacheArena(existing, location)) {
				throw new IllegalStateException("Emerald bosses must not share an OSRS spawn anchor: " + anchor);
			}

			Set<String> memberIds = new HashSet<>();
			// League group rooms are exempt, so the echo groups can carry one or two members; a
			// non-league room must list either no members or exactly three.
			if (!location.leagueOnly() && !location.minions().isEmpty() && location.minions().size() != GWD_ENCOUNTER_SIZE - 1) {
				throw new IllegalStateException("A GWD room must define exactly three bodyguards: " + location.id());
			}
			for (GwdMinion minion : location.minions()) {
				if (!memberIds.add(minion.id())) {
					throw new IllegalStateException("Duplicate GWD bodyguard id in " + location.id() + ": " + minion.id());
				}
				// Member tiles use the room's plane and go into the same anchor map, so a
				// bodyguard may not stand on another arena's boss or member tile; a tile already
				// claimed by its own room passes, because sharesCacheArena matches equal ids.
				String minionAnchor = location.levelKey().location() + ":" + minion.osrsX()
						+ "," + minion.osrsY() + "," + location.plane();
				BossLocation memberExisting = anchors.putIfAbsent(minionAnchor, location);
				if (memberExisting != null && !sharesCacheArena(memberExisting, location)) {
					throw new IllegalStateException("Emerald encounter members must not share an OSRS spawn anchor: " + minionAnchor);
				}
			}
		}
		// Whatever stays in this copy after removing the present ids is missing from the table.
		Set<String> missing = new HashSet<>(REQUIRED_EXPANSION_LOCATIONS);
		missing.removeAll(ids);
		if (!missing.isEmpty()) throw new IllegalStateException("Missing required standalone boss locations: " + missing);

		// League rooms must match LeagueEchoBossCatalog in both directions: a catalog id without a
		// room and a league room the catalog does not list both fail.
		Set<String> leagueIds = LOCATIONS.stream()
				.filter(BossLocation::leagueOnly)
				.map(BossLocation::id)
				.collect(Collectors.toSet());
		Set<String> missingLeagueBosses = new HashSet<>(LeagueEchoBossCatalog.ids());
		missingLeagueBosses.removeAll(leagueIds);
		Set<String> unexpectedLeagueBosses = new HashSet<>(leagueIds);
		unexpectedLeagueBosses.removeAll(LeagueEchoBossCatalog.ids());
		if (!missingLeagueBosses.isEmpty() || !unexpectedLeagueBosses.isEmpty()) {
			throw new IllegalStateException("League Echo boss roster mismatch; missing="
					+ missingLeagueBosses + ", unexpected=" + unexpectedLeagueBosses);
		}
		// Each catalog entry's tile and plane must equal its room's, and the room must resolve to
		// the echo_boss_rooms dimension; orElseThrow cannot fire here because the roster check
		// above already proved every catalog id has a room.
		for (LeagueEchoBossCatalog.Entry entry : LeagueEchoBossCatalog.ENTRIES) {
			BossLocation location = LOCATIONS.stream()
					.filter(candidate -> candidate.id().equals(entry.id()))
					.findFirst()
					.orElseThrow();
			LeagueEchoBossCatalog.Room room = entry.room();
			if (location.osrsX() != room.osrsX()
					|| location.osrsY() != room.osrsY()
					|| location.plane() != room.plane()
					|| !"anotherscape:echo_boss_rooms".equals(location.levelKey().location().toString())) {
				throw new IllegalStateException("League Echo room routing mismatch: " + entry.id());
			}
		}
	}

	/**
	 * Static holder only; no instances.
	 */
	private EmeraldBossDistrict() {}

	// Generic cache travel is public; league bosses can only be entered with
	// their matching Echo orb.
	public static List<String> ids() {
		// League rooms are left out, and the ids are sorted so callers get the same order whatever
		// the table order is.
		return LOCATIONS.stream()
				.filter(location -> !location.leagueOnly())
				.map(BossLocation::id)
				.sorted()
				.toList();
	}

	/**
	 * Taken from the catalog rather than LOCATIONS; the static block guarantees both hold the same
	 * league ids.
	 */
	public static List<String> leagueIds() { return LeagueEchoBossCatalog.ids(); }

	public static Optional<CacheLocation> byId(String id) {
		// Case-insensitive lookup through locationById; unlike ids(), league rooms are found here
		// too.
		return locationById(id).map(BossLocation::asPublicLocation);
	}

	public static List<CacheLocation> cacheLocations() {
		// Includes league rooms, in table order.
		return LOCATIONS.stream().map(BossLocation::asPublicLocation).toList();
	}

	public static boolean prepareForSightseeing(ServerLevel level, String id) {
		// Same checks and spawning as prepareEncounter; no player is moved or tagged.
		return prepareEncounter(level, id);
	}

	/** Materializes an encounter's arena and boss without moving a player there. */
	public static boolean prepareEncounter(ServerLevel level, String id) {
		BossLocation location = locationById(id).orElse(null);
		// Refuses league rooms, rooms whose dimension is not the given level's, and rooms whose
		// anchor tile is absent from the exported map; none of these spawns anything.
		if (location == null || location.leagueOnly()
				|| !location.levelKey().equals(level.dimension())
				|| OsrsMapData.forServer(level.getServer())
						.tileAt(location.plane(), location.osrsX(), location.osrsY()).isEmpty()) return false;
		// The boss tile is prepared first; prepareSharedArena then clears older occupants of the
		// arena, the variant pass prunes sibling bosses, and only then does ensureBoss reuse or
		// spawn the boss and ensureMinions fill the member slots.
		BlockPos bossPosition = location.prepareBoss(level);
		prepareSharedArena(level, location);
		selectExclusiveBossVariant(level, location);
		ensureBoss(level, location, bossPosition);
		ensureMinions(level, location);
		return true;
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		// Runs only on server levels that are cache worlds, and only when game time is a multiple
		// of 100, e.g. at ticks 0, 100 and 200, every five seconds at 20 ticks per second.
		if (!(event.getLevel() instanceof ServerLevel level) || !OsrsMapDimension.isCacheWorld(level.dimension())
				|| level.getGameTime() % 100L != 0L) return;
		// The two cache levels get different upkeep: migrations and variant pruning run only
		// outside the echo level, and removal of idle league encounters only inside it.
		boolean echoWorld = level.dimension().equals(OsrsMapDimension.ECHO_BOSS_LEVEL);
		if (!echoWorld) {
			migrateLegacyLeagueParticipants(level);
			migrateLegacyAmoxliatl(level);
		}
		// Placement migration runs before the per-room pass, so stale bosses are already moved or
		// removed when findCurrentBossNear looks for a current one.
		migrateLoadedBossPlacements(level);
		if (echoWorld) cleanupInactiveLeagueEncounters(level);
		else maintainExclusiveBossArenas(level);
		for (BossLocation location : LOCATIONS) {
			// Only non-league rooms without a variant group reach the body: grouped variants are
			// kept by maintainExclusiveBossArenas, and league bosses are spawned by travel and the
			// participant migration, so the echo level only gets cleanup from this loop.
			if (location.leagueOnly() != echoWorld || location.variantGroup() != null) continue;
			if (location.leagueOnly()) continue;
			int x = OsrsMapData.minecraftCenterX(location.osrsX());
			int z = OsrsMapData.minecraftCenterZ(location.osrsY());
			// Rooms whose anchor chunk is not loaded are skipped, so this pass never forces a
			// chunk to load.
			if (!level.hasChunkAt(new BlockPos(x, level.getMinBuildHeight(), z))) continue;
			OsrsNpcEntity existing = findCurrentBossNear(level, location, null, x, z);
			// With a current boss present, its respawn settings are refreshed, other
			// current-tagged copies are removed and the member slots are topped up.
			if (existing != null) {
				configureEncounterRespawn(existing, location.id());
				removeDuplicateBosses(level, location, existing, x, z);
				ensureMinions(level, location);
				continue;
			}
			// No current boss within 72 blocks: ensureBoss either moves and retags an older boss
			// of the same family found near the tile or spawns a new one.
			BlockPos bossPosition = location.prepareBoss(level);
			ensureBoss(level, location, bossPosition);
			ensureMinions(level, location);
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			rescueFromLeviathanPit(player);
			// Pit rescue runs every tick; exit markers and the Brutus challenge are refreshed once
			// every 40 player ticks, two seconds at 20 ticks per second.
			if (player.tickCount % 40 == 0) {
				BossRoomExit.ensureNaturalExitsNear(player);
				BrutusChallenge.ensureNear(player);
			}
		}
	}

	private static void rescueFromLeviathanPit(ServerPlayer player) {
		// Applies only in the main cache level; LeviathanAccessRoutes decides whether the position
		// lies over the pit.
		if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;
		if (!LeviathanAccessRoutes.isInsidePit(player.getX(), player.getZ())) return;
		ServerLevel level = player.serverLevel();
		OsrsMapData data = OsrsMapData.forServer(level.getServer());
		// Tile 2081,6372 on plane 0 is the leviathan_arena anchor in LOCATIONS, and 2081,6367
		// below is its entry tile; these must change together with that table entry.
		int centerX = OsrsMapData.minecraftCenterX(2081);
		int centerZ = OsrsMapData.minecraftCenterZ(6372);
		int pitFloorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(data, 0, centerX, centerZ);
		// No reconstructed surface, signalled by Integer.MIN_VALUE, means no rescue. Otherwise
		// only a player below floor + 4 blocks is moved: with the floor at y 40, a player at y 44
		// stays and one at y 43.9 is moved out.
		if (pitFloorY == Integer.MIN_VALUE || player.getY() >= pitFloorY + 4.0D) return;

		BlockPos safe = OsrsMapTraversal.prepareCoordinate(level, 2081, 6367, 0);
		// Dismounting first lets the player teleport alone; velocity and fall distance are reset
		// so the player lands still and takes no fall damage from the drop into the pit.
		player.stopRiding();
		player.teleportTo(level, safe.getX() + 0.5D, safe.getY(), safe.getZ() + 0.5D, player.getYRot(), player.getXRot());
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
		player.displayClientMessage(Component.literal("The Leviathan's pit cannot be entered."), true);
	}

	public static void moveLeviathanLootOutside(OsrsNpcEntity boss, Collection<ItemEntity> drops) {
		// Acts only on a non-empty drop list from a boss in the main cache level whose room tag is
		// leviathan_arena; every drop is moved to the entry tile outside the pit and stopped
		// there.
		if (drops.isEmpty() || !(boss.level() instanceof ServerLevel level)) return;
		if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;
		if (!"leviathan_arena".equals(boss.getPersistentData().getString(BOSS_LOCATION_TAG))) return;
		BlockPos outside = OsrsMapTraversal.prepareCoordinate(level, 2081, 6367, 0);
		for (ItemEntity drop : drops) {
			// Drops are centred on the block and raised 0.25 above its feet height.
			drop.setPos(outside.getX() + 0.5D, outside.getY() + 0.25D, outside.getZ() + 0.5D);
			drop.setDeltaMovement(Vec3.ZERO);
		}
	}

	private static void migrateLoadedBossPlacements(ServerLevel level) {
		// Both lists are filled during the scan and acted on afterwards, so no entity is discarded
		// or moved while the level's entity list is being walked.
		List<OsrsNpcEntity> staleBosses = new ArrayList<>();
		List<OsrsNpcEntity> misplacedBosses = new ArrayList<>();
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof OsrsNpcEntity boss && !boss.isRemoved()) {
				BossLocation tagged = locationById(boss.getPersistentData().getString(BOSS_LOCATION_TAG)).orElse(null);
				// A boss tagged for a room in another dimension, such as an echo boss standing in
				// the main level, is discarded outright.
				if (tagged != null && !tagged.levelKey().equals(level.dimension())) {
					misplacedBosses.add(boss);
					continue;
				}
				// GWD bosses get their respawn settings refreshed on every pass, which also strips
				// any shared respawn group from them.
				if (tagged != null && GwdDungeonSystem.isGwdBoss(tagged.id())) {
					configureEncounterRespawn(boss, tagged.id());
				}
				// Stale means flagged as a primary boss with a version other than
				// BOSS_PLACEMENT_VERSION; members are never flagged primary, so they are not
				// handled here.
				if (boss.getPersistentData().getBoolean("anotherscapeArenaPrimaryBoss")
						&& boss.getPersistentData().getInt(BOSS_PLACEMENT_VERSION_TAG) != BOSS_PLACEMENT_VERSION) {
					staleBosses.add(boss);
				}
			}
		}
		misplacedBosses.forEach(Entity::discard);
		for (OsrsNpcEntity boss : staleBosses) {
			// locationForBoss falls back to the first table entry of the same family when the tag
			// is missing or does not fit the entity type; with no match at all the boss is left
			// alone.
			BossLocation location = locationForBoss(boss);
			if (location == null) continue;
			BlockPos target = location.prepareBoss(level);
			int x = OsrsMapData.minecraftCenterX(location.osrsX());
			int z = OsrsMapData.minecraftCenterZ(location.osrsY());
			// The stale boss itself is excluded, so it cannot count as the current boss it is
			// being compared with.
			OsrsNpcEntity current = findCurrentBossNear(level, location, boss, x, z);
			if (current != null) {
				// A current boss already exists; drop the outdated one.
				boss.discard();
				continue;
			}
			// No current boss exists, so the stale one is moved to the prepared tile and retagged,
			// which writes the current version and makes it current.
			boss.moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, location.yaw(), 0.0F);
			configureBoss(boss, location, target);
		}
	}

	private static void migrateLegacyLeagueParticipants(ServerLevel oldLevel) {
		// Without a loaded echo level there is nowhere to move anyone.
		ServerLevel echoLevel = oldLevel.getServer().getLevel(OsrsMapDimension.ECHO_BOSS_LEVEL);
		if (echoLevel == null) return;
		// Copied because teleporting a player to another level removes them from this level's list
		// during the loop.
		for (ServerPlayer player : List.copyOf(oldLevel.players())) {
			BossLocation location = locationById(player.getPersistentData().getString(ACTIVE_BOSS_TAG)).orElse(null);
			// Only players assigned to a league room and standing within the 72-block square of
			// its tile in this level are moved.
			if (location == null || !location.leagueOnly() || !isInsideCacheRoom(player, location)) continue;
			// The echo room is set up in the same order travel uses: boss tile, arrival tile, exit
			// marker, boss and members, then the teleport facing yaw 180.
			BlockPos bossPosition = location.prepareBoss(echoLevel);
			BlockPos target = location.prepareEntry(echoLevel, bossPosition);
			BossRoomExit.ensureBoss(echoLevel, target, 180.0F, location.id());
			ensureBoss(echoLevel, location, bossPosition);
			ensureMinions(echoLevel, location);
			player.stopRiding();
			player.teleportTo(echoLevel, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 180.0F, 0.0F);
			player.setDeltaMovement(Vec3.ZERO);
			player.fallDistance = 0.0F;
			player.sendSystemMessage(Component.literal("Your Echo encounter was moved into its dedicated room.")
					.withStyle(ChatFormatting.GREEN));
		}
	}

	private static BossLocation locationForBoss(OsrsNpcEntity boss) {
		// The tag is trusted only when the entity type belongs to that room's boss family;
		// otherwise the first room in table order whose family includes the type is used, or null
		// when none does.
		String id = boss.getPersistentData().getString(BOSS_LOCATION_TAG);
		BossLocation tagged = locationById(id).orElse(null);
		if (tagged != null && isBossFamily(tagged.bossType().get(), boss.getType())) return tagged;
		return LOCATIONS.stream()
				.filter(location -> isBossFamily(location.bossType().get(), boss.getType()))
				.findFirst().orElse(null);
	}

	private static void migrateLegacyAmoxliatl(ServerLevel level) {
		// Looks for an Amoxliatl boss, or players assigned to amoxliatl_arena, around the
		// LEGACY_AMOXLIATL tile; nothing happens unless that tile's chunk is loaded and one of
		// them is found.
		BossLocation location = locationById("amoxliatl_arena").orElse(null);
		if (location == null) return;
		int oldX = OsrsMapData.minecraftCenterX(LEGACY_AMOXLIATL_X);
		int oldZ = OsrsMapData.minecraftCenterZ(LEGACY_AMOXLIATL_Y);
		BlockPos oldCenter = new BlockPos(oldX, level.getMinBuildHeight(), oldZ);
		if (!level.hasChunkAt(oldCenter)) return;

		// Same 72-block square as isInsideCacheRoom, measured from the old tile's centre.
		int radius = 72;
		OsrsNpcEntity legacyBoss = findBossNear(level, location, oldX, oldZ);
		List<ServerPlayer> strandedPlayers = level.players().stream()
				.filter(player -> "amoxliatl_arena".equals(player.getPersistentData().getString(ACTIVE_BOSS_TAG)))
				.filter(player -> Math.abs(player.getX() - oldX) <= radius
						&& Math.abs(player.getZ() - oldZ) <= radius)
				.toList();
		if (legacyBoss == null && strandedPlayers.isEmpty()) return;

		BlockPos bossPosition = location.prepareBoss(level);
		OsrsNpcEntity arenaBoss = findBossNear(level, location,
				OsrsMapData.minecraftCenterX(location.osrsX()), OsrsMapData.minecraftCenterZ(location.osrsY()));
		// When the arena already holds a different Amoxliatl, the one at the old tile is
		// discarded; otherwise that one is moved in, retagged and becomes the arena boss.
		if (legacyBoss != null) {
			if (arenaBoss != null && arenaBoss != legacyBoss) legacyBoss.discard();
			else {
				legacyBoss.moveTo(bossPosition.getX() + 0.5D, bossPosition.getY(), bossPosition.getZ() + 0.5D, location.yaw(), 0.0F);
				configureBoss(legacyBoss, location, bossPosition);
				arenaBoss = legacyBoss;
			}
		}
		// A boss is spawned only when neither location had one.
		if (arenaBoss == null) ensureBoss(level, location, bossPosition);
		for (ServerPlayer player : strandedPlayers) {
			// Each moved player gets the arena's arrival tile and an exit marker before the
			// teleport, and keeps amoxliatl_arena as their assignment.
			BlockPos target = location.prepareEntry(level, bossPosition);
			BossRoomExit.ensureBoss(level, target, 180.0F, location.id());
			player.stopRiding();
			player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 180.0F, 0.0F);
			player.setDeltaMovement(Vec3.ZERO);
			player.fallDistance = 0.0F;
			player.sendSystemMessage(Component.literal("Amoxliatl and your encounter were moved into the correct cache arena.")
					.withStyle(ChatFormatting.GREEN));
		}
	}

	public static boolean travel(ServerPlayer player, String id) {
		// Plain travel: league rooms are refused and no return point is kept.
		return travel(player, id, false, false);
	}

	public static boolean travelWithOrb(ServerPlayer player, String id) {
		// Orb travel to a normal room: uses the checked orb landing and saves a return point.
		return travel(player, id, false, true);
	}
	/**
	 * The only entry that passes league rooms; package-visible for the Echo orb handling.
	 */
	static boolean travelWithEchoOrb(ServerPlayer player, String id) { return travel(player, id, true, true); }

	/**
	 * Every refusal returns false before any tag, spawn or teleport happens, so a refused call
	 * leaves the player's tags and position as they were.
	 */
	private static boolean travel(ServerPlayer player, String id, boolean echoOrbAccess, boolean orbEntry) {
		BossLocation location = locationById(id).orElse(null);
		if (location == null) {
			player.sendSystemMessage(Component.literal("Unknown real-cache boss room '" + id + "'.")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		if (location.leagueOnly() && !echoOrbAccess) {
			player.sendSystemMessage(Component.literal("That Echo boss requires its matching regional Echo orb.")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// The room's dimension may not be loaded on this server.
		ServerLevel level = player.server.getLevel(location.levelKey());
		if (level == null) {
			player.sendSystemMessage(Component.literal("The Emerald OSRS dimension is unavailable.")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// Refused when the exported map has no tile at the room's anchor.
		if (OsrsMapData.forServer(level.getServer())
				.tileAt(location.plane(), location.osrsX(), location.osrsY()).isEmpty()) {
			player.sendSystemMessage(Component.literal("The exported OSRS map has no cache tile for "
					+ location.displayName() + ".").withStyle(ChatFormatting.RED));
			return false;
		}

		// Refused while a sibling variant is mid-fight or another player is active in a different
		// room of the same arena.
		if (sharedArenaOccupiedByAnotherPlayer(level, player, location)) {
			player.sendSystemMessage(Component.literal(location.displayName()
					+ " shares an arena with an encounter already in progress.").withStyle(ChatFormatting.RED));
			return false;
		}
		BlockPos bossPosition = location.prepareBoss(level);
		// GWD bosses land at the approach tile outside their room; orb entries need a checked
		// landing near the boss and may find none; other travel uses the fixed entry tile or a
		// ring around the boss.
		boolean gwdBoss = GwdDungeonSystem.isGwdBoss(location.id());
		BlockPos target = gwdBoss ? GwdDungeonSystem.prepareBossApproach(level, location.id())
				: orbEntry ? location.prepareOrbEntry(level, bossPosition).orElse(null)
				: location.prepareEntry(level, bossPosition);
		if (target == null) {
			player.sendSystemMessage(Component.literal("There is no safe landing "
					+ (gwdBoss ? "outside " : "in ") + location.displayName()
					+ (gwdBoss ? "'s room." : "'s arena.") + " Your orb has not been used.")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// Saved before the teleport, so the return point is where the player stood when
		// travelling; a plain entry also drops any earlier return point here.
		rememberEntry(player, orbEntry);
		BossRoomExit.ensureBoss(level, target, 180.0F, location.id());
		prepareSharedArena(level, location);
		selectExclusiveBossVariant(level, location);
		ensureBoss(level, location, bossPosition);
		ensureMinions(level, location);
		// The assignment is set after the room is prepared and before the teleport;
		// isActiveBossParticipant and the return paths read it.
		player.getPersistentData().putString(ACTIVE_BOSS_TAG, location.id());

		player.stopRiding();
		player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 180.0F, 0.0F);
		// The kill-count grant follows the teleport and applies only to orb entry into a GWD room.
		if (orbEntry && gwdBoss) GwdDungeonSystem.grantBossOrbKillcount(player, location.id());
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
		// A null player argument means the sound is sent to every nearby player, the traveller
		// included.
		level.playSound(null, target, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.55F, 1.05F);
		String arrival = gwdBoss ? "Arrived outside " + location.displayName() + "'s room. "
				+ (orbEntry ? "Your boss orb granted 30 matching faction kills. Cross the big door when ready."
				: "Earn 30 matching faction kills, then cross the big door.")
				: "Entered the genuine OSRS cache location for " + location.displayName() + ".";
		// The exit hint depends on whether BossRoomExitPlacement has a fixed placement for this
		// boss.
		player.sendSystemMessage(Component.literal(arrival
				+ (BossRoomExitPlacement.forBoss(location.id()) != null
				? " Right-click the Exit marker at the room's entrance to leave."
				: " Right-click the Exit marker behind your arrival point to leave.")).withStyle(ChatFormatting.GREEN));
		return true;
	}

	/** Portal-like return; the Exit's own boss location wins over the saved assignment. */
	static boolean returnFromExit(ServerPlayer player, String bossId) {
		// location is the Exit's own room and active is the player's saved assignment; an Exit
		// whose room is in another dimension than the player does nothing.
		BossLocation location = locationById(bossId).orElse(null);
		BossLocation active = locationById(player.getPersistentData().getString(ACTIVE_BOSS_TAG)).orElse(null);
		if (location == null || !location.levelKey().equals(player.level().dimension())) {
			return false;
		}
		// Two rooms count as one encounter when they share a level and BossRoomExitPlacement maps
		// both to the same room id, so an Exit of a sibling room still honours an orb return.
		boolean matchingEncounter = active != null && location.levelKey().equals(active.levelKey())
				&& BossRoomExitPlacement.roomId(location.id()).equals(BossRoomExitPlacement.roomId(active.id()));
		// Orb returns go back to the saved origin; a league room without an orb return is refused;
		// every other case walks out through the room's outside tile.
		if (matchingEncounter && hasOrbReturn(player, active)) return restoreOrbOrigin(player);
		if (location.leagueOnly()) return false;
		// The assignment is cleared only when the Exit belongs to the player's own room or no
		// assignment exists, so leaving through another room's Exit keeps the saved one.
		return leaveThroughEntrance(player, location, matchingEncounter || active == null);
	}

	private static boolean hasOrbReturn(ServerPlayer player, BossLocation location) {
		// && binds tighter than ||: true when the orb flag is set, or when the room is league-only
		// and the flag was never written. A league player with no ORB_ENTRY_TAG therefore counts
		// as an orb visitor, while one whose flag is false does not.
		return player.getPersistentData().getBoolean(ORB_ENTRY_TAG)
				|| location.leagueOnly()
				&& !player.getPersistentData().contains(ORB_ENTRY_TAG);
	}

	private static boolean leaveThroughEntrance(ServerPlayer player, BossLocation location,
			boolean clearAssignment) {
		BossRoomExitPlacement outside = BossRoomExitPlacement.outside(location.id());
		// A boss with no outside placement has no way out here.
		if (outside == null) return false;
		boolean moved = OsrsMapTraversal.travelThroughBossExit(
				player, outside.x(), outside.y(), outside.plane());
		// Tags are removed only after a successful move, so a failed exit keeps the return point
		// and assignment.
		if (moved && clearAssignment) {
			player.getPersistentData().remove(ACTIVE_BOSS_TAG);
			player.getPersistentData().remove(RETURN_TAG);
			player.getPersistentData().remove(ORB_ENTRY_TAG);
		}
		return moved;
	}

	static void restoreExit(ServerPlayer player) {
		// Rebuilds the Exit marker for the player's assigned room in the current level: the GWD
		// approach tile when GwdDungeonSystem returns one, otherwise the normal arrival tile next
		// to the prepared boss.
		BossLocation location = locationById(player.getPersistentData().getString(ACTIVE_BOSS_TAG)).orElse(null);
		if (location == null || !location.levelKey().equals(player.level().dimension())) return;
		ServerLevel level = player.serverLevel();
		BlockPos approach = GwdDungeonSystem.prepareBossApproach(level, location.id());
		BlockPos arrival = approach != null ? approach : location.prepareEntry(level, location.prepareBoss(level));
		BossRoomExit.ensureBoss(level, arrival, 180.0F, location.id());
	}

	public static boolean returnToOrigin(ServerPlayer player) {
		// Uses the saved assignment as the Exit's room, so it behaves exactly like using that
		// room's own Exit; false outside the assigned room's dimension.
		BossLocation active = locationById(player.getPersistentData().getString(ACTIVE_BOSS_TAG)).orElse(null);
		if (active == null || !active.levelKey().equals(player.level().dimension())) return false;
		return returnFromExit(player, active.id());
	}

	private static boolean restoreOrbOrigin(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// Without a saved compound nothing is cleared and the player stays where they are.
		if (!data.contains(RETURN_TAG, Tag.TAG_COMPOUND)) {
			player.sendSystemMessage(Component.literal("No Emerald boss-room return point is saved.")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		CompoundTag saved = data.getCompound(RETURN_TAG);
		// tryParse gives null for a malformed id; that and a dimension the server does not have
		// both fall back to the overworld.
		ResourceLocation dimension = ResourceLocation.tryParse(saved.getString(DIMENSION_TAG));
		ServerLevel targetLevel = dimension == null ? null : player.server.getLevel(
				ResourceKey.create(Registries.DIMENSION, dimension));
		if (targetLevel == null) targetLevel = player.server.overworld();
		double x = saved.getDouble(X_TAG), y = saved.getDouble(Y_TAG), z = saved.getDouble(Z_TAG);
		// Non-finite coordinates fall back to the target level's shared spawn, centred on the
		// block.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			BlockPos spawn = targetLevel.getSharedSpawnPos();
			x = spawn.getX() + 0.5D;
			y = spawn.getY();
			z = spawn.getZ() + 0.5D;
		}
		float yaw = saved.getFloat(YAW_TAG), pitch = saved.getFloat(PITCH_TAG);
		// Tags are cleared before the teleport, so the player is no longer an active participant
		// once they land.
		data.remove(ACTIVE_BOSS_TAG);
		data.remove(RETURN_TAG);
		data.remove(ORB_ENTRY_TAG);
		player.stopRiding();
		player.teleportTo(targetLevel, x, y, z, yaw, pitch);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
		return true;
	}

	public static boolean isActiveBossParticipant(ServerPlayer player) {
		// True only when the player stands in the assigned room's dimension, or in the main cache
		// level for a league room, and within that room's 72-block square.
		BossLocation location = locationById(player.getPersistentData().getString(ACTIVE_BOSS_TAG)).orElse(null);
		if (location == null) return false;
		boolean currentRoomWorld = player.level().dimension().equals(location.levelKey());
		// League assignments also count in the main cache level, which is where
		// migrateLegacyLeagueParticipants finds such players.
		boolean legacySharedEchoRoom = location.leagueOnly()
				&& player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL);
		if (!currentRoomWorld && !legacySharedEchoRoom) return false;
		return isInsideCacheRoom(player, location);
	}

	/** Whether the player holds a saved boss encounter assignment. */
	public static boolean hasBossAssignment(ServerPlayer player) {
		// Null-safe; only checks that the tag names a known room, not where the player is.
		return player != null
				&& locationById(player.getPersistentData().getString(ACTIVE_BOSS_TAG)).isPresent();
	}

	public static boolean isInsideBossDistrict(ServerLevel level, BlockPos position) {
		// A null level gives false.
		return level != null && isInsideBossDistrict(level.dimension(), position);
	}

	public static boolean isInsideBossDistrict(
			ResourceKey<Level> dimension,
			BlockPos position) {
		// True when the block centre lies in the square of any room in that dimension; rooms in
		// other dimensions with the same tiles do not count.
		if (dimension == null || position == null) return false;
		for (BossLocation location : LOCATIONS) {
			if (location.levelKey().equals(dimension)
					&& isInsideCacheRoom(position.getX() + 0.5D, position.getZ() + 0.5D, location)) return true;
		}
		return false;
	}

	private static boolean isInsideCacheRoom(ServerPlayer player, BossLocation location) {
		return isInsideCacheRoom(player.getX(), player.getZ(), location);
	}

	private static boolean isInsideCacheRoom(double x, double z, BossLocation location) {
		// A square, not a circle, with inclusive bounds 72 blocks from the anchor centre: a centre
		// at block X 1000 admits X 928 through 1072. Height is ignored.
		int centerX = OsrsMapData.minecraftCenterX(location.osrsX());
		int centerZ = OsrsMapData.minecraftCenterZ(location.osrsY());
		int radius = 72;
		return x >= centerX - radius && x <= centerX + radius
				&& z >= centerZ - radius && z <= centerZ + radius;
	}

	private static boolean hasActiveParticipant(ServerLevel level, BossLocation location) {
		// Active means assigned to this room and standing inside it.
		return level.players().stream().anyMatch(player -> location.id().equals(
				player.getPersistentData().getString(ACTIVE_BOSS_TAG))
				&& isActiveBossParticipant(player));
	}

	private static boolean sharedArenaOccupiedByAnotherPlayer(ServerLevel level, ServerPlayer traveler, BossLocation destination) {
		// For variant rooms, a living sibling of another type blocks travel while it fights: it
		// has a living target other than the traveller, or it hurt or was hurt by a mob within 200
		// ticks. Hit at tick 1000 and checked at tick 1150, 150 < 200, so the arena counts as
		// busy.
		if (destination.variantGroup() != null) {
			EntityType<OsrsNpcEntity> selectedType = destination.bossType().get();
			for (OsrsNpcEntity boss : findExclusiveBosses(level, destination)) {
				if (boss.getType() == selectedType || !boss.isAlive()) continue;
				if ((boss.getTarget() != null && boss.getTarget() != traveler && boss.getTarget().isAlive())
						|| (boss.getLastHurtByMob() != null
							&& boss.tickCount - boss.getLastHurtByMobTimestamp() < 200)
						|| (boss.getLastHurtMob() != null
							&& boss.tickCount - boss.getLastHurtMobTimestamp() < 200)) return true;
			}
		}

		// Then any other active player in a different room of the same arena blocks travel;
		// players assigned to the same room id may share one fight.
		for (ServerPlayer other : level.players()) {
			if (other == traveler || !isActiveBossParticipant(other)) continue;

			BossLocation active = locationById(other.getPersistentData().getString(ACTIVE_BOSS_TAG)).orElse(null);
			if (active != null && !active.id().equals(destination.id()) && sharesCacheArena(active, destination)) return true;
		}
		return false;
	}

	/** Raid arenas need no preparation here. */
	static boolean prepareRaidArena(ServerPlayer player, RaidDestination destination) {
		return true;
	}

	private static void prepareSharedArena(ServerLevel level, BossLocation destination) {
		int centerX = OsrsMapData.minecraftCenterX(destination.osrsX());
		int centerZ = OsrsMapData.minecraftCenterZ(destination.osrsY());

		// An existing current boss means the encounter is left as it is.
		if (findCurrentBossNear(level, destination, null, centerX, centerZ) != null) return;

		// Otherwise every NPC in the level tagged for any room of the same arena is discarded,
		// members included, leaving ensureBoss and ensureMinions to spawn the encounter afresh.
		List<OsrsNpcEntity> replaced = new ArrayList<>();
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof OsrsNpcEntity npc && !npc.isRemoved()) {
				BossLocation placed = locationById(npc.getPersistentData().getString(
						"anotherscapeEmeraldBossLocation")).orElse(null);
				if (placed == null || !sharesCacheArena(destination, placed)) continue;
				replaced.add(npc);
			}
		}
		replaced.forEach(Entity::discard);
	}

	private static void cleanupInactiveLeagueEncounters(ServerLevel level) {
		// A league room with no active participant is idle, and every NPC tagged for it in the
		// echo level is removed, so echo rooms hold entities only while someone is fighting there.
		Set<String> inactiveIds = LOCATIONS.stream()
				.filter(BossLocation::leagueOnly)
				.filter(location -> !hasActiveParticipant(level, location))
				.map(BossLocation::id)
				.collect(Collectors.toSet());
		if (inactiveIds.isEmpty()) return;
		List<OsrsNpcEntity> stale = new ArrayList<>();
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof OsrsNpcEntity npc && inactiveIds.contains(
					npc.getPersistentData().getString(BOSS_LOCATION_TAG))) stale.add(npc);
		}
		stale.forEach(Entity::discard);
	}

	private static void ensureBoss(ServerLevel level, BossLocation location, BlockPos origin) {
		// The search box spans 72 blocks around the spawn tile over the full build height; the
		// first boss of the same family found there is reused instead of spawning another.
		int radius = 72;
		var type = location.bossType().get();
		AABB search = new AABB(origin.getX() - radius, level.getMinBuildHeight(), origin.getZ() - radius,
				origin.getX() + radius, level.getMaxBuildHeight(), origin.getZ() + radius);
		OsrsNpcEntity existing = level.getEntitiesOfClass(OsrsNpcEntity.class, search,
				npc -> !npc.isRemoved() && isBossFamily(type, npc.getType())).stream().findFirst().orElse(null);
		if (existing != null) {
			// A found boss that is not current is moved and retagged; a current one only has its
			// respawn settings refreshed, so it keeps its place during a fight.
			if (!isCurrentPlacement(existing, location)) {
				existing.moveTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, location.yaw(), 0.0F);
				configureBoss(existing, location, origin);
			} else configureEncounterRespawn(existing, location.id());
			return;
		}

		// The spawn is skipped when the type cannot create an entity.
		OsrsNpcEntity boss = (OsrsNpcEntity) type.create(level);
		if (boss == null) return;
		boss.moveTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, location.yaw(), 0.0F);
		// The entity is initialised and tagged before addFreshEntity, so it enters the level
		// already tagged.
		boss.finalizeSpawn(level, level.getCurrentDifficultyAt(origin), MobSpawnType.STRUCTURE, null);
		configureBoss(boss, location, origin);
		level.addFreshEntity(boss);
	}

	private static void ensureMinions(ServerLevel level, BossLocation location) {
		// Rooms without members return at once.
		if (location.minions().isEmpty()) return;
		int centerX = OsrsMapData.minecraftCenterX(location.osrsX());
		int centerZ = OsrsMapData.minecraftCenterZ(location.osrsY());
		int radius = 72;
		AABB search = new AABB(centerX - radius, level.getMinBuildHeight(), centerZ - radius,
				centerX + radius, level.getMaxBuildHeight(), centerZ + radius);
		for (GwdMinion minion : location.minions()) {
			var type = minion.entityType().get();
			// Copies are matched by exact type within 72 blocks of the room anchor.
			List<OsrsNpcEntity> matches = level.getEntitiesOfClass(OsrsNpcEntity.class, search,
					npc -> !npc.isRemoved() && npc.getType() == type);
			// Preference: a copy already tagged for this slot at the current version, then any
			// copy of the type, then a new spawn.
			OsrsNpcEntity keeper = matches.stream()
					.filter(npc -> isCurrentMinionPlacement(npc, location, minion)).findFirst()
					.orElse(matches.stream().findFirst().orElse(null));
			// Prepared on every call, though the tile is used only when spawning or moving a
			// member.
			BlockPos origin = location.prepareMinion(level, minion);
			if (keeper == null) {
				keeper = (OsrsNpcEntity) type.create(level);
				if (keeper == null) continue;
				keeper.moveTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 180.0F, 0.0F);
				keeper.finalizeSpawn(level, level.getCurrentDifficultyAt(origin), MobSpawnType.STRUCTURE, null);
				configureMinion(keeper, location, minion, origin);
				level.addFreshEntity(keeper);
			} else if (!isCurrentMinionPlacement(keeper, location, minion)) {
				keeper.moveTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 180.0F, 0.0F);
				configureMinion(keeper, location, minion, origin);
			} else configureEncounterRespawn(keeper, location.id());
			// Every other copy of this member type in the box is discarded, so each slot ends with
			// at most one entity.
			for (OsrsNpcEntity duplicate : matches) {
				if (duplicate != keeper) duplicate.discard();
			}
		}
	}

	private static void selectExclusiveBossVariant(ServerLevel level, BossLocation location) {
		// Rooms outside a variant group are untouched.
		if (location.variantGroup() == null) return;
		var selectedType = location.bossType().get();
		List<OsrsNpcEntity> candidates = findExclusiveBosses(level, location);
		// Keeps one boss of the type being travelled to, preferring a current placement, and
		// discards every other boss of the group in the box. Travelling to demonic_brutus_arena
		// while plain Brutus stands there removes Brutus; with no matching boss all are discarded
		// and the following ensureBoss spawns the chosen variant.
		OsrsNpcEntity keeper = candidates.stream()
				.filter(candidate -> candidate.getType() == selectedType && isCurrentPlacement(candidate, location))
				.findFirst()
				.orElseGet(() -> candidates.stream()
						.filter(candidate -> candidate.getType() == selectedType)
						.findFirst().orElse(null));
		for (OsrsNpcEntity candidate : candidates) if (candidate != keeper) candidate.discard();
	}

	private static void maintainExclusiveBossArenas(ServerLevel level) {
		// Each group is handled once per pass, using its first table entry as the anchor; the
		// Brutus rooms share one tile.
		Set<String> handledGroups = new HashSet<>();
		for (BossLocation representative : LOCATIONS) {
			String group = representative.variantGroup();
			if (group == null || !handledGroups.add(group)) continue;
			int x = OsrsMapData.minecraftCenterX(representative.osrsX());
			int z = OsrsMapData.minecraftCenterZ(representative.osrsY());
			if (!level.hasChunkAt(new BlockPos(x, level.getMinBuildHeight(), z))) continue;
			List<OsrsNpcEntity> candidates = findExclusiveBosses(level, representative);
			// Keeps the first boss whose own tag names a room in this group, whose type fits that
			// room's family and whose version is current; when none qualifies nothing is removed
			// this pass.
			OsrsNpcEntity selected = candidates.stream()
					.filter(candidate -> isCurrentExclusiveVariant(candidate, group))
					.findFirst().orElse(null);
			if (selected == null) continue;
			// Variants in one group are mutually exclusive; keep only the selected one.
			for (OsrsNpcEntity candidate : candidates) if (candidate != selected) candidate.discard();
			// The same 600-tick delay that configureEncounterRespawn sets.
			selected.setRespawnDelayTicks(600);
		}
	}

	private static boolean isCurrentExclusiveVariant(OsrsNpcEntity boss, String group) {
		String id = boss.getPersistentData().getString(BOSS_LOCATION_TAG);
		BossLocation location = locationById(id).orElse(null);
		return location != null && group.equals(location.variantGroup())
				&& isBossFamily(location.bossType().get(), boss.getType())
				&& isCurrentPlacement(boss, location);
	}

	private static List<OsrsNpcEntity> findExclusiveBosses(ServerLevel level, BossLocation location) {
		// Siblings come from LOCATIONS; the box is centred on the given room's tile, and a boss of
		// any sibling's family matches.
		List<BossLocation> variants = LOCATIONS.stream()
				.filter(candidate -> location.variantGroup().equals(candidate.variantGroup()))
				.toList();
		int centerX = OsrsMapData.minecraftCenterX(location.osrsX());
		int centerZ = OsrsMapData.minecraftCenterZ(location.osrsY());
		int radius = 72;
		AABB search = new AABB(centerX - radius, level.getMinBuildHeight(), centerZ - radius,
				centerX + radius, level.getMaxBuildHeight(), centerZ + radius);
		return level.getEntitiesOfClass(OsrsNpcEntity.class, search, npc -> !npc.isRemoved()
				&& variants.stream().anyMatch(variant -> isBossFamily(variant.bossType().get(), npc.getType())));
	}

	private static OsrsNpcEntity findBossNear(ServerLevel level, BossLocation location, int centerX, int centerZ) {
		// First family match near the point, whatever its tags say.
		return findBossesNear(level, location, centerX, centerZ).stream().findFirst().orElse(null);
	}

	private static List<OsrsNpcEntity> findBossesNear(ServerLevel level, BossLocation location, int centerX, int centerZ) {
		int radius = 72;
		var type = location.bossType().get();
		AABB search = new AABB(centerX - radius, level.getMinBuildHeight(), centerZ - radius,
				centerX + radius, level.getMaxBuildHeight(), centerZ + radius);
		// Family matching also finds the boss's later-phase forms.
		return level.getEntitiesOfClass(OsrsNpcEntity.class, search,
				npc -> !npc.isRemoved() && isBossFamily(type, npc.getType()));
	}

	private static OsrsNpcEntity findCurrentBossNear(ServerLevel level, BossLocation location,
			OsrsNpcEntity excluded, int centerX, int centerZ) {
		// excluded lets migration skip the stale boss it is inspecting.
		return findBossesNear(level, location, centerX, centerZ).stream()
				.filter(boss -> boss != excluded && isCurrentPlacement(boss, location))
				.findFirst().orElse(null);
	}

	private static void removeDuplicateBosses(ServerLevel level, BossLocation location,
			OsrsNpcEntity keeper, int centerX, int centerZ) {
		// Only copies tagged as current for this room are removed; older copies are left to the
		// placement migration.
		for (OsrsNpcEntity boss : findBossesNear(level, location, centerX, centerZ)) {
			if (boss != keeper && isCurrentPlacement(boss, location)) boss.discard();
		}
	}

	private static boolean isBossFamily(EntityType<OsrsNpcEntity> primary,
			EntityType<?> candidate) {
		// Types are compared by identity. Only three primaries have extra forms: the Kalphite
		// Queen and its echo each add a stage 2, and the Alchemical Hydra adds phases 2 to 4;
		// every other type matches only itself.
		if (candidate == primary) return true;
		if (primary == OsrsGeneratedContent.KALPHITE_QUEEN.get()) {
			return candidate == OsrsGeneratedContent.KALPHITE_QUEEN_STAGE_2.get();
		}
		if (primary == OsrsGeneratedContent.ECHO_KALPHITE_QUEEN.get()) {
			return candidate == OsrsGeneratedContent.ECHO_KALPHITE_QUEEN_STAGE_2.get();
		}
		if (primary == OsrsGeneratedContent.ALCHEMICAL_HYDRA.get()) {
			return candidate == OsrsGeneratedContent.ALCHEMICAL_HYDRA_PHASE_2.get()
					|| candidate == OsrsGeneratedContent.ALCHEMICAL_HYDRA_PHASE_3.get()
					|| candidate == OsrsGeneratedContent.ALCHEMICAL_HYDRA_PHASE_4.get();
		}
		return false;
	}

	private static boolean isCurrentPlacement(OsrsNpcEntity boss, BossLocation location) {
		// Current means flagged primary, tagged for this room and written at the current version;
		// the right entity type alone is not enough.
		if (boss == null) return false;
		CompoundTag tag = boss.getPersistentData();
		return tag.getBoolean("anotherscapeArenaPrimaryBoss")
				&& location.id().equals(tag.getString(BOSS_LOCATION_TAG))
				&& tag.getInt(BOSS_PLACEMENT_VERSION_TAG) == BOSS_PLACEMENT_VERSION;
	}

	private static boolean isCurrentMinionPlacement(OsrsNpcEntity npc, BossLocation location, GwdMinion minion) {
		CompoundTag tag = npc.getPersistentData();
		// A member is current when it is not flagged primary and is tagged for this room, this
		// slot and the current version.
		return !tag.getBoolean("anotherscapeArenaPrimaryBoss")
				&& location.id().equals(tag.getString(BOSS_LOCATION_TAG))
				&& minion.id().equals(tag.getString(GWD_MEMBER_TAG))
				&& tag.getInt(BOSS_PLACEMENT_VERSION_TAG) == BOSS_PLACEMENT_VERSION;
	}

	private static void configureBoss(OsrsNpcEntity boss, BossLocation location, BlockPos origin) {
		// Persistence keeps the boss from despawning; the respawn tags record the entity's own
		// registry id, the prepared tile and the room's yaw.
		boss.setPersistenceRequired();
		CompoundTag tag = boss.getPersistentData();
		tag.putBoolean("anotherscapeArenaPrimaryBoss", true);
		tag.putString(BOSS_LOCATION_TAG, location.id());
		tag.putInt(BOSS_PLACEMENT_VERSION_TAG, BOSS_PLACEMENT_VERSION);
		tag.putBoolean("anotherscapeSlayerRespawn", true);
		tag.putString("anotherscapeSlayerRespawnType",
				BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).toString());
		tag.putInt("anotherscapeSlayerRespawnX", origin.getX());
		tag.putInt("anotherscapeSlayerRespawnY", origin.getY());
		tag.putInt("anotherscapeSlayerRespawnZ", origin.getZ());
		tag.putFloat("anotherscapeSlayerRespawnYaw", location.yaw());
		// League rooms get echo configuration and others have it cleared, so a boss reused in a
		// normal room carries no echo state.
		if (location.leagueOnly()) LeagueEchoBosses.configure(boss, location.id());
		else LeagueEchoBosses.clear(boss);
		GwdDungeonSystem.tagEncounterMember(boss, location.id());
		configureEncounterRespawn(boss, location.id());
		// Stationary rooms anchor the boss facing the room's yaw at the centre of its tile.
		if (location.stationary()) {
			RaidDimension.anchorCacheBossFacing(boss, origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, location.yaw());
		}
	}

	private static void configureMinion(OsrsNpcEntity npc, BossLocation location, GwdMinion minion, BlockPos origin) {
		npc.setPersistenceRequired();
		CompoundTag tag = npc.getPersistentData();
		// Removing the primary flag keeps a member from ever passing isCurrentPlacement.
		tag.remove("anotherscapeArenaPrimaryBoss");
		tag.putString(BOSS_LOCATION_TAG, location.id());
		tag.putString(GWD_MEMBER_TAG, minion.id());
		tag.putInt(BOSS_PLACEMENT_VERSION_TAG, BOSS_PLACEMENT_VERSION);
		tag.putBoolean("anotherscapeSlayerRespawn", true);
		tag.putString("anotherscapeSlayerRespawnType",
				BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).toString());
		tag.putInt("anotherscapeSlayerRespawnX", origin.getX());
		tag.putInt("anotherscapeSlayerRespawnY", origin.getY());
		tag.putInt("anotherscapeSlayerRespawnZ", origin.getZ());
		// Members always face yaw 180, whatever the room's yaw.
		tag.putFloat("anotherscapeSlayerRespawnYaw", 180.0F);
		if (location.leagueOnly()) LeagueEchoBosses.configure(npc, location.id());
		else LeagueEchoBosses.clear(npc);
		GwdDungeonSystem.tagEncounterMember(npc, location.id());
		configureEncounterRespawn(npc, location.id());
	}

	/** Applies the encounter cooldown and, when applicable, its split group. */
	static void configureEncounterRespawn(OsrsNpcEntity npc, String bossLocationId) {
		// Unknown ids leave the NPC untouched. The delay is 10 * 60 = 600 ticks, thirty seconds at
		// 20 ticks per second.
		BossLocation location = locationById(bossLocationId).orElse(null);
		if (location == null) return;
		npc.setRespawnDelayTicks(10 * 60);
		// GWD rooms lose their group tags; other rooms with members share a group keyed by room id
		// sized 1 + members, e.g. 3 for echo_dagannoth_kings and 2 for echo_grotesque_guardians;
		// rooms without members keep whatever group tags they had.
		if (GwdDungeonSystem.isGwdBoss(location.id())) {
			// GWD encounters respawn without a shared respawn group.
			npc.getPersistentData().remove("anotherscapeRespawnGroup");
			npc.getPersistentData().remove("anotherscapeRespawnGroupSize");
		} else if (!location.minions().isEmpty()) {
			npc.setRespawnGroup(location.id(), location.encounterSize());
		}
	}

	static void rememberEntry(ServerPlayer player, boolean orbEntry) {
		// Read before the flag is overwritten: a continuing visit means the player already had an
		// orb entry and still stands inside the assigned room.
		boolean continuingOrbVisit = orbEntry
				&& player.getPersistentData().getBoolean(ORB_ENTRY_TAG)
				&& isActiveBossParticipant(player);
		// Written for both entry kinds, so after any travel the tag exists; hasOrbReturn's
		// missing-tag case therefore covers only players who never went through this method.
		player.getPersistentData().putBoolean(ORB_ENTRY_TAG, orbEntry);
		if (!orbEntry) {
			player.getPersistentData().remove(RETURN_TAG);
			return;
		}
		// Keep the original return point while an orb visit continues.
		if (continuingOrbVisit) return;
		// Captures the current dimension, position and rotation before the teleport.
		CompoundTag saved = new CompoundTag();
		saved.putString(DIMENSION_TAG, player.level().dimension().location().toString());
		saved.putDouble(X_TAG, player.getX());
		saved.putDouble(Y_TAG, player.getY());
		saved.putDouble(Z_TAG, player.getZ());
		saved.putFloat(YAW_TAG, player.getYRot());
		saved.putFloat(PITCH_TAG, player.getXRot());
		player.getPersistentData().put(RETURN_TAG, saved);
	}

	private static Optional<BossLocation> locationById(String id) {
		// Case-insensitive, first match in table order; a null id matches nothing.
		return LOCATIONS.stream().filter(location -> location.id().equalsIgnoreCase(id)).findFirst();
	}

	private static BossLocation at(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane) {
			// Default room: yaw 180, mobile boss, no room-centre radius, no fixed entry, no group,
			// no members, not league.
			return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, 180.0F,
					false, 0, null, null, List.of(), false);
	}

	private static BossLocation centeredAt(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane,
			int roomRadiusTiles) {
		// A radius above zero makes prepareBoss use the room-centre search, and a radius above 12
		// widens prepareOrbEntry's tolerance.
		return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, 180.0F,
				false, roomRadiusTiles, null, null, List.of(), false);
	}

	private static BossLocation variantAt(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane, String variantGroup) {
		// A default room placed in a variant group.
		return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, 180.0F,
				false, 0, null, variantGroup, List.of(), false);
	}

	private static BossLocation gwdAt(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane,
			GwdMinion... minions) {
		// GWD room: boss plus bodyguards passed as varargs; the static block demands exactly
		// three.
		return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, 180.0F,
				false, 0, null, null, List.of(minions), false);
	}

	private static GwdMinion minion(String id, Supplier<EntityType<OsrsNpcEntity>> entityType,
			int osrsX, int osrsY) {
		// Member tile; its plane is taken from the room.
		return new GwdMinion(id, entityType, osrsX, osrsY);
	}

	private static BossLocation stationaryAt(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane, float yaw) {
			// Stationary boss with its own yaw and no fixed entry.
			return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, yaw,
					true, 0, null, null, List.of(), false);
	}

	private static BossLocation atWithEntry(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane,
			float yaw, int entryOsrsX, int entryOsrsY) {
		// Mobile boss with its own yaw and a fixed arrival tile.
		return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, yaw,
				false, 0, new EntryCoordinate(entryOsrsX, entryOsrsY), null, List.of(), false);
	}

	private static BossLocation stationaryAtWithEntry(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane,
			float yaw, int entryOsrsX, int entryOsrsY) {
		// Stationary boss with its own yaw and a fixed arrival tile.
		return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, yaw,
				true, 0, new EntryCoordinate(entryOsrsX, entryOsrsY), null, List.of(), false);
	}
	private static BossLocation leagueAt(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane) {
		// League room with the default layout, placed in the echo level.
		return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, 180.0F,
				false, 0, null, null, List.of(), true);
	}
	private static BossLocation leagueGroupAt(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane,
			List<GwdMinion> members) {
		// League room with an explicit member list; members here need not number three.
		return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, 180.0F,
				false, 0, null, null, List.copyOf(members), true);
	}
	private static BossLocation leagueStationaryAtWithEntry(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane,
			float yaw, int entryOsrsX, int entryOsrsY) {
		// League room with a stationary boss and a fixed arrival tile.
		return new BossLocation(id, displayName, bossType, osrsX, osrsY, plane, yaw,
				true, 0, new EntryCoordinate(entryOsrsX, entryOsrsY), null, List.of(), true);
	}

	private static boolean sharesCacheArena(BossLocation first, BossLocation second) {
		// One arena means the same level and either the same id or the same non-null variant
		// group; a shared tile alone does not count.
		if (!first.levelKey().equals(second.levelKey())) return false;
		if (first.id().equals(second.id())) return true;
		if (first.variantGroup() != null && first.variantGroup().equals(second.variantGroup())) return true;
		return false;
	}

	/**
	 * Immutable description of one room; the suppliers defer entity-type lookup until a method
	 * needs it.
	 */
	private record BossLocation(String id, String displayName,
			Supplier<EntityType<OsrsNpcEntity>> bossType, int osrsX, int osrsY, int plane,
			float yaw, boolean stationary, int roomCenterRadiusTiles,
			EntryCoordinate entry, String variantGroup, List<GwdMinion> minions, boolean leagueOnly) {
		BossLocation {
			// List.copyOf gives an unmodifiable copy and rejects null elements.
			minions = List.copyOf(minions);
		}

		ResourceKey<Level> levelKey() {
			// League rooms live in the echo level, every other room in the main cache level.
			return leagueOnly ? OsrsMapDimension.ECHO_BOSS_LEVEL
					: OsrsMapDimension.OSRS_LEVEL;
		}

		int encounterSize() {
			return 1 + minions.size();
		}

		BlockPos prepareBoss(ServerLevel level) {
			// Zulrah uses its encounter's own spawn point.
			if (id.equals("zulrah_shrine")) return ZulrahEncounter.prepareSpawn(level);
			if (roomCenterRadiusTiles > 0) {
				return OsrsMapTraversal.prepareRoomCenter(
						level, osrsX, osrsY, plane, roomCenterRadiusTiles);
			}
			return OsrsMapTraversal.prepareNpcSpawn(level, osrsX, osrsY, plane);
		}

		BlockPos prepareEntry(ServerLevel level, BlockPos bossPosition) {
			// A fixed entry tile wins; otherwise a ring around the boss of radius max(4,
			// ceil(width / 2) + 2): width 1 gives 3, raised to 4, and width 5 gives 3 + 2 = 5.
			if (this.entry != null) {
				return OsrsMapTraversal.prepareCoordinate(level, this.entry.osrsX(),
						this.entry.osrsY(), plane);
			}
			return OsrsMapTraversal.prepareNearbyPosition(level, bossPosition, plane,
					Math.max(4, (int) Math.ceil(bossType.get().getDimensions().width() * 0.5F) + 2));
		}

		Optional<BlockPos> prepareOrbEntry(ServerLevel level, BlockPos bossPosition) {
			int bossX = OsrsMapData.minecraftCenterX(osrsX);
			int bossZ = OsrsMapData.minecraftCenterZ(osrsY);
			// With no room radius this is 12 * 3 = 36 blocks; a boss tile farther than that from
			// the anchor centre in X or Z yields no landing.
			int radius = Math.max(12, roomCenterRadiusTiles) * 3;
			if (Math.abs(bossPosition.getX() - bossX) > radius
					|| Math.abs(bossPosition.getZ() - bossZ) > radius) return Optional.empty();
			// A fixed entry must resolve within 3 blocks of its tile centre in X and Z; the try
			// variants return empty instead of falling back, which lets travel refuse the orb
			// trip.
			if (this.entry != null) {
				return OsrsMapTraversal.tryPrepareCoordinate(level, this.entry.osrsX(),
						this.entry.osrsY(), plane)
						.filter(feet -> Math.abs(feet.getX() - OsrsMapData.minecraftCenterX(
								this.entry.osrsX())) <= 3
								&& Math.abs(feet.getZ() - OsrsMapData.minecraftCenterZ(
										this.entry.osrsY())) <= 3);
			}
			return OsrsMapTraversal.tryPrepareNearbyPosition(level, bossPosition, plane,
					Math.max(4, (int) Math.ceil(bossType.get().getDimensions().width() * 0.5F) + 2));
		}

		BlockPos prepareMinion(ServerLevel level, GwdMinion minion) {
			// Members spawn on the room's plane.
			return OsrsMapTraversal.prepareNpcSpawn(level, minion.osrsX(), minion.osrsY(), plane);
		}

		CacheLocation asPublicLocation() {
			// Public view without the entity supplier or spawn details.
			return new CacheLocation(id, displayName, osrsX, osrsY, plane);
		}
	}

	/**
	 * Arrival tile, on the room's plane.
	 */
	private record EntryCoordinate(int osrsX, int osrsY) {}
	private record GwdMinion(String id,
			Supplier<EntityType<OsrsNpcEntity>> entityType, int osrsX, int osrsY) {}

	/**
	 * Read-only room summary handed to callers outside this class.
	 */
	public record CacheLocation(String id, String displayName, int osrsX, int osrsY, int plane) {}
}
