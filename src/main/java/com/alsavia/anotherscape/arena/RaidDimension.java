/*
 * Sends players into boss encounters and group raids held in OSRS-map dimensions, keeps them
 * inside each encounter's bounds, and sends them back to an exterior, a saved point or world spawn
 * when they leave or log out. Each player's raid id, instance index and return point live in that
 * player's persistent data; assignedDestination and assignedInstance read that state, and a player
 * counts as assigned only while also standing in the matching level. Entry calls
 * prepareDestination first, which loads the level and reuses or spawns the bosses placed from
 * cache coordinates. It then writes the assignment and starts the raid's own flow. Spawned NPCs
 * carry raid id, origin and bounds tags so later searches, health scaling, anchoring and resets
 * can find them. Departure clears every flow's player state and may reset the encounter for
 * whoever remains.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.GreatOlmEncounter;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.quest.BloodMoonRisesQuest;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.osrs.CorruptedGauntletLayout;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.FortisColosseumEntrance;
import com.alsavia.anotherscape.world.osrs.FortisColosseumHall;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Static-only holder; every method reads or writes state through player and NPC persistent data
 * rather than through fields of its own.
 */
public final class RaidDimension {
    /**
     * Non-raid encounters all share this one level, while group raids use the entry of
     * OsrsMapDimension.GROUP_RAID_LEVELS picked by the player's instance index.
     */
    public static final ResourceKey<Level> RAID_LEVEL = OsrsMapDimension.OSRS_LEVEL;
    /**
     * Player key holding the assigned destination's raid id; removing it is what ends an
     * assignment for assignedDestination and isAssignedTo.
     */
    private static final String PLAYER_RAID_TAG = "anotherscapeRaidBoundary";
    /**
     * Player int key for the group-raid instance index; it is written only for raid destinations
     * and removed whenever the assignment is cleared.
     */
    private static final String PLAYER_RAID_INSTANCE_TAG = "anotherscapeRaidInstance";
    /**
     * Player compound key holding the dimension, position and rotation where the orb was used;
     * rememberOrbUseLocation writes it only while no destination is assigned.
     */
    private static final String PLAYER_RETURN_TAG = "anotherscapeRaidReturn";
    /**
     * Set together with the next key by leaveRaidForLogout and consumed once by
     * returnAfterRaidLogout on the following login.
     */
    private static final String RETURN_AFTER_LOGOUT_TAG = "anotherscapeRaidReturnAfterLogout";
    private static final String RETURN_AFTER_LOGOUT_RAID_TAG = "anotherscapeRaidReturnAfterLogoutRaid";
    private static final String TOA_RECONCILE_TICKS_TAG = "anotherscapeToaBossReconcileTicks";
    /**
     * Keys inside the return compound; returnFromCompletedRaid reads them back under the same
     * names.
     */
    private static final String RETURN_DIMENSION_TAG = "dimension";
    private static final String RETURN_X_TAG = "x";
    private static final String RETURN_Y_TAG = "y";
    private static final String RETURN_Z_TAG = "z";
    private static final String RETURN_YAW_TAG = "yaw";
    private static final String RETURN_PITCH_TAG = "pitch";
    /**
     * NPC keys for the anchor: a flag, three coordinates and an optional yaw that
     * tickAnchoredCacheBoss re-applies every tick.
     */
    private static final String CACHE_ANCHORED_TAG = "anotherscapeCacheBossAnchored";
    private static final String CACHE_ANCHOR_X_TAG = "anotherscapeCacheBossAnchorX";
    private static final String CACHE_ANCHOR_Y_TAG = "anotherscapeCacheBossAnchorY";
    private static final String CACHE_ANCHOR_Z_TAG = "anotherscapeCacheBossAnchorZ";
    /**
     * When this yaw key is absent, an anchored NPC is held in place but its facing is left alone.
     */
    private static final String CACHE_ANCHOR_YAW_TAG = "anotherscapeCacheBossAnchorYaw";
    /**
     * alignCoxPortal writes 1 here; a portal proxy reading below 1 (an absent key reads as 0) is
     * realigned once in tickAnchoredCacheBoss.
     */
    private static final String COX_PORTAL_ANCHOR_VERSION_TAG = "anotherscapeCoxPortalAnchorVersion";
    /**
     * Package-visible so other Chambers code can match NPCs by slot; ensureCacheCoxStageNpc
     * rewrites it whenever it reuses an NPC.
     */
    static final String COX_SPAWN_SLOT_TAG = "anotherscapeCoxSpawnSlot";
    /**
     * Packed BlockPos long of the spot a Chambers NPC returns to when constrainCoxNpcToRoom finds
     * it outside its room.
     */
    static final String COX_ROOM_HOME_TAG = "anotherscapeCoxRoomHome";
    /**
     * Slot keys let two NPCs of the same type in the same stage be told apart, as with the two Nex
     * blood reavers in slots 4 and 5.
     */
    private static final String TOB_SPAWN_SLOT_TAG = "anotherscapeTobSpawnSlot";
    private static final String NEX_SPAWN_SLOT_TAG = "anotherscapeNexSpawnSlot";
    /**
     * Stage index shared by every Olm part; constrainCoxNpcToRoom confines only stages 0 through
     * 17, so the Olm parts are never moved back into a room.
     */
    private static final int OLM_STAGE = 18;
    /**
     * The Sotetseg and Xarpus spawn values are package-visible and also feed the Theatre boss
     * table below.
     */
    static final int SOTETSEG_SPAWN_X = 3279;
    static final int SOTETSEG_SPAWN_Y = 4327;
    static final int SOTETSEG_SPAWN_PLANE = 0;
    static final float SOTETSEG_SPAWN_YAW = 0.0F;
    static final int XARPUS_SPAWN_X = 3168;
    static final int XARPUS_SPAWN_Y = 4384;
    static final int XARPUS_SPAWN_PLANE = 1;
    static final float XARPUS_SPAWN_YAW = 180.0F;
    // Great Olm head and hands, each placed from its OSRS object footprint and orientation.
    private static final List<CacheCoxBoss> COX_BOSSES = List.of(
            new CacheCoxBoss(OsrsGeneratedContent.GREAT_OLM_HEAD::get, 3220, 5738, 0, 5, 8, 3, true),
            new CacheCoxBoss(OsrsGeneratedContent.GREAT_OLM_LEFT_HAND::get, 3220, 5743, 0, 5, 8, 3, false),
            new CacheCoxBoss(OsrsGeneratedContent.GREAT_OLM_RIGHT_HAND::get, 3220, 5733, 0, 5, 8, 3, false));
    // Theatre of Blood bosses in stage order.
    private static final List<CacheTobBoss> TOB_BOSSES = List.of(
            new CacheTobBoss(OsrsGeneratedContent.THE_MAIDEN_OF_SUGADINTI::get, 3164, 4446, 0, 270.0F,
                    1.5, -1.5, 0, true),
            new CacheTobBoss(OsrsGeneratedContent.PESTILENT_BLOAT::get, 3298, 4444, 0, 180.0F,
                    0.0, 0.0, 1, false),
            new CacheTobBoss(OsrsGeneratedContent.NYLOCAS_VASILIAS::get, 3295, 4247, 0, 180.0F,
                    0.0, 0.0, 2, false),
            new CacheTobBoss(OsrsGeneratedContent.SOTETSEG::get, SOTETSEG_SPAWN_X, SOTETSEG_SPAWN_Y,
                    SOTETSEG_SPAWN_PLANE, SOTETSEG_SPAWN_YAW, 0.0, 0.0, 3, true),
            new CacheTobBoss(OsrsGeneratedContent.XARPUS_FEEDING::get, XARPUS_SPAWN_X, XARPUS_SPAWN_Y,
                    XARPUS_SPAWN_PLANE, XARPUS_SPAWN_YAW, 0.0, 0.0, 4, true),
            new CacheTobBoss(OsrsGeneratedContent.VERZIK_PHASE1::get, 3168, 4326, 0, 0.0F,
                    0.0, 0.0, 5, true));
    // Nex's four generals hold fixed corners; the two blood reavers roam near their spawn.
    private static final List<CacheNexNpc> NEX_NPCS = List.of(
            new CacheNexNpc(OsrsGeneratedContent.FUMUS::get, 2912, 5216, 0, 135.0F, 0, true),
            new CacheNexNpc(OsrsGeneratedContent.UMBRA::get, 2937, 5216, 0, -135.0F, 1, true),
            new CacheNexNpc(OsrsGeneratedContent.CRUOR::get, 2937, 5190, 0, -45.0F, 2, true),
            new CacheNexNpc(OsrsGeneratedContent.GLACIES::get, 2912, 5190, 0, 45.0F, 3, true),
            new CacheNexNpc(OsrsGeneratedContent.NEX_BLOOD_REAVER::get, 2920, 5200, 0, 90.0F, 4, false),
            new CacheNexNpc(OsrsGeneratedContent.NEX_BLOOD_REAVER::get, 2930, 5200, 0, -90.0F, 5, false));

    /**
     * Not instantiable; all members are static.
     */
    private RaidDimension() {
    }

    /**
     * For a raid, the player's stored instance is reused only when the player is already assigned
     * to this same destination; otherwise the first free instance is taken, with -1 meaning none.
     * Example: a player assigned to Theatre instance 2 who picks the Theatre again gets 2, while
     * picking Chambers gets the first free Chambers instance. Non-raid destinations keep -1 and
     * skip the instance check.
     */
    static boolean teleportToRaid(ServerPlayer player, RaidDestination destination) {
        int instance = -1;
        if (destination.isRaid()) {
            // stream().boxed().findFirst() turns the OptionalInt into an Optional<Integer> so it
            // can chain with orElseGet; an empty stored instance falls through to
            // availableInstance.
            instance = assignedDestination(player).filter(destination::equals)
                    .flatMap(ignored -> assignedInstance(player).stream().boxed().findFirst())
                    .orElseGet(() -> availableInstance(player.server, destination).orElse(-1));
            // Refused before any player state is touched, so a full set of instances leaves the
            // current assignment and return point as they were.
            if (!RaidInstancePolicy.isValid(instance)) {
                player.sendSystemMessage(Component.literal("All five " + destination.displayName().getString()
                        + " raid instances are currently occupied.").withStyle(ChatFormatting.RED));
                return false;
            }
        }
        return teleportToRaid(player, destination, instance);
    }

