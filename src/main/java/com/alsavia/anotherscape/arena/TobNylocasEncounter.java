/*
 * Runs the Nylocas room on the server and keeps all encounter state in the boss's persistent NBT.
 * tick finds the hidden Vasilias and arms the encounter once stage players appear. It spawns four
 * waves of adds, each after the previous wave is dead, and then reveals Vasilias and rotates its
 * combat style. Each add drops from a web origin to its room entry tile in guideIntoRoom, then
 * either chases a player or walks to a pillar and strikes it. Pillar health lives in an int array
 * on the boss, and a raid wipe is queued once if every pillar falls.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.combat.CombatStyleVisuals;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative Nylocas waves and Vasilias' Theatre-specific style rotation. */
public final class TobNylocasEncounter {
	/**
	 * Marks an entity as a spawned wave add; waveAdds, cleanup and rescue all select adds by this
	 * flag.
	 */
	static final String WAVE_ADD_TAG = "anotherscapeTobNylocasWaveAdd";
	/**
	 * Present while an add is still descending from its web; finishRoomEntry removes it.
	 */
	private static final String ENTERING_ROOM_TAG = "anotherscapeTobNylocasEnteringRoom";
	/**
	 * The entry tile is stored as block coordinates; ENTRY_Y is also reused later as the floor
	 * height for pillar approach tiles and rescue.
	 */
	private static final String ENTRY_X_TAG = "anotherscapeTobNylocasEntryX";
	private static final String ENTRY_Y_TAG = "anotherscapeTobNylocasEntryY";
	private static final String ENTRY_Z_TAG = "anotherscapeTobNylocasEntryZ";
	/**
	 * Game time after which a descending add stops flying and is placed on the floor wherever it
	 * is.
	 */
	private static final String ENTRY_DEADLINE_TAG = "anotherscapeTobNylocasEntryDeadline";
	/**
	 * Holds DORMANT, WAVES_ACTIVE or VASILIAS_ACTIVE on the boss.
	 */
	private static final String STATE_TAG = "anotherscapeTobNylocasState";
	/**
	 * Index of the next wave to spawn, counting from 0 up to TOTAL_WAVES.
	 */
	private static final String WAVE_TAG = "anotherscapeTobNylocasWave";
	private static final String NEXT_WAVE_TICK_TAG = "anotherscapeTobNylocasNextWaveTick";
	/**
	 * Last game time processed, so extra tick calls within the same game tick do nothing.
	 */
	private static final String LAST_TICK_TAG = "anotherscapeTobNylocasLastTick";
	private static final String PILLAR_HEALTH_TAG = "anotherscapeTobNylocasPillars";
	private static final String NEXT_PILLAR_VISUAL_TICK_TAG = "anotherscapeTobNylocasPillarVisualTick";
	/**
	 * Pillar index 0 to 3 on an add; its presence switches the add from chasing players to
	 * attacking pillars.
	 */
	private static final String PILLAR_TARGET_TAG = "anotherscapeTobNylocasPillarTarget";
	private static final String NEXT_ATTACK_TAG = "anotherscapeTobNylocasNextAttack";
	private static final String PILLAR_PATH_DEADLINE_TAG = "anotherscapeTobNylocasPillarPathDeadline";
	/**
	 * Approach tile packed with BlockPos.asLong, cached until the target pillar changes.
	 */
	private static final String PILLAR_APPROACH_TAG = "anotherscapeTobNylocasPillarApproach";
	/**
	 * Set once the wipe has been scheduled so it is not queued again on later ticks.
	 */
	private static final String WIPE_PENDING_TAG = "anotherscapeTobNylocasWipePending";
	public static final String VASILIAS_STYLE_TAG = "anotherscapeTobVasiliasStyle";
	private static final String VASILIAS_NEXT_STYLE_TICK_TAG = "anotherscapeTobVasiliasNextStyleTick";

	/**
	 * States are compared with >=, so any value at or above VASILIAS_ACTIVE counts as the boss
	 * phase.
	 */
	private static final int DORMANT = 0;
	private static final int WAVES_ACTIVE = 1;
	private static final int VASILIAS_ACTIVE = 2;
	private static final int TOTAL_WAVES = 4;
	/**
	 * Minimum gap after a spawn; the next wave also waits until every add is dead.
	 */
	private static final int BETWEEN_WAVE_TICKS = 50;
	private static final int VASILIAS_STYLE_TICKS = 140;
	/**
	 * Descent gets 160 ticks before the add is dropped onto the floor.
	 */
	private static final int ENTRY_TIMEOUT_TICKS = 160;
	private static final double ENTRY_SPEED = 1.15D;
	/**
	 * Descent moves at most this many blocks per tick, so an add 3.2 blocks above its tile lands
	 * in about 10 ticks.
	 */
	private static final double WEB_DESCENT_SPEED = 0.32D;
	/**
	 * Arrival radius of 1.5 blocks, squared to avoid a square root.
	 */
	private static final double ENTRY_ARRIVAL_DISTANCE_SQUARED = 2.25D;
	/** Maximum rings searched around an already committed spawn or pillar tile. */
	private static final int SAFE_ENTRY_SEARCH_RADIUS = 12;
	/** Shrinks hitboxes slightly so merely touching a block surface is not a collision. */
	private static final double COLLISION_EPSILON = 1.0E-4D;
	/**
	 * Indexed by Vasilias style: 0 melee, 1 ranged, 2 magic, the same order as styleName and
	 * styleColour.
	 */
	private static final DustParticleOptions[] STYLE_PARTICLES = {
			CombatStyleVisuals.particleFor(RunicEnchantingLogic.CombatStyle.MELEE),
			CombatStyleVisuals.particleFor(RunicEnchantingLogic.CombatStyle.RANGED),
			CombatStyleVisuals.particleFor(RunicEnchantingLogic.CombatStyle.MAGIC),
	};

