/*
 * Keeps a fenced region of the OSRS map dimension stocked with faction followers, counts each
 * player's faction kills, and gates four boss rooms behind those counts. A level tick every 100
 * game ticks re-creates any fixed follower spawn that has no live NPC and discards stray or
 * duplicate ones. Deaths of faction-tagged NPCs credit the killing player, and boss orbs grant a
 * full entry's worth at once. A per-player tick then spends the kills when the player steps into a
 * room, or pushes them back out if they are short. All player state lives in four persistent-data
 * keys, which are wiped together when the player leaves the dimension or region, or dies.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class GwdDungeonSystem {
    /**
     * Kills needed per faction to pass a door. Entering a room deducts exactly this amount, and an
     * orb grants exactly this amount.
     */
    public static final int REQUIRED_KILLCOUNT = 30;
    /**
     * NPC persistent-data key holding a faction id. onFollowerDeath reads it through
     * Faction.fromId to decide which tally to raise.
     */
    public static final String FACTION_TAG = "anotherscapeGwdFaction";

    /**
     * NPC persistent-data key holding a FollowerSpawn id. It is what ties a live NPC back to its
     * entry in FOLLOWERS.
     */
    private static final String SPAWN_TAG = "anotherscapeGwdDungeonSpawn";
    /**
     * Player compound keyed by Faction.id(), with one int tally per faction.
     */
    private static final String KILLCOUNT_TAG = "anotherscapeGwdKillcount";
    /**
     * Set while the player is inside the region. resetAfterLeaving acts only when it is set, so
     * the fade message is sent once per visit rather than every tick outside.
     */
    private static final String PRESENT_TAG = "anotherscapeGwdPresent";
    /**
     * Id of the room the player has paid for. It is cleared when they step out of every room, so
     * re-entering charges again.
     */
    private static final String ACTIVE_ROOM_TAG = "anotherscapeGwdActiveRoom";
    /**
     * Game tick before which gate messages are suppressed.
     */
    private static final String NOTICE_TICK_TAG = "anotherscapeGwdNoticeTick";
    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second. It is applied to every follower on
     * creation and again on every retention scan.
     */
    private static final int FOLLOWER_RESPAWN_TICKS = 20 * 30;
    private static final int WANDER_RADIUS_TILES = 2;
    private static final int MAX_SPAWN_RESOLUTION_DISTANCE_BLOCKS = 2;
    /**
     * Upper clamp for each faction tally, so repeated kills or orbs stop at 999.
     */
    private static final int MAX_KILLCOUNT = 999;

    /**
     * Fields per room: id, faction, door tile and plane, inclusive room box (minX, minY, maxX,
     * maxY), then approach tile and plane. For kreearra_arena the box is x 2820..2842, y
     * 5295..5315, and the approach (2839, 5293) sits two tiles below minY, just outside it. Room
     * ids double as boss location ids.
     */
    private static final List<Room> ROOMS = List.of(
        new Room("kreearra_arena", Faction.ARMADYL, 2839, 5295, 2, 2820, 5295, 2842, 5315, 2839, 5293, 2),
        new Room("general_graardor_arena", Faction.BANDOS, 2863, 5354, 2, 2864, 5348, 2886, 5376, 2861, 5354, 2),
        new Room("kril_tsutsaroth_arena", Faction.ZAMORAK, 2925, 5332, 2, 2913, 5310, 2939, 5332, 2925, 5335, 2),
        new Room("commander_zilyana_arena", Faction.SARADOMIN, 2908, 5265, 0, 2885, 5265, 2914, 5281, 2908, 5263, 0)
    );

    /**
     * Fixed follower placements, as id, faction, entity type, OSRS tile and plane. Each id must be
     * unique, and the level tick creates any id that has no live NPC.
     */
    private static final List<FollowerSpawn> FOLLOWERS = List.of(
        spawn("armadyl_aviansie_1", Faction.ARMADYL, OsrsGeneratedContent.AVIANSIE::get, 2842, 5291, 2),
        spawn("armadyl_aviansie_2", Faction.ARMADYL, OsrsGeneratedContent.AVIANSIE::get, 2849, 5292, 2),
        spawn("armadyl_aviansie_3", Faction.ARMADYL, OsrsGeneratedContent.AVIANSIE::get, 2854, 5299, 2),
        spawn("armadyl_aviansie_4", Faction.ARMADYL, OsrsGeneratedContent.AVIANSIE::get, 2858, 5304, 2),
        spawn("armadyl_aviansie_5", Faction.ARMADYL, OsrsGeneratedContent.AVIANSIE::get, 2861, 5297, 2),
        spawn("armadyl_aviansie_6", Faction.ARMADYL, OsrsGeneratedContent.AVIANSIE::get, 2867, 5305, 2),
        spawn("armadyl_spiritual_warrior_1", Faction.ARMADYL, OsrsGeneratedContent.ARMADYL_SPIRITUAL_WARRIOR::get, 2841, 5281, 2),
        spawn("armadyl_spiritual_warrior_2", Faction.ARMADYL, OsrsGeneratedContent.ARMADYL_SPIRITUAL_WARRIOR::get, 2837, 5288, 2),
        spawn("armadyl_spiritual_ranger_1", Faction.ARMADYL, OsrsGeneratedContent.ARMADYL_SPIRITUAL_RANGER::get, 2848, 5282, 2),
        spawn("armadyl_spiritual_ranger_2", Faction.ARMADYL, OsrsGeneratedContent.ARMADYL_SPIRITUAL_RANGER::get, 2848, 5274, 2),
        spawn("armadyl_spiritual_mage_1", Faction.ARMADYL, OsrsGeneratedContent.ARMADYL_SPIRITUAL_MAGE::get, 2854, 5273, 2),
        spawn("armadyl_spiritual_mage_2", Faction.ARMADYL, OsrsGeneratedContent.ARMADYL_SPIRITUAL_MAGE::get, 2867, 5266, 2),

        spawn("bandos_goblin_1", Faction.BANDOS, OsrsGeneratedContent.GOBLIN_2485::get, 2856, 5330, 2),
        spawn("bandos_goblin_2", Faction.BANDOS, OsrsGeneratedContent.GOBLIN_2485::get, 2862, 5314, 2),
        spawn("bandos_hobgoblin_1", Faction.BANDOS, OsrsGeneratedContent.HOBGOBLIN_GWD::get, 2848, 5354, 2),
        spawn("bandos_hobgoblin_2", Faction.BANDOS, OsrsGeneratedContent.HOBGOBLIN_GWD::get, 2854, 5344, 2),
        spawn("bandos_ogre_1", Faction.BANDOS, OsrsGeneratedContent.OGRE_GWD::get, 2854, 5350, 2),
        spawn("bandos_ogre_2", Faction.BANDOS, OsrsGeneratedContent.OGRE_GWD::get, 2844, 5335, 2),
        spawn("bandos_jogre_1", Faction.BANDOS, OsrsGeneratedContent.JOGRE_GWD::get, 2836, 5356, 2),
        spawn("bandos_jogre_2", Faction.BANDOS, OsrsGeneratedContent.JOGRE_GWD::get, 2846, 5336, 2),
        spawn("bandos_jogre_3", Faction.BANDOS, OsrsGeneratedContent.JOGRE_GWD::get, 2856, 5362, 2),
        spawn("bandos_cyclops_1", Faction.BANDOS, OsrsGeneratedContent.CYCLOPS::get, 2834, 5350, 2),
        spawn("bandos_cyclops_2", Faction.BANDOS, OsrsGeneratedContent.CYCLOPS::get, 2843, 5341, 2),
        spawn("bandos_ork_1", Faction.BANDOS, OsrsGeneratedContent.ORK_GWD::get, 2836, 5352, 2),
        spawn("bandos_ork_2", Faction.BANDOS, OsrsGeneratedContent.ORK_GWD::get, 2839, 5333, 2),
        spawn("bandos_ork_3", Faction.BANDOS, OsrsGeneratedContent.ORK_GWD::get, 2862, 5334, 2),
        spawn("bandos_spiritual_warrior", Faction.BANDOS, OsrsGeneratedContent.BANDOS_SPIRITUAL_WARRIOR::get, 2851, 5346, 2),
        spawn("bandos_spiritual_ranger", Faction.BANDOS, OsrsGeneratedContent.BANDOS_SPIRITUAL_RANGER::get, 2852, 5357, 2),
        spawn("bandos_spiritual_mage", Faction.BANDOS, OsrsGeneratedContent.BANDOS_SPIRITUAL_MAGE::get, 2839, 5360, 2),

        spawn("saradomin_knight_1", Faction.SARADOMIN, OsrsGeneratedContent.KNIGHT_OF_SARADOMIN::get, 2910, 5254, 0),
        spawn("saradomin_knight_2", Faction.SARADOMIN, OsrsGeneratedContent.KNIGHT_OF_SARADOMIN::get, 2915, 5255, 0),
        spawn("saradomin_knight_3", Faction.SARADOMIN, OsrsGeneratedContent.KNIGHT_OF_SARADOMIN::get, 2917, 5256, 0),
        spawn("saradomin_knight_4", Faction.SARADOMIN, OsrsGeneratedContent.KNIGHT_OF_SARADOMIN::get, 2921, 5287, 1),
        spawn("saradomin_priest_1", Faction.SARADOMIN, OsrsGeneratedContent.SARADOMIN_PRIEST::get, 2911, 5254, 0),
        spawn("saradomin_priest_2", Faction.SARADOMIN, OsrsGeneratedContent.SARADOMIN_PRIEST::get, 2912, 5255, 0),
        spawn("saradomin_priest_3", Faction.SARADOMIN, OsrsGeneratedContent.SARADOMIN_PRIEST::get, 2923, 5289, 1),
        spawn("saradomin_spiritual_warrior_1", Faction.SARADOMIN, OsrsGeneratedContent.SPIRITUAL_WARRIOR::get, 2900, 5288, 2),
        spawn("saradomin_spiritual_warrior_2", Faction.SARADOMIN, OsrsGeneratedContent.SPIRITUAL_WARRIOR::get, 2921, 5292, 1),
        spawn("saradomin_spiritual_ranger_1", Faction.SARADOMIN, OsrsGeneratedContent.SPIRITUAL_RANGER::get, 2916, 5255, 0),
        spawn("saradomin_spiritual_ranger_2", Faction.SARADOMIN, OsrsGeneratedContent.SPIRITUAL_RANGER::get, 2918, 5257, 0),
        spawn("saradomin_spiritual_mage_1", Faction.SARADOMIN, OsrsGeneratedContent.SPIRITUAL_MAGE::get, 2906, 5293, 2),
        spawn("saradomin_spiritual_mage_2", Faction.SARADOMIN, OsrsGeneratedContent.SPIRITUAL_MAGE::get, 2925, 5257, 0),

        spawn("zamorak_imp_1", Faction.ZAMORAK, OsrsGeneratedContent.IMP_GWD::get, 2902, 5357, 2),
        spawn("zamorak_imp_2", Faction.ZAMORAK, OsrsGeneratedContent.IMP_GWD::get, 2907, 5348, 2),
        spawn("zamorak_imp_3", Faction.ZAMORAK, OsrsGeneratedContent.IMP_GWD::get, 2925, 5352, 2),
        spawn("zamorak_icefiend", Faction.ZAMORAK, OsrsGeneratedContent.ICEFIEND_GWD::get, 2898, 5341, 2),
        spawn("zamorak_pyrefiend", Faction.ZAMORAK, OsrsGeneratedContent.PYREFIEND::get, 2908, 5345, 2),
        spawn("zamorak_hellhound_1", Faction.ZAMORAK, OsrsGeneratedContent.HELLHOUND::get, 2915, 5345, 2),
        spawn("zamorak_hellhound_2", Faction.ZAMORAK, OsrsGeneratedContent.HELLHOUND::get, 2931, 5347, 2),
        spawn("zamorak_bloodveld_1", Faction.ZAMORAK, OsrsGeneratedContent.BLOODVELD::get, 2886, 5359, 2),
        spawn("zamorak_bloodveld_2", Faction.ZAMORAK, OsrsGeneratedContent.BLOODVELD::get, 2922, 5358, 2),
        spawn("zamorak_feral_vampyre", Faction.ZAMORAK, OsrsGeneratedContent.FERAL_VAMPYRE_GWD::get, 2894, 5347, 2),
        spawn("zamorak_werewolf_1", Faction.ZAMORAK, OsrsGeneratedContent.WEREWOLF::get, 2891, 5361, 2),
        spawn("zamorak_werewolf_2", Faction.ZAMORAK, OsrsGeneratedContent.WEREWOLF::get, 2912, 5353, 2),
        spawn("zamorak_gorak_1", Faction.ZAMORAK, OsrsGeneratedContent.GORAK_GWD::get, 2903, 5348, 2),
        spawn("zamorak_gorak_2", Faction.ZAMORAK, OsrsGeneratedContent.GORAK_GWD::get, 2922, 5353, 2),
        spawn("zamorak_spiritual_warrior_1", Faction.ZAMORAK, OsrsGeneratedContent.ZAMORAK_SPIRITUAL_WARRIOR::get, 2912, 5338, 2),
        spawn("zamorak_spiritual_warrior_2", Faction.ZAMORAK, OsrsGeneratedContent.ZAMORAK_SPIRITUAL_WARRIOR::get, 2913, 5357, 2),
        spawn("zamorak_spiritual_ranger_1", Faction.ZAMORAK, OsrsGeneratedContent.ZAMORAK_SPIRITUAL_RANGER::get, 2927, 5351, 2),
        spawn("zamorak_spiritual_ranger_2", Faction.ZAMORAK, OsrsGeneratedContent.ZAMORAK_SPIRITUAL_RANGER::get, 2937, 5351, 2),
        spawn("zamorak_spiritual_mage_1", Faction.ZAMORAK, OsrsGeneratedContent.ZAMORAK_SPIRITUAL_MAGE::get, 2917, 5339, 2),
        spawn("zamorak_spiritual_mage_2", Faction.ZAMORAK, OsrsGeneratedContent.ZAMORAK_SPIRITUAL_MAGE::get, 2929, 5347, 2)
    );

    /**
     * Immutable index of FOLLOWERS by id, used to match tagged NPCs during retention scans.
     */
    private static final Map<String, FollowerSpawn> FOLLOWERS_BY_ID;

    static {
        Map<String, FollowerSpawn> byId = new HashMap<>();
        for (FollowerSpawn spawn : FOLLOWERS) {
            // Duplicate ids fail class initialisation. Two spawns sharing an id would be treated
            // as one, so only one of them could ever be kept alive.
            if (byId.put(spawn.id(), spawn) != null) {
                throw new IllegalStateException("Duplicate GWD follower spawn id: " + spawn.id());
            }
        }
        FOLLOWERS_BY_ID = Map.copyOf(byId);
    }

    private GwdDungeonSystem() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Work runs only on the server copy of the OSRS dimension, and only on game times
        // divisible by 100 (every 5 seconds).
        if (!(event.getLevel() instanceof ServerLevel level)
            || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
            || level.getGameTime() % 100L != 0L) {
            return;
        }

        // Cleanup runs before spawning, so discarded strays and duplicates are never counted as
        // present.
        Map<String, OsrsNpcEntity> present = retainFollowers(level.getAllEntities());
        for (FollowerSpawn spawn : FOLLOWERS) {
            if (!present.containsKey(spawn.id())) {
                ensureFollower(level, spawn);
            }
        }
    }

    /**
     * Scans entities and keeps at most one live NPC per known spawn id. NPCs with no spawn tag are
     * ignored. Tagged NPCs whose id is not in FOLLOWERS, and the losing copy of any duplicate, are
     * discarded. The returned map is what onLevelTick checks to find missing spawns.
     */
    static Map<String, OsrsNpcEntity> retainFollowers(Iterable<? extends Entity> entities) {
        Map<String, OsrsNpcEntity> present = new HashMap<>();
        List<OsrsNpcEntity> invalidOrDuplicate = new ArrayList<>();
        for (Entity entity : entities) {
            if (!(entity instanceof OsrsNpcEntity npc) || npc.isRemoved()) {
                continue;
            }

            // getString yields an empty string when the key is absent, so untagged NPCs fall into
            // the blank check below.
            String spawnId = npc.getPersistentData().getString(SPAWN_TAG);
            if (spawnId.isBlank()) {
                continue;
            }

            FollowerSpawn spawn = FOLLOWERS_BY_ID.get(spawnId);
            if (spawn == null) {
                invalidOrDuplicate.add(npc);
                continue;
            }

            // When two NPCs claim one id, preferFollower picks the survivor and the other goes to
            // the discard list.
            OsrsNpcEntity current = present.get(spawnId);
            if (current == null) {
                present.put(spawnId, npc);
            } else if (preferFollower(npc, current)) {
                invalidOrDuplicate.add(current);
                present.put(spawnId, npc);
            } else {
                invalidOrDuplicate.add(npc);
            }

            // This runs for every matched NPC, including a copy that is about to be discarded, and
            // re-applies the delay and home restriction after loads.
            npc.setRespawnDelayTicks(FOLLOWER_RESPAWN_TICKS);
            restoreFollowerHome(npc);
        }
        // Discards happen only after the scan finishes, so the iterated entity collection is not
        // changed mid-loop.
        invalidOrDuplicate.forEach(Entity::discard);
        return present;
    }

    /**
     * A higher retention priority wins. On a tie, the NPC with the larger tickCount wins. For
     * example, two idle full-health copies with tickCount 500 and 20 both score 0, so the one at
     * 500 is kept.
     */
    private static boolean preferFollower(OsrsNpcEntity candidate, OsrsNpcEntity current) {
        int candidatePriority = followerRetentionPriority(candidate);
        int currentPriority = followerRetentionPriority(current);
        return candidatePriority > currentPriority
            || candidatePriority == currentPriority && candidate.tickCount > current.tickCount;
    }

    /**
     * Ranks NPCs so that one mid-fight survives over a fresh copy: dying scores 3, damaged 2,
     * targeting something 1, otherwise 0.
     */
    private static int followerRetentionPriority(OsrsNpcEntity npc) {
        if (npc.isDeadOrDying()) {
            return 3;
        }
        if (npc.getHealth() < npc.getMaxHealth()) {
            return 2;
        }
        return npc.getTarget() != null ? 1 : 0;
    }

    /**
     * Re-restricts the NPC to a radius of 6 around the home position that ensureFollower stored.
     * It does nothing unless all three coordinates are present.
     */
    private static void restoreFollowerHome(OsrsNpcEntity npc) {
        CompoundTag data = npc.getPersistentData();
        if (data.contains("anotherscapeSlayerRespawnX")
            && data.contains("anotherscapeSlayerRespawnY")
            && data.contains("anotherscapeSlayerRespawnZ")) {
            npc.restrictTo(new BlockPos(
                data.getInt("anotherscapeSlayerRespawnX"),
                data.getInt("anotherscapeSlayerRespawnY"),
                data.getInt("anotherscapeSlayerRespawnZ")
            ), 6);
        }
    }

    @SubscribeEvent
    public static void onFollowerDeath(LivingDeathEvent event) {
        // Any OsrsNpcEntity in the OSRS dimension qualifies, whether or not it came from
        // FOLLOWERS, provided it carries a valid faction tag.
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)
            || !npc.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }

        Faction faction = Faction.fromId(npc.getPersistentData().getString(FACTION_TAG));
        // A kill counts only when attackingPlayer can trace the damage back to a server player.
        ServerPlayer killer = attackingPlayer(event.getSource());
        if (faction == null || killer == null) {
            return;
        }

        CompoundTag counts = killcounts(killer);
        // Adds one and clamps the result. For example, 998 becomes 999, and 999 stays 999.
        int updated = Math.min(MAX_KILLCOUNT, counts.getInt(faction.id()) + 1);
        counts.putInt(faction.id(), updated);
        killer.getPersistentData().put(KILLCOUNT_TAG, counts);
        // The second argument true shows the tally on the action bar instead of in chat.
        killer.displayClientMessage(killcountStatus(killer, faction, "+1 " + faction.displayName() + " kill"), true);
    }

    /**
     * LOWEST priority together with the isCanceled check means visit state is wiped only for
     * deaths that no earlier handler cancelled. Kill tallies are lost too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        clearVisit(player.getPersistentData());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Dead or dying players are skipped, so their state is left for onPlayerDeath to clear.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isDeadOrDying()) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            resetAfterLeaving(player);
            return;
        }

        // Converts block coordinates to OSRS tiles, with Minecraft Z mapping to the OSRS Y axis.
        int osrsX = OsrsMapData.osrsX(player.getBlockX());
        int osrsY = OsrsMapData.osrsY(player.getBlockZ());
        if (!isInDungeon(osrsX, osrsY)) {
            resetAfterLeaving(player);
            return;
        }

        // Marks the visit, so that stepping out later triggers resetAfterLeaving.
        data.putBoolean(PRESENT_TAG, true);
        Room room = roomAt(osrsX, osrsY);
        String active = data.getString(ACTIVE_ROOM_TAG);
        // Outside every room, any recorded room is forgotten, so walking back in charges the kill
        // cost again.
        if (room == null) {
            if (!active.isBlank()) {
                data.remove(ACTIVE_ROOM_TAG);
            }
        } else if (!room.id().equals(active)) {
            enterRoom(player, room);
            return;
        }

        // Every 20 ticks, and only in the corridors outside rooms, refreshes the action-bar tally
        // with no faction highlighted.
        if (player.tickCount % 20 == 0 && room == null) {
            player.displayClientMessage(killcountStatus(player, null, "GWD essence"), true);
        }
    }

    /**
     * Prepares the approach tile for a boss room and returns its block position. It returns null
     * for an unknown boss, when preparation fails, or when the resolved feet land inside the room
     * or more than one tile away on either axis.
     */
    public static BlockPos prepareBossApproach(ServerLevel level, String bossLocationId) {
        Room room = roomForBoss(bossLocationId);
        if (room == null) {
            return null;
        }

        return OsrsMapTraversal.tryPrepareCoordinate(level, room.approachX(), room.approachY(), room.approachPlane())
            .filter(feet -> {
                int x = OsrsMapData.osrsX(feet.getX());
                int y = OsrsMapData.osrsY(feet.getZ());
                // With the kreearra approach (2839, 5293), feet on tile (2840, 5294) give max(1,
                // 1) = 1 and y 5294 < minY 5295, so they are accepted. Tile (2839, 5295) is inside
                // the box and is rejected.
                return !room.contains(x, y) && Math.max(Math.abs(x - room.approachX()), Math.abs(y - room.approachY())) <= 1;
            }).orElse(null);
    }

    public static boolean isGwdBoss(String bossLocationId) {
        return roomForBoss(bossLocationId) != null;
    }

    /**
     * Grants one full entry's worth of kills for the boss's faction. The player must be in the
     * OSRS dimension and the region, within one tile of the approach tile, and not inside the
     * room. It returns whether anything was granted.
     */
    public static boolean grantBossOrbKillcount(ServerPlayer player, String bossLocationId) {
        Room room = roomForBoss(bossLocationId);
        int osrsX = OsrsMapData.osrsX(player.getBlockX());
        int osrsY = OsrsMapData.osrsY(player.getBlockZ());
        if (room == null
            || !player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
            || !isInDungeon(osrsX, osrsY)
            || Math.max(Math.abs(osrsX - room.approachX()), Math.abs(osrsY - room.approachY())) > 1
            || room.contains(osrsX, osrsY)) {
            return false;
        }

        CompoundTag data = player.getPersistentData();
        CompoundTag counts = killcounts(player);
        // Clamped like ordinary kills. For example, 10 becomes 40, and 980 becomes 999.
        int updated = Math.min(MAX_KILLCOUNT, counts.getInt(room.faction().id()) + REQUIRED_KILLCOUNT);
        counts.putInt(room.faction().id(), updated);
        data.put(KILLCOUNT_TAG, counts);
        // Setting the presence flag here ensures that leaving later clears the granted kills.
        data.putBoolean(PRESENT_TAG, true);
        player.displayClientMessage(
            killcountStatus(player, room.faction(), "+" + REQUIRED_KILLCOUNT + " " + room.faction().displayName() + " orb kills"),
            true
        );
        return true;
    }

    /**
     * True once the player has entered a room, whether by paying or in creative, until they step
     * out of every room, leave the region, or die.
     */
    public static boolean hasBossAssignment(ServerPlayer player) {
        return player != null
            && !player.getPersistentData().getString(ACTIVE_ROOM_TAG).isBlank();
    }

    /**
     * Decides whether a door block may be used. Outside the OSRS dimension, away from any door,
     * for the room already entered, or in creative it always allows. Otherwise it allows only with
     * at least REQUIRED_KILLCOUNT kills for that faction. Nothing is deducted here, because the
     * cost is taken by enterRoom when the player reaches the room box.
     */
    public static boolean canUseBossDoor(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return true;
        }

        int osrsX = OsrsMapData.osrsX(pos.getX());
        int osrsY = OsrsMapData.osrsY(pos.getZ());
        Room room = doorAt(osrsX, osrsY);
        if (room == null || room.id().equals(player.getPersistentData().getString(ACTIVE_ROOM_TAG)) || player.isCreative()) {
            return true;
        }

        int count = killcounts(player).getInt(room.faction().id());
        if (count >= REQUIRED_KILLCOUNT) {
            return true;
        }

        sendGateMessage(player, room, count);
        return false;
    }

    /**
     * Tags a boss encounter NPC with its room's faction, so its death credits the killer. Unknown
     * boss ids leave the NPC untouched.
     */
    public static void tagEncounterMember(OsrsNpcEntity npc, String bossLocationId) {
        Room room = roomForBoss(bossLocationId);
        if (room != null) {
            npc.getPersistentData().putString(FACTION_TAG, room.faction().id());
        }
    }

    /**
     * Gives a map-placed NPC a faction from its entity id, but only when its tile is inside the
     * region. Ids not listed are left untagged and never count toward kills.
     */
    public static void tagMapFollower(OsrsNpcEntity npc, String entityId, int osrsX, int osrsY) {
        if (npc == null || entityId == null || !isInDungeon(osrsX, osrsY)) {
            return;
        }
        String faction = switch (entityId) {
            case "aviansie",
                "armadyl_spiritual_warrior",
                "armadyl_spiritual_ranger",
                "armadyl_spiritual_mage" -> Faction.ARMADYL.id();
            case "goblin_2485",
                "hobgoblin_gwd",
                "ogre_gwd",
                "jogre_gwd",
                "cyclops",
                "ork_gwd",
                "bandos_spiritual_warrior",
                "bandos_spiritual_ranger",
                "bandos_spiritual_mage" -> Faction.BANDOS.id();
            case "knight_of_saradomin",
                "saradomin_priest",
                "spiritual_warrior",
                "spiritual_ranger",
                "spiritual_mage" -> Faction.SARADOMIN.id();
            case "imp_gwd",
                "icefiend_gwd",
                "pyrefiend",
                "hellhound",
                "bloodveld",
                "feral_vampyre_gwd",
                "werewolf",
                "gorak_gwd",
                "zamorak_spiritual_warrior",
                "zamorak_spiritual_ranger",
                "zamorak_spiritual_mage" -> Faction.ZAMORAK.id();
            default -> null;
        };
        if (faction != null) {
            npc.getPersistentData().putString(FACTION_TAG, faction);
        }
    }

    /**
     * Creative players are recorded as entered without paying. Everyone else either pays
     * REQUIRED_KILLCOUNT or is ejected with a gate message. For example, 45 kills leaves 15, while
     * 29 gets the player ejected and the room stays unrecorded.
     */
    private static void enterRoom(ServerPlayer player, Room room) {
        if (player.isCreative()) {
            player.getPersistentData().putString(ACTIVE_ROOM_TAG, room.id());
            return;
        }

        CompoundTag counts = killcounts(player);
        int available = counts.getInt(room.faction().id());
        if (available < REQUIRED_KILLCOUNT) {
            eject(player, room);
            sendGateMessage(player, room, available);
            return;
        }

        counts.putInt(room.faction().id(), available - REQUIRED_KILLCOUNT);
        player.getPersistentData().put(KILLCOUNT_TAG, counts);
        player.getPersistentData().putString(ACTIVE_ROOM_TAG, room.id());
        player.sendSystemMessage(Component.literal("The " + room.faction().displayName() + " door consumes "
            + REQUIRED_KILLCOUNT + " essence. " + (available - REQUIRED_KILLCOUNT) + " remains.")
            .withStyle(ChatFormatting.GREEN));
    }

    /**
     * Moves the player to the centre of the prepared approach block outside the room and clears
     * any recorded room.
     */
    private static void eject(ServerPlayer player, Room room) {
        BlockPos target = OsrsMapTraversal.prepareCoordinate(
            player.serverLevel(), room.approachX(), room.approachY(), room.approachPlane()
        );
        // Dismounting first means the player alone is teleported.
        player.stopRiding();
        player.teleportTo(player.serverLevel(), target.getX() + 0.5D, target.getY(),
            target.getZ() + 0.5D, player.getYRot(), player.getXRot());
        // Resetting fall distance stops the teleport from turning into fall damage on landing.
        player.fallDistance = 0.0F;
        player.getPersistentData().remove(ACTIVE_ROOM_TAG);
    }

    /**
     * Sends at most one gate message per 20 ticks. When both the door check and room entry fire on
     * the same tick, the player still sees one message. A missing key reads as 0, so the first
     * message always goes out. For example, at now 1000 with a stored 1010, the message is
     * suppressed.
     */
    private static void sendGateMessage(ServerPlayer player, Room room, int count) {
        long now = player.serverLevel().getGameTime();
        CompoundTag data = player.getPersistentData();
        if (now < data.getLong(NOTICE_TICK_TAG)) {
            return;
        }
        data.putLong(NOTICE_TICK_TAG, now + 20L);
        player.sendSystemMessage(Component.literal("You need " + REQUIRED_KILLCOUNT + " "
            + room.faction().displayName() + " kills to enter this room. You have " + count + ".")
            .withStyle(ChatFormatting.RED));
    }

    /**
     * Called every tick while the player is outside the region or dimension. The presence flag
     * limits it to one wipe and one message per visit.
     */
    private static void resetAfterLeaving(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(PRESENT_TAG)) {
            return;
        }
        clearVisit(data);
        player.sendSystemMessage(Component.literal("Your God Wars Dungeon essence fades as you leave.")
            .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Removes every player key this system writes, including the kill tallies.
     */
    private static void clearVisit(CompoundTag data) {
        data.remove(PRESENT_TAG);
        data.remove(ACTIVE_ROOM_TAG);
        data.remove(KILLCOUNT_TAG);
        data.remove(NOTICE_TICK_TAG);
    }

    /**
     * Inclusive tile box of the whole region. Plane is not checked.
     */
    private static boolean isInDungeon(int osrsX, int osrsY) {
        return osrsX >= 2816 && osrsX <= 2960 && osrsY >= 5224 && osrsY <= 5376;
    }

    private static Room roomAt(int osrsX, int osrsY) {
        // Rooms do not overlap as listed, so the first match is the only one.
        return ROOMS.stream().filter(room -> room.contains(osrsX, osrsY)).findFirst().orElse(null);
    }

    /**
     * Finds a door within one tile on both axes (a 3x3 area), preferring the smallest squared
     * distance, with ties kept by the earlier room. Door plane is not compared. For example, tile
     * (2840, 5296) against door (2839, 5295) gives dx 1, dy 1 and distance 2.
     */
    private static Room doorAt(int osrsX, int osrsY) {
        Room nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (Room room : ROOMS) {
            int dx = osrsX - room.doorX();
            int dy = osrsY - room.doorY();
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                int distance = dx * dx + dy * dy;
                if (distance < nearestDistance) {
                    nearest = room;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }

    /**
     * Matches room ids case-insensitively, so KREEARRA_ARENA resolves. Null or unknown ids give
     * null.
     */
    private static Room roomForBoss(String bossLocationId) {
        if (bossLocationId == null) {
            return null;
        }
        return ROOMS.stream().filter(room -> room.id().equalsIgnoreCase(bossLocationId)).findFirst().orElse(null);
    }

    /**
     * Creates an empty compound when the key is missing or holds another tag type. Callers edit
     * the returned compound and put it back under KILLCOUNT_TAG.
     */
    private static CompoundTag killcounts(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(KILLCOUNT_TAG, Tag.TAG_COMPOUND)) {
            data.put(KILLCOUNT_TAG, new CompoundTag());
        }
        return data.getCompound(KILLCOUNT_TAG);
    }

    /**
     * Builds a line such as "prefix  Arma 12/30 | Bandos 45/30 | Sara 0/30 | Zammy 3/30", in enum
     * order, with the highlighted faction in yellow. A count may exceed the 30 shown as the
     * target.
     */
    private static Component killcountStatus(ServerPlayer player, Faction highlighted, String prefix) {
        Component result = Component.literal(prefix + "  ").withStyle(ChatFormatting.GOLD);
        for (int index = 0; index < Faction.values().length; index++) {
            Faction faction = Faction.values()[index];
            if (index > 0) {
                // copy() yields a mutable component to append to, because result is held as the
                // immutable Component type.
                result = result.copy().append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY));
            }
            ChatFormatting color = faction == highlighted ? ChatFormatting.YELLOW : faction.color();
            result = result.copy().append(Component.literal(faction.shortName() + " "
                + killcounts(player).getInt(faction.id()) + "/" + REQUIRED_KILLCOUNT).withStyle(color));
        }
        return result;
    }

    /**
     * Resolves a player through the direct attacker, the direct entity, a projectile's owner, then
     * the owner of an ownable causing or direct entity. The first match in that order wins.
     */
    private static ServerPlayer attackingPlayer(DamageSource source) {
        Entity causing = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (causing instanceof ServerPlayer player) {
            return player;
        }
        if (direct instanceof ServerPlayer player) {
            return player;
        }
        if (direct instanceof Projectile projectile
            && projectile.getOwner() instanceof ServerPlayer player) {
            return player;
        }
        if (causing instanceof OwnableEntity ownable
            && ownable.getOwner() instanceof ServerPlayer player) {
            return player;
        }
        if (direct instanceof OwnableEntity ownable
            && ownable.getOwner() instanceof ServerPlayer player) {
            return player;
        }
        return null;
    }

    /**
     * Creates one follower near its placement tile. It skips unloaded chunks, so spawning never
     * forces a chunk to load.
     */
    private static void ensureFollower(ServerLevel level, FollowerSpawn spawn) {
        int minecraftX = OsrsMapData.minecraftCenterX(spawn.osrsX());
        int minecraftZ = OsrsMapData.minecraftCenterZ(spawn.osrsY());
        BlockPos chunkProbe = new BlockPos(minecraftX, level.getMinBuildHeight(), minecraftZ);
        if (!level.hasChunkAt(chunkProbe)) {
            return;
        }

        BlockPos origin = OsrsMapTraversal.tryPrepareNpcSpawn(
            level, spawn.osrsX(), spawn.osrsY(), spawn.plane()
        ).orElse(null);
        // Rejects a resolved position more than 8 blocks from the placement tile on either axis,
        // so a bad surface lookup cannot drop the NPC far away.
        if (origin == null || !isNearAuthoredSpawn(origin, spawn)) {
            return;
        }

        OsrsNpcEntity npc = spawn.entityType().get().create(level);
        if (npc == null) {
            return;
        }

        // floorMod keeps the yaw in 0..359 even for negative hash codes. Because it depends only
        // on the id, every respawn of that spawn faces the same way.
        float yaw = Math.floorMod(spawn.id().hashCode(), 360);
        npc.moveTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, yaw, 0.0F);
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(origin), MobSpawnType.STRUCTURE, null);
        npc.setPersistenceRequired();
        // Radius 6 matches what restoreFollowerHome re-applies on later scans.
        npc.restrictTo(origin, 6);

        CompoundTag data = npc.getPersistentData();
        // Writes the spawn id that retention uses to recognise the NPC, and the faction that kill
        // counting reads.
        data.putString(SPAWN_TAG, spawn.id());
        data.putString(FACTION_TAG, spawn.faction().id());
        data.putBoolean("anotherscapeSlayerRespawn", true);
        data.putString("anotherscapeSlayerRespawnType",
            BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).toString());
        // These home coordinates are the ones restoreFollowerHome reads back.
        data.putInt("anotherscapeSlayerRespawnX", origin.getX());
        data.putInt("anotherscapeSlayerRespawnY", origin.getY());
        data.putInt("anotherscapeSlayerRespawnZ", origin.getZ());
        data.putFloat("anotherscapeSlayerRespawnYaw", yaw);
        npc.setRespawnDelayTicks(FOLLOWER_RESPAWN_TICKS);
        level.addFreshEntity(npc);
    }

    private static boolean isNearAuthoredSpawn(BlockPos position, FollowerSpawn spawn) {
        return isNearAuthoredSpawn(position.getX() + 0.5D, position.getZ() + 0.5D, spawn);
    }

    /**
     * Compares block-centre positions against the placement tile's centre, using a square
     * tolerance of 8 blocks per axis rather than a circle.
     */
    private static boolean isNearAuthoredSpawn(double x, double z, FollowerSpawn spawn) {
        double expectedX = OsrsMapData.minecraftCenterX(spawn.osrsX()) + 0.5D;
        double expectedZ = OsrsMapData.minecraftCenterZ(spawn.osrsY()) + 0.5D;
        double allowed = 8.0D;
        return Math.abs(x - expectedX) <= allowed && Math.abs(z - expectedZ) <= allowed;
    }

    private static FollowerSpawn spawn(String id, Faction faction, Supplier<EntityType<OsrsNpcEntity>> type,
                                       int x, int y, int plane) {
        return new FollowerSpawn(id, faction, type, x, y, plane);
    }

    /**
     * id is both the key inside the player's kill compound and the value stored under FACTION_TAG.
     * Declaration order sets the order of factions in the status line.
     */
    private enum Faction {
        ARMADYL("armadyl", "Armadyl", "Arma", ChatFormatting.YELLOW),
        BANDOS("bandos", "Bandos", "Bandos", ChatFormatting.DARK_GREEN),
        SARADOMIN("saradomin", "Saradomin", "Sara", ChatFormatting.AQUA),
        ZAMORAK("zamorak", "Zamorak", "Zammy", ChatFormatting.RED);

        private final String id;
        private final String displayName;
        private final String shortName;
        private final ChatFormatting color;

        Faction(String id, String displayName, String shortName, ChatFormatting color) {
            this.id = id;
            this.displayName = displayName;
            this.shortName = shortName;
            this.color = color;
        }

        String id() {
            return id;
        }

        String displayName() {
            return displayName;
        }

        String shortName() {
            return shortName;
        }

        ChatFormatting color() {
            return color;
        }

        /**
         * Matches case-insensitively after lowercasing, so BANDOS resolves. Null, blank or unknown
         * ids give null, and such kills are not counted.
         */
        static Faction fromId(String id) {
            if (id == null || id.isBlank()) {
                return null;
            }
            String normalized = id.toLowerCase(Locale.ROOT);
            for (Faction faction : values()) {
                if (faction.id.equals(normalized)) {
                    return faction;
                }
            }
            return null;
        }
    }

    private record Room(
        String id,
        Faction faction,
        int doorX,
        int doorY,
        int doorPlane,
        int minX,
        int minY,
        int maxX,
        int maxY,
        int approachX,
        int approachY,
        int approachPlane
    ) {
        /**
         * Inclusive on every edge, so tiles on minX, maxX, minY and maxY are all inside the room.
         */
        boolean contains(int osrsX, int osrsY) {
            return osrsX >= minX && osrsX <= maxX && osrsY >= minY && osrsY <= maxY;
        }
    }

    /**
     * The entity type is held as a supplier and only resolved when ensureFollower creates the NPC.
     */
    private record FollowerSpawn(
        String id,
        Faction faction,
        Supplier<EntityType<OsrsNpcEntity>> entityType,
        int osrsX,
        int osrsY,
        int plane
    ) {
    }
}