    /**
     * Entry checks run in a fixed order: quest gate, arena preparation, re-entry handling,
     * departure from an old raid, level preparation, occupancy limits and a landing tile. Only
     * after all pass are the return point, assignment, rewards and teleport written. Returns true
     * only when the player was actually moved in.
     */
    static boolean teleportToRaid(ServerPlayer player, RaidDestination destination, int instance) {
        if (destination == RaidDestination.LOWERNIEL_DRAKAN && !BloodMoonRisesQuest.checkLordDrakanAccess(player)) {
            return false;
        }
        if (!EmeraldBossDistrict.prepareRaidArena(player, destination)) {
            return false;
        }
        // Read before departRaid can clear the player's assignment, because both the re-entry
        // checks and the return-point decision depend on the old state.
        Optional<RaidDestination> previous = assignedDestination(player);
        // Read before departRaid clears the assignment, so the original orb point is kept.
        boolean wasInside = previous.isPresent() && isAssignedTo(player, previous.get());
        // Compared against the stored instance, or -1 when there is none. Example: stored 1,
        // requested 3 gives true, so the player first departs instance 1 before joining instance
        // 3.
        boolean changingInstance = destination.isRaid() && assignedInstance(player).orElse(-1) != instance;
        // Re-entering the same Chambers instance while already inside only recovers the active
        // room; the steps below, including reward start and flow begin, are skipped so raid
        // progress is kept.
        if (destination == RaidDestination.CHAMBERS_OF_XERIC && !changingInstance
                && isAssignedTo(player, destination)) {
            return CoxRaidFlow.recoverActiveRoom(player);
        }
        // Switching destination or instance departs the old one without clearing the return point,
        // so the place where the orb was first used survives; the old encounter may reset for its
        // remaining party.
        if (previous.isPresent() && (previous.get() != destination || changingInstance)) {
            departRaid(player, false);
        }
        // prepareDestination sends its own message before returning null, so this caller only
        // needs to stop.
        ServerLevel level = prepareDestination(player, destination, instance);
        if (level == null) {
            return false;
        }
        // Only other players who are both assigned to this destination and standing in this level
        // block a solo encounter; the entering player is excluded by identity, so re-entry is
        // allowed.
        if (destination.isSoloEncounter() && level.players().stream()
                .anyMatch(other -> other != player && isAssignedTo(other, destination))) {
            player.sendSystemMessage(Component.literal(destination.displayName().getString()
                    + " is a solo encounter and is already occupied."));
            return false;
        }
        // Only a player not yet assigned is counted against the cap. Example: with 8 assigned
        // players in the level a ninth is refused, but one of the eight re-entering is let
        // through.
        if (destination == RaidDestination.TOMBS_OF_AMASCUT && !isAssignedTo(player, destination)
                && level.players().stream().filter(other -> isAssignedTo(other, destination)).count() >= 8L) {
            player.sendSystemMessage(Component.literal("The Tombs of Amascut party is full (8/8).").withStyle(ChatFormatting.RED));
            return false;
        }
        // The wave run is prepared before preparedOrbEntry is asked for a landing, so the landing
        // is computed against the prepared level.
        if (TzHaarWaveFlow.supports(destination)) {
            TzHaarWaveFlow.prepareRun(player, level, destination);
        }
        // When there is no landing the method returns before the return point, assignment and
        // reward tracking are written; any departRaid above has already run.
        Optional<BlockPos> arrival = destination.preparedOrbEntry(level);
        if (arrival.isEmpty()) {
            player.sendSystemMessage(Component.literal("There is no safe landing in "
                    + destination.displayName().getString() + "'s arena. Your orb has not been used.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        BlockPos target = arrival.get();
        // After departRaid the assignment may already be gone, so rememberOrbUseLocation's own
        // guard would no longer stop an overwrite; wasInside is what keeps the point saved on
        // first entry.
        if (!wasInside) {
            rememberOrbUseLocation(player);
        }
        // Written before rewards, flows and scaling, because each of those reads the assignment
        // back through isAssignedTo or assignedDestination.
        assignSelection(player, destination, instance);
        RaidRewards.begin(player, destination);
        // The teleport must come before the flow begins and before party scaling, since
        // isAssignedTo also requires the player to be in the matching level.
        teleportToEntry(player, level, destination, target);
        // Each raid starts its own flow; a TzHaar wave destination gets an immediate tick instead
        // of a begin call.
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            ToaRaidFlow.begin(player);
        } else if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            TobRaidFlow.begin(player);
        } else if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            CoxRaidFlow.begin(player);
        } else if (destination == RaidDestination.CORRUPTED_GAUNTLET) {
            CorruptedGauntletFlow.begin(player);
        } else if (TzHaarWaveFlow.supports(destination)) {
            TzHaarWaveFlow.tick(player);
        }
        // activePartySize now includes the new arrival, so every boss already flagged for party
        // scaling is rescaled for the larger party.
        scaleActivePartyHealth(level, destination);
        beginBossReconciliation(player, destination);
        if (destination == RaidDestination.LOWERNIEL_DRAKAN) {
            BloodMoonRisesQuest.markRooftopRound(player, level);
        }
        // A null player argument makes the sound audible to every nearby player, the arriving one
        // included.
        level.playSound(null, target, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.55F, 1.1F);
        player.sendSystemMessage(Component.translatable("message.anotherscape.awakeners_orb.teleported", destination.displayName()));
        return true;
    }

    /**
     * Chooses the instance the same way as teleportToRaid, but an invalid result is reported by
     * the three-argument overload rather than here.
     */
    public static ServerLevel prepareDestination(ServerPlayer player, RaidDestination destination) {
        int instance = -1;
        if (destination.isRaid()) {
            instance = assignedDestination(player).filter(destination::equals)
                    .flatMap(ignored -> assignedInstance(player).stream().boxed().findFirst())
                    .orElseGet(() -> availableInstance(player.server, destination).orElse(-1));
        }
        return prepareDestination(player, destination, instance);
    }

