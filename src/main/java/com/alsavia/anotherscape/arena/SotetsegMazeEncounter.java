/*
 * Runs the two maze phases of a Sotetseg boss fight. A damage hook holds the boss at two-thirds
 * and then one-third of its health and marks a maze as pending. A per-tick driver starts that
 * maze, freezes the boss and keeps each stage-3 player on a random path of tiles. The maze ends
 * once every player reaches the last tile. State is shared through the boss's persistent data
 * (flags, completed count, phase, path, reader UUID, last tick) and each player's persistent data
 * (phase, progress), with the path stored as flat x,y pairs of map tiles.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.VerzikTornadoEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.joml.Vector3f;

/** Theatre of Blood Sotetseg maze: one player sees the path, the party runs it. */
public final class SotetsegMazeEncounter {
    /**
     * Keys stored on the boss; the two player keys below are stored on each participant instead,
     * and the tornado key is an entity tag.
     */
    private static final String ACTIVE_TAG = "anotherscapeSotetsegMazeActive";
    private static final String PENDING_TAG = "anotherscapeSotetsegMazePending";
    private static final String COMPLETED_TAG = "anotherscapeSotetsegMazesCompleted";
    private static final String PHASE_TAG = "anotherscapeSotetsegMazePhase";
    private static final String PATH_TAG = "anotherscapeSotetsegMazePath";
    private static final String READER_TAG = "anotherscapeSotetsegMazeReader";
    private static final String LAST_TICK_TAG = "anotherscapeSotetsegMazeLastTick";
    private static final String TORNADO_SPAWNED_TAG = "anotherscapeSotetsegMazeTornadoSpawned";
    private static final String PLAYER_PHASE_TAG = "anotherscapeSotetsegPlayerMazePhase";
    private static final String PLAYER_PROGRESS_TAG = "anotherscapeSotetsegPlayerMazeProgress";
    private static final String TORNADO_ENTITY_TAG = "anotherscapeSotetsegMazeTornado";
    /**
     * The path climbs one map row per index from y 4310, so 15 tiles end on row 4324, while x
     * wanders inside the five columns 3275 to 3279.
     */
    static final int PATH_START_X = 3277;
    static final int PATH_START_Y = 4310;
    static final int PATH_FINISH_Y = 4324;
    static final int PATH_LENGTH = 15;
    static final int GRID_MIN_X = 3275;
    static final int GRID_MAX_X = 3279;
    private static final float WRONG_TILE_DAMAGE = 8.0F;
    /**
     * Red dust at scale 1.1, sent only to the reader to mark safe tiles.
     */
    private static final DustParticleOptions SAFE_TILE_PARTICLE = new DustParticleOptions(
            new Vector3f(0.95F, 0.04F, 0.04F), 1.1F);

    private SotetsegMazeEncounter() {
    }

    /** Caps damage at the next maze checkpoint and blocks all damage while a maze is pending or active. */
    static void limitDamage(LivingDamageEvent.Pre event) {
        // Only a Sotetseg tagged with the Theatre of Blood raid id is affected; any other damage
        // event passes through unchanged.
        if (!(event.getEntity() instanceof OsrsNpcEntity boss)
                || boss.getType() != OsrsGeneratedContent.SOTETSEG.get()
                || !RaidDestination.THEATRE_OF_BLOOD.raidId().equals(
                boss.getPersistentData().getString("anotherscapeRaidId"))) {
            return;
        }
        CompoundTag state = boss.getPersistentData();
        // All damage is cancelled from the checkpoint until the maze finishes, so the boss cannot
        // drop further before the maze has been run.
        if (state.getBoolean(ACTIVE_TAG) || state.getBoolean(PENDING_TAG)) {
            event.setNewDamage(0.0F);
            return;
        }
        int completed = state.getInt(COMPLETED_TAG);
        // After two completed mazes there is no further checkpoint, and zero or negative hits
        // never trigger one.
        if (completed >= 2 || event.getNewDamage() <= 0.0F) {
            return;
        }

        // Worked example: max health 300 with no mazes done gives checkpoint 200; at 210 health a
        // 25 hit would leave 185, so the damage is cut to 10 and the maze becomes pending.
        float checkpointPercent = completed == 0 ? 0.66666667F : 0.33333334F;
        float checkpoint = boss.getMaxHealth() * checkpointPercent;
        float resultingHealth = boss.getHealth() - event.getNewDamage();
        if (resultingHealth > checkpoint) {
            return;
        }
        // The floor of zero covers a boss already at or below the checkpoint, which then takes no
        // damage but still sets the pending flag.
        event.setNewDamage(Math.max(0.0F, boss.getHealth() - checkpoint));
        state.putBoolean(PENDING_TAG, true);
    }

