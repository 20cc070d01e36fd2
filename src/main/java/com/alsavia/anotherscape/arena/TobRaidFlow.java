package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.DawnbringerItem;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Owns Theatre of Blood order, red gates, barriers, and boss progression.
 */
public final class TobRaidFlow {
	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private TobRaidFlow() {
	}

	/**
	 * Matched against an NPC's "anotherscapeRaidId" tag to decide whether that NPC belongs to this
	 * raid.
	 */
	private static final String RAID_ID = "theatre_of_blood";
	/**
	 * Stage index from 0 (Maiden) to 5 (Verzik); values outside that range are normalised back to
	 * 0 on join and resume.
	 */
	private static final String CURRENT_STAGE_TAG = "anotherscapeTobCurrentStage";
	/**
	 * Holds the stage whose exit passage this player may use, or -1 when no passage is open.
	 */
	private static final String OPEN_PASSAGE_TAG = "anotherscapeTobOpenPassage";
	/**
	 * Game time before which passage and doorway triggers are ignored; setCooldown writes it.
	 */
	private static final String TRIGGER_COOLDOWN_TAG = "anotherscapeTobPassageCooldown";
	private static final String SUPPLY_POINTS_TAG = "anotherscapeTobSupplyPoints";
	/**
	 * Running damage total, kept apart from spendable supply points so that spending points does
	 * not lower the "Most damage" figure.
	 */
	private static final String DAMAGE_CONTRIBUTION_TAG = "anotherscapeTobDamageContribution";
	/**
	 * Bitmask with bit (1 << stage) set once that stage's boss is defeated or skipped.
	 */
	private static final String COMPLETED_STAGES_TAG = "anotherscapeTobCompletedStages";
	/**
	 * Bitmask with bit (1 << stage) set when the player passes the stage's entrance; it is cleared
	 * again whenever the player is placed at that stage's staging tile.
	 */
	private static final String STARTED_STAGES_TAG = "anotherscapeTobStartedStages";
	private static final String DAWNBRINGER_SPEC_USED_TAG = "anotherscapeTobDawnbringerSpecUsed";
	private static final String DAWNBRINGER_REQUIRED_TAG = "anotherscapeTobDawnbringerRequired";
	/**
	 * Presence of the key marks the player as a spectator; its value is the stage they are waiting
	 * on.
	 */
	private static final String SPECTATING_STAGE_TAG = "anotherscapeTobSpectatingStage";

	/**
	 * Each stage index is also the list index into ROOM_ENTRANCES, STAGING_AREAS, DOORWAY_ARRIVALS
	 * and PASSAGES, and the bit position in the stage bitmasks.
	 */
	static final int MAIDEN_STAGE = 0;
	static final int BLOAT_STAGE = 1;
	static final int NYLOCAS_STAGE = 2;
	static final int SOTETSEG_STAGE = 3;
	static final int XARPUS_STAGE = 4;
	static final int VERZIK_STAGE = 5;

	/**
	 * Maiden's staging tile, which sits outside her entrance rectangle (x 3183..3184).
	 */
	static final int ENTRY_X = 3192;
	static final int ENTRY_Y = 4447;
	static final int ENTRY_PLANE = 1;
	static final float ENTRY_YAW = 90.0F;

	/**
	 * No passage leads on from this stage, so PASSAGES has one entry fewer than there are stages.
	 */
	private static final int FINAL_STAGE = VERZIK_STAGE;

	static final int BLOAT_STAGING_X = 3285;
	static final int BLOAT_STAGING_Y = 4447;
	static final int BLOAT_STAGING_PLANE = 1;
	static final int BLOAT_GATE_X = 3287;
	static final int BLOAT_ENTRY_MIN_X = 3289;
	static final int BLOAT_ENTRY_MAX_X = 3292;
	/**
	 * A player at or past this x counts as inside Bloat's room whatever their height; see
	 * isValidBloatEntry.
	 */
	static final int BLOAT_DEEP_ENTRY_X = 3290;
	static final int BLOAT_ENTRY_MIN_Y = 4445;
	static final int BLOAT_ENTRY_MAX_Y = 4450;
	static final int BLOAT_OCCLUDING_PANEL_OBJECT_ID = 32955;
	static final int SOTETSEG_STAGING_X = 3279;
	static final int SOTETSEG_STAGING_Y = 4304;
	static final int SOTETSEG_STAGING_PLANE = 1;
	static final int XARPUS_STAGING_X = 3169;
	static final int XARPUS_STAGING_Y = 4381;
	static final int XARPUS_STAGING_PLANE = 1;
	static final float XARPUS_STAGING_YAW = 180.0F;
	static final int XARPUS_SOUTH_BARRIER_Y = 4379;
	static final int XARPUS_NORTH_BARRIER_Y = 4395;
	/**
	 * The Xarpus entry rows 4380..4382 contain the staging tile at y 4381. A player placed there
	 * is already inside the entrance, so the next tick starts the room.
	 */
	static final int XARPUS_ENTRY_MIN_Y = 4380;
	static final int XARPUS_ENTRY_MAX_Y = 4382;
	static final int NYLOCAS_STAGING_X = 3295;
	static final int NYLOCAS_STAGING_Y = 4262;
	static final int NYLOCAS_STAGING_PLANE = 1;
	static final float NYLOCAS_STAGING_YAW = 0.0F;
	static final int VERZIK_STAGING_X = 3168;
	static final int VERZIK_STAGING_Y = 4300;
	static final int VERZIK_STAGING_PLANE = 0;
	static final float VERZIK_STAGING_YAW = 180.0F;
	/**
	 * The Verzik entry is a single row, the one just south of the gate row at 4302.
	 */
	static final int VERZIK_ENTRY_MIN_Y = 4303;
	static final int VERZIK_ENTRY_MAX_Y = 4303;
	static final int VERZIK_ENTRANCE_GATE_OBJECT_ID = 33028;
	static final int VERZIK_ENTRANCE_GATE_MIN_X = 3167;
	static final int VERZIK_ENTRANCE_GATE_MAX_X = 3169;
	static final int VERZIK_ENTRANCE_GATE_Y = 4302;
	/**
	 * Drop point for Dawnbringers that could not fit in an inventory, two rows past the gate row.
	 */
	static final int VERZIK_DAWNBRINGER_X = 3168;
	static final int VERZIK_DAWNBRINGER_Y = 4304;
	static final int VERZIK_DAWNBRINGER_PLANE = 0;
	static final int REWARD_PORTAL_OBJECT_ID = 32996;
	static final int REWARD_PORTAL_X = 3246;
	static final int REWARD_PORTAL_Y = 4315;
	static final int REWARD_PORTAL_PLANE = 0;

	static final int MAIDEN_ENTRY_MIN_X = 3183;
	static final int MAIDEN_ENTRY_MAX_X = 3184;
	static final int MAIDEN_ENTRY_MIN_Y = 4445;
	static final int MAIDEN_ENTRY_MAX_Y = 4448;
	/**
	 * 30 ticks is one and a half seconds at the standard 20 ticks per second.
	 */
	private static final int TRIGGER_COOLDOWN_TICKS = 30;
	/**
	 * Widens barrier and passage hit tests by one unit on every side.
	 */
	private static final int PASSAGE_TRIGGER_MARGIN_BLOCKS = 1;
	private static final int BLOAT_ROOM_FLOOR_PLANE = 0;
	/**
	 * Lets the Bloat floor check accept a standing height up to one block from the expected one.
	 */
	private static final int BLOAT_FLOOR_HEIGHT_TOLERANCE = 1;
	/**
	 * Tile and orientation of each Bloat panel whose collision prepare removes on every call.
	 */
	private static final List<SuppressedObject> BLOAT_OCCLUDING_PANELS = List.of(
		new SuppressedObject(3293, 4445, 0),
		new SuppressedObject(3293, 4446, 1),
		new SuppressedObject(3293, 4449, 0),
		new SuppressedObject(3293, 4450, 1),
		new SuppressedObject(3294, 4445, 3),
		new SuppressedObject(3294, 4450, 2),
		new SuppressedObject(3297, 4445, 0),
		new SuppressedObject(3297, 4450, 1),
		new SuppressedObject(3298, 4445, 3),
		new SuppressedObject(3298, 4446, 2),
		new SuppressedObject(3298, 4449, 3),
		new SuppressedObject(3298, 4450, 2)
	);
	/**
	 * OSRS tile rectangles reported by isBarrierPosition after widening by the margin; for
	 * example, the Maiden barrier at x 3185, y 4445..4448 matches x 3184..3186, y 4444..4449.
	 */
	private static final List<BarrierArea> BARRIERS = List.of(
		new BarrierArea(3169, 3171, XARPUS_SOUTH_BARRIER_Y, XARPUS_SOUTH_BARRIER_Y),
		new BarrierArea(3169, 3171, XARPUS_NORTH_BARRIER_Y, XARPUS_NORTH_BARRIER_Y),
		new BarrierArea(3185, 3185, MAIDEN_ENTRY_MIN_Y, MAIDEN_ENTRY_MAX_Y),
		new BarrierArea(3278, 3281, SOTETSEG_STAGING_Y + 3, SOTETSEG_STAGING_Y + 3),
		new BarrierArea(BLOAT_GATE_X, BLOAT_GATE_X, 4446, 4449),
		new BarrierArea(NYLOCAS_STAGING_X, NYLOCAS_STAGING_X + 1, NYLOCAS_STAGING_Y - 7, NYLOCAS_STAGING_Y - 7),
		new BarrierArea(3304, 3304, 4446, 4449)
	);
	/**
	 * The three tiles x 3167..3169 on row 4302 that make up Verzik's gate.
	 */
	private static final List<SuppressedObject> VERZIK_ENTRANCE_GATE_PANELS = List.of(
		new SuppressedObject(VERZIK_ENTRANCE_GATE_MIN_X, VERZIK_ENTRANCE_GATE_Y, 0),
		new SuppressedObject(VERZIK_ENTRANCE_GATE_MIN_X + 1, VERZIK_ENTRANCE_GATE_Y, 0),
		new SuppressedObject(VERZIK_ENTRANCE_GATE_MIN_X + 2, VERZIK_ENTRANCE_GATE_Y, 0)
	);