    /**
     * Returns the level ready for entry, or null after sending the player a message. On success
     * the destination's origin is prepared and its encounter NPCs are reused or spawned, except
     * where a party is already active.
     */
    public static ServerLevel prepareDestination(ServerPlayer player, RaidDestination destination, int instance) {
        if (destination == RaidDestination.LOWERNIEL_DRAKAN && !BloodMoonRisesQuest.checkLordDrakanAccess(player)) {
            return null;
        }
        ResourceKey<Level> levelKey;
        if (destination.isRaid()) {
            // Checked here as well because this public overload can be called directly with any
            // instance value.
            if (!RaidInstancePolicy.isValid(instance)) {
                player.sendSystemMessage(Component.literal("All five " + destination.displayName().getString()
                        + " raid instances are currently occupied.").withStyle(ChatFormatting.RED));
                return null;
            }
            // GROUP_RAID_LEVELS is indexed by instance, and the isValid check above keeps the
            // index in range for it.
            levelKey = OsrsMapDimension.GROUP_RAID_LEVELS.get(instance);
        } else {
            levelKey = RAID_LEVEL;
        }
        // getLevel returns null when the dimension is not loaded on this server, which is reported
        // rather than thrown.
        ServerLevel level = player.server.getLevel(levelKey);
        if (level == null) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.osrs_raid_dimension_missing"));
            return null;
        }
        // The instance is stored before the map-tile and floor checks below, so it stays stored
        // even when a later step returns null.
        if (destination.isRaid()) {
            player.getPersistentData().putInt(PLAYER_RAID_INSTANCE_TAG, instance);
        }
        // The destination's own OSRS tile must exist in the exported map data; without it there is
        // nothing to prepare or spawn on.
        if (OsrsMapData.forServer(level.getServer()).tileAt(destination.plane(), destination.osrsX(), destination.osrsY()).isEmpty()) {
            player.sendSystemMessage(Component.literal("The exported OSRS map has no cache tile for "
                    + destination.displayName().getString() + ".").withStyle(ChatFormatting.RED));
            return null;
        }
        // The returned origin is discarded here; the call is made for its effect on the level
        // before NPC placement.
        destination.preparedOrigin(level);
        // When any player is already assigned in this level, the Theatre, Chambers, Colosseum,
        // Gauntlet and Nex NPC setup is skipped so a running encounter is not respawned for a late
        // arrival. The generic ensureCacheBoss below runs regardless, but it reuses a live boss.
        boolean activeParty = level.players().stream().anyMatch(other -> isAssignedTo(other, destination));
        RaidRewards.prepare(level, destination);
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            ToaRaidFlow.prepare(level);
        } else if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            TobRaidFlow.prepare(level);
            // On failure no Theatre boss is spawned at all, because ensureCacheTheatreBosses
            // resolves every floor before placing anything.
            if (!activeParty && !ensureCacheTheatreBosses(level)) {
                player.sendSystemMessage(Component.literal("The Theatre has an unavailable encounter floor. Please try entering again.").withStyle(ChatFormatting.RED));
                return null;
            }
        } else if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            CoxRaidFlow.prepare(level);
            if (!activeParty) {
                ensureCacheOlm(level);
            }
        } else if (destination == RaidDestination.FORTIS_COLOSSEUM) {
            if (!activeParty) {
                ColosseumFlow.prepare(level);
            }
        } else if (destination == RaidDestination.CORRUPTED_GAUNTLET) {
            if (!activeParty) {
                CorruptedGauntletFlow.prepare(level);
            }
        } else {
            // Covers every destination not handled above, including Nex; Nex also needs its
            // generals and reavers.
            ensureCacheBoss(level, destination);
            if (destination == RaidDestination.NEX && !activeParty) {
                ensureCacheNexNpcs(level);
            }
        }
        return level;
    }

    /**
     * Prepares the destination's map and also places its primary boss for the Corrupted Gauntlet and
     * Fortis Colosseum, which are otherwise left empty.
     */
    public static ServerLevel prepareSightseeingDestination(ServerPlayer player, RaidDestination destination) {
        ServerLevel level = prepareDestination(player, destination);
        if (level == null) {
            return null;
        }
        // ensureCacheBoss reuses a live boss, so calling this more than once does not stack copies
        // of the Gauntlet or Colosseum boss.
        if (destination == RaidDestination.CORRUPTED_GAUNTLET || destination == RaidDestination.FORTIS_COLOSSEUM) {
            ensureCacheBoss(level, destination);
        }
        return level;
    }

    /**
     * Looks for live NPCs of the boss type tagged with this raid id inside the destination bounds
     * widened by 8 blocks, keeps the one nearest the boss position and discards the rest. The
     * survivor is re-tagged and returned; with none, a new boss is created, tagged and added.
     * Returns null only when the entity type cannot create an instance.
     */
    static OsrsNpcEntity ensureCacheBoss(ServerLevel level, RaidDestination destination) {
        BlockPos origin = destination.preparedOrigin(level);
        Vec3 bossPosition = destination.preparedBossPosition(level);
        // Block position used only to look up local difficulty for finalizeSpawn.
        BlockPos difficultyPosition = BlockPos.containing(bossPosition);
        // The 8-block widening catches a boss that has wandered slightly past the raid radius.
        AABB search = bounds(origin, destination).inflate(8.0D);
        OsrsNpcEntity existing = retainSingleEncounterNpc(level.getEntitiesOfClass(OsrsNpcEntity.class, search,
                npc -> npc.isAlive()
                && destination.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId"))
                && npc.getType() == destination.bossType().get()), bossPosition.x, bossPosition.y, bossPosition.z);
        if (existing != null) {
            // Re-tagging refreshes origin, bounds, respawn data and party health scaling for the
            // current party.
            tagCacheRaidPart(existing, destination, origin, true);
            // Bosses that anchor facing are snapped back to the boss position and yaw each time
            // this runs, not only on spawn.
            if (destination.anchorsBossFacing()) {
                placeCacheBoss(existing, bossPosition.x, bossPosition.y, bossPosition.z, destination.yaw());
                anchorCacheBossFacing(existing, bossPosition.x, bossPosition.y, bossPosition.z, destination.yaw());
            }
            if (destination == RaidDestination.THE_INFERNO) {
                ZukShieldEncounter.ensure(existing);
            }
            return existing;
        }

        // The cast relies on the boss type producing OsrsNpcEntity instances; create may still
        // return null.
        OsrsNpcEntity boss = (OsrsNpcEntity) destination.bossType().get().create(level);
        if (boss == null) {
            return null;
        }
        placeCacheBoss(boss, bossPosition.x, bossPosition.y, bossPosition.z, destination.yaw());
        // Placed before finalizeSpawn so spawn setup sees the final position; persistence keeps
        // the boss from despawning when no player is near.
        boss.finalizeSpawn(level, level.getCurrentDifficultyAt(difficultyPosition), MobSpawnType.STRUCTURE, null);
        boss.setPersistenceRequired();
        // Tagged before addFreshEntity so the NPC is already identifiable as a raid boss when it
        // enters the world.
        tagCacheRaidPart(boss, destination, origin, true);
        if (destination.anchorsBossFacing()) {
            anchorCacheBossFacing(boss, bossPosition.x, bossPosition.y, bossPosition.z, destination.yaw());
        }
        level.addFreshEntity(boss);
        if (destination == RaidDestination.THE_INFERNO) {
            ZukShieldEncounter.ensure(boss);
        }
        return boss;
    }

    /**
     * Places every Theatre of Blood boss, reusing live ones. Returns false without spawning anything
     * when a boss floor cannot be prepared.
     */
    static boolean ensureCacheTheatreBosses(ServerLevel level) {
        BlockPos raidOrigin = RaidDestination.THEATRE_OF_BLOOD.preparedOrigin(level);
        List<Vec3> positions = new ArrayList<>();
        // First pass: every target is resolved before anything spawns, and the first floor that
        // cannot be prepared returns false. Either all six bosses are placed or none.
        for (CacheTobBoss placement : TOB_BOSSES) {
            Vec3 target;
            // Stage 5 sits at the throne position; stage 3 uses the NPC-spawn preparation and
            // every other stage uses plain coordinate preparation.
            if (placement.stage() == 5) {
                target = TobFinalBossEncounters.verzikThronePosition(level);
            } else {
                Optional<BlockPos> prepared = placement.stage() == 3
                        ? OsrsMapTraversal.tryPrepareNpcSpawn(level, placement.osrsX(), placement.osrsY(), placement.plane())
                        : OsrsMapTraversal.tryPrepareCoordinate(level, placement.osrsX(), placement.osrsY(), placement.plane());
                if (prepared.isEmpty()) {
                    return false;
                }
                // Only the Maiden has nonzero offsets. Example: a prepared tile at (100, 64, 200)
                // has bottom centre (100.5, 64, 200.5), so she lands at (102.0, 64, 199.0).
                target = Vec3.atBottomCenterOf(prepared.get()).add(placement.offsetX(), 0.0D, placement.offsetZ());
            }
            positions.add(target);
        }
        for (int index = 0; index < TOB_BOSSES.size(); index++) {
            CacheTobBoss placement = TOB_BOSSES.get(index);
            Vec3 target = positions.get(index);
            BlockPos position = BlockPos.containing(target);
            double targetX = target.x;
            double targetY = target.y;
            double targetZ = target.z;
            EntityType<OsrsNpcEntity> type = placement.type().get();
            // The search box reaches 30 blocks horizontally and 18 vertically around the target,
            // so a boss that has moved within its room is still found and kept instead of
            // duplicated.
            OsrsNpcEntity existing = retainSingleEncounterNpc(level.getEntitiesOfClass(OsrsNpcEntity.class, new AABB(position).inflate(30.0D, 18.0D, 30.0D),
                    npc -> npc.isAlive() && npc.getType() == type
                            && RaidDestination.THEATRE_OF_BLOOD.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId"))),
                    targetX,
                    targetY,
                    targetZ);
            if (existing != null) {
                tagCacheRaidPart(existing, RaidDestination.THEATRE_OF_BLOOD, raidOrigin, false);
                // The stage tag is rewritten on reuse so an existing boss always carries its table
                // stage.
                existing.getPersistentData().putInt("anotherscapeRaidStage", placement.stage());
                if (placement.stage() == 2) {
                    TobNylocasEncounter.configureBoss(existing);
                }
                // Stationary bosses are snapped back and anchored; on reuse, the mobile ones
                // (Bloat and the Nylocas boss) keep wherever they currently are.
                if (placement.stationary()) {
                    placeCacheBoss(existing, targetX, targetY, targetZ, placement.yaw());
                    anchorCacheBoss(existing, targetX, targetY, targetZ);
                    if (placement.stage() == 5) {
                        // Verzik stays at her throne position without falling.
                        existing.setNoGravity(true);
                    }
                }
            } else {
                OsrsNpcEntity boss = type.create(level);
                if (boss != null) {
                    // A new boss always starts at its target with the table yaw, whether or not it
                    // is stationary.
                    placeCacheBoss(boss, targetX, targetY, targetZ, placement.yaw());
                    boss.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.STRUCTURE, null);
                    boss.setPersistenceRequired();
                    tagCacheRaidPart(boss, RaidDestination.THEATRE_OF_BLOOD, raidOrigin, false);
                    boss.getPersistentData().putInt("anotherscapeRaidStage", placement.stage());
                    if (placement.stage() == 2) {
                        TobNylocasEncounter.configureBoss(boss);
                    }
                    if (placement.stationary()) {
                        anchorCacheBoss(boss, targetX, targetY, targetZ);
                        if (placement.stage() == 5) {
                            boss.setNoGravity(true);
                        }
                    }
                    level.addFreshEntity(boss);
                }
            }
        }
        // Runs after every boss has been placed or reused, including the stage 5 boss the throne
        // fixtures belong with.
        TobFinalBossEncounters.ensureVerzikRoomFixtures(level);
        return true;
    }

    /**
     * Places the six Nex NPCs from NEX_NPCS, one per slot. Matching also requires the slot tag, so
     * the two blood reavers of one type are kept apart: slot 4 never absorbs slot 5.
     */
    private static void ensureCacheNexNpcs(ServerLevel level) {
        RaidDestination destination = RaidDestination.NEX;
        BlockPos raidOrigin = destination.preparedOrigin(level);
        for (CacheNexNpc placement : NEX_NPCS) {
            BlockPos position = OsrsMapTraversal.prepareCoordinate(level, placement.osrsX(), placement.osrsY(), placement.plane());
            EntityType<OsrsNpcEntity> type = placement.type().get();
            // The 8-block horizontal and 12-block vertical box keeps the nearest tagged NPC per
            // slot and discards any duplicate found there.
            OsrsNpcEntity existing = retainSingleEncounterNpc(level.getEntitiesOfClass(OsrsNpcEntity.class,
                            new AABB(position).inflate(8.0D, 12.0D, 8.0D),
                            candidate -> candidate.isAlive()
                                    && candidate.getType() == type
                                    && destination.raidId().equals(candidate.getPersistentData().getString("anotherscapeRaidId"))
                                    && candidate.getPersistentData().getInt(NEX_SPAWN_SLOT_TAG) == placement.slot()),
                    position.getX() + 0.5D,
                    position.getY(),
                    position.getZ() + 0.5D);
            // Block centre of the prepared tile, used for both reuse and new placement.
            double x = position.getX() + 0.5D;
            double y = position.getY();
            double z = position.getZ() + 0.5D;
            if (existing != null) {
                tagCacheRaidPart(existing, destination, raidOrigin, false);
                // Generals are snapped back and held facing their corner yaw; reused reavers are
                // left where they stand.
                if (placement.stationary()) {
                    placeCacheBoss(existing, x, y, z, placement.yaw());
                    anchorCacheBossFacing(existing, x, y, z, placement.yaw());
                }
                continue;
            }
            OsrsNpcEntity npc = type.create(level);
            if (npc == null) {
                continue;
            }
            placeCacheBoss(npc, x, y, z, placement.yaw());
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.STRUCTURE, null);
            npc.setPersistenceRequired();
            tagCacheRaidPart(npc, destination, raidOrigin, false);
            npc.getPersistentData().putInt(NEX_SPAWN_SLOT_TAG, placement.slot());
            if (placement.stationary()) {
                anchorCacheBossFacing(npc, x, y, z, placement.yaw());
            } else {
                // Reavers roam within 24 blocks of their spawn tile instead of being anchored.
                npc.restrictTo(position, 24);
            }
            level.addFreshEntity(npc);
        }
    }

    /**
     * Places the three Olm parts; the search covers the whole Chambers bounds widened by 8 blocks.
     * Unlike the other placers, found parts are always moved back to the computed origin and
     * re-anchored. Returns the head, or null when the head could not be created.
     */
    private static OsrsNpcEntity ensureCacheOlm(ServerLevel level) {
        RaidDestination destination = RaidDestination.CHAMBERS_OF_XERIC;
        BlockPos raidOrigin = destination.preparedOrigin(level);
        AABB search = bounds(raidOrigin, destination).inflate(8.0D);
        OsrsNpcEntity head = null;
        for (CacheCoxBoss placement : COX_BOSSES) {
            // The origin is derived from the object's footprint and orientation, so it need not be
            // a block centre.
            Vec3 origin = OsrsMapTraversal.prepareCoxObjectOrigin(level, OLM_STAGE,
                    placement.osrsX(), placement.osrsY(), placement.plane(),
                    placement.sourceSizeX(), placement.sourceSizeY(), placement.sourceOrientation());
            BlockPos position = BlockPos.containing(origin);
            EntityType<OsrsNpcEntity> type = placement.type().get();
            OsrsNpcEntity boss = retainSingleEncounterNpc(level.getEntitiesOfClass(OsrsNpcEntity.class, search,
                            npc -> npc.isAlive()
                            && npc.getType() == type
                            && destination.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId"))),
                    origin.x, origin.y, origin.z);
            // Only a newly created part gets finalizeSpawn and addFreshEntity; placement, tags and
            // anchor below apply to reused parts as well.
            boolean spawned = boss == null;
            if (spawned) {
                boss = type.create(level);
                if (boss == null) {
                    continue;
                }
            }
            // The low two bits select a quarter turn. Example: orientation 3 gives 3 & 3 = 3, so
            // yaw 270; orientation 5 would give 1, so yaw 90.
            float yaw = 90.0F * (placement.sourceOrientation() & 3);
            placeCacheBoss(boss, origin.x, origin.y, origin.z, yaw);
            if (spawned) {
                boss.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.STRUCTURE, null);
            }
            boss.setPersistenceRequired();
            // Only the head is tagged as the reward-bearing primary part; both hands get false.
            tagCacheRaidPart(boss, destination, raidOrigin, placement.rewardHead());
            boss.getPersistentData().putInt("anotherscapeRaidStage", OLM_STAGE);
            GreatOlmEncounter.markPart(boss, placement.rewardHead());
            anchorCacheBoss(boss, origin.x, origin.y, origin.z);
            if (spawned) {
                level.addFreshEntity(boss);
            }
            if (placement.rewardHead()) {
                head = boss;
            }
        }
        return head;
    }

    /**
     * Finds or spawns the Chambers NPC for one stage and slot. Returns null when the floor cannot
     * be prepared, a guardian slot is already defeated or already used this run, a new NPC has no
     * clear spot, or the level refuses it.
     */
    static OsrsNpcEntity ensureCacheCoxStageNpc(ServerLevel level, Supplier<EntityType<OsrsNpcEntity>> typeSupplier,
            int osrsX, int osrsY, int plane, int stage, int slot, boolean anchored) {
        EntityType<OsrsNpcEntity> type = typeSupplier.get();
        Vec3 portalOrigin = null;
        BlockPos position;
        try {
            // The abyssal portal is placed at its scene origin rather than at a map tile;
            // portalOrigin stays null for every other type.
            if (type == OsrsGeneratedContent.ABYSSAL_PORTAL.get()) {
                portalOrigin = CoxAbyssalPortal.sceneOrigin(level);
                position = BlockPos.containing(portalOrigin);
            } else {
                position = OsrsMapTraversal.prepareCoxCoordinate(level, stage, osrsX, osrsY, plane);
            }
        } catch (IllegalStateException unavailableFloor) {
            return null;
        }
        // Mobile NPCs and a few large anchored ones are moved to a free spot inside their room.
        boolean needsClearFootprint = !anchored
                || type == OsrsGeneratedContent.COX_GUARDIAN_CM.get()
                || type == OsrsGeneratedContent.DEATHLY_RANGER.get()
                || type == OsrsGeneratedContent.DEATHLY_MAGE.get();
        // At stage 6 any type with a vanguard role is matched regardless of slot, and
        // retainSingleRole then keeps one NPC per role.
        boolean uniqueVanguardRole = stage == 6 && CoxVanguardEncounter.role(type) >= 0;
        boolean guardianSlot = stage == 12 && type == OsrsGeneratedContent.COX_GUARDIAN_CM.get();
        List<OsrsNpcEntity> matches = new ArrayList<>();
        // Scans every entity in the level rather than a box; isCurrentCoxRun drops NPCs stamped by
        // an earlier run.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc
                    // Scavenger beasts waiting to respawn still count as present.
                    && (!npc.isRemoved() && (npc.isAlive()
                            || type == OsrsGeneratedContent.SCAVENGER_BEAST_CM.get()
                                    && npc.getPersistentData().getBoolean("anotherscapeSlayerRespawn")))
                    && npc.getType() == type && isCurrentCoxRun(npc)
                    && npc.getPersistentData().getInt("anotherscapeRaidStage") == stage
                    && (uniqueVanguardRole
                            || npc.getPersistentData().getInt(COX_SPAWN_SLOT_TAG) == slot)) {
                matches.add(npc);
            }
        }
        // The survivor is chosen one of three ways: guardian slots by CoxGuardianEncounter,
        // vanguard roles by CoxVanguardEncounter, and everything else as the match nearest the
        // tile centre.
        OsrsNpcEntity existing = guardianSlot
                ? CoxGuardianEncounter.retainSlot(level, slot)
                : uniqueVanguardRole
                ? CoxVanguardEncounter.retainSingleRole(matches)
                : retainSingleEncounterNpc(matches, position.getX() + 0.5D, position.getY(),
                        position.getZ() + 0.5D);
        // A defeated guardian slot stays empty for the rest of the run.
        if (guardianSlot && CoxRaidRunSavedData.get(level).hasDefeated(stage, slot)) {
            return null;
        }
        if (existing != null) {
            // Rewritten on reuse because a vanguard matched by role may carry a different slot.
            existing.getPersistentData().putInt(COX_SPAWN_SLOT_TAG, slot);
            if (needsClearFootprint) {
                // With no clear spot the reused NPC is returned as found, without updating its
                // home, respawn setup or room confinement.
                Optional<BlockPos> safe = safeCoxNpcPosition(level, existing, stage, position);
                if (safe.isEmpty()) {
                    return existing;
                }
                position = safe.get();
            }
            // The stored home is what constrainCoxNpcToRoom returns the NPC to later.
            existing.getPersistentData().putLong(COX_ROOM_HOME_TAG, position.asLong());
            CoxRaidFlow.configureScavengerRespawn(existing);
            constrainCoxNpcToRoom(existing);
            // Only when the reused NPC still collides with blocks after confinement is it moved
            // onto the clear spot, with navigation and velocity stopped so it stays there.
            if (needsClearFootprint && level.getBlockCollisions(existing,
                    existing.getBoundingBox().deflate(1.0E-3D)).iterator().hasNext()) {
                existing.getNavigation().stop();
                existing.setDeltaMovement(Vec3.ZERO);
                existing.setPos(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D);
            }
            // Large anchored types are re-anchored at the clear spot facing 180, so the tick keeps
            // them there rather than at the original tile.
            if (anchored && needsClearFootprint) {
                placeCacheBoss(existing, position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D, 180.0F);
                anchorCacheBoss(existing, position);
            }
            if (portalOrigin != null) {
                alignCoxPortal(existing, portalOrigin);
            }
            return existing;
        }
        if (guardianSlot && CoxRaidRunSavedData.get(level).hasSpawned(stage, slot)) {
            // A guardian slot is spawned at most once per run.
            return null;
        }
        OsrsNpcEntity npc = type.create(level);
        if (npc == null) {
            return null;
        }
        double x = position.getX() + 0.5D;
        double y = position.getY();
        double z = position.getZ() + 0.5D;
        // Placed and finalized before the search because safeCoxNpcPosition measures the NPC's own
        // bounding box.
        placeCacheBoss(npc, x, y, z, 180.0F);
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.STRUCTURE, null);
        if (needsClearFootprint) {
            Optional<BlockPos> safe = safeCoxNpcPosition(level, npc, stage, position);
            if (safe.isEmpty()) {
                return null;
            }
            position = safe.get();
            x = position.getX() + 0.5D;
            y = position.getY();
            z = position.getZ() + 0.5D;
            placeCacheBoss(npc, x, y, z, 180.0F);
        }
        npc.setPersistenceRequired();
        // tagCacheRaidPart also stamps the current run through CoxRaidRunSavedData, which
        // isCurrentCoxRun checks later.
        tagCacheRaidPart(npc, RaidDestination.CHAMBERS_OF_XERIC, RaidDestination.CHAMBERS_OF_XERIC.preparedOrigin(level), false);
        npc.getPersistentData().putInt("anotherscapeRaidStage", stage);
        npc.getPersistentData().putInt(COX_SPAWN_SLOT_TAG, slot);
        npc.getPersistentData().putLong(COX_ROOM_HOME_TAG, position.asLong());
        CoxRaidFlow.configureScavengerRespawn(npc);
        if (anchored) {
            anchorCacheBoss(npc, x, y, z);
        }
        if (portalOrigin != null) {
            alignCoxPortal(npc, portalOrigin);
        }
        // Null is returned when addFreshEntity refuses the NPC, even though it was fully tagged.
        return level.addFreshEntity(npc) ? npc : null;
    }

    /**
     * Finds the nearest position, searching outward in square rings, where the NPC's box fits inside
     * the room, stands on a solid floor, is not in fluid and does not collide with blocks.
     */
    static Optional<BlockPos> safeCoxNpcPosition(ServerLevel level, OsrsNpcEntity npc, int stage,
            BlockPos intended) {
        // The room supplies the X and Z limits that every candidate body must stay within.
        CoxRaidLayout.Room room = CoxRaidLayout.room(stage);
        // The box is shifted so the NPC's feet sit at the origin, letting the same shape be moved
        // onto each candidate tile.
        AABB relative = npc.getBoundingBox().move(-npc.getX(), -npc.getY(), -npc.getZ());
        final int maxRadius = 18;
        final int maxVerticalSearch = 6;
        for (int radius = 0; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells on the ring's edge are tried. Radius 0 is just the intended tile
                    // and radius 1 adds its 8 neighbours, so nearer tiles always win.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    for (int vertical = 0; vertical <= maxVerticalSearch; vertical++) {
                        // Heights are tried in the order 0, -1, +1, -2, +2, -3, +3, preferring the
                        // intended level and then alternating downward and upward.
                        int dy = vertical == 0 ? 0
                                : vertical % 2 == 1 ? -((vertical + 1) / 2) : vertical / 2;
                        BlockPos feet = intended.offset(dx, dy, dz);
                        AABB body = relative.move(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D)
                                .deflate(0.001D);
                        if (body.minX < room.targetMinX() || body.maxX > room.targetMaxXExclusive()
                                || body.minZ < room.targetMinZ()
                                || body.maxZ > room.targetMaxZExclusive()) {
                            continue;
                        }
                        if (!level.getFluidState(feet).isEmpty()) {
                            continue;
                        }
                        BlockPos floor = feet.below();
                        // A thin column at the floor block's centre must meet its collision shape,
                        // so a full block or slab counts as floor while a shape that misses the
                        // centre does not.
                        if (!Shapes.joinIsNotEmpty(level.getBlockState(floor).getCollisionShape(level, floor),
                                Shapes.box(0.49D, 0.0D, 0.49D, 0.51D, 1.0D, 0.51D), BooleanOp.AND)) {
                            continue;
                        }
                        if (!level.getBlockCollisions(npc, body).iterator().hasNext()) {
                            return Optional.of(feet);
                        }
                    }
                }
            }
        }
        // Reached after 37 by 37 columns at seven heights each, 9,583 candidates, have all failed.
        return Optional.empty();
    }

    /**
     * Finds or spawns the Theatre NPC for one stage and slot, matched inside a box 24 wide and 14
     * high around the prepared tile. A reused NPC is moved only when anchored. Returns null when
     * the tile cannot be prepared or the type cannot create an instance.
     */
    static OsrsNpcEntity ensureCacheTobStageNpc(ServerLevel level, Supplier<EntityType<OsrsNpcEntity>> typeSupplier,
            int osrsX, int osrsY, int plane, int stage, int slot, boolean anchored) {
        Optional<BlockPos> prepared = OsrsMapTraversal.tryPrepareCoordinate(level, osrsX, osrsY, plane);
        if (prepared.isEmpty()) {
            return null;
        }
        BlockPos position = prepared.get();
        double x = position.getX() + 0.5D;
        double y = position.getY();
        double z = position.getZ() + 0.5D;
        EntityType<OsrsNpcEntity> type = typeSupplier.get();
        OsrsNpcEntity existing = retainSingleEncounterNpc(level.getEntitiesOfClass(OsrsNpcEntity.class,
                new AABB(position).inflate(24.0D, 14.0D, 24.0D),
                candidate -> candidate.isAlive()
                        && candidate.getType() == type
                        && RaidDestination.THEATRE_OF_BLOOD.raidId().equals(candidate.getPersistentData().getString("anotherscapeRaidId"))
                        && candidate.getPersistentData().getInt("anotherscapeRaidStage") == stage
                        && candidate.getPersistentData().getInt(TOB_SPAWN_SLOT_TAG) == slot),
                x,
                y,
                z);
        if (existing != null) {
            if (anchored) {
                placeCacheBoss(existing, x, y, z, 180.0F);
                anchorCacheBoss(existing, x, y, z);
            }
            return existing;
        }
        OsrsNpcEntity npc = type.create(level);
        if (npc == null) {
            return null;
        }
        placeCacheBoss(npc, x, y, z, 180.0F);
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.STRUCTURE, null);
        npc.setPersistenceRequired();
        // Tagged as a non-primary part with the Theatre origin, so it gets no Slayer respawn but
        // is still scaled as a raid NPC.
        tagCacheRaidPart(npc, RaidDestination.THEATRE_OF_BLOOD, RaidDestination.THEATRE_OF_BLOOD.preparedOrigin(level), false);
        npc.getPersistentData().putInt("anotherscapeRaidStage", stage);
        npc.getPersistentData().putInt(TOB_SPAWN_SLOT_TAG, slot);
        if (anchored) {
            anchorCacheBoss(npc, x, y, z);
        }
        // The new NPC is returned without checking whether the level accepted it.
        level.addFreshEntity(npc);
        return npc;
    }

    /**
     * Invalidating the run first means any NPC still stamped with it would fail isCurrentCoxRun
     * from here on.
     */
    static void removeCoxStageNpcs(ServerLevel level) {
        CoxRaidRunSavedData.get(level).invalidate();
        List<Entity> retired = new ArrayList<>();
        // Every NPC tagged for Chambers is collected, dead or alive, and discarded after the scan
        // so the entity iteration is not changed while it runs.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity
                    && RaidDestination.CHAMBERS_OF_XERIC.raidId().equals(
                            entity.getPersistentData().getString("anotherscapeRaidId"))) {
                retired.add(entity);
            }
        }
        retired.forEach(Entity::discard);
    }

    /**
     * True only for a living-or-dead NPC in a server level that is tagged for Chambers and stamped
     * with the run CoxRaidRunSavedData currently owns.
     */
    static boolean isCurrentCoxRun(OsrsNpcEntity npc) {
        return npc.level() instanceof ServerLevel level
                && RaidDestination.CHAMBERS_OF_XERIC.raidId().equals(
                        npc.getPersistentData().getString("anotherscapeRaidId"))
                && CoxRaidRunSavedData.get(level).owns(npc.getPersistentData());
    }

    /**
     * Sets yaw on entity, body and head and levels the pitch, so the NPC faces the given direction
     * from its first tick.
     */
    private static void placeCacheBoss(OsrsNpcEntity boss, double x, double y, double z, float yaw) {
        boss.moveTo(x, y, z, yaw, 0.0F);
        boss.setYRot(yaw);
        boss.setYBodyRot(yaw);
        boss.setYHeadRot(yaw);
        boss.setXRot(0.0F);
    }

    /**
     * Converts a block to its bottom centre before storing the anchor.
     */
    private static void anchorCacheBoss(OsrsNpcEntity boss, BlockPos position) {
        anchorCacheBoss(boss, position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D);
    }

    /**
     * Only stores the anchor; tickAnchoredCacheBoss is what holds the NPC there.
     */
    private static void anchorCacheBoss(OsrsNpcEntity boss, double x, double y, double z) {
        CompoundTag tag = boss.getPersistentData();
        tag.putBoolean(CACHE_ANCHORED_TAG, true);
        tag.putDouble(CACHE_ANCHOR_X_TAG, x);
        tag.putDouble(CACHE_ANCHOR_Y_TAG, y);
        tag.putDouble(CACHE_ANCHOR_Z_TAG, z);
    }

    /** Anchors the boss at a position and also keeps it facing the given yaw. */
    public static void anchorCacheBossFacing(OsrsNpcEntity boss, double x, double y, double z, float yaw) {
        // The yaw key is what makes tickAnchoredCacheBoss also restore facing.
        anchorCacheBoss(boss, x, y, z);
        boss.getPersistentData().putFloat(CACHE_ANCHOR_YAW_TAG, yaw);
    }

    public static boolean isAnchoredCacheBoss(OsrsNpcEntity boss) {
        // False for any NPC never anchored, because the boolean reads false when absent.
        return boss.getPersistentData().getBoolean(CACHE_ANCHORED_TAG);
    }

    /**
     * Portals are pinned at the scene origin with gravity off, and their home is set to the same
     * block so room confinement agrees with the anchor.
     */
    private static void alignCoxPortal(OsrsNpcEntity portal, Vec3 origin) {
        placeCacheBoss(portal, origin.x, origin.y, origin.z, 0.0F);
        anchorCacheBossFacing(portal, origin.x, origin.y, origin.z, 0.0F);
        portal.setNoGravity(true);
        portal.getPersistentData().putLong(COX_ROOM_HOME_TAG, BlockPos.containing(origin).asLong());
        portal.getPersistentData().putInt(COX_PORTAL_ANCHOR_VERSION_TAG, 1);
    }

    /** Re-applies an anchored boss's stored position and facing each tick. */
    public static void tickAnchoredCacheBoss(OsrsNpcEntity boss) {
        // A current-run portal proxy whose version is below 1 is realigned once; after that the
        // version check stops it repeating.
        if (CoxAbyssalPortal.isSceneProxy(boss) && isCurrentCoxRun(boss)
                && boss.getPersistentData().getInt(COX_PORTAL_ANCHOR_VERSION_TAG) < 1
                && boss.level() instanceof ServerLevel level) {
            alignCoxPortal(boss, CoxAbyssalPortal.sceneOrigin(level));
        }
        // Runs before the anchor check so Chambers NPCs that are not anchored are still confined
        // to their rooms.
        constrainCoxNpcToRoom(boss);
        CompoundTag tag = boss.getPersistentData();
        if (!tag.getBoolean(CACHE_ANCHORED_TAG)) {
            return;
        }

        // Navigation and velocity are cleared each tick so the NPC does not drift before the next
        // reset.
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setPos(tag.getDouble(CACHE_ANCHOR_X_TAG), tag.getDouble(CACHE_ANCHOR_Y_TAG), tag.getDouble(CACHE_ANCHOR_Z_TAG));
        // Tag type 5 is float; facing is restored only when anchorCacheBossFacing stored a yaw.
        if (tag.contains(CACHE_ANCHOR_YAW_TAG, 5)) {
            float yaw = tag.getFloat(CACHE_ANCHOR_YAW_TAG);
            boss.setYRot(yaw);
            boss.setYBodyRot(yaw);
            boss.setYHeadRot(yaw);
            boss.setXRot(0.0F);
        }
        // Inferno bosses also tick the shield encounter from here.
        if (RaidDestination.THE_INFERNO.raidId().equals(tag.getString("anotherscapeRaidId"))) {
            ZukShieldEncounter.tick(boss);
        }
    }

    /** Keeps Chambers of Xeric NPCs and their targets inside their own room. */
    static void constrainCoxNpcToRoom(OsrsNpcEntity npc) {
        // Skipped for dead NPCs, those outside a server level and those not stamped with the
        // current run.
        if (!(npc.level() instanceof ServerLevel level) || !npc.isAlive() || !isCurrentCoxRun(npc)) {
            return;
        }
        CompoundTag tag = npc.getPersistentData();
        int stage = tag.getInt("anotherscapeRaidStage");
        // Stages outside 0 to 17, which includes the Olm stage, and anchored NPCs are left alone
        // here.
        if (stage < 0 || stage >= OLM_STAGE || isAnchoredCacheBoss(npc)) {
            return;
        }
        CoxRaidLayout.Room room = CoxRaidLayout.room(stage);
        // A target standing outside the room is dropped so the NPC stops chasing out of it.
        boolean targetOutside = npc.getTarget() != null
                && !room.containsTarget(npc.getTarget().blockPosition());
        if (targetOutside) {
            npc.setTarget(null);
            npc.getNavigation().stop();
        }
        AABB body = npc.getBoundingBox().deflate(1.0E-3D);
        // The body must be fully inside the room's X and Z limits and the feet at Y 8 or above;
        // failing either counts as outside.
        if (body.minX >= room.targetMinX() && body.maxX <= room.targetMaxXExclusive()
                && body.minZ >= room.targetMinZ() && body.maxZ <= room.targetMaxZExclusive()
                && npc.getY() >= 8.0D) {
            return;
        }

        // Outside the room: move back to the stored home, or to the room's reference tile.
        BlockPos home = tag.contains(COX_ROOM_HOME_TAG, 4)
                ? BlockPos.of(tag.getLong(COX_ROOM_HOME_TAG)) : null;
        if (home == null || !room.containsTarget(home)) {
            try {
                home = OsrsMapTraversal.prepareCoxCoordinate(level, stage,
                        room.referenceX(), room.referenceY(), room.sourcePlane());
            } catch (IllegalStateException unavailableFloor) {
                return;
            }
        }
        // The NPC is moved only when a clear spot exists near the chosen home; otherwise it stays
        // where it is until a later call.
        Optional<BlockPos> safe = safeCoxNpcPosition(level, npc, stage, home);
        if (safe.isEmpty()) {
            return;
        }
        home = safe.get();
        // The found spot becomes the new home, so later returns start from a spot already known to
        // fit.
        tag.putLong(COX_ROOM_HOME_TAG, home.asLong());
        npc.getNavigation().stop();
        npc.setTarget(null);
        npc.setDeltaMovement(Vec3.ZERO);
        npc.fallDistance = 0.0F;
        npc.setPos(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D);
    }

    /**
     * Writes the tags every search, scaling and reset step matches on: raid id, origin, radii and
     * height, plus respawn data for a primary boss.
     */
    private static void tagCacheRaidPart(OsrsNpcEntity boss, RaidDestination destination, BlockPos origin, boolean primaryBoss) {
        CompoundTag tag = boss.getPersistentData();
        tag.putBoolean("anotherscapeCacheNativeEncounter", true);
        tag.putBoolean("anotherscapeArenaPrimaryBoss", primaryBoss);
        tag.putString("anotherscapeRaidId", destination.raidId());
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            // Chambers NPCs are also stamped with the current run so isCurrentCoxRun can tell them
            // apart from stale ones.
            CoxRaidRunSavedData.get((ServerLevel) boss.level()).tag(tag);
        }
        tag.putInt("anotherscapeRaidOriginX", origin.getX());
        tag.putInt("anotherscapeRaidOriginY", origin.getY());
        tag.putInt("anotherscapeRaidOriginZ", origin.getZ());
        tag.putInt("anotherscapeRaidRadiusX", destination.radiusX());
        tag.putInt("anotherscapeRaidRadiusZ", destination.radiusZ());
        tag.putInt("anotherscapeRaidHeight", destination.height());
        // Only the primary boss of a non-raid encounter respawns through Slayer.
        boolean anchoredRespawn = primaryBoss && !destination.isRaid();
        tag.putBoolean("anotherscapeSlayerRespawn", anchoredRespawn);
        if (anchoredRespawn) {
            tag.putString("anotherscapeSlayerRespawnType", BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).toString());
            tag.putInt("anotherscapeSlayerRespawnX", origin.getX());
            tag.putInt("anotherscapeSlayerRespawnY", origin.getY());
            tag.putInt("anotherscapeSlayerRespawnZ", origin.getZ());
            tag.putFloat("anotherscapeSlayerRespawnYaw", destination.yaw());
            // 600 ticks is 30 seconds at the standard 20 ticks per second.
            boss.setRespawnDelayTicks(600);
        } else {
            // Clearing these keys keeps a boss re-tagged as non-respawning from holding older
            // respawn data.
            tag.remove("anotherscapeSlayerRespawnType");
            tag.remove("anotherscapeSlayerRespawnX");
            tag.remove("anotherscapeSlayerRespawnY");
            tag.remove("anotherscapeSlayerRespawnZ");
            tag.remove("anotherscapeSlayerRespawnYaw");
            tag.remove("anotherscapeRespawnDelayTicks");
        }
        // Primary bosses and every raid NPC are scaled to the number of living assigned players in
        // this level.
        if (primaryBoss || destination.isRaid()) {
            RaidBossHealthScaling.scale(boss, activePartySize((ServerLevel) boss.level(), destination));
        }
    }

    /**
     * Keeps the match nearest to (x, y, z) by squared distance and discards every other one. An
     * empty list returns null and discards nothing.
     */
    static OsrsNpcEntity retainSingleEncounterNpc(List<OsrsNpcEntity> matches, double x, double y, double z) {
        OsrsNpcEntity survivor = matches.stream()
                .min(Comparator.comparingDouble(npc -> npc.distanceToSqr(x, y, z)))
                .orElse(null);
        if (survivor != null) {
            matches.stream().filter(npc -> npc != survivor).forEach(Entity::discard);
        }
        return survivor;
    }

    private static void scaleActivePartyHealth(ServerLevel level, RaidDestination destination) {
        // Tombs of Amascut is left out of this rescale.
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            return;
        }
        int partySize = activePartySize(level, destination);
        // Chambers and Theatre are searched over their whole raid areas; other destinations over
        // their own bounds.
        AABB bounds = destination == RaidDestination.CHAMBERS_OF_XERIC ? CoxRaidLayout.bounds()
                : destination == RaidDestination.THEATRE_OF_BLOOD ? osrsBounds(3136, 4220, 3368, 4490)
                : bounds(destination.preparedOrigin(level), destination);
        // Only NPCs already flagged as party-scaled are rescaled, so unrelated NPCs in the area
        // keep their health.
        level.getEntitiesOfClass(OsrsNpcEntity.class, bounds,
                npc -> npc.isAlive()
                && destination.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId"))
                && npc.getPersistentData().getBoolean("anotherscapeRaidPartyHealthScaled"))
                .forEach(npc -> RaidBossHealthScaling.scale(npc, partySize));
    }

    private static int activePartySize(ServerLevel level, RaidDestination destination) {
        // Counts living players assigned here. Example: three assigned players with one dead gives
        // a party of 2.
        return (int) level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> isAssignedTo(player, destination))
                .count();
    }

    /** Re-scales a party-scaled NPC's health to the current party size. */
    public static void reapplyInheritedPartyHealth(OsrsNpcEntity npc) {
        // Non-server levels and NPCs without the scaled flag are left unchanged.
        if (!(npc.level() instanceof ServerLevel level)
                || !npc.getPersistentData().getBoolean("anotherscapeRaidPartyHealthScaled")) {
            return;
        }
        RaidDestination.byRaidId(npc.getPersistentData().getString("anotherscapeRaidId")).ifPresent(destination -> {
            // The inherited scale is cleared first so scaling starts from the base value, not from
            // a value already scaled for an earlier party.
            RaidBossHealthScaling.clearInheritedScale(npc);
            RaidBossHealthScaling.scale(npc, activePartySize(level, destination));
        });
    }

    public static float scalePartyBossIncomingDamage(OsrsNpcEntity npc, float amount) {
        // Delegates to RaidBossHealthScaling so incoming damage follows the same party scaling.
        return RaidBossHealthScaling.scaleIncomingDamage(npc, amount);
    }

    public static void constrain(ServerPlayer player) {
        // Players not assigned, or assigned but outside the matching level, are not constrained.
        Optional<RaidDestination> assigned = assignedDestination(player);
        if (assigned.isEmpty() || !isAssignedTo(player, assigned.get())) {
            return;
        }
        RaidDestination destination = assigned.get();
        // Standing in the Colosseum lobby never counts as leaving.
        if (destination == RaidDestination.FORTIS_COLOSSEUM
                && FortisColosseumEntrance.containsLobbyMinecraftBlock(player.blockPosition().getX(),
                player.blockPosition().getZ())) {
            return;
        }
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            if (!ToaRaidFlow.isInsideRaidMap(player)) {
                leaveRaidAndReturn(player);
                player.displayClientMessage(Component.literal("You left the Tombs of Amascut map, so the raid reset and you returned outside its OSRS entrance.")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            // A fall more than 24 blocks below the entry returns the player to the current staging
            // point instead of resetting the raid.
            if (player.getY() < destination.preparedEntry((ServerLevel) player.level()).getY() - 24.0D) {
                rescueFromMapFall(player, (ServerLevel) player.level(), destination);
            } else if (!isInsideFullRaidCache(player, destination)) {
                leaveRaidAndReturn(player);
                player.displayClientMessage(Component.literal("You left the raid map, so the raid reset and you returned outside its OSRS entrance.")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            if (player.getY() < destination.preparedEntry((ServerLevel) player.level()).getY() - 24.0D) {
                rescueFromMapFall(player, (ServerLevel) player.level(), destination);
            } else if (!isInsideFullCoxCache(player.blockPosition())) {
                CoxRaidFlow.recoverActiveRoom(player);
                player.displayClientMessage(Component.literal("You left the Chambers route and were returned to the current room. Your raid progress was kept.")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        if (destination == RaidDestination.CORRUPTED_GAUNTLET) {
            if (CorruptedGauntletFlow.isBelowActiveFloor(player)) {
                rescueFromMapFall(player, (ServerLevel) player.level(), destination);
            } else if (!CorruptedGauntletFlow.containsActiveArea(player)) {
                leaveRaidAndReturn(player);
                player.displayClientMessage(Component.literal("You left the Corrupted Gauntlet, so the run reset and you returned to your entry point.")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        // Generic encounters use their prepared origin with a 2-block margin. Example: origin X
        // 1000 and radius 20 trigger a reset only once the player's X goes below 978 or above
        // 1022.
        BlockPos origin = destination.preparedOrigin((ServerLevel) player.level());
        if (player.getY() < origin.getY() - 24.0D) {
            rescueFromMapFall(player, (ServerLevel) player.level(), destination);
            return;
        }
        int radiusX = destination.radiusX();
        int radiusZ = destination.radiusZ();
        double margin = 2.0D;
        boolean outside = player.getX() < origin.getX() - radiusX - margin
                || player.getX() > origin.getX() + radiusX + margin
                || player.getZ() < origin.getZ() - radiusZ - margin
                || player.getZ() > origin.getZ() + radiusZ + margin;
        if (outside) {
            leaveRaidAndReturn(player);
            player.displayClientMessage(Component.literal("You left the raid boundary, so the encounter reset and you returned to your entry point.")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    static void constrainProgression(ServerPlayer player) {
    }

    static boolean isLockedProgressionGate(ServerPlayer player, BlockPos position) {
        return false;
    }

    /**
     * Present only when the player is assigned, in the matching level, and standing inside the
     * destination's area as contains defines it.
     */
    public static Optional<RaidDestination> selectedDestination(ServerPlayer player) {
        Optional<RaidDestination> assigned = assignedDestination(player);
        if (assigned.isEmpty() || !isAssignedTo(player, assigned.get())) {
            return Optional.empty();
        }
        return assigned.filter(destination -> contains(player, destination));
    }

    static Optional<RaidDestination> assignedDestination(ServerPlayer player) {
        return RaidDestination.byRaidId(player.getPersistentData().getString(PLAYER_RAID_TAG));
    }

    public static OptionalInt assignedInstance(ServerPlayer player) {
        // getInt yields 0 for an absent key, so the type-3 presence check keeps an absent tag from
        // reading as instance 0.
        int instance = player.getPersistentData().getInt(PLAYER_RAID_INSTANCE_TAG);
        return player.getPersistentData().contains(PLAYER_RAID_INSTANCE_TAG, 3)
                && RaidInstancePolicy.isValid(instance) ? OptionalInt.of(instance) : OptionalInt.empty();
    }

    public static Optional<ServerLevel> assignedLevel(ServerPlayer player) {
        // Resolves the level from the assignment alone, without requiring the player to be in it.
        Optional<RaidDestination> destination = assignedDestination(player);
        if (destination.isEmpty()) {
            return Optional.empty();
        }
        if (!destination.get().isRaid()) {
            return Optional.ofNullable(player.server.getLevel(RAID_LEVEL));
        }
        int instance = assignedInstance(player).orElse(-1);
        return RaidInstancePolicy.isValid(instance)
                ? Optional.ofNullable(player.server.getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(instance)))
                : Optional.empty();
    }

    public static boolean isRaidLevel(ResourceKey<Level> dimension) {
        return RAID_LEVEL.equals(dimension) || OsrsMapDimension.isGroupRaidWorld(dimension);
    }

    public static OptionalInt availableInstance(MinecraftServer server, RaidDestination destination) {
        // Non-raid destinations share RAID_LEVEL and have no instances.
        if (!destination.isRaid()) {
            return OptionalInt.empty();
        }
        return RaidInstancePolicy.firstAvailable(instance -> {
            // An unloaded instance level counts as occupied, so it is never handed out.
            ServerLevel level = server.getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(instance));
            // An instance is occupied while any player assigned to this raid is in it.
            return level == null || level.players().stream().anyMatch(player -> isAssignedTo(player, destination));
        });
    }

    public static boolean isActiveRaidParticipant(ServerPlayer player) {
        // True only while selectedDestination finds the player inside the raid area.
        return selectedDestination(player).isPresent();
    }

    /** True while the player is assigned to a destination and is in its level, wherever they stand. */
    public static boolean hasRaidAssignment(ServerPlayer player) {
        // Unlike isActiveRaidParticipant, this does not check where in the level the player
        // stands.
        return assignedDestination(player)
                .filter(destination -> isAssignedTo(player, destination))
                .isPresent();
    }

    public static boolean isInsideRaidDistrict(BlockPos position, RaidDestination destination) {
        // Chambers and the Gauntlet use their layout areas instead of a radius around the origin.
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            return isInsideFullCoxCache(position);
        }
        if (destination == RaidDestination.CORRUPTED_GAUNTLET) {
            return CorruptedGauntletLayout.contains(position)
                    || CorruptedGauntletArena.containsMinecraft(position);
        }
        if (destination == RaidDestination.FORTIS_COLOSSEUM
                && FortisColosseumEntrance.containsLobbyMinecraftBlock(position.getX(), position.getZ())) {
            // The Fortis lobby counts as part of the district.
            return true;
        }
        // Uses the fixed dimension origin with a 3-block margin. Example: origin X 500 and radius
        // 10 accept block X from 487 to 513.
        BlockPos origin = destination.dimensionOrigin();
        int radiusX = destination.radiusX() + 3;
        int radiusZ = destination.radiusZ() + 3;
        return position.getX() >= origin.getX() - radiusX && position.getX() <= origin.getX() + radiusX
                && position.getZ() >= origin.getZ() - radiusZ && position.getZ() <= origin.getZ() + radiusZ;
    }

    public static boolean isAssignedTo(ServerPlayer player, RaidDestination destination) {
        // A different or absent assigned destination is rejected first.
        if (assignedDestination(player).filter(destination::equals).isEmpty()) {
            return false;
        }
        // A raid also needs a valid instance whose level matches the player's current dimension.
        if (!destination.isRaid()) {
            return player.level().dimension().equals(RAID_LEVEL);
        }
        int instance = assignedInstance(player).orElse(-1);
        return RaidInstancePolicy.isValid(instance)
                && player.level().dimension().equals(OsrsMapDimension.GROUP_RAID_LEVELS.get(instance));
    }

    public static void assignSelection(ServerPlayer player, RaidDestination destination) {
        // Falls back to the current dimension's index in GROUP_RAID_LEVELS; indexOf gives -1
        // outside those levels, which the overload treats as invalid and clears.
        int instance = assignedInstance(player).orElseGet(() ->
                OsrsMapDimension.GROUP_RAID_LEVELS.indexOf(player.level().dimension()));
        assignSelection(player, destination, instance);
    }

    public static void assignSelection(ServerPlayer player, RaidDestination destination, int instance) {
        // The raid id is written even when the instance is invalid, leaving an assignment without
        // an instance.
        player.getPersistentData().putString(PLAYER_RAID_TAG, destination.raidId());
        if (destination.isRaid() && RaidInstancePolicy.isValid(instance)) {
            player.getPersistentData().putInt(PLAYER_RAID_INSTANCE_TAG, instance);
        } else {
            player.getPersistentData().remove(PLAYER_RAID_INSTANCE_TAG);
        }
        beginBossReconciliation(player, destination);
    }

    /** Copies the source's group raid and instance to the target, if the source has both. */
    public static boolean copyGroupRaidAssignment(ServerPlayer source, ServerPlayer target) {
        // Only raid destinations with a stored valid instance are copied; anything else returns
        // false and leaves the target unchanged.
        Optional<RaidDestination> destination = assignedDestination(source).filter(RaidDestination::isRaid);
        OptionalInt instance = assignedInstance(source);
        if (destination.isEmpty() || instance.isEmpty()) {
            return false;
        }
        assignSelection(target, destination.get(), instance.getAsInt());
        return true;
    }

    public static void rememberReturnLocation(ServerPlayer player) {
        // Inherits the guard in rememberOrbUseLocation, so it writes nothing while a destination
        // is assigned.
        rememberOrbUseLocation(player);
    }

    public static void clearSelection(ServerPlayer player) {
        // Resets every flow's player state and the assignment, but neither resets the encounter
        // nor moves the player, and the return point is kept.
        CorruptedGauntletFlow.restoreAndResetPlayer(player);
        CoxRaidFlow.resetPlayer(player);
        ToaRaidFlow.resetPlayer(player);
        TobRaidFlow.resetPlayer(player);
        ColosseumFlow.resetPlayer(player);
        TzHaarWaveFlow.resetPlayer(player);
        RaidRewards.clearCompletion(player);
        player.getPersistentData().remove(PLAYER_RAID_TAG);
        player.getPersistentData().remove(PLAYER_RAID_INSTANCE_TAG);
        player.getPersistentData().remove(TOA_RECONCILE_TICKS_TAG);
    }

    static void tickBossReconciliation(ServerPlayer player) {
        player.getPersistentData().remove(TOA_RECONCILE_TICKS_TAG);
    }

    private static void beginBossReconciliation(ServerPlayer player, RaidDestination destination) {
        player.getPersistentData().remove(TOA_RECONCILE_TICKS_TAG);
    }

    public static boolean leaveRaid(ServerPlayer player) {
        // Clears the return point too, so a later return uses a raid exterior or falls back to
        // world spawn.
        return departRaid(player, true);
    }

    /** Leaves the assigned raid and returns the player to its exit or their recorded point. */
    public static boolean leaveRaidAndReturn(ServerPlayer player) {
        // Captured before departRaid clears it, because returnFromCompletedRaid needs the
        // destination to pick a raid's exterior.
        Optional<RaidDestination> assigned = assignedDestination(player);
        if (assigned.isEmpty()) {
            return false;
        }
        // The return point is kept here so returnFromCompletedRaid can still use it.
        departRaid(player, false);
        returnFromCompletedRaid(player, assigned.get());
        return true;
    }

    /**
     * Leaves the raid on logout and marks the player to be returned outside it on the next login.
     */
    public static void leaveRaidForLogout(ServerPlayer player) {
        Optional<RaidDestination> assigned = assignedDestination(player);
        // Only a player standing in the assigned level is marked; a stale assignment elsewhere is
        // left as is.
        if (assigned.isEmpty() || !isAssignedTo(player, assigned.get())) {
            return;
        }
        // departRaid returns false only when nothing is assigned, which the guard above rules out,
        // so the flag is written whenever this line is reached.
        if (departRaid(player, false)) {
            player.getPersistentData().putBoolean(RETURN_AFTER_LOGOUT_TAG, true);
            player.getPersistentData().putString(RETURN_AFTER_LOGOUT_RAID_TAG, assigned.get().raidId());
        }
    }

    /** Returns a player who logged out inside a raid and tells them where they were sent. */
    public static void returnAfterRaidLogout(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(RETURN_AFTER_LOGOUT_TAG)) {
            return;
        }
        // Both flags are removed before the teleport so a later login does not repeat it.
        player.getPersistentData().remove(RETURN_AFTER_LOGOUT_TAG);
        Optional<RaidDestination> destination = RaidDestination.byRaidId(
                player.getPersistentData().getString(RETURN_AFTER_LOGOUT_RAID_TAG));
        player.getPersistentData().remove(RETURN_AFTER_LOGOUT_RAID_TAG);
        boolean restoredPreferredPoint = returnFromCompletedRaid(player, destination.orElse(null));
        String message;
        // The message depends on where the player landed: Chambers exterior, another raid's
        // exterior, the saved orb point, or world spawn.
        if (destination.filter(raid -> raid == RaidDestination.CHAMBERS_OF_XERIC).isPresent()
                && restoredPreferredPoint) {
            message = "You left Chambers of Xeric and returned outside its OSRS entrance.";
        } else if (destination.filter(RaidDestination::isRaid).isPresent() && restoredPreferredPoint) {
            message = "You left a raid, so it reset and you returned outside its OSRS entrance.";
        } else if (restoredPreferredPoint) {
            message = "You left an encounter, so it reset and you returned to where you used the Worldweaver's Orb.";
        } else {
            message = "You left an encounter, so it reset and you returned to world spawn.";
        }
        player.sendSystemMessage(Component.literal(message)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    private static boolean departRaid(ServerPlayer departingPlayer, boolean clearReturnLocation) {
        // Destination, level and completion are all read before the clearing below, since
        // afterwards assignedLevel would be empty.
        Optional<RaidDestination> assigned = assignedDestination(departingPlayer);
        ServerLevel level = assignedLevel(departingPlayer).orElse(null);
        boolean completed = assigned.filter(raid -> RaidRewards.isComplete(departingPlayer, raid)).isPresent();
        if (departingPlayer.isAlive()) {
            // Pending Chambers deaths are synchronized only for a living player.
            RaidDeathEvents.synchronizePendingChambersDeaths(departingPlayer);
        }
        CorruptedGauntletFlow.restoreAndResetPlayer(departingPlayer);
        CoxRaidFlow.resetPlayer(departingPlayer);
        ToaRaidFlow.resetPlayer(departingPlayer);
        TobRaidFlow.resetPlayer(departingPlayer);
        ColosseumFlow.resetPlayer(departingPlayer);
        TzHaarWaveFlow.resetPlayer(departingPlayer);
        departingPlayer.getPersistentData().remove(PLAYER_RAID_TAG);
        departingPlayer.getPersistentData().remove(PLAYER_RAID_INSTANCE_TAG);
        departingPlayer.getPersistentData().remove(TOA_RECONCILE_TICKS_TAG);
        if (clearReturnLocation) {
            departingPlayer.getPersistentData().remove(PLAYER_RETURN_TAG);
        }
        if (assigned.isEmpty()) {
            return false;
        }
        RaidDestination destination = assigned.get();
        // An unloaded level skips the reset; the player's state is already cleared.
        if (level == null) {
            return true;
        }
        // Chambers keeps dead teammates in the remaining team, while other destinations count only
        // the living.
        List<ServerPlayer> remainingTeam = level.players().stream()
                .filter(player -> player != departingPlayer)
                .filter(player -> destination == RaidDestination.CHAMBERS_OF_XERIC || player.isAlive())
                .filter(player -> isAssignedTo(player, destination))
                .toList();
        // An unfinished encounter resets for everyone; Chambers only resets when nobody is left.
        if (!completed && destination != RaidDestination.CHAMBERS_OF_XERIC || remainingTeam.isEmpty()) {
            resetEncounter(level, destination);
            for (ServerPlayer teammate : remainingTeam) {
                // Every remaining teammate is sent back to the entrance of the freshly reset
                // encounter.
                teleportToEntry(teammate, level, destination);
                teammate.sendSystemMessage(Component.literal("A player left " + destination.displayName().getString()
                        + ". The raid reset, and the party returned to its entrance.")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            }
            return true;
        }
        // On the kept-progress path only the departing player's completion is cleared.
        RaidRewards.clearCompletion(departingPlayer);
        return true;
    }

    public static boolean returnFromCompletedRaid(ServerPlayer player) {
        return returnFromCompletedRaid(player, assignedDestination(player).orElse(null));
    }

    /**
     * Picks the target in order: a raid's exterior, then the saved orb point, then world spawn.
     * For raids the saved point is never used. Returns true unless it fell back to world spawn.
     */
    private static boolean returnFromCompletedRaid(ServerPlayer player, RaidDestination destination) {
        CompoundTag persistentData = player.getPersistentData();
        // Tag type 10 is compound; any other stored type is ignored as if nothing were saved.
        CompoundTag saved = persistentData.contains(PLAYER_RETURN_TAG, 10)
                ? persistentData.getCompound(PLAYER_RETURN_TAG) : null;
        ServerLevel targetLevel = null;
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        float yaw = 0.0F;
        float pitch = 0.0F;
        boolean restoredPreferredPoint = false;
        if (destination != null && destination.isRaid()) {
            // Raids exit outside their own entrance.
            targetLevel = player.server.getLevel(RAID_LEVEL);
            // When the shared level is not loaded, the raid return falls through to world spawn.
            if (targetLevel != null) {
                RaidExitRoutes.Exterior exterior = RaidExitRoutes.exteriorFor(destination);
                BlockPos target = OsrsMapTraversal.prepareCoordinate(targetLevel,
                        exterior.osrsX(), exterior.osrsY(), exterior.plane());
                x = target.getX() + 0.5D;
                y = target.getY();
                z = target.getZ() + 0.5D;
                yaw = exterior.yaw();
                restoredPreferredPoint = true;
            }
        } else if (saved != null) {
            ResourceLocation dimensionId = ResourceLocation.tryParse(saved.getString(RETURN_DIMENSION_TAG));
            if (dimensionId != null) {
                targetLevel = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimensionId));
            }
            x = saved.getDouble(RETURN_X_TAG);
            y = saved.getDouble(RETURN_Y_TAG);
            z = saved.getDouble(RETURN_Z_TAG);
            yaw = saved.getFloat(RETURN_YAW_TAG);
            pitch = saved.getFloat(RETURN_PITCH_TAG);
            // The saved point is used only when its dimension still loads and every coordinate is
            // finite.
            restoredPreferredPoint = targetLevel != null
                    && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
        if (!restoredPreferredPoint) {
            // Fall back to the world spawn.
            targetLevel = SpawnHubDimension.levelOrOverworld(player.server);
            BlockPos spawn = SpawnHubDimension.spawnPosition(player.server);
            x = spawn.getX() + 0.5D;
            y = spawn.getY();
            z = spawn.getZ() + 0.5D;
            yaw = targetLevel.getSharedSpawnAngle();
            pitch = 0.0F;
        }

        // All raid state is cleared and the return point consumed before the teleport, so the
        // player arrives unassigned.
        persistentData.remove(PLAYER_RAID_TAG);
        persistentData.remove(PLAYER_RAID_INSTANCE_TAG);
        CorruptedGauntletFlow.restoreAndResetPlayer(player);
        CoxRaidFlow.resetPlayer(player);
        ToaRaidFlow.resetPlayer(player);
        TobRaidFlow.resetPlayer(player);
        ColosseumFlow.resetPlayer(player);
        TzHaarWaveFlow.resetPlayer(player);
        RaidRewards.clearCompletion(player);
        persistentData.remove(PLAYER_RETURN_TAG);
        persistentData.remove(TOA_RECONCILE_TICKS_TAG);
        // Dismounting first lets the teleport move the player alone; velocity and fall distance
        // are then cleared so the landing does no damage.
        player.stopRiding();
        player.teleportTo(targetLevel, x, y, z, yaw, pitch);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        targetLevel.playSound(null, BlockPos.containing(x, y, z),
                SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.55F, 0.9F);
        return restoredPreferredPoint;
    }

    private static void rememberOrbUseLocation(ServerPlayer player) {
        // Also guards callers like rememberReturnLocation from overwriting a first-entry point
        // while assigned.
        if (assignedDestination(player).isPresent()) {
            // Keep the location saved before the player first entered.
            return;
        }
        // Saves the dimension id, position and rotation under the keys returnFromCompletedRaid
        // reads.
        CompoundTag saved = new CompoundTag();
        saved.putString(RETURN_DIMENSION_TAG, player.level().dimension().location().toString());
        saved.putDouble(RETURN_X_TAG, player.getX());
        saved.putDouble(RETURN_Y_TAG, player.getY());
        saved.putDouble(RETURN_Z_TAG, player.getZ());
        saved.putFloat(RETURN_YAW_TAG, player.getYRot());
        saved.putFloat(RETURN_PITCH_TAG, player.getXRot());
        player.getPersistentData().put(PLAYER_RETURN_TAG, saved);
    }

    static void teleportToEntry(ServerPlayer player, ServerLevel level, RaidDestination destination) {
        // The target comes from the destination's prepared entry in this level.
        teleportToEntry(player, level, destination, entry(level, destination));
    }

    private static void teleportToEntry(ServerPlayer player, ServerLevel level, RaidDestination destination, BlockPos target) {
        // The exit is ensured at the arrival point before the player lands there.
        BossRoomExit.ensureRaid(level, target, destination.entryYaw(), destination);
        player.stopRiding();
        // Lands on the block centre facing the destination's entry yaw with level pitch.
        player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, destination.entryYaw(), 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }

    /** Sends a player assigned to Fortis Colosseum to its entry point. */
    public static boolean enterFortisLobby(ServerPlayer player) {
        // The player's current level is assumed to be the assigned one, which isAssignedTo has
        // already checked.
        if (!isAssignedTo(player, RaidDestination.FORTIS_COLOSSEUM)) {
            return false;
        }
        teleportToEntry(player, player.serverLevel(), RaidDestination.FORTIS_COLOSSEUM);
        return true;
    }

    /** Leaves Fortis Colosseum, if assigned, and moves the player outside the lobby. */
    public static boolean exitFortisLobby(ServerPlayer player) {
        // Refuses players outside raid levels; inside one it leaves Fortis if assigned and clears
        // the return point.
        if (!isRaidLevel(player.level().dimension())) {
            return false;
        }
        if (isAssignedTo(player, RaidDestination.FORTIS_COLOSSEUM)) {
            departRaid(player, true);
        }
        ServerLevel level = player.serverLevel();
        // The exterior is a fixed OSRS tile, and the player arrives facing yaw 90.
        BlockPos target = OsrsMapTraversal.prepareCoordinate(level, 1793, 3106, 0);
        player.stopRiding();
        player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
                90.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        level.playSound(null, target, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.55F, 0.9F);
        return true;
    }

    /** Moves a player assigned to Fortis Colosseum into the arena hall. */
    public static boolean enterFortisArena(ServerPlayer player) {
        if (!isAssignedTo(player, RaidDestination.FORTIS_COLOSSEUM)) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        // FortisColosseumHall.prepare supplies the arrival block, and an exit is ensured there
        // before the teleport.
        BlockPos target = FortisColosseumHall.prepare(level);
        BossRoomExit.ensureRaid(level, target, RaidDestination.FORTIS_COLOSSEUM.entryYaw(),
                RaidDestination.FORTIS_COLOSSEUM);
        player.stopRiding();
        player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
                RaidDestination.FORTIS_COLOSSEUM.entryYaw(), 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        level.playSound(null, target, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.55F, 1.1F);
        return true;
    }

    static void rescueFromMapFall(ServerPlayer player, ServerLevel level, RaidDestination destination) {
        // The Gauntlet tries its own rescue first; only when that returns false does it fall
        // through to the branches below, which send it to the entry.
        if (destination != RaidDestination.CORRUPTED_GAUNTLET
                || !CorruptedGauntletFlow.rescue(player)) {
            if (destination == RaidDestination.THEATRE_OF_BLOOD) {
                // Theatre and Chambers resume at the current room rather than the raid entrance.
                TobRaidFlow.returnToCurrentStaging(player);
            } else if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
                CoxRaidFlow.recoverActiveRoom(player);
            } else {
                teleportToEntry(player, level, destination);
            }
        }
        // The message is sent whichever rescue path ran.
        player.sendSystemMessage(Component.literal(destination == RaidDestination.THEATRE_OF_BLOOD
                || destination == RaidDestination.CHAMBERS_OF_XERIC
                ? "You fell out of the raid map and were returned to the current room's arrival point."
                : "You fell out of the raid map and were returned safely to the raid entrance.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    private static BlockPos entry(ServerLevel level, RaidDestination destination) {
        // The prepared entry in the given level is what teleportToEntry uses as its default
        // target.
        return destination.preparedEntry(level);
    }

    private static boolean contains(ServerPlayer player, RaidDestination destination) {
        // Uses the same area tests as constrain, so selectedDestination and boundary resets agree.
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            return ToaRaidFlow.isInsideRaidMap(player);
        }
        if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            return isInsideFullRaidCache(player, destination);
        }
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            return isInsideFullCoxCache(player.blockPosition());
        }
        if (destination == RaidDestination.CORRUPTED_GAUNTLET) {
            return CorruptedGauntletFlow.containsActiveArea(player);
        }
        if (destination == RaidDestination.FORTIS_COLOSSEUM
                && FortisColosseumEntrance.containsLobbyMinecraftBlock(player.blockPosition().getX(),
                player.blockPosition().getZ())) {
            return true;
        }
        BlockPos origin = destination.preparedOrigin((ServerLevel) player.level());
        int radiusX = destination.radiusX();
        int radiusZ = destination.radiusZ();
        double margin = 2.0D;
        return player.getX() >= origin.getX() - radiusX - margin
                && player.getX() <= origin.getX() + radiusX + margin
                && player.getZ() >= origin.getZ() - radiusZ - margin
                && player.getZ() <= origin.getZ() + radiusZ + margin;
    }

    private static boolean isInsideFullRaidCache(ServerPlayer player, RaidDestination destination) {
        // Block X maps to OSRS x and block Z to OSRS y.
        int osrsX = OsrsMapData.osrsX(player.blockPosition().getX());
        int osrsY = OsrsMapData.osrsY(player.blockPosition().getZ());
        // The whole Theatre of Blood map area counts as inside.
        return osrsX >= 3136 && osrsX <= 3368 && osrsY >= 4220 && osrsY <= 4490;
    }

    private static boolean isInsideFullCoxCache(BlockPos position) {
        return CoxRaidLayout.contains(position);
    }

    static void resetEncounter(ServerLevel level, RaidDestination destination) {
        // World reward state is reset for every destination before its own reset runs.
        RaidRewards.resetWorldState(level, destination);
        // Tombs, Colosseum and Gauntlet hand the whole reset to their flows and skip the boss
        // respawn below.
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            ToaRaidFlow.reset(level);
            return;
        }
        if (destination == RaidDestination.FORTIS_COLOSSEUM) {
            ColosseumFlow.resetWorld(level);
            return;
        }
        if (destination == RaidDestination.CORRUPTED_GAUNTLET) {
            CorruptedGauntletFlow.resetWorld(level);
            return;
        }
        resetCacheBosses(level, destination);
        // Theatre bosses are respawned at once; the Olm is respawned only if someone is still
        // assigned in the level.
        if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            TobRaidFlow.reset(level);
            ensureCacheTheatreBosses(level);
        } else if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            CoxRaidFlow.reset(level);
            if (level.players().stream().anyMatch(player -> isAssignedTo(player, destination))) {
                ensureCacheOlm(level);
            }
        } else if (destination == RaidDestination.NEX) {
            ensureCacheBoss(level, destination);
            ensureCacheNexNpcs(level);
        } else {
            ensureCacheBoss(level, destination);
        }
    }

    private static void resetCacheBosses(ServerLevel level, RaidDestination destination) {
        // Tagged NPCs are discarded whether alive or dead, across the whole Theatre area.
        if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            level.getEntitiesOfClass(OsrsNpcEntity.class, osrsBounds(3136, 4220, 3368, 4490),
                            npc -> destination.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId")))
                    .forEach(OsrsNpcEntity::discard);
            return;
        }
        // Chambers also invalidates the current run through removeCoxStageNpcs.
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            removeCoxStageNpcs(level);
            return;
        }
        BlockPos origin = destination.preparedOrigin(level);
        level.getEntitiesOfClass(OsrsNpcEntity.class, bounds(origin, destination),
                        npc -> destination.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId")))
                .forEach(OsrsNpcEntity::discard);
    }

    private static AABB bounds(BlockPos origin, RaidDestination destination) {
        // Spans 128 blocks below the origin to height plus 129 above, and adds 1 on the high sides
        // so the last block is included. Example: origin X 1000 and radius 20 span X 980 to 1021.
        return new AABB(origin.getX() - destination.radiusX(), origin.getY() - 128.0D, origin.getZ() - destination.radiusZ(),
                origin.getX() + destination.radiusX() + 1.0D, origin.getY() + destination.height() + 129.0D,
                origin.getZ() + destination.radiusZ() + 1.0D);
    }

    private static AABB osrsBounds(int minX, int minY, int maxX, int maxY) {
        // OSRS y runs against block Z, so the minimum Z comes from maxY + 1 and the maximum from
        // minY; the vertical span is fixed at -128 to 256.
        return new AABB(OsrsMapData.minecraftX(minX), -128.0D, OsrsMapData.minecraftZ(maxY + 1),
                OsrsMapData.minecraftX(maxX + 1), 256.0D, OsrsMapData.minecraftZ(minY));
    }

    static AABB osrsBoundsForEncounter(int minX, int minY, int maxX, int maxY) {
        // Package-visible wrapper so encounter code can build the same OSRS-area boxes.
        return osrsBounds(minX, minY, maxX, maxY);
    }

    /**
     * One Theatre boss placement: spawn tile, yaw, block offset, stage index and whether it is
     * anchored.
     */
    private record CacheTobBoss(Supplier<EntityType<OsrsNpcEntity>> type, int osrsX, int osrsY, int plane,
                                float yaw, double offsetX, double offsetZ, int stage, boolean stationary) {
    }

    /**
     * One Olm part: object tile, footprint size and orientation, and whether it is the
     * reward-bearing head.
     */
    private record CacheCoxBoss(Supplier<EntityType<OsrsNpcEntity>> type, int osrsX, int osrsY, int plane,
                                int sourceSizeX, int sourceSizeY, int sourceOrientation, boolean rewardHead) {
    }

    /**
     * One Nex NPC placement: tile, yaw, slot tag and whether it is anchored or roams.
     */
    private record CacheNexNpc(Supplier<EntityType<OsrsNpcEntity>> type, int osrsX, int osrsY, int plane,
                               float yaw, int slot, boolean stationary) {
    }
}