	/**
	 * Inclusive room bounds in OSRS tile coordinates; the Y values are converted to Minecraft Z in
	 * osrsFootprint.
	 */
	private static final int ROOM_MIN_X = 3287;
	private static final int ROOM_MAX_X = 3303;
	private static final int ROOM_MIN_Y = 4239;
	private static final int ROOM_MAX_Y = 4256;
	/**
	 * Integer division gives 3295 for X and 4247 for Y, since 8495 / 2 truncates.
	 */
	private static final int ROOM_CENTRE_X = (ROOM_MIN_X + ROOM_MAX_X) / 2;
	private static final int ROOM_CENTRE_Y = (ROOM_MIN_Y + ROOM_MAX_Y) / 2;
	static final int ROOM_PLANE = 1;

	/** Web spawn-object origins paired with their room entrance tiles. */
	static final List<SpawnTile> SPAWN_TILES = List.of(
			new SpawnTile(3287, 4248, 3294, 4248), new SpawnTile(3304, 4248, 3297, 4248),
			new SpawnTile(ROOM_CENTRE_X, ROOM_MIN_Y + 1, ROOM_CENTRE_X, ROOM_CENTRE_Y),
			new SpawnTile(3287, 4249, 3294, 4249), new SpawnTile(3304, 4249, 3297, 4249),
			new SpawnTile(ROOM_CENTRE_X + 1, ROOM_MIN_Y + 1, ROOM_CENTRE_X + 1, ROOM_CENTRE_Y));
	/**
	 * Indices 0 and 2 sit near ROOM_MIN_Y and 1 and 3 near ROOM_MAX_Y; attackPillar uses the index
	 * parity to choose which side to approach from.
	 */
	private static final List<AABB> PILLAR_BOUNDS = List.of(
			osrsFootprint(ROOM_MIN_X + 2, ROOM_MIN_X + 4, ROOM_MIN_Y + 3, ROOM_MIN_Y + 5),
			osrsFootprint(ROOM_MIN_X + 2, ROOM_MIN_X + 4, ROOM_MAX_Y - 3, ROOM_MAX_Y - 1),
			osrsFootprint(ROOM_MAX_X - 3, ROOM_MAX_X - 1, ROOM_MIN_Y + 3, ROOM_MIN_Y + 5),
			osrsFootprint(ROOM_MAX_X - 3, ROOM_MAX_X - 1, ROOM_MAX_Y - 3, ROOM_MAX_Y - 1));

	private TobNylocasEncounter() {
	}

	/**
	 * Hides and freezes Vasilias with no target, no AI, no damage, invisible and silent until the
	 * boss phase; once the state reaches VASILIAS_ACTIVE it reveals the boss instead. Other entity
	 * types are ignored.
	 */
	static void configureBoss(OsrsNpcEntity boss) {
		if (boss.getType() != OsrsGeneratedContent.NYLOCAS_VASILIAS.get()) {
			return;
		}
		CompoundTag state = boss.getPersistentData();
		if (state.getInt(STATE_TAG) >= VASILIAS_ACTIVE) {
			revealBoss(boss);
			return;
		}
		boss.setTarget(null);
		boss.getNavigation().stop();
		boss.setNoAi(true);
		boss.setInvulnerable(true);
		boss.setInvisible(true);
		boss.setSilent(true);
	}

