/*
 * Game tests for the Chambers of Xeric raid lifecycle, run in group raid dimensions with fake
 * players. The first test starts a solo run and fakes an ice-demon fight by writing the player's
 * stage keys. It then checks four things: recovery from bad positions keeps that state and the NPC
 * roster; late joins, departures and rejoins keep the roster; saved NPCs from an old run are
 * rejected; and scavenger rooms and the floor hole advance the route. The second test checks that
 * a dead member's respawn clone takes the survivor's latest progress. Both tests read the roster
 * through the mobs and ids helpers and undo raid selections and NPCs in a finally block.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox")
@PrefixGameTestTemplate(false)
public final class CoxRaidLifecycleGameTests {
    /**
     * The tests select this raid, and the mobs helper matches NPCs by its raidId.
     */
    private static final RaidDestination COX = RaidDestination.CHAMBERS_OF_XERIC;
    /**
     * Group raid slot for the first test; the second test uses slot 2, so the two tests never
     * share a level.
     */
    private static final int INSTANCE = 1;
    /**
     * Persistent-data keys that the tests write directly to fake raid progress. The assertions
     * then read the same keys back to see what the raid code kept, copied or reset.
     */
    private static final String STAGE = "anotherscapeCoxCurrentStage";
    private static final String NEXT = "anotherscapeCoxNextPassage";
    private static final String CLEARED = "anotherscapeCoxClearedStage";
    private static final String FUEL = "anotherscapeCoxIceFuel0";
    private static final String THAW = "anotherscapeCoxIceThaw";

    /**
     * Scripted walkthrough of one group slot. It covers recovery, roaming reuse, late join,
     * departures, stale-NPC rejection, repeated solo restarts, optional scavenger rooms and
     * floor-hole arrival, all against one running roster.
     */
    @GameTest(template = "pvm_empty", batch = "cox_lifecycle_recovery", timeoutTicks = 1200)
    public static void recoveryPreservesRunAndDepartureRetiresOldRoster(GameTestHelper h) {
        // The lookup can return null if the slot's dimension is not loaded, so the next assertion
        // fails the test early instead of throwing later.
        ServerLevel level = h.getLevel().getServer()
                .getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "Chambers instance is loaded");
        // The teammate is built now but added to the level only later, so the first teleport
        // starts a run with a single raider.
        TestPlayer player = new TestPlayer(level, "CoxLifecycle");
        TestPlayer teammate = new TestPlayer(level, "CoxTeammate");
        player.setGameMode(GameType.SURVIVAL);
        teammate.setGameMode(GameType.SURVIVAL);
        level.addNewPlayer(player);
        try {
        h.assertTrue(RaidDimension.teleportToRaid(player, COX, INSTANCE),
                "Fresh Chambers run starts");
        // The size of this first roster is the baseline for every later restart, and its ids seed
        // the set of earlier-run NPCs that a new run must not contain.
        Set<UUID> firstRoster = ids(level);
        // Simulate the current ice fight before the player leaves the dimension.
        player.getPersistentData().putInt(STAGE, 3);
        player.getPersistentData().putInt(NEXT, 3);
        player.getPersistentData().putInt(CLEARED, 2);
        player.getPersistentData().putInt(FUEL, 7);
        player.getPersistentData().putInt(THAW, 25);
        // Remove the NPCs of the rooms before the ice demon.
        mobs(level).stream().filter(npc -> npc.getPersistentData()
                        .getInt("anotherscapeRaidStage") < 3)
                .forEach(Entity::discard);
        // orElseThrow fails the test if the fresh run spawned no ice demon.
        OsrsNpcEntity demon = mobs(level).stream()
                .filter(npc -> npc.getType() == OsrsGeneratedContent.ICE_DEMON_CM.get())
                .findFirst().orElseThrow();
        // Half health makes a full-health respawn easy to tell apart from a preserved demon.
        demon.setHealth(demon.getMaxHealth() / 2.0F);
        float health = demon.getHealth();
        // The fraction is kept because rejoining can rescale max health for party size. Later
        // checks compare health over max health, not raw health.
        float healthFraction = health / demon.getMaxHealth();
        // The roster is taken after the discards, so it holds only NPCs from stage 3 onward.
        Set<UUID> roster = ids(level);

        // NBT snapshot of the live demon, kept so that copies with its UUID and run tags can later
        // be replayed as if loaded from an old chunk.
        CompoundTag savedNpc = demon.saveWithoutId(new CompoundTag());
        Vec3 demonPosition = demon.position();
        // Moving the demon 50 blocks along X makes it a roaming NPC. The ensure call for stage 3
        // must then return this same entity and add nothing new to the roster.
        demon.setPos(demon.getX() + 50.0D, demon.getY(), demon.getZ());
        OsrsNpcEntity retained = RaidDimension.ensureCacheCoxStageNpc(level,
                OsrsGeneratedContent.ICE_DEMON_CM::get,
                3312, 5360, 0, 3, 0, false);
        h.assertTrue(retained == demon && ids(level).equals(roster),
                "An NPC away from its spawn is reused instead of duplicated");
        h.assertValueEqual(demon.getHealth(), health,
                "Reusing a roaming NPC preserves its health");
        // Put the demon back so the recovery checks that follow start from its spawn.
        demon.setPos(demonPosition.x, demonPosition.y, demonPosition.z);

        // Recover from a room an authored passage has not unlocked.
        BlockPos future = roomPosition(level, 4);
        player.absMoveTo(future.getX() + 0.5D, future.getY(), future.getZ() + 0.5D);
        // This test sets tickCount to 4 before each direct call to CoxRaidFlow.tick.
        player.tickCount = 4;
        CoxRaidFlow.tick(player);
        assertRecovered(h, player, demon, health, roster);

        // Recover from the void below the instance.
        player.absMoveTo(player.getX(), -100.0D, player.getZ());
        player.setDeltaMovement(0.4D, -2.0D, 0.4D);
        player.fallDistance = 60.0F;
        RaidDimension.constrain(player);
        assertRecovered(h, player, demon, health, roster);
        h.assertTrue(player.getDeltaMovement().equals(Vec3.ZERO),
                "Void recovery clears falling velocity");
        h.assertValueEqual(player.fallDistance, 0.0F,
                "Void recovery clears fall damage");

        // Recover from an unreachable location above the instance.
        player.absMoveTo(0.5D, 100.0D, 0.5D);
        RaidDimension.constrain(player);
        assertRecovered(h, player, demon, health, roster);

        // A stuck player can also recover by selecting the same active raid.
        h.assertTrue(RaidDimension.teleportToRaid(player, COX, INSTANCE),
                "Selecting the active raid recovers it");
        assertRecovered(h, player, demon, health, roster);

        // A teammate who missed the map must join the active room, never create a
        // second generation.
        level.addNewPlayer(teammate);
        // Zero health puts the main raider in the awaiting-respawn state while the teammate joins.
        player.setHealth(0.0F);
        // Joining is allowed while the current raider awaits respawn.
        h.assertTrue(RaidDimension.teleportToRaid(teammate, COX, INSTANCE),
                "Late teammate joins while the current raider awaits respawn");
        h.assertValueEqual(teammate.getPersistentData().getInt(STAGE), 3,
                "Late teammate inherits active room");
        h.assertTrue(ids(level).equals(roster), "Late join does not respawn cleared mobs");
        // Restore health so the departures below act on a live raider.
        player.setHealth(player.getMaxHealth());

        // A command teleport out of the instance clears the departing player's assignment.
        RaidEvents.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                player, level.dimension(), h.getLevel().dimension()));
        h.assertFalse(RaidDimension.hasRaidAssignment(player),
                "Command teleport clears departing player's assignment");
        h.assertValueEqual(teammate.getPersistentData().getInt(STAGE), 3,
                "One departure keeps teammate progression");
        h.assertTrue(ids(level).equals(roster),
                "One departure keeps the existing roster");

        // Repeated rejoins and departures must keep the remaining party's NPCs and
        // not restore the unfinished ice demon to full health.
        for (int stress = 0; stress < 3; stress++) {
            h.assertTrue(RaidDimension.teleportToRaid(player, COX, INSTANCE),
                    "A departed player can rejoin the active party");
            h.assertTrue(ids(level).equals(roster),
                    "Repeated party rejoins keep exactly the same NPCs");
            h.assertValueEqual(demon.getHealth() / demon.getMaxHealth(), healthFraction,
                    "Party health scaling on rejoin preserves damage already dealt");
            h.assertValueEqual(player.getPersistentData().getInt(STAGE), 3,
                    "Rejoining resumes the party's active room");
            h.assertTrue(RaidDimension.leaveRaid(player), "Rejoined player can leave again");
            h.assertTrue(ids(level).equals(roster),
                    "Repeated departures preserve the remaining party's NPCs");
        }

        // The demon is moved outside the map before the teammate, now the last member, departs, so
        // the cleanup must also reach NPCs that left the layout.
        demon.setPos(1.0D, 100.0D, 1.0D);
        RaidEvents.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                teammate, level.dimension(), h.getLevel().dimension()));
        h.assertTrue(mobs(level).isEmpty(), "Last departure clears the entire loaded roster");
        h.assertTrue(demon.isRemoved(), "NPC outside the map is also retired");

        // Chunks containing the previous run are not necessarily still loaded when a
        // fresh run starts in the same group slot.  Saved-entity replay must adopt only
        // the newly selected generation, not the cleared or abandoned predecessor.
        OsrsNpcEntity stale = OsrsGeneratedContent.ICE_DEMON_CM.get()
                .create(level);
        stale.load(savedNpc);
        EntityJoinLevelEvent oldChunk = new EntityJoinLevelEvent(stale, level, true);
        RaidEvents.onEntityJoinLevel(oldChunk);
        h.assertTrue(oldChunk.isCanceled() && stale.isRemoved(),
                "Saved previous-run NPC is discarded when its chunk loads later");

        h.assertTrue(RaidDimension.teleportToRaid(player, COX, INSTANCE),
                "A fresh run can start after command departure");
        // Stage 0 is the first room, and the new roster must be the same size as the first one
        // with no UUIDs in common.
        h.assertValueEqual(player.getPersistentData().getInt(STAGE), 0,
                "A fresh run starts at Tekton");
        Set<UUID> newRoster = ids(level);
        h.assertFalse(newRoster.isEmpty(), "A new roster was spawned");
        h.assertValueEqual(newRoster.size(), firstRoster.size(),
                "Restarting creates the original number of NPCs, without extras");
        h.assertTrue(newRoster.stream().noneMatch(roster::contains),
                "New run contains no previous-run mobs");
        h.assertTrue(mobs(level).stream().allMatch(RaidDimension::isCurrentCoxRun),
                "Every new encounter NPC carries the current run token");

        // The same stale snapshot is replayed after a new run exists, so the handler must not
        // adopt it into the new run.
        OsrsNpcEntity lateStale = OsrsGeneratedContent.ICE_DEMON_CM.get().create(level);
        lateStale.load(savedNpc);
        EntityJoinLevelEvent afterRestart = new EntityJoinLevelEvent(lateStale, level, true);
        RaidEvents.onEntityJoinLevel(afterRestart);
        h.assertTrue(afterRestart.isCanceled(),
                "Starting a new run cannot adopt an unloaded old demon");
        // Every UUID seen so far. Each solo restart must spawn only ids outside this set, and the
        // set grows after each round.
        Set<UUID> previousRuns = new HashSet<>(firstRoster);
        previousRuns.addAll(newRoster);
        // Solo departure destroys the live run; every rejoin must start a clean one.
        for (int restart = 0; restart < 3; restart++) {
            h.assertTrue(RaidDimension.leaveRaid(player), "Solo raider leaves");
            h.assertTrue(mobs(level).isEmpty(), "Every solo departure removes all previous-run NPCs");
            h.assertTrue(RaidDimension.teleportToRaid(player, COX, INSTANCE),
                    "Solo raider starts another clean run");
            Set<UUID> restartedRoster = ids(level);
            h.assertValueEqual(restartedRoster.size(), firstRoster.size(),
                    "NPC count stays constant across repeated solo rejoins");
            h.assertTrue(restartedRoster.stream().noneMatch(previousRuns::contains),
                    "Repeated rejoins never retain an earlier run's NPCs");
            previousRuns.addAll(restartedRoster);
        }

        // Each supply room contains two optional scavengers; a player must be able to
        // proceed without killing either of them.
        for (int scavengerStage : List.of(2, 8, 14)) {
            List<OsrsNpcEntity> scavengers = mobs(level).stream()
                    .filter(npc -> npc.getPersistentData().getInt("anotherscapeRaidStage")
                            == scavengerStage).toList();
            h.assertValueEqual(scavengers.size(), 2,
                    "Each supply room retains both scavengers");
            // Setting stage, next and cleared all to the previous stage means the step into the
            // supply room is the only thing that can move progress forward.
            player.getPersistentData().putInt(STAGE, scavengerStage - 1);
            player.getPersistentData().putInt(NEXT, scavengerStage - 1);
            player.getPersistentData().putInt(CLEARED, scavengerStage - 1);
            // The cooldown key is removed before each scripted move, so this check and the next
            // one run from the same starting state.
            player.getPersistentData().remove("anotherscapeCoxPassageCooldown");
            // Walking into a clear supply room immediately releases its forward exit;
            // combat remains optional instead of becoming a prerequisite for the route.
            BlockPos supplyRoom = roomPosition(level, scavengerStage);
            // Worked case for stage 8: before the tick, all three keys are 7. After it, STAGE and
            // CLEARED must both be 8, even though no scavenger has been touched.
            player.absMoveTo(supplyRoom.getX() + 0.5D, supplyRoom.getY(), supplyRoom.getZ() + 0.5D);
            player.tickCount = 4;
            CoxRaidFlow.tick(player);
            h.assertValueEqual(player.getPersistentData().getInt(STAGE), scavengerStage,
                    "Entering a scavenger room advances the route");
            h.assertValueEqual(player.getPersistentData().getInt(CLEARED), scavengerStage,
                    "Scavenger rooms unlock on entry without any kills");
            // Reset the cleared stage so the next room's own objective stays pending.
            player.getPersistentData().putInt(CLEARED, -1);
            player.getPersistentData().remove("anotherscapeCoxPassageCooldown");
            BlockPos nextRoom = roomPosition(level, scavengerStage + 1);
            player.absMoveTo(nextRoom.getX() + 0.5D, nextRoom.getY(), nextRoom.getZ() + 0.5D);
            CoxRaidFlow.tick(player);
            h.assertValueEqual(player.getPersistentData().getInt(STAGE), scavengerStage + 1,
                    "Saved scavenger rooms allow walking onward without kills");
            h.assertValueEqual(player.getPersistentData().getInt(NEXT), scavengerStage + 1,
                    "Skipping scavengers keeps the next passage in sync");
            h.assertTrue(scavengers.stream().allMatch(npc -> npc.isAlive() && !npc.isRemoved()),
                    "Optional scavengers remain available for supplies");
            h.assertValueEqual(player.getPersistentData().getInt(CLEARED), -1,
                    "The next boss room still requires its own objective");
        }
        // Arriving at the third floor through the floor hole of a cleared room
        // advances the route.
        player.getPersistentData().putInt(STAGE, 11);
        player.getPersistentData().putInt(NEXT, 11);
        player.getPersistentData().putInt(CLEARED, 11);
        player.getPersistentData().remove("anotherscapeCoxPassageCooldown");
        // Index 2 is the third floor's route, and getFirst takes its first room. The player is
        // placed at that room's reference point, as the floor hole would do.
        CoxRaidLayout.Room floorThreeLobby = CoxRaidLayout.floorRoutes().get(2).getFirst();
        BlockPos floorThreeArrival = OsrsMapTraversal.prepareCoxSectionCoordinate(
                level, floorThreeLobby, floorThreeLobby.referenceX(),
                floorThreeLobby.referenceY(), floorThreeLobby.sourcePlane());
        player.absMoveTo(floorThreeArrival.getX() + 0.5D, floorThreeArrival.getY(),
                floorThreeArrival.getZ() + 0.5D);
        player.tickCount = 4;
        CoxRaidFlow.tick(player);
        h.assertValueEqual(player.getPersistentData().getInt(STAGE), 12,
                "A cleared room advances after the physical floor hole fires");
        h.assertValueEqual(player.getPersistentData().getInt(NEXT), 12,
                "Physical floor arrival keeps the next passage in sync");
        // Being inside room 12's target shows the arrival moved the player on, not just the stage
        // number.
        h.assertTrue(CoxRaidLayout.room(12).containsTarget(player.blockPosition()),
                "The cleared floor arrival continues into Guardians");
        } finally {
            // Do not let one assertion leave live NPCs and prevent the next test from
            // observing a deterministic Chambers instance.
            RaidDimension.clearSelection(player);
            RaidDimension.clearSelection(teammate);
            // The raid selections are cleared before the NPCs are removed, and the fake players
            // are discarded last. Each step runs even if an assertion above failed.
            RaidDimension.removeCoxStageNpcs(level);
            player.discard();
            teammate.discard();
        }
        h.succeed();
    }

    /**
     * Uses slot 2 so that a dead member's state, the survivor's progress and the clone hand-off
     * can be checked without touching the first test's slot.
     */
    @GameTest(template = "pvm_empty", batch = "cox_lifecycle_death", timeoutTicks = 1200)
    public static void deadTeammateKeepsLatestRoomWhenSurvivorLeaves(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer()
                .getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(2));
        h.assertTrue(level != null, "Chambers instance is loaded");
        TestPlayer survivor = new TestPlayer(level, "CoxSurvivor");
        TestPlayer dead = new TestPlayer(level, "CoxWaiting");
        // The clone is the entity that stands for the dead player after respawn. The Clone event
        // below copies state from the dead player into it.
        TestPlayer clone = new TestPlayer(level, "CoxRespawned");
        TestPlayer lateJoiner = new TestPlayer(level, "CoxLateJoiner");
        survivor.setGameMode(GameType.SURVIVAL);
        dead.setGameMode(GameType.SURVIVAL);
        clone.setGameMode(GameType.SURVIVAL);
        lateJoiner.setGameMode(GameType.SURVIVAL);
        // Only the survivor is in the level at first, so the first teleport creates the run and
        // the dead player then joins it.
        level.addNewPlayer(survivor);
        try {
        h.assertTrue(RaidDimension.teleportToRaid(survivor, COX, 2),
                "Fresh Chambers run starts");
        level.addNewPlayer(dead);
        h.assertTrue(RaidDimension.teleportToRaid(dead, COX, 2),
                "Waiting player joins the same run");
        // The waiting player is left at the ice room stage with a false supply flag and 7 diamonds
        // in slot 0. These values let the checks tell its own state apart from what it inherits.
        BlockPos iceRoom = roomPosition(level, 3);
        dead.absMoveTo(iceRoom.getX() + 0.5D, iceRoom.getY(), iceRoom.getZ() + 0.5D);
        dead.getPersistentData().putInt(STAGE, 3);
        dead.getPersistentData().putInt(NEXT, 3);
        dead.getPersistentData().putInt(CLEARED, 2);
        dead.getPersistentData().putBoolean("anotherscapeCoxIceSupplies", false);
        dead.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 7));
        // The death handler runs before health is set to zero, the same order as a real death
        // event followed by the dead state.
        RaidDeathEvents.onPlayerDeath(new LivingDeathEvent(
                dead, dead.damageSources().generic()));
        dead.setHealth(0.0F);

        // The survivor has progressed past the waiting player: a later room, a
        // thawed demon and supplies.
        survivor.getPersistentData().putInt(STAGE, 4);
        survivor.getPersistentData().putInt(NEXT, 4);
        survivor.getPersistentData().putInt(CLEARED, 3);
        survivor.getPersistentData().putInt(FUEL, 2);
        survivor.getPersistentData().putInt(THAW, 100);
        survivor.getPersistentData().putBoolean("anotherscapeCoxIceSupplies", true);
            // NPCs up to stage 3 are removed to match the survivor's cleared rooms. The roster
            // taken next is the one that must survive every step that follows.
            mobs(level).stream().filter(npc -> npc.getPersistentData()
                            .getInt("anotherscapeRaidStage") <= 3)
                    .forEach(Entity::discard);
        Set<UUID> roster = ids(level);
        // The survivor is the last live member to leave, but the dead player is still waiting to
        // respawn, so the roster must stay.
        RaidEvents.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                survivor, level.dimension(), h.getLevel().dimension()));
        h.assertTrue(ids(level).equals(roster),
                "A player awaiting respawn keeps the active roster");

        // The true flag marks a death clone. Stage, next, cleared, fuel and thaw must come from
        // the survivor's latest values (4, 4, 3, 2, 100), not the dead player's 3, 3, 2.
        RaidDeathEvents.onPlayerClone(new PlayerEvent.Clone(clone, dead, true));
        h.assertValueEqual(clone.getPersistentData().getInt(STAGE), 4,
                "Death clone inherits the survivor's latest active room");
        h.assertValueEqual(clone.getPersistentData().getInt(NEXT), 4,
                "Death clone inherits the next passage instead of a dead encounter");
        h.assertValueEqual(clone.getPersistentData().getInt(CLEARED), 3,
                "Death clone keeps newly cleared rooms");
        h.assertValueEqual(clone.getPersistentData().getInt(FUEL), 2,
                "Death clone keeps shared brazier fuel");
        h.assertValueEqual(clone.getPersistentData().getInt(THAW), 100,
                "Death clone keeps the demon thawed");
        h.assertFalse(clone.getPersistentData().getBoolean("anotherscapeCoxIceSupplies"),
                "The survivor's personal supply flag is not copied");
        // Slot 0 must still hold the 7 diamonds written before death, so the clone keeps the
        // waiting player's own inventory.
        h.assertTrue(clone.getInventory().getItem(0).is(Items.DIAMOND)
                        && clone.getInventory().getItem(0).getCount() == 7,
                "The waiting player's original inventory is restored");
        h.assertTrue(ids(level).equals(roster),
                "Death recovery keeps surviving NPCs and does not respawn cleared rooms");

        level.addNewPlayer(lateJoiner);
        // The late joiner must take stage 4 and next 4 from the run's updated state, and must not
        // trigger a rebuild.
        h.assertTrue(RaidDimension.teleportToRaid(lateJoiner, COX, 2),
                "A late member can join the waiting player's active run");
        h.assertValueEqual(lateJoiner.getPersistentData().getInt(STAGE), 4,
                "Late join reads the updated original player's active room");
        h.assertValueEqual(lateJoiner.getPersistentData().getInt(NEXT), 4,
                "Late join keeps the latest passage");
        h.assertTrue(ids(level).equals(roster),
                "Late join while awaiting respawn does not rebuild the roster");
        } finally {
            RaidDimension.clearSelection(survivor);
            RaidDimension.clearSelection(dead);
            RaidDimension.clearSelection(clone);
            RaidDimension.clearSelection(lateJoiner);
            RaidDimension.removeCoxStageNpcs(level);
            survivor.discard();
            dead.discard();
            clone.discard();
            lateJoiner.discard();
        }
        h.succeed();
    }

    /**
     * Checks the fixed ice-fight state written at the start of the first test, plus the demon's
     * raw health. The roster is read from the player's current level, so a teleport to another
     * level would fail the check.
     */
    private static void assertRecovered(GameTestHelper h, TestPlayer player,
            OsrsNpcEntity demon, float health, Set<UUID> roster) {
        h.assertTrue(CoxRaidLayout.room(3).containsTarget(player.blockPosition()),
                "Player returns to the unfinished Ice demon room");
        h.assertValueEqual(player.getPersistentData().getInt(STAGE), 3,
                "Recovery preserves the active stage");
        h.assertValueEqual(player.getPersistentData().getInt(NEXT), 3,
                "Recovery preserves the next required passage");
        h.assertValueEqual(player.getPersistentData().getInt(CLEARED), 2,
                "Recovery preserves cleared rooms");
        h.assertValueEqual(player.getPersistentData().getInt(FUEL), 7,
                "Recovery preserves brazier fuel");
        h.assertValueEqual(player.getPersistentData().getInt(THAW), 25,
                "Recovery preserves thaw progress");
        h.assertValueEqual(demon.getHealth(), health,
                "Recovery preserves monster health");
        h.assertTrue(ids(player.serverLevel()).equals(roster),
                "Recovery does not replace mobs or respawn cleared rooms");
    }

    /**
     * Turns a stage number into a world block. It looks up the layout room and passes that room's
     * reference X, Y and source plane through the Chambers coordinate mapping.
     */
    private static BlockPos roomPosition(ServerLevel level, int stage) {
        CoxRaidLayout.Room room = CoxRaidLayout.room(stage);
        return OsrsMapTraversal.prepareCoxSectionCoordinate(level, room,
                room.referenceX(), room.referenceY(), room.sourcePlane());
    }

    /**
     * Collects the raid's NPCs by scanning every entity in the level. It keeps only live ones
     * whose raid id tag matches this raid, so NPCs discarded earlier in a test drop out at once.
     */
    private static List<OsrsNpcEntity> mobs(ServerLevel level) {
        List<OsrsNpcEntity> result = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc && !npc.isRemoved()
                    && COX.raidId().equals(npc.getPersistentData()
                            .getString("anotherscapeRaidId"))) {
                result.add(npc);
            }
        }
        return result;
    }

    /**
     * The tests compare rosters as UUID sets, which ignores order and entity identity. Only
     * spawning, replacing or removing an NPC changes the result.
     */
    private static Set<UUID> ids(ServerLevel level) {
        return mobs(level).stream().map(Entity::getUUID).collect(Collectors.toSet());
    }

    /**
     * A fake player with a random UUID, so every instance is a distinct raider. It is given a
     * stubbed network handler, so server code that sends packets or teleports the player works
     * without a client.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            // The handshake listener setter is overridden with an empty body, so creating the
            // connection needs no real handshake.
            Connection network = new Connection(PacketFlow.SERVERBOUND) {
                public void setListenerForServerboundHandshake(
                        PacketListener listener) {
                }
            };
            // Adding the connection to an embedded channel gives it an in-memory channel to run
            // on.
            new EmbeddedChannel(network);
            // Every send is ignored, so packets the raid code sends to this player go nowhere.
            this.connection = new ServerGamePacketListenerImpl(level.getServer(),
                    network, this, CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override public void send(Packet<?> packet) {
                }
                public void send(Packet<?> packet,
                        PacketSendListener listener) {
                }
                // Teleports move the entity straight away with absMoveTo. This way the new
                // position can be checked at once, with no client acknowledgement.
                public void teleport(double x, double y, double z, float yaw, float pitch) {
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }
                public void teleport(double x, double y, double z, float yaw, float pitch,
                        Set<RelativeMovement> relative) {
                    // A relative teleport throws, so any raid code that uses relative movement
                    // fails the test loudly instead of landing the player somewhere unexpected.
                    if (!relative.isEmpty()) {
                        throw new IllegalArgumentException("Expected absolute teleport");
                    }
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }
            };
        }
    }
}
