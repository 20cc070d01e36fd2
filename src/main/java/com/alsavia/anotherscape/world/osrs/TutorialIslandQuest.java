/*
 * Keeps the island area of the OSRS dimension clear of stray mobs, keeps one copy of each tutor
 * and the tutorial rat standing at fixed spots, draws a particle trail toward the player's current
 * lesson, and makes leaving the island one-way. A server tick handler drives this: every 10 ticks
 * it checks departures, grants the cave torch and draws trails, and every 40 ticks it also loads
 * lesson chunks, purges strays and maintains tutors. Other code calls the public helpers to record
 * objectives, test departure and route portals. The class keeps no mutable state of its own:
 * per-player progress lives in QuestData and entity roles live in persistent-data tags.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.fishing.FishingSpotInteraction;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.player.ModeratorSpectateCommands;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/** Keeps the imported Tutorial Island showing its current Quest Helper lesson. */
public final class TutorialIslandQuest {
    /**
     * At the usual 20 ticks per second this is every two seconds; since 40 is a multiple of
     * TRAIL_INTERVAL_TICKS, every upkeep tick is also a trail tick.
     */
    private static final int MAINTENANCE_INTERVAL_TICKS = 40;
    /**
     * Departure checks, cave-torch grants and trail pulses run at this rate; tick / 10 also shifts
     * the trail's sparkle by one point per pulse.
     */
    private static final int TRAIL_INTERVAL_TICKS = 10;
    /**
     * Tutors are leashed to this radius around their spot, and configureTutor snaps them back once
     * they pass radius + 1 blocks.
     */
    private static final int TUTOR_WANDER_RADIUS = 4;
    /**
     * Trail points start 2 blocks from the player and are spaced 2.5 blocks apart, out to at most
     * 30 blocks; the target light is drawn only within those 30 blocks.
     */
    private static final double TRAIL_START_DISTANCE = 2.0;
    private static final double TRAIL_SPACING = 2.5;
    private static final double TRAIL_MAX_DISTANCE = 30.0;
    private static final double TRAIL_HEIGHT = 0.2;
    /**
     * OSRS coordinates of the mainland arrival point, handed to prepareNearbyCoordinate on plane 0
     * with 3 blocks of clearance.
     */
    private static final int MAINLAND_ARRIVAL_X = 3222;
    private static final int MAINLAND_ARRIVAL_Y = 3218;
    private static final int MAINLAND_CLEARANCE_BLOCKS = 3;
    /**
     * Persistent-data keys: TUTOR_TAG holds a tutor id, RAT_TAG a boolean and ROLE_TAG the display
     * name; isUnwantedIslandMob spares entities carrying the first two, and maintain uses them to
     * match entities.
     */
    private static final String TUTOR_TAG = "AnotherScapeTutorialTutor";
    private static final String RAT_TAG = "AnotherScapeTutorialRat";
    private static final String ROLE_TAG = "anotherscapeSpawnHubRole";
    /**
     * Dust particle with the given color vector and a scale of 0.9, shared by the trail points and
     * the target light.
     */
    private static final DustParticleOptions TRAIL_LIGHT =
            new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.22F), 0.9F);

    /**
     * Intermediate targets used by guideTarget when the player and the lesson are on opposite
     * sides of the cave band.
     */
    private static final GuideTarget SURFACE_MINE_LADDER = new GuideTarget(3088, 3119, 0);
    private static final GuideTarget CAVE_EXIT_LADDER = new GuideTarget(3111, 9526, 0);
    /**
     * Keyed by the id from QuestData.currentObjectiveId; an objective without an entry gets no
     * trail and no chunk loading. Talk targets match the tutor spots, and talk_brother_brace and
     * bury_tutorial_bones share one target.
     */
    private static final Map<String, GuideTarget> GUIDE_TARGETS = Map.ofEntries(
            Map.entry("talk_gielinor_guide", new GuideTarget(3094, 3109, 0)),
            Map.entry("talk_survival_expert", new GuideTarget(3103, 3096, 0)),
            Map.entry("catch_tutorial_fish", new GuideTarget(3101, 3092, 0)),
            Map.entry("talk_master_chef", new GuideTarget(3075, 3085, 0)),
            Map.entry("cook_tutorial_food", new GuideTarget(3075, 3081, 0)),
            Map.entry("talk_quest_guide", new GuideTarget(3085, 3122, 0)),
            Map.entry("talk_mining_instructor", new GuideTarget(3081, 9505, 0)),
            Map.entry("mine_tutorial_ore", new GuideTarget(3077, 9504, 0)),
            Map.entry("talk_combat_instructor", new GuideTarget(3105, 9509, 0)),
            Map.entry("kill_tutorial_rat", new GuideTarget(3102, 9518, 0)),
            Map.entry("talk_financial_advisor", new GuideTarget(3127, 3124, 0)),
            Map.entry("talk_brother_brace", new GuideTarget(3124, 3107, 0)),
            Map.entry("bury_tutorial_bones", new GuideTarget(3124, 3107, 0)),
            Map.entry("talk_magic_instructor", new GuideTarget(3141, 3088, 0)));

    /**
     * MAN and WISE_OLD_MAN each serve several tutors, so tutors are told apart only by the id
     * stored under TUTOR_TAG, never by entity type.
     */
    private static final List<Tutor> TUTORS = List.of(
            new Tutor("gielinor_guide", () -> OsrsGeneratedContent.LUMBRIDGE_GUIDE.get(),
                    "Tutorial Guide", 3094, 3109, 0, 180.0F),
            new Tutor("survival_expert", () -> OsrsGeneratedContent.WOMAN.get(),
                    "Survival Expert", 3103, 3096, 0, 225.0F),
            new Tutor("master_chef", () -> OsrsGeneratedContent.MAN.get(),
                    "Master Chef", 3075, 3085, 0, 90.0F),
            new Tutor("quest_guide", () -> OsrsGeneratedContent.WISE_OLD_MAN.get(),
                    "Quest Guide", 3085, 3122, 0, 180.0F),
            new Tutor("mining_instructor", () -> OsrsGeneratedContent.MAN.get(),
                    "Mining Instructor", 3081, 9505, 0, 90.0F),
            new Tutor("combat_instructor", () -> OsrsGeneratedContent.MELEE_COMBAT_TUTOR.get(),
                    "Combat Instructor", 3105, 9509, 0, 270.0F),
            new Tutor("financial_advisor", () -> OsrsGeneratedContent.MAN.get(),
                    "Financial Advisor", 3127, 3124, 0, 180.0F),
            new Tutor("brother_brace", () -> OsrsGeneratedContent.WISE_OLD_MAN.get(),
                    "Brother Brace", 3124, 3107, 0, 180.0F),
            new Tutor("magic_instructor", () -> OsrsGeneratedContent.MAGIC_COMBAT_TUTOR.get(),
                    "Magic Instructor", 3141, 3088, 0, 270.0F));

    /**
     * Matched by the RAT_TAG boolean rather than by id, so any rat-tagged NPC counts as this rat.
     */
    private static final Tutor RAT = new Tutor("tutorial_rat",
            () -> OsrsGeneratedContent.GIANT_RAT.get(), "Tutorial Rat", 3102, 9518, 0, 90.0F);
    /**
     * Kept outside TUTORS but maintained on the same upkeep tick; ensureGroupIronmanTutor can also
     * maintain it on demand.
     */
    private static final Tutor GROUP_IRONMAN_TUTOR = new Tutor("group_ironman_tutor",
            () -> OsrsGeneratedContent.LUMBRIDGE_GUIDE.get(), "Group Ironman Tutor", 3108, 3029, 0, 180.0F);

    private TutorialIslandQuest() {
    }

    /**
     * LOWEST priority runs this after the other listeners, so its FAIL is the last result set for
     * natural spawn positions inside the island; block X and Z are converted to OSRS X and Y
     * first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (event.getLevel().getLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && isTutorialIslandCoordinate(OsrsMapData.osrsX(event.getPos().getX()),
                        OsrsMapData.osrsY(event.getPos().getZ()))) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    /**
     * Runs only on the server. Tutors and the rat pass this check because maintain writes their
     * tags before addFreshEntity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof Mob mob
                && isUnwantedIslandMob(mob)) {
            event.setCanceled(true);
        }
    }

    /** Any island mob that is not a pet, tutor, tutorial rat, fishing spot or counter placement. */
    private static boolean isUnwantedIslandMob(Mob mob) {
        // Pets are exempt wherever they stand.
        if (mob instanceof OsrsNpcEntity npc && npc.isPlayerPet()) {
            return false;
        }
        // Off the island nothing is unwanted. On it, an untagged mob that is not an OsrsNpcEntity
        // is always removed, while an OsrsNpcEntity survives if it is a fishing spot or its
        // placement key starts with "counter:".
        return isOnTutorialIsland(mob)
                && !isTutorialRat(mob)
                && mob.getPersistentData().getString(TUTOR_TAG).isEmpty()
                && (!(mob instanceof OsrsNpcEntity npc)
                        || (!FishingSpotInteraction.isFishingSpot(npc)
                                && !npc.osrsMapPlacementKey().startsWith("counter:")));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int tick = event.getServer().getTickCount();
        // Example: tick 80 sets both flags, tick 90 only showTrails, and tick 95 neither, so it
        // returns at once.
        boolean maintainEntities = tick % MAINTENANCE_INTERVAL_TICKS == 0;
        boolean showTrails = tick % TRAIL_INTERVAL_TICKS == 0;
        if (!maintainEntities && !showTrails) {
            return;
        }

        ServerLevel level = event.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            return;
        }

        OsrsMapData data = OsrsMapData.forServer(event.getServer());
        // Runs on every 10-tick pulse, before upkeep and trails, so a departed player is moved off
        // the island before a trail is drawn for them.
        for (ServerPlayer player : level.players()) {
            enforceOneWayDeparture(player);
            grantCaveTorch(player);
        }
        if (maintainEntities) {
            // Materialize the chunks of each player's current lesson before inspecting entities.
            for (ServerPlayer player : level.players()) {
                ensureCurrentLessonLoaded(level, player);
            }

            // loadedNpcs is shared by every maintain call below, and each new spawn is appended so
            // later calls see it. Strays are collected and discarded after the scan rather than
            // while getAllEntities is being walked.
            List<OsrsNpcEntity> loadedNpcs = new ArrayList<>();
            List<Mob> strays = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                // Because this is an else-if, a stray never enters loadedNpcs and so can never be
                // kept as a tutor.
                if (entity instanceof Mob mob && isUnwantedIslandMob(mob)) {
                    strays.add(mob);
                } else if (entity instanceof OsrsNpcEntity npc && !npc.isRemoved()) {
                    loadedNpcs.add(npc);
                }
            }
            strays.forEach(Entity::discard);
            for (Tutor tutor : TUTORS) {
                maintain(level, data, tutor, false, loadedNpcs);
            }
            maintain(level, data, GROUP_IRONMAN_TUTOR, false, loadedNpcs);
            maintain(level, data, RAT, true, loadedNpcs);
        }
        if (showTrails) {
            for (ServerPlayer player : level.players()) {
                showGuideTrail(level, data, player, tick);
            }
        }
    }

    /**
     * Counts only the quest's current objective, and only while the player stands on the island;
     * for example, catching a fish while the current objective is talk_master_chef records
     * nothing.
     */
    public static void recordObjective(ServerPlayer player, String objectiveId, int amount) {
        if (player != null
                && QuestData.activeQuest(player) == QuestType.TUTORIAL_ISLAND
                && objectiveId.equals(QuestData.currentObjectiveId(player))
                && isOnTutorialIsland(player)) {
            QuestData.record(player, objectiveId, amount);
        }
    }

    public static boolean isTutorialRat(Entity entity) {
        // A missing key reads as false, so untagged entities are never the rat.
        return entity != null && entity.getPersistentData().getBoolean(RAT_TAG);
    }

    public static boolean isOnTutorialIsland(Entity entity) {
        // Coordinates only count inside the OSRS dimension; the same blocks in another dimension
        // return false.
        if (entity == null || !entity.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        // The OSRS Y axis comes from the Minecraft block Z.
        int x = OsrsMapData.osrsX(entity.getBlockX());
        int y = OsrsMapData.osrsY(entity.getBlockZ());
        return isTutorialIslandCoordinate(x, y);
    }

    public static boolean isTutorialIslandCoordinate(int osrsX, int osrsY) {
        return TutorialIslandAccessPolicy.contains(osrsX, osrsY);
    }

    /**
     * Returns whether the player is locked out of the island, persisting the departure flag as soon
     * as the lock applies.
     */
    public static boolean hasDeparted(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // The lock is persisted the first time departureLocked reports true while the saved flag
        // is unset; later calls then see savedLock already true and write nothing.
        boolean savedLock = QuestData.hasDepartedTutorialIsland(player);
        boolean locked = TutorialIslandAccessPolicy.departureLocked(
                QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND),
                savedLock,
                isOnTutorialIsland(player));
        if (locked && !savedLock) {
            QuestData.markTutorialIslandDeparted(player);
        }
        return locked;
    }

    /**
     * Unlike hasDeparted, this reads the saved flag and never writes it.
     */
    public static boolean shouldPortalArriveInLumbridge(ServerPlayer player, boolean enteringOsrs) {
        if (player == null) {
            return false;
        }
        return TutorialIslandAccessPolicy.portalArrivesInLumbridge(
                QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND),
                QuestData.hasDepartedTutorialIsland(player),
                enteringOsrs,
                isOnTutorialIsland(player));
    }

    public static boolean rejectReturn(ServerPlayer player, int destinationX, int destinationY) {
        // Short-circuiting means hasDeparted, which can persist the flag, runs only for
        // destinations on the island. A true result tells the caller the move was refused and the
        // player was told why.
        if (isTutorialIslandCoordinate(destinationX, destinationY) && hasDeparted(player)) {
            player.sendSystemMessage(Component.literal(
                    "You cannot return to Tutorial Island after leaving.").withStyle(ChatFormatting.RED));
            return true;
        }
        return false;
    }

    public static void markDeparted(ServerPlayer player) {
        // Without a completed quest no flag is written, so leaving does not lock the player out
        // here.
        if (player != null && QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND)) {
            QuestData.markTutorialIslandDeparted(player);
        }
    }

    public static BlockPos prepareMainlandArrival(ServerLevel level) {
        return OsrsMapTraversal.prepareNearbyCoordinate(
                level, MAINLAND_ARRIVAL_X, MAINLAND_ARRIVAL_Y, 0, MAINLAND_CLEARANCE_BLOCKS);
    }

    public static boolean departMainAccountToLumbridge(ServerPlayer player) {
        // Returns false and changes nothing for a player who is not on the island.
        if (player == null || !isOnTutorialIsland(player)) {
            return false;
        }
        BlockPos target = prepareMainlandArrival(player.serverLevel());
        // Written before the teleport; markDeparted sets the flag only if the quest is completed,
        // so a player who has not finished is moved but not locked here.
        markDeparted(player);
        player.stopRiding();
        // The +0.5 offsets put the player at the center of the arrival block, facing yaw 180.
        player.teleportTo(player.serverLevel(), target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                180.0F, 0.0F);
        // Clearing motion and fallDistance stops the arrival from carrying momentum or fall damage
        // from before the teleport.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.sendSystemMessage(Component.literal(
                "You have been sent to Lumbridge to begin your adventure.")
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only leaving the OSRS level counts, and spectating moderators are ignored.
        if (event.getEntity() instanceof ServerPlayer player
                && !ModeratorSpectateCommands.isSpectating(player)
                && event.getFrom().equals(OsrsMapDimension.OSRS_LEVEL)) {
            markDeparted(player);
        }
    }

    private static void enforceOneWayDeparture(ServerPlayer player) {
        if (ModeratorSpectateCommands.isSpectating(player)) {
            return;
        }
        boolean onIsland = isOnTutorialIsland(player);
        // Off the island, hasDeparted is called only for its side effect of persisting the lock.
        if (!onIsland) {
            hasDeparted(player);
            return;
        }
        // An island player without a saved flag is left alone.
        if (!QuestData.hasDepartedTutorialIsland(player)) {
            return;
        }
        // Same teleport steps as departMainAccountToLumbridge, minus markDeparted because the flag
        // is already saved.
        BlockPos target = prepareMainlandArrival(player.serverLevel());
        player.stopRiding();
        player.teleportTo(player.serverLevel(), target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                180.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.sendSystemMessage(Component.literal(
                "Tutorial Island is closed after you leave. You were returned to Lumbridge.")
                .withStyle(ChatFormatting.RED));
    }

    /** Makes sure the group ironman tutor is present in the OSRS level. */
    public static void ensureGroupIronmanTutor(ServerLevel level) {
        if (level == null || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }
        // Builds its own NPC list; strays are not purged on this path.
        List<OsrsNpcEntity> loadedNpcs = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc && !npc.isRemoved()) {
                loadedNpcs.add(npc);
            }
        }
        maintain(level, OsrsMapData.forServer(level.getServer()), GROUP_IRONMAN_TUTOR, false, loadedNpcs);
    }

    private static void showGuideTrail(ServerLevel level, OsrsMapData data, ServerPlayer player, long tick) {
        // Trails need a living, non-spectator player with the helper enabled, the tutorial as
        // active quest and a position on the island.
        if (!player.isAlive()
                || player.isSpectator()
                || !QuestData.isHelperEnabled(player)
                || QuestData.activeQuest(player) != QuestType.TUTORIAL_ISLAND
                || !isOnTutorialIsland(player)) {
            return;
        }
        GuideTarget target = guideTarget(player, QuestData.currentObjectiveId(player));
        if (target == null) {
            return;
        }

        // The +0.5 aims at the block center; distance is horizontal only and ignores Y.
        double targetX = OsrsMapData.minecraftCenterX(target.osrsX()) + 0.5;
        double targetZ = OsrsMapData.minecraftCenterZ(target.osrsY()) + 0.5;
        double deltaX = targetX - player.getX();
        double deltaZ = targetZ - player.getZ();
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // A player standing on the target gets only the light, and the direction division below
        // never sees a near-zero distance.
        if (distance < 0.01) {
            showTargetLight(level, data, player, target, targetX, targetZ, tick);
            return;
        }

        double visibleDistance = Math.min(distance, TRAIL_MAX_DISTANCE);
        // Example: distance 10 gives floor(8 / 2.5) + 1 = 4 points at 2, 4.5, 7 and 9.5; distance
        // 40 is clamped to 30, giving 12 points; distance 1 gives a negative count, so max forces
        // 1.
        int points = Math.max(1, (int) Math.floor(
                (visibleDistance - TRAIL_START_DISTANCE) / TRAIL_SPACING) + 1);
        double directionX = deltaX / distance;
        double directionZ = deltaZ / distance;
        for (int index = 0; index < points; index++) {
            // The clamp keeps points from passing the target; at distance 1 the single point lands
            // 1 block out, on the target itself.
            double along = Math.min(visibleDistance, TRAIL_START_DISTANCE + index * TRAIL_SPACING);
            double x = player.getX() + directionX * along;
            double z = player.getZ() + directionZ * along;
            // Heights come from the target's plane at each point's block, and a point with a
            // non-finite height is skipped.
            double floor = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
                    data, target.plane(), (int) Math.floor(x), (int) Math.floor(z));
            if (Double.isFinite(floor)) {
                // Each point bobs by up to 0.06, offset by 4 ticks of phase per index so the wave
                // ripples along the trail.
                double y = floor + TRAIL_HEIGHT + Math.sin((tick + index * 4L) * 0.18) * 0.06;
                // Particles are sent only to the guided player.
                level.sendParticles(player, TRAIL_LIGHT, false, x, y, z, 1, 0.025, 0.025, 0.025, 0.0);
                // Every fourth point gets a sparkle, and tick / 10 shifts which points they are on
                // each pulse so the sparkles travel.
                if ((index + tick / TRAIL_INTERVAL_TICKS) % 4 == 0) {
                    level.sendParticles(player, ParticleTypes.END_ROD, false, x, y + 0.08, z,
                            1, 0.015, 0.015, 0.015, 0.0);
                }
            }
        }
        if (distance <= TRAIL_MAX_DISTANCE) {
            showTargetLight(level, data, player, target, targetX, targetZ, tick);
        }
    }

    /**
     * Example: a surface player on talk_mining_instructor, whose target Y is 9505, is sent to
     * SURFACE_MINE_LADDER; a cave player on talk_financial_advisor is sent to CAVE_EXIT_LADDER.
     */
    private static GuideTarget guideTarget(ServerPlayer player, String objectiveId) {
        GuideTarget target = GUIDE_TARGETS.get(objectiveId);
        if (target == null) {
            return null;
        }
        int playerOsrsY = OsrsMapData.osrsY(player.getBlockZ());
        boolean playerInCave = isCaveCoordinate(playerOsrsY);
        boolean targetInCave = isCaveCoordinate(target.osrsY());
        if (playerInCave == targetInCave) {
            return target;
        }
        return playerInCave ? CAVE_EXIT_LADDER : SURFACE_MINE_LADDER;
    }

    private static boolean isCaveCoordinate(int osrsY) {
        // Both ends of the band are inclusive.
        return osrsY >= 9480 && osrsY <= 9540;
    }

    private static void grantCaveTorch(ServerPlayer player) {
        // Checked on every 10-tick pulse while a living, non-spectating player is in the island's
        // cave band.
        if (player.isAlive()
                && !player.isSpectator()
                && !ModeratorSpectateCommands.isSpectating(player)
                && isOnTutorialIsland(player)
                && isCaveCoordinate(OsrsMapData.osrsY(player.getBlockZ()))) {
            QuestData.grantTutorialCaveTorch(player);
        }
    }

    /**
     * Materializes the chunk of the player's route marker and, if different, the chunk of the
     * current lesson target.
     */
    private static void ensureCurrentLessonLoaded(ServerLevel level, ServerPlayer player) {
        if (!player.isAlive()
                || player.isSpectator()
                || QuestData.activeQuest(player) != QuestType.TUTORIAL_ISLAND
                || !isOnTutorialIsland(player)) {
            return;
        }
        String objectiveId = QuestData.currentObjectiveId(player);
        // routeTarget may be a ladder while lessonTarget is always the raw lesson spot; records
        // compare by value, so equal coordinates count as the same target.
        GuideTarget routeTarget = guideTarget(player, objectiveId);
        GuideTarget lessonTarget = GUIDE_TARGETS.get(objectiveId);
        ensureTargetLoaded(level, routeTarget);
        // Loading the lesson's chunk lets maintain place that lesson's tutor, since maintain skips
        // chunks that are not loaded and recorded.
        if (lessonTarget != null && !lessonTarget.equals(routeTarget)) {
            ensureTargetLoaded(level, lessonTarget);
        }
    }

    private static void ensureTargetLoaded(ServerLevel level, GuideTarget target) {
        if (target == null) {
            return;
        }
        int x = OsrsMapData.minecraftCenterX(target.osrsX());
        int z = OsrsMapData.minecraftCenterZ(target.osrsY());
        // Y does not affect which chunk is picked.
        ChunkPos center = new ChunkPos(new BlockPos(x, 0, z));
        OsrsMapChunkMaterializer.ensureMaterializedChunk(level, center);
    }

    /** Shows a light above the lesson target to the guided player. */
    private static void showTargetLight(ServerLevel level, OsrsMapData data, ServerPlayer player,
            GuideTarget target, double x, double z, long tick) {
        // A non-finite floor height draws nothing.
        double floor = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
                data, target.plane(), (int) Math.floor(x), (int) Math.floor(z));
        if (!Double.isFinite(floor)) {
            return;
        }
        // The light floats 0.35 above the floor and bobs by up to 0.08.
        double y = floor + 0.35 + Math.sin(tick * 0.18) * 0.08;
        level.sendParticles(player, ParticleTypes.END_ROD, false, x, y, z, 3,
                0.32, 0.18, 0.32, 0.005);
        level.sendParticles(player, TRAIL_LIGHT, false, x, y, z, 2, 0.2, 0.08, 0.2, 0.0);
    }

    private static void maintain(ServerLevel level, OsrsMapData data, Tutor tutor, boolean rat,
            List<OsrsNpcEntity> loadedNpcs) {
        int x = OsrsMapData.minecraftCenterX(tutor.osrsX());
        int z = OsrsMapData.minecraftCenterZ(tutor.osrsY());
        ChunkPos chunk = new ChunkPos(new BlockPos(x, 0, z));
        // A tutor is only placed once its chunk is loaded and recorded in OsrsMapChunkSavedData;
        // otherwise the next upkeep tick tries again.
        if (!level.hasChunk(chunk.x, chunk.z)
                || !OsrsMapChunkSavedData.get(level.getServer()).contains(chunk)) {
            return;
        }
        double y = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(data, tutor.plane(), x, z);
        if (!Double.isFinite(y)) {
            return;
        }
        // center sits one block above the floor top and is used to rank duplicates and as the
        // leash home; new spawns stand at the floor top y itself.
        Vec3 center = new Vec3(x + 0.5, y + 1.0, z + 0.5);

        String tag = rat ? RAT_TAG : TUTOR_TAG;
        List<OsrsNpcEntity> present = new ArrayList<>();
        for (OsrsNpcEntity npc : loadedNpcs) {
            if (npc.isRemoved()) {
                continue;
            }
            // The rat matches on the boolean tag, and tutors match on their exact id.
            boolean matches = rat
                    ? npc.getPersistentData().getBoolean(tag)
                    : tutor.id().equals(npc.getPersistentData().getString(tag));
            if (matches) {
                present.add(npc);
            }
        }
        // The copy nearest the spot is kept and the rest are discarded. Discarded entries stay in
        // loadedNpcs but are skipped by the isRemoved check in later calls.
        present.sort(Comparator.comparingDouble(npc -> npc.distanceToSqr(center)));
        if (!present.isEmpty()) {
            OsrsNpcEntity keeper = present.getFirst();
            for (int index = 1; index < present.size(); index++) {
                present.get(index).discard();
            }
            // Configuration is applied again to the keeper on every upkeep tick, restoring name,
            // tags and leash.
            configureTutor(keeper, tutor, rat, center, y);
            return;
        }

        // The supplier is resolved only here, when a new NPC is actually needed.
        EntityType<OsrsNpcEntity> type = tutor.type().get();
        OsrsNpcEntity npc = type.create(level);
        // If creation fails nothing spawns, and the next upkeep tick retries.
        if (npc == null) {
            return;
        }
        BlockPos home = BlockPos.containing(center);
        npc.moveTo(center.x, y, center.z, tutor.yaw(), 0.0F);
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(home), MobSpawnType.STRUCTURE, null);
        // Tags must be written before addFreshEntity, or onMobJoin would treat the new NPC as a
        // stray and cancel it.
        configureTutor(npc, tutor, rat, center, y);
        level.addFreshEntity(npc);
        loadedNpcs.add(npc);
    }

    private static void configureTutor(OsrsNpcEntity npc, Tutor tutor, boolean rat, Vec3 center,
            double spawnY) {
        BlockPos home = BlockPos.containing(center);
        npc.setCustomName(Component.literal(tutor.name()));
        npc.setCustomNameVisible(true);
        npc.setPersistenceRequired();
        npc.setCanPickUpLoot(false);
        // ROLE_TAG stores the display name, while TUTOR_TAG below stores the id used for matching.
        npc.getPersistentData().putString(ROLE_TAG, tutor.name());
        if (rat) {
            npc.getPersistentData().putBoolean(RAT_TAG, true);
            // The rat stays vulnerable, gets a wider leash of 12 blocks and is never snapped back.
            npc.setArenaScale(1.0F);
            npc.restrictTo(home, 12);
        } else {
            npc.getPersistentData().putString(TUTOR_TAG, tutor.id());
            // Tutors cannot be hurt but keep their AI, so they wander inside the leash.
            npc.setInvulnerable(true);
            npc.setNoAi(false);
            npc.restrictTo(home, TUTOR_WANDER_RADIUS);
            double maxDistance = TUTOR_WANDER_RADIUS + 1;
            double dx = npc.getX() - center.x;
            double dz = npc.getZ() - center.z;
            // Example with radius 4: an offset of dx 4, dz 3 gives 25, which is not above 25, so
            // the tutor stays; dx 4, dz 4 gives 32 and it is snapped back, as it is for any drift
            // of more than 6 blocks in height.
            if (dx * dx + dz * dz > maxDistance * maxDistance || Math.abs(npc.getY() - spawnY) > 6.0) {
                npc.moveTo(center.x, spawnY, center.z, tutor.yaw(), 0.0F);
                npc.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    /**
     * The type supplier defers the registry get() until a spawn needs it; plane chooses the height
     * layer used when reading the floor.
     */
    private record Tutor(String id, Supplier<EntityType<OsrsNpcEntity>> type, String name,
            int osrsX, int osrsY, int plane, float yaw) {
    }

    /**
     * plane selects which layer reconstructedCollisionTopAtBlock reads when placing trail points
     * and the light.
     */
    private record GuideTarget(int osrsX, int osrsY, int plane) {
    }
}
