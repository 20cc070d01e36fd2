/*
 * Game tests for the jewelled crab room. The first test puts a fake player in a Chambers instance
 * and checks that each crab solves only its own crystal. Progress is kept as a bitmask in the
 * player's persistent data. Crabs from another run, or from a stage that has not started, are
 * rejected, and the room clears only after four distinct matches. The second test checks the
 * contact geometry, including a 0.2-block edge tolerance. The footprint and crab helpers build the
 * fixtures from the plan's crystal tiles, and TestPlayer provides a connection that drops all
 * outgoing packets.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox_crabs")
@PrefixGameTestTemplate(false)
public final class CoxJewelledCrabGameTests {
  /**
   * Bitmask of matched crabs, where bit crabIndex is set on a correct match; for example, crabs 0
   * and 2 give 1 | 4 = 5.
   */
  private static final String PROGRESS = "anotherscapeCoxCrabProgress";
  private static final String STAGE = "anotherscapeCoxCurrentStage";
  private static final String CLEARED = "anotherscapeCoxClearedStage";

  @GameTest(template = "pvm_empty", batch = "cox_crab_pairings", timeoutTicks = 100)
  public static void eachCrabRequiresItsOwnCrystalBeforeTheRoomClears(GameTestHelper h) {
    ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(1));
    h.assertTrue(level != null, "Independent Chambers instance exists");
    TestPlayer player = new TestPlayer(level);
    List<OsrsNpcEntity> fixture = new ArrayList<>();
    level.addNewPlayer(player);
    try {
      RaidDimension.assignSelection(player, RaidDestination.CHAMBERS_OF_XERIC, 1);
      h.assertTrue(
          RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC),
          "Player participates in Chambers");
      CompoundTag state = player.getPersistentData();
      // Stage 1 matches the raid stage the crab helper tags on every crab, so ordinary crabs count
      // as belonging to the active room.
      state.putInt(STAGE, 1);
      state.putInt(CLEARED, 0);
      // All 16 crab/crystal pairings, of which only the four diagonal ones may solve. Progress is
      // reset before each pairing so that the expected bit (for example, crab 2 at crystal 2 gives
      // 4) is checked in isolation.
      for (int crabIndex = 0; crabIndex < 4; crabIndex++) {
        for (int crystalIndex = 0; crystalIndex < 4; crystalIndex++) {
          state.putInt(PROGRESS, 0);
          OsrsNpcEntity crab = crab(h, level, crabIndex, crystalIndex, fixture);
          boolean matched = crabIndex == crystalIndex;
          String pairing = "Crab " + crabIndex + " at crystal " + crystalIndex;
          h.assertValueEqual(
              CoxRaidFlow.trySolveTouchedCrabCrystal(crab), matched, pairing + " only solves its own crystal");
          h.assertValueEqual(crab.isRemoved(), matched, pairing + " survives contact with another crab's crystal");
          h.assertValueEqual(
              state.getInt(PROGRESS), matched ? 1 << crabIndex : 0, pairing + " only advances its own progress bit");
          h.assertValueEqual(state.getInt(CLEARED), 0, "A single matched crystal cannot clear the room");
          // Discarded so that this crab cannot take part in the next pairing.
          crab.discard();
        }
      }

      state.putInt(PROGRESS, 0);
      OsrsNpcEntity oldRunCrab = crab(h, level, 0, 0, fixture);
      // Replaces the run id that the crab helper tagged with a random one, so the crab no longer
      // belongs to the active run.
      oldRunCrab.getPersistentData().putUUID("anotherscapeCoxRun", UUID.randomUUID());
      h.assertFalse(CoxRaidFlow.trySolveTouchedCrabCrystal(oldRunCrab), "A crab from another run cannot solve the active puzzle");
      h.assertValueEqual(state.getInt(PROGRESS), 0, "Old run contacts cannot contribute to crystal progress");
      oldRunCrab.discard();

      OsrsNpcEntity futureRoomCrab = crab(h, level, 0, 0, fixture);
      // The crab stays tagged for stage 1 while the player is set back to stage 0, which makes the
      // crab look like it belongs to a room that has not started. Stage 1 is restored afterwards.
      state.putInt(STAGE, 0);
      h.assertFalse(
          CoxRaidFlow.trySolveTouchedCrabCrystal(futureRoomCrab),
          "A future room's crab cannot be consumed before its encounter starts");
      h.assertFalse(
          futureRoomCrab.isRemoved(),
          "Future-room contacts preserve the crab for the real puzzle");
      futureRoomCrab.discard();
      state.putInt(STAGE, 1);

      // Accumulates the bits in order: 1, 3, 7, then 15, at which point CLEARED is expected to
      // turn 1.
      int expectedProgress = 0;
      for (int crabIndex = 0; crabIndex < 4; crabIndex++) {
        OsrsNpcEntity crab = crab(h, level, crabIndex, crabIndex, fixture);
        h.assertTrue(
            CoxRaidFlow.trySolveTouchedCrabCrystal(crab), "Each distinct correct match is accepted");
        expectedProgress |= 1 << crabIndex;
        h.assertValueEqual(state.getInt(PROGRESS), expectedProgress, "Progress retains every previously matched crab");
        h.assertValueEqual(state.getInt(CLEARED), crabIndex == 3 ? 1 : 0,
            "The passage opens only after all four distinct matches");
        h.assertFalse(CoxRaidFlow.trySolveTouchedCrabCrystal(crab), "An already consumed crab cannot solve again");

        // A second crab of the same colour at its own crystal is still accepted and removed, but
        // its bit is already set, so progress and CLEARED stay unchanged.
        OsrsNpcEntity duplicate = crab(h, level, crabIndex, crabIndex, fixture);
        h.assertTrue(CoxRaidFlow.trySolveTouchedCrabCrystal(duplicate), "A duplicate at its own crystal can be removed");
        h.assertTrue(duplicate.isRemoved(), "The duplicate is consumed");
        h.assertValueEqual(state.getInt(PROGRESS), expectedProgress, "A duplicate cannot substitute for another crab's match");
        h.assertValueEqual(state.getInt(CLEARED), crabIndex == 3 ? 1 : 0,
            "Duplicates cannot open the passage early");
      }
    } finally {
      // Runs even when an assertion throws. Every crab the helper created is in the fixture list,
      // so none are left in the shared raid level.
      fixture.forEach(Entity::discard);
      RaidDimension.clearSelection(player);
      player.discard();
    }
    h.succeed();
  }

  @GameTest(template = "pvm_empty", timeoutTicks = 100)
  public static void assignedCrystalContactIncludesEdgesAndRejectsOtherTargets(GameTestHelper h) {
    // Starts from crystal 0's box and grows it with minmax into the union of all four footprints.
    AABB allCrystals = footprint(0);
    for (int crabIndex = 0; crabIndex < 4; crabIndex++) {
      AABB target = footprint(crabIndex);
      allCrystals = allCrystals.minmax(target);
      h.assertTrue(
          CoxRaidFlow.touchesCrabCrystal(target, crabIndex),
          "The assigned footprint is accepted");
      // A gap of exactly 0.2 is accepted while 0.21 is rejected, which pins the tolerance at 0.2
      // inclusive. The same 0.2 edge is checked east, and on z for north and south.
      h.assertTrue(
          CoxRaidFlow.touchesCrabCrystal(
              new AABB(target.minX - 1.0, target.minY, target.minZ, target.minX - 0.2, target.maxY, target.maxZ),
              crabIndex),
          "Contact tolerance includes the exact west boundary");
      h.assertFalse(
          CoxRaidFlow.touchesCrabCrystal(
              new AABB(target.minX - 1.0, target.minY, target.minZ, target.minX - 0.21, target.maxY, target.maxZ),
              crabIndex),
          "A gap beyond the contact tolerance is rejected");
      h.assertTrue(
          CoxRaidFlow.touchesCrabCrystal(
              new AABB(target.maxX + 0.2, target.minY, target.minZ, target.maxX + 1.0, target.maxY, target.maxZ),
              crabIndex),
          "Contact tolerance includes the exact east boundary");
      h.assertTrue(
          CoxRaidFlow.touchesCrabCrystal(
              new AABB(target.minX, target.minY, target.minZ - 1.0, target.maxX, target.maxY, target.minZ - 0.2),
              crabIndex),
          "Contact tolerance includes the exact north boundary");
      h.assertTrue(
          CoxRaidFlow.touchesCrabCrystal(
              new AABB(target.minX, target.minY, target.maxZ + 0.2, target.maxX, target.maxY, target.maxZ + 1.0),
              crabIndex),
          "Contact tolerance includes the exact south boundary");

      // Asserts that no other crystal's footprint reaches the assigned crystal within the
      // tolerance.
      for (int other = 0; other < 4; other++) {
        if (other != crabIndex) {
          h.assertFalse(
              CoxRaidFlow.touchesCrabCrystal(footprint(other), crabIndex),
              "Another crab's crystal cannot satisfy contact");
        }
      }
    }
    // The union box overlaps every crystal, so each crab must still be accepted. This shows the
    // check looks at the assigned crystal rather than the first crystal it overlaps.
    for (int crabIndex = 0; crabIndex < 4; crabIndex++) {
      h.assertTrue(
          CoxRaidFlow.touchesCrabCrystal(allCrystals, crabIndex),
          "Overlapping an earlier crystal never masks the assigned crystal");
    }
    // Indices outside 0..3 have no crystal and must fail even against the union box.
    h.assertFalse(
        CoxRaidFlow.touchesCrabCrystal(allCrystals, -1), "An unrecognized crab cannot solve any crystal");
    h.assertFalse(
        CoxRaidFlow.touchesCrabCrystal(allCrystals, 4), "An out-of-range crab cannot solve any crystal");
    h.succeed();
  }

  /**
   * Converts a plan crystal tile to world x and z through the room 1 layout and returns a 3 by 3
   * horizontal box spanning y 20 to 22. For example, x = 100 gives 100 to 103.
   */
  private static AABB footprint(int crystalIndex) {
    CoxRaidLayout.Room room = CoxRaidLayout.room(1);
    CoxJewelledCrabPlan.Crab target = CoxJewelledCrabPlan.crabs().get(crystalIndex);
    double x = room.targetTileX(target.crystalX(), target.crystalY());
    double z = room.targetTileZ(target.crystalX(), target.crystalY());
    return new AABB(x, 20.0, z, x + 3.0, 22.0, z + 3.0);
  }

  /**
   * Creates the crab type for crabIndex and places it on crystalIndex's footprint, so mismatched
   * pairings can be built. It throws for an index outside 0..3. The crab is added to the fixture
   * list before it is configured, so cleanup covers it even if a later step fails.
   */
  private static OsrsNpcEntity crab(
      GameTestHelper h, ServerLevel level, int crabIndex, int crystalIndex, List<OsrsNpcEntity> fixture) {
    EntityType<OsrsNpcEntity> type = switch (crabIndex) {
      case 0 -> OsrsGeneratedContent.JEWELLED_CRAB_RED.get();
      case 1 -> OsrsGeneratedContent.JEWELLED_CRAB_GREEN.get();
      case 2 -> OsrsGeneratedContent.JEWELLED_CRAB_BLUE.get();
      case 3 -> OsrsGeneratedContent.JEWELLED_CRAB_WHITE.get();
      default -> throw new IllegalArgumentException("Unknown crab index: " + crabIndex);
    };
    OsrsNpcEntity crab = type.create(level);
    h.assertTrue(crab != null, "Jewelled crab can be created");
    fixture.add(crab);
    // Without AI or gravity the crab stays where it is placed for the whole tick of the check.
    crab.setNoAi(true);
    crab.setNoGravity(true);
    AABB target = footprint(crystalIndex);
    // Centres the crab on the footprint at its floor; for example, minX 100 gives x = 101.5 at y =
    // 20.
    crab.setPos((target.minX + target.maxX) * 0.5, target.minY, (target.minZ + target.maxZ) * 0.5);
    crab.getPersistentData().putString("anotherscapeRaidId", RaidDestination.CHAMBERS_OF_XERIC.raidId());
    crab.getPersistentData().putInt("anotherscapeRaidStage", 1);
    // Tags the crab with the level's current run, which the old-run case later overwrites.
    CoxRaidRunSavedData.get(level).tag(crab.getPersistentData());
    return crab;
  }

  /**
   * A fake player with a real game packet listener whose two send methods discard packets. Its
   * Connection is attached to an EmbeddedChannel and ignores the handshake listener.
   */
  private static final class TestPlayer extends FakePlayer {
    TestPlayer(ServerLevel level) {
      super(level, new GameProfile(UUID.randomUUID(), "CoxCrabTest"));
      Connection network = new Connection(PacketFlow.SERVERBOUND) {
        @Override
        public void setListenerForServerboundHandshake(PacketListener listener) {}
      };
      new EmbeddedChannel(network);
      this.connection = new ServerGamePacketListenerImpl(
          level.getServer(), network, this, CommonListenerCookie.createInitial(getGameProfile(), false)) {
        @Override
        public void send(Packet<?> packet) {}

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {}
      };
    }
  }
}