    /**
     * Per-tick driver: with no living boss in the room it clears maze state, otherwise it starts a
     * pending maze, enforces the path for each player, spawns the tornado and finishes the maze.
     */
    static void tick(ServerLevel level) {
        OsrsNpcEntity boss = boss(level);
        if (boss == null) {
            cleanup(level);
            return;
        }

        CompoundTag state = boss.getPersistentData();
        long now = level.getGameTime();
        // Repeat calls within one game tick return here, so movement checks and damage happen at
        // most once per tick.
        if (state.getLong(LAST_TICK_TAG) == now) {
            return;
        }
        state.putLong(LAST_TICK_TAG, now);

        List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 3);
        // A pending maze waits until at least one stage-3 player is present before it begins.
        if (state.getBoolean(PENDING_TAG) && !state.getBoolean(ACTIVE_TAG) && !players.isEmpty()) {
            begin(level, boss, players);
        }
        if (!state.getBoolean(ACTIVE_TAG)) {
            return;
        }

        // The freeze is reapplied on every active tick, not only in begin, so the boss stays
        // passive for the whole maze.
        boss.setTarget(null);
        boss.getNavigation().stop();
        boss.setNoAi(true);
        boss.setInvulnerable(true);
        if (players.isEmpty()) {
            return;
        }

        int phase = state.getInt(PHASE_TAG);
        int[] path = path(state);
        // A missing tag reads as an empty array and fails validation; a new path is then made,
        // players are reset so the next call teleports them to its start, and the old tornado is
        // removed so a new one can follow.
        if (!isValidPath(path)) {
            path = generatePath(level);
            state.putIntArray(PATH_TAG, path);
            players.forEach(SotetsegMazeEncounter::resetPlayerData);
            cleanupTornado(level);
            state.putBoolean(TORNADO_SPAWNED_TAG, false);
        }
        // Players who join mid-maze, or were just reset, are placed at the start with progress 0.
        ensureParticipants(level, players, phase, path);

        // If the stored reader has left the stage list, a replacement is chosen and the tornado is
        // cleared so it respawns tied to the new reader.
        ServerPlayer reader = reader(level, state, players);
        if (reader == null) {
            cleanupTornado(level);
            state.putBoolean(TORNADO_SPAWNED_TAG, false);
            reader = chooseReader(level, state, players, phase, true);
        }
        // Safe tiles are redrawn every fifth game tick rather than every tick.
        if (reader != null && now % 5L == 0L) {
            showPath(level, reader, path);
        }
        for (ServerPlayer player : players) {
            validatePosition(level, player, phase, path);
        }
        // The tornado appears once, when the reader has reached path index 3.
        if (!state.getBoolean(TORNADO_SPAWNED_TAG) && reader != null
                && reader.getPersistentData().getInt(PLAYER_PROGRESS_TAG) >= 3) {
            spawnTornado(level, boss, reader, path);
            state.putBoolean(TORNADO_SPAWNED_TAG, true);
            announce(players, "The dark tornado enters the maze! Keep moving.", ChatFormatting.DARK_RED);
        }