	/**
	 * Advances the encounter by at most one step per game tick, reading and writing only the
	 * boss's NBT, and does nothing while no living Theatre Vasilias is in the room.
	 */
	static void tick(ServerLevel level) {
		OsrsNpcEntity boss = boss(level);
		if (boss == null) {
			return;
		}
		CompoundTag state = boss.getPersistentData();
		long now = level.getGameTime();
		if (state.getLong(LAST_TICK_TAG) == now) {
			return;
		}
		state.putLong(LAST_TICK_TAG, now);
		int encounterState = state.getInt(STATE_TAG);
		// The boss phase skips waves, pillars and rescue entirely.
		if (encounterState >= VASILIAS_ACTIVE) {
			revealBoss(boss);
			tickVasilias(level, boss, state, now);
			return;
		}
		// The hidden state is reapplied every wave tick, so anything that reveals the boss early
		// is undone.
		configureBoss(boss);

		List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 2);
		// With no stage players the encounter pauses and keeps its state.
		if (players.isEmpty()) {
			return;
		}
		// The first tick with players arms the waves; wave 0 is due at once and all pillars start
		// at full health.
		if (encounterState == DORMANT) {
			state.putInt(STATE_TAG, WAVES_ACTIVE);
			state.putInt(WAVE_TAG, 0);
			state.putLong(NEXT_WAVE_TICK_TAG, now);
			state.putIntArray(PILLAR_HEALTH_TAG, TobNylocasPillars.fullHealth().snapshot());
			announce(players, "Defend the four pillars! If all four fall, the raid wipes. "
					+ "Match each Nylocas colour with melee, ranged, or magic!",
					ChatFormatting.DARK_PURPLE);
		}
		TobNylocasPillars pillars = pillars(state);
		if (pillars.allDestroyed()) {
			if (!state.getBoolean(WIPE_PENDING_TAG)) {
				state.putBoolean(WIPE_PENDING_TAG, true);
				announce(players, "All four pillars have fallen! The Theatre collapses. Raid wipe!",
						ChatFormatting.DARK_RED);
				// The wipe runs later on the server's task queue, not inside this tick.
				level.getServer().execute(() -> RaidDeathEvents.wipeTheatreEncounter(level));
			}
			return;
		}
		// encounterState still holds the value read before arming, so DORMANT here means the waves
		// were just armed; after that, visuals refresh every 20 ticks.
		if (encounterState == DORMANT || now >= state.getLong(NEXT_PILLAR_VISUAL_TICK_TAG)) {
			TobNylocasPillarVisuals.update(level, pillars.snapshot());
			state.putLong(NEXT_PILLAR_VISUAL_TICK_TAG, now + 20L);
		}

