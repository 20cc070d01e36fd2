/*
 * Runs the Chambers of Xeric challenge-mode raid on the server as a fixed list of 19 stages,
 * walked in order through numbered passages, with each player's progress kept in keys of their
 * persistent data. begin, usePassage and useOlmPortal move that state forward. onNpcDeath and the
 * interact methods decide when a room is done and call markCleared. tick runs the room puzzles and
 * encounters from one party member per level. Room state that the party shares goes to every
 * living member through setPartyInt and setPartyBoolean, so any member's tag can act as the source
 * when someone joins or respawns. A layout audit checks the assembled rooms, passages and spawn
 * tiles against the map data.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.entity.NpcCombatTargeting;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Only static state and static methods; the live raid state is stored on players, NPCs and the
 * per-level CoxRaidRunSavedData, not in this class.
 */
public final class CoxRaidFlow {
    private static final String RAID_ID = "chambers_of_xeric_cm";
    /**
     * Index into STAGES of the room the player is now in. It stays at OLM_STAGE - 1 after the last
     * floor-three passage until the Olm portal is used.
     */
    private static final String CURRENT_STAGE_TAG = "anotherscapeCoxCurrentStage";
    /**
     * Index into OsrsMapTraversal.fixedCoxLinks() of the passage the player may use next; passage
     * i leads from stage i to stage i + 1.
     */
    private static final String NEXT_PASSAGE_TAG = "anotherscapeCoxNextPassage";
    /**
     * Stage index whose objective is done, or -1 while the current room is still open. usePassage
     * only opens passage i when this equals i.
     */
    private static final String CLEARED_STAGE_TAG = "anotherscapeCoxClearedStage";
    /**
     * Bit mask of aligned crystals, where bit i is set once the crab at CRABS index i has touched
     * its crystal.
     */
    private static final String CRAB_PROGRESS_TAG = "anotherscapeCoxCrabProgress";
    /**
     * Chests already searched, stored as a long array written from a BitSet and indexed by
     * CoxThievingChestPlan chest index.
     */
    private static final String THIEVING_PROGRESS_TAG = "anotherscapeCoxThievingProgress";
    /**
     * Per-player count of cavern grubs fed to the trough, from 0 to 30; each player in the room
     * must reach 30.
     */
    private static final String THIEVING_DEPOSIT_TAG = "anotherscapeCoxThievingGrubsFed";
    /**
     * Prefix for one fuel counter per ice brazier, keyed by brazier index, e.g. prefix + "2" for
     * the third brazier.
     */
    private static final String ICE_FUEL_PREFIX = "anotherscapeCoxIceFuel";
    /**
     * Bit mask of lit braziers by brazier index; a bit is dropped when the fuel reaches zero or an
     * Icefiend puts it out.
     */
    private static final String ICE_LIT_MASK_TAG = "anotherscapeCoxIceLitMask";
    /**
     * Thaw progress fed to CoxSpecialRoomPlan.advanceThaw; iceDemonAwake decides from this value
     * when the demon can be fought.
     */
    private static final String ICE_THAW_TAG = "anotherscapeCoxIceThaw";
    private static final String ICE_SUPPLIES_TAG = "anotherscapeCoxIceSupplies";
    private static final String ICE_CHOP_COOLDOWN_TAG = "anotherscapeCoxIceChopCooldown";
    /**
     * Set once the large Muttadile has been spawned for the party; tickMuttadiles uses it so that
     * the retry spawn is not repeated.
     */
    private static final String MUTT_LARGE_SPAWNED_TAG = "anotherscapeCoxLargeMuttadileSpawned";
    /**
     * Stored on a Muttadile NPC, not on a player, so each Muttadile heals from the meat tree at
     * most once.
     */
    private static final String MUTT_HEALED_TAG = "anotherscapeCoxMuttadileTreeHeal";
    /**
     * Game time before which this player's passage and portal use is ignored.
     */
    private static final String COOLDOWN_TAG = "anotherscapeCoxPassageCooldown";
    /**
     * Present only while a respawned player walks back to the party: the one passage index they
     * may use next.
     */
    private static final String RECOVERY_PASSAGE_TAG = "anotherscapeCoxRecoveryPassage";
    /**
     * The passage index at which the recovery route ends and normal progress takes over again.
     */
    private static final String RECOVERY_TARGET_TAG = "anotherscapeCoxRecoveryTarget";
    /**
     * Stage indices are positions in STAGES: 1 is Jewelled Crabs, 3 Ice Demon, 7 Thieving room, 9
     * Vespula, 16 Muttadiles and 18 Great Olm.
     */
    private static final int CRABS_STAGE = 1;
    private static final int THIEVING_STAGE = 7;
    private static final int ICE_DEMON_STAGE = 3;
    private static final int VESPULA_STAGE = 9;
    private static final int MUTTADILES_STAGE = 16;
    private static final int OLM_STAGE = 18;
    /**
     * 24 game ticks is 1.2 seconds at 20 ticks per second; this is long enough that the boundary
     * check in tick does not fire a second passage right after arrival.
     */
    private static final int COOLDOWN_TICKS = 24;
    /**
     * Lobby entry as source-map x, y and plane, used by auditLayout to check that it resolves
     * inside the assembled lobby.
     */
    private static final int ENTRY_X = 3275;
    private static final int ENTRY_Y = 5194;
    private static final int ENTRY_PLANE = 0;
    /**
     * Slack in blocks added on every side of a crystal tile, so a crab standing flush against the
     * tile edge still counts as touching it.
     */
    private static final double CRYSTAL_CONTACT_EPSILON = 0.2D;
    /**
     * Source-map coordinates of the lobby and reward-room stairs.
     */
    static final int EXIT_STAIRS_X = 3278;
    static final int EXIT_STAIRS_Y = 5184;
    static final int REWARD_EXIT_STAIRS_X = 3231;
    static final int REWARD_EXIT_STAIRS_Y = 5755;

    /**
     * Built once from CoxJewelledCrabPlan. The list order sets each crab's index, which is both
     * its bit in the crab progress mask and its position in CRAB_CRYSTALS.
     */
    private static final List<CrabDefinition> CRABS =
        CoxJewelledCrabPlan.crabs().stream()
            .map(crab -> new CrabDefinition(
                crab.color(),
                crabType(crab.color()),
                crab.spawnX(),
                crab.spawnY(),
                new Target(crab.crystalX(), crab.crystalY())
            ))
            .toList();

    /**
     * List position is the stage index and each Spawn's list position is its slot id, so
     * reordering entries changes saved stage and slot numbers. auditLayout expects exactly one
     * more stage than fixed passages. Floors are 0-5, 6-11 and 12-17, then Olm.
     */
    private static final List<Stage> STAGES = List.of(
        stage("Tekton", spawn(OsrsGeneratedContent.TEKTON::get, 3312, 5296, 1, false)),
        stage("Jewelled Crabs", CRABS.stream()
            .map(crab -> spawn(crab.type(), crab.spawnX(), crab.spawnY(), 2, false))
            .toArray(Spawn[]::new)),
        resource("top-floor Scavengers",
            spawn(OsrsGeneratedContent.SCAVENGER_BEAST_CM::get, 3281, 5235, 0, false),
            spawn(OsrsGeneratedContent.SCAVENGER_BEAST_CM::get, 3273, 5233, 0, false)),
        special("Ice Demon", StageKind.ICE_DEMON,
            spawn(OsrsGeneratedContent.ICE_DEMON_CM::get, 3312, 5360, 0, false),
            spawn(OsrsGeneratedContent.COX_ICEFIEND::get, 3307, 5370, 0, true),
            spawn(OsrsGeneratedContent.COX_ICEFIEND::get, 3309, 5363, 0, true),
            spawn(OsrsGeneratedContent.COX_ICEFIEND::get, 3312, 5363, 0, true),
            spawn(OsrsGeneratedContent.COX_ICEFIEND::get, 3314, 5370, 0, true)),
        stage("Lizardman Shamans",
            spawn(OsrsGeneratedContent.LIZARDMAN_SHAMAN::get, 3308, 5264, 0, false),
            spawn(OsrsGeneratedContent.LIZARDMAN_SHAMAN::get, 3316, 5264, 0, false)),
        resource("top-floor resource room", spawn(OsrsGeneratedContent.FARMER::get, 3280, 5456, 0, false)),
        stage("Vanguards",
            spawn(OsrsGeneratedContent.VANGUARD_MELEE::get, 3307, 5329, 0, false),
            spawn(OsrsGeneratedContent.VANGUARD_RANGED::get, 3312, 5332, 0, false),
            spawn(OsrsGeneratedContent.VANGUARD_MAGIC::get, 3317, 5329, 0, false)),
        puzzle("Thieving room", spawn(OsrsGeneratedContent.SCAVENGER_BEAST_CM::get, 3318, 5396, 0, false)),
        resource("middle-floor Scavengers",
            spawn(OsrsGeneratedContent.SCAVENGER_BEAST_CM::get, 3345, 5235, 0, false),
            spawn(OsrsGeneratedContent.SCAVENGER_BEAST_CM::get, 3350, 5230, 0, false)),
        special("Vespula", StageKind.VESPULA,
            spawn(OsrsGeneratedContent.VESPULA_FLYING::get,
                CoxSpecialRoomPlan.vespula().x(), CoxSpecialRoomPlan.vespula().y(), 2, false),
            spawn(OsrsGeneratedContent.ABYSSAL_PORTAL::get,
                CoxSpecialRoomPlan.abyssalPortal().x(), CoxSpecialRoomPlan.abyssalPortal().y(), 2, true),
            spawn(OsrsGeneratedContent.LUX_GRUB::get, 3339, 5293, 2, true),
            spawn(OsrsGeneratedContent.LUX_GRUB::get, 3349, 5293, 2, true),
            spawn(OsrsGeneratedContent.LUX_GRUB::get, 3339, 5301, 2, true),
            spawn(OsrsGeneratedContent.LUX_GRUB::get, 3349, 5301, 2, true)),
        resource("middle-floor resource room", spawn(OsrsGeneratedContent.FARMER::get, 3311, 5455, 1, false)),
        stage("Tightrope guards",
            spawn(OsrsGeneratedContent.DEATHLY_RANGER::get, 3317, 5364, 1, true),
            spawn(OsrsGeneratedContent.DEATHLY_MAGE::get, 3316, 5370, 1, true),
            spawn(OsrsGeneratedContent.DEATHLY_RANGER::get, 3319, 5364, 1, true),
            spawn(OsrsGeneratedContent.DEATHLY_MAGE::get, 3318, 5370, 1, true)),
        stage("Guardians", CoxGuardianEncounter.spawns().stream()
            .map(guardian -> spawn(
                OsrsGeneratedContent.COX_GUARDIAN_CM::get, guardian.x(), guardian.y(), guardian.plane(), true
            ))
            .toArray(Spawn[]::new)),
        stage("Vasa Nistirio", spawn(OsrsGeneratedContent.VASA_NISTIRIO::get, 3312, 5296, 0, false)),
        resource("lower-floor Scavengers",
            spawn(OsrsGeneratedContent.SCAVENGER_BEAST_CM::get, 3271, 5235, 1, false),
            spawn(OsrsGeneratedContent.SCAVENGER_BEAST_CM::get, 3274, 5232, 1, false)),
        stage("Skeletal Mystics",
            spawn(OsrsGeneratedContent.SKELETAL_MYSTIC_MELEE::get, 3339, 5264, 1, false),
            spawn(OsrsGeneratedContent.SKELETAL_MYSTIC_RANGED::get, 3344, 5267, 1, false),
            spawn(OsrsGeneratedContent.SKELETAL_MYSTIC_MAGIC::get, 3349, 5264, 1, false)),
        special("Muttadiles", StageKind.MUTTADILES,
            spawn(OsrsGeneratedContent.MUTTADILE_SMALL_CM::get,
                CoxSpecialRoomPlan.smallMuttadile().x(), CoxSpecialRoomPlan.smallMuttadile().y(), 1, false),
            spawn(OsrsGeneratedContent.MEAT_TREE::get,
                CoxSpecialRoomPlan.meatTree().x(), CoxSpecialRoomPlan.meatTree().y(), 1, true)),
        resource("lower-floor resource room", spawn(OsrsGeneratedContent.FARMER::get, 3309, 5446, 0, false)),
        new Stage("Great Olm", List.of(), StageKind.OLM)
    );
    /**
     * Same order as CRABS, so CRAB_CRYSTALS.get(i) is the crystal that crab i must reach.
     */
    private static final List<Target> CRAB_CRYSTALS =
        CRABS.stream().map(CrabDefinition::crystal).toList();
    /**
     * Chest tiles, used for the searched count in messages and checked against the map data in
     * auditLayout.
     */
    private static final List<Target> THIEVING_CHESTS = CoxThievingChestPlan.chests().stream()
        .map(chest -> new Target(chest.x(), chest.y()))
        .toList();

    private CoxRaidFlow() {
    }