        // The maze is done only when every listed player is on this phase and standing at index
        // 14, the final tile.
        boolean complete = players.stream().allMatch(player ->
                player.getPersistentData().getInt(PLAYER_PHASE_TAG) == phase
                        && player.getPersistentData().getInt(PLAYER_PROGRESS_TAG) >= PATH_LENGTH - 1);
        if (complete) {
            finish(level, boss, players);
        }
    }

    /**
     * Removes marked tornadoes near the room and clears maze progress from every player assigned
     * to the Theatre of Blood, whether or not they are on this stage.
     */
    static void cleanup(ServerLevel level) {
        level.getEntitiesOfClass(VerzikTornadoEntity.class, roomBounds().inflate(12.0),
                tornado -> tornado.getTags().contains(TORNADO_ENTITY_TAG)).forEach(Entity::discard);
        for (ServerPlayer player : level.players().stream()
                .filter(candidate -> RaidDimension.isAssignedTo(candidate, RaidDestination.THEATRE_OF_BLOOD)).toList()) {
            resetPlayerData(player);
        }
    }

    static void resetPlayerData(ServerPlayer player) {
        player.getPersistentData().remove(PLAYER_PHASE_TAG);
        player.getPersistentData().remove(PLAYER_PROGRESS_TAG);
    }

    /**
     * The phase is one more than the completed count, so the first maze is phase 1 and the second
     * is phase 2.
     */
    private static void begin(ServerLevel level, OsrsNpcEntity boss, List<ServerPlayer> players) {
        CompoundTag state = boss.getPersistentData();
        int phase = state.getInt(COMPLETED_TAG) + 1;
        int[] path = generatePath(level);
        state.remove(PENDING_TAG);
        state.putBoolean(ACTIVE_TAG, true);
        state.putInt(PHASE_TAG, phase);
        state.putIntArray(PATH_TAG, path);
        state.putBoolean(TORNADO_SPAWNED_TAG, false);
        boss.setTarget(null);
        boss.getNavigation().stop();
        boss.setNoAi(true);
        boss.setInvulnerable(true);
        chooseReader(level, state, players, phase, false);
        ensureParticipants(level, players, phase, path);
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.HOSTILE, 1.0F, 0.7F);
        announce(players, "Sotetseg drags the party into maze " + phase + (requiresMazeLeader(players.size())
                ? "/2. Only the chosen leader can see the safe tiles—follow them!"
                : "/2. The safe tiles are visible—run the maze!"), ChatFormatting.DARK_RED);
    }

    /**
     * Increments the completed count, clears all per-maze keys and player progress, then unfreezes
     * the boss and aims it at a random participant.
     */
    private static void finish(ServerLevel level, OsrsNpcEntity boss, List<ServerPlayer> players) {
        CompoundTag state = boss.getPersistentData();
        state.putBoolean(ACTIVE_TAG, false);
        state.putInt(COMPLETED_TAG, state.getInt(COMPLETED_TAG) + 1);
        state.remove(PATH_TAG);
        state.remove(READER_TAG);
        state.remove(PHASE_TAG);
        state.remove(TORNADO_SPAWNED_TAG);
        cleanupTornado(level);
        players.forEach(SotetsegMazeEncounter::resetPlayerData);
        boss.setInvulnerable(false);
        boss.setNoAi(false);
        if (!players.isEmpty()) {
            boss.setTarget(players.get(level.random.nextInt(players.size())));
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.TOTEM_USE,
                SoundSource.HOSTILE, 0.75F, 0.8F);
        announce(players, "The party escapes the maze. Sotetseg is vulnerable again!", ChatFormatting.GREEN);
    }

    /**
     * Players already tagged with this phase are skipped, so calling this every tick does not keep
     * teleporting them back to the start.
     */
    private static void ensureParticipants(ServerLevel level, List<ServerPlayer> players,
                                            int phase, int[] path) {
        for (ServerPlayer player : players) {
            CompoundTag data = player.getPersistentData();
            if (data.getInt(PLAYER_PHASE_TAG) == phase) continue;
            data.putInt(PLAYER_PHASE_TAG, phase);
            data.putInt(PLAYER_PROGRESS_TAG, 0);
            teleportToTile(level, player, path[0], path[1]);
        }
    }

    /** Allows forward movement while tightly constraining sideways movement to the generated path. */
    static void validatePosition(ServerLevel level, ServerPlayer player, int phase, int[] path) {
        CompoundTag data = player.getPersistentData();
        if (data.getInt(PLAYER_PHASE_TAG) != phase) return;
        // The clamp keeps a stored value out of range from indexing past the path array.
        int progress = Mth.clamp(data.getInt(PLAYER_PROGRESS_TAG), 0, PATH_LENGTH - 1);
        int osrsX = OsrsMapData.osrsX(player.blockPosition().getX());
        int osrsY = OsrsMapData.osrsY(player.blockPosition().getZ());
        int nextProgress = progressAt(path, progress, osrsX, osrsY);
        if (nextProgress >= 0) {
            data.putInt(PLAYER_PROGRESS_TAG, nextProgress);
            if (nextProgress > progress) {
                player.playNotifySound(SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.4F,
                        1.0F + nextProgress * 0.035F);
            }
            return;
        }
        // Leaving the path costs 8 damage and returns the player to the tile of their last
        // recorded progress.
        player.hurt(level.damageSources().magic(), WRONG_TILE_DAMAGE);
        teleportToTile(level, player, path[progress * 2], path[progress * 2 + 1]);
        player.sendSystemMessage(Component.literal("Wrong tile! You are pulled back to the last safe tile.")
                .withStyle(ChatFormatting.RED), true);
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.8F, 0.55F);
    }

    /** Returns the progress for the player's tile, or -1 when the tile is off the path. */
    static int progressAt(int[] path, int progress, int osrsX, int osrsY) {
        // A path tile counts if it is at or behind the player's progress or exactly one step
        // ahead; skipping, say, from index 4 to 6 is treated as off the path.
        int tileIndex = pathIndex(path, osrsX, osrsY);
        if (tileIndex >= 0 && tileIndex <= progress + 1) {
            return tileIndex;
        }
        // A diagonal step has two corner tiles, and standing on either of them keeps progress
        // unchanged; both the step ahead and the step just taken are checked.
        if (isTransitionTile(path, progress, osrsX, osrsY) || isTransitionTile(path, progress - 1, osrsX, osrsY)) {
            return progress;
        }
        return -1;
    }

    private static boolean isTransitionTile(int[] path, int progress, int osrsX, int osrsY) {
        // Rejects the step after the final tile and the step before index 0, which the progress-1
        // call produces at the start.
        if (progress < 0 || progress >= PATH_LENGTH - 1) return false;
        int currentX = path[progress * 2];
        int currentY = path[progress * 2 + 1];
        int nextX = path[(progress + 1) * 2];
        int nextY = path[(progress + 1) * 2 + 1];
        // Example: tile (3277,4314) followed by (3278,4315) gives corners (3278,4314) and
        // (3277,4315); a straight step with equal x has no corners.
        return currentX != nextX && ((osrsX == nextX && osrsY == currentY)
                || (osrsX == currentX && osrsY == nextY));
    }

    /**
     * Tiles are unique because y grows by one per index, so the first match is the only match.
     */
    private static int pathIndex(int[] path, int osrsX, int osrsY) {
        for (int index = 0; index < path.length / 2; index++) {
            if (path[index * 2] == osrsX && path[index * 2 + 1] == osrsY) return index;
        }
        return -1;
    }

    /**
     * Each step shifts x by -1, 0 or +1; after the first step, half of the zero results are
     * rerolled to ±1, giving straight steps 1/6 and each side 5/12. The clamp turns a move into a
     * wall into a straight step.
     */
    private static int[] generatePath(ServerLevel level) {
        int[] path = new int[PATH_LENGTH * 2];
        int x = PATH_START_X;
        for (int index = 0; index < PATH_LENGTH; index++) {
            path[index * 2] = x;
            path[index * 2 + 1] = PATH_START_Y + index;
            if (index + 1 < PATH_LENGTH) {
                int change = level.random.nextInt(3) - 1;
                if (index > 0 && change == 0 && level.random.nextBoolean()) {
                    change = level.random.nextBoolean() ? -1 : 1;
                }
                x = Mth.clamp(x + change, GRID_MIN_X, GRID_MAX_X);
            }
        }
        return path;
    }

    /**
     * Requires 30 ints, a start at x 3277, x inside the grid, y rising by exactly one per index,
     * and neighbouring x values differing by at most one.
     */
    static boolean isValidPath(int[] path) {
        if (path.length != PATH_LENGTH * 2 || path[0] != PATH_START_X) return false;
        for (int index = 0; index < PATH_LENGTH; index++) {
            int x = path[index * 2];
            if (x < GRID_MIN_X || x > GRID_MAX_X || path[index * 2 + 1] != PATH_START_Y + index
                    || (index > 0 && Math.abs(x - path[(index - 1) * 2]) > 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each tile is marked by a 3-by-3 block grid of particles placed just above the floor at that
     * tile.
     */
    private static void showPath(ServerLevel level, ServerPlayer reader, int[] path) {
        for (int index = 0; index < path.length / 2; index++) {
            int minX = OsrsMapData.minecraftX(path[index * 2]);
            int minZ = OsrsMapData.minecraftZ(path[index * 2 + 1]);
            BlockPos floor = tilePosition(level, path[index * 2], path[index * 2 + 1]);
            double particleY = floor.getY() + 0.12;
            for (int dx = 0; dx < 3; dx++) {
                for (int dz = 0; dz < 3; dz++) {
                    level.sendParticles(reader, SAFE_TILE_PARTICLE, false,
                            minX + dx + 0.5, particleY, minZ + dz + 0.5,
                            1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    /**
     * The tornado starts on the first path tile and is tagged so the cleanup queries can find it.
     */
    private static void spawnTornado(ServerLevel level, OsrsNpcEntity boss, ServerPlayer reader, int[] path) {
        BlockPos start = tilePosition(level, path[0], path[1]);
        Vec3 spawn = new Vec3(start.getX() + 0.5, start.getY() + 0.25, start.getZ() + 0.5);
        VerzikTornadoEntity tornado = new VerzikTornadoEntity(level, spawn, reader, boss);
        tornado.addTag(TORNADO_ENTITY_TAG);
        level.addFreshEntity(tornado);
    }

    /**
     * Picks a random participant and stores their UUID. With one player only that player is told;
     * with several, the others are told whom to follow.
     */
    @Nullable
    private static ServerPlayer chooseReader(ServerLevel level, CompoundTag state,
                                             List<ServerPlayer> players, int phase, boolean replacement) {
        if (players.isEmpty()) return null;
        ServerPlayer reader = players.get(level.random.nextInt(players.size()));
        state.putUUID(READER_TAG, reader.getUUID());
        if (!requiresMazeLeader(players.size())) {
            reader.sendSystemMessage(Component.literal("The red path is yours to follow. Run the maze!")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
            return reader;
        }
        reader.sendSystemMessage(Component.literal(replacement
                        ? "The maze vision transfers to you. Lead the party!"
                        : "Sotetseg chose you as the maze reader. Only you can see the red path—lead the party!")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        for (ServerPlayer player : players) {
            if (player != reader) {
                player.sendSystemMessage(Component.literal(reader.getGameProfile().getName()
                        + " is the maze reader. Stay directly behind them.").withStyle(ChatFormatting.GOLD));
            }
        }
        return reader;
    }

    /**
     * The path is hidden from the other players only when the party has more than one participant.
     */
    static boolean requiresMazeLeader(int participantCount) {
        return participantCount > 1;
    }

    @Nullable
    private static ServerPlayer reader(ServerLevel level, CompoundTag state, List<ServerPlayer> players) {
        if (!state.hasUUID(READER_TAG)) return null;
        UUID uuid = state.getUUID(READER_TAG);
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    private static int[] path(CompoundTag state) {
        return state.getIntArray(PATH_TAG);
    }

    /**
     * Lands the player at the block centre with level pitch, and clears velocity and fall distance
     * so momentum from before the pull-back does not carry over.
     */
    private static void teleportToTile(ServerLevel level, ServerPlayer player, int osrsX, int osrsY) {
        BlockPos target = tilePosition(level, osrsX, osrsY);
        player.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                player.getYRot(), 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }

    private static BlockPos tilePosition(ServerLevel level, int osrsX, int osrsY) {
        return OsrsMapTraversal.prepareCoordinate(level, osrsX, osrsY, 0);
    }

    @Nullable
    private static OsrsNpcEntity boss(ServerLevel level) {
        return level.getEntitiesOfClass(OsrsNpcEntity.class, roomBounds(), npc -> npc.isAlive()
                        && npc.getType() == OsrsGeneratedContent.SOTETSEG.get()
                        && RaidDestination.THEATRE_OF_BLOOD.raidId().equals(
                                npc.getPersistentData().getString("anotherscapeRaidId"))).stream()
                .findFirst().orElse(null);
    }

    /**
     * The box is widened by 12 blocks so tornadoes that left the room are still removed.
     */
    private static void cleanupTornado(ServerLevel level) {
        level.getEntitiesOfClass(VerzikTornadoEntity.class, roomBounds().inflate(12.0),
                        tornado -> tornado.getTags().contains(TORNADO_ENTITY_TAG))
                .forEach(Entity::discard);
    }

    /**
     * Covers map x 3271 to 3284 and y 4308 to 4334 over the full world height; the maze grid lies
     * inside.
     */
    private static AABB roomBounds() {
        return new AABB(OsrsMapData.minecraftX(3271), -64.0, OsrsMapData.minecraftZ(4334),
                OsrsMapData.minecraftX(3284), 320.0, OsrsMapData.minecraftZ(4308));
    }

    /**
     * Builds one bold coloured message and sends it to every participant.
     */
    private static void announce(List<ServerPlayer> players, String text, ChatFormatting colour) {
        Component message = Component.literal(text).withStyle(colour, ChatFormatting.BOLD);
        players.forEach(player -> player.sendSystemMessage(message));
    }
}
