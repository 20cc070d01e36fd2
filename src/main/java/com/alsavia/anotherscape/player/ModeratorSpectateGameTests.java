/*
 * Game tests that drive the moderator spectate feature through ModeratorSpectateCommands.start,
 * the command dispatcher, and its login and tick handlers. They assert that mode, position,
 * rotation, dimension, camera, visibility and collisions are saved on start and restored on stop.
 * Most players come from player(), which puts them all on one spot in the structure; each test
 * discards every player in a finally block and then calls succeed. TestPlayer swallows packets and
 * applies teleports at once, so positions can be checked as soon as a command returns.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class ModeratorSpectateGameTests {
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void switchingTargetsPreservesOriginalReturnPoint(GameTestHelper helper) throws Exception {
		TestPlayer moderator = player(helper, "Moderator", GameType.ADVENTURE);
		TestPlayer first = player(helper, "FirstTarget", GameType.SURVIVAL);
		TestPlayer second = player(helper, "SecondTarget", GameType.SURVIVAL);
		// The position taken before any spectating is the return point that every later distance
		// check compares against.
		Vec3 origin = moderator.position();
		// Distinct nonzero angles make a reset to zero, or a rotation copied from a target, fail
		// the rotation check.
		moderator.setYRot(37.0F);
		moderator.setXRot(12.0F);
		// The targets are offset 5 and 10 blocks along x, so a return point saved from a target's
		// position would miss origin by at least 25 in squared distance.
		first.moveTo(origin.x + 5.0, origin.y, origin.z);
		second.moveTo(origin.x + 10.0, origin.y, origin.z);

		try {
			// start is called with the target entity directly and returns 1 when a session begins.
			helper.assertValueEqual(ModeratorSpectateCommands.start(moderator.createCommandSourceStack(), first), 1,
					"spectating starts from adventure mode");
			helper.assertTrue(moderator.isSpectator() && moderator.getCamera() == first,
					"camera watches first player");

			// Starting again during a session must switch the camera but keep the return point
			// saved by the first start, which the position check below verifies.
			helper.assertValueEqual(ModeratorSpectateCommands.start(moderator.createCommandSourceStack(), second), 1,
					"target can change during a session");
			helper.assertTrue(moderator.getCamera() == second, "camera watches second player");

			helper.assertValueEqual(command(moderator, "mod spectate stop", 2), 1, "stop succeeds");
			helper.assertValueEqual(moderator.gameMode.getGameModeForPlayer(), GameType.ADVENTURE,
					"original mode restored");
			// A squared distance under 0.001 means the moderator is back within about 0.03 blocks
			// of origin.
			helper.assertTrue(moderator.position().distanceToSqr(origin) < 0.001,
					"original position survives switching targets");
			helper.assertTrue(moderator.getYRot() == 37.0F && moderator.getXRot() == 12.0F,
					"original rotation restored");
			helper.assertTrue(moderator.getCamera() == moderator, "camera released");
			// With no session left, stop returns 0 instead of throwing.
			helper.assertValueEqual(command(moderator, "mod spectate stop", 2), 0, "second stop is harmless");
		} finally {
			// Discarding in finally removes the fake players even when an assertion throws.
			moderator.discard();
			first.discard();
			second.discard();
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void permissionsAndInvalidTargetsCannotChangeMode(GameTestHelper helper) throws Exception {
		TestPlayer moderator = player(helper, "Moderator", GameType.CREATIVE);
		TestPlayer target = player(helper, "Spectator", GameType.SPECTATOR);
		try {
			// At levels 0 and 1 the command is expected to fail to parse, so the denial shows up
			// as a CommandSyntaxException rather than a 0 result.
			for (int permission : new int[] {0, 1}) {
				boolean denied = false;
				try {
					command(moderator, "mod spectate @s", permission);
				} catch (CommandSyntaxException expected) {
					denied = true;
				}
				helper.assertTrue(denied, "non-moderator permission " + permission + " is denied");
			}

			// @s resolves to the moderator, and self-spectating is rejected with a 0 result.
			helper.assertValueEqual(command(moderator, "mod spectate @s", 2), 0, "cannot spectate yourself");
			// A target that is itself a spectator is refused, so the test expects 0.
			helper.assertValueEqual(
					ModeratorSpectateCommands.start(moderator.createCommandSourceStack(), target), 0,
					"cannot create a spectator camera chain");
			helper.assertTrue(moderator.isCreative(), "rejected targets leave the mode unchanged");
			// A stop returning 0 shows that neither rejected attempt stored a session.
			helper.assertValueEqual(command(moderator, "mod spectate stop", 2), 0,
					"rejected targets do not save sessions");
		} finally {
			moderator.discard();
			target.discard();
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void disconnectAndReconnectRestoreSavedState(GameTestHelper helper) throws Exception {
		TestPlayer moderator = player(helper, "Moderator", GameType.SURVIVAL);
		TestPlayer target = player(helper, "Target", GameType.SURVIVAL);
		// This player starts in spectator mode so the check after onLogin can tell whether the
		// mode was restored.
		TestPlayer reconnected = player(helper, "Reconnect", GameType.SPECTATOR);
		Vec3 origin = moderator.position();
		target.moveTo(origin.x + 5.0, origin.y, origin.z);

		try {
			ModeratorSpectateCommands.start(moderator.createCommandSourceStack(), target);
			// Copying the moderator's persistent data gives this player the saved session, so
			// onLogin must restore survival mode and origin from that data alone.
			reconnected.getPersistentData().merge(moderator.getPersistentData().copy());
			// The handler is called directly with a built event instead of posting it on the event
			// bus.
			ModeratorSpectateCommands.onLogin(new PlayerEvent.PlayerLoggedInEvent(reconnected));
			helper.assertTrue(!reconnected.isSpectator()
					&& reconnected.position().distanceToSqr(origin) < 0.001,
					"reconnect restores mode and position from saved player data");

			// The tick handler is run once by hand, and the test expects the moderator out of
			// spectator mode and back at origin afterwards.
			ModeratorSpectateCommands.onPlayerTick(new PlayerTickEvent.Post(moderator));
			helper.assertTrue(!moderator.isSpectator() && moderator.position().distanceToSqr(origin) < 0.001,
					"target disconnect automatically restores mode and position");
		} finally {
			moderator.discard();
			target.discard();
			reconnected.discard();
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void canWatchAndReturnAcrossDimensions(GameTestHelper helper) throws Exception {
		TestPlayer moderator = player(helper, "Moderator", GameType.CREATIVE);
		// getLevel returns null when the Nether is not loaded, which the next assertion reports.
		ServerLevel otherLevel = helper.getLevel().getServer().getLevel(Level.NETHER);
		helper.assertTrue(otherLevel != null, "Nether is available");
		// The target is built directly in the Nether, because player() always places players in
		// the test level.
		TestPlayer target = new TestPlayer(otherLevel, "RemoteTarget");
		target.moveTo(0.5, 100.0, 0.5);
		target.setGameMode(GameType.SURVIVAL);
		otherLevel.addNewPlayer(target);
		Vec3 origin = moderator.position();

		try {
			helper.assertValueEqual(ModeratorSpectateCommands.start(moderator.createCommandSourceStack(), target), 1,
					"cross-dimension spectating starts");
			// start moves the moderator into the target's level, and the camera must still point
			// at the target after the move.
			helper.assertTrue(moderator.level() == otherLevel && moderator.getCamera() == target,
					"dimension travel preserves target camera");
			// The result is ignored; the assertions check the restored dimension, mode and
			// position instead.
			command(moderator, "mod spectate stop", 2);
			helper.assertTrue(moderator.level() == helper.getLevel() && moderator.isCreative(),
					"original dimension and mode restored");
			helper.assertTrue(moderator.position().distanceToSqr(origin) < 0.001,
					"original position restored across dimensions");
		} finally {
			moderator.discard();
			target.discard();
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void freeFlightIsInvisibleAndPassesThroughBlocks(GameTestHelper helper) throws Exception {
		TestPlayer moderator = player(helper, "Moderator", GameType.SURVIVAL);
		TestPlayer target = player(helper, "Target", GameType.SURVIVAL);
		Vec3 origin = moderator.position();
		try {
			ModeratorSpectateCommands.start(moderator.createCommandSourceStack(), target);
			helper.assertTrue(moderator.isInvisibleTo(target), "watched player cannot see the moderator");
			helper.assertValueEqual(command(moderator, "mod spectate free", 2), 1,
					"free flight detaches the camera");
			// One tick runs after switching to free flight so that per-tick handling has acted
			// before the state is checked.
			ModeratorSpectateCommands.onPlayerTick(new PlayerTickEvent.Post(moderator));
			helper.assertTrue(moderator.isSpectator() && moderator.getCamera() == moderator,
					"free flight remains in spectator mode without a target");
			helper.assertTrue(moderator.getAbilities().flying && moderator.getAbilities().mayfly,
					"spectator flight is enabled");
			helper.assertTrue(moderator.isInvisible() && moderator.isInvisibleTo(target),
					"free flight stays invisible to ordinary players");

			// Two stacked stone blocks east of the moderator (+x) fill the column at both foot and
			// head height.
			BlockPos wall = moderator.blockPosition().east();
			helper.getLevel().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
			helper.getLevel().setBlockAndUpdate(wall.above(), Blocks.STONE.defaultBlockState());
			// MoverType.SELF movement is normally stopped by collisions, so advancing the full 2
			// blocks shows that collisions are off.
			moderator.move(MoverType.SELF, new Vec3(2.0, 0.0, 0.0));
			helper.assertTrue(Math.abs(moderator.getX() - origin.x - 2.0) < 0.001,
					"moderator can move through a solid wall");

			command(moderator, "mod spectate stop", 2);
			helper.assertTrue(!moderator.isSpectator() && !moderator.noPhysics
					&& !moderator.isInvisibleTo(target),
					"stopping restores visibility and collisions");
			helper.assertTrue(moderator.position().distanceToSqr(origin) < 0.001,
					"free flight preserves the return point");
		} finally {
			moderator.discard();
			target.discard();
		}
		helper.succeed();
	}

	/**
	 * withPermission sets the permission level of the source used for parsing, and the return
	 * value is the dispatcher's result count.
	 */
	private static int command(TestPlayer player, String command, int permission) throws CommandSyntaxException {
		return player.getServer().getCommands().getDispatcher()
				.execute(command, player.createCommandSourceStack().withPermission(permission));
	}

	private static TestPlayer player(GameTestHelper helper, String name, GameType mode) {
		TestPlayer player = new TestPlayer(helper.getLevel(), name);
		// Relative position (1, 2, 1) is turned into world coordinates, then x and z get 0.5 to
		// centre the player on the block.
		BlockPos absolute = helper.absolutePos(new BlockPos(1, 2, 1));
		player.moveTo(absolute.getX() + 0.5, absolute.getY(), absolute.getZ() + 0.5);
		// The mode and position are set before the player is added to the level.
		player.setGameMode(mode);
		helper.getLevel().addNewPlayer(player);
		return player;
	}

	/**
	 * A FakePlayer backed by an embedded connection whose packet listener discards
	 * outgoing packets and applies absolute teleports directly to the player.
	 */
	private static final class TestPlayer extends FakePlayer {
		TestPlayer(ServerLevel level, String name) {
			// A random UUID per player keeps profiles distinct even when two tests use the same
			// name.
			super(level, new GameProfile(UUID.randomUUID(), name));
			// The anonymous Connection makes the handshake listener setter a no-op.
			Connection network = new Connection(PacketFlow.SERVERBOUND) {
				public void setListenerForServerboundHandshake(PacketListener listener) {
				}
			};
			// The embedded channel gives the connection an in-memory Netty channel, so no socket
			// is needed.
			new EmbeddedChannel(network);
			// This replaces the player's connection, so anything the server sends to it goes to
			// the overrides below.
			connection = new ServerGamePacketListenerImpl(level.getServer(), network, this,
					CommonListenerCookie.createInitial(getGameProfile(), false)) {
				// All outgoing packets are dropped, with or without a send listener.
				@Override
				public void send(Packet<?> packet) {
				}

				public void send(Packet<?> packet, PacketSendListener listener) {
				}

				// Teleports are applied at once with absMoveTo instead of waiting for a client to
				// confirm them.
				public void teleport(double x, double y, double z, float yRot, float xRot) {
					absMoveTo(x, y, z, yRot, xRot);
				}

				public void teleport(double x, double y, double z, float yRot, float xRot,
						Set<RelativeMovement> relatives) {
					// Any relative flag throws, because the tests check only absolute coordinates.
					if (!relatives.isEmpty()) {
						throw new IllegalArgumentException("Spectate tests expect absolute teleports");
					}
					absMoveTo(x, y, z, yRot, xRot);
				}
			};
		}

		/**
		 * Levels 0 through 2 return true, and any higher level returns false.
		 */
		@Override
		public boolean hasPermissions(int permission) {
			// Test players hold permission levels up to 2.
			return permission <= 2;
		}
	}
}