		List<OsrsNpcEntity> adds = waveAdds(level);
		// Rescue runs every wave tick, before the wave check, so stuck adds are moved even while a
		// wave is still alive.
		rescueEmbeddedWaveAdds(level, adds);
		// A new wave needs both zero living adds and the cooldown elapsed, so the real gap is at
		// least 50 ticks and lasts as long as any add survives.
		if (!adds.isEmpty() || now < state.getLong(NEXT_WAVE_TICK_TAG)) {
			return;
		}
		int nextWave = state.getInt(WAVE_TAG);
		// This branch runs once waves 0 to 3 have all spawned and been cleared; the wave counter
		// then reads 4.
		if (nextWave >= TOTAL_WAVES) {
			state.putInt(STATE_TAG, VASILIAS_ACTIVE);
			boss.setNylocasVasiliasStyle(0);
			state.putLong(VASILIAS_NEXT_STYLE_TICK_TAG, now + VASILIAS_STYLE_TICKS);
			revealBoss(boss);
			// The revealed boss starts on a random stage player.
			boss.setTarget(players.get(level.random.nextInt(players.size())));
			level.playSound(null, boss.blockPosition(), SoundEvents.WITHER_SPAWN,
					SoundSource.HOSTILE, 0.75F, 1.35F);
			announce(players, "The final wave falls. Nylocas Vasilias emerges!",
					ChatFormatting.LIGHT_PURPLE);
			announce(players, "Vasilias begins in its red melee form.", ChatFormatting.RED);
			return;
		}
		// The add spawns, then the counter advances, so the announcement shows the wave's 1-based
		// number.
		spawnWave(level, players, nextWave);
		state.putInt(WAVE_TAG, nextWave + 1);
		state.putLong(NEXT_WAVE_TICK_TAG, now + BETWEEN_WAVE_TICKS);
		announce(players, "Nylocas wave " + (nextWave + 1) + "/" + TOTAL_WAVES, ChatFormatting.RED);
	}

	/**
	 * Discards every wave add in the level and removes the pillar visuals; the boss's NBT is left
	 * as it is.
	 */
	static void cleanup(ServerLevel level) {
		waveAdds(level).forEach(Entity::discard);
		TobNylocasPillarVisuals.cleanup(level);
	}

	static boolean isWaveAdd(OsrsNpcEntity npc) {
		return npc.getPersistentData().getBoolean(WAVE_ADD_TAG);
	}

	public static boolean isEnteringRoom(OsrsNpcEntity npc) {
		return isWaveAdd(npc)
				&& npc.getPersistentData().getBoolean(ENTERING_ROOM_TAG);
	}

	/**
	 * True for adds still descending, and for landed adds that carry a pillar target.
	 */
	public static boolean hasScriptedMovement(OsrsNpcEntity npc) {
		return isEnteringRoom(npc)
				|| isWaveAdd(npc)
						&& npc.getPersistentData().contains(PILLAR_TARGET_TAG);
	}

	/**
	 * Drives the scripted movement of one add. Landed pillar attackers go to attackPillar.
	 * Descending adds are moved straight at their entry tile without physics until they arrive or
	 * time out, and are then placed on a safe floor tile.
	 */
	public static void guideIntoRoom(OsrsNpcEntity npc) {
		if (!(hasScriptedMovement(npc)
				&& npc.level() instanceof ServerLevel level)) {
			return;
		}
		if (!isEnteringRoom(npc)) {
			attackPillar(level, npc);
			return;
		}
		CompoundTag state = npc.getPersistentData();
		double targetX = state.getInt(ENTRY_X_TAG) + 0.5D;
		double targetY = state.getInt(ENTRY_Y_TAG);
		double targetZ = state.getInt(ENTRY_Z_TAG) + 0.5D;
		double dx = npc.getX() - targetX;
		double dy = npc.getY() - targetY;
		double dz = npc.getZ() - targetZ;
		// An add counts as arrived within 1.5 blocks of the tile centre.
		boolean arrived = dx * dx + dy * dy + dz * dz
				<= ENTRY_ARRIVAL_DISTANCE_SQUARED;
		boolean timedOut = level.getGameTime()
				>= state.getLong(ENTRY_DEADLINE_TAG);
		if (!arrived && !timedOut) {
			npc.setTarget(null);
			npc.getNavigation().stop();
			npc.noPhysics = true;
			npc.setNoGravity(true);
			Vec3 step = new Vec3(-dx, -dy, -dz);
			// Capping the step at the remaining distance lands the add exactly on the target
			// instead of overshooting; a zero-length step cannot reach here because that case
			// counts as arrived.
			step = step.normalize()
					.scale(Math.min(WEB_DESCENT_SPEED, step.length()));
			npc.setPos(npc.getX() + step.x, npc.getY() + step.y,
					npc.getZ() + step.z);
			npc.setDeltaMovement(Vec3.ZERO);
			npc.fallDistance = 0.0F;
			// Yaw uses Minecraft's convention, atan2(-x, z) in degrees, so the add faces the way
			// it moves.
			npc.setYRot((float) (Math.atan2(-step.x, step.z) * 180.0D / Math.PI));
			npc.setYHeadRot(npc.getYRot());
			npc.yBodyRot = npc.getYRot();
			return;
		}
		BlockPos preferred = BlockPos.containing(targetX, targetY, targetZ);
		// If neither the entry nor the centre has a safe tile, the add stays in its entering state
		// and gets another 20 ticks before the next try.
		if (!moveToSafeRoomPosition(level, npc, preferred)) {
			state.putLong(ENTRY_DEADLINE_TAG, level.getGameTime() + 20L);
			return;
		}
		finishRoomEntry(npc, state, level);
	}

	/**
	 * Restores physics and gravity after descent; adds without a pillar target are aimed at a
	 * random stage player.
	 */
	private static void finishRoomEntry(OsrsNpcEntity npc, CompoundTag state,
			ServerLevel level) {
		state.remove(ENTERING_ROOM_TAG);
		state.remove(ENTRY_DEADLINE_TAG);
		npc.noPhysics = false;
		npc.setNoGravity(false);
		List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 2);
		if (!players.isEmpty() && !state.contains(PILLAR_TARGET_TAG)) {
			npc.setTarget(players.get(level.random.nextInt(players.size())));
		}
	}

	/**
	 * Rebuilt from the boss's snapshot on each use, so every change must be written back, as
	 * attackPillar does after a hit.
	 */
	private static TobNylocasPillars pillars(CompoundTag state) {
		return TobNylocasPillars.restore(state.getIntArray(PILLAR_HEALTH_TAG));
	}

	/**
	 * Walks to a living pillar and repeatedly strikes it.
	 */
	private static void attackPillar(ServerLevel level, OsrsNpcEntity npc) {
		// Without a boss there is no pillar state, so the add is removed.
		OsrsNpcEntity boss = boss(level);
		if (boss == null) {
			npc.discard();
			return;
		}
		CompoundTag bossState = boss.getPersistentData();
		CompoundTag state = npc.getPersistentData();
		TobNylocasPillars pillars = pillars(bossState);
		int previousTarget = state.getInt(PILLAR_TARGET_TAG);
		// previousTarget reads 0 when the tag is absent; a negative result means there is no
		// pillar to attack.
		int target = pillars.nextStanding(previousTarget);
		npc.setTarget(null);
		if (target < 0 || bossState.getBoolean(WIPE_PENDING_TAG)) {
			npc.getNavigation().stop();
			return;
		}
		long now = level.getGameTime();
		AABB pillar = PILLAR_BOUNDS.get(target);
		// The approach tile is recomputed only when the target pillar changes or no tile has been
		// cached yet.
		if (previousTarget != target || !state.contains(PILLAR_APPROACH_TAG)) {
			// Cache an approach tile beside the pillar rather than inside it.
			AABB body = npc.getBoundingBox();
			// Half the body's widest side plus 0.75; for example, a width of 1.0 gives 1.25 blocks
			// from the pillar face.
			double clearance = Math.max(body.getXsize(), body.getZsize()) * 0.5D
					+ 0.75D;
			BlockPos preferred = BlockPos.containing(
					(pillar.minX + pillar.maxX) / 2.0D,
					state.getInt(ENTRY_Y_TAG),
					target % 2 == 0 ? pillar.minZ - clearance
							: pillar.maxZ + clearance);
			// The fourth argument keeps only candidates within attack range of this pillar; if
			// there is none, the add idles and tries again next call.
			BlockPos safe = findSafeRoomPosition(level, npc, preferred, pillar);
			if (safe == null) {
				npc.getNavigation().stop();
				return;
			}
			state.putInt(PILLAR_TARGET_TAG, target);
			state.putLong(PILLAR_APPROACH_TAG, safe.asLong());
			// The add gets 160 ticks of pathing before it is moved onto the approach tile
			// directly.
			state.putLong(PILLAR_PATH_DEADLINE_TAG, now + 160L);
			state.putLong(NEXT_ATTACK_TAG, now + 20L);
		}
		BlockPos approach = BlockPos.of(state.getLong(PILLAR_APPROACH_TAG));
		// Pathing continues while the add is out of range or more than 1.5 blocks above or below
		// its approach tile.
		if (!withinPillarAttackRange(npc.getBoundingBox(), pillar)
				|| Math.abs(npc.getY() - approach.getY()) > 1.5D) {
			// The path is reissued when navigation finishes or every 10 ticks, which keeps it from
			// going stale.
			if (npc.getNavigation().isDone() || npc.tickCount % 10 == 0) {
				npc.getNavigation().moveTo(approach.getX() + 0.5D, approach.getY(),
						approach.getZ() + 0.5D, 1.15D);
			}
			if (now >= state.getLong(PILLAR_PATH_DEADLINE_TAG)) {
				moveToSafeRoomPosition(level, npc, approach);
				state.putLong(PILLAR_PATH_DEADLINE_TAG, now + 160L);
			}
			// Each tick out of range pushes the next strike back, so the first hit lands 20 ticks
			// after the add reaches range.
			state.putLong(NEXT_ATTACK_TAG, now + 20L);
			return;
		}
		npc.getNavigation().stop();
		npc.setDeltaMovement(0.0D, npc.getDeltaMovement().y, 0.0D);
		npc.getLookControl().setLookAt((pillar.minX + pillar.maxX) / 2.0D,
				npc.getEyeY(), (pillar.minZ + pillar.maxZ) / 2.0D);
		// Strikes come at most once every 20 ticks.
		if (now < state.getLong(NEXT_ATTACK_TAG)) {
			return;
		}
		state.putLong(NEXT_ATTACK_TAG, now + 20L);
		// Large Nylocas deal more damage to pillars.
		boolean large = npc.getType() == OsrsGeneratedContent.NYLOCAS_ISCHYROS_LARGE.get()
				|| npc.getType() == OsrsGeneratedContent.NYLOCAS_TOXOBOLOS_LARGE.get()
				|| npc.getType() == OsrsGeneratedContent.NYLOCAS_HAGIOS_LARGE.get();
		// Large adds deal 4 and small adds deal 2; the result is true only when this hit destroys
		// the pillar.
		boolean collapsed = pillars.damage(target, large ? 4 : 2);
		bossState.putIntArray(PILLAR_HEALTH_TAG, pillars.snapshot());
		npc.swing(InteractionHand.MAIN_HAND);
		level.playSound(null, npc.blockPosition(), SoundEvents.STONE_HIT,
				SoundSource.HOSTILE, 0.7F, large ? 0.65F : 1.10F);
		if (collapsed) {
			TobNylocasPillarVisuals.update(level, pillars.snapshot());
			announce(TobRaidFlow.stagePlayers(level, 2),
					"A Nylocas pillar collapses! " + pillars.standingCount() + "/4 remain.",
					ChatFormatting.RED);
		}
	}

	/**
	 * Wave 0 spawns 3 small adds, wave 1 spawns 6 small, wave 2 spawns 3 small and 3 large, and
	 * later waves spawn 6 large plus one small per player beyond the first, capped at 3. For
	 * example, 4 players give 9 adds.
	 */
	private static void spawnWave(ServerLevel level, List<ServerPlayer> players, int wave) {
		List<Supplier<EntityType<OsrsNpcEntity>>> types = new ArrayList<>();
		switch (wave) {
			case 0 -> addSmallSet(types, 1);
			case 1 -> addSmallSet(types, 2);
			case 2 -> {
				addSmallSet(types, 1);
				addLargeSet(types, 1);
			}
			default -> {
				addLargeSet(types, 2);
				int partyBonus = Math.min(3, Math.max(0, players.size() - 1));
				for (int index = 0; index < partyBonus; index++) {
					types.add(smallType(index % 3));
				}
			}
		}
		for (int index = 0; index < types.size(); index++) {
			SpawnTile tile = SPAWN_TILES.get(index % SPAWN_TILES.size());
			// When (wave + index) % 3 is 2 the add gets no pillar target and chases players;
			// otherwise it targets (wave + index) % 4. In wave 0 this gives pillars 0 and 1, then
			// a chaser.
			spawn(level, types.get(index).get(), tile, (wave + index) % 3 == 2 ? -1 : (wave + index) % 4);
		}
	}

	private static void addSmallSet(List<Supplier<EntityType<OsrsNpcEntity>>> types, int count) {
		for (int repeat = 0; repeat < count; repeat++) {
			types.add(OsrsGeneratedContent.NYLOCAS_ISCHYROS::get);
			types.add(OsrsGeneratedContent.NYLOCAS_TOXOBOLOS::get);
			types.add(OsrsGeneratedContent.NYLOCAS_HAGIOS::get);
		}
	}

	private static void addLargeSet(List<Supplier<EntityType<OsrsNpcEntity>>> types, int count) {
		for (int repeat = 0; repeat < count; repeat++) {
			types.add(OsrsGeneratedContent.NYLOCAS_ISCHYROS_LARGE::get);
			types.add(OsrsGeneratedContent.NYLOCAS_TOXOBOLOS_LARGE::get);
			types.add(OsrsGeneratedContent.NYLOCAS_HAGIOS_LARGE::get);
		}
	}

	/**
	 * Maps 0, 1 and any other value to the three small types, so index % 3 cycles through all
	 * three.
	 */
	private static Supplier<EntityType<OsrsNpcEntity>> smallType(int style) {
		return switch (style) {
			case 0 -> OsrsGeneratedContent.NYLOCAS_ISCHYROS::get;
			case 1 -> OsrsGeneratedContent.NYLOCAS_TOXOBOLOS::get;
			default -> OsrsGeneratedContent.NYLOCAS_HAGIOS::get;
		};
	}

	/**
	 * Creates one add, tags it as a descending wave add, and only adds it to the level if a safe
	 * entry tile exists near the room entrance.
	 */
	private static void spawn(ServerLevel level, EntityType<OsrsNpcEntity> type,
			SpawnTile tile, int pillarTarget) {
		Vec3 web = OsrsMapTraversal.prepareObjectOrigin(
				level, tile.osrsX(), tile.osrsY(), 1, 1, 1, 0);
		BlockPos position = BlockPos.containing(web);
		BlockPos entry = OsrsMapTraversal.prepareCoordinate(
				level, tile.entryX(), tile.entryY(), ROOM_PLANE);
		OsrsNpcEntity npc = type.create(level);
		if (npc == null) {
			return;
		}
		// The add starts 2 blocks above the higher of the web origin and the entry floor, so its
		// descent never rises toward the tile.
		npc.moveTo(web.x, Math.max(web.y, entry.getY())
				+ 2.0D, web.z,
				level.random.nextFloat() * 360.0F, 0.0F);
		npc.finalizeSpawn(level, level.getCurrentDifficultyAt(position),
				MobSpawnType.EVENT, null);
		npc.setPersistenceRequired();
		CompoundTag state = npc.getPersistentData();
		state.putBoolean(WAVE_ADD_TAG, true);
		state.putBoolean(ENTERING_ROOM_TAG, true);
		if (pillarTarget >= 0) {
			state.putInt(PILLAR_TARGET_TAG, pillarTarget);
		}
		// The stored entry becomes the nearest safe floor tile, not the raw entrance, so the
		// descent ends on a valid spot.
		BlockPos safeEntry = findSafeRoomPosition(level, npc, entry);
		if (safeEntry == null) {
			return;
		}
		entry = safeEntry;
		state.putInt(ENTRY_X_TAG, entry.getX());
		state.putInt(ENTRY_Y_TAG, entry.getY());
		state.putInt(ENTRY_Z_TAG, entry.getZ());
		state.putLong(ENTRY_DEADLINE_TAG,
				level.getGameTime() + ENTRY_TIMEOUT_TICKS);
		npc.setTarget(null);
		// Physics stays off so the add can pass through the web and walls during descent.
		npc.noPhysics = true;
		npc.setNoGravity(true);
		level.addFreshEntity(npc);
	}

	/**
	 * Except for actively descending web adds, moves wave adds that need rescue to
	 * a safe floor tile near their committed entrance, or near the room centre.
	 */
	private static void rescueEmbeddedWaveAdds(ServerLevel level,
			List<OsrsNpcEntity> adds) {
		for (OsrsNpcEntity npc : adds) {
			if (isEnteringRoom(npc)) {
				continue;
			}
			CompoundTag state = npc.getPersistentData();
			AABB bounds = npc.getBoundingBox();
			// Adds without a stored entry height are judged against their current block height.
			int entryY = state.contains(ENTRY_Y_TAG)
					? state.getInt(ENTRY_Y_TAG) : npc.blockPosition().getY();
			if (!waveAddNeedsRescue(bounds, entryY,
					hasBlockClearance(level, npc, bounds))) {
				continue;
			}
			// Prefers the add's own entry tile and falls back to the room centre.
			BlockPos preferred = state.contains(ENTRY_X_TAG)
					&& state.contains(ENTRY_Y_TAG) && state.contains(ENTRY_Z_TAG)
					? new BlockPos(state.getInt(ENTRY_X_TAG),
							state.getInt(ENTRY_Y_TAG), state.getInt(ENTRY_Z_TAG))
					: OsrsMapTraversal.prepareCoordinate(
							level, ROOM_CENTRE_X, ROOM_CENTRE_Y, ROOM_PLANE);
			moveToSafeRoomPosition(level, npc, preferred);
		}
	}

	/**
	 * Flattens the bounds and room edges into plain coordinates for the room watchdog.
	 */
	private static boolean waveAddNeedsRescue(AABB bounds, int entryY,
			boolean hasClearance) {
		AABB room = roomBounds();
		return TobNylocasRoomWatchdog.needsRescue(bounds.minX, bounds.minY,
				bounds.minZ, bounds.maxX, bounds.maxZ, room.minX, room.minZ,
				room.maxX, room.maxZ, entryY, hasClearance,
				intersectsPillar(bounds));
	}

	/**
	 * Tries the preferred tile, then the room centre; on success the add is placed at the tile
	 * centre with velocity and fall distance cleared.
	 */
	private static boolean moveToSafeRoomPosition(ServerLevel level, OsrsNpcEntity npc,
			BlockPos preferred) {
		BlockPos safe = findSafeRoomPosition(level, npc, preferred);
		if (safe == null) {
			BlockPos centre = OsrsMapTraversal.prepareCoordinate(
					level, ROOM_CENTRE_X, ROOM_CENTRE_Y, ROOM_PLANE);
			safe = findSafeRoomPosition(level, npc, centre);
		}
		if (safe == null) {
			return false;
		}
		npc.getNavigation().stop();
		npc.moveTo(safe.getX() + 0.5D, safe.getY(), safe.getZ() + 0.5D,
				npc.getYRot(), npc.getXRot());
		npc.setDeltaMovement(0.0D, 0.0D, 0.0D);
		npc.fallDistance = 0.0F;
		return true;
	}

	private static BlockPos findSafeRoomPosition(ServerLevel level, OsrsNpcEntity npc,
			BlockPos preferred) {
		return findSafeRoomPosition(level, npc, preferred, null);
	}

	/**
	 * Scans square rings at the preferred height, radius 0 to 12, and returns the first tile whose
	 * moved bounds are inside the room, clear of pillars, in range of any required pillar, above
	 * solid floor and free of blocks. That is 625 tiles at most.
	 */
	private static BlockPos findSafeRoomPosition(ServerLevel level, OsrsNpcEntity npc,
			BlockPos preferred, AABB requiredPillar) {
		for (int radius = 0; radius <= SAFE_ENTRY_SEARCH_RADIUS; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					// Only cells on the ring's edge are tested, so each tile is checked once
					// across all radii.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
						continue;
					}
					BlockPos candidate = preferred.offset(dx, 0, dz);
					// Shifts the current box so its bottom centre sits at the candidate tile's
					// centre.
					AABB bounds = npc.getBoundingBox().move(
							candidate.getX() + 0.5D - npc.getX(),
							candidate.getY() - (double) npc.getY(),
							candidate.getZ() + 0.5D - npc.getZ());
					if (isInsideRoom(bounds) && !intersectsPillar(bounds)
							&& (requiredPillar == null
									|| withinPillarAttackRange(bounds, requiredPillar))
							&& hasFloorSupport(level, npc, bounds)
							&& hasBlockClearance(level, npc, bounds)) {
						return candidate.immutable();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Per-axis gaps are zero when the boxes overlap on that axis; range is 2 blocks horizontally,
	 * so gaps of 1.5 and 1.5 give 4.5 and fall out of range.
	 */
	static boolean withinPillarAttackRange(AABB body, AABB pillar) {
		double dx = Math.max(0.0D, Math.max(pillar.minX - body.maxX,
				body.minX - pillar.maxX));
		double dz = Math.max(0.0D, Math.max(pillar.minZ - body.maxZ,
				body.minZ - pillar.maxZ));
		return dx * dx + dz * dz <= 4.0D;
	}

	/**
	 * Bounds must be wholly inside the room horizontally; height is not checked.
	 */
	private static boolean isInsideRoom(AABB bounds) {
		AABB room = roomBounds();
		return bounds.minX >= room.minX && bounds.maxX <= room.maxX
				&& bounds.minZ >= room.minZ && bounds.maxZ <= room.maxZ;
	}

	private static boolean intersectsPillar(AABB bounds) {
		return intersectsPillar(bounds.minX, bounds.minZ, bounds.maxX,
				bounds.maxZ);
	}

	/**
	 * Strict comparisons let a box that only touches a pillar's face count as clear.
	 */
	static boolean intersectsPillar(double minimumX, double minimumZ,
			double maximumX, double maximumZ) {
		return PILLAR_BOUNDS.stream().anyMatch(pillar ->
				minimumX < pillar.maxX && maximumX > pillar.minX
						&& minimumZ < pillar.maxZ
						&& maximumZ > pillar.minZ);
	}

	private static boolean hasBlockClearance(ServerLevel level, OsrsNpcEntity npc,
			AABB bounds) {
		return level.noCollision(npc, bounds.deflate(COLLISION_EPSILON));
	}

	private static boolean hasFloorSupport(ServerLevel level, OsrsNpcEntity npc,
			AABB bounds) {
		// Requires solid ground in a thin slab just below the bounds.
		AABB support = new AABB(bounds.minX + COLLISION_EPSILON,
				bounds.minY - 0.125D, bounds.minZ + COLLISION_EPSILON,
				bounds.maxX - COLLISION_EPSILON,
				bounds.minY, bounds.maxZ - COLLISION_EPSILON);
		return !level.noCollision(npc, support);
	}

	/**
	 * Undoes the hiding flags from configureBoss; target and navigation are left to the boss's AI.
	 */
	private static void revealBoss(OsrsNpcEntity boss) {
		boss.setInvisible(false);
		boss.setInvulnerable(false);
		boss.setSilent(false);
		boss.setNoAi(false);
	}

	/**
	 * Stores default values when they are missing, then advances melee to ranged to magic and back
	 * every 140 ticks, announcing each change. floorMod keeps a stored negative value within 0 to
	 * 2.
	 */
	private static void tickVasilias(ServerLevel level, OsrsNpcEntity boss,
			CompoundTag state, long now) {
		if (!state.contains(VASILIAS_STYLE_TAG)) {
			state.putInt(VASILIAS_STYLE_TAG, 0);
		}
		if (!state.contains(VASILIAS_NEXT_STYLE_TICK_TAG)) {
			state.putLong(VASILIAS_NEXT_STYLE_TICK_TAG, now + VASILIAS_STYLE_TICKS);
		}
		int style = Math.floorMod(state.getInt(VASILIAS_STYLE_TAG), 3);
		if (now >= state.getLong(VASILIAS_NEXT_STYLE_TICK_TAG)) {
			style = (style + 1) % 3;
			state.putLong(VASILIAS_NEXT_STYLE_TICK_TAG, now + VASILIAS_STYLE_TICKS);
			List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 2);
			announce(players, "Vasilias shifts to its " + styleName(style)
					+ " form\u2014prepare for its attacks!", styleColour(style));
			level.playSound(null, boss.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
					SoundSource.HOSTILE, 0.8F, 0.8F + style * 0.15F);
		}
		boss.setNylocasVasiliasStyle(style);
		// In ranged and magic forms the boss stops walking and its horizontal speed drops to 20%
		// each tick, while vertical motion is kept.
		if (style != 0) {
			boss.getNavigation().stop();
			boss.setDeltaMovement(boss.getDeltaMovement().multiply(0.2D, 1.0D, 0.2D));
		}
		// Sends a 16-particle burst in the style's colour every 10 game ticks.
		if (now % 10L == 0L) {
			level.sendParticles(STYLE_PARTICLES[style], boss.getX(),
					boss.getY() + boss.getBbHeight() * 0.55D, boss.getZ(), 16,
					boss.getBbWidth() * 0.48D,
					boss.getBbHeight() * 0.32D,
					boss.getBbWidth() * 0.48D, 0.01D);
		}
	}

	private static String styleName(int style) {
		return switch (style) {
			case 0 -> "red melee";
			case 1 -> "green ranged";
			default -> "blue magic";
		};
	}

	private static ChatFormatting styleColour(int style) {
		return switch (style) {
			case 0 -> ChatFormatting.RED;
			case 1 -> ChatFormatting.GREEN;
			default -> ChatFormatting.BLUE;
		};
	}

	/**
	 * Returns the first living Vasilias inside the room's full-height box whose raid id matches
	 * the Theatre's, or null.
	 */
	private static OsrsNpcEntity boss(ServerLevel level) {
		return level.getEntitiesOfClass(OsrsNpcEntity.class, roomBounds(),
				npc -> npc.isAlive()
						&& npc.getType() == OsrsGeneratedContent.NYLOCAS_VASILIAS.get()
						&& RaidDestination.THEATRE_OF_BLOOD.raidId()
								.equals(npc.getPersistentData().getString("anotherscapeRaidId")))
				.stream().findFirst().orElse(null);
	}

	/**
	 * Scans every entity in the level, not just the room, so adds that leave the room still count
	 * toward the wave.
	 */
	private static List<OsrsNpcEntity> waveAdds(ServerLevel level) {
		List<OsrsNpcEntity> adds = new ArrayList<>();
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof OsrsNpcEntity npc && npc.isAlive()
					&& isWaveAdd(npc)) {
				adds.add(npc);
			}
		}
		return adds;
	}

	private static AABB roomBounds() {
		return osrsFootprint(ROOM_MIN_X, ROOM_MAX_X, ROOM_MIN_Y, ROOM_MAX_Y);
	}

	/**
	 * X covers tiles minimumX through maximumX inclusive through the +1 on the upper edge; Z is
	 * built from the two OSRS Y edges, with 3 added on the minimumY side.
	 */
	private static AABB osrsFootprint(int minimumX, int maximumX,
			int minimumY, int maximumY) {
		// The footprint spans the full build height vertically.
		return new AABB(OsrsMapData.minecraftX(minimumX), -64.0D,
				OsrsMapData.minecraftZ(maximumY),
				OsrsMapData.minecraftX(maximumX + 1), 320.0D,
				OsrsMapData.minecraftZ(minimumY) + 3.0D);
	}

	private static void announce(List<ServerPlayer> players, String text,
			ChatFormatting colour) {
		Component message = Component.literal(text).withStyle(colour, ChatFormatting.BOLD);
		players.forEach(player -> player.sendSystemMessage(message));
	}

	/**
	 * osrsX and osrsY give the web object origin; entryX and entryY give the room tile on
	 * ROOM_PLANE where the descent ends.
	 */
	record SpawnTile(int osrsX, int osrsY, int entryX, int entryY) {
	}
}
