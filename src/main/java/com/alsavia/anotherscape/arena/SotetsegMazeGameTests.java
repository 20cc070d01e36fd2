/*
 * Game tests that walk a fake player across a fifteen-node zigzag path and run
 * SotetsegMazeEncounter.validatePosition after every tile, checking the progress checkpoint kept
 * in the player's persistent data. walk splits each move between nodes into a corner connector
 * tile and the next node. step asserts that these safe tiles update the checkpoint without damage,
 * teleport or repositioning. The wrong-tile tests then land on an off-path or skipped tile, and
 * assertRecovery confirms one penalty and a teleport back to the checkpoint. TestPlayer turns
 * hurt, teleport and sound calls into counters that the assertions read.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_sotetseg")
@PrefixGameTestTemplate(false)
public final class SotetsegMazeGameTests {
  /**
   * Persistent-data keys read by validatePosition; each TestPlayer starts with phase 1 and
   * progress 0.
   */
  private static final String PHASE = "anotherscapeSotetsegPlayerMazePhase";
  private static final String PROGRESS = "anotherscapeSotetsegPlayerMazeProgress";

  private SotetsegMazeGameTests() {}

  @GameTest(template = "pvm_empty", timeoutTicks = 100)
  public static void playersCanRetraceEveryZigzagCornerAndResume(GameTestHelper h) {
    int[] path = zigzagPath();
    // The whole walk runs twice with a fresh player, once per corner choice, so both connector
    // tiles of every turn are covered.
    for (boolean horizontalFirst : new boolean[] {false, true}) {
      TestPlayer player = new TestPlayer(h.getLevel());
      try {
        // Standing on node 0 before moving checks that the starting checkpoint is 0.
        step(h, player, path, path[0], path[1], 0);
        walk(h, player, path, 0, 14, horizontalFirst);
        int forwardSounds = player.progressSounds;
        walk(h, player, path, 14, 0, horizontalFirst);
        // The backward pass only revisits nodes already reached, so it must add no sounds to the
        // forward count.
        h.assertValueEqual(player.progressSounds, forwardSounds, "Retracing the maze does not play forward progress sounds");
        walk(h, player, path, 0, 6, horizontalFirst);
        h.assertValueEqual(player.damage, 0.0F, "Safe turns never damage the player");
        h.assertValueEqual(player.teleports, 0, "Safe backward turns never pull the player ahead");
      } finally {
        player.discard();
      }
    }
    h.succeed();
  }

  @GameTest(template = "pvm_empty", timeoutTicks = 1200)
  public static void wrongTileReturnsToTheBacktrackedCheckpoint(GameTestHelper h) {
    TestPlayer player = new TestPlayer(raidLevel(h));
    int[] path = zigzagPath();
    try {
      walk(h, player, path, 0, 7, true);
      walk(h, player, path, 7, 2, false);
      // Motion and fall distance are set before the wrong step so the final assertion shows that
      // recovery resets them.
      player.setDeltaMovement(new Vec3(1.0D, -0.5D, 1.0D));
      player.fallDistance = 5.0F;
      // Node 2's row is y 4312, and x 3274 is off the path, whose x stays between 3276 and 3278.
      // Recovery must therefore return to the backed-up checkpoint 2, not to the furthest node 7.
      moveToTile(player, 3274, path[5]);
      SotetsegMazeEncounter.validatePosition(player.serverLevel(), player, 1, path);
      assertRecovery(h, player, path, 2);
      h.assertTrue(player.getDeltaMovement().equals(Vec3.ZERO) && player.fallDistance == 0.0F, "Wrong-tile recovery clears motion and fall damage");
    } finally {
      player.discard();
    }
    h.succeed();
  }

  @GameTest(template = "pvm_empty", timeoutTicks = 1200)
  public static void backingUpDoesNotAllowSkippingForwardAgain(GameTestHelper h) {
    TestPlayer player = new TestPlayer(raidLevel(h));
    int[] path = zigzagPath();
    try {
      walk(h, player, path, 0, 6, false);
      walk(h, player, path, 6, 3, true);
      // Node 5 is two nodes past checkpoint 3, so landing on it is a skip and must send the player
      // back to node 3.
      moveToTile(player, path[10], path[11]);
      SotetsegMazeEncounter.validatePosition(player.serverLevel(), player, 1, path);
      assertRecovery(h, player, path, 3);
      int sounds = player.progressSounds;
      walk(h, player, path, 3, 4, true);
      h.assertValueEqual(player.progressSounds, sounds + 1, "Normal forward traversal resumes after the rejected skip");
      // Counters total everything since the player was created, so 8.0 and 1 mean the resumed step
      // added nothing to the single penalty.
      h.assertValueEqual(player.damage, 8.0F, "Resuming on the next tile causes no additional damage");
      h.assertValueEqual(player.teleports, 1, "Resuming on the next tile causes no additional teleport");
    } finally {
      player.discard();
    }
    h.succeed();
  }

  // Moves node by node, stepping on the corner connector tile between each pair of nodes.
  private static void walk(GameTestHelper h, TestPlayer player, int[] path, int start, int finish, boolean horizontalFirst) {
    int direction = finish > start ? 1 : -1;
    for (int index = start; index != finish; index += direction) {
      int next = index + direction;
      // The connector takes x from one node and y from the other. From node 0 (3277,4310) to node
      // 1 (3278,4311), horizontalFirst gives (3278,4310) and otherwise (3277,4311). On the
      // connector the checkpoint must still be the node being left.
      int cornerX = path[(horizontalFirst ? next : index) * 2];
      int cornerY = path[(horizontalFirst ? index : next) * 2 + 1];
      step(h, player, path, cornerX, cornerY, index);
      step(h, player, path, path[next * 2], path[next * 2 + 1], next);
    }
  }

  private static void step(GameTestHelper h, TestPlayer player, int[] path, int x, int y, int expectedProgress) {
    // Counters and position are captured before the move so the assertion can tell that
    // validatePosition changed none of them.
    int teleports = player.teleports;
    float damage = player.damage;
    moveToTile(player, x, y);
    Vec3 position = player.position();
    SotetsegMazeEncounter.validatePosition(player.serverLevel(), player, 1, path);
    h.assertValueEqual(player.getPersistentData().getInt(PROGRESS), expectedProgress, "Checkpoint follows the occupied safe node at " + x + ", " + y);
    h.assertTrue(player.teleports == teleports && player.damage == damage && player.position().equals(position), "A safe node or connector preserves the player's position and health");
  }

  private static void assertRecovery(GameTestHelper h, TestPlayer player, int[] path, int expectedProgress) {
    // Expected values are totals since creation, so callers must reach here with no earlier
    // penalty.
    h.assertValueEqual(player.damage, 8.0F, "Wrong tile deals one maze penalty");
    h.assertValueEqual(player.teleports, 1, "Wrong tile performs one recovery teleport");
    h.assertValueEqual(player.getPersistentData().getInt(PROGRESS), expectedProgress, "Recovery retains the actual backed-up checkpoint");
    h.assertValueEqual(OsrsMapData.osrsX(player.blockPosition().getX()), path[expectedProgress * 2], "Recovery lands on the checkpoint's column");
    h.assertValueEqual(OsrsMapData.osrsY(player.blockPosition().getZ()), path[expectedProgress * 2 + 1], "Recovery lands on the checkpoint's row");
  }

  private static void moveToTile(TestPlayer player, int x, int y) {
    // Places the player half a block past the tile's centre coordinates, at a fixed height of 100
    // with zero rotation.
    player.absMoveTo(OsrsMapData.minecraftCenterX(x) + 0.5D, 100.0D, OsrsMapData.minecraftCenterZ(y) + 0.5D, 0.0F, 0.0F);
  }

  private static int[] zigzagPath() {
    // x cycles 3277, 3278, 3277, 3276 while y rises by one per node from 4310. Neighbouring nodes
    // therefore differ by one on both axes and always need a connector tile. Node i is stored at
    // indices 2i and 2i+1.
    int[] offsets = {0, 1, 0, -1};
    int[] path = new int[30];
    for (int index = 0; index < 15; index++) {
      path[index * 2] = 3277 + offsets[index % offsets.length];
      path[index * 2 + 1] = 4310 + index;
    }
    return path;
  }

  private static ServerLevel raidLevel(GameTestHelper h) {
    ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(4));
    // Fails the test when the server has no level for that dimension key.
    h.assertTrue(level != null, "Theatre test instance is available");
    return level;
  }

  /**
   * hurt only adds the amount and reports success, and teleportTo counts the call and then moves
   * directly. Every notify sound is counted as progress, whatever its kind.
   */
  private static final class TestPlayer extends FakePlayer {
    private float damage;
    private int teleports;
    private int progressSounds;

    private TestPlayer(ServerLevel level) {
      super(level, new GameProfile(UUID.randomUUID(), "SotetsegMazeTest"));
      getPersistentData().putInt(PHASE, 1);
      getPersistentData().putInt(PROGRESS, 0);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
      this.damage += amount;
      return true;
    }

    @Override
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
      this.teleports++;
      absMoveTo(x, y, z, yaw, pitch);
    }

    @Override
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
      this.progressSounds++;
    }
  }
}