    static void prepare(ServerLevel level) {
        // Only a level that no player is assigned to is cleared and filled again, so a party
        // already inside never loses its NPCs when someone else joins.
        if (level.players().stream().noneMatch(player ->
            RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)
        )) {
            RaidDimension.removeCoxStageNpcs(level);
            populateAllRoomNpcs(level);
        }
    }

    static void begin(ServerPlayer player) {
        // Sorting by isAlive with the order reversed puts living teammates first, so a newcomer
        // copies state from a living member when there is one.
        ServerPlayer teammate = player.serverLevel().players().stream()
            .filter(other -> other != player)
            .filter(other -> RaidDimension.isAssignedTo(other, RaidDestination.CHAMBERS_OF_XERIC))
            .sorted(Comparator.<ServerPlayer, Boolean>comparing(LivingEntity::isAlive).reversed())
            .findFirst()
            .orElse(null);
        // Clears any stale keys from an earlier run before either copying a teammate's state or
        // starting fresh.
        resetPlayer(player);
        var state = player.getPersistentData();
        if (teammate != null) {
            var source = teammate.getPersistentData();
            state.putInt(CURRENT_STAGE_TAG, source.getInt(CURRENT_STAGE_TAG));
            state.putInt(NEXT_PASSAGE_TAG, source.getInt(NEXT_PASSAGE_TAG));
            state.putInt(CLEARED_STAGE_TAG, source.getInt(CLEARED_STAGE_TAG));
            state.putInt(CRAB_PROGRESS_TAG, source.getInt(CRAB_PROGRESS_TAG));
            copyThievingProgress(source, state);
            state.putInt(ICE_LIT_MASK_TAG, source.getInt(ICE_LIT_MASK_TAG));
            state.putInt(ICE_THAW_TAG, source.getInt(ICE_THAW_TAG));
            state.putBoolean(MUTT_LARGE_SPAWNED_TAG, source.getBoolean(MUTT_LARGE_SPAWNED_TAG));
            // Each brazier's fuel key is copied by index, so the joiner sees the same fuel counts
            // as the party.
            for (int index = 0; index < CoxSpecialRoomPlan.iceBraziers().size(); index++) {
                state.putInt(ICE_FUEL_PREFIX + index, source.getInt(ICE_FUEL_PREFIX + index));
            }
            joinTeammate(player, teammate);
            // A player who joins during the Ice Demon room gets the kindling, tinderbox and axe at
            // once, because beginStage only handed them to players present at that time.
            if (state.getInt(CURRENT_STAGE_TAG) == ICE_DEMON_STAGE) {
                giveIceSupplies(player);
            }
            player.sendSystemMessage(Component.literal(
                "You joined the party in " + currentRoomName(source.getInt(CURRENT_STAGE_TAG)) + "."
            ).withStyle(ChatFormatting.DARK_GREEN));
            sendRoomGuidance(player, source.getInt(CURRENT_STAGE_TAG));
            return;
        }

        // Starting state: stage 0 (Tekton), passage 0 next, and -1 meaning nothing is cleared.
        state.putInt(CURRENT_STAGE_TAG, 0);
        state.putInt(NEXT_PASSAGE_TAG, 0);
        state.putInt(CLEARED_STAGE_TAG, -1);
        beginStage(player.serverLevel(), 0);
        player.sendSystemMessage(Component.literal(
            "Challenge Mode Floor 1 begins with Tekton. Floors 1-3 follow the fixed CM room order; "
                + "Floor 4 is Great Olm. Climb the lobby steps behind you to leave."
        ).withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD));
    }

    public static boolean usePassage(ServerPlayer player, BlockPos source, int sourcePlane) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            return false;
        }
        // The clicked block is matched to a passage by index with radius 0, so only the passage's
        // own tile counts. The index is also the stage whose room holds that passage.
        List<OsrsMapTraversal.FixedCoxLink> links = OsrsMapTraversal.fixedCoxLinks();
        int clickedIndex = -1;
        for (int index = 0; index < links.size(); index++) {
            var link = links.get(index);
            if (link.sourcePlane() == sourcePlane
                && CoxRaidLayout.nearSourceTarget(
                    source, index, link.sourceX(), link.sourceY(), 0
                )) {
                clickedIndex = index;
                break;
            }
        }
        if (clickedIndex < 0) {
            return false;
        }

        var state = player.getPersistentData();
        // A respawned player walking back may only use the one recovery passage; any other passage
        // is refused but still returns true, so the click counts as handled.
        if (state.contains(RECOVERY_PASSAGE_TAG)) {
            int recoveryPassage = state.getInt(RECOVERY_PASSAGE_TAG);
            int recoveryTarget = state.getInt(RECOVERY_TARGET_TAG);
            if (clickedIndex != recoveryPassage) {
                player.displayClientMessage(
                    Component.literal("Follow the fixed route forward to return to the active room.")
                        .withStyle(ChatFormatting.GOLD),
                    true
                );
                return true;
            }
            OsrsMapTraversal.travelFixedCoxLink(player, links.get(clickedIndex));
            BossRoomExit.ensureRaid(
                player.serverLevel(), player.blockPosition(), player.getYRot(),
                RaidDestination.CHAMBERS_OF_XERIC
            );
            // Recovery moves forward one passage at a time. Example: recovery 6 and target 9 go
            // 6→7, 7→8, and after passage 8, 9 ≥ 9 clears both keys.
            int nextRecovery = clickedIndex + 1;
            if (nextRecovery >= recoveryTarget) {
                state.remove(RECOVERY_PASSAGE_TAG);
                state.remove(RECOVERY_TARGET_TAG);
                player.sendSystemMessage(
                    Component.literal("You have returned to the party's active room.")
                        .withStyle(ChatFormatting.GREEN)
                );
            } else {
                state.putInt(RECOVERY_PASSAGE_TAG, nextRecovery);
            }
            return true;
        }

        // Normal progress needs the clicked passage to be the expected next one, that passage to
        // belong to the current stage, and that stage to be cleared, checked in this order.
        int expected = state.getInt(NEXT_PASSAGE_TAG);
        if (clickedIndex != expected) {
            player.displayClientMessage(
                Component.literal("Your active room is "
                    + currentRoomName(state.getInt(CURRENT_STAGE_TAG))
                    + ". Complete it, then use its far passage.").withStyle(ChatFormatting.RED),
                true
            );
            return true;
        }

        int currentStage = state.getInt(CURRENT_STAGE_TAG);
        if (currentStage != clickedIndex) {
            player.displayClientMessage(
                Component.literal("That passage does not belong to the active room.")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return true;
        }
        if (state.getInt(CLEARED_STAGE_TAG) != currentStage) {
            player.displayClientMessage(
                Component.literal(STAGES.get(currentStage).name() + " must be completed before this passage opens.")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return true;
        }
        // The cooldown check comes after every message, so a player on cooldown who clicks the
        // right passage gets no feedback at all.
        long now = player.serverLevel().getGameTime();
        if (state.getLong(COOLDOWN_TAG) > now) {
            return true;
        }

        var link = links.get(clickedIndex);
        int nextStage = clickedIndex + 1;
        // The passage out of stage 17 does not start a new stage. Members stay at stage 17 with
        // passage 18 next and keep the cleared flag, which is the state canEnterOlm and
        // recoverActiveRoom look for.
        boolean enteringFloorThreeEnd = nextStage == OLM_STAGE;
        // Only members waiting on this same passage move. A member on a recovery route or further
        // back keeps their state and position.
        for (ServerPlayer member : raidPlayers(player.serverLevel())) {
            var memberState = member.getPersistentData();
            if (memberState.getInt(NEXT_PASSAGE_TAG) != clickedIndex) {
                continue;
            }
            memberState.putInt(CURRENT_STAGE_TAG, enteringFloorThreeEnd ? OLM_STAGE - 1 : nextStage);
            memberState.putInt(NEXT_PASSAGE_TAG, clickedIndex + 1);
            if (!enteringFloorThreeEnd) {
                memberState.putInt(CLEARED_STAGE_TAG, -1);
            }
            // Room-specific progress is wiped for each member that moves, so the next puzzle room
            // starts empty.
            memberState.putInt(CRAB_PROGRESS_TAG, 0);
            memberState.remove(THIEVING_PROGRESS_TAG);
            memberState.remove(THIEVING_DEPOSIT_TAG);
            memberState.remove(RECOVERY_PASSAGE_TAG);
            memberState.remove(RECOVERY_TARGET_TAG);
            // Each moved member gets the cooldown from the same time, so the click cannot be
            // repeated at once by any of them.
            memberState.putLong(COOLDOWN_TAG, now + COOLDOWN_TICKS);
            OsrsMapTraversal.travelFixedCoxLink(member, link);
            BossRoomExit.ensureRaid(
                member.serverLevel(), member.blockPosition(), member.getYRot(),
                RaidDestination.CHAMBERS_OF_XERIC
            );
        }
        // beginStage runs once for the party, after all members have travelled, so the room
        // guidance reaches the arrivals.
        if (!enteringFloorThreeEnd) {
            beginStage(player.serverLevel(), nextStage);
        } else {
            announce(player.serverLevel(), "Floor 3 complete. Cross the final portal to awaken Great Olm.",
                ChatFormatting.GREEN);
        }
        return true;
    }

    static boolean skipCurrentRoom(ServerPlayer player) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)
            || RaidRewards.isComplete(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        var state = player.getPersistentData();
        int stage = state.getInt(CURRENT_STAGE_TAG);
        // Stages outside 0..18 cannot be skipped. Stage 18 ends the raid by clearing the Olm NPCs
        // and calling completeRaid.
        if (stage < 0 || stage > OLM_STAGE) {
            return false;
        }
        if (stage == OLM_STAGE) {
            stageNpcs(level, OLM_STAGE).forEach(net.minecraft.world.entity.Entity::discard);
            announce(level, "Creative bypass: Great Olm skipped.", ChatFormatting.LIGHT_PURPLE);
            RaidRewards.completeRaid(level, RaidDestination.CHAMBERS_OF_XERIC);
            return true;
        }
        // A party already past the last floor-three passage only needs the Olm portal, so it goes
        // straight there.
        if (stage == OLM_STAGE - 1 && state.getInt(NEXT_PASSAGE_TAG) == OLM_STAGE) {
            return enterOlmAfterCreativeSkip(player);
        }

        List<OsrsMapTraversal.FixedCoxLink> links = OsrsMapTraversal.fixedCoxLinks();
        // The skip is refused when there is no passage for the stage or the player's next passage
        // points elsewhere, such as during recovery.
        if (stage >= links.size() || state.getInt(NEXT_PASSAGE_TAG) != stage) {
            return false;
        }
        Stage skipped = STAGES.get(stage);
        stageNpcs(level, stage).forEach(net.minecraft.world.entity.Entity::discard);
        // The stage is marked cleared and the cooldown reset so that the following usePassage
        // passes its checks; usePassage is then fed the passage tile's centre.
        markCleared(level, stage);
        state.putLong(COOLDOWN_TAG, 0L);
        var link = links.get(stage);
        BlockPos passage = CoxRaidLayout.targetTileCenter(
            stage, link.sourceX(), link.sourceY(), link.sourcePlane(), OsrsMapData.forServer(level.getServer())
        );
        if (!usePassage(player, passage, link.sourcePlane())) {
            return false;
        }
        announce(level, "Creative bypass: " + skipped.name() + " skipped.", ChatFormatting.LIGHT_PURPLE);
        // Skipping stage 17 also walks through the Olm portal, so one skip takes the player from
        // the last floor-three room into Olm.
        return stage != OLM_STAGE - 1 || enterOlmAfterCreativeSkip(player);
    }

    private static boolean enterOlmAfterCreativeSkip(ServerPlayer player) {
        // Finds the floor transition whose source is the floor-three end cell and whose
        // destination is the Olm stage; if the layout has none, the skip fails.
        var transition = CoxRaidLayout.floorTransitions().stream()
            .filter(candidate -> candidate.sourceRoom().equals(CoxRaidLayout.floorThreeEnd()))
            .filter(candidate -> candidate.destinationRoom().stage() == OLM_STAGE)
            .findFirst()
            .orElse(null);
        if (transition == null) {
            return false;
        }
        // Clears this player's cooldown, which usePassage had just set, so useOlmPortal does not
        // stop at its own cooldown check.
        player.getPersistentData().putLong(COOLDOWN_TAG, 0L);
        return useOlmPortal(player, transition);
    }

    /**
     * Creative players can enter Olm directly. Other players must have
     * completed Floor 3 first.
     */
    public static boolean useOlmPortal(
        ServerPlayer player, CoxRaidLayout.FloorTransition transition
    ) {
        // Transitions other than floor-three end to Olm are not handled here, and false lets the
        // caller treat them in another way.
        if (!transition.sourceRoom().equals(CoxRaidLayout.floorThreeEnd())
            || transition.destinationRoom().stage() != OLM_STAGE
            || !RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            return false;
        }
        var state = player.getPersistentData();
        // A player already in Olm gets true with no change, so clicking the portal again does
        // nothing.
        if (state.getInt(CURRENT_STAGE_TAG) == OLM_STAGE) {
            return true;
        }
        // canEnterOlm is asked twice: once as a non-creative player, to learn whether floor three
        // is truly done, and once with the real creative flag, to decide whether entry is allowed.
        boolean completedFloorThree = CoxRaidProgression.canEnterOlm(
            false, state.getInt(CURRENT_STAGE_TAG), state.getInt(NEXT_PASSAGE_TAG),
            state.getInt(CLEARED_STAGE_TAG)
        );
        if (!CoxRaidProgression.canEnterOlm(
            player.isCreative(), state.getInt(CURRENT_STAGE_TAG), state.getInt(NEXT_PASSAGE_TAG),
            state.getInt(CLEARED_STAGE_TAG)
        )) {
            player.displayClientMessage(
                Component.literal("Complete Floor 3 before entering Great Olm's room.")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return true;
        }
        // A creative player entering early first moves every member who is not in Olm to the
        // floor-three-end state, so the loop below takes them all along.
        if (!completedFloorThree) {
            unlockOlmForCreative(player.serverLevel());
        }
        long now = player.serverLevel().getGameTime();
        if (state.getLong(COOLDOWN_TAG) > now) {
            return true;
        }
        // Only members waiting at stage 17 with passage 18 next are moved. Each one's cleared flag
        // is reset to -1 because Olm has not been beaten yet.
        for (ServerPlayer member : raidPlayers(player.serverLevel())) {
            var memberState = member.getPersistentData();
            if (memberState.getInt(CURRENT_STAGE_TAG) != OLM_STAGE - 1
                || memberState.getInt(NEXT_PASSAGE_TAG) != OLM_STAGE) {
                continue;
            }
            memberState.putInt(CURRENT_STAGE_TAG, OLM_STAGE);
            memberState.putInt(CLEARED_STAGE_TAG, -1);
            memberState.remove(RECOVERY_PASSAGE_TAG);
            memberState.remove(RECOVERY_TARGET_TAG);
            memberState.putLong(COOLDOWN_TAG, now + COOLDOWN_TICKS);
            OsrsMapTraversal.travelCoxFloorTransition(member, transition);
            BossRoomExit.ensureRaid(
                member.serverLevel(), member.blockPosition(), member.getYRot(),
                RaidDestination.CHAMBERS_OF_XERIC
            );
        }
        // Olm is started once, after every eligible member has travelled.
        beginStage(player.serverLevel(), OLM_STAGE);
        return true;
    }

    private static void unlockOlmForCreative(ServerLevel level) {
        for (ServerPlayer member : raidPlayers(level)) {
            var state = member.getPersistentData();
            if (state.getInt(CURRENT_STAGE_TAG) == OLM_STAGE) {
                continue;
            }
            // Writes the same state usePassage leaves after the last floor-three passage (stage
            // 17, passage 18 next, stage 17 cleared) with no cooldown.
            state.putInt(CURRENT_STAGE_TAG, OLM_STAGE - 1);
            state.putInt(NEXT_PASSAGE_TAG, OLM_STAGE);
            state.putInt(CLEARED_STAGE_TAG, OLM_STAGE - 1);
            state.putLong(COOLDOWN_TAG, 0L);
        }
        announce(level, "Creative bypass: Floors 1-3 are marked complete.", ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Called every tick for each player. The work is spread over ticks: exit checks and room logic
     * every 4 ticks, spawn retries every 20.
     */
    static void tick(ServerPlayer player) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            return;
        }
        if (player.tickCount % 4 == 0) {
            boolean lobbyExit = isExitStairs(player.blockPosition());
            // The reward-room stairs only act as an exit once the raid is complete. The lobby
            // stairs act as an exit at any time.
            boolean rewardExit = isRewardExitStairs(player.blockPosition())
                && RaidRewards.isComplete(player, RaidDestination.CHAMBERS_OF_XERIC);
            if (lobbyExit || rewardExit) {
                leaveThroughExit(player, rewardExit);
                return;
            }
        }
        if (player.tickCount % 4 != 0) {
            return;
        }
        int activeStage = player.getPersistentData().getInt(CURRENT_STAGE_TAG);
        // tickCount is already a multiple of 4 here, so this retry runs on multiples of 20, about
        // once a second.
        if (player.tickCount % 20 == 0) {
            retryMissingStageSlots(player.serverLevel(), activeStage);
        }
        // Resource rooms have no objective; any member standing in one marks it cleared, in case
        // beginStage's own marking missed a member.
        if (activeStage >= 0 && activeStage < STAGES.size()
            && STAGES.get(activeStage).kind() == StageKind.RESOURCE
            && player.getPersistentData().getInt(CLEARED_STAGE_TAG) != activeStage) {
            markCleared(player.serverLevel(), activeStage);
        }
        constrainRoom(player);
        ServerLevel level = player.serverLevel();
        List<ServerPlayer> party = raidPlayers(level);
        // Only the first living raid player in the level's list runs the encounter logic below, so
        // shared counters such as brazier fuel go down once per step and not once per player.
        if (party.isEmpty() || party.getFirst() != player) {
            return;
        }

        // The switch uses the leader's stage. Stage 6 is the Vanguards and stage 12 the Guardians,
        // which have their own encounter classes.
        switch (player.getPersistentData().getInt(CURRENT_STAGE_TAG)) {
            case CRABS_STAGE -> {
                for (OsrsNpcEntity crab : stageNpcs(level, CRABS_STAGE)) {
                    trySolveTouchedCrabCrystal(crab);
                }
            }
            case ICE_DEMON_STAGE -> tickIceDemon(level, player);
            case VESPULA_STAGE -> tickVespula(level);
            case MUTTADILES_STAGE -> tickMuttadiles(level);
            case 6 -> CoxVanguardEncounter.tick(level);
            case 12 -> CoxGuardianEncounter.tick(level);
            default -> {
            }
        }
    }

    /**
     * Dead players, spectators and players in a completed raid are never pulled back into a room.
     */
    private static void constrainRoom(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()
            || RaidRewards.isComplete(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            return;
        }
        var state = player.getPersistentData();
        int stage = state.getInt(CURRENT_STAGE_TAG);
        int next = state.getInt(NEXT_PASSAGE_TAG);
        int cleared = state.getInt(CLEARED_STAGE_TAG);
        // On a recovery route the player is treated as standing in the recovery passage's room
        // with that room cleared, so the boundary allows them to walk on to its passage.
        if (state.contains(RECOVERY_PASSAGE_TAG)) {
            stage = state.getInt(RECOVERY_PASSAGE_TAG);
            next = stage;
            cleared = stage;
        }
        // CoxRoomBoundary compares the player's position with the room the state allows. STAY
        // means in bounds, ADVANCE means on the way out through the open passage, and anything
        // else means out of bounds.
        CoxRoomBoundary.Action action = CoxRoomBoundary.evaluate(
            stage, next, cleared, player.blockPosition()
        );
        if (action == CoxRoomBoundary.Action.STAY) {
            return;
        }
        // Walking out through an open passage counts as using it. usePassage then runs its own
        // checks and cooldown.
        if (action == CoxRoomBoundary.Action.ADVANCE) {
            var link = OsrsMapTraversal.fixedCoxLinks().get(stage);
            BlockPos passage = CoxRaidLayout.targetTileCenter(
                stage, link.sourceX(), link.sourceY(), link.sourcePlane(),
                OsrsMapData.forServer(player.serverLevel().getServer())
            );
            usePassage(player, passage, link.sourcePlane());
            return;
        }
        // Out of bounds: the player is put back in the active room, told whether its passage is
        // open, and any recovery route is dropped.
        if (recoverActiveRoom(player)) {
            int activeStage = state.getInt(CURRENT_STAGE_TAG);
            player.sendSystemMessage(Component.literal(
                "Returned to " + currentRoomName(activeStage)
                    + (state.getInt(CLEARED_STAGE_TAG) == activeStage
                    ? ": use the far passage to continue."
                    : ": complete this room before moving on.")
            ).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Teleports a player back into the room that currently belongs to them.
     * The stage and completion fields are not changed, so a room that was
     * already cleared is not reset.
     */
    static boolean recoverActiveRoom(ServerPlayer player) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            return false;
        }
        CompoundTag state = player.getPersistentData();
        int stage = state.getInt(CURRENT_STAGE_TAG);
        if (stage < 0 || stage >= STAGES.size()) {
            return false;
        }
        // In the floor-three-end state the player belongs in the final rope cell, not in the
        // stage-17 room.
        CoxRaidLayout.Room room = stage == OLM_STAGE - 1
            && state.getInt(NEXT_PASSAGE_TAG) == OLM_STAGE
            ? CoxRaidLayout.floorThreeEnd()
            : CoxRaidLayout.room(stage);
        ServerLevel level = player.serverLevel();
        BlockPos target = OsrsMapTraversal.prepareCoxSectionCoordinate(
            level, room, room.referenceX(), room.referenceY(), room.sourcePlane()
        );
        // Recovery ends here, because the player is sent straight to the party's room instead of
        // walking the passages.
        state.remove(RECOVERY_PASSAGE_TAG);
        state.remove(RECOVERY_TARGET_TAG);
        // The cooldown stops the boundary check from firing a passage on the tick after arrival.
        state.putLong(COOLDOWN_TAG, level.getGameTime() + COOLDOWN_TICKS);
        // Dismounting, clearing velocity and fall distance keep the teleport from carrying motion
        // or fall damage into the room.
        player.stopRiding();
        player.teleportTo(
            level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, player.getYRot(), 0.0F
        );
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        BossRoomExit.ensureRaid(
            level, target, player.getYRot(), RaidDestination.CHAMBERS_OF_XERIC
        );
        return true;
    }

    /**
     * Turns a block position into a lobby tile and asks RaidExitRoutes whether that source tile is
     * the exit stairs.
     */
    static boolean isExitStairs(BlockPos position) {
        CoxRaidLayout.Room lobby = CoxRaidLayout.entryLobby();
        if (!lobby.containsTarget(position)) {
            return false;
        }
        // Each map tile is three blocks wide. Example: a block 7 blocks past the lobby's minimum x
        // lies in target tile floorDiv(7, 3) = 2.
        int scale = 3;
        int targetTileX = Math.floorDiv(position.getX() - lobby.targetMinX(), scale);
        int targetTileZ = Math.floorDiv(position.getZ() - lobby.targetMinZ(), scale);
        return isExitStairsSourceTile(
            lobby.sourceTileX(targetTileX, targetTileZ),
            lobby.sourceTileY(targetTileX, targetTileZ)
        );
    }

    static boolean isExitStairsSourceTile(int osrsX, int osrsY) {
        return RaidExitRoutes.isCoxExitStairs(osrsX, osrsY);
    }

    /**
     * Same tile lookup as isExitStairs, but inside the Olm room, where the reward-room stairs are.
     */
    static boolean isRewardExitStairs(BlockPos position) {
        CoxRaidLayout.Room room = CoxRaidLayout.room(OLM_STAGE);
        if (!room.containsTarget(position)) {
            return false;
        }
        int scale = 3;
        int targetTileX = Math.floorDiv(position.getX() - room.targetMinX(), scale);
        int targetTileZ = Math.floorDiv(position.getZ() - room.targetMinZ(), scale);
        return isRewardExitStairsSourceTile(
            room.sourceTileX(targetTileX, targetTileZ),
            room.sourceTileY(targetTileX, targetTileZ)
        );
    }

    static boolean isRewardExitStairsSourceTile(int osrsX, int osrsY) {
        return RaidExitRoutes.isCoxRewardExitStairs(osrsX, osrsY);
    }

    /**
     * Handles a click on the stairs. Walking onto them is handled in tick.
     */
    static boolean interactExit(ServerPlayer player, BlockPos clicked) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            return false;
        }
        boolean rewardExit = isRewardExitStairs(clicked);
        if (!rewardExit && !isExitStairs(clicked)) {
            return false;
        }
        // Clicking the reward stairs before the raid is complete is answered with a message and
        // true, so the click does nothing else.
        if (rewardExit
            && !RaidRewards.isComplete(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            player.sendSystemMessage(
                Component.literal("Defeat Great Olm before using the reward-room exit.")
                    .withStyle(ChatFormatting.RED)
            );
            return true;
        }
        leaveThroughExit(player, rewardExit);
        return true;
    }

    /**
     * The message is sent only when leaveRaidAndReturn reports success.
     */
    private static void leaveThroughExit(ServerPlayer player, boolean rewardExit) {
        if (RaidDimension.leaveRaidAndReturn(player)) {
            player.sendSystemMessage(Component.literal(rewardExit
                ? "You climb the reward-room steps and leave the Chambers of Xeric."
                : "You climb the lobby steps and leave the Chambers of Xeric.")
                .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Checks one crab against its own crystal. A crab that touches it is always removed, and the
     * progress bit is set for the party; the stage is cleared when every crystal bit is set.
     */
    public static boolean trySolveTouchedCrabCrystal(OsrsNpcEntity crab) {
        CompoundTag tag = crab.getPersistentData();
        // Only a living crab from the current run that is tagged with the crab stage qualifies;
        // the level pattern also binds the server level used below.
        if (crab.isRemoved() || crab.isDeadOrDying()
            || !(crab.level() instanceof ServerLevel level)
            || !RaidDimension.isCurrentCoxRun(crab)
            || tag.getInt("anotherscapeRaidStage") != CRABS_STAGE) {
            return false;
        }
        // Only members in the crab room count. With none, the crab is left alone.
        List<ServerPlayer> participants = raidPlayers(level).stream()
            .filter(member -> member.getPersistentData().getInt(CURRENT_STAGE_TAG) == CRABS_STAGE)
            .toList();
        if (participants.isEmpty()) {
            return false;
        }
        // The crab's entity type selects its crystal; an unknown type gives -1, which
        // touchesCrabCrystal rejects.
        int crabIndex = crabCrystalIndex(crab.getType());
        if (!touchesCrabCrystal(crab.getBoundingBox(), crabIndex)) {
            return false;
        }
        // Progress is read from the first participant, since setPartyInt keeps all members equal.
        // Example: old mask 0b0101 and crab 1 give 0b0111, a bit count of 3.
        int oldProgress = participants.getFirst().getPersistentData().getInt(CRAB_PROGRESS_TAG);
        int progress = oldProgress | (1 << crabIndex);
        level.sendParticles(ParticleTypes.END_ROD, crab.getX(), crab.getY() + crab.getBbHeight() * 0.5D,
            crab.getZ(), 28, 0.8D, 0.8D, 0.8D, 0.04D);
        level.playSound(null, crab.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.0F, 1.25F);
        // The crab is discarded even when its bit was already set, which can happen for a
        // duplicate crab of the same colour.
        crab.discard();
        // Party-wide writes and the announcement only happen when a new bit was set, so a
        // duplicate touch adds no progress.
        if (progress != oldProgress) {
            setPartyInt(level, CRAB_PROGRESS_TAG, progress);
            announce(level, "Jewelled crystal aligned (" + Integer.bitCount(progress) + "/"
                + CRAB_CRYSTALS.size() + ").", ChatFormatting.AQUA);
            if (Integer.bitCount(progress) >= CRAB_CRYSTALS.size()) {
                markCleared(level, CRABS_STAGE);
            }
        }
        return true;
    }

    /**
     * Overlap test between an entity box and a 3-by-3-block crystal tile on x and z. Example: tile
     * minimum x 100 accepts boxes with maxX ≥ 99.8 and minX ≤ 103.2.
     */
    static boolean touchesCrabCrystal(AABB bounds, int crabIndex) {
        if (crabIndex < 0 || crabIndex >= CRAB_CRYSTALS.size()) {
            return false;
        }
        CoxRaidLayout.Room room = CoxRaidLayout.room(CRABS_STAGE);
        Target target = CRAB_CRYSTALS.get(crabIndex);
        double minimumX = room.targetTileX(target.osrsX(), target.osrsY());
        double minimumZ = room.targetTileZ(target.osrsX(), target.osrsY());
        double maximumX = minimumX + 3.0D;
        double maximumZ = minimumZ + 3.0D;
        return bounds.maxX >= minimumX - CRYSTAL_CONTACT_EPSILON
            && bounds.minX <= maximumX + CRYSTAL_CONTACT_EPSILON
            && bounds.maxZ >= minimumZ - CRYSTAL_CONTACT_EPSILON
            && bounds.minZ <= maximumZ + CRYSTAL_CONTACT_EPSILON;
    }

    /**
     * Linear search over CRABS comparing entity types by identity; returns the crab index or -1.
     */
    private static int crabCrystalIndex(EntityType<?> crabType) {
        for (int index = 0; index < CRABS.size(); index++) {
            if (crabType == CRABS.get(index).type().get()) {
                return index;
            }
        }
        return -1;
    }

    public static boolean isJewelledCrab(EntityType<?> crabType) {
        return crabCrystalIndex(crabType) >= 0;
    }

    /**
     * Thin wrappers that expose the crab plan's colours and pairings to callers in this package.
     */
    static List<CoxJewelledCrabPlan.Color> configuredCrabColors() {
        return CoxJewelledCrabPlan.colors();
    }

    static boolean isConfiguredCrabPairing(
        CoxJewelledCrabPlan.Color color, int crystalX, int crystalY
    ) {
        return CoxJewelledCrabPlan.isPairing(color, crystalX, crystalY);
    }

    /**
     * True for any block that a puzzle click should reach. Braziers get a one-tile radius and
     * saplings only their own tile; chests and the trough use their plan classes.
     */
    public static boolean isInteractivePosition(BlockPos position) {
        for (CoxSpecialRoomPlan.Tile sapling : CoxSpecialRoomPlan.iceSaplings()) {
            if (near(position, ICE_DEMON_STAGE, new Target(sapling.x(), sapling.y()), 0)) {
                return true;
            }
        }
        for (CoxSpecialRoomPlan.Tile brazier : CoxSpecialRoomPlan.iceBraziers()) {
            if (near(position, ICE_DEMON_STAGE, new Target(brazier.x(), brazier.y()), 1)) {
                return true;
            }
        }
        return CoxThievingChestPlan.indexAt(position) >= 0
            || CoxThievingTroughPlan.contains(position);
    }

    /**
     * Sends a click to the puzzle of the player's current stage. False means the click was not a
     * puzzle interaction here.
     */
    static boolean interactPuzzle(ServerPlayer player, BlockPos clicked, InteractionHand hand) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)) {
            return false;
        }
        int stage = player.getPersistentData().getInt(CURRENT_STAGE_TAG);
        // A brazier is checked before a sapling, so a click near both is treated as a brazier
        // click.
        if (stage == ICE_DEMON_STAGE) {
            return interactIceBrazier(player, clicked, hand)
                || interactIceSapling(player, clicked, hand);
        }
        if (stage != THIEVING_STAGE) {
            return false;
        }
        if (CoxThievingTroughPlan.contains(clicked)) {
            return interactThievingTrough(player, hand, clicked);
        }
        int targetIndex = CoxThievingChestPlan.indexAt(clicked);
        if (targetIndex < 0) {
            return false;
        }
        // The off-hand event is answered true with no action, so each chest is searched once per
        // click and not once per hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return true;
        }
        // Searched chests are the union of every member's record, so a chest found by anyone is
        // refused to all, even if a member's own record lags behind.
        BitSet progress = thievingProgress(player.getPersistentData());
        for (ServerPlayer member : raidPlayers(player.serverLevel())) {
            progress.or(thievingProgress(member.getPersistentData()));
        }
        if (progress.get(targetIndex)) {
            player.displayClientMessage(
                Component.literal("Your party has already searched this chest. Search another chest.")
                    .withStyle(ChatFormatting.GOLD),
                true
            );
            return true;
        }
        // Five grubs are given per chest; the inventory is checked first so that the chest is not
        // marked searched when the grubs cannot be taken.
        ItemStack grubs = new ItemStack(ModItems.CAVERN_GRUBS.get(), 5);
        if (!canFitGrubs(player, grubs)) {
            player.displayClientMessage(
                Component.literal("You need inventory space for the cavern grubs.")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return true;
        }
        // The merged progress is written to every member, which brings lagging records up to date.
        progress.set(targetIndex);
        for (ServerPlayer member : raidPlayers(player.serverLevel())) {
            member.getPersistentData().putLongArray(THIEVING_PROGRESS_TAG, progress.toLongArray());
        }
        player.getInventory().add(grubs);
        // XP is read before and after the add, so the message shows the real change and not the
        // requested 100.
        long previousXp = SkillProgress.experience(player, "thieving");
        SkillProgress.addExperience(player, "thieving", 100L);
        long gainedXp = SkillProgress.experience(player, "thieving") - previousXp;
        player.displayClientMessage(
            Component.literal("You steal 5 cavern grubs (+" + gainedXp + " Thieving XP).")
                .withStyle(ChatFormatting.GOLD),
            true
        );
        player.serverLevel().playSound(
            null, clicked, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.7F, 1.1F
        );
        announce(
            player.serverLevel(),
            "Thieving chests searched (" + progress.cardinality() + "/"
                + THIEVING_CHESTS.size() + "). Feed 30 cavern grubs per player into the trough "
                + "to unlock the passage.",
            ChatFormatting.GOLD
        );
        return true;
    }

    private static boolean interactThievingTrough(
        ServerPlayer player, InteractionHand hand, BlockPos clicked
    ) {
        // The off-hand event is answered true with no action, so one click feeds the trough once.
        if (hand != InteractionHand.MAIN_HAND) {
            return true;
        }
        var state = player.getPersistentData();
        // The stored count is clamped to 0..30 before use. Example: 22 fed leaves 8 needed.
        int fed = Math.min(30, Math.max(0, state.getInt(THIEVING_DEPOSIT_TAG)));
        int needed = 30 - fed;
        ItemStack held = player.getItemInHand(hand);
        if (needed == 0) {
            player.displayClientMessage(Component.literal(
                "You have fed your 30 cavern grubs. The rest of your party must feed the trough."
            ).withStyle(ChatFormatting.GOLD), true);
            return true;
        }
        if (held.isEmpty() || !held.is(ModItems.CAVERN_GRUBS.get())) {
            player.displayClientMessage(Component.literal(
                "Use cavern grubs on the trough. You have fed " + fed + "/30."
            ).withStyle(ChatFormatting.GOLD), true);
            return true;
        }

        // Takes only what is still needed. Example: 22 fed and 16 held feeds 8, reaching 30, and
        // leaves 8 in hand.
        int amount = Math.min(needed, held.getCount());
        held.shrink(amount);
        fed += amount;
        state.putInt(THIEVING_DEPOSIT_TAG, fed);
        player.serverLevel().playSound(
            null, clicked, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.BLOCKS, 0.7F, 0.85F
        );
        player.displayClientMessage(Component.literal(
            "You feed " + amount + " cavern grubs to the trough (" + fed + "/30)."
        ).withStyle(ChatFormatting.GOLD), true);

        // Completion counts only living members whose stage is the thieving room, and the room
        // clears when every one of them has fed 30 grubs.
        List<ServerPlayer> thievingPlayers = raidPlayers(player.serverLevel()).stream()
            .filter(member -> member.getPersistentData().getInt(CURRENT_STAGE_TAG) == THIEVING_STAGE)
            .toList();
        long playersFed = thievingPlayers.stream()
            .filter(member -> member.getPersistentData().getInt(THIEVING_DEPOSIT_TAG) >= 30)
            .count();
        if (!thievingPlayers.isEmpty() && playersFed == thievingPlayers.size()) {
            markCleared(player.serverLevel(), THIEVING_STAGE);
        } else {
            announce(player.serverLevel(), "Thieving trough fed for " + playersFed + "/"
                + thievingPlayers.size() + " players (30 cavern grubs each).", ChatFormatting.GOLD);
        }
        return true;
    }

    /**
     * Walks the main inventory. An empty slot means the grubs fit; otherwise the free room in
     * matching stacks is summed until it covers the count.
     */
    private static boolean canFitGrubs(ServerPlayer player, ItemStack grubs) {
        int remaining = grubs.getCount();
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(stack, grubs)) {
                remaining -= Math.max(0, stack.getMaxStackSize() - stack.getCount());
                if (remaining <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An int entry keeps only its five lowest bits. Example: int 0b100101 keeps bits 0 and 2.
     */
    private static BitSet thievingProgress(CompoundTag state) {
        // Progress may be stored either as an int bit mask or as a long array.
        return state.contains(THIEVING_PROGRESS_TAG, Tag.TAG_INT)
            ? BitSet.valueOf(new long[] {state.getInt(THIEVING_PROGRESS_TAG) & 0x1FL})
            : BitSet.valueOf(state.getLongArray(THIEVING_PROGRESS_TAG));
    }

    /**
     * Always writes the long-array form, so a copy also turns an int-mask entry into the array
     * form.
     */
    private static void copyThievingProgress(CompoundTag source, CompoundTag target) {
        target.putLongArray(THIEVING_PROGRESS_TAG, thievingProgress(source).toLongArray());
    }

    /**
     * In the Vespula room, using a Lux grub heals it when the player holds a poppy in the main
     * hand.
     */
    static boolean interactNpc(ServerPlayer player, OsrsNpcEntity npc) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)
            || player.getPersistentData().getInt(CURRENT_STAGE_TAG) != VESPULA_STAGE
            || npc.getType() != OsrsGeneratedContent.LUX_GRUB.get()) {
            return false;
        }
        ItemStack held = player.getMainHandItem();
        if (!held.is(Items.POPPY)) {
            player.displayClientMessage(Component.literal(
                "Use a poppy (Medivaemia blossom) to heal this Lux grub."
            ).withStyle(ChatFormatting.RED), true);
            return true;
        }
        // CoxSpecialRoomPlan.healGrub works out the new health from the current and maximum
        // health; the poppy is used up only outside creative mode.
        float oldHealth = npc.getHealth();
        npc.setHealth(CoxSpecialRoomPlan.healGrub(oldHealth, npc.getMaxHealth()));
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        player.serverLevel().sendParticles(
            ParticleTypes.HEART, npc.getX(), npc.getY() + npc.getBbHeight(), npc.getZ(),
            12, 0.5D, 0.4D, 0.5D, 0.02D
        );
        return true;
    }

    /**
     * Gives kindling for an axe used on an ice-room sapling, with a per-player cooldown between
     * chops.
     */
    private static boolean interactIceSapling(
        ServerPlayer player, BlockPos clicked, InteractionHand hand
    ) {
        if (CoxSpecialRoomPlan.iceSaplings().stream().noneMatch(
            tile -> near(clicked, ICE_DEMON_STAGE, new Target(tile.x(), tile.y()), 0)
        )) {
            return false;
        }
        // When the main hand holds no axe, the off hand is tried. An off-hand event only looks at
        // the off-hand item.
        ItemStack axe = player.getItemInHand(hand);
        if (!(axe.getItem() instanceof AxeItem) && hand == InteractionHand.MAIN_HAND) {
            axe = player.getOffhandItem();
        }
        if (!(axe.getItem() instanceof AxeItem)) {
            player.displayClientMessage(
                Component.literal("Use an axe on this sapling to gather brazier kindling (sticks).")
                    .withStyle(ChatFormatting.GOLD),
                true
            );
            return true;
        }

        CompoundTag state = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        // A 20-tick cooldown, one second at 20 ticks per second, allows at most one chop of 4
        // sticks per second per player.
        if (now < state.getLong(ICE_CHOP_COOLDOWN_TAG)) {
            return true;
        }
        state.putLong(ICE_CHOP_COOLDOWN_TAG, now + 20L);
        giveIceSupply(player, new ItemStack(Items.STICK, 4));
        player.serverLevel().playSound(
            null, clicked, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 0.8F, 1.0F
        );
        player.displayClientMessage(Component.literal(
            "You chop 4 kindling (sticks). Add them to a brazier, then light it with a tinderbox."
        ).withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    /**
     * Accepts sticks, anything in the log tag, coal or charcoal, and items of this mod whose path
     * is "logs", ends in "_logs" or is "coal".
     */
    static boolean isIceFuel(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM
            .getKey(stack.getItem());
        // && binds tighter than ||, so the namespace test applies only together with the path
        // tests.
        return stack.is(Items.STICK) || stack.is(ItemTags.LOGS)
            || stack.is(Items.COAL) || stack.is(Items.CHARCOAL)
            || id.getNamespace().equals("anotherscape")
                && (id.getPath().equals("logs") || id.getPath().endsWith("_logs")
                    || id.getPath().equals("coal"));
    }

    private static boolean isIceLighter(ItemStack stack) {
        return stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FIRE_CHARGE)
            || stack.is(OsrsGeneratedContent.TINDERBOX.get());
    }

    /**
     * Whatever the inventory cannot hold is dropped at the player instead of being lost.
     */
    private static void giveIceSupply(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /**
     * The supplies flag makes this a one-time handout per run, even though beginStage, begin and
     * resumeAfterDeath can all call it.
     */
    static void giveIceSupplies(ServerPlayer player) {
        var state = player.getPersistentData();
        if (!state.getBoolean(ICE_SUPPLIES_TAG)) {
            giveIceSupply(player, new ItemStack(Items.STICK, 16));
            giveIceSupply(player, new ItemStack(OsrsGeneratedContent.TINDERBOX.get()));
            giveIceSupply(player, new ItemStack(Items.WOODEN_AXE));
            state.putBoolean(ICE_SUPPLIES_TAG, true);
        }
    }

    /**
     * Finds the nearest brazier within one tile of the click, then either adds fuel or lights it.
     * The result is shared with the whole party.
     */
    private static boolean interactIceBrazier(
        ServerPlayer player, BlockPos clicked, InteractionHand hand
    ) {
        int brazierIndex = -1;
        double nearestDistance = Double.MAX_VALUE;
        CoxRaidLayout.Room room = CoxRaidLayout.room(ICE_DEMON_STAGE);
        for (int index = 0; index < CoxSpecialRoomPlan.iceBraziers().size(); index++) {
            var tile = CoxSpecialRoomPlan.iceBraziers().get(index);
            if (!near(clicked, ICE_DEMON_STAGE, new Target(tile.x(), tile.y()), 1)) {
                continue;
            }
            // Squared distance from the clicked block's centre to the brazier tile's centre, which
            // lies 1.5 blocks past the tile's minimum corner. Example: dx = 1 and dz = 2 give 5.
            double dx = clicked.getX() + 0.5D - room.targetTileX(tile.x(), tile.y()) - 1.5D;
            double dz = clicked.getZ() + 0.5D - room.targetTileZ(tile.x(), tile.y()) - 1.5D;
            double distance = dx * dx + dz * dz;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                brazierIndex = index;
            }
        }
        if (brazierIndex < 0) {
            return false;
        }
        CompoundTag state = player.getPersistentData();
        // Once the demon is awake the braziers no longer matter.
        if (CoxSpecialRoomPlan.iceDemonAwake(state.getInt(ICE_THAW_TAG))) {
            player.displayClientMessage(
                Component.literal("The Ice demon has thawed. Defeat it to unlock the passage.")
                    .withStyle(ChatFormatting.GOLD),
                true
            );
            return true;
        }
        // The other hand is tried only when the main hand holds neither fuel nor a lighter. Fuel
        // is checked before lighting, so holding both adds fuel.
        ItemStack held = player.getItemInHand(hand);
        if (!isIceFuel(held) && !isIceLighter(held) && hand == InteractionHand.MAIN_HAND) {
            held = player.getOffhandItem();
        }
        String fuelKey = ICE_FUEL_PREFIX + brazierIndex;
        if (isIceFuel(held)) {
            int fuel = CoxSpecialRoomPlan.addIceFuel(state.getInt(fuelKey));
            // addIceFuel returns the new amount. A result no higher than the current amount means
            // the brazier is full and nothing is used up.
            if (fuel <= state.getInt(fuelKey)) {
                player.displayClientMessage(
                    Component.literal("This brazier is full. Use a tinderbox to light it.")
                        .withStyle(ChatFormatting.GOLD),
                    true
                );
                return true;
            }
            // Fuel is written to all members so that whichever member leads tickIceDemon reads the
            // same count.
            setPartyInt(player.serverLevel(), fuelKey, fuel);
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            player.serverLevel().playSound(
                null, clicked, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.8F, 0.8F
            );
            player.displayClientMessage(
                Component.literal("Fuel added to the brazier ("
                    + fuel + "/600). Use a tinderbox to light it.")
                    .withStyle(ChatFormatting.GOLD),
                true
            );
            return true;
        }
        if (!isIceLighter(held)) {
            player.displayClientMessage(
                Component.literal("Add kindling, logs, coal or charcoal, then use a tinderbox to light it.")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return true;
        }
        // An empty brazier cannot be lit, so the lit mask only covers braziers with fuel.
        if (state.getInt(fuelKey) <= 0) {
            player.displayClientMessage(
                Component.literal("This brazier needs kindling first.").withStyle(ChatFormatting.RED),
                true
            );
            return true;
        }
        // Lighting sets the brazier's bit for the whole party. Lighting a brazier that is already
        // lit leaves the mask unchanged.
        int litMask = state.getInt(ICE_LIT_MASK_TAG) | (1 << brazierIndex);
        setPartyInt(player.serverLevel(), ICE_LIT_MASK_TAG, litMask);
        player.serverLevel().playSound(
            null, clicked, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.9F, 1.0F
        );
        player.serverLevel().sendParticles(
            ParticleTypes.FLAME, clicked.getX() + 0.5D, clicked.getY() + 1.0D, clicked.getZ() + 0.5D,
            18, 0.35D, 0.25D, 0.35D, 0.02D
        );
        return true;
    }

    /**
     * Runs every 4 ticks from the party leader. It burns one fuel unit per lit brazier, lets
     * Icefiends put out a brazier, and advances the thaw from the braziers that were burning.
     */
    static void tickIceDemon(ServerLevel level, ServerPlayer stateOwner) {
        var state = stateOwner.getPersistentData();
        int progress = state.getInt(ICE_THAW_TAG);
        boolean awake = CoxSpecialRoomPlan.iceDemonAwake(progress);
        List<OsrsNpcEntity> npcs = stageNpcs(level, ICE_DEMON_STAGE);
        OsrsNpcEntity demon = npcs.stream()
            .filter(npc -> npc.getType() == OsrsGeneratedContent.ICE_DEMON_CM.get())
            .findFirst()
            .orElse(null);
        // After the thaw the demon is made attackable and able to move each step, even if it was
        // respawned still frozen.
        if (awake) {
            if (demon != null) {
                demon.setInvulnerable(false);
                demon.setNoAi(false);
            }
            return;
        }

        // The fullBrazierMask limits the mask to existing braziers, so stray high bits are
        // ignored.
        int litMask = state.getInt(ICE_LIT_MASK_TAG)
            & CoxSpecialRoomPlan.fullBrazierMask();
        int burningMask = 0;
        for (int index = 0; index < CoxSpecialRoomPlan.iceBraziers().size(); index++) {
            if ((litMask & (1 << index)) == 0) {
                continue;
            }
            String fuelKey = ICE_FUEL_PREFIX + index;
            // A brazier counts as burning if it held fuel before this step's decrement. Example:
            // fuel 1 counts as burning, then drops to 0 and is unlit.
            if (state.getInt(fuelKey) > 0) {
                burningMask |= 1 << index;
            }
            int fuel = Math.max(0, state.getInt(fuelKey) - 1);
            setPartyInt(level, fuelKey, fuel);
            if (fuel == 0) {
                litMask &= ~(1 << index);
                continue;
            }
            BlockPos flame = raidTile(
                level, ICE_DEMON_STAGE, CoxSpecialRoomPlan.iceBraziers().get(index)
            );
            level.sendParticles(
                ParticleTypes.FLAME, flame.getX() + 0.5D, flame.getY() + 1.0D, flame.getZ() + 0.5D,
                2, 0.25D, 0.2D, 0.25D, 0.01D
            );
        }

        long now = level.getGameTime();
        // Calls come every 4 ticks and the window is 4 ticks wide, so this check passes about once
        // per 80 ticks, and only while a brazier is lit and an Icefiend is present.
        if (now % 80L < 4L && litMask != 0
            && npcs.stream().anyMatch(npc ->
                npc.getType() == OsrsGeneratedContent.COX_ICEFIEND.get())) {
            // The lowest-index lit brazier is put out. Example: mask 0b0110 loses bit 1 and
            // becomes 0b0100.
            int extinguished = Integer.numberOfTrailingZeros(litMask);
            litMask &= ~(1 << extinguished);
            // The brazier is also removed from burningMask, so it gives no thaw this step.
            burningMask &= ~(1 << extinguished);
            level.playSound(
                null,
                raidTile(level, ICE_DEMON_STAGE, CoxSpecialRoomPlan.iceBraziers().get(extinguished)),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.9F, 1.1F
            );
            announce(level, "An Icefiend extinguishes a brazier!", ChatFormatting.AQUA);
        }
        // The mask is written back after the loop and the Icefiend step, so fuel that ran out and
        // the brazier put out both reach the party.
        setPartyInt(level, ICE_LIT_MASK_TAG, litMask);
        progress = CoxSpecialRoomPlan.advanceThaw(progress, burningMask);
        setPartyInt(level, ICE_THAW_TAG, progress);
        // When the thaw completes, the Icefiends are removed and the demon is freed in the same
        // step.
        if (CoxSpecialRoomPlan.iceDemonAwake(progress)) {
            npcs.stream()
                .filter(npc -> npc.getType() == OsrsGeneratedContent.COX_ICEFIEND.get())
                .forEach(net.minecraft.world.entity.Entity::discard);
            if (demon != null) {
                demon.setInvulnerable(false);
                demon.setNoAi(false);
            }
            announce(level, "The Ice demon has thawed and can be attacked!", ChatFormatting.GOLD);
        }
    }

    /**
     * Runs every 4 ticks from the party leader: it swaps flying Vespula for the walking form,
     * drains Lux grubs into soldiers, and heals Vespula and the portal per soldier.
     */
    private static void tickVespula(ServerLevel level) {
        List<OsrsNpcEntity> npcs = stageNpcs(level, VESPULA_STAGE);
        OsrsNpcEntity portal = firstOfType(npcs, OsrsGeneratedContent.ABYSSAL_PORTAL.get());
        OsrsNpcEntity vespula = firstOfType(npcs, OsrsGeneratedContent.VESPULA_FLYING.get());
        // shouldGroundVespula decides the switch from the flying form's health. The walking form
        // is spawned at the same tile as slot 0 of the stage.
        if (vespula != null && CoxSpecialRoomPlan.shouldGroundVespula(
            vespula.getHealth(), vespula.getMaxHealth()
        )) {
            // The health fraction carries over with a minimum of 1. Example: flying 60/200 gives
            // 0.3, so a walking form with 300 maximum starts at 90.
            float ratio = vespula.getHealth() / vespula.getMaxHealth();
            CoxSpecialRoomPlan.Tile tile = CoxSpecialRoomPlan.vespula();
            OsrsNpcEntity grounded = RaidDimension.ensureCacheCoxStageNpc(
                level, OsrsGeneratedContent.VESPULA_WALKING::get,
                tile.x(), tile.y(), tile.plane(), VESPULA_STAGE, 0, false
            );
            // The flying form is discarded only when the walking form was really created, so a
            // failed spawn leaves the flying Vespula in place.
            if (grounded != null) {
                vespula.discard();
                grounded.setHealth(Math.max(1.0F, grounded.getMaxHealth() * ratio));
                grounded.setNoAi(false);
                grounded.setInvulnerable(false);
                announce(level, "Vespula drops to the ground!", ChatFormatting.DARK_PURPLE);
                // The NPC list is read again so that the steps below see the walking form and not
                // the discarded flying one.
                npcs = stageNpcs(level, VESPULA_STAGE);
                vespula = grounded;
            }
        } else if (vespula == null) {
            vespula = firstOfType(npcs, OsrsGeneratedContent.VESPULA_WALKING.get());
        }
        // About once per 100 ticks one living grub is chosen in turn by (time / 100) mod the grub
        // count. Example: time 1200 with 3 grubs picks index 12 mod 3 = 0.
        if (level.getGameTime() % 100L < 4L) {
            List<OsrsNpcEntity> grubs = npcs.stream()
                .filter(npc -> npc.getType() == OsrsGeneratedContent.LUX_GRUB.get())
                .filter(LivingEntity::isAlive)
                .toList();
            if (!grubs.isEmpty()) {
                OsrsNpcEntity grub = grubs.get((int) ((level.getGameTime() / 100L) % grubs.size()));
                // A grub at 15 health or less turns into a Vespine soldier at its nearest grub
                // tile; otherwise it loses 15 health.
                if (grub.getHealth() <= 15.0F) {
                    int index = nearestTileIndex(
                        level, VESPULA_STAGE, grub, CoxSpecialRoomPlan.vespulaGrubs()
                    );
                    spawnVespine(level, index);
                    grub.discard();
                } else {
                    grub.setHealth(grub.getHealth() - 15.0F);
                    level.sendParticles(
                        ParticleTypes.WITCH, grub.getX(), grub.getY() + grub.getBbHeight(), grub.getZ(),
                        8, 0.4D, 0.3D, 0.4D, 0.01D
                    );
                }
            }
        }
        // About once per 20 ticks, Vespula and the portal each heal 2 per soldier present.
        // Example: 3 soldiers heal 6, capped at maximum health.
        if (level.getGameTime() % 20L < 4L) {
            long soldiers = npcs.stream()
                .filter(npc -> npc.getType() == OsrsGeneratedContent.VESPINE_SOLDIER.get())
                .count();
            float healing = soldiers * 2.0F;
            healEncounterNpc(vespula, healing);
            healEncounterNpc(portal, healing);
        }
    }

    /** Turns Vespula's flying/grounded form on a player who damages its portal. */
    public static void onVespulaPortalDamaged(OsrsNpcEntity portal, Entity attacker) {
        if (!(attacker instanceof ServerPlayer player)
            || !CoxAbyssalPortal.isSceneProxy(portal)
            || !RaidDimension.isCurrentCoxRun(portal)
            || portal.getPersistentData().getInt("anotherscapeRaidStage") != VESPULA_STAGE
            || !NpcCombatTargeting.canAttack(player)) {
            return;
        }
        ServerLevel level = (ServerLevel) portal.level();
        // The attacker must be a living raid member in this level.
        if (!raidPlayers(level).contains(player)) {
            return;
        }
        // Only the first living Vespula form found is made to target the attacker.
        for (OsrsNpcEntity npc : stageNpcs(level, VESPULA_STAGE)) {
            if (npc.isAlive() && (npc.getType() == OsrsGeneratedContent.VESPULA_FLYING.get()
                || npc.getType() == OsrsGeneratedContent.VESPULA_WALKING.get())) {
                npc.setLastHurtByMob(player);
                npc.setTarget(player);
                return;
            }
        }
    }

    /**
     * Runs every 4 ticks from the party leader: it retries the large Muttadile spawn and sends
     * hurt Muttadiles to the meat tree.
     */
    private static void tickMuttadiles(ServerLevel level) {
        List<OsrsNpcEntity> npcs = stageNpcs(level, MUTTADILES_STAGE);
        // The retry runs about once per 20 ticks, and only when some member lacks the spawned
        // flag, the small Muttadile's slot 0 is recorded as defeated, and no living small one
        // remains. This covers a failed spawn after its death.
        if (level.getGameTime() % 20L < 4L
            && raidPlayers(level).stream().anyMatch(player ->
            !player.getPersistentData().getBoolean(MUTT_LARGE_SPAWNED_TAG))
            && CoxRaidRunSavedData.get(level).hasDefeated(MUTTADILES_STAGE, 0)
            && npcs.stream().noneMatch(npc -> npc.getType() == OsrsGeneratedContent.MUTTADILE_SMALL_CM.get()
            && npc.isAlive() && !npc.isDeadOrDying())) {
            spawnLargeMuttadile(level);
        }
        OsrsNpcEntity tree = firstOfType(npcs, OsrsGeneratedContent.MEAT_TREE.get());
        boolean treeAlive = tree != null && tree.isAlive();
        for (OsrsNpcEntity muttadile : npcs) {
            if (muttadile.getType() != OsrsGeneratedContent.MUTTADILE_SMALL_CM.get()
                && muttadile.getType() != OsrsGeneratedContent.MUTTADILE_LARGE_CM.get()) {
                continue;
            }
            var tag = muttadile.getPersistentData();
            // shouldMuttadileSeekTree takes health, the once-per-NPC healed flag and whether the
            // tree lives. Only Muttadiles it approves walk toward the tree.
            if (!CoxSpecialRoomPlan.shouldMuttadileSeekTree(
                muttadile.getHealth(), muttadile.getMaxHealth(), tag.getBoolean(MUTT_HEALED_TAG), treeAlive
            )) {
                continue;
            }
            muttadile.getNavigation().moveTo(tree, 0.38D);
            // A squared distance of 36 means within 6 blocks. The heal sets the healed flag, so it
            // happens once per Muttadile.
            if (muttadile.distanceToSqr(tree) <= 36.0D) {
                muttadile.setHealth(CoxSpecialRoomPlan.muttadileHealthAfterTree(
                    muttadile.getHealth(), muttadile.getMaxHealth()
                ));
                tag.putBoolean(MUTT_HEALED_TAG, true);
                level.sendParticles(
                    ParticleTypes.HEART, muttadile.getX(), muttadile.getY() + muttadile.getBbHeight(),
                    muttadile.getZ(), 18, 0.7D, 0.4D, 0.7D, 0.02D
                );
                announce(level, "A Muttadile feeds from the meat tree!", ChatFormatting.RED);
            }
        }
    }

    /**
     * Sets AI and invulnerability for a stage's NPCs. populateAllRoomNpcs calls it with active
     * false to freeze rooms ahead; beginStage and the spawn retry use true.
     */
    static void configureSpecialStage(ServerLevel level, int stage, boolean active) {
        for (OsrsNpcEntity npc : stageNpcs(level, stage)) {
            configureSpecialNpc(npc, stage, active);
        }
        // Ice supplies go to members present when the room starts; later joiners get them in begin
        // or resumeAfterDeath.
        if (stage == ICE_DEMON_STAGE) {
            if (active) {
                for (ServerPlayer player : raidPlayers(level)) {
                    giveIceSupplies(player);
                }
            }
        } else if (stage == VESPULA_STAGE) {
            return;
        } else if (stage == MUTTADILES_STAGE && active) {
            // The large-Muttadile flag is reset when the room starts, so the retry in
            // tickMuttadiles can spawn it for this attempt.
            setPartyBoolean(level, MUTT_LARGE_SPAWNED_TAG, false);
        }
    }

    private static void configureSpecialNpc(OsrsNpcEntity npc, int stage, boolean active) {
        if (stage == ICE_DEMON_STAGE) {
            npc.setNoAi(true);
            // Ice room NPCs never move; the demon stays invulnerable even when the room is active,
            // until the thaw frees it.
            npc.setInvulnerable(!active || npc.getType() == OsrsGeneratedContent.ICE_DEMON_CM.get());
        } else if (stage == VESPULA_STAGE) {
            boolean mobile = npc.getType() == OsrsGeneratedContent.VESPULA_FLYING.get()
                || npc.getType() == OsrsGeneratedContent.VESPULA_WALKING.get();
            // In the Vespula room only the two Vespula forms move, and only when active; the
            // portal and grubs stay put but can be hurt once active.
            npc.setNoAi(!active || !mobile);
            npc.setInvulnerable(!active);
        } else if (stage == MUTTADILES_STAGE) {
            // The meat tree never moves. The Muttadiles move and can be hurt only while the room
            // is active.
            npc.setNoAi(!active || npc.getType() == OsrsGeneratedContent.MEAT_TREE.get());
            npc.setInvulnerable(!active);
        }
    }

    /**
     * Indices outside the grub tile list, including the -1 from an empty list, spawn nothing.
     */
    private static void spawnVespine(ServerLevel level, int grubIndex) {
        if (grubIndex < 0 || grubIndex >= CoxSpecialRoomPlan.vespulaGrubs().size()) {
            return;
        }
        CoxSpecialRoomPlan.Tile tile = CoxSpecialRoomPlan.vespulaGrubs().get(grubIndex);
        // Soldier slots start at 10, so grub i uses slot 10 + i and does not clash with the room's
        // configured slots 0 to 5.
        OsrsNpcEntity soldier = RaidDimension.ensureCacheCoxStageNpc(
            level, OsrsGeneratedContent.VESPINE_SOLDIER::get,
            tile.x(), tile.y(), tile.plane(), VESPULA_STAGE, 10 + grubIndex, false
        );
        if (soldier != null) {
            soldier.setNoAi(false);
            soldier.setInvulnerable(false);
        }
    }

    private static void spawnLargeMuttadile(ServerLevel level) {
        CoxSpecialRoomPlan.Tile tile = CoxSpecialRoomPlan.largeMuttadile();
        // Slot 2 follows the room's configured slots 0 (small Muttadile) and 1 (meat tree). The
        // flag is set only when the spawn returns an NPC.
        OsrsNpcEntity large = RaidDimension.ensureCacheCoxStageNpc(
            level, OsrsGeneratedContent.MUTTADILE_LARGE_CM::get,
            tile.x(), tile.y(), tile.plane(), MUTTADILES_STAGE, 2, false
        );
        if (large != null) {
            large.setNoAi(false);
            large.setInvulnerable(false);
            setPartyBoolean(level, MUTT_LARGE_SPAWNED_TAG, true);
            announce(level, "The large Muttadile surges from the water!", ChatFormatting.RED);
        }
    }

    /**
     * Returns the index of the tile whose centre is nearest the NPC by squared distance, or -1 for
     * an empty list.
     */
    private static int nearestTileIndex(
        ServerLevel level, int stage, OsrsNpcEntity npc, List<CoxSpecialRoomPlan.Tile> tiles
    ) {
        int nearest = -1;
        double nearestDistance = Double.MAX_VALUE;
        for (int index = 0; index < tiles.size(); index++) {
            BlockPos target = raidTile(level, stage, tiles.get(index));
            double distance = npc.distanceToSqr(
                target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D
            );
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = index;
            }
        }
        return nearest;
    }

    /**
     * Turns a plan tile into a block position in the stage's room; prepareCoxCoordinate may also
     * prepare that area.
     */
    private static BlockPos raidTile(ServerLevel level, int stage, CoxSpecialRoomPlan.Tile tile) {
        return OsrsMapTraversal.prepareCoxCoordinate(level, stage, tile.x(), tile.y(), tile.plane());
    }

    /**
     * Picks the first NPC of the type in list order, or null.
     */
    private static OsrsNpcEntity firstOfType(List<OsrsNpcEntity> npcs, EntityType<?> type) {
        return npcs.stream().filter(npc -> npc.getType() == type).findFirst().orElse(null);
    }

    /**
     * Null, dead or zero-amount cases do nothing, and the health never goes above the maximum.
     */
    private static void healEncounterNpc(OsrsNpcEntity npc, float amount) {
        if (npc != null && amount > 0.0F && npc.isAlive()) {
            npc.setHealth(Math.min(npc.getMaxHealth(), npc.getHealth() + amount));
        }
    }

    /** Sets up a respawn for a killed CM Scavenger at its room home. */
    static boolean configureScavengerRespawn(OsrsNpcEntity npc) {
        if (npc.getType() != OsrsGeneratedContent.SCAVENGER_BEAST_CM.get()
            || !RaidDimension.isCurrentCoxRun(npc)) {
            return false;
        }
        CompoundTag tag = npc.getPersistentData();
        int stage = tag.getInt("anotherscapeRaidStage");
        int slot = tag.getInt("anotherscapeCoxSpawnSlot");
        // The stage and slot tags must point at a configured spawn of the same type; otherwise the
        // Scavenger gets no respawn.
        if (stage < 0 || stage >= STAGES.size()
            || slot < 0 || slot >= STAGES.get(stage).spawns().size()) {
            return false;
        }
        Spawn spawn = STAGES.get(stage).spawns().get(slot);
        if (spawn.type().get() != npc.getType()) {
            return false;
        }
        ServerLevel level = (ServerLevel) npc.level();
        // A saved home is reused only while it still lies in the room; otherwise the home is
        // worked out from the spawn's source tile.
        BlockPos home = tag.contains("anotherscapeCoxRoomHome")
            ? BlockPos.of(tag.getLong("anotherscapeCoxRoomHome")) : null;
        if (home == null || !CoxRaidLayout.room(stage).containsTarget(home)) {
            // An IllegalStateException from the coordinate lookup means the floor cannot be
            // prepared yet, and that is reported as no respawn.
            try {
                home = OsrsMapTraversal.prepareCoxCoordinate(
                    level, stage, spawn.osrsX(), spawn.osrsY(), spawn.plane()
                );
            } catch (IllegalStateException unavailableFloor) {
                return false;
            }
        }
        // safeCoxNpcPosition adjusts the home to a usable spot. Without one, no respawn is set up.
        Optional<BlockPos> safe = RaidDimension.safeCoxNpcPosition(level, npc, stage, home);
        if (safe.isEmpty()) {
            return false;
        }
        home = safe.get();
        tag.putLong("anotherscapeCoxRoomHome", home.asLong());
        // The respawn is recorded through the slayer respawn keys on the NPC: type id, block
        // position, a fixed 180° yaw, and a 600-tick (30 s) delay.
        tag.putBoolean("anotherscapeSlayerRespawn", true);
        tag.putString("anotherscapeSlayerRespawnType",
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).toString());
        tag.putInt("anotherscapeSlayerRespawnX", home.getX());
        tag.putInt("anotherscapeSlayerRespawnY", home.getY());
        tag.putInt("anotherscapeSlayerRespawnZ", home.getZ());
        tag.putFloat("anotherscapeSlayerRespawnYaw", 180.0F);
        npc.setRespawnDelayTicks(600);
        return true;
    }

    /**
     * True means a Chambers death below Olm was taken care of here, and false leaves the death to
     * other handlers. Follow-up work is deferred with server.execute and checks again that the run
     * is still current.
     */
    static boolean onNpcDeath(OsrsNpcEntity npc) {
        CompoundTag tag = npc.getPersistentData();
        if (!RAID_ID.equals(tag.getString("anotherscapeRaidId"))) return false;
        int stage = tag.getInt("anotherscapeRaidStage");
        if (stage < 0 || stage >= OLM_STAGE) return false;
        // NPCs of this raid that are not in a server level or belong to an older run are claimed
        // with true and left alone.
        if (!(npc.level() instanceof ServerLevel level)) return true;
        if (!RaidDimension.isCurrentCoxRun(npc)) return true;

        // A respawning Scavenger is not a room defeat, so nothing else is done for it.
        if (configureScavengerRespawn(npc)) return true;

        if (stage == ICE_DEMON_STAGE) {
            if (npc.getType() == OsrsGeneratedContent.ICE_DEMON_CM.get()) {
                // The Ice Demon room clears only when the demon dies. Icefiend deaths are claimed
                // with no effect.
                level.getServer().execute(() -> {
                    if (RaidDimension.isCurrentCoxRun(npc)) {
                        markCleared(level, stage);
                    }
                });
            }
            return true;
        }

        if (stage == VESPULA_STAGE) {
            if (npc.getType() == OsrsGeneratedContent.ABYSSAL_PORTAL.get()) {
                // Killing the portal removes every other Vespula-room NPC and clears the room.
                level.getServer().execute(() -> {
                    if (!RaidDimension.isCurrentCoxRun(npc)) {
                        return;
                    }
                    stageNpcs(level, stage).stream()
                        .filter(other -> other != npc)
                        .forEach(net.minecraft.world.entity.Entity::discard);
                    markCleared(level, stage);
                });
            } else if (npc.getType() == OsrsGeneratedContent.LUX_GRUB.get()) {
                // The grub's nearest tile is worked out now, while the dying grub still has its
                // position, and the soldier is spawned later.
                int grubIndex = nearestTileIndex(
                    level, stage, npc, CoxSpecialRoomPlan.vespulaGrubs()
                );
                level.getServer().execute(() -> {
                    if (RaidDimension.isCurrentCoxRun(npc)) {
                        spawnVespine(level, grubIndex);
                    }
                });
            }
            return true;
        }

        if (stage == MUTTADILES_STAGE) {
            if (npc.getType() == OsrsGeneratedContent.MUTTADILE_SMALL_CM.get()) {
                // The small Muttadile's defeat is recorded at once so the retry in tickMuttadiles
                // can see it if the deferred spawn fails.
                CoxRaidRunSavedData.get(level).rememberDefeat(stage, 0);
                level.getServer().execute(() -> {
                    if (RaidDimension.isCurrentCoxRun(npc)) {
                        spawnLargeMuttadile(level);
                    }
                });
            } else if (npc.getType() == OsrsGeneratedContent.MUTTADILE_LARGE_CM.get()) {
                // The large Muttadile's death removes the meat tree and clears the room.
                level.getServer().execute(() -> {
                    if (!RaidDimension.isCurrentCoxRun(npc)) {
                        return;
                    }
                    stageNpcs(level, stage).stream()
                        .filter(other -> other.getType() == OsrsGeneratedContent.MEAT_TREE.get())
                        .forEach(net.minecraft.world.entity.Entity::discard);
                    markCleared(level, stage);
                });
            }
            return true;
        }

        // Stages with no combat objective, such as crabs, thieving and resource rooms, are claimed
        // with no effect.
        if (STAGES.get(stage).kind() != StageKind.COMBAT) {
            return true;
        }

        int slot = tag.getInt("anotherscapeCoxSpawnSlot");
        // A defeat is recorded only when the slot tag exists, is in range and matches the NPC's
        // type, so stray or extra NPCs do not count.
        if (tag.contains("anotherscapeCoxSpawnSlot") && slot >= 0
            && slot < STAGES.get(stage).spawns().size()
            && STAGES.get(stage).spawns().get(slot).type().get() == npc.getType()) {
            CoxRaidRunSavedData.get(level).rememberDefeat(stage, slot);
        }
        level.getServer().execute(() -> {
            if (!RaidDimension.isCurrentCoxRun(npc)) {
                return;
            }
            // The Guardian encounter is ticked before the completion check so it can react to this
            // death first.
            if (stage == 12) {
                CoxGuardianEncounter.tick(level);
            }
            if (combatStageComplete(level, stage, npc)) {
                markCleared(level, stage);
            }
        });
        return true;
    }

    /**
     * Resets every living raid member to stage 0. Then, if anyone is there, all rooms are filled
     * again and Tekton starts.
     */
    static void reset(ServerLevel level) {
        List<ServerPlayer> party = raidPlayers(level);
        for (ServerPlayer player : party) {
            resetPlayer(player);
            player.getPersistentData().putInt(CURRENT_STAGE_TAG, 0);
            player.getPersistentData().putInt(NEXT_PASSAGE_TAG, 0);
            player.getPersistentData().putInt(CLEARED_STAGE_TAG, -1);
        }
        if (!party.isEmpty()) {
            populateAllRoomNpcs(level);
            beginStage(level, 0);
        }
    }

    /**
     * Removes every raid key, including the per-player ones that copyRaidState leaves out:
     * supplies flag, chop cooldown, passage cooldown and recovery keys.
     */
    static void resetPlayer(ServerPlayer player) {
        var tag = player.getPersistentData();
        tag.remove(CURRENT_STAGE_TAG);
        tag.remove(NEXT_PASSAGE_TAG);
        tag.remove(CLEARED_STAGE_TAG);
        tag.remove(CRAB_PROGRESS_TAG);
        tag.remove(THIEVING_PROGRESS_TAG);
        tag.remove(THIEVING_DEPOSIT_TAG);
        tag.remove(ICE_LIT_MASK_TAG);
        tag.remove(ICE_THAW_TAG);
        tag.remove(ICE_SUPPLIES_TAG);
        tag.remove(ICE_CHOP_COOLDOWN_TAG);
        tag.remove(MUTT_LARGE_SPAWNED_TAG);
        for (int index = 0; index < CoxSpecialRoomPlan.iceBraziers().size(); index++) {
            tag.remove(ICE_FUEL_PREFIX + index);
        }
        tag.remove(COOLDOWN_TAG);
        tag.remove(RECOVERY_PASSAGE_TAG);
        tag.remove(RECOVERY_TARGET_TAG);
    }

    /**
     * Snapshots the player's Chambers of Xeric state, including their ice
     * supplies flag and trough deposit, so it can be restored after death.
     */
    static CompoundTag saveDeathState(ServerPlayer player) {
        CompoundTag saved = new CompoundTag();
        // copyRaidState does not carry the supplies flag or the trough deposit, so both are added
        // by hand.
        copyRaidState(player.getPersistentData(), saved);
        saved.putBoolean(
            ICE_SUPPLIES_TAG, player.getPersistentData().getBoolean(ICE_SUPPLIES_TAG)
        );
        saved.putInt(
            THIEVING_DEPOSIT_TAG, player.getPersistentData().getInt(THIEVING_DEPOSIT_TAG)
        );
        return saved;
    }

    /**
     * Returns a copy of the saved death state with the shared raid state
     * taken from the latest snapshot.
     */
    static CompoundTag synchronizeDeathState(CompoundTag saved, CompoundTag latest) {
        // The saved copy keeps its own supplies flag and deposit while the shared fields come from
        // the latest state.
        CompoundTag updated = saved.copy();
        copyRaidState(latest, updated);
        return updated;
    }

    // Restores the raid state after respawn and sends the player to the start
    // of their unlocked floor, recording the passages left to reach the party.
    static boolean resumeAfterDeath(ServerPlayer player, CompoundTag saved) {
        ServerLevel level = RaidDimension.assignedLevel(player).orElse(null);
        if (level == null) {
            return false;
        }
        // The player is put back on the Chambers selection before the state is rebuilt.
        RaidDimension.assignSelection(player, RaidDestination.CHAMBERS_OF_XERIC);
        CompoundTag state = player.getPersistentData();
        // The state is rebuilt from nothing: a living teammate's shared fields if one exists,
        // otherwise the snapshot. The per-player supplies and deposit always come from the
        // snapshot.
        resetPlayer(player);
        ServerPlayer teammate = level.players().stream()
            .filter(other -> other != player && other.isAlive())
            .filter(other -> RaidDimension.isAssignedTo(other, RaidDestination.CHAMBERS_OF_XERIC))
            .findFirst()
            .orElse(null);
        copyRaidState(teammate == null ? saved : teammate.getPersistentData(), state);
        state.putBoolean(ICE_SUPPLIES_TAG, saved.getBoolean(ICE_SUPPLIES_TAG));
        state.putInt(THIEVING_DEPOSIT_TAG, saved.getInt(THIEVING_DEPOSIT_TAG));
        // The target passage is clamped to 0..18 before the floor start is worked out from it.
        int targetPassage = Math.max(0, Math.min(OLM_STAGE, state.getInt(NEXT_PASSAGE_TAG)));
        int floorStart = CoxRaidProgression.unlockedFloorStart(targetPassage);
        // When the unlocked floor starts before the party's next passage, a recovery route from
        // floorStart to the target is recorded, and usePassage walks it one passage at a time.
        if (floorStart < targetPassage) {
            state.putInt(RECOVERY_PASSAGE_TAG, floorStart);
            state.putInt(RECOVERY_TARGET_TAG, targetPassage);
        }
        CoxRaidLayout.Room room = CoxRaidLayout.room(floorStart);
        BlockPos target = OsrsMapTraversal.prepareCoxSectionCoordinate(
            level, room, room.referenceX(), room.referenceY(), room.sourcePlane()
        );
        // The raid area around the target is set up before the teleport, and facing is reset to
        // yaw 0 and pitch 0.
        BossRoomExit.ensureRaid(level, target, 0.0F, RaidDestination.CHAMBERS_OF_XERIC);
        player.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0.0F, 0.0F);
        player.fallDistance = 0.0F;
        if (state.getInt(CURRENT_STAGE_TAG) == ICE_DEMON_STAGE) {
            giveIceSupplies(player);
        }
        return true;
    }

    /**
     * Copies only the state the party shares: stage, passage, cleared flag, crab, thieving, ice
     * and Muttadile fields. Cooldowns, recovery, supplies and deposit stay per player.
     */
    private static void copyRaidState(CompoundTag source, CompoundTag target) {
        target.putInt(CURRENT_STAGE_TAG, source.getInt(CURRENT_STAGE_TAG));
        target.putInt(NEXT_PASSAGE_TAG, source.getInt(NEXT_PASSAGE_TAG));
        target.putInt(CLEARED_STAGE_TAG, source.getInt(CLEARED_STAGE_TAG));
        target.putInt(CRAB_PROGRESS_TAG, source.getInt(CRAB_PROGRESS_TAG));
        copyThievingProgress(source, target);
        target.putInt(ICE_LIT_MASK_TAG, source.getInt(ICE_LIT_MASK_TAG));
        target.putInt(ICE_THAW_TAG, source.getInt(ICE_THAW_TAG));
        target.putBoolean(MUTT_LARGE_SPAWNED_TAG, source.getBoolean(MUTT_LARGE_SPAWNED_TAG));
        for (int index = 0; index < CoxSpecialRoomPlan.iceBraziers().size(); index++) {
            target.putInt(ICE_FUEL_PREFIX + index, source.getInt(ICE_FUEL_PREFIX + index));
        }
    }

    /**
     * Collects readable failures instead of stopping at the first one. Most checks also prepare
     * the coordinates they inspect, so running the audit prepares the rooms it checks.
     */
    public static LayoutAudit auditLayout(ServerLevel level) {
        List<String> failures = new java.util.ArrayList<>();
        failures.addAll(configuredSpawnRoomFailures());
        List<OsrsMapTraversal.FixedCoxLink> links = OsrsMapTraversal.fixedCoxLinks();
        if (links.size() + 1 != STAGES.size()) {
            failures.add("stage/link count mismatch: " + STAGES.size() + "/" + links.size());
        }
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // The lobby entry must resolve inside the assembled lobby room.
        BlockPos entry = OsrsMapTraversal.prepareCoxEntryCoordinate(level, ENTRY_X, ENTRY_Y, ENTRY_PLANE);
        if (!CoxRaidLayout.entryLobby().containsTarget(entry)) {
            failures.add("Lobby entry resolved outside its assembled room: " + entry.toShortString());
        }
        CoxRaidLayout.Room tekton = CoxRaidLayout.room(0);
        // Checks that a fixed target-space position lies inside Tekton's assembled room.
        BlockPos tektonReference = new BlockPos(12043, 20, -11793);
        if (!tekton.containsTarget(tektonReference)) {
            failures.add("Tekton does not occupy the requested WDR #1 area at "
                + tektonReference.toShortString());
        }
        // Passage 0 must start at the expected Tekton doorway tile on plane 1, and arrive inside
        // the enclosed crab spawn area.
        if (links.isEmpty() || links.getFirst().sourceX() != 3310
            || links.getFirst().sourceY() != 5306 || links.getFirst().sourcePlane() != 1) {
            failures.add("the first passage is not Tekton's authored red doorway");
        }
        if (!links.isEmpty() && !CoxRaidLayout.isJewelledCrabsSpawnArea(
            links.getFirst().destinationX(), links.getFirst().destinationY(),
            links.getFirst().destinationPlane()
        )) {
            failures.add("Tekton passage arrives outside the enclosed crab room");
        }
        int triggerCells = 0;
        int spawnCount = 0;
        int singlePlaneCloneChunks = 0;
        // The assembly must have exactly 25 sections and 5 floor transitions.
        if (CoxRaidLayout.sections().size() != 25) {
            failures.add("CM assembly does not contain 24 floor cells plus Olm: "
                + CoxRaidLayout.sections().size());
        }
        if (CoxRaidLayout.floorTransitions().size() != 5) {
            failures.add("CM assembly does not contain five hole/rope links: "
                + CoxRaidLayout.floorTransitions().size());
        }
        // Every pair of sections is compared once (second > first), so any overlap is reported
        // once.
        for (int first = 0; first < CoxRaidLayout.sections().size(); first++) {
            for (int second = first + 1; second < CoxRaidLayout.sections().size(); second++) {
                var firstRoom = CoxRaidLayout.sections().get(first);
                var secondRoom = CoxRaidLayout.sections().get(second);
                if (firstRoom.overlaps(secondRoom)) {
                    failures.add("assembled sections overlap: " + firstRoom.name()
                        + " and " + secondRoom.name());
                }
            }
        }
        // Rooms that follow one another on a floor route must share an edge.
        for (List<CoxRaidLayout.Room> floorRoute : CoxRaidLayout.floorRoutes()) {
            for (int index = 0; index + 1 < floorRoute.size(); index++) {
                CoxRaidLayout.Room current = floorRoute.get(index);
                CoxRaidLayout.Room next = floorRoute.get(index + 1);
                if (!current.isEdgeAdjacent(next)) {
                    failures.add("WDR route break between " + current.name()
                        + " and " + next.name());
                }
            }
        }
        CoxRaidLayout.Room vasa = CoxRaidLayout.room(13);
        CoxRaidLayout.Room floorThreeScavengers = CoxRaidLayout.room(14);
        CoxRaidLayout.Room skeletalMystics = CoxRaidLayout.room(15);
        CoxRaidLayout.Room muttadiles = CoxRaidLayout.room(16);
        // Checks that each lower-floor passage's source tile lines up with the next room's arrival
        // tile, for the rooms from Vasa through the final rope cell.
        if (!vasa.passageAligns(floorThreeScavengers, 3311, 5308, 3279, 5217)) {
            failures.add("Vasa passage does not align with lower-floor Scavengers");
        }
        if (!floorThreeScavengers.passageAligns(skeletalMystics, 3265, 5234, 3358, 5266)) {
            failures.add("lower-floor Scavengers passage does not align with Skeletal Mystics");
        }
        if (!skeletalMystics.passageAligns(muttadiles, 3346, 5249, 3309, 5317)) {
            failures.add("Skeletal Mystics passage does not align with Muttadiles");
        }
        CoxRaidLayout.Room floorThreeFarming = CoxRaidLayout.room(17);
        CoxRaidLayout.Room floorThreeEnd = CoxRaidLayout.floorRoutes().get(2).getLast();
        if (!muttadiles.passageAligns(floorThreeFarming, 3308, 5337, 3308, 5444)) {
            failures.add("Muttadiles and the lower-floor resource room passages do not align");
        }
        if (!floorThreeFarming.passageAligns(floorThreeEnd, 3310, 5469, 3310, 5162)) {
            failures.add("lower-floor resource passage does not align with the final rope cell");
        }
        // For each room, the block entity at the reference chunk's minimum corner, one above the
        // build floor, must describe a terrain clone. Its source plane, source x/z for that chunk,
        // rotation and a positive format must match the room.
        for (int first = 0; first < CoxRaidLayout.rooms().size(); first++) {
            CoxRaidLayout.Room room = CoxRaidLayout.room(first);
            BlockPos roomReference = OsrsMapTraversal.prepareCoxCoordinate(
                level, first, room.referenceX(), room.referenceY(), room.sourcePlane()
            );
            ChunkPos targetChunk = new ChunkPos(roomReference);
            BlockPos assetAnchor = new BlockPos(
                targetChunk.getMinBlockX(), level.getMinBuildHeight() + 1, targetChunk.getMinBlockZ()
            );
            if (!(level.getBlockEntity(assetAnchor) instanceof OsrsMapAssetBlockEntity assets)) {
                failures.add("room " + first + " has no assembled asset anchor");
            } else if (assets.isTerrainClone()
                && assets.terrainSourcePlane() == room.sourcePlane()
                && assets.terrainSourceX() == room.sourceWorldX(
                    targetChunk.getMinBlockX(), targetChunk.getMinBlockZ()
                )
                && assets.terrainSourceZ() == room.sourceWorldZ(
                    targetChunk.getMinBlockX(), targetChunk.getMinBlockZ()
                )
                && assets.terrainRotation() == room.rotation()
                && assets.terrainCloneFormat() > 0) {
                singlePlaneCloneChunks++;
            } else {
                failures.add("room " + first + " is not a single-plane cache clone");
            }
        }
        // Each passage needs map tiles at both ends. Its source tile must hold at least one
        // traversal block with the link flag set and the passage's plane.
        for (int index = 0; index < links.size(); index++) {
            var link = links.get(index);
            if (data.tileAt(link.sourcePlane(), link.sourceX(), link.sourceY()).isEmpty()) {
                failures.add("missing source tile for passage " + index);
                continue;
            }
            if (data.tileAt(link.destinationPlane(), link.destinationX(), link.destinationY()).isEmpty()) {
                failures.add("missing destination tile for passage " + index);
            }
            OsrsMapTraversal.prepareCoxCoordinate(
                level, index, link.sourceX(), link.sourceY(), link.sourcePlane()
            );
            // The last passage (index 17) arrives in the floor-three end cell instead of in a
            // numbered room.
            if (index + 1 == OLM_STAGE) {
                OsrsMapTraversal.prepareCoxSectionCoordinate(
                    level, CoxRaidLayout.floorThreeEnd(),
                    link.destinationX(), link.destinationY(), link.destinationPlane()
                );
            } else {
                OsrsMapTraversal.prepareCoxCoordinate(
                    level, index + 1, link.destinationX(),
                    link.destinationY(), link.destinationPlane()
                );
            }
            // Triggers sit one block above the tile's floor surface plus the room's y offset,
            // across the tile's 3 by 3 blocks. Example: tile minimum (300, -90) checks x 300-302
            // and z -90 to -88.
            int floorY = data.surfaceY(link.sourcePlane(), link.sourceX(), link.sourceY())
                + CoxRaidLayout.room(index).yOffset(data);
            int tileTriggers = 0;
            int minimumX = CoxRaidLayout.room(index).targetTileX(link.sourceX(), link.sourceY());
            int minimumZ = CoxRaidLayout.room(index).targetTileZ(link.sourceX(), link.sourceY());
            for (int offsetX = 0; offsetX < 3; offsetX++) {
                for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                    var state = level.getBlockState(new BlockPos(minimumX + offsetX, floorY + 1, minimumZ + offsetZ));
                    if (state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                        && state.getValue(OsrsMapTraversalBlock.LINK)
                        && state.getValue(OsrsMapTraversalBlock.PLANE) == link.sourcePlane()) {
                        tileTriggers++;
                    }
                }
            }
            triggerCells += tileTriggers;
            if (tileTriggers == 0) {
                failures.add("passage " + index + " has no live trigger at "
                    + link.sourceX() + "," + link.sourceY() + "," + link.sourcePlane());
            }
        }
        // Floor transitions are checked the same way, but over every source tile of their width
        // and depth.
        for (CoxRaidLayout.FloorTransition transition : CoxRaidLayout.floorTransitions()) {
            if (data.tileAt(transition.sourcePlane(), transition.sourceX(), transition.sourceY()).isEmpty()) {
                failures.add("missing source tile for floor transition from "
                    + transition.sourceRoom().name());
                continue;
            }
            OsrsMapTraversal.prepareCoxSectionCoordinate(
                level, transition.sourceRoom(),
                transition.sourceX(), transition.sourceY(), transition.sourcePlane()
            );
            if (data.tileAt(transition.destinationPlane(), transition.destinationX(),
                transition.destinationY()).isEmpty()) {
                failures.add("missing destination tile for floor transition to "
                    + transition.destinationLabel());
            } else {
                OsrsMapTraversal.prepareCoxSectionCoordinate(
                    level, transition.destinationRoom(),
                    transition.destinationX(), transition.destinationY(),
                    transition.destinationPlane()
                );
            }
            int transitionTriggers = 0;
            for (int tileOffsetX = 0; tileOffsetX < transition.sourceWidthTiles(); tileOffsetX++) {
                for (int tileOffsetY = 0; tileOffsetY < transition.sourceDepthTiles(); tileOffsetY++) {
                    int sourceX = transition.sourceX() + tileOffsetX;
                    int sourceY = transition.sourceY() + tileOffsetY;
                    int floorY = data.surfaceY(transition.sourcePlane(), sourceX, sourceY)
                        + transition.sourceRoom().yOffset(data);
                    int minimumX = transition.sourceRoom().targetTileX(sourceX, sourceY);
                    int minimumZ = transition.sourceRoom().targetTileZ(sourceX, sourceY);
                    for (int offsetX = 0; offsetX < 3; offsetX++) {
                        for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                            var state = level.getBlockState(
                                new BlockPos(minimumX + offsetX, floorY + 1, minimumZ + offsetZ)
                            );
                            if (state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                                && state.getValue(OsrsMapTraversalBlock.LINK)
                                && state.getValue(OsrsMapTraversalBlock.PLANE)
                                == transition.sourcePlane()) {
                                transitionTriggers++;
                            }
                        }
                    }
                }
            }
            triggerCells += transitionTriggers;
            if (transitionTriggers == 0) {
                failures.add("floor transition from " + transition.sourceRoom().name()
                    + " has no live hole/rope trigger");
            }
        }
        // Every configured spawn is counted and its type and map tile checked; only spawns whose
        // tile exists have their coordinate prepared.
        for (int stageIndex = 0; stageIndex < STAGES.size(); stageIndex++) {
            for (Spawn spawn : STAGES.get(stageIndex).spawns()) {
                spawnCount++;
                if (spawn.type().get() == null) failures.add("unregistered NPC in stage " + stageIndex);
                if (data.tileAt(spawn.plane(), spawn.osrsX(), spawn.osrsY()).isEmpty()) {
                    failures.add("missing NPC tile in stage " + stageIndex + " at "
                        + spawn.osrsX() + "," + spawn.osrsY() + "," + spawn.plane());
                } else {
                    OsrsMapTraversal.prepareCoxCoordinate(
                        level, stageIndex, spawn.osrsX(), spawn.osrsY(), spawn.plane()
                    );
                }
            }
        }
        // Crystals are checked on plane 2 and chests on plane 0.
        validateTargets(data, failures, CRAB_CRYSTALS, 2, "crystal");
        validateTargets(data, failures, THIEVING_CHESTS, 0, "chest");
        return new LayoutAudit(
            STAGES.size(), links.size(), triggerCells, spawnCount,
            singlePlaneCloneChunks, List.copyOf(failures)
        );
    }

    /**
     * Static check that needs no level: every stage except Olm has spawns, each spawn lies on its
     * room's plane and inside its room, and crab spawns lie in the enclosed crab area.
     */
    static List<String> configuredSpawnRoomFailures() {
        List<String> failures = new java.util.ArrayList<>();
        for (int stageIndex = 0; stageIndex < STAGES.size(); stageIndex++) {
            CoxRaidLayout.Room room = CoxRaidLayout.room(stageIndex);
            if (STAGES.get(stageIndex).spawns().isEmpty()
                && STAGES.get(stageIndex).kind() != StageKind.OLM) {
                failures.add("stage " + stageIndex + " (" + room.name() + ") has no configured NPCs");
            }
            for (int slot = 0; slot < STAGES.get(stageIndex).spawns().size(); slot++) {
                Spawn spawn = STAGES.get(stageIndex).spawns().get(slot);
                if (spawn.plane() != room.sourcePlane()
                    || !room.containsSource(spawn.osrsX(), spawn.osrsY(), 0)) {
                    failures.add("stage " + stageIndex + " slot " + slot + " is outside "
                        + room.name() + ": " + spawn.osrsX() + "," + spawn.osrsY()
                        + "," + spawn.plane());
                } else if (stageIndex == CRABS_STAGE && !CoxRaidLayout.isJewelledCrabsSpawnArea(
                    spawn.osrsX(), spawn.osrsY(), spawn.plane()
                )) {
                    failures.add("stage " + stageIndex + " slot " + slot
                        + " is outside the enclosed crab spawn area: " + spawn.osrsX()
                        + "," + spawn.osrsY() + "," + spawn.plane());
                }
            }
        }
        return List.copyOf(failures);
    }

    /**
     * Reports each target that has no map tile on the given plane.
     */
    private static void validateTargets(
        OsrsMapData data, List<String> failures, List<Target> targets, int plane, String label
    ) {
        for (Target target : targets) {
            if (data.tileAt(plane, target.osrsX(), target.osrsY()).isEmpty()) {
                failures.add("missing " + label + " tile at " + target.osrsX()
                    + "," + target.osrsY() + "," + plane);
            }
        }
    }

    /**
     * Activates one stage for the party. It spawns or reuses each slot, records the spawned slots,
     * frees the special NPCs, sends guidance, and clears resource rooms at once.
     */
    private static void beginStage(ServerLevel level, int stageIndex) {
        if (stageIndex < 0 || stageIndex >= STAGES.size()) return;
        Stage stage = STAGES.get(stageIndex);

        for (int slot = 0; slot < stage.spawns().size(); slot++) {
            Spawn spawn = stage.spawns().get(slot);
            OsrsNpcEntity npc = RaidDimension.ensureCacheCoxStageNpc(
                level, spawn.type(), spawn.osrsX(), spawn.osrsY(),
                spawn.plane(), stageIndex, slot, spawn.anchored()
            );
            // Only slots that really produced an NPC are recorded. retryMissingStageSlots fills
            // the rest later.
            if (npc != null) {
                CoxRaidRunSavedData.get(level).rememberSpawn(stageIndex, slot);
            }
        }
        configureSpecialStage(level, stageIndex, true);
        for (ServerPlayer member : raidPlayers(level)) {
            sendRoomGuidance(member, stageIndex);
        }
        if (stage.kind() == StageKind.RESOURCE) {
            markCleared(level, stageIndex);
        }
    }

    /** Spawns the configured NPCs of every room before Olm in their inactive state. */
    private static void populateAllRoomNpcs(ServerLevel level) {
        // The bound stops before Olm and also within STAGES; Olm has no spawns either way.
        for (int stageIndex = 0; stageIndex <= Math.min(OLM_STAGE - 1, STAGES.size() - 1); stageIndex++) {
            Stage stage = STAGES.get(stageIndex);
            for (int slot = 0; slot < stage.spawns().size(); slot++) {
                Spawn spawn = stage.spawns().get(slot);
                OsrsNpcEntity npc = RaidDimension.ensureCacheCoxStageNpc(
                    level, spawn.type(), spawn.osrsX(), spawn.osrsY(),
                    spawn.plane(), stageIndex, slot, spawn.anchored()
                );
                if (npc != null) {
                    CoxRaidRunSavedData.get(level).rememberSpawn(stageIndex, slot);
                }
            }
            configureSpecialStage(level, stageIndex, false);
        }
    }

    /**
     * True when the run has recorded every configured slot of the stage as spawned.
     */
    private static boolean allStageSlotsSpawned(ServerLevel level, int stage) {
        CoxRaidRunSavedData run = CoxRaidRunSavedData.get(level);
        for (int slot = 0; slot < STAGES.get(stage).spawns().size(); slot++) {
            if (!run.hasSpawned(stage, slot)) {
                return false;
            }
        }
        return true;
    }

    static boolean combatStageComplete(
        ServerLevel level, int stage, OsrsNpcEntity dying
    ) {
        CoxRaidRunSavedData run = CoxRaidRunSavedData.get(level);
        // Newer runs count recorded defeats against the slot count; the legacy roster check is
        // used only when the saved run says so.
        if (!run.usesLegacyRoster()) {
            return run.allDefeated(stage, STAGES.get(stage).spawns().size());
        }
        // Legacy runs require every slot to have spawned and no other stage
        // NPC to still be alive.
        return allStageSlotsSpawned(level, stage)
            && stageNpcs(level, stage).stream().noneMatch(other -> other != dying
                && other.isAlive() && !other.isDeadOrDying());
    }

    /**
     * Spawns only slots not yet recorded. Each new NPC is set to active because this runs for the
     * player's current stage.
     */
    private static void retryMissingStageSlots(ServerLevel level, int stageIndex) {
        if (stageIndex < 0 || stageIndex >= OLM_STAGE) return;
        CoxRaidRunSavedData run = CoxRaidRunSavedData.get(level);
        Stage stage = STAGES.get(stageIndex);
        for (int slot = 0; slot < stage.spawns().size(); slot++) {
            if (run.hasSpawned(stageIndex, slot)) continue;
            Spawn spawn = stage.spawns().get(slot);
            OsrsNpcEntity npc = RaidDimension.ensureCacheCoxStageNpc(
                level, spawn.type(), spawn.osrsX(), spawn.osrsY(),
                spawn.plane(), stageIndex, slot, spawn.anchored()
            );
            if (npc != null) {
                run.rememberSpawn(stageIndex, slot);
                configureSpecialNpc(npc, stageIndex, true);
            }
        }
    }

    /**
     * Sends the room's objective line in green and its item advice in yellow.
     */
    private static void sendRoomGuidance(ServerPlayer player, int stageIndex) {
        if (stageIndex < 0 || stageIndex >= STAGES.size()) {
            return;
        }
        CoxRoomGuidance.Briefing briefing = CoxRoomGuidance.forStage(stageIndex);
        player.sendSystemMessage(Component.literal(
            "Floor " + floorForStage(stageIndex) + " - " + STAGES.get(stageIndex).name()
                + ": " + briefing.objective()
        ).withStyle(ChatFormatting.GREEN));
        player.sendSystemMessage(Component.literal(briefing.items())
            .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Floors by stage index: 0-5 is floor 1, 6-11 floor 2, 12-17 floor 3, and 18 (Olm) floor 4.
     * Example: stage 9 is floor 2.
     */
    private static int floorForStage(int stage) {
        if (stage <= 5) return 1;
        if (stage <= 11) return 2;
        if (stage <= 17) return 3;
        return 4;
    }

    /**
     * Marks only members whose current stage matches and who have not yet cleared it. The
     * announcement is sent once and only on a real change, so repeat calls stay quiet.
     */
    private static void markCleared(ServerLevel level, int stage) {
        boolean changed = false;
        for (ServerPlayer member : raidPlayers(level)) {
            var state = member.getPersistentData();
            if (state.getInt(CURRENT_STAGE_TAG) == stage && state.getInt(CLEARED_STAGE_TAG) != stage) {
                state.putInt(CLEARED_STAGE_TAG, stage);
                changed = true;
            }
        }
        if (changed) {
            announce(level, STAGES.get(stage).name() + " complete. The far passage is now active.",
                ChatFormatting.GREEN);
        }
    }

    /**
     * Scans every entity in the level each call, keeping OsrsNpc entities that are not removed,
     * belong to the current run and carry the stage tag.
     */
    static List<OsrsNpcEntity> stageNpcs(ServerLevel level, int stage) {
        List<OsrsNpcEntity> roster = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc
                && !npc.isRemoved() && RaidDimension.isCurrentCoxRun(npc)
                && npc.getPersistentData().getInt("anotherscapeRaidStage") == stage) {
                roster.add(npc);
            }
        }
        return roster;
    }

    /**
     * Living players assigned to the Chambers, in the level's list order. The first of them is the
     * leader in tick, and dead players are left out of party writes and announcements.
     */
    private static List<ServerPlayer> raidPlayers(ServerLevel level) {
        return level.players().stream()
            .filter(LivingEntity::isAlive)
            .filter(player -> RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC))
            .toList();
    }

    /**
     * A combatant is a living, assigned player whose stage is Olm.
     */
    public static boolean isOlmCombatant(ServerPlayer player) {
        return player.isAlive()
            && RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)
            && player.getPersistentData().getInt(CURRENT_STAGE_TAG) == OLM_STAGE;
    }

    /**
     * True when any player in the level is an Olm combatant.
     */
    public static boolean hasActiveOlmEncounter(ServerLevel level) {
        return level.players().stream().anyMatch(CoxRaidFlow::isOlmCombatant);
    }

    /** Writes the value into every living party member's raid state. */
    private static void setPartyInt(ServerLevel level, String key, int value) {
        for (ServerPlayer member : raidPlayers(level)) {
            member.getPersistentData().putInt(key, value);
        }
    }

    private static void setPartyBoolean(ServerLevel level, String key, boolean value) {
        for (ServerPlayer member : raidPlayers(level)) {
            member.getPersistentData().putBoolean(key, value);
        }
    }

    /**
     * Matches a block to a source tile of the given stage's room, within radiusTiles tiles.
     */
    private static boolean near(BlockPos position, int stage, Target target, int radiusTiles) {
        return CoxRaidLayout.nearSourceTarget(position, stage, target.osrsX(), target.osrsY(), radiusTiles);
    }

    /**
     * Places the joiner exactly on the teammate with the same facing and motion, after a dismount
     * and with fall distance cleared.
     */
    private static void joinTeammate(ServerPlayer player, ServerPlayer teammate) {
        player.stopRiding();
        player.teleportTo(player.serverLevel(), teammate.getX(), teammate.getY(), teammate.getZ(),
            teammate.getYRot(), teammate.getXRot());
        player.setDeltaMovement(teammate.getDeltaMovement());
        player.fallDistance = 0.0F;
    }

    /**
     * Out-of-range stages, such as the 0 default of a missing tag before the range check, fall
     * back to a generic entrance name.
     */
    private static String currentRoomName(int stage) {
        return stage >= 0 && stage < STAGES.size() ? STAGES.get(stage).name() : "the Chambers entrance";
    }

    /**
     * Sends a bold message to every living raid member; dead members miss it.
     */
    private static void announce(ServerLevel level, String message, ChatFormatting color) {
        for (ServerPlayer player : raidPlayers(level)) {
            player.sendSystemMessage(Component.literal(message)
                .withStyle(color, ChatFormatting.BOLD));
        }
    }

    /**
     * A stage whose name is exactly "Jewelled Crabs" becomes the crab kind, and every other one is
     * combat.
     */
    private static Stage stage(String name, Spawn... spawns) {
        StageKind kind = "Jewelled Crabs".equals(name) ? StageKind.CRABS : StageKind.COMBAT;
        return new Stage(name, List.of(spawns), kind);
    }

    private static Stage puzzle(String name, Spawn... spawns) {
        return new Stage(name, List.of(spawns), StageKind.THIEVING);
    }

    private static Stage resource(String name, Spawn... spawns) {
        return new Stage(name, List.of(spawns), StageKind.RESOURCE);
    }

    private static Stage special(String name, StageKind kind, Spawn... spawns) {
        return new Stage(name, List.of(spawns), kind);
    }

    private static Spawn spawn(
        Supplier<EntityType<OsrsNpcEntity>> type, int osrsX, int osrsY,
        int plane, boolean anchored
    ) {
        return new Spawn(type, osrsX, osrsY, plane, anchored);
    }

    /**
     * Sets how a stage is completed: COMBAT by defeating its slots, RESOURCE at once, and the
     * others by their own room logic.
     */
    private enum StageKind {
        COMBAT,
        CRABS,
        THIEVING,
        ICE_DEMON,
        VESPULA,
        MUTTADILES,
        RESOURCE,
        OLM
    }

    private record Stage(String name, List<Spawn> spawns, StageKind kind) {
    }

    /**
     * A configured NPC: its entity type, source-map tile and plane, and the anchored flag passed
     * to ensureCacheCoxStageNpc.
     */
    private record Spawn(
        Supplier<EntityType<OsrsNpcEntity>> type, int osrsX, int osrsY,
        int plane, boolean anchored
    ) {
    }

    /**
     * Maps each crab colour to its entity type supplier; the switch covers all four colours.
     */
    private static Supplier<EntityType<OsrsNpcEntity>> crabType(CoxJewelledCrabPlan.Color color) {
        return switch (color) {
            case RED -> OsrsGeneratedContent.JEWELLED_CRAB_RED::get;
            case GREEN -> OsrsGeneratedContent.JEWELLED_CRAB_GREEN::get;
            case BLUE -> OsrsGeneratedContent.JEWELLED_CRAB_BLUE::get;
            case WHITE -> OsrsGeneratedContent.JEWELLED_CRAB_WHITE::get;
        };
    }

    private record CrabDefinition(
        CoxJewelledCrabPlan.Color color,
        Supplier<EntityType<OsrsNpcEntity>> type,
        int spawnX, int spawnY, Target crystal
    ) {}

    /**
     * A source-map tile with x and y only; the plane is given by whoever uses it.
     */
    private record Target(int osrsX, int osrsY) {
    }

    /**
     * Counts found by auditLayout plus the list of failures; the audit passes only when that list
     * is empty.
     */
    public record LayoutAudit(
        int rooms,
        int passages,
        int triggerCells,
        int npcSpawns,
        int singlePlaneCloneChunks,
        List<String> failures
    ) {
        public boolean passed() {
            return failures.isEmpty();
        }
    }
}