	/**
	 * Entrance rectangles in stage order; standing inside the current stage's rectangle before it
	 * has started starts the room. hasExpectedRoomStaging checks that each entry's stage equals
	 * its index.
	 */
	private static final List<RoomEntrance> ROOM_ENTRANCES = List.of(
		new RoomEntrance(0, MAIDEN_ENTRY_MIN_X, MAIDEN_ENTRY_MAX_X, MAIDEN_ENTRY_MIN_Y, MAIDEN_ENTRY_MAX_Y,
			"the Maiden of Sugadinti's chamber"),
		new RoomEntrance(1, BLOAT_ENTRY_MIN_X, BLOAT_ENTRY_MAX_X, BLOAT_ENTRY_MIN_Y, BLOAT_ENTRY_MAX_Y,
			"Pestilent Bloat's chamber"),
		new RoomEntrance(2, 3294, 3297, 4252, 4254,
			"the Nylocas chamber"),
		new RoomEntrance(3, 3277, 3282, SOTETSEG_STAGING_Y + 4, SOTETSEG_STAGING_Y + 6,
			"Sotetseg's chamber"),
		new RoomEntrance(4, 3168, 3172, XARPUS_ENTRY_MIN_Y, XARPUS_ENTRY_MAX_Y,
			"Xarpus's chamber"),
		new RoomEntrance(5, 3166, 3170, VERZIK_ENTRY_MIN_Y, VERZIK_ENTRY_MAX_Y,
			"Verzik Vitur's chamber")
	);

	/**
	 * Where a player is placed before each stage. Only Xarpus's tile lies inside its own entrance
	 * rectangle, and isValidStagingArrival and hasExpectedRoomStaging both depend on that.
	 */
	private static final List<StagingArea> STAGING_AREAS = List.of(
		new StagingArea(MAIDEN_STAGE, ENTRY_X, ENTRY_Y, ENTRY_PLANE, ENTRY_YAW),
		new StagingArea(BLOAT_STAGE, BLOAT_STAGING_X, BLOAT_STAGING_Y, BLOAT_STAGING_PLANE, -90.0F),
		new StagingArea(NYLOCAS_STAGE, NYLOCAS_STAGING_X, NYLOCAS_STAGING_Y, NYLOCAS_STAGING_PLANE,
			NYLOCAS_STAGING_YAW),
		new StagingArea(SOTETSEG_STAGE, SOTETSEG_STAGING_X, SOTETSEG_STAGING_Y, SOTETSEG_STAGING_PLANE, 180.0F),
		new StagingArea(XARPUS_STAGE, XARPUS_STAGING_X, XARPUS_STAGING_Y, XARPUS_STAGING_PLANE,
			XARPUS_STAGING_YAW),
		new StagingArea(VERZIK_STAGE, VERZIK_STAGING_X, VERZIK_STAGING_Y, VERZIK_STAGING_PLANE,
			VERZIK_STAGING_YAW)
	);

	/**
	 * One passage per stage that has a successor. Each holds the door tile and plane passed to
	 * setCacheDoorOpen, the trigger rectangle tested by atPassage, and the next room's label taken
	 * from ROOM_ENTRANCES.
	 */
	private static final List<Passage> PASSAGES = List.of(
		new Passage(0, 3185, 4446, 0, 3185, 3185, 4445, 4448, ROOM_ENTRANCES.get(1).roomLabel()),
		new Passage(1, 3304, 4447, 0, 3304, 3304, 4446, 4449, ROOM_ENTRANCES.get(2).roomLabel()),
		new Passage(2, 3295, 4255, 1, 3295, 3296, NYLOCAS_STAGING_Y - 7, NYLOCAS_STAGING_Y - 7,
			ROOM_ENTRANCES.get(3).roomLabel()),
		new Passage(3, 3279, 4307, 0, 3278, 3281, SOTETSEG_STAGING_Y + 3, SOTETSEG_STAGING_Y + 3,
			ROOM_ENTRANCES.get(4).roomLabel()),
		new Passage(4, 3169, 4395, 1, 3169, 3171, XARPUS_NORTH_BARRIER_Y, XARPUS_NORTH_BARRIER_Y,
			ROOM_ENTRANCES.get(5).roomLabel())
	);

	/**
	 * Clickable markers. The "entrance_N" and "passage_N" ids only act when N equals the player's
	 * current stage, and "reward_exit" goes to the exit portal.
	 */
	private static final List<RaidDoorwayMarkers.Doorway> DOORWAYS = List.of(
		new RaidDoorwayMarkers.Doorway("entrance_0", "Enter Maiden", 3186, 4447, 1),
		new RaidDoorwayMarkers.Doorway("entrance_1", "Enter Bloat", 3286, 4447, 1),
		new RaidDoorwayMarkers.Doorway("entrance_2", "Enter Nylocas", 3295, 4256, 1),
		new RaidDoorwayMarkers.Doorway("entrance_3", "Enter Sotetseg", 3279, 4306, 1),
		new RaidDoorwayMarkers.Doorway("entrance_4", "Enter Xarpus", 3170, 4380, 1),
		new RaidDoorwayMarkers.Doorway("entrance_5", "Enter Verzik", 3168, 4301, 0),
		new RaidDoorwayMarkers.Doorway("passage_0", "Continue to Bloat", 3184, 4447, 0),
		new RaidDoorwayMarkers.Doorway("passage_1", "Continue to Nylocas", 3303, 4447, 0),
		new RaidDoorwayMarkers.Doorway("passage_2", "Continue to Sotetseg", 3295, 4254, 1),
		new RaidDoorwayMarkers.Doorway("passage_3", "Continue to Xarpus", 3279, 4308, 0),
		new RaidDoorwayMarkers.Doorway("passage_4", "Continue to Verzik", 3170, 4394, 1),
		new RaidDoorwayMarkers.Doorway("reward_exit", "Leave Theatre", 3246, 4314, 0)
	);
	/**
	 * Landing tiles inside each room used when a doorway is clicked; for example, Maiden's
	 * 3183,4447 lies within x 3183..3184, y 4445..4448. hasInteriorDoorwayArrivals checks every
	 * entry the same way.
	 */
	private static final List<StagingArea> DOORWAY_ARRIVALS = List.of(
		new StagingArea(MAIDEN_STAGE, MAIDEN_ENTRY_MIN_X, 4447, 0, ENTRY_YAW),
		new StagingArea(BLOAT_STAGE, BLOAT_DEEP_ENTRY_X, BLOAT_STAGING_Y, 0, -90.0F),
		new StagingArea(NYLOCAS_STAGE, NYLOCAS_STAGING_X, NYLOCAS_STAGING_Y - 9, NYLOCAS_STAGING_PLANE,
			NYLOCAS_STAGING_YAW),
		new StagingArea(SOTETSEG_STAGE, SOTETSEG_STAGING_X, SOTETSEG_STAGING_Y + 5, 0, 180.0F),
		new StagingArea(XARPUS_STAGE, XARPUS_STAGING_X, XARPUS_STAGING_Y, XARPUS_STAGING_PLANE,
			XARPUS_STAGING_YAW),
		new StagingArea(VERZIK_STAGE, VERZIK_STAGING_X, VERZIK_ENTRY_MIN_Y, VERZIK_STAGING_PLANE,
			VERZIK_STAGING_YAW)
	);

	/**
	 * Each chest appears when the boss of its unlock stage dies and is opened through
	 * supplyChestAt.
	 */
	private static final List<SupplyChest> SUPPLY_CHESTS = List.of(
		new SupplyChest(BLOAT_STAGE, 3301, 4443, 0, Direction.WEST),
		new SupplyChest(SOTETSEG_STAGE, 3276, 4311, 0, Direction.SOUTH)
	);

	/**
	 * Collision removal runs on every call; encounter cleanup, chest removal and door closing run
	 * only when no living raider is assigned, so an instance in use is not reset under its
	 * players.
	 */
	static void prepare(ServerLevel level) {
		removeBloatOccludingPanelCollision(level);
		removeVerzikEntranceGateCollision(level);
		if (!raidPlayers(level).isEmpty()) {
			return;
		}
		TobFinalBossEncounters.cleanup(level);
		MaidenCrabEncounterEvents.cleanup(level);
		removeSupplyChests(level);
		closePassages(level);
	}

	/**
	 * Closes every passage door with the same arguments the open calls use, apart from the final
	 * flag.
	 */
	private static void closePassages(ServerLevel level) {
		for (Passage passage : PASSAGES) {
			RaidRewards.setCacheDoorOpen(level, passage.sourceX(), passage.sourceY(),
				passage.sourcePlane(), 2, false);
		}
	}

	/**
	 * The player's own raid state is cleared first. If another raider is already in the level, the
	 * stage, bitmasks and Dawnbringer requirement are copied from them. The open passage is copied
	 * only when normalisation left the stage unchanged; a teammate stage of 7, for example,
	 * becomes 0 with passage -1.
	 */
	static void begin(ServerPlayer player) {
		ServerPlayer teammate = player.serverLevel().players().stream()
			.filter(other -> other != player)
			.filter(other -> RaidDimension.isAssignedTo(other, RaidDestination.THEATRE_OF_BLOOD))
			.findFirst().orElse(null);
		resetPlayer(player);
		if (teammate != null) {
			CompoundTag source = teammate.getPersistentData();
			CompoundTag state = player.getPersistentData();
			int sourceStage = source.getInt(CURRENT_STAGE_TAG);
			int currentStage = normalizeStage(sourceStage);
			state.putInt(CURRENT_STAGE_TAG, currentStage);
			state.putInt(OPEN_PASSAGE_TAG,
				currentStage == sourceStage ? source.getInt(OPEN_PASSAGE_TAG) : -1);
			state.putInt(COMPLETED_STAGES_TAG, source.getInt(COMPLETED_STAGES_TAG));
			state.putInt(STARTED_STAGES_TAG, source.getInt(STARTED_STAGES_TAG));
			state.putBoolean(DAWNBRINGER_REQUIRED_TAG, source.getBoolean(DAWNBRINGER_REQUIRED_TAG));
			// This clears the started bit for the copied stage, so the joiner must pass the gate
			// themselves, except at Xarpus where the staging tile already starts the room.
			returnToCurrentStaging(player);
			player.sendSystemMessage(Component.literal(currentStage == XARPUS_STAGE
				? "You joined the active Theatre party inside Xarpus's chamber."
				: "You joined the active Theatre party outside the current room's red gate. Pass through it to enter.")
				.withStyle(ChatFormatting.GOLD));
			return;
		}
		// A first raider starts at Maiden with no passage open.
		player.getPersistentData().putInt(CURRENT_STAGE_TAG, MAIDEN_STAGE);
		player.getPersistentData().putInt(OPEN_PASSAGE_TAG, -1);
		player.sendSystemMessage(Component.literal(
			"Pass through each room's red gate to start it. Xarpus starts immediately after you arrive inside his chamber. After defeating a boss, pass through the unlocked red barrier to continue.")
			.withStyle(ChatFormatting.GOLD));
	}

	/**
	 * Runs every server tick for each player. The checks run in this order: assignment,
	 * spectating, a Dawnbringer reconcile every 10 ticks, then room start while the stage is
	 * unstarted, then encounter ticks, then a passage check.
	 */
	static void tick(ServerPlayer player) {
		if (!RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)) {
			return;
		}
		if (isSpectating(player)) {
			return;
		}
		if (player.tickCount % 10 == 0) {
			reconcileDawnbringers(player.serverLevel(), true);
		}
		int currentStage = player.getPersistentData().getInt(CURRENT_STAGE_TAG);
		// While the current stage has not started, only the entrance check runs, so encounters and
		// passages are inert until the player crosses the gate.
		if (!hasStartedStage(player, currentStage)) {
			RoomEntrance entrance = roomEntrance(currentStage);
			if (entrance != null && atRoomEntrance(player, entrance)) {
				startRoom(player, entrance);
			}
			return;
		}
		// The shared encounters advance on even ticks; Xarpus below advances every tick.
		if (player.tickCount % 2 == 0) {
			TobBloatEncounter.tick(player.serverLevel());
			TobNylocasEncounter.tick(player.serverLevel());
			SotetsegMazeEncounter.tick(player.serverLevel());
			TobFinalBossEncounters.tick(player.serverLevel());
		}
		TobFinalBossEncounters.tickXarpus(player.serverLevel());
		// The passage check runs only on every fourth tick and only after the trigger cooldown has
		// passed.
		if (player.tickCount % 4 != 0 || player.serverLevel().getGameTime()
			< player.getPersistentData().getLong(TRIGGER_COOLDOWN_TAG)) {
			return;
		}
		int openStage = player.getPersistentData().getInt(OPEN_PASSAGE_TAG);
		Passage passage = passage(openStage);
		// Walking into the open passage's rectangle has the same requirements as clicking its
		// doorway.
		if (passage != null && canUseDoorwayPassage(currentStage, openStage,
			player.getPersistentData().getInt(COMPLETED_STAGES_TAG),
			player.getPersistentData().getInt(STARTED_STAGES_TAG))
			&& atPassage(player.blockPosition(), passage)) {
			usePassage(player, passage);
		}
	}

	static List<RaidDoorwayMarkers.Doorway> doorways() {
		return DOORWAYS;
	}

	/**
	 * Returns false when the player is not in this raid or the id is unknown, leaving the click to
	 * other handlers; every other outcome, including a silent cooldown, returns true.
	 */
	static boolean interactDoorway(ServerPlayer player, String id) {
		if (!RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)
			|| DOORWAYS.stream().noneMatch(doorway -> doorway.id().equals(id))) {
			return false;
		}
		if (isSpectating(player)) {
			player.sendSystemMessage(Component.literal("Wait for your party to finish this encounter.")
				.withStyle(ChatFormatting.RED));
			return true;
		}
		CompoundTag state = player.getPersistentData();
		if (player.serverLevel().getGameTime() < state.getLong(TRIGGER_COOLDOWN_TAG)) {
			return true;
		}
		// The exit is checked before the completion guard, so the reward room stays usable after
		// the raid ends.
		if ("reward_exit".equals(id)) {
			return interactExitPortal(player, new BlockPos(
				OsrsMapData.minecraftCenterX(REWARD_PORTAL_X), 0,
				OsrsMapData.minecraftCenterZ(REWARD_PORTAL_Y)));
		}
		if (RaidRewards.isComplete(player, RaidDestination.THEATRE_OF_BLOOD)) {
			player.sendSystemMessage(Component.literal(
				"The Theatre is complete. Use the reward-room Teleport crystal to leave.")
				.withStyle(ChatFormatting.GOLD));
			return true;
		}
		int stage = state.getInt(CURRENT_STAGE_TAG);
		RoomEntrance entrance = roomEntrance(stage);
		// Only the doorway for the current stage responds; at stage 2, for example, only
		// "entrance_2" and "passage_2" act.
		if (entrance != null && ("entrance_" + stage).equals(id)) {
			enterDoorway(player, entrance);
			return true;
		}
		Passage passage = passage(stage);
		if (passage != null && ("passage_" + stage).equals(id)) {
			if (canUseDoorwayPassage(stage, state.getInt(OPEN_PASSAGE_TAG),
				state.getInt(COMPLETED_STAGES_TAG), state.getInt(STARTED_STAGES_TAG))) {
				usePassage(player, passage);
			} else {
				player.sendSystemMessage(Component.literal(
					"Defeat " + stageBossName(stage) + " before using this doorway.")
					.withStyle(ChatFormatting.RED));
			}
			return true;
		}
		player.sendSystemMessage(Component.literal("Follow the doorways for your current Theatre room.")
			.withStyle(ChatFormatting.RED));
		return true;
	}

	/**
	 * True only for stages 0..4 whose passage is open and whose bits are set in both masks; at
	 * stage 3, for example, both masks must contain 8.
	 */
	static boolean canUseDoorwayPassage(int stage, int openStage, int completedStages, int startedStages) {
		return stage >= MAIDEN_STAGE && stage < FINAL_STAGE
			&& openStage == stage
			&& (completedStages & (1 << stage)) != 0
			&& (startedStages & (1 << stage)) != 0;
	}

	/**
	 * The landing must resolve and lie inside the entrance rectangle, or nothing moves. Entering
	 * an unstarted room starts it, and re-entering a started one only refreshes the cooldown.
	 */
	private static void enterDoorway(ServerPlayer player, RoomEntrance entrance) {
		StagingArea arrival = DOORWAY_ARRIVALS.get(entrance.stage());
		BlockPos target = OsrsMapTraversal.tryPrepareCoordinate(player.serverLevel(), arrival.osrsX(),
			arrival.osrsY(), arrival.plane()).orElse(null);
		if (target == null || !insideOsrsArea(target, entrance)) {
			player.sendSystemMessage(Component.literal("This doorway has no safe landing inside the room.")
				.withStyle(ChatFormatting.RED));
			return;
		}
		player.stopRiding();
		// Adding 0.5 centres the player on the block; clearing motion and fall distance stops the
		// teleport from carrying momentum or fall damage.
		player.teleportTo(player.serverLevel(), target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
			arrival.yaw(), 0.0F);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
		if (!hasStartedStage(player, entrance.stage())) {
			startRoom(player, entrance);
		} else {
			setCooldown(player);
		}
	}

	/**
	 * Consistency check that there is one arrival per entrance and that each arrival lands inside
	 * its stage's entrance rectangle.
	 */
	static boolean hasInteriorDoorwayArrivals() {
		if (DOORWAY_ARRIVALS.size() != ROOM_ENTRANCES.size()) {
			return false;
		}
		for (StagingArea arrival : DOORWAY_ARRIVALS) {
			RoomEntrance entrance = roomEntrance(arrival.stage());
			if (entrance == null || !insideOsrsArea(arrival.osrsX(), arrival.osrsY(), entrance)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Converts block x and z into OSRS coordinates before asking whether they fall on the reward
	 * portal.
	 */
	public static boolean isInteractivePosition(BlockPos position) {
		return isRewardPortalOsrs(OsrsMapData.osrsX(position.getX()), OsrsMapData.osrsY(position.getZ()));
	}

	static boolean isRewardPortalOsrs(int osrsX, int osrsY) {
		return RaidExitRoutes.isTobRewardPortal(osrsX, osrsY);
	}

	/**
	 * Returns false only when the player is not in this raid or the click is not on the portal.
	 * Leaving requires a completed raid, and the success message is sent only if the return
	 * succeeds.
	 */
	static boolean interactExitPortal(ServerPlayer player, BlockPos clicked) {
		if (!RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)
			|| !isInteractivePosition(clicked)) {
			return false;
		}
		if (!RaidRewards.isComplete(player, RaidDestination.THEATRE_OF_BLOOD)) {
			player.sendSystemMessage(Component.literal(
				"Defeat Verzik Vitur before using the Teleport crystal.")
				.withStyle(ChatFormatting.RED));
			return true;
		}
		if (RaidDimension.leaveRaidAndReturn(player)) {
			player.sendSystemMessage(Component.literal(
				"The Teleport crystal carries you out of the Theatre of Blood.")
				.withStyle(ChatFormatting.GOLD));
		}
		return true;
	}

	/**
	 * Matches any barrier rectangle grown by the trigger margin on each side.
	 */
	public static boolean isBarrierPosition(BlockPos position) {
		int osrsX = OsrsMapData.osrsX(position.getX());
		int osrsY = OsrsMapData.osrsY(position.getZ());
		for (BarrierArea barrier : BARRIERS) {
			if (osrsX >= barrier.minX() - PASSAGE_TRIGGER_MARGIN_BLOCKS
				&& osrsX <= barrier.maxX() + PASSAGE_TRIGGER_MARGIN_BLOCKS
				&& osrsY >= barrier.minY() - PASSAGE_TRIGGER_MARGIN_BLOCKS
				&& osrsY <= barrier.maxY() + PASSAGE_TRIGGER_MARGIN_BLOCKS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for the two object ids listed.
	 */
	public static boolean isPassableBarrierObject(int objectId) {
		return objectId == 32755 || objectId == VERZIK_ENTRANCE_GATE_OBJECT_ID;
	}

	/**
	 * Locked while the player's stage is below the chest's stage, or equal to it without that
	 * stage's passage open. The Bloat chest, for example, opens at stage 1 once passage 1 is open,
	 * and at any later stage.
	 */
	static boolean interactSupplyChest(ServerPlayer player, BlockPos clicked) {
		if (!RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)) {
			return false;
		}
		SupplyChest chest = supplyChestAt(player.serverLevel(), clicked);
		if (chest == null) {
			return false;
		}
		int currentStage = player.getPersistentData().getInt(CURRENT_STAGE_TAG);
		int openPassage = player.getPersistentData().getInt(OPEN_PASSAGE_TAG);
		if (currentStage < chest.unlockStage()
			|| (currentStage == chest.unlockStage() && openPassage != chest.unlockStage())) {
			// The true flag sends the refusal as an overlay message.
			player.sendSystemMessage(Component.literal("This supply chest unlocks after "
				+ stageBossName(chest.unlockStage()) + " is defeated.")
				.withStyle(ChatFormatting.RED), true);
			return true;
		}
		TobSupplyChest.open(player);
		player.serverLevel().playSound(null, clicked, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS,
			0.8F, 1.0F);
		return true;
	}

	/**
	 * Credits only positive post-mitigation damage dealt by a raider to a theatre NPC of the stage
	 * the raider is actively fighting. Nylocas wave adds count as stage 2 even without the raid
	 * tag.
	 */
	static void recordDamage(LivingDamageEvent.Post event) {
		if (!(event.getEntity() instanceof OsrsNpcEntity boss)
			|| !(event.getSource().getEntity() instanceof ServerPlayer player)
			|| event.getNewDamage() <= 0.0F
			|| !RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)) {
			return;
		}
		CompoundTag bossData = boss.getPersistentData();
		boolean waveAdd = TobNylocasEncounter.isWaveAdd(boss);
		boolean theatreBoss = RAID_ID.equals(bossData.getString("anotherscapeRaidId"));
		if (!waveAdd && !theatreBoss) {
			return;
		}
		int bossStage = waveAdd ? NYLOCAS_STAGE : bossData.getInt("anotherscapeRaidStage");
		if (!isStageActive(player, bossStage)) {
			return;
		}
		// Each hit earns at least one point: 0.4 damage rounds to 0 and becomes 1, while 7.6
		// becomes 8.
		int earned = Math.max(1, Math.round(event.getNewDamage()));
		CompoundTag data = player.getPersistentData();
		data.putInt(SUPPLY_POINTS_TAG, saturatedAdd(data.getInt(SUPPLY_POINTS_TAG), earned));
		data.putInt(DAMAGE_CONTRIBUTION_TAG,
			saturatedAdd(data.getInt(DAMAGE_CONTRIBUTION_TAG), earned));
	}

	/**
	 * Cancels damage in both directions between a raider and a theatre NPC when the raider is not
	 * active in that NPC's stage, which covers spectators, rooms not yet started and other stages'
	 * bosses.
	 */
	static void preventDamageBeforeRoomStart(LivingDamageEvent.Pre event) {
		if (event.getNewDamage() <= 0.0F) {
			return;
		}
		if (event.getEntity() instanceof OsrsNpcEntity boss
			&& event.getSource().getEntity() instanceof ServerPlayer player) {
			int stage = theatreBossStage(boss);
			if (stage >= 0 && !isStageActive(player, stage)) {
				event.setNewDamage(0.0F);
			}
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player
			&& event.getSource().getEntity() instanceof OsrsNpcEntity boss) {
			int stage = theatreBossStage(boss);
			if (stage >= 0 && !isStageActive(player, stage)) {
				event.setNewDamage(0.0F);
			}
		}
	}

	/**
	 * Returns false only for NPCs outside this raid; true means the death was handled here, even
	 * when it awarded nothing.
	 */
	static boolean onBossDeath(OsrsNpcEntity boss) {
		CompoundTag tag = boss.getPersistentData();
		if (!RAID_ID.equals(tag.getString("anotherscapeRaidId"))) {
			return false;
		}
		int stage = tag.getInt("anotherscapeRaidStage");
		// The final-boss encounters get the first chance, and a true result skips all generic
		// progression below.
		if (TobFinalBossEncounters.onNpcDeath(boss)) {
			return true;
		}
		if (stage == MAIDEN_STAGE) {
			MaidenCrabEncounterEvents.cleanup((ServerLevel) boss.level());
		} else if (stage == NYLOCAS_STAGE) {
			TobNylocasEncounter.cleanup((ServerLevel) boss.level());
		} else if (stage == SOTETSEG_STAGE) {
			SotetsegMazeEncounter.cleanup((ServerLevel) boss.level());
		}
		List<ServerPlayer> party = raidPlayers((ServerLevel) boss.level());
		if (party.isEmpty()) {
			return true;
		}
		// A death is credited only if at least one living raider is actively fighting that stage.
		boolean expected = party.stream().anyMatch(candidate -> isStageActive(candidate, stage));
		if (!expected) {
			return true;
		}
		// The completed bit is set for every party member, including those on other stages, so a
		// raider arriving later finds the exit already unlocked.
		for (ServerPlayer player : party) {
			int completed = player.getPersistentData().getInt(COMPLETED_STAGES_TAG);
			player.getPersistentData().putInt(COMPLETED_STAGES_TAG, completed | (1 << stage));
		}
		releaseSpectators((ServerLevel) boss.level(), stage);
		if (stage == XARPUS_STAGE) {
			grantDawnbringer((ServerLevel) boss.level(), party);
		}
		if (stage >= FINAL_STAGE) {
			for (ServerPlayer player : party) {
				player.getPersistentData().putInt(OPEN_PASSAGE_TAG, -1);
			}
			RaidRewards.completeRaid((ServerLevel) boss.level(), RaidDestination.THEATRE_OF_BLOOD);
			return true;
		}
		// With FINAL_STAGE handled above, this lookup covers stages 0..4.
		Passage passage = passage(stage);
		if (passage == null) {
			return true;
		}
		// Only raiders currently on this stage get the passage opened and a fresh cooldown.
		for (ServerPlayer player : party) {
			if (player.getPersistentData().getInt(CURRENT_STAGE_TAG) == stage) {
				player.getPersistentData().putInt(OPEN_PASSAGE_TAG, stage);
				setCooldown(player);
			}
		}
		RaidRewards.setCacheDoorOpen((ServerLevel) boss.level(), passage.sourceX(), passage.sourceY(),
			passage.sourcePlane(), 2, true);
		if (stage == BLOAT_STAGE || stage == SOTETSEG_STAGE) {
			placeSupplyChest((ServerLevel) boss.level(), stage);
		}
		announce((ServerLevel) boss.level(),
			"Room complete. Pass through the unlocked red barrier to reach " + passage.destinationLabel() + ".",
			ChatFormatting.GREEN);
		if (stage == BLOAT_STAGE || stage == SOTETSEG_STAGE) {
			announceSupplyChest((ServerLevel) boss.level(), stage);
		}
		return true;
	}

	/**
	 * Completes the caller's current stage for the party without a fight. Unlike onBossDeath, it
	 * does not require the stage to have started, and it moves every member on that stage through
	 * the passage at once.
	 */
	static boolean skipCurrentRoom(ServerPlayer player) {
		if (!RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)
			|| RaidRewards.isComplete(player, RaidDestination.THEATRE_OF_BLOOD)) {
			return false;
		}
		ServerLevel level = player.serverLevel();
		int stage = player.getPersistentData().getInt(CURRENT_STAGE_TAG);
		if (stage < MAIDEN_STAGE || stage > FINAL_STAGE) {
			return false;
		}
		if (stage == MAIDEN_STAGE) {
			MaidenCrabEncounterEvents.cleanup(level);
		} else if (stage == NYLOCAS_STAGE) {
			TobNylocasEncounter.cleanup(level);
		} else if (stage == SOTETSEG_STAGE) {
			SotetsegMazeEncounter.cleanup(level);
		} else if (stage >= XARPUS_STAGE) {
			TobFinalBossEncounters.cleanup(level);
		}
		// Stage NPCs are discarded rather than killed, so onBossDeath is not reached for them.
		theatreStageNpcs(level, stage).forEach(Entity::discard);
		List<ServerPlayer> party = raidPlayers(level);
		for (ServerPlayer member : party) {
			CompoundTag state = member.getPersistentData();
			state.putInt(COMPLETED_STAGES_TAG,
				state.getInt(COMPLETED_STAGES_TAG) | (1 << stage));
		}
		releaseSpectators(level, stage);
		if (stage == XARPUS_STAGE) {
			grantDawnbringer(level, party);
		}
		announce(level, "Creative bypass: " + stageBossName(stage) + " skipped.",
			ChatFormatting.LIGHT_PURPLE);
		if (stage == FINAL_STAGE) {
			for (ServerPlayer member : party) {
				member.getPersistentData().putInt(OPEN_PASSAGE_TAG, -1);
			}
			RaidRewards.completeRaid(level, RaidDestination.THEATRE_OF_BLOOD);
			return true;
		}
		Passage passage = passage(stage);
		if (passage == null) {
			// Returns false without opening anything, even though the completed bits were already
			// written above.
			return false;
		}
		RaidRewards.setCacheDoorOpen(level, passage.sourceX(), passage.sourceY(),
			passage.sourcePlane(), 2, true);
		if (stage == BLOAT_STAGE || stage == SOTETSEG_STAGE) {
			placeSupplyChest(level, stage);
		}
		for (ServerPlayer member : party) {
			if (member.getPersistentData().getInt(CURRENT_STAGE_TAG) == stage) {
				member.getPersistentData().putInt(OPEN_PASSAGE_TAG, stage);
				// The open passage is set first so that the raider's state matches a normal
				// unlock; usePassage itself does not check it.
				usePassage(member, passage);
			}
		}
		return true;
	}

	/**
	 * Finds NPCs inside the theatre bounds whose raid tags name this raid and the given stage.
	 */
	private static List<OsrsNpcEntity> theatreStageNpcs(
		ServerLevel level, int stage) {
		return level.getEntitiesOfClass(OsrsNpcEntity.class,
			theatreBounds(level), npc -> RAID_ID.equals(
			npc.getPersistentData().getString("anotherscapeRaidId"))
			&& npc.getPersistentData().getInt("anotherscapeRaidStage") == stage);
	}

	/**
	 * Converts fixed OSRS corner tiles into a box covering the full build height; min and max keep
	 * the box valid however the conversion orders the corners.
	 */
	private static AABB theatreBounds(ServerLevel level) {
		int x1 = OsrsMapData.minecraftX(3136);
		int x2 = OsrsMapData.minecraftX(3369);
		int z1 = OsrsMapData.minecraftZ(4220);
		int z2 = OsrsMapData.minecraftZ(4491);
		return new AABB(Math.min(x1, x2), level.getMinBuildHeight(),
			Math.min(z1, z2), Math.max(x1, x2), level.getMaxBuildHeight(), Math.max(z1, z2));
	}

	/**
	 * Because && binds tighter than ||, this is true for wave adds, for whatever the final
	 * encounters suppress, or for any theatre NPC below the final stage.
	 */
	public static boolean suppressesDrops(OsrsNpcEntity boss) {
		CompoundTag tag = boss.getPersistentData();
		return TobNylocasEncounter.isWaveAdd(boss)
			|| TobFinalBossEncounters.suppressesDrops(boss)
			|| RAID_ID.equals(tag.getString("anotherscapeRaidId"))
			&& tag.getInt("anotherscapeRaidStage") < FINAL_STAGE;
	}

	static boolean isFinalBoss(OsrsNpcEntity boss) {
		CompoundTag tag = boss.getPersistentData();
		return RAID_ID.equals(tag.getString("anotherscapeRaidId"))
			&& tag.getInt("anotherscapeRaidStage") == FINAL_STAGE
			&& TobFinalBossEncounters.isFinalVerzik(boss);
	}

	/**
	 * Unlike prepare, this always clears the encounters, returns every living raider's state to
	 * Maiden with no passage open, and closes the doors, but it moves no one.
	 */
	static void reset(ServerLevel level) {
		MaidenCrabEncounterEvents.cleanup(level);
		TobNylocasEncounter.cleanup(level);
		SotetsegMazeEncounter.cleanup(level);
		TobFinalBossEncounters.cleanup(level);
		for (ServerPlayer player : raidPlayers(level)) {
			resetPlayer(player);
			player.getPersistentData().putInt(CURRENT_STAGE_TAG, MAIDEN_STAGE);
			player.getPersistentData().putInt(OPEN_PASSAGE_TAG, -1);
		}
		removeSupplyChests(level);
		closePassages(level);
	}

	/**
	 * Strips every raid tag, including the spectating marker, along with any carried Dawnbringers
	 * and the Sotetseg maze data.
	 */
	static void resetPlayer(ServerPlayer player) {
		CompoundTag tag = player.getPersistentData();
		tag.remove(CURRENT_STAGE_TAG);
		tag.remove(OPEN_PASSAGE_TAG);
		tag.remove(TRIGGER_COOLDOWN_TAG);
		tag.remove(SUPPLY_POINTS_TAG);
		tag.remove(DAMAGE_CONTRIBUTION_TAG);
		tag.remove(COMPLETED_STAGES_TAG);
		tag.remove(STARTED_STAGES_TAG);
		tag.remove(DAWNBRINGER_SPEC_USED_TAG);
		tag.remove(DAWNBRINGER_REQUIRED_TAG);
		tag.remove(SPECTATING_STAGE_TAG);
		removeDawnbringers(player);
		SotetsegMazeEncounter.resetPlayerData(player);
	}

	/**
	 * Marks each party member as owing one unused Pulsate and strips old copies, both carried and
	 * on the ground. The reconcile then hands out fresh ones, which succeeds because raiders are
	 * still below the final stage; those that do not fit are dropped at the gate.
	 */
	private static void grantDawnbringer(ServerLevel level, List<ServerPlayer> party) {
		for (ServerPlayer player : party) {
			player.getPersistentData().remove(DAWNBRINGER_SPEC_USED_TAG);
			player.getPersistentData().putBoolean(DAWNBRINGER_REQUIRED_TAG, true);
			removeDawnbringers(player);
		}
		groundDawnbringers(level).forEach(Entity::discard);
		reconcileDawnbringers(level, false);
		int waitingAtGate = 0;
		for (ServerPlayer player : party) {
			if (carriesDawnbringer(player)) {
				player.sendSystemMessage(Component.literal(
					"You receive your Dawnbringer. Use Pulsate once during Verzik phase 1.")
					.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
			} else {
				// A raider with a full inventory is counted here; their copy was dropped at the
				// gate during the reconcile.
				waitingAtGate++;
			}
		}
		announce(level,
			"Every raider must use their Dawnbringer's Pulsate special once to bring down Verzik phase 1.",
			ChatFormatting.GOLD);
		if (waitingAtGate > 0) {
			announce(level, waitingAtGate + " Dawnbringer" + (waitingAtGate == 1 ? " waits" : "s wait")
				+ " just inside Verzik's gate because its owner had no inventory space.",
				ChatFormatting.GOLD);
		}
	}

	/**
	 * Ground copies can be picked up at once, never despawn and cannot be destroyed.
	 */
	private static void protectRaidPickup(ItemEntity item) {
		if (item == null) {
			return;
		}
		item.setNoPickUpDelay();
		item.setUnlimitedLifetime();
		item.setInvulnerable(true);
	}

	/**
	 * Clears every inventory slot holding a Dawnbringer and reports whether any were removed; the
	 * broadcast keeps an open menu showing the cleared slots.
	 */
	private static boolean removeDawnbringers(ServerPlayer player) {
		boolean changed = false;
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			if (player.getInventory().getItem(slot).is(OsrsGeneratedContent.DAWNBRINGER.get())) {
				player.getInventory().setItem(slot, ItemStack.EMPTY);
				changed = true;
			}
		}
		if (changed) {
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
		}
		return changed;
	}

	/**
	 * Pulsate is allowed only for a raider who owes it and has not yet used it, who is on the
	 * Verzik stage after it has started, and only while phase 1 is active.
	 */
	public static boolean canUseDawnbringer(ServerPlayer player) {
		return RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)
			&& requiresDawnbringerSpecial(player)
			&& !hasUsedDawnbringerSpecial(player)
			&& player.getPersistentData().getInt(CURRENT_STAGE_TAG) == VERZIK_STAGE
			&& hasStartedStage(player, VERZIK_STAGE)
			&& TobFinalBossEncounters.isVerzikPhaseOneActive(player.serverLevel());
	}

	public static boolean hasUsedDawnbringerSpecial(ServerPlayer player) {
		return player.getPersistentData().getBoolean(DAWNBRINGER_SPEC_USED_TAG);
	}

	/**
	 * Records the use, removes the raider's copy, and announces how many non-spectating raiders
	 * still owe it; for example, three required with two used gives "1 raider still needs".
	 */
	public static boolean recordDawnbringerSpecial(ServerPlayer player) {
		if (!canUseDawnbringer(player)) {
			return false;
		}
		player.getPersistentData().putBoolean(DAWNBRINGER_SPEC_USED_TAG, true);
		removeDawnbringers(player);
		int remaining = dawnbringerSpecialsRemaining(player.serverLevel());
		announce(player.serverLevel(), player.getGameProfile().getName() + " used Pulsate. "
			+ (remaining == 0
			? "Every raider has now contributed; Verzik phase 1 is brought down."
			: remaining + " raider" + (remaining == 1 ? " still needs" : "s still need")
			+ " to use Pulsate."),
			remaining == 0 ? ChatFormatting.GREEN : ChatFormatting.GOLD);
		return true;
	}

	/**
	 * Counts the non-spectating raiders who owe Pulsate and how many have used it;
	 * TobFinalEncounterPlan decides whether that is enough.
	 */
	static boolean allDawnbringerSpecialsUsed(ServerLevel level) {
		int required = 0;
		int completed = 0;
		for (ServerPlayer player : raidPlayers(level)) {
			if (isSpectating(player) || !requiresDawnbringerSpecial(player)) {
				continue;
			}
			required++;
			if (hasUsedDawnbringerSpecial(player)) {
				completed++;
			}
		}
		return TobFinalEncounterPlan.verzikDawnbringerRequirementMet(required, completed);
	}

	/**
	 * Counts non-spectating raiders who owe Pulsate and have not used it yet.
	 */
	static int dawnbringerSpecialsRemaining(ServerLevel level) {
		int remaining = 0;
		for (ServerPlayer player : raidPlayers(level)) {
			if (isSpectating(player) || !requiresDawnbringerSpecial(player)
				|| hasUsedDawnbringerSpecial(player)) {
				continue;
			}
			remaining++;
		}
		return remaining;
	}

	/**
	 * Clearing the requirement flag stops the periodic reconcile from handing the item out again.
	 * The message is announced only if a copy was actually removed.
	 */
	static void disintegrateDawnbringers(ServerLevel level) {
		boolean removed = false;
		for (ServerPlayer player : raidPlayers(level)) {
			player.getPersistentData().remove(DAWNBRINGER_REQUIRED_TAG);
			removed |= removeDawnbringers(player);
		}
		List<ItemEntity> groundItems = groundDawnbringers(level);
		removed |= !groundItems.isEmpty();
		groundItems.forEach(Entity::discard);
		if (removed) {
			announce(level, "The Dawnbringer disintegrates as Verzik's shield breaks.",
				ChatFormatting.GOLD);
		}
	}

	/**
	 * Leaves each eligible raider with exactly one Dawnbringer and every other raider with none.
	 * Spectators always lose their copies. Eligibility requires an owed, unused Pulsate and a
	 * stage before Verzik or an active phase 1.
	 */
	private static void reconcileDawnbringers(ServerLevel level, boolean notifyAwards) {
		boolean phaseOneActive = TobFinalBossEncounters.isVerzikPhaseOneActive(level);
		int missingCopies = 0;
		for (ServerPlayer player : raidPlayers(level)) {
			if (isSpectating(player)) {
				removeDawnbringers(player);
				continue;
			}
			boolean eligible = requiresDawnbringerSpecial(player)
				&& !hasUsedDawnbringerSpecial(player)
				&& (player.getPersistentData().getInt(CURRENT_STAGE_TAG) < FINAL_STAGE
				|| phaseOneActive);
			boolean foundForPlayer = false;
			boolean changed = false;
			for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
				ItemStack stack = player.getInventory().getItem(slot);
				if (!(stack.getItem() instanceof DawnbringerItem)) {
					continue;
				}
				// The first copy found is kept for an eligible raider; any further copy, or every
				// copy for an ineligible raider, is cleared.
				if (!eligible || foundForPlayer) {
					player.getInventory().setItem(slot, ItemStack.EMPTY);
					changed = true;
				} else {
					foundForPlayer = true;
				}
			}
			if (changed) {
				player.getInventory().setChanged();
				player.containerMenu.broadcastChanges();
			}
			// An eligible raider with no copy gets one; if it does not fit, it is counted as a
			// copy still needed on the ground.
			if (eligible && !foundForPlayer) {
				ItemStack awarded = new ItemStack(OsrsGeneratedContent.DAWNBRINGER.get());
				if (player.addItem(awarded)) {
					if (notifyAwards) {
						player.sendSystemMessage(Component.literal(
							"Your required Dawnbringer has been placed in your inventory.")
							.withStyle(ChatFormatting.GOLD));
					}
				} else {
					missingCopies++;
				}
			}
		}
		// Existing ground copies cover missing ones first and are protected; surplus ones are
		// discarded. With two missing and one on the ground, for example, that one is kept and one
		// more is dropped below.
		for (ItemEntity item : groundDawnbringers(level)) {
			if (missingCopies > 0) {
				missingCopies--;
				protectRaidPickup(item);
			} else {
				item.discard();
			}
		}
		while (missingCopies-- > 0) {
			dropDawnbringerAtGate(level);
		}
	}

	private static boolean carriesDawnbringer(ServerPlayer player) {
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			if (player.getInventory().getItem(slot).getItem()
				instanceof DawnbringerItem) {
				return true;
			}
		}
		return false;
	}

	private static boolean requiresDawnbringerSpecial(ServerPlayer player) {
		return player.getPersistentData().getBoolean(DAWNBRINGER_REQUIRED_TAG);
	}

	/**
	 * The item spawns a quarter block above the centre of the prepared drop tile.
	 */
	private static void dropDawnbringerAtGate(ServerLevel level) {
		BlockPos pickup = OsrsMapTraversal.prepareCoordinate(level,
			VERZIK_DAWNBRINGER_X, VERZIK_DAWNBRINGER_Y, VERZIK_DAWNBRINGER_PLANE);
		ItemEntity roomDawnbringer = new ItemEntity(level,
			pickup.getX() + 0.5D, pickup.getY() + 0.25D, pickup.getZ() + 0.5D,
			new ItemStack(OsrsGeneratedContent.DAWNBRINGER.get()));
		protectRaidPickup(roomDawnbringer);
		level.addFreshEntity(roomDawnbringer);
	}

	/**
	 * Every dropped Dawnbringer item inside the theatre bounds.
	 */
	private static List<ItemEntity> groundDawnbringers(ServerLevel level) {
		return level.getEntitiesOfClass(ItemEntity.class, theatreBounds(level),
			item -> item.getItem().getItem()
				instanceof DawnbringerItem);
	}

	/**
	 * If the next staging landing is unavailable, the player's state is left untouched. Otherwise
	 * the player moves to stage + 1 with that stage's started bit cleared, so they still have to
	 * walk through the gate.
	 */
	private static void usePassage(ServerPlayer player, Passage passage) {
		ServerLevel level = player.serverLevel();
		int nextStage = passage.stage() + 1;
		BlockPos target = moveToStagingArea(player, nextStage);
		if (target == null) {
			return;
		}
		CompoundTag state = player.getPersistentData();
		state.putInt(CURRENT_STAGE_TAG, nextStage);
		state.putInt(STARTED_STAGES_TAG,
			state.getInt(STARTED_STAGES_TAG) & ~(1 << nextStage));
		int completedStages = state.getInt(COMPLETED_STAGES_TAG);
		// If teammates already beat the next boss, its passage opens straight away. The final
		// stage is excluded because it has no passage.
		boolean nextBossAlreadyDefeated = nextStage < FINAL_STAGE
			&& (completedStages & (1 << nextStage)) != 0;
		state.putInt(OPEN_PASSAGE_TAG, nextBossAlreadyDefeated ? nextStage : -1);
		setCooldown(player);
		level.playSound(null, target, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.65F, 1.05F);
		player.sendSystemMessage(Component.literal(nextStage == XARPUS_STAGE
			? "You arrive inside " + passage.destinationLabel() + "."
			: "You arrive outside the red gate to " + passage.destinationLabel() + ".")
			.withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
		if (nextBossAlreadyDefeated) {
			player.sendSystemMessage(Component.literal(
				stageBossName(nextStage) + " has already been defeated; the far exit is unlocked.")
				.withStyle(ChatFormatting.GREEN));
		}
	}

	/**
	 * Negative stored values read as zero.
	 */
	static int supplyPoints(ServerPlayer player) {
		return Math.max(0, player.getPersistentData().getInt(SUPPLY_POINTS_TAG));
	}

	/**
	 * Rejects negative prices and insufficient balances without changing anything; a price of zero
	 * always succeeds.
	 */
	static boolean spendSupplyPoints(ServerPlayer player, int price) {
		int balance = supplyPoints(player);
		if (price < 0 || balance < price) {
			return false;
		}
		player.getPersistentData().putInt(SUPPLY_POINTS_TAG, balance - price);
		return true;
	}

	/**
	 * Places only the chests for this stage, and skips a chest already standing; flag 3 updates
	 * neighbours and sends the change to clients.
	 */
	private static void placeSupplyChest(ServerLevel level, int unlockStage) {
		for (SupplyChest chest : SUPPLY_CHESTS) {
			if (chest.unlockStage() != unlockStage) {
				continue;
			}
			BlockPos position = supplyChestPosition(level, chest);
			if (!level.getBlockState(position).is(Blocks.CHEST)) {
				level.setBlock(position, Blocks.CHEST.defaultBlockState()
					.setValue(ChestBlock.FACING, chest.facing()), 3);
			}
		}
	}

	/**
	 * Removes a block only if it is still a chest, so whatever replaced it is left alone.
	 */
	private static void removeSupplyChests(ServerLevel level) {
		for (SupplyChest chest : SUPPLY_CHESTS) {
			BlockPos position = supplyChestPosition(level, chest);
			if (level.getBlockState(position).is(Blocks.CHEST)) {
				level.removeBlock(position, false);
			}
		}
	}

	/**
	 * A cheap two-tile proximity filter comes first; then the click must be exactly on the
	 * computed position, and that block must still be a chest.
	 */
	private static SupplyChest supplyChestAt(ServerLevel level, BlockPos clicked) {
		int clickedOsrsX = OsrsMapData.osrsX(clicked.getX());
		int clickedOsrsY = OsrsMapData.osrsY(clicked.getZ());
		for (SupplyChest chest : SUPPLY_CHESTS) {
			if (Math.abs(clickedOsrsX - chest.osrsX()) <= 2 && Math.abs(clickedOsrsY - chest.osrsY()) <= 2) {
				BlockPos position = supplyChestPosition(level, chest);
				if (clicked.equals(position) && level.getBlockState(position).is(Blocks.CHEST)) {
					return chest;
				}
			}
		}
		return null;
	}

	/**
	 * Places the chest one block above the reconstructed floor at the tile centre. When no floor
	 * is found (Integer.MIN_VALUE), it falls back to the prepared coordinate.
	 */
	private static BlockPos supplyChestPosition(ServerLevel level, SupplyChest chest) {
		BlockPos fallback = OsrsMapTraversal.prepareCoordinate(level, chest.osrsX(), chest.osrsY(),
			chest.plane());
		int x = OsrsMapData.minecraftCenterX(chest.osrsX());
		int z = OsrsMapData.minecraftCenterZ(chest.osrsY());
		int floor = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
			OsrsMapData.forServer(level.getServer()), chest.plane(), x, z);
		return floor == Integer.MIN_VALUE ? fallback : new BlockPos(x, floor + 1, z);
	}

	/**
	 * Names the party member with the highest damage total in every raider's message, together
	 * with that raider's own supply points.
	 */
	private static void announceSupplyChest(ServerLevel level, int stage) {
		List<ServerPlayer> party = raidPlayers(level);
		ServerPlayer leader = party.stream().max(Comparator.comparingInt(
			raider -> raider.getPersistentData().getInt(DAMAGE_CONTRIBUTION_TAG))).orElse(null);
		String leaderText = leader == null ? ""
			: " Most damage: " + leader.getGameProfile().getName() + " ("
			+ leader.getPersistentData().getInt(DAMAGE_CONTRIBUTION_TAG) + ").";
		for (ServerPlayer player : party) {
			player.sendSystemMessage(Component.literal(stageBossName(stage)
				+ "'s supply chest is now available before the exit. You have "
				+ supplyPoints(player) + " supply points." + leaderText)
				.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
		}
	}

	private static String stageBossName(int stage) {
		return switch (stage) {
			case MAIDEN_STAGE -> "Maiden";
			case BLOAT_STAGE -> "Bloat";
			case NYLOCAS_STAGE -> "Nylocas";
			case SOTETSEG_STAGE -> "Sotetseg";
			case XARPUS_STAGE -> "Xarpus";
			case VERZIK_STAGE -> "Verzik";
			// Any stage outside 0..5 gets a generic name.
			default -> "the room boss";
		};
	}

	/**
	 * Caps additions at Integer.MAX_VALUE; for example, MAX_VALUE - 5 plus 10 gives MAX_VALUE.
	 */
	private static int saturatedAdd(int first, int second) {
		long result = (long) first + second;
		return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
	}

	/**
	 * Null for negative stages and for stage 5 and above, since no passage leaves Verzik.
	 */
	private static Passage passage(int stage) {
		return stage >= 0 && stage < PASSAGES.size() ? PASSAGES.get(stage) : null;
	}

	/**
	 * Out-of-range stages fall back to Maiden's staging area.
	 */
	private static StagingArea stagingArea(int stage) {
		return stage >= 0 && stage < STAGING_AREAS.size() ? STAGING_AREAS.get(stage) : STAGING_AREAS.get(0);
	}

	private static int normalizeStage(int stage) {
		return stage >= 0 && stage <= FINAL_STAGE ? stage : 0;
	}

	/**
	 * Sends the player to their current stage's staging tile. If the landing fails, the stage and
	 * bitmasks stay as they were; otherwise the stage's started bit is cleared so the gate must be
	 * passed again.
	 */
	static void returnToCurrentStaging(ServerPlayer player) {
		CompoundTag state = player.getPersistentData();
		int stage = normalizeStage(state.getInt(CURRENT_STAGE_TAG));
		if (moveToStagingArea(player, stage) == null) {
			return;
		}
		state.putInt(CURRENT_STAGE_TAG, stage);
		state.putInt(STARTED_STAGES_TAG,
			state.getInt(STARTED_STAGES_TAG) & ~(1 << stage));
		setCooldown(player);
	}

	private static BlockPos moveToStagingArea(ServerPlayer player, int stage) {
		return moveToStagingArea(player, player.serverLevel(), stage);
	}

	/**
	 * Returns the landing block, or null after an overlay warning when the coordinate cannot be
	 * prepared or fails isValidStagingArrival. The raid exit is set up before the teleport.
	 */
	private static BlockPos moveToStagingArea(
		ServerPlayer player, ServerLevel level, int stage) {
		StagingArea staging = stagingArea(stage);
		BlockPos target = OsrsMapTraversal.tryPrepareCoordinate(level,
			staging.osrsX(), staging.osrsY(), staging.plane()).orElse(null);
		if (target == null || !isValidStagingArrival(stage, OsrsMapData.osrsX(target.getX()),
			OsrsMapData.osrsY(target.getZ()))) {
			player.displayClientMessage(Component.literal(
				"The next room's landing is unavailable. Your room progress has been kept; try the doorway again.")
				.withStyle(ChatFormatting.RED), true);
			return null;
		}
		BossRoomExit.ensureRaid(level, target, staging.yaw(), RaidDestination.THEATRE_OF_BLOOD);
		player.stopRiding();
		player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
			staging.yaw(), 0.0F);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
		return target;
	}

	/**
	 * The landing must lie within two tiles of the staging tile on each axis, and inside the
	 * entrance rectangle only for Xarpus. For example, a Bloat landing at 3287,4447 passes: it is
	 * two tiles away and west of the entrance at 3289.
	 */
	static boolean isValidStagingArrival(int stage, int osrsX, int osrsY) {
		if (stage < MAIDEN_STAGE || stage > FINAL_STAGE) {
			return false;
		}
		StagingArea staging = stagingArea(stage);
		RoomEntrance entrance = roomEntrance(stage);
		return Math.abs(osrsX - staging.osrsX()) <= 2
			&& Math.abs(osrsY - staging.osrsY()) <= 2
			&& insideOsrsArea(osrsX, osrsY, entrance) == (stage == XARPUS_STAGE);
	}

	/**
	 * Confirms table sizes of 6, 6 and 5, that stage fields match list indexes, and that only
	 * Xarpus's staging tile lies inside its entrance.
	 */
	static boolean hasExpectedRoomStaging() {
		if (STAGING_AREAS.size() != 6 || ROOM_ENTRANCES.size() != 6 || PASSAGES.size() != 5) {
			return false;
		}
		for (int stage = MAIDEN_STAGE; stage <= FINAL_STAGE; stage++) {
			StagingArea staging = STAGING_AREAS.get(stage);
			RoomEntrance entrance = ROOM_ENTRANCES.get(stage);
			boolean insideEntrance = insideOsrsArea(staging.osrsX(), staging.osrsY(), entrance);
			if (staging.stage() != stage || entrance.stage() != stage
				|| insideEntrance != (stage == XARPUS_STAGE)) {
				return false;
			}
			if (stage < FINAL_STAGE && PASSAGES.get(stage).stage() != stage) {
				return false;
			}
		}
		return true;
	}

	static List<ServerPlayer> stagePlayers(ServerLevel level, int stage) {
		return raidPlayers(level).stream()
			.filter(player -> isStageActive(player, stage)).toList();
	}

	/**
	 * The raider must be in this raid, not spectating, on this stage, and must have started it.
	 * The completed bit is not checked, so the raider still counts during death handling.
	 */
	public static boolean isStageActive(ServerPlayer player, int stage) {
		return RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)
			&& !isSpectating(player)
			&& player.getPersistentData().getInt(CURRENT_STAGE_TAG) == stage
			&& hasStartedStage(player, stage);
	}

	/**
	 * Only living players assigned to this raid; every party-wide loop and announcement uses this
	 * list.
	 */
	private static List<ServerPlayer> raidPlayers(ServerLevel level) {
		return level.players().stream()
			.filter(LivingEntity::isAlive)
			.filter(player -> RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD))
			.toList();
	}

	/**
	 * Copies only the keys that are present; the trigger cooldown and the spectating marker are
	 * left out.
	 */
	static CompoundTag saveDeathState(ServerPlayer player) {
		CompoundTag source = player.getPersistentData();
		CompoundTag saved = new CompoundTag();
		copyInt(source, saved, CURRENT_STAGE_TAG);
		copyInt(source, saved, OPEN_PASSAGE_TAG);
		copyInt(source, saved, SUPPLY_POINTS_TAG);
		copyInt(source, saved, DAMAGE_CONTRIBUTION_TAG);
		copyInt(source, saved, COMPLETED_STAGES_TAG);
		copyInt(source, saved, STARTED_STAGES_TAG);
		copyBoolean(source, saved, DAWNBRINGER_SPEC_USED_TAG);
		copyBoolean(source, saved, DAWNBRINGER_REQUIRED_TAG);
		return saved;
	}

	/**
	 * Returns true once the player has been placed. A team wipe restarts the player at Maiden
	 * through the raid entry. Otherwise a living, non-spectating teammate is required: the player
	 * keeps their own points and Dawnbringer flags but takes the stage and bitmasks from the
	 * teammate.
	 */
	static boolean resumeAfterDeath(ServerPlayer player, CompoundTag saved, boolean teamWipe) {
		ServerLevel level = RaidDimension.assignedLevel(player).orElse(null);
		if (level == null) {
			return false;
		}
		RaidDimension.assignSelection(player, RaidDestination.THEATRE_OF_BLOOD);
		resetPlayer(player);
		if (teamWipe) {
			player.getPersistentData().putInt(CURRENT_STAGE_TAG, MAIDEN_STAGE);
			player.getPersistentData().putInt(OPEN_PASSAGE_TAG, -1);
			RaidDimension.teleportToEntry(player, level, RaidDestination.THEATRE_OF_BLOOD);
			return true;
		}
		ServerPlayer teammate = level.players().stream()
			.filter(other -> other != player && other.isAlive())
			.filter(other -> RaidDimension.isAssignedTo(other, RaidDestination.THEATRE_OF_BLOOD))
			.filter(other -> !isSpectating(other))
			.findFirst().orElse(null);
		if (teammate == null) {
			return false;
		}
		CompoundTag state = player.getPersistentData();
		restorePersonalState(saved, state);
		CompoundTag shared = teammate.getPersistentData();
		copyInt(shared, state, CURRENT_STAGE_TAG);
		copyInt(shared, state, OPEN_PASSAGE_TAG);
		copyInt(shared, state, COMPLETED_STAGES_TAG);
		copyInt(shared, state, STARTED_STAGES_TAG);
		int stage = normalizeStage(saved.getInt(CURRENT_STAGE_TAG));
		// The player spectates only if they died on the stage the teammate is still fighting,
		// started and not yet completed.
		boolean sameActiveBoss = stage == shared.getInt(CURRENT_STAGE_TAG)
			&& hasStartedStage(teammate, stage)
			&& (shared.getInt(COMPLETED_STAGES_TAG) & (1 << stage)) == 0;
		if (sameActiveBoss) {
			state.putInt(SPECTATING_STAGE_TAG, stage);
			// If the staging landing fails, the spectator is placed on the teammate instead.
			if (moveToStagingArea(player, level, stage) == null) {
				player.teleportTo(level, teammate.getX(), teammate.getY(),
					teammate.getZ(), teammate.getYRot(), teammate.getXRot());
				player.setDeltaMovement(Vec3.ZERO);
				player.fallDistance = 0.0F;
			}
		} else {
			player.teleportTo(level, teammate.getX(), teammate.getY(), teammate.getZ(),
				teammate.getYRot(), teammate.getXRot());
			// Copying the teammate's motion lets the rejoining player keep moving with them.
			player.setDeltaMovement(teammate.getDeltaMovement());
			player.fallDistance = 0.0F;
		}
		return true;
	}

	/**
	 * True if any other living raider in the level is not spectating.
	 */
	static boolean hasActiveSurvivorExcluding(ServerPlayer deadPlayer) {
		return deadPlayer.serverLevel().players().stream()
			.filter(other -> other != deadPlayer && other.isAlive())
			.filter(other -> RaidDimension.isAssignedTo(other,
				RaidDestination.THEATRE_OF_BLOOD))
			.anyMatch(other -> !isSpectating(other));
	}

	private static boolean isSpectating(ServerPlayer player) {
		return player.getPersistentData().contains(SPECTATING_STAGE_TAG);
	}

	/**
	 * Clears the marker for spectators of this stage and moves each of them to the first raider
	 * still active there, if there is one; with no such raider they stay where they are.
	 */
	private static void releaseSpectators(ServerLevel level, int stage) {
		ServerPlayer anchor = raidPlayers(level).stream()
			.filter(candidate -> isStageActive(candidate, stage)).findFirst().orElse(null);
		for (ServerPlayer player : raidPlayers(level)) {
			CompoundTag state = player.getPersistentData();
			if (state.contains(SPECTATING_STAGE_TAG)
				&& state.getInt(SPECTATING_STAGE_TAG) == stage) {
				state.remove(SPECTATING_STAGE_TAG);
				if (anchor != null && anchor != player) {
					player.teleportTo(level, anchor.getX(), anchor.getY(), anchor.getZ(),
						anchor.getYRot(), anchor.getXRot());
					player.setDeltaMovement(Vec3.ZERO);
					player.fallDistance = 0.0F;
				}
				player.sendSystemMessage(Component.literal(
					"The boss is defeated. You may rejoin the Theatre.")
					.withStyle(ChatFormatting.GREEN));
			}
		}
	}

	private static void restorePersonalState(CompoundTag source, CompoundTag target) {
		copyInt(source, target, SUPPLY_POINTS_TAG);
		copyInt(source, target, DAMAGE_CONTRIBUTION_TAG);
		copyBoolean(source, target, DAWNBRINGER_SPEC_USED_TAG);
		copyBoolean(source, target, DAWNBRINGER_REQUIRED_TAG);
	}

	/**
	 * Writes the key only when the source has it, so absent keys leave the target's current value.
	 */
	private static void copyInt(CompoundTag source, CompoundTag target, String key) {
		if (source.contains(key)) {
			target.putInt(key, source.getInt(key));
		}
	}

	private static void copyBoolean(CompoundTag source, CompoundTag target, String key) {
		if (source.contains(key)) {
			target.putBoolean(key, source.getBoolean(key));
		}
	}

	/**
	 * Turns the tile rectangle into blocks. X runs from the first block of triggerMinX to the
	 * block before triggerMaxX + 1 begins; z runs from the converted triggerMaxY to the converted
	 * triggerMinY plus two; the margin then widens both axes.
	 */
	private static boolean atPassage(BlockPos position, Passage passage) {
		int minX = OsrsMapData.minecraftX(passage.triggerMinX());
		int maxX = OsrsMapData.minecraftX(passage.triggerMaxX() + 1) - 1;
		int minZ = OsrsMapData.minecraftZ(passage.triggerMaxY());
		int maxZ = OsrsMapData.minecraftZ(passage.triggerMinY()) + 3 - 1;
		return position.getX() >= minX - PASSAGE_TRIGGER_MARGIN_BLOCKS
			&& position.getX() <= maxX + PASSAGE_TRIGGER_MARGIN_BLOCKS
			&& position.getZ() >= minZ - PASSAGE_TRIGGER_MARGIN_BLOCKS
			&& position.getZ() <= maxZ + PASSAGE_TRIGGER_MARGIN_BLOCKS;
	}

	private static boolean insideOsrsArea(BlockPos position, RoomEntrance entrance) {
		return insideOsrsArea(OsrsMapData.osrsX(position.getX()),
			OsrsMapData.osrsY(position.getZ()), entrance);
	}

	/**
	 * Every entrance is a plain rectangle test except Bloat's, which also needs the player at
	 * plane 0 floor height.
	 */
	private static boolean atRoomEntrance(ServerPlayer player, RoomEntrance entrance) {
		BlockPos position = player.blockPosition();
		if (!insideOsrsArea(position, entrance)) {
			return false;
		}
		if (entrance.stage() != BLOAT_STAGE) {
			return true;
		}
		int floorBlockY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
			OsrsMapData.forServer(player.serverLevel().getServer()), BLOAT_ROOM_FLOOR_PLANE,
			position.getX(), position.getZ());
		return isValidBloatEntry(OsrsMapData.osrsX(position.getX()), position.getY(), floorBlockY);
	}

	/**
	 * Since && binds tighter than ||, reaching the deep x passes outright; otherwise a known floor
	 * and a matching height are both needed. For example, x 3289 with floor 64 accepts y 64..66,
	 * while x 3290 accepts any y.
	 */
	static boolean isValidBloatEntry(int playerOsrsX, int playerBlockY, int floorBlockY) {
		return playerOsrsX >= BLOAT_DEEP_ENTRY_X
			|| floorBlockY != Integer.MIN_VALUE
			&& isAtBloatRoomFloor(playerBlockY, floorBlockY);
	}

	/**
	 * Standing height is the floor plus one, and with a tolerance of 1 the accepted range is floor
	 * to floor + 2.
	 */
	static boolean isAtBloatRoomFloor(int playerBlockY, int floorBlockY) {
		int expectedStandingY = floorBlockY + 1;
		return Math.abs(playerBlockY - expectedStandingY) <= BLOAT_FLOOR_HEIGHT_TOLERANCE;
	}

	/**
	 * Inclusive on all four edges.
	 */
	private static boolean insideOsrsArea(int osrsX, int osrsY, RoomEntrance entrance) {
		return osrsX >= entrance.triggerMinX() && osrsX <= entrance.triggerMaxX()
			&& osrsY >= entrance.triggerMinY() && osrsY <= entrance.triggerMaxY();
	}

	/**
	 * False for stages outside 0..5, so stray stage values never read unrelated bits.
	 */
	private static boolean hasStartedStage(ServerPlayer player, int stage) {
		return stage >= 0 && stage <= FINAL_STAGE
			&& (player.getPersistentData().getInt(STARTED_STAGES_TAG) & (1 << stage)) != 0;
	}

	private static void removeBloatOccludingPanelCollision(ServerLevel level) {
		for (SuppressedObject panel : BLOAT_OCCLUDING_PANELS) {
			OsrsMapChunkMaterializer.removeSuppressedObjectCollision(level,
				BLOAT_OCCLUDING_PANEL_OBJECT_ID, panel.osrsX(), panel.osrsY(), 0, 10,
				panel.orientation());
		}
	}

	/**
	 * Each gate tile has its collision removed so players can walk through the gate.
	 */
	private static void removeVerzikEntranceGateCollision(ServerLevel level) {
		for (SuppressedObject panel : VERZIK_ENTRANCE_GATE_PANELS) {
			OsrsMapChunkMaterializer.removePassableObjectCollision(level,
				VERZIK_ENTRANCE_GATE_OBJECT_ID, panel.osrsX(), panel.osrsY(),
				0, 10, panel.orientation());
		}
	}

	/**
	 * Wave adds map to Nylocas; other NPCs tagged with this raid report their stored stage, and
	 * everything else returns -1.
	 */
	private static int theatreBossStage(OsrsNpcEntity boss) {
		if (TobNylocasEncounter.isWaveAdd(boss)) {
			return NYLOCAS_STAGE;
		}
		CompoundTag data = boss.getPersistentData();
		return RAID_ID.equals(data.getString("anotherscapeRaidId"))
			? data.getInt("anotherscapeRaidStage")
			: -1;
	}

	/**
	 * Sets the started bit before asking the final encounters to start the room, which happens for
	 * every stage, and refreshes the cooldown so the trigger does not fire again at once.
	 */
	private static void startRoom(ServerPlayer player, RoomEntrance entrance) {
		CompoundTag data = player.getPersistentData();
		data.putInt(STARTED_STAGES_TAG,
			data.getInt(STARTED_STAGES_TAG) | (1 << entrance.stage()));
		TobFinalBossEncounters.startRoom(player.serverLevel(), entrance.stage());
		setCooldown(player);
		player.sendSystemMessage(Component.literal(entrance.stage() == XARPUS_STAGE
			? "The encounter in " + entrance.roomLabel() + " begins."
			: "You pass through the red gate. The encounter in "
			+ entrance.roomLabel() + " begins.")
			.withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
	}

	/**
	 * Null for stages outside 0..5, which makes tick and interactDoorway ignore those entrances.
	 */
	private static RoomEntrance roomEntrance(int stage) {
		return stage >= 0 && stage < ROOM_ENTRANCES.size() ? ROOM_ENTRANCES.get(stage) : null;
	}

	/**
	 * At game time 1000, for example, triggers resume at 1030.
	 */
	private static void setCooldown(ServerPlayer player) {
		player.getPersistentData().putLong(TRIGGER_COOLDOWN_TAG,
			player.serverLevel().getGameTime() + TRIGGER_COOLDOWN_TICKS);
	}

	/**
	 * Sent in bold to every living raider in the level.
	 */
	private static void announce(ServerLevel level, String message, ChatFormatting color) {
		for (ServerPlayer player : raidPlayers(level)) {
			player.sendSystemMessage(Component.literal(message).withStyle(color, ChatFormatting.BOLD));
		}
	}

	/**
	 * OSRS coordinates: the door tile opened or closed for this stage, and the rectangle that
	 * moves a player on.
	 */
	private record Passage(
		int stage, int sourceX, int sourceY, int sourcePlane,
		int triggerMinX, int triggerMaxX, int triggerMinY, int triggerMaxY,
		String destinationLabel
	) {
	}

	private record RoomEntrance(
		int stage, int triggerMinX, int triggerMaxX, int triggerMinY, int triggerMaxY,
		String roomLabel
	) {
	}

	/**
	 * The stage index, OSRS tile and plane, and the yaw used when placing a player.
	 */
	private record StagingArea(int stage, int osrsX, int osrsY, int plane, float yaw) {
	}

	private record BarrierArea(int minX, int maxX, int minY, int maxY) {
	}

	/**
	 * A chest unlocked by a stage's completion, with the OSRS tile, plane and direction it faces
	 * when placed.
	 */
	private record SupplyChest(
		int unlockStage, int osrsX, int osrsY, int plane, Direction facing
	) {
	}

	/**
	 * A map object tile with its orientation, used to remove that object's collision.
	 */
	private record SuppressedObject(int osrsX, int osrsY, int orientation) {
	}
}
